/*
 * Describes the frame that hosts the reader: its activity and context, root and container layouts,
 * toolbars, panels, popups, property bar and mask, plus commands to show or hide them and to
 * switch the frame mode. The abstract methods are the frame's own parts. Each default method makes
 * one call to an abstract method, sometimes passing its argument through, so several names reach
 * one object; for example, getTopRightBar, getToolbar and getCreateBar all return getNavBar.
 */
package com.ralderia.read;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralderia.view.menu.MenuManager;
import com.ralderia.view.propertybar.MorePanel;
import com.ralderia.view.panel.PanelManager;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.PropertyBarController;
import com.ralderia.view.propertybar.PropertyBarHelper;
import com.ralderia.view.propertybar.PropertyPanel;
import com.ralderia.view.propertybar.PropertyStyle;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.viewmode.ViewModeProvider;

public interface ReaderHost {

	public void setMode(int mode);

	/**
	 * showView, showMaskView and showPanel(View) all add the view through addContentView.
	 */
	public default void showView(View view) { addContentView(view); }

	public Context getContext();

	public RelativeLayout getRootLayout();

	public void refreshLayout();

	public void clearSelection();

	/**
	 * Whether the edit bar (shown in mode 4) is visible.
	 */
	public boolean isEditBarShown();

	public ITB_BaseBar getBottomLeftBar();

	/**
	 * The positional bar names map onto the frame's bars: bottom right is getBottomBar, top left
	 * getTitleBar, top right getNavBar, top center getTopBar, bottom center getToolBar, and the
	 * edit bar getStatusBar.
	 */
	public default ITB_BaseBar getBottomRightBar() { return getBottomBar(); }

	public PanelManager getPanelManager();

	/**
	 * The toolbar show, hide and visibility aliases use showBars, hideBars and isBarsVisible;
	 * enterFullScreen and exitFullScreen also only hide and show the bars.
	 */
	public default void showToolbars() { showBars(); }

	public default void hideToolbars() { hideBars(); }

	public default boolean isToolbarVisible() { return isBarsVisible(); }

	/**
	 * The menu manager is the popup bar; getMainMenu returns it too.
	 */
	public default MenuManager getMenuManager() { return getPopupBar(); }

	/**
	 * isPanelShown, isPanelShowing and isPanelOpen all report isMenuOpen.
	 */
	public default boolean isPanelShown() { return isMenuOpen(); }

	/**
	 * Both the controller and the helper come from getBarSettings, which compiles only because
	 * PropertyBarHelper is assignable to PropertyBarController.
	 */
	public default PropertyBarController getPropertyBarController() { return getBarSettings(); }

	public PropertyBar getPropertyBar();

	public default PropertyBarHelper getPropertyBarHelper() { return getBarSettings(); }

	public default ITB_BaseBar getTopLeftBar() { return getTitleBar(); }

	public default ITB_BaseBar getTopRightBar() { return getNavBar(); }

	public PropertyPanel getPropertyPanel();

	public default ITB_BaseBar getTopCenterBar() { return getTopBar(); }

	/**
	 * getContentLayout, getMainFrame, getContainer and getRootView give the root layout;
	 * getOverlayLayout, getExtToolbar and getMaskView give the bottom container.
	 */
	public default ViewGroup getContentLayout() { return getRootLayout(); }

	public default ViewGroup getOverlayLayout() { return getBottomContainer(); }

	public default ITB_BaseBar getBottomCenterBar() { return getToolBar(); }

	public default ITB_BaseBar getEditBar() { return getStatusBar(); }

	public default void enterFullScreen() { hideBars(); }

	public default void exitFullScreen() { showBars(); }

	public default boolean isMenuShown() { return isPopupShown(); }

	/**
	 * Returns getContentView, the content ViewGroup.
	 */
	public default View getTopView() { return getContentView(); }

	/**
	 * True while the edit bar is shown; isViewMode is its negation.
	 */
	public default boolean isInEditMode() { return isEditBarShown(); }

	// the frame's own names for its parts
	public Activity getActivity();

	public void addContentView(View contentView);

	public ITB_BaseBar getTitleBar();

	public ITB_BaseBar getStatusBar();

	public ITB_BaseBar getNavBar();

	public ITB_BaseBar getToolBar();

	public ITB_BaseBar getTopBar();

	public ITB_BaseBar getBottomBar();

	public ITB_BaseBar getTopToolbar();

	public ViewGroup getTopContainer();

	public ViewGroup getBottomContainer();

	public ViewGroup getContentView();

	/**
	 * Separate from isBarsVisible, which the toolbar aliases use.
	 */
	public boolean isToolbarsVisible();

	public ViewModeProvider getMenuBar();

	public void showPanel();

	public void hidePanel();

	public boolean isMenuOpen();

	public MenuManager getPopupBar();

	public boolean isPopupShown();

	public void showMorePopup();

	public void hideMoreMenu();

	public PropertyStyle getPropertyStyle();

	public void dismissBottomPopups();

	public void hideBars();

	public void showBars();

	public boolean isBarsVisible();

	public PropertyBarHelper getBarSettings();

	public MorePanel getMorePanel();

	public boolean isMaskShowing();

	public void exitAllModes();

	public void openPanel(int panelType);

	/** shows the properties of the open document */
	public void showDocInfo();

	// the same parts under the names callers use
	public default ViewGroup getMainFrame() { return getRootLayout(); }
	public default ViewGroup getContainer() { return getRootLayout(); }
	/**
	 * Adds, and below removes, views directly on the root layout, bypassing addContentView.
	 */
	public default void addView(View view) { getRootLayout().addView(view); }
	public default void addView(View view, ViewGroup.LayoutParams params) { getRootLayout().addView(view, params); }
	public default void removeView(View view) { getRootLayout().removeView(view); }
	public default View getRootView() { return getRootLayout(); }
	/**
	 * The toolbar container is the top container.
	 */
	public default ViewGroup getToolbarContainer() { return getTopContainer(); }
	public default ViewGroup getExtToolbar() { return getBottomContainer(); }
	public default ViewGroup getMaskView() { return getBottomContainer(); }
	// the annotation tools: their buttons are in the edit bar of mode 4, the items of the active
	// tool in the tool set bar of mode 6
	public default ITB_BaseBar getToolSetBar() { return getNavBar(); }
	/**
	 * The edit toolbar, toolbar, edit-done bar, property tool bar and create bar are all
	 * getNavBar; the annotation toolbar, annotation type bar and annotation bar are getStatusBar.
	 */
	public default ITB_BaseBar getEditToolbar() { return getNavBar(); }
	/**
	 * Returns getTitleBar.
	 */
	public default ITB_BaseBar getBottomToolbar() { return getTitleBar(); }
	public default ITB_BaseBar getAnnotToolbar() { return getStatusBar(); }
	public default ITB_BaseBar getToolbar() { return getNavBar(); }
	public default ITB_BaseBar getEditDoneBar() { return getNavBar(); }
	public default ITB_BaseBar getPropertyToolBar() { return getNavBar(); }
	public default ITB_BaseBar getAnnotTypeBar() { return getStatusBar(); }
	public default ITB_BaseBar getCreateBar() { return getNavBar(); }
	public default ITB_BaseBar getAnnotBar() { return getStatusBar(); }
	/**
	 * Four names return the same more panel.
	 */
	public default MorePanel getMoreBar() { return getMorePanel(); }
	public default MorePanel getMoreMenu() { return getMorePanel(); }
	public default MorePanel getMoreToolBar() { return getMorePanel(); }
	public default MorePanel getMoreToolsBar() { return getMorePanel(); }
	public default PanelManager getPanelHost() { return getPanelManager(); }
	public default MenuManager getMainMenu() { return getPopupBar(); }
	/**
	 * Both return the property bar helper from getBarSettings.
	 */
	public default PropertyBarHelper getPopup() { return getBarSettings(); }
	public default PropertyBarHelper getAnnotMenu() { return getBarSettings(); }
	public default Activity getAttachedActivity() { return getActivity(); }
	/**
	 * Returns the Context itself.
	 */
	public default Context getHostName() { return getContext(); }
	public default boolean isPanelShowing() { return isMenuOpen(); }
	public default boolean isPanelOpen() { return isMenuOpen(); }
	public default boolean areBarsVisible() { return isEditBarShown(); } // the bars of the read mode (the edit bar in mode 4) are shown
	public default boolean isToolBarShown() { return isBarsVisible(); }
	public default boolean hasMaskView() { return isMaskShowing(); }
	public default boolean isViewMode() { return !isEditBarShown(); }
	public default void showToolBar() { showBars(); }
	public default void hideToolbar() { hideBars(); }
	public default void showMaskView(View view) { addContentView(view); }
	/**
	 * Showing a popup hides the bars and dismissing one shows them again, whatever their state was
	 * before.
	 */
	public default void onPopupShown() { hideBars(); }
	public default void onPopupDismissed() { showBars(); }
	/**
	 * Hides the more menu only.
	 */
	public default void dismissMenu() { hideMoreMenu(); }
	public default void showPanel(View view) { addContentView(view); }
}
