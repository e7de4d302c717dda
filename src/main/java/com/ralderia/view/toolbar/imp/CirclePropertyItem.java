/*
 * A toolbar image item that draws a solid colored disc inside its root layout, sized to match the
 * item's image, and switches that image to a fixed selector drawable. Outside this class the disc
 * color can only be changed through setPriority. That call stores the value in the inner view and
 * invalidates it, so the next draw uses the new color.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.view.toolbar.ITB_PrioritizedItem;
import com.readdle.PDFExpert5.R;

public class CirclePropertyItem extends ToolBarImageItem implements ITB_PrioritizedItem {

    private ColorCircleView circleView;
    private RelativeLayout.LayoutParams layoutParams;

    public CirclePropertyItem(Context context) {
        super(context);
        circleView = new ColorCircleView(context);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Inserting at getChildCount() - 1 places the circle just before the current last child in
        // the drawing order. For example, with 2 children it takes index 1 and the old index-1
        // child moves to index 2, so that child draws on top of the circle.
        mRootLayout.addView(circleView, mRootLayout.getChildCount() - 1, layoutParams);

        mImage.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "annot_propertycircleitem_selector",
                R.drawable._30500_annot_propertycircleitem_selector));
    }

    @Override
    public void setPriority(int color) {
        circleView.setColor(color);
    }

    @Override
    public boolean setImageResource(int resId) {
        // Leaves the image unchanged and reports false, so the selector set in the constructor
        // stays in place.
        return false;
    }

    private class ColorCircleView extends View {
        private float radius;
        private int color;
        private Paint paint;

        public ColorCircleView(Context context) {
            super(context);
            // This starting radius is replaced on every draw by one derived from the view's width.
            radius = AppCore.getInstance().getDisplay().dp2px(30f);
            color = Color.RED;
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(1);
        }

        public void setColor(int color) {
            this.color = color;
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Measuring with spec 0 (unspecified, size 0) gives the image its natural size. The
            // circle copies that size into its layout params, so the parent sizes the circle like
            // the image.
            mImage.measure(0, 0);
            getLayoutParams().width = mImage.getMeasuredWidth();
            getLayoutParams().height = mImage.getMeasuredHeight();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setColor(color);
            // Nudging below half the width and truncating keeps the disc inside the view's bounds.
            // For example, width 60 gives 29.9, which truncates to 29, and width 61 gives 30.4,
            // which truncates to 30. The paint keeps its default fill style, so the result is a
            // solid disc.
            radius = (int) (getWidth() / 2f - 0.1f);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
            super.onDraw(canvas);
        }
    }
}
