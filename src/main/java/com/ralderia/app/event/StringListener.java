package com.ralderia.app.event;

/**
 * 订阅字符串 / 整数事件的监听器。
 *
 * <p>由 {@link AppEventHub} 分发。
 *
 * @see AppEventHub#addStringListener
 */
public interface StringListener {
    default void onStringEvent(String jsonStr) {
        onCpdfShareReviewStop(jsonStr);
    }

    /**
     * Receives AppEventHub.dispatchIntEvent(), not the IntListener channel.
     */
    default void onIntEvent(int page) {
        onTrainingTime(page);
    }

    default void onStringBoolEvent(String type, String param, boolean applyToAll) {
        onCpdfShareReviewStart(type, param, applyToAll);
    }

    /* The same events under the names the review and connected-document listeners use; each
     * method above hands on to one of them. */

    default void onCpdfShareReviewStart(String sessionID, String token, boolean isAnonymous) {
        onFileOpened(sessionID, token, isAnonymous);
    }

    default void onCpdfShareReviewStop(String sessionID) {
        onFileClosed(sessionID);
    }

    default void onTrainingTime(int seconds) {
        onFileStateChanged(seconds);
    }

    default void onFileOpened(String filePath, String name, boolean flag) {
    }

    default void onFileClosed(String filePath) {
    }

    default void onFileStateChanged(int state) {
    }
}
