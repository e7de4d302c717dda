package com.ralderia.module.connectpdf.cpdfdrm;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A spinner that blocks the reader while the offline copy is made; it cannot be cancelled.
 */
class OfflineProgressDialog extends Dialog {

    public OfflineProgressDialog(Context context, int theme) {
        super(context, theme);
        setContentView(new ProgressBar(context));
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
