/*
 * Describes a menu made of MenuGroupItem groups looked up by integer id, with several alias names
 * that forward to the same few abstract methods. Only addGroup, getGroup and removeGroup must be
 * implemented; the button-level defaults look up the group by id and then act on it.
 */
package com.ralderia.view.menu;

/**
 * The reader's menu: groups of buttons, each group and button found by its id.
 */
public interface MenuManager {
    void addGroup(MenuGroupItem group);

    default void addItem(MenuGroupItem group) {
        addGroup(group);
    }

    MenuGroupItem getGroup(int groupId);

    default MenuGroupItem findGroup(int groupId) {
        return getGroup(groupId);
    }

    default MenuGroupItem findItem(int groupId) {
        return getGroup(groupId);
    }

    void removeGroup(int groupId);

    /**
     * Adds the button to the group with that id, if there is one.
     */
    default void addItem(int groupId, MenuButton button) {
        // An unknown group id makes this a no-op, so the button is silently dropped and not queued
        // for a later group.
        MenuGroupItem group = getGroup(groupId);
        if (group != null) {
            group.addItem(button);
        }
    }

    default void addButton(int groupId, MenuButton button) {
        addItem(groupId, button);
    }

    /**
     * Both the group and the button are looked up by id; if either is missing, nothing changes.
     */
    default void removeItem(int groupId, int buttonId) {
        MenuGroupItem group = getGroup(groupId);
        if (group != null) {
            group.removeItem(buttonId);
        }
    }

    default void removeMenuButton(int groupId, int buttonId) {
        removeItem(groupId, buttonId);
    }
}
