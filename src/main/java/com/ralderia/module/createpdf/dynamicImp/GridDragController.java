/*
 * Couples a DynamicGridView's long-click, drag and drop to edit mode, with the constructor
 * registering this object as all three listeners. A long click on an item starts edit mode and
 * shows the two highlight views, and a drop stops it and hides them. Each drag position change
 * goes to onItemMoved of the grid's adapter, which must be a MergeGridAdapter.
 */
package com.ralderia.module.createpdf.dynamicImp;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.ralderia.home.photo2pdf.editpdf.DynamicGridView;

public class GridDragController implements AdapterView.OnItemLongClickListener,
		DynamicGridView.OnDragListener, DynamicGridView.OnDropListener {
	private static final String TAG = "a";

	private DynamicGridView gridView;
	private ImageView leftHighlight;
	private ImageView rightHighlight;

	public GridDragController(DynamicGridView gridView) {
		this.gridView = gridView;
		gridView.setOnDragListener(this);
		gridView.setOnItemLongClickListener(this);
		gridView.setOnDropListener(this);
	}

	@Override
	public void onDragStarted(int position) {
		Log.d(TAG, "drag started at position " + position);
	}

	@Override
	public void onDragPositionsChanged(int oldPosition, int newPosition) {
		final MergeGridAdapter adapter = (MergeGridAdapter) gridView.getAdapter();
		adapter.onItemMoved(oldPosition, newPosition);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// A position equal to the count is not an item, so no edit mode starts; the click is
		// consumed either way.
		if (position != parent.getAdapter().getCount()) {
			gridView.startEditMode(position);
			leftHighlight.setVisibility(View.VISIBLE);
			rightHighlight.setVisibility(View.VISIBLE);
		}
		return true;
	}

	@Override
	public void onActionDrop() {
		gridView.stopEditMode();
		leftHighlight.setVisibility(View.INVISIBLE);
		rightHighlight.setVisibility(View.INVISIBLE);
	}

	/**
	 * Must be called before the first long click or drop, as both use these views.
	 */
	public void setHighlightViews(ImageView left, ImageView right) {
		leftHighlight = left;
		rightHighlight = right;
	}
}
