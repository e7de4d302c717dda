/*
 * Lets the user adjust a four-sided crop area over a bitmap by dragging its corners or its edge
 * handles. setBitmap must run first, because it builds the CropViewHelper that every later step
 * uses. setPoints then fills an eight-slot array through the helper, with corners in slots 0–3 and
 * edge handles in slots 4–7. Touches are converted through the helper using the child view's draw
 * matrix, and the grabbed slot is remembered in selectedPoint. Each accepted move recomputes the
 * handles, redraws through CropableDetectionResultView and moves the magnifier, and
 * getCroppedPoints converts the array back through the helper.
 */
package com.ralderia.home.photo2pdf.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ralderia.home.photo2pdf.editimage.cropview.CropViewHelper;
import com.ralderia.home.photo2pdf.fragment.CropViewFragment;
import com.ralderia.home.photo2pdf.utils.PointUtil;
import com.pellenia.android.appframework.BitmapWithMetadata;
import com.readdle.PDFExpert5.R;

public class CropView extends FrameLayout {
    /**
     * Squared-distance thresholds read from integer resources in initComponent; being static,
     * every instance shares whatever values were loaded last.
     */
    private static float MIN_SQUARED_DISTANCE_DRAG_DETECT;
    private static float MIN_SQUARED_DISTANCE_TO_SHOW_HANDLE;
    private static int MIN_SQUARED_DISTANCE_BETWEEN_HANDLES;

    private Activity activity;
    private CropableDetectionResultView cropableDetectionResultView;
    private PointF[] points;
    /**
     * Index into points of the slot being dragged: 0–3 is a corner, 4–7 is a handle, -1 is none.
     */
    private int selectedPoint;
    private MagnifierView loupe;
    /**
     * Bitmap size in pixels, set by setBitmap; isInsideView uses it as the allowed range for moved
     * points.
     */
    public int bitmapWidth;
    public int bitmapHeight;

    private CropViewHelper helper;

    public CropView(Context context) {
        super(context);
        initComponent(context);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);
    }

    private void initComponent(Context context) {
        // The cast means this view must be created with an Activity context; the activity is later
        // handed to PointUtil and the helper for distance calculations.
        activity = (Activity)getContext();

        Resources res = getResources();
        MIN_SQUARED_DISTANCE_DRAG_DETECT = res.getInteger(R.integer.editimage_cropview_min_squared_distance_drag_detect);
        MIN_SQUARED_DISTANCE_TO_SHOW_HANDLE = res.getInteger(R.integer.editimage_cropview_min_squared_distance_to_show_handle);
        MIN_SQUARED_DISTANCE_BETWEEN_HANDLES = res.getInteger(R.integer.editimage_cropview_min_squared_distance_between_handles);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout._60000_photo2pdf_fragment_editimage_cropview, this, true);

        cropableDetectionResultView = (CropableDetectionResultView) view.findViewById(R.id.cropableDetectionResultView);
        // Starts empty, so no touch can hit a point before setPoints runs.
        points = new PointF[0];

        loupe = (MagnifierView) view.findViewById(R.id.loupe);
        // The magnifier stays hidden until a point is grabbed; its visibility also gates whether
        // dragStart accepts a new grab.
        loupe.setVisibility(View.INVISIBLE);
    }

    public void setBitmap(BitmapWithMetadata bitmapWithMetadata) {
        bitmapWidth = bitmapWithMetadata.getBitmap().getWidth();
        bitmapHeight = bitmapWithMetadata.getBitmap().getHeight();

        cropableDetectionResultView.setDimensions(bitmapWidth, bitmapHeight);
        cropableDetectionResultView.setBitmap(bitmapWithMetadata);

        // The helper is created only here, so setPoints, touch handling and getCroppedPoints all
        // require setBitmap to have been called first.
        helper = new CropViewHelper(bitmapWidth, bitmapHeight);

        loupe.setBitmap(bitmapWithMetadata);

        selectedPoint = -1;
    }

    public void setPoints(PointF[] imagePoints) {
        PointF[] cornerPoints;
        // Any length other than four, including an empty array, falls back to the image-corner
        // points produced by the helper.
        if (imagePoints.length != 4) {
            cornerPoints = helper.createPointsAtImageCorners();
        } else {
            cornerPoints = imagePoints;
        }
        PointF[] pointsInViewExtended = helper.transformPointsToViewSpace(cornerPoints);
        // Create array with space for all handle points and copy corner points over
        PointF[] extendedPointsInView = extendArrayForHandlePoints(pointsInViewExtended);

        points = extendedPointsInView;

        // Handles are derived from the corners, so they are recomputed before the points are
        // handed to the drawing view.
        updateHandlePoints();
        drawCornersAndHandles();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Recolours CropViewFragment.full on every touch event, blue or grey depending on whether
        // getCroppedPoints() returns the same array reference held in
        // CropViewFragment.croppedPoints.
        if (getCroppedPoints() != CropViewFragment.croppedPoints) {
            CropViewFragment.full.setTextColor(Color.parseColor("#FF179CD8"));
        } else {
            CropViewFragment.full.setTextColor(Color.parseColor("#a7a7a7"));
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragStart(event);
                break;
            case MotionEvent.ACTION_MOVE:
                dragMove(event);
                break;
            case MotionEvent.ACTION_UP:
                dragStop();
                break;
        }
        // Returning true consumes every event, even one that misses all points, so this view keeps
        // receiving the MOVE and UP events of the gesture.
        return true;
    }

    private void dragStart(MotionEvent event) {
        // A grab is accepted only for a single pointer while the loupe is hidden; if no point is
        // within the drag threshold, selectedPoint stays -1 and later moves do nothing.
        if (loupe.getVisibility() == INVISIBLE && event.getPointerCount() == 1) {
            selectedPoint = indexOfPointAt(currentTouch(event));
            if (selectedPoint != -1) {
                showLoupeAtPoint(points[selectedPoint]);
            }
        }
    }

    private void dragMove(MotionEvent event) {
        movePoint(currentTouch(event));
    }

    private void dragStop() {
        loupe.setVisibility(INVISIBLE);
        // Clearing the selection makes moves ignored until the next successful grab.
        selectedPoint = -1;
    }

    private PointF currentTouch(MotionEvent event) {
        // The raw touch position is converted with the child's current draw matrix, so hit tests
        // and moves use the same coordinates as the stored points.
        return helper.viewCoordinateToImageCoordinate(cropableDetectionResultView.getDrawMatrix(), new PointF(event.getX(), event.getY()));
    }

    private void movePoint(PointF pos) {
        // Positions outside the bitmap bounds are dropped rather than clamped, and nothing moves
        // without a selection.
        if (isInsideView(pos) && selectedPoint != -1) {
            if (isCornerPointSelected()) {
                moveCornerPointTo(pos);
            } else if (isHandlePointSelected()) {
                moveHandlePointTo(pos);
            }
            updateHandlePoints();
            drawCornersAndHandles();
            showLoupeAtPoint(points[selectedPoint]);
        }
    }

    private boolean isCornerPointSelected() {
        return (selectedPoint >= 0 && selectedPoint < 4);
    }

    private boolean isHandlePointSelected() {
        return (selectedPoint >= 4 && selectedPoint < 8);
    }

    private void drawCornersAndHandles() {
        cropableDetectionResultView.setPoints(points);
    }

    private PointF[] extendArrayForHandlePoints(PointF[] cornerPoints) {
        // Slots 4–7 start at (-1, -1), which CropableDetectionResultView treats as hidden because
        // the coordinates are negative, until updateHandlePoints fills them.
        PointF[] points = new PointF[8];
        System.arraycopy(cornerPoints, 0, points, 0, cornerPoints.length);
        for (int i = 0; i < 4; ++i) {
            PointF newPoint = new PointF(-1, -1);
            points[i + 4] = newPoint;
        }
        return points;
    }

    private void updateHandlePoints() {
        // The helper receives all eight slots and the minimum squared distance; each returned
        // center point i is written to handle slot i + 4.
        PointF[] centerPoints = helper.computeCenterPoints(activity, points, MIN_SQUARED_DISTANCE_TO_SHOW_HANDLE);
        for (int i = 0; i < centerPoints.length; ++i) {
            points[i + 4] = centerPoints[i];
        }
    }

    public PointF[] getCroppedPoints() {
        // The whole eight-entry array is converted, handle slots included.
        return helper.transformPointsToImageSpace(points);
    }

    // moveCornerPointTo()
    private PointF[] getCornerPoints() {
        // The copy holds the same PointF objects as points, so the helper sees the live corners.
        PointF[] corners = new PointF[4];
        corners[0] = points[0];
        corners[1] = points[1];
        corners[2] = points[2];
        corners[3] = points[3];
        return corners;
    }

    private void moveCornerPointTo(PointF pos) {
        // The corner is replaced only if the helper reports that the quadrilateral stays convex
        // with pos in that slot; otherwise this drag step is ignored.
        if (helper.rectConvexWhenReplacing(selectedPoint, pos, getCornerPoints())) {
            points[selectedPoint] = pos;
        }
    }

    private void moveHandlePointTo(PointF pos) {
        // Compute indices of the handles neighboring points
        int prev = selectedPoint - 4;
        // Handle h lies on the edge between corners h-4 and (h-3) mod 4, and second_prev and
        // second_next are the outer neighbours of that edge. Example: handle 4 gives prev 0, next
        // 1, second_prev 3 and second_next 2, so dragging it slides corners 0 and 1 along sides
        // 3–0 and 2–1.
        int next = (selectedPoint - 3) % 4;
        int second_prev = (prev + 3) % 4;
        int second_next = (next + 1) % 4;

        PointF pointSP = points[second_prev];
        PointF pointP = points[prev];
        PointF pointN = points[next];
        PointF pointSN = points[second_next];
        // Vector between the edge's two corners; moveBy1 and moveBy1 plus this vector define a
        // line parallel to edge prev–next, which is then intersected with the two side lines.
        PointF normalVectorNP = PointUtil.deltaVector(pointP, pointN);

        // compute normal vector of the line formed by the selected point's neighboring points
        PointF normalNP = PointUtil.absolute(PointUtil.computeNormal(normalVectorNP));
        PointF point = points[selectedPoint];
        PointF deltaPosition = PointUtil.deltaVector(point, pos);
        // Compute the new location of the corner points which is computed as getting the component of the vectors from the original position to the pos which is on normalNP
        PointF newPosition = new PointF(normalNP.x * deltaPosition.x, normalNP.y * deltaPosition.y);
        // Move the point the distance computed above
        PointF moveBy1 = new PointF(point.x + newPosition.x, point.y + newPosition.y);
        // Move the point further through the normal vector of the line formed by the selected point's neighboring points
        PointF moveBy2 = new PointF(moveBy1.x + normalVectorNP.x, moveBy1.y + normalVectorNP.y);
        // Compute the intersection points of moved normal vector(moveBy1,2) with the corners's normal vector
        PointF newPos1 = helper.intersectionOfLineFrom(moveBy1, moveBy2, pointSP, pointP);
        PointF newPos2 = helper.intersectionOfLineFrom(moveBy1, moveBy2, pointSN, pointN);

        // If the helper returns null for either intersection, the move is skipped.
        if (newPos1 != null && newPos2 != null) {
            boolean isInside = isInsideView(newPos1) && isInsideView(newPos2);
            // Rejects a move in which a new corner passes its outer neighbour on the side line,
            // which would reverse the direction of that side.
            boolean normalsFlipped = normalsFlipped(pointP, newPos1, pointSP) || normalsFlipped(pointN, newPos2, pointSN);

            boolean isNotTooClose = PointUtil.squaredDistance(activity, newPos1, pointSP) > MIN_SQUARED_DISTANCE_BETWEEN_HANDLES
                    && PointUtil.squaredDistance(activity, newPos2, pointSN) > MIN_SQUARED_DISTANCE_BETWEEN_HANDLES;

            // Both corners are written together or not at all, so the edge is never half-moved.
            if (!normalsFlipped && isInside && isNotTooClose) {
                points[prev] = newPos1;
                points[next] = newPos2;
            }
        }
    }

    // dragStart()
    // movePoint()
    private void showLoupeAtPoint(PointF point) {
        loupe.setVisibility(VISIBLE);
        loupe.setTouchPoint(point);
    }

    // movePoint()
    // moveHandlePointTo()
    private boolean isInsideView(PointF position) {
        // Coordinates are truncated to int before the comparison, so values between -1 and 0 still
        // count as inside; the upper bounds include bitmapWidth and bitmapHeight.
        return (int)position.x >= 0 && (int)position.y >= 0 && (int)position.x <= bitmapWidth + 0.001f && (int)position.y <= bitmapHeight + 0.001f;
    }

    // dragStart()
    private int indexOfPointAt(PointF pos) {
        // Returns the first slot within the threshold; corners are checked before handles, so a
        // corner wins when both are close.
        for (int i = 0; i < points.length; ++i) {
            PointF point = points[i];
            if (PointUtil.squaredDistance(activity, pos, point) < MIN_SQUARED_DISTANCE_DRAG_DETECT) {
                return i;
            }
        }
        return -1;
    }

    // moveHandlePointTo()
    private boolean normalsFlipped(PointF referencePoint, PointF newPoint, PointF movedPoint) {
        // normalVectorNP means normal vector of the designated point to the point trying to move
        PointF normalVectorNP = PointUtil.normalize(PointUtil.deltaVector(referencePoint, movedPoint));
        // Directions from movedPoint toward the old position and toward the new one. Both points
        // lie on the same side line, so the directions either match or point opposite ways; a
        // component difference above 0.1 means the new point crossed over movedPoint.
        PointF normalVectorNN = PointUtil.normalize(PointUtil.deltaVector(newPoint, movedPoint));
        // the normal vector has to be flipped if the handle is moved between the neighboring corners
        return (Math.abs(normalVectorNP.x - normalVectorNN.x) > 0.1f || Math.abs(normalVectorNP.y - normalVectorNN.y) > 0.1f);
    }
}
