/*
 * Declares the reader's core contract: the document view, its host frame, the document manager and
 * tool manager, the read mode, opening and closing documents, and three listener lists. The lists
 * hold read-mode listeners, key and activity-event listeners, and lifecycle listeners. Every
 * default method calls the abstract methods, so an implementation supplies only those and each
 * alias behaves exactly like its target.
 */
package com.ralderia.read;

import android.app.Activity;

import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.doc.DocView;
import com.ralderia.doc.DocumentManager;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.ToolManager;
import com.ralderia.read.impl.ReadMainFrame;

public interface ReaderCore {

	public DocView getReaderView();

	public ReaderHost getHost();

	public DocumentManager getDocModel();

	/**
	 * Takes a ReadStateListener, which hears read-mode changes as an old and a new mode.
	 */
	public boolean registerPageListener(ReadStateListener pageListener);

	/**
	 * registerKeyListener takes an ActivityListener and registerActivityListener a
	 * LifecycleListener; the defaults below keep this pairing.
	 */
	public boolean registerKeyListener(ActivityListener keyListener);

	public boolean registerActivityListener(LifecycleListener activityListener);

	public boolean unregisterPageListener(ReadStateListener pageListener);

	public boolean unregisterKeyListener(ActivityListener keyListener);

	public boolean unregisterActivityListener(LifecycleListener activityListener);

	/**
	 * A plain int; SearchModule enters search with 3 and leaves it with 1.
	 */
	public void setReadMode(int readMode);

	public int getReadMode();

	public void closeOnError(int pageIndex);

	public void requestCloseDocument();

	public void initialize();

	public boolean canRestoreLastDocument();

	/**
	 * Closes the current document without asking and opens the file at that path.
	 */
	public int openDocument(String filePath, boolean editable);

	public void closeDocument(String filePath, boolean backup);
	
	public void closeDocument(String filePath);
	
	public int openDocument(String filePath);
	
	public ToolManager getToolManager();

	/**
	 * Returns the ReadMainFrame, a different object from ReaderHost.getMainFrame, which returns
	 * the root ViewGroup.
	 */
	public ReadMainFrame getMainFrame();

	/** opens the document of settings; reload opens it again when it is the open one */
	public int openDescriptor(DocumentSettings settings, boolean reload);

	// the same objects and calls under the names callers use
	default DocView getDocView() { return getReaderView(); }
	/**
	 * These three names, like getDocView, return getReaderView.
	 */
	default DocView getDocViewer() { return getReaderView(); }
	default DocView getDocumentContext() { return getReaderView(); }
	default DocView getCurrentDocument() { return getReaderView(); }
	/**
	 * Four names return the tool manager.
	 */
	default ToolManager getAnnotHandlerMgr() { return getToolManager(); }
	default ToolManager getHandlerManager() { return getToolManager(); }
	default ToolManager getSecurityHandlerManager() { return getToolManager(); }
	default ToolManager getDocEventHandler() { return getToolManager(); }
	default DocumentManager getDocManager() { return getDocModel(); }
	default DocumentManager getDocumentManager() { return getDocModel(); }
	default DocumentManager getOpenDocuments() { return getDocModel(); }
	default ReadMainFrame getReadContext() { return getMainFrame(); }
	default ReadMainFrame getActivityProvider() { return getMainFrame(); }
	default ReadMainFrame getReadFrame() { return getMainFrame(); }
	default ReadMainFrame getFrame() { return getMainFrame(); }
	/**
	 * Reaches the activity through the host, so getHost must not return null.
	 */
	default Activity getActivity() { return getHost().getActivity(); }
	default DocView.ViewState getViewState() { return getReaderView().getViewState(); }
	/**
	 * Only checks the view's current document for null.
	 */
	default boolean isDocumentOpened() { return getReaderView().getDocument() != null; }
	/**
	 * All three only set the read mode; restoreState keeps no saved state of its own.
	 */
	default void changeState(int readMode) { setReadMode(readMode); }
	default void setState(int readMode) { setReadMode(readMode); }
	default void restoreState(int readMode) { setReadMode(readMode); }
	default int getState() { return getReadMode(); }
	default int getCurrentState() { return getReadMode(); }
	/**
	 * Both names add to the lifecycle list, and the two below remove from it.
	 */
	default boolean registerLifecycleListener(LifecycleListener l) { return registerActivityListener(l); }
	default boolean addLifecycleListener(LifecycleListener l) { return registerActivityListener(l); }
	default boolean unregisterLifecycleListener(LifecycleListener l) { return unregisterActivityListener(l); }
	default boolean removeLifecycleListener(LifecycleListener l) { return unregisterActivityListener(l); }
	/**
	 * Four register and four unregister aliases all reach the read-mode listener list.
	 */
	default boolean registerStateChangeListener(ReadStateListener l) { return registerPageListener(l); }
	default boolean registerStateListener(ReadStateListener l) { return registerPageListener(l); }
	default boolean registerReadStateListener(ReadStateListener l) { return registerPageListener(l); }
	default boolean addReadStateListener(ReadStateListener l) { return registerPageListener(l); }
	default boolean unregisterStateChangeListener(ReadStateListener l) { return unregisterPageListener(l); }
	default boolean unregisterStateListener(ReadStateListener l) { return unregisterPageListener(l); }
	default boolean unregisterReadStateListener(ReadStateListener l) { return unregisterPageListener(l); }
	default boolean removeReadStateListener(ReadStateListener l) { return unregisterPageListener(l); }
	/**
	 * These aliases reach the key listener list.
	 */
	default boolean registerActivityEventListener(ActivityListener l) { return registerKeyListener(l); }
	default boolean addActivityListener(ActivityListener l) { return registerKeyListener(l); }
	default boolean unregisterActivityEventListener(ActivityListener l) { return unregisterKeyListener(l); }
	default boolean removeActivityListener(ActivityListener l) { return unregisterKeyListener(l); }
	/**
	 * Overloads registerActivityListener(LifecycleListener) by parameter type. An ActivityListener
	 * argument goes to the key list and a LifecycleListener to the lifecycle list, chosen at
	 * compile time from the argument's static type.
	 */
	default boolean registerActivityListener(ActivityListener l) { return registerKeyListener(l); }
	default boolean unregisterActivityListener(ActivityListener l) { return unregisterKeyListener(l); }
}
