/*
 * Adds nothing to TB_DefaultBar, which supplies all of its behavior.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;

/**
 * Top bar of the recent files screen.
 */
public class TB_LocalBar extends TB_DefaultBar {
    public TB_LocalBar(Context context) {
        super(context);
    }
}
