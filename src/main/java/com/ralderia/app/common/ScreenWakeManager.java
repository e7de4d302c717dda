/*
 * Holds an activity's screen awake for a chosen number of seconds by adding the window's
 * keep-screen-on flag and posting a delayed message that clears it; after that, the system timeout
 * runs its course. onActivityResume reloads the switch, the chosen time and the system screen-off
 * timeout, applyKeepScreen reuses the last timeout read, and pause drops the flag.
 */
package com.ralderia.app.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.WindowManager;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;

public class ScreenWakeManager {
    private final int MSG_DIM = 2561;
    private boolean keepScreenOn = false;
    private int screenOnTime = 0;
    /**
     * The system screen-off timeout in milliseconds, as last read by onActivityResume. It stays 0
     * before that and keeps its old value if the lookup fails.
     */
    private int systemTimeout = 0;
    
    private void log(Object message) {
        AppLog.debug("AppWokenModule", message.toString());
    }
    
    /**
     * The no-argument Handler binds to the looper of the thread that builds this manager, so the
     * clear runs on that thread.
     */
    private Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        if (MSG_DIM == msg.what) {
            Activity activity = (Activity) msg.obj;
            if (activity == null) return;
            log("AppWokenModule will dim after " + (systemTimeout / 1000));
            activity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      }
    };
    
    /**
     * Cancels any pending clear first. With the switch off, it returns leaving the window flag as
     * it is.
     */
    public void onActivityResume(Activity activity) {
        handler.removeMessages(MSG_DIM);
        keepScreenOn = AppCore.getInstance().getSettings().isScreenOn();
        if (keepScreenOn) {
            try {
                systemTimeout = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            screenOnTime = AppCore.getInstance().getSettings().getScreenOnTime();
            if (-1 == screenOnTime) {// always on
                activity.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                // The delay is chosen so that flag time plus the system timeout adds up to the
                // chosen time: 300 s with a 60000 ms timeout gives 240000 ms, then 60 s more. At
                // or below zero, nothing is set.
                int offtime = screenOnTime * 1000 - systemTimeout;
                if (offtime > 0) {
                    activity.getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Message msg = handler.obtainMessage(MSG_DIM);
                    msg.obj = activity;
                    handler.sendMessageDelayed(msg, offtime);
                }
            }
        }
    }
    
    /**
     * Updates the field and the store without touching the window; applyKeepScreen acts on the new
     * value.
     */
    public void setScreenOnTimeValue(int value) {
        screenOnTime = value;
        AppCore.getInstance().getSettings().setScreenOnTime(value);
    }
    
    /**
     * Saves the switch. Turning it off cancels the pending clear and drops the flag at once.
     */
    public void setKeepScreenOn(boolean value,Activity activity) {
        keepScreenOn = value;
        AppCore.getInstance().getSettings().setScreenOn(keepScreenOn);
        if (keepScreenOn) {
            applyKeepScreen(activity);
        } else {
            handler.removeMessages(MSG_DIM);
            activity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    
    public void applyKeepScreen(Activity activity) {
        handler.removeMessages(MSG_DIM);
        if (keepScreenOn) {
            if (-1 == screenOnTime) {// always on
                activity.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                int offtime = screenOnTime * 1000 - systemTimeout;
                if (offtime > 0) {
                    activity.getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Message msg = handler.obtainMessage(MSG_DIM);
                    msg.obj = activity;
                    handler.sendMessageDelayed(msg, offtime);
                } else {
                    // Unlike onActivityResume, a chosen time not above the system timeout clears
                    // the flag, so the system timeout alone applies.
                    handler.removeMessages(MSG_DIM);
                    activity.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }
    
    public void onActivityPause(Activity activity) {
        if (keepScreenOn) {
            activity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void setScreenTimeout(int value) {
        setScreenOnTimeValue(value);
    }

    public void applyScreenTimeout(Activity activity) {
        applyKeepScreen(activity);
    }
}
