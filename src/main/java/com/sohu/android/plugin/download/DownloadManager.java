/*
 * Keeps one registry of HTTP file downloads, keyed by source URL and stored through
 * DownloadTaskDatabase. It decides whether each one may start based on the current network type
 * and the task's network settings. A request comes in through enqueue, which merges it with any
 * stored task for the same URL. dispatch then applies the network rules and passes the request to
 * PluginHttpClient, which streams into a file under the chosen storage folder. The DownloadRequest
 * receives its own begin, progress, success and error callbacks and mirrors progress into a
 * ".downloadinfo" file beside the download, so a later attempt can resume with a Range header. It
 * also updates an optional notification and sends state broadcasts limited to the host package.
 */
package com.sohu.android.plugin.download;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.sohu.android.plugin.STeamerConfiguration;
import com.sohu.android.plugin.exception.STeamerException;
import com.sohu.android.plugin.helper.PluginHelper;
import com.sohu.android.plugin.internal.NetWorkMonitor;
import com.sohu.android.plugin.network.BaseHttpClient;
import com.sohu.android.plugin.network.PluginHttpClient;
import com.sohu.android.plugin.utils.FileUtils;
import com.sohu.android.plugin.utils.IOUtils;
import com.sohu.android.plugin.utils.MD5Utils;
import com.sohu.android.plugin.utils.ProcessUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Single process-wide manager that also listens for network changes, so every connectivity gain
 * restarts the pending downloads under the current rules.
 */
public class DownloadManager implements NetWorkMonitor.NetChangeListener {

    public static final String EXTRA_LOCALFILE_URL = "extra_local_file";
    public static final String EXTRA_DOWNLOAD_URL = "extra_download_url";
    public static final String EXTRA_DOWNLOAD_TASKID = "extra_download_taskid";
    public static final String EXTRA_DOWNLOAD_FILEID = "extra_download_fileid";
    public static final String EXTRA_DOWNLOAD_TOTAL = "extra_download_total";
    public static final String EXTRA_DOWNLOAD_PROGRESS = "extra_download_progress";
    public static final String EXTRA_DOWNLOAD_PERCENT = "extra_download_percent";
    public static final String EXTRA_DOWNLOAD_OUT_OF_SPACE = "extra_download_out_of_space";
    public static final String EXTRA_DOWNLOAD_ERR_CODE = "extra_download_err_code";

    /**
     * Added to a task's database id to form both its notification id and its PendingIntent request
     * code, e.g. taskId 12 gives 300000012, so each task gets its own notification slot.
     */
    public static final int NOTIFICATION_BEGIN_CODE = 300000000;

    private static DownloadManager sInstance;

    private DownloadTaskDatabase taskDatabase;
    /**
     * Every known request, idle or running, keyed by the original task.url and never by the
     * redirected realUrl; a concurrent map so resumeAllTask can remove entries through its
     * iterator.
     */
    private Map<String, DownloadRequest> downloadRequests = new ConcurrentHashMap<String, DownloadRequest>();
    /**
     * Requests currently transferring; presence here makes dispatch ignore a second start for the
     * same URL, and every end path (success, error, abort, remove) must take the entry out again
     * or the URL can never be restarted.
     */
    private Map<String, DownloadRequest> runningRequests = new HashMap<String, DownloadRequest>();
    private Context context;
    private NotificationManager notificationManager = null;
    private ConnectivityManager connectivityManager;

    /**
     * Uses the host application's context so notifications, the cache folder and broadcasts belong
     * to the host package, then rebuilds the registry from the database before any resume is
     * attempted.
     */
    private DownloadManager(Context context) {
        this.context = PluginHelper.getHostContext(context).getApplicationContext();
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        taskDatabase = DownloadTaskDatabase.getInstance(this.context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        List<DownloadTaskDatabase.DownloadTask> tasks = taskDatabase.getAllTasks();
        // Restored requests need bindManager because their callbacks, storage lookup and
        // broadcasts all go through downloadManager.
        for (DownloadTaskDatabase.DownloadTask task : tasks) {
            DownloadRequest request = new DownloadRequest(task);
            request.bindManager(this);
            downloadRequests.put(request.getUrl(), request);
        }
        // ProcessUtils must be initialised before isMainProcess is asked; processes other than the
        // main one load the registry but start no transfers here.
        ProcessUtils.init(context);
        if (ProcessUtils.isMainProcess()) {
            resumeAllTask();
        }
        NetWorkMonitor.getInstance(context).addListener(this);
    }

    /**
     * Double-checked lazy creation; only the context from the first call is used, and later
     * callers get the same instance whatever context they pass.
     */
    public static DownloadManager getDownloadManager(Context context) {
        if (sInstance == null) {
            synchronized (DownloadManager.class) {
                if (sInstance == null) {
                    sInstance = new DownloadManager(context);
                }
            }
        }

        return sInstance;
    }

    @Override
    public void onNetChanged(int netType, int rawNetType) {
        if (netType > 0) {
            cancelAllRunningTask();
            resumeAllTask();
        }
    }

    /**
     * Returns the database task id. For a URL already in the registry, the stored object stays in
     * the map and takes the new settings, so callbacks of an in-flight transfer still land on the
     * same request.
     */
    public long enqueue(DownloadRequest request) {
        DownloadRequest origin = downloadRequests.get(request.getUrl());
        if (origin != null) {
            // Example: the new request allows mobile (selected) with no network preference, the
            // current type is above 1, and the stored task was Wi-Fi only; the new task is then
            // set to NETWORK_MOBILE before it replaces the stored one.
            if (request.task.selected && request.task.allowedNetwork == DownloadRequest.NETWORK_NONE && NetWorkMonitor.getInstance(context).getNetType() > 1) {
                if (origin.task.allowedNetwork == DownloadRequest.NETWORK_WIFI) {
                    request.task.allowedNetwork = DownloadRequest.NETWORK_MOBILE;
                }
            }
            // Keeps the stored local file, row id and resolved URL so the partial file and its
            // progress sidecar are reused instead of starting over.
            request.task.localPath = origin.task.localPath;
            request.task.taskId = origin.task.taskId;
            request.task.realUrl = origin.task.realUrl;
            origin.task = request.task;
            origin.storageType = request.storageType;
            // Has no effect if a notification builder already exists for this request.
            origin.initNotification();
            taskDatabase.replaceTask(origin.task);
            dispatch(origin);
            return origin.task.taskId;
        } else {
            // The id returned below is read from the task after insertTask, so the insert is
            // expected to fill task.taskId.
            taskDatabase.insertTask(request.task);
            request.bindManager(this);
            request.initNotification();
            downloadRequests.put(request.getUrl(), request);
            dispatch(request);
            return request.task.taskId;
        }
    }

    public DownloadRequest getDownloadRequestOfUrl(String url) {
        return downloadRequests.get(url);
    }

    /**
     * Unknown ids are ignored. Clears the registry entry, the row, the data file and its sidecar,
     * and then cuts any live connection for that URL.
     */
    public void remove(long downloadId) {
        DownloadTaskDatabase.DownloadTask task = taskDatabase.getTask(downloadId);
        if (task == null) {
            return;
        }
        downloadRequests.remove(task.url);
        taskDatabase.deleteTask(task);
        if (!TextUtils.isEmpty(task.localPath)) {
            new File(task.localPath).delete();
            new File(task.localPath + ".downloadinfo").delete();
        }
        DownloadRequest request = runningRequests.remove(task.url);
        if (request != null && request.connection != null) {
            request.connection.disconnect();
        }
    }

    public void download(DownloadRequest request) {
        enqueue(request);
    }

    /**
     * Id 0 counts as no task. A Uri comes back only when the sidecar marks the file complete;
     * partial, missing or unrecorded files give null.
     */
    public Uri getUriForDownloadedFile(long id) {
        if (id == 0) {
            return null;
        }

        DownloadTaskDatabase.DownloadTask task = taskDatabase.getTask(id);
        if (task == null || TextUtils.isEmpty(task.localPath)) {
            return null;
        }

        File file = new File(task.localPath);
        DownloadProgressInfo progressInfo = getFileDownloadProgress(file);
        if (progressInfo.isComplete()) {
            return Uri.fromFile(file);
        }
        return null;
    }

    public File getDownloadedFile(long id){
        if (id == 0) {
            return null;
        }

        DownloadTaskDatabase.DownloadTask task = taskDatabase.getTask(id);
        if (task == null || TextUtils.isEmpty(task.localPath)) {
            return null;
        }

        File file = new File(task.localPath);
        DownloadProgressInfo progressInfo = getFileDownloadProgress(file);
        if (progressInfo.isComplete()) {
            return file;
        }
        return null;
    }

    /**
     * The content type is the one saved in the sidecar by the transfer, returned only for a
     * complete file.
     */
    public String getMimeTypeForDownloadedFile(long id) {
        if (id == 0) {
            return null;
        }

        DownloadTaskDatabase.DownloadTask task = taskDatabase.getTask(id);
        if (task == null || TextUtils.isEmpty(task.localPath)) {
            return null;
        }

        DownloadProgressInfo progressInfo = getFileDownloadProgress(new File(task.localPath));
        if (progressInfo.isComplete()) {
            return progressInfo.contentType;
        }
        return null;
    }

    /**
     * Iterates over a copy so the map may change while connections are being cut; clearing
     * afterwards lets dispatch start the same URLs again.
     */
    public void cancelAllRunningTask() {
        for (DownloadRequest request : new ArrayList<DownloadRequest>(runningRequests.values())) {
            request.abort();
        }
        runningRequests.clear();
    }

    /**
     * Does nothing unless the configuration allows auto-resume. An expireTime of 0 means the task
     * never expires.
     */
    public void resumeAllTask() {
        if (!STeamerConfiguration.getInstance().isAllowAutoResumeDownload()) {
            return;
        }
        boolean cleared = false;
        Iterator<Map.Entry<String, DownloadRequest>> iterator = downloadRequests.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DownloadRequest> entry = iterator.next();
            DownloadRequest request = entry.getValue();
            // Expired tasks leave the registry and lose their data file here; their rows are
            // removed in one deleteExpiredTasks call after the loop.
            if (request.task.expireTime > 0 && request.task.expireTime < System.currentTimeMillis()) {
                cleared = true;
                iterator.remove();
                if (!TextUtils.isEmpty(request.task.localPath)) {
                    new File(request.task.localPath).delete();
                }
            } else {
                // Tasks with no file yet, or whose sidecar is not complete, are dispatched;
                // dispatch may still reject them and send a failure broadcast.
                if (TextUtils.isEmpty(request.task.localPath) || !getFileDownloadProgress(new File(request.task.localPath)).isComplete()) {
                    dispatch(request);
                }
            }
        }
        if (cleared) {
            taskDatabase.deleteExpiredTasks();
        }
    }

    /**
     * Streams the request's resolved URL into its storage folder, with the request acting as
     * error, progress and success callback; any exception while setting this up is printed and the
     * request gets no callback.
     */
    private void startDownload(final DownloadRequest request, final String url) {
        try {
            URL realUrl = request.getRealURL();
            PluginHttpClient.defaultClient().STREAM(realUrl, "GET", new BaseHttpClient.FileHttpMapper(request.getStorageDir(), request) {
                @Override
                public File beforeRequest(URL url) {
                    if (request.resetProgressInfo().isComplete()) {
                        return new File(request.getStorageFilePath());
                    }
                    return null;
                }

                @Override
                public void beforeConnect(HttpURLConnection connection) {
                    request.connection = connection;
                    if (request.progressInfo.downloadedSize > 0) {
                        String localPath = request.task.localPath;
                        URL realURL = connection.getURL();
                        File file = new File(getFilePath(realURL));
                        if (!TextUtils.isEmpty(localPath) && !file.getAbsolutePath().equals(localPath)) {
                            new File(localPath).delete();
                            new File(localPath + ".downloadinfo").delete();
                        } else {
                            // Asks only for the missing tail, e.g. 4096 bytes saved gives
                            // "bytes=4096-".
                            connection.addRequestProperty("RANGE", "bytes=" + request.progressInfo.downloadedSize + "-");
                        }
                    }
                }
            }, request, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so the check and the put on runningRequests cannot interleave between two
     * dispatch calls for the same URL. Rejections go through onException with an errCode message
     * and return before anything is marked running.
     */
    synchronized private void dispatch(DownloadRequest request) {
        String url = request.getUrl();
        if (runningRequests.containsKey(url)) {
            return;//already running
        } else {
            int networkType = NetWorkMonitor.getInstance(context).getNetType();
            int allowedNetType = request.getAllowedNetType();
            // No connection at all fails with errCode:0.
            if (networkType <= 0) {
                request.onException(null, new STeamerException("errCode:0"));
                return;
            }
            boolean onlyMobile = allowedNetType == DownloadRequest.NETWORK_MOBILE;
            boolean onlyWifi = allowedNetType == DownloadRequest.NETWORK_WIFI;
            boolean both = allowedNetType == DownloadRequest.NETWORK_NONE;
            // Without consent to mobile, a task runs only with NETWORK_MOBILE on any connected
            // type or NETWORK_WIFI on type 1. For example, NETWORK_WIFI on type 2 fails with
            // errCode:1, and NETWORK_NONE fails with errCode:1 on type 2 or errCode:2 on type 1.
            if (!request.task.selected) {
                if (!onlyMobile && networkType != 1) {
                    request.onException(null, new STeamerException("errCode:1"));
                    return;
                }
                if (both) {
                    request.onException(null, new STeamerException("errCode:2"));
                    return;
                }
            } else {
                // With consent, a Wi-Fi-only task on a type above 1 first sends the
                // DOWNLOAD_MOBILE broadcast and then fails with errCode:3.
                if (onlyWifi && networkType > 1) {
                    request.sendMobileBroadcast(request.downloadManager, request.task.localPath);
                    request.onException(null, new STeamerException("errCode:3"));
                    return;
                }
                // A task with no preference is pinned to the current kind, type 1 to NETWORK_WIFI
                // and above 1 to NETWORK_MOBILE; this changes only the in-memory task, not the
                // database row.
                if (both) {
                    if (networkType == 1) {
                        request.task.allowedNetwork = DownloadRequest.NETWORK_WIFI;
                    } else if (networkType > 1) {
                        request.task.allowedNetwork = DownloadRequest.NETWORK_MOBILE;
                    }
                }
            }
            // Marked running before the transfer starts, so a dispatch arriving during
            // startDownload returns early.
            runningRequests.put(url, request);
            startDownload(request, url);
        }
    }

    /**
     * Sidecar layout is a long total size, a long downloaded size, then a UTF content type. If the
     * data file is gone, a stale sidecar is deleted and an empty result (total 0, so never
     * complete) comes back; read errors are swallowed and leave whatever fields were read.
     */
    public static DownloadProgressInfo getFileDownloadProgress(File file) {
        DownloadProgressInfo result = new DownloadProgressInfo();
        DataInputStream in = null;
        try {
            File configFile = new File(file.getAbsolutePath() + ".downloadinfo");
            if (!file.exists()) {
                configFile.delete();
                return result;
            }
            if (configFile.exists()) {
                in = new DataInputStream(new FileInputStream(configFile));
                result.totalSize = in.readLong();
                result.downloadedSize = in.readLong();
                result.contentType = in.readUTF();
            }
        } catch (Exception e) {

        } finally {
            IOUtils.closeQuietly(in);
        }

        return result;
    }

    /**
     * Rewrites the whole sidecar in the same layout that getFileDownloadProgress reads; an empty
     * path or null info writes nothing, and write errors are swallowed.
     */
    public static void setFileDownloadProgress(String filePath, DownloadProgressInfo progressInfo) {
        if (TextUtils.isEmpty(filePath) || progressInfo == null) return;
        File configFile = new File(filePath + ".downloadinfo");
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(configFile));
            out.writeLong(progressInfo.totalSize);
            out.writeLong(progressInfo.downloadedSize);
            out.writeUTF(progressInfo.contentType);
        } catch (Exception e) {
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    public static class DownloadProgressInfo {
        public long totalSize;
        public long downloadedSize;
        public String contentType;

        /**
         * A total of 0 means the size was never recorded, so 0 of 0 is not complete; 100 of 100 is
         * complete and 50 of 100 is not.
         */
        public boolean isComplete() {
            if (totalSize == 0) {
                return false;
            }
            return totalSize == downloadedSize;
        }
    }

    public interface DownloadListener {
        public void onDownloadSuccess(DownloadManager manager, File file);
    }

    /**
     * Wraps one persisted task plus runtime state (connection, progress, notification) and
     * receives its own HTTP callbacks. Equality and hash use task.url, matching the registry key.
     */
    public static class DownloadRequest implements BaseHttpClient.HttpErrorCallBack,
            BaseHttpClient.HttpProgressCallBack, BaseHttpClient.HttpSuccessCallBack<File> {
        /**
         * Used as bit flags: getStorageDir tests storageType & STORAGE_EXTERNAL, so STORAGE_AUTO
         * (3) includes the external bit and STORAGE_INTERNAL (2) does not.
         */
        public static final int STORAGE_AUTO = 3;//which is auto selected
        public static final int STORAGE_EXTERNAL = 1;//SD card
        public static final int STORAGE_INTERNAL = 2;//Internal flash
        public static final int NETWORK_MOBILE = 1;
        public static final int NETWORK_WIFI = 2;
        /**
         * dispatch treats NETWORK_NONE as no stated preference and may replace it with the current
         * network kind.
         */
        public static final int NETWORK_NONE = 3;
        private DownloadManager downloadManager;
        private DownloadTaskDatabase.DownloadTask task;
        private Notification.Builder notificationBuilder = null;
        private HttpURLConnection connection;
        /**
         * Filled by beforeRequest through resetProgressInfo before the transfer, and updated in
         * place by the callbacks.
         */
        private DownloadProgressInfo progressInfo;
        /**
         * Counts onProgress calls so the sidecar is written only on every tenth call.
         */
        private int progressCounter;
        private long fileSize;
        /**
         * Empty until getStorageDir first picks a folder; afterwards the choice is fixed for this
         * request's lifetime.
         */
        private String storageDir = "";
        private int storageType = STORAGE_AUTO;
        private String fileName;
        /**
         * True between onBegin and the response or exception; initNotification uses it to pick the
         * progress layout.
         */
        private boolean downloading;

        public DownloadRequest(String url) {
            task = new DownloadTaskDatabase.DownloadTask();
            task.url = url;
            task.createTime = System.currentTimeMillis();
        }

        /**
         * Used for tasks restored from the database; storageType keeps its STORAGE_AUTO default.
         */
        private DownloadRequest(DownloadTaskDatabase.DownloadTask task) {
            this.task = task;
        }

        public DownloadRequest(Bundle data) {
            this.task = new DownloadTaskDatabase.DownloadTask(data);
            // A Bundle without STORAGE_TYPE reads as 0, which falls back to STORAGE_AUTO.
            this.storageType = data.getInt("STORAGE_TYPE");
            if (storageType == 0) {
                storageType = STORAGE_AUTO;
            }
        }

        /**
         * Always rereads the sidecar, unlike getProgressInfo, which reads it only once; both use
         * the path derived from the resolved URL.
         */
        public DownloadProgressInfo resetProgressInfo() {
            DownloadProgressInfo progressInfo = getFileDownloadProgress(new File(getStorageFilePath()));
            this.progressInfo = progressInfo;
            return progressInfo;
        }

        public DownloadProgressInfo getProgressInfo() {
            if (progressInfo == null) {
                progressInfo = getFileDownloadProgress(new File(getStorageFilePath()));
            }
            return progressInfo;
        }

        /**
         * Must be called before anything that touches downloadManager: notifications, storage
         * lookup or broadcasts.
         */
        DownloadRequest bindManager(DownloadManager manager) {
            downloadManager = manager;
            return this;
        }

        /**
         * Stored as task.selected, which dispatch reads as consent to download over mobile data.
         */
        public DownloadRequest setUsingMobile(boolean allow) {
            task.selected = allow;
            return this;
        }

        public DownloadRequest setAllowedNetType(int netType) {
            task.allowedNetwork = netType;
            return this;
        }

        public DownloadRequest setShowInNotification(boolean allow) {
            task.showProgress = allow ? 1 : 0;
            return this;
        }

        /**
         * Creates the notification only once and only if the task asked for one. While
         * downloading, it shows a percentage, e.g. 25 of 100 bytes gives 25; otherwise it shows a
         * fixed title with the done icon.
         */
        public void initNotification() {
            if (this.notificationBuilder != null) {
                return;
            }
            if (!shouldShowInNotification()) {
                return;
            }
            notificationBuilder = new Notification.Builder(downloadManager.context);
            notificationBuilder.setContentText(getRealURL().getHost());
            if (downloading) {
                notificationBuilder.setContentTitle(fileName);
                notificationBuilder.setProgress(100, (int) (progressInfo.downloadedSize * 1.0 / progressInfo.totalSize * 100), false);
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            } else {
                notificationBuilder.setContentTitle("准备下载");
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            }
            Intent intent = new Intent("com.sohu.plugin.action.DOWNLOAD_CLICK");
            intent.putExtra(EXTRA_DOWNLOAD_URL, task.url);
            // Unlike the other broadcasts, the click intent puts fileId, not taskId, under
            // EXTRA_DOWNLOAD_TASKID.
            intent.putExtra(EXTRA_DOWNLOAD_TASKID, task.fileId);
            // The request code equals the notification id, so each task keeps its own
            // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
            notificationBuilder.setContentIntent(PendingIntent.getBroadcast(downloadManager.context, (int) (NOTIFICATION_BEGIN_CODE + task.taskId), intent, PendingIntent.FLAG_UPDATE_CURRENT));
            downloadManager.notificationManager.notify(getNotificationId(), notificationBuilder.getNotification());
        }

        public DownloadRequest setStorageType(int type) {
            storageType = type;
            return this;
        }

        /**
         * Sets fileId; the database taskId is not touched here.
         */
        public DownloadRequest setTaskId(long id) {
            task.fileId = id;
            return this;
        }

        public DownloadRequest setMd5(String md5) {
            task.md5 = md5;
            return this;
        }

        public DownloadRequest setTag(String tag) {
            task.tag = tag;
            return this;
        }

        public DownloadRequest setFileSize(long size) {
            this.fileSize = size;
            return this;
        }

        public long getFileSize() {
            return fileSize;
        }

        public int getStorageType() {
            return storageType;
        }

        public boolean isShowingNotification() {
            return notificationBuilder != null;
        }

        public boolean shouldShowInNotification() {
            return task.showProgress != 0;
        }

        public long getTaskId() {
            return task.taskId;
        }

        public String getContentType() {
            return progressInfo == null ? null : progressInfo.contentType;
        }

        public int getAllowedNetType() {
            return task.allowedNetwork;
        }

        public String getMd5() {
            return task.md5;
        }

        public String getTag() {
            return task.tag;
        }

        public DownloadRequest setUrl(String url) {
            task.url = url;
            return this;
        }

        /**
         * Cuts only the connection; removal from runningRequests is left to the caller or the
         * resulting callbacks.
         */
        public void abort() {
            if (connection != null) {
                connection.disconnect();
            }
        }

        /**
         * All broadcasts are limited to the host package, and a non-empty tag becomes the intent
         * data so receivers can filter on it.
         */
        void sendMobileBroadcast(DownloadManager manager, String localPath) {
            Intent intent = new Intent("com.sohu.plugin.action.DOWNLOAD_MOBILE");
            intent.putExtra(EXTRA_LOCALFILE_URL, localPath);
            intent.putExtra(EXTRA_DOWNLOAD_URL, task.url);
            intent.putExtra(EXTRA_DOWNLOAD_TASKID, task.taskId);
            intent.putExtra(EXTRA_DOWNLOAD_FILEID, task.fileId);
            intent.putExtra(EXTRA_DOWNLOAD_OUT_OF_SPACE, true);
            intent.setPackage(downloadManager.context.getPackageName());
            if (!TextUtils.isEmpty(task.tag)) {
                intent.setData(Uri.parse(task.tag));
            }
            downloadManager.context.sendBroadcast(intent);
        }

        /**
         * Uses the same DOWNLOAD_FAILED action as other failures, told apart by errCode:4 and the
         * out-of-space flag.
         */
        void sendOutOfSpaceBroadcast(DownloadManager manager, String localPath) {
            Intent intent = new Intent("com.sohu.plugin.action.DOWNLOAD_FAILED");
            intent.putExtra(EXTRA_LOCALFILE_URL, localPath);
            intent.putExtra(EXTRA_DOWNLOAD_URL, task.url);
            intent.putExtra(EXTRA_DOWNLOAD_TASKID, task.taskId);
            intent.putExtra(EXTRA_DOWNLOAD_FILEID, task.fileId);
            intent.putExtra(EXTRA_DOWNLOAD_OUT_OF_SPACE, true);
            intent.putExtra(EXTRA_DOWNLOAD_ERR_CODE, "errCode:4");
            intent.setPackage(downloadManager.context.getPackageName());
            if (!TextUtils.isEmpty(task.tag)) {
                intent.setData(Uri.parse(task.tag));
            }
            downloadManager.context.sendBroadcast(intent);
        }

        void sendFailedBroadcast(DownloadManager manager, String localPath, String errCode) {
            Intent intent = new Intent("com.sohu.plugin.action.DOWNLOAD_FAILED");
            intent.putExtra(EXTRA_LOCALFILE_URL, localPath);
            intent.putExtra(EXTRA_DOWNLOAD_URL, task.url);
            intent.putExtra(EXTRA_DOWNLOAD_TASKID, task.taskId);
            intent.putExtra(EXTRA_DOWNLOAD_FILEID, task.fileId);
            intent.putExtra(EXTRA_DOWNLOAD_ERR_CODE, errCode);
            intent.setPackage(downloadManager.context.getPackageName());
            if (!TextUtils.isEmpty(task.tag)) {
                intent.setData(Uri.parse(task.tag));
            }
            downloadManager.context.sendBroadcast(intent);
        }

        void sendSuccessBroadcast(DownloadManager manager, File file) {
            Intent intent = new Intent("com.sohu.plugin.action.DOWNLOAD_SUCCESS");
            intent.putExtra(EXTRA_LOCALFILE_URL, file.getAbsolutePath());
            intent.putExtra(EXTRA_DOWNLOAD_URL, task.url);
            intent.putExtra(EXTRA_DOWNLOAD_TASKID, task.taskId);
            intent.putExtra(EXTRA_DOWNLOAD_FILEID, task.fileId);
            intent.setPackage(downloadManager.context.getPackageName());
            if (!TextUtils.isEmpty(task.tag)) {
                intent.setData(Uri.parse(task.tag));
            }
            downloadManager.context.sendBroadcast(intent);
            if (isShowingNotification()) {
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (TextUtils.isEmpty(progressInfo.contentType) || progressInfo.contentType.equalsIgnoreCase("application/octet-stream")) {
                    if (file.getAbsolutePath().endsWith(".apk")) {
                        openIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    } else {
                        openIntent.setDataAndType(Uri.fromFile(file), "*/*");
                    }
                } else {
                    openIntent.setDataAndType(Uri.fromFile(file), progressInfo.contentType);
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(downloadManager.context, 0, openIntent, 0);
                notificationBuilder.setContentTitle(file.getName());
                notificationBuilder.setContentText("下载已完成");
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                downloadManager.notificationManager.notify(getNotificationId(), notificationBuilder.getNotification());
                // Dropping the builder lets a later enqueue of the same URL build a fresh
                // notification through initNotification.
                notificationBuilder = null;
            }
            downloadManager.runningRequests.remove(getUrl());
        }

        private int getNotificationId() {
            return (int) (NOTIFICATION_BEGIN_CODE + task.taskId);
        }

        /**
         * Prefers realUrl, recorded in onBegin from the URL that actually served the data, over
         * the original URL; a malformed string yields null.
         */
        public URL getRealURL() {
            String realUrl = TextUtils.isEmpty(task.realUrl) ? task.url : task.realUrl;
            URL result = null;
            try {
                result = new URL(realUrl);
            } catch (MalformedURLException e) {

            }
            return result;
        }

        public String getUrl() {
            return task.url;
        }

        /**
         * External storage is chosen only if the host package may write there, the external bit is
         * set, media is mounted and free space is above 0; otherwise the app cache folder is used.
         * Either way the result is cached.
         */
        public String getStorageDir() {
            if (!TextUtils.isEmpty(storageDir))
                return storageDir;
            if (hasWriteStoragePermission(downloadManager.context) && (storageType & STORAGE_EXTERNAL) != 0 && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && FileUtils.getExternalAvailableSpace() > 0) {
                storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".SohuPluginCache";
            } else {
                storageDir = downloadManager.context.getCacheDir().getAbsolutePath() + File.separator + ".SohuPluginCache";
            }
            return storageDir;
        }

        /**
         * Checks the host package's permission, since files are written under the host's context.
         */
        private boolean hasWriteStoragePermission(Context context) {
            PackageManager pm = context.getPackageManager();
            String packageName = PluginHelper.getHostPackageName(context);
            int result = pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, packageName);
            return result == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Mirrors the URL into the storage folder, dropping the query. For example, folder D, host
         * h and path /a/../b.apk give D/h/a/b.apk.
         */
        public String getStorageFilePath() {
            URL url = getRealURL();
            StringBuilder path = new StringBuilder(getStorageDir());
            appendPathSegments(path, url.getHost());
            appendPathSegments(path, url.getPath());
            return path.toString();
        }

        /**
         * Empty, "." and ".." segments are dropped, not resolved, so a URL path can never climb
         * out of the storage folder.
         */
        private static void appendPathSegments(StringBuilder builder, String path) {
            if (path == null) {
                return;
            }
            for (String segment : path.split("/")) {
                if (segment.length() == 0 || ".".equals(segment) || "..".equals(segment)) {
                    continue;
                }
                builder.append(File.separator).append(segment);
            }
        }

        public long getExpTime() {
            return task.expireTime;
        }

        /**
         * Stores an absolute deadline from now; a period of 0 or less means 30 days,
         * 30*24*3600*1000L = 2,592,000,000 ms, with the long suffix keeping the product out of int
         * overflow.
         */
        public DownloadRequest setExpTime(long expiredPeriod) {
            if (expiredPeriod <= 0) {
                expiredPeriod = 30 * 24 * 3600 * 1000L;
            }
            task.expireTime = System.currentTimeMillis() + expiredPeriod;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof DownloadRequest) {
                DownloadRequest another = (DownloadRequest) o;
                return this.task.url.equals(another.getUrl());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return this.task.url.hashCode();
        }

        @Override
        public void onException(URL url, Exception exception) {
            if (exception != null) {
                exception.printStackTrace();
            }
            if (exception instanceof BaseHttpClient.HttpCodeException) {
                String localPath = task.localPath;
                if (!TextUtils.isEmpty(localPath)) {
                    new File(localPath).delete();
                    new File(localPath + ".downloadinfo").delete();
                }
            }
            connection = null;
            downloading = false;
            if (isShowingNotification()) {
                notificationBuilder.setContentText("下载已暂停");
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                downloadManager.notificationManager.notify(getNotificationId(), notificationBuilder.getNotification());
            }
            // Saves the latest progress so a later dispatch can resume; a null progressInfo, as
            // after an early rejection, writes nothing.
            setFileDownloadProgress(task.localPath, progressInfo);
            downloadManager.runningRequests.remove(getUrl());
            if (exception instanceof BaseHttpClient.OutOfFreeSpaceException) {
                sendOutOfSpaceBroadcast(downloadManager, task.localPath);
            } else {
                sendFailedBroadcast(downloadManager, task.localPath, exception.getMessage());
            }
        }

        @Override
        public void onResponse(URL url, File file) {
            connection = null;
            downloading = false;
            if (file == null) {
                sendFailedBroadcast(downloadManager, null, "errCode:5");
                return;
            }
            if (!TextUtils.isEmpty(task.md5)) {
                String md5 = null;
                try {
                    md5 = MD5Utils.md5File(file);
                } catch (Exception e) {
                }
                if (!task.md5.equalsIgnoreCase(md5)) {
                    sendFailedBroadcast(downloadManager, file.getAbsolutePath(), "errCode:6");
                    progressInfo.downloadedSize = 0;
                    progressInfo.totalSize = 0;
                    progressInfo.contentType = "";
                    DownloadManager.setFileDownloadProgress(task.localPath, progressInfo);
                    downloadManager.runningRequests.remove(getUrl());
                    file.delete();
                    return;
                }
            }
            // A file served straight from beforeRequest may not have passed through onBegin, so
            // its path is recorded here if none is stored.
            if (TextUtils.isEmpty(task.localPath)) {
                task.localPath = file.getAbsolutePath();
                downloadManager.taskDatabase.replaceTask(task);
            }
            fileName = file.getName();
            setFileDownloadProgress(task.localPath, progressInfo);
            sendSuccessBroadcast(downloadManager, file);
        }

        @Override
        public void onBegin(URL url, File file, String contentType) {
            progressInfo.contentType = contentType;
            downloading = true;
            String localFile = file.getAbsolutePath();
            String realUrl = url.toString();
            if (!localFile.equals(task.localPath) || !realUrl.equals(task.realUrl)) {
                task.localPath = localFile;
                task.realUrl = realUrl;
                downloadManager.taskDatabase.replaceTask(task);
            }
            this.fileName = file.getName();

            if (isShowingNotification()) {
                notificationBuilder.setContentTitle(fileName);
                notificationBuilder.setContentText(url.getHost());
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
                if (Build.VERSION.SDK_INT >= 14) {
                    // setProgress is only called from API level 14 up.
                    notificationBuilder.setProgress(100, 0, false);
                }
                downloadManager.notificationManager.notify(getNotificationId(), notificationBuilder.getNotification());
            }
            Intent intent = new Intent("com.sohu.plugin.action.DOWNLOAD_START");
            intent.putExtra(EXTRA_DOWNLOAD_URL, task.url);
            intent.putExtra(EXTRA_DOWNLOAD_TASKID, task.taskId);
            intent.putExtra(EXTRA_DOWNLOAD_FILEID, task.fileId);
            intent.setPackage(downloadManager.context.getPackageName());
            if (!TextUtils.isEmpty(task.tag)) {
                intent.setData(Uri.parse(task.tag));
            }
            downloadManager.context.sendBroadcast(intent);
        }

        @Override
        public void onProgress(long total, long progress) {
            progressInfo.downloadedSize = progress;
            progressInfo.totalSize = total;
            progressCounter++;
            if (progressCounter == 10) {
                progressCounter = 0;
                setFileDownloadProgress(task.localPath, progressInfo);
            }
            if (isShowingNotification()) {
                notificationBuilder.setContentTitle(fileName);
                notificationBuilder.setProgress(100, (int) (progress * 1.0 / total * 100), false);
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
                downloadManager.notificationManager.notify(getNotificationId(), notificationBuilder.getNotification());
            }
            Intent intent = new Intent("com.sohu.plugin.action.DOWNLOAD_PROGRESS");
            intent.putExtra(EXTRA_DOWNLOAD_URL, task.url);
            intent.putExtra(EXTRA_DOWNLOAD_PERCENT, (int) (progress * 1.0 / total * 100));
            intent.putExtra(EXTRA_DOWNLOAD_TOTAL, total);
            intent.putExtra(EXTRA_DOWNLOAD_PROGRESS, progress);
            intent.putExtra(EXTRA_DOWNLOAD_TASKID, task.taskId);
            intent.putExtra(EXTRA_DOWNLOAD_FILEID, task.fileId);
            intent.setPackage(downloadManager.context.getPackageName());
            if (!TextUtils.isEmpty(task.tag)) {
                intent.setData(Uri.parse(task.tag));
            }
            downloadManager.context.sendBroadcast(intent);
        }
    }
}
