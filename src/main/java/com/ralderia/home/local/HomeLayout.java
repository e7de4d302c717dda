/*
 * Builds a full-screen relative layout for the local home screen out of stacked areas: a searching
 * strip pinned to the top, a top bar directly beneath it, a bottom area pinned to the bottom with
 * a margin, and one content view stretched between the top bar and the bottom area. Callers fill
 * the top and bottom areas through the add methods. They swap the content through setMainView or
 * setOverlayView, which share removal steps so at most one of those two views stays attached. The
 * divider is built once and only enters the top bar when resetTopArea runs.
 */
package com.ralderia.home.local;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralderia.app.AppCore;
import com.ralderia.home.view.HM_SearchingView;
import com.readdle.PDFExpert5.R;

class HomeLayout extends RelativeLayout {
    private RelativeLayout searchingLayout;
    private RelativeLayout topLayout;
    private RelativeLayout bottomLayout;
    private HM_SearchingView searchingView;
    /**
     * mainView and overlayView hold the last views given to their setters; either field may still
     * point at a view that the other setter has already removed from this layout.
     */
    private View mainView;
    private View overlayView;
    private View dividerView;

    public HomeLayout(Context context) {
        super(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(layoutParams);

        // Order matters: the top area's BELOW rule reads the searching layout's id, so
        // initSearchingArea must run first, and content views placed later by setMainView need the
        // ids of both the top and bottom areas.
        this.initSearchingArea();
        this.initTopArea();
        this.initBottomArea();

        // The divider is not added here; resetTopArea puts it in the top bar, where
        // ALIGN_PARENT_BOTTOM draws it as a one-unit line along the top bar's lower edge.
        this.dividerView = new View(this.getContext());
        this.dividerView.setBackgroundColor(this.getResources().getColor(
                R.color.ui_color_grey_ffe1e1e1));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppCore.getInstance()
                .getDisplay().toPixels(1.0F));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.dividerView.setLayoutParams(params);
    }

    private void initSearchingArea() {
        this.searchingLayout = new RelativeLayout(this.getContext());
        this.searchingLayout.setId(R.id.fb_local_view_searching);

        RelativeLayout.LayoutParams params;
        if (AppCore.getInstance().getDisplay().isPhone()) {
            params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) this.getResources().getDimension(
                            R.dimen.ux_list_item_height_1l_phone));
        } else {
            params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) this.getResources().getDimension(
                            R.dimen.ux_list_item_height_1l_phone));
        }
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.addView(this.searchingLayout, params);

        // The searching view is built with the home module's activity rather than this layout's
        // context, and its content view sits left and vertically centered in the strip.
        this.searchingView = new HM_SearchingView(AppCore.getInstance()
                .getHomeModule().getActivity());
        this.addSearchingView(this.searchingView.getContentView());
    }

    private void initTopArea() {
        this.topLayout = new RelativeLayout(this.getContext());
        this.topLayout.setId(R.id.fb_local_view_top);
        this.topLayout.setBackgroundColor(this.getResources().getColor(
                R.color.ui_color_white));

        RelativeLayout.LayoutParams params;
        if (AppCore.getInstance().getDisplay().isPhone()) {
            params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) this.getResources().getDimension(
                            R.dimen.ux_list_item_height_1l_phone));
        } else {
            params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) this.getResources().getDimension(
                            R.dimen.ux_list_item_height_1l_phone));
        }
        params.addRule(RelativeLayout.BELOW, this.searchingLayout.getId());
        this.addView(this.topLayout, params);

        this.topLayout.setGravity(RelativeLayout.CENTER_VERTICAL);
    }

    private void initBottomArea() {
        this.bottomLayout = new RelativeLayout(this.getContext());
        this.bottomLayout.setId(R.id.fb_local_view_bottom);
        this.bottomLayout.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The bottom margin is ten display units converted to pixels, so the bottom area, and with
        // it the lower edge of any content view, sits above the screen's bottom edge.
        params.setMargins(0, 0, 0, AppCore.getInstance().getDisplay()
                .toPixels(10.0F));
        this.addView(this.bottomLayout, params);

        this.bottomLayout.setGravity(RelativeLayout.CENTER_VERTICAL);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no space in the layout.
     */
    void setTopVisible(boolean visible) {
        this.topLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    boolean isTopVisible() {
        return this.topLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * removeAllViews also detaches the divider left by an earlier reset, so it can be added again
     * without a parent conflict; afterwards the top bar holds only the divider.
     */
    void resetTopArea() {
        this.topLayout.removeAllViews();
        this.topLayout.addView(this.dividerView);
    }

    void setBottomVisible(boolean visible) {
        this.bottomLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Placed like addTopWrappedView except that the view spans the full width; views from either
     * method share the same left, centered spot and overlap rather than line up.
     */
    void addTopFullWidthView(View view) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        this.topLayout.addView(view, layoutParams);
    }

    void addTopWrappedView(View view) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        this.topLayout.addView(view, layoutParams);
    }

    void addSearchingView(View view) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        this.searchingLayout.addView(view, layoutParams);
    }

    /**
     * Starts the searching view's animation and hands back the strip that holds it.
     */
    RelativeLayout startSearching() {
        this.searchingView.startAnimation();
        return this.searchingLayout;
    }

    /**
     * The current main view and overlay are each detached only if they still have a parent, so
     * switching between the two setters never leaves both attached. The new view fills the space
     * between the top bar and the bottom area.
     */
    void setMainView(View view) {
        if ((this.mainView != null) && (this.mainView.getParent() != null)) {
            this.removeView(this.mainView);
        }
        if ((this.overlayView != null) && (this.overlayView.getParent() != null)) {
            this.removeView(this.overlayView);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, this.topLayout.getId());
        params.addRule(RelativeLayout.ABOVE, this.bottomLayout.getId());
        this.addView(view, params);
        this.mainView = view;
    }

    /**
     * Same replacement and placement as setMainView, but the view is recorded as the overlay;
     * mainView keeps pointing at its removed view.
     */
    void setOverlayView(View view) {
        if ((this.mainView != null) && (this.mainView.getParent() != null)) {
            this.removeView(this.mainView);
        }
        if ((this.overlayView != null) && (this.overlayView.getParent() != null)) {
            this.removeView(this.overlayView);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, this.topLayout.getId());
        params.addRule(RelativeLayout.ABOVE, this.bottomLayout.getId());
        this.addView(view, params);
        this.overlayView = view;
    }

    /**
     * setListView, setBottomBarVisible, clearTopViews and getHeaderView only forward to
     * setMainView, setBottomVisible, resetTopArea and startSearching.
     */
    void setListView(View view) {
        setMainView(view);
    }

    void setBottomBarVisible(boolean visible) {
        setBottomVisible(visible);
    }

    void clearTopViews() {
        resetTopArea();
    }

    RelativeLayout getHeaderView() {
        return startSearching();
    }

    /**
     * Added views get full width and wrapped height with no position rules, so each one sits at
     * the bottom area's top-left.
     */
    void addBottomView(View view) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        this.bottomLayout.addView(view, params);
    }
}
