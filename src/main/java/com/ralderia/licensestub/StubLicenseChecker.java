/*
 * Supplies a LicenseChecker whose activate does nothing, leaving all other behaviour to the
 * inherited superclass.
 */
package com.ralderia.licensestub;

import android.app.Activity;

/**
 *
 * This is a stub class will do nothing.
 */
public class StubLicenseChecker extends com.ralderia.activation.LicenseChecker {

    public StubLicenseChecker() {
    }

    @Override
    public void activate(Activity context) {
        // nothing.
    }

}
