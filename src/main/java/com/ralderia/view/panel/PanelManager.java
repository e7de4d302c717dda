/*
 * Builds the reader's side panel as a vertical layout: a frame for the active panel's top bar,
 * then a horizontal row with one equal-width ImageView tab for each panel, then a frame for the
 * active panel's content that takes the remaining height. The panels and tabs lists run in
 * parallel by index, so every lookup finds a panel's tab through panels.indexOf. setActivePanel is
 * the single place where the active panel changes. It deactivates the old panel, marks the tab as
 * selected, moves the panel's views into the two frames and then activates the new panel. Adding
 * to an empty host and removing the active panel both go through it.
 */
package com.ralderia.view.panel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

/**
 * The reader's side panel: a row of tabs, one for each panel, over the active panel's top bar and
 * content. Tapping a tab makes its panel active; the first panel added starts active.
 */
public class PanelManager implements PanelHost {
    private final Context context;
    private final LinearLayout rootView;
    private final LinearLayout tabBar;
    private final FrameLayout topBarLayout;
    private final FrameLayout contentLayout;
    /**
     * Index i here always pairs with index i in tabs; addPanel and removePanel change both at the
     * same position.
     */
    private final ArrayList<ViewCallback> panels = new ArrayList<ViewCallback>();
    private final ArrayList<ImageView> tabs = new ArrayList<ImageView>();
    /**
     * Null when there are no panels, and also for a moment while removePanel clears the active
     * panel.
     */
    private ViewCallback activePanel;

    public PanelManager(Context context) {
        this.context = context;
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(context.getResources().getColor(R.color.ui_color_white));
        topBarLayout = new FrameLayout(context);
        rootView.addView(topBarLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tabBar = new LinearLayout(context);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        rootView.addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelOffset(R.dimen.ux_toolbar_height_phone)));
        contentLayout = new FrameLayout(context);
        // Height 0 with weight 1 makes the content frame take whatever height the top bar and the
        // tab row leave.
        rootView.addView(contentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    public View getContentView() {
        return rootView;
    }

    @Override
    public void addPanel(final ViewCallback panel) {
        // Null and duplicate panels (compared with equals) are ignored, so each panel gets exactly
        // one tab.
        if (panel == null || panels.contains(panel)) {
            return;
        }
        ImageView tab = new ImageView(context);
        tab.setImageResource(panel.getIconRes());
        tab.setBackgroundResource(R.drawable.panel_tab_bg_view);
        tab.setScaleType(ImageView.ScaleType.CENTER);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActivePanel(panel);
            }
        });
        panels.add(panel);
        tabs.add(tab);
        tabBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // Only the first panel added becomes active on its own; later panels wait for a tab tap or
        // an explicit setActivePanel call.
        if (activePanel == null) {
            setActivePanel(panel);
        }
    }

    @Override
    public void removePanel(ViewCallback panel) {
        int index = panels.indexOf(panel);
        if (index < 0) {
            return;
        }
        // tabs.remove(index) returns the removed ImageView, which is detached from the tab row in
        // the same step, and panels.remove(index) keeps the two lists aligned.
        tabBar.removeView(tabs.remove(index));
        panels.remove(index);
        // Removing a panel that is not active leaves the current panel and its views in place.
        if (panel == activePanel) {
            panel.onDeactivated();
            activePanel = null;
            topBarLayout.removeAllViews();
            contentLayout.removeAllViews();
            // Falls back to the first remaining panel; with none left, both frames stay empty and
            // activePanel stays null.
            if (!panels.isEmpty()) {
                setActivePanel(panels.get(0));
            }
        }
    }

    public void registerPanel(ViewCallback panel) {
        addPanel(panel);
    }

    public void unregisterPanel(ViewCallback panel) {
        removePanel(panel);
    }

    public ViewCallback getPanel(int type) {
        for (ViewCallback panel : panels) {
            if (panel.getType() == type) {
                return panel;
            }
        }
        return null;
    }

    public ViewCallback findPanel(int type) {
        return getPanel(type);
    }

    public ViewCallback getActivePanel() {
        return activePanel;
    }

    public int getPanelCount() {
        return panels.size();
    }

    /**
     * No bounds check; an index outside 0 to getPanelCount() minus 1 throws from ArrayList.get.
     */
    public ViewCallback getPanelAt(int index) {
        return panels.get(index);
    }

    /**
     * How many panels are marked expanded, that is have something new to show.
     */
    public int getExpandedCount() {
        int count = 0;
        for (ImageView tab : tabs) {
            // The expanded mark is the tab view's activated state, which setPanelExpanded sets, so
            // it is counted from the tabs rather than from the panels.
            if (tab.isActivated()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Shows the panel's top bar and content and selects its tab; the panel that was active before
     * gets onDeactivated, the new one onActivated.
     */
    public void setActivePanel(ViewCallback panel) {
        int index = panels.indexOf(panel);
        if (index < 0) {
            return;
        }
        // Selecting the panel that is already active skips onDeactivated but still reattaches its
        // views and calls onActivated again.
        if (activePanel != null && activePanel != panel) {
            activePanel.onDeactivated();
        }
        activePanel = panel;
        // Exactly one tab is marked selected, the one at the panel's index.
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setSelected(i == index);
        }
        show(topBarLayout, panel.getTopBar());
        show(contentLayout, panel.getContainer());
        panel.onActivated();
    }

    private void show(FrameLayout layout, View view) {
        layout.removeAllViews();
        if (view == null) {
            return;
        }
        // A View can have only one parent and addView throws if it already has one, so the view is
        // detached from wherever it was first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view.setVisibility(View.VISIBLE);
        layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * A disabled panel's tab is greyed and cannot be tapped.
     */
    public void setPanelEnabled(int type, boolean enabled) {
        ViewCallback panel = getPanel(type);
        if (panel == null) {
            return;
        }
        if (panel instanceof PanelTab) {
            ((PanelTab) panel).setEnabled(enabled);
        }
        // getPanel found the panel in panels, so this index is valid and points to its tab.
        ImageView tab = tabs.get(panels.indexOf(panel));
        tab.setEnabled(enabled);
        // Besides disabling taps, dims the tab to 40% opacity as a visual cue.
        tab.setAlpha(enabled ? 1f : 0.4f);
    }

    /**
     * A panel that is not shown keeps its place but its tab is hidden.
     */
    public void setPanelShown(int type, boolean shown) {
        ViewCallback panel = getPanel(type);
        if (panel == null) {
            return;
        }
        if (panel instanceof PanelTab) {
            ((PanelTab) panel).setShown(shown);
        }
        // GONE removes the tab from layout, and with equal weights the visible tabs spread over
        // the freed width; the panel itself stays in the list and can still be made active in
        // code.
        tabs.get(panels.indexOf(panel)).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * An expanded panel has something new to show; its tab is marked until it is collapsed.
     */
    public void setPanelExpanded(int type, boolean expanded) {
        ViewCallback panel = getPanel(type);
        if (panel == null) {
            return;
        }
        // Sets only the tab's activated state; the panel is not told, and getExpandedCount reads
        // this state back.
        tabs.get(panels.indexOf(panel)).setActivated(expanded);
    }
}
