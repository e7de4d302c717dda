/*
 * Process-wide singleton holding the current Activity through a weak reference, so holding it does
 * not keep the Activity alive; getActivity returns null before any setActivity or once it is
 * collected.
 */
package com.ralderia.app.event;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class CurrentActivityHolder {
    private static CurrentActivityHolder INSTANCE = new CurrentActivityHolder();
    private WeakReference<Activity> activityRef;

    private CurrentActivityHolder() {

    }

    public static CurrentActivityHolder getInstance() {
        return INSTANCE;
    }

    public Activity getActivity() {
        return null != activityRef ? activityRef.get() : null;
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

}
