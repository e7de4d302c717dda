/*
 * Keeps one PropertyBarHelper for the current application context. getInstance builds it on first
 * use and builds a new one when that context changes.
 */
package com.ralderia.view.propertybar.imp;

import android.content.Context;

import com.ralderia.app.AppCore;
import com.ralderia.view.propertybar.PropertyBarHelper;

/**
 * The one annotation menu of the reader.
 */
public class PropertyBarImp extends PropertyBarHelper {
    private static PropertyBarImp instance;

    private PropertyBarImp(Context context) {
        super(context);
    }

    /**
     * The context is compared by reference, so a new instance is made only when a different
     * context object stands. The old instance is not dismissed here.
     */
    public static PropertyBarImp getInstance() {
        // one for each application: a new application (a new reader frame) gets its own
        if (instance == null || instance.context != AppCore.getInstance().getAppContext()) {
            instance = new PropertyBarImp(AppCore.getInstance().getAppContext());
        }
        return instance;
    }
}
