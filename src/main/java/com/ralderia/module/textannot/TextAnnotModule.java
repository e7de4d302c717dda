/*
 * Creates one text select tool on load and adds it to the reader's tool manager; unload removes
 * that same tool and then calls its unregisterListener, so loadModule must run before
 * unloadModule.
 */
package com.ralderia.module.textannot;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;

/**
 * Module of text selection: registers the text select tool, which the tool manager offers the
 * touches that no other tool or handler takes.
 */
public class TextAnnotModule implements AppModule {
    private TextSelectTool textSelectTool;

    @Override
    public String getName() {
        return "TextSelectModule";
    }

    @Override
    public boolean loadModule() {
        textSelectTool = new TextSelectTool();
        AppCore.getInstance().getReadModule().getToolManager().addTool(textSelectTool);
        return true;
    }

    @Override
    public boolean unloadModule() {
        AppCore.getInstance().getReadModule().getToolManager().removeTool(textSelectTool);
        textSelectTool.unregisterListener();
        return true;
    }
}
