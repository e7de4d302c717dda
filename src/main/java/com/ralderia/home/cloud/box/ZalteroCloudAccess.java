package com.ralderia.home.cloud.box;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.home.cloud.CloudEntry;
import com.ralderia.home.cloud.CloudFileBrowser;
import com.ralderia.home.cloud.CloudFormatUtil;
import com.ralderia.home.cloud.CloudProvider;
import com.ralderia.home.cloud.CloudService;
import com.ralderia.home.cloud.HM_CloudFileItem;
import com.ralderia.view.filebrowser.list.FileItem;
import com.readdle.PDFExpert5.R;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;

/**
 * The signed-in account's own cloud ("全部文件", all files), the provider behind the
 * "zaltero_cloud" module. Its files sit in the account's reading folder of the CMIS repository at
 * RepositoryPaths.getServerCmisUrl(), reached with an OAuth session on the account's token.
 * Like the other providers, uploadFile brings a remote file down to a local path and
 * downloadFile puts a local file into a remote folder; the result codes are 0 for success, 8 for
 * a failed call, 13 when the session can't be had and 50 when the SD card is too full.
 */
public class ZalteroCloudAccess implements AppModule, CloudProvider
{
    private final CmisSessionProvider sessionFactory = new CmisSessionProvider();
    private Session session;
    private String sessionToken;
    private CmisFileManager cmisHelper;

    @Override
    public String getName()
    {
        return "全部文件";
    }

    @Override
    public boolean loadModule()
    {
        ((CloudService) AppCore.getInstance().findModule("zaltero_cloud")).connect(this);
        return true;
    }

    @Override
    public boolean unloadModule()
    {
        ((CloudService) AppCore.getInstance().findModule("zaltero_cloud")).disconnect(this);
        return true;
    }

    /**
     * The same digest as the reading cloud's, over the whole file.
     */
    public static String computeDigest(File file, String algorithm)
    {
        return ZalteroDriveStorage.computeFileHash(file, algorithm);
    }

    @Override
    public String getProviderId()
    {
        return CloudFileBrowser.cloudDir;
    }

    @Override
    public String getRootPath()
    {
        return getName();
    }

    /**
     * Opens a session with the connected account's token on a worker thread and reports 0 on the
     * main thread, or 8 when there is no signed-in account or no session.
     */
    @Override
    public void login(Activity activity, View anchor, final ProgressListener progressListener)
    {
        final String token = AppCore.getInstance().getConnectAccount().getToken();
        AppCore.getInstance().getThreadManager().execute(new Runnable()
        {
            @Override
            public void run()
            {
                final int ret = AppUtil.isEmpty(token) || openSession(token) == null ? 8 : 0;
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (progressListener != null)
                        {
                            progressListener.onProgress(ret);
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens a document of the cloud through its local copy under the cloud folder; the reader
     * fetches the copy before it shows it.
     */
    @Override
    public void browse(FileItem item, CloudEntry server, BrowseOptions options, CloudAuthCallback callback)
    {
        String localPath = CloudFileBrowser.cloudDir + "Tmp/" + getName() + "/" + server.path + item.path;
        AppCore.getInstance().getHomeModule().openFile(localPath);
    }

    /**
     * Brings the remote file down to localPath (a free name next to it when it exists).
     */
    @Override
    public int uploadFile(CloudEntry server, HM_CloudFileItem item, String localPath, int options, CloudAuthCallback callback)
    {
        if (session(server) == null)
        {
            return 13;
        }
        String folder = localPath.substring(0, localPath.lastIndexOf("/"));
        if (!new File(folder).exists())
        {
            CloudFormatUtil.createDirectories(folder);
        }
        if (new File(localPath).exists())
        {
            localPath = AppFileUtil.getFileDuplicateName(localPath);
        }
        if (item.sizel > AppFileUtil.getSDFreeSize())
        {
            return 50;
        }
        InputStream in = null;
        FileOutputStream out = null;
        try
        {
            Document document = (Document) session.getObject(session.createObjectId(item.ID));
            in = document.getContentStream().getStream();
            out = new FileOutputStream(localPath);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            out.flush();
            return 0;
        }
        catch (Exception e)
        {
            LogUtil.log("Exception", "" + getClass() + e.getMessage());
            new File(localPath).delete();
            return 8;
        }
        finally
        {
            close(in);
            close(out);
        }
    }

    /**
     * Puts the local file into the remote folder, under remoteName when one is given.
     */
    @Override
    public int downloadFile(CloudEntry server, HM_CloudFileItem folder, String localPath, String remoteName, int options, CloudAuthCallback callback)
    {
        if (session(server) == null)
        {
            return 13;
        }
        if (remoteName == null)
        {
            remoteName = localPath.substring(localPath.lastIndexOf("/") + 1);
        }
        InputStream in = null;
        try
        {
            CmisObject target = cmisHelper.getObject(remotePath(server, folder.path));
            if (!(target instanceof Folder))
            {
                return 8;
            }
            File file = new File(localPath);
            in = new FileInputStream(file);
            Document document = cmisHelper.uploadDocument((Folder) target, remoteName, in, BigInteger.valueOf(file.length()));
            if (document == null)
            {
                return 8;
            }
            folder.ID = document.getId();
            return 0;
        }
        catch (Exception e)
        {
            LogUtil.log("Exception", "" + getClass() + e.getMessage());
            return 8;
        }
        finally
        {
            close(in);
        }
    }

    /**
     * Lists the folder into children; folders get type 69648 and a path ending in "/", files
     * type 69633.
     */
    @Override
    public int pickFolder(Activity activity, CloudEntry server, HM_CloudFileItem parent, List<HM_CloudFileItem> children, CloudAuthCallback callback)
    {
        if (session(server) == null)
        {
            return 13;
        }
        try
        {
            CmisObject object = cmisHelper.getObject(remotePath(server, parent.path));
            if (object == null)
            {
                children.clear();
                return 0;
            }
            if (!(object instanceof Folder))
            {
                return 8;
            }
            children.clear();
            for (CmisObject child : ((Folder) object).getChildren())
            {
                HM_CloudFileItem item = new HM_CloudFileItem();
                item.name = child.getName();
                item.ID = child.getId();
                item.hash = "";
                item.lastModifyTime = child.getLastModificationDate() == null ? 0 : child.getLastModificationDate().getTimeInMillis();
                item.date = CloudFormatUtil.formatTime(item.lastModifyTime);
                item.path = parent.path + child.getName();
                if (child instanceof Folder)
                {
                    item.type = 69648;
                    item.path += "/";
                    item.size = "";
                }
                else
                {
                    item.type = 69633;
                    item.length = ((Document) child).getContentStreamLength();
                    item.sizel = (int) Math.min(item.length, Integer.MAX_VALUE);
                    item.size = CloudFormatUtil.formatFileSize(String.valueOf(item.length));
                }
                item.encodePath = item.path;
                item.parentPath = parent.path;
                item.parentEncodePath = parent.encodePath;
                children.add(item);
            }
            return 0;
        }
        catch (Exception e)
        {
            LogUtil.log("Exception", "" + getClass() + e.getMessage());
            return 8;
        }
    }

    @Override
    public int renameFile(CloudEntry server, HM_CloudFileItem item, String newName)
    {
        if (session(server) == null)
        {
            return 13;
        }
        try
        {
            item.ID = cmisHelper.renameObject(item.ID, newName).getId();
            return 0;
        }
        catch (Exception e)
        {
            LogUtil.log("Exception", "" + getClass() + e.getMessage());
            return 8;
        }
    }

    @Override
    public int createFolder(CloudEntry server, HM_CloudFileItem parent, String folderName)
    {
        if (session(server) == null)
        {
            return 13;
        }
        try
        {
            String path = remotePath(server, parent.path);
            if (!path.endsWith("/"))
            {
                path += "/";
            }
            return AppUtil.isEmpty(cmisHelper.getOrCreateFolder(path, folderName)) ? 8 : 0;
        }
        catch (Exception e)
        {
            LogUtil.log("Exception", "" + getClass() + e.getMessage());
            return 8;
        }
    }

    @Override
    public int deleteFiles(CloudEntry server, List<HM_CloudFileItem> items)
    {
        if (session(server) == null)
        {
            return 13;
        }
        int ret = 0;
        for (HM_CloudFileItem item : items)
        {
            try
            {
                cmisHelper.deleteObject(item.ID);
            }
            catch (Exception e)
            {
                LogUtil.log("Exception", "" + getClass() + e.getMessage());
                ret = 8;
            }
        }
        return ret;
    }

    /**
     * The repository gives no share links.
     */
    @Override
    public String getShareLink(CloudEntry server, HM_CloudFileItem item)
    {
        return null;
    }

    @Override
    public void clearCache()
    {
        session = null;
        sessionToken = null;
        cmisHelper = null;
    }

    @Override
    public int setOnline(boolean isOnline)
    {
        return isOnline ? R.drawable._30500_cloud_foxitcloud_add : R.drawable._30500_cloud_foxitcloud_icon;
    }

    /**
     * The session for the entry's token (serverId), opened again when the token changed.
     */
    private Session session(CloudEntry server)
    {
        String token = server.serverId;
        if (AppUtil.isEmpty(token))
        {
            token = AppCore.getInstance().getConnectAccount().getToken();
        }
        if (AppUtil.isEmpty(token))
        {
            return null;
        }
        if (session == null || !token.equals(sessionToken))
        {
            openSession(token);
        }
        return session;
    }

    private synchronized Session openSession(String token)
    {
        session = sessionFactory.createOAuthSession(token);
        sessionToken = session == null ? null : token;
        cmisHelper = session == null ? null : new CmisFileManager(session);
        AppLog.debug("devuser", "account cloud session: " + (session != null));
        return session;
    }

    /**
     * The repository path of a folder of the entry's account (entry path = user id).
     */
    private String remotePath(CloudEntry server, String path)
    {
        String root = RepositoryPaths.getReadingPathStatic(server.path);
        return "/".equals(path) ? root : root + path;
    }

    private static void close(java.io.Closeable c)
    {
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (Exception ignored)
            {
            }
        }
    }
}
