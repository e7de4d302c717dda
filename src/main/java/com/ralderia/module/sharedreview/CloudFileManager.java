/*
 * Keeps the annotations of an open PDF in step with a shared review, over a shared folder, a
 * review web service or a session service chosen by connectPdfMode. Local annotation events pass
 * through the registered AnnotListener, are filtered to the current reviewer and written into sync
 * XML by SharedReviewManager; refreshReviewers or loginAndSync then push them. Remote changes come
 * back through fetchCommentsFromCloud, fetchCommentsFromSmb and startReloadTask, which build add,
 * modify and delete lists on background threads and post them as Messages to uiEventHandler. The
 * handler applies the lists through applyServerAnnots and reports through ReviewCallback. Each job
 * copies currentTag when it starts and gives up once the tag changes or the document closes, while
 * listReady, updateDone and autoRefreshEnabled mark which kind of job is running.
 */
package com.ralderia.module.sharedreview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.data.PreferenceStore;
import com.ralderia.app.event.AnnotListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.logger.FileLogger;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.module.connectpdf.BrowserJsBridge;
import com.ralderia.module.connectpdf.ConnectPdfConfig;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.module.emailreview.EmailIdentityDialog;
import com.ralderia.read.ReaderCore;
import com.ralderia.read.panel.annot.AnnotPanelModule;
import com.ralderia.view.dialog.base.RateDialog;
import com.ralderia.view.dialog.base.RateDialog;
import com.microsoft.aad.adal.Logger;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the reader's Tool interface with empty drawing and touch callbacks; getName returns
 * "ShareReviewTool", the same tool name resolveServerConfig passes to sendEvent. The sync work
 * itself is driven by the public methods, the annotation listener and the two Handlers built
 * during construction.
 */
public class CloudFileManager implements Tool {
    private ReaderCore readContext;
    private AnnotListener annotListener;
    PreferenceStore settings;
    /**
     * Chooses the file-based path (fetchCommentsFromSmb, loginAndSync, folder listing in
     * startReloadTask) over the web-service and session paths; onDocumentOpened resets it to
     * false.
     */
    private boolean sharedFolderMode; //SMB or SharePoint
    /**
     * True after joinCpdfSession and false after startLocalSync. Almost every step branches on it:
     * session calls use sessionId and the account access token, the other calls use serverConfig's
     * url and session token.
     */
    private boolean connectPdfMode;

    // Basic data, different for each document
    private String accountUser;
    /**
     * Null until loadPrefs finds a stored "ReviewEmail"; while null the listener methods,
     * refreshAnnots and refreshCommentsIfReady return at once. joinCpdfSession replaces it with
     * the account email.
     */
    private String reviewerEmail;
    private String smbUser;
    private String smbPassword;
    private String shpUser;
    private String shpPassword;
    /**
     * Built by loadPrefs as the stored ReviewerID followed by the email in parentheses. The
     * listener compares only the part after the first '(' up to the last character with the same
     * part of an annotation author, and capsule titles are compared with the whole key.
     */
    private String reviewerKey; //ReviewerID(ReviewEmail)
    private String countAccount;
    /**
     * Sync folder of the active review, or null when there is none. Its last 36 characters serve
     * as the review key in updateDeadlineAndState, updateReviewerCount, buildReviewerRows and
     * showAnnotList, so it must be at least that long whenever those run.
     */
    private String reviewFolder;
    /**
     * Set by updateXmlPaths and nulled by clearXmlPaths; uiEventHandler drops every message while
     * it is null, which is how results arriving after startLocalSync are ignored.
     */
    private String reviewXmlPath;
    /**
     * Last-sync file read with loadLastSyncXml and written with saveLastSyncData;
     * fetchUpdateComments stores the newest server update time in it as the lower bound for the
     * next incremental fetch.
     */
    private String docInfoXmlPath;
    /**
     * Read from the document in joinCpdfSession and sent with the session requests in
     * checkJoinStatus and showWebDialog.
     */
    private String cpdfDocId;

    /**
     * Cleared at the start of an incremental fetch and set again when uiEventHandler handles its
     * SRMESSAGE_UPDATA or the job ends early. requestCommentSync and autoRefresh skip two calls
     * while it is false and force it true on the third.
     */
    private boolean listReady = true; //Comments Ready or not?
    /**
     * Cleared by startReloadTask for the length of a full reload; applyServerAnnots,
     * processAnnotChain or the SRMESSAGE_RELOAD case set it again, calling onReloadFinished.
     * cancelPendingTasks only tries to remove reloadTask while it is false.
     */
    private boolean updateDone = true; //Refresh Done?
    /**
     * Cleared by refreshReviewers and loginAndSync while local changes are merged and pushed, set
     * again by the SRMESSAGE_SYNCED case. While false the listener skips its onRefreshDone calls
     * and autoRefresh returns without work.
     */
    private boolean autoRefreshEnabled = true; //Can run auto task?
    /**
     * Holds REVIEW_ACTIVE (the initial 1) or REVIEW_OVER; once it is REVIEW_OVER every listener
     * method returns before recording a change.
     */
    private int docStatus = 1; //OVER or Not

    /**
     * Random id replaced by onDocumentOpened, startLocalSync, syncJoinedStatus and leaveSession.
     * Jobs copy it when they start and compare later; a mismatch means the document or session
     * changed and the job stops without applying its results.
     */
    private String currentTag = "";
    /**
     * The tag of the job currently loading or pushing, copied from currentTag by that job.
     * addAnnotToPdf and fetchAnnotBatch compare it rather than a local copy, and isSyncDone only
     * reports listReady while it still matches currentTag.
     */
    private String loadingTag = "";

    // connect PDF
    private String currentUserId;
    /**
     * Kept from the last non-null argument to joinCpdfSession. Concatenated with currentUserId it
     * forms the row key of the CPDFSRModule table, so the same session is tracked per user.
     */
    private String sessionId;
    /**
     * Maps an annotation NM to the user id that created it. Filled from server results by
     * cacheAuthors and cacheAuthor, written by saveAuthorMap, restored in checkJoinStatus and read
     * by getAnnotUid; the first id stored for an NM is kept.
     */
    private Map<String, String> annotAuthorMap = new HashMap<String, String>();
    /**
     * Each value is a three-element list; updates rewrite indices 0 and 1 while index 2 keeps the
     * page from the first insert. Deleted NMs are removed. Written by saveTimeMap and restored in
     * checkJoinStatus.
     */
    private Map<String, List<String>> annotTimeMap = new HashMap<String, List<String>>(); //server time, server modified time, page index

    // components
    private HandlerThread workerThread;
    /**
     * Handler on the single "ShareReview" looper: tasks posted to it run one at a time in posting
     * order, unlike the jobs that start their own Thread.
     */
    private Handler workerHandler;
    /**
     * Receives every SRMESSAGE_* result. It is created with no Looper argument, so it handles
     * messages on the thread that ran the constructor, and that thread must have a Looper.
     */
    private Handler uiEventHandler;
    /**
     * Does all XML, network and database access here; created after uiEventHandler and given this
     * instance, which is also passed back in countItems calls.
     */
    private SharedReviewManager xmlStore;
    /**
     * Used for file listing, stream opening, upload and connection checks; loginWithCredentials
     * sets its base url, server list, credentials and server name before use.
     */
    private RemoteFileSystem cloudClient;
    /**
     * Collects ReviewSummary entries from collectModifiedItems across all reviewers of one fetch;
     * requestCommentSync clears it before each incremental fetch and collectSyncChanges turns it
     * into the add, modify and delete lists.
     */
    List<ReviewSummary> annotItems;
    /**
     * Rows written to the ShareReviewModule table by saveReviewersToDb; rebuilt from handler
     * results and buildReviewerRows, and cleared by refreshAnnotsAuto before each push.
     */
    ArrayList<ShareReviewer> reviewerList;
    /**
     * Web-service settings: resolveServerConfig fills serverUrl, loadAllConfigs fills
     * reviewerEmail and sessionToken, and loadPrefs refreshes reviewerEmail. documentKey is only
     * read here.
     */
    private ServerConfig serverConfig = new ServerConfig();
    /**
     * Passed to cloudClient.setServers during loginWithCredentials.
     */
    private ArrayList<String> apiUrls = new ArrayList<String>();

    // dialogs
    private ProgressDialog loadingDialog;
    /**
     * Identity dialog shown by loginWithCredentials when no stored folder user exists;
     * dismissDialogs closes it together with the email and info dialogs.
     */
    private ShareReviewIdentityDialog loginDialog;
    private EmailIdentityDialog emailDialog;
    private DocInfoDialog annotListDialog;

    /**
     * Parses deadlines and PDF-style dates once their "D:" prefix is removed, in the default time
     * zone; for example "D:yyyyMMddHHmmss" is parsed as "yyyyMMddHHmmss".
     */
    private SimpleDateFormat compactDateFormat = new SimpleDateFormat(
            "yyyyMMddHHmmss");
    /**
     * Parses server update times. fetchUpdateComments and the deleted-item branches switch it to
     * UTC while parsing and back to the default zone afterwards, so its zone depends on the step
     * in progress.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * Looks up the annotation panel module by name and asks it to refresh its list; started on its
     * own Thread after an incremental session fetch brings any change.
     */
    private Runnable annotPanelRefresher = new Runnable() {
        @Override
        public void run() {
            AnnotPanelModule panel = (AnnotPanelModule) AppCore.getInstance().findModule(
                    "AnnotPanelModule");
            if (panel != null) {
                panel.refreshAnnotList();
            }
        }
    };

    // Else runnables
    private ArrayList<ShareSettings> localAnnots = new ArrayList<ShareSettings>();
    /**
     * Last Runnable created by startReloadTask; cancelPendingTasks hands it to removeCallbacks.
     */
    private Runnable reloadTask = null;
    /**
     * Filled by mergeReviewItems at the start of a reload and appended to the add list. The
     * listener does not write XML for an added annotation whose NM appears here, and a successful
     * push clears it.
     */
    private ArrayList<AnnotRecord> reloadedAnnots = new ArrayList<AnnotRecord>();

    /**
     * Outcome of resolveServerConfig and loadAllConfigs sent to loginHandler in arg1: -1 no
     * network, 1 no server url, api list or review data, 2 the event answered synchronously, 0
     * success.
     */
    private int loginResult = 0;
    private String statusMessage = "";

    /**
     * Reads preferences, starts the worker looper, builds the result handler, then the store and
     * the listener. The listener is registered last, so no annotation event arrives before
     * xmlStore, reviewerList and the handler exist.
     */
    public CloudFileManager() {
        readContext = AppCore.getInstance().getReadModule();
        settings = AppCore.getInstance().getPreferences();
        loadPrefs();

        // The worker looper runs posted tasks one after another, so fetchCommentsFromSmb,
        // loginAndSync, loadAllConfigs and the login checks never overlap one another.
        workerThread = new HandlerThread("ShareReview");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        // A Handler built without a Looper binds to the calling thread's Looper, so every case
        // below runs on the constructing thread and may touch toasts, dialogs and the listener
        // directly.
        uiEventHandler = new Handler() {
            @Override
            public void handleMessage(Message msgFinish) {
                super.handleMessage(msgFinish);
                // clearXmlPaths nulls reviewXmlPath when a session ends, so late results from that
                // session are dropped here before any case runs.
                if (reviewXmlPath == null) {
                    return;
                }
                // Results for a closed document are dropped; a null document passes this test and
                // each case checks for it again.
                if (readContext.getReaderView().getDocument() != null
                        && readContext.getReaderView().getDocument().isClosed()) {
                    return;
                }

                switch (msgFinish.what) {
                    // Result of refreshReviewers or loginAndSync. arg1 is 0 on success, 1 when a
                    // sync file could not be loaded or the upload failed, 2 when posting or
                    // pushing failed; obj is the current reviewer's row.
                    case SRMESSAGE_SYNCED: {

                        // Despite its name this holds the error flag described above, not a review
                        // state.
                        int isReviewOver = Integer.valueOf(msgFinish.arg1);
                        ShareReviewer reviewer = (ShareReviewer) msgFinish.obj;
                        // The reviewer list is reduced to the current user and written back, so
                        // the table gets that user's new "added/total" count.
                        reviewerList.clear();
                        reviewerList.add(reviewer);
                        saveReviewersToDb();

                        // The push has ended either way, so the listener and autoRefresh may run
                        // again.
                        autoRefreshEnabled = true;
                        if (isReviewOver == 1) {
                            reviewListener.onRefreshDone(true);
                        } else if (isReviewOver == 2) {
                            if (connectPdfMode) {
                                FileLogger.log("jdoe", "CSR : putAnnots failed.");
                                reviewListener.onSyncFailed();
                            } else {
                                AppCore.getInstance()
                                        .getToast()
                                        .showToast(
                                                AppResource.resolveResourceId(
                                                        AppResource.R2.string,
                                                        "rv_sharereview_toast_neterror",
                                                        R.string.rv_sharereview_toast_neterror),
                                                0);
                                reviewListener.onRefreshDone(true);
                            }
                        } else {
                            // Success: the counters from the merge are raised by one for each item
                            // still in pendingPutAnnots, by action, and reported through
                            // onAnnotCountsChanged.
                            reloadedAnnots.clear();
                            SharedReviewManager.SyncCounts counter = xmlStore.getCounters();
                            if (pendingPutAnnots.size() > 0) {
                                for (ShareSettings item : pendingPutAnnots) {
                                    if ("add".equals(item.owner.action)) {
                                        counter.addCount++;
                                        continue;
                                    }
                                    if ("edit".equals(item.owner.action)) {
                                        counter.editCount++;
                                        continue;
                                    }
                                    if ("del".equals(item.owner.action)) {
                                        counter.deleteCount++;
                                    }
                                }
                            }
                            // With firstSync true, the next refreshReviewers starts from an empty
                            // pendingPutAnnots. After a failure this line is skipped, firstSync
                            // stays false, and the unsent items are kept and merged into.
                            firstSync = true;
                            reviewListener.onAnnotCountsChanged(counter.addCount, counter.editCount, counter.deleteCount);
                        }

                        //Register Done
                        if (firstSync == false) {
                            // firstSync is false only when this push failed, so the listener is
                            // told there is still something to sync; otherwise it depends on the
                            // store's count of pending items.
                            reviewListener.onRefreshDone(true);
                        } else {
                            if (xmlStore.countItems(reviewFolder, CloudFileManager.this) > 0) {
                                reviewListener.onRefreshDone(true);
                            } else {
                                reviewListener.onRefreshDone(false);
                            }
                        }

                        //Autotask check
                        if (connectPdfMode) {
                            // In session mode a finished push chains straight into a read: a full
                            // reload when autoRefresh(true) asked for it, otherwise an incremental
                            // fetch with syncType 1.
                            if (autoTaskRequested) {
                                startReloadTask();
                                break;
                            }
                            requestCommentSync(1);
                        }

                        break;
                    }
                    // Result of fetchCommentsFromCloud or fetchCommentsFromSmb: arg1 is the error
                    // flag, arg2 the syncType, obj the work list whose last element is the job's
                    // tag.
                    case SRMESSAGE_UPDATA: {
                        AppLog.debug("jdoe", "***** update handle back");
                        ArrayList<Object> data = (ArrayList<Object>) msgFinish.obj;
                        final String updateTag;
                        // The tag position follows the list shape: a failed job sends only [tag];
                        // web-service and folder success sends [lists, reviewers, current user,
                        // tag]; session mode sends [lists, tag]. A 4-element list takes index 3, a
                        // 2-element list index 1.
                        if (data.size() == 1) {
                            updateTag = (String) data.get(0);
                        } else {
                            if (data.size() > 3) {
                                updateTag = (String) data.get(3);
                            }
                            else {
                                updateTag = (String) data.get(1);
                            }
                        }

                        // Stale result: the document closed or changed since the job copied its
                        // tag, so nothing is applied and the next fetch is allowed.
                        if (readContext.getReaderView().getDocument() == null || !updateTag.equals(currentTag)) {
                            listReady = true;
                            return;
                        }

                        if (connectPdfMode == false) {
                            //save Deadline
                            final String deadline = AppCore.getInstance().getPreferences()
                                    .getString("ShareReviewModule", "DocInfo_deadDate", "");
                            // The deadline preference, as written during the fetch, is copied into
                            // the local sync XML before the result is used.
                            Document lastSyncXml = xmlStore.loadLocalSyncXml(reviewXmlPath);
                            xmlStore.saveDeadline(lastSyncXml, deadline, CloudFileManager.this);
                            xmlStore.saveLocalSyncData(lastSyncXml, reviewXmlPath);

                            //OverDecision
                            try {
                                // A non-empty deadline is a compactDateFormat string. Once it lies
                                // in the past the review is marked over and the rest of this
                                // result is discarded; a future deadline keeps the stored state at
                                // "1".
                                if (deadline.length() > 0) {
                                    Date reviewEndTime = compactDateFormat
                                            .parse(deadline);
                                    if (reviewEndTime.before(new Date())) {
                                        markReviewOver(deadline);
                                        listReady = true;
                                        return;
                                    } else {
                                        xmlStore.updateDeadlineAndState(reviewFolder.substring(reviewFolder.length() - 36), deadline, "1");
                                    }
                                } else {
                                    // No deadline: a review that was marked over becomes active
                                    // again.
                                    if (docStatus == REVIEW_OVER) {
                                        markReviewActive(deadline);
                                    } else {
                                        xmlStore.updateDeadlineAndState(reviewFolder.substring(reviewFolder.length() - 36), deadline, "1");
                                    }
                                }
                            } catch (ParseException e) {
                                // An unparsable deadline leaves the state unchanged and the result
                                // is still applied below.
                                e.printStackTrace();
                            }
                        }

                        // non-zero means failed
                        if (msgFinish.arg1 != 0) {
                            // Failure releases listReady before reporting, so the next fetch can
                            // start.
                            listReady = true;
                            if (connectPdfMode) {
                                FileLogger.log("jdoe", "CSR : getAnnots failed.");
                                reviewListener.onSyncFailed();
                            } else {
                                // syncType 1 comes from the SYNCED chain, so an automatic fetch
                                // that fails shows no toast and sends no count update.
                                if (msgFinish.arg2 != 1) {
                                    AppCore.getInstance()
                                            .getToast()
                                            .showToast(
                                                    AppResource
                                                            .resolveResourceId(
                                                                    AppResource.R2.string, "rv_sharereview_toast_neterror",
                                                                    R.string.rv_sharereview_toast_neterror),
                                                    0);
                                    reviewListener.onUpdateCounts(msgFinish.arg2, 0, 0, 0);
                                }
                            }
                        }

                        // Succeed
                        else if (msgFinish.arg1 == 0) {
                            // obj is the same work list read above, now indexed by its fixed
                            // layout.
                            ArrayList<Object> workData = (ArrayList<Object>) msgFinish.obj;

                            //store reviewers
                            if (connectPdfMode == false) {
                                // Web-service and folder results carry the other reviewers at
                                // index 1 and the current user at index 2; session results carry
                                // neither, so the table is only rebuilt outside session mode.
                                reviewerList.clear();
                                ArrayList<ShareReviewer> reviewerSet = (ArrayList<ShareReviewer>) workData
                                        .get(1);
                                reviewerList.addAll(reviewerSet);
                                ShareReviewer workReviewer = (ShareReviewer) workData.get(2);
                                reviewerList.add(workReviewer);
                                saveReviewersToDb();
                            }

                            //Get Work Data
                            ArrayList<Object> workResult = (ArrayList<Object>) workData.get(0);
                            // workData[0] holds the add, modify and delete lists at indices 0, 1
                            // and 2.
                            final ArrayList<AnnotRecord> AList = (ArrayList<AnnotRecord>) workResult
                                    .get(0);
                            final ArrayList<AnnotRecord> MList = (ArrayList<AnnotRecord>) workResult
                                    .get(1);
                            final ArrayList<AnnotRecord> DList = (ArrayList<AnnotRecord>) workResult
                                    .get(2);

                            AppLog.debug("jdoe", String.format(
                                    "qq24 |||| Update : A %s, M %s, D %s",
                                    AList.size(), MList.size(), DList.size()));

                            // Session mode caches the incoming authors and server times first, so
                            // getAnnotUid and getAnnotServerTime answer for these items while they
                            // are being applied.
                            if (connectPdfMode) {
                                cacheAuthors(AList, MList);
                                updateServerTimes(AList, MList, DList);
                                if (AList.size() > 0 || MList.size() > 0 || DList.size() > 0) {
                                    new Thread(annotPanelRefresher).start();
                                }
                            } else {
                                reviewListener.onSyncStart();
                            }

                            // Page:PDF has Closed.
                            if (readContext.getReaderView().getDocument() == null
                                    || !updateTag.equals(currentTag)) {
                                // The document may have closed while the caches were updated, so
                                // it is checked again before any page is touched.
                                listReady = true;
                                return;
                            }

                            // isReload false: deletions and edits notify the listener one item at
                            // a time.
                            applyServerAnnots(updateTag, false, AList, MList, DList);
                            reviewListener.onUpdateCounts(msgFinish.arg2, AList.size(), MList.size(), DList.size());
                        }

                        listReady = true;
                        break;
                    }
                    // Result of startReloadTask: obj is [add, modify, delete, tag] when lists were
                    // built, or [tag] when not; arg1 is the error flag.
                    case SRMESSAGE_RELOAD: {
                        AppLog.debug("rroe", "***** reload handle back");
                        ArrayList<Object> data = (ArrayList<Object>) msgFinish.obj;
                        final String reloadTag;
                        if (data.size() > 1) {
                            // With more than one element the tag follows the three lists at index
                            // 3.
                            reloadTag = (String) data.get(3);
                        }
                        else {
                            reloadTag = (String) data.get(0);
                        }

                        if (readContext.getReaderView().getDocument() == null
                                || !reloadTag.equals(currentTag)) {
                            updateDone = true;
                            return;
                        }

                        if (msgFinish.arg1 != 0) {
                            // Session mode reports onSyncFailed; the other modes show a
                            // network-error toast.
                            if (connectPdfMode) {
                                FileLogger.log("jdoe", "CSR : getAnnots(relaod) failed.");
                                reviewListener.onSyncFailed();
                                break;
                            }
                            AppCore.getInstance()
                                    .getToast()
                                    .showToast(
                                            AppResource.resolveResourceId(
                                                    AppResource.R2.string,
                                                    "rv_sharereview_toast_neterror",
                                                    R.string.rv_sharereview_toast_neterror),
                                            0);
                            break;
                        }

                        // Same deadline check as the incremental case: a past deadline ends the
                        // review and discards this reload.
                        if (connectPdfMode == false) {
                            final String deadline = AppCore.getInstance().getPreferences().getString("ShareReviewModule", "DocInfo_deadDate", "");
                            //OverDecision
                            try {
                                if (deadline.length() > 0) {
                                    Date reviewEndTime = compactDateFormat.parse(deadline);
                                    if (reviewEndTime.before(new Date())) {
                                        markReviewOver(deadline);
                                        listReady = true;
                                        return;
                                    } else {
                                        xmlStore.updateDeadlineAndState(reviewFolder.substring(reviewFolder.length() - 36), deadline, "1");
                                    }
                                } else {
                                    if (docStatus == REVIEW_OVER) {
                                        markReviewActive(deadline);
                                    } else {
                                        xmlStore.updateDeadlineAndState(reviewFolder.substring(reviewFolder.length() - 36), deadline, "1");
                                    }
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        if (readContext.getReaderView().getDocument() == null
                                || !reloadTag.equals(currentTag)) {
                            updateDone = true;
                            return;
                        }

                        ArrayList<Object> workData = (ArrayList<Object>) msgFinish.obj;
                        // Only a reload that built its lists sends more than one element.
                        if (workData.size() > 1) {
                            final ArrayList<AnnotRecord> AList = (ArrayList<AnnotRecord>) workData.get(0);
                            final ArrayList<AnnotRecord> MList = (ArrayList<AnnotRecord>) workData.get(1);
                            final ArrayList<AnnotRecord> DList = (ArrayList<AnnotRecord>) workData.get(2);

                            AppLog.debug("jdoe", String.format(
                                    "qq24 |||| Reload : A %s, M %s, D %s",
                                    AList.size(), MList.size(), DList.size()));

                            // Session mode refreshes the author and time caches before stale
                            // records are pruned and applied.
                            if (connectPdfMode) {
                                cacheAuthors(AList, MList);
                                updateServerTimes(AList, MList, DList);
                            } else {
                                reviewListener.onSyncStart();
                            }

                            //removeStale
                            pruneStaleAnnots(AList, MList);

                            // By this point pruneStaleAnnots has dropped added records already on
                            // the page and moved those with a newer server date into the modify
                            // list.
                            AppLog.debug("jdoe", String.format(
                                    "qq24 |||| remove-Reload : A %s, M %s, D %s",
                                    AList.size(), MList.size(), DList.size()));

                            if (readContext.getReaderView().getDocument() == null
                                    || !reloadTag.equals(currentTag)) {
                                updateDone = true;
                                return;
                            }

                            // isReload true: deletions are applied without notifications and
                            // additions and modifications go through notifyCallback together.
                            applyServerAnnots(reloadTag, true, AList, MList, DList);

                            // Same refresh-state rule as in the SYNCED case, only outside session
                            // mode.
                            if (connectPdfMode == false) {
                                //Register Done
                                if (firstSync == false) {
                                    reviewListener.onRefreshDone(true);
                                } else {
                                    if (xmlStore.countItems(reviewFolder, CloudFileManager.this) > 0) {
                                        reviewListener.onRefreshDone(true);
                                    } else {
                                        reviewListener.onRefreshDone(false);
                                    }
                                }
                            }

                            //save deadline
                            if (connectPdfMode == false) {
                                // The deadline is written into the local sync XML after the
                                // reload, as after an incremental fetch.
                                final String deadline = AppCore.getInstance().getPreferences().getString("ShareReviewModule", "DocInfo_deadDate", "");
                                Document lastSyncXml = xmlStore.loadLocalSyncXml(reviewXmlPath);
                                xmlStore.saveDeadline(lastSyncXml, deadline, CloudFileManager.this);
                                xmlStore.saveLocalSyncData(lastSyncXml, reviewXmlPath);
                            }
                        } else {
                            // Reached when the job succeeded but built no lists, for example when
                            // the web service returned an empty review list; the reload simply
                            // ends.
                            updateDone = true;
                            reviewListener.onReloadFinished();
                        }
                        break;
                    }
                    case SRMESSAGE_ONLINE: {
                        // Result of startLoginTask: the spinner it showed is closed first, then
                        // arg1 0 means the connection check passed.
                        if (loadingDialog != null) loadingDialog.dismiss();
                        AppLog.debug("jdoe", "@@ case SRMESSAGE_ONLINE:");
                        if (msgFinish.arg1 == 0) {
                            AppLog.debug("jdoe", "@@ online");
                            AppCore.getInstance().getToast()
                                    .showToast(
                                            AppResource.resolveResourceId(AppResource.R2.string,
                                                    "rv_sharereview_toast_connectedsuccessfully",
                                                    R.string.rv_sharereview_toast_connectedsuccessfully),
                                            0);
                            reviewListener.onOnlineChanged(true);

                        } else {
                            AppLog.debug("jdoe", "@@ onlinefailed:");
                            AppCore.getInstance().getToast()
                                    .showToast(
                                            AppResource.resolveResourceId(AppResource.R2.string,
                                                    "rv_sharereview_toast_connectedfailed",
                                                    R.string.rv_sharereview_toast_connectedfailed), 0);
                            reviewListener.onConnectFailed();
                        }
                        break;
                    }
                    case SRMSG_LOGIN_CPDF: {
                        // Result of checkJoinStatus: arg1 0 means the placeholder request returned
                        // text; obj is [account name, joined].
                        if (msgFinish.arg1 == 0) {
                            // The session id is stored in the app settings only after a successful
                            // check.
                            AppCore.getInstance().getSettings().setCpdfSessionId(sessionId);
                            ArrayList<Object> joinData = (ArrayList<Object>) msgFinish.obj;
                            reviewListener.onLoginResult(true, (String) joinData.get(0), ((Boolean) joinData.get(1)).booleanValue());
                        } else {
                            reviewListener.onLoginResult(false, "", false);
                        }
                        break;
                    }
                    case SRMESSAGE_SYNCJOINED: {
                        // Result of syncJoinedStatus: arg1 2 is routed through notifyTokenError;
                        // other values go to onJoinStatusChanged with arg2.
                        if (msgFinish.arg1 == 2) {
                            notifyTokenError();
                            break;
                        }
                        reviewListener.onJoinStatusChanged(msgFinish.arg1, msgFinish.arg2);
                        break;
                    }
                    case SRMESSAGE_ANNOTREMOVED: {
                        // Sent by addAnnotToPdf's callbacks with arg1 SRMESSAGE_TYPE_ADD, EDIT or
                        // DELETE and obj the annotation NM; the one callback method carries all
                        // three types.
                        reviewListener.onAnnotRemoved(msgFinish.arg1, (String) msgFinish.obj);
                        reviewListener.onAnnotChanged();
                        break;
                    }
                    case SRMESSAGE_LEAVED: {
                        reviewListener.onLeaveResult(msgFinish.arg1);
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        // Created once uiEventHandler exists; ensureSyncFiles below runs before any listener event
        // can write to the sync files.
        xmlStore = new SharedReviewManager(CloudFileManager.this);

        annotItems = new ArrayList<ReviewSummary>();

        // Checking
        xmlStore.ensureSyncFiles();

        reviewerList = new ArrayList<ShareReviewer>();

        // Turns local annotation events into XML changes for the current reviewer. Each method
        // returns early when there is no session, the review is over, or the annotation belongs to
        // someone else.
        annotListener = new AnnotListener() {
            @Override
            public void onAnnotAdded(DM_Page page, DM_Annot annot, AppParams args) {
                // Without a folder or reviewer email there is no session to record into.
                if (reviewFolder == null || reviewerEmail == null) {
                    return;
                }
                if (docStatus == REVIEW_OVER) {
                    return;
                }
                if (connectPdfMode) {
                    // In session mode only annotations stamped with a user id are checked; one
                    // with no user id passes through to be recorded.
                    final String cUser = annot.getCuserId();
                    if (cUser != null && cUser.length() > 0) {
                        //Check List
                        if (!cUser.equals(currentUserId)) {
                            // Another user's annotation is not this user's change.
                            return;
                        }
                        //Server Time
                        if (annot.getServerTime() != null && !AppUtil.isEmpty(annot.getServerTime())) {
                            // An added annotation that already carries a server time was placed
                            // from the server, not created here.
                            return;
                        }
                        // A true value under key 1 of the event parameters also skips the event.
                        if (args != null && (Boolean) args.getValue(1)) {
                            return;
                        }
                    }
                }
                else {
                    // Outside session mode the author text must carry an id in parentheses
                    // matching the reviewer key, ignoring case. Example: key "rv(X@Y)" and author
                    // "Rv(x@y)" both reduce to the text inside the parentheses and match.
                    String author = annot.getAuthor();
                    if (author == null || author.length() == 0) {
                        return;
                    }
                    // The slice runs from after the first '(' to before the last character; with
                    // no '(' it starts at 0, so "abc" becomes "ab".
                    String reviewerId = reviewerKey.substring(reviewerKey.indexOf('(') + 1, reviewerKey.length() - 1);
                    String strAuthorId = author.substring(author.indexOf('(') + 1, author.length() - 1);
                    if (!reviewerId.equalsIgnoreCase(strAuthorId)) {
                        return;
                    }
                }

                //Record local annots
                if (connectPdfMode) {
                    // Code 0 records the NM as added or changed here and unpinned, so incoming
                    // server data for it is held back until the change is confirmed.
                    recordLocalAnnot(annot, 0);
                }

                // Annotations just placed by a reload are in reloadedAnnots and are not written
                // back as local additions. The change code is 1 for add, 3 for update and 2 for
                // remove.
                if (!isAnnotNameInReloaded(annot.getNM())) {
                    //Send to thread to write XML
                    xmlStore.onAnnotChanged(reviewFolder, reviewXmlPath, annot, 1, connectPdfMode);
                }

                // Outside session mode the refresh state follows the store's count of pending
                // items; this is skipped while a push is running.
                if (autoRefreshEnabled) {
                    //need NO server
                    if (connectPdfMode == false) {
                        if (xmlStore.countItems(reviewFolder, CloudFileManager.this) > 0) {
                            reviewListener.onRefreshDone(true);
                        } else {
                            reviewListener.onRefreshDone(false);
                        }
                    }
                }
            }

            @Override
            public void onAnnotUpdated(DM_Page page, DM_Annot annot, AppParams args) {
                if (reviewFolder == null || reviewerEmail == null) {
                    return;
                }
                if (docStatus == REVIEW_OVER) {
                    return;
                }
                // A null annotation is ignored for updates.
                if (annot == null) {
                    return;
                }
                if (connectPdfMode) {
                    final String cUser = annot.getCuserId();
                    if (cUser != null && cUser.length() > 0) {
                        //Check List
                        if (!cUser.equals(currentUserId)) {
                            return;
                        }
                        // Only a non-null true value under key 1 of the event parameters skips the
                        // update.
                        if (args != null) {
                            Object value = args.getValue(1);
                            if (value != null) {
                                if ((Boolean) value) {
                                    return;
                                }
                            }
                        }
                    }
                }
                else {
                    String author = annot.getAuthor();
                    if (author == null || author.length() == 0) {
                        return;
                    }
                    String reviewerId = reviewerKey.substring(reviewerKey.indexOf('(') + 1, reviewerKey.length() - 1);
                    String strAuthorId = author.substring(author.indexOf('(') + 1, author.length() - 1);
                    if (!reviewerId.equalsIgnoreCase(strAuthorId)) {
                        return;
                    }
                }

                //Record local annots
                if (connectPdfMode) {
                    // Code 0 again: an edit marks the NM as changed here and unpinned.
                    recordLocalAnnot(annot, 0);
                }

                // Change code 3 records an update.
                xmlStore.onAnnotChanged(reviewFolder, reviewXmlPath, annot, 3, connectPdfMode);
                if (autoRefreshEnabled) {
                    //need NO server
                    if (connectPdfMode == false) {
                        if (xmlStore.countItems(reviewFolder, CloudFileManager.this) > 0) {
                            reviewListener.onRefreshDone(true);
                        } else {
                            reviewListener.onRefreshDone(false);
                        }
                    }
                }
            }

            @Override
            public void onAnnotRemoved(DM_Page page, DM_Annot annot, AppParams args) {
                if (reviewFolder == null || reviewerEmail == null) {
                    return;
                }
                if (docStatus == REVIEW_OVER) {
                    return;
                }
                if (connectPdfMode) {
                    final String cUser = annot.getCuserId();
                    if (cUser != null && cUser.length() > 0) {
                        //Check List
                        if (!cUser.equals(currentUserId)) {
                            return;
                        }
                        if (args != null) {
                            Object value = args.getValue(1);
                            if (value != null) {
                                if ((Boolean) value) {
                                    return;
                                }
                            }
                        }
                    }
                }
                else {
                    String author = annot.getAuthor();
                    if (author == null || author.length() == 0) {
                        return;
                    }
                    String reviewerId = reviewerKey.substring(reviewerKey.indexOf('(') + 1, reviewerKey.length() - 1);
                    String strAuthorId = author.substring(author.indexOf('(') + 1, author.length() - 1);
                    if (!reviewerId.equalsIgnoreCase(strAuthorId)) {
                        return;
                    }
                }

                //Record local annots
                if (connectPdfMode) {
                    // Code 1 marks the NM as removed here; the apply steps skip server items for
                    // it entirely.
                    recordLocalAnnot(annot, 1);
                }

                // Change code 2 records a removal.
                xmlStore.onAnnotChanged(reviewFolder, reviewXmlPath, annot, 2, connectPdfMode);
                if (autoRefreshEnabled) {
                    //need Server
                    if (connectPdfMode == false) {
                        // A removal always reports pending work, without asking the store for a
                        // count.
                        reviewListener.onRefreshDone(true);
                    }
                }
            }

            // Replacements are not recorded.
            @Override
            public void onAnnotReplaced(DM_Annot previous, DM_Annot replacer) {
            }
        };

        // Registered last in the constructor, after every field the listener reads is set.
        AppCore.getInstance().getEventManager().addAnnotListener(annotListener);
    }

    public boolean isSharedFolderMode() {
        return sharedFolderMode;
    }

    /**
     * Ends the review: later listener events are ignored, the listener goes offline, and both the
     * stored review state ("2") and the DocInfo_status preference become REVIEW_OVER.
     */
    private void markReviewOver(String deadline) {
        docStatus = REVIEW_OVER;
        AppCore.getInstance()
                .getToast()
                .showToast(
                        AppResource.resolveResourceId(
                                AppResource.R2.string,
                                "rv_sharereview_docinfo_status_over",
                                R.string.rv_sharereview_docinfo_status_over),
                        0);
        reviewListener.onOnlineChanged(false);

        xmlStore.updateDeadlineAndState(reviewFolder.substring(reviewFolder.length() - 36), deadline, "2");
        AppCore.getInstance().getPreferences().putInt("ShareReviewModule", "DocInfo_status", REVIEW_OVER);
    }

    /**
     * Undoes markReviewOver: state "1", listener online, preference REVIEW_ACTIVE.
     */
    private void markReviewActive(String deadline) {
        docStatus = REVIEW_ACTIVE;
        reviewListener.onOnlineChanged(true);

        xmlStore.updateDeadlineAndState(reviewFolder.substring(reviewFolder.length() - 36), deadline, "1");
        AppCore.getInstance().getPreferences().putInt("ShareReviewModule", "DocInfo_status", REVIEW_ACTIVE);
    }

    /**
     * Applies one fetched annotation to the page and blocks the calling worker thread until the
     * store's callback reports done, returning whether it was applied. Returns true without
     * applying when the document changed or when the item is held back in pendingAnnots.
     */
    private boolean addAnnotToPdf(final boolean isRemote, ShareSettings settings) {
        AppCore.getInstance().getToast().logMarker("########## _CSR_AddAnnotToPDF #########");
        Logger.v("jdoe", "JISHI add annot------ " + settings.author);

        final AtomicBoolean callDone = new AtomicBoolean(false);
        final AtomicBoolean callSucceeded = new AtomicBoolean(false);

        // Converts the settings to a record, taking known server times from annotTimeMap, and
        // links it through settings.owner, which cacheAuthor and cacheTime read after success.
        final AnnotRecord capsule = xmlStore.convertToSyncItem(isRemote, settings, annotTimeMap);
        settings.owner = capsule;

        //Pre-check Document
        if (readContext.getReaderView().getDocument() == null
                || !loadingTag.equals(currentTag)) {
            // Returning true here makes the caller pin an item that was not applied, because the
            // document it belongs to is gone.
            return true;
        }

        //Identity original
        if (connectPdfMode) {
            // Held-back cases in session mode for the user's own items: the annotation selected in
            // the reader, and local changes the server has not confirmed.
            if (capsule.userId.equalsIgnoreCase(currentUserId)) {
                final DM_Annot currAnnot = readContext.getReaderView().getDocument().getCurrentAnnot();
                if (currAnnot != null && currAnnot.getNM().equalsIgnoreCase(capsule.name)) {
                    // The placeholder keeps the NM in author, user id in tag, page in url and the
                    // record in owner so the next fetchUpdateComments can fetch and classify it
                    // again; title "0" means not deleted.
                    ShareSettings optItem = new ShareSettings();
                    optItem.tag = capsule.userId;
                    optItem.title = "0";
                    optItem.author = capsule.name;
                    optItem.serverTime = capsule.serverTime;
                    optItem.summary = capsule.modifiedDate;
                    optItem.url = capsule.page;
                    optItem.owner = capsule;
                    optItem.path = null;
                    //Can only lock once
                    synchronized (CloudFileManager.this) {
                        // The first held-back copy for an NM is kept and later ones are dropped.
                        if (pendingAnnots.containsKey(optItem.author) == false) {
                            pendingAnnots.put(optItem.author, optItem);
                        }
                        return true;
                    }
                }
                ShareSettings localAnnot = findLocalAnnot(capsule.name);
                if (localAnnot != null) {
                    // Removed locally: the server copy is not restored.
                    if ("1".equals(localAnnot.title)) {
                        return true;
                    }
                    if (localAnnot.pinned == false) {
                        synchronized (CloudFileManager.this) {
                            if (pendingAnnots.containsKey(localAnnot.author) == false) {
                                pendingAnnots.put(localAnnot.author, localAnnot);
                            }
                            return true;
                        }
                    }
                }
            }
        }

        // One Message is shared by the three callbacks and sent at most once, so notifications
        // reach the listener on uiEventHandler's thread.
        final Message msgFinish = new Message();
        msgFinish.what = SRMESSAGE_ANNOTREMOVED;

        if (readContext.getReaderView().getDocument() == null
                || !loadingTag.equals(currentTag)) {
            return true;
        }

        // An add reporting isDeletion counts as not applied, while a failed add with isDeletion
        // counts as handled. Only other users' items with shouldNotify set are announced, and
        // strikeouts that have a parent are not.
        if ("add".equals(capsule.action)) {
            xmlStore.addAnnotToPage(capsule, new SharedReviewManager.AnnotCallback() {
                @Override
                public void onComplete(boolean isAdded, boolean isDeletion) {
                    callSucceeded.set(isAdded);
                    callDone.set(true);
                    if (isAdded) {
                        if (isDeletion) {
                            callSucceeded.set(false);
                        } else if (connectPdfMode) {
                            if ((!"strikeout".equals(capsule.type)
                                    || capsule.parentName == null
                                    || capsule.parentName.length() <= 0)
                                    && !capsule.userId.equals(currentUserId) && capsule.shouldNotify) {
                                msgFinish.arg1 = SRMESSAGE_TYPE_ADD;
                                msgFinish.obj = capsule.name;
                                uiEventHandler
                                        .sendMessage(msgFinish);
                            }
                        } else if ((!"strikeout".equals(capsule.type)
                                || capsule.parentName == null
                                || capsule.parentName.length() <= 0)
                                && !capsule.title.equals(reviewerKey) && capsule.shouldNotify) {
                            msgFinish.arg1 = SRMESSAGE_TYPE_ADD;
                            msgFinish.obj = capsule.name;
                            uiEventHandler
                                    .sendMessage(msgFinish);
                        }
                    } else if (isDeletion) {
                        callSucceeded.set(true);
                    }
                }
            });
        }
        // Edits are announced under the same user and shouldNotify rules; a failed edit with
        // isDeletion still counts as handled.
        if ("edit".equals(capsule.action)) {
            xmlStore.modifyAnnotOnPage(capsule, new SharedReviewManager.AnnotCallback() {
                @Override
                public void onComplete(boolean isReplaced, boolean isDeletion) {
                    callSucceeded.set(isReplaced);
                    callDone.set(true);
                    if (isReplaced) {
                        if (connectPdfMode) {
                            if (!capsule.userId.equals(currentUserId) && capsule.shouldNotify) {
                                msgFinish.arg1 = SRMESSAGE_TYPE_EDIT;
                                msgFinish.obj = capsule.name;
                                uiEventHandler
                                        .sendMessage(msgFinish);
                            }
                        } else if (!capsule.title.equals(reviewerKey) && capsule.shouldNotify) {
                            msgFinish.arg1 = SRMESSAGE_TYPE_EDIT;
                            msgFinish.obj = capsule.name;
                            uiEventHandler
                                    .sendMessage(msgFinish);
                        }
                    } else if (isDeletion) {
                        callSucceeded.set(true);
                    }
                }
            });
        }
        if ("del".equals(capsule.action)) {
            // A delete is announced only when isRemote is false; an item already gone counts as
            // success.
            xmlStore.removeAnnotOnPage(capsule.page, capsule.name,
                    capsule.serverTimeMod, new SharedReviewManager.AnnotCallback() {
                        @Override
                        public void onComplete(boolean isRemoved, boolean isAlreadyDeleted) {
                            callSucceeded.set(isRemoved);
                            callDone.set(true);
                            if (isRemoved && !isRemote) {
                                msgFinish.arg1 = SRMESSAGE_TYPE_DELETE;
                                msgFinish.obj = capsule.name;
                                uiEventHandler
                                        .sendMessage(msgFinish);
                            } else if (isAlreadyDeleted) {
                                callSucceeded.set(true);
                            }
                        }
                    });
        }

        //Waiting for done
        do {
            // Polls every 500 ms until a callback fires; the flags are AtomicBoolean so the
            // callback thread's writes are visible here.
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                LogUtil.log("Exception", ERROR_NUM + String.valueOf(getClass()) + e.getMessage());
                e.printStackTrace();
            }
        } while (callDone.get() == false);
        Logger.v("jdoe", "JISHI add annot DONE-------- " + callSucceeded.get());

        return callSucceeded.get();
    }

    /**
     * Applies one batch of server changes to the open document: deletions first, then additions
     * through notifyCallback, then (for incremental fetches) modifications. The document and tag
     * are checked between stages, and in session mode the user's own selected or unconfirmed items
     * are moved to pendingAnnots instead of being applied.
     */
    private void applyServerAnnots(final String reloadTag, final boolean isReload, final ArrayList<AnnotRecord> AList, final ArrayList<AnnotRecord> MList, final ArrayList<AnnotRecord> DList) {
        // Page:PDF has Closed.
        if (readContext.getReaderView().getDocument() == null
                || !reloadTag.equals(currentTag)) {
            return;
        }

        // Nothing changed: finish whichever job is running. updateDone false means a reload is in
        // progress; otherwise this was an incremental fetch and listReady is released.
        if (AList.size() == 0 && MList.size() == 0 && DList.size() == 0) {
            reviewListener.onAnnotChanged();
            if (updateDone == false) {
                updateDone = true;
                reviewListener.onReloadFinished();
            } else {
                listReady = true;
                AppLog.debug("jdoe", "qq24 000 Update finashed.");
            }
            return;
        }

        //Check IDs
        for (final AnnotRecord capsule : DList) {
            // The identity checks match addAnnotToPdf's: the user's own selected annotation or
            // unconfirmed local change is held back rather than deleted.
            if (connectPdfMode) {
                if (capsule.userId.equalsIgnoreCase(currentUserId)) {
                    final DM_Annot currAnnot = readContext.getReaderView().getDocument().getCurrentAnnot();
                    if (currAnnot != null && currAnnot.getNM().equalsIgnoreCase(capsule.name)) {
                        ShareSettings optItem = new ShareSettings();
                        optItem.tag = capsule.userId;
                        // title "1" marks the held-back item as a deletion.
                        optItem.title = "1";
                        optItem.author = capsule.name;
                        optItem.serverTime = capsule.serverTime;
                        optItem.summary = capsule.modifiedDate;
                        optItem.url = capsule.page;
                        optItem.owner = capsule;
                        optItem.path = null;
                        //Can only lock once
                        synchronized (CloudFileManager.this) {
                            if (pendingAnnots.containsKey(optItem.author) == false) {
                                pendingAnnots.put(optItem.author, optItem);
                            }
                            continue;
                        }
                    }
                    ShareSettings localAnnot = findLocalAnnot(capsule.name);
                    if (localAnnot != null) {
                        // Already removed locally: nothing to delete.
                        if ("1".equals(localAnnot.title)) {
                            continue;
                        }
                        if (localAnnot.pinned == false) {
                            synchronized (CloudFileManager.this) {
                                if (pendingAnnots.containsKey(localAnnot.author) == false) {
                                    pendingAnnots.put(localAnnot.author, localAnnot);
                                }
                                continue;
                            }
                        }
                    }
                }
            }

            //identity check finished, remove non-existent annotations
            xmlStore.removeAnnotOnPage(capsule.page, capsule.name,
                    capsule.serverTimeMod, new SharedReviewManager.AnnotCallback() {
                        @Override
                        public void onComplete(boolean isRemoved, boolean isAlreadyDeleted) {
                            // Reload deletions are applied without notifying the listener.
                            if (isRemoved && !isReload) {
                                reviewListener.onAnnotRemoved(SRMESSAGE_TYPE_DELETE, capsule.name);
                                reviewListener.onAnnotChanged();
                            }
                        }
                    });
        }

        // Page:PDF has Closed.
        if (readContext.getReaderView().getDocument() == null
                || !reloadTag.equals(currentTag)) {
            return;
        }

        // A reload hands additions and modifications together to notifyCallback as one list, with
        // an empty list for the chain.
        if (isReload) {
            ArrayList<AnnotRecord> publicAddList = new ArrayList<AnnotRecord>(AList);
            publicAddList.addAll(MList);
            ArrayList<AnnotRecord> publicEditList = new ArrayList<AnnotRecord>();
            xmlStore.notifyCallback(isReload, reloadTag, publicAddList, publicEditList);
        } else {
            //For add annots
            ArrayList<AnnotRecord> addList = new ArrayList<AnnotRecord>();
            // An incremental fetch hands only the additions to notifyCallback and applies
            // modifications directly below.
            xmlStore.notifyCallback(isReload, reloadTag, AList, addList);

            // Page:PDF has Closed.
            if (readContext.getReaderView().getDocument() == null
                    || !reloadTag.equals(currentTag)) {
                return;
            }

            //For edit annots
            for (final AnnotRecord capsule : MList) {
                // Same held-back rules as for deletions, with title "0" because the item is not a
                // deletion.
                if (connectPdfMode) {
                    if (capsule.userId.equalsIgnoreCase(currentUserId)) {
                        final DM_Annot currAnnot = readContext.getReaderView().getDocument().getCurrentAnnot();
                        if (currAnnot != null && currAnnot.getNM().equalsIgnoreCase(capsule.name)) {
                            ShareSettings optItem = new ShareSettings();
                            optItem.tag = capsule.userId;
                            optItem.title = "0";
                            optItem.author = capsule.name;
                            optItem.serverTime = capsule.serverTime;
                            optItem.summary = capsule.modifiedDate;
                            optItem.url = capsule.page;
                            optItem.owner = capsule;
                            optItem.path = null;
                            //Can only lock once
                            synchronized (CloudFileManager.this) {
                                if (pendingAnnots.containsKey(optItem.author) == false) {
                                    pendingAnnots.put(optItem.author, optItem);
                                }
                                continue;
                            }
                        }
                        ShareSettings localAnnot = findLocalAnnot(capsule.name);
                        if (localAnnot != null) {
                            if (localAnnot.title.equals("1")) {
                                continue;
                            }
                            if (localAnnot.pinned == false) {
                                synchronized (CloudFileManager.this) {
                                    if (pendingAnnots.containsKey(localAnnot.author) == false) {
                                        pendingAnnots.put(localAnnot.author, localAnnot);
                                    }
                                    continue;
                                }
                            }
                        }
                    }
                }
                // Only a replaced annotation is announced, with SRMESSAGE_TYPE_EDIT, for other
                // users' items with shouldNotify set.
                xmlStore.modifyAnnotOnPage(capsule, new SharedReviewManager.AnnotCallback() {
                    @Override
                    public void onComplete(boolean isReplaced, boolean isDeletion) {
                        if (isReplaced == false) {
                            return;
                        }
                        if (connectPdfMode) {
                            if (!capsule.userId.equals(currentUserId) && capsule.shouldNotify) {
                                reviewListener.onAnnotRemoved(SRMESSAGE_TYPE_EDIT, capsule.name);
                                reviewListener.onAnnotChanged();
                            }
                        } else {
                            if (!capsule.title.equals(reviewerKey) && capsule.shouldNotify) {
                                reviewListener.onAnnotRemoved(SRMESSAGE_TYPE_EDIT, capsule.name);
                                reviewListener.onAnnotChanged();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Linear search by NM. A null or empty name returns null, which ends the parent walk in
     * processAnnotChain.
     */
    private AnnotRecord findAnnotByName(ArrayList<AnnotRecord> list, String name) {
        if(name == null || name.length() == 0){
            return null;
        }
        for (AnnotRecord annot : list) {
            if (name.equals(annot.name)) {
                return annot;
            }
        }
        return null;
    }

    /**
     * Starts one parent chain from the first item of list: follows parentName links inside the
     * list, then applies the chain from the far end so each parent goes in before the item
     * pointing to it. Example: list [C→B, B→A, A] gives chain [C, B, A]; processing starts at
     * index 2 with A, then B, then C. An empty list means every item was handled and ends the
     * running job.
     */
    public void processAnnotChain(final boolean isReload, final String reloadTag, final ArrayList<AnnotRecord> list, final ArrayList<AnnotRecord> chain) {
        if (list.size() > 0) {
            // Page:PDF has Closed.
            if (readContext.getReaderView().getDocument() == null
                    || !reloadTag.equals(currentTag)) {
                return;
            }

            // The first item always starts the chain, so chain is never empty when processing
            // begins.
            chain.add(list.get(0));

            String find = list.get(0).parentName;
            while (true) {
                AnnotRecord result = findAnnotByName(list, find);
                if (result == null) {
                    break;
                }
                chain.add(result);
                find = result.parentName;
            }

            if (chain.size() > 0) {
                final int pos = chain.size() - 1;
                processAnnotChainAt(isReload, reloadTag, chain.get(pos), chain, list, pos);
            }
        } else {
            // Same finishing rule as applyServerAnnots: a reload ends through onReloadFinished, an
            // incremental fetch by releasing listReady.
            if (updateDone == false) {
                updateDone = true;
                reviewListener.onReloadFinished();
            }
            else {
                AppLog.debug("jdoe", "qq24  Update finashed.");
                listReady = true;
            }
        }
    }

    /**
     * Handles chain[pos], then moves to pos - 1. Every handled or skipped item leaves list, and at
     * pos 0 the chain is cleared and notifyCallback runs on what is left, starting the next chain.
     */
    private void processAnnotChainAt(final boolean isReload, final String reloadTag, final AnnotRecord capsule,
                                     final ArrayList<AnnotRecord> chain, final ArrayList<AnnotRecord> list, final int pos) {
        // Page:PDF has Closed.
        if (readContext.getReaderView().getDocument() == null
                || !reloadTag.equals(currentTag)) {
            return;
        }

        chain.size();

        // Session mode holds back the user's own selected annotation and unconfirmed local
        // changes, as the other apply steps do.
        if (connectPdfMode) {
            if (capsule.userId.equalsIgnoreCase(currentUserId)) {
                final DM_Annot currAnnot = readContext.getReaderView().getDocument().getCurrentAnnot();
                if (currAnnot != null && currAnnot.getNM().equalsIgnoreCase(capsule.name)) {
                    ShareSettings optItem = new ShareSettings();
                    optItem.tag = capsule.userId;
                    optItem.title = "0";
                    optItem.author = capsule.name;
                    optItem.serverTime = capsule.serverTime;
                    optItem.summary = capsule.modifiedDate;
                    optItem.url = capsule.page;
                    optItem.owner = capsule;
                    optItem.path = null;
                    //Can only lock once
                    synchronized (CloudFileManager.this) {
                        if (pendingAnnots.containsKey(optItem.author) == false) {
                            pendingAnnots.put(optItem.author, optItem);
                        }
                    }
                    // Removed from list although not applied, so the next chain does not start
                    // from it again.
                    list.remove(capsule);
                    final int nextPos = pos - 1;
                    if (nextPos < 0) {
                        chain.clear();
                        xmlStore.notifyCallback(isReload, reloadTag, list, chain);
                    } else {
                        // The next step is sent to the app thread manager's handler as a Message
                        // whose obj is the Runnable, rather than called directly.
                        final Message cmdMsg = new Message();
                        cmdMsg.obj = new Runnable() {
                            @Override
                            public void run() {
                                final AnnotRecord nextCapsule = chain.get(nextPos);
                                processAnnotChainAt(isReload, reloadTag, nextCapsule, chain, list, nextPos);
                            }
                        };
                        AppCore.getInstance().getThreadManager().getHandler().sendMessage(cmdMsg);
                    }

                    return;
                }
                ShareSettings localAnnot = findLocalAnnot(capsule.name);
                if (localAnnot != null) {
                    // Removed locally: skipped and taken out of list.
                    if ("1".equals(localAnnot.title)) {
                        list.remove(capsule);
                        final int nextPos = pos - 1;
                        if (nextPos < 0) {
                            chain.clear();
                            xmlStore.notifyCallback(isReload, reloadTag, list, chain);
                        } else {
                            final Message cmdMsg = new Message();
                            cmdMsg.obj = new Runnable() {
                                @Override
                                public void run() {
                                    final AnnotRecord nextCapsule = chain.get(nextPos);
                                    processAnnotChainAt(isReload, reloadTag, nextCapsule, chain, list, nextPos);
                                }
                            };
                            AppCore.getInstance().getThreadManager().getHandler().sendMessage(cmdMsg);
                        }

                        return;
                    }
                    // Unconfirmed local change: held back in pendingAnnots, and the walk goes on.
                    if (localAnnot.pinned == false) {
                        synchronized (CloudFileManager.this) {
                            if (pendingAnnots.containsKey(localAnnot.author) == false) {
                                pendingAnnots.put(localAnnot.author, localAnnot);
                            }
                        }

                        list.remove(capsule);
                        final int nextPos = pos - 1;
                        if (nextPos < 0) {
                            chain.clear();
                            xmlStore.notifyCallback(isReload, reloadTag, list, chain);
                        } else {
                            final Message cmdMsg = new Message();
                            cmdMsg.obj = new Runnable() {
                                @Override
                                public void run() {
                                    final AnnotRecord nextCapsule = chain.get(nextPos);
                                    processAnnotChainAt(isReload, reloadTag, nextCapsule, chain, list, nextPos);
                                }
                            };
                            AppCore.getInstance().getThreadManager().getHandler().sendMessage(cmdMsg);
                        }

                        return;
                    }
                }
            }
        }

        //identity check finished, add the annotation to the page
        xmlStore.addAnnotToPage(capsule, new SharedReviewManager.AnnotCallback() {
            // The walk continues from the store's callback, so each item is placed before the next
            // one is started.
            @Override
            public void onComplete(boolean isAdded, boolean isDeletion) {
                // remove returning false means this item was already handled, and the walk does
                // not continue from this callback.
                if (list.remove(capsule) == false) {
                    return;
                }
                if (isAdded && !isDeletion) {
                    if (connectPdfMode) {
                        // Same announcement rule as addAnnotToPdf: other users' items with
                        // shouldNotify set, except strikeouts that have a parent.
                        if ((!"strikeout".equals(capsule.type) || capsule.parentName == null
                                || capsule.parentName.length() <= 0)
                                && !capsule.userId.equals(currentUserId) && capsule.shouldNotify) {
                            reviewListener.onAnnotRemoved(SRMESSAGE_TYPE_ADD, capsule.name);
                            reviewListener.onAnnotChanged();
                        }
                    } else if ((!"strikeout".equals(capsule.type) || capsule.parentName == null
                            || capsule.parentName.length() <= 0)
                            && !capsule.title.equals(reviewerKey) && capsule.shouldNotify) {
                        reviewListener.onAnnotRemoved(SRMESSAGE_TYPE_ADD, capsule.name);
                        reviewListener.onAnnotChanged();
                    }
                }
                final int nextPos = pos - 1;
                if (nextPos < 0) {
                    chain.clear();
                    xmlStore.notifyCallback(isReload, reloadTag, list, chain);
                } else {
                    final Message cmdMsg = new Message();
                    cmdMsg.obj = new Runnable() {
                        @Override
                        public void run() {
                            final AnnotRecord nextCapsule = chain.get(nextPos);
                            processAnnotChainAt(isReload, reloadTag, nextCapsule, chain, list, nextPos);
                        }
                    };
                    AppCore.getInstance().getThreadManager().getHandler().sendMessage(cmdMsg);
                }
            }
        });
    }

    /**
     * Records a local change in session mode in localAnnots under the annotation NM (author = NM,
     * url = page index, title "0" for added or updated, "1" for removed). An existing entry takes
     * the new type and modified date and becomes unpinned; pinned turns true only after the server
     * confirms the change.
     */
    private void recordLocalAnnot(DM_Annot annot, int type) {
        AppCore.getInstance().getToast().logMarker("########## _CSR_PublishAnnotsList_add #########");
        ShareSettings settings = new ShareSettings();
        settings.title = String.valueOf(type);
        settings.url = String.valueOf(annot.getPage().getPageIndex()); // pgIndex
        settings.author = annot.getNM(); //NM
        settings.summary = annot.getModifiedDate();
        settings.tag = annot.getCuserId();
        settings.serverTime = annot.getServerTime();

        // The loop does not stop at a match, so every entry with this NM is updated.
        boolean found = false;
        for(ShareSettings item : localAnnots){
            if(item.author.equals(settings.author)){
                found = true;
                item.title = settings.title;
                item.summary = settings.summary;
                item.pinned = false;
            }
        }

        if(!found){
            localAnnots.add(settings);
        }
    }

    /**
     * Linear search of localAnnots by NM; null when this user has not touched that annotation.
     */
    private ShareSettings findLocalAnnot(String nm) {
        AppCore.getInstance().getToast().logMarker("########## _CSR_PublishAnnotsList_search #########");
        for (ShareSettings item : localAnnots) {
            if (item.author.equals(nm)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Full reload on a new Thread: rebuilds local records from the temp XML, reads every other
     * reviewer's data from the folder, session service or web service, and sends [add, modify,
     * delete, tag] as SRMESSAGE_RELOAD. The paths, folder and email are copied first so a later
     * session change cannot redirect the job.
     */
    private void startReloadTask() {
        updateDone = false;
        final String reviewPath = reviewXmlPath;
        final String docInfoPath = docInfoXmlPath;
        final String cFolder = reviewFolder;
        final String cEmail = AppCore.getInstance().getSettings().getUserName();
        reloadTask = (new Runnable() {
            @Override
            public void run() {
                // The tag is copied when the thread runs, so this test mostly catches a document
                // that is already closed.
                final String reloadTag = currentTag;
                if (readContext.getReaderView().getDocument() == null
                        || !reloadTag.equals(currentTag)) {
                    updateDone = true;
                    return;
                }
                AppLog.debug("rroe", "***** reload start *****" + reloadTag);
                Document reviewDoc = xmlStore.loadLocalSyncXml(reviewPath);
                Document docInfoDoc = xmlStore.loadLastSyncXml(docInfoPath);
                Document tempDoc = xmlStore.loadTempXml(cFolder);
                // A missing sync file ends the reload without a message; only updateDone is set
                // back.
                if (reviewDoc == null || docInfoDoc == null || tempDoc == null) {
                    updateDone = true;
                    return;
                }

                // The current pending count is handed to mergeReviewItems.
                int count = xmlStore.countItems(cFolder, CloudFileManager.this);
                ArrayList AList = new ArrayList<AnnotRecord>();
                ArrayList remoteItems = new ArrayList<ReviewSummary>();
                //representing A,M,D
                ArrayList workResult = new ArrayList<Object>();
                ArrayList<Object> workData = new ArrayList<Object>();

                // Local records restored from the review XML land in reloadedAnnots and are later
                // appended to the add list.
                reloadedAnnots.clear();
                xmlStore.mergeReviewItems(currentUserId, cEmail, reviewDoc, reloadedAnnots, count, tempDoc, CloudFileManager.this);

                xmlStore.saveTempXml(tempDoc, false, null);

                // Page:PDF has Closed.
                if (readContext.getReaderView().getDocument() == null
                        || !reloadTag.equals(currentTag)) {
                    updateDone = true;
                    return;
                }

                int errorFlag;
                // Folder mode: each reviewer writes one XML file into reviewFolder.
                if (sharedFolderMode) {
                    ArrayList<String> reLst = new ArrayList<String>();
                    errorFlag = cloudClient.listFiles(reviewFolder, true, "xml", reLst);
                    if (errorFlag == 0) {
                        //Check all files in the folder
                        for (String path : reLst) {
                            // Reviewer files are named after the email with '@' written as ".at.":
                            // "/r/x.at.y.xml" yields "x@y". The current reviewer's own file is
                            // skipped.
                            String email = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')).replace(".at.", "@");

                            if (!email.equalsIgnoreCase(reviewerEmail)) {
                                // Page:PDF has Closed.
                                if (readContext.getReaderView().getDocument() == null
                                        || !reloadTag.equals(currentTag)) {
                                    updateDone = true;
                                    return;
                                }
                                Document cDoc = xmlStore.readXml(cloudClient.openStream(path));
                                if (cDoc == null) {
                                    continue;
                                }

                                // Each file's deadline is read before its items are collected.
                                xmlStore.syncDeadlineFromXml(cDoc);
                                try {
                                    xmlStore.collectModifiedItems(true, remoteItems, cDoc, email, docInfoDoc);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Page:PDF has Closed.
                        if (readContext.getReaderView().getDocument() == null
                                || !reloadTag.equals(currentTag)) {
                            updateDone = true;
                            return;
                        }

                        // collectSyncChanges compares the collected items with the last-sync file
                        // and fills workResult with the add, modify and delete lists.
                        xmlStore.collectSyncChanges(docInfoDoc, remoteItems, workResult);

                        // The local records restored by mergeReviewItems are appended to the
                        // additions so they are placed again.
                        AList = (ArrayList) workResult.get(0);
                        for (AnnotRecord item : reloadedAnnots) {
                            AList.add(item);
                        }

                        // The last-sync file is saved so the next comparison starts from this
                        // state.
                        xmlStore.saveLastSyncData(docInfoDoc, docInfoPath);
                    }
                }

                // IPO Review
                else {
                    if (connectPdfMode) {
                        // Session mode: a full fetch with isRemote true, which asks for every item
                        // instead of only newer ones.
                        fetchUpdateComments(docInfoDoc, workResult, true, reloadTag);
                    } else {

                        // Web-service mode: only reviewers changed since the stored build date are
                        // requested.
                        Date lastBuildBase = xmlStore.parseLastBuildDate(docInfoDoc);

                        String cloudReviewDatas = xmlStore.requestReviewList(serverConfig.serverUrl, serverConfig.sessionToken, lastBuildBase);

                        // Page:PDF has Closed.
                        if (readContext.getReaderView().getDocument() == null
                                || !reloadTag.equals(currentTag)) {
                            updateDone = true;
                            return;
                        }

                        // An empty reply builds no lists, and the reload ends through the
                        // empty-result branch of the RELOAD case.
                        if (cloudReviewDatas.length() > 0) {
                            try {
                                JSONArray array = new JSONArray(cloudReviewDatas);
                                AppLog.debug("jdoe", "Reviewer " + array.length());
                                final ArrayList<ShareSettings> collabInfos = new ArrayList<ShareSettings>();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonObject = array.getJSONObject(i);
                                    // Entries carrying nextPollingTime are skipped.
                                    if (jsonObject.has("nextPollingTime")) continue;
                                    String remoteEmail;
                                    if (connectPdfMode) {
                                        remoteEmail = jsonObject.getString("userEmail");
                                        jsonObject.put("initiator", "");
                                        jsonObject.put("reviewId", remoteEmail.substring(0, remoteEmail.indexOf('@')) + "(" + remoteEmail + ")");
                                        jsonObject.put("deadline", "");
                                        jsonObject.put("displayName", jsonObject.get("userEmail"));
                                        jsonObject.put("email", jsonObject.get("userEmail"));
                                        if (jsonObject.get("isOwner") == "1") {
                                            jsonObject.put("isAdmin", true);
                                        } else {
                                            jsonObject.put("isAdmin", false);
                                        }
                                        jsonObject.put("userTitle", "");
                                    } else {
                                        remoteEmail = jsonObject.getString("email");
                                        jsonObject.put("cUserID", "");
                                    }
                                    // The admin's entry carries the deadline, which is saved to
                                    // preferences.
                                    if (connectPdfMode == false && jsonObject.getString("isAdmin").equalsIgnoreCase("true")) {
                                        xmlStore.saveDocDeadlinePref(jsonObject.getString("deadline"));
                                    }

                                    final String notations = jsonObject.getString("notations");
                                    // A reviewer with no notations is skipped.
                                    if ("null".equals(notations)) continue;

                                    JSONArray annotArray = new JSONArray(notations);
                                    // Reset per reviewer; buildReviewXml receives the newest
                                    // deletion time of that reviewer only.
                                    latestDeletedDate = null;

                                    // Page:PDF has Closed.
                                    if (readContext.getReaderView().getDocument() == null
                                            || !reloadTag.equals(currentTag)) {
                                        updateDone = true;
                                        return;
                                    }

                                    collabInfos.clear();
                                    for (int annotIndex = 0; annotIndex < annotArray.length(); annotIndex++) {
                                        JSONObject annotObject = annotArray.getJSONObject(annotIndex);
                                        // Deleted notations only move latestDeletedDate forward;
                                        // they are not fetched.
                                        if ("1".equals(annotObject.getString("delFlag"))) {
                                            Date currDate;
                                            // Session mode sends updateTime as "yyyy-MM-dd
                                            // HH:mm:ss" in UTC. Formatting and re-parsing with
                                            // compactDateFormat in the default zone keeps the same
                                            // instant at second precision.
                                            if (connectPdfMode) {
                                                //change time zone
                                                isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                Date ToUTCDate = isoDateFormat.parse(annotObject.getString("updateTime"));
                                                //then turn it back
                                                isoDateFormat.setTimeZone(TimeZone.getDefault());
                                                currDate = compactDateFormat.parse(compactDateFormat.format(ToUTCDate.getTime()));
                                            } else {
                                                // Outside session mode updateTime is epoch
                                                // milliseconds as text: "1000" is one second past
                                                // the epoch.
                                                currDate = new Date(Long.valueOf(annotObject.getString("updateTime")));
                                            }
                                            if (latestDeletedDate == null || latestDeletedDate.before(currDate)) {
                                                latestDeletedDate = currDate;
                                            }
                                            continue;
                                        }
                                        ShareSettings infoItem = new ShareSettings();
                                        if (connectPdfMode) {
                                            infoItem.author = annotObject.getString("annotName");
                                        } else {
                                            infoItem.author = annotObject.getString("name");
                                        }
                                        infoItem.summary = annotObject.getString("updateTime");

                                        collabInfos.add(infoItem);
                                    }

                                    // Page:PDF has Closed.
                                    if (readContext.getReaderView().getDocument() == null
                                            || !reloadTag.equals(currentTag)) {
                                        updateDone = true;
                                        return;
                                    }

                                    // Fetches each live notation's body with parallel workers
                                    // before the reviewer's XML is built.
                                    syncCloudAnnots(true, collabInfos);

                                    // The fetched bodies and dates are turned into one reviewer
                                    // document and compared with the last-sync file.
                                    Document cloudDoc = xmlStore.buildReviewXml(jsonObject, collabInfos, latestDeletedDate);
                                    xmlStore.collectModifiedItems(true, annotItems, cloudDoc, remoteEmail, docInfoDoc);
                                }

                                // Page:PDF has Closed.
                                if (readContext.getReaderView().getDocument() == null
                                        || !reloadTag.equals(currentTag)) {
                                    updateDone = true;
                                    return;
                                }

                                xmlStore.collectSyncChanges(docInfoDoc, annotItems, workResult);

                                // As in folder mode, the restored local records are appended to
                                // the additions.
                                AList = (ArrayList) workResult.get(0);
                                for (AnnotRecord item : reloadedAnnots) {
                                    AList.add(item);
                                }

                                xmlStore.saveLastSyncData(docInfoDoc, docInfoPath);

                            } catch (Exception e) {
                                LogUtil.log("Exception", ERROR_NUM + String.valueOf(getClass()) + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                    // The web-service and session paths always report success here, including when
                    // an exception was logged above.
                    errorFlag = 0;
                }

                // Page:PDF has Closed.
                if (readContext.getReaderView().getDocument() == null
                        || !reloadTag.equals(currentTag)) {
                    updateDone = true;
                    return;
                }

                // Session mode uses the fetched add list as it is; the other modes use AList,
                // which also holds the restored local records.
                if (workResult.size() > 0) {
                    if (connectPdfMode) {
                        workData.add(workResult.get(0));
                    } else {
                        workData.add(AList);
                    }
                    workData.add(workResult.get(1));
                    workData.add(workResult.get(2));
                }

                // The tag always goes last, so the RELOAD case can find it at index 0 or 3.
                workData.add(reloadTag);
                AppLog.debug("rroe", "***** reload send *****" + reloadTag);
                final Message msgFinish = new Message();
                msgFinish.arg1 = errorFlag;
                msgFinish.what = SRMESSAGE_RELOAD;
                msgFinish.obj = workData;
                uiEventHandler.sendMessage(msgFinish);
            }
        });

        (new Thread(reloadTask)).start();
    }

    /**
     * Fetches and applies each item of workList with a pool of worker threads, blocking the caller
     * until the last worker finishes or one sets allDone early; always returns true. Example: 20
     * items start 9 workers, and the loop starts another every 200 ms while activeCount is at most
     * 9, so up to 10 may run at once.
     */
    private boolean syncCloudAnnots(boolean isRemote, ArrayList<ShareSettings> workList) {
        AppLog.debug("jdoe", "getCloudAnnots ... ");
        // An empty list never starts a worker, so allDone would never be set; it returns at once.
        if (workList.size() == 0) return true;

        FetchState state = createFetchState(workList.size());

        // nextIndex is advanced only after fetchAnnotBatch has read it, and under the lock shared
        // with the workers' counter updates.
        for (int i = 0; i <= state.maxBatch - 1; i++) {
            fetchAnnotBatch(isRemote, workList, state);
            synchronized (CloudFileManager.this) {
                state.nextIndex ++;
                state.activeCount ++;
            }
        }

        while (true) {
            if (state.allDone == true) {
                break;
            }
            // New workers start only while unstarted items remain; finished workers free a slot by
            // lowering activeCount.
            if (state.nextIndex <= state.totalItems - 1 && state.activeCount <= MAX_CONCURRENT_RUNNABLES) {
                fetchAnnotBatch(isRemote, workList, state);
                synchronized (CloudFileManager.this) {
                    state.nextIndex ++;
                    state.activeCount ++;
                }
            }
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                LogUtil.log("Exception", ERROR_NUM + String.valueOf(getClass()) + e.getMessage());
                e.printStackTrace();
            }
        }

        AppLog.debug("jdoe", "~~~~ Done? ");

        return true;
    }

    /**
     * Starts one thread for workList[nextIndex]. Session mode fetches the item by NM, stores its
     * body, dates and server times in the settings and calls addAnnotToPdf; failures put a copy
     * into pendingAnnots for the next fetch. The other modes only store the fetched body and date.
     * Each thread that runs to the end updates the shared counters.
     */
    private void fetchAnnotBatch(final boolean isRemote, final ArrayList<ShareSettings> workList, final FetchState state) {
        // Page:PDF has Closed.
        if (readContext.getReaderView().getDocument() == null
                || !loadingTag.equals(currentTag)) {
            // Setting allDone ends the caller's wait loop without starting this item.
            state.allDone = true;
            return;
        }

        // The index is read here, before the caller increments it, so each thread keeps its own
        // item.
        final ShareSettings cSetting = workList.get(state.nextIndex);
        final int cIndex = state.nextIndex;
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Page:PDF has Closed.
                if (readContext.getReaderView().getDocument() == null
                        || !loadingTag.equals(currentTag)) {
                    state.allDone = true;
                    return;
                }

                // Another worker has already ended the batch.
                if (state.allDone == true) {
                    return;
                }

                AppLog.debug("jdoe", "getAnnot thread ..." + cSetting.author + " : " + cIndex + " / " + state.totalItems);
                if (connectPdfMode) {
                    // Items marked deleted (title "1") are not fetched.
                    if (!"1".equals(cSetting.title)) {
                        String reData = xmlStore.getAnnotByName(ZalteroAccountModule.getInstance().getAccessToken(), sessionId, cSetting.author);
                        if (reData.length() > 0 && !"null".equals(reData)) {
                            // This fixed reply sets title to "1", the same value delFlag carries
                            // for deleted items, and nothing is applied.
                            if ("110011".equals(reData)) {
                                cSetting.title = "1";
                            } else if ("TOKEN_ERROR".equals(reData)) {
                                notifyTokenError();
                                state.allDone = true;
                                return;
                            } else {
                                try {
                                    JSONArray array = new JSONArray(reData);

                                    // Only the first element of the reply is used: its item XML,
                                    // createTime as serverTime and updateTime as reference.
                                    final String ret = ((JSONObject) array.get(0)).getString("item");
                                    cSetting.serverTime = ((JSONObject) array.get(0)).getString("createTime");
                                    cSetting.reference = ((JSONObject) array.get(0)).getString("updateTime");
                                    if (ret.length() > 0 && !"null".equals(ret)) {
                                        AppLog.debug("jdoe", "qq24 annot XML: "
                                                + ret + " \nserverTime: "
                                                + cSetting.serverTime);
                                        synchronized (CloudFileManager.this) {
                                            // path receives the text between <item> and </item>;
                                            // summary takes the first child's date attribute with
                                            // "D:" removed.
                                            int pos = ret.indexOf("<item>");
                                            int posEnd = ret.indexOf("</item>");
                                            cSetting.path = ret.substring(
                                                    pos + "<item>".length(), posEnd);

                                            try {
                                                Document cDoc = DocumentHelper
                                                        .parseText(ret);
                                                Element root = cDoc.getRootElement();
                                                Element itemElement = (Element) root
                                                        .elements().get(0);
                                                String rVal = itemElement
                                                        .attributeValue("date");
                                                cSetting.summary = rVal.replaceAll("D:", "");
                                            } catch (Exception e) {
                                                LogUtil.log("Exception", ERROR_NUM + String.valueOf(getClass()) + e.getMessage());
                                                e.printStackTrace();
                                            }
                                        }
                                        // On success the item is pinned and its author and times
                                        // are cached from the record addAnnotToPdf built.
                                        if (addAnnotToPdf(isRemote, cSetting)) {
                                            synchronized (CloudFileManager.this) {
                                                cSetting.pinned = true;
                                                //Reset annot map
                                                cacheAuthor(cSetting.owner);
                                                cacheTime(cSetting.owner);
                                            }
                                        }
                                    } else {
                                        // An empty item body puts a copy into pendingAnnots so the
                                        // next fetchUpdateComments tries it again.
                                        if (!"1".equals(cSetting.title)) {
                                            AppLog.debug("jdoe", "qq24 @@ update annot faild @@  " + cSetting.author);
                                            try {
                                                ShareSettings copy = cSetting.toSettings();
                                                synchronized (CloudFileManager.this) {
                                                    if (pendingAnnots.containsKey(copy.author) == false) {
                                                        pendingAnnots.put(copy.author, copy);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                LogUtil.log("Exception", ERROR_NUM + String.valueOf(getClass()) + e.getMessage());
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // An empty or "null" reply is retried later the same way.
                            try {
                                ShareSettings copy = cSetting.toSettings();
                                synchronized (CloudFileManager.this) {
                                    if (pendingAnnots.containsKey(copy.author) == false) {
                                        pendingAnnots.put(copy.author, copy);
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.log("Exception", ERROR_NUM + String.valueOf(getClass()) + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Web-service mode only stores the body and date; the reviewer XML built
                    // afterwards carries them into the sync lists.
                    String retData = xmlStore.getNotation(serverConfig.serverUrl, serverConfig.sessionToken, cSetting.author);
                    if (retData.length() > 0 && !"null".equals(retData)) {
                        AppLog.debug("jdoe", "qq24 annot XML: "
                                + retData + " \nserverTime: " + cSetting.serverTime);
                        synchronized (CloudFileManager.this) {
                            int pos = retData.indexOf("<item>");
                            int posEnd = retData.indexOf("</item>");
                            cSetting.path = retData.substring(
                                    pos + "<item>".length(), posEnd);

                            try {
                                Document cDoc = DocumentHelper
                                        .parseText(retData);
                                Element root = cDoc.getRootElement();
                                Element itemElement = (Element) root
                                        .elements().get(0);
                                String rVal = itemElement
                                        .attributeValue("date");
                                cSetting.summary = rVal.replaceAll("D:", "");
                            } catch (Exception e) {
                                LogUtil.log("Exception", ERROR_NUM + String.valueOf(getClass()) + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The thread that reads finishedCount as totalItems - 1 is the last to finish and
                // sets allDone; with 3 items that is the third one.
                synchronized (CloudFileManager.this) {
                    state.activeCount--;
                    if (state.finishedCount == state.totalItems - 1) {
                        state.allDone = true;
                    }
                    state.finishedCount ++;
                }
            }
        }).start();
    }

    /**
     * maxBatch, the number of workers started up front, becomes min(number,
     * MAX_CONCURRENT_RUNNABLES): 4 items start 4, 20 items start 9.
     */
    private FetchState createFetchState(int number) {
        FetchState state = new FetchState();
        state.totalItems = number;
        if (number <= MAX_CONCURRENT_RUNNABLES){
            state.maxBatch = number;
        }
        return state;
    }

    /**
     * Incremental fetch on a new Thread for the session and web-service modes. It sends
     * SRMESSAGE_UPDATA with the error flag in arg1 and syncType in arg2, unless the document
     * closes part way.
     */
    private void fetchCommentsFromCloud(final int syncType) {
        final String docInfoPath = docInfoXmlPath;
        final String reviewPath = reviewXmlPath;
        AppLog.debug("jdoe", "qq24  getCommentsFromCloud");
        commentsTask = new Runnable() {
            @Override
            public void run() {
                AppLog.debug("jdoe", "qq24  getCommentsFromCloud  Start");
                // The tag is taken when the thread starts; it travels with the result so the
                // handler can drop a stale one.
                final String rvdTag = currentTag;
                Document docInfoDoc = xmlStore.loadLastSyncXml(docInfoPath);
                Document reviewDoc = xmlStore.loadLocalSyncXml(reviewPath);
                //Representing A,M,D
                ArrayList<ArrayList<AnnotRecord>> workResult = new ArrayList<ArrayList<AnnotRecord>>();
                ArrayList<Object> workData = new ArrayList<Object>();
                // Starts at 1 so missing sync files are reported as a failure.
                int errorFlag = 1;

                if (docInfoDoc != null && reviewDoc != null) {
                    // Cleared only once the sync files loaded; uiEventHandler releases it when the
                    // result arrives.
                    listReady = false;

                    xmlStore.resetCounters();

                    ArrayList<ShareReviewer> urList = new ArrayList<ShareReviewer>();
                    if (connectPdfMode) {
                        // Session layout is [lists, tag].
                        errorFlag = fetchUpdateComments(docInfoDoc, workResult, false, rvdTag);
                        workData.add(workResult);
                    } else {

                        ShareReviewer userReviewer = new ShareReviewer();
                        // The current user's row is counted from the local review XML with 0 as
                        // the first number.
                        fillReviewerInfo(reviewDoc, userReviewer, 0);

                        // fetchReviewers returns 0 in every case, so this branch always runs.
                        errorFlag = fetchReviewers(false, docInfoDoc, urList);
                        if(errorFlag == 0){
                            // Page:PDF has Closed.
                            if (readContext.getReaderView().getDocument() == null
                                    || !rvdTag.equals(currentTag)) {
                                // Released here because no message will reach the handler to
                                // release it.
                                listReady = true;
                                return;
                            }
                            xmlStore.collectSyncChanges(docInfoDoc, annotItems, workResult);
                            xmlStore.saveLastSyncData(docInfoDoc, docInfoPath);

                            // Layout is [lists, reviewers, current user, tag], matching index 3 in
                            // the handler.
                            workData.add(workResult);
                            workData.add(urList);
                            workData.add(userReviewer);
                        }
                    }
                }

                workData.add(rvdTag);
                final Message msgFinish = new Message();
                msgFinish.what = SRMESSAGE_UPDATA;
                msgFinish.arg1 = errorFlag;
                msgFinish.arg2 = syncType;
                msgFinish.obj = workData;
                uiEventHandler.sendMessage(msgFinish);
            }
        };

        (new Thread(commentsTask)).start();
    }

    /**
     * Fetches the session's changed items and fills AMD with add, modify and delete lists.
     * Held-back pendingAnnots are fetched first, then each user's notations, each group through
     * syncCloudAnnots and classifyItems. The newest update time is saved as the next lower bound.
     * Returns 1 on a token error and 0 otherwise.
     */
    private int fetchUpdateComments(Document cloudDoc, ArrayList<ArrayList<AnnotRecord>> AMD, boolean isRemote, String tag) {
        AppCore.getInstance().getToast().logMarker("########## _CSR_getUpdateComents #########");
        ArrayList<AnnotRecord> aslA = new ArrayList<AnnotRecord>();
        ArrayList<AnnotRecord> aslM = new ArrayList<AnnotRecord>();
        ArrayList<AnnotRecord> aslD = new ArrayList<AnnotRecord>();

        // loadingTag ties the worker threads started below to this fetch.
        loadingTag = tag;
        try {
            // Server update times are UTC; the zone is restored after the newest time is saved.
            isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            String lastBuildTime = xmlStore.getUpdateTime(cloudDoc);
            // A full fetch sends a null build time to get every item.
            if (isRemote) {
                lastBuildTime = null;
            }
            final String tempResult = xmlStore.getAnnotItems(ZalteroAccountModule.getInstance().getAccessToken(), sessionId, lastBuildTime);
            AppLog.debug("jdoe", "cbug CpdfSR_getAnnotItem: " + tempResult);
            // A token error is reported to the listener and ends the fetch with 1.
            if ("TOKEN_ERROR".equals(tempResult)) {
                notifyTokenError();
                return 1;
            }
            final ArrayList<ShareSettings> workList = new ArrayList<ShareSettings>();
            reviewListener.onSyncStart();

            //Unlock all pending annots
            if (isRemote) {
                // A full fetch drops the held-back items, since every server item is requested
                // again anyway.
                pendingAnnots.clear();
            }

            // Held-back items are taken out under the lock and fetched again first, so they land
            // in the same A, M and D lists as the new ones.
            if (pendingAnnots.size() > 0) {
                ArrayList<ShareSettings> rebulidList = new ArrayList<ShareSettings>();
                synchronized (CloudFileManager.this) {
                    for (ShareSettings temp : pendingAnnots.values()) {
                        rebulidList.add(temp);
                    }
                    pendingAnnots.clear();
                }
                syncCloudAnnots(isRemote, rebulidList);
                xmlStore.classifyItems(isRemote, rebulidList, aslA, aslM, aslD, annotTimeMap);
            }

            if(tempResult.length() > 0){
                JSONArray array = new JSONArray(tempResult);
                Date maxDate = null;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    // Entries carrying nextPollingTime are skipped.
                    if (jsonObject.has("nextPollingTime")) continue;
                    String remoteEmail = jsonObject.getString("cUserID");
                    final String notations = jsonObject.getString("notations");
                    // A user with no notations is skipped.
                    if ("null".equals(notations) || "[]".equals(notations)) continue; //Server return null or "[]"

                    JSONArray annotArray = new JSONArray(notations);

                    workList.clear();
                    for (int annotIndex = 0; annotIndex < annotArray.length(); annotIndex++) {
                        JSONObject annotObject = annotArray.getJSONObject(annotIndex);

                        ShareSettings item = new ShareSettings();
                        // The item keeps NM in author, update time in summary and reference,
                        // delFlag in title and the user id in tag; fetchAnnotBatch reads these
                        // fields.
                        item.author = annotObject.getString("annotName");
                        item.summary = annotObject.getString("updateTime");
                        item.reference = annotObject.getString("updateTime");
                        item.title = annotObject.getString("delFlag");
                        item.tag = remoteEmail;
                        // Tracks the newest update time across all users.
                        Date maxChk = isoDateFormat.parse(item.summary);
                        if (maxDate == null || maxChk.after(maxDate)) {
                            maxDate = maxChk;
                        }
                        workList.add(item);
                        AppLog.debug("jdoe", "cbug Item add : " + item.author + " @ " + item.summary);
                    }

                    // Each user's items are fetched and then sorted into the lists before the next
                    // user.
                    syncCloudAnnots(isRemote, workList);
                    xmlStore.classifyItems(isRemote, workList, aslA, aslM, aslD, annotTimeMap);
                }
                // The newest update time becomes the next lower bound; when no item came back the
                // old value is kept.
                String newBuildTime = null;
                if (maxDate != null) {
                    newBuildTime = isoDateFormat.format(maxDate);
                } else {
                    newBuildTime = lastBuildTime;
                }
                xmlStore.setUpdateTime(cloudDoc, newBuildTime);
                xmlStore.saveLastSyncData(cloudDoc, docInfoXmlPath);
                isoDateFormat.setTimeZone(TimeZone.getDefault());
            }
            return 0;
        } catch (Exception e) {
            LogUtil.log("Exception", ERROR_NUM + String.valueOf(getClass()) + e.getMessage());
            e.printStackTrace();
            return 0;
        } finally {
            // The three lists are appended on every exit, including exceptions, so callers can
            // always read indices 0 to 2.
            AMD.add(aslA);
            AMD.add(aslM);
            AMD.add(aslD);
        }
    }

    /**
     * Reads the web service's reviewer list since the last build date and, for each reviewer with
     * newer notations, fetches the bodies, builds that reviewer's XML and collects changed items
     * into annotItems, adding one row per reviewer to pureList. Returns 0 in every case.
     */
    private int fetchReviewers(boolean isRemote, Document cloudDoc, ArrayList<ShareReviewer> pureList) {
        Date restoreTime = xmlStore.parseLastBuildDate(cloudDoc);

        String cloudReviewDatas = xmlStore.requestReviewList(serverConfig.serverUrl, serverConfig.sessionToken, restoreTime);
        AppLog.debug("jdoe", "cbug CpdfSR_getAnnotItem: " + cloudReviewDatas);
        // An empty reply leaves the lists empty.
        if (cloudReviewDatas.length() < 1){
            return 0;
        }

        try {
            JSONArray reviewerArray = new JSONArray(cloudReviewDatas);
            final ArrayList<ShareSettings> workList = new ArrayList<ShareSettings>();

            for (int i = 0; i < reviewerArray.length(); i++) {
                JSONObject jsonObject = reviewerArray.getJSONObject(i);
                final String notations = jsonObject.getString("notations");
                final String remoteEmail = jsonObject.getString("email");

                // The initiator's entry carries the review deadline.
                if (jsonObject.getString("initiator").equals(remoteEmail)) {
                    xmlStore.saveDocDeadlinePref(jsonObject.getString("deadline"));
                }

                if ("null".equals(notations) || "[]".equals(notations)) continue; //Server return null or "[]"
                // Reviewers whose notations are all older than the stored time are skipped.
                if (isAnnotUpdated(jsonObject, cloudDoc) == false) continue; //all annots from this reviewer are old.

                JSONArray annotArray = new JSONArray(notations);
                // Reset per reviewer; holds the newest deletion time passed to buildReviewXml.
                latestDeletedDate = null;

                workList.clear();
                for (int annotIndex = 0; annotIndex < annotArray.length(); annotIndex++) {
                    JSONObject annotObject = annotArray.getJSONObject(annotIndex);
                    // Deleted notations only move latestDeletedDate forward and are not fetched.
                    if ("1".equals(annotObject.getString("delFlag"))) {
                        Date currDate;
                        // Same UTC-to-local conversion as in startReloadTask.
                        if (connectPdfMode) {
                            //change time zone
                            isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date ToUTCDate = isoDateFormat.parse(annotObject.getString("updateTime"));
                            //then turn it back
                            isoDateFormat.setTimeZone(TimeZone.getDefault());
                            currDate = compactDateFormat.parse(compactDateFormat.format(ToUTCDate.getTime()));
                        } else {
                            // Outside session mode updateTime is epoch milliseconds as text.
                            currDate = new Date(Long.valueOf(annotObject.getString("updateTime")));
                        }
                        if (latestDeletedDate == null || latestDeletedDate.before(currDate)) {
                            latestDeletedDate = currDate;
                        }
                        continue;
                    }
                    ShareSettings item = new ShareSettings();
                    item.author = annotObject.getString("name");
                    item.summary = annotObject.getString("updateTime");
                    workList.add(item);
                    AppLog.debug("jdoe", "cbug Item add : " + item.author + " @ " + item.summary);
                }

                syncCloudAnnots(isRemote, workList);
                Document subDoc = xmlStore.buildReviewXml(jsonObject, workList, latestDeletedDate);
                xmlStore.collectModifiedItems(false, annotItems, subDoc, remoteEmail, cloudDoc);

                //Reviewer for email list
                ShareReviewer item = new ShareReviewer();
                // Rows built from JSON get the count "0/0".
                fillReviewerFromJson(item, 0, 0, jsonObject);
                pureList.add(item);

                //Save items count to DB
                if (reviewFolder != null){
                    // The running size of annotItems, across every reviewer processed so far, is
                    // stored as the count.
                    xmlStore.updateReviewerCount(reviewFolder.substring(reviewFolder.length() - 36), annotItems.size());
                }
            }
        } catch (Exception e) {
            LogUtil.log("Exception", ERROR_NUM + String.valueOf(getClass()) + e.getMessage());
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Asks the store whether this reviewer's updateTime is newer than the one recorded in
     * cloudDoc; any error counts as updated so the reviewer is processed.
     */
    private boolean isAnnotUpdated(JSONObject jsonObject, Document cloudDoc) {
        boolean isUpdated;
        try {
            final String remoteEmail = jsonObject.getString("email");
            final String newTime = jsonObject.getString("updateTime");
            isUpdated = xmlStore.isRemoteNewer(remoteEmail, newTime, cloudDoc);
        } catch (Exception e) {
            LogUtil.log("Exception", ERROR_NUM + String.valueOf(getClass()) + e.getMessage());
            e.printStackTrace();
            isUpdated = true; //unknown so return true
        }
        return isUpdated;
    }

    /**
     * Pushes local changes on a new Thread for the session and web-service modes: merges the temp
     * XML of pending edits under this object's lock, posts the review info (web-service only),
     * sends pendingPutAnnots and reports SRMESSAGE_SYNCED with 0, 1 or 2.
     */
    private void refreshReviewers(final String tempFilePath, final String cacheFolder) {
        // Blocks auto refresh and the listener's refresh reports until the SYNCED case sets it
        // again.
        autoRefreshEnabled = false;
        final String curUser = reviewerEmail;
        final String cFolder = reviewFolder;
        final String docInfoPath = docInfoXmlPath;
        final String reviewPath = reviewXmlPath;
        // Job title written into the review XML.
        final String title = settings.getString("ShareReviewModule", "jobTitle", "");
        Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                // loadingTag ties this push to the current document for isSyncDone and
                // addAnnotToPdf.
                loadingTag = currentTag;
                if (readContext.getReaderView().getDocument() == null
                        || !loadingTag.equals(currentTag)) {
                    autoRefreshEnabled = true;
                    return;
                }

                Document tempDoc = xmlStore.loadTempXml(cFolder);
                Document reviewDoc = xmlStore.loadLocalSyncXml(reviewPath);
                Document lastDoc = xmlStore.loadLastSyncXml(docInfoPath);
                int errorFlag = 0;
                ShareReviewer currUser = new ShareReviewer();
                // A missing sync file is reported as code 1.
                if (tempDoc == null || reviewDoc == null || lastDoc == null) {
                    errorFlag = 1;
                } else {

                    synchronized (CloudFileManager.this) {
                        // After a successful sync the leftovers are discarded; after a failure
                        // they are kept and new items are merged after them.
                        if (firstSync) {
                            pendingPutAnnots.clear();
                        }

                        xmlStore.resetCounters();
                        if (connectPdfMode == false) {
                            // Web-service mode merges the temp XML into the local review XML,
                            // collecting items to send in pendingPutAnnots, then saves it, merges
                            // into the last-sync file and refreshes the reviewer info.
                            xmlStore.mergeDocuments(tempDoc, reviewDoc, pendingPutAnnots);
                            firstSync = false;

                            xmlStore.setReviewTitle(reviewDoc, title);

                            xmlStore.saveLocalSyncData(reviewDoc, reviewPath);
                            xmlStore.mergeIntoLastSync(curUser, tempDoc, lastDoc);
                            xmlStore.saveLastSyncData(lastDoc, docInfoPath);
                            xmlStore.fillReviewerInfo(reviewDoc);
                            xmlStore.saveLocalSyncData(reviewDoc, reviewPath);

                            // The current user's row counts the items added in this merge against
                            // the total.
                            fillReviewerInfo(reviewDoc, currUser, xmlStore.getCounters().addCount);
                        } else {
                            // Session mode compares the temp items with the cached server times to
                            // decide what to send.
                            xmlStore.diffItemsAgainstMap(tempDoc, annotTimeMap, pendingPutAnnots);
                            firstSync = false;
                        }

                        xmlStore.saveTempXml(tempDoc, true, null);
                    }

                    // Page:PDF has Closed.
                    if (readContext.getReaderView().getDocument() == null
                            || !loadingTag.equals(currentTag)) {
                        autoRefreshEnabled = true;
                        return;
                    }

                    boolean isChange = true;
                    if (connectPdfMode == false) {
                        // Web-service mode posts the review info first; a failure skips the item
                        // push and reports code 2.
                        isChange = xmlStore.postReviewInfo(serverConfig.serverUrl, sessionParams);
                    }
                    if (isChange) {
                        isChange = pushPendingAnnots();
                        // After a failure the items not yet sent stay in the list for the next sync.
                        if (isChange) {
                            // Only a complete push empties the list.
                            pendingPutAnnots.clear();
                        }
                    }

                    if (!isChange) {
                        errorFlag = 2;
                    }
                }

                // Page:PDF has Closed.
                if (readContext.getReaderView().getDocument() == null
                        || !loadingTag.equals(currentTag)) {
                    autoRefreshEnabled = true;
                    return;
                }

                final Message msgFinish = new Message();
                msgFinish.what = SRMESSAGE_SYNCED;
                msgFinish.arg1 = errorFlag;
                msgFinish.obj = currUser;
                uiEventHandler.sendMessage(msgFinish);
            }
        };

        (new Thread(checkRunnable)).start();
    }

    /**
     * Sends each pending item from the last to the first and removes it once sent, so the lower
     * indices still to visit do not shift. Stops at the first failure and returns false, leaving
     * that item and all earlier ones for the next sync; returns true for an empty list.
     */
    private boolean pushPendingAnnots() {
        if (pendingPutAnnots.size() == 0) return true;

        AppLog.debug("jdoe", "******* putAnnotsToCloud " + pendingPutAnnots.size());
        boolean isChange = true;

        //put from the last item to the first
        for (int i = pendingPutAnnots.size() - 1; i >= 0; i --) {
            ShareSettings settings = pendingPutAnnots.get(i);
            // Session mode sends every action through one call, with 2 for add, 0 for edit and 1
            // for delete.
            if (connectPdfMode) {
                if ("add".equals(settings.owner.action)) {
                    isChange = xmlStore.updateCloudAnnot(ZalteroAccountModule.getInstance().getAccessToken(), sessionId, settings, 2);
                } else if ("edit".equals(settings.owner.action)) {
                    isChange = xmlStore.updateCloudAnnot(ZalteroAccountModule.getInstance().getAccessToken(), sessionId, settings, 0);
                } else if ("del".equals(settings.owner.action)) {
                    isChange = xmlStore.updateCloudAnnot(ZalteroAccountModule.getInstance().getAccessToken(), sessionId, settings, 1);
                }
            } else {
                if ("add".equals(settings.owner.action)) {
                    isChange = xmlStore.addNotation(serverConfig.serverUrl, serverConfig.sessionToken, settings);
                } else if ("edit".equals(settings.owner.action)) {
                    isChange = xmlStore.updateNotation(serverConfig.serverUrl, serverConfig.sessionToken, settings);
                } else if ("del".equals(settings.owner.action)) {
                    isChange = xmlStore.deleteNotation(serverConfig.serverUrl, serverConfig.sessionToken, settings);
                }
            }
            if (isChange == false) {
                FileLogger.log("jdoe", "CSR : UpdateAnnot failed.");
                break;
            }

            // A confirmed session item caches its server times and pins the matching local entry,
            // so later server data for it is applied again.
            if (connectPdfMode) {
                synchronized (CloudFileManager.this) {
                    cacheTime(settings.owner); //save server time
                }

                ShareSettings localAnnot = findLocalAnnot(settings.author);
                if (localAnnot != null) {
                    synchronized (CloudFileManager.this) {
                        localAnnot.pinned = true;
                    }
                }
                settings.pinned = true;
            }
            pendingPutAnnots.remove(i);
        }

        return isChange;
    }

    /**
     * Incremental fetch for folder mode, queued on the worker looper so it never overlaps
     * loginAndSync. Sends [lists, reviewers, current user, tag] on success and [tag] with the
     * error flag otherwise.
     */
    private void fetchCommentsFromSmb(final int syncType) {
        final String docInfoPath = docInfoXmlPath;
        final String reviewPath = reviewXmlPath;
        final String folderPath = reviewFolder;
        final String reReviewEmail = reviewerEmail;

        commentsTask = (new Runnable() {
            @Override
            public void run() {
                // Copied when the task runs, not when it is queued.
                final String tmpTag = currentTag;
                Document docInfoDoc = xmlStore.loadLastSyncXml(docInfoPath);

                ArrayList<ReviewSummary> remoteList = new ArrayList<ReviewSummary>();

                Document reviewDoc = xmlStore.loadLocalSyncXml(reviewPath);
                //representing A,M,D
                ArrayList<ArrayList<AnnotRecord>> workResult = new ArrayList<ArrayList<AnnotRecord>>();
                ArrayList<Object> workData = new ArrayList<Object>();

                int errorFlag;
                if (docInfoDoc != null && reviewDoc != null) {
                    ShareReviewer currUser = new ShareReviewer();
                    // The current user's row is counted from the local review XML with 0 as the
                    // first number.
                    fillReviewerRow(reviewDoc, currUser, 0);

                    // Cleared while the folder is read; the handler sets it again.
                    listReady = false;
                    xmlStore.resetCounters();
                    ArrayList<ShareReviewer> reviewers = new ArrayList<ShareReviewer>();

                    // The listing's error flag decides whether any lists are sent.
                    errorFlag = fetchSmbAnnots(tmpTag, remoteList, docInfoDoc, folderPath, reReviewEmail, reviewers);
                    if (errorFlag == 0) {
                        // Page:PDF has Closed.
                        if (readContext.getReaderView().getDocument() == null
                                || !tmpTag.equals(currentTag)) {
                            return;
                        }
                        xmlStore.collectSyncChanges(docInfoDoc, remoteList, workResult);
                        xmlStore.saveLastSyncData(docInfoDoc, docInfoPath);

                        workData.add(workResult);
                        workData.add(reviewers);
                        workData.add(currUser);
                    }
                } else {
                    errorFlag = 1;
                }

                workData.add(tmpTag);

                final Message msgFinish = new Message();
                msgFinish.what = SRMESSAGE_UPDATA;
                msgFinish.arg1 = errorFlag;
                msgFinish.arg2 = syncType;
                msgFinish.obj = workData;
                uiEventHandler.sendMessage(msgFinish);
            }
        });

        // Queued rather than run at once; cancelPendingTasks can still remove it while it waits.
        workerHandler.post(commentsTask);
    }

    /**
     * Reads every other reviewer's XML from the folder, collecting changed items into remoteList
     * and one row per reviewer with the store's item count. Returns the listing's error flag, or 0
     * when the document changes part way.
     */
    private int fetchSmbAnnots(String documentTag, ArrayList<ReviewSummary> remoteList, Document docInfoDoc, String remoteFolder, String localEmail, ArrayList<ShareReviewer> reviewers) {
        ArrayList<String> remoteReviewers = new ArrayList<String>();
        int errorFlag = cloudClient.listFiles(remoteFolder, true, "xml", remoteReviewers);

        if (errorFlag == 0) {
            for (String path : remoteReviewers) {
                // File names hold the email with ".at." for '@'; the current reviewer's own file
                // is skipped.
                String email = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')).replace(".at.", "@");
                if (email.equalsIgnoreCase(localEmail)) {
                    continue;
                }
                // Returns 0 when the document changed, so the caller's own tag check ends the job.
                if (readContext.getReaderView().getDocument() == null
                        || !documentTag.equals(currentTag)) {
                    return 0;
                }
                Document cDoc = xmlStore.readXml(cloudClient.openStream(path));
                if (cDoc == null) {
                    continue;
                }
                if (readContext.getReaderView().getDocument() == null
                        || !documentTag.equals(currentTag)) {
                    return 0;
                }
                try {
                    xmlStore.syncDeadlineFromXml(cDoc);
                    // A file whose dates cannot be parsed is skipped after its deadline was read.
                    xmlStore.collectModifiedItems(false, remoteList, cDoc, email, docInfoDoc);
                    ShareReviewer farAway = new ShareReviewer();
                    fillReviewerRow(cDoc, farAway, xmlStore.getItemCount());
                    reviewers.add(farAway);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            //terminal work
            int reviewerCount = remoteReviewers.size();
            // The count stored is the number of XML files listed, the current reviewer's own file
            // included.
            xmlStore.updateReviewerCount(reviewFolder.substring(reviewFolder.length() - 36), reviewerCount);
        } else {
            AppLog.debug("jdoe", "network not stable");
        }
        return errorFlag;
    }

    /**
     * count is "counter/total" where total is the number of /share/item nodes: counter 3 with 5
     * items gives "3/5". reviewID falls back to reviewIDElement when empty.
     */
    private void fillReviewerRow(Document doc, ShareReviewer item, int count) {
        if (doc == null) return;

        item.count = count + "/" + doc.selectNodes("/share/item").size();
        item.folder = reviewFolder;
        item.email = xmlStore.getNodeText(doc, "/share/reviewInfo/reviewer/email");
        item.reviewId = xmlStore.getNodeText(doc, "/share/reviewInfo/reviewID");

        if(item.reviewId.length() < 1){
            item.reviewId = xmlStore.getNodeText(doc, "/share/reviewInfo/reviewIDElement");
        }

        item.name = xmlStore.getNodeText(doc, "/share/reviewInfo/reviewer/displayName");
        item.jobTitle = xmlStore.getNodeText(doc, "/share/reviewInfo/reviewer/title");
        item.isAdmin = xmlStore.getNodeText(doc, "/share/reviewInfo/reviewer/isAdmin");
    }

    /**
     * If the previous fetch has not released listReady, the first two calls are skipped
     * (retryCount 0 to 1, then 1 to 2); the third resets the counter and forces a new fetch.
     */
    private void requestCommentSync(int syncType) {
        if (!listReady) { // wait for previous update done
            if (retryCount <= 1) {
                retryCount++;
                return;
            }
            retryCount = 0;
            listReady = true;
        }
        // A fresh fetch starts from an empty summary list.
        annotItems.clear();

        if (sharedFolderMode) {
            fetchCommentsFromSmb(syncType);
        } else {
            fetchCommentsFromCloud(syncType);
        }
    }

    /**
     * Pushes local changes: folder mode uploads the whole review file, the other modes push item
     * by item.
     */
    private void refreshAnnotsAuto(){
        reviewerList.clear();
        if (sharedFolderMode) {
            loginAndSync(reviewXmlPath, xmlStore.getLocalSyncPath(reviewXmlPath));
        } else {
            refreshReviewers(reviewXmlPath, xmlStore.getLocalSyncPath(reviewXmlPath));
        }
    }

    /**
     * Folder-mode push on the worker looper: merges the temp XML, saves the review and last-sync
     * files, uploads localPath to remotePath and reports SRMESSAGE_SYNCED. The whole task holds
     * this object's lock, so the apply steps that lock it wait for the upload.
     */
    private void loginAndSync(final String localPath, final String remotePath) {
        final String curUser = reviewerEmail;
        final String cFolder = reviewFolder;
        final String docInfoPath = docInfoXmlPath;
        final String reviewPath = reviewXmlPath;
        final String title = settings.getString("ShareReviewModule", "jobTitle", "");
        Runnable reviewRunnable = new Runnable() {
            @Override
            public void run() {
                loadingTag = currentTag;
                autoRefreshEnabled = false;
                synchronized (CloudFileManager.this) {
                    Document tempDoc = xmlStore.loadTempXml(cFolder);
                    Document reviewDoc = xmlStore.loadLocalSyncXml(reviewPath);
                    Document lastDoc = xmlStore.loadLastSyncXml(docInfoPath);
                    int errorFlag = 0;
                    ShareReviewer currUser = new ShareReviewer();
                    if (tempDoc == null || reviewDoc == null || lastDoc == null) {
                        errorFlag = 1;
                    } else {
                        xmlStore.resetCounters();
                        // No pending list is passed: the uploaded file carries all the changes.
                        xmlStore.mergeDocuments(tempDoc, reviewDoc, null);

                        xmlStore.setReviewTitle(reviewDoc, title);

                        xmlStore.saveLocalSyncData(reviewDoc, reviewPath);
                        xmlStore.mergeIntoLastSync(curUser, tempDoc, lastDoc);
                        xmlStore.saveLastSyncData(lastDoc, docInfoPath);
                        xmlStore.fillReviewerInfo(reviewDoc);
                        xmlStore.saveLocalSyncData(reviewDoc, reviewPath);

                        fillReviewerRow(reviewDoc, currUser, xmlStore.getCounters().addCount);

                        // Page:PDF has Closed.
                        if (readContext.getReaderView().getDocument() == null
                                || !loadingTag.equals(currentTag)) {
                            return;
                        }

                        // The upload result picks the flag passed when the temp XML is saved
                        // below.
                        errorFlag = cloudClient.upload(localPath, remotePath);
                        if (errorFlag != 0) {
                            xmlStore.saveTempXml(tempDoc, false, null);
                        } else {
                            xmlStore.saveTempXml(tempDoc, true, null);
                        }
                    }

                    // Page:PDF has Closed.
                    if (readContext.getReaderView().getDocument() == null
                            || !loadingTag.equals(currentTag)) {
                        return;
                    }

                    final Message msgFinish = new Message();
                    msgFinish.what = SRMESSAGE_SYNCED;
                    msgFinish.arg1 = errorFlag;
                    msgFinish.obj = currUser;
                    uiEventHandler.sendMessage(msgFinish);
                }
            }
        };

        workerHandler.post(reviewRunnable);
    }

    /**
     * Public entry for the stored-credential login.
     */
    public void login(){
        loginWithCredentials();
    }

    /**
     * Checks the connection on the worker looper behind a non-cancelable spinner; the
     * SRMESSAGE_ONLINE case closes the spinner and reports the outcome.
     */
    public void startLoginTask() {
        loginTask = new Runnable() {
            int isError = 0;

            @Override
            public void run() {
                loadingTag = currentTag;
                // A failed check reports 1.
                if (cloudClient.checkConnection() == false) {
                    isError = 1;
                }
                final Message msgFinish = new Message();
                msgFinish.what = SRMESSAGE_ONLINE;
                msgFinish.arg1 = isError;
                uiEventHandler.sendMessage(msgFinish);
            }
        };
        Activity context = readContext.getHost().getActivity();
        // loadingDialog is shared by the login paths; the ONLINE case and loginHandler close
        // whichever one was shown last.
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(AppResource.getStringRes(readContext.getHost().getContext(), "cloud_login", R.string.cloud_login));
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCancelable(false);
        loadingDialog.setIndeterminate(false);
        loadingDialog.show();

        workerHandler.post(loginTask);
    }

    /**
     * Configures cloudClient from the preferences and either asks for an identity (no stored
     * folder user) or checks the stored one on the worker looper, reporting through loginHandler.
     */
    private void loginWithCredentials() {
        loadPrefs();

        cloudClient.setBaseUrl(accountUser);
        cloudClient.setServers(apiUrls);
        cloudClient.setCredentials(smbUser, smbPassword);
        // Each login passes a freshly generated id as the server name.
        cloudClient.setServerName(PdfUtil.randomUuid(null));

        // With no stored folder user the identity dialog takes over; its result listener starts a
        // reload, its dismiss listener goes offline.
        if (smbUser.length() == 0) {
            loginDialog = new ShareReviewIdentityDialog(
                    readContext.getHost().getActivity(), 0);
            loginDialog.showSignIn(accountUser, cloudClient);
            loginDialog.setResultListener(new ShareReviewIdentityDialog.ResultListener() {
                @Override
                public void onResult4(int errorCode) {
                    // The dialog may have stored new credentials, so preferences are read again
                    // before the key is published.
                    loadPrefs();
                    AppCore.getInstance().getSettings().setReviewerKey(reviewerKey);

                    if(docStatus != REVIEW_OVER){
                        reviewListener.onOnlineChanged(true);
                    }

                    // After a completed identity input a full reload brings the document up to
                    // date.
                    startReloadTask();
                }
            });
            loginDialog.setDismissListener(new ShareReviewIdentityDialog.DismissListener() {
                @Override
                public void onDismissed(int errorCode) {
                    // Cancel identity input
                    loadPrefs();
                    AppCore.getInstance().getSettings().setReviewerKey(reviewerKey);
                    reviewListener.onOnlineChanged(false);
                }
            });
            loginDialog.showDialog();
        } else {
            Runnable loginRunnable = new Runnable() {
                @Override
                public void run() {

                    int errorFlag;
                    // No network reports -1, a failed check 1, success 0, matching loginHandler's
                    // cases.
                    if (!AppUtil.isNetworkAvailable(readContext.getHost().getActivity())) {
                        errorFlag = -1;
                    } else {
                        //login
                        AppLog.debug("jdoe", "stored U & P");
                        errorFlag = cloudClient.checkConnection() == false ? 1 : 0;
                    }
                    final Message cmdMessage = new Message();
                    cmdMessage.arg1 = errorFlag;
                    loginHandler.sendMessage(cmdMessage);
                }
            };

            Activity context = readContext.getHost().getActivity();
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setMessage(AppResource.getStringRes(readContext.getHost().getContext(), "cloud_login", R.string.cloud_login));
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setCancelable(false);
            loadingDialog.setIndeterminate(false);
            loadingDialog.show();

            workerHandler.post(loginRunnable);
        }
    }

    /**
     * Copies the session fields from parseReviewData's list: index 10 review key, 3 cc, 2
     * invitees, 5 deadline; the user is the initiator when index 7 equals the current email.
     */
    private void applySessionParams(ArrayList<String> sessionData){
        sessionParams.reviewKey = sessionData.get(10);
        sessionParams.ccList = sessionData.get(3);
        sessionParams.inviteeList = sessionData.get(2);
        sessionParams.deadline = sessionData.get(5);
        sessionParams.reviewerId = settings.getString("ShareReviewModule", "ReviewerID", "");
        sessionParams.reviewerEmail = settings.getString("ShareReviewModule", "ReviewEmail", "");
        sessionParams.currentEmail = reviewerEmail;
        if (sessionData.get(7).equals(reviewerEmail)) {
            sessionParams.isInitiator = true;
        } else {
            sessionParams.isInitiator = false;
        }
        sessionParams.clientVersion = String.valueOf(60300);
    }

    /**
     * Same row fill as fillReviewerRow: count "counter/total items", with reviewID falling back to
     * reviewIDElement.
     */
    private void fillReviewerInfo(Document doc, ShareReviewer currUser, int counter) {
        if(doc == null) return;

        currUser.count = counter + "/" + doc.selectNodes("/share/item").size();
        currUser.folder = reviewFolder;
        currUser.email = xmlStore.getNodeText(doc, "/share/reviewInfo/reviewer/email");
        currUser.reviewId = xmlStore.getNodeText(doc, "/share/reviewInfo/reviewID");

        if(currUser.reviewId.length() < 1){
            currUser.reviewId = xmlStore.getNodeText(doc, "/share/reviewInfo/reviewIDElement");
        }

        currUser.name = xmlStore.getNodeText(doc, "/share/reviewInfo/reviewer/displayName");
        currUser.jobTitle = xmlStore.getNodeText(doc, "/share/reviewInfo/reviewer/title");
        currUser.isAdmin = xmlStore.getNodeText(doc, "/share/reviewInfo/reviewer/isAdmin");
    }

    /**
     * Fills a row from a web-service entry. isAdmin is stored as "True" or "False" here, while
     * buildReviewerRows writes lower case. A missing field ends the fill at that point, leaving
     * the rest as they were.
     */
    private void fillReviewerFromJson(ShareReviewer reviewer, int counter,int total, JSONObject cloudData){
        if(cloudData == null )
            return;

        try{
            reviewer.count = counter + "/" + total;
            reviewer.folder = reviewFolder;
            reviewer.email = cloudData.getString("email");
            reviewer.reviewId = cloudData.getString("reviewId");
            reviewer.name = cloudData.getString("displayName");
            reviewer.jobTitle = cloudData.getString("userTitle");
            if (cloudData.getBoolean("isAdmin")) {
                reviewer.isAdmin = "True";
            } else {
                reviewer.isAdmin = "False";
            }
        } catch (Exception e) {
            LogUtil.log("Exception", ERROR_NUM + String.valueOf(getClass()) + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Looks up the review server for the reviewer email, then asks this tool's event handler for
     * the api url list. Failures go to loginHandler from here; success continues in
     * loadAllConfigs, which sends the final result.
     */
    public void resolveServerConfig() {
        Activity context = readContext.getHost().getActivity();
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(AppResource.getStringRes(readContext.getHost().getContext(), "cloud_login", R.string.cloud_login));
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCancelable(false);
        loadingDialog.setIndeterminate(false);
        loadingDialog.show();
        // Reset so a result left from an earlier attempt is not reused.
        loginResult = 0;

        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {
                if (!AppUtil.isNetworkAvailable(readContext
                        .getHost().getActivity())) {
                    loginResult = -1;
                } else {
                    // An empty url means no server is configured for this account.
                    serverConfig.serverUrl = xmlStore.getSettingInfoByEmail(serverConfig.reviewerEmail);
                    if (serverConfig.serverUrl.length() == 0) {
                        loginResult = 1;
                    } else {
                        final String apiUrl = xmlStore.getSettingInfoUrl();
                        if (apiUrl != null && apiUrl.length() >= 1) {
                            // The api url is sent as an event to this tool; the callback gets the
                            // url list back in mDatas key 1.
                            DM_Event dm_Event = new DM_Event() {
                                @Override
                                public boolean isModifySecurity() {
                                    return true;
                                }
                            };
                            dm_Event.mDatas.setValue(1, apiUrl);
                            readContext.getToolManager().sendEvent(1, "ShareReviewTool", dm_Event, readContext.getReaderView().getDocument(), new DM_Event.EventCallback() {
                                @Override
                                public void onEvent(DM_Event event, boolean async, int errCode, DM_Page page) {
                                    // 2 is the default outcome. An asynchronous answer with a
                                    // non-empty list becomes 0, is stored under "ApiList" and
                                    // continues in loadAllConfigs; a synchronous answer reports 2
                                    // at once.
                                    loginResult = 2;
                                    if (async) {
                                        try {
                                            String urlList = (String) event.mDatas.getValue(1);
                                            if (urlList.length() > 0) {
                                                loginResult = 0;
                                                settings.putString("ShareReviewModule", "ApiList", urlList);
                                                xmlStore.parseUrlConfig(urlList);
                                                loadAllConfigs();
                                            }
                                        } catch (Exception e) {
                                            LogUtil.log("Exception", ERROR_NUM + String.valueOf(getClass()) + e.getMessage());
                                            e.printStackTrace();
                                        }
                                    } else {
                                        final Message cmdMessage = new Message();
                                        cmdMessage.arg1 = loginResult;
                                        loginHandler.sendMessage(cmdMessage);
                                    }
                                }
                            });
                        } else {
                            loginResult = 1;
                        }
                    }
                }

                // Any non-zero result is reported here; success is reported by loadAllConfigs.
                if (loginResult != 0) {
                    final Message cmdMessage = new Message();
                    cmdMessage.arg1 = loginResult;
                    loginHandler.sendMessage(cmdMessage);
                }
            }
        };

        (new Thread(requestRunnable)).start();
    }

    /**
     * On the worker looper, fetches the review record by document key, converts it to XML and
     * parses it into the session fields, folder, reviewer rows, status and paths, then sends
     * loginResult to loginHandler. Without a document key nothing is fetched and the current
     * loginResult is sent.
     */
    private void loadAllConfigs() {
        Runnable rReviewerRunnable = new Runnable() {
            @Override
            public void run() {
                if (serverConfig.documentKey != null) {
                    String reviewData = xmlStore.requestReviewData(serverConfig.serverUrl, serverConfig.documentKey);

                    // An empty or "null" record means the review could not be found.
                    if (reviewData.length() == 0 || "null".equals(reviewData)) {
                        loginResult = 1;
                    } else {
                        loadPrefs();
                        String xmlDatas = buildReviewXml(reviewData);
                        ArrayList<String> recordItems = xmlStore.parseReviewData(xmlDatas, accessToken, accessSecret, reviewerEmail, null);

                        applySessionParams(recordItems);

                        reviewFolder = recordItems.get(0);
                        buildReviewerRows(recordItems.get(7), recordItems.get(2), recordItems.get(3));
                        // Index 4 must hold a number; it becomes docStatus.
                        docStatus = Integer.parseInt(recordItems.get(4));
                        buildDocNameInfo(accessToken, recordItems);
                        updateXmlPaths();

                        // Later web-service calls use this session token and reviewer email.
                        serverConfig.reviewerEmail = reviewerEmail;
                        serverConfig.sessionToken = recordItems.get(10);
                    }
                }

                final Message msgFinish = new Message();
                msgFinish.arg1 = loginResult;
                loginHandler.sendMessage(msgFinish);
            }
        };

        workerHandler.post(rReviewerRunnable);
    }

    /**
     * Builds the reviewData XML that parseReviewData reads. Session mode fills it from the open
     * document; web-service mode copies fields from the JSON record. Any failure yields an empty
     * string.
     */
    private String buildReviewXml(String reviewDatas) {
        String xmlDatas;
        try {
            Document xmlDoc = DocumentHelper.createDocument();
            xmlDoc.setXMLEncoding("utf-8");

            Element reviewData = xmlDoc.addElement("reviewData");
            if (connectPdfMode) {
                String docId = AppCore.getInstance().getReadModule().getReaderView().getDocument().getCpdfDocId();
                // Session mode ignores reviewDatas and uses the last 32 characters of the document
                // id as reviewID, so that id must be at least that long.
                String flagId = docId.substring(docId.length() - 32);
                Element elementReviewID = reviewData.addElement("reviewID");
                elementReviewID.setText(flagId);

                reviewData.addElement("type").setText("ConnectPDF");
                reviewData.addElement("initiator").setText("");

                Element elementSource = reviewData.addElement("source");
                elementSource.setText(AppCore.getInstance().getReadModule().getReaderView().getDocument().getDisplayFileName() + "_" + elementReviewID.getText());
                reviewData.addElement("source_ip");
                reviewData.addElement("driver");
                reviewData.addElement("sharelink").setText(elementSource.getText());
                reviewData.addElement("invitees").setText("");
                reviewData.addElement("sentDate").setText("");
                reviewData.addElement("deadDate").setText("");
                reviewData.addElement("cc").setText("");
                reviewData.addElement("destributionMethod");
                reviewData.addElement("versionInfo");
            }
            else {
                // Every field read here must exist in the JSON record, or the whole result is
                // empty.
                JSONObject reviewObs = new JSONObject(reviewDatas);
                reviewData.addElement("reviewID").setText(reviewObs.getString("id"));
                reviewData.addElement("type").setText("ZalteroCloud");
                reviewData.addElement("initiator").setText(reviewObs.getString("initiator"));
                // replaceAll("\\\\", "") removes every backslash, so "a\/b" becomes "a/b".
                reviewData.addElement("source").setText(reviewObs.getString("source").replaceAll("\\\\", ""));
                reviewData.addElement("source_ip");
                reviewData.addElement("driver");
                reviewData.addElement("sharelink").setText(reviewObs.getString("sharelink").replaceAll("\\\\", ""));
                reviewData.addElement("invitees").setText(reviewObs.getString("invitees"));
                reviewData.addElement("sentDate").setText(reviewObs.getString("sentDate"));
                reviewData.addElement("deadDate").setText(reviewObs.getString("deadDate"));
                reviewData.addElement("cc").setText(reviewObs.getString("cc"));
                reviewData.addElement("destributionMethod").setText(reviewObs.getString("destributionMethod"));
                reviewData.addElement("versionInfo");
            }
            xmlDatas = xmlDoc.asXML();
        } catch (Exception e) {
            LogUtil.log("Exception", ERROR_NUM + String.valueOf(getClass()) + e.getMessage());
            e.printStackTrace();
            xmlDatas = "";
        }
        return xmlDatas;
    }

    //==========External API============
    public void onDocumentOpened() {
        // A new tag makes every job from the previous document drop its results. All three exits
        // below clear the reviewer key and hide the review annotations.
        currentTag = PdfUtil.randomUuid(null);
        sharedFolderMode = false;
        autoRefreshEnabled = true;
        listReady = true;
        localAnnots.clear();
        retryCount = 0;
        annotAuthorMap.clear();
        annotTimeMap.clear();
        xmlStore.clearAttachments();
        loadPrefs();

        reviewFolder = null;
        annotItems = new ArrayList<ReviewSummary>();
        String path = readContext.getReaderView().getDocument().getDocumentInfo().filePath;

        // Cloud-reading files and documents without collaboration sync XML end here with no review
        // folder.
        if (readContext.getReaderView().getDocument().isCloudReadingFile()) {
            AppCore.getInstance().getSettings().setReviewerKey("");
            reviewListener.onAnnotsVisibleChanged(false);
            reviewFolder = null;
            return;
        }

        if (xmlStore.loadCollabSyncXml() == null) {
            AppCore.getInstance().getSettings().setReviewerKey("");
            reviewListener.onAnnotsVisibleChanged(false);
            reviewFolder = null;
            return;
        }

        AppCore.getInstance().getSettings().setReviewerKey("");
        reviewListener.onAnnotsVisibleChanged(false);
        // In session mode reviewFolder survives this reset.
        if (connectPdfMode == false) {
            reviewFolder = null;
        }
    }

    /**
     * True while the store counts pending local items for the current folder.
     */
    public boolean hasNewAnnots() {
        return xmlStore.countItems(reviewFolder, CloudFileManager.this) > 0;
    }

    /**
     * Needs reviewFolder and reviewerEmail. Folder "/d/rev" with email "x@y" gives
     * "/d/rev/x.at.y.xml" and "/d/rev.xml".
     */
    private void updateXmlPaths() {
        reviewXmlPath = reviewFolder + "/" + reviewerEmail.replace("@", ".at.") + ".xml";
        docInfoXmlPath = reviewFolder + ".xml";
    }

    /**
     * Ends the session's paths, which makes uiEventHandler drop late results.
     */
    private void clearXmlPaths() {
        reviewXmlPath = null;
        docInfoXmlPath = null;
        docNameParts.clear();
    }

    /**
     * For each added record, from last to first, looks the annotation up by name on the page
     * returned for index 0. A record already present is taken out of AList and, when the server
     * date is later than the local modified date, added to MList.
     */
    private void pruneStaleAnnots(final ArrayList<AnnotRecord> AList, final ArrayList<AnnotRecord> MList) {
        for (int i = AList.size() - 1; i >= 0; i--) {
            final AnnotRecord capsule = AList.get(i);
            final int index = i;
            // Walking from the end means removing index i does not shift the lower indices still
            // to be visited.
            readContext.getReaderView().getDocument().getPage(0, new TaggedResultListener() {
                @Override
                public void onResult(boolean success, Object pageRaw, Object tag1, Object tag2) {
                    handlePage(success, (DM_Page) pageRaw, (Void) tag1, (Void) tag2);
                }

                public void handlePage(boolean success, DM_Page mPage, Void tag1, Void tag2) {
                    if(!success){
                        return;
                    }
                    final DM_Annot annot = mPage.getAnnot(capsule.name);
                    if(annot != null){
                        try {
                            Date localDate = compactDateFormat.parse(annot.getModifiedDate().replaceAll("D:", ""));
                            Date serverDate = compactDateFormat.parse(capsule.modifiedDate.replaceAll("D:", ""));
                            // Both dates drop their "D:" prefix before compactDateFormat parses
                            // them.
                            if(localDate.before(serverDate)){
                                MList.add(capsule);
                            }
                            AList.remove(index);
                        } catch (Exception e) {
                            LogUtil.log("Exception", ERROR_NUM + String.valueOf(getClass()) + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void setTag(long l) {

                }
            });
        }
    }

    /**
     * Linear search of reloadedAnnots by NM.
     */
    private boolean isAnnotNameInReloaded(String name) {
        for (AnnotRecord item : reloadedAnnots) {
            if (item.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the reviewer identity and folder credentials from the ShareReviewModule preferences.
     * Called before each login and at document open, so later changes to those preferences take
     * effect then.
     */
    private void loadPrefs() {
        reviewerEmail = settings.getString("ShareReviewModule", "ReviewEmail", null);
        smbUser = settings.getString("ShareReviewModule", "SMB_User", "");
        smbPassword = settings.getString("ShareReviewModule", "SMB_Passwd", "");
        shpUser = settings.getString("ShareReviewModule", "SHP_User", "");
        shpPassword = settings.getString("ShareReviewModule", "SHP_Passwd", "");
        // Built even when both values are missing, giving "()".
        reviewerKey = settings.getString("ShareReviewModule", "ReviewerID", "") + "(" + settings.getString("ShareReviewModule", "ReviewEmail", "") + ")";
        countAccount = settings.getString("ShareReviewModule", "CoundAccount", "");
        serverConfig.reviewerEmail = settings.getString("ShareReviewModule", "ReviewEmail", "");
        // currentUserId is the session account's id in session mode and null otherwise;
        // isCurrentUser and getAnnotUid depend on it.
        if (connectPdfMode) {
            currentUserId = ZalteroAccountModule.getInstance().getUserId();
        } else {
            currentUserId = null;
        }
    }

    /**
     * Ends a review and returns to local use: leaves session mode, invalidates running jobs with a
     * new tag, clears pending data, saves the temp XML on the worker looper and clears the paths.
     */
    public void startLocalSync(final boolean withAnnots) {
        connectPdfMode = false;
        currentTag = PdfUtil.randomUuid(null);
        // Without a session there is nothing to save, but the tag change above still happens.
        if (reviewFolder == null || reviewerEmail == null) {
            return;
        }
        updateDone = true;
        // Cleared under the lock used by the apply steps.
        synchronized (CloudFileManager.this) {
            if (annotItems != null) {
                annotItems.clear();
            }
            pendingAnnots.clear();
        }
        final String cFolder = reviewFolder;
        Runnable saveRunnable = new Runnable() {
            @Override
            public void run() {
                Document tempDoc = xmlStore.loadTempXml(cFolder);
                if (withAnnots == false) {
                    xmlStore.saveTempXml(tempDoc, true, null);
                } else {
                    int pending = xmlStore.countItems(cFolder, CloudFileManager.this);
                    // With pending items and withAnnots true, the folder is passed to saveTempXml.
                    if (pending > 0) {
                        xmlStore.saveTempXml(tempDoc, true, cFolder);
                    } else {
                        xmlStore.saveTempXml(tempDoc, true, null);
                    }
                }
            }
        };

        workerHandler.post(saveRunnable);

        // Runs right after posting; the queued task keeps its own copy of the folder.
        clearXmlPaths();
        AppCore.getInstance().getSettings().setReviewerKey("");
    }

    /**
     * Must be set with setReviewListener before any sync starts; the handlers and jobs call it
     * directly.
     */
    private ReviewCallback reviewListener;

    /**
     * Local items merged from the temp XML and waiting to be sent. pushPendingAnnots removes each
     * one once sent; items that could not be sent are kept across a failed sync.
     */
    ArrayList<ShareSettings> pendingPutAnnots = new ArrayList<ShareSettings>();
    /**
     * True after a successful push or at start, false after a merge; refreshReviewers clears
     * pendingPutAnnots only while it is true.
     */
    boolean firstSync = true;

    public void setReviewListener(ReviewCallback reviewListener) {
        this.reviewListener = reviewListener;
    }

    /**
     * Incremental fetch on request, only outside session mode.
     */
    public void refreshCommentsIfReady(int syncType) {
        if (reviewerEmail == null || connectPdfMode) return;

        requestCommentSync(syncType);
    }

    /**
     * Push on request; needs a reviewer email.
     */
    public void refreshAnnots(){
        if(reviewerEmail == null) return;

        refreshAnnotsAuto();
    }

    /**
     * Session mode checks for a stored account; the other modes check for a review folder.
     */
    public boolean hasActiveSession() {
        if (connectPdfMode) {
            return !AppUtil.isEmpty(AppCore.getInstance().getSettings().getCountAccount());
        }
        return reviewFolder != null;
    }

    /**
     * Splits on ';' and keeps empty parts: "a;b;c" adds a, b, c, "a;" adds "a" and "", and an
     * empty string adds nothing.
     */
    private void splitSemicolon(String list, ArrayList<String> splitList) {
        if (list.length() == 0) return;

        int startIndex = 0;
        int foundIndex = list.indexOf(';');
        while (foundIndex >= 0) {
            String sub = list.substring(startIndex, foundIndex);
            splitList.add(sub);
            startIndex = foundIndex + 1;
            foundIndex = list.indexOf(';', startIndex);
        }
        String sub = list.substring(startIndex);
        splitList.add(sub);
    }

    /**
     * Builds placeholder rows for the initiator and every listed invitee and cc entry; only the
     * initiator is marked admin. Each row gets the count "0/0" and the review key from the
     * folder's last 36 characters.
     */
    private void buildReviewerRows(String reviewer, String sharelink, String bwitten) {
        reviewerList.clear();

        ArrayList<String> allList = new ArrayList<String>();
        allList.add(reviewer);
        splitSemicolon(sharelink, allList);
        splitSemicolon(bwitten, allList);

        for (String name : allList) {
            ShareReviewer member = new ShareReviewer();
            member.count = "0/0";
            member.folder = reviewFolder;
            member.reviewId = reviewFolder.substring(reviewFolder.length() - 36);
            member.email = name;
            member.jobTitle = "";
            member.name = "";
            if (name.equals(reviewer)) {
                member.isAdmin = "true";
            } else {
                member.isAdmin = "false";
            }
            reviewerList.add(member);
        }

        saveReviewersToDb();
    }

    /**
     * Maps a row to the ShareReviewModule columns; folder goes to docName and isAdmin to type.
     */
    private ContentValues reviewerToValues(ShareReviewer reviewInfo) {
        ContentValues values = new ContentValues();
        values.put("docName", reviewInfo.folder);
        values.put("reviewID", reviewInfo.reviewId);
        values.put("email", reviewInfo.email);
        values.put("name", reviewInfo.name);
        values.put("jobTitle", reviewInfo.jobTitle);
        values.put("type", reviewInfo.isAdmin);
        values.put("count", reviewInfo.count);
        return values;
    }

    /**
     * Inserts or updates one table row per reviewer, keyed by review id and email. Rows without a
     * review id are skipped, and a null cursor ends the loop.
     */
    private void saveReviewersToDb() {
        for (ShareReviewer reviewInfo : reviewerList) {
            if (reviewInfo.reviewId == null || reviewInfo.reviewId.length() < 1) {
                continue;
            }
            ContentValues values = reviewerToValues(reviewInfo);

            String[] whereClause = {reviewInfo.reviewId, reviewInfo.email};
            Cursor cursor = AppCore.getInstance().getDatabaseHelper()
                    .query("ShareReviewModule", null, "reviewID=? AND email=?",
                    whereClause, null, null, null);
            if (cursor == null) {
                return;
            }
            if (cursor.moveToNext()) {
                AppCore.getInstance().getDatabaseHelper().getDatabase().update("ShareReviewModule", values, "reviewID=? AND email=?", whereClause);
            } else {
                AppCore.getInstance().getDatabaseHelper().insert("ShareReviewModule", values);
            }
        }
    }

    /**
     * Shows the document info dialog. A null path means the open document; only then is the review
     * key (last 36 characters of reviewFolder) passed, otherwise the key stays empty.
     */
    public void showAnnotList(String path) {
        if (reviewFolder == null) {
            AppCore.getInstance().getToast()
                    .showToast(
                            AppResource.resolveResourceId(
                                    AppResource.R2.string,
                                    "rv_foxitcloudreview_docinfo_offline",
                                    R.string.rv_foxitcloudreview_docinfo_offline),
                            0);
            return;
        }

        docNameParts.clear();

        String tag = "";
        if(path == null){
            path = readContext.getReaderView().getDocument().getDocumentInfo().filePath;
            tag = reviewFolder.substring(reviewFolder.length() - 36);
        }

        final ArrayList<ReviewerInfo> reviewers = xmlStore.getReviewInfo(path, tag, docNameParts);

        annotListDialog = new DocInfoDialog(readContext.getHost().getActivity());
        annotListDialog.setReviewers(reviewers);
        annotListDialog.setInfoValues(docNameParts);
        annotListDialog.updateDisplay(1, false);
        annotListDialog.showDialog();
    }

    public boolean isReviewOver() {
        return docStatus == REVIEW_OVER;
    }

    /**
     * Closes any of the three dialogs that was created.
     */
    public void dismissDialogs() {
        if (loginDialog != null) {
            loginDialog.dismiss();
        }

        if (emailDialog != null) {
            emailDialog.dismiss();
        }

        if (annotListDialog != null) {
            annotListDialog.dismiss();
        }
    }

    /**
     * removeCallbacks only drops tasks still queued on the worker looper; a task that is running
     * and jobs started on their own Thread are not affected.
     */
    public void cancelPendingTasks() {
        if (loginTask != null) {
            workerHandler.removeCallbacks(loginTask);
        }

        if (commentsTask != null && listReady == false) { //Can't remove a running thread
            workerHandler.removeCallbacks(commentsTask);
        }

        if (reloadTask != null && updateDone == false) { //Can't remove a running thread
            workerHandler.removeCallbacks(reloadTask);
        }
    }

    /**
     * Reports listReady only while the last loading job belongs to the current document; after a
     * document change it reports true.
     */
    public boolean isSyncDone() {
        if (loadingTag.equals(currentTag)) {
            return listReady;
        } else {
            return true;
        }
    }

    /**
     * Reads the state written by markReviewOver and markReviewActive; 0 and REVIEW_ACTIVE both
     * show the active text, other values an empty string.
     */
    public String getStatusText() {
        int iStatus = AppCore.getInstance().getPreferences().getInt("ShareReviewModule", "DocInfo_status", REVIEW_ACTIVE);
        String strStatus = "";
        Context context = readContext.getHost().getContext();
        switch (iStatus) {
            case 0:
            case REVIEW_ACTIVE:
                strStatus = AppResource.getStringRes(context, "rv_sharereview_docinfo_status_active",
                        R.string.rv_sharereview_docinfo_status_active);
                break;
            case REVIEW_OVER:
                strStatus = AppResource.getStringRes(context, "rv_sharereview_docinfo_status_over",
                        R.string.rv_sharereview_docinfo_status_over);
                break;
            default:
                //ignore
                break;
        }

        return strStatus;
    }

    /**
     * Five values for the info dialog: display name, path, and parseReviewData's indices 6, 5 and
     * 4.
     */
    private ArrayList<String> docNameParts = new ArrayList<String>();

    /**
     * The display name drops ".pdf" in any case: "/a/b/report.pdf" gives "report",
     * "/a/b/notes.txt" gives "notes.txt". path must have at least four characters.
     */
    void buildDocNameInfo(String path, ArrayList<String> values) {
        docNameParts.clear();
        if (path.substring(path.length() - 4).equalsIgnoreCase(".pdf")) {
            docNameParts.add(path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')));
        } else {
            docNameParts.add(path.substring(path.lastIndexOf('/') + 1));
        }
        docNameParts.add(path);
        docNameParts.add(values.get(6));
        docNameParts.add(values.get(5));
        docNameParts.add(values.get(4));
    }

    /**
     * Set by autoRefresh; after a successful session push the SYNCED case runs a full reload
     * instead of an incremental fetch when it is true.
     */
    private boolean autoTaskRequested;
    /**
     * Counts skipped sync requests while listReady is false; reset at document open and on the
     * third request.
     */
    private int retryCount;

    /**
     * Progress callbacks. They are called from uiEventHandler and also directly from background
     * jobs (onSyncStart and onLoginError from fetchUpdateComments, for example), so an
     * implementation cannot assume one thread.
     */
    interface ReviewCallback {
        void onReloadFinished();

        void onLeaveResult(int result);

        void onJoinStatusChanged(int canJoin, int isWaiting);

        void onAnnotCountsChanged(int addCount, int editCount, int deleteCount);

        void onUpdateCounts(int syncType, int addCount, int editCount, int deleteCount);

        void onAnnotRemoved(int type, String name);

        void onAnnotsVisibleChanged(boolean isVisible);

        void onLoginResult(boolean success, String accountName, boolean joined);

        void onSyncFailed();

        void onLoginError(int error);

        void onRefreshDone(boolean hasNewAnnots);

        void onConnectFailed();

        void onOnlineChanged(boolean isOnline);

        void onSyncStart();

        void onAnnotChanged();
    }

    /**
     * Enters session mode for the open document: keeps the given session id (a null argument keeps
     * the previous one), loads the account identity, prepares the sync files and builds the review
     * record from the document instead of a server reply.
     */
    public void joinCpdfSession(String sessionId) {
        if (sessionId != null) {
            this.sessionId = sessionId;
        }

        AppCore.getInstance().getSettings().setCpdfSessionId(this.sessionId);
        connectPdfMode = true;
        cpdfDocId = AppCore.getInstance().getReadModule().getReaderView().getDocument().getCpdfDocId();
        AppLog.debug("jdoe", "docID: " + cpdfDocId + " ; SessionId: " + sessionId);
        loadPrefs();
        reviewerEmail = ZalteroAccountModule.getInstance().getUserEmail();
        xmlStore.ensureSyncFiles();
        xmlStore.loadTableNames();

        String localPath = readContext.getReaderView().getDocument().getDocumentInfo().filePath;
        String fileName = localPath.substring(localPath.lastIndexOf("/") + 1);

        String xmlDatas = buildReviewXml("");
        ArrayList<String> recordItems = xmlStore.parseReviewData(xmlDatas, localPath, fileName, reviewerEmail, null);

        applySessionParams(recordItems);

        reviewFolder = recordItems.get(0);
        // A session review starts active; the session path never reads a deadline.
        docStatus = REVIEW_ACTIVE;
        buildDocNameInfo(localPath, recordItems);
        updateXmlPaths();
    }

    public void clearSessionId() {
        AppCore.getInstance().getSettings().setCpdfSessionId("");
    }

    /**
     * On a new Thread, asks the session service for a placeholder and checks the stored join
     * state. An unknown state looks up the first participant's name; a stored 1 marks the user as
     * joined. The author and time caches are restored from disk before SRMSG_LOGIN_CPDF is sent.
     */
    public void checkJoinStatus(final String sessionResult) {
        Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                loadingTag = currentTag;
                String accountName = "";
                String countString = xmlStore.buildPlaceholder(ZalteroAccountModule.getInstance().getAccessToken(), sessionId, cpdfDocId);
                // Empty text gives 1, which the handler treats as a failed login; any text gives
                // 0.
                int canJoin = AppUtil.isEmpty(countString) ? 1 : 0;
                int isWaiting = getJoinedStatus(sessionId);
                boolean joined = false;
                // -1 means no stored row for this session and user.
                if(isWaiting < 0){
                    final String statusResult = xmlStore.getParticipantsJson(sessionResult);
                    if(!AppUtil.isEmpty(statusResult)){
                        try {
                            final JSONObject join = new JSONObject(statusResult);
                            if ("0".equals(join.getString("ret"))) {
                                String outer = join.getString("data");
                                if (!AppUtil.isEmpty(outer) && !"[]".equals(outer)) {
                                    JSONArray billItem = new JSONArray(outer);
                                    // A real full name is shown with the email in parentheses,
                                    // "N(x@y)"; an empty or "null" name shows just the email.
                                    accountName = billItem.getJSONObject(0).getString("fullname");
                                    if(!AppUtil.isEmpty(accountName) && !accountName.equalsIgnoreCase("null")){
                                        accountName = accountName + "(" + billItem.getJSONObject(0).getString("userEmail") + ")";
                                    }else{
                                        accountName = billItem.getJSONObject(0).getString("userEmail");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.log("Exception", ERROR_NUM + String.valueOf(getClass()) + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
                else if(isWaiting != 0 && isWaiting == 1){
                    joined = true;
                }

                // Restored here so the first session fetch already knows earlier authors and
                // server times.
                reloadAuthorMap();
                reloadTimeMap();

                AppLog.debug("jdoe", "canJoin: " + canJoin);
                final Message msgFinish = new Message();
                msgFinish.what = SRMSG_LOGIN_CPDF;
                msgFinish.arg1 = canJoin;
                ArrayList<Object> cpdfData = new ArrayList<Object>();
                cpdfData.add(accountName);
                cpdfData.add(Boolean.valueOf(joined));
                msgFinish.obj = cpdfData;
                uiEventHandler.sendMessage(msgFinish);
            }
        };

        (new Thread(checkRunnable)).start();
    }

    /**
     * New tag, then on a new Thread: a stored join state of 1 reports success without asking the
     * server, otherwise the join call's two results go out as arg1 and arg2.
     */
    public void syncJoinedStatus() {
        currentTag = PdfUtil.randomUuid(null);
        AppCore.getInstance().getEventManager().setAnnotListener(null, true);

        Runnable loginRunnable = new Runnable() {
            @Override
            public void run() {
                final Message msgFinish = new Message();
                msgFinish.what = SRMESSAGE_SYNCJOINED;
                if(getJoinedStatus(sessionId) == 1){
                    msgFinish.arg1 = 0;
                    msgFinish.arg2 = 0;
                }
                else{
                    ArrayList<Integer> cpdfData = xmlStore.joinReviewSession(ZalteroAccountModule.getInstance().getAccessToken(), sessionId, currentUserId);
                    msgFinish.arg1 = cpdfData.get(0);
                    msgFinish.arg2 = cpdfData.get(1);
                }
                uiEventHandler.sendMessage(msgFinish);
            }
        };

        (new Thread(loginRunnable)).start();
    }

    /**
     * New tag so running jobs stop, then asks the server to leave and reports its result as
     * SRMESSAGE_LEAVED.
     */
    public void leaveSession() {
        currentTag = PdfUtil.randomUuid(null);
        AppCore.getInstance().getEventManager().setAnnotListener(null, false);

        Runnable leaveRunnable = new Runnable() {
            @Override
            public void run() {
                AppLog.debug("jdoe", "Leave -!: ");
                int isLeaved = xmlStore.leaveReviewSession(ZalteroAccountModule.getInstance().getAccessToken(), sessionId);
                final Message msgFinish = new Message();
                msgFinish.what = SRMESSAGE_LEAVED;
                msgFinish.arg1 = isLeaved;
                uiEventHandler.sendMessage(msgFinish);
            }
        };

        (new Thread(leaveRunnable)).start();
    }

    /**
     * Session-mode timer hook: runs only when no reload is in progress, skips twice while an
     * incremental fetch is unfinished, and starts a push unless one is already running. isAuto
     * decides whether the following read is a full reload.
     */
    public void autoRefresh(boolean isAuto) {
        AppLog.debug("jdoe", "qq24 Auto Task " + isAuto + ", " + (updateDone&listReady));
        if (connectPdfMode && updateDone) {
            autoTaskRequested = isAuto;
            if (listReady == false) { // wait for previous update done
                if (retryCount <= 1) {
                    retryCount++;
                    return;
                }
                retryCount = 0;
                listReady = true;
            }
            if (autoRefreshEnabled == false) {
                return;
            }
            refreshAnnotsAuto();
        }
    }

    /**
     * Records the creator of every added or modified NM, keeping the first id seen, then writes
     * the map to disk.
     */
    private void cacheAuthors(ArrayList<AnnotRecord> addList, ArrayList<AnnotRecord> editList) {
        for (AnnotRecord info : addList) {
            if (annotAuthorMap.containsKey(info.name) == false) {
                annotAuthorMap.put(info.name, info.userId);
            }
        }
        for (AnnotRecord info : editList) {
            if (annotAuthorMap.containsKey(info.name) == false) {
                annotAuthorMap.put(info.name, info.userId);
            }
        }
        saveAuthorMap();
    }

    /**
     * A deleted NM leaves the map; otherwise the first author is kept.
     */
    private void cacheAuthor(AnnotRecord info) {
        if (("del").equals(info.action)) { //Delete Annot
            if (annotAuthorMap.containsKey(info.name)) {
                annotAuthorMap.remove(info.name);
            }
        } else {
            if (!annotAuthorMap.containsKey(info.name)) {
                new ArrayList<String>();
                annotAuthorMap.put(info.name, info.userId);
            }
        }
    }

    /**
     * A deleted NM leaves the map. A new NM stores [serverTime, serverTimeMod, page]; a known one
     * updates only the two times.
     */
    private void cacheTime(AnnotRecord info) {
        if (("del").equals(info.action)) { //Delete Annot
            if (annotTimeMap.containsKey(info.name)) {
                annotTimeMap.remove(info.name);
            }
        } else {
            if (!annotTimeMap.containsKey(info.name)) {
                List<String> pairs = new ArrayList<String>();
                pairs.add(info.serverTime);
                pairs.add(info.serverTimeMod);
                pairs.add(info.page); //pgIndex
                annotTimeMap.put(info.name, pairs);
            }
            else{
                annotTimeMap.get(info.name).set(0, info.serverTime);
                annotTimeMap.get(info.name).set(1, info.serverTimeMod);
            }
        }
    }

    /**
     * Applies a batch to annotTimeMap with cacheTime's rules for adds and modifies, drops deleted
     * NMs, then writes the map to disk.
     */
    private void updateServerTimes(ArrayList<AnnotRecord> aslA, ArrayList<AnnotRecord> aslM, ArrayList<AnnotRecord> aslD) {
        AppLog.debug("jdoe", "ServerTimeMap size: " + aslA.size() + aslM.size());
        for(AnnotRecord record : aslA){
            if (!annotTimeMap.containsKey(record.name)) {
                List<String> pairs = new ArrayList<String>();
                pairs.add(record.serverTime);
                pairs.add(record.serverTimeMod);
                pairs.add(record.page); //pgIndex
                annotTimeMap.put(record.name, pairs);
            }
            else{
                annotTimeMap.get(record.name).set(0, record.serverTime);
                annotTimeMap.get(record.name).set(1, record.serverTimeMod);
            }
            AppLog.debug("mmoe", "update ST : " + record.name + " === " + record.serverTime);
        }
        for(AnnotRecord record : aslM){
            if (!annotTimeMap.containsKey(record.name)) {
                List<String> pairs = new ArrayList<String>();
                pairs.add(record.serverTime);
                pairs.add(record.serverTimeMod);
                pairs.add(record.page); //pgIndex
                annotTimeMap.put(record.name, pairs);
            }
            else{
                annotTimeMap.get(record.name).set(0, record.serverTime);
                annotTimeMap.get(record.name).set(1, record.serverTimeMod);
            }
            AppLog.debug("mmoe", "update ST : " + record.name + " === " + record.serverTime);
        }
        for(AnnotRecord record : aslD){
            if (annotTimeMap.containsKey(record.name)) {
                annotTimeMap.remove(record.name);
            }
        }
        saveTimeMap();
    }

    /**
     * Creator of the annotation, falling back to the current user and then to "".
     */
    public String getAnnotUid(String key){
        String val = annotAuthorMap.get(key);
        if(val == null){
            val = currentUserId;
        }
        AppLog.debug("jdoe", "getAnnotcUid*  " + key + " <-> " + val);
        return val == null ? "" : val;
    }

    /**
     * Server creation time from index 0 of the time entry, or "" for an unknown NM.
     */
    public String getAnnotServerTime(String key){
        String val = "";
        ArrayList<String> timePairs = (ArrayList<String>) annotTimeMap.get(key);
        if(timePairs != null) {
            val = timePairs.get(0);
        }

        AppLog.debug("jdoe", "getAnnotServerTime*  " + key + " <-> " + val);
        return val;
    }

    /**
     * Server modification time from index 1, or "" for an unknown NM.
     */
    public String getAnnotServerTimeMod(String key){
        String val = "";
        ArrayList<String> timePairs = (ArrayList<String>) annotTimeMap.get(key);
        if(timePairs != null) {
            val = timePairs.get(1);
        }

        AppLog.debug("jdoe", "getAnnotServerTimeMod*  " + key + " <-> " + val);
        return val;
    }

    /**
     * Inserts or updates the joined flag (1 or 0) under the session id joined with the user id.
     */
    public void saveJoinedStatus(boolean canJoin){
        ContentValues values = new ContentValues();
        values.put("sessionID", sessionId + currentUserId);
        if (canJoin) {
            values.put("joined", 1);
        } else {
            values.put("joined", 0);
        }

        String[] whereClause = {sessionId + currentUserId};
        Cursor cursor = AppCore.getInstance().getDatabaseHelper()
                .query("CPDFSRModule", null, "sessionID=?",
                        whereClause, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                AppCore.getInstance().getDatabaseHelper().getDatabase().update("CPDFSRModule", values, "sessionID=?", whereClause);
            } else {
                AppCore.getInstance().getDatabaseHelper().insert("CPDFSRModule", values);
            }
            cursor.close();
        }
    }

    /**
     * Returns the stored joined flag, or -1 when there is no row for this session and user.
     */
    public int getJoinedStatus(String sessionID){
        int result = -1;
        String[] whereClause = {sessionID + currentUserId};
        Cursor cursor = AppCore.getInstance().getDatabaseHelper().query("CPDFSRModule", null,
                "sessionID=?", whereClause, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("joined"));
            }
        }
        AppLog.debug("jdoe", "#getJoinedStatus: " + result);
        return result;
    }

    /**
     * Deletes the row for this session and the current user.
     */
    public void removeSession(String sessionID){
        String[] whereClause = {sessionID + currentUserId};
        AppCore.getInstance().getDatabaseHelper().delete("CPDFSRModule", "sessionID", whereClause);
    }

    /**
     * Writes the author map through the store.
     */
    private void saveAuthorMap() {
        xmlStore.writeMapData(annotAuthorMap);
    }

    private void saveTimeMap(){
        xmlStore.writeStpMapData(annotTimeMap);
    }

    /**
     * Replaces the author map's contents with the stored data.
     */
    private void reloadAuthorMap() {
        annotAuthorMap.clear();
        xmlStore.readMapData(annotAuthorMap);

        if(annotAuthorMap == null){
            annotAuthorMap = new HashMap<String, String>();
        }
    }

    private void reloadTimeMap(){
        annotTimeMap.clear();
        xmlStore.readStpMapData(annotTimeMap);

        if(annotTimeMap == null){
            annotTimeMap = new HashMap<String, List<String>>();
        }
    }

    /**
     * Opens a full-screen dialog with the session's web review page. The page url carries the
     * document id, access token, session id and locale; JavaScript is on and a bridge named
     * "external" is attached.
     */
    public void showWebDialog() {
        final RateDialog dialog = new RateDialog(AppCore.getInstance().getReadModule().getHost().getActivity(), R.style.rd_dialog_fullscreen_style);

        String url = String.format(xmlStore.getDocumentReviewTable() + "?docId=%s&access-token=%s&sessionId=%s&al=%s&cv=%s&an=%s&av=%s",
                cpdfDocId, ZalteroAccountModule.getInstance().getAccessToken(),
                sessionId, ConnectPdfConfig.getLocaleCode(),
                CLIENT_VERSION, "Example Viewer", "8.2.0717");
        final String reviewHost = Uri.parse(url).getHost();
        WebView webView = new WebView(AppCore.getInstance().getReadModule().getHost().getActivity());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);// 设置滚动条
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri target = Uri.parse(url);
                String scheme = target.getScheme();
                // Links on the page's own host over http or https load in the view; any other link
                // is handed to an ACTION_VIEW intent, and a failure to start it is only logged.
                if (reviewHost != null && reviewHost.equalsIgnoreCase(target.getHost())
                        && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
                    view.loadUrl(url);
                    return true;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, target);
                    view.getContext().startActivity(intent);
                } catch (Exception e) {
                    LogUtil.log("Exception", ERROR_NUM + String.valueOf(getClass()) + e.getMessage());
                    e.printStackTrace();
                }
                return true;
            }

        });
        webView.setWebChromeClient(new WebChromeClient());
        // 设置支持javascript脚本
        WebSettings webSetings = webView.getSettings();
        webSetings.setJavaScriptEnabled(true);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);

        webView.addJavascriptInterface(new BrowserJsBridge(dialog), "external");
        webView.loadUrl(url);
        dialog.setContentView(webView);
        dialog.setTitleText(AppResource.getAppStringRes("rv_sharereview_dialog_title", R.string.rv_sharereview_dialog_title));
        dialog.setTitleBarStyle(0);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showBottomBar();
        // Both the result and back actions close the dialog.
        dialog.setDialogCallback(new RateDialog.DialogCallback() {
            @Override
            public void onResult(long which) {
                dialog.dismiss();
            }

            @Override
            public void onBackClick() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Compares with the stored session id.
     */
    public boolean isCurrentSession(String sessionId){
        return this.sessionId.equals(sessionId);
    }

    /**
     * False when no user id is loaded, as outside session mode.
     */
    public boolean isCurrentUser(String userId){
        if(this.currentUserId == null){
            return false;
        }
        return this.currentUserId.equals(userId);
    }

    /**
     * Clears the store's attachment cache, as onDocumentOpened does.
     */
    public void clearCache(){
        xmlStore.clearAttachments();
    }

    /**
     * Reports a token problem to the listener with error 0.
     */
    private void notifyTokenError(){
        reviewListener.onLoginError(0);
    }

    /**
     * Writes data to path, creating missing parent folders first; returns false on any exception.
     */
    public boolean saveBytesToFile(String path, byte[] data){
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
            FileOutputStream globalOS = new FileOutputStream(file);
            globalOS.write(data);
            globalOS.close();
            return true;
        } catch (Exception e) {
            LogUtil.log("Exception", ERROR_NUM + String.valueOf(getClass()) + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The Tool callbacks below do no work: nothing is drawn, touch is never consumed, and native
     * events return 0.
     */
    @Override
    public void onActivate() {

    }

    @Override
    public void onDeactivate() {

    }

    @Override
    public void onDraw(DocView docView, Canvas canvas) {

    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas) {

    }

    @Override
    public boolean onTouchEvent(DocView docView, MotionEvent motionEvent, MotionEvent motionEvent1, int i, PointF pointF) {
        return false;
    }

    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent motionEvent, MotionEvent motionEvent1, int i, PointF pointF) {
        return false;
    }

    @Override
    public int handleEventFromJni(int i, AppParams appParams, AppParams appParams1) {
        return 0;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    /**
     * Matches the tool name used in resolveServerConfig's sendEvent.
     */
    @Override
    public String getName() {
        return "ShareReviewTool";
    }

    @Override
    public int correspondingReadState() {
        return 0;
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return null;
    }

    /**
     * Message.what codes for uiEventHandler.
     */
    private final static int SRMESSAGE_SYNCED = 1;
    private final static int SRMESSAGE_UPDATA = 2;
    private final static int SRMESSAGE_RELOAD = 3;
    private final static int SRMESSAGE_ONLINE = 4;
    private final static int SRMSG_LOGIN_CPDF = 5;
    private final static int SRMESSAGE_SYNCJOINED = 6;
    private final static int SRMESSAGE_ANNOTREMOVED = 7;
    private final static int SRMESSAGE_LEAVED = 8;

    /**
     * arg1 values of SRMESSAGE_ANNOTREMOVED and the type argument of onAnnotRemoved.
     */
    private final static int SRMESSAGE_TYPE_ADD = 1;
    private final static int SRMESSAGE_TYPE_EDIT = 2;
    private final static int SRMESSAGE_TYPE_DELETE = 3;

    /**
     * Values of docStatus and of the DocInfo_status preference; the store receives them as "1" and
     * "2".
     */
    private final static int REVIEW_ACTIVE = 1;
    private final static int REVIEW_OVER = 2;

    /**
     * Sent as the cv parameter of the web review page.
     */
    private final static String CLIENT_VERSION = "2.0.0.0";

    /**
     * Prefix of the exception log lines.
     */
    private final static String ERROR_NUM = "\u62a5\u9519\u55661\uff01\uff01\uff01";

    /**
     * Keyed by annot NM. It is guarded by this object's monitor in most places.
     */
    private Map<String, ShareSettings> pendingAnnots = new HashMap<String, ShareSettings>();
    /**
     * Caps the worker threads that syncCloudAnnots starts up front; see FetchState.maxBatch.
     */
    private final int MAX_CONCURRENT_RUNNABLES = 9;
    /**
     * Newest deletion time of the reviewer being processed; reset before each reviewer.
     */
    Date latestDeletedDate = null;

    /**
     * Filled by applySessionParams and passed to postReviewInfo.
     */
    private ReviewSessionParams sessionParams = new ReviewSessionParams();

    /**
     * Last incremental fetch task; cancelPendingTasks only removes it while listReady is false.
     */
    private Runnable commentsTask = null;
    /**
     * Last task from startLoginTask; cancelPendingTasks removes it if it is still queued.
     */
    Runnable loginTask = null;

    /**
     * Receives login and configuration results in arg1 on the constructing thread: 0 online, 1
     * failed, 2 offline, negative for no network.
     */
    final Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msgFinish) {
            // Every path that sends here showed loadingDialog first, so it is closed before the
            // result is handled.
            loadingDialog.dismiss();
            // Success publishes the reviewer key, goes online unless the review is over, and
            // starts a full reload.
            if (msgFinish.arg1 == 0) {
                loadPrefs();
                AppCore.getInstance().getSettings().setReviewerKey(reviewerKey);

                if(docStatus != REVIEW_OVER){
                    reviewListener.onOnlineChanged(true);
                }

                startReloadTask();
            } else if (msgFinish.arg1 == 1 && sharedFolderMode) {
                //need Shared folder
                if (cloudClient instanceof SmbFileSystem) {
                    // Folder-mode failure clears the stored folder credentials and logs in again,
                    // which opens the identity dialog.
                    AppCore.getInstance().getPreferences().putString("ShareReviewModule", "SMB_User", "");
                    AppCore.getInstance().getPreferences().putString("ShareReviewModule", "SMB_Passwd", "");
                    loginWithCredentials();
                } else if (cloudClient instanceof SharePoint && sharedFolderMode) {
                    AppCore.getInstance().getPreferences().putString("ShareReviewModule", "SHP_User", "");
                    AppCore.getInstance().getPreferences().putString("ShareReviewModule", "SHP_Passwd", "");
                    loginWithCredentials();
                } else {
                    loadPrefs();
                    AppCore.getInstance().getSettings().setReviewerKey(reviewerKey);
                    reviewListener.onOnlineChanged(false);
                    AppCore.getInstance().getToast().showToast(
                            AppResource.resolveResourceId(
                                    AppResource.R2.string,
                                    "rv_sharereview_toast_neterror",
                                    R.string.rv_sharereview_toast_neterror),
                            0);
                }
            } else if (msgFinish.arg1 == 2) {
                // Code 2 goes offline without a toast.
                loadPrefs();
                AppCore.getInstance().getSettings().setReviewerKey(reviewerKey);
                reviewListener.onOnlineChanged(false);
            } else if (msgFinish.arg1 < 0) {
                // No network shows its own toast and goes offline.
                AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "rv_sharereview_toast_internetdisable",  R.string.rv_sharereview_toast_internetdisable), 0);
                loadPrefs();
                AppCore.getInstance().getSettings().setReviewerKey(reviewerKey);
                reviewListener.onOnlineChanged(false);
            }
        }
    };

    /**
     * Passed to parseReviewData and buildDocNameInfo in loadAllConfigs.
     */
    private String accessToken = null;
    private String accessSecret = null;

    /**
     * Web-service connection settings shared by the fetch, push and configuration steps.
     */
    class ServerConfig {
        public String serverUrl;
        public String reviewerEmail;
        public String sessionToken;
        public String documentKey;
    }

    /**
     * Shared progress of one syncCloudAnnots batch; fields change under this object's lock, and
     * allDone is also set without it by the workers.
     */
    private class FetchState {
        /**
         * Number of items in the batch.
         */
        public int totalItems = 0;
        //increment after one worker been started
        public int nextIndex = 0;
        //increment after one worker been finished
        public int finishedCount = 0;
        //increment after new worker been started, decrement after one worker been finished
        public int activeCount = 0;
        /**
         * Workers started before the polling loop; createFetchState lowers it for short lists.
         */
        public int maxBatch = MAX_CONCURRENT_RUNNABLES;
        //set to true when the last item has been processed
        public boolean allDone = false;
    }
}
