/*
 * Rebuilds the thumbnails tab of the side panel each time a document opens and removes it when the
 * document closes or the module unloads. The tab wraps the reader view's page list, whose
 * selection listener scrolls to the chosen page and hides the panel. removeTab is the one place
 * the tab leaves the panel manager, and it clears the field so a second call does nothing.
 */
package com.ralderia.read.panel.common;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.util.AppResource;
import com.ralderia.doc.DocView;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.task.PageListView;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.panel.PanelTab;
import com.readdle.PDFExpert5.R;

/**
 * The page thumbnails tab of the side panel: the doc view's thumbnail list, where tapping a
 * page goes there and closes the panel.
 */
public class PanelModule implements AppModule {
	/** panel type of this tab */
	public static final int PANEL_TYPE = 3;

	private ReaderCore reader;
	private PanelTab tab;

	@Override
	public String getName() {
		return "Panel";
	}

	@Override
	public boolean loadModule() {
		reader = AppCore.getInstance().getReadModule();
		reader.getReaderView().addDocumentListener(documentListener);
		return true;
	}

	@Override
	public boolean unloadModule() {
		reader.getReaderView().removeDocumentListener(documentListener);
		removeTab();
		return true;
	}

	void removeTab() {
		// Guards against removing twice, since close, a new open and unload may all call it.
		if (tab != null) {
			reader.getHost().getPanelManager().removePanel(tab);
			tab = null;
		}
	}

	/** the thumbnail list belongs to the document, so the tab is made again for each one */
	private final DocView.DocumentListener documentListener = new DocView.DocumentListener() {
		@Override
		public void onDocumentOpened(DM_Document document) {
			// Any tab from the previous document is removed before the new one is added.
			removeTab();
			final PageListView list = reader.getReaderView().getLayout();
			list.setListener(new PageListView.PageListener() {
				@Override
				public void onPageSelected(int index) {
					// Scrolls to the top left of the chosen page, then closes the panel.
					reader.getReaderView().scrollToPoint(index, 0, 0, false);
					reader.getHost().hidePanel();
				}
			});
			tab = new PanelTab(AppResource.resolveResourceId(AppResource.R2.drawable, "_30500_panel_tabimg_thumbnail_selector",
					R.drawable._30500_panel_tabimg_thumbnail_selector), null, list, PANEL_TYPE) {
				@Override
				public void onActivated() {
					super.onActivated();
					reader.getReaderView().getLayout();
				}
			};
			reader.getHost().getPanelManager().addPanel(tab);
		}

		@Override
		public void onDocumentClosed(DM_Document document) {
			removeTab();
		}
	};
}
