/*
 * Connects the app's cloud browser and document reader to a CMIS repository. It lists, uploads,
 * downloads, renames and deletes items and creates folders through a CMIS session, and it serves
 * linearized PDFs to the reader block by block. Cloud documents are addressed by colon-separated
 * paths, and the account, object id, hash, name and size are split out of them by index. Most
 * calls rely on the session, CMIS helper, rootUrl and remotePath that login or pickFolder set up.
 * Page data flows from getSchema and readBlock through readRange into a static block cache kept in
 * memory and in a temp file. Reading positions are read from and posted to an HTTP API, and the
 * results are shown as toasts through handlers.
 */
package com.ralderia.home.cloud.box;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.AppResult;
import com.ralderia.app.common.DocumentGateway;
import com.ralderia.app.common.HistoryManager.HistoryItem;
import com.ralderia.app.common.IAppFileAccess;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.event.IntListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppNativeUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.SystemHelper;
import com.ralderia.config.AppConfig;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.home.HomeStateKeys;
import com.ralderia.home.cloud.CloudFormatUtil;
import com.ralderia.home.cloud.CloudManager;
import com.ralderia.home.cloud.CloudProvider;
import com.ralderia.home.cloud.CloudService;
import com.ralderia.home.cloud.HM_CloudFileItem;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.view.filebrowser.list.FileItem;
import com.readdle.PDFExpert5.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Rendition;
import org.apache.chemistry.opencmis.client.api.Session;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ZalteroDriveStorage implements AppModule, IAppFileAccess, DocumentGateway, CloudProvider
{
    /**
     * Read once when the class loads; every HTTP call below builds its URL from this base.
     */
    public static String apiBaseUrl = AppConfig.getCloudUrl();

    /**
     * Block numbers in the order they were written to the temp cache file, so a block's position
     * in this list is its slot in that file; readCachedBlock seeks to that position times
     * blockSize.
     */
    public static ArrayList<Integer> cachedBlocks;
    /**
     * Reopened and closed around each single read or write of the temp file rather than held open.
     */
    public static RandomAccessFile cacheFile;
    /**
     * Next free slot in the temp file; it grows by one for each block written and resets to 0 when
     * the cache switches to another file.
     */
    private static int cacheWriteIndex = 0;
    /**
     * Memory limit for fetched blocks; touchBlock evicts the oldest fetch once cachedCount goes
     * past it, so after each fetch at most eight blocks remain in blockCache.
     */
    private static int maxCachedBlocks = 8;
    private static int cachedCount = 0;
    /**
     * Filled only when a block is fetched from the server; hits from memory or from the temp file
     * don't reorder it, so index 0 is always the oldest fetch still held.
     */
    private static List<Integer> blockLru; // latest used block order.
    /**
     * Number of blocks in the current file, rounded up, e.g. 600000 bytes gives 3.
     */
    private static int blockCount;
    /**
     * Object id the cache currently serves; readRange returns null for any other key, and
     * initCache resets every cache field when it changes.
     */
    private static String currentFileKey = null;
    private static int totalSize = 0;
    /**
     * One slot per block of the current file, null when that block isn't held in memory.
     */
    private static Vector<byte[]> blockCache;
    /**
     * 262144 bytes per block; the offset arithmetic in readRange, blockIndexOf, getBlock and
     * sliceBytes all depends on this size.
     */
    private static int blockSize = 512 * 512;
    
    private ProgressListener listener;
    /**
     * 31457280 bytes; the overridden downloadFile refuses existing local files larger than this.
     */
    private final long maxFileSize = 30 * 1024 * 1024;
    /**
     * Static listing shared by the getNames family of getters; listFolder clears and refills it,
     * so those getters must run right after a listing.
     */
    private static ArrayList<FileRecord> fileList;
    /**
     * The no-argument Handler binds to the looper of the thread that creates this object, so
     * messages sent from worker threads show their toast on that thread; what 0 means success and
     * anything else failure.
     */
    public Handler syncResultHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what != 0)
            {
                AppCore.getInstance().getToast().showMessage(AppCore.getInstance().getAppContext().getString(R.string.cloud_synreadingfailed));
            }
            else
            {
                AppCore.getInstance().getToast().showMessage(AppCore.getInstance().getAppContext().getString(R.string.cloud_synreadingsuccess));
            }
        }
    };
    /**
     * Remote folder URL chosen by the last pickFolder call; the private uploadFile puts new
     * documents into this folder.
     */
    private String remotePath;
    private Session session;
    /**
     * Object id of the open cloud document, set by saveDocument and read by getSchema and
     * readBlock.
     */
    private String objectId;
    /**
     * Size of the open document as reported by the native schema parser; zero makes readBlock
     * return nothing.
     */
    private int fileSize;
    private CmisFileManager cmisHelper;

    /**
     * Background job started by notifyDocumentEvent that posts the current reading position to the
     * server and then dismisses the sync dialog.
     */
    private class OpenFileTask implements Runnable
    {
        private String filePath;
        private HistoryItem viewParams;
        
        public OpenFileTask(String path, HistoryItem viewParams)
        {
            super();
            this.filePath = path;
            this.viewParams = viewParams;
        }

        @Override
        public void run()
        {
            Cursor cursor2 = null;
            String serverId = null;
            int ret = -1;
            
            // Only cloud paths are posted; any other path keeps ret at -1, which
            // downloadResultHandler shows as a failure.
            if (filePath.startsWith("1:Zaltero Cloud:"))
            {
                // Field 2 of the colon-separated path holds the account and field 3 the object id.
                String[] path = filePath.split(":");
                // Scans every cloudserver row for one whose column 1 matches this provider's name
                // and column 4 the account; column 2 of that row holds the server id sent as the
                // session cookie.
                cursor2 = AppCore.getInstance().getDatabaseHelper().query("cloudserver", null, null, null, null, null, null);
                int count = cursor2.getCount();
                int i;
                for (i = 0; i < count; ++i)
                {
                    cursor2.moveToPosition(i);
                    if (cursor2.getString(1).equals(getName()) && cursor2.getString(4).equals(path[2]))
                    {
                        serverId = cursor2.getString(2);
                        cursor2.getString(6);
                        break;
                    }
                }
                cursor2.close();
                // Kept on the instance so that readBlock can pass it on later.
                serverToken = serverId;
                // i reaches count only when no row matched, and then nothing is posted.
                if (i != count)
                {
                    // Display mode 3 keeps its offsets and zoom in separate fields (offsetX,
                    // offsetY, secondaryZoom), while the other modes use getOffset() and zoom.
                    if (viewParams.getDisplayState().displayMode == 3)
                    {
                        ret = postPagePreview(serverId, path[3], viewParams.getDisplayState().pageIndex, viewParams.getDisplayState().offsetX, viewParams.getDisplayState().offsetY, viewParams.getDisplayState().secondaryZoom,
                                viewParams.getDisplayState().displayMode, viewParams.getDisplayState().rotation+"");
                    }
                    else
                    {
                        ret = postPagePreview(serverId, path[3], viewParams.getDisplayState().pageIndex, viewParams.getDisplayState().getOffset().x, viewParams.getDisplayState().getOffset().y, viewParams.getDisplayState().zoom,
                                viewParams.getDisplayState().displayMode, viewParams.getDisplayState().rotation+"");
                    }
                }
            }

            // The dialog was shown by notifyDocumentEvent; dismiss throws IllegalArgumentException
            // when its window is already gone, and catching it makes sure the result is still
            // posted.
            try
            {
                // Dismiss the dialog
                progressDialog.dismiss();
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }

            // Handing the result to a Handler lets the toast appear on that handler's thread
            // instead of this worker thread.
            Message msg = new Message();
            msg.what = ret;
            downloadResultHandler.sendMessage(msg);
        }
    }

    private TextView passwordErrorText;

    private ProgressDialog progressDialog;

    /**
     * Builds the AtomPub sessions used by login and pickFolder.
     */
    private CmisSessionProvider sessionFactory = new CmisSessionProvider();

    private List<com.ralderia.home.cloud.CloudEntry> listeners = new ArrayList<com.ralderia.home.cloud.CloudEntry>();

    /**
     * Server id found in the cloudserver table; sent as a session cookie with position updates.
     */
    private String serverToken;

    /**
     * Receives OpenFileTask results: 0 shows the sync-success toast, and -1 or 8 the failure
     * toast.
     */
    private Handler downloadResultHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                // The reading position has been synchronized.
                AppCore.getInstance().getToast().showMessage(AppCore.getInstance().getAppContext().getString(R.string.cloud_synreadingsuccess));
            }
            else
            {
                // Failed to synchronize reading history.
                AppCore.getInstance().getToast().showMessage(AppCore.getInstance().getAppContext().getString(R.string.cloud_synreadingfailed));
            }
        }
    };
    private final String rootPath = "";
    private boolean active = true;
    /**
     * Registered with the event manager in loadModule and removed in unloadModule; its callback
     * ignores the progress values.
     */
    private IntListener progressListener = new IntListener()
    {
        @Override
        public void onIntValue( int nProgress )
        {
        }

    };
    /**
     * Repository URL for the account, filled by pickFolder and by sessionHandler after a login;
     * listing, folder creation and upload paths are all built on it.
     */
    private String rootUrl = "";
    private RepositoryPaths pathResolver = new RepositoryPaths();

    /**
     * Gives the reader the linearized index of the open document. The native helper reads the full
     * file size from the index, and initCache sizes the block cache to match. With no index,
     * fileSize becomes 0 and 200 is returned, so readBlock serves nothing. objectId and session
     * must already be set.
     */
    @Override
    public int getSchema(AppResult result, String filePath)
    {
        byte[] data = fetchLinearizedIndex(objectId);
        if (data == null)
        {
            fileSize = 0;
            return 200;
        }
        else
        {
            AppNativeUtil nativeUtil = new AppNativeUtil();
            fileSize = nativeUtil.getFileSizeFromSchema(data);
            initCache(objectId, fileSize);
            AppLog.debug("", "##cmis## filesize: " + fileSize);
            result.mResult = data;
        }

        return 0;
    }

    @Override
    public int getSize()
    {
        return fileSize;
    }

    /**
     * Copies document bytes starting at offset into buffer at index through readRange and its
     * block cache. Returns the number of bytes fetched, or 0 when no size is known, the range
     * can't be read or the data won't fit in buffer.
     */
    @Override
    public int readBlock(int offset, byte[] buffer, int index, int length)
    {
        AppLog.debug("", "readBlock");
        if (fileSize != 0)
        {
            // objectId travels as the token that both keys the cache and names the document to
            // fetch.
            byte[] data = readRange(objectId, serverToken, fileHash, offset, length, blockTag);
            if (data == null || data.length > buffer.length)
            {
                return 0;
            }

            System.arraycopy(data, 0, buffer, index, length);

            return data.length;
        }

        return 0;
    }

    /**
     * Writes are not supported; the method reports 0 bytes written.
     */
    @Override
    public int writeBlock(int offset, byte[] buffer, int index, int length)
    {
        return 0;
    }

    @Override
    public void flush()
    {
        // not implemented.
    }
    
    /**
     * True only when the feature flag is on and the path is either a cloud path or a cached local
     * copy under the temporary cloud folder.
     */
    @Override
    public boolean isDocumentOpen(String filePath)
    {
        if (HomeStateKeys.enableZalteroDrive)
        {
            return filePath.startsWith("1:Zaltero Cloud:") || isCachedPath(filePath);
        }
        return false;
    }

    @Override
    public boolean canRead()
    {
        return false;
    }

    @Override
    public boolean canWrite()
    {
        return false;
    }

    /**
     * Returns this provider only when a session exists, the path's account field matches the
     * logged-in account and the object named by field 3 exists on the server; any other path gives
     * null.
     */
    public IAppFileAccess resolveAccess(String filePath)
    {
        if (filePath.startsWith("1:Zaltero Cloud:") && session != null)
        {
            String path[] = filePath.split(":");
            if (path[2].equals(accountName) && checkRemotePath(path[3]))
            {
                return this;
            }
        }

        return null;
    }

    /**
     * Prepares settings for a file that has history: cloud paths get this provider as file access
     * and their object id as file path, while other paths have their file access cleared. Returns
     * null when there is no history item or it holds neither file access nor document settings.
     */
    @Override
    public DocumentSettings openDocument(String filePath, HistoryItem document)
    {
        DocumentSettings doc = null;
        if (document != null && (document.getFileAccess() != null || document.getDocument() != null))
        {
            doc = document.getDocument();
            if (doc == null)
            {
                doc = new DocumentSettings();
                doc.displayName = filePath;
            }
            if (filePath.startsWith("1:Zaltero Cloud:"))
            {
                doc.fileAccess = this;
                doc.filePath = getObjectId(filePath);
            }
            else
            {
                doc.fileAccess = null;
            }
            doc.page = AppFileUtil.getFileType(filePath);
        }

        return doc;
    }
    
    /**
     * Field 3 of a cloud path, e.g. "a:b:c:id42:h:n" gives "id42"; a path with fewer fields throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getObjectId(String filePath)
    {
        String[] param = filePath.split(":");
        return param[3];
    }
    
    /**
     * Account from the login or from the first pickFolder; resolveAccess compares path field 2
     * against it.
     */
    private String accountName;
    private String fileName;
    /**
     * Hash of the open document, passed along with each block read.
     */
    private String fileHash;
    private String blockTag;
    /**
     * Updates the view parameters of a history item from the reading position stored in the cloud.
     */
    @Override
    public void saveDocument(DocumentSettings document, HistoryItem historyItem)
    {
        // The display name carries the full cloud path, and the fields below are split out of it.
        String filePath = document.displayName;
        FileRecord cloudEntry = new FileRecord();     
        
        // Set before anything else so the history item gets this provider's access, or null, even
        // when the sync below stops early.
        historyItem.setFileAccess(this.resolveAccess(filePath));            
        if (filePath.startsWith("1:Zaltero Cloud:"))
        {
            new ListResult();
            int index;
            String path;
            // A local path of a cached cloud file
            if (isCachedPath(filePath))
            {
                path = CloudManager.extractFileName(filePath);
                // For a cached local copy, the hash is computed from the file's bytes with MD5,
                // and the name is the part after the last slash.
                fileHash = ZalteroDriveStorage.computeFileHash(new File(filePath), "MD5");
                fileName = filePath.substring(filePath.lastIndexOf("/")+1);
            }
            else
            {
                // Cloud path fields by index: 2 account, 3 object id, 4 hash, 5 name.
                String[] params = filePath.split(":");
                path = params[2];
                fileName = params[5];
                fileHash = params[4];
                objectId = params[3];
            }

            // Same lookup as in OpenFileTask: finds the server id in this provider's row for the
            // account.
            Cursor cursors = AppCore.getInstance().getDatabaseHelper().query("cloudserver", null, null, null, null, null, null);
            int count = cursors.getCount();
            int cnt = 0;
            String id = null;
            for (; cnt < count; ++cnt)
            {
                cursors.moveToPosition(cnt);
                if (cursors.getString(1).equals(getName()) && cursors.getString(4).equals(path))
                {
                    id = cursors.getString(2);
                    break;
                }
            }
            cursors.close();
            serverToken = id;
            
            // Runs only when a matching row was found; otherwise nothing is synced and no toast
            // appears.
            if (cnt != count)
            {
                objectId = filePath.startsWith("1:Zaltero Cloud:")? getObjectId(filePath): document.filePath;
                // Returns 0 with pageNumber filled, or 8 on failure; the result is posted to
                // syncResultHandler either way.
                index = loadPageInfo(ZalteroAccountModule.getInstance().getAccessToken(), cloudEntry, objectId);
                if (index == 0)
                {
                    // 1 means the cloud position is applied. compareDates gives 1 only when the
                    // cloud time is later than the local last-open time. It gives 2 when a date
                    // fails to parse, and the method then returns with no toast. A result of -1 or
                    // 0 leaves the history untouched but still reports success.
                    int isFIT = 1;
                    
                    // Skipped when either time is empty, so a missing timestamp on either side
                    // defaults to applying the cloud position.
                    if (!historyItem.getLastOpenTime().equals("") && (cloudEntry.modifyTime.length() > 0))
                    {
                        // Comparison read file time
                        isFIT = compareDates(CloudFormatUtil.formatTime(Long.valueOf(cloudEntry.modifyTime)), historyItem.getLastOpenTime());
                    }
                    if (isFIT == 2)
                    {
                        return;
                    }
                    else if (isFIT == 1)
                    {
                        AppLog.debug("history", "index " + cloudEntry.pageNumber);
                        AppLog.debug("history", ""+parseStartX(cloudEntry.startX));
                        AppLog.debug("history", ""+parseStartY(cloudEntry.startY));
                        if (cloudEntry.modifyTime.length() > 0)
                        {
                            historyItem.setLastOpenTime(CloudFormatUtil.formatTime(Long.valueOf(cloudEntry.modifyTime)));
                        }
                        if(cloudEntry.pageNumber.length() > 0)
                        {
                            // The cloud page number is 1-based and the display state is 0-based,
                            // e.g. "5" becomes 4; an empty value starts at the first page.
                            historyItem.getDisplayState().pageIndex = Integer.valueOf(cloudEntry.pageNumber) - 1;
                        }
                        else
                        {
                            historyItem.getDisplayState().pageIndex =  0;
                        }   
                        
                        int screenOrientation= 0;
                        
                        if (cloudEntry.displayMode.length() > 0)
                        {
                            screenOrientation = Integer.valueOf(cloudEntry.displayMode);
                        }
                        // Display mode 3 stores the zoom as secondaryZoom (percentage divided by
                        // 100) with zoom type 2, matching the fields OpenFileTask reads for this
                        // mode when it posts.
                        if (screenOrientation == 3)
                        {
                            historyItem.getDisplayState().offsetX = parseStartX(cloudEntry.startX);
                            historyItem.getDisplayState().offsetY = parseStartY(cloudEntry.startY);
                            historyItem.getDisplayState().secondaryZoom = (float)parseZoom(cloudEntry.zoom)/100;
                            historyItem.getDisplayState().zoomType = 2;
                            historyItem.getDisplayState().displayMode = 3;
                            historyItem.getDisplayState().rotation = parseRotation(cloudEntry.rotation);
                        }
                        else
                        {
                            historyItem.getDisplayState().offsetX = parseStartX(cloudEntry.startX);
                            historyItem.getDisplayState().offsetY = parseStartY(cloudEntry.startY);
                            // The zoom arrives as a percentage. "150" gives 1.5, which is above 1,
                            // so a custom zoom is used. "100", or an empty value (1/100 = 0.01),
                            // falls back to fit-page with zoom 1.
                            if (parseZoom(cloudEntry.zoom)/100 > 1)
                            {
                                AppLog.debug("history", "customize " + parseZoom(cloudEntry.zoom)/100);
                                historyItem.getDisplayState().zoom=  (float)parseZoom(cloudEntry.zoom)/100;
                                historyItem.getDisplayState().zoomType = 2;
                                historyItem.getDisplayState().zoomMode = 3;
                            }
                            else
                            {
                                AppLog.debug("history", "fitpage");
                                historyItem.getDisplayState().zoomType = 1;
                                historyItem.getDisplayState().zoom = 1;
                            }
                            historyItem.getDisplayState().rotation = parseRotation(cloudEntry.rotation);
                        }
                    }
                    Message resultMsg = new Message();
                    resultMsg.what = index;
                    syncResultHandler.sendMessage(resultMsg);
                }
                else
                {
                    Message resultMsg = new Message();
                    resultMsg.what = index;
                    syncResultHandler.sendMessage(resultMsg);
                }
            }

        }
        else
        {
            return;
        }
    }
    
    private String getFileName(String filePath) 
    {
        String[] params = filePath.split(":");
        return params[5];
    }

    private String getFileSizeLabel(String filePath) 
    {
        String[] params = filePath.split(":");
        return CloudFormatUtil.formatFileSize(params[6]);
    }
    
    /**
     * Recognises a local copy downloaded into the temporary cloud folder. The path must start with
     * the temp folder prefix and contain a further slash, searched from 19 characters past the
     * start of the marker text. When the marker is absent, indexOf gives -1 and the search starts
     * at index 18.
     */
    public static boolean isCachedPath(String filePath)
    {
        if (filePath.startsWith(CloudManager.zalteroCloudPath + "Tmp/Zaltero Drive"))
        {
            if (filePath.indexOf("/", filePath.indexOf("Zaltero/Zaltero cloud/") + 19) != -1)
            {
                return true;
            }
        }
        return false;
    }

    private String normalizePath(String filePath)
    {
        String path = filePath;
        return path;
    }
    
    /**
     * Returns the drawable id for this provider: the add icon for the main UI and the plain icon
     * otherwise.
     */
    @Override
    public int setOnline(boolean mainUI)
    {
        if(mainUI)
        {
            return R.drawable._30500_cloud_foxitcloud_add;
        }
        else
        {
            return R.drawable._30500_cloud_foxitcloud_icon;
        }
    }

    /**
     * With no parent view, logs in silently on a worker thread from the saved account and reports
     * 0 or 8 through sessionHandler; with a parent view, shows the account module's login dialog
     * instead.
     */
    @Override
    public void login(final Activity activity, View parent, final ProgressListener listener)
    {
        this.listener = listener;

        if (parent == null)
        {
            // Authenticate the user on a background thread
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    accountName = ZalteroAccountModule.getInstance().getUserEmail();
                    ZalteroAccountModule.getInstance().loadSavedPassword();
                    // The access token opens the session; on success a CmisFileManager is built on
                    // it for the folder operations.
                    session = sessionFactory.createAtomPubSession(ZalteroAccountModule.getInstance().getAccessToken());
                    Message ret = new Message();
                    if (session != null)
                    {
                        cmisHelper = new CmisFileManager(session);
                        ret.what = 0;
                    }
                    else
                    {
                        ret.what = 8;
                    }
                    sessionHandler.sendMessage(ret);
                }
            });
            AppCore.getInstance().getThreadManager().execute(thread);
        }
        else
        {
            requestLogin(activity);
        }
    }
    
    /**
     * Posts the reading position of a document to the HTTP API, with sessionId as a cookie.
     * Returns 0 when the server answers 200 with a page_number field, and 8 on any other status, a
     * missing field or any exception.
     */
    public static int postPagePreview(String sessionId, String objectId, int pageNumber, int startX, int startY, float scale, int screenOrientation, String rotation)
    {
        try
        {
            JSONObject jSessionO = new JSONObject();
            JSONObject jPara = new JSONObject();
            JSONObject jclientD = new JSONObject();
            jclientD.put("client_name", "Zaltero Moblie PDF For Android");
            jclientD.put("page_rotate", rotation);
            jclientD.put("display_mode", screenOrientation);
            // The scale is written as a percentage, e.g. 1.5 becomes 150, while negative values
            // are written unchanged.
            if (scale < 0)
            {
                AppLog.debug("history", "set scale "+scale);
                jclientD.put("zoom_mode", scale);
            }
            else
            {
                AppLog.debug("history", "set scale "+scale*100);
                jclientD.put("zoom_mode", scale*100);
            }
            AppLog.debug("history", "set x " + startX);
            AppLog.debug("history", "set y " + startY);
            jPara.put("page_id", pageNumber+1);// page id should base on 1
            jPara.put("start_pos_x", startX);
            jPara.put("start_pos_y", startY);
            jPara.put("reading_client_data", jclientD);

            // The request body holds the object id and the 1-based page number, e.g. page index 4
            // is sent as 5.
            jSessionO.put("object_id", objectId);
            jSessionO.put("page_number", pageNumber + 1);
            String urlString = apiBaseUrl + "/api/document/post-doc-preview-page?access-token=" + ZalteroAccountModule.getInstance().getAccessToken();
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Cookie", "ZALTERO_SESSIONID=" + sessionId);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            String para = jSessionO.toString();
            
            // The length is counted from the same default-charset bytes that are written below, so
            // header and body agree.
            conn.setRequestProperty("Content-Length", String.valueOf(para.getBytes().length));
            // Ten-second connect and read limits keep the worker thread from hanging; a timeout
            // throws and gives 8.
            conn.setConnectTimeout(1000 * 10);
            conn.setReadTimeout(1000 * 10);
            conn.setUseCaches(false);
    
            OutputStream outwritestream = conn.getOutputStream();
            outwritestream.write(para.getBytes());
            outwritestream.flush();
            outwritestream.close();
            
            if (conn.getResponseCode() == 200)
            {
                BufferedReader bffReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer strBuff = new StringBuffer();
                String str = "";
                while ((str = bffReader.readLine()) != null)
                {
                    strBuff.append(str);
                }
                jSessionO = (JSONObject) new JSONTokener(strBuff.toString()).nextValue();
                // getString throws when the key is missing, so that case ends in the catch and
                // returns 8.
                if (jSessionO.getString("page_number") != null)
                {
                    return 0;
                }
                return 8;
            }
            else
            {
                return 8;
            }
        }
        catch (Exception e)
        {
            LogUtil.log("Exception" , "" + e.getMessage());
            e.printStackTrace();
            return 8;
        }
    }

    /**
     * Connects to the cloud service, registers as a document gateway and adds the progress
     * listener; unloadModule undoes each of these steps.
     */
    @Override
    public boolean loadModule()
    {
        ((CloudService) AppCore.getInstance().findModule("cloud")).connect(this);
        AppCore.getInstance().getGatewayRegistry().register(this);
        AppCore.getInstance().getEventManager().addListener(progressListener);
        return true;
    }

    @Override
    public String getRootPath()
    {
        return getName();
    }

    @Override
    public boolean unloadModule()
    {
        ((CloudService) AppCore.getInstance().findModule("cloud")).disconnect(this);
        AppCore.getInstance().getGatewayRegistry().unregister(this);
        AppCore.getInstance().getEventManager().removeListener(progressListener);
        return true;
    }

    /**
     * Shows the account login dialog; the callback only casts its arguments and does nothing with
     * the result.
     */
    private void requestLogin(final Activity activity)
    {
        ZalteroAccountModule zalteroAccount = (ZalteroAccountModule) AppCore.getInstance().findModule("foxitaccount");
        zalteroAccount.showLoginDialog(activity, new TaggedResultAdapter() {
            @Override
            public void onResult(boolean success, Object userObject, Object remoteObject, Object progressObject)
            {
                handleResult(success, (Void) userObject, (Void) remoteObject, (Void) progressObject);
            }

            public void handleResult(boolean success, Void userData, Void remoteData, Void progressData)
            {
            }
        });
    }

    /**
     * Creates a folder named value under the item's path through validateItem; returns 0 on
     * success and 8 otherwise.
     */
    @Override
    public int createFolder(com.ralderia.home.cloud.CloudEntry cloudEntry, HM_CloudFileItem cloudFileItem, String value)
    {
        return validateItem(cloudEntry, cloudFileItem, value);
    }

    /**
     * Renames the item on the server through copyItem, which also stores the returned object id in
     * the item.
     */
    @Override
    public int renameFile(com.ralderia.home.cloud.CloudEntry cloudEntry, HM_CloudFileItem cloudFileItem, String value)
    {
        return copyItem(cloudEntry, cloudFileItem, value);
    }

    @Override
    public String getName()
    {
        return "Zaltero Drive";
    }

    /**
     * Sends the local file at path to the current remote folder. Files over 30 MiB are refused
     * with 1. Other files go to the private uploadFile, which returns 0 or -1 and uses localPath
     * as the remote name.
     */
    @Override
    public int downloadFile(com.ralderia.home.cloud.CloudEntry cloudEntry, HM_CloudFileItem cloudFileItem, String path, String localPath, int pos,
            CloudAuthCallback cloudAuthCallback)
    {
        // The maximum size of a local file that can be sent to the cloud
        File file = new File(path);
        // A path that doesn't exist skips this limit and fails later, when the upload opens the
        // file.
        if (file.exists() && file.length() > maxFileSize)
        {
            return 1;
        }

        return uploadFile(cloudFileItem, path, localPath, pos);
    }

    /**
     * Saves a cloud item to the local path. It creates the folder if needed, picks a name that
     * doesn't clash, checks free SD space and then streams the content through the private
     * downloadFile. Returns 50 for too little space, otherwise 0 or 8.
     */
    @Override
    public int uploadFile(com.ralderia.home.cloud.CloudEntry cloudEntry, HM_CloudFileItem cloudFileItem, String path, int pos,
            CloudAuthCallback cloudAuthCallback)
    {
        int ret = 0;

        // Requires a slash in path: lastIndexOf gives -1 otherwise and substring throws.
        String folder = path.substring(0, path.lastIndexOf("/"));
        // Check if the local folder exist, otherwise we cannot download the
        // file from the cloud
        boolean exist = new File(folder).exists();
        if (!exist)
        {
            CloudFormatUtil.createDirectories(folder);
        }

        // Rename the file when a local file with the same name exists
        exist = new File(path).exists();
        if (exist)
        {
            // Get the non-duplicate name
            path = AppFileUtil.getFileDuplicateName(path);
        }

        // Not enough free space on the SD card
        if (Integer.valueOf(cloudFileItem.sizel) > AppFileUtil.getSDFreeSize())
        {
            ret = 50;// 50 for insufficient storage
            return ret;
        }
        
        // path may have been given a new name above, and the file is written under that name.
        ret = downloadFile(cloudFileItem.ID, path, cloudEntry.serverId, pos);
        return ret;
    }

    /**
     * Deletes each listed item by id; a failure on one item sets the result to 8, but the loop
     * goes on with the rest.
     */
    @Override
    public int deleteFiles(com.ralderia.home.cloud.CloudEntry cloudEntry, List<HM_CloudFileItem> list)
    {
        int ret = 0;
        String[] ids = new String[list.size()];

        for (int i = 0; i < list.size(); ++i)
        {
            ids[i] = list.get(i).ID;

            if (this.createFolder(cloudEntry.serverId, list.get(i).ID) != 0)
            {
                ret = 8;
            }
        }

        return ret;
    }

    /**
     * Dropping the session makes the next pickFolder build a new one.
     */
    @Override
    public void clearCache()
    {
        session = null;
    }

    /**
     * Lists the folder at item.path into list. It opens a session from the entry's server id if
     * none exists, sets rootUrl and remotePath, and converts the listing into file items. Returns
     * 0, passes 13 through unchanged, and returns 8 for any other result.
     */
    @Override
    public int pickFolder(Activity activity,com.ralderia.home.cloud.CloudEntry cloudEntry, HM_CloudFileItem item, List<HM_CloudFileItem> list, final CloudAuthCallback callback)
    {
        AppLog.debug("", "retrieve.");

        ListResult pathList = new ListResult();
        
        if(accountName == null)
        {
            accountName = cloudEntry.title;
        }
        
        if (session == null)
        {
            session = sessionFactory.createAtomPubSession(cloudEntry.serverId);
            cmisHelper = new CmisFileManager(session);
            if (session == null)
            {
                return 8;
            }
        }
        
        // remotePath is where later uploads go, so browsing a folder also selects the upload
        // target.
        rootUrl = pathResolver.getReadingPath(accountName);
        
        if (item.path.equals("/"))
        {
            remotePath = rootUrl;
        }
        else
        {
            remotePath = rootUrl + item.path;
        }
        
        // Fills the static fileList; the getters below read it in the same order, so all the
        // arrays share indexes.
        int ret = listFolder(item.path, pathList);
      
        AppLog.debug("", String.format("CloudReading-RETRIEVE user: %s ret: %d", cloudEntry.path, ret));
        if (ret == 13)
        {
            return ret;
        }
        else if (ret == 0)
        {
            list.clear();
            // An empty listing still clears list and returns 0.
            if (pathList.count != 0)
            {
                String[] names = this.getNames();
                String[] paths = this.getPaths();
                String[] dates = this.getDates();
                String[] sizes = this.getSizes();
                String[] ids = this.getIds();
                String[] hashes = this.getHashes();
                int[] types = this.getTypes();
                for (int i = 0; i < names.length; ++i)
                {
                    HM_CloudFileItem hm_fileItem = new HM_CloudFileItem();

                    hm_fileItem.type = types[i];
                    hm_fileItem.name = names[i];
                    // getDates formatted the timestamps as text, so parsing them back with this
                    // pattern gives milliseconds again; a parse failure sets 0.
                    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        hm_fileItem.lastModifyTime = s.parse(dates[i]).getTime();
                    } catch (ParseException e) {
                        hm_fileItem.lastModifyTime = 0;
                    }
                    hm_fileItem.date = dates[i];
                    hm_fileItem.size = CloudFormatUtil.formatFileSize(sizes[i]);
                    // a folder's size is "" (formatFileSize shows it as such)
                    hm_fileItem.sizel = AppUtil.isEmpty(sizes[i]) ? 0 : (int) Math.min(Long.parseLong(sizes[i]), Integer.MAX_VALUE);
                    hm_fileItem.length = hm_fileItem.sizel;
                    hm_fileItem.ID = ids[i];
                    // The hashes come from the thumbnail field, which listFolder sets to "".
                    hm_fileItem.hash = hashes[i];
                    hm_fileItem.path = paths[i];
                    hm_fileItem.encodePath = paths[i];
                    // 69648 marks a folder
                    if (hm_fileItem.type == 69648)
                    {
                        hm_fileItem.path += "/";
                        hm_fileItem.encodePath +="/";
                    }
                    
                    // The parent paths let the browser move back up a level.
                    hm_fileItem.parentPath = item.path;
                    hm_fileItem.parentEncodePath = item.encodePath;
                    
                    AppLog.debug("", "TEST:" + hm_fileItem.parentPath+"  "+hm_fileItem.path);
                    list.add(hm_fileItem);
                }
            }
            return 0;
        }
        else
        {
            return 8;
        }

    }

    /**
     * Opens a cloud file on a new thread. A document with a linearized index opens as a cloud path
     * built from its entry path, id, hash, name and size, so the reader streams it block by block.
     * Any other file opens through its local temp path.
     */
    @Override
    public void browse(FileItem fileItem, final com.ralderia.home.cloud.CloudEntry cloudEntry, BrowseOptions browseOptions, CloudAuthCallback cloudAuthCallback)
    {
        // Local temp path made of the cloud folder, "Tmp/", the provider name, the entry path and
        // the item path.
        final String srcPath = CloudManager.zalteroCloudPath + "Tmp/" + getName() + "/" + cloudEntry.path + fileItem.path; 
        
        Runnable linearlizedBrowse = new Runnable(){
            @Override
            public void run()
            {
                if (isLinearized(((HM_CloudFileItem)fileItem).ID))
                {
                    // The fields follow the entry path in the order id, hash, name, size, and then
                    // a slash and the name are appended.
                    String replacePath = "" + cloudEntry.path + ":" + ((HM_CloudFileItem)fileItem).ID + ":" +
                                    ((HM_CloudFileItem)fileItem).hash + ":" + 
                                    ((HM_CloudFileItem)fileItem).name + ":" + 
                                    ((HM_CloudFileItem)fileItem).sizel;
                    String srcPath = replacePath + ":"+"/" + ((HM_CloudFileItem)fileItem).name;
                    AppLog.debug("", String.format("file is Linearized : %s", srcPath));
                    AppCore.getInstance().getHomeModule().openFile(srcPath);
                }
                else
                {
                    AppCore.getInstance().getHomeModule().openFile(srcPath);
                }
            }
        };
        
        // Runs on its own thread because isLinearized makes a server round trip.
        new Thread(linearlizedBrowse).start();
    }

    /**
     * Share link
     */
    @Override
    public String getShareLink(com.ralderia.home.cloud.CloudEntry cloudFileItem, HM_CloudFileItem cloudFileItem2)
    {
        return null;
    }

    @Override
    public String getProviderId()
    {
        return CloudManager.zalteroCloudPath;
    }

    /**
     * Handles login results from the worker thread. 0 computes rootUrl for the account and reports
     * success, 15 shows the password error text, and any other code is passed to the listener.
     */
    private Handler sessionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                rootUrl = pathResolver.getReadingPath(accountName);
                if (listener != null)
                {
                    listener.onProgress(msg.what);
                }
            }
            else if (msg.what == 15)
            {
                passwordErrorText.setText(AppCore.getInstance().getAppContext().getString(R.string.cloud_foxitcloud_password_err));
                passwordErrorText.setVisibility(View.VISIBLE);
            }
            else
            {
                if (listener != null)
                {
                    listener.onProgress(msg.what);
                }
            }
        }
    };

    /**
     * Holds the entry count that listFolder reports.
     */
    class ListResult
    {
        public int count;
    }
    
    /**
     * One listing entry or one reading-position record; every text field starts as "", so the
     * length checks in saveDocument work without null checks.
     */
    class FileRecord
    {
        int     fileType;
        String  path = "";
        String  name = "";
        String  size = "";
        String  lastModified = "";
        String  thumbnail = "";
        String  itemId = "";
        String  modifyTime = "";
        String  pageNumber = "";
        String  startX = "";
        String  startY = "";
        String  zoom = "";
        String  pageTag = "";
        String  rotation = "";
        String  displayMode = "";
        String  layoutMode = ""; 
    }
    /**
     * Reads the whole linearized-index rendition of the document into memory; returns null when
     * the document has no such rendition or any call fails.
     */
    private byte[] fetchLinearizedIndex(String id)
    {
        try
        {
            Rendition renditionObject = null;
            InputStream is = null;
            // Casts to Document, so a folder id raises ClassCastException, which the catch turns
            // into null.
            Document document = (Document) session.getObject(session.createObjectId(id));
            List<Rendition> rendition = document.getRenditions();

            Iterator<Rendition> renditionIterator = rendition.iterator();
            while (renditionIterator.hasNext())
            {
                renditionObject = renditionIterator.next();
                if (renditionObject.getKind().equals("smx:linearized_index"))
                {
                    is = document.getContentStream(renditionObject.getStreamId()).getStream();

                    // read the whole stream
                    int read = 0;
                    // The stream is read in 1 KiB chunks, which are appended until read returns
                    // -1.
                    byte[] bytes = new byte[1024];
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    while ((read = is.read(bytes)) != -1)
                    {
                        out.write(bytes, 0, read);
                    }
                    out.flush();
                    is.close();
                    out.close();

                    return out.toByteArray();
                }
            }

            return null;
        } catch (Exception e)
        {
            LogUtil.log("Exception" , "" + getClass() + e.getMessage());
            return null;
        }
    }

    /**
     * Reads size bytes at offset from the document's linearized-PDF rendition, clamped at
     * fileSize. E.g. with fileSize 600000, offset 524288 and size 262144, only 75712 bytes are
     * requested. Returns null when the rendition is missing or the stream ends early.
     */
    private byte[] fetchPdfRange(Document document, int size, int offset)
    {
        byte[] data = null;
        int readSize = size;
        
        if (offset + size > fileSize)
        {
            readSize = fileSize - offset;
        }

        AppLog.debug("", String.format("##cmis## getContentStream : %d - %d", size, readSize));
        
        List<Rendition> rendition = document.getRenditions();
        Iterator<Rendition> renditionIterator = rendition.iterator();
        while (renditionIterator.hasNext())
        {
            Rendition renditionObject = renditionIterator.next();
            if (renditionObject.getKind().equals("smx:linearized_pdf"))
            {
                InputStream is = document.getContentStream(renditionObject.getStreamId(), BigInteger.valueOf(offset), BigInteger.valueOf(readSize)).getStream();
                
                // read the requested range
                int read = 0;
                data = new byte[readSize];
                try
                {
                    // read may return fewer bytes than asked, so this loops until readSize bytes
                    // arrive; an early end of stream becomes an IOException and then null.
                    while (read != readSize)
                    {
                        AppLog.debug("", String.format("##cmis## getContentStream : prv-count - %d, offset - %d, size - %d", read, offset + read, readSize - read));
                        int count = is.read(data, read, readSize - read);
                        if (count == -1)
                        {
                            throw new IOException("the stream ended at " + read + " of " + readSize + " bytes");
                        }
                        read = read + count;
                        AppLog.debug("", String.format("##cmis## getContentStream :  %d --- %d", read, readSize));
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                    data = null;
                } finally {
                    try {
                        is.close();
                    } catch (Exception e)
                    {
                        LogUtil.log("Exception" , "" + getClass() + e.getMessage());
                        e.printStackTrace();
                    }
                }
                
                // Only the first matching rendition is used.
                break;
            }
        }

        return data;
    }

    /**
     * Rebuilds the static fileList from the children of rootUrl + path and stores the count in
     * listResult. A missing object gives an empty but successful listing, and a non-folder gives
     * 8. An error part-way through keeps what was collected and still returns 0.
     */
    private int listFolder(String path, ListResult listResult)
    {
        AppLog.debug("", "cmis_getFileList");
        if (fileList == null)
        {
            fileList = new ArrayList<FileRecord>();
        }
        fileList.clear();
        AppLog.debug("", "Path: " + rootUrl + path);
        // Ids of folders already added; a child whose id is already here is not filled in again.
        Map<String, String> fitList = new HashMap<String, String>();
        LogUtil.log("fx_cloud_session", "HM_ZalteroCloud会去调用session么--------------------2");
        CmisObject object = cmisHelper.getObject(rootUrl + path);
        if (object == null)
        {
            listResult.count = fileList.size();
            return 0;
        }

        try {
            if (!object.getBaseTypeId().toString().equals("CMIS_FOLDER"))
            {
                AppLog.debug("", String.format("%s not a valid directory", path));
                return 8;
            }
            else
            {
                Folder root = (Folder) object;
                for (CmisObject o : root.getChildren())
                {
                    FileRecord cloudEntry = new FileRecord();
                    String id = o.getId();
            
                    // Each child is fetched again by id to read its base type; folders get type
                    // 69648 and an empty size.
                    if (!fitList.containsKey(id) && session.getObject(id).getBaseTypeId().toString().equals("CMIS_FOLDER"))
                    {
                        fitList.put(id, o.getName());

                        cloudEntry.fileType = 69648;
                        cloudEntry.thumbnail = "";
                        cloudEntry.name = o.getName();
                        cloudEntry.size = "";
                        cloudEntry.itemId = o.getId();
                        cloudEntry.lastModified = String.valueOf(o.getLastModificationDate().getTime().getTime());
                    }
                    
                    // Documents get type 69633 and their content stream length as size.
                    if (!fitList.containsKey(id) && session.getObject(id).getBaseTypeId().toString().equals("CMIS_DOCUMENT"))
                    {
                        Document file = (Document) o;
                        
                        cloudEntry.fileType = 69633;
                        cloudEntry.thumbnail = "";
                        cloudEntry.name = o.getName();
                        cloudEntry.size = String.valueOf(((Document)o).getContentStreamLength());
                        cloudEntry.itemId = o.getId();
                        cloudEntry.lastModified = String.valueOf(o.getLastModificationDate().getTime().getTime());
                    }
                    
                    // Paths are relative to rootUrl, e.g. path "/docs/" and name "a.pdf" give
                    // "/docs/a.pdf".
                    cloudEntry.path = path + cloudEntry.name;
                    fileList.add(cloudEntry);
                }
            }
        } catch (Exception e)
        {
            LogUtil.log("Exception" , "" + getClass() + e.getMessage());
            e.printStackTrace();
            listResult.count = fileList.size();
            return 0;
        }

        listResult.count = fileList.size();
        return 0;
    }

    /**
     * Fetches the stored reading position of objectId. On a 200 response with page_number, it
     * fills pageNumber, sets every other field to "" so callers use their defaults, and returns 0.
     * Otherwise it returns 8.
     */
    private int loadPageInfo(String token, FileRecord cloudEntry, String objectId)
    {
        try
        {
            URL url = new URL(apiBaseUrl + "/api/document/get-doc-preview-page?object_id=" + objectId + "&access-token=" + token);
            
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(1000 * 10);
            conn.setReadTimeout(1000 * 10);
            int responseCode = conn.getResponseCode();
            
            if (responseCode == 200)
            {
                BufferedReader bffReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer strBuff = new StringBuffer();
                String str = null;
                while ((str = bffReader.readLine()) != null)
                {
                    strBuff.append(str);
                }
                
                JSONObject jsession =(JSONObject) new JSONTokener(strBuff.toString()).nextValue();
                if (jsession.has("page_number"))
                {
                    cloudEntry.modifyTime = "";
                    cloudEntry.displayMode = "";
                    cloudEntry.pageNumber = jsession.getString("page_number");
                    cloudEntry.pageTag = "";
                    cloudEntry.rotation = "";
                    cloudEntry.zoom = "";
                    cloudEntry.startX = "";
                    cloudEntry.startY = "";
                    return 0;
                }
            }

            return 8;
        }
        catch (Exception e)
        {
            LogUtil.log("Exception" , "" + getClass() + e.getMessage());
            e.printStackTrace();
            return 8;
        }
    }

    /**
     * This getter and the ones after it turn fileList into parallel arrays that keep the same
     * index order.
     */
    private String[] getNames()
    {
        String[] names = new String[fileList.size()];

        for (int i = 0; i < fileList.size(); ++i)
        {
            names[i] = fileList.get(i).name;
        }

        return names;
    }

    private String[] getPaths()
    {
        String[] paths = new String[fileList.size()];

        for (int i = 0; i < fileList.size(); ++i)
        {
            paths[i] = fileList.get(i).path;
        }

        return paths;
    }

    /**
     * lastModified holds milliseconds, formatted here into the text that pickFolder parses back.
     */
    private String[] getDates()
    {
        String[] dates = new String[fileList.size()];
        for (int i = 0; i < fileList.size(); ++i)
        {
            dates[i] = CloudFormatUtil.formatTime(Long.valueOf(fileList.get(i).lastModified));
        }

        return dates;
    }

    private String[] getSizes()
    {
        String[] sizes = new String[fileList.size()];

        for (int i = 0; i < fileList.size(); ++i)
        {
            sizes[i] = fileList.get(i).size;
        }

        return sizes;
    }

    private String[] getIds()
    {
        String[] ids = new String[fileList.size()];

        for (int i = 0; i < fileList.size(); ++i)
        {
            ids[i] = fileList.get(i).itemId;
        }

        return ids;
    }

    /**
     * The hashes are taken from the thumbnail field of each record.
     */
    private String[] getHashes()
    {
        String[] hashes = new String[fileList.size()];

        for (int i = 0; i < fileList.size(); ++i)
        {
            hashes[i] = fileList.get(i).thumbnail;
        }

        return hashes;
    }

    private int[] getTypes()
    {
        int[] types = new int[fileList.size()];

        for (int i = 0; i < fileList.size(); ++i)
        {
            types[i] = fileList.get(i).fileType;
        }

        return types;
    }

    /**
     * Turns a numeric string into an int, dropping any fraction: "123.7" gives 123, "-4.2" gives
     * -4 and "" gives 0; other text throws NumberFormatException.
     */
    private int parseStartX(String s)
    {
        int result = 0;
        if (s.equals(""))
        {
            result = 0;
        }
        else if (s.contains("."))
        {
            String point = s.substring(0, s.indexOf("."));
            result = Integer.valueOf(point);
        }
        else
        {
            result = Integer.valueOf(s);
        }
        return result;
    }
    
    /**
     * Same parsing as parseStartX, used for the y offset.
     */
    private int parseStartY(String s)
    {
        int result = 0;
        if (s.equals(""))
        {
            result = 0;
        }
        else if (s.contains("."))
        {
            String point = s.substring(0, s.indexOf("."));
            result = Integer.valueOf(point);
        }
        else
        {
            result = Integer.valueOf(s);
        }
        return result;
    }
    
    /**
     * An empty string means no rotation; otherwise the text must be an integer, or
     * NumberFormatException is thrown.
     */
    private int parseRotation(String s)
    {
        int result = 0;
        if (s.length() > 0)
        {
            result = Integer.valueOf(s);
        }
        else
        {
            result = 0;
        }
        return result;
    }
    
    /**
     * Parses a zoom percentage; an empty string gives 1, which saveDocument divides by 100 and
     * treats as fit-page.
     */
    private double parseZoom(String s)
    {
        double result = 1;
        if (s.length() > 0)
        {
            result = Double.valueOf(s);
        }
        else
        {
            result = 1;
        }
        return result;
    }

    /**
     * Lowercase hex digits indexed by nibble value.
     */
    public static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Hashes the file's bytes with the digest algorithm named by the second argument (saveDocument
     * passes "MD5") and returns lowercase hex. Returns null for a path that isn't a regular file
     * or on any error, including an unknown algorithm.
     */
    public static String computeFileHash(File file, String charset)
    {
        if (!file.isFile())
        {
            return null;
        }
        MessageDigest messageDigest;
        byte[] buffer = new byte[1024];
        try
        {
            messageDigest = MessageDigest.getInstance(charset);
            FileInputStream in = new FileInputStream(file);
            int len = 0;
            while ((len = in.read(buffer, 0, 1024)) != -1)
            {
                messageDigest.update(buffer, 0, len);
            }
            in.close();
            
        } catch (Exception e)
        {
            LogUtil.log("Exception" , "" + e.getMessage());
            e.printStackTrace();
            return null;
        }
        return ZalteroDriveStorage.toHexString(messageDigest.digest(), 0, messageDigest.digest().length);
    }

    /**
     * Writes length bytes starting at start as two hex digits each, so the result is length*2
     * characters long.
     */
    public static String toHexString(byte[] bytes, int start, int length)
    {
        StringBuffer sb = new StringBuffer(length * 2);

        for (int i = start; i < length + start; i++)
        {
            appendHexByte(bytes[i], sb);
        }

        return sb.toString();
    }

    /**
     * Masking before the shift keeps negative bytes in range: 0xA7 (-89) gives 'a' and then '7'.
     */
    public static void appendHexByte(byte b, StringBuffer sb)
    {
        char c0 = hexDigits[(b & 0xf0) >> 4];
        char c1 = hexDigits[b & 0xf];
        sb.append(c0);
        sb.append(c1);
    }

    /**
     * Reports whether the object exists; any exception counts as absent.
     */
    private boolean checkRemotePath(String path)
    {
        boolean result = false;
        try
        {
            result = cmisHelper.objectExists(path);
        } catch (Exception e)
        {
            LogUtil.log("Exception" , "" + getClass() + e.getMessage());
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Renames the item to value and stores the id of the returned object in the item; returns 0 on
     * success and 8 on any exception.
     */
    private int copyItem(com.ralderia.home.cloud.CloudEntry cloudEntry, HM_CloudFileItem cloudFileItem, String value)
    {
        try
        {
            cloudFileItem.ID = cmisHelper.renameObject(cloudFileItem.ID, value).getId();
            return 0;
        } catch (Exception e)
        {
            LogUtil.log("Exception" , "" + getClass() + e.getMessage());
            e.printStackTrace();
            return 8;
        }

    }

    /**
     * Creates or finds folder value under rootUrl, or under rootUrl plus the item's path when the
     * item isn't the root. An empty id from the helper or an exception gives 8.
     */
    private int validateItem(com.ralderia.home.cloud.CloudEntry cloudEntry, HM_CloudFileItem cloudFileItem, String value)
    {
        boolean hasError = false;
        try
        {
            if (cloudFileItem.path.equals("/"))
            {
                hasError = AppUtil.isEmpty(cmisHelper.getOrCreateFolder(rootUrl + "", value));
            }
            else
            {
                hasError = AppUtil.isEmpty(cmisHelper.getOrCreateFolder(rootUrl + cloudFileItem.path, value));
            }
        } catch (Exception e)
        {
            LogUtil.log("Exception" , "" + getClass() + e.getMessage());
            return 8;
        }

        if (!hasError)
        {
            return 0;
        }
        else
        {
            return 8;
        }
    }

    /**
     * Deletes the object with this id; returns 0 on success and 8 on any exception.
     */
    private int createFolder(String token, String id)
    {
        try
        {
            cmisHelper.deleteObject(id);
            return 0;
        } catch (Exception e)
        {
            LogUtil.log("Exception" , "" + getClass() + e.getMessage());
            e.printStackTrace();
            return 8;
        }
    }

    /**
     * True when any rendition of the document is a linearized index; errors, including an id that
     * isn't a document, count as false.
     */
    private boolean isLinearized(String itemId)
    {
        boolean result = false;
        try
        {
            Document document = (Document) session.getObject(session.createObjectId(itemId));
            List<Rendition> rendition = document.getRenditions();
            Iterator<Rendition> renditionIterator = rendition.iterator();
            while (renditionIterator.hasNext())
            {
                Rendition renditionObject = renditionIterator.next();
                if (renditionObject.getKind().equals("smx:linearized_index"))
                {
                    result = true;
                }
            }
        } catch (Exception e)
        {
            LogUtil.log("Exception" , "" + getClass() + e.getMessage());
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Streams the full content of the item to filePath in 1 KiB chunks, overwriting any file
     * already there; returns 0 on success and 8 on any exception.
     */
    private int downloadFile(String itemId, String filePath, String value, int pos)
    {
        boolean hasError = false;
        InputStream st = null;
        FileOutputStream fos = null;
        try
        {
            AppLog.debug("", "cmis; download file; mSession: " + session.toString());
            Document document = ((Document) session.getObject(session.createObjectId(itemId)));
            st = document.getContentStream().getStream();
            int read = 0;
            final byte[] bytes = new byte[1024];
            fos = new FileOutputStream(filePath);
            while ((read = st.read(bytes)) != -1)
            {
                fos.write(bytes, 0, read);
            }
            fos.flush();
            fos.close();
            st.close();

        } catch (Exception e)
        {
            LogUtil.log("Exception" , "" + getClass() + e.getMessage());
            e.printStackTrace();
            hasError = true;
        }

        if (hasError)
        {
            // Failed to download.
            return 8;
        }
        else
        {
            return 0;
        }

    }

    /**
     * Creates a document named localPath in remotePath from the local file at filePath and stores
     * the new id in the item. Returns 0, or -1 when the folder is missing, the file is too large
     * for memory or the upload fails.
     */
    private int uploadFile(HM_CloudFileItem cloudFileItem, String filePath, String localPath, int pos)
    {
        boolean hasError = false;
        int result = 0;
        try
        {
            // Use the local file name when no remote name is given
            if (localPath == null)
            {
                localPath = filePath.substring(filePath.lastIndexOf("/") + 1);
            }
            LogUtil.log("fx_cloud_session", "HM_ZalteroCloud会去调用session么--------------------1");
            // remotePath is set by pickFolder, so a folder must have been browsed first.
            Folder root = (Folder) cmisHelper.getObject(remotePath);
            if (root == null)
            {
                hasError = true;
                AppLog.debug("", "cmis_uploadfile: folder = null");
                return -1;
            }

            File file = new File(filePath);
            // Refuse files larger than 1.5 times the available memory
            Long totalMemory = SystemHelper.getAvailableMemory();
            // E.g. with 100 MiB of available memory, files above 150 MiB are refused.
            if (file.length() > (totalMemory * 3 / 2))
            {
                return -1;
            }
            
            InputStream stream = new FileInputStream(file);

            Document uploadedFile = cmisHelper.uploadDocument(root, localPath, stream, BigInteger.valueOf(file.length()));
            stream.close();
            if (uploadedFile != null)
            {
                hasError = false;
                cloudFileItem.ID = uploadedFile.getId();
            } else
            {
                hasError = true;
                AppLog.debug("", "cmis_uploadfile: document = null");
            }
        } catch (Exception e)
        {
            LogUtil.log("Exception" , "" + getClass() + e.getMessage());
            e.printStackTrace();
            hasError = true;
        }

        if (hasError)
        {
            result = -1;
        }
        else
        {
            result = 0;
        }

        return result;
    }
    
    /**
     * Compare the page timestamp from the cloud and the local page timestamp stored in history
     * 
     * @param s
     * @param e
     * @return 1 if s>e, -1 if s<e, 0 if s=e, 2 if a date cannot be parsed
     */
    private int compareDates(String s, String e)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try
        {
            Date date1 = format.parse(s);
            Date date2 = format.parse(e);
            long date = date1.getTime() - date2.getTime();
            if (date > 0)
            {
                return 1;
            }
            else if (date < 0)
            {
                return -1;
            }
            else
            {
                return 0;
            }
        } catch (ParseException ex)
        {
            ex.printStackTrace();
        }
        return 2;
    }


    /**
     * Returns length bytes from offset of the cached file, assembled from one, two or more blocks.
     * The first block is cut from the offset, the last is cut up to end, and whole blocks in
     * between are copied as they are. Returns null when token isn't the current cache key or any
     * block can't be read.
     */
    private byte[] readRange(String token, String fullName, String tag, int offset, int length, String url)
    {
        if (currentFileKey.equals(token))
        {
            // end is inclusive, e.g. offset 100 and length 50 give end 149; both fall in block 0,
            // which is sliced from 100 to 149.
            int end = offset + length - 1;
            
            int signOffset = blockIndexOf(offset);
            
            int signEnd = blockIndexOf(end);
            
            if (signOffset == signEnd)
            {
                byte[] result = getBlock(token, fullName, tag, signOffset, url);
                
                if (result == null)
                {
                    return null;
                }
                else
                {
                    return sliceBytes(result, offset-signOffset*blockSize, end-signOffset*blockSize);
                }
            }
            else
            {
                // Two adjacent blocks, e.g. offset 262100 and length 100 give end 262199. Block 0
                // supplies bytes 262100..262143 (44 bytes) and block 1 bytes 0..55 (56 bytes), 100
                // in all.
                int count = signEnd - signOffset;
                if (count == 1)
                {
                    byte[] preArray = getBlock(token, fullName, tag, signOffset, url);
                    byte[] nextArray = getBlock(token, fullName, tag, signEnd, url);
                    if (preArray == null || nextArray == null)
                    {
                        return null;
                    }
                    else
                    {
                        byte[] array0 = sliceBytes(preArray, offset-signOffset*blockSize, -1);
                        byte[] array2 = sliceBytes(nextArray, -1, end-signEnd*blockSize);
                        byte[] array = new byte[array0.length + array2.length];
                        System.arraycopy(array0, 0, array, 0, array0.length);
                        System.arraycopy(array2, 0, array, array0.length, array2.length);
                        return array;
                    }
                }
                else
                {
                    // With more blocks, e.g. blocks 0 to 3, the middle blocks 1 and 2 are copied
                    // in full between the two cut ends.
                    byte[] preArray = getBlock(token, fullName, tag, signOffset, url);
                    byte[] nextArray = getBlock(token, fullName, tag, signEnd, url);
                    if (preArray == null || nextArray == null)
                    {
                        return null;
                    }
                    else
                    {
                        byte[] array0 = sliceBytes(preArray, offset-signOffset*blockSize, -1);
                        byte[] array2 = sliceBytes(nextArray, -1, end-signEnd*blockSize);
                        byte[] array = new byte[array0.length + array2.length + (count-1)*blockSize];
                        System.arraycopy(array0, 0, array, 0, array0.length);
                        int currentlength = array0.length;
                        for (int j = 0; j < count-1; j++)
                        {
                            byte[] data = getBlock(token, fullName, tag, signOffset+1+j, url);
                            if (data == null)
                            {
                                return null;
                            }
                            System.arraycopy(data, 0, array, currentlength, blockSize);
                            currentlength = currentlength + blockSize;
                        }
                        System.arraycopy(array2, 0, array, currentlength, array2.length);

                        return array;
                    }
                }
            }
        }
        else
        {
            return null;
        }
    }

    
    /**
     * Resets the static cache for a new file key. The same key leaves everything as it is. A new
     * key clears the lists, recomputes blockCount by rounding up and deletes any old temp file for
     * that key.
     */
    public static void initCache(String name, int len)
    {
        if (currentFileKey == null)
        {
            currentFileKey = name;
            totalSize = len;
            cachedCount = 0;
            cacheWriteIndex = 0;
            blockLru = new ArrayList<Integer>(maxCachedBlocks);
            // Rounds up: 600000 bytes gives 2 full blocks (524288 bytes) plus one partial block, 3
            // in all.
            blockCount = totalSize / blockSize;
            if (blockCount * blockSize < totalSize)
            {
                blockCount++;
            }
            blockCache = new Vector<byte[]>();
            for (int i = 0; i < blockCount; i++)
            {
                blockCache.add(i, null);
            }
            cachedBlocks = new ArrayList<Integer>();
            // The temp file name is the cache directory path with the key and ".temp" appended
            // directly.
            File cacheFile = new File(AppCore.getInstance().getAppContext().getCacheDir().getAbsolutePath()+currentFileKey+".temp");
            if (cacheFile.exists())
            {
                cacheFile.delete();
            }
        } else if (!currentFileKey.equals(name))
        {
            cachedBlocks.clear();
            currentFileKey = name;
            totalSize = len;
            blockCache.clear();
            blockLru.clear();
            cachedCount = 0;
            cacheWriteIndex = 0;
            blockCount = totalSize / blockSize;
            if (totalSize % blockSize != 0)
            {
                blockCount = blockCount + 1;
            }
            blockCache = new Vector<byte[]>(blockCount);
            for (int i = 0; i < blockCount; i++)
            {
                blockCache.add(i, null);
            }
            File cacheFile = new File(AppCore.getInstance().getAppContext().getCacheDir().getAbsolutePath()+currentFileKey+".temp");
            if (cacheFile.exists())
            {
                cacheFile.delete();
            }
        }
    }
    
    /**
     * Returns the block that holds a byte offset; the two branches together equal offset /
     * blockSize, so offset 262143 gives 0 and 262144 gives 1.
     */
    private static int blockIndexOf(int offset)
    {
        if ((offset+1) % blockSize == 0)
        {
            return (offset+1) / blockSize - 1;
        }
        else
        {
            return (offset+1) / blockSize;
        }
    }
    
    /**
     * Records a block newly fetched from the server. Below the limit it is appended. Once
     * cachedCount passes maxCachedBlocks, the oldest entry is dropped from memory, the rest shift
     * down and the new block takes the last place. E.g. the ninth fetch evicts the first block and
     * leaves eight in memory.
     */
    private static void touchBlock(int offset)
    {
        if (cachedCount > maxCachedBlocks)
        {
            // drop one item
            int dropItem = blockLru.get(0);
            blockCache.set(dropItem, null);
            // remove
            cachedCount--;

            for (int i=0; i < (maxCachedBlocks-1); i++)
            {
                blockLru.set(i,blockLru.get(i+1));
            }
            blockLru.set((maxCachedBlocks-1),offset);
        } else
        {
            blockLru.add(offset);
        }
    }
    
    /**
     * True when the block was written to the temp file.
     */
    private static boolean isBlockCached(int block)
    {
        return cachedBlocks.contains(block);
    }
    
    /**
     * Reads a full block from the temp file slot where it was written; on an IO error the buffer
     * is returned as filled so far, with zeros elsewhere.
     */
    private static byte[] readCachedBlock(int blockIndex)
    {
        int pos = cachedBlocks.indexOf(blockIndex);
        byte[] buf = new byte[blockSize];
        try
        {
            cacheFile = new RandomAccessFile(AppCore.getInstance().getAppContext().getCacheDir().getAbsolutePath()+currentFileKey+".temp","r");
            cacheFile.seek(pos * blockSize);
            cacheFile.read(buf);
            cacheFile.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return buf;
    }
    
    /**
     * Returns a block of the current file from memory, the cache file or the server.
     */
    private byte[] getBlock(String token, String fullName, String tag, int no, String url)
    {
        // Block numbers past the end of the file give null.
        if (no >= blockCache.size())
        {
            return null;
        }

        // Blocks are looked up in memory first, then in the temp file, then on the server.
        if (blockCache.get(no) == null)
        {
            if (isBlockCached(no))
            {
                return readCachedBlock(no);
            }

            int offset = blockSize * no;
            // The server fetch needs session and fileSize to be set, since fetchPdfRange clamps
            // the final block at fileSize.
            byte[] data = fetchRangeById(fullName, token, tag, blockSize, offset, "", url);

            if (data == null)
            {
                return null;
            }
            
            blockCache.set(no, data);
            // write to cache file
            try
            {
                // The block goes to disk only when more than one block of cache space is free;
                // otherwise it stays in memory only, and only written blocks are added to
                // cachedBlocks.
                long size = CloudFormatUtil.getAvailableCacheBytes();
                if (size > blockSize)
                {
                    cacheFile = new RandomAccessFile(AppCore.getInstance().getAppContext().getCacheDir().getAbsolutePath()+currentFileKey+".temp","rw");
                    cacheFile.seek(cacheWriteIndex * blockSize);
                    cacheFile.write(data);
                    cacheWriteIndex++;
                    cacheFile.close();
                    cachedBlocks.add(no);
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }

            // A block is counted and placed in the eviction order only when it is fetched from the
            // server.
            cachedCount++;
            touchBlock(no);

            return data;
        }
        else
        {
            return blockCache.get(no);
        }
    }
    
    /**
     * Copies an inclusive range. -1 for start means from 0, and -1 for end means to the array end,
     * which is allowed only on a full-size block. E.g. start 100 and end 149 give 50 bytes, start
     * -1 and end 55 give 56 bytes, and both -1 give null.
     */
    private static byte[] sliceBytes(byte[] bytes, int start, int end)
    {
        byte[] result = null;
        if (start != -1 && end != -1)
        {
            int len = end - start + 1;
            result = new byte[len];
            if (len <= bytes.length)
            {
                if (end <= bytes.length)
                {
                    System.arraycopy(bytes, start, result, 0, len);
                }
                else
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
        }
        
        if (start == -1 && end != -1)
        {
            int len = end + 1;
            result = new byte[len];
            if (len <= bytes.length)
            {
                System.arraycopy(bytes, 0, result, 0, len);
            }
            else
            {
                return null;
            }
        }
        
        if (start != -1 && end == -1)
        {
            result = new byte[bytes.length-start];
            if (blockSize == bytes.length)
            {
                System.arraycopy(bytes, start, result, 0, bytes.length-start);
            }
            else
            {
                return null;
            }
        }
        
        return result;
    }

    /**
     * Looks up the document whose id arrives as token and reads length bytes at index through
     * fetchPdfRange.
     */
    private byte[] fetchRangeById(String fetchBlocksUrl, String token, String md5, int length, int index, String bookId, String url) {
        Document document = (Document) session.getObject(session.createObjectId(token));
        return fetchPdfRange(document, length, index);
    }
   
    /**
     * For cloud paths, shows a non-cancelable sync dialog and starts OpenFileTask to post the
     * reading position. It then fills the size, name and path of the history item from the path
     * fields and saves it. Other paths are ignored.
     */
    @Override
    public void notifyDocumentEvent(boolean attached, String filePath, final HistoryItem viewParams, DocumentSettings document)
    {
        if (!filePath.startsWith("1:Zaltero Cloud:"))
        {
            return;
        }
        
        // The dialog must be assigned before the task starts, since the task dismisses whatever
        // progressDialog holds.
        progressDialog = new ProgressDialog(AppCore.getInstance().getHomeModule().getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(AppCore.getInstance().getAppContext().getString(R.string.cloud_sync));
        progressDialog.show();
        AppCore.getInstance().getThreadManager().execute(new OpenFileTask(filePath, viewParams));
        
        if (filePath.startsWith("1:Zaltero Cloud:"))
        {
            // The size comes from path field 6 and the name from field 5.
            viewParams.setFileSize(getFileSizeLabel(filePath));
            viewParams.setName(getFileName(filePath));
            viewParams.setPath(normalizePath(filePath));
        }
        
        AppCore.getInstance().getHistoryManager().save(viewParams);
    }
}
