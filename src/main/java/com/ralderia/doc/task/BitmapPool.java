/*
 * Keeps small free lists of RGB_565 bitmaps in two sizes: full-screen images of
 * ViewConfig.defaultSize and 512x512 tiles. The obtain methods hand out a pooled bitmap first and
 * allocate only when the list is empty. The recycle methods put a bitmap back only while its list
 * is under the cap, and releaseAll recycles every pooled bitmap.
 */
package com.ralderia.doc.task;

import android.graphics.Bitmap;

import com.ralderia.app.AppCore;

import java.util.ArrayList;

class BitmapPool {
    private ArrayList<Bitmap> screenBitmaps;
    private ArrayList<Bitmap> tileBitmaps;
    /**
     * Caps on pooled bitmaps. Because they are static, the tile cap set by each constructor
     * applies to every pool.
     */
    private static int maxScreenBitmaps = 2;
    private static int maxTileBitmaps = 4;

    BitmapPool() {
        screenBitmaps = new ArrayList<>(8);
        tileBitmaps = new ArrayList<>(8);
        int width = AppCore.getInstance().getDisplay().getScreenWidth();
        int height = AppCore.getInstance().getDisplay().getScreenHeight();
        // number of 512px tiles needed to cover the screen
        width = (width + 512 - 1) / 512;
        height = (height + 512 - 1) / 512;
        // The tile cap is the number of tiles that cover the screen; for example, 1080x1920 gives
        // 3 by 4, which is 12.
        maxTileBitmaps = width * height;
    }

    protected void releaseAll() {
        for (Bitmap bitmap : screenBitmaps) {
            bitmap.recycle();
        }
        for (Bitmap bitmap : tileBitmaps) {
            bitmap.recycle();
        }
        screenBitmaps.clear();
        tileBitmaps.clear();
    }

    protected Bitmap obtainScreenBitmap() {
        Bitmap img = null;
        // The first pooled bitmap is taken, and only an empty pool allocates a new one. On
        // OutOfMemoryError the event manager is told and null is returned, so callers must check
        // the result.
        if (screenBitmaps.size() > 0) {
            img = screenBitmaps.remove(0);
        } else {
            try {
                img = Bitmap.createBitmap(ViewConfig.defaultSize.x, ViewConfig.defaultSize.y, Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError error) {
                AppCore.getInstance().getEventManager().handleOutOfMemory();
            }
        }
        return img;
    }

    protected void recycleScreenBitmap(Bitmap bitmap) {
        // Once the list is at its cap, the bitmap is not added and the pool keeps no reference to
        // it.
        if (screenBitmaps.size() < maxScreenBitmaps) {
            screenBitmaps.add(bitmap);
        }
    }

    protected Bitmap obtainTileBitmap() {
        Bitmap img = null;
        if (tileBitmaps.size() > 0) {
            img = tileBitmaps.remove(0);
        } else {
            try {
                img = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError error) {
                AppCore.getInstance().getEventManager().handleOutOfMemory();
            }
        }
        return img;
    }

    /**
     * Primary maps to the screen pool and secondary to the tile pool; remove hands a bitmap back
     * to the tile pool.
     */
    protected Bitmap getPrimaryBitmap() {
        return obtainScreenBitmap();
    }

    protected Bitmap getSecondaryBitmap() {
        return obtainTileBitmap();
    }

    protected void remove(Bitmap bitmap) {
        recycleTileBitmap(bitmap);
    }

    protected void recycleTileBitmap(Bitmap bitmap) {
        if (tileBitmaps.size() < maxTileBitmaps) {
            tileBitmaps.add(bitmap);
        }
    }
}
