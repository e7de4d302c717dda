/*
 * Saving never throws on I/O failure. init fixes the file once. Each saveError logs to logcat,
 * then appends a date line and the stack trace, and closes the writer in every case.
 */
package com.sohu.android.plugin.crash;

import android.content.Context;
import android.util.Log;

import com.sohu.android.plugin.utils.IOUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Keeps the errors the framework catches: logged, and appended to steamer_crash.log in the
 * host's files directory once init has named the host.
 */
public final class CrashReporter {

    private static File crashFile;

    public static void init(Context hostContext) {
        crashFile = new File(hostContext.getFilesDir(), "steamer_crash.log");
    }

    public static void saveError(Throwable error) {
        Log.e("STeamer", "plugin error", error);
        // Read once into a local. Before init has run, the error is only logged and nothing is
        // written.
        File file = crashFile;
        if (file == null) {
            return;
        }
        PrintWriter out = null;
        try {
            // Opened in append mode, so the file grows with every saved error and is never trimmed
            // here.
            out = new PrintWriter(new FileWriter(file, true));
            out.println(new Date());
            error.printStackTrace(out);
        } catch (IOException e) {
            // A failed write is logged as a warning and swallowed, so saving inside a crash
            // handler cannot throw again.
            Log.w("STeamer", "can not write " + file, e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }
}
