/*
 * Builds a button-like toolbar item from three nested views: a RelativeLayout root that callers
 * place and listen on, a centered LinearLayout, and an ImageView plus TextView inside it. Every
 * setter that changes the image, text, relation or interval rebuilds the inner layout through
 * arrange, so the order of those calls does not matter. Selected and enabled states are pushed to
 * all three views. The text color swaps between two stored colors unless a state list drives it.
 * The int tag is kept apart from the views for the bar's sorting.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.view.toolbar.ITB_IndexedItem;
import com.readdle.PDFExpert5.R;

/**
 * Toolbar button: an image and a text centered in a RelativeLayout. The relation puts the text
 * left of (10), above (11), right of (12) or below (13) the image; an empty text is hidden.
 */
public class ToolbarItem implements ITB_IndexedItem {
    /**
     * These are the values of setRelation. Any other value lays out like RELATION_RIGHT:
     * horizontal, with the image first.
     */
    public static final int RELATION_LEFT = 10;
    public static final int RELATION_TOP = 11;
    public static final int RELATION_RIGHT = 12;
    public static final int RELATION_BELOW = 13;

    protected RelativeLayout mRootLayout;
    protected LinearLayout mContentLayout;
    protected ImageView mImage;
    protected TextView mTextView;
    /**
     * The colors setSelected swaps between; setTextColor replaces only the unselected one.
     */
    protected int mSelectTextColor;
    protected int mNoSelectTextColor;
    private int mRelation = RELATION_RIGHT;
    /**
     * Gap in pixels between image and text. It is 4dp converted at construction, so 8 pixels on a
     * display with density 2.
     */
    private int mInterval;
    private int mTag;
    /**
     * Tells arrange whether to leave a gap for the image. The ImageView is always added, but
     * without this flag no margin is set between it and the text.
     */
    protected boolean mHasImage;

    public ToolbarItem(Context context) {
        this(context, null, 0, RELATION_RIGHT);
    }

    public ToolbarItem(Context context, String text, int imgRes, int relation) {
        // The root overrides onLayout to call onItemLayout after its children are placed, so
        // subclasses see the final bounds.
        mRootLayout = new RelativeLayout(context) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                onItemLayout(l, t, r, b);
            }
        };
        mContentLayout = new LinearLayout(context);
        mContentLayout.setGravity(Gravity.CENTER);
        mImage = new ImageView(context);
        mTextView = new TextView(context);
        mTextView.setSingleLine(true);
        mTextView.setGravity(Gravity.CENTER);
        mSelectTextColor = context.getResources().getColor(R.color.ui_color_blue_ff179cd8);
        mNoSelectTextColor = context.getResources().getColor(R.color.ui_color_grey_ff212121);
        mTextView.setTextColor(mNoSelectTextColor);
        mInterval = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mRootLayout.addView(mContentLayout, params);
        mRootLayout.setGravity(Gravity.CENTER);
        // The relation is set before setText so that the first arrange already uses it.
        mRelation = relation;
        setText(text);
        // Resource 0 means no image, which leaves mHasImage false.
        if (imgRes != 0) {
            setImageResource(imgRes);
        } else {
            arrange();
        }
    }

    /**
     * Called whenever the item's view is laid out; subclasses follow the item's position here.
     */
    public void onItemLayout(int l, int t, int r, int b) {
    }

    // Puts the image and the text into the content layout in the order and direction of the
    // relation, with the interval between them.
    protected void arrange() {
        // Starts from an empty content layout so the two views are never added twice when arrange
        // runs again.
        mContentLayout.removeAllViews();
        boolean vertical = mRelation == RELATION_TOP || mRelation == RELATION_BELOW;
        mContentLayout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        boolean textFirst = mRelation == RELATION_LEFT || mRelation == RELATION_TOP;
        boolean hasImage = mHasImage;
        // Null or empty text counts as no text, which drops the margin and hides the TextView.
        boolean hasText = mTextView.getText() != null && mTextView.getText().length() > 0;
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The gap goes on the side of the text that faces the image. With RELATION_RIGHT the text
        // gets a left margin of mInterval; with RELATION_TOP it gets a bottom margin.
        if (hasImage && hasText) {
            if (vertical) {
                textParams.setMargins(0, textFirst ? 0 : mInterval, 0, textFirst ? mInterval : 0);
            } else {
                textParams.setMargins(textFirst ? 0 : mInterval, 0, textFirst ? mInterval : 0, 0);
            }
        }
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (textFirst) {
            mContentLayout.addView(mTextView, textParams);
            mContentLayout.addView(mImage, imageParams);
        } else {
            mContentLayout.addView(mImage, imageParams);
            mContentLayout.addView(mTextView, textParams);
        }
        mTextView.setVisibility(hasText ? View.VISIBLE : View.GONE);
    }

    @Override
    public View getContentView() {
        return mRootLayout;
    }

    /**
     * Shows the given view in place of the image and text; null leaves the item empty.
     */
    @Override
    public void setContentView(View view) {
        // This also removes the inner content layout. Later arrange calls still rebuild it, but it
        // is no longer attached, so image and text changes stay hidden.
        mRootLayout.removeAllViews();
        if (view != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mRootLayout.addView(view, params);
        }
    }

    @Override
    public int getTag() {
        return mTag;
    }

    @Override
    public void setTag(int tag) {
        mTag = tag;
    }

    /**
     * The id of the item's view, which its click listener reads; the bar's sort tag is separate.
     */
    public void setId(int id) {
        mRootLayout.setId(id);
    }

    @Override
    public boolean setImageResource(int resId) {
        mImage.setImageResource(resId);
        mHasImage = true;
        arrange();
        return true;
    }

    public void setIconDrawable(Drawable drawable) {
        mImage.setImageDrawable(drawable);
        mHasImage = true;
        arrange();
    }

    public void setImageContentDescription(String description) {
        mImage.setContentDescription(description);
    }

    @Override
    public void setText(String text) {
        mTextView.setText(text);
        arrange();
    }

    public void setText(int resId) {
        setText(mTextView.getContext().getString(resId));
    }

    public void setTextContentDescription(String description) {
        mTextView.setContentDescription(description);
    }

    public void setTextUnderline() {
        // ORs the underline flag into the paint flags, keeping the others.
        mTextView.getPaint().setFlags(mTextView.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void setTextColor(int color) {
        // The color also becomes the unselected color, so a later setSelected(false) restores it.
        mNoSelectTextColor = color;
        mTextView.setTextColor(color);
    }

    @Override
    public void setTextColorResource(int resId) {
        // A stateful color list makes setSelected leave the text color to the list and ignore the
        // stored colors.
        mTextView.setTextColor(mTextView.getResources().getColorStateList(resId));
    }

    /**
     * The size is in pixels.
     */
    @Override
    public void setTextSize(float size) {
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    public void setRelation(int relation) {
        mRelation = relation;
        arrange();
    }

    @Override
    public void setInterval(int interval) {
        mInterval = interval;
        arrange();
    }

    @Override
    public void setBackgroundResId(int resId) {
        mRootLayout.setBackgroundResource(resId);
    }

    public void setBackgroundRes(int resId) {
        setBackgroundResId(resId);
    }

    public void setBackgroundId(int resId) {
        setBackgroundResId(resId);
    }

    @Override
    public void setEnable(boolean enable) {
        // Enabled is set on all three views, so the root stops taking clicks and each child can
        // draw its disabled state.
        mRootLayout.setEnabled(enable);
        mImage.setEnabled(enable);
        mTextView.setEnabled(enable);
    }

    /**
     * A selected item shows its image's selected state and the selected text color.
     */
    @Override
    public void setSelected(boolean selected) {
        // Each view gets the state, so state-based drawables and color lists on any of them react.
        mRootLayout.setSelected(selected);
        mImage.setSelected(selected);
        mTextView.setSelected(selected);
        // Only a plain color is swapped by hand; a state list already follows the selected state
        // set above.
        if (mTextView.getTextColors().isStateful()) {
            return;
        }
        mTextView.setTextColor(selected ? mSelectTextColor : mNoSelectTextColor);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        mRootLayout.setOnClickListener(listener);
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        mRootLayout.setOnLongClickListener(listener);
    }
}
