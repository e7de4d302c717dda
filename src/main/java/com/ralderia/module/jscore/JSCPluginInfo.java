/*
 * Plain holder of one plugin's data: name, icon name and bitmap, path, entry point, index,
 * visibility, type, container, HTML view and script list; only the view has a setter.
 */
package com.ralderia.module.jscore;

import android.graphics.drawable.BitmapDrawable;
import android.widget.LinearLayout;

import java.util.ArrayList;

class JSCPluginInfo {
    String pluginName;
    String iconName;
    BitmapDrawable icon;
    String pluginPath;
    String entryPoint;
    int pluginIndex;
    boolean visible;
    int pluginType;
    LinearLayout container;
    JSCoreHtmlView view;
    ArrayList<String> scripts;

    void setView(JSCoreHtmlView _view) {
        view = _view;
    }
}
