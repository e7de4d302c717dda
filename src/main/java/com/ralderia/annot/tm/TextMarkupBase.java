/*
 * Default annotation properties for text markup, where most fields are null or zero and the
 * contents and box come from the subclass's TextSelector.
 */
package com.ralderia.annot.tm;

import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

public abstract  class TextMarkupBase implements AnnotProperties {
	@Override
	public long suppliedProperties() {
		return 36028793797738495L;
	}

	@Override
	public String getNM() {
		// Each call yields a new random id, so callers must read it once and keep it.
		return PdfUtil.randomUuid(null);
	}

	@Override
	public String getCuserId() {
		return null;
	}

	@Override
	public String getIntent() {
		return null;
	}

	@Override
	public String getSubject() {
		return null;
	}

	@Override
	public String getReplyTo() {
		return null;
	}

	@Override
	public String getReplyType() {
		return null;
	}

	@Override
	public String getServerTime() {
		return null;
	}

	@Override
	public int getFlags() {
		return 4;
	}

	@Override
	public ArrayList<Float> getDashes() {
		return null;
	}

	@Override
	public float getLineWidth() {
		return 0;
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public String getBorderStyle() {
		return null;
	}

	@Override
	public int getColor() {
		return 0;
	}

	@Override
	public String getContents() {
		// Returns the selector's cached text, which stays null until getSelectedText or setText
		// has run on that selector.
		return getSelector().getText();
	}

	@Override
	public DM_RectF getBBox() {
		return PdfUtil.toDmRectF(getSelector().getBounds());
	}

	@Override
	public String getCreationDate() {
		// Both dates are read from the clock on every call, so two calls can differ.
		return PdfUtil.currentPdfDate();
	}

	@Override
	public String getModifiedDate() {
		return PdfUtil.currentPdfDate();
	}

	public abstract TextSelector getSelector();
}
