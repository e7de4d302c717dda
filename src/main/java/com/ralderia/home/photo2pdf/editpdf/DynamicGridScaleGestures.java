/*
 * Turns pinch gestures on the grid into a column count. The running float value shrinks as the
 * fingers spread and grows as they pinch, and it is clamped to bounds read from integer resources.
 * Its integer part is then applied to both the grid view and its adapter.
 */
package com.ralderia.home.photo2pdf.editpdf;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.readdle.PDFExpert5.R;

/**
 * Maps pinch gestures to a column count; onTouch passes each event to gestureScale and
 * consumes it.
 */
public class DynamicGridScaleGestures implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
    private static final String TAG = DynamicGridScaleGestures.class.getSimpleName();

    private final DynamicGridView dynamicGridView;

    private ScaleGestureDetector gestureScale;

    private float minScaleFactor;
    private float maxScaleFactor;

    /**
     * Kept as a float so small scale steps add up across onScale calls instead of being lost to
     * integer rounding.
     */
    private float columnCount;

    public DynamicGridScaleGestures(DynamicGridView dynamicGridView, Context context) {
        this.dynamicGridView = dynamicGridView;

        this.columnCount = context.getResources().getInteger(R.integer.editpdf_column_count);
        this.minScaleFactor = context.getResources().getInteger(R.integer.editpdf_min_column_count);
        this.maxScaleFactor = context.getResources().getInteger(R.integer.editpdf_max_column_count);

        this.gestureScale = new ScaleGestureDetector(context, this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureScale.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Dividing reverses the zoom direction: with 3 columns and a factor of 1.5, spreading the
        // fingers gives 3 / 1.5 = 2 columns.
        columnCount /= detector.getScaleFactor();
        //确保值不越界
        columnCount = (columnCount < minScaleFactor) ? minScaleFactor : columnCount;
        columnCount = (columnCount > maxScaleFactor) ? maxScaleFactor : columnCount;

        //保留两位小数
        columnCount = (int)(columnCount * 100)/(float)100;

        // The two-decimal step above truncates, so 2.3456 becomes 234 / 100 = 2.34. The (int)
        // casts below drop the fraction, so the grid shows 2 columns, and the adapter must be a
        // BaseDynamicGridAdapterForCount.
        Log.d(TAG, "Zoom: " + columnCount);

        //设置GirdView的总列数
        dynamicGridView.setNumColumns((int) columnCount);
        ((BaseDynamicGridAdapterForCount) dynamicGridView.getAdapter()).setColumnCount((int) columnCount);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Log.d(TAG, "onScaleBegin");
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        Log.d(TAG, "onScaleEnd");
    }
}
