/*
 * A process-wide singleton that signs the user in and holds the SharePointClient that
 * OneDriveCloudService reads on every file call. Sign-in runs as a chain of futures. It gets a
 * token for the discovery service, queries the user's services and picks the first one with the
 * MyFiles capability. It then gets a second token for that service's resource id and finally
 * builds the client against its endpoint. Any failed step reports to the callback and leaves the
 * earlier client unchanged. While a sign-in is pending, the hosting Activity must forward
 * onActivityResult here.
 */
package com.ralderia.home.cloud.onedrive;

import android.app.Activity;
import android.content.Intent;

import com.ralderia.app.logger.AppLog;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.discoveryservices.ServiceInfo;
import com.microsoft.discoveryservices.odata.DiscoveryClient;
import com.microsoft.fileservices.odata.SharePointClient;
import com.microsoft.services.odata.impl.DefaultDependencyResolver;

import java.util.List;

class OneDriveManager {
    /**
     * Null until a full sign-in succeeds, and replaced by each later success; it is written on
     * whichever thread completes the last future.
     */
    private SharePointClient sharePointClient;
    /**
     * Created lazily by getAuthHelper, so onActivityResult does nothing before the first login.
     */
    private AuthHelper authHelper;
    private CloudApi cloudService;

    /**
     * An ADAL error goes straight to onError, while any result, even a null one, is checked in
     * handleAuthResult.
     */
    public void login(final Activity activity, final Callback<CloudAccount> callback) {
        /*
        * Clears session cookies and always prompts for credentials.
		 */
        SettableFuture<AuthenticationResult> authChain = getAuthHelper().login(activity);

        /*
        * Wait for results and handle via callback
        */
        Futures.addCallback(authChain, new FutureCallback<AuthenticationResult>() {
            @Override
            public void onSuccess(AuthenticationResult result) {
                handleResult(result);
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onError(throwable);
                }
            }

            public void handleResult(final AuthenticationResult authResult) {
                handleAuthResult(activity,authResult,callback);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * The same chain as login, except that the first token request carries userId as a login hint
     * and does not force a prompt.
     */
    public void loginWithHint(final Activity activity, String userId, final Callback<CloudAccount> callback) {
        SettableFuture<AuthenticationResult> authChain = getAuthHelper().loginWithHint(activity,userId);
        Futures.addCallback(authChain, new FutureCallback<AuthenticationResult>() {
            @Override
            public void onSuccess(AuthenticationResult result) {
                handleResult(result);
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onError(throwable);
                }
            }

            public void handleResult(final AuthenticationResult authResult) {
                handleAuthResult(activity,authResult,callback);
            }
        }, MoreExecutors.directExecutor());
    }


    /**
     * Validates the discovery token before using it: a null result, a status other than Succeeded,
     * or missing user info each end with an error. The displayable id, not the user id, becomes
     * the login hint for the second token request.
     */
    private void handleAuthResult(final Activity activity,final AuthenticationResult authResult,final Callback<CloudAccount> callback){
        if (authResult == null || authResult.getStatus() != AuthenticationResult.AuthenticationStatus.Succeeded) {
            // Authentication canceled or failed
            if (callback != null) {
                callback.onError(new Throwable("AuthenticationResult failed"));
            }
            return;
        }
        if(authResult.getUserInfo()==null){
            if (callback != null) {
                callback.onError(new Throwable("UserInfo == null"));
            }
            return;
        }

        final String userId = authResult.getUserInfo().getDisplayableId();
        AppLog.debug("OneDriveForBusiness", "displayableId:" + authResult.getUserInfo().getDisplayableId());
        AppLog.debug("OneDriveForBusiness", "userId:" + authResult.getUserInfo().getUserId());
        // The first access token is used only for this discovery query; file calls use the token
        // obtained further down.
        DiscoveryClient discoveryClient = new DiscoveryClient("https://api.office.com/discovery/v1.0/me/", new DefaultDependencyResolver(authResult.getAccessToken()));
        ListenableFuture<List<ServiceInfo>> capabilityTask = discoveryClient.getservices().read();
        Futures.addCallback(capabilityTask, new FutureCallback<List<ServiceInfo>>() {
            @Override
            public void onSuccess(List<ServiceInfo> myFiles) {
                selectService(myFiles);
            }

            @Override
            public void onFailure(Throwable throwable) {
                AppLog.debug("OneDriveForBusiness", throwable.getLocalizedMessage());
                if (callback != null) {
                    callback.onError(throwable);
                }
            }

            public void selectService(List<ServiceInfo> myFiles) {
                ServiceInfo selectedService = null;
                //Find the myfiles service in the returned results
                for (ServiceInfo service : myFiles) {
                    // Takes the first MyFiles entry in list order; every entry examined up to that
                    // point must have a non-null capability.
                    if (service.getcapability().equals("MyFiles")) {
                        selectedService = service;
                        break;
                    }
                }

                if (selectedService != null) {
                    final ServiceInfo myFilesService = selectedService;
                    // Requests a token whose resource is the selected service's resource id, for
                    // the same user.
                    SettableFuture<AuthenticationResult> authChain = getAuthHelper().loginWithAuthority(activity, userId,myFilesService.getserviceResourceId());
                    Futures.addCallback(authChain, new FutureCallback<AuthenticationResult>() {
                        @Override
                        public void onSuccess(AuthenticationResult result) {
                            handleTokenResult(result);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            AppLog.debug("OneDriveForBusiness", throwable.getLocalizedMessage());
                            if (callback != null) {
                                callback.onError(throwable);
                            }
                        }

                        public void handleTokenResult(final AuthenticationResult authResult) {
                            // The second token is validated the same way as the first before
                            // anything is stored.
                            if (authResult == null || authResult.getStatus() != AuthenticationResult.AuthenticationStatus.Succeeded) {
                                // Authentication canceled or failed
                                if (callback != null) {
                                    callback.onError(new Throwable("AuthenticationResult failed"));
                                }

                                return;
                            }

                            if(authResult.getUserInfo()==null){
                                if (callback != null) {
                                    callback.onError(new Throwable("UserInfo == null"));
                                }
                                return;
                            }

                            // The only place the shared client is set; later file calls use this
                            // service's endpoint and the second access token.
                            sharePointClient = new SharePointClient(myFilesService.getserviceEndpointUri(), new DefaultDependencyResolver(authResult.getAccessToken()));
                            CloudAccount account = new CloudAccount();
                            account.setDisplayableId(authResult.getUserInfo().getDisplayableId());
                            account.setAccessToken(authResult.getAccessToken());
                            account.setRefreshToken(authResult.getRefreshToken());
                            account.setUserId(authResult.getUserInfo().getUserId());
                            AppLog.debug("OneDriveForBusiness", "displayableId:" + authResult.getUserInfo().getDisplayableId());
                            AppLog.debug("OneDriveForBusiness", "userId:" + authResult.getUserInfo().getUserId());
                            if (callback != null) {
                                callback.onSuccess(account);
                            }
                        }
                    }, MoreExecutors.directExecutor());
                } else {
                    // An empty service list, or one with no MyFiles entry, ends the chain here.
                    if (callback != null) {
                        callback.onError(new Exception("no service can login"));
                    }
                }
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Creates one OneDriveCloudService on first use; that service has no fields and reads the
     * client from this manager on each call.
     */
    public CloudApi getCloudService() {
        if (this.cloudService == null) {
            this.cloudService = new OneDriveCloudService();
        }
        return cloudService;
    }

    protected SharePointClient getSharePointClient() {
        return sharePointClient;
    }

    protected AuthHelper getAuthHelper() {
        if (authHelper == null) {
            authHelper = new AuthHelper();
        }

        return authHelper;
    }

    /**
     * Before any login there is no helper, so the result is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (authHelper != null) {
            authHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    private OneDriveManager() {
    }

    public static OneDriveManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The instance is built when getInstance first touches this holder class, and JVM class
     * initialization runs that only once.
     */
    private static class InstanceHolder {
        private static final OneDriveManager instance = new OneDriveManager();
    }
}
