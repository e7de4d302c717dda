/*
 * Wraps an ADAL AuthenticationContext so callers get access tokens as futures instead of
 * callbacks. The constructor builds the context against the common authority, turns off the broker
 * and, on older Android versions, installs a derived key for ADAL's token cache. Any failure there
 * is only logged. Each login method completes its SettableFuture from the ADAL callback, with the
 * result on success or the exception on error. Interactive requests finish through the hosting
 * Activity, so its onActivityResult must be forwarded here for those futures to complete.
 */
package com.ralderia.home.cloud.onedrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.LogUtil;
import com.google.common.util.concurrent.SettableFuture;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.AuthenticationSettings;
import com.microsoft.aad.adal.PromptBehavior;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Abstracts ADAL authentication token acquisition.
 */
class AuthHelper {

    /**
     * Stays null if the AuthenticationContext constructor throws; only onActivityResult checks for
     * that.
     */
    private AuthenticationContext authContext;

    /**
     * Method to initialize adal.
     */
    public AuthHelper() {
        try {
            // The false argument turns off ADAL's authority validation.
            authContext = new AuthenticationContext(AppCore.getInstance().getAppContext(),
                    "https://login.windows.net/common", false);

            // With the broker skipped, sign-in runs in ADAL's own UI within this app.
            AuthenticationSettings.INSTANCE.setSkipBroker(true);
            ensureSecretKey();
        } catch (Exception exc) {
            LogUtil.log("Exception", "报错啦1！！！"+getClass()+exc.getMessage());
            exc.printStackTrace();
        }
    }

    /**
     * Clears session cookies and uses PromptBehavior.Always, so the user must type credentials
     * even when a session exists; the token is for the discovery resource.
     */
    public SettableFuture<AuthenticationResult> login(final Activity activity) {
        clearCookies();
        final SettableFuture<AuthenticationResult> future = SettableFuture.create();
        this.authContext.acquireToken(
                activity,
                "https://api.office.com/discovery/",
                "YOUR_CLIENT_ID",
                "http://redirect.example",
                PromptBehavior.Always,
                new AuthenticationCallback<AuthenticationResult>() {
                    @Override
                    public void onSuccess(AuthenticationResult result) {
                        future.set(result);
                    }

                    @Override
                    public void onError(Exception e) {
                        future.setException(e);
                    }
                });

        return future;
    }

    /**
     * The Authority argument is passed as ADAL's resource, and userId is the login hint. Unlike
     * the other two methods this one does not clear cookies, so the session left by the preceding
     * sign-in is kept.
     */
    public SettableFuture<AuthenticationResult> loginWithAuthority(
            final Activity activity,
            final String userId,
            final String Authority) {
        final SettableFuture<AuthenticationResult> future = SettableFuture.create();

        this.authContext.acquireToken(
                activity,
                Authority,
                "YOUR_CLIENT_ID",
                "http://redirect.example",
                userId,
                new AuthenticationCallback<AuthenticationResult>() {
                    @Override
                    public void onSuccess(AuthenticationResult result) {
                        future.set(result);
                    }

                    @Override
                    public void onError(Exception exc) {
                        future.setException(exc);
                    }
                });

        return future;
    }

    /**
     * Like login, but passes userId as a login hint and does not force a prompt.
     */
    public SettableFuture<AuthenticationResult> loginWithHint(final Activity activity, String userId) {
        clearCookies();
        final SettableFuture<AuthenticationResult> future = SettableFuture.create();
        this.authContext.acquireToken(
                activity,
                "https://api.office.com/discovery/",
                "YOUR_CLIENT_ID",
                "http://redirect.example",
                userId,
                new AuthenticationCallback<AuthenticationResult>() {
                    @Override
                    public void onSuccess(final AuthenticationResult result) {
                        future.set(result);
                    }

                    @Override
                    public void onError(Exception exc) {
                        future.setException(exc);
                    }
                });

        return future;
    }

    /**
     * createInstance must come first because CookieSyncManager.getInstance throws when no instance
     * exists; sync writes the removal to storage.
     */
    private void clearCookies() {
        CookieSyncManager.createInstance(AppCore.getInstance().getAppContext());
        CookieManager.getInstance().removeSessionCookie();
        CookieSyncManager.getInstance().sync();
    }

    private void ensureSecretKey() throws Exception {
        /*
         * On SDK levels below 18, derive and set a secret key for ADAL
         * if none has been set yet.
         */
        if (Build.VERSION.SDK_INT < 18) {
            // A key already set in ADAL's settings is kept as is.
            if (AuthenticationSettings.INSTANCE.getSecretKeyData() == null) {
                SecretKeyFactory factory = SecretKeyFactory
                        .getInstance("PBEWithSHA256And256BitAES-CBC-BC");

                // The same password, salt, 100 iterations and 256-bit length must be used on every
                // run, since any change yields a different key.
                SecretKey tempKey = factory.generateSecret(new PBEKeySpec(
                        "YOUR_SECRET_KEY_PASSWORD".toCharArray(),
                        "YOUR_SECRET_KEY_SALT".getBytes("UTF-8"), 100, 256));

                // The derived bytes are rewrapped as an AES key, and only its encoded bytes are
                // handed to ADAL.
                SecretKey storedKey = new SecretKeySpec(tempKey.getEncoded(),
                        "AES");

                AuthenticationSettings.INSTANCE.setSecretKey(storedKey.getEncoded());
            }
        }
    }

    /**
     * Lets a pending interactive request resume; it is ignored when the context was never created.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (authContext != null) {
            this.authContext.onActivityResult(requestCode, resultCode, data);
        }
    }
}
