/*
 * Lets the user place a callout annotation on a PDF page: a touch fixes the point where the leader
 * line starts, a text box is placed beside it, and typed text is shown live until it is committed.
 * onTouchEvent records the start point, picks a placement direction with updateDirection and
 * derives the text box origin with computeEndPoint. A hidden one-pixel EditText collects
 * keystrokes while a FreeTextEditor lays out and draws the visible text. onDraw recomputes the
 * knee and anchor of the leader line on every frame and stores them in fields that finishEditing
 * and the style setters read later, so a commit uses the line as last drawn. finishEditing builds
 * an undo item, posts it as an event and, on success, adds the annotation and keeps drawing it
 * until its page area has been rendered again; mEditing, mIdle and mDismissing decide whether a
 * tap outside the box only commits or commits and then starts a new callout at the tap.
 */
package com.ralderia.annot.ft.callout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralderia.annot.ft.freetext.CalloutGeometry;
import com.ralderia.annot.ft.freetext.FreeTextEditor;
import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.KeyboardUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_PointF;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReaderCore;
import com.readdle.PDFExpert5.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Tool holding the state of a single callout in progress, tracked by mActivePage and mEditPage;
 * the shared mPaint and mTextComposer serve both the live edit box and the just-committed callout.
 */
public class FreeTextCalloutTool implements Tool {
    private String mDisplayName;
    private ArrayList<Integer> mDisplayIcons;
    private ReaderCore mReaderContext;
    // Drawing area coordinates
    private PointF boxPoint = new PointF();
    // Start drawing coordinates
    private PointF mStartPoint = new PointF();
    // Page index of the callout being edited
    public int mActivePage = -1;
    private Context mContext;
    private AppCore mAppInstance;
    /**
     * Hidden 1x1 input view added to the host container on ACTION_UP; it owns the real text and
     * selection. Several paths test it for null to decide whether an edit session is open.
     */
    private EditText mEditText;
    // Whether it is editing
    private boolean mEditing;
    // Input text
    private String mText;
    // Input box width and height
    private float boxWidth, boxHeight;
    // Called after a dismissed edit has been committed
    private Callback2 mCallback;
    // The currently touched page
    private int mEditPage;
    /**
     * Knee of the leader line, written by onDraw from the converted text origin; finishEditing and
     * the style setters read whatever the last onDraw left here.
     */
    private PointF mKneePoint = new PointF();
    /**
     * Cleared when the soft keyboard hides and set again on ACTION_UP, cancel and activation. A
     * tap outside the box while it is true only commits; while it is false the tap commits and
     * then starts a new callout at the tapped point.
     */
    private boolean mIdle = true;

    /**
     * Checked in onDeactivate, where an open session is committed only while this is false;
     * onActivate clears it.
     */
    private boolean mCommitted;
    /**
     * Raised when a tap outside the box commits and asks for a new callout; the render callback in
     * finishEditing then keeps and empties the EditText instead of removing it, and runs
     * mCallback.
     */
    private boolean mDismissing;

    /**
     * Stroke-only anti-aliased paint shared by both draw paths in onDraw; color, width and dash
     * effect are set again before each use, so nothing carries over between the live box and the
     * committed callout.
     */
    private Paint mPaint;

    // Input box setting properties
    private int mColor, mOpacity, mBorderType, mDirection;
    /**
     * Font name and size used to measure line height, to lay out the live text and to build the
     * committed annotation; changed from outside through setFont and setFontSize.
     */
    private String mFont;
    private float mFontSize;

    /**
     * Lays out, draws and measures the text and owns the caret blink handler; a new instance
     * replaces it on each ACTION_DOWN that starts a callout, and finishEditing creates one if none
     * exists.
     */
    private FreeTextEditor mTextComposer;
    private PointF mEndPoint = new PointF(); // End of the callout line at the text box

    /**
     * Takes the reader module, app context and AppCore from the singleton, prepares the stroke
     * paint and display resources, and registers a document listener in which only page removal
     * does anything: it drops the whole edit session without committing.
     */
    public FreeTextCalloutTool() {
        mReaderContext = AppCore.getInstance().getReadModule();
        mContext = AppCore.getInstance().getAppContext();
        mAppInstance = AppCore.getInstance();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);

        loadResources();

        AppCore.getInstance().getEventManager().addDocListener(new DocListenerAdapter() {
            @Override
            public void onPageRangeRemoved(DM_Document document, int startIndex, int endIndex) {
                // Text, origin and caret offset are cleared, the EditText is removed after the
                // keyboard is hidden, and mAnnot is cleared so a committed callout waiting for its
                // render is no longer drawn; the reader then goes to the first page.
                mText = "";
                boxPoint.set(0,0);
                mTextOffset.set(0,0);
                // Reset properties and variables
                mActivePage = -1;
                boxHeight = 0;
                boxWidth = 0;
                // Clear the soft keyboard
                AppUtil.hideSoftInput(mEditText);
                mReaderContext.getHost().getContainer().removeView(mEditText);
                mEditText = null;
                boxHeight = 0;
                boxWidth = 0;
                mEditing = false;
                mDismissing = false;
                mAnnot = null;
                mReaderContext.getReaderView().setCurrentPage(0);

                // The composer exists only after a touch has started a callout; when present, its
                // blink runnable is cancelled and its scroll offset reset.
                if (mTextComposer != null){
                    mTextComposer.getBlinkHandler().removeCallbacks((Runnable) mTextComposer.getBlinkHandler());
                    mTextComposer.setScrollOffset(0);
                }
            }

            @Override
            public void onDocOpened(DocumentSettings docSettings) {
            }

            @Override
            public void onDocLoaded(DM_Document document) {
            }

            @Override
            public void onPageRangeInserted(DM_Document document, int startIndex, int endIndex) {
            }
        });
    }

    /**
     * Looks up the tool's display name and its one prompt icon by resource name together with a
     * resource id.
     */
    private void loadResources() {
        mDisplayName = AppResource.getAppStringRes("annot_tool_display_name_callout", R.string.annot_tool_display_name_callout);
        mDisplayIcons = new ArrayList<>();
        mDisplayIcons.add(AppResource.resolveResourceId(AppResource.R2.drawable, "annot_toll_prompt_callout", R.drawable._30500_annot_toll_prompt_callout));
    }

    @Override
    public String getName() {
        // Fixed identifier, also used at the outside-tap check as the settings key that decides
        // whether the tool stays active.
        return "FreeTextCalloutTool";
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return mDisplayIcons;
    }

    @Override
    public int correspondingReadState() {
        return 0;
    }

    @Override
    public void onActivate() {
        // No page is active until the next ACTION_DOWN claims the touched one.
        mActivePage = -1;
        mIdle = true;
        mCommitted = false;

        // While the tool is active, a hidden keyboard marks the session as not idle, which turns
        // the next outside tap into commit-and-restart; onDeactivate removes this listener.
        KeyboardUtil.setKeyboardListener(mReaderContext.getHost().getContainer(), new KeyboardUtil.KeyboardListener() {
            @Override
            public void onKeyboardHidden() {
                mIdle = false;

            }

            @Override
            public void onKeyboardShown(int height) {
            }
        });
    }

    @Override
    public void onDeactivate() {
        // An open session is committed on deactivation; mDismissing is cleared first so
        // finishEditing removes the EditText rather than keeping it for a new callout.
        if (mEditText != null) {
            mDismissing = false;

            if (!mCommitted) {
                finishEditing();
            }
        }

        KeyboardUtil.clearKeyboardListener(mReaderContext.getHost().getContainer());

        mIdle = true;
    }

    /**
     * The stored callback runs from finishEditing only while mDismissing is set: after the commit
     * has rendered, or at once when the text was empty.
     */
    private void setCallback(Callback2 callback) {
        this.mCallback = callback;
    }

    /**
     * Hook used to place the next callout once a dismissed one has been committed.
     */
    public interface Callback2 {
        public void onDone();
    }

    // Text area coordinates
    private PointF mTextOrigin = new PointF();
    // Touch point used to place the caret
    private PointF mTextOffset = new PointF();
    /**
     * Set when the composer asked for a caret index past the end of the text; onDraw then passes
     * the selection end plus one back to the composer.
     */
    private boolean mCaretAtEnd = false;

    @Override
    public boolean onTouchEvent(final PageView pageView, MotionEvent motionEvent, MotionEvent motionEvent1, int event, final PointF point) {
        // Every event on a damaged page is consumed, but only ACTION_DOWN shows the toast and
        // clears the active tool, so one gesture raises at most one toast.
        if (pageView.getPage().isDamaged()) {
            if (event == MotionEvent.ACTION_DOWN) {
                // The page is damaged: show a toast and leave the tool
                AppUtil.showDocumentDamagedToast(mContext);
                mReaderContext.getToolManager().setActiveTool(null);
            }

            return true;
        }

        // The page is retained while the touch point is tested against it and released right
        // after; the result of the test is not kept.
        pageView.getPage().retain();
        pageView.isPointOnPage(new PointF(point.x, point.y));
        pageView.getPage().release();

        float x = point.x;
        float y = point.y;

        switch (event) {
            // Moves are consumed without effect, so the box position comes from the down event
            // alone.
            case MotionEvent.ACTION_MOVE:
                return true;

            // A cancelled gesture clears the box origin and caret offset but leaves the EditText
            // and the typed text in place.
            case MotionEvent.ACTION_CANCEL:
                boxPoint.set(0, 0);
                mTextOffset.set(0, 0);

                mIdle = true;

                return true;

            case MotionEvent.ACTION_DOWN:

                // Only reacts while this tool is active; during an open edit the down is returned
                // unconsumed.
                if (mReaderContext.getToolManager().getActiveTool() == this) {


                    if (mEditing) {
                        return false;
                    }

                    // A fresh composer per callout, so no caret, scroll or listener state carries
                    // over from the previous one.
                    mTextComposer = new FreeTextEditor();

                    mStartPoint.set(x, y);
                    pageView.isPointOnPage(mStartPoint);

                    // Zero size makes computeEndPoint, computeAnchorPoint and onDraw use one
                    // measured line height until the composer reports a real height.
                    boxWidth = 0;
                    boxHeight = 0;
                    // Claimed only when no page is active yet, so an index set earlier in the
                    // session is kept.
                    if (mActivePage == -1) {
                        mActivePage = pageView.getPageIndex();
                    }

                    // mDirection must be chosen before computeEndPoint reads it. Example with the
                    // dp sizes giving 30, 50 and 100 page units and a line height of 20: a touch
                    // at (300, 400) has x above 180 and y above 60, so direction 3; the start is
                    // (250, 350), the knee (220, 350) and the box origin (120, 360), left of and
                    // above the touch.
                    updateDirection(pageView, x, y);

                    // boxPoint keeps the origin in touch coordinates for hit-testing later taps;
                    // mTextOrigin is the copy passed through isPointOnPage, converted again when
                    // drawing and committing.
                    boxPoint.set(computeEndPoint(pageView, x, y).x, computeEndPoint(pageView, x, y).y);

                    mTextOrigin.set(boxPoint.x, boxPoint.y);
                    pageView.isPointOnPage(mTextOrigin);

                    // Page that finishEditing commits to, kept apart from mActivePage.
                    mEditPage = pageView.getPageIndex();

                    return true;
                } else {
                    return false;
                }

            case MotionEvent.ACTION_UP:

                // The edit session opens on the up of the first tap: a one-pixel EditText receives
                // keystrokes while the composer draws the visible text.
                if (mReaderContext.getToolManager().getActiveTool() == this && mEditText == null) {
                    mEditText = new EditText(mContext);
                    mEditText.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Text passes through FreeTextEditor.stripEmoji before it is stored,
                            // so mText can differ from the EditText content; each change asks the
                            // page to redraw.
                            mText = FreeTextEditor.stripEmoji(String.valueOf(s));
                            pageView.updateBounds(null);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                        }
                    });

                    mTextComposer.setListener(new FreeTextEditor.EditCallback() {
                        @Override
                        public void onScrollX(float x) {
                            // The width always becomes the fixed 100 dp converted for the active
                            // page, whatever x the composer reports.
                            boxWidth = CalloutGeometry.dpToPageSize(mReaderContext.getReaderView(), mActivePage, 100.0f);
                        }

                        @Override
                        public void onScrollY(float y) {
                            // The reported vertical value becomes the box height, which then
                            // replaces the one-line height in placement and drawing.
                            boxHeight = y;
                        }

                        @Override
                        public void onCaretIndexChanged(int pos) {
                            // Clamp example: with text "abc" a requested index of 5 becomes 3 and
                            // mCaretAtEnd is set; onDraw then hands 4 to the composer while the
                            // EditText selection stays at 3.
                            if (pos >= mEditText.getText().length()) {
                                pos = mEditText.getText().length();
                                mCaretAtEnd = true;
                            } else {
                                mCaretAtEnd = false;
                            }
                            mEditText.setSelection(pos);
                        }

                        @Override
                        public void onCaretMoved(float x, float y) {
                            // The caret position reported by the composer is run through
                            // isPointOnPage and kept as mTextOffset, which onDraw converts and
                            // passes back as the caret point.
                            PointF tempPoint = new PointF(x, y);
                            pageView.isPointOnPage(tempPoint);

                            mTextOffset.set(tempPoint.x, tempPoint.y);
                        }
                    });

                    // Attaching the view and invalidating the reader shows the empty box; the
                    // blink runnable starts after 500 ms and is cancelled on each path that
                    // removes the EditText.
                    mReaderContext.getHost().getContainer().addView(mEditText);

                    this.mReaderContext.getReaderView().invalidate(null);

                    // Show the soft keyboard
                    AppUtil.showSoftInput2(mEditText);

                    mTextComposer.getBlinkHandler().postDelayed((Runnable) mTextComposer.getBlinkHandler(), 500);

                    // Makes further ACTION_DOWN events return early until a teardown path clears
                    // it.
                    mEditing = true;
                }

                // Every up restores the idle state and is returned unconsumed, even when no
                // session was opened.
                mIdle = true;
                return false;

            // Two custom event codes handle taps once a session is open. When the condition below
            // fails, control falls through to default and the event is not consumed.
            case 100:
            case 101:
                if (mReaderContext.getToolManager().getActiveTool() == this && mEditText != null) {

                    // The hit rect spans boxPoint by boxWidth x boxHeight; until the composer has
                    // reported both a width and a height the rect is empty, RectF.contains returns
                    // false, and every tap counts as outside.
                    RectF textRect = new RectF(boxPoint.x, boxPoint.y, boxPoint.x + boxWidth, boxPoint.y + boxHeight);
                    if (textRect.contains(x, y)) {
                        // Inside the box the tap becomes the new caret point, the composer is told
                        // to place the caret again, and only the box area is redrawn.
                        PointF tempPoint = new PointF(x, y);
                        pageView.isPointOnPage(tempPoint);

                        mTextOffset.set(tempPoint.x, tempPoint.y);
                        mTextComposer.resetCaretPlaced();
                        pageView.updateBounds(PdfUtil.rectFToRect(textRect));
                        AppUtil.showSoftInput2(mEditText);
                        return true;
                    } else {
                        // Unless the per-tool setting keeps it, the tool is switched off and the
                        // reader changes mode; with false as the default, the tool is dropped when
                        // the setting is absent.
                        boolean isStayed = AppCore.getInstance().getSettings().getSetting(getName(), false);
                        if (!isStayed) {
                            mReaderContext.getToolManager().setActiveTool(null);
                            mReaderContext.setReadMode(4);
                        }

                        // Idle case, the keyboard not having been hidden since the last up: commit
                        // and end. Because the tool may already have been cleared above,
                        // finishEditing runs here only if it is still active.
                        if (mIdle) {
                            mIdle = false;
                            mDismissing = false;
                            if (mReaderContext.getToolManager().getActiveTool() == this) {
                                finishEditing();// Submit
                            }

                            return true;
                        } else {
                            // Not idle: commit, then start a new callout here. mIdle goes back to
                            // true and mDismissing is raised so finishEditing keeps and empties
                            // the EditText and then runs this callback.
                            mIdle = true;
                            mDismissing = true;

                            setCallback(new Callback2() {
                                @Override
                                public void onDone() {
                                    // Repeats the ACTION_DOWN placement with the point of this
                                    // event, then redraws the whole page and shows the keyboard if
                                    // the EditText survived the commit.
                                    mStartPoint.set(point.x, point.y);
                                    pageView.isPointOnPage(mStartPoint);

                                    boxWidth = 0;
                                    boxHeight = 0;
                                    if (mActivePage == -1) {
                                        mActivePage = pageView.getPageIndex();
                                    }

                                    updateDirection(pageView, point.x, point.y);

                                    boxPoint.set(computeEndPoint(pageView, point.x, point.y).x, computeEndPoint(pageView, point.x, point.y).y);

                                    mTextOrigin.set(boxPoint.x, boxPoint.y);
                                    pageView.isPointOnPage(mTextOrigin);

                                    mEditPage = pageView.getPageIndex();

                                    pageView.updateBounds(null);
                                    if (mEditText != null) {
                                        AppUtil.showSoftInput2(mEditText);
                                    }
                                }
                            });

                            finishEditing();// Submit

                            return true;
                        }
                    }
                }

            default:
                return false;
        }
    }

    // For drawing annotations
    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
        // Draws two independent things inside one save and restore: the live edit box when this is
        // the active page and a session is open, and a just-committed callout kept on screen until
        // its area has been rendered.
        canvas.save();

        if (mActivePage == pageView.getPageIndex() && mEditText != null) {
            // The stored origin and caret offset are converted with hitTestPagePoint on every
            // frame rather than cached; a zero caret offset means none was set and is passed on
            // unconverted.
            PointF pageOrigin = new PointF(mTextOrigin.x, mTextOrigin.y);
            mReaderContext.getReaderView().hitTestPagePoint(pageView.getPageIndex(), pageOrigin);

            PointF pageOffset = new PointF(mTextOffset.x, mTextOffset.y);
            if (pageOffset.x != 0 || pageOffset.y != 0) {
                mReaderContext.getReaderView().hitTestPagePoint(pageView.getPageIndex(), pageOffset);
            }

            // Composer state is rebuilt each frame from the tool fields: width is the fixed 100
            // dp, height is the room from the origin down to the page bottom, and opacity goes
            // through percentToAlpha.
            mTextComposer.setContent(pageView, mText, true);
            mTextComposer.setOrigin(pageOrigin);
            mTextComposer.setCaretPoint(pageOffset);
            mTextComposer.setBoxSize(CalloutGeometry.dpToPageSize(mReaderContext.getReaderView(), mActivePage, 100.0f), pageView.getPageHeight() - pageOrigin.y);
            mTextComposer.setTextStyle(mColor, PdfUtil.percentToAlpha(mOpacity));
            mTextComposer.setFont(mFont, mFontSize);

            if (mCaretAtEnd) {
                mTextComposer.setCaretIndex(mEditText.getSelectionEnd() + 1);
            } else {
                mTextComposer.setCaretIndex(mEditText.getSelectionEnd());
            }

            // Layout must follow all setters and precede draw.
            mTextComposer.layout();
            mTextComposer.draw(canvas);

            // Draw boundary
            mPaint.setColor(-65536); //Edge color
            // The border stroke is 1 dp in page size, and its dash effect depends on mBorderType.
            mPaint.setStrokeWidth(CalloutGeometry.dpToPageSize(mReaderContext.getReaderView(), mActivePage, 1.0f));
            mPaint.setPathEffect(CalloutGeometry.createDashEffect(mReaderContext.getReaderView(), mActivePage, mBorderType, true)); // Set the line type

            // Leader line
            mKneePoint.set(computeEdgePoint(pageView, pageOrigin.x, pageOrigin.y).x, computeEdgePoint(pageView, pageOrigin.x, pageOrigin.y).y);
            mEndPoint.set(computeAnchorPoint(pageView, pageOrigin.x, pageOrigin.y).x,computeAnchorPoint(pageView, pageOrigin.x, pageOrigin.y).y);

            // The start point is converted from page to view on every frame; the leader is drawn
            // from the start to the knee, then from the knee to the anchor.
            PointF startPt = new PointF(mStartPoint.x,mStartPoint.y);
            pageView.pageToViewPoint(startPt);

            canvas.drawLine(startPt.x,startPt.y,mKneePoint.x, mKneePoint.y,mPaint);
            canvas.drawLine(mKneePoint.x, mKneePoint.y,mEndPoint.x,mEndPoint.y, mPaint);

            // Draw rect data
            RectF rect = new RectF();
            // Before a height is known the frame is one measured line tall.
            float boxH = boxHeight == 0 ? mTextComposer.measureLineHeight(pageView, mFont, mFontSize) : boxHeight;
            rect.set(pageOrigin.x, pageOrigin.y, pageOrigin.x + CalloutGeometry.dpToPageSize(mReaderContext.getReaderView(), mActivePage, 100.0f),pageOrigin.y + boxH);
            // Android strokes are centred on their path, so insetting by half the 1 dp stroke
            // keeps the border inside the box.
            rect.inset(CalloutGeometry.dpToPageSize(mReaderContext.getReaderView(), mActivePage, 1.0f) / 2f, CalloutGeometry.dpToPageSize(mReaderContext.getReaderView(), mActivePage, 1.0f) / 2f);

            // Border type 7 is drawn as a cloud
            if (mBorderType == 7) {
                canvas.drawPath(CalloutGeometry.createCloudPath(pageView,rect,0),mPaint);
            } else {
                canvas.drawRect(rect, mPaint);
            }

            // End arrows
            canvas.drawPath(CalloutGeometry.createArrowPath(this.mReaderContext.getReaderView(),mActivePage,mKneePoint.x,mKneePoint.y,startPt.x,startPt.y),mPaint);
        }

        // Callout just committed, drawn until its page area has been rendered again
        if (this.mAnnot != null && this.mAnnot.getPage().getPageIndex() == pageView.getPageIndex()) {
            // Uses the annotation's own stored text box, points, text, font, color, opacity and
            // border rather than the tool fields.
            CO_Annot calloutAnnot = (CO_Annot) mAnnot;
            RectF tmpTextBBox = calloutAnnot.getTextBBox().toRectF();
            pageView.intersects(tmpTextBBox);

            PointF tmpStartPt = new PointF(calloutAnnot.getStartingPt().x, calloutAnnot.getStartingPt().y);
            PointF tmpKneePt = new PointF(calloutAnnot.getKneePt().x, calloutAnnot.getKneePt().y);
            PointF tmpEndingPt = new PointF(calloutAnnot.getEndingPt().x, calloutAnnot.getEndingPt().y);

            pageView.pageToViewPoint(tmpStartPt);
            pageView.pageToViewPoint(tmpKneePt);
            pageView.pageToViewPoint(tmpEndingPt);

            // Caret index and point are zero here, and the text color goes through the same
            // red/blue swap applied when committing.
            mTextComposer.setContent(pageView, calloutAnnot.getContents(), true);
            mTextComposer.setOrigin(new PointF(tmpTextBBox.left, tmpTextBBox.top));
            mTextComposer.setCaretPoint(new PointF(0, 0));
            mTextComposer.setBoxSize(CalloutGeometry.dpToPageSize(mReaderContext.getReaderView(), calloutAnnot.getPage().getPageIndex(), 100.0f), pageView.getPageHeight() - tmpTextBBox.top);
            mTextComposer.setTextStyle(PdfUtil.swapRedBlueChannels(calloutAnnot.getTextColor()), calloutAnnot.getOpacity());
            mTextComposer.setFont(calloutAnnot.getFont(),calloutAnnot.getFontSize());
            mTextComposer.setCaretIndex(0);
            mTextComposer.layout();
            mTextComposer.draw(canvas);


            // Draw boundary
            mPaint.setColor(-65536); //Edge color
            mPaint.setStrokeWidth(CalloutGeometry.dpToPageSize(mReaderContext.getReaderView(), calloutAnnot.getPage().getPageIndex(), 1.0f));
            mPaint.setPathEffect(CalloutGeometry.createDashEffect(mReaderContext.getReaderView(),calloutAnnot.getPage().getPageIndex(), calloutAnnot.getBorderType(), true)); // Set the line type

            canvas.drawLine(tmpStartPt.x,tmpStartPt.y,tmpKneePt.x, tmpKneePt.y,mPaint);
            canvas.drawLine(tmpKneePt.x, tmpKneePt.y,tmpEndingPt.x,tmpEndingPt.y, mPaint);

            // Draw rect data
            RectF rect = new RectF();
            rect.set(tmpTextBBox.left,tmpTextBBox.top,tmpTextBBox.right,tmpTextBBox.bottom);
            rect.inset(CalloutGeometry.dpToPageSize(mReaderContext.getReaderView(), calloutAnnot.getPage().getPageIndex(), 1.0f) / 2f, CalloutGeometry.dpToPageSize(mReaderContext.getReaderView(), calloutAnnot.getPage().getPageIndex(), 1.0f) / 2f);

            // Border type 7 is drawn as a cloud
            if (calloutAnnot.getBorderType() == 7) {
                canvas.drawPath(CalloutGeometry.createCloudPath(pageView,rect,0),mPaint);
            } else {
                canvas.drawRect(rect, mPaint);
            }

            // End arrows
            canvas.drawPath(CalloutGeometry.createArrowPath(this.mReaderContext.getReaderView(),calloutAnnot.getPage().getPageIndex(),tmpKneePt.x,tmpKneePt.y,tmpStartPt.x,tmpStartPt.y),mPaint);
        }

        canvas.restore();
    }

    // Commits the entered text as a callout annotation
    private void finishEditing() {
        // Only non-empty EditText content is committed, though the annotation text itself is
        // mText, the emoji-stripped copy. Empty input takes the else branch, which either hands
        // over to the dismiss callback or tears the session down.
        if (mEditText.getText().toString() != null && mEditText.getText().toString().length() > 0) {
            // The page is retained while the undo item is built and released at the end of the
            // method.
            DM_Page page = mReaderContext.getReaderView().getDocument().getPage(mEditPage);
            page.retain();

            // All three boxes start as the converted origin with the current box size; tmpBBox
            // then grows to include the leader line, and boxBoundRect is the same union kept out
            // of the screen conversion and used later as the area to render again.
            PointF tmp = new PointF(mTextOrigin.x, mTextOrigin.y);
            mReaderContext.getReaderView().hitTestPagePoint(mEditPage, tmp);
            DM_RectF pageBox = new DM_RectF(tmp.x, tmp.y, tmp.x + boxWidth, tmp.y + boxHeight);
            RectF tmpBBox = new RectF(tmp.x, tmp.y, tmp.x + boxWidth, tmp.y + boxHeight);
            RectF tmpTextBBox = new RectF(tmp.x, tmp.y, tmp.x + boxWidth, tmp.y + boxHeight);

            PointF tmpStartPt = new PointF(mStartPoint.x,mStartPoint.y);
            mReaderContext.getReaderView().hitTestPagePoint(mEditPage,tmpStartPt);

            // Bounding box of the leader line
            RectF calloutBDB = CalloutGeometry.boundingRect(tmpStartPt.x,tmpStartPt.y,mKneePoint.x,mKneePoint.y,mEndPoint.x,mEndPoint.y);
            tmpBBox.union(calloutBDB);

            RectF boxBoundRect = new RectF(pageBox.left,pageBox.top,pageBox.right,pageBox.bottom);
            boxBoundRect.union(calloutBDB);

            // The annotation box and the text box are converted with hitTestScreenRect for
            // storage.
            this.mReaderContext.getReaderView().hitTestScreenRect(mEditPage, tmpBBox);
            this.mReaderContext.getReaderView().hitTestScreenRect(mEditPage, tmpTextBBox);

            String context;
            try {
                // The text is encoded with the platform charset and decoded as UTF-8; if UTF-8
                // were unsupported the contents would become empty.
                context = new String(mText.getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                context = "";
            }

            final String targetAnnotText = context;

            // The undo item carries every property of the new annotation and feeds both the add
            // event and, on success, the annotation itself; a fresh random UUID names it.
            CO_AddUndoItem undoItem = new CO_AddUndoItem();
            undoItem.mNM = PdfUtil.randomUuid(null);
            undoItem.mPageIndex = page.getPageIndex();
            // Color is stored with red and blue swapped, and opacity goes through percentToAlpha.
            undoItem.mColor = PdfUtil.swapRedBlueChannels(mColor);
            undoItem.mOpacity = PdfUtil.percentToAlpha(mOpacity);
            undoItem.mContents = targetAnnotText;
            undoItem.mFont = mFont;
            undoItem.mFontSize = mFontSize;
            undoItem.mFlags = 4; // can print
            undoItem.mSubject = "Callout";
            undoItem.mAuthor = AnnotationUtil.getAuthorName(mReaderContext.getReaderView().getDocument());
            undoItem.mBBox = new DM_RectF(tmpBBox.left, tmpBBox.top, tmpBBox.right, tmpBBox.bottom);
            undoItem.mCreationDate = PdfUtil.currentPdfDate();
            undoItem.mModifiedDate = PdfUtil.currentPdfDate();

            //A few points
            PointF tmpStartingPt = new PointF(tmpStartPt.x, tmpStartPt.y);
            // Knee and end start from the values onDraw stored and, like the start point, are
            // converted with hitTestScreenPoint for storage.
            PointF tmpKneePt = new PointF(mKneePoint.x,mKneePoint.y);
            PointF tmpEndingPt = new PointF(mEndPoint.x,mEndPoint.y);

            this.mReaderContext.getReaderView().hitTestScreenPoint(mEditPage, tmpStartingPt);
            this.mReaderContext.getReaderView().hitTestScreenPoint(mEditPage, tmpKneePt);
            this.mReaderContext.getReaderView().hitTestScreenPoint(mEditPage, tmpEndingPt);

            undoItem.mStartingPt = new DM_PointF(tmpStartingPt.x, tmpStartingPt.y);
            undoItem.mKneePt = new DM_PointF(tmpKneePt.x, tmpKneePt.y);
            undoItem.mEndingPt = new DM_PointF(tmpEndingPt.x, tmpEndingPt.y);
            undoItem.mTextBBox = new DM_RectF(tmpTextBBox.left, tmpTextBBox.top, tmpTextBBox.right, tmpTextBBox.bottom);
            undoItem.mBorderType = mBorderType;
            PageView pageView = this.mReaderContext.getReaderView().getPageView(undoItem.mPageIndex);
            // Falls back to the view of the current page when the target page has none, since
            // wrapping and fitting need a view.
            if (pageView == null) pageView = this.mReaderContext.getReaderView().getPageView(this.mReaderContext.getReaderView().getCurrentPage());

            // Fit the text box height to the wrapped text
            RectF tmpBox = undoItem.mTextBBox.toRectF();
            pageView.intersects(tmpBox);
            if(mTextComposer == null) {
                mTextComposer = new FreeTextEditor();
            }
            // Wrapped lines are stored together with their count.
            undoItem.mComposedText = mTextComposer.wrapLines(pageView, tmpBox, context, mFont, mFontSize);
            undoItem.mTextLineCount = undoItem.mComposedText.size();

            // Contents of exactly one space keep the unfitted box; otherwise the text box height
            // is fitted to the wrapped lines and the bounding box is passed to expandRectToFit
            // together with the three leader points.
            if (!undoItem.mContents.equals(" ")) {
                RectF textRect = new RectF(tmpBox);
                mTextComposer.fitRectHeight(pageView,undoItem.mFont, undoItem.mFontSize, textRect, undoItem.mComposedText);
                pageView.intersectsView(textRect);
                // Adjust the bounding box and the leader points to the fitted text box
                RectF bBox = undoItem.mBBox.toRectF();
                CalloutGeometry.expandRectToFit(bBox,textRect,undoItem.mStartingPt,undoItem.mKneePt,undoItem.mEndingPt);
                undoItem.mBBox = new DM_RectF(bBox);

                undoItem.mTextBBox = new DM_RectF(textRect);
            }


            CO_AddAnnotEvent event = new CO_AddAnnotEvent(undoItem);
            event.mPageIndex = page.getPageIndex();

            PdfUtil.fillUndoCuserId(mReaderContext.getReaderView().getDocument(), undoItem, false);

            // The remaining work runs in the callback of the posted event, and only when it
            // reports success.
            this.mReaderContext.getToolManager().postEvent(2, "FreeTextCallout", event, this.mReaderContext.getReaderView().getDocument(), new DM_Event.EventCallback() {
                @Override
                public void onEvent(DM_Event event, boolean success, int pageIndex, DM_Page dmPage) {
                    if (success) {

                        // The annotation is rebuilt from the undo item and added to the page, the
                        // document is marked modified and the undo item recorded.
                        final CO_Annot annot = new CO_Annot(page, "FreeTextCallout", undoItem.mBBox, PdfUtil.swapRedBlueChannels(mColor),
                                undoItem.mFont, undoItem.mFontSize, undoItem.mStartingPt,undoItem.mKneePt,undoItem.mEndingPt,undoItem.mTextBBox,mBorderType);
                        annot.setProperties(undoItem, false);

                        // Annotation Properties
                        annot.setNM(undoItem.mNM);
                        annot.setAuthor(AnnotationUtil.getAuthorName(mReaderContext.getReaderView().getDocument()));
                        annot.setOpacity(PdfUtil.percentToAlpha(mOpacity));

                        annot.setCreationDate(PdfUtil.currentPdfDate());
                        annot.setModifiedDate(PdfUtil.currentPdfDate());
                        annot.setContents(mText);

                        annot.setFlags(4);
                        annot.setSubject("Callout");

                        page.addedAnnot(annot, null);

                        mReaderContext.getReaderView().getDocument().setModified(true);
                        mReaderContext.getReaderView().getDocument().addUndoItem(undoItem);

                        final PageView targetView = mReaderContext.getReaderView().getPageView(undoItem.mPageIndex);
                        // With a view for the page, the new callout is kept in mAnnot so onDraw
                        // keeps drawing it until renderRect finishes for the callout area; without
                        // a view the session is torn down at once.
                        if (targetView != null) {
                            mAnnot = annot;

                            Rect rectR = PdfUtil.rectFToRect(boxBoundRect);

                            targetView.renderRect(rectR, true, false, new DM_Event.EventCallback(){
                                @Override
                                public void onEvent(DM_Event event, boolean success, int pageIndex, DM_Page dmPage) {
                                    // mAnnot is cleared only if no later commit has replaced it.
                                    if (mAnnot == annot) {
                                        mAnnot = null;
                                    }

                                    // Dismiss-and-restart keeps the EditText and only empties it;
                                    // otherwise the keyboard is hidden, the view removed and
                                    // blinking stopped.
                                    if (mDismissing && mIdle) {
                                        mEditText.setText("");
                                    } else {
                                        // Clear the soft keyboard
                                        AppUtil.hideSoftInput(mEditText);
                                        mReaderContext.getHost().getContainer().removeView(mEditText);
                                        mEditText = null;
                                        mEditing = false;

                                        mTextComposer.getBlinkHandler().removeCallbacks((Runnable) mTextComposer.getBlinkHandler());
                                        mReaderContext.getReaderView().setCurrentPage(0);
                                        // Scroll correction runs only when the edited page is the
                                        // last page or layoutMode is 1, and that page is current.
                                        // Example: screen height 2000, converted page bottom 1800
                                        // and scroll offset 100 give 2000 - 1700 = 300 > 0, so the
                                        // scroll offset is reset and the reader scrolls to the
                                        // text origin.
                                        if (targetView != null && (targetView.getPageIndex() == mReaderContext.getReaderView()
                                                .getDocument().getPageCount() - 1 || mReaderContext
                                                .getReaderView().getViewState().layoutMode == 1)) {
                                            if (targetView.getPageIndex() == mReaderContext.getReaderView().getCurrentPage()) {
                                                PointF tempPoint = new PointF(targetView.getPageWidth(), targetView.getPageHeight());
                                                mReaderContext.getReaderView().isPointInPage(targetView.getPageIndex(), tempPoint);
                                                float bottom = tempPoint.y;
                                                float textBottom = mTextComposer.getScrollOffset();

                                                if (mAppInstance.getDisplayInfo().getScreenHeight() - (bottom - textBottom) > 0.0f) {
                                                    mReaderContext.getReaderView().setCurrentPage(0);
                                                    mTextComposer.setScrollOffset(0);
                                                    // Scroll the text box back into view
                                                    PointF originPoint = new PointF(mTextOrigin.x, mTextOrigin.y);
                                                    mReaderContext.getReaderView().hitTestPagePoint(targetView.getPageIndex(), originPoint);
                                                    mReaderContext.getReaderView().scrollToPoint(targetView.getPageIndex(), mTextComposer.convertPoint(targetView, originPoint.x, originPoint.y).x, mTextComposer.convertPoint(targetView, originPoint.x, originPoint.y).y, false);
                                                }
                                            }
                                        }
                                    }

                                    // Shared state is reset before the callback below runs, so it
                                    // finds no active page and claims the tapped one.
                                    mText = "";
                                    boxPoint.set(0,0);
                                    mTextOffset.set(0,0);
                                    // Reset properties and variables
                                    mActivePage = -1;
                                    boxHeight = 0;
                                    boxWidth = 0;

                                    // The restart callback runs only after the commit has
                                    // rendered.
                                    if (mDismissing && mCallback != null) {
                                        mCallback.onDone();
                                    }
                                }
                            });
                        } else {
                            // Same teardown as the non-dismiss render path, done at once.
                            mText = "";
                            boxPoint.set(0,0);
                            mTextOffset.set(0,0);
                            // Reset properties and variables
                            mActivePage = -1;
                            boxHeight = 0;
                            boxWidth = 0;
                            // Clear the soft keyboard
                            AppUtil.hideSoftInput(mEditText);
                            mReaderContext.getHost().getContainer().removeView(mEditText);
                            mEditText = null;
                            boxHeight = 0;
                            boxWidth = 0;
                            mEditing = false;
                            mTextComposer.getBlinkHandler().removeCallbacks((Runnable) mTextComposer.getBlinkHandler());
                            mReaderContext.getReaderView().setCurrentPage(0);

                            mTextComposer.setScrollOffset(0);
                        }
                    }
                }
            });

            page.release();

        } else {
            // No text entered
            if (mDismissing && mIdle && mCallback != null) {
                mActivePage = -1;
                mCallback.onDone();
            } else {
                // Clear the soft keyboard
                AppUtil.hideSoftInput(mEditText);
                mReaderContext.getHost().getContainer().removeView(mEditText);
                mEditText = null;
                boxHeight = 0;
                boxWidth = 0;
                mEditing = false;

                mTextComposer.getBlinkHandler().removeCallbacks((Runnable) mTextComposer.getBlinkHandler());
            }
            // The edited page is redrawn in full either way, and the last-page scroll correction
            // is applied without the current-page check used after a commit.
            PageView targetView = mReaderContext.getReaderView().getPageView(mEditPage);
            mReaderContext.getReaderView().setCurrentPage(0);
            if (targetView != null) {
                targetView.updateBounds(null);
            }
            if (targetView != null && (targetView.getPageIndex() == mReaderContext.getReaderView()
                    .getDocument().getPageCount() - 1 || mReaderContext
                    .getReaderView().getViewState().layoutMode == 1)) {
                {
                    PointF tempPoint = new PointF(targetView.getPageWidth(), targetView
                            .getPageHeight());
                    mReaderContext.getReaderView().isPointInPage(targetView.getPageIndex(), tempPoint);
                    float bottom = tempPoint.y;
                    float textBottom = mTextComposer.getScrollOffset();

                    if (mAppInstance.getDisplayInfo().getScreenHeight() - (bottom - textBottom) > 0.0f) {
                        mReaderContext.getReaderView().setCurrentPage(0);
                        //reset scroll position
                        mTextComposer.setScrollOffset(0);
                        // Scroll the text box back into view
                        PointF originPoint = new PointF(mTextOrigin.x, mTextOrigin.y);
                        mReaderContext.getReaderView().hitTestPagePoint(targetView.getPageIndex(), originPoint);
                        mReaderContext.getReaderView().scrollToPoint(targetView.getPageIndex(), mTextComposer.convertPoint(targetView, originPoint.x, originPoint.y).x, mTextComposer.convertPoint(targetView, originPoint.x, originPoint.y).y, false);
                    }
                }
            }
        }
    }


    /**
     * Stores the color, then invalidates the union of the text box and leader line so the next
     * onDraw uses the new value; the box corner is converted with pageToViewPoint while mKneePoint
     * and mEndPoint are used as onDraw left them. Nothing is redrawn when getPageView returns
     * null.
     */
    public void setColor(final int color) {
        mColor = color;
        PageView pageView = mReaderContext.getReaderView().getPageView(mActivePage);
        if (pageView != null) {

            PointF tmpPt = new PointF(mTextOrigin.x,mTextOrigin.y);
            pageView.pageToViewPoint(tmpPt);
            RectF rect = new RectF(tmpPt.x,tmpPt.y,tmpPt.x + boxWidth,tmpPt.y + boxHeight);

            PointF tmpPt1 = new PointF(mStartPoint.x, mStartPoint.y);
            pageView.pageToViewPoint(tmpPt1);

            RectF calloutBDB = CalloutGeometry.boundingRect(tmpPt1.x,tmpPt1.y,mKneePoint.x,mKneePoint.y,mEndPoint.x,mEndPoint.y);
            calloutBDB.union(rect);
            Rect rectBox = PdfUtil.rectFToRect(calloutBDB);
            pageView.updateBounds(rectBox);
        }
    }

    /**
     * Same store-and-invalidate steps as setColor, for the opacity percentage.
     */
    public void setOpacity(final int opacity) {
        mOpacity = opacity;
        PageView pageView = mReaderContext.getReaderView().getPageView(mActivePage);
        if (pageView != null) {
            PointF tmpPt = new PointF(mTextOrigin.x,mTextOrigin.y);
            pageView.pageToViewPoint(tmpPt);
            RectF rect = new RectF(tmpPt.x,tmpPt.y,tmpPt.x + boxWidth,tmpPt.y + boxHeight);

            PointF tmpPt1 = new PointF(mStartPoint.x, mStartPoint.y);
            pageView.pageToViewPoint(tmpPt1);

            RectF calloutBDB = CalloutGeometry.boundingRect(tmpPt1.x,tmpPt1.y,mKneePoint.x,mKneePoint.y,mEndPoint.x,mEndPoint.y);
            calloutBDB.union(rect);
            Rect rectBox = PdfUtil.rectFToRect(calloutBDB);
            pageView.updateBounds(rectBox);
        }
    }

    /**
     * Same store-and-invalidate steps as setColor, for the font name.
     */
    public void setFont(final String font) {
        mFont = font;
        PageView pageView = mReaderContext.getReaderView().getPageView(mActivePage);
        if (pageView != null) {

            PointF tmpPt = new PointF(mTextOrigin.x,mTextOrigin.y);
            pageView.pageToViewPoint(tmpPt);
            RectF rect = new RectF(tmpPt.x,tmpPt.y,tmpPt.x + boxWidth,tmpPt.y + boxHeight);

            PointF tmpPt1 = new PointF(mStartPoint.x, mStartPoint.y);
            pageView.pageToViewPoint(tmpPt1);

            RectF calloutBDB = CalloutGeometry.boundingRect(tmpPt1.x,tmpPt1.y,mKneePoint.x,mKneePoint.y,mEndPoint.x,mEndPoint.y);
            calloutBDB.union(rect);
            Rect rectBox = PdfUtil.rectFToRect(calloutBDB);
            pageView.updateBounds(rectBox);
        }
    }

    /**
     * Same store-and-invalidate steps as setColor, for the font size.
     */
    public void setFontSize(final float fontSize) {
        mFontSize = fontSize;
        PageView pageView = mReaderContext.getReaderView().getPageView(mActivePage);
        if (pageView != null) {
            PointF tmpPt = new PointF(mTextOrigin.x,mTextOrigin.y);
            pageView.pageToViewPoint(tmpPt);
            RectF rect = new RectF(tmpPt.x,tmpPt.y,tmpPt.x + boxWidth,tmpPt.y + boxHeight);

            PointF tmpPt1 = new PointF(mStartPoint.x, mStartPoint.y);
            pageView.pageToViewPoint(tmpPt1);

            RectF calloutBDB = CalloutGeometry.boundingRect(tmpPt1.x,tmpPt1.y,mKneePoint.x,mKneePoint.y,mEndPoint.x,mEndPoint.y);
            calloutBDB.union(rect);
            Rect rectBox = PdfUtil.rectFToRect(calloutBDB);
            pageView.updateBounds(rectBox);
        }
    }

    /**
     * Invalidates the same area as setColor.
     */
    public void setBorderType(final int borderType) {
        // The requested type is ignored; border type 1 is always used
        mBorderType = 1;
        PageView pageView = mReaderContext.getReaderView().getPageView(mActivePage);
        if (pageView != null) {
            PointF tmpPt = new PointF(mTextOrigin.x,mTextOrigin.y);
            pageView.pageToViewPoint(tmpPt);
            RectF rect = new RectF(tmpPt.x,tmpPt.y,tmpPt.x + boxWidth,tmpPt.y + boxHeight);

            PointF tmpPt1 = new PointF(mStartPoint.x, mStartPoint.y);
            pageView.pageToViewPoint(tmpPt1);

            RectF calloutBDB = CalloutGeometry.boundingRect(tmpPt1.x,tmpPt1.y,mKneePoint.x,mKneePoint.y,mEndPoint.x,mEndPoint.y);
            calloutBDB.union(rect);
            Rect rectBox = PdfUtil.rectFToRect(calloutBDB);
            pageView.updateBounds(rectBox);
        }
    }

    /**
     * All three distances are in dp and converted per page with dpToPageSize: the gap from the
     * touch to the leader start on each axis is 50, and the text box width is 100.
     */
    private static final float HORIZONTAL_DISTANCE_DP = 30;//The knee offset
    private static final float HORIZONTAL_OFFSET_DP = 50;
    private static final float HORIZONTAL_BOX_DISTANCE_DP = 100;

    //Knee point calculated
    private PointF computeEdgePoint(PageView pageView, float x, float y) {
        // The knee sits 30 dp beside the anchor: left of it for directions 1 and 2, right for 3
        // and 4, below for 5 and above for 6; any other direction leaves it at (0, 0). Example,
        // direction 3 with anchor (220, 370): knee (250, 370).
        float horizontalOffset = CalloutGeometry.dpToPageSize(mReaderContext.getReaderView(), mActivePage, HORIZONTAL_DISTANCE_DP);
        PointF kneePt = new PointF();

        switch (mDirection) {
            case 1:
                kneePt.set(computeAnchorPoint(pageView, x, y).x - horizontalOffset, computeAnchorPoint(pageView, x, y).y);
                break;
            case 2:
                kneePt.set(computeAnchorPoint(pageView, x, y).x - horizontalOffset, computeAnchorPoint(pageView, x, y).y);

                break;
            case 3:
                kneePt.set(computeAnchorPoint(pageView, x, y).x + horizontalOffset, computeAnchorPoint(pageView, x, y).y);
                break;

            case 4:
                kneePt.set(computeAnchorPoint(pageView, x, y).x + horizontalOffset, computeAnchorPoint(pageView, x, y).y);
                break;
            case 5:
                kneePt.set(computeAnchorPoint(pageView, x, y).x, computeAnchorPoint(pageView, x, y).y + horizontalOffset);

                break;
            case 6:
                kneePt.set(computeAnchorPoint(pageView, x, y).x, computeAnchorPoint(pageView, x, y).y - horizontalOffset);
                break;
        }

        return kneePt;
    }

    //Calculate the anchor point
    private PointF computeAnchorPoint(PageView pageView, float x, float y) {
        PointF anchorPt = new PointF();
        float horizontalBox = CalloutGeometry.dpToPageSize(mReaderContext.getReaderView(), mActivePage, HORIZONTAL_BOX_DISTANCE_DP);

        switch (mDirection) {
            case 1:
            case 2:

                if (this.boxHeight == 0) {
                    anchorPt.set(x, y + mTextComposer.measureLineHeight(pageView, mFont, mFontSize) / 2.0f);
                } else {
                    anchorPt.set(x,y + boxHeight/2.0f);
                }
                break;
            case 3:
            case 4:
                if (this.boxHeight == 0) {
                    anchorPt.set(x + horizontalBox, y + mTextComposer.measureLineHeight(pageView, mFont, mFontSize) / 2.0f);
                } else {
                    anchorPt.set(x + horizontalBox,y + boxHeight/2.0f);
                }
                break;

            case 5:
                if (this.boxHeight == 0) {
                    anchorPt.set(x + horizontalBox/2.0f, y + mTextComposer.measureLineHeight(pageView, mFont, mFontSize));
                } else {
                    anchorPt.set(x + horizontalBox/2.0f,y + boxHeight);
                }
                break;
            case 6:
                anchorPt.set(x + horizontalBox/2.0f, y);
                break;

        }


        return anchorPt;
    }

    // Calculates the text box origin for a touch point
    private PointF computeEndPoint(PageView pageView, float x, float y) {
        // Walks from the touch to the box origin: a leader start 50 dp off on each axis (only
        // vertically for 5 and 6), a knee 30 dp further along, and an origin that puts the box
        // beside the knee. Only the origin is returned; the drawn leader starts at the touched
        // point itself. One line height is used while both width and height are zero.
        PointF startingPt = new PointF();
        PointF kneePt = new PointF();
        PointF endingPt = new PointF();

        float horizontalOffset = CalloutGeometry.dpToPageSize(mReaderContext.getReaderView(), mActivePage, HORIZONTAL_DISTANCE_DP);
        float horizontalGap = CalloutGeometry.dpToPageSize(mReaderContext.getReaderView(), mActivePage, HORIZONTAL_OFFSET_DP);
        float horizontalBox = CalloutGeometry.dpToPageSize(mReaderContext.getReaderView(), mActivePage, HORIZONTAL_BOX_DISTANCE_DP);

        switch (mDirection) {
            case 1:
                startingPt.set(x + horizontalGap,y - horizontalGap);
                kneePt.set(startingPt.x + horizontalOffset, startingPt.y);
                if(this.boxWidth == 0 && this.boxHeight == 0) {
                    endingPt.set(kneePt.x,kneePt.y +  mTextComposer.measureLineHeight(pageView, mFont, mFontSize)/2.0f);
                } else {
                    endingPt.set(kneePt.x,kneePt.y + boxHeight/2.0f);
                }

                break;

            case 2:
                startingPt.set(x + horizontalGap,y + horizontalGap);
                kneePt.set(startingPt.x + horizontalOffset, startingPt.y);
                if(this.boxWidth == 0 && this.boxHeight == 0) {
                    endingPt.set(kneePt.x, kneePt.y +  mTextComposer.measureLineHeight(pageView, mFont, mFontSize)/2.0f);
                } else {
                    endingPt.set(kneePt.x, kneePt.y + boxHeight/2.0f);
                }
                break;


            case 3:
                startingPt.set(x - horizontalGap,y - horizontalGap);
                kneePt.set(startingPt.x - horizontalOffset, startingPt.y);
                if(this.boxWidth == 0 && this.boxHeight == 0) {
                    endingPt.set(kneePt.x - horizontalBox, kneePt.y + mTextComposer.measureLineHeight(pageView, mFont, mFontSize)/2.0f);
                } else {
                    endingPt.set(kneePt.x - horizontalBox, kneePt.y + boxHeight/2.0f);
                }
                break;

            case 4:
                startingPt.set(x - horizontalGap,y + horizontalGap);
                kneePt.set(startingPt.x - horizontalOffset, startingPt.y);
                if(this.boxWidth == 0 && this.boxHeight == 0) {
                    endingPt.set(kneePt.x - horizontalBox, kneePt.y + mTextComposer.measureLineHeight(pageView, mFont, mFontSize)/2.0f);
                } else {
                    endingPt.set(kneePt.x - horizontalBox, kneePt.y + boxHeight/2.0f);
                }
                break;

            case 5:
                startingPt.set(x,y - horizontalGap);
                kneePt.set(startingPt.x, startingPt.y - horizontalOffset);
                if(this.boxWidth == 0 && this.boxHeight == 0) {
                    endingPt.set(kneePt.x - horizontalBox/2.0f, kneePt.y - mTextComposer.measureLineHeight(pageView, mFont, mFontSize));
                } else {
                    endingPt.set(kneePt.x - horizontalBox/2.0f , kneePt.y - boxHeight);
                }
                break;

            case 6:
                startingPt.set(x,y + horizontalGap);
                kneePt.set(startingPt.x, startingPt.y + horizontalOffset);
                endingPt.set(kneePt.x - horizontalBox/2.0f, kneePt.y);
                break;

        }
        return endingPt;
    }

    // Chooses where the text box is placed relative to the touch point so that it fits on the page
    private void updateDirection(PageView pageView, float x, float y) {
        // Tests run in order and the first match wins. With room on the left (x beyond box, gap
        // and knee offset) it picks 3 when y is past the gap plus half a line and 4 when it is
        // short of that; room on the right picks 1 or 2 the same way; otherwise 5 or 6 by a
        // threshold that also includes the knee offset. A y exactly on a threshold falls through
        // to later tests or to 5. Example: page width 500, touch (100, 30) gives 2.
        float horizontalOffset = CalloutGeometry.dpToPageSize(mReaderContext.getReaderView(), mActivePage, HORIZONTAL_DISTANCE_DP);
        float horizontalGap = CalloutGeometry.dpToPageSize(mReaderContext.getReaderView(), mActivePage, HORIZONTAL_OFFSET_DP);
        float horizontalBox = CalloutGeometry.dpToPageSize(mReaderContext.getReaderView(), mActivePage, HORIZONTAL_BOX_DISTANCE_DP);
        float horizontal = horizontalOffset + horizontalGap;
        float horizontal1 = horizontalBox + horizontal;

        if (x > horizontal1 && y > mTextComposer.measureLineHeight(pageView, mFont, mFontSize)/2.0f + horizontalGap) {
            mDirection = 3;
        } else if (x > horizontal1 && y < mTextComposer.measureLineHeight(pageView, mFont, mFontSize)/2.0f + horizontalGap) {
            mDirection = 4;
        } else if (pageView.getPageWidth() - x > horizontal1 && y < mTextComposer.measureLineHeight(pageView, mFont, mFontSize)/2.0f + horizontalGap) {
            mDirection = 2;
        } else if (pageView.getPageWidth() - x > horizontal1 && y >  horizontalGap + mTextComposer.measureLineHeight(pageView, mFont, mFontSize)/2.0f) {
            mDirection = 1;
        } else if (pageView.getPageWidth() - x < horizontal1 && x < horizontal1 && y <  mTextComposer.measureLineHeight(pageView, mFont, mFontSize)/2.0f + horizontal) {
            mDirection = 6;
        } else if (pageView.getPageWidth() - x < horizontal1 && x < horizontal1 && y >  horizontal + mTextComposer.measureLineHeight(pageView, mFont, mFontSize)/2.0f) {
            mDirection = 5;
        } else {
            mDirection = 5;
        }
    }

    /**
     * Most recently committed callout whose page area is still being rendered; onDraw draws it
     * while it is set, and the render callback or a page removal clears it.
     */
    private DM_Annot mAnnot;

    /**
     * Document-level drawing and touch do nothing in this tool; all its work is per page.
     */
    @Override
    public void onDraw(DocView docView, Canvas canvas) {

    }

    @Override
    public boolean onTouchEvent(DocView docView, MotionEvent motionEvent, MotionEvent motionEvent1, int event, PointF point) {
        return false;
    }

    /**
     * Returns 0 for every event passed to it.
     */
    @Override
    public int handleEventFromJni(int type, AppParams extraValue, AppParams result) {
        return 0;
    }

}
