/*
 * Gathers helpers the annotation tools share: it works out the author name to put on annotations,
 * asking for it in a dialog when none is known, and reads and writes per-tool settings in the
 * annotation preference store under prefixed keys. It also supplies default color palettes that
 * are written back on first read, dash effects and dp-based sizes for selection frames, checks on
 * type names, and string and icon resource ids resolved once when the class is initialized. Its
 * state lives in the AppCore singleton's settings and preferences, apart from the cached dash
 * effect.
 */
package com.ralderia.app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.view.dialog.CommonDialog;
import com.readdle.PDFExpert5.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AnnotationUtil {
	/**
	 * Receives the result of requestAuthorName: a known name, "Guest", the trimmed dialog text
	 * (which can be empty), or null when the open document is a shared review file with a title.
	 */
	public interface AuthorCallback {
		void onAuthorChosen(final String author);
	};

	/**
	 * Builds a new effect on each call, drawing 6 units and skipping 2 with phase 0; unlike
	 * getDashEffect, the result is not shared between callers.
	 */
	public static PathEffect newDashEffect() {
		return new DashPathEffect(new float[] { 6, 2 }, 0);
	}

	/**
	 * Created by getDashEffect on first use and returned to every later caller.
	 */
	private static PathEffect dashEffect;

	public static PathEffect getDashEffect() {
		if (dashEffect == null)
			dashEffect = new DashPathEffect(new float[] { 6, 6 }, 0);
		return dashEffect;
	}

	/**
	 * The pixel length of 1 dp on the current display, e.g. 2.0 when 1 dp maps to 2 px; the size
	 * helpers below multiply by it.
	 */
	public static float getScale() {

		return AppCore.getInstance().getDisplay().dp2px(1.0F);
	}

	/**
	 * Picks the author in priority order: the account user name when the settings ask for it and
	 * an access token is held, else the name taken from the account email; otherwise the
	 * share-review title of doc; otherwise the author saved in settings. The account branch
	 * ignores doc entirely.
	 */
	public static String getAuthorName(final DM_Document doc) {
		/*
		 * If the user is logged in and wants to use the account name as
		 * author name, use the account name.
		 */
		if (AppCore.getInstance().getSettings().isUseLoginAccountAsAuthor()
				&& !AppUtil.isEmpty(ZalteroAccountModule.getInstance()
						.getAccessToken())) {
			String authorName = ZalteroAccountModule.getInstance()
					.getUserName();
			if (AppUtil.isEmpty(authorName)) {
				authorName = AppUtil.getEmailName(ZalteroAccountModule
						.getInstance().getUserEmail());
			}
			return authorName;
		}

		String author = "";
		// doc may be null; then only the saved author is used.
		if (doc != null && doc.isShareReviewFile()) {
			author = doc.getShareReviewTitle();
		}
		if (AppUtil.isEmpty(author))
			author = AppCore.getInstance().getSettings().getAuthor();

		return author;
	}

	/**
	 * Delivers an author name to callback: at once if one is already known, otherwise after the
	 * user answers a dialog. Callback may be null, and the chosen name is still saved to settings.
	 */
	public static void requestAuthorName(Context context,
			final DM_Document doc, final AuthorCallback callback) {
		String author = getAuthorName(doc);
		if (author != null && !author.equals("")) {
			if (callback != null)
				callback.onAuthorChosen(author);
			return;
		}

		DM_Document dmDoc = AppCore.getInstance().getReadModule()
				.getDocumentManager().getCurrentDocument();
		// Checks the document open in the reader, not doc: when it is a shared review file with a
		// title, the callback gets null and no dialog is shown.
		if (dmDoc != null && dmDoc.isShareReviewFile()
				&& !AppUtil.isEmpty(dmDoc.getShareReviewTitle())) {
			if (callback != null)
				callback.onAuthorChosen(null);
			return;
		}

		final CommonDialog dialog = new CommonDialog(context);

		dialog.setTitle(AppResource.getIdentifier(AppResource.R2.string,
				"fm_anntlist_author", R.string.fm_anntlist_author));
		dialog.getPromptTextView().setText(
				AppResource.getIdentifier(AppResource.R2.string,
						"fm_annot_author_inform",
						R.string.fm_annot_author_inform));
		final EditText authorEdit = dialog.getInputEditText();
		// Filters run in order: the length filter caps the name at 15 characters, then the second
		// filter checks the characters being inserted.
		authorEdit.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(15), new InputFilter() {
					@Override
					public CharSequence filter(CharSequence cs, int start,
							int end, Spanned dest, int dstart, int dend) {

						// If any inserted character equals one of the listed char values,
						// returning the empty string drops the whole insertion; returning null
						// keeps the input as typed.
						char[] c = cs.toString().toCharArray();
						for (int i = 0; i < c.length; i++) {
							if (c[i] == 0xd83c || c[i] == 0xd83d
									|| c[i] == 0x2693 || c[i] == 0x270c
									|| c[i] == 0x263a) {
								return "";
							}
						}
						return null;
					}
				} });
		// setText goes through the filters set above, so the default name is held to the same
		// limits; selecting it all lets the first keystroke replace it.
		authorEdit.setText(AppResource.getIdentifier(AppResource.R2.string,
				"fm_annot_author_name", R.string.fm_annot_author_name));
		authorEdit.selectAll();

		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View vv) {
				// The trimmed text goes to the callback as is, even when empty, while settings
				// store "Guest" in that case.
				final String n = authorEdit.getText().toString().trim();
				if (n != null && !n.equals("")) {
					AppCore.getInstance().getSettings().setAuthor(n);
				} else {
					AppCore.getInstance().getSettings().setAuthor("Guest");
				}
				AppUtil.hideSoftInput(authorEdit);
				if (callback != null) {
					callback.onAuthorChosen(n);
				}
				dialog.dismiss();
			}
		});
		// dismiss() does not fire the OnCancelListener, so the Cancel button and a back press each
		// report "Guest" once, not twice.
		dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View vv) {
				AppCore.getInstance().getSettings().setAuthor("Guest");
				AppUtil.hideSoftInput(authorEdit);
				if (callback != null) {
					callback.onAuthorChosen("Guest");
				}
				dialog.dismiss();
			}
		});
		// Covers cancelling without the buttons, such as the back key; a cancelled dialog closes
		// itself, so no dismiss call is needed here.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface diaface) {
				AppCore.getInstance().getSettings().setAuthor("Guest");
				if (callback != null) {
					callback.onAuthorChosen("Guest");
				}
			}
		});
		dialog.show();

		// Requests the keyboard for the edit box once the dialog is showing.
		AppUtil.showSoftInput(authorEdit);
	}

	public static void showCopyToast(Context context) {
		AppCore.getInstance()
				.getToast()
				.showToast(AppResource.getIdentifier(AppResource.R2.string,
						"fm_annot_copy", R.string.fm_annot_copy));
	}

	/**
	 * Int, float and string settings each use their own key prefix, so one name and key can hold a
	 * value of each type; e.g. name "Ink", key "width" gives "App.Annnotation.Ink.width" here. The
	 * prefixes must stay exactly as written, or values saved earlier are no longer found.
	 */
	public static void setAnnotInt(String name, String key, int value) {
		key = "App.Annnotation." + name + "." + key;
		AppCore.getInstance().getPreferences()
				.setInt(PreferenceSettings.annotationName, key, value);
	}

	/**
	 * The extra "F." segment keeps float keys apart from int keys built from the same name and
	 * key.
	 */
	public static void setAnnotFloat(String name, String key, float value) {
		key = "App.Annnotation.F." + name + "." + key;
		AppCore.getInstance().getPreferences()
				.setFloat(PreferenceSettings.annotationName, key, value);
	}

	public static void setAnnotString(String name, String key, String value) {
		key = "App.Annotation.String." + name + "." + key;
		AppCore.getInstance().getPreferences()
				.setString(PreferenceSettings.annotationName, key, value);
	}

	/**
	 * Reads back what setAnnotInt or setAnnotInt2 wrote; value is returned when nothing is stored.
	 */
	public static int getAnnotInt(String name, String key, int value) {
		key = "App.Annnotation." + name + "." + key;
		return AppCore.getInstance().getPreferences()
				.getInt(PreferenceSettings.annotationName, key, value);
	}

	public static float getAnnotFloat(String name, String key, float v) {
		key = "App.Annnotation.F." + name + "." + key;
		return AppCore.getInstance().getPreferences()
				.getFloat(PreferenceSettings.annotationName, key, v);
	}

	public static String getAnnotString(String name, String key, String value) {
		key = "App.Annotation.String." + name + "." + key;
		return AppCore.getInstance().getPreferences()
				.getString(PreferenceSettings.annotationName, key, value);
	}

	/**
	 * Writes the same key as setAnnotFloat, so each of the two setters overwrites the other's
	 * value.
	 */
	public static void setAnnotFloat2(String name, String key, float value) {
		key = "App.Annnotation.F." + name + "." + key;
		AppCore.getInstance().getPreferences()
				.setFloat(PreferenceSettings.annotationName, key, value);
	}

	/**
	 * Same key as setAnnotInt.
	 */
	public static void setAnnotInt2(String name, String key, int value) {
		key = "App.Annnotation." + name + "." + key;
		AppCore.getInstance().getPreferences()
				.setInt(PreferenceSettings.annotationName, key, value);
	}

	/**
	 * Same key as setAnnotString.
	 */
	public static void setAnnotString2(String name, String key, String value) {
		key = "App.Annotation.String." + name + "." + key;
		AppCore.getInstance().getPreferences()
				.setString(PreferenceSettings.annotationName, key, value);
	}

	/**
	 * Like getAnnotInt with a default of 0, so a stored 0 and a missing entry read the same.
	 */
	public static int getAnnotIntDefault(String name, String key) {
		key = "App.Annnotation." + name + "." + key;
		return AppCore.getInstance().getPreferences()
				.getInt(PreferenceSettings.annotationName, key, 0);
	}

	public static float getAnnotFloatDefault(String name, String key) {
		key = "App.Annnotation.F." + name + "." + key;
		return AppCore.getInstance().getPreferences()
				.getFloat(PreferenceSettings.annotationName, key, 0.0f);
	}

	/**
	 * Returns null when nothing is stored.
	 */
	public static String getAnnotStringDefault(String name, String key) {
		key = "App.Annotation.String." + name + "." + key;
		return AppCore.getInstance().getPreferences()
				.getString(PreferenceSettings.annotationName, key, null);
	}

	/**
	 * Default palette when the display is not in dark mode: 7 entries, entry i being the default
	 * for slot i.
	 */
	private static int[] lightColors = { 0xffff0000, 0xff0000ff, 0xff00ffff,
			0xff00ff00, 0xffffff00, 0xffffffff, 0xff000000 };

	/**
	 * Default palette in dark mode: 12 entries.
	 */
	private static int[] darkColors = { 0xffff0000, 0xffffff00, 0xff00ff00,
			0xffff00ff, 0xff0000ff, 0xff669999, 0xff9706db, 0xff00ffff,
			0xff009900, 0xff858585, 0xffffffff, 0xff000000 };

	/**
	 * Returns one color per slot, 12 in dark mode and 7 otherwise, each read from key
	 * "App.Annnotation.<type>.<key>_<i>", the same form setAnnotInt(type, key + "_" + i, color)
	 * writes, so that call changes one slot. E.g. type "Ink", key "color", slot 2 reads
	 * "App.Annnotation.Ink.color_2". Both modes share these keys, so slots 0 to 6 saved in one
	 * mode are read back in the other.
	 */
	public static int[] getAnnotColors(String type, String key) {

		int mLength = AppCore.getInstance().getDisplay().isDarkMode() ? darkColors.length
				: lightColors.length;
		int[] res = new int[mLength];
		for (int i = 0; i < res.length; i++) {
			String colorKey = "App.Annnotation." + type + "." + key + "_" + i;
			int c = AppCore.getInstance().getPreferences()
					.getInt(PreferenceSettings.annotationName, colorKey, 0);
			// 0 means no color has been stored yet, so store the default
			if (c == 0) {
				// The default comes from the current mode's palette; because it is written back, a
				// later change of mode keeps that value for the slot.
				if (AppCore.getInstance().getDisplay().isDarkMode()) {
					res[i] = darkColors[i];
					AppCore.getInstance()
							.getPreferences()
							.setInt(PreferenceSettings.annotationName, colorKey,
									darkColors[i]);
				} else {
					res[i] = lightColors[i];
					AppCore.getInstance()
							.getPreferences()
							.setInt(PreferenceSettings.annotationName, colorKey,
									lightColors[i]);
				}
			} else {
				res[i] = c;
			}
		}

		return res;
	}

	/**
	 * Case-insensitive; any type other than the three listed counts as supported, null included.
	 */
	public static boolean isAnnotSupported(String type) {
		return !("Link".equalsIgnoreCase(type)
				|| "Popup".equalsIgnoreCase(type) || "Widget"
					.equalsIgnoreCase(type));
	}

	/**
	 * Exact, case-sensitive match against 13 type names; null gives false.
	 */
	public static boolean isMarkupType(String type) {
		return "Text".equals(type) || "Line".equals(type)
				|| "Square".equals(type) || "Circle".equals(type)
				|| "Polygon".equals(type) || "PolyLine".equals(type)
				|| "Highlight".equals(type) || "Underline".equals(type)
				|| "Squiggly".equals(type) || "StrikeOut".equals(type)
				|| "Stamp".equals(type) || "Caret".equals(type)
				|| "Ink".equals(type);
	}
	
	/**
	 * Matches the same 13 names as isMarkupType.
	 */
	public static boolean isMarkupTypeLegacy(String type) {
		return "Text".equals(type) || "Line".equals(type)
				|| "Square".equals(type) || "Circle".equals(type)
				|| "Polygon".equals(type) || "PolyLine".equals(type)
				|| "Highlight".equals(type) || "Underline".equals(type)
				|| "Squiggly".equals(type) || "StrikeOut".equals(type)
				|| "Stamp".equals(type) || "Caret".equals(type)
				|| "Ink".equals(type);
	}

	/**
	 * These ids are computed once, during class initialization, by AppResource.getIdentifier with
	 * the R constant passed as its third argument.
	 */
	final public static int commentRes = AppResource.getIdentifier(
			AppResource.R2.string, "fx_string_comment", R.string.fx_string_comment);
	final public static int replyRes = AppResource.getIdentifier(
			AppResource.R2.string, "fx_string_reply", R.string.fx_string_reply);
	final public static int copyRes = AppResource.getIdentifier(
			AppResource.R2.string, "fx_string_copy", R.string.fx_string_copy);
	final public static int deleteRes = AppResource.getIdentifier(
			AppResource.R2.string, "fx_string_delete", R.string.fx_string_delete);

	final public static int colorRes = AppResource.getIdentifier(
			AppResource.R2.string, "fx_string_color", R.string.fx_string_color);
	final public static int opacityRes = AppResource.getIdentifier(
			AppResource.R2.string, "fx_string_opacity", R.string.fx_string_opacity);
	final public static int linewidthRes = AppResource.getIdentifier(
			AppResource.R2.string, "fx_string_linewidth", R.string.fx_string_linewidth);
	final public static int editRes = AppResource.getIdentifier(
			AppResource.R2.string, "fx_string_edit", R.string.fx_string_edit);
	final public static int fontnameRes = AppResource.getIdentifier(
			AppResource.R2.string, "fx_string_fontname", R.string.fx_string_fontname);
	final public static int fontsizeRes = AppResource.getIdentifier(
			AppResource.R2.string, "fx_string_fontsize", R.string.fx_string_fontsize);
	final public static int borderRes = AppResource.getIdentifier(
			AppResource.R2.string, "fx_string_border", R.string.fx_string_border);
	final public static int icontypeRes = AppResource.getIdentifier(
			AppResource.R2.string, "fx_string_icontype", R.string.fx_string_icontype);

	final public static int highlightRes = AppResource.getIdentifier(
			AppResource.R2.string, "fx_string_highlight", R.string.fx_string_highlight);
	final public static int underlineRes = AppResource.getIdentifier(
			AppResource.R2.string, "fx_string_underline", R.string.fx_string_underline);
	final public static int strikeoutRes = AppResource.getIdentifier(
			AppResource.R2.string, "fx_string_strickout", R.string.fx_string_strickout);
	final public static int squigglyRes = AppResource.getIdentifier(
			AppResource.R2.string, "fx_string_squiggly", R.string.fx_string_squiggly);
	final public static int noteRes = AppResource.getIdentifier(
			AppResource.R2.string, "fx_string_note", R.string.fx_string_note);
	final public static int signatureRes = AppResource.getIdentifier(
			AppResource.R2.string, "fx_string_signature", R.string.fx_string_signature);
	final public static int signListRes = AppResource.getIdentifier(
			AppResource.R2.string, "rv_sign_list", R.string.rv_sign_list);
	final public static int verifyRes = AppResource.getIdentifier(
			AppResource.R2.string, "rv_security_dsg_verify", R.string.rv_security_dsg_verify);
	final public static int cancelRes = AppResource.getIdentifier(
			AppResource.R2.string, "fx_string_cancel", R.string.fx_string_cancel);

	/**
	 * Entry i pairs with entry i of annotTypeIcons; both lists hold 19 entries, so adding,
	 * removing or reordering a name needs the same change in the icon list. Both lists are
	 * unmodifiable.
	 */
	final static private List<String> annotTypeNames = Collections
			.unmodifiableList(Arrays.asList("Highlight", "Text", "Ink",
					"Square", "Circle", "StrikeOut", "Underline",
					"FreeTextTypewriter", "FreeTextCallout", "Squiggly",
					"Line", "LineArrow", "Caret", "Replace", "Stamp",
					"Polygon", "PolyLine", "PolygonCloud", "FileAttachment"));

	final static private List<Integer> annotTypeIcons = Collections
			.unmodifiableList(Arrays.asList(
							AppResource.getIdentifier(AppResource.R2.drawable,
											"_30500_rv_panel_annot_highlight_type",
											R.drawable._30500_rv_panel_annot_highlight_type),
							AppResource.getIdentifier(AppResource.R2.drawable,
											"_30500_rv_panel_annot_text_type",
											R.drawable._30500_rv_panel_annot_text_type),
							AppResource.getIdentifier(AppResource.R2.drawable,
											"_30500_rv_panel_annot_ink_type",
											R.drawable._30500_rv_panel_annot_ink_type),
							AppResource.getIdentifier(AppResource.R2.drawable,
											"_30500_rv_panel_annot_square_type",
											R.drawable._30500_rv_panel_annot_square_type),
							AppResource.getIdentifier(AppResource.R2.drawable,
											"_30500_rv_panel_annot_circle_type",
											R.drawable._30500_rv_panel_annot_circle_type),
							AppResource.getIdentifier(AppResource.R2.drawable,
											"_30500_rv_panel_annot_strikeout_type",
											R.drawable._30500_rv_panel_annot_strikeout_type),
							AppResource.getIdentifier(AppResource.R2.drawable,
											"_30500_rv_panel_annot_underline_type",
											R.drawable._30500_rv_panel_annot_underline_type),
							AppResource.getIdentifier(AppResource.R2.drawable,
											"_30500_rv_panel_annot_freetext_type",
											R.drawable._30500_rv_panel_annot_typewriter_type),
							AppResource.getIdentifier(AppResource.R2.drawable,
											"_30500_rv_panel_annot_freetext_type",
											R.drawable._30500_rv_panel_annot_callout_type),
							AppResource.getIdentifier(AppResource.R2.drawable,
											"_30500_rv_panel_annot_squiggly_type",
											R.drawable._30500_rv_panel_annot_squiggly_type),
							AppResource.getIdentifier(AppResource.R2.drawable,
											"_30500_rv_panel_annot_line_type",
											R.drawable._30500_rv_panel_annot_line_type),
											
							AppResource.getIdentifier(AppResource.R2.drawable,
											"_30500_rv_panel_annot_arrow_type",
											R.drawable._30500_rv_panel_annot_arrow_type),
							AppResource.getIdentifier(AppResource.R2.drawable,
											"_30500_rv_panel_annot_caret_type",
											R.drawable._30500_rv_panel_annot_caret_type),
							AppResource.getIdentifier(AppResource.R2.drawable,
											"_30500_rv_panel_annot_replace_type",
											R.drawable._30500_rv_panel_annot_replace_type),
							AppResource.getIdentifier(AppResource.R2.drawable,
											"_30500_rv_panel_annot_stamp_type",
											R.drawable._30500_rv_panel_annot_stamp_type),
							AppResource.getIdentifier(AppResource.R2.drawable,
											"_50200_rv_panel_annot_polygon_type",
											R.drawable._50200_rv_panel_annot_polygon_type),
							AppResource.getIdentifier(AppResource.R2.drawable,
											"_50200_rv_panel_annot_polyline_type",
											R.drawable._50200_rv_panel_annot_polyline_type),
							AppResource.getIdentifier(AppResource.R2.drawable,
											"_50200_rv_panel_annot_polygoncloud_type",
											R.drawable._50200_rv_panel_annot_polygoncloud_type),
							AppResource.getIdentifier(AppResource.R2.drawable,
													"_50200_rv_panel_annot_accthment_type",
													R.drawable._50200_rv_panel_annot_accthment_type)

					));

	/**
	 * Looks the type up by exact, case-sensitive name, e.g. "Ink" is index 2 and yields the ink
	 * icon; unknown names and null get the not-editable icon.
	 */
	public static int getAnnotIconRes(String type) {
		int index = annotTypeNames.indexOf(type);
		if (index != -1) {
			return annotTypeIcons.get(index);
		} else {
			return AppResource.getIdentifier(AppResource.R2.drawable,
					"rv_panel_annot_not_edit_type",
					R.drawable._30500_rv_panel_annot_not_edit_type);
		}
	}
	
	/**
	 * Passes flag straight to the app toast.
	 */
	public static void setSettingFlag(boolean flag){
		AppCore.getInstance().getToast().setFlag(flag);
	}

	/**
	 * Always returns 5.
	 */
	public static int getDefaultTabIndex() {
		return 5;
	}

	/* Sizes and stored values under the names the annotation tools use. */

	/** The space between an annotation's box and its selection frame: 5dp. */
	public static float getBBoxSpace() {
		// At 2 px per dp this is 10 px.
		return 5 * getScale();
	}

	/**
	 * Truncated, not rounded: at 1.5 px per dp the 7.5 px space becomes 7.
	 */
	public static int getSelectionInset() {
		return (int) getBBoxSpace();
	}

	/**
	 * Returns the shared 6-on, 6-off effect, not a new one.
	 */
	public static PathEffect getDashPathEffect() {
		return getDashEffect();
	}

	/** Dashed frames are 1dp wide. */
	public static float getDashLineWidth() {
		return getScale();
	}

	public static float getDashStrokeWidth() {
		return getDashLineWidth();
	}

	/**
	 * Returns 0 when no float is stored under name and key.
	 */
	public static float getFloat(String name, String key) {
		return getAnnotFloatDefault(name, key);
	}

	/**
	 * Same as getAnnotInt, with value as the default.
	 */
	public static int getInt(String name, String key, int value) {
		return getAnnotInt(name, key, value);
	}
}
