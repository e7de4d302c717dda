/*
 * Turns the Fragment lifecycle into protected do* hooks whose defaults do nothing. Every framework
 * step runs super first and then its hook, so subclasses override only what they need. The hooks
 * follow the framework's order: doAttach, doCreate, doCreateView, doViewCreated,
 * doActivityCreated, and later doSaveInstanceState, doDestroy and doDetach.
 */
package com.ralderia.app.plat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A support Fragment whose lifecycle steps reach the subclass as doAttach, doCreate,
 * doCreateView, doViewCreated, doActivityCreated, doSaveInstanceState, doDestroy and doDetach.
 */
public class FxFragment extends Fragment {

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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = doCreateView(inflater, container, savedInstanceState);
		// A view that is still in another parent cannot be added to the fragment's container.
		if (view != null && view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
		// A null view, the default of doCreateView, leaves the fragment without a UI; the
		// framework then skips onViewCreated and so doViewCreated.
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		doViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// doActivityCreated runs once the host activity's onCreate has finished, after the view
		// hooks.
		doActivityCreated(savedInstanceState);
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

	protected View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	protected void doViewCreated(View view, Bundle savedInstanceState) {
	}

	protected void doActivityCreated(Bundle savedInstanceState) {
	}

	protected void doSaveInstanceState(Bundle outState) {
	}

	protected void doDestroy() {
	}

	protected void doDetach() {
	}
}
