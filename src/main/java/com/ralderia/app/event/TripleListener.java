package com.ralderia.app.event;

/**
 * 订阅三个字符串参数事件的监听器，由 {@link AppEventHub} 分发。
 *
 * @see AppEventHub#addTripleListener
 */
public interface TripleListener {
    /**
     * Receives AppEventHub.dispatchTripleEvent(). It is separate from SharedStringListener, which
     * has the same shape.
     */
    void onTripleEvent(String annotId, String type, String jsonStr);
}
