/*
 * Builds a full-screen folder chooser on the same layout as the cloud picker, rebuilding its list
 * from the file system when the panel's filter path changes. The chosen folder is read back with
 * getPath. onFilter fills the shared fileItems list with either the writable storage roots or a
 * folder's filtered children. Tapping a folder replaces selectedItem, and the back row rewrites
 * its path. That path is both the start folder used by setFileFilter and the result. Callers
 * construct with a start path, call setFileFilter to show it, then read getPath.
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

public class SelectFileView extends BaseSelectView {
    private RelativeLayout rootView;

    private FileListPanel browser;

    private List<FileItem> fileItems = new ArrayList<FileItem>();
    /**
     * Its path is what getPath returns. A folder tap replaces the whole item, while the back row
     * only rewrites its path.
     */
    private FileItem selectedItem;

    private RelativeLayout pathLayout;

    public SelectFileView(Context context, String path) {
        super(context, 0, true);

        buildView(path);
    }

    /**
     * Builds the same layout as the cloud picker. Here the back row also updates the chosen path,
     * and the OK button depends on being inside a folder, not on the selection.
     */
    public View buildView(String path)
    {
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
                // The folder now shown; null or empty means the root list, which has no parent.
                final String curPath = browser.getFilter();

                if (curPath == null || curPath.length() == 0) {
                    return;
                }

                // From a storage root, back leads to the root list and selectedItem.path stays at
                // that root. onFilter then disables OK, so that path cannot be confirmed from the
                // root list.
                if (AppCore.getInstance().getStorageHelper().getRootPaths().contains(curPath)) {
                    browser.setFilter(null);
                    return;
                }

                // E.g. /storage/emulated/0/Download yields /storage/emulated/0, which becomes the
                // chosen path as well as the shown folder.
                int pos = curPath.lastIndexOf(File.separator);
                if (pos != -1) {
                    String parent = curPath.substring(0, pos);
                    selectedItem.path = parent;
                    browser.setFilter(parent);
                } else {
                    browser.setFilter(null);
                }
            }
        });

        browser = new FileListPanel(AppCore.getInstance().getAppContext(), new FileBrowserListener() {
            // Checked entries are never read by this class, so selection changes are ignored.
            @Override
            public void onSelectChanged(boolean allSelected, int totalCount, int selectedCount, boolean hasLocked) {
            }

            @Override
            public void onListItemClick(View v, FileItem item) {
                // files cannot be opened here, only folders
                if((item.type & 1) > 0){
                    return;
                }

                // The opened folder becomes the result of getPath, and its parentPath is where the
                // back key returns.
                selectedItem = item;
                browser.setFilter(item.path);
            }

            @Override
            public List<FileItem> getCurrentPDFList() {
                return fileItems;
            }

            @Override
            public void onFilter(String filterText) {
                // At the top level OK is disabled, so confirming is only possible from inside a
                // folder.
                if (AppUtil.isEmpty(filterText)) {
                    setButtonEnabled(false, DIALOG_OK);
                    pathLayout.setVisibility(View.GONE);
                    fileItems.clear();

                    // root folders
                    List<String> shortcuts = AppCore.getInstance().getStorageHelper().getRootPaths();
                    for (String shortcut : shortcuts) {
                        File file = new File(shortcut);
                        FileItem bookItem = new FileItem();
                        bookItem.path = file.getPath();
                        bookItem.name = file.getName();
                        bookItem.parentPath = filterText;
                        bookItem.date = AppUtil.formatTime(file.lastModified());
                        bookItem.lastModifyTime = file.lastModified();
                        // Root entries get the same type code as folders in the listing below, so
                        // tapping one opens it.
                        bookItem.type = 1048592;

                        File[] subFiles = file.listFiles(fileFilter);
                        if (subFiles != null) {
                            bookItem.fileCount = subFiles.length;
                        }else{
                            bookItem.fileCount = 0;
                        }

                        // Roots the storage helper does not report as writable are left out of the
                        // list.
                        if(AppCore.getInstance().getStorageHelper().isWritable(file.getPath())){
                            fileItems.add(bookItem);
                        }
                    }
                    return;
                }

                // Any non-empty filter enables OK, even when the folder turns out to be missing or
                // unlistable below.
                setButtonEnabled(true, DIALOG_OK);
                pathLayout.setVisibility(View.VISIBLE);
                // Cleared first so a missing or unlistable folder shows an empty list, not stale
                // entries.
                fileItems.clear();

                File f = new File(filterText);
                if (!f.exists()) {
                    return;
                }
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

                    // Files are still listed even though onListItemClick ignores them; only
                    // folders get a child count, using the same filter.
                    if(file.isFile()){
                        bookItem.type = 1048577;
                    }else{
                        bookItem.type = 1048592;

                        File[] subFiles = file.listFiles(fileFilter);
                        if (subFiles != null) {
                            bookItem.fileCount = subFiles.length;
                        }else{
                            bookItem.fileCount = 0;
                        }
                    }

                    fileItems.add(bookItem);
                }
                // Sorted with the panel's state as the comparator, while the root list above keeps
                // getRootPaths order.
                Collections.sort(fileItems, browser.getState());
            }
        });

        //init
        browser.setSingleSelect(false);
        // The panel's view goes into the placeholder from the inflated layout before the whole
        // layout becomes the dialog content.
        file_browser.addView(browser.getContentView());
        setContentView(rootView);
        setFullScreen(true);
        setTitleVisibility(View.GONE);

        selectedItem = new FileItem();

        // A null or empty start path falls back to the SD card path.
        if(path != null && !"".equals(path)) {
            selectedItem.path = path;
        }
        else {
            selectedItem.path = AppFileUtil.getSDPath();
        }

        return rootView;
    }

    /**
     * Returns the folder chosen so far: the start path, the last folder tapped, or the parent
     * reached with the back row.
     */
    public String getPath()
    {
        return selectedItem.path;
    }

    /**
     * Called after construction to pass the start folder to the panel. A null filter keeps the
     * default. The field is replaced before setFilter, so listings built after this call use it.
     */
    public void setFileFilter(FileFilter fileFilter) {
        if (fileFilter != null) {
            this.fileFilter = fileFilter;
        }
        browser.setFilter(selectedItem.path);
    }

    /**
     * Field initializers run after the superclass constructor and before buildView, so this
     * default is set for the first listing. It drops hidden and unreadable entries.
     */
    private FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return !pathname.isHidden() && pathname.canRead();
        }
    };

    /**
     * The back key moves the panel to the last opened folder's parent but leaves selectedItem
     * unchanged. Returning false leaves the event unconsumed.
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
