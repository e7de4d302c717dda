package com.ralderia.home.cloud.onedrive;

import java.util.List;

/**
 * Asynchronous operations on the drive. A null folder or parent id means the drive root. Each call
 * reports through its Callback2.
 */
interface CloudApi {
    void listFiles(String folderId, Callback2<List<OneDriveFileItem>> cb);
    void deleteFile(String fileId, String eTag, Callback2<Void> cb);
    void uploadFile(String remoteFile, String localFile, String dirId, Callback2<OneDriveFileItem> cb);
    void createFolder(String folderName, String parentId, Callback2<OneDriveFileItem> cb);
    void downloadFile(String fileId, String eTag, String localFile, Callback2<Void> cb);
    void renameFile(String name,String itemId,Callback2<OneDriveFileItem> cb);
}
