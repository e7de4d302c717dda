/*
 * Routes app events to typed listener lists. Each kind of event has its own ArrayList, an
 * add/remove pair that fills it, and dispatch methods that call every entry in registration order
 * on the caller's thread. The second half maps the names that the engine, modules and reader
 * controller use onto those dispatch methods. Some of these pass values through parameters named
 * for other data, so a listener must read them by caller. Beyond routing, the hub records the last
 * user interaction and polls it once a second from a handler task, running timeout actions after
 * five idle seconds. It also holds a ReaderCore, used to deselect the current annotation and
 * refresh the view.
 */
package com.ralderia.app.event;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.view.KeyEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.IDM_UndoItem;
import com.ralderia.module.sharedreview.ReviewLifecycle;
import com.ralderia.read.ReaderCore;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.panel.ViewCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppEventHub {
    /**
     * DocListener subscribers for the document lifecycle and page insert/remove. As with most
     * lists here, add has no duplicate check, so an object registered twice (even through two
     * alias methods) is called twice per event. Remove drops only the first equal entry. Lists are
     * plain ArrayLists iterated with for-each, so a listener that registers or unregisters during
     * a dispatch of the same list makes the iterator throw ConcurrentModificationException.
     */
    ArrayList<DocListener> docListeners = new ArrayList<DocListener>();
    /**
     * Annotation subscribers filled by addAnnotListener and its aliases registerAnnotListener,
     * registerListener and addListener.
     */
    ArrayList<AnnotListener> annotListeners = new ArrayList<AnnotListener>();
    /**
     * Undo and redo subscribers; each undo dispatch below calls one or two of their methods.
     */
    ArrayList<DocumentUndoListener> undoListeners = new ArrayList<DocumentUndoListener>();
    /**
     * Called once per dispatchReady; readiness itself is not stored.
     */
    ArrayList<ReadyListener> readyListeners = new ArrayList<ReadyListener>();
    /**
     * Screen state subscribers for screen on, screen off and user present.
     */
    ArrayList<ScreenListener> screenListeners = new ArrayList<ScreenListener>();
    /**
     * Holds PageEventListener instances (page opened, left, focused), filled by
     * addPageEventListener; PageStateListener subscribers are kept in pageListeners instead.
     */
    ArrayList<PageEventListener> pageStateListeners = new ArrayList<PageEventListener>();
    /**
     * Starts at 0, so until markActive first runs, every idle check sees a gap far above 5000 ms
     * and runs the timeout actions.
     */
    long lastActivityTime; // 上次用户交互时间戳

    /**
     * Requires AppCore's thread manager to exist already. Java runs the field initializers,
     * including idleCheckTask, before this body, so the post below never hands the handler a null
     * Runnable. The first idle check comes about one second after construction.
     */
    public AppEventHub() {
        screenListeners = new ArrayList<ScreenListener>();
        AppCore.getInstance().getThreadManager().getHandler().postDelayed(idleCheckTask, 1000);
    }

    // 记录最近一次用户交互的时间
    public void markActive() {
        // Only the no-argument onUserInteraction calls this; idleCheckTask compares the value
        // against the same wall clock.
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Self-repeating poll. Each run checks idleness, then posts itself again, so it keeps running
     * about once a second while the handler processes messages. Example: last activity at 10,000
     * ms. A run at 15,000 sees a gap of exactly 5000, which is not over the limit. The next run,
     * near 16,000, fires. Once idle, the timeout actions run on every tick until markActive moves
     * the timestamp.
     */
    Runnable idleCheckTask = new Runnable() {
        @Override
        public void run() {
            // 超过5秒无交互才触发
            if (System.currentTimeMillis() - lastActivityTime > 5000) {
                // Runs on the handler's thread, so each timeout action executes there.
                checkTimeouts();
            }
            // The repost comes after checkTimeouts returns, so an exception thrown by a timeout
            // action leaves this run before the next post is made.
            AppCore.getInstance().getThreadManager().getHandler().postDelayed(idleCheckTask, 1000); // 每秒检查一次
        }
    };

    /**
     * Unlike most lists here, additions are checked with contains (equals), so each listener gets
     * onFlush at most once per flush.
     */
    List<FlushListener> flushListeners = new ArrayList<>();

    public void addFlushListener(FlushListener l) {
        if (!flushListeners.contains(l)) {
            flushListeners.add(l);
        }
    }

    /**
     * Calls onFlush in registration order; handleOutOfMemory reaches this.
     */
    public void flushListeners() {
        for (FlushListener listener : flushListeners) {
            listener.onFlush();
        }
    }

    /**
     * Actions run by checkTimeouts; checked with contains on add, like the flush list.
     */
    List<ActionListener> timeoutListeners = new ArrayList<>();

    public void addTimeoutListener(ActionListener listener) {
        if (!timeoutListeners.contains(listener)) {
            timeoutListeners.add(listener);
        }
    }

    /**
     * Calls perform on each action in registration order. Being public, it can be triggered
     * directly without waiting for five idle seconds.
     */
    public void checkTimeouts() {
        for (ActionListener listener : timeoutListeners) {
            listener.perform();
        }
    }

    /**
     * Activity callbacks; addKeyboardListener and registerActivityListener feed this same list, so
     * every entry receives every activity event.
     */
    ArrayList<ActivityListener> activityListeners = new ArrayList<>();

    /**
     * Returns true in every case, so the result tells a caller nothing about whether the listener
     * was already present.
     */
    public boolean addActivityListener(ActivityListener listener) {
        activityListeners.add(listener);
        return true;
    }

    public boolean removeActivityListener(ActivityListener listener) {
        activityListeners.remove(listener);
        return true;
    }

    /**
     * Only fans out to listeners; it does not touch lastActivityTime, which only the no-argument
     * onUserInteraction updates.
     */
    public void dispatchUserInteraction(Activity activity) {
        for (ActivityListener l : activityListeners) {
            l.onUserInteraction(activity);
        }
    }

    /**
     * Passes both values unchanged; the onKeyboardChange alias names them showing and height.
     */
    public void dispatchKeyboardChange(boolean b, int i) {
        for (ActivityListener l : activityListeners) {
            l.onKeyboardChange(b,i);
        }
    }

    /**
     * Short-circuits: the first listener returning false ends the loop, and later listeners are
     * not asked. With an empty list the result is true, so the menu is allowed.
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
     * The first listener returning true consumes the key and later listeners are skipped. The
     * result is false when the list is empty or no listener handles the key.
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

    /**
     * Every listener sees every result whatever the requestCode, so each must check for its own
     * request codes.
     */
    public void dispatchActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityListener l : activityListeners) {
            l.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    ArrayList<LifecycleListener> lifecycleListeners = new ArrayList<>();

    /**
     * DocumentListener subscribers. Each dispatch method below calls exactly one DocumentListener
     * method. The interface has no default bodies, so every implementer handles all of them.
     */
    ArrayList<DocumentListener> documentListeners = new ArrayList<>();

    /**
     * ActionCallback entries run by notifyStart; addActionCallback adds to this list too.
     */
    ArrayList<ActionCallback> startListeners = new ArrayList<>();

    public boolean addStartListener(ActionCallback l) {
        startListeners.add(l);
        return true;
    }

    public boolean removeStartListener(ActionCallback l) {
        startListeners.remove(l);
        return true;
    }

    /**
     * Calls invoke on each callback in registration order; it can run more than once, since
     * nothing records that start already happened.
     */
    public void notifyStart() {
        for (ActionCallback l : startListeners) {
            l.invoke();
        }
    }

    /**
     * Permission subscribers; dispatchPolicyUpdated walks this same list.
     */
    ArrayList<PermissionListener> permissionListeners = new ArrayList<>();


    public boolean addPermissionListener(PermissionListener l) {
        permissionListeners.add(l);
        return true;
    }

    public boolean removePermissionListener(PermissionListener l) {
        permissionListeners.remove(l);
        return true;
    }


    /**
     * Every listener receives every permission result, so each must filter by requestCode.
     */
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

    /**
     * Reaches onDocPageRange with the start and end indexes unchanged.
     */
    public void dispatchPagesSelected(DM_Document doc, int startPageIndex, int endPageIndex) {
        for (DocumentListener l : documentListeners) {
            l.onDocPageRange(doc, startPageIndex, endPageIndex);
        }
    }

    /**
     * Reaches onDocStringIndexEvent. onSearchAction reuses it, putting the query in the filePath
     * slot and the search direction in the pageCount slot.
     */
    public void dispatchDocStringIndexEvent(DM_Document doc, String filePath, int pageCount) {
        for (DocumentListener l : documentListeners) {
            l.onDocStringIndexEvent(doc, filePath, pageCount);
        }
    }

    /**
     * Reaches onPagesMoved. This is separate from dispatchPageRangeChanged, which notifyPageMoved
     * uses and which reaches onPageRangeMoved instead.
     */
    public void dispatchPagesMoved(DM_Document doc, int startPageIndex, int endPageIndex) {
        for (DocumentListener l : documentListeners) {
            l.onPagesMoved(doc, startPageIndex, endPageIndex);
        }
    }

    /**
     * DM_RectF variant reached by updatePageRect; dispatchPageRectEvent is the android RectF
     * variant.
     */
    public void dispatchPageRectChanged(DM_Document doc, int pageIndex, DM_RectF dirtyRect) {
        for (DocumentListener l : documentListeners) {
            l.onPageRectDMChanged(doc, pageIndex, dirtyRect);
        }
    }

    /**
     * Passes the DM_Page object itself rather than an index; notifyAnnotsChanged routes here.
     */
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

    /**
     * Also reached by notifyDocOptimized.
     */
    public void dispatchDocSavedAs(DM_Document doc) {
        for (DocumentListener l : documentListeners) {
            l.onDocSavedAs(doc);
        }
    }

    /**
     * finishExport routes here.
     */
    public void dispatchDocSaveFinished(DM_Document doc) {
        for (DocumentListener l : documentListeners) {
            l.onDocSaveFinished(doc);
        }
    }

    /**
     * onModifiedChanged and notifyDocModified send doc.isModified() as the flag.
     */
    public void dispatchDocFlagChanged(DM_Document doc, boolean b) {
        for (DocumentListener l : documentListeners) {
            l.onDocFlagChanged(doc, b);
        }
    }

    /**
     * Reaches onDocPageEvent. onSecurityRemoved and notifyDocumentChanged put a type or mode value
     * in the pageIndex slot rather than a page index.
     */
    public void dispatchPageIndexChanged(DM_Document doc, int pageIndex) {
        for (DocumentListener l : documentListeners) {
            l.onDocPageEvent(doc, pageIndex);
        }
    }

    /**
     * Both flags are passed as given; the hub does not derive them.
     */
    public void dispatchPageFlagsChanged(DM_Document doc, int pageIndex, boolean hasView, boolean hasPart) {
        for (DocumentListener l : documentListeners) {
            l.onPageFlagsChanged(doc, pageIndex, hasView, hasPart);
        }
    }

    /**
     * Listeners receive this in onDocumentOpened; onDocRefresh is reached through dispatchDocEvent
     * instead.
     */
    public void dispatchDocRefresh(DM_Document doc) {
        for (DocumentListener l : documentListeners) {
            l.onDocumentOpened(doc);
        }
    }

    /**
     * updateRmsInfo sends policy templates in the filePath slot and watermark templates in the
     * oldFilePath slot.
     */
    public void dispatchDocPairEvent(DM_Document doc, String filePath, String oldFilePath) {
        for (DocumentListener l : documentListeners) {
            l.onDocPairEvent(doc, filePath, oldFilePath);
        }
    }

    /**
     * Shared by updateDocument and notifyDocReset, so a listener cannot tell the two apart.
     */
    public void dispatchPageEvent(DM_Document doc, int pageIndex) {
        for (DocumentListener l : documentListeners) {
            l.onPageEvent(doc, pageIndex);
        }
    }

    /**
     * notifyFormExported routes here.
     */
    public void dispatchPageRangeEvent(DM_Document doc, int startPageIndex, int endPageIndex) {
        for (DocumentListener l : documentListeners) {
            l.onPageRangeEvent(doc, startPageIndex, endPageIndex);
        }
    }

    /**
     * Reaches onPageRectChanged with an android RectF.
     */
    public void dispatchPageRectEvent(DM_Document doc, int pageIndex, RectF rectF) {
        for (DocumentListener l : documentListeners) {
            l.onPageRectChanged(doc, pageIndex, rectF);
        }
    }

    /**
     * updateAnnotState puts its state value in the annotIndex slot.
     */
    public void dispatchPageRectIndexEvent(DM_Document doc, int pageIndex, RectF rectF, int annotIndex) {
        for (DocumentListener l : documentListeners) {
            l.onPageRectIndexChanged(doc, pageIndex, rectF, annotIndex);
        }
    }

    /**
     * notifyPageMoved passes its from and to indexes as start and end.
     */
    public void dispatchPageRangeChanged(DM_Document doc, int startPageIndex, int endPageIndex) {
        for (DocumentListener l : documentListeners) {
            l.onPageRangeMoved(doc, startPageIndex, endPageIndex);
        }
    }

    /**
     * notifyAnnotSelected routes here with the selected annotation.
     */
    public void dispatchAnnotEvent(DM_Document doc, DM_Annot annot) {
        for (DocumentListener l : documentListeners) {
            l.onAnnotEvent(doc, annot);
        }
    }

    /**
     * Reaches onDocRefresh; refreshDocument routes here.
     */
    public void dispatchDocEvent(DM_Document doc) {
        for (DocumentListener l : documentListeners) {
            l.onDocRefresh(doc);
        }
    }

    /**
     * notifyFormImported routes here.
     */
    public void dispatchPageIndexEvent(DM_Document doc, int pageIndex) {
        for (DocumentListener l : documentListeners) {
            l.onPageIndexEvent(doc, pageIndex);
        }
    }

    /**
     * notifyFormReset routes here.
     */
    public void dispatchDocumentChanged(DM_Document doc) {
        for (DocumentListener l : documentListeners) {
            l.onDocumentChanged(doc);
        }
    }

    /**
     * refreshDocumentState routes here with its flag as saved.
     */
    public void dispatchDocBoolEvent(DM_Document doc, boolean saved) {
        for (DocumentListener l : documentListeners) {
            l.onDocBoolEvent(doc, saved);
        }
    }

    /**
     * Reached by both onDocumentReloaded and notifyDocReloaded; the page index of the former is
     * dropped.
     */
    public void dispatchDocumentReloaded(DM_Document doc) {
        for (DocumentListener l : documentListeners) {
            l.onDocumentReloaded(doc);
        }
    }

    /**
     * startDocumentPolling routes here.
     */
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

    /**
     * Runs two passes with the same callback: every DocumentListener gets onViewEvent first, then
     * every DocEventListener gets onPanelStateChanged.
     */
    public void dispatchViewEvent(ViewCallback viewCallback) {
        for (DocumentListener l : documentListeners) {
            l.onViewEvent(viewCallback);
        }
        for (DocEventListener l : docEventListeners) {
            l.onPanelStateChanged(viewCallback);
        }
    }

    /**
     * PageStateListener subscribers, reached by onPageChanged(doc, int) and the bookmark
     * notifications.
     */
    ArrayList<PageStateListener> pageListeners = new ArrayList<>();

    public boolean addPageStateListener(PageStateListener l) {
        pageListeners.add(l);
        return true;
    }

    public boolean removePageStateListener(PageStateListener l) {
        pageListeners.remove(l);
        return true;
    }

    /**
     * Both onPageChanged(doc, int) and notifyBookmarkAdded route here.
     */
    public void dispatchPageStateChanged(DM_Document doc, int pageIndex) {
        for (PageStateListener l : pageListeners) {
            l.onPageStateChanged(doc, pageIndex);
        }
    }

    /**
     * notifyBookmarkRemoved routes here.
     */
    public void dispatchPageStateReset(DM_Document doc, int pageIndex) {
        for (PageStateListener l : pageListeners) {
            l.onPageStateReset(doc, pageIndex);
        }
    }

    /**
     * JSON message subscribers; the onVersionNotification, onChangeMessage, onOtherChangeMessage
     * and onPollingFailed aliases feed their dispatches.
     */
    ArrayList<JsonListener> jsonListeners = new ArrayList<>();

    public boolean addJsonListener(JsonListener l) {
        jsonListeners.add(l);
        return true;
    }

    public boolean removeJsonListener(JsonListener l) {
        jsonListeners.remove(l);
        return true;
    }

    /**
     * StringListener subscribers. dispatchIntEvent also goes to this list, not to intListeners.
     */
    ArrayList<StringListener> stringListeners = new ArrayList<>();

    public boolean addStringListener(StringListener l) {
        stringListeners.add(l);
        return true;
    }

    public boolean removeStringListener(StringListener l) {
        stringListeners.remove(l);
        return true;
    }

    /**
     * TripleListener subscribers. The login aliases register here, and account changes are sent
     * here.
     */
    ArrayList<TripleListener> tripleListeners = new ArrayList<>();

    public boolean addTripleListener(TripleListener l) {
        tripleListeners.add(l);
        return true;
    }

    public boolean removeTripleListener(TripleListener l) {
        tripleListeners.remove(l);
        return true;
    }


    /**
     * Subscribers for dispatchSharedStringEvent.
     */
    ArrayList<SharedStringListener> sharedStringListeners = new ArrayList<>();

    public boolean addSharedStringListener(SharedStringListener l) {
        sharedStringListeners.add(l);
        return true;
    }

    public boolean removeSharedStringListener(SharedStringListener l) {
        sharedStringListeners.remove(l);
        return true;
    }


    /**
     * IndexListener subscribers. setSyncModeListener clears the list, which drops everything added
     * through addIndexListener.
     */
    ArrayList<IndexListener> indexListeners = new ArrayList<>();

    /**
     * setSyncModeListener(null) is what empties this list.
     */
    public boolean addIndexListener(IndexListener l) {
        indexListeners.add(l);
        return true;
    }


    /**
     * ValueListener subscribers, reached by queryDocument.
     */
    ArrayList<ValueListener> valueListeners = new ArrayList<ValueListener>();

    public boolean addValueListener(ValueListener l) {
        valueListeners.add(l);
        return true;
    }

    public boolean removeValueListener(ValueListener l) {
        valueListeners.remove(l);
        return true;
    }


    /**
     * ReviewLifecycle subscribers. enterShareReview calls start on each of them, and
     * exitShareReview calls stop.
     */
    ArrayList<ReviewLifecycle> sharedReviewListeners = new ArrayList<>();

    public boolean addSharedReviewListener(ReviewLifecycle l) {
        sharedReviewListeners.add(l);
        return true;
    }

    public boolean removeSharedReviewListener(ReviewLifecycle l) {
        sharedReviewListeners.remove(l);
        return true;
    }

    /**
     * IntListener subscribers. The register, add and state-listener aliases below all feed this
     * one list.
     */
    ArrayList<IntListener> intListeners = new ArrayList<>();

    public boolean addIntListener(IntListener l) {
        intListeners.add(l);
        return true;
    }

    public boolean removeIntListener(IntListener l) {
        intListeners.remove(l);
        return true;
    }


    /**
     * Separate from accountListeners and subscriptionListeners; dispatchBoolEvent reaches only
     * this list.
     */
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
     * Each listener receives the same callback object, so any or all of them may report through
     * it.
     */
    public void dispatchJsonRequest(String args, String action, ArrayList<String> left, TaggedResultAdapter callback) {
        for (JsonListener l : jsonListeners) {
            l.onJsonRequest(args, action, left, callback);
        }
    }

    /**
     * onPollingFailed routes here.
     */
    public void dispatchJsonSync() {
        for (JsonListener l : jsonListeners) {
            l.onJsonSync();
        }
    }

    /**
     * startShareReview routes here. StringListener's default onStringBoolEvent hands on to
     * onCpdfShareReviewStart and then onFileOpened.
     */
    public void dispatchStringBoolEvent(String key, String value, boolean fromAnnot) {
        for (StringListener l : stringListeners) {
            l.onStringBoolEvent(key, value, fromAnnot);
        }
    }

    /**
     * endShareReview routes here. The default chain runs onCpdfShareReviewStop and then
     * onFileClosed.
     */
    public void dispatchStringEvent(String jsonStr) {
        for (StringListener l : stringListeners) {
            l.onStringEvent(jsonStr);
        }
    }

    /**
     * Goes to StringListener.onIntEvent, not to IntListener. setReviewAutoOperTime sends its
     * seconds here, and the default chain runs onTrainingTime and then onFileStateChanged.
     */
    public void dispatchIntEvent(int page) {
        for (StringListener l : stringListeners) {
            l.onIntEvent(page);
        }
    }


    /**
     * queryDocument sends a document id as the key.
     */
    public void dispatchValueEvent(String key, MarkerListener value) {
        for (ValueListener l : valueListeners) {
            l.onValueChanged(key, value);
        }
    }


    /**
     * Account changes arrive here: email, userId and token land in the annotId, type and jsonStr
     * parameters in that order.
     */
    public void dispatchTripleEvent(String annotId, String type, String jsonStr) {
        for (TripleListener l : tripleListeners) {
            l.onTripleEvent(annotId, type, jsonStr);
        }
    }

    public void dispatchSharedStringEvent(String annotId, String type, String jsonStr) {
        for (SharedStringListener l : sharedStringListeners) {
            l.onSharedTripleEvent(annotId, type, jsonStr);
        }
    }

    /**
     * Called on every entry, even though setSyncModeListener normally leaves one.
     */
    public void dispatchIndexEvent(int page) {
        for (IndexListener l : indexListeners) {
            l.onIndexChanged(page);
        }
    }

    /**
     * enterShareReview routes here.
     */
    public void dispatchSharedReviewStart() {
        for (ReviewLifecycle l : sharedReviewListeners) {
            l.start();
        }
    }

    /**
     * exitShareReview routes here.
     */
    public void dispatchSharedReviewStop() {
        for (ReviewLifecycle l : sharedReviewListeners) {
            l.stop();
        }
    }

    /**
     * updateServiceType routes here.
     */
    public void dispatchIntValueEvent(int status) {
        for (IntListener l : intListeners) {
            l.onIntValue(status);
        }
    }

    /**
     * Only boolListeners are called; login and subscription state use their own lists.
     */
    public void dispatchBoolEvent(boolean isChanged) {
        for (BoolListener l : boolListeners) {
            l.onBoolEvent(isChanged);
        }
    }

    public void addReadyListener(ReadyListener l) {
        readyListeners.add(l);
    }

    /**
     * Listeners added after this call get nothing, because readiness is not remembered.
     */
    public void dispatchReady() {
        for (ReadyListener l : readyListeners) {
            l.onReady();
        }
    }


    /**
     * Also reached through the addListener(ScreenListener) overload.
     */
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

    /**
     * Stores into pageStateListeners, the PageEventListener list.
     */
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

    /**
     * notifyDocPrepared routes here; DocListener's default onDocPrepared hands on to
     * onDocWillOpen.
     */
    public void dispatchDocPrepared(DM_Document doc) {
        for (DocListener l : docListeners) {
            l.onDocPrepared(doc);
        }
    }

    /**
     * onDocumentClosing routes here; the default hands on to onDocWillClose.
     */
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

    /**
     * The default onDocAttached hands on to onDocReloaded.
     */
    public void dispatchDocAttached(DM_Document doc) {
        for (DocListener l : docListeners) {
            l.onDocAttached(doc);
        }
    }

    /**
     * Shared by onDocumentSaving and prepareExport, so listeners cannot tell a save from an export
     * here.
     */
    public void dispatchDocWillSave(DM_Document doc) {
        for (DocListener l : docListeners) {
            l.onDocWillSave(doc);
        }
    }

    /**
     * Reached by onDocumentSaved, whose page count is dropped, and by notifyDocSaved.
     */
    public void dispatchDocSaved(DM_Document doc) {
        for (DocListener l : docListeners) {
            l.onDocSaved(doc);
        }
    }

    /**
     * onDocumentClosed calls this before dispatchPageRangeRemoved, so every listener gets
     * onDocClosed(doc) first.
     */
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

    /**
     * The default hands on to onDocClosed(doc, from, to); the close path passes (0, 0) here.
     */
    public void dispatchPageRangeRemoved(DM_Document doc, int startPageIndex, int endPageIndex) {
        for (DocListener l : docListeners) {
            l.onPageRangeRemoved(doc, startPageIndex, endPageIndex);
        }
    }

    /**
     * onOpenError routes here, with error and extraError in the two slots named as page indexes.
     * The default hands on to onSettingsPagesChanged.
     */
    public void dispatchDocRangeChanged(DocumentSettings ds, int startPageIndex, int endPageIndex) {
        for (DocListener l : docListeners) {
            l.onDocRangeChanged(ds, startPageIndex, endPageIndex);
        }
    }

    /**
     * onPageInserted routes here; the default hands on to onPageChanged(doc, pageIndex).
     */
    public void dispatchPageAdded(DM_Document doc, int pageIndex) {
        for (DocListener l : docListeners) {
            l.onPageAdded(doc, pageIndex);
        }
    }

    /**
     * notifyOpened sends (0, 0). The DocListener default turns this into onDocOpened(doc, 0, 0),
     * read there as opened without error.
     */
    public void dispatchPageRangeInserted(DM_Document doc, int startPageIndex, int endPageIndex) {
        for (DocListener l : docListeners) {
            l.onPageRangeInserted(doc, startPageIndex, endPageIndex);
        }
    }

    /**
     * The new range is computed from the document's current page count, so doc must be non-null.
     * Example: 10 pages now and 8 before gives onPageRangeUpdated(doc, 0, 9, 8). A document with
     * no pages gives an end index of -1.
     */
    public void dispatchPageCountChanged(DM_Document doc, int oldPageCount) {
        for (DocListener l : docListeners) {
            l.onPageRangeUpdated(doc, 0, doc.getPageCount() - 1, oldPageCount);
        }
    }

    /**
     * beginOpen routes here; the default hands on to onSettingsChanged.
     */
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

    /**
     * onAnnotAdded routes here; AnnotListener has no default for onAnnotAdded, so every listener
     * implements it.
     */
    public void dispatchAnnotAdded(DM_Page page, DM_Annot annot, AppParams params) {
        for (AnnotListener l : annotListeners) {
            l.onAnnotAdded(page, annot, params);
        }
    }

    /**
     * onAnnotModified routes here; AnnotListener's default onAnnotUpdated hands on to the
     * listener's onAnnotModified.
     */
    public void dispatchAnnotUpdated(DM_Page page, DM_Annot annot, AppParams params) {
        for (AnnotListener l : annotListeners) {
            l.onAnnotUpdated(page, annot, params);
        }
    }

    /**
     * The default onAnnotRemoved hands on to onAnnotDeleted.
     */
    public void dispatchAnnotRemoved(DM_Page page, DM_Annot annot, AppParams params) {
        for (AnnotListener l : annotListeners) {
            l.onAnnotRemoved(page, annot, params);
        }
    }

    /**
     * onCurrentAnnotChanged routes here with the previous and new annotation.
     */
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

    /**
     * Reaches onUndoItemAdded with the new item.
     */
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

    /**
     * Listeners receive this in onUndoPerformed.
     */
    public void dispatchUndoFinished(DM_Document doc, IDM_UndoItem item) {
        for (DocumentUndoListener l : undoListeners) {
            l.onUndoPerformed(doc, item);
        }
    }

    public void dispatchWillRedo(DM_Document doc, IDM_UndoItem item) {
        for (DocumentUndoListener l : undoListeners) {
            l.onWillRedo(doc, item);
        }
    }

    /**
     * Listeners receive this in onRedoPerformed.
     */
    public void dispatchRedoFinished(DM_Document doc, IDM_UndoItem item) {
        for (DocumentUndoListener l : undoListeners) {
            l.onRedoPerformed(doc, item);
        }
    }

    public void dispatchUndoItemRemoved(DM_Document doc, IDM_UndoItem item) {
        for (DocumentUndoListener l : undoListeners) {
            l.onUndoItemRemoved(doc, item);
        }
    }

    /**
     * Each listener gets onUndoCleared and then onRedoCleared, both with a null item, so
     * implementations must accept null there.
     */
    public void dispatchUndoStackCleared(DM_Document doc) {
        for (DocumentUndoListener l : undoListeners) {
            l.onUndoCleared(doc, null);
            l.onRedoCleared(doc, null);
        }
    }

    /**
     * Calls only onRedoCleared, with a null item.
     */
    public void dispatchRedoCleared(DM_Document doc) {
        for (DocumentUndoListener l : undoListeners) {
            l.onRedoCleared(doc, null);
        }
    }

    public void dispatchUndoStateChanged(DM_Document doc) {
        for (DocumentUndoListener l : undoListeners) {
            l.onUndoStateChanged(doc);
        }
    }

    /**
     * Tool change subscribers; the old and new Tool arrive in parameters named oldDoc and newDoc.
     */
    ArrayList<DocChangeListener> docChangeListeners = new ArrayList<>();

    public void addDocChangeListener(DocChangeListener l) {
        docChangeListeners.add(l);
    }

    public void removeDocChangeListener(DocChangeListener l) {
        docChangeListeners.remove(l);
    }

    /**
     * onToolChanged routes here.
     */
    public void dispatchDocChanged(com.ralderia.doc.Tool oldDoc, com.ralderia.doc.Tool newDoc) {
        for (DocChangeListener l : docChangeListeners) {
            l.onDocChanged(oldDoc, newDoc);
        }
    }

    /* ------------------------------------------------------------------------------------------
     * The names under which the modules and the document engine reach the hub. Each one hands on
     * to the list or dispatch above that carries the same event.
     * ------------------------------------------------------------------------------------------ */

    // activity events, handed on by the reader controller

    public void onUserInteraction(Activity activity) { dispatchUserInteraction(activity); }

    /**
     * This is the one path that updates lastActivityTime; the overload taking an Activity notifies
     * listeners but does not mark activity.
     */
    public void onUserInteraction() { markActive(); }

    /**
     * Passes the keyboard flag and height to dispatchKeyboardChange unchanged.
     */
    public void onKeyboardChange(boolean showing, int height) { dispatchKeyboardChange(showing, height); }

    public boolean onPrepareOptionsMenu(Activity activity) { return dispatchPrepareOptionsMenu(activity); }

    public void onLanguageChanged(Activity activity) { dispatchLanguageChanged(activity); }

    public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) { return dispatchKeyDown(activity, keyCode, event); }

    public void onConfigurationChanged(Activity activity, Configuration config) { dispatchConfigurationChanged(activity, config); }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { dispatchActivityResult(activity, requestCode, resultCode, data); }

    /**
     * Alias of addActivityListener; like it, returns true in every case.
     */
    public boolean registerActivityListener(ActivityListener l) { return addActivityListener(l); }

    public boolean unregisterActivityListener(ActivityListener l) { return removeActivityListener(l); }

    /**
     * Feeds the shared activity list, so the listener also receives menu, key, configuration and
     * result events.
     */
    public boolean addKeyboardListener(ActivityListener l) { return addActivityListener(l); }

    // document lifecycle (DocListener)

    public void registerDocListener(DocListener l) { addDocListener(l); }

    /**
     * The register, unregister, add and remove aliases for DocListener all work on docListeners,
     * so using two of them for one object doubles its events.
     */
    public void unregisterDocListener(DocListener l) { removeDocListener(l); }

    /**
     * This overload takes a DocListener; the one taking a DocEventListener goes to
     * docEventListeners.
     */
    public void registerDocEventListener(DocListener l) { addDocListener(l); }

    public void unregisterDocEventListener(DocListener l) { removeDocListener(l); }

    public void registerListener(DocListener l) { addDocListener(l); }

    public void unregisterListener(DocListener l) { removeDocListener(l); }

    public void addListener(DocListener l) { addDocListener(l); }

    public void removeListener(DocListener l) { removeDocListener(l); }

    /**
     * Overload by parameter type: a StringListener goes to stringListeners, while a DocListener or
     * a DocumentListener goes to its own list.
     */
    public boolean registerListener(StringListener l) { return addStringListener(l); }

    public boolean unregisterListener(StringListener l) { return removeStringListener(l); }

    /**
     * Reaches DocListener.onDocOpened(ds) before any DM_Document exists.
     */
    public void beginOpen(DocumentSettings ds) { dispatchDocOpened(ds); }

    /** doc is null when opening failed. */
    public void notifyOpened(DM_Document doc, int pageCount, int flags) {
        // pageCount and flags are not passed on; listeners see only (0, 0).
        if (doc != null)
            dispatchPageRangeInserted(doc, 0, 0);
    }

    /**
     * Both error codes travel in the page-index slots of onDocRangeChanged.
     */
    public void onOpenError(DocumentSettings ds, int error, int extraError) { dispatchDocRangeChanged(ds, error, extraError); }

    public void onDocumentClosing(DM_Document doc) { dispatchDocReleased(doc); }

    /**
     * pageCount and flags are not passed on.
     */
    public void onDocumentClosed(DM_Document doc, int pageCount, int flags) {
        dispatchDocClosed(doc);
        // Runs after every listener got onDocClosed(doc); the default then calls onDocClosed(doc,
        // 0, 0).
        dispatchPageRangeRemoved(doc, 0, 0);
    }

    /**
     * Same dispatch as prepareExport.
     */
    public void onDocumentSaving(DM_Document doc) { dispatchDocWillSave(doc); }

    public void onDocumentSaved(DM_Document doc, int pageCount) { dispatchDocSaved(doc); }

    /**
     * Same dispatch as onDocumentSaved, without a page count.
     */
    public void notifyDocSaved(DM_Document doc) { dispatchDocSaved(doc); }

    public void prepareExport(DM_Document doc) { dispatchDocWillSave(doc); }

    /**
     * The default onPageAdded hands on to onPageChanged(doc, pageIndex).
     */
    public void onPageInserted(DM_Document doc, int pageIndex) { dispatchPageAdded(doc, pageIndex); }

    /**
     * onPageRemoved has no default, so every DocListener implements it.
     */
    public void onPageDeleted(DM_Document doc, int pageIndex) { dispatchPageRemoved(doc, pageIndex); }

    // panel state (DocEventListener)

    ArrayList<DocEventListener> docEventListeners = new ArrayList<>();

    /**
     * Panel-state subscribers that dispatchViewEvent calls after the DocumentListeners.
     */
    public void registerDocEventListener(DocEventListener l) { docEventListeners.add(l); }

    /**
     * Dispatches at once and keeps no reference, so listeners registered later never see this
     * callback.
     */
    public void addViewCallback(ViewCallback viewCallback) { dispatchViewEvent(viewCallback); }

    // document details (DocumentListener)

    public boolean registerDocumentListener(DocumentListener l) { return addDocumentListener(l); }

    /**
     * Alias of removeDocumentListener; returns true even when the listener was absent.
     */
    public boolean unregisterDocumentListener(DocumentListener l) { return removeDocumentListener(l); }

    public boolean registerListener(DocumentListener l) { return addDocumentListener(l); }

    public boolean unregisterListener(DocumentListener l) { return removeDocumentListener(l); }

    /**
     * Alias of addDocumentListener.
     */
    public boolean addStateListener(DocumentListener l) { return addDocumentListener(l); }

    /**
     * The type value travels in the pageIndex slot of onDocPageEvent.
     */
    public void onSecurityRemoved(DM_Document doc, int type) { dispatchPageIndexChanged(doc, type); }

    /**
     * The mode value travels in the pageIndex slot, as for onSecurityRemoved.
     */
    public void notifyDocumentChanged(DM_Document doc, int mode) { dispatchPageIndexChanged(doc, mode); }

    /**
     * Reads isModified here, so doc must be non-null.
     */
    public void onModifiedChanged(DM_Document doc) { dispatchDocFlagChanged(doc, doc.isModified()); }

    /**
     * The query and direction land in the filePath and pageCount slots.
     */
    public void onSearchAction(DM_Document doc, String query, int direction) { dispatchDocStringIndexEvent(doc, query, direction); }

    /**
     * The state value lands in the annotIndex slot.
     */
    public void updateAnnotState(DM_Document doc, int pageIndex, RectF rect, int state) { dispatchPageRectIndexEvent(doc, pageIndex, rect, state); }

    /**
     * Reaches DocumentListener.onAnnotEvent with the selected annotation.
     */
    public void notifyAnnotSelected(DM_Document doc, DM_Annot annot) { dispatchAnnotEvent(doc, annot); }

    /**
     * Reaches onDocRefresh.
     */
    public void refreshDocument(DM_Document doc) { dispatchDocEvent(doc); }

    /**
     * Reaches onDocBoolEvent with the state as the saved flag.
     */
    public void refreshDocumentState(DM_Document doc, boolean state) { dispatchDocBoolEvent(doc, state); }

    /**
     * Reaches onDocSaveFinished.
     */
    public void finishExport(DM_Document doc) { dispatchDocSaveFinished(doc); }

    /**
     * Reaches onPageEvent.
     */
    public void updateDocument(DM_Document doc, int pageIndex) { dispatchPageEvent(doc, pageIndex); }

    /**
     * Reaches onDocumentChanged.
     */
    public void notifyFormReset(DM_Document doc) { dispatchDocumentChanged(doc); }

    /**
     * Reaches onPageIndexEvent.
     */
    public void notifyFormImported(DM_Document doc, int pageIndex) { dispatchPageIndexEvent(doc, pageIndex); }

    /**
     * Reaches onPageRangeEvent.
     */
    public void notifyFormExported(DM_Document doc, int startPageIndex, int endPageIndex) { dispatchPageRangeEvent(doc, startPageIndex, endPageIndex); }

    /**
     * Reaches onPageRangeMoved, not onPagesMoved.
     */
    public void notifyPageMoved(DM_Document doc, int fromIndex, int toIndex) { dispatchPageRangeChanged(doc, fromIndex, toIndex); }

    /**
     * The page index is dropped; listeners get only the document.
     */
    public void onDocumentReloaded(DM_Document doc, int pageIndex) { dispatchDocumentReloaded(doc); }

    /**
     * Reaches onDocumentActivated.
     */
    public void startDocumentPolling(DM_Document doc) { dispatchDocumentActivated(doc); }

    // pages (PageStateListener)

    public void onPageChanged(DM_Document doc, int pageIndex) { dispatchPageStateChanged(doc, pageIndex); }

    /**
     * Same dispatch as onPageChanged(doc, int), so listeners cannot tell a bookmark addition from
     * a page change.
     */
    public void notifyBookmarkAdded(DM_Document doc, int pageIndex) { dispatchPageStateChanged(doc, pageIndex); }

    /**
     * Listeners receive this in onPageStateReset.
     */
    public void notifyBookmarkRemoved(DM_Document doc, int pageIndex) { dispatchPageStateReset(doc, pageIndex); }

    // annotations (AnnotListener)

    public void registerAnnotListener(AnnotListener l) { addAnnotListener(l); }

    /**
     * Overload by parameter type; an AnnotListener goes to annotListeners.
     */
    public void registerListener(AnnotListener l) { addAnnotListener(l); }

    public void unregisterListener(AnnotListener l) { removeAnnotListener(l); }

    /**
     * Alias of addAnnotListener; no duplicate check.
     */
    public void addListener(AnnotListener l) { addAnnotListener(l); }

    /**
     * Reaches AnnotListener.onAnnotAdded.
     */
    public void onAnnotAdded(DM_Page page, DM_Annot annot, AppParams params) { dispatchAnnotAdded(page, annot, params); }

    /**
     * Goes through dispatchAnnotUpdated, whose default lands in the listener's onAnnotModified.
     */
    public void onAnnotModified(DM_Page page, DM_Annot annot, AppParams params) { dispatchAnnotUpdated(page, annot, params); }

    /**
     * Goes through dispatchAnnotRemoved, whose default lands in onAnnotDeleted.
     */
    public void onAnnotRemoved(DM_Page page, DM_Annot annot, AppParams params) { dispatchAnnotRemoved(page, annot, params); }

    /**
     * Reaches onAnnotReplaced with the previous and new current annotation.
     */
    public void onCurrentAnnotChanged(DM_Annot oldAnnot, DM_Annot annot) { dispatchAnnotReplaced(oldAnnot, annot); }

    /**
     * Set together with annotSyncEnabled by setAnnotListener; this listener is held apart from
     * annotListeners.
     */
    AnnotListener annotSyncListener;
    boolean annotSyncEnabled;

    /** The listener that the review sync sets while it applies the server's annotations. */
    public void setAnnotListener(AnnotListener listener, boolean enabled) {
        annotSyncListener = listener;
        annotSyncEnabled = enabled;
    }

    // tools (DocChangeListener)

    public void registerDocChangeListener(DocChangeListener l) { addDocChangeListener(l); }

    /**
     * Alias of removeDocChangeListener.
     */
    public void unregisterDocChangeListener(DocChangeListener l) { removeDocChangeListener(l); }

    public void registerToolChangeListener(DocChangeListener l) { addDocChangeListener(l); }

    public void addListener(DocChangeListener l) { addDocChangeListener(l); }

    public void removeListener(DocChangeListener l) { removeDocChangeListener(l); }

    /**
     * Reaches DocChangeListener.onDocChanged with the old and new Tool.
     */
    public void onToolChanged(Tool oldTool, Tool newTool) { dispatchDocChanged(oldTool, newTool); }

    /**
     * Null until registerController runs; resetState and refresh do nothing while it is null.
     */
    ReaderCore controller;

    /** The reader controller whose tools the hub resets and whose view it refreshes. */
    public void registerController(ReaderCore controller) { this.controller = controller; }

    /**
     * Deselects the current annotation. The current tool stays: a tool's activation changes the
     * read mode, which calls this, and callers that leave the tool do so themselves.
     */
    public void resetState() {
        // Without a controller there is no view to ask for the document.
        if (controller == null)
            return;
        // The reader view may have no document open; the null check below covers that.
        DM_Document doc = controller.getReaderView().getDocument();
        // setCurrentAnnot runs only when an annotation is selected, so calling this with nothing
        // selected changes nothing.
        if (doc != null && doc.getCurrentAnnot() != null)
            doc.setCurrentAnnot(null, false);
    }

    /**
     * resetCurrentTool, dismissTool, dismissAll and dismissAllTools all only deselect the
     * annotation, like resetState.
     */
    public void resetCurrentTool() { resetState(); }

    public void dismissTool() { resetState(); }

    public void dismissAll() { resetState(); }

    public void dismissAllTools() { resetState(); }

    /**
     * Asks the reader view to refresh; nothing happens without a controller.
     */
    public void refresh() {
        if (controller != null)
            controller.getReaderView().refresh();
    }

    /** Out of memory: the listeners drop what they cache. */
    public void handleOutOfMemory() { flushListeners(); }

    // undo (DocumentUndoListener)

    public void registerUndoEventListener(DocumentUndoListener l) { addUndoListener(l); }

    /**
     * Alias of removeUndoListener.
     */
    public void unregisterUndoEventListener(DocumentUndoListener l) { removeUndoListener(l); }

    // app start (ActionCallback), readiness, screen

    public void addActionCallback(ActionCallback l) { addStartListener(l); }

    /**
     * Alias of addReadyListener.
     */
    public void addListener(ReadyListener l) { addReadyListener(l); }

    /**
     * Alias of addScreenListener.
     */
    public void addListener(ScreenListener l) { addScreenListener(l); }

    /**
     * Alias of removeScreenListener.
     */
    public void removeListener(ScreenListener l) { removeScreenListener(l); }

    // permissions and the managed-app policy

    public boolean registerPermissionListener(PermissionListener l) { return addPermissionListener(l); }

    /** The managed-app policy was reloaded: listeners check what is allowed now. */
    public void dispatchPolicyUpdated() {
        // Only listeners that are DefaultPermissionListener instances get onPolicyUpdated; any
        // other PermissionListener is skipped.
        for (PermissionListener l : permissionListeners) {
            if (l instanceof DefaultPermissionListener)
                ((DefaultPermissionListener) l).onPolicyUpdated();
        }
    }

    // account (TripleListener for sign-in, BoolListener for the signed-in state)

    public boolean registerLoginListener(TripleListener l) { return addTripleListener(l); }

    /**
     * Alias of removeTripleListener.
     */
    public boolean unregisterLoginListener(TripleListener l) { return removeTripleListener(l); }

    /**
     * Overload by parameter type; a TripleListener goes to tripleListeners.
     */
    public boolean addListener(TripleListener l) { return addTripleListener(l); }

    /**
     * Sends email, userId and token to every TripleListener in that order.
     */
    public void notifyAccountChanged(String email, String userId, String token) { dispatchTripleEvent(email, userId, token); }

    /**
     * updateAccountInfo and syncAccount both reach notifyAccountChanged.
     */
    public void updateAccountInfo(String email, String userId, String token) { notifyAccountChanged(email, userId, token); }

    /**
     * Sign-in state subscribers, kept apart from boolListeners so only setLoginState reaches them.
     */
    ArrayList<BoolListener> accountListeners = new ArrayList<>();

    public void registerAccountListener(BoolListener l) { accountListeners.add(l); }

    public void unregisterAccountListener(BoolListener l) { accountListeners.remove(l); }

    /**
     * Calls onBoolEvent on each account listener with the signed-in flag.
     */
    public void setLoginState(boolean loggedIn) {
        for (BoolListener l : accountListeners) {
            l.onBoolEvent(loggedIn);
        }
    }

    /**
     * Purchase state subscribers, called only by notifySubscriptionChanged.
     */
    ArrayList<BoolListener> subscriptionListeners = new ArrayList<>();

    public void addSubscriptionListener(BoolListener l) { subscriptionListeners.add(l); }

    public void removeSubscriptionListener(BoolListener l) { subscriptionListeners.remove(l); }

    /**
     * Calls onBoolEvent on each subscription listener with the purchased flag.
     */
    public void notifySubscriptionChanged(boolean purchased) {
        for (BoolListener l : subscriptionListeners) {
            l.onBoolEvent(purchased);
        }
    }

    /**
     * Alias of addBoolListener.
     */
    public boolean registerBoolListener(BoolListener l) { return addBoolListener(l); }

    public boolean unregisterBoolListener(BoolListener l) { return removeBoolListener(l); }

    // status values (IntListener) and indexes

    public boolean registerIntListener(IntListener l) { return addIntListener(l); }

    /**
     * Alias of removeIntListener; returns true in every case.
     */
    public boolean unregisterIntListener(IntListener l) { return removeIntListener(l); }

    public boolean registerListener(IntListener l) { return addIntListener(l); }

    public boolean unregisterListener(IntListener l) { return removeIntListener(l); }

    /**
     * Same list as registerIntListener; the name does not select a different list.
     */
    public boolean registerStateListener(IntListener l) { return addIntListener(l); }

    public boolean unregisterStateListener(IntListener l) { return removeIntListener(l); }

    public boolean addListener(IntListener l) { return addIntListener(l); }

    public boolean removeListener(IntListener l) { return removeIntListener(l); }

    /**
     * Reaches IntListener.onIntValue with the type.
     */
    public void updateServiceType(int type) { dispatchIntValueEvent(type); }

    /**
     * The seconds go to StringListener.onIntEvent, not to intListeners.
     */
    public void setReviewAutoOperTime(int seconds) { dispatchIntEvent(seconds); }

    /** The one listener of the sync mode; setting the same listener again leaves it set. */
    public void setSyncModeListener(IndexListener l) {
        // Clearing first keeps at most this one entry. Example: [A, B] becomes [C] after
        // setSyncModeListener(C), and becomes empty after setSyncModeListener(null).
        indexListeners.clear();
        if (l != null)
            indexListeners.add(l);
    }

    // connected documents and reviews (ValueListener, JsonListener, ReviewLifecycle)

    public boolean registerValueListener(ValueListener l) { return addValueListener(l); }

    /**
     * Alias of removeValueListener.
     */
    public boolean unregisterValueListener(ValueListener l) { return removeValueListener(l); }

    /**
     * The document id becomes the key of onValueChanged, with the marker as the value.
     */
    public void queryDocument(String docId, MarkerListener marker) { dispatchValueEvent(docId, marker); }

    /**
     * Alias of addJsonListener.
     */
    public boolean registerJsonListener(JsonListener l) { return addJsonListener(l); }

    public boolean unregisterJsonListener(JsonListener l) { return removeJsonListener(l); }

    /**
     * Version notifications reach onJsonAdded.
     */
    public void onVersionNotification(JSONObject message) { dispatchJsonAdded(message); }

    /**
     * Change messages reach onJsonUpdated.
     */
    public void onChangeMessage(JSONObject message) { dispatchJsonUpdated(message); }

    /**
     * Other change messages reach onJsonRemoved.
     */
    public void onOtherChangeMessage(JSONObject message) { dispatchJsonRemoved(message); }

    /**
     * A polling failure reaches onJsonSync.
     */
    public void onPollingFailed() { dispatchJsonSync(); }

    /**
     * Alias of addSharedReviewListener.
     */
    public boolean addReviewLifecycle(ReviewLifecycle l) { return addSharedReviewListener(l); }

    public boolean removeReviewLifecycle(ReviewLifecycle l) { return removeSharedReviewListener(l); }

    /**
     * Calls start on each ReviewLifecycle entry.
     */
    public void enterShareReview() { dispatchSharedReviewStart(); }

    /**
     * Calls stop on each ReviewLifecycle entry.
     */
    public void exitShareReview() { dispatchSharedReviewStop(); }

    /**
     * The session id, user id and flag land in the key, value and fromAnnot slots of
     * dispatchStringBoolEvent.
     */
    public void startShareReview(String sessionId, String userId, boolean anonymous) { dispatchStringBoolEvent(sessionId, userId, anonymous); }

    /**
     * The session id travels as the string of dispatchStringEvent.
     */
    public void endShareReview(String sessionId) { dispatchStringEvent(sessionId); }

    // sharing

    public void onShareToMail(Object item, String appName) {
        // Only records the named statistics event; item and appName are not read.
        Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SHARE_MAIL");
    }

    /**
     * Only records the statistics event; item is not read.
     */
    public void onShareToEvernote(Object item) {
        Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SHARE_EVERNOTE");
    }

    // work off the main thread

    public void runTask(Runnable task) { AppCore.getInstance().getThreadManager().execute(task); }

    /**
     * Calls the named method of a registered module with the arguments; the listener gets the
     * method's int result, or success false when there is no such module or method.
     */
    public void callService(String serviceName, String methodName, ArrayList<String> args, TaggedResultAdapter<Integer, Void, Void> listener) {
        // A null module is turned into NoSuchMethodException so that it takes the same failure
        // path as a missing method.
        AppModule module = AppCore.getInstance().findModule(serviceName);
        try {
            if (module == null)
                throw new NoSuchMethodException(serviceName);
            // getMethod finds only public methods, inherited ones included, whose single parameter
            // type is exactly ArrayList. A method declared with List as its parameter is not
            // found, and the call reports failure.
            Method method = module.getClass().getMethod(methodName, ArrayList.class);
            // An exception thrown inside the module method arrives wrapped in
            // InvocationTargetException and is caught below. Example: a method returning Integer 3
            // gives onResult(true, 3, null, null), and a void method gives null here, then
            // onResult(true, 0, null, null).
            Object result = method.invoke(module, args);
            if (listener != null)
                listener.onResult(true, result instanceof Integer ? (Integer) result : 0, null, null);
        } catch (Exception e) {
            // Any failure reports success false with -1 as the value.
            if (listener != null)
                listener.onResult(false, -1, null, null);
        }
    }

    // more document events under the names the modules use

    public void notifyDocReloaded(DM_Document doc) { dispatchDocumentReloaded(doc); }

    /**
     * Goes to DocListener.onDocPrepared, whose default hands on to onDocWillOpen.
     */
    public void notifyDocPrepared(DM_Document doc) { dispatchDocPrepared(doc); }

    /**
     * Reaches onDocFlagChanged with doc.isModified(), so doc must be non-null.
     */
    public void notifyDocModified(DM_Document doc) { onModifiedChanged(doc); }

    /**
     * Reaches onDocSavedAs.
     */
    public void notifyDocOptimized(DM_Document doc) { dispatchDocSavedAs(doc); }

    /**
     * Same dispatch as updateDocument.
     */
    public void notifyDocReset(DM_Document doc, int pageIndex) { dispatchPageEvent(doc, pageIndex); }

    /**
     * Reaches onPageRectDMChanged.
     */
    public void updatePageRect(DM_Document doc, int pageIndex, DM_RectF rect) { dispatchPageRectChanged(doc, pageIndex, rect); }

    /**
     * Reaches DocumentListener.onPageChanged with the page object.
     */
    public void notifyAnnotsChanged(DM_Document doc, DM_Page page) { dispatchPageChanged(doc, page); }

    /**
     * The two template strings arrive in the filePath and oldFilePath slots of onDocPairEvent.
     */
    public void updateRmsInfo(DM_Document doc, String policyTemplates, String watermarkTemplates) { dispatchDocPairEvent(doc, policyTemplates, watermarkTemplates); }

    /**
     * Same path as notifyAccountChanged.
     */
    public void syncAccount(String email, String userId, String token) { notifyAccountChanged(email, userId, token); }
}
