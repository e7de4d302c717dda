/*
 * Adapter for DocumentListener: each interface callback either has an empty body or hands its
 * arguments, by position, to a public hook method, and some hooks hand on again, as
 * onCertificateProtected to onPubKeyProtect and onPageEventB to onPageAdd. Subclasses override
 * only the hooks they need. Overriding a hook that forwards, without calling super, keeps the hook
 * after it from running.
 */
package com.ralderia.app.event;

import android.graphics.RectF;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.view.panel.ViewCallback;

public abstract class AbstractDocumentListener implements DocumentListener {

    @Override
    public void onDocumentOpened(DM_Document doc) {
        onCertificateProtected(doc);
    }

    @Override
    public void onDocPageEvent(DM_Document doc, int index) {
        onSecurityRemoved(doc, index);
    }

    /**
     * from and to arrive as pageIndex and copyType.
     */
    @Override
    public void onDocPageRange(DM_Document doc, int from, int to) {
        onPageCopied(doc, from, to);
    }

    /**
     * The three page-rect callbacks have empty bodies and reach no hook.
     */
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

    /**
     * index arrives as type, isVisible as isBind and isCurrent as changed; only the position
     * carries over.
     */
    @Override
    public void onPageFlagsChanged(DM_Document doc, int index, boolean isVisible, boolean isCurrent) {
        onStandardProtect(doc, index, isVisible, isCurrent);
    }

    @Override
    public void onAnnotEvent(DM_Document doc, DM_Annot annot) {
    }

    @Override
    public void onPageChanged(DM_Document doc, DM_Page page) {
        onPageErased(doc, page);
    }

    @Override
    public void onDocStringEvent(DM_Document doc, String msg) {
    }

    @Override
    public void onDocStringIndexEvent(DM_Document doc, String msg, int index) {

    }

    /**
     * left and right pass through onRmsProtected as policyTemplates and watermarkTemplates and
     * reach onRmsProtect as filePath and uid.
     */
    @Override
    public void onDocPairEvent(DM_Document doc, String left, String right) {
        onRmsProtected(doc, left, right);
    }

    @Override
    public void onDocFlagChanged(DM_Document doc, boolean dirty) {
    }

    @Override
    public void onViewEvent(ViewCallback callback) {
    }

    @Override
    public void onDocSavedAs(DM_Document newDoc) {
        onDocumentSaveAsed(newDoc);
    }

    @Override
    public void onDocSaveFinished(DM_Document doc) {

    }

    /**
     * The four document-state callbacks from here go to onDocEventE through onDocEventH, each of
     * which is empty.
     */
    @Override
    public void onDocumentChanged(DM_Document doc) {
        onDocEventE(doc);
    }

    @Override
    public void onDocumentReloaded(DM_Document doc) {
        onDocEventF(doc);
    }

    @Override
    public void onDocumentActivated(DM_Document doc) {
        onDocEventG(doc);
    }

    @Override
    public void onDocumentDeactivated(DM_Document doc) {
        onDocEventH(doc);
    }

    @Override
    public void onDocRefresh(DM_Document doc) {

    }

    @Override
    public void onPageEvent(DM_Document doc, int index) {
        onPageEventB(doc, index);
    }

    @Override
    public void onPagesMoved(DM_Document doc, int from, int to) {
        onPageRangeEventB(doc, from, to);
    }

    @Override
    public void onPageIndexEvent(DM_Document doc, int index) {
        onPageEventC(doc, index);
    }

    @Override
    public void onPageRangeEvent(DM_Document doc, int from, int to) {
        onPageRangeEventC(doc, from, to);
    }

    @Override
    public void onDocBoolEvent(DM_Document doc, boolean boolValue) {
    }

    /**
     * Passes 0 as removedChunks; from and to become startIndex and endIndex.
     */
    @Override
    public void onPageRangeMoved(DM_Document doc, int from, int to) {
        onDocumentModified(doc, from, to, 0);
    }

    /* The events under the names that the listeners of the security and connected-document
     * modules use; each interface method above hands on to one of them. */

    public void onCertificateProtected(DM_Document doc) {
        // An override of onCertificateProtected that skips super keeps this hook from running.
        onPubKeyProtect(doc);
    }

    public void onPubKeyProtect(DM_Document doc) {
    }

    public void onSecurityRemoved(DM_Document doc, int type) {
        onRemoveSecurity(doc, type);
    }

    public void onRemoveSecurity(DM_Document doc, int type) {
    }

    public void onStandardProtect(DM_Document doc, int type, boolean isBind, boolean changed) {
    }

    public void onRmsProtected(DM_Document doc, String policyTemplates, String watermarkTemplates) {
        onRmsProtect(doc, policyTemplates, watermarkTemplates);
    }

    public void onRmsProtect(DM_Document doc, String filePath, String uid) {
    }

    public void onPageCopied(DM_Document doc, int pageIndex, int copyType) {
    }

    public void onPageErased(DM_Document doc, DM_Page page) {
    }

    public void onPageEventB(DM_Document doc, int index) {
        onPageAdd(doc, index);
    }

    public void onPageAdd(DM_Document doc, int index) {
    }

    public void onPageRangeEventB(DM_Document doc, int from, int to) {
    }

    public void onPageEventC(DM_Document doc, int index) {
    }

    public void onPageRangeEventC(DM_Document doc, int from, int to) {
    }

    public void onDocEventE(DM_Document doc) {
    }

    public void onDocEventF(DM_Document doc) {
    }

    public void onDocEventG(DM_Document doc) {
    }

    public void onDocEventH(DM_Document doc) {
    }

    public void onDocumentSaveAsed(DM_Document doc) {
    }

    public void onDocumentModified(DM_Document doc, int startIndex, int endIndex, int removedChunks) {
    }

    /**
     * Overload taking DocumentSettings rather than DM_Document; no callback here forwards to it,
     * and its body is empty.
     */
    public void onDocumentOpened(com.ralderia.doc.DocumentSettings document) {
    }
}
