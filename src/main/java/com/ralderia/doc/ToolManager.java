package com.ralderia.doc;

import com.ralderia.doc.impl.ToolManagerImpl;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.read.ReaderCore;

/**
 * Keeps tools, annotation handlers and view tools, each keyed by getName, so adding a second one
 * with the same name replaces the first.
 */
public interface ToolManager {

    class ToolManagerFactory {
        public static ToolManager create(ReaderCore read) {
            return new ToolManagerImpl(read);
        }
    }

    void addTool(Tool tool);

    void removeTool(Tool tool);

    Tool getTool(String name);

    void activateTool(Tool tool);

    Tool getActiveTool();


    void addAnnotHandler(AnnotHandler handler);

    void removeAnnotHandler(AnnotHandler handler);

    /**
     * Exact-name lookup; returns null when nothing is registered under name.
     */
    AnnotHandler getAnnotHandler2(String name);

    /**
     * Names are tried in this order when a page touch is offered to handlers; duplicates are kept.
     */
    void registerHandlerName(String key);

    AnnotHandler getCurrentAnnotHandler();

    void addViewTool(ViewTool tool);

    void removeViewTool(ViewTool tool);

    ViewTool findViewTool(String name);

    void setViewTool(ViewTool tool);

    ViewTool getViewTool();

    void dispatchEvent(int type, String path, DM_Event evt, DM_Document doc, DM_Event.EventCallback callback);

    void dispatchDeferredEvent(int type, String path, DM_Event evt,
                               DM_Document doc, DM_Event.EventCallback callback);

    /**
     * When async is true the event is posted for later, otherwise it is handled straight away.
     */
    void dispatchEventConditional(int type, String path, DM_Event evt, DM_Document doc, boolean async, DM_Event.EventCallback callback);

    void dispatchFinalEvent(int type, String path, DM_Event evt, DM_Document doc, DM_Event.EventCallback callback);
}
