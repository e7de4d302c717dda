/*
 * Feeds a list view of file attachments. setData supplies two source lists, and adjustSelection
 * merges them into the shown list, annotItems first and then attachItems. getView binds each row
 * and wires its buttons. Only one row at a time shows its action strip: selectedPos tracks which
 * row, and each click that changes it calls notifyDataSetChanged so the rows rebind. The comment,
 * save and delete actions pass their work to the module registered as "FileAttachmentAnnot" and
 * react through its callbacks, and a removed document-level attachment is reported through
 * AttachmentListener. saveAttachment writes an item under a base path, first checking that the
 * resolved path stays inside it, and then opens the file.
 */
package com.ralderia.read.panel.attachment;

import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.annot.fileattachment.FAT_Annot;
import com.ralderia.annot.fileattachment.FileAttachmentAnnotModule;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.FileOpenUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.module.sharedreview.ShareReviewModule;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.selectfile.FileNameDialog;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AttachmentAdapter extends BaseAdapter {
    private Context context;
    /**
     * Source lists from setData. visibleItems is rebuilt from them only in adjustSelection, so
     * setData alone changes nothing that is shown.
     */
    private ArrayList<AttachmentItem> attachItems;
    private ArrayList<AttachmentItem> annotItems;
    /**
     * The rows actually shown: annotItems followed by attachItems. The positions passed to
     * getView, deselect and saveAttachment index this list.
     */
    private ArrayList<AttachmentItem> visibleItems = new ArrayList<AttachmentItem>();
    private AttachmentListener listener;
    /**
     * Position in visibleItems of the row whose action strip is open, or -1 for none. It keeps the
     * int default of 0 until clear() or a click sets it.
     */
    private int selectedPos;

    /**
     * dateFormat renders dates for display, and compactDateFormat parses 14-character modification
     * stamps before dateFormat reformats them.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    public AttachmentAdapter(Context context, AttachmentListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Only stores the lists. Call adjustSelection afterwards to rebuild visibleItems; that method
     * reads both lists, so both must be non-null.
     */
    public void setData(ArrayList<AttachmentItem> annotItems, ArrayList<AttachmentItem> attachItems) {
        this.annotItems = annotItems;
        this.attachItems = attachItems;
    }

    /**
     * Empties the shown rows and drops the selection but keeps the source lists, so a later
     * adjustSelection refills from them.
     */
    public void clear() {
        visibleItems.clear();
        selectedPos = -1;
    }

    /**
     * Shifts selectedPos after an item is inserted (mode 0) or removed (mode 1) at index, then
     * rebuilds visibleItems and reopens the selected row's strip. Example with selectedPos 3:
     * inserting at 1 or 3 gives 4; removing at 1 gives 2; removing at 3 or 5 gives -1. Any other
     * mode leaves selectedPos as it is and only rebuilds the list.
     */
    public void adjustSelection(int mode, int index) {
        if (mode == 0) {
            if (index <= selectedPos) {
                selectedPos++;
            }
        }
        else if (mode == 1) {
            if (index < selectedPos) {
                selectedPos--;
            } else {
                selectedPos = -1;
            }
        }
        visibleItems.clear();
        visibleItems.addAll(annotItems);
        visibleItems.addAll(annotItems.size(), attachItems);
        // Marks the item now at selectedPos so getView shows its strip. selectedPos must be below
        // visibleItems.size() when this runs.
        if (selectedPos >=0 && visibleItems.size()>0) {
            ((AttachmentItem)visibleItems.get(selectedPos)).moreVisible = true;
        }
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions yield null rather than an exception.
        if (position >= visibleItems.size() || position < 0) {
            return null;
        }

        return visibleItems.get(position);
    }

    /**
     * The position doubles as the id, so ids change when items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;
        // New rows inflate the layout, cache their child views in a ViewHolder stored as the view
        // tag, and size themselves for tablet or phone. Recycled rows reuse the holder and skip
        // all of this.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = View.inflate(context, R.layout._50200_panel_attachment_item, null);
            viewHolder.pageLayout = (LinearLayout) view.findViewById(R.id.rv_panel_attachment_item_page_layout);
            viewHolder.pageText = (TextView) view.findViewById(R.id.rv_panel_attachment_item_page_tv);
            viewHolder.pageCountText = (TextView) view.findViewById(R.id.rv_panel_attachment_item_page_count_tv);

            viewHolder.rootLayout = (RelativeLayout) view.findViewById(R.id.rd_panel_attachment_rl_main);
            viewHolder.mainLayout = (LinearLayout) view.findViewById(R.id.rv_panel_attachment_item_main_layout);
            viewHolder.iconView = (ImageView) view.findViewById(R.id.rv_panel_attachment_item_icon_iv);
            viewHolder.fileNameText = (TextView) view.findViewById(R.id.rv_panel_attachment_item_filename_tv);
            viewHolder.dateText = (TextView) view.findViewById(R.id.rv_panel_attachment_item_date_tv);
            viewHolder.sizeText = (TextView) view.findViewById(R.id.rv_panel_attachment_item_size_tv);
            viewHolder.moreIcon = (ImageView) view.findViewById(R.id.rd_panel_attachment_item_more);
            viewHolder.contentsText = (TextView) view.findViewById(R.id.rv_panel_attachment_item_contents_tv);
            viewHolder.moreView = (LinearLayout) view.findViewById(R.id.rd_attachment_item_moreview);
            viewHolder.saveButton = (LinearLayout) view.findViewById(R.id.rd_annot_item_ll_save);
            viewHolder.commentButton = (LinearLayout) view.findViewById(R.id.rd_attachment_item_ll_comment);
            viewHolder.deleteButton = (LinearLayout) view.findViewById(R.id.rd_attachment_item_ll_delete);

            LinearLayout.LayoutParams rllp = null;
            RelativeLayout.LayoutParams llp = null;
            LinearLayout.LayoutParams llp1 = null;
            rllp = (LinearLayout.LayoutParams) viewHolder.rootLayout.getLayoutParams();
            llp = (RelativeLayout.LayoutParams) viewHolder.mainLayout.getLayoutParams();
            llp1 = (LinearLayout.LayoutParams) viewHolder.contentsText.getLayoutParams();
            // The tablet and phone branches differ only in which dimension resources they read:
            // row height, the side padding of the page header, the main layout's left margin, the
            // contents text's right margin and the more icon's right padding.
            if ((AppCore.getInstance().getDisplay().isPad()) == true) {
                rllp.height = (int) context.getResources().getDimension(
                        AppResource.getResourceId(AppResource.R2.dimen, "ux_list_item_height_2l_pad",
                                R.dimen.ux_list_item_height_2l_pad));

                int left  = (int) context.getResources().getDimension(AppResource.getResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad",  R.dimen.ux_horz_left_margin_pad));
                int right = (int) context.getResources().getDimension(AppResource.getResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad",  R.dimen.ux_horz_left_margin_pad));
                viewHolder.pageLayout.setPadding(left, viewHolder.pageLayout.getPaddingTop(), right, viewHolder.pageLayout.getPaddingBottom());
                llp.leftMargin = left;
                llp1.rightMargin = right;

                right = (int) context.getResources().getDimension(AppResource.getResourceId(AppResource.R2.dimen, "ux_horz_right_margin_pad",    R.dimen.ux_horz_right_margin_pad));
                viewHolder.moreIcon.setPadding(viewHolder.moreIcon.getPaddingLeft(), viewHolder.moreIcon.getPaddingTop(), right, viewHolder.moreIcon.getPaddingBottom());
            } else {
                rllp.height = (int) context.getResources().getDimension(
                        AppResource.getResourceId(AppResource.R2.dimen, "ux_list_item_height_2l_phone",
                                R.dimen.ux_list_item_height_2l_phone));

                int left  = (int) context.getResources().getDimension(AppResource.getResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone",  R.dimen.ux_horz_left_margin_phone));
                int right = (int) context.getResources().getDimension(AppResource.getResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone",  R.dimen.ux_horz_left_margin_phone));
                viewHolder.pageLayout.setPadding(left, viewHolder.pageLayout.getPaddingTop(), right, viewHolder.pageLayout.getPaddingBottom());
                llp.leftMargin = left;
                llp1.rightMargin = right;

                right = (int) context.getResources().getDimension(AppResource.getResourceId(AppResource.R2.dimen, "ux_horz_right_margin_phone",    R.dimen.ux_horz_right_margin_phone));
                viewHolder.moreIcon.setPadding(viewHolder.moreIcon.getPaddingLeft(), viewHolder.moreIcon.getPaddingTop(), right, viewHolder.moreIcon.getPaddingBottom());
            }
            // The edited layout params are set back on the views so the new sizes take effect.
            viewHolder.rootLayout.setLayoutParams(rllp);
            viewHolder.mainLayout.setLayoutParams(llp);
            viewHolder.contentsText.setLayoutParams(llp1);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        AttachmentItem attachmentItem = visibleItems.get(position);
        // Items flagged isAnnotItem get a header. Page annotations show the page label with the
        // 0-based pageIndex plus one, so index 0 shows 1. Other items show a plain attachment
        // label with the count hidden.
        if (attachmentItem.isAnnotItem == true) {
            if (attachmentItem.isPageAnnot == true) {
                viewHolder.pageText.setText(R.string.rv_panel_annot_item_pagenum);
                viewHolder.pageCountText.setVisibility(View.VISIBLE);
                viewHolder.pageCountText.setText(String.valueOf(attachmentItem.pageIndex + 1));
            } else {
                viewHolder.pageText.setText(R.string.rv_panel_attachment_label);
                viewHolder.pageCountText.setVisibility(View.GONE);
            }
            viewHolder.pageLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.pageLayout.setVisibility(View.GONE);
        }

        viewHolder.iconView.setImageResource(getIconRes(attachmentItem.fileName));
        viewHolder.fileNameText.setText(attachmentItem.fileName);
        // A 14-character modification value is read as yyyyMMddHHmmss and shown as yyyy-MM-dd
        // HH:mm:ss. Any other value goes through the PDF date parser. A failure in either path
        // leaves the date blank. modification must be non-null here.
        if (attachmentItem.modification.length() == 14) {
            try {
                viewHolder.dateText.setText(dateFormat.format(compactDateFormat.parse(attachmentItem.modification)));
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(getClass()) + e.getMessage());
                e.printStackTrace();
                viewHolder.dateText.setText("");
            }
        } else {
            Date date = PdfUtil.parsePdfDate(attachmentItem.modification);
            if (date == null) {
                viewHolder.dateText.setText("");
            } else {
                viewHolder.dateText.setText(dateFormat.format(date));
            }
        }
        viewHolder.sizeText.setText(formatSize(attachmentItem.fileSize));
        viewHolder.contentsText.setText(attachmentItem.contents);
        // Contents text is hidden when empty, which needs contents to be a non-null string, as
        // AttachmentItem guarantees.
        if (attachmentItem.contents.length() > 0) {
            viewHolder.contentsText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.contentsText.setVisibility(View.GONE);
        }

        // Rows are recycled, so the strip's visibility is set both ways from the item's flag
        // rather than left over from an earlier binding.
        if (attachmentItem.moreVisible == true) {
            viewHolder.moreView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.moreView.setVisibility(View.GONE);
        }
        // Final copies for the click listeners. The document is looked up once per bind and
        // captured.
        final AttachmentItem item = attachmentItem;
        final ViewHolder holder = viewHolder;
        final DM_Document document = AppCore.getInstance().getReadModule().getReaderView().getDocument();
        viewHolder.moreIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty userId is filled in lazily from the share review module, using the
                // annotation name, before the author check reads it.
                if (item.userId.length() < 1)
                {
                    ShareReviewModule shareReviewModule = (ShareReviewModule) AppCore.getInstance().findModule("ShareReviewModule");
                    item.userId = shareReviewModule.getUserName(item.annotName);
                }

                // Comment and delete are only offered for attachments the user may change
                if (document.canModifyFile() && !PdfUtil.isAnnotFromOtherAuthor(document, item.author, item.userId, item.annotName))
                {
                    holder.commentButton.setVisibility(View.VISIBLE);
                    holder.deleteButton.setVisibility(View.VISIBLE);
                } else
                {
                    holder.commentButton.setVisibility(View.GONE);
                    holder.deleteButton.setVisibility(View.GONE);
                }
                // Clears the previously open row's flag, then opens this one. notifyDataSetChanged
                // rebinds the rows so only the new row shows its strip.
                if (selectedPos != -1) {
                    visibleItems.get(selectedPos).moreVisible = false;
                }
                selectedPos = position;
                item.moreVisible = true;
                holder.moreView.setVisibility(View.VISIBLE);
                notifyDataSetChanged();

            }
        });

        viewHolder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Editing closes the strip and clears the selection before the dialog opens.
            item.moreVisible = false;
            selectedPos = -1;
            final ReaderCore readerCore = AppCore.getInstance().getReadModule();
            final CommonDialog dialog = new CommonDialog(readerCore.getHost().getActivity());
            dialog.getPromptView().setVisibility(View.GONE);
            dialog.getEditText().setText(item.contents);
            CharSequence text = dialog.getEditText().getText();

            // Places the cursor after the existing text when the edit field holds spannable text.
            if (text instanceof Spannable)
            {
                Spannable spText = (Spannable) text;
                Selection.setSelection(spText, text.length());
            }
            dialog.setTitle(readerCore.getHost().getActivity().getString(R.string.rv_panel_edit_desc));
            dialog.getCancelButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });
            dialog.getOkButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    // The new text is stored on the item and shown at once. For shared review
                    // files, shareChanged stays true until the module's callback runs, whatever
                    // success flag it reports.
                    item.contents = dialog.getEditText().getText().toString();
                    notifyDataSetChanged();
                    if (document.isShareReviewFile()) {
                        item.shareChanged = true;
                    }
                    // The module writes the edited item back as an annotation. Only
                    // onAttachmentAdded does any work in the callback.
                    FileAttachmentAnnotModule module = (FileAttachmentAnnotModule) AppCore.getInstance().findModule("FileAttachmentAnnot");
                    module.createAnnotForItem(item, new AttachmentPanel.AttachmentCallback() {
                        @Override
                        public void onAttachmentAdded(boolean success, DM_Annot dmAnnot, String addToNM) {
                            item.shareChanged = false;
                        }

                        @Override
                        public void onAttachmentsLoaded(ArrayList<ArrayList<String>> alldms) {

                        }
                    });
                }
            });

            dialog.show();
            }
        });

        viewHolder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the item again from visibleItems at this row's position, then closes the
                // strip before asking for a target name.
                final AttachmentItem item = visibleItems.get(position);
                item.moreVisible = false;
                selectedPos = -1;
                notifyDataSetChanged();
                final ReaderCore readerCore = AppCore.getInstance().getReadModule();
                // The suffix is the text after the last dot. With no dot, lastIndexOf gives -1, so
                // the whole name is used: "notes" gives "notes".
                String suffix = item.fileName.substring(item.fileName.lastIndexOf('.') + 1);
                FileNameDialog dialog = new FileNameDialog(readerCore.getHost().getActivity(), item.fileName, suffix, new FileNameDialog.SaveAsDialogListener() {
                    @Override
                    public void onOkClick(String destFilePath) {
                        FileAttachmentAnnotModule module = (FileAttachmentAnnotModule)AppCore.getInstance().findModule("FileAttachmentAnnot");
                        // No callback is passed, so the outcome of writing to destFilePath is not
                        // reported here.
                        module.createAnnotWithText(destFilePath, item, null);
                    }

                    @Override
                    public void onCancelClick() {

                    }
                });

                dialog.show();
            }
        });

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                visibleItems.get(position).moreVisible = false;
                final AttachmentItem item = visibleItems.get(position);
                final AppModule module = AppCore.getInstance().findModule("FileAttachmentAnnot");
                if (module != null) {
                    // Page annotations are removed by way of their page. Document-level
                    // attachments are removed by rebuilding an annotation from the item's fields.
                    if (item.isPageAnnot) {
                        AppCore.getInstance().getReadModule().getReaderView().getDocument().getPage(item.pageIndex, new TaggedResultListener() {
                            public void onPageResult(boolean bSuccess, DM_Page page, Void resultTime, Void flags) {
                                if (bSuccess) {
                                    // The page arrives asynchronously. It is retained while the
                                    // annotation is looked up by name and passed to refreshAnnot,
                                    // and then released.
                                    page.retain();
                                    DM_Annot curAnnot = page.getAnnot(item.annotName);
                                    ((FileAttachmentAnnotModule) module).refreshAnnot(curAnnot, null);
                                    page.release();
                                }
                            }

                            @Override
                            public void onResult(boolean bSuccess, Object data, Object nextPageSN, Object op) {
                                // The generic callback forwards to onPageResult, casting data to
                                // the page.
                                onPageResult(bSuccess, (DM_Page) data, (Void) nextPageSN, (Void) op);
                            }

                            @Override
                            public void setTag(long tag) {
                            }
                        });
                    }
                    else {
                        // A new FAT_Annot with no page is filled from the item so the module can
                        // identify the attachment. On success, the listener gets the file name
                        // from the annotation returned in the callback.
                        FAT_Annot annot = new FAT_Annot(null, "FileAttachment");
                        annot.setFileName(item.fileName);
                        annot.setPath(item.path);
                        annot.setModification(item.modification);
                        annot.setContents(item.contents);
                        annot.setFileSize(item.fileSize);
                        ((FileAttachmentAnnotModule) module).attachAnnotListener(annot, new AttachmentPanel.AttachmentCallback() {
                            @Override
                            public void onAttachmentAdded(boolean success, DM_Annot dmAnnot, String addToNM) {
                                if (success) {
                                    listener.onFileRemoved(((FAT_Annot) dmAnnot).getFileName());
                                }
                            }

                            @Override
                            public void onAttachmentsLoaded(ArrayList<ArrayList<String>> alldms) {

                            }
                        });
                    }
                }
            }
        });

        return view;
    }

    /**
     * Maps the lower-cased text after the last dot to an icon: "Scan.JPG" gives jpg. A null name,
     * or an unlisted extension such as "docx", gets the generic icon.
     */
    private int getIconRes(String fileName) {
        String extension = "";
        if (fileName != null)
        {
            extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        }

        if ("pdf".equals(extension)) {
            return R.drawable._30500_fb_file_pdf;
        } else if ("ofd".equals(extension)) {
            return R.drawable._30800_fb_file_ofd;
        } else if ("ppdf".equals(extension)) {
            return R.drawable._30500_fb_file_ppdf;
        } else if ("png".equals(extension)) {
            return R.drawable._30500_fb_file_png;
        } else if ("jpg".equals(extension)) {
            return R.drawable._30500_fb_file_jpg;
        } else if ("doc".equals(extension)) {
            return R.drawable._30500_fb_file_doc;
        } else if ("txt".equals(extension)) {
            return R.drawable._30500_fb_file_txt;
        } else if ("xls".equals(extension)) {
            return R.drawable._30500_fb_file_xls;
        } else if ("ppt".equals(extension)) {
            return R.drawable._30500_fb_file_ppt;
        } else {
            return R.drawable._30500_fb_file_other;
        }
    }

    /**
     * Child views of one row, kept as the row's tag so rebinding can skip findViewById.
     */
    private class ViewHolder {
        public LinearLayout pageLayout;
        public TextView pageText;
        public TextView pageCountText;
        public RelativeLayout rootLayout;
        public LinearLayout mainLayout;
        public ImageView iconView;
        public TextView fileNameText;
        public TextView sizeText;
        public TextView dateText;
        public ImageView moreIcon;
        public TextView contentsText;
        public LinearLayout moreView;
        public LinearLayout saveButton;
        public LinearLayout commentButton;
        public LinearLayout deleteButton;
    }

    /**
     * Tells the owner that a document-level attachment was removed, passing its file name.
     */
    public interface AttachmentListener {
        void onFileRemoved(String file);
    }

    /**
     * Closes the strip at pos, clears the selection and rebinds. pos must be a valid index in
     * visibleItems.
     */
    public void deselect(int pos) {
        visibleItems.get(pos).moreVisible = false;
        selectedPos = -1;
        notifyDataSetChanged();
    }

    /**
     * -1 means no row has its strip open.
     */
    public int getSelectedPos() {
        return selectedPos;
    }

    /**
     * The base path that saveAttachment writes under is the value of the module's getAnnotType.
     */
    private String getSavePath() {
        FileAttachmentAnnotModule mFileAttachmentAnnotModule = (FileAttachmentAnnotModule) AppCore.getInstance().findModule("FileAttachmentAnnot");
        return mFileAttachmentAnnotModule.getAnnotType();
    }

    /**
     * Writes the item at pos to a file under the base path, then opens it. Page annotations go in
     * a subfolder named by annotName: with base B and name N, the file is B + N + "/" + fileName.
     * Nothing happens if that path would resolve outside the base.
     */
    public void saveAttachment(int pos) {
        final AttachmentItem item = visibleItems.get(pos);

        final AppModule module = AppCore.getInstance().findModule("FileAttachmentAnnot");
        String base = getSavePath();
        String path = base;

        if (item.isPageAnnot) {
            path = path + item.annotName + "/";
        }
        if (!isInsideFolder(base, path + item.fileName)) {
            return;
        }
        File parent = new File(path);
        // mkdirs creates the folder chain if needed. Its result is not checked, and the module
        // call runs regardless.
        parent.mkdirs();
        path = path + item.fileName;
        final String savePath = path;
        ((FileAttachmentAnnotModule)module).createAnnotWithText(path, item, new AttachmentPanel.AttachmentCallback() {
            @Override
            public void onAttachmentAdded(boolean success, DM_Annot dmAnnot, String addToNM) {
                if (success) {
                    // The item records the saved path only on success.
                    item.path = savePath;
                    AppLog.debug("hanmei", "FAT save attachemt return Success. " + savePath);
                    String extension = item.fileName.substring(item.fileName.lastIndexOf('.') + 1).toLowerCase();
                    // PDF, OFD and PPDF files are handed to the module as DocumentSettings. These
                    // use the saved path as display name, a random UUID as filePath, and page set
                    // to 1, 3 or 2 respectively. Any other file type is opened with FileOpenUtil.
                    if ("pdf".equals(extension) || "ofd".equals(extension) || "ppdf".equals(extension)) {
                        DocumentSettings ds = new DocumentSettings();
                        ds.displayName = savePath;
                        ds.filePath = PdfUtil.randomUuid("");
                        ds.encrypted = false;

                        if ("pdf".equals(extension)) {
                            ds.page = 1;
                        } else if ("ofd".equals(extension)) {
                            ds.page = 3;
                        } else {
                            ds.page = 2;
                        }

                        ((FileAttachmentAnnotModule) module).setDocumentSettings(ds);
                    } else {
                        Context c = AppCore.getInstance().getReadModule().getHost().getActivity();
                        FileOpenUtil.openFile(c, savePath);
                    }

                }
            }

            @Override
            public void onAttachmentsLoaded(ArrayList<ArrayList<String>> alldms) {

            }
        });
    }

    /**
     * Resolves both paths canonically, which removes ".." parts and follows links, then requires
     * the target to start with the base plus a separator. So base /a/b accepts /a/b/x but rejects
     * /a/bc/x and /a/b itself. An IOException counts as outside.
     */
    private static boolean isInsideFolder(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Picks B, KB or M in steps of 1024 and prints whole values without decimals: 512 gives 512B,
     * 2048 gives 2KB, 1536 gives 1.50KB, and 3145728 gives 3M. String.format uses the default
     * locale, so the decimal mark can vary.
     */
    private String formatSize(int size) {
        float tmp;
        String output;
        if (size < 1024) {
            output = String.valueOf(size) + "B";
        } else if (size < (1024 * 1024)) {
            tmp = (float)size / 1024f;
            if ((size % 1024) == 0) {
                output = String.valueOf((int)tmp) + "KB";
            } else {
                output = String.format("%.2f", tmp) + "KB";
            }

            AppLog.debug("hanmei", "size: " + size + ", tmp" + tmp);
        } else {
            tmp = (float)size / (1024f * 1024f);
            if ((size % (1024 * 1024)) == 0) {
                 output = String.valueOf((int)tmp) + "M";
            } else {
                output = String.format("%.2f", tmp) + "M";
            }
        }
        return output;
    }
}
