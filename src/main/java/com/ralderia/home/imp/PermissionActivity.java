/*
 * Acts as the launcher: it requests whatever permissions PermissionUtil reports as denied, or goes
 * straight on when none are. Either way it ends by starting MainActivity with a copy of its own
 * launch intent and then finishing itself.
 */
package com.ralderia.home.imp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.ralderia.permission.PermissionUtil;

/**
 * The launcher: asks for the permissions the app needs to read and save documents, then goes on
 * to the main screen, handing on what it was started with (e.g. a document to view).
 */
public class PermissionActivity extends Activity {

	private static final int REQUEST_PERMISSIONS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] denied = PermissionUtil.getDeniedPermissions(this);
		if (denied.length > 0)
			ActivityCompat.requestPermissions(this, denied, REQUEST_PERMISSIONS);
		else
			startMain();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the request code is checked and grantResults are not read, so the main screen opens
		// whether or not the user granted anything.
		if (requestCode == REQUEST_PERMISSIONS)
			startMain();
	}

	private void startMain() {
		Intent intent = new Intent(getIntent());
		intent.setClass(this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a MainActivity that is already running, and that
		// instance gets the intent through onNewIntent instead of a new one being created.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		// finish removes this screen, so back from the main screen does not return here.
		finish();
	}
}
