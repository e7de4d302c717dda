/*
 * Extends TB_DefaultBar so that, outside full width mode, each added item reapplies rightMargin as
 * the root layout's right padding.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;

import com.ralderia.view.toolbar.ITB_BaseItem;

/**
 * Horizontal bar whose right padding can differ from its left one.
 */
public class BaseBarImpl extends TB_DefaultBar {
    /**
     * Starts equal to horzMargin. A new value takes effect only at the next addItem.
     */
    protected int rightMargin;

    public BaseBarImpl(Context context) {
        super(context);
        rightMargin = horzMargin;
    }

    @Override
    public void addItem(ITB_BaseItem item, TB_Position position) {
        super.addItem(item, position);
        if (!fullWidthMode) {
            rootLayout.setPadding(rootLayout.getPaddingLeft(), rootLayout.getPaddingTop(), rightMargin, rootLayout.getPaddingBottom());
        }
    }
}
