/*
 * Contract for a named view-level plug-in. It answers per-state questions about locking, checks,
 * enabling, selection, activity, pending, visibility and support. It also draws on a canvas, runs
 * tasks and takes events. ToolManagerImpl routes target 3 events to handleEvent by name.
 */
package com.ralderia.doc;

import android.graphics.Canvas;

import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultListener;

public interface ViewTool {

    String getName();

    boolean isReady();

    boolean isLockedFor(int state);

    boolean isCheckedFor(int state);

    boolean isEnabledFor(int state);

    boolean isSelectedFor(int state);

    boolean isActiveFor(int state);

    boolean isPendingFor(int state);

    boolean isVisibleFor(int state);

    boolean isSupportedFor(int state);

    boolean isAllowed(int state);

    void draw(Canvas canvas);

    boolean canHandle(int state);

    int handleEvent(int eventType, AppParams params, AppParams resultParams);

    void runTask(TaggedResultListener<Void, Void, Void> listener);
}
