/*
 * Wraps one provider transfer in a background task. The constructor stores every argument in
 * fields, setCallbacks adds the handler and the auth callback, and doInBackground runs the
 * provider call on a separate worker thread that it joins. The worker looks up the provider by
 * providerName in the cloud service module, packs the account fields into a CloudEntry and a
 * HM_CloudFileItem, and stores the provider's code in result. On completion, onPostExecute turns
 * that code, or -2 on cancellation, into a Message for the handler, with localPath attached on
 * success.
 */
package com.ralderia.home.cloud;

import android.os.Handler;
import android.os.Message;

import com.ralderia.app.AppCore;
import com.ralderia.app.task.BackgroundTask;

/**
 * Runs one cloud transfer (upload, download or save-to-cloud) as a background task and posts its
 * integer result code to the handler; -2 marks cancellation or failure.
 */
class CloudTask extends BackgroundTask {

    public int actionType;
    public String providerName;
    public String localPath;
    public String path;
    /**
     * accountId, accountKey, serverName and accountToken are not used under their own names: the
     * worker copies them into the CloudEntry slots serverId, parentId, size and path, and the
     * providers read them back from there.
     */
    public String accountId;
    public String modifyTime;
    public int fileSize;
    public String accountToken;
    /**
     * Always 0 after construction; the worker passes it to the provider as the options argument,
     * and isSameAs compares it.
     */
    public int taskId;
    public String accountKey;
    public String fileId;
    public String serverName;
    public String eTag;
    /**
     * Starts false; nothing in this class changes it.
     */
    public boolean finished;
    public int mode;
    /**
     * Both stay null until setCallbacks is called.
     */
    private CloudProvider.CloudAuthCallback callback;
    private Handler handler;
    /**
     * Stays -1 when actionType is not 0, 1 or 2, because no branch below assigns it.
     */
    int result = -1; // init

    /**
     * Many adjacent String parameters, in an order unlike the field order (modifyTime before
     * fileId, accountToken before serverName). Swapping two of them still compiles, so check call
     * sites against this order.
     */
    public CloudTask(int actionType, String providerName, String localPath, String path, String modifyTime,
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
        taskId = 0;
        handler = null;
        finished = false;
        this.serverName = serverName;
        this.eTag = eTag;
        this.mode = mode;
    }

    /**
     * Tells whether two tasks describe the same transfer; two null fields count as equal.
     * accountId, accountKey, serverName, eTag and finished are not compared. other must not be
     * null.
     */
    public boolean isSameAs(CloudTask other)
    {
        if (this.actionType != other.actionType)
        {
            return false;
        }
        if (this.fileSize != other.fileSize)
        {
            return false;
        }
        if (this.providerName == null)
        {
            if (other.providerName != null)
                return false;
        } else if (!this.providerName.equals(other.providerName))
            return false;
        if (this.localPath == null)
        {
            if (other.localPath != null)
                return false;
        } else if (!this.localPath.equals(other.localPath))
            return false;
        if (this.path == null)
        {
            if (other.path != null)
                return false;
        } else if (!this.path.equals(other.path))
            return false;
        if (this.modifyTime == null)
        {
            if (other.modifyTime != null)
                return false;
        } else if (!this.modifyTime.equals(other.modifyTime))
            return false;
        if (this.fileId == null)
        {
            if (other.fileId != null)
                return false;
        } else if (!this.fileId.equals(other.fileId))
            return false;
        // taskId is compared too, so the same transfer under a different task id is treated
        // as a different task.
        if (this.taskId != other.taskId)
            return false;
        if (this.mode != other.mode)
            return false;
        if (this.accountToken == null)
        {
            if (other.accountToken != null)
                return false;
        } else if (!this.accountToken.equals(other.accountToken))
            return false;
        return true;
    }

    /**
     * Runs the provider call on its own thread and blocks until it ends. The result is read only
     * after join, so it reflects the thread's write.
     */
    public Integer runCloudAction(Object... params) {
        // The worker writes the outer field result. join below makes that write visible to the
        // waiting thread before it is returned.
        Thread t = new Thread() {
            public  synchronized void run() {
                try {
                    // The module is looked up on every run. If it or the named provider is
                    // missing, the null dereference lands in the catch below and yields -2.
                    CloudService cloudService = (CloudService) AppCore.getInstance().findModule("zaltero_cloud");
                    CloudProvider currProvider = cloudService.getProvider(providerName);
                    // Action codes: 0 uploads, 1 downloads, 2 saves to the cloud.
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
                        // taskId goes in as the provider's options value. The return code is
                        // whatever the provider chooses, for example 0, 8, 13 or 50 from
                        // ZalteroCloudAccess.
                        result = currProvider.uploadFile(server, item, localPath, taskId, callback);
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
                        // A null remote name lets the provider choose one; ZalteroCloudAccess then
                        // takes the last segment of localPath.
                        result = currProvider.downloadFile(server, item, localPath, null, taskId, callback);
                    }

                    if (actionType == 2)    // save-to cloud
                    {
                        HM_CloudFileItem item = new HM_CloudFileItem();
                        item.path = path;
                        // For OneDrive the folder is addressed by its id, so fileId "abc" gives
                        // "/abc/". Other providers use the plain path.
                        if (providerName.equals("OneDrive"))
                            item.encodePath =  "/" + fileId + "/";
                        else
                            item.encodePath = path;
                        item.ID = fileId;

                        CloudEntry server = new CloudEntry();
                        // Only this branch also hands the provider itself to the service
                        // (server.file) and passes eTag as the title.
                        server.file = currProvider;
                        server.serverId = accountId;
                        server.parentId = accountKey;
                        server.size = serverName;
                        server.path = accountToken;
                        server.title = eTag;
                        // The cast requires the cloud service module to be a CloudFileBrowser. If
                        // it is not, the ClassCastException is caught and gives -2.
                        result = ((CloudFileBrowser)cloudService).saveToCloud(server, item, localPath, taskId, callback);
                    }

                } catch (Exception e) {
                    // Any failure cancels the task and sets -2, so onPostExecute and onCancelled
                    // report -2 instead of -1.
                    e.printStackTrace();
                    cancel(true);
                    // this is the worker thread here, so only the worker is interrupted, not the
                    // task's own thread.
                    this.interrupt();
                    result = -2;
                    return;
                }
            }
        };
        t.start();

        try {
             t.join();
        } catch (InterruptedException e) {
             // If this thread is interrupted while waiting, the worker is interrupted as well and
             // the task is cancelled.
             t.interrupt();
             cancel(true);
             result = -2;
             // Returning null is only reached after cancel(true), so the cancelled branch of
             // onPostExecute is the one meant to see it.
             return null;
        }

        return result;
    }

    public  Object doInBackground(Object... params) {
        // params is passed through, but runCloudAction builds everything from the fields.
        return runCloudAction(params);
    }

    /**
     * A cancelled task sends -2 with no obj. Otherwise it sends the provider's result code with
     * localPath as msg.obj.
     */
    public void onPostExecute(final Object result) {
        super.onPostExecute(result);
        // This unboxes nothing yet; intValue is called only in the non-cancelled branch, so a null
        // result does not fail on this line.
        Integer actionResult = (Integer)result;
        if (isCancelled()) {
            cancel(true);
            if (handler != null) {
                Message msg = new Message();
                msg.what = -2;
                handler.sendMessage(msg);
            }
        } else {
            if (handler != null) {
                Message msg = new Message();
                // The provider's code becomes msg.what, e.g. 0 on success or 8 on a failed call
                // for ZalteroCloudAccess; -1 means no branch ran.
                msg.what = actionResult.intValue();
                msg.obj = localPath;
                handler.sendMessage(msg);
            }

        }
    }

    /**
     * Call before the task runs. Without it no message is sent and a null callback is passed to
     * the provider.
     */
    public void setCallbacks(final Handler currHandler, CloudProvider.CloudAuthCallback callbackProvider) {
        handler = currHandler;
        this.callback = callbackProvider;
    }

    /**
     * Sends -2 so the handler learns of the cancellation even without onPostExecute.
     */
    protected void onCancelled()
    {
        super.onCancelled();
        if (handler != null) {
            Message msg = new Message();
            msg.what = -2;
            handler.sendMessage(msg);
        }
    }

    public void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        // The only effect is the super call; the cancelled check returns with nothing else to
        // skip.
        if(isCancelled()) {
            return;
        }
    }
}
