/*
 * Told by UpgradeIntroView the selected tab index, 0 or 1, every time it refreshes its tabs.
 */
package com.ralderia.iab.upgrade;

interface TabChangeListener {
    void onTabChanged(int tab);
}
