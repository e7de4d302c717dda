/*
 * Connects multimedia annotation support to the app. loadModule creates the audio annotation
 * handler and the multimedia tool, makes the tool the handler's listener, and registers the
 * document listener and the handler. unloadModule removes those registrations and unregisters the
 * handler's receiver. loadModule must run before addMediaAnnot or refresh, since their fields are
 * null until then.
 */
package com.ralderia.annot.multimedia;

import android.content.Context;
import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event.EventCallback;
import com.ralderia.read.ReaderCore;

public class MultiMediaModule implements AppModule {
    protected ReaderCore viewManager;
    private AudioAnnotHandler annotManager;
    private MultiMediaTool tool;

    private Context context;

    @Override
    public boolean loadModule() {
        context = AppCore.getInstance().getAppContext();
        viewManager = AppCore.getInstance().getReadModule();
        annotManager = new AudioAnnotHandler();
        tool = new MultiMediaTool();
        annotManager.setListener(tool);
        AppCore.getInstance().getEventManager().addDocListener(documentListener);
        viewManager.getToolManager().addDocumentListener(annotManager);
        return true;
    }

    @Override
    public boolean unloadModule() {
        AppCore.getInstance().getEventManager().removeDocListener(documentListener);
        annotManager.unregisterReceiver();
        viewManager.getToolManager().removeDocumentListener(annotManager);
        return true;
    }

    /**
     * Only page-range insertion acts, by clearing the handler's temporary directory; the other
     * callbacks are empty.
     */
    private DocListener documentListener = new DocListenerAdapter() {

        @Override
        public void onDocOpened(DocumentSettings documentSettings) {
        }

        @Override
        public void onDocLoaded(DM_Document document) {
        }

        @Override
        public void onPageRangeInserted(DM_Document document, int pageStart, int pageEnd) {
            annotManager.clearTmpDir();
        }

        @Override
        public void onPageRangeRemoved(DM_Document document, int pageStart, int pageEnd) {

        }

    };

    /**
     * Delegates to the tool, which calls callback only after re-rendering the new annotation's
     * area.
     */
    public void addMediaAnnot(PageView pageView, RectF rectf, String path, EventCallback callback) {
        tool.addAnnot(pageView, rectf, path, callback);
    }

    /**
     * Only hides the handler's player.
     */
    public void refresh() {
        annotManager.hidePlayer();
    }

    @Override
    public String getName() {
        return "MultiMeidaModule";
    }


}
