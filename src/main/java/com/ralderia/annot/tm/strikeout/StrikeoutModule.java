/*
 * Registers a strikeout tool and its annotation handler with the reader and keeps a shared default
 * color and opacity for new strikeouts. The constructor only builds listeners; loadModule creates
 * the tool and handler, wires the property-bar listener into both, registers everything and loads
 * the saved defaults. Property-bar changes flow through colorListener, which updates either the
 * module defaults (when the tool is active) or the selected annotation (when the handler is
 * active). Defaults are written back to annotation settings through
 * activityListener.onActivityStart and again in unloadModule. The listeners dereference
 * strikeoutTool and strikeoutHandler, so they must only fire after loadModule has run.
 */
package com.ralderia.annot.tm.strikeout;

import android.app.Activity;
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
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReadStateListener;
import com.ralderia.view.propertybar.PropertyBar;

public class StrikeoutModule implements AppModule {
    private final int requestId = 10016;
    /**
     * Assigned in loadModule and used by unloadModule to unregister the same listeners.
     */
    protected com.ralderia.read.ReaderCore readManager;
    private ActivityLifecycleListener activityListener;
    private DocListener docListener;
    private ReadStateListener pageListener;
    private ActivityEventListener keyListener;
    private DocChangeListener viewChangeListener;
    private StrikeOutHandler strikeoutHandler;
    private com.ralderia.view.propertybar.PropertyBar.PropertyBarListener colorListener;
    private StrikeOutTool strikeoutTool;
    /**
     * Color and alpha given to the tool for new strikeouts, loaded in loadModule and persisted
     * under the "Strikeout" settings keys.
     */
    private int color;
    private int opacity;

    public StrikeoutModule() {
        activityListener = new ActivityLifecycleAdapter()
        {
            // Persists the current defaults. colorListener calls it with a null activity as a save
            // step, so it must not touch act.
            @Override
            public void onActivityStart(Activity act)
            {
                AnnotationUtil.setAnnotInt2("Strikeout", "Opacity", opacity);
                AnnotationUtil.setAnnotInt2("Strikeout", "Color", color);
            }

            @Override
            public void onActivityCreate(Activity act, Bundle bundle) {
            }

            @Override
            public void onActivityResume(Activity act) {
            }

            @Override
            public void onActivityPause(Activity act) {
            }
        };

        docListener = new DocListenerAdapter() {
            @Override
            public void onDocOpened(DocumentSettings documentSettings) {
            }

            @Override
            public void onDocLoaded(DM_Document dmDocument) {
            }

            @Override
            public void onPageRangeInserted(DM_Document document, int i, int i1) {
            }

            @Override
            public void onPageRangeRemoved(DM_Document document, int i, int i1) {
            }

        };
        pageListener = new ReadStateListener() {
            // Any reader state change re-evaluates whether the tool can be used.
            @Override
            public void onStateChanged(int oldState, int newState) {
                strikeoutTool.updateEnabled();
            }
        };

        keyListener = new DefaultActivityListener() {

            @Override
            public boolean onKeyDown(Activity act, int keyCode, KeyEvent event) {
                // The tool gets the key first; the handler only sees it when the tool returns
                // false, because || short-circuits.
                boolean b1 = strikeoutTool.handleKeyEvent(keyCode, event);
                return b1 || strikeoutHandler.onKeyDown(keyCode, event);
            }

            @Override
            public void onLanguageChanged(Activity act) {
            }

            @Override
            public void onConfigurationChanged(Activity act, Configuration newConfig) {
                com.ralderia.read.ReaderCore module = AppCore.getInstance().getReadModule();
                // Only the active tool re-lays itself out for the new configuration.
                if (module.getToolManager().getCurrentTool() == strikeoutTool) {
                    strikeoutTool.handleConfigChange(newConfig);
                }
            }

            @Override
            public boolean onPrepareOptionsMenu(Activity activity) {
                // The result depends only on whether the strikeout tool is inactive.
                return strikeoutTool.isInactive();
            }
        };
        viewChangeListener = new DocChangeListener() {
            @Override
            public void onDocChanged(Tool older, Tool newer) {
                strikeoutTool.refreshForPages(older, newer);
            }
        };
        colorListener = new com.ralderia.view.propertybar.PropertyBar.PropertyBarListener() {
            @Override
            public void onIntValueChanged(long id, int val) {
                // color
                if (id == 1L) {
                    com.ralderia.read.ReaderCore module = AppCore.getInstance().getReadModule();
                    if (module.getToolManager().getCurrentTool() == strikeoutTool) {
                        color = val;
                        strikeoutTool.setColorAndOpacity(color, opacity);
                        activityListener.onActivityStart(null);
                    } else if (module.getToolManager().getCurrentAnnotHandler() == strikeoutHandler) {
                        strikeoutHandler.setColor(val);
                        if(AppCore.getInstance().getSettings().isSyncProperties()){
                            color = val;
                            strikeoutTool.setColorAndOpacity(color, opacity);
                            activityListener.onActivityStart(null);
                        }
                    }
                // opacity
                } else if (id == 2L) {
                    com.ralderia.read.ReaderCore module = AppCore.getInstance().getReadModule();
                    if (module.getToolManager().getCurrentTool() == strikeoutTool) {
                        // The bar reports opacity as a percentage, while the tool and the handler
                        // take an alpha value, so it is converted first.
                        opacity = PdfUtil.percentToAlpha(val);
                        strikeoutTool.setColorAndOpacity(color, opacity);
                        activityListener.onActivityStart(null);
                    } else if (module.getToolManager().getCurrentAnnotHandler() == strikeoutHandler) {
                        strikeoutHandler.setOpacity(PdfUtil.percentToAlpha(val));
                        if(AppCore.getInstance().getSettings().isSyncProperties()){
                            opacity = PdfUtil.percentToAlpha(val);
                            strikeoutTool.setColorAndOpacity(color, opacity);
                            activityListener.onActivityStart(null);
                        }
                    }
                // custom color
                } else if (id == 128L) {
                    com.ralderia.read.ReaderCore module = AppCore.getInstance().getReadModule();
                    if (module.getToolManager().getCurrentTool() == strikeoutTool){
                        color = val;
                        strikeoutTool.setColorAndOpacity(color, opacity);
                        activityListener.onActivityStart(null);
                        // A custom color is also saved under its own key, in addition to Color.
                        AnnotationUtil.setAnnotInt2("Strikeout", "CUSTOMCOLOR", val);
                    } else if (module.getToolManager().getCurrentAnnotHandler() == strikeoutHandler) {
                        strikeoutHandler.setColor(val);
                        if(AppCore.getInstance().getSettings().isSyncProperties()){
                            color = val;
                            strikeoutTool.setColorAndOpacity(color, opacity);
                            activityListener.onActivityStart(null);
                            AnnotationUtil.setAnnotInt2("Strikeout", "CUSTOMCOLOR", val);
                        }
                    }
                }
            }

            @Override
            public void onFloatValueChanged(long id, float val) {
            }

            @Override
            public void onStringValueChanged(long id, String val) {
            }
        };


    }

    @Override
    public boolean loadModule() {
        // The handler and tool are created here rather than in the constructor, so the listeners
        // built earlier must not fire before this method runs.
        readManager = AppCore.getInstance().getReadModule();

        strikeoutHandler = new StrikeOutHandler();
        strikeoutTool = new StrikeOutTool();

        // Linking the handler to the tool and giving both the same property-bar listener lets a
        // change routed through either reach colorListener.
        strikeoutHandler.setUi(strikeoutTool);
        strikeoutHandler.setPropertyBarCallback(colorListener);
        strikeoutTool.setPropertyListener(colorListener);

        readManager.getToolManager().registerAnnotHandler(strikeoutHandler);
        readManager.getToolManager().registerTool(strikeoutTool);

        AppCore.getInstance().getEventManager().registerDocListener(docListener);
        readManager.registerActivityListener(activityListener);
        readManager.registerPageListener(pageListener);
        readManager.registerKeyListener(keyListener);
        AppCore.getInstance().getEventManager().registerDocChangeListener(viewChangeListener);
        // A stored value of 0 counts as unset and is replaced below. For example, a saved opacity
        // of 0 becomes 255, a fully opaque alpha.
        color = AnnotationUtil.getAnnotIntDefault(
                "Strikeout", "Color");
        opacity = AnnotationUtil.getAnnotIntDefault(
                "Strikeout", "Opacity");
        if (color == 0) {
            color = PropertyBar.COLORS[0];
        }
        if (opacity == 0) {
            opacity = 255;
        }
        // The loaded defaults reach the tool before any strikeout is drawn.
        strikeoutTool.setColorAndOpacity(color, opacity);
        return true;
    }

    @Override
    public boolean unloadModule() {
        // Teardown mirrors loadModule: it removes the tool from the bar, unregisters every
        // listener, handler and tool, then detaches the property listener from both objects.
        strikeoutTool.removeFromBar();
        readManager.unregisterActivityListener(activityListener);
        readManager.unregisterKeyListener(keyListener);
        readManager.unregisterPageListener(pageListener);
        AppCore.getInstance().getEventManager().unregisterDocListener(docListener);

        readManager.getToolManager().unregisterAnnotHandler(strikeoutHandler);
        readManager.getToolManager().unregisterTool(strikeoutTool);
        AppCore.getInstance().getEventManager().unregisterDocChangeListener(viewChangeListener);

        strikeoutHandler.clearPropertyBarCallback();
        strikeoutTool.clearPropertyListener();


        // The final defaults are saved after teardown so the next load restores them.
        AnnotationUtil.setAnnotInt2("Strikeout", "Opacity", opacity);
        AnnotationUtil.setAnnotInt2("Strikeout", "Color", color);
        return true;
    }

    @Override
    public String getName() {
        return "StrikeOutModule";
    }
}
