/*
 * Hosts the reader screen: on create it takes the shared read controller, moves the controller's
 * root layout into this activity and opens the document the intent names, and every later
 * lifecycle, key, result and configuration callback is forwarded to that controller. A document
 * comes from the "filePath" extra or, failing that, from an ACTION_VIEW uri, copied into the cache
 * when it is a content uri. The activity finishes with a toast when no openable path results.
 * Permission requests go through checkPermissons, which keeps only the most recent request's
 * callback and request code.
 */
package com.ralderia.read.impl;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.TaggedResultListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The reader screen: shows the read module's frame and hands its lifecycle, keys and results to
 * DocumentReadController. It opens the file of the "filePath" extra ("forceReopen" opens it again
 * even when it is the open one), or the PDF another app sends with ACTION_VIEW.
 */
public class RD_ReadActivity extends FragmentActivity {
	public static final String EXTRA_FILE_PATH = "filePath";
	public static final String EXTRA_FORCE_REOPEN = "forceReopen";

	/**
	 * Static, so each request from any instance gets a new code and a late answer to an earlier
	 * request can be told apart.
	 */
	private static int permissionRequest = 0x5100;

	private DocumentReadController controller;
	/** opened by another app through ACTION_VIEW: Back returns there */
	private boolean isOuterOpen;
	private TaggedResultListener<Object, Object, Object> permissionCallback;
	private int permissionRequestCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = AppCore.getInstance().getReadModule();
		controller.onCreate(this, savedInstanceState);

		// The controller outlives the activity, so its root layout may still hang in an earlier
		// activity's view tree; a view can have only one parent, and setContentView would throw
		// while it has one.
		View frame = controller.getMainFrame().getRootLayout();
		if (frame.getParent() instanceof ViewGroup)
			((ViewGroup) frame.getParent()).removeView(frame);
		setContentView(frame);

		openIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the one being opened.
		setIntent(intent);
		openIntent(intent);
	}

	/** opens the document the intent names */
	private void openIntent(Intent intent) {
		if (intent == null)
			return;
		String path = intent.getStringExtra(EXTRA_FILE_PATH);
		boolean forceReopen = intent.getBooleanExtra(EXTRA_FORCE_REOPEN, false);
		// Reset for each intent, so a file opened by path after an outside open no longer counts
		// as outside.
		isOuterOpen = false;
		// An explicit path wins; the uri is used only when the extra is missing.
		if (path == null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			isOuterOpen = true;
			path = pathOf(intent.getData());
		}
		// a cloud document's local copy is fetched by the controller (loadDocument) before it opens
		boolean cloud = path != null && (path.contains("Zaltero/Zaltero cloud/Tmp/") || path.contains("Zaltero/FxNet cloud/Tmp/"));
		// Cloud paths skip the existence check because their local copy may not exist yet; any
		// other path must exist.
		if (path == null || !cloud && !new File(path).exists()) {
			Toast.makeText(this, com.readdle.PDFExpert5.R.string.rv_document_open_failed, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		if (forceReopen)
			controller.openDocument(path, true);
		else
			controller.openDocument(path);
	}

	/** a file path for the uri; a content uri is copied into the cache first */
	private String pathOf(Uri uri) {
		// A uri with no scheme is treated as a plain path.
		if ("file".equals(uri.getScheme()) || uri.getScheme() == null)
			return uri.getPath();
		// Used when the provider gives no display name.
		String name = "document.pdf";
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
				name = new File(cursor.getString(0)).getName();
		} catch (RuntimeException e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// Copies share one cache folder, so a later document with the same name overwrites the
		// earlier copy.
		File dir = new File(getCacheDir(), "outer");
		dir.mkdirs();
		File copy = new File(dir, name);
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			if (in == null)
				return null;
			OutputStream out = new FileOutputStream(copy);
			byte[] buffer = new byte[65536];
			int n;
			// The loop ends when read returns 0 or -1.
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			out.close();
			in.close();
		} catch (Exception e) {
			return null;
		}
		return copy.getPath();
	}

	public boolean getIsOuterOpen() {
		return isOuterOpen;
	}

	/**
	 * Asks for the permissions that are not granted yet; callback hears whether all of them are
	 * granted. With showRationale the reason is shown first.
	 */
	@SuppressWarnings("unchecked")
	public void checkPermissons(String[] permissions, boolean showRationale, String rationale,
			TaggedResultListener callback) {
		// Only the permissions not yet granted are requested.
		ArrayList<String> missing = new ArrayList<String>();
		for (String p : permissions) {
			if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED)
				missing.add(p);
		}
		if (missing.isEmpty()) {
			// When nothing is missing, the callback is answered at once, with no system request.
			if (callback != null)
				callback.onResult(true, null, null, null);
			return;
		}
		if (showRationale && rationale != null && rationale.length() > 0)
			Toast.makeText(this, rationale, Toast.LENGTH_LONG).show();
		// A new request replaces any pending callback, so only the latest request is answered.
		permissionCallback = callback;
		permissionRequestCode = permissionRequest++;
		ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), permissionRequestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Answers to any other request code, or with no callback waiting, are ignored.
		if (requestCode != permissionRequestCode || permissionCallback == null)
			return;
		// An empty result array, as when the request is interrupted, counts as not granted.
		boolean granted = grantResults.length > 0;
		for (int r : grantResults)
			granted &= r == PackageManager.PERMISSION_GRANTED;
		// The callback is cleared before it is called, so it may start a new request from inside
		// onResult.
		TaggedResultListener<Object, Object, Object> callback = permissionCallback;
		permissionCallback = null;
		callback.onResult(granted, null, null, null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		controller.onStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		controller.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		controller.onPause(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		controller.onSaveState(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		controller.onStop(this);
	}

	@Override
	protected void onDestroy() {
		// The controller is torn down before the activity's own destruction runs.
		controller.onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		controller.onActivityResult2(this, requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		controller.onConfigurationChanged2(this, newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (controller.onKeyDown2(this, keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (controller.onKeyUp(this, keyCode, event))
			return true;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		controller.onPrepareOptionsMenu2(this, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		controller.activityCallbacks.onUserInteraction(this);
	}
}
