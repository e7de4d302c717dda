/*
 * A typewriter-style text annotation tool for a page. A type 0 touch picks an anchor point and
 * creates a FreeTextEditor, a type 1 touch attaches a hidden EditText that takes keyboard input,
 * and onDraw has the FreeTextEditor lay out and draw the typed text and caret on each pass. A type
 * 100 or 101 touch outside the current box commits the text. commitText builds an undo item,
 * dispatches an add event, and on success adds a TW_Annot to the page, marks the document modified
 * and pushes the undo item. The touch, draw, commit and setter code share the anchor, origin,
 * caret, box-size, text and editor fields, which are reset after a commit or when page ranges are
 * removed. A type 0 touch must come before type 1, because type 1 uses the renderer that type 0
 * creates.
 */
package com.ralderia.annot.ft.typewriter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralderia.annot.ft.freetext.FreeTextEditor;
import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.KeyboardUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReaderCore;
import com.readdle.PDFExpert5.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Implements Tool. Only the PageView-based touch and draw overloads do any work; the DocView
 * overloads return false or draw nothing.
 */
class TypewriterTool implements Tool {

    /**
     * Set by onCaretIndexChanged when the requested caret index is at or past the text length;
     * onDraw then passes the selection end plus one to the renderer.
     */
    private boolean cursorAtEnd;
    /**
     * Touch point in the same coordinates the touch handler receives, clamped by clampToPage; it
     * is the top-left corner of the box used to tell inside touches from outside ones.
     */
    private PointF anchorPoint = new PointF(0,0);
    /**
     * -1 means no page holds a box. onDraw draws live text only on the page with this index, and
     * the style setters refresh this page.
     */
    public int activePage = -1;
    /**
     * Captured on each type 0 touch; clampToPage compares against the live page size but computes
     * the clamped value from these.
     */
    private float pageWidth;
    private float pageHeight;
    /**
     * Box size reported by the renderer through onScrollX and onScrollY. It sizes the hit
     * rectangle, the refresh bounds and the committed bounding box.
     */
    private float boxWidth;
    private float boxHeight;
    /**
     * The anchor converted by hitTestScreenPoint; onDraw, commitText and the setters convert
     * copies of it back before use.
     */
    private PointF origin = new PointF(0,0);
    /**
     * Caret location; (0,0) means no caret has been placed, and onDraw skips converting it in that
     * case.
     */
    private PointF cursorPoint = new PointF(0,0);
    private ReaderCore host=AppCore.getInstance().getReadModule();
    private Context context= AppCore.getInstance().getAppContext();
    private AppCore app=AppCore.getInstance();

    /**
     * pageIndex follows every anchor placement while activePage keeps its first value until reset
     * to -1; commitText works on pageIndex.
     */
    private int pageIndex,color,opacity;
    /**
     * Editor content with emoji stripped, updated on every change; when it is null or empty,
     * commitText creates no annotation.
     */
    private String text,font;
    private EditText textEditor;
    private FreeTextEditor renderer;
    private float fontSize;
    private String displayName;
    private ArrayList<Integer> displayIcons;
    /**
     * True while an editor is attached; a type 0 touch is ignored while it is set, so the anchor
     * cannot move during typing.
     */
    private boolean editing;
    /**
     * The annotation added by the last commit, drawn by onDraw until its page area finishes
     * re-rendering.
     */
    private DM_Annot currentAnnot;
    /**
     * Set when an outside touch should commit the current text and reopen a box at the touched
     * point through finishListener.
     */
    private boolean repositioning;
    private Callback2 finishListener;
    /**
     * Toggled by outside touches and cleared when the keyboard hides; together with repositioning
     * it decides whether a commit keeps the editor and fires finishListener.
     */
    private boolean active = true;
    /**
     * While true, onDeactivate skips its own commit.
     */
    private boolean pendingCommit;

    /**
     * Loads the display resources and registers a document listener in which only
     * onPageRangeRemoved acts.
     */
    public TypewriterTool() {
        initResources();

        AppCore.getInstance().getEventManager().addDocListener(new DocListenerAdapter() {
            @Override
            public void onPageRangeRemoved(DM_Document document, int start, int end) {
                text = "";
                anchorPoint.set(0,0);
                cursorPoint.set(0,0);
                activePage = -1;
                AppUtil.hideSoftInput(textEditor);
                host.getHost().getContainer().removeView(textEditor);
                host.getReaderView().setCurrentPage(0);
                if(renderer!=null)renderer.setScrollOffset(0);
                textEditor = null;
                boxHeight = 0;
                boxWidth = 0;
                editing = false;
                if(renderer!=null)renderer.getBlinkHandler().removeCallbacks((Runnable) renderer.getBlinkHandler());
                currentAnnot = null;
                repositioning = false;
            }

            @Override
            public void onDocOpened(DocumentSettings docEvent) {
            }

            @Override
            public void onDocModified(DM_Document document) {
            }

            @Override
            public void onPagesMoved(DM_Document document, int start, int end) {
            }

        });

    }

    /**
     * Resolves the display name and the single icon through AppResource, passing a resource name
     * together with a fallback id.
     */
    private void initResources() {
        displayName = AppResource.getAppStringRes("annot_tool_display_name_typewrite", R.string.annot_tool_display_name_typewrite);
        displayIcons = new ArrayList<Integer>();
        displayIcons.add(AppResource.resolveResourceId(AppResource.R2.drawable,"annot_toll_prompt_typwriter",R.drawable._30500_annot_toll_prompt_typwriter));
    }

    

    /**
     * Hiding the keyboard clears active. The next outside touch then takes the repositioning
     * branch and opens a new box at that point, where it would otherwise close the editor.
     */
    @Override
    public void onActivate() {
        activePage = -1;
        active = true;
        pendingCommit = false;

        KeyboardUtil.setKeyboardListener(host.getHost().getContainer(), new KeyboardUtil.KeyboardListener() {
            @Override
            public void onKeyboardShown(int keyboardHeight) {

            }

            @Override
            public void onKeyboardHidden() {
                active = false;
            }
        });

    }

    /**
     * repositioning is cleared first so that the commit detaches the editor rather than reopening
     * a box; the keyboard listener is then removed.
     */
    @Override
    public void onDeactivate() {
        if(textEditor!=null){
            repositioning = false;
            if(! pendingCommit) commitText();
        }
        KeyboardUtil.clearKeyboardListener(host.getHost().getContainer());
        active = true;

    }

    /**
     * Handles each event type in turn: 0 places the anchor, 1 attaches the editor, 2 is consumed,
     * 3 clears the anchor and caret, and 100 and 101 either move the caret inside the box or
     * commit on an outside touch. Returning false leaves the event to other handlers.
     */
    @Override
    public boolean onTouchEvent(final PageView page, MotionEvent e1, MotionEvent e2, int type, final PointF point) {

        // No annotation goes on a damaged page. On type 0 a toast is shown and the tool is
        // dropped, and events of every type are consumed.
        if (page.getPage().isDamaged()) {
            if (type == 0) {
                AppUtil.showDocumentDamagedToast(context);
                host.getToolManager().setActiveTool(null);
            }
            return true;
        }
        PointF pagePoint = new PointF(point.x,point.y);
        float x = pagePoint.x, y = pagePoint.y;
        page.getPage().retain();
        // isPointOnPage gets a fresh copy, so x and y below stay as received; the page is retained
        // for the call and released after it.
        page.isPointOnPage(new PointF(pagePoint.x, pagePoint.y));
        page.getPage().release();
        switch (type) {
            case 0:
                // Ignored while another tool is active or a box is already being edited.
                if(host.getToolManager().getActiveTool() != this || editing) return false;

                // A new renderer is made for each placement; clampToPage needs it to measure line
                // height with the current font and size.
                renderer = new FreeTextEditor();
                pageWidth = page.getWidth();
                pageHeight = page.getHeight();
                anchorPoint.set(x,y);
                clampToPage(page, anchorPoint);
                origin.set(anchorPoint.x,anchorPoint.y);
                // origin takes the converted anchor, while anchorPoint stays in touch coordinates
                // for the outside-touch test.
                host.getReaderView().hitTestScreenPoint(page.getPageIndex(),origin);
                if(activePage==-1)activePage = page.getPageIndex();
                pageIndex = page.getPageIndex();
                return true;
            case 1:
                // The editor is created only once per box; later type 1 events only set active
                // again.
                if(host.getToolManager().getActiveTool() == this && textEditor == null) {
                    // a 1x1 hidden EditText receives the keyboard input
                    textEditor = new EditText(context);
                    textEditor.setLayoutParams(new ViewGroup.LayoutParams(1,1));
                    textEditor.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Emoji are stripped before the text is stored, so what gets drawn and
                            // committed has none; the page's updateBounds is then called with a
                            // null rect.
                            String textTmp = FreeTextEditor.stripEmoji(String.valueOf(s));
                            text = textTmp;
                            page.updateBounds(null);
                        }
                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    // The renderer reports its box size and caret changes back through this
                    // callback; the box size drives hit-testing and the committed bounding box.
                    renderer.setListener(new FreeTextEditor.EditCallback() {
                        @Override
                        public void onScrollX(float w) {
                            boxWidth = w;
                        }
                        @SuppressWarnings("SuspiciousNameCombination")
                        @Override
                        public void onScrollY(float h) {
                            boxHeight = h;
                        }

                        @Override
                        public void onCaretIndexChanged(int index) {
                            System.err.println("selectIndex  " + index);
                            // setSelection needs an index within the text, so a larger index is
                            // clamped and cursorAtEnd is set. Example: with text "abc" and index
                            // 5, the selection becomes 3 and onDraw passes 4 to the renderer.
                            if(index>=textEditor.getText().length()){
                                index = textEditor.getText().length();
                                cursorAtEnd = true;
                            }
                            else cursorAtEnd = false;
                            textEditor.setSelection(index);
                        }

                        @Override
                        public void onCaretMoved(float textEndX, float textEndY) {
                            // The caret end point is passed through isPointOnPage and stored as
                            // cursorPoint, which onDraw converts back with hitTestPagePoint.
                            PointF PagePoint = new PointF(textEndX,textEndY);
                            page.isPointOnPage(PagePoint);
                            cursorPoint.set(PagePoint.x,PagePoint.y);
                        }

                    });

                    // The 1x1 editor must be in the view hierarchy to get focus and keyboard
                    // input; the caret blink starts 500 ms later.
                    host.getHost().getContainer().addView(textEditor);
                    host.getReaderView().invalidate(null);
                    AppUtil.showSoftInput2(textEditor);
                    renderer.getBlinkHandler().postDelayed((Runnable) renderer.getBlinkHandler(), 500);
                    editing = true;
                }

                active = true;
                return false;
            case 2:
                return true;
            case 3:
                anchorPoint.set(0,0);
                // Clears the anchor and the caret and sets active again.
                cursorPoint.set(0,0);
                active = true;
                return true;

            case 100:
            case 101:
                // Without an attached editor there is no box to test against.
                if(host.getToolManager().getActiveTool() != this || textEditor == null) return false;
                // The hit box uses anchorPoint, which is in the same coordinates as x and y.
                // Example: anchor (100,200) with a 150x30 box accepts x from 100 up to 250 and y
                // from 200 up to 230. A zero-sized box, before any text is measured, contains no
                // point, so every touch counts as outside.
                RectF rf = new RectF(anchorPoint.x, anchorPoint.y, anchorPoint.x + boxWidth, anchorPoint.y + boxHeight);
                // commit if touched outside the box
                if(!rf.contains(x,y)) {
                    // Unless the setting keyed by getName is true, an outside touch also drops the
                    // active tool and changes the read mode, which affects the getActiveTool check
                    // below.
                    if(!AppCore.getInstance().getSettings().getBoolean(getName(), false)){
                        host.getToolManager().setActiveTool(null);
                        host.setReadMode(4);
                    }
                    // An outside touch while active sets active to false and commits, and the
                    // commit then detaches the editor. Otherwise active is restored and the touch
                    // repositions the box.
                    if(active){
                        active = false;
                        if(host.getToolManager().getActiveTool() == this)
                            commitText();
                        return true;
                    }else{
                        active = true;
                    }

                    // start a new box at the touched point once the current text is committed
                    repositioning = true;
                    // Runs once the commit completes: it moves the box to the touched point with
                    // the same clamping and conversion as a type 0 touch, then shows the keyboard
                    // again.
                    setFinishListener(new Callback2() {
                        @Override
                        public void onComplete() {
                            anchorPoint.set(point.x,point.y);

                            clampToPage(page, anchorPoint);
                            origin.set(anchorPoint.x,anchorPoint.y);
                            host.getReaderView().hitTestScreenPoint(page.getPageIndex(),origin);
                            if(activePage==-1)activePage = page.getPageIndex();
                            pageIndex = page.getPageIndex();

                            if(textEditor!=null)AppUtil.showSoftInput2(textEditor);

                        }
                    });
                    // commitText fires the listener at once when the text is empty, or otherwise
                    // after the new annotation's area re-renders.
                    commitText();
                    return true;
                }
                // A touch inside the box moves the caret: the point is converted and stored, and
                // the renderer's caret-placed state is reset.
                PointF pcp = new PointF(x,y);
                page.isPointOnPage(pcp);
                cursorPoint.set(pcp.x,pcp.y);
                renderer.resetCaretPlaced();
                // Only the box area is refreshed, truncated to an integer Rect.
                page.updateBounds(PdfUtil.toRect(rf));
                AppUtil.showSoftInput2(textEditor);
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Draws the live box on activePage while an editor exists, and the just-committed annotation
     * until its area is re-rendered; the canvas state is saved and restored around both.
     */
    @Override
    public void onDraw(PageView page, Canvas g) {

        g.save();
        if(activePage == page.getPageIndex() && textEditor!=null) {
            // Copies are converted so that origin and cursorPoint keep their stored coordinates.
            PointF originPoint = new PointF(origin.x,origin.y);
            host.getReaderView().hitTestPagePoint(page.getPageIndex(), originPoint);
             PointF cursorPointTemp = new PointF(cursorPoint.x,cursorPoint.y);
            if(cursorPointTemp.x != 0 || cursorPointTemp.y != 0)
                host.getReaderView().hitTestPagePoint(page.getPageIndex(), cursorPointTemp);
            renderer.setContent(page, text,true);
            renderer.setOrigin(originPoint);
            renderer.setCaretPoint(cursorPointTemp);
            // The box reaches from the origin to the page's right and bottom edges; for example, a
            // 600x800 page with origin (100,200) gives 500x600.
            renderer.setBoxSize(page.getWidth() - originPoint.x, page.getHeight() - originPoint.y);
            renderer.setTextStyle(color,PdfUtil.percentToAlpha(opacity));
            renderer.setFont(font,fontSize);
            if(cursorAtEnd){
                renderer.setCaretIndex(textEditor.getSelectionEnd()+1);
            }else
            renderer.setCaretIndex(textEditor.getSelectionEnd());

            renderer.layout();
            renderer.draw(g);
        }
        // draw the annot just added until its page area has been re-rendered
        if(currentAnnot!=null && currentAnnot.getPage().getPageIndex() == page.getPageIndex()) {
            // Drawn from the annotation's own values, with the color channels swapped back, the
            // caret at index 0 and the bounding box passed through intersects.
            TW_Annot tfa = (TW_Annot)currentAnnot;
            RectF rect = tfa.getBBox().toRectF();
            page.intersects(rect);
            renderer.setContent(page,tfa.getContents(),true);
            renderer.setOrigin(new PointF(rect.left,rect.top));
            renderer.setCaretPoint(new PointF(0,0));
            renderer.setBoxSize(page.getWidth() - rect.left, page.getHeight() - rect.top);
            renderer.setTextStyle(PdfUtil.swapRedBlueChannels(tfa.getColor()),tfa.getOpacity());
            renderer.setFont(tfa.getFont(), tfa.getFontSize());
            renderer.setCaretIndex(0);
            renderer.layout();
            renderer.draw(g);
        }
        g.restore();
    }

    // keep the start point far enough from the right and bottom page edges
    private void clampToPage(PageView page, PointF anchorPoint) {

        // Width is checked against getLineHeight and height against measureLineHeight. Example:
        // page width 600, line height 20 and x 590 leave 10, which is less than 20, so x becomes
        // 600 - 20 = 580, using the pageWidth captured at the last type 0 touch.
        if (page.getWidth() - anchorPoint.x < renderer.getLineHeight(page,font,fontSize)) {
            anchorPoint.x = pageWidth - renderer.getLineHeight(page,font,fontSize);
        }
        if ( page.getHeight() - anchorPoint.y < renderer.measureLineHeight(page,font,fontSize)) {
            anchorPoint.y = pageHeight - renderer.measureLineHeight(page,font,fontSize);
        }
    }

    /**
     * Empty text creates no annotation but either fires finishListener or tears down the editor.
     * Non-empty text is dispatched as an add event, and that event's callback adds the annotation
     * and then resets or tears down the editor.
     */
    private void commitText() {

        if(text==null || text.length()<= 0) {
            // Empty text while repositioning and active keeps the editor and moves the box right
            // away through the listener.
            if(repositioning && active && finishListener != null) {
                activePage =  -1;
                finishListener.onComplete();
            }else{
                AppUtil.hideSoftInput(textEditor);
               host.getHost().getContainer().removeView(textEditor);
                textEditor = null;
                editing = false;
                renderer.getBlinkHandler().removeCallbacks((Runnable) renderer.getBlinkHandler());
            }

            final PageView page = host.getReaderView().getPageView(pageIndex);
            host.getReaderView().setCurrentPage(0);

            // On the last page, or when layoutMode is 1, if the page bottom less the renderer's
            // scroll offset lies above the screen bottom, the view scrolls back to the box origin
            // and the offset is cleared. Example: screen height 1920, bottom at 1500, offset 0
            // gives 420 > 0, so it scrolls.
            if(page != null && (page.getPageIndex()==host.getReaderView().getDocument().getPageCount()-1 || host.getReaderView().getViewState().layoutMode == 1)) {

                PointF pageP = new PointF(page.getWidth(), page.getHeight());
                host.getReaderView().pageToScreenPoint(page.getPageIndex(), pageP);

                if(app.getDisplay().getScreenHeight()-(pageP.y - renderer.getScrollOffset())>0) {
                    host.getReaderView().setCurrentPage(0);
                    renderer.setScrollOffset(0);

                    PointF originPoint = new PointF(origin.x,origin.y);
                    host.getReaderView().hitTestPagePoint(page.getPageIndex(), originPoint);
                    host.getReaderView().scrollToPoint(page.getPageIndex(),renderer.convertPoint(page,originPoint.x,originPoint.y).x,renderer.convertPoint(page,originPoint.x,originPoint.y).y,false);

                }

            }

            return;
        }
        // The page is retained here and released after dispatchEvent returns.
        final DM_Page docPage = host.getReaderView().getDocument().getPage(pageIndex);
        docPage.retain();
        PointF originPoint = new PointF(origin.x,origin.y);
        host.getReaderView().hitTestPagePoint(pageIndex, originPoint);
        // dmRectF keeps page coordinates for the later re-render, while targetRect is converted by
        // hitTestScreenRect and becomes the bounding box.
        final DM_RectF dmRectF = new DM_RectF(originPoint.x,originPoint.y,originPoint.x + boxWidth, originPoint.y + boxHeight);
        final RectF targetRect = new RectF(originPoint.x,originPoint.y,originPoint.x + boxWidth, originPoint.y + boxHeight);

        host.getReaderView().hitTestScreenRect(pageIndex, targetRect);

        String contents;
        try {
            // Encodes with the platform default charset and decodes as UTF-8; on an unsupported
            // encoding the contents are empty.
            contents = new String(text.getBytes(),"UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            contents = "";
        }
        final TW_AddUndoItem undoItem = new TW_AddUndoItem();
        // This random id is later set as the annotation's NM, so the undo item and the annotation
        // refer to the same annotation.
        undoItem.mNM = PdfUtil.randomUuid(null);
        undoItem.mPageIndex = docPage.getPageIndex();
        // Red and blue are swapped and the percentage opacity is turned into alpha; onDraw swaps
        // the stored color back for display.
        undoItem.mColor = PdfUtil.swapRedBlueChannels(color);
        undoItem.mOpacity = PdfUtil.percentToAlpha(opacity);
        undoItem.mContents = contents;
        undoItem.mFont = font;
        undoItem.mFontSize = fontSize;
        undoItem.mFlags = 4;
        undoItem.mAuthor = AnnotationUtil.getAuthorName(host.getReaderView().getDocument());
        undoItem.mBBox = new DM_RectF(targetRect.left, targetRect.top, targetRect.right,  targetRect.bottom);
        undoItem.mModifiedDate = PdfUtil.currentPdfDate();
        undoItem.mCreationDate = PdfUtil.currentPdfDate();

        final PageView pageV = host.getReaderView().getPageView(undoItem.mPageIndex);
        RectF rect = undoItem.mBBox.toRectF();
        pageV.intersects(rect);
        // Lines are wrapped now so that the undo item stores the composed lines and their count.
        undoItem.mComposedText = renderer.wrapLines(pageV,rect,contents,font,fontSize);
        undoItem.mTextLineCount = undoItem.mComposedText.size();

        undoItem.mSubject = "Typewriter";
        TW_AddAnnotEvent event = new TW_AddAnnotEvent(undoItem);
        event.mPageIndex = docPage.getPageIndex();
        PdfUtil.fillUndoCuserId(host.getReaderView().getDocument(), undoItem, false);
        // All work after a successful dispatch happens in this callback; on failure the text and
        // editor are left as they are.
        host.getToolManager().dispatchEvent(2, "FreeTextTypewriter", event, host.getReaderView().getDocument(), new DM_Event.EventCallback() {

            @Override
            public void onEvent(DM_Event event, boolean success, int id, DM_Page page) {
                if (!success) return;
                // The annotation repeats the undo item's fields, but its contents are set from
                // text rather than from the re-decoded copy.
                TW_Annot tfa = new TW_Annot(docPage, "FreeTextTypewriter",
                        new DM_RectF(targetRect.left, targetRect.top, targetRect.right,  targetRect.bottom),
                        PdfUtil.swapRedBlueChannels(color), font, fontSize);
                tfa.setProperties(undoItem, false);
                tfa.setAuthor(AnnotationUtil.getAuthorName(host.getReaderView().getDocument()));
                tfa.setOpacity(PdfUtil.percentToAlpha(opacity));
                tfa.setModifiedDate(PdfUtil.currentPdfDate());
                tfa.setCreationDate(PdfUtil.currentPdfDate());
                tfa.setContents(text);
                tfa.setNM(undoItem.mNM);
                tfa.setFlags(4);
                tfa.setSubject("Typewriter");

                docPage.addedAnnot(tfa,null);

                // tell doc so that it can set modified and push undo
                host.getReaderView().getDocument().setModified(true);
                host.getReaderView().getDocument().addUndoItem(undoItem);

                final PageView pageView = host.getReaderView().getPageView(undoItem.mPageIndex);
                if(pageView != null) {
                    // currentAnnot keeps the annotation visible through onDraw until renderRect
                    // reports the area re-rendered.
                    currentAnnot = tfa;
                    pageView.renderRect(new Rect((int)dmRectF.left,(int)dmRectF.top,(int)dmRectF.right,(int)dmRectF.bottom), true, false, new DM_Event.EventCallback() {

                        @Override
                        public void onEvent(DM_Event evt, boolean success, int id, DM_Page renderedPage) {
                            // Cleared only if a later commit has not replaced it.
                            if(currentAnnot == tfa) currentAnnot = null;

                            // When repositioning while active, the editor stays and only its text
                            // is cleared; otherwise it is hidden, detached and its blinking stops.
                            if(repositioning && active) {
                                textEditor.setText("");
                            }
                            else {
                                AppUtil.hideSoftInput(textEditor);
                                host.getHost().getContainer().removeView(textEditor);
                                textEditor = null;
                                editing = false;
                                renderer.getBlinkHandler().removeCallbacks((Runnable) renderer.getBlinkHandler());

                            host.getReaderView().setCurrentPage(0);

                            // Same scroll-back as the empty-text path, but only when this page is
                            // also the current page.
                            if(pageView != null && (pageView.getPageIndex()==host.getReaderView().getDocument().getPageCount()-1 || host.getReaderView().getViewState().layoutMode == 1)
                                    && pageView.getPageIndex() == host.getReaderView().getCurrentPageIndex()) {

                                PointF pageP = new PointF(pageView.getWidth(), pageView.getHeight());
                                host.getReaderView().pageToScreenPoint(pageView.getPageIndex(),pageP);
                                if(app.getDisplay().getScreenHeight()-(pageP.y - renderer.getScrollOffset())>0) {
                                    host.getReaderView().setCurrentPage(0);
                                    renderer.setScrollOffset(0);

                                    PointF originPoint = new PointF(origin.x,origin.y);
                                    host.getReaderView().hitTestPagePoint(pageView.getPageIndex(), originPoint);
                                    host.getReaderView().scrollToPoint(pageView.getPageIndex(),renderer.convertPoint(pageView,originPoint.x,originPoint.y).x,renderer.convertPoint(pageView,originPoint.x,originPoint.y).y,false);

                                }


                            }

                }
                            // Reset in both branches so the next box starts clean; finishListener
                            // then moves the box to the touched point.
                            text = "";
                            anchorPoint.set(0,0);
                            cursorPoint.set(0,0);
                            activePage = -1;

                            if(repositioning)
                                finishListener.onComplete();
                        }

                    });

                }
                else {
                    // With no page view there is no re-render to wait for, so everything is torn
                    // down now, including the box size, and finishListener is not fired.
                    text = "";
                    anchorPoint.set(0,0);
                    cursorPoint.set(0,0);
                    activePage = -1;
                    AppUtil.hideSoftInput(textEditor);
                    host.getHost().getContainer().removeView(textEditor);
                    textEditor = null;
                    boxHeight = 0;
                    boxWidth = 0;
                    editing = false;
                    renderer.getBlinkHandler().removeCallbacks((Runnable) renderer.getBlinkHandler());
                }

            }

        });
        docPage.release();
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return displayIcons;
    }

    @Override
    public int correspondingReadState() {
        return 0;
    }

    @Override
    public int handleEventFromJni(int eventType, AppParams appParams, AppParams appParams2) {

        return 0;
    }

    @Override
    public boolean onTouchEvent(DocView docView, MotionEvent e1, MotionEvent e2, int type, PointF point) {
        return false;
    }

    @Override
    public void onDraw(DocView docView, Canvas canvas) {

    }

    /**
     * Also used as the settings key checked on outside touches.
     */
    @Override
    public String getName() {
        return "FreeTextTypewriterTool";
    }
    /**
     * Each style setter stores its value and, if the active page has a view, calls updateBounds on
     * the box area so that the next draw uses the new style.
     */
    public void setColor(int c){
        color = c;
        PageView page = host.getReaderView().getPageView(activePage);
        if(page!=null){
            PointF originPoint = new PointF(origin.x,origin.y);
            page.isPointInside(originPoint);
            RectF rf = new RectF(originPoint.x, originPoint.y, originPoint.x + boxWidth, originPoint.y + boxHeight);
            page.updateBounds(new Rect((int)rf.left, (int)rf.top, (int)rf.right, (int)rf.bottom));
        }
    }

    public void setOpacity(int o){
        opacity = o;
        PageView page = host.getReaderView().getPageView(activePage);
        if(page!=null){
            PointF originPoint = new PointF(origin.x,origin.y);
            page.isPointInside(originPoint);
            RectF rf = new RectF(originPoint.x, originPoint.y, originPoint.x + boxWidth, originPoint.y + boxHeight);
            page.updateBounds(new Rect((int)rf.left, (int)rf.top, (int)rf.right, (int)rf.bottom));
        }

    }
    public void setFont(String type){
        font = type;
        PageView page = host.getReaderView().getPageView(activePage);
        if(page!=null){
            PointF originPoint = new PointF(origin.x,origin.y);
            page.isPointInside(originPoint);
            RectF rf = new RectF(originPoint.x, originPoint.y, originPoint.x + boxWidth, originPoint.y + boxHeight);
            page.updateBounds(new Rect((int)rf.left, (int)rf.top, (int)rf.right, (int)rf.bottom));
        }
    }
    /**
     * Unlike the other setters, this one clamps the origin again, because a larger size raises the
     * line height and can push the box past the page edges; the clamped point is converted with
     * isPointOnPage and stored back into origin.
     */
    public void setFontSize(float s){

        fontSize = s;
        PageView page = host.getReaderView().getPageView(activePage);
        if (page != null) {
            PointF originPoint = new PointF(origin.x, origin.y);
            page.isPointInside(originPoint);
            clampToPage(page, originPoint);
            PointF pdfPt = new PointF(originPoint.x, originPoint.y);
            page.isPointOnPage(pdfPt);
            origin.x = pdfPt.x;
            origin.y = pdfPt.y;
            RectF rf = new RectF(originPoint.x, originPoint.y, originPoint.x + boxWidth, originPoint.y + boxHeight);

            page.updateBounds(new Rect((int) rf.left, (int) rf.top, (int) rf.right, (int) rf.bottom));
        }
    }
    private void setFinishListener(Callback2 listener) {
        finishListener = listener;
    }

    /**
     * Hook that commitText fires when repositioning, either at once for empty text or after the
     * new annotation re-renders.
     */
    public static interface Callback2 {
        void onComplete();
    }
}
