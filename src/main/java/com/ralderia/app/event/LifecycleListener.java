/*
 * One method per stage of the host activity's lifecycle. Only onSaveState has a default, so
 * implementers supply every other stage. Android passes null as savedInstanceState to onCreate on
 * a fresh start.
 */
package com.ralderia.app.event;

import android.app.Activity;
import android.os.Bundle;

/**
 * 监听宿主 Activity 生命周期的监听器。
 */
public interface LifecycleListener {
    void onActivityStart(Activity activity);

    void onActivityCreate(Activity activity, Bundle savedInstanceState);

    void onActivityResume(Activity activity);

    void onActivityPause(Activity activity);

    void onActivityStop(Activity activity);

    void onActivityDestroy(Activity activity);

    void onActivityRestart(Activity activity);

    /** The activity saves its state. */
    default void onSaveState(Activity activity) {
    }
}
