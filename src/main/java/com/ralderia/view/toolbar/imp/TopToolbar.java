/*
 * Adds nothing to TB_DefaultBar and only passes the context to it.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;

/**
 * Top bar of a reading mode that hides the reader's own bars.
 */
public class TopToolbar extends TB_DefaultBar {
    public TopToolbar(Context context) {
        super(context);
    }
}
