/*
 * Callback that TextEditDialog calls after setting a watermark's label and bounds.
 */
package com.ralderia.security.rms.watermark;

interface WatermarkListener {
    public void onWatermarkChanged(WatermarkItem watermark);
}
