/*
 * Lets the host supply the dialog through which the framework asks the user a two-choice question
 * and receives the answer.
 */
package com.sohu.android.plugin.widget;

import android.content.Context;

/**
 * Set by the host (STeamerConfiguration.setDialogFactory) to show the framework's questions in
 * the host's own dialog style. The dialog must answer through result exactly once.
 */
public interface DialogFactory {

	void showDialog(Context context, String title, String message, String okText, String cancelText, DialogResult result);
}
