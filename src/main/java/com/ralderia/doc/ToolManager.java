/*
 * Contract for the registry that owns the current tool, looks up annotation handlers and view
 * tools, and sends DM_Event work to the document engine. Tools, annot handlers and view tools are
 * each looked up by name. At most one tool is active, and in ToolManagerImpl the current annot
 * handler comes from the document's current annotation. The four dispatch calls differ only in
 * which engine call runs the event. ToolManagerFactory picks ToolManagerImpl. The large default
 * section is other names for these same calls, plus a few that reach the app host and event
 * manager through AppCore.
 */
package com.ralderia.doc;

import com.ralderia.app.AppCore;
import com.ralderia.app.event.DocChangeListener;
import com.ralderia.doc.impl.ToolManagerImpl;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.read.ReaderCore;

public interface ToolManager {

    class ToolManagerFactory {
        /**
         * Each call builds a new ToolManagerImpl with its own empty registries.
         */
        public static ToolManager create(ReaderCore read) {
            return new ToolManagerImpl(read);
        }
    }

    /**
     * ToolManagerImpl keys tools by getName, so a second tool with the same name replaces the
     * first; annot handlers and view tools work the same way.
     */
    void addTool(Tool tool);

    void removeTool(Tool tool);

    Tool getTool(String name);

    /**
     * Passing null turns the current tool off; in ToolManagerImpl this also moves read mode 6 to
     * 4.
     */
    void activateTool(Tool tool);

    Tool getActiveTool();


    void addAnnotHandler(AnnotHandler handler);

    void removeAnnotHandler(AnnotHandler handler);

    AnnotHandler getAnnotHandler(String name);

    /**
     * Only records a name. The order of these calls sets the order in which
     * ToolManagerImpl.onTouchPage tries handlers, and a name added twice is tried twice.
     */
    void registerHandlerName(String key);

    /**
     * Returns null when no annotation is current, even if handlers are registered.
     */
    AnnotHandler getCurrentAnnotHandler();

    void addViewTool(ViewTool tool);

    void removeViewTool(ViewTool tool);

    ViewTool findViewTool(String name);

    /**
     * Setting the view tool does not register it by name, but ToolManagerImpl.findViewTool still
     * finds it as a fallback.
     */
    void setViewTool(ViewTool tool);

    ViewTool getViewTool();

    /**
     * ToolManagerImpl sends this to DocumentEngine.handleEvent, dispatchDeferredEvent to postEvent
     * and dispatchFinalEvent to handleEventWithCallback; dispatchEventConditional picks deferred
     * or direct by its boolean.
     */
    void dispatchEvent(int type, String path, DM_Event evt, DM_Document doc, DM_Event.EventCallback callback);

    void dispatchDeferredEvent(int type, String path, DM_Event evt,
                               DM_Document doc, DM_Event.EventCallback callback);

    void dispatchEventConditional(int type, String path, DM_Event evt, DM_Document doc, boolean async, DM_Event.EventCallback callback);

    void dispatchFinalEvent(int type, String path, DM_Event evt, DM_Document doc, DM_Event.EventCallback callback);

    // the same calls under the names callers use
    default Tool getCurrentTool() { return getActiveTool(); }
    default Tool getCurrentToolHandler() { return getActiveTool(); }
    default Tool getLastTool() { return getActiveTool(); }
    default void setCurrentTool(Tool tool) { activateTool(tool); }
    default void setActiveTool(Tool tool) { activateTool(tool); }
    default void setTool(Tool tool) { activateTool(tool); }
    default void setCurrentToolHandler(Tool tool) { activateTool(tool); }
    default Tool findTool(String name) { return getTool(name); }
    default Tool getToolByName(String name) { return getTool(name); }
    default Tool getToolHandler(String name) { return getTool(name); }
    default Tool findModule(String name) { return getTool(name); }
    default void registerTool(Tool tool) { addTool(tool); }
    default void registerToolHandler(Tool tool) { addTool(tool); }
    default void addToolHandler(Tool tool) { addTool(tool); }
    default void registerEventHandler(Tool tool) { addTool(tool); }
    default void unregisterTool(Tool tool) { removeTool(tool); }
    default void unregisterToolHandler(Tool tool) { removeTool(tool); }
    default void unregisterEventHandler(Tool tool) { removeTool(tool); }
    default AnnotHandler getActiveAnnotHandler() { return getCurrentAnnotHandler(); }
    default AnnotHandler getCurrentHandler() { return getCurrentAnnotHandler(); }
    default void registerAnnotHandler(AnnotHandler handler) { addAnnotHandler(handler); }
    default void unregisterAnnotHandler(AnnotHandler handler) { removeAnnotHandler(handler); }
    default void setCurrentHandlerName(String name) { registerHandlerName(name); }
    /**
     * The security, DRM and plugin names all reach the view tool registry.
     */
    default ViewTool getSecurityHandler(String name) { return findViewTool(name); }
    default void registerSecurityHandler(ViewTool tool) { addViewTool(tool); }
    default void unregisterSecurityHandler(ViewTool tool) { removeViewTool(tool); }
    default void registerDrmHandler(ViewTool tool) { addViewTool(tool); }
    default void unregisterDrmHandler(ViewTool tool) { removeViewTool(tool); }
    default void addPlugin(ViewTool tool) { addViewTool(tool); }
    default void removePlugin(ViewTool tool) { removeViewTool(tool); }
    /**
     * Where a boolean is given, it is the deferred flag of dispatchEventConditional: true goes
     * through dispatchDeferredEvent and false through dispatchEvent.
     */
    default void postEvent(int type, String path, DM_Event evt, DM_Document doc, DM_Event.EventCallback callback) { dispatchEvent(type, path, evt, doc, callback); }
    default void postEvent(int type, String path, DM_Event evt, DM_Document doc, boolean deferred, DM_Event.EventCallback callback) { dispatchEventConditional(type, path, evt, doc, deferred, callback); }
    default void sendEvent(int type, String path, DM_Event evt, DM_Document doc, DM_Event.EventCallback callback) { dispatchEvent(type, path, evt, doc, callback); }
    default void sendEvent(int type, String path, DM_Event evt, DM_Document doc, boolean deferred, DM_Event.EventCallback callback) { dispatchEventConditional(type, path, evt, doc, deferred, callback); }
    default void handleEvent(int type, String path, DM_Event evt, DM_Document doc, DM_Event.EventCallback callback) { dispatchEvent(type, path, evt, doc, callback); }
    default void executeEvent(int type, String path, DM_Event evt, DM_Document doc, DM_Event.EventCallback callback) { dispatchEvent(type, path, evt, doc, callback); }
    default void executeEvent(int type, String path, DM_Event evt, DM_Document doc, boolean deferred, DM_Event.EventCallback callback) { dispatchEventConditional(type, path, evt, doc, deferred, callback); }
    default void addAnnot(int type, String path, DM_Event evt, DM_Document doc, DM_Event.EventCallback callback) { dispatchEvent(type, path, evt, doc, callback); }
    default void addAnnot(int type, String path, DM_Event evt, DM_Document doc, boolean deferred, DM_Event.EventCallback callback) { dispatchEventConditional(type, path, evt, doc, deferred, callback); }
    default void startTool(int type, String path, DM_Event evt, DM_Document doc, DM_Event.EventCallback callback) { dispatchEvent(type, path, evt, doc, callback); }
    /**
     * Passes its callback on like every other dispatchEvent alias.
     */
    default void postEventWithoutCallback(int type, String path, DM_Event evt, DM_Document doc, DM_Event.EventCallback callback) { dispatchEvent(type, path, evt, doc, callback); }
    /**
     * Both Sync names go to dispatchDeferredEvent, which ToolManagerImpl sends to
     * DocumentEngine.postEvent.
     */
    default void executeEventSync(int type, String path, DM_Event evt, DM_Document doc, DM_Event.EventCallback callback) { dispatchDeferredEvent(type, path, evt, doc, callback); }
    default void dispatchEventSync(int type, String path, DM_Event evt, DM_Document doc, DM_Event.EventCallback callback) { dispatchDeferredEvent(type, path, evt, doc, callback); }
    default void addEvent(int type, String path, DM_Event evt, DM_Document doc, DM_Event.EventCallback callback) { dispatchEvent(type, path, evt, doc, callback); }
    default void dispatchHandlerEvent(int type, String path, DM_Event evt, DM_Document doc, DM_Event.EventCallback callback) { dispatchEvent(type, path, evt, doc, callback); }
    default void executeAnnotEvent(int type, String path, DM_Event evt, DM_Document doc, boolean deferred, DM_Event.EventCallback callback) { dispatchEventConditional(type, path, evt, doc, deferred, callback); }
    default void addDocEventHandler(Tool tool) { addTool(tool); }
    default void removeDocEventHandler(Tool tool) { removeTool(tool); }
    /**
     * This alias is the only route in this interface to dispatchFinalEvent.
     */
    default void postEventForOOM(int type, String path, DM_Event evt, DM_Document doc, DM_Event.EventCallback callback) { dispatchFinalEvent(type, path, evt, doc, callback); }

    // registering tools and handlers, under the names of listeners
    default Tool getDocument() { return getActiveTool(); }
    default Tool getTool() { return getActiveTool(); }
    default AnnotHandler getViewState() { return getCurrentAnnotHandler(); }
    /**
     * Reaches the property bar of the app host through AppCore, not through this manager.
     */
    default PropertyBar getPropertyBar() { return AppCore.getInstance().getReadModule().getHost().getPropertyBar(); }
    /**
     * These overloads are chosen by the static type of the argument: a ViewTool goes to
     * addViewTool, an AnnotHandler to the annot handler calls and a Tool to the tool calls. A call
     * with a bare null does not compile, because more than one overload fits.
     */
    default void addTool(ViewTool tool) { addViewTool(tool); }
    default void addDocumentListener(AnnotHandler handler) { addAnnotHandler(handler); }
    default void removeDocumentListener(AnnotHandler handler) { removeAnnotHandler(handler); }
    default void addTouchListener(AnnotHandler handler) { addAnnotHandler(handler); }
    default void removeTouchListener(AnnotHandler handler) { removeAnnotHandler(handler); }
    default void addPageListener(AnnotHandler handler) { addAnnotHandler(handler); }
    default void removePageListener(AnnotHandler handler) { removeAnnotHandler(handler); }
    default void addPageListener(Tool tool) { addTool(tool); }
    default void removePageListener(Tool tool) { removeTool(tool); }
    default void addDrawListener(Tool tool) { addTool(tool); }
    default void removeDrawListener(Tool tool) { removeTool(tool); }
    /**
     * Overloads the abstract dispatchEvent with a deferred flag and routes it to
     * dispatchEventConditional.
     */
    default void dispatchEvent(int type, String path, DM_Event evt, DM_Document doc, boolean deferred, DM_Event.EventCallback callback) { dispatchEventConditional(type, path, evt, doc, deferred, callback); }
    /**
     * Change listeners are kept by the app-wide event manager, not by this manager, so removing a
     * tool does not unregister them.
     */
    default void registerToolHandlerChangeListener(DocChangeListener l) { AppCore.getInstance().getEventManager().registerDocChangeListener(l); }
    default void unregisterToolHandlerChangeListener(DocChangeListener l) { AppCore.getInstance().getEventManager().unregisterDocChangeListener(l); }
}
