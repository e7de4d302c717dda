/*
 * Lists what a toolbar needs from an item: the view it places, the int tag it sorts by, and
 * setters for the enabled and selected states. It also covers click listeners and the image, text
 * and background that give the item a button look.
 */
package com.ralderia.view.toolbar;

import android.view.View;

/**
 * An item that a toolbar lays out: its view, a tag the bar sorts by, and the look of a button.
 */
public interface ITB_BaseItem {
    View getContentView();

    void setContentView(View view);

    int getTag();

    void setTag(int tag);

    void setEnable(boolean enable);

    void setSelected(boolean selected);

    void setOnClickListener(View.OnClickListener listener);

    void setOnLongClickListener(View.OnLongClickListener listener);

    /**
     * Where the text goes next to the image: 10 left, 11 above, 12 right, 13 below.
     */
    void setRelation(int relation);

    /**
     * Gap in pixels between the image and the text.
     */
    void setInterval(int interval);

    /**
     * ToolbarItem always returns true here.
     */
    boolean setImageResource(int resId);

    void setText(String text);

    void setTextColor(int color);

    void setTextSize(float size);

    void setTextColorResource(int resId);

    void setBackgroundResId(int resId);
}
