// Stand-in for a renamed copy of RxPermissions: asks nothing, it answers each permission with whether it is granted now.
package com.permissions.rx;

import android.app.Activity;

import io.reactivex.Observable;

public class RxPermissionHelper {
    private final PermissionRequest request;

    public RxPermissionHelper(Activity activity) {
        request = new PermissionRequest(activity);
    }

    public void setShowRationale(boolean showRationale) {
    }

    public Observable<PermissionResult> requestPermissions(String[] permissions) {
        return request.requestEach(permissions);
    }
}
