/*
 * Static helpers for form filling: mapping sizes and points between page and view space, working
 * out which screen area to redraw after an undo, measuring the space above the visible window
 * frame, and classifying code points for form text input. The undo helpers read two parallel lists
 * from the undo item's data, rects under key 8 and page indexes under key 10. They merge
 * consecutive rects on the same page, grow them and ask each page view to re-render. The
 * annot-aware variant also widens the area for field types 4 and 6.
 */
package com.ralderia.annot.formfiller;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;

import java.util.ArrayList;
import java.util.List;

public class FormFillerUtils {

    /**
     * A square of side editSize at the origin is passed through pageView.intersects, which this
     * code relies on to rewrite the rect in place. Math.abs keeps the result non-negative even if
     * the mapped width comes out negative.
     */
    public static float convertDipToPageWidth(PageView pageView, float editSize) {
        RectF rect = new RectF(0, 0, editSize, editSize);
        pageView.intersects(rect);
        return Math.abs(rect.width());
    }
    
    /**
     * annot must be an FF_Annot, or the casts throw ClassCastException. The extension is measured
     * in units u of convertDipToPageWidth(pageView, 15).
     */
    public static void adjustRectForAnnot(RectF rect, PageView pageView, DM_Annot annot){
    	double editCharSize = 0.0;
        double fontSize = ((FF_Annot)annot).getFontSize();
        // A font size of 0 gives itemsCount * u. Otherwise the product itemsCount * fontSize
        // decides. Example: 5 items at size 12 give 60, which is not above 110, so 60 * 0.09 =
        // 5.4u. 10 items at size 12 give 120 and are capped at 10u. At exactly 110 the result is
        // 9.9u, just under the cap.
        if(fontSize==0){
        	editCharSize = ((FF_Annot)annot).getItemsCount() * convertDipToPageWidth(pageView, 15);
        }else{
            if(((FF_Annot)annot).getItemsCount() * ((FF_Annot)annot).getFontSize()>110){
            	editCharSize = 10 * convertDipToPageWidth(pageView, 15);
            }else{
            	editCharSize = ((FF_Annot)annot).getItemsCount() * ((FF_Annot)annot).getFontSize() * 0.09 * convertDipToPageWidth(pageView, 15);
            }
        }
    	// The rotation and FormFiller.formChanged choose which edge grows. When the form is
    	// unchanged, 0, 90, 180 and 270 grow the bottom, right, top and left. When it has changed,
    	// they grow the opposite edge. Any other rotation grows the bottom.
    	if(((FF_Annot)annot).getRotate() == 0 && !FormFiller.formChanged){
    		rect.bottom += editCharSize;
    	}else if(((FF_Annot)annot).getRotate() == 90 && !FormFiller.formChanged){
    		rect.right += editCharSize;
    	}else if(((FF_Annot)annot).getRotate() == 180 && !FormFiller.formChanged){
    		rect.top -= editCharSize;
    	}else if(((FF_Annot)annot).getRotate() == 270 && !FormFiller.formChanged){
    		rect.left -= editCharSize;
    	}else if(((FF_Annot)annot).getRotate() == 0 && FormFiller.formChanged){
    		rect.top -= editCharSize;
    	}else if(((FF_Annot)annot).getRotate() == 90 && FormFiller.formChanged){
    		rect.left -= editCharSize;
    	}else if(((FF_Annot)annot).getRotate() == 180 && FormFiller.formChanged){
    		rect.bottom += editCharSize;
    	}else if(((FF_Annot)annot).getRotate() == 270 && FormFiller.formChanged){
    		rect.right += editCharSize;
    	}else{
    		rect.bottom += editCharSize;	
    	}
    }
    
    /**
     * Grows only the right edge, by one 15-unit width from convertDipToPageWidth; annot is not
     * read.
     */
    public static void extendRectRight(RectF rect, PageView pageView, DM_Annot annot){
    	rect.right += convertDipToPageWidth(pageView, 15);
    }

    /**
     * If rects is non-null, pageIndexs must be non-null and at least as long, since both are read
     * at the same index.
     */
    public static void updateRectsForUndo(DM_Event event, DM_Page mDMPage, DocView mDocView) {
        List<RectF> rects = (ArrayList<RectF>) event.mUndoItem.mDatas.getValue(8);
        List<Integer> pageIndexs = (ArrayList<Integer>) event.mUndoItem.mDatas.getValue(10);

        List<RectF> rectsNew = new ArrayList<RectF>();
        List<Integer> pageIndexsNew = new ArrayList<Integer>();
        // Entries on page -1, and entries whose page view is null, are skipped. A run of
        // consecutive entries on the same page is unioned into one rect. Example: pages [2, 2, -1,
        // 3] give two rects, one for page 2 and one for page 3. Pages [2, 3, 2] give three rects,
        // because only the last page is compared.
        if (rects != null) {
            int lastPage = -1;
            for (int i = 0; i < rects.size(); i++) {
                if (pageIndexs.get(i) != -1 && lastPage != pageIndexs.get(i)) {
                    PageView pageView = mDocView.getPageView(pageIndexs.get(i));
                    if (pageView != null) {
                        // Converts a copy, so the undo item's own rect stays in page space.
                        RectF rect = new RectF(rects.get(i));
                        pageView.intersects(rect);
                        rectsNew.add(rect);
                        pageIndexsNew.add(pageIndexs.get(i));
                        lastPage = pageIndexs.get(i);
                    }
                } else if (pageIndexs.get(i) != -1 && lastPage == pageIndexs.get(i)) {
                    PageView pageView = mDocView.getPageView(pageIndexs.get(i));
                    if (pageView != null) {
                        RectF rect = new RectF(rects.get(i));
                        pageView.intersects(rect);
                        rectsNew.get(rectsNew.size() - 1).union(rect);
                    }
                }
            }

            for (int i = 0; i < rectsNew.size(); i++) {
                PageView pageView = mDocView.getPageView(pageIndexsNew.get(i));
                RectF rect = rectsNew.get(i);
                if (pageView != null) {
                    // Negative insets grow each rect by 5 on every side before the page view
                    // re-renders it; the callback ignores the result.
                    rect.inset(-5, -5);
                    pageView.renderRectF(rect, true, false, new DM_Event.EventCallback() {

                        @Override
                        public void onEvent(DM_Event event, boolean success, int errorCode, DM_Page page) {

                        }

                    });
                }
            }
        }
    }

    /**
     * Merges rects exactly as updateRectsForUndo does. Before the 5-unit growth, it also widens
     * the area by field type: 4 uses adjustRectForAnnot and 6 uses extendRectRight. dmAnnot must
     * be an FF_Annot.
     */
    public static void updateRectsForUndoWithAnnot(DM_Event event, DM_Page mDMPage, DocView mDocView, DM_Annot dmAnnot) {
        List<RectF> rects = (ArrayList<RectF>) event.mUndoItem.mDatas.getValue(8);
        List<Integer> pageIndexs = (ArrayList<Integer>) event.mUndoItem.mDatas.getValue(10);

        List<RectF> rectsNew = new ArrayList<RectF>();
        List<Integer> pageIndexsNew = new ArrayList<Integer>();
        if (rects != null) {
            int lastPage = -1;
            for (int i = 0; i < rects.size(); i++) {
                if (pageIndexs.get(i) != -1 && lastPage != pageIndexs.get(i)) {
                    PageView pageView = mDocView.getPageView(pageIndexs.get(i));
                    if (pageView != null) {
                        RectF rect = new RectF(rects.get(i));
                        pageView.intersects(rect);
                        rectsNew.add(rect);
                        pageIndexsNew.add(pageIndexs.get(i));
                        lastPage = pageIndexs.get(i);
                    }
                } else if (pageIndexs.get(i) != -1 && lastPage == pageIndexs.get(i)) {
                    PageView pageView = mDocView.getPageView(pageIndexs.get(i));
                    if (pageView != null) {
                        RectF rect = new RectF(rects.get(i));
                        pageView.intersects(rect);
                        rectsNew.get(rectsNew.size() - 1).union(rect);
                    }
                }
            }

            for (int i = 0; i < rectsNew.size(); i++) {
                PageView pageView = mDocView.getPageView(pageIndexsNew.get(i));
                RectF rect = rectsNew.get(i);
                if (pageView != null) {
                	if(((FF_Annot)dmAnnot).getFieldType()==4){
                		adjustRectForAnnot(rect,pageView,dmAnnot);
                	}
                	if(((FF_Annot)dmAnnot).getFieldType()==6){
                		extendRectRight(rect,pageView,dmAnnot);
                	}
                    rect.inset(-5, -5);
                    pageView.renderRectF(rect, true, false, new DM_Event.EventCallback() {

                        @Override
                        public void onEvent(DM_Event event, boolean success, int errorCode, DM_Page page) {

                        }

                    });
                }
            }
        }
    }

    /**
     * Both page calls are relied on to rewrite their argument in place. The result is (x - w, y -
     * h), where w and h are the width and height of the rect from the origin to the mapped point.
     * Example: w = 10 and h = 20 turn (100, 200) into (90, 180).
     */
    public static PointF convertPointToPage(DocView docView, PageView mPageView, float x, float y) {
        PointF point = new PointF(x, y);
        docView.isPointInPage(mPageView.getPageIndex(), point);
        RectF rect = new RectF(0, 0, point.x, point.y);
        docView.isRectInPage(mPageView.getPageIndex(), rect);
        PointF resultPoint = new PointF(x - rect.width(), y - rect.height());
        return resultPoint;
    }

    /**
     * Returns 0 when the host has no activity. Otherwise it is the root view height minus the
     * height of the visible display frame. Example: a root of 1920 with a frame from 72 to 1920
     * gives 1920 - 1848 = 72.
     */
    public static int getTopBarHeight() {
        int topBarHeight = 0;
        if(AppCore.getInstance().getReadModule().getHost().getActivity()==null){
        	return topBarHeight;
        }
        Rect visibleFrame = new Rect();
        AppCore.getInstance().getReadModule().getHost().getContentView().getWindowVisibleDisplayFrame(visibleFrame);
        topBarHeight = AppCore.getInstance().getReadModule().getHost().getContentView().getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top);
        return topBarHeight;
    }

    /**
     * Checks whether a code point is treated as emoji or as a control
     * character (NUL, tab, carriage return) for form text input.
     *
     * @param codePoint the code point to check
     * @return TRUE if this code point is treated as emoji.
     */
    public static boolean isEmojiCodePoint(int codePoint) {
        // Each test returns on its own, so their order does not change the result. The final range
        // test gives the answer for any value that no earlier check matched. Example: 0x1f610 is
        // caught by the 0x1f0cf to 0x1f6b8 range, and 0x41 falls through every check to false.
        if (codePoint == 0) {
            return true;
        }
        if (codePoint == 0x9) {
            return true;
        }
        if (codePoint == 0xa9) {
            return true;
        }
        if (codePoint == 0xae) {
            return true;
        }
        if (codePoint == 0x303d) {
            return true;
        }
        if (codePoint == 0x3030) {
            return true;
        }
        if (codePoint == 0x2b55) {
            return true;
        }
        if (codePoint == 0x2b1c) {
            return true;
        }
        if (codePoint == 0x2b1b) {
            return true;
        }
        if (codePoint == 0x2b50) {
            return true;
        }
        if ((codePoint >= 0x1f0cf) && (codePoint <= 0x1f6b8)) {
            return true;
        }
        if (codePoint == 0xd) {
            return true;
        }
        if (codePoint == 0xde0d) {
            return true;
        }
        if ((codePoint >= 0x2100) && (codePoint <= 0x27ff)) {
            return true;
        }
        if ((codePoint >= 0x2b05) && (codePoint <= 0x2b07)) {
            return true;
        }
        if ((codePoint >= 0x2934) && (codePoint <= 0x2935)) {
            return true;
        }
        if ((codePoint >= 0x203c) && (codePoint <= 0x2049)) {
            return true;
        }
        if ((codePoint >= 0x3297) && (codePoint <= 0x3299)) {
            return true;
        }
        if ((codePoint >= 0x1f600) && (codePoint <= 0x1f64f)) {
            return true;
        }
        return (codePoint >= 0xdc00) && (codePoint <= 0xe678);
    }


}
