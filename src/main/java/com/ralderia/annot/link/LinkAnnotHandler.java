/*
 * Handles taps on link annotations and keeps the link-highlight setting in step with the open
 * document. The constructor reads the flag from the settings and registers a listener. When the
 * flag changes, the listener posts a link-state event and re-renders each visible page that holds
 * a link. onTouchPage posts a follow-link event and acts on the reply in its callback: it scrolls
 * to a page, sends an email, shows a URL or opens a file next to the current document.
 * postLinkState posts the state event on demand.
 */
package com.ralderia.annot.link;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.FileOpenUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotPropertyEditor;
import com.ralderia.doc.model.BaseAnnotHandler;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Event.EventCallback;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.view.propertybar.PropertyBar;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A specific handler for Link annotation.
 * Clicking on a link jumps to its destination.
 */

class LinkAnnotHandler extends BaseAnnotHandler {
    Rect tempRect = new Rect();
    RectF tempRectF = new RectF();

    /**
     * Mirrors the highlight-links setting; it is set in the constructor, changed only by the
     * settings listener, and read by drawOnPage and by both places that post the state event.
     */
    private boolean enabled;

    LinkAnnotHandler() {
        super("Link");
        // The inherited paint gets a blue fill that is mostly transparent, with alpha 0x16 out of
        // 0xff.
        mPaint = new Paint();
        mPaint.setARGB(0x16, 0, 0x7f, 0xff);
        enabled = AppCore.getInstance().getSettings().isHighlightLinks();
        AppCore.getInstance().getSettings().addHighlightLinksListener(new PreferenceSettings.PairChangeListener() {

            @Override
            public void onValueChanged(Object oldValue, Object newValue) {
                Boolean newHighlightLinks = (Boolean) newValue;
                // newValue is unboxed, so the test compares flag values, and a repeated notice
                // with the same value posts nothing and renders nothing.
                if (newHighlightLinks != enabled) {
                    enabled = newHighlightLinks;
                    // With no document open the new flag is still stored, so later reads of
                    // enabled see it, but no event is posted and no page is re-rendered.
                    if (mDocManager.getDocument() == null)
                        return;
                    // The event uses type 202 and carries the flag in mTag as 1 for on and 0 for
                    // off, the same encoding as postLinkState; there is no callback, so the
                    // re-render below does not wait for a result.
                    LA_Event event = new LA_Event();
                    event.mType = 202;
                    event.mTag = enabled ? 1 : 0;
                    mReader.getToolManager().postEvent(2, mType, event, mDocManager.getDocument(), null);
                    // Steps back from the current page while page views exist, to find the first
                    // index of the run of loaded views; with current page 5 and views for 3 to 7,
                    // index stops at 2 and the increment makes it 3.
                    int index = mDocManager.getCurrentPage();
                    while (mDocManager.getPageView(index) != null) {
                        index--;
                    }
                    index++;
                    PageView pv;
                    DM_Page page;
                    // One Rect serves every page; its left and top stay 0, so each render starts
                    // at the page view's origin.
                    Rect rect = new Rect();
                    // re-render every visible page that contains a link
                    while ((pv = mDocManager.getPageView(index)) != null) {
                        // The forward walk runs up to the first index without a page view (8 in
                        // the example) and skips views that are hidden or have no page.
                        if (pv.isVisible()) {
                            page = pv.getPage();
                            if (page != null) {
                                int count = page.getAnnotCount();
                                boolean hasLink = false;
                                // One annotation of this handler's type is enough, so the scan
                                // stops at the first match; pages with no annotations or only
                                // other types are not rendered.
                                for (int i = 0; i < count; i++) {
                                    DM_Annot annot = page.getAnnot(i);
                                    if (annot.getType().equals(mType)) {
                                        hasLink = true;
                                        break;
                                    }
                                }
                                if (hasLink) {
                                    // the whole page is rendered anew: right and bottom are the
                                    // page's width and height. The same Rect is reused for every
                                    // page.
                                    rect.right = pv.getWidth();
                                    rect.bottom = pv.getHeight();
                                    pv.renderRect(rect, true, false, null);
                                }
                            }
                        }
                        index++;
                    }
                }
            }
        });
    }

    /**
     * Follows the tapped link: jumps to a page, opens a URI or opens a local file.
     */
    @Override
    public boolean onTouchPage(final PageView pageView, MotionEvent event,
                               MotionEvent downEvent, int mode, PointF point, DM_Annot annot) {
        // Only mode 100 is handled and consumed by returning true; any other mode returns false so
        // the touch can go elsewhere.
        switch (mode) {
            case 100: {
                DM_Page page = annot.getPage();
                final LA_Event evt = new LA_Event();
                evt.mType = 201;
                // The annotation is cast to LA_Annot, so this path needs that class; the event
                // carries its link type, page index and name.
                evt.mTag = ((LA_Annot) annot).getLinkType();
                evt.mPageIndex = page.getPageIndex();
                evt.mNM = annot.getNM();
                mReader.getToolManager()
                        .postEvent(2, mType, evt,
                                mDocManager.getDocument(), new EventCallback() {

                                    @Override
                                    public void onEvent(DM_Event event,
                                                        boolean success, int eventType, DM_Page page) {
                                        LA_Event linkEvent = (LA_Event) event;
                                        // Only events that report themselves visible are acted on;
                                        // mTag as it comes back picks the action: 1 scrolls, 2
                                        // handles a URI, 3 or 4 opens a file, and any other value
                                        // does nothing.
                                        if (!linkEvent.isVisible())
                                            return;
                                        switch (linkEvent.mTag) {
                                            case 1:
                                                mDocManager.scrollToPage(
                                                        linkEvent.getDestPage(),
                                                        linkEvent.getDestX(),
                                                        linkEvent.getDestY(),
                                                        true);
                                                break;
                                            case 2:
                                                String uri = linkEvent.getDestUri();
                                                // The prefix test lowercases the URI, so "MAILTO:"
                                                // also sends an email; a null URI or any other
                                                // scheme goes to the URL dialog.
                                                if (uri != null && uri.toLowerCase().startsWith("mailto:")) {
                                                    AppUtil.sendEmail(mReader
                                                            .getHost().getActivity(), uri);
                                                } else {
                                                    AppUtil.showUrlDialog(
                                                            mReader.getHost().getActivity(),
                                                            uri);
                                                }
                                                break;
                                            case 3:
                                            case 4:
                                                String fileUri = linkEvent.getDestUri();
                                                String openFilePath = mDocManager
                                                        .getDocument()
                                                        .getFileDescriptor()
                                                        .filePath;
                                                // The destination is resolved against the open
                                                // document's folder; if the path is null or its last
                                                // slash is missing or at index 0, nothing happens,
                                                // not even the alert.
                                                if (null != openFilePath && openFilePath.lastIndexOf("/") > 0) {

                                                    String baseDir = openFilePath.substring(0,
                                                            openFilePath.lastIndexOf("/") + 1);
                                                    // With the document at /sdcard/docs/a.pdf and a file
                                                    // URI of sub/b.pdf, baseDir is /sdcard/docs/ and the
                                                    // file opened is /sdcard/docs/sub/b.pdf.
                                                    openFilePath = baseDir + fileUri;
                                                    File openfile = new File(openFilePath);
                                                    // The file must exist, must not be a directory, and
                                                    // must resolve inside baseDir; a URI such as
                                                    // ../x.pdf that leaves the folder, or a missing
                                                    // file, shows the alert instead.
                                                    if (openfile.exists() && openfile.isFile()
                                                            && isInsideFolder(new File(baseDir), openfile)) {
                                                        // The last four characters are compared, and
                                                        // ".ppdf" (five characters) is checked on its own.
                                                        // Matching documents open in this reader; anything
                                                        // else goes to an external app.
                                                        if (openFilePath.length() > 4) {
                                                            String suffix = openFilePath
                                                                    .substring(openFilePath
                                                                            .length() - 4);
                                                            if (suffix.equalsIgnoreCase(".pdf")
                                                                    || openFilePath.toLowerCase().endsWith(".ppdf") || suffix.equalsIgnoreCase(".ofd")) {
                                                                mReader.openDocument(openFilePath);
                                                                // Returning here keeps a matching document from also
                                                                // being passed to FileOpenUtil.
                                                                return;
                                                            }
                                                        }
                                                        FileOpenUtil.openFile(
                                                                mReader.getHost().getActivity(),
                                                                openFilePath);
                                                    } else {
                                                        AppUtil.showAlertDialog(
                                                                mReader.getHost().getActivity(),
                                                                AppResource
                                                                        .getAppStringRes(
                                                                                "annot_link_alert_title",
                                                                                R.string.annot_link_alert_title),
                                                                AppResource
                                                                        .getAppStringRes(
                                                                                "annot_link_alert_prompt",
                                                                                R.string.annot_link_alert_prompt),
                                                                1, null);
                                                    }
                                                }
                                                break;
                                            default:
                                        }
                                    }
                                });
                // The touch is consumed as soon as the event is posted; the outcome arrives later
                // in the callback.
                return true;
            }
        }
        return false;
    }

    ;

    @Override
    protected void showPropertyBar(long mask) {
    }

    ;

    @Override
    protected ArrayList<Path> createPaths(PageView pv, DM_Annot annot) {
        // No paths are created for a link, and the transform, property bar, editor and mask hooks
        // below are empty or return null or 0.
        return null;
    }

    ;

    @Override
    protected void transformPaths(PageView pv, DM_Annot annot, Matrix matrix) {

    }

    ;

    @Override
    public void onAnnotAction(DM_Annot annot, boolean nowait, boolean inSelf,
                              EventCallback callback, AppParams values) {
    }

    ;

    @Override
    protected void fillPropertyBar(PropertyBar propertyBar) {
    }

    ;

    @Override
    public boolean isAnnotSupported(DM_Annot annot) {
        // Accepts any annotation passed to it, whatever its type.
        return true;
    }

    ;

    @Override
    protected AnnotPropertyEditor getPropertyListener() {
        return null;
    }

    @Override
    public void drawOnView(DocView docView, Canvas canvas) {

    }

    @Override
    public void drawOnPage(PageView pageview, Canvas canvas, DM_Annot annot) {
        if (!enabled) {
            return;
        }
    }

    @Override
    public void setAnnotVisible(DM_Annot annot, boolean visible) {

    }

    ;

    @Override
    protected void restoreAnnotView() {

    }

    ;

    @Override
    protected void invalidateView() {

    }

    ;

    @Override
    protected void endAnnotEdit() {

    }

    @Override
    protected long getPropertyMask() {
        return 0;
    }

    ;

    @Override
    protected void hidePropertyBar() {
    }

    /**
     * Posts the same type-202 state event as the settings listener, but does not re-render pages;
     * LinkModule calls it after a page range is inserted.
     */
    public void postLinkState() {
        LA_Event event = new LA_Event();
        event.mType = 202;
        event.mTag = enabled ? 1 : 0;
        mReader.getToolManager().postEvent(2, mType, event, mDocManager.getDocument(), null);
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; the appended separator
     * keeps a base of /docs from matching /docs2/x.pdf, and any IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    ;

    ;
}
