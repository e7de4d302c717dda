/*
 * Reads both sizes from dimension resources once. On every getContentView call it compares the
 * size for the current device with barThickness and calls setHeight only when they differ.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;
import android.view.View;

import com.ralderia.app.AppCore;
import com.readdle.PDFExpert5.R;

/**
 * Horizontal bar whose thickness is its phone or tablet size, by the kind of device, as the two
 * stand when the view is taken.
 */
public class ToolbarImpl extends TB_DefaultBar {
    protected int mPhoneSize;
    protected int mTabletSize;

    public ToolbarImpl(Context context) {
        super(context);
        mPhoneSize = context.getResources().getDimensionPixelOffset(R.dimen.ux_toolbar_height_phone);
        mTabletSize = context.getResources().getDimensionPixelOffset(R.dimen.ux_toolbar_height_pad);
    }

    @Override
    public View getContentView() {
        int size = AppCore.getInstance().getDisplay().isTablet() ? mTabletSize : mPhoneSize;
        // For a bar at 40 on a tablet whose size is 56, the first call sets 56 and later calls
        // skip setHeight.
        if (size != barThickness) {
            setHeight(size);
        }
        return super.getContentView();
    }
}
