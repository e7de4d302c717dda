/*
 * Signs a user in to the rights-management service and records which account the service issues
 * policies to. signIn registers an activity-result listener and shows the email prompt, then asks
 * for that user's templates. Whenever the RMS SDK needs a token it calls authCallback, which
 * builds or reuses an ADAL AuthenticationContext and acquires one. When templates exist, a policy
 * is created from the first one, and its issued-to identity becomes the stored user; cached tokens
 * are moved to that identity first if it differs from the typed email. The authContext, resource
 * and autoPrompt fields are shared by these callbacks, and most finishing paths unregister the
 * listener.
 */
package com.ralderia.security.rms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralderia.app.AppCore;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.view.dialog.ProgressDialogFragment;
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
import com.microsoft.rightsmanagement.CreationCallback;
import com.microsoft.rightsmanagement.TemplateDescriptor;
import com.microsoft.rightsmanagement.UserPolicy;
import com.microsoft.rightsmanagement.exceptions.ProtectionException;
import com.microsoft.rightsmanagement.ui.CompletionCallback;
import com.microsoft.rightsmanagement.ui.EmailActivity;
import com.readdle.PDFExpert5.R;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RmsAuthManager {

    private DialogFragment progressDialog ;

    private final String progressTag  = "TAG_RMS_USER_PROGRESS";

    /**
     * Created lazily inside the token callback and rebuilt when the requested authority changes;
     * migrateToken reads its cache, so it depends on a token having been requested first.
     */
    private AuthenticationContext authContext;
    
    /**
     * Selects the prompt for the next token request: false while templates are fetched, giving
     * PromptBehavior.Always, and true for policy creation, giving PromptBehavior.Auto so a cached
     * token can be reused.
     */
    private boolean autoPrompt;

    /**
     * Resource from the most recent token request; migrateToken builds its cache keys from it.
     */
    private String resource;

    /**
     * Registered at the start of signIn and unregistered when the flow ends, so activity results
     * reach ADAL and the email prompt only while a sign-in is under way.
     */
    private DefaultActivityListener activityResultCallback = new DefaultActivityListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            super.onActivityResult(activity, requestCode, resultCode, data);
            // Forward the result to ADAL and to the EmailActivity so that processing of the sign-in is complete
            if (authContext != null) {
                authContext.onActivityResult(requestCode, resultCode, data);
            }
            // 1 is the request code used when showing the EmailActivity
            if (requestCode == 1) {
                EmailActivity.onActivityResult(resultCode, data);
            }
        }
    };

    /**
     * Does nothing when activity is null, and resultCallback may be null. When resultCallback is
     * set, it receives the resolved identity. That is the policy's issued-to value, or the typed
     * email when there are no templates, when policy creation throws, or when no policy comes
     * back. All work happens asynchronously in the nested callbacks.
     */
    public void signIn(final FragmentActivity activity, final ResultCallback resultCallback) {
        if (activity == null) {
            return;
        }
        AppCore.getInstance().getEventManager().registerActivityListener(activityResultCallback);

        // The RMS SDK calls this each time it needs a token, passing the authority, resource and
        // userId in the parameter map.
        final AuthenticationRequestCallback authCallback = new AuthenticationRequestCallback() {
            @Override
            public void getToken(final Map<String, String> parameters, final AuthenticationCompletionCallback callback) {
                final String authority = parameters.get("oauth2.authority");
                // Kept in the field so migrateToken can later rebuild cache keys for the same
                // resource.
                resource = parameters.get("oauth2.resource");
                final String userId = parameters.get("userId");

                // Create and initialize an AuthenticationContext with the information above
                if (authContext == null || !authority.equals(authContext.getAuthority())) {
                    // initSecretKey runs before the context is constructed, so the key data is
                    // already in AuthenticationSettings when the context is created.
                    try {
                        clearCookies();
                        initSecretKey();
                        authContext = new AuthenticationContext(activity, authority, false);
                        // Skipping the broker keeps sign-in in ADAL's own activity, whose result
                        // returns through activityResultCallback.
                        AuthenticationSettings.INSTANCE.setSkipBroker(true);
                        // A new correlation id is set only when the context is rebuilt; a reused
                        // context keeps its earlier id.
                        authContext.setRequestCorrelationId(UUID.randomUUID());
                    } catch (Exception e) {
                        LogUtil.log("Exception","报错啦1！！！" + getClass() + e.getMessage());
                        e.printStackTrace();
                        // Any setup failure fails the RMS request and drops the listener, and no
                        // token is requested.
                        callback.onFailure();
                        AppCore.getInstance().getEventManager().unregisterActivityListener(activityResultCallback);
                        return;
                    }
                }

                // Acquire an access token for the requested resource
                authContext.acquireToken(activity, resource, "YOUR_AAD_CLIENT_ID", "com.example.rmsclient://authorize", userId, autoPrompt?PromptBehavior.Auto : PromptBehavior.Always, "", new AuthenticationCallback<AuthenticationResult>() {
                    @Override
                    public void onSuccess(AuthenticationResult result) {
                        // A null result or an empty access token is reported to RMS as a failure,
                        // so an unusable token is never passed on.
                        if (result == null) {
                            callback.onFailure();
                            return;
                        }

                        if (AppUtil.isEmpty(result.getAccessToken())) {
                             //   adal auth error
                            callback.onFailure();
                             return;
                         }

                        // propagate the access token  to RMS AuthenticationCompletionCallback
                         callback.onSuccess(result.getAccessToken());
                    }

                    @Override
                    public void onError(Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());

                        // A user cancel is passed on as a cancel and leaves the listener
                        // registered. Any other error fails the request and unregisters it.
                        if (e instanceof AuthenticationCancelError) {
                            callback.onCancel();
                        } else {
                            callback.onFailure();
                            AppCore.getInstance().getEventManager().unregisterActivityListener(activityResultCallback);
                        }
                    }
                });
            }
        };
        // Request code 1 must match the value tested in activityResultCallback, or the email
        // result never reaches EmailActivity.
        EmailActivity.show(1, activity, new CompletionCallback() {
            @Override
            public void onSuccess(Object result) {
                // The result is cast to String, so the prompt must return the entered email.
                onEmailResult((String) result);
            }
            
            @Override
            public void onCancel() {
                // Cancelling at the email step ends the flow without showing progress or calling
                // resultCallback.
                AppCore.getInstance().getEventManager().unregisterActivityListener(activityResultCallback);
            }

            public void onEmailResult(final String email) {
                // Fetch the templates available to the user obtained from UI
                RmsUtils.logDebug("RMS User emailActivityCompletionCallback onSuccess:" + email);
                CreationCallback<List<TemplateDescriptor>> getTemplatesCreationCallback = new CreationCallback<List<TemplateDescriptor>>() {
                    @Override
                    public void onSuccess(List<TemplateDescriptor> result) {
                        onTemplates(result);
                    }

                    public void onTemplates(List<TemplateDescriptor> templateDescriptors) {
                        RmsUtils.logDebug("RMS User getTemplatesCreationCallback templateDescriptors:" + templateDescriptors.size());
                        // With no templates no policy can be created to learn the issued-to
                        // identity, so the typed email is reported and stored as the user.
                        if (templateDescriptors.size() == 0) {
                            hideProgress(activity);
                            if (resultCallback != null) {
                                resultCallback.onResult(email);
                            }
                            AppCore.getInstance().getSettings().setRmsUser(email);
                            AppCore.getInstance().getEventManager().unregisterActivityListener(activityResultCallback);
                            return;
                        }

                        try {
                            CreationCallback<UserPolicy> userPolicyCreationCallback = new CreationCallback<UserPolicy>() {

                                @Override
                                public void onSuccess(UserPolicy result) {
                                    onPolicy(result);
                                }

                                @Override
                                public Context getContext() {
                                    return AppCore.getInstance().getAppContext();
                                }

                                @Override
                                public void onCancel() {
                                    hideProgress(activity);
                                    AppCore.getInstance().getEventManager().unregisterActivityListener(activityResultCallback);
                                }

                                @Override
                                public void onFailure(ProtectionException exception) {
                                    hideProgress(activity);
                                    AppCore.getInstance().getEventManager().unregisterActivityListener(activityResultCallback);
                                }

                                // A null policy reports the typed email but does not store it as
                                // the RMS user.
                                public void onPolicy(UserPolicy policy) {
                                    hideProgress(activity);
                                    if (policy == null) {
                                        if (resultCallback != null) {
                                            resultCallback.onResult(email);
                                        }
                                        return;
                                    }

                                    RmsUtils.logDebug("---- issuedTo " + policy.getIssuedTo());

                                    // The service's issued-to identity is reported and stored even
                                    // when it differs from the typed email; in that case the
                                    // cached token is moved to it before the identity is saved.
                                    if (resultCallback != null) {
                                        resultCallback.onResult(policy.getIssuedTo());
                                    }
                                    if (!email.equals(policy.getIssuedTo())) {
                                        migrateToken(email, policy.getIssuedTo());
                                    }

                                    AppCore.getInstance().getSettings().setRmsUser(policy.getIssuedTo());

                                    AppCore.getInstance().getEventManager().unregisterActivityListener(activityResultCallback);
                                }
                            };
                            // Policy creation may reuse the token obtained during template lookup,
                            // so prompting switches to Auto here.
                            autoPrompt = true;
                            // Only the first template is used. Of the resulting policy, only
                            // getIssuedTo is read.
                            UserPolicy.create(templateDescriptors.get(0), email, authCallback, 0, null, null, userPolicyCreationCallback);
                        } catch (Exception e) {

                            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());

                            e.printStackTrace();
                            hideProgress(activity);
                            if (resultCallback != null) {
                                resultCallback.onResult(email);
                            }
                            AppCore.getInstance().getSettings().setRmsUser(email);
                            AppCore.getInstance().getEventManager().unregisterActivityListener(activityResultCallback);
                        }
                    }

                    @Override
                    public void onFailure(ProtectionException exception) {
                        AppLog.debug("RMS_USER", "getTemplatesCreationCallback onFailure:" + exception.getLocalizedMessage());
                        hideProgress(activity);
                        // A failed template lookup shows the exception's message as a toast for
                        // 6000 ms and reports nothing to resultCallback.
                        AppCore.getInstance().getToastManager().show(exception.getLocalizedMessage(), 6000L);
                        AppCore.getInstance().getEventManager().unregisterActivityListener(activityResultCallback);
                    }

                    @Override
                    public Context getContext() {
                        return activity;
                    }

                    @Override
                    public void onCancel() {
                        AppLog.debug("RMS_USER", "getTemplatesCreationCallback OnCancel");
                        hideProgress(activity);
                        AppCore.getInstance().getEventManager().unregisterActivityListener(activityResultCallback);
                    }

                };

                try{
                    // Progress is shown before the lookup starts. The template and policy
                    // callbacks below, and this catch, hide it again.
                    showProgress(activity, AppResource.getAppStringRes("rv_sign_waiting", R.string.rv_sign_waiting));
                    // With autoPrompt false, the first token request uses PromptBehavior.Always,
                    // so the user signs in interactively.
                    autoPrompt = false;
                    TemplateDescriptor.getTemplates(email, authCallback, getTemplatesCreationCallback);
                } catch ( Exception e) {
                                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                                hideProgress(activity);
                                AppCore.getInstance().getEventManager().unregisterActivityListener(activityResultCallback);
                                e.printStackTrace();
                    }

            }
        }, null );
    }

    /**
     * Moves the cached ADAL token item from the old account's key to the new account's key, so a
     * later request for newAccount finds it. Nothing happens when either name is empty, when the
     * names are equal, or when no item is cached for the old key. Keys come from the current
     * authority and the resource field, so this must run after a token has been acquired in this
     * sign-in.
     */
    public void migrateToken(String oldAccount, String newAccount) {
        if (AppUtil.isEmpty(oldAccount)
                || AppUtil.isEmpty(newAccount)
                || oldAccount.equals(newAccount))
            return;

        String oldKey = CacheKey.createCacheKey(authContext.getAuthority(), resource, "YOUR_AAD_CLIENT_ID", false, oldAccount);
        TokenCacheItem item = authContext.getCache().getItem(oldKey);
        if (item == null)
            return;

        // The old entry is removed before the new one is written, leaving a single cached copy.
        authContext.getCache().removeItem(oldKey);

        String newKey = CacheKey.createCacheKey(authContext.getAuthority(), resource, "YOUR_AAD_CLIENT_ID", false, newAccount);
        authContext.getCache().setItem(newKey, item);
    }

    /**
     * Removes WebView session cookies and syncs the change, so the sign-in page of a new
     * authentication context does not see earlier session cookies.
     */
    private void clearCookies() {
        CookieSyncManager.createInstance(AppCore.getInstance().getAppContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
        CookieSyncManager.getInstance().sync();

    }

    /**
     * Replaces any dialog already under progressTag with a new progress dialog in one transaction.
     * commitAllowingStateLoss keeps this from throwing when it runs from an async callback after
     * the activity has saved its state.
     */
    public void showProgress(FragmentActivity activity, String msg) {
    	 if (activity == null) 
    		 return;
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment frg = fm.findFragmentByTag(progressTag);
        if (frg != null) {
            ft.remove(frg);
        }
        DialogFragment newFragment = ProgressDialogFragment.newInstance(msg, false);
        ft.add(newFragment, progressTag);
        ft.commitAllowingStateLoss();

        progressDialog = newFragment; // fallback for hideProgress when the tag lookup finds nothing
    }

    /**
     * Dismisses the dialog found by tag. If the tag lookup returns nothing, for example while the
     * add is not yet committed, it dismisses the one kept in progressDialog instead. The field is
     * then cleared. Does nothing for a null activity.
     */
    public void hideProgress(FragmentActivity activity) {
    	 if (activity == null) 
    		 return;
        ProgressDialogFragment pd = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(progressTag);
        if (pd != null) {
        	AppCore.getInstance().getDialogManager().dismiss(pd);
        } else if (progressDialog!=null) {
        	AppCore.getInstance().getDialogManager().dismiss(progressDialog);
        }
        progressDialog = null;
    }

    /**
     * Only on devices below API 18, and only when no key is set yet, derives a 256-bit key from a
     * PBEKeySpec with 100 iterations through a SecretKeyFactory and stores its raw bytes in
     * AuthenticationSettings. Newer devices and repeat calls leave the settings untouched.
     */
    private void initSecretKey() throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException {
        if (Build.VERSION.SDK_INT < 18) {
        	if (AuthenticationSettings.INSTANCE.getSecretKeyData() == null) {
        		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBCQohuQJA076Ddo992UnhNDE-GGL-SY");
        		SecretKey tmp = factory.generateSecret(new PBEKeySpec("YOUR_KEY_PASSWORD".toCharArray(), "YOUR_KEY_SALT".getBytes("UTF-8"), 100, 256));
       			// The derived bytes are rewrapped as an AES key, and only its getEncoded() bytes
       			// are handed to ADAL.
       			SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");
       			
       			AuthenticationSettings.INSTANCE.setSecretKey(secret.getEncoded());
        		
        	}
        }
    }
    /**
     * Receives the identity the sign-in resolved to. It can be called before that value is saved
     * to settings.
     */
    public interface ResultCallback {
        void onResult(String email);
    }
}
