/*
 * Creates screen-type media annotations from a file path and writes the cover images they point
 * at. addAnnot builds the annotation from the file's name, size, extension and modification time,
 * then posts an add event to the tool manager. Its callback adds the annotation to the page, marks
 * the document modified and re-renders the area before the caller's callback runs. The Tool
 * methods do nothing or return fixed values, so touches are never consumed.
 */
package com.ralderia.annot.multimedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.view.MotionEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.UuidUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Event.EventCallback;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MultiMediaTool implements Tool {

    protected String displayName;
    protected ArrayList<Integer> displayIcons = new ArrayList<Integer>();

    /**
     * Gives fourteen digits from year to second, a dot and a zone offset such as +0800; addAnnot
     * puts "D:" in front.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.Z");
    private final String audioCoverPath;
    private final String videoCoverPath;

    public MultiMediaTool() {
        audioCoverPath = "/MM_Audio_Cover.png";
        videoCoverPath = "/MM_Video_Cover.png";
        // The audio cover is rewritten to the same cache file on every construction and again for
        // each audio annotation.
        writeCoverBitmap(AppCore.getInstance().getStorageHelper().getCacheDir() + "/MM_Audio_Cover.png");
    }


    /**
     * Saves the decoded drawable as PNG, for which quality 100 has no effect because PNG is
     * lossless; a failure is only logged.
     */
    private void writeCoverBitmap(String path){
        File file = new File(path);
        Bitmap bmp = BitmapFactory.decodeResource(AppCore.getInstance().getAppContext().getResources(), R.drawable._60500_record_b);
        try {
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.debug("suyu", "exception create icon file");
        }
    }

    //================implements Tool================
    @Override
    public int handleEventFromJni(int state, AppParams values, AppParams results) {
        return 0;
    }

    @Override
    public int correspondingReadState() {
        return 0;
    }

    @Override
    public void onActivate() {
    }

    @Override
    public void onDeactivate() {
    }

    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent event, MotionEvent downEvent, int mode, PointF point) {
        return false;
    }

    @Override
    public boolean onTouchEvent(DocView docView, MotionEvent event, MotionEvent downEvent, int mode, PointF point) {
        return false;
    }

    @Override
    public String getName() {
        return "MultiMediaTool";
    }

    /**
     * Nothing in this class assigns displayName, and displayIcons starts empty.
     */
    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return displayIcons;
    }

    @Override
    public void onDraw(DocView view, Canvas canvas) {
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas) {

    }

    /**
     * With no rectangle, the callback runs at once with success true and no render. Otherwise a
     * copy goes to pageView.intersects, leaving the caller's rectangle unchanged, and roundOut
     * widens it, e.g. 10.2, 5.7, 20.1, 30.9 becomes 10, 5, 21, 31.
     */
    private void renderRegion(PageView pageView, RectF rectf, final EventCallback callback) {
        if (rectf == null) {
            if (null != callback)
                callback.onEvent(null, true, 0, null);
            return;
        }
        RectF clipRectF = new RectF();
        clipRectF.set(rectf);
        pageView.intersects(clipRectF);

        Rect renderRect = new Rect();
        clipRectF.roundOut(renderRect);

        pageView.renderRect(renderRect, true, false, new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean success, int what, DM_Page page) {
                // The callback runs only when the render reports a page, which is retained around
                // the call.
                if (page == null)
                    return;
                page.retain();
                if (null != callback)
                    callback.onEvent(event, success, what, page);
                page.release();
            }
        });
    }

    public void addAnnot(PageView pageView, RectF rectf, String path, final EventCallback callback) {
        DM_Page page = pageView.getPage();
        page.retain();


        File mfile = new File(path);
        final String imagePath = createCover(path);

        final RectF rectF = rectf;
        AppLog.debug("suyu", "add annot , Rectf: " + rectF.toString());
        pageView.invalidateRect(rectF);

        // The annotation gets the given rectangle, a fresh UUID as its name, the file's name as
        // both contents and file name, and its byte length narrowed to int.
        final MM_Annot annot = new MM_Annot(page, "Screen", new DM_RectF(rectF.left, rectF.top, rectF.right, rectF.bottom), 0);
        annot.setNM(UuidUtil.randomUuid(null));//uid
        annot.setContents(mfile.getName());//filename
        annot.setPath(path);
        annot.setFileName(mfile.getName());
        annot.setCoverPath(imagePath);
        String extensionName = AppFileUtil.getFileExtension(mfile.getPath());
        annot.setExtensionName(extensionName);
        annot.setFileSize((int) mfile.length());


        Calendar calendar = Calendar.getInstance();
        long lastModify = mfile.lastModified();
        calendar.setTimeInMillis(lastModify);
        // Uses the file's last-modified time in milliseconds; File.lastModified gives 0 for a
        // missing file.
        annot.setModification("D:" + dateFormat.format(lastModify));


        final MM_AddUndoItem undoItem = new MM_AddUndoItem();
        undoItem.setCurrentValue(annot);
        undoItem.mPath = annot.getPath();
        undoItem.mFileName = annot.getFileName();
        undoItem.mCoverPath = annot.getCoverPath();
        undoItem.mExtension = annot.getExtensionName();
        MM_AddEvent event = new MM_AddEvent(undoItem);
        final DM_Document document = AppCore.getInstance().getReadModule().getReaderView().getDocument();
        AppCore.getInstance().getReadModule().getToolManager()
                .postEvent(2, "Screen", event, document, new EventCallback() {
                    @Override
                    public void onEvent(DM_Event event, boolean success, int what, DM_Page page) {
                        page.retain();
                        // On failure nothing is added and the caller's callback never runs; it is
                        // also skipped when no page view exists for the undo item's page index.
                        if (success) {
                            page.addedAnnot(annot, null);
                            document.setModified(true);
                            PageView curPageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(undoItem.mPageIndex);
                            if (null != curPageView) {
                                renderRegion(curPageView, rectF, callback);
                            }
                        }
                        page.release();
                    }
                });
        page.release();
    }

    private String createCover(String path) {
        String imagePath;
        // Audio files reuse the bundled cover. Any other file is treated as video, and a
        // representative frame is saved over the single video cover file, so every video
        // annotation shares that path.
        if (AppFileUtil.isSupportedAudioFile(AppFileUtil.getFileExtension(path))) {
            imagePath = AppCore.getInstance().getStorageHelper().getCacheDir() + "/MM_Audio_Cover.png";
            writeCoverBitmap(imagePath);
        } else {
            imagePath = AppCore.getInstance().getStorageHelper().getCacheDir() + "/MM_Video_Cover.png";
            File file = new File(imagePath);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            Bitmap bitmap = retriever.getFrameAtTime();
            try {
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return imagePath;
    }
}
