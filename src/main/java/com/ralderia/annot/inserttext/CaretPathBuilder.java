/*
 * Builds an open three-point caret outline inside a bounding box. When the box is taller than wide
 * the outline is a peak pointing up; otherwise it is a wedge pointing right.
 */
package com.ralderia.annot.inserttext;

import android.graphics.Path;
import android.graphics.RectF;

public class CaretPathBuilder {

    public static Path createCaretPath(RectF bbox) {
        Path path = new Path();
        float left = bbox.left;
        float bottom = bbox.bottom;
        float right = bbox.right;
        float top = bbox.top;
        float width = right - left;
        float height = bottom - top;

        // Margins scale with the shorter side, and a square box takes the right-pointing branch.
        // For a box 20 wide and 40 tall at the origin, the path runs from (2,39) to (10,6.32) to
        // (18,39).
        if (height > width) {
            path.moveTo(left + width / 10f, bottom - width / 20f);
            path.lineTo(left + width / 2f, top + 3.162278f * width / 10f);
            path.lineTo(right - width / 10f, bottom - width / 20f);
        } else {
            path.moveTo(left + height / 10f, top + height / 20f);
            path.lineTo(right - 3.162278f * height / 10f, top + height / 2f);
            path.lineTo(left + height / 10f, bottom - height / 20f);
        }
        return path;
    }

}
