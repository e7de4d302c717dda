/*
 * Receives JSON messages: AppEventHub sends version notifications as added, change messages as
 * updated, other changes as removed, and calls onJsonSync when polling fails.
 */
package com.ralderia.app.event;

import com.ralderia.app.common.TaggedResultAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 订阅 JSON 相关业务事件的监听器（由 {@link AppEventHub} 分发）。
 *
 * @see AppEventHub#addJsonListener
 */
public interface JsonListener {
    void onJsonAdded(JSONObject msg);

    void onJsonUpdated(JSONObject msg);

    void onJsonRemoved(JSONObject msg);

    void onJsonRequest(String jsonStr, String reviewId, ArrayList<String> tagList, TaggedResultAdapter callback);

    void onJsonSync();
}
