/*
 * Hosts the home screen: onCreate takes the shared home presenter from AppCore, reports creation
 * to its lifecycle listener, and puts the presenter's layout fragment into a bare FrameLayout
 * container. Every later lifecycle callback and every key, configuration, result, interaction and
 * menu event is forwarded to the presenter's lifecycle or event listener. Start-side callbacks
 * forward after super, and stop-side ones before it. A VIEW intent carrying data is copied and
 * sent on to RD_ReadActivity, whether it arrives at first creation or later through onNewIntent.
 * Permission results go to the app-wide event manager instead.
 */
package com.ralderia.home.imp;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;

import com.ralderia.activation.LicenseManager;
import com.ralderia.app.AppCore;
import com.ralderia.read.impl.RD_ReadActivity;

/**
 * 主界面：hosts the home presenter and its HomeLayout, and hands its lifecycle and its events to
 * the home module's listeners. A document handed over with ACTION_VIEW goes on to the reader.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * The presenter comes from the AppCore singleton, so it outlives this activity; every callback
	 * below dereferences it and relies on onCreate having set it.
	 */
	private HomePresenter home;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		home = AppCore.getInstance().getHomeModule();

		FrameLayout container = new FrameLayout(this);
		// generateViewId gives the container a unique id, which the fragment transaction below
		// needs as its target.
		container.setId(View.generateViewId());
		setContentView(container);

		home.getLifecycleListener().onActivityCreate(this, savedInstanceState);
		// The cast requires getHomeLayout to return a HomeLayoutImpl; any other implementation
		// throws ClassCastException here.
		HomeLayout layout = ((HomeLayoutImpl) home.getHomeLayout()).getFragment();
		// commitNow runs the transaction synchronously, so the fragment is attached before
		// onCreate goes on.
		getSupportFragmentManager().beginTransaction().replace(container.getId(), layout).commitNow();

		LicenseManager.activate(this);
		// When the activity is recreated, for example after rotation, saved state is non-null and
		// the launch intent is not replayed, so the reader is not opened a second time.
		if (savedInstanceState == null)
			openViewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newest intent rather than the original
		// launch intent.
		setIntent(intent);
		openViewIntent(intent);
	}

	/** A document that another app hands over opens in the reader. */
	private void openViewIntent(Intent intent) {
		if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null)
			return;
		// The copy keeps the action, data, extras and flags of the incoming intent; only the
		// target class changes.
		Intent reader = new Intent(intent);
		reader.setClass(this, RD_ReadActivity.class);
		startActivity(reader);
	}

	@Override
	protected void onStart() {
		super.onStart();
		home.getLifecycleListener().onActivityStart(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		home.getLifecycleListener().onActivityRestart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		home.getLifecycleListener().onActivityResume(this);
	}

	@Override
	protected void onPause() {
		home.getLifecycleListener().onActivityPause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		home.getLifecycleListener().onActivityStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		home.getLifecycleListener().onActivityDestroy(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the listener returns true the key is consumed and the default handling, such as
		// back finishing the activity, is skipped.
		if (home.getEventListener().onKeyDown(this, keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The shared display object is refreshed before the listener hears of the change.
		AppCore.getInstance().getDisplay().refresh();
		home.getEventListener().onConfigurationChanged(this, newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		home.getEventListener().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		home.getEventListener().onUserInteraction(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// A false from the listener hides the menu and short-circuits, so
		// super.onPrepareOptionsMenu is not called at all.
		return home.getEventListener().onPrepareOptionsMenu(this) && super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		AppCore.getInstance().getEventManager().dispatchPermissionResult(requestCode, permissions, grantResults);
	}
}
