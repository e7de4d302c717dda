package com.ralderia.app.event;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.view.KeyEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.IDM_UndoItem;
import com.ralderia.module.sharedreview.ReviewLifecycle;
import com.ralderia.view.callback.ViewCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Central fan-out point for application, activity, document, page, annotation and undo events.
 * Every list is an ArrayList iterated with for-each, so a listener that adds or removes a listener
 * of the same kind while being called makes the loop throw ConcurrentModificationException.
 * Listeners run in registration order.
 */
public class AppEventHub {
    ArrayList<DocListener> docListeners = new ArrayList<DocListener>();
    ArrayList<AnnotListener> annotListeners = new ArrayList<AnnotListener>();
    ArrayList<DocumentUndoListener> undoListeners = new ArrayList<DocumentUndoListener>();
    ArrayList<ReadyListener> readyListeners = new ArrayList<ReadyListener>();
    ArrayList<ScreenListener> screenListeners = new ArrayList<ScreenListener>();
    ArrayList<PageEventListener> pageStateListeners = new ArrayList<PageEventListener>();
    /**
     * Milliseconds since the epoch, as set by markActive(). It starts at 0, so until the first
     * markActive() call, every idle check counts as idle.
     */
    long lastActivityTime; // 上次用户交互时间戳

    /**
     * Starts the once-a-second idle polling on the metrics handler. The task reposts itself, so
     * polling lasts as long as that handler keeps running.
     */
    public AppEventHub() {
        screenListeners = new ArrayList<ScreenListener>();
        AppCore.getInstance().getMetrics().getHandler().postDelayed(idleCheckTask, 1000);
    }

    // 记录最近一次用户交互的时间
    public void markActive() {
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Runs the timeout listeners on every tick that finds more than 5000 ms since the last
     * markActive(). It fires on each such tick, not just once per idle period, so listeners must
     * tolerate repeated calls. It reposts itself after the check, whatever the outcome.
     */
    Runnable idleCheckTask = new Runnable() {
        @Override
        public void run() {
            // 超过5秒无交互才触发
            if (System.currentTimeMillis() - lastActivityTime > 5000) {
                checkTimeouts();
            }
            AppCore.getInstance().getMetrics().getHandler().postDelayed(idleCheckTask, 1000); // 每秒检查一次
        }
    };

    List<FlushListener> flushListeners = new ArrayList<>();

    /**
     * Duplicates are ignored, using equals() through contains(), so each listener is flushed at
     * most once per flushListeners() call.
     */
    public void addFlushListener(FlushListener l) {
        if (!flushListeners.contains(l)) {
            flushListeners.add(l);
        }
    }

    public void flushListeners() {
        for (FlushListener listener : flushListeners) {
            listener.onFlush();
        }
    }

    List<ActionListener> timeoutListeners = new ArrayList<>();

    /**
     * Ignores a listener that is already registered. Registered listeners are called by
     * checkTimeouts() from the idle task.
     */
    public void addTimeoutListener(ActionListener listener) {
        if (!timeoutListeners.contains(listener)) {
            timeoutListeners.add(listener);
        }
    }

    public void checkTimeouts() {
        for (ActionListener listener : timeoutListeners) {
            listener.perform();
        }
    }

    ArrayList<ActivityListener> activityListeners = new ArrayList<>();

    /**
     * Unlike addFlushListener(), this does not check for duplicates, so adding the same listener
     * twice makes it receive every event twice. The return value is always true.
     */
    public boolean addActivityListener(ActivityListener listener) {
        activityListeners.add(listener);
        return true;
    }

    /**
     * Removes only the first matching entry, and returns true even if nothing was removed.
     */
    public boolean removeActivityListener(ActivityListener listener) {
        activityListeners.remove(listener);
        return true;
    }

    public void dispatchUserInteraction(Activity activity) {
        for (ActivityListener l : activityListeners) {
            l.onUserInteraction(activity);
        }
    }

    public void dispatchKeyboardChange(boolean b, int i) {
        for (ActivityListener l : activityListeners) {
            l.onKeyboardChange(b,i);
        }
    }

    /**
     * Stops at the first listener that returns false, and listeners after it are not called.
     * Returns true only when all listeners agree, and also when no listener is registered.
     */
    public boolean dispatchPrepareOptionsMenu(Activity activity) {
        for (ActivityListener l : activityListeners) {
            if (!l.onPrepareOptionsMenu(activity)) return false;
        }
        return true;
    }

    public void dispatchLanguageChanged(Activity activity) {
        for (ActivityListener l : activityListeners) {
            l.onLanguageChanged(activity);
        }
    }

    /**
     * The first listener that returns true consumes the key, and later listeners never see it.
     * Returns false when no listener is registered.
     */
    public boolean dispatchKeyDown(Activity activity, int keyCode, KeyEvent event) {
        for (ActivityListener l : activityListeners) {
            if (l.onKeyDown(activity, keyCode, event)) return true;
        }
        return false;
    }

    public void dispatchConfigurationChanged(Activity activity, Configuration newConfig) {
        for (ActivityListener l : activityListeners) {
            l.onConfigurationChanged(activity, newConfig);
        }
    }

    public void dispatchActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityListener l : activityListeners) {
            l.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    ArrayList<LifecycleListener> lifecycleListeners = new ArrayList<>();

    ArrayList<DocumentListener> documentListeners = new ArrayList<>();

    ArrayList<ActionCallback> startListeners = new ArrayList<>();

    public boolean addStartListener(ActionCallback l) {
        startListeners.add(l);
        return true;
    }

    public boolean removeStartListener(ActionCallback l) {
        startListeners.remove(l);
        return true;
    }

    public void notifyStart() {
        for (ActionCallback l : startListeners) {
            l.invoke();
        }
    }

    ArrayList<PermissionListener> permissionListeners = new ArrayList<>();


    public boolean addPermissionListener(PermissionListener l) {
        permissionListeners.add(l);
        return true;
    }

    public boolean removePermissionListener(PermissionListener l) {
        permissionListeners.remove(l);
        return true;
    }


    public void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PermissionListener l : permissionListeners) {
            l.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public boolean addDocumentListener(DocumentListener l) {
        documentListeners.add(l);
        return true;
    }

    public boolean removeDocumentListener(DocumentListener l) {
        documentListeners.remove(l);
        return true;
    }

    public void dispatchPagesSelected(DM_Document doc, int startPageIndex, int endPageIndex) {
        for (DocumentListener l : documentListeners) {
            l.onDocPageRange(doc, startPageIndex, endPageIndex);
        }
    }

    public void dispatchDocStringIndexEvent(DM_Document doc, String filePath, int pageCount) {
        for (DocumentListener l : documentListeners) {
            l.onDocStringIndexEvent(doc, filePath, pageCount);
        }
    }

    public void dispatchPagesMoved(DM_Document doc, int startPageIndex, int endPageIndex) {
        for (DocumentListener l : documentListeners) {
            l.onPagesMoved(doc, startPageIndex, endPageIndex);
        }
    }

    public void dispatchPageRectChanged(DM_Document doc, int pageIndex, DM_RectF dirtyRect) {
        for (DocumentListener l : documentListeners) {
            l.onPageRectDMChanged(doc, pageIndex, dirtyRect);
        }
    }

    public void dispatchPageChanged(DM_Document doc, DM_Page page) {
        for (DocumentListener l : documentListeners) {
            l.onPageChanged(doc, page);
        }
    }

    public void dispatchDocStringEvent(DM_Document doc, String filePath) {
        for (DocumentListener l : documentListeners) {
            l.onDocStringEvent(doc, filePath);
        }
    }

    public void dispatchDocSavedAs(DM_Document doc) {
        for (DocumentListener l : documentListeners) {
            l.onDocSavedAs(doc);
        }
    }

    public void dispatchDocSaveFinished(DM_Document doc) {
        for (DocumentListener l : documentListeners) {
            l.onDocSaveFinished(doc);
        }
    }

    public void dispatchDocFlagChanged(DM_Document doc, boolean b) {
        for (DocumentListener l : documentListeners) {
            l.onDocFlagChanged(doc, b);
        }
    }

    public void dispatchPageIndexChanged(DM_Document doc, int pageIndex) {
        for (DocumentListener l : documentListeners) {
            l.onDocPageEvent(doc, pageIndex);
        }
    }

    public void dispatchPageFlagsChanged(DM_Document doc, int pageIndex, boolean b, boolean b1) {
        for (DocumentListener l : documentListeners) {
            l.onPageFlagsChanged(doc, pageIndex, b, b1);
        }
    }

    /**
     * Delivers onDocumentOpened to the listeners, despite the method name.
     */
    public void dispatchDocRefresh(DM_Document doc) {
        for (DocumentListener l : documentListeners) {
            l.onDocumentOpened(doc);
        }
    }

    public void dispatchDocPairEvent(DM_Document doc, String a, String b) {
        for (DocumentListener l : documentListeners) {
            l.onDocPairEvent(doc, a, b);
        }
    }

    public void dispatchPageEvent(DM_Document doc, int pageIndex) {
        for (DocumentListener l : documentListeners) {
            l.onPageEvent(doc, pageIndex);
        }
    }

    public void dispatchPageRangeEvent(DM_Document doc, int startPageIndex, int endPageIndex) {
        for (DocumentListener l : documentListeners) {
            l.onPageRangeEvent(doc, startPageIndex, endPageIndex);
        }
    }

    public void dispatchPageRectEvent(DM_Document doc, int pageIndex, RectF rectF) {
        for (DocumentListener l : documentListeners) {
            l.onPageRectChanged(doc, pageIndex, rectF);
        }
    }

    public void dispatchPageRectIndexEvent(DM_Document doc, int pageIndex, RectF rectF, int annotIndex) {
        for (DocumentListener l : documentListeners) {
            l.onPageRectIndexChanged(doc, pageIndex, rectF, annotIndex);
        }
    }

    public void dispatchPageRangeChanged(DM_Document doc, int startPageIndex, int endPageIndex) {
        for (DocumentListener l : documentListeners) {
            l.onPageRangeMoved(doc, startPageIndex, endPageIndex);
        }
    }

    public void dispatchAnnotEvent(DM_Document doc, DM_Annot annot) {
        for (DocumentListener l : documentListeners) {
            l.onAnnotEvent(doc, annot);
        }
    }

    /**
     * Delivers onDocRefresh to the listeners.
     */
    public void dispatchDocEvent(DM_Document doc) {
        for (DocumentListener l : documentListeners) {
            l.onDocRefresh(doc);
        }
    }

    public void dispatchPageIndexEvent(DM_Document doc, int pageIndex) {
        for (DocumentListener l : documentListeners) {
            l.onPageIndexEvent(doc, pageIndex);
        }
    }

    public void dispatchDocumentChanged(DM_Document doc) {
        for (DocumentListener l : documentListeners) {
            l.onDocumentChanged(doc);
        }
    }

    public void dispatchDocBoolEvent(DM_Document doc, boolean b) {
        for (DocumentListener l : documentListeners) {
            l.onDocBoolEvent(doc, b);
        }
    }

    public void dispatchDocumentReloaded(DM_Document doc) {
        for (DocumentListener l : documentListeners) {
            l.onDocumentReloaded(doc);
        }
    }

    public void dispatchDocumentActivated(DM_Document doc) {
        for (DocumentListener l : documentListeners) {
            l.onDocumentActivated(doc);
        }
    }

    public void dispatchDocumentDeactivated(DM_Document doc) {
        for (DocumentListener l : documentListeners) {
            l.onDocumentDeactivated(doc);
        }
    }

    public void dispatchViewEvent(ViewCallback viewCallback) {
        for (DocumentListener l : documentListeners) {
            l.onViewEvent(viewCallback);
        }
    }

    ArrayList<PageStateListener> pageListeners = new ArrayList<>();

    public boolean addPageStateListener(PageStateListener l) {
        pageListeners.add(l);
        return true;
    }

    public boolean removePageStateListener(PageStateListener l) {
        pageListeners.remove(l);
        return true;
    }

    public void dispatchPageStateChanged(DM_Document doc, int pageIndex) {
        for (PageStateListener l : pageListeners) {
            l.onPageStateChanged(doc, pageIndex);
        }
    }

    public void dispatchPageStateReset(DM_Document doc, int pageIndex) {
        for (PageStateListener l : pageListeners) {
            l.onPageStateReset(doc, pageIndex);
        }
    }

    ArrayList<JsonListener> jsonListeners = new ArrayList<>();

    public boolean addJsonListener(JsonListener l) {
        jsonListeners.add(l);
        return true;
    }

    public boolean removeJsonListener(JsonListener l) {
        jsonListeners.remove(l);
        return true;
    }

    ArrayList<StringListener> stringListeners = new ArrayList<>();

    public boolean addStringListener(StringListener l) {
        stringListeners.add(l);
        return true;
    }

    public boolean removeStringListener(StringListener l) {
        stringListeners.remove(l);
        return true;
    }

    ArrayList<TripleListener> tripleListeners = new ArrayList<>();

    public boolean addTripleListener(TripleListener l) {
        tripleListeners.add(l);
        return true;
    }

    public boolean removeTripleListener(TripleListener l) {
        tripleListeners.remove(l);
        return true;
    }


    ArrayList<SharedStringListener> sharedStringListeners = new ArrayList<>();

    public boolean addSharedStringListener(SharedStringListener l) {
        sharedStringListeners.add(l);
        return true;
    }

    public boolean removeSharedStringListener(SharedStringListener l) {
        sharedStringListeners.remove(l);
        return true;
    }


    ArrayList<IndexListener> indexListeners = new ArrayList<>();

    public boolean addIndexListener(IndexListener l) {
        indexListeners.add(l);
        return true;
    }


    ArrayList<ValueListener> valueListeners = new ArrayList<ValueListener>();

    public boolean addValueListener(ValueListener l) {
        valueListeners.add(l);
        return true;
    }

    public boolean removeValueListener(ValueListener l) {
        valueListeners.remove(l);
        return true;
    }


    ArrayList<ReviewLifecycle> sharedReviewListeners = new ArrayList<>();

    public boolean addSharedReviewListener(ReviewLifecycle l) {
        sharedReviewListeners.add(l);
        return true;
    }

    public boolean removeSharedReviewListener(ReviewLifecycle l) {
        sharedReviewListeners.remove(l);
        return true;
    }

    ArrayList<IntListener> intListeners = new ArrayList<>();

    public boolean addIntListener(IntListener l) {
        intListeners.add(l);
        return true;
    }

    public boolean removeIntListener(IntListener l) {
        intListeners.remove(l);
        return true;
    }


    ArrayList<BoolListener> boolListeners = new ArrayList<>();

    public boolean addBoolListener(BoolListener l) {
        boolListeners.add(l);
        return true;
    }

    public boolean removeBoolListener(BoolListener l) {
        boolListeners.remove(l);
        return true;
    }


    public void dispatchJsonAdded(JSONObject jo) {
        for (JsonListener l : jsonListeners) {
            l.onJsonAdded(jo);
        }
    }

    public void dispatchJsonUpdated(JSONObject jo) {
        for (JsonListener l : jsonListeners) {
            l.onJsonUpdated(jo);
        }
    }

    public void dispatchJsonRemoved(JSONObject jo) {
        for (JsonListener l : jsonListeners) {
            l.onJsonRemoved(jo);
        }
    }

    /**
     * Every JSON listener receives the same callback object, so more than one listener may answer
     * it.
     */
    public void dispatchJsonRequest(String args, String action, ArrayList<String> left, TaggedResultAdapter callback) {
        for (JsonListener l : jsonListeners) {
            l.onJsonRequest(args, action, left, callback);
        }
    }

    public void dispatchJsonSync() {
        for (JsonListener l : jsonListeners) {
            l.onJsonSync();
        }
    }

    public void dispatchStringBoolEvent(String key, String value, boolean fromAnnot) {
        for (StringListener l : stringListeners) {
            l.onStringBoolEvent(key, value, fromAnnot);
        }
    }

    public void dispatchStringEvent(String jsonStr) {
        for (StringListener l : stringListeners) {
            l.onStringEvent(jsonStr);
        }
    }

    /**
     * Delivered to the string listeners, not the int or index listeners.
     */
    public void dispatchIntEvent(int page) {
        for (StringListener l : stringListeners) {
            l.onIntEvent(page);
        }
    }


    public void dispatchValueEvent(String key, MarkerListener value) {
        for (ValueListener l : valueListeners) {
            l.onValueChanged(key, value);
        }
    }


    public void dispatchTripleEvent(String annotId, String type, String jsonStr) {
        for (TripleListener l : tripleListeners) {
            l.onTripleEvent(annotId, type, jsonStr);
        }
    }

    public void dispatchSharedStringEvent(String a, String b, String c) {
        for (SharedStringListener l : sharedStringListeners) {
            l.onSharedTripleEvent(a, b, c);
        }
    }

    public void dispatchIndexEvent(int page) {
        for (IndexListener l : indexListeners) {
            l.onIndexChanged(page);
        }
    }

    public void dispatchSharedReviewStart() {
        for (ReviewLifecycle l : sharedReviewListeners) {
            l.start();
        }
    }

    public void dispatchSharedReviewStop() {
        for (ReviewLifecycle l : sharedReviewListeners) {
            l.stop();
        }
    }

    public void dispatchIntValueEvent(int status) {
        for (IntListener l : intListeners) {
            l.onIntValue(status);
        }
    }

    public void dispatchBoolEvent(boolean isChanged) {
        for (BoolListener l : boolListeners) {
            l.onBoolEvent(isChanged);
        }
    }

    public void addReadyListener(ReadyListener l) {
        readyListeners.add(l);
    }

    public void dispatchReady() {
        for (ReadyListener l : readyListeners) {
            l.onReady();
        }
    }


    public void addScreenListener(ScreenListener l) {
        screenListeners.add(l);
    }

    public void removeScreenListener(ScreenListener l) {
        screenListeners.remove(l);
    }

    public void dispatchScreenOn() {
        for (ScreenListener l : screenListeners) {
            l.onScreenOn();
        }
    }

    public void dispatchScreenOff() {
        for (ScreenListener l : screenListeners) {
            l.onScreenOff();
        }
    }

    public void dispatchUserPresent() {
        for (ScreenListener l : screenListeners) {
            l.onUserPresent();
        }
    }

    public void addPageEventListener(PageEventListener l) {
        pageStateListeners.add(l);
    }

    public void dispatchPageOpened(DM_Document doc, int pageIndex) {
        for (PageEventListener l : pageStateListeners) {
            l.onPageOpened(doc, pageIndex);
        }
    }

    public void dispatchPageLeft(DM_Document doc, int pageIndex) {
        for (PageEventListener l : pageStateListeners) {
            l.onPageLeft(doc, pageIndex);
        }
    }

    public void dispatchPageFocused(DM_Document doc, int pageIndex) {
        for (PageEventListener l : pageStateListeners) {
            l.onPageFocused(doc, pageIndex);
        }
    }

    public void addDocListener(DocListener l) {
        docListeners.add(l);
    }

    public void removeDocListener(DocListener l) {
        docListeners.remove(l);
    }

    public void dispatchDocPrepared(DM_Document doc) {
        for (DocListener l : docListeners) {
            l.onDocPrepared(doc);
        }
    }

    public void dispatchDocReleased(DM_Document doc) {
        for (DocListener l : docListeners) {
            l.onDocReleased(doc);
        }
    }

    public void dispatchDocLoaded(DM_Document doc) {
        for (DocListener l : docListeners) {
            l.onDocLoaded(doc);
        }
    }

    public void dispatchDocAttached(DM_Document doc) {
        for (DocListener l : docListeners) {
            l.onDocAttached(doc);
        }
    }

    public void dispatchDocWillSave(DM_Document doc) {
        for (DocListener l : docListeners) {
            l.onDocWillSave(doc);
        }
    }

    public void dispatchDocSaved(DM_Document doc) {
        for (DocListener l : docListeners) {
            l.onDocSaved(doc);
        }
    }

    public void dispatchDocClosed(DM_Document doc) {
        for (DocListener l : docListeners) {
            l.onDocClosed(doc);
        }
    }

    public void dispatchPageRemoved(DM_Document doc, int pageIndex) {
        for (DocListener l : docListeners) {
            l.onPageRemoved(doc, pageIndex);
        }
    }

    public void dispatchPageRangeRemoved(DM_Document doc, int startPageIndex, int endPageIndex) {
        for (DocListener l : docListeners) {
            l.onPageRangeRemoved(doc, startPageIndex, endPageIndex);
        }
    }

    public void dispatchDocRangeChanged(DocumentSettings ds, int startPageIndex, int endPageIndex) {
        for (DocListener l : docListeners) {
            l.onDocRangeChanged(ds, startPageIndex, endPageIndex);
        }
    }

    public void dispatchPageAdded(DM_Document doc, int pageIndex) {
        for (DocListener l : docListeners) {
            l.onPageAdded(doc, pageIndex);
        }
    }

    public void dispatchPageRangeInserted(DM_Document doc, int startPageIndex, int endPageIndex) {
        for (DocListener l : docListeners) {
            l.onPageRangeInserted(doc, startPageIndex, endPageIndex);
        }
    }

    /**
     * Reports the whole current page range, with the old count passed as is. For example, a
     * document that grew from 8 to 10 pages gives 0, 9, 8. An empty document gives the range 0,
     * -1.
     */
    public void dispatchPageCountChanged(DM_Document doc, int oldPageCount) {
        for (DocListener l : docListeners) {
            l.onPageRangeUpdated(doc, 0, doc.getPageCount() - 1, oldPageCount);
        }
    }

    public void dispatchDocOpened(DocumentSettings ds) {
        for (DocListener l : docListeners) {
            l.onDocOpened(ds);
        }
    }

    public void addAnnotListener(AnnotListener l) {
        annotListeners.add(l);
    }

    public void removeAnnotListener(AnnotListener l) {
        annotListeners.remove(l);
    }

    public void dispatchAnnotAdded(DM_Page page, DM_Annot annot, AppParams params) {
        for (AnnotListener l : annotListeners) {
            l.onAnnotAdded(page, annot, params);
        }
    }

    public void dispatchAnnotUpdated(DM_Page page, DM_Annot annot, AppParams params) {
        for (AnnotListener l : annotListeners) {
            l.onAnnotUpdated(page, annot, params);
        }
    }

    public void dispatchAnnotRemoved(DM_Page page, DM_Annot annot, AppParams params) {
        for (AnnotListener l : annotListeners) {
            l.onAnnotRemoved(page, annot, params);
        }
    }

    public void dispatchAnnotReplaced(DM_Annot oldAnnot, DM_Annot annot) {
        for (AnnotListener l : annotListeners) {
            l.onAnnotReplaced(oldAnnot, annot);
        }
    }

    public void addUndoListener(DocumentUndoListener l) {
        undoListeners.add(l);
    }

    public void removeUndoListener(DocumentUndoListener l) {
        undoListeners.remove(l);
    }

    public void dispatchUndoItemAdded(DM_Document doc, IDM_UndoItem item) {
        for (DocumentUndoListener l : undoListeners) {
            l.onUndoItemAdded(doc, item);
        }
    }

    public void dispatchWillUndo(DM_Document doc, IDM_UndoItem item) {
        for (DocumentUndoListener l : undoListeners) {
            l.onWillUndo(doc, item);
        }
    }

    public void dispatchUndoFinished(DM_Document doc, IDM_UndoItem item) {
        for (DocumentUndoListener l : undoListeners) {
            l.onUndoFinished(doc, item);
        }
    }

    public void dispatchWillRedo(DM_Document doc, IDM_UndoItem item) {
        for (DocumentUndoListener l : undoListeners) {
            l.onWillRedo(doc, item);
        }
    }

    public void dispatchRedoFinished(DM_Document doc, IDM_UndoItem item) {
        for (DocumentUndoListener l : undoListeners) {
            l.onRedoFinished(doc, item);
        }
    }

    public void dispatchUndoItemRemoved(DM_Document doc, IDM_UndoItem item) {
        for (DocumentUndoListener l : undoListeners) {
            l.onUndoItemRemoved(doc, item);
        }
    }

    public void dispatchUndoStackCleared(DM_Document doc) {
        for (DocumentUndoListener l : undoListeners) {
            l.onUndoStackCleared(doc);
        }
    }

    public void dispatchUndoStateChanged(DM_Document doc) {
        for (DocumentUndoListener l : undoListeners) {
            l.onUndoStateChanged(doc);
        }
    }

    ArrayList<DocChangeListener> docChangeListeners = new ArrayList<>();

    public void addDocChangeListener(DocChangeListener l) {
        docChangeListeners.add(l);
    }

    public void removeDocChangeListener(DocChangeListener l) {
        docChangeListeners.remove(l);
    }

    /**
     * Either argument may be whatever the caller passes. Nothing here checks them.
     */
    public void dispatchDocChanged(com.ralderia.doc.Tool oldDoc, com.ralderia.doc.Tool newDoc) {
        for (DocChangeListener l : docChangeListeners) {
            l.onDocChanged(oldDoc, newDoc);
        }
    }
}
