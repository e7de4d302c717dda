/*
 * Builds the reading settings panel from whatever the shared PB_PropertyBar reports. Each setting
 * id that a listener supports becomes a slider, a row of preset buttons or a checkbox, and each
 * item listener's id becomes a plain button. Every user change goes through changeSetting and then
 * finishSetting on the bar, which forward it to the listeners of that id. Dismissing the panel
 * calls closeSettings, so all listeners learn it closed. A single panel is kept for the app
 * context, and it rebuilds its rows on each getView.
 */
package com.ralderia.view.propertybar.imp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.view.propertybar.PropertyStyle;
import com.readdle.PDFExpert5.R;

/**
 * The reading settings panel: one row for each setting of the property bar that has a listener
 * (a switch for a yes/no setting, a slider for brightness, a choice of presets for the
 * background) and one entry for each setting that opens something of its own.
 */
public class ML_MultiLineBar extends MLBar implements PropertyStyle {
    /**
     * Setting ids that get their own widgets; every other setting id is shown as a checkbox.
     */
    private static final int BRIGHTNESS = 1;
    private static final int BACKGROUND = 8;
    /**
     * Number of preset buttons in the background row, not a setting id.
     */
    private static final int BACKGROUND_PRESETS = 7;

    private static ML_MultiLineBar instance;

    private ML_MultiLineBar() {
        super(AppCore.getInstance().getAppContext(), R.string.ml_settings_title_view);
    }

    /**
     * A fresh panel is made whenever AppCore's app context is not the one the cached panel was
     * built with, so rows are never built on an old context.
     */
    public static ML_MultiLineBar getInstance() {
        // one for each application: a new application (a new reader frame) gets its own
        if (instance == null || instance.context != AppCore.getInstance().getAppContext()) {
            instance = new ML_MultiLineBar();
        }
        return instance;
    }

    /**
     * Only ids 1, 2, 3, 7, 8, 9 and 10 have labels; any other id shows as its number, so id 5
     * reads 5.
     */
    private static String label(int id) {
        int res;
        switch (id) {
            case 1:
                res = R.string.ml_setting_brightness_view;
                break;
            case 2:
                res = R.string.ml_setting_daymode_view;
                break;
            case 3:
                res = R.string.ml_setting_systembrightness_view;
                break;
            case 7:
                res = R.string.ml_setting_screenlock_view;
                break;
            case 8:
                res = R.string.ml_setting_background_view;
                break;
            case 9:
                res = R.string.rd_autoflip_topbar_title;
                break;
            case 10:
                res = R.string.ml_setting_readaloud_view;
                break;
            default:
                return String.valueOf(id);
        }
        return AppCore.getInstance().getAppContext().getString(res);
    }

    @Override
    protected void buildItems(LinearLayout layout) {
        // The listeners below keep this bar, so a click reaches the same instance whose settings
        // built the row.
        final PB_PropertyBar bar = PB_PropertyBar.getInstance();
        for (final int id : bar.getSettingIds()) {
            Object value = bar.getSetting(id);
            // Only the slider and preset rows get a separate title; the checkbox carries its label
            // itself.
            if (id == BRIGHTNESS || id == BACKGROUND) {
                TextView title = new TextView(context);
                title.setText(label(id));
                layout.addView(title);
            }
            if (id == BRIGHTNESS) {
                SeekBar seekBar = new SeekBar(context);
                // Brightness runs from 0 to 255; a missing or non-Integer value starts the slider
                // at the full 255.
                seekBar.setMax(255);
                seekBar.setProgress(value instanceof Integer ? (Integer) value : 255);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A setProgress call from code is ignored. Only drags store and broadcast
                        // the value.
                        if (fromUser) {
                            bar.changeSetting(id, progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Sent once when the finger lifts, so a listener can act once per drag
                        // instead of on every step.
                        bar.finishSetting(id);
                    }
                });
                layout.addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else if (id == BACKGROUND) {
                LinearLayout row = new LinearLayout(context);
                // The stored value is the chosen preset index, 0 to 6; with none stored, the first
                // button is marked.
                int selected = value instanceof Integer ? (Integer) value : 0;
                for (int i = 0; i < BACKGROUND_PRESETS; i++) {
                    final int index = i;
                    Button button = new Button(context);
                    // Buttons are labelled 1 to 7 while the stored index runs from 0 to 6, so the
                    // button labelled 3 stores 2.
                    button.setText(String.valueOf(i + 1));
                    button.setSelected(i == selected);
                    button.setTextColor(context.getResources().getColorStateList(R.color.menu_text_view));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stores and finishes the choice, then rebuilds the panel through
                            // getView, so the selected state moves to the tapped button.
                            bar.changeSetting(id, index);
                            bar.finishSetting(id);
                            getView();
                        }
                    });
                    // Equal weights split the row width evenly among the seven buttons.
                    row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                }
                layout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                CheckBox checkBox = new CheckBox(context);
                checkBox.setText(label(id));
                // Only a stored Boolean true checks the box; null or any other type leaves it
                // unchecked.
                checkBox.setChecked(Boolean.TRUE.equals(value));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // A toggle is a complete change, so finish follows at once.
                        bar.changeSetting(id, isChecked);
                        bar.finishSetting(id);
                    }
                });
                layout.addView(checkBox);
            }
        }
        // Item ids come after all settings, in listener order and without dedupe, so two listeners
        // with the same id give two buttons.
        for (final int id : bar.getItemIds()) {
            Button entry = new Button(context);
            entry.setText(label(id));
            entry.setAllCaps(false);
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every item listener gets the click, whatever its own id.
                    bar.clickItem(id);
                }
            });
            layout.addView(entry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void onDismissed() {
        // Through the bar, item listeners hear onClosed and setting listeners hear onDismiss.
        PB_PropertyBar.getInstance().closeSettings();
    }
}
