/*
 * Event of type 1 that, when data slot 1 is set, reports a security change and supplies new
 * settings for the current document with that value as the display name.
 */
package com.ralderia.module.connectpdf;

import com.ralderia.app.AppCore;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Document;

class CTP_ConvertToCPDFEvent extends CTP_Event {

	@Override
	public boolean isModifySecurity() {
		if (mDatas.getValue(1) != null) {
			return true ;
		}
		return false ;
	}

	@Override
	public DocumentSettings reloadFileDescriptor() {
		DM_Document doc = AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument();
		// Returns null when no document is open or slot 1 is empty; a non-String value in slot 1
		// makes the cast throw.
		if (doc != null && mDatas.getValue(1) != null) {
			DocumentSettings oldSetting = doc.getFileDescriptor();
			DocumentSettings newSetting = new DocumentSettings(oldSetting);
			newSetting.displayName = (String)mDatas.getValue(1);
			return newSetting ;
		}
		return null ;
	}
	
	public CTP_ConvertToCPDFEvent(){
		mType = 1 ;
	}
	
}
