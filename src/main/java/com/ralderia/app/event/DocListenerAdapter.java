/*
 * Base DocListener whose empty overrides stop the interface's forwarding defaults. A subclass that
 * overrides only onSettingsChanged, onDocWillOpen, onDocReloaded, onPageChanged, onPagesInserted,
 * onDocWillClose or onSettingsPagesChanged therefore receives nothing through those paths. Only
 * onPageRangeInserted and onPageRangeRemoved still forward, to onDocOpened(doc, int, int) and
 * onDocClosed(doc, int, int). That is how a subclass learns of an open or close and its error
 * code.
 */
package com.ralderia.app.event;

import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Document;

public class DocListenerAdapter implements DocListener {

    @Override
    public void onDocOpened(DocumentSettings settings) {

    }

    @Override
    public void onDocRangeChanged(DocumentSettings settings, int pageIndexFrom, int pageIndexTo) {

    }

    @Override
    public void onDocLoaded(DM_Document doc) {

    }

    @Override
    public void onDocPrepared(DM_Document doc) {

    }

    @Override
    public void onDocReleased(DM_Document doc) {

    }


    @Override
    public void onDocAttached(DM_Document doc) {

    }


    @Override
    public void onDocSaved(DM_Document doc) {

    }


    @Override
    public void onDocWillSave(DM_Document doc) {

    }


    @Override
    public void onDocClosed(DM_Document doc) {

    }


    @Override
    public void onPageAdded(DM_Document doc, int pageIndex) {
    }

    @Override
    public void onPageRangeInserted(DM_Document doc, int pageIndexFrom, int pageIndexTo) {
        onDocOpened(doc, pageIndexFrom, pageIndexTo);
    }

    @Override
    public void onPageRangeUpdated(DM_Document doc, int pageIndexFrom, int pageIndexTo, int oldPageCount) {

    }

    @Override
    public void onPageRemoved(DM_Document doc, int pageIndex) {

    }

    @Override
    public void onPageRangeRemoved(DM_Document doc, int pageIndexFrom, int pageIndexTo) {
        onDocClosed(doc, pageIndexFrom, pageIndexTo);
    }

}
