/*
 * Produces small first-page thumbnails for PDF and OFD files through a two-level cache: a map of
 * weak references in memory and PNG files in a cache folder on disk. A miss in both queues a
 * ThumbnailTask and returns null, and the caller gets the result through its ThumbnailCallback.
 * Tasks run one at a time: runNextTask hands the head of the queue to the app's thread manager and
 * sets running, and each task posts message 1 to a main-looper handler that clears running and
 * starts the next. Paths that fail to render are remembered and skipped until retryLoad.
 */
package com.ralderia.view.filebrowser.list;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppNativeUtil;
import com.ralderia.config.ModuleRegistry;
import com.ralderia.view.filebrowser.ThumbnailCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ThumbnailLoader {
    private ThumbnailLoader() {

    }

    /**
     * Runs on the main thread; message 1 is the only one handled, and it marks the current task as
     * finished.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                running = false;
                runNextTask();
            }
        }
    };

    class ThumbnailDiskCache {
        private boolean trimCache(File dir) {
            File[] files = dir.listFiles();
            if (null == files) {
                return true;
            }
            // Trimming starts above 2 MB (2,097,152 bytes) and removes (int)(0.4 × n + 1) of the n
            // entries, oldest first; e.g. 10 entries give (int)(4.0 + 1) = 5 removals. Entries
            // without ".cache" in the name are counted but kept.
            long sizes = AppFileUtil.getFolderSize(dir.getPath());
            if (sizes > 1024 * 1024 * 2)// 大于两兆
            {
                int removeFactor = (int) ((0.4 * files.length) + 1);
                // 先进行按修改时间排序，按从老到新的顺序
                try {
                    // Sorts by last-modified time, oldest first. loadBitmap touches a file on
                    // every hit, so recently shown thumbnails survive a trim.
                    Arrays.sort(files, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            if (o1 instanceof File && o2 instanceof File) {
                                File obj1 = (File) o1;
                                File obj2 = (File) o2;
                                if (obj1.lastModified() > obj2.lastModified()) {
                                    return 1;
                                }
                                if (obj1.lastModified() < obj2.lastModified()) {
                                    return -1;
                                } else {
                                    return 0;
                                }
                            } else {
                                throw new IllegalArgumentException();
                            }
                        }
                    });
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                for (int i = 0; i < removeFactor; i++) {
                    if (files[i].getName().contains(".cache"))
                        files[i].delete();
                }
            }

            return true;
        }

        public Bitmap loadBitmap(String path) {
            if (path == null || "".equals(path)) {
                return null;
            }

            File dir = getCacheDir();
            File file = new File(dir, toFileName(path));

            // A cache file that cannot be decoded is deleted, so the thumbnail is rendered again
            // on a later request.
            if (file.exists()) {
                Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
                if (bmp != null) {
                    touchFile(file);// 读文件后更新修改时间
                    return bmp;
                } else {
                    file.delete();
                }
            }

            return null;
        }

        public void saveBitmap(Bitmap bmp, String path) {
            if (bmp == null) {
                return;
            }
            if (path == null || "".equals(path)) {
                return;
            }

            File dir = getCacheDir();
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // The folder is trimmed before the new file is written when it is already over 2 MB.
            long size = AppFileUtil.getFolderSize(dir.getPath());
            if (size > 1024 * 1024 * 2)// 大于两兆
            {
                trimCache(dir);
            }
            File file = new File(dir, toFileName(path));
            try {
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                // PNG is lossless, so the quality argument has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void deleteBitmap(String path) {
            File dir = getCacheDir();
            File file = new File(dir, toFileName(path));
            if (file.exists()) {
                file.delete();
            }
        }

        private void touchFile(File file) {
            file.setLastModified(System.currentTimeMillis());
        }

        /**
         * Path separators are stripped and a suffix is added, e.g. "/sdcard/doc/a.pdf" becomes
         * "sdcarddoca.pdf.cache".
         */
        private String toFileName(String path) {
            return path.replace(File.separator, "") + ".cache";
        }

        private File getCacheDir() {
            return new File(AppCore.getInstance().getStorageHelper().getCachePath(), "FMThumbnailCache");
        }
    }

    class ThumbnailTask implements Runnable {
        private String path;
        private ThumbnailCallback callback;

        public ThumbnailTask(String path, ThumbnailCallback cb) {
            this.path = path;
            callback = cb;
        }

        @Override
        public void run() {
            boolean success = false;
            Bitmap bmp = null;
            try {
                // The thumbnail is always 38 × 44 dp, rendered in RGB_565 with no alpha. An
                // OutOfMemoryError while allocating or drawing counts as a failure.
                bmp = Bitmap.createBitmap(dpToPx(38), dpToPx(44), Bitmap.Config.RGB_565);

                int type = 1;

                // Files ending in .ofd, ignoring case, are drawn with type 3 and all others with
                // type 1. A return code of 0 means the page was drawn.
                if (this.path.toLowerCase().endsWith(".ofd")) {
                    type = 3;
                }

                int retCode = AppNativeUtil.drawPageEx(type, path, 0, bmp,
                        new Point(0, 0), new Point(dpToPx(38), dpToPx(44)), 0);
                success = (retCode == 0);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            // On success the bitmap goes to disk and to the memory cache. On failure the path is
            // marked failed and any cached copy is removed, so loadThumbnail returns null for it
            // until retryLoad.
            if (success) {
                diskCache.saveBitmap(bmp, path);
                bitmapCache.put(path, new WeakReference<Bitmap>(bmp));
            } else {
                failedPaths.add(path);
                diskCache.deleteBitmap(path);
                bitmapCache.remove(path);
                if (bmp != null) {
                    bmp.recycle();
                }
            }
            if (callback != null) {
                callback.onThumbnailLoaded(success, path);
            }
            // Posted last, after the callback, so the next task starts only once this one has
            // fully finished.
            handler.sendEmptyMessage(1);
        }

        @Override
        public boolean equals(Object o) {
            // Two tasks are equal when they share the same callback instance and their paths are
            // equal ignoring case; enqueueTask relies on this to skip duplicates. A task with a
            // null path or callback never equals another task.
            if (this == o) return true;
            if (o == null || !(o instanceof ThumbnailTask)) return false;
            ThumbnailTask task = (ThumbnailTask) o;
            if (task.path == null || task.callback == null) return false;
            if (task.callback != callback)
                return false;
            return task.path.equalsIgnoreCase(path);
        }
    }

    private ThumbnailDiskCache diskCache = new ThumbnailDiskCache();
    // keyed by file path
    private Map<String, WeakReference<Bitmap>> bitmapCache = new ConcurrentHashMap<String, WeakReference<Bitmap>>();
    /**
     * Pending tasks in request order; runNextTask takes index 0.
     */
    private Vector<ThumbnailTask> taskQueue = new Vector<ThumbnailTask>();

    private Set<String> failedPaths = new HashSet<String>(10);

    private boolean running;

    private boolean suspended;

    /**
     * Synchronized together with retryLoad and runNextTask, so the queue and the running flag
     * change under one lock. It returns a bitmap at once on a cache hit; otherwise it returns null
     * and the callback is notified later.
     */
    public synchronized Bitmap loadThumbnail(String path, ThumbnailCallback callback) {
        if (path == null || path.length() == 0 || !ModuleRegistry.isPdfOrOfd(path))
            return null;

        // if failed previously, return null
        if (failedPaths.contains(path))
            return null;

        Bitmap bitmap = null;

        // query from memory cache
        WeakReference<Bitmap> wRef = bitmapCache.get(path);
        if (wRef != null) {
            bitmap = wRef.get();
        }
        if (bitmap != null) {
            return bitmap;
        }

        // query from disk cache
        bitmap = diskCache.loadBitmap(path);
        // A disk hit is promoted into the memory cache for the next lookup.
        if (bitmap != null) {
            bitmapCache.put(path, new WeakReference<Bitmap>(bitmap));
            return bitmap;
        }

        // submit task to load from file
        enqueueTask(path, callback);
        runNextTask();
        return bitmap;
    }

    private void enqueueTask(String path, ThumbnailCallback callback) {
        ThumbnailTask task = new ThumbnailTask(path, callback);
        if (!taskQueue.contains(task))
            taskQueue.add(task);
    }

    public synchronized void retryLoad(String path, ThumbnailCallback callback) {
        failedPaths.remove(path);
        enqueueTask(path, callback);
        runNextTask();
    }

    public synchronized void runNextTask() {
        // Only one task runs at a time: while running is set, further calls return and the handler
        // starts the next task.
        if (running)
            return;

        if (suspended) {
            return;
        }

        if (taskQueue.size() > 0) {
            running = true;
            ThumbnailTask task = taskQueue.remove(0);
            if (task != null)
                AppCore.getInstance().getThreadManager().execute(task);
        }
    }

    private int dpToPx(int dp) {
        return AppCore.getInstance().getDisplay().dpToPx(dp);
    }

    private static class InstanceHolder {
        /**
         * Created when getInstance is first called, through class initialisation of the holder.
         */
        private static ThumbnailLoader instance = new ThumbnailLoader();
    }

    public static ThumbnailLoader getInstance() {
        return InstanceHolder.instance;
    }
}
