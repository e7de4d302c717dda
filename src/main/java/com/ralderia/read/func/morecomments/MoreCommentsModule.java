/*
 * Adds import, export and summarize actions for a document's annotations to menu group 4 of the
 * reader's "more" menu while a document is open, and runs each action as a chain of dialogs.
 * Opening a document attaches three buttons, which are built only once, and sets their enabled
 * state. Closing it removes the buttons and clears the dialog and path fields. Each flow first
 * stores exportMode and fileExtension, and later callbacks read them to choose what to do: a
 * folder picker leads to a name dialog, then to an overwrite or keep-both warning when the file
 * exists, and finally to a call into the IOPortModule or to an event posted to "MoreCommentsTool".
 * Enabled states are recomputed from the viewer's current document on open and on every reader
 * state change, unless pendingUpdate is set.
 */
package com.ralderia.read.func.morecomments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.module.ioport.IOP_Module;
import com.ralderia.read.ReadStateListener;
import com.ralderia.read.ReaderCore;
import com.ralderia.read.panel.annot.AnnotPanelModule;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.dialog.base.RateDialog;
import com.ralderia.view.dialog.base.RateDialog.DialogCallback;
import com.ralderia.view.selectfile.CloudSelectFileView;
import com.ralderia.view.selectfile.SelectFileView;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.menu.MenuButton;
import com.ralderia.view.menu.MenuGroupItem;
import com.ralderia.view.menu.MenuManager;
import com.ralderia.view.menu.MenuItemClickListener;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.FileFilter;

/**
 * All flows share the fields below through anonymous listeners, so starting a new flow overwrites
 * the mode, extension, path and dialog references of any earlier one.
 */
public class MoreCommentsModule implements AppModule {
    /**
     * Set from the main frame in onDocOpened and set to null in onDocClosed; every dialog and
     * resource lookup in this class goes through it.
     */
    private Context context;
    private MenuGroupItem commentItem;
    /**
     * Created on the first document open and kept after that; updateMenuState checks each one for
     * null because a reader state change can arrive before any document has opened.
     */
    private MenuButton importItem, exportItem, summarizeItem;
    private SelectFileView exportDialog;
    private CommonDialog nameDialog, warningDialog;
    private CloudSelectFileView importDialog;
    private ProgressDialog progressDialog;
    private BaseSelectView summarizeDialog;
    /**
     * Full output path: the folder picker sets it to folder + "/" + name + extension, then the
     * name dialog and the keep-both choice rewrite it, and the write step finally reads it.
     */
    private String filePath;
    /**
     * Used only for the existence check in okClickListener, and reset to null at the end of that
     * click.
     */
    private File targetFile;
    // 1: import, 2: export annotations, 3 and 4: summarize comments
    private int exportMode;
    /**
     * ".fdf" for the import and export buttons, ".pdf" for both summary modes; the name checks,
     * the name-dialog selection and the import file filter all compare against it.
     */
    private String fileExtension;

    /**
     * True when a document-open event names a document other than the one the viewer shows; while
     * it is set, updateMenuState is skipped on open and on state changes.
     */
    private boolean pendingUpdate = false;

    /**
     * Resets the flow state to empty values and registers the two listeners that drive everything
     * else; it always returns true.
     */
    @Override
    public boolean loadModule() {
        filePath = "";
        exportMode = 0;
        fileExtension = "";
        pendingUpdate = false;
        AppCore.getInstance().getDocumentManager().registerDocListener(documentListener);
        AppCore.getInstance().getReaderManager().registerReadStateListener(readListener);
        return true;
    }

    /**
     * Unregisters the same listener instances that loadModule registered; the other fields are
     * left as they are.
     */
    @Override
    public boolean unloadModule() {
        AppCore.getInstance().getDocumentManager().unregisterDocListener(documentListener);
        AppCore.getInstance().getReaderManager().unregisterReadStateListener(readListener);
        return true;
    }

    /**
     * Reads the viewer's current document, not the document from any event, and does nothing when
     * there is none, so the buttons keep their last state.
     */
    private void updateMenuState() {
        DM_Document doc = AppCore.getInstance().getReaderManager().getDocViewer().getDocument();
        if (doc != null) {
            // When the descriptor's page field equals 3, all three buttons are disabled, whatever
            // the permissions say.
            if (doc.getFileDescriptor().page == 3) {
                if (importItem != null)
                    importItem.setEnable(false);
                if (exportItem != null)
                    exportItem.setEnable(false);
                if (summarizeItem != null)
                    summarizeItem.setEnable(false);

            } else {
                // Import depends only on whether annotations may be added.
                if (importItem != null) {
                    if (!doc.canAddAnnot()) {
                        importItem.setEnable(false);
                    } else {
                        importItem.setEnable(true);
                    }
                }
                // Export needs both the app permission check and canCopyForAssess; if either one
                // fails, the button is disabled.
                if (exportItem != null) {
                    if (!AppCore.getInstance().getRDPermissions().isAllowed())
                        exportItem.setEnable(false);
                    else {
                        if (!doc.canCopyForAssess()) {
                            exportItem.setEnable(false);
                        } else {
                            exportItem.setEnable(true);
                        }
                    }
                }
                // Summarize needs all three checks, canCopy, the app permission and
                // canCopyForAssess, and the first one that fails disables the button.
                if (summarizeItem != null) {
                    if (!doc.canCopy()) {
                        summarizeItem.setEnable(false);
                    } else {
                        if (!AppCore.getInstance().getRDPermissions().isAllowed()) {
                            summarizeItem.setEnable(false);
                        } else {
                            if (!doc.canCopyForAssess()) {
                                summarizeItem.setEnable(false);
                            } else {
                                summarizeItem.setEnable(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private DocListener documentListener = new DocListenerAdapter() {
        @Override
        public void onDocOpened(DM_Document doc, int result,
                      int dataType) {
            // From here until onDocClosed, the dialogs are built on the main frame's context.
            context = AppCore.getInstance().getReaderManager().getMainFrame().getContext();
            MenuManager docMenuMgr = AppCore.getInstance().getReaderManager().getMainFrame().getMenuManager();
            // An existing group 4 is reused if the menu manager has one; addGroup is called in
            // both cases.
            commentItem = docMenuMgr.getGroup(4);
            if (commentItem == null) {
                commentItem = new MenuGroupItem(AppCore.getInstance().getApplicationContext(),
                        4, AppResource.getString("fx_string_comment", R.string.fx_string_comment));
            }
            docMenuMgr.addGroup(commentItem);
            // The buttons are built once and kept across documents. Their ids 0, 1 and 2 must match
            // the removeItem calls in onDocClosed.
            if (importItem == null) {
                // Id 0. The click does nothing when no document is open. fileExtension must be set
                // before importAnnots, because its file filter reads the field each time it tests
                // a file.
                importItem = new MenuButton(AppCore.getInstance().getApplicationContext(), 0, AppResource.getString("rd_more_view_annot_import", R.string.rd_more_view_annot_import), null,
                        0, new MenuItemClickListener() {

                    @Override
                    public void onClick(MenuButton btn) {
                        Statistics.getInstance().onEvent(AppCore.getInstance().getApplicationContext(), "MOREPANEL_COMMENT_IMPORTANNOTS");
                        DM_Document doc = AppCore.getInstance().getReaderManager().getDocViewer().getDocument();
                        if (null == doc) {
                            return;
                        }
                        AppCore.getInstance().getReaderManager().getMainFrame().hideMoreMenu();
                        // The import callbacks never read mode 1; it only keeps okClickListener
                        // from dispatching anything if it runs during this flow.
                        exportMode = 1;
                        fileExtension = ".fdf";
                        importAnnots();
                    }
                });
            }
            if (exportItem == null) {
                // Id 1: sets mode 2 with ".fdf", which okClickListener later sends to
                // exportToFile.
                exportItem = new MenuButton(AppCore.getInstance().getApplicationContext(), 1, AppResource.getString("rd_more_view_annot_export", R.string.rd_more_view_annot_export), null,
                        0, new MenuItemClickListener() {

                    @Override
                    public void onClick(MenuButton btn) {
                        Statistics.getInstance().onEvent(AppCore.getInstance().getApplicationContext(), "MOREPANEL_COMMENT_EXPROTANNOTS");
                        DM_Document doc = AppCore.getInstance().getReaderManager().getDocViewer().getDocument();
                        if (null == doc) {
                            return;
                        }
                        AppCore.getInstance().getReaderManager().getMainFrame().hideMoreMenu();
                        exportMode = 2;
                        fileExtension = ".fdf";
                        exportAnnots();
                    }
                });
            }

            if (summarizeItem == null) {
                // Id 2: unlike the other two, it leaves exportMode and fileExtension alone,
                // because the list in summarizeAnnots sets them.
                summarizeItem = new MenuButton(AppCore.getInstance().getApplicationContext(), 2, AppResource.getString("rd_more_view_annot_summarize", R.string.rd_more_view_annot_summarize), null,
                        0, new MenuItemClickListener() {

                    @Override
                    public void onClick(MenuButton btn) {
                        Statistics.getInstance().onEvent(AppCore.getInstance().getApplicationContext(), "MOREPANEL_COMMENT_SUMMARIZEANNOTS");
                        DM_Document doc = AppCore.getInstance().getReaderManager().getDocViewer().getDocument();
                        if (null == doc) {
                            return;
                        }
                        AppCore.getInstance().getReaderManager().getMainFrame().hideMoreMenu();
                        summarizeAnnots();
                    }
                });
            }
            // The same button objects are added again for every opened document, so this depends
            // on onDocClosed having removed them.
            commentItem.addItem(importItem);
            commentItem.addItem(exportItem);
            commentItem.addItem(summarizeItem);

            // If the event's document is not the viewer's current one, menu updates are held back
            // until a later open event matches.
            if (AppCore.getInstance().getReaderManager().getDocViewer().getDocument() != doc) {
                pendingUpdate = true;
            } else {
                pendingUpdate = false;
            }

            if (!pendingUpdate) {
                updateMenuState();
            }
        }

        @Override
        public void onDocClosed(DM_Document doc,
                      int result, int dataType) {
            // Closing a document the viewer is not showing only clears the pending flag and leaves
            // the menu in place.
            if (AppCore.getInstance().getReaderManager().getDocViewer().getDocument() != doc) {
                pendingUpdate = false;
            } else {
                MenuManager docMenuMgr = AppCore.getInstance().getReaderManager().getMainFrame().getMenuManager();
                // Items 0, 1 and 2 are removed by id before the group itself is dropped.
                docMenuMgr.removeItem(4, 0);
                docMenuMgr.removeItem(4, 1);
                docMenuMgr.removeItem(4, 2);
                docMenuMgr.removeGroup(4);


                // After this reset, filePath and fileExtension hold null rather than the empty
                // strings that loadModule sets.
                context = null;
                importDialog = null;
                exportDialog = null;
                nameDialog = null;
                warningDialog = null;
                filePath = null;
                exportMode = 0;
                fileExtension = null;
            }
        }

        @Override
        public void onDocOpened(DocumentSettings process) {

        }

        @Override
        public void onDocModified(DM_Document doc) {

        }
    };

    /**
     * Every state change or page change, whatever its values, re-evaluates the buttons unless an
     * update is pending.
     */
    private ReadStateListener readListener = new ReadStateListener() {

        @Override
        public void onStateChanged(int state, int pageIndex) {
            if (!pendingUpdate)
                updateMenuState();
        }

    };

    /**
     * Shows a two-item list; choosing an item closes the list, sets the summary mode and opens the
     * save-folder picker, and from there the flow matches exportAnnots.
     */
    private void summarizeAnnots() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View moreView = inflater.inflate(R.layout._50100_rd_more_comment_sum_list, null, false);
        ListView listview = (ListView) moreView.findViewById(R.id.rd_more_comment_summarize_list);

        // The list holds string resource ids, not text; SummaryAdapter passes each one to
        // setText(int).
        int[] list = new int[]{AppResource.getId(AppResource.R2.string,"rd_more_view_annot_summarize1", R.string.rd_more_view_annot_summarize1),
                AppResource.getId(AppResource.R2.string,"rd_more_view_annot_summarize2", R.string.rd_more_view_annot_summarize2)};
        SummaryAdapter adapter = new SummaryAdapter(context, list);
        listview.setAdapter(adapter);
        summarizeDialog = new BaseSelectView(context);
        summarizeDialog.setTitle(context.getResources()
                        .getString(AppResource.getId(AppResource.R2.string, "rd_more_view_annot_summarize", R.string.rd_more_view_annot_summarize))
        );
        summarizeDialog.setContentView(moreView);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                summarizeDialog.dismiss();
                // Position 0 gives mode 3 and position 1 gives mode 4, both with ".pdf"; any other
                // position keeps the previous mode.
                if ( position == 0) {
                    exportMode = 3;
                    fileExtension = ".pdf";
                } else if ( position == 1) {
                    exportMode = 4;
                    fileExtension = ".pdf";
                }
                String pdfPath = AppCore.getInstance().getReaderManager().getDocViewer().getDocument()
                        .getDocumentInfo().filePath;
                // A document without a file path ends the flow silently, after the list has
                // already been dismissed.
                if (pdfPath == null || "".equals(pdfPath)) {
                    return;
                }
                // The picker starts in the document's folder, or on the SD path when that folder
                // is empty or the document's file is not writable.
                String initPath = AppFileUtil.getFileFolder(pdfPath);
                if ("".equals(initPath)) {
                    initPath = AppFileUtil.getSDPath();
                } else if ("".equals(initPath) || !AppCore.getInstance().getAppFileManager().isWritable(pdfPath)) {
                    initPath = AppFileUtil.getSDPath();
                }

                // Shows visible, readable folders and only ".pdf" files; the test ignores case, so
                // "Report.PDF" is listed.
                FileFilter filter = new FileFilter() {

                    public boolean accept(File pathname) {
                        if (!pathname.isHidden() && pathname.canRead()) {
                            if (pathname.isFile())
                                return pathname.getName().toLowerCase().endsWith(".pdf");

                            return true;
                        }
                        return false;
                    }
                };
                String title = context.getResources().getString(AppResource.getId(AppResource.R2.string,"rd_annot_save_to", R.string.rd_annot_save_to));

                RateDialog.DialogCallback callback = new RateDialog.DialogCallback() {

                    @Override
                    public void onResult(long btType) {
                        // 4L builds a default from the document's base name, for example folder
                        // "/sdcard/Docs", name "report" and ".pdf". The path is then passed
                        // through AppFileUtil.getFileDuplicateName, and the base name of its
                        // result becomes the suggested name.
                        if (btType == 4L) {
                            String defaultName = AppFileUtil.getFileNameWithoutExt(AppCore.getInstance()
                                    .getReaderManager().getDocViewer().getDocument().getDocumentInfo().filePath);
                            filePath = exportDialog.getPath() + "/" + defaultName + fileExtension;
                            defaultName = AppFileUtil.getFileNameWithoutExt(AppFileUtil
                                    .getFileDuplicateName(filePath));
                            filePath = exportDialog.getPath() + "/" + defaultName + fileExtension;
                            // The path has to be read from exportDialog before dismiss, since the
                            // picker's dismiss listener sets exportDialog to null.
                            exportDialog.dismiss();
                            String dailogtitle = context.getResources()
                                    .getString(AppResource.getId(AppResource.R2.string,"rd_more_view_annot_summarize", R.string.rd_more_view_annot_summarize));
                            // The character class passed as mode rejects slashes, backslash,
                            // colon, wildcards, angle brackets, pipe, quote, newline and tab in
                            // the typed name.
                            showNameDialog(context, "[/\\:*?<>|\"\n\t]", dailogtitle, "",
                                    defaultName.trim() + fileExtension, okClickListener, cancelClickListener);
                        } else if (btType == 1L) {
                            exportDialog.dismiss();
                        }
                    }

                    @Override
                    public void onBackClick() {

                    }
                };
                // Uses the same 5L button set as the export and import pickers.
                showSaveFolderDialog(context, initPath, filter, title, 5L, callback);
            }
        });

        summarizeDialog.showDialog(false);
    }

    /**
     * Export flow: picks a save folder, suggests a name, and leaves the write to okClickListener
     * with mode 2 and ".fdf".
     */
    private void exportAnnots() {
        String pdfPath = AppCore.getInstance().getReaderManager().getDocViewer().getDocument()
                .getDocumentInfo().filePath;
        if (pdfPath == null || "".equals(pdfPath)) {
            return;
        }
        // The starting folder follows the same rule as in the summary flow: the document's folder
        // unless it is empty or the document is not writable.
        String initPath = AppFileUtil.getFileFolder(pdfPath);
        if ("".equals(initPath)) {
            initPath = AppFileUtil.getSDPath();
        } else if ("".equals(initPath) || !AppCore.getInstance().getAppFileManager().isWritable(pdfPath)) {
            initPath = AppFileUtil.getSDPath();
        }

        // Besides folders, both ".pdf" and ".fdf" files are shown, ignoring case.
        FileFilter filter = new FileFilter() {

            public boolean accept(File pathname) {
                if (!pathname.isHidden() && pathname.canRead()) {
                    if (pathname.isFile())
                        return pathname.getName().toLowerCase().endsWith(".pdf")||pathname.getName().toLowerCase().endsWith(".fdf");

                    return true;
                }
                return false;
            }
        };
        String title = context.getResources().getString(AppResource.getId(AppResource.R2.string,"rd_annot_save_to", R.string.rd_annot_save_to));
        DialogCallback callback = new DialogCallback() {

            @Override
            public void onResult(long btType) {
                // 4: OK button, 1: cancel button
                if (btType == 4L) {
                    // For example, with document "/sdcard/Docs/report.pdf" and picker folder
                    // "/sdcard/Docs", the first path is "/sdcard/Docs/report.fdf" before it goes
                    // through getFileDuplicateName.
                    String defaultName = AppFileUtil.getFileNameWithoutExt(AppCore
                            .getInstance().getReaderManager().getDocViewer().getDocument()
                            .getDocumentInfo().filePath);
                    filePath = exportDialog.getPath() + "/" + defaultName
                            + fileExtension;
                    defaultName = AppFileUtil.getFileNameWithoutExt(AppFileUtil
                            .getFileDuplicateName(filePath));
                    filePath = exportDialog.getPath() + "/" + defaultName
                            + fileExtension;
                    exportDialog.dismiss();
                    // Same naming step as the summary flow, differing only in the dialog title.
                    String dailogtitle = context.getResources()
                            .getString(AppResource.getId(AppResource.R2.string,"formfiller_export_title", R.string.formfiller_export_title));
                    showNameDialog(context, "[/\\:*?<>|\"\n\t]", dailogtitle,
                            "", defaultName.trim() + fileExtension, okClickListener, cancelClickListener);
                } else if (btType == 1L) {
                    exportDialog.dismiss();
                }
            }

            @Override
            public void onBackClick() {

            }
        };
        showSaveFolderDialog(context, initPath, filter, title, 5L, callback);
    }

    /**
     * Shared by the export and summary flows; it is the name dialog's OK button and reads
     * nameDialog, filePath, fileExtension and exportMode from the fields.
     */
    View.OnClickListener okClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String newName = nameDialog.getInputEditText().getText().toString().trim();
            // An empty name, or one that is only the extension (such as ".fdf"), shows a hint for
            // 2000 ms and keeps the dialog open.
            if (newName == null || "".equals(newName)
                    || fileExtension.equals(newName)) {
                AppCore.getInstance().getHintManager().show(context.getResources()
                        .getString(AppResource.getId(AppResource.R2.string,"rd_annot_inputname_title", R.string.rd_annot_inputname_title)), 2000);
                return;
            }

            // A trailing extension is removed and then added back, so typing "notes" or
            // "notes.fdf" both give ".../notes.fdf".
            if (newName.endsWith(fileExtension)) {
                newName = newName.substring(0, newName.length()
                        - fileExtension.length());
            }

            nameDialog.dismiss();
            // Takes the folder from the previous filePath, so the folder chosen in the picker is
            // kept while only the name changes.
            filePath = AppFileUtil.getFileFolder(filePath) + "/" + newName
                    + fileExtension;
            targetFile = new File(filePath);
            if (targetFile.exists()) {

                // Overwrite, by mode: mode 2 writes straight away; mode 3 deletes the old file
                // first and summarizes only if the delete returns true; mode 4 passes the path on
                // as it is; mode 1 does nothing.
                View.OnClickListener overWriteClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        warningDialog.dismiss();
                        if (exportMode == 2) {
                            exportToFile(filePath);
                        } else if (exportMode == 3) {
                            if (new File(filePath).delete()) {
                                summarizeToFile(filePath, false);
                            }
                        } else if (exportMode == 4) {
                            summarizeToFile(filePath, true);
                        }
                    }
                };

                // Keep both builds a path from getFileDuplicateName and reopens the name dialog
                // with that name, so the new name goes through this listener again, existence
                // check included.
                View.OnClickListener keepBothClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        warningDialog.dismiss();
                        String  duplicatePath= AppFileUtil.getFileDuplicateName(filePath);
                        String newname = AppFileUtil.getFileNameWithoutExt(duplicatePath);
                        filePath =AppFileUtil.getFileFolder(duplicatePath) +"/" +newname +fileExtension;

                        // The title follows the mode; any mode other than 2, 3 or 4 uses the
                        // input-name prompt text.
                        String title;
                        if (exportMode == 2) {
                            title = context.getResources().getString(AppResource.getId(AppResource.R2.string,"formfiller_export_title", R.string.formfiller_export_title));
                        } else if (exportMode == 3 || exportMode == 4) {
                            title = context.getResources().getString(AppResource.getId(AppResource.R2.string,"rd_more_view_annot_summarize", R.string.rd_more_view_annot_summarize));
                        } else {
                            title = context.getResources().getString(AppResource.getId(AppResource.R2.string,"rd_annot_inputname_title", R.string.rd_annot_inputname_title));
                        }
                        showNameDialog(context, "[/\\:*?<>|\"\n\t]", title,
                                "", newname.trim() + fileExtension, okClickListener, cancelClickListener);

                    }
                };


                String title = context.getResources().getString(AppResource.getId(AppResource.R2.string,"rv_emailreview_warningdlg_title", R.string.rv_emailreview_warningdlg_title) );
                String message = context.getResources().getString(AppResource.getId(AppResource.R2.string,"fx_string_filereplace_warning", R.string.fx_string_filereplace_warning));
                // The warning's OK button means overwrite and its Cancel button means keep both.
                showWarningDialog( context, title, message, overWriteClickListener, keepBothClickListener);

            } else {
                // When no file exists yet, it dispatches by mode just like the overwrite path,
                // except that mode 3 needs no delete.
                if (exportMode == 2) {
                    exportToFile(filePath);
                } else if (exportMode == 3) {
                    summarizeToFile(filePath, false);
                } else if (exportMode == 4) {
                    summarizeToFile(filePath, true);
                }
            }
            // Reset right after the existence check and dispatch; the warning-dialog listeners use
            // filePath, not targetFile.
            targetFile = null;
        }
    };

    /**
     * Only closes the name dialog; filePath and the mode keep their values until the next flow
     * overwrites them.
     */
    View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            nameDialog.dismiss();
        }
    };

    /**
     * Stores the picker in exportDialog before showing it, so the callback can read the chosen
     * folder through getPath; dismissing it sets the field back to null.
     */
    private void showSaveFolderDialog(Context context, String rootPath, FileFilter filter, String title, long countLimit, RateDialog.DialogCallback callback) {
        exportDialog = new SelectFileView(context, rootPath);
        exportDialog.setFileFilter(filter);
        exportDialog.setTitle(title);
        exportDialog.setButtons(countLimit);
        exportDialog.setListener(callback);
        exportDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                exportDialog = null;
            }
        });
        exportDialog.showDialog(false);
    }

    // mode holds the characters that are not allowed in the file name
    private void showNameDialog(Context context, String mode, String title,
                   String fileformat, String filename,
                   View.OnClickListener positiveClick, View.OnClickListener negativeClick) {

        // A new dialog is made on each call and replaces the field; okClickListener and
        // cancelClickListener act on whichever dialog the field holds.
        nameDialog = new CommonDialog(context);
        nameDialog.setInputRegex(mode);
        nameDialog.setTitle(title);
        nameDialog.getPromptView().setVisibility(View.GONE);
        nameDialog.getInputEditText().setText(filename);

        // Selects only the base name: for "report.fdf", the selection is 0..6, so typing replaces
        // "report" and leaves ".fdf" in place.
        if (filename.endsWith(fileExtension))
            nameDialog.getInputEditText().setSelection(0,
                    filename.length() - fileExtension.length());
        else
            nameDialog.getInputEditText().selectAll();

        nameDialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                nameDialog = null;
            }
        });
        nameDialog.show();

        // The soft keyboard is requested and the button listeners are attached only after show.
        AppUtil.showSoftInput(nameDialog.getInputEditText());
        nameDialog.getOkButton().setOnClickListener(
                positiveClick);
        nameDialog.getCancelButton().setOnClickListener(negativeClick);
    }

    /**
     * Reuses the input dialog type as a confirmation: the prompt text is shown and the input field
     * is hidden.
     */
    private void showWarningDialog(Context context, String title, String message, View.OnClickListener OKClick, View.OnClickListener CancelClick) {
        warningDialog = new CommonDialog(context);
        warningDialog.setTitle(title);
        warningDialog.getPromptView().setText(message);
        warningDialog.getInputEditText().setVisibility(View.GONE);
        warningDialog.setDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                warningDialog = null;
            }
        });
        warningDialog.show();
        warningDialog.getOkButton().setOnClickListener(OKClick);
        warningDialog.getCancelButton().setOnClickListener(CancelClick);
    }

    /**
     * Writes a comment summary to path by posting event type 1 to "MoreCommentsTool", with the
     * path in data slot 1 and bSummary in slot 2. A spinner stays up until the tool's callback
     * runs.
     */
    private void summarizeToFile(String path, boolean bSummary) {
        final TaggedResultAdapter callback = new TaggedResultAdapter() {
            @Override
            public void onResult(boolean ret, Object p1, Object p2, Object p3) {
                handleResult(ret, (Void) p1, (Void) p2, (Void) p3);
            }

            public void handleResult(boolean ret, Void p1, Void p2, Void p3) {
                if (ret) {
                    AppCore.getInstance().getHintManager().
                            show(context.getResources().getString(AppResource.getId(AppResource.R2.string,"rd_annot_export_successful", R.string.rd_annot_export_successful)),
                                    2000);
                } else
                    AppCore.getInstance().getHintManager().
                            show(context.getResources().getString(AppResource.getId(AppResource.R2.string,"rd_annot_export_failed", R.string.rd_annot_export_failed)),
                                    2000);
            }
        };
        ReaderCore readerManager = AppCore.getInstance().getReaderManager();
        // With no document open, the failure hint is shown at once and no spinner or event is
        // created.
        if (readerManager.getDocViewer().getDocument() == null) {
            callback.onResult(false, null, null, null);
            return;
        }
        // The current tool and the selected annotation are cleared before the event is posted.
        if (readerManager.getToolManager().getCurrentTool() != null) {
            readerManager.getToolManager().setCurrentTool((Tool) null);
        }
        if (readerManager.getDocViewer().getDocument().getCurrentAnnot() != null) {
            readerManager.getDocViewer().getDocument().setCurrentAnnot(null, false);
        }
        // Built only when the field is null, and made non-cancelable so the user cannot dismiss it
        // while the event runs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(readerManager.getMainFrame().getContext());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(context.getResources()
                    .getString(AppResource.getId(AppResource.R2.string, "cloud_foxitcloud_wait", R.string.cloud_foxitcloud_wait)));
            AppCore.getInstance().getDialogManager().showDialog(progressDialog, null);
        }
        MC_CMTSEvent event = new MC_CMTSEvent();
        event.mType = 1;
        // Page index is set to -1 for this event, not to a real page.
        event.mPageIndex = -1;
        event.mDatas.setValue(1, path);
        event.mDatas.setValue(2, bSummary);
        readerManager.getToolManager().postEvent(1, "MoreCommentsTool", event, readerManager.getDocViewer().getDocument(),
                new DM_Event.EventCallback() {
                    @Override
                    public void onEvent(DM_Event doneEvent, boolean success, int errCode, DM_Page page) {
                        // The dialog is dismissed and dropped only if it is still showing;
                        // otherwise the field keeps it and the next run reuses it.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // Only a successful run marks the viewer's current document as modified.
                        if (success) {
                            AppCore.getInstance().getDocumentManager().notifyDocModified(
                                    AppCore.getInstance().getReaderManager().getDocViewer().getDocument());
                        }
                        if (callback != null) {
                            callback.onResult(success, null, null, null);
                        }
                    }
                });
    }

    /**
     * Like showSaveFolderDialog, but it can also show cloud files, and the 4L button starts out
     * disabled.
     */
    private void showImportDialog(Context context, String rootPath, FileFilter filter, boolean bShowCloud, String title, long countLimit, RateDialog.DialogCallback callback) {
        importDialog = new CloudSelectFileView(context, rootPath);
        importDialog.setFileFilter(filter, bShowCloud);
        importDialog.setTitle(title);
        importDialog.setButtons(countLimit);
        importDialog.setButtonEnable(false, 4L);
        importDialog.setListener(callback);
        importDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                importDialog = null;
            }
        });

        importDialog.showDialog(false);
    }

    /**
     * Import flow: picks one existing file with the current extension and hands its path to the
     * IOPortModule, then reports how many items came back.
     */
    private void importAnnots() {
        String pdfPath = AppCore.getInstance().getReaderManager().getDocViewer().getDocument()
                .getDocumentInfo().filePath;
        if (pdfPath == null || "".equals(pdfPath)) {
            return;
        }
        // Unlike export, there is no writability check, and the picker simply starts in the
        // document's folder or on the SD path.
        String initPath = AppFileUtil.getFileFolder(pdfPath);
        if ("".equals(initPath)) {
            initPath = AppFileUtil.getSDPath();
        }

        // Reads fileExtension each time it tests a file, so the import button's ".fdf" is what
        // filters the list.
        FileFilter filter = new FileFilter() {

            public boolean accept(File pathname) {
                if (!pathname.isHidden() && pathname.canRead()) {
                    if (pathname.isFile())
                        return pathname.getName().toLowerCase().endsWith(fileExtension);
                    return true;
                }
                return false;
            }
        };
        String title = context.getResources().getString(AppResource.getId(AppResource.R2.string,"rd_more_view_annot_import", R.string.rd_more_view_annot_import));
        DialogCallback callback = new DialogCallback() {

            @Override
            public void onResult(long btType) {
                if (btType == 4L) {
                    // Only the first selected item is used; its path is read before the dialog is
                    // dismissed, because dismissing it sets importDialog to null.
                    String filePath = ((FileItem) importDialog.getFileItems().get(0)).path;
                    importDialog.dismiss();
                    ((IOP_Module)AppCore.getInstance().getModuleByName("IOPortModule"))
                            .exportFile(
                                    filePath,
                                    new TaggedResultAdapter() {
                                        @Override
                                        public void onResult(boolean ret, Object p1, Object p2, Object p3) {
                                            // p1 carries an Integer count. A count above 0
                                            // refreshes the annotation panel and reports success;
                                            // null or 0 reports that nothing was imported; ret
                                            // false reports failure.
                                            handleResult(ret, (Integer) p1, (Void) p2, (Void) p3);
                                        }

                                        public void handleResult( boolean ret, Integer nResult, Void p2, Void p3){
                                            if (ret) {
                                                if (nResult != null && nResult.intValue() > 0) {
                                                    // The refresh is skipped when no module is
                                                    // registered under "AnnotPanelModule"; the hint is
                                                    // shown either way.
                                                    AnnotPanelModule ap = (AnnotPanelModule) AppCore.getInstance()
                                                            .getModuleByName("AnnotPanelModule");
                                                    if (ap != null)
                                                    {
                                                        ap.refreshAnnotList();
                                                    }
                                                    AppCore.getInstance().getHintManager()
                                                            .show(context.getResources()
                                                                    .getString(AppResource.getId(AppResource.R2.string,"rd_annot_import_successful", R.string.rd_annot_import_successful)));
                                                } else {
                                                    AppCore.getInstance().getHintManager()
                                                            .show(context.getResources()
                                                                    .getString(AppResource.getId(AppResource.R2.string,"rd_annot_import_no", R.string.rd_annot_import_no)));
                                                }

                                            } else
                                                AppCore.getInstance()
                                                        .getHintManager()
                                                        .show(context.getResources()
                                                                .getString(AppResource.getId(AppResource.R2.string,"rd_annot_import_failed",
                                                                        R.string.rd_annot_import_failed)));
                                        }
                                    });
                } else if (btType == 1L) {
                    importDialog.dismiss();
                }
            }

            @Override
            public void onBackClick() {

            }
        };
        showImportDialog(context, initPath, filter, true, title, 5L, callback);
    }

    /**
     * List adapter for the summary choices: each item is a string resource id, getItem returns
     * that id boxed, and getItemId returns the position.
     */
    public class SummaryAdapter extends BaseAdapter {
        private Context context;
        private int[] items;

        public SummaryAdapter(Context context, int[] items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            // A row is inflated and sized only when no recycled view is supplied; recycled rows
            // get their holder back from the tag.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(AppResource.getId(AppResource.R2.layout,"_50100_more_sum_list_item", R.layout._50100_more_sum_list_item),
                        null, false);
                viewHolder.rootLayout = (LinearLayout) view.findViewById(R.id.more_summarize_item_root);
                viewHolder.textView = (TextView) view
                        .findViewById(R.id.more_summarize_item_text);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.rootLayout.getLayoutParams();
                // Tablets and phones use different row heights and horizontal padding; the height
                // from getDimension is cast to int, which drops any fraction.
                if (AppCore.getInstance().getDeviceInfo().isPad()) {
                    params.height = (int) AppCore.getInstance().getApplicationContext().getResources()
                            .getDimension(AppResource.getId(AppResource.R2.dimen, "ux_list_item_height_1l_pad", R.dimen.ux_list_item_height_1l_pad));
                    viewHolder.rootLayout.setPadding(context.getResources()
                                    .getDimensionPixelSize(AppResource.getId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad)),
                            0, context.getResources().getDimensionPixelSize(AppResource.getId(AppResource.R2.dimen, "ux_horz_right_margin_pad", R.dimen.ux_horz_right_margin_pad)),0);
                } else {
                    params.height = (int) AppCore.getInstance().getApplicationContext().getResources()
                            .getDimension(AppResource.getId(AppResource.R2.dimen, "ux_list_item_height_1l_phone", R.dimen.ux_list_item_height_1l_phone));
                    viewHolder.rootLayout.setPadding(context.getResources()
                                    .getDimensionPixelSize(AppResource.getId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone)),
                            0, context.getResources().getDimensionPixelSize(AppResource.getId(AppResource.R2.dimen, "ux_horz_right_margin_phone", R.dimen.ux_horz_right_margin_phone)),0);
                }
                viewHolder.rootLayout.setLayoutParams(params);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // items holds resource ids, so setText(int) loads the string from resources.
            viewHolder.textView.setText(items[position]);
            return view;
        }

        private class ViewHolder {
            private LinearLayout rootLayout;
            private TextView textView;
        }
    }

    /**
     * Passes the path to the IOPortModule's importFile and shows a success or failure hint for
     * 2000 ms, depending on ret.
     */
    private void exportToFile(String path) {
        ((IOP_Module)AppCore.getInstance().getModuleByName("IOPortModule")).importFile(
                path,
                new TaggedResultAdapter() {
                    @Override
                    public void onResult(boolean ret, Object p1, Object p2, Object p3) {
                        handleResult(ret, (Void) p1, (Void) p2, (Void) p3);
                    }

                    public void handleResult( boolean ret, Void p1, Void p2, Void p3) {
                        if (ret) {
                            AppCore.getInstance().getHintManager().
                                    show(context.getResources().getString(AppResource.getId(AppResource.R2.string,"rd_annot_export_successful", R.string.rd_annot_export_successful)),
                                            2000);
                        } else
                            AppCore.getInstance().getHintManager().
                                    show(context.getResources().getString(AppResource.getId(AppResource.R2.string,"rd_annot_export_failed", R.string.rd_annot_export_failed)),
                                            2000);
                    }
                }
        );
    }

    @Override
    public String getName() {
        return "MoreComments";
    }

}
