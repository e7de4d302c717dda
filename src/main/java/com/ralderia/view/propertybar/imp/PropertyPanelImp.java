/*
 * Keeps one anchored popup for the current application context and exposes it through
 * PropertyPanel. The panel's showing and dismiss calls map straight onto the popup's own.
 * getInstance builds the popup on first use and replaces it when the context object changes.
 */
package com.ralderia.view.propertybar.imp;

import android.content.Context;

import com.ralderia.app.AppCore;
import com.ralderia.view.propertybar.AnchoredPopup;
import com.ralderia.view.propertybar.PropertyPanel;

/**
 * The one property panel of the reader.
 */
public class PropertyPanelImp extends AnchoredPopup implements PropertyPanel {
    private static PropertyPanelImp instance;

    private PropertyPanelImp(Context context) {
        super(context);
    }

    public static PropertyPanelImp getInstance() {
        // one for each application: a new application (a new reader frame) gets its own
        if (instance == null || instance.context != AppCore.getInstance().getAppContext()) {
            instance = new PropertyPanelImp(AppCore.getInstance().getAppContext());
        }
        return instance;
    }

    /**
     * Reports the popup's own showing state; the panel tracks nothing of its own.
     */
    @Override
    public boolean isPanelShowing() {
        return isShowing();
    }

    @Override
    public void dismissPanel() {
        dismiss();
    }
}
