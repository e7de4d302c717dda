/*
 * Receives page opened, left and focused events with the document and page index.
 */
package com.ralderia.app.event;

import com.ralderia.doc.model.DM_Document;

public interface PageEventListener {
    void onPageOpened(DM_Document doc, int pageIndex);

    void onPageLeft(DM_Document doc, int pageIndex);

    void onPageFocused(DM_Document doc, int pageIndex);
}
