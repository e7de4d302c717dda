/*
 * Plugs stamp annotations into the reader by creating a stamp tool and a stamp annotation handler
 * and registering both with the tool manager. It also hooks a document-change listener and a key
 * listener into the app. Load order matters: the handler is pointed at the tool before both are
 * registered, and the tool is initialised only after registration. The back key first leaves the
 * stamp tool if it is active, or otherwise drops the selected stamp annotation and resets the read
 * mode.
 */
package com.ralderia.annot.stamp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocChangeListener;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.doc.Tool;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.propertybar.PropertyBar;

public class StampAnnotModule implements AppModule, PropertyBar.PropertyListener {

    private Context context;
    private ReaderCore reader;
    private PropertyBar propertyBar;
    private AppCore app;

    private StampTool stampTool;
    private StampAnnotHandler stampBar;

    @Override
    public String getName() {
        return "StampAnnot";
    }

    /**
     * The module sets itself as the shared property bar's listener. Its three property callbacks
     * are empty, so property bar changes are ignored while this module holds the listener.
     */
    @Override
    public boolean loadModule() {
        app = AppCore.getInstance();
        reader = AppCore.getInstance().getReadModule();
        context = app.getAppContext();
        propertyBar = reader.getHost().getPropertyBar();
        propertyBar.setPropertyListener(this);

        stampTool = new StampTool();
        stampBar = new StampAnnotHandler(this);

        // The handler reports to the tool, which ties annotation handling to the tool's state.
        stampBar.setListener(stampTool);

        reader.getToolManager().registerTool(stampTool);
        reader.getToolManager().registerAnnotHandler(stampBar);

        AppCore.getInstance().getEventManager().registerDocChangeListener(docListener);
        reader.registerKeyListener(keyListener);

        stampTool.initialize();
        return true;
    }

    /**
     * Unloading undoes each registration made in loadModule but returns false. The property bar
     * listener is not reset.
     */
    @Override
    public boolean unloadModule() {
        reader.getToolManager().unregisterTool(stampTool);
        reader.getToolManager().unregisterAnnotHandler(stampBar);
        reader.unregisterKeyListener(keyListener);
        AppCore.getInstance().getEventManager().unregisterDocChangeListener(docListener);
        return false;
    }


    @Override
    public void onPropertyChanged(long nId, float nValue) {

    }

    @Override
    public void onPropertyChanged(long nId, int nValue) {

    }

    @Override
    public void onPropertyChanged(long nId, String strValue) {

    }

    private DocChangeListener docListener = new DocChangeListener() {
        @Override
        public void onDocChanged(Tool oldTool, Tool newTool) {
            stampTool.onToolChanged(oldTool, newTool);
        }
    };

    private ActivityListener keyListener = new DefaultActivityListener() {

        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            // Only the first back press is handled; held-key repeats fall through and return
            // false.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if (reader.getToolManager().getCurrentTool() == stampTool) {
                    reader.getToolManager().setCurrentTool((Tool) null);
                    return true;
                } else if (reader.getToolManager().getCurrentAnnotHandler() == stampBar) {
                    // Passing true here differs from the false used by undo and redo, after which
                    // the read mode is set to 1.
                    reader.getReaderView().getDocument().setCurrentAnnot(null, true);
                    reader.setReadMode(1);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onPrepareOptionsMenu(Activity activity) {
            // The options menu is suppressed while the stamp tool is current.
            return !(reader.getToolManager().getCurrentTool() == stampTool);
        }

        @Override
        public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        }

        @Override
        public void onUserInteraction(Activity activity) {

        }

        @Override
        public void onLanguageChanged(Activity activity) {
        }
    };
}
