// Stand-in for the Microsoft RMS SDK: its UI library's log switch.
package com.microsoft.rightsmanagement.ui.utils;

public class Logger {
    private static final Logger INSTANCE = new Logger();
    private boolean androidLogEnabled = true;

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void setAndroidLogEnabled(boolean enabled) {
        androidLogEnabled = enabled;
    }

    public boolean isAndroidLogEnabled() {
        return androidLogEnabled;
    }
}
