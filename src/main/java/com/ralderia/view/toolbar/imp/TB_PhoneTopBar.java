/*
 * Adds nothing to TB_DefaultBar; all its behavior comes from that class.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;

/**
 * Top bar of a full-screen page opened from the reader.
 */
public class TB_PhoneTopBar extends TB_DefaultBar {
    public TB_PhoneTopBar(Context context) {
        super(context);
    }
}
