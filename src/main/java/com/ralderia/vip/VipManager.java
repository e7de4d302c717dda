/*
 * Sends membership requests and reports the outcome to the caller's Handler as a message code.
 * checkVipRights and loginSso first check needsLogin and answer without network access when login
 * is needed. Every xUtils callback, whether success, error or cancel, sends exactly one result
 * message. uploadDocument also streams progress and keeps its Cancelable in uploadTask until the
 * request finishes.
 */
package com.ralderia.vip;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.ApiUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.common.ConfigUtil;
import com.ralderia.module.connectpdf.account.AccountPrefs;

import java.io.File;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 会员相关的网络请求：会员鉴权、单点登录换取 service ticket、上传要转换的文档。
 * The answers go to the caller's handler as message codes.
 */
public class VipManager {
    /** 是会员，data 里的 expire_time 是到期时间 */
    private static final int VIP_YES = 10000;
    /** 不是会员 */
    private static final int VIP_NO = 10001;
    /** 鉴权失败（未登录或网络错误），obj 是服务端的提示 */
    private static final int VIP_FAIL = 10002;
    /** 上传成功，obj 是服务端返回的文件信息 */
    private static final int UPLOAD_SUCCESS = 10007;
    /** 上传请求出错（页面提示检查网络并可重试） */
    private static final int UPLOAD_ERROR = 10008;
    /** 服务端拒绝了上传（其他情况） */
    private static final int UPLOAD_FAIL = 10009;
    /** 上传被取消 */
    private static final int UPLOAD_CANCELLED = 10010;
    /** 上传进度，data 里是 current 和 total */
    private static final int UPLOAD_PROGRESS = 10011;

    /**
     * Sent as the service parameter by loginSso, so the ticket it gets back is issued for this
     * service.
     */
    private static final String SERVICE_URL = "http://vip.reader.example/shiro-cas";

    /**
     * Created eagerly when the class loads, so every caller shares one instance and one
     * uploadTask.
     */
    private static VipManager instance = new VipManager();

    /**
     * Handle callers can use to cancel the running upload. It is set from post's return value,
     * cleared in onFinished, and replaced by each new upload.
     */
    private Callback.Cancelable uploadTask;

    public static VipManager getInstance() {
        return instance;
    }

    public Callback.Cancelable getUploadTask() {
        return uploadTask;
    }

    private static String apiUrl(String pathKey) {
        return ConfigUtil.getValue("url_ip_protocol") + "://" + ConfigUtil.getValue("url_ip") + "/" + ConfigUtil.getValue(pathKey);
    }

    private static void send(Handler handler, int what, Object obj) {
        // obtainMessage fills in both what and obj, so receivers read the payload from msg.obj.
        Message msg = handler.obtainMessage(what, obj);
        handler.sendMessage(msg);
    }

    /**
     * 会员鉴权：未登录直接回 10002；否则把 tgt 和 userId 发给会员服务器，
     * 回复 {"ret":"200","msg":...,"obj":{"isVip":...,"expire_time":...}}。
     */
    public void checkVipRights(final Handler handler, String vipType) {
        AccountPrefs account = AppCore.getInstance().getConnectAccount();
        // A logged-out account gets VIP_FAIL with a null obj and no request is sent.
        if (account.needsLogin()) {
            send(handler, VIP_FAIL, null);
            return;
        }
        RequestParams params = ApiUtil.buildRequestParams(apiUrl("url_vip_rights_path"));
        params.addParameter("tgt", account.getTgt());
        params.addParameter("userId", account.getUserId());
        params.addParameter("vipType", vipType);
        // Only the connect timeout is set to 10 seconds; the read timeout keeps whatever
        // buildRequestParams gave.
        params.setConnectTimeout(10000);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The cast fails on a body that is not a JSON object. The catch below turns
                    // that into VIP_FAIL.
                    JSONObject res = (JSONObject) new JSONTokener(result).nextValue();
                    // Any ret other than "200" is VIP_FAIL, carrying the server's msg as obj.
                    if (!"200".equals(res.getString("ret"))) {
                        send(handler, VIP_FAIL, res.optString("msg"));
                        return;
                    }
                    // A missing obj throws and ends in the catch as VIP_FAIL with a null obj.
                    JSONObject data = res.getJSONObject("obj");
                    // A reply without isVip counts as not a member.
                    if (data.optBoolean("isVip", false)) {
                        // Only VIP_YES carries extra data: msg in obj and expire_time in the
                        // Bundle, which WebViewVipActivity reads.
                        Message msg = handler.obtainMessage(VIP_YES, res.optString("msg"));
                        Bundle bundle = new Bundle();
                        bundle.putString("expire_time", data.optString("expire_time", ""));
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    } else {
                        send(handler, VIP_NO, res.optString("msg"));
                    }
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    send(handler, VIP_FAIL, null);
                }
            }

            // Network errors and cancellation both look like a failed check, so receivers cannot
            // tell them apart.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                send(handler, VIP_FAIL, null);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                send(handler, VIP_FAIL, null);
            }

            @Override
            public void onFinished() {
            }
        });
    }

    public void checkVip(Handler handler, String vipType) {
        checkVipRights(handler, vipType);
    }

    /**
     * 用 tgt 向单点登录服务器换取 service ticket；obj 是 ticket，失败时为 null。
     */
    public void loginSso(final Handler handler) {
        // Read before the login check; it is used only once the account is known not to need
        // login.
        String tgt = AppCore.getInstance().getConnectAccount().getTgt();
        if (AppCore.getInstance().getConnectAccount().needsLogin()) {
            // loginSso always answers with what 0. Callers tell success from failure only by
            // whether obj is null.
            send(handler, 0, null);
            return;
        }
        String url = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/"
                + ConfigUtil.getValue("url_loginsecond_path") + "/" + tgt;
        RequestParams params = ApiUtil.buildRequestParams(url);
        params.addParameter("service", SERVICE_URL);
        params.setConnectTimeout(10000);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The trimmed body is the ticket. A body that StringUtil2.isEmpty rejects gives
                // null.
                send(handler, 0, com.sohu.snsbridge.StringUtil2.isEmpty(result) ? null : result.trim());
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                send(handler, 0, null);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                send(handler, 0, null);
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 上传要转换的文档；回复 {"ret":"200","msg":...,"obj":文件信息}。
     */
    public void uploadDocument(final Handler handler, File file, String fileType) {
        // the document goes to the converter (url_pdfio)
        RequestParams params = ApiUtil.buildRequestParams(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/" + ConfigUtil.getValue("url_upload_path"));
        // Multipart, so the file travels in the body along with userId, tgt and fileType. No login
        // check is made before sending.
        params.setMultipart(true);
        params.addBodyParameter("userId", AppCore.getInstance().getConnectAccount().getUserId());
        params.addBodyParameter("tgt", AppCore.getInstance().getConnectAccount().getTgt());
        params.addBodyParameter("fileType", fileType);
        params.addBodyParameter("file", file);
        params.setConnectTimeout(10000);
        // Keeps the returned Cancelable so getUploadTask can offer cancelling while the request
        // runs.
        uploadTask = x.http().post(params, new Callback.ProgressCallback<String>() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                // Progress of downloading the reply is dropped; only upload progress reaches the
                // handler.
                if (!isUploading) {
                    return;
                }
                // Sends raw byte counts, so the receiver works out the share. For example, current
                // 500000 of total 2000000 is 25 percent.
                Message msg = handler.obtainMessage(UPLOAD_PROGRESS);
                Bundle bundle = new Bundle();
                bundle.putLong("current", current);
                bundle.putLong("total", total);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject res = (JSONObject) new JSONTokener(result).nextValue();
                    if ("200".equals(res.getString("ret"))) {
                        // obj is passed on as a string. A reply without obj throws and is reported
                        // as UPLOAD_FAIL with a null obj.
                        send(handler, UPLOAD_SUCCESS, res.getString("obj"));
                    } else {
                        send(handler, UPLOAD_FAIL, res.optString("msg"));
                    }
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦2！！！" + getClass() + e.getMessage());
                    send(handler, UPLOAD_FAIL, null);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                send(handler, UPLOAD_ERROR, null);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                send(handler, UPLOAD_CANCELLED, null);
            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancel alike, so getUploadTask answers null once
                // any upload has ended.
                uploadTask = null;
            }
        });
    }
}
