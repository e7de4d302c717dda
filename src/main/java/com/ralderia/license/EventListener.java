package com.ralderia.license;

/**
 * To implement your own event listener, please implement this interface.
 */
interface EventListener {
    /**
     * @param event
     *            Event flag.
     * @param log
     *            Log info.
     */
    public void onEvent(String event, String log);
}
