/*
 * Positions a white PopupWindow around a vertical content layout, next to a rectangle given in the
 * coordinates of the reader's root layout. show and update store the rectangle and then call
 * place, which measures the content and works out the top-left corner. A dismiss first calls the
 * overridable onPopupDismissed and then the one listener set by a subclass.
 */
package com.ralderia.view.propertybar;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.ralderia.app.AppCore;
import com.readdle.PDFExpert5.R;

/**
 * A popup over the reader that sits next to a rectangle: below it when there is room, else
 * above it, centred on it and kept inside the reader.
 */
public class AnchoredPopup {
    protected final Context context;
    protected final LinearLayout contentView;
    protected final PopupWindow popup;
    /**
     * Reused across calls: show and update copy the given rectangle into it, so the caller's RectF
     * is not kept.
     */
    protected final RectF anchor = new RectF();
    /** Room in pixels kept free at the bottom of the reader. */
    protected int bottomPadding;
    private PopupWindow.OnDismissListener dismissListener;

    public AnchoredPopup(Context context) {
        this.context = context;
        contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        // An 8 dp margin on all sides of the content, converted to pixels through the app's
        // display helper.
        int padding = AppCore.getInstance().getDisplay().dp2px(8f);
        contentView.setPadding(padding, padding, padding, padding);
        popup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.ui_color_white)));
        // Taps outside do not close this popup; MorePanel turns that on.
        popup.setOutsideTouchable(false);
        // Wraps both callbacks in one listener so the subclass hook always runs before the
        // external listener.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                onPopupDismissed();
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
    }

    protected View getParentView() {
        // The reader's root layout is the window token for showAtLocation and gives the size that
        // place clamps to.
        return AppCore.getInstance().getReadModule().getHost().getRootLayout();
    }

    /**
     * Called when the popup has closed.
     */
    protected void onPopupDismissed() {
    }

    protected void setOnPopupDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    public View getContentView() {
        return contentView;
    }

    public void show(RectF rect) {
        // Either draws the popup for the first time or, if it is already showing, only moves it;
        // -1 for width and height in update keeps the current size.
        anchor.set(rect);
        View parent = getParentView();
        int[] position = place(parent);
        if (popup.isShowing()) {
            popup.update(position[0], position[1], -1, -1);
        } else {
            popup.showAtLocation(parent, Gravity.NO_GRAVITY, position[0], position[1]);
        }
    }

    public void update(RectF rect) {
        anchor.set(rect);
        // While the popup is hidden, only the anchor is stored and the next show uses it.
        if (popup.isShowing()) {
            int[] position = place(getParentView());
            popup.update(position[0], position[1], -1, -1);
        }
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    private int[] place(View parent) {
        // Measured with UNSPECIFIED so the size is the content's natural size, whatever the
        // parent's size.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();
        // Before layout the parent may report a size of 0, so the screen size is used instead.
        int parentWidth = parent.getWidth() > 0 ? parent.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        int parentHeight = parent.getHeight() > 0 ? parent.getHeight() : context.getResources().getDisplayMetrics().heightPixels;
        // Centres the popup on the anchor, then clamps it into [0, parentWidth - width]. With a
        // 200 px wide popup anchored at x = 50, x is -50 and clamps to 0.
        int x = (int) (anchor.centerX() - width / 2f);
        x = Math.max(0, Math.min(x, parentWidth - width));
        int y = (int) anchor.bottom;
        // Flips above the anchor only if the popup would pass the bottom. For parentHeight 1000,
        // height 300 and an anchor from 760 to 800, 800 + 300 > 1000, so y becomes 760 - 300 =
        // 460.
        if (y + height > parentHeight) {
            y = (int) anchor.top - height;
        }
        // The final clamp keeps bottomPadding pixels free below the popup and pins it to the top
        // if it still does not fit; a popup taller than the parent ends up at y = 0.
        y = Math.max(0, Math.min(y, parentHeight - height - bottomPadding));
        return new int[]{x, y};
    }
}
