/*
 * An implementer supplies the abstract methods, and every default is an alias forwarding to one of
 * them, so all names for a call behave alike. The list state has three parts: the filter, the
 * selection and the sort-state object.
 */
package com.ralderia.view.filebrowser;

import android.view.View;

import com.ralderia.view.filebrowser.list.FileItem;

import java.util.List;

/**
 * A file list view: it shows the entries its FileBrowserListener gives for the current filter
 * (usually a folder path), keeps a selection, and reports item actions to the listener set with
 * setCurrentFolder.
 */
public interface FileBrowserPanel {
    View getContentView();

    default View getView() {
        return getContentView();
    }

    BrowserState getState();

    /**
     * getComparator and getMenu return the same object as getState, so a sort change made through
     * one is seen through the others.
     */
    default BrowserState getComparator() {
        return getState();
    }

    default BrowserState getMenu() {
        return getState();
    }

    void setSelectionMode(boolean mode);

    default void setEditState(boolean mode) {
        setSelectionMode(mode);
    }

    default void setEditMode(boolean mode) {
        setSelectionMode(mode);
    }

    default void setCheckMode(boolean mode) {
        setSelectionMode(mode);
    }

    default void setSelectMode(boolean mode) {
        setSelectionMode(mode);
    }

    /**
     * showPanel forwards to setSelectionMode like the four setters above, so its argument is the
     * selection mode.
     */
    default void showPanel(boolean mode) {
        setSelectionMode(mode);
    }

    void setFilter(String filter);

    /**
     * openPath and setKeyword set the same single filter, so opening a path replaces a search
     * keyword and the reverse.
     */
    default void openPath(String path) {
        setFilter(path);
    }

    default void setKeyword(String path) {
        setFilter(path);
    }

    String getFilter();

    default String getCurrentPath() {
        return getFilter();
    }

    default String getKeyword() {
        return getFilter();
    }

    void toggleSelectAll();

    /**
     * With source false the entries are loaded again for the current filter first.
     */
    void refresh(boolean source);

    /**
     * Keeps refresh's flag meaning: false reloads for the filter, true shows the entries again as
     * they are.
     */
    default void notifyDataChanged(boolean source) {
        refresh(source);
    }

    /**
     * Shows the entries again as they are.
     */
    default void refresh() {
        refresh(true);
    }

    List<FileItem> getSelectedItems();

    void clearSelection();

    default void clearCheckedItems() {
        clearSelection();
    }

    /**
     * reset only clears the selection; the filter, sort state and selection mode stay as they are.
     */
    default void reset() {
        clearSelection();
    }

    /**
     * The listener that gets the item actions (favorite, rename, share, delete, menus).
     */
    void setCurrentFolder(FileBrowserListener listener);

    /**
     * All three setters forward to setCurrentFolder, so they are interchangeable.
     */
    default void setItemListener(FileBrowserListener listener) {
        setCurrentFolder(listener);
    }

    default void setActionListener(FileBrowserListener listener) {
        setCurrentFolder(listener);
    }

    default void setFileListener(FileBrowserListener listener) {
        setCurrentFolder(listener);
    }

    void loadThumbnail(String path, ThumbnailCallback callback);

    /**
     * updateThumbnail is the same call as loadThumbnail.
     */
    default void updateThumbnail(String path, ThumbnailCallback callback) {
        loadThumbnail(path, callback);
    }
}
