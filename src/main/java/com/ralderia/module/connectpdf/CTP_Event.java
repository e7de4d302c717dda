package com.ralderia.module.connectpdf;

import com.ralderia.doc.model.DM_Event;

/**
 * Base of the connected-PDF events that the tool hands to the document; mType tells which one:
 * 1 convert to connected PDF, 2 read the document and version ids, 3 register a new version.
 */
class CTP_Event extends DM_Event {
}
