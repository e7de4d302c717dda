/*
 * Shows short text notices and balloon prompts with optional buttons as a popup over whichever
 * screen is current, either the reader or the home screen. Callers queue items from any thread
 * into parallel lists. A background thread with its own Looper runs a timer loop that polls those
 * lists, shows one item for five seconds and then pauses before the next. All view work is posted
 * to the main thread. Balloon listeners always get one result: the button index, -1 for the close
 * button, or -2 when the balloon is hidden without an answer. Clickable spans in notices open the
 * message centre or download a linked file and open it in the reader.
 */
package com.ralderia.module.connectpdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.read.impl.RD_ReadActivity;
import com.ralderia.read.plugin.FileDownloader;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

/**
 * Built once and reused; release() stops its message thread and empties the queues.
 */
public class CtpMessageBox {
    private RelativeLayout messageBox;
    private View progressView;
    private ScrollView messageScrollView;
    private ScrollView balloonScrollView;
    private TextView messageText;
    private TextView balloonTitleText;
    private TextView balloonContentText;
    private LinearLayout balloonBtnsLayout;
    private RelativeLayout balloonBox;
    private View closeButton;
    private View balloonCloseButton;
    private WindowManager windowManager;
    private LayoutParams layoutParams;
    /**
     * Assigned on the background thread once its Looper is prepared, and read from UI click
     * handlers and enqueueBalloon, hence volatile; it stays null until that thread has started.
     */
    private volatile Handler handler;
    /**
     * Read by the message thread right after it creates the handler, so a release() that runs
     * before the handler exists still stops the loop.
     */
    private volatile boolean released = false;
    private Runnable handlerRunnable;
    private PopupWindow popupWindow;
    private FileDownloader downloader;
    /**
     * These codes are compile-time constants so they can serve as switch labels in the handler.
     */
    private final int whatPoll = 1;
    private final int whatEnqueue = 2;
    private final int whatHideTimeout = 3;
    private final int whatClose = 4;
    /**
     * Plain text notices, including coded ones whose link details are joined in with "##" markers.
     */
    private ArrayList<String> pendingMessages = new ArrayList<String>();
    /**
     * The four balloon lists are parallel queues: enqueueBalloon adds exactly one entry to each,
     * and showNextMessage removes index 0 from each, so entry i of every list belongs to the same
     * balloon.
     */
    private ArrayList<String> pendingBalloonTitles = new ArrayList<String>();
    private ArrayList<String> pendingBalloonContents = new ArrayList<String>();
    private ArrayList<ArrayList<String>> pendingBalloonButtons = new ArrayList<ArrayList<String>>();
    private ArrayList<TaggedResultAdapter> pendingCallbacks = new ArrayList<TaggedResultAdapter>();
    /**
     * Message templates, loaded once at construction by loadStrings.
     */
    private String ownerMsg;
    private String rejectedMsg;
    private String grantedPermissionMsg;
    private String grantedPermissionBlueMsg;
    private boolean isWindowMode = false;

    /**
     * Views and strings are set up before the message thread starts, because its first poll may
     * already call showNextMessage, which uses them.
     */
    public CtpMessageBox() {
        initViews();
        loadStrings();
        initWindowParams();
        startMessageThread();
        registerActivityListeners();
    }

    /**
     * Inflates the pad or phone layout for both the notice box and the balloon box, based on the
     * display type, and wires the close buttons to send whatClose to the message thread.
     */
    private void initViews() {
        if (AppCore.getInstance().getDisplay().isPad()) {
            messageBox = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(), R.layout._50000_ctp_msgbox_pad, null);
        } else {
            messageBox = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(), R.layout._50000_ctp_msgbox_phone, null);
        }

        // The empty listener makes the box clickable, so taps on its background are taken by the
        // box itself.
        messageBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        messageText = (TextView) messageBox.findViewById(R.id.ctp_msg_box_text);
        messageScrollView = (ScrollView) messageBox.findViewById(R.id.ctp_msg_box_scrollview);
        closeButton = messageBox.findViewById(R.id.ctp_msg_box_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(whatClose);
            }
        });
        if (AppCore.getInstance().getDisplay().isPad()) {
            balloonBox = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(), R.layout._50300_ctp_msgbox_balloon_pad, null);
        } else {
            balloonBox = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(), R.layout._50300_ctp_msgbox_balloon_phone, null);
        }
        balloonBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        balloonTitleText = (TextView) balloonBox.findViewById(R.id.ctp_msg_box_title_text);
        balloonContentText = (TextView) balloonBox.findViewById(R.id.ctp_msg_box_content_text);
        balloonBtnsLayout = (LinearLayout) balloonBox.findViewById(R.id.ctp_msg_box_btns_layout);
        balloonScrollView = (ScrollView) balloonBox.findViewById(R.id.ctp_msg_box_scrollview);
        balloonCloseButton = balloonBox.findViewById(R.id.ctp_msg_box_close);
        balloonCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(whatClose);
            }
        });
    }

    /**
     * Runs a Looper on a background thread from the app's thread manager. The handler is a small
     * state machine. Poll checks the queues every second while idle. Showing an item arms a 5
     * second hide. A hide, either from timeout or from close, waits 10 seconds before polling
     * again. For example, a notice queued while idle appears within about 1 s, is hidden about 5 s
     * later, and the next item cannot appear until about 10 s after that.
     */
    private void startMessageThread() {
        handlerRunnable = new Runnable() {
            @Override
            public void run() {
                // Looper.prepare must come before the Handler is built, so the handler binds to
                // this thread's queue.
                Looper.prepare();
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case whatPoll://空闲
                                if (pendingMessages.size() == 0 && pendingBalloonContents.size() == 0) {
                                    handler.sendEmptyMessageDelayed(whatPoll, 1000);
                                } else {
                                    showNextMessage();
                                    handler.sendEmptyMessageDelayed(whatHideTimeout, 5000); //5秒后隐藏
                                }
                                break;
                            // Sent by enqueueBalloon. It drops the pending hide and poll so a new
                            // balloon is shown at once, replacing whatever is on screen, instead
                            // of waiting for the next poll.
                            case whatEnqueue://有内容需要显示
                                handler.removeMessages(whatHideTimeout);
                                handler.removeMessages(whatPoll);
                                if (pendingMessages.size() == 0 && pendingBalloonContents.size() == 0) {
                                    handler.sendEmptyMessageDelayed(whatPoll, 1000);
                                } else {
                                    showNextMessage();
                                    handler.sendEmptyMessageDelayed(whatHideTimeout, 5000);
                                }
                                break;
                            case whatHideTimeout://隐藏超时
                                scheduleHide();
                                handler.sendEmptyMessageDelayed(whatPoll, 10000);
                                break;
                            // Unlike the timeout path, a close removes the pending hide so it
                            // cannot fire again later against the next item.
                            case whatClose://关闭
                                handler.removeMessages(whatHideTimeout);
                                scheduleHide();
                                handler.sendEmptyMessageDelayed(whatPoll, 10000);
                                break;
                        }
                    }
                };
                // Starts the cycle; without this first poll, queued notices would never be shown,
                // because enqueueMessage sends nothing to the handler.
                handler.sendEmptyMessage(whatPoll);
                // Covers release() being called before the handler existed: quitting now makes
                // Looper.loop return at once, so the thread ends.
                if (released) {
                    handler.getLooper().quit();
                }
                Looper.loop();
            }
        };
        AppCore.getInstance().getThreadManager().runInBackground(handlerRunnable);
    }

    /**
     * Used only when isWindowMode is set: a non-focusable, full-width, content-height window
     * pinned to the top-left. Its token is filled in per show in showView.
     */
    private void initWindowParams() {
        windowManager = (WindowManager) AppCore.getInstance().getAppContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new LayoutParams();
        layoutParams.type = LayoutParams.TYPE_PHONE;
        layoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.alpha = 1.0f;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
    }

    private void loadStrings() {
        ownerMsg = AppResource.getAppStringRes("cpdf_msg_to_give_owner", R.string.cpdf_msg_to_give_owner);
        rejectedMsg = AppResource.getAppStringRes("cpdf_msg_rejected_permission", R.string.cpdf_msg_rejected_permission);
        grantedPermissionMsg = AppResource.getAppStringRes("cpdf_msg_granted_permission", R.string.cpdf_msg_granted_permission);
        grantedPermissionBlueMsg = AppResource.getAppStringRes("cpdf_msg_granted_permission_blue_text", R.string.cpdf_msg_granted_permission_blue_text);
    }

    /**
     * In window mode, the notice box is taken off the WindowManager when a reader or home activity
     * restarts, so it is not left attached to a window that is no longer in front.
     */
    private void registerActivityListeners() {
        AppCore.getInstance().getReadModule().registerLifecycleListener(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityRestart(Activity activity) {
                if (isWindowMode && windowManager != null && messageBox != null && messageBox.getParent() != null) {
                    windowManager.removeView(messageBox);
                }
                super.onActivityPause(activity);
            }
        });
        AppCore.getInstance().getHomeModule().registerLifecycleListener(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityRestart(Activity activity) {
                if (isWindowMode && windowManager != null && messageBox != null && messageBox.getParent() != null) {
                    windowManager.removeView(messageBox);
                }
                super.onActivityPause(activity);
            }
        });
    }

    /**
     * Type -1 does nothing. 101, 102 and 103 pick the owner, rejected and granted templates. Any
     * other type leaves the text empty, but it is still queued. The first "xxx" and every "%s" in
     * the template are replaced, not only the first.
     */
    public void showCodedMessage(int type, String userName, String fileName, int permissionFlag, String fileLink) {
        if (type == -1) return;
        String msg = "";
        switch (type) {
            case 101:
                msg += ownerMsg;
                break;
            case 102:
                msg += rejectedMsg;
                break;
            case 103:
                msg += grantedPermissionMsg;
                break;
        }

        // String.replace swaps every occurrence, so a template with two "xxx" gets the user name
        // twice.
        msg = msg.replace("xxx", userName);
        msg = msg.replace("%s", fileName);
        if(type == 103){
            // link details are appended for showNextMessage to split off again
            msg += "##flag="+permissionFlag;
            // With flag 1, link L and file a.pdf, the tail is
            // "##flag=1##fileLink=L##docName=a.pdf"; splitting on "##" then gives the text
            // followed by three fields.
            msg += "##fileLink="+fileLink;
            msg += "##docName="+fileName;
        }
        enqueueMessage(msg);
    }

    /**
     * Only adds to the list, with no handler message, so the notice waits for the next whatPoll
     * tick; it is not shown at once like a balloon.
     */
    public void enqueueMessage(String msg) {
        pendingMessages.add(msg);
    }

    /**
     * Null or empty title and content become "", null buttons become an empty list, and a null
     * listener becomes a no-op adapter. This way all four parallel lists always grow together,
     * even when arguments are missing.
     */
    public void enqueueBalloon(String title, String msg, ArrayList<String> buttons, final TaggedResultAdapter listener) {
        if (!AppUtil.isEmpty(title)) {
            pendingBalloonTitles.add(title);
        } else {
            pendingBalloonTitles.add("");
        }
        if (!AppUtil.isEmpty(msg)) {
            pendingBalloonContents.add(msg);
        } else {
            pendingBalloonContents.add("");
        }
        if (buttons != null) {
            pendingBalloonButtons.add(buttons);
        } else {
            pendingBalloonButtons.add(new ArrayList<String>());
        }
        if (listener != null) {
            pendingCallbacks.add(listener);
        } else {
            pendingCallbacks.add(new TaggedResultAdapter() {
                @Override
                public void onResult(boolean success, Object error, Object node, Object context) {
                }
            });
        }
        // If the message thread has not created its handler yet, the balloon is still queued and
        // the first poll picks it up.
        if (handler != null) {
            handler.sendEmptyMessage(whatEnqueue);
        }
    }

    /**
     * Posted to the main thread because it changes views. Balloons take priority: a queued notice
     * is shown only when no balloon is waiting. One call shows at most one item.
     */
    private void showNextMessage() {
        AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (pendingBalloonContents.size() != 0) {
                    final String title = pendingBalloonTitles.remove(0);
                    final String content = pendingBalloonContents.remove(0);
                    final ArrayList<String> buttons = pendingBalloonButtons.remove(0);
                    final TaggedResultAdapter listener = pendingCallbacks.remove(0);

                    if (!AppUtil.isEmpty(title)) {
                        balloonTitleText.setVisibility(View.VISIBLE);
                        balloonTitleText.setText(title);
                    } else {
                        balloonTitleText.setVisibility(View.GONE);
                    }
                    balloonContentText.setText(content);

                    balloonBtnsLayout.removeAllViews();
                    if (buttons.size() != 0) {
                        balloonBtnsLayout.setVisibility(View.VISIBLE);
                        for (int i = 0; i < buttons.size(); i++) {
                            addButton(buttons.get(i), balloonBtnsLayout, listener, i);
                        }
                    } else {
                        balloonBtnsLayout.setVisibility(View.GONE);
                    }

                    // The tag marks the balloon as unanswered. Button and close handlers clear it
                    // before closing, and hideAll reports -2 to the listener only if it is still
                    // set.
                    balloonBox.setTag(listener);

                    // This listener replaces the one set in initViews, so that closing a balloon
                    // also reports -1 to its own listener before the hide.
                    balloonCloseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onResult(false, -1, null, null);
                            }
                            balloonBox.setTag(null);
                            handler.sendEmptyMessage(whatClose);
                        }
                    });

                    balloonScrollView.scrollTo(0, 0);
                    // Prefers the reader's content layout whenever the reader has an activity, and
                    // falls back to the home screen's content view otherwise.
                    if (AppCore.getInstance().getReadModule().getReadContext().getActivity() != null) {
                        if (AppCore.getInstance().getReadModule().getReadContext().getActivity() != null && AppCore.getInstance().getReadModule().getReadContext().getContentLayout() != null) {
                            showView(AppCore.getInstance().getReadModule().getReadContext().getContentLayout(), balloonBox);
                        }
                    } else {
                        if (AppCore.getInstance().getHomeModule().getActivity() != null && AppCore.getInstance().getHomeModule().getMainFrame().getContentView() != null) {
                            showView(AppCore.getInstance().getHomeModule().getMainFrame().getContentView(), balloonBox);
                        }
                    }
                } else if (pendingMessages.size() != 0) {
                    String msg = pendingMessages.remove(0);
                    // Only coded notices of type 103 carry the "##" fields. Index 0 is the visible
                    // text, and 1 to 3 have their "flag=", "fileLink=" and "docName=" prefixes cut
                    // off.
                    if(msg.contains("##flag=") && msg.contains("##fileLink=")){
                        String string= msg.split("##")[0];
                        final String flag = msg.split("##")[1].substring("flag=".length());
                        final String fileLink = msg.split("##")[2].substring("fileLink=".length());
                        final String docName =  msg.split("##")[3].substring("docName=".length());
                        // Plain text is used when the blue phrase is missing, or when the flag is
                        // "3" and there is no link. For example, flag "3" with a non-empty link
                        // still goes through buildLinkedText, which then makes the document name
                        // the link.
                        if(string.contains(grantedPermissionBlueMsg) && !("3".equals(flag) && AppUtil.isEmpty(fileLink))) {
                            messageText.setMovementMethod(LinkMovementMethod.getInstance());
                            messageText.setText(buildLinkedText(string,grantedPermissionBlueMsg,flag,fileLink,docName));
                        }else{
                            messageText.setText(string);
                        }
                    }else{
                        if (msg.contains(grantedPermissionBlueMsg)) {
                            messageText.setMovementMethod(LinkMovementMethod.getInstance());
                            messageText.setText(buildClickableText(msg, grantedPermissionBlueMsg));
                        } else {
                            messageText.setText(msg);
                        }
                    }
                    messageScrollView.scrollTo(0, 0);
                    // In the reader, the content layout is used; otherwise the home content view.
                    // Unlike the balloon branch, these views are not null-checked here.
                    if (AppCore.getInstance().getReadModule().getReadContext().getActivity() != null) {
                        showView(AppCore.getInstance().getReadModule().getReadContext().getContentLayout(), messageBox);
                    } else {
                        showView(AppCore.getInstance().getHomeModule().getMainFrame().getContentView(), messageBox);
                    }
                }
            }
        });
    }

    /**
     * Posts hideAll to the main thread, because this is called from the message thread.
     */
    private void scheduleHide() {
        AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                hideAll();
            }
        });
    }

    /**
     * In window mode, both boxes are removed before the given one is added, so only one is ever
     * attached, using the anchor v's window token. In popup mode, any showing popup is dismissed
     * and a new one is built around the view. The anchor is chosen by whether a document is open,
     * not from v.
     */
    private void showView(View v, View view) {
        if (isWindowMode) {
            if (messageBox.getParent() != null) {
                windowManager.removeView(messageBox);
            }
            if (balloonBox.getParent() != null) {
                windowManager.removeView(balloonBox);
            }
            // Window tokens come from an attached view; the add is wrapped because it fails if
            // that view's window is gone.
            layoutParams.token = v.getWindowToken();
            try {
                windowManager.addView(view, layoutParams);
            } catch (Exception e) {
                LogUtil.log("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01" + getClass() + e.getMessage());
                if (e.getMessage() != null) {
                    AppLog.info("ctp_box", e.getMessage());
                }
            }
        } else {
            if (popupWindow != null && popupWindow.isShowing()) {
                try {
                    popupWindow.dismiss();
                } catch (Exception e) {
                    LogUtil.log("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01" + getClass() + e.getMessage());
                }
            }
            // The last argument makes the popup non-focusable, so the screen beneath keeps input
            // focus while the popup still takes touches.
            popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
            popupWindow.setTouchable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The reader is chosen when a document is open and its activity is not finishing;
            // otherwise the home anchor view is used. If neither check passes, the popup is built
            // but not shown.
            if (AppCore.getInstance().getReadModule().getDocumentContext().getDocument() != null) {
                if (AppCore.getInstance().getReadModule().getReadContext().getActivity() != null && AppCore.getInstance().getReadModule().getReadContext().getContentLayout() != null) {
                    if (AppCore.getInstance().getReadModule().getReadContext().getActivity() != null && !AppCore.getInstance().getReadModule().getReadContext().getActivity().isFinishing()) {
                        popupWindow.showAtLocation(AppCore.getInstance().getReadModule().getReadContext().getContentLayout(), Gravity.TOP, 0, 0);
                    }
                }
            } else {
                if (AppCore.getInstance().getHomeModule().getActivity() != null && AppCore.getInstance().getHomeModule().getMainFrame().getAnchorView() != null) {
                    if (AppCore.getInstance().getHomeModule().getActivity() != null && !AppCore.getInstance().getHomeModule().getActivity().isFinishing()) {
                        popupWindow.showAtLocation(AppCore.getInstance().getHomeModule().getMainFrame().getAnchorView(), Gravity.TOP, 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Removes or dismisses whatever is on screen. It then resolves an unanswered balloon with
     * onResult(false, -2) and clears the tag, so a listener is never called twice.
     */
    private void hideAll() {
        if (isWindowMode) {
            if (messageBox.getParent() != null) {
                windowManager.removeView(messageBox);
            }
            if (balloonBox.getParent() != null) {
                balloonBtnsLayout.removeAllViews();
                windowManager.removeView(balloonBox);
            }
        } else {
            if (popupWindow != null && popupWindow.isShowing()) {
                try {
                    popupWindow.dismiss();
                } catch (Exception e) {
                    LogUtil.log("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01" + getClass() + e.getMessage());
                    if (e.getMessage() != null) {
                        AppLog.info("CTP_MSG_BOX_POPUP", e.getMessage());
                    }
                }
            }
        }
        //force close listener
        if (balloonBox.getTag() instanceof TaggedResultAdapter) {
            ((TaggedResultAdapter) balloonBox.getTag()).onResult(false, -2, null, null);
        }
        // Clearing here means a later hide with no balloon shown cannot report -2 a second time.
        balloonBox.setTag(null);
    }

    /**
     * Quitting the Looper ends the message thread. If the handler does not exist yet, the released
     * flag makes the thread quit as soon as it creates one. Queued items are dropped, and their
     * listeners get no result.
     */
    public void release() {
        released = true;
        if (handler != null) {
            handler.getLooper().quit(); //结束消息队列线程
        }
        pendingMessages.clear();
        pendingBalloonTitles.clear();
        pendingBalloonContents.clear();
        pendingBalloonButtons.clear();
        pendingCallbacks.clear();
    }

    /**
     * msg2 is the blue phrase. When it is present and the flag is not "3", the phrase links to the
     * message centre. Otherwise, if both link and name are set, the last occurrence of docName in
     * the text becomes a link that downloads and opens the file. If neither applies, the text is
     * returned with no spans.
     */
    private SpannableString buildLinkedText(String msg1, final String msg2,final String flag,final String fileLink,final String docName) {
        SpannableString spanStr = new SpannableString(msg1);
        if(msg1.indexOf(msg2)>=0 && !"3".equals(flag)) {
            spanStr.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (AppUtil.isRepeatedClick()) return;
                    CTP_ToolHandler tool = (CTP_ToolHandler) AppCore.getInstance().getReadModule().getToolManager().getToolHandler("ConnectPdfTool");
                    if (tool != null) {
                        Activity parent = AppCore.getInstance().getReadModule().getReadContext().getActivity();
                        if (parent == null) {
                            parent = AppCore.getInstance().getHomeModule().getActivity();
                        }
                        tool.showMessageCenter(parent);
                    }
                }

            }, msg1.indexOf(msg2), msg1.indexOf(msg2) + msg2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new ForegroundColorSpan(AppCore.getInstance().getAppContext().getResources().getColor(
                    AppResource.resolveResourceId(AppResource.R2.color, "ui_color_blue_ff3399ff", R.color.ui_color_blue_ff3399ff))), msg1.indexOf(msg2), msg1.indexOf(msg2) + msg2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else if( !AppUtil.isEmpty(fileLink) && !AppUtil.isEmpty(docName)){
            // lastIndexOf is used because the document name may also appear earlier in the text.
            spanStr.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (AppUtil.isRepeatedClick()) return;
                    downloadAndOpen(fileLink,docName);
                }

            }, msg1.lastIndexOf(docName), msg1.lastIndexOf(docName) + docName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new ForegroundColorSpan(AppCore.getInstance().getAppContext().getResources().getColor(
                    AppResource.resolveResourceId(AppResource.R2.color, "ui_color_blue_ff3399ff", R.color.ui_color_blue_ff3399ff))), msg1.lastIndexOf(docName), msg1.lastIndexOf(docName) + docName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spanStr;
    }

    /**
     * Colours the first occurrence of msg2 blue and makes it open the message centre, using the
     * reader activity as parent or, if there is none, the home activity.
     */
    private SpannableString buildClickableText(String msg1, final String msg2) {
        SpannableString spanStr = new SpannableString(msg1);
        if(msg1.indexOf(msg2)>=0 ) {
            spanStr.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (AppUtil.isRepeatedClick()) return;
                    CTP_ToolHandler tool = (CTP_ToolHandler) AppCore.getInstance().getReadModule().getToolManager().getToolHandler("ConnectPdfTool");
                    if (tool != null) {
                        Activity parent = AppCore.getInstance().getReadModule().getReadContext().getActivity();
                        if (parent == null) {
                            parent = AppCore.getInstance().getHomeModule().getActivity();
                        }
                        tool.showMessageCenter(parent);
                    }
                }
            }, msg1.indexOf(msg2), msg1.indexOf(msg2) + msg2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new ForegroundColorSpan(AppCore.getInstance().getAppContext().getResources().getColor(
                    AppResource.resolveResourceId(AppResource.R2.color, "ui_color_blue_ff3399ff", R.color.ui_color_blue_ff3399ff))), msg1.indexOf(msg2), msg1.indexOf(msg2) + msg2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spanStr;
    }

    /**
     * Adds one tappable blue line of text per button, which covers its whole label. A tap reports
     * onResult(true, index) and clears the balloon tag before closing, so hideAll does not also
     * report -2.
     */
    private void addButton(String msg1,LinearLayout mainLayout,final TaggedResultAdapter listener,final int index){
        SpannableString spanStr = new SpannableString(msg1);
        if(msg1.indexOf(msg1)>=0 ) {
            spanStr.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (AppUtil.isRepeatedClick()) return;
                    if (listener != null) {
                        listener.onResult(true, index, null, null);
                    }
                    //force close listener
                    balloonBox.setTag(null);

                    handler.sendEmptyMessage(whatClose);
                }
            }, msg1.indexOf(msg1), msg1.indexOf(msg1) + msg1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new ForegroundColorSpan(AppCore.getInstance().getAppContext().getResources().getColor(
                    AppResource.resolveResourceId(AppResource.R2.color, "ui_color_blue_ff3399ff", R.color.ui_color_blue_ff3399ff))), msg1.indexOf(msg1), msg1.indexOf(msg1) + msg1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            LinearLayout.LayoutParams p;
            TextView tv = new TextView(AppCore.getInstance().getAppContext());
            tv.setPadding(AppCore.getInstance().getDisplay().dp2px(12f),AppCore.getInstance().getDisplay().dp2px(4f),AppCore.getInstance().getDisplay().dp2px(4f),0);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText(spanStr);
            tv.setTextSize(12f);
            p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mainLayout.addView(tv,p);
        }
    }

    /**
     * Returns at once without an access token. The file is saved in the download directory under a
     * name the downloader derives from docName with ".pdf" added if missing, for example "report"
     * becomes "/report.pdf". The progress view goes on the home content view when the current
     * activity is MainActivity, and on the reader layout otherwise.
     */
    private void downloadAndOpen(String url ,String docName){
        if (AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken()))return;
        downloader=new FileDownloader();
        Intent i = new Intent();
        // The token is appended with "&", so the link is expected to already carry a query string.
        i.setData(Uri.parse(url+"&access_token="+ZalteroAccountModule.getInstance().getAccessToken()));
        if (ConnectPdfHelper.getCurrentActivity() instanceof MainActivity){
            String dir= AppCore.getInstance().getStorageHelper().getDownloadDir();
            Intent intentFile=new Intent();
            if(docName.endsWith(".pdf")){
                intentFile.setData(Uri.parse("/"+docName));
            }else{
                intentFile.setData(Uri.parse("/"+docName+".pdf"));
            }
            final String downLoadPath=dir+"/"+downloader.getFileName(intentFile,dir);
            final View pv=downloader.getProgressView();
            progressView=pv;
            AppCore.getInstance().getHomeModule().getMainFrame().getContentView().addView(pv);
            downloader.download(i, downLoadPath, new TaggedResultAdapter() {
                @Override
                public void onResult(boolean success, Object result, Object status, Object pointer) {
                    onDownloadFinished(success, result, (Void) status, (Void) pointer);
                }

                public void onDownloadFinished(final boolean success, final Object result, final Void status, final Void pointer) {
                    // The result is handled on the main thread, because it removes the progress
                    // view and may start an activity.
                    AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // If the progress view was already detached, the result is ignored.
                            if(pv.getParent()==null)return;
                            if(!success){
                                AppCore.getInstance().getHomeModule().getMainFrame().getContentView().removeView(pv);
                                // The shared fields are cleared only if no newer download has
                                // since replaced them.
                                if(progressView==pv){
                                    progressView=null;
                                    downloader = null;
                                }
                            }else{
                                AppCore.getInstance().getHomeModule().getMainFrame().getContentView().removeView(pv);
                                if(progressView==pv){
                                    progressView=null;
                                    downloader=null;
                                }
                                openReader(downLoadPath);
                            }
                        }
                    });
                }
            });

        }else{
            String dir= AppCore.getInstance().getStorageHelper().getDownloadDir();
            Intent intentFile=new Intent();
            if(docName.endsWith(".pdf")){
                intentFile.setData(Uri.parse("/"+docName));
            }else{
                intentFile.setData(Uri.parse("/"+docName+".pdf"));
            }
            final String downLoadPath=dir+"/"+downloader.getFileName(intentFile,dir);
            final View pv=downloader.getProgressView();
            progressView=pv;
            AppCore.getInstance().getReadModule().getReadContext().getContentLayout().addView(pv);
            downloader.download(i, downLoadPath, new TaggedResultAdapter() {
                @Override
                public void onResult(boolean success, Object result, Object status, Object pointer) {
                    onDownloadFinished(success, result, (Void) status, (Void) pointer);
                }

                public void onDownloadFinished(final boolean success, final Object result, final Void status, final Void pointer) {
                    AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if(pv.getParent()==null)return;
                            if(!success){
                                AppCore.getInstance().getReadModule().getReadContext().getContentLayout().removeView(pv);
                                if(progressView==pv){
                                    progressView=null;
                                    downloader = null;
                                }
                            }else{
                                AppCore.getInstance().getReadModule().getReadContext().getContentLayout().removeView(pv);
                                if(progressView==pv){
                                    progressView=null;
                                    downloader=null;
                                }
                                openReader(downLoadPath);
                            }
                        }
                    });
                }
            });
        }

    }
    /**
     * Opens the downloaded file in the reader activity by passing its path as the "filePath"
     * extra, started from the helper's current activity; it always returns true.
     */
    private boolean openReader(String filePath){
        Intent i;
        i = new Intent();
        i.putExtra("filePath",filePath);
        Activity act = ConnectPdfHelper.getCurrentActivity();
        i.setClass(act, RD_ReadActivity.class);
        act.startActivity(i);
        return true;
    }
}
