/*
 * Implements PageEventListener with empty bodies for page opened, focused and left, so subclasses
 * override only what they need.
 */
package com.ralderia.app.event;

import com.ralderia.doc.model.DM_Document;

public class DocumentPageAdapter implements PageEventListener {

    @Override
    public void onPageOpened(DM_Document doc, int index) {

    }

    @Override
    public void onPageFocused(DM_Document doc, int focusedIndex) {

    }

    @Override
    public void onPageLeft(DM_Document doc, int leftIndex) {

    }

}
