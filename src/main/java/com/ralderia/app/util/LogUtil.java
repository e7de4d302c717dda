package com.ralderia.app.util;

public class LogUtil {

    // Logging is disabled; messages are discarded.
    public static void log(String tag, String msg) {}
}
