package com.ralderia.read;

import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.doc.DocView;
import com.ralderia.doc.DocumentManager2;
import com.ralderia.doc.ToolManager;

/**
 * Gives modules access to the document view, the read mode, settings and listener registration.
 */
public interface ReaderCore {

	public DocView getReaderView();

	public ReaderHost getHost();

	public DocumentManager2 getDocModel();

	/**
	 * Each register call is paired with an unregister call, and both return a boolean result.
	 */
	public boolean registerPageListener(ReadStateListener pageListener);

	public boolean registerKeyListener(ActivityListener keyListener);

	public boolean registerActivityListener(LifecycleListener activityListener);

	public boolean unregisterPageListener(ReadStateListener pageListener);

	public boolean unregisterKeyListener(ActivityListener keyListener);

	public boolean unregisterActivityListener(LifecycleListener activityListener);

	public void setReadMode(int readMode);

	public int getReadMode();

	public void goToPage(int pageIndex);

	public void hideKeyboard();

	public void closeAll();

	public boolean isSearching();

	/**
	 * Settings are read and saved by string key, and removeSetting deletes a key.
	 */
	public int getSetting(String key, boolean b);

	public void saveSetting(String key, boolean b);
	
	public void removeSetting (String key);
	
	public int getIdByName(String name);
	
	public ToolManager getDocumentView();
}
