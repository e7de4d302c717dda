package com.ralderia.home.cloud;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.HttpUtil;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.home.HomeModule;
import com.ralderia.home.HomeStateKeys;
import com.ralderia.home.local.FolderMenu;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.callback.listener.DialogCallback;
import com.ralderia.view.dialog.callback.listener.DialogDismissListener;
import com.ralderia.view.selectfile.CloudSelectFileView;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Home-screen cloud module. It drives login, browsing, rename, create, delete and share against
 * the current server, and it queues uploads and downloads in the shared static taskList.
 */
public class CloudManager  implements AppModule, CloudViewHolder, CloudListener, HomeModule
{
    public final int cloudType;
    private ToolbarItem addButtonItem;
    FolderMenu folderMenu;
    private String fileExtension;

    private boolean busy;
    private CloudFileTransferWorker currentTask;
    /**
     * Source of the per-task ids stored in CloudFileTransferWorker.retryCount. It is static so ids
     * stay unique across instances, and createOperationMenu looks tasks up by these ids.
     */
    private static int nextTaskId = 1;
    
    /**
     * Shared by every instance and mutated from UI callbacks. The worker is started only when
     * currentTask is null, so at most one transfer is launched at a time.
     */
    private static ArrayList<CloudFileTransferWorker> taskList = new ArrayList<CloudFileTransferWorker>(0);
    public static final String googleDrivePath = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/Public Cloud/Google Drive/";
    public static final String zalteroCloudPath = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/Zaltero cloud/";
    public static int taskState = -1;
    public static String stateKey = "foxitcloudstate";
    public static String ipKey = "IP";
    public static String newTaskKey = "havenewtask"; // bool
    
    private RelativeLayout contentLayout;
    
    private int initState;
    List<CloudProvider> menuItems;
    private Activity activity;
    public ImageView iconView;
    private ToolbarItem addServerButton;
    private ToolbarItem closeBar;
    private ToolbarItem backToolItem;
    private ToolbarItem addItem;
    private ToolbarItem mainToolbar;
    private ToolbarItem moreItem;
    private ToolbarItem moreItem2;
    private ToolbarItem searchItem;
    private ToolbarItem sortButton;
    private CloudEntry currentServer;
    private ArrayList<HM_CloudFileItem> fileItems;
    private HM_CloudFileItem currentFolder;
    private CloudEntry currentFolder2;
    private HM_CloudFileItem currentFile2;
    private ResultCallback resultCallback;
    public static interface ResultCallback
    {
        void onResult(boolean installed, int errCode, String url);
    }
    
    private CloudProvider.CloudAuthCallback accountProvider;
    private Handler taskHandler;
    
    /**
     * Runs off the UI thread on the metrics executor. The delete result code goes back through
     * Message.what so syncHandler can handle it on its own thread.
     */
    private class DeleteTask implements Runnable {
        private List<HM_CloudFileItem> items; 
        private int resultCode;
        DeleteTask(List<HM_CloudFileItem> item)
        {
            this.items = item;
        }
        
        @Override
        public void run()
        {
            resultCode = currentServer.file.deleteFiles(currentServer, items);
            Message msg = new Message();
            msg.what = resultCode;
            syncHandler.sendMessage(msg);
        }
    }
    
    /**
     * Fetches a share link in the background. The caller's requestCode, the item and the link
     * (under "url" in the bundle) travel together in one message to shareHandler.
     */
    private class UrlFetchTask implements Runnable {
        private HM_CloudFileItem fileItem;
        private int requestCode;
        private String url;
        public UrlFetchTask(int requestCode, HM_CloudFileItem item)
        {
            this.requestCode = requestCode;
            this.fileItem = item;
        }

        @Override
        public void run()
        {
            url = currentServer.file.getShareLink(currentServer, fileItem);
            Message msg = new Message();
            Bundle bun = new Bundle();
            bun.putCharSequence("url", url);
            msg.what = requestCode;
            msg.obj= fileItem;
            msg.setData(bun);

            shareHandler.sendMessage(msg);
        }
        
    }
    
    private class DownloadTask implements Runnable
    {
        private String localPath;
        private String serverName;
        private DM_Event.EventCallback listener;
        private String remotePath;

        public DownloadTask(String serverName,String path, String itemPath, DM_Event.EventCallback listener)
        {
            this.serverName = serverName;
            this.localPath = path;
            this.remotePath = itemPath;
            this.listener = listener;
        }
        
        /**
         * Each step fails fast. A missing server entry or a non-zero fetchFileInfo result reports
         * failure with no download. The file is downloaded only when a local token exists,
         * otherwise success is reported straight away.
         */
        @Override
        public void run()
        {
            // This assigns the shared currentFolder2 field, so a later save-back through
            // addSaveBackTask uses the entry found here.
            currentFolder2  = findServer(serverName, remotePath);
            if(currentFolder2 == null)
            {
                listener.onEvent(null, false, 0, null);
                return ;
            }
            
            int result = fetchFileInfo(localPath, remotePath, serverName);
            if(result != 0)
            {
                listener.onEvent(null, false, 0, null);
                return ;
            }
            
            
            boolean isLocal = hasLocalToken(localPath);
            
            if(isLocal)
                downloadFile(localPath,serverName,listener);
            else
                listener.onEvent(null, true, 0, null);
        }
       
    };
    
    /**
     * Background rename. The provider's result code becomes Message.what for renameHandler.
     */
    private class RenameTask implements Runnable
    {
        private String newName;
        private HM_CloudFileItem fileItem;
        private int resultCode;
        
        public RenameTask(String name, HM_CloudFileItem item)
        {
            this.newName = name;
            this.fileItem = item;
        }

        @Override
        public void run()
        {
            resultCode = currentServer.file.renameFile(currentServer, fileItem, newName);
            Message msg = new Message();
            msg.what = resultCode;
            renameHandler.sendMessage(msg);
        }
        
    }

    /**
     * Creates the folder inside currentFile2, the folder being browsed, so currentFile2 must be
     * set before this task runs.
     */
    private class CreateFolderTask implements Runnable {
        private String folderName;
        private int result;

        public CreateFolderTask(String name)
        {
            this.folderName =name;
        }

        @Override
        public void run()
        {
            result = currentServer.file.createFolder(currentServer, currentFile2, folderName);
            Message msg = new Message();
            msg.what = result;
            createHandler.sendMessage(msg);
        }
    }
    
      /**
       * Raises the number in the last "(n)" of a name by one, e.g. "Docs(2)" becomes "Docs(3)". If
       * the text between the last brackets is not an integer, "(0)" is appended, e.g. "Docs(x)"
       * becomes "Docs(x)(0)".
       */
      private String encodePath(String name)
      {
          int suffixStart = name.lastIndexOf('(');
          int suffixEnd = name.lastIndexOf(')');
          int digits = 0;
          try
          {
              // The caller checks that both brackets exist before calling, so only the number
              // parse can fail here.
              digits = Integer.parseInt(name.substring(suffixStart + 1, suffixEnd));
          }
          catch (NumberFormatException e)
          {
              return name + "(0)";
          }
          digits++;
          return name.substring(0, suffixStart + 1) + digits + name.substring(suffixEnd);
      }
      
      /**
       * Returns a folder name not yet used by an item of type 4112 or 69648 in fileItems. It
       * retries until there is no clash. Example: with "Docs" and "Docs(0)" present, "Docs"
       * becomes "Docs(0)" and then "Docs(1)".
       */
      private String decodePath(String name)
      {
          boolean again = false;
          do
          {
              again = false;
  
              Iterator<HM_CloudFileItem> itr = fileItems.iterator();
              while (itr.hasNext())
              {
                  HM_CloudFileItem item = itr.next();
                  if ((item.type == 4112
                          || item.type == 69648)
                          && item.name.equals(name))
                  {
                      again = true;
                      int suffixStart = name.lastIndexOf('(');
                      int suffixEnd = name.lastIndexOf(')');
                      if (suffixStart != -1 && suffixEnd != -1)
                          name = encodePath(name);
                      else
                          name = name + "(0)";
                      // After renaming, the scan restarts from the start of the list, because the
                      // new name may clash with an item already passed.
                      break;
                  }
              }
          } while (again);
  
          return name;
      }
    
    private class ItemClickListener implements View.OnClickListener {
        private int index;

        ItemClickListener(int index)
        {
            this.index = index;
        }

        @Override
        public void onClick(View v)
        {
            // After a successful login the view opens the last entry of the rebuilt path stack. If
            // the stack is empty or login fails, it returns to view state 0.
            menuItems.get(index).login(activity, actionBarLayout, new CloudProvider.ProgressListener() {
                @Override
                public void onProgress(int result)
                {
                    if (result == 0) {
                        accountList = buildPathStack();
                        if(accountList.size() > 0)
                            navigateTo(accountList.get(accountList.size() - 1));
                        else
                            setViewState(0);
                    }
                    else
                    {
                        setViewState(0);
                    }
                }
            });
        }
    }

    /**
     * Dialog for a new folder name. busy is cleared on every dismiss path, so the module takes new
     * actions again once the dialog closes.
     */
    private CommonDialog createEmptyView() {
        final CommonDialog dialog = new CommonDialog(AppCore.getInstance().getHomeModule().getActivity());
        dialog.setTitle(R.string.cloud_createfolder_tv);
        dialog.getMessageView().setVisibility(View.GONE);
        final EditText nameEdit = dialog.getInputEdit();
        AppUtil.showSoftInput2(nameEdit);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                busy = false;
            }
        });
        
        // OK stays disabled until the text watcher sees at least one non-blank character.
        dialog.getOkButton().setEnabled(false);
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                String value = nameEdit.getText().toString();
                if(value.equals(""))
                    return ;
                if (value != "") 
                {
                    dialog.dismiss();
                    showProgressDialog(R.string.cloud_create);
                    // If the name clashes with an existing folder, the dialog is shown again with
                    // the next free name and the title changed to rename. The user confirms this
                    // name instead of a folder being created right away.
                    String encodedPath = decodePath(value);
                    if(!encodedPath.equals(value))
                    {
                        nameEdit.setText(encodedPath);
                        dialog.setTitle(R.string.fx_string_rename);
                        hideProgressDialog();
                        dialog.show();
                    }
                    else
                        AppCore.getInstance().getMetrics().execute(new CreateFolderTask(value));
                }
            }   
        });
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        nameEdit.addTextChangedListener(new TextWatcher() {
            
            private String replaceChar(String text) {
                // Strips characters that are not allowed in cloud file names: slash, backslash,
                // colon, star, question mark, angle brackets, percent, quotes, pipe, newline and
                // tab.
                String discount = "[/\\\\:*?<>%'|\"\n\t]";
                Pattern pattern = Pattern.compile(discount);
                Matcher matcher = pattern.matcher(text);
                String newText = matcher.replaceAll("");
                return newText;
            }
           
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = nameEdit.getText().toString();
                String newText = replaceChar(text);
                newText = newText.replaceAll("\\\\", "");
                if(!text.equals(newText)) {
                    // setText fires onTextChanged again. This time the text is already clean, so
                    // the equals check stops any loop. The caret moves to the end after the
                    // replace.
                    nameEdit.setText(newText);
                    nameEdit.setSelection(nameEdit.length());
                }
                if(newText.toString().trim().length() == 0) {
                    dialog.getOkButton().setEnabled(false);
                }
                else {
                    dialog.getOkButton().setEnabled(true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        return dialog;
    }
    
    /**
     * Does nothing without an activity or a selected server. Otherwise it reloads the current
     * folder in the background behind a progress dialog.
     */
    private void refreshFileList() {
    	if((AppCore.getInstance().getHomeModule().getActivity() == null) || (currentServer == null))
    			return;
        showProgressDialog(R.string.cloud_refresh);
        AppCore.getInstance().getMetrics().execute(new AuthTask(currentServer, currentFile2));
    }

    /**
     * Rename dialog for one item. For types 4097 and 69633 only the part before the last dot can
     * be edited, and the extension is put back on submit. Example: "report.v2.pdf" shows
     * "report.v2" and keeps ".pdf".
     */
    private CommonDialog createFileItemView(final HM_CloudFileItem item) {
        final CommonDialog dialog = new CommonDialog(AppCore.getInstance().getHomeModule().getActivity());
        dialog.setTitle(R.string.fx_string_rename);
        dialog.getMessageView().setVisibility(View.GONE);
        final EditText nameEdit = dialog.getInputEdit();
        AppUtil.showSoftInput2(nameEdit);
        String text = item.name;
        if (item.type == 4097 || item.type == 69633)
        {
            if(text.indexOf(".") == -1)
                fileExtension = null;
            else
            {
             // fileExtension is a field shared by all rename dialogs, so it holds whatever the
             // most recently built dialog set.
             fileExtension = text.substring(text.lastIndexOf("."), text.length());
             text = text.substring(0, text.lastIndexOf("."));
            }
        }
        else
        {
            fileExtension = null;
        }
        
        nameEdit.setText(text);
        Editable etext = nameEdit.getText();
        if (etext instanceof Spannable)
        {
            // The whole base name is preselected, so typing replaces it and keeps the extension.
            Selection.setSelection((Spannable)etext, 0, text.length());
        }
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                busy = false;
            }
        });
        
        dialog.getOkButton().setEnabled(true);
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                String value = nameEdit.getText().toString();
                if(value.equals(""))
                    return ;
                if (value != "") 
                {
                    dialog.dismiss();
                    showProgressDialog(R.string.cloud_rename);
                    if (fileExtension == null)
                        AppCore.getInstance().getMetrics().execute(new RenameTask(value, item));
                    else
                        AppCore.getInstance().getMetrics().execute(new RenameTask(value+fileExtension, item));
                }
            }   
        });
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        nameEdit.addTextChangedListener(new TextWatcher() {
            
            private String replaceChar(String text) {
                String discount = "[/\\\\:*?<>%'|\"\n\t]";
                Pattern pattern = Pattern.compile(discount);
                Matcher matcher = pattern.matcher(text);
                String newText = matcher.replaceAll("");
                return newText;
            }
           
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = nameEdit.getText().toString();
                String newText = replaceChar(text);
                if(!text.equals(newText)) {
                    nameEdit.setText(newText);
                    nameEdit.setSelection(nameEdit.length());
                }
                if(newText.toString().trim().length() == 0) {
                    dialog.getOkButton().setEnabled(false);
                }
                else {
                    dialog.getOkButton().setEnabled(true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        return dialog;
    }
    
    /**
     * Confirmation dialog for deleting the given items. The delete runs only after OK is pressed.
     */
    private CommonDialog createFileListView(final List<HM_CloudFileItem> items) {
        final CommonDialog dialog = new CommonDialog(AppCore.getInstance().getHomeModule().getActivity());
        dialog.setTitle(R.string.cloud_delete_tv);
        dialog.getMessageView().setText(R.string.cloud_delete_tips);
        dialog.getInputEdit().setVisibility(View.GONE);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                busy = false;
            }
        });
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                showProgressDialog(R.string.cloud_delete);
                AppCore.getInstance().getMetrics().execute(new DeleteTask(items));
            }   
        });
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });     
        return dialog;
    }
    
     
    /**
     * Transfers run only when enabled in settings. Mode 1 blocks them, mode 2 needs Wi-Fi and mode
     * 3 needs any network. Any other mode allows them.
     */
    private boolean isTransferAllowed()
    {
        if(!AppCore.getInstance().getSettings().isCloudTransferEnabled())
            return false;
        
        int mode = AppCore.getInstance().getSettings().getCloudTransferMode();
        if(mode == 1)
            return false;
        else if(mode == 2)
        {
            if(!HttpUtil.isWifiAvailable(AppCore.getInstance().getAppContext()))
                return false;
        }
        else if(mode == 3)
        {
           if(!HttpUtil.isNetworkAvailable(AppCore.getInstance().getAppContext()))
               return false;
        }
        return true;
    }
    
    /**
     * Queues an upload (action type 2) of an edited local file back to the folder in currentFolder
     * and currentFolder2. The queue keeps at most one save-back per local path.
     */
    private void addSaveBackTask(String path)
    {
        if(!isTransferAllowed())
            return ;
        File file = new File(path);
        String lastUpd = AppUtil.formatTime(file.lastModified());
        // The recorded size is the file length plus 10, cast to int.
        CloudFileTransferWorker task = new CloudFileTransferWorker(2, currentFolder2.file.getName(), path, currentFolder.path, lastUpd, currentFolder.ID, (int)file.length() + 10, currentFolder2.serverId, currentFolder2.parentId, currentFolder2.path, currentFolder2.size, currentFolder2.title, 0);
        
        // Walks backwards so that removing an entry does not skip the next one. A matching task in
        // mode 1 is replaced. A match in any other mode leaves the queue as it is, and no new task
        // is added.
        for (int i = taskList.size() - 1; i >=0; i--) {
            CloudFileTransferWorker t = taskList.get(i);
            if(t.actionType == task.actionType && t.localPath.equals(task.localPath))
            {
                AppLog.debug("jdoe", String.format("[213] saveback Task found same record %d", t.mode));
                if(t.mode != 1)
                    return ;
                else
                {
                    taskList.remove(t);
                }
            }
        }       
        AppLog.debug("jdoe", "[213] saveback add new task");
        task.retryCount = nextTaskId++;
        taskList.add(task);
        moreItem2.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "cloud_tasklist", R.drawable._30500_cloud_tasklistnew));
        // The persisted new-task flag and the toolbar icon both mark that the task list has unseen
        // entries.
        AppCore.getInstance().getFileHelper().putBoolean(HomeStateKeys.newTaskKey(), CloudManager.newTaskKey, true);
        saveTaskList();
        // initState holds the queue length after this task was added.
        initState = taskList.size();
        {
            if (currentTask == null && taskList != null && taskList.size() > 0)
            {
                // Starts the worker only when none is running. If no task can be made,
                // resultCallback receives error code 1.
                currentTask = createSortMenu(0);
                if(currentTask == null)
                {
                    if(resultCallback != null)
                        resultCallback.onResult(false, 1, null);
                    return ;
                }
                
                currentTask.finished = true;
                currentTask.setCallbacks(taskHandler, accountProvider);
                {
                    taskState = 0; 
                    AppCore.getInstance().getMetrics().execute(currentTask);
                }
            }
        }
    }

    /**
     * Synchronous save of a local file to the server. It uploads under the name plus "-update",
     * then replaces the original by deleting it and renaming the upload. The original stays until
     * the new copy is on the server. Returns 0 on success, the first non-zero provider code
     * otherwise, or -1 when transfers are not allowed.
     */
    public int saveToCloud(CloudEntry server, HM_CloudFileItem folder, String file, int syncMode, CloudProvider.CloudAuthCallback progressListener)
    {
        if (!isTransferAllowed())
            return -1;
        AppLog.debug("jdoe", String.format("213[SaveToCloud] %s-- %s", file, folder.path));
        String editFileName = AppFileUtil.getFileName(file) + "-update";
        String orignFileName = AppFileUtil.getFileName(file);
        
        ArrayList<HM_CloudFileItem> folders = new ArrayList<HM_CloudFileItem>();
        int result = server.file.pickFolder(activity, server, folder, folders, accountProvider);
        AppLog.debug("jdoe", String.format("213[SaveToCloud-checksameFile] %d", result));
        if(result != 0)
            return result;
        
        HM_CloudFileItem item = null;
        HM_CloudFileItem orignItem = null;
        // A leftover "-update" copy from an earlier save is removed first, so the upload does not
        // clash with it.
        for(Iterator<HM_CloudFileItem> itr= folders.iterator(); itr.hasNext(); )
        {
            HM_CloudFileItem fetechItem = itr.next();
            if(fetechItem.name.equals(editFileName))
            {
                orignItem = fetechItem;
                List<HM_CloudFileItem> delItems = new ArrayList<HM_CloudFileItem>(0);
                delItems.add(fetechItem);
                result = server.file.deleteFiles(server, delItems);
                AppLog.debug("jdoe", String.format("213[SaveToCloud-deletesameFile] %d", result));
                if(result != 0)
                    return result;
                break;
            }
        }
        
        result = server.file.downloadFile(server, folder, file, editFileName, syncMode, new CloudProvider.CloudAuthCallback() {
            
            @Override
            public void onFinished()
            {
            }
            
            @Override
            public CloudEntry createAccount(String serverId, String path)
            {
                // The upload is tied to the server passed in, whatever serverId or path the
                // provider asks for.
                return server;
            }
        });
        AppLog.debug("jdoe", String.format("213[SaveToCloud-upload] %d", result));
        
        if(result != 0)
            return result;
        
        // The listing is read again after the upload to find the new copy and the original by
        // name.
        folders.clear();
        result = server.file.pickFolder(activity, server, folder, folders, accountProvider);
        AppLog.debug("jdoe", String.format("213[SaveToCloud-refresh] %d", result));
        if(result != 0)
        {
            return result;
        }
        else
        {
            for(Iterator<HM_CloudFileItem> itr = folders.iterator(); itr.hasNext(); )
            {
                HM_CloudFileItem curItem = itr.next();
                if(curItem.name.equals(editFileName))
                    item = curItem;
                if(curItem.name.equals(orignFileName))
                    orignItem = curItem;
            }
            // With no original on the server, the upload only needs renaming to the original name.
            if(orignItem == null && item != null)
            {
               result = server.file.renameFile(server, item, orignFileName);
               AppLog.debug("jdoe", String.format("213[SaveToCloud-only rename] %d", result));
               return result;
            }
        }
        
        // Both copies exist. The original is deleted, and the rename happens only if that delete
        // succeeded. If the delete fails, its code is returned and the "-update" copy stays on the
        // server.
        if(item != null && orignItem != null)
        {
            List<HM_CloudFileItem> delItems= new ArrayList<HM_CloudFileItem>(0);
            delItems.add(orignItem);
            result = server.file.deleteFiles(server, delItems);
            AppLog.debug("jdoe", String.format("213[SaveToCloud-delete] %d", result));
            if(result == 0)
            {
                result = server.file.renameFile(server, item, orignFileName);
                AppLog.debug("jdoe", String.format("213[SaveToCloud-rename] %d", result));
                return result;
            }
        }
        else
        {
            return result;
        }
        return result;
    }
    
    private boolean filePickerShowing;
    /**
     * The filePickerShowing guard allows only one picker at a time. It is reset by the dismiss
     * listener.
     */
    private void showUploadFilePicker() {
        if(filePickerShowing)
            return;
        final CloudSelectFileView selectFile = new CloudSelectFileView(AppCore.getInstance().getHomeModule().getActivity(), AppFileUtil.getSDPath());
        // For this provider the picker hides hidden and unreadable files. Other providers use no
        // filter.
        if(currentServer.file.getName().equals("Zaltero Drive"))
        {
            selectFile.setFileFilter(new FileFilter()
            {
                @Override
                public boolean accept(File pathname)
                {
                    if(pathname.isHidden() || !pathname.canRead())
                        return false;
                    return true;
                }
            }, false);
        }
        else
            selectFile.setFileFilter(null, false); 
        selectFile.showDialog();
        filePickerShowing = true;
        selectFile.setTitle(AppCore.getInstance().getAppContext().getResources().getString(R.string.cloud_uploadfile_title));
        // 1: back, 128: upload button
        selectFile.setButtons(129L);
        // Upload starts disabled, so nothing can be sent before the user picks files.
        selectFile.setButtonEnabled(false, 128L);
        selectFile.setDismissListener(new DialogDismissListener() {
            @Override
            public void onDismiss()
            {
                filePickerShowing = false;
            }   
        });
        
        selectFile.setCallback(new DialogCallback() {
            
            @Override
            public void onResult(long btType)
            {
                if (btType == 1L) 
                {
                    selectFile.dismiss();
                }
                else if (btType == 128L)
                {
                    // Each selected file becomes an upload task (action type 1) to the folder in
                    // currentFile2 with a fresh task id. The worker is started if none is running.
                    if(HttpUtil.isNetworkAvailable(AppCore.getInstance().getAppContext()))
                    {
                        List<FileItem> selectItem = selectFile.getSelectedFiles();
                        for (int i = 0; i < selectItem.size(); i++) 
                        {
                            FileItem selectFileItem = selectItem.get(i);
                            if(selectFileItem != null)
                            {
                                String fullPath = selectFileItem.path;
                                // The cast to int means sizes above Integer.MAX_VALUE do not fit.
                                int fileSize = (int) new File(fullPath).length();
                                String lastUpd = AppUtil.formatTime(selectFileItem.lastModifyTime);
                                CloudFileTransferWorker task = new CloudFileTransferWorker(1, currentServer.file.getName(), fullPath, currentFile2.path, lastUpd, currentFile2.ID, fileSize, currentServer.serverId, currentServer.parentId, currentServer.path, currentServer.size, currentFile2.eTag, 0);
                                task.retryCount = nextTaskId++;
                                taskList.add(task);  
                            }
                        }
                        
                        if(selectItem.size() > 0)
                        {
                            moreItem2.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "cloud_tasklist",R.drawable._30500_cloud_tasklistnew));
                            AppCore.getInstance().getFileHelper().putBoolean(HomeStateKeys.newTaskKey(), newTaskKey, true);
                        }
                        
                        saveTaskList();
                        {
                            if (currentTask == null && taskList != null && taskList.size() > 0) 
                            {
                                currentTask = createSortMenu(0);
                                if(currentTask == null)
                                {
                                    selectFile.dismiss();
                                    return ;
                                }
                                
                                currentTask.finished = true;
                                currentTask.setCallbacks(taskHandler, accountProvider);
                               
                                {
                                    taskState = 0; 
                                    AppCore.getInstance().getMetrics().execute(currentTask);
                                }
                            }
                        }
                        AppCore.getInstance().getViewHelper().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_adddownloadtask));
                        selectFile.dismiss();
                    }
                    else
                    {
                        AppCore.getInstance().getViewHelper().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_net_try_tip));
                    }
                } 
            }
            
            @Override
            public void onBackClick() {
                
            }
        });
    }
    
    /**
     * Action types 1 and 2 are uploads (picker uploads and save-backs). Type 0 is a download.
     */
    private boolean hasUploadTasks()
    {
        for(int i = 0; i < taskList.size(); i++)
        {
            if(taskList.get(i).actionType == 1 || taskList.get(i).actionType == 2)
                return true;
        }
        return false;
    }
    
    private boolean hasDownloadTasks()
    {
        for(int i = 0; i < taskList.size(); i++)
        {
            if(taskList.get(i).actionType == 0)
                return true;
        }
        return false;
    }

    /**
     * Finds a queued task by the id stored in retryCount. Returns null when no task has that id.
     */
    private CloudFileTransferWorker createOperationMenu(int id)
    {
        for(int i = 0; i<  taskList.size(); i++)
        {
            if(taskList.get(i).retryCount == id)
                return taskList.get(i);
        }
        return null;
    }
}
