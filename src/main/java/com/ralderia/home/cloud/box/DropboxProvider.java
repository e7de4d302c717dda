/*
 * Connects the app's cloud browser to Dropbox through the Dropbox SDK client. login shows a
 * progress dialog and opens the sign-in activity. onTokenReceived then builds the client on a
 * background thread, reads the account id, stores the token in the "cloudserver" table and posts
 * the outcome to resultHandler, which closes the dialog, shows a toast and informs the listener.
 * Each CloudProvider method hands its request to a private helper that calls the SDK and turns any
 * exception into an integer code, with 0 meaning success. The helpers share one dropboxClient, and
 * pickFolder relies on listRemote filling the parallel name, size and time lists first.
 */
package com.ralderia.home.cloud.box;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.common.ConfigUtil;
import com.ralderia.home.cloud.CloudEntry;
import com.ralderia.home.cloud.CloudFormatUtil;
import com.ralderia.home.cloud.CloudManager;
import com.ralderia.home.cloud.CloudProvider;
import com.ralderia.home.cloud.CloudService;
import com.ralderia.home.cloud.HM_CloudDropBoxAuthAct;
import com.ralderia.home.cloud.HM_CloudFileItem;
import com.ralderia.view.filebrowser.list.FileItem;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DropboxProvider implements AppModule, CloudProvider {
	private Activity activity;
	private ProgressDialog progressDialog;
	/**
	 * Set by login and called from resultHandler with 0 on success or 1 on failure.
	 */
	private ProgressListener listener;
	private RelativeLayout container;

	private String tokenBuffer="";
    private String appKey = "YOUR_DROPBOX_APP_KEY";
    private String userId;
    
    private String accessToken;
    private String accessSecret;
    /**
     * listRemote fills these lists. fileNames, modifiedTimes and fileSizes each gain one entry per
     * file, so the same index refers to the same file in all three.
     */
    private ArrayList<String> folderNames = new ArrayList<String>();
    private ArrayList<String> folderFlags = new ArrayList<String>();
    private ArrayList<String> fileNames = new ArrayList<String>();
    private ArrayList<String> modifiedTimes = new ArrayList<String>();
    private ArrayList<String> fileSizes = new ArrayList<String>();
    /**
     * Shared by every remote helper; it stays null until onTokenReceived or listRemote builds it.
     */
    private DbxClientV2 dropboxClient;
    private DbxRequestConfig requestConfig = new DbxRequestConfig("dropbox/java-tutorial");
    
    //DropBox授权加载数据是否成功的回调
    private Handler resultHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		try
    		{
    			// dismiss can throw IllegalArgumentException once the dialog's window is no longer
    			// attached; catching it lets the toast and listener still run.
    			progressDialog.dismiss();
    		}
    		catch (IllegalArgumentException ignored)
            {
                ignored.printStackTrace();
            }
    		
			// what is 0 only when onTokenReceived stored the account; every other value is shown
			// as a failure.
			if(msg.what==0)
			{
				AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_confirmauthsuccess));
			}
			else
			{
				AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_confirmauthfailed));
			}
			listener.onProgress(msg.what);
    	}
	};
	
	@Override
	public boolean loadModule()
	{
		((CloudService) AppCore.getInstance().findModule("cloud")).connect(this);
		return true;
	}

	@Override
	public boolean unloadModule()
	{
		((CloudService) AppCore.getInstance().findModule("cloud")).disconnect(this);
		return true;
	}
	
	@Override
	public void login(Activity activity, View container, ProgressListener listener)
	{
		this.listener = listener;
		this.activity = activity;
		this.container = (RelativeLayout) container;

		// The dialog cannot be cancelled and stays up until resultHandler dismisses it after the
		// token is handled.
		progressDialog = new ProgressDialog(this.activity);//进度条弹框
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.setMessage(AppCore.getInstance().getAppContext().getString(R.string.cloud_getauthaddr));
		progressDialog.show();
		//获取授权地址并申请授权
		launchAuthActivity();
	}

	@Override
	public void browse(FileItem baseFileItem, CloudEntry entry, BrowseOptions options, final CloudAuthCallback callback)
	{
		
	}
	
	@Override
	public int  renameFile(CloudEntry entry, HM_CloudFileItem item, String newName)
	{
    	// A rename is a move within the same parent: parentPath "/Docs/" plus "new.pdf" gives
    	// "/Docs/new.pdf".
    	return moveEntry(entry.serverId, entry.parentId, item.path, item.parentPath + newName);
	}
	
	@Override
	public int createFolder(CloudEntry entry, final HM_CloudFileItem parentItem, String newFolderName)
	{
    	return createRemoteFolder(entry.serverId, entry.parentId, parentItem.path + newFolderName);
    }

	@Override
	public int deleteFiles(CloudEntry entry, List<HM_CloudFileItem> itemToDelete)
	{
		// An empty list returns -1 without any call. Otherwise deletion stops at the first failing
		// item and returns its code, and items before it stay deleted.
		int errorCode=-1;
		for(int i=0;i<itemToDelete.size();i++)
		{
			errorCode=deleteEntry(entry.serverId, entry.parentId, ((HM_CloudFileItem)itemToDelete.get(i)).path);
			if(errorCode!=0)
			{
				return errorCode;
			}
		}
		return errorCode;
	}

	@Override
	public String getShareLink(CloudEntry entry, HM_CloudFileItem item)
	{
		// The link is made from encodePath, and null comes back on failure.
		return fetchSharedLink(entry.serverId, entry.parentId, item.encodePath);
	}

	@Override
	public int downloadFile(CloudEntry entry, HM_CloudFileItem fileItem, String localTempPath, String fileName, int taskId, CloudAuthCallback callback)
	{
		// The SDK takes the remote path as it is, spaces and all.
		String newPathName = fileItem.path;
		
		// Sends the local file at localTempPath to Dropbox. The target is fileItem.path plus
		// fileName, or plus the local file's own name when fileName is null.
		return uploadLocalFile(entry.serverId, entry.parentId, localTempPath, fileName, newPathName,String.valueOf(taskId));
	}

	@Override
	public int uploadFile(CloudEntry entry, HM_CloudFileItem parentItem, String targetLocalPath,  int taskId, CloudAuthCallback callback)
	{
		//目标目录
		String targetDest = targetLocalPath.substring(0, targetLocalPath.lastIndexOf("/"));
		if (!new File(targetDest).exists())
		{
			CloudFormatUtil.createDirectories(targetDest);
		}
		if (new File(targetLocalPath).exists())
		{
			// An existing local file is not overwritten; a duplicate name is chosen instead.
			targetLocalPath = AppFileUtil.getFileDuplicateName(targetLocalPath);
		}
		
		String filePath = parentItem.path;

		// Returns 50 when the remote size, sizel, exceeds the free space that
		// AppFileUtil.getSDFreeSize reports.
		if(Integer.valueOf(parentItem.sizel).intValue()>AppFileUtil.getSDFreeSize())
		{
			return 50;
		}
		
		return downloadRemoteFile(entry.serverId, entry.parentId, targetLocalPath, filePath, String.valueOf(taskId));
	}
	
	@Override
	public int pickFolder(Activity activity,CloudEntry entry, HM_CloudFileItem parent_item, List<HM_CloudFileItem> items, CloudAuthCallback callback)
	{
		// The listing fills the shared lists. On failure, items is left as it was and the error
		// code is returned.
		int errorCode = listRemote(entry.serverId,entry.parentId,parent_item.encodePath);
		if(errorCode==0)
		{
			items.clear();
		}
		else
		{
			return errorCode;
		}
		
		if (errorCode == 0)
		{
			// Folders are added before files, and each folder gets a path ending in "/" so that
			// child names can be appended directly.
			for (int i = 0; i < folderNames.size(); i++)
			{
				HM_CloudFileItem cloudFileItem = new HM_CloudFileItem();
				cloudFileItem.type = 4112;
				cloudFileItem.name = folderNames.get(i);
				cloudFileItem.path = parent_item.path + folderNames.get(i) + "/";
				cloudFileItem.lastModifyTime = 0;
				cloudFileItem.date = "";
				// The SDK path is the plain path; folder paths end with "/".
				cloudFileItem.encodePath = parent_item.encodePath + folderNames.get(i) + "/";
				cloudFileItem.parentPath = parent_item.path;
				cloudFileItem.parentEncodePath = parent_item.encodePath;
				items.add(cloudFileItem);
			}
			
			for (int i = 0; i < fileNames.size(); i++)
			{
				HM_CloudFileItem cloudFileItem = new HM_CloudFileItem();
				cloudFileItem.type = 4097;
				cloudFileItem.name = fileNames.get(i);
				try
				{
					// A time that does not parse leaves lastModifyTime at 0.
					cloudFileItem.lastModifyTime = Long.valueOf(modifiedTimes.get(i));
				}
				catch (Exception e)
				{
					//报错啦！！！
					LogUtil.log("Exception", "报错啦1！！！"+String.valueOf(getClass())+e.getMessage());
					e.printStackTrace();
					cloudFileItem.lastModifyTime = 0;
				}
				cloudFileItem.date = CloudFormatUtil.formatTime(Long.valueOf(modifiedTimes.get(i)));
				// sizel is an int: a size above Integer.MAX_VALUE, about 2 GB, is capped there.
				cloudFileItem.length = Long.parseLong(fileSizes.get(i));
				cloudFileItem.size = CloudFormatUtil.formatFileSize(fileSizes.get(i));
				cloudFileItem.sizel = (int) Math.min(cloudFileItem.length, Integer.MAX_VALUE);
				cloudFileItem.path = parent_item.path + fileNames.get(i);
				cloudFileItem.encodePath = parent_item.encodePath + fileNames.get(i);
				cloudFileItem.parentPath = parent_item.path;
				cloudFileItem.parentEncodePath = parent_item.encodePath;
				items.add(cloudFileItem);
			}
		}
		return 0;
	}

	@Override
	public int setOnline(boolean isOnline)
	{
		if (isOnline)
		{
			// Returns a drawable id for the provider icon, one for each online state.
			return R.drawable._30500_cloud_dropbox_add;
		}
		else
		{
			return R.drawable._30500_cloud_dropbox_icon;
		}
	}
	
	@Override
	public String getName()
	{
		return "Dropbox";
	}

	@Override
	public String getRootPath()
	{
		return "DropBox";
	}

	@Override
	public void clearCache()
	{

	}

	@Override
	public String getProviderId()
	{
		return CloudManager.dropboxDir;
	}

	/**
	 * The app key the sign-in activity authorizes with.
	 */
	public String getAppKey()
	{
		return appKey;
	}
	

	/*-------------------------------- network api util -------------------------------*/

	/** The Dropbox servers, api, content and web alike: the setting url_dropbox. */
	private static DbxHost dropboxHost()
	{
		// The same configured host is given for all four server roles the SDK's DbxHost takes.
		String host = ConfigUtil.getValue("url_dropbox");
		return new DbxHost(host, host, host, host);
	}

    private void launchAuthActivity(){
    	Intent intent = new Intent();
    	// Starts the sign-in activity from the activity stored by login, so login must run first.
    	intent.setClass(activity, HM_CloudDropBoxAuthAct.class);
    	activity.startActivity(intent);
    }
    
	private int listRemote(String accessToken, String accessSecret,String path)
	{
		// The client is built from the first token seen, and again for a call with another token.
		if(dropboxClient==null || !accessToken.equals(this.accessToken))
		{
			this.accessToken=accessToken;
			dropboxClient = new DbxClientV2(requestConfig, this.accessToken, dropboxHost());
		}
		
		// Cleared before the call so that entries from an earlier folder never remain.
		fileNames.clear();
		fileSizes.clear();
		modifiedTimes.clear();
		folderNames.clear();
		folderFlags.clear();
		
		// The SDK names the root folder with the empty string, so "/" is mapped to "".
		if(path.equals("/"))
        {
        	path = "";
        }
        
		int errorCode = 0;
		try
		{
            // Each entry that is not a FolderMetadata is cast to FileMetadata. Any exception here,
            // a failed cast included, gives error 1, and the lists keep whatever was read so far.
            for (Metadata metadata : dropboxClient.files().listFolder(path).getEntries()) {
            	String fileName=metadata.getName();
            	
            	if(metadata instanceof FolderMetadata)
            	{
                	folderNames.add(fileName);
                	folderFlags.add("0");
            	}
            	else
            	{
            		long fileSize=((FileMetadata)metadata).getSize();
            		fileNames.add(fileName);
                	Date date=((FileMetadata)metadata).getServerModified();
                	// The server-modified time is stored as epoch milliseconds in string form, and
                	// pickFolder parses it back.
                	String modifiedTime=String.valueOf(date.getTime());
                	modifiedTimes.add(modifiedTime);
                	fileSizes.add(String.valueOf(fileSize));
            	}
            }
		}
		catch(Exception e)
		{
			//报错啦！！！
			LogUtil.log("Exception", "报错啦1！！！"+String.valueOf(getClass())+e.getMessage());
			e.printStackTrace();
			errorCode=1;
		}
		
		return errorCode;
	}
	
	private int createRemoteFolder(String accessToken, String accessSecret, String folderPath)
    {
    	String path = folderPath;
        //execute
		int errorCode = 0;
		try
		{
			// Uses the current client as it is, and the token arguments are not read; with no
			// client yet, the null dereference is caught and error 2 is returned.
			dropboxClient.files().createFolder(path);
		}
		catch(Exception e)
		{
			//报错啦！！！
			LogUtil.log("Exception", "报错啦1！！！"+String.valueOf(getClass())+e.getMessage());
			e.printStackTrace();
			errorCode = 2;
		}

		return errorCode;
    }
	
	private int moveEntry(String accessToken, String accessSecret, String fromPath, String copyToPath)
    {
		int errorCode = 0;
		// Folder paths end with "/", and the slash is dropped before the move, so "/Docs/Old/"
		// becomes "/Docs/Old".
		if(fromPath.endsWith("/"))
             fromPath = fromPath.substring(0, fromPath.length()-1);
		try
		{
			dropboxClient.files().move(fromPath, copyToPath);
		}
		catch(Exception e)
		{
			//报错啦！！！
			LogUtil.log("Exception", "报错啦1！！！"+String.valueOf(getClass())+e.getMessage());
			e.printStackTrace();
			errorCode = 2;
		}
        return errorCode;
    }
	
	private int deleteEntry(String accessToken, String accessSecret, String targetPath)
	{
		int errorCode = 0;
		String path = targetPath;
		// Drops the trailing slash as moveEntry does, so folders and files are deleted alike; a
		// failure returns 8.
		if(path.endsWith("/"))
            path = path.substring(0, path.length()-1);
		//execute
		try
		{
			dropboxClient.files().delete(path);
		}
		catch(Exception e)
		{
			//报错啦！！！
			LogUtil.log("Exception", "报错啦1！！！"+String.valueOf(getClass())+e.getMessage());
			e.printStackTrace();
			errorCode = 8;
		}
		return errorCode;
	}
	
	private String fetchSharedLink(String accessToken, String accessSecret, String targetPath)
	{
		String sharedUrl = null;
		String path = targetPath;
		if(path.endsWith("/"))
            path = path.substring(0, path.length()-1);
		try
		{
			// Requests a new shared link for the path; any failure leaves sharedUrl null.
			sharedUrl = dropboxClient.sharing().createSharedLinkWithSettings(path).getUrl();
		}
		catch(Exception e)
		{
			//报错啦！！！
			LogUtil.log("Exception", "报错啦1！！！"+String.valueOf(getClass())+e.getMessage());
			e.printStackTrace();
		}
		return sharedUrl;
	}
	
	private int uploadLocalFile(String accessToken, String accessSecret , String downloadLocalPath, String downloadFilePath, String path,String taskId)
    {
		int errorCode = 0;
    	final CloudService service = (CloudService) AppCore.getInstance().findModule("cloud");
    	
    	File file =new File(downloadLocalPath);
    	long length = file.length();
        // Defaults to the last segment of the local path, so "/sdcard/tmp/a.pdf" gives "a.pdf"; a
        // non-null downloadFilePath replaces it.
        String fileName=downloadLocalPath.substring(downloadLocalPath.lastIndexOf("/") + 1, downloadLocalPath.length());
        if(downloadFilePath!=null)
        {
        	fileName=downloadFilePath;
        }

    	try
    	{
    		// Reports progress at the start with 1024.0D as its last value, and with 0.0D on
    		// failure.
    		service.updateProgress(String.valueOf(taskId), 0.0D, 0.0D, 0.0D, 1024.0D);
    		
    		FileInputStream inputStream=new FileInputStream(file);
    		
    		// path must end with "/" so that appending fileName forms the remote file path.
    		dropboxClient.files().uploadBuilder(path + fileName).uploadAndFinish(inputStream);
		}
    	catch (Exception e)
    	{
    		//报错啦！！！
			LogUtil.log("Exception", "报错啦1！！！"+String.valueOf(getClass())+e.getMessage());
			e.printStackTrace();
			service.updateProgress(String.valueOf(taskId), 0.0D, 0.0D, 0.0D, 0.0D);
			errorCode = 8;
		}
        return errorCode;
    }
	
	private int downloadRemoteFile(String accessToken, String accessSecret , String downloadLocalPath, String downloadFilePath,String taskId)
    {
		int errorCode = 0;
    	
    	final CloudService service = (CloudService) AppCore.getInstance().findModule("cloud");
    	
    	FileOutputStream outputStream=null;
    	try
    	{
    		//OutputStream manage and callback of download progress
    		service.updateProgress(String.valueOf(taskId), 0.0D, 0.0D, 0.0D, 1024.0D);
    		// FileOutputStream creates the file at downloadLocalPath or truncates it.
    		outputStream=new FileOutputStream(downloadLocalPath);
    		dropboxClient.files().download(downloadFilePath).download(outputStream);
    		// 4096.0D is reported only after the whole file is written; a failure reports 0.0D
    		// instead and returns 8.
    		service.updateProgress(String.valueOf(taskId), 0.0D, 0.0D, 0.0D, 4096.0D);
    		
    		outputStream.close();
		}
    	catch (Exception e)
    	{
    		//报错啦！！！
			LogUtil.log("Exception", "报错啦1！！！"+String.valueOf(getClass())+e.getMessage());
			e.printStackTrace();
			service.updateProgress(String.valueOf(taskId), 0.0D, 0.0D, 0.0D, 0.0D);
			errorCode = 8;
		}
        return errorCode;
    }
	
	/*------------------------------------------ DropBox token授权---------------------------------------------*/
	public void onTokenReceived(final String token)
	{
		AppLog.debug("devuser", "token back");
		//前加载服务器上已授权的Dropbox数据
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				// The message is sent on every path, so the dialog opened by login gets dismissed.
				final Message m = new Message();
				//如果有token则获取用户信息读取成功，否则读取失败
				if(!AppUtil.isEmpty(token))
				{
					// Kept in accessToken so that listRemote can compare later tokens against it.
					accessToken=token;
					
					int errorCode=0;
					try
					{
						dropboxClient = new DbxClientV2(requestConfig, accessToken, dropboxHost());
						// Reading the account id checks that the token works; an exception sets
						// error 1.
						userId=dropboxClient.users().getCurrentAccount().getAccountId();
					}
					catch(Exception e)
					{
						//报错啦！！！
						LogUtil.log("Exception", "报错啦1！！！"+String.valueOf(getClass())+e.getMessage());
						e.printStackTrace();
						errorCode=1;
					}
					
					// A record is stored only when an account id is known.
					if(!AppUtil.isEmpty(userId))
					{
						ContentValues vaule=new ContentValues();
						vaule.put("servername", getName());
						vaule.put("accesstoken", accessToken);
						vaule.put("accesssecret", accessSecret);
						vaule.put("user_id", userId);
						//如果以前有同一个用户的数据，先删除，通过ID删除
						Cursor cursor =  AppCore.getInstance().getDatabaseHelper().query("cloudserver", 
								null, "servername = ? AND user_id = ?", new String[]{getName(),userId}, null, null, null);
						// Only the first row matching this service and user is deleted before the
						// new row is inserted, so a repeat sign-in replaces that stored token.
						if (cursor.getCount() > 0)
						{
							cursor.moveToFirst();
							int id1 = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
							AppCore.getInstance().getDatabaseHelper().delete("cloudserver", "_id", new String[]{String.valueOf(id1)});
						}
						
						AppCore.getInstance().getDatabaseHelper().insert("cloudserver", vaule);
						cursor.close();	
					}
					else
					{
						errorCode=1;
					}
					// Carries errorCode, 0 on success, to resultHandler on its own thread.
					m.what = errorCode;
				}
				else
				{
					m.what = 1;
				}
				//通知主界面，授权成功或失败
				resultHandler.sendMessage(m);
			}
		}).start(); 
	}

}
