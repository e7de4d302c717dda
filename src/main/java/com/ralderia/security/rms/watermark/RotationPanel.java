/*
 * Edits a watermark rotation in degrees through a single text field and reports each newly
 * accepted value from -90 to 90 to a ValueListener. Text that parses outside that range loses its
 * last character and shows an error toast.
 */
package com.ralderia.security.rms.watermark;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.KeyboardUtil;
import com.readdle.PDFExpert5.R;

public class RotationPanel {
    private EditText editText;
    private View rootView;
    /**
     * Last accepted rotation; the listener is called only when new text yields a different value.
     */
    private int rotation;
    private ValueListener listener;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int value = 0;

            // An empty field or a lone sign counts as 0, so the user can begin typing a negative
            // number.
            if ("".equals(s.toString()) || "-".equals(s.toString()) || "+".equals(s.toString())) {
                value = 0;
            } else if (s != null && s.toString().startsWith("+")) {
                // A leading plus is dropped, so "+45" yields 45.
                value = Integer.parseInt(s.toString().trim().replace("+", ""));
            } else {
                value = Integer.parseInt(s.toString().trim());
            }

            if (value >= -90 && value <= 90) {
                if (value != rotation) {
                    rotation = value;
                    if (listener != null) {
                        listener.onValueChanged(rotation);
                    }
                }
            } else {
                // Out of range, the last character is removed, so "905" becomes "90". That setText
                // re-enters this method with 90, which is already the stored rotation, so no
                // second listener call follows.
                editText.setText(editText.getText().toString().substring(0, editText.getText().length() - 1));
                editText.selectAll();
                AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("rms_watermark_rotation_error_toast", R.string.rms_watermark_rotation_error_toast));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    public RotationPanel(Context context, int rotation) {
        this.rotation = rotation;
        rootView = View.inflate(context,
                AppResource.getResourceId(AppResource.R2.layout, "", R.layout._50000_rms_watermark_rotation_panel),
                null);
        editText = (EditText) rootView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rms_watermark_rotation_edittext",
                R.id.rms_watermark_rotation_edittext));
        // The initial text is set before the watcher is added, so building the panel notifies no
        // one.
        editText.setText("" + rotation);
        editText.addTextChangedListener(textWatcher);

        if (!AppCore.getInstance().getDisplay().isTablet()) {
            KeyboardUtil.setKeyboardListener(AppCore.getInstance().getReadModule().getMainFrame().getContentView(), new KeyboardUtil.KeyboardListener() {
                @Override
                public void onKeyboardShown(int height) {
                    // Selecting all text when the keyboard opens lets the next keystrokes replace
                    // the value.
                    editText.selectAll();
                    rootView.setPadding(0, 0, 0, height);
                }

                @Override
                public void onKeyboardHidden() {
                    rootView.setPadding(0, 0, 0, 0);
                }
            });
        }
    }

    public View getRootView() {
        return rootView;
    }

    public EditText getEditText() {
        return editText;
    }

    public void setListener(ValueListener listener) {
        this.listener = listener;
    }
}
