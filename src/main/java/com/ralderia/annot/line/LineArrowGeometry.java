/*
 * Supplies the shape math and parameter access for the line and arrow tools. Type names are turned
 * into handler names, intent names and labels. Start/stop points, ending names and a flag are read
 * and written in fixed AppParams slots. The class builds the drawn path and its repaint bounds
 * from the arrow wings, places, draws and hit-tests the two end handles, and clamps touch points
 * inside the page. The wing scratch points are shared by buildArrowPath and computeBounds, and the
 * static sizes are scaled to the display once, by the first instance created.
 */
package com.ralderia.annot.line;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.doc.PageView;

import java.util.ArrayList;

class LineArrowGeometry {
    public long getLineCode() {
        return 7;
    }

    /**
     * Returns the module's arrow handler for "LineArrow" and its plain line handler for any other
     * type.
     */
    LineAnnotTool getHandler(String type) {
        if (type.equals("LineArrow"))
            return handlers.arrowLineHandler;
        else
            return handlers.plainLineHandler;
    }

    String getHandlerName(String type) {
        if (type.equals("LineArrow"))
            return "ArrowToolHandler";
        else
            return "LineToolHandler";
    }

    String getIntentName(String type) {
        String ret = "LINE";
        if (type.equals("LineArrow"))
            ret = "ARROW";
        return ret;
    }

    String getTypeLabel(String type) {
        if (type.equals("LineArrow"))
            return "Arrow";
        else
            return "Line";
    }

    /**
     * Returns null for any type but "LineArrow", including null, so callers must handle a missing
     * option list.
     */
    ArrayList<String> getIntentOptions(String type) {
        ArrayList<String> ret = null;

        if (type != null && type.equals("LineArrow")) {
            ret = new ArrayList<String>();
            ret.add("None");
            ret.add("OpenArrow");
        }

        return ret;
    }

    /**
     * Returns null unless both slot 1 and slot 2 hold a point; the list is always start then stop.
     */
    static ArrayList<PointF> getPoints(AppParams params) {
        ArrayList<PointF> ret = null;
        PointF start = getStartPoint(params);
        PointF stop = getStopPoint(params);
        if (start == null || stop == null)
            return null;
        ret = new ArrayList<PointF>();
        ret.add(start);
        ret.add(stop);
        return ret;
    }

    static void setPoints(AppParams params, ArrayList<PointF> points) {
        // Lists of any size other than two are ignored and leave the parameters unchanged.
        if (points.size() == 2) {
            setStartPoint(params, points.get(0));
            setStopPoint(params, points.get(1));
        }
    }

    static ArrayList<String> getEndingNames(AppParams params) {
        ArrayList<String> ret = null;
        // Slots 3 and 4 hold the start and stop ending names; null is returned if either is
        // missing.
        String start = (String) params.getValue(3);
        String stop = (String) params.getValue(4);

        if (start == null || stop == null)
            return null;

        ret = new ArrayList<String>();
        ret.add(start);
        ret.add(stop);

        return ret;
    }

    static void setEndingNames(AppParams params, ArrayList<String> names) {
        if (names.size() == 2) {
            params.setValue(3, names.get(0));
            params.setValue(4, names.get(1));
        }
    }

    static Boolean getStoredFlag(AppParams params) {
        return (Boolean) params.getValue(5);
    }

    static void setStoredFlag(AppParams params, Boolean flag) {
        params.setValue(5, flag);
    }

    static PointF getStartPoint(AppParams params) {
        return (PointF) params.getValue(1);
    }

    static void setStartPoint(AppParams params, PointF point) {
        // A new PointF is stored, so later changes to the caller's point do not reach the
        // parameters.
        params.setValue(1, new PointF(point.x, point.y));
    }

    static PointF getStopPoint(AppParams params) {
        return (PointF) params.getValue(2);
    }

    static void setStopPoint(AppParams params, PointF point) {
        params.setValue(2, new PointF(point.x, point.y));
    }

    /**
     * Arrowhead length as a multiple of the scaled line width; also sets the minimum line length
     * of arrowLengthScale*width/2.
     */
    protected static float arrowLengthScale = 6.0f;
    /**
     * Distance by which handles sit beyond each end of the line, scaled by the dp factor for each
     * instance.
     */
    protected float arrowSize = 5.0f;
    protected PointF leftWingPoint = new PointF();
    protected PointF rightWingPoint = new PointF();
    protected LineAnnotModule handlers;
    private static boolean staticSizesScaled = false;

    LineArrowGeometry(LineAnnotModule module) {
        handlers = module;
        // The static fields baseStrokeWidth, handleRadius and hitSlop are scaled by the dp
        // factor only once, by the first instance.
        float scale = AppCore.getInstance().getDisplay().convertDipToPx(1.0f);
        // arrowSize is an instance field, so every instance scales its own copy.
        arrowSize *= scale;
        if (!staticSizesScaled) {
            staticSizesScaled = true;
            baseStrokeWidth *= scale;
            handleRadius *= scale;
            hitSlop *= scale;
        }
        // Each instance sets the same stroke width on the shared handle paint.
        handlePaint.setStrokeWidth(baseStrokeWidth);
    }

    protected Path buildPath(String type, PointF startPoint, PointF stopPoint, float scaledLineWidth) {
        Path ret = null;
        // A null type, or any type other than "LineArrow", gives a plain segment; the width is
        // used only for arrows.
        if (type == null) {
            ret = buildStraightPath(startPoint, stopPoint, scaledLineWidth);
        } else if (type.equals("LineArrow")) {
            ret = buildArrowPath(startPoint, stopPoint, scaledLineWidth);
        } else {
            ret = buildStraightPath(startPoint, stopPoint, scaledLineWidth);
        }
        return ret;
    }

    protected Path buildStraightPath(PointF startPoint, PointF stopPoint, float scaledLineWidth) {
        Path path = new Path();
        path.moveTo(startPoint.x, startPoint.y);
        path.lineTo(stopPoint.x, stopPoint.y);
        return path;
    }

    protected Path buildArrowPath(PointF startPoint, PointF stopPoint, float scaledLineWidth) {
        computeArrowWings(startPoint, stopPoint, scaledLineWidth, leftWingPoint, rightWingPoint);
        Path path = new Path();

        path.moveTo(startPoint.x, startPoint.y);
        path.lineTo(stopPoint.x, stopPoint.y);

        // The arrowhead is a separate open subpath from one wing through the tip to the other
        // wing, so the stroke draws a V rather than a filled triangle.
        path.moveTo(leftWingPoint.x, leftWingPoint.y);
        path.lineTo(stopPoint.x, stopPoint.y);
        path.lineTo(rightWingPoint.x, rightWingPoint.y);
        return path;
    }

    protected RectF computeBounds(PointF startPoint, PointF stopPoint, float scaledLineWidth) {
        RectF ret = new RectF();

        // Wings are included for plain lines too, so the bounds are never smaller than the arrow
        // shape. Example with width 2, start (10,10), stop (50,10): wings (39.61,4) and
        // (39.61,16), box (10,4,50,16), outset by 2 to (8,2,52,18).
        computeArrowWings(startPoint, stopPoint, scaledLineWidth, leftWingPoint, rightWingPoint);

        ret.left = Math.min(Math.min(startPoint.x, stopPoint.x), Math.min(leftWingPoint.x, rightWingPoint.x));
        ret.top = Math.min(Math.min(startPoint.y, stopPoint.y), Math.min(leftWingPoint.y, rightWingPoint.y));
        ret.right = Math.max(Math.max(startPoint.x, stopPoint.x), Math.max(leftWingPoint.x, rightWingPoint.x));
        ret.bottom = Math.max(Math.max(startPoint.y, stopPoint.y), Math.max(leftWingPoint.y, rightWingPoint.y));

        float outset = -scaledLineWidth;
        ret.inset(outset, outset);
        return ret;
    }

    /**
     * The start-to-stop direction is rotated by plus and minus 30 degrees, scaled to
     * width*arrowLengthScale, and subtracted from the stop point, placing both wings behind the
     * tip. A zero-length line leaves both wings on the stop point.
     */
    protected void computeArrowWings(PointF startPoint, PointF stopPoint, float scaledLineWidth, PointF lw, PointF rw) {
        double arrowLenght = scaledLineWidth * arrowLengthScale;
        double[] res0 = rotateVector(stopPoint.x - startPoint.x, stopPoint.y - startPoint.y, (float) (Math.PI / 6.0f), true, arrowLenght);
        double[] res1 = rotateVector(stopPoint.x - startPoint.x, stopPoint.y - startPoint.y, -(float) (Math.PI / 6.0f), true, arrowLenght);

        lw.set((float) (stopPoint.x - res0[0]), (float) (stopPoint.y - res0[1]));
        rw.set((float) (stopPoint.x - res1[0]), (float) (stopPoint.y - res1[1]));
    }

    protected double[] rotateVector(float x, float y, double angleInRadian, boolean bNormalizew, double targetLength) {
        double[] ret = new double[2];

        double rotx = x * Math.cos(angleInRadian) - y * Math.sin(angleInRadian);
        double roty = x * Math.sin(angleInRadian) + y * Math.cos(angleInRadian);

        // Without normalization the result stays zero.
        if (bNormalizew) {
            double length = Math.sqrt(rotx * rotx + roty * roty);
            if (length == 0.0f) {
                rotx = 0.0f;
                roty = 0.0f;
            } else {
                rotx = rotx / length * targetLength;
                roty = roty / length * targetLength;
            }

            ret[0] = rotx;
            ret[1] = roty;
        }

        return ret;
    }

    // Hit test and dragging support
    public PointF trimLineEnd(PointF pt0, PointF pt1) {
        PointF ret = new PointF();
        // Returns the point arrowSize back from pt1 toward pt0. Example: pt0 (0,0), pt1 (100,0),
        // arrowSize 5 gives (95,0).
        float length = (float) Math.sqrt((pt1.x - pt0.x) * (pt1.x - pt0.x) + (pt1.y - pt0.y) * (pt1.y - pt0.y));
        ret.x = pt1.x - (arrowSize / length) * (pt1.x - pt0.x);
        ret.y = pt1.y - (arrowSize / length) * (pt1.y - pt0.y);
        return ret;
    }

    /**
     * Returns the start and stop points each pushed outward along the line by arrowSize, as
     * x0,y0,x1,y1. Example: (0,0)-(100,0) with arrowSize 5 gives (-5,0) and (105,0).
     */
    public float[] getArrowWingPoints(PointF ptStart, PointF ptStop) {
        PointF pt1 = new PointF();
        PointF pt2 = new PointF();
        float length = (float) Math.sqrt((ptStop.x - ptStart.x) * (ptStop.x - ptStart.x) + (ptStop.y - ptStart.y) * (ptStop.y - ptStart.y));
        pt1.x = ptStart.x + (arrowSize / length) * (ptStart.x - ptStop.x);
        pt1.y = ptStart.y + (arrowSize / length) * (ptStart.y - ptStop.y);
        pt2.x = ptStop.x + (arrowSize / length) * (ptStop.x - ptStart.x);
        pt2.y = ptStop.y + (arrowSize / length) * (ptStop.y - ptStart.y);
        return new float[] {
            pt1.x, pt1.y, pt2.x, pt2.y
        };
    }

    private static float baseStrokeWidth = 2.0f;
    private static float handleRadius = 5.0f;
    private static float hitSlop = 20.0f;
    private static Paint handlePaint = new Paint();

    private float getHitPadding() {
        return baseStrokeWidth + handleRadius;
    }

    /**
     * Returns 0 for the start handle, 1 for the stop handle, or -1; each handle is hit inside a
     * square of half-side hitSlop, and the start handle wins where both overlap.
     */
    public int hitTestHandle(PointF ptStart, PointF ptStop, PointF point) {
        int ret = -1;
        float[] points = getArrowWingPoints(ptStart, ptStop);
        RectF rect = new RectF();
        for (int i = 0; (i < points.length / 2); i++) {
            rect.set(points[i * 2], points[i * 2 + 1], points[i * 2], points[i * 2 + 1]);
            rect.inset(-hitSlop, -hitSlop);
            if (rect.contains(point.x, point.y)) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    public void drawHandles(Canvas canvas, PointF ptStart, PointF ptStop, int borderColor, int borderAlpha) {
        float[] points = getArrowWingPoints(ptStart, ptStop);

        for (int i = 0; (i < points.length); i += 2) {
            // Each handle is a white filled circle with a border circle drawn over it in the given
            // colour and alpha, using the shared paint's stroke width.
            handlePaint.setColor(0xFFFFFFFF);
            handlePaint.setAlpha(255);
            handlePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(points[i], points[i + 1], handleRadius, handlePaint);
            handlePaint.setColor(borderColor);
            handlePaint.setAlpha(borderAlpha);
            handlePaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(points[i], points[i + 1], handleRadius, handlePaint);
        }
    }

    public void expandBoundsForHandles(RectF rect) {
        // The rectangle's top-left and bottom-right corners are taken as the line ends; the
        // pushed-out handle points are merged in, then the result is outset by baseStrokeWidth
        // plus handleRadius.
        float[] vals = getArrowWingPoints(new PointF(rect.left, rect.top), new PointF(rect.right, rect.bottom));
        rect.union(vals[0], vals[1], vals[2], vals[3]);
        rect.inset(-getHitPadding(), -getHitPadding());
    }

    public void clampToPage(PageView pageView, PointF point, float lineWidth) {
        // Keeps the point at least offset from every page edge. Example with offset 10 on a
        // 600-wide page: x of -3 becomes 10 and x of 700 becomes 590.
        float offset = getHitPadding() + AnnotationUtil.getDefaultTabIndex() + (lineWidth / 2.0f);
        point.x = Math.max(offset, point.x);
        point.y = Math.max(offset, point.y);
        point.x = Math.min(pageView.getPageWidth() - offset, point.x);
        point.y = Math.min(pageView.getPageHeight() - offset, point.y);
    }
}
