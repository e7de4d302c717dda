/*
 * A ListView without dividers whose rows come from a JSCorePluginListAdapter bound to the given
 * panel's items.
 */
package com.ralderia.module.jscore;

import android.content.Context;
import android.widget.ListView;

class JSCorePluginListView extends ListView {
    protected JSCorePluginListView(Context context, JSCorePluginPanel jcPanel) {
        super(context);
        this.setAdapter(new JSCorePluginListAdapter(context, jcPanel));
        this.setDivider(null);
        this.setDividerHeight(0);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
