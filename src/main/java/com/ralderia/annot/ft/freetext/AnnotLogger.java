/*
 * Static wrapper that forwards tag and message to AppLog's info level.
 */
package com.ralderia.annot.ft.freetext;

import com.ralderia.app.logger.AppLog;

/**
 * 日志类
 */
public class AnnotLogger
{
    public static void log(String tag, String msg)
    {
        AppLog.info(tag, msg);
    }
}
