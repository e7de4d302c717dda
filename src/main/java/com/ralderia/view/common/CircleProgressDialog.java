/*
 * Progress dialog preset to the spinner style, so it shows a spinning circle instead of a bar.
 */
package com.ralderia.view.common;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog that shows a spinning circle.
 */
public class CircleProgressDialog extends ProgressDialog {
    public CircleProgressDialog(Context context) {
        super(context);
        setProgressStyle(STYLE_SPINNER);
    }
}
