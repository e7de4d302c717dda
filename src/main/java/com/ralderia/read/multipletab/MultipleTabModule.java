/*
 * Keeps up to five document paths as a tab strip in the reader's top toolbar and stores them as
 * five string slots in the preference store. Document, security and activity listeners record the
 * open document in currentPath and push its path to the front slot through updateRecentPaths. Each
 * change ends in refreshTabs, which reloads the slots, prunes and deduplicates them, and then
 * rebuilds one tab view per non-empty slot. Tab clicks either open that document or clear its
 * slot. Clearing the slot of the shown document makes refreshTabs open the first remaining tab or
 * close the reader's document. The slot fields start null and are filled only by refreshTabs, so
 * the slot checks in the listeners depend on refreshTabs having run first.
 */
package com.ralderia.read.multipletab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.data.PreferenceStore;
import com.ralderia.app.common.HistoryManager.HistoryItem;
import com.ralderia.app.event.AbstractDocumentListener;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.event.DocumentListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.List;

/** The tabs of the documents opened: they keep the files' paths (a descriptor's displayName). */
public class MultipleTabModule implements AppModule {
	/**
	 * Preference namespace for every key this module reads or writes: the five slot keys plus the
	 * "load", "open" and "opend" flags.
	 */
	private static final String PREF_DEFAULT = "zaltero_rd_multiple_tap";

	/**
	 * In-memory copies of the five slot preferences, refreshed at the start of each refreshTabs;
	 * "" marks an empty slot, and slot one receives the newest path.
	 */
	private String firstPath;
	private String secondPath;
	private String thirdPath;
	private String forthPath;
	private String fifthPath;
	/**
	 * Display name of the document the listeners last saw, used to find and clear its slot when
	 * the document changes.
	 */
	private String currentPath;
	private float tabWidth;
	private List<HistoryItem> openedFiles;
	private LinearLayout tabLayout;
	private PreferenceStore preferences;
	/**
	 * History paths with their extensions stripped, rebuilt on every refresh and used to drop
	 * slots whose files are no longer in history.
	 */
	private ArrayList<String> recentPaths = new ArrayList<String>();
	private Context context;
	private ITB_BaseBar toolBar;
	private ITB_BaseItem tabBarItem;
	private View tabView, fatherView;
	private RelativeLayout scrollView;
	private LinearLayout tabContainer;
	private DocView tabController;
	private ReaderCore reader;
	/**
	 * Set while a tab-triggered open is in flight so updateRecentPaths does not write the reopened
	 * path into slot one; cleared when a page range is removed or the document is closed.
	 */
	private boolean reopening = false;
	/**
	 * Set by updateRecentPaths when the path already sits in a slot, which likewise stops the
	 * slot-one write.
	 */
	private boolean skipReload = false;
	private boolean loaded;
	/**
	 * Read from the "open" preference (default true) when a document is inserted; while true,
	 * refreshTabs skips pruning slots against history.
	 */
	private boolean firstOpen;
	/**
	 * renamed and protectedByRms tell the next refreshTabs to rewrite the matching slot with the
	 * new path; docChanged makes it skip history pruning once.
	 */
	private boolean renamed = false;
	private boolean protectedByRms = false;
	private boolean docChanged = false;

	/**
	 * Listener for activity events; only configuration changes act.
	 */
	ActivityListener activityListener = new DefaultActivityListener() {
		@Override
		public void onConfigurationChanged(Activity activity,
				Configuration newConfig) {
			// Clears both path-rewrite flags before redrawing, so a rotation does not redo a
			// rename or protection rewrite.
			Intent intent = activity.getIntent();
			renamed = false;
			protectedByRms = false;
			if (currentPath != null) {
				refreshTabs(false, currentPath, "", false);
			}
		}

		@Override
		public void onActivityResult(Activity activity, int requestCode,
				int resultCode, Intent data) {
		}

		@Override
		public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
			return false;
		}

		@Override
		public boolean onPrepareOptionsMenu(Activity activity) {
			return false;
		}

		@Override
		public void onUserInteraction(Activity activity) {
		}

		@Override
		public void onLanguageChanged(Activity activity) {
		}
	};

	/**
	 * Reacts to security changes by computing the document's new path and letting refreshTabs
	 * rewrite the matching slot.
	 */
	DocumentListener securityListener = new AbstractDocumentListener() {
		@Override
		public void onRemoveSecurity(DM_Document pDoc, int type) {
			AppLog.info("==/cs", "onRemoveSecurity");
			// With renamed set, refreshTabs compares slots to newPath by name without extension,
			// so "/d/a.pdf" and "/d/a.ppdf" match on "/d/a".
			renamed = true;
			// Builds the new path from the old display name's directory plus the document's new
			// file name. For example, "/docs/a.pdf" and new name "a_x.pdf" give "/docs/a_x.pdf".
			// The old name must contain a '/'.
			int end = pDoc.getFileDescriptor().displayName.lastIndexOf("/");
			String substr = pDoc.getFileDescriptor().displayName.substring(0, end);
			String newPath = substr + "/" + pDoc.getDisplayFileName();
			refreshTabs(false, newPath, "", false);
			AppLog.info("==/cs", pDoc.getDisplayFileName());
		}

		@Override
		public void onStandardProtect(DM_Document pDoc, int type,
				boolean isBind, boolean bChanged) {
			AppLog.info("==/cs", "onStandardProtect");
		}

		@Override
		public void onPubKeyProtect(DM_Document pDoc) {
			AppLog.info("==/cs", "onPubKeyProtect");
		}

		@Override
		public void onRmsProtect(DM_Document pDoc, String filePath, String uid) {
			// Unlike removal, this path replaces whichever slot equals the reader's current
			// display name exactly.
			protectedByRms = true;
			int end = pDoc.getFileDescriptor().displayName.lastIndexOf("/");
			String substr = pDoc.getFileDescriptor().displayName.substring(0, end);
			String newPath = substr + "/" + pDoc.getDisplayFileName();
			refreshTabs(false, newPath, "", false);
			AppLog.info("==/cs", "onRmsProtect");
		}

		// When pages are added, the slot holding currentPath is emptied and currentPath becomes
		// the document's display name. Later checks compare against that new value, so a slot
		// already holding the new name is emptied as well. updateRecentPaths then puts the name
		// back into slot one.
		@Override
		public void onPageAdd(DM_Document pDoc, int page_index) {
			docChanged = true;
			// Calls equals on the slot fields, which are null until refreshTabs has loaded them.
			if (firstPath.equals(currentPath)) {
				firstPath = "";
				preferences.putString(PREF_DEFAULT, "first_path", "");
				currentPath = pDoc.getFileDescriptor().displayName;
			}
			if (secondPath.equals(currentPath)) {
				secondPath = "";
				preferences.putString(PREF_DEFAULT, "second_path", "");
				currentPath = pDoc.getFileDescriptor().displayName;
			}
			if (thirdPath.equals(currentPath)) {
				thirdPath = "";
				preferences.putString(PREF_DEFAULT, "third_path", "");
				currentPath = pDoc.getFileDescriptor().displayName;
			}
			if (forthPath.equals(currentPath)) {
				forthPath = "";
				preferences.putString(PREF_DEFAULT, "fouth_path", "");
				currentPath = pDoc.getFileDescriptor().displayName;
			}
			if (fifthPath.equals(currentPath)) {
				fifthPath = "";
				preferences.putString(PREF_DEFAULT, "fifth_path", "");
				currentPath = pDoc.getFileDescriptor().displayName;
			}
			updateRecentPaths(pDoc);
		}
	};

	/**
	 * Tracks document open, close, save and page-range events.
	 */
	DocListener documentListener = new DocListenerAdapter() {
		@Override
		public void onPageRangeInserted(DM_Document pDoc, int startIndex, int endIndex) {
			// Acts only for the document the reader is showing, not for other documents that fire
			// the same event.
			if (reader.getReaderView().getDocument() == pDoc) {
				protectedByRms = false;// initialize protectedByRms value
										// when re-open the doc
				renamed = false;
				// The "open" flag defaults to true and is set false on each page-range removal, so
				// it stays true only until the first removal after it was cleared or never set.
				firstOpen = preferences.getBoolean(PREF_DEFAULT, "open", true);
				currentPath = pDoc.getFileDescriptor().displayName;
				AppLog.info("==/cs", currentPath);
				AppLog.info("==/cs", "onDocumentOpened");
				updateRecentPaths(pDoc);
			}
		}

		@Override
		public void onPageRangeRemoved(DM_Document pDoc, int startIndex, int endIndex) {
			// Clearing reopening here ends the in-flight state that a tab click started.
			preferences.putBoolean(PREF_DEFAULT, "open", false);
			reopening = false;
		}

		@Override
		public void onDocPrepared(DM_Document pDoc) {
			AppLog.info("==/cs", "onDocumentSaveAsed");
			AppLog.info("==/cs", currentPath);
			// Same slot handoff as onPageAdd. Marking docChanged keeps the next refresh from
			// pruning slots that are missing from history, so a saved-as path survives before
			// history records it.
			docChanged = true;
			if (firstPath.equals(currentPath)) {
				firstPath = "";
				preferences.putString(PREF_DEFAULT, "first_path", "");
				currentPath = pDoc.getFileDescriptor().displayName;
			}
			if (secondPath.equals(currentPath)) {
				secondPath = "";
				preferences.putString(PREF_DEFAULT, "second_path", "");
				currentPath = pDoc.getFileDescriptor().displayName;
			}
			if (thirdPath.equals(currentPath)) {
				thirdPath = "";
				preferences.putString(PREF_DEFAULT, "third_path", "");
				currentPath = pDoc.getFileDescriptor().displayName;
			}
			if (forthPath.equals(currentPath)) {
				forthPath = "";
				preferences.putString(PREF_DEFAULT, "fouth_path", "");
				currentPath = pDoc.getFileDescriptor().displayName;
			}
			if (fifthPath.equals(currentPath)) {
				fifthPath = "";
				preferences.putString(PREF_DEFAULT, "fifth_path", "");
				currentPath = pDoc.getFileDescriptor().displayName;
			}
			updateRecentPaths(pDoc);
		}

		@Override
		public void onPageRangeUpdated(DM_Document pDoc, int startIndex, int endIndex, int removedChunks) {
			docChanged = true;
			if (firstPath.equals(currentPath)) {
				firstPath = "";
				preferences.putString(PREF_DEFAULT, "first_path", "");
				currentPath = pDoc.getFileDescriptor().displayName;
			}
			if (secondPath.equals(currentPath)) {
				secondPath = "";
				preferences.putString(PREF_DEFAULT, "second_path", "");
				currentPath = pDoc.getFileDescriptor().displayName;
			}
			if (thirdPath.equals(currentPath)) {
				thirdPath = "";
				preferences.putString(PREF_DEFAULT, "third_path", "");
				currentPath = pDoc.getFileDescriptor().displayName;
			}
			if (forthPath.equals(currentPath)) {
				forthPath = "";
				preferences.putString(PREF_DEFAULT, "fouth_path", "");
				currentPath = pDoc.getFileDescriptor().displayName;
			}
			if (fifthPath.equals(currentPath)) {
				fifthPath = "";
				preferences.putString(PREF_DEFAULT, "fifth_path", "");
				currentPath = pDoc.getFileDescriptor().displayName;
			}
			updateRecentPaths(pDoc);
		}

		@Override
		public void onDocOpened(DocumentSettings document) {

		}

		@Override
		public void onDocLoaded(DM_Document pDoc) {

		}

	};

	/**
	 * Builds the tab strip only when the display is enabled and reports false otherwise, so
	 * nothing is registered or added in that case.
	 */
	@Override
	public boolean loadModule() {
		if (AppCore.getInstance().getDisplay().isEnabled()) {
			protectedByRms = false;
			preferences = AppCore.getInstance().getPreferences();
			// Nothing in this class writes "load", so with its default of true the five slots are
			// emptied each time the module loads.
			loaded = preferences.getBoolean(PREF_DEFAULT, "load", true);
			if (loaded == true) {
				preferences.putString(PREF_DEFAULT, "first_path", "");
				preferences.putString(PREF_DEFAULT, "second_path", "");
				preferences.putString(PREF_DEFAULT, "third_path", "");
				preferences.putString(PREF_DEFAULT, "fouth_path", "");
				preferences.putString(PREF_DEFAULT, "fifth_path", "");
			}
			context = AppCore.getInstance().getAppContext();
			reader = AppCore.getInstance().getReadModule();
			toolBar = reader.getHost().getTopToolbar();
			// fatherView hosts the strip; tabContainer inside it is the parent that refreshTabs
			// empties and refills.
			fatherView = View.inflate(context, R.layout._50400_rd_multiple_tabview_father, null);
			scrollView = (RelativeLayout) fatherView.findViewById(R.id._feature_rd_multiple_scroll);
			tabContainer = (LinearLayout) scrollView.findViewById(R.id._feature_rd_multiple_rl);
			tabView = View.inflate(context, R.layout._50400_rd_multiple_tabview, null);
			tabLayout = (LinearLayout) tabView.findViewById(R.id._feature_rd_multiple_tab_ly);
			openedFiles = AppCore.getInstance().getHistoryManager().getHistoryItems();
			tabController = DocView.DocViewFactory.create(reader, context);
			int size = openedFiles.size();
			ImageView cutLine = new ImageView(context);
			TextView fileName = new TextView(context);
			tabBarItem = new ToolbarItem(context);
			tabBarItem.setContentView(fatherView);
			// The strip sits in the toolbar's center position, and refreshTabs later removes and
			// re-adds it at the same position.
			toolBar.addItem(tabBarItem, ITB_BaseBar.TB_Position.Position_CENTER);
			// Listeners are registered last, after every field they touch has been set.
			// unloadModule removes the same three.
			AppCore.getInstance().getEventManager().registerDocumentListener(securityListener);
			AppCore.getInstance().getEventManager().registerDocListener(documentListener);
			reader.registerKeyListener(activityListener);
			return true;
		}
		return false;
	}

	@Override
	public boolean unloadModule() {
		// Mirrors loadModule's condition, so unregistering happens only when registration could
		// have happened.
		if (AppCore.getInstance().getDisplay().isEnabled()) {
			AppCore.getInstance().getEventManager().unregisterDocListener(documentListener);
			reader.unregisterKeyListener(activityListener);
			AppCore.getInstance().getEventManager().unregisterDocumentListener(securityListener);
			return true;
		}
		return false;
	}

	@Override
	public String getName() {
		return "MultipleTabView";
	}

	/**
	 * Moves the document's path to the front of the five stored slots, shifting the others back,
	 * and then redraws.
	 */
	private void updateRecentPaths(DM_Document pDoc) {
		String str = pDoc.getFileDescriptor().displayName;
		// All five values are read once up front, so the shifting writes below always use these
		// snapshots, never the values just written.
		String RefreshFirstName = preferences.getString(PREF_DEFAULT, "first_path", "");
		String RefreshSecondName = preferences.getString(PREF_DEFAULT, "second_path", "");
		String RefreshThirdName = preferences.getString(PREF_DEFAULT, "third_path", "");
		String RefreshForthName = preferences.getString(PREF_DEFAULT, "fouth_path", "");
		String RefreshFifthName = preferences.getString(PREF_DEFAULT, "fifth_path", "");
		// A path already stored in any slot is not shifted in again; skipReload blocks the
		// slot-one write below.
		if (str.equals(RefreshFirstName) || str.equals(RefreshSecondName) || str.equals(RefreshThirdName) || str.equals(RefreshForthName) || str.equals(RefreshFifthName)) {
			skipReload = true;
		} else {
			skipReload = false;
			// With all slots full, every slot moves back by one and the fifth value is dropped,
			// leaving slot one to receive the new path.
			if (!"".equals(RefreshFirstName) && !"".equals(RefreshSecondName) && !"".equals(RefreshThirdName) && !"".equals(RefreshForthName) && !"".equals(RefreshFifthName)) {
				preferences.putString(PREF_DEFAULT, "second_path", RefreshFirstName);
				preferences.putString(PREF_DEFAULT, "third_path", RefreshSecondName);
				preferences.putString(PREF_DEFAULT, "fouth_path", RefreshThirdName);
				preferences.putString(PREF_DEFAULT, "fifth_path", RefreshForthName);
			} else {
				// Each empty slot shifts the slots in front of it back by one and closes the gap.
				// With A,"",C,D,E the second-slot branch writes second=A, and the new path then
				// takes slot one, giving new,A,C,D,E. With several empty slots, the later branches
				// write last, but they use the same snapshots.
				if ("".equals(RefreshFirstName)) {
					preferences.putString(PREF_DEFAULT, "second_path", RefreshSecondName);
					preferences.putString(PREF_DEFAULT, "third_path", RefreshThirdName);
					preferences.putString(PREF_DEFAULT, "fouth_path", RefreshForthName);
					preferences.putString(PREF_DEFAULT, "fifth_path", RefreshFifthName);
				}
				if ("".equals(RefreshSecondName)) {
					preferences.putString(PREF_DEFAULT, "second_path", RefreshFirstName);
					preferences.putString(PREF_DEFAULT, "third_path", RefreshThirdName);
					preferences.putString(PREF_DEFAULT, "fouth_path", RefreshForthName);
					preferences.putString(PREF_DEFAULT, "fifth_path", RefreshFifthName);
				}
				if ("".equals(RefreshThirdName)) {
					preferences.putString(PREF_DEFAULT, "second_path", RefreshFirstName);
					preferences.putString(PREF_DEFAULT, "third_path", RefreshSecondName);
					preferences.putString(PREF_DEFAULT, "fouth_path", RefreshForthName);
					preferences.putString(PREF_DEFAULT, "fifth_path", RefreshFifthName);
				}
				if ("".equals(RefreshForthName)) {
					preferences.putString(PREF_DEFAULT, "second_path", RefreshFirstName);
					preferences.putString(PREF_DEFAULT, "third_path", RefreshSecondName);
					preferences.putString(PREF_DEFAULT, "fouth_path", RefreshThirdName);
					preferences.putString(PREF_DEFAULT, "fifth_path", RefreshFifthName);
				}
				if ("".equals(RefreshFifthName)) {
					preferences.putString(PREF_DEFAULT, "second_path", RefreshFirstName);
					preferences.putString(PREF_DEFAULT, "third_path", RefreshSecondName);
					preferences.putString(PREF_DEFAULT, "fouth_path", RefreshThirdName);
					preferences.putString(PREF_DEFAULT, "fifth_path", RefreshForthName);
				}
			}
		}
		// The path becomes slot one only when it was not already present and no tab-triggered
		// reopen is running.
		if (!reopening && !skipReload) {
			preferences.putString(PREF_DEFAULT, "first_path", pDoc.getFileDescriptor().displayName);
		}
		// Redraws even when nothing was stored, using the document's display name as the current
		// tab.
		refreshTabs(false, pDoc.getFileDescriptor().displayName, "", false);
	}

	// Rebuilds the tab strip from the stored paths; when needReOpen is set,
	// reopens the first remaining tab or closes the current document.
	public void refreshTabs(boolean needReOpen, String path, final String oldPath, boolean isRefresh) {
		ImageView cutLine = new ImageView(context);
		RelativeLayout tab = new RelativeLayout(context);
		TextView fileName = new TextView(context);
		TextView tv = new TextView(context);
		TextView tv1 = new TextView(context);
		TextView tv2 = new TextView(context);
		RelativeLayout rl = new RelativeLayout(context);
		RelativeLayout rl1 = new RelativeLayout(context);
		// Width is captured here but only stored.
		tabWidth = fatherView.getWidth();
		// After RMS protection, any slot equal to the reader's current display name is replaced by
		// the new path.
		if (protectedByRms == true) {
			String currentPathone = reader.getReaderView().getDocument().getFileDescriptor().displayName;
			if (firstPath != "" && firstPath.equals(currentPathone)) {
				preferences.putString(PREF_DEFAULT, "first_path", path);
			}
			if (secondPath != "" && secondPath.equals(currentPathone)) {
				preferences.putString(PREF_DEFAULT, "second_path", path);
			}
			if (thirdPath != "" && thirdPath.equals(currentPathone)) {
				preferences.putString(PREF_DEFAULT, "third_path", path);
			}
			if (forthPath != "" && forthPath.equals(currentPathone)) {
				preferences.putString(PREF_DEFAULT, "fouth_path", path);
			}
			if (fifthPath != "" && fifthPath.equals(currentPathone)) {
				preferences.putString(PREF_DEFAULT, "fifth_path", path);
			}
		}
		// After a rename, slots are matched by path without extension, so only the extension may
		// differ. Both path and each non-empty slot need a '.'.
		if (renamed == true) {
			int endIndex = path.lastIndexOf(".");
			String correctPath = path.substring(0, endIndex);
			String currentPathtwo = reader.getReaderView().getDocument().getFileDescriptor().displayName;
			if (firstPath != "" && firstPath.substring(0, firstPath.lastIndexOf(".")).equals(correctPath)) {
				preferences.putString(PREF_DEFAULT, "first_path", path);
			}
			if (secondPath != "" && secondPath.substring(0, secondPath.lastIndexOf(".")).equals(correctPath)) {
				preferences.putString(PREF_DEFAULT, "second_path", path);
			}
			if (thirdPath != "" && thirdPath.substring(0, thirdPath.lastIndexOf(".")).equals(correctPath)) {
				preferences.putString(PREF_DEFAULT, "third_path", path);
			}
			if (forthPath != "" && forthPath.substring(0, forthPath.lastIndexOf(".")).equals(correctPath)) {
				preferences.putString(PREF_DEFAULT, "fouth_path", path);
			}
			if (fifthPath != "" && fifthPath.substring(0, fifthPath.lastIndexOf(".")).equals(correctPath)) {
				preferences.putString(PREF_DEFAULT, "fifth_path", path);
			}
		}
		// Reload every slot from preferences, so the writes above and any clears made by click
		// handlers take effect.
		firstPath = preferences.getString(PREF_DEFAULT, "first_path", "");
		secondPath = preferences.getString(PREF_DEFAULT, "second_path", "");
		thirdPath = preferences.getString(PREF_DEFAULT, "third_path", "");
		forthPath = preferences.getString(PREF_DEFAULT, "fouth_path", "");
		fifthPath = preferences.getString(PREF_DEFAULT, "fifth_path", "");
		int size = openedFiles.size();
		recentPaths.clear();
		// History paths are compared without extensions. For example, "/d/a.pdf" is stored as
		// "/d/a". The current path is added too, so its own tab is never pruned.
		for (int i = 0; i < size; i++) {
			recentPaths.add(openedFiles.get(i).getPath().substring(0, openedFiles.get(i).getPath().lastIndexOf(".")));
		}
		if (!recentPaths.contains(path.substring(0, path.lastIndexOf(".")))) {
			recentPaths.add(path.substring(0, path.lastIndexOf(".")));
		}
		int len = 0;
		if (firstPath != "") {
			len = len + 1;
		}
		if (secondPath != "") {
			len = len + 1;
		}
		if (thirdPath != "") {
			len = len + 1;
		}
		if (forthPath != "") {
			len = len + 1;
		}
		if (fifthPath != "") {
			len = len + 1;
		}
		// With exactly two slots filled on a first open, only slot one is checked against history
		// and emptied if it is missing.
		if (len == 2) {
			if (firstOpen) {
				if (!recentPaths.contains(firstPath.substring(0, firstPath.lastIndexOf(".")))) {
					firstPath = "";
					preferences.putString(PREF_DEFAULT, "first_path", "");
				}
			}
		}
		if (firstOpen) {
			AppLog.info("firstOpen", "first_true");
		} else {
			AppLog.info("firstOpen", "first_false");
		}
		// Skip pruning while the document is newly opened, was just changed, or a tab was closed.
		// Otherwise, each slot whose file is missing from history is emptied.
		if (firstOpen || docChanged || needReOpen) {
			preferences.putBoolean(PREF_DEFAULT, "opend", false);
		} else {
			if (firstPath != "") {
				if (!recentPaths.contains(firstPath.substring(0, firstPath.lastIndexOf(".")))) {
					firstPath = "";
					preferences.putString(PREF_DEFAULT, "first_path", "");
				}
			}
			if (secondPath != "") {
				if (!recentPaths.contains(secondPath.substring(0, secondPath.lastIndexOf(".")))) {
					secondPath = "";
					preferences.putString(PREF_DEFAULT, "second_path", "");
				}
			}
			if (thirdPath != "") {
				if (!recentPaths.contains(thirdPath.substring(0, thirdPath.lastIndexOf(".")))) {
					thirdPath = "";
					preferences.putString(PREF_DEFAULT, "third_path", "");
				}
			}
			if (forthPath != "") {
				if (!recentPaths.contains(forthPath.substring(0, forthPath.lastIndexOf(".")))) {
					forthPath = "";
					preferences.putString(PREF_DEFAULT, "fouth_path", "");
				}
			}
			if (fifthPath != "") {
				if (!recentPaths.contains(fifthPath.substring(0, fifthPath.lastIndexOf(".")))) {
					fifthPath = "";
					preferences.putString(PREF_DEFAULT, "fifth_path", "");
				}
			}
		}
		// docChanged suppresses pruning for this one refresh only.
		docChanged = false;
		// Deduplicate by emptying the earlier slot when a later slot holds the same path, so the
		// copy nearer the back survives. For example, A,B,A,"","" becomes "",B,A,"","".
		if (firstPath.equals(secondPath) || firstPath.equals(thirdPath) || firstPath.equals(forthPath) || firstPath.equals(fifthPath)) {
			preferences.putString(PREF_DEFAULT, "first_path", "");
			firstPath = "";
		}
		if (secondPath.equals(thirdPath) || secondPath.equals(forthPath) || secondPath.equals(fifthPath)) {
			preferences.putString(PREF_DEFAULT, "second_path", "");
			secondPath = "";
		}
		if (thirdPath.equals(forthPath) || thirdPath.equals(fifthPath)) {
			preferences.putString(PREF_DEFAULT, "third_path", "");
			thirdPath = "";
		}
		// For the fourth and fifth slots, only the in-memory field is emptied here.
		if (forthPath.equals(fifthPath)) {
			String deleteForthName = preferences.getString(PREF_DEFAULT, "fouth_path", "");
			forthPath = "";
		}
		ArrayList<String> al = new ArrayList<String>();
		ArrayList<String> tempListTwo = new ArrayList<String>();
		al.add(0, firstPath);
		al.add(1, secondPath);
		al.add(2, thirdPath);
		al.add(3, forthPath);
		al.add(4, fifthPath);
		int temp = 0;
		// tempListTwo keeps the non-empty slots in slot order, and temp counts them.
		for (String temps : al) {
			if (!temps.equals("")) {
				temp = temp + 1;
				tempListTwo.add(temps);
			}
		}
		// Runs when the shown document's tab was closed. If tabs remain and the closed tab's path
		// equals path, the history entry matching the first remaining slot is opened on the main
		// handler. If the paths differ, the method redraws once more without reopening. With no
		// tabs left, the reader's document is closed.
		if (needReOpen) {
			int number = 0;
			if (tempListTwo.size() >= 1) {
				if (oldPath.equals(path)) {
					number = openedFiles.size();
					for (int i = 0; i < number; i++) {
						// The comparison is exact against history paths, with extensions kept, so
						// a slot that matches no history item opens nothing.
						if (openedFiles.get(i).getPath().equals(tempListTwo.get(0))) {
							reopening = true;
							final int fileId = i;
							AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
								@Override
								public void run() {
									AppLog.info("file_path", openedFiles.get(fileId).getPath());
									reader.openDocument(openedFiles.get(fileId).getPath());
								}
							});
						}
					}
				} else {
					refreshTabs(false, path, "", false);
				}
			} else {
				reader.closeDocument(reader.getReaderView().getDocument().getFileId());
				reopening = false;
			}

		}
		// The strip is rebuilt from scratch on each call, so every listener below is recreated
		// with the current path captured.
		tabContainer.removeAllViews();

		int lastIndex = temp - 1;
		// Tabs are added from the last non-empty slot down to slot one, so slot one (the newest
		// path) is added last. The tab added first gets the outer margins.
		for (int i = lastIndex; i >= 0; i--) {
			String ss = tempListTwo.get(i);
			View tabItem = null;
			tabItem = View.inflate(context, R.layout._50400_rd_multiple_tabview, null);
			// Zero width with weight 1 splits the strip's width equally among the tabs.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			RelativeLayout.LayoutParams par2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			tabItem.setLayoutParams(params);

			ImageView closeIcon = (ImageView) tabItem.findViewById(R.id.multiple_tabview_ig_close);
			RelativeLayout rl11 = (RelativeLayout) tabItem.findViewById(R.id.multiple_rl_ig_close);

			TextView nameText = (TextView) tabItem.findViewById(R.id.multiple_tabview_tv_name);
			TextView tv11 = (TextView) tabItem.findViewById(R.id.multiple_tabview_tv);
			TextView tv3 = (TextView) tabItem.findViewById(R.id.multiple_tabview_tv1);
			TextView tv4 = (TextView) tabItem.findViewById(R.id.multiple_tabview_tv2);
			RelativeLayout rl3 = (RelativeLayout) tabItem.findViewById(R.id._feature_rd_multiple_tab_rl);
			RelativeLayout rl4 = (RelativeLayout) tabItem.findViewById(R.id._feature_rd_multiple_tab_rl1);
			String currentFileName = new String();
			// The tab for the current path gets the highlight colours only when more than one tab
			// exists.
			if (ss.equals(path) && temp > 1) {
				closeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable._feature_rd_multiple_tab_close));
				rl4.setBackgroundColor(Color.parseColor("#C3C3C3"));
				nameText.setBackgroundColor(Color.parseColor("#E5E5E5"));
				closeIcon.setBackgroundColor(Color.parseColor("#E5E5E5"));
				rl11.setBackgroundColor(Color.parseColor("#E5E5E5"));
				tv11.setBackgroundColor(Color.parseColor("#E5E5E5"));
				tv3.setBackgroundColor(Color.parseColor("#E5E5E5"));
				tv4.setBackgroundColor(Color.parseColor("#E5E5E5"));
			}
			// A lone tab has no close icon and uses the plain background, though its close area
			// still has a click listener.
			if (temp == 1) {
				closeIcon.setImageDrawable(null);
				rl4.setBackgroundColor(Color.parseColor("#FAFAFA"));
				nameText.setBackgroundColor(Color.parseColor("#FAFAFA"));
				closeIcon.setBackgroundColor(Color.parseColor("#FAFAFA"));
				rl11.setBackgroundColor(Color.parseColor("#FAFAFA"));
				tv11.setBackgroundColor(Color.parseColor("#FAFAFA"));
				tv3.setBackgroundColor(Color.parseColor("#FAFAFA"));
				tv4.setBackgroundColor(Color.parseColor("#FAFAFA"));
			}
			if (i == lastIndex) {
				par2.setMargins(2, 2, 2, 0);
				rl3.setLayoutParams(par2);
			}
			tabContainer.addView(tabItem);
			final String entryPath = ss;
			closeIcon.setEnabled(true);
			rl11.setEnabled(true);
			// Both close targets do the same thing. entryPath is compared by reference with each
			// slot field, that slot's preference is overwritten, and refreshTabs runs. needReOpen
			// is true only if the closed tab shows the reader's current document.
			rl11.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						String closePath = AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().displayName;
						if (entryPath == firstPath) {
							preferences.putString(PREF_DEFAULT, "first_path", null);
							if (entryPath.equals(closePath)) {
								refreshTabs(true, path, entryPath, false);
							} else {
								refreshTabs(false, path, entryPath, false);
							}
						}
						if (entryPath == secondPath) {
							preferences.putString(PREF_DEFAULT, "second_path", null);
							closePath = AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().displayName;
							if (entryPath.equals(closePath)) {
								refreshTabs(true, path, entryPath, false);
							} else {
								refreshTabs(false, path, entryPath, false);
							}
						}
						if (entryPath == thirdPath) {
							preferences.putString(PREF_DEFAULT, "third_path", null);
							closePath = AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().displayName;
							if (entryPath.equals(closePath)) {
								refreshTabs(true, path, entryPath, false);
							} else {
								refreshTabs(false, path, entryPath, false);
							}
						}
						if (entryPath == forthPath) {
							preferences.putString(PREF_DEFAULT, "fouth_path", null);
							closePath = AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().displayName;
							if (entryPath.equals(closePath)) {
								refreshTabs(true, path, entryPath, false);
							} else {
								refreshTabs(false, path, entryPath, false);
							}
						}
						if (entryPath == fifthPath) {
							preferences.putString(PREF_DEFAULT, "fifth_path", null);
							closePath = AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().displayName;
							if (entryPath.equals(closePath)) {
								refreshTabs(true, path, entryPath, false);
							} else {
								refreshTabs(false, path, entryPath, false);
							}
						}
					} catch (Exception e) {
						// Any failure, such as no document being open, is logged and shown as a
						// toast instead of being thrown.
						LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
						AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_loadings));
						e.printStackTrace();
					}
				}
			});
			closeIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (entryPath == firstPath) {
							preferences.putString(PREF_DEFAULT, "first_path", null);
							String closePath = AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().displayName;
							if (entryPath.equals(closePath)) {
								refreshTabs(true, path, entryPath, false);
							} else {
								refreshTabs(false, path, entryPath, false);
							}
						}
						if (entryPath == secondPath) {
							preferences.putString(PREF_DEFAULT, "second_path", null);
							String closePath = AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().displayName;
							if (entryPath.equals(closePath)) {
								refreshTabs(true, path, entryPath, false);
							} else {
								refreshTabs(false, path, entryPath, false);
							}
						}
						if (entryPath == thirdPath) {
							preferences.putString(PREF_DEFAULT, "third_path", null);
							String closePath = AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().displayName;
							if (entryPath.equals(closePath)) {
								refreshTabs(true, path, entryPath, false);
							} else {
								refreshTabs(false, path, entryPath, false);
							}
						}
						if (entryPath == forthPath) {
							preferences.putString(PREF_DEFAULT, "fouth_path", null);
							String closePath = AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().displayName;
							if (entryPath.equals(closePath)) {
								refreshTabs(true, path, entryPath, false);
							} else {
								refreshTabs(false, path, entryPath, false);
							}
						}
						if (entryPath == fifthPath) {
							preferences.putString(PREF_DEFAULT, "fifth_path", null);
							String closePath = AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().displayName;
							if (entryPath.equals(closePath)) {
								refreshTabs(true, path, entryPath, false);
							} else {
								refreshTabs(false, path, entryPath, false);
							}
						}
					} catch (Exception e) {
						LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
						AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_loadings));
						e.printStackTrace();
					}
				}
			});
			nameText.setEnabled(true);
			// Opens the tapped path only when it is still present in a slot. reopening and
			// skipReload then stop the open events from writing it into slot one, so tab order is
			// unchanged.
			nameText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						ArrayList<String> al = new ArrayList<String>();
						if (firstPath != "") {
							al.add(firstPath);
						}
						if (secondPath != "") {
							al.add(secondPath);
						}
						if (thirdPath != "") {
							al.add(thirdPath);
						}
						if (forthPath != "") {
							al.add(forthPath);
						}
						if (fifthPath != "") {
							al.add(fifthPath);
						}
						int len = al.size();
						String[] pathName = new String[len];
						for (int i = 0; i < len; i++) {
							pathName[i] = al.get(i);
							if (entryPath.equals(pathName[i])) {
								reader.openDocument(entryPath);
							}
						}
						// The redraw uses path as captured when the strip was built, not the
						// tapped path.
						reopening = true;
						skipReload = true;
						refreshTabs(false, path, "", false);
					} catch (Exception e) {
						LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
						e.printStackTrace();
						AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_loadings));
					}
				}
			});
			// The label is the text after the last '/'. For example, "/docs/a.pdf" shows "a.pdf",
			// and a path without '/' is shown whole.
			final int endIndex = ss.lastIndexOf("/");
			final int length = ss.length();
			String shorterSs = ss.substring(endIndex + 1, length);
			nameText.setText(shorterSs);
		}
		// The content view is reset and the item is removed and re-added at center, so the toolbar
		// holds the rebuilt strip.
		tabBarItem.setContentView(null);
		tabBarItem.setContentView(fatherView);
		toolBar.removeItem(tabBarItem);
		toolBar.addItem(tabBarItem, ITB_BaseBar.TB_Position.Position_CENTER);
	}
}
