/*
 * Connects the document viewer to the rights management SDK through RMS_Flows. It opens keyed
 * crypto sessions, each holding its own policy, and protects or unprotects the open document
 * through a picker, an encryption dialog and a document event. It also manages a private cache
 * folder named pfile. beginRmsSession draws a key and stores the policy that RMS_Flows currently
 * holds under it; encryptStream, decryptStream and endRmsSession then work on that key.
 * protectDocument saves the current policy as pendingPolicy before the picker opens, and the
 * cancel paths and a failed createPolicy hand it back to finishWithPolicy. One flow listener shows
 * and dismisses the progress dialog from each FlowEvent's state and signal.
 */
package com.ralderia.security.rms;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.config.AppConfig;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.security.rms.template.ResultCallback;
import com.ralderia.security.rms.template.RMS_PolicyPickerResult;
import com.ralderia.security.rms.template.TemplatePickerDialog;
import com.ralderia.view.dialog.CryptDialogFragment;
import com.ralderia.view.dialog.ProgressDialogFragment;
import com.ralderia.view.selectfile.FileNameDialog;
import com.microsoft.aad.adal.Logger;
import com.microsoft.rightsmanagement.TemplateDescriptor;
import com.microsoft.rightsmanagement.UserPolicy;
import com.microsoft.rightsmanagement.exceptions.internal.CryptoException;
import com.microsoft.rightsmanagement.policies.InternalUserPolicy;
import com.microsoft.rightsmanagement.streams.crypto.CryptoProviderFactory;
import com.microsoft.rightsmanagement.streams.crypto.interfaces.ICryptoProviderFactory;
import com.readdle.PDFExpert5.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RmsSecurityHandler {

    /**
     * Static, so every handler instance draws keys from the same counter. Keys are never reused.
     */
    private static int keyCounter;
    /**
     * Created lazily by getFlows, which attaches the shared flow listener once; reach it only
     * through getFlows so the listener is never missing.
     */
    private RMS_Flows flows;
    /**
     * Maps each session key from beginRmsSession to the policy held when that session began, so
     * later flows policy changes do not affect open sessions; created lazily by getPolicies.
     */
    private SparseArray<UserPolicy> policies;
    /**
     * The progress fragment last added by showProgress, kept so dismissProgress can still reach it
     * when a lookup by tag finds nothing.
     */
    private DialogFragment progressDialog;
    /**
     * Built once by getFlowListener and shared by RMS_Flows and by the encrypt and decrypt save
     * paths, which post their own Starting and Completed events to it.
     */
    private RMS_Flows.FlowListener flowListener;

    /**
     * The policy held when protectDocument started; passed to finishWithPolicy on cancel or
     * failure so the document keeps its earlier protection state.
     */
    private UserPolicy pendingPolicy;

    public RmsSecurityHandler() {
        // Turns off Android log output for both SDK loggers, the authentication one and the rights
        // management UI one.
        Logger.getInstance().setAndroidLogEnabled(false);
        com.microsoft.rightsmanagement.ui.utils.Logger.getInstance().setAndroidLogEnabled(false);
    }

    private SparseArray<UserPolicy> getPolicies() {
        // Lazy creation means a handler that never opens a session never allocates the map.
        if (policies == null) {
            policies = new SparseArray<UserPolicy>();
        }
        return policies;
    }

    private RMS_Flows getFlows() {
        if (flows == null) {
            // The listener must be attached here, before any flow runs, or progress and Encrypted
            // events from RMS_Flows would be lost.
            flows = new RMS_Flows();
            flows.setListener(getFlowListener());
        }
        return flows;
    }

    public void clearCachedFile(DocumentSettings fileSetting) {
        // The same cache folder path is built by getCacheFilePath and clearCache, so the file
        // removed here is one that getCacheFilePath created.
        String path = AppCore.getInstance().getAppContext().getCacheDir() + "/pfile";
        File cacheDicrectory = new File(path);
        if (cacheDicrectory.exists()) {
            File cachedPrivateFile = null;
            // The descriptor's tag names the cached file; the encrypt and decrypt callbacks set it
            // to the event's mNM, so a null descriptor or tag leaves the cache untouched.
            if (cacheDicrectory.exists() && fileSetting != null && fileSetting.tag != null) {
                cachedPrivateFile = new File(cacheDicrectory, AppFileUtil.getFileName(fileSetting.tag));
            }
            if (cachedPrivateFile != null && cachedPrivateFile.exists()) {
                cachedPrivateFile.delete();
            }
        }
    }

    /**
     * 初始化指定 stream。获取 policy 参数，初始化 crypto。
     * 
     * @param encrypter
     *            encrypt || decrypt
     * @param stream
     *            输入源，decrypt 时必须携带 stream。
     * @param info
     *            输出参数，policy 的描述。
     * @return 成功返回 key，失败返回（-1）。
     */
    public int beginRmsSession(boolean encrypter, byte[] stream, CryptoOutput info) {
        log("### begin RMS is encrypt:" + encrypter);
        // The key is drawn before the policy is checked, so a failed session still uses up a key
        // and the next success skips that number.
        int key = nextKey();
        // For decryption the policy comes from the protected stream; for encryption the policy
        // already held by the flows, normally from an earlier createPolicy, is used as is.
        if (!encrypter) {
            getFlows().loadPolicy(stream);
        }
        // The policy is stored under the key only when fillStreamInfo accepts it, so a -1 result
        // leaves no entry to end later.
        if (fillStreamInfo(info, getFlows().getUserPolicy())) {
            getPolicies().put(key, getFlows().getUserPolicy());
            log("### begin RMS end succeed!");
            return key;
        } else {
            log("### begin RMS end failed!");
            return -1;
        }
    }
    
    public byte[] decryptStream(int key, byte[] stream) {
        log("### decrypt stream key = " + key);
        RmsState.getInstance().reset();
        // SparseArray.get returns null for a key that was never issued or was already ended, and
        // that null is passed on to decryptData.
        return getFlows().decryptData(getPolicies().get(key), stream);
    }

    /**
     * 加密方法。
     * 
     * @param key
     *            {@link #beginRmsSession(boolean, byte[], CryptoOutput)} 的返回值。
     * @param stream
     *            待加密输入数据。
     * @return 加密后的 stream，失败返回 null。
     */
    public byte[] encryptStream(int key, byte[] stream) {
        log("### encrypt stream key = " + key);
        RmsState.getInstance().reset();
        return getFlows().encryptData(getPolicies().get(key), stream);
    }
    
    /**
     * 销毁指定 key 的 stream。
     * 
     * @param key
     *            {@link #beginRmsSession(boolean, byte[], CryptoOutput)} 的返回值。
     * @return 当前仍正在处理的 stream 数量，不包含指定 key 的 stream。
     */
    public int endRmsSession(int key) {
        log("### end RMS key = " + key);
        // Removing an unknown key is harmless.
        getPolicies().remove(key);
        // The count lets the caller tell when the last open session has closed.
        return getPolicies().size();
    }

    /**
     * 拷贝 assets/rms_wrapper 到内存中。
     * 
     * @param length
     *            未使用。
     * @return stream | null
     */
    public byte[] loadRmsWrapper(int length) {
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            // Reads the asset in 8 KiB chunks into memory; the inner finally closes both streams
            // whether copying ends normally or throws.
            out = new ByteArrayOutputStream();
            in = AppCore.getInstance().getAppContext().getAssets().open("rms_wrapper");
            try {
                byte[] buffer = new byte[8 * 1024];
                int bytes = -1;
                while ((bytes = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytes);
                }
                out.flush();
                byte data[] = out.toByteArray();
                return data;
            } finally {
                in.close();
                out.close();
            }
        } catch (Exception ex) {
            // Any failure, including a missing asset, is logged and turned into a null result
            // instead of reaching the caller.
            LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * 读取以 FXRMSExtension_ 开头的加密应用数据。
     * 
     * @return 数据的字节，没有时返回 null。
     */
    public byte[] getExtensionData() {
        UserPolicy policy = getFlows().getUserPolicy();
        if (policy == null) {
            return null;
        }
        // Get Encrypted App Data Dictionary from publishing license
        Map<String, String> appData = policy.getEncryptedAppData();
        if (appData != null && appData.keySet() != null) {
            for (String key : appData.keySet()) {
                // Keys are trimmed before the prefix test, and the first match in the map's
                // iteration order wins when several keys share the prefix.
                if (key != null && key.trim().startsWith("FXRMSExtension_")) {
                    // String.getBytes uses the platform default charset, which is UTF-8 on
                    // Android.
                    return appData.get(key).getBytes();
                }
            }
        }
        return null;
    }

    /**
     * 读取以 FXRMSDWM- 开头的加密应用数据（Document Watermark）。
     * 
     * @return 数据的字节，没有时返回 null。
     */
    public byte[] getDwmData() {
        // Whether this returns null decides several save choices: the ppdf or pdf extension, the
        // event type in encryptAndSave and the descriptor fields set after saving.
        UserPolicy policy = getFlows().getUserPolicy();
        if (policy == null) {
            return null;
        }
        // Get Encrypted App Data Dictionary from publishing license
        Map<String, String> appData = policy.getEncryptedAppData();
        if (appData != null && appData.keySet() != null) {
            for (String key : appData.keySet()) {
                // Trimmed keys are matched here as in getExtensionData; the save callback in
                // encryptAndSave runs the same search to pass the trimmed key on.
                if (key != null && key.trim().startsWith("FXRMSDWM-")) {
                    return appData.get(key).getBytes();
                }
            }
        }
        return null;
    }

    /**
     * 获取 policy 的 owner。
     */
    public String getOwnerName() {
        UserPolicy policy = getFlows().getUserPolicy();
        return policy == null ? null : policy.getOwner();
    }
    
    /**
     * 获取 policy 的 issuedTo。
     */
    public String getIssuedToName() {
        UserPolicy policy = getFlows().getUserPolicy();
        return policy == null ? null : policy.getIssuedTo();
    }
    
    public String getContentIdOrDefault() {
        UserPolicy policy = getFlows().getUserPolicy();
        // With no policy the literal "Content Id" is returned instead of null, unlike the owner
        // and issued-to getters.
        return policy == null ? "Content Id" : policy.getContentId();
    }
    
    private synchronized int nextKey() {
        // RmsState is reset each time a session key is drawn, and again before each encrypt or
        // decrypt call.
        RmsState.getInstance().reset();
        // Pre-increment makes the first key 1, so issued keys stay positive and cannot be confused
        // with the -1 failure value of beginRmsSession.
        return ++keyCounter;
    }

    /**********************************************************************************************
     * #private_utilities
     *********************************************************************************************/

    /**
     * 创建 RMS 成功后填充参数。
     * 
     * @param info
     *            UI 层关心的参数。
     * @param policy
     *            RMS 解析结果。
     * @return 成功或者失败。
     */
    private boolean fillStreamInfo(CryptoOutput info, UserPolicy policy) {
        // Only InternalUserPolicy exposes the publishing policy and serialized content needed
        // below; any other policy type or null is rejected.
        if (policy == null || policy instanceof InternalUserPolicy == false) {
            return false;
        }
        // Set block size.
        // Set PermissionFlags from content policy.
        // Set serialized content policy from content.
        try {
            ICryptoProviderFactory file = new CryptoProviderFactory();
            InternalUserPolicy internalUserPolicy = (InternalUserPolicy) policy;
            // Block size comes from a crypto provider built for the protocol named in the
            // publishing policy's usage restrictions; a CryptoException here aborts before
            // permissions or serialized policy are written.
            info.blockSize = file.create(internalUserPolicy.getPublishingPolicy().getUsageRestrictions()
                    .getCryptoProtocol()).getBlockSize();
            info.permissions = RmsUtils.getPermissionFlags(policy);
            info.serializedPolicy = internalUserPolicy.getSerializedContentPolicy();
            return true;
        } catch (CryptoException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**********************************************************************************************
     * #public_interface_listeners
     *********************************************************************************************/

    /**
     * 文件加密。
     */
    public void encryptFile(String in, String out, String writerId, TaggedResultListener<Integer, Void, Void> taggedResultListener) {
        try {
            // Both streams are handed to the flows, which report through the listener; if opening
            // fails, for example when the input file is missing, the catch below reports failure
            // instead.
            getFlows().encryptStream(new FileInputStream(in), new FileOutputStream(out), writerId, taggedResultListener);
        } catch (Exception ex) {
            LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + ex.getMessage());
            ex.printStackTrace();
            if (taggedResultListener != null) {
                // Failure is reported with a false flag and null payloads so callers waiting on
                // the listener still get a result.
                taggedResultListener.onResult(false, null, null, null);
            }
        }
    }
    
    /**
     * 文件解密。
     */
    public void decryptFile(String in, String out, TaggedResultListener<Void, Void, Void> taggedResultListener) {
        try {
            getFlows().decryptStream(new FileInputStream(in), new FileOutputStream(out), taggedResultListener);
        } catch (Exception ex) {
            LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + ex.getMessage());
            ex.printStackTrace();
            if (taggedResultListener != null) {
                // Mirrors encryptFile: an exception while opening or starting the flow becomes a
                // false result with null payloads.
                taggedResultListener.onResult(false, null, null, null);
            }
        }
    }
    
    /**
     * 提示不支持该扩展命令。
     * 
     * @return 始终返回（-1）。
     */
    public int reportUnsupported(RightsInfo info) {
        // The RightsInfo argument is not read; only a fixed unsupported message is shown.
        AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("rv_security_rms_ext_unsupport", R.string.rv_security_rms_ext_unsupport));
        return -1;
    }

    /**
     * Protects the open document with rights management: the picker offers the rights server's
     * templates and the user's own policies, the server issues the chosen one, and the encryption
     * dialog then saves the document protected. Until a new policy is issued the one held before
     * stays pending, and is kept when the user cancels.
     */
    public void protectDocument() {
        // Without an attached activity no dialog can be shown, so the call returns before touching
        // pendingPolicy or the flows.
        final FragmentActivity activity = (FragmentActivity) AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity();
        if (activity == null) {
            return;
        }
        // Unregistering first keeps repeated calls from registering the activity result listener
        // twice; it forwards sign-in results that the template and policy flows wait for.
        AppCore.getInstance().getReadModule().unregisterKeyListener(activityResultListener);
        AppCore.getInstance().getReadModule().registerKeyListener(activityResultListener);
        // Saved before any network call so every cancel or failure branch below can restore it.
        pendingPolicy = getFlows().getUserPolicy();
        getFlows().loadTemplates(new TaggedResultAdapter<List<TemplateDescriptor>, Void, Void>() {
            @Override
            public void onResult(boolean success, List<TemplateDescriptor> templates, Void p2, Void p3) {
                // A failed or empty template load still opens the picker, with an empty list, so
                // the user can pick the user's own policies or no protection.
                new TemplatePickerDialog(activity).showWithTemplates(templates != null ? templates : new ArrayList<TemplateDescriptor>(), null,
                        new ResultCallback<RMS_PolicyPickerResult>() {
                            @Override
                            public void onResult(final RMS_PolicyPickerResult choice) {
                                if (choice.type == RMS_PolicyPickerResult.PolicyPickerResultType.Template && choice.template == null) {
                                    // no protection: an unprotected document stays as it is
                                    if (isProtected()) {
                                        showEncryptionDialog(activity, false);
                                    }
                                    return;
                                }
                                // The new policy becomes the flows' current policy only if issuing
                                // succeeds; then the dialog opens in encrypt mode and
                                // encryptAndSave reads it through getUserPolicy.
                                getFlows().createPolicy(choice, new TaggedResultAdapter<UserPolicy, Void, Void>() {
                                    @Override
                                    public void onResult(boolean success, UserPolicy policy, Void p2, Void p3) {
                                        if (success) {
                                            showEncryptionDialog(activity, true);
                                        } else {
                                            getFlows().finishWithPolicy(pendingPolicy);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                                getFlows().finishWithPolicy(pendingPolicy);
                            }
                        });
            }
        });
    }

    private void showEncryptionDialog(FragmentActivity activity, boolean encrypt) {
        CryptDialogFragment dialog = CryptDialogFragment.newInstance(encrypt);
        dialog.setListener(encryptionDialogListener);
        // commitAllowingStateLoss lets the dialog be added from an asynchronous callback even
        // after the activity saved its state, accepting that it may be dropped on restore.
        activity.getSupportFragmentManager().beginTransaction().add(dialog, "RMS_ENCRYPT").commitAllowingStateLoss();
    }

    /**********************************************************************************************
     * #internal_listeners
     *********************************************************************************************/

    public boolean isProtected() {
        return getFlows().getUserPolicy() != null;
    }
    
    private RMS_Flows.FlowListener getFlowListener() {
        if (flowListener == null) {
            flowListener = new RMS_Flows.FlowListener() {
                @Override
                public void onFlowEvent(RMS_Flows.FlowEvent info) {
                    // The first switch drives the progress dialog: Starting and Running show or
                    // replace it with the event message, Completed and Cancelled dismiss it, and
                    // Faulted dismisses it and shows the message for six seconds.
                    switch (info.getState()) { //General
                        case Starting:
                        case Running: {
                            showProgress(info.getMessage());
                            break;
                        }
                        case Completed:
                        case Cancelled: {
                            dismissProgress();
                            break;
                        }
                        case Faulted: {
                            dismissProgress();
                            AppCore.getInstance().getToast().showTimedToast(info.getMessage(), 6 * 1000);
                            break;
                        }
                        default:
                            break;
                    }
                    // The signal is handled apart from the state, so a Completed event carrying
                    // Encrypted both dismisses progress and lets the flows finish their encrypt
                    // step; other signals, Decrypted among them, do nothing here.
                    switch (info.getSignal()) { //Signal
                        case Encrypted: {
                            getFlows().handleEncrypted();
                            break;
                        }
                        default:
                            break;
                    }
                }
            };
        }
        return flowListener;
    }

    private CryptDialogFragment.EncryptCallback encryptionDialogListener = new CryptDialogFragment.EncryptCallback() {
        @Override
        public void onConfirm(boolean encrypt) {
            if (encrypt) {
                // When the document may be saved as a new file but not changed in place, the user
                // picks a target path first; otherwise the file is saved in place with a null
                // path.
                if (AppCore.getInstance().getReadModule().getDocViewer().getDocument().canSaveAsFile() && !AppCore.getInstance().getReadModule().getDocViewer().getDocument().canModifyFile()) {
                    // Without watermark data the suggested extension is ppdf, with it pdf,
                    // matching the extension rules in encryptAndSave.
                    boolean withoutDwm = getDwmData() == null;
                    new FileNameDialog(
                            AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(),
                            AppCore.getInstance().getReadModule().getDocViewer().getDocument().getDocumentInfo().filePath,
                            withoutDwm ? "ppdf" : "pdf",
                            new FileNameDialog.SaveAsDialogListener() {
                                @Override
                                public void onOkClick(String filePath) {
                                    encryptAndSave(filePath);
                                }

                                @Override
                                public void onCancelClick() {
                                    log("UISaveAsDialog cancel");
                                    if (getFlows() != null) {
                                        // Cancelling the file name dialog restores the earlier
                                        // policy, the same as cancelling the encryption dialog.
                                        getFlows().finishWithPolicy(pendingPolicy);
                                    }
                                }
                            }).show();
                } else {
                    encryptAndSave(null);
                }
            } else {
                // Decrypt mode follows the same save-as rule as encrypt mode but always suggests
                // pdf.
                if (AppCore.getInstance().getReadModule().getDocViewer().getDocument().canSaveAsFile() && !AppCore.getInstance().getReadModule().getDocViewer().getDocument().canModifyFile()) {
                    new FileNameDialog(
                            AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(),
                            AppCore.getInstance().getReadModule().getDocViewer().getDocument().getDocumentInfo().filePath,
                            "pdf",
                            new FileNameDialog.SaveAsDialogListener() {
                                @Override
                                public void onOkClick(String filePath) {
                                    decryptAndSave(filePath);
                                }

                                @Override
                                public void onCancelClick() {
                                    log("UISaveAsDialog cancel");
                                    if (getFlows() != null) {
                                        getFlows().finishWithPolicy(pendingPolicy);
                                    }
                                }
                            }).show();
                } else {
                    decryptAndSave(null);
                }
            }
        }

        @Override
        public void onCancel() {
            log("UIEncryptionDialogEventListener cancel");
            if (getFlows() != null) {
                getFlows().finishWithPolicy(pendingPolicy);
            }
        }
    };

    private ProgressDialogFragment.DismissCallback progressDismissListener = new ProgressDialogFragment.DismissCallback() {
        @Override
        public void onCancelled(DialogInterface dialog) {
            // Cancelling the progress dialog cancels the running flow.
            getFlows().cancel();
        }
    };

    private ActivityListener activityResultListener = new DefaultActivityListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            super.onActivityResult(activity, requestCode, resultCode, data);
            
            try {
                // Exceptions here, such as a null auth callback, are logged and swallowed so the
                // static handleActivityResult below still runs for every result.
                RmsAdalAuthCallback authCallback = getFlows().getAuthCallback();
                if( authCallback.getContext() != null ) {
                    authCallback.getContext().onActivityResult(requestCode, resultCode, data);
                }
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
                e.printStackTrace();
            }
            RMS_Flows.handleActivityResult(requestCode, resultCode, data);
        }
    };

    /**********************************************************************************************
     * #document intent
     *********************************************************************************************/

    private void encryptAndSave(final String newFilePath) {
        DM_Event encryptEvent = new DM_Event() {
            @Override
            public DocumentSettings reloadFileDescriptor() {
                // A user-chosen path replaces filePath directly; otherwise the target goes in
                // owner and filePath keeps the current file.
                if (newFilePath != null) {
                    DocumentSettings fileDescriptorRef = AppCore.getInstance().getReadModule().getDocViewer().getDocument().getFileDescriptor();
                    fileDescriptorRef.filePath = newFilePath;
                    return fileDescriptorRef;
                } else if (getDwmData() == null) {
                    DocumentSettings fileDescriptorRef = AppCore.getInstance().getReadModule().getDocViewer().getDocument().getFileDescriptor();
                    if (!fileDescriptorRef.filePath.endsWith(".ppdf")) {
                        String newPath = AppFileUtil.replaceFileExtension(fileDescriptorRef.filePath, ".ppdf");
                        File f = new File(newPath);
                        File dest = f.exists() ? new File(AppFileUtil.getFileDuplicateName(newPath)) : f;
                        fileDescriptorRef.owner = dest.getPath();
                    } else {
                        fileDescriptorRef.owner = null;
                    }
                    return fileDescriptorRef;
                } else {
                    // With watermark data the protected file keeps a pdf extension, chosen by the
                    // same existing-file check.
                    DocumentSettings fileDescriptorRef = AppCore.getInstance().getReadModule().getDocViewer().getDocument().getFileDescriptor();
                    if (!fileDescriptorRef.filePath.endsWith(".pdf")) {
                        String newPath = AppFileUtil.replaceFileExtension(fileDescriptorRef.filePath, ".pdf");
                        File f = new File(newPath);
                        File dest = f.exists() ? new File(AppFileUtil.getFileDuplicateName(newPath)) : f;
                        fileDescriptorRef.owner = dest.getPath();
                    } else {
                        fileDescriptorRef.owner = null;
                    }
                    return fileDescriptorRef;
                }
            }

            @Override
            public boolean isModifySecurity() {
                return true;
            }
        };
        // The page index is set to -1 for both event types.
        encryptEvent.mPageIndex = -1;
        // Without watermark data the event uses type 3 and needs a private cache file, whose
        // duplicate name becomes mNM; with watermark data it uses type 1 and no cache file.
        if (getDwmData() == null) {
            encryptEvent.mType = 3;

            String cacheFilePath = getCacheFilePath(AppCore.getInstance().getReadModule().getDocViewer().getDocument().getDocumentInfo().filePath, false);
            RmsUtils.logDebug("path:" + cacheFilePath);
            // If no cache file can be created the save stops here with no event, no progress
            // dialog and no call to finishWithPolicy.
            if (AppUtil.isEmpty(cacheFilePath)) {
                return;
            }
            
            // getCacheFilePath returns an existing file as it is when exchange is false, so a
            // duplicate name is taken to avoid writing over it.
            encryptEvent.mNM = AppFileUtil.getFileDuplicateName(cacheFilePath);
        } else {
            encryptEvent.mType = 1;
        }
        // Data slot 10 flags whether a new path was chosen and slot 11 carries that path, which
        // may be null.
        encryptEvent.mDatas.setValue(10, newFilePath != null ? true : false);
        encryptEvent.mDatas.setValue(11, newFilePath);
        AppCore.getInstance().getReadModule().getDocEventHandler().handleEvent(3, "MicrosoftRms", encryptEvent, AppCore.getInstance().getReadModule().getDocViewer().getDocument(),
                new DM_Event.EventCallback() {
                    @Override
                    public void onEvent(DM_Event event, boolean result, int errCode, DM_Page page) {
                        if (result) {
                            DocumentSettings fileDescriptor = AppCore.getInstance().getReadModule().getDocViewer().getDocument().getFileDescriptor();
                            if (getDwmData() == null) {
                                // For the cache-file case a missing descriptor is created, a page
                                // of 0 becomes 1, and the tag is set to the cache name so
                                // clearCachedFile can find the file later.
                                if (fileDescriptor == null) {
                                    fileDescriptor = new DocumentSettings();
                                }
                                if (fileDescriptor.page == 0) {
                                    fileDescriptor.page = 1;
                                }
                                if (newFilePath != null) {
                                    fileDescriptor.filePath = newFilePath;
                                } else {
                                    fileDescriptor.filePath = AppCore.getInstance().getReadModule().getDocViewer().getDocument().getDocumentInfo().filePath;
                                }
                                fileDescriptor.tag = event.mNM;
                                fileDescriptor.securityName = "MicrosoftRms";
                                // Permissions come from the flows' current policy, the one just
                                // issued by createPolicy.
                                fileDescriptor.securityPermissions = RmsUtils.getPermissionFlags(getFlows().getUserPolicy());

                                RmsUtils.logDebug("event.mNM:" + event.mNM);
                                
                                fileDescriptor.encryptType = 2;
                                AppCore.getInstance().getReadModule().getDocViewer().getDocument().setFileDescriptor(fileDescriptor);
                            } else if (fileDescriptor != null) {
                                fileDescriptor.encryptType = 1;
                            }
                            // With IS_ENABLED false the save counts as done, so undo history and
                            // the modified flag are cleared; otherwise the descriptor is only
                            // marked as coming from the cache.
                            if (!AppConfig.IS_ENABLED) {
                                // Clear the modified states after saving.
                                AppCore.getInstance().getReadModule().getDocViewer().getDocument().clearUndoRedo();
                                AppCore.getInstance().getReadModule().getDocViewer().getDocument().setModified(false);
                            } else {
                                if (fileDescriptor != null) {
                                    fileDescriptor.fromCache = true;
                                }
                            }
                            AppCore.getInstance().getReadModule().getDocViewer().refreshDocument();

                            // Both values stay empty strings when there is no policy or no
                            // watermark key, and updateRmsInfo receives them anyway.
                            String policyTag = "";
                            String dwmKey = "";
                            UserPolicy policy = getFlows().getUserPolicy();
                            if (policy != null) {
                                policyTag = policy.getName();
                                Map<String, String> appData = policy.getEncryptedAppData();
                                if (appData != null && appData.keySet() != null) {
                                    for (String key : appData.keySet()) {
                                        if (key != null && key.trim().startsWith("FXRMSDWM-")) {
                                            dwmKey = key.trim();
                                            break;
                                        }
                                    }
                                }
                            }
                            AppCore.getInstance().getEventManager().updateRmsInfo(AppCore.getInstance().getReadModule().getDocViewer().getDocument(), policyTag, dwmKey);
                        }
                        // Completed with the Encrypted signal is posted whether or not result is
                        // true, so the progress dialog is always dismissed and the flows'
                        // handleEncrypted always runs.
                        getFlowListener().onFlowEvent(new RMS_Flows.FlowEvent(RMS_Flows.TaskState.Completed, "encrypt succeed", true,
                                RMS_Flows.Signal.Encrypted));
                    }
                });
        // The progress dialog is shown through the same listener, so the Completed event from the
        // callback above is what dismisses it.
        getFlowListener().onFlowEvent(
                new RMS_Flows.FlowEvent(RMS_Flows.TaskState.Starting, AppResource.getAppStringRes("rv_sign_waiting", R.string.rv_sign_waiting), true));
    }

    private void decryptAndSave(final String newFilePath) {
        DM_Event decryptEvent = new DM_Event() {
            @Override
            public DocumentSettings reloadFileDescriptor() {
                // As in encryptAndSave, a chosen path replaces filePath; otherwise a pdf target,
                // or its duplicate when taken, goes in owner, and a file already ending in .pdf
                // gets a null owner.
                if (newFilePath != null) {
                    DocumentSettings fileDescriptorRef = AppCore.getInstance().getReadModule().getDocViewer().getDocument().getFileDescriptor();
                    fileDescriptorRef.filePath = newFilePath;
                    return fileDescriptorRef;
                } else {
                    DocumentSettings fileDescriptorRef = AppCore.getInstance().getReadModule().getDocViewer().getDocument().getFileDescriptor();
                    if (!fileDescriptorRef.filePath.endsWith(".pdf")) {
                        String newPath = AppFileUtil.replaceFileExtension(fileDescriptorRef.filePath, ".pdf");
                        File f = new File(newPath);
                        File dest = f.exists() ? new File(AppFileUtil.getFileDuplicateName(newPath)) : f;
                        fileDescriptorRef.owner = dest.getPath();
                    } else {
                        fileDescriptorRef.owner = null;
                    }
                    return fileDescriptorRef;
                }
            }

            @Override
            public boolean isModifySecurity() {
                return true;
            }

        };
        // A descriptor with page 2 selects event type 4 with a cache file named from the chosen
        // path or the current file; any other case uses type 2 without a cache file.
        boolean isOpened = AppCore.getInstance().getReadModule().getDocViewer().getDocument().getFileDescriptor() != null
                && AppCore.getInstance().getReadModule().getDocViewer().getDocument().getFileDescriptor().page == 2;
        if (isOpened) {
            decryptEvent.mType = 4;
            String cacheFilePath = newFilePath != null ? getCacheFilePath(newFilePath, false) : getCacheFilePath(AppCore.getInstance().getReadModule().getDocViewer().getDocument()
                    .getDocumentInfo().filePath, false);
            // As in encryptAndSave, failure to create the cache file ends the save before any
            // event or progress dialog.
            if (AppUtil.isEmpty(cacheFilePath)) {
                return;
            }
            
            decryptEvent.mNM = AppFileUtil.getFileDuplicateName(cacheFilePath);
        } else {
            decryptEvent.mType = 2;
        }
        decryptEvent.mPageIndex = -1;
        decryptEvent.mDatas.setValue(10, newFilePath != null ? true : false);
        decryptEvent.mDatas.setValue(11, newFilePath);
        AppCore.getInstance().getReadModule().getDocEventHandler().handleEvent(3, "MicrosoftRms", decryptEvent, AppCore.getInstance().getReadModule().getDocViewer().getDocument(),
                new DM_Event.EventCallback() {
                    @Override
                    public void onEvent(DM_Event event, boolean result, int errCode, DM_Page page) {
                        log("### result Decrypt");
                        if (result) {
                            DocumentSettings fileDescriptor = AppCore.getInstance().getReadModule().getDocViewer().getDocument().getFileDescriptor();
                            // Only the page 2 case records the cache name as the tag and writes
                            // the descriptor back; both cases set encryptType 1.
                            if (fileDescriptor != null && fileDescriptor.page == 2) {
                                fileDescriptor.encryptType = 1;
                                fileDescriptor.tag = event.mNM;
                                AppCore.getInstance().getReadModule().getDocViewer().getDocument().setFileDescriptor(fileDescriptor);
                            } else if (fileDescriptor != null) {
                                fileDescriptor.encryptType = 1;
                            }
                            // Unlike encryptAndSave, a successful decrypt always clears undo
                            // history and the modified flag, whatever IS_ENABLED holds.
                            AppCore.getInstance().getReadModule().getDocViewer().getDocument().clearUndoRedo();
                            AppCore.getInstance().getReadModule().getDocViewer().getDocument().setModified(false);
                            AppCore.getInstance().getReadModule().getDocViewer().refreshDocument();
                        }
                        // Completed is posted whatever the result, so progress is dismissed; the
                        // Decrypted signal has no handler in the flow listener.
                        getFlowListener().onFlowEvent(new RMS_Flows.FlowEvent(RMS_Flows.TaskState.Completed, "decrypt succeed", true,
                                RMS_Flows.Signal.Decrypted));
                    }
                });
        getFlowListener().onFlowEvent(
                new RMS_Flows.FlowEvent(RMS_Flows.TaskState.Starting, AppResource.getAppStringRes("rv_sign_waiting", R.string.rv_sign_waiting), true));
        return;
    }

    /**********************************************************************************************
     * #private_file_management
     *********************************************************************************************/

    /**
     * 在私有缓存中生成一个文件，供私有文件读写。
     * 
     * 如果现在名称已经存在，要么替换要么复用。
     */
    public String getCacheFilePath(String path, boolean exchange) {
        String cachePath = AppCore.getInstance().getAppContext().getCacheDir() + "/pfile";
        File cacheDicrectory = new File(cachePath);
        cacheDicrectory.exists();
        // mkdirs creates the folder when it is missing; if it still does not exist afterwards,
        // null is returned.
        cacheDicrectory.mkdirs();
        if (cacheDicrectory.exists()) {
            // The cache file takes the name AppFileUtil.getFileName derives from path, so two
            // sources with the same name share one cache entry.
            File cachedPrivateFile = new File(cacheDicrectory, AppFileUtil.getFileName(path));
            // With exchange true an existing file is deleted and recreated empty; with exchange
            // false it is returned unchanged, contents included.
            if (cachedPrivateFile.exists() && exchange) {
                cachedPrivateFile.delete();
            } else if (cachedPrivateFile.exists()) {
                return cachedPrivateFile.getPath();
            }
            try {
                // createNewFile returns false if the file appeared meanwhile, and that case, like
                // an I/O exception, ends in null.
                if (cachedPrivateFile.createNewFile()) {
                    return cachedPrivateFile.getPath();
                }
            } catch (Exception ex) {
                LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + ex.getMessage());
                ex.printStackTrace();
            }
        }
        return null;
    }

    public void clearCache() {
        String path = AppCore.getInstance().getAppContext().getCacheDir() + "/pfile";
        File cacheDicrectory = new File(path);
        // Removes the cached files that encryptAndSave and decryptAndSave created, the folder
        // being the one getCacheFilePath uses.
        if (cacheDicrectory.exists()) {
            AppFileUtil.deleteFolder(cacheDicrectory, false);
        }
    }

    /**********************************************************************************************
     * #ui_utilities
     *********************************************************************************************/

    public void showProgress(String msg) {
        FragmentActivity activity = (FragmentActivity) AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity();
        if (activity == null) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any earlier progress fragment is removed in the same transaction, so only one stays
        // under the tag and the newest message replaces the old.
        Fragment prev = fm.findFragmentByTag("TAG_FRAGMENT_PROGRESS");
        if (prev != null) {
            ft.remove(prev);
        }
        ProgressDialogFragment childFragment = ProgressDialogFragment.newInstance(msg, false);
        // The dismiss listener lets the user's cancelling of the dialog cancel the running flow.
        childFragment.setListener(progressDismissListener);
        ft.add(childFragment, "TAG_FRAGMENT_PROGRESS");
        ft.commitAllowingStateLoss();
        // Stored because a fragment added with a commit that has not run yet is not found by
        // findFragmentByTag, and dismissProgress falls back to this reference.
        progressDialog = childFragment;
    }

    public void dismissProgress() {
        FragmentActivity activity = (FragmentActivity) AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity();
        if (activity == null) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        ProgressDialogFragment prev = (ProgressDialogFragment) fm.findFragmentByTag("TAG_FRAGMENT_PROGRESS");
        // The fragment found by tag is preferred; the stored reference covers a dismiss that
        // arrives before the add transaction has run.
        if (prev != null) {
            AppCore.getInstance().getDialogManager().dismissDialog(prev);
        } else if (progressDialog != null) {
            AppCore.getInstance().getDialogManager().dismissDialog(progressDialog);
        }
        // Cleared in every case after an attached activity was found, so a later dismiss does not
        // act on a dialog already gone.
        progressDialog = null;
    }

    /**********************************************************************************************
     * #log
     *********************************************************************************************/

    // Logging is disabled.
    void log(Object s) {
    }
}
