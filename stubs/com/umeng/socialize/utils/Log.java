// Stand-in for Umeng social's log helper: logs through android.util.Log.
package com.umeng.socialize.utils;

public class Log {
    public static void e(String tag, String msg, Exception e) {
        android.util.Log.e(tag, msg, e);
    }
}
