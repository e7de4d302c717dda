// Stand-in for ADAL: the authentication context. There is no directory service to sign in to,
// so every token request reports an AuthenticationException to its callback; the token cache
// keeps what is put in it.
package com.microsoft.aad.adal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class AuthenticationContext {
    private final String authority;
    private final ITokenCacheStore cache = new ITokenCacheStore();
    private UUID requestCorrelationId;

    /**
     * The context and validateAuthority are ignored here, while ADAL uses the context for its
     * default token cache and, when validateAuthority is true, validates the authority before a
     * request.
     */
    public AuthenticationContext(Context context, String authority, boolean validateAuthority) {
        this.authority = authority;
    }

    public String getAuthority() {
        return authority;
    }

    public ITokenCacheStore getCache() {
        return cache;
    }

    public void setRequestCorrelationId(UUID requestCorrelationId) {
        this.requestCorrelationId = requestCorrelationId;
    }

    public void acquireToken(Activity activity, String resource, String clientId, String redirectUri,
                             String userId, PromptBehavior prompt, String extraQueryParameters,
                             AuthenticationCallback<AuthenticationResult> callback) {
        callback.onError(noService(resource));
    }

    public void acquireToken(Activity activity, String resource, String clientId, String redirectUri,
                             PromptBehavior prompt, AuthenticationCallback<AuthenticationResult> callback) {
        callback.onError(noService(resource));
    }

    public void acquireToken(Activity activity, String resource, String clientId, String redirectUri,
                             String loginHint, AuthenticationCallback<AuthenticationResult> callback) {
        callback.onError(noService(resource));
    }

    /**
     * No sign-in page is ever started, so there is no result to take.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private AuthenticationException noService(String resource) {
        return new AuthenticationException("No sign-in service at " + authority + " for " + resource
                + " (request " + requestCorrelationId + ")");
    }
}
