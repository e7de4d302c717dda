/*
 * Carries out file operations (list, upload, delete, download, create folder and rename) against
 * the SharePointClient held by the OneDriveManager singleton. Each call ends early with an error
 * callback until a sign-in has stored that client. Each operation builds a request through the
 * client's fetchers, gets a ListenableFuture and attaches a FutureCallback on the direct executor,
 * so handlers run on whichever thread completes the future. Items come back wrapped as
 * OneDriveFileItem through the caller's Callback. Upload chains a second request for the content,
 * and if that step fails it deletes the item it created.
 */
package com.ralderia.home.cloud.onedrive;

import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.view.filebrowser.list.FileOperations;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.microsoft.fileservices.Folder;
import com.microsoft.fileservices.Item;
import com.microsoft.fileservices.odata.FileFetcher;
import com.microsoft.fileservices.odata.ItemFetcher;
import com.microsoft.fileservices.odata.SharePointClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class OneDriveCloudService implements CloudApi {
    /**
     * When folderId is null or empty, the top-level files collection is listed; otherwise the
     * children of that folder are listed.
     */
    @Override
    public void listFiles(String folderId, final Callback<List<OneDriveFileItem>> callback) {
        final SharePointClient sharePointClient = OneDriveManager.getInstance().getSharePointClient();
        if (sharePointClient == null) {
            callback.onError(new Throwable("SharePointClient == null"));
            return;
        }

        ListenableFuture<List<Item>> query ;
        if(folderId==null||folderId.length()==0){
            query =  sharePointClient.getfiles().read();
        }else{
            // getById is cast to ItemFetcher to reach asFolder, which addresses that item's
            // children collection.
            query =  (( ItemFetcher)sharePointClient.getfiles().getById(folderId)).asFolder().getchildren().read();
        }


        /*
        * Wait for results and handle via callback
        * */
        Futures.addCallback(query, new FutureCallback<List<Item>>() {
            @Override
            public void onSuccess(List<Item> items) {
                handleItems(items);
            }

            @Override
            public void onFailure(Throwable throwable) {
                throwable.printStackTrace();
                if (callback != null) {
                    callback.onError(throwable);
                }
            }

            // Converts each Item to a OneDriveFileItem in the order returned and logs each name;
            // an empty list gives an empty result, not an error.
            public void handleItems(final List<Item> items) {
                List<OneDriveFileItem> data = new ArrayList<OneDriveFileItem>();
                for (Item item : items) {
                    AppLog.debug("OneDriveForBusiness", item.getname());
                    data.add(new OneDriveFileItem(item));
                }
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Uploads in two requests: it first posts a new File item, then puts the bytes into that item.
     * The checks run in this order: empty localPath, missing client, then a file that is absent or
     * is a directory. Each ends with an error callback and sends no request.
     */
    @Override
    public void uploadFile(String localPath, String fileName, String uploadPath, final Callback<OneDriveFileItem> callback) {
        AppLog.traceStart("OneDriveForBusiness");
        if (AppUtil.isEmpty(localPath)) {
            if (callback != null) {
                callback.onError(new Throwable("filePath == null"));
            }
            return;
        }
        final SharePointClient sharePointClient = OneDriveManager.getInstance().getSharePointClient();
        if (sharePointClient == null) {
            if (callback != null) {
                callback.onError(new Throwable("SharePointClient == null"));
            }
            return;
        }

        final File file = new File(localPath);
        if (!file.exists() || file.isDirectory()) {
            if (callback != null) {
                callback.onError(new Throwable("file cannot upload"));
            }
            return;
        }

        //Assign File item properties
        final Item item = new Item();
        item.settype("File");
        // Only null falls back to the local file name; an empty fileName is used as given.
        if (fileName != null) {
            item.setname(fileName);
        } else {
            item.setname(file.getName());
        }



        //Create Item REST post
        ListenableFuture<Item> postTask = null;
        // As in listFiles, a null or empty uploadPath posts into the top-level collection.
        if (uploadPath != null && uploadPath.length() != 0) {
            postTask = ((ItemFetcher) sharePointClient.getfiles().getById(uploadPath)).asFolder().getchildren().add(item);
        } else {
            postTask = sharePointClient.getfiles().add(item);
        }


         /*
        * Wait for results and handle via callback
        * */

        Futures.addCallback(postTask, new FutureCallback<Item>() {
            @Override
            public void onSuccess(Item item) {
                // The content step starts only after the item exists, because it addresses the
                // item by its server-assigned id.
                uploadContent(item);
            }

            @Override
            public void onFailure(Throwable throwable) {
                AppLog.error("OneDriveForBusiness", throwable.getLocalizedMessage()); //AddItem failed
                if (callback != null) {
                    callback.onError(throwable);
                }
            }

            private void uploadContent(final Item newItem) {
                AppLog.traceStart("OneDriveForBusiness");

                try {
                    // The stream is closed by the put request's handlers once that request
                    // completes.
                    final InputStream uploadStream = new FileInputStream(file);
                    long streamSize = file.length();
                    final FileFetcher fileTask = ((ItemFetcher) sharePointClient.getfiles().getById(newItem.getid())).asFile();
                    // If-Match * lets the put overwrite whatever version the new item has, so no
                    // eTag has to be read first.
                    fileTask.addCustomHeader("If-Match", "*");
                    ListenableFuture<Void> updateTask = fileTask.putContent(uploadStream, streamSize);

                    /*
                    * Wait for results and handle via callback
                    * */
                    Futures.addCallback(updateTask, new FutureCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            handleSuccess(aVoid);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            // Closes the file before the rollback deletes the item it created.
                            closeStream(uploadStream);
                            AppLog.error("OneDriveForBusiness", throwable.getLocalizedMessage());
                            rollbackAndFail(newItem, throwable);
                        }

                        public void handleSuccess(Void t) {
                            AppLog.traceStart("OneDriveForBusiness");
                            closeStream(uploadStream);
                            if (callback != null) {
                                callback.onSuccess(new OneDriveFileItem(newItem));
                            }
                            AppLog.traceEnd("OneDriveForBusiness");
                        }
                    }, MoreExecutors.directExecutor());
                } catch (Exception exc) {
                    // Reached when opening the file or starting the put throws; the item posted in
                    // the first step is removed just as on a put failure.
                    LogUtil.log("Exception", "报错啦1！！！"+getClass()+exc.getMessage());
                    exc.printStackTrace();
                    rollbackAndFail(newItem, exc);
                }
                AppLog.traceEnd("OneDriveForBusiness");
            }

            // The delete is conditioned on the new item's eTag. Its own error is discarded, and
            // the caller hears nothing until the delete finishes either way.
            final void rollbackAndFail(final Item newItem, final Throwable exc) {
                //If the upload failed, delete the partially uploaded item and report the original error.
                deleteFile(newItem.getid(), newItem.geteTag(), new Callback<Void>() {
                    @Override
                    public void onSuccess(Void t) {
                        if (callback != null) {
                            callback.onError(exc);
                        }
                    }

                    @Override
                    public void onError(Throwable deleteError) {
                        if (callback != null) {
                            callback.onError(exc);
                        }
                    }
                });
            }

            // Close failures are only logged, so they never turn a finished upload into an error
            // report.
            private void closeStream(InputStream stream) {
                try {
                    stream.close();
                } catch (Exception exc) {
                    LogUtil.log("Exception", "报错啦1！！！"+getClass()+exc.getMessage());
                    exc.printStackTrace();
                }
            }
        }, MoreExecutors.directExecutor());
        // Runs as soon as the request is queued, so this trace does not cover the asynchronous
        // upload.
        AppLog.traceEnd("OneDriveForBusiness");
    }


    /**
     * The if-match header carries eTag, which under HTTP conditional rules lets the delete go
     * ahead only while the item still has that version; a rejection arrives in onFailure.
     */
    @Override
    public void deleteFile(String fileId, String eTag, final Callback<Void> callback) {
        SharePointClient sharePointClient = OneDriveManager.getInstance().getSharePointClient();
        if (sharePointClient == null) {
            if (callback != null) {
                callback.onError(new Throwable("SharePointClient == null"));
            }
            return;
        }

        ListenableFuture<Void> deleteTask = ((ItemFetcher) sharePointClient.getfiles().getById(fileId))
                .addHeader("if-match", eTag)
                .delete();

        /*
        * Wait for results and handle via callback
        * */
        Futures.addCallback(deleteTask, new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                handleDeleted(aVoid);
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onError(throwable);
                }
            }

            // A Void future completes with null, so the caller always receives null here.
            public void handleDeleted(Void result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        }, MoreExecutors.directExecutor());
    }


    /**
     * Writes the content of fileId to localPath, creating the file if it is absent; an existing
     * file is passed to FileOperations.writeStream as it is.
     */
    @Override
    public void downloadFile(String fileId, String eTag, final String localPath, final Callback<Void> callback) {
        SharePointClient sharePointClient = OneDriveManager.getInstance().getSharePointClient();
        if (sharePointClient == null) {
            callback.onError(new Throwable("SharePointClient == null"));
            return;
        }

        // if-none-match carries eTag, which makes the request conditional under HTTP rules on the
        // server copy having a different version.
        ListenableFuture<InputStream> downloadTask = ((ItemFetcher) sharePointClient.getfiles().getById(fileId)).asFile()
                .addHeader("if-none-match", eTag)
                .getStreamedContent();

        /*
        * Wait for results and handle via callback
        * */
        Futures.addCallback(downloadTask, new FutureCallback<InputStream>() {
            @Override
            public void onSuccess(InputStream stream) {
                saveStream(stream);
            }

            @Override
            public void onFailure(Throwable throwable) {
                AppLog.error("OneDriveForBusiness", throwable.getLocalizedMessage());
                if (callback != null) {
                    callback.onError(throwable);
                }
            }

            // Success is reported only after writeStream returns; any exception from creating or
            // writing the file goes to onError instead.
            public void saveStream(InputStream result) {
                try {
                    /*
                    * Write the result stream into the local file
                    * */
                    File file = new File(localPath);
                    if (!file.exists()) {
                        // createNewFile does not create missing parent directories; a missing
                        // parent throws an IOException, which is reported through onError.
                        file.createNewFile();
                    }

                    FileOperations.writeStream(result, file);
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } catch (Exception exc) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + exc.getMessage());
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(exc);
                    }
                }
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Posts a Folder item named folderName under parentId, checking first for an empty name and
     * then for a missing client.
     */
    @Override
    public void createFolder(String folderName, String parentId, final Callback<OneDriveFileItem> callback) {
        AppLog.traceStart("OneDriveForBusiness");
        if (AppUtil.isEmpty(folderName)) {
            if (callback != null) {
                callback.onError(new Throwable("folderName == null"));
            }
            return;
        }
        SharePointClient sharePointClient = OneDriveManager.getInstance().getSharePointClient();
        if (sharePointClient == null) {
            if (callback != null) {
                callback.onError(new Throwable("SharePointClient == null"));
            }
            return;
        }

        final Item item = new Item();
        item.settype("Folder");
        item.setname(folderName);

        //Create Item REST post

        ListenableFuture<Item> postTask = null;
        if (parentId != null && parentId.length() != 0) {
            postTask = ((ItemFetcher) sharePointClient.getfiles().getById(parentId)).asFolder().getchildren().add(item);
        } else {
            // Unlike listFiles and uploadFile, the default parent here is the item with id root,
            // reached through its children collection rather than the top-level files collection.
            postTask = ((ItemFetcher) sharePointClient.getfiles().getById("root")).asFolder().getchildren().add(item);
        }

        /*
        * Wait for results and handle via callback
        * */
        Futures.addCallback(postTask, new FutureCallback<Item>() {
            @Override
            public void onSuccess(Item item) {
                handleCreated(item);
            }

            // Wraps the item the server returns, so the entry carries its new id and eTag.
            public void handleCreated(Item createdItem) {
                AppLog.traceStart("OneDriveForBusiness");
                if (callback != null) {
                    callback.onSuccess(new OneDriveFileItem(createdItem));
                }
                AppLog.traceEnd("OneDriveForBusiness");
            }

            @Override
            public void onFailure(Throwable throwable) {
                AppLog.error("OneDriveForBusiness", throwable.getLocalizedMessage()); //AddItem failed
                if (callback != null) {
                    callback.onError(throwable);
                }
            }
        }, MoreExecutors.directExecutor());
        AppLog.traceEnd("OneDriveForBusiness");
    }

    /**
     * Renames in two requests: it reads the item to get its current type and eTag, then sends an
     * update through the fetcher that matches that type.
     */
    @Override
    public void renameFile(final String newName, String fileId, final Callback<OneDriveFileItem> callback) {

        final SharePointClient sharePointClient = OneDriveManager.getInstance().getSharePointClient();
        if (sharePointClient == null) {
            if (callback != null) {
                callback.onError(new Throwable("SharePointClient == null"));
            }
            return;
        }

        //Getting item
        ListenableFuture<Item> readTask =
                ((ItemFetcher) sharePointClient.getfiles().getById(fileId)).read();

        /*
         * Wait for results and handle via callback
         * */
        Futures.addCallback(readTask, new FutureCallback<Item>() {
            @Override
            public void onSuccess(Item item) {
                handleItem(item);
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onError(throwable);
                }
            }

            public void handleItem(Item item) {
                //Update entity item properties
                AppLog.error("OneDriveForBusiness", "older name:" + item.getname() + " newName:" + newName);
                item.setname(newName);
                ListenableFuture<? extends Item> updateTask = null;
                // The read Item is cast to Folder or File according to its type string, so gettype
                // must not be null. The comparison ignores case, so a type of folder in lower case
                // takes the Folder branch as well.
                if (item.gettype().equalsIgnoreCase("Folder")) {
                    final Folder entity = (Folder) item;
                    updateTask =
                            ((ItemFetcher) sharePointClient.getfiles().getById(item.getid()))
                                    .asFolder()
                                    .addHeader("If-Match", item.geteTag())
                                    .update(entity);
                } else {
                    final com.microsoft.fileservices.File entity = (com.microsoft.fileservices.File) item;
                    updateTask =
                            ((ItemFetcher) sharePointClient.getfiles().getById(item.getid()))
                                    .asFile()
                                    .addHeader("If-Match", item.geteTag())
                                    .update(entity);
                }
                /*
                * Wait for results and handle via callback
                * */
                Futures.addCallback(updateTask, new FutureCallback<Item>() {
                    @Override
                    public void onSuccess(Item updated) {
                        handleUpdated(updated);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        if (callback != null) {
                            callback.onError(throwable);
                        }
                    }

                    // The result is built from the item the server returns after the update, not
                    // from the locally renamed copy.
                    public void handleUpdated(final Item item) {
                        OneDriveFileItem fileItem =new OneDriveFileItem(item);
                        if(callback!=null){
                            callback.onSuccess(fileItem);
                        }
                    }
                }, MoreExecutors.directExecutor());
            }
        }, MoreExecutors.directExecutor());
    }
}
