/*
 * Wires the callout tool and callout annotation handler into the reader and keeps their default
 * style in step with the property bar. loadModule registers the tool, handler and listeners and
 * loads stored defaults into the tool; unloadModule undoes that and saves them. While the tool is
 * active, a document change rebuilds the property bar and tool set bar, and property bar edits
 * update the tool defaults, the selected callout, or both. Page changes, the back key and the OK
 * button leave tool mode or deselect a callout. The style fields are the state shared by the
 * listeners, settings storage and toolbar.
 */
package com.ralderia.annot.ft.callout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocChangeListener;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.config.ToolbarIds;
import com.ralderia.doc.DocView;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReaderCore;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.propertybar.MorePanel.MorePanelListener;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.PropertyBar.PropertyBarListener;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.ITB_PrioritizedItem;
import com.ralderia.view.toolbar.imp.CirclePropertyItem;
import com.ralderia.view.toolbar.imp.ToolBarImageItem;
import com.readdle.PDFExpert5.R;

// Module for creating and editing FreeText callout annotations
public class FreeTextCalloutModule implements AppModule {
    private ReaderCore reader;
    private Context context;
    private AppCore appContext;
    private FreeTextCalloutTool calloutMode;
    private FreeTextCalloutHandler calloutHandler;
    private PropertyBar propertyBar;
    private ITB_BaseItem calloutButton;
    private MorePanelListener propertyBarListener;
    /**
     * Default style for new callouts: loaded in loadSettings, pushed into calloutMode, and written
     * back under the "FreeTextCalloutModule" keys by saveSettings and on activity start.
     */
    private int color;
    private int opacity;
    private String fontName;
    /**
     * Updated whenever a font is picked for a selected callout, whether or not set-as-default is
     * on; starts at the first property bar font.
     */
    private String lastFontName = PropertyBar.fontNames[0];
    private float fontSize;
    /**
     * Updated whenever a size is picked for a selected callout, whether or not set-as-default is
     * on; starts at 24.
     */
    private float lastFontSize = 24;
    private int borderType;
    private ITB_BaseItem moreButton;
    private ITB_PrioritizedItem colorButton;
    private ITB_BaseItem okButton;
    private ITB_BaseItem continuousButton;
    /**
     * Mirrors the stored boolean kept under the tool's name; re-read each time the toolbar items
     * are rebuilt.
     */
    private boolean continuous;
    /**
     * Shared by the color button's layout and click handlers and the configuration-change
     * runnable, which all anchor the property bar to the color button's on-screen bounds.
     */
    private Rect visibleRect;

    /**
     * Receives property bar edits keyed by property code and routes them to the tool when it is
     * active and to the handler when it owns the selected annotation; for handler edits, the
     * module defaults follow only when the set-as-default setting is on.
     */
    private PropertyBarListener propertyChangeListener = new PropertyBarListener() {
        @Override
        public void onValueChanged(long property, int value) {
            // Code 1 carries a palette color. The tool and handler checks are separate ifs, so
            // both branches run when both conditions hold.
            if (property == 1) {
                if (reader.getToolManager().getActiveTool() == calloutMode) {
                    color = value;
                    calloutMode.setColor(color);
                    colorButton.setPriority(color);
                }

                if (reader.getToolManager().getActiveAnnotHandler() == calloutHandler) {
                    calloutHandler.setColor(value);

                    // With set-as-default on, a color chosen for a selected callout also becomes
                    // the tool default and the toolbar circle's color.
                    if (appContext.getSettings().isSetAsDefault()) {
                        color = value;
                        calloutMode.setColor(color);
                        colorButton.setPriority(color);
                    }
                }
            } else if (property == 128) {
                // Code 128 behaves like code 1 but also stores the color under "CUSTOMCOLOR",
                // which configurePropertyBar later puts in the first palette slot.
                if (reader.getToolManager().getActiveTool() == calloutMode) {
                    color = value;
                    calloutMode.setColor(color);
                    colorButton.setPriority(color);
                    AnnotationUtil.setAnnotInt2("FreeTextCalloutModule", "CUSTOMCOLOR",
                            color);
                }

                if (reader.getToolManager().getActiveAnnotHandler() == calloutHandler) {
                    calloutHandler.setColor(value);

                    if (appContext.getSettings().isSetAsDefault()) {
                        color = value;
                        calloutMode.setColor(color);
                        colorButton.setPriority(color);
                        AnnotationUtil.setAnnotInt2("FreeTextCalloutModule",
                                "CUSTOMCOLOR", color);
                    }
                }

            } else if (property == 2) {
                // Code 2 is opacity; here the handler branch is an else-if, so it is skipped
                // whenever the tool is active.
                if (reader.getToolManager().getActiveTool() == calloutMode) {
                    opacity = value;
                    calloutMode.setOpacity(opacity);
                } else if (reader.getToolManager().getActiveAnnotHandler() == calloutHandler) {
                    calloutHandler.setOpacity(value);

                    if (appContext.getSettings().isSetAsDefault()) {
                        opacity = value;
                        calloutMode.setOpacity(opacity);
                    }
                }
            }
        }

        @Override
        public void onValueChanged(long property, float value) {
            // Code 16 is font size; a size set on a selected callout updates lastFontSize in both
            // branches but the tool default only with set-as-default on.
            if (property == 16) {
                if (reader.getToolManager().getActiveTool() == calloutMode) {
                    fontSize = value;
                    calloutMode.setFontSize(fontSize);
                } else if (reader.getToolManager().getActiveAnnotHandler() == calloutHandler) {
                    calloutHandler.setFontSize(value);

                    if (appContext.getSettings().isSetAsDefault()) {
                        fontSize = value;
                        lastFontSize = fontSize;
                        calloutMode.setFontSize(fontSize);
                    } else {
                        lastFontSize = value;
                    }
                }
            }
        }

        @Override
        public void onValueChanged(long property, String value) {
            // Code 8 is font name, handled the same way as font size with lastFontName.
            if (property == 8) {
                if (reader.getToolManager().getActiveTool() == calloutMode) {
                    fontName = value;
                    calloutMode.setFont(fontName);
                } else if (reader.getToolManager().getActiveAnnotHandler() == calloutHandler) {
                    calloutHandler.setFont(value);

                    if (appContext.getSettings().isSetAsDefault()) {
                        fontName = value;
                        lastFontName = fontName;
                        calloutMode.setFont(fontName);
                    } else {
                        lastFontName = value;
                    }
                }
            }
        }

    };

    /**
     * Writes the five current default values to storage each time the activity starts, the same
     * values saveSettings writes.
     */
    private LifecycleListener activityListener = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityStart(Activity activity) {
            AnnotationUtil.setAnnotInt2("FreeTextCalloutModule", "Color", color);
            AnnotationUtil.setAnnotInt2("FreeTextCalloutModule", "Opacity", opacity);
            AnnotationUtil.setAnnotString2("FreeTextCalloutModule", "FontName",
                    fontName);
            AnnotationUtil.setAnnotFloat2("FreeTextCalloutModule", "FontSize",
                    fontSize);
            AnnotationUtil.setAnnotInt2("FreeTextCalloutModule", "BorderType",
                    borderType);
        }

        @Override
        public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStop(Activity activity) {
        }

        @Override
        public void onActivityDestroy(Activity activity) {
        }
    };

    /**
     * Rebuilds the property bar and tool set bar only while the callout tool is active.
     */
    private DocChangeListener documentListener = new DocChangeListener() {
        @Override
        public void onDocChanged(Tool oldTool, Tool newTool) {
            if (reader.getToolManager().getActiveTool() == calloutMode) {
                configurePropertyBar();
                createToolbarItems();
            }
        }
    };

    private DocView.PageListener pageChangeListener = new DocView.PageListener() {
        @Override
        public void onPageChanged(int oldpage) {
        }

        @Override
        public void onPageSelected(int newpage) {
        }

        // Leaves tool mode when the tool has an active page (not -1) that differs from newpage,
        // and deselects a callout owned by calloutHandler whose page index differs from newpage.
        // Example: with the tool active on page 3 and newpage 4, the tool is set to null; with
        // mActivePage -1 it stays active.
        @Override
        public void onPageRangeChanged(int oldpage, int newpage) {
            if (reader.getToolManager().getActiveTool() != null &&
                    reader.getToolManager().getActiveTool() == calloutMode) {
                if (calloutMode.mActivePage != -1
                        && calloutMode.mActivePage != newpage) {
                    reader.getToolManager().setActiveTool(null);
                }
            }

            if (reader.getReaderView().getDocument().getCurrentAnnot() != null
                    && reader.getReaderView().getDocument().getCurrentAnnot()
                    .getAnnotHandler() == calloutHandler) {
                if (reader.getReaderView().getDocument().getCurrentAnnot()
                        .getPage().getPageIndex() != newpage)
                    reader.getReaderView().getDocument().setCurrentAnnot(null, true);
            }

        }
    };


    ActivityListener keyListener = new DefaultActivityListener() {

        // When the tool is active and the property bar is showing, the bar is re-anchored to the
        // color button's on-screen bounds 300 ms later on the main handler, reusing visibleRect.
        @Override
        public void onConfigurationChanged(Activity activity, Configuration newConfig) {
            if (reader.getToolManager().getActiveTool() == calloutMode
                    && propertyBar.isShowing()) {
                appContext.getThreadManager().getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        colorButton.getContentView().getGlobalVisibleRect(visibleRect);
                        reader.getHost().getPropertyBar().setAnchorRect(new RectF(visibleRect));
                    }
                }, 300);

            }
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        }

        @Override
        public void onLanguageChanged(Activity activity) {
        }

        @Override
        public void onUserInteraction(Activity activity) {
        }

        // Only the first back-key event (repeat count 0) is handled: it leaves tool mode, or else
        // deselects a callout owned by the handler, and returns true to consume the key; in all
        // other cases false is returned.
        @Override
        public boolean onKeyDown(Activity activity, int keyCode,
                                 KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0) {
                if (reader.getToolManager().getActiveTool() == calloutMode) {
                    reader.getToolManager().setActiveTool(null);
                    return true;
                } else if (reader.getToolManager().getActiveAnnotHandler() == calloutHandler) {
                    reader.getReaderView().getDocument().setCurrentAnnot(null, true);
                    return true;
                }
            }
            return false;
        }

        // Returns true only when the callout tool is not active.
        @Override
        public boolean onPrepareOptionsMenu(Activity activity) {
            if (reader.getToolManager().getActiveTool() != calloutMode) {
                return true;
            }
            return false;
        }
    };

    /**
     * Registered and removed along with the other listeners; every callback here is empty.
     */
    DocListener documentEventListener = new DocListenerAdapter() {
        @Override
        public void onDocOpened(DocumentSettings documentSettings) {

        }

        @Override
        public void onDocLoaded(DM_Document dmDocument) {

        }

        @Override
        public void onPageRangeInserted(DM_Document doc, int startIndex, int endIndex) {

        }

        @Override
        public void onPageRangeRemoved(DM_Document doc, int startIndex, int endIndex) {

        }
    };

    /**
     * Order matters: reader must be set before the tool manager is used, and calloutMode must
     * exist before init, because loadSettings pushes the stored values into it.
     */
    @Override
    public boolean loadModule() {
        reader = AppCore.getInstance().getReadModule();
        context = AppCore.getInstance().getAppContext();
        appContext = AppCore.getInstance();
        calloutMode = new FreeTextCalloutTool();
        calloutHandler = new FreeTextCalloutHandler(propertyChangeListener);
        reader.getToolManager().addTool(calloutMode);
        reader.getToolManager().addAnnotHandler(calloutHandler);
        propertyBar = reader.getHost().getPropertyBar();

        init();
        reader.registerActivityListener(activityListener);
        reader.registerKeyListener(keyListener);
        AppCore.getInstance().getEventManager().addListener(documentListener);
        reader.getReaderView().addPageListener(pageChangeListener);
        AppCore.getInstance().getEventManager().addListener(documentEventListener);
        return true;
    }

    /**
     * Removes each registration made in loadModule, then release saves the defaults; the handler's
     * property listener is released and the module's listener reference is nulled last.
     */
    @Override
    public boolean unloadModule() {
        reader.getToolManager().removeTool(calloutMode);
        reader.getToolManager().removeAnnotHandler(calloutHandler);
        reader.unregisterActivityListener(activityListener);
        AppCore.getInstance().getEventManager().removeListener(documentListener);
        reader.unregisterKeyListener(keyListener);

        reader.getReaderView().removePageListener(pageChangeListener);
        AppCore.getInstance().getEventManager().removeListener(documentEventListener);
        release();
        calloutHandler.releasePropertyListener();
        propertyChangeListener = null;
        return true;
    }

    @Override
    public String getName() {
        return "FreeTextCalloutModule";
    }

    /**
     * createCalloutButton(false) returns at once, so init only loads settings and registers the
     * More bar listener.
     */
    private void init() {
        loadSettings();
        createCalloutButton(false);
        registerPropertyBarListener();
    }

    /**
     * addCalloutButton(false) likewise returns at once; release saves the defaults and removes the
     * More bar listener.
     */
    private void release() {
        saveSettings();
        addCalloutButton(false);
        unregisterPropertyBarListener();
    }

    /**
     * A value of 0 or null is replaced by a default (first palette color, opacity 100, "Courier",
     * size 24, border type 1), so a saved opacity of 0 loads as 100. The resulting values are then
     * pushed into calloutMode.
     */
    private void loadSettings() {
        color = AnnotationUtil.getAnnotIntDefault("FreeTextCalloutModule", "Color");
        opacity = AnnotationUtil.getAnnotIntDefault("FreeTextCalloutModule", "Opacity");
        fontName = AnnotationUtil.getAnnotStringDefault("FreeTextCalloutModule", "FontName");
        fontSize = AnnotationUtil.getAnnotFloatDefault("FreeTextCalloutModule", "FontSize");
        borderType = AnnotationUtil.getAnnotIntDefault("FreeTextCalloutModule",
                "BorderType");

        if (color == 0) {
            color = PropertyBar.colorPalette[0];
        }
        if (opacity == 0) {
            opacity = 100;
        }
        if (fontName == null) {
            fontName = "Courier";
        }
        if (fontSize == 0) {
            fontSize = 24f;
        }
        if (borderType == 0) {
            borderType = 1;
        }

        calloutMode.setColor(color);
        calloutMode.setOpacity(opacity);
        calloutMode.setFont(fontName);
        calloutMode.setFontSize(fontSize);
        calloutMode.setBorderType(borderType);
    }

    /**
     * Builds the bottom-toolbar callout button only when add is true; it starts disabled if a
     * document is open that does not allow adding annotations.
     */
    private void createCalloutButton(boolean add) {
        if (!add) {
            return;
        }
        calloutButton = new ToolBarImageItem(context);
        calloutButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "annot_callout_selector",
                R.drawable._30500_annot_callout_selector));
        calloutButton.setTag(ToolbarIds.ACTION_ID_126);

        if (reader.getReaderView().getDocument() != null && !reader.getReaderView().getDocument().canAddAnnot()) {
            calloutButton.setEnable(false);
        }
        // Click toggles the tool and the button's selected state; long click only activates. Both
        // re-check canAddAnnot at click time and do nothing when it is false, the long click still
        // consuming the event.
        calloutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!reader.getReaderView().getDocument().canAddAnnot()) {
                    return;
                }
                if (reader.getToolManager().getActiveTool() != calloutMode) {
                    reader.getToolManager().setActiveTool(calloutMode);
                    calloutButton.setSelected(true);
                } else {
                    reader.getToolManager().setActiveTool(null);
                    calloutButton.setSelected(false);
                }
            }
        });
        calloutButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!reader.getReaderView().getDocument().canAddAnnot()) {
                    return true;
                }
                if (reader.getToolManager().getActiveTool() != calloutMode) {
                    reader.getToolManager().setActiveTool(calloutMode);
                    calloutButton.setSelected(true);
                }
                return true;
            }
        });
    }

    /**
     * Adds a More bar entry with id 15 that activates the callout tool and records a MORE_CALLOUT
     * statistic; the listener is kept in a field so unregisterPropertyBarListener can remove the
     * same instance.
     */
    private void registerPropertyBarListener() {
        propertyBarListener = new MorePanelListener() {
            @Override
            public void onItemClick(int itemId) {
                if (itemId == 15) {
                    reader.getToolManager().setActiveTool(calloutMode);
                    Statistics.getInstance().track(AppCore.getInstance().getAppContext(),
                            "MORE_CALLOUT");
                }
            }

            @Override
            public int getItemId() {
                return 15;
            }
        };
        reader.getHost().getMoreBar().addListener(propertyBarListener);
    }

    /**
     * Persists the five default style values under the module's name.
     */
    private void saveSettings() {
        AnnotationUtil.setAnnotInt2("FreeTextCalloutModule", "Color", color);
        AnnotationUtil.setAnnotInt2("FreeTextCalloutModule", "Opacity", opacity);
        AnnotationUtil.setAnnotString2("FreeTextCalloutModule", "FontName",
                fontName);
        AnnotationUtil.setAnnotFloat2("FreeTextCalloutModule", "FontSize",
                fontSize);
        AnnotationUtil.setAnnotInt2("FreeTextCalloutModule", "BorderType",
                borderType);
    }

    /**
     * Adds calloutButton to the bottom toolbar only when add is true.
     */
    private void addCalloutButton(boolean add) {
        if (!add) {
            return;
        }

        reader.getHost().getBottomToolbar().addItem(calloutButton);
    }

    private void unregisterPropertyBarListener() {
        reader.getHost().getMoreBar().removeListener(propertyBarListener);
    }

    /**
     * Copies the shared palette before changing it, so PropertyBar.colorPalette itself is left as
     * is, then puts the stored custom color, or the first palette color if none is stored, in slot
     * 0. The property codes set here match those handled in propertyChangeListener.
     */
    private void configurePropertyBar() {
        int[] colors = new int[PropertyBar.colorPalette.length];
        System.arraycopy(PropertyBar.colorPalette, 0, colors, 0, colors.length);
        colors[0] = AnnotationUtil.getAnnotInt("FreeTextCalloutModule",
                "CUSTOMCOLOR", PropertyBar.colorPalette[0]);
        propertyBar.setColorPalette(colors);
        propertyBar.setIntProperty(1, color);
        propertyBar.setIntProperty(2, opacity);
        propertyBar.setStringProperty(8, fontName);
        propertyBar.setFloatProperty(16, fontSize);
        propertyBar.setMoreEnabled(true);
        propertyBar.setFlags(getPropertyFlags());
        propertyBar.setListener(propertyChangeListener);
    }

    private void createToolbarItems() {
        // The tool set bar is cleared and refilled, so the buttons are recreated on each
        // activation, and listeners capture the new instances.
        reader.getHost().getToolSetBar().clear();

        // Re-anchors the More bar to this button on each layout while the tool is active and the
        // More bar is visible.
        moreButton = new ToolBarImageItem(context) {
            @Override
            public void onItemLayout(int l, int t, int r, int b) {
                if (calloutMode == reader.getToolManager().getActiveTool()) {
                    if (reader.getHost().getMoreBar().isVisible()) {
                        Rect rect = new Rect();
                        moreButton.getContentView().getGlobalVisibleRect(rect);
                        AppCore.getInstance().getReadModule().getHost().getMoreBar()
                                .setAnchorRect(new RectF(rect));
                    }
                }
            }
        };
        moreButton.setTag(ToolbarIds.ACTION_ID_108);
        moreButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "mt_more_selector",
                R.drawable._30500_mt_more_selector));

        // Shows the More bar anchored at the button's current on-screen bounds.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Rect rect = new Rect();
                moreButton.getContentView().getGlobalVisibleRect(rect);
                AppCore.getInstance().getReadModule().getHost().getMoreBar()
                        .show(new RectF(rect), true);
            }
        });

        // Re-anchors the property bar on each layout while the tool is active and the bar is
        // showing; this replaces visibleRect with a new Rect.
        colorButton = new CirclePropertyItem(context) {
            @Override
            public void onItemLayout(int l, int t, int r, int b) {
                if (calloutMode == reader.getToolManager().getActiveTool()) {
                    if (propertyBar.isShowing()) {
                        visibleRect = new Rect();
                        colorButton.getContentView().getGlobalVisibleRect(visibleRect);
                        propertyBar.setAnchorRect(new RectF(visibleRect));
                    }
                }
            }
        };
        colorButton.setTag(ToolbarIds.ACTION_ID_102);
        // The circle starts at the current default color; propertyChangeListener updates it as
        // defaults change.
        colorButton.setPriority(color);

        visibleRect = new Rect();
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorButton.getContentView().getGlobalVisibleRect(visibleRect);
                reader.getHost().getPropertyBar().setAnchorRect(new RectF(visibleRect), true);
            }
        });

        continuousButton = new ToolBarImageItem(appContext.getAppContext());
        continuousButton.setTag(ToolbarIds.ACTION_ID_104);
        // Continuous mode is stored as a boolean keyed by the tool's name, default false, and the
        // icon is chosen to match it.
        continuous = AppCore.getInstance().getSettings()
                .getBoolean(calloutMode.getName(), false);
        if (continuous) {
            continuousButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,
                    "rd_annot_create_continuously_true_selector",
                    R.drawable._30500_rd_annot_create_continuously_true_selector));
        } else {
            continuousButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,
                    "rd_annot_create_continuously_false_selector",
                    R.drawable._30500_rd_annot_create_continuously_false_selector));
        }
        continuousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated clicks are ignored; otherwise continuous flips, is saved, the icon is
                // swapped, and the new value is passed to AnnotationUtil.setSettingFlag.
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                if (continuous) {
                    continuous = false;
                    AppCore.getInstance().getSettings()
                            .setBoolean(calloutMode.getName(), continuous);
                    continuousButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,
                            "rd_annot_create_continuously_false_selector",
                            R.drawable._30500_rd_annot_create_continuously_false_selector));
                } else {
                    continuous = true;
                    AppCore.getInstance().getSettings()
                            .setBoolean(calloutMode.getName(), continuous);
                    continuousButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,
                            "rd_annot_create_continuously_true_selector",
                            R.drawable._30500_rd_annot_create_continuously_true_selector));
                }

                AnnotationUtil.setSettingFlag(continuous);
            }
        });

        okButton = new ToolBarImageItem(appContext.getAppContext());
        okButton.setTag(ToolbarIds.ACTION_ID_100);
        okButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "rd_annot_create_ok_selector",
                R.drawable._30500_rd_annot_create_ok_selector));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK leaves tool mode.
                reader.getToolManager().setActiveTool(null);
            }
        });

        // All four items go in the center position, added in this order: more, color, OK,
        // continuous.
        reader.getHost().getToolSetBar().addItem(moreButton, ITB_BaseBar.TB_Position.Position_CENTER);
        reader.getHost().getToolSetBar().addItem(colorButton, ITB_BaseBar.TB_Position.Position_CENTER);
        reader.getHost().getToolSetBar().addItem(okButton, ITB_BaseBar.TB_Position.Position_CENTER);
        reader.getHost().getToolSetBar().addItem(continuousButton, ITB_BaseBar.TB_Position.Position_CENTER);
    }

    // Color, opacity, font name and font size properties
    private long getPropertyFlags() {
        // 27 = 1 + 2 + 8 + 16, the codes for color, opacity, font name and font size used in
        // configurePropertyBar; code 128 is not among them.
        return 27L;
    }
}
