/*
 * Acts as an app module whose real work is initMoudle: it needs the home module's current activity
 * and does nothing without one. On the first call that has an activity it initializes the scanning
 * Library and loads the DocumentManager document list. Every such call then starts
 * ScannerCameraActivity with a newly created DocumentSession as an extra. loadModule and
 * unloadModule do no work and always report success.
 */
package com.ralderia.home.photo2pdf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.lorronor.mobile.scanning.Library;
import com.pellenia.android.appframework.Document;
import com.pellenia.android.appframework.DocumentManager;
import com.pellenia.android.appframework.DocumentSession;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.logger.AppLog;
import com.ralderia.home.photo2pdf.activity.ScannerCameraActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片转PDF: opens the scanner camera with a new document session. The scanning SDK is set up on
 * the first start; the documents it keeps are listed in mDocumentLst.
 */
public class HM_Photo2PDFModule implements AppModule {

	/**
	 * Guards Library.initialize so that it runs at most once per module instance.
	 */
	private boolean mSdkInited = false;
	/**
	 * Starts empty and is replaced as a whole by updateDocumentLst, never appended to.
	 */
	private List<Document> mDocumentLst = new ArrayList<Document>();

	public HM_Photo2PDFModule() {
	}

	@Override
	public String getName() {
		return "photo2pdf";
	}

	@Override
	public boolean loadModule() {
		return true;
	}

	@Override
	public boolean unloadModule() {
		return true;
	}

	/**
	 * Starts the scanner with an empty document session; from names the caller (home module).
	 */
	public void initMoudle(String from) {
		AppLog.info("photo2pdf", "initMoudle from " + from);
		Activity activity = AppCore.getInstance().getHomeModule().getActivity();
		// With no home activity the call returns before any SDK setup, so a later call still
		// performs the first-time initialization.
		if (activity == null) {
			return;
		}
		if (!mSdkInited) {
			// No licence key is at hand, so the SDK runs in its demo mode.
			Library.initialize((Application) AppCore.getInstance().getAppContext(), 0L, 0L);
			// The flag is set only after initialize returns; if initialize throws, the flag stays
			// false and the next call tries again.
			mSdkInited = true;
			updateDocumentLst();
		}
		Intent intent = new Intent(activity, ScannerCameraActivity.class);
		// The new session travels as an extra under this fully qualified key.
		intent.putExtra("com.pellenia.android.appframework.DocumentSession", DocumentSession.createNewDocument());
		activity.startActivity(intent);
	}

	/**
	 * Reloads the list of scanned documents after a document was saved, renamed or deleted.
	 */
	public void updateDocumentLst() {
		// Replaces the field with the list returned by documents(); references taken from the old
		// list earlier are not updated.
		mDocumentLst = DocumentManager.get().documents();
	}
}
