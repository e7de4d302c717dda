/*
 * Supplies OAuth access tokens to the RMS SDK through ADAL. The constructor prepares the cookie
 * manager, drops session cookies and, on devices below API 18 with no key yet set, derives a key
 * for ADAL's settings. getToken stores the request parameters in fields, creates or reuses an
 * AuthenticationContext for the requested authority and calls acquireToken, turning its result
 * into onSuccess, onCancel or onFailure on the SDK's completion callback. moveCacheItem reads the
 * context and resource left by the latest getToken, so it needs an earlier getToken call that
 * created a context.
 */
package com.ralderia.security.rms;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationCancelError;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.AuthenticationSettings;
import com.microsoft.aad.adal.CacheKey;
import com.microsoft.aad.adal.PromptBehavior;
import com.microsoft.aad.adal.TokenCacheItem;
import com.microsoft.rightsmanagement.AuthenticationCompletionCallback;
import com.microsoft.rightsmanagement.AuthenticationRequestCallback;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class RmsAdalAuthCallback implements AuthenticationRequestCallback {
    /**
     * clientId and redirectUri go into every acquireToken call; clientId also forms the cache keys
     * in moveCacheItem, so tokens cached under another client id are not found there.
     */
    private final String clientId = "YOUR_CLIENT_ID";
    private final String redirectUri = "com.examplesoft.reader-for-android" + "://authorize";
    /**
     * Auto lets ADAL return a cached or refreshed token and show the sign-in page only when it has
     * no usable token.
     */
    private PromptBehavior promptBehavior = PromptBehavior.Auto;

    /**
     * Each getToken call overwrites these request fields; userId is also replaced by the user id
     * of a successful result.
     */
    private String authority;
    private String resource;
    private String scope;
    private AuthenticationContext authContext;
    private String userId;

    public AuthenticationContext getContext() {
        return authContext;
    }

    RmsAdalAuthCallback() throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException {
        // createInstance must run before clearCookies, whose CookieSyncManager.getInstance() call
        // throws if no instance exists yet.
        CookieSyncManager.createInstance(AppCore.getInstance().getAppContext());

        clearCookies();

        // Provide a fixed secret key to ADAL on devices below API 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                AuthenticationSettings.INSTANCE.getSecretKeyData() == null) {
            String temp = "YOUR_PASSWORD_HERE";
            String salt = "YOUR_SALT_HERE";

            SecretKeyFactory factory =
                    SecretKeyFactory.getInstance("PBCQohuQJA076Ddo992UnhNDE-GGL-SY");
            // Derives a 256-bit key from the fixed strings above with 100 iterations; rewrapping
            // it as an AES key hands ADAL its 32 raw bytes.
            KeySpec spec = new PBEKeySpec(temp.toCharArray(), salt.getBytes("UTF-8"), 100, 256);
            SecretKey tmp = factory.generateSecret(spec);
            SecretKey intermediateKey = new SecretKeySpec(tmp.getEncoded(), "AES");

            AuthenticationSettings.INSTANCE.setSecretKey(intermediateKey.getEncoded());
        }
    }

    /**
     * Reads authority, resource, scope and user id from the SDK's map; a missing key leaves its
     * field null, and scope is only logged.
     */
    @Override
    public void getToken(Map<String, String> parameters, final AuthenticationCompletionCallback callback) {
        authority = parameters.get("oauth2.authority");
        resource = parameters.get("oauth2.resource");
        scope = parameters.get("oauth2.scope");
        userId = parameters.get("userId");

        RmsUtils.logDebug("RMS_AuthenticationCallback:ADAL Callback authority:" + authority);
        RmsUtils.logDebug("RMS_AuthenticationCallback:ADAL Callback resource:" + resource);
        RmsUtils.logDebug("RMS_AuthenticationCallback:ADAL Callback scope:" + scope);
        RmsUtils.logDebug("RMS_AuthenticationCallback:ADAL Callback userId:" + userId);

        // A context is built on the first call or when the authority changes, compared ignoring
        // case; false turns off authority validation.
        if (authContext == null || !authContext.getAuthority().equalsIgnoreCase(authority)) {
            try {
                authContext = new AuthenticationContext(AppCore.getInstance().getAppContext(), authority, false);
                // Skipping the broker makes ADAL sign in through its own web view rather than a
                // separate broker app.
                AuthenticationSettings.INSTANCE.setSkipBroker(true);
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                e.printStackTrace();
                // Returns right after reporting failure so acquireToken never runs without a
                // usable context.
                callback.onFailure();
                return;
            }
        }
        authContext.setRequestCorrelationId(UUID.randomUUID());

        // The reader's main activity hosts any interactive sign-in; the empty string passes no
        // extra query parameters.
        authContext.acquireToken(AppCore.getInstance().getReadModule().getMainFrame().getActivity(), resource, clientId, redirectUri, userId, promptBehavior,
                "", new AuthenticationCallback<AuthenticationResult>() {
                    @Override
                    public void onSuccess(AuthenticationResult result) {
                        RmsUtils.logDebug("RMS_AuthenticationCallback:ADAL onSuccess has result");
                        // A null result or an empty access token counts as failure; only a
                        // non-empty token reaches callback.onSuccess.
                        if (result == null) {
                            callback.onFailure();
                        } else if (AppUtil.isEmpty(result.getAccessToken())) {
                            RmsUtils.logDebug("RMS_AuthenticationCallback" + String.format("Error, %s", result.getErrorDescription()));
                            callback.onFailure();
                        } else {
                            RmsUtils.logDebug("RMS_AuthenticationCallback" + String.format("status:%s, expires on:%s", result.getStatus(), result.getExpiresOn().toString()));
                            if (result.getUserInfo() != null) {
                                // The signed-in user's id replaces the requested id in the userId
                                // field.
                                userId = result.getUserInfo().getUserId();
                                RmsUtils.logDebug("RMS_AuthenticationCallback:ADAL mCurrentUserId = " + userId);
                            }
                            callback.onSuccess(result.getAccessToken());
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        RmsUtils.logDebug("RMS_AuthenticationCallback:ADAL onError message:" + e.getLocalizedMessage());

                        // User cancellation maps to onCancel; every other exception maps to
                        // onFailure.
                        if (e instanceof AuthenticationCancelError)
                            callback.onCancel();
                        else
                            callback.onFailure();
                    }
                });
    }

    /**
     * Rekeys the cached token for the last requested resource from originalUserId to
     * currentUserId; moving "a" to "b" removes the item stored under the key for "a" and stores it
     * under the key for "b". Null ids, equal ids or no cached item leave the cache unchanged.
     */
    public void moveCacheItem(final String originalUserId, final String currentUserId) {
        if (originalUserId == null || currentUserId == null)
            return;

        if (originalUserId.equals(currentUserId))
            return;

        // Move the cached token of the original user to the current user.
        String cacheKey = CacheKey.createCacheKey(authContext.getAuthority(),
                resource, clientId, false, originalUserId);

        TokenCacheItem userCache = authContext.getCache().getItem(cacheKey);
        if (userCache == null) return;

        authContext.getCache().removeItem(cacheKey);

        cacheKey = CacheKey.createCacheKey(authContext.getAuthority(),
                resource, clientId, false, currentUserId);
        authContext.getCache().setItem(cacheKey, userCache);
    }

    private void clearCookies() {
        // Removes only session cookies, leaving persistent ones; sync then pushes the change to
        // storage.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
        CookieSyncManager.getInstance().sync();
    }
}
