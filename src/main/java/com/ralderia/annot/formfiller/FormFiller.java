/*
 * Handles touch, drawing, keyboard input and engine callbacks for form-field widget annotations.
 * Each user action becomes an FF_* event posted to the tool manager under the name returned by
 * getName, and engine results decide whether an undo item is recorded. Widgets of field type 7 are
 * passed unchanged to whatever handler is registered as "Widget2". Selecting a field of type 6, or
 * type 4 with custom text allowed, attaches a hidden EditText whose edits are replayed one
 * character at a time, and starts a self-reposting AnnotRefreshTask. handleEvent shows dialogs or
 * forwards requests to MessageHandler, then blocks until dialogDone becomes true, so every path it
 * starts must set that flag.
 */
package com.ralderia.annot.formfiller;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralderia.annot.widget.WG_Annot;
import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.event.AnnotListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.FileTransferStarter;
import com.ralderia.app.util.FileUploader;
import com.ralderia.app.util.HttpUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.MediaScanner;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.config.AppConfig;
import com.ralderia.doc.AnnotHandler;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.JsAlertDialog2;
import com.ralderia.view.dialog.base.RateDialog.DialogCallback;
import com.ralderia.view.selectfile.CloudSelectFileView;
import com.ralderia.view.filebrowser.list.FileItem;
import com.microsoft.aad.adal.Logger;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Keeps editor, keyboard, scroll and navigation-bar state shared by the touch, draw and engine
 * paths; the same teardown (cancel refreshTask, hide keyboard, clear editVisible, detach
 * hiddenEditText) is repeated at each place a text-entry field loses focus and must stay in that
 * order.
 */
public class FormFiller implements AnnotHandler
{
    // Off-screen 1x1 editor whose text changes are forwarded to the native form field.
    private EditText hiddenEditText = null;
    /**
     * Non-null only while a text-entry field has the editor; every teardown cancels its callbacks
     * before nulling it, so setAnnotSelected builds a fresh task on the next selection.
     */
    private FormFiller.AnnotRefreshTask refreshTask = null;
    private Context context;
    private ReaderCore readerContext;
    private AnnotHandler listener = null;
    /**
     * True while a render started by a touch-move is still running; moves arriving meanwhile post
     * their event but skip rendering, so at most one move render runs at a time.
     */
    private boolean moveInProgress = false;
    /**
     * Point carried by the select event. Taps reset it to the origin; the jump tasks set it 5
     * units inside the top-left of a type 4 field, e.g. box left 100, top 700 gives (105, 695).
     */
    private PointF anchorPoint = new PointF(0.0F,0.0F);
    /**
     * Built with Handler's no-argument constructor, so it runs forwarded requests on the looper of
     * the thread that constructed FormFiller while handleEvent waits.
     */
    private Handler messageHandler = new FormFiller.MessageHandler();
    /**
     * Set by a touch-down inside the current field so the matching touch-up still posts its event
     * even if the finger has moved outside the box.
     */
    private boolean touchActive = false;
    private Paint linePaint;
    /**
     * Set when a text-entry field is selected and cleared once drawOnPage has scrolled it, so the
     * scroll happens at most once per selection.
     */
    private boolean pendingScroll = false;
    /**
     * Last path chosen in one of the export dialogs; the replace-confirmation listeners read it
     * after the first dialog has closed.
     */
    private String exportPath = null;
    /**
     * True while the hidden editor is attached; the alert dismiss listener reads it to decide
     * whether to reopen the keyboard.
     */
    private boolean editVisible = false;
    public FormNavigationModule formNavigation = null;
    /**
     * Written each time a character event is built; nothing in this class reads it back.
     */
    private long lastTypeTime = 0L;
    /**
     * Time of the last character-event result; character renders run only when more than 500 ms
     * have passed since it.
     */
    private long lastRefreshTime = 0L;
    PointF lastPoint = new PointF();
    /**
     * Polled by handleEvent's wait loop. Dialog paths clear it before showing and set it from
     * every button, cancel and dismiss listener; MessageHandler sets it at the end of each known
     * case.
     */
    private Boolean dialogDone;
    /**
     * Text the hidden editor held after the last change; never empty, since an empty editor is
     * recorded as a single space to match the space afterTextChanged puts back.
     */
    private String previousText = "";
    /**
     * The span about to be replaced, captured in beforeTextChanged and compared with the new text
     * in onTextChanged to tell appends from replacements.
     */
    private String beforeText = null;
    PointF lastMovePoint = new PointF();
    private boolean pendingFlag = false;
    /**
     * Cleared whenever a field is selected and set when the engine sends message 9 through
     * MessageHandler; static, so it is shared by every FormFiller instance.
     */
    public static boolean formChanged;
    /**
     * Set by the key listener after it already sent a delete event, so the shrink seen next in
     * onTextChanged does not send a second delete.
     */
    private boolean backspacePressed = false;
    private AppCore appContext;
    /**
     * foundNext, the page and annotation indexes, currentPage and wrapped are written both by the
     * jump tasks and by the page-load callbacks those tasks start, and are read across the two
     * threads.
     */
    private boolean foundNext = false;
    private int prevPageIndex;
    private int prevAnnotIndex;
    private int nextPageIndex;
    private int nextAnnotIndex;
    private DM_Page currentPage;
    private boolean wrapped = false;
    /**
     * A new latch per page visited; the searching thread waits on it until the page callback has
     * scanned that page.
     */
    private CountDownLatch pageLatch;
    /**
     * Held so the listener created in registerAnnotListener is the one added to the event manager.
     */
    private AnnotListener annotChangeListener;
    // Walks backwards through the pages, wrapping around, to the previous editable field.
    private Runnable jumpPrevTask = new Runnable() {
        @Override
        public void run() {
            // The search starts only when the current annotation is a form field; its page and its
            // index on that page are the starting position.
            DM_Annot currentAnnot = FormFiller.this.docManager.getDocument().getCurrentAnnot();
            if (currentAnnot != null && currentAnnot instanceof FF_Annot) {
                FormFiller.this.currentPage = currentAnnot.getPage();
                int index = FormFiller.this.currentPage.getPageIndex();
                FormFiller.this.prevPageIndex = index;
                int currentAnnotIndex = FormFiller.this.currentPage.getAnnotIndex(currentAnnot);
                FormFiller.this.prevAnnotIndex = currentAnnotIndex;
                FormFiller.this.foundNext = false;
                FormFiller.this.wrapped = false;

                // The loop ends only by finding a field: going below index 0 wraps to the last
                // page, so a second visit to the starting page scans its whole list from the end,
                // including the current field.
                while(FormFiller.this.prevPageIndex >= 0) {

                    FormFiller.this.pageLatch = new CountDownLatch(1);
                    // The page arrives through a callback; this thread then blocks on pageLatch
                    // until the callback has finished scanning that page.
                    FormFiller.this.docManager.getDocument().getPage(FormFiller.this.prevPageIndex, new TaggedResultListener<DM_Page, Void, Void>() {
                        @Override
                        public void onResult(boolean success, DM_Page page, Void error, Void progress) {
                            // On the first visit to the starting page the scan begins just before
                            // the current field, e.g. current index 3 scans 2, 1, 0; every other
                            // page, or the start page after wrapping, begins at its last
                            // annotation.
                            if (FormFiller.this.prevPageIndex == index && !FormFiller.this.wrapped) {
                                FormFiller.this.prevAnnotIndex = currentAnnotIndex - 1;
                            } else {
                                FormFiller.this.prevAnnotIndex = page.getAnnotCount() - 1;
                            }

                            FormFiller.this.currentPage = page;

                            // The while runs at most once because of the trailing break; it only
                            // skips the scan when the page is null, and the latch is still counted
                            // down afterwards.
                            while(FormFiller.this.currentPage != null) {

                                while(FormFiller.this.prevAnnotIndex >= 0) {

                                    DM_Annot annot = FormFiller.this.currentPage.getAnnot(FormFiller.this.prevAnnotIndex);
                                    if (annot != null && annot instanceof FF_Annot) {
                                        FF_Annot ffAnnot = (FF_Annot)annot;
                                        // A field qualifies when it is editable, visible, and its
                                        // type is neither 1 nor 7; the type 7 widgets belong to
                                        // the Widget2 handler.
                                        if (!ffAnnot.getReadOnly() && ffAnnot.getVisible() && ffAnnot.getFieldType() != 1 && ffAnnot.getFieldType() != 7) {
                                            FormFiller.this.foundNext = true;
                                            // Selection and jumping touch the view, so they are
                                            // posted to the main handler instead of running on the
                                            // searching thread.
                                            FormFiller.this.appContext.getThreadManager().getMainHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (ffAnnot.getFieldType() == 4) {
                                                        RectF rectCopy = annot.getBBox().toRectF();
                                                        rectCopy.left += 5.0F;
                                                        rectCopy.top -= 5.0F;
                                                        FormFiller.this.anchorPoint.set(rectCopy.left, rectCopy.top);
                                                    }

                                                    // The current annotation is cleared before
                                                    // jumpToAnnot moves to the match by page index and
                                                    // NM; prevPageIndex is left unchanged once foundNext
                                                    // is set, so the posted runnable reads the matching
                                                    // page.
                                                    FormFiller.this.docManager.getDocument().setCurrentAnnot((DM_Annot)null, true);
                                                    FormFiller.this.docManager.getDocument().jumpToAnnot(FormFiller.this.prevPageIndex, annot.getNM());
                                                }
                                            });
                                            // Stops at the first match, leaving prevAnnotIndex on
                                            // it.
                                            break;
                                        }
                                    }

                                    --FormFiller.this.prevAnnotIndex;
                                }
                                break;
                            }

                            // Counted down whether or not a match was found, so the waiting thread
                            // always resumes.
                            FormFiller.this.pageLatch.countDown();
                        }

                        @Override
                        public void setTag(long tag) {
                        }
                    });

                    try {
                        // If getPage ran the callback before returning, the count is already zero
                        // and no wait is needed.
                        if (FormFiller.this.pageLatch.getCount() > 0L) {
                            FormFiller.this.pageLatch.await();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Returning here leaves the posted runnable to do the selection on the main
                    // thread.
                    if (FormFiller.this.foundNext) {
                        return;
                    }

                    // Step one page back; below 0, wrap to the last page and set wrapped so the
                    // starting page is then scanned from its end.
                    --FormFiller.this.prevPageIndex;
                    if (FormFiller.this.prevPageIndex < 0) {
                        FormFiller.this.prevPageIndex = FormFiller.this.docManager.getDocument().getPageCount() - 1;
                        FormFiller.this.wrapped = true;
                    }
                }
            }

        }
    };
    // Walks forwards through the pages, wrapping around, to the next editable field.
    private Runnable jumpNextTask = new Runnable() {
        @Override
        public void run() {
            // Same entry rule as the backward search: nothing happens unless a form field is
            // current.
            DM_Annot currentAnnot = FormFiller.this.docManager.getDocument().getCurrentAnnot();
            if (currentAnnot != null && currentAnnot instanceof FF_Annot) {
                FormFiller.this.currentPage = currentAnnot.getPage();
                int index = FormFiller.this.currentPage.getPageIndex();
                FormFiller.this.nextPageIndex = index;
                int currentAnnotIndex = FormFiller.this.currentPage.getAnnotIndex(currentAnnot);
                FormFiller.this.nextAnnotIndex = currentAnnotIndex;
                FormFiller.this.foundNext = false;
                FormFiller.this.wrapped = false;

                // The page-count bound is never what ends this loop, because reaching the page
                // count resets the index to 0 below before the check; only a match ends it.
                while(FormFiller.this.nextPageIndex < FormFiller.this.docManager.getDocument().getPageCount()) {

                    FormFiller.this.pageLatch = new CountDownLatch(1);
                    FormFiller.this.docManager.getDocument().getPage(FormFiller.this.nextPageIndex, new TaggedResultListener<DM_Page, Void, Void>() {
                        @Override
                        public void onResult(boolean success, DM_Page page, Void error, Void progress) {
                            // First scan of the starting page begins right after the current
                            // field, e.g. index 3 scans 4, 5 up to getAnnotCount() - 1; every
                            // other page, or the start page after wrapping, begins at 0.
                            if (FormFiller.this.nextPageIndex == index && !FormFiller.this.wrapped) {
                                FormFiller.this.nextAnnotIndex = currentAnnotIndex + 1;
                            } else {
                                FormFiller.this.nextAnnotIndex = 0;
                            }

                            FormFiller.this.currentPage = page;

                            while(FormFiller.this.currentPage != null) {
                                // The bound is re-read on each pass, so it follows the loaded
                                // page's current annotation count.
                                while(FormFiller.this.nextAnnotIndex < FormFiller.this.currentPage.getAnnotCount()) {

                                    DM_Annot annot = FormFiller.this.currentPage.getAnnot(FormFiller.this.nextAnnotIndex);
                                    if (annot != null && annot instanceof FF_Annot) {
                                        FF_Annot ffAnnot = (FF_Annot)annot;
                                        // Same qualification as the backward search: editable,
                                        // visible, and type not 1 or 7.
                                        if (!ffAnnot.getReadOnly() && ffAnnot.getVisible() && ffAnnot.getFieldType() != 1 && ffAnnot.getFieldType() != 7) {
                                            FormFiller.this.foundNext = true;
                                            FormFiller.this.appContext.getThreadManager().getMainHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (ffAnnot.getFieldType() == 4) {
                                                        RectF rectCopy = annot.getBBox().toRectF();
                                                        rectCopy.left += 5.0F;
                                                        rectCopy.top -= 5.0F;
                                                        FormFiller.this.anchorPoint.set(rectCopy.left, rectCopy.top);
                                                    }

                                                    FormFiller.this.docManager.getDocument().setCurrentAnnot((DM_Annot)null, true);
                                                    FormFiller.this.docManager.getDocument().jumpToAnnot(FormFiller.this.nextPageIndex, annot.getNM());
                                                }
                                            });
                                            // Stops at the first match; nextPageIndex stays on the
                                            // matching page for the posted runnable.
                                            break;
                                        }
                                    }

                                    ++FormFiller.this.nextAnnotIndex;
                                }
                                break;
                            }

                            // Released on both the found and not-found paths so the searching
                            // thread never waits on a finished page.
                            FormFiller.this.pageLatch.countDown();
                        }

                        @Override
                        public void setTag(long tag) {
                        }
                    });

                    try {
                        if (FormFiller.this.pageLatch.getCount() > 0L) {
                            FormFiller.this.pageLatch.await();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // A match ends the task; the selection itself happens later on the main
                    // thread.
                    if (FormFiller.this.foundNext) {
                        return;
                    }

                    // Step forward; at the page count wrap to page 0 and set wrapped, so the
                    // starting page is then scanned from its first annotation.
                    ++FormFiller.this.nextPageIndex;
                    if (FormFiller.this.nextPageIndex >= FormFiller.this.docManager.getDocument().getPageCount()) {
                        FormFiller.this.nextPageIndex = 0;
                        FormFiller.this.wrapped = true;
                    }
                }
            }

        }
    };
    /**
     * Set by the annotation listener to the field just deselected (replaced by null), so a later
     * replacement can tell whether the navigation bar still belongs to it.
     */
    private DM_Annot navAnnot = null;
    /**
     * Like navAnnot, but used to decide whether the hidden editor and keyboard must be torn down
     * on the next replacement.
     */
    private DM_Annot editAnnot = null;
    /**
     * Pixel shift drawOnPage applied to keep a text-entry field clear; while non-zero,
     * resetScrollOffset clears it and calls setCurrentPage(0).
     */
    private int scrollOffset;
    /**
     * All document access goes through this view: current annotation, pages, page views and
     * scrolling.
     */
    private DocView docManager;

    /**
     * Binds to the application singletons, builds the dashed outline paint, wires the navigation
     * bar's four buttons when the FormNavigation module exists, and finally deletes the files in
     * the submit folder.
     */
    public FormFiller() {
        this.appContext = AppCore.getInstance();
        this.context = this.appContext.getAppContext();
        this.readerContext = this.appContext.getReadModule();
        this.docManager = this.appContext.getReadModule().getReaderView();
        // Flag 1 is Paint.ANTI_ALIAS_FLAG; stroke style and dither are set on the following lines.
        this.linePaint = new Paint(1);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setAntiAlias(true);
        this.linePaint.setDither(true);
        // Dash pattern of 1 on, 2 off, 4 on, 8 off with phase 1; drawOnPage uses this paint for
        // the outline of the current field.
        this.linePaint.setPathEffect(new DashPathEffect(new float[]{1.0F, 2.0F, 4.0F, 8.0F}, 1.0F));
        this.formNavigation = (FormNavigationModule)AppCore.getInstance().findModule("FormNavigation");
        if (this.formNavigation != null) {
            // The bar starts hidden; setAnnotSelected shows it when a field other than type 1 is
            // selected.
            this.formNavigation.getNavigationView().setVisibility(View.INVISIBLE);
            this.formNavigation.getPrevButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The jump tasks block on page loads through pageLatch, so they run on the
                    // thread manager instead of the UI thread.
                    FormFiller.this.appContext.getThreadManager().execute(FormFiller.this.jumpPrevTask);
                }
            });
            this.formNavigation.getNextButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FormFiller.this.appContext.getThreadManager().execute(FormFiller.this.jumpNextTask);
                }
            });
            this.formNavigation.getClearButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clear posts event type 49 for the current field with an undo item holding
                    // its page, NM, box and type; the callback records the undo item and marks the
                    // document modified only when slot 0 of the result's undo data is true.
                    final DM_Annot annot = (FF_Annot)FormFiller.this.docManager.getDocument().getCurrentAnnot();
                    if (annot != null && annot instanceof FF_Annot) {
                        final FF_UndoItem undoItem = new FF_UndoItem();
                        undoItem.mPageIndex = annot.getPage().getPageIndex();
                        undoItem.mNM = annot.getNM();
                        undoItem.mBBox = new DM_RectF(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
                        undoItem.mFieldType = ((FF_Annot)annot).getFieldType();
                        FF_Event event = new FF_Event();
                        event.mType = 49;
                        event.mPageIndex = annot.getPage().getPageIndex();
                        event.mUndoItem = undoItem;
                        FormFiller.this.readerContext.getToolManager().postEvent(2, FormFiller.this.getName(), event, FormFiller.this.docManager.getDocument(), new DM_Event.EventCallback() {
                            @Override
                            public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                                if ((Boolean)event.mUndoItem.mDatas.getValue(0)) {
                                    FormFiller.this.docManager.getDocument().addUndoItem(undoItem);
                                    FormFiller.this.docManager.getDocument().setModified(true);
                                }

                                // Rect refresh runs after every result, whether or not an undo
                                // item was recorded.
                                FormFillerUtils.updateRectsForUndoWithAnnot(event, page, FormFiller.this.docManager, annot);
                            }
                        });
                    }

                }
            });
            this.formNavigation.getFinishButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finish tears down the hidden editor only for text-entry fields, then
                    // deselects; the bar is hidden and the scroll offset undone even when nothing
                    // was selected.
                    if (FormFiller.this.docManager.getDocument().getCurrentAnnot() != null) {
                        if (FormFiller.this.isTextOrCustomField(FormFiller.this.docManager.getDocument().getCurrentAnnot())) {
                            if (FormFiller.this.refreshTask != null) {
                                // Removing the callbacks before dropping the reference stops the
                                // task's 500 ms self-reposting loop; nulling alone would leave it
                                // running.
                                FormFiller.this.refreshTask.removeCallbacks(FormFiller.this.refreshTask);
                            }

                            FormFiller.this.refreshTask = null;
                            AppUtil.hideSoftInput(FormFiller.this.hiddenEditText);
                            FormFiller.this.editVisible = false;
                            FormFiller.this.readerContext.getHost().getRootLayout().removeView(FormFiller.this.hiddenEditText);
                        }

                        // Deselection comes last so the editor is already detached when selection
                        // listeners run.
                        FormFiller.this.docManager.getDocument().setCurrentAnnot((DM_Annot)null, true);
                    }

                    FormFiller.this.formNavigation.getNavigationView().setVisibility(View.INVISIBLE);
                    FormFiller.this.resetScrollOffset();
                }
            });
            // Clear stays disabled until setAnnotSelected enables it for a field type that
            // supports clearing.
            this.formNavigation.setClearEnabled(false);
        }

        // Deletes files directly inside the SubmitForm folder so each session starts with it empty
        // of files.
        this.clearSubmitFiles();
    }

    /**
     * Type 7 widgets are supported only when a "Widget2" handler exists and accepts them; every
     * other widget is accepted. The cast throws if the annotation is not a WG_Annot.
     */
    @Override
    public boolean isAnnotSupported(DM_Annot annot) {
        if (((WG_Annot)annot).getFieldType() == 7) {
            return this.readerContext.getToolManager().getAnnotHandler("Widget2") != null ? this.readerContext.getToolManager().getAnnotHandler("Widget2").isAnnotSupported(annot) : false;
        } else {
            return true;
        }
    }

    /**
     * Type 7 bounds come from Widget2 when it exists; otherwise the annotation's own box is
     * returned unchanged.
     */
    @Override
    public DM_RectF getBounds(DM_Annot annot) {
        return ((WG_Annot)annot).getFieldType() == 7 && this.readerContext.getToolManager().getAnnotHandler("Widget2") != null ? this.readerContext.getToolManager().getAnnotHandler("Widget2").getBounds(annot) : annot.getBBox();
    }

    /**
     * Type 7 goes to Widget2, or false when it is missing; other fields compare the probe point
     * with the field's box.
     */
    @Override
    public boolean hitTest(final DM_Annot annot, PointF point) {
        if (((WG_Annot)annot).getFieldType() == 7) {
            return this.readerContext.getToolManager().getAnnotHandler("Widget2") != null ? this.readerContext.getToolManager().getAnnotHandler("Widget2").hitTest(annot, point) : false;
        } else {
            // The probe point is kept in lastPoint.
            this.lastPoint = point;
            DM_RectF bBox = annot.getBBox();
            RectF rect = new RectF(bBox.left, bBox.top, bBox.right, bBox.bottom);
            PointF pixelPoint = new PointF(point.x, point.y);
            DM_Page page = annot.getPage();
            PageView pageView = this.docManager.getPageView(page.getPageIndex());
            pageView.intersects(rect);
            pageView.isPointInside(pixelPoint);
            // While some field is current, a type 4 box is adjusted and a type 6 box extended
            // right by FormFillerUtils before the containment test, so taps on those parts still
            // count as inside.
            if (this.docManager.getDocument().getCurrentAnnot() != null && ((FF_Annot)annot).getFieldType() == 4) {
                FormFillerUtils.adjustRectForAnnot(rect, pageView, annot);
            }

            // The check uses whether any field is current, not whether this annotation is the
            // current one.
            if (this.docManager.getDocument().getCurrentAnnot() != null && ((FF_Annot)annot).getFieldType() == 6) {
                FormFillerUtils.extendRectRight(rect, pageView, annot);
            }

            // RectF.contains is true only for a non-empty rect holding the point, with left and
            // top inclusive and right and bottom exclusive.
            if (rect.contains(pixelPoint.x, pixelPoint.y)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Posts one character event whose point carries code 8, the ASCII backspace, in the slot the
     * typing path uses for character codes; it marks the document modified and repaints without
     * waiting for the event's result.
     */
    public void sendCharDeleteEvent(final DM_Annot annot) {
        PointF point = new PointF();
        // Both coordinates hold the character code, matching how the typing paths fill point.x and
        // point.y.
        point.x = point.y = 8;
        FF_UndoItem undoItem = new FF_UndoItem();
        undoItem.mPageIndex = annot.getPage().getPageIndex();
        undoItem.mNM = annot.getNM();
        undoItem.mBBox = new DM_RectF(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
        undoItem.setPoint(point);
        FF_CharEvent event = new FF_CharEvent(undoItem, ((FF_Annot)annot).getFieldType());
        event.mPageIndex = annot.getPage().getPageIndex();
        // The result is ignored; repainting happens immediately below.
        this.readerContext.getToolManager().postEvent(2, this.getName(), event, this.docManager.getDocument(), new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
            }
        });
        // Marked modified on every delete, even before the engine has applied it.
        this.docManager.getDocument().setModified(true);
        RectF rect = annot.getBBox().toRectF();
        DM_Page page = annot.getPage();
        PageView pageView = FormFiller.this.docManager.getPageView(page.getPageIndex());
        if (pageView != null) {
            pageView.intersects(rect);
            // A negative inset grows the rect, e.g. left 10, right 50 becomes 5 to 55, so the
            // dashed outline drawn 5 units outside the box is repainted too.
            rect.inset(-5.0F, -5.0F);
            pageView.updateBounds(PdfUtil.rectFToRect(rect));
            pageView.renderRect(PdfUtil.rectFToRect(rect), true, false, new DM_Event.EventCallback() {
                @Override
                public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                }
            });
        }

    }

    /**
     * For fields other than type 7: dismisses the popup, attaches the hidden editor for text-entry
     * fields, posts a select event, sets Clear, shows the bar for all but type 1, clears
     * formChanged and notifies listeners. The selected flag is only passed on to Widget2.
     */
    @Override
    public void setAnnotSelected(final DM_Annot annot, boolean selected) {
        WG_Annot widgetAnnot = (WG_Annot)annot;
        if (widgetAnnot.getFieldType() == 7) {
            if (this.readerContext.getToolManager().getAnnotHandler("Widget2") != null) {
                this.readerContext.getToolManager().getAnnotHandler("Widget2").setAnnotSelected(annot, selected);
            }

        } else {
            this.readerContext.getHost().getPopup().dismiss();
            // The editor is used for type 6, and for type 4 when custom text is allowed; other
            // types only get the select event.
            if (widgetAnnot.getFieldType() == 6 || ((FF_Annot)annot).getFieldType() == 4 && ((FF_Annot)annot).getAllowCustomText()) {
                this.pendingScroll = true;
                // Editor and previousText both start as one space so the editor always holds a
                // character; length comparisons in onTextChanged depend on the two starting equal.
                this.previousText = " ";
                // A previous editor is detached first so at most one hidden editor is attached to
                // the root layout.
                if (this.hiddenEditText != null) {
                    this.readerContext.getHost().getRootLayout().removeView(this.hiddenEditText);
                }

                this.hiddenEditText = new EditText(this.context);
                this.hiddenEditText.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
                this.hiddenEditText.setSingleLine(false);
                this.hiddenEditText.setText(" ");
                this.hiddenEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // actionId 6 is EditorInfo.IME_ACTION_DONE; the keyboard's Done action
                        // starts the forward jump to the next editable field.
                        if (actionId == 6) {
                            FormFiller.this.appContext.getThreadManager().execute(FormFiller.this.jumpNextTask);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                // The editor must be attached to the layout before showSoftInput2 can give it the
                // keyboard.
                this.readerContext.getHost().getRootLayout().addView(this.hiddenEditText);
                AppUtil.showSoftInput2(this.hiddenEditText);
                this.editVisible = true;
                this.hiddenEditText.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // keyCode 67 with action 0 is KEYCODE_DEL on ACTION_DOWN. The delete event
                        // is sent here, and backspacePressed stops onTextChanged from sending
                        // another; returning false lets the editor still apply the deletion.
                        if (keyCode == 67 && event.getAction() == 0) {
                            FormFiller.this.sendCharDeleteEvent(annot);
                            FormFiller.this.backspacePressed = true;
                        }

                        return false;
                    }
                });
                this.hiddenEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Same or longer text is an insert or replacement. If the replaced span
                        // reads the same in the new text, only the tail past previousText is sent,
                        // e.g. " ab" to " abc" sends one event for 'c'; otherwise the replaced
                        // characters are deleted and the new ones sent.
                        if (s.length() >= FormFiller.this.previousText.length()) {
                            // beforeText holds the old span from start to start + before;
                            // comparing it with the same span of the new text detects an input
                            // method re-committing unchanged text.
                            if (FormFiller.this.beforeText.equals(s.subSequence(start, start + before).toString())) {
                                // Sends characters from index previousText.length() to the end;
                                // with previousText " ab" and text " abc" that is just index 3.
                                for(int i = 0; i < s.length() - FormFiller.this.previousText.length(); ++i) {
                                    char c = s.charAt(FormFiller.this.previousText.length() + i);
                                    // The scan stops at the first character isEmojiCodePoint
                                    // accepts; that character and any after it in this change are
                                    // not sent.
                                    if (FormFillerUtils.isEmojiCodePoint(c)) {
                                        break;
                                    }

                                    PointF point = new PointF();
                                    // A newline (10) is sent as carriage return (13); every other
                                    // character goes as its own code.
                                    if (c == 10) {
                                        point.x = point.y = 13;
                                    } else {
                                        point.x = point.y = c;
                                    }

                                    // Each character gets its own undo item carrying the field's
                                    // page, NM and current box.
                                    FormFiller.this.lastTypeTime = System.currentTimeMillis();
                                    FF_UndoItem undoItem = new FF_UndoItem();
                                    undoItem.mPageIndex = annot.getPage().getPageIndex();
                                    undoItem.mNM = annot.getNM();
                                    undoItem.mBBox = new DM_RectF(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
                                    undoItem.setPoint(point);
                                    FF_CharEvent event = new FF_CharEvent(undoItem, ((FF_Annot)annot).getFieldType());
                                    event.mPageIndex = annot.getPage().getPageIndex();
                                    // Events are posted in typing order; each result callback may
                                    // repaint the field.
                                    FormFiller.this.readerContext.getToolManager().postEvent(2, FormFiller.this.getName(), event, FormFiller.this.docManager.getDocument(), new DM_Event.EventCallback() {
                                        @Override
                                        public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                                            // Repaints only when more than 500 ms passed since the
                                            // last result. lastRefreshTime is updated on every
                                            // result, so while characters arrive faster than every
                                            // 500 ms no repaint happens here and the
                                            // AnnotRefreshTask's periodic render shows the text.
                                            if (System.currentTimeMillis() - FormFiller.this.lastRefreshTime > 500L) {
                                                RectF rect = annot.getBBox().toRectF();
                                                PageView pageView = FormFiller.this.docManager.getPageView(page.getPageIndex());
                                                if (pageView != null) {
                                                    pageView.intersects(rect);
                                                    rect.inset(-5.0F, -5.0F);
                                                    pageView.updateBounds(PdfUtil.rectFToRect(rect));
                                                    pageView.renderRect(PdfUtil.rectFToRect(rect), true, false, new DM_Event.EventCallback() {
                                                        @Override
                                                        public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                                                        }
                                                    });
                                                }
                                            }

                                            // Updated after every result, repainted or not, which
                                            // is what keeps steady typing from triggering renders.
                                            FormFiller.this.lastRefreshTime = System.currentTimeMillis();
                                        }
                                    });
                                }
                            } else {
                                // Replacement path: one delete per replaced character, then the
                                // new ones. Example: " teh" to " the" with start 1, before 3,
                                // count 3 sends three deletes and then 't', 'h', 'e'.
                                for(int i = 0; i < before; ++i) {
                                    FormFiller.this.sendCharDeleteEvent(annot);
                                }

                                // Characters are read from the end of the text, the last count
                                // characters, not from start.
                                for(int i = 0; i < count; ++i) {
                                    // With text " the" and count 3 this reads indexes 1, 2 and 3.
                                    char c = s.charAt(s.length() - count + i);
                                    if (FormFillerUtils.isEmojiCodePoint(c)) {
                                        break;
                                    }

                                    PointF point = new PointF();
                                    if (c == 10) {
                                        point.x = point.y = 13;
                                    } else {
                                        point.x = point.y = c;
                                    }

                                    FormFiller.this.lastTypeTime = System.currentTimeMillis();
                                    FF_UndoItem undoItem = new FF_UndoItem();
                                    undoItem.mPageIndex = annot.getPage().getPageIndex();
                                    undoItem.mNM = annot.getNM();
                                    undoItem.mBBox = new DM_RectF(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
                                    undoItem.setPoint(point);
                                    FF_CharEvent event = new FF_CharEvent(undoItem, ((FF_Annot)annot).getFieldType());
                                    event.mPageIndex = annot.getPage().getPageIndex();
                                    FormFiller.this.readerContext.getToolManager().postEvent(2, FormFiller.this.getName(), event, FormFiller.this.docManager.getDocument(), new DM_Event.EventCallback() {
                                        @Override
                                        public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                                            if (System.currentTimeMillis() - FormFiller.this.lastRefreshTime > 500L) {
                                                RectF rect = annot.getBBox().toRectF();
                                                PageView pageView = FormFiller.this.docManager.getPageView(page.getPageIndex());
                                                if (pageView != null) {
                                                    pageView.intersects(rect);
                                                    rect.inset(-5.0F, -5.0F);
                                                    pageView.updateBounds(PdfUtil.rectFToRect(rect));
                                                    pageView.renderRect(PdfUtil.rectFToRect(rect), true, false, new DM_Event.EventCallback() {
                                                        @Override
                                                        public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                                                        }
                                                    });
                                                }
                                            }

                                            FormFiller.this.lastRefreshTime = System.currentTimeMillis();
                                        }
                                    });
                                }
                            }
                        } else if (s.length() < FormFiller.this.previousText.length()) {
                            // A shorter text sends exactly one delete however many characters
                            // went, unless the key listener already sent it; backspacePressed is
                            // cleared either way.
                            if (!FormFiller.this.backspacePressed) {
                                FormFiller.this.sendCharDeleteEvent(annot);
                            }

                            FormFiller.this.backspacePressed = false;
                        }

                        // An empty editor is recorded as one space so previousText matches the
                        // space afterTextChanged appends next.
                        if (s.toString().length() == 0) {
                            FormFiller.this.previousText = " ";
                        } else {
                            FormFiller.this.previousText = s.toString();
                        }

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Captures the span that will be replaced before the edit happens;
                        // onTextChanged reads it.
                        FormFiller.this.beforeText = s.subSequence(start, count + start).toString();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Emptying the editor puts a space back at once. The resulting change from
                        // length 0 to 1 sends nothing, because previousText is already a single
                        // space and the loop runs 1 - 1 = 0 times.
                        if (s.toString().length() == 0) {
                            s.append(" ");
                        }

                    }
                });
                // One refresh task per selection: a new one first runs after 300 ms, or an
                // existing one is pointed at the newly selected field.
                if (this.refreshTask == null) {
                    this.refreshTask = new FormFiller.AnnotRefreshTask(annot);
                    this.refreshTask.postDelayed(this.refreshTask, 300L);
                } else {
                    this.refreshTask.setAnnot(annot);
                }
            }

            // The select event goes for every field type outside 7, text-entry or not.
            final FF_UndoItem undoItem = new FF_UndoItem();
            undoItem.mPageIndex = annot.getPage().getPageIndex();
            undoItem.mNM = annot.getNM();
            undoItem.mBBox = new DM_RectF(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
            // anchorPoint is the origin after a tap, or the offset point a jump task set for a
            // type 4 field.
            undoItem.setPoint(this.anchorPoint);
            FF_Annot ffAnnot = (FF_Annot)annot;
            undoItem.mFieldType = ffAnnot.getFieldType();
            FF_SelectEvent event = new FF_SelectEvent(undoItem, ffAnnot.getFieldType());
            event.mPageIndex = annot.getPage().getPageIndex();
            // Undo is recorded only when the call succeeded and slot 0 of the result's undo data
            // is true; rects are refreshed on any success.
            this.readerContext.getToolManager().postEvent(2, this.getName(), event, this.docManager.getDocument(), new DM_Event.EventCallback() {
                @Override
                public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                    if (success) {
                        if ((Boolean)event.mUndoItem.mDatas.getValue(0)) {
                            FormFiller.this.docManager.getDocument().addUndoItem(undoItem);
                            FormFiller.this.docManager.getDocument().setModified(true);
                        }

                        FormFillerUtils.updateRectsForUndoWithAnnot(event, page, FormFiller.this.docManager, annot);
                    }

                }
            });
            // Clear is enabled for type 2, type 6, and type 4 with custom text allowed, and
            // disabled for every other type.
            if (ffAnnot.getFieldType() != 2 && ffAnnot.getFieldType() != 6 && (ffAnnot.getFieldType() != 4 || !ffAnnot.getAllowCustomText())) {
                this.formNavigation.setClearEnabled(false);
            } else {
                this.formNavigation.setClearEnabled(true);
            }

            // Type 1 fields never show the navigation bar.
            if (ffAnnot.getFieldType() != 1) {
                this.formNavigation.getNavigationView().setVisibility(View.VISIBLE);
            }

            formChanged = false;
            // Listeners are told about the selection after the bar state is set.
            AppCore.getInstance().getEventManager().notifyAnnotSelected(AppCore.getInstance().getReadModule().getReaderView().getDocument(), annot);
        }
    }

    /**
     * For fields other than type 7 this is the deselect path: it schedules the delayed bar hide
     * and posts a deselect event, recording undo when the engine reports a change. The visible
     * flag is only passed on to Widget2.
     */
    @Override
    public void setAnnotVisible(final DM_Annot annot, boolean visible) {
        if (((WG_Annot)annot).getFieldType() == 7) {
            if (this.readerContext.getToolManager().getAnnotHandler("Widget2") != null) {
                this.readerContext.getToolManager().getAnnotHandler("Widget2").setAnnotVisible(annot, visible);
            }

        } else {
            // The hide is delayed so that, if another form field becomes current within 500 ms,
            // the bar stays up.
            this.scheduleNavHide();
            final FF_UndoItem undoItem = new FF_UndoItem();
            undoItem.mPageIndex = annot.getPage().getPageIndex();
            undoItem.mNM = annot.getNM();
            undoItem.mBBox = new DM_RectF(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
            FF_Annot ffAnnot = (FF_Annot)annot;
            undoItem.mFieldType = ffAnnot.getFieldType();
            FF_DeselectEvent event = new FF_DeselectEvent(undoItem, ffAnnot.getFieldType());
            event.mPageIndex = annot.getPage().getPageIndex();
            // Same result rule as selection: on success record undo if slot 0 is true, then
            // refresh rects.
            this.readerContext.getToolManager().postEvent(2, this.getName(), event, this.docManager.getDocument(), new DM_Event.EventCallback() {
                @Override
                public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                    if (success) {
                        if ((Boolean)event.mUndoItem.mDatas.getValue(0)) {
                            FormFiller.this.docManager.getDocument().addUndoItem(undoItem);
                            FormFiller.this.docManager.getDocument().setModified(true);
                        }

                        FormFillerUtils.updateRectsForUndoWithAnnot(event, page, FormFiller.this.docManager, annot);
                    }

                }
            });
        }
    }

    /**
     * HideNavTask is a Handler created on the calling thread, so its run executes on that thread's
     * looper 500 ms later.
     */
    private void scheduleNavHide() {
        FormFiller.HideNavTask task = new FormFiller.HideNavTask();
        task.postDelayed(task, 500L);
    }

    /**
     * Returns false without acting when editing is not permitted, the document cannot fill forms,
     * or the field is read-only; type 7 goes to Widget2. Code 0 posts touch-down, 2 touch-move,
     * 100 selects or deselects then replays down and up, 101 only selects or deselects, and 1, 3
     * and 102 reach the shared touch-up block.
     */
    @Override
    public boolean onTouchPage(final PageView pageView, MotionEvent motionEvent, MotionEvent motionEvent2, int event, PointF point, final DM_Annot annot) {
        // Permission is checked before the type 7 branch, so Widget2 also sees nothing without
        // edit rights.
        if (!AppCore.getInstance().getRDPermissions().canEdit()) {
            return false;
        } else if (((WG_Annot)annot).getFieldType() == 7) {
            return this.readerContext.getToolManager().getAnnotHandler("Widget2") != null ? this.readerContext.getToolManager().getAnnotHandler("Widget2").onTouchPage(pageView, motionEvent, motionEvent2, event, point, annot) : false;
        } else if (!this.docManager.getDocument().canFillForm()) {
            return false;
        } else {
            final FF_Annot ffAnnot = (FF_Annot)annot;
            if (ffAnnot.getReadOnly()) {
                return false;
            } else {
                // The touch point is passed to convertToPdfPoint and then used for every hit test
                // and as the point in every event's undo item.
                final PointF pixelPoint = new PointF(point.x, point.y);
                pageView.convertToPdfPoint(pixelPoint);
                final PointF pixelMovePoint = new PointF(point.x, point.y);
                this.docManager.isPointInPage(pageView.getPageIndex(), pixelMovePoint);
                boolean handled = true;
                // Returning false from a branch leaves the touch to other handlers.
                switch(event) {
                    case 0: {
                        AppLog.debug("ff", "!!!! java down");
                        // A down counts only on the field that is already current, on its own
                        // page, inside its box; it sets touchActive and returns true after
                        // posting.
                        if (annot == this.docManager.getDocument().getCurrentAnnot() && pageView.getPageIndex() == annot.getPage().getPageIndex() && this.hitTest(annot, pixelPoint)) {
                            this.touchActive = true;
                            FF_UndoItem undoItem = new FF_UndoItem();
                            undoItem.mPageIndex = annot.getPage().getPageIndex();
                            undoItem.mNM = annot.getNM();
                            undoItem.mBBox = new DM_RectF(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
                            undoItem.setPoint(pixelPoint);
                            FF_TouchDownEvent touchDownEvent = new FF_TouchDownEvent(undoItem, ffAnnot.getFieldType());
                            touchDownEvent.mPageIndex = annot.getPage().getPageIndex();
                            this.readerContext.getToolManager().postEvent(2, this.getName(), touchDownEvent, this.docManager.getDocument(), new DM_Event.EventCallback() {
                                @Override
                                public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                                    if (success) {
                                        FormFillerUtils.updateRectsForUndoWithAnnot(event, page, FormFiller.this.docManager, annot);
                                    }

                                }
                            });
                            return true;
                        }

                        // A down elsewhere is not consumed.
                        return false;
                    }
                    case 1:
                    case 3:
                        break;
                    case 2: {
                        // Moves are forwarded only when the point differs from the last forwarded
                        // move and the field is current on this page; a distance of 0 means an
                        // exact repeat.
                        if (this.distance(point, this.lastMovePoint) > 0.0D && annot == this.docManager.getDocument().getCurrentAnnot() && pageView.getPageIndex() == annot.getPage().getPageIndex()) {
                            // lastMovePoint holds the raw touch point, while the event carries the
                            // converted one.
                            this.lastMovePoint.set(point);
                            FF_UndoItem undoItem = new FF_UndoItem();
                            undoItem.mPageIndex = annot.getPage().getPageIndex();
                            undoItem.mNM = annot.getNM();
                            undoItem.mBBox = new DM_RectF(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
                            undoItem.setPoint(pixelPoint);
                            FF_TouchMoveEvent touchMoveEvent = new FF_TouchMoveEvent(undoItem, ffAnnot.getFieldType());
                            touchMoveEvent.mPageIndex = annot.getPage().getPageIndex();
                            // On success the field's box is rebuilt, adjusted for types 4 and 6 as
                            // in hitTest, grown by 5 units and repainted.
                            this.readerContext.getToolManager().postEvent(2, this.getName(), touchMoveEvent, this.docManager.getDocument(), new DM_Event.EventCallback() {
                                @Override
                                public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                                    if (success) {
                                        RectF rect = annot.getBBox().toRectF();
                                        if (pageView != null) {
                                            pageView.intersects(rect);
                                            if (((FF_Annot)annot).getFieldType() == 4) {
                                                FormFillerUtils.adjustRectForAnnot(rect, pageView, annot);
                                            }

                                            if (((FF_Annot)annot).getFieldType() == 6) {
                                                FormFillerUtils.extendRectRight(rect, pageView, annot);
                                            }

                                            rect.inset(-5.0F, -5.0F);
                                            // Only one move render at a time; the flag is cleared
                                            // in the render callback.
                                            if (!FormFiller.this.moveInProgress) {
                                                FormFiller.this.moveInProgress = true;
                                                pageView.renderRect(PdfUtil.rectFToRect(rect), true, false, new DM_Event.EventCallback() {
                                                    @Override
                                                    public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                                                        FormFiller.this.moveInProgress = false;
                                                    }
                                                });
                                            }
                                        }
                                    }

                                }
                            });
                            return true;
                        }

                        return false;
                    }
                    default:
                        switch(event) {
                            case 100: {
                                AppLog.debug("ff", "!!!! java tap");
                                // Tap: the anchor goes back to the origin. Tapping outside the
                                // current field tears down the editor, hides the bar, deselects
                                // and returns false; tapping another field makes it current. Then,
                                // if the point is inside the now-current field, a touch-down and a
                                // touch-up are posted in that order.
                                this.anchorPoint.set(0.0F, 0.0F);
                                if (annot == this.docManager.getDocument().getCurrentAnnot()) {
                                    // A different page or a miss counts as leaving the field.
                                    if (pageView.getPageIndex() != annot.getPage().getPageIndex() || !this.hitTest(annot, pixelPoint)) {
                                        if (this.isTextOrCustomField(annot)) {
                                            if (this.refreshTask != null) {
                                                this.refreshTask.removeCallbacks(this.refreshTask);
                                            }

                                            this.refreshTask = null;
                                            AppUtil.hideSoftInput(this.hiddenEditText);
                                            this.editVisible = false;
                                            this.readerContext.getHost().getRootLayout().removeView(this.hiddenEditText);
                                        }

                                        // Padding is reset together with visibility so a bar shown
                                        // later does not keep the keyboard offset.
                                        if (this.isFormField(annot)) {
                                            this.formNavigation.getNavigationView().setVisibility(View.INVISIBLE);
                                            this.formNavigation.getNavigationView().setPadding(0, 0, 0, 0);
                                            this.resetScrollOffset();
                                        }

                                        this.docManager.getDocument().setCurrentAnnot((DM_Annot)null, true);
                                        // After deselecting, the checks below find no current
                                        // field and post nothing, so the tap falls through as
                                        // unhandled.
                                        handled = false;
                                    }
                                } else {
                                    // Selecting goes through the document, which leads to
                                    // setAnnotSelected for this field.
                                    this.docManager.getDocument().setCurrentAnnot(annot, true);
                                }

                                // The same three conditions guard both posts, so a press is
                                // replayed only for a tap inside the current field.
                                if (annot == this.docManager.getDocument().getCurrentAnnot() && pageView.getPageIndex() == annot.getPage().getPageIndex() && this.hitTest(annot, pixelPoint)) {
                                    final FF_UndoItem undoItem = new FF_UndoItem();
                                    undoItem.mPageIndex = annot.getPage().getPageIndex();
                                    undoItem.mNM = annot.getNM();
                                    undoItem.mBBox = new DM_RectF(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
                                    undoItem.setPoint(pixelPoint);
                                    FF_TouchDownEvent event1 = new FF_TouchDownEvent(undoItem, ffAnnot.getFieldType());
                                    event1.mPageIndex = annot.getPage().getPageIndex();
                                    this.readerContext.getToolManager().postEvent(2, this.getName(), event1, this.docManager.getDocument(), new DM_Event.EventCallback() {
                                        @Override
                                        public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                                            if (success) {
                                                FormFillerUtils.updateRectsForUndoWithAnnot(event, page, FormFiller.this.docManager, annot);
                                            }

                                        }
                                    });
                                }

                                if (annot == this.docManager.getDocument().getCurrentAnnot() && pageView.getPageIndex() == annot.getPage().getPageIndex() && this.hitTest(annot, pixelPoint)) {
                                    final FF_UndoItem undoItem = new FF_UndoItem();
                                    undoItem.mPageIndex = annot.getPage().getPageIndex();
                                    undoItem.mNM = annot.getNM();
                                    undoItem.mBBox = new DM_RectF(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
                                    undoItem.setPoint(pixelPoint);
                                    // Only types 2 and 3 carry their field type in the touch-up's
                                    // undo item.
                                    if (ffAnnot.getFieldType() == 2 || ffAnnot.getFieldType() == 3) {
                                        undoItem.mFieldType = ffAnnot.getFieldType();
                                    }

                                    FF_TouchUpEvent event1 = new FF_TouchUpEvent(undoItem, ffAnnot.getFieldType());
                                    event1.mPageIndex = annot.getPage().getPageIndex();
                                    this.readerContext.getToolManager().postEvent(2, this.getName(), event1, this.docManager.getDocument(), new DM_Event.EventCallback() {
                                        @Override
                                        public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                                            if (success) {
                                                FormFillerUtils.updateRectsForUndoWithAnnot(event, page, FormFiller.this.docManager, annot);
                                                Boolean bool = (Boolean)event.mUndoItem.mDatas.getValue(0);
                                                // A null result slot counts as no change; only true
                                                // records the undo item.
                                                if (bool != null && bool.booleanValue()) {
                                                    FormFiller.this.docManager.getDocument().addUndoItem(undoItem);
                                                    FormFiller.this.docManager.getDocument().setModified(true);
                                                }
                                            }

                                        }
                                    });
                                }

                                return handled;
                            }
                            // Like the tap branch without events: inside the current field it
                            // returns true at once, a miss tears down and deselects without
                            // resetting the scroll offset, and another field becomes current.
                            case 101:
                                this.anchorPoint.set(0.0F, 0.0F);
                                if (annot == this.docManager.getDocument().getCurrentAnnot()) {
                                    if (pageView.getPageIndex() == annot.getPage().getPageIndex() && this.hitTest(annot, pixelPoint)) {
                                        return true;
                                    }

                                    if (this.isTextOrCustomField(annot)) {
                                        if (this.refreshTask != null) {
                                            this.refreshTask.removeCallbacks(this.refreshTask);
                                        }

                                        this.refreshTask = null;
                                        AppUtil.hideSoftInput(this.hiddenEditText);
                                        this.editVisible = false;
                                        this.readerContext.getHost().getRootLayout().removeView(this.hiddenEditText);
                                    }

                                    if (this.isFormField(annot)) {
                                        this.formNavigation.getNavigationView().setVisibility(View.INVISIBLE);
                                        this.formNavigation.getNavigationView().setPadding(0, 0, 0, 0);
                                    }

                                    this.docManager.getDocument().setCurrentAnnot((DM_Annot)null, true);
                                    return false;
                                } else {
                                    this.docManager.getDocument().setCurrentAnnot(annot, true);
                                    return true;
                                }
                            // Code 102 leaves the switch and reaches the touch-up block, as 1 and
                            // 3 do; any other code returns false.
                            case 102:
                                break;
                            default:
                                return false;
                        }
                        break;
                }

                // Shared touch-up: posts when the point is inside the field on its own page, or
                // when touchActive says the press began inside it; unlike down and move it does
                // not require the field to be current.
                AppLog.debug("ff", "!!!! java up");
                if (pageView.getPageIndex() == annot.getPage().getPageIndex() && (this.hitTest(annot, pixelPoint) || this.touchActive)) {
                    // Cleared here so the next up needs a new press inside the field.
                    this.touchActive = false;
                    final FF_UndoItem undoItem = new FF_UndoItem();
                    undoItem.mPageIndex = annot.getPage().getPageIndex();
                    undoItem.mNM = annot.getNM();
                    undoItem.mBBox = new DM_RectF(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
                    undoItem.setPoint(pixelPoint);
                    FF_TouchUpEvent event1 = new FF_TouchUpEvent(undoItem, ffAnnot.getFieldType());
                    event1.mPageIndex = annot.getPage().getPageIndex();
                    // The field type is set on the undo item after the event is built; the event
                    // holds the same undo item, so it carries the value.
                    if (ffAnnot.getFieldType() == 2 || ffAnnot.getFieldType() == 3) {
                        undoItem.mFieldType = ffAnnot.getFieldType();
                    }

                    this.readerContext.getToolManager().postEvent(2, this.getName(), event1, this.docManager.getDocument(), new DM_Event.EventCallback() {
                        @Override
                        public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                            if (success) {
                                FormFillerUtils.updateRectsForUndoWithAnnot(event, page, FormFiller.this.docManager, annot);
                                Boolean bool = (Boolean)event.mUndoItem.mDatas.getValue(0);
                                if (bool != null && bool.booleanValue()) {
                                    FormFiller.this.docManager.getDocument().addUndoItem(undoItem);
                                    FormFiller.this.docManager.getDocument().setModified(true);
                                }
                            }

                        }
                    });
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Only a current type 7 widget is routed, to Widget2; with any other selection the view-level
     * touch is left unhandled.
     */
    @Override
    public boolean onTouchView(DocView docView, MotionEvent motionEvent, MotionEvent motionEvent2, int event, PointF point) {
        DM_Annot annot = this.docManager.getDocument().getCurrentAnnot();
        if (annot != null && ((WG_Annot)annot).getFieldType() == 7) {
            if (annot != null && this.readerContext.getToolManager().getAnnotHandler("Widget2") != null) {
                return this.readerContext.getToolManager().getAnnotHandler("Widget2").onTouchView(docView, motionEvent, motionEvent2, event, point);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * For one field: converts its bottom-left corner for screen checks, scrolls a current
     * text-entry field when it sits too low, clears the scroll offset in the cases below, pads the
     * navigation bar, and draws a dashed outline 5 units outside the current field.
     */
    @Override
    public void drawOnPage(PageView pageView, Canvas canvas, DM_Annot annot) {
        if (annot != null && annot instanceof WG_Annot) {
            if (((WG_Annot)annot).getFieldType() == 7) {
                if (this.readerContext.getToolManager().getAnnotHandler("Widget2") != null) {
                    this.readerContext.getToolManager().getAnnotHandler("Widget2").drawOnPage(pageView, canvas, annot);
                }

            } else {
                // Two copies of the bottom-left corner: pixelPoint goes through isPointInPage for
                // the screen test, cachePixelPoint only through hitTestPagePoint for the scroll
                // target.
                PointF pixelPoint = new PointF(annot.getBBox().left, annot.getBBox().bottom);
                PointF cachePixelPoint = new PointF(annot.getBBox().left, annot.getBBox().bottom);
                this.docManager.hitTestPagePoint(pageView.getPageIndex(), pixelPoint);
                this.docManager.hitTestPagePoint(pageView.getPageIndex(), cachePixelPoint);
                this.docManager.isPointInPage(pageView.getPageIndex(), pixelPoint);
                int offset;
                // Scrolling is considered only while this field is the current one.
                if (annot == this.docManager.getDocument().getCurrentAnnot()) {
                    FF_Annot ffAnnot = (FF_Annot)annot;
                    // Scroll the field above the soft keyboard when it would be covered.
                    if ((ffAnnot.getFieldType() == 6 || ffAnnot.getFieldType() == 4 && ffAnnot.getAllowCustomText()) && this.pendingScroll && FormFillerUtils.getTopBarHeight() > this.appContext.getDisplay().getScreenHeight() / 5) {
                        // Scrolls when the gap under the field is less than getTopBarHeight plus
                        // 116 dp. Example: screen 1920, field bottom at 1500, getTopBarHeight 800,
                        // 116 dp = 348 px: gap 420 < 1148, so offset = 800 - 420 = 380.
                        if (this.appContext.getDisplay().getScreenHeight() - pixelPoint.y < (float)(FormFillerUtils.getTopBarHeight() + this.appContext.getDisplay().dp2px(116.0F))) {
                            offset = (int)((float)FormFillerUtils.getTopBarHeight() - (this.appContext.getDisplay().getScreenHeight() - pixelPoint.y));
                            this.scrollOffset = offset;
                            // && binds tighter than ||: this runs for a non-zero offset on the
                            // last page, or whenever layoutMode is 1 whatever the offset.
                            if (offset != 0 && pageView.getPageIndex() == this.docManager.getDocument().getPageCount() - 1 || this.docManager.getViewState().layoutMode == 1) {
                                // The point (0, page view height) is passed to isPointInPage; if
                                // its y ends at or above the status bar height, setCurrentPage
                                // gets the offset plus 116 dp.
                                PointF test = new PointF(0.0F, this.docManager.getPageView(pageView.getPageIndex()).getHeight());
                                this.docManager.isPointInPage(pageView.getPageIndex(), test);
                                float statusBarHeight = this.appContext.getDisplay().getStatusBarHeight();
                                if (test.y <= statusBarHeight) {
                                    this.docManager.setCurrentPage(this.scrollOffset + this.appContext.getDisplay().dp2px(116.0F));
                                }
                            }

                            // Scroll target is the field's bottom-left in page coordinates pushed
                            // down by scrollOffset plus 116 dp; pendingScroll is cleared so later
                            // draws do not scroll again.
                            this.docManager.scrollToPoint(pageView.getPageIndex(), FormFillerUtils.convertPointToPage(this.docManager, pageView, cachePixelPoint.x, cachePixelPoint.y).x, FormFillerUtils.convertPointToPage(this.docManager, pageView, cachePixelPoint.x, cachePixelPoint.y).y + (float)this.scrollOffset + (float)this.appContext.getDisplay().dp2px(116.0F), false);
                            this.pendingScroll = false;
                        } else {
                            // A field already clear of that zone undoes any offset left from an
                            // earlier scroll.
                            this.resetScrollOffset();
                        }
                    }
                }

                // On any page but the last, outside layoutMode 1, the offset is cleared every time
                // a field on such a page is drawn.
                if (pageView.getPageIndex() != this.docManager.getDocument().getPageCount() - 1 && this.docManager.getViewState().layoutMode != 1) {
                    this.resetScrollOffset();
                }

                // With getTopBarHeight below a fifth of the screen, the offset is also cleared on
                // the last page or in layoutMode 1.
                if (FormFillerUtils.getTopBarHeight() < this.appContext.getDisplay().getScreenHeight() / 5 && (pageView.getPageIndex() == this.docManager.getDocument().getPageCount() - 1 || this.docManager.getViewState().layoutMode == 1)) {
                    this.resetScrollOffset();
                }

                // offset is reused here as the bar's bottom padding.
                offset = 0;
                if (this.docManager.getDocument().getCurrentAnnot() != null && this.docManager.getDocument().getCurrentAnnot() instanceof FF_Annot && ((FF_Annot)this.docManager.getDocument().getCurrentAnnot()).getFieldType() != 1) {
                    if (((FF_Annot)this.docManager.getDocument().getCurrentAnnot()).getFieldType() == 6 || ((FF_Annot)this.docManager.getDocument().getCurrentAnnot()).getFieldType() == 4 && ((FF_Annot)this.docManager.getDocument().getCurrentAnnot()).getAllowCustomText()) {
                        offset = FormFillerUtils.getTopBarHeight();
                        // On AppConfig.SDK_INT below 14 a small getTopBarHeight gives no padding.
                        if (AppConfig.SDK_INT < 14 && FormFillerUtils.getTopBarHeight() < this.appContext.getDisplay().getScreenHeight() / 5) {
                            offset = 0;
                        }

                        // The bar is padded by getTopBarHeight for text-entry fields.
                        this.formNavigation.getNavigationView().setPadding(0, 0, 0, offset);
                    } else {
                        // Other field types get no padding and editVisible is cleared, so an alert
                        // dismissal will not reopen the keyboard.
                        this.formNavigation.getNavigationView().setPadding(0, 0, 0, 0);
                        this.editVisible = false;
                    }
                }

                // With nothing selected the bar is hidden on every draw.
                if (this.docManager.getDocument().getCurrentAnnot() == null) {
                    this.formNavigation.getNavigationView().setVisibility(View.INVISIBLE);
                }

                canvas.save();
                // Draw filter bits 3 are ANTI_ALIAS_FLAG and FILTER_BITMAP_FLAG (1 | 2); save and
                // restore keep the filter to this outline.
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
                if (annot.getPage().getPageIndex() == pageView.getPageIndex() && this.docManager.getDocument().getCurrentAnnot() == annot && ((FF_Annot)annot).getFieldType() != 1) {
                    RectF rect = annot.getBBox().toRectF();
                    pageView.intersects(rect);
                    // sort() makes left < right and top < bottom before the inset, so inset(-5)
                    // always grows the box; that is the same area the character paths repaint.
                    rect.sort();
                    rect.inset(-5.0F, -5.0F);
                    canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, this.linePaint);
                    canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, this.linePaint);
                    canvas.drawLine(rect.right, rect.bottom, rect.right, rect.top, this.linePaint);
                    canvas.drawLine(rect.left, rect.top, rect.right, rect.top, this.linePaint);
                }

                canvas.restore();
            }
        }
    }

    /**
     * Draws only for a current type 7 widget, through Widget2; form fields draw in drawOnPage.
     */
    @Override
    public void drawOnView(DocView docView, Canvas canvas) {
        DM_Annot annot = this.docManager.getDocument().getCurrentAnnot();
        if (annot != null && annot instanceof WG_Annot && annot != null && ((WG_Annot)annot).getFieldType() == 7) {
            if (this.readerContext.getToolManager().getAnnotHandler("Widget2") != null) {
                this.readerContext.getToolManager().getAnnotHandler("Widget2").drawOnView(docView, canvas);
            }

        }
    }

    /**
     * Every event this handler posts uses this name, and Widget2 is looked up as a separate
     * handler.
     */
    @Override
    public String getName() {
        return "Widget";
    }

    /**
     * The document, annotation and action callbacks of AnnotHandler, and reset, take no action in
     * this handler.
     */
    @Override
    public void onDocEvent(int event, AnnotProperties properties, boolean semantics, boolean notify, DM_Event.EventCallback callback, AppParams params) {
    }

    @Override
    public void onAnnotEvent(DM_Annot annot, AnnotProperties properties, boolean semantics, boolean notify, DM_Event.EventCallback callback, AppParams params) {
    }

    @Override
    public void onAnnotAction(DM_Annot annot, boolean semantics, boolean notify, DM_Event.EventCallback callback, AppParams params) {
    }

    public void reset() {
    }

    // Called from the native side; blocks the caller until the UI work sets dialogDone.
    @Override
    public int handleEvent(int eventType, final AppParams params, final AppParams result) {
        Logger.v("ff", "handleEventFromJni " + eventType);
        // Event 3 shows an input dialog on the UI thread from params 29 to 33 (message, title,
        // default text, password flag, optional sub-message). OK stores 1 in result slot 35 and
        // the text in slot 34; Cancel or back stores 0.
        if (eventType == 3) {
            this.readerContext.getHost().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String msg = (String)params.getValue(29);
                    final String title = (String)params.getValue(30);
                    final String def = (String)params.getValue(31);
                    final Boolean isPassword = (Boolean)params.getValue(32);
                    final String sub = (String)params.getValue(33);
                    final CommonDialog dialog = new CommonDialog(FormFiller.this.readerContext.getHost().getActivity());
                    if (sub != null) {
                        // A sub-message is shown on its own line after the message.
                        dialog.getMessageView().setText(msg + "\r\n" + sub);
                    } else {
                        dialog.getMessageView().setText(msg);
                    }

                    dialog.setTitle(title);
                    dialog.getInputView().setText(def);
                    // Input type 129 is TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD (1 | 128),
                    // which masks the typed text.
                    if (isPassword) {
                        dialog.getInputView().setInputType(129);
                    }

                    // Cleared before showing; OK, Cancel, back-cancel and dismiss each set it,
                    // ending the caller's wait.
                    FormFiller.this.dialogDone = false;
                    dialog.showDialog();
                    dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            result.setValue(35, 1);
                            result.setValue(34, dialog.getInputView().getText().toString());
                            dialog.showDialogDefault();
                            FormFiller.this.dialogDone = true;
                        }
                    });
                    dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            result.setValue(35, 0);
                            dialog.showDialogDefault();
                            FormFiller.this.dialogDone = true;
                        }
                    });
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            result.setValue(35, 0);
                            FormFiller.this.dialogDone = true;
                        }
                    });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface di) {
                            FormFiller.this.dialogDone = true;
                        }
                    });
                }
            });
        } else if (eventType == 10) {
            // Event 10 shows an alert whose button set comes from param 41; the pressed button
            // goes to result slot 42 as OK 1, Cancel 2, No 3, Yes 4, and back-cancel also stores
            // 2.
            this.readerContext.getHost().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String title = (String)params.getValue(30);
                    final String msg = (String)params.getValue(29);
                    final int type = (Integer)params.getValue(41);
                    final JsAlertDialog2 dialog = new JsAlertDialog2(FormFiller.this.readerContext.getHost().getActivity());
                    dialog.getTextView().setText(msg);
                    dialog.setTitle(title);
                    FormFiller.this.dialogDone = false;
                    dialog.showDialog();
                    // Types 0 and 4 show OK only, 1 OK and Cancel, 2 Yes and No, 3 Yes, No and
                    // Cancel, anything else OK only.
                    switch(type) {
                        case 0:
                            dialog.getOkButton().setVisibility(View.VISIBLE);
                            dialog.getCancelButton().setVisibility(View.GONE);
                            dialog.getYesButton().setVisibility(View.GONE);
                            dialog.getNoButton().setVisibility(View.GONE);
                            break;
                        case 1:
                            dialog.getOkButton().setVisibility(View.VISIBLE);
                            dialog.getCancelButton().setVisibility(View.VISIBLE);
                            dialog.getYesButton().setVisibility(View.GONE);
                            dialog.getNoButton().setVisibility(View.GONE);
                            break;
                        case 2:
                            dialog.getOkButton().setVisibility(View.GONE);
                            dialog.getCancelButton().setVisibility(View.GONE);
                            dialog.getYesButton().setVisibility(View.VISIBLE);
                            dialog.getNoButton().setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            dialog.getOkButton().setVisibility(View.GONE);
                            dialog.getCancelButton().setVisibility(View.VISIBLE);
                            dialog.getYesButton().setVisibility(View.VISIBLE);
                            dialog.getNoButton().setVisibility(View.VISIBLE);
                            break;
                        // Case 4 has no break; it sets the OK text and falls into default, which
                        // repeats the same button visibility.
                        case 4:
                            dialog.getOkButton().setVisibility(View.VISIBLE);
                            dialog.getCancelButton().setVisibility(View.GONE);
                            dialog.getYesButton().setVisibility(View.GONE);
                            dialog.getNoButton().setVisibility(View.GONE);
                            dialog.getOkButton().setText(FormFiller.this.context.getResources().getString(R.string.fx_string_ok));
                        default:
                            dialog.getOkButton().setVisibility(View.VISIBLE);
                            dialog.getCancelButton().setVisibility(View.GONE);
                            dialog.getYesButton().setVisibility(View.GONE);
                            dialog.getNoButton().setVisibility(View.GONE);
                    }

                    dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            result.setValue(42, 1);
                            dialog.showDialogDefault();
                            FormFiller.this.dialogDone = true;
                        }
                    });
                    dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            result.setValue(42, 2);
                            dialog.showDialogDefault();
                            FormFiller.this.dialogDone = true;
                        }
                    });
                    dialog.getYesButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            result.setValue(42, 4);
                            dialog.showDialogDefault();
                            FormFiller.this.dialogDone = true;
                        }
                    });
                    dialog.getNoButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            result.setValue(42, 3);
                            dialog.showDialogDefault();
                            FormFiller.this.dialogDone = true;
                        }
                    });
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            result.setValue(42, 2);
                            FormFiller.this.dialogDone = true;
                        }
                    });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface di) {
                            FormFiller.this.dialogDone = true;
                            // Dismissing reopens the keyboard when a text-entry field's hidden
                            // editor is still attached.
                            if (FormFiller.this.editVisible) {
                                AppUtil.showSoftInput2(FormFiller.this.hiddenEditText);
                            }

                        }
                    });
                    // The scroll offset is undone when the alert is built, before any button is
                    // pressed.
                    FormFiller.this.resetScrollOffset();
                }
            });
        } else if (eventType == 6) {
            // Event 6 is answered at once and returns without the wait loop; with no document it
            // returns 1.
            if (this.docManager.getDocument() == null) {
                return 1;
            }

            // Param 38 of 2 asks for the modified state, answered in slot 38 as 1 or 0; 1 marks
            // the document modified and 0 clears it; other values change nothing.
            int modified = (Integer)params.getValue(38);
            if (modified == 2) {
                if (this.docManager.getDocument().isModified()) {
                    result.setValue(38, 1);
                } else {
                    result.setValue(38, 0);
                }
            }

            if (modified == 1) {
                this.docManager.getDocument().setModified(true);
            }

            if (modified == 0) {
                this.docManager.getDocument().setModified(false);
            }

            return 0;
        } else {
            // Event 11 maps a fixed set of key strings in param 43 to localized text and returns
            // at once; any other key becomes an empty string. Param 43 must be non-null.
            if (eventType == 11) {
                String hint = (String)params.getValue(43);
                if (hint.contentEquals("IDS_STRING_JSALERT")) {
                    hint = this.context.getResources().getString(R.string.formfiller_jsalert);
                } else if (hint.contentEquals("IDS_STRING_JSAFNUMBER_KEYSTROKE")) {
                    hint = this.context.getResources().getString(R.string.formfiller_jsafnumber_keystroke);
                } else if (hint.contentEquals("IDS_STRING_JSPARAM_TOOLONG")) {
                    hint = this.context.getResources().getString(R.string.formfiller_jsparam_toolong);
                } else if (hint.contentEquals("IDS_STRING_JSPARSEDATE")) {
                    hint = this.context.getResources().getString(R.string.formfiller_jsparsedate);
                } else if (hint.contentEquals("IDS_STRING_JSRANGE1")) {
                    hint = this.context.getResources().getString(R.string.formfiller_jsrange1);
                } else if (hint.contentEquals("IDS_STRING_JSRANGE2")) {
                    hint = this.context.getResources().getString(R.string.formfiller_jsrange2);
                } else if (hint.contentEquals("IDS_STRING_JSRANGE3")) {
                    hint = this.context.getResources().getString(R.string.formfiller_jsrange3);
                } else if (hint.contentEquals("IDS_WARNING_REQUIRED")) {
                    hint = this.context.getResources().getString(R.string.formfiller_warning_required);
                } else if (hint.contentEquals("IDS_WARNING_UNDEFINED")) {
                    hint = this.context.getResources().getString(R.string.fromfiller_warning_undefined);
                } else {
                    hint = "";
                }

                result.setValue(43, hint);
                return 0;
            }

            // Event 14 opens the import picker; its callback fires on import, on cancel and on
            // dismiss, and any of these ends the wait.
            if (eventType == 14) {
                this.readerContext.getHost().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FormFiller.this.dialogDone = false;
                        FormFiller.this.showImportDialog(new DM_Event.EventCallback() {
                            @Override
                            public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                                FormFiller.this.dialogDone = true;
                            }
                        });
                    }
                });
            } else if (eventType == 15) {
                // Event 15 opens the save dialog, which writes the chosen path and a success flag
                // into result and sets dialogDone.
                this.readerContext.getHost().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FormFiller.this.dialogDone = false;
                        FormFiller.this.showSaveFdfDialog(params, result);
                    }
                });
            } else {
                // Event 110 answers slot 0 with the submit-folder path for the document's file
                // name, deleting any file already there, and returns without waiting.
                if (eventType == 110) {
                    result.setValue(0, this.getSubmitFilePath(this.docManager.getDocument().getDisplayFilePath(), true));
                    return 0;
                }

                // All other event types go to messageHandler with params as the payload; each
                // known case there sets dialogDone when done.
                Message msg = new Message();
                msg.what = eventType;
                msg.obj = params;
                this.messageHandler.sendMessage(msg);
            }
        }

        // Polls every 200 ms until dialogDone is true; exceptions are only logged, so an interrupt
        // does not end the wait.
        while(true) {
            try {
                Thread.sleep(200L);
                if (this.dialogDone) {
                    return 0;
                }
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the path of fileName's file name inside SubmitForm under external storage, creating
     * the folders as needed; returns null if the folder still does not exist. With delete true an
     * existing file at that path is removed first.
     */
    private String getSubmitFilePath(String fileName, boolean delete) {
        String dirName = Environment.getExternalStorageDirectory() + "/DocReader/SubmitForm/";
        File dir = new File(dirName);
        dir.exists();
        dir.mkdirs();
        // The folder is checked again after mkdirs, so a failed creation gives null.
        if (dir.exists()) {
            File file = new File(dir, AppFileUtil.getFileName(fileName));
            if (file.exists() && delete) {
                file.delete();
            }

            return file.getPath();
        } else {
            return null;
        }
    }

    /**
     * Deletes only plain files directly inside the folder; subfolders and their contents are kept.
     */
    private void clearSubmitFiles() {
        String dirName = Environment.getExternalStorageDirectory() + "/DocReader/SubmitForm/";
        File dir = new File(dirName);
        if (dir.exists()) {
            for (File child : dir.listFiles()) {
                if (child.isFile()) {
                    child.delete();
                }
            }
        }

    }

    /**
     * Asks for an FDF export name for the engine: on confirm result slot 1 gets the path and slot
     * 2 true; cancel stores false in slot 2. If the file exists a replace prompt appears, and
     * declining reopens this dialog while dialogDone stays false, so handleEvent keeps waiting.
     */
    private void showSaveFdfDialog(final AppParams params, final AppParams result) {
        final CommonDialog f = new CommonDialog(this.readerContext.getHost().getActivity());
        f.setTitle(this.context.getResources().getString(R.string.formfiller_export_title));
        f.getInputView().setVisibility(View.VISIBLE);
        final String fileName = AppFileUtil.getFileNameWithoutExt(this.docManager.getDocument().getDocumentInfo().filePath);
        f.getInputView().setText(fileName + ".fdf");
        Editable etext = f.getInputView().getText();
        if (etext instanceof Spannable) {
            // The base name is preselected so typing replaces it and keeps ".fdf", e.g.
            // "report.pdf" shows "report.fdf" with "report" (0 to 6) selected.
            Selection.setSelection((Spannable)etext, 0, fileName.length());
        }

        AppUtil.showSoftInput2(f.getInputView());
        // Cancel by button and by back both answer false, so the waiting caller always gets a
        // result.
        f.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                f.showDialogDefault();
                result.setValue(2, false);
                FormFiller.this.dialogDone = true;
            }
        });
        f.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                result.setValue(2, false);
                FormFiller.this.dialogDone = true;
            }
        });
        f.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                f.showDialogDefault();
                String inputFileName = f.getInputView().getText().toString();
                // ".fdf" is appended unless the name already ends with it in any case: "data"
                // becomes "<folder>/data.fdf", "Data.FDF" is kept as typed; the folder is the
                // document's own.
                if (inputFileName.toLowerCase().endsWith(".fdf")) {
                    FormFiller.this.exportPath = AppFileUtil.getFileFolder(FormFiller.this.docManager.getDocument().getDocumentInfo().filePath) + "/" + inputFileName;
                } else {
                    FormFiller.this.exportPath = AppFileUtil.getFileFolder(FormFiller.this.docManager.getDocument().getDocumentInfo().filePath) + "/" + inputFileName + ".fdf";
                }

                File tempFile = new File(FormFiller.this.exportPath);
                // Overwriting needs confirmation; only the replace OK writes the path and success.
                if (tempFile.exists()) {
                    final CommonDialog c = new CommonDialog(FormFiller.this.readerContext.getHost().getActivity());
                    c.setTitleRes(R.string.fm_file_exist);
                    c.getMessageView().setText(R.string.fx_string_filereplace_warning);
                    c.getInputView().setVisibility(View.GONE);
                    c.showDialog();
                    c.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            result.setValue(1, FormFiller.this.exportPath);
                            result.setValue(2, true);
                            c.showDialogDefault();
                            FormFiller.this.dialogDone = true;
                        }
                    });
                    c.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            c.showDialogDefault();
                            // Declining the replace reopens the name dialog with the same result
                            // object.
                            FormFiller.this.showSaveFdfDialog(params, result);
                        }
                    });
                    c.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // A back-cancel writes false only if no answer has been given yet.
                            if (!FormFiller.this.dialogDone) {
                                result.setValue(2, false);
                                FormFiller.this.dialogDone = true;
                            }

                        }
                    });
                } else {
                    result.setValue(1, FormFiller.this.exportPath);
                    result.setValue(2, true);
                    FormFiller.this.dialogDone = true;
                }

            }
        });
        f.showDialog();
    }

    /**
     * Sends the data file in param 29 through the share manager's mail, using address, charset,
     * encoding, encryption and note from params 24 to 28; the toast follows the mail callback's
     * result.
     */
    private void submitForm(AppParams params) {
        String address = (String)params.getValue(24);
        String charset = (String)params.getValue(25);
        String encoding = (String)params.getValue(26);
        String encryption = (String)params.getValue(27);
        String note = (String)params.getValue(28);
        String filePath = (String)params.getValue(29);
        // A path ending in ".tmp" is reported as failed and the file is deleted without sending.
        if (!filePath.endsWith(".tmp")) {
            // The subject is "Data from " plus the document's display name.
            String title = "Data from " + this.docManager.getDocument().getDisplayFileName();
            MediaScanner.ResultCallback callback = new MediaScanner.ResultCallback() {
                @Override
                public void result(boolean success) {
                    if (success) {
                        AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("form_submit_success", R.string.form_submit_success));
                    } else {
                        AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("form_submit_failed", R.string.form_submit_failed));
                    }

                }
            };
            this.appContext.getShareManager().sendMail(this.readerContext.getHost().getActivity(), filePath, address, charset, encoding, title, note, false, callback);
        } else {
            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("form_submit_failed", R.string.form_submit_failed));
            this.deleteFile(filePath);
        }
    }

    /**
     * Parses an FTP target "//user:password@host:port/path" from param 24 and uploads the file in
     * param 29. Example: "//u:p@h:2121/in" gives user u, password p, host h, port 2121, path "in".
     * A target not starting with "//" does nothing and shows no toast.
     */
    private void uploadViaFtp(AppParams params) {
        String url = (String)params.getValue(24);
        String username = "";
        String password = "";
        String path = "";
        int port = 21;
        final String fileName = (String)params.getValue(29);
        String host;
        // The "//" prefix is dropped before parsing.
        if (!AppUtil.isEmpty(url) && url.startsWith("//")) {
            host = url.substring(2);
            // The user part is everything before the last '@', so an '@' inside the password stays
            // in it, e.g. "u:p@x@h" gives password "p@x".
            if (host.lastIndexOf("@") != -1) {
                username = host.substring(0, host.lastIndexOf("@"));
                if (username.indexOf(":") != -1) {
                    if (username.indexOf(":") + 1 < username.length()) {
                        password = username.substring(username.indexOf(":") + 1);
                    }

                    username = username.substring(0, username.indexOf(":"));
                }
            } else {
                // Without '@' the login is "anonymous" with an empty password.
                username = "anonymous";
            }

            // Host starts after the last '@'; the path is what follows the first '/' after that.
            if (host.lastIndexOf("@") != -1) {
                host = host.substring(host.lastIndexOf("@") + 1);
                if (host.indexOf("/") != -1) {
                    path = host.substring(host.indexOf("/") + 1);
                    host = host.substring(0, host.indexOf("/"));
                }
            } else if (host.indexOf("/") != -1) {
                path = host.substring(host.indexOf("/") + 1);
                host = host.substring(0, host.indexOf("/"));
            }

            String portStr;
            // A colon in the host part splits off the port; an empty or non-numeric port leaves
            // 21.
            if (host.indexOf(":") != -1) {
                if (host.indexOf(":") + 1 < host.length()) {
                    portStr = host.substring(host.indexOf(":") + 1);

                    try {
                        port = Integer.parseInt(portStr);
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
                        port = 21;
                    }
                }

                host = host.substring(0, host.indexOf(":"));
            }

            // A colon in the path is also read as a port, and the path is cut there.
            if (!AppUtil.isEmpty(path) && path.indexOf(":") != -1) {
                if (path.indexOf(":") + 1 < path.length()) {
                    portStr = path.substring(path.indexOf(":") + 1);

                    try {
                        port = Integer.parseInt(portStr);
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
                        port = 21;
                    }
                }

                path = path.substring(0, path.indexOf(":"));
            }

            // A missing file fails at once with a toast.
            File f = new File(fileName);
            if (f.exists()) {
                // ".tmp" files are reported as failed and deleted instead of uploaded.
                if (f.getName().endsWith(".tmp")) {
                    AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("form_submit_failed", R.string.form_submit_failed));
                    this.deleteFile(fileName);
                    return;
                }

                // The transfer runs with its own listener; the file is deleted on success and on
                // the two failure results, and kept for any other result.
                FileTransferStarter.startFileTransfer(host, port, username, password, f, path, new FileUploader.TransferListener() {
                    @Override
                    public void onTransferResult(String result, long nTotal, File location) {
                        if ("FTP_UPLOAD_SUCCESS".equals(result)) {
                            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("form_submit_success", R.string.form_submit_success));
                            FormFiller.this.deleteFile(fileName);
                        } else if ("FTP_UPLOAD_FAIL".equals(result) || "FTP_CONNECT_FAIL".equals(result)) {
                            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("form_submit_failed", R.string.form_submit_failed));
                            FormFiller.this.deleteFile(fileName);
                        }

                    }
                });
            } else {
                AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("form_submit_failed", R.string.form_submit_failed));
            }
        }

    }

    private void uploadViaHttp(AppParams params) {
        String url = "";
        String url2 = (String)params.getValue(24);
        final String fileName = (String)params.getValue(29);
        if (!AppUtil.isEmpty(url2) && url2.startsWith("//")) {
            url = "http:" + url2;
        } else {
            // The empty file-name check runs only when the target does not start with "//".
            if (AppUtil.isEmpty(fileName)) {
                AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("form_submit_failed", R.string.form_submit_failed));
                return;
            }

            url = "http://" + url2;
        }

        // A missing file reports failure and nothing is posted.
        File f = new File(fileName);
        if (f.exists()) {
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("form_submit_failed", R.string.form_submit_failed));
                return;
            }

            HttpUtil.httpPostStream(url, fis, null, null);
            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("form_submit_success", R.string.form_submit_success));
            this.deleteFile(fileName);
        } else {
            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("form_submit_failed", R.string.form_submit_failed));
        }

    }

    private void uploadViaHttps(AppParams params) {
        String url = "";
        String url2 = (String)params.getValue(24);
        final String fileName = (String)params.getValue(29);
        if (!AppUtil.isEmpty(url2) && url2.startsWith("//")) {
            url = "https:" + url2;
        } else {
            if (AppUtil.isEmpty(fileName)) {
                AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("form_submit_failed", R.string.form_submit_failed));
                return;
            }

            url = "https://" + url2;
        }

        File f = new File(fileName);
        if (f.exists()) {
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("form_submit_failed", R.string.form_submit_failed));
                return;
            }

            HttpUtil.httpPostStream(url, fis, null, null);
            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("form_submit_success", R.string.form_submit_success));
            this.deleteFile(fileName);
        } else {
            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("form_submit_failed", R.string.form_submit_failed));
        }

    }

    /**
     * Empty names and missing files are ignored.
     */
    private void deleteFile(String fileName) {
        if (!AppUtil.isEmpty(fileName)) {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        }

    }

    /**
     * Euclidean distance between the two points, e.g. (0, 0) to (3, 4) gives 5.
     */
    private double distance(PointF prev, PointF next) {
        return Math.sqrt(Math.abs((prev.x - next.x) * (prev.x - next.x) + (prev.y - next.y) * (prev.y - next.y)));
    }

    /**
     * Posts a reset-form event with an empty undo item and field type 0; the callback refreshes
     * rects and notifies listeners whatever the success flag.
     */
    public void resetForm() {
        FF_UndoItem undoItem = new FF_UndoItem();
        FF_ResetFormEvent event = new FF_ResetFormEvent(undoItem, 0);
        event.mType = 44;
        this.readerContext.getToolManager().postEvent(2, this.getName(), event, this.docManager.getDocument(), new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                // The page-independent refresh is used because a form reset is not tied to one
                // field.
                FormFillerUtils.updateRectsForUndo(event, page, FormFiller.this.docManager);
                AppCore.getInstance().getEventManager().notifyFormReset(AppCore.getInstance().getReadModule().getReaderView().getDocument());
            }
        });
    }

    /**
     * Opens a file picker starting at the SD path; its button id 4 imports the first listed file,
     * id 1 dismisses. The callback gets true after an import and false on cancel or dismiss.
     */
    public void showImportDialog(final DM_Event.EventCallback callback) {
        final CloudSelectFileView selectFileView = new CloudSelectFileView(AppCore.getInstance().getReadModule().getHost().getActivity(), AppFileUtil.getSDPath());
        selectFileView.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Visible, readable folders pass, and files only when their name ends in ".fdf" in
                // any case.
                if (!f.isHidden() && f.canRead()) {
                    return !f.isFile() || f.getName().toLowerCase().endsWith(".fdf");
                } else {
                    return false;
                }
            }
        }, true);
        selectFileView.setFileFilter(null, true);
        selectFileView.setTitle(AppCore.getInstance().getAppContext().getResources().getString(R.string.formfiller_import_title));
        selectFileView.setButtons(5L);
        selectFileView.setButtonEnabled(false, 4L);
        selectFileView.setListener(new DialogCallback() {
            @Override
            public void onResult(long id) {
                if (id == 4L) {
                    List<FileItem> files = selectFileView.getFileItems();
                    // The import event is posted before the listeners are notified and the picker
                    // dismissed.
                    FormFiller.this.importFdfFile(files.get(0).path);
                    AppCore.getInstance().getEventManager().notifyFormImported(AppCore.getInstance().getReadModule().getReaderView().getDocument(), 1);
                    selectFileView.dismiss();
                    if (callback != null) {
                        callback.onEvent(null, true, 0, null);
                    }
                } else if (id == 1L) {
                    selectFileView.dismiss();
                    if (callback != null) {
                        callback.onEvent(null, false, 0, null);
                    }
                }

            }

            @Override
            public void onBackClick() {
            }
        });
        // Dismissal, by any route, reports false to the callback.
        selectFileView.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {
                    callback.onEvent(null, false, 0, null);
                }

            }
        });
        selectFileView.showDialog(false);
    }

    /**
     * Same name dialog as showSaveFdfDialog, but here the app exports itself by posting event 48
     * with the path in slot 1 instead of answering a waiting caller.
     */
    public void exportFdfFromDialog() {
        final CommonDialog f = new CommonDialog(this.readerContext.getHost().getActivity());
        f.setTitle(this.context.getResources().getString(R.string.formfiller_export_title));
        f.getInputView().setVisibility(View.VISIBLE);
        final String fileName = AppFileUtil.getFileNameWithoutExt(this.docManager.getDocument().getDocumentInfo().filePath);
        f.getInputView().setText(fileName + ".fdf");
        Editable etext = f.getInputView().getText();
        if (etext instanceof Spannable) {
            Selection.setSelection((Spannable)etext, 0, fileName.length());
        }

        AppUtil.showSoftInput2(f.getInputView());
        f.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                f.showDialogDefault();
            }
        });
        f.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                f.showDialogDefault();
                String inputFileName = f.getInputView().getText().toString();
                // Same ".fdf" rule: appended unless already present in any case, placed in the
                // document's folder.
                if (inputFileName.toLowerCase().endsWith(".fdf")) {
                    FormFiller.this.exportPath = AppFileUtil.getFileFolder(FormFiller.this.docManager.getDocument().getDocumentInfo().filePath) + "/" + inputFileName;
                } else {
                    FormFiller.this.exportPath = AppFileUtil.getFileFolder(FormFiller.this.docManager.getDocument().getDocumentInfo().filePath) + "/" + inputFileName + ".fdf";
                }

                File temFile = new File(FormFiller.this.exportPath);
                // An existing file needs confirmation; declining reopens this dialog.
                if (temFile.exists()) {
                    final CommonDialog confirmDialog = new CommonDialog(FormFiller.this.readerContext.getHost().getActivity());
                    confirmDialog.setTitleRes(R.string.fm_file_exist);
                    confirmDialog.getMessageView().setText(R.string.fx_string_filereplace_warning);
                    confirmDialog.getInputView().setVisibility(View.GONE);
                    confirmDialog.showDialog();
                    confirmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On the replace path only success is acted on, by notifying
                            // listeners; a failure shows nothing.
                            FF_Event event = new FF_Event();
                            event.mType = 48;
                            event.mDatas = new AppParams();
                            event.mDatas.setValue(1, FormFiller.this.exportPath);
                            FormFiller.this.readerContext.getToolManager().postEvent(2, FormFiller.this.getName(), event, FormFiller.this.docManager.getDocument(), new DM_Event.EventCallback() {
                                @Override
                                public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                                    if (success) {
                                        AppCore.getInstance().getEventManager().notifyFormExported(AppCore.getInstance().getReadModule().getReaderView().getDocument(), 1, 1);
                                    }

                                }
                            });
                            confirmDialog.showDialogDefault();
                            FormFiller.this.dialogDone = true;
                        }
                    });
                    confirmDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.showDialogDefault();
                            FormFiller.this.exportFdfFromDialog();
                        }
                    });
                } else {
                    // On the new-file path a failure shows the export error toast and a success
                    // notifies listeners.
                    FF_Event event = new FF_Event();
                    event.mType = 48;
                    event.mDatas = new AppParams();
                    event.mDatas.setValue(1, FormFiller.this.exportPath);
                    FormFiller.this.readerContext.getToolManager().postEvent(2, FormFiller.this.getName(), event, FormFiller.this.docManager.getDocument(), new DM_Event.EventCallback() {
                        @Override
                        public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                            if (!success) {
                                AppCore.getInstance().getToast().showToast(FormFiller.this.context.getResources().getString(R.string.formfiller_export_error));
                            } else {
                                AppCore.getInstance().getEventManager().notifyFormExported(AppCore.getInstance().getReadModule().getReaderView().getDocument(), 1, 1);
                            }

                        }
                    });
                }
            }
        });
        f.showDialog();
    }

    /**
     * Posts event 47 with the FDF path in slot 1 and no callback, so nothing here learns whether
     * the import succeeded.
     */
    public void importFdfFile(String filePath) {
        FF_Event event = new FF_Event();
        event.mType = 47;
        event.mDatas = new AppParams();
        event.mDatas.setValue(1, filePath);
        this.readerContext.getToolManager().postEvent(2, this.getName(), event, this.docManager.getDocument(), null);
    }

    /**
     * Tracks deselection to tear down UI left behind. When a field is replaced by null it becomes
     * both editAnnot and navAnnot; on a later replacement by a non-null annotation the editor goes
     * if editAnnot was a text-entry field and the new one is not, and the bar goes if navAnnot was
     * a form field and the new one is not.
     */
    public void registerAnnotListener() {
        this.annotChangeListener = new AnnotListener() {
            @Override
            public void onAnnotAdded(DM_Page page, DM_Annot annot, AppParams extra) {
            }

            @Override
            public void onAnnotReplaced(DM_Annot oldAnnot, DM_Annot newAnnot) {
                // Example: text-entry field, then null, then an annotation that is not a
                // text-entry field: the second replacement removes the editor and clears
                // editAnnot.
                if (newAnnot != null && FormFiller.this.isTextOrCustomField(FormFiller.this.editAnnot) && !FormFiller.this.isTextOrCustomField(newAnnot)) {
                    if (FormFiller.this.refreshTask != null) {
                        FormFiller.this.refreshTask.removeCallbacks(FormFiller.this.refreshTask);
                    }

                    FormFiller.this.refreshTask = null;
                    AppUtil.hideSoftInput(FormFiller.this.hiddenEditText);
                    FormFiller.this.editVisible = false;
                    FormFiller.this.readerContext.getHost().getRootLayout().removeView(FormFiller.this.hiddenEditText);
                    FormFiller.this.editAnnot = null;
                }

                // Padding is reset with visibility, and navAnnot cleared so the hide happens once.
                if (newAnnot != null && FormFiller.this.isFormField(FormFiller.this.navAnnot) && !FormFiller.this.isFormField(newAnnot)) {
                    FormFiller.this.formNavigation.getNavigationView().setVisibility(View.INVISIBLE);
                    FormFiller.this.formNavigation.getNavigationView().setPadding(0, 0, 0, 0);
                    FormFiller.this.navAnnot = null;
                }

                // This assignment comes last so it does not affect the checks in the same call.
                if (oldAnnot != null && newAnnot == null) {
                    FormFiller.this.editAnnot = oldAnnot;
                    FormFiller.this.navAnnot = oldAnnot;
                }

            }

            @Override
            public void onAnnotUpdated(DM_Page page, DM_Annot annot, AppParams extra) {
            }

            @Override
            public void onAnnotRemoved(DM_Page page, DM_Annot annot, AppParams extra) {
            }
        };
        // Added to the global event manager; nothing here removes it, so calling this twice adds
        // two listeners.
        AppCore.getInstance().getEventManager().addAnnotListener(this.annotChangeListener);
    }

    /**
     * True for type 6, or type 4 with custom text allowed; false for null or anything that is not
     * an FF_Annot.
     */
    private boolean isTextOrCustomField(DM_Annot annot) {
        if (annot == null) {
            return false;
        } else if (!(annot instanceof FF_Annot)) {
            return false;
        } else {
            return ((FF_Annot)annot).getFieldType() == 6 || ((FF_Annot)annot).getFieldType() == 4 && ((FF_Annot)annot).getAllowCustomText();
        }
    }

    /**
     * True for any FF_Annot whose type is not 1; false for null and other annotation kinds.
     */
    private boolean isFormField(DM_Annot annot) {
        if (annot == null) {
            return false;
        } else if (!(annot instanceof FF_Annot)) {
            return false;
        } else {
            return ((FF_Annot)annot).getFieldType() != 1;
        }
    }

    /**
     * Full teardown: hides and unpads the bar, stops the refresh task, detaches the editor and
     * undoes the scroll offset.
     */
    public void hideFormNavigation() {
        this.formNavigation.getNavigationView().setVisibility(View.INVISIBLE);
        this.formNavigation.getNavigationView().setPadding(0, 0, 0, 0);
        if (this.refreshTask != null) {
            this.refreshTask.removeCallbacks(this.refreshTask);
        }

        this.refreshTask = null;
        this.editVisible = false;
        if (this.hiddenEditText != null) {
            this.readerContext.getHost().getRootLayout().removeView(this.hiddenEditText);
        }

        this.resetScrollOffset();
        // The keyboard is hidden after the editor has been detached from the layout.
        AppUtil.hideSoftInput(this.hiddenEditText);
    }

    /**
     * Acts only when an offset is set, so the frequent calls from drawOnPage do not call
     * setCurrentPage(0) each time.
     */
    public void resetScrollOffset() {
        if (this.scrollOffset != 0) {
            this.scrollOffset = 0;
            this.docManager.setCurrentPage(0);
        }

    }

    /**
     * Runs forwarded engine requests on messageHandler's looper; every known case sets dialogDone
     * at its end so handleEvent returns. Cases that load a page set the flag as soon as the load
     * is requested, not when its callback runs.
     */
    private class MessageHandler extends Handler {
        private MessageHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            final AppParams params = (AppParams)msg.obj;
            switch(msg.what) {
                // Scrolls to the page and position given in params 20 to 22.
                case 0: {
                    int pageIndex = (Integer)params.getValue(20);
                    int x = (Integer)params.getValue(21);
                    int y = (Integer)params.getValue(22);
                    FormFiller.this.docManager.scrollToPage(pageIndex, x, y, true);
                    FormFiller.this.dialogDone = true;
                    break;
                }
                // Shows the URL from param 23 in a dialog; the wait ends as soon as the dialog is
                // shown.
                case 1: {
                    String url = (String)params.getValue(23);
                    AppUtil.showUrlDialog(FormFiller.this.readerContext.getHost().getActivity(), url);
                    FormFiller.this.dialogDone = true;
                    break;
                }
                // Repaints the named field's box on page 36, grown by 5 units, when that page has
                // a view.
                case 4: {
                    int pageIndex = (Integer)params.getValue(36);
                    String annotName = (String)params.getValue(37);
                    PageView pageView = FormFiller.this.docManager.getPageView(pageIndex);
                    if (pageView != null) {
                        DM_RectF bBox = FormFiller.this.docManager.getDocument().getPage(pageIndex).getAnnot(annotName).getBBox();
                        RectF rect = new RectF(bBox.left, bBox.top, bBox.right, bBox.bottom);
                        pageView.intersects(rect);
                        rect.inset(-5.0F, -5.0F);
                        pageView.updateBounds(PdfUtil.rectFToRect(rect));
                        pageView.renderRect(PdfUtil.rectFToRect(rect), true, false, new DM_Event.EventCallback() {
                            @Override
                            public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                            }
                        });
                    }

                    FormFiller.this.dialogDone = true;
                    break;
                }
                // Removes the named annotation once its page loads, after clearing the selection
                // without notification, and repaints the undo rect from param 8, grown by 5 units.
                case 5: {
                    final int pageIndex = (Integer)params.getValue(36);
                    final String annotName = (String)params.getValue(37);
                    RectF undoRect = (RectF)params.getValue(8);
                    FormFiller.this.docManager.getDocument().getPage(pageIndex, new TaggedResultListener<DM_Page, Void, Void>() {
                        @Override
                        public void onResult(boolean success, DM_Page page, Void error, Void progress) {
                            if (success) {
                                DM_Annot annot = page.getAnnot(annotName);
                                FormFiller.this.docManager.getDocument().setCurrentAnnot((DM_Annot)null, false);
                                page.removedAnnot(annot, null);
                            }

                        }

                        @Override
                        public void setTag(long tag) {
                        }
                    });
                    // The repaint is issued right after the page request, without waiting for the
                    // removal.
                    PageView pageView = FormFiller.this.docManager.getPageView(pageIndex);
                    if (pageView != null) {
                        pageView.intersects(undoRect);
                        undoRect.inset(-5.0F, -5.0F);
                        pageView.renderRect(PdfUtil.rectFToRect(undoRect), true, false, new DM_Event.EventCallback() {
                            @Override
                            public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                            }
                        });
                    }

                    FormFiller.this.dialogDone = true;
                    break;
                }
                // Applies the property changes selected by the bits of param 39 to the named field
                // once its page loads.
                case 7: {
                    final int pageIndex = (Integer)params.getValue(36);
                    final String annotName = (String)params.getValue(37);
                    final int flag = (Integer)params.getValue(39);
                    FormFiller.this.docManager.getDocument().getPage(pageIndex, new TaggedResultListener<DM_Page, Void, Void>() {
                        @Override
                        public void onResult(boolean success, DM_Page page, Void error, Void progress) {
                            if (success) {
                                DM_Annot annot = page.getAnnot(annotName);
                                int value;
                                // Bit 1 sets the item count from slot 1, bit 2 the font size from
                                // slot 2, bit 4 the rotation from slot 4, bit 8 the custom-text
                                // permission from slot 8. Example: flag 10 (8 | 2) updates only
                                // the font size and the custom-text permission.
                                if ((flag & 1) > 0) {
                                    value = (Integer)params.getValue(1);
                                    ((FF_Annot)annot).setItemsCount(value);
                                }

                                if ((flag & 2) > 0) {
                                    value = (Integer)params.getValue(2);
                                    ((FF_Annot)annot).setFontSize(value);
                                }

                                if ((flag & 4) > 0) {
                                    value = (Integer)params.getValue(4);
                                    ((FF_Annot)annot).setRotate(value);
                                }

                                if ((flag & 8) > 0) {
                                    boolean allowCustom = (Boolean)params.getValue(8);
                                    ((FF_Annot)annot).setAllowCustomText(allowCustom);
                                }
                            }

                        }

                        @Override
                        public void setTag(long tag) {
                        }
                    });
                    FormFiller.this.dialogDone = true;
                    break;
                }
                // Clears the selection with notification and jumps to the named field once its
                // page loads.
                case 8: {
                    final int pageIndex = (Integer)params.getValue(36);
                    final String annotName = (String)params.getValue(37);
                    FormFiller.this.docManager.getDocument().getPage(pageIndex, new TaggedResultListener<DM_Page, Void, Void>() {
                        @Override
                        public void onResult(boolean success, DM_Page page, Void error, Void progress) {
                            if (success) {
                                FormFiller.this.docManager.getDocument().setCurrentAnnot((DM_Annot)null, true);
                                DM_Annot annot = page.getAnnot(annotName);
                                FormFiller.this.docManager.getDocument().jumpToAnnot(pageIndex, annot.getNM());
                            }

                        }

                        @Override
                        public void setTag(long tag) {
                        }
                    });
                    FormFiller.this.dialogDone = true;
                    break;
                }
                // Marks the form as changed for any code reading the static flag.
                case 9:
                    FormFiller.formChanged = true;
                    FormFiller.this.dialogDone = true;
                    break;
                // Drops the document's undo and redo history.
                case 12:
                    FormFiller.this.docManager.getDocument().clearUndoRedo();
                    FormFiller.this.dialogDone = true;
                    break;
                // For each page, unions the boxes of all form fields into one rect, grows it by 5
                // units and repaints it.
                case 13: {
                    PageView pageView = null;

                    for(int i = 0; i < FormFiller.this.docManager.getDocument().getPageCount(); ++i) {
                        DM_Page page = FormFiller.this.docManager.getDocument().getPage(i);
                        if (page != null) {
                            // unit starts empty, and RectF.union adopts the first non-empty box
                            // outright, so the origin is not pulled into the result.
                            RectF unit = new RectF(0.0F, 0.0F, 0.0F, 0.0F);

                            for(int j = 0; j < page.getAnnotCount(); ++j) {
                                DM_Annot annot = FormFiller.this.docManager.getDocument().getPage(i).getAnnot(j);
                                if (annot instanceof FF_Annot) {
                                    pageView = FormFiller.this.docManager.getPageView(i);
                                    if (pageView != null) {
                                        DM_RectF bBox = annot.getBBox();
                                        RectF rect = new RectF(bBox.left, bBox.top, bBox.right, bBox.bottom);
                                        pageView.intersects(rect);
                                        unit.union(rect);
                                    }
                                }
                            }

                            // The margin is added once per page, after the union.
                            unit.inset(-5.0F, -5.0F);
                            if (pageView != null) {
                                pageView.renderRect(PdfUtil.rectFToRect(unit), true, false, new DM_Event.EventCallback() {
                                    @Override
                                    public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
                                    }
                                });
                            }
                        }
                    }

                    FormFiller.this.dialogDone = true;
                    break;
                }
                // Mail is sent from this thread; dialogDone is set right after the share request
                // is made.
                case 102:
                    FormFiller.this.submitForm(params);
                    FormFiller.this.dialogDone = true;
                    break;
                // Uploads do network work, so they run on the thread manager; dialogDone is set at
                // once, before the upload finishes.
                case 103:
                    AppCore.getInstance().getThreadManager().execute(new Runnable() {
                        @Override
                        public void run() {
                            FormFiller.this.uploadViaFtp(params);
                        }
                    });
                    FormFiller.this.dialogDone = true;
                    break;
                case 104:
                    AppCore.getInstance().getThreadManager().execute(new Runnable() {
                        @Override
                        public void run() {
                            FormFiller.this.uploadViaHttp(params);
                        }
                    });
                    FormFiller.this.dialogDone = true;
                    break;
                case 105:
                    AppCore.getInstance().getThreadManager().execute(new Runnable() {
                        @Override
                        public void run() {
                            FormFiller.this.uploadViaHttps(params);
                        }
                    });
                    FormFiller.this.dialogDone = true;
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Handler and Runnable in one, posting itself. When it runs it hides the bar, hides the
     * keyboard and undoes the scroll offset, unless a form field is current by then.
     */
    private class HideNavTask extends Handler implements Runnable {
        private HideNavTask() {
        }

        @Override
        public void run() {
            // Skips everything when the view or its document is gone.
            if (FormFiller.this.docManager != null && FormFiller.this.docManager.getDocument() != null) {
                if (FormFiller.this.docManager.getDocument().getCurrentAnnot() == null || !(FormFiller.this.docManager.getDocument().getCurrentAnnot() instanceof FF_Annot)) {
                    FormFiller.this.formNavigation.getNavigationView().setVisibility(View.INVISIBLE);
                    AppUtil.hideSoftInput(FormFiller.this.hiddenEditText);
                    FormFiller.this.resetScrollOffset();
                }

            }
        }
    }

    /**
     * Repaints the field's box on a loop: first after 300 ms, then every 500 ms. It stops
     * rescheduling when the field's page view is missing; otherwise only a teardown that removes
     * its callbacks stops it.
     */
    private class AnnotRefreshTask extends Handler implements Runnable {
        private DM_Annot annot;

        public AnnotRefreshTask(DM_Annot annot) {
            this.annot = annot;
        }

        /**
         * Lets a newly selected field reuse the running loop instead of starting a second one.
         */
        public void setAnnot(DM_Annot annot) {
            this.annot = annot;
        }

        @Override
        public void run() {
            PageView pageView = FormFiller.this.docManager.getPageView(this.annot.getPage().getPageIndex());
            if (pageView != null) {
                // Repaints the plain box, without the 5-unit margin the character paths add.
                RectF rect = PdfUtil.toRectF(this.annot.getBBox());
                pageView.intersects(rect);
                pageView.renderRect(PdfUtil.rectFToRect(rect), true, false, new DM_Event.EventCallback() {
                    @Override
                    public void onEvent(DM_Event event, boolean success, int index, DM_Page doc) {
                    }
                });
                // With getTopBarHeight below a fifth of the screen the bar's padding is cleared on
                // each pass.
                if (FormFillerUtils.getTopBarHeight() < FormFiller.this.appContext.getDisplay().getScreenHeight() / 5) {
                    FormFiller.this.formNavigation.getNavigationView().setPadding(0, 0, 0, 0);
                }

                // Reschedules itself; removeCallbacks(this) in the teardown paths is what ends the
                // loop.
                this.postDelayed(this, 500L);
            }

        }
    }
}
