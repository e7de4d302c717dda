/*
 * Maps numeric upgrade states to status text on a TextView and records the state on the view, so
 * the view can later be asked whether that state was a failure.
 */
package com.sohu.android.plugin.widget;

import android.widget.TextView;

/**
 * TextView状态描述
 * 
 */
public class PluginUpgradeStateTextViewController {

	public static void refreshText(TextView textView, int state) {
		if (textView == null) {
			return;
		}
		// the tag keeps the last state for isStateFailed
		textView.setTag(311981652, state);
		// States 1, 2 and 4 show the syncing text and 6 the starting text; 3, 5, 7, 8 and 9 show
		// the retry text. Any other value keeps the current text but still updates the tag.
		switch (state) {
		case 1:
			textView.setText("正在同步数据...");
			break;
		case 2:
			textView.setText("正在同步数据...");
			break;
		case 3:
			textView.setText("网络不给力，点击屏幕重试");
			break;
		case 4:
			textView.setText("正在同步数据...");
			break;
		case 5:
			textView.setText("网络不给力，点击屏幕重试");
			break;
		case 6:
			textView.setText("正在启动...");
			break;
		case 7:
			textView.setText("网络不给力，点击屏幕重试");
			break;
		case 8:
			textView.setText("网络不给力，点击屏幕重试");
			break;
		case 9:
			textView.setText("网络不给力，点击屏幕重试");
			break;
		}
	}

	public static boolean isStateFailed(TextView textView) {
		if (textView == null) {
			return false;
		}

		// A failure is any stored state showing the retry text: 3, 5, 7, 8 or 9. A view never
		// passed to refreshText has no tag and counts as not failed.
		if ((textView != null) && (textView.getTag(311981652) != null)) {
			int tag = (Integer) textView.getTag(311981652);

			return (tag == 7)
					|| (tag == 5)
					|| (tag == 3)
					|| (tag == 8)
					|| (tag == 9);
		}
		return false;
	}
}
