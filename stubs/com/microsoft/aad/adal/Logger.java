// Stand-in for ADAL: its logger, under the names its callers use.
package com.microsoft.aad.adal;

import android.util.Log;

public class Logger {
    private static final Logger INSTANCE = new Logger();
    private boolean androidLogEnabled = true;

    public static Logger a() {
        return INSTANCE;
    }

    /** Switches logging to the Android log on or off. */
    public void a(boolean androidLogEnabled) {
        this.androidLogEnabled = androidLogEnabled;
    }

    /** Logs a debug message. */
    public static void b(String tag, String message) {
        if (INSTANCE.androidLogEnabled) {
            Log.d(tag, message == null ? "" : message);
        }
    }
}
