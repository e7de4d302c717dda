/*
 * Base checker whose activate does nothing and which always reports activation.
 */
package com.ralderia.activation;

import android.app.Activity;

public class LicenseChecker {

    public void activate(Activity activity) {
    }

    public boolean isActivated() {
        return true;
    }
}
