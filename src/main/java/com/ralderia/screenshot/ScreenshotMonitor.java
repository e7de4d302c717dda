/*
 * Detects new screenshots by watching external images in MediaStore and passes matching file paths
 * to one listener. A single shared instance comes from getInstance. startMonitoring registers an
 * observer that, on each change, reads the newest image, filters it by age, path keywords and size
 * against the screen, and skips a repeat of the last reported path. stopMonitoring unregisters the
 * observer. The listener is read only when a screenshot is reported, so setListener can be called
 * at any time.
 */
package com.ralderia.screenshot;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class ScreenshotMonitor {

    // ScreenshotListener 接口，用于在截图时回调
    private ScreenshotListener listener;

    /**
     * Saved by startMonitoring and used both for the observer's queries and for unregistering in
     * stopMonitoring.
     */
    private Context context;
    private ContentObserver observer;
    /**
     * One file can cause several change notifications; remembering the last reported path limits
     * it to one callback.
     */
    private String lastScreenshotPath;
    private static ScreenshotMonitor instance = null;

    private boolean enabled = true;
    private boolean active = true;

    /**
     * Held as a string so onChange can match by substring, which also accepts URIs of single items
     * under the collection.
     */
    private static final String imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
    /**
     * The order matters: onChange reads date by index 1, path by index 2, width by index 3 and
     * height by index 4.
     */
    private static final String[] projection = {
            "_display_name",
            "date_added", // 时间
            "_data", //路径
            "width", // 宽
            "height" // 高
    };

    // 截图检测关键字
    private static final String[] screenshotKeywords = {
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap",
            "截图", "截屏"
    };

    public void setListener(ScreenshotListener listener) {
        this.listener = listener;
    }

    private ScreenshotMonitor() {
    }

    /**
     * The class lock makes sure concurrent first calls create only one instance.
     */
    public static ScreenshotMonitor getInstance() {
        synchronized (ScreenshotMonitor.class) {
            if (instance == null) {
                instance = new ScreenshotMonitor();
            }
        }
        return instance;
    }

    /**
     * Must run before stopMonitoring, which depends on the context and observer stored here.
     */
    public void startMonitoring(Context context) {
        this.context = context;

        observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Ignores changes outside the external image collection.
                if (!uri.toString().contains(imageUri)) {
                    return;
                }

                requestStoragePermission(ScreenshotMonitor.this.context);  // 请求存储权限

                Cursor cursor = null;
                try {
                    // Sorting by date_added in descending order puts the newest image first, and
                    // only that row is examined.
                    cursor = ScreenshotMonitor.this.context.getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection, null, null,
                            MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");

                    if (cursor != null && cursor.moveToFirst()) {
                        String path = cursor.getString(cursor.getColumnIndex(projection[2]));
                        long dateAdded = cursor.getLong(cursor.getColumnIndex(projection[1]));
                        int width = cursor.getInt(cursor.getColumnIndex(projection[3]));
                        int height = cursor.getInt(cursor.getColumnIndex(projection[4]));

                        if (isScreenshotCandidate(path, dateAdded, width, height)
                                && !path.equals(lastScreenshotPath)) {
                            lastScreenshotPath = path;
                            notifyScreenshot(path); // 通知截图事件
                        }

                        // Logs the newest row on every change, whether or not it was reported.
                        Log.d("@@@@-ScreenshotMonitor-", "path: " + path + "dateAdded: " + dateAdded);
                    }
                } catch (Exception e) {
                    // ignored
                } finally {
                    if (cursor != null) {
                        cursor.close(); // 关闭游标，释放资源
                    }
                }
            }

        };

        context.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer
        );
    }

    /**
     * Does nothing if monitoring never started or was already stopped, because observer is
     * cleared.
     */
    public void stopMonitoring() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    // 请求存储读取权限（适用于 Android 6.0 及以上）

    private void requestStoragePermission(Context context) {
        // Asks only on API 23 and above, when the permission is not granted and the context is an
        // Activity. The request is not awaited, so the query that follows runs either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED && context instanceof Activity) {
                // 请求读取存储权限
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }
    }
    /**
     * 判断是否是最近的屏幕截图
     */
    private boolean isScreenshotCandidate(String path, long dateAdded, int width, int height) {
        // All three tests must pass: recent, keyword in the path, and size that fits the screen.
        if (!isRecent(dateAdded)) {
            return false;
        }
        if (!hasScreenshotKeyword(path)) {
            return false;
        }
        return fitsScreenSize(width, height);
    }

    private boolean isRecent(long dateAdded) {
        long nowInSeconds = System.currentTimeMillis() / 1000;
        // date_added is in seconds, so the current time is converted to seconds. For example, an
        // image added at 1000 passes at 1008 (a gap of 8) but fails at 1011.
        return nowInSeconds - dateAdded <= 10;
    }

    private boolean hasScreenshotKeyword(String path) {
        // The keyword list is all lowercase, so lowercasing the path lets "Screenshot_1.png" match
        // "screenshot".
        String lowerCasePath = path.toLowerCase();
        for (String keyword : screenshotKeywords) {
            if (lowerCasePath.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private boolean fitsScreenSize(int width, int height) {
        Point screenSize = com.ralderia.app.AppCore.getInstance().getDisplay().getScreenSize();
        // Either orientation is accepted. For example, on a 1080x2340 screen, a 2340x1080 image
        // fails the first test but passes the second.
        return (width <= screenSize.x && height <= screenSize.y) ||
                (height <= screenSize.x && width <= screenSize.y);
    }

    /**
     * 通知截图事件
     *
     * @param filePath
     */
    private void notifyScreenshot(String filePath) {
        // With no listener set, the path has already been saved as lastScreenshotPath, so that
        // image is never reported later.
        if (listener != null) {
            listener.onScreenshot(filePath);
        }
    }

}
