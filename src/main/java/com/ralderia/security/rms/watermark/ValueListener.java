/*
 * Callback that reports a changed integer value.
 */
package com.ralderia.security.rms.watermark;

interface ValueListener {
    void onValueChanged(int value);
}
