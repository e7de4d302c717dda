/*
 * Adds a constructor that also sets whether a touch outside cancels the dialog; a theme of 0 falls
 * back to RateDialog's dlg_select_view style.
 */
package com.ralderia.view.dialog.base;

import android.content.Context;

/**
 * The title-content-buttons dialog as most screens open it: by default with the plain dialog
 * style, closing on a touch outside.
 */
public class BaseSelectView extends RateDialog {
    public BaseSelectView(Context context) {
        // Theme 0 means the RateDialog default style, and touch-outside behavior stays at the
        // dialog's own default.
        this(context, 0);
    }

    public BaseSelectView(Context context, int theme) {
        super(context, theme);
    }

    /**
     * cancelOnTouchOutside tells whether a touch outside the dialog closes it.
     */
    public BaseSelectView(Context context, int theme, boolean cancelOnTouchOutside) {
        super(context, theme);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
    }
}
