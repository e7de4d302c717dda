/*
 * Runs a full-screen dialog for picking PDF files and combining them into one new PDF. The dialog
 * has three modes: a file browser for picking files (NORMAL), a grid of the chosen files in order
 * (MERGE), and a grid with check marks for removing entries (EDIT). switchMode tears down and
 * rebuilds both toolbars and the content area on every change. Chosen files build up in
 * selectedFiles. The browser's picks are added on a worker thread, and the handler then shows
 * progress, loads thumbnails and switches mode back on the thread that owns it. Pressing extract
 * puts selectedFiles into grid order, puts the target file first and passes the list to the
 * callback.
 */
package com.ralderia.module.createpdf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppNativeUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.KeyboardUtil;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.home.view.HM_PathView;
import com.ralderia.home.view.HM_ViewHolder;
import com.ralderia.home.photo2pdf.editpdf.DynamicGridView;
import com.ralderia.module.createpdf.dynamicImp.CountGridAdapter;
import com.ralderia.module.createpdf.dynamicImp.MergeGridAdapter;
import com.ralderia.module.createpdf.dynamicImp.MergeItem;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.filebrowser.FileBrowserListener;
import com.ralderia.view.filebrowser.ThumbnailCallback;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.filebrowser.list.FileItemAdapter;
import com.ralderia.view.filebrowser.list.FileListView;
import com.ralderia.view.filebrowser.list.ThumbnailLoader;
import com.ralderia.view.toolbar.ITB_BaseBar.TB_Position;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MergePdfDialog {
	/**
	 * These three values also serve as Handler message codes: what == CONTENT_MODE_NORMAL with
	 * arg1 0 shows the spinner, with arg1 1 hides it and reopens the browser, and what ==
	 * CONTENT_MODE_MERGE means files were added.
	 */
	private static final int CONTENT_MODE_NORMAL = 0;
	private static final int CONTENT_MODE_MERGE = 1;
	private static final int CONTENT_MODE_EDIT = 2;

	private View rootView;
	private ViewGroup contentContainer;
	private ViewGroup bottomContainer;
	private TB_DefaultBar topToolbar;
	private TB_DefaultBar bottomToolbar;
	private ToolbarItem titleView;
	private ToolbarItem doneButton;
	private ToolbarItem deleteButton;
	private ToolbarItem reselectButton;
	private ToolbarItem extractButton;
	private LinearLayout listContainer;
	private HM_PathView pathView;
	private HM_ViewHolder.AllSelectView selectAllView;
	private FileListView fileBrowser;

	private DynamicGridView gridView;
	private MergeGridAdapter normalAdapter;
	private CountGridAdapter editAdapter;

	private Context context;
	private BaseSelectView dialog;

	private ProgressDialog progressDialog;

	private ToolbarItem leftButton;
	private ToolbarItem rightButton;
	private ToolbarItem countView;
	private ToolbarItem toolbarDivider;
	private View titleDivider;
	private LinearLayout pathContainer;
	private View listDivider;

	private DM_Event.EventCallback callback;
	private String currentPath;
	private FileBrowserListener browserCallback;
	private int mode;
	private String selectedCountText;
	private String basePath;// Directory of the newly generated file
	private String newFileName;// File name (without format suffix)

	/**
	 * Holds the chosen source files in the order they were added, and grows over repeated
	 * reselects because addPdfsFromBrowser skips paths already present. syncSelectedFiles later
	 * reorders and trims it to match the merge grid.
	 */
	ArrayList<FileItem> selectedFiles = new ArrayList<FileItem>();
	private String emptyText = "";
	/**
	 * True when every entry in the edit grid is checked. Reset to false each time EDIT mode is
	 * entered, and kept in step by the edit adapter's select-all events.
	 */
	private boolean allSelected;

	/**
	 * Receives messages from the worker thread started by the right button, so the progress dialog
	 * and view changes run on this handler's thread. For example, if nothing ends up selected the
	 * worker sends what 0 with arg1 1, which hides the spinner and rebuilds the browser.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == CONTENT_MODE_NORMAL) {
				if (msg.arg1 == 0) {
					showProgress();
				} else {
					hideProgress();
					switchMode(CONTENT_MODE_NORMAL);
				}
			} else if (msg.what == CONTENT_MODE_MERGE) {
				hideProgress();
				// Thumbnails must be loaded before switchMode, because switchMode reads
				// normalAdapter's item count to decide whether extract is enabled.
				loadThumbnails();
				switchMode(CONTENT_MODE_MERGE);
			}
		}
	};

	/**
	 * Backing list that FileListView reads through getFileList. onFolderChanged refills it each
	 * time the shown folder changes.
	 */
	private ArrayList<FileItem> fileList = new ArrayList<FileItem>();
	/**
	 * Accepts visible, readable folders and files whose lowercased extension is pdf. For example,
	 * "Report.PDF" and a folder "Docs" pass, while "notes.txt" and hidden entries do not.
	 */
	private FileFilter pdfFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			if (pathname.isHidden() || !pathname.canRead()) {
				return false;
			}
			String name = pathname.getName().toLowerCase();
			if (pathname.isFile() && !AppFileUtil.getFileExtension(name).equals("pdf")) {
				return false;
			}
			return true;
		}
	};

	/**
	 * Builds all views up front and starts in MERGE mode with an empty grid. Nothing appears until
	 * show() is called. basePath stays at curPath even as the browser moves, so the new file is
	 * always written under the starting folder.
	 */
	MergePdfDialog(String curPath, DM_Event.EventCallback callback) {
		context = AppCore.getInstance().getAppContext();
		this.currentPath = curPath;
		this.basePath = currentPath;
		this.callback = callback;
		initViews();
		switchMode(CONTENT_MODE_MERGE);
	}

	private void initViews() {
		// The inflated layout supplies the content area, the bottom bar area and the trash-can
		// image views later handed to the grid.
		rootView = View.inflate(context, R.layout._60000_createpdf_merge, null);
		contentContainer = (ViewGroup) rootView.findViewById(R.id.create_merge_content);
		bottomContainer = (ViewGroup) rootView.findViewById(R.id.create_merge_bottom);
		// Default name for the new file. addPdfsFromBrowser puts it back if the name has become
		// empty.
		newFileName = AppResource.getStringRes(AppCore.getInstance().getAppContext(),
				"createpdf_new_filename", R.string.createpdf_new_filename);
		selectedCountText = "0";
		topToolbar = new TB_DefaultBar(context);
		// Only the dark theme paints the top bar blue. The light theme keeps the toolbar's own
		// background.
		if (!AppCore.getInstance().getDisplay().isLightTheme()) {
			topToolbar.setBackgroundColor(AppResource.getColor2("ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));
		}
		leftButton = new ToolbarItem(context);

		titleView = new ToolbarItem(context);
		titleView.setTextSize(AppCore.getInstance().getDisplay()
				.pxToDp(AppCore.getInstance().getAppContext().getResources()
						.getDimensionPixelOffset(AppResource.resolveResourceId(AppResource.R2.dimen,
								"ux_text_height_title", R.dimen.ux_text_height_title))));
		titleView.setTextColor(AppResource.getColor2("R.color.ui_color_white", R.color.ui_color_white));
		titleView.setTextUnderline();

		countView = new ToolbarItem(context);
		countView.setTextSize(AppCore.getInstance().getDisplay()
				.pxToDp(AppCore.getInstance().getAppContext().getResources()
						.getDimensionPixelOffset(AppResource.resolveResourceId(AppResource.R2.dimen,
								"ux_text_height_title", R.dimen.ux_text_height_title))));
		countView.setTextColor(AppResource.getColor2("R.color.ui_color_white", R.color.ui_color_white));
		rightButton = new ToolbarItem(context);
		doneButton = new ToolbarItem(context);
		doneButton.setText(AppResource.getStringRes(context, "setting_tracker_done", R.string.setting_tracker_done));
		doneButton.setTextColor(AppResource.getColor2("R.color.ui_color_white", R.color.ui_color_white));

		toolbarDivider = new ToolbarItem(context);

		// A 1dp by 24dp white bar wrapped in a toolbar item. It appears only in NORMAL mode,
		// between the close button and the selection count.
		titleDivider = new View(context);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				AppCore.getInstance().getDisplay().dpToPx(1f),
				AppCore.getInstance().getDisplay().dpToPx(24f));
		titleDivider.setLayoutParams(lp);
		titleDivider.setBackgroundColor(AppResource.getColor2("R.color.ui_color_white", R.color.ui_color_white));
		toolbarDivider.setContentView(titleDivider);

		bottomToolbar = new TB_DefaultBar(context);
		bottomToolbar.setBackgroundColor(AppResource.getColor2("ui_color_grey_ffe1e1e1", R.color.ui_color_grey_ffe1e1e1));
		deleteButton = new ToolbarItem(context);
		extractButton = new ToolbarItem(context);
		reselectButton = new ToolbarItem(context);

		deleteButton.setImageResource(R.drawable._30500_fb_delete_selector);
		deleteButton.setText(R.string.cloud_delete_tv);
		deleteButton.setRelation(13);
		extractButton.setImageResource(R.drawable._60000_mergepdf_extract_selector);
		extractButton.setText(R.string.createpdf_merge_extract);
		extractButton.setRelation(13);
		reselectButton.setImageResource(R.drawable._60000_create_reelect);
		reselectButton.setText(R.string.createpdf_merge_reelect);
		reselectButton.setRelation(13);

		bottomContainer.addView(bottomToolbar.getContentView());
		listContainer = new LinearLayout(context);
		listContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		listContainer.setOrientation(LinearLayout.VERTICAL);
		pathView = new HM_PathView(context);
		pathView.setPath(currentPath);
		selectAllView = new HM_ViewHolder.AllSelectView(context);
		// FileListView reports selection changes, item taps and folder changes here, and reads the
		// list it shows from getFileList.
		browserCallback = new FileBrowserListener() {
			@Override
			public void onSelectionChanged(boolean isAllSelected, int lastCount, int selectedCount,
					boolean needCheckMerge) {
				countView.setText(String.valueOf(selectedCount));
				selectAllView.getCheckBox().setChecked(isAllSelected);

			}

			@Override
			public void onItemClick(View v, FileItem item) {
				// Type 16 is a folder and type 0 is a storage root, as assigned in
				// onFolderChanged. Tapping either opens it by setting the browser keyword, while
				// PDF entries (type 1) are left to the browser.
				if (item.type == 16 || item.type == 0) {
					fileBrowser.setKeyword(item.path);
				}
			}

			@Override
			public void onFolderChanged(String filePath) {
				// An empty path means the top level, where the list shows one entry per storage
				// root instead of a folder's contents. Roots are listed in the storage helper's
				// order and are not sorted, and currentPath is left unchanged.
				if (AppUtil.isEmpty(filePath)) {
					// Passing true hides the path bar and its divider, which are not needed at
					// root level.
					setListVisible(true);
					pathView.setPath(null);
					fileList.clear();
					for (String rootPath : AppCore.getInstance().getStorageHelper().getStorageRoots()) {
						File file = new File(rootPath);

						FileItem item = new FileItem();
						item.parentPath = filePath;
						item.path = file.getPath();
						item.name = file.getName();
						item.date = AppUtil.formatTime(file.lastModified());
						item.lastModifyTime = file.lastModified();
						item.type = 0;

						// For a root, fileCount counts every visible, readable entry of any kind.
						File[] files = file.listFiles(new FileFilter() {

							@Override
							public boolean accept(File pathname) {
								if (pathname.isHidden() || !pathname.canRead())
									return false;
								return true;
							}
						});
						if (files != null) {
							item.fileCount = files.length;
						} else {
							item.fileCount = 0;
						}
						fileList.add(item);
					}
				} else {
					setListVisible(false);
					File folder = new File(filePath);
					// A missing folder returns early, leaving the previous list and currentPath in
					// place.
					if (!folder.exists())
						return;
					File[] files;
					try {
						files = folder.listFiles(pdfFilter);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					// currentPath and the path bar are updated only after listing succeeds. If
					// listFiles returns null, the list has already been cleared and stays empty.
					currentPath = filePath;
					fileList.clear();
					pathView.setPath(currentPath);
					if (files == null)
						return;
					for (File file : files) {
						FileItem item = new FileItem();
						item.parentPath = folder.getPath();
						item.path = file.getPath();
						item.name = file.getName();
						item.date = AppUtil.formatTime(file.lastModified());
						item.lastModifyTime = file.lastModified();
						if (file.isDirectory()) {
							item.type = 16;
							// A subfolder's fileCount counts visible, readable subfolders plus
							// .pdf files, so a count of 3 could be 2 PDFs and 1 folder.
							File[] subFiles = file.listFiles(new FileFilter() {
								@Override
								public boolean accept(File pathname) {
									if (pathname.isHidden() || !pathname.canRead())
										return false;
									if (pathname.isDirectory())
										return true;
									if (pathname.isFile() && pathname.getName().toLowerCase().endsWith(".pdf"))
										return true;
									return false;
								}
							});
							if (subFiles != null) {
								item.fileCount = subFiles.length;
							} else {
								item.fileCount = 0;
							}
							fileList.add(item);
						} else {
							item.type = 1;
							item.size = AppFileUtil.formatFileSize(file.length());
							item.length = file.length();
							fileList.add(item);
						}
					}
					// Entries are ordered by the comparator the browser menu supplies, so sorting
					// follows the browser's current sort choice.
					Collections.sort(fileList, fileBrowser.getMenu());
				}
			}

			@Override
			public List getFileList() {
				return fileList;
			}
		};
		fileBrowser = new FileListView(AppCore.getInstance().getHomeModule().getActivity(), browserCallback);
		fileBrowser.setKeyword(currentPath);
		fileBrowser.setEditMode(true);

		gridView = new DynamicGridView(context);
		// The grid and both adapters use the same column count, so a position means the same cell
		// in MERGE and EDIT.
		gridView.setNumColumns(context.getResources().getInteger(R.integer.editpdf_column_count));
		normalAdapter = new MergeGridAdapter(context,
				new ArrayList<>(),
				context.getResources().getInteger(R.integer.editpdf_column_count));
		editAdapter = new CountGridAdapter(context,
				new ArrayList<>(),
				context.getResources().getInteger(R.integer.editpdf_column_count));
		// The holder for the path bar is built here, but it is filled, and listDivider is created,
		// only when switchMode enters NORMAL mode.
		pathContainer = new LinearLayout(context);
		pathContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				AppResource.getDimensionPixelSize2("ux_list_item_height_1l_phone", R.dimen.ux_list_item_height_1l_phone)));
		bindListeners();
	}

	/**
	 * Control the layout containing the path visibility
	 */
	private void setListVisible(boolean visible) {
		if (pathContainer == null) {
			return;
		}
		if (visible) {
			pathContainer.setVisibility(View.GONE);
			listDivider.setVisibility(View.GONE);
		} else {
			pathContainer.setVisibility(View.VISIBLE);
			listDivider.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Every switch first empties both toolbars and both containers, so reused items and views can
	 * be added again without duplicates and without already having a parent.
	 */
	private void switchMode(int modeTo) {
		mode = modeTo;
		topToolbar.removeAllItems();
		bottomToolbar.removeAllItems();
		contentContainer.removeAllViews();
		listContainer.removeAllViews();

		if (mode == CONTENT_MODE_NORMAL) {
			if (AppCore.getInstance().getDisplay().isLightTheme()) {
				leftButton.setImageResource(R.drawable._60000_createpdf_merge_topbar_close_blue_selector);
				rightButton.setImageResource(R.drawable._60000_createpdf_merge_ok_blue_selector);
				// The count always restarts from "0" on entering NORMAL, matching the browser
				// selection cleared at the end of this branch.
				countView.setText(selectedCountText);

				countView.setTextColor(AppResource.getColor2("ui_color_blue_ff19b5fe", R.color.ui_color_blue_ff19b5fe));
				titleDivider.setBackgroundColor(AppResource.getColor2("ui_color_blue_ff19b5fe", R.color.ui_color_blue_ff19b5fe));
			} else {

				leftButton.setImageResource(R.drawable._30500_panel_topbar_close_selector);
				rightButton.setImageResource(R.drawable._60000_createpdf_merge_ok_selector);
				countView.setText(selectedCountText);

				countView.setTextColor(AppResource.getColor2("ui_color_white", R.color.ui_color_white));
				titleDivider.setBackgroundColor(AppResource.getColor2("ui_color_white", R.color.ui_color_white));
			}

			topToolbar.addItem(leftButton, TB_Position.Position_LT);

			topToolbar.addItem(toolbarDivider, TB_Position.Position_LT);
			topToolbar.addItem(countView, TB_Position.Position_LT);
			topToolbar.addItem(rightButton, TB_Position.Position_RB);

			bottomContainer.setVisibility(View.GONE);

			RelativeLayout.LayoutParams pathLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					AppResource.getDimensionPixelSize2("ux_list_item_height_1l_phone", R.dimen.ux_list_item_height_1l_phone));
			pathLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			pathLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			RelativeLayout.LayoutParams divideLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					AppCore.getInstance().getDisplay().dpToPx(1f));
			// The path view is removed from its holder before being added again, because a view
			// can only have one parent.
			pathContainer.removeAllViews();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			pathContainer.addView(pathView.getContentView(), params);

			listContainer.addView(pathContainer);
			// A new divider is made on each entry to NORMAL, and setListVisible then toggles that
			// instance.
			listDivider = new View(context);
			listDivider.setBackgroundColor(AppResource.getColor2("ui_color_grey_ffe1e1e1", R.color.ui_color_grey_ffe1e1e1));
			listDivider.setLayoutParams(divideLayoutParams);
			listContainer.addView(listDivider, divideLayoutParams);
			listContainer.addView(selectAllView, pathLayoutParams);
			View v = new View(context);
			v.setBackgroundColor(AppResource.getColor2("ui_color_grey_ffe1e1e1", R.color.ui_color_grey_ffe1e1e1));
			v.setLayoutParams(divideLayoutParams);
			listContainer.addView(v);
			contentContainer.addView(listContainer);
			contentContainer.addView(fileBrowser.getContentView());
			// Clears the browser's check marks so new picks start empty. Files chosen earlier stay
			// in selectedFiles.
			fileBrowser.clearSelection();
		} else if (mode == CONTENT_MODE_MERGE) {
			if (AppCore.getInstance().getDisplay().isLightTheme()) {
				leftButton.setImageResource(R.drawable._60000_createpdf_merge_topbar_close_blue_selector);
				rightButton.setImageResource(R.drawable._60000_createpdf_merge_topbar_edit_blue_selector);
				titleView.setText(newFileName);
				titleView.setTextColor(AppResource.getColor2("ui_color_blue_ff19b5fe", R.color.ui_color_blue_ff19b5fe));
			} else {
				leftButton.setImageResource(R.drawable._30500_panel_topbar_close_selector);
				rightButton.setImageResource(R.drawable._30500_hm_edit_selector);
				titleView.setText(newFileName);
				titleView.setTextColor(AppResource.getColor2("ui_color_white", R.color.ui_color_white));
			}
			topToolbar.addItem(leftButton, TB_Position.Position_LT);
			topToolbar.addItem(titleView, TB_Position.Position_CENTER);
			topToolbar.addItem(rightButton, TB_Position.Position_RB);
			bottomToolbar.addItem(reselectButton, TB_Position.Position_CENTER);
			bottomToolbar.addItem(extractButton, TB_Position.Position_CENTER);
			bottomContainer.setVisibility(View.VISIBLE);
			gridView.setTrashBin((ImageView) rootView.findViewById(R.id.trashCan), (ImageView) rootView.findViewById(R.id.circleTrash));
			gridView.setAdapter(normalAdapter);
			contentContainer.addView(gridView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// Merging needs at least two files. With one entry in the grid, extract stays
			// disabled.
			if (normalAdapter.getItems().size() >= 2) {
				extractButton.setEnable(true);
			} else {
				extractButton.setEnable(false);
			}
		} else if (mode == CONTENT_MODE_EDIT) {
			allSelected = false;
			if (AppCore.getInstance().getDisplay().isLightTheme()) {
				leftButton.setImageResource(R.drawable._60000_createpdf_merge_noselectall_b);
				doneButton.setTextColor(AppResource.getColor2("ui_color_blue_ff19b5fe", R.color.ui_color_blue_ff19b5fe));
				titleView.setText(newFileName);
				titleView.setTextColor(AppResource.getColor2("ui_color_blue_ff19b5fe", R.color.ui_color_blue_ff19b5fe));
			} else {
				leftButton.setImageResource(R.drawable._60000_createpdf_merge_noselectall);
				doneButton.setTextColor(AppResource.getColor2("ui_color_white", R.color.ui_color_white));
				titleView.setText(newFileName);
				titleView.setTextColor(AppResource.getColor2("ui_color_white", R.color.ui_color_white));
			}
			topToolbar.addItem(leftButton, TB_Position.Position_LT);
			topToolbar.addItem(titleView, TB_Position.Position_CENTER);
			topToolbar.addItem(doneButton, TB_Position.Position_RB);
			bottomToolbar.addItem(deleteButton, TB_Position.Position_CENTER);
			// Delete starts disabled and is enabled by the edit adapter's selection events or by
			// select-all.
			deleteButton.setEnable(false);
			gridView.setTrashBin((ImageView) rootView.findViewById(R.id.trashCan), (ImageView) rootView.findViewById(R.id.circleTrash));
			gridView.setAdapter(editAdapter);

			contentContainer.addView(gridView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * The icon follows the allSelected field, in the light or dark variant matching the theme.
	 */
	private void updateSelectAllIcon(boolean selectAllorDeselect) {
		if (AppCore.getInstance().getDisplay().isLightTheme()) {
			if (allSelected) {
				leftButton.setImageResource(R.drawable._60000_createpdf_merge_selectall_b);
			} else {
				leftButton.setImageResource(R.drawable._60000_createpdf_merge_noselectall_b);
			}
		} else {
			if (allSelected) {
				leftButton.setImageResource(R.drawable._60000_createpdf_merge_selectall);
			} else {
				leftButton.setImageResource(R.drawable._60000_createpdf_merge_noselectall);
			}
		}
	}

	/**
	 * Confirming closes both this notice and the main dialog, which discards the chosen files.
	 * Cancel closes only the notice. The activity is checked before building the dialog and again
	 * just before showing it.
	 */
	private void showDiscardDialog() {
		if (AppCore.getInstance().getHomeModule().getActivity().isFinishing()) {
			return;
		}
		final CommonDialog discardDialog = new CommonDialog(AppCore.getInstance().getHomeModule().getActivity());
		discardDialog.setTitle(R.string.convert_merge_pdf_title_notice);
		discardDialog.getInputEditText().setVisibility(View.GONE);
		discardDialog.getPromptTextView().setText(R.string.convert_merge_pdf_notice_content);
		discardDialog.getOkButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				discardDialog.dismiss();
				dialog.dismiss();
			}
		});
		discardDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				discardDialog.dismiss();
			}
		});
		discardDialog.getDialog().setCanceledOnTouchOutside(false);
		if (AppCore.getInstance().getHomeModule().getActivity().isFinishing()) {
			return;
		}
		discardDialog.show();
	}

	/**
	 * The left and right buttons change meaning with the mode, so each handler branches on mode.
	 * In NORMAL the left button returns to MERGE without adding anything, in MERGE it closes the
	 * dialog, and in EDIT it toggles select-all.
	 */
	private void bindListeners() {
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mode == CONTENT_MODE_NORMAL) {
					switchMode(CONTENT_MODE_MERGE);
				} else if (mode == CONTENT_MODE_MERGE) {
					// The discard prompt appears only when some files have been chosen. With none,
					// the dialog closes at once without a callback.
					if (selectedFiles.size() > 0) {
						showDiscardDialog();
					} else {
						dialog.dismiss();
					}
				} else if (mode == CONTENT_MODE_EDIT) {
					allSelected = !allSelected;
					updateSelectAllIcon(allSelected);
					deleteButton.setEnable(allSelected);
					setAllItemsChecked(allSelected);
					editAdapter.notifyDataSetChanged();
				}
			}
		});
		titleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mode == CONTENT_MODE_MERGE || mode == CONTENT_MODE_EDIT) {
					showRenameDialog(false);
				}
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mode == CONTENT_MODE_NORMAL) {
					// The show-spinner message is queued before the worker starts, so the spinner
					// comes up before the work is done.
					final Message msgS = new Message();
					msgS.what = CONTENT_MODE_NORMAL;
					msgS.arg1 = 0;
					handler.sendMessage(msgS);
					new Thread(new Runnable() {
						@Override
						public void run() {
							Message msg = new Message();
							msg.what = CONTENT_MODE_NORMAL;
							msg.arg1 = 1;
							// Runs off the main thread because it includes a native password check
							// on every chosen file.
							int size = addPdfsFromBrowser();
							AppLog.debug("suyu", String.format("addDocs done! size = %d", size));
							// size is the total in selectedFiles, not only the new picks. So with
							// earlier files still chosen, confirming an empty browser selection
							// still goes to MERGE.
							if (size > 0) {
								msg.what = CONTENT_MODE_MERGE;
							}
							handler.sendMessage(msg);
						}
					}).start();
				} else if (mode == CONTENT_MODE_MERGE) {
					// The edit grid starts from the merge grid's current items and order.
					editAdapter.set(normalAdapter.getItems());
					switchMode(CONTENT_MODE_EDIT);
				}
			}
		});
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check marks are cleared before the edit list is copied back, so the merge grid
				// gets the items after deletions and reordering, with nothing marked.
				setAllItemsChecked(false);
				normalAdapter.set(editAdapter.getItems());
				switchMode(CONTENT_MODE_MERGE);
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteSelected();
			}
		});
		reselectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchMode(CONTENT_MODE_NORMAL);
			}
		});

		extractButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the target file already exists, a rename dialog opens in save-as mode
				// alongside a toast. Otherwise the merge event goes out at once.
				if (fileExists()) {
					showRenameDialog(true);
					AppCore.getInstance().getToast().showToast(R.string.fm_file_exist);
				} else {
					DM_Event event = new DM_Event();
					fillMergeEvent(event);
					dialog.dismiss();
					callback.onEvent(event, true, 0, null);
				}
			}
		});
		pathView.setPathChangedListener(new HM_PathView.pathChangedListener() {

			@Override
			public void onPathChanged(String path) {
				fileBrowser.setKeyword(path);
			}
		});
		selectAllView.getCheckBox().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fileBrowser.toggleSelectAll();
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});
		editAdapter.setSelectionListener(new DM_Event.EventCallback() {
			@Override
			public void onEvent(DM_Event event, boolean success, int eventType, DM_Page page) {
				// 1: a single item's selection changed, 2: the select-all state changed
				if (eventType == 1) {
					deleteButton.setEnable(success);
				} else if (eventType == 2) {
					allSelected = success;
					updateSelectAllIcon(allSelected);
				}
			}
		});
	}

	/**
	 * Returns without showing anything if the activity is finishing. The dialog opens with no
	 * animation and ignores taps outside it, so it can only be left through the buttons or back.
	 */
	public void show() {
		if (AppCore.getInstance().getHomeModule().getActivity().isFinishing()) {
			return;
		}
		dialog = new BaseSelectView(AppCore.getInstance().getHomeModule().getActivity());
		dialog.setContentView(rootView);
		dialog.setTopBar(topToolbar.getContentView());
		dialog.setAnimationDuration(0L);
		dialog.setCanceledOnTouchOutside(false);
		if (AppCore.getInstance().getHomeModule().getActivity().isFinishing()) {
			return;
		}
		dialog.show();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// In NORMAL mode, back moves the browser up one folder. For example,
				// "/sdcard/Docs/Work" becomes "/sdcard/Docs". A storage root, or a path with no
				// separator, goes to the root list. At the root list the key is consumed and
				// nothing happens.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
						&& mode == CONTENT_MODE_NORMAL) {
					String path = fileBrowser.getKeyword();
					if (path == null || path.length() == 0) {
						return true;
					}
					if (AppCore.getInstance().getStorageHelper().getStorageRoots().contains(path)) {
						fileBrowser.setKeyword((String) null);
					} else {
						int index = path.lastIndexOf(File.separator);
						if (index != -1) {
							path = path.substring(0, index);
							fileBrowser.setKeyword(path);
						} else {
							fileBrowser.setKeyword((String) null);
						}
					}
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_BACK && mode == CONTENT_MODE_EDIT) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						switchMode(CONTENT_MODE_MERGE);
					}
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_BACK && mode == CONTENT_MODE_MERGE) {
					// Back in MERGE mode closes the dialog and tells the callback with a null
					// event and success false.
					dialog.dismiss();
					callback.onEvent(null, false, 0, null);
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * With doSaveAs true, a confirmed unique name finishes the merge at once. With false, only the
	 * name and the title change.
	 */
	private void showRenameDialog(final boolean doSaveAs) {
		if (AppCore.getInstance().getHomeModule().getActivity().isFinishing()) {
			return;
		}
		final CommonDialog renameDialog = new CommonDialog(AppCore.getInstance().getHomeModule().getActivity());
		renameDialog.getPromptTextView().setVisibility(View.GONE);
		final EditText text = renameDialog.getInputEditText();
		text.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					KeyboardUtil.hideKeyboard(v);
					return true;
				} else {
					return false;
				}
			}
		});
		// The text is set before the watcher below is attached, so prefilling does not enable the
		// OK button. It stays disabled until the user edits the name.
		text.setText(newFileName);
		text.setSelectAllOnFocus(true);
		renameDialog.setTitle(R.string.fx_string_rename);

		final Button confirmButton = renameDialog.getOkButton();
		confirmButton.setEnabled(false);
		renameDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				renameDialog.dismiss();

			}
		});
		text.addTextChangedListener(new TextWatcher() {

			private CharSequence newText;

			// Strips characters that are not allowed in file names
			private String matching(CharSequence str) {
				// Removes / : * ? < > | " as well as newlines and tabs. For example, "a/b:c"
				// becomes "abc".
				String regex = "[/\\:*?<>|\"\n\t]";
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(str);
				return matcher.replaceAll("");
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				newText = matching(text.getText().toString());
				// setText fires this method again. The second pass finds nothing to strip and does
				// not set text again, so the recursion stops after one round. The cursor is then
				// moved to the end.
				if (!text.getText().toString().equals(newText)) {
					text.setText(newText);
					text.setSelection(newText.length());
				}
				// A name that is empty or only spaces keeps OK disabled.
				if (newText.toString().trim().length() == 0) {
					confirmButton.setEnabled(false);
				} else {
					confirmButton.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtil.isRepeatedClick()) {
					return;
				}
				// The trimmed name is stored before the existence check, so it is kept even when
				// the toast reports a clash.
				newFileName = text.getText().toString().trim();
				if (fileExists()) {
					AppCore.getInstance().getToast().showToast(R.string.fm_file_exist);
					return;
				}
				if (doSaveAs) {
					DM_Event event = new DM_Event();
					fillMergeEvent(event);
					dialog.dismiss();
					callback.onEvent(event, true, 0, null);
					renameDialog.dismiss();
				} else {
					titleView.setText(newFileName);
					renameDialog.dismiss();
				}
			}
		});

		// The activity is checked again just before showing, as in the other dialogs here.
		if (AppCore.getInstance().getHomeModule().getActivity().isFinishing()) {
			return;
		}
		renameDialog.show();
		KeyboardUtil.showKeyboard(text);
	}

	/**
	 * Walks backwards so removing an item does not shift the indexes still to be visited. For
	 * example, with [A, B, C] and B and C checked, i=2 removes C, i=1 removes B, and A is left.
	 * Each removed path is also dropped from selectedFiles.
	 */
	private void deleteSelected() {
		for (int i = editAdapter.getItems().size() - 1; i >= 0; i--) {
			if (((MergeItem) editAdapter.getItems().get(i)).isSelected()) {
				removeSelectedByPath(((MergeItem) editAdapter.getItems().get(i)).getPath());
				editAdapter.getItems().remove(i);
			}
		}
		editAdapter.setSelectedCount(0);
		editAdapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds selectedFiles in the merge grid's order, keeping only files whose path is still in
	 * the grid. For example, grid [C, A] with selectedFiles [A, B, C] gives [C, A].
	 */
	private void syncSelectedFiles() {
		int count = normalAdapter.getItems().size();
		List<FileItem> list = new ArrayList<FileItem>();
		for (int i = 0; i < count; i++) {
			MergeItem item = (MergeItem) normalAdapter.getItems().get(i);
			for (FileItem file : selectedFiles) {
				if (item.getPath().equals(file.path)) {
					list.add(file);
					break;
				}
			}
		}
		selectedFiles.clear();
		selectedFiles.addAll(list);
	}

	/**
	 * Removes only the first match. Returning right after the removal keeps the for-each loop from
	 * carrying on over a modified list.
	 */
	private void removeSelectedByPath(String path) {
		for (FileItem item : selectedFiles) {
			if (path.equals(item.path)) {
				selectedFiles.remove(item);
				return;
			}
		}
	}

	/**
	 * The list written to slot 0 of the event holds the output file first, a FileItem with only
	 * its path set, followed by the sources in grid order. For example, basePath "/sdcard/Docs"
	 * and name "Merged" give "/sdcard/Docs/Merged.pdf".
	 */
	private void fillMergeEvent(DM_Event event) {
		syncSelectedFiles();
		ArrayList<FileItem> copyFileList = new ArrayList<FileItem>();
		copyFileList.clear();
		copyFileList.addAll(selectedFiles);
		for (FileItem item : copyFileList) {
			AppLog.debug("suyu", String.format("copyFileList : %s", item.path));
		}
		currentPath = pathView.getCurPath();
		FileItem newFileItem = new FileItem();
		newFileItem.path = basePath + "/" + newFileName + ".pdf";
		copyFileList.add(0, newFileItem);
		event.mDatas.setValue(0, copyFileList);
	}

	/**
	 * Called on the worker thread. It adds the browser's picks, skipping paths already chosen,
	 * checks passwords, puts back the default name if needed, and returns the total number of
	 * chosen files.
	 */
	private int addPdfsFromBrowser() {
		// The double cast through raw ArrayList adapts whatever list type getSelectedItems
		// declares to a list of FileItem.
		ArrayList<FileItem> files = (ArrayList<FileItem>) (ArrayList) fileBrowser.getSelectedItems();
		for (FileItem file : files) {
			if (!isSelected(file.path)) {
				selectedFiles.add(file);
			}
		}
		checkPasswords();
		if (AppUtil.isEmpty(newFileName)) {
			newFileName = AppResource.getStringRes(AppCore.getInstance().getAppContext(),
					"createpdf_new_filename", R.string.createpdf_new_filename);
		}
		return selectedFiles.size();
	}

	/**
	 * Builds the same basePath/name.pdf path as fillMergeEvent. Returns false when either part is
	 * empty, so an empty name never counts as a clash.
	 */
	private boolean fileExists() {
		if (AppUtil.isEmpty(basePath) || AppUtil.isEmpty(newFileName)) {
			return false;
		}
		File toFile = new File(basePath + "/" + newFileName + ".pdf");
		return toFile.exists();
	}

	private boolean isSelected(String path) {
		for (FileItem file : selectedFiles) {
			if (file.path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the native check on each chosen file's path with its stored passwd. Any nonzero result
	 * replaces passwd with a fixed string literal before the list is merged.
	 */
	private void checkPasswords() {
		for (int i = selectedFiles.size() - 1; i >= 0; i--) {
			FileItem cur = selectedFiles.get(i);
			AppLog.debug("suyu", String.format(" %d == check %s passwd ", i, cur.path));
			if (AppNativeUtil.CheckPasswdImp(cur.passwd, cur.path) != 0) {
				cur.passwd = "password";
				selectedFiles.set(i, cur);
			}
		}
	}

	/**
	 * Rebuilds the merge grid from selectedFiles in order. An icon id of -1 means the file gets a
	 * rendered thumbnail from ThumbnailLoader, with the generic PDF icon as the fallback when none
	 * is ready. Other files use their type icon.
	 */
	private void loadThumbnails() {
		normalAdapter.clear();
		int i = 0;
		for (FileItem file : selectedFiles) {
			MergeItem item = new MergeItem();
			item.setPath(file.path);
			item.setTitle(file.name);
			int iconId = FileItemAdapter.getFileIconRes(file.path);
			Bitmap bp = null;
			if (iconId == -1) {
				bp = ThumbnailLoader.getInstance().loadThumbnail(file.path, new ThumbnailCallback() {
					public void onThumbnail(final boolean result, String path) {
						if (result) {
							// UI Thread
							AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
								public void run() {
								}
							});
						}
					}
				});
				if (bp == null) {
					bp = BitmapFactory.decodeResource(context.getResources(), R.drawable._30500_fb_file_pdf);
				}
			} else {
				bp = BitmapFactory.decodeResource(context.getResources(), iconId);
			}
			item.setThumbnail(scaleThumbnail(bp));
			normalAdapter.add(i, item);
			i++;
		}
	}

	/**
	 * Scales width and height separately to 116 by 145 dp, so the aspect ratio is not kept. For
	 * example, a 200 by 200 bitmap where 116dp is 232px and 145dp is 290px is scaled by 1.16 and
	 * 1.45, giving about 232 by 290. bp must not be null.
	 */
	private Bitmap scaleThumbnail(Bitmap bp) {
		int sourceH = bp.getHeight();
		int sourceW = bp.getWidth();
		float w = (float) AppCore.getInstance().getDisplay().dpToPx(116f) / bp.getWidth();
		float h = (float) AppCore.getInstance().getDisplay().dpToPx(145f) / bp.getHeight();
		Matrix m = new Matrix();
		m.postScale(w, h);
		return Bitmap.createBitmap(bp, 0, 0, sourceW, sourceH, m, false);
	}

	/**
	 * Sets the selected count to the full item count or to 0, to match the flags. Callers must
	 * notify the adapter themselves to redraw.
	 */
	private void setAllItemsChecked(boolean checked) {
		for (MergeItem item : (List<MergeItem>) (List) editAdapter.getItems()) {
			item.setSelected(checked);
		}
		if (checked) {
			editAdapter.setSelectedCount(editAdapter.getItems().size());
		} else {
			editAdapter.setSelectedCount(0);
		}
	}

	/**
	 * Makes a new, non-cancelable spinner each time. Nothing is shown if the activity is
	 * finishing, in which case hideProgress finds no dialog showing.
	 */
	private void showProgress() {
		if (AppCore.getInstance().getHomeModule().getActivity().isFinishing()) {
			return;
		}
		progressDialog = new ProgressDialog(AppCore.getInstance().getHomeModule().getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(AppResource.getAppStringRes("cloud_confirmauth", R.string.cloud_confirmauth));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.show();
		AppLog.debug("suyu", "progressDialog show");
	}

	private void hideProgress() {
		// Does nothing if no progress dialog was shown or it is already closed, so the hide
		// message is harmless after a skipped show.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
