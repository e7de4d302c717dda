package com.ralderia.annot.link;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.doc.model.DM_Document;

/**
 * A module that handles features of LINK.
 * <p>
 * <STRONG>The module mainly contains the following components.</STRONG><br>
 * <TABLE>
 * <TR>
 * <TD>{@link LinkAnnotHandler}</TD>
 * <TD>Implements the handler of link annotation.</TD>
 * </TR>
 * </TABLE>
 */
public class LinkModule implements AppModule {
    /**
     * Created in loadModule; the listener below assumes it exists, so it must not fire before
     * loading.
     */
    private LinkAnnotHandler annotHandler;

    @Override
    public boolean loadModule() {
        annotHandler = new LinkAnnotHandler();
        // The handler is registered both as a document listener and as the source of link state.
        // unloadModule removes both, in matching pairs.
        AppCore.getInstance().getReadModule().getToolManager().addDocumentListener(annotHandler);
        AppCore.getInstance().getEventManager().addDocListener(documentListener);
        return true;
    }

    @Override
    public boolean unloadModule() {
        AppCore.getInstance().getReadModule().getToolManager().removeDocumentListener(annotHandler);
        AppCore.getInstance().getEventManager().removeDocListener(documentListener);
        return true;
    }

    @Override
    public String getName() {
        return "LinkModule";
    }

    DocListenerAdapter documentListener = new DocListenerAdapter() {
        @Override
        public void onPageRangeInserted(DM_Document document, int format,
                      int serror) {
            annotHandler.postLinkState();

        }
    };
}
