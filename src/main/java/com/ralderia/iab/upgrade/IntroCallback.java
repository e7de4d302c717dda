/*
 * Receives the intro screen's upgrade and restore taps, plus the outcome of the restore purchase
 * flow.
 */
package com.ralderia.iab.upgrade;

interface IntroCallback {
    void onUpgradeClicked(int selectedTab);

    void onRestoreClicked();

    void onRestoreResult(boolean success);
}
