/*
 * Walks the storage roots on a worker thread, folder by folder, and posts each visible file whose
 * extension marks a certificate container to the handler as message 17, with the File as its
 * object. Once the walk completes it posts message 18. setup must run before run; with no handler,
 * run returns at once. cancel sets a flag that run polls between entries, so a cancelled walk
 * stops quietly and never sends 18.
 */
package com.ralderia.security.cert.impl;

import android.os.Handler;

import com.ralderia.app.AppCore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class CertFileScanner implements Runnable {

    private Handler h;
    /**
     * Cleared by setup and set by cancel; every loop in run checks it and returns early, which
     * also skips the final message.
     */
    private boolean stop;
    /**
     * When true, .cer names are rejected and only .pfx and .p12 match.
     */
    private boolean pfxOnly;

    public void setup(Handler handler, boolean withoutCerFileType) {
        h = handler;
        stop = false;
        pfxOnly = withoutCerFileType;
    }

    public void cancel() {
        stop = true;
    }

    public boolean isCancelled() {
        return stop;
    }

    /**
     * The suffix test ignores case: "Key.P12" matches, "id.cer" matches only when pfxOnly is
     * false, and a name with no extension never matches.
     */
    private boolean isCertFile(String filename) {
        if (filename.toLowerCase().endsWith(".pfx"))
            return true;

        if (filename.toLowerCase().endsWith(".p12"))
            return true;

        if (!pfxOnly && filename.toLowerCase().endsWith(".cer"))
            return true;

        return false;
    }

    @Override
    public void run() {
        if (h == null)
            return;

        List<File> dirList = new ArrayList<File>();

        // A root may itself be a plain file and is tested like any other file. Hidden roots, and
        // paths that are neither file nor directory (for example missing ones), are dropped.
        List<String> roots = AppCore.getInstance().getStorageHelper().getRootPaths();
        if (roots != null) {
            for ( int i = 0; i < roots.size(); i++) {
                if (stop) {
                    return;
                }

                File file = new File(roots.get(i));
                if (file.isDirectory() && file.isHidden() == false) {
                    dirList.add(file);
                } else if (file.isFile() && file.isHidden() == false) {
                    if (stop) {
                        return;
                    }
                    if (!isCertFile(file.getName())) {
                        continue;
                    }
                    h.obtainMessage(17, file).sendToTarget();
                }
            }
        }

        // Breadth-first walk of the directories found so far
        while (dirList.size() > 0) {
            if (stop) {
                return;
            }

            // Taking from the front and appending subfolders at the back keeps shallower folders
            // ahead of deeper ones.
            File dir = dirList.remove(0);
            File[] files = dir.listFiles();
            // listFiles returns null for unreadable folders or on I/O errors; such a folder is
            // skipped and the walk carries on.
            if (files == null) {
                continue;
            }

            for (int i = 0; i < files.length; i++) {
                if (stop) {
                    return;
                }

                if (files[i].isDirectory() && files[i].isHidden() == false) {
                    dirList.add(files[i]);
                } else if (files[i].isFile() && files[i].isHidden() == false) {
                    if (stop) {
                        return;
                    }
                    if (!isCertFile(files[i].getName())) {
                        continue;
                    }
                    h.obtainMessage(17, files[i]).sendToTarget();
                }
            }
        }

        // Reached only when no cancel was seen during the walk.
        h.obtainMessage(18).sendToTarget();
    }
}
