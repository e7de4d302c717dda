/*
 * Image view that, when showSpot is true, draws a red bitmap after its own image, flush with the
 * right edge and half above the top edge. Both constructors set up the same fill paint in the
 * theme's red.
 */
package com.ralderia.module.jscore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.readdle.PDFExpert5.R;

/**
 * Image view that can draw a red spot icon at its top right corner.
 */
public class JSC_SpotImageView extends android.widget.ImageView {
    public JSC_SpotImageView(Context context) {
        super(context);
        spotPaint.setStyle(Paint.Style.FILL);
        spotPaint.setColor(AppResource.getColor2("ui_color_red_fff64f46", R.color.ui_color_red_fff64f46));
        spotPaint.setDither(true);
    }
    public JSC_SpotImageView(Context context, AttributeSet attrs) {
        super(context,attrs);
        spotPaint.setStyle(Paint.Style.FILL);
        spotPaint.setColor(AppResource.getColor2("ui_color_red_fff64f46", R.color.ui_color_red_fff64f46));
        spotPaint.setDither(true);
    }
    /**
     * Field initializers run before the constructor bodies, so this paint exists when the
     * constructors configure it.
     */
    Paint spotPaint = new Paint();
    boolean showSpot;
    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);

        if (!showSpot)
            return;
        // The bitmap is fetched from resources on each draw, and nothing is added unless it is a
        // BitmapDrawable.
        Drawable drawable = AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._50300_rv_panel_spec_icon_red);
        if (drawable == null || !(drawable instanceof BitmapDrawable))
            return;
        BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
        int w = canvas.getWidth(), h = canvas.getHeight();
        Bitmap bmp = bmpDrawable.getBitmap();
        Paint p = spotPaint;
        // With a canvas 48 wide and a 16 by 16 bitmap it is drawn at (32, -8), so only its lower
        // half shows in the corner.
        canvas.drawBitmap(bmp, w - bmp.getWidth(), -bmp.getHeight() / 2, p);
    }
}
