/*
 * Default horizontal bar whose button gap is 4 dp, or 6 dp on a pad display. The value is set
 * after construction, so it reaches params whose margins are set afterwards, as addItem does.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;

import com.ralderia.app.AppCore;

public class TB_PadBar extends TB_DefaultBar {
    public TB_PadBar(Context context) {
        super(context);
        buttonInterval = dpToPx(4);
        if (AppCore.getInstance().getDisplay().isPad()) {
            buttonInterval = dpToPx(6);
        }
    }
}
