package com.ralderia.read.common;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.app.util.AppResource;
import com.ralderia.doc.DocView;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

/**
 * The night mode of the reader: pages are shown with their colours inverted (light text on a dark
 * page). The choice is kept in the settings and applied to every document opened.
 */
public class ReadSettingsModule implements AppModule {
	static final String KEY_NIGHT_MODE = "night_mode";

	private ReaderCore reader;
	private ToolbarItem nightItem;
	private boolean nightMode;

	@Override
	public String getName() {
		return "ReadSettings";
	}

	@Override
	public boolean loadModule() {
		reader = AppCore.getInstance().getReadModule();
		nightMode = AppCore.getInstance().getFileHelper().getBoolean(PreferenceSettings.prefName, KEY_NIGHT_MODE, false);
		nightItem = new ToolbarItem(AppCore.getInstance().getAppContext());
		nightItem.setText(AppResource.getAppStringRes("rd_night_mode", R.string.rd_night_mode));
		nightItem.setSelected(nightMode);
		nightItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNightMode(!nightMode);
			}
		});
		reader.getHost().getTopToolbar().addItem(nightItem, ITB_BaseBar.TB_Position.Position_RB);
		reader.getReaderView().addDocumentListener(documentListener);
		return true;
	}

	@Override
	public boolean unloadModule() {
		reader.getHost().getTopToolbar().removeItem(nightItem);
		reader.getReaderView().removeDocumentListener(documentListener);
		return true;
	}

	public boolean isNightMode() {
		return nightMode;
	}

	public void setNightMode(boolean night) {
		nightMode = night;
		AppCore.getInstance().getFileHelper().putBoolean(PreferenceSettings.prefName, KEY_NIGHT_MODE, night);
		nightItem.setSelected(night);
		apply();
	}

	/** draws the page view through a colour-inverting layer in night mode */
	void apply() {
		View pages = reader.getReaderView().getContainer();
		if (nightMode) {
			ColorMatrix invert = new ColorMatrix(new float[] {
					-1, 0, 0, 0, 255,
					0, -1, 0, 0, 255,
					0, 0, -1, 0, 255,
					0, 0, 0, 1, 0});
			Paint paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(invert));
			pages.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
		} else {
			pages.setLayerType(View.LAYER_TYPE_NONE, null);
		}
		pages.invalidate();
	}

	private final DocView.DocumentListener documentListener = new DocView.DocumentListener() {
		@Override
		public void onDocumentOpened(DM_Document document) {
			apply();
		}

		@Override
		public void onDocumentClosed(DM_Document document) {
		}
	};
}
