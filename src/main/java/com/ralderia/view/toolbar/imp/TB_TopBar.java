/*
 * Adds nothing to TB_DefaultBar, which supplies all of its behavior.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;

/**
 * Bar along the top of a home screen.
 */
public class TB_TopBar extends TB_DefaultBar {
    public TB_TopBar(Context context) {
        super(context);
    }
}
