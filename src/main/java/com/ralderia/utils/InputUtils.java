/*
 * Focuses an edit field and asks the input method to show the soft keyboard for it.
 */
package com.ralderia.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The soft keyboard.
 */
public class InputUtils {

	/** Focuses the field and shows the keyboard for it. */
	public static void focusInput(EditText editText, Context context) {
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		// Focus comes first because the keyboard is shown for the focused field; SHOW_IMPLICIT is
		// a request the system may decline, and a missing manager means no keyboard.
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
}
