/*
 * Static helper that forwards a tag and message to AppLog.info.
 */
package com.ralderia.annot.circle;

import com.ralderia.app.logger.AppLog;

public class CircleLogger {
    public static void log(String TAG, String msg) {
        AppLog.info(TAG, msg);
    }
}
