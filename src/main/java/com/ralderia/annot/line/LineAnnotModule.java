/*
 * Plugs line annotation support into the reader. loadModule builds a single LineArrowGeometry
 * shared by two creation tools, a plain one and a "LineArrow" one, and a router; both tools create
 * annotations through the router's line handler. It then registers the tools as draw listeners,
 * the router as a touch listener, and document, page and activity listeners that forward events to
 * the tools (arrow tool first) and, for keys, finally to the router. unloadModule removes the same
 * registrations and releases the tools. The fields stay null until loadModule has run.
 */
package com.ralderia.annot.line;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReadStateListener;
import com.ralderia.read.ReaderCore;

/**
 * Module of all LINE annotations<br>
 * Handle Line / Arrow / DimensionLine...
 */
public class LineAnnotModule implements AppModule {
	protected AppCore appManager;
	protected ReaderCore readerManager;
	
	protected LineArrowGeometry lineDatas;
	protected LineAnnotTool plainLineHandler;
	protected LineAnnotTool arrowLineHandler;
	protected LineAnnotRouter router;

	@Override
	public String getName() {
		return "LineAnnot";
	}
	
	@Override
	public boolean loadModule() {
		appManager = AppCore.getInstance();
		readerManager = AppCore.getInstance().getReaderManager();

		// The same geometry instance is handed to both tools and the router.
		lineDatas = new LineArrowGeometry(this);
		// The two tools differ only in the intent string passed here.
		plainLineHandler = new LineAnnotTool(lineDatas, "");
		arrowLineHandler = new LineAnnotTool(lineDatas, "LineArrow");
		router = new LineAnnotRouter(lineDatas);
		
		// Both tools create annotations through the router's non-dimension handler, whichever tool
		// is active.
		plainLineHandler.annotCreator = router.lineHandler;
		arrowLineHandler.annotCreator = router.lineHandler;
		
		readerManager.getToolManager().addDrawListener(arrowLineHandler);
		readerManager.getToolManager().addDrawListener(plainLineHandler);
		readerManager.getToolManager().addTouchListener(router);

		AppCore.getInstance().getEventManager().addDocListener(documentListener);
		readerManager.registerPageListener(pageListener);
		readerManager.registerActivityListener(activityListener);
		
		// Toolbars are set up only after all listeners are registered; the arrow tool's is built
		// before the plain tool's.
		initHandlers();
		return true;
	}

	@Override
	public boolean unloadModule() {
		readerManager.getToolManager().removeDrawListener(arrowLineHandler);
		readerManager.getToolManager().removeDrawListener(plainLineHandler);
		readerManager.getToolManager().removeTouchListener(router);
		
		AppCore.getInstance().getEventManager().removeDocListener(documentListener);
		readerManager.unregisterPageListener(pageListener);
		readerManager.unregisterActivityListener(activityListener);
		
		releaseHandlers();
		return true;
	}

	void initHandlers() {
		arrowLineHandler.setupToolbar();
		plainLineHandler.setupToolbar();	
	}

	/**
	 * Updates each tool's state and takes the line tool's button off the more toolbar.
	 */
	void releaseHandlers() {
		arrowLineHandler.updateState();
		plainLineHandler.updateState();
		// Only the plain tool's button is removed from the more toolbar, and only if that button
		// was created.
		if (plainLineHandler.toolButton != null)
			readerManager.getMainFrame().getMoreToolBar().removeItem(plainLineHandler.toolButton);
	}
	
	/**
	 * Document load and open are ignored; inserting or removing pages tells both tools to refresh.
	 */
	DocListener documentListener = new DocListenerAdapter(){

		@Override
		public void onDocLoaded(DM_Document doc) {
		}
		
		@Override
		public void onDocOpened(DocumentSettings docSettings) {
		
		}
		
		@Override
		public void onPageRangeRemoved(DM_Document doc, int start, int count) {
			arrowLineHandler.onPageRangeChanged();
			plainLineHandler.onPageRangeChanged();
		}
		
		@Override
		public void onPageRangeInserted(DM_Document doc, int start, int count) {
			arrowLineHandler.onPageRangeChanged();
			plainLineHandler.onPageRangeChanged();
		}
		
	};
	
	ReadStateListener pageListener = new ReadStateListener(){
		@Override
		public void onStateChanged(int lastState, int currentState) {
			
			arrowLineHandler.onStateChanged(lastState, currentState);
			plainLineHandler.onStateChanged(lastState, currentState);
		}
	};
	

	DefaultActivityListener activityListener = new DefaultActivityListener(){

		@Override
		public boolean onPrepareOptionsMenu(final Activity activity) {
			// The menu counts as enabled only if both tools allow it; the first tool that refuses
			// makes this return false.
			if (!arrowLineHandler.isMenuEnabled())
				return false;
			
			if (!plainLineHandler.isMenuEnabled())
				return false;
			return true;
		}
		
		@Override
		public void onLanguageChanged(final Activity activity) {
			// A language change drops the router's toolbar buttons through its line handler.
			router.release();
		}
		
		@Override
		public boolean onKeyDown(final Activity activity, int keyCode, final KeyEvent event) {
			// Keys go to the arrow tool, then the plain tool, then the router. The first one that
			// consumes the key stops the chain, and false means none took it.
			if(arrowLineHandler.handleKeyDown(keyCode, event))
				return true;
			if(plainLineHandler.handleKeyDown(keyCode, event))
				return true;
			
			if(router.handleKeyDown(keyCode, event))
				return true;
			return false;
		}
	
		
		@Override
		public void onConfigurationChanged(Activity activity, Configuration newConfig){
			arrowLineHandler.applyConfiguration(newConfig);
			plainLineHandler.applyConfiguration(newConfig);
		}
	
	};
	

}
