package com.ralderia.app.event;

import android.graphics.RectF;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.view.callback.ViewCallback;

/**
 * Base for DocumentListener with an empty body for every event, so subclasses override only the
 * events they handle. It is declared abstract so it serves only as a base and is never
 * instantiated as is.
 */
public abstract class AbstractDocumentListener implements DocumentListener {

    @Override
    public void onDocumentOpened(DM_Document doc) {
    }

    @Override
    public void onDocPageEvent(DM_Document doc, int index) {
    }

    @Override
    public void onDocPageRange(DM_Document doc, int from, int to) {
    }

    @Override
    public void onPageRectChanged(DM_Document doc, int index, RectF rect) {
    }

    @Override
    public void onPageRectIndexChanged(DM_Document doc, int index, RectF rect,
                                       int viewIndex) {
    }

    @Override
    public void onPageRectDMChanged(DM_Document doc, int index, DM_RectF rect) {
    }

    @Override
    public void onPageFlagsChanged(DM_Document doc, int index, boolean isVisible, boolean isCurrent) {
    }

    @Override
    public void onAnnotEvent(DM_Document doc, DM_Annot annot) {
    }

    @Override
    public void onPageChanged(DM_Document doc, DM_Page page) {
    }

    @Override
    public void onDocStringEvent(DM_Document doc, String msg) {
    }

    @Override
    public void onDocStringIndexEvent(DM_Document doc, String msg, int index) {

    }

    @Override
    public void onDocPairEvent(DM_Document doc, String left, String right) {
    }

    @Override
    public void onDocFlagChanged(DM_Document doc, boolean dirty) {
    }

    @Override
    public void onViewEvent(ViewCallback callback) {
    }

    @Override
    public void onDocSavedAs(DM_Document newDoc) {
    }

    @Override
    public void onDocSaveFinished(DM_Document doc) {

    }

    @Override
    public void onDocumentContentChanged(DM_Document doc) {

    }

    @Override
    public void onDocumentViewChanged(DM_Document doc) {

    }

    @Override
    public void onDocumentReset(DM_Document doc) {

    }

    @Override
    public void onDocumentStateChanged(DM_Document doc) {

    }

    @Override
    public void onDocRefresh(DM_Document doc) {

    }

    @Override
    public void onPageStateChanged(DM_Document doc, int index) {
    }

    @Override
    public void onPageRangeChanged(DM_Document doc, int from, int to) {
    }

    @Override
    public void onPageContentChanged(DM_Document doc, int index) {
    }

    @Override
    public void onPageRangeUpdated(DM_Document doc, int from, int to) {
    }

    @Override
    public void onDocBoolEvent(DM_Document doc, boolean boolValue) {
    }

    @Override
    public void onPageRangeMoved(DM_Document doc, int from, int to) {
    }
}
