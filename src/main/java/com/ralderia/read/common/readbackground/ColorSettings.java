/*
 * Holds the reader's color scheme: one of seven presets, each a background, text and accent color,
 * or a custom background and text pair, all persisted through the app preferences. The constructor
 * reads the saved index and custom colors, then applyPreset resolves the three effective colors
 * from them. setSelectedIndex and setCustomColors both save to preferences before resolving again,
 * so the getters always reflect the last change.
 */
package com.ralderia.read.common.readbackground;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.PreferenceSettings;

public class ColorSettings {

    /**
     * Entry i of this array and of the two arrays below together make preset i, so all three need
     * seven entries to match the 0 to 6 range that applyPreset accepts.
     */
    private final int[] presetBackgroundColors = {
            0xffffffff,
            0xffe8e8e8,
            0xfff0e8d8,
            0xffccc5b2,
            0xffcce9ce,
            0xff051c2c,
            0xff3b3537
    };

    private final int[] presetTextColors = {
            0xff323232,
            0xff2b2b2b,
            0xff323232,
            0xff5f3811,
            0xff323232,
            0xff6d7e88,
            0xff95938f
    };

    private final int[] presetAccentColors = {
            0xffe6e6e6,
            0xffa7a7a7,
            0xffd0cac1,
            0xffbbb4a9,
            0xffc3c3c3,
            0xff484848,
            0xff6b6b6b
    };

    private final String indexKey = "RD_COLOR_INDEX_KEY";
    private final String customBackgroundKey = "RD_COLOR_CUSTOM_BACKGROUND_COLOR_KEY";
    private final String customTextKey = "RD_COLOR_CUSTOM_TEXT_COLOR_KEY";
    // 自定义颜色的索引
    private final int customIndex = 7;

    /**
     * Any value outside 0 to 6 selects the custom colors, so the 7 stored by setCustomColors and a
     * stray -1 both resolve to the custom pair.
     */
    private int selectedIndex;
    private int backgroundColor;
    private int textColor;
    private int accentColor;

    private int customBackgroundColor;
    private int customTextColor;
    /**
     * Not persisted: it is reset to the first preset accent on each load and on each
     * setCustomColors call.
     */
    private int customAccentColor;

    public ColorSettings() {
        loadSettings();
    }

    private void loadSettings() {
        loadSelectedIndex();
        loadCustomColors();

        applyPreset();
    }

    private void saveSelectedIndex(int index) {
        AppCore.getInstance().getPreferences().putInt(PreferenceSettings.prefName, indexKey, index);
    }

    private void loadSelectedIndex() {
        // Falls back to 0, the first preset, when no index has been saved yet.
        selectedIndex = AppCore.getInstance().getPreferences().getInt(PreferenceSettings.prefName, indexKey, 0);
    }

    private void saveCustomColors() {
        AppCore.getInstance().getPreferences().putInt(PreferenceSettings.prefName, customBackgroundKey, customBackgroundColor);
        AppCore.getInstance().getPreferences().putInt(PreferenceSettings.prefName, customTextKey, customTextColor);
    }

    private void loadCustomColors() {
        customBackgroundColor = AppCore.getInstance().getPreferences().getInt(PreferenceSettings.prefName, customBackgroundKey, 0xff92b593);
        customTextColor = AppCore.getInstance().getPreferences().getInt(PreferenceSettings.prefName, customTextKey, 0xff7cfcff);
        customAccentColor = presetAccentColors[0];
    }

    private void applyPreset() {
        if (selectedIndex >= 0 && selectedIndex <= 6) {
            backgroundColor = presetBackgroundColors[selectedIndex];
            textColor = presetTextColors[selectedIndex];
            accentColor = presetAccentColors[selectedIndex];
        } else {
            backgroundColor = customBackgroundColor;
            textColor = customTextColor;
            accentColor = customAccentColor;
        }
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;

        saveSelectedIndex(selectedIndex);

        applyPreset();
    }

    public void setCustomColors(int backgroundColor, int textColor) {
        // Saving index 7 here runs applyPreset with the previous custom pair, so the applyPreset
        // call at the end is needed to switch the effective colors to the new arguments.
        setSelectedIndex(customIndex);

        this.customBackgroundColor = backgroundColor;
        this.customTextColor = textColor;
        this.customAccentColor = presetAccentColors[0];

        saveCustomColors();

        applyPreset();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public int getCustomBackgroundColor() {
        return customBackgroundColor;
    }

    public int getCustomTextColor() {
        return customTextColor;
    }
}
