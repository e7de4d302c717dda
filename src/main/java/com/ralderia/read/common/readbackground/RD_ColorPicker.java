/*
 * A tappable hue strip: a horizontal red, magenta, blue, cyan, green, yellow, red gradient drawn
 * into a cached bitmap and stretched across the view. A GestureDetector turns touches into single
 * taps. Each tap clamps the point into the view, samples the bitmap pixel under it, draws the
 * selector bitmap there and reports the color, forced opaque, to the listener. The view takes its
 * size from the display in init rather than from its layout, and the gradient bitmap is built
 * lazily at that size and released when the view leaves the window.
 */
package com.ralderia.read.common.readbackground;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.readdle.PDFExpert5.R;

public class RD_ColorPicker extends View implements GestureDetector.OnGestureListener {
    private OnColorSelectedListener listener;
    private GestureDetector gestureDetector;
    // 选中器选中
    private boolean hasSelection;
    // 选中颜色
    private int selectedColor;
    /**
     * 选中器位置
     */
    private PointF selectorPosition;
    /**
     * 选中器半径
     */
    private float selectorRadius = 30;
    /**
     * 画笔
     */
    private Paint paint;
    /**
     * 选中器位图
     */
    private Bitmap selectorBitmap;
    /**
     * 色相渐变位图
     */
    private Bitmap gradientBitmap;
    /**
     * Fixed size computed once in init; onMeasure copies these into viewWidth and viewHeight
     * whatever the parent's constraints.
     */
    private int targetWidth;
    private int targetHeight;
    /**
     * View宽
     */
    private int viewWidth;
    /**
     * View高
     */
    private int viewHeight;
    private Context context;

    public RD_ColorPicker(Context context) {
        this(context, null);
    }

    public RD_ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        // On a pad the width is the full screen width minus 95dp. Elsewhere it is the shorter side
        // of the reader content view, or of the home main view when the reader has no attached
        // activity, minus 85dp.
        if (AppCore.getInstance().getDisplay().isPad()) {
            targetWidth = AppCore.getInstance().getDisplay().getScreenWidth() - toDp(95);
            targetHeight = AppCore.getInstance().getDisplay().dp2px(208.0F);
        } else {
            int disPlayWidth, disPlayHeitht;
            if (AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity() == null) {
                disPlayWidth = AppCore.getInstance().getHomeModule().getHomeFrame().getMainView().getWidth();
                disPlayHeitht = AppCore.getInstance().getHomeModule().getHomeFrame().getMainView().getHeight();
            } else {
                disPlayWidth = AppCore.getInstance().getReadModule().getMainFrame().getContentView().getWidth();
                disPlayHeitht = AppCore.getInstance().getReadModule().getMainFrame().getContentView().getHeight();
            }
            int width = disPlayWidth >= disPlayHeitht ? disPlayHeitht : disPlayWidth;
            targetHeight = AppCore.getInstance().getDisplay().dp2px(240.0F);
            targetWidth = width - toDp(85);
        }
        paint = new Paint();
        selectorBitmap = BitmapFactory.decodeResource(context.getResources(),
                AppResource.resolveResourceId(AppResource.R2.drawable, "_30700_pb_colorpicker_point_selected", R.drawable._30700_pb_colorpicker_point_selected));
        // The selector is drawn offset by this radius so that its centre, not its top-left corner,
        // sits on selectorPosition.
        selectorRadius = (float) (selectorBitmap.getWidth() / 2);
        selectorPosition = new PointF(toDp(100), toDp(30));

        gestureDetector = new GestureDetector(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = targetWidth;
        viewHeight = targetHeight;
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // A null source rect draws the whole gradient bitmap scaled into the view bounds.
        canvas.drawBitmap(getGradientBitmap(), null, new Rect(0, 0, viewWidth, viewHeight), paint);

        if (hasSelection) {
            canvas.drawBitmap(selectorBitmap, selectorPosition.x - selectorRadius, selectorPosition.y - selectorRadius,
                    paint);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();

        hasSelection = true;
        moveSelector(x, y);
        // The color is sampled after clamping, so coordinates past an edge read the edge pixel.
        selectedColor = pixelColorAt(selectorPosition.x, selectorPosition.y);
        invalidate();
        if (listener != null) {
            // OR-ing with 0xff000000 sets the alpha byte to full, so the listener always gets an
            // opaque color.
            listener.onColorSelected(selectedColor | 0xff000000);
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Setting the field to null makes getGradientBitmap rebuild the bitmap if the view is
        // drawn again.
        if (gradientBitmap != null && !gradientBitmap.isRecycled()) {
            gradientBitmap.recycle();
            gradientBitmap = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return gestureDetector.onTouchEvent(event);
    }

    private void moveSelector(float x, float y) {
        // Clamps each axis to the inclusive ranges 0..viewWidth and 0..viewHeight; a value equal
        // to viewWidth is one past the last pixel column, which pixelColorAt handles.
        if (x < 0) {
            selectorPosition.x = 0;
        } else if (x > viewWidth) {
            selectorPosition.x = viewWidth;
        } else {
            selectorPosition.x = x;
        }
        if (y < 0) {
            selectorPosition.y = 0;
        } else if (y > viewHeight) {
            selectorPosition.y = viewHeight;
        } else {
            selectorPosition.y = y;
        }
    }

    private int pixelColorAt(float x, float y) {
        Bitmap bitmap = getGradientBitmap();
        // Truncation maps x in [n, n+1) to column n, and with x clamped to viewWidth the result
        // can equal the bitmap width, hence the checks below. Example: width 900, a tap at x 950
        // clamps to 900, then to column 899.
        int _x = (int) x;
        int _y = (int) y;

        // 位图像素不足
        if (_x >= bitmap.getWidth()) {
            _x = bitmap.getWidth() - 1;
        }
        if (_y >= bitmap.getHeight()) {
            _y = bitmap.getHeight() - 1;
        }
        int color = bitmap.getPixel(_x, _y);
        return color;
    }

    /***
     * 获取位图
     */
    private Bitmap getGradientBitmap() {
        // Bitmap.createBitmap rejects a zero width or height, so this must not run before
        // onMeasure has set viewWidth and viewHeight.
        if (gradientBitmap == null) {
            Paint pt = new Paint();
            pt.setStrokeWidth(1);

            // 创建位图
            gradientBitmap=Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            // 位图画布
            Canvas gradientCanvas = new Canvas(gradientBitmap);

            viewWidth = gradientBitmap.getWidth();
            int height = gradientBitmap.getHeight();
            // 色相条对应的色彩值
            int[] colors = new int[]{Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW,
                    Color.RED};
            // 线性渐变
            LinearGradient shader = new LinearGradient(0, 0, viewWidth, 0, colors, null, Shader.TileMode.MIRROR);

            pt.setShader(shader);
            gradientCanvas.drawRect(0, 0, viewWidth, height, pt);
        }
        return gradientBitmap;
    }

    public void setListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedColor(int color) {
        // Hides the selector without moving it; the stored color is only returned, forced opaque,
        // by getSelectedColor.
        hasSelection = false;
        selectedColor = color;
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor | 0xff000000;
    }

    public void setHasSelection(boolean hasSelection) {
        this.hasSelection = hasSelection;
        invalidate();
    }

    private int toDp(int value) {
        return AppCore.getInstance().getDisplay().dp2px(value);
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
