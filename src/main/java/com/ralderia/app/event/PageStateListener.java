package com.ralderia.app.event;

import com.ralderia.doc.model.DM_Document;

/**
 * 订阅页面状态变化的监听器。
 *
 * <p>由 {@link AppEventHub} 分发。
 *
 * @see AppEventHub#addPageStateListener
 */
public interface PageStateListener {
    /**
     * pageIndex is passed through unchecked from the dispatcher.
     */
    void onPageStateChanged(DM_Document doc, int pageIndex);

    void onPageStateReset(DM_Document doc, int pageIndex);
}
