/*
 * Select view carrying a viewIndex that starts at 0; setPosition only passes its style on to
 * setStyle.
 */
package com.ralderia.module.jscore;

import android.content.Context;

import com.ralderia.view.dialog.base.BaseSelectView;

public class JSCoreBaseView extends BaseSelectView {
    JSCoreBaseView(Context context) {
        super(context);
    }

    int viewIndex = 0;

    void setPosition(int style) {
        setStyle(style);
    }
}
