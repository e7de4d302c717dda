package com.ralderia.app.event;

/**
 * 订阅应用就绪事件的监听器。
 *
 * @see AppEventHub#addReadyListener
 */
public interface ReadyListener {
    /**
     * Called once for each dispatchReady() call. Listeners cannot be removed.
     */
    void onReady();
}
