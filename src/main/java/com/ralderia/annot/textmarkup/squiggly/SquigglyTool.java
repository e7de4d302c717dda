/*
 * Lets the user drag across page text to pick characters, previews a zigzag line under each picked
 * rect, and on release turns the selection into a squiggly annotation that is dispatched as an add
 * event and pushed for undo. Touches go through onTouchEvent to startSelection and
 * extendSelection, which fill the shared TextSelector, then to commitSelection and
 * addSquigglyAnnot. onDraw reads that selector, plus pendingAnnot, which holds a just-added
 * annotation until its page region is rendered again. Colour and opacity set through setStyle feed
 * both the preview paint and each new annotation. addSquigglyAnnotFromData builds the same kind of
 * annotation from stored properties instead of a live selection.
 */
package com.ralderia.annot.textmarkup.squiggly;

import com.ralderia.annot.tm.Quad;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ralderia.annot.tm.TextSelector;
import com.ralderia.annot.tm.util.PointMath;
import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.config.ToolbarIds;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_TextPage;
import com.ralderia.read.ReaderCore;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.propertybar.MorePanel;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.imp.CirclePropertyItem;
import com.ralderia.view.toolbar.imp.ToolBarImageItem;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

/**
 * Tool that owns the selection state, the preview paint and the toolbar items, and reaches the
 * reader, settings and host bars through the AppCore singleton.
 */
public class SquigglyTool implements Tool {
    /**
     * Registered with the more panel in initItems. The id returned here and the case in
     * onMoreItemClick must stay equal, or a tap on the panel entry no longer makes this the
     * current tool.
     */
    private MorePanel.MorePanelListener propertyListener = new MorePanel.MorePanelListener() {
        @Override
        public int getMoreItemId() {
            return 6;
        }

        @Override
        public void onMoreItemClick(int itemId) {
            switch (itemId) {
                case 6: {
                    Statistics.getInstance().logEvent(readManager.getHost().getHostName(), "MORE_SQUIGGLY");
                    AppCore.getInstance().getReadModule().getToolManager().setCurrentTool(SquigglyTool.this);
                    break;
                }
            }
        }
    };
    /**
     * Handed to the property bar in updatePropertyBar. It is set from outside through
     * setPropertyItem and dropped by resetPropertyItem.
     */
    private PropertyBar.PropertyBarListener propertyItem;

    private RectF selectionRect = new RectF();
    /**
     * Annotation just added on success. onDraw's second loop keeps drawing its rects until the
     * render callback in redrawAfterAdd sets this back to null.
     */
    private DM_Annot pendingAnnot;
    /**
     * ARGB colour as given to setStyle. It is used unchanged for the paint and the property bar,
     * and with red and blue swapped for the annotation and its undo item.
     */
    private int color;
    /**
     * Passed to Paint.setAlpha, so it is expected in 0..255. The property bar receives it
     * converted to a percentage.
     */
    private int opacity;

    /**
     * Scratch palette the same length as the default colours. updatePropertyBar refills it on each
     * switch to this tool.
     */
    private int[] colors = new int[PropertyBar.defaultColors.length];

    /**
     * Touch-down point in view pixels, truncated to int. It is the fixed corner from which
     * extendSelection grows pointRect.
     */
    private Point startPoint = new Point();
    /**
     * View-space rectangle between the anchor and the current finger. extendSelection orders its
     * sides so left <= right and top <= bottom.
     */
    private RectF pointRect = new RectF();
    /**
     * Page-space copy of pointRect that is passed to the selector with each picked character.
     */
    private RectF charRect = new RectF();
    protected ArrayList<Integer> displayIcons = new ArrayList<Integer>();
    private PropertyBar propertyBar;
    private ToolBarImageItem continuousItem;
    /**
     * When true, the tool stays current after each added annotation. It is stored in the settings
     * under the tool name.
     */
    private boolean continuous;
    /**
     * Also keeps the tool active after an add. The success callback resets it to false.
     */
    private boolean finishing = false;

    private Context context;
    private ITB_BaseItem squigglyItem;
    /**
     * Page view size taken at touch-down. extendSelection clamps drag points into 0..maxX and
     * 0..maxY.
     */
    private int maxX;
    private int maxY;
    /**
     * Page on which the current selection started. extendSelection ignores moves on other pages,
     * and onDraw draws nothing on them.
     */
    private int pageIndex;
    private CirclePropertyItem colorItem;
    public TextSelector textSelection;
    private ITB_BaseItem moreItem;
    private Paint strokePaint;
    /**
     * Reused for every squiggle; drawSquiggle rewinds it after each draw.
     */
    private Path squigglePath;
    private ReaderCore readManager;
    protected String displayName;
    /**
     * View-space bounds of the selection at the previous update, or empty after clearSelection. It
     * is merged with the new bounds to find the area to redraw.
     */
    private RectF lastRect;
    /**
     * Scratch rect that mergeRects fills and, in some cases, returns directly.
     */
    private RectF unionRect;

    /**
     * Needs AppCore to be set up already, because the context, the read module and the host's
     * property bar and more panel are all fetched here and in initItems.
     */
    public SquigglyTool() {
        super();

        context = AppCore.getInstance().getAppContext();
        textSelection = new TextSelector();
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);

        lastRect = new RectF();
        unionRect = new RectF();
        squigglePath = new Path();
        readManager = AppCore.getInstance().getReadModule();
        displayName = AppResource.getAppStringRes("fx_string_squiggly", R.string.fx_string_squiggly);
        displayIcons.add(AppResource.resolveResourceId(AppResource.R2.drawable, "annot_tool_prompt_squiggly", R.drawable._30500_annot_tool_prompt_squiggly));
        // Registers the more-panel listener, so unregisterListeners has to be called when the tool
        // is discarded.
        initItems();
    }

    @Override
    public String getName() {
        return STR_TOOL_NAME;
    }

    /**
     * On a damaged page only tag 0 is intercepted: it shows a toast and clears the current tool.
     * Other tags on such a page still run the normal switch. Every path returns true, so page
     * touches never fall through to other handlers while this tool runs.
     */
    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent motionEvent, MotionEvent motionEvent1, int tag, PointF pvPoint) {
        if (pageView.getPage().isDamaged()) {
            if (tag == 0) {
                AppUtil.showDocumentDamagedToast(context);
                AppCore.getInstance().getReadModule().getToolManager().setCurrentTool(null);
                return true;
            }
        }
        // 0 starts the selection, 2 extends it, 1 and 3 commit it
        switch (tag) {
            case 1: {
                // Commits without a callback, so only the tool's own success handling runs.
                commitSelection(pageView, textSelection, null);
                return true;
            }
            case 0: {
                startSelection(pageView, pvPoint, textSelection);
                break;
            }
            case 2: {
                extendSelection(pageView, pvPoint, textSelection);
                // After each move, marks the area covering both the old and the new selection
                // bounds for redraw.
                updateRectSelection(pageView, textSelection);
                break;
            }
            case 3: {
                commitSelection(pageView, textSelection, null);
                return true;
            }
        }
        return true;
    }

    /**
     * Returns false and adds nothing when the selector is null or has no rects. Otherwise it
     * copies the page-space bounds as the bounding box, stores the selected page text in the
     * selector as the future contents, and starts the add. A true result only means the add was
     * dispatched; success is known in the event callback.
     */
    public boolean commitSelection(PageView pageView, TextSelector textSelection, DM_Event.EventCallback callback) {
        if (textSelection == null) {
            return false; 
        }

        if (textSelection.getRects().size() == 0) {
            return false; 
        }
        
        RectF bbox = new RectF();
        // set copies the coordinates, so later changes to the selector's bounds do not move bbox.
        bbox.set(textSelection.getBounds());
        textSelection.setText(textSelection.getSelectedText(pageView.getPage()));

        addSquigglyAnnot(pageView, textSelection.getRects(), bbox, textSelection,callback);
        return true;
    }

    void setPropertyItem(PropertyBar.PropertyBarListener propertyItem) {
        this.propertyItem = propertyItem;
    }

    /**
     * Builds the squiggly toolbar button. A click clears any old selection, makes this the current
     * tool and switches the read mode. The button is found again by its tag in
     * unregisterListeners.
     */
    private void initItems() {
        propertyBar = AppCore.getInstance().getReadModule().getHost().getPropertyBar();
        squigglyItem = new ToolbarItem(AppCore.getInstance().getAppContext());
        squigglyItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30500_annot_sqg_selector", R.drawable._30500_annot_sqg_selector));
        squigglyItem.setTag(ToolbarIds.ACTION_ID_BTN_SQUIGGLY);
        squigglyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
                onReset();
                AppCore.getInstance().getReadModule().getToolManager().setCurrentTool(SquigglyTool.this);
                AppCore.getInstance().getReadModule().setReadMode(6);
            }
        });

        ReaderCore readModule = AppCore.getInstance().getReadModule();
        readModule.getHost().getMorePanel().addListener(propertyListener);
    }

    /**
     * Reverses initItems: removes the button by its tag and detaches the more-panel listener.
     */
    public void unregisterListeners() {
        ReaderCore readModule = AppCore.getInstance().getReadModule();
        readModule.getHost().getToolBar().removeItemByTag(ToolbarIds.ACTION_ID_BTN_SQUIGGLY);
        readModule.getHost().getMorePanel().removeListener(propertyListener);
    }

    /**
     * For each selection rect in the clip, looks up the span with the same index to get its
     * character info. The rect is moved into that character's text space, so the line offset
     * follows the text direction; vertical text is handled the same way. The stroke width is sized
     * from the rect, and the endpoints are mapped back through page space into view space before
     * drawing.
     */
    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
        if (pageIndex != pageView.getPageIndex()) {
            return;
        }

        Rect clip = canvas.getClipBounds();
        PointF startPV = new PointF();
        PointF endPV = new PointF();
        RectF rectBound = new RectF();
        int count = -1;
        for (RectF rect : textSelection.getRects()) {
            count++;
            RectF rectPV = new RectF();
            rectPV.set(rect);
            // The rect is turned into view space only for the clip test; it is turned back into
            // page space below.
            pageView.pageToViewRect(rectPV);

            Rect rectRound = new Rect();
            rectPV.round(rectRound);
            if (!rectRound.intersect(clip)) {
                continue;
            }

            // A rect with no span at the same index has no character info to orient by, so it is
            // skipped.
            if (count >= textSelection.spans.size()) {
                continue;
            }
            DM_TextPage.CharInfo charInfo = pageView.getPage().getTextPage().getCharInfo(textSelection.spans.get(count).getCharIndex());
            boolean vert = charInfo.mTextObject.mVert;

            pageView.viewToPageRect(rectPV);
            rectBound.set(rectPV);
            charInfo.pageToTextRect(rectPV);

            // The width comes from the rect's extent across the line. With left 100, right 300,
            // top 720 and bottom 708, 12 is not greater than 200, so top and bottom give 12/16 =
            // 0.75, which is raised to 1 page unit.
            if (rectBound.top - rectBound.bottom > rectBound.right - rectBound.left) {
                updateStrokeWidth(AppCore.getInstance().getReadModule().getReaderView(), pageView, strokePaint, rectBound.right, rectBound.left);
            } else {
                updateStrokeWidth(AppCore.getInstance().getReadModule().getReaderView(), pageView, strokePaint, rectBound.top, rectBound.bottom);
            }

            if (vert) {
                // Vertical text: the line runs from top to bottom, one eighth of the rect's width
                // in from the right edge.
                startPV.x = rectPV.right - (rectPV.right - rectPV.left) / 8;
                startPV.y = rectPV.top;
                endPV.x = startPV.x;
                endPV.y = rectPV.bottom;
            } else {
                startPV.x = rectPV.left;
                // Horizontal text: the line sits one eighth of the height above the bottom. For
                // bottom 708 and top 720 that is y = 709.5.
                startPV.y = rectPV.bottom + (rectPV.top - rectPV.bottom) / 8;
                endPV.x = rectPV.right;
                endPV.y = startPV.y;
            }

            // Text space, then page space, then view space, so the squiggle follows the text's
            // orientation on screen.
            charInfo.textToPagePoint(startPV);
            charInfo.textToPagePoint(endPV);
            pageView.pageToViewPoint(startPV);
            pageView.pageToViewPoint(endPV);

            canvas.save();
            drawSquiggle(canvas, startPV.x, startPV.y, endPV.x, endPV.y, strokePaint);
            canvas.restore();
        }

        // Draws the rects of the annotation awaiting render the same way as the selection above,
        // with the span index carried on from the first loop.
        if (pendingAnnot != null) {
            for (RectF rect : ((SQG_Annot)pendingAnnot).getRectFs()) {
                count++;
                RectF rectPV = new RectF(rect);
                pageView.pageToViewRect(rectPV);

                Rect rectRound = new Rect();
                rectPV.round(rectRound);
                if (!rectRound.intersect(clip)) {
                    continue;
                }

                if (count >= textSelection.spans.size()) {
                    continue;
                }
                DM_TextPage.CharInfo charInfo = pageView.getPage().getTextPage().getCharInfo(textSelection.spans.get(count).getCharIndex());
                boolean vert = charInfo.mTextObject.mVert;

                pageView.viewToPageRect(rectPV);
                charInfo.pageToTextRect(rectPV);

                if (rectBound.top - rectBound.bottom > rectBound.right - rectBound.left) {
                    updateStrokeWidth(AppCore.getInstance().getReadModule().getReaderView(), pageView, strokePaint, rectBound.right, rectBound.left);
                } else {
                    updateStrokeWidth(AppCore.getInstance().getReadModule().getReaderView(), pageView, strokePaint, rectBound.top, rectBound.bottom);
                }

                if (vert) {
                    startPV.x = rectPV.right - (rectPV.right - rectPV.left) / 8;
                    startPV.y = rectPV.top;
                    endPV.x = startPV.x;
                    endPV.y = rectPV.bottom;
                } else {
                    startPV.x = rectPV.left;
                    startPV.y = rectPV.bottom + (rectPV.top - rectPV.bottom) / 8;
                    endPV.x = rectPV.right;
                    endPV.y = startPV.y;
                }

                charInfo.textToPagePoint(startPV);
                charInfo.textToPagePoint(endPV);
                pageView.pageToViewPoint(startPV);
                pageView.pageToViewPoint(endPV);

                canvas.save();
                drawSquiggle(canvas, startPV.x, startPV.y, endPV.x, endPV.y, strokePaint);
                canvas.restore();
            }
        }
    }

    /**
     * Only handles input while this tool is current. The back key clears the current tool; every
     * other key returns false so others can handle it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() != this) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppCore.getInstance().getReadModule().getToolManager().setCurrentTool(null);
            return true;
        }
        return false;
    }

    /**
     * Drops any selection left from an earlier use before the display refresh.
     */
    @Override
    public void onActivate() {
        clearSelection();
        AppCore.getInstance().getDisplay().refresh();
    }

    public void onConfigChanged(Configuration newConfig) {

    }

    public boolean isNotActive() {
        return AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() != this;
    }

    /**
     * The button is enabled only when a document is open and reports that it can take annotations.
     */
    public void updateEnableState() {
        DM_Document doc = AppCore.getInstance().getReadModule().getReaderView().getDocument();
        if (doc != null && doc.canAddAnnot()) { 
            squigglyItem.setEnable(true);
        } else {
            squigglyItem.setEnable(false);
        }
    }

    /**
     * Re-checks whether the button is enabled on every switch. Only when this tool becomes current
     * are the property bar and the bottom bar rebuilt from the current colour, opacity and
     * settings.
     */
    public void onToolSwitched(Tool preTool, Tool toTool) {
        if (readManager.getReaderView().getDocument() != null && readManager.getReaderView().getDocument().canAddAnnot()) { 
            squigglyItem.setEnable(true);
        } else {
            squigglyItem.setEnable(false);
        }
        if (readManager.getToolManager().getCurrentTool() == this) {
            squigglyItem.setSelected(true);
            updatePropertyBar();
            initBottomBar();
        } else {
            squigglyItem.setSelected(false);
        }
    }

    private void initBottomBar() {
        // The tool set bar is cleared first, so every activation adds a fresh set of more, color,
        // done and continuous items.
        AppCore.getInstance().getReadModule().getHost().getToolSetBar().clearItems();

        // After each layout while this tool is current, moves the more panel's anchor to the
        // item's on-screen rect so the panel lines up with it.
        moreItem = new ToolBarImageItem(AppCore.getInstance().getAppContext()) {
            @Override
            public void onItemLayout(int l, int t, int r, int b) {
                if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() == SquigglyTool.this) {
                    Rect rect = new Rect();
                    moreItem.getContentView().getGlobalVisibleRect(rect);
                    AppCore.getInstance().getReadModule().getHost().getMorePanel().setAnchorRect(new RectF(rect));
                }
            }
        };
        moreItem.setTag(ToolbarIds.ACTION_ID_108);
        moreItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "mt_more_selector", R.drawable._30500_mt_more_selector));
        moreItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Rect rect = new Rect();
                moreItem.getContentView().getGlobalVisibleRect(rect);
                readManager.getHost().getMorePanel().showAt(new RectF(rect), true);
            }
        });

        ToolBarImageItem doneItem = new ToolBarImageItem(context);
        doneItem.setTag(ToolbarIds.ACTION_ID_100);
        doneItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "rd_annot_create_ok_selector", R.drawable._30500_rd_annot_create_ok_selector));
        // Switches the read mode before clearing the current tool.
        doneItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readManager.setReadMode(4);
                readManager.getToolManager().setCurrentTool(null);
            }
        });

        // Moves the property bar's anchor after layout, but only while the bar is showing and this
        // tool is current.
        colorItem = new CirclePropertyItem(AppCore.getInstance().getAppContext()) {
            @Override
            public void onItemLayout(int l, int t, int r, int b) {
                if (AppCore.getInstance().getReadModule().getToolManager().getCurrentTool() == SquigglyTool.this && propertyBar.isShowing()) {
                    Rect rect = new Rect();
                    colorItem.getContentView().getGlobalVisibleRect(rect);
                    propertyBar.setAnchorRect(new RectF(rect));
                }
            }
        };
        colorItem.setTag(ToolbarIds.ACTION_ID_102);
        // The item shows the current colour, set again later through setColorItemColor.
        colorItem.setPriority(color);
        // One Rect is shared by all clicks and filled with the item's on-screen bounds each time.
        final Rect bounds = new Rect();
        colorItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pins the property bar before showing it at the colour item.
                readManager.getHost().getPropertyBar().setPinned(true);
                colorItem.getContentView().getGlobalVisibleRect(bounds);
                readManager.getHost().getPropertyBar().showAt(new RectF(bounds), true);
            }
        });

        continuousItem = new ToolBarImageItem(context);
        continuousItem.setTag(ToolbarIds.ACTION_ID_104);
        // Restores the continuous flag from the settings under the tool name, with false when
        // nothing is stored.
        continuous = AppCore.getInstance().getSettings().getBoolean(getName(), false);
        if (continuous) {
            continuousItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "rd_annot_create_continuously_true_selector", R.drawable._30500_rd_annot_create_continuously_true_selector));
        } else {
            continuousItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "rd_annot_create_continuously_false_selector", R.drawable._30500_rd_annot_create_continuously_false_selector));
        }

        continuousItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a tap that AppUtil counts as a repeat of the last one, so a double tap
                // does not toggle twice.
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                // Flips the flag, stores it under the tool name, swaps the icon, then passes the
                // new state to AnnotationUtil.
                if (continuous) {
                    continuous = false;
                    AppCore.getInstance().getSettings().setBoolean(SquigglyTool.this.getName(), continuous);
                    continuousItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "rd_annot_create_continuously_false_selector", R.drawable._30500_rd_annot_create_continuously_false_selector));
                } else {
                    continuous = true;
                    AppCore.getInstance().getSettings().setBoolean(SquigglyTool.this.getName(), continuous);
                    continuousItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "rd_annot_create_continuously_true_selector", R.drawable._30500_rd_annot_create_continuously_true_selector));
                }
                AnnotationUtil.setSettingFlag(continuous);
            }
        });
        // Items go to the centre in this order: more, colour, done, continuous.
        readManager.getHost().getToolSetBar().addItem(moreItem, ITB_BaseBar.TB_Position.Position_CENTER);
        readManager.getHost().getToolSetBar().addItem(colorItem, ITB_BaseBar.TB_Position.Position_CENTER);
        readManager.getHost().getToolSetBar().addItem(doneItem, ITB_BaseBar.TB_Position.Position_CENTER);
        readManager.getHost().getToolSetBar().addItem(continuousItem, ITB_BaseBar.TB_Position.Position_CENTER);
    }

    /**
     * Does nothing until initBottomBar has created the colour item.
     */
    private void setColorItemColor(int color) {
        if (colorItem == null) {
            return;
        }

        colorItem.setPriority(color);
    }

    /**
     * Builds the annotation from the bounding box, the rects and the current style, with author,
     * text contents, dates and a random name. The same values are copied into an undo item, and
     * both get the same quad points before the add event is dispatched. On success the callback
     * records the annotation on the page, marks the document modified, pushes the undo item,
     * redraws and clears the selection. The tool is then left unless continuous or finishing is
     * set.
     */
    private void addSquigglyAnnot(final PageView pageView,ArrayList<RectF> rects, final RectF rectBBox, TextSelector textSelection,final DM_Event.EventCallback callback) {
        final DM_Page page = pageView.getPage();
        // The page is retained for the length of this method and released at its end.
        page.retain();

        final SQG_Annot annot = new SQG_Annot(page,"Squiggly", new DM_RectF(rectBBox.left, rectBBox.top, rectBBox.right, rectBBox.bottom), PdfUtil.swapRedBlueChannels(color));
        annot.setRectFs(rects);
        final String author = AnnotationUtil.getAuthorName(AppCore.getInstance().getReadModule().getReaderView().getDocument());
        final String contents = textSelection.getText();
        // One timestamp serves as both modified and creation date, so the two are equal on a new
        // annotation.
        final String modifiedDate = PdfUtil.currentPdfDate();
        // The same random name goes to the annotation and its undo item, which ties them together.
        final String nm = PdfUtil.randomUuid(null);
        annot.setNM(nm);
        annot.setSubject("Squiggly");
        annot.setFlags(4);
        annot.setAuthor(author);
        annot.setContents(contents);
        annot.setModifiedDate(modifiedDate);
        annot.setCreationDate(modifiedDate);
        annot.setOpacity(opacity);

        final SQG_AddUndoItem undoItem = new SQG_AddUndoItem();
        undoItem.mType = "Squiggly";
        undoItem.mColor = PdfUtil.swapRedBlueChannels(color);
        undoItem.mOpacity = opacity;
        undoItem.mPageIndex = page.getPageIndex();
        undoItem.mAuthor = author;
        undoItem.mContents = contents;
        undoItem.mModifiedDate = modifiedDate;
        undoItem.mNM = nm;
        undoItem.mFlags = 4;
        undoItem.mSubject = annot.getSubject();
        undoItem.mBBox = new DM_RectF(rectBBox.left, rectBBox.top, rectBBox.right, rectBBox.bottom);
        undoItem.setRectFs(rects);

        // Quad points are added to the undo item and the annotation together, so both hold the
        // same list.
        addQuadPoints(pageView, undoItem, annot, rects, textSelection);
        undoItem.mRectCount = rects.size();
        // The id fields are filled on the annotation first and then on the undo item, using the
        // open document.
        PdfUtil.fillMissingCuserId(readManager.getReaderView().getDocument(), annot);
        PdfUtil.fillUndoCuserId(readManager.getReaderView().getDocument(), undoItem, false);

        SQG_AddEvent event = new SQG_AddEvent(undoItem);
        final DM_Document document = AppCore.getInstance().getReadModule().getReaderView().getDocument();
        readManager.getToolManager().dispatchEvent(2, "Squiggly", event, document,new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean success, int flag, DM_Page dmPage) {
                // The page passed to the callback is retained while the callback works on it.
                dmPage.retain();
                if (success) {
                    dmPage.addedAnnot(annot,null);
                    document.setModified(true);
                    document.addUndoItem(undoItem);
                    PageView pv = AppCore.getInstance().getReadModule().getReaderView().getPageView(undoItem.mPageIndex);
                    if (pv != null) {
                        // Set before the redraw so that onDraw can show the annotation until the
                        // render callback clears it.
                        pendingAnnot = annot;
                        redrawAfterAdd(pv,rectBBox,callback);
                    }
                    clearSelection();
                    // The tool exits after one annotation unless continuous mode or the finishing
                    // flag keeps it active.
                    if (!finishing && !continuous) {
                        readManager.getToolManager().setCurrentTool(null);
                        squigglyItem.setSelected(false);
                        readManager.setReadMode(4);
                    }
                    finishing = false;
                }
                dmPage.release();
            }
        });
        page.release();
    }

    /**
     * Stores the style for the next annotation and updates the preview paint. setAlpha must follow
     * setColor, because setColor also replaces the paint's alpha with the colour's own.
     */
    public void setStyle(int color, int opacity) {
        this.color = color;
        this.opacity = opacity;
        strokePaint.setColor(color);
        strokePaint.setAlpha(opacity);
        setColorItemColor(this.color);
    }

    /**
     * A stored custom colour of 0 counts as not set, and the first default colour is used in its
     * place.
     */
    private int getCustomColor() {
        int color = AnnotationUtil.getAnnotIntDefault("Squiggly", "CUSTOMCOLOR");
        if (color == 0) {
            color = PropertyBar.defaultColors[0];
        }
        return color;
    }

    /**
     * Copies the default palette, puts the custom colour in slot 0, then pushes the current
     * colour, the opacity as a percentage, the cleared property and the listener to the shared
     * property bar.
     */
    private void updatePropertyBar() {
        System.arraycopy(PropertyBar.defaultColors, 0, colors, 0, colors.length);
        colors[0] = getCustomColor();
        propertyBar.setColors(colors);
        propertyBar.setPropertyValue(PropertyBar.PROPERTY_COLOR, color);
        propertyBar.setPropertyValue(PropertyBar.PROPERTY_OPACITY, PdfUtil.alphaToPercent(opacity));
        propertyBar.clearProperty(3L);
        propertyBar.setPropertyListener(propertyItem);
    }

    private void onReset() {
        
    }

    /**
     * Returned by getName and also used as the settings key for the continuous flag.
     */
    private static final String STR_TOOL_NAME = "SquigglyTool";

    @Override
    public int correspondingReadState() {
        return 0;
    }

    /**
     * Divides the segment vector into eighths; PointMath.setLength then rescales it, so only its
     * direction carries into drawSquiggle.
     */
    private static final float SQUIGGLY_OFFSET_DIVIDER = 8;

    // Draws a zigzag line from the start to the end point, alternating on both sides of the line.
    private void drawSquiggle(Canvas canvas, float xStartPV, float yStartPV, float xEndPV, float yEndPV, Paint strokePaint) {
        float x1 = xStartPV;
        float y1 = yStartPV;
        float x2 = xEndPV;
        float y2 = yEndPV;

        // Vector along the segment, rescaled so its length equals the stroke width. It is both the
        // step size and the sway of the zigzag.
        float dx = (x2 - x1) / SQUIGGLY_OFFSET_DIVIDER;
        float dy = (y2 - y1) / SQUIGGLY_OFFSET_DIVIDER;

        PointF direction = new PointF(dx, dy);
        PointMath.setLength(direction, this.strokePaint.getStrokeWidth());
        PointF directionA = new PointF();
        PointF directionB = new PointF();
        directionA.set(direction);
        directionB.set(direction);
        // Rotated a quarter turn each way, giving offsets of one stroke width to either side of
        // the line.
        PointMath.rotate(PointMath.PI / 2, directionA);
        PointMath.rotate(-PointMath.PI / 2, directionB);

        squigglePath.moveTo(x1 + directionA.x, y1 + directionA.y);

        // Box around the segment. The loops stop once the stepped point leaves it.
        float xLeft = x1 < x2 ? x1 : x2;
        float xRight = x1 > x2 ? x1 : x2;
        float yLeft = y1 < y2 ? y1 : y2;
        float yRight = y1 > y2 ? y1 : y2;
        boolean useDirectionA = false;
        // Vertical segment: x stays fixed and y steps by two stroke widths. In a horizontal case
        // such as (0,10) to (20,10) with stroke 1, the direction is (1,0), and vertices fall at x
        // = 2, 4, ..., 22, alternating one unit above and below the line.
        if (x1 == x2) {
            x1 = x1 + direction.x * 2.0f;
            while (x1 >= xLeft && x1 <= xRight && y1 >= yLeft && y1 <= yRight) {
                y1 = y1 + direction.y * 2.0f;
                squigglePath.lineTo(x1 + (useDirectionA ? directionA.x : directionB.x), y1 + (useDirectionA ? directionA.y : directionB.y));
                useDirectionA = !useDirectionA;
            }
        } else {
            // Every other segment: y is moved once by the direction's y step, then x steps by two
            // stroke widths until it leaves the box.
            y1 = y1 + direction.y * 2.0f;
            while (x1 >= xLeft && x1 <= xRight && y1 >= yLeft && y1 <= yRight) {
                x1 = x1 + direction.x * 2.0f;
                squigglePath.lineTo(x1 + (useDirectionA ? directionA.x : directionB.x), y1 + (useDirectionA ? directionA.y : directionB.y));
                useDirectionA = !useDirectionA;
            }
        }

        canvas.drawPath(squigglePath, strokePaint);
        // Rewinding empties the shared path so the next squiggle starts fresh.
        squigglePath.rewind();        
    }

    /**
     * Width in page units is one sixteenth of the given extent, with a minimum of 1. The
     * width-by-width square is mapped to view space through hitTestPageRect, and the absolute
     * width of the result becomes the stroke width. For an extent of 24, the page width is 1.5 and
     * its mapped width is used.
     */
    private void updateStrokeWidth(DocView docView, PageView pageView, Paint p, float topPT, float bottomPT) {
        float width = Math.abs(topPT - bottomPT) / 16.0f;
        if (width < 1.0f)
            width = 1.0f;

        RectF dstRect = new RectF(0, 0, 1.0f * width, 1.0f * width);
        docView.hitTestPageRect(pageView.getPageIndex(), dstRect);
        float pvWident = Math.abs(dstRect.width());
        PointF dst = new PointF(pvWident, pvWident);
        strokePaint.setStrokeWidth(dst.x);
    }

    /**
     * The parameter is only null-checked; the bounds are read from the field selector. The new
     * view-space bounds are merged with the previous ones, rounded outward into whole pixels and
     * sent for redraw. They are then kept as lastRect for the next move.
     */
    private void updateRectSelection(PageView pageView, TextSelector textSelection) {
        if (textSelection == null) {
            return;
        }

        RectF curBox = new RectF(this.textSelection.getBounds());
        RectF preBox = new RectF(curBox);
        pageView.pageToViewRect(preBox);
        RectF cmbBox = mergeRects(preBox, lastRect);

        Rect dirtyRect = new Rect();
        cmbBox.roundOut(dirtyRect);
        pageView.updateBounds(dirtyRect);
        lastRect.set(preBox);
    }

    /**
     * Decides how much of two rects needs redrawing based on how many corners they share. With no
     * shared edge pair the result is their union. With 3 or 4 shared corners it is rc1 alone. With
     * exactly 2 it is their union as well.
     */
    private RectF mergeRects(RectF rc1, RectF rc2) {
        // On the first update after a clear there is no earlier rect, so only the new bounds are
        // redrawn.
        if (rc2.isEmpty()) {
            return rc1;
        }

        // count the corners both rects share
        int count = 0;
        if ((rc1.left == rc2.left) && (rc1.top == rc2.top)) {
            ++count;
        }

        if ((rc1.right == rc2.right) && (rc1.top == rc2.top)) {
            ++count;
        }

        if ((rc1.left == rc2.left) && (rc1.bottom == rc2.bottom)) {
            ++count;
        }

        if ((rc1.right == rc2.right) && (rc1.bottom == rc2.bottom)) {
            ++count;
        }

        unionRect.set(rc1);
        // For example, rc1 (0,0,100,50) and rc2 (0,0,100,40) share both top corners, so the count
        // is 2 and the union (0,0,100,50) is returned as a new rect, not as unionRect.
        if (count == 2) {
            unionRect.union(rc2);
            RectF intersectRect = new RectF();
            intersectRect.set(unionRect);
            return intersectRect;
        }

        if (count == 3 || count == 4) {
            // unionRect still holds only rc1 here.
            return unionRect;
        }

        unionRect.union(rc2);
        return unionRect;
    }

    /**
     * Records the page, the anchor and the clamp limits, then maps the touch to page space. It
     * looks for a character within 1000 units in x and y; if one is found, it starts the selection
     * there. With no character the selection is left unchanged, yet true is still returned.
     */
    private boolean startSelection(PageView pageView, PointF pvPoint, TextSelector textSelection) {
        if (textSelection == null)
            return false;

        pageIndex = pageView.getPageIndex();
        startPoint.x = (int) pvPoint.x;
        startPoint.y = (int) pvPoint.y;
        // A zero-size anchor rect; extendSelection replaces it with an ordered rect on the first
        // move.
        pointRect.set(startPoint.x, startPoint.y, 0, 0);

        maxX = pageView.getWidth();
        maxY = pageView.getHeight();

        pageView.viewToPagePoint(pvPoint);
        int charIndex = pageView.getPage().getTextPage().getCharIndexAtPoint(pvPoint, 1000.0f, 1000.0f);
        if (charIndex >= 0) {
            charRect.set(pointRect);
            pageView.viewToPageRect(charRect);
            this.textSelection.selectChar(pageView.getPage(), charIndex, charRect);
        }
        return true;
    }

    /**
     * Returns false for moves on a page other than the starting one. Otherwise it clamps the point
     * into the view, rebuilds pointRect with ordered sides from the anchor and the finger, and
     * extends the selection to any character found near the point.
     */
    private boolean extendSelection(PageView pageView, PointF pvPoint, TextSelector textSelection) {
        if (textSelection == null)
            return false;

        if (pageIndex != pageView.getPageIndex()) {
            return false;
        }

        int x = (int) pvPoint.x;
        int y = (int) pvPoint.y;

        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        if (x > maxX)
            x = maxX;
        if (y > maxY)
            y = maxY;
        
        // One branch per quadrant. With the anchor at (50,80) and the finger at (30,120) the third
        // branch gives (30,80,50,120). On the anchor's own row or column several branches match,
        // and all of them give the same rect.
        if (x >= startPoint.x && y >= startPoint.y) {
            pointRect.set(startPoint.x, startPoint.y, x, y);
        }
        if (x >= startPoint.x && y <= startPoint.y) {
            pointRect.set(startPoint.x, y, x, startPoint.y);
        }
        if (x <= startPoint.x && y >= startPoint.y) {
            pointRect.set(x, startPoint.y, startPoint.x, y);
        }
        if (x <= startPoint.x && y <= startPoint.y) {
            pointRect.set(x, y, startPoint.x , startPoint.y);
        }

        pageView.viewToPagePoint(pvPoint);
        int charIndex = pageView.getPage().getTextPage().getCharIndexAtPoint(pvPoint, 1000.0f, 1000.0f);
        if (charIndex >= 0) {
            charRect.set(pointRect);
            pageView.viewToPageRect(charRect);
            this.textSelection.extendSelection(pageView.getPage(), charIndex, charRect);
        }
        return true;
    }

    /**
     * Pairs rect i with span i and stops at the shorter of the two lists. Each rect goes into that
     * character's text space, where corners are taken top-left, top-right, bottom-left,
     * bottom-right for horizontal text and column by column for vertical text. The corners are
     * then mapped back to page space.
     */
    private void addQuadPoints(PageView pageView, SQG_AddUndoItem undoItem, SQG_Annot annot, ArrayList<RectF> rects, TextSelector textSelection) {
        for (int i = 0; i < rects.size(); ++i) {
            if (i >= textSelection.spans.size()) {
                break;
            }
            DM_TextPage.CharInfo charInfo = pageView.getPage().getTextPage().getCharInfo(textSelection.spans.get(i).getCharIndex());
            RectF rectTminus = new RectF(rects.get(i));
            charInfo.pageToTextRect(rectTminus);
            PointF pt1 = new PointF();
            PointF pt2 = new PointF();
            PointF pt3 = new PointF();
            PointF pt4 = new PointF();
            if (charInfo.mTextObject.mVert) {
                pt1.x = rectTminus.left;
                pt1.y = rectTminus.top;
                pt2.x = rectTminus.left;
                pt2.y = rectTminus.bottom;
                pt3.x = rectTminus.right;
                pt3.y = rectTminus.top;
                pt4.x = rectTminus.right;
                pt4.y = rectTminus.bottom;
            } else {
                pt1.x = rectTminus.left;
                pt1.y = rectTminus.top;
                pt2.x = rectTminus.right;
                pt2.y = rectTminus.top;
                pt3.x = rectTminus.left;
                pt3.y = rectTminus.bottom;
                pt4.x = rectTminus.right;
                pt4.y = rectTminus.bottom;
            }
            charInfo.textToPagePoint(pt1);
            charInfo.textToPagePoint(pt2);
            charInfo.textToPagePoint(pt3);
            charInfo.textToPagePoint(pt4);
            undoItem.addQuadPoints(pt1, pt2, pt3, pt4);
            annot.addQuadPoints(pt1, pt2, pt3, pt4);
        }
    }

    /**
     * With no bounding box the callback gets success at once. Otherwise the box is turned into
     * view space, rounded outward and re-rendered; when the render reports a page, pendingAnnot is
     * cleared and the callback is called. A render callback with a null page returns without doing
     * either.
     */
    private void redrawAfterAdd(PageView pageView, RectF rectBBox, final DM_Event.EventCallback callback) {
        if (rectBBox == null) {
            if (callback != null) {
                callback.onEvent(null, true, 0, null);
            }
            return;
        }

        RectF rectPV = new RectF();
        rectPV.set(rectBBox);
        pageView.pageToViewRect(rectPV);

        Rect rectRound = new Rect();
        rectPV.roundOut(rectRound);

        pageView.renderRect(rectRound, true, false, new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean success, int flag, DM_Page dmPage) {
                if (dmPage == null) {
                    return;
                }
                dmPage.retain();
                pendingAnnot = null;
                if (callback != null) {
                    callback.onEvent(event, success, flag, dmPage);
                }
                dmPage.release();
            }
        });
    }

    /**
     * Also empties lastRect, so the next selection's first redraw covers only its own bounds.
     */
    private void clearSelection() {
        textSelection.reset();
        lastRect.setEmpty();
    }

    @Override
    public void onDeactivate() {

    }

    @Override
    public int handleEventFromJni(int readmode, AppParams params, AppParams result) {
        return 0;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return displayIcons;
    }

    /**
     * Builds the annotation from stored properties, with no page set, and fills the undo item from
     * it. The event is dispatched with needCallBack passed on. On success the annotation is
     * recorded with appParams and the undo item is pushed only when toUndo is set. If the page
     * view is on screen it is redrawn; otherwise, and on failure, the callback is called directly.
     */
    public void addSquigglyAnnotFromData(int flag, final boolean toUndo, AnnotProperties properties, ArrayList<RectF> rects, final DM_RectF rectBBox, TextSelector textSelection, boolean needCallBack, final DM_Event.EventCallback callback,final AppParams appParams) {
        final SQG_Annot annot = new SQG_Annot(null,"Squiggly", rectBBox, properties.getColor());
        annot.setProperties(properties);

        final SQG_AddUndoItem undoItem = new SQG_AddUndoItem();
        undoItem.setCurrentValue(annot);
        undoItem.mPageIndex = properties.getPageIndex();
        // Quad points and rects come from the annotation itself, so the undo item matches the
        // stored data.
        undoItem.setQuadPoints(annot.getQuadPoints());
        undoItem.setRectFs(annot.getRectFs());

        SQG_AddEvent event = new SQG_AddEvent(undoItem);
        final DM_Document document = AppCore.getInstance().getReadModule().getReaderView().getDocument();
        readManager.getToolManager().dispatchEvent(2, "Squiggly", event, document, needCallBack, new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean success, int flag, DM_Page dmPage) {
                dmPage.retain();
                if (success) {
                    dmPage.addedAnnot(annot,appParams);
                    document.setModified(true);
                    if (toUndo) {
                        document.addUndoItem(undoItem);
                    }
                    PageView pv = AppCore.getInstance().getReadModule().getReaderView().getPageView(undoItem.mPageIndex);
                    if (pv != null) {
                        pendingAnnot = annot;
                        redrawAfterAdd(pv, rectBBox.toRectF(), callback);
                    } else {
                        if (callback != null) {
                            callback.onEvent(event, success, flag, dmPage);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onEvent(event, success, flag, dmPage);
                    }
                }
                dmPage.release();
            }
        });
    }

    public void resetPropertyItem() {
        propertyItem = null;        
    }

    @Override
    public void onDraw(DocView docView, Canvas canvas) {

    }

    @Override
    public boolean onTouchEvent(DocView docView, MotionEvent motionEvent, MotionEvent motionEvent1, int tag, PointF point) {
        return false;
    }
}
