/*
 * Builds the local file browser's dialogs: a folder picker for choosing a copy or move
 * destination, a delete confirmation, a rename prompt and a new-folder prompt. The picker is
 * opened through showFolderPicker, which uses a static flag to allow only one at a time; the
 * picker's dismiss listener clears that flag. Inside the picker, the list panel reports path
 * changes to onPathChanged. That method refills the shared entry list with either the storage
 * volumes (for an empty path) or the current folder's visible, readable subfolders and supported
 * documents, and it enables or disables the action button to match. The rename and new-folder
 * prompts strip characters that cannot appear in names as the user types, keep OK disabled while
 * the trimmed name is blank, and report results through the supplied Handler.
 */
package com.ralderia.home.local;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.ShortcutHelper;
import com.ralderia.config.ModuleRegistry;
import com.ralderia.home.view.HM_ViewHolder;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.dialog.base.RateDialog;
import com.ralderia.view.filebrowser.FileBrowserListener;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.filebrowser.list.FileListPanel;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 文件操作对话框工具类
 */
public class FileOperationDialogs {

    /**
     * Set to true when a picker opens and cleared only by that picker's dismiss listener; while it
     * is true, showFolderPicker does nothing, so it never shows more than one picker.
     */
    public static boolean mPickerShowing = false;
    /**
     * Holds the picker most recently created by showFolderPicker; each new opening replaces it.
     */
    public static FolderPickerDialog mPickerDialog;

    // ==================== 通用文件夹选择对话框 ====================

    public static void showFolderPicker(final FolderPickerDialog.PickerCallback callback) {
        if (!mPickerShowing) {
            mPickerDialog = new FolderPickerDialog(AppCore.getInstance().getHomeModule().getContext());
            // showWithCallback must run before showDialog, because it stores the callback and
            // builds the content view, buttons and title that the shown dialog uses.
            mPickerDialog.showWithCallback(callback);
            mPickerDialog.showDialog();
            mPickerShowing = true;
        }
    }

    /**
     * A selection dialog that browses folders, starting from the callback's current path, and
     * hands back the folder on screen when the copy or move button is pressed.
     */
    public static class FolderPickerDialog extends BaseSelectView {

        /**
         * getActionType returns a string resource id that is compared with the copy and move ids;
         * it is read on every path change to decide which button to enable or disable.
         */
        public interface PickerCallback {
            int getActionType();

            void onPathSelected(String selectedPath);

            String getCurrentPath();

            String getTitle();
        }

        // data & view
        private List<FileItem> entries = new ArrayList();
        /**
         * Inflated only once; later calls to createContentView reuse it and detach it from its old
         * parent.
         */
        private View contentView;
        private HM_ViewHolder.TargetView targetView;
        private FileListPanel fileView;
        private PickerCallback callback;

        /**
         * Keeps directories, plus files whose names ModuleRegistry reports as supported documents,
         * and drops hidden or unreadable entries; it is used to list the folder being browsed.
         */
        private FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isHidden() || !file.canRead()) return false;
                if (file.isDirectory()) return true;
                String lcName = file.getName().toLowerCase();
                // 仅过滤文件夹，文件夹都显示
                // 过滤文件, 仅过滤文档
                if (file.isFile() && ModuleRegistry.isSupportedDocument(file.getName())) return true;
                return false;
            }
        };

        public FolderPickerDialog(Context context) {
            super(context, 0, true);
        }

        public FolderPickerDialog showWithCallback(PickerCallback callback) {
            this.callback = callback;
            createContentView();
            return this;
        }

        /**
         * Builds the view tree and list panel on the first call only. Every call then reapplies
         * the buttons, the result callback, the starting path, the title and the dismiss listener,
         * so a reused picker picks up a new callback.
         */
        public View createContentView() {
            if (contentView == null) {
                contentView = View.inflate(AppCore.getInstance().getHomeModule().getContext(),
                        R.layout._30500_fb_common_phone, null);

                fileView = new FileListPanel(AppCore.getInstance().getHomeModule().getContext(),
                        new FileBrowserListener() {

                            @Override
                            public void onItemClick(View v, FileItem data) {
                                // File entries (type 1048577, the value given to files below) are
                                // ignored. Only folders navigate, and they do so by setting the
                                // panel's filter to the folder's path.
                                if (data.type == 1048577) {
                                    return;
                                }
                                fileView.setFilter(data.path);
                            }

                            @Override
                            public void onPathChanged(String newPath) {
                                // An empty path means the top level: the list shows storage
                                // volumes and there is no folder to confirm, so the back header is
                                // hidden and the copy or move button is disabled.
                                if (AppUtil.isEmpty((CharSequence) newPath)) {
                                    targetView.setHeaderVisible(false); // 不显示返回键

                                    if (callback.getActionType() == R.string.fx_string_copy) {
                                        setButtonEnabled(false, 32L);
                                    } else if (callback.getActionType() == R.string.fm_move) {
                                        setButtonEnabled(false, 64L);
                                    }

                                    // load the top level volume paths
                                    entries.clear();

                                    // Each storage path becomes a type 0 entry whose parentPath is
                                    // the empty top-level path. The branch returns early, so the
                                    // volume list is never sorted.
                                    List<String> paths = AppCore.getInstance().getStorageHelper().getStoragePaths();
                                    for (String path : paths) {
                                        File file = new File(path);
                                        FileItem data = new FileItem();
                                        data.parentPath = newPath;
                                        data.path = file.getPath();
                                        data.name = file.getName();
                                        data.date = AppUtil.formatTime(file.lastModified());
                                        data.lastModifyTime = file.lastModified();
                                        data.type = 0;
                                        if (file.isDirectory()) {
                                            // The count for a volume includes every visible,
                                            // readable child, files of any kind included, which is
                                            // looser than the rule used for folders further down.
                                            FileFilter fileFilter2 = new FileFilter() {
                                                @Override
                                                public boolean accept(File file2) {
                                                    return (!file2.isHidden() && file2.canRead());
                                                }
                                            };
                                            // listFiles gives null when the directory cannot be
                                            // read; the count then falls back to 0.
                                            File[] files = file.listFiles(fileFilter2);
                                            if (files != null) {
                                                data.fileCount = files.length;
                                            } else {
                                                data.fileCount = 0;
                                            }
                                        }

                                        entries.add(data);
                                    }
                                    return;
                                } else {
                                    // Inside any folder the back header shows and the action
                                    // button becomes usable.
                                    targetView.setHeaderVisible(true); // 显示返回键

                                    if (callback.getActionType() == R.string.fx_string_copy) {
                                        setButtonEnabled(true, 32L);
                                    } else if (callback.getActionType() == R.string.fm_move) {
                                        setButtonEnabled(true, 64L);
                                    }
                                    // A move may not target the folder it starts from. For
                                    // example, starting at /a the button is enabled at /a/b and
                                    // disabled again on returning to /a.
                                    if (newPath.equals(callback.getCurrentPath()) && callback.getActionType()
                                            == R.string.fm_move) {
                                        setButtonEnabled(false, 64L);
                                    }
                                }
                                // load file list
                                entries.clear();
                                File dir = new File(newPath);
                                if (!dir.exists()) {
                                    return;
                                }

                                // A null result means the path is not a listable directory; the
                                // list stays empty and unsorted.
                                File[] files = dir.listFiles(fileFilter);
                                if (files == null) return;
                                for (File file2 : files) {
                                    FileItem data = new FileItem();
                                    data.parentPath = dir.getPath();
                                    data.path = file2.getPath();
                                    data.name = file2.getName();
                                    data.date = AppUtil.formatTime(file2.lastModified());
                                    data.lastModifyTime = file2.lastModified();

                                    if (file2.isDirectory()) {
                                        // Folders get 1048592 and files get 1048577; the file
                                        // value is the one onItemClick ignores.
                                        data.type = 1048592;
                                        // The child count follows the same rule as fileFilter. For
                                        // example, a folder holding 2 subfolders, 1 supported
                                        // document and 1 unsupported file shows a count of 3.
                                        FileFilter fileFilter2 = new FileFilter() {
                                            @Override
                                            public boolean accept(File file2) {
                                                if (file2.isHidden() || !file2.canRead()) {
                                                    return false;
                                                }
                                                // 仅过滤文件夹，文件夹都显示
                                                if (file2.isDirectory()) {
                                                    return true;
                                                }
                                                // 仅过滤文档
                                                return file2.isFile() && ModuleRegistry.isSupportedDocument(
                                                        file2.getName());
                                            }
                                        };
                                        File[] files2 = file2.listFiles(fileFilter2);
                                        if (files2 != null) {
                                            data.fileCount = files2.length;
                                        } else {
                                            data.fileCount = 0;
                                        }
                                        entries.add(data);
                                    } else {
                                        data.type = 1048577;
                                        data.size = AppFileUtil.formatFileSize(file2.length());
                                        data.length = file2.length();
                                        entries.add(data);
                                    }
                                }
                                // Sorted with the panel's current ordering state; this happens
                                // only for folder listings, not for the volume list.
                                Collections.sort(entries, fileView.getState());
                            }

                            @Override
                            public void onSelectionChanged(boolean bShowTools, int number, int sum, boolean enableCopy) {

                            }

                            @Override
                            public List getEntries() {
                                // The panel reads the same list that onPathChanged refills.
                                return entries;
                            }
                        });

                targetView = new HM_ViewHolder.TargetView(AppCore.getInstance().getHomeModule().getContext());
                targetView.addView(fileView.getContentView());
                targetView.getBackView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The panel's filter holds the current folder path; when it is empty the
                        // picker is already at the top level and back does nothing.
                        String currentPath = fileView.getFilter();
                        if(currentPath == null || currentPath.length() == 0) {
                            return;
                        }
                        List<String> paths = AppCore.getInstance().getStorageHelper().getStoragePaths();
                        // returns to top
                        if(paths.contains(currentPath)) {
                            fileView.setFilter(null);
                            return;
                        }
                        // Otherwise the last path segment is dropped. For example, /storage/x/docs
                        // becomes /storage/x, and a path with no separator goes back to the top
                        // level.
                        int pos = currentPath.lastIndexOf(File.separator);
                        if(pos != -1) {
                            String newPath = currentPath.substring(0, pos);
                            fileView.setFilter(newPath);
                        } else {
                            fileView.setFilter(null);
                        }
                    }
                });
                ((ViewGroup) contentView.findViewById(R.id.fx_common_content)).addView(targetView);
            } else {
                // On reuse the view must first leave its previous parent, because an Android view
                // can have only one parent and setContentView would fail otherwise.
                if (contentView.getParent() != null) {
                    ViewGroup parent = (ViewGroup) contentView.getParent();
                    parent.removeView(contentView);
                }
            }
            
            if (null != callback) {
                if (callback.getActionType() == R.string.fx_string_copy) {
                    setButtons(33L);
                } else if (callback.getActionType() == R.string.fm_move) {
                    setButtons(65L);
                }
                setDialogCallback(new RateDialog.DialogCallback() {
                    @Override
                    public void onResult(long which) {
                        // 1 closes without choosing. 32 or 64, the same values passed to
                        // setButtonEnabled for copy and move, report the panel's current folder
                        // and then close.
                        if (which == 1L) {
                            dismiss();
                        } else if (which == 32L || which == 64L) {
                            if (null != callback) {
                                callback.onPathSelected(fileView.getFilter());
                            }
                            dismiss();
                        }
                    }

                    @Override
                    public void onBackClick() {
                    }
                });
                
                // The starting folder is also what the confirm button reports if the user presses
                // it without navigating.
                fileView.setFilter(callback.getCurrentPath());
            }
            
            setTitle(callback.getTitle());
            setContentView(contentView);
            setCancelable(true);
            // The copy and move buttons sit in the bottom bar here, so it stays shown.
            setDismissListener(new RateDialog.DialogDismissListener() {
                @Override
                public void onDismiss() {
                    // Clearing the static flag here is what lets showFolderPicker open another
                    // picker; without this, no later picker could be shown.
                    mPickerShowing = false;
                }
            });
            
            return contentView;
        }
    }

    /**
     * Asks for confirmation with no text field. The listener runs only after the positive button
     * dismisses the dialog; a null listener just closes it.
     */
    public static void showDeleteConfirm(FragmentActivity context, final View.OnClickListener listener) {
        final CommonDialog dialog = new CommonDialog(context);
        dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid repeated taps are dropped, so the listener is not fired twice.
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                dialog.dismiss();

                if (null != listener) {
                    listener.onClick(v);
                }
            }
        });
        dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                dialog.dismiss();
            }
        });
        
        dialog.getMessageView().setText(R.string.cloud_delete_tips);
        dialog.setTitle(R.string.cloud_delete_tv);
        dialog.getEditText().setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Renames a file or folder in its own directory. It returns without showing anything if an
     * argument is null, the path no longer exists, or the path is neither a file nor a directory.
     */
    public static void showRenameDialog(FragmentActivity context, final Handler handler, final FileItem itemData) {
        if (null == handler || null == itemData || null == context) {
            return;
        }
        final File file = new File(itemData.path);
        if (!file.exists()) {
            return;
        }
        final CommonDialog dialog = new CommonDialog(context);
        dialog.getMessageView().setVisibility(View.GONE);
        final EditText etNewName = dialog.getEditText();
        etNewName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter only hides the keyboard and is consumed, so it neither adds a line break
                // nor confirms.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    AppUtil.hideSoftInput(v);
                    return true;
                }
                return false;
            }
        });
        final Button btnOK = dialog.getPositiveButton();
        // Disabled until the text watcher sees non-blank text. The watcher is attached after the
        // prefilled name is set, so OK stays disabled until the first edit.
        btnOK.setEnabled(false);
        Button btnCancel = dialog.getNegativeButton();

        if (file.isFile()) {
            // Only the base name is offered for editing; the extension is added back on confirm. A
            // file name without a dot is offered whole.
            int dotPos = file.getName().lastIndexOf(".");
            // For example, report.final.pdf offers report.final. A name that starts with its only
            // dot, such as .bashrc, offers an empty string.
            String shortName = dotPos == -1 ? file.getName() : file.getName().substring(0, dotPos);
            etNewName.setText(shortName);
        } else if (file.isDirectory()) {
            etNewName.setText(file.getName());
        } else {
            return;
        }
        // Selecting everything on focus means typing replaces the old name outright.
        etNewName.setSelectAllOnFocus(true);
        dialog.setTitle(R.string.fx_string_rename);

        etNewName.addTextChangedListener(new TextWatcher() {
            private String stripIllegalChars(CharSequence s) {
                // Removes slash, colon, asterisk, question mark, angle brackets, vertical bar,
                // double quote, newline and tab.
                return Pattern.compile("[/\\:*?<>|\"\n\t]").matcher(s).replaceAll("");
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = etNewName.getText().toString();
                String temp = stripIllegalChars(str);
                // Setting the text here calls the watcher again. The second pass finds nothing to
                // strip, so it stops there. For example, a:b becomes ab, with the cursor moved to
                // the end.
                if (str.equals(temp) == false) {
                    etNewName.setText(temp);
                    etNewName.setSelection(temp.length());
                }
                // A blank or whitespace-only name keeps OK disabled.
                if (temp.toString().trim().length() == 0) {
                    btnOK.setEnabled(false);
                } else {
                    btnOK.setEnabled(true);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                // The name is trimmed, so " notes " becomes notes.
                String newName = etNewName.getText().toString().trim();
                String newPath = null;
                // Folders take the new name as it is. Files get the old extension added back:
                // report.pdf renamed to summary becomes summary.pdf.
                if (file.isDirectory()) {
                    newPath = file.getParent() + File.separator + newName;
                } else {
                    String suffix = AppFileUtil.getFileExtension(itemData.path);
                    if (suffix != "") {
                        suffix = "." + suffix;
                    }
                    newPath = file.getParent() + File.separator + newName + suffix;
                }

                final File newfile = new File(newPath);

                // An existing target, or an unchanged path, shows a toast and leaves the dialog
                // open for another try. The message is chosen by whether the target is a folder;
                // when the path is unchanged, the target is the item itself.
                if (newfile.exists() || itemData.path.equals(newPath)) {
                    if (newfile.isDirectory()) {
                        AppCore.getInstance().getToast().showToast(R.string.fm_floder_exist);
                    } else {
                        AppCore.getInstance().getToast().showToast(R.string.fm_file_exist);
                    }
                } else {
                    // renameTo returns false on failure, which shows the failure toast; the dialog
                    // closes either way.
                    if (file.renameTo(newfile)) {
                        // The shortcut for the old path is removed before listeners hear of both
                        // the new and old paths.
                        ShortcutHelper.removeShortcut(AppCore.getInstance().getHomeModule().getActivity(), itemData);
                        // the old path no longer exists after the rename, so ask the new one
                        AppCore.getInstance().getReviewListeners().onPathRenamed(newfile.isDirectory(), newPath, itemData.path);

                        // itemData is updated in place, so every holder of that object sees the
                        // new name and path before it is posted to the handler.
                        itemData.name = newfile.getName();
                        itemData.path = newfile.getPath();
                        itemData.lastModifyTime = newfile.lastModified();
                        itemData.date = AppUtil.formatTime(newfile.lastModified());
                        handler.obtainMessage(11006, itemData).sendToTarget();
                    } else {
                        AppCore.getInstance().getToast().showToast(R.string.cloud_renamefailed);
                    }

                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        // The keyboard is requested after show so that the field is attached to a window.
        AppUtil.showSoftInput2(etNewName);
    }

    /**
     * Creates a single subfolder inside folderPath. It returns without a dialog if folderPath does
     * not exist.
     */
    public static void showNewFolderDialog(FragmentActivity context, final Handler handler, final String folderPath) {
        final File file = new File(folderPath);
        if (!file.exists()) {
            return;
        }

        final CommonDialog dialog = new CommonDialog(context);
        dialog.getMessageView().setVisibility(View.GONE);
        final EditText etNewName = dialog.getEditText();
        etNewName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    AppUtil.hideSoftInput(v);
                    return true;
                }
                return false;
            }
        });
        final Button btnOK = dialog.getPositiveButton();
        btnOK.setEnabled(false);
        Button btnCancel = dialog.getNegativeButton();

        etNewName.setHint(R.string.fm_folder_name);
        dialog.setTitle(R.string.fm_new_folder);

        etNewName.addTextChangedListener(new TextWatcher() {
            private String stripIllegalChars(CharSequence s) {
                return Pattern.compile("[/\\:*?<>|\"\n\t]").matcher(s).replaceAll("");
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = etNewName.getText().toString();
                String temp = stripIllegalChars(str);
                if (str.equals(temp) == false) {
                    etNewName.setText(temp);
                    // Moves the cursor to the end after the stripped text replaces what was typed.
                    etNewName.setSelection(etNewName.length());
                }
                if (temp.toString().trim().length() == 0) {
                    btnOK.setEnabled(false);
                } else {
                    btnOK.setEnabled(true);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                String newName = etNewName.getText().toString().trim();
                // For example, /sdcard/Docs with the name Reports gives /sdcard/Docs/Reports.
                String newPath = folderPath + File.separator + newName;

                File newFolder = new File(newPath);
                File canonicalFolder;
                // Canonicalising resolves entries such as "." and ".." so the existence check and
                // the reported item use the real path. For example, the name ".." resolves to the
                // parent, which exists, so the user gets the folder-exists toast. On error the
                // unresolved path is used.
                try {
                    canonicalFolder = newFolder.getCanonicalFile();
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    canonicalFolder = newFolder;
                }
                if (!canonicalFolder.exists()) {
                    // mkdir creates one level only and returns false if the folder cannot be made.
                    // On success, the new entry is posted with type 16.
                    if (newFolder.mkdir() && null != handler) {
                        FileItem item = new FileItem();
                        item.parentPath = canonicalFolder.getParent();
                        item.path = canonicalFolder.getPath();
                        item.name = canonicalFolder.getName();
                        item.date = AppUtil.formatTime(canonicalFolder.lastModified());
                        item.lastModifyTime = canonicalFolder.lastModified();
                        item.type = 16;
                        handler.obtainMessage(11007, item).sendToTarget();
                    } else {
                        AppCore.getInstance().getToast().showToast(R.string.cloud_createfailed);
                    }
                } else {
                    AppCore.getInstance().getToast().showToast(R.string.fm_floder_exist);
                }

                // The dialog closes after success, failure, or an existing name alike.
                dialog.dismiss();
            }
        });
        dialog.show();
        AppUtil.showSoftInput2(etNewName);
    }
}
