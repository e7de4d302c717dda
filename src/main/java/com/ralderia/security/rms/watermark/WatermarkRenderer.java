/*
 * Positions and sizes watermark text items on a page view, converting offsets between an item's
 * measurement unit, points and view pixels. setSize must run first with the view's pixel size: it
 * fixes the pixels-per-point factor, the page bounds and the wrap width that later calls read.
 * arrangeWatermark turns an item's layer (a 3×3 alignment grid), unit offsets and fit percentage
 * into pixel bounds, correcting for rotation; snapPosition does the reverse and writes pixel
 * bounds back as unit offsets. One TextPaint, Matrix, layout and pair of corner arrays are shared,
 * and each method resets and overwrites them. Static helpers detect and expand $…$ tokens in label
 * text.
 */
package com.ralderia.security.rms.watermark;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppUtil;
import com.ralderia.security.rms.template.DateUtils;

import java.util.Date;

public class WatermarkRenderer {
    /**
     * Scratch layout rebuilt by every measuring method; after a call it reflects only that call.
     */
    private DynamicLayout layout;
    private Rect bounds;
    /**
     * Values of getLayer() / 3; adjustForRotation also matches getLayer() % 3 against alignLeft
     * and alignRight for the top and bottom rows.
     */
    private final int alignLeft = 0, alignCenter = 1, alignRight = 2;
    /**
     * Wrap width for arrangeWatermark: the view diagonal in pixels, raised to 100 if smaller; e.g.
     * an 800×1200 view gives 1442.
     */
    private int maxWidth;

    // A4 page size in centimetres
    private final float paperHeight = 29.7f;
    private final float paperWidth = 21.0f;
    private final float inchPerPoint = 1 / 72f;
    /**
     * pixelsPerPoint turns point offsets into view pixels and stays 1 until setSize succeeds.
     */
    private float scale = 1f, pixelsPerPoint = 1f;
    /**
     * Makes setSize one-shot: after the first call with a nonzero size, later sizes are ignored.
     */
    private boolean initialized = false;
    private TextPaint paint = new TextPaint();
    private Matrix matrix = new Matrix();
    /**
     * Four x,y pairs in the order top-left, top-right, bottom-right, bottom-left; even indices
     * hold x and odd indices hold y.
     */
    private float[] corners = new float[8];
    private float[] rotatedCorners = new float[8];

    private void computeScale(int width, int height) {
        float viewPort_H = height;
        float viewPort_W = width;
        // page size in whole inches (truncated), scaled by the screen density
        float scale1 = (float) ((int) (paperHeight / 2.54) * AppCore.getInstance().getDisplay().getDpi()) / viewPort_H;
        float scale2 = (float) ((int) (paperWidth / 2.54) * AppCore.getInstance().getDisplay().getDpi()) / viewPort_W;
        scale = Math.min(scale1, scale2);
        // Since dpi cancels, pixelsPerPoint works out to max(height / 792, width / 576); e.g. an
        // 800×1200 view at 160 dpi gives scale min(1.467, 1.6) = 1.467 and pixelsPerPoint ≈ 1.515.
        pixelsPerPoint = inchPerPoint * AppCore.getInstance().getDisplay().getDpi() / scale;
    }

    public float toPixels(float points) {
        return points * pixelsPerPoint;
    }

    public void arrangeWatermark(WatermarkItem item) {
        // layer / 3 picks the column and layer % 3 the row; e.g. layer 5 is center column, bottom
        // row. Layers of 9 and up match no horizontal case and leave left at 0.
        int horizontalLayer = item.getLayer() / 3;
        int verticalLayer = item.getLayer() % 3;

        float left = 0f;
        float top = 0f;
        RectF measured = new RectF();

        TextPaint paint = this.paint;
        paint.reset();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);
        // getOffsetX() is read as a percentage of page width, and fitFontSize may change the
        // item's text size before it reaches the paint.
        fitFontSize(item, item.getOffsetX(), maxWidth);
        paint.setTextSize(item.getTextSize());
        applyTypeface(paint, item.getFontName());
        // Wrapping at maxWidth and then taking the widest line gives the real block width rather
        // than the wrap width.
        layout = new DynamicLayout(item.getLabelKey(), paint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        float width = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            width = Math.max(width, layout.getLineWidth(i));
        }
        float height = layout.getHeight();
        measured.set(0, 0, width, height);
        int xDirection = 1;
        switch (horizontalLayer) {
            case alignLeft:
                left = 0;
                xDirection = 1;
                break;
            case alignCenter:
                left = bounds.width() / 2f - (measured.width() / 2f);
                xDirection = 1;
                break;
            case alignRight:
                left = bounds.width() - measured.width();
                // For right alignment the offset is measured inward from the right edge, so it is
                // subtracted.
                xDirection = -1;
                break;
        }
        float alignedLeft = left;
        // getZOrder() selects the unit of getScale(); e.g. unit 2 (centimetres) with 1.0 gives
        // 28.35 pt, about 43 px at 1.515 px/pt.
        left += xDirection * (toPoints(item.getZOrder(), item.getScale()) * pixelsPerPoint);
        int yDirection = 1;
        switch (verticalLayer) {
            case 0:
                top = 0;
                yDirection = 1;
                break;
            case 1:
                top = bounds.height() / 2f - (measured.height() / 2f);
                // In the middle row a positive offset moves the text up, matching how snapPosition
                // measures it.
                yDirection = -1;
                break;
            case 2:
                top = bounds.height() - measured.height();
                yDirection = -1;
                break;
            default:
                // Reached only for a negative getLayer(), since % 3 of a non-negative int is 0, 1
                // or 2; top then mirrors the horizontal position and direction.
                top = alignedLeft;
                yDirection = xDirection;
                break;
        }
        top += yDirection * (toPoints(item.getZOrder(), item.getDimension()) * pixelsPerPoint);

        item.setBounds(new RectF(left, top, left + measured.width(), top + measured.height()));
        item.setCenter(item.getBounds().centerX(), item.getBounds().centerY());
        // The center comes from the unrotated box, and rotation is applied about it.
        adjustForRotation(item);
    }

    private void adjustForRotation(WatermarkItem item) {
        // Whole turns need no correction. For other angles the box is shifted so that the rotated
        // outline, not the unrotated box, keeps the offset from its aligned edges; the center
        // column and middle row get no shift.
        if (item.getRotation() % 360 != 0) {
            computeCorners(item);
            int horizontalLayer = item.getLayer() / 3;
            int verticalLayer = item.getLayer() % 3;

            float x = 0, y = 0;
            switch (horizontalLayer) {
                case alignLeft:
                    float leftMost = corners[0];
                    for (int i = 0; i < corners.length; i += 2) {
                        leftMost = Math.min(leftMost, corners[i]);
                    }
                    x = -leftMost + 0 + (toPoints(item.getZOrder(), item.getScale()) * pixelsPerPoint);
                    break;
                case alignRight:
                    float rightMost = corners[0];
                    for (int i = 0; i < corners.length; i += 2) {
                        rightMost = Math.max(rightMost, corners[i]);
                    }
                    x = bounds.width() - rightMost - (toPoints(item.getZOrder(), item.getScale()) * pixelsPerPoint);
                    break;
            }
            switch (verticalLayer) {
                // Here alignLeft and alignRight stand for the top and bottom rows.
                case alignLeft:
                    float topMost = corners[1];
                    for (int i = 1; i < corners.length; i += 2) {
                        topMost = Math.min(topMost, corners[i]);
                    }
                    y = -topMost + 0 + (toPoints(item.getZOrder(), item.getDimension()) * pixelsPerPoint);
                    break;
                case alignRight:
                    float bottomMost = corners[1];
                    for (int i = 1; i < corners.length; i += 2) {
                        bottomMost = Math.max(bottomMost, corners[i]);
                    }
                    y = bounds.height() - bottomMost - (toPoints(item.getZOrder(), item.getDimension()) * pixelsPerPoint);
                    break;
            }
            applyOffset(item, x, y);
        }
    }

    private void computeCorners(WatermarkItem item) {
        Matrix rotateMat = matrix;
        rotateMat.reset();
        // Corners are turned by the negative of getRotation() about the item's center.
        rotateMat.setRotate(-item.getRotation(), item.getCenter().x, item.getCenter().y);
        corners[0] = item.getBounds().left;
        corners[1] = item.getBounds().top;
        corners[2] = item.getBounds().right;
        corners[3] = item.getBounds().top;
        corners[4] = item.getBounds().right;
        corners[5] = item.getBounds().bottom;
        corners[6] = item.getBounds().left;
        corners[7] = item.getBounds().bottom;
        rotateMat.mapPoints(corners);
    }

    private void applyOffset(WatermarkItem item, float x, float y) {
        float[] coords = corners;
        for (int i = 0; i < coords.length; i += 2) {
            coords[i] += x;
        }
        for (int i = 1; i < coords.length; i += 2) {
            coords[i] += y;
        }
        Matrix rotateMat = matrix;
        // invert writes into the shared matrix, so it undoes the rotation set by the
        // computeCorners call just before. Turning the shifted corners back yields the same-sized
        // box, moved within the item's own frame.
        rotateMat.invert(rotateMat);
        rotateMat.mapPoints(coords);
        // Corners 0 and 1 are top-left, 2 gives the right edge and 5 the bottom.
        item.getBounds().set(coords[0], coords[1], coords[2], coords[5]);
    }

    /**
     * Writes the soft wraps at the current box width into the label as explicit newlines; e.g.
     * "Hello world" wrapping after "Hello " becomes "Hello \nworld". Labels with tokens are not
     * changed.
     */
    public void wrapText(WatermarkItem mModel) {
        if (containsMacros(mModel.getLabel())) {
            return;
        }
        TextPaint paint2 = paint;
        paint2.reset();
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setAntiAlias(true);
        paint2.setDither(true);
        paint2.setTextSize(mModel.getTextSize());
        applyTypeface(paint2, mModel.getFontName());
        layout = new DynamicLayout(mModel.getLabelKey(), paint2, (int) Math.ceil(mModel.getBounds().width()), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        StringBuilder lineBreaksAddedString = new StringBuilder();
        for (int i = 0; i < layout.getLineCount(); i++) {
            // Line offsets come from the layout of getLabelKey() but are cut from getLabel(), so
            // both strings must have matching character positions.
            String line = mModel.getLabel().subSequence(layout.getLineStart(i), layout.getLineEnd(i)).toString();
            // Lines that already end in a newline, and the last line, get no extra break.
            if (line.endsWith("\n") || line.endsWith("\r\n") || i == layout.getLineCount() - 1) {
                lineBreaksAddedString.append(line);
            } else {
                lineBreaksAddedString.append(line).append("\n");
            }
        }
        mModel.setLabel(lineBreaksAddedString.toString());
    }

    public RectF measureText(WatermarkItem mModel, RectF rectF) {
        TextPaint paint = this.paint;
        paint.reset();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setTextSize(mModel.getTextSize());
        applyTypeface(paint, mModel.getFontName());
        // The first pass wraps at the given rect's width to find the widest line. The second
        // re-lays at that width, rounded up, to get the height; e.g. a widest line of 212.4
        // re-lays at 213. The passed rect is changed in place, keeping left and top.
        layout = new DynamicLayout(mModel.getLabelKey(), paint, (int) Math.ceil(rectF.width()), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        float width = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            width = Math.max(width, layout.getLineWidth(i));
        }
        layout = new DynamicLayout(mModel.getLabelKey(), paint, (int) Math.ceil(width), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        rectF.set(rectF.left, rectF.top, rectF.left + width, rectF.top + layout.getHeight());
        return rectF;
    }

    /**
     * Inverse of arrangeWatermark: stores the box's distance from its aligned edges, in the item's
     * unit, through setScale (horizontal) and setDimension (vertical).
     */
    public void snapPosition(WatermarkItem item) {
        float leftMost = 0, topMost = 0, rightMost = 0, bottomMost = 0;
        if (item.getRotation() % 360 == 0) {
            leftMost = item.getBounds().left;
            topMost = item.getBounds().top;
            rightMost = item.getBounds().right;
            bottomMost = item.getBounds().bottom;
        } else {
            // For a rotated item the extents are those of the rotated outline.
            computeCorners(item);
            leftMost = corners[0];
            topMost = corners[1];
            rightMost = corners[2];
            bottomMost = corners[5];
            for (int i = 0; i < corners.length; i += 2) {
                leftMost = Math.min(leftMost, corners[i]);
                rightMost = Math.max(rightMost, corners[i]);
            }
            for (int i = 1; i < corners.length; i += 2) {
                topMost = Math.min(topMost, corners[i]);
                bottomMost = Math.max(bottomMost, corners[i]);
            }
        }
        int horizontalLayer = item.getLayer() / 3;
        int verticalLayer = item.getLayer() % 3;

        float x = 0, y = 0;
        switch (horizontalLayer) {
            case alignLeft:
                x = leftMost - 0;
                break;
            case alignCenter:
                // Positive when the box center lies right of the page center; in the middle row y
                // is positive when the center lies above, matching yDirection -1 in
                // arrangeWatermark.
                x = ((leftMost + rightMost) / 2) - (bounds.width() / 2);
                break;
            case alignRight:
                x = bounds.width() - rightMost;
                break;
        }
        switch (verticalLayer) {
            case 0:
                y = topMost - 0;
                break;
            case 1:
                y = (bounds.height() / 2) - ((topMost + bottomMost) / 2);
                break;
            case 2:
                y = bounds.height() - bottomMost;
                break;
        }
        float x2 = fromPixels(item.getZOrder(), x);
        float y2 = fromPixels(item.getZOrder(), y);
        // Rounded to two decimals; e.g. unit 3 (mm) with x = 100 px at 1.515 px/pt gives 66.0 pt,
        // then 23.28 mm.
        x2 = Math.round(x2 * 100f) / 100f;
        y2 = Math.round(y2 * 100f) / 100f;
        item.setScale(x2);
        item.setDimension(y2);
    }

    /**
     * Unit codes: 0 inches, 2 centimetres, 3 millimetres, 4 picas; 1, 5 and any other code are
     * taken as points already.
     */
    private float toPoints(int measurementUnit, float value) {
        switch (measurementUnit) {
            case 0:
                return inchesToPoints(value);
            case 1:
                return value;
            case 2:
                return cmToPoints(value);
            case 3:
                return mmToPoints(value);
            case 4:
                return picasToPoints(value);
            case 5:
                return value;
            default:
                return value;
        }
    }

    private float fromPixels(int measurementUnit, float value) {
        // Pixels become points first, so the pixelsTo helpers receive point values and divide them
        // into the target unit.
        float value2 = value / pixelsPerPoint;
        switch (measurementUnit) {
            case 0:
                return pixelsToInches(value2);
            case 1:
                return value2;
            case 2:
                return pixelsToCm(value2);
            case 3:
                return pixelsToMm(value2);
            case 4:
                return pixelsToPicas(value2);
            case 5:
                return value2;
            default:
                return value2;
        }
    }

    public void setSize(int width, int height, ReadyCallback init) {
        // The callback runs only on the call that takes effect, so a zero size leaves the renderer
        // waiting for a later call.
        if (this.initialized) {
            return;
        }
        if (width == 0 || height == 0) {
            return;
        }
        computeScale(width, height);
        bounds = new Rect(0, 0, width, height);
        maxWidth = (int) Math.sqrt(Math.pow(bounds.width(), 2) + Math.pow(bounds.height(), 2));
        if (maxWidth < 100) {
            maxWidth = 100;
        }
        initialized = true;
        if (init != null) {
            init.onReady();
        }
    }

    interface ReadyCallback {
        void onReady();
    }

    public Rect getBounds() {
        return bounds;
    }

    /**
     * Same Rect as getBounds, since the page is the whole view.
     */
    public Rect getPageSize() {
        return getBounds();
    }

    public void applyStyle(WatermarkItem watermarkItem, WatermarkParams watermarkParams) {
        watermarkItem.setOffsetY(watermarkParams.getLeft());
        watermarkItem.setSpacingX(watermarkParams.getTop());
        watermarkItem.setPath(watermarkParams.getText());
        watermarkItem.setSpacingY(watermarkParams.getWidth());
        watermarkItem.setPageIndex(watermarkParams.getHeight());
    }

    public void applyTypeface(Paint paint, String typefaceName) {
        // Empty and unknown names fall back to sans-serif. Exact names are tried before substring
        // matches, so "Courier-Bold" gives monospace. Style is always NORMAL, so bold or italic in
        // the name is not applied.
        if (AppUtil.isEmpty(typefaceName)) {
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        } else {
            if ("Courier".equals(typefaceName)) {
                paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
            } else if ("Helvetica".equals(typefaceName)) {
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            } else if ("Times".equals(typefaceName)) {
                paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
            } else if (typefaceName.contains("Courier")) {
                paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
            } else if (typefaceName.contains("Helvetica")) {
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            } else if (typefaceName.contains("Times")) {
                paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
            } else {
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            }
        }
    }

    /**
     * Scales the text size so the laid-out width covers the given percentage of page width, and a
     * percentage of 0 leaves the size alone. maxFontSize serves as the first-pass wrap width, not
     * as a size.
     */
    public void fitFontSize(WatermarkItem item, int percentage, int maxFontSize) {
        if (percentage == 0) {
            return;
        }
        TextPaint paint = this.paint;
        paint.reset();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setTextSize(item.getTextSize());
        applyTypeface(paint, item.getFontName());
        layout = new DynamicLayout(item.getLabelKey(), paint, maxFontSize, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        int oldLineCount = layout.getLineCount();
        float width = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            width = Math.max(width, layout.getLineWidth(i));
        }
        // Widest line times line count estimates the width with all lines joined; e.g. 3 lines
        // with a widest of 200 re-lay at 600.
        width = width * oldLineCount;
        layout = new DynamicLayout(item.getLabelKey(), paint, (int) Math.ceil(width), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        width = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            width = Math.max(width, layout.getLineWidth(i));
        }
        float height = layout.getHeight();
        // For rotated text the width used is the horizontal extent of the rotated box.
        if (item.getRotation() % 360 != 0) {
            rotateBounds(item.getRotation(), width, height);
            float left = rotatedCorners[0];
            float right = rotatedCorners[2];
            for (int i = 0; i < rotatedCorners.length; i += 2) {
                left = Math.min(left, rotatedCorners[i]);
                right = Math.max(right, rotatedCorners[i]);
            }
            width = Math.abs(right - left);
        }
        // New size is old size × page width × percentage / 100 / measured width; e.g. size 20,
        // measured 400 px, page 800 px and 50% give 20, and 100% gives 40.
        float factor = (item.getTextSize() / width) * (bounds.width()) * (percentage / 100f);
        item.setTextSize(factor);
    }

    private void rotateBounds(int degrees, float width, float height) {
        Matrix rotateMat = matrix;
        rotateMat.reset();
        // Rotates a width×height box by +degrees about its own center; this overwrites the shared
        // matrix used by computeCorners.
        rotateMat.setRotate(degrees, width / 2f, height / 2f);
        rotatedCorners[0] = 0;
        rotatedCorners[1] = 0;
        rotatedCorners[2] = width;
        rotatedCorners[3] = 0;
        rotatedCorners[4] = width;
        rotatedCorners[5] = height;
        rotatedCorners[6] = 0;
        rotatedCorners[7] = height;
        rotateMat.mapPoints(rotatedCorners);
    }

    public boolean isDrawable(WatermarkItem watermark) {
        if (watermark == null) {
            return false;
        }
        if (containsMacros(watermark.getLabel())) {
            return false;
        }
        // True only for a non-null item without tokens whose getOffsetX(), the fit percentage in
        // arrangeWatermark, is 0.
        if (watermark.getOffsetX() == 0) {
            return true;
        }
        return false;
    }

    public static boolean containsMacros(String text) {
        // Checks for any of 14 fixed tokens; text that AppUtil.isEmpty reports as empty has none.
        if (AppUtil.isEmpty(text)) {
            return false;
        }
        if (text.contains("$AUTHOR$")) {
            return true;
        }
        if (text.contains("$AUTHOR_EMAIL$")) {
            return true;
        }
        if (text.contains("$CONTENTID$")) {
            return true;
        }
        if (text.contains("$CURRENTUSER$")) {
            return true;
        }
        if (text.contains("$CURRENTUSER_EMAIL$")) {
            return true;
        }
        if (text.contains("$DATE$")) {
            return true;
        }
        if (text.contains("$DAY$")) {
            return true;
        }
        if (text.contains("$DOCUMENTTITLE$")) {
            return true;
        }
        if (text.contains("$HOUR$")) {
            return true;
        }
        if (text.contains("$MINUTE$")) {
            return true;
        }
        if (text.contains("$SECOND$")) {
            return true;
        }
        if (text.contains("$TIME$")) {
            return true;
        }
        if (text.contains("$YEAR$")) {
            return true;
        }
        if (text.contains("$MONTH$")) {
            return true;
        }
        return false;
    }

    public static String expandMacros(String text) {
        if (AppUtil.isEmpty(text)) {
            return "";
        }
        // The fast path returns the input untouched, so "\t\n" in text with no token and no
        // encoded CR LF stays as it is.
        if (!containsMacros(text) && !text.contains("&#x0D;&#x0A;")) {
            return text;
        }

        String result = text;
        // The encoded CR LF pair becomes a single newline before tokens are replaced.
        if (result.contains("&#x0D;&#x0A;")) {
            result = result.replace("&#x0D;&#x0A;", "\n");
        }

        if (result.contains("\t\n")) {
            result = result.replace("\t\n", "\n");
        }

        // $AUTHOR$ and $AUTHOR_EMAIL$ both expand to the author email, and both current-user
        // tokens expand to the current user email, each with a fixed fallback when empty.
        if (result.contains("$AUTHOR$")) {
            String author = AppCore.getInstance().getSettings().getAuthorEmail();
            if (AppUtil.isEmpty(author)) {
                author = "author_email@domain.com";
                result = result.replace("$AUTHOR$", author);
            } else {
                result = result.replace("$AUTHOR$", author);
            }
        }

        if (result.contains("$AUTHOR_EMAIL$")) {
            String email = AppCore.getInstance().getSettings().getAuthorEmail();
            if (AppUtil.isEmpty(email)) {
                email = "author_email@domain.com";
                result = result.replace("$AUTHOR_EMAIL$", email);
            } else {
                result = result.replace("$AUTHOR_EMAIL$", email);
            }
        }

        if (result.contains("$CURRENTUSER$")) {
            String current = AppCore.getInstance().getSettings().getCurrentUserEmail();
            if (AppUtil.isEmpty(current)) {
                current = "user_email@domain.com";
                result = result.replace("$CURRENTUSER$", current);
            } else {
                result = result.replace("$CURRENTUSER$", current);
            }
        }

        if (result.contains("$CURRENTUSER_EMAIL$")) {
            String current_email = AppCore.getInstance().getSettings().getCurrentUserEmail();
            if (AppUtil.isEmpty(current_email)) {
                current_email = "user_email@domain.com";
                result = result.replace("$CURRENTUSER_EMAIL$", current_email);
            } else {
                result = result.replace("$CURRENTUSER_EMAIL$", current_email);
            }
        }

        if (result.contains("$CONTENTID$")) {
            String cid = AppCore.getInstance().getSettings().getContentId();
            if (AppUtil.isEmpty(cid)) {
                cid = "Content Id";
            }
            result = result.replace("$CONTENTID$", cid);
        }

        if (result.contains("$DOCUMENTTITLE$")) {
            // Needs a current document in the read module's doc view.
            result = result.replace("$DOCUMENTTITLE$", AppCore.getInstance().getReadModule().getDocView().getCurrentDocument().getDisplayFileName());
        }

        // One Date serves every date and time token, so all the parts come from the same instant.
        Date now = new Date();
        if (result.contains("$DATE$")) {
            String dateStr = DateUtils.formatDate(now);
            result = result.replace("$DATE$", dateStr);
        }

        if (result.contains("$YEAR$")) {
            String yearStr = DateUtils.formatYear(now);
            result = result.replace("$YEAR$", yearStr);
        }

        if (result.contains("$MONTH$")) {
            String monthStr = DateUtils.formatMonth(now);
            result = result.replace("$MONTH$", monthStr);
        }
        if (result.contains("$DAY$")) {
            String dayStr = DateUtils.formatDayOfMonth(now);
            result = result.replace("$DAY$", dayStr);
        }
        if (result.contains("$TIME$")) {
            String timeStr = DateUtils.formatClock(now);
            result = result.replace("$TIME$", timeStr);
        }

        if (result.contains("$HOUR$")) {
            String hourStr = DateUtils.formatHour(now);
            result = result.replace("$HOUR$", hourStr);
        }
        if (result.contains("$MINUTE$")) {
            String minuteStr = DateUtils.formatMinute(now);
            result = result.replace("$MINUTE$", minuteStr);
        }
        if (result.contains("$SECOND$")) {
            String secondStr = DateUtils.formatSecond(now);
            result = result.replace("$SECOND$", secondStr);
        }

        return result;
    }

    /**
     * A point is 1/72 inch and a pica is 12 points; e.g. 2.54 cm gives 72 pt.
     */
    private float inchesToPoints(float inches) {
        return inches * 72;
    }

    private float cmToPoints(float cm) {
        return (cm / 2.54f) * 72;
    }

    private float mmToPoints(float mm) {
        return (mm / 25.4f) * 72;
    }

    private float picasToPoints(float picas) {
        return picas * 12;
    }

    private float pixelsToInches(float pixels) {
        return pixels / 72;
    }

    private float pixelsToCm(float pixels) {
        return (pixels * 2.54f) / 72;
    }

    private float pixelsToMm(float pixels) {
        return (pixels * 25.4f) / 72;
    }

    private float pixelsToPicas(float pixels) {
        return pixels / 12;
    }
}
