/*
 * Adds a typewriter-style free-text annotation tool to the reader. On load it creates the tool and
 * its annotation handler, registers both with the tool manager, restores the saved default color,
 * opacity, font and size, adds a toolbar button and a more-menu listener, and subscribes to
 * activity, key, read-state, tool-change, page and document events. The defaults live in module
 * fields: they flow into the tool, and they are written back to storage on unload and on each
 * activity start. When the tool becomes current, the tool-change listener loads those defaults
 * into the shared property bar and rebuilds the edit toolbar. Property bar edits come back through
 * propertyListener, which updates the tool defaults, a selected typewriter annotation, or both.
 */
package com.ralderia.annot.ft.typewriter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.ActivityListener;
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
import com.ralderia.read.ReadStateListener;
import com.ralderia.read.ReaderCore;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.MorePanel.MorePanelListener;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.ITB_PrioritizedItem;
import com.ralderia.view.toolbar.imp.CirclePropertyItem;
import com.ralderia.view.toolbar.imp.ToolBarImageItem;
import com.readdle.PDFExpert5.R;

/**
 * The anonymous listeners below share this object's fields. Each one asks the reader's tool
 * manager for the current tool or annot handler to decide whether an event concerns this module.
 */
public class FreeTextTypewriterModule implements AppModule
{
    /**
     * Assigned in loadModule. Nearly every method and listener dereferences it, so none of them
     * may run before loadModule.
     */
    private ReaderCore reader;
    private AppCore app;

    @Override
    public String getName()
    {
        return "FreeTextTypewriterModule";
    }

    @Override
    public boolean loadModule()
    {
        reader = AppCore.getInstance().getReadModule();
        app = AppCore.getInstance();
        // The tool must exist before setup, because loadSettings pushes the restored defaults
        // straight into it.
        typewriterAnnot = new TypewriterTool();
        // propertyListener is already non-null here, because field initializers run before any
        // method of the instance.
        typewriterHandler = new TypewriterHandler(propertyListener);
        reader.getToolManager().registerTool(typewriterAnnot);
        reader.getToolManager().registerAnnotHandler(typewriterHandler);
        propertyBar = reader.getHost().getPropertyBar();

        // setup runs before the listeners are registered, so annotButton exists by the time the
        // tool-change and read-state listeners call setEnable on it.
        setup();
        reader.registerActivityListener(lifecycleListener);
        reader.registerKeyListener(activityListener);
        reader.registerPageListener(readerStateListener);
        AppCore.getInstance().getEventManager().registerDocChangeListener(documentChangeListener);
        reader.getReaderView().addPageListener(pageChangeListener);
        AppCore.getInstance().getEventManager().registerDocListener(documentListener);

        return true;
    }

    @Override
    public boolean unloadModule()
    {
        // Every listener is unregistered before release, so no event can reach the module while
        // settings are saved and the button is removed.
        reader.getToolManager().unregisterAnnotHandler(typewriterHandler);
        reader.getToolManager().unregisterTool(typewriterAnnot);
        reader.unregisterActivityListener(lifecycleListener);
        reader.unregisterKeyListener(activityListener);
        reader.unregisterPageListener(readerStateListener);
        AppCore.getInstance().getEventManager().unregisterDocChangeListener(documentChangeListener);
        reader.getReaderView().removePageListener(pageChangeListener);
        AppCore.getInstance().getEventManager().unregisterDocListener(documentListener);

        release();
        typewriterHandler.dispose();
        // This is cleared only after the handler that received it in loadModule has been disposed.
        propertyListener = null;
        return true;
    }

    private void setup()
    {
        // Defaults are loaded before the button is built. release mirrors this order, saving
        // settings before removing the button and the more listener.
        loadSettings();

        addTypewriterButton(true);
        registerMoreListener();
    }

    private void release()
    {
        saveSettings();

        removeTypewriterButton(true);
        unregisterMoreListener();
    }

    /**
     * Typewriter annotation
     */
    private int color;
    /**
     * These fields hold the defaults for new typewriter annotations. loadSettings fills them,
     * propertyListener changes them, and saveSettings and onActivityStart write them back under
     * the "FreeTextTypewriterModule" keys.
     */
    private int opacity;
    private String fontName;
    private float fontSize;
    /**
     * Written by propertyListener when an existing annotation's font is edited. This happens
     * whether or not apply-to-default is on, independently of fontName and fontSize.
     */
    private String defaultFontName = PropertyBar.FONT_NAMES[0];
    private float defaultFontSize = 24.0F;
    /**
     * Created in addTypewriterButton. Its enabled and selected states are kept in step with the
     * document and the current tool by the listeners.
     */
    private ITB_BaseItem annotButton;
    private TypewriterTool typewriterAnnot;
    private TypewriterHandler typewriterHandler;

    private void loadSettings()
    {
        color = AnnotationUtil.getAnnotIntDefault("FreeTextTypewriterModule", "Color");
        opacity = AnnotationUtil.getAnnotIntDefault("FreeTextTypewriterModule", "Opacity");
        fontName = AnnotationUtil.getAnnotStringDefault("FreeTextTypewriterModule", "FontName");
        fontSize = AnnotationUtil.getAnnotFloatDefault("FreeTextTypewriterModule", "FontSize");

        // A stored zero or null counts as "not stored". For example, a saved opacity of 0 comes
        // back as 100 and a font size of 0 comes back as 24, so these settings cannot round-trip
        // as zero.
        if (color == 0)
        {
            color = PropertyBar.COLORS[0];
        }
        if (opacity == 0)
        {
            opacity = 100;
        }
        if (fontName == null)
        {
            fontName = "Courier";
        }
        if (fontSize == 0)
        {
            fontSize = 24f;
        }

        // Pushes the restored defaults into the tool so the first annotation it creates uses them.
        typewriterAnnot.setColor(color);
        typewriterAnnot.setOpacity(opacity);
        typewriterAnnot.setFont(fontName);
        typewriterAnnot.setFontSize(fontSize);
    }

    private void saveSettings()
    {
        // Writes the same four keys that loadSettings reads. onActivityStart repeats these writes.
        AnnotationUtil.setAnnotInt2("FreeTextTypewriterModule", "Color", color);
        AnnotationUtil.setAnnotInt2("FreeTextTypewriterModule", "Opacity", opacity);

        AnnotationUtil.setAnnotString2("FreeTextTypewriterModule", "FontName", fontName);
        AnnotationUtil.setAnnotFloat2("FreeTextTypewriterModule", "FontSize", fontSize);
    }

    private void addTypewriterButton(boolean isPhone)
    {
        // With false nothing is built. setup always passes true.
        if (!isPhone)
        {
            return;
        }

        annotButton = new ToolBarImageItem(app.getAppContext());
        annotButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "annot_typewriter_selector", R.drawable._30500_annot_typewriter_selector));
        annotButton.setTag(ToolbarIds.ACTION_ID_139);
        // The button starts disabled only when an open document disallows annotations. With no
        // document it stays enabled, and both click handlers repeat the check.
        if (reader.getReaderView().getDocument() != null && !reader.getReaderView().getDocument().canAddAnnot())
        {
            annotButton.setEnable(false);
        }

        reader.getHost().getAnnotToolbar().addItem(annotButton, ITB_BaseBar.TB_Position.Position_CENTER);
        annotButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Checked again at click time because the document can change after the button was
                // created.
                if (reader.getReaderView().getDocument() == null || !reader.getReaderView().getDocument().canAddAnnot())
                {
                    return;
                }
                // A click toggles the tool. If the tool is not current, it becomes current, the
                // button is selected and a statistics event is logged; otherwise the current tool
                // is cleared to null.
                if (reader.getToolManager().getCurrentTool() != typewriterAnnot)
                {
                    reader.getToolManager().setCurrentTool(typewriterAnnot);
                    annotButton.setSelected(true);
                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(),
                            "COMMENT_TYPEWRITER");
                }
                else
                {
                    reader.getToolManager().setCurrentTool((Tool) null);
                    annotButton.setSelected(false);
                }
            }
        });
        annotButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if (reader.getReaderView().getDocument() == null || !reader.getReaderView().getDocument().canAddAnnot())
                {
                    return true;
                }
                // A long click only activates the tool. If the tool is already current it changes
                // nothing, but it still returns true to consume the event.
                if (reader.getToolManager().getCurrentTool() != typewriterAnnot)
                {
                    reader.getToolManager().setCurrentTool(typewriterAnnot);
                    annotButton.setSelected(true);
                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(),
                            "COMMENT_TYPEWRITER");
                }
                return true;
            }
        });
    }

    /**
     * Each property bar change is routed by its property id. The change goes to the tool defaults
     * when this tool is current, and to the selected annotation when the current annot handler is
     * typewriterHandler. An edit to an existing annotation changes the defaults only when the
     * settings' apply-to-default is on.
     */
    private PropertyBar.PropertyBarListener propertyListener = new PropertyBar.PropertyBarListener()
    {
        @Override
        public void onValueChanged(long property, int value)
        {
            // color
            if (property == 1L)
            {
                // In both color branches the two checks are separate ifs, so one change can update
                // both the tool and the selected annotation. setPriority keeps the sub toolbar's
                // color circle in step with the new default.
                if (reader.getToolManager().getCurrentTool() == typewriterAnnot)
                {
                    color = value;
                    typewriterAnnot.setColor(value);
                    colorButton.setPriority(color);
                }

                if (reader.getToolManager().getCurrentAnnotHandler() == typewriterHandler)
                {
                    typewriterHandler.setColor(value);

                    if (app.getSettings().isApplyToDefault())
                    {
                        color = value;
                        typewriterAnnot.setColor(value);
                        colorButton.setPriority(color);
                    }
                }
            }
            // custom color
            else if (property == 128L)
            {
                if (reader.getToolManager().getCurrentTool() == typewriterAnnot)
                {
                    color = value;
                    typewriterAnnot.setColor(value);
                    colorButton.setPriority(color);
                    // The custom color is also stored under CUSTOMCOLOR. updatePropertyBar puts
                    // that value into slot 0 of the palette the next time the tool becomes
                    // current.
                    AnnotationUtil.setAnnotInt2("FreeTextTypewriterModule", "CUSTOMCOLOR", color);
                }

                if (reader.getToolManager().getCurrentAnnotHandler() == typewriterHandler)
                {
                    typewriterHandler.setColor(value);

                    if (app.getSettings().isApplyToDefault())
                    {
                        color = value;
                        typewriterAnnot.setColor(value);
                        colorButton.setPriority(color);
                        AnnotationUtil.setAnnotInt2("FreeTextTypewriterModule", "CUSTOMCOLOR", color);
                    }
                }
            }
            // opacity
            else if (property == 2L)
            {
                // The opacity, font size and font name branches use else-if, so when the tool is
                // current a selected annotation is not touched.
                if (reader.getToolManager().getCurrentTool() == typewriterAnnot)
                {
                    opacity = value;
                    typewriterAnnot.setOpacity(value);
                }
                else if (reader.getToolManager().getCurrentAnnotHandler() == typewriterHandler)
                {
                    typewriterHandler.setOpacity(value);

                    if (app.getSettings().isApplyToDefault())
                    {
                        opacity = value;
                        typewriterAnnot.setOpacity(value);
                    }
                }
            }
        }

        @Override
        public void onValueChanged(long property, float value)
        {
            // font size
            if (property == 16L)
            {
                if (reader.getToolManager().getCurrentTool() == typewriterAnnot)
                {
                    fontSize = value;
                    typewriterAnnot.setFontSize(value);
                }
                else if (reader.getToolManager().getCurrentAnnotHandler() == typewriterHandler)
                {
                    typewriterHandler.setFontSize(value);

                    // With apply-to-default on, the new size also becomes the tool default.
                    // defaultFontSize records the value in either case.
                    if (app.getSettings().isApplyToDefault())
                    {
                        fontSize = value;
                        defaultFontSize = value;
                        typewriterAnnot.setFontSize(value);
                    }
                    else
                    {
                        defaultFontSize = value;
                    }
                }
            }
        }

        @Override
        public void onValueChanged(long property, String value)
        {
            // font name
            if (property == 8L)
            {
                if (reader.getToolManager().getCurrentTool() == typewriterAnnot)
                {
                    fontName = value;
                    typewriterAnnot.setFont(value);
                }
                else if (reader.getToolManager().getCurrentAnnotHandler() == typewriterHandler)
                {
                    typewriterHandler.setFontName(value);

                    // Same rule as for font size: fontName and the tool follow only with
                    // apply-to-default on, while defaultFontName always records the value.
                    if (app.getSettings().isApplyToDefault())
                    {
                        fontName = value;
                        defaultFontName = value;
                        typewriterAnnot.setFont(value);
                    }
                    else
                    {
                        defaultFontName = value;
                    }
                }
            }
        }
    };

    /**
     * Kept in a field so that unregisterMoreListener removes the same instance that
     * registerMoreListener added.
     */
    private MorePanelListener moreListener;

    private void registerMoreListener()
    {
        moreListener = new MorePanelListener()
        {
            @Override
            public void onItemClicked(int panelId)
            {
                // Reacts only to panel id 2. It sets the typewriter tool current without toggling
                // and logs a statistics event.
                if (panelId == 2)
                {
                    reader.getToolManager().setCurrentTool(typewriterAnnot);
                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(),
                            "MORE_TYPEWRITER");
                }
            }

            @Override
            public int getType()
            {
                return 2;
            }
        };
        reader.getHost().getMoreMenu().addListener(moreListener);
    }

    private void removeTypewriterButton(boolean isPhone)
    {
        if (!isPhone)
        {
            return;
        }

        // Removes the same annotButton instance that addTypewriterButton added. The shared isPhone
        // gate keeps adding and removing symmetric.
        reader.getHost().getAnnotToolbar().removeItem(annotButton);
    }

    private void unregisterMoreListener()
    {
        reader.getHost().getMoreMenu().removeListener(moreListener);
    }

    /**
     * Sub toolbar for typewriter
     */
    private ITB_PrioritizedItem colorButton;
    /**
     * addSubToolbar creates fresh instances of these items every time the tool becomes current.
     */
    private ITB_BaseItem moreButton;
    private ITB_BaseItem continuousButton;
    private ITB_BaseItem okButton;
    /**
     * Shared by the color click handler, the color layout callback and the configuration-change
     * runnable. It holds the color button's last on-screen bounds, which anchor the property bar.
     */
    private Rect visibleRect;
    /**
     * Mirrors the persisted continuous-create flag stored under this tool's name.
     */
    private boolean continuous;

    /**
     * Taken from the host in loadModule. updatePropertyBar fills it, and the layout and
     * configuration callbacks reposition it.
     */
    private PropertyBar propertyBar;
    ActivityListener activityListener = new DefaultActivityListener()
    {
        @Override
        public boolean onPrepareOptionsMenu(Activity activity)
        {
            // Returns false while the typewriter tool is current and true otherwise.
            return !(reader.getToolManager().getCurrentTool() == typewriterAnnot);
        }

        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event)
        {
            // Only a first back press (repeat count 0) is handled. It leaves the tool if the tool
            // is current, otherwise it deselects a selected typewriter annotation; both cases
            // return true to consume the key. Every other case returns false.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
            {
                if (reader.getToolManager().getCurrentTool() == typewriterAnnot)
                {
                    reader.getToolManager().setCurrentTool((Tool) null);
                    return true;
                }
                if (reader.getToolManager().getCurrentAnnotHandler() == typewriterHandler)
                {
                    reader.getReaderView().getDocument().setCurrentAnnot(null, true);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onUserInteraction(Activity activity)
        {
        }

        @Override
        public void onConfigurationChanged(Activity activity, Configuration newConfig)
        {
            // Acts only while the tool is current and the property bar is open. The runnable is
            // posted on the thread manager's handler and runs 300 ms later; it re-reads the color
            // button's bounds and moves the bar there.
            if (reader.getToolManager().getCurrentTool() == typewriterAnnot && propertyBar.isShowing())
            {
                app.getThreadManager().getHandler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        colorButton.getContentView().getGlobalVisibleRect(visibleRect);
                        reader.getHost().getPropertyBar().update(new RectF(visibleRect));
                    }
                }, 300);
            }
        }

        @Override
        public void onLanguageChanged(Activity activity)
        {
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
        {
        }
    };

    private LifecycleListener lifecycleListener = new ActivityLifecycleAdapter()
    {
        @Override
        public void onActivityCreate(Activity activity, Bundle savedInstanceState)
        {
        }

        @Override
        public void onActivityResume(Activity activity)
        {
        }

        @Override
        public void onActivityPause(Activity activity)
        {
        }

        @Override
        public void onActivityStart(Activity activity)
        {
            // Writes the four defaults on every activity start, just as saveSettings does, so
            // stored values follow edits without waiting for unload.
            AnnotationUtil.setAnnotInt2("FreeTextTypewriterModule", "Color", color);
            AnnotationUtil.setAnnotInt2("FreeTextTypewriterModule", "Opacity", opacity);
            AnnotationUtil.setAnnotString2("FreeTextTypewriterModule", "FontName", fontName);
            AnnotationUtil.setAnnotFloat2("FreeTextTypewriterModule", "FontSize", fontSize);
        }
    };

    private void addSubToolbar()
    {
        // Clears every item from the shared edit toolbar first, so the typewriter items replace
        // whatever was there before.
        reader.getHost().getEditToolbar().removeAllItems();
        // More
        moreButton = new ToolBarImageItem(app.getAppContext())
        {
            @Override
            public void onItemLayout(int l, int t, int r, int b)
            {
                // When this item is laid out while the tool is current and the more menu is open,
                // the menu is re-anchored to the button's new bounds. A local Rect is used here,
                // not the visibleRect field.
                if (typewriterAnnot == reader.getToolManager().getCurrentTool())
                {
                    if (reader.getHost().getMoreMenu().isShowing())
                    {
                        Rect visibleRect = new Rect();
                        moreButton.getContentView().getGlobalVisibleRect(visibleRect);
                        AppCore.getInstance().getReadModule().getHost().getMoreMenu()
                                .update(new RectF(visibleRect));
                    }
                }
            }
        };
        moreButton.setTag(ToolbarIds.ACTION_ID_108);
        moreButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "mt_more_selector", R.drawable._30500_mt_more_selector));
        moreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                Rect rect = new Rect();
                // Opens the more menu anchored at the button's current screen bounds.
                moreButton.getContentView().getGlobalVisibleRect(rect);
                AppCore.getInstance().getReadModule().getHost().getMoreMenu()
                        .show(new RectF(rect), true);
            }
        });
        // Color
        colorButton = new CirclePropertyItem(app.getAppContext())
        {
            @Override
            public void onItemLayout(int l, int t, int r, int b)
            {
                // Does the same re-anchoring for the property bar, and replaces the visibleRect
                // field with a new Rect.
                if (typewriterAnnot == reader.getToolManager().getCurrentTool() && propertyBar.isShowing())
                {
                    visibleRect = new Rect();
                    colorButton.getContentView().getGlobalVisibleRect(visibleRect);
                    propertyBar.update(new RectF(visibleRect));
                }
            }
        };
        colorButton.setTag(ToolbarIds.ACTION_ID_102);
        // The circle starts out showing the current default color.
        colorButton.setPriority(color);
        visibleRect = new Rect();
        colorButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                colorButton.getContentView().getGlobalVisibleRect(visibleRect);
                reader.getHost().getPropertyBar().show(new RectF(visibleRect), true);
            }
        });
        // Continuous
        continuousButton = new ToolBarImageItem(app.getAppContext());
        continuousButton.setTag(ToolbarIds.ACTION_ID_104);
        // Reads the flag stored under the tool's name, defaulting to false, and picks the matching
        // icon.
        continuous = AppCore.getInstance().getSettings()
                .isContinuousCreate(typewriterAnnot.getName(), false);
        if (continuous)
        {
            continuousButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "rd_annot_create_continuously_true_selector", R.drawable._30500_rd_annot_create_continuously_true_selector));
        }
        else
        {
            continuousButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "rd_annot_create_continuously_false_selector", R.drawable._30500_rd_annot_create_continuously_false_selector));
        }
        continuousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ignores rapid repeated clicks so that a double tap does not flip the flag twice.
                if (AppUtil.isRepeatedClick())
                {
                    return;
                }
                // Flips the flag, persists it under the tool's name and swaps the icon.
                // setSettingFlag then receives the new value.
                if (continuous)
                {
                    continuous = false;

                    AppCore.getInstance().getSettings()
                            .setContinuousCreate(typewriterAnnot.getName(), continuous);
                    continuousButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "rd_annot_create_continuously_false_selector", R.drawable._30500_rd_annot_create_continuously_false_selector));
                }
                else
                {
                    continuous = true;

                    AppCore.getInstance().getSettings()
                            .setContinuousCreate(typewriterAnnot.getName(), continuous);
                    continuousButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "rd_annot_create_continuously_true_selector", R.drawable._30500_rd_annot_create_continuously_true_selector));
                }
                AnnotationUtil.setSettingFlag(continuous);
            }
        });
        // Ok
        okButton = new ToolBarImageItem(app.getAppContext());
        okButton.setTag(ToolbarIds.ACTION_ID_100);
        okButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "rd_annot_create_ok_selector", R.drawable._30500_rd_annot_create_ok_selector));
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // OK only clears the current tool. The tool-change listener then deselects the
                // toolbar button.
                reader.getToolManager().setCurrentTool((Tool) null);
            }
        });
        // Add
        reader.getHost().getEditToolbar().addItem(moreButton, ITB_BaseBar.TB_Position.Position_CENTER);
        // Items are added in the order more, color, OK, continuous, all at the centre position.
        reader.getHost().getEditToolbar().addItem(colorButton, ITB_BaseBar.TB_Position.Position_CENTER);
        reader.getHost().getEditToolbar().addItem(okButton, ITB_BaseBar.TB_Position.Position_CENTER);
        reader.getHost().getEditToolbar().addItem(continuousButton, ITB_BaseBar.TB_Position.Position_CENTER);
    }

    private void updatePropertyBar()
    {
        // Works on a copy, so the shared COLORS array is not modified. Slot 0 is replaced with the
        // stored CUSTOMCOLOR, which defaults to COLORS[0]. For example, with a palette {c0, c1,
        // c2} and a stored custom color X, the bar receives {X, c1, c2}.
        int[] colors = new int[PropertyBar.COLORS.length];
        System.arraycopy(PropertyBar.COLORS, 0, colors, 0, colors.length);
        colors[0] = AnnotationUtil.getAnnotInt("FreeTextTypewriterModule", "CUSTOMCOLOR", PropertyBar.COLORS[0]);
        propertyBar.setColors(colors);
        propertyBar.setProperty(PropertyBar.PROPERTY_COLOR, color);
        propertyBar.setProperty(PropertyBar.PROPERTY_OPACITY, opacity);

        propertyBar.setProperty(PropertyBar.PROPERTY_FONTNAME, fontName);
        propertyBar.setProperty(PropertyBar.PROPERTY_FONTSIZE, fontSize);

        propertyBar.setArrowVisible(true);
        propertyBar.setSupportedProperties(getSupportedFlags());
        // The listener is attached last, after the bar has been filled with the current defaults.
        propertyBar.setPropertyChangeListener(propertyListener);
    }

    private long getSupportedFlags()
    {
        // color, opacity, font name and font size
        return 27L;
    }

    /**
     * Current tool change
     */
    private DocChangeListener documentChangeListener = new DocChangeListener()
    {
        // Ignores the oldTool and newTool arguments and asks the tool manager directly. The button
        // is enabled only when a document is open and allows annotations. When the tool is
        // current, the property bar is filled first and then the sub toolbar is rebuilt.
        @Override
        public void onDocChanged(Tool oldTool, Tool newTool)
        {
            if (reader.getReaderView().getDocument() != null
                    && reader.getReaderView().getDocument().canAddAnnot())
            {
                annotButton.setEnable(true);
            }
            else
            {
                annotButton.setEnable(false);
            }
            if (reader.getToolManager().getCurrentTool() == typewriterAnnot)
            {
                annotButton.setSelected(true);
                updatePropertyBar();
                addSubToolbar();
            }
            else
            {
                annotButton.setSelected(false);
            }
        }
    };

    private DocView.PageListener pageChangeListener = new DocView.PageListener()
    {
        @Override
        public void onPageSelected(int pageIndex)
        {
        }

        @Override
        public void onPageChanged(int mCurpageIndex)
        {
        }

        @Override
        public void onPageRangeChanged(int changedType, int pageIndex)
        {
            // Leaves the tool when its activePage is set and differs from the changed page. For
            // example, activePage 3 with pageIndex 5 clears the tool, while an activePage of -1
            // keeps it.
            if (reader.getToolManager().getCurrentTool() != null
                    && reader.getToolManager().getCurrentTool() == typewriterAnnot)
            {
                if (typewriterAnnot.activePage != -1
                        && typewriterAnnot.activePage != pageIndex)
                {
                    reader.getToolManager().setCurrentTool((Tool) null);
                }
            }
            // Also deselects a selected typewriter annotation that lives on a page other than
            // pageIndex.
            if (reader.getReaderView().getDocument().getCurrentAnnot() != null
                    && reader.getReaderView().getDocument().getCurrentAnnot()
                            .getAnnotHandler() == typewriterHandler
                    && reader.getReaderView().getDocument().getCurrentAnnot().getPage()
                            .getPageIndex() != pageIndex)
            {
                reader.getReaderView().getDocument()
                        .setCurrentAnnot(null, true);
            }
        }
    };

    /**
     * Every callback is empty. The listener is only registered in loadModule and unregistered in
     * unloadModule.
     */
    DocListener documentListener = new DocListenerAdapter()
    {
        @Override
        public void onDocOpened(DocumentSettings ds)
        {

        }

        @Override
        public void onDocLoaded(DM_Document document)
        {
        }

        @Override
        public void onPageRangeRemoved(DM_Document doc, int startIndex, int endIndex)
        {
        }

        @Override
        public void onPageRangeInserted(DM_Document doc, int startIndex, int endIndex)
        {
        }
    };

    private ReadStateListener readerStateListener = new ReadStateListener()
    {
        @Override
        public void onStateChanged(int oldState, int newState)
        {
            DM_Document document = reader.getReaderView().getDocument();
            // The button is enabled only when a document is open, allows annotations, and its
            // descriptor's page field is not 3. In every other case, including no document, it is
            // disabled.
            if (document != null && document.canAddAnnot()
                    && document.getFileDescriptor().page != 3)
            {
                annotButton.setEnable(true);
            }
            else
            {
                annotButton.setEnable(false);
            }
        }
    };
}
