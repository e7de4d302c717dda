/*
 * Connects the reader to the connected-PDF service. It answers native queries for the client app
 * id, stores document and version ids, uploads or registers versions over HTTP, and opens web
 * dialogs for the document homepage, a tutorial and a message center. The annotation, document and
 * file listeners turn reader events into CpdfLog records queued on taskService. Those records go
 * out only when setTaskService has supplied a service and both cpdfDocId and cpdfVersionId are
 * set. The open callback and version registration set those ids, and closing the first page range
 * clears them. WebView file-chooser callbacks are parked in fields until getResultHandler's
 * listener receives the matching activity result (request code 19000).
 */
package com.ralderia.module.connectpdf;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralderia.annot.formfiller.FF_Annot;
import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.event.AbstractDocumentListener;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.AnnotListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DefaultAnnotListener;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.event.DocumentListener;
import com.ralderia.app.event.ParamUtils;
import com.ralderia.app.event.StringListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.logger.FileLogger;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.HttpRequestUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.TextBuilder;
import com.ralderia.doc.DocView;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.dialog.base.RateDialog.DialogDismissListener;
import com.ralderia.view.selectfile.FileNameDialog;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.TB_BottomBar;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.TB_PhoneTopBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 该工具类用于集合所有CPDF工具的行为
 * 
 *
 */
public class CTP_ToolHandler implements Tool {
    /**
     * Start of the current page-viewing window for TurnPage logs; reset on open, on close and
     * after each page-turn log, and null means no window has started yet.
     */
    private String entryTime = null ;
    /**
     * Service that sends requests and queues logs; while it is null, every listener method returns
     * early and uploadVersion returns 1.
     */
    private CTP_TaskService taskService ;
    /**
     * Version details set through setPendingVersionRequest; when present, registerNewVersion
     * registers a new version instead of uploading, and it is cleared after most outcomes of that
     * path.
     */
    private VersionInfo pendingVersionRequest; //记录当前待注册的版本信息
    /**
     * Receives onDocumentReady after uploads, registrations and first-page-range insertion; null
     * means nobody is told.
     */
    ConnectPdfModule2.DocumentCallback resultListener = null;
    /**
     * Client info built by startTool; its appId answers native query 6 and getCpdfAppId, and
     * reportOpenDocument needs a non-null appId before it asks for document ids.
     */
    private ClientInfo cpdfDocInfo;

    /**
     * Callback handed to ConnectPdfHelper.registerClient by startTool and launchTool.
     */
    public interface ResultCallback{
        void onResult();
    }
    /**
     * Dispatches native requests by type number, writing answers into result; every branch returns
     * 0 except 7 and 8, which return the status of the method they call.
     */
    @Override
	public int handleEventFromJni(int type, AppParams params, AppParams result)
	{
        switch (type)
        {
		// Writes true plus the appId to slots 0 and 1 only when a non-empty appId is known;
		// otherwise slot 0 is false and slot 1 is left untouched.
		case 6:
                if (cpdfDocInfo != null && cpdfDocInfo.appId != null && cpdfDocInfo.appId.length() > 0) {
                    result.setValue(0, true);
                    result.setValue(1, cpdfDocInfo.appId);

                } else
                    result.setValue(0, false);
			
			return 0;
		// Params slot 1 holds the document id and slot 2 the version id; the version id is passed
		// on but saveCpdfDocId does not use it.
		case 7:
			String docId = (String) params.getValue(1);
			String versionID = (String) params.getValue(2);
            return saveCpdfDocId(docId, versionID);

		// Slots 1 to 3 carry document id, version id and title; registerNewVersion decides between
		// upload and new-version registration.
		case 8: //JNI_EVENT_SEND_VERSIONID
			String docID = (String) params.getValue(1);
			String versionId = (String) params.getValue(2);
			String title = (String) params.getValue(3);
            return registerNewVersion(docID, versionId, title);
		// Answers true in result slot 1 only when automatic conversion is on in settings, the open
		// document's descriptor page value is not 3, and the account module has a non-empty access
		// token.
		case 9:
            boolean res = false;
            // The chain reads the reader view's current document, so this case expects a document
            // to be open when it is queried.
            if(AppCore.getInstance().getSettings().isCpdfConvertAuto()
                    && AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().page != 3
                    && ZalteroAccountModule.getInstance() != null
                    && !AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())){
                res = true;
            }

            // Unlike case 6, this case writes only slot 1 and leaves slot 0 alone.
            result.setValue(1, res);
            return 0;

		}
	    return 0;
	}

    /**
     * Records the document id both in this tool, for later log records, and on the open document;
     * always returns 0.
     */
    public int saveCpdfDocId(String docId, String isValid){
        cpdfDocId = docId;
        AppCore.getInstance().getReadModule().getReaderView().getDocument().setCpdfDocId(cpdfDocId);
        return 0;
    }

	/**
	 * Builds a CpdfDocument from the open document, stamps it with the given ids and title, and
	 * hands it to taskService; returns 1 when there is no service, 0 otherwise.
	 */
	public int uploadVersion(String docId, String versionId, String title, boolean isValid){
        CpdfDocument doc = new CpdfDocument();
        // The helper fills the common upload fields first, so the docId and versionId assignments
        // below override anything it set.
        ConnectPdfHelper.fillUploadRequest(doc,reader.getReaderView().getDocument());
        doc.docId = docId;
        doc.versionId = versionId;
		//保存当前版本id用于提交日志使用
        cpdfVersionId = doc.versionId;
        AppCore.getInstance().getReadModule().getReaderView().getDocument().setCpdfVersionId(cpdfVersionId);

		// A null or empty title is normalised to an empty string, which the check below uses to
		// decide on a permission report.
		if(title != null && title.length() > 0){
			doc.title = title;
		}
		else {
			doc.title = "";
		}
        if (taskService != null) {
            // The table name, URL and JSON body all come from the CpdfDocument, and the isValid
            // flag is passed through unchanged.
            taskService.requestData(doc.getTableName(), doc.getRequestUrl(), doc.toJson(), isValid);
            // A permission report goes out only for untitled uploads; for example a null title
            // becomes "" and triggers reportDocPermission for this document id.
            if (AppUtil.isEmpty(doc.title)) {
                reportDocPermission(doc.docId);
            }
            if (resultListener != null){
                resultListener.onDocumentReady(reader.getReaderView().getDocument());
            }
            // Starts polling for the open document only after the request has been queued and the
            // listener notified.
            AppCore.getInstance().getEventManager().startDocumentPolling(reader.getReaderView().getDocument());
        } else
            return 1;

        return 0;
    }
    
	//JNI_EVENT_SEND_VERSIONID
	private int registerNewVersion(String docId, String versionId, String title){
		// The upload path passes isValid as true and ignores uploadVersion's return value, so this
		// method still returns 0 when taskService is missing.
		if(pendingVersionRequest == null)
            uploadVersion(docId, versionId, title, true);
		else {
            // The request is filled from the open document first, then given the ids from the
            // native event.
            DocumentVersionRequest request = new DocumentVersionRequest();
            ConnectPdfHelper.fillDocumentRequest(request,reader.getReaderView().getDocument());
            request.docId = docId;
            request.versionId = versionId;
            // The ids are stored on the tool and the document before the HTTP call, so they stay
            // set even if registration fails below.
            cpdfDocId = request.docId;
            cpdfVersionId = request.versionId;
            //后面需要doc的 文档id 和version id作为发送cpdf日志使用
            AppCore.getInstance().getReadModule().getReaderView().getDocument().setCpdfDocId(cpdfDocId);
            AppCore.getInstance().getReadModule().getReaderView().getDocument().setCpdfVersionId(cpdfVersionId);
			if(title != null && title.length() > 0){
                // The title argument is sent as the parent id on this path, with "" when it is
                // null or empty.
                request.parentId = title;
			}
			else {
                request.parentId = "";
			}
            
			// Creation time is the current time formatted in UTC by AppUtil.
			request.createTime = AppUtil.formatTimeUtc(System.currentTimeMillis());
            // Posts the request and reads the response body directly in this method, before
            // returning to the native caller.
            String reqBody = HttpRequestUtil.post(request.getConfigKey(), request.buildVersionsUrl(), request.toJson(), null);
			// An empty body shows a failure toast and returns 1 but leaves pendingVersionRequest
			// set, so the next native call takes this branch again.
			if(AppUtil.isEmpty(reqBody)){
                AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes(
                        "connected_pdf_register_new_version_failed",
                        R.string.connected_pdf_register_new_version_failed));
				return 1;
			}
			
			try
			{
				// The body must parse as a JSON object with an integer "ret"; a different shape
				// throws and is handled by the catch below.
				JSONTokener tokener = new JSONTokener(reqBody);
				final JSONObject root = (JSONObject) tokener.nextValue();
				// Any non-zero ret is a failure: a toast is shown, the server message is written
				// to the file log, and the pending request is dropped.
				if(root.getInt("ret") != 0){
                    AppCore.getInstance().getToast().showToast(
                            AppResource.getAppStringRes("connected_pdf_register_new_version_failed", R.string.connected_pdf_register_new_version_failed));
					String Message = root.getString("message");
					FileLogger.writeLog("CTP_Toolhandler:","JNI_EVENT_SEND_VERSIONID;root_message:"+Message);
                    pendingVersionRequest = null;
                    return 1;
				}
				
				// The pending details are passed before the field is cleared on the next line; the
				// background task keeps its own reference, so clearing the field does not affect
				// it.
				registerVersionRemote(pendingVersionRequest, request);
                pendingVersionRequest = null;
			} catch (Exception e)
			{
	    		LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
				e.printStackTrace();
                AppCore.getInstance().getToast().showToast(
                        AppResource.getAppStringRes("connected_pdf_register_new_version_failed", R.string.connected_pdf_register_new_version_failed));
                pendingVersionRequest = null;
				return 1;
			}
		}
        // Runs after both paths; on the upload path uploadVersion has already notified the
        // listener if taskService was set.
        if (resultListener != null){
            resultListener.onDocumentReady(reader.getReaderView().getDocument());
        }
		return 0;
	}

    /**
     * 上报一个pdf文档的权限
     * @param doc
     */
    private void reportDocPermission(String doc){
        // Sends nothing when the document id or taskService is null; a missing access token is
        // sent as an empty value.
        if (doc != null && taskService != null){
            String accessToken = ZalteroAccountModule.getInstance().getAccessToken();
            if (AppUtil.isEmpty(accessToken))
                accessToken = "";

            // The endpoint comes from ServiceConfig under the same key used as the table name for
            // the request below.
            String url = ServiceConfig.getInstance().getUrl("fcp_documents_appe_doc_permission");
            url = url + "?access-token=" + accessToken;
            JSONObject bodyJSONObject = new JSONObject();
            try {
            bodyJSONObject.put("cDocID",doc);
            // Preferences are turned into 1 or 0; new-version registration defaults to 1 and
            // review start to 0 when unset.
            bodyJSONObject.put("newVersion",AppCore.getInstance().getPreferences().getBoolean(
                        PreferenceSettings.prefName,"setting_cpdf_reg_new_version",true) ? 1 : 0);
            bodyJSONObject.put("review", AppCore.getInstance().getPreferences().getBoolean(
                        PreferenceSettings.prefName, "setting_cpdf_start_creview",false) ? 1 : 0);
            }catch (JSONException ex){
                ex.printStackTrace();
            }

            // Queued with false as the last argument, unlike uploadVersion which passes its
            // caller's flag.
            taskService.requestData("fcp_documents_appe_doc_permission", url, bodyJSONObject.toString(), false);
        }
    }
	
	/**
	 * Replaces cpdfDocInfo with a fresh record each time, so the previous appId is gone until
	 * verification or registration fills the new one.
	 */
	protected void startTool(ResultCallback callback) {
        cpdfDocInfo = new ClientInfo();
        cpdfDocInfo.appId=null;
        // Registration runs only when the helper does not verify credentials into the record; this
        // tool's resultListener is passed along with the caller's callback.
        if (!ConnectPdfHelper.verifyCredentials(cpdfDocInfo)){
            ConnectPdfHelper.fillClientInfo(cpdfDocInfo);
            ConnectPdfHelper.registerClient(cpdfDocInfo,callback,resultListener);
        }
	}
	
	/**
	 * Uses the tool registered under "ConnectPdfTool", the name getName returns, so the client
	 * info is kept on that instance.
	 */
	public static void launchTool(ResultCallback callback)
	{
		CTP_ToolHandler tool = (CTP_ToolHandler) AppCore.getInstance().getReadModule().getToolManager().getTool("ConnectPdfTool");
        if (tool != null) {
            tool.startTool(callback);
        } else {
            // Without a registered tool, the client info lives only in this local record and no
            // result listener is passed.
            ClientInfo info = new ClientInfo();
            info.appId=null;
            if (!ConnectPdfHelper.verifyCredentials(info)){
                ConnectPdfHelper.fillClientInfo(info);
                ConnectPdfHelper.registerClient(info,callback,null);
            }
        }
	}
	
	/**
	 * Does nothing without an access token; otherwise reports a login result with code 1 and
	 * reacts when the adapter answers.
	 */
	public void refreshAccount()
    {
        if (!AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken()))
        {
        	ZalteroAccountModule.getInstance().reportLoginResult(1, new TaggedResultAdapter(){

				// The generic override forwards to the typed overload below by casting the three
				// ids, so id1 is expected to be an Integer or null.
				@Override
				public void onResult(boolean success, Object id1, Object id2, Object id3) {
					onResult(success, (Integer) id1, (Void) id2, (Void) id3);
				}

				public void onResult(boolean success, Integer id1, Void id2, Void id3) {
					// On success the account is refreshed and, when a service exists, it is told
					// the document changed and then closed, in that order.
					if (success){
                        ZalteroAccountModule.getInstance().refreshAccount(false);
						if (taskService != null) {
							taskService.onDocChanged();
                            taskService.onDocClosed();	
						}
                    }
                    else
                    	ZalteroAccountModule.getInstance().promptLogin((TaggedResultListener) null);
				}
            });
        }
    }

	/**
	 * Stores the service and, if a document is already open, calls handleSingleDocOpen so the
	 * service catches up with a document opened before it was attached.
	 */
	public void setTaskService(CTP_TaskService taskService)
    {
        this.taskService = taskService;
        if (reader.getReaderView().getDocument() != null)
        	this.taskService.handleSingleDocOpen();
    }

    /**
     * Converts the open document through the native event path, logging in first when there is no
     * access token; the logged-in branch below repeats the same flow.
     */
    public void convertToCpdf() {
        if (AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())) {
            // The login dialog runs on the host activity, and the conversion continues only inside
            // its success callback.
            ZalteroAccountModule.getInstance().login(AppCore.getInstance().getReadModule().getHost().getActivity(), new TaggedResultAdapter() {

                @Override
                public void onResult(boolean success, Object id1, Object id2, Object id3) {
                    onResult(success, (Void) id1, (Void) id2, (Void) id3);
                }

                public void onResult(boolean success, Void id1, Void id2, Void id3) {
                    if (success) {
                        // The event is created before any file-name prompt, so the chosen name can
                        // be placed into its slot 1 from the dialog callback.
                        final CTP_ConvertToCPDFEvent event = new CTP_ConvertToCPDFEvent();
                        if (reader.getReaderView().getDocument() != null) {
                            // A document that can be saved as a new file but cannot be modified in
                            // place first asks for a file name with a "pdf" extension; other
                            // documents convert at once.
                            if (AppCore.getInstance().getReadModule().getReaderView().getDocument().canSaveAsFile()
                                    && !AppCore.getInstance().getReadModule().getReaderView().getDocument().canModifyFile()) {
                                new FileNameDialog(reader.getHost().getActivity(),
                                        reader.getReaderView().getDocument().getDocumentInfo().fileName, "pdf",
                                        new FileNameDialog.OnResultListener() {
                                    @Override
                                    public void onOkClick(String name) {
                                        // The chosen name goes into event data slot 1; cancelling
                                        // the dialog sends no event at all.
                                        event.mDatas.setValue(1, name);
                                        convertToCPDFJNI(event);
                                    }

                                    @Override
                                    public void onCancelClick() {
                                    }
                                }).show();
                            } else {
                                convertToCPDFJNI(event);
                            }
                        }
                    } else {
                        // A failed or cancelled login shows a toast and converts nothing.
                        AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes(
                                "connected_pdf_conver_to_cpdf_not_zaltero_user",
                                R.string.connected_pdf_conver_to_cpdf_not_zaltero_user));
                    }
                }
            });
        } else {
            // Same flow as the login callback, used when a token already exists.
            final CTP_ConvertToCPDFEvent event = new CTP_ConvertToCPDFEvent();
            if (reader.getReaderView().getDocument() != null) {
                if (AppCore.getInstance().getReadModule().getReaderView().getDocument().canSaveAsFile()
                        && !AppCore.getInstance().getReadModule().getReaderView().getDocument().canModifyFile()) {
                    new FileNameDialog(reader.getHost().getActivity(),
                            reader.getReaderView().getDocument().getDocumentInfo().fileName, "pdf",
                            new FileNameDialog.OnResultListener() {
                        @Override
                        public void onOkClick(String name) {
                            event.mDatas.setValue(1, name);
                            convertToCPDFJNI(event);
                        }

                        @Override
                        public void onCancelClick() {
                        }
                    }).show();
                } else {
                    convertToCPDFJNI(event);
                }
            }
        }
    }

    /**
     * Hands the event to the tool manager with type 1 and this tool's name, against the currently
     * open document.
     */
    private void convertToCPDFJNI(CTP_ConvertToCPDFEvent event) {
        reader.getToolManager().handleEvent(1, getName(), event, reader.getReaderView().getDocument(),
                new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean result, int type, DM_Page page) {
                // Only a successful result clears the document's modified flag; a failure leaves
                // it as it was.
                if (result) {
                    reader.getReaderView().getDocument().setModified(false);
                }
            }
        });
    }

    /**
     * Generates a new version through the native event path, following the same login, file-name
     * and dispatch steps as convertToCpdf but with a new-version event.
     */
    public void generateNewVersion() {
        if (AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())) {
            ZalteroAccountModule.getInstance().login(AppCore.getInstance().getReadModule().getHost().getActivity(), new TaggedResultAdapter() {

                @Override
                public void onResult(boolean success, Object id1, Object id2, Object id3) {
                    onResult(success, (Void) id1, (Void) id2, (Void) id3);
                }

                public void onResult(boolean success, Void id1, Void id2, Void id3) {
                    if (success) {
                        final CTP_Generate_New_VersionEvent event = new CTP_Generate_New_VersionEvent();
                        if (reader.getReaderView().getDocument() != null) {
                            if (AppCore.getInstance().getReadModule().getReaderView().getDocument().canSaveAsFile()
                                    && !AppCore.getInstance().getReadModule().getReaderView().getDocument().canModifyFile()) {
                                new FileNameDialog(reader.getHost().getActivity(),
                                        reader.getReaderView().getDocument().getDocumentInfo().fileName, "pdf",
                                        new FileNameDialog.OnResultListener() {
                                    @Override
                                    public void onOkClick(String name) {
                                        event.mDatas.setValue(1, name);
                                        updateVersionJNI(event);
                                    }

                                    @Override
                                    public void onCancelClick() {
                                    }
                                }).show();
                            } else {
                                updateVersionJNI(event);
                            }
                        }
                    } else {
                        // A failed login shows the new-version specific toast instead of the
                        // conversion one.
                        AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes(
                                "connected_pdf_register_new_version_not_zaltero_user",
                                R.string.connected_pdf_register_new_version_not_zaltero_user));
                    }
                }
            });
        } else {
            // Used when a token already exists; mirrors the logged-in callback above.
            final CTP_Generate_New_VersionEvent event = new CTP_Generate_New_VersionEvent();
            if (reader.getReaderView().getDocument() != null) {
                if (AppCore.getInstance().getReadModule().getReaderView().getDocument().canSaveAsFile()
                        && !AppCore.getInstance().getReadModule().getReaderView().getDocument().canModifyFile()) {
                    new FileNameDialog(reader.getHost().getActivity(),
                            reader.getReaderView().getDocument().getDocumentInfo().fileName, "pdf",
                            new FileNameDialog.OnResultListener() {
                        @Override
                        public void onOkClick(String name) {
                            event.mDatas.setValue(1, name);
                            updateVersionJNI(event);
                        }

                        @Override
                        public void onCancelClick() {
                        }
                    }).show();
                } else {
                    updateVersionJNI(event);
                }
            }
        }
    }

    /**
     * Dispatches the new-version event the same way as convertToCPDFJNI, clearing the modified
     * flag on success.
     */
    private void updateVersionJNI(CTP_Generate_New_VersionEvent event) {
        reader.getToolManager().handleEvent(1, getName(), event, reader.getReaderView().getDocument(),
                new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean result, int type, DM_Page page) {
                if (result) {
                    reader.getReaderView().getDocument().setModified(false);
                }
            }
        });
    }

    /**
     * Runs in the background through the thread manager: it sends a PUT with the pending title and
     * description for the new version id and reports the outcome with toasts.
     */
    private void registerVersionRemote(final VersionInfo info, final DocumentVersionRequest request) {
        AppCore.getInstance().getThreadManager().runInBackground(new Runnable() {
            @Override
            public void run() {
                TextBuilder builder = new TextBuilder();
                // The access token is read when the task runs, not when it was scheduled.
                builder.appendText("?access-token=").appendText(ZalteroAccountModule.getInstance().getAccessToken());
                String url = ServiceConfig.getInstance().getUrl("fcp_documents_versions") + builder.toString();
                JSONObject body = new JSONObject();
                try {
                    // Only the version id is taken from the request; the title and description
                    // come from the pending version details.
                    body.put("cVersionID", request.versionId);
                    body.put("title", info.title);
                    body.put("documentDescription", info.description);
                    // Every version registered here is marked official with the value 1.
                    body.put("isOfficialVersion", 1);
                    String response = HttpRequestUtil.put("fcp_documents_versions", url, body.toString(), null);
                    // An empty response shows the failure toast and stops without parsing.
                    if (AppUtil.isEmpty(response)) {
                        AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes(
                                "connected_pdf_register_new_version_failed",
                                R.string.connected_pdf_register_new_version_failed));
                        return;
                    }
                    // Success requires ret equal to 0; any other value gets the failure toast.
                    if (((JSONObject) new JSONTokener(response).nextValue()).getInt("ret") == 0) {
                        AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes(
                                "connected_pdf_register_new_version_successed",
                                R.string.connected_pdf_register_new_version_successed));
                        // Document state is refreshed only if a document is still open when the
                        // response arrives.
                        if (reader.getReaderView().getDocument() != null) {
                            AppCore.getInstance().getEventManager().refreshDocumentState(reader.getReaderView().getDocument(), false);
                        }
                    } else {
                        AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes(
                                "connected_pdf_register_new_version_failed",
                                R.string.connected_pdf_register_new_version_failed));
                    }
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

	/**
	 * Created lazily by getResultHandler and reused afterwards.
	 */
	private ActivityListener resultHandler;
    /**
     * Returns one shared listener that routes activity results for request code 19000 to the
     * pending WebView file callbacks.
     */
    public ActivityListener getResultHandler() {
        if (resultHandler == null) {
            resultHandler = new DefaultActivityListener() {

                @Override
                public void onActivityResult(Activity activity, int requestCode,
                                             int resultCode, Intent data) {
                    super.onActivityResult(activity, requestCode,
                            resultCode, data);
                    // 19000 is the request code createFileChooser uses when starting the chooser,
                    // so only those results are handled here.
                    if (requestCode == 19000){
                        // With no callback waiting there is nothing to answer, so the result is
                        // ignored.
                        if (fileCallback == null && fileCallbackArray == null)
                            return;

                        Uri uri = null;
                        // A URI is taken only for an OK result with data; cancellation leaves it
                        // null.
                        if (data != null && resultCode == Activity.RESULT_OK)
                            uri = data.getData();

                        // for Android 5.0+
                        if (fileCallbackArray != null){
                            handleFileChooserResult(requestCode, resultCode, data);
                        }
                        else if (fileCallback != null){
                            // The single-URI callback receives null on cancel and is then cleared,
                            // so a later chooser starts from a clean state.
                            fileCallback.onReceiveValue(uri);
                            fileCallback = null;
                        }
                    }
                }
            };
        }
        return resultHandler;
    }

	/**
	 * Answers the array callback from the activity result, then clears it; WebView expects exactly
	 * one answer per onShowFileChooser call.
	 */
	@TargetApi(21)
	private void handleFileChooserResult(int requestCode, int resultCode,
			Intent intent) {
        if (requestCode != 19000)
            return;

        if (fileCallbackArray == null)
            return;

        // Android 5.0+
        Uri[] results = null;
        // Anything other than RESULT_OK, or an OK result without an intent, delivers null to the
        // callback.
        if (resultCode == Activity.RESULT_OK){
            // Check that the response is a good one
            if (intent != null){
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Multiple selections come through ClipData, and each item's URI is copied in
                // order.
                if (clipData != null){
                    results = new Uri[clipData.getItemCount()];
                    for(int i = 0; i < clipData.getItemCount(); i++){
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }

                // A data string replaces the ClipData list, so for example three clip items plus a
                // data string deliver a one-element array.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }

        }
        // Called even when results is null so the page's pending file request ends.
        fileCallbackArray.onReceiveValue(results);
        fileCallbackArray = null;
    }

	/**
	 * Touch events on the document view are not consumed, so other handlers still receive them.
	 */
	@Override
	public boolean onTouchEvent(DocView docView, MotionEvent e,
			MotionEvent rawEvent, int processState, PointF movingPoint) {
		return false;
	}

	/**
	 * Page-view touches are likewise passed through untouched.
	 */
	@Override
	public boolean onTouchEvent(PageView pageView, MotionEvent e,
			MotionEvent rawEvent, int processState, PointF movingPoint) {
		return false;
	}

	@Override
	public void onDraw(PageView pageView, Canvas canvas) {
	}

	@Override
	public void onDraw(DocView docView, Canvas canvas) {
		
	}

	/**
	 * This tool returns read state 0 and draws nothing.
	 */
	@Override
	public int correspondingReadState() {
		return 0;
	}

	/**
	 * No icons or display name are provided; callers receive null.
	 */
	@Override
	public ArrayList<Integer> getDisplayIcons() {
		return null;
	}

	@Override
	public String getDisplayName() {
		return null;
	}

	/**
	 * This name is the key launchTool looks up and the one passed with every native event
	 * dispatch.
	 */
	@Override
	public String getName() {
		return "ConnectPdfTool";
	}

	@Override
	public void onActivate() {
		
	}

	@Override
	public void onDeactivate() {
		
	}
	
	/**
	 * Captured once when the tool is constructed, so AppCore's read module must exist before this
	 * class is instantiated.
	 */
	private ReaderCore reader = AppCore.getInstance().getReadModule();
	/**
	 * Document and version ids used in every log record; listeners send nothing while either is
	 * null.
	 */
	private String cpdfDocId;
	private String cpdfVersionId;
    /**
     * Path reported by fileStateListener; when set, log records are marked as review and carry it
     * as reviewSessionId.
     */
    private String currentFilePath;
    /**
     * Time the current document was opened, sent in the Close log.
     */
    private String openTime;
    /**
     * Single-URI file callback from the openFileChooser overloads.
     */
    private ValueCallback<Uri> fileCallback;
    /**
     * Multi-URI callback from onShowFileChooser.
     */
    private ValueCallback<Uri[]> fileCallbackArray;
	
	/**
	 * 显示文档首页对话框
	 * @param id
	 */
	public void showHomepage(String id)
	{
		// With a document open, its stored id replaces the argument, so the argument only matters
		// when no document is open.
		if (reader.getReaderView().getDocument() != null)
			id = reader.getReaderView().getDocument().getCpdfDocId();

        // A null or empty id opens nothing.
        if (id == null || id.length() <= 0)
            return;

        // Full-screen dialog in mode 1 with its own buttons hidden; the toolbars built below
        // replace its title area.
        final BaseSelectView bsv = new BaseSelectView(reader.getHost().getActivity(), R.style.rd_dialog_fullscreen_style, false);
        bsv.initDialog();
        bsv.setDialogMode(1);
        bsv.setButtonsVisible(false);

        LinearLayout titleLayout = (LinearLayout) bsv.getContentLayout().findViewById(R.id.dlg_top_title);

        // Back and forward items are created here so the WebView client can toggle them and
        // setupToolbars can place them.
        final ToolbarItem backItem = new ToolbarItem(AppCore.getInstance().getAppContext());
        final ToolbarItem forwardItem = new ToolbarItem(AppCore.getInstance().getAppContext());
        // The layout supplies both the WebView and the bottom bar container that setupToolbars
        // fills on phones.
        RelativeLayout relativeLayout = (RelativeLayout) View.inflate(reader.getHost().getActivity(), R.layout._50000_connectedpdf_homepage_webview, null);
        RelativeLayout relativeLayout_bottom = (RelativeLayout) relativeLayout.findViewById(R.id.homepage_bottom_bar);
        final WebView wvWeb = (WebView) relativeLayout.findViewById(R.id.homepage_webview);
        wvWeb.requestFocus();
        // Each loaded resource re-checks history, enabling back and forward only while the WebView
        // can actually navigate that way.
        wvWeb.setWebViewClient(new WebViewClient() {
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                backItem.setEnable(wvWeb.canGoBack());
                forwardItem.setEnable(wvWeb.canGoForward());
            }

        });

        wvWeb.setWebChromeClient(new WebChromeClient());
        wvWeb.getSettings().setSupportZoom(true);
        wvWeb.getSettings().setBuiltInZoomControls(true);
        // JavaScript is enabled because the page talks to the app through the BrowserJsBridge
        // registered below as "external".
        wvWeb.getSettings().setJavaScriptEnabled(true);
        if (!AppUtil.isEmpty(ConnectPdfConfig.getUserAgent()))
            wvWeb.getSettings().setUserAgentString(ConnectPdfConfig.getUserAgent());

        AppUtil.disableZoomControls(wvWeb);

        // Set paddings for phone.
        boolean isPad = AppCore.getInstance().getDisplay().isPad();
        // On phones the page gets 56dp of bottom padding so the bottom toolbar does not cover its
        // content.
        if (!isPad)
            wvWeb.setPadding(0, 0, 0, AppCore.getInstance().getDisplay().dp2px(56));

        // Set bridge for JavaScript.
        wvWeb.addJavascriptInterface(new BrowserJsBridge(bsv), "external");

        // The dialog shows the whole inflated layout, including the bottom bar container.
        bsv.setContentView(relativeLayout);

        String url = null;
        // The access token is added to the query only when one exists; both forms carry the
        // document id and from=1.
        if (!AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())) {
            url = ServiceConfig.getInstance().getUrl("fcp_access_homepage") +
                    "?docId=" + id + "&access-token=" + ZalteroAccountModule.getInstance().getAccessToken() + "&from=1";
        } else {
            url = ServiceConfig.getInstance().getUrl("fcp_access_homepage") +
                    "?docId=" + id + "&from=1";
        }
        // Shared query parameters from ConnectPdfConfig are appended after the page-specific ones.
        url = url + "&" + ConnectPdfConfig.getQueryParams();

        wvWeb.loadUrl(url);
        // Toolbars are built after the load starts; both navigation items are disabled there until
        // resources load.
        setupToolbars(relativeLayout, titleLayout, relativeLayout_bottom, backItem, forwardItem, wvWeb, bsv, isPad);
        bsv.setDismissListener(new DialogDismissListener() {
            @Override
            public void onDismiss() {
                // Destroying the WebView on dismiss releases it, since the dialog is built anew on
                // every call.
                wvWeb.destroy();
            }
        });
        bsv.showDialog();
	}
	

	/**
	 * Shows a tutorial page in a full-screen dialog with a title and no buttons.
	 */
	public void showTutorial(){
        final BaseSelectView bsv = new BaseSelectView(reader.getHost().getActivity(), R.style.rd_dialog_fullscreen_style, false);
        bsv.initDialog();
        bsv.setDialogMode(1);
        bsv.setTitleText(AppCore.getInstance().getAppContext().getResources().getString(R.string.connected_pdf_menu_tutorial));
        bsv.setButtonsVisible(false);
        bsv.setTitleColor(0);

        // Reuses the access-tracking WebView layout that the message center also uses.
        LinearLayout relativeLayout = (LinearLayout) View.inflate(reader.getHost().getActivity(), R.layout._50000_connectedpdf_access_tracking_webview, null);
        final WebView wvWeb = (WebView) relativeLayout.findViewById(R.id.access_tracking_webview);
        wvWeb.requestFocus();
        wvWeb.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
            }
        });

        wvWeb.setWebChromeClient(new WebChromeClient());
        wvWeb.getSettings().setSupportZoom(true);
        wvWeb.getSettings().setBuiltInZoomControls(true);
        wvWeb.getSettings().setJavaScriptEnabled(true);
        if (!AppUtil.isEmpty(ConnectPdfConfig.getUserAgent()))
            wvWeb.getSettings().setUserAgentString(ConnectPdfConfig.getUserAgent());

        AppUtil.disableZoomControls(wvWeb);

        bsv.setContentView(relativeLayout);

        // The query string lists the redirect action, page title, product, locale code, version
        // and edition, in that order.
        TextBuilder url = new TextBuilder();
        url.appendText("do=").appendText("redirect");
        url.appendText("&title=").appendText("cPDF-tutorial");
        url.appendText("&product=").appendText("Sample Reader for Android");
        url.appendText("&language=").appendText(ConnectPdfConfig.getLocaleCode());
        // The version string is split on dots and its first two parts joined, so "a.b.c" gives
        // "a.b"; "5.0" is used only when fewer than two parts exist.
        String titl[] = "8.2.0717".split("\\.");
        String version = "5.0";
        if(titl != null && titl.length > 1)
            version = titl[0] + "." + titl[1];

        url.appendText("&version=").appendText(version);
        url.appendText("&edition=").appendText("free");

        // No access token or shared query parameters are added here, unlike the homepage and
        // message center.
        wvWeb.loadUrl("https://redirect.example/go.php?" + url.toString());
        bsv.showDialog();
    }
	/**
	 * Builds the homepage dialog's toolbars: a title bar with a close item, plus back and forward
	 * items placed in the top bar on tablets or in a bottom bar on phones.
	 */
	private void setupToolbars(RelativeLayout relativeLayout, LinearLayout layout_top_bar,
                               final RelativeLayout layout_bottom_bar,
            final ToolbarItem backItem, final ToolbarItem forwardItem,
            final WebView wvWeb, final BaseSelectView bsv, boolean isPad)
    {
        ITB_BaseBar topBar = null;
        // Tablets get the default bar and phones the phone top bar; both get the same blue
        // background.
        if(isPad) {
            topBar = new TB_DefaultBar(AppCore.getInstance().getAppContext());
        }
        else
            topBar = new TB_PhoneTopBar(AppCore.getInstance().getAppContext());
        // Resources are resolved by name first, with the compiled id as fallback.
        topBar.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));
        ITB_BaseBar bottomBar = new TB_BottomBar(AppCore.getInstance().getAppContext());
        int color = AppCore.getInstance().getAppContext().getResources().getColor(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_grey_fffafafa", R.color.ui_color_grey_fffafafa));
        bottomBar.setBackgroundColor(color);
        final ToolbarItem backBtnItem = new ToolbarItem(AppCore.getInstance().getAppContext());
        final ToolbarItem titleItem = new ToolbarItem(AppCore.getInstance().getAppContext());
        titleItem.setText(AppResource.getAppStringRes(
                "connected_pdf_menu_document_homepage",R.string.connected_pdf_menu_document_homepage));
        titleItem.setTextSize(18);
        backBtnItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30500_cloud_back", R.drawable._30500_cloud_back));
        titleItem.setTextColor(AppResource.getColor2("ui_color_white", R.color.ui_color_white));
        topBar.addView(backBtnItem, ITB_BaseBar.TB_Position.Position_LT);
        topBar.addView(titleItem, ITB_BaseBar.TB_Position.Position_LT);

        // On tablets the navigation items sit at the right of the top bar with their own spacing
        // settings.
        if(isPad) {
            backItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_50000_cpdf_homepage_back_pad_selector", R.drawable._50000_cpdf_homepage_back_pad_selector));
            forwardItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_50000_cpdf_homepage_next_pad_selector", R.drawable._50000_cpdf_homepage_next_pad_selector));
            // Add left and right browsing button to top bar.
            backItem.setRelation(12);
            backItem.setInterval(120);
            topBar.addView(backItem, ITB_BaseBar.TB_Position.Position_RB);
            topBar.addView(forwardItem, ITB_BaseBar.TB_Position.Position_RB);
        }
        else {
            backItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,
                    "_50000_cpdf_homepage_back_phone_selector",
                    R.drawable._50000_cpdf_homepage_back_phone_selector));
            forwardItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_50000_cpdf_homepage_next_phone_selector", R.drawable._50000_cpdf_homepage_next_phone_selector));
            // Add left and right browsing button to bottom bar.
            bottomBar.setButtonInterval(AppCore.getInstance().getDisplay().dp2px(90));
            // On phones the two items are centered in the bottom bar, 90dp apart.
            bottomBar.addView(backItem, ITB_BaseBar.TB_Position.Position_CENTER);
            bottomBar.addView(forwardItem, ITB_BaseBar.TB_Position.Position_CENTER);
        }

        // Both start disabled; the WebView client enables them once history allows.
        backItem.setEnable(false);
        forwardItem.setEnable(false);

        // Set action buttons.
        backBtnItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bsv.dismiss();
            }
        });
        backItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wvWeb.goBack();
            }
        });
        forwardItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wvWeb.goForward();
            }
        });

        // The dialog's title area is emptied before the new top bar goes in, and the bottom
        // container is emptied every time.
        layout_top_bar.removeAllViews();
        layout_top_bar.addView(topBar.getContentView());
        layout_bottom_bar.removeAllViews();
        // The bottom bar is attached only on phones, where the navigation items live.
        if(!isPad)
            layout_bottom_bar.addView(bottomBar.getContentView());

        // Add the toggle toolbar button for phone.
        if(!isPad) {
            // On phones a floating button brings back the bottom bar after the user hides it by
            // touching the page.
            final ImageView toggleButton = new ImageView(AppCore.getInstance().getAppContext());
            toggleButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_50000_cpdf_homepage_toolbar_show", R.drawable._50000_cpdf_homepage_toolbar_show));
            // The toggle starts hidden because the bottom bar starts visible.
            toggleButton.setVisibility(View.GONE);
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layout_bottom_bar.setVisibility(View.VISIBLE);
                    toggleButton.setVisibility(View.GONE);
                }
            });

            // Toggle button layout params.
            RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Pinned to the bottom-right corner of the layout with 10dp margins.
            bottomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomParams.rightMargin = AppCore.getInstance().getDisplay().dp2px(10);
            bottomParams.bottomMargin = AppCore.getInstance().getDisplay().dp2px(10);
            relativeLayout.addView(toggleButton, bottomParams);


            // Hide the bottom bar and show the toggle button when the page is touched.
            wvWeb.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Lifting a finger anywhere on the page hides the bottom bar and shows the
                    // toggle.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        layout_bottom_bar.setVisibility(View.GONE);
                        toggleButton.setVisibility(View.VISIBLE);
                    }
                    // Returning false lets the WebView still handle the touch for scrolling and
                    // links.
                    return false;
                }
            });
        }
    }
	
	/**
	 * Shows the message center page in a full-screen dialog on the given activity, with file
	 * uploads routed through createFileChooser.
	 */
	public void showMessageCenter(final Activity activity){
         final BaseSelectView bsv = new BaseSelectView(activity, R.style.rd_dialog_fullscreen_style, false);
         bsv.initDialog();
         bsv.setDialogMode(1);
         bsv.setTitleText(AppCore.getInstance().getAppContext().getResources().getString(R.string.connected_pdf_msg_center));
         bsv.setButtonsVisible(false);
         bsv.setTitleColor(0);

        // Uses the caller's activity for both the dialog and the layout, not the reader host.
        LinearLayout relativeLayout = (LinearLayout) View.inflate(activity, R.layout._50000_connectedpdf_access_tracking_webview, null);
        final WebView wvWeb = (WebView) relativeLayout.findViewById(R.id.access_tracking_webview);
        wvWeb.requestFocus();
        wvWeb.setWebViewClient(new WebViewClient() {
        
        	public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
			}    

        });
        
        wvWeb.getSettings().setSupportZoom(true);
        wvWeb.getSettings().setBuiltInZoomControls(true);
        wvWeb.getSettings().setJavaScriptEnabled(true);
        if (!AppUtil.isEmpty(ConnectPdfConfig.getUserAgent()))
            wvWeb.getSettings().setUserAgentString(ConnectPdfConfig.getUserAgent());
        
        AppUtil.disableZoomControls(wvWeb);
        // This chrome client is what lets file inputs on the page open the system chooser.
        wvWeb.setWebChromeClient(createFileChooser());

        // Set bridge for JavaScript.
        wvWeb.addJavascriptInterface(new BrowserJsBridge(bsv), "external");

        bsv.setContentView(relativeLayout);


        // The access token is read at call time and appended to the message-center URL, followed
        // by the shared query parameters.
        String urlStr = ServiceConfig.getInstance().getUrl("fcp_message_center") +
                "?access-token=" + ZalteroAccountModule.getInstance().getAccessToken();
        urlStr = urlStr + "&" + ConnectPdfConfig.getQueryParams();

        wvWeb.loadUrl(urlStr);
        // Closing the dialog refreshes the account and then destroys the WebView.
        bsv.setDismissListener(new DialogDismissListener() {
            @Override
            public void onDismiss() {
                // Refreshed with false, as elsewhere in this class.
                ZalteroAccountModule.getInstance().refreshAccount(false);
                wvWeb.destroy();
            }
        });
        bsv.showDialog();
    }

    /**
     * Starts the system chooser for page file inputs, parking the callback in a field until
     * getResultHandler's listener delivers the picked URIs.
     */
    private WebChromeClient createFileChooser(){
        return new WebChromeClient() {
            // These openFileChooser overloads carry no @Override; older WebView versions call them
            // by name, while onShowFileChooser serves API 21 and later.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                fileCallback = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // With no accept type every file type is allowed.
                i.setType("*/*");
                ConnectPdfHelper.getCurrentActivity().startActivityForResult(
                        Intent.createChooser(i, AppResource.getAppStringRes("cloud_uploadfile_title",
                                R.string.cloud_uploadfile_title)), 19000);
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                fileCallback = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                if (!AppUtil.isEmpty(acceptType))
                    i.setType(acceptType.split("/")[0] + "/*");
                else
                    i.setType("*/*");
                ConnectPdfHelper.getCurrentActivity().startActivityForResult(
                        Intent.createChooser(i, AppResource.getAppStringRes(
                                "cloud_uploadfile_title", R.string.cloud_uploadfile_title)), 19000);
            }

            // Same as the two-argument form; the capture hint is not used.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                fileCallback = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                if (!AppUtil.isEmpty(acceptType))
                    i.setType(acceptType.split("/")[0] + "/*");
                else
                    i.setType("*/*");
                ConnectPdfHelper.getCurrentActivity().startActivityForResult(
                        Intent.createChooser(i, AppResource.getAppStringRes(
                                "cloud_uploadfile_title", R.string.cloud_uploadfile_title)), 19000);
            }
            
            // For Android 5.0+
            @Override
            @TargetApi(21)
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Stores the array callback; handleFileChooserResult answers it and clears it.
                fileCallbackArray = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null
                        && fileChooserParams.getAcceptTypes().length > 0){
                    i.setType(fileChooserParams.getAcceptTypes()[0].split("/")[0] + "/*");
                }else
                    i.setType("*/*");
                ConnectPdfHelper.getCurrentActivity().startActivityForResult(
                        Intent.createChooser(i, AppResource.getAppStringRes(
                                "cloud_uploadfile_title", R.string.cloud_uploadfile_title)), 19000);
                // Returning true tells WebView the request was taken over, so it waits for the
                // callback instead of cancelling.
                return true;
            }
        };
    }

    /**
     * Setting this makes the next native version event register a new version rather than upload
     * one.
     */
    public void setPendingVersionRequest(VersionInfo request){
        pendingVersionRequest = request;
    }

    /**
     * Replaces any previous listener; null stops the notifications.
     */
    public void setResultListener(ConnectPdfModule2.DocumentCallback listener){
        resultListener = listener;
    }

    /**
     * Fills shared fields from the document, then the current ids, then the review flag; every log
     * record in this class passes through here.
     */
    void fillLogRequest(CpdfLog log, DM_Document doc){
        ConnectPdfHelper.fillDocumentSummary(log, doc);
        log.docId = cpdfDocId;
        log.versionId = cpdfVersionId;
        // An empty path marks the record as not a review; a set path marks it as review 1 and
        // sends the path as the session id.
        if (AppUtil.isEmpty(currentFilePath)){
            log.isCreview = 0;
        }else{
            log.isCreview = 1;
            log.reviewSessionId = currentFilePath;
        }
    }

    /**
     * Asks the native layer for the open document's ids and, when both come back, queues an Open
     * log carrying the document's security type.
     */
    private void reportOpenDocument(final DM_Document doc){
        // Ids are cleared first so events arriving before the callback are not logged under the
        // previous document's ids.
        cpdfDocId = null;
        cpdfVersionId = null;
        // Open time and page-view start share one timestamp, so the first TurnPage window starts
        // at opening.
        openTime = AppUtil.formatTimeUtc(System.currentTimeMillis());
        entryTime = openTime;
        // No document or no known appId means no id request and no Open log, leaving both ids
        // null.
        if (reader.getReaderView().getDocument() != null){
            // Report the opened document
            if(cpdfDocInfo != null && cpdfDocInfo.appId != null){
                // The event is dispatched with type 1 under this tool's name, and the callback
                // reads the ids back from its data.
                CTP_GetDocumentInfoEvent event = new CTP_GetDocumentInfoEvent();

                reader.getToolManager().handleEvent(1, getName(), event,
                    reader.getReaderView().getDocument(), new DM_Event.EventCallback() {
                        @Override
                        public void onEvent(DM_Event event,
                                            boolean result, int type, DM_Page page) {

                            // Slot 1 holds the document id and slot 2 the version id; either may
                            // be null.
                            cpdfDocId = (String) event.mDatas.getValue(1);
                            cpdfVersionId = (String) event.mDatas.getValue(2);
                            AppLog.debug("connectedpdf", "docID " + cpdfDocId);
                            AppLog.debug("connectedpdf", "versionID " + cpdfVersionId);

                            // Only when both ids are known is the Open log sent, and these fields
                            // then enable all other listeners.
                            if(cpdfDocId != null && cpdfVersionId != null) {
                                //开启一个文档的动作
                                CpdfLog log = new CpdfLog();
                                fillLogRequest(log, reader.getReaderView().getDocument());
                                log.operatorType = "ReadOnly";
                                log.operator = "Open";

                                // Maps the document's security type to a code: 1 gives "1", 32, 64
                                // and 256 give "3", 2 gives "2", 512 gives "4", anything else
                                // stays "".
                                String securityType = "";
                                // The security type is read from the doc argument, while the log
                                // fields come from the reader's current document.
                                if (doc.getSecurityType() == 1) {
                                    securityType = "1";

                                } else if (doc.getSecurityType() == 32 ||
                                        doc.getSecurityType() == 64 ||
                                        doc.getSecurityType() == 256) {
                                    securityType = "3";

                                } else if (doc.getSecurityType() == 2) {
                                    securityType = "2";

                                }else if (doc.getSecurityType() == 512) {
                                    securityType = "4";

                                }

                                // Status is always "1" in this Open log, unlike onDocRangeChanged.
                                JSONObject operands = new JSONObject();
                                try {
                                    operands.put("DocSecurity", securityType);
                                    operands.put("Status", "1");
                                }catch (Exception e){
                                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                                    e.printStackTrace();
                                    return;
                                }
                                log.operands = operands;
                                // Checked here again because the callback may run after the
                                // service was changed.
                                if(taskService == null)
                                    return;
                                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
                            }
                        }
                    });
            }
        }
    }

    /**
     * Turns annotation additions, updates and removals into Comment logs with action types "1",
     * "2" and "3".
     */
    AnnotListener annotListener = new DefaultAnnotListener() {
        /* 新增注释 */
        @Override
        public void onAnnotAdded(DM_Page page, DM_Annot annot, AppParams params) {
            // No service means nothing is logged.
            if(taskService == null)
                return;

            // Parameter 1001 set to false suppresses the log; a missing parameter counts as
            // logging allowed.
            Boolean broadcast = (Boolean) ParamUtils.getParamValue(params, 1001);

            if (broadcast != null && !broadcast){
                return ;
            }
            // Annotation changes are logged only once the document ids are known.
            if(cpdfDocId != null && cpdfVersionId != null) {
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "Comment";
                log.operator = "Comment";
                JSONObject operands = new JSONObject();
                try {
                    // Type is the numeric code from getAnnotTypeCode, or the raw type name when no
                    // code is mapped.
                    operands.put("Type", getAnnotTypeCode(annot));
                    // A code of "Widget2" stops the method here, so that type is never logged as
                    // an addition.
                    if ("Widget2".equals(getAnnotTypeCode(annot)))
                        return;
                    operands.put("ActionType", "1");
                    // Page indexes are sent as strings here, while other listeners send numbers.
                    operands.put("PageIndex", "" + annot.getPage().getPageIndex());
                    JSONArray array = new JSONArray();
                    // The box is sent as left, bottom, right, top, serialised into a string
                    // holding a JSON array.
                    array.put(annot.getBBox().left);
                    array.put(annot.getBBox().bottom);
                    array.put(annot.getBBox().right);
                    array.put(annot.getBBox().top);
                    operands.put("Rect", array.toString());
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }

        /* 修改注释 */
        @Override
        public void onAnnotUpdated(DM_Page page, DM_Annot annot, AppParams params) {
            // Same checks and record as onAnnotAdded with action type "2", and without the Widget2
            // exclusion.
            if(taskService == null)
                return;

            Boolean broadcast = (Boolean) ParamUtils.getParamValue(params, 1001);

            if (broadcast != null && !broadcast){
                return ;
            }
			if(cpdfDocId != null && cpdfVersionId != null) {
				CpdfLog log = new CpdfLog();
				fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "Comment";
				log.operator = "Comment";
				JSONObject operands = new JSONObject();
				try {
					operands.put("Type", getAnnotTypeCode(annot));
					operands.put("ActionType", "2");
					operands.put("PageIndex", "" + annot.getPage().getPageIndex());
					JSONArray array = new JSONArray();
					array.put(annot.getBBox().left);
					array.put(annot.getBBox().bottom);
					array.put(annot.getBBox().right);
					array.put(annot.getBBox().top);
					operands.put("Rect", array.toString());
				} catch (Exception e) {
					LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
					e.printStackTrace();
					return;
				}
				log.operands = operands;
				taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
			}
        }

        /* 删除注释 */
        @Override
        public void onAnnotRemoved(DM_Page page, DM_Annot annot, AppParams params){
            // Same as the other two handlers with action type "3".
            if(taskService == null)
                return;

            Boolean broadcast = (Boolean) ParamUtils.getParamValue(params, 1001);

            if (broadcast != null && !broadcast){
                return ;
            }
            if(cpdfDocId != null && cpdfVersionId != null) {
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
				log.operatorType = "Comment";
                log.operator = "Comment";
                JSONObject operands = new JSONObject();
                try {
                    operands.put("Type", getAnnotTypeCode(annot));
                    operands.put("ActionType","3");
                    operands.put("PageIndex", "" + annot.getPage().getPageIndex());
                    JSONArray array = new JSONArray();
                    array.put(annot.getBBox().left);
                    array.put(annot.getBBox().bottom);
                    array.put(annot.getBBox().right);
                    array.put(annot.getBBox().top);
                    operands.put("Rect", array.toString());
                }catch (Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }
    };

    /**
     * Turns document operations such as page turns, search, copy, protection, signing, sharing and
     * form actions into CpdfLog records, each gated on the service and both ids.
     */
    DocumentListener documentListener = new AbstractDocumentListener() {
        @Override
        public void onPageRangeEventB(DM_Document doc,int startIndex,int endIndex){
            // As in every method here, a missing service or either missing id means no log.
            if(taskService == null)
                return;

            if(cpdfDocId != null && cpdfVersionId != null) {
                //文档翻页
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
				log.operatorType = "ReadOnly";
                log.operator = "TurnPage";
                // With no window start, the entry time is set one second back, so at time t the
                // log gets EntryTime t-1s and LeaveTime t.
                if(entryTime == null)
					entryTime = AppUtil.formatTimeUtc(System.currentTimeMillis() - 1000);
                JSONObject operands = new JSONObject();
                try {
                    // The window covers time on the previous pages until this turn.
                    operands.put("EntryTime", entryTime);
                    operands.put("LeaveTime", AppUtil.formatTimeUtc(System.currentTimeMillis()));
                    operands.put("PageFrom", startIndex);
                    operands.put("PageTo", endIndex);
                }catch (Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
				// After sending, the next window starts now, so each page turn measures from the
				// one before.
				entryTime = AppUtil.formatTimeUtc(System.currentTimeMillis());
            }
        }

        @Override
        public void onDocStringIndexEvent(DM_Document doc, String text, int index){
             //文档查找
            if(taskService == null)
                return;

            // 属于只读
            if(cpdfDocId != null && cpdfVersionId != null) {
                // Search logs carry only the searched text.
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "ReadOnly";
                log.operator = "Search";
                JSONObject operands = new JSONObject();
                try {
                    operands.put("Text", text);
                }catch (Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }

        @Override
        public void onPageCopied(DM_Document doc, int pageIndex, int copyType){
            if(taskService == null)
                return;
            // Copy logs include Type "1" only when copyType is 1; other copy types send just the
            // page index.
            if(cpdfDocId != null && cpdfVersionId != null) {
                //文档被复制,复制到剪切板
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "Copy";
                log.operator = "Copy";
                JSONObject operands = new JSONObject();
                try {
                    operands.put("PageIndex", pageIndex);
                    if(copyType == 1)
                        operands.put("Type", "1");
                }catch (Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }
        
        @Override
        public void onPageRectDMChanged(DM_Document doc,int pageIndex, DM_RectF rect){
            if(taskService == null)
                return;

            if(cpdfDocId != null && cpdfVersionId != null) {
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "Copy";
                log.operator = "SnapShot";
                JSONObject operands = new JSONObject();
                try {
                    operands.put("PageIndex", pageIndex);
                    // This rectangle is a bracketed, space-separated string with a trailing space,
                    // such as "[l b r t ]", not the JSON array form used elsewhere.
                    operands.put("Rect", "[" + rect.left + " " + rect.bottom + " " + rect.right + " "+rect.top+" ]");
                }catch (Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }

        @Override
        public void onPageErased(DM_Document document, DM_Page page) {
            if(taskService == null)
                return ;
            // Eraser logs carry the page index as a string.
            if(cpdfDocId != null && cpdfVersionId != null) {
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "Comment";
                log.operator = "Eraser";
                JSONObject operands = new JSONObject();
                try {
                    operands.put("PageIndex", "" + page.getPageIndex());
                }catch (Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }

        @Override
        public void onSecurityRemoved(DM_Document document, int index) {
            if(taskService == null)
                return ;
            if(cpdfDocId != null && cpdfVersionId != null) {
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "Protect";
                log.operator = "RemoveSecurity";
                // Security removal sends an empty operands object.
                log.operands = new JSONObject();
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }

        @Override
        public void onPageFlagsChanged(DM_Document document, int index, final boolean disablePwd, final boolean enableUpdate){
            if(taskService == null)
                return ;
            if(cpdfDocId != null && cpdfVersionId != null) {
                //加密文档行为
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "Protect";
                log.operator = "PasswordProtect";
                JSONObject operands = new JSONObject();
                try {
                    // Both flags are stored as JSON booleans, not as strings.
                    operands.put("OpenPassword", disablePwd);
                    operands.put("PermissionPassword", enableUpdate);
                }catch (Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }

        @Override
        public void onCertificateProtected(DM_Document document) {
            if(taskService == null)
                return ;
            if(cpdfDocId != null && cpdfVersionId != null) {
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "Protect";
                log.operator = "CertificateProtect";
                log.operands = new JSONObject();
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }

        @Override
        public void onRmsProtected(DM_Document document, String policyTemplates, String watermarkTemplates) {
            if(taskService == null)
                return ;
            if(cpdfDocId != null && cpdfVersionId != null) {
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "Protect";
                log.operator = "RMSProtect";
                JSONObject operands = new JSONObject();
                try {
                    // The template strings are passed as given, including null.
                    operands.put("RightPolicyTemplates", policyTemplates);
                    operands.put("WatermarkTemplates", watermarkTemplates);
                }catch (Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }

        @Override
        public void onPageRangeEventC(DM_Document document, final int startIndex, final int endIndex){
            if(taskService == null)
                return ;

            if(cpdfDocId != null && cpdfVersionId != null) {
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "Sign";
                log.operator = "PDFSign";
                JSONObject operands = new JSONObject();
                try {
                    operands.put("PageIndex", startIndex);
                    // PageIndex comes from startIndex; ActionType "1" is added only when endIndex
                    // equals 1.
                    if (endIndex == 1)
                        operands.put("ActionType", "1");
                }catch (Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }

        @Override
        public void onPageRectChanged(DM_Document document, int index, RectF selectedPageRect){
            if(taskService == null)
                return ;
            if(cpdfDocId != null && cpdfVersionId != null) {
                //数字证书
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "Sign";
                log.operator = "DigitalSignature";
                JSONObject operands = new JSONObject();
                try {
                    operands.put("PageIndex", index);
                    operands.put("ActionType", "DigitalSignature");
                    // The rectangle is optional; without it only the page index and action type
                    // are sent.
                    if(selectedPageRect != null) {
                        JSONArray array = new JSONArray();
                        array.put(selectedPageRect.left);
                        array.put(selectedPageRect.bottom);
                        array.put(selectedPageRect.right);
                        array.put(selectedPageRect.top);
                        operands.put("Rect", array.toString());
                    }
                }catch (Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }

        /** 文档验证事件 */
        @Override
        public void onPageRectIndexChanged(DM_Document document, int index, RectF selectedPageRect, int index2){
            if(taskService == null)
                return ;
            if(cpdfDocId != null && cpdfVersionId != null) {
                //数字证书验证
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "Sign";
                log.operator = "DigitalSignature";
                JSONObject operands = new JSONObject();
                try {
                    operands.put("PageIndex", index);
                    operands.put("ActionType", "DigitalSignature");
                    if (selectedPageRect != null) {
                        JSONArray array = new JSONArray();
                        array.put(selectedPageRect.left);
                        array.put(selectedPageRect.bottom);
                        array.put(selectedPageRect.right);
                        array.put(selectedPageRect.top);
                        operands.put("Rect", array.toString());
                    }

                    // Validation status is index2 sent as a string, such as "2" for 2.
                    operands.put("ValidationStatus", "" + index2);
                }catch (Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return;
                }

                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }

        @Override
        public void onDocStringEvent(DM_Document document, final String string) {
            if(taskService == null)
                return;
            if(cpdfDocId != null && cpdfVersionId != null) {
                //分享文档
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "Share";
                log.operator = "SendToEmail";
                JSONObject operands = new JSONObject();
                try {
                    operands.put("EmailClient", string);
                }catch (Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }

        @Override
        public void onDocSavedAs(DM_Document document) {
            if(taskService == null)
                return ;
			// Logged as a Share record with no operands.
			if(cpdfDocId != null && cpdfVersionId != null){
				CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
				log.operatorType = "Share";
				log.operator = "SendtoEvernote";
				taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
			}
        }
        
        @Override
        public void onDocSaveFinished(DM_Document docView) {
            if(taskService == null)
                return ;

			if(cpdfDocId != null && cpdfVersionId != null){
				CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
				log.operatorType = "Share";
				log.operator = "SharedReviewTracker";
				taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
			}
        }

        @Override
        public void onPageRangeMoved(DM_Document document, int startIndex, int newIndex) {
            if(taskService == null)
                return ;

            if(cpdfDocId != null && cpdfVersionId != null) {
                //表单导出

                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "Share";
                log.operator = "ExportFormData";
                JSONObject operands = new JSONObject();
                try {
                    // Each field is added only when its argument is 1, so other values send an
                    // empty operands object.
                    if(startIndex == 1)
                        operands.put("ExportType", "1");
                    if(newIndex == 1)
                        operands.put("FormDataFormat", "fdf");
                }catch (Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }

        @Override
        public void onAnnotEvent(DM_Document doc,DM_Annot annot){
            if (taskService == null){
                return;
            }
            if(cpdfDocId != null && cpdfVersionId != null) {
                //表单填写
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "FormFill";
                log.operator = "FormFill";
                JSONObject operands = new JSONObject();
                try {
                    operands.put("PageIndex", annot.getPage().getPageIndex());

                    // Only form-field annotations are logged; any other annotation returns from
                    // inside the try and sends nothing.
                    if (annot instanceof FF_Annot)
                    {
                        // Field types 1 to 6 are sent as the same number in string form; any other
                        // value is reported as "1".
                        switch(((FF_Annot) annot).getFieldType())
                        {
                            case 1:
                                operands.put("FieldType", "1");
                                break;
                            case 2:
                                operands.put("FieldType", "2");
                                break;
                            case 3:
                                operands.put("FieldType", "3");
                                break;
                            case 4:
                                operands.put("FieldType", "4");
                                break;
                            case 5:
                                operands.put("FieldType", "5");
                                break;
                            case 6:
                                operands.put("FieldType", "6");
                                break;
                            default:
                                operands.put("FieldType", "1");
                                break;
                        }
                    }
                    else
                        return;
                }catch (Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                // Reached only for form-field annotations.
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }

        @Override
        public void onDocRefresh(DM_Document doc) {
            if(taskService == null)
                return ;
            if(cpdfDocId != null && cpdfVersionId != null) {
                //reset Form
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "FormFill";
                log.operator = "ResetForm";
                JSONObject operands = new JSONObject();
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }

        @Override
        public void onPageEventC(DM_Document document, int index) {
            if(taskService == null)
                return ;

            if(cpdfDocId != null && cpdfVersionId != null) {
                //表单导入
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "FormFill";
                log.operator = "ImportFormData";
                JSONObject operands = new JSONObject();
                // FormDataFormat "fdf" is added only when index is 1; otherwise the import log has
                // empty operands.
                if(index == 1) {
                    try {
                        operands.put("FormDataFormat", "fdf");
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        e.printStackTrace();
                        return;
                    }
                }
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }

        @Override
        public void onDocEventE(DM_Document document) {
            if(taskService == null)
                return ;
			if(cpdfDocId != null && cpdfVersionId != null) {
				CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "Convert";
                log.operator = "ConvertTocPDF";
				JSONObject operands = new JSONObject();
				log.operands = operands;
				// The send is posted to the main handler, and taskService is read again when the
				// runnable runs.
				AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
					}
				});
			}
        }

        @Override
        public void onDocBoolEvent(DM_Document doc, boolean index) {
            if(taskService == null)
                return ;
			if(cpdfDocId != null && cpdfVersionId != null) {
            //Register as New Version行为
				CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "Edit";
                log.operator = "RegisterNewVersion";
				JSONObject operands = new JSONObject();
				try {
                     // The flag is sent as the strings "True" or "False" under the key "Add Update
                     // Notification".
                     if (index){
                        operands.put("Add Update Notification", "True");
                    }
					else{
                        operands.put("Add Update Notification", "False");
					}
	                   }catch (Exception e) {
							LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
						    e.printStackTrace();
						   return;
					  }
				log.operands = operands;
				taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
			}
        }

        @Override
		public void onDocEventF(DM_Document document)
		{
            if(taskService == null)
                return ;
			if(cpdfDocId != null && cpdfVersionId != null) {
				// 导入评论的日志
				CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "Comment";
                log.operator = "ImportComments";
				JSONObject operands = new JSONObject();
				try {
					operands.put("Format", "fdf");
				}catch (Exception e){
					LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
				   e.printStackTrace();
				   return;
				}
				log.operands = operands;
				taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
	
			}
		}

        @Override
        public void onDocEventG(DM_Document document)
        {
            if(taskService == null)
                return ;
            if(cpdfDocId != null && cpdfVersionId != null) {
                // 导出评论的日志
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
				log.operatorType = "Share";
				log.operator = "ExportComments";
                JSONObject operands = new JSONObject();
                try {
                    operands.put("Format", "fdf");
                }catch (Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                   e.printStackTrace();
                   return;
                }
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
	
            }
        }

        @Override
        public void onDocEventH(DM_Document document) {
            if(taskService == null)
                return ;
			if(cpdfDocId != null && cpdfVersionId != null) {
				// 摘要评论的日志
				CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "Comment";
                log.operator = "SummarizeComments";
                JSONObject operands = new JSONObject();
                try {
                    // The range covers the whole document: one page gives "1" and, for example, 12
                    // pages give "1-12".
                    int pageCnt = reader.getReaderView().getDocument().getPageCount(); //获取PDF的总页数
                    if(pageCnt == 1)
                        operands.put("PageRange","1");
                    else
                        operands.put("PageRange", "1" + "-" + pageCnt);
                }catch (Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
			}
        }

        // Flag changes and this page event are accepted but not logged.
        @Override
        public void onDocFlagChanged(DM_Document doc, boolean beforSave) {
        }

        @Override
        public void onPageEventB(DM_Document doc, int index) {
        }
    };
    
    // Monitor document open and close events.
    public DocListener documentStateListener = new DocListenerAdapter() {

		// Opening a document clears the review path; fileStateListener sets it again when a
		// reviewed file opens.
		@Override
		public void onDocOpened(DocumentSettings settings) {
			currentFilePath = null;
		}

		// Marks a document open in the service on every insertion, but only index 0 goes on to
		// report the open and notify the listener.
		@Override
        public void onPageRangeInserted(final DM_Document document, int index, int count) {
        	// Runs before the index check, so every inserted range reaches the service.
        	if (taskService != null)
            	taskService.handleSingleDocOpen();
            AppLog.debug("Service", "onDocumentOpened");

            if (index != 0)
                return;
            if(taskService == null)
                return ;
			// Pending work from the previous document is dropped before the new open is reported.
			taskService.clearPending();
            // Documents of security type 512 skip the open report when the collect type setting is
            // 1; all others are reported.
            if (!(document.getSecurityType() == 512
                    && AppCore.getInstance().getSettings().getCpdfCollectType() == 1))
                reportOpenDocument(document);
            // The listener is notified whether or not the open was reported.
            if (resultListener != null){
                resultListener.onDocumentReady(document);
            }
        }
        
        @Override
        public void onPageRangeRemoved(DM_Document document, int index, int count) {
			// Marks no document open and drops pending work before any other check.
			if (taskService != null){
				taskService.handleNoDocOpen();
				taskService.clearPending();
			}
            if(taskService == null)
                return ;

            // Only index 0 logs the close and resets the page window and ids.
            if (index != 0)
                return;

            // Resets the page window so the next document starts its own.
            entryTime = null;

            AppLog.debug("connectedpdf", "docID " + cpdfDocId);
            AppLog.debug("connectedpdf", "versionID " + cpdfVersionId);

            if(cpdfDocId != null && cpdfVersionId != null) {
                //关闭一个文档的动作
                CpdfLog log = new CpdfLog();
                // Uses the document passed in, which is the one being closed.
                fillLogRequest(log, document);
                log.operatorType = "ReadOnly";
                log.operator = "Close";
                JSONObject operands = new JSONObject();
                try {
                    operands.put("OpenTime",openTime);
                }catch (Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }

            // Ids are cleared after the Close log so later events from the old document are not
            // logged.
            cpdfDocId = null;
            cpdfVersionId = null;
        }

        // Logs an Open with status codes chosen from startIndex, and, unlike other handlers, sends
        // it without checking that the ids are set.
        @Override
        public void onDocRangeChanged(DocumentSettings settings, final int startIndex, final int endIndex) {
            if(taskService == null)
                return ;
            entryTime = null;

            //开启一个文档的动作
            CpdfLog log = new CpdfLog();
            fillLogRequest(log, reader.getReaderView().getDocument());
            // Repeats the ids fillLogRequest already set, with the same field values.
            log.docId = cpdfDocId;
            log.versionId = cpdfVersionId;
            log.operatorType = "ReadOnly";
            log.operator = "Open";

            JSONObject operands = new JSONObject();
            try {
                // Case 5 depends on the security mode: mode 2 sends "3"/"3", any other sends
                // "1"/"2".
                if (startIndex == 5) {

                    if(settings.securityMode == 2) {
                        operands.put("DocSecurity", "3");
                        operands.put("Status", "3");
                    }
                    else{
                        operands.put("DocSecurity", "1");
                        operands.put("Status", "2");
                    }

                } else if (startIndex == 102) {
                    operands.put("DocSecurity", "3");
                    operands.put("Status", "3");

                } else if (startIndex == 601) {
                    operands.put("DocSecurity", "4");
                    operands.put("Status", "2");

                } else if (startIndex == 104 ||
                        startIndex == 105) {
                    operands.put("DocSecurity", "4");
                    operands.put("Status", "2");
                }
            }catch (Exception e){
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                e.printStackTrace();
                return;
            }

            log.operands = operands;
            taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
        }
        
        @Override
        public void onDocPrepared(DM_Document document){
            if(taskService == null)
                return ;

            // Logs a SaveAs with the document's file path and an empty URI.
            if(cpdfDocId != null && cpdfVersionId != null) {
                //Save as 的行为
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, document);
                log.operatorType = "SaveAs";
                log.operator = "SaveAs";
                JSONObject operands = new JSONObject();
                try {
                    operands.put("docPath", document.getFileDescriptor().filePath);
                    operands.put("docURI", "");
                }catch (Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }

        @Override
        public void onDocReleased(DM_Document doc) {
            if(taskService == null)
                return ;
            if(cpdfDocId != null && cpdfVersionId != null) {
                //Reduce File Size的行为
                CpdfLog log = new CpdfLog();
                // Uses the document passed in rather than the reader's current one.
                fillLogRequest(log, doc);
                log.operatorType = "Edit";
                log.operator = "ReduceFileSize";
                JSONObject operands = new JSONObject();
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }

        @Override
        public void onPageRangeUpdated(DM_Document document, int startIndex, int endIndex, int count) {
            if(taskService == null)
                return ;
            if(cpdfDocId != null && cpdfVersionId != null) {
                //Flatten Page的行为
                CpdfLog log = new CpdfLog();
                fillLogRequest(log, reader.getReaderView().getDocument());
                log.operatorType = "ManagePage";
                log.operator = "FlattenPage";
                JSONObject operands = new JSONObject();
                try {
                    // Both range ends are sent as numbers.
                    operands.put("PageFrom", startIndex);
                    operands.put("PageTo", endIndex);
                }catch (Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                log.operands = operands;
                taskService.requestDataAsync(log.getTableName(), log.getRequestUrl(), log.toJson());
            }
        }

        @Override
        public void onDocLoaded(DM_Document document) {
        }
    };

    /**
     * Tracks the path of a reviewed file so fillLogRequest can mark records as review.
     */
    StringListener fileStateListener = new StringListener() {
        @Override
        public void onFileOpened(String filePath, String name, boolean flag) {
            // The latest opened file replaces any earlier path.
            currentFilePath = filePath;
        }

        @Override
        public void onFileClosed(String filePath) {
            // Only closing the same path clears it, so closing some other file keeps the current
            // session id.
            if (!AppUtil.isEmpty(currentFilePath) && currentFilePath.equals(filePath)) {
                currentFilePath = null;
            }
        }

        @Override
        public void onFileStateChanged(int state) {
        }
    };

    /**
     * Returns the client appId, and null when none is known.
     */
    public String getCpdfAppId(){
        // An empty appId counts as unknown, so "" also gives null.
        if (cpdfDocInfo != null && cpdfDocInfo.appId != null && cpdfDocInfo.appId.length() > 0) {
            return cpdfDocInfo.appId;
        }
        return null;
    }

    /**
     * Maps an annotation type name to a numeric code string; types without a mapping are returned
     * unchanged, so the type must not be null.
     */
    String getAnnotTypeCode(DM_Annot mAnnot)
    {
        String type;
        type = mAnnot.getType();
        // Lines become "15" when the intent is "LineArrow" and "17" for any other intent or none.
        if (type.equals("Line"))
        {
            String strIntent = mAnnot.getIntent();
            if (strIntent != null)
            {
                if ("LineArrow".equals(strIntent))
                {
                    type = "15";
                } else
                    type = "17";//直线
            } else
                type = "17";
        } else if (type.equals("Highlight"))
        {//高亮
            // Markup, note, free-text, shape, ink and stamp types each map to one fixed code.
            type = "1";
        } else if (type.equals("Squiggly"))
        {
            type = "2";
        } else if (type.equals("Underline"))
        {//下滑线
            type = "3";
        } else if (type.equals("StrikeOut"))
        {//删除线
            type = "4";
        } else if (type.equals("Text"))
        {
            type = "7";
        } else if (type.equals("FreeTextTypewriter"))
        {//文本
            type = "8";
        } else if (type.equals("FreeTextCallout"))
        {//文本指示
            type = "9";
        } else if (type.equals("Square"))
        {//方框
            type = "11";
        } else if (type.equals("Circle"))
        {//圆圈
            type = "14";
        } else if (type.equals("Ink"))
        {//笔迹
            type = "18";
        } else if (type.equals("Stamp"))
        {
            type = "23";
        }else if (type.equals("Caret")) {
            // Caret becomes "6" for "Insert Text" and "5" for "Replace"; any other intent, or
            // none, keeps "Caret".
            String strIntent = mAnnot.getIntent();
            if (strIntent != null) {
                if ("Insert Text".equals(strIntent)) {//插入文本
                    type = "6";
                }else if ("Replace".equals(strIntent)) {//替换
                    type = "5";
                }
            }
        }
        // The result is what the annotation listeners send as "Type".
        return type;
    }

}
