/*
 * Shows the signed-in user's personal page with two actions: log out, and open the user centre in
 * a web view. Logging out calls the account's logout and checks its state right away; on success
 * it broadcasts a logout action, sets result code 4000, refreshes push tags and account info and
 * closes with a slide animation, otherwise it shows a failure toast. The header back area and the
 * hardware back key both close the page with that same slide.
 */
package com.ralderia.module.connectpdf.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.common.BaseActivity;
import com.ralderia.home.cloud.CloudFileBrowser;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.webview.WebViewApplicationActivity;
import com.readdle.PDFExpert5.R;
import com.umeng.message.PushAgent;

public class UserPersonalActivity extends BaseActivity implements View.OnClickListener{
	LinearLayout centerButton,logoutButton;
	TextView headTitle;
	public static final int LOGOUT_SUCCESS = 1;
	public static final int LOGOUT_FAIL = 2;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout._72000_newlogin_user_personal);
		//友盟
		PushAgent.getInstance(this).onAppStart();
		initView();
		initHead();
	}

	@Override
	public void initData() {
	}

	@Override
	public void initView() {
		logoutButton = (LinearLayout)findViewById(R.id.activity_user_personal_logout);
		logoutButton.setOnClickListener(this);
		centerButton = (LinearLayout)findViewById(R.id.activity_user_personal_center);
		centerButton.setOnClickListener(this);
	}

	@Override
	public void initHead() {
        View headView = findViewById(R.id.activity_user_personal_head);
        RelativeLayout wholeRl = (RelativeLayout)headView.findViewById(R.id.common_head_whole_rl);
        LinearLayout right_ll = (LinearLayout)headView.findViewById(R.id.common_head_right_ll);
        // The shared header layout is reused, so its right area and centre title are hidden and
        // the page title goes into the left text view instead.
        right_ll.setVisibility(View.INVISIBLE);
        
        TextView titleTV = (TextView)headView.findViewById(R.id.common_head_center_title);
        titleTV.setVisibility(View.INVISIBLE);
        
        ImageButton backBtn = (ImageButton)headView.findViewById(R.id.common_head_left_btn);
        backBtn.setImageDrawable(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._30700_rd_url_download_arrows));
        LinearLayout left_ll = (LinearLayout)headView.findViewById(R.id.common_head_left_ll);
        
        left_ll.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				UserPersonalActivity.this.overridePendingTransition(R.anim.activity_to_activity_push_right_in,R.anim.activity_to_activity_push_right_out);
			}
		});
        
        headTitle = (TextView)headView.findViewById(R.id.common_head_left_tv);
        headTitle.setText("个人信息");
	}

	@Override
	public void onClick(View arg0) {
		switch(arg0.getId()){
			case R.id.activity_user_personal_logout://退出按钮
				logout();
				// The statistics event is recorded whether logout succeeded or failed.
				Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "NEW_LOGOUT");
				break;
			case R.id.activity_user_personal_center:
				// The web view is started from the home module's current activity rather than from
				// this one.
				Intent intent = new Intent(UserPersonalActivity.this,WebViewApplicationActivity.class);
				intent.putExtra("UMENG_URL", "http://account.example/userCenter");
				intent.putExtra("WEBVIEW_SHOW_HEAD", true);
				AppCore.getInstance().getHomeModule().getCurrentActivity().startActivity(intent);
				break;
		}	
	}
	
	private void logout(){
		AppCore.getInstance().getConnectAccount().logout();
		// Account state is read right after logout returns, so the success path depends on logout
		// having cleared the session by then.
		if(!AppCore.getInstance().getConnectAccount().isLoggedIn() && AppCore.getInstance().getConnectAccount().isSessionCleared() && !AppCore.getInstance().getConnectAccount().isLoggedIn()){
			Intent intent = new Intent();  
	         intent.setAction("MAINACTIVITY_BRADCAST_ACTION_LOGINOUT");  
	         sendBroadcast(intent);
			// Result code 4000 reaches the starting activity only when it started this one for a
			// result.
			setResult(4000);
			AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_newaccount_logout_success_tip", R.string.fx_string_newaccount_logout_success_tip));
			// Resets the cloud file browser's static loading flag.
			CloudFileBrowser.loading = false;
			AppCore.getInstance().updateUmengTags();//友盟
			// Account info is pushed with an empty third value, using the id and name the account
			// reports after logout.
			AppCore.getInstance().getEventManager().updateAccountInfo(AppCore.getInstance().getConnectAccount().getUserId(), AppCore.getInstance().getConnectAccount().getUserName(), "");
			finish();
			overridePendingTransition(R.anim.activity_to_activity_push_right_in,R.anim.activity_to_activity_push_right_out);
		}else{
			AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_newaccount_logout_fail_tip", R.string.fx_string_newaccount_logout_fail_tip));
		}
		
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumed so the default back handling does not also run; the page closes with the same
		// slide as the header back button.
		if(keyCode==KeyEvent.KEYCODE_BACK){  
			finish();
			UserPersonalActivity.this.overridePendingTransition(R.anim.activity_to_activity_push_right_in,R.anim.activity_to_activity_push_right_out);
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Created on the thread that builds the activity, so messages are handled there; both outcomes
	 * reset the account's logout state to an empty string, and only success closes the page.
	 */
	Handler resultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case LOGOUT_FAIL://账户相关，注销失败
					AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_newaccount_logout_fail_tip", R.string.fx_string_newaccount_logout_fail_tip));
					AppCore.getInstance().getConnectAccount().setLogoutState("");
					break;
				case LOGOUT_SUCCESS://账户相关，注销成功
					AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_newaccount_logout_success_tip", R.string.fx_string_newaccount_logout_success_tip));
					AppCore.getInstance().getConnectAccount().setLogoutState("");
					finish();
					overridePendingTransition(R.anim.activity_to_activity_push_right_in,R.anim.activity_to_activity_push_right_out);
					break;
			}
		};
	};
}
