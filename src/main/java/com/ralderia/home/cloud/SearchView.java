/*
 * Search screen for cloud files: a search bar over a result list, backed by a FileSearchTask run
 * through the event manager. Each text change sets the task's query, empties matches, drops queued
 * result messages and refreshes the list. Results reach SearchHandler, which adds an item only if
 * its revision equals the task's current one and it is not already listed. Tapping a result opens
 * the local copy when it exists and its MD5 hash matches; otherwise the item goes to the current
 * cloud fragment.
 */
package com.ralderia.home.cloud;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppUtil;
import com.ralderia.home.cloud.box.ZalteroCloudAccess;
import com.ralderia.home.cloud.box.ZalteroDriveStorage;
import com.ralderia.view.filebrowser.FileBrowserListener;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.filebrowser.list.FileListPanel;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class SearchView extends LinearLayout {

	private LinearLayout resultLayout;
	private RelativeLayout listContainer;
	private FileSearchTask searchTask;
	private FileListPanel resultBrowser;
	ArrayList<HM_CloudFileItem> matches;
	EditText searchEdit;
	private Handler handler;
	public ImageView backButton;
	View clearButton;
	
	/**
	 * Ends the background search loop; the view does not call this itself, so its owner must.
	 */
	public void stop()
	{
		searchTask.stop();
	}
	public SearchView(Context context, ArrayList<HM_CloudFileItem> files, final CloudFileDialog host) {
		super(context);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		LinearLayout viewEdont;
		// Pad and phone use different search-bar layouts with the same view ids.
		if(AppCore.getInstance().getDisplay().isPad())
			viewEdont = (LinearLayout) View.inflate(AppCore.getInstance().getHomeModule().getContext(),
				R.layout._30500_hm_search_view_pad, null);
		else
			viewEdont = (LinearLayout) View.inflate(AppCore.getInstance().getHomeModule().getContext(),
					R.layout._30500_hm_search_view_phone, null);
			
		searchEdit = ((EditText) viewEdont.findViewById(R.id.hm_search_edit));
		searchEdit.addTextChangedListener(new SearchTextWatcher());
		searchEdit.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter only hides the keyboard and is consumed; it does not start a search,
                // because searching follows every text change.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    EditText et = (EditText) v;

                    hideKeyboard(et);
                    return true;
                }

                return false;
            }
        });
		backButton = (ImageView) viewEdont.findViewById(R.id.hm_search_back_iv);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				host.close();
			}
		});
		clearButton = (View) viewEdont.findViewById(R.id.hm_search_clear_iv);
		clearButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clearing the text runs the watcher, which resets the query, empties matches and
				// refreshes the list.
				searchEdit.setText("");
			}
		});
		resultLayout = (LinearLayout) View.inflate(AppCore.getInstance().getHomeModule().getContext(),
				R.layout._30500_cloud_searchfile_list, null);
		RelativeLayout search_background = (RelativeLayout) resultLayout.findViewById(R.id.lfm_search_background);
		// On pads the search bar background takes the pad toolbar height.
		if(AppCore.getInstance().getDisplay().isPad()){
			ViewGroup.LayoutParams params = search_background.getLayoutParams();
			params.height = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_toolbar_height_pad);
			search_background.setLayoutParams(params);
		}

		// The search bar is placed at 40 dp high inside the background layout.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				AppCore.getInstance().getDisplay().toPx(40));
		viewEdont.setGravity(Gravity.CENTER_VERTICAL);
		search_background.addView(viewEdont, lp);

		AppUtil.setTiledBackground(resultLayout);

		resultBrowser = new FileListPanel(AppCore.getInstance().getHomeModule().getContext(),
				new FileBrowserListener() {
					public void onItemClick(View v, FileItem item) {
						// Under CloudManager the local copy lives at zalteroCloudPath + server
						// path + "/" + name.
						if (AppCore.getInstance().getHomeModule().getCurrentFragment() instanceof CloudManager) {
							CloudManager manager = (CloudManager) AppCore.getInstance().getHomeModule().getCurrentFragment();
							String localPath = CloudManager.zalteroCloudPath + manager.getCurrentServer().path + "/" + item.name;
							File file = new File(localPath);
							String hash = ZalteroDriveStorage.computeFileHash(file, "MD5");
							// A missing file or a hash different from the item's hash fetches the
							// item through the manager; otherwise the local file opens directly.
							if (!file.exists() || !hash.equals(((HM_CloudFileItem) item).hash)) {
								manager.openCloudFile((HM_CloudFileItem) item);
							} else {
								AppCore.getInstance().getHomeModule().openFile(localPath);
							}

							hideKeyboard(searchEdit);
						} else if (AppCore.getInstance().getHomeModule().getCurrentFragment() instanceof CloudFileBrowser) {
							CloudFileBrowser fileBroeser = (CloudFileBrowser) AppCore.getInstance()
									.getHomeModule().getCurrentFragment();
							String localPath = fileBroeser.cloudDir + fileBroeser.getActiveServer().path
									+ "/" + item.name;
							File file = new File(localPath);
							String hash = ZalteroCloudAccess.computeDigest(file, "MD5");
							if (!file.exists() || !hash.equals(((HM_CloudFileItem) item).hash)) {
								fileBroeser.uploadItem((HM_CloudFileItem) item);
							} else {
								AppCore.getInstance().getHomeModule().openFile(localPath);
							}
							hideKeyboard(searchEdit);
						}
					}

					public void onStateChanged(boolean isSelectionPanel, int itemCount, int selectCount,
							boolean enableSelectAll) {
					}

					public void onFilterChanged(String pattern) {
					}

					// Returns the live matches list that SearchHandler fills, so each refresh
					// shows the results gathered so far.
					public List getMatches() {
						return matches;
					}
				});
		listContainer = ((RelativeLayout) resultLayout.findViewById(R.id.lfm_searchfile_list_ListView));
		listContainer.addView(resultBrowser.getContentView());

		// The handler and matches must exist before the task starts, because the task posts
		// results to the handler as soon as a query is set.
		handler = new SearchHandler();
		matches = new ArrayList<HM_CloudFileItem>();
		searchTask = new FileSearchTask(files, handler);
		AppCore.getInstance().getEventManager().runTask(searchTask);
	}

	public class SearchTextWatcher implements TextWatcher {

		public SearchTextWatcher() {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {

			if (s.length() > 0) {
				clearButton.setVisibility(View.VISIBLE);
			} else {
				clearButton.setVisibility(View.INVISIBLE);
			}
			// The query is updated first, so an ongoing pass sees the new version and stops. The
			// list is then emptied and queued results are removed, and the revision check in
			// SearchHandler drops any result that arrives later.
			searchTask.setQuery(s.toString());
			synchronized (matches) {
				matches.clear();
			}
			handler.removeMessages(SearchHandler.SearchResult);
			resultBrowser.refresh(true);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	}

	private void showKeyboard(final EditText et) {
        // Shows the keyboard from a Timer thread after 100 ms, once the field has had time to
        // attach.
        new Timer().schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) et.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(et, 0);
            }
        }, 100);
	}

	private void hideKeyboard(EditText et) {
		InputMethodManager inputManager = (InputMethodManager) et.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}

	public class SearchHandler extends Handler {
		/**
		 * Message code that FileSearchTask uses for each hit.
		 */
		public static final int SearchResult = 888;

		public void handleMessage(android.os.Message msg) {
			// Results from an older query are dropped: after typing "a" then "ab" the version is
			// 2, so a message with arg1 = 1 is ignored.
			if ((msg.what == SearchResult) && (msg.arg1 == searchTask.currentQuery().revision)) {
				synchronized (matches) {
					HM_CloudFileItem obj = (HM_CloudFileItem) msg.obj;
					// contains prevents duplicates if the same item is posted again under the same
					// revision.
					if (!matches.contains(obj)) {
						matches.add(obj);
						resultBrowser.refresh(true);
					}
				}
			}
		}
	}

	public boolean show() {
		// The result layout is attached only here, and the method returns false in every case.
		addView(resultLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		showKeyboard(searchEdit);

		return false;
	}
}
