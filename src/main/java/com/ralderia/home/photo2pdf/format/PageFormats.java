/*
 * Keeps the list of page sizes a photo can be laid out on, reading each name, width and height
 * from app resources, and tracks which size is currently chosen. The constructor fills the list
 * first, then creates a zero-sized original format and makes it current, so a fresh instance never
 * has a null current format. Lookups go by list index: indexOf maps a name to its index and get
 * maps an index back to a format.
 */
package com.ralderia.home.photo2pdf.format;

import android.content.res.Resources;

import com.readdle.PDFExpert5.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageFormats implements Serializable {
	private static final long serialVersionUID = -2303987212305380141L;

	private List<PageFormat> pageFormats;

	private PageFormat currentPageFormat;

	/**
	 * Static and reassigned by every constructor call, so all code sees the original format built
	 * by the most recently created instance. It is never added to the list.
	 */
	public static PageFormat ORIGINAL_PAGE_FORMAT;

	public PageFormats(Resources r) {
		setSupportedPageFormats(r);
		ORIGINAL_PAGE_FORMAT = new PageFormat(r.getString(R.string.format_original), 0, 0);
		setCurrentPageFormat(ORIGINAL_PAGE_FORMAT);

	}

	/**
	 * Fills the list only while it is null, so later calls keep the existing entries. The add
	 * order (A3, A4, A5, envelope, business card, executive, legal, letter, ledger) fixes the
	 * indexes that indexOf and get use; for example, A4 is index 1.
	 */
	private List<PageFormat> setSupportedPageFormats(Resources resources) {
		if (pageFormats == null) {
			pageFormats = new ArrayList<PageFormat>();

			PageFormat A3 = new PageFormat(resources.getString(R.string.format_A3),
							resources.getInteger(R.integer.scanner_format_A3_width),
							resources.getInteger(R.integer.scanner_format_A3_height));
			pageFormats.add(A3);

			PageFormat A4 = new PageFormat(resources.getString(R.string.format_A4),
							resources.getInteger(R.integer.scanner_format_A4_width),
							resources.getInteger(R.integer.scanner_format_A4_height));
			pageFormats.add(A4);

			PageFormat A5 = new PageFormat(resources.getString(R.string.format_A5),
							resources.getInteger(R.integer.scanner_format_A5_width),
							resources.getInteger(R.integer.scanner_format_A5_height));
			pageFormats.add(A5);

			PageFormat envelope = new PageFormat(resources.getString(R.string.format_envelope),
							resources.getInteger(R.integer.scanner_format_envelope_width),
							resources.getInteger(R.integer.scanner_format_envelope_height));
			pageFormats.add(envelope);

			PageFormat businessCard = new PageFormat(resources.getString(R.string.format_business_card),
							resources.getInteger(R.integer.scanner_format_businessCard_width),
							resources.getInteger(R.integer.scanner_format_businessCard_height));
			pageFormats.add(businessCard);

			PageFormat executive = new PageFormat(resources.getString(R.string.format_executive),
							resources.getInteger(R.integer.scanner_format_executive_width),
							resources.getInteger(R.integer.scanner_format_executive_height));
			pageFormats.add(executive);

			PageFormat legal = new PageFormat(resources.getString(R.string.format_legal),
							resources.getInteger(R.integer.scanner_format_legal_width),
							resources.getInteger(R.integer.scanner_format_legal_height));
			pageFormats.add(legal);

			PageFormat letter = new PageFormat(resources.getString(R.string.format_letter),
							resources.getInteger(R.integer.scanner_format_letter_width),
							resources.getInteger(R.integer.scanner_format_letter_height));
			pageFormats.add(letter);

			PageFormat ledger = new PageFormat(resources.getString(R.string.format_ledger),
							resources.getInteger(R.integer.scanner_format_ledger_width),
							resources.getInteger(R.integer.scanner_format_ledger_height));
			pageFormats.add(ledger);
		}

		return pageFormats;
	}

	public PageFormat getCurrentPageFormat() {
		return currentPageFormat;
	}

	public void setCurrentPageFormat(PageFormat currentPageFormat) {
		this.currentPageFormat = currentPageFormat;
	}

	public List<PageFormat> getPageFormats() {
		return pageFormats;
	}

	/**
	 * Matches names exactly and case-sensitively and returns the first match. Returns -1 when no
	 * listed format has that name, which includes the original format's name unless a listed
	 * format shares it.
	 */
	public int indexOf(String pageFormatString) {
		for (int i = 0; i < pageFormats.size(); i++) {
			if (pageFormats.get(i).getName().equals(pageFormatString))
				return i;
		}

		return -1;
	}

	/**
	 * Returns the format at that index, or null when the index is negative or past the end,
	 * instead of throwing as List.get would. For example, with nine formats get(9) is null.
	 */
	public PageFormat get(int position) {
		for (int i = 0; i < pageFormats.size(); i++) {
			if (position == i)
				return pageFormats.get(i);
		}

		return null;
	}

}
