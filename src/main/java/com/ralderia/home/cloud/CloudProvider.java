package com.ralderia.home.cloud;

import android.app.Activity;
import android.view.View;

import com.ralderia.view.filebrowser.list.FileItem;

import java.util.List;

public interface CloudProvider {
    String getProviderId();
    String getName();
    String getRootPath();
    void login(Activity activity, View anchor, ProgressListener progressListener);
    void browse(FileItem currFolder, CloudEntry server, BrowseOptions options, CloudAuthCallback callbackProvider);
    /**
     * Callers in this package pass their task id as options.
     */
    int uploadFile(CloudEntry server, HM_CloudFileItem parentItem, String localFilename, int options, CloudAuthCallback callbackProvider);
    /**
     * Callers in this package pass null for webFilename and their task id as options.
     */
    int downloadFile(CloudEntry server, HM_CloudFileItem fileItem, String localFilename, String webFilename, int options, CloudAuthCallback callbackProvider);
    int pickFolder(Activity activity, CloudEntry server, HM_CloudFileItem parentItem, List<HM_CloudFileItem> children, CloudAuthCallback callbackProvider);
    int renameFile(CloudEntry server, HM_CloudFileItem fileInfo, String newName);
    int createFolder(CloudEntry server, HM_CloudFileItem parentFolder, String folderName);
    int deleteFiles(CloudEntry server, List<HM_CloudFileItem> deleteChildrenItems);
    String getShareLink(CloudEntry server, HM_CloudFileItem item);
    void clearCache();
    int setOnline(boolean isOnline);

    interface ProgressListener {
        void onProgress(int percent);
    }

    interface BrowseOptions {
    }

    /**
     * Passed through to provider calls; createAccount returns the CloudEntry to use for an
     * account name, with errMsg carrying an error text.
     */
    interface CloudAuthCallback {
        void onFinished();
        CloudEntry createAccount(String accountName, String errMsg);
    }
}
