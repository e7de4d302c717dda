/*
 * Shows the menu as a white ScrollView around a vertical column of group views, and keeps a list
 * of the groups in the same order as that column. addGroup inserts each group at its sorted
 * position by id in both places and installs a shared after-click hook on the group. That hook
 * calls the panel's OnPanelActionListener after any button in the group is handled, so one
 * listener can react to every menu click.
 */
package com.ralderia.view.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

/**
 * The reader's menu as a scrolling panel of groups, ordered by group id. After a button's own
 * listener the panel's OnPanelActionListener is told, so the panel can be closed.
 */
public class MenuPanelView implements MenuManager {
    public interface OnPanelActionListener {
        void onPanelAction();
    }

    private final ScrollView panelView;
    private final LinearLayout groupLayout;
    /**
     * Sorted by ascending group id and kept index for index with the child views of groupLayout,
     * which lets addGroup use one index for both.
     */
    private final ArrayList<MenuGroupItem> groups = new ArrayList<MenuGroupItem>();
    private final OnPanelActionListener listener;

    public MenuPanelView(Context context, OnPanelActionListener listener) {
        this.listener = listener;
        panelView = new ScrollView(context);
        panelView.setBackgroundColor(context.getResources().getColor(R.color.ui_color_white));
        groupLayout = new LinearLayout(context);
        groupLayout.setOrientation(LinearLayout.VERTICAL);
        panelView.addView(groupLayout, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public View getPanelView() {
        return panelView;
    }

    @Override
    public void addGroup(MenuGroupItem group) {
        if (group == null || groups.contains(group)) {
            return;
        }
        // Finds the first group with a larger id; equal ids stay in insertion order. For ids [1,
        // 3, 5], a new group with id 3 stops at index 2 and the list becomes [1, 3, 3, 5].
        int index = 0;
        while (index < groups.size() && groups.get(index).getId() <= group.getId()) {
            index++;
        }
        groups.add(index, group);
        // Uses the same index as the list insert so the on-screen order matches the sorted list.
        groupLayout.addView(group.getContentView(), index);
        // A new listener is built for each group but every one of them calls the same panel
        // listener; a null panel listener makes the clicks do nothing extra.
        group.setAfterClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPanelAction();
                }
            }
        });
    }

    @Override
    public MenuGroupItem getGroup(int groupId) {
        for (MenuGroupItem group : groups) {
            if (group.getId() == groupId) {
                return group;
            }
        }
        return null;
    }

    @Override
    public void removeGroup(int groupId) {
        MenuGroupItem group = getGroup(groupId);
        if (group != null) {
            // Removes the group from both the list and the column so they stay in step; an unknown
            // id is ignored.
            groups.remove(group);
            groupLayout.removeView(group.getContentView());
        }
    }
}
