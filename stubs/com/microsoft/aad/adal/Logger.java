// Stand-in for ADAL: its logger.
package com.microsoft.aad.adal;

import android.util.Log;

public class Logger {
    private static final Logger INSTANCE = new Logger();
    private boolean androidLogEnabled = true;

    public static Logger getInstance() {
        return INSTANCE;
    }

    /** Switches logging to the Android log on or off. */
    public void setAndroidLogEnabled(boolean androidLogEnabled) {
        this.androidLogEnabled = androidLogEnabled;
    }

    /** Logs a verbose message. */
    public static void v(String tag, String message) {
        if (INSTANCE.androidLogEnabled) {
            Log.v(tag, message == null ? "" : message);
        }
    }
}
