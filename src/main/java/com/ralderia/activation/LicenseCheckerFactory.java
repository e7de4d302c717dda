/*
 * Picks the licence checker once, when the factory is created, from AppConfig flags checked in
 * priority order: online activation first, then trial, then stub, and otherwise the base checker,
 * which always reports activation. getChecker returns that same instance every time.
 */
package com.ralderia.activation;

import com.ralderia.license.OnlineLicenseChecker;
import com.ralderia.config.AppConfig;

class LicenseCheckerFactory {
    private LicenseChecker checker;

    static LicenseCheckerFactory create() {
        if (AppConfig.IS_ONLINE_ACTIVATION) {
            return new LicenseCheckerFactory(new OnlineLicenseChecker());
        }
        if (AppConfig.IS_TRIAL) {
            return new LicenseCheckerFactory(new com.ralderia.license.LicenseChecker());
        }
        if (AppConfig.IS_STUB_LICENSE) {
            return new LicenseCheckerFactory(new com.ralderia.licensestub.StubLicenseChecker());
        }
        return new LicenseCheckerFactory(new LicenseChecker());
    }

    private LicenseCheckerFactory(LicenseChecker checker) {
        this.checker = checker;
    }

    public LicenseChecker getChecker() {
        return checker;
    }
}
