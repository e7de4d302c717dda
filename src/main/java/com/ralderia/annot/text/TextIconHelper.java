/*
 * Maps between icon types 1 to 7 and the names stored in the file, and draws each icon's outline
 * as a Path scaled to any bounds. Every point is left or top plus a fraction of width or height,
 * so the same shape fits any box, though circle radii use the width only.
 */
package com.ralderia.annot.text;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * The seven note icons. Icon types 1 to 7 are Comment, Key, Note, Help, NewParagraph, Paragraph
 * and Insert, in the order of the icon names the property bar shows.
 */
public class TextIconHelper
{
    /**
     * Index i holds the name of icon type i + 1, so this order fixes the numbering both lookups
     * use.
     */
    private static final String[] ICON_NAMES = {"Comment", "Key", "Note", "Help", "NewParagraph", "Paragraph", "Insert"};

    /**
     * The icon's name as the file stores it; type 0 and unknown types give "Note", the file's
     * default icon.
     */
    public static String getIconName(int iconType)
    {
        // For example, type 2 gives Key, while 0 and 8 fall back to Note.
        if (iconType >= 1 && iconType <= ICON_NAMES.length)
            return ICON_NAMES[iconType - 1];
        return "Note";
    }

    /**
     * The icon type of a stored icon name (case ignored); unknown names give 3, the Note icon.
     */
    public static int getIconType(String iconName)
    {
        // Linear search: the name key in any case gives 2, and a null name matches nothing and
        // gives 3.
        for (int i = 0; i < ICON_NAMES.length; i++)
        {
            if (ICON_NAMES[i].equalsIgnoreCase(iconName))
                return i + 1;
        }
        return 3;
    }

    /**
     * The icon's outline in the given bounds; each coordinate is a fraction of the bounds.
     */
    public static Path getIconPath(int iconType, RectF bounds)
    {
        // The path holds only the outline; paint, fill and stroke are chosen by whoever draws it.
        Path path = new Path();
        // For bounds (0,0,20,20), w and h are 20, so a fraction of 0.3 lands at 6.
        float l = bounds.left, t = bounds.top, w = bounds.width(), h = bounds.height();
        switch (iconType)
        {
            case 2: // Key: round head and a toothed shaft
                // The head circle is centred at 30% of the box with a radius of 20% of its width;
                // in a 20 by 20 box that is centre (6,6), radius 4.
                path.addCircle(l + w * 0.3f, t + h * 0.3f, w * 0.2f, Path.Direction.CW);
                // The shaft runs diagonally to 90%, and the two teeth branch off at 70% and 80%.
                path.moveTo(l + w * 0.44f, t + h * 0.44f);
                path.lineTo(l + w * 0.9f, t + h * 0.9f);
                path.moveTo(l + w * 0.7f, t + h * 0.7f);
                path.lineTo(l + w * 0.6f, t + h * 0.8f);
                path.moveTo(l + w * 0.8f, t + h * 0.8f);
                path.lineTo(l + w * 0.7f, t + h * 0.9f);
                break;
            case 3: // Note: a sheet with a folded corner and text lines
                path.moveTo(l + w * 0.15f, t + h * 0.05f);
                path.lineTo(l + w * 0.65f, t + h * 0.05f);
                path.lineTo(l + w * 0.85f, t + h * 0.25f);
                path.lineTo(l + w * 0.85f, t + h * 0.95f);
                path.lineTo(l + w * 0.15f, t + h * 0.95f);
                path.close();
                // Three text lines at 42%, 59% and 76% of the height, each 0.17 below the last.
                for (int i = 1; i <= 3; i++)
                {
                    path.moveTo(l + w * 0.3f, t + h * (0.25f + i * 0.17f));
                    path.lineTo(l + w * 0.7f, t + h * (0.25f + i * 0.17f));
                }
                break;
            case 4: // Help: a circle with a question mark
                // The circle nearly fills the box at 45% of the width, and the dot at 78% of the
                // height ends the question mark.
                path.addCircle(l + w * 0.5f, t + h * 0.5f, w * 0.45f, Path.Direction.CW);
                path.moveTo(l + w * 0.35f, t + h * 0.35f);
                path.quadTo(l + w * 0.5f, t + h * 0.15f, l + w * 0.65f, t + h * 0.35f);
                path.quadTo(l + w * 0.65f, t + h * 0.5f, l + w * 0.5f, t + h * 0.55f);
                path.lineTo(l + w * 0.5f, t + h * 0.65f);
                path.addCircle(l + w * 0.5f, t + h * 0.78f, w * 0.04f, Path.Direction.CW);
                break;
            case 5: // NewParagraph: a triangle over the letters "NP"
                // A triangle in the top half, with the letters N and P below it from 60% to 95% of
                // the height.
                path.moveTo(l + w * 0.5f, t + h * 0.05f);
                path.lineTo(l + w * 0.8f, t + h * 0.45f);
                path.lineTo(l + w * 0.2f, t + h * 0.45f);
                path.close();
                path.moveTo(l + w * 0.15f, t + h * 0.95f);
                path.lineTo(l + w * 0.15f, t + h * 0.6f);
                path.lineTo(l + w * 0.4f, t + h * 0.95f);
                path.lineTo(l + w * 0.4f, t + h * 0.6f);
                path.moveTo(l + w * 0.55f, t + h * 0.95f);
                path.lineTo(l + w * 0.55f, t + h * 0.6f);
                path.quadTo(l + w * 0.85f, t + h * 0.6f, l + w * 0.85f, t + h * 0.7f);
                path.quadTo(l + w * 0.85f, t + h * 0.8f, l + w * 0.55f, t + h * 0.8f);
                break;
            case 6: // Paragraph: the pilcrow
                // A loop at the left of two stems that run from 10% to 90% of the height, joined
                // by a top bar.
                path.addCircle(l + w * 0.4f, t + h * 0.3f, w * 0.2f, Path.Direction.CW);
                path.moveTo(l + w * 0.5f, t + h * 0.1f);
                path.lineTo(l + w * 0.5f, t + h * 0.9f);
                path.moveTo(l + w * 0.7f, t + h * 0.1f);
                path.lineTo(l + w * 0.7f, t + h * 0.9f);
                path.moveTo(l + w * 0.4f, t + h * 0.1f);
                path.lineTo(l + w * 0.8f, t + h * 0.1f);
                break;
            case 7: // Insert: a caret
                // A closed triangle from the bottom corners up to the top centre.
                path.moveTo(l + w * 0.1f, t + h * 0.9f);
                path.lineTo(l + w * 0.5f, t + h * 0.1f);
                path.lineTo(l + w * 0.9f, t + h * 0.9f);
                path.close();
                break;
            // Type 1 and every other value, 0 included, draw the speech bubble, whose tail drops
            // from 70% to 90% of the height at the left.
            default: // Comment: a speech bubble
                path.moveTo(l + w * 0.1f, t + h * 0.1f);
                path.lineTo(l + w * 0.9f, t + h * 0.1f);
                path.lineTo(l + w * 0.9f, t + h * 0.7f);
                path.lineTo(l + w * 0.45f, t + h * 0.7f);
                path.lineTo(l + w * 0.25f, t + h * 0.9f);
                path.lineTo(l + w * 0.25f, t + h * 0.7f);
                path.lineTo(l + w * 0.1f, t + h * 0.7f);
                path.close();
                break;
        }
        return path;
    }
}
