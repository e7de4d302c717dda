/*
 * Manages renaming a document in place inside one list row. startEditing hides the row's name
 * label and detail views and places an EditText over the label, shows the soft keyboard, and
 * registers this object as touch, drag, scroll and page listener. Any touch, drag, editor action
 * or move to pager page 1 then calls stopEditing. stopEditing checks the name, renames through
 * DocumentManager, restores the row and hides the keyboard. setListView and setDocument must be
 * called before startEditing, because stopEditing reads both. Non-null edit and header mark
 * editing mode.
 */
package com.ralderia.home.photo2pdf.browser;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderia.home.photo2pdf.dialog.AlreadyExistsDialog;
import com.ralderia.home.photo2pdf.views.BrowserViewPager;
import com.pellenia.android.appframework.Document;
import com.pellenia.android.appframework.DocumentManager;
import com.readdle.PDFExpert5.R;

/**
 * This class manages the state of editing Document.
 *
 * It is instantiated in the SectionListAdapter.
 *
 */
public class RenameDocument implements
        ViewPager.OnPageChangeListener,
        View.OnDragListener,
        View.OnTouchListener,
        AbsListView.OnScrollListener,
        TextView.OnEditorActionListener
{

    private static final String TAG = "RenameDocument";

    private Document document;
    private ListView listView;

    public void setDocument(Document document) {
        this.document = document;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    private EditText edit;
    private TextView header;
    private View lblCreated;
    private View lblPages;
    private View created;
    private View pages;

    public void startEditing(BrowserViewPager view) {
        // Ends any edit already in progress, restoring that row before this row's views are
        // captured. On the first call it returns at once because edit is null.
        stopEditing();

        edit = view.findViewById(R.id.edit_document);
        header = view.findViewById(R.id.browser_item_name);
        lblCreated = view.findViewById(R.id.browser_item_label_created);
        lblPages = view.findViewById(R.id.browser_item_label_pages);
        created = view.findViewById(R.id.browser_item_created);
        pages = view.findViewById(R.id.browser_item_page_count);


        Log.d(TAG, "Start editing");
        edit.setOnEditorActionListener(this);

        // no click on the list is allowed
        listView.setClickable(false);
        listView.setFocusable(false);
        listView.setFocusableInTouchMode(false);

        edit.setText(header.getText());

        edit.setX(header.getX());
        edit.setY(header.getY());
        // The field takes the header's width and maximum height so it covers the same area as the
        // label it replaces.
        edit.setLayoutParams(new FrameLayout.LayoutParams(
                header.getWidth(), header.getMaxHeight()));

        header.setVisibility(View.INVISIBLE);
        edit.setVisibility(View.VISIBLE);
        lblCreated.setVisibility(View.INVISIBLE);
        lblPages.setVisibility(View.INVISIBLE);
        created.setVisibility(View.INVISIBLE);
        pages.setVisibility(View.INVISIBLE);

        edit.setError(null);

        edit.requestLayout();

        InputMethodManager imm = (InputMethodManager) view.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);

        edit.requestFocus();
        // Places the cursor after the existing name.
        edit.setSelection(edit.getText().length());

        // These listeners stay attached after editing ends. Later events then call stopEditing,
        // which returns immediately once edit is cleared.
        view.setOnTouchListener(this);
        view.setOnPageChangeListener(this);
        listView.setOnTouchListener(this);
        listView.setOnScrollListener(this);
        listView.setOnDragListener(this);
    }

    public void stopEditing() {
        if (edit == null || header == null)
            return;

        Log.d(TAG, "Stop editing");

        Context context = listView.getContext();

        String newName = edit.getText().toString();
        // The duplicate check is skipped when the name is unchanged, because findDocument would
        // otherwise match this document itself.
        if (!newName.equals(document.getDocumentName()) && DocumentManager.get().findDocument (newName) != null)
        {
            // On a name clash the document keeps its name, but the row below is still restored and
            // editing ends.
            new AlreadyExistsDialog(context, newName)
            {
                @Override
                protected void positive()
                {
                }
            }.show();
        }
        else
        {
            // An empty name keeps editing mode: focus returns to the field and the method returns
            // before the row is restored or the fields are cleared.
            if (newName.isEmpty())
            {
                edit.requestFocus();
                return;
            }

            Log.d(TAG, "Rename Document: " + document.getDocumentName());
            Log.d(TAG, "New name: : " + newName);
            DocumentManager.get().renameDocument(document, newName);
        }

        // let listview click
        listView.setClickable(true);
        listView.setFocusable(true);
        listView.setFocusableInTouchMode(true);

        edit.setVisibility(View.INVISIBLE);
        header.setVisibility(View.VISIBLE);
        lblCreated.setVisibility(View.VISIBLE);
        lblPages.setVisibility(View.VISIBLE);
        created.setVisibility(View.VISIBLE);
        pages.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) context.
                getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            // The list view's context is cast to Activity to find the focused view whose window
            // token closes the keyboard.
            final View v = ((Activity)context).getCurrentFocus();
            if (v != null)
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Clearing both fields ends editing mode, so isEditingMode returns false and later
        // stopEditing calls do nothing.
        edit = null;
        header = null;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // no implementation now
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // no implementation now
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false lets the touch continue to the view's normal handling after editing
        // ends.
        stopEditing();
        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // no implementation now
    }

    @Override
    public void onPageSelected(int position) {
        // Moving the row's pager to its second page, index 1, ends editing.
        if (position == 1) {
            stopEditing();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // no implementation now
    }

    @Override
    public boolean onDrag(View view, DragEvent dragEvent) {
        stopEditing();
        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        stopEditing();
        // Returning true consumes the editor action once the rename is committed.
        return true;
    }

    public boolean isEditingMode() {
        return edit != null && header != null;
    }
}
