/*
 * Routes the reader's tools, annotation handlers and view tools. Each sits in a name-keyed map;
 * one tool can be active and one view tool can be current. Touches go through a fixed chain: the
 * active tool alone, or else the current annotation or page, the registered handlers and finally
 * the tool named TextSelectTool. Drawing calls every tool and handler. activateTool ties the
 * active tool to the reader's read mode and to app events, and the dispatch calls pass DM_Event
 * work straight to the DocumentEngine singleton.
 */
package com.ralderia.doc.impl;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.doc.AnnotHandler;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.ToolManager;
import com.ralderia.doc.ViewTool;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.module.jscore.DrmViewFilter;
import com.ralderia.read.ReaderCore;
import com.ralderia.doc.task.DocumentEngine;

import java.util.ArrayList;
import java.util.HashMap;

public class ToolManagerImpl implements ToolManager {
    protected ReaderCore reader;
    protected DocumentEngine loader;
    /**
     * Keyed by getName: adding a second entry with the same name replaces the first, and remove
     * also works by name.
     */
    protected HashMap<String, Tool> tools;
    protected Tool activeTool; // can be null
    protected HashMap<String, AnnotHandler> annotHandlers;
    protected HashMap<String, ViewTool> viewTools;
    protected ViewTool currentViewTool; // can be null
    /**
     * Order in which onTouchPage tries handlers; names may repeat and need not have a handler
     * added.
     */
    protected ArrayList<String> handlerNames = new ArrayList<String>();

    public ToolManagerImpl(ReaderCore read) {
        this.reader = read;
        this.loader = DocumentEngine.getInstance();
        tools = new HashMap<String, Tool>(8);
        annotHandlers = new HashMap<String, AnnotHandler>(8);
        viewTools = new HashMap<String, ViewTool>(8);
    }

    @Override
    public void addTool(Tool tool) {
        tools.put(tool.getName(), tool);
    }

    @Override
    public void removeTool(Tool tool) {
        tools.remove(tool.getName());
    }

    @Override
    public Tool getTool(String toolName) {
        return tools.get(toolName);
    }

    @Override
    public void activateTool(Tool tool) {
        DM_Document doc = AppCore.getInstance().getReadModule()
                .getReaderView().getDocument();

        // Nothing changes when no document is open, canAddAnnot is false, or the tool is already
        // active. This also covers turning off when no tool is active, since null == null.
        if (doc == null || !doc.canAddAnnot() || (activeTool == tool)) {
            return;
        }

        if (tool != null) {
            // The author name is requested only when a tool is being turned on.
            AnnotationUtil.requestAuthorName(
                    AppCore.getInstance().getReadModule().getHost().getContext(),
                    reader.getReaderView().getDocument(), null);
        }

        Tool oldTool = activeTool;

        // onDeactivate on the old tool always runs before the new tool is stored and gets
        // onActivate.
        if (activeTool != null) {
            activeTool.onDeactivate();
        }

        // A current annotation is dropped only when a tool is being turned on; turning tools off
        // leaves it.
        if (tool != null && doc.getCurrentAnnot() != null) {
            doc.setCurrentAnnot(null, true);
        }
        activeTool = tool;

        if (activeTool != null) {
            activeTool.onActivate();
        }

        if (activeTool != null) {
            // A positive correspondingReadState becomes the read mode, and 0 or less gives mode 6.
            // Turning the tool off moves mode 6 to 4 and leaves any other mode as it is. For
            // example, a tool returning 0 sets 6, and clearing it afterwards sets 4.
            if (activeTool.correspondingReadState() > 0) {
                int newMode = activeTool.correspondingReadState();
                AppCore.getInstance().getReadModule().setReadMode(newMode);
            } else {
                AppCore.getInstance().getReadModule().setReadMode(6);
            }
        } else if (reader.getReadMode() == 6) {
            AppCore.getInstance().getReadModule().setReadMode(4);
        }

        AppCore.getInstance().getEventManager().onToolChanged(oldTool, activeTool);

        // Only switching from a tool to none closes the bottom popups; every other change,
        // including switching between tools, refreshes through the event manager.
        if (oldTool != null && activeTool == null) {
            reader.getHost().dismissBottomPopups();
        } else {
            AppCore.getInstance().getEventManager().refresh();
        }
    }

    @Override
    public Tool getActiveTool() {
        return activeTool;
    }

    @Override
    public void addAnnotHandler(AnnotHandler handler) {
        annotHandlers.put(handler.getName(), handler);
    }

    @Override
    public void removeAnnotHandler(AnnotHandler handler) {
        annotHandlers.remove(handler.getName());
    }

    @Override
    public AnnotHandler getAnnotHandler(String name) {
        return annotHandlers.get(name);
    }

    @Override
    public AnnotHandler getCurrentAnnotHandler() {
        // The handler comes from the reader view's current annotation, not from the annotHandlers
        // map.
        DM_Document doc = AppCore.getInstance().getReadModule().getReaderView().getDocument();
        if (doc != null && doc.getCurrentAnnot() != null) {
            return doc.getCurrentAnnot().getAnnotHandler();
        }
        return null;
    }

    @Override
    public void registerHandlerName(String key) {
        handlerNames.add(key);
    }

    @Override
    public void addViewTool(ViewTool viewTool) {
        viewTools.put(viewTool.getName(), viewTool);
    }

    @Override
    public void removeViewTool(ViewTool viewTool) {
        viewTools.remove(viewTool.getName());
    }

    @Override
    public ViewTool findViewTool(String name) {
        // The map is checked first; a view tool set only through setViewTool is still found when
        // its name matches.
        ViewTool tool = viewTools.get(name);
        if (tool != null)
            return tool;
        if (currentViewTool != null && currentViewTool.getName().equals(name))
            return currentViewTool;
        return null;
    }

    @Override
    public void setViewTool(ViewTool viewTool) {
        currentViewTool = viewTool;
    }

    @Override
    public ViewTool getViewTool() {
        return currentViewTool;
    }

    @Override
    public void dispatchEvent(int eventCategory, String eventPoint, DM_Event evt, DM_Document doc, DM_Event.EventCallback callback) {
        loader.handleEvent(eventCategory, eventPoint, evt, doc, callback);
    }

    @Override
    public void dispatchDeferredEvent(int eventCategory, String eventPoint, DM_Event evt, DM_Document doc, DM_Event.EventCallback callback) {
        loader.postEvent(eventCategory, eventPoint, evt, doc, callback);
    }

    @Override
    public void dispatchEventConditional(int eventCategory, String eventPoint, DM_Event evt, DM_Document doc, boolean deferred, DM_Event.EventCallback callback) {
        if (deferred) {
            dispatchDeferredEvent(eventCategory, eventPoint, evt, doc, callback);
        } else {
            dispatchEvent(eventCategory, eventPoint, evt, doc, callback);
        }
    }

    @Override
    public void dispatchFinalEvent(final int eventCategory, String eventPoint, DM_Event evt, DM_Document doc,
                                   DM_Event.EventCallback callback) {
        loader.handleEventWithCallback(eventCategory, eventPoint, evt, doc, callback);
    }

    // target: 1 = tool, 2 = annot handler, 3 = view tool
    public int dispatchJniEvent(int target, String targetName, int evtType, AppParams in, AppParams out) {
        // Each case returns the target's own result when the name is found; an unknown target or
        // an unregistered name falls through to the end and gives 10.
        switch (target) {
            case 1: {
                Tool tool = getTool(targetName);
                if (tool != null) {
                    return tool.handleEventFromJni(evtType, in, out);
                }
            }
            break;
            case 2: {
                AnnotHandler handler = getAnnotHandler(targetName);
                if (handler != null) {
                    return handler.handleEvent(evtType, in, out);
                }
            }
            break;
            case 3: {
                ViewTool tool = findViewTool(targetName);
                if (tool != null) {
                    return tool.handleEvent(evtType, in, out);
                }
            }
            break;
            default:
                break;
        }
        return 10;
    }

    public boolean onTouchView(DocView docView, MotionEvent event, MotionEvent downEvent,
                               int pageIndex, PointF pageXY) {
        DM_Document doc = docView.getDocument();
        // Layout mode 3 turns off all tool touch handling in this view.
        if (docView.getViewState().layoutMode == 3) {
            return false;
        }

        // Events with more than one pointer are declined.
        if (event.getPointerCount() > 1) {
            return false;
        }

        if (activeTool != null) {
            // An active tool gets the event alone: its result is returned as it is, and when it
            // declines, the annotation and text selection stages are not tried.
            if (activeTool.onTouchEvent(docView, event, downEvent, pageIndex, pageXY)) {
                return true;
            }
            return false;
        }

        // A view with no document skips the annotation handler stage.
        if (doc != null && doc.getCurrentAnnot() != null) {
            AnnotHandler handler = doc.getCurrentAnnot().getAnnotHandler();
            if (handler != null) {
                if (handler.onTouchView(docView, event, downEvent, pageIndex, pageXY)) {
                    return true;
                }
            }
        }

        // Text selection is the last stage, and its answer is final.
        Tool textSelTool = getTool("TextSelectTool");
        if (textSelTool != null) {
            return textSelTool.onTouchEvent(docView, event, downEvent, pageIndex, pageXY);
        }

        return false;
    }

    public boolean onTouchPage(PageView pageView, MotionEvent event, MotionEvent downEvent,
                               int pageIndex, PointF pageXY) {
        // The layout mode is read from the app's reader view, not from pageView, and this method
        // has no pointer count check.
        if (AppCore.getInstance().getReadModule().getReaderView().getViewState().layoutMode == 3) {
            return false;
        }

        if (pageView == null || pageView.getPage() == null) {
            return false;
        }

        if (activeTool != null) {
            if (activeTool.onTouchEvent(pageView, event, downEvent, pageIndex, pageXY)) {
                return true;
            }
            return false;
        }

        // The page itself gets the event before any handler.
        if (pageView.getPage().onTouchEvent(pageView, event, downEvent, pageIndex, pageXY)) {
            return true;
        }

        // Handlers are tried in handlerNames order with no annotation; the first to return true
        // ends the chain, and names with no added handler are skipped.
        for (int i = 0; i < handlerNames.size(); i++) {
            String key = handlerNames.get(i);
            AnnotHandler handler = getAnnotHandler(key);
            if (handler != null) {
                if (handler.onTouchPage(pageView, event, downEvent, pageIndex, pageXY, null)) {
                    return true;
                }
            }
        }

        Tool textSelTool = getTool("TextSelectTool");
        if (textSelTool != null) {
            return textSelTool.onTouchEvent(pageView, event, downEvent, pageIndex, pageXY);
        }

        return false;
    }

    public void drawView(DocView view, Canvas canvas) {
        // Every tool draws, active or not, and then every handler; HashMap gives no fixed order
        // among them.
        for (Tool tool : tools.values()) {
            tool.onDraw(view, canvas);
        }

        for (AnnotHandler handler : annotHandlers.values()) {
            handler.drawOnView(view, canvas);
        }
    }

    public void drawPage(PageView pageView, Canvas canvas) {
        DM_Document doc = AppCore.getInstance().getReadModule().getReaderView().getDocument();
        // Without an open document nothing is drawn on pages.
        if (doc == null) {
            return;
        }

        for (Tool tool : tools.values()) {
            tool.onDraw(pageView, canvas);
        }

        DM_Annot annot = doc.getCurrentAnnot();
        for (AnnotHandler handler : annotHandlers.values()) {
            // Only the handler that owns the current annotation draws it. The handler named
            // XfaAnnot draws with a null annotation when it is not that owner, and other handlers
            // draw nothing.
            if (annot != null && annot.getAnnotHandler() == handler) {
                handler.drawOnPage(pageView, canvas, annot);
            } else if (handler.getName().equals("XfaAnnot")) {
                handler.drawOnPage(pageView, canvas, null);
            }
        }

        // The view tool under this name must be a DrmViewFilter, or the cast throws
        // ClassCastException; when none is registered, this step is skipped.
        DrmViewFilter drmFilter = (DrmViewFilter) findViewTool("CPDFDrm");
        if (drmFilter != null) {
            drmFilter.drawForceUpdateBackground(pageView, canvas);
        }
    }
}
