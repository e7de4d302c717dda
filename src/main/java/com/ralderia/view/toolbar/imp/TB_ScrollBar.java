/*
 * Adds nothing to TB_DefaultBar, which supplies all of its behavior.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;

/**
 * Bottom bar of the reader.
 */
public class TB_ScrollBar extends TB_DefaultBar {
    public TB_ScrollBar(Context context) {
        super(context);
    }
}
