/*
 * Image view that rounds only its top two corners. draw renders the normal image into an offscreen
 * bitmap, cuts the two corner regions out with a clearing paint, then copies the result onto the
 * real canvas. initAttrs runs from every constructor and sets the radii and both paints before any
 * draw uses them.
 */
package com.ralderia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.zaltero.mobile.pdf.lite.R;

public class RoundAngleImageView extends AppCompatImageView {

    /**
     * Radii in pixels; 20 is only a starting value that initAttrs overwrites or scales.
     */
    private int cornerRadiusX = 20;
    private int cornerRadiusY = 20;

    private Paint maskPaint;
    private Paint bitmapPaint;


    public RoundAngleImageView(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ac);
            // When an attribute is missing from the XML, the default 20 comes back as raw pixels
            // and is not scaled by density.
            cornerRadiusX = typedArray.getDimensionPixelSize(R.styleable.ac_cornerRadiusX, cornerRadiusX);
            cornerRadiusY = typedArray.getDimensionPixelSize(R.styleable.ac_cornerRadiusY, cornerRadiusY);
        } else {
            float density = context.getResources().getDisplayMetrics().density;
            // The compound assignment truncates to int: at density 2.75, 20 becomes 55; at 1.5 it
            // becomes 30.
            cornerRadiusX *= density;
            cornerRadiusY *= density;
        }

        maskPaint = new Paint();
        maskPaint.setColor(0xFFFFFFFF);
        maskPaint.setAntiAlias(true);
        // DST_OUT clears destination pixels by the source alpha, so this fully opaque color erases
        // the covered area completely and its RGB value has no effect.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        bitmapPaint = new Paint();
        bitmapPaint.setXfermode(null);
    }

    @Override
    public void draw(Canvas canvas) {
        // Bitmap.createBitmap throws for a zero or negative size, so a view that has not been laid
        // out yet is drawn directly without rounding.
        if (getWidth() <= 0 || getHeight() <= 0) {
            super.draw(canvas);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        super.draw(c);

        drawTopLeftCorner(c);
        drawTopRightCorner(c);

        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        // A new bitmap is created on every draw; recycling frees its pixels once they have been
        // copied.
        bitmap.recycle();
    }

    private void drawTopLeftCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, cornerRadiusY);
        path.lineTo(0, 0);
        path.lineTo(cornerRadiusX, 0);
        // The oval's top point is (rx, 0), and sweeping -90 degrees runs counterclockwise to its
        // left point (0, ry). The closed path therefore covers only the area between the corner
        // and the arc.
        path.arcTo(new RectF(0, 0, cornerRadiusX * 2, cornerRadiusY * 2), -90, -90);
        path.close();
        canvas.drawPath(path, maskPaint);
    }

    private void drawTopRightCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth(), cornerRadiusY);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth() - cornerRadiusX, 0);
        // Sweeping +90 degrees from the top point runs clockwise to (width, ry), mirroring the
        // left corner.
        path.arcTo(new RectF(getWidth() - cornerRadiusX * 2, 0, getWidth(), cornerRadiusY * 2), -90, 90);
        path.close();
        canvas.drawPath(path, maskPaint);
    }
}
