/*
 * A themed dialog whose only content is a ProgressBar.
 */
package com.ralderia.security.standard;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A spinner shown while the document security is being changed; it cannot be dismissed by the
 * user.
 */
public class StandardProgressDialog extends Dialog {

    public StandardProgressDialog(Context context, int theme) {
        super(context, theme);
        setContentView(new ProgressBar(context));
        // Both back-press and outside-touch cancelling are off, so only code can dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
