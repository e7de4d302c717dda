/*
 * Adapts the HomeLayout fragment to the HomeLayoutHost interface. Almost every call forwards to
 * the fragment's root, content, top toolbar, bottom toolbar or pop view, and several interface
 * methods are aliases of one another. The only state kept here is the header view, the tab bar
 * view and the host. The tab bar must first be handed over through removeView before expand can
 * place it in the bottom toolbar. A centered spinner on the root serves setLoading.
 */
package com.ralderia.home.imp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralderia.home.HomeHost;
import com.ralderia.home.HomeLayoutHost;

/**
 * The home frame behind HomeLayoutHost: the HomeLayout fragment's top toolbar (the module's
 * header), its content (the module's view), its bottom toolbar (the tab bar) and its pop view
 * (the menu of the tab bar).
 */
public class HomeLayoutImpl implements HomeLayoutHost {

    /**
     * Created once with this object and never replaced, so every view getter refers to the same
     * fragment.
     */
    private final HomeLayout fragment;
    private final ProgressBar loadingView;
    private HomeHost host;
    private View headerView;
    /**
     * Set only by removeView, and placed into the bottom toolbar only by expand.
     */
    private View tabBarView;

    public HomeLayoutImpl(Context context) {
        fragment = new HomeLayout();
        // The spinner is added to the fragment's root at construction, so the root must exist
        // right after new HomeLayout().
        loadingView = new ProgressBar(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingView.setLayoutParams(params);
        loadingView.setVisibility(View.GONE);
        fragment.getRootView().addView(loadingView);
    }

    /** The fragment that the main activity shows. */
    public HomeLayout getFragment() {
        return fragment;
    }

    @Override
    public void setHomeHost(HomeHost host) {
        this.host = host;
    }

    @Override
    public void attachModule(HomeTag tag) {
        // Only a tag that is also a HomeHost becomes the host; other tags are ignored, and the
        // last HomeHost wins.
        if (tag instanceof HomeHost)
            setHomeHost((HomeHost) tag);
    }

    /* ------------------------------ header and content ------------------------------ */

    @Override
    public View getHeaderView() {
        return headerView;
    }

    @Override
    public void setHeaderView(View view) {
        // The view is kept for getHeaderView and also set as the fragment's top view.
        headerView = view;
        fragment.setTopView(view);
    }

    @Override
    public void setFooterView(View view) {
        // Despite the name, the view goes into the fragment's content slot, replacing what is
        // shown there.
        fragment.setContent(view);
    }

    @Override
    public RelativeLayout getContainer() {
        // The content view must be a RelativeLayout, or this cast throws. getContentLayout and
        // getMainView return the same view.
        return (RelativeLayout) fragment.getContentView();
    }

    @Override
    public RelativeLayout getContentLayout() {
        return getContainer();
    }

    /**
     * The whole home frame (bars and content), which the start's overlays (the intro pages, the
     * launch ad) cover; the content slot itself is replaced on each module switch.
     */
    @Override
    public RelativeLayout getContentView() {
        return fragment.getRootView();
    }

    @Override
    public View getMainView() {
        return getContainer();
    }

    @Override
    public View getRootView() {
        return fragment.getRootView();
    }

    @Override
    public View getAnchorView() {
        // Root, anchor and content view are all the fragment's root, so popups anchor to the whole
        // frame.
        return fragment.getRootView();
    }

    @Override
    public View getTopView() {
        return fragment.getTopToolbar();
    }

    @Override
    public View getTopBar() {
        return getTopView();
    }

    @Override
    public View getBottomView() {
        return fragment.getBottomToolbar();
    }

    @Override
    public View getBottomBar() {
        return getBottomView();
    }

    @Override
    public void setLoading(boolean loading) {
        // bringToFront keeps the spinner above content views added after it.
        loadingView.bringToFront();
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /* ------------------------------ the frame ------------------------------ */

    @Override
    public void show() {
        fragment.getRootView().setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        fragment.getRootView().setVisibility(View.GONE);
    }

    @Override
    public boolean isShowing() {
        return fragment.getRootView().getVisibility() == View.VISIBLE;
    }

    @Override
    public void reset() {
        // Restores the default bars: top toolbar shown, tab bar placed and shown.
        fragment.showTopToolbar();
        expand();
    }

    @Override
    public void setBarsVisible(boolean visible) {
        if (visible) {
            fragment.showTopToolbar();
            expand();
        } else {
            fragment.hideTopToolbar();
            collapse();
        }
    }

    /* ------------------------------ the tab bar ------------------------------ */

    /**
     * Takes the view out of the place it is shown in; the tab bar view given here is the one
     * that expand() puts into the bottom toolbar.
     */
    @Override
    public void removeView(View view) {
        if (view == null)
            return;
        // A view can have only one parent, so it is detached first; otherwise adding it to the
        // bottom toolbar would fail.
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
        tabBarView = view;
    }

    /** Shows the tab bar in the bottom toolbar. */
    @Override
    public void expand() {
        ViewGroup bottom = (ViewGroup) fragment.getBottomToolbar();
        // The bar is re-added only when it is not already in the toolbar. removeAllViews clears
        // whatever else was there first.
        if (tabBarView != null && tabBarView.getParent() != bottom) {
            bottom.removeAllViews();
            // inflated without a parent, the bar has no layout params of its own: it fills the toolbar
            tabBarView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fragment.setBottomView(tabBarView);
        }
        // The toolbar is shown even with no tab bar yet, in which case it appears empty or with
        // its earlier content.
        fragment.showBottomToolbar();
    }

    /** Hides the tab bar. */
    @Override
    public void collapse() {
        fragment.hideBottomToolbar();
    }

    /** Hides the tab bar and the menu, for the pages that have no tabs. */
    @Override
    public void clear() {
        hideMenu();
        collapse();
    }

    @Override
    public void showTabBar() {
        expand();
    }

    @Override
    public void hideTabBar() {
        collapse();
    }

    @Override
    public void showNavigation() {
        expand();
    }

    @Override
    public void setTabSwitchEnabled(boolean enabled) {
        // Does nothing until a tab bar has been handed over through removeView.
        if (tabBarView != null)
            setEnabled(tabBarView, enabled);
    }

    @Override
    public void setTabsEnabled(boolean enabled) {
        setTabSwitchEnabled(enabled);
    }

    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recursion goes as deep as the view tree, so every nested button is enabled or
            // disabled too.
            for (int i = 0; i < group.getChildCount(); i++)
                setEnabled(group.getChildAt(i), enabled);
        }
    }

    /* ------------------------------ the menu of the tab bar ------------------------------ */

    public void showMenu() {
        fragment.showPopView();
    }

    public void hideMenu() {
        fragment.hidePopView();
    }

    public boolean isMenuShown() {
        return fragment.isPopViewShowing();
    }

    /** Back closes the menu first. */
    @Override
    public boolean canHandleBack() {
        // Back is claimed only while the menu is shown; otherwise it is left to others.
        return isMenuShown();
    }

    @Override
    public void handleBack() {
        hideMenu();
        // Without a host, back only hides the menu.
        if (host != null)
            host.restoreState();
    }
}
