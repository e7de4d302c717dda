/*
 * Shows short feedback to the user. Every toast is built and shown on the main thread, at once
 * when the call is already there and otherwise by posting to its own main-looper handler, so
 * callers on any thread can use it. The many show* names forward to showToast with text or a
 * resource id. showBalloon needs a front activity for its dialog and reports the user's choice, or
 * the lack of one, through a TaggedResultAdapter.
 */
package com.ralderia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppUtil;

import java.util.List;

/**
 * Short messages to the user: toasts (from any thread), a toast with an icon, and a balloon
 * that offers a choice of buttons.
 */
public class AppToast {

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean settingFlag;

	public AppToast(Context context) {
		this.context = context;
	}

	/**
	 * Shows text for the given time: Toast.LENGTH_SHORT or LENGTH_LONG, or a time in
	 * milliseconds (a toast has two lengths only; more than two seconds is the long one).
	 */
	public void showToast(final CharSequence text, final long duration) {
		if (text == null)
			return;
		// Example: 3000 gives LENGTH_LONG and 2000 gives LENGTH_SHORT, because only more than 2000
		// counts as long; LENGTH_LONG passed in also stays long.
		final int length = (duration == Toast.LENGTH_LONG || duration > 2000) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(context, text, length);
				// Toasts appear in the centre of the screen instead of at the default bottom
				// position.
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	public void showToast(CharSequence text) {
		showToast(text, Toast.LENGTH_SHORT);
	}

	public void showToast(int resId) {
		// The string is looked up on the caller's thread; only the toast itself moves to the main
		// thread.
		showToast(context.getString(resId));
	}

	public void showToast(int resId, long duration) {
		showToast(context.getString(resId), duration);
	}

	public void showMessage(CharSequence text) {
		showToast(text);
	}

	public void showToastText(CharSequence text) {
		showToast(text);
	}

	public void showTip(CharSequence text) {
		showToast(text);
	}

	public void showToastRes(int resId, long duration) {
		showToast(resId, duration);
	}

	public void showToastMessage(CharSequence text, long duration) {
		showToast(text, duration);
	}

	public void showTimedToast(CharSequence text, long duration) {
		showToast(text, duration);
	}

	public void showToastWithFlag(CharSequence text, long duration) {
		showToast(text, duration);
	}

	public void show(CharSequence text) {
		showToast(text);
	}

	public void show(CharSequence text, long duration) {
		showToast(text, duration);
	}

	public void show(int resId, long duration) {
		showToast(resId, duration);
	}

	/** A toast that shows an icon above its text. */
	public void showToastWithIcon(final int iconId, final int textId) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(context, textId, Toast.LENGTH_SHORT);
				// The toast's own view is replaced by one TextView that carries the icon as its
				// top compound drawable.
				android.widget.TextView text = new android.widget.TextView(context);
				text.setText(textId);
				text.setGravity(Gravity.CENTER);
				text.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
				toast.setView(text);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	/**
	 * A balloon with a title, a message and one button per option; the callback gets the index
	 * of the chosen option, or success false when the balloon is cancelled.
	 */
	public void showBalloon(String title, String message, final List<String> options,
			final TaggedResultAdapter callback) {
		// Without a front activity no dialog can be shown, so the message falls back to a toast
		// and the callback gets failure with index -1.
		Activity activity = AppUtil.getTopActivity();
		if (activity == null) {
			showToast(message);
			if (callback != null)
				callback.onResult(false, -1, null, null);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title);
		// With options the message is not set, so the balloon shows the title and the option
		// buttons only; without options it shows the message and no option buttons.
		if (options != null && !options.isEmpty()) {
			builder.setItems(options.toArray(new String[options.size()]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the index of the chosen entry in options.
					if (callback != null)
						callback.onResult(true, which, null, null);
				}
			});
		} else {
			builder.setMessage(message);
		}
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the balloon, for example with Back, also reports failure with index
				// -1.
				if (callback != null)
					callback.onResult(false, -1, null, null);
			}
		});
		builder.show();
	}

	public void setFlag(boolean flag) {
		settingFlag = flag;
	}

	public void logMarker(String marker) {
		AppLog.debug("AppToast", marker);
	}

	private void runOnMain(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper())
			runnable.run();
		else
			mainHandler.post(runnable);
	}
}
