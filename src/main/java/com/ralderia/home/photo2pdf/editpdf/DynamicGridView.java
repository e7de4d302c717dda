/*
 * mEditMode and mDragPosition are the drag state shared by startEditMode, onTouchEvent and
 * stopEditMode. Only stopEditMode clears them, so a drop listener must call it itself to leave
 * edit mode. The adapter must be an AbstractDynamicGridAdapter, because reordering and the reorder
 * check cast to it.
 */
package com.ralderia.home.photo2pdf.editpdf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * A grid whose items can be dragged to a new place. startEditMode (usually from a long press)
 * picks the item up; while the finger moves the item is reordered under it and the drag listener
 * hears of every move; lifting the finger is reported to the drop listener, or ends edit mode
 * when there is none. The trash bin views are shown while an item is picked up.
 */
public class DynamicGridView extends GridView {

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    public interface OnDropListener {
        void onActionDrop();
    }

    private OnDragListener mDragListener;
    private OnDropListener mDropListener;
    private ImageView mTrashBin;
    private ImageView mCircleTrash;
    private boolean mEditMode = false;
    /**
     * Position the picked-up item holds right now; it moves with every reorder and is
     * INVALID_POSITION outside edit mode.
     */
    private int mDragPosition = INVALID_POSITION;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDragListener(OnDragListener listener) {
        mDragListener = listener;
    }

    public void setOnDropListener(OnDropListener listener) {
        mDropListener = listener;
    }

    public void setTrashBin(ImageView trashBin, ImageView circleTrash) {
        mTrashBin = trashBin;
        mCircleTrash = circleTrash;
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    public void startEditMode(int position) {
        mEditMode = true;
        mDragPosition = position;
        // Keeps this grid and its parents from intercepting the gesture, so the drag is not taken
        // over as a scroll.
        requestDisallowInterceptTouchEvent(true);
        setTrashBinVisibility(View.VISIBLE);
        if (mDragListener != null) {
            mDragListener.onDragStarted(position);
        }
    }

    public void stopEditMode() {
        mEditMode = false;
        mDragPosition = INVALID_POSITION;
        requestDisallowInterceptTouchEvent(false);
        setTrashBinVisibility(View.INVISIBLE);
    }

    private void setTrashBinVisibility(int visibility) {
        if (mTrashBin != null) {
            mTrashBin.setVisibility(visibility);
        }
        if (mCircleTrash != null) {
            mCircleTrash.setVisibility(visibility);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside edit mode the grid scrolls and clicks as usual.
        if (!mEditMode) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // pointToPosition answers INVALID_POSITION over spacing or empty space, which the
                // check below ignores.
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                // Both the held item's cell and the target cell must allow reordering, and
                // hovering over the held item's own cell does nothing.
                if (position != INVALID_POSITION && mDragPosition != INVALID_POSITION && position != mDragPosition
                        && canReorder(mDragPosition) && canReorder(position)) {
                    int oldPosition = mDragPosition;
                    // Example: holding the item at 2 and moving over 5 calls reorderItems(2, 5)
                    // and makes 5 the held position, so further moves over 5 are no-ops.
                    mDragPosition = position;
                    ((AbstractDynamicGridAdapter) getAdapter()).reorderItems(oldPosition, position);
                    if (mDragListener != null) {
                        mDragListener.onDragPositionsChanged(oldPosition, position);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // With a drop listener set, edit mode stays on after the finger lifts until
                // stopEditMode is called.
                if (mDropListener != null) {
                    mDropListener.onActionDrop();
                } else {
                    stopEditMode();
                }
                break;
        }
        // Consuming every event in edit mode keeps GridView from scrolling or clicking under the
        // drag.
        return true;
    }

    private boolean canReorder(int position) {
        return ((AbstractDynamicGridAdapter) getAdapter()).canReorder(position);
    }
}
