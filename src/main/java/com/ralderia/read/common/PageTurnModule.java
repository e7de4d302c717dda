package com.ralderia.read.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.util.AppResource;
import com.ralderia.doc.DocView;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

/**
 * Page navigation buttons on the reader's top bar: back and forward through the pages visited,
 * previous and next page, and going to a page by number.
 */
public class PageTurnModule implements AppModule {
	private ReaderCore reader;
	private ToolbarItem backItem, forwardItem, previousItem, nextItem, gotoItem;

	@Override
	public String getName() {
		return "PageTurn";
	}

	@Override
	public boolean loadModule() {
		reader = AppCore.getInstance().getReadModule();
		backItem = item("rd_page_back", R.string.rd_page_back);
		forwardItem = item("rd_page_forward", R.string.rd_page_forward);
		previousItem = item("rd_page_previous", R.string.rd_page_previous);
		nextItem = item("rd_page_next", R.string.rd_page_next);
		gotoItem = item("rd_page_goto", R.string.rd_page_goto);
		return true;
	}

	private ToolbarItem item(String name, int res) {
		ToolbarItem item = new ToolbarItem(AppCore.getInstance().getAppContext());
		item.setText(AppResource.getAppStringRes(name, res));
		item.setOnClickListener(clickListener);
		reader.getHost().getTopToolbar().addItem(item, ITB_BaseBar.TB_Position.Position_RB);
		return item;
	}

	@Override
	public boolean unloadModule() {
		for (ToolbarItem item : new ToolbarItem[] {backItem, forwardItem, previousItem, nextItem, gotoItem})
			reader.getHost().getTopToolbar().removeItem(item);
		return true;
	}

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DocView view = reader.getReaderView();
			if (view.getDocument() == null)
				return;
			if (v == backItem.getContentView()) {
				if (view.isAnnotsVisible())
					view.setDrawEnabled(true);
			} else if (v == forwardItem.getContentView()) {
				if (view.isZoomLocked())
					view.setAnnotsVisible(true);
			} else if (v == previousItem.getContentView()) {
				view.setRefreshEnabled(true);
			} else if (v == nextItem.getContentView()) {
				view.setScrollEnabled(true);
			} else if (v == gotoItem.getContentView()) {
				showGotoDialog(view);
			}
		}
	};

	/** asks for a page number and goes there; numbers outside the document are ignored */
	void showGotoDialog(final DocView view) {
		final EditText input = new EditText(reader.getHost().getActivity());
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setHint("1 - " + view.getDocument().getPageCount());
		new AlertDialog.Builder(reader.getHost().getActivity())
				.setTitle(AppResource.getAppStringRes("rd_page_goto", R.string.rd_page_goto))
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							int page = Integer.parseInt(input.getText().toString().trim()) - 1;
							if (page >= 0 && page < view.getDocument().getPageCount())
								view.scrollToPage(page, 0, 0, false);
						} catch (NumberFormatException e) {
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
