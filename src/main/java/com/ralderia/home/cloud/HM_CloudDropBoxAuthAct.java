/*
 * Runs the sign-in in two passes over onResume. The first pass launches the external sign-in
 * screen. The second pass, when the user returns, collects the token, passes it to the provider
 * and closes.
 */
package com.ralderia.home.cloud;

import android.app.Activity;
import android.os.Bundle;

import com.dropbox.core.android.Auth;
import com.ralderia.app.AppCore;
import com.ralderia.home.cloud.box.DropboxProvider;

/**
 * Dropbox sign-in: starts the Dropbox authorization for the provider's app key and, once the
 * user comes back, hands the token (null when none was given) to the Dropbox provider, which
 * stores the account and reports the outcome.
 */
public class HM_CloudDropBoxAuthAct extends Activity {
    /**
     * Kept in the saved state, so an activity recreated while the sign-in screen is up collects
     * the token instead of launching a second sign-in.
     */
    private boolean authStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            authStarted = savedInstanceState.getBoolean("authStarted");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The module must be a DropboxProvider, or the cast throws. It is looked up on every
        // resume.
        DropboxProvider provider = (DropboxProvider) AppCore.getInstance().findModule("Dropbox");
        if (!authStarted) {
            authStarted = true;
            Auth.startOAuth2Authentication(this, provider.getAppKey());
            return;
        }
        // Called exactly once per launch, after the return from the sign-in screen, whether or not
        // a token came back.
        provider.onTokenReceived(Auth.getOAuth2Token());
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("authStarted", authStarted);
    }
}
