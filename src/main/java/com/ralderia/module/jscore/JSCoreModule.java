/*
 * Module owning one JSC_ToolHandler, built together with the module. loadModule initializes the
 * handler and then adds it to the reader's tool manager, while unloadModule just reports success.
 */
package com.ralderia.module.jscore;

import android.content.Context;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.read.ReaderCore;

public class JSCoreModule implements AppModule {
    AppCore app;
    ReaderCore reader;
    Context context;
    JSC_ToolHandler toolHandler;

    public JSCoreModule() {
        app = AppCore.getInstance();
        reader = app.getReadModule();
        context = app.getAppContext();
        toolHandler = new JSC_ToolHandler();
    }

    @Override
    public boolean loadModule() {
        // init runs before registration, so the tool manager only ever receives an initialized
        // handler.
        toolHandler.init();
        reader.getToolManager().addToolHandler(toolHandler);
        return true;
    }

    @Override
    public String getName() {
        return "JSCoreModule";
    }

    @Override
    public boolean unloadModule() {
        return true;
    }
}
