/*
 * Ties ConnectPdfModule into the app's module lifecycle: loading registers it, unloading
 * unregisters it, and both always report success.
 */
package com.ralderia.module.connectpdf;

import com.ralderia.app.AppModule;

public class CtpMessageBoxModule implements AppModule {
    private ConnectPdfModule controller = new ConnectPdfModule();

    @Override
    public boolean loadModule() {
        controller.register();
        return true;
    }

    @Override
    public boolean unloadModule() {
        controller.unregister();
        return true;
    }

    @Override
    public String getName() {
        return "Zaltero_CTP_MessageBox";
    }
}
