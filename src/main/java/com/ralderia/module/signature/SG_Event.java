package com.ralderia.module.signature;

import com.ralderia.doc.model.DM_Event;

/**
 * Base of the events the signature tool hands to the document under the tool name
 * "SignatureTool".
 */
class SG_Event extends DM_Event {

	/**
	 * Told the outcome of a touch event once the document has handled it.
	 */
	interface TouchCallback {
		void onResult(SG_Event event, boolean success);
	}
}
