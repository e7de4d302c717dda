/*
 * Shows a save-as dialog that asks for a template name and description and lets callers read them
 * back. A single TextWatcher on both fields reruns the validation on every edit. It enables Save
 * only for a non-empty description and a name that passes the length, prefix, reserved-name and
 * duplicate checks; the duplicate list comes from setPolicies. Cancel dismisses the dialog, while
 * Save handling is left to the caller through getSaveButton. The view fields are looked up in
 * field initializers, which Java runs right after the BaseDialog constructor returns and before
 * the rest of this constructor.
 */
package com.ralderia.security.rms.template;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.ScreenUtil;
import com.ralderia.view.dialog.BaseDialog;
import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

public class SaveAsTemplateDialog extends BaseDialog
{
    public SaveAsTemplateDialog(Context context)
    {
        super(
                context,
                AppResource.getIdentifier(AppResource.R2.layout, "_30700_rms_dialog_template_save_as", R.layout._30700_rms_dialog_template_save_as),
                ScreenUtil.getDialogTheme(),
                AppCore.getInstance().getDisplay().getDialogStyle());

        // Only pads get the extra 24dp side margins.
        if (AppCore.getInstance().getDisplay().isPad())
        {
            adjustMargins();
        }
        this.saveButton = (Button) this.contentView.findViewById(R.id.rms_dialog_save_as_ok);
        this.cancelButton = (Button) this.contentView.findViewById(R.id.rms_dialog_save_as_cancel);
        // Cancel just closes the dialog; no save listener is attached here.
        this.cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        // 能够不换行
        nameEditText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Enter on key down hides the soft keyboard and consumes the key, so no newline
                // reaches the name field; key up and all other keys pass through.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });
        // Tapping the dialog body outside the inputs dismisses the soft keyboard.
        this.contentView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                        android.content.Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
        // One watcher serves both fields because the Save state depends on both values together.
        nameEditText.addTextChangedListener(this.textWatcher);
        descriptionEditText.addTextChangedListener(textWatcher);
        setLabelTexts();
        // Caps the description height at three fifths of the shorter screen side; for example, a
        // 1080 by 1920 screen gives 648 pixels.
        descriptionEditText.setMaxHeight((Math.min(AppCore.getInstance().getDisplay().getScreenWidth(), AppCore.getInstance().getDisplay().getScreenHeight())) * 3 / 5);
        // The watcher reacts only to edits, so Save starts disabled while both fields are still
        // empty.
        saveButton.setEnabled(false);
        // Touches outside the dialog do not close it, so a stray tap does not discard the typed
        // text.
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    private void adjustMargins()
    {
        // Every margin is set through a LinearLayout.LayoutParams cast. If a view's params are of
        // another type, the exception is logged and the margins after that point stay unchanged.
        try
        {
            ((LinearLayout.LayoutParams) titleView.getLayoutParams()).leftMargin = AppCore.getInstance().getDisplay().dpToPx(24f);
            ((LinearLayout.LayoutParams) titleView.getLayoutParams()).rightMargin = AppCore.getInstance().getDisplay().dpToPx(24f);
            ((LinearLayout.LayoutParams) nameTextView.getLayoutParams()).leftMargin = AppCore.getInstance().getDisplay().dpToPx(24f);
            ((LinearLayout.LayoutParams) nameTextView.getLayoutParams()).rightMargin = AppCore.getInstance().getDisplay().dpToPx(24f);
            ((LinearLayout.LayoutParams) nameEditText.getLayoutParams()).leftMargin = AppCore.getInstance().getDisplay().dpToPx(24f);
            ((LinearLayout.LayoutParams) nameEditText.getLayoutParams()).rightMargin = AppCore.getInstance().getDisplay().dpToPx(24f);
            ((LinearLayout.LayoutParams) descriptionTextView.getLayoutParams()).leftMargin = AppCore.getInstance().getDisplay().dpToPx(24f);
            ((LinearLayout.LayoutParams) descriptionTextView.getLayoutParams()).rightMargin = AppCore.getInstance().getDisplay().dpToPx(24f);
            ((LinearLayout.LayoutParams) descriptionEditText.getLayoutParams()).leftMargin = AppCore.getInstance().getDisplay().dpToPx(24f);
            ((LinearLayout.LayoutParams) descriptionEditText.getLayoutParams()).rightMargin = AppCore.getInstance().getDisplay().dpToPx(24f);
        }
        catch (Exception e)
        {
            LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
            if (e.getMessage() != null)
            {
                AppLog.error("RMS_Template_Save_As_Dialog", e.getMessage());
            }
            else
            {
                AppLog.error("RMS_Template_Save_As_Dialog", "usePadDimes_has_an_error");
            }
        }
    }

    private TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Runs on every change in either field and recomputes the state from scratch, so the
            // latest edit decides.
            if (descriptionEditText.getText() == null || nameEditText.getText() == null)
            {
                saveButton.setEnabled(false);
            }
            else if (AppUtil.isEmpty(descriptionEditText.getText().toString()) || AppUtil.isEmpty(nameEditText.getText().toString())
                    || "Restricted Access".equals(nameEditText.getText().toString())
                    || nameEditText.getText().toString().length() > 100 || nameEditText.getText().toString().startsWith("."))
            {
                // For example, a name of ".draft", a 101-character name, the reserved "Restricted
                // Access", or an empty description keeps Save disabled.
                saveButton.setEnabled(false);
            }
            else
            {
                // The duplicate check is an exact, case-sensitive contains; with no list set, any
                // name that passed the earlier checks is accepted.
                if (policyNames != null && policyNames.size() > 0)
                {
                    if (policyNames.contains(nameEditText.getText().toString()))
                    {
                        saveButton.setEnabled(false);
                    }
                    else
                    {
                        saveButton.setEnabled(true);
                    }
                }
                else
                {
                    saveButton.setEnabled(true);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {}

        @Override
        public void afterTextChanged(Editable s)
        {}
    };

    /**
     * These are looked up during field initialization, after the BaseDialog constructor has set
     * contentView; the constructor body uses them, so they must be assigned before it runs.
     */
    TextView nameTextView = (TextView) this.contentView.findViewById(R.id.rms_dialog_save_as_textview_name);

    EditText nameEditText = (EditText) this.contentView.findViewById(R.id.rms_dialog_save_as_edittext_name);

    TextView descriptionTextView = (TextView) this.contentView.findViewById(R.id.rms_dialog_save_as_textview_description);

    EditText descriptionEditText = (EditText) this.contentView.findViewById(R.id.rms_dialog_save_as_edittext_description);

    /**
     * Assigned in the constructor before the watcher is attached, so the watcher never sees it
     * unset.
     */
    Button saveButton;

    Button cancelButton;

    @Override
    public void showDialog()
    {
        this.saveButton.setBackgroundResource(AppResource.getIdentifier(AppResource.R2.drawable, "dialog_right_button_background_selector",
                R.drawable._30500_dialog_right_button_background_selector));
        this.cancelButton.setBackgroundResource(AppResource.getIdentifier(AppResource.R2.drawable, "dialog_left_button_background_selector",
                R.drawable._30500_dialog_left_button_background_selector));

        // Below Honeycomb the two selectors are swapped, so Save takes the left background and
        // Cancel the right.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            this.saveButton.setBackgroundResource(AppResource.getIdentifier(AppResource.R2.drawable, "dialog_left_button_background_selector",
                    R.drawable._30500_dialog_left_button_background_selector));
            this.cancelButton.setBackgroundResource(AppResource.getIdentifier(AppResource.R2.drawable, "dialog_right_button_background_selector",
                    R.drawable._30500_dialog_right_button_background_selector));
        }

        super.showDialog();
    }

    private void setLabelTexts()
    {
        this.titleView.setText(AppResource.getString("rms_create_template_save_as_title", R.string.rms_create_template_save_as_title));
        this.nameTextView.setText(AppResource.getString("rms_create_template_save_as_name", R.string.rms_create_template_save_as_name));
        this.descriptionTextView.setText(AppResource.getString("rms_create_template_save_as_description",
                R.string.rms_create_template_save_as_description));
    }

    public Button getSaveButton()
    {
        return this.saveButton;
    }

    /**
     * Returns the text as typed, without trimming; it is valid only in the sense the watcher
     * enforced when Save was enabled.
     */
    public String getNameText()
    {
        return this.nameEditText.getText().toString();
    }

    public String getDescriptionText()
    {
        return this.descriptionEditText.getText().toString();
    }

    public EditText getNameEditText()
    {
        return this.nameEditText;
    }

    public EditText getDescriptionEditText()
    {
        return this.descriptionEditText;
    }

    /**
     * Null until setPolicies gets a non-null list; the watcher reads it on each edit, so names set
     * later apply from the next edit onward.
     */
    ArrayList<String> policyNames;

    public void setPolicies(ArrayList<PolicyDescriptor> policies)
    {
        // A null argument keeps the previous list; otherwise the list is rebuilt from scratch with
        // each policy's name.
        if (null != policies)
        {
            this.policyNames = new ArrayList<String>();
            for (PolicyDescriptor pd : policies)
            {
                policyNames.add(pd.getName());
            }
        }
    }
}
