/*
 * Plugs an eraser tool into the reader. loadModule registers the tool, an activity listener and
 * the tool's property listener. unloadModule removes the tool and the listener and saves the
 * eraser radius under ERASER/RADIUS. While the eraser is the active tool, the listener blocks the
 * options menu, and a first back press or a configuration change clears the tool.
 */
package com.ralderia.annot.ink;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.doc.Tool;
import com.ralderia.read.ReaderCore;

public class EraserModule implements AppModule {
	/**
	 * The callbacks read readerCore and eraserTool, which the constructor sets, and they can only
	 * fire once loadModule has registered this listener, so both are in place by then.
	 */
	DefaultActivityListener menuListener = new DefaultActivityListener() {
		@Override
		public boolean onPrepareOptionsMenu(Activity activity) {
			if (readerCore.getToolManager().getTool() == eraserTool)
				return false;
			return true;
		}

		@Override
		public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
			// Repeated back events, with a repeat count above zero, return false here even while
			// the eraser is active.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
					&& readerCore.getToolManager().getTool() == eraserTool) {
				readerCore.getToolManager().setTool((Tool) null);
				return true;
			}
			return false;
		}

		@Override
		public void onConfigurationChanged(Activity activity, Configuration newConfig) {
			if (readerCore.getToolManager().getTool() == eraserTool) {
				readerCore.getToolManager().setTool((Tool) null);
			}
		}

		@Override
		public void onLanguageChanged(Activity activity) {
		}
	};

	private AppCore appCore;
	private ReaderCore readerCore;
	private EraserToolHandler eraserTool;

	public EraserModule() {
		appCore = AppCore.getInstance();
		readerCore = appCore.getReadModule();
		eraserTool = new EraserToolHandler();
	}

	@Override
	public boolean loadModule() {
		readerCore.getToolManager().registerTool(eraserTool);
		readerCore.registerActivityListener(menuListener);
		eraserTool.registerPropertyListener();
		return false;
	}

	@Override
	public boolean unloadModule() {
		readerCore.getToolManager().unregisterTool(eraserTool);
		readerCore.unregisterActivityListener(menuListener);
		AnnotationUtil.setAnnotFloat2("ERASER", "RADIUS", eraserTool.eraserRadius);
		return true;
	}

	@Override
	public String getName() {
		return "EraserAnnot";
	}

}
