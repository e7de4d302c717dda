/*
 * Adds a squiggly text-markup tool and its annotation handler to the reader, and keeps the default
 * color and opacity for new squiggly marks. loadModule creates the tool and handler, links them,
 * gives both one property-bar listener, registers them with the tool manager, and hooks the
 * lifecycle, page-state, key and tool-switch listeners. A property-bar edit changes the module
 * defaults while the squiggly tool is current. When a squiggly annotation is selected instead, the
 * edit changes that annotation, and also the defaults if tool-style sync is on. Defaults are read
 * from AnnotationUtil on load and written back after each change, on activity start and on unload.
 */
package com.ralderia.annot.textmarkup.squiggly;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityEventListener;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.ActivityLifecycleListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocChangeListener;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReadStateListener;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.propertybar.PropertyBar;

public class SquigglyModule implements AppModule
{
	/**
	 * Set in loadModule and null before it; every registration and unregistration goes through it,
	 * so unloadModule only works after loadModule.
	 */
	protected ReaderCore documentManager;
	private SquigglyTool squigglyTool;
	private final int toolId = 10015;
	private SquigglyHandler annotHandler;

	/**
	 * Default style pushed to the tool. The color is kept as the property bar delivers it, and
	 * opacity is kept as the alpha returned by PdfUtil.percentToAlpha, with 255 as the fallback.
	 */
	private int color;
	private int opacity;

	/**
	 * onActivityStart saves the current defaults and never reads its activity argument, so
	 * colorListener calls it with null to save right after each change.
	 */
	private ActivityLifecycleListener lifecycleListener = new ActivityLifecycleAdapter()
	{
		@Override
		public void onActivityStart(Activity activity)
		{
			AnnotationUtil.setAnnotInt2("Squiggly", "Opacity", opacity);
			AnnotationUtil.setAnnotInt2("Squiggly", "Color", color);
		}

		@Override
		public void onActivityCreate(Activity activity, Bundle savedInstanceState)
		{
		}

		@Override
		public void onActivityResume(Activity activity)
		{
		}

		@Override
		public void onActivityPause(Activity acitvity)
		{
		}
	};

	private DocListener docEventListener = new DocListenerAdapter()
	{
		@Override
		public void onDocOpened(DocumentSettings docSettings)
		{

		}

		@Override
		public void onDocLoaded(DM_Document doc)
		{

		}

		@Override
		public void onPageRangeInserted(DM_Document doc, int startIndex, int endIndex) {
		}

		@Override
		public void onPageRangeRemoved(DM_Document doc, int startIndex, int endIndex) {

		}
	};

	private ReadStateListener pageListener = new ReadStateListener()
	{
		@Override
		public void onStateChanged(int state, int eventSource) {
			// Any read-state change, whatever its source, makes the tool recheck whether it can be
			// enabled.
			squigglyTool.updateEnableState();
		}
	};

	private ActivityEventListener keyListener = new DefaultActivityListener()
	{
		@Override
		public boolean onKeyDown(Activity act, int keyCode, KeyEvent evt) {
			// The tool gets the key first and the handler only if the tool does not consume it;
			// true means one of them handled it.
			boolean ret = squigglyTool.onKeyDown(keyCode, evt);
			if (ret)
				return true;
			if (annotHandler.onKeyDown(keyCode, evt))
				return true;
			return false;
		}

		@Override
		public void onConfigurationChanged(Activity activity, Configuration newConfig) {
			Tool currentTool = AppCore.getInstance().getReadModule().getToolManager().getCurrentTool();
			// Configuration changes are passed on only while the squiggly tool is current.
			if (currentTool == squigglyTool) {
				squigglyTool.onConfigChanged(newConfig);
			}
		}

		@Override
		public boolean onPrepareOptionsMenu(Activity activity)
		{
			// The answer for menu preparation is simply whatever the tool's isNotActive reports.
			return squigglyTool.isNotActive();
		}

		@Override
		public void onLanguageChanged(Activity activity)
		{

		}
	};

	private DocChangeListener docChangeListener = new DocChangeListener() {
		@Override
		public void onDocChanged(final Tool oldTool, final Tool newTool) {
			// Every tool switch is forwarded, whichever tools are involved, so the tool itself
			// decides how to react.
			squigglyTool.onToolSwitched(oldTool, newTool);
		}
	};

	private PropertyBar.PropertyBarListener colorListener = new PropertyBar.PropertyBarListener() {

        // property 1: color, 2: opacity in percent, 128: custom color
        @Override
        public void onValueChanged(long property, int value) {
            // Each property code follows the same order: if the squiggly tool is current, the
            // module defaults change; otherwise, if the selected annotation belongs to this
            // handler, that annotation changes. In that second case the defaults change too only
            // when isSyncToolStyle is true. In any other state the edit is ignored.
            if (property == 1L) {
                Tool currentTool = AppCore.getInstance().getReadModule().getToolManager().getCurrentTool();
                if (currentTool == squigglyTool) {
                    color = value;
                    squigglyTool.setStyle(color, opacity);
                    // Saves the new defaults at once through the lifecycle listener.
                    lifecycleListener.onActivityStart(null);
                } else if (AppCore.getInstance().getReadModule().getToolManager().getCurrentAnnotHandler() == annotHandler) {
                    annotHandler.setColor(value);
                    if (AppCore.getInstance().getSettings().isSyncToolStyle()) {
                        color = value;
                        squigglyTool.setStyle(color, opacity);
                        lifecycleListener.onActivityStart(null);
                    }
                }
            } else if (property == 2L) {
                Tool currentTool = AppCore.getInstance().getReadModule().getToolManager().getCurrentTool();
                if (currentTool == squigglyTool) {
                    // The bar sends opacity as a percent, so it is converted to alpha before it is
                    // stored or applied.
                    opacity = PdfUtil.percentToAlpha(value);
                    squigglyTool.setStyle(color, opacity);
                    lifecycleListener.onActivityStart(null);
                } else if (AppCore.getInstance().getReadModule().getToolManager().getCurrentAnnotHandler() == annotHandler) {
                    annotHandler.setOpacity(PdfUtil.percentToAlpha(value));
                    if (AppCore.getInstance().getSettings().isSyncToolStyle()) {
                        opacity = PdfUtil.percentToAlpha(value);
                        squigglyTool.setStyle(color, opacity);
                        lifecycleListener.onActivityStart(null);
                    }
                }
            } else if (property == 128L) {
                Tool currentTool = AppCore.getInstance().getReadModule().getToolManager().getCurrentTool();
                if (currentTool == squigglyTool) {
                    color = value;
                    squigglyTool.setStyle(color, opacity);
                    lifecycleListener.onActivityStart(null);
                    // A custom color is also stored under its own key, in addition to the Color
                    // key written by onActivityStart.
                    AnnotationUtil.setAnnotInt2("Squiggly", "CUSTOMCOLOR", value);
                } else if (AppCore.getInstance().getReadModule().getToolManager().getCurrentAnnotHandler() == annotHandler) {
                    annotHandler.setColor(value);
                    if (AppCore.getInstance().getSettings().isSyncToolStyle()) {
                        color = value;
                        squigglyTool.setStyle(color, opacity);
                        lifecycleListener.onActivityStart(null);
                        AnnotationUtil.setAnnotInt2("Squiggly", "CUSTOMCOLOR", value);
                    }
                }
            }
        }

        @Override
        public void onValueChanged(long property, float value) {

        }

        @Override
        public void onValueChanged(long property, String value) {

        }

	};

	public SquigglyModule()
	{
	}

	@Override
	public boolean loadModule()
	{
		// The handler and tool must exist before any listener is registered, because every
		// listener dereferences squigglyTool or annotHandler.
		documentManager = AppCore.getInstance().getReadModule();
		annotHandler = new SquigglyHandler();

		squigglyTool = new SquigglyTool();

		annotHandler.setListener(squigglyTool);
		// The same colorListener goes to both handler and tool, so edits made from either path go
		// through the branching above.
		annotHandler.setSelectedColor(colorListener);
		squigglyTool.setPropertyItem(colorListener);

		documentManager.getToolManager().registerAnnotHandler(annotHandler);
		documentManager.getToolManager().registerTool(squigglyTool);

		AppCore.getInstance().getEventManager().registerDocListener(docEventListener);
		documentManager.registerActivityListener(lifecycleListener);
		documentManager.registerPageListener(pageListener);
		documentManager.registerKeyListener(keyListener);
		AppCore.getInstance().getEventManager().registerDocChangeListener(docChangeListener);

		// A stored value of 0 counts as unset: color falls back to the first palette entry and
		// opacity to 255, fully opaque.
		color = AnnotationUtil.getAnnotIntDefault("Squiggly", "Color");
		opacity = AnnotationUtil.getAnnotIntDefault("Squiggly", "Opacity");
		if (color == 0)
			color = PropertyBar.PB_COLORS[0];
		if (opacity == 0)
			opacity = 255;
		squigglyTool.setStyle(color, opacity);

		return true;
	}

	@Override
	public boolean unloadModule()
	{
		// Reverses loadModule, starting with the tool's own listeners.
		squigglyTool.unregisterListeners();
		documentManager.unregisterActivityListener(lifecycleListener);
		documentManager.unregisterKeyListener(keyListener);
		documentManager.unregisterPageListener(pageListener);

		AppCore.getInstance().getEventManager().unregisterDocListener(docEventListener);
		documentManager.getToolManager().unregisterAnnotHandler(annotHandler);
		documentManager.getToolManager().unregisterTool(squigglyTool);

		AppCore.getInstance().getEventManager().unregisterDocChangeListener(docChangeListener);

		annotHandler.clearSelectedColor();
		squigglyTool.resetPropertyItem();

		// Saves the final defaults so the next loadModule reads them back.
		AnnotationUtil.setAnnotInt2("Squiggly", "Opacity", opacity);
		AnnotationUtil.setAnnotInt2("Squiggly", "Color", color);

		return true;
	}

	@Override
	public String getName()
	{
		return "SquigglyModule";
	}
}
