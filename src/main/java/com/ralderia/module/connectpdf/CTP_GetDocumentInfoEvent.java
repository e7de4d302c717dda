package com.ralderia.module.connectpdf;

/**
 * Asks the document for its connected-PDF ids; the answer comes back in mDatas, value 1 the
 * document id and value 2 the version id.
 */
class CTP_GetDocumentInfoEvent extends CTP_Event {

	public CTP_GetDocumentInfoEvent(){
		mType = 2 ;
	}

}
