/*
 * Wires highlight support into the read module. loadModule creates the area highlight tool and the
 * highlight annotation handler, links them, and registers them with lifecycle, read-state, key and
 * document listeners; unloadModule removes each registration again. The module keeps the tool's
 * default color and opacity, loaded from the "Highlight" settings. colorChangeListener sends
 * property-bar changes either to those defaults, while the area tool is active, or to the selected
 * annotation through the handler. Changed defaults are pushed to the area tool and saved by
 * calling the lifecycle listener directly.
 */
package com.ralderia.annot.tm.highlight;

import android.app.Activity;
import android.content.res.Configuration;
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
import com.ralderia.view.propertybar.PropertyBar;

public class HighlightModule implements AppModule
{
	private AreaHighlightHandler areaHandler;
	private HighlightAnnotHandler annotHandler;
	/**
	 * Tool defaults: color as the property bar reports it, and opacity as alpha, where 255 is
	 * fully opaque.
	 */
	private int color;
	private int opacity;

	/**
	 * Forwards read-state changes to the area tool.
	 */
	private ReadStateListener pageChangeListener = new ReadStateListener() {
		@Override
		public void onStateChanged(int oldState, int newState)
		{
			areaHandler.onReadStateChanged();
		}
	};

	/**
	 * Back leaves the area tool when it is active, or otherwise deselects an annotation owned by
	 * the highlight handler, and the key is consumed. Other keys pass through.
	 */
	private ActivityEventListener keyListener = new DefaultActivityListener() {
		@Override
		public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event)
		{
			if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() == areaHandler)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					AppCore.getInstance().getReadModule().getToolManager().setCurrentTool((Tool) null);
					return true;
				}
			} else if (AppCore.getInstance().getReadModule().getToolManager().getCurrentAnnotHandler() == annotHandler)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					AppCore.getInstance().getReadModule().getDocViewer().getDocument().setCurrentAnnot(null, true);
					return true;
				}			
			}
			return false;
		};

	
		@Override
		public void onConfigurationChanged(Activity activity, Configuration newConfig)
		{
			// Configuration changes reach the area handler only while it is the current tool.
			if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() == areaHandler)
			{
				areaHandler.onConfigurationChanged(newConfig);

			}

		};

		@Override
		public boolean onPrepareOptionsMenu(Activity activity)
		{
			// Reports false only while the area tool is the current tool.
			if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() == areaHandler)
			{
				return false;
			} else
			{
				return true;
			}
		}		
	};

	private ActivityLifecycleListener lifecycleListener = new ActivityLifecycleAdapter() {
		@Override
		public void onActivityStart(Activity activity)
		{
			// The current color and opacity are stored under the key for the active mode, and
			// always under "Highlight", which loadModule reads; the listener is also called
			// directly with null to save the settings right after each change.
			if (areaHandler.isAreaMode() )
			{
				AnnotationUtil.setAnnotInt2("AreaHighlight", "Opacity", opacity);
				AnnotationUtil.setAnnotInt2("AreaHighlight", "Color", color);
			}
			AnnotationUtil.setAnnotInt2("Highlight", "Opacity", opacity);
			AnnotationUtil.setAnnotInt2("Highlight", "Color", color);

		};

	};

	private DocListener documentListener = new DocListenerAdapter() {
		@Override
		public void onPageRangeRemoved(DM_Document doc, int fromIndex, int toIndex)
		{
		}

		@Override
		public void onPageRangeInserted(DM_Document doc, int fromIndex, int toIndex)
		{
		}

		@Override
		public void onDocLoaded(DM_Document doc)
		{
		}

		@Override
		public void onDocOpened(DocumentSettings settings)
		{
		}
	};
	/**
	 * Forwards tool changes to the area tool.
	 */
	private DocChangeListener annotChangeListener = new DocChangeListener() {

		@Override
		public void onDocChanged(Tool oldTool, Tool newTool)
		{
			areaHandler.onToolChanged(oldTool, newTool);
			
		}
	};

	private PropertyBar.PropertyBarListener colorChangeListener = new PropertyBar.PropertyBarListener() {

		// 1: color, 2: opacity, 128: custom color
		@Override
		public void onValueChanged(long id, int value)
		{
			if (id == 1)
			{
				// While the area tool is active, a change updates the defaults, the tool and the
				// saved settings. While the highlight handler owns the selection, it restyles that
				// annotation, and the defaults follow only when sync tool properties is on.
				if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() == areaHandler)
				{
					color = value;
					areaHandler.setColorAndOpacity(color, opacity);
					lifecycleListener.onActivityStart(null);
				} else if (AppCore.getInstance().getReadModule().getToolManager().getCurrentAnnotHandler() == annotHandler)
				{
					annotHandler.applyColor(value);
					if (AppCore.getInstance().getSettings().isSyncToolProperties())
					{
						color = value;
						areaHandler.setColorAndOpacity(color, opacity);
						lifecycleListener.onActivityStart(null);
					}
				}
			} else if (id == 2)
			{
				if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() == areaHandler)
				{
					// The bar reports opacity as a percent, which is converted to alpha before
					// use.
					opacity = PdfUtil.percentToAlpha(value);
					areaHandler.setColorAndOpacity(color, opacity);
					lifecycleListener.onActivityStart(null);
				} else if (AppCore.getInstance().getReadModule().getToolManager().getCurrentAnnotHandler() == annotHandler)
				{
					annotHandler.applyOpacity(PdfUtil.percentToAlpha(value));
					if (AppCore.getInstance().getSettings().isSyncToolProperties())
					{
						opacity = PdfUtil.percentToAlpha(value);
						areaHandler.setColorAndOpacity(color, opacity);
						lifecycleListener.onActivityStart(null);
					}
				}
			} else if (id == 128)
			{
				// A custom color is applied like a preset one and also saved as CUSTOMCOLOR under
				// the current mode's key; the "Highlight" value is what the annotation handler
				// reads back for palette slot 0.
				if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() == areaHandler)
				{
					color = value;
					areaHandler.setColorAndOpacity(color, opacity);
					lifecycleListener.onActivityStart(null);
					if (areaHandler.isAreaMode())
					{
						AnnotationUtil.setAnnotInt2("AreaHighlight", "CUSTOMCOLOR", value);
					} else
					{
						AnnotationUtil.setAnnotInt2("Highlight", "CUSTOMCOLOR", value);
					}
				} else if (AppCore.getInstance().getReadModule().getToolManager().getCurrentAnnotHandler() == annotHandler)
				{
					annotHandler.applyColor(value);
					if (AppCore.getInstance().getSettings().isSyncToolProperties())
					{
						color = value;
						areaHandler.setColorAndOpacity(color, opacity);
						lifecycleListener.onActivityStart(null);
						if (areaHandler.isAreaMode())
						{
							AnnotationUtil.setAnnotInt2("AreaHighlight", "CUSTOMCOLOR", value);
						} else
						{
							AnnotationUtil.setAnnotInt2("Highlight", "CUSTOMCOLOR", value);
						}
					}
				}

			}
		}

		@Override
		public void onValueChanged(long id, float value)
		{
		}

		@Override
		public void onValueChanged(long id, String value)
		{
		}
	};

	@Override
	public boolean loadModule()
	{
		// The delegate and color listeners are set before registration, so the handler's
		// onDocEvent can reach the area tool from its first use.
		areaHandler = new AreaHighlightHandler();
		annotHandler = new HighlightAnnotHandler();
		annotHandler.setDelegate(areaHandler);
		annotHandler.setColorListener(colorChangeListener);
		areaHandler.setColorListener(colorChangeListener);
		AppCore.getInstance().getReadModule().getToolManager().registerAnnotHandler(annotHandler);
		AppCore.getInstance().getReadModule().getToolManager().registerTool(areaHandler);
		AppCore.getInstance().getReadModule().registerLifecycleListener(lifecycleListener);
		AppCore.getInstance().getReadModule().registerStateListener(pageChangeListener);
		AppCore.getInstance().getReadModule().registerActivityEventListener(keyListener);
		AppCore.getInstance().getEventManager().registerDocListener(documentListener);
		AppCore.getInstance().getEventManager().registerDocChangeListener(annotChangeListener);
		// Stored values of 0 are treated as unset: color falls back to the first preset and
		// opacity to 255.
		color = AnnotationUtil.getAnnotIntDefault("Highlight", "Color");
		opacity = AnnotationUtil.getAnnotIntDefault("Highlight", "Opacity");
		if (color == 0)
		{
			color = PropertyBar.presetColors[0];
		}
		if (opacity == 0)
		{
			opacity = 255;
		}
		areaHandler.setColorAndOpacity(color, opacity);
		return true;
	}

	@Override
	public boolean unloadModule()
	{
		// Removes every registration made in loadModule and drops the color listener held by each
		// handler.
		AppCore.getInstance().getReadModule().getToolManager().unregisterAnnotHandler(annotHandler);
		AppCore.getInstance().getReadModule().getToolManager().unregisterTool(areaHandler);
		AppCore.getInstance().getReadModule().unregisterLifecycleListener(lifecycleListener);
		AppCore.getInstance().getReadModule().unregisterStateListener(pageChangeListener);
		AppCore.getInstance().getReadModule().unregisterActivityEventListener(keyListener);
		AppCore.getInstance().getEventManager().unregisterDocListener(documentListener);
		AppCore.getInstance().getEventManager().unregisterDocChangeListener(annotChangeListener);
		annotHandler.clearColorListener();
		areaHandler.clearColorListener();
		return true;
	}

	@Override
	public String getName()
	{
		return "HighlightModule";
	}
}
