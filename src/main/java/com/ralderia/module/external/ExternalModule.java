package com.ralderia.module.external;

import com.ralderia.app.AppCore;
import com.readdle.PDFExpert5.R;

/**
 * What the reader offers in place of the online permission view while it works offline.
 */
public class ExternalModule {

	/** Offline the permission page cannot be loaded: the user is told so. */
	public void openModule() {
		AppCore.getInstance().getToast().showToast(R.string.external_module_offline_core);
	}
}
