/*
 * A TB_DefaultBar with no added behavior of its own.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;

/**
 * Top bar of a dialog.
 */
public class TB_ClassicBar extends TB_DefaultBar {
    public TB_ClassicBar(Context context) {
        super(context);
    }
}
