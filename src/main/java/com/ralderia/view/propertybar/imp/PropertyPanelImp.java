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
        if (instance == null) {
            instance = new PropertyPanelImp(AppCore.getInstance().getAppContext());
        }
        return instance;
    }

    @Override
    public boolean isPanelShowing() {
        return isShowing();
    }

    @Override
    public void dismissPanel() {
        dismiss();
    }
}
