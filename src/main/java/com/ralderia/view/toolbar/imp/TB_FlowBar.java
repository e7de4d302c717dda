/*
 * Adds nothing to TB_DefaultBar; all its behavior comes from that class.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;

/**
 * Bar shown while the reader is in a mode that has its own done button.
 */
public class TB_FlowBar extends TB_DefaultBar {
    public TB_FlowBar(Context context) {
        super(context);
    }
}
