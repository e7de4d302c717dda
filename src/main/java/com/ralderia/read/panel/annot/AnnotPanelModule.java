/*
 * Builds the annotations tab of the side panel from a layout, hands its list to an AnnotPanel that
 * owns the data, and answers that panel's host calls by showing or hiding the empty hint and
 * progress text. The panel's annotation and document listeners go to the app event manager, while
 * the module's own document listener resets and reloads the list from page 0 on open and clears it
 * on close. The panel is paused while its tab is inactive and its adapter refreshed when the tab
 * is activated. unloadModule undoes every registration and releases the panel.
 */
package com.ralderia.read.panel.annot;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.util.AppResource;
import com.ralderia.doc.DocView;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.panel.PanelTab;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

/**
 * The annotations tab of the side panel: lists the annotations of the open document, page by
 * page, and follows their changes.
 */
public class AnnotPanelModule implements AppModule, AnnotPanelHost {
	/** panel type of this tab */
	public static final int PANEL_TYPE = 2;

	private ReaderCore reader;
	private View contentView;
	private ListView listView;
	private TextView emptyView;
	private TextView progressView;
	private AnnotPanel panel;
	private PanelTab tab;

	@Override
	public String getName() {
		return "AnnotPanelModule";
	}

	@Override
	public boolean loadModule() {
		reader = AppCore.getInstance().getReadModule();
		Context context = AppCore.getInstance().getAppContext();
		contentView = View.inflate(context, R.layout.rd_panel_annot_reader, null);
		listView = (ListView) contentView.findViewById(R.id.rd_panel_annot_lv);
		emptyView = (TextView) contentView.findViewById(R.id.rd_panel_annot_empty_tv);
		progressView = (TextView) contentView.findViewById(R.id.rd_panel_annot_progress_tv);

		// The module passes itself as the host, so the panel's progress and empty-list reports
		// land in the methods below.
		panel = new AnnotPanel(this, contentView, new ArrayList<Boolean>());
		listView.setAdapter(panel.getAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are forwarded by list position only; the panel maps the position to its
				// item.
				panel.onItemClick(position);
			}
		});

		tab = new PanelTab(AppResource.resolveResourceId(AppResource.R2.drawable, "_30500_panel_tabimg_annot_selector",
				R.drawable._30500_panel_tabimg_annot_selector), null, contentView, PANEL_TYPE) {
			@Override
			public void onActivated() {
				super.onActivated();
				// Unpauses and refreshes first, so changes made while the tab was hidden show when
				// it returns.
				panel.setPaused(false);
				panel.invalidateAdapter();
			}

			@Override
			public void onDeactivated() {
				// Paused before the tab's own deactivation runs.
				panel.setPaused(true);
				super.onDeactivated();
			}
		};
		reader.getHost().getPanelManager().addPanel(tab);
		// These listeners are removed in unloadModule; a module that is loaded again registers new
		// ones.
		AppCore.getInstance().getEventManager().registerAnnotListener(panel.getAnnotListener());
		AppCore.getInstance().getEventManager().registerDocListener(panel.getDocumentListener());
		reader.getReaderView().addDocumentListener(documentListener);
		return true;
	}

	@Override
	public boolean unloadModule() {
		reader.getHost().getPanelManager().removePanel(tab);
		AppCore.getInstance().getEventManager().removeAnnotListener(panel.getAnnotListener());
		AppCore.getInstance().getEventManager().unregisterDocListener(panel.getDocumentListener());
		reader.getReaderView().removeDocumentListener(documentListener);
		// Released last, after every listener that could still call into it has been removed.
		panel.release();
		return true;
	}

	private final DocView.DocumentListener documentListener = new DocView.DocumentListener() {
		@Override
		public void onDocumentOpened(DM_Document document) {
			// The old list is dropped before loading starts again from page 0.
			panel.reset();
			panel.loadPage(0);
		}

		@Override
		public void onDocumentClosed(DM_Document document) {
			panel.clearAll();
		}
	};

	/** the annotations changed outside the panel (an import, a review sync): lists them anew */
	public void refreshAnnotList() {
		panel.reset();
		panel.loadPage(0);
	}

	@Override
	public void showEmptyView() {
		emptyView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideEmptyView() {
		emptyView.setVisibility(View.GONE);
	}

	@Override
	public void updateLoadProgress(int loaded, int total) {
		// With loaded 3 of total 10 the text reads the loading string then "3/10"; a total of 0 or
		// fewer, or loaded reaching total, hides it.
		if (total <= 0 || loaded >= total) {
			progressView.setVisibility(View.GONE);
			return;
		}
		progressView.setVisibility(View.VISIBLE);
		progressView.setText(AppResource.getAppStringRes("rd_panel_annot_loading", R.string.rd_panel_annot_loading) + " " + loaded + "/" + total);
	}

	@Override
	public void onLoadStopped(int pageIndex) {
		progressView.setVisibility(View.GONE);
		// The empty hint is shown only after loading stops with no items found.
		if (panel.getItemCount() == 0)
			showEmptyView();
	}

	@Override
	public void onReviewToggled(boolean on) {
		// Only the adapter is redrawn; the loaded list is kept.
		panel.invalidateAdapter();
	}
}
