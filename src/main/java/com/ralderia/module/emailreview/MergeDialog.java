/*
 * Shows a non-cancelable dialog with three choices and reports the one picked to an optional
 * MergeListener. Result 4 calls onConfirm, 1 calls onCancel and 8 calls onKeepSeparate, each after
 * the dialog is dismissed. buildView builds the whole dialog once from the constructor, so a
 * caller only has to set a listener before showing it.
 */
package com.ralderia.module.emailreview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.view.dialog.base.RateDialog;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.readdle.PDFExpert5.R;

public class MergeDialog extends BaseSelectView {
    /**
     * May stay null; the dialog still dismisses on every handled result.
     */
    private MergeListener listener;

    public interface MergeListener {
        void onConfirm();

        void onKeepSeparate();

        void onCancel();
    }

    public void setListener(MergeListener mergeListener) {
        this.listener = mergeListener;
    }

    public MergeDialog(Context context, int i) {
        super(context, 0);
        buildView();
    }

    private void buildView() {
        View inflate = View.inflate(AppCore.getInstance().getAppContext(), AppResource.resolveResourceId(AppResource.R2.layout, "rv_emailreview_merge_dialog", R.layout._30500_rv_emailreview_merge_dialog), null);
        LinearLayout linearLayout = (LinearLayout) inflate.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_emailreview_mergedlg_ly", R.id.rv_emailreview_mergedlg_ly));
        // Full width and wrapped height, with tablet or phone side margins chosen at build time.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        if (AppCore.getInstance().getDisplay().isPad()) {
            layoutParams.setMargins(AppResource.getDimensionPixelSize2("ux_horz_left_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad)), 0, AppResource.getDimensionPixelSize2("ux_horz_right_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_pad", R.dimen.ux_horz_right_margin_pad)), 0);
        } else {
            layoutParams.setMargins(AppResource.getDimensionPixelSize2("ux_horz_left_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone)), 0, AppResource.getDimensionPixelSize2("ux_horz_right_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_phone", R.dimen.ux_horz_right_margin_phone)), 0);
        }
        linearLayout.setLayoutParams(layoutParams);
        setContentView(inflate);
        setHeight(-2);
        setTitleText(AppResource.getStringRes(AppCore.getInstance().getAppContext(), "rv_emailreview_mergedlg_title", R.string.rv_emailreview_mergedlg_title));
        setStyle(8);
        setButton(13L);
        // Results other than 4, 1 and 8 leave the dialog open and call no listener; onBackClick
        // does nothing.
        setResultListener(new RateDialog.DialogCallback() {
            @Override
            public void onBackClick() {
            }

            @Override
            public void onResult(long result) {
                // 4: OK, 1: cancel, 8: third button
                if (result == 4L) {
                    // Because each branch dismisses first, the listener always runs with this
                    // dialog already closed.
                    dismiss();
                    if (listener != null) {
                        listener.onConfirm();
                    }
                } else if (result == 1L) {
                    dismiss();
                    if (listener != null) {
                        listener.onCancel();
                    }
                } else if (result == 8L) {
                    dismiss();
                    if (listener != null) {
                        listener.onKeepSeparate();
                    }
                }
            }
        });
        // With the back key and outside touches disabled, only the buttons handled above can close
        // the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
