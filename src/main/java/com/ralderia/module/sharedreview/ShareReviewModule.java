/*
 * Runs the shared-review toolbars of the reader. loadModule builds two toolbar views and a
 * reusable custom toast, creates or extends two database tables, and registers callbacks with
 * CloudFileManager, the reader, the lifecycle and the document events. Button clicks turn into
 * CloudFileManager calls, and its ReviewCallback results come back as icon states, badge counts,
 * toasts and dialogs. Two Runnables share one Handler to poll the review, and pause, document
 * close, session stop and unload cancel them. The shared flags offline, started, joined,
 * sessionState, attachmentOpen, pendingLeave and joinPending decide which callbacks act, so
 * loadModule must run before any of those callbacks fire.
 */
package com.ralderia.module.sharedreview;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.data.DatabaseHelper;
import com.ralderia.app.data.DatabaseHelper.DbColumn;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.event.IntListener;
import com.ralderia.app.event.IntListenerAdapter;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.app.event.StringListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.read.ReadStateListener;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.dialog.base.RateDialog;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

/**
 * Implements AppModule, so the host loads and unloads it by name. toolCountView, exclamationView,
 * listener and unreadCount are static, so every instance and the static updateBadge share them.
 */
public class ShareReviewModule implements AppModule {
    private ReaderCore reader;
    /**
     * Does the review network and sync work. loadModule creates it anew, sets its callback and
     * also registers it with the tool manager as a doc event handler.
     */
    private CloudFileManager reviewController;
    /**
     * Host toolbar container that holds either toolbarView or toolbar2View, whichever the latest
     * callback installed. It starts hidden.
     */
    private ViewGroup container;
    /**
     * Toolbar with the publish, check and online buttons. onAnnotsVisibleChanged installs it.
     */
    private View toolbarView;
    /**
     * Toolbar with the join and attendees buttons. It is used for cpdf sessions by onLoginResult
     * and showJoinDialog.
     */
    private View toolbar2View;
    private ImageView publishIcon;
    private ImageView checkIcon;
    private ImageView onlineIcon;
    private ImageView joinIcon;
    /**
     * Dialog built by showStopDialog. onLoginResult dismisses it before it shows a join dialog.
     */
    private BaseSelectView leaveDialog;
    /**
     * Dialog built by showJoinDialog. A stop event for the current session dismisses it.
     */
    private BaseSelectView joinDialog;
    /**
     * Layout inflated once in initToast. Its icon, title and content views are refilled before
     * every toast.
     */
    private LinearLayout toastView;
    private Toast toast;
    private ImageView toastIcon;
    private TextView toastTitle;
    private TextView toastContent;
    /**
     * Static so that updateBadge can reach it. Each toolbar setup rebinds it to the count view of
     * the toolbar being shown.
     */
    private static TextView toolCountView;
    /**
     * Assigned only from toolbar2View, in onLoginResult and showJoinDialog, so it is null until
     * one of those has run.
     */
    private static ImageView exclamationView;
    /**
     * Rebound together with toolCountView whenever a toolbar is installed, and then re-wired by
     * bindStatusClick.
     */
    private RelativeLayout statusLayout;
    private ImageView attendeesIcon;
    // periodically checks the shared review for new comments
    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            // Re-enables the check button once the sync reports done, because the check click
            // disables it. The task reposts itself every heartbeatInterval (300000 ms, five
            // minutes, by default) until the handler's callbacks for it are removed.
            if (reviewController.isSyncDone()) {
                checkIcon.setEnabled(true);
            }
            // The refresh is skipped while attachmentOpen is set by onDocOpened; the task still
            // reschedules itself.
            if (!attachmentOpen) {
                reviewController.refreshCommentsIfReady(1);
            }
            handler.postDelayed(this, heartbeatInterval);
        }
    };
    // periodically polls the joined cpdf session
    private Runnable joinCheckTask = new Runnable() {
        @Override
        public void run() {
            // With no network it shows the exclamation badge and keeps polling at the same
            // interval, so the work resumes on a later tick once the network is back.
            if (!AppUtil.isNetworkAvailable(AppCore.getInstance().getReadModule().getHost().getActivity())) {
                updateBadgeVisibility(true);
                handler.postDelayed(this, joinCheckInterval);
                return;
            }
            // Only a joined session outside an attachment is auto-refreshed here with false; a
            // successful join in onJoinStatusChanged passes true instead.
            if (joined && !attachmentOpen) {
                reviewController.autoRefresh(false);
            }
            handler.postDelayed(this, joinCheckInterval);
        }
    };
    /**
     * offline follows the online icon and gates the publish and check updates. started is set by
     * onSyncStart and gates the heartbeat on resume and in onOnline. joined holds the cpdf join
     * choice that toggleJoin applies.
     */
    private boolean offline, started, joined;
    private static ShareReviewListener listener;
    /**
     * Values of sessionState: stateIdle after a main document opens, stateStarted after a cpdf
     * start event, stateStopped after a stop event.
     */
    private final int stateStarted = 1, stateStopped = 2, stateIdle = 0;
    private int sessionState;
    /**
     * The defaults are 5 * 60 * 1000 = 300000 ms and 10 * 1000 = 10000 ms. joinCheckInterval is
     * static and onTrainingTime overwrites it, so a new value outlives the current document.
     */
    private static long heartbeatInterval = 5 * 60 * 1000, joinCheckInterval = 10 * 1000;
    /**
     * Sum of added, modified and deleted from the tracker. updateBadgeVisibility reads it, and
     * onDocOpened resets it to 0.
     */
    private static int unreadCount = 0;
    /**
     * Bound to the looper of the thread that creates the module. Both polling tasks run there, and
     * removeCallbacks on it cancels them.
     */
    private Handler handler = new Handler();
    /**
     * Set when a document other than the current one opens. The next close only clears it, and
     * while it is set, state changes and refreshes are skipped.
     */
    private boolean attachmentOpen = false;

    /**
     * Stores the total and redraws the count view. A total of 0 or below hides it, 1 to 99 shows
     * the number, and more than 99 shows "99+"; for example 120 gives "99+" and 7 gives "7". A
     * visible exclamation mark is hidden first and the listener is told to hide the toolbar.
     * toolCountView must be bound by a toolbar setup before the first call.
     */
    private static void updateBadge(int count) {
        unreadCount = count;

        if (null != exclamationView && exclamationView.isShown()) {
            exclamationView.setVisibility(View.GONE);
            listener.setToolbarVisible(false);
        }

        if (count <= 0) {
            toolCountView.setVisibility(View.GONE);
        } else {
            if (count > 99)
                toolCountView.setText("99+");
            else
                toolCountView.setText(String.valueOf(count));
            toolCountView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static, so one listener serves every instance. updateBadge and updateBadgeVisibility call it
     * without a null check, so it must be set before they run; the other callbacks check for null.
     */
    public static void setListener(ShareReviewListener _listener) {
        listener = _listener;
    }

    @Override
    public String getName() {
        return "ShareReviewModule";
    }

    /**
     * The order matters: the reader and the controller must exist before initToolbars and
     * initToast inflate views with the host context, and the listeners are registered last, so no
     * callback arrives before the views it touches exist. Returns true on every path.
     */
    @Override
    public boolean loadModule() {
        reader = AppCore.getInstance().getReadModule();
        reviewController = new CloudFileManager();
        initToolbars();
        initToast();

        DatabaseHelper db = AppCore.getInstance().getDatabaseHelper();

        // A missing table is created with all seven VARCHAR columns. An existing table that lacks
        // reviewID gets that column added with ALTER TABLE, so its rows are kept.
        if (!db.isTableExist("ShareReviewModule")) {
            ArrayList<DbColumn> colList = new ArrayList<DbColumn>();
            colList.add(new DbColumn("docName", "VARCHAR"));
            colList.add(new DbColumn("email", "VARCHAR"));
            colList.add(new DbColumn("reviewID", "VARCHAR"));
            colList.add(new DbColumn("name", "VARCHAR"));
            colList.add(new DbColumn("jobTitle", "VARCHAR"));
            colList.add(new DbColumn("type", "VARCHAR"));
            colList.add(new DbColumn("count", "VARCHAR"));

            db.createTable("ShareReviewModule", colList);
        } else {
            if (!db.isColumnExist("ShareReviewModule", "reviewID")) {
                db.getDatabase().execSQL("alter table ShareReviewModule add reviewID varchar(36)");

            }
        }

        //cpdf share review
        if (!db.isTableExist("CPDFSRModule")) {
            ArrayList<DbColumn> colList = new ArrayList<DbColumn>();
            colList.add(new DbColumn("sessionID", "VARCHAR"));
            colList.add(new DbColumn("joined", "INTEGER"));
            db.createTable("CPDFSRModule", colList);
        } else {
            // Same pattern for the cpdf table: it is created with sessionID and joined, or an
            // existing table gains sessionID if it is absent.
            if (!db.isColumnExist("CPDFSRModule", "sessionID")) {
                db.getDatabase().execSQL("alter table CPDFSRModule add sessionID varchar(32)");
            }
        }

        // The callbacks are attached only after both tables exist, because the controller and
        // tracker may then report results at any time.
        reviewController.setReviewListener(reviewListener);
        reader.registerPageListener(readerStateListener);
        reader.registerActivityListener(lifecycleListener);
        ReviewTracker.getInstance().setCountListener(badgeListener);
        AppCore.getInstance().getEventManager().registerDocEventListener(documentListener);
        // Registers the controller itself with the tool manager; unloadModule removes the same
        // object.
        reader.getToolManager().addDocEventHandler(reviewController);

        // The session-state and cpdf string listeners on the event manager are removed again in
        // unloadModule.
        AppCore.getInstance().getEventManager().registerStateListener(sessionStateListener);
        AppCore.getInstance().getEventManager().addStringListener(cpdfListener);
        return true;
    }

    /**
     * Builds the one toast that onAnnotCountsChanged, onUpdateCounts and onOffline refill with an
     * icon, title and content before each show. The toast is centred on screen.
     */
    private void initToast() {
        toastView = (LinearLayout) View.inflate(reader.getHost().getContext(), AppResource.resolveResourceId(AppResource.R2.layout, "", R.layout._30500_rv_sharereview_toast), null);
        toastIcon = (ImageView) toastView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_toast_icon", R.id.rv_sharereview_toast_icon));
        toastTitle = (TextView) toastView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_toast_title", R.id.rv_sharereview_toast_title));
        toastContent = (TextView) toastView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_toast_contents", R.id.rv_sharereview_toast_contents));
        toast = new Toast(reader.getHost().getContext());
        toast.setGravity(Gravity.CENTER, 0, 0);

        // The width uses the shorter screen side, so the toast fits in either orientation. A 1080
        // by 1920 screen gives 1080 * 4 / 6 = 720 pixels; a 1920 by 1080 screen gives the same,
        // because the swap picks 1080.
        int dpWidth = AppCore.getInstance().getDisplay().getScreenWidth();
        int dpHeight = AppCore.getInstance().getDisplay().getScreenHeight();
        if (dpWidth > dpHeight) {
            dpWidth = dpHeight;
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpWidth * 4 / 6, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The toast layout is wrapped in a LinearLayout so that the fixed-width layout params
        // apply through a parent; the wrapper becomes the toast's view.
        LinearLayout ll = new LinearLayout(reader.getHost().getContext());
        ll.addView(toastView, lp);
        toast.setView(ll);
    }

    /**
     * Inflates both toolbars once and binds their click handlers. Neither toolbar is added to the
     * container here, so the hidden container stays empty until a review callback installs one.
     */
    private void initToolbars() {
        container = reader.getHost().getToolbarContainer();
        container.setVisibility(View.GONE);
        toolbarView = View.inflate(reader.getHost().getContext(), AppResource.resolveResourceId(AppResource.R2.layout, "sharereview_srtoolbar", R.layout._30500_sharereview_srtoolbar), null);
        publishIcon = (ImageView) toolbarView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sr_tool_publish_iv", R.id.rv_sr_tool_publish_iv));
        checkIcon = (ImageView) toolbarView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sr_tool_check_iv", R.id.rv_sr_tool_check_iv));
        onlineIcon = (ImageView) toolbarView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sr_tool_online_iv", R.id.rv_sr_tool_online_iv));

        checkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each toolbar button first switches read mode 2 to read mode 4 before it acts.
                if (reader.getReadMode() == 2) {
                    reader.setReadMode(4);
                }
                // With no network the check is not sent. The user sees the no-internet toast, and
                // onOffline switches every button to its offline state.
                if (!AppUtil.isNetworkAvailable(reader.getHost().getContext())) {
                    AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "rv_sharereview_toast_internetdisable", R.string.rv_sharereview_toast_internetdisable), Toast.LENGTH_SHORT);
                    onOffline();
                    return;
                }

                // Disabled until the heartbeat sees isSyncDone or onUpdateCounts re-enables it
                // while online, so repeated taps don't queue more checks.
                checkIcon.setEnabled(false);
                // The heartbeat passes 1 here and the button passes 2. onUpdateCounts hides the
                // empty-result toast only for source 1, so a manual check with no changes still
                // shows a no-new message.
                reviewController.refreshCommentsIfReady(2);
            }
        });

        onlineIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reader.getReadMode() == 2) {
                    reader.setReadMode(4);
                }
                // A finished review only shows the status message, and the online state is not
                // toggled.
                if (reviewController.isReviewOver()) {
                    AppCore.getInstance().getToast().showToastMessage(AppResource.getStringRes(reader.getHost().getContext(), "rv_sharereview_docinfo_status_over", R.string.rv_sharereview_docinfo_status_over), Toast.LENGTH_SHORT);
                    return;
                }

                // With no network the button forces offline, whatever the current state was.
                if (!AppUtil.isNetworkAvailable(reader.getHost().getContext())) {
                    AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "rv_sharereview_toast_internetdisable", R.string.rv_sharereview_toast_internetdisable), Toast.LENGTH_SHORT);
                    offline = true;
                    onOffline();
                    return;
                }

                // In shared-folder mode an empty stored password sends the user to login, and the
                // offline flag stays unchanged.
                if (reviewController.isSharedFolderMode()) {
                    String passwd = AppCore.getInstance().getPreferences().getString("ShareReviewModule", "SMB_Passwd", "");
                    if (passwd.length() < 1) {
                        reviewController.login();
                        return;
                    }
                }
                // Toggles the flag. Going offline stops the heartbeat and shows the offline toast
                // at once. Going online starts the login task in shared-folder mode or resolves
                // the server config otherwise; the online icon is not switched here but in
                // onOnline, which onOnlineChanged calls.
                offline = !offline;
                if (offline) {
                    onOffline();
                } else {
                    if (reviewController.isSharedFolderMode()) {
                        reviewController.startLoginTask();
                    } else {
                        reviewController.resolveServerConfig();
                    }
                }
            }
        });

        publishIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reader.getReadMode() == 2) {
                    reader.setReadMode(4);
                }

                // With no network the publish request is dropped and the same offline handling
                // runs as for the check button.
                if (!AppUtil.isNetworkAvailable(reader.getHost().getContext())) {
                    AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "rv_sharereview_toast_internetdisable", R.string.rv_sharereview_toast_internetdisable), Toast.LENGTH_SHORT);
                    onOffline();
                    return;
                }

                // Disabled while the annotations are sent. onRefreshDone or onOnline can enable it
                // again.
                publishIcon.setEnabled(false);
                reviewController.refreshAnnots();
            }
        });

        //_50000_sharereview_srtoolbar2
        toolbar2View = View.inflate(reader.getHost().getContext(), AppResource.resolveResourceId(AppResource.R2.layout, "_50000_sharereview_srtoolbar2", R.layout._50000_sharereview_srtoolbar2), null);
        joinIcon = (ImageView) toolbar2View.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sr_tool2_join_iv", R.id.rv_sr_tool2_join_iv));
        attendeesIcon = (ImageView) toolbar2View.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sr_tool2_attendees_iv", R.id.rv_sr_tool2_attendees_iv));

        joinIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtil.isRepeatedClick()) {
                    //fast double click
                    return;
                }
                // Flips joined first, because toggleJoin reads the new value to choose between
                // joining and leaving.
                joined = !joined;
                toggleJoin();
            }
        });

        attendeesIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network the attendees view is not opened and only the network-error
                // toast appears.
                if (!AppUtil.isNetworkAvailable(AppCore.getInstance().getReadModule().getHost().getActivity())) {
                    AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "rv_sharereview_toast_neterror", R.string.rv_sharereview_toast_neterror), Toast.LENGTH_SHORT);
                    return;
                }
                // joinPending lets the login callback in loginAndJoin open the web dialog after a
                // successful login. When a token already exists, loginAndJoin returns false, the
                // flag is cleared and the dialog opens at once.
                joinPending = true;
                if(!loginAndJoin()) {
                    joinPending = false;
                    reviewController.showWebDialog();
                }
            }
        });
    }

    /**
     * true shows the exclamation mark in place of the count. false hides the mark, shows the count
     * again only when unreadCount is positive, and tells the listener to hide the toolbar.
     * exclamationView is bound only by the cpdf toolbar setup, which must have run first.
     */
    private void updateBadgeVisibility(boolean hasUnread) {
        if (hasUnread) {
            exclamationView.setVisibility(View.VISIBLE);
            toolCountView.setVisibility(View.GONE);
        } else {
            exclamationView.setVisibility(View.GONE);
            if (unreadCount > 0) {
                toolCountView.setVisibility(View.VISIBLE);
            }
            listener.setToolbarVisible(hasUnread);
        }
    }

    /**
     * Applies the current value of joined, which every caller sets just before the call. With no
     * network it only shows the network-error toast. Joining without a token defers to
     * loginAndJoin. Joining with a token enters share review, syncs the joined state and shows the
     * leave icon. Leaving exits share review, leaves the session, stops join polling and shows the
     * join icon. Read mode 6 is kept in both branches.
     */
    private void toggleJoin() {
        if (!AppUtil.isNetworkAvailable(AppCore.getInstance().getReadModule().getHost().getActivity())) {
            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "rv_sharereview_toast_neterror", R.string.rv_sharereview_toast_neterror), Toast.LENGTH_SHORT);
            return;
        }

        if (joined) {
            // true means a login dialog was shown. The join continues in that dialog's callback,
            // which also shows the mask, so this method stops here.
            if (loginAndJoin()) {
                return;
            }
            AppCore.getInstance().getEventManager().enterShareReview();
            reviewController.syncJoinedStatus();
            if (reader.getReadMode() != 6) {
                reader.setReadMode(4);
            }

            // The icon shows the action of the next tap: leave while joined.
            joinIcon.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_50000_sharereview_toolbar_leave", R.drawable._50000_sharereview_toolbar_leave));
        } else {
            AppCore.getInstance().getEventManager().exitShareReview();
            reviewController.leaveSession();
            if (reader.getReadMode() != 6) {
                reader.setReadMode(1);
            }
            //end checking sharereview status
            handler.removeCallbacks(joinCheckTask);
            joinIcon.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_50000_sharereview_toolbar_join", R.drawable._50000_sharereview_toolbar_join));
        }

        // Shows the first-use instruction mask, which itself checks and clears its preference, so
        // the mask appears at most once.
        showInstructionMask();
    }

    /**
     * Must be called again whenever statusLayout is re-fetched, because that field moves between
     * the two toolbars. A tap first asks the listener to show the toolbar if the exclamation mark
     * is visible, switches read mode 2 to 4, and then opens panel 3.
     */
    private void bindStatusClick() {
        statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != exclamationView && exclamationView.isShown()) {
                    listener.setToolbarVisible(true);
                }
                if (reader.getReadMode() == 2) {
                    reader.setReadMode(4);
                }
                reader.getHost().openPanel(3);
            }
        });
    }

    /**
     * Decides container visibility on every reader state change, but only for the main document
     * with an active session and a current document. A shown mask view or view mode keeps the
     * toolbar visible; any other state hides it.
     */
    private ReadStateListener readerStateListener = new ReadStateListener() {
        @Override
        public void onStateChanged(int oldState, int newState) {
            if (attachmentOpen) {
                return;
            }

            if (!reviewController.hasActiveSession()) {
                return;
            }

            if (null == reader.getDocumentManager().getCurrentDocument()) {
                return;
            }

            if (reader.getHost().hasMaskView()) {
                //with attendee mask layer, keep the cpdf toolbar
                container.setVisibility(View.VISIBLE);
            } else if (reader.getHost().isViewMode()) {
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.GONE);
            }
        }
    };

    private LifecycleListener lifecycleListener = new ActivityLifecycleAdapter() {
        @Override
        public void onSaveState(Activity activity) {
        }

        // Pausing cancels the toast and both polling tasks, so no refresh runs while the activity
        // is in the background.
        @Override
        public void onActivityPause(Activity activity) {
            toast.cancel();
            handler.removeCallbacks(heartbeatTask);
            handler.removeCallbacks(joinCheckTask);
        }

        // Resume restarts the heartbeat only after a sync has started, and the join check only in
        // a started cpdf session. Removing each task before posting it keeps a single copy in the
        // handler queue.
        @Override
        public void onActivityResume(Activity activity) {
            if (started) {
                handler.removeCallbacks(heartbeatTask);
                handler.postDelayed(heartbeatTask, heartbeatInterval);
                if (sessionState == stateStarted) {
                    handler.removeCallbacks(joinCheckTask);
                    handler.postDelayed(joinCheckTask, joinCheckInterval);
                }
            }
        }

        @Override
        public void onActivityStart(Activity activity) {
        }

        @Override
        public void onActivityStop(Activity activity) {
        }

        @Override
        public void onActivityDestroy(Activity activity) {
        }

    };

    /**
     * Turns CloudFileManager results into UI changes. Several handlers return early while
     * sessionState is stateStarted, so the toast-based publish and check flow stays apart from the
     * cpdf flow.
     */
    private CloudFileManager.ReviewCallback reviewListener = new CloudFileManager.ReviewCallback() {
        @Override
        public void onReloadFinished() {
            if (null != listener) {
                listener.onListReset();
            }
        }

        @Override
        public void onAnnotChanged() {
            if (null != listener) {
                listener.onListUpdated();
            }
        }

        @Override
        public void onAnnotsVisibleChanged(boolean enabled) {
            // Installs toolbarView from scratch: it clears the container, rebinds the static count
            // view and the status layout to this toolbar, resets the count, rewires the status
            // click, shows the container and switches to read mode 4. false only hides the
            // container.
            if (enabled) {
                container.removeAllViews();

                toolCountView = (TextView) toolbarView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sr_tool_count_tv", R.id.rv_sr_tool_count_tv));
                statusLayout = (RelativeLayout) toolbarView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sr_tool_status_ly", R.id.rv_sr_tool_status_ly));

                toolCountView.setText("");
                toolCountView.setVisibility(View.GONE);
                bindStatusClick();
                container.addView(toolbarView);
                container.setVisibility(View.VISIBLE);

                AppCore.getInstance().getReadModule().setReadMode(4);
            } else {
                container.setVisibility(View.GONE);
            }
        }

        @Override
        public void onRefreshDone(boolean enabled) {

            // Ignored in a started cpdf session or while offline, so those flows keep control of
            // the publish button. Otherwise the button follows enabled, and the method returns
            // early when it already matches.
            if (sessionState == stateStarted) {
                return;
            }
            if (offline) {
                return;
            }
            if (enabled) {
                if (publishIcon.isEnabled())
                    return;
                publishIcon.setEnabled(true);
            } else {
                if (!publishIcon.isEnabled()) {
                    return;
                }
                publishIcon.setEnabled(false);
            }
        }

        @Override
        public void onOnlineChanged(boolean onLine) {
            // Outside a started cpdf session, true runs onOnline and false runs onOffline, which
            // also switch the icon and the buttons.
            if (sessionState == stateStarted) {
                //ignored while a cpdf share review is started
                return;
            }
            if (onLine) {
                onOnline();
            } else {
                onOffline();
            }
        }

        @Override
        public void onConnectFailed() {
            // Only records the flag and leaves the icon as it is. onRefreshDone and onUpdateCounts
            // read the flag, and the next online change clears it.
            offline = true;
        }

        @Override
        public void onSyncFailed() { //indicate that server annotation updated
            // The exclamation badge is shown only while joined; otherwise the callback has no
            // effect.
            if (joined)
                updateBadgeVisibility(true);
        }

        @Override
        public void onAnnotRemoved(int fn, String arg) {
            // Forwards by fn with the annotation name in arg: 1 goes to onAnnotAdded, 2 to
            // onAnnotModified and 3 to onAnnotDeleted. Other values, or a null listener, do
            // nothing.
            if (null != listener) {
                switch (fn) {
                    case 1:
                        listener.onAnnotAdded(arg);
                        break;
                    case 2:
                        listener.onAnnotModified(arg);
                        break;
                    case 3:
                        listener.onAnnotDeleted(arg);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onSyncStart() {
            // started lets onActivityResume and onOnline reschedule the heartbeat later. The
            // heartbeat is restarted now, and the join check only when already joined.
            started = true;
            handler.removeCallbacks(heartbeatTask);
            handler.postDelayed(heartbeatTask, heartbeatInterval);
            if (joined) {
                handler.removeCallbacks(joinCheckTask);
                handler.postDelayed(joinCheckTask, joinCheckInterval);
            }
        }

        @Override
        public void onAnnotCountsChanged(int adds, int modifies, int deletes) {
            // In a started cpdf session it only clears the exclamation badge, and only when adds
            // is positive or both modifies and deletes are, and no toast appears. For example 2,
            // 0, 0 clears it, 0, 3, 1 clears it, and 0, 3, 0 leaves it. Otherwise the toast shows
            // the publish icon, the publish title and the count text.
            if (sessionState == stateStarted) {
                if (adds > 0 || (modifies > 0 && deletes > 0)) {
                    updateBadgeVisibility(false);
                }
                return;
            }
            String content = buildCountText(adds, modifies, deletes);
            toastIcon.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "rv_sharereview_publish", R.drawable._30500_rv_sharereview_publish));
            toastTitle.setText(AppResource.resolveResourceId(AppResource.R2.string, "rv_sharereview_publicpopup", R.string.rv_sharereview_publicpopup));
            toastContent.setText(content);
            toastContent.setVisibility(View.VISIBLE);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }

        //adds, modifies, deletes
        @Override
        public void onUpdateCounts(final int source, int added, int modified, int deleted) {
            // In a started cpdf session a count update only clears the badge. Otherwise check is
            // re-enabled unless offline, and the toast shows either the counts or, for an empty
            // result, a no-new title with the content hidden.
            if (sessionState == stateStarted) {
                updateBadgeVisibility(false);
                return;
            }

            if (!offline) {
                checkIcon.setEnabled(true);
            }

            toastIcon.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "rv_sharereview_checkdata", R.drawable._30500_rv_sharereview_checkdata));
            // For example 0, 0, 0 from source 2 shows the no-new title, and from source 1 it shows
            // nothing; 1, 0, 2 shows the check title with the add and delete entries.
            if (modified <= 0 && deleted <= 0 && added <= 0) {
                if (source == 1) {
                    return; //no toast when nothing changed for source 1
                }

                toastTitle.setText(AppResource.resolveResourceId(AppResource.R2.string, "rv_sharereview_ipdatepopup_nonew", R.string.rv_sharereview_ipdatepopup_nonew));
                toastContent.setVisibility(View.GONE);
            } else {
                String content = buildCountText(added, modified, deleted);
                toastTitle.setText(AppResource.resolveResourceId(AppResource.R2.string, "rv_sharereview_checkcommentspopup", R.string.rv_sharereview_checkcommentspopup));
                toastContent.setText(content);
                toastContent.setVisibility(View.VISIBLE);
            }
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }

        // Joins only the positive counts, each padded with spaces on both sides. Added 2, modified
        // 0 and deleted 1 give " <add>: 2  <del>: 1 " with the two localized labels. All zeros
        // give the empty string, which only onAnnotCountsChanged can display.
        private String buildCountText(int added, int modified, int deleted) {
            String add = AppResource.getStringRes(reader.getHost().getContext(), "rv_sharereview_updatepopup_add", R.string.rv_sharereview_updatepopup_add);
            String modify = AppResource.getStringRes(reader.getHost().getContext(), "rv_sharereview_updatepopup_modify", R.string.rv_sharereview_updatepopup_modify);
            String del = AppResource.getStringRes(reader.getHost().getContext(), "rv_sharereview_updatepopup_del", R.string.rv_sharereview_updatepopup_del);
            String content = "";
            if (added > 0) {
                content += " " + add + ": " + added + " ";
            }
            if (modified > 0) {
                content += " " + modify + ": " + modified + " ";
            }
            if (deleted > 0) {
                content += " " + del + ": " + deleted + " ";
            }
            return content;
        }

        @Override
        public void onLoginResult(boolean canJoinSession, String sessID, boolean needJoin) {
            // joined takes needJoin before anything else. When canJoinSession is false the
            // callback ends there.
            AppLog.debug("jdoe", "canJoin listener: " + canJoinSession);
            joined = needJoin;

            if (canJoinSession) {
                // With an empty session id the cpdf toolbar is installed and toggleJoin applies
                // needJoin at once. With an id, any open stop dialog is dismissed first so that
                // only the join dialog shows, and showJoinDialog then decides.
                if (AppUtil.isEmpty(sessID)) {
                    //show the toolbar to join the session
                    toolCountView = (TextView) toolbar2View.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sr_tool2_count_tv", R.id.rv_sr_tool2_count_tv));
                    statusLayout = (RelativeLayout) toolbar2View.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sr_tool2_status_ly", R.id.rv_sr_tool2_status_ly));
                    toolCountView.setText("");
                    toolCountView.setVisibility(View.GONE);
                    exclamationView = (ImageView) toolbar2View.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sr_tool2_exclamation_iv", R.id.rv_sr_tool2_exclamation_iv));
                    //hide exclamation tooltip
                    exclamationView.setVisibility(View.GONE);
                    bindStatusClick();
                    // The toolbar is added without clearing the container first, unlike in
                    // showJoinDialog.
                    container.addView(toolbar2View);
                    container.setVisibility(View.VISIBLE);
                    toggleJoin();
                } else {
                    if (null != leaveDialog && leaveDialog.isShowing()) {
                        leaveDialog.dismiss();
                    }
                    showJoinDialog(sessID);
                }
            }
        }

        @Override
        public void onJoinStatusChanged(final int code, final int maximum) {
            // A nonzero code means the join failed. joined is cleared, the same leave steps as in
            // toggleJoin run, the current tool is cleared and read mode 1 is set unconditionally.
            // Then a message dialog explains the failure.
            if (code != 0) {
                joined = false;
                AppCore.getInstance().getEventManager().exitShareReview();
                reviewController.leaveSession();
                reader.getToolManager().setCurrentTool((Tool) null);
                reader.setReadMode(1);

                //end checking sharereview status
                handler.removeCallbacks(joinCheckTask);
                joinIcon.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_50000_sharereview_toolbar_join", R.drawable._50000_sharereview_toolbar_join));

                View contentView = View.inflate(AppCore.getInstance().getAppContext(), AppResource.resolveResourceId(AppResource.R2.layout, "_50000_sharereview_cpdfdialog_message", R.layout._50000_sharereview_cpdfdialog_message), null);
                TextView content = (TextView) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_cpdfdialog_content_tv", R.id.rv_sharereview_cpdfdialog_content_tv));
                String msgContnet = null;
                // Code 110015 shows the limit message with maximum filled in, and code 1 shows the
                // generic join error. For any other nonzero code the text view keeps whatever the
                // layout holds.
                if (code == 110015) {
                    msgContnet = String.format(AppResource.getAppStringRes("rv_sharereview_cpdf_join_limit", R.string.rv_sharereview_cpdf_join_limit), String.valueOf(maximum));
                    content.setText(msgContnet);
                } else if (code == 1) {
                    content.setText(AppResource.resolveResourceId(AppResource.R2.string, "rv_sharereview_dialog_joinerror_message", R.string.rv_sharereview_dialog_joinerror_message));
                }
                LinearLayout dialogContent = (LinearLayout) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_cpdfdialog_content_ly", R.id.rv_sharereview_cpdfdialog_content_ly));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The side margins come from the pad or the phone dimensions, chosen by the
                // display type; the same block repeats in every message dialog of this class.
                if (AppCore.getInstance().getDisplay().isPad()) {
                    params.setMargins(AppResource.getDimensionPixelSize("ux_horz_left_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad)), 0, AppResource.getDimensionPixelSize("ux_horz_right_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_pad", R.dimen.ux_horz_right_margin_pad)), 0);
                } else {
                    params.setMargins(AppResource.getDimensionPixelSize("ux_horz_left_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone)), 0, AppResource.getDimensionPixelSize("ux_horz_right_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_phone", R.dimen.ux_horz_right_margin_phone)), 0);
                }
                dialogContent.setLayoutParams(params);

                final BaseSelectView dialog = new BaseSelectView(reader.getHost().getActivity(), 0);
                dialog.setContentView(contentView);
                dialog.setContentHeight(-2);
                dialog.setTitleText(AppResource.getAppStringRes("rv_sharereview_dialog_title", R.string.rv_sharereview_dialog_title));
                dialog.setHeaderVisibility(View.GONE);
                dialog.setButtons(4L);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                // Any button result clears the current tool, returns to read mode 1 and dismisses
                // the dialog. Back does nothing.
                dialog.setListener(new RateDialog.DialogCallback() {
                    @Override
                    public void onResult(long n) {
                        reader.getToolManager().setCurrentTool((Tool) null);
                        AppCore.getInstance().getReadModule().setReadMode(1);
                        dialog.dismiss();
                    }

                    @Override
                    public void onBackClick() {
                    }
                });
                dialog.showDialog();
            } else {
                // pendingLeave = 1 means a later failed leave shows an error and rejoins. Auto
                // refresh starts, and read mode 6 is left alone.
                pendingLeave = 1;
                joined = true;
                reviewController.autoRefresh(true);
                if (reader.getReadMode() != 6) {
                    reader.setReadMode(4);
                }

                joinIcon.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_50000_sharereview_toolbar_leave", R.drawable._50000_sharereview_toolbar_leave));
            }
            // The final joined value is saved in both branches. An existing mask view is then
            // updated to show the matching join or leave hint.
            reviewController.saveJoinedStatus(joined);
            if (reader.getHost().hasMaskView()) {
                showAttendeeMask();
            }
        }

        @Override
        public void onLeaveResult(int code) {
            // Saves joined before the result is checked, whether the leave succeeded or not.
            reviewController.saveJoinedStatus(joined);
            if (code != 0) {
                // A failed leave is ignored unless a successful join armed pendingLeave.
                if (pendingLeave < 1) {
                    return;
                }
                View contentView = View.inflate(AppCore.getInstance().getAppContext(), AppResource.resolveResourceId(AppResource.R2.layout, "_50000_sharereview_cpdfdialog_message", R.layout._50000_sharereview_cpdfdialog_message), null);
                TextView content = (TextView) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_cpdfdialog_content_tv", R.id.rv_sharereview_cpdfdialog_content_tv));
                content.setText(AppResource.getAppStringRes("rv_sharereview_dialog_leaveerror_message", R.string.rv_sharereview_dialog_leaveerror_message));
                LinearLayout dialogContent = (LinearLayout) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_cpdfdialog_content_ly", R.id.rv_sharereview_cpdfdialog_content_ly));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (AppCore.getInstance().getDisplay().isPad()) {
                    params.setMargins(AppResource.getDimensionPixelSize("ux_horz_left_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad)), 0, AppResource.getDimensionPixelSize("ux_horz_right_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_pad", R.dimen.ux_horz_right_margin_pad)), 0);
                } else {
                    params.setMargins(AppResource.getDimensionPixelSize("ux_horz_left_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone)), 0, AppResource.getDimensionPixelSize("ux_horz_right_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_phone", R.dimen.ux_horz_right_margin_phone)), 0);
                }
                dialogContent.setLayoutParams(params);

                final BaseSelectView dialog = new BaseSelectView(reader.getHost().getActivity(), 0);
                dialog.setContentView(contentView);
                dialog.setContentHeight(-2);
                dialog.setTitleText(AppResource.getAppStringRes("rv_sharereview_dialog_title", R.string.rv_sharereview_dialog_title));
                dialog.setHeaderVisibility(View.GONE);
                dialog.setButtons(4L);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setListener(new RateDialog.DialogCallback() {
                    @Override
                    public void onResult(long n) {
                        reader.getToolManager().setCurrentTool((Tool) null);
                        AppCore.getInstance().getReadModule().setReadMode(1);
                        dialog.dismiss();
                    }

                    @Override
                    public void onBackClick() {
                    }
                });
                dialog.showDialog();

                // Setting joined before toggleJoin makes it take the join branch, which restores
                // the joined state and the leave icon after the failed leave.
                joined = true;
                toggleJoin();
            } else {
                //leave successfully
                pendingLeave = 0;
            }
        }
        @Override
        public void onLoginError(int resultCode) {
            // Leaves first through toggleJoin with joined false, then prompts for login. Only a
            // successful login sets joined and joins again; a failed or cancelled one leaves the
            // session left.
            joined = false;
            toggleJoin();
            //show login dialog
            ZalteroAccountModule.getInstance().promptLogin(new TaggedResultListener<String, String, String>() {
                @Override
                public void setTag(long x) {

                }

                @Override
                public void onResult(final boolean success, final String user, final String s, final String callerTag) {
                    if (success) {
                        joined = true;
                        toggleJoin();
                    }
                }
            });
        }
    };

    /**
     * Returns false with no side effects when an access token exists, so the caller continues its
     * own join. Without a token it opens the login dialog and returns true, and the result is
     * handled later in the callback.
     */
    public boolean loginAndJoin() {
        String token = ZalteroAccountModule.getInstance().getAccessToken();
        if (AppUtil.isEmpty(token)) {
            //no token, login and join
            ZalteroAccountModule account = (ZalteroAccountModule) AppCore.getInstance().findModule("foxitaccount");
            account.showLoginDialog(AppCore.getInstance().getReadModule().getHost().getActivity(), new TaggedResultAdapter<Void, Void, Void>(){

                @Override
                public void onResult(boolean success, Void userInfo, Void message, Void callerTag) {
                    // A successful login joins with a null session id, enters share review and
                    // syncs the joined state. A cancel runs the full leave steps, including
                    // clearing the tool and stopping join polling.
                    joined = success;
                    if (joined) { //login, joined
                        reviewController.joinCpdfSession(null);
                        AppCore.getInstance().getEventManager().enterShareReview();
                        reviewController.syncJoinedStatus();
                    } else { //cancel, no joined
                        AppCore.getInstance().getEventManager().exitShareReview();
                        reviewController.leaveSession();
                        reader.getToolManager().setCurrentTool((Tool) null);
                        reader.setReadMode(1);

                        //end checking sharereview status
                        handler.removeCallbacks(joinCheckTask);
                        joinIcon.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_50000_sharereview_toolbar_join", R.drawable._50000_sharereview_toolbar_join));
                    }
                    // The mask step runs on both outcomes because toggleJoin returned before its
                    // own showInstructionMask call.
                    showInstructionMask(); //show the instruction mask layer the first time

                    // The web dialog opens only when login succeeded and the attendees button set
                    // joinPending; the flag is cleared so it fires once.
                    if(joined && joinPending) {
                        joinPending = false;
                        reviewController.showWebDialog();
                    }
                }
            });
            return true;
        }
        return false;
    }

    private void onOnline() {
        // Clears offline and restarts the heartbeat if a sync had started. The publish button
        // follows hasNewAnnots, and the final state of check follows isSyncDone.
        offline = false;
        if (started) {
            handler.removeCallbacks(heartbeatTask);
            handler.postDelayed(heartbeatTask, heartbeatInterval);
        }
        onlineIcon.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "rv_sharereview_online", R.drawable._30500_rv_sharereview_online));
        checkIcon.setEnabled(true);
        if (reviewController.hasNewAnnots()) {
            publishIcon.setEnabled(true);
        } else {
            publishIcon.setEnabled(false);
        }

        if (reviewController.isSyncDone()) {
            checkIcon.setEnabled(true);
        } else {
            checkIcon.setEnabled(false); //disable the CHECK button as comments data sync fails
        }
    }

    private void onOffline() {
        // Stops the heartbeat and leaves the join check running. Check and publish are disabled,
        // and the offline toast is shown unless the review is over.
        offline = true;
        handler.removeCallbacks(heartbeatTask);
        onlineIcon.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "rv_sharereview_offline", R.drawable._30500_rv_sharereview_offline));
        checkIcon.setEnabled(false);
        publishIcon.setEnabled(false);

        // A finished review gets the offline icon and disabled buttons but no toast.
        if (reviewController.isReviewOver()) {
            return;
        }
        toastIcon.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "rv_sharereview_offline", R.drawable._30500_rv_sharereview_offline));
        toastTitle.setText(AppResource.resolveResourceId(AppResource.R2.string, "rv_sharereview_offlinepopup", R.string.rv_sharereview_offlinepopup));
        toastContent.setText(AppResource.resolveResourceId(AppResource.R2.string, "rv_sharereview_offlinepopup_content", R.string.rv_sharereview_offlinepopup_content));
        toastContent.setVisibility(View.VISIBLE);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public boolean unloadModule() {
        // Stops both polling tasks first, so none fires after the listeners are gone, and then
        // removes the reader, event-manager and tool-manager registrations made in loadModule.
        // Returns true.
        handler.removeCallbacks(heartbeatTask);
        handler.removeCallbacks(joinCheckTask);
        reader.unregisterPageListener(readerStateListener);
        reader.unregisterActivityListener(lifecycleListener);
        AppCore.getInstance().getEventManager().unregisterDocEventListener(documentListener);

        reader.getToolManager().removeDocEventHandler(reviewController);

        AppCore.getInstance().getEventManager().unregisterStateListener(sessionStateListener);
        AppCore.getInstance().getEventManager().removeStringListener(cpdfListener);
        return true;
    }

    private DocListener documentListener = new DocListenerAdapter() {
        @Override
        public void onDocClosed(DM_Document doc) {
            // Closing an attachment only clears the flag set in onDocOpened and leaves the main
            // document's review state alone.
            if (attachmentOpen) {
                attachmentOpen = false;
                return;
            }

            if (null != listener) {
                listener.onDocumentClosed();
            }

            // Clears the stored cpdf session id and token in the settings, so the next document
            // starts without them.
            AppCore.getInstance().getSettings().setCpdfSessionId("");
            AppCore.getInstance().getSettings().setCpdfSessionToken("");

            handler.removeCallbacks(heartbeatTask);
            handler.removeCallbacks(joinCheckTask);
            // Polling stops and publish is disabled before the toolbars are removed, so no queued
            // tick touches a document that is closing.
            publishIcon.setEnabled(false);

            AppLog.debug("jdoe", "piu removeAllViews");

            // Removes whichever toolbar was installed. Callbacks for the next document add one
            // again.
            container.removeAllViews();
            reviewController.dismissDialogs();
            reviewController.cancelPendingTasks();
            // The page value of the file descriptor selects the local sync: 0, 1 and 2 pass true,
            // 3 passes false, and any other value skips it.
            switch (doc.getFileDescriptor().page) {
                case 0:
                case 1:
                case 2:
                    reviewController.startLocalSync(true);
                    break;
                case 3:
                    reviewController.startLocalSync(false);
                    break;
                default:
                    break;
            }
            toast.cancel();
        }

        @Override
        public void onDocOpened(DM_Document doc, int option, int errCode) {
            // Only option 0 is handled.
            if (option != 0) {
                return;
            }
            // A document that is not the current one counts as an attachment. attachmentOpen then
            // makes state changes, polling refreshes and the next close ignore it.
            if (reader.getDocumentManager().getCurrentDocument() != doc) {
                AppLog.debug("jdoe", "piu Attachment open");
                attachmentOpen = true;
                return;
            }
            // A main document resets pendingLeave, sessionState, started and unreadCount before
            // the controller is told, so state from the previous document can't gate the new one.
            pendingLeave = 0;
            sessionState = stateIdle;
            started = false;
            unreadCount = 0;
            reviewController.onDocumentOpened();
        }

        @Override
        public void onDocModified(DM_Document doc) {
        }

        @Override
        public void onSettingsChanged(DocumentSettings docSettings) {

        }
    };

    private ReviewTracker.CountListener badgeListener = new ReviewTracker.CountListener() {
        @Override
        public void onCountsChanged(int added, int modified, int deleted) {
            // Sums the tracker's three counts into the badge; 3 added, 1 modified and 0 deleted
            // show 4.
            updateBadge(added + modified + deleted);
        }
    };
    /**
     * Id from the first start event of the current session.
     */
    private String sessionId = "";
    /**
     * Token from the latest start event; showJoinDialog and showStopDialog test it with
     * isCurrentUser.
     */
    private String sessionToken = "";
    private StringListener cpdfListener = new StringListener() {
        @Override
        public void onCpdfShareReviewStart(String sessionID, String token, boolean isAnonymous) {
            // The token is stored on every start event, but only the first start joins the session
            // and checks the join status. A repeated start while already started is ignored, so
            // sessionId keeps the first id.
            AppLog.debug("jdoe", "onCpdfShareReviewStart---- sessionID: " + sessionID + "-- isAnonymous: " + isAnonymous);
            sessionToken = token;

            if (sessionState != stateStarted) {
                sessionState = stateStarted;
                sessionId = sessionID;
                reviewController.joinCpdfSession(sessionID);
                reviewController.checkJoinStatus(token);
            }
        }

        @Override
        public void onCpdfShareReviewStop(String sessionID) {
            // While started, only a stop for the current session acts: it dismisses a showing join
            // dialog, marks the state stopped, hides the toolbar, stops both polls and shows the
            // stop dialog. While idle, any stop marks stopped and hides the toolbar, and the
            // dialog appears only when getJoinedStatus returns 0 or more. In the stopped state it
            // does nothing.
            if (sessionState == stateStarted) {
                if (reviewController.isCurrentSession(sessionID)) {
                    if (null != joinDialog && joinDialog.isShowing()) {
                        joinDialog.dismiss();
                    }
                    sessionState = stateStopped;

                    container.setVisibility(View.GONE);
                    handler.removeCallbacks(heartbeatTask);
                    handler.removeCallbacks(joinCheckTask);
                    showStopDialog(sessionID);
                }
            } else if (sessionState == stateIdle) {
                sessionState = stateStopped;
                container.setVisibility(View.GONE);
                handler.removeCallbacks(heartbeatTask);
                handler.removeCallbacks(joinCheckTask);
                int joinStatus = reviewController.getJoinedStatus(sessionID);
                if (joinStatus >= 0) {
                    showStopDialog(sessionID);
                }
            }
        }

        @Override
        public void onTrainingTime(int seconds) {
            // seconds becomes the join polling interval in milliseconds, so 15 gives 15000. The
            // new value applies from the next postDelayed. The product is computed in int before
            // it is stored in the static long.
            AppLog.debug("jdoe", "GetTrainningTime: " + seconds);
            joinCheckInterval = seconds * 1000;
        }
    };

    /**
     * Passes the value to showAnnotList; no field of this class changes.
     */
    public void setSessionId(String sessionId) {
        reviewController.showAnnotList(sessionId);
    }

    /**
     * Returns the controller's status text; the sessionId field is not read here.
     */
    public String getSessionId() {
        return reviewController.getStatusText();
    }

    /**
     * Clears the container, installs the cpdf toolbar and rebinds the shared count view, status
     * layout and exclamation mark. When the stored token belongs to the current user, it joins
     * directly. Otherwise a dialog with the session id asks the user, and its result decides the
     * join.
     */
    private void showJoinDialog(final String sessionID) {
        AppLog.debug("jdoe", "CPdf_ShareReview_Start--");
        container.removeAllViews();

        toolCountView = (TextView) toolbar2View.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sr_tool2_count_tv", R.id.rv_sr_tool2_count_tv));
        statusLayout = (RelativeLayout) toolbar2View.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sr_tool2_status_ly", R.id.rv_sr_tool2_status_ly));
        toolCountView.setText("");
        toolCountView.setVisibility(View.GONE);
        exclamationView = (ImageView) toolbar2View.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sr_tool2_exclamation_iv", R.id.rv_sr_tool2_exclamation_iv));
        //hide exclamation tooltip
        exclamationView.setVisibility(View.GONE);
        container.addView(toolbar2View);
        container.setVisibility(View.VISIBLE);
        bindStatusClick();

        if (reviewController.isCurrentUser(sessionToken)) {
            //the current user joins directly without the join dialog
            joined = true;
            toggleJoin();
            return;
        }

        View contentView = View.inflate(AppCore.getInstance().getAppContext(), AppResource.resolveResourceId(AppResource.R2.layout, "_50000_sharereview_cpdfdialog_message", R.layout._50000_sharereview_cpdfdialog_message), null);
        TextView content = (TextView) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_cpdfdialog_content_tv", R.id.rv_sharereview_cpdfdialog_content_tv));
        String msgContnet = String.format(AppResource.getAppStringRes("rv_sharereview_dialog_join_message", R.string.rv_sharereview_dialog_join_message), sessionID);
        content.setText(msgContnet);
        LinearLayout dialogContent = (LinearLayout) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_cpdfdialog_content_ly", R.id.rv_sharereview_cpdfdialog_content_ly));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (AppCore.getInstance().getDisplay().isPad()) {
            params.setMargins(AppResource.getDimensionPixelSize("ux_horz_left_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad)), 0, AppResource.getDimensionPixelSize("ux_horz_right_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_pad", R.dimen.ux_horz_right_margin_pad)), 0);
        } else {
            params.setMargins(AppResource.getDimensionPixelSize("ux_horz_left_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone)), 0, AppResource.getDimensionPixelSize("ux_horz_right_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_phone", R.dimen.ux_horz_right_margin_phone)), 0);
        }
        dialogContent.setLayoutParams(params);

        joinDialog = new BaseSelectView(reader.getHost().getActivity(), 0);
        joinDialog.setContentView(contentView);
        joinDialog.setContentHeight(-2);
        joinDialog.setTitleText(AppResource.getAppStringRes("rv_sharereview_dialog_title", R.string.rv_sharereview_dialog_title));
        joinDialog.setHeaderVisibility(View.GONE);
        joinDialog.setButtons(257L);
        // Neither back nor an outside touch can close the dialog, so the user has to press a
        // button, and every press runs toggleJoin.
        joinDialog.setCancelable(false);
        joinDialog.setCanceledOnTouchOutside(false);
        joinDialog.setListener(new RateDialog.DialogCallback() {
            @Override
            public void onResult(long n) {
                joinDialog.dismiss();
                // A result of 256 joins; any other result sets joined to false and runs the leave
                // branch of toggleJoin.
                if (n == 256L) {
                    joined = true;
                    toggleJoin();
                } else {
                    joined = false;
                    toggleJoin();
                }
            }

            @Override
            public void onBackClick() {
            }
        });
        joinDialog.showDialog();
    }

    private void showStopDialog(String sessionID) {
        // The session is cleared and removed in the controller, and the toolbar is hidden, before
        // the dialog decision, so the current user's session ends the same way without a dialog.
        reviewController.clearSessionId();
        container.setVisibility(View.GONE);

        reviewController.removeSession(sessionID);

        if (reviewController.isCurrentUser(sessionToken)) {
            //no stop dialog for the current user
            return;
        }

        View contentView = View.inflate(AppCore.getInstance().getAppContext(), AppResource.resolveResourceId(AppResource.R2.layout, "_50000_sharereview_cpdfdialog_message", R.layout._50000_sharereview_cpdfdialog_message), null);
        TextView content = (TextView) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_cpdfdialog_content_tv", R.id.rv_sharereview_cpdfdialog_content_tv));
        content.setText(AppResource.resolveResourceId(AppResource.R2.string, "rv_sharereview_dialog_stop_message", R.string.rv_sharereview_dialog_stop_message));
        LinearLayout dialogContent = (LinearLayout) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rv_sharereview_cpdfdialog_content_ly", R.id.rv_sharereview_cpdfdialog_content_ly));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (AppCore.getInstance().getDisplay().isPad()) {
            params.setMargins(AppResource.getDimensionPixelSize("ux_horz_left_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad)), 0, AppResource.getDimensionPixelSize("ux_horz_right_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_pad", R.dimen.ux_horz_right_margin_pad)), 0);
        } else {
            params.setMargins(AppResource.getDimensionPixelSize("ux_horz_left_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone)), 0, AppResource.getDimensionPixelSize("ux_horz_right_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_phone", R.dimen.ux_horz_right_margin_phone)), 0);
        }
        dialogContent.setLayoutParams(params);

        // Kept in leaveDialog so that onLoginResult can dismiss it when a new session asks to be
        // joined. It cannot be cancelled, and its button clears the tool and returns to read mode
        // 1.
        leaveDialog = new BaseSelectView(reader.getHost().getActivity(), 0);
        leaveDialog.setContentView(contentView);
        leaveDialog.setContentHeight(-2);
        leaveDialog.setTitleText(AppResource.getAppStringRes("rv_sharereview_dialog_title", R.string.rv_sharereview_dialog_title));
        leaveDialog.setHeaderVisibility(View.GONE);
        leaveDialog.setButtons(4L);
        leaveDialog.setCancelable(false);
        leaveDialog.setCanceledOnTouchOutside(false);
        leaveDialog.setListener(new RateDialog.DialogCallback() {
            @Override
            public void onResult(long n) {
                reader.getToolManager().setCurrentTool((Tool) null);
                AppCore.getInstance().getReadModule().setReadMode(1);
                leaveDialog.dismiss();
            }

            @Override
            public void onBackClick() {
            }
        });
        leaveDialog.showDialog();
    }

    /**
     * Looks up the uid for the annotation name through the controller.
     */
    public String getAnnotUid(String annotName) {
        return reviewController.getAnnotUid(annotName);
    }

    /**
     * Looks up the server time for the annotation name through the controller.
     */
    public String getAnnotServerTime(String annotName) {
        return reviewController.getAnnotServerTime(annotName);
    }

    /**
     * Returns the same uid as getAnnotUid.
     */
    public String getUserName(String annotName) {
        return getAnnotUid(annotName);
    }

    /**
     * Returns the same uid as getAnnotUid.
     */
    public String getUserEmail(String annotName) {
        return getAnnotUid(annotName);
    }

    IntListener sessionStateListener = new IntListenerAdapter() {
        @Override
        public void onIntValue(int state) {
            // States 0 and 1 clear the controller cache; other values are ignored.
            if (state == 0 || state == 1) {
                reviewController.clearCache();
            }
        }
    };
    /**
     * Set to 1 after a successful join and reset to 0 when a document opens and after a successful
     * leave. onLeaveResult shows the leave-error dialog only when it is 1 or more.
     */
    private int pendingLeave = 0;
    /**
     * Set by the attendees button before loginAndJoin and cleared once the web dialog opens or
     * when no login is needed.
     */
    private boolean joinPending = false;
    /**
     * Runs later through the main handler, so the toolbar view positions are read when the task
     * runs rather than during the current call. It shows at most once, because the preference is
     * cleared before the mask is built.
     */
    private void showInstructionMask() {
        Runnable maskTask = new Runnable() {
            @Override
            public void run() {
                AppLog.debug("jdoe", "showInstruction Mask View))))))))))))))");
                boolean showGuide = AppCore.getInstance().getPreferences().getBoolean("ShareReviewModule", "cpdftoolbar", true);
                if (showGuide) {
                    AppCore.getInstance().getPreferences().putBoolean("ShareReviewModule", "cpdftoolbar", false);

                    View maskFrame = View.inflate(AppCore.getInstance().getReadModule().getHost().getActivity(), R.layout._50000_rv_sharereview_instruction, null);
                    LinearLayout mask_join = (LinearLayout) maskFrame.findViewById(R.id.rv_sharereview_instruction_join_ly);
                    LinearLayout mask_leave = (LinearLayout) maskFrame.findViewById(R.id.rv_sharereview_instruction_leave_ly);
                    LinearLayout mask_list = (LinearLayout) maskFrame.findViewById(R.id.rv_sharereview_instruction_list_ly);
                    LinearLayout mask_attendees = (LinearLayout) maskFrame.findViewById(R.id.rv_sharereview_instruction_attendees_ly);

                    // Every hint is offset by the container's left edge plus one join-icon width.
                    // With container left 0, icon width 48 and icon left 10, the join hint starts
                    // 58 pixels in.
                    int joinLeft = (container.getLeft()) + joinIcon.getWidth();
                    int joinTop = container.getTop();
                    AppLog.debug("jdoe", "mask: " + joinLeft + ", " + joinTop + " --- " + joinIcon.getLeft() + ", " + joinIcon.getTop() + " --- " + statusLayout.getLeft() + ", " + statusLayout.getTop());
                    // The hint over the join icon matches the next action: leave while joined,
                    // join otherwise. The list and attendees hints are always shown.
                    if (joined) {
                        mask_leave.setPadding(joinIcon.getLeft() + joinLeft, joinIcon.getTop() + joinTop, 0, 0);
                        mask_leave.setVisibility(View.VISIBLE);
                    } else {
                        mask_join.setPadding(joinIcon.getLeft() + joinLeft, joinIcon.getTop() + joinTop, 0, 0);
                        mask_join.setVisibility(View.VISIBLE);
                    }
                    mask_list.setPadding(statusLayout.getLeft() + joinLeft, statusLayout.getTop() + joinTop, 0, 0);
                    mask_list.setVisibility(View.VISIBLE);
                    mask_attendees.setPadding(attendeesIcon.getLeft() + joinLeft, attendeesIcon.getTop() + joinTop, 0, 0);
                    mask_attendees.setVisibility(View.VISIBLE);

                    // The container is made visible together with the mask, so the hinted buttons
                    // are on screen under it.
                    AppCore.getInstance().getReadModule().getHost().showMaskView(maskFrame);
                    container.setVisibility(View.VISIBLE);
                }
            }
        };
        AppCore.getInstance().getThreadManager().getMainHandler().post(maskTask);
    }

    /**
     * Updates an existing mask so that only one of the join and leave hints shows, placed with the
     * same offsets as in showInstructionMask. Without a mask it does nothing.
     */
    private void showAttendeeMask() {
        View mask = reader.getHost().getMaskView();
        if (null != mask) {
            LinearLayout mask_join = (LinearLayout) mask.findViewById(R.id.rv_sharereview_instruction_join_ly);
            LinearLayout mask_leave = (LinearLayout) mask.findViewById(R.id.rv_sharereview_instruction_leave_ly);
            int joinLeft = (container.getLeft()) + joinIcon.getWidth();
            int joinTop = container.getTop();
            if (joined) {
                mask_join.setVisibility(View.GONE);
                mask_leave.setPadding(joinIcon.getLeft() + joinLeft, joinIcon.getTop() + joinTop, 0, 0);
                mask_leave.setVisibility(View.VISIBLE);
            } else {
                mask_leave.setVisibility(View.GONE);
                mask_join.setPadding(joinIcon.getLeft() + joinLeft, joinIcon.getTop() + joinTop, 0, 0);
                mask_join.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Callbacks to the component that shows the review list. setListener sets it statically, and
     * it receives toolbar visibility, document close, list reset and per-annotation changes.
     */
    public interface ShareReviewListener {
        void setToolbarVisible(boolean isVisible);

        void onDocumentClosed();

        void onListReset();

        void onAnnotModified(String _annotName);

        void onListUpdated();

        void onAnnotDeleted(String _annotName);

        void onAnnotAdded(String _annotName);
    }
}
