/*
 * Edits a watermark scale percent and an on/off switch, and reports both to a FlagListener. Typed
 * values from 1 to 100 become the new scale, while values outside that range show an error toast
 * and the field is corrected. Tapping the switch flips the enabled state, enables or disables the
 * field and reports the current scale with the new state.
 */
package com.ralderia.security.rms.watermark;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.readdle.PDFExpert5.R;

public class ScalePanel {
    private View rootView;
    private EditText percentEdit;
    private View switchLayout;
    private ImageView switchIcon;
    /**
     * Last accepted percent, which is put back into the field when a value below 1 is typed.
     */
    private int scale;
    private boolean enabled;
    private FlagListener listener;

    /**
     * Listeners are added after showScale, so setting the initial text notifies no one.
     */
    public ScalePanel(Context context, int scale, boolean enabled) {
        rootView = LayoutInflater.from(context).inflate(AppResource.getResourceId(AppResource.R2.layout, "_30800_pb_scale", R.layout._30800_pb_scale), null, false);
        initViews();
        this.scale = scale;
        this.enabled = enabled;
        showScale(this.scale, this.enabled);
        setupListeners();
    }

    private void initViews() {
        percentEdit = (EditText) rootView.findViewById(AppResource.getResourceId(AppResource.R2.id, "pb_scale_percent", R.id.pb_scale_percent));
        switchLayout = rootView.findViewById(AppResource.getResourceId(AppResource.R2.id, "pb_scale_switch_ll", R.id.pb_scale_switch_ll));
        switchIcon = (ImageView) rootView.findViewById(AppResource.getResourceId(AppResource.R2.id, "pb_scale_switch", R.id.pb_scale_switch));
    }

    private void showScale(int value, boolean enabled) {
        percentEdit.setText(String.valueOf(value));
		// Puts the cursor after the digits, for example at position 2 for a value of 50.
		percentEdit.setSelection(String.valueOf(value).length());
        if (enabled) {
			switchIcon.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "_30500_setting_on", R.drawable._30500_setting_on));
			percentEdit.setEnabled(true);
        } else {
			switchIcon.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "_30500_setting_off", R.drawable._30500_setting_off));
			percentEdit.setEnabled(false);
        }
    }

    private void setupListeners() {
        percentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing is ignored while the switch is off, and an empty field is left alone so
                // the user can clear it before typing a new number.
                if (enabled) {
					if (s.toString().isEmpty()) {
						return;
					}

                    int value = Integer.valueOf(s.toString());

                    // Below 1, for example "0", the last accepted scale is put back. That setText
                    // runs this watcher again with a valid value, so the listener is told the old
                    // scale once more.
                    if (value < 1) {
                        AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("rms_watermark_scale_error_toast", R.string.rms_watermark_scale_error_toast), Toast.LENGTH_SHORT);
                        percentEdit.setText(String.valueOf(scale));
                        percentEdit.selectAll();
                    } else if (value > 100) {
                        AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("rms_watermark_scale_error_toast", R.string.rms_watermark_scale_error_toast), Toast.LENGTH_SHORT);
                        percentEdit.setText(s.toString().substring(0, s.toString().length() - 1));
                        percentEdit.selectAll();
                    }else{
						scale = value;
						if(listener != null){
							listener.onFlagChanged(scale, enabled);
						}
					}
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        switchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that AppUtil.isRepeatedClick reports as repeated leaves the state
                // unchanged.
                if (AppUtil.isRepeatedClick()) {
                    return;
                }

                enabled = !enabled;
                if (enabled) {
                	switchIcon.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "_30500_setting_on", R.drawable._30500_setting_on));
					percentEdit.setEnabled(true);
                } else {
                	switchIcon.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "_30500_setting_off", R.drawable._30500_setting_off));
					percentEdit.setEnabled(false);
                }

                if (listener != null) {
                    listener.onFlagChanged(scale, enabled);
                }
            }
        });
    }

    public void setListener(FlagListener listener) {
        this.listener = listener;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Changes only the icon and whether the field can be edited. The enabled field, which the text
     * watcher and the switch tap read, stays as it was, and no listener is called.
     */
    public void updateSwitch(boolean enabled) {
        if (enabled) {
            switchIcon.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "_30500_setting_on", R.drawable._30500_setting_on));
            percentEdit.setEnabled(true);
        } else {
        	switchIcon.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "_30500_setting_off", R.drawable._30500_setting_off));
            percentEdit.setEnabled(false);
        }
    }
}
