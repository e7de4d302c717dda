/*
 * Draws a bitmap on a SurfaceView, scaled down to fit and centred inside the padding, then
 * overlays a quadrilateral: an outline through four points and a shaded fill over the bitmap area
 * outside them. The fit is computed in surfaceCreated and kept in mDrawMatrix. onDraw applies that
 * matrix to the bitmap and then to the canvas, so overlay paths are built in bitmap coordinates.
 * setDimensions must precede setPoints because the shading uses the bitmap's full rectangle.
 * Subclasses extend drawing through drawMe and setup through initComponent.
 */
package com.ralderia.home.photo2pdf.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralderia.home.photo2pdf.utils.PointUtil;
import com.pellenia.android.appframework.BitmapWithMetadata;
import com.readdle.PDFExpert5.R;

public class DetectionResultView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Static, so every instance shares the width loaded by the most recent initComponent.
     */
    private static float STROKE_WIDTH;

    /**
     * Maps bitmap coordinates to view pixels; it stays null until surfaceCreated calls
     * centerInside. CropView reads it through getDrawMatrix to convert touches.
     */
    protected Matrix mDrawMatrix;

    private Path shadowPath;
    private Path markerPath;

    private Paint shadowPaint;
    private Paint markerPaint;

    private Bitmap bitmap;
    /**
     * The bitmap's full rectangle, clockwise from the origin, built by setDimensions and read by
     * setPoints.
     */
    private PointF[] corners;

    /**
     * Bitmap size from setDimensions; a zero value makes centerInside use the available area
     * instead.
     */
    private int width, height;
    protected int fillColor;
    protected int lineColor;

    private SurfaceHolder holder;
    private float scale;
    /**
     * Pixel offset of the scaled bitmap's top-left corner, padding included.
     */
    private int dx, dy;


    public Matrix getDrawMatrix() {
        return mDrawMatrix;
    }

    public DetectionResultView(Context context) {
        super(context);
        initComponent();
    }

    public DetectionResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent();
    }

    /**
     * Initial the surface that we will draw the bitmap and something else.
     */
    protected void initComponent() {

        holder = getHolder();
        // Registering the callback is what leads to surfaceCreated and therefore to building the
        // draw matrix.
        holder.addCallback(this);

        Activity activity = (Activity)getContext();
        Resources res = getResources();
        STROKE_WIDTH = PointUtil.dpToPx(activity, getResources().getInteger(R.integer.scanner_detection_stroke_width));

        fillColor = res.getColor(R.color.ui_color_black_80000000);
        lineColor = res.getColor(R.color.ui_color_blue_ff007aff);
        initPaints();
    }

    private void initPaints() {
        createShadowPaint(fillColor);
        createMarkerPaint(lineColor);
    }

    private void createShadowPaint(int color) {
        shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(color);
    }

    private void createMarkerPaint(int color) {
        markerPaint = new Paint();
        markerPaint.setStrokeWidth(STROKE_WIDTH);
        markerPaint.setStrokeCap(Paint.Cap.ROUND);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setColor(color);
    }

    /**
     * Set the filled color of the PointF provided.
     *
     * @param color Integer color value.
     */
    public void setFillColor(int color) {
        fillColor = color;
        // The paint is rebuilt with the new colour; neither colour setter calls invalidate, so the
        // change appears on the next draw.
        createShadowPaint(color);
    }

    /**
     * Set the line color of the PointF provided.
     *
     * @param color Integer color value.
     */
    public void setLineColor(int color) {
        lineColor = color;
        createMarkerPaint(color);
    }

    /**
     * Set the bitmap to draw.
     *
     * @param bitmapWithMetadata To be drawn.
     */
    public void setBitmap(BitmapWithMetadata bitmapWithMetadata) {
        bitmap = bitmapWithMetadata.getBitmap();
    }

    /**
     * Set the dimensions of our drawing.
     *
     * @param width  Width of our draw.
     * @param height Height of our draw.
     */
    public void setDimensions(float width, float height) {
        this.width = (int)width;
        this.height = (int)height;
        computeCorners(width, height);
    }

    private void computeCorners(float width, float height) {
        corners = new PointF[4];
        corners[0] = new PointF(0, 0);
        corners[1] = new PointF(width, 0);
        corners[2] = new PointF(width, height);
        corners[3] = new PointF(0, height);
    }

    /**
     * Set the points to calculate paths.
     *
     * @param points The first four entries are the corner points.
     */
    public void setPoints(PointF[] points) {
        markerPath = new Path();
        shadowPath = new Path();
        // Calculate the Marker and Shadow paths we will draw in onDraw.
        if (points != null) {
            PointF[] inputPoints = new PointF[4];
            inputPoints[0] = points[0];
            inputPoints[1] = points[1];
            inputPoints[2] = points[2];
            inputPoints[3] = points[3];

            // Starting at the last point and then visiting all four in order traces the closed
            // outline 3→0→1→2→3.
            PointF firstPoint = inputPoints[inputPoints.length - 1];
            markerPath.moveTo(firstPoint.x, firstPoint.y);
            for (PointF point : inputPoints) {
                markerPath.lineTo(point.x, point.y);
            }
            for (int i = 0; i < inputPoints.length; ++i) {
                // Each pass adds a four-sided band between crop edge i→i+1 and the matching bitmap
                // edge. Example: i = 3 gives index 0 and the band points[3], points[0], corners[0]
                // (0,0), corners[3] (0,height), the strip between edge 3→0 and the bitmap's side x
                // = 0. Together the four bands shade the bitmap outside the crop area.
                int index = (i + 1) % 4;
                PointF point = inputPoints[i];
                PointF nextPoint = inputPoints[index];
                PointF next3Point = corners[index];
                PointF next2Point = corners[i];

                shadowPath.moveTo(point.x, point.y);
                shadowPath.lineTo(nextPoint.x, nextPoint.y);
                shadowPath.lineTo(next3Point.x, next3Point.y);
                shadowPath.lineTo(next2Point.x, next2Point.y);
                shadowPath.lineTo(point.x, point.y);
            }
        }
        // With null points both paths stay empty, which clears the overlay; invalidate then
        // schedules onDraw.
        markerPath.close();
        shadowPath.close();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.getSaveCount();
        // drawBitmap receives the matrix directly, while concat applies it to the canvas for
        // drawMe; restoreToCount then undoes the concat.
        canvas.save();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, mDrawMatrix, null);
        }
        canvas.concat(mDrawMatrix);
        drawMe(canvas);
        canvas.restoreToCount(saveCount);
    }

    /**
     * Draws something extra to the canvas. This method is callback when drawing
     * the image.
     *
     * @param canvas Canvas to draw on.
     */
    protected void drawMe(Canvas canvas) {
        if (markerPath != null)
            canvas.drawPath(markerPath, markerPaint);
        // The shadow is painted after the outline, so its fill lies over the outer half of the
        // stroke.
        if (shadowPath != null)
            canvas.drawPath(shadowPath, shadowPaint);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // A SurfaceView skips onDraw by default; enabling drawing lets onDraw paint the bitmap and
        // the overlay.
        setWillNotDraw(false);
        centerInside();
    }

    public void surfaceChanged(SurfaceHolder holder,
                               int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void centerInside() {
        mDrawMatrix = new Matrix(getMatrix());

        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        int bitmapWidth = width == 0 ? availableWidth : width;
        int bitmapHeight = height == 0 ? availableHeight : height;

        // A bitmap that already fits is drawn at scale 1 and never enlarged; a larger one shrinks
        // by the tighter of the two axis ratios.
        if (bitmapWidth <= availableWidth && bitmapHeight <= availableHeight) {
            scale = 1.0f;
        } else {
            scale = Math.min((float) availableWidth / (float) bitmapWidth,
                    (float) availableHeight / (float) bitmapHeight);
        }

        // Example: an available area of 1000×800 and a bitmap of 2000×1000 give scale min(0.5,
        // 0.8) = 0.5 and a 1000×500 image. dx is 0.5 truncated to 0, plus the left padding, and dy
        // is 150.5 truncated to 150, plus the top padding. Adding 0.5 before the int cast rounds
        // the centring offset.
        dx = (int) ((availableWidth - bitmapWidth * scale) * 0.5f + 0.5f + getPaddingLeft());
        dy = (int) ((availableHeight - bitmapHeight * scale) * 0.5f + 0.5f + getPaddingTop());
        // setScale replaces the matrix contents and postTranslate shifts after scaling, so a
        // bitmap point (x, y) lands at (x*scale + dx, y*scale + dy).
        mDrawMatrix.setScale(scale, scale);
        mDrawMatrix.postTranslate(dx, dy);
    }
}
