/*
 * Implements ActivityLifecycleListener with an empty body for each lifecycle callback, so a
 * subclass can override only the ones it needs. It keeps no state and calls nothing.
 */
package com.ralderia.app.event;

import android.app.Activity;
import android.os.Bundle;

public class ActivityLifecycleAdapter implements ActivityLifecycleListener {

    @Override
    public void onActivityStart(Activity act) {
    }

    @Override
    public void onActivityCreate(Activity act, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResume(Activity act) {
    }

    @Override
    public void onActivityPause(Activity act) {
    }

    @Override
    public void onActivityStop(Activity act) {
    }

    @Override
    public void onActivityDestroy(Activity act) {
    }

    @Override
    public void onActivityRestart(Activity act) {
    }

}
