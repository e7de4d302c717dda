/*
 * Downloads an APK from a URL passed in the start intent, shows its progress in an ongoing custom
 * notification and opens the system installer when the download completes. onStartCommand empties
 * the download directory and starts a PrepareThread, which picks the file name and posts message 0
 * to the handler. The handler then starts a DownloadThread on the xUtils HTTP client and shows the
 * notification. Download callbacks post codes 1, 2, 3 and -1 back to the same handler, which
 * clears the notification and stops the service. The static notification field marks a download in
 * progress and is checked before any new start, while UpdateReceiver handles the notification's
 * cancel button and an exit broadcast.
 */
package com.ralderia.apk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.statistic.Statistics;
import com.readdle.PDFExpert5.R;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

public class ApkUpdateService extends Service
{
    private String url;
    
    /**
     * Static, so it outlives a single service instance; non-null means a download notification has
     * been shown and not cleared, and both onStartCommand and handler case 0 refuse a second
     * download while it is set.
     */
    public static Notification notification;

    /**
     * Assigned only in showDownloadNotification, so it stays null until message 0 has been
     * handled; case 1 and onDestroy check for null, the other users do not.
     */
    private NotificationManager notificationManager;

    private RemoteViews remoteViews;

    // In the app's own files from SDK 24 (the installer reads it through the file provider), where no other app can replace it
    public final static String DOWNLOAD_DIR = (Build.VERSION.SDK_INT >= 24 ? AppFileUtil.getAppFilesDir() : Environment.getExternalStorageDirectory().getAbsolutePath()) + "/ZalteroApk/";

    /**
     * Set by PrepareThread, then read by DownloadThread to build the save path and by handler case
     * 3 to locate the file to install; both must see the same value.
     */
    private String fileName = null;

    /**
     * Reset when a download starts and set by handler case 3; UpdateReceiver only acts on a
     * broadcast without the matching extra once this is true.
     */
    private boolean finished = false;

    /**
     * Handle returned by the xUtils get call; the receiver cancels the request through it.
     */
    Callback.Cancelable downloadTask;

    /**
     * Used as both the action and the extra value of the broadcast sent by the notification's
     * cancel button; when the extra matches, the receiver cancels the download.
     */
    public static String DOWNLOAD_SUCCESS_ACTION = "NOTIFICATION_DOWNLOAD_SUCCESS";

    /**
     * The receiver matches the extra named EXIT_ACTION against this value, not the action itself.
     */
    public static String EXIT_ACTION = "NOTIFICATION_EXIT_ACTION";

    public UpdateReceiver receiver;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Registered for the whole service lifetime and unregistered in onDestroy.
        registerDownloadReceiver();
    }

    /**
     * Created with no looper argument, so it runs on the thread that constructs the service;
     * worker threads and xUtils callbacks post codes here rather than touching the service
     * themselves.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg)
        { 
            switch (msg.what)
            {
                // Posted by PrepareThread once fileName is chosen; the null check prevents a
                // second DownloadThread from starting.
                case 0:
                    if (notification == null)
                    {
                        AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_apk_download_progress), 100);

                        new DownloadThread(url).start();
                        showDownloadNotification();
                    }
                    else
                    {
                        AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_apk_already_loading), 100);
                    }
                    break;
                // Covers an empty URL, a directory that could not be cleared and a PrepareThread
                // exception; the manager may still be null here because the notification may never
                // have been shown.
                case 1:
                    if (notificationManager != null)
                        notificationManager.cancel(0);
                    notification = null;
                    stopSelf();
                    AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_apk_download_error_path), 100);
                    break;
                // Download error, cancellation, or a failure while building or updating the
                // notification.
                case 2:
                    notificationManager.cancel(0);
                    notification = null;
                    stopSelf();
                    break;
                // Success: the bar is set to 100% before the notification is cancelled, then the
                // file is opened from DOWNLOAD_DIR and fileName, the same path DownloadThread
                // saved to.
                case 3:
                    finished = true;
                    updateProgress(100, 100);
                    notificationManager.cancel(0);
                    notification = null;
                    stopSelf();
                    openApkFile(ApkUpdateService.this, new File(DOWNLOAD_DIR, fileName));
                    AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_apk_download_complete), 100);

                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "UPDATE_APK");

                    break;
                // Posted from onFinished, which xUtils calls after success, error or cancel, so
                // this cleanup repeats the case that ran before it.
                case -1:
                    notificationManager.cancel(0);
                    notification = null;
                    stopSelf();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (notification == null)
        {
            // Removes any earlier APK before a new download; if deletion fails, the flow reports
            // an error through message 1.
            if (clearDownloadDir())
            {
                // A null intent means the system restarted this sticky service; with no URL there
                // is nothing to download, so notifications are cleared and the service stops.
                if (intent != null)
                {
                    url = intent.getStringExtra("url");

                    if (url == null || TextUtils.isEmpty(url))
                    {
                        handler.sendEmptyMessage(1);
                    }
                    else
                    {
                        new PrepareThread(url).start();
                    }
                }
                else
                {
                    if (notificationManager != null)
                    {
                        notificationManager.cancelAll();
                        notificationManager.cancel(0);
                    }

                    if (notification != null)
                    {
                        notification = null;
                    }
                    stopSelf();
                }
            }
            else
                handler.sendEmptyMessage(1);
        }
        else
        {
            AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_apk_already_loading), 100);
        }
        // START_STICKY lets the system recreate the service with a null intent, which is handled
        // above.
        return START_STICKY;
    }
    
    /**
     * Returns true when the directory does not exist, otherwise whatever deleteFolder(folder,
     * true) reports; any exception is logged and counts as failure.
     */
    private boolean clearDownloadDir()
    {
        try
        {
            File folderFile = new File(DOWNLOAD_DIR);
            if (!folderFile.exists())
                return true;
            return AppFileUtil.deleteFolder(folderFile, true);
        }
        catch (Exception e)
        {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            return false;
        } 
    } 
    
    /**
     * Builds the ongoing notification with id 0 and progress 0 of 100; its cancel button
     * broadcasts DOWNLOAD_SUCCESS_ACTION with the matching extra, which the receiver treats as a
     * cancel; on any exception, message 2 is posted.
     */
    public void showDownloadNotification()
    {
        try {
            notification = new Notification(R.drawable._30500_fx_launcher,
                    "安装包正在下载...", System.currentTimeMillis());
            // An ongoing notification cannot be swiped away, so it stays until the code cancels id
            // 0.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            remoteViews = new RemoteViews(getPackageName(),
                    R.layout._70000_control_pc_notification_item);
            remoteViews.setProgressBar(
                    R.id._70000_control_pc_notification_item_progress, 100, 0,
                    false);
            remoteViews.setTextViewText(
                    R.id._70000_control_pc_notification_item_tv_progress, "0%");

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            Intent intent = new Intent(ApkUpdateService.DOWNLOAD_SUCCESS_ACTION);
            intent.putExtra(ApkUpdateService.DOWNLOAD_SUCCESS_ACTION,
                    ApkUpdateService.DOWNLOAD_SUCCESS_ACTION);
            // FLAG_UPDATE_CURRENT with request code 1 reuses one PendingIntent and refreshes its
            // extras on every new notification.
            PendingIntent pendingIntent = PendingIntent
                    .getBroadcast(this, 1, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setOnClickPendingIntent(R.id._70000_control_pc_notification_item_cancel, pendingIntent);
            notification.contentView = remoteViews;
            notificationManager.notify(0, notification);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Called from xUtils onLoading; the text is integer percent, e.g. num 2,500,000 of total
     * 10,000,000 gives 100*2,500,000/10,000,000 = 25, shown as "25%"; the bar takes both values
     * cast to int; a total of 0 throws ArithmeticException, which the catch turns into message 2.
     */
    private void updateProgress(long num, long total)
    {
        try
        {
            remoteViews.setTextViewText(R.id._70000_control_pc_notification_item_tv_progress, 100 * num / total + "%");
            remoteViews.setProgressBar(R.id._70000_control_pc_notification_item_progress, (int) total, (int) num, false);
            notification.contentView = remoteViews;
            notificationManager.notify(0, notification);
        }
        catch (Exception e)
        {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            handler.sendEmptyMessage(2);
        } 
    } 
    
    /**
     * Returns silently if the file is missing; from SDK 24 the installer gets a content URI from
     * the FileProvider with authority packageName + ".fileprovider" plus a read grant, and on
     * older versions a file URI.
     */
    static public void openApkFile(Context context, File file)
    {
        if (!file.exists())
            return;
        if (Build.VERSION.SDK_INT >= 24){
            Uri apkUri = FileProvider.getUriForFile(context, AppCore.getInstance().getAppContext().getPackageName() + ".fileprovider", file);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.addCategory(Intent.CATEGORY_DEFAULT);
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(apkUri,
                    "application/vnd.android.package-archive");
            context.startActivity(install);
        }else{
            Intent install = new Intent();
            install.setAction(Intent.ACTION_VIEW);
            install.addCategory(Intent.CATEGORY_DEFAULT);
            install.setType("application/vnd.android.package-archive");
            install.setData(Uri.fromFile(file));
            // setDataAndType sets both fields together, so it supersedes the separate setType and
            // setData calls above.
            install.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(install);
        }
    }

    /**
     * Clears the notification and the static flag so that a later start can begin a new download,
     * and unregisters the receiver added in onCreate.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (notificationManager != null)
        {
            notificationManager.cancelAll();
            notificationManager.cancel(0);
        }

        if (notification != null)
        {
            notification = null;
        }

        unregisterReceiver(receiver);
        stopSelf();

    }
    public void registerDownloadReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(EXIT_ACTION);
        intentFilter.addAction(DOWNLOAD_SUCCESS_ACTION);
        receiver = new UpdateReceiver();
        registerReceiver(receiver, intentFilter);
    }
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Runs off the handler's thread and only prepares the name; the actual download is started
     * later by handler case 0.
     */
    class PrepareThread extends Thread
    {
        String url = "";

        public PrepareThread(String url)
        {
            this.url = url;
        }

        @Override
        synchronized public void run()
        {
            try
            {
                File tempFolder = new File(DOWNLOAD_DIR);
                if (!tempFolder.exists())
                {
                    // mkdir creates only the last directory level, so the parent of DOWNLOAD_DIR
                    // must already exist.
                    tempFolder.mkdir();
                }
                // Takes the last path segment, e.g. ".../files/app-release.apk" gives
                // "app-release.apk"; a URL ending in "/" gives an empty string.
                fileName = url.substring(url.lastIndexOf("/") + 1, url.length());

                // An empty name or one without ".apk", such as "download?id=7", falls back to the
                // package name plus ".apk".
                if (fileName == null || TextUtils.isEmpty(fileName) || !fileName.contains(".apk"))
                    fileName = getPackageName() + ".apk";
                File file = new File(tempFolder, fileName);
                // The Integer payload is not read by the handler; only the code 0 matters.
                handler.obtainMessage(0, Integer.valueOf(0)).sendToTarget();

            }
            catch (Exception e)
            {
                LogUtil.log("Exception",  "报错啦1！！！" + getClass() + e.getMessage());
                handler.sendEmptyMessage(1);
                e.printStackTrace();
            }

        }
    }

    /**
     * run only launches the asynchronous xUtils request and returns; progress and the outcome
     * arrive through the callbacks.
     */
    class DownloadThread extends Thread
    {
        String url;

        public DownloadThread(String url)
        {
            this.url = url;
        }

        @Override
        public void run()
        {
            RequestParams params = new RequestParams(url);
            // DOWNLOAD_DIR ends with "/", so plain concatenation forms the full file path.
            params.setSaveFilePath(DOWNLOAD_DIR + fileName);
            // Connect timeout of 60000 ms, i.e. 60 seconds.
            params.setConnectTimeout(60000);
            // Reset for each download so that a stale true from an earlier run cannot satisfy the
            // receiver's finished check.
            finished = false;

            downloadTask = org.xutils.x.http().get(params, new Callback.ProgressCallback<File>()
            {
                @Override
                public void onWaiting()
                {
                }

                @Override
                public void onStarted()
                {
                }

                @Override
                public void onSuccess(File arg0)
                {
                    onFileDownloaded((File) arg0);
                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading)
                {
                    updateProgress(current, total);
                }

                public void onFileDownloaded(File file)
                {
                    handler.sendEmptyMessage(3);
                }

                @Override
                public void onError(Throwable arg0, boolean arg1)
                {
                    arg0.printStackTrace();
                    handler.sendEmptyMessage(2);
                }

                @Override
                public void onCancelled(CancelledException arg0)
                {
                    handler.sendEmptyMessage(2);
                }

                @Override
                public void onFinished()
                {
                    handler.sendEmptyMessage(-1);
                }
            });
        }
    };

    /**
     * Handles the notification's cancel button and the exit broadcast for this service instance.
     */
    class UpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (ApkUpdateService.DOWNLOAD_SUCCESS_ACTION.equals(action))
            {
                String stringExtra = intent.getStringExtra(ApkUpdateService.DOWNLOAD_SUCCESS_ACTION);
                // Matching extra means the cancel button was pressed: the request is cancelled,
                // which then leads xUtils to post message 2 through onCancelled.
                if (ApkUpdateService.DOWNLOAD_SUCCESS_ACTION.equals(stringExtra))
                {
                    downloadTask.cancel();
                    notificationManager.cancelAll();
                    notificationManager.cancel(0);

                    notification = null;
                    stopSelf();
                }
                else
                {
                    // Same action without that extra only has an effect after a download
                    // completed.
                    if (finished)
                    {
                        AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_apk_update_complete), 100);
                        notificationManager.cancel(0);
                        stopSelf();
                    }
                }
            }
            else if ((ApkUpdateService.EXIT_ACTION).equals(intent.getStringExtra(ApkUpdateService.EXIT_ACTION)))
            {

                notificationManager.cancelAll();
                notificationManager.cancel(0);

                notification = null;
                clearDownloadDir();
                stopSelf();
                System.exit(0);
            }
        } 
    }
}
