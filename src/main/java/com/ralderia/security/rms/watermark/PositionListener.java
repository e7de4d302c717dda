/*
 * Callback that PositionPanel calls with a new 3x3 position index.
 */
package com.ralderia.security.rms.watermark;

interface PositionListener {
    void onPositionChanged(int position);
}
