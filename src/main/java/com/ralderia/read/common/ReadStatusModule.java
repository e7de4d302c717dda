/*
 * Adds a translucent label centred near the bottom of the root layout and keeps it in sync with
 * the reader view through page and document listeners. Every page event ends in update(), which
 * reads the open document and shows "page / pages", prefixed by the document's page label when
 * that differs from the page number. The label is hidden when no document is open or a document
 * closes, and the view and listeners are removed on unload.
 */
package com.ralderia.read.common;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.doc.DocView;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReaderCore;

/**
 * Shows where the reader is in the document: "page / pages" (with the page label when the
 * document has its own) at the bottom of the page view, updated as the pages move.
 */
public class ReadStatusModule implements AppModule {
	private ReaderCore reader;
	private TextView statusView;

	@Override
	public String getName() {
		return "ReadStatus";
	}

	@Override
	public boolean loadModule() {
		reader = AppCore.getInstance().getReadModule();
		statusView = new TextView(AppCore.getInstance().getAppContext());
		statusView.setTextColor(Color.WHITE);
		// 0x99000000 is black at partial alpha, so the pages stay visible behind the text.
		statusView.setBackgroundColor(0x99000000);
		statusView.setPadding(16, 4, 16, 4);
		statusView.setGravity(Gravity.CENTER);
		statusView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The bottom margin keeps the label clear of the bottom edge of the root layout.
		lp.bottomMargin = 120;
		reader.getHost().getRootLayout().addView(statusView, lp);
		reader.getReaderView().addPageListener(pageListener);
		reader.getReaderView().addDocumentListener(documentListener);
		return true;
	}

	@Override
	public boolean unloadModule() {
		reader.getReaderView().removePageListener(pageListener);
		reader.getReaderView().removeDocumentListener(documentListener);
		reader.getHost().getRootLayout().removeView(statusView);
		return true;
	}

	void update(int pageIndex) {
		DM_Document doc = reader.getReaderView().getDocument();
		// Without a document there is nothing to count, so the label is hidden rather than left
		// stale.
		if (doc == null) {
			statusView.setVisibility(View.GONE);
			return;
		}
		String label = doc.getPageLabel(pageIndex);
		String number = String.valueOf(pageIndex + 1);
		String text = number + " / " + doc.getPageCount();
		// Page index 3 of 10 with label "iv" shows "iv (4 / 10)"; a label of "4", an empty label
		// or null shows just "4 / 10".
		if (label != null && label.length() > 0 && !label.equals(number))
			text = label + " (" + text + ")";
		statusView.setText(text);
		statusView.setVisibility(View.VISIBLE);
	}

	private final DocView.PageListener pageListener = new DocView.PageListener() {
		@Override
		public void onPageChanged(int pageIndex) {
			update(pageIndex);
		}

		@Override
		public void onPageSelected(int pageIndex) {
			update(pageIndex);
		}

		@Override
		public void onPageRangeChanged(int startPage, int endPage) {
			// When a range of pages is shown, the last page of the range is reported.
			update(endPage);
		}
	};

	private final DocView.DocumentListener documentListener = new DocView.DocumentListener() {
		@Override
		public void onDocumentOpened(DM_Document document) {
			// The page is read from the view, since opening gives no page index.
			update(reader.getReaderView().getCurrentPage());
		}

		@Override
		public void onDocumentClosed(DM_Document document) {
			statusView.setVisibility(View.GONE);
		}
	};
}
