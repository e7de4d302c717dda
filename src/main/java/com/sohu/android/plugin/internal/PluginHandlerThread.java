/*
 * Lazily creates, under the class lock, one named HandlerThread, one Handler on it and one
 * main-looper Handler. The thread is started once and never quit here, so all work posted to
 * defaultHandler runs one task at a time in posting order.
 */
package com.sohu.android.plugin.internal;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The framework's one background thread (plugin init, resume of downloads, update checks) and a
 * handler on the main thread.
 */
public final class PluginHandlerThread {

    private static HandlerThread handlerThread;
    private static Handler defaultHandler;
    private static Handler mainHandler;

    public static synchronized HandlerThread handlerThread() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("STeamer");
            // Started at once, because getLooper answers null for a HandlerThread that has not
            // been started.
            handlerThread.start();
        }
        return handlerThread;
    }

    public static synchronized Handler defaultHandler() {
        if (defaultHandler == null) {
            // Goes through handlerThread(), so the thread is created and started before its looper
            // is used.
            defaultHandler = new Handler(handlerThread().getLooper());
        }
        return defaultHandler;
    }

    public static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Runs the task at once on the main thread, else posts it there.
     */
    public static void runInUIThread(Runnable task) {
        // Comparing loopers tells whether the caller is on the main thread. Only then does the
        // task run inline; otherwise it runs later, after tasks already queued there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler().post(task);
        }
    }
}
