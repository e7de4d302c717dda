/*
 * Records, once per process, the package name and the current process name, found by matching this
 * pid among the running app processes. isMainProcess compares the two, so it returns false until
 * init has run. getProcessSuffix is a pure string helper.
 */
package com.sohu.android.plugin.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * Which process of the host this is. init must run before isMainProcess.
 */
public class ProcessUtils {

    private static String processName;
    private static String packageName;

    public static synchronized void init(Context context) {
        // Only the first call does any work; later calls keep the first result, even when given
        // another context.
        if (processName != null) {
            return;
        }
        packageName = context.getPackageName();
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    processName = info.processName;
                    break;
                }
            }
        }
        // Not listed: the process the application is declared to run in.
        if (processName == null) {
            processName = context.getApplicationInfo().processName;
        }
    }

    public static boolean isMainProcess() {
        return packageName != null && packageName.equals(processName);
    }

    /**
     * The part after ':' of a process name, e.g. "push" for "com.example:push"; "" for a process
     * without one, such as the main process.
     */
    public static String getProcessSuffix(String processName) {
        int index = processName.indexOf(':');
        // Only the first ':' counts, so "a:b:c" gives "b:c".
        return index < 0 ? "" : processName.substring(index + 1);
    }
}
