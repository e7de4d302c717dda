/*
 * Keeps the pins of one plugin and draws them on pages. The constructor creates the plugin's
 * PinAnnotHandler and makes it the tool manager's current handler. addPin fetches the page
 * asynchronously and appends a JSC_PinAnnot, removePin and selectPin find pins by id, and drawPins
 * paints each pin of a page with the normal or selected icon. Icons load on a background thread,
 * and the view is invalidated on the UI thread once one arrives. Drawing therefore starts without
 * icons and fills them in on a later pass.
 */
package com.ralderia.module.jscore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.module.textannot.TextSelectTool.SelectionMenuItem;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.menu.MenuButton;

import java.util.ArrayList;

class PinToolHandler {

    /**
     * reader and document are field initializers declared further down, yet they run before this
     * body, so the tool manager is reachable here.
     */
    PinToolHandler(JSC_ToolHandler _toolHandler, JSCorePinTool _owner, String _pluginName) {
        owner = _owner;
        pluginName = _pluginName;
        toolHandler = _toolHandler;
        annotHandler = new PinAnnotHandler(owner, this);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFF0000);

        reader.getToolManager().addAnnotHandler(annotHandler);
        reader.getToolManager().setCurrentHandlerName(annotHandler.getName());

    }
    /**
     * Ids start at 200 and add the handler's index, so index 3 gives 203.
     */
    static int idBase = 200;
    int getPinId() {
        return idBase + index;
    }

    JSCorePinTool owner;
    JSC_ToolHandler toolHandler;
    PinAnnotHandler annotHandler;
    String pluginName;
    int index;
    String iconName;
    String selectedIconName;
    String resourcePath;
    String title;
    MenuButton propertyView;
    SelectionMenuItem propertyPanel;
    BitmapDrawable normalIcon = null;
    BitmapDrawable selectedIcon = null;
    Paint paint = new Paint();
    BitmapDrawable getNormalIcon() {
        // Each call made while the icon is still null starts another background load. The load
        // resolves resourcePath against the plugin path and appends the Android suffix.
        if (normalIcon == null) {
            AppCore.getInstance().getThreadManager().execute(new Runnable() {
                @Override
                public void run() {
                    JSC_ToolHandler.PluginItem pluginItem = toolHandler.getPlugin(pluginName);
                    String url = AnnotJsBridge.resolveRelativeUrl(resourcePath, pluginItem.path, false);
                    url = AnnotJsBridge.appendAndroidSuffix(url);
                    normalIcon = AnnotJsBridge.loadBitmapDrawable(url);
                    AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            document.invalidate(null);
                        }
                    });
                }
            });
        }
        return normalIcon;
    }
    BitmapDrawable getSelectedIcon() {
        if (selectedIcon == null) {
            AppCore.getInstance().getThreadManager().execute(new Runnable() {
                @Override
                public void run() {
                    JSC_ToolHandler.PluginItem pluginItem = toolHandler.getPlugin(pluginName);
                    String url = AnnotJsBridge.resolveRelativeUrl(resourcePath, pluginItem.path, false);
                    // The selected icon differs only in taking the pad suffix instead of the
                    // Android one.
                    url = AnnotJsBridge.appendPadSuffix(url);
                    selectedIcon = AnnotJsBridge.loadBitmapDrawable(url);
                    AppCore.getInstance().getThreadManager().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            document.invalidate(null);
                        }
                    });
                }
            });
        }
        return selectedIcon;
    }
    ArrayList<JSC_PinAnnot> pins = new ArrayList<>();
    ReaderCore reader = AppCore.getInstance().getReadModule();
    DocView document = reader.getReaderView();
    void addPin(final String pinId, final int pageObjNum, final float x, final float y)
    {
        // The pin is appended in the page callback, so it may not be in pins yet when addPin
        // returns.
        document.getDocument().getPage(pageObjNum, new TaggedResultAdapter<DM_Page, Void, Void>() {
            @Override
            public void onResult(boolean b, DM_Page page, Void result, Void tag) {
                JSC_PinAnnot pin = new JSC_PinAnnot(PinToolHandler.this, page);
                pin.mPinToolHandler = PinToolHandler.this;
                pin.setAnnotHandler(annotHandler);
                pin.mId = pinId;
                pin.mPageObjNum = pageObjNum;
                pin.mX = x;
                pin.mY = y;
                pins.add(pin);
            }
        });
    }

    void removePin(final String pinId, final int pageObjNum, final float x, final float y) {
        // Only the id is matched, and the loop stops at the first hit because removal shifts later
        // items and leaves c too large.
        int c = pins.size();
        for (int i = 0; i < c; ++i) {
            if (pins.get(i).mId.equals(pinId)) {
                pins.remove(i);
                break;
            }
        }
    }
    void selectPin(final String pinId, final int pageObjNum, final float x, final float y)
    {
        int sz = pins.size();
        for (int i = 0; i < sz; ++i) {
            if (!pins.get(i).mId.equals(pinId))
                continue;
            JSC_PinAnnot pin = pins.get(i);
            // scroll so that the pin is centered in the view
            PointF p = new PointF(pin.mX, pin.mY);
            reader.getReaderView().hitTestPagePoint(pin.mPageObjNum, p);
            // Half the container size is subtracted from the converted point, so with a 1080 by
            // 1920 container a point at (600, 900) scrolls to (60, -60).
            p.x -= reader.getReaderView().getContainer().getWidth()/2;
            p.y -= reader.getReaderView().getContainer().getHeight()/2;
            reader.getReaderView().scrollToPoint(pin.mPageObjNum, p.x, p.y, true);

            // The pin becomes the document's current annotation after the scroll, which also makes
            // drawPins use its selected icon.
            document.getDocument().setCurrentAnnot(pin, true);

            break;
        }
    }

    public void drawPins(PageView pageView, Canvas canvas) {
        int num = pins.size();
        for (int pinIndex = 0; pinIndex < num; ++pinIndex) {
            JSC_PinAnnot pin = pins.get(pinIndex);
            // Only pins whose page index equals the page view's index are drawn.
            if (pin.mPageObjNum != pageView.getPageIndex())
                continue;

            PointF p = new PointF(pin.mX, pin.mY);
            pageView.isPointInside(p);

            // Until a load finishes these calls return null, so the pin is skipped on this pass
            // and drawn after the invalidate.
            if (normalIcon == null)
                normalIcon = getNormalIcon();
            if (selectedIcon == null)
                selectedIcon = getSelectedIcon();

            BitmapDrawable bmpDrawable = reader.getReaderView().getDocument().getCurrentAnnot() == pin ?
                    selectedIcon : normalIcon;

            if (bmpDrawable != null) {
                Bitmap bmp = bmpDrawable.getBitmap();
                Paint pin2 = bmpDrawable.getPaint();

                int dw = bmp.getWidth();
                int dh = bmp.getHeight();
                // Integer halves center the bitmap, so a 32 by 40 icon at (100, 100) is drawn from
                // (84, 80).
                canvas.drawBitmap(bmp, p.x - dw / 2, p.y - dh / 2, pin2);
            }
        }
    }
}
