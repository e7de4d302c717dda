/*
 * Stores ink annotation data in an AppParams bag under fixed integer keys and turns it into
 * drawable Android paths. Getters and setters read and write the ink type, the stroke point lists,
 * the pressure lists and a flagged outline path, and the copy helpers make deep copies of those
 * lists. buildPaths picks one of two builders by ink type. Free strokes become smoothed quadratic
 * curves, one Path per stroke, while the flagged outline becomes a single Path of moves, lines,
 * cubic curves and closes. In the build and convert methods, points are copied before they are
 * passed to the PageView.
 */
package com.ralderia.annot.ink;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

class InkHelper {
    /**
     * Retrieves the ink type associated with this annotation
     *
     * @param properties The provider of properties for this annotation
     * @return The current ink type for this annotation
     */
    protected static int getInkType(AppParams properties) {
        // When key 1 holds nothing, the type reads as 0, which buildPaths treats as stroke ink.
        Integer value = (Integer) properties.getValue(1);
        return (value != null) ? value : 0; // when no value set, use 0
    }

    protected static void setInkType(AppParams properties, int inkType) {
        properties.setValue( 1, inkType);
    }
    
    /**
     * Retrieves the ink list associated with this annotation
     *
     * @return The current ink list for this annotation
     */
    protected static ArrayList<ArrayList<PointF>> getInkList(AppParams properties) {
        // Key 9 holds the strokes, each an ordered list of points; the generic cast is unchecked,
        // so a list with another element type stored there fails only when its elements are used.
        return (ArrayList<ArrayList<PointF>>) properties.getValue( 9);
    }
    
    protected static void setInkList(AppParams properties,ArrayList<ArrayList<PointF>> inkList) {
        properties.setValue( 9, inkList);
    }

    protected static ArrayList<ArrayList<Float>> getPressureList(AppParams properties) {
        return (ArrayList<ArrayList<Float>>) properties.getValue( 2);
    }
    
    protected static void setPressureList(AppParams properties,ArrayList<ArrayList<Float>> pressureList) {
        properties.setValue(2, pressureList);
    }    
    /**
     * Retrieves the outer path for the annotation.
     *
     * @return The current path for this annotation
     */
    protected static ArrayList<PointF> getPsiPath(AppParams properties) {
        // Key 3 holds the outline points and key 4 their flags; buildPsiPaths reads both and needs
        // a flag for every point index.
        return (ArrayList<PointF>) properties.getValue( 3);
    }
    
    protected static void setPsiPath(AppParams properties,ArrayList<PointF> psiPath) {
        properties.setValue( 3, psiPath);
    }  

    /**
     * Retrieves the path flags for the annotation.
     *
     * @return The current flags for each point in the path
     */
    protected static ArrayList<Integer> getPsiPathFlags(AppParams properties) {
        return (ArrayList<Integer>) properties.getValue(4);
    }
    
    protected static void setPsiPathFlags(AppParams properties, ArrayList<Integer> psiPathFlags) {
        properties.setValue(4, psiPathFlags);
    }

    public static ArrayList<ArrayList<PointF>> copyInkList(ArrayList<ArrayList<PointF>> sourceList) {
        // Deep copy: a null list gives null, and every stroke list and every PointF is new, so
        // changes to the copy never reach the source.
        if (sourceList == null) return null;

        ArrayList<ArrayList<PointF>> copiedList = new ArrayList<ArrayList<PointF>>();

        int length = sourceList.size();
        for (int i = 0; i < length; i++) {
            ArrayList<PointF> stroke = sourceList.get(i);

            ArrayList<PointF> copiedStroke = new ArrayList<PointF>();
            int strokeSize = stroke.size();
            for (int j = 0; j < strokeSize; j++) {
                copiedStroke.add(new PointF(stroke.get(j).x, stroke.get(j).y));
            }

            copiedList.add(copiedStroke);
        }

        return copiedList;
    }
    
    public static ArrayList<ArrayList<Float>> copyPressureList(ArrayList<ArrayList<Float>> sourceList) {
        if (sourceList == null) return null;

        ArrayList<ArrayList<Float>> copiedList = new ArrayList<ArrayList<Float>>();

        int length = sourceList.size();
        for (int i = 0; i < length; i++) {
            ArrayList<Float> stroke = sourceList.get(i);

            ArrayList<Float> copiedStroke = new ArrayList<Float>();
            int strokeSize = stroke.size();
            for (int j = 0; j < strokeSize; j++) {
                // Each value is unboxed with floatValue and boxed again on add, inside a newly
                // built inner list.
                copiedStroke.add(stroke.get(j).floatValue());
            }

            copiedList.add(copiedStroke);
        }

        return copiedList;
    }   

    public static ArrayList<PointF> copyPoints(ArrayList<PointF> sourceList) {
        if (sourceList == null) return null;

        // Capacity 8 is only an initial size hint; the list grows to hold every source point.
        ArrayList<PointF> copiedList = new ArrayList<PointF>(8);

        int length = sourceList.size();
        for (int i = 0; i < length; i++) {
            copiedList.add(new PointF(sourceList.get(i).x, sourceList.get(i).y));
        }

        return copiedList;
    }

    /**
     * Clamps a point in place to the dimensions of the
     * provided pageview
     *
     * @param pageView The current page of the point
     * @param point The point to clamp
     */
    public static void clampPoint(PageView pageView, PointF point) {
        // Clamps in place to 0..width and 0..height of the page view; on a 200x250 view, (-5, 300)
        // becomes (0, 250).
        point.x = Math.max(0,point.x);
        point.y = Math.max(0,point.y);

        point.x = Math.min(pageView.getWidth(),point.x);
        point.y = Math.min(pageView.getHeight(),point.y);
    }

    protected ArrayList<ArrayList<PointF>> convertInkList(PageView pageView, ArrayList<ArrayList<PointF>> list, DM_RectF outPdfBbox)
    {
        // Copies every point into a new list structure while growing unionRect over the copied
        // coordinates; points (2,3) and (5,1) give left 2, top 1, right 5, bottom 3.
        ArrayList<ArrayList<PointF>> pdfInkList = new ArrayList<ArrayList<PointF>>();
        RectF unionRect = null;

        for (int i = 0; i < list.size(); i++)
        {
            ArrayList<PointF> pdfTargetList = new ArrayList<PointF>();

            for (int j = 0; j < list.get(i).size(); j++)
            {
                PointF srcPoint = list.get(i).get(j);
                PointF pdfSrcPoint = new PointF();

                pdfSrcPoint.set(srcPoint);

                if (unionRect == null)
                {
                    // The first point seeds a zero-size rectangle, because RectF.union(x, y) can
                    // only grow an existing rectangle.
                    unionRect = new RectF(pdfSrcPoint.x,pdfSrcPoint.y,pdfSrcPoint.x,pdfSrcPoint.y);
                }
                else
                {
                    unionRect.union(pdfSrcPoint.x,pdfSrcPoint.y);
                }
                // The page view gets the copy, so the caller's points are left untouched.
                pageView.isPointOnPage( pdfSrcPoint );
                pdfTargetList.add(pdfSrcPoint);
            }

            pdfInkList.add(pdfTargetList);
        }

        // outPdfBbox is written only when at least one point was seen; with no strokes, or only
        // empty ones, it keeps its previous value.
        if (unionRect != null)
        {
            pageView.intersectsView(unionRect);
            outPdfBbox.set(unionRect.left, unionRect.top, unionRect.right, unionRect.bottom);

        }
        return pdfInkList;
    }

    public long getType()
    {
        return 7L;
    }

    protected static ArrayList<Path> buildPaths(PageView pageview,IA_Annot inkAnnot) {
        // Only type 1 takes the outline builder; every other value falls through to the stroke
        // builder.
        if (inkAnnot.getInkType() == 1) {
            return buildPsiPaths(pageview,inkAnnot);
        }
        else {
            return buildInkStrokePaths(pageview,inkAnnot);
        }
    }

    protected static ArrayList<Path> buildInkStrokePaths(PageView pageView,IA_Annot inkAnnot) {
        ArrayList<ArrayList<PointF>> inkList = inkAnnot.getInkList();

        ArrayList<Path> deviceInkPaths = new ArrayList<Path>();

        // Previous point, used as the control point of the next curve segment
        float x1 = 0;
        float y1 = 0;

        // One scratch point is reused for every stroke point, so the stored points are never
        // handed to the page view.
        PointF dmPoint = new PointF();

        // Scale and translate points to fit page dimension and rotation
        for (int i = 0; i < inkList.size(); i++) {
            ArrayList<PointF> stroke = inkList.get(i);

            int sizeOfStroke = stroke.size();

            // Empty strokes add no Path, so the result can hold fewer entries than the ink list.
            if (sizeOfStroke == 0)
                continue;

            if (sizeOfStroke == 1)
            {
                Path dotPath = new Path();

                dmPoint.set(stroke.get(0).x,stroke.get(0).y);
                pageView.isPointInside(dmPoint);
                dotPath.moveTo(dmPoint.x, dmPoint.y);
                dotPath.lineTo( dmPoint.x + 0.1f, dmPoint.y + 0.1f);
                deviceInkPaths.add(dotPath);
            }
            else {
                Path path = new Path();
                for (int j = 0; j < sizeOfStroke; j++) {
                    dmPoint.set(stroke.get(j).x,stroke.get(j).y);
                    pageView.isPointInside(dmPoint);

                    // x1 and y1 are reset at the first point of each stroke, so nothing carries
                    // over from the previous stroke.
                    if (j == 0) {
                        path.moveTo(dmPoint.x, dmPoint.y);
                        x1 = dmPoint.x;
                        y1 = dmPoint.y;
                    } else {
                        // Smoothing uses the previous point as the control point and the midpoint
                        // between it and the current point as the end. For (0,0),(10,0),(10,10)
                        // this gives moveTo(0,0), quadTo(0,0,5,0), quadTo(10,0,10,5), then
                        // lineTo(10,10).
                        float cx = x1;
                        float cy = y1;
                        x1 = dmPoint.x;
                        y1 = dmPoint.y;
                        path.quadTo(cx, cy, (x1 + cx) / 2.0f, (y1 + cy) / 2.0f);

                        // The curves stop at midpoints, so the last point needs a straight line to
                        // reach the true end of the stroke.
                        if (j == stroke.size() - 1) {
                            path.lineTo(x1, y1);
                        }
                    }
                }
                deviceInkPaths.add(path);
            }
        }

        return deviceInkPaths;
    }

    protected static ArrayList<Path> buildPsiPaths(PageView pageView,IA_Annot inkAnnot) {
        ArrayList<Path> deviceInkPath = new ArrayList<Path>();

        ArrayList<PointF> path = inkAnnot.getPsiPath();
        ArrayList<Integer> flags = inkAnnot.getPsiPathFlags();

        // A missing or empty outline yields an empty list rather than a list holding an empty
        // Path.
        if (path == null) {
            return deviceInkPath;
        }

        int pathSize = path.size();

        if (pathSize <= 0) {
            return deviceInkPath;
        }

        // Scale and translate points to fit page dimension and rotation
        Path drawPath = null;
        drawPath = new Path();

        PointF dmPoint = new PointF();
        PointF bezierCurvePt1 = new PointF();
        PointF bezierCurvePt2 = new PointF();
        int bezierCount = 0;

        for (int i = 0; i < pathSize; i++) {
            dmPoint.set(path.get(i));
            pageView.isPointInside(dmPoint);

            int flag = flags.get(i).intValue();

            // The equality test must run first: 6 has both the 2 and 4 bits set, so a bit test
            // alone would turn a move into a line.
            if (flag == 6) {
                drawPath.moveTo(dmPoint.x, dmPoint.y);
            } else if ((flag & 2) != 0) {
                drawPath.lineTo(dmPoint.x, dmPoint.y);
            } else if ((flag & 4) != 0) {
                if (bezierCount == 0) {
                    bezierCurvePt1.set(dmPoint);
                } else if (bezierCount == 1) {
                    bezierCurvePt2.set(dmPoint);
                }
                bezierCount++;
                if (bezierCount == 3) {
                    drawPath.cubicTo(bezierCurvePt1.x, bezierCurvePt1.y, bezierCurvePt2.x, bezierCurvePt2.y, dmPoint.x, dmPoint.y);
                    bezierCount = 0;
                }
            }

            // Bit 1 closes the current contour after this point's move, line or curve has been
            // added.
            if ((flag & 1) != 0)  {
                drawPath.close();
            }
        }

        // All contours share one Path, so a non-empty outline always yields exactly one entry.
        deviceInkPath.add(drawPath);

        return deviceInkPath;
    }

}
