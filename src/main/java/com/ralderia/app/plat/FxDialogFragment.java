/*
 * Turns the DialogFragment lifecycle into protected do* hooks with empty defaults, so a subclass
 * overrides only the steps it needs. Each override runs the framework's own step first and the
 * hook after it. The exception is onCreateDialog, which asks the hook first and uses the default
 * dialog when the hook returns null.
 */
package com.ralderia.app.plat;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A support DialogFragment whose lifecycle steps reach the subclass as doAttach, doCreate,
 * doCreateDialog, doCreateView, doSaveInstanceState, doDestroy and doDetach.
 */
public class FxDialogFragment extends DialogFragment {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		doAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = doCreateDialog(savedInstanceState);
		// A subclass that builds its own Dialog returns it from doCreateDialog; returning null
		// keeps the dialog the framework would build.
		return dialog != null ? dialog : super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = doCreateView(inflater, container, savedInstanceState);
		// A view taken back from an earlier parent is detached first, because adding a view that
		// already has a parent throws IllegalStateException.
		if (view != null && view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		doSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		doDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		doDetach();
	}

	protected void doAttach(Activity activity) {
	}

	protected void doCreate(Bundle savedInstanceState) {
	}

	protected Dialog doCreateDialog(Bundle savedInstanceState) {
		return null;
	}

	protected View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	protected void doSaveInstanceState(Bundle outState) {
	}

	protected void doDestroy() {
	}

	protected void doDetach() {
	}
}
