/*
 * Wires the pencil ink annotation feature into the reader. loadModule builds one InkHelper, shares
 * it between an InkToolHandler and an InkTool, and links the two to each other. It then registers
 * both with the tool manager, hooks page-state, document and activity listeners, and adds the
 * toolbar button; unloadModule undoes each of those registrations and removes the button. The
 * three listener fields only forward callbacks to the two handlers, so every handler field must be
 * set before any listener can fire.
 */
package com.ralderia.annot.ink;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReadStateListener;
import com.ralderia.read.ReaderCore;

public class InkAnnotModule implements AppModule {
    protected AppCore app;
    protected ReaderCore reader;

    protected InkHelper pathConverter;
    protected InkTool actionHandler;
    protected InkToolHandler toolHandler;

    @Override
    public boolean loadModule() {
        app = AppCore.getInstance();
        reader = app.getReadModule();

        pathConverter = new InkHelper();
        toolHandler = new InkToolHandler(pathConverter);
        actionHandler = new InkTool(toolHandler, pathConverter);
        // InkTool takes the tool handler in its constructor, so the handler's back reference to
        // InkTool can only be filled in afterwards; the handler uses it to create annotations and
        // set paint styles.
        toolHandler.actionHandler = actionHandler;

        reader.getToolManager().addTool(toolHandler);
        reader.getToolManager().addAnnotHandler(actionHandler);
        reader.registerPageListener(pageChangeListener);
        reader.getReaderView().addDocumentListener(documentListener);
        reader.registerActivityListener(menuListener);

        // refreshButtonState, reached from the document and read-state listeners, dereferences the
        // button created by this call.
        toolHandler.addToolbarButton();

        return true;
    }
    
    @Override
    public boolean unloadModule() {
        reader.getToolManager().removeTool(toolHandler);
        reader.getToolManager().removeAnnotHandler(actionHandler);
        reader.unregisterPageListener(pageChangeListener);
        reader.getReaderView().removeDocumentListener(documentListener);
        reader.unregisterActivityListener(menuListener);

        toolHandler.release();

        return true;
    }

    @Override
    public String getName() {
        return "InkAnnot";
    }

    com.ralderia.doc.DocView.DocumentListener documentListener = new com.ralderia.doc.DocView.DocumentListener() {
        @Override
        public void onDocumentOpened(DM_Document dmDoc) {
            toolHandler.refreshButtonState();
        }

        @Override
        public void onDocumentClosed(DM_Document dmDoc) {
            toolHandler.refreshButtonState();
        }
    };

    ReadStateListener pageChangeListener = new ReadStateListener() {
        @Override
        public void onStateChanged(int oldState, int newState) {
            toolHandler.onReadStateChanged(oldState, newState);
        }
    };

    DefaultActivityListener menuListener = new DefaultActivityListener() {
        @Override
        public boolean onPrepareOptionsMenu(Activity act) {
            // Returns false, which keeps the options menu from showing, while the ink tool is the
            // active tool.
            if(!toolHandler.canShowOptionsMenu())return false;

            return true;
        }

        @Override
        public void onLanguageChanged(Activity activity) {
            actionHandler.clearBarItems();
        }

        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            // The tool handler sees the key first, where the back key leaves the tool; only a key
            // it does not consume is offered to the action handler, and false lets other listeners
            // handle it.
            if(toolHandler.onKeyDown(keyCode, event)){
                return true;
            }
            if(actionHandler.onKeyEvent(keyCode, event)){
                return true;
            }

            return false;
        }

        @Override
        public void onConfigurationChanged(Activity activity, Configuration newConfig) {
            toolHandler.onConfigurationChanged(newConfig);
        }
    };

}
