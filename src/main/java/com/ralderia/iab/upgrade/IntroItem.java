package com.ralderia.iab.upgrade;

/**
 * One row of the upgrade intro list: a headline, a line of detail and an icon.
 */
class IntroItem {
    final String bigText;
    final String smileText;
    final int iconRes;

    IntroItem(String bigText, String smileText, int iconRes) {
        this.bigText = bigText;
        this.smileText = smileText;
        this.iconRes = iconRes;
    }
}
