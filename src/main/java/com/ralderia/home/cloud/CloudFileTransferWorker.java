/*
 * Holds one cloud transfer's parameters in public fields and runs it off the main thread, then
 * reports the integer result to a Handler. Call setCallbacks before execution: onPostExecute sends
 * the result as the Message's what value to that handler, and the provider calls receive the same
 * callback. runCloudAction picks the operation from actionType: 0 uploads, 1 downloads and 2 saves
 * to the cloud. Any other value yields -1.
 */
package com.ralderia.home.cloud;

import android.os.Handler;
import android.os.Message;

import com.ralderia.app.AppCore;
import com.ralderia.app.task.BackgroundTask;

/**
 * Same transfer as CloudTask, but the provider call runs directly in doInBackground,
 * exceptions are not caught, and cancellation is not handled.
 */
class CloudFileTransferWorker extends BackgroundTask {

    public int actionType;
    public String providerName;
    public String localPath;
    public String path;
    public String accountId;
    public String modifyTime;
    public int fileSize;
    public String accountToken;
    public int taskId;
    public String accountKey;
    public String fileId;
    public String serverName;
    public String eTag;
    public boolean finished;
    public int mode;
    private CloudProvider.CloudAuthCallback callback;
    private Handler handler;

    public CloudFileTransferWorker(int actionType, String providerName, String localPath, String path, String modifyTime,
                                   String fileId, int fileSize, String accountId, String accountKey, String accountToken,
                                   String serverName, String eTag, int mode)
    {
        super();
        this.actionType = actionType;
        this.providerName = providerName;
        this.localPath = localPath;
        this.path = path;
        this.modifyTime = modifyTime;
        this.fileId = fileId;
        this.fileSize = fileSize;
        this.accountId = accountId;
        this.accountKey = accountKey;
        this.accountToken = accountToken;
        // taskId starts at 0 and is passed as the provider's options argument. It is public, so
        // callers can set it before the task runs.
        taskId = 0;
        handler = null;
        finished = false;
        this.serverName = serverName;
        this.eTag = eTag;
        this.mode = mode;
    }

    /**
     * Account data is packed into CloudEntry fields that do not match the source names: accountId
     * goes to serverId, accountKey to parentId, serverName to size and accountToken to path.
     * Save-to also puts the provider in file and eTag in title.
     */
    public Integer runCloudAction(Object... params) {
        CloudService cloudService = (CloudService) AppCore.getInstance().findModule("cloud");
        CloudProvider currProvider = cloudService.getProvider(providerName);
        // Stays -1 when actionType is not 0, 1 or 2, since no branch runs.
        int actionResult = -1; // init

        if (actionType == 0)    // upload
        {
            HM_CloudFileItem item = new HM_CloudFileItem();
            item.path = path;
            item.ID = fileId;
            item.eTag = eTag;

            CloudEntry server = new CloudEntry();
            server.serverId = accountId;
            server.parentId = accountKey;
            server.size = serverName;
            server.path = accountToken;
            actionResult = currProvider.uploadFile(server, item, localPath, taskId, callback);
        }

        if (actionType == 1)    // download
        {
            HM_CloudFileItem item = new HM_CloudFileItem();
            item.path = path;
            item.ID = fileId;

            CloudEntry server = new CloudEntry();
            server.serverId = accountId;
            server.parentId = accountKey;
            server.size = serverName;
            server.path = accountToken;
            actionResult = currProvider.downloadFile(server, item, localPath, null, taskId, callback);
        }

        if (actionType == 2)    // save-to cloud
        {
            HM_CloudFileItem item = new HM_CloudFileItem();
            item.path = path;
            // For OneDrive the encoded path is built from the file id, so fileId "ABC" gives
            // "/ABC/". Other providers reuse path unchanged.
            if (providerName.equals("OneDrive"))
                item.encodePath =  "/" + fileId + "/";
            else
                item.encodePath = path;
            item.ID = fileId;

            CloudEntry server = new CloudEntry();
            server.file = currProvider;
            server.serverId = accountId;
            server.parentId = accountKey;
            server.size = serverName;
            server.path = accountToken;
            server.title = eTag;
            // Goes through the cloud module rather than the provider. The cast requires the module
            // found under "cloud" to be a CloudManager.
            actionResult = ((CloudManager)cloudService).saveToCloud(server, item, localPath, taskId, callback);
        }

        return actionResult;
    }

    public  Object doInBackground(Object... params) {
        return runCloudAction(params);
    }

    public void onPostExecute(final Object result) {
        super.onPostExecute(result);
        Integer actionResult = (Integer)result;
        Message msg = new Message();
        // The action's return code becomes the message's what, so a handler sees -1 for an
        // unrecognised action type.
        msg.what = actionResult.intValue();
        handler.sendMessage(msg);
    }

    public void setCallbacks(final Handler currHandler, CloudProvider.CloudAuthCallback callbackProvider) {
       handler = currHandler;
       this.callback = callbackProvider;
    }
}
