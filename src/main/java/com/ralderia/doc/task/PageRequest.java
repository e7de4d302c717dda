/*
 * Bundles a document, a page index and a render flag into one request.
 */
package com.ralderia.doc.task;

class PageRequest {
    RenderDocument document;
    int pageIndex;
    boolean needsRender;

    PageRequest(RenderDocument document, int pageIndex, boolean needsRender) {
        this.document = document;
        this.pageIndex = pageIndex;
        this.needsRender = needsRender;
    }
}
