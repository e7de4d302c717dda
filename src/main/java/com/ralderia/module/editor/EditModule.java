/*
 * Adds an edit entry to the reader. When editing, it fills the top bar with back and title items
 * and the bottom bar with four mode buttons for text, image, audio and video. loadModule builds
 * the items, wires click, key and tool-change listeners, and registers an EditTxtImgTool that
 * receives this module. enterEdit sets reader state 9 and makes that tool current; exitEdit sets
 * state 1 and clears the tool. The int mode, changed here through setMode and exposed through
 * getMode, decides which button is selected, and tapping the selected button again returns to
 * NORMAL. Preference flags show a one-time toast per button and a red edit-button background until
 * enterEdit runs.
 */
package com.ralderia.module.editor;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.ralderia.annot.multimedia.MultiMediaModule;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocChangeListener;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.config.ToolbarIds;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReadStateListener;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.ToolBarImageItem;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

public class EditModule implements AppModule {
	/**
	 * One of the Mode constants; it starts at 0, which is NORMAL.
	 */
	int mode;

	/**
	 * 编辑按钮
	 */
	ToolBarImageItem editButton;
	/**
	 * 编辑的二级工具栏的 后退按钮
	 */
	ToolbarItem backButton;
	/**
	 * 编辑的二级工具栏的 标题
	 */
	ToolbarItem titleText;
	/**
	 * 编辑的二级工具栏的 加文字按钮
	 */
	ToolbarItem addTextButton;
	/**
	 * 编辑的二级工具栏的 加图片按钮
	 */
	ToolbarItem addImageButton;
	/**
	 * 编辑的二级工具栏的 加声音按钮
	 */
	ToolbarItem addAudioButton;
	/**
	 * 编辑的二级工具栏的 加视频按钮
	 */
	ToolbarItem addVideoButton;
	
	EditTxtImgTool editTool; // 编辑工具

	@Override
	public boolean loadModule() {
		initButtons();
		initListeners();
		editTool = new EditTxtImgTool(this);
		AppCore.getInstance().getReadModule().getToolManager().registerTool(editTool); // 对编辑工具的绑定
		AppCore.getInstance().getEventManager().registerDocListener(documentListener);
		return true;
	}
	
	@Override
	public boolean unloadModule() {
		releaseButtons();
		releaseListeners();
		AppCore.getInstance().getEventManager().unregisterDocListener(documentListener);
		return true;
	}

	@Override
	public String getName() {
		return "EditTxtImg";
	}
	
	public int getMode() {
		return mode;
	}

	void initButtons() {
		Context context = AppCore.getInstance().getAppContext();

		int defaultBgId = AppResource.getId(AppResource.R2.drawable, "",
				R.drawable._30500_rd_bar_circle_bg_selector);
		// EDIT_BTN_FIRST defaults to true, so the edit button uses the red background until
		// enterEdit stores false.
		boolean showRedBg = AppCore
				.getInstance()
				.getPreferences()
				.getBoolean("EDIT_MODULE_SP",
						"EDIT_BTN_FIRST", true);
		int bgId = defaultBgId;
		if (showRedBg) {
			bgId = AppResource.getId(AppResource.R2.drawable, "",
					R.drawable._50300_rd_bar_circle_red_bg_selector);
		}
		int textHeight = AppResource.getDimension("",
				R.dimen.ux_text_height_toolbar);
		int textcolorid = AppResource.getId(AppResource.R2.color, "",
				R.color.ui_color_grey_ff212121);
		int interval = AppResource
				.getDimension("",
						R.dimen.ux_toolbar_button_icon_text_vert_interval);
		
		editButton = new ToolBarImageItem(context);
		editButton.setImageResource(AppResource.getId(AppResource.R2.drawable, "",
				R.drawable._60300_edit_btn_selector));
		editButton.setText(AppResource.loadString(context, "",
				R.string.fx_string_edit));
		editButton.setTextContentDescription(AppResource.getString("",
				R.string.fx_string_edit)
				+ AppResource.getString("", R.string.atb_space_and_button));
		editButton.setRelation(13);
		editButton.setBackgroundId(bgId);
		editButton.setInterval(interval);
		editButton.setTextSize(AppCore.getInstance().getDisplay()
				.pxToDp(textHeight));
		editButton.setTextColorResource(textcolorid);
		editButton.setTag(ToolbarIds.ACTION_ID_301);
		

		// These items are created bare; their images and text are assigned in setupEditToolbars.
		backButton = new ToolbarItem(AppCore.getInstance().getAppContext());

		titleText = new ToolbarItem(AppCore.getInstance().getAppContext());

		addTextButton = new ToolbarItem(context);
		addImageButton = new ToolbarItem(context);
		addAudioButton = new ToolbarItem(context);
		addVideoButton = new ToolbarItem(context);
	}

	void releaseButtons() {

	}

	void initListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitEdit(); // 退出编辑
			}
		});

		addAudioButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The permission flag defaults to true, so audio is blocked only when that
				// preference has been stored as false.
				if (!AppCore
						.getInstance()
						.getPreferences()
						.getBoolean("reader_permissions",
								"record_audio", true)) {
					AppCore.getInstance().getToast()
							.showToast(R.string.no_permissions_policy_name_string);
					return;
				}

				// On entry this asks for an author name, selects the button, cancels any edit in
				// progress and refreshes the toolbars; the tip toast appears only the first time.
				// Tapping again hides the record panel and returns to NORMAL.
				if (mode != Mode.ADDAUDIO) { // !=5
					// req author
					AnnotationUtil.requestAuthorName(AppCore.getInstance()
							.getReadModule().getMainFrame().getAttachedActivity(),
							AppCore.getInstance()
							.getReadModule().getDocViewer().getReadView(),
							null);

					addAudioButton.setSelected(true);
					setMode(Mode.ADDAUDIO); // now mode == Mode.ADDAUDIO
					editTool.cancelEditing();
					editTool.updateToolbars();
					if (AppCore
							.getInstance()
							.getPreferences()
							.getBoolean("EDIT_MODULE_SP", "ADDAUDIO_BTN_FIRST", true)) {
						AppCore.getInstance().getToast()
								.showToast(R.string.create_multimedia_tips_audio);
						AppCore.getInstance()
								.getPreferences()
								.putBoolean("EDIT_MODULE_SP", "ADDAUDIO_BTN_FIRST",
										false);
					}
				} else {
					editTool.hideRecordPanel();
					setMode(Mode.NORMAL);
				}
			}
		});

		addVideoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!AppCore
						.getInstance()
						.getPreferences()
						.getBoolean("reader_permissions",
								"camera", true)) {
					AppCore.getInstance().getToast()
							.showToast(R.string.no_permissions_policy_name_string);
					return;
				}

				if (mode != Mode.ADDRECORD) { // !=6
					// req author
					AnnotationUtil.requestAuthorName(AppCore.getInstance()
							.getReadModule().getMainFrame().getAttachedActivity(),
							AppCore.getInstance()
							.getReadModule().getDocViewer().getReadView(),
							null);

					// Video mode also resets the tool's record box before switching.
					editTool.resetRecordBox();
					addVideoButton.setSelected(true);
					setMode(Mode.ADDRECORD);
					editTool.cancelEditing();
					editTool.updateToolbars();

					if (AppCore
							.getInstance()
							.getPreferences()
							.getBoolean("EDIT_MODULE_SP", "ADDVIDEO_BTN_FIRST", true)) {
						AppCore.getInstance().getToast()
								.showToast(R.string.create_multimedia_tips_video);
						AppCore.getInstance()
								.getPreferences()
								.putBoolean("EDIT_MODULE_SP", "ADDVIDEO_BTN_FIRST",
										false);
					}
				} else {
					setMode(Mode.NORMAL);
				}
			}

		});

		addTextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same toggle pattern as audio, without the author prompt or permission check.
				if (mode != Mode.EDITTEXT) {
					addTextButton.setSelected(true);
					setMode(Mode.EDITTEXT); // 设置编辑模式为 编辑文字类型
					editTool.cancelEditing();
					editTool.updateToolbars();
					if (AppCore
							.getInstance()
							.getPreferences()
							.getBoolean("EDIT_MODULE_SP",
									"ADDTXT_BTN_FIRST", true)) {
						AppCore.getInstance().getToast()
								.showToast(R.string.edit_add_text_prompt);
						AppCore.getInstance()
								.getPreferences()
								.putBoolean("EDIT_MODULE_SP",
										"ADDTXT_BTN_FIRST",
										false);
					}
				} else {
					setMode(Mode.NORMAL);
				}
			}
		});

		addImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mode != Mode.EDITIMAGE) {
					addImageButton.setSelected(true);
					setMode(Mode.EDITIMAGE);
					editTool.cancelEditing();
					editTool.updateToolbars();
					if (AppCore
							.getInstance()
							.getPreferences()
							.getBoolean("EDIT_MODULE_SP",
									"ADDIMG_BTN_FIRST", true)) {
						AppCore.getInstance().getToast()
								.showToast(R.string.edit_add_image_prompt);
						AppCore.getInstance()
								.getPreferences()
								.putBoolean("EDIT_MODULE_SP",
										"ADDIMG_BTN_FIRST",
										false);
					}
				} else {
					setMode(Mode.NORMAL);
				}
			}
		});

		// Toolbars are rebuilt only when the tool on top becomes editTool, not when editTool stays
		// on top.
		AppCore.getInstance().getEventManager()
				.registerToolChangeListener(new DocChangeListener() { // 工具的栈顶改变的通知

					@Override
					public void onDocChanged(Tool oldTool, Tool newTool) {
						if (newTool == editTool && oldTool != editTool) {
							setupEditToolbars(); // 设置Top Bottom bar
						}
					}

				});
		AppCore.getInstance().getReadModule()
				.registerStateListener(new ReadStateListener() {

					@Override
					public void onStateChanged(int oldStatus, int newStatus) {
					}
				});

		AppCore
				.getInstance()
				.getReadModule()
				.registerActivityListener(
						new DefaultActivityListener() {

							@Override
							public boolean onKeyDown(Activity activity,
									int keyCode, KeyEvent event) {
								// Only the first press counts; held-key repeats are ignored. In
								// state 9, a non-NORMAL mode first lets editTool.onKeyBack handle
								// the key, and falls back to NORMAL if it returns false; in NORMAL
								// mode, back leaves editing. The key is consumed only in state 9.
								if (keyCode == KeyEvent.KEYCODE_BACK
										&& event.getRepeatCount() == 0) {
									int status = AppCore
											.getInstance().getReadModule()
											.getState();
									if (status == 9) {
										if (getMode() != Mode.NORMAL) {
											if (!editTool
													.onKeyBack()) {
												setMode(Mode.NORMAL);
											}
										} else {
											exitEdit();
										}
										return true;
									}
								}
								return false;
							}

						});

	}

	/**
	 * Of these callbacks, only onDocOpened acts, rebuilding the edit toolbars for the new
	 * document.
	 */
	private DocListener documentListener = new DocListener() {

		@Override
		public void onSettingsChanged(DocumentSettings settings) {
		}

		@Override
		public void onSettingsPagesChanged(DocumentSettings settings, int pageIndex, int count) {
		}

		@Override
		public void onDocWillOpen(DM_Document doc) {
		}

		@Override
		public void onPageChanged(DM_Document doc, int pageIndex) {
		}

		@Override
		public void onDocOpened(DM_Document doc, int errorCode, int docStatus) {
			setupEditToolbars();
		}

		@Override
		public void onPagesInserted(DM_Document doc, int pageIndex, int count, int oldCount) {
		}

		@Override
		public void onDocWillClose(DM_Document doc) {
		}

		@Override
		public void onPageRemoved(DM_Document doc, int pageIndex) {
		}

		@Override
		public void onPagesMoved(DM_Document doc, int pageIndex, int count) {
		}

		@Override
		public void onDocClosed(DM_Document doc) {
		}

		@Override
		public void onDocWillSave(DM_Document doc) {
		}

		@Override
		public void onDocSaved(DM_Document doc) {
		}

		@Override
		public void onDocModified(DM_Document doc) {
		}

		@Override
		public void onDocReloaded(DM_Document doc) {
		}

	};

	/**
	 * 设置第二级工具栏
	 */
	private void setupEditToolbars() {
		// top
		ITB_BaseBar topBar = AppCore.getInstance().getReadModule()
				.getMainFrame().getTopBar(); // 获取上面一级工具栏,并清空所包含的按钮
		// Both bars are cleared and refilled with the same item objects, so repeated calls re-add
		// the items instead of creating new ones.
		topBar.removeAllItems();

		topBar.setBackgroundColor(AppCore
				.getInstance()
				.getAppContext()
				.getResources()
				.getColor(
						AppResource.getId(AppResource.R2.color,
								"ui_color_grey_fffafafa",
								R.color.ui_color_grey_fffafafa)));

		backButton.setImageResource(AppResource.getId(AppResource.R2.drawable, "",
				R.drawable._30500_rd_reflow_back_selecter));
		backButton.setImageContentDescription(AppResource.getString("",
				R.string.atb_hm_back_button));

		titleText.setText(AppResource.loadString(AppCore.getInstance().getAppContext(),
				"", R.string.fx_string_edit));
		titleText.setTextSize(AppCore
				.getInstance()
				.getDisplay()
				.pxToDp(AppCore
						.getInstance()
						.getAppContext()
						.getResources()
						.getDimension(
								AppResource.getId(AppResource.R2.dimen, "",
										R.dimen.ux_text_height_subhead))));
		titleText.setTextColor(AppResource.getColor("ui_color_grey_ff212121",
				R.color.ui_color_grey_ff212121));
		// Items are placed in add order, so back comes before the title on the left.
		topBar.addItem(backButton, ITB_BaseBar.TB_Position.Position_LT); // 将按钮加入到对应的bar中
		topBar.addItem(titleText, ITB_BaseBar.TB_Position.Position_LT);

		// bottom
		ITB_BaseBar bottomBar = AppCore.getInstance().getReadModule()
				.getMainFrame().getBottomBar();
		bottomBar.removeAllItems();

		bottomBar
				.setBackgroundColor(AppCore
						.getInstance()
						.getAppContext()
						.getResources()
						.getColor(
								AppResource.getId(AppResource.R2.color, "",
										R.color.ui_color_grey_fffafafa)));

		bottomBar
				.setButtonInterval(AppCore
						.getInstance()
						.getAppContext()
						.getResources()
						.getDimensionPixelSize(
								AppResource
										.getId(AppResource.R2.dimen,
												"",
												R.dimen.rd_bottombar_button_space)));
		addTextButton.setImageResource(AppResource.getId(AppResource.R2.drawable,
				"", R.drawable._60300_edit_add_text_selector));
		// Text and image get empty content descriptions, while audio and video get their name plus
		// the button suffix.
		addTextButton.setImageContentDescription("");

		addImageButton.setImageResource(AppResource.getId(AppResource.R2.drawable,
				"", R.drawable._60300_edit_add_image_selector));
		addImageButton.setImageContentDescription("");

		addAudioButton.setImageResource(AppResource.getId(AppResource.R2.drawable,
				"", R.drawable._60500_edit_btn_audio));
		addAudioButton.setImageContentDescription(AppResource.getString("",
				R.string.create_multimedia_audio)
				+ AppResource.getString("", R.string.atb_space_and_button));

		addVideoButton.setImageResource(AppResource.getId(AppResource.R2.drawable,
				"", R.drawable._60500_edit_btn_video));
		addVideoButton.setImageContentDescription(AppResource.getString("",
				R.string.create_multimedia_video)
				+ AppResource.getString("", R.string.atb_space_and_button));

		// The four mode buttons are centred in the order text, image, audio, video.
		bottomBar.addItem(addTextButton, ITB_BaseBar.TB_Position.Position_CENTER);
		bottomBar.addItem(addImageButton, ITB_BaseBar.TB_Position.Position_CENTER);
		bottomBar.addItem(addAudioButton, ITB_BaseBar.TB_Position.Position_CENTER);
		bottomBar.addItem(addVideoButton, ITB_BaseBar.TB_Position.Position_CENTER);
	}

	void releaseListeners() {

	}

	/**
	 * Reverses enterEdit: reader state 1, no current tool, NORMAL mode, redraw, then the tool's
	 * pending edit is cancelled.
	 */
	void exitEdit() { // 退出编辑模式
		AppCore.getInstance().getReadModule()
				.setState(1);
		AppCore.getInstance().getReadModule().getToolManager().setCurrentTool((Tool) null);
		setMode(Mode.NORMAL);

		AppCore.getInstance().getReadModule().getDocViewer().invalidate(null);
		editTool.cancelEditing();
	}

	/**
	 * The viewer is redrawn only when entering or leaving NORMAL, or leaving ADDRECORD. For
	 * example, EDITTEXT to EDITIMAGE does not redraw, but ADDRECORD to EDITTEXT does. Button
	 * selection is resynced even if the mode did not change, and the toolbars are refreshed
	 * whenever the result is NORMAL.
	 */
	void setMode(int newMode) {
		if (this.mode != newMode) {
			int lastMode = this.mode;
			this.mode = newMode; // mode改变 发出工具栏改变信号
			if (lastMode == Mode.NORMAL || this.mode == Mode.NORMAL
					|| lastMode == Mode.ADDRECORD) {
				AppCore.getInstance().getReadModule().getDocViewer()
						.invalidate(null);
			}
		}
		addImageButton.setSelected(newMode == Mode.EDITIMAGE);
		addTextButton.setSelected(newMode == Mode.EDITTEXT);
		addAudioButton.setSelected(newMode == Mode.ADDAUDIO);
		addVideoButton.setSelected(newMode == Mode.ADDRECORD);
		if (this.mode == Mode.NORMAL)
			editTool.updateToolbars();
	}

	/**
	 * Clears the first-use flag and restores the default edit background, refreshes the module
	 * found by the name "MultiMeidaModule", then sets state 9 (the state the back-key handler
	 * checks) and makes editTool current.
	 */
	public void enterEdit() {
		AppCore.getInstance().getPreferences()
				.putBoolean("EDIT_MODULE_SP", "EDIT_BTN_FIRST", false);
		editButton.setBackgroundId(AppResource.getId(AppResource.R2.drawable, "",
				R.drawable._30500_rd_bar_circle_bg_selector));
		((MultiMediaModule) AppCore.getInstance().findModule(
				"MultiMeidaModule")).refresh();
		AppCore.getInstance().getReadModule()
				.setState(9);
		AppCore.getInstance().getReadModule().getToolManager()
				.setCurrentTool(editTool);
		setMode(Mode.NORMAL);
		AppCore.getInstance().getReadModule().getDocViewer()
				.invalidate(null);
	}
	
	/**
	 * Mode values are 0, 1, 2, 5 and 6; this class uses no 3 or 4.
	 */
	private class Mode {
		
		
		public final static int NORMAL = 0;
		
		public final static int EDITIMAGE = 1;
		
		public final static int EDITTEXT = 2;
		
		public final static int ADDAUDIO = 5;
		
		public final static int ADDRECORD = 6;
		
	}
}
