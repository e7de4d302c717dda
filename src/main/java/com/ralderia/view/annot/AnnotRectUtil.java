/*
 * Computes and draws the selection box of an annotation in view coordinates. A rectangle is built
 * from the annotation's bounding box, passed through pv.intersects, widened by half its stroke
 * width, and optionally moved or resized through a Matrix built from a drag delta. hitTestHandle
 * finds which of the eight handles a touch lands on. getOffsetForHandle and applyHandleDrag push a
 * rectangle back inside the page view while leaving room for the handles. The draw methods render
 * the dashed outline and the handle circles, using static paints and sizes that are scaled once at
 * class load and shared by every call.
 */
package com.ralderia.view.annot;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;

/**
 * Helpers for computing, transforming and drawing the selection rectangle of an annotation.
 * <p>
 * Transform types: 0 = move, 1 = resize.
 * Handles are numbered clockwise from the top-left corner (0) to the left edge (7).
 */

public class AnnotRectUtil {

    /**
     * Shared by all callers; each draw method sets color and alpha before drawing, so values left
     * by an earlier call do not carry over.
     */
    private static Paint outlinePaint;
    private static Paint handlePaint;

    private static float outlineWidth = 1.0f;
    private static float handleStrokeWidth = 2.0f;
    private static float handleRadius = 5.0f;
    /**
     * Half the side of the square hit area around each handle, in pixels after scaling.
     */
    private static float touchSlop = 20.0f;

    static {
        outlinePaint = new Paint();
        handlePaint = new Paint();

        // Runs on first use of the class, so AppCore must already be set up. Every size below is
        // multiplied by the pixel size of 1 dp; for example, 2.0 turns the radius of 5 into 10 px.
        float scale = AppCore.getInstance().getDisplay().dpToPx(1.0f);

        outlineWidth *= scale;
        handleStrokeWidth *= scale;
        handleRadius *= scale;
        touchSlop *= scale;

        outlinePaint.setPathEffect(AnnotationUtil.newDashEffect());
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeWidth(outlineWidth);
        handlePaint.setStrokeWidth(handleStrokeWidth);
    }

    public static RectF getAnnotRect(PageView pv, DM_Annot annot) {
        // The rectangle from toRectF is handed to getLineRect, which modifies it in place.
        return getLineRect(pv, annot.getBBox().toRectF(), annot.getLineWidth());
    }

    /**
     * Converts the given rectangle in place and widens it by half the line width.
     */
    public static RectF getLineRect(PageView pv, RectF pdfRect, float lineWidth) {
        pv.intersects(pdfRect);

        // No copy is made: the returned rectangle is the caller's pdfRect, now changed.
        RectF lineRect = pdfRect;
        // A negative inset grows the rectangle. A converted line width of 4 gives -2, so each side
        // moves out by 2 plus the value of getDefaultTabIndex.
        float inset = pv.convertScale(lineWidth) / -2;
        lineRect.inset(inset - AnnotationUtil.getDefaultTabIndex(), inset - AnnotationUtil.getDefaultTabIndex());
        return lineRect;
    }

    public static RectF getTransformedAnnotRect(PageView pv, DM_Annot annot, int transType,
                                                int handleNum, float srcX, float srcY) {
        RectF rect = annot.getBBox().toRectF();
        pv.intersects(rect);
        // The transform is applied before the stroke inflation, so the stroke margin stays the
        // same size while the shape scales.
        Matrix matrix = getTransformMatrix(rect, transType, handleNum, srcX, srcY);
        // mapRect writes the bounds of the transformed rectangle back into rect in sorted order,
        // so a drag past the opposite handle still gives left <= right.
        matrix.mapRect(rect);
        float inset = pv.convertScale(annot.getLineWidth()) / -2;
        rect.inset(inset - AnnotationUtil.getDefaultTabIndex(), inset - AnnotationUtil.getDefaultTabIndex());
        return rect;
    }

    public static RectF getTransformedRect(PageView pv, RectF origRect, float lineWidth,
                                           int transType, int handleNum, float srcX, float srcY) {
        // The copy leaves the caller's rectangle unchanged. lineWidth is used as given, so unlike
        // in getTransformedAnnotRect the caller must already supply it in view units.
        RectF rect = new RectF(origRect);
        Matrix matrix = getTransformMatrix(rect, transType, handleNum, srcX, srcY);
        matrix.mapRect(rect);
        float inset = lineWidth / -2;
        rect.inset(inset - AnnotationUtil.getDefaultTabIndex(), inset - AnnotationUtil.getDefaultTabIndex());
        return rect;
    }

    /**
     * Returns the eight handle positions as x/y pairs, clockwise from the top-left corner.
     */
    public static float[] getCornerPoints(RectF rect) {
        float left = rect.left;
        float top = rect.top;
        float right = rect.right;
        float bottom = rect.bottom;

        // Sixteen floats: handle i has x at index 2*i and y at 2*i+1. For (0,0,100,50), handle 1
        // is (50,0), handle 3 is (100,25), handle 5 is (50,50) and handle 7 is (0,25).
        float[] points = new float[8 * 2];
        points[0 * 2 + 0] = left;
        points[0 * 2 + 1] = top;
        points[1 * 2 + 0] = (left + right) / 2;
        points[1 * 2 + 1] = top;
        points[2 * 2 + 0] = right;
        points[2 * 2 + 1] = top;
        points[3 * 2 + 0] = right;
        points[3 * 2 + 1] = (top + bottom) / 2;
        points[4 * 2 + 0] = right;
        points[4 * 2 + 1] = bottom;
        points[5 * 2 + 0] = (left + right) / 2;
        points[5 * 2 + 1] = bottom;
        points[6 * 2 + 0] = left;
        points[6 * 2 + 1] = bottom;
        points[7 * 2 + 0] = left;
        points[7 * 2 + 1] = (top + bottom) / 2;

        return points;
    }

    /**
     * Returns the index of the handle under the point, or -1 if none is hit.
     */
    public static int hitTestHandle(RectF rect, PointF point) {
        float[] points = getCornerPoints(rect);
        RectF hitRect = new RectF();
        for (int i = 0; i < points.length / 2; i++) {
            // Each handle gets a square of side 2*touchSlop centered on it. Handles are tried in
            // index order and the first hit wins, so on a small rectangle where the squares
            // overlap, the lower index takes the touch.
            hitRect.set(points[i * 2 + 0], points[i * 2 + 1], points[i * 2 + 0], points[i * 2 + 1]);
            hitRect.inset(-touchSlop, -touchSlop);
            if (hitRect.contains(point.x, point.y)) {
                return i;
            }
        }
        return -1;
    }

    // Scales around the handle opposite to the dragged one.
    private static Matrix getResizeMatrix(RectF origRect, int handle, float srcX, float srcY) {
        Matrix matrix = new Matrix();
        float[] points = getCornerPoints(origRect);

        // handle must be 0 to 7, or the array lookup throws. The fixed point is the handle four
        // places on: 0 pairs with 4, 1 with 5, and 3 with 7.
        float handleX = points[handle * 2 + 0];
        float handleY = points[handle * 2 + 1];
        float cornerX = 0;
        float cornerY = 0;
        if ((handle < 4) && (handle >= 0)) {
            cornerX = points[(handle + 4) * 2 + 0];
            cornerY = points[(handle + 4) * 2 + 1];

        } else if (handle >= 4) {
            cornerX = points[(handle - 4) * 2 + 0];
            cornerY = points[(handle - 4) * 2 + 1];
        }

        // Each factor is the new distance from the fixed point divided by the old one. For
        // (0,0,100,50), dragging handle 4 by (20,-10) fixes (0,0) and gives 120/100 = 1.2 and
        // 40/50 = 0.8, so the box becomes (0,0,120,40).
        float scaleX = (handleX + srcX - cornerX) / (handleX - cornerX);
        float scaleY = (handleY + srcY - cornerY) / (handleY - cornerY);

        // An edge handle shares one coordinate with its opposite handle, so one of the two factors
        // divides by zero. Passing 1.0 on that axis keeps the non-finite value out of the matrix.
        switch (handle) {
            case 0:
                matrix.postScale(scaleX, scaleY, cornerX, cornerY);
                break;
            case 1:
                matrix.postScale(1.0f, scaleY, cornerX, cornerY);
                break;
            case 2:
                matrix.postScale(scaleX, scaleY, cornerX, cornerY);
                break;
            case 3:
                matrix.postScale(scaleX, 1.0f, cornerX, cornerY);
                break;
            case 4:
                matrix.postScale(scaleX, scaleY, cornerX, cornerY);
                break;
            case 5:
                matrix.postScale(1.0f, scaleY, cornerX, cornerY);
                break;
            case 6:
                matrix.postScale(scaleX, scaleY, cornerX, cornerY);
                break;
            case 7:
                matrix.postScale(scaleX, 1.0f, cornerX, cornerY);
                break;
            default:
                break;
        }

        return matrix;
    }

    public static Matrix getTransformMatrix(RectF origRect, int transType, int handle,
                                            float srcX, float srcY) {
        Matrix matrix = new Matrix();
        // Only type 1 resizes; any other value, not just 0, translates by the drag delta.
        if (transType == 1) {
            matrix = getResizeMatrix(origRect, handle, srcX, srcY);
        } else {
            matrix.preTranslate(srcX, srcY);
        }

        return matrix;
    }

    /**
     * Space needed around the rectangle so the handles are fully visible.
     */
    public static float getHandleMargin() {
        // At a scale of 2, this is 4 + 10 = 14 px.
        return handleStrokeWidth + handleRadius;
    }

    public static void inflateByMargin(RectF rect) {
        rect.inset(-getHandleMargin(), -getHandleMargin());
    }

    private static PointF getOffsetToFit(PageView pv, RectF rect) {
        PointF off = new PointF();
        float margin = getHandleMargin();
        // On each axis the offset is the shift that brings the offending edge back to a margin's
        // distance from the view edge.
        if (rect.left < margin) {
            off.x = margin - rect.left;
        }
        if (rect.top < margin) {
            off.y = margin - rect.top;
        }
        // getWidth and getHeight act here as the right and bottom bounds.
        if (rect.right > pv.getWidth() - margin) {
            // Right and bottom are checked after left and top, so a rectangle too large for the
            // view on an axis ends up aligned by its right or bottom edge. For example, with width
            // 500, margin 14 and right at 520, off.x = -34.
            off.x = pv.getWidth() - rect.right - margin;
        }
        if (rect.bottom > pv.getHeight() - margin) {
            off.y = pv.getHeight() - rect.bottom - margin;
        }
        return off;
    }

    // Keeps only the edges moved by the given handle inside the page bounds.
    private static PointF getOffsetToFitSide(PageView pv, RectF rect, int handle) {
        PointF off = new PointF();
        float margin = getHandleMargin();
        // Only the edges the handle moves are checked: corner handles test two edges and edge
        // handles test one. An unknown handle returns a zero offset.
        switch (handle) {
            case 7:
                if (rect.left < margin) {
                    off.x = margin - rect.left;
                }
                break;
            case 1:
                if (rect.top < margin) {
                    off.y = margin - rect.top;
                }
                break;
            case 3:
                if (rect.right > pv.getWidth() - margin) {
                    off.x = pv.getWidth() - rect.right - margin;
                }
                break;
            case 5:
                if (rect.bottom > pv.getHeight() - margin) {
                    off.y = pv.getHeight() - rect.bottom - margin;
                }
                break;
            case 0:
                if (rect.left < margin) {
                    off.x = margin - rect.left;
                }
                if (rect.top < margin) {
                    off.y = margin - rect.top;
                }
                break;
            case 2:
                if (rect.right > pv.getWidth() - margin) {
                    off.x = pv.getWidth() - rect.right - margin;
                }
                if (rect.top < margin) {
                    off.y = margin - rect.top;
                }
                break;
            case 4:
                if (rect.right > pv.getWidth() - margin) {
                    off.x = pv.getWidth() - rect.right - margin;
                }
                if (rect.bottom > pv.getHeight() - margin) {
                    off.y = pv.getHeight() - rect.bottom - margin;
                }
                break;
            case 6:
                if (rect.left < margin) {
                    off.x = margin - rect.left;
                }
                if (rect.bottom > pv.getHeight() - margin) {
                    off.y = pv.getHeight() - rect.bottom - margin;
                }
                break;
            default:
                break;
        }
        return off;
    }

    public static PointF getOffsetForHandle(PageView pv, RectF rect, int transType,
                                            int handle) {
        // Type 0 corrects the whole box and type 1 only the dragged edges; any other type gets no
        // correction.
        switch (transType) {
            case 0:
                return getOffsetToFit(pv, rect);
            case 1:
                return getOffsetToFitSide(pv, rect, handle);
            default:
                return new PointF();
        }
    }

    /**
     * off is added rather than set. For a move it shifts the whole rectangle; for a resize,
     * resizeRectByHandle adds it to the edges that handle controls, the same edges
     * getOffsetToFitSide checks.
     */
    public static void applyHandleDrag(RectF rect, int transType, int handle, PointF off) {
        switch (transType) {
            case 0:
                rect.offset(off.x, off.y);
                break;
            case 1:
                resizeRectByHandle(rect, handle, off);
                break;
            default:
                break;
        }
    }

    public static void resizeRectByHandle(RectF rect, int handle, PointF off) {
        // Corner handles change two edges and midpoint handles change one; an unknown handle
        // leaves the rectangle as it is.
        switch (handle) {
            case 0:
                rect.left += off.x;
                rect.top += off.y;
                break;
            case 1:
                rect.top += off.y;
                break;
            case 2:
                rect.right += off.x;
                rect.top += off.y;
                break;
            case 3:
                rect.right += off.x;
                break;
            case 4:
                rect.right += off.x;
                rect.bottom += off.y;
                break;
            case 5:
                rect.bottom += off.y;
                break;
            case 6:
                rect.left += off.x;
                rect.bottom += off.y;
                break;
            case 7:
                rect.left += off.x;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the dashed outline.
     *
     * @param opaque alpha (0-255)
     */
    public static void drawOutline(Canvas canvas, RectF rect, int color, int opaque) {
        outlinePaint.setColor(color);
        // setColor also replaces the alpha with the color's own alpha, so the alpha must be set
        // after it.
        outlinePaint.setAlpha(opaque);
        canvas.drawRect(rect, outlinePaint);
    }

    /**
     * Draws the eight handles as white circles with a colored border.
     *
     * @param opaque alpha (0-255)
     */
    public static void drawHandles(Canvas canvas, RectF rect, int color, int opaque) {
        float[] points = getCornerPoints(rect);
        for (int i = 0; i < points.length; i += 2) {
            // Fill and stroke share handlePaint, so white, full alpha and FILL are restored on
            // every pass after the previous ring changed them.
            handlePaint.setColor(0xFFFFFFFF);
            handlePaint.setAlpha(255);
            handlePaint.setStyle(Paint.Style.FILL);
            // The white fill goes first, so the colored ring drawn next at the same radius sits on
            // top of it.
            canvas.drawCircle(points[i], points[i + 1], handleRadius, handlePaint);

            handlePaint.setColor(color);
            handlePaint.setAlpha(opaque);
            handlePaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(points[i], points[i + 1], handleRadius, handlePaint);
        }
    }

    public static void drawSelection(Canvas canvas, RectF rect, int color, int opaque) {
        // The outline is drawn before the handles, so the handle circles cover the dashed line
        // where they meet.
        drawOutline(canvas, rect, color, opaque);
        drawHandles(canvas, rect, color, opaque);
    }
}
