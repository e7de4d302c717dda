package com.ralderia.module.docinfo;

import com.ralderia.app.AppCore;

/**
 * The properties of the open document, shown by the reader's host.
 */
public class DocInfo {

	public void show() {
		AppCore.getInstance().getReadModule().getHost().showDocInfo();
	}
}
