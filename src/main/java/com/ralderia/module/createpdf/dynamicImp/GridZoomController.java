/*
 * Changes the grid's column count with a pinch. Touches go to a ScaleGestureDetector, and each
 * scale step multiplies a float count by the scale factor. The count is clamped to the resource
 * minimum and maximum, truncated to two decimals, and its integer part is applied to the grid and
 * its adapter.
 */
package com.ralderia.module.createpdf.dynamicImp;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.ralderia.home.photo2pdf.editpdf.BaseDynamicGridAdapterForCount;
import com.ralderia.home.photo2pdf.editpdf.DynamicGridView;
import com.readdle.PDFExpert5.R;

public class GridZoomController implements ScaleGestureDetector.OnScaleGestureListener,
		View.OnTouchListener {
	private static final String TAG = "b";
	
	private final DynamicGridView gridView;
	private ScaleGestureDetector detector;
	private float minColumns;
	private float maxColumns;
	private float columnCount;

	public GridZoomController(DynamicGridView gridView, Context context) {
		this.gridView = gridView;
		this.columnCount = context.getResources().getInteger(R.integer.editpdf_column_count);
		this.minColumns = context.getResources().getInteger(R.integer.editpdf_min_column_count);
		this.maxColumns = context.getResources().getInteger(R.integer.editpdf_max_column_count);
		detector = new ScaleGestureDetector(context, this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		detector.onTouchEvent(event);
		// Returning true consumes every touch passed here.
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float multiplier = detector.getScaleFactor();
		columnCount *= multiplier;
		columnCount = columnCount < minColumns ? minColumns : columnCount;
		columnCount = columnCount > maxColumns ? maxColumns : columnCount;
		// The float carries small pinches between steps. Example: 3.0 times 1.1 is 3.3, then 3.63,
		// then 3.99, all giving three columns; one more step gives 4.38 and four columns.
		columnCount = (int) (columnCount * 100) / 100f;
		Log.d(TAG, "Zoom: " + columnCount);
		
		gridView.setNumColumns((int) columnCount);
		BaseDynamicGridAdapterForCount adapter = (BaseDynamicGridAdapterForCount) gridView.getAdapter();
		adapter.setColumnCount((int) columnCount);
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
