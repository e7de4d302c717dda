/*
 * Sets up error saving and the crash handler once per process. Every uncaught error is saved
 * first, may schedule a relaunch, and is then handed to the handler that was installed before, so
 * normal crash handling still takes place.
 */
package com.sohu.android.plugin.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sohu.android.plugin.STeamerConfiguration;
import com.sohu.android.plugin.crash.CrashReporter;
import com.sohu.android.plugin.exception.STeamerException;

/**
 * Prepares the host process for plugins: errors are saved through CrashReporter, and an
 * uncaught crash is saved too and, when STeamerConfiguration allows crash restart, relaunches
 * the host a second later, except for STeamerExceptions, which must not restart the app.
 */
public final class PluginHostInitializer {

    private static boolean inited;

    public static synchronized void init(final Context hostContext) {
        if (inited) {
            return;
        }
        // Set first, under the class lock, so a second call never installs a second handler that
        // would save each crash twice.
        inited = true;
        CrashReporter.init(hostContext);
        // Captured before replacing it, so the system or earlier handler still runs after ours.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                // Saved before anything else, so the error is on disk even if scheduling the
                // restart fails.
                CrashReporter.saveError(error);
                // Crash restart must be enabled and the error must not be an STeamerException;
                // both are needed for a relaunch.
                if (STeamerConfiguration.getInstance().isCrashRestartEnable() && !(error instanceof STeamerException)) {
                    scheduleRestart(hostContext);
                }
                // Hands on to the earlier handler, which is normally what ends the process.
                // Without it the crashed thread would die silently.
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }

    private static void scheduleRestart(Context hostContext) {
        Intent launchIntent = hostContext.getPackageManager().getLaunchIntentForPackage(hostContext.getPackageName());
        // A host without a launchable activity gets no restart.
        if (launchIntent == null) {
            return;
        }
        PendingIntent restart = PendingIntent.getActivity(hostContext, 0, launchIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) hostContext.getSystemService(Context.ALARM_SERVICE);
        // RTC wall-clock time, one second from now. For example, a crash at time T relaunches at T
        // plus 1000 ms, but the alarm does not wake a sleeping device.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restart);
    }
}
