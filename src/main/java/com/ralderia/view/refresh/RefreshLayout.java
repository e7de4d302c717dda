/*
 * Lets the user pull the content child down to reveal a header and start a refresh, or up to
 * reveal a footer and start load-more. Positive state values belong to the header, their negatives
 * to the footer, and 0 means at rest; setState forwards them to the matching child by sign.
 * dispatchTouchEvent decides per gesture whether events go to the children or shift content,
 * header and footer together. On release it hands the content to AutoScroller, which animates it
 * back to 0 or to the header or footer height, then settles the state and calls the listener.
 * onLayout places children from the content's current top so a pull survives relayout.
 */
package com.ralderia.view.refresh;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.readdle.PDFExpert5.R;

public class RefreshLayout extends ViewGroup {
    /**
     * Header, content and footer are found by id in onFinishInflate; header and footer may be
     * absent, but without a content view measure and layout stop after the base call.
     */
    private RefreshHeaderView headerView;
    private LoadMoreFooterView footerView;
    private View contentView;

    private int containerHeight;
    private int headerHeight;
    private int headerWidth;
    private int footerHeight;
    private int footerWidth;
    private int contentHeight;
    private int contentWidth;

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshEnabled = true;
    private boolean loadMoreEnabled = true;
    /**
     * Set when a pull reaches rest in the middle of a gesture, so that gesture's final up or
     * cancel reaches the children as a cancel.
     */
    private boolean cancelPending = false;

    /**
     * Header states; the footer uses the same values negated, e.g. -PENDING means load-more is
     * running.
     */
    public static final int RELEASE_ACTIONS = 1;
    public static final int PENDING = 2;
    public static final int PENDING_WITHOUT_SCROLL_BACK = 3;
    public static final int COMPLETED = 4;

    private int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;

    /**
     * True while moves go to the children; false once a pull has started and moves shift the
     * content.
     */
    private boolean idle = true;
    /**
     * True when the content is parked at the header or footer offset after a release, waiting for
     * refresh or load-more to end.
     */
    private boolean holding;
    private int state;

    /**
     * Pointer whose coordinates drive the drag; switched on pointer down and up, -1 after the
     * gesture ends.
     */
    private int activePointerId;
    private SparseBooleanArray pointerReady;

    private AutoScroller scroller;
    private boolean dragging = false;

    public RefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new AutoScroller();
        pointerReady = new SparseBooleanArray();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (getChildCount() == 0) {
            return;
        }

        headerView = (RefreshHeaderView) findViewById(R.id.refresh_header_view);
        contentView = findViewById(R.id.refresh_content_view);
        footerView = (LoadMoreFooterView) findViewById(R.id.refresh_footer_view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (contentView == null) {
            return;
        }

        containerHeight = getMeasuredHeight();

        if (headerView != null) {
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }

        measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
        contentWidth = contentView.getMeasuredWidth();
        contentHeight = contentView.getMeasuredHeight();

        if (footerView != null) {
            measureChild(footerView, widthMeasureSpec, heightMeasureSpec);
            footerWidth = footerView.getMeasuredWidth();
            footerHeight = footerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (contentView == null) {
            return;
        }

        // Reads the current top rather than 0, so an ongoing pull is kept when layout runs again.
        int contentTop = contentView.getTop();
        if (headerView != null) {
            // The header sits directly above the content, e.g. a 100px header with content top 40
            // spans -60 to 40.
            headerView.layout(
                    0,
                    contentTop - headerHeight,
                    headerWidth,
                    contentTop
            );
        }

        contentView.layout(
                0,
                contentTop,
                contentWidth,
                contentTop + contentHeight
        );

        if (footerView != null) {
            // The footer starts one container height below the content top, just under the visible
            // area at rest, and moves with the content.
            footerView.layout(
                    0,
                    containerHeight + contentTop,
                    footerWidth,
                    containerHeight + contentTop + footerHeight
            );
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN: {
                dragging = true;

                // The first pointer becomes active; if its coordinates can't be found the -1
                // sentinel comes back and the gesture is refused.
                activePointerId = ev.getPointerId(0);
                downX = getPointerX(ev, activePointerId);
                downY = getPointerY(ev, activePointerId);
                if (downX == -1 || downY == -1) {
                    return false;
                }
                lastX = downX;
                lastY = downY;
                // Drops queued scroll-back frames so the content can be grabbed mid-animation.
                scroller.cancel();
                // Children get the down too, so they can take the gesture if no pull starts;
                // returning true keeps later events coming here.
                super.dispatchTouchEvent(ev);
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                dragging = false;

                activePointerId = -1;
                if (!idle && !holding) {
                    int contentTop = contentView.getTop();
                    if (state == RELEASE_ACTIONS) {
                        // Past the header height only the excess scrolls back, leaving the header
                        // shown so AutoScroller moves to PENDING and calls onRefresh; e.g. header
                        // 100 and top 160 give dy 60, stopping at 100, while top 70 scrolls back
                        // 70 to rest.
                        if (contentTop > headerHeight) {
                            int dy = contentTop - headerHeight;
                            scroller.smoothScrollBy(dy, 250);
                        } else {
                            scroller.smoothScrollBy(contentTop, 250);
                        }

                    } else if (state == -RELEASE_ACTIONS) {
                        // Footer mirror: top -150 with a 120px footer gives dy -30, stopping at
                        // -120; a shallower pull scrolls back to 0.
                        if (contentTop < -footerHeight) {
                            int dy = contentTop + footerHeight;
                            scroller.smoothScrollBy(dy, 250);
                        } else {
                            scroller.smoothScrollBy(contentTop, 250);
                        }
                    } else if (state == PENDING) {
                        if (contentTop > headerHeight) {
                            int dy = contentTop - headerHeight;
                            scroller.smoothScrollBy(dy, 250);
                        } else {
                            holding = true;
                        }
                    } else if (state == -PENDING) {
                        if (contentTop < -footerHeight) {
                            int dy = contentTop + footerHeight;
                            scroller.smoothScrollBy(dy, 250);
                        } else {
                            holding = true;
                        }
                    } else if (state == PENDING_WITHOUT_SCROLL_BACK) {
                        scroller.smoothScrollBy(contentTop, 250);
                    } else if (state == -PENDING_WITHOUT_SCROLL_BACK) {
                        scroller.smoothScrollBy(contentTop, 250);
                    }

                    // Children get a cancel instead of an up, so a pull never ends as a click on
                    // what lies under the finger.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(ev);
                    return true;
                } else if (idle && cancelPending) {
                    cancelPending = false;
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(ev);
                    return true;
                }
            }
            break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                onPointerDown(ev);
                // Re-reading from the new active pointer keeps the next delta from jumping by the
                // distance between fingers.
                lastX = getPointerX(ev, activePointerId);
                lastY = getPointerY(ev, activePointerId);
                if (!idle) {
                    return true;
                }
            }
            break;
            case MotionEvent.ACTION_POINTER_UP: {
                onPointerUp(ev);
                lastX = getPointerX(ev, activePointerId);
                lastY = getPointerY(ev, activePointerId);
                if (!idle) {
                    return true;
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                dragging = true;

                float x = getPointerX(ev, activePointerId);
                float y = getPointerY(ev, activePointerId);
                // offsetX and offsetY run from the down point and decide when a pull starts;
                // deltaX and deltaY are per event and move the content.
                float offsetX = x - downX;
                float offsetY = y - downY;
                float deltaX = x - lastX;
                float deltaY = y - lastY;
                lastX = x;
                lastY = y;
                if (hasInvalidPointer()) {
                    return super.dispatchTouchEvent(ev);
                }
                // A pull starts after vertical travel beyond touchSlop when horizontal travel is
                // at most twice the vertical, e.g. offsetX 40 with offsetY 25 passes (20 <= 25)
                // but offsetX 60 fails.
                if (idle && Math.abs(offsetY) > touchSlop) {
                    // only start pulling when the gesture is mostly vertical
                    if (Math.abs(offsetX) * 0.5f <= Math.abs(offsetY)) {
                        // Downward motion pulls for refresh only when the content can't scroll
                        // further up; from COMPLETED it goes straight back to PENDING.
                        if (deltaY > 0) {
                            if (canRefresh()) {
                                if (state == 0) {
                                    setState(RELEASE_ACTIONS);
                                } else if (state == COMPLETED) {
                                    setState(PENDING);
                                }
                                idle = false;
                            } else {
                                if (state != -PENDING) {
                                    if (state != 0) {
                                    }
                                }
                            }
                        } else {
                            // Upward motion is the footer mirror, allowed only when the content
                            // can't scroll further down.
                            if (canLoadMore()) {
                                if (state == 0) {
                                    setState(-RELEASE_ACTIONS);
                                } else if (state == -COMPLETED) {
                                    setState(-PENDING);
                                }
                                idle = false;
                            }
                        }
                    }
                }

                if (idle) {
                    return super.dispatchTouchEvent(ev);
                }

                // While parked, moves within touchSlop still go to the children so taps work; a
                // vertical move past it drags the content again, and a mostly horizontal one goes
                // to the children.
                if (holding) {
                    if (Math.abs(offsetX) <= touchSlop && Math.abs(offsetY) <= touchSlop) {
                        return super.dispatchTouchEvent(ev);
                    }
                    if (Math.abs(offsetY) > touchSlop) {
                        int contentTop = contentView.getTop();
                        float friction = 1.0f + (-0.001f * Math.abs(contentTop));
                        deltaY *= friction;
                        int offset = (int) (deltaY);
                        float newContentTop = contentTop + offset;
                        if ((state > 0 && newContentTop <= 0) || (state < 0 && newContentTop >= 0)) {
                            offset = -contentTop;
                            idle = true;
                        }
                        holding = false;
                        offsetContent(offset);

                        if (idle) {
                            cancelPending = true;
                            if (state == RELEASE_ACTIONS) {
                                setState(0);
                            } else if (state == -RELEASE_ACTIONS) {
                                setState(0);
                            } else if (state == PENDING) {
                                setState(COMPLETED);
                            } else if (state == -PENDING) {
                                setState(-COMPLETED);
                            }

                            ev.setAction(MotionEvent.ACTION_DOWN);
                            return super.dispatchTouchEvent(ev);
                        }

                        return true;
                    }
                    if (Math.abs(offsetX) > touchSlop && Math.abs(offsetX) * 0.5f > Math.abs(offsetY)) {
                        // 交给内嵌子view处理
                        return super.dispatchTouchEvent(ev);
                    }
                }

                // Header or footer gets the top from before this move to update its release hint.
                int contentTop = contentView.getTop();
                if (state == RELEASE_ACTIONS) {
                    headerView.onPullOffset(contentTop);
                } else if (state == -RELEASE_ACTIONS) {
                    footerView.onPullOffset(contentTop);
                }
                // Resistance grows with distance: at top 200 friction is 0.8, so a 10px finger
                // move shifts 8px, and at 1000px it reaches 0. The int cast drops fractions, so
                // moves under 1px after friction shift nothing.
                float friction = 1.0f + (-0.001f * Math.abs(contentTop));
                deltaY *= friction;
                int offset = (int) (deltaY);
                float newContentTop = contentTop + offset;
                // A move that would carry the content past rest is cut to land exactly on 0 and
                // ends the pull; e.g. with a positive state, top 5 and offset -8, the offset
                // becomes -5.
                if ((state > 0 && newContentTop <= 0) || (state < 0 && newContentTop >= 0)) {
                    offset = -contentTop;
                    idle = true;
                }
                holding = false;
                offsetContent(offset);

                if (idle) {
                    cancelPending = true;
                    // Reaching rest turns a release state into 0, while a running refresh or
                    // load-more becomes COMPLETED, so the next pull in that direction returns to
                    // PENDING.
                    if (state == RELEASE_ACTIONS) {
                        setState(0);
                    } else if (state == -RELEASE_ACTIONS) {
                        setState(0);
                    } else if (state == PENDING) {
                        setState(COMPLETED);
                    } else if (state == -PENDING) {
                        setState(-COMPLETED);
                    }

                    // The move is resent as a down so the children start a fresh gesture from here
                    // and can scroll on; cancelPending later turns its up into a cancel.
                    ev.setAction(MotionEvent.ACTION_DOWN);
                    return super.dispatchTouchEvent(ev);
                }

                return true;
            }

        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns -1 when the pointer id isn't in this event.
     */
    private float getPointerX(MotionEvent ev, int activePointerId) {
        int pointerIndex = ev.findPointerIndex(activePointerId);
        if (pointerIndex < 0) {
            return -1;
        } else {
            return ev.getX(pointerIndex);
        }
    }

    private float getPointerY(MotionEvent ev, int activePointerId) {
        int pointerIndex = ev.findPointerIndex(activePointerId);
        if (pointerIndex < 0) {
            return -1;
        } else {
            return ev.getY(pointerIndex);
        }
    }

    private void onPointerDown(MotionEvent ev) {
        int actionIndex = MotionEventCompat.getActionIndex(ev);
        int pointerId = ev.getPointerId(actionIndex);
        if (pointerId != -1) {
            activePointerId = pointerId;
        }
    }

    private void onPointerUp(MotionEvent ev) {
        int actionIndex = MotionEventCompat.getActionIndex(ev);
        int pointerId = ev.getPointerId(actionIndex);

        if (pointerId == activePointerId) {
            // When the active finger lifts, the pointer at index 1 takes over if index 0 left,
            // otherwise the one at index 0.
            final int newPointerIndex = actionIndex == 0 ? 1 : 0;
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    private boolean canRefresh() {
        // canScrollVertically with -1 is true while the content can still scroll toward its top,
        // so refresh needs it false.
        return refreshEnabled && headerView != null && !ViewCompat.canScrollVertically(contentView, -1);
    }

    private boolean canLoadMore() {
        return loadMoreEnabled && footerView != null && !ViewCompat.canScrollVertically(contentView, +1);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
    }

    /**
     * The header (positive state) or footer (negative) moves with the content to stay on its edge;
     * at state 0 only the content moves.
     */
    private void offsetContent(int offset) {
        if (state > 0) {
            headerView.offsetTopAndBottom(offset);
        } else if (state < 0) {
            footerView.offsetTopAndBottom(offset);
        }
        contentView.offsetTopAndBottom(offset);
    }

    private boolean hasInvalidPointer() {
        for (int i = 0; i < pointerReady.size(); i++) {
            if (!pointerReady.valueAt(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A 0 goes to whichever child owned the previous state so that one resets; the field is
     * written last because that lookup reads it.
     */
    private void setState(int state) {
        if (state > 0) {
            headerView.setState(state);
        } else if (state < 0) {
            footerView.setState(state);
        } else {
            if (this.state > 0) {
                headerView.setState(state);
            } else if (this.state < 0) {
                footerView.setState(state);
            }
        }
        this.state = state;
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Runnable reposted on the view's queue each frame until the Scroller finishes, moving the
     * content by the change in the Scroller's y.
     */
    private class AutoScroller implements Runnable {
        private Scroller scroller;
        private int lastScrollY;

        public AutoScroller() {
            scroller = new Scroller(getContext(), new DecelerateInterpolator());
        }

        public void cancel() {
            removeCallbacks(this);
        }

        public void smoothScrollBy(int dy, int duration) {
            // The scroll runs from 0 to -dy, so a positive dy moves the content up by dy pixels;
            // lastScrollY restarts at 0 to match.
            lastScrollY = 0;
            scroller.startScroll(0, 0, 0, -dy, duration);
            post(this);
        }

        @Override
        public void run() {
            // When done, the content top sets the outcome: above 0 parks it under the header and
            // starts the refresh once, below 0 does the same for load-more, and at 0 the layout
            // returns to rest.
            if (!scroller.computeScrollOffset()) {
                int top = contentView.getTop();
                if (top > 0) {
                    holding = true;
                    if (state == RELEASE_ACTIONS) { // 由第一阶段进入第二阶段
                        setState(PENDING);
                        if (refreshListener != null) {
                            refreshListener.onRefresh();
                        }
                    }
                } else if (top < 0) {
                    holding = true;
                    if (state == -RELEASE_ACTIONS) { // 由第一阶段进入第二阶段
                        setState(-PENDING);
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                    }
                } else if (top == 0) {
                    setState(0);
                    idle = true;
                }
                return;
            }

            int currY = scroller.getCurrY();
            // Per-frame change, e.g. Scroller at -30 after -18 moves the content -12 pixels.
            int dy = currY - lastScrollY;
            lastScrollY = currY;
            offsetContent(dy);
            post(this);
        }
    }
}
