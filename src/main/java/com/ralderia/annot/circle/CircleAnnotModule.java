/*
 * Registers a circle and a square shape, each as an annotation handler plus a tool handler, and
 * routes property bar changes, activity start, tool changes and Back key presses to them.
 * loadModule creates all four handlers, registers them with the tool manager, initializes the two
 * property handlers and adds three listeners; unloadModule undoes these steps, so it relies on
 * loadModule having run first. One shared property bar listener serves all four handlers and uses
 * the tool manager's current tool handler or current annotation handler to decide which handler
 * receives each change.
 */
package com.ralderia.annot.circle;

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

public class CircleAnnotModule implements AppModule {

    private ReaderCore readerContext;
    private ShapeAnnotHandler circleHandler;        //圆形注释handler
    private ShapePropertyHandler circlePropertyHandler;    //圆形工具handler
    private AppCore appInstance;
    private ShapeAnnotHandler squareHandler;        //正方形注释handler
    private ShapePropertyHandler squarePropertyHandler;    //正方形工具handler

    @Override
    public boolean loadModule() {
        // Both fields read the same singleton; readerContext must be set before the handlers below
        // are built with it.
        readerContext = AppCore.getInstance().getReadModule();
        appInstance   = AppCore.getInstance();

        // 112: circle, 113: square
        circleHandler = new ShapeAnnotHandler(readerContext, colorListener, 112);
        // The same colorListener instance goes to all four handlers, so one listener receives
        // every property bar change for both shapes.
        circlePropertyHandler = new ShapePropertyHandler(readerContext, colorListener, 112);

        squareHandler = new ShapeAnnotHandler(readerContext, colorListener, 113);
        squarePropertyHandler = new ShapePropertyHandler(readerContext, colorListener, 113);

        // Annotation handlers and tool handlers go to separate registries on the tool manager, and
        // unloadModule removes each of these four again.
        readerContext.getToolManager().registerAnnotHandler(circleHandler);
        readerContext.getToolManager().registerToolHandler(circlePropertyHandler);
        readerContext.getToolManager().registerAnnotHandler(squareHandler);
        readerContext.getToolManager().registerToolHandler(squarePropertyHandler);

        circlePropertyHandler.initialize();
        squarePropertyHandler.initialize();

        // These listeners are held in fields so unloadModule can unregister the very same
        // instances.
        readerContext.registerActivityListener(activityListener);
        AppCore.getInstance().getEventManager().registerDocChangeListener(documentListener);
        readerContext.registerKeyListener(menuKeyListener);
        return true;
    }

    @Override
    public boolean unloadModule() {
        // Teardown clears and releases the property handlers and the annotation handlers' property
        // listeners before any handler is unregistered, and drops the three listeners last.
        circlePropertyHandler.uninitialize();
        circlePropertyHandler.resetState();

        squarePropertyHandler.uninitialize();
        squarePropertyHandler.resetState();

        squarePropertyHandler.release();
        circlePropertyHandler.release();

        squareHandler.releasePropertyListener();
        circleHandler.releasePropertyListener();

        readerContext.getToolManager().unregisterAnnotHandler(circleHandler);
        readerContext.getToolManager().unregisterToolHandler(circlePropertyHandler);
        readerContext.getToolManager().unregisterAnnotHandler(squareHandler);
        readerContext.getToolManager().unregisterToolHandler(squarePropertyHandler);
        readerContext.unregisterActivityListener(activityListener);
        readerContext.unregisterKeyListener(menuKeyListener);
        AppCore.getInstance().getEventManager().unregisterDocChangeListener(documentListener);
        return true;
    }

    @Override
    public String getName() {
        return "CircleAnnot";
    }

    // property 1: color, 128: custom color, 2: opacity, 4: line width
    private PropertyBar.PropertyBarListener colorListener = new PropertyBar.PropertyBarListener() {
        @Override
        public void onIntValueChanged(long property, int value) {
            if (property == 1L) {
                if (readerContext.getToolManager().getCurrentToolHandler() == circlePropertyHandler) {
                    circlePropertyHandler.setColor(value);
                } else if (readerContext.getToolManager().getCurrentAnnotHandler() == circleHandler) {
                    circleHandler.changeColor(value);
                    // With sync enabled in settings, editing a selected annotation also updates
                    // the tool handler, so the tool and the annotation stay matched.
                    if (appInstance.getSettings().isSyncPropertyToTool()) {
                        circlePropertyHandler.setColor(value);
                    }
                }
                if (readerContext.getToolManager().getCurrentToolHandler() == squarePropertyHandler) {
                    squarePropertyHandler.setColor(value);
                } else if (readerContext.getToolManager().getCurrentAnnotHandler() == squareHandler) {
                    squareHandler.changeColor(value);
                    if (appInstance.getSettings().isSyncPropertyToTool()) {
                        squarePropertyHandler.setColor(value);
                    }
                }
            } else if (property == 128L) {
                if (readerContext.getToolManager().getCurrentToolHandler() == circlePropertyHandler) {
                    circlePropertyHandler.setColor(value);
                    AnnotationUtil.setAnnotInt("CIRCLE",
                            "CUSTOMCOLOR", value);
                } else if (readerContext.getToolManager().getCurrentAnnotHandler() == circleHandler) {
                    circleHandler.changeColor(value);
                    if (appInstance.getSettings().isSyncPropertyToTool()) {
                        circlePropertyHandler.setColor(value);
                        AnnotationUtil.setAnnotInt("CIRCLE",
                                "CUSTOMCOLOR", value);
                    }
                }
                if (readerContext.getToolManager().getCurrentToolHandler() == squarePropertyHandler) {
                    squarePropertyHandler.setColor(value);
                    AnnotationUtil.setAnnotInt("SQUARE",
                            "CUSTOMCOLOR", value);
                } else if (readerContext.getToolManager().getCurrentAnnotHandler() == squareHandler) {
                    squareHandler.changeColor(value);
                    if (appInstance.getSettings().isSyncPropertyToTool()) {
                        squarePropertyHandler.setColor(value);
                        AnnotationUtil.setAnnotInt("SQUARE",
                                "CUSTOMCOLOR", value);
                    }
                }
            } else if (property == 2L) {
                if (readerContext.getToolManager().getCurrentToolHandler() == circlePropertyHandler) {
                    circlePropertyHandler.setOpacity(value);
                } else if (readerContext.getToolManager().getCurrentAnnotHandler() == circleHandler) {
                    circleHandler.changeOpacity(value);
                    if (appInstance.getSettings().isSyncPropertyToTool()) {
                        circlePropertyHandler.setOpacity(value);
                    }
                }
                if (readerContext.getToolManager().getCurrentToolHandler() == squarePropertyHandler) {
                    squarePropertyHandler.setOpacity(value);
                } else if (readerContext.getToolManager().getCurrentAnnotHandler() == squareHandler) {
                    squareHandler.changeOpacity(value);
                    if (appInstance.getSettings().isSyncPropertyToTool()) {
                        squarePropertyHandler.setOpacity(value);
                    }
                }
            }
        }

        @Override
        public void onFloatValueChanged(long property, float value) {
            // Line width is the only float property handled; any other property id is ignored.
            if (property == 4L) {
                if (readerContext.getToolManager().getCurrentToolHandler() == circlePropertyHandler) {
                    circlePropertyHandler.setLineWidth(value);
                } else if (readerContext.getToolManager().getCurrentAnnotHandler() == circleHandler) {
                    circleHandler.changeLineWidth(value);
                    if (appInstance.getSettings().isSyncPropertyToTool()) {
                        circlePropertyHandler.setLineWidth(value);
                    }
                }
                if (readerContext.getToolManager().getCurrentToolHandler() == squarePropertyHandler) {
                    squarePropertyHandler.setLineWidth(value);
                } else if (readerContext.getToolManager().getCurrentAnnotHandler() == squareHandler) {
                    squareHandler.changeLineWidth(value);
                    if (appInstance.getSettings().isSyncPropertyToTool()) {
                        squarePropertyHandler.setLineWidth(value);
                    }
                }
            }
        }

        // String property changes are ignored for both shapes.
        @Override
        public void onStringValueChanged(long property, String value) {

        }
    };

    /**
     * Only onActivityStart acts: it resets both property handlers, and the null checks guard
     * against fields not yet set by loadModule.
     */
    private ActivityLifecycleListener activityListener = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityCreate(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityResume(Activity activity) {

        }

        @Override
        public void onActivityStart(Activity activity) {
            if (circlePropertyHandler != null) {
                circlePropertyHandler.resetState();
            }
            if (squarePropertyHandler != null) {
                squarePropertyHandler.resetState();
            }
        }

        @Override
        public void onActivityPause(Activity activity) {

        }

    };

    /**
     * Each tool change reported by the event manager goes to both property handlers with the old
     * and new Tool, whichever shape is involved.
     */
    private DocChangeListener documentListener = new DocChangeListener () {

        @Override
        public void onDocChanged(Tool oldTool, Tool newTool) {
            circlePropertyHandler.onToolChanged(oldTool, newTool);
            squarePropertyHandler.onToolChanged(oldTool, newTool);
        }
    };


    ActivityEventListener menuKeyListener = new DefaultActivityListener() {
        // menu down
        @Override
        public boolean onPrepareOptionsMenu(Activity activity) {
                // Returns false while either shape's tool handler is current, and true otherwise.
                return readerContext.getToolManager().getCurrentToolHandler() != circlePropertyHandler
                       && readerContext.getToolManager().getCurrentToolHandler() != squarePropertyHandler;
        }

        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            // Only the first Back press is handled, not auto-repeats. A current shape tool is
            // cleared first; otherwise a selected shape annotation is deselected; either case
            // returns true to consume the key, and any other case returns false.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if (readerContext.getToolManager().getCurrentToolHandler() == circlePropertyHandler
                    || readerContext.getToolManager().getCurrentToolHandler() == squarePropertyHandler) {
                    // Casting null to Tool picks the setCurrentToolHandler overload that takes a
                    // Tool.
                    readerContext.getToolManager().setCurrentToolHandler((Tool) null);
                    return true;
                }else if (readerContext.getToolManager().getCurrentAnnotHandler() == circleHandler
                          || readerContext.getToolManager().getCurrentAnnotHandler() == squareHandler) {
                    readerContext.getReaderView().getDocumentManager().setCurrentAnnot(null, true);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onUserInteraction(Activity activity) {

        }

        @Override
        public void onLanguageChanged(Activity activity) {

        }

        @Override
        public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode,
                                     int resultCode, Intent data) {
        }
    };

}
