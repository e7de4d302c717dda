/*
 * Adds underline annotation support to the reader by creating an annotation handler and a tool
 * handler, registering both with the tool manager, and subscribing to lifecycle, key, menu,
 * read-state and document events. Color and opacity live in this module and are pushed into the
 * tool handler. They are saved under "Underline" keys through AnnotationUtil. The handlers are
 * only created in loadModule, so the listeners here may fire only after it has run. unloadModule
 * undoes the registrations and saves the last color and opacity.
 */
package com.ralderia.annot.tm.underline;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.ActivityEventListener;
import com.ralderia.app.event.ActivityLifecycleListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocChangeListener;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReadStateListener;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.propertybar.PropertyBar;

public class UnderlineModule implements AppModule {
    /**
     * Defaults for new underlines. Opacity is held as an alpha value, the unit percentToAlpha
     * returns and the 255 fallback uses, not as the percent the property bar sends.
     */
    private int color, opacity;
    protected ReaderCore docManager;
    private UnderlineHandler modeHandler;
    private UnderlineToolHandler toolHandler;

    private final int annotType = 10017;

    /**
     * onActivityStart writes the current color and opacity to storage. The property listener also
     * calls it directly with a null activity to save a change at once; the activity argument is
     * not read.
     */
    private ActivityLifecycleListener activityListener = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityStart(Activity activity) {
            AnnotationUtil.setAnnotInt2("Underline", "Opacity", opacity);
            AnnotationUtil.setAnnotInt2("Underline", "Color", color);
        }

        @Override
        public void onActivityCreate(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityResume(Activity activity) {

        }

        @Override
        public void onActivityPause(Activity activity) {

        }
    };

    private DocListener documentListener = new DocListenerAdapter() {
        @Override
        public void onDocOpened(DocumentSettings settings) {
        }

        @Override
        public void onDocLoaded(DM_Document document) {
        }

        @Override
        public void onPageRangeInserted(DM_Document document, int pageIndex, int range) {

        }

        @Override
        public void onPageRangeRemoved(DM_Document document, int pageIndex, int range) {

        }
    };

    private ReadStateListener renderListener = new ReadStateListener() {
        @Override
        public void onStateChanged(int oldState, int newState) {
            // Every state transition is forwarded the same way; neither the old nor the new state
            // is passed on.
            toolHandler.onReadStateChanged();
        }
    };

    private ActivityEventListener keyAndMenuListener = new DefaultActivityListener() {
        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            // The tool handler sees the key first. Because || short-circuits, the annotation
            // handler is asked only when the tool handler returns false.
            return toolHandler.onKeyDown(keyCode, event) || modeHandler.onKeyDown(keyCode, event);
        }

        @Override
        public void onLanguageChanged(Activity activity) {
        }

        @Override
        public void onConfigurationChanged(Activity activity, Configuration newConfig) {
            // Only relays the configuration change while the underline tool is the active tool.
            if (AppCore.getInstance().getReadModule().getToolManager().getCurrentToolHandler() == toolHandler)
                toolHandler.onConfigurationChanged(newConfig);
        }

        @Override
        public boolean onPrepareOptionsMenu(Activity activity) {
            return toolHandler.onPrepareOptionsMenu();
        }
    };

    private DocChangeListener fileListener = new DocChangeListener() {
        @Override
        public void onDocChanged(Tool oldTool, Tool newTool) {
            // Each tool switch goes to the tool handler, whichever tools are involved.
            toolHandler.onToolChanged(oldTool, newTool);
        }
    };

    // Property ids: 1 = color, 2 = opacity, 128 = custom color
    private PropertyBar.PropertyBarListener colorPickerListener = new PropertyBar.PropertyBarListener() {
        // Dispatches by property id, then by which handler is active. If the underline tool is
        // current, the tool defaults change and are saved. If an underline annotation is being
        // edited, only that annotation changes, unless tool-setting sync is on, in which case the
        // defaults change too. If neither handler is current, the value is dropped.
        @Override
        public void onValueChanged(long property, int value) {
            if (property == 1L) {
                if (AppCore.getInstance().getReadModule().getToolManager().getCurrentToolHandler() == toolHandler) {
                    color = value;
                    toolHandler.setColorAndOpacity(color, opacity);
                    activityListener.onActivityStart(null);
                } else if (AppCore.getInstance().getReadModule().getToolManager().getCurrentAnnotHandler() == modeHandler) {
                    modeHandler.setColor(value);
                    if (AppCore.getInstance().getSettings().isSyncToolSettings()) {
                        color = value;
                        toolHandler.setColorAndOpacity(color, opacity);
                        activityListener.onActivityStart(null);
                    }
                }
            } else if (property == 2L) {
                if (AppCore.getInstance().getReadModule().getToolManager().getCurrentToolHandler() == toolHandler) {
                    // The bar sends a percent and it is stored as alpha, so opacity stays in the
                    // same unit as the 255 fallback used in loadModule.
                    opacity = PdfUtil.percentToAlpha(value);
                    toolHandler.setColorAndOpacity(color, opacity);
                    activityListener.onActivityStart(null);
                } else if (AppCore.getInstance().getReadModule().getToolManager().getCurrentAnnotHandler() == modeHandler) {
                    modeHandler.setOpacity(PdfUtil.percentToAlpha(value));
                    if (AppCore.getInstance().getSettings().isSyncToolSettings()) {
                        opacity = PdfUtil.percentToAlpha(value);
                        toolHandler.setColorAndOpacity(color, opacity);
                        activityListener.onActivityStart(null);
                    }
                }
            } else if (property == 128L) {
                if (AppCore.getInstance().getReadModule().getToolManager().getCurrentToolHandler() == toolHandler) {
                    color = value;
                    toolHandler.setColorAndOpacity(color, opacity);
                    activityListener.onActivityStart(null);
                    // Only a custom color is also stored under "CUSTOMCOLOR". A preset color,
                    // property 1, leaves that key untouched.
                    AnnotationUtil.setAnnotInt2("Underline", "CUSTOMCOLOR", value);
                } else if (AppCore.getInstance().getReadModule().getToolManager().getCurrentAnnotHandler() == modeHandler) {
                    modeHandler.setColor(value);
                    if (AppCore.getInstance().getSettings().isSyncToolSettings()) {
                        color = value;
                        toolHandler.setColorAndOpacity(color, opacity);
                        activityListener.onActivityStart(null);
                        AnnotationUtil.setAnnotInt2("Underline", "CUSTOMCOLOR", value);
                    }
                }
            }
        }

        // Only integer values are acted on; float and string changes are ignored.
        @Override
        public void onValueChanged(long property, float value) {

        }

        @Override
        public void onValueChanged(long property, String value) {

        }
    };

    public UnderlineModule() {
    }

    @Override
    public String getName() {
        return "UnderlineModule";
    }

    @Override
    public boolean loadModule() {
        docManager = AppCore.getInstance().getReadModule();
        // The handlers are created and linked before they are registered. This way the tool
        // manager and the listeners below never see an unset handler.
        modeHandler = new UnderlineHandler();
        toolHandler = new UnderlineToolHandler();
        // Gives the annotation handler a reference to the tool handler.
        modeHandler.setAnnotManager(toolHandler);
        // Both bars share one listener, so every change goes through the same dispatch.
        modeHandler.setPropertyBarListener(colorPickerListener);
        toolHandler.setPropertyBarListener(colorPickerListener);
        docManager.getToolManager().registerAnnotHandler(modeHandler);
        docManager.getToolManager().registerToolHandler(toolHandler);
        AppCore.getInstance().getEventManager().registerDocListener(documentListener);
        docManager.registerReadStateListener(renderListener);
        docManager.registerActivityEventListener(keyAndMenuListener);
        docManager.registerLifecycleListener(activityListener);
        AppCore.getInstance().getEventManager().registerDocChangeListener(fileListener);
        // Saved values are read back after registration and before the tool handler receives them.
        color = AnnotationUtil.getAnnotIntDefault("Underline", "Color");
        opacity = AnnotationUtil.getAnnotIntDefault("Underline", "Opacity");
        // A stored 0 counts as unset. A saved color of 0 becomes the first palette color, and an
        // opacity of 0 becomes 255, fully opaque, so neither 0 can be kept.
        if (color == 0)
            color = PropertyBar.defaultColors[0];
        if (opacity == 0)
            opacity = 255;
        // Pushed now so the first underline drawn uses the loaded values, not the handler's own
        // defaults.
        toolHandler.setColorAndOpacity(color, opacity);
        return true;
    }

    @Override
    public boolean unloadModule() {
        // The tool handler is reset while still registered; the listeners and handlers are then
        // removed in roughly the reverse order of loadModule.
        toolHandler.reset();
        docManager.unregisterLifecycleListener(activityListener);
        docManager.unregisterActivityEventListener(keyAndMenuListener);
        docManager.unregisterReadStateListener(renderListener);
        AppCore.getInstance().getEventManager().unregisterDocListener(documentListener);
        docManager.getToolManager().unregisterAnnotHandler(modeHandler);
        docManager.getToolManager().unregisterToolHandler(toolHandler);
        AppCore.getInstance().getEventManager().unregisterDocChangeListener(fileListener);
        // Drops the link to the shared property listener; the tool handler is released after it
        // has been unregistered.
        modeHandler.clearPropertyBarListener();
        toolHandler.release();
        // Saves the final values so the next loadModule reads them back through
        // getAnnotIntDefault.
        AnnotationUtil.setAnnotInt2("Underline", "Opacity", opacity);
        AnnotationUtil.setAnnotInt2("Underline", "Color", color);
        return true;
    }
}
