/*
 * Adds nothing to TB_DefaultBar; all its behavior comes from that class.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;

/**
 * Bar at the top of a screen or dialog that carries its title.
 */
public class TB_TitleBar extends TB_DefaultBar {
    public TB_TitleBar(Context context) {
        super(context);
    }
}
