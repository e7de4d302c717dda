/*
 * Builds and runs a picker for one audio file (mediaType 0) or video file (mediaType 1). Video
 * opens on a panel offering the gallery or local files, while audio goes straight to the file
 * list. The list is a single-select FileListView fed from the items list that updateDataSource
 * fills: an empty path gives the storage roots, any other path its folders and matching media
 * files. Navigation hands a path to the adapter's setKeyword. The constructor builds the views,
 * and show must then be called with the start folder and the callback that receives the chosen
 * path, a cancel or a gallery request.
 */
package com.ralderia.module.editor;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.home.view.HM_PathView;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.dialog.base.RateDialog;
import com.ralderia.view.filebrowser.FileBrowserListener;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.filebrowser.list.FileListView;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileSelectDialog
{
    private BaseSelectView dialog;
    private ViewGroup galleryContainer;
    private ViewGroup fileListContainer;
    private View galleryItem;
    private View localItem;
    private HM_PathView pathView;

    private LinearLayout pathBar;
    private View divider;

    private FileListView adapter;
    private View contentView;

    private int mediaType;

    private String currentPath;

    /**
     * Shared list the adapter reads through getDataSource; updateDataSource clears and refills it.
     */
    private ArrayList<FileItem> items = new ArrayList<FileItem>();
    private FileBrowserListener browserListener;
    private DM_Event.EventCallback resultCallback;
    private LinearLayout rootLayout;

    /**
     * Hidden or unreadable entries are dropped and directories always pass, so folders stay
     * navigable. Files pass by lower-cased extension, audio for mediaType 0 and video for 1; with
     * any other mediaType only directories pass.
     */
    private FileFilter mediaFilter = new FileFilter()
    {
        @Override
        public boolean accept(File pathname)
        {
            if (pathname.isHidden() || !pathname.canRead())
                return false;

            if (pathname.isDirectory())
                return true;

            String extension = AppFileUtil.getFileExtension(pathname.getName().toLowerCase());
            if (mediaType == 0 && AppFileUtil.isSupportedAudioFile(extension))
                return true;

            if (mediaType == 1 && AppFileUtil.isSupportedVideoFile(extension))
                return true;

            return false;
        }
    };

    public FileSelectDialog(final int mediaType)
    {
        this.mediaType = mediaType;
        initViews();
        bindListeners();
    }

    private void initViews()
    {
        contentView = View.inflate(AppCore.getInstance().getAppContext(), R.layout._60500_selectfile, null);

        // set main layer
        galleryContainer = (ViewGroup) contentView.findViewById(R.id.edit_selectfile_main);
        fileListContainer = (ViewGroup) contentView.findViewById(R.id.edit_selectfile_fileList);
        galleryItem = contentView.findViewById(R.id.edit_selectfile_gallery_item);
        localItem = contentView.findViewById(R.id.edit_selectfile_local_item);
        // Audio has no gallery panel, so it opens on the file list; video opens on the choice
        // panel.
        if (mediaType == 0)
        {
            galleryContainer.setVisibility(View.GONE);
            fileListContainer.setVisibility(View.VISIBLE);
        }
        if (mediaType == 1)
        {
            galleryContainer.setVisibility(View.VISIBLE);
            fileListContainer.setVisibility(View.GONE);
        }

        dialog = new BaseSelectView(AppCore.getInstance().getReadModule().getHost().getActivity());

        // set fileManager view
        rootLayout = new LinearLayout(AppCore.getInstance().getAppContext());
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        // set pathView
        pathView = new HM_PathView(AppCore.getInstance().getAppContext());
        // currentPath is still null here; show supplies the real starting folder.
        pathView.setPath(currentPath);

        // set file list adapter
        browserListener = new FileBrowserListener()
        {

            @Override
            public List getDataSource()
            {
                return items;
            }

            @Override
            public void updateDataSource(String path)
            {
                // An empty path means the top level: one entry per storage root, typed 0. Each
                // root's count includes every visible readable entry, regardless of media type.
                if (AppUtil.isEmpty(path))
                {// list all sdcards
                    // Passing true hides the path bar and divider, so the top level shows no path.
                    setPathBarVisible(true);
                    pathView.setPath(null);
                    items.clear();
                    for (String spath : AppCore.getInstance().getStorageHelper().getSdcardPaths())
                    {
                        File file = new File(spath);
                        FileItem item = new FileItem();
                        item.parentPath = path;
                        item.path = file.getPath();
                        item.name = file.getName();
                        item.date = AppUtil.formatTime(file.lastModified());
                        item.lastModifyTime = file.lastModified();
                        item.type = 0;
                        File[] list = file.listFiles(new FileFilter()
                        {
                            @Override
                            public boolean accept(File pathname)
                            {
                                if (pathname.isHidden() || !pathname.canRead())
                                    return false;
                                return true;
                            }
                        });
                        if (list != null)
                            item.fileCount = list.length;
                        else
                            item.fileCount = 0;
                        items.add(item);
                    }
                }
                else
                {
                    setPathBarVisible(false);
                    File curFolder = new File(path);
                    // A missing folder returns before anything changes, leaving the previous
                    // listing and currentPath in place.
                    if (!curFolder.exists())
                        return;

                    // 1. get all files, filter them
                    File[] files = null;
                    try
                    {
                        files = curFolder.listFiles(mediaFilter);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // A listing failure also keeps the previous state.
                        return;
                    }

                    // 2. set extra info for files
                    currentPath = path;
                    // From here currentPath and the path view move to the new folder and the list
                    // is emptied, so a folder whose listing returns null ends up shown empty.
                    items.clear();
                    pathView.setPath(currentPath);

                    if (files == null)
                        return;

                    for (File file : files)
                    {
                        FileItem item = new FileItem();
                        item.parentPath = curFolder.getPath();
                        item.path = file.getPath();
                        item.name = file.getName();
                        item.date = AppUtil.formatTime(file.lastModified());
                        item.lastModifyTime = file.lastModified();
                        // Folders are typed 16 and counted with the same media filter, so a folder
                        // holding only non-matching files and no subfolders shows 0. Files are
                        // typed 1 with their formatted size.
                        if (file.isDirectory())
                        {
                            item.type = 16;
                            File[] fList = file.listFiles(mediaFilter);
                            if (fList != null)
                                item.fileCount = fList.length;
                            else
                                item.fileCount = 0;
                            items.add(item);
                        }
                        else
                        {
                            item.type = 1;
                            item.size = AppFileUtil.formatFileSize(file.length());
                            item.length = file.length();
                            items.add(item);
                        }
                    }

                    // 3. sort file list
                    Collections.sort(items, adapter.getMenu());
                }

            }

            @Override
            public void onItemClicked(View view, FileItem item)
            {
                // folders and storage cards are opened
                if (item.type == 16 || item.type == 0)
                {
                    // Storage roots and folders are opened by handing their path to the adapter;
                    // plain files do nothing here.
                    adapter.setKeyword(item.path);
                }
            }

            @Override
            public void onItemsCheckedChanged(boolean isSearchMode, int totalCount, int selectedCount, boolean isSelectAll)
            {
                // The confirm button (code 4) is enabled only while at least one item is selected,
                // which the confirm handler relies on when it reads the first selected item.
                if (selectedCount > 0)
                    dialog.setButtonEnabled(true, 4L);
                else
                    dialog.setButtonEnabled(false, 4L);
            }
        };
        // The adapter is created after browserListener, which refers to it when sorting and
        // opening folders.
        adapter = new FileListView(AppCore.getInstance().getAppContext(), browserListener);
        adapter.setKeyword(currentPath);
        adapter.setEditMode(true);
        adapter.setSingleSelect(true);

        // add pathView
        pathBar = new LinearLayout(AppCore.getInstance().getAppContext());
        pathBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppResource.getDimensionPixelSize2("ux_list_item_height_1l_phone", R.dimen.ux_list_item_height_1l_phone)));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppCore.getInstance().getDisplay().dp2px(1.0F));
        LinearLayout.LayoutParams pathparam = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pathparam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        pathBar.addView(pathView.getContentView(), pathparam);
        rootLayout.addView(pathBar);

        divider = new View(AppCore.getInstance().getAppContext());
        divider.setBackgroundColor(AppResource.getColor2("ui_color_grey_ffe1e1e1", R.color.ui_color_grey_ffe1e1e1));
        divider.setLayoutParams(params);
        rootLayout.addView(divider, params);

        // add a second divider line
        View listTitle = new View(AppCore.getInstance().getAppContext());
        listTitle.setBackgroundColor(AppResource.getColor2("ui_color_grey_ffe1e1e1", R.color.ui_color_grey_ffe1e1e1));
        listTitle.setLayoutParams(params);
        rootLayout.addView(listTitle);

        // The path bar and dividers sit above the list inside the file list panel.
        fileListContainer.addView(rootLayout);
        fileListContainer.addView(adapter.getContentView());
    }

    private void bindListeners()
    {
        galleryItem.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Choosing the gallery closes the dialog and reports success with code 1 and no
                // event, through the callback saved by show.
                dialog.dismiss();

                if (resultCallback != null)
                    resultCallback.onEvent(null, true, 1, null);
            }
        });

        localItem.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Local files switch the video picker from the choice panel to the file list.
                galleryContainer.setVisibility(View.GONE);
                fileListContainer.setVisibility(View.VISIBLE);
            }
        });

        pathView.setPathChangedListener(new HM_PathView.pathChangedListener()
        {
            @Override
            public void onPathChanged(String path)
            {
                // A path chosen in the path view becomes the list's folder.
                adapter.setKeyword(path);
            }
        });
    }

    private void setPathBarVisible(boolean isVisible)
    {
        if (pathBar == null)
            return;

        // True hides and false shows; updateDataSource passes true only for the storage-root
        // level.
        if (isVisible)
        {
            pathBar.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        else
        {
            pathBar.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
    }

    public void show(String filePath, final DM_Event.EventCallback callback)
    {
        // The starting folder and callback are set before the dialog's content and buttons are
        // configured.
        currentPath = filePath;
        adapter.setKeyword(currentPath);

        resultCallback = callback;
        dialog.setContentView(contentView);

        if (mediaType == 0)
            dialog.setTitleText(AppResource.getAppStringRes("", R.string.create_multimedia_choose_audio));
        else if (mediaType == 1)
            dialog.setTitleText(AppResource.getAppStringRes("", R.string.create_multimedia_choose_video));

        dialog.setTitleStyle(8);
        // Code 5 combines button codes 1 and 4, the two codes onResult handles as cancel and
        // confirm. Confirm stays disabled until an item is selected.
        dialog.setButtons(5L);
        dialog.setButtonEnabled(false, 4L);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    // Back is consumed on both down and up but acts only on up, so one press moves
                    // one level.
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    String path = adapter.getKeyword();
                    // At the top level video returns to the choice panel; audio stays put, since
                    // the key is still consumed.
                    if (path == null || path.length() == 0)
                    {
                        if (mediaType == 1)
                        {
                            fileListContainer.setVisibility(View.GONE);
                            galleryContainer.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // 1. check if path is a sdcard path
                        if (AppCore.getInstance().getStorageHelper().getSdcardPaths().contains(path))
                            adapter.setKeyword((String) null);
                        else
                        {
                            // 2. try to rollback
                            int pos = path.lastIndexOf(File.separator);
                            // A storage root steps straight to the top level; otherwise the last
                            // segment is cut. For example, /storage/emulated/0/Music becomes
                            // /storage/emulated/0, and /sdcard, when not a root, becomes an empty
                            // string, the same value that marks the top level.
                            if (pos != -1)
                            {
                                String newPath = path.substring(0, pos);
                                adapter.setKeyword(newPath);
                            }
                            else
                                adapter.setKeyword((String) null);
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        // This handler uses the callback passed to this call, while the gallery item uses the one
        // stored in resultCallback; both hold the same object after show.
        dialog.setResultCallback(new RateDialog.DialogCallback()
        {
            @Override
            public void onResult(long which)
            {
                // Cancel reports failure with code 0 and no event.
                if (which == 1L)
                {
                    dialog.dismiss();
                    if (callback != null)
                        callback.onEvent(null, false, 0, null);
                }

                if (which == 4L)
                {
                    dialog.dismiss();

                    // Confirm sends an event carrying the media type and the path of the first
                    // selected item. get(0) depends on confirm being enabled only after a
                    // selection.
                    DM_Event event = new DM_Event();
                    event.mType = mediaType;
                    event.mNM = ((FileItem) adapter.getSelectedItems().get(0)).path;
                    if (callback != null)
                        callback.onEvent(event, true, 0, null);
                }
            }

            @Override
            public void onBackClick()
            {
            }
        });

    }
}
