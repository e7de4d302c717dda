/*
 * Geometry helpers for a four-corner crop quadrilateral whose points are kept in normalized 0..1
 * image space and scaled by the stored view width and height for drawing. Callers start from
 * createPointsAtImageCorners and test each corner move with rectConvexWhenReplacing so the shape
 * cannot cross itself. Edge midpoints, line intersections and inverse matrix mapping relate
 * touches to the image.
 */
package com.ralderia.home.photo2pdf.editimage.cropview;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.ralderia.home.photo2pdf.utils.PointUtil;

public class CropViewHelper {
    
    private final int width;
    private final int height;
    
    public CropViewHelper (int width, int height) {
        this.width = width;
        this.height = height;
    }
    
    /**
     * Scales normalized points to view pixels, so (0.5, 0.25) at 800x600 becomes (400, 150); each
     * point is copied first, so the caller's points stay normalized.
     */
    public PointF[] transformPointsToViewSpace(PointF[] array) {
        PointF[] newArray = new PointF[array.length];
        int i = 0;
        for (PointF point : array) {
            PointF newPoint = new PointF(point.x, point.y);
            newPoint.x *= width;
            newPoint.y *= height;
            newArray[i] = newPoint;
            i++;
        }
        return newArray;
    }
    
    
    /**
     * Does the reverse of transformPointsToViewSpace, so (400, 150) at 800x600 returns (0.5,
     * 0.25); because this is float division, a zero size gives infinite or NaN coordinates instead
     * of an exception.
     */
    public PointF[] transformPointsToImageSpace(PointF[] array) {
        PointF[] newArray = new PointF[array.length];
        int i = 0;
        for (PointF point : array) {
            PointF newPoint = new PointF(point.x, point.y);
            newPoint.x /= width;
            newPoint.y /= height;
            newArray[i] = newPoint;
            i++;
        }
        return newArray;
    }
    
    /**
     * Corners run clockwise on screen from top-left; isConvex and computeCenterPoints depend on
     * this consecutive order, because edge i joins corner i to corner i+1.
     */
    public PointF[] createPointsAtImageCorners() {
        PointF[] array = new PointF[4];
        array[0] = new PointF(0f, 0f);
        array[1] = new PointF(1f, 0f);
        array[2] = new PointF(1f, 1f);
        array[3] = new PointF(0f, 1f);
        return array;
    }
    
    /**
     * Tests a proposed drag on a copy with newPoint at index replace, so a rejected move never
     * alters the live array; replace must be a valid index.
     */
    public boolean rectConvexWhenReplacing(int replace, PointF newPoint,
            PointF[] array) {
        // replace the specified point
        PointF[] nArray = new PointF[array.length];
        
        int i = 0;
        for (PointF point : array) {
            PointF newPointElement = new PointF(point.x, point.y);
            nArray[i] = newPointElement;
            i++;
        }
        nArray[replace] = newPoint;
        
        return isConvex(nArray);
    }
    
    
    /**
     * Returns true as soon as any point has x below 0.1 or above 0.9, or y below 0.1; an empty
     * array returns false.
     */
    public boolean pointsCloseToBorder(PointF[] array) {
        for (PointF point : array) {
            if (point.x < 0.1f || point.y < 0.05f || point.x > 0.9f
                    || point.y < 0.1f) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isConvex(PointF[] array) {
        
        // If the z-components of the cross products of successive edges of a
        // 4-gon
        // all have the same sign, the polygon is convex; if they have
        // alternating sign, the polygon is concave.
        // Hence the direction of the polygon is irrelevant.
        int i = 0;
        int len = array.length;
        
        boolean crossPositiveZ = false;
        
        for (i = 0; i < len; i++) {
            PointF pointA = array[i];
            PointF pointB = array[(i + 1) % len];
            PointF pointC = array[(i + 2) % len];
            
            PointF vectB = new PointF(pointC.x - pointB.x, pointC.y - pointB.y);
            PointF vectA = new PointF(pointA.x - pointB.x, pointA.y - pointB.y);
            
            // This is the z component of the cross product at corner B. For the unit corners, i =
            // 0 gives vectB (0,1) and vectA (-1,0), so z = 0*0 - 1*(-1) = 1, and every corner
            // yields 1. Collinear corners give z = 0, which counts as not positive.
            float zComponent = vectB.x * vectA.y - (vectB.y * vectA.x);
            
            if (i == 0) {
                crossPositiveZ = (zComponent > 0);
            } else if (crossPositiveZ != (zComponent > 0)) {
                return false;
            }
        }
        
        return true;
    }
    
    public PointF[] computeCenterPoints(Activity a, PointF[] array,
            float tolerance) {
        
        // midpoints of the four edges; edges too short get (-1, -1)
        PointF[] cArray = new PointF[4];
        
        for (int i = 0; i < 4; i++) {
            PointF midP = PointUtil.midPoint(array[i], array[(i + 1) % 4]);
            // The tolerance is compared with PointUtil.squaredDistance from the edge's start
            // corner to its midpoint, which is half the edge. The array needs at least four
            // points, and edge 3 wraps from corner 3 back to corner 0.
            if (PointUtil.squaredDistance(a, array[i], midP) > tolerance) {
                cArray[i] = midP;
            } else {
                cArray[i] = new PointF(-1f, -1f);
            }
        }
        
        return cArray;
    }
    
    /**
     * Intersects the infinite lines through each pair of points, not the segments. For (0,0)-(2,2)
     * and (0,2)-(2,0), denom = -4 - 4 = -8 and both numerators are -8, which gives (1, 1).
     */
    public PointF intersectionOfLineFrom(PointF ed1st, PointF ed1nd,
            PointF ed2st, PointF ed2nd) {
        
        float denom = (ed1st.x - ed1nd.x) * (ed2st.y - ed2nd.y)
                - (ed1st.y - ed1nd.y) * (ed2st.x - ed2nd.x);
        
        // A zero determinant means the lines are parallel or coincident, so callers must handle
        // the null result.
        if (denom == 0) {
            return null;
        }
        
        float intersectedX = ((ed1st.x * ed1nd.y - ed1st.y * ed1nd.x)
                * (ed2st.x - ed2nd.x) - (ed1st.x - ed1nd.x) * (ed2st.x
                * ed2nd.y - ed2st.y * ed2nd.x))
                / denom;
        float intersectedY = ((ed1st.x * ed1nd.y - ed1st.y * ed1nd.x)
                * (ed2st.y - ed2nd.y) - (ed1st.y - ed1nd.y) * (ed2st.x
                * ed2nd.y - ed2st.y * ed2nd.x))
                / denom;
        
        PointF intersectionP = new PointF(intersectedX, intersectedY);
        
        return intersectionP;
    }
    
    public PointF viewCoordinateToImageCoordinate(Matrix matrix,
            PointF viewCoordinate) {
        Matrix inverse = new Matrix();
        // If matrix cannot be inverted, invert returns false and leaves inverse as the identity,
        // so the view coordinate comes back unchanged.
        matrix.invert(inverse);
        
        float[] imagePoint = new float[] { viewCoordinate.x, viewCoordinate.y };
        inverse.mapPoints(imagePoint);
        return new PointF(imagePoint[0], imagePoint[1]);
    }
    
}
