/*
 * Lets a user attach a file from device storage to a PDF as a file-attachment annotation, either
 * by tapping a page or from the attachment panel. A page tap (onTouchEvent) or pickFileAttachment
 * opens a file picker through showFilePicker, which checks the chosen file against a size cap. For
 * a page tap it then calls createAttachmentAt with an icon rectangle at the touch point; from the
 * panel it calls insertFileAttachment, which has no page or rectangle. Both build a FAT_Annot and
 * an FAT_AddUndoItem wrapped in FAT_AddEvent and pass them to the tool manager's addAnnot. The
 * fields filePath, fileName and the style from setStyle are shared state that the picker and
 * setStyle must fill before the add methods read them.
 */
package com.ralderia.annot.fileattachment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReaderCore;
import com.ralderia.read.panel.attachment.AttachmentItem;
import com.ralderia.read.panel.attachment.AttachmentPanel;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.dialog.base.RateDialog.DialogCallback;
import com.ralderia.view.selectfile.CloudSelectFileView;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class FileAttachmentTool implements Tool {
    private Context context;
    private ReaderCore reader;
    /**
     * Kept so that a touch made while the dialog is showing does not open a second one; a new
     * dialog replaces it each time the picker opens.
     */
    private CloudSelectFileView fileBrowser;
    /**
     * Set on every picker open to one of the two limits below, and read later by the result
     * listener when the file is chosen.
     */
    private int maxFileSize;
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes.
     */
    private final int smallFileSizeLimit = 10 * 1024 * 1024;
    /**
     * 500 × 1024 × 1024 = 524,288,000 bytes, which still fits in an int.
     */
    private final int largeFileSizeLimit = 500 * 1024 * 1024;
    /**
     * Stored as setStyle gives it; createAttachmentAt swaps its red and blue channels before use,
     * and stays 0 if setStyle is never called.
     */
    private int color;
    private int opacity;
    /**
     * Overwritten by each pick and read afterwards by insertFileAttachment or createAttachmentAt.
     */
    private String filePath;
    /**
     * Only the panel route sets this, possibly with -Copy suffixes added; the page route takes the
     * name from File.getName instead.
     */
    private String fileName;
    private int iconType;
    protected ArrayList<Integer> displayIconIds = new ArrayList();
    protected String displayText;
    /**
     * Gives fourteen digits running from year down to second, then a dot and a zone offset such as
     * +0100; the callers prefix the result with "D:".
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.Z");

    /**
     * Reads the reader module and the app context from the AppCore singleton, so AppCore must be
     * set up before this tool is built.
     */
    public FileAttachmentTool() {
        this.reader = AppCore.getInstance().getReadModule();
        this.context = AppCore.getInstance().getAppContext();
        this.displayText = AppResource.getAppStringRes("fx_string_fileattachment", R.string.fx_string_fileattachment);
        this.displayIconIds.add(AppResource.resolveResourceId(AppResource.R2.drawable, "_50200_annot_tool_prompt_fileattachment", R.drawable._50200_annot_tool_prompt_fileattachment));
    }

    @Override
    public String getDisplayName() {
        return this.displayText;
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return this.displayIconIds;
    }

    @Override
    public String getName() {
        return "FileAttachmentTool";
    }

    @Override
    public int correspondingReadState() {
        return 0;
    }

    @Override
    public void onActivate() {
    }

    @Override
    public void onDeactivate() {
    }

    @Override
    public void onDraw(DocView docView, Canvas canvas) {
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
    }

    @Override
    public boolean onTouchEvent(DocView docView, MotionEvent motionEvent, MotionEvent motionEvent1, int action, PointF point) {
        return false;
    }

    /**
     * Returns true for every page touch but acts only on action 0, the value of
     * MotionEvent.ACTION_DOWN. On a damaged page it shows a toast and turns the tool off;
     * otherwise it adjusts the touch point and opens the picker. The caller's PointF is changed in
     * place.
     */
    @Override
    public boolean onTouchEvent(final PageView pageView, MotionEvent motionEvent, MotionEvent motionEvent1, int action, PointF point) {
        if (pageView.getPage().isDamaged() && action == 0) {
            AppUtil.showDocumentDamagedToast(this.context);
            AppCore.getInstance().getReadModule().getToolManager().setTool((Tool)null);
            return true;
        } else {

            if (action == 0) {
                pageView.isPointOnPage(point);
                // The rectangle is in the view's own coordinates, starting at 0,0 and sized to the
                // view.
                RectF pageRect = new RectF(0, 0, pageView.getWidth(), pageView.getHeight());
                pageView.intersectsView(pageRect);
                AppLog.debug("mkoval", "FAT touch add: (x,y) : " + point.x + " " + point.y + "(pageRect)  " + pageRect.left + " " +pageRect.top + " " + pageRect.right + " " + pageRect.bottom);
                // Keep the 20 x 24 icon inside the page bounds.
                if (point.x < pageRect.left) {
                    point.x = pageRect.left;
                }
                // For example, with a view width of 600, x 595 becomes 580, so the 20-wide icon
                // ends at the right edge.
                if (point.x > pageRect.right - 20) {
                    point.x = pageRect.right - 20;
                }
                if (point.y < 24) {
                    point.y = 24;
                }
                if (point.y > pageRect.top) {
                    point.y = pageRect.top;
                }
                AppLog.debug("mkoval", "FAT touch add -> ( x, y)" + point.x + " " + point.y);
                // fromPanel is false, so the picker result takes the createAttachmentAt route and
                // the null item list and callback are never read.
                showFilePicker(pageView, point, false, null, null);
            }

            return true;
        }
    }

    /**
     * Acts only while this tool is the current one. keyCode 4 is KeyEvent.KEYCODE_BACK; returning
     * true marks the key as consumed after the tool is cleared.
     */
    public boolean handleBackKey(int keyCode, KeyEvent keyEvent) {
        if (AppCore.getInstance().getReadModule().getToolManager().getTool() == this && keyCode == 4) {
            AppCore.getInstance().getReadModule().getToolManager().setTool((Tool)null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The values take effect for the next createAttachmentAt only; addAnnotFromProps takes its
     * color and icon from the properties instead.
     */
    public void setStyle(int color, int opacity, int iconType) {
        this.color = color;
        this.opacity = opacity;
        this.iconType = iconType;
    }

    public boolean isNotActive() {
        return AppCore.getInstance().getReadModule().getToolManager().getTool() != this;
    }

    /**
     * Panel route: builds an annotation with no page, no rectangle, color 0 and icon type -1,
     * named with the possibly renamed fileName. The success flag from addAnnot goes straight to
     * the panel callback together with the item.
     */
    private void insertFileAttachment(final AttachmentPanel.AttachmentCallback callback) {
        final FAT_Annot item = new FAT_Annot(null, "FileAttachment", (DM_RectF)null, 0, -1);
        File open = new File(this.filePath);
        item.setContents(this.fileName);
        item.setPath(this.filePath);
        item.setFileName(this.fileName);
        // File.length() returns a long; the picker has already rejected files over at most 500
        // MiB, so the int cast keeps the value.
        item.setFileSize((int)open.length());
        Calendar instance = Calendar.getInstance();
        long lastModified = open.lastModified();
        instance.setTimeInMillis(lastModified);
        // lastModified is in epoch milliseconds, and DateFormat.format accepts it as a Number.
        item.setModification("D:" + this.dateFormat.format(lastModified));
        FAT_AddUndoItem undoItem = new FAT_AddUndoItem();
        undoItem.setCurrentValue(item);
        undoItem.mPath = item.getPath();
        undoItem.mFileName = item.getFileName();
        undoItem.mIconType = item.getIconType();
        FAT_AddEvent event = new FAT_AddEvent(undoItem);
        final DM_Document document = AppCore.getInstance().getReadModule().getReaderView().getDocument();
        this.reader.getToolManager().addAnnot(2, "FileAttachment", event, document, new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event dmEvent, boolean success, int code, DM_Page page) {
                callback.onAttachmentAdded(success, item, null);
            }
        });
    }

    /**
     * Page route: builds an annotation on the touched page using the style from setStyle, a fresh
     * random name, the document's author, and one current PDF date used for both creation and
     * modification, plus the picked file's metadata.
     */
    private void createAttachmentAt(final PageView pageView, final RectF rect, final DM_Event.EventCallback callback) {
        final DM_Page mDmPage = pageView.getPage();
        // The page is retained for the length of this method and released at its end; the callback
        // retains and releases its own page reference separately.
        mDmPage.retain();
        final FAT_Annot item = new FAT_Annot(mDmPage, "FileAttachment", new DM_RectF(rect.left, rect.top, rect.right, rect.bottom), PdfUtil.swapRedBlueChannels(this.color), this.iconType);
        final String currentAuthor = AnnotationUtil.getAuthorName(AppCore.getInstance().getReadModule().getReaderView().getDocument());
        final String modTimeStr = PdfUtil.currentPdfDate();
        final String uuidStr = PdfUtil.randomUuid(null);
        final File open = new File(this.filePath);
        item.setNM(uuidStr);
        item.setSubject("FileAttachment");
        item.setFlags(4);
        item.setAuthor(currentAuthor);
        item.setContents(open.getName());
        item.setModifiedDate(modTimeStr);
        item.setCreationDate(modTimeStr);

        item.setOpacity(this.opacity);
        item.setPath(this.filePath);
        item.setFileName(open.getName());
        item.setFileSize((int)open.length());
        item.setDesc("");

        Calendar instance = Calendar.getInstance();
        long lastModified = open.lastModified();
        instance.setTimeInMillis(lastModified);
        item.setModification("D:" + this.dateFormat.format(lastModified));
        // Declared final because the callback below records it as the document's undo entry.
        final FAT_AddUndoItem undoItem = new FAT_AddUndoItem();
        undoItem.setCurrentValue(item);
        undoItem.mFileName = item.getFileName();
        undoItem.mPath = item.getPath();
        undoItem.mIconType = item.getIconType();
        undoItem.mFileDesc = item.getDesc();
        FAT_AddEvent event = new FAT_AddEvent(undoItem);
        final DM_Document mCurDmDoc = AppCore.getInstance().getReadModule().getReaderView().getDocument();

        PdfUtil.fillMissingCuserId(this.reader.getReaderView().getDocument(), item);
        PdfUtil.fillUndoCuserId(this.reader.getReaderView().getDocument(), undoItem, false);
        // On success the callback registers the annotation on the page, marks the document
        // modified and records undo. Unless the FileAttachmentAnnot setting is true, it also turns
        // the tool off, so by default one attachment is placed per activation.
        this.reader.getToolManager().addAnnot(2, "FileAttachment", event, mCurDmDoc, new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event dmEvent, boolean success, int code, DM_Page page) {
                page.retain();
                if (success) {
                    page.addedAnnot(item, (AppParams)null);
                    mCurDmDoc.setModified(true);
                    mCurDmDoc.addUndoItem(undoItem);
                    if (!AppCore.getInstance().getSettings().getSetting("FileAttachmentAnnot", false)) {
                        reader.getToolManager().setTool((Tool)null);
                        reader.setReadMode(4);
                    }

                    // The region is redrawn only if a view for that page currently exists;
                    // otherwise nothing is re-rendered here.
                    PageView addedPageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(undoItem.mPageIndex);
                    if (addedPageView != null) {
                        FileAttachmentTool.this.renderPageRect(addedPageView, rect, callback);
                    }
                }

                page.release();
            }
        });
        mDmPage.release();
    }

    /**
     * Redraws only the area the annotation covers. It copies rect so the caller's object stays
     * unchanged, passes the copy to pageView.intersects, then rounds it outward to whole pixels,
     * so 10.2 to 30.7 becomes 10 to 31. The outer callback runs only when the render reports a
     * page. A null rect reports success at once, with no event and no page.
     */
    private void renderPageRect(PageView pageView, RectF rect, final DM_Event.EventCallback callback) {
        if (rect != null) {
            RectF cropedRect = new RectF();
            cropedRect.set(rect);
            pageView.intersects(cropedRect);
            Rect bbox = new Rect();
            cropedRect.roundOut(bbox);
            pageView.renderRect(bbox, true, false, new DM_Event.EventCallback() {
                @Override
                public void onEvent(DM_Event dmEvent, boolean success, int code, DM_Page page) {
                    if (page != null) {
                        page.retain();
                        if (callback != null) {
                            callback.onEvent(dmEvent, success, code, page);
                        }

                        page.release();
                    }
                }
            });
        } else if (callback != null) {
            callback.onEvent((DM_Event)null, true, 0, (DM_Page)null);
        }

    }

    /**
     * Builds an attachment annotation from stored properties and adds it, passing the given
     * refresh flag. On success it registers the annotation, marks the document modified, records
     * undo only when doAddUndo is set, and re-renders the rect if that page has a view. On
     * failure, or when there is no page view, the callback is called directly; otherwise it is
     * reached through renderPageRect.
     */
    public void addAnnotFromProps(final boolean doAddUndo, AnnotProperties properties, final DM_RectF rect, boolean needsRefresh, final DM_Event.EventCallback callback, final AppParams params) {
        // Class.cast throws ClassCastException when the properties are not FileAttachmentProps.
        FileAttachmentProps fileAttachmentProps = FileAttachmentProps.class.cast(properties);
        // Unlike createAttachmentAt, the color is used as stored, with no red/blue swap.
        final FAT_Annot item = new FAT_Annot(null, "FileAttachment", rect, properties.getColor(), fileAttachmentProps.getIconType());
        item.setProperties(properties);
        item.setPath(fileAttachmentProps.getPath());
        item.setFileName(fileAttachmentProps.getFileName());
        item.setFileSize(fileAttachmentProps.getFileSize());
        item.setContents(fileAttachmentProps.getFileName());
        item.setModification(fileAttachmentProps.getModification());
        item.setDesc(fileAttachmentProps.getDesc());
        final FAT_AddUndoItem undoItem = new FAT_AddUndoItem();
        undoItem.setCurrentValue(item);
        // The page index comes from the properties, and the later page-view lookup uses it to find
        // the view to redraw.
        undoItem.mPageIndex = properties.getPageIndex();
        undoItem.mIconType = item.getIconType();
        undoItem.mPath = item.getPath();
        undoItem.mFile_creation = item.getCreation();
        undoItem.mFile_modification = item.getModification();
        undoItem.mFileName = item.getFileName();
        undoItem.mFileDesc = item.getDesc();
        FAT_AddEvent event = new FAT_AddEvent(undoItem);
        final DM_Document document = AppCore.getInstance().getReadModule().getReaderView().getDocument();
        this.reader.getToolManager().addAnnot(2, "FileAttachment", event, document, needsRefresh, new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event dmEvent, boolean success, int code, DM_Page page) {
                page.retain();
                if (success) {
                    page.addedAnnot(item, params);
                    document.setModified(true);
                    if (doAddUndo) {
                        document.addUndoItem(undoItem);
                    }

                    PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(undoItem.mPageIndex);
                    if (pageView != null) {
                        FileAttachmentTool.this.renderPageRect(pageView, rect.toRectF(), callback);
                    } else if (callback != null) {
                        callback.onEvent(dmEvent, success, code, page);
                    }
                } else if (callback != null) {
                    callback.onEvent(dmEvent, success, code, page);
                }

                page.release();
            }
        });
    }

    /**
     * Does nothing while a picker dialog is already showing. Otherwise it chooses the size cap,
     * builds a fresh dialog rooted at the SD path that lists only readable, non-hidden files, and
     * shows it. The chosen file is handled later in the result listener.
     */
    private void showFilePicker(final PageView pageView, PointF point, final boolean fromPanel, final ArrayList<AttachmentItem> allItems, final AttachmentPanel.AttachmentCallback callback) {
        if (this.fileBrowser == null || !this.fileBrowser.isShowing()) {
            // The copy keeps the point as it was when the picker opened, because the listener runs
            // later; on the panel route point is null and the copy stays at 0,0.
            final PointF touchPoint = new PointF();
            if (point != null) {
                touchPoint.set((float) point.x, (float) point.y);
            }
            AppLog.debug("mkoval", "touch !! " + touchPoint.x + ", " + touchPoint.y);

            // Shared review files, and CPDF review files outside the panel, get the smaller limit.
            this.maxFileSize = this.largeFileSizeLimit;
            if (this.reader.getReaderView().getDocument().isShareReviewFile() || this.reader.getReaderView().getDocument().isCpdfReviewFile() && !fromPanel) {
                this.maxFileSize = this.smallFileSizeLimit;
            }
            AppLog.debug("mkoval", "Max file size: " + maxFileSize);


            this.fileBrowser = new CloudSelectFileView(this.reader.getHost().getContext(), AppFileUtil.getSDPath());
            this.fileBrowser.setFileFilter(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return !file.isHidden() && file.canRead();
                }
            }, true);
            this.fileBrowser.setTitle(AppResource.getStringRes(AppCore.getInstance().getAppContext(), "rv_emailreview_filebrowser_title", R.string.rv_emailreview_filebrowser_title));
            this.fileBrowser.setButtons(5L);
            this.fileBrowser.setButton(false, 4L);
            this.fileBrowser.setResultListener(new DialogCallback() {
                @Override
                public void onResult(long resultCode) {
                    // On result 4 the first selected item's path is used. A null or empty path
                    // returns without dismissing, so the dialog stays open.
                    if (resultCode == 4L) {
                        FileAttachmentTool.this.filePath = ((FileItem) FileAttachmentTool.this.fileBrowser.getFileItems().get(0)).path;
                        if (FileAttachmentTool.this.filePath == null || FileAttachmentTool.this.filePath.length() < 1) {
                            return;
                        }

                        File f = new File(FileAttachmentTool.this.filePath);
                        // A file that is too large shows a toast with the cap in whole MiB
                        // (10485760 / 1048576 = 10) and leaves the dialog open so another file can
                        // be chosen.
                        if (f.length() > maxFileSize) {
                            String meg = String.format(AppResource.getAppStringRes("annot_fat_filesizelimit_meg", R.string.annot_fat_filesizelimit_meg), maxFileSize / (1024*1024));
                            Toast.makeText(FileAttachmentTool.this.reader.getHost().getContext(), meg, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (fromPanel) {
                            // 47 is '/'. With no slash, lastIndexOf returns -1 and the whole path
                            // becomes the name.
                            FileAttachmentTool.this.fileName = FileAttachmentTool.this.filePath.substring(FileAttachmentTool.this.filePath.lastIndexOf(47) + 1);

                            // Append "-Copy" before the extension until the name is unique.
                            while (FileAttachmentTool.this.hasFileNamed(allItems, FileAttachmentTool.this.fileName)) {
                                // 46 is '.'. If report.pdf is taken it becomes report-Copy.pdf,
                                // then report-Copy-Copy.pdf if that is taken too; a name without a
                                // dot just gets -Copy appended.
                                int dot = FileAttachmentTool.this.fileName.lastIndexOf(46);
                                String name = dot < 0 ? FileAttachmentTool.this.fileName + "-Copy"
                                        : FileAttachmentTool.this.fileName.substring(0, dot) + "-Copy" + FileAttachmentTool.this.fileName.substring(dot);
                                FileAttachmentTool.this.fileName = name;
                            }
                        }
                        FileAttachmentTool.this.fileBrowser.dismiss();
                        if (fromPanel) {
                            FileAttachmentTool.this.insertFileAttachment(callback);
                        } else {
                            // The icon rectangle is 20 wide, and its bottom is 24 above its top: a
                            // touch at (100, 200) gives left 100, top 200, right 120, bottom 176.
                            RectF rect = new RectF((float) touchPoint.x, (float) touchPoint.y, (float) (touchPoint.x + 20), (float) (touchPoint.y - 24));
                            AppLog.debug("mkoval", "FAT touch add -> (rect) " + rect.left + ", " + rect.top + ", " + rect.right + ", "
                                    + rect.bottom);
                            // With a null callback, nothing is notified after the page re-renders.
                            FileAttachmentTool.this.createAttachmentAt(pageView, rect, (DM_Event.EventCallback) null);
                        }
                    } else if (resultCode == 1L) {
                        FileAttachmentTool.this.fileBrowser.dismiss();
                    }
                }

                @Override
                public void onBackClick() {
                }
            });
            // Returns true for every key, so the dialog consumes all of them, but it closes only
            // on back (code 4).
            this.fileBrowser.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int code, KeyEvent event) {
                    if (code == 4) {
                        FileAttachmentTool.this.fileBrowser.dismiss();
                    }

                    return true;
                }
            });
            this.fileBrowser.showDialog(false);
        }
    }

    /**
     * Scans the items in order with equals, so the match is case-sensitive: Report.pdf and
     * report.pdf count as different names.
     */
    private boolean hasFileNamed(final ArrayList<AttachmentItem> allItems, String name) {
        for (final AttachmentItem item : allItems) {
            if (item.fileName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Panel entry point: it passes no page view and no point, so the result goes to
     * insertFileAttachment and then to the panel callback.
     */
    public void pickFileAttachment(final ArrayList<AttachmentItem> allItems, final AttachmentPanel.AttachmentCallback callback) {
        this.showFilePicker(null, null, true, allItems, callback);
    }

    @Override
    public int handleEventFromJni(int eventCode, AppParams inParams, AppParams inoutParams) {
        return 0;
    }
}
