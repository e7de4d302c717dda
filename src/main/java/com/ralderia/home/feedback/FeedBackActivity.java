/*
 * Builds a feedback screen where the user types a message (up to 240 characters, with a live
 * counter) and an optional contact string (up to 32), then posts them to a configured server. The
 * send button stores both texts, refreshes device and app version fields via collectDeviceInfo,
 * and on a background thread fires an xUtils POST. The callback reports failure with a toast,
 * passes the body to handleResponse, and always asks progressHandler to close the progress dialog.
 * handleResponse closes the screen only when the JSON "ret" field equals "200". The back key
 * cancels any pending request through requestHandle before leaving.
 */
package com.ralderia.home.feedback;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.common.BaseActivity;
import com.ralderia.common.ConfigUtil;
import com.readdle.PDFExpert5.R;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.http.RequestParams;

/**
 * @Description 意见反馈Activty
 * 
 */
public class FeedBackActivity extends BaseActivity {
	private EditText contentEditText;
	private EditText connectEditText;
	private Button sendButton;
	private TextView contentLengthText;// 当前输入内容的长度显示

	/**
	 * Set by the send thread once the POST is issued; onKeyDown uses it to cancel a request still
	 * in flight.
	 */
	org.xutils.common.Callback.Cancelable requestHandle;

	/**
	 * Limits enforced by the two TextWatchers; maxContentLength also forms the "n/240" counter
	 * text.
	 */
	private int maxContentLength = 240;// 内容输入的最大长度
	private int maxConnectLength = 32;// 联系方式输入的最大长度

	/**
	 * Filled by collectDeviceInfo and read by the send thread; they stay empty if the package
	 * lookup or reflection fails.
	 */
	private String deviceModel = "";
	private String deviceManufacturer = "";

	private String appVersionName = "";
	private String appVersionCode = "";

	/**
	 * Snapshots of the two inputs, taken when send is pressed so the request thread sends that
	 * moment's text.
	 */
	private String feedbackContent = "";
	private String feedbackContact = "";
	private String androidVersion = "";


	/**
	 * Message 0 is posted from the request's onFinished, which xUtils calls after success, error
	 * or cancel, so the dialog closes on every outcome.
	 */
	Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0 : // 请求结束, 关闭进度对话框
					dismissProgressDialog();
					break;
				default :
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) { //启动
		super.onCreate(savedInstanceState);
		// initView must run before initData, because initData attaches listeners to the views it
		// looks up.
		setContentView(R.layout.activity_feed_back); // 主布局
		initHead();
		initView();
		initData();
		collectDeviceInfo(); //获取设备信息
	}

	@Override
	public void initView() {
		// 联系方式输入
		connectEditText = (EditText) this.findViewById(R.id.activity_feed_back_connect);
		// 反馈内容输入
		contentEditText = (EditText) this.findViewById(R.id.activity_feed_back_content);
		// 发送
		sendButton = (Button) this.findViewById(R.id.activity_feed_back_send);
		// 当前长度/最大长度显示
		contentLengthText = (TextView) this.findViewById(R.id.activity_feed_back_length);
	}

	@Override
	public void initHead() {
		// Reuses the shared header layout, hiding its right area and centre title so only the back
		// arrow and the left label show.
		View headView = this.findViewById(R.id.activity_feed_back_head);//返回头布局
		((RelativeLayout) headView.findViewById(R.id.common_head_whole_rl)).setBackgroundColor(AppResource.getColor2("ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));
		((LinearLayout) headView.findViewById(R.id.common_head_right_ll)).setVisibility(View.INVISIBLE);//右侧布局隐藏
		((TextView) headView.findViewById(R.id.common_head_center_title)).setVisibility(View.INVISIBLE);//中心布局隐藏
		((ImageButton) headView.findViewById(R.id.common_head_left_btn)).setImageDrawable(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._30500_cloud_back));// 返回箭头
		((LinearLayout) headView.findViewById(R.id.common_head_left_ll)).setOnClickListener(new View.OnClickListener() { //点击返回按钮
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
			}
		});

		TextView headLeftTv = (TextView) headView.findViewById(R.id.common_head_left_tv);//返回箭头旁的字样
		headLeftTv.setText("意见反馈");//设置意见反馈字样
		headLeftTv.setPadding(AppCore.getInstance().getDisplay().dp2px(9), 0, //距离左侧9dp
				AppCore.getInstance().getDisplay().dp2px(9), 0);//距离右侧9dp
		headLeftTv.setTextColor(AppResource.getColor2("white", R.color.white));//文字颜色为白色
		// The title dimension is read in pixels, turned into a dp number, and handed to
		// setTextSize, which reads that number as sp.
		headLeftTv.setTextSize(AppCore.getInstance().getDisplay()
				.px2dp(AppCore.getInstance().getAppContext().getResources()
						.getDimensionPixelOffset(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));
	}

	@Override
	public void initData() {
		// Lets a long message scroll inside the box.
		contentEditText.setMovementMethod(ScrollingMovementMethod.getInstance());
		// Puts the cursor after any text already present.
		contentEditText.setSelection(contentEditText.getText().length(), contentEditText.getText().length());
		// The counter starts at "0/240" and is then kept current by ContentTextChangeListener.
		contentLengthText.setText("0" + "/" + maxContentLength); //计算输入，最大长度
		//在内容文本框中，添加一个文本改变的监听器
		ContentTextChangeListener contentTextChangeLis = new ContentTextChangeListener();
		contentEditText.addTextChangedListener(contentTextChangeLis);
		//创建联系方式的文本改变的监听器
		ContactTextChangeListener contactTextChangeListener = new ContactTextChangeListener();
		connectEditText.addTextChangedListener(contactTextChangeListener);
		//点击发送按钮
		sendButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (contentEditText.getText().toString().length() <= 0) {//没有内容输入时
					AppCore.getInstance().getToastHelper().show("请输入内容");//显示“请输入内容”toast
				} else {//有文字输入
					//将内容、联系方式，转化为String类型
					feedbackContent = contentEditText.getText().toString();
					feedbackContact = connectEditText.getText().toString();
					// Reread here so the version and device fields are current even if the first
					// call in onCreate failed.
					collectDeviceInfo();

					// Without a network, only a retry tip is shown and no dialog or thread is
					// started.
					if (AppCore.getInstance().isNetworkAvailable()) { //判断互联网是否有效
						showProgressDialog(AppCore.getInstance().getAppContext().getResources().getString(R.string.fx_string_apk_update_progress_msg));
						new Thread() {

							@Override
							public void run() {
								String path = ConfigUtil.getValue("url_ip_protocol") + "://" + ConfigUtil.getValue("url_ip") + "/" + ConfigUtil.getValue("url_feedback_path");
								RequestParams params = new RequestParams(path); //服务器地址、参数
								//参数
								params.addParameter("model", (Object) deviceModel);
								params.addParameter("manufacture", (Object) deviceManufacturer);
								params.addParameter("versionName", (Object) appVersionName);
								params.addParameter("versionCode", (Object) appVersionCode);
								params.addParameter("feedback", (Object) feedbackContent);
								params.addParameter("feedbackContact", (Object) feedbackContact);
								params.addParameter("androidSystem", (Object) androidVersion);
								params.addParameter("system", (Object) "Android");
								// 10000 ms connect timeout; a timeout ends in onError and then
								// onFinished.
								params.setConnectTimeout(10000);
								requestHandle = org.xutils.x.http().post(params, new org.xutils.common.Callback.ProgressCallback<String>() {
									@Override
									public void onCancelled(
											org.xutils.common.Callback.CancelledException arg0) {

									}

									@Override
									public void onError(
											Throwable arg0,
											boolean arg1) {
										// Any transport error shows the same retry toast; the
										// dialog is closed by onFinished, not here.
										AppCore.getInstance().getToastHelper().show("发送失败，请连接网络后重试");
										arg0.printStackTrace();
									}

									@Override
									public void onFinished() {
										progressHandler.sendEmptyMessage(0);
									}

									@Override
									public void onSuccess(String arg0) {
										handleResponse(arg0);
									}

									@Override
									public void onWaiting() {

									}

									@Override
									public void onStarted() {

									}

									@Override
									public void onLoading(long arg0,
														  long arg1, boolean arg2) {

									}

								});
							}
						}.start();
					} else {
						AppCore.getInstance().getToastHelper().show(AppCore.getInstance().getAppContext().getString(R.string.fx_string_net_try_tip));

					}
				}
			}
		});
	}

	//处理返回文本
	public void handleResponse(String arg0) {
		try {
			// An empty body is ignored silently: no toast, and the screen stays open.
			if (!AppUtil.isEmpty(arg0)) {
				JSONTokener token = new JSONTokener(arg0);
				JSONObject resultObj = ( JSONObject ) token.nextValue();
				// getString throws JSONException when "ret" is absent; that lands in the catch
				// below.
				String status = resultObj.getString("ret"); //获取返回状态码
				// Only the exact string "200" counts as success; any other value, such as "500",
				// shows the failure toast and keeps the user's text.
				if ("200".equals(status)) { //返回200时，发送成功
					AppCore.getInstance().getToastHelper().show("谢谢你的建议，我们将持续为你改进"); //显示"谢谢你的建议，我们将持续为你改进"
					finish(); //返回
					overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
				} else {//发送失败时
					AppCore.getInstance().getToastHelper().show("发送失败，请稍后重试，或联系QQ客服"); //显示"发送失败，请稍后重试，或联系QQ客服"
				}
			}

		} catch (JSONException e) { //解析返回文本失败时
			// A parse failure is only logged; the user gets no toast and the screen stays open.
			e.printStackTrace();
		}

	}

	//收集设备相关信息：设备型号、安卓版本、本应用版本等
	@Override
	public void collectDeviceInfo() {
		try {
			// GET_ACTIVITIES is passed as the flag, but only versionName and versionCode are read
			// below.
			PackageInfo packageInfo = AppCore.getInstance().getAppContext().getPackageManager().getPackageInfo(AppCore.getInstance().getAppContext().getPackageName(), PackageManager.GET_ACTIVITIES);
			if (packageInfo != null) {
				// 本应用版本名称
				String versionName = packageInfo.versionName == null ? "null" : packageInfo.versionName;
				// 本应用版本号
				String versionCode = packageInfo.versionCode + "";

				// 反射机制获取其他设备信息
				Field modelField = Build.class.getDeclaredField("MODEL");
				modelField.setAccessible(true);
				Field manufacturerField = Build.class.getDeclaredField("MANUFACTURER");
				manufacturerField.setAccessible(true);
				// Static fields are read through reflection; the argument to get is ignored for
				// static fields. Any failure is logged and leaves the old values in place.
				deviceModel = modelField.get(Build.class).toString();
				deviceManufacturer = manufacturerField.get(Build.class).toString();
				appVersionName = versionName;
				appVersionCode = versionCode;
				// Android release string such as "9" or "13".
				androidVersion=Build.VERSION.RELEASE;
			}

		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { //按下返回键时候
		// Back cancels the outstanding request first, so its callbacks are not left running after
		// the screen closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				if (requestHandle != null) {
					requestHandle.cancel();
				}
			} catch (Exception e) {
				LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
				e.printStackTrace();
			}
			finish();
			overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
			// Returning true consumes the key so the default back handling does not also run.
			return true;

		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	//内容文本框的文本改变监听器
	class ContentTextChangeListener implements TextWatcher {
		/**
		 * onTextChanged sets this flag and afterTextChanged acts on it, because trimming has to
		 * happen on the Editable given to afterTextChanged.
		 */
		private boolean overLimit = false;//标识位。是否超过限制
		int editStart;


		@Override
		public void afterTextChanged(Editable s) {
			if (overLimit) {
				// Example: pasting until the text is 250 long sets the flag; here characters 240
				// to 249 are removed, leaving 240.
				if (s.length() > maxContentLength) {
					s.delete(maxContentLength, s.length()); //删除超过的文字
					editStart = maxContentLength;
				} else if (s.length() > 20 && s.length() <= maxContentLength) {
					s.delete(20, s.length());
					editStart = 20;
				}
				// The cursor goes to the new end of the trimmed text.
				editStart = s.length();
				contentEditText.setSelection(editStart);//“贴”在后方
				// After trimming, the counter shows the trimmed length, for example "240/240".
				contentLengthText.setText(s.length() + "/" + maxContentLength);//更新长度计算文本
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Within the limit the counter is updated right away; above it, the update waits for
			// the trim in afterTextChanged.
			if (s.length() > maxContentLength) {
				overLimit = true;
			} else {
				contentLengthText.setText(s.length() + "/" + maxContentLength);
				overLimit = false;
			}
		}

	}

	//联系方式的文本输入改变监听器
	class ContactTextChangeListener implements TextWatcher {
		/**
		 * Works like the content watcher but with the 32-character contact limit and no counter.
		 */
		private boolean overLimit = false;//是否超过
		int editStart;


		@Override
		public void afterTextChanged(Editable s) {
			if (overLimit) {
				if (s.length() > maxConnectLength) {
					s.delete(maxConnectLength, s.length());
					editStart = maxConnectLength;
				} else if (s.length() > 20 && s.length() <= maxConnectLength) {
					s.delete(20, s.length());
					editStart = 20;
				}
				editStart = s.length();
				connectEditText.setSelection(editStart);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// For example, 33 characters sets the flag, and afterTextChanged then cuts back to 32.
			if (s.length() > maxConnectLength) {
				overLimit = true;
			} else {
				overLimit = false;
			}
		}

	}


}
