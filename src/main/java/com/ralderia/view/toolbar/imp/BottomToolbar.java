/*
 * Adds nothing to TB_DefaultBar; all its behavior comes from that class.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;

/**
 * Bottom bar of a reading mode that hides the reader's own bars.
 */
public class BottomToolbar extends TB_DefaultBar {
    public BottomToolbar(Context context) {
        super(context);
    }
}
