/*
 * Places a stored or freshly drawn signature bitmap on a page as a pending rectangle, lets it be
 * dragged, and writes it into the document on a tap or a save request. Page touches arrive through
 * onTouchEvent(PageView…) and pad results through onSignatureResult. Both end in placeAtTarget and
 * placePending, which size the strokes and store their rectangle through setPendingViewRect. The
 * pending state (pendingPage, pendingBitmap, pendingRect) belongs to this tool: each replacement
 * or clear recycles the old bitmap, and getPendingViewRect rebuilds a view rectangle from it for
 * drawing and hit tests. applyPending posts a sign event; finishApply, run on the UI thread,
 * clears the state on success and answers every queued save callback.
 */
package com.ralderia.module.signature;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.read.ReaderCore;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The hand-drawn signature tool. A tap on a page places the signature used last there (or opens
 * the pad to draw one when there is none); the placed signature can be dragged, and a tap on it
 * writes it into the page through an SG_SignEvent. The list button picks another stored
 * signature or draws a new one.
 */
public class SignatureTool implements Tool, SignatureFragment.SignatureCallback {
    /**
     * Tag under which openPad adds the pad fragment and closePad looks it up, so a second open
     * finds and reuses the instance already added.
     */
    private static final String FRAGMENT_TAG = "InkSignFragment";
    // a drag shorter than this (in pixels) counts as a tap on the placed signature
    private static final float TAP_SLOP = 8.0f;

    /**
     * Reader module fetched once in the constructor; it supplies the reader view, the tool manager
     * and the host activity used throughout.
     */
    private ReaderCore reader;
    /**
     * Bitmap filtering smooths the strokes when onDraw scales them into the placed rectangle.
     */
    private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Dashed outline around the placed signature; its stroke width also sets how far repaint areas
     * are grown, so no frame edge is left behind.
     */
    private Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // where the next signature goes: a page and a point in page view coordinates
    private int targetPage = -1;
    /**
     * Null until a tap or startSign sets it, and placeAtTarget then centres the signature; with
     * targetPage at -1 the current page is used.
     */
    private PointF targetPoint;

    // the signature placed but not yet written: its strokes and its rectangle in page coordinates
    private int pendingPage = -1;
    /**
     * Owned by the tool: it is recycled whenever it is replaced or cleared.
     */
    private Bitmap pendingBitmap;
    /**
     * Set only through setPendingViewRect and null whenever nothing is placed.
     */
    private RectF pendingRect;

    /**
     * Set by a down inside the placed rectangle; only then are moves and ups claimed.
     */
    private boolean dragging;
    /**
     * Down position, compared with the up position to tell a tap from a drag.
     */
    private PointF downPoint = new PointF();
    /**
     * Previous move position; each move shifts the rectangle by the step since this point, not
     * since the down.
     */
    private PointF lastPoint = new PointF();
    /**
     * True while a sign event is in flight; it blocks new drags and a second write of the same
     * signature.
     */
    private boolean applying;
    /**
     * Save requests waiting for the write in flight or about to start; finishApply answers all of
     * them together.
     */
    private List<TaggedResultAdapter> saveCallbacks = new ArrayList<TaggedResultAdapter>();

    /**
     * The frame is 1 dp wide, dashed 8 on and 6 off; the paints are set up once and reused for
     * every page.
     */
    public SignatureTool() {
        reader = AppCore.getInstance().getReadModule();
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(AppCore.getInstance().getAppContext().getResources().getColor(R.color.ui_color_blue_ff179cd8));
        framePaint.setStrokeWidth(AppCore.getInstance().getDisplay().dp2px(1.0f));
        framePaint.setPathEffect(new DashPathEffect(new float[]{8.0f, 6.0f}, 0));
    }

    @Override
    public String getName() {
        return "SignatureTool";
    }

    @Override
    public int correspondingReadState() {
        // the reader's tool mode (6), which shows the custom bars this tool's module fills
        return 0;
    }

    @Override
    public void onActivate() {
    }

    /**
     * Leaving the tool discards a placed signature without writing it and forgets the target, so
     * the next activation starts with nothing placed.
     */
    @Override
    public void onDeactivate() {
        clearPending();
        targetPage = -1;
        targetPoint = null;
    }

    @Override
    public String getDisplayName() {
        return AppCore.getInstance().getAppContext().getString(R.string.sg_signer_title);
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return null;
    }

    @Override
    public int handleEventFromJni(int eventCode, AppParams input, AppParams output) {
        return 0;
    }

    @Override
    public boolean onTouchEvent(DocView view, MotionEvent event, MotionEvent frameEvent, int action, PointF point) {
        return false;
    }

    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent event, MotionEvent frameEvent, int action, PointF point) {
        int pageIndex = pageView.getPageIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // A down on the placed signature starts a drag unless a write of it is in flight;
                // any other down returns false and is not claimed.
                RectF viewRect = getPendingViewRect(pageView);
                if (viewRect != null && viewRect.contains(point.x, point.y) && !applying) {
                    dragging = true;
                    downPoint.set(point);
                    lastPoint.set(point);
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!dragging) {
                    return false;
                }
                RectF viewRect = getPendingViewRect(pageView);
                if (viewRect != null) {
                    // The old rectangle is kept so the repaint covers both where the signature was
                    // and where it is now.
                    RectF oldRect = new RectF(viewRect);
                    viewRect.offset(point.x - lastPoint.x, point.y - lastPoint.y);
                    // Clamping before storing stops a drag from pushing the signature past a page
                    // edge.
                    keepInside(viewRect, pageView);
                    setPendingViewRect(pageIndex, viewRect);
                    oldRect.union(viewRect);
                    // Grown by twice the frame width on every side so the dashed outline at both
                    // positions is repainted too.
                    oldRect.inset(-framePaint.getStrokeWidth() * 2, -framePaint.getStrokeWidth() * 2);
                    pageView.invalidateRect(oldRect);
                }
                lastPoint.set(point);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!dragging) {
                    return false;
                }
                dragging = false;
                // A tap is less than 8 pixels of travel on both axes: down at (100,100) and up at
                // (105,103) writes the signature, while up at (110,100) only ends the drag. A
                // cancel never writes.
                if (action == MotionEvent.ACTION_UP && Math.abs(point.x - downPoint.x) < TAP_SLOP
                        && Math.abs(point.y - downPoint.y) < TAP_SLOP) {
                    applyPending(null);
                }
                return true;
            }
            case 100: {
                // a tap beside the placed signature moves it there; with none placed the signature
                // used last is placed, or the pad opens
                targetPage = pageIndex;
                // The target is remembered even when an existing signature is only moved, so a
                // later pad result lands at this point too.
                targetPoint = new PointF(point.x, point.y);
                if (pendingBitmap != null) {
                    // Moving keeps the same bitmap; placePending resizes it for this page view and
                    // re-centres it on the tap.
                    placePending(pageView, pendingBitmap, point);
                } else {
                    placeRecentOrDraw(true);
                }
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
        // Null also when the signature lies on another page, so each page view draws only its own.
        RectF viewRect = getPendingViewRect(pageView);
        if (viewRect == null) {
            return;
        }
        canvas.save();
        // A null source rectangle scales the whole bitmap into the placed rectangle.
        canvas.drawBitmap(pendingBitmap, null, viewRect, bitmapPaint);
        canvas.drawRect(viewRect, framePaint);
        canvas.restore();
    }

    @Override
    public void onDraw(DocView view, Canvas canvas) {
    }

    /**
     * Starts signing at a point of a page (page view coordinates): the signature used last is
     * placed there; without one, the pad opens when openPad is set.
     */
    public void startSign(int pageIndex, PointF point, boolean openPad) {
        targetPage = pageIndex;
        targetPoint = new PointF(point.x, point.y);
        // Any signature already placed is discarded unwritten before the recent one is placed.
        clearPending();
        placeRecentOrDraw(openPad);
    }

    /**
     * Shows the stored signatures next to anchor (window coordinates).
     */
    public void showSignatureList(RectF anchor) {
        SignatureListHelper.showSignList(this, anchor);
    }

    /**
     * Writes a placed signature into its page before the document is shared. Returns true when
     * one was placed, the callback then being told the outcome; false when there was nothing to
     * write.
     */
    public boolean saveSignatures(TaggedResultAdapter callback) {
        if (pendingBitmap == null) {
            return false;
        }
        // If a write is already in flight, the callback is still queued and is answered when that
        // write finishes.
        applyPending(callback);
        return true;
    }

    /**
     * Back drops a placed signature first, and otherwise leaves signing.
     */
    public void onBackPressed() {
        if (pendingBitmap != null) {
            // Repaint before clearing, because invalidatePending needs the rectangle that
            // clearPending erases; a second back then deactivates the tool.
            invalidatePending();
            clearPending();
            return;
        }
        // Deactivates every tool and switches the reader to read mode 1.
        reader.getToolManager().activateTool(null);
        reader.setReadMode(1);
    }

    public void onPanelDismissed() {
        reader.getReaderView().invalidate((Rect) null);
    }

    public void onLanguageChanged() {
        reader.getReaderView().invalidate((Rect) null);
    }

    /* SignatureFragment.SignatureCallback: a signature drawn on the pad or picked from the list */

    @Override
    public void onSignatureResult(boolean accepted, Bitmap signature, Rect bounds, int color, String dsgPath) {
        // The pad is closed first, even when nothing was drawn.
        closePad();
        if (signature == null) {
            return;
        }
        // Cropping can return the same bitmap; it is then copied, because the original is recycled
        // right after and the placed strokes must outlive it.
        Bitmap strokes = SignatureDataUtil.cropSignature(signature, bounds);
        if (strokes == signature) {
            strokes = signature.copy(Bitmap.Config.ARGB_8888, false);
        }
        signature.recycle();
        placeAtTarget(strokes);
    }

    @Override
    public void onClose() {
        closePad();
    }

    /* placing */

    private void placeRecentOrDraw(boolean openPad) {
        // Uses the first entry of the recent list; its data map holds the bitmap under "bitmap"
        // and the stroke bounds under "rect". With no list or no bitmap, the pad opens only when
        // openPad is set, and otherwise nothing is placed.
        List<String> recent = SignatureDataUtil.getRecentSignatures();
        if (recent != null) {
            HashMap<String, Object> data = SignatureDataUtil.getSignatureData(recent.get(0));
            Bitmap bitmap = (Bitmap) data.get("bitmap");
            if (bitmap != null) {
                Bitmap strokes = SignatureDataUtil.cropSignature(bitmap, (Rect) data.get("rect"));
                // The uncropped bitmap is recycled only when cropping made a new one, since
                // otherwise it is the bitmap being placed.
                if (strokes != bitmap) {
                    bitmap.recycle();
                }
                placeAtTarget(strokes);
                return;
            }
        }
        if (openPad) {
            openPad();
        }
    }

    /**
     * Puts the strokes at the remembered target, or in the middle of the current page.
     */
    private void placeAtTarget(Bitmap strokes) {
        DocView docView = reader.getReaderView();
        // Uses the target page, or else the current page; if that page has no view, the strokes
        // are recycled and nothing is placed.
        int pageIndex = targetPage >= 0 ? targetPage : docView.getCurrentPage();
        PageView pageView = docView.getPageView(pageIndex);
        if (pageView == null) {
            strokes.recycle();
            return;
        }
        PointF point = targetPoint != null ? targetPoint
                : new PointF(pageView.getPageWidth() / 2.0f, pageView.getPageHeight() / 2.0f);
        // The previous bitmap is erased from the screen and recycled, unless it is the very bitmap
        // being placed again, which would otherwise be recycled before use.
        if (pendingBitmap != null && pendingBitmap != strokes) {
            invalidatePending();
            pendingBitmap.recycle();
        }
        placePending(pageView, strokes, point);
    }

    /**
     * Centres the signature on point, a third of the page view wide at most, kept inside the page.
     */
    private void placePending(PageView pageView, Bitmap strokes, PointF point) {
        // The first invalidate erases the old position and the last one paints the new one.
        invalidatePending();
        float maxWidth = pageView.getPageWidth() / 3.0f;
        float maxHeight = pageView.getPageHeight() / 4.0f;
        // Fits within a third of the width and a quarter of the height while keeping the aspect
        // ratio, so small strokes are scaled up. Example: a 900 by 1200 view and 600 by 200
        // strokes give limits of 300 and 300, and a scale of min(0.5, 1.5) = 0.5, which makes 300
        // by 100.
        float scale = Math.min(maxWidth / strokes.getWidth(), maxHeight / strokes.getHeight());
        float width = strokes.getWidth() * scale;
        float height = strokes.getHeight() * scale;
        RectF viewRect = new RectF(point.x - width / 2, point.y - height / 2, point.x + width / 2, point.y + height / 2);
        // Centred on (100,100), that rectangle spans -50 to 250 across; keepInside shifts it 50 to
        // the right, to 0 to 300.
        keepInside(viewRect, pageView);
        pendingBitmap = strokes;
        setPendingViewRect(pageView.getPageIndex(), viewRect);
        invalidatePending();
    }

    /**
     * Shifts without resizing; when both horizontal or both vertical edges are out, the left or
     * top edge wins.
     */
    private void keepInside(RectF viewRect, PageView pageView) {
        float dx = 0;
        float dy = 0;
        if (viewRect.left < 0) {
            dx = -viewRect.left;
        } else if (viewRect.right > pageView.getPageWidth()) {
            dx = pageView.getPageWidth() - viewRect.right;
        }
        if (viewRect.top < 0) {
            dy = -viewRect.top;
        } else if (viewRect.bottom > pageView.getPageHeight()) {
            dy = pageView.getPageHeight() - viewRect.bottom;
        }
        viewRect.offset(dx, dy);
    }

    /**
     * The placed signature's rectangle on this page view, or null when it is not on this page.
     */
    private RectF getPendingViewRect(PageView pageView) {
        if (pendingBitmap == null || pendingRect == null || pageView.getPageIndex() != pendingPage) {
            return null;
        }
        // Works on a copy so callers may move it freely; pageView.intersects rewrites the copy for
        // this page view, and sort swaps any edges that come out inverted.
        RectF viewRect = new RectF(pendingRect);
        pageView.intersects(viewRect);
        viewRect.sort();
        return viewRect;
    }

    private void setPendingViewRect(int pageIndex, RectF viewRect) {
        RectF pageRect = new RectF(viewRect);
        // Stored in the form hitTestScreenRect leaves it, not in view form; getPendingViewRect
        // turns it back for each page view.
        reader.getReaderView().hitTestScreenRect(pageIndex, pageRect);
        pendingPage = pageIndex;
        pendingRect = pageRect;
    }

    private void invalidatePending() {
        if (pendingBitmap == null || pendingRect == null) {
            return;
        }
        // Only the page holding the signature is repainted, and nothing at all when that page has
        // no view.
        PageView pageView = reader.getReaderView().getPageView(pendingPage);
        RectF viewRect = pageView == null ? null : getPendingViewRect(pageView);
        if (viewRect != null) {
            viewRect.inset(-framePaint.getStrokeWidth() * 2, -framePaint.getStrokeWidth() * 2);
            pageView.invalidateRect(viewRect);
        }
    }

    private void clearPending() {
        // Skips a bitmap that is already recycled; clearing also ends any drag in progress.
        if (pendingBitmap != null && !pendingBitmap.isRecycled()) {
            pendingBitmap.recycle();
        }
        pendingBitmap = null;
        pendingRect = null;
        pendingPage = -1;
        dragging = false;
    }

    /* writing into the page */

    /**
     * Hands the placed signature to the document; once written the page is drawn again and the
     * document marked modified.
     */
    private void applyPending(TaggedResultAdapter callback) {
        // The callback is queued before the checks, so a save made while a write is in flight is
        // answered by that write.
        if (callback != null) {
            saveCallbacks.add(callback);
        }
        final DM_Document document = reader.getReaderView().getDocument();
        if (applying || pendingBitmap == null || document == null) {
            return;
        }
        applying = true;
        // Page and rectangle are copied now because a tap can move the pending signature before
        // the event returns.
        final int pageIndex = pendingPage;
        final RectF pageRect = new RectF(pendingRect);
        final SG_UndoItem undoItem = new SG_UndoItem(pendingBitmap, pageRect);
        undoItem.mPageIndex = pageIndex;
        SG_SignEvent event = new SG_SignEvent(undoItem);
        // The reply is handed to the UI thread before any tool state or view is touched.
        reader.getToolManager().postEvent(1, getName(), event, document, new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean success, int errCode, DM_Page page) {
                AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishApply(document, pageIndex, pageRect, undoItem, success);
                    }
                });
            }
        });
    }

    private void finishApply(DM_Document document, int pageIndex, RectF pageRect, SG_UndoItem undoItem, boolean success) {
        applying = false;
        // applying is reset first so that a callback below can start another write.
        undoItem.result();
        // On failure the placed signature stays on the page, so it can be tapped to write again.
        if (success) {
            document.setModified(true);
            // The frame is erased before the state is cleared, and the page area is then rendered
            // again from the document so the written signature shows.
            invalidatePending();
            clearPending();
            PageView pageView = reader.getReaderView().getPageView(pageIndex);
            if (pageView != null) {
                RectF viewRect = new RectF(pageRect);
                pageView.intersects(viewRect);
                viewRect.sort();
                Rect dirty = new Rect();
                // roundOut takes the enclosing integer rectangle so no partly covered pixel is
                // missed: (10.2, 5.7, 40.1, 20.3) becomes (10, 5, 41, 21).
                viewRect.roundOut(dirty);
                pageView.renderRect(dirty, true, false, null);
            }
        }
        // Callbacks are answered from a copy, so one that saves again adds to a fresh list instead
        // of the one being walked.
        List<TaggedResultAdapter> callbacks = new ArrayList<TaggedResultAdapter>(saveCallbacks);
        saveCallbacks.clear();
        for (TaggedResultAdapter callback : callbacks) {
            callback.onResult(success, null, null, null);
        }
    }

    /* the drawing pad */

    private void openPad() {
        // Nothing opens when the host activity is gone or finishing.
        FragmentActivity activity = (FragmentActivity) reader.getHost().getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // An already added pad is reused; the listener is set again either way so results reach
        // this tool.
        SignatureFragment fragment = (SignatureFragment) activity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new SignatureFragment();
        }
        fragment.setListener(this);
        if (!fragment.isAdded()) {
            // Added to the back stack so closePad's popBackStack removes it;
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state.
            activity.getSupportFragmentManager().beginTransaction()
                    .add(R.id.rd_main_id, fragment, FRAGMENT_TAG)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    private void closePad() {
        FragmentActivity activity = (FragmentActivity) reader.getHost().getActivity();
        if (activity == null) {
            return;
        }
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Pops only while the pad is added; the reader is repainted either way.
        if (fragment != null && fragment.isAdded()) {
            activity.getSupportFragmentManager().popBackStack();
        }
        reader.getReaderView().invalidate((Rect) null);
    }
}
