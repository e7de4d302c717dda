/*
 * Keeps the cursor pinned at the end of the text by overriding selection changes.
 */
package com.ralderia.view.propertybar.imp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An edit field whose cursor always stays after the last character, so typing goes on at the end.
 */
public class LastInputEditText extends EditText {
    public LastInputEditText(Context context) {
        super(context);
    }

    public LastInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LastInputEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Any selection not collapsed at the end is replaced by one there. That setSelection calls
        // back here with start and end equal to the length, so the check fails and the recursion
        // stops. With null text nothing is moved.
        if (getText() != null && (selStart != getText().length() || selEnd != getText().length())) {
            setSelection(getText().length());
        }
    }
}
