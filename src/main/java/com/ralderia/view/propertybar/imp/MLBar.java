/*
 * Lays out a white vertical panel with a title and an empty row area that subclasses fill in
 * buildItems. getView clears and rebuilds the rows on every call, so a panel reflects current
 * state when shown. getRootView returns the same container without rebuilding. reset and release
 * only empty the rows; the title and root stay.
 */
package com.ralderia.view.propertybar.imp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.readdle.PDFExpert5.R;

/**
 * Common part of the reader's popup bars: a titled panel whose rows are built each time it is
 * shown.
 */
abstract class MLBar {
    protected final Context context;
    protected final LinearLayout rootView;
    protected final LinearLayout itemLayout;

    /**
     * titleId is a string resource; the same title and row container are kept for the object's
     * whole life.
     */
    MLBar(Context context, int titleId) {
        this.context = context;
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(context.getResources().getColor(R.color.ui_color_white));
        // 12 dp converted to pixels by the app's display helper, applied on all four sides.
        int padding = AppCore.getInstance().getDisplay().dp2px(12f);
        rootView.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(context);
        title.setText(titleId);
        title.setTextSize(16);
        title.setTextColor(context.getResources().getColor(R.color.ui_color_grey_ff212121));
        rootView.addView(title);
        itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        rootView.addView(itemLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * The panel with its rows built for the current state.
     */
    public View getView() {
        itemLayout.removeAllViews();
        buildItems(itemLayout);
        return rootView;
    }

    /**
     * Does nothing here, so a subclass that does not override it shows only the title.
     */
    protected void buildItems(LinearLayout layout) {
    }

    /**
     * Builds the rows when the popup appears; the returned view is not needed.
     */
    public void onPopupShown() {
        getView();
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void onDismissed() {
    }

    public void reset() {
        itemLayout.removeAllViews();
    }

    public void release() {
        reset();
    }
}
