/*
 * Wires the polygon feature into the reader. loadModule builds one shared PolygonHelper, the plain
 * polygon, cloud polygon and polyline tools on top of it, and two PolyAnnotHandler instances (one
 * for polygons, one for polylines), then registers them all with the reader. Two listeners forward
 * state changes, configuration changes and key presses to those objects, and reset the handlers'
 * toolbars on a language change. unloadModule removes each registration and releases the tools, so
 * it needs loadModule to have run first.
 */
package com.ralderia.annot.polygon;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.read.ReadStateListener;
import com.ralderia.read.ReaderCore;

public class PolygonModule implements AppModule {

	protected AppCore app;
	protected ReaderCore docView;
	protected PolygonHelper annotHandler;
	protected PolygonTool polygonHandler;
	protected PolygonCloudTool polygonCloudHandler;
	protected PolyLineTool polyLineHandler;
	protected PolyAnnotHandler polygonAnnot;
	protected PolyAnnotHandler polyLineAnnot;

	/**
	 * Passes each reader state change to the three tools in a fixed order.
	 */
	ReadStateListener pageChangeListener = new ReadStateListener() {
		@Override
		public void onStateChanged(int oldState, int newState) {
			polygonHandler.onStateChanged(oldState, newState);
			polygonCloudHandler.onStateChanged(oldState, newState);
			polyLineHandler.onStateChanged(oldState, newState);
		}

	};

	DefaultActivityListener moduleEventListener = new DefaultActivityListener() {
		@Override
		public boolean onPrepareOptionsMenu(Activity activity) {
			// The options menu is prepared only when all three tools agree; evaluation stops at
			// the first tool that returns false.
			return polygonHandler.canPrepareOptionsMenu() && polygonCloudHandler.canPrepareOptionsMenu() && polyLineHandler.canPrepareOptionsMenu();
		}

		@Override
		public void onLanguageChanged(Activity activity) {
			polygonAnnot.resetToolbar();
			polyLineAnnot.resetToolbar();
		}

		@Override
		public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
			// The first object that reports the key as handled wins, and the ones after it are not
			// asked.
			return polygonHandler.onKeyDown(keyCode, event) || polygonCloudHandler.onKeyDown(keyCode, event) || polyLineHandler.onKeyDown(keyCode, event) ||
					polygonAnnot.onKeyEvent(keyCode, event) || polyLineAnnot.onKeyEvent(keyCode, event);
		}

		@Override
		public void onConfigurationChanged(Activity activity, Configuration newConfig) {
			polygonHandler.onConfigurationChanged(newConfig);
			polygonCloudHandler.onConfigurationChanged(newConfig);
			polyLineHandler.onConfigurationChanged(newConfig);
		}
	};

	/**
	 * The tools are created before the handlers that take them. They are registered with the tool
	 * manager, and the tools are reset last.
	 */
	@Override
	public boolean loadModule() {
		app = AppCore.getInstance();
		docView = app.getReadModule();
		annotHandler = new PolygonHelper();
		polygonHandler = new PolygonTool(annotHandler);
		polygonCloudHandler = new PolygonCloudTool(annotHandler);
		polyLineHandler = new PolyLineTool(annotHandler);
		polygonAnnot = new PolyAnnotHandler("Polygon", polygonHandler, polygonCloudHandler, annotHandler);
		polyLineAnnot = new PolyAnnotHandler("PolyLine", polyLineHandler, annotHandler);
		docView.getToolManager().addTool(polygonHandler);
		docView.getToolManager().addTool(polygonCloudHandler);
		docView.getToolManager().addTool(polyLineHandler);
		docView.getToolManager().addAnnotHandler(polygonAnnot);
		docView.getToolManager().addAnnotHandler(polyLineAnnot);
		docView.registerPageListener(pageChangeListener);
		docView.registerActivityListener(moduleEventListener);
		polygonHandler.reset();
		polygonCloudHandler.reset();
		polyLineHandler.reset();
		return true;
	}

	@Override
	public boolean unloadModule() {
		docView.getToolManager().removeTool(polygonHandler);
		docView.getToolManager().removeTool(polygonCloudHandler);
		docView.getToolManager().removeTool(polyLineHandler);
		docView.getToolManager().removeAnnotHandler(polygonAnnot);
		docView.getToolManager().removeAnnotHandler(polyLineAnnot);
		docView.unregisterPageListener(pageChangeListener);
		docView.unregisterActivityListener(moduleEventListener);
		polygonHandler.release();
		polygonCloudHandler.release();
		polyLineHandler.release();
		return true;
	}

	@Override
	public String getName() {
		return "PolygonModule";
	}
}
