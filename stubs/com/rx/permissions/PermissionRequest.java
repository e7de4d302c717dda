// Stand-in for a renamed copy of RxPermissions: asks nothing, it answers each permission with whether it is granted now.
package com.rx.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

public class PermissionRequest {
    private final Activity activity;

    public PermissionRequest(Activity activity) {
        this.activity = activity;
    }

    public void setLogging(boolean logging) {
    }

    public Observable<PermissionResult> requestEach(String... permissions) {
        List<PermissionResult> answers = new ArrayList<PermissionResult>();
        for (String name : permissions) {
            boolean granted = ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED;
            answers.add(new PermissionResult(granted, false));
        }
        return Observable.fromIterable(answers);
    }
}
