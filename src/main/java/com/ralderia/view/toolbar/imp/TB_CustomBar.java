/*
 * Adds nothing to TB_DefaultBar; all its behavior comes from that class.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;

/**
 * Top bar of a module screen built by the module itself.
 */
public class TB_CustomBar extends TB_DefaultBar {
    public TB_CustomBar(Context context) {
        super(context);
    }
}
