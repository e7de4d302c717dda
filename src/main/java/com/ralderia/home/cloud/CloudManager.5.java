package com.ralderia.home.cloud;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.db.DatabaseHelper;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.home.HomeModule;
import com.ralderia.home.widget.base.HomeWidget;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.BillingFacade;
import com.ralderia.iab.PurchaseCallback;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.dialog.select.BaseSelectView;
import com.ralderia.view.toolbar.imp.ToolbarItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Hosts the cloud-service home screen, listing signed-in accounts, adding providers and running
 * file tasks for the selected account. Work goes through AppCore's task runner, and results come
 * back as handler messages.
 */
public class CloudManager implements AppModule, CloudListener, CloudViewHolder, HomeModule
{
  public static final String googleDrivePath = Environment.getExternalStorageDirectory()
      + File.separator + "Zaltero/Public Cloud/Google Drive/";
  public static int taskState = -1;
  /**
   * Static, so the transfer list is shared by every instance and outlives the screen. Entries are
   * matched to accounts by providerName and accountToken.
   */
  private static ArrayList<CloudFileTransferWorker> taskList =
      new ArrayList<CloudFileTransferWorker>(0);
  public static String stateKey = "foxitcloudstate";
  public static String ipKey = "IP";

  private RelativeLayout actionBarLayout;
  private RelativeLayout addServerView;
  private ListView addServerList;
  private CloudListAdapter cloudAdapter;
  private List<CloudEntry> accountList;
  private CloudEntry currentServer;
  private BaseSelectView popupDialog;
  private Activity activity;
  HomeWidget homeWidget;

  private ToolbarItem addButtonItem;
  private ToolbarItem backToolItem;
  private ToolbarItem closeBar;
  public final int cloudType;
  List<CloudProvider> menuItems;

  /**
   * Kept index-aligned with taskList, so an entry removed from taskList must be removed here at
   * the same index.
   */
  private ArrayList<ProgressBar> progressBars;
  private ArrayList<TextView> fileSizeViews;
  private String currentPath;

  private class DownloadTask implements Runnable
  {
    private String serverName;
    private String localPath;
    private String remotePath;
    private DM_Event.EventCallback listener;

    public DownloadTask(String serverName, String localPath, String remotePath,
        DM_Event.EventCallback listener)
    {
      this.serverName = serverName;
      this.localPath = localPath;
      this.remotePath = remotePath;
      this.listener = listener;
    }

    @Override
    public void run()
    {
      // Any failure before the transfer calls the listener once with false, so callers always get
      // a completion.
      currentFolder2 = findServer(serverName, remotePath);
      if (currentFolder2 == null)
      {
        listener.onEvent(null, false, 0, null);
        return;
      }

      int result = fetchFileInfo(localPath, remotePath, serverName);
      if (result != 0)
      {
        listener.onEvent(null, false, 0, null);
        return;
      }

      // With no local token the task reports success without downloading anything.
      if (hasLocalToken(localPath))
      {
        downloadFile(localPath, serverName, listener);
      }
      else
      {
        listener.onEvent(null, true, 0, null);
      }
    }
  }

  private class UrlFetchTask implements Runnable
  {
    private String url;
    private int requestCode;
    private HM_CloudFileItem fileItem;

    public UrlFetchTask(int requestCode, HM_CloudFileItem fileItem)
    {
      this.requestCode = requestCode;
      this.fileItem = fileItem;
    }

    @Override
    public void run()
    {
      // Runs off the UI thread. The link is delivered to shareHandler with the request code in
      // what and the item in obj.
      url = currentServer.file.getShareLink(currentServer, fileItem);
      Message message = new Message();
      Bundle bundle = new Bundle();
      bundle.putCharSequence("url", url);
      message.what = requestCode;
      message.obj = fileItem;
      message.setData(bundle);
      shareHandler.sendMessage(message);
    }
  }

  private class DeleteTask implements Runnable
  {
    private int resultCode;
    private List<HM_CloudFileItem> items;

    DeleteTask(List<HM_CloudFileItem> items)
    {
      this.items = items;
    }

    @Override
    public void run()
    {
      // The result code itself is sent as the message's what value, so syncHandler switches on it.
      resultCode = currentServer.file.deleteFiles(currentServer, items);
      Message message = new Message();
      message.what = resultCode;
      syncHandler.sendMessage(message);
    }
  }

  private class RenameTask implements Runnable
  {
    private int resultCode;
    private String newName;
    private HM_CloudFileItem fileItem;

    public RenameTask(String newName, HM_CloudFileItem fileItem)
    {
      this.newName = newName;
      this.fileItem = fileItem;
    }

    @Override
    public void run()
    {
      // As with deletion, renameHandler receives the rename result code as the message's what
      // value.
      resultCode = currentServer.file.renameFile(currentServer, fileItem, newName);
      Message message = new Message();
      message.what = resultCode;
      renameHandler.sendMessage(message);
    }
  }

  private class ItemClickListener implements View.OnClickListener
  {
    private int index;

    ItemClickListener(int index)
    {
      this.index = index;
    }

    @Override
    public void onClick(View v)
    {
      CloudProvider selected = menuItems.get(index);
      selected.login(activity, actionBarLayout, new CloudProvider.ProgressListener() {

        @Override
        public void onProgress(int state)
        {
          // State 0 means login succeeded. The rebuilt list's last entry is opened, and an empty
          // list or a failed login falls back to view state 0.
          if (state == 0)
          {
            accountList = buildPathStack();
            if (accountList.size() > 0)
            {
              navigateTo(accountList.get(accountList.size() - 1));
            }
            else
            {
              setViewState(0);
            }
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
   * The view is inflated once and reused. Later calls only reattach it and refresh the add-button
   * state.
   */
  private void showAddServerView()
  {
    if (addServerView == null)
    {
      addServerView = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(),
          com.readdle.PDFExpert5.R.layout._30500_cloud_add_view, null);

      addServerList = (ListView) addServerView.findViewById(com.readdle.PDFExpert5.R.id.cloud_add_list);
      cloudAdapter = new CloudListAdapter(AppCore.getInstance().getAppContext(), this);
      addServerList.setAdapter(cloudAdapter);
      addServerList.setCacheColorHint(AppCore.getInstance().getAppContext().getResources()
          .getColor(com.readdle.PDFExpert5.R.color.ui_color_translucent));
      addServerList.setDivider(new ColorDrawable(AppCore.getInstance().getAppContext()
          .getResources().getColor(com.readdle.PDFExpert5.R.color.ui_color_grey_ffe1e1e1)));
      addServerList
          .setDividerHeight(AppCore.getInstance().getDataHelper().dp2px(1.0F));
      addServerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l)
        {
          // Rows are told apart by view id first, and only ordinary account rows index into
          // accountList.
          if (view.getId() == com.readdle.PDFExpert5.R.id.fb_cloud_item_addcloud)
          {
            setViewState(1);
          }
          else if (view.getId() == com.readdle.PDFExpert5.R.id.fb_cloud_item_foxitcloud)
          {
            for (CloudProvider cloudProvider : menuItems)
            {
              // Every provider named "Zaltero Drive" is asked to log in, not just the first one.
              if (cloudProvider.getName().equals("Zaltero Drive"))
              {
                cloudProvider.login(activity, actionBarLayout,
                    new CloudProvider.ProgressListener() {
                      @Override
                      public void onProgress(int state)
                      {
                        if (state == 0)
                        {
                          accountList = buildPathStack();
                          if (accountList.size() > 0)
                          {
                            navigateTo(accountList.get(accountList.size() - 1));
                          }
                          else
                          {
                            setViewState(0);
                          }
                        }
                        else
                        {
                          setViewState(0);
                        }
                      }
                    });
              }
            }
          }
          else if (accountList.get(i).file.getName().equals("OneDrive Business"))
          {
            // This provider opens only after a successful purchase. On success it follows the same
            // path as the final else branch, and on failure nothing happens.
            BillingFacade.purchase(AppUtil.getTopActivity(), AppSku.ZALTERO_SUBSCRIBE_ALL, new PurchaseCallback() {
              @Override
              public void onResult(boolean isSuccess)
              {
                if (isSuccess)
                {
                  showProgressDialog(com.readdle.PDFExpert5.R.string.cloud_refresh);
                  currentServer = accountList.get(i);
                  HM_CloudFileItem fileItem = new HM_CloudFileItem();
                  fileItem.path = "/";
                  fileItem.encodePath = "/";
                  // Authentication of the root folder "/" runs asynchronously. The lastlog update
                  // below does not wait for it.
                  AppCore.getInstance().getMetrics().runTask(new AuthTask(accountList.get(i), fileItem));
                  Cursor cursor = AppCore.getInstance().getContextHelper().query("cloudserver", null,
                          "servername = ? AND user_id = ?",
                          new String[] { currentServer.file.getName(), currentServer.title }, null, null, null);
                  // The lookup must match an existing row for provider name and title before _id
                  // is read.
                  cursor.moveToFirst();
                  int columnId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                  String lastLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date(System.currentTimeMillis()));
                  ContentValues values = new ContentValues();
                  values.put("lastlog", lastLog);
                  String[] args = new String[1];
                  args[0] = String.valueOf(columnId);
                  AppCore.getInstance().getContextHelper().update("cloudserver", values, "_id", args);
                  cursor.close();
                }
              }
            });
          }
          else
          {
            showProgressDialog(com.readdle.PDFExpert5.R.string.cloud_refresh);
            currentServer = accountList.get(i);
            HM_CloudFileItem fileItem = new HM_CloudFileItem();
            fileItem.path = "/";
            fileItem.encodePath = "/";
            AppCore.getInstance().getMetrics().runTask(new AuthTask(accountList.get(i), fileItem));
            Cursor cursor = AppCore.getInstance().getContextHelper().query("cloudserver", null,
                    "servername = ? AND user_id = ?",
                    new String[] { currentServer.file.getName(), currentServer.title }, null, null, null);
            cursor.moveToFirst();
            int columnId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            String lastLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date(System.currentTimeMillis()));
            ContentValues values = new ContentValues();
            values.put("lastlog", lastLog);
            String[] args = new String[1];
            args[0] = String.valueOf(columnId);
            AppCore.getInstance().getContextHelper().update("cloudserver", values, "_id", args);
            cursor.close();
          }
          // This block runs after every row click, including the add and Zaltero rows. Statistics
          // errors are logged so they cannot break the click.
          try
          {
            currentServer = accountList.get(i);
            HashMap<String, String> maps = new HashMap<String, String>();
            if ("Zaltero Drive".equals(currentServer.file.getName()))
            {
              Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(),
                  "CLOUDSERVICE_FOXITCLOUD_CLICK");
              maps.put("CLOUDSERVICE_FOXITCLOUD_CLICK", "云服务界面_福昕云阅读_点击");
            }
            else if ("OneDrive".equals(currentServer.file.getName()))
            {
              Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "CLOUDSERVICE_ONEDRIVE_CLICK");
              maps.put("CLOUDSERVICE_ONEDRIVE_CLICK", "云服务界面_OneDrive_点击");
            }
            else if ("OneDrive Business".equals(currentServer.file.getName()))
            {
              Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(),
                  "CLOUDSERVICE_ONEDRIVEBUSINESS_CLICK");
              maps.put("CLOUDSERVICE_ONEDRIVEBUSINESS_CLICK", "云服务界面_OneDriveBusiness_点击");
            }
            else if ("Dropbox".equals(currentServer.file.getName()))
            {
              Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "CLOUDSERVICE_DROPBOX_CLICK");
              maps.put("CLOUDSERVICE_DROPBOX_CLICK", "云服务界面_DropBox_点击");
            }
            else if ("Box".equals(currentServer.file.getName()))
            {
              Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "CLOUDSERVICE_BOX_CLICK");
              maps.put("CLOUDSERVICE_BOX_CLICK", "云服务界面_Box_点击");
            }
            Statistics.getInstance().onEventValue(AppCore.getInstance().getAppContext(), "APP_CLOUDSERVICE_CLICK", maps);
          }
          catch (Exception e)
          {
            LogUtil.log("Exception",
                "报错啦1！！！" + this.getClass() + e.getMessage());
          }
        }
      });
    }
    // Attach only when the view has no parent; adding a view that is already parented throws.
    // Existing action-bar content is replaced.
    if (addServerView != null && addServerView.getParent() == null && actionBarLayout != null)
    {
      if (actionBarLayout.getChildCount() > 0)
      {
        actionBarLayout.removeAllViews();
      }
      actionBarLayout.addView(addServerView);
    }

    if (cloudAdapter != null)
    {
      // The add button shows only at the top level, and only when removeStaleZalteroAccount reports
      // no Zaltero account kept.
      if (AppUtil.isEmpty(currentPath) && !removeStaleZalteroAccount())
      {
        cloudAdapter.setAddButtonShown(true);
      }
      else
      {
        cloudAdapter.setAddButtonShown(false);
      }

      cloudAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Walks backwards so removing an entry cannot shift the ones still to visit. It returns false at
   * the first entry removed and true if a Zaltero entry was kept.
   */
  private boolean removeStaleZalteroAccount()
  {
    boolean exists = false;
    for (int i = accountList.size() - 1; i >= 0; i--)
    {
      CloudEntry cloudEntry = accountList.get(i);
      if (cloudEntry.file.getName().equals("Zaltero Drive"))
      {
        if (ZalteroAccountModule.getInstance().getUserEmail() == null
            && !cloudEntry.path.equals(ZalteroAccountModule.getInstance().getUserEmail()))
        {
          String providerName = cloudEntry.file.getName();
          String userId = cloudEntry.path;
          Cursor cursor =
              AppCore
                  .getInstance()
                  .getContextHelper()
                  .query("cloudserver", null, "servername = ? AND user_id = ?",
                      new String[] { providerName, userId }, null, null, null);

          // The row is deleted only if one exists, but the in-memory entry is removed either way.
          if (cursor.getCount() > 0)
          {
            cursor.moveToFirst();
            int columnId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            ContentValues values = new ContentValues();
            values.put("_id", String.valueOf(columnId));
            AppCore.getInstance().getContextHelper().deleteByValues("cloudserver", values);
            cursor.close();
          }
          accountList.remove(cloudEntry);
          return exists;
        }
        exists = true;
      }
    }
    return exists;
  }

  @Override
  public List<CloudEntry> getPathStack()
  {
    accountList = buildPathStack();
    return accountList;
  }

  @Override
  public void onMenuItemClick(int index)
  {
    // Deletion is ignored while the selection popup is open.
    if (popupDialog != null && popupDialog.isShowing())
    {
      return;
    }

    //删除数据表中该云服务数据、清除下载任务、移除进度条
    String providerName = accountList.get(index).file.getName();
    String userId = accountList.get(index).path;
    // These two providers store their user id in title, while the others use path. The same key
    // must be used here as when the row was saved.
    if (accountList.get(index).file.getName().equals("OneDrive Business")
        || accountList.get(index).file.getName().equals("Google Drive"))
    {
      userId = accountList.get(index).title;
    }
    // Signing out of Zaltero Drive also clears its cache and the shared account, not only the table
    // row.
    if (accountList.get(index).file.getName().equals("Zaltero Drive"))
    {
      accountList.get(index).file.clearCache();
      ZalteroAccountModule fm =
          (ZalteroAccountModule) AppCore.getInstance().findModule("foxitaccount");
      fm.clearAccount();
    }
    DatabaseHelper helper = AppCore.getInstance().getContextHelper();
    Cursor cursor = helper.query("cloudserver", null, "servername = ? AND user_id = ?",
        new String[] { providerName, userId }, null, null, null);

    if (cursor.getCount() > 0)
    {
      cursor.moveToFirst();
      int columnId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
      ContentValues values = new ContentValues();
      values.put("_id", String.valueOf(columnId));
      AppCore.getInstance().getContextHelper().deleteByValues("cloudserver", values);
      cursor.close();
      // Upload and download tasks for this account are dropped. Tasks with actionType 2 are kept.
      // The i-- offsets the removal so the next task is not skipped.
      for (int i = 0; i < taskList.size(); i++)
      {
        if (taskList.get(i).actionType != 2
            && taskList.get(i).accountToken.equals(userId)
            && taskList.get(i).providerName.equals(providerName))
        {
          // Only finished tasks have a progress bar and size view to drop. taskState 1 marks that
          // the list changed.
          if (taskList.get(i).finished)
          {
            taskState = 1;
            if (progressBars.size() > 0)
            {
              progressBars.remove(i);
              fileSizeViews.remove(i);
            }
          }
          taskList.remove(i);
          i--;
        }
      }
      // The adapter refreshes only when a matching row was found and deleted.
      cloudAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public boolean isInSelectMode()
  {
    if (popupDialog != null && popupDialog.isShowing())
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Removes every Zaltero Drive row and its transfer tasks, and shows the add button again. It does
   * nothing before accountList is built.
   */
  private void removeZalteroDriveAccounts()
  {
    if (accountList == null)
    {
      return;
    }
    for (CloudEntry cloudEntry : accountList)
    {
      if (cloudEntry.file.getName().equals("Zaltero Drive"))
      {
        DatabaseHelper helper = AppCore.getInstance().getContextHelper();
        Cursor cursor = helper.query("cloudserver", null, "servername = ? AND user_id = ?",
            new String[] { "Zaltero Drive", cloudEntry.path }, null, null, null);
        if (cursor.getCount() > 0)
        {
          cursor.moveToFirst();
          int columnId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
          ContentValues values = new ContentValues();
          values.put("_id", String.valueOf(columnId));
          AppCore.getInstance().getContextHelper().deleteByValues("cloudserver", values);
          cursor.close();
          // The same removal loop as in onMenuItemClick, keyed by path and the fixed provider
          // name.
          for (int i = 0; i < taskList.size(); i++)
          {
            if (taskList.get(i).actionType != 2
                && taskList.get(i).accountToken.equals(cloudEntry.path)
                && taskList.get(i).providerName.equals("Zaltero Drive"))
            {
              if (taskList.get(i).finished)
              {
                taskState = 1;
                if (progressBars.size() > 0)
                {
                  progressBars.remove(i);
                  fileSizeViews.remove(i);
                }
              }
              taskList.remove(i);
              i--;
            }
          }
          cloudAdapter.setAddButtonShown(true);
          cloudAdapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Keeps a single row per provider and email by deleting any match before inserting. The refresh
   * token is stored empty, and emailId is unused.
   */
  private void saveZalteroDriveAccount(String email, String emailId, String token)
  {
    String provider = "Zaltero Drive";
    ContentValues values = new ContentValues();
    values.put("servername", provider);
    values.put("accesstoken", token);
    values.put("refreshtoken", "");
    values.put("user_id", email);
    // The pattern gives a string like "2020-01-31 09:05:07 ", ending in a trailing space.
    String lastLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date(System.currentTimeMillis()));
    values.put("lastlog", lastLog);

    Cursor cursor = AppCore.getInstance().getContextHelper()
                        .query("cloudserver", null, "servername = ? AND user_id = ?",
                        new String[] { provider, email }, null, null, null);
    if (cursor.getCount() > 0)
    {
      cursor.moveToFirst();
      int columnId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
      String[] args = new String[1];
      args[0] = String.valueOf(columnId);
      AppCore.getInstance().getContextHelper().delete("cloudserver", "_id", args);
    }
    AppCore.getInstance().getContextHelper().insert("cloudserver", values);
    cursor.close();
    // showAddServerView sets the button state from accountList, so this call overrides it
    // afterwards to keep the button hidden.
    showAddServerView();
    cloudAdapter.setAddButtonShown(false);
  }

  /**
   * Opens the account at its root folder "/" and stamps its row's lastlog. It expects the row
   * matching provider name and title to exist.
   */
  private void navigateTo(CloudEntry entry)
  {
    showProgressDialog(com.readdle.PDFExpert5.R.string.cloud_refresh);
    currentServer = entry;
    HM_CloudFileItem fileItem = new HM_CloudFileItem();
    fileItem.path = "/";
    fileItem.encodePath = "/";
    AppCore.getInstance().getMetrics().runTask(new AuthTask(currentServer, fileItem));
    Cursor cursor = AppCore.getInstance().getContextHelper().query("cloudserver", null,
            "servername = ? AND user_id = ?", new String[] { currentServer.file.getName(), currentServer.title }, null, null, null);
    cursor.moveToFirst();
    int columnId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
    String lastLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date(System.currentTimeMillis()));
    ContentValues values = new ContentValues();
    values.put("lastlog", lastLog);
    String[] args = new String[1];
    args[0] = String.valueOf(columnId);
    AppCore.getInstance().getContextHelper().update("cloudserver", values, "_id", args);
    cursor.close();
  }

  /**
   * Replaces the action bar content with a provider picker that skips menuItems[0]. Picking an
   * entry starts that provider's login.
   */
  private void buildServerListView()
  {
    actionBarLayout.removeAllViews();
    ListView addServerListView = new ListView(AppCore.getInstance().getAppContext());
    addServerListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    addServerListView.setCacheColorHint(AppCore.getInstance().getAppContext().getResources()
        .getColor(com.readdle.PDFExpert5.R.color.ui_color_translucent));
    addServerListView.setDivider(new ColorDrawable(AppCore.getInstance().getAppContext()
        .getResources().getColor(com.readdle.PDFExpert5.R.color.ui_color_grey_ffe1e1e1)));
    addServerListView
        .setDividerHeight(AppCore.getInstance().getDataHelper().dp2px(1.0F));
    addServerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l)
      {
        // the first provider is not offered in this list
        CloudProvider selected = menuItems.get(i + 1);
        selected.login(activity, actionBarLayout, new CloudProvider.ProgressListener() {

          @Override
          public void onProgress(int state)
          {
            if (state == 0)
            {
              accountList = buildPathStack();
              if (accountList.size() > 0)
              {
                navigateTo(accountList.get(accountList.size() - 1));
              }
              else
              {
                setViewState(0);
              }
            }
            else
            {
              setViewState(0);
            }
          }
        });
      }
    });
    // Observers are never stored, so this list does not react to changes in menuItems after it is
    // set.
    addServerListView.setAdapter(new ListAdapter() {
      @Override
      public boolean areAllItemsEnabled()
      {
        return true;
      }

      @Override
      public boolean isEnabled(int i)
      {
        return true;
      }

      @Override
      public void registerDataSetObserver(DataSetObserver dataSetObserver)
      {
      }

      @Override
      public void unregisterDataSetObserver(DataSetObserver dataSetObserver)
      {
      }

      @Override
      public int getCount()
      {
        // One fewer than menuItems because the first provider is skipped. For example, 5 providers
        // give 4 rows.
        return menuItems.size() - 1;
      }

      @Override
      public Object getItem(int i)
      {
        return null;
      }

      @Override
      public long getItemId(int i)
      {
        return 0;
      }

      @Override
      public boolean hasStableIds()
      {
        return false;
      }

      @Override
      public View getView(int i, View v, ViewGroup parent)
      {
        View view = v;
        // A recycled row view is reused as is, with only its text and icon rebound.
        if(v == null) {
          view =
              View.inflate(AppCore.getInstance().getAppContext(),
                  com.readdle.PDFExpert5.R.layout._30500_cloud_add_server_list_item, null);
        }
        TextView tv = (TextView) view.findViewById(android.support.v4.R.id.text);
        tv.setText(menuItems.get(i + 1).getDisplayName());

        ImageView imageView = (ImageView) view.findViewById(com.miqt.x5webviewlib.R.id.image);
        imageView.setImageResource(menuItems.get(i + 1).getIconRes(false));
        return view;
      }

      @Override
      public int getViewTypeCount()
      {
        return 1;
      }

      @Override
      public boolean isEmpty()
      {
        return false;
      }

      @Override
      public int getItemViewType(int i)
      {
        return 0;
      }
    });
    actionBarLayout.addView(addServerListView);
  }
}
