/*
 * A CommonDialog that shows a caller-supplied warning text with its edit field hidden, under a
 * title resolved through AppResource with the bundled string as fallback.
 */
package com.ralderia.view.dialog;

import android.content.Context;
import android.view.View;

import com.ralderia.app.util.AppResource;
import com.readdle.PDFExpert5.R;

public class EmailReviewWarningDialog extends CommonDialog {
    public EmailReviewWarningDialog(Context context, String strMessage) {
        super(context);
        getEditText().setVisibility(View.GONE);
        setTitle(AppResource.resolveResourceId(AppResource.R2.string,"rv_emailreview_warningdlg_title",R.string.rv_emailreview_warningdlg_title));
        getPromptView().setText(strMessage);
    }
}
