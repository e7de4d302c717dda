/*
 * Lets the user edit text and image objects on PDF pages and place audio or video annotations
 * inside a box drawn on the page. Page-view touches are converted to PDF points and posted as
 * named events through the tool manager under the tool name "EditTxtImg". Replies arrive through
 * handleEventFromJni and set the shared focus object, caret, text-bar properties and context menu.
 * An image being moved or resized is drawn locally during the drag and committed as a matrix on
 * release. Typed text reaches the document through a hidden EditText, and picker or camera results
 * return through onActivityResult by request code.
 */
package com.ralderia.module.editor;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.annot.multimedia.MultiMediaModule;
import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AppResult;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.KeyboardUtil;
import com.ralderia.app.util.SystemHelper;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_PointF;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.uri.FileUriUtil;
import com.ralderia.read.ReaderCore;
import com.ralderia.read.impl.RD_ReadActivity;
import com.ralderia.view.annot.AnnotRectUtil;
import com.ralderia.view.selectfile.FileNameDialog;
import com.ralderia.view.propertybar.PropertyBarHelper;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class EditTxtImgTool implements Tool
{
    /**
     * Fixed output file for camera captures, built once from the app's external cache directory.
     * Request codes 302 and 303 both read back this same path, so each capture overwrites the
     * previous one.
     */
    public static final String CAPTURE_IMAGE_PATH = AppCore.getInstance().getAppContext().getExternalCacheDir() + "/camera_photos/edit_capture_img";
    /**
     * Host mode values. Other modes appear as literals: 2 adds a text object on tap, 3 is set
     * while an object has focus, 5 places a fixed media box on tap, and 6 lets the user drag a
     * media box.
     */
    final private int mModeNone = 0;
    final private int mModeText = 1;
    ReaderCore mReadContext;
    DocView mDocView;
    EditModule mEditorHost;
    EditToolBar mTextEditor;
    /**
     * Item ids handed to the property bar. The list is reused: buildMenuItems and showMenu clear
     * and refill it before each setItems call.
     */
    ArrayList<Integer> mToolIds;
    PropertyBarHelper mPropertyBar;
    private ProgressDialog mProgressDialog;
    /**
     * The object the engine last reported through onFocusObject, or null when nothing has focus.
     * Type 1 carries a bitmap and a transform. Other types carry a text label, and type 2 is the
     * one that gets the text toolbar margins.
     */
    PageTransform mFocusObject;
    /**
     * Gesture state. 0 means idle. 1 is set by a placement-mode down or a hit on an image. 2 is
     * set after a long press the engine answers with 120. 3 is set after an accepted press on a
     * text object. Any non-zero value makes the following move and up events count as consumed.
     */
    int mTouchMode;
    /**
     * Menu type last passed to showPropertyBar, or 0 after showMenu. It is used to re-show the
     * menu after a drag ends, and items 27 and 28 use it to choose a request code.
     */
    int mEditType;

    /**
     * Page and page-view point of the last placement tap. They are read again after a picker or
     * camera returns (codes 301/303) and by menu items 29 and 30, so they must survive until then.
     */
    protected int mPageIndex;
    protected PointF mTouchPoint;
    /**
     * Page-view start and latest point of the current gesture. Their difference is the drag delta
     * given to AnnotRectUtil. Both are reset to (0,0) when a gesture ends, and drawRecordBox reads
     * the all-zero state as "no drag in progress".
     */
    protected PointF mDownPoint;
    protected PointF mLastPoint;
    protected int mTransformType;
    /**
     * Handle index hit in page-view space, or -1; used for the screen-space rectangle and matrix.
     */
    protected int mHandleIndex;
    protected int mPdfHandleIndex;
    /**
     * Corners of the media annotation box in page-view coordinates. A mode-6 drag or setRecordBox
     * sets them, and insertVideo converts them to PDF space.
     */
    PointF mBoxStart;
    PointF mBoxEnd;
    /**
     * 300 MiB, which is 314,572,800 bytes and fits in an int. Larger media files are rejected with
     * a toast.
     */
    private final int mMaxFileSize = 300 * 1024 * 1024;
    /**
     * Side length, in page-view pixels, of the square box setRecordBox places on a mode-5 tap.
     */
    private final int mMinBoxSize = 96;

    Paint mBitmapPaint;
    Paint mBorderPaint;

    /**
     * Blinking text caret. While it is active, showPropertyBar returns without showing anything,
     * so menus do not cover the text being typed.
     */
    CaretBlinker mCaretBlinker = new CaretBlinker();
    /**
     * Hidden 1x1 input field that receives the soft keyboard. Its text changes are translated into
     * onChar events.
     */
    EditText mInputField;
    KeyboardUtil.KeyboardListener mKeyboardListener;
    private LinearLayout mRecordPanel;
    private TextView mTimeText;
    private ImageView mRecordIcon;
    /**
     * True between the first tap on the record panel, which starts recording, and the second,
     * which stops and inserts it.
     */
    private boolean mRecording;
    private int mRecordSeconds;

    /**
     * Collects the reader, doc view and property bar from the app core and creates the text
     * toolbar hidden. The gesture points are allocated once here and later changed in place with
     * set(). Listener registration runs last because the listener bodies read the fields set
     * above. Each instance registers its own activity and document listeners.
     */
    EditTxtImgTool(EditModule host)
    {
        mReadContext = AppCore.getInstance().getReadModule();
        mDocView = mReadContext.getReaderView();
        mEditorHost = host;
        mPropertyBar = mReadContext.getHost().getPropertyBarHelper();
        mToolIds = new ArrayList<Integer>();

        mTextEditor = new EditToolBar(this);
        mTextEditor.hide();

        mDownPoint = new PointF();
        mLastPoint = new PointF();
        mBoxStart = new PointF();
        mBoxEnd = new PointF();
        mTouchPoint = new PointF();
        mBitmapPaint = new Paint();
        mBorderPaint = new Paint();

        registerListeners();
    }

    @Override
    public void onActivate()
    {
    }

    @Override
    public void onDeactivate()
    {
    }

    @Override
    public String getName()
    {
        return "EditTxtImg";
    }

    @Override
    public int correspondingReadState()
    {
        // Read mode 9 is also the mode onDraw(PageView) requires before drawing the focused object
        // and caret.
        return 9;
    }

    @Override
    public boolean onTouchEvent(DocView docViewer, MotionEvent e, MotionEvent r, int mode, PointF point)
    {
        // Doc-view touches are left to other handlers. Only page-view touches drive this tool.
        return false;
    }

    /**
     * Returns whether the touch was consumed. The mode-103 press path runs first, then a switch on
     * the action, whose branches either return directly or fall through to continue an active
     * gesture on the focused object.
     */
    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent e, MotionEvent r, int mode, PointF point)
    {
        // Touches are ignored unless this tool is the tool manager's current tool.
        if (mReadContext.getToolManager().getCurrentTool() != this)
            return false;

        // A separate copy, so point stays in page-view coordinates for the screen-space checks
        // below.
        PointF pdfPoint = new PointF(point.x, point.y);
        pageView.convertPageViewPtToPdfPt(pdfPoint);

        // rect holds the focus box in PDF space and rectScreen the same box in page-view space.
        // Both stay empty when nothing has focus.
        RectF rect = new RectF();
        RectF rectScreen = new RectF();
        if (mFocusObject != null) {
            rect.set(mFocusObject.getBBox().toRectF());
            rectScreen.set(mFocusObject.getBBox().toRectF());
            pageView.convertPdfRectToPageViewRect(rectScreen);
        }

        // Every event sent from this method carries the page index and the PDF point under key 1.
        // Each branch fills in its own event name.
        DM_Event event = new DM_Event();
        event.mPageIndex = pageView.getPageIndex();
        event.mDatas.setValue(1, new DM_PointF(pdfPoint.x, pdfPoint.y));

        // Mode 103 is handled only for a focused text object (type 2) on this page, while idle,
        // with the press inside its box. If the engine answers onTouchDown with a positive value,
        // touch mode 3 starts, and later moves reach the engine as onTouchMove through the
        // non-image branch below.
        if (mode == 103) {
            if (mFocusObject != null && pageView.getPageIndex() == mFocusObject.mPageIndex && mFocusObject.mType == 2) {
                if (mTouchMode == 0 && rectScreen.contains(point.x, point.y)) {
                    event.mNM = "onTouchDown";
                    if (sendEvent(event) > 0) {
                        mTouchMode = 3;
                        mTransformType = -1;
                        mDownPoint.set(point);
                        mLastPoint.set(point);
                        return true;
                    }
                }
            }
            return false;
        }

        switch (mode) {
            case MotionEvent.ACTION_DOWN: {
                // Text mode records the tap and opens menu type 4 (pick or capture an image),
                // anchored on a 2x2 rectangle around the tap in doc-view coordinates.
                if (mEditorHost.getMode() == mModeText) {
                    mPageIndex = pageView.getPageIndex();
                    mTouchPoint.set(point.x, point.y);
                    RectF touchRect = new RectF(mTouchPoint.x - 1, mTouchPoint.y - 1, mTouchPoint.x + 1, mTouchPoint.y + 1);
                    pageView.convertPageViewRectToDocViewRect(touchRect);
                    showPropertyBar(4, touchRect);
                    mTouchMode = 1;
                    return true;
                } else if (mEditorHost.getMode() == 2) {
                    addTextObject(pageView.getPageIndex(), pdfPoint);
                    mTouchMode = 1;
                    return true;
                } else if (mEditorHost.getMode() == 6) {
                    mDownPoint.set(point);
                    mLastPoint.set(point);
                    mBoxStart.set(point);
                    mBoxEnd.set(point);
                    mTouchMode = 1;
                    mBorderPaint.setColor(Color.BLACK);
                    mBorderPaint.setStyle(Paint.Style.STROKE);
                    return true;
                }

                // A down outside any placement mode with nothing focused closes an open menu.
                if (mFocusObject == null && mPropertyBar.isShowing())
                    dismissPropertyBar();

                // Only a focused object on the touched page can start a move, resize or text
                // gesture.
                if (mFocusObject != null
                        && pageView.getPageIndex() == mFocusObject.mPageIndex) {
                    if (mFocusObject.mType == 1) {
                        // A handle counts as hit only if it is found both in screen space and in
                        // PDF space; mPdfHandleIndex keeps the PDF-space index for the PDF matrix
                        // built on release.
                        mHandleIndex = AnnotRectUtil.hitTestHandle(AnnotRectUtil.getTransformedRect(pageView, rectScreen, 0, 0, 0, 0, 0), point);
                        if (mHandleIndex != -1) {
                            mPdfHandleIndex = AnnotRectUtil.hitTestHandle(AnnotRectUtil.getTransformedRect(pageView, rect, 0, 0, 0, 0, 0), pdfPoint);
                            if (mPdfHandleIndex == -1) {
                                mHandleIndex = -1;
                            }
                        }

                        if (mHandleIndex != -1) {
                            mTouchMode = 1;
                            // mTransformType 1 means resize by handle mHandleIndex, 0 means move the
                            // whole box, -1 means no box operation.
                            mTransformType = 1;
                            mDownPoint.set(point);
                            mLastPoint.set(point);
                            return true;
                        } else if (rectScreen.contains(point.x, point.y)) {
                            mTouchMode = 1;
                            mTransformType = 0;
                            mDownPoint.set(point);
                            mLastPoint.set(point);
                            return true;
                        }
                        // A touch outside the focused image is not consumed, so the event goes on
                        // to other handlers.
                        return false;
                    }
                    // A down inside a text object's box is not consumed here. Presses on text are
                    // handled by the mode-103 path above.
                    if (rectScreen.contains(point.x, point.y)) {
                        event.mNM = "onTouchDown";
                        return false;
                    }
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE:
                // A mode-6 drag extends the box and repaints only the rectangle spanned by the
                // down point and the current point.
                if (mEditorHost.getMode() == 6) {
                    mLastPoint.set(point);
                    mBoxEnd.set(point);
                    pageView.refresh(calcRect(mDownPoint, mLastPoint));
                    return true;
                }
                // not recording: continues with the up handling below
            case MotionEvent.ACTION_UP:
                // A zero-length mode-6 drag is consumed and nothing else happens. Otherwise the
                // box stays in mBoxStart/mBoxEnd, menu type 401 opens at the lift point, and the
                // down and last points are zeroed so drawRecordBox switches to the stored box.
                if (mEditorHost.getMode() == 6) {
                    if (mLastPoint.equals(mDownPoint))
                        return true;

                    mPageIndex = pageView.getPageIndex();
                    mTouchPoint.set(point.x, point.y);
                    RectF touchRect = new RectF(mTouchPoint.x - 1, mTouchPoint.y - 1, mTouchPoint.x + 1, mTouchPoint.y + 1);
                    pageView.convertPageViewRectToDocViewRect(touchRect);
                    showPropertyBar(401, touchRect);
                    mDownPoint.set(0, 0);
                    mLastPoint.set(0, 0);
                    return true;
                }
                break;
            // Cancel falls through to the gesture-continuation code below, which resets the state.
            case MotionEvent.ACTION_CANCEL:
                break;
            // Tap. Placement modes act on it directly, and otherwise it is sent to the engine as
            // onSingleTap.
            case 100: {
                if (mEditorHost.getMode() == mModeText) {
                    mPageIndex = pageView.getPageIndex();
                    mTouchPoint.set(point.x, point.y);
                    RectF touchRect1 = new RectF(mTouchPoint.x - 1, mTouchPoint.y - 1, mTouchPoint.x + 1, mTouchPoint.y + 1);
                    pageView.convertPageViewRectToDocViewRect(touchRect1);
                    showPropertyBar(4, touchRect1);
                    return true;
                } else if (mEditorHost.getMode() == 2) {
                    addTextObject(pageView.getPageIndex(), pdfPoint);
                    return true;
                } else if (mEditorHost.getMode() == 5) {
                    if (mRecordPanel != null && mRecordPanel.isShown()) {
                        return true;
                    }
                    mPageIndex = pageView.getPageIndex();
                    mTouchPoint.set(point.x, point.y);
                    setRecordBox(pageView, point);
                    RectF touchRecord = new RectF(mTouchPoint.x - 1, mTouchPoint.y - 1, mTouchPoint.x + 1, mTouchPoint.y + 1);
                    pageView.convertPageViewRectToDocViewRect(touchRecord);
                    showPropertyBar(301, touchRecord);
                    return true;
                }

                // Outside placement modes, a positive engine reply consumes the tap. Otherwise the
                // menu is closed and the tap is not consumed.
                event.mNM = "onSingleTap";
                if (sendEvent(event) > 0)
                    return true;
                if (mPropertyBar.isShowing())
                    dismissPropertyBar();
                return false;
            }
            // Long press. The point is stored first so that menu items 29 and 30 can act on it
            // later.
            case 101: {
                mPageIndex = pageView.getPageIndex();
                mTouchPoint.set(point.x, point.y);
                RectF touchRect = new RectF(mTouchPoint.x - 1, mTouchPoint.y - 1, mTouchPoint.x + 1, mTouchPoint.y + 1);
                pageView.convertPageViewRectToDocViewRect(touchRect);

                if (mEditorHost.getMode() == mModeText) {
                    showPropertyBar(4, touchRect);
                } else if (mEditorHost.getMode() == 2) {
                    addTextObject(pageView.getPageIndex(), pdfPoint);
                } else {
                    event.mNM = "onLongPress";
                    int ret = sendEvent(event);
                    if (ret > 0) {
                        // 120: the long press started a selection of document content
                        if (ret == 120) {
                            mTouchMode = 2;
                            mTransformType = -1;
                            mDownPoint.set(point);
                            mLastPoint.set(point);
                            if (mPropertyBar.isShowing())
                                dismissPropertyBar();
                        }
                        return true;
                    }
                    // The engine did not take the long press, so menu type 200 opens at the press
                    // point with the two text-insertion items, 30 and 29.
                    showPropertyBar(200, touchRect);
                }
                return true;
            }
            default:
                return false;
        }

        // Reached for moves, ups and cancels the switch did not return on. It runs only while a
        // gesture is active on the focused object's page.
        if (mFocusObject != null && mTouchMode > 0 && pageView.getPageIndex() == mFocusObject.mPageIndex) {
            // Image gesture. oRect is the box at the previous delta and nRect at the new one, both
            // measured from mDownPoint. The handle offset pulls the point back when AnnotRectUtil
            // limits the box, and invalidating the union repaints both outlines. Example: down
            // (100,100), last (110,100), point (130,105) gives oRect shifted by (10,0), nRect
            // shifted by (30,5), and a repaint of the area covering both.
            if (mFocusObject.mType == 1) {
                if (point.x != mLastPoint.x || point.y != mLastPoint.y) {
                    if (mPropertyBar.isShowing())
                        dismissPropertyBar();
                    RectF oRect = AnnotRectUtil.getTransformedRect(pageView, rectScreen, 0, mTransformType, mHandleIndex, mLastPoint.x - mDownPoint.x, mLastPoint.y - mDownPoint.y);
                    RectF nRect = AnnotRectUtil.getTransformedRect(pageView, rectScreen, 0, mTransformType, mHandleIndex, point.x - mDownPoint.x, point.y - mDownPoint.y);
                    PointF offset = AnnotRectUtil.getOffsetForHandle(pageView, nRect, mTransformType, mHandleIndex);
                    AnnotRectUtil.applyHandleDrag(nRect, mTransformType, mHandleIndex, offset);
                    mLastPoint.set(point.x + offset.x, point.y + offset.y);
                    nRect.union(oRect);
                    nRect.sort();
                    pageView.invalidateRect(nRect);
                }
                // On release the same gesture is turned into two matrices: one from the page-view
                // delta and handle, and one from the delta converted into PDF points with
                // mPdfHandleIndex. applyRectMatrix receives both, and setFocusObjModified then
                // reports the result to the engine.
                if (mode == MotionEvent.ACTION_UP || mode == MotionEvent.ACTION_CANCEL) {
                    if (!mLastPoint.equals(mDownPoint)) {
                        Matrix matrix = AnnotRectUtil.getTransformMatrix(rectScreen, mTransformType, mHandleIndex, mLastPoint.x - mDownPoint.x, mLastPoint.y - mDownPoint.y);
                        PointF downPt = new PointF(mDownPoint.x, mDownPoint.y);
                        PointF lastPt = new PointF(mLastPoint.x, mLastPoint.y);
                        pageView.convertPageViewPtToPdfPt(downPt);
                        pageView.convertPageViewPtToPdfPt(lastPt);
                        Matrix pdfMatrix = AnnotRectUtil.getTransformMatrix(rect, mTransformType, mPdfHandleIndex, lastPt.x - downPt.x, lastPt.y - downPt.y);
                        mFocusObject.applyRectMatrix(pageView, matrix, pdfMatrix);
                        setFocusObjModified();
                    }
                    // Gesture state is cleared and the menu of the last edit type reappears at the
                    // object's new doc-view box.
                    mTouchMode = 0;
                    mDownPoint.set(0, 0);
                    mLastPoint.set(0, 0);
                    mTransformType = -1;
                    mHandleIndex = -1;
                    mPdfHandleIndex = -1;
                    if (mFocusObject != null) {
                        RectF docRect = mFocusObject.getBBox().toRectF();
                        pageView.convertPdfRectToPageViewRect(docRect);
                        pageView.convertPageViewRectToDocViewRect(docRect);
                        showPropertyBar(mEditType, docRect);
                    }
                }
            } else {
                // Moves are forwarded only when they pass half the touch tolerance on some axis.
                // For example, a tolerance of 20 px forwards a move only after more than 10 px
                // along x or y from the last forwarded point.
                if (mode != MotionEvent.ACTION_UP && mode != MotionEvent.ACTION_CANCEL) {
                    float thresh = AppCore.getInstance().getDisplay().getTouchTolerance() / 2.0f;
                    if (Math.abs(point.x - mLastPoint.x) > thresh ||
                            Math.abs(point.y - mLastPoint.y) > thresh) {

                        event.mNM = "onTouchMove";
                        event.mDatas.setValue(2, mTouchMode);
                        sendEvent(event);

                        RectF oRect = AnnotRectUtil.getTransformedRect(pageView, rectScreen, 0, mTransformType, mHandleIndex, mLastPoint.x - mDownPoint.x, mLastPoint.y - mDownPoint.y);
                        RectF nRect = AnnotRectUtil.getTransformedRect(pageView, rectScreen, 0, mTransformType, mHandleIndex, point.x - mDownPoint.x, point.y - mDownPoint.y);
                        PointF offset = AnnotRectUtil.getOffsetForHandle(pageView, nRect, mTransformType, mHandleIndex);
                        AnnotRectUtil.applyHandleDrag(nRect, mTransformType, mHandleIndex, offset);

                        mLastPoint.set(point.x + offset.x, point.y + offset.y);
                        nRect.union(oRect);
                        nRect.sort();
                        pageView.refreshRect(nRect, false, true, null);
                        mLastPoint.set(point.x, point.y);
                        if (mPropertyBar.isShowing())
                            dismissPropertyBar();
                    }
                } else {
                    // Release of a text gesture. The engine gets onTouchUp with the touch mode
                    // under key 2.
                    event.mNM = "onTouchUp";
                    event.mDatas.setValue(2, mTouchMode);
                    sendEvent(event);
                }
                if (mode == MotionEvent.ACTION_UP || mode == MotionEvent.ACTION_CANCEL) {
                    mTouchMode = 0;
                    mDownPoint.set(0, 0);
                    mLastPoint.set(0, 0);
                    mTransformType = -1;
                    mHandleIndex = -1;
                    mPdfHandleIndex = -1;
                    if (mFocusObject != null) {
                        RectF docRect = mFocusObject.getBBox().toRectF();
                        pageView.convertPdfRectToPageViewRect(docRect);
                        pageView.convertPageViewRectToDocViewRect(docRect);
                        showPropertyBar(mEditType, docRect);
                    }
                }
            }
            return true;
        }

        // A gesture began but there is no focus on this page, as in placement modes or a
        // long-press selection. Its events are still consumed until up or cancel clears the state.
        if (mTouchMode > 0) {
            if (mode == MotionEvent.ACTION_UP || mode == MotionEvent.ACTION_CANCEL) {
                mTouchMode = 0;
                mDownPoint.set(0, 0);
                mLastPoint.set(0, 0);
                mTransformType = -1;
                mHandleIndex = -1;
                mPdfHandleIndex = -1;
            }
            return true;
        }

        return false;
    }

    /**
     * Collapses the media box to an empty rectangle at the origin.
     */
    public void resetRecordBox()
    {
        mBoxEnd.set(0, 0);
        mBoxStart.set(0, 0);
    }

    /**
     * Draws only in mode 6. During a drag (down/last not both zero) it outlines the live
     * rectangle, and after release it outlines the stored box.
     */
    void drawRecordBox(PageView pageView, Canvas canvas){
        if(mEditorHost.getMode() == 6){
            if(mDownPoint.x == 0 && mDownPoint.y == 0 && mLastPoint.x == 0 && mLastPoint.y == 0){
                canvas.drawRect(calcRect(mBoxStart, mBoxEnd), mBorderPaint);
            }else{
                Rect rect = calcRect(mDownPoint, mLastPoint);
                canvas.drawRect(rect, mBorderPaint);
            }
        }
    }

    /**
     * Moves the top-left corner so a mMinBoxSize square fits inside the view's right and bottom
     * edges. The caller's point is changed in place. Example: view width 1000 and x = 950 gives x
     * = 904, so the box runs from 904 to 1000.
     */
    void setRecordBox(PageView pageView, PointF point)
    {
        if(point.x + mMinBoxSize > pageView.getViewWidth()){
            point.x = pageView.getViewWidth() - mMinBoxSize;
        }
        if(point.y + mMinBoxSize > pageView.getViewHeight()){
            point.y = pageView.getViewHeight() - mMinBoxSize;
        }

        mBoxStart.set(point.x, point.y);
        mBoxEnd.set(point.x + mMinBoxSize, point.y + mMinBoxSize);
    }

    /**
     * Orders the two corners into a normalized Rect. The float coordinates are truncated toward
     * zero by the int casts.
     */
    Rect calcRect(PointF start, PointF end){
        Rect rect = new Rect();
        rect.left = (int) (start.x < end.x ? start.x : end.x);
        rect.top = (int) (start.y < end.y ? start.y : end.y);
        rect.right = (int) (start.x > end.x ? start.x : end.x);
        rect.bottom = (int) (start.y > end.y ? start.y : end.y);

        return rect;
    }

    /**
     * Precondition: mFocusObject is non-null (onDraw checks this). The bitmap matrix chains the
     * object transform, the page display matrix, the content matrix and finally the live drag
     * matrix m, so the drag applies last in page-view space. A selection outline is drawn only for
     * images.
     */
    void drawFocusImage(PageView pageView, Canvas canvas)
    {
        RectF rect = mFocusObject.getBBox().toRectF();
        pageView.convertPdfRectToPageViewRect(rect);
        Matrix m = AnnotRectUtil.getTransformMatrix(rect, mTransformType, mHandleIndex, mLastPoint.x - mDownPoint.x, mLastPoint.y - mDownPoint.y);

        RectF nRect1 = AnnotRectUtil.getTransformedRect(pageView, rect, 0, mTransformType, mHandleIndex, mLastPoint.x - mDownPoint.x, mLastPoint.y - mDownPoint.y);
        if (mFocusObject.bitmap != null) {
            Matrix drawMatrix = new Matrix();
            drawMatrix.postConcat(mFocusObject.getTransform());
            drawMatrix.postConcat(pageView.getDisplayMatrix());
            drawMatrix.postConcat(mFocusObject.getContentMatrix());
            drawMatrix.postConcat(m);
            canvas.drawBitmap(mFocusObject.bitmap, drawMatrix, mBitmapPaint);
        }
        int color = AppResource.getColor("", R.color.ui_color_blue_ff179cd8);

        if (mFocusObject.mType == 1) {
            AnnotRectUtil.drawSelection(canvas, nRect1, color, 255);
        }
    }

    /**
     * Mode 6 draws only the media box. In read mode 9 the focused object and caret are drawn on
     * their own page, and the text bar's bottom padding is re-synced with the keyboard height on
     * each draw.
     */
    @Override
    public void onDraw(PageView pageView, Canvas canvas){
        if (mEditorHost.getMode() == 6) {
            canvas.save();
            drawRecordBox(pageView, canvas);
            canvas.restore();
            return;
        }else if (mReadContext.getReadMode() == 9) {
            if (mFocusObject == null)
                return;

            if (mFocusObject.mPageIndex != pageView.getPageIndex())
                return;
            canvas.save();
            updateEditBarMargins();
            drawFocusImage(pageView, canvas);
            mCaretBlinker.draw(pageView, canvas);
            canvas.restore();
        }

    }

    /**
     * Keeps the property bar anchored to the focused object as the doc view scrolls or zooms, but
     * only while that object's page has a page view.
     */
    @Override
    public void onDraw(DocView docView, Canvas canvas)
    {
        if(mFocusObject != null && docView.getPageView(mFocusObject.mPageIndex) != null){
            RectF docRect = mFocusObject.getBBox().toRectF();
            mDocView.convertPdfRectToPageViewRect(mFocusObject.mPageIndex, docRect);
            mDocView.convertPageViewRectToDocViewRect(mFocusObject.mPageIndex, docRect);
            mPropertyBar.update(docRect);
        }
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    /**
     * Routes engine callbacks by the name in slot 0. Unknown names return 0. Each handler returns
     * 0 at once and does its UI work later on the UI thread.
     */
    @Override
    public int handleEventFromJni(int nType, AppParams params, AppParams result)
    {
        String business = (String) params.getValue(0);
        switch (business) {
            case "onFocusObject":
                return onFocusObject(params, result);
            case "showCaret":
                return showCaret(params, result);
            case "setEditBarProperties":
                return setEditBarProperties(params, result);
            case "updateBBox":
                return updateBBox(params, result);
            case "showMenu":
                return showMenu(params, result);
        }

        return 0;
    }

    /**
     * Slots: 1 is the page, 2 the type, 3 the PDF box, and 4 a nested parameter set. The old page
     * is refreshed first to erase its outline. A null or -1 type clears focus and leaves mode 3.
     * Images read the bitmap from nested slot 0 and six matrix values from slots 1 to 6, while
     * text reads its label from slot 10. The view then scrolls, menu type 1 or 100 opens, mode 3
     * is set, and the new box is repainted.
     */
    int onFocusObject(final AppParams params, AppParams result)
    {
        AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Integer pageIndex = (Integer) params.getValue(1);
                Integer objType = (Integer) params.getValue(2);
                DM_RectF bboxDM = (DM_RectF) params.getValue(3);

                AppParams param = (AppParams) params.getValue(4);

                if (mFocusObject != null) {
                    PageView pageView = mReadContext.getReaderView().getPageView(mFocusObject.mPageIndex);
                    if (pageView != null)
                        pageView.refresh(null);
                }
                if (objType == null || objType == -1) {
                    clearFocusObject();
                    if (mEditorHost.getMode() == 3)
                        mEditorHost.setMode(mModeNone);
                    return;
                }

                mFocusObject = new PageTransform(pageIndex, objType, bboxDM);
                if (objType == 1) {
                    Bitmap bitmap = (Bitmap) param.getValue(0);
                    Integer m_a = (Integer) param.getValue(1);
                    Integer m_b = (Integer) param.getValue(2);
                    Integer m_c = (Integer) param.getValue(3);
                    Integer m_d = (Integer) param.getValue(4);
                    Integer m_e = (Integer) param.getValue(5);
                    Integer m_f = (Integer) param.getValue(6);
                    mFocusObject.setBitmap(bitmap);
                    mFocusObject.updateTransform(m_a, m_b, m_c, m_d, m_e, m_f);
                } else {
                    String tmpContent = (String) param.getValue(10);
                    mFocusObject.setLabel(tmpContent);
                }
                scrollToFocusObject();
                RectF docRect = mFocusObject.getBBox().toRectF();
                mDocView.convertPdfRectToPageViewRect(mFocusObject.mPageIndex, docRect);
                mDocView.convertPageViewRectToDocViewRect(mFocusObject.mPageIndex, docRect);
                if (mFocusObject.mType == 1) {
                    showPropertyBar(1, docRect);
                } else {
                    showPropertyBar(100, docRect);
                }

                mEditorHost.setMode(3);
                PageView pageView = mReadContext.getReaderView().getPageView(mFocusObject.mPageIndex);
                if (pageView != null) {
                    RectF bbox = bboxDM.toRectF();
                    pageView.convertPdfRectToPageViewRect(bbox);
                    RectF nRect = AnnotRectUtil.getTransformedRect(pageView, bbox, 0, 0, 0, 0, 0);
                    nRect.sort();
                    pageView.invalidateRect(nRect);
                }
            }
        });

        return 0;
    }

    /**
     * Caret state 1 with refresh false starts the caret only if it is not already running, and
     * closes the menu. Refresh true only moves a caret that is already running. Any other state
     * stops the caret and hides the text bar and keyboard. Both paths then scroll the caret into
     * view.
     */
    int showCaret(final AppParams params, AppParams result)
    {
        AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Integer uiExtState = (Integer) params.getValue(1);
                Integer pageIndex = (Integer) params.getValue(2);
                DM_RectF bboxDM = (DM_RectF) params.getValue(3);
                Boolean refresh = (Boolean) params.getValue(4);

                if (uiExtState == 1) {
                    if (!refresh && !mCaretBlinker.isActive()) {
                        mCaretBlinker.start(pageIndex, bboxDM.toRectF());
                        if (mPropertyBar.isShowing())
                            dismissPropertyBar();
                    } else if (refresh && mCaretBlinker.isActive()) {
                        mCaretBlinker.start(pageIndex, bboxDM.toRectF());
                    }
                } else {
                    mCaretBlinker.stop(pageIndex, bboxDM.toRectF());
                    mTextEditor.hide();
                    hideSoftInput();
                }
                scrollToCaret();
            }
        });

        return 0;
    }

    /**
     * The fill color is forced to full alpha before it reaches the toolbar, so 0x00FF0000 becomes
     * 0xFFFF0000. Null values are passed through unchanged.
     */
    int setEditBarProperties(final AppParams params, AppParams result)
    {
        AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String fontName = (String) params.getValue(1);
                Float textSize = (Float) params.getValue(2);
                Integer align = (Integer) params.getValue(3);
                Integer fillColor = (Integer) params.getValue(4);
                if (fillColor != null)
                    fillColor = 0xff000000 | fillColor;

                mTextEditor.applyProperties(fontName, textSize, align, fillColor);
            }
        });

        return 0;
    }

    /**
     * Copies the engine's new PDF box into the focus object's rect in place. It is skipped when
     * either is null.
     */
    int updateBBox(final AppParams params, AppParams result)
    {
        AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DM_RectF rect = (DM_RectF) params.getValue(1);
                if (rect != null && mFocusObject != null)
                    mFocusObject.rect.set(rect);
            }
        });

        return 0;
    }

    /**
     * Flag bits map to items: 1 is select (37), 2 select all (21), 4 paste (38) and 8 copy (1).
     * For a show request, a null box, null flags or no bit set in the low four bits returns before
     * any UI work. Example: flags 0x6 gives select all and paste.
     */
    int showMenu(final AppParams params, AppParams result)
    {
        final DM_RectF menuBbox = (DM_RectF) params.getValue(1);
        final Integer flags = (Integer) params.getValue(2);
        final boolean show = (boolean) params.getValue(3);

        if (show) {
            if (menuBbox == null || flags == null)
                return 0;
            if ((flags & 0xf) == 0)
                return 0;
        }

        AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A hide request only closes the bar and does not need a focused object.
                if (!show) {
                    dismissPropertyBar();
                    return;
                }

                if (mFocusObject == null)
                    return;

                PageView pageView = mDocView.getPageView(mFocusObject.mPageIndex);
                if (pageView == null)
                    return;

                RectF menuRect = menuBbox.toRectF();
                pageView.convertPdfRectToPageViewRect(menuRect);

                mToolIds.clear();
                if ((flags & 1) != 0) {
                    mToolIds.add(37);
                }

                if ((flags & 2) != 0) {
                    mToolIds.add(21);
                }

                if ((flags & 4) != 0) {
                    mToolIds.add(38);
                }

                if ((flags & 8) != 0) {
                    mToolIds.add(1);
                }

                mPropertyBar.setItems(mToolIds);
                mPropertyBar.dismiss();
                mPropertyBar.setArrowVisible(false);
                mPropertyBar.show(menuRect);
                // 0 marks the menu as engine-driven. buildMenuItems puts no items under type 0.
                mEditType = 0;
                mPropertyBar.setItemClickListener(new PropertyBarHelper.PropertyItemListener() {
                    @Override
                    public void onItemClick(int itemId) {
                        RectF rect = new RectF();
                        if (mFocusObject != null) {
                            rect = mFocusObject.getBBox().toRectF();
                            mDocView.convertPdfRectToPageViewRect(mFocusObject.mPageIndex, rect);
                            mDocView.convertPageViewRectToDocViewRect(mFocusObject.mPageIndex, rect);
                        }
                        switch (itemId) {
                            case 37:
                                dismissPropertyBar();
                                editingSelect();
                                break;
                            case 21:
                                dismissPropertyBar();
                                editingSelectAll();
                                break;
                            case 38:
                                dismissPropertyBar();
                                editingPaste();
                                break;
                            case 1:
                                dismissPropertyBar();
                                editingCopy();
                                break;
                        }
                    }
                });
            }
        });

        return 0;
    }

    /**
     * Activity results are ignored while no document is open. Codes 300/302 replace the focused
     * image from the gallery or camera, 301/303 add a new image at the stored tap, 304 inserts a
     * picked video, and 305 a recorded one. Each of these codes ends with deactivateFocusObj.
     */
    void registerListeners()
    {
        AppCore.getInstance().getEventManager().registerActivityListener(new DefaultActivityListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
            {
                if (mDocView.getDocument() == null) {
                    return;
                }
                switch (requestCode) {
                    case 300:
                    case 302:
                        if (resultCode == Activity.RESULT_OK) {
                            String filePath = "";
                            if (requestCode == 300 && data != null) {
                                filePath = AppFileUtil.getFilePathFromGaleryUri(AppCore.getInstance().getReadModule().getHost().getActivity(), data.getData());
                            } else if (requestCode == 302) {
                                filePath = CAPTURE_IMAGE_PATH;
                            }

                            // No path means nothing is inserted, but the focus object is still
                            // deactivated below.
                            if (!AppUtil.isEmpty(filePath)) {
                                replaceFocusObject(filePath);
                            }
                        }
                        deactivateFocusObj();
                        break;
                    case 301:
                    case 303:
                        mEditorHost.setMode(mModeNone);
                        if (resultCode == Activity.RESULT_OK) {
                            String filePath = "";
                            if (requestCode == 301 && data != null) {
                                filePath = AppFileUtil.getFilePathFromGaleryUri(AppCore.getInstance().getReadModule().getHost().getActivity(), data.getData());
                            } else if (requestCode == 303) {
                                filePath = CAPTURE_IMAGE_PATH;
                            }

                            if (!AppUtil.isEmpty(filePath)) {
                                // The stored tap is in page-view coordinates and is converted with
                                // the page's current geometry when the result arrives.
                                PointF pdfPoint = new PointF(mTouchPoint.x, mTouchPoint.y);
                                mDocView.convertPageViewPtToPdfPt(mPageIndex, pdfPoint);
                                addImageObject(filePath, mPageIndex, pdfPoint);
                            }
                        }
                        deactivateFocusObj();
                        break;
                    case 304:
                        mEditorHost.setMode(mModeNone);
                        if (resultCode == Activity.RESULT_OK) {
                            Uri uri = data.getData();
                            String filePath = AppFileUtil.getFilePathFromGaleryUri(AppCore.getInstance().getReadModule().getHost().getActivity(), uri);
                            insertVideo(filePath);
                        }
                        deactivateFocusObj();
                        break;
                    case 305:
                        mEditorHost.setMode(mModeNone);
                        if (resultCode == Activity.RESULT_OK) {
                            Uri uri = data.getData();
                            String filePath = AppFileUtil.getFilePathFromGaleryUri(AppCore.getInstance().getReadModule().getHost().getActivity(), uri);
                            insertVideo(filePath);
                        }
                        deactivateFocusObj();
                        break;
                    default:
                        break;

                }
            }

        });

        // Focus is dropped whenever a document closes or loads. A load also stops a running caret
        // so it does not blink over the new document.
        AppCore.getInstance().getEventManager().registerDocListener(new DocListenerAdapter() {
            @Override
            public void onDocClosed(DM_Document document) {
                clearFocusObject();
            }

            @Override
            public void onDocLoaded(DM_Document document) {
                clearFocusObject();
                if (mCaretBlinker != null && mCaretBlinker.isActive()) {
                    mCaretBlinker.stop(mCaretBlinker.mPageIndex, mCaretBlinker.mCaretBox);
                }
            }
        });
    }

    /**
     * Posts the event and returns the Integer the callback finds under key 110, or 0. The value is
     * read right after postEvent returns, so only a callback that runs before then affects the
     * result. Callers also read other keys from the same event object after this returns.
     */
    int sendEvent(DM_Event event)
    {
        final AppResult result = new AppResult();

        mReadContext.getToolManager().postEvent(1, "EditTxtImg", event, mReadContext.getDocModel().getDocument(), new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
                Integer ret = (Integer) event.mDatas.getValue(110);
                if (ret != null)
                    result.mResult = ret;
            }
        });

        return result.mResult != null ? (Integer) result.mResult : 0;
    }

    /**
     * Turns the focused image by 90 degrees about its box center. The page-view matrix and the PDF
     * matrix use opposite angles, since PDF page space has y pointing up while the view's y points
     * down. Both go to applyRectMatrix, the change is reported, and the page is repainted.
     */
    void rotateImage(boolean isClockwise)
    {
        if (mFocusObject == null)
            return;
        PageView pageView = mDocView.getPageView(mFocusObject.mPageIndex);
        if (pageView == null)
            return;
        RectF rectBeforeRotate = null;
        RectF rectAfterRotate = null;
        rectAfterRotate = mFocusObject.getBBox().toRectF();
        rectBeforeRotate = mFocusObject.getBBox().toRectF();
        pageView.convertPdfRectToPageViewRect(rectAfterRotate);

        Matrix matrix = new Matrix();
        Matrix pdfMatrix = new Matrix();

        if (isClockwise) {
            matrix.postRotate(90, rectAfterRotate.centerX(), rectAfterRotate.centerY());
            pdfMatrix.postRotate(-90, rectBeforeRotate.centerX(), rectBeforeRotate.centerY());
        } else {
            matrix.postRotate(-90, rectAfterRotate.centerX(), rectAfterRotate.centerY());
            pdfMatrix.postRotate(90, rectBeforeRotate.centerX(), rectBeforeRotate.centerY());
        }
        mFocusObject.applyRectMatrix(pageView, matrix, pdfMatrix);
        setFocusObjModified();
        pageView.refresh(null);
    }

    /**
     * Sends baseMatrix as a,b,c,d,e,f. Android's Matrix values are ordered scaleX, skewX, transX,
     * skewY, scaleY, transY, so a, b, c, d, e, f are taken from indices 0, 3, 1, 4, 2 and 5.
     */
    void setFocusObjModified()
    {
        if (mFocusObject == null)
            return;
        mFocusObject.enabled = true;

        DM_Event event = new DM_Event();
        event.mNM = "setFocusObjModified";
        float[] array = new float[10];
        mFocusObject.baseMatrix.getValues(array);
        event.mDatas.setValue(0, array[0]);
        event.mDatas.setValue(1, array[3]);
        event.mDatas.setValue(2, array[1]);
        event.mDatas.setValue(3, array[4]);
        event.mDatas.setValue(4, array[2]);
        event.mDatas.setValue(5, array[5]);

        sendEvent(event);
    }

    void deleteFocusObj()
    {
        if (mFocusObject == null)
            return;

        DM_Event event = new DM_Event();
        event.mNM = "deleteFocusObj";

        sendEvent(event);
    }

    /**
     * The new image path travels under key 1.
     */
    void replaceFocusObject(String filePath)
    {
        if (mFocusObject == null)
            return;

        DM_Event event = new DM_Event();
        event.mNM = "replaceFocusObj";
        event.mDatas.setValue(1, filePath);

        sendEvent(event);
    }

    /**
     * The default file name comes from the document's display name: the full path if that file
     * exists, otherwise just its name, with the extension stripped. On OK the bitmap is written as
     * a quality-100 JPEG, a single missing parent directory is created, the file is added to
     * MediaStore and a media-scan broadcast is sent. Both OK and cancel release the focus object.
     */
    void exportImage()
    {
        final String filePath = mDocView.getDocument().getFileDescriptor().displayName;

        File file = new File(filePath);

        String dialogTitle = file.exists() ? filePath : AppFileUtil.getFileName(filePath);
        dialogTitle = AppFileUtil.getFileNameWithoutExt(dialogTitle);

        FileNameDialog dialog = new FileNameDialog(mReadContext.getHost().getActivity(), dialogTitle, "jpg",
                new FileNameDialog.SaveAsDialogListener() {
                    @Override
                    public void onOkClick(String fullPath) {

                        File file1 = new File(fullPath);
                        if (!file1.getParentFile().exists())
                            file1.getParentFile().mkdir();

                        FileOutputStream fos = null;

                        try {
                            fos = new FileOutputStream(file1);
                            mFocusObject.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            MediaStore.Images.Media.insertImage(AppCore.getInstance().getReadModule().getHost().getActivity().getContentResolver(),
                                    file1.getAbsolutePath(), AppFileUtil.getFileName(fullPath), null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri uri = Uri.fromFile(file1);
                        if (Build.VERSION.SDK_INT >= 22) {
                            uri = FileUriUtil.getUriForFile(AppCore.getInstance().getAppContext(), file1);
                        }
                        intent.setData(uri);
                        AppCore.getInstance().getReadModule().getHost().getActivity().sendBroadcast(intent);
                        deactivateFocusObj();

                        AppCore.getInstance().getToast().showToast(R.string.edit_image_export_prompt);
                    }

                    @Override
                    public void onCancelClick() {
                        deactivateFocusObj();
                    }
                });

        dialog.show();
    }

    /**
     * The file path goes under key 1 and the PDF insertion point under key 2.
     */
    void addImageObject(String filePath, int pageIndex, PointF pdfPoint)
    {
        DM_Event event = new DM_Event();
        event.mNM = "addImageObj";
        event.mPageIndex = pageIndex;
        event.mDatas.setValue(1, filePath);
        event.mDatas.setValue(2, new DM_PointF(pdfPoint.x, pdfPoint.y));

        sendEvent(event);
    }

    /**
     * Keyboard and text bar are shown before the event is sent. Keys 2 to 6 carry the PDF point
     * and the toolbar's current font, size, alignment and color, so new text starts in the
     * toolbar's style.
     */
    void addTextObject(int pageIndex, PointF pdfPoint)
    {
        showSoftInput();
        mTextEditor.show();
        DM_Event event = new DM_Event();

        event.mNM = "addTextObj";
        event.mPageIndex = pageIndex;
        event.mDatas.setValue(2, new DM_PointF(pdfPoint.x, pdfPoint.y));
        event.mDatas.setValue(3, mTextEditor.getFontName());
        event.mDatas.setValue(4, mTextEditor.getFontSize());
        event.mDatas.setValue(5, mTextEditor.getAlignment());
        event.mDatas.setValue(6, mTextEditor.getColor());

        sendEvent(event);
    }

    void editFocusObj()
    {
        showSoftInput();
        mTextEditor.show();
        DM_Event event = new DM_Event();
        event.mNM = "editFocusObj";

        sendEvent(event);
    }

    void selectAllFocusObjText()
    {
        showSoftInput();
        mTextEditor.show();
        DM_Event event = new DM_Event();
        event.mNM = "selectAllFocusObjText";

        sendEvent(event);
    }

    /**
     * The engine puts the copied text under key 120 of the same event. An empty or null string
     * leaves the clipboard untouched.
     */
    void copyFocusObjText()
    {
        DM_Event event = new DM_Event();
        event.mNM = "copyFocusObjText";

        sendEvent(event);

        String textString = (String) event.mDatas.getValue(120);
        if (!AppUtil.isEmpty(textString)) {
            SystemHelper.copyToClipboard(textString);
        }
    }

    /**
     * Property id under key 1 and its new value under key 2.
     */
    void changeTextEditFormat(int prop, Object value)
    {
        DM_Event event = new DM_Event();
        event.mNM = "changeTextEditFormat";
        event.mDatas.setValue(1, prop);
        event.mDatas.setValue(2, value);

        sendEvent(event);
    }

    /**
     * Does nothing without a focus object.
     */
    void deactivateFocusObj()
    {
        if (mFocusObject == null)
            return;

        DM_Event event = new DM_Event();
        event.mNM = "deactiveFocusObj";

        sendEvent(event);
    }

    void editingSelect()
    {
        showSoftInput();
        mTextEditor.show();

        DM_Event event = new DM_Event();
        event.mNM = "onEditingSelect";

        sendEvent(event);
    }

    void editingSelectAll()
    {
        showSoftInput();
        mTextEditor.show();

        DM_Event event = new DM_Event();
        event.mNM = "onEditingSelectAll";

        sendEvent(event);
    }

    /**
     * Unlike copyFocusObjText, the copied text is read from key 1.
     */
    void editingCopy()
    {
        showSoftInput();
        mTextEditor.show();

        DM_Event event = new DM_Event();
        event.mNM = "onEditingCopy";

        sendEvent(event);

        String textString = (String) event.mDatas.getValue(1);
        if (!AppUtil.isEmpty(textString)) {
            SystemHelper.copyToClipboard(textString);
        }
    }

    /**
     * The clipboard text is read on the calling thread and sent under key 1.
     */
    void editingPaste()
    {
        showSoftInput();
        mTextEditor.show();

        String textString = SystemHelper.getClipboardText(AppCore.getInstance().getReadModule().getHost().getActivity());

        DM_Event event = new DM_Event();
        event.mNM = "onEditingPaste";
        event.mDatas.setValue(1, textString);

        sendEvent(event);
    }

    /**
     * Back first closes the record panel, stopping an active recording and ending the timer loop.
     * Otherwise it releases a focused object. False means this tool did not handle back.
     */
    boolean onKeyBack()
    {
        if(mRecordPanel != null && mRecordPanel.isShown()){
            if (mRecording) {
                AudioRecorder.getInstance().stopRecording();
                mRecordRunning = false;
                mRecording = false;
            }
            mRecordPanel.setVisibility(View.GONE);
            return true;
        }
        if (mFocusObject != null) {
            deactivateFocusObj();
            return true;
        }

        return false;
    }

    /**
     * Releases focus, then hides the text bar, menu, keyboard and record panel, and recomputes the
     * scroll offset.
     */
    void cancelEditing()
    {
        deactivateFocusObj();
        mTextEditor.hide();
        dismissPropertyBar();
        hideSoftInput();
        scrollToFocusObject();
        if(mRecordPanel != null && mRecordPanel.isShown()){
            mRecordPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Makes this tool current before acting. Type 1 stores the tap as a page-view point, as a
     * touch would, then converts it to doc-view coordinates for the menu anchor. Type 2 adds text
     * directly, and any other type only switches the tool.
     */
    public void addObject(int pageIndex, PointF pdfPoint, int type)
    {
        mReadContext.getToolManager().setCurrentTool(this);
        switch (type) {
            case mModeText:
                PointF pt = new PointF(pdfPoint.x, pdfPoint.y);
                mDocView.convertPdfPtToPageViewPt(pageIndex, pt);
                mPageIndex = pageIndex;
                mTouchPoint.set(pt.x, pt.y);
                mDocView.convertPageViewPtToDocViewPt(pageIndex, pt);
                RectF rect = new RectF(pt.x - 1, pt.y - 1, pt.x + 1, pt.y + 1);
                showPropertyBar(4, rect);
                break;
            case 2:
                addTextObject(pageIndex, pdfPoint);
                break;
        }
    }

    /**
     * Sends typed text, which may include backspaces, as an onChar event of type 1 on the current
     * page. A null text is sent for a delete key on an empty field. It returns true whatever the
     * engine replies.
     */
    boolean inputChar(String text)
    {
        DM_Event event = new DM_Event();
        event.mType = 1;
        event.mNM = "onChar";
        event.mPageIndex = mReadContext.getReaderView().getCurrentPage();
        event.mDatas.setValue(1, text);

        sendEvent(event);

        return true;
    }

    /**
     * The listener is created once, and each call clears and re-registers it on the main frame.
     * Each keyboard change adjusts the text bar margins immediately, then again 100 ms later, when
     * it also scrolls the focus object into view.
     */
    KeyboardUtil.KeyboardListener setupKeyboardListener()
    {
        if (mKeyboardListener == null) {
            mKeyboardListener = new KeyboardUtil.KeyboardListener() {
                @Override
                public void onKeyboardShown(int keyboardHeight) {
                    updateEditBarMargins();
                    AppCore.getInstance().getThreadManager().getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateEditBarMargins();
                            scrollToFocusObject();
                        }
                    }, 100);
                }

                @Override
                public void onKeyboardHidden() {
                    updateEditBarMargins();
                    AppCore.getInstance().getThreadManager().getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateEditBarMargins();
                            scrollToFocusObject();
                        }
                    }, 100);
                }
            };
        }

        KeyboardUtil.clearKeyboardListener(mReadContext.getHost().getMainFrame());
        KeyboardUtil.setKeyboardListener(mReadContext.getHost().getMainFrame(), mKeyboardListener);
        return mKeyboardListener;
    }

    /**
     * Counts as visible if the system reports the keyboard as shown or the text bar currently has
     * bottom padding.
     */
    boolean isInputVisible()
    {
        if (AppCore.getInstance().getDisplay().isKeyboardShown())
            return true;

        return (mTextEditor.isVisible() && mTextEditor.getPadding().bottom > 0);
    }

    /**
     * The hidden field is created lazily at 1x1 size, with no extract UI, so the keyboard does not
     * cover the page with a full-screen editor. The Done action releases focus.
     */
    void showSoftInput()
    {
        mKeyboardListener = setupKeyboardListener();
        if (mInputField == null) {
            mInputField = new EditText(AppCore.getInstance().getAppContext()) {
                @Override
                protected void onSelectionChanged(int selStart, int selEnd)
                {
                    super.onSelectionChanged(selStart, selEnd);
                }
            };

            mInputField.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
            mInputField.setSingleLine(false);
            mInputField.setText("");
            mInputField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            mInputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        deactivateFocusObj();
                        return true;
                    }
                    return false;
                }
            });

            mInputField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // A delete key on an empty field sends null, because the text watcher cannot
                    // report a deletion from empty text.
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (AppUtil.isEmpty(mInputField.getText().toString())) {
                            inputChar(null);
                        }
                    }
                    return false;
                }
            });

            // forwards edits of the hidden field to the document as backspaces followed by the new text
            mInputField.addTextChangedListener(new TextWatcher() {
                String oldText = "";

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Keeps the characters about to be replaced, so onTextChanged can tell how
                    // much of the old text survived.
                    if (count > 0)
                        oldText = s.subSequence(start, count + start).toString();
                    else
                        oldText = "";
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String inputText = "";
                    // Sends one backspace per old character after the common prefix, then the new
                    // characters. Example: "cat" replaced by "cut" at start 0 (before 3, count 3)
                    // has a common prefix of 1, so it sends "\b\but".
                    int processCount = before < count ? before : count;
                    int index = 0;
                    for (; index < processCount; ++index) {
                        if (oldText.charAt(index) != s.charAt(start + index)) {
                            break;
                        }
                    }
                    for (int steps = index; steps < oldText.length(); ++steps) {
                        inputText += "\b";
                    }
                    if (count > 0) {
                        inputText += s.subSequence(index + start, start + count).toString();
                    }
                    if (inputText.length() > 0)
                        inputChar(inputText);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }

        // Seeding the field with the label, or ten spaces, leaves characters for backspace to
        // delete, so each delete fires the watcher and sends "\b".
        if (mFocusObject != null && mFocusObject.label != null) {
            mInputField.setText(mFocusObject.label);
        } else {
            mInputField.setText("          ");
        }

        // The parent check keeps the field from being added twice. hideSoftInput removes it, so
        // the next call adds it again.
        if (mInputField.getParent() == null) {
            mReadContext.getHost().getMainFrame().addView(mInputField);
        }
        KeyboardUtil.showKeyboard(mInputField);
        // After 500 ms, if the caret is still active and no keyboard is visible, the whole method
        // runs again. This repeats until the keyboard appears or focus is cleared.
        AppCore.getInstance().getThreadManager().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mFocusObject == null)
                    return;

                if (mCaretBlinker.isActive() && !isInputVisible())
                    showSoftInput();
            }
        }, 500);
    }

    /**
     * Hides the keyboard and detaches the field, but only while it is attached.
     */
    void hideSoftInput()
    {
        if (mInputField != null && mInputField.getParent() != null) {
            KeyboardUtil.hideKeyboard(mInputField);
            mReadContext.getHost().getMainFrame().removeView(mInputField);
        }
    }

    /**
     * Only for text objects. The bar's bottom padding follows the keyboard height so it sits above
     * the keyboard. Padding is set only when the height has changed.
     */
    void updateEditBarMargins()
    {
        if (mFocusObject == null || mFocusObject.mType != 2)
            return;

        Rect rect = mTextEditor.getPadding();
        int keyboardHeight = KeyboardUtil.getKeyboardHeight();
        if (keyboardHeight != rect.bottom) {
            rect.bottom = keyboardHeight;
            mTextEditor.setPadding2(0, 0, 0, rect.bottom);
        }
    }

    /**
     * The target is keyboard plus toolbar height, clamped to [0, current offset], so it can only
     * shrink the offset. Example: keyboard 800 and toolbar 120 give 920, and a current offset of
     * 600 stays 600. In layout mode 1 with a page shorter than the view, half the slack is
     * subtracted when it would overshoot: offset 920, view 2000 and page 1600 give 920 + 200 >
     * 920, so the offset becomes 720.
     */
    void adjustBottomOffset()
    {
        int dviewScrollMaxY = mDocView.getBottomOffset();
        int toolbarHeight = mTextEditor.getHeight();
        int keyboardHeight = KeyboardUtil.getKeyboardHeight() + toolbarHeight;
        int scrollY = Math.max(0, Math.min(keyboardHeight, dviewScrollMaxY));

        if (mDocView.getViewStatus().layoutMode == 1) {
            PageView pageView = mDocView.getPageView(mDocView.getCurrentPage());
            if (pageView != null) {
                int dviewHeight = mDocView.getDisplayView().getHeight();
                int pageHeight = pageView.getViewHeight();
                if (pageHeight < dviewHeight) {
                    int increasedScrollY = scrollY + (dviewHeight - pageHeight) / 2;
                    if (increasedScrollY > keyboardHeight) {
                        scrollY -= (increasedScrollY - keyboardHeight);
                    }
                }
            }
        }

        if (scrollY != dviewScrollMaxY) {
            mDocView.setBottomOffset(scrollY);
        }
    }

    /**
     * Clamps gap into [0, docViewMaxScrollHeight]. Callers pass the desired offset first and the
     * keyboard limit second, so the result is the smaller of the two, and (0,0) resets the offset.
     */
    void applyBottomOffset(int docViewMaxScrollHeight, int gap)
    {
        int scrollY = Math.max(0, Math.min(gap, docViewMaxScrollHeight));
        mDocView.setBottomOffset(scrollY);
    }

    /**
     * The visible area is the display view minus keyboard and toolbar height at the bottom,
     * shifted down by the current offset. A target already inside needs no scroll. Otherwise an
     * x/y delta with a 100 px margin is converted to page-view coordinates and passed to gotoPage,
     * and the bottom offset is then corrected from the rectangle's new position. Precondition:
     * mFocusObject is non-null, since the tall-target branch reads it.
     */
    void scrollRectIntoView(int pageIndex, RectF pdfRect)
    {
        int toolbarHeight = mTextEditor.getHeight();
        int mLimit = KeyboardUtil.getKeyboardHeight() + toolbarHeight;
        int dviewWidth = mDocView.getDisplayView().getWidth();
        int dviewHeight = mDocView.getDisplayView().getHeight();
        int dviewScrollMaxY = mDocView.getBottomOffset();

        RectF dviewRect = new RectF(0, 0, dviewWidth, dviewHeight);
        dviewRect.bottom -= mLimit;
        dviewRect.offset(0, dviewScrollMaxY);

        RectF pageViewRect = new RectF(pdfRect);
        mDocView.convertPdfRectToPageViewRect(pageIndex, pageViewRect);
        RectF targetRect = new RectF(pageViewRect);
        mDocView.convertPageViewRectToDocViewRect(pageIndex, targetRect);
        if (dviewRect.contains(targetRect)) {
            return;
        }

        int final_offset_gap = 100;

        PointF offsetDelta = new PointF();

        // A target wider than the visible width minus the margin is aligned with its left edge 100
        // px in. A narrower one is shifted just enough to bring its left or right edge inside,
        // plus the margin.
        if (targetRect.width() > dviewRect.width() - final_offset_gap) {
            if (targetRect.left < 0) {
                offsetDelta.x = targetRect.left - final_offset_gap;
            } else if (targetRect.left > final_offset_gap) {
                offsetDelta.x = targetRect.left - final_offset_gap;
            }
        } else {
            if (targetRect.left < 0) {
                offsetDelta.x = targetRect.left - final_offset_gap;
            } else if (targetRect.right > dviewRect.right) {
                offsetDelta.x = targetRect.right - dviewRect.right + final_offset_gap;
            }
        }

        // A target that fits vertically is scrolled by its overflow plus 100 px. Example: view
        // height 2000, limit 900 and offset 0 give a visible bottom of 1100, so a caret bottom of
        // 1300 gives a delta y of 300.
        if (targetRect.height() < dviewRect.height() - final_offset_gap) {
            if (targetRect.bottom > dviewRect.bottom) {
                offsetDelta.y = targetRect.bottom - dviewRect.bottom + final_offset_gap;
            } else if (targetRect.top < dviewRect.top) {
                offsetDelta.y = targetRect.top - dviewRect.top - final_offset_gap;
            }

            mDocView.convertDocViewPtToPageViewPt(pageIndex, offsetDelta);
            mDocView.gotoPage(pageIndex, offsetDelta.x, offsetDelta.y, false);

            pdfRect = new RectF(pdfRect);
            mDocView.convertPdfRectToPageViewRect(pageIndex, pdfRect);
            RectF scrolledRect = new RectF(pdfRect);
            mDocView.convertPageViewRectToDocViewRect(pageIndex, scrolledRect);

            if (scrolledRect.bottom > dviewRect.bottom) {
                int gapOffset = (int) (dviewScrollMaxY + (scrolledRect.bottom - dviewRect.bottom));
                applyBottomOffset(gapOffset, mLimit);
            } else if (scrolledRect.top < dviewRect.top) {
                int gapOffset = (int) (dviewScrollMaxY - (dviewRect.top - scrolledRect.top));
                applyBottomOffset(gapOffset, mLimit);
            }
        } else {
            // A taller target has its top aligned 100 px below the visible top. The offset is then
            // corrected from the focus object's top, not from pdfRect.
            offsetDelta.y = targetRect.top - dviewRect.top - final_offset_gap;
            mDocView.convertDocViewPtToPageViewPt(pageIndex, offsetDelta);
            mDocView.gotoPage(pageIndex, offsetDelta.x, offsetDelta.y, false);

            RectF focusRect = mFocusObject.getBBox().toRectF();
            mDocView.convertPdfRectToPageViewRect(pageIndex, focusRect);
            RectF scrolledRect = new RectF(focusRect);
            mDocView.convertPageViewRectToDocViewRect(pageIndex, scrolledRect);

            if (scrolledRect.top > dviewRect.top + final_offset_gap) {
                int gapOffset = (int) (dviewScrollMaxY + (scrolledRect.top - dviewRect.top - final_offset_gap));
                applyBottomOffset(gapOffset, mLimit);
            } else if (scrolledRect.top < dviewRect.top + final_offset_gap) {
                int gapOffset = (int) (dviewScrollMaxY - (dviewRect.top + final_offset_gap - scrolledRect.top));
                applyBottomOffset(gapOffset, mLimit);
            }
        }
    }

    /**
     * Acts only while the caret is active on the focused object's page. The offset is trimmed
     * before and after the scroll.
     */
    void scrollToCaret()
    {
        if (mDocView.getBottomOffset() != 0) {
            adjustBottomOffset();
        }

        if (mFocusObject == null)
            return;

        int pageIndex = mFocusObject.mPageIndex;
        if (mCaretBlinker == null)
            return;

        if (!mCaretBlinker.mActive || mCaretBlinker.mPageIndex != pageIndex)
            return;

        scrollRectIntoView(pageIndex, mCaretBlinker.mCaretBox);
        if (mDocView.getBottomOffset() != 0) {
            adjustBottomOffset();
        }
    }

    /**
     * With no focus object, or its page not laid out, the keyboard offset is reset to 0. Otherwise
     * the object's box is scrolled into view and then the caret, so the caret's position wins.
     */
    void scrollToFocusObject()
    {
        if (mDocView.getBottomOffset() != 0) {
            adjustBottomOffset();
        }

        if (mFocusObject == null) {
            applyBottomOffset(0, 0);
            return;
        }

        if (mDocView.getPageView(mFocusObject.mPageIndex) == null) {
            applyBottomOffset(0, 0);
            return;
        }

        scrollRectIntoView(mFocusObject.mPageIndex, mFocusObject.getBBox().toRectF());
        scrollToCaret();

        if (mDocView.getBottomOffset() != 0) {
            adjustBottomOffset();
        }
    }

    /**
     * The old page is refreshed while mFocusObject still names it, which erases the outline. The
     * keyboard offset is reset through scrollToFocusObject once focus is null.
     */
    void clearFocusObject()
    {
        if (mFocusObject != null) {
            PageView pageView = mDocView.getPageView(mFocusObject.mPageIndex);
            if (pageView != null) {
                pageView.refresh(null);
            }
        }

        mFocusObject = null;
        mTextEditor.hide();
        scrollToFocusObject();
        dismissPropertyBar();
        hideSoftInput();
    }

    /**
     * Maps a menu type to item ids. Type 100 is the focused text object, 1 the focused image, 2
     * rotate, 3 and 4 pick or capture an image, 200 text insertion, 301 the audio box and 401 the
     * video box. Any unlisted type, such as 0, gives an empty list.
     */
    protected void buildMenuItems(int editType) {
        mToolIds.clear();
        switch(editType){
            case 100:
                mToolIds.add(5);
                mToolIds.add(1);
                mToolIds.add(21);
                mToolIds.add(2);
                break;
            case 200:
                mToolIds.add(30);
                mToolIds.add(29);
                break;
            case 301:
                mToolIds.add(35);
                mToolIds.add(34);
                break;
            case 401:
                mToolIds.add(36);
                mToolIds.add(28);
                break;
            case 10000:
                mToolIds.add(1);
                mToolIds.add(21);
                mToolIds.add(2);
                mToolIds.add(22);
                mToolIds.add(23);
                mToolIds.add(24);
                mToolIds.add(26);
                mToolIds.add(25);
                mToolIds.add(27);
                mToolIds.add(28);
                mToolIds.add(30);
                mToolIds.add(29);
                break;
            case 1:
                mToolIds.add(22);
                mToolIds.add(23);
                mToolIds.add(24);
                mToolIds.add(2);
                break;
            case 2:
                mToolIds.add(26);
                mToolIds.add(25);
                break;
            case 3:
            case 4:
                mToolIds.add(27);
                mToolIds.add(28);
                break;
            default:
                break;
        }
    }

    void dismissPropertyBar()
    {
        if (mPropertyBar.isShowing())
            mPropertyBar.dismiss();
    }

    /**
     * Nothing is shown while the caret blinks, and mEditType changes only when a menu is actually
     * shown. The bar is dismissed before show so it reopens with the new items at the new anchor.
     */
    protected void showPropertyBar(int type, RectF rect) {
        if (mCaretBlinker.isActive())
            return;

        buildMenuItems(type);
        mPropertyBar.setItems(mToolIds);
        mPropertyBar.dismiss();
        mPropertyBar.setArrowVisible(false);
        mPropertyBar.show(rect);
        mEditType = type;
        mPropertyBar.setItemClickListener(new PropertyBarHelper.PropertyItemListener() {
            @Override
            public void onItemClick(int itemId) {
                RectF rect = new RectF();
                if (mFocusObject != null) {
                    rect = mFocusObject.getBBox().toRectF();
                    mDocView.convertPdfRectToPageViewRect(mFocusObject.mPageIndex, rect);
                    mDocView.convertPageViewRectToDocViewRect(mFocusObject.mPageIndex, rect);
                }
                switch (itemId) {
                    case 5:
                        editFocusObj();
                        dismissPropertyBar();
                        break;
                    case 1:
                        copyFocusObjText();
                        dismissPropertyBar();
                        break;
                    case 2:
                        deleteFocusObj();
                        dismissPropertyBar();
                        break;
                    case 21:
                        selectAllFocusObjText();
                        dismissPropertyBar();
                        break;
                    // Items 22 and 23 replace the bar with the rotate submenu (type 2) or the
                    // replace-image submenu (type 3) at the object's box.
                    case 22:
                        if (mFocusObject != null)
                            showPropertyBar(2, rect);
                        break;
                    case 23:
                        if (mFocusObject != null)
                            showPropertyBar(3, rect);
                        break;
                    case 24:
                        exportImage();
                        dismissPropertyBar();
                        break;
                    case 25:
                        rotateImage(true);
                        break;
                    case 26:
                        rotateImage(false);
                        break;
                    // In the replace submenu (type 3) the gallery result replaces the focused
                    // image (300). Anywhere else it adds a new one (301).
                    case 27:
                        if(mEditType == 3){
                            pickImage(300);
                        }else{
                            pickImage(301);
                        }
                        dismissPropertyBar();
                        break;
                    // Type 3 captures a replacement photo (302), type 401 records video (305 on
                    // return), and anything else captures a new image (303).
                    case 28:
                        if(mEditType == 3){
                            capturePhoto(302);
                        }else if(mEditType == 401){
                            recordVideo();
                        }else{
                            capturePhoto(303);
                        }
                        dismissPropertyBar();
                        break;
                    // Item 29 reopens the bar as type 4 at the stored long-press point, with the
                    // main toolbar hidden.
                    case 29: {
                        RectF tmpRect = new RectF(mTouchPoint.x - 1, mTouchPoint.y - 1, mTouchPoint.x + 1, mTouchPoint.y + 1);
                        mDocView.convertPageViewRectToDocViewRect(mPageIndex, tmpRect);
                        AppCore.getInstance().getReadModule().getHost().hideToolbar();
                        showPropertyBar(4, tmpRect);
                        break;
                    }
                    // Item 30 adds a text object at the stored point, converted to PDF space now.
                    case 30: {
                        PointF pt = new PointF(mTouchPoint.x, mTouchPoint.y);
                        mDocView.convertPageViewPtToPdfPt(mPageIndex, pt);
                        addTextObject(mPageIndex, pt);
                        dismissPropertyBar();
                        break;
                    }
                    // Asks for microphone permission. The panel is started on the UI thread only
                    // if the permission is granted.
                    case 34: {
                        String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                        ((RD_ReadActivity) AppCore.getInstance().getReadModule().getHost().getActivity()).checkPermissons(permissions, true,
                                AppResource.getString("", R.string.rd_function_recording), new TaggedResultAdapter() {
                                    @Override
                                    public void onResult(boolean isSuccess, Object request, Object response, Object progress) {
                                        handleResult(isSuccess, (Void) request, (Void) response, (Void) progress);
                                    }

                                    public void handleResult(boolean isSuccess, Void request, Void response, Void progress) {
                                        if(isSuccess){
                                            AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    startRecording();
                                                }
                                            });
                                        }
                                    }
                                });

                        dismissPropertyBar();
                        break;
                    }
                    // Item 35 selects an existing audio file and item 36 an existing video file
                    // (dialog modes 0 and 1).
                    case 35:
                    case 36:
                        importMultimedia(itemId);
                        dismissPropertyBar();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Does nothing when the host activity is gone or destroyed. Otherwise the result comes back to
     * onActivityResult with the same request code.
     */
    void pickImage(int requestCode){
        if (AppCore.getInstance().getReadModule().getHost().getActivity() == null) {
            return;
        }else if(((RD_ReadActivity)AppCore.getInstance().getReadModule().getHost().getActivity()).isDestroyed()){
            return;
        }
        SystemHelper.pickImage(AppCore.getInstance().getReadModule().getHost().getActivity(), requestCode);

    }

    /**
     * Same activity checks as pickImage. The camera writes to CAPTURE_IMAGE_PATH, where
     * onActivityResult reads it.
     */
    void capturePhoto(int requestCode){
        if (AppCore.getInstance().getReadModule().getHost().getActivity() == null) {
            return;
        }else if(((RD_ReadActivity)AppCore.getInstance().getReadModule().getHost().getActivity()).isDestroyed()){
            return;
        }
        SystemHelper.takePhoto(AppCore.getInstance().getReadModule().getHost().getActivity(), requestCode, CAPTURE_IMAGE_PATH, AppResource.getString("", R.string.rd_permission_edit));
    }

    /**
     * Shared by both file-select dialogs and always leaves the placement mode. Error 1 on success
     * opens the system video picker (result 304). Otherwise event.mNM carries the chosen file path
     * for type 0 or 1.
     */
    private DM_Event.EventCallback mEventCallback = new DM_Event.EventCallback() {
        @Override
        public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
            mEditorHost.setMode(mModeNone);
            if (success) {
                if(error == 1){
                    pickVideo();
                    return;
                }
                if (event.mType == 0) {
                    insertVideo(event.mNM);
                }

                if (event.mType == 1) {
                    insertVideo(event.mNM);
                }
            }
        }
    };

    /**
     * Both dialogs open in the same folder and report through mEventCallback.
     */
    private void importMultimedia(int type){
        if(type == 35){
            FileSelectDialog dialog = new FileSelectDialog(0);
            dialog.show(AppFileUtil.getZalteroFolderPath(), mEventCallback);
        }else if(type == 36){
            FileSelectDialog dialog = new FileSelectDialog(1);
            dialog.show(AppFileUtil.getZalteroFolderPath(), mEventCallback);
        }
    }

    /**
     * Built on the first recording. It is a 100 dp wide overlay centered in the main frame, with a
     * time label above an icon, and starts hidden.
     */
    private void createRecordPanel()
    {
        mRecordPanel = new LinearLayout(AppCore.getInstance().getAppContext());
        mRecordPanel.setBackgroundColor(AppResource.getColor("", R.color.ui_color_black_7f000000));
        mRecordPanel.setOrientation(LinearLayout.VERTICAL);

        mTimeText = new TextView(AppCore.getInstance().getAppContext());
        mTimeText.setTextColor(AppResource.getColor("", R.color.ui_color_white));
        mTimeText.setTextSize(AppCore.getInstance().getDisplay().dp2px(6));
        mTimeText.setPadding(0, AppCore.getInstance().getDisplay().dp2px(10), 0, AppCore.getInstance().getDisplay().dp2px(10));

        mRecordIcon = new ImageView(AppCore.getInstance().getAppContext());
        mRecordIcon.setImageResource(R.drawable._60500_record_w);
        mRecordIcon.setPadding(AppCore.getInstance().getDisplay().dp2px(10), 0, AppCore.getInstance().getDisplay().dp2px(10), AppCore.getInstance().getDisplay().dp2px(10));

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER_HORIZONTAL;

        mRecordPanel.addView(mTimeText, param);
        mRecordPanel.addView(mRecordIcon, param);

        RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(AppCore.getInstance().getDisplay().dp2px(100), ViewGroup.LayoutParams.WRAP_CONTENT);
        pa.addRule(RelativeLayout.CENTER_IN_PARENT);

        AppCore.getInstance().getReadModule().getHost().getMainFrame().addView(mRecordPanel, pa);
        mRecordPanel.setVisibility(View.GONE);
    }

    /**
     * The panel works in two taps. The first starts the recorder and the timer thread, and the
     * second stops both, hides the panel and inserts the recorded file into the current media box.
     * The click listener is replaced on each call.
     */
    private void startRecording() {
        if (mRecordPanel == null) {
            createRecordPanel();
        }
        final AudioRecorder recorder = AudioRecorder.getInstance();
        mRecording = false;
        mRecordPanel.setVisibility(View.VISIBLE);
        mTimeText.setText(AppResource.getString("", R.string.create_multimedia_record_start));
        mRecordIcon.setImageResource(R.drawable._60500_record_w);
        mRecordPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRecording) {
                    recorder.stopRecording();
                    mRecordRunning = false;

                    mRecordPanel.setVisibility(View.GONE);

                    mEditorHost.setMode(mModeNone);

                    insertVideo(recorder.getFilePath());
                } else {
                    mRecordIcon.setImageResource(R.drawable._60500_video_recod_stop);
                    mTimeText.setText("00:00");

                    mRecording = true;
                    mRecordRunning = true;
                    new Thread(mRecordTimer).start();
                    recorder.startRecording();
                }
            }
        });
    }

    /**
     * Loop flag for mRecordTimer. It is set and cleared on the UI thread and read on the timer
     * thread.
     */
    private boolean mRecordRunning = true;

    /**
     * Resets the count, then about once a second increments it and posts message 0. The flag is
     * checked only between ticks, so one more tick can post after stopping.
     */
    private Runnable mRecordTimer = new Runnable() {
        @Override
        public void run() {
            mRecordSeconds = 0;
            while (mRecordRunning) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mRecordSeconds++;
                Message message = new Message();
                message.what = 0;
                mTimerHandler.sendMessage(message);
            }
        }
    };

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds the tool. Formats seconds as mm:ss, for example 75 becomes "01:15".
     */
    private Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                int minute = mRecordSeconds / 60;
                int second = mRecordSeconds - minute * 60;
                mTimeText.setText((minute < 10 ? ("0" + minute) : (minute + "")) + ":" + (second < 10 ? ("0" + second) : (second + "")));
            }

        }
    };

    private void pickVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        AppCore.getInstance().getReadModule().getHost().getActivity().startActivityForResult(intent, 304);
    }

    /**
     * Needs both camera and microphone permission. The recorder activity reports back as request
     * 305.
     */
    private void recordVideo() {
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        ((RD_ReadActivity) AppCore.getInstance().getReadModule().getHost().getActivity())
                .checkPermissons(permissions, true, AppResource.getString("", R.string.rd_function_recording), new TaggedResultAdapter() {
                    @Override
                    public void onResult(boolean isSuccess, Object aVoid, Object aVoid2, Object aVoid3) {
                        handleResult(isSuccess, (Void) aVoid, (Void) aVoid2, (Void) aVoid3);
                    }

                    public void handleResult(boolean isSuccess, Void aVoid, Void aVoid2, Void aVoid3) {
                        if(isSuccess){
                            Intent intent = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), EDIT_RecordVideoAct.class);
                            AppCore.getInstance().getReadModule().getHost().getActivity().startActivityForResult(intent, 305);
                        }
                    }
                });
    }

    /**
     * Inserts an audio or video file as a multimedia annotation in the current box. A missing or
     * empty file is ignored silently. A file over the limit shows a toast with the limit in MB,
     * which is 300.
     */
    private void insertVideo(String filePath) {
        File file = new File(filePath);
        if (!file.exists() || file.length() == 0) return;

        if (file.length() > mMaxFileSize) {
            String template = AppResource.getString("annot_fat_filesizelimit_meg", R.string.annot_fat_filesizelimit_meg);
            String hint = String.format(template, mMaxFileSize / (1024 * 1024));
            AppCore.getInstance().getToast().showToastText(hint);
            return;
        }

        // The module is looked up by this exact name string, and its callback closes the progress
        // dialog.
        MultiMediaModule module = (MultiMediaModule) AppCore.getInstance().findModule("MultiMeidaModule");
        int pageIndex = mPageIndex;

        // The annotation rect comes from the last box drawn or set in page-view coordinates, taken
        // to the page space of the page the box was placed on.
        RectF rectTemp = new RectF(calcRect(mBoxStart, mBoxEnd));
        mDocView.convertPageViewRectToPdfRect(pageIndex, rectTemp);

        showProgressDialog();
        module.addMediaAnnot(AppCore.getInstance().getReadModule().getReaderView().getPageView(pageIndex), rectTemp, filePath, new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Creates a new dialog on each call. It cannot be cancelled, so it stays until
     * dismissProgressDialog runs.
     */
    private void showProgressDialog() {
        AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = new ProgressDialog(AppCore.getInstance().getReadModule().getHost().getActivity());
                mProgressDialog.setCancelable(false);
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMessage(AppCore.getInstance().getAppContext().getString(R.string.cloud_confirmauth));
                mProgressDialog.show();
            }
        });
    }

    private void dismissProgressDialog() {
        AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    public void hideRecordPanel(){
        if(mRecordPanel != null && mRecordPanel.isShown()){
            mRecordPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Brings the tool's own bars in line with the host's mode: the text bar stays only while a
     * text object is focused, the record panel only in audio mode.
     */
    void updateToolbars()
    {
        if (mFocusObject == null || mFocusObject.mType != 2)
            mTextEditor.hide();
        if (mEditorHost.getMode() != 5)
            hideRecordPanel();
    }

    /**
     * Blinks a caret rectangle given in PDF coordinates. A timer toggles mBlinkOn and repaints the
     * caret area, and draw paints only while the flag is on, so the caret is visible about every
     * other 500 ms tick.
     */
    class CaretBlinker {
        int mPageIndex;
        RectF mCaretBox;
        boolean mBlinkOn;
        boolean mActive;
        Timer mTimer;

        /**
         * Runs on the Timer thread. The repaint is posted to the UI thread, and the flag toggles
         * even when the page has no view.
         */
        TimerTask mBlinkTask = new TimerTask() {
            @Override
            public void run() {
                if (mTimer == null || !mActive)
                    return;

                if (mReadContext.getReaderView().getDocument() == null || !mReadContext.getReaderView().getDocument().isOpened())
                    return;

                final PageView pageView = mReadContext.getReaderView().getPageView(mPageIndex);
                if (pageView != null) {
                    final RectF boxLimit = new RectF(mCaretBox.left, mCaretBox.top, mCaretBox.right, mCaretBox.bottom);

                    pageView.convertPdfRectToPageViewRect(boxLimit);
                    AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pageView.refreshRect(boxLimit, false, true, null);
                        }
                    });
                }
                mBlinkOn = !mBlinkOn;
            }
        };
        Paint mCursorPaint = new Paint();

        CaretBlinker() {
            mCursorPaint.setColor(Color.BLACK);
        }

        /**
         * Moving to a different box while running triggers one extra tick so the old caret area is
         * repainted. A TimerTask can be scheduled only once, so the timer and its task are created
         * at most once here and never cancelled. While inactive, ticks return early.
         */
        void start(int pageIndex, RectF box) {
            if (mCaretBox != null && mTimer != null && !box.equals(mCaretBox)) {
                mBlinkTask.run();
            }

            mPageIndex = pageIndex;
            mCaretBox = box;

            if (mTimer == null) {
                mTimer = new Timer();
                mTimer.schedule(mBlinkTask, 0, 500);
            }

            mActive = true;
        }

        /**
         * The task runs before mActive is cleared, so its active check still passes and the
         * current caret area is repainted once. Only the page is updated, and the box argument is
         * not stored.
         */
        void stop(int pageIndex, RectF box) {
            mPageIndex = pageIndex;
            mBlinkTask.run();
            mActive = false;
            mBlinkOn = false;
        }

        /**
         * Precondition: mCaretBox is set whenever mBlinkOn is true, which holds because only ticks
         * after start() toggle it.
         */
        void draw(PageView pageView, Canvas canvas) {
            if (!mBlinkOn)
                return;

            RectF caretRect = new RectF(mCaretBox.left, mCaretBox.top, mCaretBox.right, mCaretBox.bottom);
            pageView.convertPdfRectToPageViewRect(caretRect);
            canvas.drawRect(caretRect, mCursorPaint);
        }

        boolean isActive() {
            AppLog.debug("jdoe", "Caret : " + mActive);
            return mActive;
        }
    }
}
