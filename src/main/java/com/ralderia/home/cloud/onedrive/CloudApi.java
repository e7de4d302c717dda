package com.ralderia.home.cloud.onedrive;

import java.util.List;

/**
 * Asynchronous operations on the drive. A null folder or parent id means the drive root. Each call
 * reports through its Callback.
 */
interface CloudApi {
    void listFiles(String folderId, Callback<List<OneDriveFileItem>> cb);
    void deleteFile(String fileId, String eTag, Callback<Void> cb);
    void uploadFile(String remoteFile, String localFile, String dirId, Callback<OneDriveFileItem> cb);
    void createFolder(String folderName, String parentId, Callback<OneDriveFileItem> cb);
    void downloadFile(String fileId, String eTag, String localFile, Callback<Void> cb);
    void renameFile(String name,String itemId,Callback<OneDriveFileItem> cb);
}
