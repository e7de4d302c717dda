/*
 * Collects a reviewer name and e-mail address in a non-cancelable dialog. On OK it saves both to
 * app preferences under the ShareReviewModule group, then notifies an optional IdentityListener.
 * buildView runs once from the constructor: it inflates and sizes the layout, wires the dialog
 * result callback and adds one text watcher per field. The watchers share reviewerName and
 * reviewerEmail with the result callback, recording each edit and enabling OK only while both
 * strings are non-empty. The e-mail is trimmed and checked against a regular expression only when
 * OK is pressed.
 */
package com.ralderia.module.emailreview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.view.dialog.base.RateDialog;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.readdle.PDFExpert5.R;

import java.util.regex.Pattern;

public class EmailIdentityDialog extends BaseSelectView {
    /**
     * Optional; every callback checks it for null, so a dialog without a listener still saves and
     * closes.
     */
    private IdentityListener listener;
    private ScrollView scrollView;
    private EditText nameField;
    private EditText emailField;
    /**
     * Copies of the field text, written only by the text watchers; both stay null until their
     * field is first edited.
     */
    private String reviewerName;
    private String reviewerEmail;

    public interface IdentityListener {
        void onConfirm();

        void onCancel();
    }

    public void setListener(IdentityListener identityListener) {
        this.listener = identityListener;
    }

    public EmailIdentityDialog(Context context, int i) {
        super(context, 0);
        buildView();
    }

    private void buildView() {
        View inflate = View.inflate(AppCore.getInstance().getAppContext(), AppResource.resolveResourceId(AppResource.R2.layout, "rv_emailreview_identity", R.layout._30500_rv_emailreview_identity), null);
        scrollView = (ScrollView) inflate.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_emailreview_identity_ly", R.id.rv_emailreview_identity_ly));
        // Matches the parent width (-1) and wraps the content height (-2), with side margins
        // chosen for tablet or phone and no vertical margin.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        if (AppCore.getInstance().getDisplay().isPad()) {
            layoutParams.setMargins(AppResource.getDimensionPixelSize2("ux_horz_left_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad)), 0, AppResource.getDimensionPixelSize2("ux_horz_right_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_pad", R.dimen.ux_horz_right_margin_pad)), 0);
        } else {
            layoutParams.setMargins(AppResource.getDimensionPixelSize2("ux_horz_left_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone)), 0, AppResource.getDimensionPixelSize2("ux_horz_right_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_phone", R.dimen.ux_horz_right_margin_phone)), 0);
        }
        scrollView.setLayoutParams(layoutParams);
        nameField = (EditText) inflate.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_emailreview_identity_editText_name", R.id.rv_emailreview_identity_editText_name));
        emailField = (EditText) inflate.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_emailreview_identity_editText_email", R.id.rv_emailreview_identity_editText_email));
        // Puts the cursor and soft keyboard on the name field so typing can start at once.
        nameField.requestFocus();
        AppUtil.showSoftInput2(nameField);
        setContentView(inflate);
        setHeight(-2);
        setTitleText(AppResource.getStringRes(AppCore.getInstance().getAppContext(), "rv_sharereview_identity_dgtitle", R.string.rv_sharereview_identity_dgtitle));
        setStyle(8);
        setButton(5L);
        // OK stays disabled until both name and e-mail are filled in
        setButtonEnable(false, 4L);
        setResultListener(new RateDialog.DialogCallback() {
            @Override
            public void onBackClick() {
            }

            @Override
            public void onResult(long result) {
                // 4: OK, 1: cancel
                if (result == 4L) {
                    // Not null here, because OK is only enabled once the e-mail watcher has stored
                    // a non-empty string. Trimming at this point means an entry of only spaces
                    // enables OK but then fails validation and shows the toast.
                    reviewerEmail = reviewerEmail.trim();
                    if (!isValidEmail(reviewerEmail)) {
                        AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "rv_sharereview_toast_emailstring", R.string.rv_sharereview_toast_emailstring), 0);
                        // The dialog stays open so the user can correct the address.
                        return;
                    }
                    // The name is stored exactly as typed; only the e-mail is trimmed.
                    AppCore.getInstance().getPreferences().putString("ShareReviewModule", "ReviewerID", reviewerName);
                    AppCore.getInstance().getPreferences().putString("ShareReviewModule", "ReviewEmail", reviewerEmail);
                    // The dialog is dismissed before the listener is called, in both the OK and
                    // cancel branches.
                    dismiss();
                    if (listener != null) {
                        listener.onConfirm();
                    }
                } else if (result == 1L) {
                    dismiss();
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            }
        });
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                reviewerName = editable.toString();
                // Same test as in the e-mail watcher, so OK always reflects the latest pair. For
                // example, clearing the name after both fields were filled disables OK again.
                if (reviewerName == null || reviewerEmail == null || reviewerName.length() <= 0 || reviewerEmail.length() <= 0) {
                    setButtonEnable(false, 4L);
                } else {
                    setButtonEnable(true, 4L);
                }
            }
        });
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                reviewerEmail = editable.toString();
                if (reviewerName == null || reviewerEmail == null || reviewerName.length() <= 0 || reviewerEmail.length() <= 0) {
                    setButtonEnable(false, 4L);
                } else {
                    setButtonEnable(true, 4L);
                }
            }
        });
        // Back key and outside touches cannot close the dialog, so it ends only through the result
        // callback.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private boolean isValidEmail(String str) {
        return Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*").matcher(str).matches();
    }
}
