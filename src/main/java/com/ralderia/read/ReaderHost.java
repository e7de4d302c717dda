package com.ralderia.read;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralderia.view.menu.MenuManager;
import com.ralderia.view.panel.PanelManager;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.PropertyBarController;
import com.ralderia.view.propertybar.PropertyBarHelper;
import com.ralderia.view.propertybar.PropertyPanel;
import com.ralderia.view.toolbar.ITB_BaseBar;

/**
 * Lets modules reach the activity, layouts, toolbars, panels and property bar of the reader
 * screen.
 */
public interface ReaderHost {

	public Activity getActivity();

	public void setMode(int mode);

	public void showView(View view);

	public Context getContext();

	public RelativeLayout getRootLayout();

	public void refreshLayout();

	public void clearSelection();

	/**
	 * Full-screen state is changed through enterFullScreen and exitFullScreen.
	 */
	public boolean isFullScreen();

	public ITB_BaseBar getBottomLeftBar();

	public ITB_BaseBar getBottomRightBar();

	public PanelManager getPanelManager();

	public void showToolbars();

	public void hideToolbars();

	public boolean isToolbarVisible();

	public MenuManager getMenuManager();

	public boolean isPanelShown();

	public void showPanel();

	public void hidePanel();

	public PropertyBarController getPropertyBarController();

	public PropertyBar getPropertyBar();

	public PropertyBarHelper getPropertyBarHelper();

	public void updateToolbars();

	public ITB_BaseBar getTopLeftBar();

	public ITB_BaseBar getTopRightBar();

	public PropertyPanel getPropertyPanel();

	public ITB_BaseBar getTopCenterBar();

	/**
	 * Content and overlay layouts are separate containers, so views added to the overlay are drawn
	 * above the document content.
	 */
	public ViewGroup getContentLayout();

	public ViewGroup getOverlayLayout();

	public ITB_BaseBar getBottomCenterBar();

	public ITB_BaseBar getEditBar();

	public void enterFullScreen();

	public void exitFullScreen();

	public boolean isMenuShown();

	/**
	 * The host also reports whether a menu is shown, whether the reader is in edit mode and which
	 * view is on top.
	 */
	public View getTopView();

	public boolean isInEditMode();
}
