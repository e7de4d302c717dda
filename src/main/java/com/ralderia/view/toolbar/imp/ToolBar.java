/*
 * A TB_DefaultBar with no added behavior of its own.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;

/**
 * Top bar of an editor screen.
 */
public class ToolBar extends TB_DefaultBar {
    public ToolBar(Context context) {
        super(context);
    }
}
