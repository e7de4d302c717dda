/*
 * Connects the app's cloud layer to a OneDrive Business account through OneDriveManager and turns
 * its asynchronous service calls into blocking methods that return 0 on success and 1 on failure.
 * Loading the module registers it with the cloud service and routes activity results to
 * OneDriveManager so the sign-in screen can report back. Login requires a successful subscription
 * purchase, then signs in and stores the account tokens in the cloudserver table. Each blocking
 * method sets the shared busy flag and starts a service call whose callback writes result and
 * clears busy, then sleeps in 100 ms steps until busy is false, so all of them share one busy and
 * result pair.
 */
package com.ralderia.home.cloud.onedrive;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.IntListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.home.cloud.CloudEntry;
import com.ralderia.home.cloud.CloudFormatUtil;
import com.ralderia.home.cloud.CloudManager;
import com.ralderia.home.cloud.CloudProvider;
import com.ralderia.home.cloud.CloudService;
import com.ralderia.home.cloud.HM_CloudFileItem;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.BillingFacade;
import com.ralderia.iab.PurchaseCallback;
import com.ralderia.view.dialog.ProgressDialogFragment;
import com.ralderia.view.filebrowser.list.FileItem;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.List;

public class OneDriveBusinessServer implements CloudProvider,AppModule{
    /**
     * Activity from the latest login or pickFolder call; the progress dialogs cast it to
     * FragmentActivity and the login callbacks post their UI work to it.
     */
    private Activity activity;
    /**
     * Outcome of the latest blocking call, 0 for success and 1 for failure, written inside service
     * callbacks and read by the waiting method once busy turns false.
     */
    private int result;
    /**
     * Folder id that pickFolder lists, derived from the directory's encodePath; "0" marks the
     * drive root and is sent to the service as null.
     */
    private String parentId = null;
    /**
     * True while a service call is pending; every blocking method sets it before starting its call
     * and polls it until a callback clears it.
     */
    private boolean busy = true;
    @Override
    public boolean loadModule() {
        // The module registered under "cloud" is cast to CloudService, and this provider connects
        // itself to it so the cloud layer can reach it.
        CloudService cloudService = (CloudService) AppCore.getInstance().findModule("cloud");
        cloudService.connect(this);
        // The same listener goes to both the home and read modules, so activity results from
        // either reach OneDriveManager.
        AppCore.getInstance().getHomeModule().registerActivityListener(activityListener);
        AppCore.getInstance().getReadModule().registerKeyListener(activityListener);
        AppCore.getInstance().getEventManager().registerIntListener(new IntListener() {
            @Override
            public void onIntValue(int id) {
                // intentionally empty
            }
        });
        return true;
    }

    @Override
    public boolean unloadModule() {
        // Reverses the connect and listener registrations that loadModule made.
        CloudService cloudService = (CloudService) AppCore.getInstance().findModule("cloud");
        cloudService.disconnect(this);
        AppCore.getInstance().getHomeModule().unregisterActivityListener(activityListener);
        AppCore.getInstance().getReadModule().unregisterKeyListener(activityListener);
        return true;
    }

    /**
     * Runs the default handling first, then hands every activity result to OneDriveManager, which
     * lets the sign-in flow started by login or loginWithHint finish.
     */
    private ActivityListener activityListener = new DefaultActivityListener() {
        @Override
        public void onActivityResult(Activity activity,int requestCode,int resultCode, Intent data)
        {
            super.onActivityResult(activity,requestCode,resultCode,data);
            OneDriveManager.getInstance().onActivityResult(requestCode,resultCode,data);
        }
    };
    /**
     * 请求验证中提示
     */
    void showAuthDialog() {
        // Reads the activity field, so it only works after login has stored a FragmentActivity
        // there.
        ProgressDialogFragment.show((FragmentActivity) activity, AppResource.getAppStringRes("cloud_confirmauth", R.string.cloud_confirmauth));
    }

    /**
     * 取消提示
     */
    void hideAuthDialog() {
        ProgressDialogFragment.dismiss((FragmentActivity) activity);
    }
    @Override
    public void login(Activity activity,View anchor , final ProgressListener progressListener) {
        this.activity = activity;
        // The purchase runs on the top activity; when it fails, nothing else happens and
        // progressListener is never called.
        BillingFacade.purchase(AppUtil.getTopActivity(), AppSku.ZALTERO_SUBSCRIBE_ALL, new PurchaseCallback() {

            @Override
            public void onResult(boolean succ) {
                if (succ) {
                    showAuthDialog();
                    // Sign-in starts only after the purchase succeeds, and the wait dialog stays
                    // up until one of the callbacks below dismisses it.
                    OneDriveManager.getInstance().login(OneDriveBusinessServer.this.activity, new Callback<CloudAccount>() {
                        @Override
                        public void onSuccess(final CloudAccount account) {
                            AppLog.debug("kdorn", "aaaaaaaaaaaaaaaaaaaaaaaaaa1");
                            CloudEntry cloudEntry = new CloudEntry();
                            cloudEntry.file = OneDriveBusinessServer.this;
                            cloudEntry.serverId = account.getAccessToken();
                            cloudEntry.parentId = "";
                            cloudEntry.size = account.getRefreshToken();
                            cloudEntry.path = account.getUserId();
                            cloudEntry.title = account.getDisplayableId();
                            // Row for the cloudserver table: user_id holds the displayable id and
                            // unique_id holds the user id, the reverse of their order in the query
                            // below.
                            ContentValues cv = new ContentValues();
                            cv.put("servername", "OneDrive Business");
                            cv.put("accesstoken", account.getAccessToken());
                            cv.put("refreshtoken", account.getRefreshToken());
                            cv.put("user_id", account.getDisplayableId());
                            cv.put("unique_id", account.getUserId());


                            // Finds any stored row for the same server name and displayable id;
                            // only the first match is deleted before the new row is inserted.
                            Cursor c = AppCore.getInstance().getDatabaseHelper().query("cloudserver", null, "servername = ? AND user_id = ?",
                                    new String[]{"OneDrive Business", account.getDisplayableId()}, null, null, null);
                            if (c != null) {
                                if (c.getCount() > 0) {
                                    c.moveToFirst();
                                    int _id = c.getInt(c.getColumnIndexOrThrow("_id"));
                                    AppCore.getInstance().getDatabaseHelper().delete("cloudserver", "_id", new String[]{String.valueOf(_id)});
                                }
                                c.close();
                            }
                            AppCore.getInstance().getDatabaseHelper().insert("cloudserver", cv);
                            hideAuthDialog();
                            // The toast and progressListener are posted to the activity's UI
                            // thread; the listener receives 0 to report a successful sign-in.
                            OneDriveBusinessServer.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_confirmauthsuccess));
                                    progressListener.onProgress(0);
                                }
                            });
                        }

                        @Override
                        public void onError(Throwable t) {
                            AppLog.debug("kdorn", "aaaaaaaaaaaaaaaaaaaaaaaaaa2");
                            hideAuthDialog();
                            // The failure path dismisses the dialog, shows the failure toast and
                            // passes 1 to progressListener on the UI thread.
                            OneDriveBusinessServer.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_confirmauthfailed));
                                    progressListener.onProgress(1);
                                }
                            });
                        }

                    });
                }
            }
        });
    }

    @Override
    public void clearCache() {

    }

    @Override
    public int setOnline(boolean isOnline) {
        // Returns a drawable resource id rather than a status: the add icon when online, the plain
        // icon when offline.
        return isOnline ? R.drawable._30500_cloud_skydrive_add : R.drawable._30500_cloud_skydrive_icon;
    }

    @Override
    public void browse(FileItem fileItem, CloudEntry cloudEntry, BrowseOptions browseOptions, CloudAuthCallback cloudAuthCallback) {

    }

    @Override
    public int createFolder(final CloudEntry cloudEntry, HM_CloudFileItem dirHMItem, final String folderName) {
        // The folder id is the last segment of encodePath: "/a1/b2/" loses its trailing slash to
        // become "/a1/b2", and the text after the last slash gives "b2"; the root path "/" maps to
        // "0".
        String encodePath = dirHMItem.encodePath;
        String id;
        if (encodePath.equals("/")) {
            id = "0";
        } else {
            String encodeName = encodePath.substring(0, encodePath.length() - 1);
            id = encodeName.substring(encodeName.lastIndexOf("/") + 1, encodeName.length());
        }
        busy = true;
        // Passing null asks the service to create the folder at the drive root, as CloudApi
        // defines.
        OneDriveManager.getInstance().getCloudService().createFolder(folderName, id.equals("0") ? null : id,new Callback<OneDriveFileItem>() {
            @Override
            public void onSuccess(final OneDriveFileItem item) {
                result = 0;
                busy = false;
            }

            @Override
            public void onError(Throwable t) {
                result = 1;
                busy = false;
            }

        });
        // Holds the calling thread until a callback clears busy; an interrupt is printed and the
        // wait goes on. The callback must therefore run on a thread other than this one.
        while (busy) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public int renameFile(CloudEntry cloudEntry, final HM_CloudFileItem hmItem, final String newName) {
        busy = true;
        // The service renames the item by its ID and returns the updated item, which is not used;
        // only success or failure reaches result.
        OneDriveManager.getInstance().getCloudService().renameFile(newName, hmItem.ID, new Callback<OneDriveFileItem>() {
            @Override
            public void onSuccess(final OneDriveFileItem item) {
                result = 0;
                busy = false;
            }

            @Override
            public void onError(Throwable t) {
                result = 1;
                busy = false;
            }

        });
        while (busy) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public int deleteFiles(CloudEntry cloudEntry, List<HM_CloudFileItem> hmItems) {
        // Result starts at 0, and each failed delete ORs in 1. A single failure makes the whole
        // call return 1, while the remaining deletes still run.
        result = 0;
        // Walks the list from last to first and waits for each delete to finish before starting
        // the next.
        for (int i=hmItems.size()-1;i>=0;i--) {
            busy = true;
            String id = "";
            String eTag = "";
            // Id and eTag come from the OneDriveFileItem getters or from the HM_CloudFileItem
            // fields; when neither branch matches, both stay empty strings.
            if (hmItems.get(i) instanceof FileItem){
                OneDriveFileItem fileItem = (OneDriveFileItem)hmItems.get(i);
                id = fileItem.getFileId();
                eTag = fileItem.getETag();
            }else if (hmItems.get(i) instanceof HM_CloudFileItem){
                HM_CloudFileItem hm_cloudFileItem = hmItems.get(i);
                id = hm_cloudFileItem.ID;
                eTag = hm_cloudFileItem.eTag;
            }
            OneDriveManager.getInstance().getCloudService().deleteFile(id, eTag, new Callback<Void>() {
                @Override
                public void onSuccess(final Void item) {
                    result |= 0;
                    busy = false;
                }

                @Override
                public void onError(Throwable t) {
                    result |= 1;
                    busy = false;
                }

            });
            while (busy) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    @Override
    public int pickFolder(Activity activity, final CloudEntry cloudEntry, final HM_CloudFileItem dirHMItem, final List<HM_CloudFileItem> fileItems, CloudAuthCallback cloudAuthCallback) {
        this.activity = activity;
        String encodePath = dirHMItem.encodePath;
        // Same derivation as createFolder: "/x/y/" gives "y", and the root "/" keeps "0".
        parentId = "0";
        if (!encodePath.equals("/")) {
            String encodeName = encodePath.substring(0, encodePath.length() - 1);
            parentId = encodeName.substring(encodeName.lastIndexOf("/") + 1, encodeName.length());
        }
        // A directory without an ID takes the derived id, so later calls such as downloadFile can
        // read dirHMItem.ID.
        if (dirHMItem.ID == null) {
            dirHMItem.ID = parentId;
        }

        busy = true;
        // Signs in with cloudEntry.title as the account hint before listing the folder.
        OneDriveManager.getInstance().loginWithHint(activity, cloudEntry.title, new Callback<CloudAccount>() {
            @Override
            public void onSuccess(final CloudAccount account) {
                // The listing starts only after sign-in succeeds. A failure at either step sets
                // result to 1 and ends the wait.
                OneDriveManager.getInstance().getCloudService().listFiles(parentId.equals("0") ? null : parentId,new Callback<List<OneDriveFileItem>>() {
                    @Override
                    public void onSuccess(final List<OneDriveFileItem> items) {
                        // Each returned item gets display and encoded paths built under dirHMItem,
                        // plus parent fields that point back at dirHMItem.
                        for (OneDriveFileItem oneDriveFileItem : items) {
                            // files carry a size; folder paths end with a slash
                            if (oneDriveFileItem.type == 69633) {
                                // Files get a path with no trailing slash and a numeric length.
                                // The size is then replaced by its formatted text. parseLong throws
                                // if size is not a decimal integer; the length is capped at the int range.
                                oneDriveFileItem.path = dirHMItem.path + oneDriveFileItem.name;
                                oneDriveFileItem.encodePath = dirHMItem.encodePath + oneDriveFileItem.ID;
                                oneDriveFileItem.length = (int) Math.min(Long.parseLong(oneDriveFileItem.size), Integer.MAX_VALUE);
                                oneDriveFileItem.size = CloudFormatUtil.formatFileSize(oneDriveFileItem.size);
                            } else {
                                // Folder paths end with a slash: a dir path of "/Docs/" and the
                                // name "Sub" give "/Docs/Sub/", and the encoded path appends the
                                // ID the same way.
                                oneDriveFileItem.path = dirHMItem.path + oneDriveFileItem.name + "/";
                                oneDriveFileItem.encodePath = dirHMItem.encodePath + oneDriveFileItem.ID + "/";
                            }
                            oneDriveFileItem.parentEncodePath = dirHMItem.encodePath;
                            oneDriveFileItem.parentPath = dirHMItem.path;
                        }
                        // The caller's list is replaced only on success; on failure fileItems
                        // keeps its earlier contents.
                        fileItems.clear();
                        fileItems.addAll(items);
                        result = 0;
                        busy = false;
                    }

                    @Override
                    public void onError(Throwable t) {
                        result = 1;
                        busy = false;
                    }

                });
            }

            @Override
            public void onError(Throwable t) {
                result = 1;
                busy = false;
            }

        });
        // A single wait covers both steps, because only the final callbacks clear busy.
        while (busy) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public String getRootPath() {
        return "OneDrive Business";
    }

    @Override
    public String getProviderId() {
        return CloudManager.oneDriveBusinessDir;
    }

    @Override
    public String getName() {
        return "OneDrive Business";
    }

    @Override
    public String getShareLink(CloudEntry cloudEntry, HM_CloudFileItem hmItem) {
        // No share link is produced, so callers always receive null.
        return null;
    }

    @Override
    public int downloadFile(CloudEntry cloudEntry, HM_CloudFileItem dirHMItem, String remoteFile, String localFile, int mode, final CloudAuthCallback cloudAuthCallback) {
        busy = true;
        // Sends remoteFile, localFile and dirHMItem.ID to the service's uploadFile, with an ID of
        // "0" sent as null for the root. dirHMItem.ID must not be null, or equals throws a
        // NullPointerException.
        OneDriveManager.getInstance().getCloudService().uploadFile(remoteFile, localFile, dirHMItem.ID.equals("0") ? null : dirHMItem.ID, new Callback<OneDriveFileItem>() {
            @Override
            public void onSuccess(final OneDriveFileItem item) {
                busy = false;
                // cloudAuthCallback.onFinished is called on both success and failure, so the
                // caller always hears that the transfer ended.
                cloudAuthCallback.onFinished();
                result = 0;
            }

            @Override
            public void onError(Throwable t) {
                busy = false;
                cloudAuthCallback.onFinished();
                result = 1;
            }

        });
        while (busy) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public int uploadFile(CloudEntry cloudEntry, HM_CloudFileItem hmItem, final String localFile, int mode, final CloudAuthCallback cloudAuthCallback) {
        // The parent directory is everything before the last slash, so "/sdcard/docs/a.pdf" gives
        // "/sdcard/docs". A path with no slash makes substring throw, because lastIndexOf returns
        // -1.
        String parentPath = localFile.substring(0, localFile.lastIndexOf("/"));
        File parentDir = new File(parentPath);
        if (!parentDir.exists()) {
            CloudFormatUtil.createDirectories(parentPath);
        }
        File file = new File(localFile);
        String downloadPath = localFile;

        // An existing local file is never overwritten; the target switches to the name that
        // getFileDuplicateName returns.
        if (file.exists()) {
            downloadPath = AppFileUtil.getFileDuplicateName(localFile);
        }
        busy = true;
        // Fetches the item by hmItem.ID and eTag through the service's downloadFile, writing it to
        // downloadPath.
        OneDriveManager.getInstance().getCloudService().downloadFile(hmItem.ID, hmItem.eTag, downloadPath, new Callback<Void>() {
            @Override
            public void onSuccess(final Void item) {
                busy = false;
                cloudAuthCallback.onFinished();
                result = 0;
            }

            @Override
            public void onError(Throwable t) {
                busy = false;
                cloudAuthCallback.onFinished();
                result = 1;
            }

        });
        // Waits as the other methods do; an interrupt does not end the wait.
        while (busy) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
