package com.ralderia.home.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.CurrentActivityHolder;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.HttpUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.home.HomeModule;
import com.ralderia.home.HomeStateKeys;
import com.ralderia.home.local.FolderMenu;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.core.listener.DialogCallback;
import com.ralderia.view.dialog.core.listener.DialogDismissListener;
import com.ralderia.view.selectfile.CloudSelectFileView;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CloudFileBrowser implements AppModule, CloudListener, HomeModule, CloudViewHolder
{

	/**
	 * These are static, so the task queue and the id counter are shared by every browser instance.
	 */
	private static ArrayList<CloudTask> taskList = new ArrayList<CloudTask> (0);
	private static int nextTaskId = 1;
	public static String ipKey = "IP";
	public static String haveNewTaskKey = "foxitnet_havenewtask";

	private int taskCount;

	private HM_CloudFileItem currentItem;
	private CloudEntry currentFolder;
	private Context context;
	ArrayList<CloudTask> pendingTasks  = new ArrayList<CloudTask> ();
	private ProgressDialog progressDialog;
	private HM_CloudFileItem currentFolderCopy;
	private CloudEntry activeServer;
	private ToolbarItem mSortItem;
	private ToolbarItem refreshButton;
	private ToolbarItem taskListButton;
	private ToolbarItem deleteButton;
	private ToolbarItem backButton2;
	private RelativeLayout contentLayout;
	
	private ArrayList<HM_CloudFileItem> fileItems = new ArrayList<HM_CloudFileItem>();
	private CloudTask currentTask = null;
	private boolean dialogShowing = false;
	private String mNewFolderName = "";
	private String fileExtension = null;
	private boolean mIsFirstRun = false;

	public interface ResultCallback
	{
		void onResult2(boolean success, int login, String msg);
	}
    /**
     * Local root for cloud files on external storage. It ends with a separator so that relative
     * parts can be appended directly.
     */
    public static final String cloudDir = Environment.getExternalStorageDirectory()
            + File.separator + "Acme/FxNet cloud/";
    public static int selectedIndex = -1;
	public ImageView iconView = null;
	private Activity activity;
	private ResultCallback resultCallback;
	DM_Event.EventCallback eventCallback;
	RelativeLayout rootLayout;
	FolderMenu callback;
	static boolean downloadIdle = true;

	private class CreateFolderTask implements Runnable
	{
		private String name;
		private int result;
		public CreateFolderTask(String name)
		{
			this.name = name;
		}
		public void run()
		{
			// This runs off the UI thread. The provider's result code is posted to fileHandler as
			// msg.what, with the folder name in msg.obj.
			result = activeServer.file.createFolder(activeServer, currentItem, name);
			
			Message msg = new Message();
			msg.what = result;
			msg.obj = name;
			fileHandler.sendMessage(msg);
		}
	}

	private class DownloadTask implements Runnable
	{
		private String path;
		private String local;
		private DM_Event.EventCallback callback;
		private String error;
		public DownloadTask(String path, String local, String error, DM_Event.EventCallback callback)
		{
			this.path = path;
			this.local = local;
			this.error = error;
			this.callback = callback;
		}

		@Override
		public void run()
		{
			// The server entry is resolved first. A null result reports failure to the callback
			// without touching the file.
			currentFolder = queryServer(path, error);
			if (currentFolder == null) {
                callback.onEvent(null, false, 0, null);// 初始化账号为空 finished false !!
			} else {
                int ret = fetchFileInfo(local, error, path);
                String myFilePath = local; // 下载到本地的真实资源名称
                // The file is downloaded only when its info was fetched and the local copy needs
                // refreshing. Otherwise success is reported at once so the local file can be
                // opened.
                if (ret == 0) {
                    if (needsDownload(myFilePath)) {
                        downloadFromDelegate(myFilePath, path, callback); //添加云端下载文件
                    } else {
                        callback.onEvent(null, true, 0, null); // finished true 文件存在则直接显示
                    }
                } else {
                    callback.onEvent(null, false, 0, null);
                }

            }
	    }
	}

	private class FetchUrlTask implements Runnable
	{
		private int what;
		private HM_CloudFileItem item;
		private String url;
		public FetchUrlTask(int what, HM_CloudFileItem item)
		{
			this.what = what;
			this.item = item;
		}

		@Override
		public void run()
		{
			// The share link is passed in the message data under "url", with the item in msg.obj
			// and the caller's code in msg.what.
			url = activeServer.file.getShareLink(activeServer, item);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putCharSequence("url", url);
			msg.what = what;
			msg.obj = item;
			msg.setData(data);
			mShareHandler.sendMessage(msg);
		}
	}


	private class FileListTask implements Runnable
	{
		private List<HM_CloudFileItem> items;
		private int result;

		FileListTask(List<HM_CloudFileItem> items)
		{
			this.items = items;
		}

		@Override
		public void run()
		{
			// All items are deleted in one provider call, and listHandler receives the single
			// result code.
			result = activeServer.file.deleteFiles(activeServer, items);

			Message msg = new Message();
			msg.what = result;
			listHandler.sendMessage(msg);
		}
	}


	private class RenameTask implements Runnable
	{
		private HM_CloudFileItem item;
		private String newName;
		private int result;
		public RenameTask(String newName, HM_CloudFileItem item)
		{
			this.newName = newName;
			this.item = item;
		}
		@Override
		public void run()
		{
			// The rename result code goes to mRenameHandler. The new name must already include any
			// extension.
			result = activeServer.file.renameFile(activeServer, item, newName);
            
            Message msg = new Message();
            msg.what = result;
            mRenameHandler.sendMessage(msg);			
		}
		
	}

	private CommonDialog createFolderDialog()
	{
        
        CommonDialog dialog = new CommonDialog(CurrentActivityHolder.getInstance().getActivity());
        dialog.setTitle(R.string.cloud_createfolder_tv);
        dialog.getMessageView().setVisibility(View.GONE);
        
        EditText editText = dialog.getEditText();
        editText.setMaxEms(100);
        // Input is capped at 100 characters. This filter replaces any filters set on the field
        // before.
        InputFilter.LengthFilter lengthfilter = new InputFilter.LengthFilter(100);
        InputFilter[] infilters = new InputFilter[1];
        infilters[0] = lengthfilter;
        editText.setFilters(infilters);
        
        AppUtil.showSoftInput2(editText); 
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogShowing = false;
                    }
                });
        dialog.getOkButton().setEnabled(false);
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        String newString = editText.getText().toString();
                        if ("".equals(newString)) return;
                        if (newString != "")
                        {
                            dialog.dismiss();
                            
                            showProgress(R.string.cloud_create,
                                    R.style.Theme_progress_dialog);
                            
                            // If the name is already taken, the suggested unique name is put back
                            // into the dialog for confirmation instead of creating the folder.
                            String name =  makeUniqueName(newString);
                            
                            if (!name.equals(newString))
                            {
                                editText.setText(name);
                                dialog.setTitle(R.string.fx_string_rename);
                                dismissProgressAndRefresh();
                                dialog.show();
                            }
                            else
                            {
                                // The requested name is kept so the result handler can refer to it
                                // after the background task reports back.
                                mNewFolderName = newString;
                                AppCore.getInstance().getMetrics().a(new CreateFolderTask(newString));
                            }

                        }
                    }
         });
        
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        
        editText.addTextChangedListener(new TextWatcher() {
                    
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String newStr = editText.getText().toString();
                        // Characters that cannot appear in a folder name are stripped as the user
                        // types. Resetting the text re-enters this watcher once, but the cleaned
                        // text then matches and nothing further changes.
                        Pattern illegal = Pattern.compile("[/\\\\:*?<>%'|\"\n\t]");
                        newStr = illegal.matcher(newStr).replaceAll("");
                        newStr = newStr.replaceAll("\\\\", "");
                         if (!(editText.getText().toString()).equals(newStr)) {
                             editText.setText(newStr);
                             editText.setSelection(editText.length());
                         }
                        // OK stays disabled for text that is empty or only whitespace. It starts
                        // disabled because the field starts empty.
                        if (newStr.toString().trim().length() == 0) {
                            dialog.getOkButton().setEnabled(false);
                        } else {
                            dialog.getOkButton().setEnabled(true);
                        }
                    }
                    
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    
                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
        return dialog;
	}
	
	private void refreshList(boolean force)
	{
		// Does nothing when no server is selected. No progress dialog is shown in that case.
		if(activeServer == null) return;
		
		showProgress(R.string.cloud_refresh,
                R.style.Theme_progress_dialog);
		// The current items are copied under the class lock, so the background load works on its
		// own list and not on fileItems.
		synchronized (CloudFileBrowser.class)
		{			
			ArrayList<HM_CloudFileItem> buffer = new ArrayList<HM_CloudFileItem>();
			buffer.clear();
			for(HM_CloudFileItem item: fileItems){
			    buffer.add(item);
			}
			AppCore.getInstance().getMetrics().a(new LoadFileListTask(activeServer, currentItem, force, buffer));
		}
	}
	private CommonDialog renameDialog(final HM_CloudFileItem item)
	{
		CommonDialog dialog = new CommonDialog(
		        AppCore.getInstance().getHomeModule().getActivity()
		        );
		dialog.setTitle(R.string.fx_string_rename);
	    dialog.getMessageView().setVisibility(View.GONE);
	    EditText editText = dialog.getEditText();
	    AppUtil.showSoftInput2(editText);
	    String fileName = item.name;
	    // For these two item types the extension is split off, so the user edits only the base
	    // name and the extension is added back on OK. For "report.v2.pdf" the base name is
	    // "report.v2" and the extension is ".pdf".
	    if (item.type == 4097 || item.type == 69633)
	    {
    	    if(fileName.indexOf(".") != -1){
    	        fileExtension = fileName.substring(fileName.lastIndexOf("."), fileName.length());
    	        fileName = fileName.substring(0,fileName.lastIndexOf("."));
    	    }else{
    	        fileExtension = null;
    	    }
	    }
	    else
	        fileExtension = null;
	    editText.setText(fileName);
        Editable etext = editText.getText();
        // The whole base name is preselected, so typing replaces it.
        if(etext instanceof Spannable)
            Selection.setSelection((Spannable)  etext, 0, fileName.length());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		            
		            @Override
		            public void onDismiss(DialogInterface dialog) {
		                dialogShowing = false;
		            }
	        });
        dialog.getOkButton().setEnabled(true);
        dialog.getOkButton().setOnClickListener(new View.OnClickListener(){
		            
		            @Override
		            public void onClick(View v) {
		                String newName = editText.getText().toString();
		                if ("".equals(newName))
		                    return;
		                if (newName != "")
		                {
		                    dialog.dismiss();
		                    
		                    showProgress(R.string.cloud_rename,
		                            R.style.Theme_progress_dialog);
		                    // fileExtension is a field shared by the dialog. It holds the value
		                    // set when this dialog was built.
		                    if(fileExtension == null){
		                        AppCore.getInstance().getMetrics().a(new RenameTask(newName,item));
		                    }else{
		                        AppCore.getInstance().getMetrics().a(new RenameTask(newName + fileExtension,item));
		                    }
		                }
		            }
	        });
	    
	    dialog.getCancelButton().setOnClickListener(new View.OnClickListener(){
		            
		            @Override
		            public void onClick(View v) {
		                dialog.dismiss();
		            }
	        });
	    
	    editText.addTextChangedListener(new TextWatcher(){
		            
		            private String stripInvalid(String fileName)
		            {
		                Pattern illegal = Pattern.compile("[/\\\\:*?<>%'|\"\n\t]");
		                return illegal.matcher(fileName).replaceAll("");
		            }
		            
		            @Override
		            public void onTextChanged(CharSequence s, int start, int before,
		                    int count) {
		                String cleanString = stripInvalid(editText.getText()
		                        .toString());
		                 if (!(editText.getText().toString()).equals(cleanString)) {
                             editText.setText(cleanString);
                             editText.setSelection(editText.length());
                         }
		                if (cleanString.toString().trim().length() == 0) {
		                    dialog.getOkButton().setEnabled(false);
		                } else {
		                    dialog.getOkButton().setEnabled(true);
		                }
		            }
		            
		            @Override
		            public void beforeTextChanged(CharSequence s, int start, int count,
		                    int after) {
		            }
		            
		            @Override
		            public void afterTextChanged(Editable s) {
		            }
	        });
		return dialog;
		

	}
	private CommonDialog deleteDialog(final List<HM_CloudFileItem> items, final boolean isMore)
	{
		
		CommonDialog dialog = new CommonDialog(
		        AppCore.getInstance().getHomeModule().getActivity()
		        );
	    dialog.setTitle(R.string.cloud_delete_tv);
	    dialog.getCheckBox().setVisibility(View.VISIBLE);
	    dialog.getCheckBox().setText("同时删除本地条目");
	    // With several selected items the message gives the count. Otherwise the generic tip is
	    // shown.
	    if(items != null && items.size()>0){
	        if(isMore)
                dialog.getMessageView().setText("确定删除选中的"+items.size()+"个条目");
            else if(items.size() == 0){
                dialog.getMessageView().setText("确定删除"+items.get(0).name);
            }
	        else{
	            dialog.getMessageView().setText(R.string.string_zaltero_cloud_dialog_delete_tip1);
	        }
	    }
	    else{
            dialog.getMessageView().setText(R.string.string_zaltero_cloud_dialog_delete_tip1);
	    }
        dialog.getEditText().setVisibility(View.GONE);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	                    
	                    @Override
	                    public void onDismiss(DialogInterface dialog) {
	                        dialogShowing = false;
	                    }
	                });
        dialog.getOkButton().setOnClickListener(new View.OnClickListener(){
	
	                    @Override
	                    public void onClick(View v) {
	                        dialog.dismiss();
	                        
	                        showProgress(R.string.cloud_delete,
	                                R.style.Theme_progress_dialog);
	                        
	                        // 同时删除本地缓存
	                        try {
	                            // Cached local copies are deleted only when the box is checked.
	                            // The cache path is cloudDir, then "Tmp/全部文件/", then the account
	                            // name, then the item's path. Any failure is logged, and the
	                            // remote delete still runs.
	                            if (dialog.getCheckBox().isChecked()) {
                            	    for (HM_CloudFileItem fileItem: items){
                            	         if(fileItem != null){
                            	             String tempPath = cloudDir + "Tmp/全部文件/" + AppCore.getInstance().getConnectAccount().getAccountName() + fileItem.path ;
                            	             File tempFile = new File(tempPath);
                    					       if (tempFile.exists()) {
                    					           tempFile.delete();
                    		                  }
                            	         }
                            	    }
          		            }
                            } catch (Exception e) {
                                LogUtil.log("Exception", "报错啦3！！！"+e.getMessage());
                            }
	                        // The remote delete always runs after the local cleanup, on the
	                        // background executor.
	                        AppCore.getInstance().getMetrics().a(new FileListTask(items));                        
	                    }
	        });
        
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener(){
	
	                    @Override
	                    public void onClick(View v) {
	                        dialog.dismiss();
	                    }
	        });
        
		
		return dialog;	

	}

	/**
	 * Despite the name, this checks whether uploading is currently allowed. Mode 1 always blocks.
	 * Mode 2 requires Wi-Fi. Mode 3 requires any network. Any other mode is allowed while cloud
	 * upload is enabled.
	 */
	private boolean isLoggedIn()
	{
	    if (AppCore.getInstance().getSettings().isCloudUploadEnabled())
	    {
	        int mode = AppCore.getInstance().getSettings().getUploadNetworkMode();
	        if (mode == 1)
	            return false;
	        if (mode == 2 && !HttpUtil.isWifiAvailable(AppCore.getInstance().getAppContext()))
	            return false;
		    if (mode == 3 && !HttpUtil.isNetworkAvailable(AppCore.getInstance().getAppContext())) // 无网络环境下不再上传
		    	return false;
	        return true;
	    }
	    else
	        return false;
	}

	/**
	 * Adds a save-back upload for a local file. It returns early when uploading is not allowed,
	 * and the task list is persisted before any task is started.
	 */
	private void addSaveTask(String fullPath)
	{
		if (!isLoggedIn()) return;

		String name = getFileNameFromPath(fullPath);
		
		// fetchFileInfo is expected to set currentFolder, and its fields are read straight after.
		// currentFolderCopy must also be set before this point.
		fetchFileInfo(fullPath, getUserFromPath(fullPath), name);
		
		File f = new File(fullPath);
		String lastTime = AppUtil.formatTime(f.lastModified());
		// The task size is the local file length plus 10. A 1000-byte file is recorded as 1010.
		// The int cast limits this to files under about 2 GB.
		CloudTask task = new CloudTask(2, currentFolder.file.getName(), fullPath,
				currentFolderCopy.path, lastTime, currentFolderCopy.ID, (int)(f.length()) + 10, currentFolder.serverId, 
				currentFolder.parentId, currentFolder.path,
				currentFolder.size, currentFolder.title,0);

		// The list is walked backwards so that removing an entry does not shift the entries still
		// to be visited. An existing save for the same local path blocks the new one unless that
		// task is in mode 1; a mode-1 task is dropped and replaced.
		for (int i = taskList.size()-1; i >= 0; i--)
		{
		    CloudTask ctask = taskList.get(i);
		    if (ctask.actionType == task.actionType &&
		    		ctask.localPath.equals(task.localPath))
		    {
		        AppLog.debug("jdoe", String.format("[213] saveback Task found same record %d", ctask.mode));
		        if (ctask.mode != 1)
		             return;
		        // 保存新文件会先 删除待下载/上传 的同名文件
		        taskList.remove(ctask);
		    }
		}
		AppLog.debug("jdoe", "[213] saveback add new task");
		// retryCount is stamped with a process-wide increasing id, starting at 1, taken from the
		// shared static counter.
		task.retryCount = nextTaskId++;
		taskList.add(task);

		taskListButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "cloud_tasklist", R.drawable._30500_cloud_tasklistnew));

		AppCore.getInstance().getFileHelper().setBoolean(HomeStateKeys.newTaskKey(), haveNewTaskKey, true);

		saveTasks();

		taskCount = taskList.size();
		// A task is started only when none is running. The picked task is replaced by a fresh copy
		// carrying the same retryCount, and the old object is cancelled first so it cannot run
		// twice.
		if (currentTask == null && taskList != null && taskList.size() > 0)
        {
            currentTask = nextPendingTask(0);
            if (currentTask == null)
            {
                // When no task is pending, the result callback gets failure with login code 1 and
                // nothing is submitted.
                if (resultCallback != null)
                    resultCallback.onResult2(false, 1, null);
                return;
            }
            CloudTask server = new CloudTask(currentTask.actionType, currentTask.providerName,
                    currentTask.localPath, currentTask.path, currentTask.parentId,
                    currentTask.fileId, currentTask.index, currentTask.accountId,
                    currentTask.accountKey, currentTask.accountToken, currentTask.serverName,
                    currentTask.eTag, currentTask.mode);
            server.retryCount = currentTask.retryCount;
            if (currentTask != null)
                currentTask.cancel(true);
            currentTask = server;
            // The fresh copy is marked finished before it is submitted, and it is submitted only
            // when the account id passes the check below.
            currentTask.finished = true;
            LogUtil.log("fx_cloud", "循环运行了44444" + taskCount);
            currentTask.setCallbacks(taskHandler, taskListener);
            selectedIndex = 0;
            currentTask.accountId = AppCore.getInstance().getConnectAccount().getAccountId();
            if (com.sohu.snsbridge.a.c(currentTask.accountId))
                AppCore.getInstance().getMetrics().a(currentTask);
        }
	}
	/**
	 * Returns -1 when uploading is not allowed, otherwise 0 or the first non-zero code from a
	 * provider call. Later steps are skipped after the first failure.
	 */
	public int saveToCloud(final CloudEntry server, final HM_CloudFileItem parent, String localPath, int mode,
			final CloudProvider.CloudAuthCallback loginCallback)
	{
	    final String src = localPath;
        if (!isLoggedIn()) return -1;
	    
	    AppLog.debug("jdoe", String.format("213[SaveToCloud] %s-- %s", src, parent.path) );
	    
	    // 先上传为 -update 文件, 再替换同名文件
	    String src_update = AppFileUtil.getFileName(src) + "-update";
        String dst = AppFileUtil.getFileName(src);

        ArrayList<HM_CloudFileItem> list = new ArrayList<HM_CloudFileItem>();
        
        int ret = server.file.pickFolder(activity, server, parent, list, taskListener);
        LogUtil.log("fx_cloud", "delegate11111111的返回码是否过期" + ret);
        AppLog.debug("jdoe", String.format("213[SaveToCloud-checksameFile] %d", ret) );

        if (ret != 0)
            return ret;

        // tempItem ends up as the uploaded "-update" entry and tempItem2 as the existing file with
        // the final name. Either can stay null if the refreshed listing does not contain it.
        HM_CloudFileItem tempItem = null;
        HM_CloudFileItem tempItem2 = null;
        // A leftover "-update" file from an earlier attempt is deleted before uploading, so the
        // rename below never meets two entries with that name. Only the first match is removed.
        for (HM_CloudFileItem item: list)
        {
            if (item.name.equals(src_update))
            {
                tempItem2 = item;
                List<HM_CloudFileItem> sameList = new ArrayList<HM_CloudFileItem>(0);
                sameList.add(tempItem2);

                ret = server.file.deleteFiles(server, sameList);
                AppLog.debug("jdoe", String.format("213[SaveToCloud-deletesameFile] %d", ret) );
                if (ret != 0)
                    return ret;
                else
                    break;
            }
        }

        CloudProvider.CloudAuthCallback secondCallback = new CloudProvider.CloudAuthCallback()
        {
            
            @Override
            public CloudEntry createAccount(String accountId, String accountToken)
            {
                return server;
            }

            @Override
            public void onFinished()
            {
            }

        };
        
        // The second callback returns the same server entry, so any re-authentication during the
        // upload keeps working against this account.
        ret = server.file.uploadFile(server, parent, src, src_update, mode, secondCallback);
        AppLog.debug("jdoe", String.format("213[SaveToCloud-upload] %d", ret) );
        if (ret != 0)
            return ret;

        // The folder is listed again after the upload, because the uploaded entry's identity is
        // only known from a fresh listing.
        list.clear();
        ret = server.file.pickFolder(activity, server, parent, list, taskListener);
        LogUtil.log("fx_cloud", "delegate22222的返回码是否过期" + ret);

        AppLog.debug("jdoe", String.format("213[SaveToCloud-refresh] %d", ret) );
        if (ret != 0)
            return ret;

        for (HM_CloudFileItem item: list)
        {
            if (item.name.equals(src_update))
            {
                tempItem = item;
            }
            if (item.name.equals(dst))
            {
                tempItem2 = item;
            }
        }
        // When no file has the final name yet, the uploaded entry is just renamed into place.
        if (tempItem2 == null && tempItem != null) // 不存在仅保存的文件
        {
            ret = server.file.renameFile(server, tempItem, dst);
            AppLog.debug("jdoe", String.format("213[SaveToCloud-only rename] %d", ret) );
            return ret;
        }

        // To overwrite, the old file is deleted before the rename. If the delete fails, the
        // "-update" file stays on the server and the error code is returned.
        if (tempItem != null && tempItem2 != null) // 覆盖已经存在的文件
        {
            List<HM_CloudFileItem> rmlist = new ArrayList<HM_CloudFileItem>(0);
            rmlist.add(tempItem2);
            ret = server.file.deleteFiles(server, rmlist);
            AppLog.debug("jdoe", String.format("213[SaveToCloud-delete] %d", ret) );

            if (ret != 0)
                return ret;
            ret = server.file.renameFile(server, tempItem, dst);
            AppLog.debug("jdoe", String.format("213[SaveToCloud-rename] %d", ret) );
            return ret;

        }


        // This point is reached with ret 0 when the refreshed listing does not show the uploaded
        // entry. In that case nothing is renamed.
        return ret;

	}


	private void showUploadDialog(boolean t)
	{
	    downloadIdle = true;
	    // 选择文件
	    if (mIsFirstRun) return;
	    final CloudSelectFileView fileView = new CloudSelectFileView(AppCore.getInstance().getHomeModule().getActivity(), AppFileUtil.getSDPath());
	    // Only the "全部文件" provider hides hidden or unreadable files. Other providers show every
	    // file.
	    if(activeServer.file.getName().equals("全部文件")){
    	    fileView.setFileFilter(new FileFilter() {
                
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isHidden() || !pathname.canRead())
                        return false;
                    return true;
                }
            }, false);
	    }else{
	        fileView.setFileFilter(null, false);
	    }
	    fileView.showDialog();
	    mIsFirstRun = true;
	    fileView.setTitle(context.getResources().getString(R.string.cloud_uploadfile_title));
	    // The mask 129 enables buttons 128 and 1. Button 128 starts the upload and stays disabled
	    // until files are chosen. Code 1 only closes the picker.
	    fileView.setButtonMask(129L);
        fileView.setButtonEnabled(false, 128L);
	    fileView.setOnDismissListener(new DialogDismissListener() {
	        @Override
	        public void onDismiss() {
	            mIsFirstRun = false;
	        }
        });
        fileView.setCallback(new DialogCallback() {
            
            @Override
            public void onBackClick() {
                
            }
            
            @Override
            public synchronized void onResult(long code) {
                if (code == 1L)
                {
                    fileView.dismiss();
                }
                else if (code == 128L)
                {
                    
                    showProgress(R.string.cloud_refresh,
                                    R.style.Theme_progress_dialog);
                    // The progress dialog cannot be cancelled while tasks are queued, so the queue
                    // is not left half built.
                    progressDialog.setCancelable(false);
                    try
                    {
                        Statistics.getInstance().onEvent(context, "CLOUD_SEND_CLICK");
                        if (HttpUtil.isNetworkAvailable(AppCore.getInstance().getAppContext()))
                  	    {
                            List<FileItem> list = fileView.getFileItems();
                            CloudTask task;
                            FileItem item;
                            String path;
                            String date;
                            int size;
                            // One upload task (action type 1) is queued per selected file,
                            // targeting the folder currently shown. Null entries are skipped.
                            for (int i = 0; i < list.size(); i++) {
                                item = list.get(i);
                                if (item != null) {
                                    path = item.path;
                                    // The size is cast to int, so files of 2 GB or more do not
                                    // keep their real length.
                                    size = (int)(new File(path).length());
                                    date = AppUtil.formatTime(item.lastModifyTime);
                                    task = new CloudTask(1,
                                            activeServer.file.getName(),
                                            path,
                                            currentItem.path, date, currentItem.ID, size, activeServer.serverId,
                                            activeServer.parentId, activeServer.path,
                                            activeServer.size, currentItem.eTag,0);
                                    task.retryCount = nextTaskId++;
                                    taskList.add(task);

                                }
                            }
                            // The "new task" icon and the stored flag are set only when at least
                            // one file was selected.
                            if(list.size()>0){
                                taskListButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "cloud_tasklist", R.drawable._30500_cloud_tasklistnew));
                                AppCore.getInstance().getFileHelper().setBoolean(HomeStateKeys.newTaskKey(), haveNewTaskKey, true);
                            }
                            saveTasks();
                            // This start logic matches addSaveTask. The queued uploads begin only
                            // when no task is already current.
                            if (currentTask == null && taskList != null && taskList.size() > 0)
                            {
                                currentTask = nextPendingTask(0);
                                if (currentTask == null)
                                {
                                    fileView.dismiss();
                                    return ;
                                }
                                CloudTask server = new CloudTask(currentTask.actionType,
                                        currentTask.providerName, currentTask.localPath,
                                        currentTask.path, currentTask.parentId, currentTask.fileId,
                                        currentTask.index, currentTask.accountId,
                                        currentTask.accountKey,currentTask.accountToken,
                                        currentTask.serverName, currentTask.eTag, currentTask.mode);
                                server.retryCount = currentTask.retryCount;
                                if (currentTask != null)
                                    currentTask.cancel(true);
                                currentTask = server;
                                currentTask.finished = true;
                                LogUtil.log("fx_cloud", "循环运行了55555" + taskCount);
                                currentTask.setCallbacks(taskHandler, taskListener);
                                selectedIndex = 0;
                                currentTask.accountId = AppCore.getInstance().getConnectAccount().getAccountId();
                                if (com.sohu.snsbridge.a.c(currentTask.accountId))
                                    AppCore.getInstance().getMetrics().a(currentTask);
                            }
                            AppCore.getInstance().getViewHelper().showToast(
                                AppResource.getAppStringRes("string_zaltero_cloud_uploading_tip", R.string.string_zaltero_cloud_uploading_tip));
                            fileView.dismiss();
                        }
                        else
                        {
                            AppCore.getInstance().getViewHelper().showToast(
                                   context.getString(R.string.fx_string_net_try_tip));
                        }
                        // The progress dialog is dismissed on every path, including the no-network
                        // path and the exception path.
                        dismissProgressAndRefresh();
                    }
                    catch (Exception e)
                    {
                        dismissProgressAndRefresh();
                    }
                    
                }
            }
        });

	}





}
