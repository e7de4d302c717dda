/*
 * Holds process-wide plugin framework settings in one eagerly created instance reached through
 * getInstance(); the private constructor prevents any other copy. Most members are plain flag and
 * value accessors, but setAllowAutoResumeDownload also acts: turning it on queues a resume of all
 * download tasks. Channel and client IDs start as empty strings, and the dialog and HTTP client
 * factories stay null until set.
 */
package com.sohu.android.plugin;

import android.content.Context;

import com.sohu.android.plugin.download.DownloadManager;
import com.sohu.android.plugin.internal.PluginHandlerThread;
import com.sohu.android.plugin.widget.DialogFactory;

import okhttp3.OkHttpClient;

public final class STeamerConfiguration {

	private static STeamerConfiguration instance = new STeamerConfiguration();
	private boolean checkUpgradeAuto = true;
	private boolean crashRestartEnable = false;
	private String channelId = "";
	private String clientId = "";
	private boolean httpsOn = false;
	private DialogFactory dialogFactory;
	private boolean allowAutoResumeDownload = true;
	private boolean autoResumeProxyService = true;
	private OkHttpClientFactory okHttpClientFactory;

	public static STeamerConfiguration getInstance() {
		return instance;
	}

	private STeamerConfiguration() {
	}

	public  void setCheckUpgradeAuto(boolean checkUpgradeAuto) {
		this.checkUpgradeAuto  = checkUpgradeAuto;
	}

	public boolean isCheckUpgradeAuto() {
		return checkUpgradeAuto;
	}

	public void setCrashRestartEnable(boolean enable) {
		this.crashRestartEnable = enable;
	}

	public boolean isCrashRestartEnable() {
		return this.crashRestartEnable;
	}

	public void setChannelID(String channelID) {
		this.channelId = channelID;
	}

	public String getChannelID() {
		return this.channelId;
	}

	public void setClientID(String clientId) {
		this.clientId = clientId;
	}

	public String getClientID() {
		return this.clientId;
	}

	public void setHttpsOn(boolean httpsOn) {
		this.httpsOn = httpsOn;
	}

	public boolean getHttpsOn() {
		return this.httpsOn;
	}

	public void setDialogFactory(DialogFactory dialogFactory) {
		this.dialogFactory = dialogFactory;
	}

	public DialogFactory getDialogFactory() {
		return this.dialogFactory;
	}

	/**
	 * Returns early when the value is unchanged, so repeated calls with true queue no extra
	 * resume. Only a change from false to true posts resumeAllTask to the plugin handler thread; a
	 * change to false just stores the flag. The given context is held by the posted runnable until
	 * it runs.
	 */
	public void setAllowAutoResumeDownload(final Context context, boolean allowAutoResumeDownload) {
		if (this.allowAutoResumeDownload == allowAutoResumeDownload) return;

		this.allowAutoResumeDownload = allowAutoResumeDownload;
		if (allowAutoResumeDownload) {
			PluginHandlerThread.defaultHandler().post(new Runnable() {
				@Override
				public void run() {
					DownloadManager.getDownloadManager(context).resumeAllTask();
				}
			});
		}
	}

	public boolean isAllowAutoResumeDownload() {
		return allowAutoResumeDownload;
	}

	public void setAutoResumeProxyService(boolean autoResumeProxyService) {
		this.autoResumeProxyService = autoResumeProxyService;
	}

	public boolean isAutoResumeProxyService() {
		return autoResumeProxyService;
	}

	public void setOkHttpClientFactory(OkHttpClientFactory<OkHttpClient> okHttpClientFactory) {
		this.okHttpClientFactory = okHttpClientFactory;
	}

	/**
	 * The field is declared with the raw interface type, so this getter hands it back typed as a
	 * factory of OkHttpClient without a checked cast.
	 */
	@SuppressWarnings("unchecked")
	public OkHttpClientFactory<OkHttpClient> getOkHttpClientFactory() {
		return okHttpClientFactory;
	}

	public interface OkHttpClientFactory<T> {
		T getOkHttpClient();
	}
}
