/*
 * Connects a DynamicGridView's long-press, drag and drop callbacks to one handler. A long press
 * enters edit mode and shows the two trash images. Each position change during a drag goes into
 * the page session through NormalThumbGridAdapter, and a drop leaves edit mode and hides the
 * images. setTrashBin must be called before the first long press or drop.
 */
package com.ralderia.home.photo2pdf.editpdf;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

public class DraggableDynamicGridView implements AdapterView.OnItemLongClickListener, DynamicGridView.OnDragListener, DynamicGridView.OnDropListener {

    private static final String TAG = DraggableDynamicGridView.class.getSimpleName();

    private ImageView trashBin;
    private ImageView circleTrash;

    private DynamicGridView gridView;

    public DraggableDynamicGridView(DynamicGridView gridView) {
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
        // The grid's adapter must be a NormalThumbGridAdapter; any other adapter throws
        // ClassCastException here.
        NormalThumbGridAdapter adapter = (NormalThumbGridAdapter) gridView.getAdapter();
        adapter.movePDFPage(oldPosition, newPosition);
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view,
                                      int position, long id) {
        if (position != parent.getAdapter().getCount()) {
            gridView.startEditMode(position);
            trashBin.setVisibility(View.VISIBLE);
            circleTrash.setVisibility(View.VISIBLE);
        }
        // Returning true consumes the long press in every case.
        return true;
    }

    @Override
    public void onActionDrop() {
        gridView.stopEditMode();
        trashBin.setVisibility(View.INVISIBLE);
        circleTrash.setVisibility(View.INVISIBLE);
    }

    public void setTrashBin(ImageView trashBin, ImageView circleTrash) {
        this.trashBin = trashBin;
        this.circleTrash = circleTrash;
    }

}
