/*
 * Drives the document reading screen. The constructor builds the tool manager, document manager,
 * document view and main frame, and activity lifecycle, key, menu and configuration events are
 * routed through registered listeners and then the global event manager. Opening runs openDocument
 * or openDescriptor, then loadDocument (with an optional cloud check), then prepareAndOpen.
 * prepareAndOpen loads history on a worker thread and re-enters itself on the main handler before
 * asking the document manager to open. Closing runs requestCloseDocument or closeCurrent, then
 * closeDocument, whose callback clears currentDescriptor and docInfo. Restore-last-document state
 * lives in preferences as a path plus an interaction flag: set on open, flagged on touch, cleared
 * on close.
 */
package com.ralderia.read.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.DialogManager;
import com.ralderia.app.common.HistoryManager;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.common.DocumentGateway;
import com.ralderia.app.event.AbstractDocumentListener;
import com.ralderia.app.event.ActionCallback;
import com.ralderia.app.event.ActionListener;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.app.event.NoopActionCallback;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.config.AppConfig;
import com.ralderia.utils.DebugLog;
import com.ralderia.doc.DocView;
import com.ralderia.doc.DocumentManager;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.ToolManager;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.home.cloud.CloudFileBrowser;
import com.ralderia.home.cloud.CloudManager;
import com.ralderia.read.ReadStateListener;
import com.ralderia.read.ReaderCore;
import com.ralderia.read.ReaderHost;
import com.ralderia.screenshot.ScreenshotListener;
import com.ralderia.screenshot.ScreenshotMonitor;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.selectfile.SelectFileView;
import com.ralderia.view.dialog.base.RateDialog;
import com.ralderia.view.event.ViewEvent;
import com.ralderia.view.propertybar.imp.PropertyBarImp;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class DocumentReadController implements ActionListener, ReaderCore {
	/**
	 * Set to true before each cloud-browser prepare and cleared the first time its failure
	 * runnable runs, so the account-mismatch toast appears at most once per load.
	 */
	boolean cloudFirstCall = true;

	private String language;
	/**
	 * Read mode reported to page listeners: 1 by default, 2 when the page layout mode is 3.
	 * setReadMode changes it with notification; resetView changes it silently.
	 */
	private int displayMode = 1;

	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;

	/**
	 * Settings of the document being opened or shown, or null when none. Open and close paths
	 * compare its filePath with their argument to decide whether the progress dialog, activity
	 * finish and state reset apply to them.
	 */
	private DocumentSettings currentDescriptor;
	/**
	 * History entry for the current document. prepareAndOpen treats null as "not loaded yet" and
	 * fetches it off the main thread, so setting it to null forces a fresh lookup on the next
	 * open.
	 */
	private HistoryManager.HistoryItem docInfo;

	private String password = null;
	/**
	 * Chooses between the first-prompt and the wrong-password message. It becomes true after a
	 * prompt is shown for error 5, and is cleared on a successful open, on any other error and
	 * when the prompt is cancelled.
	 */
	private boolean passwordWrong = false;
	private CommonDialog passwordDialog = null;

	/**
	 * Preference file and keys for restoring the last document: the stored path string and an int
	 * flag that becomes 1 once the user touches that document. A restore happens only when both
	 * are set and the file still exists.
	 */
	String prefName = "db_name_read";
	String keyRestoreDoc = "db_key_restore_doc";
	String keyRestoreInteract = "db_key_restore_doc_interact";

	/**
	 * Fans each activity event out to eventListeners first and then to the global event manager.
	 * In the boolean callbacks, the first listener that vetoes the menu or consumes the key ends
	 * the chain, so later listeners and the event manager never see it.
	 */
	ActivityListener activityCallbacks = new DefaultActivityListener() {

		@Override
		public void onConfigurationChanged(Activity act, Configuration config) {
			for (ActivityListener listener : eventListeners)
				listener.onConfigurationChanged(act, config);

			AppCore.getInstance().getEventManager().onConfigurationChanged(act, config);
		}

		@Override
		public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
			for (ActivityListener listener : eventListeners)
				listener.onActivityResult(act, requestCode, resultCode, data);

			AppCore.getInstance().getEventManager().onActivityResult(act, requestCode, resultCode, data);
		}

		@Override
		public boolean onPrepareOptionsMenu(android.app.Activity act) {
			for (ActivityListener listener : eventListeners)
				if (!listener.onPrepareOptionsMenu(act))
					return false;

			if (!AppCore.getInstance().getEventManager().onPrepareOptionsMenu(act))
				return false;

			return true;
		}

		@Override
		public boolean onKeyDown(android.app.Activity act, int keyCode, android.view.KeyEvent event) {
			for (ActivityListener listener : eventListeners)
				if (listener.onKeyDown(act, keyCode, event))
					return true;

			if (AppCore.getInstance().getEventManager().onKeyDown(act, keyCode, event))
				return true;

			return false;
		}

		@Override
		public void onKeyboardChange(boolean showing, int keyboardHeight) {
			for (ActivityListener listener : eventListeners)
				listener.onKeyboardChange(showing, keyboardHeight);

			AppCore.getInstance().getEventManager().onKeyboardChange(showing, keyboardHeight);
		}

		@Override
		public void onLanguageChanged(Activity act) {
			for (ActivityListener listener : eventListeners)
				listener.onLanguageChanged(act);

			AppCore.getInstance().getEventManager().onLanguageChanged(act);
		}

		// User interaction skips the registered listeners and goes only to the event manager.
		@Override
		public void onUserInteraction(Activity act) {
			AppCore.getInstance().getEventManager().onUserInteraction(act);
		}
	};

	/**
	 * Added as an action callback in initialize. When invoked, it deselects the current
	 * annotation, but only while the property bar is on screen; with no view or document it does
	 * nothing.
	 */
	ActionCallback annotListener = new NoopActionCallback() {
		@Override
		public void invoke() {
			if (docView == null)
				return;

			if (docView.getDocument() != null) {
				if (docView.getDocument().getCurrentAnnot() != null) {
					if (PropertyBarImp.getInstance().isShowing()) {
						docView.getDocument().setCurrentAnnot(null, true);
					}
				}
			}
		}
	};
	/**
	 * Obtained and started in onCreate and stopped in onDestroy. Its listener only logs one
	 * statistics event per screenshot and does not touch the document.
	 */
	private ScreenshotMonitor screenshotMonitor;
	private ScreenshotListener screenshotListener = new ScreenshotListener() {
		@Override
		public void onScreenshot(String path) {
			Statistics.getInstance().logEvent(AppCore.getInstance().getAppContext(), "VIEWDOC_SCREENSHOT");
		}
	};

	/**
	 * Lifecycle listeners get activity phase calls, page listeners get read-mode changes from
	 * setReadMode, and event listeners get forwarded key, menu, result and configuration events
	 * through activityCallbacks. Nothing filters duplicates, so a listener added twice is called
	 * twice.
	 */
	private ArrayList<LifecycleListener> lifecycleListeners = new ArrayList<LifecycleListener>();
	private ArrayList<ReadStateListener> pageListeners = new ArrayList<ReadStateListener>();
	private ArrayList<ActivityListener> eventListeners = new ArrayList<ActivityListener>();

	private Context appContext;
	private ToolManager docManager;
	private DocumentManager fileManager;
	private DocView docView;
	private ReadMainFrame readView;

	/**
	 * Builds the collaborators with this controller as their owner and puts the document view's
	 * container into the frame; the frame's boolean is true on non-tablet displays. Nothing is
	 * registered with the event manager until initialize runs.
	 */
	public DocumentReadController() {
		appContext = AppCore.getInstance().getAppContext();
		docManager = ToolManager.ToolManagerFactory.create(this);
		fileManager = DocumentManager.DocumentManagerFactory.create(this);
		docView = DocView.DocViewFactory.create(this, appContext);
		readView = new ReadMainFrame(appContext, !AppCore.getInstance().getDisplay().isTablet());
		readView.addDocView(docView.getContainer());
	}

	@Override
	public void initialize() {
		// Meant to run once after construction. Each call adds another set of settings, lifecycle,
		// document, touch and state listeners, so a second call would double every callback.
		readView.initToolbars();

		AppCore.getInstance().getEventManager().registerController(this);

		AppCore.getInstance().getEventManager().addActionCallback(annotListener);

		// AppConfig.IS_ENABLED mirrors the auto-save setting and decides, in onSaveState,
		// onDestroy and the close prompts, whether edits are written without asking. The listener
		// below re-syncs it whenever setting id 1 changes.
		AppConfig.IS_ENABLED = AppCore.getInstance().getSettings().isDocAutoSave();
		AppCore.getInstance().getSettings().addChangeListener(new PreferenceSettings.SettingChangeListener() {
			@Override
			public void onSettingChanged(int id, Object key, Object value) {
				if (id == 1) {
					if (AppConfig.IS_ENABLED != AppCore.getInstance().getSettings().isDocAutoSave())
						AppConfig.IS_ENABLED = AppCore.getInstance().getSettings().isDocAutoSave();
				}
			}
		});

		// When the home main activity is created with restore enabled, the stored document is
		// reopened if its path is non-empty, the file exists and the interaction flag is above 0.
		// Posting to the main handler runs the open after onActivityCreate has returned.
		AppCore.getInstance().getHomeModule().addLifecycleListener(new ActivityLifecycleAdapter() {
			@Override
			public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
				if (activity == AppCore.getInstance().getHomeModule().getMainActivity() && AppCore
						.getInstance().getSettings().isRestoreLastDocument()) {
					final String restoreDocStr = AppCore.getInstance().getPreferences()
							.getString(prefName, keyRestoreDoc, "");
					int restoreDocInteract = AppCore.getInstance().getPreferences()
							.getInt(prefName, keyRestoreInteract, 0);

					if (restoreDocStr.length() > 0 && AppFileUtil.isFileExist(restoreDocStr)
							&& restoreDocInteract > 0)
						AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								AppCore.getInstance().getHomeModule().openDocument(restoreDocStr);
							}
						});
				}
			}
		});

		// lastPath remembers the display name of the last closed document. On close, history is
		// saved under the save-as target (owner) when one was chosen, otherwise under the display
		// name, together with the view's current state.
		AppCore.getInstance().getEventManager().addDocListener(new DocListenerAdapter() {
			String lastPath = "";

			@Override
			public void onDocClosed(DM_Document doc) {
				if (doc != null) {
					lastPath = doc.getFileDescriptor().displayName;
					HistoryManager.HistoryItem fileInfo = new HistoryManager.HistoryItem(
							doc.getFileDescriptor().owner != null
									? doc.getFileDescriptor().owner
									: doc.getFileDescriptor().displayName,
							doc.getDocumentInfo().author,
							doc.getDocumentInfo().subject,
							doc.getDocumentInfo().keywords,
							doc.getDocumentInfo().creator, docView.getViewState());
					AppCore.getInstance().getHistoryManager().saveHistory(true, fileInfo, doc.getFileDescriptor());
				}
			}

			@Override
			public void onPageAdded(DM_Document doc, int index) {
				// Pages added to the same document that was last closed are ignored. For a
				// different document, if the stored restore path equals the last closed path, the
				// entry moves to this document, or is cleared when this document's file is
				// missing. Example: restore path "a.pdf" was last closed and pages arrive for
				// existing "b.pdf", so the stored path becomes "b.pdf".
				if (lastPath == null || lastPath.equals(doc.getFileDescriptor().displayName))
					return;

				String restoreDocStr = AppCore.getInstance().getPreferences()
						.getString(prefName, keyRestoreDoc, "");

				if (restoreDocStr.length() > 0 && AppFileUtil.isFileExist(restoreDocStr) && restoreDocStr
						.equals(lastPath)) {
					if (doc.getFileDescriptor().displayName != null
							&& AppFileUtil.isFileExist(doc.getFileDescriptor().displayName)) {
						AppCore.getInstance().getPreferences()
								.putString(prefName, keyRestoreDoc, doc.getFileDescriptor().displayName);
					} else
						AppCore.getInstance().getPreferences().putString(prefName, keyRestoreDoc, "");
				}
			}
		});

		docView.addTouchListener(new DocView.TouchListener() {

			@Override
			public void onTouchDown(MotionEvent e) {

				// Every touch-down on the document that is stored for restore sets the interaction
				// flag to 1, which canRestoreLastDocument and the home-start hook require. Each
				// early return covers a case with nothing to flag: no stored path, a missing file,
				// no document, or no name.
				String restoreDocStr = AppCore.getInstance().getPreferences()
						.getString(prefName, keyRestoreDoc, "");
				if (restoreDocStr.length() <= 0)
					return;
				if (!AppFileUtil.isFileExist(restoreDocStr))
					return;

				DM_Document doc = docView.getDocument();
				if (doc == null)
					return;

				if (doc.getFileDescriptor() == null || doc.getFileDescriptor().displayName == null)
					return;

				if (doc.getFileDescriptor().displayName.equals(restoreDocStr))
					AppCore.getInstance().getPreferences().putInt(prefName, keyRestoreInteract, 1);
			}

			@Override
			public boolean onInterceptTouch(MotionEvent e) {
				// Both touch hooks return false, so this listener only observes and never takes
				// touches away from the view.
				return false;
			}

			@Override
			public boolean onConsumeTouch(MotionEvent e) {
				return false;
			}
		});

		// Whenever the view state changes, the panel button gets the red background while the menu
		// bar has items and the plain one when it is empty.
		AppCore.getInstance().getEventManager().addStateListener(new AbstractDocumentListener() {
			@Override
			public void onViewEvent(com.ralderia.view.panel.ViewCallback action) {
				if (readView.getMenuBar().getItemCount() > 0) {
					readView.setPanelButtonBackground(AppResource
							.getResourceId(AppResource.R2.drawable,
									"_50300_rd_bar_circle_red_bg_selector",
									R.drawable._50300_rd_bar_circle_red_bg_selector));
				} else {
					readView.setPanelButtonBackground(AppResource
							.getResourceId(AppResource.R2.drawable,
									"_30500_rd_bar_circle_bg_selector",
									R.drawable._30500_rd_bar_circle_bg_selector));
				}
			}

		});
	}

	/**
	 * Applies the same test as the home-start hook: the setting is on, the stored path is
	 * non-empty and exists, and the interaction flag is set. Example: a document opened but never
	 * touched keeps flag 0, so this returns false.
	 */
	@Override
	public boolean canRestoreLastDocument() {
		if (AppCore.getInstance().getSettings().isRestoreLastDocument()) {
			final String restoreDocStr = AppCore.getInstance().getPreferences()
					.getString(prefName, keyRestoreDoc, "");
			int restoreDocInteract = AppCore.getInstance().getPreferences()
					.getInt(prefName, keyRestoreInteract, 0);

			if (restoreDocStr.length() > 0 && AppFileUtil.isFileExist(restoreDocStr)
					&& restoreDocInteract > 0)
				return true;
		}

		return false;
	}

	public void placeholder() {
	}

	/**
	 * Never consumes the event; it always answers false.
	 */
	public boolean onTouch(MotionEvent ev) {
		placeholder();
		return false;
	}

	/**
	 * Each register and unregister method always returns true. Removing a listener that was never
	 * added leaves the list unchanged.
	 */
	@Override
	public boolean registerActivityListener(LifecycleListener listener) {
		lifecycleListeners.add(listener);
		return true;
	}

	@Override
	public boolean unregisterActivityListener(LifecycleListener listener) {
		lifecycleListeners.remove(listener);
		return true;
	}

	@Override
	public boolean registerPageListener(ReadStateListener listener) {
		pageListeners.add(listener);
		return true;
	}

	@Override
	public boolean unregisterPageListener(ReadStateListener listener) {
		pageListeners.remove(listener);
		return true;
	}

	@Override
	public boolean registerKeyListener(ActivityListener listener) {
		eventListeners.add(listener);
		return true;
	}

	@Override
	public boolean unregisterKeyListener(ActivityListener listener) {
		eventListeners.remove(listener);
		return true;
	}

	/**
	 * getHost and getMainFrame return the same frame object.
	 */
	@Override
	public ReaderHost getHost() {
		return readView;
	}

	@Override
	public ToolManager getToolManager() {
		return docManager;
	}

	@Override
	public DocView getReaderView() {
		return docView;
	}

	@Override
	public DocumentManager getDocModel() {
		return fileManager;
	}

	@Override
	public ReadMainFrame getMainFrame() {
		return readView;
	}

	@Override
	public int getReadMode() {
		return displayMode;
	}

	/**
	 * Resets event-manager state first, then notifies each page listener with the old and new
	 * mode, even when they are equal.
	 */
	@Override
	public void setReadMode(int mode) {
		AppCore.getInstance().getEventManager().resetState();

		int lastMode = displayMode;
		displayMode = mode;
		for (ReadStateListener listener : pageListeners)
			listener.onStateChanged(lastMode, displayMode);
	}

	/**
	 * Drops the cached history, so the next prepareAndOpen reloads it, and goes back to mode 1
	 * with listener notification.
	 */
	void resetDocument() {
		docInfo = null;
		setReadMode(1);
	}

	/**
	 * Assigns displayMode directly, so unlike setReadMode no page listener hears this change and
	 * event state is not reset.
	 */
	void resetView() {
		readView.refreshLayout();
		displayMode = 1;
	}

	@Override
	public void closeOnError(int pageIndex) {
		// Shows the generic error toast and then closes through closeCurrent, which never asks
		// whether to save.
		Toast.makeText(appContext,
				AppResource.getAppStringRes("error_unknow", R.string.error_unknow),
				Toast.LENGTH_LONG).show();
		closeCurrent();
	}

	// -------------------------------------------------------------- lifecycle
	// phases

	public void onCreate(Activity act, Bundle savedInstanceState) {
		// If the frame is still bound to a different activity, lifecycle listeners first get a
		// destroy call for it, so they release it before the switch.
		if (readView.getActivity() != null && readView.getActivity() != act)
			for (LifecycleListener listener : lifecycleListeners)
				listener.onActivityDestroy(readView.getActivity());

		// The language is captured only on the first create; onResume compares it with the current
		// locale to detect changes.
		if (language == null)
			language = act.getResources().getConfiguration().locale.getLanguage();

		readView.setActivity(act);

		for (LifecycleListener listener : lifecycleListeners)
			listener.onActivityCreate(act, savedInstanceState);
		// dismissProgress always nulls the field, so the next progress dialog is built against the
		// new activity rather than an old one.
		dismissProgress();

		// Any exception from screenshot monitoring is swallowed, so it cannot stop the activity
		// from being created.
		try {
			screenshotMonitor = ScreenshotMonitor.getInstance();
			screenshotMonitor.setListener(screenshotListener);
			screenshotMonitor.startMonitoring(readView.getActivity());
		} catch (Exception e) {
		}
	}

	public void onStart(Activity act) {
		readView.setActivity(act);
		// After setActivity, the frame may still hold another activity; in that case this phase is
		// ignored and the listeners are not called.
		if (readView.getActivity() != act)
			return;

		for (LifecycleListener listener : lifecycleListeners)
			listener.onActivityStart(act);
	}

	public void onPause(Activity act) {
		readView.setActivity(act);
		if (readView.getActivity() != act)
			return;

		for (LifecycleListener listener : lifecycleListeners)
			listener.onActivityPause(act);
	}

	public void onStop(Activity act) {
		readView.setActivity(act);
		if (readView.getActivity() != act)
			return;

		for (LifecycleListener listener : lifecycleListeners)
			listener.onActivityStop(act);
	}

	public void onResume(Activity act) {
		readView.setActivity(act);
		if (readView.getActivity() != act)
			return;

		for (LifecycleListener listener : lifecycleListeners)
			listener.onActivityResume(act);

		// A language change between pauses triggers one onLanguageChanged fan-out and updates the
		// stored language, so it fires once per change.
		String nowLanguage = act.getResources().getConfiguration().locale.getLanguage();
		if (!language.equals(nowLanguage)) {
			language = nowLanguage;
			activityCallbacks.onLanguageChanged(act);
		}

		readView.releaseBars();
	}

	protected void onSaveState(Activity act) {
		if (readView.getActivity() != act)
			return;

		for (LifecycleListener listener : lifecycleListeners)
			listener.onSaveState(act);

		// History is saved here only when the descriptor's encrypted flag is set, with
		// saveHistory's first argument false. With auto-save on, a modified and writable document
		// is also saved to its descriptor filePath.
		if (docView.getDocument() != null) {
			DM_Document.DocumentInfo info = docView.getDocument().getDocumentInfo();
			if (info != null && docView.getDocument().getFileDescriptor().encrypted == true) {
				HistoryManager.HistoryItem fileInfo = new HistoryManager.HistoryItem(
						docView.getDocument().getFileDescriptor().displayName,
						info.author,
						info.subject,
						info.keywords, info.creator, docView.getViewState());

				AppCore.getInstance().getHistoryManager().saveHistory(false, fileInfo, fileInfo.getDocument());
			}

			if (AppConfig.IS_ENABLED) {
				if (docView.getDocument().isModified() && docView.getDocument().canModifyFile()) {
					fileManager.saveDocument(docView.getDocument().getFileDescriptor().filePath,
							null);
				}
			}
		}
	}

	protected void onDestroy(Activity act) {
		// Events from any activity other than the bound one are ignored.
		if (readView.getActivity() != act)
			return;

		for (LifecycleListener listener : lifecycleListeners)
			listener.onActivityDestroy(act);

		if (currentDescriptor != null) {
			// With auto-save off, the modified flag is cleared first, so commitChanges skips its
			// fallback save-as and closes without keeping edits.
			if (AppConfig.IS_ENABLED == false && docView.getDocument() != null) {
				docView.getDocument().setModified(false);
			}
			commitChanges();
		}

		screenshotMonitor.stopMonitoring();
		readView.setActivity(null);
	}

	/**
	 * Forwards only results that belong to the bound activity.
	 */
	protected void onActivityResult2(Activity act, int request, int result, Intent data) {
		if (readView.getActivity() != act)
			return;

		activityCallbacks.onActivityResult(act, request, result, data);
	}

	// ------------------------------------------------------------------ events

	public void onConfigurationChanged2(Activity act, Configuration config) {
		if (readView.getActivity() != act)
			return;

		activityCallbacks.onConfigurationChanged(act, config);
	}

	/**
	 * Order matters: forwarded listeners get the key first. A first back press (repeat count 0) in
	 * a read activity whose getIsOuterOpen is true returns false and leaves the key to the system.
	 * In every other activity, and in that one when getIsOuterOpen is false, it requests a close
	 * and consumes the key. Only then are volume keys tried.
	 */
	public boolean onKeyDown2(Activity act, int keyCode, KeyEvent event) {
		if (readView.getActivity() != act)
			return false;

		if (activityCallbacks.onKeyDown(act, keyCode, event))
			return true;

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (act instanceof RD_ReadActivity) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					if (((RD_ReadActivity) act).getIsOuterOpen())
						return false;
				}
			} else {
				requestCloseDocument();
				return true;
			}
		}

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			requestCloseDocument();
			return true;
		}
		if (handleVolumeKey(act, keyCode, event))
			return true;

		return false;
	}

	/**
	 * Key-ups for the volume keys are consumed under the same settings as the key-downs, so a
	 * handled press never reaches the system as a half event.
	 */
	public boolean onKeyUp(Activity act, int keyCode, KeyEvent event) {
		if (readView.getActivity() != act)
			return false;

		if (handleVolumeKeyUp(act, keyCode, event))
			return true;

		return false;
	}

	/**
	 * Returns false, so the menu is not shown, when no document is open or any listener or the
	 * event manager vetoes it.
	 */
	public boolean onPrepareOptionsMenu2(Activity act, Menu m) {
		if (readView.getActivity() != act)
			return false;
		if (docView.getDocument() == null) {
			return false;
		}

		if (!activityCallbacks.onPrepareOptionsMenu(act))
			return false;

		return true;
	}

	// -------------------------------------------------------------- interface
	// ActionListener

	@Override
	public void perform() {
		// Always ends by resetting event-manager state. Only when the shown document matches
		// currentDescriptor and no progress dialog, mask or property bar is up while the toolbars
		// are visible does it first clear the selection, and then only if the frame is unlocked.
		if (docView.getDocument() != null
				&& currentDescriptor != null
				&& currentDescriptor == docView.getDocument().getFileDescriptor()
				&& (progressDialog == null || !progressDialog.isShowing())
				&& !readView.isMaskShowing()
				&& !readView.getPropertyBar().isShowing()
				&& readView.isToolbarsVisible()) {
			if (readView.isUnlocked())
				readView.clearSelection();
			AppCore.getInstance().getEventManager().resetState();
		} else {
			AppCore.getInstance().getEventManager().resetState();
		}
	}

	// ---------------------------------------------------------------------- UI
	// callbacks

	private DocView.ViewState createOpenOptions() {
		// Starts from a default ViewState and applies the page-layout setting only when it is
		// positive; 0 or less keeps the ViewState default.
		DocView.ViewState options = new DocView.ViewState();
		int layoutMode = AppCore.getInstance().getSettings().getPageLayoutMode();

		if (layoutMode > 0)
			options.layoutMode = layoutMode;

		return options;
	}

	/**
	 * Builds a fresh history entry for a path that has no saved history and gives it the default
	 * open options.
	 */
	private HistoryManager.HistoryItem createFileInfo(String filePath) {
		HistoryManager.HistoryItem fileInfo = new HistoryManager.HistoryItem(filePath);
		fileInfo.setDisplayState(createOpenOptions());
		return fileInfo;
	}

	@Override
	public void requestCloseDocument() {
		// Without an activity there is no way to show a prompt, so the document is closed
		// directly.
		if (readView.getActivity() == null) {
			closeCurrent();
			return;
		}

		// The active tool and the selected annotation are released before the modified flag is
		// read.
		if (docManager.getActiveTool() != null)
			docManager.activateTool(null);

		if (docView.getDocument() != null) {
			if (docView.getDocument().getCurrentAnnot() != null)
				docView.getDocument().setCurrentAnnot(null, true);
		}

		// If current document is modified, ask user to save it.
		if (currentDescriptor != null && (readView.getActivity() != null)) {
			// In all paths below, the descriptor's defaultMode tells the close how to treat edits:
			// MODE_ONE on save in place, MODE_TWO on save to the owner path, MODE_THREE on
			// discard.
			if (docView.getDocument() != null && docView.getDocument().isModified()) {
				final DM_Document doc = docView.getDocument();
				final DocumentSettings current = currentDescriptor;
				final String[] files;
				final boolean canModifyFile = docView.getDocument().canModifyFile();
				final boolean isSave = !docView.getDocument().canModifyFile();
				final boolean invalidSaveas = !docView.getDocument().canSaveAsFile();

				// Edits are discarded without asking when the file can neither be written nor
				// saved as, or when saving is not permitted.
				if ((isSave && invalidSaveas) || !AppCore.getInstance().getRDPermissions().isSaveAllowed()) {
					doc.setModified(false);
					docView.getDocument().getFileDescriptor().defaultMode =
							DocumentSettings.MODE_THREE;
					closeCurrent();
					return;
				}

				// A share-review file that forbids adding annotations also closes with its edits
				// discarded.
				if (docView.getDocument().isShareReviewFile() && !doc.canAddAnnot()) {
					doc.setModified(false);
					doc.getFileDescriptor().defaultMode = DocumentSettings.MODE_THREE;
					closeCurrent();
					return;
				}

				// With auto-save on and a writable file, the document is saved in place without a
				// prompt.
				if (AppConfig.IS_ENABLED && canModifyFile) {
					doc.getFileDescriptor().defaultMode = DocumentSettings.MODE_ONE;
					closeCurrent();
					return;
				}

				// Three items (save, save as, discard) appear only for a writable file with
				// auto-save off; otherwise only save as and discard. The switch adds 1 in the
				// two-item case so indices match: tapping discard at which=1 becomes case 2.
				files = ((isSave == false) && (AppConfig.IS_ENABLED == false))
						? new String[]{
								AppResource.getAppStringRes("rv_back_save", R.string.rv_back_save),
								AppResource
										.getAppStringRes("rv_back_saveas", R.string.rv_back_saveas),
								AppResource.getAppStringRes("rv_back_discard_modify",
										R.string.rv_back_discard_modify)}
						: new String[]{
								AppResource
										.getAppStringRes("rv_back_saveas", R.string.rv_back_saveas),
								AppResource.getAppStringRes("rv_back_discard_modify",
										R.string.rv_back_discard_modify)};

				AlertDialog.Builder option = new AlertDialog.Builder(readView.getActivity());
				option.setItems(files, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Case 0 saves in place and closes, case 1 opens the folder picker and
						// leaves the document open until a target is chosen, and case 2 discards
						// and closes.
						switch (which + ((isSave || AppConfig.IS_ENABLED) ? 1 : 0)) {
						case 0:
							doc.getFileDescriptor().defaultMode = DocumentSettings.MODE_ONE;
							closeCurrent();
							break;
						case 1:
							showFileBrowser(doc);
							break;
						case 2:
							doc.getFileDescriptor().defaultMode = DocumentSettings.MODE_THREE;
							doc.setModified(false);
							closeCurrent();
							break;
						}

						dialog.dismiss();
						alertDialog = null;
					}

					// Proposes a duplicate-free name in the chosen folder without its extension.
					// The extension is added after input: .ppdf for viewMode 2, .ofd for page 3,
					// otherwise .pdf. Example: folder "/sd/docs", input "report", viewMode 1 and
					// page 1 give "/sd/docs/report.pdf".
					void showSaveAsDialog(final String path) {
						String DefalutPath =
								path + "/" + AppFileUtil.getFileName(currentDescriptor.displayName);
						DefalutPath = AppFileUtil.getFileDuplicateName(DefalutPath);
						DefalutPath = AppFileUtil.getFileNameWithoutExt(DefalutPath);
						final CommonDialog dlg = new CommonDialog(readView.getActivity());
						// Characters matching this class are rejected in the name field, so the
						// typed name cannot add path separators or line breaks.
						dlg.setInvalidChars("[/\\:*?<>|\"\n\t]");
						dlg.setTitle(AppResource
								.getAppStringRes("fx_string_saveas", R.string.fx_string_saveas));
						dlg.getMessageView().setVisibility(View.GONE);
						dlg.getInputView().setText(DefalutPath);
						dlg.getInputView().selectAll();
						dlg.show();
						AppUtil.showSoftInput2(dlg.getInputView());

						dlg.getOkButton().setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								dlg.dismiss();
								String newFilePath = dlg.getInputView().getText().toString();
								String dstPath = path + "/" + newFilePath;
								if (current != null && current.viewMode == 2)
									dstPath += (".ppdf");
								else if (current != null && current.page == 3)
									dstPath += (".ofd");
								else
									dstPath += (".pdf");

								// An existing target goes through the replace warning. Otherwise
								// the owner is set to the target with MODE_TWO, and closeCurrent
								// writes the edits there.
								if (new File(dstPath).exists())
									showReplaceWarning(dstPath, path);
								else {
									doc.getFileDescriptor().defaultMode = DocumentSettings.MODE_TWO;
									doc.getFileDescriptor().owner = dstPath;

									closeCurrent();
								}
							}

						});
					}

					// OK keeps the MODE_TWO that showFileBrowser already set and only records the
					// target as owner before closing. Cancel returns to the name dialog for the
					// same folder.
					void showReplaceWarning(final String dstPath, final String path) {
						final CommonDialog dlg = new CommonDialog(readView.getActivity());
						dlg.setTitleId(R.string.fx_string_saveas);
						dlg.getMessageView().setText(R.string.fx_string_filereplace_warning);
						dlg.getInputView().setVisibility(View.GONE);
						dlg.show();

						dlg.getOkButton().setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dlg.dismiss();
								doc.getFileDescriptor().owner = dstPath;

								closeCurrent();
							}
						});
						dlg.getCancelButton().setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dlg.dismiss();
								showSaveAsDialog(path);
							}
						});
					}

					// Sets MODE_TWO before anything is picked. The browser lists readable,
					// non-hidden folders and .pdf files. Result 4 continues to the name dialog,
					// and every result dismisses the browser.
					void showFileBrowser(DM_Document document) {
						document.getFileDescriptor().defaultMode = DocumentSettings.MODE_TWO;
						final SelectFileView browser = new SelectFileView(readView.getActivity(), AppFileUtil.getSDPath());
						browser.setFileFilter(new FileFilter() {
							@Override
							public boolean accept(File f) {
								if (f.isHidden() || !f.canRead()) {
									return false;
								}
								if (!f.isFile()) {
									return true;
								}
								String name = f.getName().toLowerCase();
								return name.endsWith(".pdf");
							}
						});
						browser.setTitleText(AppResource
								.getAppStringRes("fx_string_saveas", R.string.fx_string_saveas));
						browser.setButtonMode(5L);
						browser.setCallback(new RateDialog.DialogCallback() {
							@Override
							public void onResult(long data) {
								if (data == 4) {
									String path = browser.getPath();
									showSaveAsDialog(path);
								}

								browser.dismiss();
							}

							@Override
							public void onBackClick() { /** empty body */ }
						});

						browser.showDialog();
					}
				});

				// Kept in alertDialog and cleared after a choice. A touch outside cancels it here
				// and leaves the document open and still modified.
				alertDialog = option.create();
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();
			} else {
				// An unmodified document closes in MODE_THREE, so nothing is written.
				if (docView.getDocument() != null)
					docView.getDocument().getFileDescriptor().defaultMode =
							DocumentSettings.MODE_THREE;
				closeCurrent();
			}

			return;
		}

		// With no descriptor, closeCurrent finishes the activity instead of closing a document.
		closeCurrent();
	}

	// -------------------------------------------------------------- interface
	// ReaderCore

	@Override
	public void closeDocument(String path) {
		// These public overloads never commit and pass no options.
		closeDocument(path, false, null);
	}

	@Override
	public void closeDocument(String path, boolean backup) {
		closeDocument(path, backup, null);
	}


	public int openDescriptor(DocumentSettings settings, boolean reload) {
		// Returns 9 when no activity is bound and 0 otherwise. Example: the same displayName is
		// already open and reload is false, so it returns 0 at once without reopening.
		if (readView.getActivity() == null)
			return 9;

		if (currentDescriptor != null && currentDescriptor.displayName
				.equals(settings.displayName) && !reload)
			return 0;

		// The current document is closed through commitChanges first, so read-only edits can be
		// kept by its fallback save-as before the new one loads.
		if (currentDescriptor != null)
			commitChanges();

		currentDescriptor = settings;
		loadDocument(currentDescriptor);
		return 0;
	}

	@Override
	public int openDocument(String path, boolean editable) {
		// Unlike the single-argument overload, this one closes the current document straight away,
		// without asking about edits.
		if (readView.getActivity() == null)
			return 9;

		if (currentDescriptor != null)
			closeDocument(currentDescriptor.filePath, false, null);

		// filePath is a random id that keys the document in the manager, while displayName holds
		// the real path; the editable flag is stored inverted in encrypted.
		currentDescriptor = new DocumentSettings();
		currentDescriptor.filePath = PdfUtil.randomUuid("");
		currentDescriptor.displayName = path;
		currentDescriptor.encrypted = !editable;
		currentDescriptor.page = 1;

		loadDocument(currentDescriptor);
		return 0;
	}

	@Override
	public int openDocument(String filePath) {
		// old captures the outgoing descriptor, because currentDescriptor is replaced before the
		// dialog callbacks below run.
		final DocumentSettings old = currentDescriptor;
		final DocumentSettings settings = new DocumentSettings();
		settings.filePath = PdfUtil.randomUuid("");
		settings.displayName = filePath;
		settings.encrypted = !AppFileUtil.isContentFile(filePath);
		settings.page = AppFileUtil.getFileType(filePath);

		// With nothing open, this goes through openDescriptor, which also checks for an activity.
		if (currentDescriptor == null)
			return openDescriptor(settings, false);

		if (readView.getActivity() == null)
			return 9;

		// Reopening the path already shown is a no-op that returns 0.
		if (currentDescriptor != null && currentDescriptor.displayName
				.equals(filePath))
			return 0;

		// The tool and annotation are released first so the modified check below is current.
		if (docManager.getActiveTool() != null)
			docManager.activateTool(null);

		if (docView.getDocument() != null) {
			if (docView.getDocument().getCurrentAnnot() != null)
				docView.getDocument().setCurrentAnnot(null, true);
		}

		if (docView.getDocument() != null && docView.getDocument().isModified()) {
			final DocumentSettings now = settings;
			final DM_Document doc = docView.getDocument();
			final String[] files;
			final boolean canModifyFile = docView.getDocument().canModifyFile();
			final boolean isSave = !docView.getDocument().canModifyFile();
			final boolean invalidSaveas = !docView.getDocument().canSaveAsFile();

			// The three automatic cases match those in requestCloseDocument, but each one closes
			// the old document and immediately loads the new one.
			if ((isSave && invalidSaveas) || !AppCore.getInstance().getRDPermissions().isSaveAllowed()) {
				doc.setModified(false);
				doc.getFileDescriptor().defaultMode = DocumentSettings.MODE_THREE;
				closeDocument(old.filePath, false, null);
				currentDescriptor = now;
				loadDocument(now);
			} else if (doc.isShareReviewFile() && !doc.canAddAnnot()) {
				doc.setModified(false);
				doc.getFileDescriptor().defaultMode = DocumentSettings.MODE_THREE;
				closeDocument(old.filePath, false, null);
				currentDescriptor = now;
				loadDocument(now);
			} else if (AppConfig.IS_ENABLED && canModifyFile) {
				doc.getFileDescriptor().defaultMode = DocumentSettings.MODE_ONE;
				closeDocument(old.filePath, false, null);
				currentDescriptor = now;
				loadDocument(now);
			} else {
				// currentDescriptor points to the new settings before prompting, so the later
				// closeDocument(old.filePath) skips its progress, state-clearing and finish branch
				// and leaves the new descriptor in place.
				currentDescriptor = settings;
				AlertDialog.Builder option = new AlertDialog.Builder(readView.getActivity());
				files = ((isSave == false) && (AppConfig.IS_ENABLED == false))
						? new String[]{
								AppResource.getAppStringRes("rv_back_save", R.string.rv_back_save),
								AppResource
										.getAppStringRes("rv_back_saveas", R.string.rv_back_saveas),
								AppResource.getAppStringRes("rv_back_discard_modify",
										R.string.rv_back_discard_modify)}
						: new String[]{
								AppResource
										.getAppStringRes("rv_back_saveas", R.string.rv_back_saveas),
								AppResource.getAppStringRes("rv_back_discard_modify",
										R.string.rv_back_discard_modify)};
				option.setItems(files, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which + ((isSave || AppConfig.IS_ENABLED) ? 1 : 0)) {
						case 0:
							doc.getFileDescriptor().defaultMode = DocumentSettings.MODE_ONE;
							closeDocument(old.filePath, false, null);
							loadDocument(now);
							break;
						case 1:
							showFileBrowser(doc);
							break;
						case 2:
							doc.getFileDescriptor().defaultMode = DocumentSettings.MODE_THREE;
							doc.setModified(false);
							closeDocument(old.filePath, false, null);
							loadDocument(now);
							break;
						}

						dialog.dismiss();
						alertDialog = null;
					}

					// Same name and target flow as on close, but every outcome then loads the new
					// document. Cancel here discards the edits and moves on.
					void showSaveAsDialog(final String path) {
						String DefalutPath = path
								+ "/"
								+ AppFileUtil.getFileName(currentDescriptor.displayName);
						DefalutPath = AppFileUtil.getFileDuplicateName(DefalutPath);
						DefalutPath = AppFileUtil.getFileNameWithoutExt(DefalutPath);
						final CommonDialog dlg = new CommonDialog(readView.getActivity());
						dlg.setInvalidChars("[/\\:*?<>|\"\n\t]");
						dlg.setTitle(AppResource
								.getAppStringRes("fx_string_saveas", R.string.fx_string_saveas));
						dlg.getMessageView().setVisibility(View.GONE);
						dlg.getInputView().setText(DefalutPath);
						dlg.getInputView().selectAll();
						dlg.show();
						AppUtil.showSoftInput2(dlg.getInputView());

						dlg.getOkButton().setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								dlg.dismiss();
								String newFilePath = dlg.getInputView().getText().toString();
								String dstPath = path + "/" + newFilePath;
								// The extension follows the outgoing document's descriptor: .ppdf
								// for viewMode 2, .ofd for page 3, otherwise .pdf.
								if (old != null && old.viewMode == 2)
									dstPath += (".ppdf");
								else if (old != null && old.page == 3)
									dstPath += (".ofd");
								else
									dstPath += (".pdf");

								if (new File(dstPath).exists())
									showReplaceWarning(dstPath, path);
								else {
									doc.getFileDescriptor().defaultMode = DocumentSettings.MODE_TWO;
									doc.getFileDescriptor().owner = dstPath;
									closeDocument(old.filePath, false, null);
									loadDocument(now);
								}
							}

						});
						dlg.getCancelButton().setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dlg.dismiss();
								doc.getFileDescriptor().defaultMode = DocumentSettings.MODE_THREE;
								doc.setModified(false);
								closeDocument(old.filePath, false, null);
								loadDocument(now);
							}
						});
						// Outside touches are disabled on each dialog in this flow, so the user
						// must pick a button and the switch to the new document always finishes.
						dlg.getDialog().setCanceledOnTouchOutside(false);
					}

					void showReplaceWarning(final String dstPath, final String path) {
						final CommonDialog dlg = new CommonDialog(readView.getActivity());
						dlg.setTitleId(R.string.fx_string_saveas);
						dlg.getMessageView().setText(R.string.fx_string_filereplace_warning);
						dlg.getInputView().setVisibility(View.GONE);
						dlg.show();

						dlg.getOkButton().setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dlg.dismiss();
								doc.getFileDescriptor().owner = dstPath;
								closeDocument(old.filePath, false, null);
								loadDocument(now);
							}
						});
						dlg.getCancelButton().setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dlg.dismiss();
								showSaveAsDialog(path);
							}
						});
						dlg.getDialog().setCanceledOnTouchOutside(false);
					}

					// Result 4 continues to the name dialog. Any other result discards the edits
					// and loads the new document, so leaving the picker still opens the requested
					// file.
					void showFileBrowser(DM_Document document) {
						document.getFileDescriptor().defaultMode = DocumentSettings.MODE_TWO;
						final SelectFileView browser = new SelectFileView(readView.getActivity(), AppFileUtil.getSDPath());
						browser.setFileFilter(new FileFilter() {
							@Override
							public boolean accept(File f) {
								if (f.isHidden() || !f.canRead()) {
									return false;
								}
								if (!f.isFile()) {
									return true;
								}
								String name = f.getName().toLowerCase();
								return name.endsWith(".pdf");
							}
						});
						browser.setTitleText(AppResource
								.getAppStringRes("fx_string_saveas", R.string.fx_string_saveas));
						browser.setButtonMode(5L);
						browser.setCallback(new RateDialog.DialogCallback() {
							@Override
							public void onResult(long data) {
								if (data == 4) {
									String path = browser.getPath();
									showSaveAsDialog(path);
									browser.dismiss();
								} else {
									doc.getFileDescriptor().defaultMode = DocumentSettings.MODE_THREE;
									doc.setModified(false);
									closeDocument(old.filePath, false, null);
									loadDocument(now);
								}
							}

							@Override
							public void onBackClick() { /** empty body */ }
						});

						browser.setCanceledOnTouchOutside(false);
						browser.showDialog();
					}
				});

				// Outside touches cannot cancel this menu either, so one of its choices always
				// runs.
				alertDialog = option.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			}

			// Returns 0 right away; the load itself completes later from a dialog choice.
			return 0;
		} else {
			// With no edits to save, the old document is closed and the new one is loaded at once.
			closeDocument(old.filePath, false, null);
			currentDescriptor = settings;
			loadDocument(currentDescriptor);
		}

		return 0;
	}

	// --------------------------------------------------------------- document
	// handling

	void commitChanges() {
		// Closes the current descriptor's document. A document that is opened, modified, not
		// writable in place but able to be saved as, and belongs to this descriptor gets a
		// fallback target when none was chosen (not MODE_TWO): a duplicate-free name in a fixed
		// folder under the SD path, so its edits are kept.
		DocumentSettings file = currentDescriptor;
		if (file != null) {
			DM_Document doc = docView.getDocument();
			if (doc != null && doc.isOpened() && doc.isModified() && !doc.canModifyFile()
					&& doc.canSaveAsFile() && doc.getFileDescriptor().filePath
					.equals(file.filePath)) {
				if (file.defaultMode != DocumentSettings.MODE_TWO) {
					String str = AppFileUtil.getSDPath() + "/Zaltero";
					String autoSavePath = AppFileUtil
							.getFileDuplicateName(str + "/" + AppFileUtil
									.getFileName(currentDescriptor.displayName));
					doc.getFileDescriptor().defaultMode = DocumentSettings.MODE_TWO;
					doc.getFileDescriptor().owner = autoSavePath;
				}
			}

			// The active tool and annotation are released before the close, so they are not left
			// pointing at a closed document.
			if (docManager.getActiveTool() != null)
				docManager.activateTool(null);

			if (docView.getDocument() != null) {
				if (docView.getDocument().getCurrentAnnot() != null)
					docView.getDocument().setCurrentAnnot(null, true);
			}

			closeDocument(file.filePath, false, null);
		}
	}

	private void closeCurrent() {
		// All dialogs held by the dialog manager are dismissed first, so none is left open over a
		// closing document.
		AppCore.getInstance().getDialogManager().dismissAll();

		if (currentDescriptor != null) {
			// The display path decides the cloud handling. Documents in either cloud temp folder
			// are synced through their module when modified, and the close runs in the sync
			// callback whatever its result. Other documents, or a missing module, close directly.
			if (currentDescriptor.displayName.contains("Zaltero/FxNet cloud/Tmp/全部文件")) {
				final CloudFileBrowser fxnetWrapper = (CloudFileBrowser) AppCore
						.getInstance().findModule("zaltero_cloud");

				final DM_Document doc = fileManager.findDocument(currentDescriptor.filePath);

				if (fxnetWrapper != null && doc != null && doc.isModified() == true) {
					final String path = currentDescriptor.filePath;
					fxnetWrapper.checkSyncBeforeOpen(doc, new DM_Event.EventCallback() {
						@Override
						public void onEvent(final DM_Event event, boolean result, int errCode,
								DM_Page page) {
							closeDocument(path, false, null);
						}
					});
				} else
					closeDocument(currentDescriptor.filePath, false, null);
			}else if (currentDescriptor.displayName.contains("Zaltero/Zaltero cloud/Tmp/")){
				final CloudManager fxnetWrapper = (CloudManager) AppCore
						.getInstance().findModule("cloud");
				final DM_Document doc = fileManager.findDocument(currentDescriptor.filePath);

				if (fxnetWrapper != null && doc != null && doc.isModified() == true) {
					final String path = currentDescriptor.filePath;
					fxnetWrapper.checkCloudSync(doc, new DM_Event.EventCallback() {
							@Override
							public void onEvent(final DM_Event event, boolean result, int errCode,
									DM_Page page) {
								closeDocument(path, false, null);
							}
						});
				} else
					closeDocument(currentDescriptor.filePath, false, null);

			}else
					closeDocument(currentDescriptor.filePath, false, null);
		} else {
			// With no descriptor, the progress dialog is dropped and the activity finishes.
			if (readView.getActivity() != null) {
				dismissProgress();
				readView.getActivity().finish();
			}
		}

	}

	void loadDocument(final DocumentSettings descriptor) {
		// Shows progress, then for documents in a cloud temp folder runs that module's check
		// before opening; if the module is not registered, it falls through to a direct
		// prepareAndOpen.
		readView.refreshLayout();

		LogUtil.log("fx_pdf_progressdialog", "打开文档的时候，progressdialog是否为空呢"+progressDialog);
		// This progress dialog is not cancelable, and its key listener consumes every key. Back
		// while it is showing dismisses it and requests a close; back when it is not showing
		// dismisses it and finishes the activity.
		if (progressDialog == null && readView.getActivity() != null) {
			progressDialog = new ProgressDialog(readView.getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (progressDialog != null && progressDialog.isShowing()) {
							if (readView != null && readView.getActivity() != null && !readView
									.getActivity().isFinishing()) {

								dismissProgress();
							}
							requestCloseDocument();
						} else {
							dismissProgress();
							readView.getActivity().finish();
						}
						return true;
					}
					return true;
				}
			});
		}
		LogUtil.log("fx_pdf_progressdialog", "打开文档的时候，descriptor"+descriptor);
		// The loading message is set only for the current descriptor and only while the dialog is
		// not yet showing.
		if (descriptor == currentDescriptor
				&& progressDialog != null
				&& !progressDialog.isShowing()) {
			progressDialog
					.setMessage(AppResource
							.getAppStringRes("fx_string_loading", R.string.fx_string_loading));
		}

		if (readView != null
				&& readView.getActivity() != null
				&& !readView.getActivity().isFinishing())
			showProgress(null);

		if (currentDescriptor.displayName.contains("Zaltero/FxNet cloud/Tmp/全部文件")) {
			CloudFileBrowser fxnetWrapper = (CloudFileBrowser) AppCore.getInstance()
					.findModule("zaltero_cloud");

			// Reset for each load, so the failure runnable below can show its account toast once
			// for this attempt.
			cloudFirstCall = true;

			if (fxnetWrapper != null) {
				fxnetWrapper.prepareDocument(descriptor, new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event event, boolean result, int errCode,
										DM_Page page) {
						// Success moves on to prepareAndOpen. On failure, a runnable on the main
						// thread shows the account toast (first call only, and only when not
						// logged in), then requests a close and finishes the activity.
						if (result) {
							prepareAndOpen(descriptor);
						} else {

							AppCore.getInstance().getThreadManager().postToMain(new Runnable() {
								@Override
								public void run() {
									LogUtil.log("fx_loginactivity", "打开云文档的时候调用了");
									if (cloudFirstCall) {
										cloudFirstCall = false;
										if (!AppCore.getInstance().getConnectAccount().isLoggedIn()) {
											AppCore.getInstance().getToast().showToast("您查看的云文档内容不属于当前账号，请切换到对应账号后继续阅读");
										}
									}

									requestCloseDocument();
									readView.getActivity().finish();
								}
							});
						}
					}
				});

				return;
			}
		}else if (currentDescriptor.displayName.contains("Zaltero/Zaltero cloud/Tmp/")) {
			CloudManager fxnetWrapper = (CloudManager) AppCore.getInstance().findModule("cloud");
			if (fxnetWrapper != null) {
				fxnetWrapper.checkCloudSync(descriptor,new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event event, boolean result, int errCode,
										DM_Page page) {
						if (result) {
							prepareAndOpen(descriptor);
						} else {

							// The toast is shown at once, while the close request is posted twice
							// in a row, so it runs only after two more main-loop turns.
							AppCore.getInstance().getThreadManager().postToMain(new Runnable() {
								@Override
								public void run() {
									AppCore.getInstance().getThreadManager().postToMain(new Runnable() {
										@Override
										public void run() {
											requestCloseDocument();
										}
									});
								}
							});
							AppCore.getInstance().getToast().showToast("您打开的是云文档，请您先登录");
						}
					}
				});

				return;
			}
		}

		prepareAndOpen(descriptor);
	}

	/**
	 * Runs in two passes. With docInfo null it looks up history (or a default entry) on a worker
	 * thread, lets a matching gateway override access, page, tag, zoom, cache key and view mode,
	 * then sends the main handler a message whose obj reruns this method. The second pass, with
	 * docInfo set, does the real open.
	 */
	void prepareAndOpen(final DocumentSettings descriptor) {
		if (docInfo == null) {
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					docInfo = AppCore.getInstance().getHistoryManager().getHistory(descriptor);
					if (docInfo == null)
						docInfo = createFileInfo(descriptor.displayName);

					DocumentGateway provider = AppCore.getInstance().getGatewayRegistry()
							.findGateway(descriptor.displayName);
					if (provider != null) {
						DocumentSettings newDescriptor = provider.openDocument(descriptor.displayName, docInfo);
						if (newDescriptor != null) {
							descriptor.fileAccess = newDescriptor.fileAccess;
							descriptor.page = newDescriptor.page;
							descriptor.tag = newDescriptor.tag;
							descriptor.zoom = newDescriptor.zoom;
							descriptor.cacheKey = newDescriptor.cacheKey;
							descriptor.viewMode = newDescriptor.viewMode;
						}
					}

					Message msg = new Message();

					msg.obj = new Runnable() {
						@Override
						public void run() {
							prepareAndOpen(descriptor);
						}
					};
					AppCore.getInstance().getThreadManager().getMainHandler().sendMessage(msg);
				}
			};

			AppCore.getInstance().getThreadManager().execute(runner);
			return;
		}

		// A stale pass stops here when another open has replaced currentDescriptor in the
		// meantime.
		if (descriptor != currentDescriptor)
			return;

		resetView();

		// With no display name the history is dropped, so the default options below are used.
		if (currentDescriptor.displayName == null)
			docInfo = null;

		DocView.ViewState options = createOpenOptions();

		// A remembered position replaces the options as a whole, including layout mode. The
		// rotation setting copies only gridSize.
		if (AppCore.getInstance().getSettings().isRememberLastPosition() && docInfo != null)
			options = docInfo.getDisplayState();

		if (AppCore.getInstance().getSettings().isScreenRotation() && docInfo != null)
			options.gridSize = docInfo.getDisplayState().gridSize;

		// Layout mode 3 maps to read mode 2 and anything else to 1. It is set before the open and
		// again after success, with notifications each time.
		if (options.layoutMode == 3)
			setReadMode(2);
		else
			setReadMode(1);

		// reflowed text runs to the width of the view: it is not fitted as a whole page (a
		// remembered state may carry the reflow mode without that)
		options.autoFit = options.layoutMode != 3;

		// The current path is set before opening; on failure it is cleared only if it still names
		// this file.
		fileManager.setCurrentPath(descriptor.filePath);
		final DocView.ViewState finalState = options;
		fileManager.openDocument(descriptor, new TaggedResultAdapter() {
			@Override
			public void onResult(boolean result, Object tag, Object arg1, Object arg2) {
				handleOpenResult(result, (DM_Document) tag, (Integer) arg1, (Integer) arg2);
			}

			public void handleOpenResult(final boolean result, final DM_Document doc,
					Integer nError, Integer nExtraError) {
				if (result) {
					Statistics.getInstance()
							.logEvent(AppCore.getInstance().getAppContext(), "DOCUMENT_OPENED");
					docView.setDocument(doc, finalState);

					if (finalState.layoutMode == 3)
						setReadMode(2);
					else
						setReadMode(1);

					passwordWrong = false;

					// On success the restore entry points to this document with the interaction
					// flag back at 0, or is cleared when the file is missing, so a restore needs a
					// fresh touch.
					if (doc.getFileDescriptor().displayName != null
							&& AppFileUtil.isFileExist(doc.getFileDescriptor().displayName)) {
						AppCore.getInstance().getPreferences()
								.putString(prefName, keyRestoreDoc, doc.getFileDescriptor().displayName);
						AppCore.getInstance().getPreferences().putInt(prefName, keyRestoreInteract, 0);
					} else {
						AppCore.getInstance().getPreferences().putString(prefName, keyRestoreDoc, "");
						AppCore.getInstance().getPreferences().putInt(prefName, keyRestoreInteract, 0);
					}

					readView.markNeedRestore(doc);
				} else {
					if (AppUtil.isEqualText(descriptor.filePath, fileManager.getCurrentPath()))
						fileManager.setCurrentPath(null);

					// Error 5 shows a password prompt unless page is 2, which gets an unsupported
					// toast instead. Errors 100 and 101 show a toast that depends on page, 102,
					// 104, 105 and 601 fail without a toast, and any other code shows the generic
					// failure toast. Each failure ends in handleOpenError.
					switch (nError) {
					case 5:
						if (descriptor.page != 2) {
							if (readView.getActivity() != null) {
								// The prompt reads passwordWrong before it is set. The first
								// prompt shows the normal hint, and a second error 5 after a wrong
								// entry shows the error hint.
								showPasswordDialog(descriptor, nError, nExtraError);
								if (passwordWrong == false)
									passwordWrong = true;
								AppCore.getInstance().getEventManager().onOpenError(descriptor, nError, nExtraError);
							}
							// the password dialog takes over; the progress stays as it is
							return;
						} else {
							Toast.makeText(appContext, AppResource
									.getAppStringRes("rv_security_rms_doc_unsupport",
											R.string.rv_security_rms_doc_unsupport),
									Toast.LENGTH_LONG).show();
							handleOpenError(descriptor, nError, nExtraError);
						}
						break;
					case 100:
					case 101:
						if (descriptor.page != 2) {
							Toast.makeText(appContext, AppResource
									.getAppStringRes("rv_document_open_failed", R.string.rv_document_open_failed),
									Toast.LENGTH_LONG).show();
							handleOpenError(descriptor, nError, nExtraError);
						} else {
							Toast.makeText(appContext, AppResource
									.getAppStringRes("rv_security_rms_doc_unsupport",
											R.string.rv_security_rms_doc_unsupport),
									Toast.LENGTH_LONG).show();
							handleOpenError(descriptor, nError, nExtraError);
						}

						break;
					case 102:
						handleOpenError(descriptor, nError, nExtraError);
						break;
					case 104:
					case 105:
						handleOpenError(descriptor, nError, nExtraError);
						break;
					case 601:
						handleOpenError(descriptor, nError, nExtraError);
						break;
					default:
						Toast.makeText(appContext, AppResource
								.getAppStringRes("rv_document_open_failed", R.string.rv_document_open_failed),
								Toast.LENGTH_LONG).show();
						handleOpenError(descriptor, nError, nExtraError);
						break;
					}

					// Cleared after every other error, so the next prompt starts with the normal
					// hint.
					passwordWrong = false;
				}

				// Progress is dismissed only when it belongs to the current descriptor, so a stale
				// result cannot hide another load's spinner.
				if (progressDialog != null && progressDialog.isShowing()
						&& descriptor == currentDescriptor) {
					try {
						if (readView != null && readView.getActivity() != null && !readView.getActivity().isFinishing())
							dismissProgress();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Shows a cancelable progress (saving for MODE_ONE or MODE_TWO, closing otherwise) only when
	 * the file is the current descriptor's. It asks the manager to close, then resets document
	 * state at once without waiting for the result.
	 */
	void closeDocument(String filePath, boolean commit, AppParams options) {
		if (currentDescriptor != null && currentDescriptor.filePath.equals(filePath)) {
			if (progressDialog == null && readView.getActivity() != null) {
				progressDialog = new ProgressDialog(readView.getActivity());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(true);
				progressDialog.setIndeterminate(false);
			}
			if (progressDialog != null) {
				if ((currentDescriptor.defaultMode == DocumentSettings.MODE_ONE)
						|| (currentDescriptor.defaultMode == DocumentSettings.MODE_TWO)) {
					progressDialog.setMessage(AppResource
							.getAppStringRes("fx_string_saving", R.string.fx_string_saving));
				} else {
					progressDialog.setMessage(AppResource
							.getAppStringRes("fx_string_closing", R.string.fx_string_closing));
				}

				if (readView != null && readView.getActivity() != null && !readView
						.getActivity().isFinishing())
					showProgress(null);
			}
		}

		DM_Document doc = docView.getDocument();
		if (doc != null && doc.getFileDescriptor().filePath == filePath)
			readView.saveViewModeIfNeeded(doc);

		// The view state is captured now, before the view is detached, because the callback saves
		// it into history.
		final DocView.ViewState viewState = docView.getViewState();
		fileManager.closeDocument(filePath, commit, options, new TaggedResultAdapter() {
			@Override
			public void onResult(boolean result, Object tag, Object arg1, Object arg2) {
				handleCloseResult(result, (DM_Document) tag, (Integer) arg1, (Integer) arg2);
			}

			public void handleCloseResult(boolean result, final DM_Document doc, Integer oldId,
					Integer newId) {
				// Progress is dismissed and dropped only when the closed file is still current and
				// the activity is alive.
				if (progressDialog != null && progressDialog.isShowing()
						&& currentDescriptor.filePath.equals(filePath)
						&& (readView != null && readView.getActivity() != null && !readView
						.getActivity().isFinishing())) {
					dismissProgress();
					progressDialog = null;
				}

				if (AppUtil.isEqualText(filePath, fileManager.getCurrentPath()))
					fileManager.setCurrentPath(null);

				// On success, history is saved under the save-as owner when set, otherwise under
				// the display name. On failure, only oldId 120 shows the save-error toast.
				if (result) {
					HistoryManager.HistoryItem fileInfo = new HistoryManager.HistoryItem(
							doc.getFileDescriptor().owner != null
									? doc.getFileDescriptor().owner
									: doc.getFileDescriptor().displayName,
							doc.getDocumentInfo().author,
							doc.getDocumentInfo().subject,
							doc.getDocumentInfo().keywords, doc.getDocumentInfo().creator, viewState);
					AppCore.getInstance().getHistoryManager().saveHistory(true, fileInfo, doc.getFileDescriptor());
				} else {
					if (oldId == 120) {

						String str = AppResource
								.getAppStringRes("rv_savedoc_error", R.string.rv_savedoc_error);
						AppCore.getInstance().getToast().showToast(str);
					}
				}

				// The view is detached only when it still shows the closed document, so a document
				// loaded meanwhile stays on screen.
				if (docView.getDocument() == doc && doc != null) {
					readView.onDocumentClosing(doc);
					docView.setDocument(null, null);
				}

				// Closing the current document clears the descriptor and history, and finishes the
				// activity when the frame allows orientation.
				if (currentDescriptor != null && currentDescriptor.filePath.equals(filePath)) {
					currentDescriptor = null;
					docInfo = null;
					if (readView.getActivity() != null && readView.isAllowOrientation()) {
						dismissProgress();
						readView.getActivity().finish();
					}
				}

				// The restore entry is cleared when it names the closed document, or when the
				// manager holds no documents at all.
				String restoreDocStr = AppCore.getInstance().getPreferences()
						.getString(prefName, keyRestoreDoc, "");
				if (doc != null && doc.getFileDescriptor() != null && doc.getFileDescriptor().displayName != null && doc.getFileDescriptor().displayName.equals(restoreDocStr)) {
					AppCore.getInstance().getPreferences().putString(prefName, keyRestoreDoc, "");
					AppCore.getInstance().getPreferences().putInt(prefName, keyRestoreInteract, 0);
				}

				if (fileManager.getDocumentCount() == 0) {
					AppCore.getInstance().getPreferences().putString(prefName, keyRestoreDoc, "");
					AppCore.getInstance().getPreferences().putInt(prefName, keyRestoreInteract, 0);
				}
			}
		});

		// Runs synchronously after requesting the close, so docInfo is null and read mode is 1
		// before the callback arrives.
		resetDocument();

		readView.refreshLayout();

	}

	/**
	 * Clears history, notifies the event manager, dismisses managed dialogs and progress while the
	 * activity is alive, and finishes it when orientation is allowed. On the error-5 path the
	 * manager has already heard the error once when the prompt appeared.
	 */
	public void handleOpenError(DocumentSettings descriptor, int nError, int nExtraError) {
		docInfo = null;
		AppCore.getInstance().getEventManager().onOpenError(descriptor, nError, nExtraError);
		if (readView != null && readView.getActivity() != null && !readView.getActivity().isFinishing()) {
			AppCore.getInstance().getDialogManager().dismissAll();
			if (progressDialog != null && progressDialog.isShowing())
				dismissProgress();
		}

		if (readView.getActivity() != null && readView.isAllowOrientation()) {
			dismissProgress();
			readView.getActivity().finish();
		}
	}

	// ----------------------------------------------------------------- dialogs

	private void showPasswordDialog(final DocumentSettings descriptor, final int nError,
			final int nExtraError) {
		// The message view's tag is a handled flag: false at creation and set true on enter, OK,
		// cancel, back and the cancel listener. A dismissal with the tag still false counts as a
		// failed open, checked both by the dialog manager callback and by the dismiss listener.
		String title = AppResource.getAppStringRes("rv_password_dialog_title",
				R.string.rv_password_dialog_title);
		String alert = "";

		if (passwordWrong == true)
			alert = AppResource.getAppStringRes("rv_tips_passworld_error",
					R.string.rv_tips_passworld_error);
		else
			alert = AppResource.getAppStringRes("rv_tips_passworld", R.string.rv_tips_passworld);

		// A prompt still on screen is dismissed first, so only one password dialog is shown at a
		// time.
		if (passwordDialog != null && passwordDialog.getDialog().isShowing()) {
			passwordDialog.dismiss();

		}

		passwordDialog = new CommonDialog(readView.getActivity());
		passwordDialog.getMessageView().setTag(false);
		passwordDialog.getDialog().setCanceledOnTouchOutside(false);
		passwordDialog.setTitle(title);
		passwordDialog.getMessageView().setText(alert);
		passwordDialog.getInputView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Registered with the dialog manager only while the activity is alive, so dismissAll can
		// also close it as a failure.
		if (readView.getActivity() != null && !readView.getActivity().isFinishing())
			AppCore.getInstance().getDialogManager().addDialog(passwordDialog.getDialog(), new DialogManager.DismissCallback() {
				@Override
				public void onDismiss() {
					if (!(Boolean) passwordDialog.getMessageView().getTag()) {
						handleOpenError(descriptor, nError, nExtraError);
					}
				}
			});

		AppUtil.showSoftInput2(passwordDialog.getInputView());
		if (passwordDialog != null) {
			// Enter on key-down acts like OK.
			passwordDialog.getInputView().setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// If the event is a key-down event on the "enter" button
					if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
						passwordDialog.getMessageView().setTag(true);
						passwordDialog.dismiss();
						password = passwordDialog.getInputView().getText().toString();
						descriptor.password = password;
						loadDocument(descriptor);
						return true;
					}
					return false;
				}
			});
		}
		// Stores the typed password on the descriptor and reloads. docInfo was left set by the
		// failed attempt, so prepareAndOpen skips the history lookup and opens straight away.
		passwordDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordDialog.getMessageView().setTag(true);
				passwordDialog.dismiss();
				password = passwordDialog.getInputView().getText().toString();
				descriptor.password = password;
				loadDocument(descriptor);
			}
		});

		// Cancel fails the open and clears the pending FDF-import flag in preferences.
		passwordDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordDialog.getMessageView().setTag(true);
				passwordDialog.dismiss();
				handleOpenError(descriptor, nError, nExtraError);
				AppCore.getInstance().getPreferences().putBoolean("EmailReview", "NeedImportFDF", false);
				passwordWrong = false;
			}
		});

		// Back marks the prompt as handled and cancels it, which runs the cancel listener below
		// and so handleOpenError.
		passwordDialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					passwordDialog.getMessageView().setTag(true);
					passwordDialog.getDialog().cancel();
					AppCore.getInstance().getPreferences().putBoolean("EmailReview", "NeedImportFDF", false);
					passwordWrong = false;
					return true;
				}
				return false;
			}
		});

		passwordDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				passwordDialog.getMessageView().setTag(true);
				handleOpenError(descriptor, nError, nExtraError);
				AppCore.getInstance().getPreferences().putBoolean("EmailReview", "NeedImportFDF", false);
			}
		});

		passwordDialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!(Boolean) passwordDialog.getMessageView().getTag()) {
					handleOpenError(descriptor, nError, nExtraError);
				}
			}
		});
	}

	// --------------------------------------------------------------- key
	// handling

	boolean handleVolumeKey(Activity act, int keyCode, KeyEvent event) {
		// With no document or in read mode 8, volume keys go to the system. Volume-key mode 1
		// makes up lock zoom and down turn on animation; mode 2 makes up refresh and down reset
		// the view. Any other mode leaves the keys alone.
		if (docView.getDocument() == null)
			return false;
		if (getReadMode() == 8)
			return false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			switch (AppCore.getInstance().getSettings().getVolumeKeyMode()) {
			case 1:
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
					docView.setZoomLocked(true);
				else
					docView.setAnimating(true);
				return true;
			case 2:
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
					docView.refresh();
				else
					docView.resetView();
				return true;
			default:
				return false;
			}
		}

		return false;
	}

	/**
	 * Consumes key-ups in exactly the modes that handleVolumeKey handles, under the same document
	 * and mode-8 checks.
	 */
	boolean handleVolumeKeyUp(Activity act, int keyCode, KeyEvent event) {
		if (docView.getDocument() == null)
			return false;
		if (getReadMode() == 8)
			return false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			switch (AppCore.getInstance().getSettings().getVolumeKeyMode()) {
			case 1:
				return true;
			case 2:
				return true;
			default:
				return false;
			}
		}

		return false;
	}

	// ---------------------------------------------------------------- progress
	// handling

	void showProgress(String message) {
		// Lazily builds a non-cancelable spinner for the bound activity. A null message keeps the
		// previous text, and the dialog is shown only when it is hidden and the activity is not
		// finishing.
		DebugLog.print("==============showProgressDlg");

		if (progressDialog == null && readView.getActivity() != null) {
			progressDialog = new ProgressDialog(readView.getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
		}
		if (progressDialog != null) {
			if (message != null)
				progressDialog.setMessage(message);
			if (!progressDialog.isShowing() && readView != null && readView.getActivity() != null && !readView
					.getActivity().isFinishing()) {
				progressDialog.show();
			}
		}
	}

	/**
	 * Always nulls the field, so the next progress dialog is built for the current activity. The
	 * dismiss is skipped while the activity is finishing, and an IllegalArgumentException from it
	 * is caught and printed.
	 */
	void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				if (readView != null && readView.getActivity() != null && !readView.getActivity().isFinishing()) {
					progressDialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			progressDialog = null;
		} else
			progressDialog = null;
	}
}
