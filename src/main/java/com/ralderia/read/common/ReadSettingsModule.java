/*
 * Recolours the page view by drawing it through a hardware layer with a ColorMatrix filter: an
 * inverting matrix in night mode, otherwise a matrix built from the read background and text
 * colours when matching colours are enabled, else no layer at all. apply() reads the current
 * settings each time and runs when a document opens and when the day/night pair changes, so the
 * look follows both a new document and a settings change.
 */
package com.ralderia.read.common;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.doc.DocView;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReaderCore;

/**
 * The colours of the pages: in night mode they are shown inverted (light text on a dark page);
 * with a reading background chosen (the read colours of the settings) white paper takes the
 * background colour and black text the text colour. The day/night setting (the view settings'
 * "Day mode", kept by the brightness module) and the read colours (kept by the reading background
 * module, which announces them as a day/night change) are applied to every document opened and
 * whenever they change.
 */
public class ReadSettingsModule implements AppModule {
	private ReaderCore reader;

	@Override
	public String getName() {
		return "ReadSettings";
	}

	@Override
	public boolean loadModule() {
		reader = AppCore.getInstance().getReadModule();
		AppCore.getInstance().getSettings().addDayNightListener(dayNightListener);
		reader.getReaderView().addDocumentListener(documentListener);
		return true;
	}

	@Override
	public boolean unloadModule() {
		reader.getReaderView().removeDocumentListener(documentListener);
		return true;
	}

	public boolean isNightMode() {
		// Any nonzero night mode value counts as night.
		return AppCore.getInstance().getSettings().getNightMode() != 0;
	}

	/**
	 * draws the page view through a colour-inverting layer in night mode, or through a layer that
	 * maps the page's grey levels onto the read colours (white to background, black to text)
	 */
	void apply() {
		View pages = reader.getReaderView().getContainer();
		PreferenceSettings settings = AppCore.getInstance().getSettings();
		ColorMatrix matrix = null;
		// Each of R, G and B becomes 255 minus itself and alpha is kept, so white paper turns
		// black and black text white.
		if (isNightMode()) {
			matrix = new ColorMatrix(new float[] {
					-1, 0, 0, 0, 255,
					0, -1, 0, 0, 255,
					0, 0, -1, 0, 255,
					0, 0, 0, 1, 0});
		} else if (settings.isReadUseMatchColor()) {
			// For each channel the page's grey level is mapped linearly from text colour (at
			// black) to background colour (at white).
			int back = settings.getReadBackgroundColor(), text = settings.getReadTextColor();
			float[] m = new float[20];
			for (int c = 0; c < 3; c++) {
				// Shifts 16, 8 and 0 pick the red, green and blue bytes of the packed colours for
				// rows 0, 1 and 2.
				int shift = 16 - 8 * c;
				int t = (text >> shift) & 0xff;
				// k is the channel's span from text to background on a 0..1 scale; it is negative
				// when the text is lighter than the background, which still maps black to text and
				// white to background.
				float k = (((back >> shift) & 0xff) - t) / 255f;
				// Rows use luminance weights, so the output is k times the pixel's grey level plus
				// t: with background red 240 and text red 40, white (grey 255) gives 200 + 40 =
				// 240 and black gives 40.
				m[c * 5] = k * 0.299f;
				m[c * 5 + 1] = k * 0.587f;
				m[c * 5 + 2] = k * 0.114f;
				m[c * 5 + 4] = t;
			}
			// Row 3 passes alpha through unchanged.
			m[18] = 1;
			matrix = new ColorMatrix(m);
		}
		if (matrix != null) {
			Paint paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(matrix));
			// The filter only affects drawing while the view has a layer, so the paint goes onto a
			// hardware layer.
			pages.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
		} else {
			// Dropping the layer removes any earlier filter when neither mode applies.
			pages.setLayerType(View.LAYER_TYPE_NONE, null);
		}
		// Forces a redraw so the new filter shows at once.
		pages.invalidate();
	}

	/**
	 * Any day/night change, including a change of read colours, rebuilds the filter from the
	 * current settings.
	 */
	private final PreferenceSettings.PairChangeListener dayNightListener = new PreferenceSettings.PairChangeListener() {
		@Override
		public void onPairChanged(Object oldValue, Object newValue) {
			apply();
		}
	};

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
