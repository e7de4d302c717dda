/*
 * Shows the data source's file list in a ListView and tracks which entries the user has checked.
 * An inner AdapterCallback is handed to whichever adapter is active. It receives check toggles,
 * updates selectedItems, the file and folder counters, the all-selected flag and
 * connectedSelected, then refreshes and reports the totals through dataSource.onSelectionChanged.
 * Item clicks either toggle a check in selection mode or go to dataSource.onItemClicked, first
 * saving the scroll position for items whose type has bit 0x10 set. setFilter reloads the list
 * through the data source, may restore a saved scroll position, and then clears the selection.
 */
package com.ralderia.view.filebrowser.list;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.view.filebrowser.FileBrowserListener;
import com.ralderia.view.filebrowser.BrowserState;
import com.ralderia.view.filebrowser.FB_FileDisplayStyle;
import com.ralderia.view.filebrowser.FileBrowserPanel;
import com.ralderia.view.filebrowser.ThumbnailCallback;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FileListPanel implements FileBrowserPanel {
    private Context context;
    /**列表视图*/
    private ListView listView;
    /**列表的数据源*/
    private BaseFileAdapter adapter;
    /**列表是否是选择模式*/
    private boolean selectionMode;
    /**当前列表选中的项列表*/
    private final List<FileItem> selectedItems = new ArrayList<FileItem>();
    /**视图中的所以文件是否都被选中*/
    private boolean allSelected;
    /**视图必须是单选*/
    private boolean singleSelect = false;
    /** 列表数据源 */
    private FileBrowserListener<FileItem> dataSource;
    /**
     * Number of checked entries whose type has bit 1 set; folderCount below counts the rest. Both
     * are reset to zero wherever selectedItems is rebuilt or cleared, and both are passed to
     * onSelectionChanged.
     */
    private int fileCount;
    private int folderCount;
    /** 鼠标是否点下，是否进行选中 */
    private boolean pressed;
    /**
     * Set when a down event was consumed to clear the adapter's selection, so that the matching up
     * or cancel event is consumed too; the flag is then reset.
     */
    private boolean touchHandled;
    /**当前的过滤信息*/
    private String filter;

    /**
     * First visible positions saved before opening an item whose type has bit 0x10 set; setFilter
     * pops one when the new filter is a shorter prefix of the old one, so going back lands near
     * the earlier scroll place.
     */
    private final Stack<Integer> scrollPositions = new Stack<Integer>();

    /**
     * Created lazily by getState and then reused.
     */
    private BrowserState state;

    /**当前浏览的文件夹*/
    private FileBrowserListener currentFolder;

    /** Whether entries that cannot be written to may be selected. */
    private boolean allowReadOnly = true;

    /**当前是否选中了ConnectedPDF相关的项*/
    private boolean connectedSelected = false;

    /**选择listener：用于设置选中和未选中的item的显示效果（打勾和不打勾）*/
    private BaseFileAdapter.AdapterCallback selectionListener = new BaseFileAdapter.AdapterCallback() {
        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public boolean isSelectionMode() {
            return selectionMode;
        }

        @Override
        public List<FileItem> getItems() {
            return dataSource.getFileList();
        }

        @Override
        public void setSelectionMode(boolean mode) {
            // The adapter's mode flag drives the panel's pressed field, which the touch listener
            // reads on ACTION_DOWN.
            pressed = mode;
        }

        @Override
        public void onFilePicked(String path) {
            if (path == null || path.length() == 0) return;

            // Only rows now on screen can be rebound, and the child index is relative to the first
            // visible position, so position i maps to child i - fv; e.g. with fv = 10 the row at
            // 12 is child 2. Calling getView with that existing child rebinds it in place without
            // a full notifyDataSetChanged.
            int fv = listView.getFirstVisiblePosition();
            int lv = listView.getLastVisiblePosition();
            for (int i = fv; i <= lv; i++) {
                FileItem item = (FileItem) listView.getItemAtPosition(i);
                if (item != null && path.equals(item.path)) {
                    View convertView = listView.getChildAt(i - fv);
                    adapter.getView(i, convertView, listView);
                    break;
                }
            }
        }

        @Override
        public boolean onItemCheckChanged(boolean checked, int position, FileItem item) {
            // Checking is refused when read-only entries are disallowed and the file at item.path
            // is not writable; it returns false and leaves all state untouched.
            if (checked && !allowReadOnly && !new File(item.path).canWrite()) {
                return false;
            }
            if (checked) {
                // In single-select mode a new item replaces the held one: the old entry is
                // unchecked, its counter is decremented and the list is reset to hold just the new
                // item.
                if (singleSelect && selectedItems.size() >= 1 && !selectedItems.contains(item)) {
                    FileItem dropped = selectedItems.get(0);
                    dropped.checked = false;
                    if ((dropped.type & 1) != 0) {
                        fileCount--;
                    } else {
                        folderCount--;
                    }
                    selectedItems.clear();
                    selectedItems.add(item);
                }

                // add item to selection
                if (!selectedItems.contains(item)) {
                    selectedItems.add(item);
                }

                // Bit 1 of type marks a file. The folder and file counters are kept in step with
                // selectedItems and are only changed when an add or remove really happens.
                if ((item.type & 1) != 0) {
                    fileCount++;
                } else {
                    folderCount++;
                    // Checking one of these three fixed folder paths marks the selection as
                    // containing ConnectedPDF items; unchecking one of them clears the flag below.
                    if (item.path.equals("/ConnectedPDF/") || item.path.equals("/ConnectedPDF/cDRM/") || item.path.equals("/ConnectedPDF/cDRM/Private/")) {
                        connectedSelected = true;
                    }
                }
            } else {
                // remove item from selection
                if (selectedItems.remove(item)) {// item already in here.
                    if ((item.type & 1) != 0) {
                        fileCount--;
                    } else {
                        folderCount--;
                        if (item.path.equals("/ConnectedPDF/") || item.path.equals("/ConnectedPDF/cDRM/") || item.path.equals("/ConnectedPDF/cDRM/Private/")) {
                            connectedSelected = false;
                        }
                    }
                }
            }
            item.checked = checked;
            int selectionCount = selectedItems.size();
            // For a toggled item of type 257, entries of type 256 in the list are counted as if
            // selected, because the click handler and toggleSelectAll never check them; e.g. 5
            // entries with one of type 256 and 4 selected give 4 + 1 = 5, so allSelected becomes
            // true. Other types compare the selection size to the list size directly.
            if (item.type == 257) {
                int additional = 0;
                List<FileItem> items = this.getItems();
                for (FileItem item1 : items) {
                    if (item1.type == 256) {
                        additional++;
                    }
                }
                allSelected = (selectionCount + additional) == dataSource.getFileList().size();
            } else {
                allSelected = selectionCount == dataSource.getFileList().size();
            }
            // refresh(true) redraws the current list without reloading it from the data source,
            // and then the new totals are reported.
            refresh(true);
            dataSource.onSelectionChanged(allSelected, folderCount, fileCount, connectedSelected);
            return true;
        }

        @Override
        public FileBrowserListener getBrowser() {
            return currentFolder;
        }
    };

    public FileListPanel(Context context, FileBrowserListener dataSource) {
        this.context = context;
        this.dataSource = dataSource;

        // The list view must exist before setDisplayStyle, which attaches an adapter to it.
        this.initListView();

        this.setDisplayStyle(FB_FileDisplayStyle.List);
    }

    private void initListView() {
        listView = new ListView(context);
        listView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setCacheColorHint(context.getResources().getColor(R.color.ui_color_translucent));
        listView.setDivider(new ColorDrawable(context.getResources().getColor(
                R.color.ui_color_grey_ffe1e1e1)));
        listView.setDividerHeight(AppCore.getInstance().getDisplay().dpToPx(1.0F));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View convertView,
                                    int index, long id) {
                BaseFileAdapter adapter = (BaseFileAdapter) parent
                        .getAdapter();
                if (adapter == null) return;

                FileItem item = (FileItem) adapter.getItem(index);

                if (item == null) return;

                // In selection mode a tap flips the item's check, except for type 65552, which
                // goes on to a normal click, and type 256, which is ignored.
                if (selectionMode && item.type != 65552) {
                    if (item.type == 256) {
                        return; //Disable it.
                    }

                    selectionListener.onItemCheckChanged(!item.checked,
                            index, item);
                } else {
                    // Before navigating into an item with bit 0x10 in its type, the current first
                    // visible row is saved so setFilter can scroll back to it later.
                    if ((item.type & 0x10) != 0) {
                        int position = listView.getFirstVisiblePosition();
                        scrollPositions.push(position);
                    }

                    dataSource.onItemClicked(convertView, item);
                }
            }

        });
        listView
                .setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View liew, MotionEvent event) {
                        // While pressed is true, a down event clears the adapter's selection and
                        // is consumed, and touchHandled makes the following up or cancel consumed
                        // as well. Other events return false, so the ListView's own scrolling and
                        // click handling still run.
                        final int action = MotionEventCompat
                                .getActionMasked(event);
                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                if (pressed) {

                                    adapter.clearSelection();
                                    touchHandled = true;
                                    return true;
                                }
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                if (touchHandled) {
                                    touchHandled = false;
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                });
    }

    @Override
    public View getContentView() {
        return listView;
    }

    /**
     * The default branch serves every style other than Thumb. An adapter of the right class is
     * kept and reattached; otherwise a new one is built around selectionListener, so each switch
     * between styles creates a fresh adapter.
     */
    public void setDisplayStyle(FB_FileDisplayStyle fileDisplayStyle) {
        switch (fileDisplayStyle) {
            default:
                if (adapter != null
                        && adapter instanceof FileBrowserAdapter) {
                    listView.setAdapter(adapter);
                } else {
                    adapter = new FileBrowserAdapter(selectionListener);
                    listView.setAdapter(adapter);
                }
                break;

            case Thumb:
                if (adapter != null
                        && adapter instanceof FileThumbAdapter) {
                    listView.setAdapter(adapter);
                } else {
                    adapter = new FileThumbAdapter(selectionListener);
                    listView.setAdapter(adapter);
                }
                break;

        }
    }

    @Override
    public BrowserState getState() {
        if (state == null) state = new BrowserState();
        return state;
    }

    @Override
    public void setSelectionMode(boolean mode) {
        selectionMode = mode;

        // Leaving selection mode unchecks every entry in the data source's list, not only the
        // selected ones. Entering it keeps existing checks but still zeroes the counters and
        // reports an empty selection.
        if (!selectionMode) {
            selectedItems.clear();
            allSelected = false;
            List<FileItem> items = this.dataSource.getFileList();
            for (FileItem item : items) {
                item.checked = false;
            }
        }

        folderCount = fileCount = 0;
        dataSource.onSelectionChanged(false, folderCount, fileCount, false);
        refresh(true);
    }

    @Override
    public void setFilter(String filter) {
        // Restoring applies only when both filters are non-empty, they differ, and the old one
        // starts with the new one; e.g. going from "/docs/reports/" to "/docs/" restores, while
        // going from "/docs/" to "/docs/reports/" scrolls to the top.
        boolean shouldRestore = !AppUtil.isEmpty(filter) && !AppUtil.isEmpty(this.filter)
                && !this.filter.equals(filter)
                && this.filter.startsWith(filter);

        this.filter = filter;
        dataSource.loadFileList(this.filter);

        // loadFileList has already run, so refresh is told not to load again.
        refresh(true);

        if (shouldRestore && !scrollPositions.empty()) {
            int position = scrollPositions.pop();
            listView.setSelection(position);
        } else listView.setSelection(0);

        // Any selection is dropped after every filter change.
        clearSelection();
    }

    /**
     * 选择所有
     */
    @Override
    public void toggleSelectAll() {
        // allSelected still holds the old state here: false means select every entry and true
        // means uncheck all. When selecting, only type 256 entries are skipped.
        selectedItems.clear();
        String currentDirectory = "";
        List<FileItem> items = this.dataSource.getFileList();
        folderCount = fileCount = 0;
        for (FileItem item : items) {
            item.checked = !allSelected;
            if (!allSelected) {
                // currentDirectory ends up as the parent path of the last entry seen, and it
                // decides connectedSelected below; e.g. selecting entries inside "/ConnectedPDF/"
                // sets it true, while with nothing selected it is false.
                currentDirectory = item.parentPath;
                if ((item.type & 1) != 0) {
                    fileCount++;
                    this.selectedItems.add(item);
                } else if (item.type != 256) { //private folder can't be seleted.
                    folderCount++;
                    this.selectedItems.add(item);
                }
            }
        }

        if (folderCount == 0 && fileCount == 0) {
            connectedSelected = false;
        } else if (currentDirectory.equals("/") || currentDirectory.equals("/ConnectedPDF/") || currentDirectory.equals("/ConnectedPDF/cDRM/")) {
            connectedSelected = true;
        } else {
            connectedSelected = false;
        }

        // The listener receives the new state before allSelected is flipped to match it.
        dataSource.onSelectionChanged(!allSelected, folderCount, fileCount, connectedSelected);
        allSelected = !allSelected;
        refresh(true);
    }

    @Override
    public String getFilter() {
        return this.filter == null ? "" : this.filter;
    }

    @Override
    public void refresh(boolean source) {
        try {
            // Locking on the class object serialises refreshes across all panels. With source
            // false the list is first reloaded with the current filter; with true the existing
            // list is only redrawn.
            synchronized (FileListPanel.class) {
                LogUtil.log("fx_filelist_FB_FILEBROWSER", "FB_FILEBROWSER文件大小是" + this.dataSource.getFileList().size());
                if (!source)
                    this.dataSource.loadFileList(filter);

                this.updateAdapter();

                FileBrowserAdapter adapter = (FileBrowserAdapter) this.listView.getAdapter();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public List<FileItem> getSelectedItems() {
        // Returns the live internal list, so callers see later changes to the selection.
        return selectedItems;
    }

    @Override
    public void clearSelection() {
        // Only the selected items are unchecked, and the listener is told the selection is empty
        // and holds no ConnectedPDF items.
        for (FileItem item : this.selectedItems) {
            item.checked = false;
        }

        this.selectedItems.clear();

        this.folderCount = this.fileCount = 0;
        this.allSelected = false;
        dataSource.onSelectionChanged(allSelected, folderCount, fileCount, false);
    }

    @Override
    public void setCurrentFolder(FileBrowserListener folder) {
        this.currentFolder = folder;
    }

    @Override
    public void loadThumbnail(String path, ThumbnailCallback cb) {
        // Thumbnail registration is handled only by FileBrowserAdapter; with the thumb adapter or
        // with no adapter, the request is ignored and cb is not called.
        if (adapter == null || !(adapter instanceof FileBrowserAdapter))
            return;

        FileBrowserAdapter fileAdapter = (FileBrowserAdapter) adapter;
        fileAdapter.registerThumbnail(path, cb);
    }

    public void setAllowReadOnly(boolean allowReadOnly) {
        this.allowReadOnly = allowReadOnly;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    /**
     * Lets the adapter react to a changed data source list; refresh calls it before
     * notifyDataSetChanged.
     */
    public void updateAdapter() {
        adapter.onDataChanged();
    }
}
