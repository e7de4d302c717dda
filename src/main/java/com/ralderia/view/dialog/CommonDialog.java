/*
 * Sets up a prompt-and-input dialog from the dlg_common_view layout. The constructor looks up the
 * prompt, input, OK, Cancel, divider and check box views in the layout held by the base dialog,
 * and gives both buttons one listener that dismisses. A text watcher keeps OK enabled only while
 * the input holds non-blank text. Most getters and setters are aliases that lead to these few
 * views and to the base dialog's title, show and dismiss.
 */
package com.ralderia.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ralderia.app.util.ScreenUtil;
import com.readdle.PDFExpert5.R;

/**
 * Dialog with a title, a message, an input field and Cancel and OK buttons. Both buttons dismiss
 * the dialog until the caller sets its own click listeners; a message-only dialog hides the input
 * through getExtraView.
 */
public class CommonDialog extends BaseDialog {
    protected TextView promptView;
    protected EditText inputView;
    protected Button okButton;
    protected Button cancelButton;
    protected View dividerView;
    protected CheckBox checkBox;
    protected TextWatcher textWatcher;

    public CommonDialog(Context context) {
        super(context, R.layout.dlg_common_view, ScreenUtil.getDialogTheme());
        // Each id must exist in dlg_common_view; a missing one leaves its field null, and the
        // first use of that field fails.
        promptView = (TextView) contentView.findViewById(R.id.dlg_common_prompt);
        inputView = (EditText) contentView.findViewById(R.id.dlg_common_input);
        okButton = (Button) contentView.findViewById(R.id.dlg_common_ok);
        cancelButton = (Button) contentView.findViewById(R.id.dlg_common_cancel);
        dividerView = contentView.findViewById(R.id.dlg_common_button_divider);
        checkBox = (CheckBox) contentView.findViewById(R.id.dlg_common_check);
        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        // One shared listener. A caller's own setOnClickListener replaces it, so that listener
        // must dismiss the dialog itself if the dialog should close.
        okButton.setOnClickListener(dismissListener);
        cancelButton.setOnClickListener(dismissListener);
        // The dialog's own watcher: OK is enabled only while the input holds some non-blank text.
        // It follows what is typed into the shown dialog; text a caller fills in before showing
        // leaves OK as the caller set it.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (dialog.isShowing()) {
                    // Blank means empty after trim: "  " disables OK, while " a " enables it.
                    okButton.setEnabled(s.toString().trim().length() > 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        inputView.addTextChangedListener(textWatcher);
    }

    /**
     * Lets a caller remove the watcher with removeTextChangedListener, after which OK no longer
     * follows the input.
     */
    public TextWatcher getTextWatcher() {
        return textWatcher;
    }

    /**
     * The message view, not the dialog's root view.
     */
    @Override
    public TextView getContentView() {
        return promptView;
    }

    public TextView getPromptView() {
        return promptView;
    }

    public TextView getMessageView() {
        return promptView;
    }

    public TextView getPromptTextView() {
        return promptView;
    }

    public TextView getDetailView() {
        return promptView;
    }

    public TextView getSubTitleView() {
        return promptView;
    }

    public TextView getContentTextView() {
        return promptView;
    }

    /**
     * A check box under the message, hidden until the caller shows it.
     */
    public CheckBox getCheckBox() {
        return checkBox;
    }

    public EditText getInputView() {
        return inputView;
    }

    public EditText getInputEditText() {
        return inputView;
    }

    public EditText getEditText() {
        return inputView;
    }

    public EditText getInputEdit() {
        return inputView;
    }

    public EditText getEditView() {
        return inputView;
    }

    /**
     * The part under the message that only input dialogs use.
     */
    public View getExtraView() {
        // Gives the input field, the same view as getInputView, so hiding it hides the whole input
        // part.
        return inputView;
    }

    /**
     * getSubContentView, getCheckView, getCloseButton and getHintView all give the input field,
     * not a separate view.
     */
    public View getSubContentView() {
        return inputView;
    }

    public View getCheckView() {
        return inputView;
    }

    public View getCloseButton() {
        return inputView;
    }

    public View getHintView() {
        return inputView;
    }

    public void setInputVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden input takes no space in the layout.
        inputView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public Button getOkButton() {
        return okButton;
    }

    public Button getPositiveButton() {
        return okButton;
    }

    public Button getConfirmButton() {
        return okButton;
    }

    public void setConfirmText(int resId) {
        okButton.setText(resId);
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public Button getNegativeButton() {
        return cancelButton;
    }

    public View getDividerView() {
        return dividerView;
    }

    public View getButtonDivider() {
        return dividerView;
    }

    /**
     * Characters matching the regular expression (for example "[/\\:*?<>|]") are dropped from
     * what is typed or pasted into the input.
     */
    public void setInvalidChars(final String regex) {
        // setFilters replaces every filter the field had before, such as a maximum length set in
        // the layout.
        inputView.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Only the inserted range is filtered; text already in the field is left alone.
                String text = source.subSequence(start, end).toString();
                String kept = text.replaceAll(regex, "");
                // A null return tells the framework to keep the insertion as it is; otherwise the
                // stripped text replaces it. For example, with the regex \s, pasting "a b c"
                // inserts "abc".
                return kept.equals(text) ? null : kept;
            }
        }});
    }

    public void setInputRegex(String regex) {
        setInvalidChars(regex);
    }

    /**
     * Back to the default look: message, input and both buttons shown.
     */
    public void applyDefaultStyle() {
        // The check box is not touched, so it stays as the caller left it.
        promptView.setVisibility(View.VISIBLE);
        inputView.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.VISIBLE);
    }

    public void applyStyle() {
        applyDefaultStyle();
    }

    /**
     * applyStyle, initStyle, initLayout and setupButtons all only reset the dialog to the default
     * look.
     */
    public void initStyle() {
        applyDefaultStyle();
    }

    public void initLayout() {
        applyDefaultStyle();
    }

    public void setupButtons() {
        applyDefaultStyle();
    }

    public void setTitleText(int resId) {
        // All of the title setters go to the base dialog's setTitle.
        setTitle(resId);
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    public void setTitleId(int resId) {
        setTitle(resId);
    }

    public void setTitleRes(int resId) {
        setTitle(resId);
    }

    public void show() {
        showDialog();
    }

    public boolean isShowing() {
        // isShowing and dismiss act directly on the base dialog's dialog field.
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void dismissDialog() {
        dismiss();
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        // Passes the platform listener on to the base dialog's setOnDismissListener.
        setOnDismissListener(listener);
    }
}
