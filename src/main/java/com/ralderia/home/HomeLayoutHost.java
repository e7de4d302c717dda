/*
 * Declares the layout that a home host drives: header, footer, top and bottom views, the content
 * container and root views, loading, show and hide, expand and collapse, clearing and resetting,
 * plus back-key and tab bar control. Modules are placed in it by tag through attachModule.
 */
package com.ralderia.home;

import android.view.View;
import android.widget.RelativeLayout;

import com.ralderia.home.imp.HomeTag;

public abstract interface HomeLayoutHost
{
	
	public abstract View getHeaderView();

    public abstract void setHeaderView(View view);

    public abstract void setLoading(boolean loading);

    /**
     * Takes a HomeTag from the implementation package rather than a HomeModule.
     */
    public abstract void attachModule(HomeTag tag);

    public abstract RelativeLayout getContainer();

    public abstract void setFooterView(View view);

    public abstract void hide();

    public abstract void removeView(View view);

    public abstract void show();

    /**
     * Query counterpart to show and hide.
     */
    public abstract boolean isShowing();

    public abstract void reset();

    public abstract void collapse();

    public abstract View getTopView();

    public abstract View getBottomView();

    public abstract void expand();

    public abstract void clear();

    /* The frame as the home modules see it: the bars, the content and the tab bar. */

    public abstract void setHomeHost(HomeHost host);

    public abstract View getTopBar();

    public abstract View getBottomBar();

    public abstract RelativeLayout getContentLayout();

    public abstract RelativeLayout getContentView();

    public abstract View getMainView();

    public abstract View getRootView();

    public abstract View getAnchorView();

    /**
     * Query paired with handleBack, so a caller can ask before handing the back key over.
     */
    public abstract boolean canHandleBack();

    public abstract void handleBack();

    public abstract void setBarsVisible(boolean visible);

    public abstract void showTabBar();

    public abstract void hideTabBar();

    public abstract void showNavigation();

    public abstract void setTabSwitchEnabled(boolean enabled);

    public abstract void setTabsEnabled(boolean enabled);
}
