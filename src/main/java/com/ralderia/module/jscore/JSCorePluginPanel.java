/*
 * Holds the side panel that lists JavaScript plugins and shows one plugin's HTML content at a
 * time. addItem builds the list and registers the panel with the panel manager once it has
 * entries, and initItemView adds a hidden content container per plugin. lazyLoadHtmlView fills
 * that container with an HTML view from JSC_ToolHandler when a document condition, a focus record
 * or a user action asks for it. The list view and the content containers share one RelativeLayout,
 * and visibility decides which is seen. openItem and backToList swap them and report panelActivate
 * or panelDeactive events carrying the plugin index.
 */
package com.ralderia.module.jscore;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.view.panel.PanelManager;
import com.ralderia.view.panel.ViewCallback;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

public class JSCorePluginPanel implements ViewCallback {
    /**
     * Set to 100 in the constructor; the key under which the panel manager finds, registers and
     * expands this panel.
     */
    int panelId = 0;
    String title = "";
    /**
     * One-shot flag: onPanelShow clears it, and while it is set addItem expands the panel right
     * after registering it.
     */
    boolean shown = false;
    String showHotspotKey = "ShowHotspotWhenAddPlugin";
    Context context;
    PanelManager panelManager;
    RelativeLayout container;
    View topBar;
    int iconRes;
    JSCorePluginListView listView;
    /**
     * Plugin entries in list order; pluginIndex identifies an entry for showContent, setItemFlag
     * and the panel events, and lookups return the first match.
     */
    ArrayList<JSCPluginInfo> items;
    JSC_ToolHandler toolHandler;
    /**
     * Mirrors the expanded state last pushed to the panel manager by setExpanded.
     */
    boolean expanded;

    JSCorePluginPanel(JSC_ToolHandler tool) {
        this.container = new RelativeLayout(AppCore.getInstance().getAppContext());
        this.items = new ArrayList();
        this.context = AppCore.getInstance().getAppContext();
        this.toolHandler = tool;
        this.panelManager = AppCore.getInstance().getReadModule().getHost().getPanelManager();
        this.panelId = 100;
        this.title = AppResource.getAppStringRes("js_plugin_panel_title", R.string.js_plugin_panel_title);
        this.iconRes = R.drawable._50400_js_plugin_panel_tabimg_selector;
        this.expanded = false;
        this.listView = new JSCorePluginListView(AppCore.getInstance().getAppContext(), this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
        // The list fills the container; content containers from initItemView are stacked in the
        // same layout, so visibility decides which one is seen.
        this.container.addView(this.listView, lp);
        this.registerKeyboardListener();
    }

    public int getPanelId() {
        return this.panelId;
    }

    public View getTopBar() {
        // Inflated once and cached; later calls return the same view with the layout chosen on the
        // first call.
        if (this.topBar == null) {
            this.topBar = View.inflate(AppCore.getInstance().getAppContext(), R.layout._50300_panel_custom_topbar, null);
            View bg = this.topBar.findViewById(R.id.panel_annot_top_normal);
            View icon = this.topBar.findViewById(R.id.panel_annot_top_close_iv);
            TextView tv = (TextView)this.topBar.findViewById(R.id.rv_panel_custom_topbar_title);
            tv.setText(this.title);
            FrameLayout.LayoutParams lp;
            RelativeLayout.LayoutParams lp2;
            // On a pad the bar takes the pad toolbar height and the close icon is hidden. On a
            // phone the title moves from centered to vertically centered with a 70 dp left margin,
            // and the close icon hides the host panel.
            if (AppCore.getInstance().getDisplay().isPad()) {
                lp = (FrameLayout.LayoutParams)bg.getLayoutParams();
                lp.height = (int)AppCore.getInstance().getAppContext().getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_toolbar_height_pad", R.dimen.ux_toolbar_height_pad));
                bg.setLayoutParams(lp);
                lp2 = (RelativeLayout.LayoutParams)icon.getLayoutParams();
                lp2.leftMargin = (int)AppCore.getInstance().getAppContext().getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad));
                icon.setLayoutParams(lp2);
                icon.setVisibility(View.GONE);
            } else {
                lp = (FrameLayout.LayoutParams)bg.getLayoutParams();
                lp.height = (int)AppCore.getInstance().getAppContext().getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_toolbar_height_phone", R.dimen.ux_toolbar_height_phone));
                bg.setLayoutParams(lp);
                lp2 = (RelativeLayout.LayoutParams)tv.getLayoutParams();
                // Rule 13 is RelativeLayout.CENTER_IN_PARENT and passing 0 removes it; rule 15 is
                // CENTER_VERTICAL, so the title stays vertically centered but starts at the left
                // margin.
                lp2.addRule(13, 0);
                lp2.addRule(15);
                lp2.leftMargin = AppCore.getInstance().getDisplay().dpToPx(70.0F);
                tv.setLayoutParams(lp2);
                lp2 = (RelativeLayout.LayoutParams)icon.getLayoutParams();
                lp2.leftMargin = (int)AppCore.getInstance().getAppContext().getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone));
                icon.setLayoutParams(lp2);
                icon.setVisibility(View.VISIBLE);
                icon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AppCore.getInstance().getReadModule().getHost().hidePanel();
                    }
                });
            }
        }

        return this.topBar;
    }

    public View getContainer() {
        return this.container;
    }

    public StateListDrawable getTabDrawable() {
        return null;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isShown() {
        return this.shown;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    /**
     * Acts only on a real change: it pushes the new state to the panel manager under panelId and
     * registers this object as a view callback with the event manager.
     */
    public void setExpanded(boolean expanded) {
        if (this.expanded != expanded) {
            boolean old = this.expanded;
            this.expanded = expanded;
            this.panelManager.setPanelExpanded(this.panelId, this.expanded);
            AppCore.getInstance().getEventManager().addViewCallback(this);
        }

    }

    public boolean isTransparent() {
        return false;
    }

    /**
     * On show, a pending shown flag is consumed. If the panel is expanded while no plugin has its
     * visible flag, a check is posted for 1000 ms later that collapses the panel only if that
     * still holds. Then, unless the list is in front, the plugin whose content is visible is
     * reported as active again.
     */
    public void onPanelShow() {
        if (this.shown) {
            this.setShown(false);
            // Collapses the panel once no plugin marks a hotspot any more.
            Runnable runnable = new Runnable() {
                public void run() {
                    if (JSCorePluginPanel.this.expanded) {
                        boolean hasSpot = false;

                        for(int i = 0; i < JSCorePluginPanel.this.items.size(); ++i) {
                            if (JSCorePluginPanel.this.items.get(i).visible) {
                                hasSpot = true;
                                break;
                            }
                        }

                        if (!hasSpot) {
                            JSCorePluginPanel.this.setExpanded(false);
                        }
                    }

                }
            };
            // The immediate check avoids posting while some plugin still flags a hotspot; the
            // runnable checks again, so a flag set during the delay keeps the panel expanded.
            if (this.expanded) {
                boolean flag = false;

                for(int i = 0; i < this.items.size(); ++i) {
                    if (this.items.get(i).visible) {
                        flag = true;
                        break;
                    }
                }

                if (!flag) {
                    AppCore.getInstance().getThreadManager().getHandler().postDelayed(runnable, 1000L);
                }
            }
        }
        // Index 0 also means no visible content was found, so a plugin whose pluginIndex is 0 gets
        // no panelActivate from here. Every item's container must already exist from initItemView,
        // as it is read without a null check.
        int index = 0;
        if (this.listView.getVisibility() == View.VISIBLE) {
            return;
        }
        for(int i = 0; i < this.items.size(); ++i) {
            JSCPluginInfo info = this.items.get(i);
            if (info.container.getVisibility() == View.VISIBLE) {
                index = info.pluginIndex;
                break;
            }
        }

        if (index != 0) {
            this.activatePanelTag(index);
        }
    }

    /**
     * Same re-activation as the end of onPanelShow, without touching the shown or expanded flags.
     */
    public void onPanelResume() {
        if (this.listView.getVisibility() == View.VISIBLE) {
            return;
        }
        int index = 0;
        for(int i = 0; i < this.items.size(); ++i) {
            JSCPluginInfo info = this.items.get(i);
            if (info.container.getVisibility() == View.VISIBLE) {
                index = info.pluginIndex;
                break;
            }
        }

        if (index != 0) {
            this.activatePanelTag(index);
        }
    }

    void registerKeyboardListener() {
        AppCore.getInstance().getEventManager().addKeyboardListener(new DefaultActivityListener() {
            public void onKeyboardChange(boolean visible, int rect) {
                if (visible) {
                    if (AppCore.getInstance().getReadModule().getHost().isPanelOpen()) {
                        if (AppCore.getInstance().getReadModule().getHost().getPanelManager().getActivePanel() == JSCorePluginPanel.this) {
                            for(int i = 0; i < JSCorePluginPanel.this.items.size(); ++i) {
                                JSCPluginInfo info = JSCorePluginPanel.this.items.get(i);
                            }

                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the content of the entry with pluginIndex idx and hides all others. The list is hidden
     * only when such an entry exists, so an unknown idx leaves all content hidden and the list in
     * front. Unlike openItem, it neither loads the HTML view nor sends panelActivate.
     */
    void showContent(int idx) {
        JSCPluginInfo info = null;

        for(int i = 0; i < this.items.size(); ++i) {
            JSCPluginInfo item = this.items.get(i);
            if (item.pluginIndex == idx) {
                item.container.setVisibility(View.VISIBLE);
                info = item;
            } else {
                item.container.setVisibility(View.INVISIBLE);
            }
        }

        if (info != null) {
            this.listView.setVisibility(View.INVISIBLE);
        } else {
            this.listView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sets the hotspot flag on every entry with pluginIndex and refreshes the list so its spot
     * markers redraw. It then expands the panel for true or collapses it for false, whatever the
     * other entries' flags are. Example: with entries 3 and 5 flagged, setItemFlag(5, false)
     * collapses the panel although entry 3 still shows a spot.
     */
    void setItemFlag(int pluginIndex, boolean flag) {
        for(int i = 0; i < this.items.size(); ++i) {
            JSCPluginInfo info = this.items.get(i);
            if (info.pluginIndex == pluginIndex) {
                info.visible = flag;
            }
        }

        ((BaseAdapter)this.listView.getAdapter()).notifyDataSetChanged();
        this.setExpanded(flag);
    }

    /**
     * Appends a new entry, turning a null scripts list into an empty one so that loadIfCpdfDoc and
     * loadIfCdrmDoc can loop without checks. The panel registers itself whenever the manager does
     * not know panelId, which happens for the first item and again after clearItems unregisters
     * it.
     */
    JSCPluginInfo addItem(String pluginName, int pluginIndex, String iconName, String pluginPath, String startPage, BitmapDrawable icon, ArrayList<String> scripts) {
        JSCPluginInfo item = new JSCPluginInfo();
        item.pluginName = pluginName;
        item.pluginIndex = pluginIndex;
        item.iconName = iconName;
        item.pluginPath = pluginPath;
        item.entryPoint = startPage;
        item.icon = icon;
        item.scripts = scripts != null ? scripts : new ArrayList();
        this.items.add(item);
        if (this.panelManager.findPanel(this.getPanelId()) == null) {
            this.listView.setVisibility(View.VISIBLE);
            this.panelManager.registerPanel(this);
            // A pending shown flag expands the panel right after registration.
            if (this.isShown()) {
                this.setExpanded(true);
            }
        }

        ((JSCorePluginListAdapter)this.listView.getAdapter()).notifyDataSetChanged();
        return item;
    }

    /**
     * Runs only for a known entry that has no HTML view yet. It stores pluginType, inflates the
     * entry's content container hidden on top of the list and wires its back icon to backToList.
     * It then loads the HTML view at once if any of three checks below succeeds.
     */
    void initItemView(int pluginIndex, int pluginType) {
        final JSCPluginInfo info = this.findItemByTag(pluginIndex);
        if (info != null) {
            if (info.view == null) {
                info.pluginType = pluginType;
                info.container = (LinearLayout)View.inflate(this.context, R.layout._50400_js_plugin_panel_content, null);
                ImageView icon = (ImageView)info.container.findViewById(R.id.js_plugin_panel_content_icon);
                TextView text = (TextView)info.container.findViewById(R.id.js_plugin_panel_content_title);
                final LinearLayout container = (LinearLayout)info.container.findViewById(R.id.js_plugin_panel_content);
                text.setText(info.iconName);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -1);
                this.container.addView(info.container, lp);
                info.container.setVisibility(View.INVISIBLE);
                icon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        JSCorePluginPanel.this.backToList(info);
                    }
                });
                // First check uses the reader view's document: a non-empty cpdf document id loads
                // entries whose scripts contain cpdfdoc.
                DM_Document doc = AppCore.getInstance().getReadModule().getReaderView().getDocument();
                if (doc != null && !AppUtil.isEmpty((CharSequence)doc.getCpdfDocId())) {
                    this.loadIfCpdfDoc(info);
                }

                // Second check uses the document model's document: while it waits for a key,
                // entries whose scripts contain cdrmdoc load; otherwise the state is logged.
                doc = AppCore.getInstance().getReadModule().getDocModel().getDocument();
                if (doc != null && doc.isWaitingKey()) {
                    this.loadIfCdrmDoc(info);
                } else {
                    AppLog.error("HTML", "--- ### load html view error: " + (doc == null ? "doc == null" : "doc != null"));
                    if (doc != null) {
                        AppLog.error("HTML", "--- ### load html view error: waiting key = " + doc.isWaitingKey());
                    }
                }

                doc = AppCore.getInstance().getReadModule().getDocModel().getDocument();
                if (doc != null && !AppUtil.isEmpty((CharSequence)doc.getFileDescriptor().displayName)) {
                    String path = doc.getFileDescriptor().displayName;
                    ArrayList<String> paths = new ArrayList();
                    ArrayList<String> names = new ArrayList();
                    // Fills two parallel lists that pair each document path with the plugin name
                    // recorded as focused on it; paths at index i goes with names at index i.
                    this.toolHandler.getFocuesedDocFromDb(paths, names);

                    // Load the plugin view right away if it had focus on this document before.
                    for(int i = 0; i < paths.size(); ++i) {
                        if (AppUtil.isEqualText(path, (CharSequence)paths.get(i)) && AppUtil.isEqualText((CharSequence)names.get(i), (CharSequence)info.pluginName)) {
                            this.lazyLoadHtmlView(info);
                            break;
                        }
                    }
                }

            }
        }
    }

    /**
     * Attaches an HTML view once: only when the entry has none and its pluginType, stored by
     * initItemView, is positive. The view comes from the tool handler by type and gets its
     * htmlSource loaded only if it has no URL yet, so an already loaded view is reused as it is.
     */
    void lazyLoadHtmlView(JSCPluginInfo info) {
        AppLog.debug("HTML", "--- ### load html view - lazyLoadHtmlView 111 ### --- " + info.iconName);
        if (info.view == null && info.pluginType > 0) {
            JSCoreHtmlView view = this.toolHandler.getHtmlView(info.pluginType);
            if (view != null) {
                AppLog.debug("HTML", "--- ### load html view - lazyLoadHtmlView loadUrl 111 ### --- " + info.pluginName);
                if (AppUtil.isEmpty((CharSequence)view.getUrl())) {
                    view.loadUrl(view.htmlSource);
                    AppLog.warn("HTML", "--- ### load html view - lazyLoadHtmlView loadUrl 222 ### --- " + info.pluginName);
                }

                info.setView(view);
                LinearLayout container = (LinearLayout)info.container.findViewById(R.id.js_plugin_panel_content);
                // A View can have only one parent, so a view still attached elsewhere is detached
                // first; addView would otherwise throw IllegalStateException.
                if (info.view.getParent() != null) {
                    ((ViewGroup)info.view.getParent()).removeView(info.view);
                }

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
                // Clears the content area so that it holds just this view.
                container.removeAllViews();
                container.addView(info.view, lp);
                AppLog.warn("HTML", "--- ### load html view - lazyLoadHtmlView 222 ### --- " + info.iconName);
            }

        }
    }

    /**
     * Returns the first entry with pluginIndex idx, or null.
     */
    JSCPluginInfo findItemByTag(int idx) {
        for(int i = 0; i < this.items.size(); ++i) {
            if (this.items.get(i).pluginIndex == idx) {
                return this.items.get(i);
            }
        }

        return null;
    }

    /**
     * Returns the first entry whose pluginName matches as text, or null.
     */
    JSCPluginInfo findItemByName(String pluginName) {
        for(int i = 0; i < this.items.size(); ++i) {
            if (AppUtil.isEqualText((CharSequence)this.items.get(i).pluginName, (CharSequence)pluginName)) {
                return this.items.get(i);
            }
        }

        return null;
    }

    /**
     * Removes every content container from the layout, forgets all entries and unregisters the
     * panel. The list is put back in front, so the next addItem starts from it.
     */
    void clearItems() {
        for(int i = 0; i < this.items.size(); ++i) {
            JSCPluginInfo info = this.items.get(i);
            if (info.container != null) {
                this.container.removeView(info.container);
            }
        }

        this.items.clear();
        this.panelManager.unregisterPanel(this);
        this.listView.setVisibility(View.VISIBLE);
    }

    /**
     * Goes back from a plugin's content to the list and reports panelDeactive with its index.
     */
    void backToList(JSCPluginInfo info) {
        this.listView.setVisibility(View.VISIBLE);
        info.container.setVisibility(View.INVISIBLE);
        this.deactivatePanelTag(info.pluginIndex);
    }

    /**
     * Loads the HTML view first so the content container has something to show, then brings it in
     * front of the list and reports panelActivate. info must already have a container from
     * initItemView.
     */
    void openItem(JSCPluginInfo info) {
        this.lazyLoadHtmlView(info);
        this.listView.setVisibility(View.INVISIBLE);
        info.container.setVisibility(View.VISIBLE);
        this.activatePanelTag(info.pluginIndex);
    }

    /**
     * Type 101 event named panelActivate with the plugin index in mTag, sent through the tool
     * handler with null extra parameters; deactivatePanelTag differs only in the name
     * panelDeactive.
     */
    void activatePanelTag(int index) {
        DM_Event fxe = new DM_Event();
        fxe.mType = 101;
        fxe.mNM = "panelActivate";
        fxe.mTag = index;
        this.toolHandler.handleJniEvent(fxe, null, null);
    }

    void deactivatePanelTag(int index) {
        DM_Event fxe = new DM_Event();
        fxe.mType = 101;
        fxe.mNM = "panelDeactive";
        fxe.mTag = index;
        this.toolHandler.handleJniEvent(fxe, null, null);
    }

    /**
     * Loads the view when scripts contains the exact text cpdfdoc, stopping at the first match;
     * entries without that marker stay unloaded.
     */
    void loadIfCpdfDoc(JSCPluginInfo info) {
        ArrayList<String> scripts = info.scripts;
        if (scripts != null) {
            for(int i = 0; i < scripts.size(); ++i) {
                if (AppUtil.isEqualText((CharSequence)scripts.get(i), "cpdfdoc")) {
                    this.lazyLoadHtmlView(info);
                    break;
                }
            }
        }

    }

    /**
     * Same as loadIfCpdfDoc, but with the cdrmdoc marker.
     */
    void loadIfCdrmDoc(JSCPluginInfo info) {
        ArrayList<String> scripts = info.scripts;
        if (scripts != null) {
            for(int i = 0; i < scripts.size(); ++i) {
                if (AppUtil.isEqualText((CharSequence)scripts.get(i), "cdrmdoc")) {
                    this.lazyLoadHtmlView(info);
                    break;
                }
            }
        }

    }

    /**
     * For a document with a non-empty cpdf id, loads every entry that lists cpdfdoc; a null
     * document or an empty id changes nothing. Entries that already hold a view are skipped inside
     * lazyLoadHtmlView.
     */
    void refreshItemsForDoc(DM_Document doc) {
        if (doc != null && !AppUtil.isEmpty((CharSequence)doc.getCpdfDocId())) {
            for(int i = 0; i < this.items.size(); ++i) {
                this.loadIfCpdfDoc(this.items.get(i));
            }
        }

    }
}
