/*
 * Pin annotation drawn with its plugin's icon. Its type is the plugin name, its box is the icon's
 * size centered on the point (mX, mY), and its color and opacity are fixed.
 */
package com.ralderia.module.jscore;

import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.ralderia.app.AppCore;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

class JSC_PinAnnot extends DM_Annot {
    String mId;
    int mPageObjNum;
    float mX;
    float mY;
    PinToolHandler mPinToolHandler;
    /**
     * mPinToolHandler is not set here, yet getType and getBBox read it, so the creator must assign
     * it right after construction.
     */
    JSC_PinAnnot(PinToolHandler _pinTool, DM_Page page) {
        super(page, _pinTool.pluginName);
    }

    @Override
    public String getType() {
        return mPinToolHandler.pluginName;
    }

    @Override
    public DM_RectF getBBox() {
        // the box has the icon's size, centered on the pin point
        BitmapDrawable bitmapDrawable = mPinToolHandler.getNormalIcon();
        // An empty box is returned while the icon is not loaded, the page is missing or no
        // document is open.
        if(bitmapDrawable == null || bitmapDrawable.getBitmap() == null)
            return  new DM_RectF();
        DM_Page page = this.getPage();
        if(page == null)
            return  new DM_RectF();
        if (AppCore.getInstance().getReadModule().getReaderView().getDocument() == null)
            return  new DM_RectF();
        int bw = bitmapDrawable.getBitmap().getWidth();
        int bh = bitmapDrawable.getBitmap().getHeight();
        android.graphics.RectF r = new android.graphics.RectF(0, 0, bw, bh);
        int p = this.getPage().getPageIndex();
        AppCore.getInstance().getReadModule().getReaderView().hitTestScreenRect(p, r);
        DM_RectF m = new DM_RectF(r);
        // With r 20 by 30 and the pin at (100, 200), offsetTo puts the top left at (100, 200) and
        // the shift by (-10, -15) gives a box from (90, 185) to (110, 215).
        m.offsetTo(mX, mY);
        m.offset(-m.width()/2, -m.height()/2);

        return m;
    }
    @Override
    public int getColor() {
        return 0xFFFF0000;
    }
    @Override
    public int getOpacity() {
        return 100;
    }
}
