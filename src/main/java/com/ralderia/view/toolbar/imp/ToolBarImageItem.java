/*
 * Adds to ToolbarItem a way to fill the image from an address through Glide instead of from a
 * resource.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Toolbar item led by its image; the image can also come from a remote address.
 */
public class ToolBarImageItem extends ToolbarItem {
    public ToolBarImageItem(Context context) {
        super(context);
    }

    /**
     * Shows the icon at iconUrl, or the one at redIconUrl when the red variant is asked for.
     */
    public void setTransferIcons(Context context, String iconUrl, String redIconUrl, boolean red) {
        Glide.with(context).load(red ? redIconUrl : iconUrl).into(mImage);
        // Set at once, before the image has loaded, so arrange already gives the image its slot
        // and the gap to the text.
        mHasImage = true;
        arrange();
    }
}
