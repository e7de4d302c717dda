/*
 * Callback pair that a host dialog calls with the user's choice.
 */
package com.sohu.android.plugin.widget;

/**
 * The user's answer to a dialog shown through a DialogFactory.
 */
public interface DialogResult {

	void ok();

	void cancel();
}
