/*
 * A TB_DefaultBar with no added behavior of its own.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;

/**
 * Top bar of the reader.
 */
public class TB_PhoneBar extends TB_DefaultBar {
    public TB_PhoneBar(Context context) {
        super(context);
    }
}
