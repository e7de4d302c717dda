/*
 * Runs a background heartbeat that periodically requests the connected account's token URL. It
 * keeps itself alive by returning START_STICKY and by starting itself again when destroyed. A
 * Handler applies the forcedLogout flag to the account: message 0 also clears user and login state
 * and broadcasts a logout action, while message 1 only records the flag. The service cannot be
 * bound.
 */
package com.ralderia.home.vip;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.LogUtil;
import com.sohu.snsbridge.StringUtil2;

import java.util.Timer;
import java.util.TimerTask;

public class VipService extends Service {
	private Timer timer;
	private TimerTask heartbeatTask;// 心跳检测
	private String user = "";
	public static String TASK_KILL_ACTION = "VIPSERVICE_TASK_KILL";
	private boolean forcedLogout = false;

	private boolean isLogin = false;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("ralderia_", "===============sdf4a5sdf45s6d4af6dsfsdfs");
		timer = new Timer();
		// 初始化心跳检测任务
		heartbeatTask = new TimerTask() {
			@Override
			public void run() {
				try {
					StringUtil2.sendRequest(AppCore.getInstance().getConnectAccount().getTokenUrl());
				} catch (Exception e) {
					LogUtil.log("Exception",
							"报错啦2！！！" + this.getClass() + e.getMessage());
				}
			}

		};
		// The first heartbeat runs after 300000 ms (five minutes), then one runs every 3600000 ms
		// (one hour), all on the Timer's own background thread.
		timer.schedule(heartbeatTask, 300000, 3600000);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	@SuppressLint("WrongConstant")
	public int onStartCommand(Intent intent, int flags, int startId) {

		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Asks the system to start a fresh instance before this one finishes tearing down;
		// cancelling the timer afterwards stops only this instance's heartbeat.
		Intent localIntent = new Intent(this, VipService.class);
		startService(localIntent);
		LogUtil.log("ralderia_", "服务被停止了");
		timer.cancel();

	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Clears the account as well as setting the flag, then broadcasts so that receivers of
			// that action can react to the logout.
			case 0:
				AppCore.getInstance().getConnectAccount().setForcedLogout(forcedLogout);
				AppCore.getInstance().getConnectAccount().clearUserInfo();
				AppCore.getInstance().getConnectAccount().clearLoginState();

				Intent it = new Intent("MAINACTIVITY_BRADCAST_ACTION_LOGINOUT");
				sendBroadcast(it);
				Log.i("ralderia_", "心跳服务获取到被强制退出了清除用户信息" + forcedLogout);
				break;
			case 1:
				Log.i("ralderia_", "心跳服务获取到" + forcedLogout);
				AppCore.getInstance().getConnectAccount().setForcedLogout(forcedLogout);
				break;
			default:
				break;
			}
		}
	};
}
