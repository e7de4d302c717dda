/*
 * Binds each JSCPluginInfo in the panel's items list to a list row showing its name, icon and
 * hotspot marker, and opens that plugin's content when the row is clicked. An icon missing from
 * the item is loaded on a background thread and applied on the UI thread. The row's tag keeps a
 * late result from landing on a recycled row.
 */
package com.ralderia.module.jscore;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.readdle.PDFExpert5.R;

class JSCorePluginListAdapter extends BaseAdapter {
    Context context;
    JSCorePluginPanel panel;

    protected JSCorePluginListAdapter(Context context, JSCorePluginPanel jcPanel) {
        this.context = context;
        this.panel = jcPanel;
    }

    public int getCount() {
        return this.panel.items.size();
    }

    /**
     * Rows are read straight from panel.items, so getItem and getItemId carry no data.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0L;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout item = (LinearLayout)convertView;
        if (item == null) {
            // Inflates a new row only when no recycled view is offered; a recycled row is fully
            // rebound below.
            item = (LinearLayout)View.inflate(this.context, R.layout._50400_js_plugin_panel_list_item, null);
        }

        final JSCPluginInfo info = this.panel.items.get(position);
        final String iconPath = AnnotJsBridge.appendAndroidSuffix(info.entryPoint);
        final JSC_SpotImageView icon = (JSC_SpotImageView)item.findViewById(R.id.js_plugin_list_item_icon);
        final TextView text = (TextView)item.findViewById(R.id.js_plugin_list_item_text);
        text.setText(info.iconName);
        icon.showSpot = info.visible;
        // Tagging the icon with its item lets the async loader check that a recycled row still
        // shows this plugin before it sets the image.
        icon.setTag(R.id.js_plugin_list_item_icon, info);
        if (info.icon != null) {
            icon.setImageDrawable(info.icon);
        } else {
            // Load the icon in the background, then apply it on the UI thread.
            AppCore.getInstance().getThreadManager().execute(new Runnable() {
                public void run() {
                    final BitmapDrawable iconDrawable = AnnotJsBridge.loadBitmapDrawable(iconPath);
                    AppCore.getInstance().getThreadManager().post(new Runnable() {
                        public void run() {
                            if (iconDrawable != null) {
                                // Cached on the item, so later binds use the drawable directly; a
                                // null result caches nothing, and the next bind retries the load.
                                info.icon = iconDrawable;
                                if (icon.getTag(R.id.js_plugin_list_item_icon) == info) {
                                    icon.setImageDrawable(iconDrawable);
                                }
                            }

                        }
                    });
                }
            });
        }

        item.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                JSCorePluginListAdapter.this.panel.openItem(info);
            }
        });
        return item;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
