/*
 * Signature toolbar that keeps the base bar's behaviour and only sets its right margin from the
 * pad-size horizontal margin dimension.
 */
package com.ralderia.module.signature;

import android.content.Context;

import com.ralderia.app.AppCore;
import com.ralderia.view.toolbar.imp.BaseBarImpl;
import com.readdle.PDFExpert5.R;

public class SignToolBar extends BaseBarImpl {
    public SignToolBar(Context context) {
        super(context);

        rightMargin = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_right_margin_pad);
    }
}
