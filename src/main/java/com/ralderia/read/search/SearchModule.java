/*
 * Adds text search to the reader. A search button in the bottom-left bar switches the read mode to
 * 3, and a search layout driven by a SearchBar sits in the root layout. The SearchBar holds the
 * match page and its rectangles; a draw listener paints them with highlightPaint, and a read-mode
 * listener shows or hides the layout and sets the paint alpha. Leaving search sets mode 1 and
 * suppressHighlight, which resetSearch clears. loadModule must run before any listener fires,
 * since it sets the fields they use.
 */
package com.ralderia.read.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.config.ToolbarIds;
import com.ralderia.doc.DocView;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReadStateListener;
import com.ralderia.read.ReaderCore;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

public class SearchModule implements AppModule {

	private Context context;
	private AppCore appHost;
	private ReaderCore readerModule;
	private ITB_BaseItem searchButton;
	private RelativeLayout rootLayout;
	private View searchLayout;
	/**
	 * searchExited and suppressHighlight are set together on exit and cleared together in
	 * resetSearch.
	 */
	private boolean searchExited;
	private boolean suppressHighlight;
	private Paint highlightPaint = new Paint();

	private SearchBar searchView;

	/**
	 * Set only when onActivityStop hides the edit field.
	 */
	private boolean wasHidden = false;

	private LifecycleListener activityListener = new ActivityLifecycleAdapter() {

		@Override
		public void onActivityStop(Activity activity) {
			// Hides the edit field on stop if the bar is visible, and sets wasHidden so that start
			// can show the field again.
			if (searchLayout.getVisibility() == View.VISIBLE) {
				wasHidden = true;
				searchView.searchEdit.setVisibility(View.GONE);
			}

		}

		@Override
		public void onActivityStart(Activity activity) {
			// The field is shown again only if the layout is still visible; otherwise wasHidden
			// stays true until a later start finds it visible.
			if (wasHidden && searchLayout.getVisibility() == View.VISIBLE) {
				wasHidden = false;
				searchView.searchEdit.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onActivityCreate(Activity activity, Bundle bundle) {
		}

		@Override
		public void onActivityResume(Activity activity) {
		}

		@Override
		public void onActivityPause(Activity activity) {
		}

		@Override
		public void onActivityDestroy(Activity activity) {
		}

	};

	private ReadStateListener pageListener = new ReadStateListener() {
		@Override
		public void onStateChanged(int oldReadMode, int newReadMode) {

			// With no document the button is disabled, the layout is hidden and no highlight work
			// is done.
			DM_Document doc = readerModule.getReaderView().getDocument();
			if (doc == null) {
				searchButton.setEnable(false);
				searchLayout.setVisibility(View.INVISIBLE);
				return;
			}
			searchButton.setEnable(true);

			// read mode 3 is the search mode
			if (newReadMode == 3) {

				// In search mode the layout follows the bottom-left bar. If the bar is visible,
				// the alpha is 150 and the layout is shown; if it is hidden, the alpha is 0, the
				// layout is invisible and the soft keyboard is closed.
				if (readerModule.getHost().getBottomLeftBar().getContentView()
						.getVisibility() == View.VISIBLE) {

					highlightPaint.setAlpha(150);
					searchLayout.setVisibility(View.VISIBLE);
				} else {
					AppUtil.hideSoftInput(searchView.searchEdit);
					highlightPaint.setAlpha(0);
					searchLayout.setVisibility(View.INVISIBLE);
				}

			} else {
				// Outside search mode the top part of the bar is made visible again, the whole
				// layout is GONE, and highlights are drawn with alpha 0.
				if (searchView.topLayout.getVisibility() != View.VISIBLE) {
					searchView.topLayout.setVisibility(View.VISIBLE);
					searchView.topShadow.setVisibility(View.VISIBLE);
				}
				searchLayout.setVisibility(View.GONE);
				highlightPaint.setAlpha(0);
			}

			// Repaints only when the match page is the current page. Each rect is copied, mapped
			// with hitTestPageRect and merged, so one invalidateRect covers all matches; for
			// example, mapped rects (10,10,50,30) and (10,40,50,60) give a union of (10,10,50,60).
			if (searchView.currentIndex == readerModule.getReaderView()
					.getCurrentPage()) {
				if (searchView.highlightRects == null
						|| searchView.highlightRects.size() <= 0) {
					return;
				}
				RectF total = new RectF();
				for (int i = 0; i < searchView.highlightRects.size(); i++) {
					RectF highlightRectInPage = new RectF(
							searchView.highlightRects.get(i));
					readerModule.getReaderView().hitTestPageRect(
							searchView.currentIndex, highlightRectInPage);
					total.union(highlightRectInPage);
				}
				readerModule.getReaderView()
						.getPageView(searchView.currentIndex)
						.invalidateRect(total);
			}
		}
	};

	private DocView.DrawListener renderListener = new DocView.DrawListener() {

		@Override
		public void onDrawView(DocView docView, Canvas canvas) {

		}

		@Override
		public void onDrawPage(PageView pageView, Canvas canvas) {

			// No highlights are drawn after leaving search until resetSearch runs.
			if (suppressHighlight) {
				return;
			}

			if (searchView.highlightRects == null) {
				return;
			}

			if (searchView.currentIndex == pageView.getPageIndex()) {
				if (searchView.highlightRects.size() <= 0) {
					return;
				}
				for (int i = 0; i < searchView.highlightRects.size(); i++) {
					RectF rect = new RectF(searchView.highlightRects.get(i));
					boolean hitTestPageRect = readerModule.getReaderView()
							.hitTestPageRect(searchView.currentIndex, rect);
					// Draws only the rects for which hitTestPageRect returns true; each is copied
					// first so the stored list keeps its values.
					if (hitTestPageRect)
						canvas.drawRect(rect, highlightPaint);
				}
			}
		}
	};

	DocView.DocumentListener docListener = new DocView.DocumentListener() {

		@Override
		public void onDocumentOpened(DM_Document document) {

		}

		@Override
		public void onDocumentClosed(DM_Document document) {
			// On close the bar keeps only its center part, now translucent, and hides the side
			// parts, the bottom part and the bottom shadow.
			searchView.centerLayout.setVisibility(View.VISIBLE);
			searchView.centerLayout.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.color,"ui_color_translucent",R.color.ui_color_translucent));
			searchView.centerLeft.setVisibility(View.GONE);
			searchView.centerRight.setVisibility(View.GONE);
			searchView.bottomLayout.setVisibility(View.GONE);
			searchView.bottomShadow.setVisibility(View.GONE);
		}
	};

	private DocListener docEventListener = new DocListenerAdapter() {

		@Override
		public void onDocOpened(DocumentSettings document) {

		}

		/**
		 * Resets the search when pages are removed from the document.
		 */
		@Override
		public void onPageRangeRemoved(DM_Document document, int startIndex,
				int endIndex) {
			searchView.reset();
		}

		@Override
		public void onPageRangeInserted(DM_Document document, int startIndex,
				int endIndex) {

		}

		@Override
		public void onDocLoaded(DM_Document doc) {

		}
	};

	private ActivityListener keyListener = new DefaultActivityListener() {
		@Override
		public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {

			// Only the first back press is handled; repeats and other keys are passed on with
			// false.
			if (keyCode != KeyEvent.KEYCODE_BACK
					|| event.getRepeatCount() != 0) {
				return false;
			}
			// While an annotation handler is active the back key is left to it.
			if (readerModule.getToolManager().getCurrentAnnotHandler() != null) {
				return false;
			}
			// Leaves search like onClose does, and also refreshes the host layout.
			if (searchLayout.getVisibility() == View.VISIBLE) {
				searchExited = true;
				suppressHighlight = true;
				readerModule.setReadMode(1);
				readerModule.getHost().refreshLayout();
				return true;
			}

			return false;
		}

		@Override
		public void onActivityResult(Activity activity, int requestCode,
				int resultCode, Intent data) {
		}

		@Override
		public void onConfigurationChanged(Activity activity, Configuration newConfig) {
			searchView.relayout();
		}

		@Override
		public void onLanguageChanged(Activity activity) {
			searchView.applyStrings();
		}

		@Override
		public boolean onPrepareOptionsMenu(Activity activity) {
			// The options menu is allowed in every mode except search.
			return readerModule.getReadMode() != 3;
		}

		@Override
		public void onUserInteraction(Activity activity) {
		}
	};

	/**
	 * Starts a fresh search. Clears the exit flags and old highlight rects, selects any existing
	 * text so that typing replaces it and shows the clear button, then focuses the field and opens
	 * the soft keyboard.
	 */
	private void resetSearch() {
		suppressHighlight = false;
		searchExited = false;
		searchView.highlightRects = null;

		if (searchView.searchEdit.getText().length() > 0) {
			searchView.searchEdit.selectAll();
			searchView.clearButton.setVisibility(View.VISIBLE);
		}
		searchView.searchEdit.requestFocus();
		searchView.searchEdit.setFocusable(true);
		AppUtil.showSoftInput(searchView.searchEdit);
	}

	/**
	 * Adds the search button and the search layout and registers the
	 * listeners.
	 * 
	 * @return always true
	 */
	@Override
	public boolean loadModule() {
		
		appHost = AppCore.getInstance();
		context = appHost.getAppContext();
		readerModule = appHost.getReadModule();
		rootLayout = readerModule.getHost().getRootLayout();
		// Sets the highlight colour; the mode listener later changes only the alpha, switching
		// between 150 and 0.
		highlightPaint.setARGB(150, 23, 156, 216);

		searchButton = new ToolbarItem(context);
		searchButton.setTag(ToolbarIds.SEARCH_ITEM);
		searchButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,"rd_search_selecter",R.drawable._30500_rd_search_selector));
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Repeated clicks are ignored. A click records a statistic, calls dismissAll on
				// the event manager, clears the selection, enters mode 3 and then resets the
				// search field.
				if (AppUtil.isRepeatedClick()) {
					return;
				}
				Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(),
						"SEARCH_BUTTON");
				AppCore.getInstance().getEventManager().dismissAll();
				readerModule.getHost().clearSelection();
				readerModule.setReadMode(3);
				resetSearch();
			}
		});
		readerModule.getHost().getBottomLeftBar()
				.addItem(searchButton, ITB_BaseBar.TB_Position.Position_RB);

		// Inflated without a parent and added to the root layout, starting GONE until the mode
		// listener shows it.
		searchLayout = LayoutInflater.from(context).inflate(AppResource
				.resolveResourceId(AppResource.R2.layout,
						"rd_search_layout",R.layout._30500_rd_search_layout), null, false);
		searchLayout.setVisibility(View.GONE);
		rootLayout.addView(searchLayout);

		searchView = new SearchBar(context, searchLayout,
				readerModule.getReaderView());
		searchView.setCallback(new SearchBar.SearchCallback() {
			@Override
			public void onMatchChanged(int docIndex) {
				// Calls invalidate with null rather than a region.
				readerModule.getReaderView().invalidate(null);
			}

			@Override
			public void onClose() {
				// Same as the back key, but without refreshLayout.
				searchExited = true;
				suppressHighlight = true;
				readerModule.setReadMode(1);
			}

			@Override
			public boolean hasMatches() {
				// Returns searchExited, which is true from an exit until resetSearch.
				return searchExited;
			}

		});

		// Six listeners are registered here, and unloadModule removes the same six instances.
		readerModule.registerPageListener(pageListener);
		AppCore.getInstance().getEventManager().registerDocListener(docEventListener);
		readerModule.getReaderView().addDocumentListener(docListener);
		readerModule.getReaderView().addDrawListener(renderListener);
		readerModule.registerKeyListener(keyListener);
		readerModule.registerActivityListener(activityListener);
		return true;
	}

	/**
	 * Removes the search button and the search layout and unregisters the
	 * listeners.
	 * 
	 * @return always true
	 */
	@Override
	public boolean unloadModule() {
		// Removes the button by its tag rather than by reference.
		readerModule.getHost().getBottomLeftBar()
				.removeItemByTag(ToolbarIds.SEARCH_ITEM);
		rootLayout.removeView(searchLayout);
		readerModule.unregisterPageListener(pageListener);
		AppCore.getInstance().getEventManager().unregisterDocListener(docEventListener);
		readerModule.getReaderView().removeDocumentListener(docListener);
		readerModule.getReaderView().removeDrawListener(renderListener);
		readerModule.unregisterKeyListener(keyListener);
		readerModule.unregisterActivityListener(activityListener);
		return true;
	}

	@Override
	public String getName() {
		return "SearchModule";
	}
}
