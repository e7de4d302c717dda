/*
 * Single-method callback that UpgradeWebView fires when a loaded page navigates to its close
 * marker URL.
 */
package com.ralderia.iab.upgrade;

interface CloseListener {
    void onClose();
}
