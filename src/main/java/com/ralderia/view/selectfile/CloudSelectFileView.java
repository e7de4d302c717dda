/*
 * Builds a full-screen picker whose list is rebuilt from the file system whenever the browser
 * panel's filter path changes. The panel's listener drives the flow. onFilter refills the shared
 * fileItems list, with the storage roots when the filter is empty and otherwise the children of
 * that folder that pass fileFilter. onListItemClick descends into the tapped item, and
 * onSelectChanged toggles the OK and upload buttons. The back row and the back key move the filter
 * up a level. Callers pass a start folder to the constructor, call setFileFilter to hand it to the
 * panel, then read the checked entries with getFileItems.
 */
package com.ralderia.view.selectfile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.filebrowser.FileBrowserListener;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.filebrowser.list.FileListPanel;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog for picking files, which browses from the device root paths down through folders. The OK
 * and upload buttons stay disabled until at least one item is selected.
 */
public class CloudSelectFileView extends BaseSelectView {
    private RelativeLayout rootView;

    private FileListPanel browser;

    /**
     * Handed out by getCurrentPDFList. onFilter clears and refills this same list object rather
     * than replacing it, so a caller holding the reference sees the new entries.
     */
    private List<FileItem> fileItems = new ArrayList<FileItem>();
    /**
     * Starts as the item built at the end of buildView and is replaced by each item the user
     * opens. Its path is the start folder for setFileFilter, and its parentPath is where the back
     * key goes.
     */
    private FileItem selectedItem;

    private RelativeLayout pathLayout;

    public CloudSelectFileView(Context context, String path) {
        super(context, 0, true);

        buildView(path);
    }

    /**
     * Inflates the layout, adds a back row (arrow plus label) to the path bar, creates the panel
     * with its listener and seeds selectedItem with the start path. The returned root view is
     * ignored by the constructor, since setContentView has already installed it.
     */
    private View buildView(String path) {
        rootView = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(), R.layout._30500_cloud_select_file, null);

        final RelativeLayout file_browser = (RelativeLayout) rootView.findViewById(R.id.select_file_file_browser);

        pathLayout = (RelativeLayout) rootView.findViewById(R.id.select_file_path);
        TextView hm_back = new TextView(AppCore.getInstance().getAppContext());
        hm_back.setSingleLine();
        hm_back.setText(R.string.hm_back);
        hm_back.setTextColor(AppCore.getInstance().getAppContext().getResources().getColorStateList(R.color.hm_back_color_selector));
        hm_back.setGravity(19);
        hm_back.setPadding(AppCore.getInstance().getDisplay().dp2px(6.0F), 0, 0, 0);
        hm_back.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        ImageView pathCtl_back = new ImageView(AppCore.getInstance().getAppContext());
        pathCtl_back.setImageDrawable(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._30500_pathctl_back));

        LinearLayout layout = new LinearLayout(AppCore.getInstance().getAppContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Tablets get a wider left inset for the back row, 26 dp against 13 dp on phones.
        if(AppCore.getInstance().getDisplay().isPad()) {
            layout.setPadding(AppCore.getInstance().getDisplay().dp2px(26.0F), 0, 0, 0);
        }
        else {
            layout.setPadding(AppCore.getInstance().getDisplay().dp2px(13.0F), 0, 0, 0);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.addView(pathCtl_back, params);
        layout.addView(hm_back, params);
        params = AppCore.getInstance().getDisplay().isPad() ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_list_item_height_2l_pad)) : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_list_item_height_2l_phone));
        params.gravity = Gravity.CENTER_VERTICAL;
        pathLayout.addView(layout);

        pathLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The filter is the folder now shown; null or empty means the root list, which has
                // nothing above it.
                final String curPath = browser.getFilter();

                if (curPath == null || curPath.length() == 0) {
                    return;
                }

                // A storage root steps back to the root list rather than to its file-system
                // parent, so navigation never climbs above the roots.
                if (AppCore.getInstance().getStorageHelper().getRootPaths().contains(curPath)) {
                    browser.setFilter(null);
                    return;
                }

                // The parent is the text before the last separator, e.g.
                // /storage/emulated/0/Download gives /storage/emulated/0. A path with no separator
                // falls back to the root list.
                int pos = curPath.lastIndexOf(File.separator);
                if (pos != -1) {
                    String parent = curPath.substring(0, pos);
                    browser.setFilter(parent);
                } else {
                    browser.setFilter(null);
                }
            }
        });

        browser = new FileListPanel(AppCore.getInstance().getAppContext(), new FileBrowserListener() {
            @Override
            public void onSelectChanged(boolean allSelected, int totalCount, int selectedCount, boolean hasLocked) {
                // A selectedCount of 1 or more enables both buttons, and going back to 0 disables
                // them again, so unchecking the last entry turns them off.
                if(selectedCount > 0){
                    setButtonEnabled(true, DIALOG_OK);
                    setButtonEnabled(true, DIALOG_UPLOAD);
                }else{
                    setButtonEnabled(false, DIALOG_OK);
                    setButtonEnabled(false, DIALOG_UPLOAD);
                }
            }

            @Override
            public void onListItemClick(View v, FileItem item) {
                // Keeping the item lets the back key return to its parentPath, which onFilter set
                // to the folder that listed it.
                selectedItem = item;
                browser.setFilter(item.path);
            }

            @Override
            public List<FileItem> getCurrentPDFList() {
                return fileItems;
            }

            @Override
            public void onFilter(String filterText) {
                // An empty filter means the top level. The path bar is hidden and one folder entry
                // is built per storage root, in getRootPaths order and unsorted.
                if (AppUtil.isEmpty(filterText)) {
                    pathLayout.setVisibility(View.GONE);
                    fileItems.clear();

                    // root folders
                    List<String> shortcuts = AppCore.getInstance().getStorageHelper().getRootPaths();
                    for (String shortcut : shortcuts) {
                        File file = new File(shortcut);
                        FileItem bookItem = new FileItem();
                        bookItem.path = file.getPath();
                        bookItem.name = file.getName();
                        // This is the empty filter text itself, so entering a root and then
                        // pressing back returns to this root list.
                        bookItem.parentPath = filterText;
                        bookItem.date = AppUtil.formatTime(file.lastModified());
                        bookItem.lastModifyTime = file.lastModified();
                        bookItem.type = 65552;

                        // listFiles gives null for an unreadable folder or on an I/O error, which
                        // leaves the count at 0.
                        File[] subFiles = file.listFiles(fileFilter);
                        if (subFiles != null) {
                            bookItem.fileCount = subFiles.length;
                        }else{
                            bookItem.fileCount = 0;
                        }
                        fileItems.add(bookItem);
                    }
                    return;
                }

                pathLayout.setVisibility(View.VISIBLE);
                // Cleared before the checks below, so a missing or unlistable folder shows an
                // empty list rather than the previous folder's entries.
                fileItems.clear();

                File f = new File(filterText);
                if (!f.exists()) {
                    return;
                }
                // Only entries accepted by fileFilter are listed; the default filter drops hidden
                // and unreadable ones.
                File[] files = f.listFiles(fileFilter);
                if (files == null) {
                    return;
                }

                for (File file : files) {
                    FileItem bookItem = new FileItem();
                    bookItem.path = file.getPath();
                    bookItem.name = file.getName();
                    bookItem.parentPath = filterText;
                    bookItem.size = AppFileUtil.formatFileSize(file.length());
                    bookItem.date = AppUtil.formatTime(file.lastModified());

                    // Files and folders get different type codes. Only folders carry a child
                    // count, and it uses the same filter so it matches what opening the folder
                    // would list.
                    if(file.isFile()){
                        bookItem.type = 65537;
                    }else{
                        bookItem.type = 65552;

                        File[] subFiles = file.listFiles(fileFilter);
                        if (subFiles != null) {
                            bookItem.fileCount = subFiles.length;
                        }else{
                            bookItem.fileCount = 0;
                        }
                    }

                    fileItems.add(bookItem);
                }
                // The panel's state object serves as the comparator, so the order follows its
                // current sort settings.
                Collections.sort(fileItems, browser.getState());
            }
        });

        //init
        setButtonEnabled(false, DIALOG_OK);
        setButtonEnabled(false, DIALOG_UPLOAD);

        browser.setSingleSelect(true);
        // a picker: a tap on a file checks it (folders still open), which enables OK
        browser.setSelectionMode(true);
        // The panel's view goes into the placeholder from the inflated layout. The whole layout
        // then becomes the dialog content, shown full screen with no title.
        file_browser.addView(browser.getContentView());
        setContentView(rootView);
        setFullScreen(true);
        setTitleVisibility(View.GONE);

        selectedItem = new FileItem();

        // A null or empty start path falls back to the SD card path from AppFileUtil.
        if(path != null && !"".equals(path)) {
            selectedItem.path = path;
        }
        else {
            selectedItem.path = AppFileUtil.getSDPath();
        }

        return rootView;
    }

    public List<FileItem> getFileItems(){
        // Reads the checked entries from the panel rather than from fileItems, which holds every
        // listed entry.
        return browser.getSelectedItems();
    }

    /**
     * Called after construction to pass the stored start folder to the panel. A null filter keeps
     * the default. The field is replaced before setFilter so that listings built afterwards use
     * the new filter.
     */
    public void setFileFilter(FileFilter fileFilter, boolean allowReadOnly) {
        if (fileFilter != null) {
            this.fileFilter = fileFilter;
        }
        browser.setFilter(selectedItem.path);

        browser.setAllowReadOnly(allowReadOnly);
    }

    /**
     * Field initializers run right after the superclass constructor and before buildView, so this
     * default is already in place for the first listing.
     */
    private FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return !pathname.isHidden() && pathname.canRead();
        }
    };

    /**
     * The back key moves the panel to the parent of the last opened item. Returning false leaves
     * the event unconsumed, and the remaining callbacks do nothing.
     */
    private ActivityListener activityListener = new DefaultActivityListener() {
        @Override
        public boolean onKeyDown(Activity act, int keyCode, KeyEvent evt) {
            browser.setFilter(selectedItem.parentPath);
            return false;
        }

        @Override
        public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
        }

        @Override
        public void onConfigurationChanged(Activity act, Configuration newConfig) {
        }

        @Override
        public void onLanguageChanged(Activity act) {
        }

        @Override
        public boolean onPrepareOptionsMenu(Activity act) {
            return false;
        }

        @Override
        public void onUserInteraction(Activity act) {
        }
    };
}
