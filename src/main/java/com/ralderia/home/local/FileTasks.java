/*
 * Runs file work for the local home screen on the app's thread manager and reports back through an
 * Android Handler. Three tasks move, copy or delete FileItem paths one by one, stop at the first
 * failure and send a single Boolean result as message 11004, 11003 or 11005. DirectoryScanner
 * first re-sends the folders held in a StarredStore. It then walks each storage root for readable,
 * non-hidden supported documents, sending each folder as a FileItem batch in message 11002 and
 * message 11008 at the end. The static current field holds the latest scanner, and start flags the
 * previous one cancelled before launching another.
 */
package com.ralderia.home.local;

import android.os.Handler;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.config.ModuleRegistry;
import com.ralderia.utils.DebugLog;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.filebrowser.list.FileOperations;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.List;

class FileTasks {
    static class NameMatchTask implements Runnable {
        private List<FileItem> entries;
        private String name;
        private Handler handler;

        public static void submit(Handler handler, List<FileItem> entries, String name) {
            // Queues the task on the app's thread manager; its outcome comes back only as a
            // message to handler.
            AppCore.getInstance().getThreadManager().execute(new NameMatchTask(handler, entries, name));
        }

        public NameMatchTask(Handler handler, List<FileItem> entries, String name) {
            this.entries = entries;
            this.name = name;
            this.handler = handler;
        }

        @Override
        public void run() {
            // result starts false, so an empty list reports failure. Entries are moved to name in
            // order, and the loop stops at the first false, leaving earlier moves in place.
            // Example: with three entries where the second fails, the first is already moved, the
            // third is never tried, and false is sent.
            boolean result = false;
            for (FileItem f : entries) {
                result = FileOperations.moveTo(f.path, name);
                if (!result) {
                    break;
                }
            }

            // The Boolean travels as msg.obj under code 11004 and is received on the handler's
            // thread.
            handler.obtainMessage(11004, result).sendToTarget();
        }
    }

    static class NameCheckTask implements Runnable {
        private List<FileItem> entries;
        private String name;
        private Handler handler;

        public static void submit(Handler handler, List<FileItem> entries, String name) {
            AppCore.getInstance().getThreadManager().execute(new NameCheckTask(handler, entries, name));
        }

        public NameCheckTask(Handler handler, List<FileItem> entries, String name) {
            this.entries = entries;
            this.name = name;
            this.handler = handler;
        }

        @Override
        public void run() {
            // Same loop as NameMatchTask but copying: an empty list sends false, and copies made
            // before a failing entry are kept.
            boolean result = false;
            for (FileItem f : entries) {
                result = FileOperations.copyTo(f.path, name);
                if (!result) {
                    break;
                }
            }

            // The copy outcome is reported as message 11003 with the Boolean in obj.
            handler.obtainMessage(11003, result).sendToTarget();
        }
    }

    static class FileCheckTask implements Runnable {
        /**
         * Exactly one of entry and entries is set, depending on which constructor built the task.
         */
        private FileItem entry;
        private Handler handler;
        private List<FileItem> entries;

        public static void submitList(Handler handler, List<FileItem> entries) {
            AppCore.getInstance().getThreadManager().execute(new FileCheckTask(handler, entries));
        }

        public static void submitEntry(Handler handler, FileItem entry) {
            AppCore.getInstance().getThreadManager().execute(new FileCheckTask(handler, entry));
        }

        public FileCheckTask(Handler handler, FileItem entry) {
            this.entry = entry;
            this.handler = handler;
        }

        public FileCheckTask(Handler handler, List<FileItem> entries) {
            this.entries = entries;
            this.handler = handler;
        }

        @Override
        public void run() {
            boolean result = false;
            // A single entry takes precedence over the list. For a list, deletion stops at the
            // first failure, items before it stay deleted, and an empty list reports false.
            if (entry != null) {
                result = FileOperations.delete(entry.path);
            } else if (entries != null) {
                for (FileItem f : entries) {
                    result = FileOperations.delete(f.path);
                    if (!result) {
                        break;
                    }
                }
            }

            // Also sent, carrying false, when both entry and entries are null.
            handler.obtainMessage(11005, result).sendToTarget();
        }
    }

    /**
     * 扫描文件夹
     */
    static class DirectoryScanner implements Runnable {
        private Handler handler;
        /**
         * Set by start or stop. run and scanDirectory check it between steps, so a replaced
         * scanner stops sending batches.
         */
        private boolean cancelled;
        /**
         * Stored folder list. It is read at the start of run, trimmed of folders with no
         * documents, and added to as scanDirectory finds new ones; it also answers whether each
         * file is a favorite.
         */
        private StarredStore folderSource;

        /**
         * Accepts only visible, readable regular files whose lower-cased name
         * ModuleRegistry.isSupportedDocument accepts, so a folder counts only when it holds such
         * documents.
         */
        private FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isHidden() || !pathname.canRead() || !pathname.isFile()) {
                    return false;
                }

                String nameLowerCase = pathname.getName().toLowerCase();
                return ModuleRegistry.isSupportedDocument(nameLowerCase);
            }
        };

        /**
         * Directories to descend into: visible and readable only.
         */
        private FileFilter dirFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !pathname.isHidden() && pathname.canRead() && pathname.isDirectory();
            }
        };

        /**
         * The latest scanner handed to the thread manager; start and stop read and replace it.
         */
        static DirectoryScanner current = null;
        public static void start(Handler handler, StarredStore folderSource) {
            DebugLog.log("===============start");

            // The previous scanner is only flagged, not interrupted; it exits at its next
            // cancelled check.
            if (current != null){
                current.cancelled = true;
                current = null;
            }
            
            current = new DirectoryScanner(handler, folderSource);
            AppCore.getInstance().getThreadManager().execute(current);
        }

        public static void stop() {
            DebugLog.log("===============stop");

            if (current != null) {
                current.cancelled = true;
            }
            current = null;
        }

        public DirectoryScanner(Handler handler, StarredStore folderSource) {
            this.handler = handler;
            this.folderSource = folderSource;
        }

        @Override
        public void run() {
            // A scanner cancelled before the thread manager ran it does nothing at all.
            if (cancelled) {
                return;
            }
            // Priority 3 is below Thread.NORM_PRIORITY (5), so the walk yields to normal-priority
            // work.
            Thread.currentThread().setPriority(3);

            List<String> paths = AppCore.getInstance().getStorageHelper().getStoragePaths();
            // With no storage roots, run returns before sending any batch or the closing 11008
            // message.
            if (paths.size() == 0) {
                return;
            }
            {
                // list the stored folders first, dropping those without documents
                List<String> paths2 = folderSource.getFolderPaths();
                // Sorting sends the stored folders' batches in alphabetical path order.
                Collections.sort(paths2);
                for (int i = 0; i < paths2.size(); i++) {
                    String dirPath = paths2.get(i);
                    File dir = new File(dirPath);
                    File[] list = dir.listFiles(fileFilter);
                    if (list == null || list.length <= 0) {
                        folderSource.removeFolder(dirPath);
                        // After removeFolder the index is stepped back, so the loop reads position
                        // i again.
                        i--;
                        continue;
                    }
                    // Slot 0 is a header item of type 256 that names the folder by its full path;
                    // slots 1..n are the documents, with type 257. Example: a folder with 2
                    // documents yields an array of length 3.
                    FileItem[] entries = new FileItem[list.length + 1];
                    entries[0] = new FileItem();
                    entries[0].type = 256;
                    entries[0].path = dir.getPath();
                    entries[0].name = dir.getPath();
                    // t is raised before each use, so it always equals j + 1 and never overwrites
                    // the header in slot 0.
                    for (int t = 0, j = 0; j < list.length; j++) {
                        File file = list[j];
                        t++;
                        entries[t] = new FileItem();
                        entries[t].type = 257;
                        entries[t].path = file.getPath();
                        entries[t].name = file.getName();
                        entries[t].parentPath = file.getParent();
                        entries[t].date = AppUtil.formatTime(file.lastModified());
                        entries[t].size = AppFileUtil.formatFileSize(file.length());
                        entries[t].isFavorite = folderSource.containsFile(file.getPath());
                    }
                    // Checked after the batch is built, so a cancelled scan sends nothing more.
                    if (cancelled) {
                        return;
                    }
                    handler.obtainMessage(11002, entries).sendToTarget();
                }
            }

            for (String path : paths) {
                if (cancelled) {
                    return;
                }
                // Each root is walked recursively. A StackOverflowError from a very deep tree ends
                // only that root, and the next root is still scanned.
                try {
                    scanDirectory(new File(path));
                } catch (StackOverflowError e) {
                    e.printStackTrace();
                }
            }
            DebugLog.log("=================View.MSG_PDFs_STOP");

            if (cancelled) {
                return;
            }
            // Sent once after all roots finish, and only if the scan was not cancelled, to mark
            // the end of the scan.
            handler.obtainMessage(11008, null).sendToTarget();
        }

        private void scanDirectory(File dir) {
            // Folders already in folderSource were sent in the first phase of run, so they are not
            // sent again, but their subfolders are still walked.
            if (!folderSource.containsFolder(dir.getPath())) {
                File[] files = dir.listFiles(fileFilter);
                if (files != null && files.length > 0) {
                    FileItem[] entries = new FileItem[files.length + 1];
                    entries[0] = new FileItem();
                    entries[0].type = 256;
                    entries[0].path = dir.getPath();
                    entries[0].name = dir.getPath();
                    for (int t = 0, j = 0; j < files.length; j++) {
                        File file = files[j];
                        t++;
                        entries[t] = new FileItem();
                        entries[t].type = 257;
                        entries[t].path = file.getPath();
                        entries[t].parentPath = file.getParent();
                        entries[t].name = file.getName();
                        entries[t].date = AppUtil.formatTime(file.lastModified());
                        entries[t].size = AppFileUtil.formatFileSize(file.length());
                        entries[t].isFavorite = folderSource.containsFile(file.getPath());
                    }
                    // A newly found folder with documents is stored, so later scans send it in
                    // their first phase.
                    folderSource.addFolder(dir.getPath());
                    if (cancelled) {
                        return;
                    }
                    handler.obtainMessage(11002, entries).sendToTarget();
                }
            }

            // Depth-first: each subfolder is scanned fully before the next, with a cancelled check
            // before each one.
            File[] list = dir.listFiles(dirFilter);
            if (list == null || list.length == 0) {
                return;
            }

            for (File file : list) {
                if (cancelled) {
                    return;
                }
                scanDirectory(file);
            }
        }
    }
}
