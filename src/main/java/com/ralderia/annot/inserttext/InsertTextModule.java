/*
 * Plugs the insert-text feature into the reader by building two tool handlers, one for inserting
 * and one for replacing text, plus a handler for group annotations, and registering them with the
 * tool manager. It routes the Back key, options-menu checks, activity start, document changes and
 * property-bar color and opacity changes to those handlers. loadModule must run before any
 * listener fires, because every listener dereferences handler fields that initHandlers sets.
 * unloadModule removes the registrations and uninitializes both tool handlers.
 */
package com.ralderia.annot.inserttext;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityEventListener;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.ActivityLifecycleListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocChangeListener;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.doc.Tool;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.propertybar.PropertyBar;

public class InsertTextModule implements AppModule {

    /**
     * The reader module is taken from AppCore in initHandlers and stays null until loadModule
     * runs.
     */
    private ReaderCore readerContext;

    /**
     * The two tool handlers differ only in the mode number passed to their constructor.
     */
    private InsertTextToolHandler insertHandler;
    private InsertTextToolHandler replaceHandler;
    /**
     * Built with references to both tool handlers and the shared property listener.
     */
    private InsertTextAnnotHandler groupHandler;

    /**
     * Passes each old and new tool pair to both tool handlers.
     */
    private DocChangeListener docChangeListener = new DocChangeListener() {

        @Override
        public void onDocChanged(Tool oldTool, Tool newTool) {
            insertHandler.onToolChanged(oldTool, newTool);
            replaceHandler.onToolChanged(oldTool, newTool);
        }

    };

    private ActivityEventListener keyListener = new DefaultActivityListener() {
        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            // Only the first Back press acts, because key repeats are ignored. An active insert or
            // replace tool is dropped first, and the group annotation is deselected only when
            // neither tool is active.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if (readerContext.getToolManager().getCurrentTool() == insertHandler
                        || readerContext.getToolManager().getCurrentTool() == replaceHandler) {
                    readerContext.getToolManager().setCurrentTool((Tool) null);
                    return true;
                }

                // Back deselects the group annotation and returns the reader to mode 1.
                if (readerContext.getToolManager().getCurrentAnnotHandler() == groupHandler) {
                    readerContext.getReaderView().getDocument().setCurrentAnnot(null, true);
                    readerContext.setReadMode(1);
                    return true;
                }

            }
            // Other keys, and Back when none of these handlers is active, are reported as not
            // handled.
            return false;
        }

        @Override
        public void onConfigurationChanged(Activity activity, Configuration newConfig) {
            super.onConfigurationChanged(activity, newConfig);
        }

        @Override
        public boolean onPrepareOptionsMenu(Activity activity) {
            // Either text tool being current yields false. Selecting a group annotation does not
            // affect the result.
            if (readerContext.getToolManager().getCurrentTool() == insertHandler) {
                return false;
            } else if (readerContext.getToolManager().getCurrentTool() == replaceHandler) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public void onUserInteraction(Activity activity) {

        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        }

        @Override
        public void onLanguageChanged(Activity activity) {

        }

    };

    private ActivityLifecycleListener activityListener = new ActivityLifecycleAdapter() {

        @Override
        public void onActivityCreate(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityResume(Activity activity) {

        }

        @Override
        public void onActivityPause(Activity activity) {

        }

        // Of the lifecycle callbacks, only activity start reaches the tool handlers.
        @Override
        public void onActivityStart(Activity activity) {
            insertHandler.onActivityStart();
            replaceHandler.onActivityStart();
        }
    };

    private PropertyBar.PropertyBarListener propertyListener = new PropertyBar.PropertyBarListener() {

        @Override
        public void onFloatChanged(long property, float value) {
        }

        // The checks are independent ifs rather than else-ifs. A change can therefore reach both
        // the current tool and the group handler when both are active.
        @Override
        public void onIntChanged(long property, int value) {
            // 1: color, 128: custom color, 2: opacity
            if (property == 1L
                    || property == 128L) {
                if (readerContext.getToolManager().getCurrentTool() == insertHandler) {
                    insertHandler.setColor(value);
                    // Only a custom color is persisted, under the InsertText key. Plain color
                    // picks are applied to the handler without being saved.
                    if (property == 128L) {
                        AnnotationUtil.setAnnotInt("InsertText", "CUSTOMCOLOR", value);
                    }
                }

                if (readerContext.getToolManager().getCurrentAnnotHandler() == groupHandler) {
                    groupHandler.onColorChanged(property, value);
                    // With sync enabled, the group's new color also becomes the color of both tool
                    // handlers, whichever tool is current.
                    if (AppCore.getInstance().getSettings().isSyncEnabled()) {
                        insertHandler.setColor(value);
                        replaceHandler.setColor(value);
                    }
                }

                if (readerContext.getToolManager().getCurrentTool() == replaceHandler) {
                    replaceHandler.setColor(value);
                    if (property == 128L) {
                        // Replace-tool custom colors are stored under a separate ReplaceText key.
                        AnnotationUtil.setAnnotInt("ReplaceText", "CUSTOMCOLOR", value);
                    }
                }

            } else if (property == 2L) {
                if (readerContext.getToolManager().getCurrentTool() == insertHandler) {
                    insertHandler.setOpacity(value);
                }

                if (readerContext.getToolManager().getCurrentAnnotHandler() == groupHandler) {
                    groupHandler.setOpacity(value);
                    if (AppCore.getInstance().getSettings().isSyncEnabled()) {
                        insertHandler.setOpacity(value);
                        replaceHandler.setOpacity(value);
                    }
                }

                if (readerContext.getToolManager().getCurrentTool() == replaceHandler) {
                    replaceHandler.setOpacity(value);
                }
            }
        }

        @Override
        public void onStringChanged(long property, String value) {

        }
    };

    @Override
    public boolean loadModule() {
        // The handlers must exist before they are registered, and before any listener added below
        // can call into them.
        initHandlers();

        readerContext.getToolManager().addTool(insertHandler);
        readerContext.getToolManager().addTool(replaceHandler);
        readerContext.getToolManager().addAnnotHandler(groupHandler);

        readerContext.registerKeyListener(keyListener);
        readerContext.registerActivityListener(activityListener);

        AppCore.getInstance().getEventManager().addListener(docChangeListener);

        return true;
    }

    private void initHandlers() {
        // Fetched here rather than at construction, so the read module must be available by the
        // time loadModule runs.
        readerContext = AppCore.getInstance().getReadModule();
        // 1: insert text, 2: replace text
        insertHandler = new InsertTextToolHandler(propertyListener, 1);
        replaceHandler = new InsertTextToolHandler(propertyListener, 2);
        // Created after both tool handlers because it takes them as constructor arguments.
        groupHandler = new InsertTextAnnotHandler(insertHandler, replaceHandler, propertyListener);

        // init is called on the two tool handlers only; the group handler gets no init call here.
        insertHandler.init();
        replaceHandler.init();
    }

    /**
     * Removes the handlers and listeners in the order loadModule added them, then uninitializes
     * the tool handlers. The fields keep their objects afterwards.
     */
    @Override
    public boolean unloadModule() {
        readerContext.getToolManager().removeTool(insertHandler);
        readerContext.getToolManager().removeTool(replaceHandler);
        readerContext.getToolManager().removeAnnotHandler(groupHandler);
        readerContext.unregisterKeyListener(keyListener);

        readerContext.unregisterActivityListener(activityListener);

        AppCore.getInstance().getEventManager().removeListener(docChangeListener);

        insertHandler.uninit();
        replaceHandler.uninit();

        return true;
    }

    @Override
    public String getName() {
        // Same string that the group-annotation info in the undo item returns from getModuleName.
        return "InsertTextModule";
    }

}
