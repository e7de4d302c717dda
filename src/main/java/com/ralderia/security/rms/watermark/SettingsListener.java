/*
 * Callback that receives WatermarkParams when watermark settings change.
 */
package com.ralderia.security.rms.watermark;

interface SettingsListener {
    void onSettingsChanged(WatermarkParams settings);
}
