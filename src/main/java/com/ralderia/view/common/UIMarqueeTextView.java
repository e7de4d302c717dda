/*
 * Text view that stays on one line and scrolls overflowing text without end, whether or not it has
 * focus.
 */
package com.ralderia.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Single-line text view that scrolls its text as a marquee when it is too long to fit.
 */
public class UIMarqueeTextView extends TextView {
    public UIMarqueeTextView(Context context) {
        // Chains to the two-argument constructor with no attributes, so both constructors get the
        // same marquee setup.
        this(context, null);
    }

    public UIMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        // A limit of -1 repeats the marquee forever.
        setMarqueeRepeatLimit(-1);
    }

    // The marquee runs only on a focused view, so this one always reports focus.
    @Override
    public boolean isFocused() {
        return true;
    }
}
