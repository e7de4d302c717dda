/*
 * Runs two background polling loops against server endpoints looked up in ServiceConfig, and hands
 * the results to the app's event manager through one result handler. startMessagePolling starts a
 * looper thread that sends one combined request for message types 102, 103 and 105 every
 * askMsgIntervalTime. startPolling checks the open document's version and share-review state once,
 * then starts a second looper thread that polls type 106 for each ID in reviewSessionIds every
 * askReviewIntervalTime. Both loops parse responses on their worker threads and pass results as
 * Message codes 1, 4, 5, 7 and 8 to resultHandler. Server polling times and the config requests
 * update the shared interval fields, which each loop reads when it schedules its next turn; each
 * stop method quits the looper its start method created.
 */
package com.ralderia.module.connectpdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.logger.FileLogger;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.HttpRequestUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.TextBuilder;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.module.sharedreview.ReviewLifecycle;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MessagePollingManager {
	/**
	 * Milliseconds between combined message polls. The constructor replaces this 15000 default
	 * with the stored preference, and requestPollingConfig and both poll methods overwrite it at
	 * run time.
	 */
	private long askMsgIntervalTime = 15000;
	/**
	 * Milliseconds between type-106 review polls. Every place that sets askMsgIntervalTime from
	 * the server also copies it here, so after such a response both loops use one interval.
	 */
	private long askReviewIntervalTime = 10000;
	/**
	 * Set from the maxPollingNotResultCount field of the polling config and saved to the msgCenter
	 * preferences.
	 */
	private int maxPollingNotResultCount = 1000;
	private Runnable reviewPollingRunnable;
	private Runnable messagePollingRunnable;
	/**
	 * Assigned on the review loop's worker thread once it has prepared its looper, so it stays
	 * null until that thread runs; stopPolling checks for null.
	 */
	private Handler reviewPollingHandler;
	private Handler messagePollingHandler;
	/**
	 * Gate for checkShareReview. It is cleared while a pending review is being started and set
	 * again when resultHandler handles what 4.
	 */
	private boolean shareReviewQueryEnabled = true;
	/**
	 * Stays true until checkShareReview finds a pending review with all required fields or gets a
	 * non-zero ret; startPolling resets it.
	 */
	private boolean checkPendingReview = true;
	/**
	 * Follows the lifecycle callbacks below. While it is false, finished reviews send no what 5
	 * message.
	 */
	private boolean reviewActive = true;
	/**
	 * Review session IDs that the review loop polls with type 106. Every access synchronizes on
	 * the list itself, because checkShareReview, resultHandler and the loop thread use it from
	 * different threads.
	 */
	private ArrayList<String> reviewSessionIds = new ArrayList<>();
	/**
	 * Sent as cAppID in the 103 entry. It stays empty until ConnectPdfHelper.loadCredentials
	 * returns a non-empty value, and is then reused without reloading.
	 */
	private String appId = "";
	/**
	 * Scratch lists rebuilt by checkShareReview from one response; finishedReviews is also
	 * refilled by the type-106 handling in both poll methods.
	 */
	private ArrayList<JSONObject> pendingReviews = new ArrayList<>();
	private ArrayList<JSONObject> finishedReviews = new ArrayList<>();
	/**
	 * Registered in startPolling and removed in stopPolling. Its callbacks only flip reviewActive,
	 * which gates what 5 messages and, together with checkPendingReview, gates checkShareReview.
	 */
	private ReviewLifecycle reviewLifecycle = new ReviewLifecycle() {
		@Override
		public void start() {
			reviewActive = true;
		}

		@Override
		public void stop() {
			reviewActive = false;
		}
	};
	/**
	 * Created with the no-argument Handler constructor, so it binds to the looper of the thread
	 * that constructs this manager, and every result message is handled on that thread.
	 */
	private ResultHandler resultHandler = new ResultHandler();

	/**
	 * Turns worker-thread results into event manager calls: what 1 is a version notice, 4 starts a
	 * review, 5 ends a review, and 7 and 8 are change messages. Any other code is ignored.
	 */
	class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			JSONObject jsonObj;
			JSONArray jsonArray;
			JSONObject review;
			String reviewSessionID;
			switch (msg.what) {
				// msg.obj is the non-empty data array from checkVersionNotification; only its
				// first element is reported.
				case 1:
					try {
						jsonArray = (JSONArray) msg.obj;
						if (jsonArray.length() > 0) {
							jsonObj = jsonArray.getJSONObject(0);
							AppCore.getInstance().getEventManager().onVersionNotification(jsonObj);
							return;
						}
						return;
					} catch (Exception e) {
						LogUtil.log("Exception", new StringBuilder("\u62a5\u9519\u55661\uff01\uff01\uff01").append(getClass()).append(e.getMessage()).toString());
						e.printStackTrace();
						return;
					}
				// Re-enables the share-review queries that checkShareReview disabled before
				// sending this message. The review starts only if a document is still open when
				// the message is handled; isAnonymous 1 maps to true and any other value to false.
				case 4:
					review = (JSONObject) msg.obj;
					shareReviewQueryEnabled = true;
					try {
						if (AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument() != null) {
							AppCore.getInstance().getEventManager().startShareReview(review.getString("reviewSessionID"), review.getString("cUserID"), review.getInt("isAnonymous") == 1);
							return;
						}
						return;
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
				// The session is dropped from the review loop first, so polling for it stops even
				// when no document is open any more.
				case 5:
					review = (JSONObject) msg.obj;
					try {
						reviewSessionID = review.getString("reviewSessionID");
						synchronized (reviewSessionIds) {
							if (reviewSessionIds.contains(reviewSessionID)) {
								reviewSessionIds.remove(reviewSessionID);
							}
						}
						if (AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument() != null) {
							AppCore.getInstance().getEventManager().endShareReview(review.getString("reviewSessionID"));
							return;
						}
						return;
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
				// Change types 0 to 6 and 8 to 10 return here without dispatch. Any other value
				// reaches onChangeMessage, and so does a changeType that cannot be read as an int,
				// after the exception is logged.
				case 7:
					try {
						switch (((JSONObject) msg.obj).getInt("changeType")) {
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 8:
							case 9:
							case 10:
								return;
							default:
								break;
						}
					} catch (Exception e) {
						LogUtil.log("Exception", new StringBuilder("\u62a5\u9519\u55661\uff01\uff01\uff01").append(getClass()).append(e.getMessage()).toString());
					}
					AppCore.getInstance().getEventManager().onChangeMessage((JSONObject) msg.obj);
					return;
				// Applies the same filter as what 7, but items that pass go to
				// onOtherChangeMessage.
				case 8:
					try {
						switch (((JSONObject) msg.obj).getInt("changeType")) {
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 8:
							case 9:
							case 10:
								return;
							default:
								break;
						}
					} catch (Exception e) {
						LogUtil.log("Exception", new StringBuilder("\u62a5\u9519\u55661\uff01\uff01\uff01").append(getClass()).append(e.getMessage()).toString());
					}
					AppCore.getInstance().getEventManager().onOtherChangeMessage((JSONObject) msg.obj);
					return;
				default:
					return;
			}
		}
	}

	/**
	 * Stored intervals are in seconds and are converted to milliseconds; for example, a stored 20
	 * gives 20000. With nothing stored, the defaults 15 and 10 match the field initializers.
	 */
	public MessagePollingManager() {
		this.askMsgIntervalTime = (long) (AppCore.getInstance().getPreferences().getInt("msgCenter", "mAskMsgIntervalTime", 15) * 1000);
		this.askReviewIntervalTime = (long) (AppCore.getInstance().getPreferences().getInt("msgCenter", "mAskSRIntervalTime", 10) * 1000);
	}

	/**
	 * Starts the account message loop (what 6). stopMessagePolling quits
	 * that looper.
	 */
	public void startMessagePolling() {
		AppCore.getInstance().getThreadManager().execute(createMessagePollingRunnable());
	}

	/**
	 * Quitting the looper ends Looper.loop on the worker thread, so its runnable returns and any
	 * pending what 6 is dropped. Has no effect until the worker has created messagePollingHandler.
	 */
	public void stopMessagePolling() {
		if (this.messagePollingHandler != null) {
			this.messagePollingHandler.getLooper().quit();
		}
	}

	/**
	 * Resets all review state before the one-off document check, so a restarted session can pick
	 * up a pending review again. The loop starts with whatever IDs are in the list, which is empty
	 * until checkShareReview adds one.
	 */
	public void startPolling() {
		this.shareReviewQueryEnabled = true;
		this.checkPendingReview = true;
		this.reviewActive = true;
		synchronized (this.reviewSessionIds) {
			this.reviewSessionIds.clear();
		}
		queryDocumentState();
		AppCore.getInstance().getEventManager().addReviewLifecycle(this.reviewLifecycle);
		AppCore.getInstance().getThreadManager().execute(createReviewPollingRunnable());
	}

	/**
	 * The list is cleared first so any later loop turn finds no sessions to poll; then the
	 * listener is removed and the review looper is quit.
	 */
	public void stopPolling() {
		synchronized (this.reviewSessionIds) {
			this.reviewSessionIds.clear();
		}
		AppCore.getInstance().getEventManager().removeReviewLifecycle(this.reviewLifecycle);
		if (this.reviewPollingHandler != null && this.reviewPollingHandler.getLooper() != null) {
			this.reviewPollingHandler.getLooper().quit();
		}
	}

	/**
	 * Nothing is sent without an access token. Only cReviewAutoOperTime is used: it goes to the
	 * event manager when ret is 0, while a non-zero ret writes the server message to the file log.
	 */
	public void requestServiceOptionConfig() {
		if (AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())) {
			return;
		}
		AppCore.getInstance().getThreadManager().execute(new Runnable() {
			@Override
			public void run() {
				TextBuilder builder = new TextBuilder();
				builder.appendText("?access-token=").appendText(ZalteroAccountModule.getInstance().getAccessToken());
				String url = ServiceConfig.getInstance().getUrl("fcp_server_option_config") + builder.toString();
				JSONObject config = null;
				String jsonString = HttpRequestUtil.get("fcp_server_option_config", url, null);
				if (AppUtil.isEmpty(jsonString)) {
					return;
				}
				try {
					// A response whose top-level value is not an object throws ClassCastException
					// here, and the catch below only logs it.
					JSONObject jsonObj = (JSONObject) new JSONTokener(jsonString).nextValue();
					if (jsonObj.getInt("ret") == 0) {
						if (!jsonObj.isNull("data")) {
							config = jsonObj.getJSONObject("data");
						}
						if (!config.isNull("cReviewAutoOperTime")) {
							AppCore.getInstance().getEventManager().setReviewAutoOperTime(config.getInt("cReviewAutoOperTime"));
						}
					} else {
						FileLogger.writeLog("CTP_askServiceOptionConfig_ERR:", "msg:" + jsonObj.getString("message"));
					}
				} catch (Exception e) {
					LogUtil.log("Exception", new StringBuilder("\u62a5\u9519\u55661\uff01\uff01\uff01").append(getClass()).append(e.getMessage()).toString());
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The data field is an array, and only its first object is read. minimumPollingTime is in
	 * seconds and sets both intervals and both preference keys; for example, 30 gives 30000 ms for
	 * each loop and stores 30 under both keys, so the next constructor starts with it.
	 */
	public void requestPollingConfig() {
		if (AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())) {
			return;
		}
		AppCore.getInstance().getThreadManager().execute(new Runnable() {
			@Override
			public void run() {
				String getReviewByIdUrl;
				// The token is checked again because it can change between scheduling and running;
				// without one, the URL carries no token.
				if (!AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())) {
					TextBuilder builder = new TextBuilder();
					builder.appendText("?access-token=").appendText(ZalteroAccountModule.getInstance().getAccessToken());
					getReviewByIdUrl = ServiceConfig.getInstance().getUrl("fcp_messages_polling_config") + builder.toString();
				} else {
					getReviewByIdUrl = ServiceConfig.getInstance().getUrl("fcp_messages_polling_config");
				}
				JSONObject config = null;
				String jsonString = HttpRequestUtil.get("fcp_messages_polling_config", getReviewByIdUrl, null);
				if (AppUtil.isEmpty(jsonString)) {
					return;
				}
				try {
					JSONObject jsonObj = (JSONObject) new JSONTokener(jsonString).nextValue();
					if (jsonObj.getInt("ret") == 0) {
						if (!jsonObj.isNull("data")) {
							config = jsonObj.getJSONArray("data").getJSONObject(0);
						}
						if (!config.isNull("minimumPollingTime")) {
							askMsgIntervalTime = (long) (config.getInt("minimumPollingTime") * 1000);
							AppCore.getInstance().getPreferences().setInt("msgCenter", "mAskMsgIntervalTime", (int) (askMsgIntervalTime / 1000));
							askReviewIntervalTime = askMsgIntervalTime;
							AppCore.getInstance().getPreferences().setInt("msgCenter", "mAskSRIntervalTime", (int) (askReviewIntervalTime / 1000));
						}
						if (!config.isNull("maxPollingNotResultCount")) {
							maxPollingNotResultCount = config.getInt("maxPollingNotResultCount");
							AppCore.getInstance().getPreferences().setInt("msgCenter", "maxPollingNotResultCount", maxPollingNotResultCount);
						}
					}
				} catch (Exception e) {
					LogUtil.log("Exception", new StringBuilder("\u62a5\u9519\u55661\uff01\uff01\uff01").append(getClass()).append(e.getMessage()).toString());
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Both checks run in order on one pool thread, so the share-review query starts only after the
	 * version request has finished.
	 */
	private void queryDocumentState() {
		AppCore.getInstance().getThreadManager().execute(new Runnable() {
			@Override
			public void run() {
				checkVersionNotification();
				checkShareReview();
			}
		});
	}

	/**
	 * Each call creates a new runnable and stores it in reviewPollingRunnable. The looper, and so
	 * reviewPollingHandler, belong to the pool thread that runs it, and the first what 3 is sent
	 * at once.
	 */
	private Runnable createReviewPollingRunnable() {
		this.reviewPollingRunnable = new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				reviewPollingHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Only what 3 drives the review loop; any other code is ignored and does
						// not reschedule.
						if (msg.what != 3) {
							return;
						}
						ArrayList<String> sessionIds;
						// Copying under the lock lets the network calls run without holding it, so
						// other threads can add or remove IDs in the meantime; changes show on the
						// next turn.
						synchronized (reviewSessionIds) {
							sessionIds = new ArrayList<>(reviewSessionIds);
						}
						for (String reviewSessionID : sessionIds) {
							pollMessagesOfType(106, reviewSessionID);
						}
						// The next turn is scheduled after the polls, so the gap is
						// askReviewIntervalTime plus the time the requests took, using the latest
						// interval value.
						reviewPollingHandler.sendEmptyMessageDelayed(3, askReviewIntervalTime);
					}
				};
				reviewPollingHandler.sendEmptyMessage(3);
				Looper.loop();
			}
		};
		return this.reviewPollingRunnable;
	}

	/**
	 * Follows the same pattern as the review loop: the pool thread that runs this becomes the
	 * looper thread for messagePollingHandler.
	 */
	private Runnable createMessagePollingRunnable() {
		this.messagePollingRunnable = new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				messagePollingHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what != 6) {
							return;
						}
						// While no app ID is known, a turn with neither the home activity nor the
						// reader activity present returns before rescheduling. That ends the loop
						// until startMessagePolling runs again, though the looper itself keeps
						// running.
						if (AppUtil.isEmpty(appId)) {
							if (AppCore.getInstance().getHomeModule().getActivity() == null && AppCore.getInstance().getReadModule().getMainFrame().getActivity() == null) {
								return;
							}
							String llAppId = ConnectPdfHelper.loadCredentials();
							if (!AppUtil.isEmpty(llAppId)) {
								appId = llAppId;
							}
						}
						// Polls even if loading gave no ID; the 103 entry then carries the current
						// appId.
						pollMessages(appId);
						messagePollingHandler.sendEmptyMessageDelayed(6, askMsgIntervalTime);
					}
				};
				messagePollingHandler.sendEmptyMessage(6);
				Looper.loop();
			}
		};
		return this.messagePollingRunnable;
	}

	/**
	 * Needs both a token and an open document. It sends the document and version IDs with
	 * latest=1, and when ret is 0 and data is non-empty, passes the array to resultHandler as what
	 * 1.
	 */
	private void checkVersionNotification() {
		if (AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())) {
			return;
		}
		if (AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument() != null) {
			DM_Document document = AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument();
			String cpdfDocId = document.getCpdfDocId();
			String cpdfVersionId = document.getCpdfVersionId();
			TextBuilder builder = new TextBuilder();
			builder.appendText("?cDocID=").appendText(cpdfDocId);
			builder.appendText("&cVersionID=").appendText(cpdfVersionId);
			builder.appendText("&latest=").appendInt(1);
			builder.appendText("&access-token=").appendText(ZalteroAccountModule.getInstance().getAccessToken());
			String url = ServiceConfig.getInstance().getUrl("fcp_documents_version_notification") + builder.toString();
			JSONArray array = null;
			String jsonString = HttpRequestUtil.get("fcp_documents_version_notification", url, null);
			if (AppUtil.isEmpty(jsonString)) {
				return;
			}
			try {
				JSONObject jsonObj = (JSONObject) new JSONTokener(jsonString).nextValue();
				if (jsonObj.getInt("ret") == 0) {
					if (!jsonObj.isNull("data")) {
						array = jsonObj.getJSONArray("data");
					}
					if (array.length() != 0) {
						this.resultHandler.obtainMessage(1, array).sendToTarget();
					}
				}
			} catch (Exception e) {
				LogUtil.log("Exception", new StringBuilder("\u62a5\u9519\u55661\uff01\uff01\uff01").append(getClass()).append(e.getMessage()).toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs only while queries are enabled, at least one of checkPendingReview and reviewActive is
	 * true, and a document is open; the token is optional here.
	 */
	private void checkShareReview() {
		if (!this.shareReviewQueryEnabled) {
			return;
		}
		if (!this.checkPendingReview && !this.reviewActive) {
			return;
		}
		if (AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument() != null) {
			String cpdfDocId = AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument().getCpdfDocId();
			TextBuilder builder = new TextBuilder();
			builder.appendText("?cDocID=").appendText(cpdfDocId);
			if (!AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())) {
				builder.appendText("&access-token=").appendText(ZalteroAccountModule.getInstance().getAccessToken());
			}
			String url = ServiceConfig.getInstance().getUrl("fcp_documents_share_review") + builder.toString();
			// The access token is kept out of the log
			AppLog.info("--cpdf:getShareReviewInfo:", ServiceConfig.getInstance().getUrl("fcp_documents_share_review") + "?cDocID=" + cpdfDocId);
			JSONArray array = null;
			String jsonString = HttpRequestUtil.get("fcp_documents_share_review", url, null);
			if (AppUtil.isEmpty(jsonString)) {
				return;
			}
			try {
				JSONObject jsonObj = (JSONObject) new JSONTokener(jsonString).nextValue();
				if (jsonObj == null) {
					return;
				}
				if (jsonObj.getInt("ret") == 0) {
					if (!jsonObj.isNull("data")) {
						array = jsonObj.getJSONArray("data");
					}
					if (array != null) {
						this.pendingReviews.clear();
						this.finishedReviews.clear();
						// Walks the data array from the end, so both lists hold items in reverse
						// server order and their last elements are the first matching server
						// items. For example, data [A(shareState 0), B(0), C(2)] gives
						// pendingReviews [B, A] and finishedReviews [C], so A is the pending
						// review used. Items without shareState are skipped.
						for (int i = array.length() - 1; i >= 0; i--) {
							JSONObject review = array.getJSONObject(i);
							if (!review.isNull("shareState")) {
								if (review.getInt("shareState") == 0) {
									this.pendingReviews.add(review);
								} else {
									this.finishedReviews.add(review);
								}
							}
						}
						if (this.pendingReviews.size() != 0 && this.checkPendingReview) {
							if (!this.checkPendingReview) {
								return;
							}
							// Queries are disabled before the fields are checked. If the review
							// lacks any of the three fields, queries stay disabled and
							// checkPendingReview stays true.
							this.shareReviewQueryEnabled = false;
							JSONObject review = this.pendingReviews.get(this.pendingReviews.size() - 1);
							if (!review.isNull("reviewSessionID") && !review.isNull("cUserID")
									&& !review.isNull("isAnonymous")) {
								// At most one pending review starts per polling session, because
								// this flag stays false until startPolling resets it. The session
								// ID joins the review loop's list before what 4 is sent.
								this.checkPendingReview = false;
								String reviewSessionID = review.getString("reviewSessionID");
								synchronized (this.reviewSessionIds) {
									if (!this.reviewSessionIds.contains(reviewSessionID)) {
										this.reviewSessionIds.add(reviewSessionID);
									}
								}
								this.resultHandler.obtainMessage(4, review).sendToTarget();
							}
						}
						// Runs whether or not the pending branch did: the first finished review in
						// server order is reported with what 5 while the review is active.
						if (this.finishedReviews.size() != 0 && this.reviewActive) {
							JSONObject review = this.finishedReviews.get(this.finishedReviews.size() - 1);
							if (!review.isNull("reviewSessionID")) {
								this.resultHandler.obtainMessage(5, review).sendToTarget();
							}
						}
					}
				} else {
					// A non-zero ret stops any further pending-review start for this session.
					this.checkPendingReview = false;
				}
			} catch (Exception e) {
				LogUtil.log("Exception", new StringBuilder("\u62a5\u9519\u55661\uff01\uff01\uff01").append(getClass()).append(e.getMessage()).toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the review loop calls this, with type 106 and a review session ID as cDocID; 106 is the
	 * only type allowed without a token. The POST blocks the loop thread until the server answers.
	 */
	private void pollMessagesOfType(int msgType, String cDocID) {
		if (msgType != 106 && AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())) {
			return;
		}
		new TextBuilder();
		String jsonBody = HttpRequestUtil.post("fcp_messages_polling", ServiceConfig.getInstance().getUrl("fcp_messages_polling"), buildTypedPollingBody(msgType, cDocID), null);
		// An empty body counts as a failure and is reported on the main thread.
		if (AppUtil.isEmpty(jsonBody)) {
			AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					AppCore.getInstance().getEventManager().onPollingFailed();
				}
			});
			return;
		}
		try {
			JSONObject jsonObj = (JSONObject) new JSONTokener(jsonBody).nextValue();
			// A missing ret ends processing silently, without a failure callback.
			if (jsonObj.isNull("ret")) {
				return;
			}
			if (jsonObj.getInt("ret") == 0) {
				if (jsonObj.isNull("data")) {
					return;
				}
				JSONArray jsonArray = jsonObj.getJSONArray("data");
				if (jsonArray.length() != 0) {
					// Only the first entry that has nextPollingTime counts; a value of 0 keeps the
					// current intervals but still ends the search. For example, nextPollingTime 20
					// sets both intervals to 20000 ms for their next scheduling.
					int k = 0;
					while (k < jsonArray.length()) {
						JSONObject entry = jsonArray.getJSONObject(k);
						if (entry.isNull("nextPollingTime")) {
							k++;
							continue;
						}
						int nextPollingTime = entry.getInt("nextPollingTime");
						if (nextPollingTime != 0) {
							this.askMsgIntervalTime = (long) (nextPollingTime * 1000);
							this.askReviewIntervalTime = this.askMsgIntervalTime;
						}
						break;
					}
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject entry = jsonArray.getJSONObject(i);
						// Message code 210007 clears the account and shows the token error on the
						// main thread. If the token is already empty, the rest of the response is
						// abandoned; otherwise this entry's parameter is still processed.
						if (!entry.isNull("messageCode") && entry.getInt("messageCode") == 210007) {
							if (AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())) {
								return;
							}
							AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
								@Override
								public void run() {
									ZalteroAccountModule.getInstance().clearAccount();
									AppCore.getInstance().getToast().showMessage(AppResource.getAppStringRes("connected_pdf_token_err", R.string.connected_pdf_token_err));
								}
							});
						}
						if (!entry.isNull("parameter")) {
							JSONObject parameter = entry.getJSONObject("parameter");
							int type = -1;
							String msgTypeStr = "";
							if (!parameter.isNull("type")) {
								msgTypeStr = parameter.getString("type");
								type = parseMessageType(msgTypeStr);
							}
							// An entry with a parameter but no data ends processing of all
							// remaining entries.
							if (entry.isNull("data")) {
								return;
							}
							JSONArray dataArray = entry.getJSONArray("data");
							if (dataArray.length() != 0) {
								for (int j = 0; j < dataArray.length(); j++) {
									JSONObject dataItem = dataArray.getJSONObject(j);
									// parseMessageType maps 102, 103 and 105 to 1, 2 and 4, and
									// all three take the same path: effective items with a
									// changeType go to resultHandler, then are marked delivered by
									// _id with the mapped type.
									if (type == 2) {
										if (!dataItem.isNull("isEffective") && !dataItem.isNull("changeType") && dataItem.getInt("isEffective") == 1) {
											this.resultHandler.obtainMessage(getChangeMessageWhat(dataItem.getInt("changeType")), dataItem).sendToTarget();
											if (!dataItem.isNull("_id")) {
												markMessageDelivered(type, dataItem.getString("_id"));
											}
										}
									} else if (type != 1 && type != 4) {
										// Type 106 yields -1 from parseMessageType, so it is
										// recognised by its string. Each item with shareState
										// replaces finishedReviews with itself, or with nothing
										// when shareState is 0; an item without shareState leaves
										// the list as it was.
										if ("106".equals(msgTypeStr)) {
											if (!dataItem.isNull("shareState")) {
												this.finishedReviews.clear();
												if (dataItem.getInt("shareState") != 0) {
													this.finishedReviews.add(dataItem);
												}
											}
											// The review is reported as finished only while the
											// lifecycle is active; case 5 in resultHandler then
											// removes its session ID from the loop.
											if (this.finishedReviews.size() != 0 && this.reviewActive && !this.finishedReviews.get(0).isNull("reviewSessionID")) {
												this.resultHandler.obtainMessage(5, this.finishedReviews.get(0)).sendToTarget();
											}
										}
									} else if (!dataItem.isNull("isEffective") && !dataItem.isNull("changeType") && dataItem.getInt("isEffective") == 1) {
										this.resultHandler.obtainMessage(getChangeMessageWhat(dataItem.getInt("changeType")), dataItem).sendToTarget();
										if (!dataItem.isNull("_id")) {
											markMessageDelivered(type, dataItem.getString("_id"));
										}
									}
								}
							}
						}
					}
					return;
				}
			} else if ("TOKEN_ERROR".equals(jsonObj.getString("message"))) {
				if (AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())) {
					return;
				}
				AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						ZalteroAccountModule.getInstance().clearAccount();
						AppCore.getInstance().getToast().showMessage(AppResource.getAppStringRes("connected_pdf_token_err", R.string.connected_pdf_token_err));
					}
				});
			}
		} catch (Exception e) {
			LogUtil.log("Exception", new StringBuilder("\u62a5\u9519\u55661\uff01\uff01\uff01").append(getClass()).append(e.getMessage()).toString());
			if (e.getMessage() != null) {
				AppLog.info("cpdf_getMsg_err", e.getMessage());
			}
			// JSON errors are only logged. Any other exception, such as a top-level value that is
			// not an object, is reported as a polling failure.
			if (!(e instanceof JSONException)) {
				AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						AppCore.getInstance().getEventManager().onPollingFailed();
					}
				});
			}
		}
	}

	/**
	 * Polls types 102, 103 and 105 in one request. cAppId is sent as the cAppID of the 103 entry. The
	 * response handling matches pollMessagesOfType.
	 */
	private void pollMessages(String cAppId) {
		// Every entry in this request carries the token, so no request is sent without one.
		if (AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())) {
			return;
		}
		new TextBuilder();
		String jsonBody = HttpRequestUtil.post("fcp_messages_polling", ServiceConfig.getInstance().getUrl("fcp_messages_polling"), buildPollingBody(cAppId), null);
		if (AppUtil.isEmpty(jsonBody)) {
			AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					AppCore.getInstance().getEventManager().onPollingFailed();
				}
			});
			return;
		}
		try {
			JSONObject jsonObj = (JSONObject) new JSONTokener(jsonBody).nextValue();
			if (jsonObj.isNull("ret")) {
				return;
			}
			if (jsonObj.getInt("ret") == 0) {
				if (jsonObj.isNull("data")) {
					return;
				}
				JSONArray jsonArray = jsonObj.getJSONArray("data");
				if (jsonArray.length() != 0) {
					int k = 0;
					while (k < jsonArray.length()) {
						JSONObject entry = jsonArray.getJSONObject(k);
						if (entry.isNull("nextPollingTime")) {
							k++;
							continue;
						}
						int nextPollingTime = entry.getInt("nextPollingTime");
						if (nextPollingTime != 0) {
							// Intervals set here also change the review loop's timing, because
							// both fields are updated together.
							this.askMsgIntervalTime = (long) (nextPollingTime * 1000);
							this.askReviewIntervalTime = this.askMsgIntervalTime;
						}
						break;
					}
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject entry = jsonArray.getJSONObject(i);
						if (!entry.isNull("messageCode") && entry.getInt("messageCode") == 210007) {
							if (AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())) {
								return;
							}
							AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
								@Override
								public void run() {
									ZalteroAccountModule.getInstance().clearAccount();
									AppCore.getInstance().getToast().showMessage(AppResource.getAppStringRes("connected_pdf_token_err", R.string.connected_pdf_token_err));
								}
							});
						}
						if (!entry.isNull("parameter")) {
							JSONObject parameter = entry.getJSONObject("parameter");
							int msgType = -1;
							String msgTypeStr = "";
							if (!parameter.isNull("type")) {
								msgTypeStr = parameter.getString("type");
								msgType = parseMessageType(msgTypeStr);
							}
							if (entry.isNull("data")) {
								return;
							}
							JSONArray dataArray = entry.getJSONArray("data");
							if (dataArray.length() != 0) {
								for (int j = 0; j < dataArray.length(); j++) {
									JSONObject dataItem = dataArray.getJSONObject(j);
									// The value passed to markMessageDelivered here is the mapped
									// type 1, 2 or 4, not the server's three-digit code.
									if (msgType == 2) {
										if (!dataItem.isNull("isEffective") && !dataItem.isNull("changeType") && dataItem.getInt("isEffective") == 1) {
											this.resultHandler.obtainMessage(getChangeMessageWhat(dataItem.getInt("changeType")), dataItem).sendToTarget();
											if (!dataItem.isNull("_id")) {
												markMessageDelivered(msgType, dataItem.getString("_id"));
											}
										}
									} else if (msgType != 1 && msgType != 4) {
										if ("106".equals(msgTypeStr)) {
											if (!dataItem.isNull("shareState")) {
												this.finishedReviews.clear();
												if (dataItem.getInt("shareState") != 0) {
													this.finishedReviews.add(dataItem);
												}
											}
											if (this.finishedReviews.size() != 0 && this.reviewActive && !this.finishedReviews.get(0).isNull("reviewSessionID")) {
												this.resultHandler.obtainMessage(5, this.finishedReviews.get(0)).sendToTarget();
											}
										}
									} else if (!dataItem.isNull("isEffective") && !dataItem.isNull("changeType") && dataItem.getInt("isEffective") == 1) {
										this.resultHandler.obtainMessage(getChangeMessageWhat(dataItem.getInt("changeType")), dataItem).sendToTarget();
										if (!dataItem.isNull("_id")) {
											markMessageDelivered(msgType, dataItem.getString("_id"));
										}
									}
								}
							}
						}
					}
					return;
				}
			} else if ("TOKEN_ERROR".equals(jsonObj.getString("message"))) {
				if (AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())) {
					return;
				}
				AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						ZalteroAccountModule.getInstance().clearAccount();
						AppCore.getInstance().getToast().showMessage(AppResource.getAppStringRes("connected_pdf_token_err", R.string.connected_pdf_token_err));
					}
				});
			}
		} catch (Exception e) {
			LogUtil.log("Exception", new StringBuilder("\u62a5\u9519\u55661\uff01\uff01\uff01").append(getClass()).append(e.getMessage()).toString());
			if (e.getMessage() != null) {
				AppLog.info("cpdf_getMsg_err", e.getMessage());
			}
			if (!(e instanceof JSONException)) {
				AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						AppCore.getInstance().getEventManager().onPollingFailed();
					}
				});
			}
		}
	}

	/**
	 * For example, "103" gives 2 and "106" gives -1; a non-numeric string is logged and also gives
	 * -1.
	 */
	private int parseMessageType(String type) {
		int typeInt = -1;
		try {
			int modeType = Integer.parseInt(type);
			switch (modeType) {
				case 102:
					typeInt = 1;
					break;
				case 103:
					typeInt = 2;
					break;
				case 105:
					typeInt = 4;
					break;
				default:
					break;
			}
			return typeInt;
		} catch (Exception e) {
			LogUtil.log("Exception", new StringBuilder("\u62a5\u9519\u55661\uff01\uff01\uff01").append(getClass()).append(e.getMessage()).toString());
			return -1;
		}
	}

	/**
	 * Sends a blocking PUT on the calling polling thread with isEffective and isDelivery set to 1,
	 * and ignores the response. type is the mapped value 1, 2 or 4.
	 */
	private void markMessageDelivered(int type, String messageId) {
		TextBuilder builder = new TextBuilder();
		builder.appendText("?access-token=").appendText(ZalteroAccountModule.getInstance().getAccessToken());
		String url = ServiceConfig.getInstance().getUrl("fcp_messages") + builder.toString();
		JSONObject outerObj = new JSONObject();
		try {
			outerObj.put("msgType", type);
			outerObj.put("id", messageId);
			outerObj.put("isEffective", 1);
			outerObj.put("isDelivery", 1);
		} catch (Exception e) {
			LogUtil.log("Exception", new StringBuilder("\u62a5\u9519\u55661\uff01\uff01\uff01").append(getClass()).append(e.getMessage()).toString());
			e.printStackTrace();
		}
		HttpRequestUtil.put("fcp_messages", url, outerObj.toString(), null);
	}

	/**
	 * Builds {"parameterList":[entry]} for one type. The array is added before it is filled, which
	 * works because the JSONObject keeps a reference to that same JSONArray. 102 and 105 send the
	 * token and type, 103 also sends cDocID as cAppID, and 106 sends only reviewSessionID and
	 * type; any other type leaves parameterList empty. Null values are sent as empty strings, and
	 * an exception gives an empty body.
	 */
	private String buildTypedPollingBody(int msgType, String cDocID) {
		JSONObject outerObj = new JSONObject();
		JSONArray array = new JSONArray();
		JSONObject innerObj = new JSONObject();
		try {
			outerObj.put("parameterList", array);
			switch (msgType) {
				case 102:
					if (ZalteroAccountModule.getInstance().getAccessToken() != null) {
						innerObj.put("token", ZalteroAccountModule.getInstance().getAccessToken());
					} else {
						innerObj.put("token", "");
					}
					innerObj.put("type", msgType);
					array.put(innerObj);
					break;
				case 103:
					if (ZalteroAccountModule.getInstance().getAccessToken() != null) {
						innerObj.put("token", ZalteroAccountModule.getInstance().getAccessToken());
					} else {
						innerObj.put("token", "");
					}
					if (cDocID != null) {
						innerObj.put("cAppID", cDocID);
					} else {
						innerObj.put("cAppID", "");
					}
					innerObj.put("type", msgType);
					array.put(innerObj);
					break;
				case 105:
					if (ZalteroAccountModule.getInstance().getAccessToken() != null) {
						innerObj.put("token", ZalteroAccountModule.getInstance().getAccessToken());
					} else {
						innerObj.put("token", "");
					}
					innerObj.put("type", msgType);
					array.put(innerObj);
					break;
				case 106:
					if (cDocID != null) {
						innerObj.put("reviewSessionID", cDocID);
					} else {
						innerObj.put("reviewSessionID", "");
					}
					innerObj.put("type", msgType);
					array.put(innerObj);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			LogUtil.log("Exception", new StringBuilder("\u62a5\u9519\u55661\uff01\uff01\uff01").append(getClass()).append(e.getMessage()).toString());
			e.printStackTrace();
			return "";
		}
		return outerObj.toString();
	}

	/**
	 * Builds a single body with three entries in the order 102, 103, 105, each carrying the token,
	 * with cAppID added to the 103 entry. Null values become empty strings, and an exception gives
	 * an empty body.
	 */
	private String buildPollingBody(String cAppId) {
		JSONObject outerObj = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			outerObj.put("parameterList", array);
			JSONObject innerObj = new JSONObject();
			if (ZalteroAccountModule.getInstance().getAccessToken() != null) {
				innerObj.put("token", ZalteroAccountModule.getInstance().getAccessToken());
			} else {
				innerObj.put("token", "");
			}
			innerObj.put("type", 102);
			array.put(innerObj);
			JSONObject innerObj1 = new JSONObject();
			if (ZalteroAccountModule.getInstance().getAccessToken() != null) {
				innerObj1.put("token", ZalteroAccountModule.getInstance().getAccessToken());
			} else {
				innerObj1.put("token", "");
			}
			if (cAppId != null) {
				innerObj1.put("cAppID", cAppId);
			} else {
				innerObj1.put("cAppID", "");
			}
			innerObj1.put("type", 103);
			array.put(innerObj1);
			JSONObject innerObj2 = new JSONObject();
			if (ZalteroAccountModule.getInstance().getAccessToken() != null) {
				innerObj2.put("token", ZalteroAccountModule.getInstance().getAccessToken());
			} else {
				innerObj2.put("token", "");
			}
			innerObj2.put("type", 105);
			array.put(innerObj2);
		} catch (Exception e) {
			LogUtil.log("Exception", new StringBuilder("\u62a5\u9519\u55661\uff01\uff01\uff01").append(getClass()).append(e.getMessage()).toString());
			e.printStackTrace();
			return "";
		}
		return outerObj.toString();
	}

	/**
	 * Change types 1, 2, 9 and 10 map to what 7, which goes to onChangeMessage; every other value,
	 * including negatives, maps to what 8.
	 */
	private int getChangeMessageWhat(int changeType) {
		if (changeType == 1 || changeType == 2) {
			return 7;
		}
		if (changeType == 10) {
			return 7;
		}
		if (changeType == 9) {
			return 7;
		}
		return 8;
	}
}
