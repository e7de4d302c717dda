/*
 * Adds nothing to TB_DefaultBar, which supplies all of its behavior.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;

/**
 * Bar along the bottom of a screen or dialog.
 */
public class TB_BottomBar extends TB_DefaultBar {
    public TB_BottomBar(Context context) {
        super(context);
    }
}
