package com.ralderia.read.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.util.AppResource;
import com.ralderia.doc.DocView;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.menu.MenuButton;
import com.ralderia.view.menu.MenuGroupItem;
import com.ralderia.view.menu.MenuItemClickListener;
import com.ralderia.view.menu.MenuManager;
import com.readdle.PDFExpert5.R;

/**
 * Page navigation in the reader's menu (the more button of the top bar): back and forward through
 * the pages visited, previous and next page, and going to a page by number.
 */
public class PageTurnModule implements AppModule {
	/** id of the menu group of these buttons */
	static final int MENU_GROUP = 6;

	private ReaderCore reader;
	private MenuButton backItem, forwardItem, previousItem, nextItem, gotoItem;

	@Override
	public String getName() {
		return "PageTurn";
	}

	@Override
	public boolean loadModule() {
		reader = AppCore.getInstance().getReadModule();
		MenuManager menu = reader.getHost().getMenuManager();
		menu.addGroup(new MenuGroupItem(AppCore.getInstance().getAppContext(), MENU_GROUP,
				AppResource.getAppStringRes("rd_page_group", R.string.rd_page_group)));
		backItem = item("rd_page_back", R.string.rd_page_back);
		forwardItem = item("rd_page_forward", R.string.rd_page_forward);
		previousItem = item("rd_page_previous", R.string.rd_page_previous);
		nextItem = item("rd_page_next", R.string.rd_page_next);
		gotoItem = item("rd_page_goto", R.string.rd_page_goto);
		return true;
	}

	private MenuButton item(String name, int res) {
		MenuButton item = new MenuButton(AppCore.getInstance().getAppContext(), res, AppResource.getAppStringRes(name, res), null, 0,
				clickListener);
		reader.getHost().getMenuManager().addItem(MENU_GROUP, item);
		return item;
	}

	@Override
	public boolean unloadModule() {
		reader.getHost().getMenuManager().removeGroup(MENU_GROUP);
		return true;
	}

	private final MenuItemClickListener clickListener = new MenuItemClickListener() {
		@Override
		public void onMenuItemClick(MenuButton item) {
			DocView view = reader.getReaderView();
			if (view.getDocument() == null)
				return;
			if (item == backItem) {
				if (view.canGoBack())
					view.goBack(true);
			} else if (item == forwardItem) {
				if (view.canGoForward())
					view.goForward(true);
			} else if (item == previousItem) {
				view.gotoPrevPage(true);
			} else if (item == nextItem) {
				view.gotoNextPage(true);
			} else if (item == gotoItem) {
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
								view.scrollToPoint(page, 0, 0, false);
						} catch (NumberFormatException e) {
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
