package com.ralderia.home.photo2pdf.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.ralderia.home.photo2pdf.utils.PointUtil;
import com.readdle.PDFExpert5.R;

/**
 * DetectionResultView that also draws corner and handle points for cropping.
 */
public class CropableDetectionResultView extends DetectionResultView {
    private float CIRCLE_RADIUS;
    private float RECT_WIDTH;
    private float RECT_HEIGHT;

    private Paint shapePaintFill; // Paint for filling circles and rectangles
    private Paint shapePaintLine; // Paint for outlining circles and rectangles

    private Path cornerPath;
    private Path[] handlesPath;

    public CropableDetectionResultView(Context context) {
        super(context);
        initComponent();
    }

    public CropableDetectionResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent();
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        Activity activity = (Activity) getContext();
        Resources res = getResources();
        CIRCLE_RADIUS = PointUtil.dpToPx(activity, res.getInteger(R.integer.editimage_cropview_corner_point_radius));
        RECT_WIDTH = PointUtil.dpToPx(activity, res.getInteger(R.integer.editimage_cropview_handle_point_width));
        RECT_HEIGHT = PointUtil.dpToPx(activity, res.getInteger(R.integer.editimage_cropview_handle_point_height));

        int blueColor = res.getColor(R.color.ui_color_blue_ff007aff);
        int whiteColor = res.getColor(R.color.ui_color_white);

        shapePaintFill = new Paint();
        // Paint style for cornerpoints that has fill
        shapePaintFill.setStyle(Paint.Style.FILL);
        shapePaintFill.setColor(whiteColor);

        shapePaintLine = new Paint();
        //Paint Style for stroke lines
        shapePaintLine.setStyle(Paint.Style.STROKE);
        // Width of draw line
        shapePaintLine.setStrokeWidth(res.getInteger(R.integer.editimage_cropview_stroke_width));
        shapePaintLine.setColor(blueColor);
        // Padding of one circle radius keeps corner circles on the image border from being
        // clipped, because centerInside fits the bitmap inside the padding.
        setPadding((int) CIRCLE_RADIUS, (int) CIRCLE_RADIUS, (int) CIRCLE_RADIUS, (int) CIRCLE_RADIUS);
    }

    /**
     * Draws something extra to the canvas. This method is callback when drawing
     * the image.
     *
     * @param canvas Canvas to draw on.
     */
    @Override
    protected void drawMe(Canvas canvas) {
        super.drawMe(canvas);

        // Set the Outer circle fill color and fill the circle
        if (cornerPath != null) {
            canvas.drawPath(cornerPath, shapePaintFill);
            canvas.drawPath(cornerPath, shapePaintLine);
        }

        if (handlesPath != null) {
            for (Path path : handlesPath) {
                if (path != null) {
                    canvas.drawPath(path, shapePaintFill);
                    canvas.drawPath(path, shapePaintLine);
                }
            }
        }
    }

    /**
     * Set points for draw. We will construct path here.
     *
     * @param points Four corner points followed by four handle points.
     */
    @Override
    public void setPoints(PointF[] points) {
        // Callers must pass at least eight points: four corners followed by four handles.
        PointF[] corners = new PointF[4];
        corners[0] = points[0];
        corners[1] = points[1];
        corners[2] = points[2];
        corners[3] = points[3];

        // A corner with a negative coordinate draws no circle.
        cornerPath = new Path();
        PointF offset = new PointF(0, 0);
        for (PointF point : corners) {
            if (validPoint(point)) {
                PointF pointWithOffset = new PointF(point.x - offset.x / 2, point.y - offset.y / 2);
                cornerPath.addCircle(pointWithOffset.x, pointWithOffset.y, CIRCLE_RADIUS, Path.Direction.CW);
            }
        }
        cornerPath.close();

        PointF[] handles = new PointF[4];
        handles[0] = points[4];
        handles[1] = points[5];
        handles[2] = points[6];
        handles[3] = points[7];
        handlesPath = new Path[handles.length];
        int index = 0;

        for (PointF point : handles) {
            if (validPoint(point)) {
                // The rectangle is centred on the origin so that the rotation below turns it about
                // its own centre; its size is twice RECT_WIDTH by twice RECT_HEIGHT.
                RectF pathRect = new RectF(-RECT_WIDTH, -RECT_HEIGHT, RECT_WIDTH, RECT_HEIGHT);
                float angle = angleForHandle(index, points);

                Matrix matrix = new Matrix();
                // Because of preRotate the rotation is applied first, then the translation, so the
                // handle turns in place and is then moved to its point.
                matrix.preTranslate(point.x, point.y);
                matrix.preRotate((float)Math.toDegrees(angle));

                handlesPath[index] = new Path();
                handlesPath[index].addRect(pathRect, Path.Direction.CW);
                handlesPath[index].transform(matrix);
                handlesPath[index].close();
            } else {
                handlesPath[index] = null;
            }
            ++index;
        }

        // The base class is called last; it builds the outline and shade from the first four
        // points and invalidates the view.
        super.setPoints(points);
    }

    /**
     * A point with negative coordinates marks a hidden handle.
     */
    private boolean validPoint(PointF point) {
        return (point.x >= 0 && point.y >= 0);
    }

    /**
     * Calculate the angle that the handle point point to.
     */
    private float angleForHandle(int index, PointF[] points) {
        // Handle i is aligned with the edge from corner i to corner (i + 1) % 4; handle 3 uses the
        // edge from corner 3 back to corner 0.
        int i1 = (index + 1) % 4;
        PointF p1 = new PointF(points[index].x, points[index].y);
        PointF p2 = new PointF(points[i1].x, points[i1].y);
        p2.x -= p1.x;
        p2.y -= p1.y;
        PointF zero = new PointF(0, 0);
        p2 = PointUtil.deltaVector(zero, p2);
        return (float) Math.atan2(p2.y, p2.x);
    }
}
