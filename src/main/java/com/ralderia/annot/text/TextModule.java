/*
 * Text-note annotation module: loading builds a shared paint, reads saved defaults for color,
 * opacity and icon type, renders seven icon drawables, then registers a create tool, an edit
 * handler and several listeners with the reader and adds a note button. Whenever the current tool
 * switches to the create tool, the doc-change listener rebuilds the create bar; when the edit
 * handler becomes current, it copies the selected annotation's properties instead. Property-bar
 * changes arrive in onPropertyChanged and go to the create tool, the edit handler or both,
 * depending on the sync setting. unloadModule undoes the registrations and writes the current
 * defaults.
 */
package com.ralderia.annot.text;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.ActivityListener;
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
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReadStateListener;
import com.ralderia.read.ReaderCore;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.PropertyBar.PropertyBarListener;
import com.ralderia.view.propertybar.MorePanel.MorePanelListener;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.ITB_PrioritizedItem;
import com.ralderia.view.toolbar.imp.CirclePropertyItem;
import com.ralderia.view.toolbar.imp.ToolBarImageItem;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

public class TextModule implements AppModule, PropertyBarListener {
	private AppCore appManager;
	private ReaderCore readManager;
	private Context context;
	/**
	 * These point at the PropertyBar palette arrays themselves and are not copies; loadIconBitmaps
	 * assigns them and uses their first and last entries as fallbacks.
	 */
	public int[] colorValues;
	public int[] opacityValues;
	/**
	 * Defaults used for new notes; onPropertyChanged updates them while creating, or while editing
	 * when sync is on.
	 */
	private int color, opacity, iconType;
	/**
	 * Properties of the annotation being edited, filled by readCurrentAnnot and updated by
	 * onPropertyChanged only when sync is off.
	 */
	private int annotColor, annotOpacity, annotIconType;

	private ITB_BaseItem continuousButton, confirmButton;
	private ITB_BaseItem moreButton;
	private ITB_BaseItem noteButton;
	private ITB_PrioritizedItem colorPopup;
	private TextCreateMode createMode;
	private TextEditMode editMode;
	private Paint paint;

	private PropertyBar propertyBar;
	private ArrayList<BitmapDrawable> iconDrawables;
	private int[] iconNameResIds;

	@Override
	public boolean loadModule() {
		// The paint is shared with loadIconBitmaps, which switches it between FILL and STROKE for
		// each icon and leaves it in STROKE again.
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setDither(true);

		appManager = AppCore.getInstance();
		context = appManager.getAppContext();
		readManager = appManager.getReadModule();
		propertyBar = readManager.getHost().getPropertyBar();
		propertyBar.setPropertyChangeListener(this);

		// Order matters: createMode must exist before loadIconBitmaps, which pushes the loaded
		// defaults into it, and before addNoteButton, whose handlers select it.
		editMode = new TextEditMode(this);
		createMode = new TextCreateMode();
		editMode.setCreateTool(createMode);
		loadIconBitmaps();

		readManager.getToolManager().registerAnnotHandler(editMode);
		readManager.getToolManager().registerTool(createMode);
		readManager.registerStateListener(readStateListener);
		readManager.registerActivityListener(keyListener);
		readManager.registerLifecycleListener(lifecycleListener);
		AppCore.getInstance().getEventManager().registerDocChangeListener(modeChangeListener);
		// documentListener is registered here, before addNoteButton assigns noteButton, so its
		// handler must allow a null button.
		AppCore.getInstance().getEventManager().registerDocListener(documentListener);
		addNoteButton();
		onAttach();
		return true;
	}

	// Adds the note button to the annotation bar and a note entry to the more panel.
	private void addNoteButton() {
		// The bar button and the more-panel entry do the same thing: each logs its own statistics
		// event and makes createMode the current tool.
		noteButton = new ToolBarImageItem(context);
		noteButton.setTag(ToolbarIds.ACTION_ID_133);
		noteButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "mt_iv_note_selector", R.drawable._30500_mt_iv_note_selector));
		noteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "COMMENT_NOTE");
				readManager.getToolManager().setCurrentTool(createMode);
			}
		});
		readManager.getHost().getAnnotBar().addItem(noteButton, ITB_BaseBar.TB_Position.Position_CENTER);
		readManager.getHost().getMorePanel().addMoreItem(new MorePanelListener() {
			@Override
			public void onMoreItemClick(int itemId) {
				Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MORE_NOTE");
				readManager.getToolManager().setCurrentTool(createMode);
			}

			@Override
			public int getPriority() {
				return 4;
			}
		});

	}

	public void addPopupToolbar() {
		// This runs on every switch into the create tool, so clearing first keeps the four items
		// from being added again each time.
		readManager.getHost().getCreateBar().removeAllItems();
		colorPopup = new CirclePropertyItem(context) {
			// When the bar lays out again while the create tool is active and the property bar is
			// open, the bar is re-anchored to the popup's new on-screen rectangle.
			@Override
			public void onItemLayout(int l, int t, int r, int b) {
				super.onItemLayout(l, t, r, b);
				if (readManager.getToolManager().getCurrentTool() == createMode) {
					if (propertyBar.isShowing()) {
						Rect rect = new Rect();
						colorPopup.getContentView().getGlobalVisibleRect(rect);
						propertyBar.update(new RectF(rect));
					}
				}
			}
		};
		colorPopup.setTag(ToolbarIds.ACTION_ID_102);
		// The current color is passed through setPriority here and again on each color change in
		// onPropertyChanged, so the item tracks the chosen color.
		colorPopup.setPriority(color);
		colorPopup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A copy is made so that putting the stored custom color in slot 0 leaves the
				// shared PB_COLORS array unchanged; when nothing is stored, slot 0 keeps
				// PB_COLORS[0].
				int[] colorValues = new int[PropertyBar.PB_COLORS.length];
				System.arraycopy(PropertyBar.PB_COLORS, 0, colorValues, 0,
						colorValues.length);
				colorValues[0] = AnnotationUtil.getAnnotInt(
						"Text", "CUSTOMCOLOR",
						PropertyBar.PB_COLORS[0]);
				propertyBar.setColors(colorValues);
				propertyBar.setProperty(PropertyBar.PROPERTY_COLOR, color);
				propertyBar.setProperty(PropertyBar.PROPERTY_OPACITY, opacity);
				propertyBar.setProperty(PropertyBar.PROPERTY_ICONTYPE, iconType);
				// The listener is set again before showing, so changes from the bar reach this
				// module's onPropertyChanged even if the listener was replaced after load.
				propertyBar.setPropertyChangeListener(TextModule.this);
				propertyBar.setArrowVisible(true);
				// color | opacity | icon style
				propertyBar.reset(67L);

				Rect rect = new Rect();
				colorPopup.getContentView().getGlobalVisibleRect(rect);
				propertyBar.show(new RectF(rect), true);

			}
		});

		moreButton = new ToolBarImageItem(context) {
			@Override
			public void onItemLayout(int l, int t, int r, int b) {
				super.onItemLayout(l, t, r, b);
				if (readManager.getToolManager().getCurrentTool() == createMode) {
					if (AppCore.getInstance().getReadModule().getHost().getMorePanel().isShowing()) {
						Rect rect = new Rect();
						moreButton.getContentView()
								.getGlobalVisibleRect(rect);
						AppCore.getInstance().getReadModule().getHost()
								.getMorePanel().update(new RectF(rect));
					}
				}
			}
		};
		moreButton.setTag(ToolbarIds.ACTION_ID_108);
		moreButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,
				"mt_more_selector", R.drawable._30500_mt_more_selector));
		moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Rect rect = new Rect();
				moreButton.getContentView().getGlobalVisibleRect(rect);
				AppCore.getInstance().getReadModule().getHost().getMorePanel().show(new RectF(rect), true);
			}
		});

		confirmButton = new ToolBarImageItem(context);
		confirmButton.setTag(ToolbarIds.ACTION_ID_100);
		confirmButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,
				"rd_annot_create_ok_selector", R.drawable._30500_rd_annot_create_ok_selector));

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Clearing the current tool leaves create mode; the more and confirm buttons never
				// change the defaults.
				readManager.getToolManager().setCurrentTool((Tool) null);
			}
		});

		continuousButton = new ToolBarImageItem(context);
		continuousButton.setTag(ToolbarIds.ACTION_ID_104);
		// The continuous flag is saved under this module's name, "TextModule", and is false until
		// it has been set once.
		createMode.setContinuous(AppCore.getInstance().getSettings()
				.getBoolean(getName(), false));
		if (createMode.isContinuous()) {
			continuousButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,
					"rd_annot_create_continuously_true_selector", R.drawable._30500_rd_annot_create_continuously_true_selector));
		} else {
			continuousButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,
					"rd_annot_create_continuously_false_selector", R.drawable._30500_rd_annot_create_continuously_false_selector));
		}
		continuousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click that AppUtil counts as repeated is dropped, so a double tap cannot
				// toggle twice.
				if (AppUtil.isRepeatedClick())
					return;
				if (createMode.isContinuous()) {
					createMode.setContinuous(false);
					AppCore.getInstance().getSettings().setBoolean(getName(), createMode.isContinuous());
					continuousButton.setImageResource(AppResource.resolveResourceId(
									AppResource.R2.drawable,
									"rd_annot_create_continuously_false_selector",
									R.drawable._30500_rd_annot_create_continuously_false_selector));
				} else {
					createMode.setContinuous(true);
					AppCore.getInstance().getSettings().setBoolean(getName(),createMode.isContinuous());
					continuousButton.setImageResource(AppResource.resolveResourceId(
									AppResource.R2.drawable,
									"rd_annot_create_continuously_true_selector",
									R.drawable._30500_rd_annot_create_continuously_true_selector));
				}
				// The global setting flag is kept equal to the new continuous state after each
				// toggle.
				AnnotationUtil.setSettingFlag(createMode.isContinuous());
			}
		});
		readManager.getHost().getCreateBar().addItem(colorPopup, ITB_BaseBar.TB_Position.Position_CENTER);
		readManager.getHost().getCreateBar().addItem(moreButton, ITB_BaseBar.TB_Position.Position_CENTER);
		readManager.getHost().getCreateBar().addItem(confirmButton,ITB_BaseBar.TB_Position.Position_CENTER);
		readManager.getHost().getCreateBar().addItem(continuousButton, ITB_BaseBar.TB_Position.Position_CENTER);
	}

	private ReadStateListener readStateListener = new ReadStateListener() {
		@Override
		public void onStateChanged(int lastState, int curState) {
			// Without an open document there is nothing to check, so the button state stays as it
			// is.
			if (AppCore.getInstance().getReadModule().getReaderView().getDocument() == null)
				return;
			// Only this state updates the button; in other states its last enabled value stays.
			if (curState == 4) {
				if (AppCore.getInstance().getReadModule().getReaderView().getDocument().canAddAnnot()
						&& readManager.getReaderView().getDocument().getFileDescriptor().page != 3) {
					noteButton.setEnable(true);
				} else {
					noteButton.setEnable(false);
				}
			}

		}

	};

	private ActivityListener keyListener = new DefaultActivityListener() {
		@Override
		public boolean onKeyDown(Activity act, int keyCode, KeyEvent event) {
			// A repeat count of 0 means only the first press counts, so holding Back does not also
			// exit the next mode.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				if (readManager.getToolManager().getCurrentTool() == createMode) {
					readManager.getToolManager().setCurrentTool((Tool) null);
					return true;
				} else if (readManager.getToolManager().getCurrentAnnotHandler() == editMode) {
					// Editing ends by deselecting the annotation and changing the reader state;
					// returning true consumes the key in both branches, while false lets other
					// listeners see it.
					readManager.getReaderView().getDocument().setCurrentAnnot(null, true);
					readManager.changeState(1);
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean onPrepareOptionsMenu(Activity act) {
			// Returning false while the create tool is active keeps the options menu from being
			// prepared.
			return readManager.getToolManager().getCurrentTool() != createMode;
		}

		@Override
		public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
		}

		@Override
		public void onConfigurationChanged(Activity act, Configuration newConfig) {
		}

		@Override
		public void onLanguageChanged(Activity act) {
		}

		@Override
		public void onUserInteraction(Activity act) {
		}
	};

	private LifecycleListener lifecycleListener = new ActivityLifecycleAdapter() {
		@Override
		public void onActivityStart(Activity act) {
			// The current defaults are written on every activity start through the same calls
			// unloadModule uses.
			AnnotationUtil.setAnnotInt2("TextModule", "Color", color);
			AnnotationUtil.setAnnotInt2("TextModule", "Opacity", opacity);
			AnnotationUtil.setAnnotInt2("TextModule", "IconType", iconType);
		}

		@Override
		public void onActivityCreate(Activity act, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityResume(Activity act) {
		}

		@Override
		public void onActivityStop(Activity act) {
		}

	};

	@SuppressWarnings("static-access")
	private void loadIconBitmaps() {
		// Seven name resources, in the same order as icon types 1 to 7 drawn below; index 0 here
		// goes with icon type 1.
		iconNameResIds = new int[] {
				AppResource.resolveResourceId(AppResource.R2.string, "annot_text_comment", R.string.annot_text_comment),
				AppResource.resolveResourceId(AppResource.R2.string, "annot_text_key", R.string.annot_text_key),
				AppResource.resolveResourceId(AppResource.R2.string, "annot_text_note", R.string.annot_text_note),
				AppResource.resolveResourceId(AppResource.R2.string, "annot_text_help", R.string.annot_text_help),
				AppResource.resolveResourceId(AppResource.R2.string, "annot_text_newparagraph", R.string.annot_text_newparagraph),
				AppResource.resolveResourceId(AppResource.R2.string, "annot_text_paragraph", R.string.annot_text_paragraph),
				AppResource.resolveResourceId(AppResource.R2.string, "annot_text_insert",R.string.annot_text_insert)
		};

		colorValues = PropertyBar.PB_COLORS;
		opacityValues = PropertyBar.PB_OPACITIES;

		color = appManager.getPreferences().getInt(
				PreferenceSettings.annotationName,
				"App.Annnotation." + "TextModule" + ".Color", 0);
		opacity = appManager.getPreferences().getInt(
				PreferenceSettings.annotationName,
				"App.Annnotation." + "TextModule" + ".Opacity", 0);
		iconType = appManager.getPreferences().getInt(
				PreferenceSettings.annotationName,
				"App.Annnotation." + "TextModule" + ".IconType", 0);

		// A stored 0 counts as unset: color falls back to the first palette entry, opacity to the
		// last opacity entry, and icon type to 1.
		if (color == 0)
			color = colorValues[0];

		if (opacity == 0)
			opacity = opacityValues[opacityValues.length - 1];

		if (iconType == 0)
			iconType = 1;

		createMode.setColor(color);
		createMode.setOpacity(opacity);
		createMode.setIconType(iconType);

		Bitmap bitmap;
		BitmapDrawable drawable;
		Canvas canvas;

		Rect rect;
		// Each icon is 32 dp square, converted to pixels for this display.
		rect = new Rect(0, 0, toPixels(32), toPixels(32));

		iconDrawables = new ArrayList<BitmapDrawable>();
		// i runs from 1 to 7, giving seven drawables; iconDrawables index i - 1 holds icon type i.
		for (int i = 1; i < 8; i++) {
			bitmap = Bitmap.createBitmap(toPixels(32),
					toPixels(32), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			drawable = new BitmapDrawable(bitmap);
			// Each icon path is first filled in yellow, then outlined with a 1 dp stroke in a
			// muted blue on the same path.
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFFFFFF00);
			canvas.drawPath(TextIconHelper.getIconPath(i,
					PdfUtil.rectToRectF(rect)), paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(toPixels(1));
			paint.setARGB(255, 91, 91, 163);
			canvas.drawPath(TextIconHelper.getIconPath(i,
					PdfUtil.rectToRectF(rect)), paint);
			canvas.save();
			canvas.restore();
			iconDrawables.add(drawable);
		}
	}

	@Override
	public boolean unloadModule() {
		// This undoes each registration made in loadModule, then saves the current defaults.
		readManager.getToolManager().unregisterAnnotHandler(editMode);
		readManager.getToolManager().unregisterTool(createMode);
		readManager.unregisterStateListener(readStateListener);
		readManager.unregisterActivityListener(keyListener);
		readManager.unregisterLifecycleListener(lifecycleListener);
		AppCore.getInstance().getEventManager().unregisterDocChangeListener(modeChangeListener);
		AppCore.getInstance().getEventManager().unregisterDocListener(documentListener);
		AnnotationUtil.setAnnotInt2("TextModule", "Color", color);
		AnnotationUtil.setAnnotInt2("TextModule", "Opacity", opacity);
		AnnotationUtil.setAnnotInt2("TextModule", "IconType", iconType);

		return true;
	}

	private void readCurrentAnnot() {
		// The OR sets the alpha byte to 0xFF, so a stored color of 0x123456 becomes 0xFF123456
		// before the channel swap.
		annotColor = PdfUtil.swapRedBlueChannels(0xFF000000
				| readManager.getReaderView().getDocument()
						.getCurrentAnnot().getColor());
		annotOpacity = readManager.getReaderView().getDocument().getCurrentAnnot()
				.getOpacity();
		// An icon type of 0 counts as unset and is read as 1, the same fallback loadIconBitmaps
		// uses.
		if (((TA_Annot) readManager.getReaderView().getDocument().getCurrentAnnot())
				.getIconType() == 0) {
			annotIconType = 1;
		} else {
			annotIconType = ((TA_Annot) readManager.getReaderView().getDocument()
					.getCurrentAnnot()).getIconType();
		}
		// With sync on, the edited note's properties also become the defaults for new notes.
		if (appManager.getSettings().isSyncAnnotProperties()) {
			color = annotColor;
			opacity = annotOpacity;
			iconType = annotIconType;
			createMode.setColor(color);
			createMode.setOpacity(opacity);
			createMode.setIconType(iconType);
		}
		appManager.getDisplay().refreshView();
	}

	@Override
	public void onPropertyChanged(long p, int value) {
		// 1: color, 128: custom color
		if (p == 1L || p == 128L) {
			// Both checks stand alone, so a change can reach the create tool and the edit handler
			// in one call; in practice only one of them is current.
			if (readManager.getToolManager().getCurrentTool() == createMode) {
				color = value;
				createMode.setColor(value);
				colorPopup.setPriority(color);
				// For key 128 with the create tool active, value becomes both the color and the
				// stored custom color, which addPopupToolbar places in palette slot 0 the next
				// time the bar opens.
				if (p == 128L) {
					AnnotationUtil.setAnnotInt("Text", "CUSTOMCOLOR", value);
				}
			}
			if (readManager.getToolManager().getCurrentAnnotHandler() == editMode) {
				// The edited annotation always takes the new color; sync then decides whether the
				// defaults change too or only annotColor.
				editMode.setColor(value);
				if (appManager.getSettings().isSyncAnnotProperties()) {
					color = value;
					createMode.setColor(value);
					// colorPopup is created only in addPopupToolbar, so it may not exist yet.
					if (colorPopup != null) {
						colorPopup.setPriority(color);
					}
					if (p == 128L) {
						AnnotationUtil.setAnnotInt("Text", "CUSTOMCOLOR", value);
					}
				} else {
					annotColor = value;
				}
			}
		} else if (p == 64L) {
			// icon style
			if (readManager.getToolManager().getCurrentTool() == createMode) {
				iconType = value;
				createMode.setIconType(value);
			}
			if (readManager.getToolManager().getCurrentAnnotHandler() == editMode) {
				editMode.setIconType(value);

				if (appManager.getSettings().isSyncAnnotProperties()) {
					iconType = value;
					createMode.setIconType(value);
				} else {
					annotIconType = value;
				}
			}
		} else if (p == 2L) {
			// opacity
			if (readManager.getToolManager().getCurrentTool() == createMode) {
				opacity = value;
				createMode.setOpacity(value);
			}
			if (readManager.getToolManager().getCurrentAnnotHandler() == editMode) {
				editMode.setOpacity(value);

				if (appManager.getSettings().isSyncAnnotProperties()) {
					opacity = value;
					createMode.setOpacity(value);
				} else {
					annotOpacity = value;
				}
			}
		}
	}

	@Override
	public void onFloatPropertyChanged(long p, float value) {

	}

	@Override
	public void onStringPropertyChanged(long p, String value) {

	}

	/**
	 * Converts a dp value to pixels using the app display's density.
	 */
	private int toPixels(int value) {
		return appManager.getDisplay().dpToPixel(value);
	}

	@Override
	public String getName() {
		// This name is also the settings key for the continuous-create flag.
		return "TextModule";
	}

	private void onAttach() {
	}

	private void onEnterCreateMode() {
	}

	private DocChangeListener modeChangeListener = new DocChangeListener() {
		@Override
		public void onDocChanged(Tool oldTool, Tool newTool) {
			// Document changes can arrive when no document is open, so this returns early.
			if (readManager.getReaderView().getDocument() == null)
				return;
			boolean support = readManager.getReaderView().getDocument()
					.canAddAnnot();

			// The create tool is checked first, so rebuilding the bar wins over reading an
			// annotation if both would match.
			if (readManager.getToolManager().getCurrentTool() == createMode) {
				onEnterCreateMode();
				addPopupToolbar();
			} else if (readManager.getToolManager().getCurrentAnnotHandler() == editMode) {
				// Entering edit mode loads the selected note's properties into annotColor,
				// annotOpacity and annotIconType, and into the defaults when sync is on.
				readCurrentAnnot();
			}
		}
	};

	DocListener documentListener = new DocListenerAdapter() {
		@Override
		public void onDocOpened(DocumentSettings docSettings) {
		}

		@Override
		public void onDocLoaded(DM_Document doc) {
		}

		@Override
		public void onPageRangeInserted(DM_Document doc, int s, int e) {
			// Inserting pages disables the note button for this page descriptor value, matching
			// the check readStateListener makes.
			if (doc.getFileDescriptor().page == 3) {
				// The button can still be null if this fires between listener registration and
				// addNoteButton in loadModule.
				if (noteButton != null) {
					noteButton.setEnable(false);
				}
			}
		}

		@Override
		public void onPageRangeRemoved(DM_Document doc, int s, int e) {

		}

	};
}
