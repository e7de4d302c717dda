/*
 * Adds nothing to TB_DefaultBar, which supplies all of its behavior.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;

/**
 * Bar of buttons under a file list.
 */
public class TB_ButtonBar extends TB_DefaultBar {
    public TB_ButtonBar(Context context) {
        super(context);
    }
}
