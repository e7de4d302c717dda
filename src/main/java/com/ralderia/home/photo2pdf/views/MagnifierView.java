/*
 * onDraw copies a bitmap rectangle centred on the touch point, ZOOM times smaller than the view,
 * onto the whole view. It clips that to the largest centred circle, then draws the circle's
 * outline and a cross on top. Nothing shows until both a bitmap and a touch point are set.
 */
package com.ralderia.home.photo2pdf.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pellenia.android.appframework.BitmapWithMetadata;
import com.readdle.PDFExpert5.R;

/**
 * The loupe of the crop view: shows the bitmap around the touched point, ZOOM times enlarged, in a
 * circle with a cross at the point.
 */
public class MagnifierView extends View {
    private static final float ZOOM = 2.0f;

    private Bitmap mBitmap;
    private PointF mTouchPoint;
    private Paint mBitmapPaint;
    private Paint mLinePaint;
    /**
     * Reused on every draw and reset first, so no Path is allocated per frame.
     */
    private Path mClip = new Path();

    public MagnifierView(Context context) {
        super(context);
        init();
    }

    public MagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2);
        mLinePaint.setColor(getResources().getColor(R.color.ui_color_blue_ff007aff));
    }

    public void setBitmap(BitmapWithMetadata bitmapWithMetadata) {
        mBitmap = bitmapWithMetadata.getBitmap();
        invalidate();
    }

    /** point is in bitmap pixels. */
    public void setTouchPoint(PointF point) {
        // Copied so later changes to the caller's PointF do not move the loupe.
        mTouchPoint = new PointF(point.x, point.y);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mTouchPoint == null) {
            return;
        }
        float w = getWidth();
        float h = getHeight();
        float halfW = w / ZOOM / 2;
        float halfH = h / ZOOM / 2;
        // Example: a 200 x 200 view with ZOOM 2 gives halfW 50; a touch at (300, 400) reads bitmap
        // pixels (250, 350) to (350, 450) and draws them at double size.
        Rect src = new Rect((int) (mTouchPoint.x - halfW), (int) (mTouchPoint.y - halfH),
                (int) (mTouchPoint.x + halfW), (int) (mTouchPoint.y + halfH));

        canvas.save();
        mClip.reset();
        mClip.addCircle(w / 2, h / 2, Math.min(w, h) / 2, Path.Direction.CW);
        canvas.clipPath(mClip);
        canvas.drawBitmap(mBitmap, src, new RectF(0, 0, w, h), mBitmapPaint);
        canvas.restore();

        // Drawn after restore so the outline and cross are not clipped; the cross arms reach 10
        // view pixels each way.
        canvas.drawPath(mClip, mLinePaint);
        canvas.drawLine(w / 2 - 10, h / 2, w / 2 + 10, h / 2, mLinePaint);
        canvas.drawLine(w / 2, h / 2 - 10, w / 2, h / 2 + 10, mLinePaint);
    }
}
