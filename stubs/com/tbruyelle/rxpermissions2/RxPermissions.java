// Stand-in for RxPermissions: asks nothing, it answers each permission with whether it is granted now.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

public class RxPermissions {
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public void setLogging(boolean logging) {
    }

    public Observable<Permission> requestEach(String... permissions) {
        List<Permission> answers = new ArrayList<Permission>();
        for (String name : permissions) {
            // The rationale flag is always false here, while the library reports whether Android
            // would show one.
            boolean granted = ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED;
            answers.add(new Permission(name, granted, false));
        }
        return Observable.fromIterable(answers);
    }
}
