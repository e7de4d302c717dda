package com.ralderia.annot.ft.freetext;

import android.annotation.SuppressLint;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ralderia.annot.ft.callout.CO_Annot;
import com.ralderia.app.AppCore;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_PointF;

import java.util.ArrayList;

/**
 * Geometry helpers for text annotations with a callout line: the arrow end of
 * the callout line, the sizing handles of the text box, hit testing, dash
 * effects and cloudy border paths. Apart from the two arrow wing points the
 * class holds no state.
 */
public class CalloutGeometry {
    /**
     * A temporary variable to hold the left wing point of the arrow-end of the
     * callout line.
     */
    public static final PointF leftWingPoint = new PointF();

    /**
     * A temporary variable to hold the right wing point of the arrow-end of the
     * callout line.
     */
    public static final PointF rightWingPoint = new PointF();

    /**
     * Given the dimensions of the arrow, this should find the two other
     * vertices of the triangle that will comprise the arrow end (pointy end) of
     * the callout line.
     * 
     * @param dvContainer
     *        A toolhandler container to reference.
     * @param pageIndex
     *        The index of the page that these measurements are valid for.
     * @param kneeX
     *        The x-value (in page coordinates) of the knee-end of the callout
     *        line;
     * @param kneeY
     *        The y-value (in page coordinates) of the knee-end of the callout
     *        line;
     * @param arrowX
     *        The x-value (in page coordinates) of the arrow end of the callout
     *        line;
     * @param arrowY
     *        The y-value (in page coordinates) of the arrow end of the callout
     *        line;
     */
    @SuppressLint("UseValueOf")
    public static void computeArrowWings(DocView dvContainer, int pageIndex,
            float kneeX, float kneeY, float arrowX, float arrowY) {
        // The arrow length is 6 dp converted to page size, so the arrow keeps a constant screen
        // size while zooming.
        float triangleLength = dpToPageSize(dvContainer, pageIndex, 1.0f) * 6.0f;
        final float leftX, leftY, rightX, rightY;

        float deltaX = arrowX - kneeX;
        float deltaY = arrowY - kneeY;

        // The direction of the line is rotated by +30 and -30 degrees and
        // scaled to the arrow length; the wing points are the arrow end minus
        // each of those vectors.
        double[] perpendicularFromKnee = rotateVector(deltaX, deltaY, 0.5235987901687622, true, triangleLength);
        double[] leftToRightVector = rotateVector(deltaX, deltaY, -0.5235987901687622, true, triangleLength);

        double arrowXD = arrowX;
        final double tempLeftX = (arrowXD - perpendicularFromKnee[0]);
        double arrowYD = arrowY;
        final double tempLeftY = (arrowYD - perpendicularFromKnee[1]);
        final double tempRightX = (arrowXD - leftToRightVector[0]);
        final double tempRightY = (arrowYD - leftToRightVector[1]);

        leftX = new Double(tempLeftX).floatValue();
        leftY = new Double(tempLeftY).floatValue();
        rightX = new Double(tempRightX).floatValue();
        rightY = new Double(tempRightY).floatValue();

        // The results are written to the shared static points rather than returned. Callers must
        // read them before the next call, and concurrent calls overwrite each other.
        leftWingPoint.set(leftX, leftY);
        rightWingPoint.set(rightX, rightY);
    }

    /**
     * Create the arrow path at the end of the callout line: from the left wing
     * point to the arrow end and on to the right wing point.
     * 
     * @param dvContainer
     *        A toolhandler container to reference.
     * @param pageIndex
     *        The index of the page that these measurements are valid for.
     * @param kneeX
     *        The x-value (in page coordinates) of the knee-end of the callout
     *        line;
     * @param kneeY
     *        The y-value (in page coordinates) of the knee-end of the callout
     *        line;
     * @param arrowX
     *        The x-value (in page coordinates) of the arrow end of the callout
     *        line;
     * @param arrowY
     *        The y-value (in page coordinates) of the arrow end of the callout
     *        line;
     */
    public static Path createArrowPath(DocView dvContainer, int pageIndex, float kneeX, float kneeY, float arrowX,
            float arrowY) {
        Path arrowPath = new Path();
        // This must run before the wing points are read, because it fills them.
        computeArrowWings(dvContainer, pageIndex, kneeX, kneeY, arrowX, arrowY);
        arrowPath.moveTo(leftWingPoint.x, leftWingPoint.y);
        arrowPath.lineTo(arrowX, arrowY);
        arrowPath.lineTo(rightWingPoint.x, rightWingPoint.y);
        return arrowPath;
    }

    /**
     * Rotates the vector <deltaX, deltaY> by rotationAngle radians around the
     * <0,0> origin.
     * 
     * @param deltaX
     *        The x component of the vector
     * @param deltaY
     *        The y component of the vector
     * @param rotationAngle
     *        The angle to rotate (in radians)
     * @param normalizeLength
     *        If true, the rotated vector is scaled to arrowLength and stored
     *        in the result; otherwise the result stays <0,0>.
     * @param arrowLength
     *        if normalizeLength is true, then this is the length that the
     *        vector is normalized to.
     * 
     * @return A double array of length 2 which is the <x,y> for the rotated
     *         vector.
     */
    public static double[] rotateVector(float deltaX, float deltaY, double rotationAngle, boolean normalizeLength,
            double arrowLength) {
        double[] anyVector;
        anyVector = new double[2];
        double rotatedVectorXD = deltaX * Math.cos(rotationAngle) - deltaY * Math.sin(rotationAngle);
        double rotatedVectorYD = deltaX * Math.sin(rotationAngle) + deltaY * Math.cos(rotationAngle);

        if (normalizeLength) {
            // Then normalize the vector length.
            double oldVectorLength = Math.sqrt(rotatedVectorXD * rotatedVectorXD + rotatedVectorYD * rotatedVectorYD);
            // For example, the vector (3, 4) has length 5; with arrowLength 6 it becomes (3.6,
            // 4.8).
            rotatedVectorXD = rotatedVectorXD / oldVectorLength * arrowLength;
            rotatedVectorYD = rotatedVectorYD / oldVectorLength * arrowLength;

            anyVector[0] = rotatedVectorXD;
            anyVector[1] = rotatedVectorYD;
        }
        // When normalizeLength is false the rotated vector is discarded and <0,0> is returned.
        return anyVector;
    }

    /**
     * Return an array of eight points arranged to resemble sizing handles at
     * the four corners and at the middle of each side of rect. Points are
     * arranged:
     * 
     * <pre>
     *               0-------1-------2
     *               |               |
     *               7               3
     *               |               |
     *               6-------5-------4
     * </pre>
     * 
     * @param rect
     *        A rectangle around which the handle points will be computed.
     * @return An array of the coordinates of the handle points; [x0,y0,x1,y1,...].
     */
    public static float[] toHandlePoints(RectF rect) {
        float l = rect.left;
        float t = rect.top;
        float r = rect.right;
        float b = rect.bottom;
        float midx = (l + r) / 2.0f;
        float midy = (t + b) / 2.0f;
        // Eight points with x and y each; handle i sits at indices 2i and 2i+1.
        float[] points = new float[8 * 2];

        points[0] = l;
        points[1] = t;
        points[2] = midx;
        points[3] = t;
        points[4] = r;
        points[5] = t;
        points[6] = r;
        points[7] = midy;
        points[8] = r;
        points[9] = b;
        points[10] = midx;
        points[11] = b;
        points[12] = l;
        points[13] = b;
        points[14] = l;
        points[15] = midy;

        return points;
    }

    /**
     * Attaches the ending point of the callout line to the middle of the side
     * of rect that faces the starting point, and places the knee point 30dp
     * away from it, outside of rect.
     * 
     * @param container
     *        The document view.
     * @param pageIndex
     *        The index of the page.
     * @param rect
     *        is the rectangle in which the annotation text sits.
     * @param cl_startPoint
     *        marks the arrow end of the callout line.
     * @param cl_kneePoint
     *        marks the knee on the callout line.
     * @param cl_endPoint
     *        is the point where the callout line meets the rectangle.
     */
    public static void constrainPointsToRect(DocView container, int pageIndex, RectF rect, DM_PointF cl_startPoint,
            DM_PointF cl_kneePoint, DM_PointF cl_endPoint) {
        // The direction of the knee relative to the end point chooses which branch runs. Inside
        // each branch the position of the start point picks the side: top or bottom when it is
        // horizontally within rect and beyond that edge, otherwise left or right. When the knee
        // equals the end point, nothing is changed.
        if (cl_kneePoint.x < cl_endPoint.x) {
            if (cl_startPoint.x > rect.left && cl_startPoint.x < rect.right && cl_startPoint.y < rect.top) {
                cl_endPoint.set((rect.left + rect.right) / 2.0f, rect.top);
                cl_kneePoint.set(cl_endPoint.x, cl_endPoint.y
                        - CalloutGeometry.dpToPageSize(container, pageIndex, 30.0f));
            } else if (cl_startPoint.x > rect.left && cl_startPoint.x < rect.right && cl_startPoint.y > rect.bottom) {
                cl_endPoint.set((rect.left + rect.right) / 2.0f, rect.bottom);
                cl_kneePoint.set(cl_endPoint.x, cl_endPoint.y
                        + CalloutGeometry.dpToPageSize(container, pageIndex, 30.0f));
            } else if (cl_startPoint.x > rect.right) {
                cl_endPoint.set(rect.right, (rect.top + rect.bottom) / 2.0f);
                cl_kneePoint.set(
                        cl_endPoint.x + CalloutGeometry.dpToPageSize(container, pageIndex, 30.0f),
                        cl_endPoint.y);
            } else {
                cl_endPoint.set(rect.left, (rect.top + rect.bottom) / 2.0f);
                cl_kneePoint.set(
                        cl_endPoint.x - CalloutGeometry.dpToPageSize(container, pageIndex, 30.0f),
                        cl_endPoint.y);
            }
        } else if (cl_kneePoint.x > cl_endPoint.x) {
            if (cl_startPoint.x < rect.right && cl_startPoint.x > rect.left && cl_startPoint.y < rect.top) {
                cl_endPoint.set((rect.left + rect.right) / 2.0f, rect.top);
                cl_kneePoint.set(cl_endPoint.x, cl_endPoint.y
                        - CalloutGeometry.dpToPageSize(container, pageIndex, 30.0f));
            } else if (cl_startPoint.x < rect.right && cl_startPoint.x > rect.left && cl_startPoint.y > rect.bottom) {
                cl_endPoint.set((rect.left + rect.right) / 2.0f, rect.bottom);
                cl_kneePoint.set(cl_endPoint.x, cl_endPoint.y
                        + CalloutGeometry.dpToPageSize(container, pageIndex, 30.0f));
            } else if (cl_startPoint.x < rect.left) {
                cl_endPoint.set(rect.left, (rect.top + rect.bottom) / 2.0f);
                cl_kneePoint.set(
                        cl_endPoint.x - CalloutGeometry.dpToPageSize(container, pageIndex, 30.0f),
                        cl_endPoint.y);
            } else {
                cl_endPoint.set(rect.right, (rect.top + rect.bottom) / 2.0f);
                cl_kneePoint.set(
                        cl_endPoint.x + CalloutGeometry.dpToPageSize(container, pageIndex, 30.0f),
                        cl_endPoint.y);
            }
        } else if (cl_kneePoint.y < cl_endPoint.y) {
            if (cl_startPoint.x < rect.left) {
                cl_endPoint.set(rect.left, (rect.top + rect.bottom) / 2.0f);
                cl_kneePoint.set(
                        cl_endPoint.x - CalloutGeometry.dpToPageSize(container, pageIndex, 30.0f),
                        cl_endPoint.y);
            } else if (cl_startPoint.x > rect.right) {
                cl_endPoint.set(rect.right, (rect.top + rect.bottom) / 2.0f);
                cl_kneePoint.set(
                        cl_endPoint.x + CalloutGeometry.dpToPageSize(container, pageIndex, 30.0f),
                        cl_endPoint.y);
            } else if (cl_startPoint.y > rect.bottom && cl_startPoint.x > rect.left
                    && cl_startPoint.x < rect.right) {
                cl_endPoint.set((rect.left + rect.right) / 2.0f, rect.bottom);
                cl_kneePoint.set(cl_endPoint.x, cl_endPoint.y
                        + CalloutGeometry.dpToPageSize(container, pageIndex, 30.0f));
            } else {
                cl_endPoint.set((rect.left + rect.right) / 2.0f, rect.top);
                cl_kneePoint.set(cl_endPoint.x, cl_endPoint.y
                        - CalloutGeometry.dpToPageSize(container, pageIndex, 30.0f));
            }
        } else if (cl_kneePoint.y > cl_endPoint.y) {
            if (cl_startPoint.x < rect.left) {
                cl_endPoint.set(rect.left, (rect.top + rect.bottom) / 2.0f);
                cl_kneePoint.set(
                        cl_endPoint.x - CalloutGeometry.dpToPageSize(container, pageIndex, 30.0f),
                        cl_endPoint.y);
            } else if (cl_startPoint.x > rect.right) {
                cl_endPoint.set(rect.right, (rect.top + rect.bottom) / 2.0f);
                cl_kneePoint.set(
                        cl_endPoint.x + CalloutGeometry.dpToPageSize(container, pageIndex, 30.0f),
                        cl_endPoint.y);
            } else if (cl_startPoint.y < rect.top && cl_startPoint.x > rect.left
                    && cl_startPoint.x < rect.right) {
                cl_endPoint.set((rect.left + rect.right) / 2.0f, rect.top);
                cl_kneePoint.set(cl_endPoint.x, cl_endPoint.y
                        - CalloutGeometry.dpToPageSize(container, pageIndex, 30.0f));
            } else {
                cl_endPoint.set((rect.left + rect.right) / 2.0f, rect.bottom);
                cl_kneePoint.set(cl_endPoint.x, cl_endPoint.y
                        + CalloutGeometry.dpToPageSize(container, pageIndex, 30.0f));
            }
        }
    }

    /**
     * Return a bounding rectangle that contains the three given points.
     * 
     * @return A RectF that contains the given points.
     */
    public static RectF boundingRect(float x0, float y0, float x1, float y1, float x2, float y2) {
        RectF r = new RectF();
        // Comparing x1 in both inner calls still covers all three values, because min and max of
        // the pairs span all of them.
        r.left = Math.min(Math.min(x0, x1), Math.min(x1, x2));
        r.right = Math.max(Math.max(x0, x1), Math.max(x1, x2));
        r.top = Math.min(Math.min(y0, y1), Math.min(y1, y2));
        r.bottom = Math.max(Math.max(y0, y1), Math.max(y1, y2));
        return r;
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    // True if (x, y) lies within a tolerance of 3 on the segment (x1, y1)-(x2, y2).
    public static boolean isPointOnSegments(float x, float y, float x1, float y1, float x2, float y2) {
        float d1 = distance(x1, y1, x2, y2);
        float d2 = distance(x, y, x1, y1) + distance(x, y, x2, y2);
        // The sum of the distances to both ends equals the segment length only on the segment. The
        // 3-unit slack turns this into a thin ellipse around it. The bounding rect test in
        // hitTestHandle keeps points beyond the ends out.
        return d2 < d1 + 3.0f;
    }

    /**
     * Given the current rectangle and the offset of the dragged handle,
     * create a transformation Matrix that scales the rectangle around the
     * opposite handle.
     * 
     * @param handle
     *        The index of the handle that will be moved, in the order of
     *        toHandlePoints.
     * @param currentRect
     *        The rectangle whose handle will be moved.
     * @param dx
     *        The x offset of the handle.
     * @param dy
     *        The y offset of the handle.
     * @return A matrix that can be pre- or post-concatenated with the current
     *         rectangle to move the handle to the new location.
     */
    public static Matrix createResizeMatrix(final int handle, RectF currentRect, float dx, float dy) {
        Matrix matrix = new Matrix();

        // Only the eight sizing handles resize the rectangle.
        if (handle > 7) {
            return matrix;
        }

        float[] handlePoints = toHandlePoints(currentRect);
        final float fHx = handlePoints[handle * 2];
        final float fHy = handlePoints[handle * 2 + 1];

        // The pivot point is the handle opposite to the moved one.
        float px = 0;
        float py;
        // Opposite handles are 4 apart in toHandlePoints order, that is 8 floats. So handles 0 to
        // 3 look forward and handles 4 to 7 look back.
        if (handle < 4 && handle >= 0) {
            px = handlePoints[handle * 2 + 8];
            py = handlePoints[handle * 2 + 9];
        } else if (handle >= 4) {
            px = handlePoints[handle * 2 - 8];
            py = handlePoints[handle * 2 - 7];
        } else {
            py = 0;
        }

        // The scale is the new distance from the pivot divided by the old one. For example, with
        // the handle at 100, the pivot at 0 and dx = 20, the factor is 1.2. If the handle and the
        // pivot share x or y, the division is by zero.
        float newWidthFraction = (dx + fHx - px) / (fHx - px);
        float newHeightFraction = (dy + fHy - py) / (fHy - py);
        switch (handle) {
        // corners
        case 0:
        case 2:
        case 4:
        case 6:
            matrix.postScale(newWidthFraction, newHeightFraction, px, py);
            break;
        // top and bottom middle
        case 1:
        // Middle handles only move one edge, so the other axis keeps a factor of 1.
        case 5:
            matrix.postScale(1, newHeightFraction, px, py);
            break;
        // right and left middle
        case 3:
        case 7:
            matrix.postScale(newWidthFraction, 1, px, py);
            break;
        default:
            break;
        }

        return matrix;
    }

    /**
     * Before the we resize anything, we need to keep our handles within bounds.
     * 
     * @param handle
     * @param pageView
     * @param rect
     * @param pixels
     *        i.e., how 'thick' the margin is.
     * @return A PointF's width component returns the delta x-value. Similarly,
     *         its height component returns the delta y-value.
     */
    public static PointF clampRect(int handle, PageView pageView, RectF rect, final float pixels) {
        float deltaX = 0.0f, deltaY = 0.0f;
        // Each edge that the handle moves is pulled back inside the margin;
        // the returned delta tells how far it was moved.
        if (handle == 0 || handle == 6 || handle == 7) {
            if (rect.left < pixels) {
                // The delta is positive when the edge is pushed right or down, and it is the
                // amount rect was moved.
                deltaX = -rect.left + pixels;
                rect.left = pixels;
            }
        }

        if (handle >= 0 && handle <= 2) {
            if (rect.top < pixels) {
                deltaY = -rect.top + pixels;
                rect.top = pixels;
            }
        }

        if (handle >= 2 && handle <= 4) {
            if (rect.right > pageView.getWidth() - pixels) {
                deltaX = pageView.getWidth() - rect.right - pixels;
                rect.right = pageView.getWidth() - pixels;
            }
        }

        if (handle >= 4 && handle <= 6) {
            if (rect.bottom > pageView.getHeight() - pixels) {
                deltaY = pageView.getHeight() - rect.bottom - pixels;
                rect.bottom = pageView.getHeight() - pixels;
            }
        }
        return new PointF(deltaX, deltaY);
    }

    /**
     * If the user hits within 10dp of a sizing handle then return that handle's
     * index.
     * 
     * @param container
     *        A view container.
     * @param pageIndex
     *        The index of the page.
     * @param annot
     *        The callout annotation.
     * @param x
     * @param y
     * 
     * @return The index of the handle hit, 8 for the starting point, 9 for the
     *         knee point, 11 for the callout line, or -1 if nothing is hit.
     */
    public static int hitTestHandle(DocView container, int pageIndex, DM_Annot annot, float x, float y) {
        PageView pv = container.getPageView(pageIndex);
        CO_Annot nowAnnot = (CO_Annot) annot;
        RectF rect = nowAnnot.getTextBBox().toRectF();

        // The text box is converted in place before building the handles, so the handles and the
        // touch point share one coordinate space.
        container.hitTestPageRect(pageIndex, rect);
        float[] handlePoints = toHandlePoints(new RectF(rect));

        RectF hit = new RectF();
        // Our hit rect is a shade wider to allow the user to more easily
        // hit a handle without precisely placing the stylus.
        for (int i = 0; i < handlePoints.length / 2; i++) {
            hit.set(handlePoints[2 * i], handlePoints[2 * i + 1], handlePoints[2 * i], handlePoints[2 * i + 1]);
            // Each handle becomes a square of 10 dp on either side, measured in page size.
            hit.inset(-dpToPageSize(container, pageIndex, 10), -dpToPageSize(container, pageIndex, 10));
            if (hit.contains(x, y)) {
                return i;
            }
        }

        DM_PointF arrowPoint = new DM_PointF(nowAnnot.getStartingPt());
        DM_PointF leaderPoint1 = new DM_PointF(nowAnnot.getKneePt());
        DM_PointF leaderPoint2 = new DM_PointF(nowAnnot.getEndingPt());
        // Map the callout points through the page view.
        pv.containsPagePoint(arrowPoint);
        pv.containsPagePoint(leaderPoint1);
        pv.containsPagePoint(leaderPoint2);

        final float hitWidthPage = dpToPageSize(container, pageIndex, 10);
        RectF arrowPointRectPage = new RectF(arrowPoint.x, arrowPoint.y, arrowPoint.x, arrowPoint.y);
        RectF leaderPoint1RectPage = new RectF(leaderPoint1.x, leaderPoint1.y, leaderPoint1.x, leaderPoint1.y);
        arrowPointRectPage.inset(-hitWidthPage, -hitWidthPage);
        leaderPoint1RectPage.inset(-hitWidthPage, -hitWidthPage);

        // The arrow end wins over the knee when both are within reach.
        if (arrowPointRectPage.contains(x, y)) {
            return 8;
        }
        if (leaderPoint1RectPage.contains(x, y)) {
            return 9;
        }

        RectF boundingRect = boundingRect(arrowPoint.x, arrowPoint.y, leaderPoint1.x, leaderPoint1.y, leaderPoint2.x,
                leaderPoint2.y);

        // The bounding box check limits the loose ellipse test of isPointOnSegments to the area
        // between the three points.
        if (boundingRect.contains(x, y)
                && (isPointOnSegments(x, y, arrowPoint.x, arrowPoint.y, leaderPoint1.x, leaderPoint1.y) || isPointOnSegments(
                        x, y, leaderPoint1.x, leaderPoint1.y, leaderPoint2.x, leaderPoint2.y))) {
            return 11;
        }

        return -1;
    }

    /**
     * Converts a size through the document view's rectangle mapping of the
     * given page, e.g. to normalize a dp value regarding the current zoom.
     * 
     * @param container
     *        The container.
     * @param pageIndex
     *        The index of the page.
     * @param sizeInDP
     *        The number to adjust in dp units.
     * 
     * @return The converted value.
     */
    public static float dpToPageSize(DocView container, int pageIndex, float sizeInDP) {
        // A square of the given size is mapped, and its width is taken as the result. abs keeps
        // the size positive when the mapping flips the axis.
        RectF r = new RectF(0, 0, sizeInDP, sizeInDP);
        container.hitTestPageRect(pageIndex, r);
        return Math.abs(r.width());
    }

    /**
     * Creates a dash path effect for the specified border style. If scaled is
     * true the intervals are converted with dpToPageSize; otherwise they are
     * converted to device units and multiplied by 5.
     * 
     * @param container
     *        the page container document view.
     * @param pageIndex
     *        the page in which we will compute the pixel size for relative
     *        points
     * @param kwBorderStyle
     *        The dash pattern will use the dash array of this border style
     *        constant (2 to 6).
     * @param scaled
     *        selects how the dash intervals are converted.
     * @return A DashPathEffect to paint callout lines with, or null for other
     *         border styles.
     */
    public static DashPathEffect createDashEffect(DocView container, int pageIndex, int kwBorderStyle, boolean scaled) {
        DashPathEffect returnValue = null;
        // Unscaled lengths are dp converted to device pixels and multiplied by 5. Some entries in
        // cases 4 to 6 keep a single factor of 5 on only one term.
        if (!scaled) {
            switch (kwBorderStyle) {
            case 2:
                // The intervals alternate dash and gap lengths, with a phase of 0.
                returnValue = new DashPathEffect(new float[] { 5 * toDeviceUnits(2), 5 * toDeviceUnits(2) }, 0);
                break;
            case 3:
                returnValue = new DashPathEffect(new float[] { 5 * toDeviceUnits(4), 5 * toDeviceUnits(4) }, 0);
                break;
            case 4:
                returnValue = new DashPathEffect(new float[] { 5 * toDeviceUnits(4), toDeviceUnits(3),
                        5 * toDeviceUnits(2), 5 * toDeviceUnits(3) }, 0);
                break;
            case 5:
                returnValue = new DashPathEffect(new float[] { 5 * toDeviceUnits(4), toDeviceUnits(3) * 5,
                        5 * toDeviceUnits(16), toDeviceUnits(3) * 5 }, 0);
                break;
            case 6:
                returnValue = new DashPathEffect(new float[] { 5 * toDeviceUnits(8), toDeviceUnits(4) * 5,
                        5 * toDeviceUnits(4), toDeviceUnits(4) * 5 }, 0);
                break;
            default:
                break;
            }
        } else {
            switch (kwBorderStyle) {
            case 2:
                returnValue = new DashPathEffect(new float[] { dpToPageSize(container, pageIndex, 2),
                        dpToPageSize(container, pageIndex, 2) }, 0);
                break;
            case 3:
                returnValue = new DashPathEffect(new float[] { dpToPageSize(container, pageIndex, 4),
                        dpToPageSize(container, pageIndex, 4) }, 0);
                break;
            case 4:
                returnValue = new DashPathEffect(new float[] { dpToPageSize(container, pageIndex, 4),
                        dpToPageSize(container, pageIndex, 3),
                        dpToPageSize(container, pageIndex, 2),
                        dpToPageSize(container, pageIndex, 3) }, 0);
                break;
            case 5:
                returnValue = new DashPathEffect(new float[] { dpToPageSize(container, pageIndex, 4),
                        dpToPageSize(container, pageIndex, 3),
                        dpToPageSize(container, pageIndex, 16),
                        dpToPageSize(container, pageIndex, 3) }, 0);
                break;
            case 6:
                returnValue = new DashPathEffect(new float[] { dpToPageSize(container, pageIndex, 8),
                        dpToPageSize(container, pageIndex, 4),
                        dpToPageSize(container, pageIndex, 4),
                        dpToPageSize(container, pageIndex, 4) }, 0);
                break;
            default:
                break;
            }
        }
        return returnValue;
    }

    /**
     * Create a TextAnnot border path (for cloudy border).
     * 
     * @param pageView
     *            The page view used to map the rectangle and the path points.
     * @param textBBox
     *            The rectangle that has a bumpy boundary.
     * @param fAngleRotation
     *            The rotation angle (radians) for bumpy paths.
     * @return The cloud path, or null if the rectangle is too small.
     */
    public static Path createCloudPath(PageView pageView, RectF textBBox, float fAngleRotation) {
        // A copy is mapped, so the caller's rectangle is not changed.
        RectF okBBox = new RectF(textBBox);
        pageView.intersectsView(okBBox);
        // Number of boundary vertices of the cloud.
        final int cLengthBorderVerticies = (int) (Math.abs((okBBox
                .width() + Math.abs(okBBox.height()))) / 4);

        Path borderPath = new Path();
        RectF pdrTempRect = new RectF(); // The rectangle of the current arc.

        // Below two vertices there is no pair of neighbours to draw bumps between, so no path is
        // returned.
        if (cLengthBorderVerticies < 2)
            return null;

        PointF ptUL = new PointF(0, 0);
        PointF ptLL = new PointF(0, 0);
        PointF ptUR = new PointF(0, 0);
        PointF ptTempVect1 = new PointF(0, 0);
        PointF ptTempVect2 = new PointF(0, 0);
        ArrayList<PointF> alBoundaryVerts = new ArrayList<PointF>();

        ptUL.x = okBBox.left;
        // These names do not match the corners they hold: ptUL is bottom-left, ptLL bottom-right
        // and ptUR top-right. ptUR is later reused as the rotated output point.
        ptUL.y = okBBox.bottom;
        ptLL.x = okBBox.right;
        ptLL.y = okBBox.bottom;
        ptUR.x = okBBox.right;
        ptUR.y = okBBox.top;

        ptTempVect1.x = ptLL.x - ptUL.x;
        ptTempVect1.y = ptLL.y - ptUL.y;
        ptTempVect2.x = ptUR.x - ptLL.x;
        ptTempVect2.y = ptUR.y - ptLL.y;

        double dLeft = vectorLength(ptTempVect1);
        double dRight = vectorLength(ptTempVect2);
        float pdCenter[] = { (okBBox.right + okBBox.left) / 2.0f,
                (okBBox.top + okBBox.bottom) / 2.0f };

        //
        // Create the boundary verticies we want for the clipped
        // TextAnnot.
        //
        float fPerimeter = (float) (dLeft + dRight) * 2.0F;
        float fParamIncrement = fPerimeter / cLengthBorderVerticies;
        float fParamPos = 0.0F;

        // The first half walks along the bottom edge from left to right and then up the right
        // side. The second loop walks the top edge from right to left and then down the left side.
        // Together they place the vertices in order around the rectangle.
        for (int iCounter = 0; iCounter < cLengthBorderVerticies / 2; iCounter++) {
            float fOffsetX, fOffsetY;
            // The position is measured along the perimeter. Up to the width of the box it lies on
            // the horizontal edge; past that, the remainder is taken along the vertical edge.
            if (fParamPos <= vectorLength(ptTempVect1)) {
                fOffsetX = ptUL.x + fParamPos - pdCenter[0];
                fOffsetY = ptUL.y - pdCenter[1];
            } else {
                fOffsetX = ptLL.x - pdCenter[0];
                fOffsetY = ptLL.y + (fParamPos - (float) vectorLength(ptTempVect1)) - pdCenter[1];
            }

            // Rotate the point around the center and shift it back.
            ptUR.x = (float) Math.cos(fAngleRotation) * fOffsetX + pdCenter[0]
                    - (float) Math.sin(fAngleRotation) * fOffsetY;
            ptUR.y = fOffsetX * (float) Math.sin(fAngleRotation) + pdCenter[1]
                    + fOffsetY * (float) Math.cos(fAngleRotation);

            alBoundaryVerts.add(new PointF(ptUR.x, ptUR.y));
            fParamPos += fParamIncrement;
        }

        ptUL.x = okBBox.right;
        ptUL.y = okBBox.top;
        ptLL.x = okBBox.left;
        ptLL.y = okBBox.top;
        fParamPos = 0.0f;

        for (int iCounter = 0; iCounter < cLengthBorderVerticies / 2; iCounter++) {
            float fOffsetX, fOffsetY;
            if (fParamPos <= vectorLength(ptTempVect1)) {
                fOffsetX = ptUL.x - fParamPos - pdCenter[0];
                fOffsetY = ptUL.y - pdCenter[1];
            } else {
                fOffsetX = ptLL.x - pdCenter[0];
                fOffsetY = ptLL.y
                        - (fParamPos - (float) vectorLength(ptTempVect1))
                        - pdCenter[1];
            }

            // Rotate the point around the center and shift it back.
            ptUR.x = (float) Math.cos(fAngleRotation) * fOffsetX + pdCenter[0]
                    - (float) Math.sin(fAngleRotation) * fOffsetY;
            ptUR.y = fOffsetX * (float) Math.sin(fAngleRotation) + pdCenter[1]
                    + fOffsetY * (float) Math.cos(fAngleRotation);

            alBoundaryVerts.add(new PointF(ptUR.x, ptUR.y));

            fParamPos += fParamIncrement;
        }

        //
        // Create the bumpy boundaries for the clipped text annot.
        //

        PointF ptPrevPos = new PointF(alBoundaryVerts.get(0).x, alBoundaryVerts.get(0).y);
        int cVertCount = alBoundaryVerts.size();
        float fMaxDist = 0.0f;

        // First we compute the BIGGEST distance between any two
        // neighbouring boundary verts.
        for (int iCounter = 1; iCounter <= cVertCount; iCounter++) {
            PointF ptTempMax = new PointF(alBoundaryVerts.get(iCounter
                    % cVertCount).x, alBoundaryVerts.get(iCounter % cVertCount).y);

            ptTempVect1.x = ptTempMax.x - ptPrevPos.x;
            ptTempVect1.y = ptTempMax.y - ptPrevPos.y;

            if (fMaxDist < vectorLength(ptTempVect1)) {
                fMaxDist = (float) vectorLength(ptTempVect1);
            }
            ptPrevPos = new PointF(ptTempMax.x, ptTempMax.y);
        }

        // Arc radius = 5/8 * longest boundary distance.
        fMaxDist = fMaxDist * 5.0F / 8.0F;

        RectF cloudBBox = new RectF(okBBox);
        float fLeftAngle = 0, fRightAngle = 0;
        boolean fDrawLine = true;
        // Vert p1 == i, Vert p2 == (i+1)MOD cVertCount
        // Vert p0 == (i-1+cVertCount)MOD cVertCount;

        for (int i = 0; i < cVertCount; i++) {

            PointF ptPt1 = new PointF(alBoundaryVerts.get(i).x,
                    alBoundaryVerts.get(i).y);
            PointF ptPt0 = new PointF(alBoundaryVerts.get((cVertCount - 1 + i)
                    % cVertCount).x, alBoundaryVerts.get((cVertCount - 1 + i)
                    % cVertCount).y);
            PointF ptPt2 = new PointF(alBoundaryVerts.get((i + 1) % cVertCount).x,
                    alBoundaryVerts.get((i + 1) % cVertCount).y);

            ptTempVect1.x = ptPt0.x - ptPt1.x; // v1 = pt0 - pt1
            ptTempVect1.y = ptPt0.y - ptPt1.y;
            ptTempVect2.x = ptPt2.x - ptPt1.x; // v2 = pt2 - pt1
            ptTempVect2.y = ptPt2.y - ptPt1.y;

            fLeftAngle = (float) angleFromXAxis(ptTempVect1);
            // angleFromXAxis only returns 0 to pi. Negating the angle for vectors with negative y
            // turns it into a signed angle from -pi to pi.
            if (ptTempVect1.y < 0) {
                fLeftAngle *= -1;
            }
            // The start of the arc is moved back by 20 degrees.
            dLeft = vectorLength(ptTempVect1);
            // The start of each arc is where the circle of radius fMaxDist around pt1 meets the
            // circle around pt0. With the two points dLeft apart, that meeting point lies
            // acos(dLeft / (2 * fMaxDist)) away from the direction to pt0. Because fMaxDist is 5/8
            // of the longest gap, the ratio is at most 0.8, so acos stays defined.
            fLeftAngle += (float) Math.acos(dLeft / (fMaxDist * 2.0F)) - 0.34906587F;

            fRightAngle = (float) angleFromXAxis(ptTempVect2);
            if (ptTempVect2.y < 0) {
                fRightAngle *= -1;
            }
            dRight = vectorLength(ptTempVect2);

            fRightAngle -= (float) Math.acos(dRight / (fMaxDist * 2.0F));
            // The arc must run counter-clockwise from the left angle. When the right angle wraps
            // below it, one full turn is added so the sweep stays positive.
            if (fRightAngle < fLeftAngle) {
                fRightAngle += (float) (Math.PI * 2);
            }

            pdrTempRect.left = ptPt1.x - fMaxDist;
            pdrTempRect.bottom = ptPt1.y - fMaxDist;
            pdrTempRect.right = ptPt1.x + fMaxDist;
            pdrTempRect.top = ptPt1.y + fMaxDist;

            // Only the first arc moves to its start point. Every later arc continues from the
            // current point, so the cloud is one connected path.
            appendArcCurve(pageView, borderPath, pdrTempRect, fLeftAngle, fRightAngle, fDrawLine);
            fDrawLine = false;
            // cloudBBox is grown by each arc circle but is never returned, so callers only get the
            // path.
            cloudBBox.union(pdrTempRect);

            ptTempVect1.x = ptPt1.x - ptPt2.x;
            ptTempVect1.y = ptPt1.y - ptPt2.y;

            fLeftAngle = (float) angleFromXAxis(ptTempVect1);
            if (ptTempVect1.y < 0) {
                fLeftAngle *= -1;
            }
            dRight = vectorLength(ptTempVect1);
            fLeftAngle += (float) Math.acos(dRight / (fMaxDist * 2.0F));
            pdrTempRect.left = ptPt2.x - fMaxDist;
            pdrTempRect.bottom = ptPt2.y - fMaxDist;
            pdrTempRect.right = ptPt2.x + fMaxDist;
            pdrTempRect.top = ptPt2.y + fMaxDist;

            // This short arc on pt2 starts where the next iteration's main arc ends. It runs back
            // by the same 20 degrees, so consecutive bumps join smoothly.
            appendArcCurve(pageView, borderPath, pdrTempRect, fLeftAngle, fLeftAngle - 0.34906587F, false);
        }

        return borderPath;

    }

    // Appends an elliptic arc from fStartTheta to fEndTheta as cubic Bezier
    // curves, one per quarter of the ellipse.
    public static void appendArcCurve(PageView pageView, Path pdpPath,
            RectF rectFull, float fStartTheta, float fEndTheta,
            boolean fMoveToStart) {
        int nxContPolarity;
        float fNxAngle, fSegStartAngle;
        float rdx0, rdy0, rdx1, rdx2, rdy1, rdy2, rx, ry;
        RectF pdrBounds = new RectF();

        // Degenerate case of angles too close.
        if (Math.abs(fEndTheta - fStartTheta) <= .0001f)
            return;

        // Center and radii of the ellipse inscribed in the rectangle.
        rx = (rectFull.right + rectFull.left) / 2.f;
        ry = (rectFull.top + rectFull.bottom) / 2.f;
        rdx0 = Math.abs(rectFull.right - rectFull.left) / 2.f;
        rdy0 = Math.abs(rectFull.top - rectFull.bottom) / 2.f;

        rdx1 = (float) Math.cos(fStartTheta) * rdx0;
        rdy1 = (float) Math.sin(fStartTheta) * rdy0;
        rdx2 = rdx1 + rx;
        rdy2 = rdy1 + ry;
        pdrBounds.right = rdx2;
        pdrBounds.left = rdx2;
        pdrBounds.top = rdy2;
        pdrBounds.bottom = rdy2;
        // Move to the initial point of the arc.
        if (fMoveToStart) {
            PointF tmpPoint1 = new PointF(rdx2, rdy2);
            pageView.isPointInside(tmpPoint1);
            pdpPath.moveTo(tmpPoint1.x, tmpPoint1.y);
        }

        // Arc continuation depends on the rotation direction.
        nxContPolarity = (fEndTheta < fStartTheta) ? -1 : 1;

        // The quadrant of the start angle.
        fSegStartAngle = (float) Math.floor(fStartTheta * 2.0F / 3.1415927F);

        if (nxContPolarity > 0) {
            fSegStartAngle += 1.f;
        }

        // Set the 'next angle' variable in increments of 90 degrees.
        fNxAngle = fSegStartAngle * 1.5707964F;

        boolean fLastSegment = false;
        while (true) {
            // This is the usual cubic Bezier factor for approximating a quarter circle. Segments
            // of up to 90 degrees keep the error small, which is why the arc is split at every
            // quadrant.
            float BEZ_FRACT = 0.5522848f; // 4/3(sqrt(2)-1).
            float fSegEndAngle;

            // Clip the next angle to the end of our curve: this segment is
            // then the last one.
            if (nxContPolarity > 0 ? fEndTheta <= fNxAngle
                    : fEndTheta >= fNxAngle) {
                fSegEndAngle = fEndTheta;
                fLastSegment = true;
            } else {
                fSegEndAngle = fNxAngle;
            }

            float startX = (float) Math.cos(fStartTheta) * rdx0;
            float startY = (float) Math.sin(fStartTheta) * rdy0;
            float endX = (float) Math.cos(fSegEndAngle) * rdx0;
            float endY = (float) Math.sin(fSegEndAngle) * rdy0;

            // Intersection of the tangents at both ends of the segment,
            // relative to the center.
            float rySquared = rdy0 * rdy0;
            float startTanX = rySquared * startX;
            float rxSquared = rdx0 * rdx0;
            float startTanY = rxSquared * startY;
            float endTanX = rySquared * endX;
            float endTanY = rxSquared * endY;
            float tanConstant = -rdx0 * rdx0 * rdy0 * rdy0;
            float det = endTanY * startTanX - startTanY * endTanX;
            float rcx = (startTanY * tanConstant - endTanY * tanConstant) / det;
            float rcy = (endTanX * tanConstant - startTanX * tanConstant) / det;

            // Compute the two control points.
            float ctrl2X = endX + (rcx - endX) * BEZ_FRACT;
            float ctrl2Y = (rcy - endY) * BEZ_FRACT + endY;
            float ctrl1X = rx + (startX + (rcx - startX) * BEZ_FRACT);
            float ctrl1Y = ry + (startY + (rcy - startY) * BEZ_FRACT);

            // Update our bounding rectangle.
            if (pdrBounds.left > ctrl1X)
                pdrBounds.left = ctrl1X;
            if (pdrBounds.bottom > ctrl1Y)
                pdrBounds.bottom = ctrl1Y;
            if (pdrBounds.right < ctrl1X)
                pdrBounds.right = ctrl1X;
            if (pdrBounds.top < ctrl1Y)
                pdrBounds.top = ctrl1Y;

            float absCtrl2X = rx + ctrl2X;
            float absCtrl2Y = ry + ctrl2Y;
            if (pdrBounds.left > absCtrl2X)
                pdrBounds.left = absCtrl2X;
            if (pdrBounds.bottom > absCtrl2Y)
                pdrBounds.bottom = absCtrl2Y;
            if (pdrBounds.right < absCtrl2X)
                pdrBounds.right = absCtrl2X;
            if (pdrBounds.top < absCtrl2Y)
                pdrBounds.top = absCtrl2Y;

            float absEndX = rx + endX;
            float absEndY = ry + endY;
            if (pdrBounds.left > absEndX)
                pdrBounds.left = absEndX;
            if (pdrBounds.bottom > absEndY)
                pdrBounds.bottom = absEndY;
            if (pdrBounds.right < absEndX)
                pdrBounds.right = absEndX;
            if (pdrBounds.top < absEndY)
                pdrBounds.top = absEndY;

            PointF tmpPoint1 = new PointF(ctrl1X, ctrl1Y);
            PointF tmpPoint2 = new PointF(absCtrl2X, absCtrl2Y);
            PointF tmpPoint3 = new PointF(absEndX, absEndY);
            pageView.isPointInside(tmpPoint1);
            pageView.isPointInside(tmpPoint2);
            pageView.isPointInside(tmpPoint3);

            // The end of this segment becomes the start of the next one, so the segments chain
            // without gaps.
            fStartTheta = fSegEndAngle;

            pdpPath.cubicTo(tmpPoint1.x, tmpPoint1.y, tmpPoint2.x, tmpPoint2.y, tmpPoint3.x, tmpPoint3.y);

            // Last one did the job.
            if (fLastSegment)
                return;

            fNxAngle += nxContPolarity * 3.1415927F / 2.0F;
        }
    }

    public static int toDeviceUnits(int i) {
        return AppCore.getInstance().getDisplay().dpToPixel(i);
    }

    // magnitude
    public static double vectorLength(PointF p) {
        return Math.sqrt(p.x * p.x + p.y * p.y);
    }

    // angle w.r.t. x axis
    public static double angleFromXAxis(PointF p) {
        PointF x = new PointF(1, 0);
        return angleBetween(p, x);
    }

    public static double angleBetween(PointF p, PointF q) {
        return Math.acos(cosineBetween(p, q));
    }

    public static double cosineBetween(PointF p, PointF q) {
        double cosine = dotProduct(p, q) / (vectorLength(p) * vectorLength(q));
        if (cosine > 1)
            return 1;
        if (cosine < -1)
            return -1;
        return cosine;
    }

    // same as projection of p onto q times |q|
    public static double dotProduct(PointF p, PointF q) {
        return p.x * q.x + p.y * q.y;
    }

    /**
     * Moves the knee and the ending point of the callout next to rectMax when
     * the knee lies outside of it, and grows rect to contain rectMax and all
     * callout points if it does not already.
     * 
     * @param rect
     *        (input/output) The rectangle that is grown to contain everything.
     * @param rectMax
     *        The text rectangle.
     * @param start
     *        The arrow end of the callout.
     * @param knee
     *        The knee of the callout.
     * @param end
     *        The end of the callout that meets the text rectangle.
     */
    public static void expandRectToFit(RectF rect, RectF rectMax, DM_PointF start, DM_PointF knee, DM_PointF end) {
        // compute point for horizontal or vertical line from the knee to the
        // text rectangle

        if (knee.x < rectMax.left) { // if knee is to the left of rect
            knee.y = (rectMax.top + rectMax.bottom) / 2.0f;
            end.x = rectMax.left;
            end.y = knee.y;
        }
        if (knee.x > rectMax.right) { // if knee is to the right of rect
            knee.y = (rectMax.top + rectMax.bottom) / 2.0f;
            end.x = rectMax.right;
            end.y = knee.y;
        }
        // This uses a y-up convention where bottom is smaller than top, as the growth step below
        // also assumes.
        if (knee.y < rectMax.bottom) { // if knee is under rect
            knee.x = (rectMax.right + rectMax.left) / 2.0f;
            end.x = knee.x;
            end.y = rectMax.bottom;
        }
        if (knee.y > rectMax.top) { // if knee is above rect
            knee.x = (rectMax.right + rectMax.left) / 2.0f;
            end.x = knee.x;
            end.y = rectMax.top;

        }

        // rect is only changed when something lies outside it. The new rect is then exactly the
        // union of rectMax and the three points, so an earlier larger rect can shrink.
        if (!(rect.contains(rectMax) && rect.contains(start.x, start.y)
                && rect.contains(knee.x, knee.y) && rect.contains(end.x, end.y))) {
            // Grow the rect to cover rectMax and the callout points.
            RectF r = new RectF();
            r.left = Math.min(Math.min(start.x, knee.x), Math.min(knee.x, end.x));
            r.right = Math.max(Math.max(start.x, knee.x), Math.max(knee.x, end.x));
            // top takes the maximum and bottom the minimum, matching the y-up convention above.
            r.top = Math.max(Math.max(start.y, knee.y), Math.max(knee.y, end.y));
            r.bottom = Math.min(Math.min(start.y, knee.y), Math.min(knee.y, end.y));

            rect.left = Math.min(r.left, rectMax.left);
            rect.right = Math.max(r.right, rectMax.right);
            rect.bottom = Math.min(r.bottom, rectMax.bottom);
            rect.top = Math.max(r.top, rectMax.top);
        }
    }

}
