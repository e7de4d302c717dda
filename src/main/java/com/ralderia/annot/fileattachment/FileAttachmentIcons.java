/*
 * Builds Android outline shapes for four attachment icon styles, each scaled to a rectangle the
 * caller supplies. getIconPath maps an integer style to one of four builder methods. Each builder
 * measures the rectangle's width and height and places every point as an edge plus a fraction of
 * those sizes, so the shape stretches with the bounds. The methods keep no state and return a
 * fresh Path on each call, using moveTo to start separate subpaths inside one Path.
 */
package com.ralderia.annot.fileattachment;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Has only static methods, so it needs no instance and is used by calling the methods on the
 * class.
 */
public class FileAttachmentIcons
{
    /**
     * The switch has no default and iconPath starts as null, so any iconType outside 0 to 3, such
     * as 4 or -1, returns null and the caller gets nothing to draw.
     */
    public static Path getIconPath(int iconType, RectF bounds)
    {
        Path iconPath = null;

        switch (iconType)
        {
            case 0:
                iconPath = createDocumentPath(bounds);
                break;
            case 1:
                iconPath = createPaperclipPath(bounds);
                break;
            case 2:
                iconPath = createFolderPath(bounds);
                break;
            case 3:
                iconPath = createListPath(bounds);
                break;
        }

        return iconPath;
    }

    /**
     * Draws four vertical bar outlines of different heights that all sit on one baseline 8% of the
     * height above the bottom; with bounds 0,0,100,100 the bars span x 5 to 27.5, 27.5 to 47.5, 50
     * to 70 and 72.5 to 92.5.
     */
    public static Path createDocumentPath(RectF bounds)
    {
        Path path = new Path();
        // Sizes come from the edges, so bounds with right less than left give a negative width and
        // the shape is mirrored.
        float rectW = bounds.right - bounds.left;
        float rectH = bounds.bottom - bounds.top;

        // draw big box
        path.moveTo(bounds.left + rectW*0.05f, bounds.top + rectW*0.15f);
        // The first bar slants: its right side runs from 0.25w at the top to 0.275w at the
        // baseline, which is the x where the second bar starts.
        path.lineTo(bounds.left + rectW*0.25f, bounds.top + rectH*0.15f);
        path.lineTo(bounds.left + rectW*0.275f, bounds.bottom - rectH*0.08f);
        path.lineTo(bounds.left + rectW*0.05f, bounds.bottom - rectH*0.08f);
        // Each bar ends by drawing back to its start point rather than calling close(), and the
        // next moveTo starts a separate subpath.
        path.lineTo(bounds.left + rectW*0.05f, bounds.top + rectW*0.15f);

        // draw inner lines
        path.moveTo(bounds.left + rectW*0.275f, bounds.top + rectW*0.45f);
        // The second bar is the shortest, with its top at top plus 0.45w; in 100x100 bounds it
        // runs from y 45 down to the baseline at 92.
        path.lineTo(bounds.left + rectW*0.475f, bounds.top + rectW*0.45f);
        path.lineTo(bounds.left + rectW*0.475f, bounds.bottom - rectH*0.08f);
        path.lineTo(bounds.left + rectW*0.275f, bounds.bottom - rectH*0.08f);
        path.lineTo(bounds.left + rectW*0.275f, bounds.top + rectW*0.45f);

        // The third bar is the tallest, with its top at 5% of the height; in 100x100 bounds it
        // spans y 5 to 92.
        path.moveTo(bounds.left + rectW*0.5f, bounds.top + rectH*0.05f);
        path.lineTo(bounds.left + rectW*0.7f, bounds.top + rectH*0.05f);
        path.lineTo(bounds.left + rectW*0.7f, bounds.bottom - rectH*0.08f);
        path.lineTo(bounds.left + rectW*0.5f, bounds.bottom - rectH*0.08f);
        path.lineTo(bounds.left + rectW*0.5f, bounds.top + rectH*0.05f);

        // The fourth bar's top is at top plus 0.35w, which is y 35 in 100x100 bounds.
        path.moveTo(bounds.left + rectW*0.725f, bounds.top + rectW*0.35f);
        path.lineTo(bounds.left + rectW*0.925f, bounds.top + rectW*0.35f);
        path.lineTo(bounds.left + rectW*0.925f, bounds.bottom - rectH*0.08f);
        path.lineTo(bounds.left + rectW*0.725f, bounds.bottom - rectH*0.08f);
        path.lineTo(bounds.left + rectW*0.725f, bounds.top + rectW*0.35f);

        return path;
    }

    /**
     * Draws one continuous stroke from a single moveTo. Straight vertical runs alternate with
     * cubic U-turns, and each turn steps inward, so the loops nest inside one another.
     */
    public static Path createPaperclipPath(RectF bounds)
    {
        Path path = new Path();
        // All the horizontal steps between runs are fractions of this width, such as w/60, w/30,
        // w/15 and 0.12w.
        float rectW = bounds.right - bounds.left;
        float rectH = bounds.bottom - bounds.top;

        // draw 1st line
        path.moveTo(bounds.left + rectW/60, bounds.top + rectH*0.25f);
        // The outermost run sits w/60 from the left and spans the middle half of the height. In
        // each U-turn both control points share one offset past the end y, so the curve bulges by
        // three quarters of that offset. In 100x100 bounds the first turn's controls are at y 75 +
        // 33.25 = 108.25, so the curve dips to about 99.9, just inside the bottom.
        path.lineTo(bounds.left + rectW/60, bounds.bottom - rectH*0.25f);

        // draw second
        path.cubicTo(     bounds.left + rectW/60,                bounds.bottom - rectH*0.25f    + ((rectW*57/60)*0.35f),
                      bounds.right - rectW/30,   bounds.bottom - rectH*0.25f    + ((rectW*57/60)*0.35f),
                      bounds.right - rectW/30,               bounds.bottom - rectH*0.25f);

        // draw third
        path.lineTo(bounds.right - rectW/30,               bounds.top + rectH*0.33f);

        // draw fourth
        path.cubicTo(     bounds.right - rectW/30,               bounds.top + rectH*0.33f    - (rectH/15)*0.5f,
                          bounds.right - rectW/30     - rectW*0.12f,   bounds.top + rectH*0.33f    - (rectH/15)*0.5f,
                          bounds.right - rectW/30     - rectW*0.12f,   bounds.top + rectH*0.33f);

        // draw fifth
        path.lineTo(      bounds.right - rectW/30     - rectW*0.12f,   bounds.bottom - rectH*0.2f);

        // draw sixth
        path.cubicTo(     bounds.right - rectW/30     - rectW*0.12f,   bounds.bottom - rectH*0.2f   + (rectW*57/60   -rectW*0.24f)*0.25f,
                          bounds.left + rectW/60     + rectW*0.12f,   bounds.bottom - rectH*0.2f   + (rectW*57/60  -rectW*0.24f)*0.25f,
                          bounds.left + rectW/60     + rectW*0.12f,   bounds.bottom - rectH*0.2f);

        // draw seventh
        path.lineTo(      bounds.left + rectW/60     + rectW*0.12f,   bounds.top + rectH*0.2f);

        // draw eighth
        path.cubicTo(     bounds.left + rectW/60     + rectW*0.12f,   bounds.top + rectH*0.2f  - (rectW*11/12   - rectW*0.36f)*0.25f,
                          bounds.right - rectW/15     - rectW*0.24f,   bounds.top + rectH*0.2f  - (rectW*11/12   - rectW*0.36f)*0.25f,
                          bounds.right - rectW/15     - rectW*0.24f,   bounds.top + rectH*0.2f);

        // draw nineth
        path.lineTo(      bounds.right - rectW/15     - rectW*0.24f,   bounds.bottom - rectH*0.25f);

        // draw tenth
        path.cubicTo(     bounds.right - rectW/15     - rectW*0.24f,   bounds.bottom - rectH*0.25f  + (rectW*14/15   - rectW*0.53f)*0.25f,
                            bounds.left + rectW*0.29f,   bounds.bottom -rectH*0.25f   + (rectW*14/15  - rectW*0.53f)*0.25f,
                            bounds.left + rectW*0.29f,   bounds.bottom - rectH*0.25f);

        // draw eleventh
        path.lineTo(      bounds.left + rectW*0.29f,   bounds.top + rectH*0.33f);

        // draw 12th
        path.cubicTo(     bounds.left + rectW*0.29f,   bounds.top + rectH*0.33f  - rectW*0.12f*0.35f,
                            bounds.left + rectW*0.17f,   bounds.top + rectH*0.33f  - rectW*0.12f*0.35f,
                            bounds.left + rectW*0.17f,    bounds.top + rectH*0.33f);

        // draw 13th
        path.lineTo(      bounds.left + rectW*0.17f,    bounds.bottom - rectH*0.3f);

        // draw 14th
        path.cubicTo(     bounds.left + rectW*0.17f,        bounds.bottom - rectH*0.3f  + 0.6433333f*rectW*0.35f,
                          bounds.right - rectW/15   - rectW*0.12f,      bounds.bottom - rectH*0.3f  + 0.6433333f*rectW*0.35f,
                          bounds.right - rectW/15   - rectW*0.12f,      bounds.bottom - rectH*0.3f);

        // draw last
        path.lineTo(      bounds.right - rectW/15    - rectW*0.12f,     bounds.top + rectH*0.25f);
        // The last turn ends exactly at the start point (left + w/60, top + 0.25h), so the figure
        // meets itself. Its controls sit 0.35 × 0.7966667 ≈ 0.279w above that point, so the curve
        // rises about 0.209w above it.
        path.cubicTo(     bounds.right - rectW/15   - rectW*0.12f,        bounds.top + rectH*0.25f  - rectW*0.35f*0.7966667f,
                            bounds.left + rectW/60,         bounds.top + rectH*0.25f  - rectW*0.35f*0.7966667f,
                            bounds.left + rectW/60,         bounds.top + rectH*0.25f);

        return path;
    }

    /**
     * Draws two parts. The upper part is a trapezoid that narrows into a neck between 0.4w and
     * 0.6w. The lower part is a wider base hanging from the bottom of that neck, with a vertical
     * stem under it.
     */
    public static Path createFolderPath(RectF bounds)
    {
        Path path = new Path();
        float rectW = bounds.right - bounds.left;
        float rectH = bounds.bottom - bounds.top;

        // draw outline
        path.moveTo(  bounds.left + rectW*0.25f,   bounds.top + rectH*0.1f);
        // With 100x100 bounds the upper outline runs (25,10), (40,23), (40,50), then the curve to
        // (60,50), then (60,23), (75,10) and back to (25,10).
        path.lineTo(  bounds.left + rectW*0.4f,    bounds.top + rectH*0.23f);
        path.lineTo(  bounds.left + rectW*0.4f,    bounds.top + rectH*0.5f);
        // The control points are offset by -0.04w at one end and +0.04w at the other, so the
        // neck's bottom edge is a slight S rather than a straight line.
        path.cubicTo( bounds.left + rectW*0.4f,    bounds.top + rectH*0.5f - rectW*0.04f,
                      bounds.left + rectW*0.6f,    bounds.top + rectH*0.5f + rectW*0.04f,
                      bounds.left + rectW*0.6f,    bounds.top + rectH*0.5f);
        path.lineTo(  bounds.left + rectW*0.6f,    bounds.top + rectH*0.23f);
        path.lineTo(  bounds.right - rectW*0.25f,  bounds.top + rectH*0.1f );
        // There is no moveTo after returning to the start, so the next two lines extend this same
        // contour. They retrace the left slant and then cross the neck at 0.23h.
        path.lineTo(  bounds.left + rectW*0.25f,   bounds.top + rectH*0.1f );

        // draw folder line
        path.lineTo(  bounds.left + rectW*0.4f,    bounds.top + rectH*0.23f);
        path.lineTo(  bounds.left + rectW*0.6f,    bounds.top + rectH*0.23f);

        // draw the second line
        path.moveTo(  bounds.left + rectW*0.4f,    bounds.top + rectH*0.5f);
        // Each control point sits 0.4 of the way along its span (0.25w across, 0.15h down). In
        // 100x100 bounds the controls are (30,50) and (15,59), and the curve ends at (15,65).
        path.cubicTo( bounds.left + rectW*0.4f        -  rectW*0.25f*0.4f,   bounds.top + rectH*0.5f,
                      bounds.left + rectW*0.15f,                              bounds.top + rectH*0.65f - rectH*0.15f*0.4f,
                      bounds.left + rectW*0.15f,                              bounds.top + rectH*0.65f);
        // The flat base runs at 0.65h from 0.15w to 0.85w, which is 15 to 85 when the width is
        // 100.
        path.lineTo(  bounds.right - rectW*0.15f,  bounds.top + rectH*0.65f);
        // Mirrors the left curve back up to the neck's right bottom corner at (0.6w, 0.5h).
        path.cubicTo( bounds.right - rectW*0.15f,                              bounds.top + rectH*0.65f - rectH*0.15f*0.4f,
                      bounds.left + rectW*0.6f   +  (rectW*0.25f*0.4f),        bounds.top + rectH*0.5f,
                      bounds.left + rectW*0.6f,                              bounds.top + rectH*0.5f);
        // Both control points sit 0.04w above the end points, so this closing edge bows up by
        // 0.03w, which is 3 units at width 100. It does not follow the upper part's S curve.
        path.cubicTo( bounds.left + rectW*0.6f,                              bounds.top + rectH*0.5f - rectW*0.04f,
                      bounds.left + rectW*0.4f,                              bounds.top + rectH*0.5f - rectW*0.04f,
                      bounds.left + rectW*0.4f,                              bounds.top + rectH*0.5f);

        // The separate stem runs from the centre of the base down to 0.1h above the bottom.
        path.moveTo(  bounds.left + rectW*0.5f,  bounds.top + rectH*0.65f);
        path.lineTo(  bounds.left + rectW*0.5f,  bounds.bottom - rectH*0.1f);

        return path;
    }

    /**
     * Draws a pentagon outline with three horizontal rules inside it.
     */
    public static Path createListPath(RectF bounds)
    {
        Path path = new Path();
        float rectW = bounds.right - bounds.left;
        float rectH = bounds.bottom - bounds.top;

        // The outline is a rectangle whose left side is cut to a point at mid-height; in 100x100
        // bounds its corners are (40,10), (10,50), (30,90), (90,90) and (90,10).
        path.moveTo(  bounds.left + rectW*0.4f,  bounds.top + rectH*0.1f);
        path.lineTo(  bounds.left + rectW*0.1f,  bounds.top + rectH*0.5f);
        path.lineTo(  bounds.left + rectW*0.3f,  bounds.bottom - rectH*0.1f);
        path.lineTo(  bounds.right - rectW*0.1f,  bounds.bottom - rectH*0.1f);
        path.lineTo(  bounds.right - rectW*0.1f,  bounds.top + rectH*0.1f);
        path.lineTo(  bounds.left + rectW*0.4f,  bounds.top + rectH*0.1f);

        // line 1
        path.moveTo(  bounds.left + rectW*0.4f,  bounds.top + rectH*0.3f);
        // The rules lie at 30%, 50% and 70% of the height. Each runs from 0.4w, the x of the
        // pentagon's top-left corner, to 0.2w short of the right edge, so all three stay inside
        // the outline.
        path.lineTo(  bounds.right - rectW*0.2f,  bounds.top + rectH*0.3f);

        // line 2
        path.moveTo(  bounds.left + rectW*0.4f,   bounds.top + rectH*0.5f);
        path.lineTo(  bounds.right - rectW*0.2f,   bounds.top  + rectH*0.5f);

        // line 3
        path.moveTo(  bounds.left + rectW*0.4f,   bounds.top  + rectH*0.7f);
        path.lineTo(  bounds.right - rectW*0.2f,   bounds.top  + rectH*0.7f);

        return path;
    }

}
