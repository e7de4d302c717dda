package com.ralderia.app.event;

/**
 * 订阅字符串 / 整数事件的监听器。
 *
 * <p>由 {@link AppEventHub} 分发。
 *
 * @see AppEventHub#addStringListener
 */
public interface StringListener {
    void onStringEvent(String jsonStr);

    /**
     * Receives AppEventHub.dispatchIntEvent(), not the IntListener channel.
     */
    void onIntEvent(int page);

    void onStringBoolEvent(String type, String param, boolean applyToAll);
}
