/*
 * Adds the file-attachment annotation feature to the reader. loadModule builds the creation tool
 * and its controller, registers both with the tool manager, and hooks up the lifecycle, document,
 * state, key, doc-change and more-panel listeners; unloadModule removes them all. The default
 * style is held in this module's color, opacity and flagType fields. Edits from the property bar
 * or the icon list go to the tool while it is current, or to the selected annotation through the
 * controller, and are persisted with AnnotationUtil. The annotation toolbar button is built at
 * load, but the edit toolbar and property bar are rebuilt each time the tool becomes current. The
 * trailing public methods pass attachment-panel requests on to the tool or the controller.
 */
package com.ralderia.annot.fileattachment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityEventListener;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocChangeListener;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.config.ToolbarIds;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.read.ReaderCore;
import com.ralderia.read.ReadStateListener;
import com.ralderia.read.panel.attachment.AttachmentItem;
import com.ralderia.read.panel.attachment.AttachmentPanel;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.propertybar.MorePanel;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.imp.CirclePropertyItem;
import com.ralderia.view.toolbar.imp.ToolBarImageItem;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

public class FileAttachmentAnnotModule implements AppModule {
	/**
	 * Handles existing file-attachment annotations; loadModule gives it the property listener, the
	 * tool, the icon panel and the icon adapter.
	 */
	private FileAttachmentController annotController;
	private Context context;
	protected ReaderCore reader;
	/**
	 * Creation tool whose style is reset from color, opacity and flagType whenever one of them
	 * changes while it is the current tool.
	 */
	private FileAttachmentTool style;
	/**
	 * Stored as an alpha value: the load fallback is 255, and property-bar percents pass through
	 * PdfUtil.percentToAlpha before they land here.
	 */
	private int opacity;
	private int color;
	/**
	 * Index into iconResIds and iconTexts, which are kept in the same order, so it also picks the
	 * list row shown as selected.
	 */
	private int flagType;
	/**
	 * Created in createIconPanel; enableListener and docChangeListener toggle its enabled and
	 * selected state.
	 */
	private ITB_BaseItem annotButton;
	/**
	 * Built once in createIconPanel, handed to the controller, and inserted into the property bar
	 * by each setupPropertyBar call.
	 */
	private LinearLayout iconPanel;
	private IconAdapter iconAdapter;
	private PropertyBar propertyBar;
	private ToolBarImageItem continuousButton;
	private CirclePropertyItem colorButton;
	private ITB_BaseItem moreButton;
	/**
	 * Mirrors the boolean setting stored under getName(); it is reread each time addToolbarButtons
	 * runs.
	 */
	private boolean continuous;
	private String[] iconTexts;

	/**
	 * Each branch picks its target in the same order: the creation tool if it is current,
	 * otherwise the controller if it handles the current annotation. In the controller case the
	 * module defaults change only when the sync-default-style setting is on. Calling
	 * lifecycleListener.onActivityStart(null) writes the three defaults to storage right away.
	 */
	private PropertyBar.PropertyBarListener propertyListener = new PropertyBar.PropertyBarListener() {
		public void onValueChanged(long property, int value) {
			// 1: color, 2: opacity, 128: custom color
			if (property == 1L) {
				if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() == style) {
					color = value;
					style.setStyle(color, opacity, flagType);
					lifecycleListener.onActivityStart(null);
				} else if (AppCore.getInstance().getReadModule().getToolManager().getCurrentAnnotHandler() == annotController) {
					annotController.setColor(value);
					if (AppCore.getInstance().getSettings().isSyncDefaultStyle()) {
						color = value;
						style.setStyle(color, opacity, flagType);
						lifecycleListener.onActivityStart(null);
					}
				}
				// Runs whichever branch was taken, so the toolbar color chip follows the picked
				// value even when neither target matched.
				updateColor(value);
			}
			else if (property == 2L) {
				if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() == style) {
					// The bar reports opacity as a percent. It is kept here as alpha, and
					// setupPropertyBar converts it back with alphaToPercent.
					opacity = PdfUtil.percentToAlpha(value);
					style.setStyle(color, opacity, flagType);
					lifecycleListener.onActivityStart(null);
				} else if (AppCore.getInstance().getReadModule().getToolManager().getCurrentAnnotHandler() == annotController) {
					annotController.setOpacity(PdfUtil.percentToAlpha(value));
					if (AppCore.getInstance().getSettings().isSyncDefaultStyle()) {
						opacity = PdfUtil.percentToAlpha(value);
						style.setStyle(color, opacity, flagType);
						lifecycleListener.onActivityStart(null);
					}
				}
			}else if(property == 128L){
				if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() == style) {
					color = value;
					style.setStyle(color, opacity, flagType);
					lifecycleListener.onActivityStart(null);
					// Saving CUSTOMCOLOR lets getCustomColor put this value back into palette slot
					// 0 the next time the property bar is set up.
					AnnotationUtil.setAnnotInt2("FileAttachment", "CUSTOMCOLOR", value);
				} else if (AppCore.getInstance().getReadModule().getToolManager().getCurrentAnnotHandler() == annotController) {
					annotController.setColor(value);
					if (AppCore.getInstance().getSettings().isSyncDefaultStyle()) {
						color = value;
						style.setStyle(color, opacity, flagType);
						lifecycleListener.onActivityStart(null);
						AnnotationUtil.setAnnotInt2("FileAttachment", "CUSTOMCOLOR", value);
					}
				}
				updateColor(value);
			}
		}

		// Float and string property values are ignored by this module.
		public void onValueChanged(long property, float value) {
		}

		public void onValueChanged(long property, String value) {
		}
	};

	/**
	 * Only onActivityStart does work, writing the three defaults. The module also calls it
	 * directly with a null activity, so it must not use its argument.
	 */
	private LifecycleListener lifecycleListener = new ActivityLifecycleAdapter() {
		@Override
		public void onActivityStart(Activity act) {
			AnnotationUtil.setAnnotInt2("FileAttachment", "Opacity", opacity);
			AnnotationUtil.setAnnotInt2("FileAttachment", "Color", color);
			AnnotationUtil.setAnnotInt2("FileAttachment", "FlagType", flagType);
		}

		@Override
		public void onActivityCreate(Activity act, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityResume(Activity act) {
		}

		@Override
		public void onActivityPause(Activity act) {
		}
	};

	private DocListener documentListener = new DocListenerAdapter() {
		@Override
		public void onPageRangeInserted(DM_Document document, int start, int end) {
			// Skipped while an annotation is being edited, so inserted pages reset the controller
			// only when no edit is in progress.
			if (!isAnnotEditing()) annotController.reset();
		}

		@Override
		public void onPageRangeRemoved(DM_Document document, int start, int end) {
			// Under the same editing check, removing pages clears the settings' current annotation
			// name.
			if (!isAnnotEditing()) AppCore.getInstance().getSettings().setCurrentAnnotName("");
		}

		@Override
		public void onDocOpened(DocumentSettings docSettings) {
		}

		@Override
		public void onDocLoaded(DM_Document document) {
		}
	};

	private ReadStateListener enableListener = new ReadStateListener() {
		public void onStateChanged(int state, int istate) {
			DM_Document doc = AppCore.getInstance().getReadModule().getReaderView().getDocument();
			// A null document and a document that refuses new annotations both disable the
			// annotation button.
			if (doc == null || !doc.canAddAnnot()) {
				annotButton.setEnable(false);
			} else {
				annotButton.setEnable(true);
			}
		}
	};

	private ActivityEventListener keyListener = new DefaultActivityListener() {
		@Override
		public boolean onKeyDown(Activity act, int keyCode, KeyEvent event) {
			// Short-circuit order: the controller only sees the key when the tool's handleBackKey
			// returns false.
			return style.handleBackKey(keyCode, event) || annotController.onKeyDown(keyCode, event);
		}

		@Override
		public void onConfigurationChanged(Activity act, Configuration newConfig) {
			annotController.onConfigurationChanged(act, newConfig);
		}

		@Override
		public boolean onPrepareOptionsMenu(Activity act) {
			// The options menu is allowed only while the tool reports itself not active.
			return style.isNotActive();
		}

		@Override
		public void onLanguageChanged(Activity act) {

		}
	};

	/**
	 * Uses the same enable rule as enableListener. It also rebuilds the edit toolbar and the
	 * property bar whenever the tool is current after the change, and deselects the button
	 * otherwise.
	 */
	private DocChangeListener docChangeListener = new DocChangeListener() {
		public void onDocChanged(Tool oldTool, Tool newTool) {
			DM_Document doc = reader.getReaderView().getDocument();
			if (doc == null || !doc.canAddAnnot()) {
				annotButton.setEnable(false);
			} else {
				annotButton.setEnable(true);
			}
			if(reader.getToolManager().getCurrentTool() == style) {
				annotButton.setSelected(true);
				addToolbarButtons();
				setupPropertyBar();
			} else {
				annotButton.setSelected(false);
			}
		}
	};

	@Override
	public String getName() {
		// The same string is the settings key for the continuous-creation flag.
		return "FileAttachmentAnnot";
	}

	/**
	 * The order matters: the controller gets its listener and tool before registration, the stored
	 * style is pushed to the tool with setStyle, and iconTexts and flagType are set before
	 * createIconPanel reads them. The panel and adapter reach the controller only after they
	 * exist.
	 */
	public boolean loadModule() {
		context = AppCore.getInstance().getAppContext();
		reader = AppCore.getInstance().getReadModule();
		annotController = new FileAttachmentController();
		style = new FileAttachmentTool();
		annotController.setPropertyListener(propertyListener);
		annotController.setTool(style);
		reader.getToolManager().registerAnnotHandler(annotController);
		reader.getToolManager().registerTool(style);
		AppCore.getInstance().getEventManager().registerDocListener(documentListener);
		reader.registerLifecycleListener(lifecycleListener);
		reader.registerStateChangeListener(enableListener);
		reader.registerActivityEventListener(keyListener);
		AppCore.getInstance().getEventManager().registerDocChangeListener(docChangeListener);
		reader.getHost().getMorePanel().registerListener(moreListener);

		color = AnnotationUtil.getAnnotIntDefault("FileAttachment", "Color");
		opacity = AnnotationUtil.getAnnotIntDefault("FileAttachment", "Opacity");
		// 0 is the first icon, so a flag type never saved is told apart by the default 2
		flagType = AnnotationUtil.getAnnotInt("FileAttachment", "FlagType", 2);

		// A stored color or opacity of 0 is read as "never saved", so it falls back to a default
		// here: the first palette color and full alpha 255. These defaults apply before the style
		// is first pushed to the tool.
		if (color == 0) color = PropertyBar.PB_COLORS[0];
		if (opacity == 0) opacity = 255;

		// The tool holds the loaded (or fallback) style before any UI is built.
		style.setStyle(color, opacity, flagType);

		// Order must match iconResIds, because a list position is stored as flagType and indexes
		// both arrays.
		iconTexts = new String[] {
			context.getResources()
					.getString(AppResource.getResourceId(AppResource.R2.string, "annot_fat_icontext_graph", R.string.annot_fat_icontext_graph)),
			context.getResources()
					.getString(AppResource.getResourceId(AppResource.R2.string, "annot_fat_icontext_paperclip", R.string.annot_fat_icontext_paperclip)),
			context.getResources()
					.getString(AppResource.getResourceId(AppResource.R2.string, "annot_fat_icontext_pushpin", R.string.annot_fat_icontext_pushpin)),
			context.getResources()
					.getString(AppResource.getResourceId(AppResource.R2.string, "annot_fat_icontext_tag", R.string.annot_fat_icontext_tag))
		};

		createIconPanel();
		annotController.setIconPanel(iconPanel);
		annotController.setIconAdapter(iconAdapter);
		return true;
	}

	/**
	 * Removes the toolbar item by the tag createIconPanel gave it and unregisters each listener
	 * that loadModule registered. It then writes the current defaults, so the next loadModule
	 * reads them back.
	 */
	public boolean unloadModule() {
		AppCore.getInstance().getReadModule().getHost().getAnnotToolbar().removeItemByTag(ToolbarIds.ACTION_ID_147);
		reader.unregisterLifecycleListener(lifecycleListener);
		reader.unregisterActivityEventListener(keyListener);
		reader.unregisterStateChangeListener(enableListener);
		AppCore.getInstance().getEventManager().unregisterDocListener(documentListener);
		reader.getToolManager().unregisterAnnotHandler(annotController);
		reader.getToolManager().unregisterTool(style);
		AppCore.getInstance().getEventManager().unregisterDocChangeListener(docChangeListener);
		AppCore.getInstance().getReadModule().getHost().getMorePanel().unregisterListener(moreListener);

		// These are the same three writes as lifecycleListener.onActivityStart.
		AnnotationUtil.setAnnotInt2("FileAttachment", "Opacity", opacity);
		AnnotationUtil.setAnnotInt2("FileAttachment", "Color", color);
		AnnotationUtil.setAnnotInt2("FileAttachment", "FlagType", flagType);
		return true;
	}

	/**
	 * Besides the icon list, this creates the annotation toolbar button and caches the host
	 * property bar in propertyBar, which setupPropertyBar and the color chip's layout hook both
	 * use.
	 */
	private void createIconPanel() {
		propertyBar = AppCore.getInstance().getReadModule().getHost().getPropertyBar();
		annotButton = new ToolbarItem(AppCore.getInstance().getAppContext());
		annotButton.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "_50200_annot_fat_selector", R.drawable._50200_annot_fat_selector));
		annotButton.setTag(ToolbarIds.ACTION_ID_147);
		annotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Makes the creation tool current and switches the reader's read mode.
				AppCore.getInstance().getReadModule().getToolManager().setCurrentTool(style);
				AppCore.getInstance().getReadModule().setReadMode(6);
			}
		});
		AppCore.getInstance().getReadModule().getHost().getAnnotToolbar().addItem(annotButton, ITB_BaseBar.TB_Position.Position_CENTER);

		iconPanel = new LinearLayout(context);
		// The panel fills its slot in the property bar and centers the list it holds.
		iconPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		iconPanel.setGravity(Gravity.CENTER);
		iconPanel.setOrientation(LinearLayout.HORIZONTAL);

		ListView listView = new ListView(context);
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		listView.setCacheColorHint(context.getResources().getColor(AppResource.getResourceId(AppResource.R2.color, "ui_color_translucent", R.color.ui_color_translucent)));
		listView.setDivider(new ColorDrawable(context
				.getResources()
				.getColor(AppResource.getResourceId(AppResource.R2.color, "ui_color_grey_ffe1e1e1", R.color.ui_color_grey_ffe1e1e1))));
		// Rows are separated by a one-pixel divider in the grey resource color.
		listView.setDividerHeight(1);

		iconPanel.addView(listView);

		iconAdapter = new IconAdapter(context, iconResIds, iconTexts);

		// Marks the loaded flag type as selected before the list is first drawn.
		iconAdapter.setSelectedIndex(flagType);
		listView.setAdapter(iconAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View iconView,
									int position, long id) {
				// A list position maps straight to flagType. For example, tapping the fourth row
				// (position 3) selects the tag icon, index 3 in iconResIds and iconTexts. The
				// field is set before the branches run.
				flagType = position;
				iconAdapter.setSelectedIndex(flagType);
				// Redraws the rows so the selection mark moves to the tapped icon.
				iconAdapter.notifyDataSetChanged();

				if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() == style) {
					style.setStyle(color, opacity, flagType);
					lifecycleListener.onActivityStart(null);
				} else if (AppCore.getInstance().getReadModule().getToolManager().getCurrentAnnotHandler() == annotController) {
					// When an existing annotation is being handled, the icon change goes to that
					// annotation through the controller.
					annotController.setIconType(flagType);
					if (AppCore.getInstance().getSettings().isSyncDefaultStyle()) {
						style.setStyle(color, opacity, flagType);
						lifecycleListener.onActivityStart(null);
					}
				}
			}
		});
	}

	/**
	 * The edit toolbar is cleared first, so repeated calls from docChangeListener do not stack
	 * duplicate buttons. Items are then added in this order: more, color, cancel, continuous.
	 */
	private void addToolbarButtons() {
		reader.getHost().getEditToolbar().removeAllItems();

		moreButton = new ToolBarImageItem(AppCore.getInstance().getAppContext()) {
			@Override
			public void onItemLayout(int l, int t, int r, int b) {
				// Keeps the more panel anchored to this button when the toolbar lays out again,
				// but only while the creation tool is current.
				if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() == style) {
					Rect rect = new Rect();
					moreButton.getContentView().getGlobalVisibleRect(rect);
					AppCore.getInstance().getReadModule().getHost().getMorePanel().update(new RectF(rect));
				}
			}
		};
		moreButton.setTag(ToolbarIds.ACTION_ID_108);
		moreButton.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "mt_more_selector", R.drawable._30500_mt_more_selector));
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Rect rect = new Rect();
				moreButton.getContentView().getGlobalVisibleRect(rect);
				reader.getHost().getMorePanel().show(new RectF(rect), true);
			}
		});

		ToolBarImageItem cancelButton = new ToolBarImageItem(context);
		cancelButton.setTag(ToolbarIds.ACTION_ID_100);
		cancelButton.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "rd_annot_create_ok_selector", R.drawable._30500_rd_annot_create_ok_selector));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves the creation tool: the read mode is set and the tool manager is left with
				// no current tool.
				reader.setReadMode(4);
				reader.getToolManager().setCurrentTool((Tool) null);
			}
		});

		colorButton = new CirclePropertyItem(AppCore.getInstance().getAppContext()) {
			@Override
			public void onItemLayout(int l, int t, int r, int b) {
				// Repositions the property bar over the color chip after a relayout, only while it
				// is showing for this tool.
				if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() == style && propertyBar.isShowing()) {
					Rect rect = new Rect();
					colorButton.getContentView().getGlobalVisibleRect(rect);
					propertyBar.update(new RectF(rect));
				}
			}
		};
		colorButton.setTag(ToolbarIds.ACTION_ID_102);
		// This is the same call updateColor makes, here seeded with the current default color.
		colorButton.setPriority(color);

		// One Rect is allocated per toolbar build and reused by every click to hold the chip's
		// screen bounds.
		final Rect rect = new Rect();
		colorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reader.getHost().getPropertyBar().setArrowVisible(true);
				colorButton.getContentView().getGlobalVisibleRect(rect);
				reader.getHost().getPropertyBar().show(new RectF(rect), true);
			}
		});
		continuousButton = new ToolBarImageItem(AppCore.getInstance().getAppContext());
		continuousButton.setTag(ToolbarIds.ACTION_ID_104);
		// If nothing is stored under getName() yet, continuous creation starts off.
		continuous = AppCore.getInstance().getSettings().getBoolean(getName(), false);
		if (continuous) {
			continuousButton.setImageResource(AppResource.getResourceId(AppResource.R2.drawable,
					"rd_annot_create_continuously_true_selector", R.drawable._30500_rd_annot_create_continuously_true_selector));
		} else {
			continuousButton.setImageResource(AppResource.getResourceId(AppResource.R2.drawable,
					"rd_annot_create_continuously_false_selector", R.drawable._30500_rd_annot_create_continuously_false_selector));
		}
		continuousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repeated clicks are dropped, so a double tap cannot flip the flag twice.
				if (AppUtil.isRepeatedClick()) return;
				// Each click flips the flag, saves it under getName() and swaps the icon. For
				// example, false becomes true, the true selector image is shown, and true is
				// stored.
				if (continuous) {
					continuous = false;
					AppCore.getInstance().getSettings().setBoolean(getName(), continuous);
					continuousButton.setImageResource(AppResource.getResourceId(AppResource.R2.drawable,
							"rd_annot_create_continuously_false_selector", R.drawable._30500_rd_annot_create_continuously_false_selector));
				} else {
					continuous = true;
					AppCore.getInstance().getSettings().setBoolean(getName(), continuous);
					continuousButton.setImageResource(AppResource.getResourceId(AppResource.R2.drawable,
							"rd_annot_create_continuously_true_selector", R.drawable._30500_rd_annot_create_continuously_true_selector));
				}
				// The new flag value is also passed on to AnnotationUtil.setSettingFlag.
				AnnotationUtil.setSettingFlag(continuous);
			}
		});

		reader.getHost().getEditToolbar().addItem(moreButton, ITB_BaseBar.TB_Position.Position_CENTER);
		reader.getHost().getEditToolbar().addItem(colorButton, ITB_BaseBar.TB_Position.Position_CENTER);
		reader.getHost().getEditToolbar().addItem(cancelButton, ITB_BaseBar.TB_Position.Position_CENTER);
		reader.getHost().getEditToolbar().addItem(continuousButton, ITB_BaseBar.TB_Position.Position_CENTER);
	}

	/**
	 * Sized from PB_COLORS and refilled on each setup, so writing slot 0 leaves the shared
	 * PropertyBar.PB_COLORS array unchanged.
	 */
	private int[] colorPalette = new int[PropertyBar.PB_COLORS.length];

	/**
	 * Called from docChangeListener each time the creation tool becomes current. It loads the
	 * palette with the custom color first, sets the current color and the opacity percent, and
	 * reinstalls this module's listener and the icon panel on the host property bar.
	 */
	private void setupPropertyBar() {
		System.arraycopy(PropertyBar.PB_COLORS, 0,
				colorPalette, 0, colorPalette.length);
		// the first palette slot holds the user's custom color
		colorPalette[0] = getCustomColor();
		propertyBar.setColors(colorPalette);
		propertyBar.setProperty(PropertyBar.PROPERTY_COLOR, color);
		// Opacity is kept as alpha, but the bar works in percent, so it is converted here.
		propertyBar.setProperty(PropertyBar.PROPERTY_OPACITY, PdfUtil.alphaToPercent(opacity));
		propertyBar.reset(3L);
		propertyBar.setPropertyChangeListener(propertyListener);
		propertyBar.addTab("",
				0, context.getResources().getString(AppResource.getResourceId(AppResource.R2.string, "pb_type_tab", R.string.pb_type_tab)), 0);
		propertyBar.addCustomItem(268435456L, iconPanel, 0, 0);
	}

	/**
	 * Order matches iconTexts; an index here is a flagType value.
	 */
	private int[] iconResIds = {
			R.drawable._50200_pb_fat_type_graph,
			R.drawable._50200_pb_fat_type_paperclip,
			R.drawable._50200_pb_fat_type_pushpin,
			R.drawable._50200_pb_fat_type_tag
	};

	/**
	 * Reports id 18 as its menu item and reacts only to that same tag, logging a statistics event
	 * and then making the creation tool current.
	 */
	private MorePanel.MorePanelListener moreListener = new MorePanel.MorePanelListener() {
		@Override
		public void onMoreItemSelected(int tag) {
			if (tag == 18) {
				Statistics.getInstance().onEvent(reader.getHost().getActivity(), "MORE_ATTACHMENT");
				AppCore.getInstance().getReadModule().getToolManager().setCurrentTool(style);
			}
		}

		@Override
		public int getMoreItemId() {
			return 18;
		}
	};

	/**
	 * A stored 0 counts as no custom color, so the first palette color is used. For example, with
	 * nothing saved this returns PB_COLORS[0], and slot 0 of the palette keeps its usual color.
	 */
	private int getCustomColor() {
		int customColor = AnnotationUtil.getAnnotIntDefault("FileAttachment", "CUSTOMCOLOR");
		if (customColor == 0)
			customColor = PropertyBar.PB_COLORS[0];
		return customColor;
	}

	/**
	 * colorButton stays null until addToolbarButtons has run. Color changes before then skip only
	 * the chip update.
	 */
	private void updateColor(int color) {
		if (colorButton == null) return;
		colorButton.setPriority(color);
	}

	/**
	 * The tool fills the attachment panel's list and reports back through the listener.
	 */
	public void fillPanel(ArrayList<AttachmentItem> array, AttachmentPanel.AttachmentCallback listener) {
		style.pickFileAttachment(array, listener);
	}

	public void attachAnnotListener(DM_Annot annot, AttachmentPanel.AttachmentCallback listener) {
		annotController.attachAnnotListener(annot, listener);
	}

	/**
	 * Runs the controller's annotation action on the given annotation and reduces its event result
	 * to the success flag. Null is passed for the callback's other two arguments, and a null
	 * callback is allowed.
	 */
	public void refreshAnnot(final DM_Annot annot, final AttachmentPanel.AttachmentCallback callback) {
		annotController.onAnnotAction(annot, true, false, new DM_Event.EventCallback() {

			@Override
			public void onEvent(DM_Event event, boolean success, int type, DM_Page page) {
				if (callback != null) callback.onAttachmentAdded(success, null, null);
			}
		}, null);
	}

	public void bindPanel(AttachmentPanel.AttachmentCallback listener) {
		annotController.bindPanel(listener);
	}

	public void createAnnotWithText(String fileName, AttachmentItem item, AttachmentPanel.AttachmentCallback panel) {
		annotController.createAnnotWithText(fileName, item, panel);
	}

	public void createAnnotForItem(AttachmentItem item, AttachmentPanel.AttachmentCallback panel) {
		annotController.createAnnotForItem(item, panel);
	}

	public String getAnnotType() {
		return annotController.getAnnotType();
	}

	public void setDocumentSettings(DocumentSettings settings) {
		annotController.setDocumentSettings(settings);
	}

	/**
	 * documentListener reads this to leave an in-progress edit alone when pages are inserted or
	 * removed.
	 */
	public boolean isAnnotEditing() {
		return annotController.isEditing();
	}

	public void attachEventCallback(DM_Annot annot, DM_Event.EventCallback listener) {
		annotController.attachEventCallback(annot, listener);
	}
}
