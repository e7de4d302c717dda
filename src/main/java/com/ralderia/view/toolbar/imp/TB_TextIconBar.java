/*
 * Vertical bar that reapplies its root padding on each getContentView call. Outside full-width
 * mode it pads both ends by the text-icon distance when horizontal; when vertical it pads the top
 * by that distance and the bottom by 5 dp. The distance comes from a dimension resource.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.LogUtil;
import com.readdle.PDFExpert5.R;

public class TB_TextIconBar extends TB_DefaultBar {
    private int textIconDistance = 16;

    public TB_TextIconBar(Context context) {
        super(context, LinearLayout.VERTICAL);
        // Runs this class's private loadDimensions; the parent's own private version has already
        // run in the super constructor.
        loadDimensions();
    }

    @Override
    public View getContentView() {
        if (!fullWidthMode) {
            if (orientation == LinearLayout.HORIZONTAL) {
                rootLayout.setPadding(adjustPixels(textIconDistance), 0, adjustPixels(textIconDistance), 0);
            } else {
                rootLayout.setPadding(0, adjustPixels(textIconDistance), 0, dpToPx(5));
            }
        }
        return rootLayout;
    }

    private void loadDimensions() {
        try {
            this.textIconDistance = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_text_icon_distance_phone);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            this.textIconDistance = dpToPx(this.textIconDistance);
        }
    }
}
