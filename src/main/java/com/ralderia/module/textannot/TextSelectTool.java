package com.ralderia.module.textannot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.ClipboardManager;
import android.view.MotionEvent;

import com.ralderia.annot.tm.TextMarkupBase;
import com.ralderia.annot.tm.TextSelector;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.event.AnnotListener;
import com.ralderia.app.event.AppEventHub;
import com.ralderia.app.event.DocChangeListener;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_TextPage;
import com.ralderia.module.editor.EditTxtImgTool;
import com.ralderia.module.signature.SignatureTool;
import com.ralderia.read.ReaderCore;
import com.ralderia.read.common.ReaderTtsModule;
import com.ralderia.view.propertybar.PropertyBarHelper;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

public class TextSelectTool implements Tool {
    /**
     * Page that owns the current selection or pending point. It is set only when a selection or
     * point menu starts, and both draw methods ignore other pages.
     */
    public int               pageIndex;
    /**
     * Extra menu entries registered through addItem. buildMenuIds appends each id to both the text
     * menu and the empty-area menu, and a chosen id runs the matching entry's handler.
     */
    ArrayList<SelectionMenuItem>     items          = new ArrayList<SelectionMenuItem>();

    /**
     * Characters that end a word in expandWordSelection: 0, line feed, carriage return, space and
     * ASCII punctuation. Letters and digits are not listed, so a run such as "abc123" counts as
     * one word.
     */
    int[] punctuationCodes	= new int[] { 0, 0x000a, 0x000d, 0x0020, '!', '"', '#', '$', '%', '&', '\'', '(', ')', '*', '+', ',', '-', '.', '/', ':', ';', '<', '=', '>', '?', '@' };
    /**
     * In expandTextObjectSelection only the length of this array is read, as the bound of its
     * inner loops.
     */
    int[] whitespaceCodes	= new int[] { 0, 0x000a, 0x000d, 0x0020 };

    /**
     * Page view size captured on touch down. updateDrag clamps move coordinates to 0..pageWidth
     * and 0..pageHeight.
     */
    private int              pageWidth;
    private int              pageHeight;
    /**
     * Anchor for the property bar in view coordinates: the selection bounds grown by 10 pixels, or
     * a 1x1 box at an empty-area press. onAnnotReplaced shows the bar here again.
     */
    private RectF            boundsRect;
    /**
     * Page-space copy of the last empty-area press. Note, signature and object placement and
     * custom item actions all read it, and the shown code never sets it back to null.
     */
    private PointF           annotPoint;
    /**
     * Which handle a drag moves: 0 for none, 1 for the start handle, 2 for the end handle, as
     * returned by hitHandle on touch down.
     */
    private int              dragMode       = 0;

    /**
     * Touch-down point in view coordinates. updateDrag builds dragRect from this corner.
     */
    private Point            downPoint      = new Point();
    /**
     * Rectangle spanned by the down point and the latest move point, normalized so that left <=
     * right and top <= bottom once a move has arrived.
     */
    private RectF            dragRect       = new RectF();
    /**
     * Union of every dragRect seen during handle drags. It is emptied wherever the selector is
     * reset, so a new selection does not inherit an old drag area.
     */
    private RectF unionRect= new RectF();
    /**
     * Passed to each addAnnot call as its event callback. When that add event fires, the shared
     * selector and the drag union are cleared, whether or not the add succeeded, so the selection
     * is kept until the markup has read it.
     */
    private DM_Event.EventCallback  annotListener = new DM_Event.EventCallback() {
        @Override
        public void onEvent(DM_Event event, boolean success, int pageIndex, DM_Page page) {
            textSelection.reset();
            unionRect.setEmpty();
        }
    };

    /**
     * These lookups run during field initialization, so the core instance and its read module must
     * exist before this tool is constructed.
     */
    private AppCore          app            = AppCore.getInstance();
    private DocView         docManager     = app.getReadModule().getReaderView();
    private Context          context        = app.getAppContext();
    private ReaderCore       reader         = app.getReadModule();

    /**
     * The single selector for this tool. It holds the start and end character indexes, their
     * rectangles and bounds, and markup annotations created here return this same object from
     * getSelector.
     */
    protected final TextSelector textSelection = new TextSelector();

    /**
     * View-space press point, non-null only while the empty-area menu is up. onDraw(DocView) uses
     * it to anchor the bar at a point instead of at the selection bounds.
     */
    private PointF           pressPoint     = null;
    private Paint            paint          = new Paint();

    /**
     * Selection bounds, in view coordinates, from the last refreshSelection. adjustRect merges
     * them with the new bounds, so the area the highlight leaves is repainted too.
     */
    public RectF             clipRect;
    /**
     * Scratch rectangle for adjustRect. Two of its branches return this same object, so a caller
     * must use the result before the next adjustRect call changes it.
     */
    private RectF            tempRect;
    /**
     * Handle image drawn at each end of the selection. Its width and height also size the handle
     * hit areas and the padding of every repaint rectangle.
     */
    public Bitmap            handleBitmap;
    public PropertyBarHelper propertyBar;
    /**
     * Menu ids shown when text is selected. buildMenuIds rebuilds it.
     */
    private ArrayList<Integer> menuIds;
    /**
     * Menu ids shown after a press on an empty area. buildMenuIds rebuilds it.
     */
    private ArrayList<Integer> annotMenuIds;
    private ArrayList<Integer> pageMenuIds;
    /**
     * True while a text selection and its menu are shown.
     */
    public boolean             hasSelection;
    /**
     * True while the empty-area menu is up and waiting for a choice.
     */
    public boolean             annotPending;

    private AnnotListener    annotChangeListener;
    private DocChangeListener docChangeListener;

    /**
     * MULTIPLY blending on the fill paint darkens the page under the highlight instead of covering
     * it, so the selected text stays readable. Both listeners are registered with the event hub at
     * the end of construction.
     */
    public TextSelectTool() {
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        clipRect = new RectF();
        tempRect = new RectF();
        handleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable._30500_rv_textselect_handler);

        propertyBar = reader.getHost().getPropertyBarHelper();

        menuIds = new ArrayList<Integer>();
        annotMenuIds = new ArrayList<Integer>();
        pageMenuIds = new ArrayList<Integer>();
        hasSelection = false;
        annotPending = false;

        annotChangeListener = new AnnotListener() {
            @Override
            public void onAnnotRemoved(DM_Page page, DM_Annot annot, AppParams aParams) {
            }

            @Override
            public void onAnnotUpdated(DM_Page page, DM_Annot annot, AppParams aParams) {
            }

            // Runs when an annotation replaces another one. A pending empty-area menu is shown
            // again at its anchor. An active selection is cleared and its area repainted, and the
            // bar is then shown again at the old boundsRect.
            @Override
            public void onAnnotReplaced(DM_Annot oldAnnot, DM_Annot newAnnot) {
                if (newAnnot != null && annotPending) {
                    annotPending = false;
                    propertyBar.dismiss();
                    propertyBar.showAt(boundsRect);
                }
                if (newAnnot != null && hasSelection) {
                    if (hasSelection) {
                        // Bounds are copied before reset because reset empties the selector, and
                        // the copy is needed to repaint the area the highlight covered.
                        RectF thisScaledRect = new RectF(textSelection.getBounds());
                        textSelection.reset();
                        unionRect.setEmpty();
                        PageView pageView = docManager.getPageView(pageIndex);
                        if (pageView == null) {
                            return;
                        }
                        pageView.intersects(thisScaledRect);
                        // Merging with clipRect also covers the area from the last refresh, in
                        // case the bounds changed since then.
                        RectF tempRect = adjustRect(thisScaledRect, clipRect);
                        Rect rect = new Rect();
                        tempRect.roundOut(rect);
                        padHandleRect(rect);
                        pageView.updateBounds(rect);
                        hasSelection = false;
                        propertyBar.dismiss();
                        propertyBar.showAt(boundsRect);
                    }
                }
            }

            @Override
            public void onAnnotAdded(DM_Page page, DM_Annot annot, AppParams aParams) {
            }
        };

        AppEventHub eventHub = AppCore.getInstance().getEventManager();
        docChangeListener = new DocChangeListener() {
            @Override
            public void onDocChanged(Tool oldTool, Tool newTool) {
                if (newTool != null && annotPending) {
                    propertyBar.dismiss();
                    annotPending = false;
                }
                if (newTool != null && hasSelection) {
                    if (hasSelection) {
                        RectF thisScaledRect = new RectF(textSelection.getBounds());
                        textSelection.reset();
                        unionRect.setEmpty();
                        PageView pageView = reader.getReaderView().getPageView(pageIndex);
                        if (pageView != null) {
                            pageView.intersects(thisScaledRect);
                            RectF tempRect = adjustRect(thisScaledRect, clipRect);
                            Rect rect = new Rect();
                            tempRect.roundOut(rect);
                            rect.top -= handleBitmap.getHeight();
                            rect.bottom += handleBitmap.getHeight();
                            rect.left -= handleBitmap.getWidth() / 2;
                            rect.right += handleBitmap.getWidth() / 2;
                            // The page view is looked up a second time before updateBounds, and
                            // the null check is repeated for it.
                            pageView = reader.getReaderView().getPageView(pageIndex);
                            if (pageView != null) {
                                pageView.updateBounds(rect);
                            }
                        }
                        hasSelection = false;
                        propertyBar.dismiss();
                    }
                }
            }
        };
        // Only the annotation listener is removed again, in unregisterListener.
        eventHub.addDocChangeListener(docChangeListener);
        AppCore.getInstance().getEventManager().addAnnotListener(annotChangeListener);
    }

    public static interface ActionHandler {
        public void onAction(int menuid, PageView pageView, PointF textPoint);
    }

    public static class SelectionMenuItem {
        public int           menuId;
        public ActionHandler handler;
    }

    /**
     * Ignores an item that is already in the list. SelectionMenuItem does not override equals, so
     * indexOf compares object identity, and two items with the same menuId can both be added.
     */
    public void addItem(SelectionMenuItem item) {
        if (items.indexOf(item) < 0) {
            items.add(item);
        }
    }

    /**
     * Takes effect from the next buildMenuIds call. Menus already showing keep their ids.
     */
    public void removeItem(SelectionMenuItem item) {
        items.remove(item);
    }

    /**
     * Clears the selection and repaints its area with the same steps the touch handler uses. The
     * annotPending flag is not changed here.
     */
    @Override
    public void onDeactivate() {
        RectF thisScaledRect = new RectF(textSelection.getBounds());
        textSelection.reset();
        unionRect.setEmpty();
        PageView pageView = docManager.getPageView(pageIndex);
        if (pageView == null) {
            return;
        }
        pageView.intersects(thisScaledRect);
        RectF tempRect = adjustRect(thisScaledRect, clipRect);
        Rect rect = new Rect();
        tempRect.roundOut(rect);
        padHandleRect(rect);
        pageView.updateBounds(rect);
        propertyBar.dismiss();
        hasSelection = false;
    }

    /**
     * Removes the annotation listener added in the constructor.
     */
    public void unregisterListener() {
        AppCore.getInstance().getEventManager().removeAnnotListener(annotChangeListener);
    }

    /**
     * Rebuilds both menus from the document's permissions and from which tools and modules are
     * installed. Example: a document that allows copying but no annotations, with no speech
     * module, yields text menu [1] and an empty-area menu holding only the custom item ids. Custom
     * items are appended last to both lists.
     */
    public void buildMenuIds() {
        menuIds.clear();
        annotMenuIds.clear();
        pageMenuIds.clear();
        // Id 1 copies the selected text to the clipboard in the selection menu handler.
        if (docManager.getDocument().canCopy()) {
            menuIds.add(1);
        }
        // Ids 7 to 10 create Highlight, Underline, StrikeOut and Squiggly markups. Each needs
        // annotation rights and the matching tool registered under the name tested here.
        if (docManager.getDocument().canAddAnnot() && reader.getToolManager().findTool("Highlight") != null) {
            menuIds.add(7);
        }
        if (docManager.getDocument().canAddAnnot() && reader.getToolManager().findTool("Underline") != null) {
            menuIds.add(8);
        }
        if (docManager.getDocument().canAddAnnot() && reader.getToolManager().findTool("StrikeOutTool") != null) {
            menuIds.add(9);
        }
        if (docManager.getDocument().canAddAnnot() && reader.getToolManager().findTool("SquigglyTool") != null) {
            menuIds.add(10);
        }
        // Id 17 speaks the selection. It is offered only when copying is allowed, the descriptor's
        // page field is not 3, the read mode is not 8, and the speech module exists and reports
        // itself available.
        if (docManager.getDocument().canCopy() && docManager.getDocument().getFileDescriptor().page != 3 && reader.getReadMode() != 8) {
            if (AppCore.getInstance().findModule("Zaltero_TTS") != null && ((ReaderTtsModule) AppCore.getInstance().findModule("Zaltero_TTS")).isTtsAvailable()) {
                menuIds.add(17);
            }
        }
        // Id 11 places a text note at the pressed point.
        if (docManager.getDocument().canAddAnnot() && reader.getToolManager().findTool("Text") != null && docManager.getDocument().getFileDescriptor().page != 3) {
            annotMenuIds.add(11);

        }
        // Id 12 switches to the signature tool at the pressed point. Share-review files do not get
        // it.
        if (docManager.getDocument().canAddAnnot() && !docManager.getDocument().isShareReviewFile() && docManager.getDocument().getFileDescriptor().page != 3) {
            annotMenuIds.add(12);
        }
        // Ids 30 and 29 add a page object through the edit tool. The handler maps 30 to object
        // type 2 and 29 to type 1.
        if (docManager.getDocument().canModifyContents() && docManager.getDocument().getFileDescriptor().page != 3 && AppCore.getInstance().findModule("EditTxtImg")!=null) {
            annotMenuIds.add(30);
            annotMenuIds.add(29);
        }
        // The page menu list always holds exactly ids 39 and 40.
        pageMenuIds.add(39);
        pageMenuIds.add(40);

        for (int i = 0; i < items.size(); ++i) {
            menuIds.add(items.get(i).menuId);
            annotMenuIds.add(items.get(i).menuId);
        }
    }

    /**
     * Grows a selection outward from charIndex until a character from punctuationCodes or a
     * missing character info is met, leaving the stop characters out. Example for "go cat." with
     * the press on index 4 ('a'): the backward walk passes 'c' at 3, stops at the space at 2 and
     * sets start to 3. The forward walk passes 't' at 5, stops at '.' at 6 and sets end to 5, so
     * the selection is "cat".
     */
    private void expandWordSelection(PageView pageView, TextSelector select, int charIndex) {
        int i;
        DM_TextPage.CharInfo charInfo;
        select.setStartIndex(charIndex);
        select.setEndIndex(charIndex);

        // The backward walk ends on a stop character or on missing info, moving start one step
        // back toward the pressed character. If no stop character is found it runs past index 0.
        while (select.getStartIndex() >= 0) {
            charInfo = pageView.getPage().getTextPage().getCharInfo(select.getStartIndex());
            if (charInfo == null) {
                select.setStartIndex(select.getStartIndex() + 1);
                break;
            }
            for (i = 0; i < punctuationCodes.length; ++i) {
                if (punctuationCodes[i] == charInfo.mUnicode)
                    break;
            }
            if (i != punctuationCodes.length) {
                select.setStartIndex(select.getStartIndex() + 1);
                break;
            }
            select.setStartIndex(select.getStartIndex() - 1);
        }
        // A word that starts the page leaves start at -1 after the walk, so it is clamped to 0
        // here.
        if (select.getStartIndex() < 0) {
            select.setStartIndex(0);
        }
        // The forward walk has no index bound of its own. It relies on getCharInfo returning null
        // past the last character.
        while (true) {
            charInfo = pageView.getPage().getTextPage().getCharInfo(select.getEndIndex());
            if (charInfo == null) {
                select.setEndIndex(select.getEndIndex() - 1);
                break;
            }
            for (i = 0; i < punctuationCodes.length; ++i) {
                if (punctuationCodes[i] == charInfo.mUnicode)
                    break;
            }
            if (i != punctuationCodes.length) {
                select.setEndIndex(select.getEndIndex() - 1);
                break;
            }
            select.setEndIndex(select.getEndIndex() + 1);
        }
        if (charInfo == null) {
            select.setEndIndex(select.getEndIndex() - 1);
        }
    }

    /**
     * Used for characters that are not ASCII letters. The walk starts one step out on each side
     * and passes characters whose text object address is 0. At the first character with a nonzero
     * address it stops: if that character belongs to the pressed character's text object, the
     * index stays there, otherwise it goes back to charIndex. Example: pressed index 5 in object
     * A, with index 4 in object A, gives start 4; with index 4 in object B, it gives start 5.
     */
    private void expandTextObjectSelection(PageView pageView, TextSelector select, int charIndex) {
        int i;
        DM_TextPage.CharInfo charInfo;
        select.setStartIndex(charIndex);
        select.setEndIndex(charIndex);

        select.setStartIndex(select.getStartIndex() - 1);
        select.setEndIndex(select.getEndIndex() + 1);

        // The pressed character must have character info with a text object. The caller only gets
        // here with a nonnegative index.
        long cmpTextObject = pageView.getPage().getTextPage().getCharInfo(charIndex).mTextObject.mAddr;
        while (select.getStartIndex() >= 0) {
            charInfo = pageView.getPage().getTextPage().getCharInfo(select.getStartIndex());
            if (charInfo == null) {
                select.setStartIndex(select.getStartIndex() + 1);
                break;
            }
            // Characters with a zero text object address are passed over and the walk continues.
            if (charInfo.mTextObject.mAddr != 0) {
                boolean isBreak = false;
                for (i = 0; i < whitespaceCodes.length; ++i) {
                    if (charInfo.mTextObject.mAddr != cmpTextObject) {
                        select.setStartIndex(charIndex);
                        isBreak = true;
                        break;
                    }
                }
                // The inner loop ends in a break or runs to the array length, so any character
                // with a nonzero address ends the outer walk.
                if (i == whitespaceCodes.length || isBreak) {
                    break;
                }
            }
            select.setStartIndex(select.getStartIndex() - 1);
        }
        // Clamps a backward walk that ran past index 0.
        if (select.getStartIndex() < 0) {
            select.setStartIndex(0);
        }
        // The forward walk stops at missing info, stepping end back by one, or at the first
        // character with a nonzero text object address.
        while (select.getEndIndex() >= 0) {
            charInfo = pageView.getPage().getTextPage().getCharInfo(select.getEndIndex());
            if (charInfo == null) {
                select.setEndIndex(select.getEndIndex() - 1);
                break;
            }
            if (charInfo.mTextObject.mAddr != 0) {
                boolean isBreak = false;
                for (i = 0; i < whitespaceCodes.length; ++i) {
                    if (charInfo.mTextObject.mAddr != cmpTextObject) {
                        select.setEndIndex(charIndex);
                        isBreak = true;
                        break;
                    }
                }
                if (i == whitespaceCodes.length || isBreak) {
                    break;
                }
            }
            select.setEndIndex(select.getEndIndex() + 1);
        }
    }

    /**
     * Dispatches the tool's touch types and returns true where this tool acts on the event. Types
     * 0, 1, 2 and 3 follow the MotionEvent down, up, move and cancel constants, as the comments
     * below state. Type 100 only clears a pending menu or selection. Type 101 starts a selection,
     * a point menu, or clears existing ones.
     */
    @Override
    public boolean onTouchEvent(final PageView pageView, MotionEvent e1, MotionEvent e2, int type, PointF pvPt) {
        switch (type) {
            case 0: {// MotionEvent.ACTION_DOWN:
                // The page size is stored for updateDrag's clamping, and the drag rectangle starts
                // at this point.
                pageWidth = pageView.getWidth();
                pageHeight = pageView.getHeight();
                beginDrag((int) pvPt.x, (int) pvPt.y);

                // Only a press on one of the two handles is claimed. Any other down event is left
                // to other handlers.
                int hit = hitHandle(pageView, pvPt);
                dragMode = hit;
                if (hit != 0) {
                    return true;
                }
                return false;
            }
            case 1:
            case 3: {// MotionEvent.ACTION_UP / MotionEvent.ACTION_CANCEL:
                // After a drag or tap ends with a selection still active, the menu is rebuilt and
                // shown at the padded selection bounds. If there are no ids, nothing is shown and
                // the event is not claimed.
                if (hasSelection) {
                    menuIds.clear();
                    buildMenuIds();
                    if (menuIds.size() == 0) {
                        return false;
                    }
                    propertyBar.setItems(menuIds);
                    boundsRect = new RectF(textSelection.getBounds());
                    pageView.intersects(boundsRect);
                    boundsRect.inset(-10, -10);
                    pageView.containsRect(boundsRect);
                    propertyBar.showAt(boundsRect);
                }
                break;
            }
            case 2: {// MotionEvent.ACTION_MOVE:
                // updateDrag must read pvPt while it is still in view coordinates. isPointOnPage
                // then rewrites pvPt in place into the page-space point used for the character
                // search.
                updateDrag((int) pvPt.x, (int) pvPt.y);
                propertyBar.dismiss();
                if (dragMode != 0) {
                    pageView.isPointOnPage(pvPt);
                    // Moves the dragged end of the selection to the character under the finger.
                    // The drag union is widened and handed to the selector before selectRange
                    // recomputes rectangles from the start and end indexes.
                    extendSelection(pageView, pvPt, textSelection);
                    unionRect.union(dragRect);
                    RectF tmpRectF = new RectF(unionRect);
                    pageView.intersectsView(tmpRectF);
                    textSelection.setRect(tmpRectF);
                    textSelection.selectRange(pageView.getPage(), textSelection.getStartIndex(), textSelection.getEndIndex());
                    // Repaints the old and new selection areas and records the new bounds in
                    // clipRect.
                    refreshSelection(pageView, textSelection);
                    return true;
                }
                return false;
            }
            case 100: {
                // A pending point menu is closed first. The selection branch is only reached when
                // no point menu is pending.
                if (annotPending) {
                    propertyBar.dismiss();
                    annotPending = false;
                    return true;
                }
                if (hasSelection) {
                    // Uses the reader's page view for pageIndex rather than the event's view,
                    // since the selection may be on another page. The null checks allow for that
                    // page not being laid out.
                    PageView thePageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(pageIndex);
                    RectF thisScaledRect = new RectF(textSelection.getBounds());
                    textSelection.reset();
                    unionRect.setEmpty();
                    if (thePageView != null) {
                        thePageView.intersects(thisScaledRect);
                    }
                    RectF tempRect = adjustRect(thisScaledRect, clipRect);
                    Rect rect = new Rect();
                    tempRect.roundOut(rect);
                    padHandleRect(rect);

                    if (thePageView != null) {
                        thePageView.updateBounds(rect);
                    }
                    hasSelection = false;
                    propertyBar.dismiss();
                    return true;
                }
                return false;
            }
            case 101: {
                // A current annotation takes precedence: it is deselected and the event is not
                // claimed, and no selection starts.
                if (docManager.getDocument().getCurrentAnnot() != null) {
                    docManager.getDocument().setCurrentAnnot(null, true);
                    return false;
                }

                // A second press while a menu is pending or a selection exists just closes it, so
                // these events toggle.
                if (annotPending) {
                    propertyBar.dismiss();
                    annotPending = false;
                    return true;
                }

                if (hasSelection) {
                    RectF thisScaledRect = new RectF(textSelection.getBounds());
                    textSelection.reset();
                    unionRect.setEmpty();
                    pageView.intersects(thisScaledRect);
                    RectF tempRect = adjustRect(thisScaledRect, clipRect);
                    Rect rect = new Rect();
                    tempRect.roundOut(rect);
                    padHandleRect(rect);
                    pageView.updateBounds(rect);
                    hasSelection = false;
                    propertyBar.dismiss();
                    return true;
                }

                if (propertyBar.isShowing()) {
                    propertyBar.dismiss();
                }

                // The selection page becomes the touched page. The press point is copied before
                // isPointOnPage rewrites it into page space, so pvPt stays in view coordinates for
                // the empty-area branch.
                pageIndex = pageView.getPageIndex();
                PointF originalPoint = new PointF(pvPt.x, pvPt.y);
                pageView.isPointOnPage(originalPoint);
                int charidx = pageView.getPage().getTextPage().getCharIndexAtPoint(originalPoint, 20, 20);
                // Three outcomes: a character was hit, so a text menu is built; no character and
                // the document allows neither annotations nor content changes, so the event is
                // claimed and nothing happens; otherwise the empty-area menu in the else branch is
                // shown.
                if (charidx != -1 || (!docManager.getDocument().canAddAnnot() && !docManager.getDocument().canModifyContents())) {
                    if (charidx == -1) {
                        return true;
                    } else {
                        DM_TextPage.CharInfo charInfo = pageView.getPage().getTextPage().getCharInfo(charidx);
                        if (charidx >= 0) {
                            // Builds the menu before expanding. With no menu ids the event is
                            // returned unclaimed and no selection is made.
                            buildMenuIds();
                            if (menuIds.size() == 0) {
                                return false;
                            }
                            // Only ASCII letters use word expansion. Digits, symbols and other
                            // scripts use the text-object expansion.
                            if (charInfo.mUnicode >= 'A' && charInfo.mUnicode <= 'Z' || charInfo.mUnicode >= 'a' && charInfo.mUnicode <= 'z') {
                                expandWordSelection(pageView, textSelection, charidx);
                            } else {
                                expandTextObjectSelection(pageView, textSelection, charidx);
                            }
                            // dragRect here is whatever the last down or move event left. It is
                            // mapped back with intersectsView and given to the selector with the
                            // new indexes.
                            RectF tmpRectF2 = new RectF(dragRect);
                            pageView.intersectsView(tmpRectF2);
                            textSelection.setRect(tmpRectF2);
                            textSelection.selectRange(pageView.getPage(), textSelection.getStartIndex(), textSelection.getEndIndex());
                            refreshSelection(pageView, textSelection);
                            hasSelection = true;
                        } else {
                            hasSelection = false;
                        }

                        // An expansion that yields no rectangles is not kept as a selection, so no
                        // menu is shown for it.
                        if (textSelection.getRects().size() == 0) {
                            hasSelection = false;
                        }
                        if (hasSelection) {
                            // The menu anchor is the selection bounds in view space, grown by 10
                            // pixels on each side and passed through containsRect.
                            boundsRect = new RectF(textSelection.getBounds());
                            pageView.intersects(boundsRect);
                            boundsRect.inset(-10, -10);
                            pageView.containsRect(boundsRect);

                            propertyBar.setItems(menuIds);
                            // Clearing pressPoint makes onDraw(DocView) anchor the bar at the
                            // selection bounds instead of at a point.
                            pressPoint = null;
                            propertyBar.showAt(boundsRect);

                            propertyBar.setItemListener(new PropertyBarHelper.PropertyItemListener() {
                                @Override
                                public void onItemSelected(final int itemId) {
                                    // Copies the text, clears the selection, repaints its area,
                                    // and raises a pages-moved event for this one page.
                                    if (itemId == 1) {
                                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboard.setText(textSelection.getSelectedText(pageView.getPage()));

                                        AnnotationUtil.showCopyToast(context);
                                        RectF thisScaledRect = new RectF(textSelection.getBounds());
                                        textSelection.reset();
                                        unionRect.setEmpty();
                                        docManager.getPageView(pageIndex).intersects(thisScaledRect);
                                        RectF tempRect = adjustRect(thisScaledRect, clipRect);
                                        Rect rect = new Rect();
                                        tempRect.roundOut(rect);
                                        padHandleRect(rect);
                                        docManager.getPageView(pageIndex).updateBounds(rect);
                                        hasSelection = false;
                                        propertyBar.dismiss();

                                        AppCore.getInstance().getEventManager().dispatchPagesMoved(docManager.getDocument(), pageIndex, 1);
                                        return;
                                    } else {
                                        // Every other item waits for an author name first. The
                                        // flag clear and dismiss after this call run right away,
                                        // while the selector keeps its indexes until annotListener
                                        // fires after the annotation has been added.
                                        AnnotationUtil.requestAuthorName(reader.getHost().getContext(), reader.getReaderView().getDocument(), new AnnotationUtil.AuthorCallback() {
                                            @Override
                                            public void onAuthorChosen(String author) {
                                                if (itemId == 7) {
                                                    // The markup is built only after the page has
                                                    // loaded. Its selector is the shared textSelection,
                                                    // read at add time.
                                                    docManager.getDocument().getPage(pageIndex, new TaggedResultAdapter() {
                                                        @Override
                                                        public void onResult(boolean result, Object page, Object noVal, Object noVal2) {
                                                            onPageLoaded(result, (DM_Page) page, (Void) noVal, (Void) noVal2);
                                                        }

                                                        public void onPageLoaded(boolean result, final DM_Page page, Void noVal, Void noVal2) {
                                                            TextMarkupBase tempMarkup = new TextMarkupBase() {
                                                                @Override
                                                                public String getAuthor() {
                                                                    return AnnotationUtil.getAuthorName(docManager.getDocument());
                                                                }

                                                                @Override
                                                                public String getType() {
                                                                    return "Highlight";
                                                                }

                                                                @Override
                                                                public TextSelector getSelector() {
                                                                    // Only the highlight stores the selected text in the
                                                                    // selector before handing the selector over.
                                                                    String sel_text = textSelection.getSelectedText(page);
                                                                    textSelection.setText(sel_text);
                                                                    return textSelection;
                                                                }

                                                                @Override
                                                                public int getPageIndex() {
                                                                    return pageIndex;
                                                                }
                                                            };

                                                            page.addAnnot(tempMarkup, true, false, annotListener, null);
                                                        }
                                                    });
                                                }
                                                else if (itemId == 8) {
                                                    docManager.getDocument().getPage(pageIndex, new TaggedResultAdapter() {
                                                        @Override
                                                        public void onResult(boolean result, Object page, Object noVal, Object noVal2) {
                                                            onPageLoaded(result, (DM_Page) page, (Void) noVal, (Void) noVal2);
                                                        }

                                                        public void onPageLoaded(boolean result, final DM_Page page, Void noVal, Void noVal2) {
                                                            TextMarkupBase tempMarkup = new TextMarkupBase() {
                                                                @Override
                                                                public String getAuthor() {
                                                                    return AnnotationUtil.getAuthorName(docManager.getDocument());
                                                                }

                                                                @Override
                                                                public String getType() {
                                                                    return "Underline";
                                                                }

                                                                @Override
                                                                public TextSelector getSelector() {
                                                                    return textSelection;
                                                                }

                                                                @Override
                                                                public int getPageIndex() {
                                                                    return pageIndex;
                                                                }
                                                            };

                                                            page.addAnnot(tempMarkup, true, false, annotListener, null);
                                                        }
                                                    });
                                                }
                                                else if (itemId == 9) {
                                                    docManager.getDocument().getPage(pageIndex, new TaggedResultAdapter() {
                                                        @Override
                                                        public void onResult(boolean result, Object page, Object noVal, Object noVal2) {
                                                            onPageLoaded(result, (DM_Page) page, (Void) noVal, (Void) noVal2);
                                                        }

                                                        public void onPageLoaded(boolean result, final DM_Page page, Void noVal, Void noVal2) {
                                                            TextMarkupBase tempMarkup = new TextMarkupBase() {
                                                                @Override
                                                                public String getAuthor() {
                                                                    return AnnotationUtil.getAuthorName(docManager.getDocument());
                                                                }

                                                                @Override
                                                                public String getType() {
                                                                    return "StrikeOut";
                                                                }

                                                                // The strike-out markup also reports an empty
                                                                // subject.
                                                                @Override
                                                                public String getSubject() {
                                                                    return "";
                                                                }

                                                                @Override
                                                                public TextSelector getSelector() {
                                                                    return textSelection;
                                                                }

                                                                @Override
                                                                public int getPageIndex() {
                                                                    return pageIndex;
                                                                }
                                                            };

                                                            page.addAnnot(tempMarkup, true, false, annotListener, null);
                                                        }
                                                    });
                                                }
                                                else if (itemId == 10) {
                                                    docManager.getDocument().getPage(pageIndex, new TaggedResultAdapter() {
                                                        @Override
                                                        public void onResult(boolean result, Object page, Object noVal, Object noVal2) {
                                                            onPageLoaded(result, (DM_Page) page, (Void) noVal, (Void) noVal2);
                                                        }

                                                        public void onPageLoaded(boolean result, final DM_Page page, Void noVal, Void noVal2) {
                                                            TextMarkupBase tempMarkup = new TextMarkupBase() {
                                                                @Override
                                                                public String getAuthor() {
                                                                    return AnnotationUtil.getAuthorName(docManager.getDocument());
                                                                }

                                                                @Override
                                                                public String getType() {
                                                                    return "Squiggly";
                                                                }

                                                                @Override
                                                                public TextSelector getSelector() {
                                                                    return textSelection;                                                                }

                                                                @Override
                                                                public int getPageIndex() {
                                                                    return pageIndex;
                                                                }
                                                            };

                                                            page.addAnnot(tempMarkup, true, false, annotListener, null);
                                                        }
                                                    });
                                                }
                                                else if (itemId == 17) {
                                                    // Speaks only when the module is the speech module
                                                    // type and the text is not empty. The selection is
                                                    // cleared either way.
                                                    String selText = textSelection.getSelectedText(pageView.getPage());
                                                    AppModule tts = AppCore.getInstance().findModule("Zaltero_TTS");
                                                    if (tts instanceof ReaderTtsModule && !AppUtil.isEmpty((CharSequence) selText)) {
                                                        ((ReaderTtsModule) tts).speak(selText);
                                                    }

                                                    RectF thisScaledRect = new RectF(textSelection.getBounds());
                                                    textSelection.reset();
                                                    unionRect.setEmpty();
                                                    docManager.getPageView(pageIndex).intersects(thisScaledRect);
                                                    RectF tempRect = adjustRect(thisScaledRect, clipRect);
                                                    Rect rect = new Rect();
                                                    tempRect.roundOut(rect);
                                                    padHandleRect(rect);
                                                    docManager.getPageView(pageIndex).updateBounds(rect);
                                                    hasSelection = false;
                                                    propertyBar.dismiss();
                                                }
                                                else {
                                                    // Runs the handler of the first custom item with
                                                    // this id. If annotPoint holds a point from an
                                                    // earlier empty-area press, that point is mapped
                                                    // with isPointInside and passed on, and the
                                                    // selection is left in place.
                                                    for (int i = 0; i < items.size(); ++i) {
                                                        if (itemId == items.get(i).menuId) {
                                                            if (annotPoint != null) {
                                                                PointF descPoint = new PointF(annotPoint.x, annotPoint.y);
                                                                docManager.getPageView(pageIndex).isPointInside(descPoint);
                                                                items.get(i).handler.onAction(itemId, pageView, descPoint);
                                                                annotPending = false;
                                                                propertyBar.dismiss();
                                                                pressPoint = null;
                                                                return;
                                                            }

                                                            // Otherwise the bottom-right corner of the selection
                                                            // bounds is mapped and passed on, and the selection
                                                            // is then cleared.
                                                            RectF bound = textSelection.getBounds();
                                                            PointF desc = new PointF(bound.right, bound.bottom);
                                                            docManager.getPageView(pageIndex).isPointInside(desc);
                                                            items.get(i).handler.onAction(itemId, pageView, desc);
                                                            RectF thisScaledRect = new RectF(textSelection.getBounds());
                                                            textSelection.reset();
                                                            unionRect.setEmpty();
                                                            docManager.getPageView(pageIndex).intersects(thisScaledRect);
                                                            RectF tempRect = adjustRect(thisScaledRect, clipRect);
                                                            Rect rect = new Rect();
                                                            tempRect.roundOut(rect);
                                                            padHandleRect(rect);
                                                            docManager.getPageView(pageIndex).updateBounds(rect);
                                                            hasSelection = false;
                                                            propertyBar.dismiss();
                                                            return;
                                                        }
                                                    }
                                                }
                                            }
                                        });

                                        hasSelection = false;
                                        propertyBar.dismiss();
                                    }
                                }
                            });

                        }

                        return true;
                    }
                } else {
                    // Empty-area press: pressPoint keeps the view-space point for anchoring the
                    // bar, and annotPoint keeps its page-space copy for placing content. The 1x1
                    // box at the press is the initial anchor.
                    annotPending = true;

                    pressPoint = new PointF(pvPt.x, pvPt.y);
                    annotPoint = new PointF(pressPoint.x, pressPoint.y);
                    pageView.isPointOnPage(annotPoint);
                    boundsRect = new RectF(pvPt.x, pvPt.y, pvPt.x + 1, pvPt.y + 1);
                    pageView.containsRect(boundsRect);

                    // buildMenuIds also fills the text menu, but only the empty-area ids are shown
                    // here.
                    buildMenuIds();
                    propertyBar.setItems(annotMenuIds);
                    propertyBar.showAt(boundsRect);

                    propertyBar.setItemListener(new PropertyBarHelper.PropertyItemListener() {
                        @Override
                        public void onItemSelected(final int itemId) {
                            // The note is created after an author name is chosen and the page has
                            // loaded, at a copy of annotPoint taken inside the load callback.
                            if (itemId == 11) {
                                final Context context = reader.getHost().getContext();
                                AnnotationUtil.requestAuthorName(context, reader.getReaderView().getDocument(), new AnnotationUtil.AuthorCallback() {
                                    @Override
                                    public void onAuthorChosen(String author) {
                                        docManager.getDocument().getPage(pageIndex, new TaggedResultAdapter() {
                                            @Override
                                            public void onResult(boolean aResult, Object aPage, Object aParam1, Object aParam2) {
                                                onPageLoaded(aResult, (DM_Page) aPage, (Void) aParam1, (Void) aParam2);
                                            }

                                            public void onPageLoaded(boolean aResult, DM_Page aPage, Void aParam1, Void aParam2) {
                                                PointF tempPoint = new PointF(annotPoint.x, annotPoint.y);
                                                TextAnnotation annot = new TextAnnotation(tempPoint, pageIndex);
                                                aPage.addAnnot(annot, true, false, annotListener, null);
                                            }
                                        });

                                    }
                                });

                                annotPending = false;
                                propertyBar.dismiss();
                                pressPoint = null;

                            }

                            else if(itemId==12){
                                // The cast assumes the tool registered as "SignatureTool" is a
                                // SignatureTool. The page point is mapped with isPointInside
                                // before it is passed to startSign.
                                SignatureTool signatureTool = (SignatureTool) reader.getToolManager().getTool("SignatureTool");
                                reader.getToolManager().activateTool(signatureTool);

                                annotPending = false;
                                propertyBar.dismiss();
                                pressPoint = null;
                                PointF desc = new PointF(annotPoint.x, annotPoint.y);
                                docManager.getPageView(pageIndex).isPointInside(desc);
                                signatureTool.startSign(pageIndex, desc ,true);
                            }
                            else if(itemId==30||itemId==29){
                                annotPending = false;
                                propertyBar.dismiss();
                                pressPoint = null;
                                EditTxtImgTool editTxtImgTool = (EditTxtImgTool) reader.getToolManager().getTool("EditTxtImg");
                                if(editTxtImgTool!=null){
                                    PointF localPoint = new PointF(annotPoint.x, annotPoint.y);
                                    editTxtImgTool.addObject(pageIndex,localPoint, itemId==30?2:1);
                                }
                            }
                            else {
                                // Custom items get the mapped press point. Only the first item
                                // with a matching id runs.
                                for (int i = 0; i < items.size(); ++i) {
                                    if (itemId == items.get(i).menuId) {
                                        PointF pt = new PointF(annotPoint.x, annotPoint.y);
                                        docManager.getPageView(pageIndex).isPointInside(pt);
                                        items.get(i).handler.onAction(itemId, pageView, pt);
                                        annotPending = false;
                                        propertyBar.dismiss();
                                        pressPoint = null;
                                        return;
                                    }
                                }

                            }
                        }
                    });

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only left and top take the down point. Right and bottom stay 0 until updateDrag sets the
     * whole rectangle.
     */
    private void beginDrag(int x, int y) {
        downPoint.x = x;
        downPoint.y = y;
        dragRect.set(x, y, 0, 0);
    }

    /**
     * Clamps the point to the page view and sets dragRect to the box between it and the down
     * point. Example: down (100,50) and move (80,70) match only the third test and give
     * (80,50,100,70). When x or y equals the down coordinate, two tests match and both set the
     * same rectangle.
     */
    private void updateDrag(int x, int y) {
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        if (x > (pageWidth))
            x = pageWidth;
        if (y > (pageHeight))
            y = pageHeight;

        if (x >= downPoint.x && y >= downPoint.y)
            dragRect.set(downPoint.x, downPoint.y, x, y);
        if (x >= downPoint.x && y <= downPoint.y)
            dragRect.set(downPoint.x, y, x, downPoint.y);
        if (x <= downPoint.x && y >= downPoint.y)
            dragRect.set(x, downPoint.y, downPoint.x, y);
        if (x <= downPoint.x && y <= downPoint.y)
            dragRect.set(x, y, downPoint.x, downPoint.y);
    }

    /**
     * Draws the highlight rectangles, a handle bitmap beyond each end, and a thin edge line at
     * each end, on the selection's page only.
     */
    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
        if (pageIndex != pageView.getPageIndex()) {
            return;
        }

        if (textSelection != null) {
            // The fill color is set again on every draw, since the edge lines below leave the
            // paint set to the line color.
            paint.setColor(blendAlpha(0x73c1e1, 150));
            Rect clipRect = canvas.getClipBounds();
            for (RectF rawRect : textSelection.getRects()) {
                // Each rectangle is copied because intersects rewrites it in place, and the
                // selector's own rectangles must stay in page space.
                RectF tmpRect = new RectF(rawRect);
                RectF dispRect = tmpRect;
                pageView.intersects(dispRect);
                Rect integerRect = new Rect();
                dispRect.round(integerRect);
                // Rectangles outside the canvas clip are skipped. Rect.intersect also trims the
                // drawn rectangle to the clip.
                if (integerRect.intersect(clipRect)) {
                    canvas.save();
                    canvas.drawRect(integerRect, paint);
                    canvas.restore();
                }
            }

            if (textSelection.getRects().size() > 0) {
                RectF rawStartRect = new RectF(textSelection.getRects().get(0));
                RectF rawEndRect = new RectF(textSelection.getRects().get(textSelection.getRects().size() - 1));
                RectF startRect = rawStartRect;
                pageView.intersects(startRect);
                RectF endRect = rawEndRect;
                pageView.intersects(endRect);
                // The start handle sits above and left of the first rectangle, and the end handle
                // sits below and right of the last one. hitHandle uses the same positions.
                canvas.drawBitmap(handleBitmap, startRect.left - handleBitmap.getWidth(), startRect.top - handleBitmap.getHeight(), null);
                canvas.drawBitmap(handleBitmap, endRect.right, endRect.bottom, null);

                paint.setARGB(0xff, 0x4c, 0x79, 0xa4);
                canvas.drawLine(startRect.left, startRect.top - 1, startRect.left, startRect.bottom + 1, paint);
                canvas.drawLine(endRect.right, endRect.top - 1, endRect.right, endRect.bottom + 1, paint);
            } else if (AppCore.getInstance().getReadModule().getReaderView().getDocument().getCurrentAnnot() != null && AppCore.getInstance().getReadModule().getToolManager().getActiveTool() != null) {
                propertyBar.dismiss();
            }
        }
    }

    /**
     * Moves one end of the selection to the character nearest the point. The start handle cannot
     * pass the end, and the end handle cannot pass the start. Example: with start 10 and end 20,
     * dragging the start handle onto character 25 changes nothing, while character 5 sets start to
     * 5.
     */
    private boolean extendSelection(PageView pageView, PointF point, TextSelector select) {
        if (null == select)
            return false;
        if (pageIndex != pageView.getPageIndex())
            return false;
        // A miss returns false and leaves the indexes as they were, and the caller still reselects
        // and repaints.
        int charIndex = pageView.getPage().getTextPage().getCharIndexAtPoint(point, 1000, 1000);
        if (charIndex < 0) {
            return false;
        }
        if (dragMode == 1) {
            if (charIndex <= select.getEndIndex()) {
                select.setStartIndex(charIndex);
            }
        } else if (dragMode == 2) {
            if (charIndex >= select.getStartIndex()) {
                select.setEndIndex(charIndex);
            }
        }
        return true;
    }

    /**
     * Repaints the union of the previous bounds in clipRect and the new bounds, then stores the
     * new bounds. adjustRect must read clipRect before it is overwritten at the end. The selection
     * read here is textSelection, not the select argument.
     */
    private void refreshSelection(PageView pageView, TextSelector select) {
        if (null == select)
            return;
        RectF thisScaledRect = new RectF();
        thisScaledRect.set(textSelection.getBounds());
        pageView.intersects(thisScaledRect);
        RectF tempRect = adjustRect(thisScaledRect, clipRect);
        Rect rect = new Rect();
        tempRect.roundOut(rect);
        padHandleRect(rect);
        pageView.updateBounds(rect);
        clipRect.set(thisScaledRect);
    }

    /**
     * Picks the repaint area from the new bounds and the previous ones by counting shared corners.
     * If the previous rectangle is empty, the new one is returned. With two shared corners the
     * result equals lastRect: for this (0,0,10,10) and last (0,0,20,10), the union (0,0,20,10)
     * intersected with last is (0,0,20,10). With three or four shared corners a copy of thisRect
     * is returned. Otherwise the two are unioned.
     */
    public RectF adjustRect(RectF thisRect, RectF lastRect) {
        if (lastRect.isEmpty()) {
            return thisRect;
        }
        int equalCount = 0;
        if (thisRect.left == lastRect.left && thisRect.top == lastRect.top) {
            equalCount++;
        }
        if (thisRect.right == lastRect.right && thisRect.top == lastRect.top) {
            equalCount++;
        }
        if (thisRect.left == lastRect.left && thisRect.bottom == lastRect.bottom) {
            equalCount++;
        }
        if (thisRect.right == lastRect.right && thisRect.bottom == lastRect.bottom) {
            equalCount++;
        }

        // In the three- or four-corner branch and the union branch, the field tempRect itself is
        // returned, so the result is shared scratch space.
        tempRect.set(thisRect);
        if (equalCount == 2) {
            tempRect.union(lastRect);
            RectF result = new RectF();
            result.set(tempRect);
            tempRect.intersect(lastRect);
            result.intersect(tempRect);
            return result;
        } else if (equalCount == 3 || equalCount == 4) {
            return tempRect;
        } else {
            tempRect.union(lastRect);
            return tempRect;
        }

    }

    /**
     * Returns 1 when the point is in the start handle's area, 2 when it is in the end handle's
     * area, and 0 otherwise. Each area is the bitmap's rectangle grown by 10 pixels on all sides,
     * and the start handle is checked first where the two overlap.
     */
    private int hitHandle(PageView pageView, PointF pvPt) {
        if (textSelection != null && textSelection.getRects().size() > 0) {
            RectF rawStartRect = new RectF(textSelection.getRects().get(0));
            RectF rawEndRect = new RectF(textSelection.getRects().get(textSelection.getRects().size() - 1));
            RectF startRect = rawStartRect;
            pageView.intersects(startRect);
            RectF endRect = rawEndRect;
            pageView.intersects(endRect);

            RectF startHandle = new RectF(startRect.left - handleBitmap.getWidth(), startRect.top - handleBitmap.getHeight(), startRect.left, startRect.top);
            RectF endHandle = new RectF(endRect.right, endRect.bottom, endRect.right + handleBitmap.getWidth(), endRect.bottom + handleBitmap.getHeight());

            startHandle.inset(-10, -10);
            endHandle.inset(-10, -10);

            if (startHandle.contains(pvPt.x, pvPt.y)) {
                return 1;
            } else if (endHandle.contains(pvPt.x, pvPt.y)) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Grows a repaint rectangle so the handle bitmaps and a margin are covered. Example for a 40
     * by 60 handle: (100,200,300,220) becomes (80,140,320,280) and, after the 20-pixel inset,
     * (60,120,340,300).
     */
    public void padHandleRect(Rect rect) {
        rect.top -= handleBitmap.getHeight();
        rect.bottom += handleBitmap.getHeight();
        rect.left -= handleBitmap.getWidth() / 2;
        rect.right += handleBitmap.getWidth() / 2;
        rect.inset(-20, -20);
    }

    /**
     * Public way to drop a pending menu and any selection. The repaint uses the reader's current
     * page rather than pageIndex.
     */
    public void cancelSelection() {
        if (annotPending) {
            propertyBar.dismiss();
            annotPending = false;
        }
        if (hasSelection) {
            RectF thisScaledRect = new RectF(textSelection.getBounds());
            textSelection.reset();
            unionRect.setEmpty();
            PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(AppCore.getInstance().getReadModule().getReaderView().getCurrentPage());
            if (pageView != null) {
                pageView.intersects(thisScaledRect);
                RectF tempRect = adjustRect(thisScaledRect, clipRect);
                Rect rect = new Rect();
                tempRect.roundOut(rect);
                padHandleRect(rect);
                pageView.updateBounds(rect);
            }
            hasSelection = false;
            propertyBar.dismiss();
        }
    }

    /**
     * Runs for the whole document view to keep the property bar placed while content moves. The
     * anchor is the pressed point while the point menu is up, otherwise the selection bounds grown
     * by 10 pixels.
     */
    @Override
    public void onDraw(DocView view, Canvas canvas) {
        PageView pageView = view.getPageView(pageIndex);
        if (pageView == null) {
            return;
        }
        if (hasSelection || annotPending) {
            RectF winRect;
            if (pressPoint != null) {
                PointF pt = new PointF(annotPoint.x, annotPoint.y);
                pageView.isPointInside(pt);
                winRect = new RectF(pt.x, pt.y, pt.x + 1, pt.y + 1);
            } else {
                winRect = new RectF(textSelection.getBounds());
                pageView.intersects(winRect);
                winRect.inset(-10, -10);
            }
            view.isRectInPage(pageView.getPageIndex(), winRect);
            propertyBar.refreshBounds(winRect);
        }
    }

    /**
     * Blends a color over white at the given alpha and returns it fully opaque. Example: 0x73c1e1
     * at alpha 150 uses factor 150/255, so red is 115 scaled to 67.6 plus 105 from white, giving
     * 172; green gives 218 and blue 237, so the result is 0xFFACDAED.
     */
    private int blendAlpha(int rgb, int alpha) {
        rgb |= 0xff000000;
        float f = alpha / 255.0f;
        float rf = (rgb & 0xff0000) >> 16;
        float gf = (rgb & 0xff00) >> 8;
        float bf = (rgb & 0xff);

        // Keeps only the opaque alpha byte so the blended channels can be ORed back in.
        rgb &= 0xff000000;

        int r = (int) (rf * f + (1 - f) * 255.0f);
        rgb |= (r << 16);

        int g = (int) (gf * f + (1 - f) * 255.0f);
        rgb |= (g << 8);

        int b = (int) (bf * f + (1 - f) * 255.0f);
        rgb |= b;

        return rgb;
    }

    @Override
    public int correspondingReadState() {
        return 0;
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public String getName() {
        // Fixed identifier for this tool.
        return "TextSelectTool";
    }

    @Override
    public int handleEventFromJni(int arg0, AppParams arg1, AppParams arg2) {
        return 0;
    }

    @Override
    public void onActivate() {
    }

    /**
     * The document-level touch overload claims nothing. All touch handling goes through the page
     * view overload.
     */
    @Override
    public boolean onTouchEvent(DocView docView, MotionEvent e1, MotionEvent motionEvent, int type, PointF pvPt) {
        return false;
    }
}
