/*
 * Enforces document rights for the reader through numbered events that handleEvent dispatches:
 * setting the document mode, signing in, fetching the content key, owner and access list from the
 * document service, asking for a password, reporting device details and checking offline expiry.
 * The fetched values collect in one shared DrmInfo, and the is*For queries read it to answer
 * permission questions by testing bit masks, always granting everything to the document owner.
 * Network and dialog steps run on the calling thread, posting dialogs to the thread manager's
 * handler and blocking on SignalLatch objects until a dialog callback releases them. The mode
 * should be set before the queries are used, since mode 1 switches them from the caller's type
 * bits to the stored permission.
 */
package com.ralderia.module.connectpdf.cpdfdrm;

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AppResult;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.task.SignalLatch;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.DeviceInfo;
import com.ralderia.app.util.HttpRequestUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.ViewTool;
import com.ralderia.module.external.ExternalModule;
import com.ralderia.module.connectpdf.BrowserJsBridge;
import com.ralderia.module.connectpdf.CTP_ToolHandler;
import com.ralderia.module.connectpdf.ConnectPdfConfig;
import com.ralderia.module.connectpdf.ConnectPdfHelper;
import com.ralderia.module.connectpdf.ServiceConfig;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.dialog.base.RateDialog;
import com.readdle.PDFExpert5.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements ViewTool so the reader can consult it; in online mode every query ignores its type
 * argument and tests drm.permission instead.
 */
public class CpdfDrmHandler implements ViewTool {
    /**
     * Per-document rights state shared by all methods: prepareDocument and its fetch helpers fill
     * it, registerDocument and setDocumentMode overwrite parts of it, and the permission queries
     * read it.
     */
    private DrmInfo drm;
    /**
     * Created on first use and reused as the overlay shown while the revoked and duration dialogs
     * are open.
     */
    private View maskView;
    /**
     * Reader module captured once at construction; the share-review checks read its current
     * document on every call.
     */
    private ReaderCore reader;

    public CpdfDrmHandler() {
        this.reader = AppCore.getInstance().getReadModule();
        this.drm = new DrmInfo();
    }

    public int getFlags() {
        return 512;
    }

    @Override
    public String getName() {
        return "CPDFDrm";
    }

    @Override
    public boolean canHandle(int type) {
        // The type is ignored: only the document owner is handled, and a null owner email, as left
        // by a failed owner lookup, never matches.
        if (this.isCurrentUser(this.drm.ownerEmail)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isAllowed(int type) {
        // Owner first; then in online mode (mode 1) bit 2048 of the stored permission decides,
        // otherwise bit 2048 of the caller's type. For example, permission 2048 gives true online,
        // while a type without 2048 gives false in other modes.
        if (this.isCurrentUser(this.drm.ownerEmail)) {
            return true;
        }
        if (this.drm.mode == 1) {
            if ((this.drm.permission & 2048) != 0) {
                return true;
            }
            return false;
        }
        if ((type & 2048) != 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isEnabledFor(int type) {
        if (this.isCurrentUser(this.drm.ownerEmail)) {
            return true;
        }
        if (this.drm.mode == 1) {
            // Bits 4096 and 2048 together, or bit 4 alone, enable: permission 6144 (4096 + 2048)
            // gives true, 4096 alone gives false, and 4 alone gives true.
            if (((this.drm.permission & 4096) != 0 && (this.drm.permission & 2048) != 0) || (this.drm.permission & 4) != 0) {
                return true;
            }
            return false;
        }
        // Same rule applied to the caller's type when not in online mode.
        if (((type & 4096) != 0 && (type & 2048) != 0) || (type & 4) != 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isVisibleFor(int type) {
        if (this.isCurrentUser(this.drm.ownerEmail)) {
            return true;
        }
        if (this.drm.mode == 1) {
            // Visibility depends only on bit 16, from the stored permission online or from the
            // type otherwise.
            if ((this.drm.permission & 16) != 0) {
                return true;
            }
            return false;
        }
        if ((type & 16) != 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isSelectedFor(int type) {
        if (this.isCurrentUser(this.drm.ownerEmail)) {
            return true;
        }
        if (this.drm.mode == 1) {
            // Selection depends only on bit 512.
            if ((this.drm.permission & 512) != 0) {
                return true;
            }
            return false;
        }
        if ((type & 512) != 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isActiveFor(int type) {
        // Share-review documents are reported inactive before any owner or permission check, so
        // even the owner gets false here.
        if (this.reader.getReaderView().getDocument().isShareReviewFile()) {
            return false;
        }
        if (this.isCurrentUser(this.drm.ownerEmail)) {
            return true;
        }
        if (this.drm.mode == 1) {
            // Active when either bit 1024 or bit 8 is present: permission 8 or 1024 gives true,
            // while 16, which has neither bit, gives false.
            if ((this.drm.permission & 1024) == 0 && (this.drm.permission & 8) == 0) {
                return false;
            }
            return true;
        }
        if ((type & 1024) == 0 && (type & 8) == 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isLockedFor(int type) {
        // Share-review documents are never locked, even for the owner.
        if (this.reader.getReaderView().getDocument().isShareReviewFile()) {
            return false;
        }
        if (this.isCurrentUser(this.drm.ownerEmail)) {
            return true;
        }
        if (this.drm.mode == 1) {
            // Locking depends only on bit 256.
            if ((this.drm.permission & 256) != 0) {
                return true;
            }
            return false;
        }
        if ((type & 256) != 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isPendingFor(int type) {
        if (this.isCurrentUser(this.drm.ownerEmail)) {
            return true;
        }
        if (this.drm.mode == 1) {
            // Pending depends only on bit 32.
            if ((this.drm.permission & 32) != 0) {
                return true;
            }
            return false;
        }
        if ((type & 32) != 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isSupportedFor(int type) {
        // Share-review documents are reported unsupported before the owner check.
        if (this.reader.getReaderView().getDocument().isShareReviewFile()) {
            return false;
        }
        if (this.isCurrentUser(this.drm.ownerEmail)) {
            return true;
        }
        if (this.drm.mode == 1) {
            // Bit 8 alone makes this true, and the same bit also makes isActiveFor true.
            if ((this.drm.permission & 8) != 0) {
                return true;
            }
            return false;
        }
        if ((type & 8) != 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isCheckedFor(int type) {
        // Share-review returns false at once; otherwise the three queries are tried in order and
        // the first true wins. The owner already makes pending true, so the later two are only
        // reached for other users.
        if (this.reader.getReaderView().getDocument().isShareReviewFile()) {
            return false;
        }
        if (this.isPendingFor(type)) {
            return true;
        }
        if (this.isLockedFor(type)) {
            return true;
        }
        if (this.isSupportedFor(type)) {
            return true;
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public boolean isReady() {
        // Always reports not ready.
        return false;
    }

    @Override
    public void runTask(TaggedResultListener<Void, Void, Void> taggedResultListener) {
    }

    // Dispatches a DRM event code to its handler; unknown codes return 1.
    @Override
    public int handleEvent(int event, AppParams input, AppParams output) {
        switch (event) {
            case 100: {
                return this.setDocumentMode(input, output);
            }
            case 7: {
                return this.checkOfflineExpiry(input, output);
            }
            case 6: {
                return this.getDeviceInfo(input, output);
            }
            case 5: {
                return this.promptPassword(input, output);
            }
            case 4: {
                return this.requestAccountLogin(input, output);
            }
            case 3: {
                // Code 3 is the opening path: it fills drm and hands back the content key,
                // permission and owner flag.
                return this.prepareDocument(input, output);
            }
            case 2: {
                return this.registerDocument(input, output);
            }
            case 1: {
                return this.loadWrapper(input, output);
            }
        }
        return 1;
    }

    /**
     * Online mode shows the access page in a full-screen web dialog; any other mode opens the
     * external module instead.
     */
    public void showDrmView() {
        if (this.isOnlineMode()) {
            this.showAccessWebView();
        } else {
            this.openExternalModule();
        }
    }

    private void showAccessWebView() {
        // Full-screen dialog that cannot be cancelled with back or outside taps; the dialog itself
        // is passed to the script bridge below.
        final BaseSelectView dialog = new BaseSelectView(this.reader.getHost().getActivity(), R.style.rd_dialog_fullscreen_style, false);
        dialog.init();
        dialog.setTitleStyle(1);
        dialog.setTitle(AppCore.getInstance().getAppContext().getResources().getString(R.string.connected_pdf_menu_view_permission));
        dialog.setCancelable(false);
        dialog.setGravity(0);
        LinearLayout view = (LinearLayout) View.inflate(this.reader.getHost().getActivity(), R.layout._50000_connectedpdf_access_tracking_webview, null);
        final WebView webView = (WebView) view.findViewById(R.id.access_tracking_webview);
        webView.requestFocus();
        // An empty WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient() {
        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        if (!AppUtil.isEmpty(ConnectPdfConfig.getUserAgent())) {
            webView.getSettings().setUserAgentString(ConnectPdfConfig.getUserAgent());
        }
        AppUtil.disableZoomControls(webView);
        // Pages reach BrowserJsBridge through the global name external, which needs the JavaScript
        // setting enabled above.
        webView.addJavascriptInterface(new BrowserJsBridge(dialog), "external");
        dialog.setContentView(view);
        String webUrl = "";
        // The owner gets the access-control page and everyone else the access-view page; both take
        // the document id and the current access token, followed by the shared query parameters.
        webUrl = this.isCurrentUser(this.drm.ownerEmail) ? ServiceConfig.getInstance().getUrl("fcp_access_control") + "?docId=" + this.drm.docId + "&access-token=" : ServiceConfig.getInstance().getUrl("fcp_access_view") + "?docId=" + this.drm.docId + "&access-token=";
        String accessToken = ZalteroAccountModule.getInstance().getAccessToken();
        webUrl = webUrl + accessToken;
        webUrl = webUrl + "&" + ConnectPdfConfig.getQueryParams();
        webView.loadUrl(webUrl);
        // The access token is masked before logging.
        AppLog.debug("ACL", "ACL web :" + webUrl.replace("access-token=" + accessToken, "access-token=***"));
        dialog.setOnDismissListener(new RateDialog.DialogDismissListener() {

            @Override
            public void onDismiss() {
                // The WebView is destroyed on dismiss because a new one is inflated each time the
                // page is shown.
                webView.destroy();
            }
        });
        dialog.show();
    }

    private void openExternalModule() {
        ExternalModule externalModule = new ExternalModule();
        externalModule.openModule();
    }

    /**
     * Makes sure an access token exists before the network calls. Input key 1 is the
     * enforced-tracking flag, stored in drm for fetchPermissions. With a token already present it
     * returns 0 at once; otherwise it posts a sign-in flow and waits for it.
     */
    int requestAccountLogin(final AppParams input, final AppParams output) {
        int retValue = 0;
        // The cast unboxes directly, so key 1 must hold a non-null Boolean.
        this.drm.enforceTracking = (Boolean) input.getValue(1);
        if (AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())) {
            final AppResult appResult = new AppResult();
            final SignalLatch latch = new SignalLatch();
            AppCore.getInstance().getThreadManager().getHandler().post(new Runnable() {

                @Override
                public void run() {
                    // With enforced tracking the user first sees an explanation with a sign-in
                    // button; without it the login dialog opens directly.
                    if (CpdfDrmHandler.this.drm.enforceTracking) {
                        final CommonDialog dialog = new CommonDialog(AppCore.getInstance().getReadModule().getHost().getActivity());
                        // The input field is hidden (8 is View.GONE) because this dialog only
                        // explains and offers sign-in.
                        dialog.getInputView().setVisibility(8);
                        dialog.setTitle(AppCore.getInstance().getReadModule().getHost().getActivity().getString(R.string.cpdf_drm_enforced_tracking_title));
                        dialog.getMessageView().setText(AppCore.getInstance().getReadModule().getHost().getActivity().getString(R.string.cpdf_drm_enforced_tracking_prompt));
                        dialog.getPositiveButton().setText(AppResource.getAppStringRes("cloud_foxitcloud_signin", R.string.cloud_foxitcloud_signin));
                        dialog.getDialog().setCanceledOnTouchOutside(false);
                        dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                appResult.mResult = false;
                                latch.release();
                            }
                        });
                        dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Ignores a rapid second tap so two login dialogs are not opened.
                                if (AppUtil.isRepeatedClick()) {
                                    return;
                                }
                                // The explanation is closed before login opens; the latch stays
                                // held until the login result arrives.
                                dialog.dismiss();
                                ZalteroAccountModule.getInstance().showLoginDialog(AppCore.getInstance().getReadModule().getHost().getActivity(), new TaggedResultAdapter() {

                                    @Override
                                    public void onResult(boolean result, Object tag1, Object tag2, Object tag3) {
                                        onLoginResult(result, (Void) tag1, (Void) tag2, (Void) tag3);
                                    }

                                    public void onLoginResult(boolean result, Void tag1, Void tag2, Void tag3) {
                                        appResult.mResult = result;
                                        latch.release();
                                    }
                                });
                            }
                        });
                        dialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Back (key code 4) counts as declining; returning false lets the
                                // dialog still handle the key as usual.
                                if (keyCode == 4) {
                                    appResult.mResult = false;
                                    latch.release();
                                }
                                return false;
                            }
                        });
                        dialog.show();
                    } else {
                        ZalteroAccountModule.getInstance().showLoginDialog(AppCore.getInstance().getReadModule().getHost().getActivity(), new TaggedResultAdapter() {

                            @Override
                            public void onResult(boolean result, Object tag1, Object tag2, Object tag3) {
                                onLoginResult(result, (Void) tag1, (Void) tag2, (Void) tag3);
                            }

                            public void onLoginResult(boolean result, Void tag1, Void tag2, Void tag3) {
                                appResult.mResult = result;
                                latch.release();
                            }
                        });
                    }
                }
            });
            // Blocks the calling thread until one of the callbacks above releases the latch.
            latch.await();
            // The return value is decided by reading the token again: a successful login that
            // stored a token gives 0, while cancel, back or a failed login gives 1.
            if (AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())) {
                retValue = 1;
            }
        }
        return retValue;
    }

    /**
     * Input key 1 is the document id. It fetches the content key and then the owner, and then
     * either grants the owner everything or fetches the access list and checks revocation, key
     * presence and the online deadline. Every refusal shows a toast or dialog and returns 105;
     * success writes the content key to output key 1, the permission to key 2 and the owner flag
     * to key 3, then returns 0.
     */
    private int prepareDocument(AppParams input, AppParams output) {
        int retValue = 0;
        this.drm.docId = (String) input.getValue(1);
        // The key is fetched before the owner is known; a failure shows a connection error and
        // stops.
        retValue = this.fetchContentKey();
        if (retValue != 0) {
            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("cpdf_internet_connection_err", R.string.cpdf_internet_connection_err));
            return 105;
        }
        // The owner lookup fills ownerEmail and ownerName, which choose the branch below; on
        // failure they are null.
        retValue = this.fetchOwnerInfo();
        if (retValue != 0) {
            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("cpdf_internet_connection_err", R.string.cpdf_internet_connection_err));
            return 105;
        }
        if (this.isCurrentUser(this.drm.ownerEmail)) {
            // The owner gets every permission bit.
            this.drm.permission = 268435455;
            // An owner without a content key gets 1 with no message, unlike the 105 refusals.
            if (AppUtil.isEmpty(this.drm.contentKey)) {
                return 1;
            }
        } else {
            retValue = this.fetchPermissions();
            // Codes 104 and 105 from fetchPermissions are let past this connection check and
            // handled below or by the key check; any other nonzero code is shown as a connection
            // error.
            if (retValue != 0 && retValue != 104 && retValue != 105) {
                AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("cpdf_internet_connection_err", R.string.cpdf_internet_connection_err));
                return 105;
            }
            if (retValue == 104) {
                // The owner is shown as name(email) when a name exists, else just the email, and
                // this thread waits until the dialog flow releases the latch.
                final SignalLatch latch = new SignalLatch();
                if (!AppUtil.isEmpty(this.drm.ownerName)) {
                    this.showRevokedDialog(this.drm.ownerName + "(" + this.drm.ownerEmail + ")", latch);
                } else {
                    this.showRevokedDialog(this.drm.ownerEmail, latch);
                }
                latch.await();
                return 105;
            }
            // Without a content key the user is offered the permission request dialog, and opening
            // stops once it releases the latch.
            if (AppUtil.isEmpty(this.drm.contentKey)) {
                final SignalLatch latch = new SignalLatch();
                this.showAccountInfo(latch);
                latch.await();
                return 105;
            }
            // An empty onlineDuration means no deadline; otherwise the server's clock, not the
            // device's, is compared with it, and a missing server time stops the opening.
            if (!AppUtil.isEmpty(this.drm.onlineDuration)) {
                String dateNow = ConnectPdfHelper.fetchServerTime();
                if (AppUtil.isEmpty(dateNow)) {
                    AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("connected_pdf_drm_online_no_network_err", R.string.connected_pdf_drm_online_no_network_err));
                    return 105;
                }
                int result = 0;
                // A date without a time part counts until the end of that day.
                if (this.drm.onlineDuration.split(" ").length == 1) {
                    result = AppUtil.compareUtcDateStrings(dateNow, this.drm.onlineDuration + " 23:59:59");
                } else {
                    result = AppUtil.compareUtcDateStrings(dateNow, this.drm.onlineDuration);
                }
                // A comparison result of 1 is treated as the deadline having passed.
                if (result == 1) {
                    final SignalLatch latch = new SignalLatch();
                    this.showOnlineDurationOver(this.drm.ownerEmail, latch);
                    latch.await();
                    return 105;
                }
            }
        }
        output.setValue(1, this.drm.contentKey);
        output.setValue(2, this.drm.permission);
        output.setValue(3, this.isCurrentUser(this.drm.ownerEmail));
        return 0;
    }

    /**
     * Puts the packaged wrapper bytes in output key 1 even when they are null, and returns 1 when
     * they could not be read.
     */
    private int loadWrapper(AppParams input, AppParams output) {
        byte[] wrapperBytes = this.readWrapperBytes();
        output.setValue(1, wrapperBytes);
        if (wrapperBytes != null) {
            return 0;
        }
        return 1;
    }

    /**
     * Input keys 1 and 2 are the document id and content key, stored in drm before anything can
     * fail. It needs the ConnectPdfTool tool and its app id, then posts all three as JSON; any
     * non-empty response counts as success.
     */
    private int registerDocument(AppParams input, AppParams output) {
        int retValue = 0;
        String cDocID = (String) input.getValue(1);
        String contentKey = (String) input.getValue(2);
        this.drm.docId = cDocID;
        this.drm.contentKey = contentKey;
        CTP_ToolHandler tempTool = (CTP_ToolHandler) AppCore.getInstance().getReadModule().getToolManager().findTool("ConnectPdfTool");
        // A missing tool or a null app id ends with 1 before any request is made.
        if (tempTool == null) {
            retValue = 1;
            return retValue;
        }
        String cAppID = tempTool.getCpdfAppId();
        if (cAppID == null) {
            retValue = 1;
            return retValue;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("cDocID", cDocID);
            json.put("cAppID", cAppID);
            json.put("contentKey", contentKey);
            String accessToken = ZalteroAccountModule.getInstance().getAccessToken();
            String urlStr = "";
            // The token travels in the URL query while the JSON body carries the ids and the key.
            urlStr = ServiceConfig.getInstance().getUrl("fcp_documents_drm") + "?access-token=" + accessToken;
            String response = HttpRequestUtil.post("fcp_documents_drm", urlStr, json.toString(), null);
            if (AppUtil.isEmpty(response)) {
                retValue = 1;
            }
        }
        catch (Exception e2) {
            LogUtil.log("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01" + this.getClass() + e2.getMessage());
            e2.printStackTrace();
            return 1;
        }
        return retValue;
    }

    /**
     * Shows a password dialog on the handler thread and blocks until it closes. Output key 1
     * receives the typed text on OK and an empty string on cancel or back; the return value is
     * always 0, so callers tell cancel from input only by the empty string.
     */
    private int promptPassword(AppParams input, final AppParams output) {
        int retValue = 0;
        final SignalLatch latch = new SignalLatch();
        AppCore.getInstance().getThreadManager().getHandler().post(new Runnable() {

            @Override
            public void run() {
                final CommonDialog dialog = new CommonDialog(AppCore.getInstance().getReadModule().getHost().getActivity());
                dialog.setTitle(AppResource.getAppStringRes("rv_password_dialog_title", R.string.rv_password_dialog_title));
                dialog.getDialog().setCanceledOnTouchOutside(false);
                dialog.getMessageView().setText(AppResource.getAppStringRes("connected_pdf_please_enter_a_password", R.string.connected_pdf_please_enter_a_password));
                // 129 is TYPE_CLASS_TEXT (1) plus TYPE_TEXT_VARIATION_PASSWORD (128), so typed
                // characters are masked.
                dialog.getInputView().setInputType(129);
                dialog.getPositiveButton().setEnabled(false);
                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        output.setValue(1, dialog.getInputView().getText().toString());
                        dialog.dismiss();
                        latch.release();
                    }
                });
                dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        output.setValue(1, "");
                        dialog.dismiss();
                        latch.release();
                    }
                });
                dialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == 4) {
                            output.setValue(1, "");
                            if (latch != null) {
                                latch.release();
                            }
                        }
                        return false;
                    }
                });
                // Focus and the keyboard request come before show(); the delay in showKeyboard
                // lets the dialog appear first.
                dialog.getInputView().requestFocus();
                CpdfDrmHandler.this.showKeyboard(dialog.getInputView());
                dialog.show();
            }
        });
        latch.await();
        return retValue;
    }

    /**
     * Requests the soft keyboard for the field after 100 ms on a Timer thread, leaving time for
     * the dialog shown right after this call to reach the screen.
     */
    private void showKeyboard(final EditText editText) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask(){

            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager)editText.getContext().getSystemService("input_method");
                inputManager.showSoftInput(editText, 0);
            }
        }, 100L);
    }

    /**
     * Builds one semicolon-terminated key:value string, in the shape
     * deviceName:N;deviceModel:M;mac:X;os:Android; with values from DeviceInfo, puts it in output
     * key 1 and always returns 0.
     */
    private int getDeviceInfo(AppParams input, AppParams output) {
        int errCode = 0;
        String macAddress = DeviceInfo.getMacAddress(AppCore.getInstance().getReadModule().getHost().getActivity());
        String deviceName = DeviceInfo.getDeviceName();
        String deviceModel = DeviceInfo.getDeviceModel();
        String osType = "Android";
        String extralInfo = "deviceName:" + deviceName + ";deviceModel:" + deviceModel + ";mac:" + macAddress + ";os:" + osType + ";";
        output.setValue(1, extralInfo);
        return errCode;
    }

    /**
     * Input key 1 is a time string with T between date and time, key 2 a number of days; the
     * deadline is that time plus those days. Output key 1 becomes true, with a toast, when the
     * current UTC time is at or past the deadline or when the time cannot be parsed. The return
     * value is always 0.
     */
    private int checkOfflineExpiry(AppParams input, AppParams output) {
        int errCode = 0;
        String expiredTimeInput = (String) input.getValue(1);
        int offlineDuration = (Integer) input.getValue(2);
        String date = expiredTimeInput.split("T")[0];
        // Without a T part the time defaults to the end of the day.
        String expiredTime = "23:59:59";
        // Missing minutes or seconds are filled up to the end of the hour or minute.
        if (expiredTimeInput.split("T").length >= 2) {
            expiredTime = expiredTimeInput.split("T")[1];
            // A time of 10 becomes 10:59:59 and 10:30 becomes 10:30:59, while a full hh:mm:ss is
            // kept; case 2 is the last case, so it ends without a break.
            switch (expiredTime.split(":").length) {
                case 1: {
                    expiredTime = expiredTime + ":59:59";
                    break;
                }
                case 2: {
                    expiredTime = expiredTime + ":59";
                }
            }
        }
        expiredTime = date + " " + expiredTime;
        try {
            Date dateOne = AppUtil.getUtcDateFormat().parse(expiredTime);
            // The cast to long comes before multiplying, so large day counts do not overflow int:
            // 30 days is 2,592,000,000 ms, above Integer.MAX_VALUE. For example, 2 days adds
            // 172,800,000 ms.
            long milliseconds = dateOne.getTime() + (long)offlineDuration * 24 * 60 * 60 * 1000;
            expiredTime = AppUtil.formatTimeUtc(milliseconds);
        }
        catch (ParseException e) {
            e.printStackTrace();
            output.setValue(1, true);
            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("cpdf_drm_offline_expired", R.string.cpdf_drm_offline_expired));
            return errCode;
        }
        String tempDate = ConnectPdfHelper.getUtcTimestamp();
        int result = AppUtil.compareUtcDateStrings(tempDate, expiredTime);
        // Equal times count as expired, as well as later ones.
        if (result == 1 || result == 0) {
            output.setValue(1, true);
            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("cpdf_drm_offline_expired", R.string.cpdf_drm_offline_expired));
        } else {
            output.setValue(1, false);
        }
        return errCode;
    }

    /**
     * Input key 2 is the mode and key 1 the document id; in online mode (1) the stored id is left
     * unchanged.
     */
    private int setDocumentMode(AppParams input, AppParams output) {
        int errCode = 0;
        int mode = (Integer) input.getValue(2);
        this.drm.mode = mode;
        if (this.drm.mode != 1) {
            this.drm.docId = (String) input.getValue(1);
        }
        return errCode;
    }

    /**
     * GETs the document key record with the id and token in the query and stores the contentKey of
     * the first data element. It returns 1 for a null id, an empty response, a nonzero ret or any
     * parse error such as an empty data array, and drm.contentKey keeps its old value in those
     * cases.
     */
    private int fetchContentKey() {
        if (this.drm.docId == null) {
            return 1;
        }
        try {
            String cDocID = this.drm.docId;
            String accessToken = ZalteroAccountModule.getInstance().getAccessToken();
            String postBodyUrl = "?cDocID=" + cDocID + "&access-token=" + accessToken;
            String urlStr = ServiceConfig.getInstance().getUrl("fcp_documents_drm", true) + postBodyUrl;
            String response = HttpRequestUtil.get("fcp_documents_drm", urlStr, null);
            if (AppUtil.isEmpty(response)) {
                return 1;
            }
            JSONTokener jsonTokener = new JSONTokener(response);
            JSONObject json = (JSONObject)jsonTokener.nextValue();
            if (json.getInt("ret") != 0) {
                return 1;
            }
            JSONArray data = json.getJSONArray("data");
            this.drm.contentKey = data.getJSONObject(0).getString("contentKey");
        }
        catch (Exception e2) {
            LogUtil.log("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01" + this.getClass() + e2.getMessage());
            e2.printStackTrace();
            return 1;
        }
        return 0;
    }

    /**
     * Two chained lookups: the document record gives the owner's cUserID, and the user record for
     * that id gives the email and display name. Each failed response clears both owner fields
     * before returning 1, so isCurrentUser then returns false.
     */
    private int fetchOwnerInfo() {
        if (this.drm.docId == null) {
            return 1;
        }
        try {
            String postBodyUrl;
            String urlStr;
            String cDocID = this.drm.docId;
            String accessToken = ZalteroAccountModule.getInstance().getAccessToken();
            String cUserID = "";
            postBodyUrl = "?cDocID=" + cDocID + "&access-token=" + accessToken;
            urlStr = ServiceConfig.getInstance().getUrl("fcp_documents") + postBodyUrl;
            String response = HttpRequestUtil.get("fcp_documents", urlStr, null);
            if (AppUtil.isEmpty(response)) {
                this.drm.ownerEmail = null;
                this.drm.ownerName = null;
                return 1;
            }
            JSONTokener jsonTokener = new JSONTokener(response);
            JSONObject json = (JSONObject)jsonTokener.nextValue();
            if (json.getInt("ret") != 0) {
                this.drm.ownerEmail = null;
                this.drm.ownerName = null;
                return 1;
            }
            JSONArray data = json.getJSONArray("data");
            cUserID = data.getJSONObject(0).getString("cUserID");
            accessToken = ZalteroAccountModule.getInstance().getAccessToken();
            postBodyUrl = "?cUserID=" + cUserID + "&access-token=" + accessToken;
            urlStr = ServiceConfig.getInstance().getUrl("fcp_users") + postBodyUrl;
            response = HttpRequestUtil.get("fcp_users", urlStr, null);
            if (AppUtil.isEmpty(response)) {
                this.drm.ownerEmail = null;
                this.drm.ownerName = null;
                return 1;
            }
            jsonTokener = new JSONTokener(response);
            JSONObject json_info = (JSONObject)jsonTokener.nextValue();
            if (json_info.getInt("ret") != 0) {
                this.drm.ownerEmail = null;
                this.drm.ownerName = null;
                return 1;
            }
            data = json_info.getJSONArray("data");
            this.drm.ownerEmail = data.getJSONObject(0).getString("userEmail");
            // The name is firstname and lastname joined by a space, else lastname alone, else
            // fullname; JSON nulls are not Strings and are skipped. For example firstname A with a
            // null lastname gives A, and both present give A B. A missing key makes get throw,
            // which ends in the catch with 1.
            this.drm.ownerName = "";
            if (data.getJSONObject(0).get("firstname") instanceof String) {
                this.drm.ownerName = data.getJSONObject(0).getString("firstname");
                if (data.getJSONObject(0).get("lastname") instanceof String) {
                    this.drm.ownerName = this.drm.ownerName + " " + data.getJSONObject(0).getString("lastname");
                }
            } else if (data.getJSONObject(0).get("lastname") instanceof String) {
                this.drm.ownerName = data.getJSONObject(0).getString("lastname");
            } else if (data.getJSONObject(0).get("fullname") instanceof String) {
                this.drm.ownerName = data.getJSONObject(0).getString("fullname");
            }
            // Trimming drops the trailing space left by an empty lastname, so A with lastname ""
            // becomes A.
            if (!AppUtil.isEmpty(this.drm.ownerName)) {
                this.drm.ownerName = this.drm.ownerName.trim();
            }
            return 0;
        }
        catch (Exception e2) {
            LogUtil.log("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01" + this.getClass() + e2.getMessage());
            e2.printStackTrace();
            return 1;
        }
    }

    /**
     * Reads the access list entry for this document and the current token. It returns 0 after
     * storing the first entry's permission, offline, offlineDuration, multipleDevice and
     * onlineDuration; 104 when that entry is revoked, with the fields still stored; 105 for an
     * empty list without enforced tracking; and 1 for any other ret or an exception.
     */
    private int fetchPermissions() {
        if (this.drm.docId == null) {
            return 1;
        }
        try {
            String accessToken = ZalteroAccountModule.getInstance().getAccessToken();
            String cDocID = this.drm.docId;
            String postBodyUrl = "?cDocID=" + cDocID + "&access-token=" + accessToken;
            String urlStr = ServiceConfig.getInstance().getUrl("fcp_documents_drm_acl") + postBodyUrl;
            String response = HttpRequestUtil.get("fcp_documents_drm_acl", urlStr, null);
            JSONTokener jsonTokener = new JSONTokener(response);
            JSONObject json = (JSONObject)jsonTokener.nextValue();
            int ret = json.getInt("ret");
            // ret 0 and 110002 both go on to read the data; any other value zeroes the permission.
            if (ret != 0 && ret != 110002) {
                this.drm.permission = 0;
                return 1;
            }
            JSONArray data = json.getJSONArray("data");
            if (data.length() == 0) {
                // No ACL entry: with enforced tracking everything is permitted.
                if (this.drm.enforceTracking) {
                    this.drm.permission = 268435455;
                    // Offline use and multiple devices are turned off, and the empty
                    // onlineDuration makes prepareDocument skip its deadline check.
                    this.drm.offline = 0;
                    this.drm.offlineDuration = 0;
                    this.drm.multipleDevice = 0;
                    this.drm.onlineDuration = "";
                    return 0;
                }
                // This path leaves drm.permission unchanged.
                return 105;
            }
            this.drm.permission = data.getJSONObject(0).getInt("permission");
            this.drm.offline = data.getJSONObject(0).getInt("offline");
            this.drm.offlineDuration = data.getJSONObject(0).getInt("offlineDuration");
            this.drm.multipleDevice = data.getJSONObject(0).getInt("multipleDevice");
            this.drm.onlineDuration = data.getJSONObject(0).getString("onlineDuration");
            int isRevoke = data.getJSONObject(0).getInt("isRevoke");
            if (isRevoke == 1) {
                return 104;
            }
            return 0;
        }
        catch (Exception e2) {
            LogUtil.log("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01" + this.getClass() + e2.getMessage());
            e2.printStackTrace();
            return 1;
        }
    }

    /**
     * Copies the asset cpdf_wrapper into memory in 8192-byte chunks and returns the whole array;
     * any failure to open or read yields null after logging. The finally block closes both streams
     * whether the loop completes or throws.
     */
    private byte[] readWrapperBytes() {
        try {
            ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
            InputStream readStream = AppCore.getInstance().getAppContext().getAssets().open("cpdf_wrapper");
            try {
                byte[] buf = new byte[8192];
                int size = 0;
                while ((size = readStream.read(buf)) != -1) {
                    bufOut.write(buf, 0, size);
                }
                bufOut.flush();
                byte[] byArray = bufOut.toByteArray();
                return byArray;
            }
            finally {
                readStream.close();
                bufOut.close();
            }
        }
        catch (Exception e2) {
            LogUtil.log("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01" + this.getClass() + e2.getMessage());
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Posts a single-button revocation notice over the mask view. With a latch, OK passes that
     * latch on to showAccountInfo so the waiting caller stays blocked through the permission
     * request, and back releases it at once; without a latch the current document is closed
     * instead.
     */
    private void showRevokedDialog(final String username, final SignalLatch latch) {
        AppCore.getInstance().getThreadManager().getHandler().post(new Runnable() {

            @Override
            public void run() {
                final CommonDialog dialog = new CommonDialog(AppCore.getInstance().getReadModule().getHost().getActivity());
                dialog.getInputView().setVisibility(8);
                dialog.setTitle(AppResource.getAppStringRes("cpdf_drm_revoked_title", R.string.cpdf_drm_revoked_title));
                // The placeholder xxx in the message text is replaced by the name passed in.
                String msg = AppResource.getAppStringRes("cpdf_drm_revoked_text", R.string.cpdf_drm_revoked_text).replace("xxx", username);
                dialog.getMessageView().setText(msg);
                dialog.getNegativeButton().setVisibility(8);
                dialog.getDialog().setCanceledOnTouchOutside(false);
                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (latch != null) {
                            CpdfDrmHandler.this.showAccountInfo(latch);
                        } else {
                            AppCore.getInstance().getReadModule().closeDocument(AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileId());
                        }
                        // Dismissing fires the dismiss listener, which removes the mask.
                        dialog.dismiss();
                    }
                });
                dialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == 4) {
                            if (latch != null) {
                                latch.release();
                            } else {
                                AppCore.getInstance().getReadModule().closeDocument(AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileId(), true);
                            }
                            return false;
                        }
                        return false;
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        CpdfDrmHandler.this.hideMask();
                    }
                });
                // The mask goes up before the dialog is shown and comes down on every dismiss.
                CpdfDrmHandler.this.showMask();
                dialog.show();
            }
        });
    }

    /**
     * Same latch and close handling as showRevokedDialog, showing the online-duration-over message
     * instead.
     */
    private void showOnlineDurationOver(String username, final SignalLatch latch) {
        AppCore.getInstance().getThreadManager().getHandler().post(new Runnable() {

            @Override
            public void run() {
                final CommonDialog dialog = new CommonDialog(AppCore.getInstance().getReadModule().getHost().getActivity());
                dialog.getInputView().setVisibility(8);
                dialog.setTitle(AppResource.getAppStringRes("cpdf_drm_revoked_title", R.string.cpdf_drm_revoked_title));
                String msg = AppResource.getAppStringRes("cpdf_drm_revoked_text", R.string.cpdf_drm_online_duration_over_text);
                dialog.getMessageView().setText(msg);
                dialog.getNegativeButton().setVisibility(8);
                dialog.getDialog().setCanceledOnTouchOutside(false);
                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (latch != null) {
                            CpdfDrmHandler.this.showAccountInfo(latch);
                        } else {
                            AppCore.getInstance().getReadModule().closeDocument(AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileId());
                        }
                        dialog.dismiss();
                    }
                });
                dialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == 4) {
                            if (latch != null) {
                                latch.release();
                            } else {
                                AppCore.getInstance().getReadModule().closeDocument(AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileId());
                            }
                            return false;
                        }
                        return false;
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        CpdfDrmHandler.this.hideMask();
                    }
                });
                CpdfDrmHandler.this.showMask();
                dialog.show();
            }
        });
    }

    /**
     * Opens RequestPermissionDialog on the handler thread with a query of the document id and
     * access token; the latch is handed on, so a caller blocked in prepareDocument waits until
     * that dialog releases it.
     */
    private void showAccountInfo(final SignalLatch latch) {
        AppCore.getInstance().getThreadManager().getHandler().post(new Runnable() {

            @Override
            public void run() {
                ZalteroAccountModule connectModule = ZalteroAccountModule.getInstance();
                StringBuffer postBody = new StringBuffer("?docId=").append(CpdfDrmHandler.this.drm.docId).append("&access-token=").append(connectModule.getAccessToken());
                RequestPermissionDialog dialog = new RequestPermissionDialog(AppCore.getInstance().getReadModule().getHost().getActivity(), postBody.toString(), CpdfDrmHandler.this.drm.docId, latch);
                dialog.show();
            }
        });
    }

    /**
     * Adds a full-size overlay as child 1 of the host's root layout; -1 is MATCH_PARENT. Because
     * the view is reused, it is first detached from any old parent, since Android throws when a
     * view that already has a parent is added again.
     */
    private void showMask() {
        if (this.maskView == null) {
            this.maskView = new View(AppCore.getInstance().getAppContext());
            this.maskView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            this.maskView.setBackgroundColor(Color.parseColor("#888f95"));
        }
        if (this.maskView.getParent() != null) {
            ((ViewGroup)this.maskView.getParent()).removeView(this.maskView);
        }
        AppCore.getInstance().getReadModule().getHost().getRootLayout().addView(this.maskView, 1, new ViewGroup.LayoutParams(-1, -1));
    }

    /**
     * Has no effect when the mask was never created or is already detached, so a second dismiss
     * does nothing.
     */
    private void hideMask() {
        if (this.maskView != null && this.maskView.getParent() != null) {
            ((ViewGroup)this.maskView.getParent()).removeView(this.maskView);
        }
    }

    /**
     * Exact, case-sensitive match against the signed-in account email; null never matches, which
     * makes every owner check false after a failed owner lookup.
     */
    private boolean isCurrentUser(String username) {
        if (username == null) {
            return false;
        }
        if (username.equals(ZalteroAccountModule.getInstance().getUserEmail())) {
            return true;
        }
        return false;
    }

    /**
     * The owner can always open offline; others only when the access list set offline to 1.
     */
    public boolean canOpenOffline() {
        if (this.drm == null) {
            return false;
        }
        if (this.isCurrentUser(this.drm.ownerEmail)) {
            return true;
        }
        return this.drm.offline == 1;
    }

    /**
     * The owner gets the fixed value 9999; others get the offlineDuration stored from the access
     * list.
     */
    public int getOfflineDuration() {
        if (this.drm == null) {
            return 0;
        }
        if (this.isCurrentUser(this.drm.ownerEmail)) {
            return 9999;
        }
        return this.drm.offlineDuration;
    }

    /**
     * Mode 1 is the online mode used by all the permission queries; a null drm counts as online.
     */
    public boolean isOnlineMode() {
        if (this.drm == null) {
            return true;
        }
        return this.drm.mode == 1;
    }

    /**
     * Returns the flag stored by requestAccountLogin, which fetchPermissions also uses for an
     * empty access list.
     */
    public boolean isTrackingEnforced() {
        if (this.drm == null) {
            return false;
        }
        return this.drm.enforceTracking;
    }

    /**
     * Sets the mode without touching docId, unlike setDocumentMode.
     */
    public void setMode(int mode) {
        if (this.drm == null) {
            return;
        }
        this.drm.mode = mode;
    }
}
