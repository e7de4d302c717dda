/*
 * Geometry helpers for polygon-style annotations that copy vertex lists, map vertices through a
 * matrix in place, build a drawable Path from an annotation's vertices, and turn an arrow-style
 * name into an integer index. The static helpers share no state. buildPath is the only instance
 * method; it reads vertices from the annotation and passes each point to the page view when one is
 * given.
 */
package com.ralderia.annot.polygon;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.ralderia.doc.PageView;

import java.util.ArrayList;

class PolygonHelper {

    public PolygonHelper() {
    }

    /**
     * Each PointF is copied by value, so the caller can change the returned points without
     * touching the source list; a null input gives an empty list rather than null.
     */
    public static ArrayList<PointF> copyVertices(ArrayList<PointF> vertices) {
        ArrayList<PointF> ret = new ArrayList<PointF>();
        if (vertices == null)
            return ret;
        int count = vertices.size();
        for (int i = 0; i < count; i++) {
            ret.add(new PointF(vertices.get(i).x, vertices.get(i).y));
        }

        return ret;
    }

    /**
     * Each point is copied, mapped through the matrix, and passed back to the page view; the
     * mapped copy replaces the list entry, and the original PointF objects are not overwritten.
     */
    public static void transformVertices(PageView pageView, ArrayList<PointF> vertices, Matrix matrix) {
        // One two-element buffer is reused for every point, because Matrix.mapPoints works on
        // float pairs in place.
        float[] mapPoints = new float[] { 0, 0 };
        for (int i = 0; i < vertices.size(); i++) {
            PointF po = new PointF(vertices.get(i).x, vertices.get(i).y);
            pageView.isPointInside(po);
            mapPoints[0] = po.x;
            mapPoints[1] = po.y;
            matrix.mapPoints(mapPoints);
            po.set(mapPoints[0], mapPoints[1]);
            pageView.isPointOnPage(po);
            vertices.set(i, po);
        }
    }

    /**
     * With two or fewer vertices the returned Path is empty; for example, a two-point list skips
     * the whole block. A null page view skips the per-point call, and the raw coordinates are
     * used.
     */
    public Path buildPath(PageView pageView, PLG_Annot annot) {
        Path path = new Path();

        ArrayList<PointF> vertices = annot.getVertices();
        PointF point = new PointF();

        if (vertices.size() > 2) {
            point.set(vertices.get(0).x, vertices.get(0).y);
            if (null != pageView) {
                pageView.isPointInside(point);
            }
            // The single point object is reused, which is safe because moveTo and lineTo take
            // plain floats.
            path.moveTo(point.x, point.y);
            for (int i = 1; i < vertices.size(); i++) {
                point.set(vertices.get(i).x, vertices.get(i).y);
                if (null != pageView) {
                    pageView.isPointInside(point);
                }
                path.lineTo(point.x, point.y);
            }

            // Only the "Polygon" type is closed back to the first vertex; any other type stays an
            // open polyline.
            if ("Polygon".equals(annot.getType())) {
                path.close();
            }
        }

        return path;
    }

    /**
     * A null or unrecognised name gives 0, the same as "None"; for example, "Diamond" gives 6.
     */
    public static int arrowIndex(String arrowString) {
        int arrow = 0;

        if (null != arrowString) {
            if ("None".equals(arrowString)) {
                arrow = 0;
            } else if ("OpenArrow".equals(arrowString)) {
                arrow = 1;
            } else if ("ClosedArrow".equals(arrowString)) {
                arrow = 2;
            } else if ("ROpenArrow".equals(arrowString)) {
                arrow = 3;
            } else if ("RClosedArrow".equals(arrowString)) {
                arrow = 4;
            } else if ("Butt".equals(arrowString)) {
                arrow = 5;
            } else if ("Diamond".equals(arrowString)) {
                arrow = 6;
            } else if ("Circle".equals(arrowString)) {
                arrow = 7;
            } else if ("Square".equals(arrowString)) {
                arrow = 8;
            } else if ("Slash".equals(arrowString)) {
                arrow = 9;
            }
        }

        return arrow;
    }

    public long getToolId() {
        return 7L;
    }
}
