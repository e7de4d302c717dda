/*
 * Callback that reports an int flag being added or removed.
 */
package com.ralderia.security.rms.watermark;

interface FlagListener {
    void onFlagChanged(int flag, boolean add);
}
