/*
 * Shows a modal two-button quit confirmation. OK dismisses the dialog and then runs the given
 * listener, Cancel only dismisses it, and the dialog cannot be cancelled any other way.
 */
package com.ralderia.qrcode;

import android.app.Activity;
import android.view.View;

import com.ralderia.app.util.AppUtil;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.dialog.CommonDialog;
import com.readdle.PDFExpert5.R;

public class QuitDialogHelper {

	public static QuitDialogHelper.QuitDialogBase quitDialog = null;
	public static boolean quitDialogShown;

	public static class QuitDialogBase extends BaseSelectView {
		protected QuitDialogBase() {
			super(null);
		}
	}

	public static void showQuitDialog(Activity activity,
			final View.OnClickListener quitListener) {
		final CommonDialog dialog = new CommonDialog(activity);
		dialog.getOkButton().setText(R.string.fx_string_qrcode_quit_ok);
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons ignore a click that AppUtil.isRepeatedClick flags, so a fast double
				// tap cannot run quitListener twice.
				if (AppUtil.isRepeatedClick()) {
					return;
				}
				dialog.dismiss();
				// quitListener may be null, in which case OK only closes the dialog.
				if (quitListener != null) {
					quitListener.onClick(v);
				}
			}
		});
		dialog.getCancelButton().setText(R.string.fx_string_qrcode_quit_cancel);
		dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtil.isRepeatedClick()) {
					return;
				}
				dialog.dismiss();
			}
		});
		dialog.getDialog().setCancelable(false);
		dialog.getContentView().setText(R.string.fx_string_qrcode_quit_content);
		dialog.setTitle(R.string.fx_string_qrcode_quit_tip);
		dialog.getInputView().setVisibility(View.GONE);
		dialog.show();
	}

}
