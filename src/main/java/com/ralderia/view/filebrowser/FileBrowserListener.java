/*
 * Each callback is a chain of default methods: every name forwards to the next, and the last one
 * does nothing or returns null. An owner overrides one name per chain, and calls made through
 * earlier names reach it; names after the overridden one are never reached. If an owner overrides
 * two names in one chain, callers of the first name get only the earlier one. An owner that
 * overrides nothing gets a null entry list, and every action is ignored.
 */
package com.ralderia.view.filebrowser;

import android.view.View;

import com.ralderia.view.filebrowser.list.FileItem;

import java.util.List;

/**
 * What a file list asks of its owner: the entries to show, loading them for a filter, clicks and
 * selection changes; and, as the list's item-action listener, the actions of an entry's buttons
 * and menus.
 *
 * Owners name these calls in several ways. Each group of names below is one call: every name
 * hands on to the next one, so whichever name an owner gives is reached from the names the lists
 * call (the first of each group).
 */
public interface FileBrowserListener<T extends FileItem> {

    // The entries to show, as a live list the file list may reorder.

    default List<T> getFileList() {
        // Six hops lead to getFileItems, so an owner overriding none of these names hands the list
        // null.
        return getItems();
    }

    default List<T> getItems() {
        return getDataSource();
    }

    default List<T> getDataSource() {
        return getEntries();
    }

    default List<T> getEntries() {
        return getMatches();
    }

    default List<T> getMatches() {
        return getCurrentPDFList();
    }

    default List<T> getCurrentPDFList() {
        return getFileItems();
    }

    default List<T> getFileItems() {
        // The end of the chain returns null, not an empty list.
        return null;
    }

    // Load the entries for a filter (a folder path or a search keyword).

    default void loadFileList(String filter) {
        // The filter goes unchanged down to updateDataSource, whether it is a path or a keyword.
        onKeywordChanged(filter);
    }

    default void onKeywordChanged(String filter) {
        onFilter(filter);
    }

    default void onFilter(String filter) {
        onFilterChanged(filter);
    }

    default void onFilterChanged(String filter) {
        onFolderChanged(filter);
    }

    default void onFolderChanged(String filter) {
        onPathChanged(filter);
    }

    default void onPathChanged(String filter) {
        onLoadPath(filter);
    }

    default void onLoadPath(String filter) {
        updateDataSource(filter);
    }

    default void updateDataSource(String filter) {
    }

    // An entry was tapped outside selection mode.

    default void onItemOpened(View view, FileItem item) {
        // This chain has a view argument and is separate from the one-argument onItemClick further
        // down.
        onItemClicked(view, item);
    }

    default void onItemClicked(View view, FileItem item) {
        onItemClick(view, item);
    }

    default void onItemClick(View view, FileItem item) {
        onListItemClick(view, item);
    }

    default void onListItemClick(View view, FileItem item) {
        onFileClick(view, item);
    }

    default void onFileClick(View view, FileItem item) {
    }

    // The selection changed: all selected or not, the counts, and whether a locked entry is in it.

    default void onSelectionChanged(boolean allSelected, int count1, int count2, boolean locked) {
        // Both counts and the locked flag travel unchanged to onItemsCheckedChanged; the chain
        // gives them no meaning of its own.
        onSelectChanged(allSelected, count1, count2, locked);
    }

    default void onSelectChanged(boolean allSelected, int count1, int count2, boolean locked) {
        onStateChanged(allSelected, count1, count2, locked);
    }

    default void onStateChanged(boolean allSelected, int count1, int count2, boolean locked) {
        onItemsCheckedChanged(allSelected, count1, count2, locked);
    }

    default void onItemsCheckedChanged(boolean allSelected, int count1, int count2, boolean locked) {
    }

    // Item actions.

    default void toggleFavorite(FileItem item) {
        // Each item action below is its own chain. Overriding a middle name, such as onRename,
        // also catches rename and onRenameClick but not renameItem.
        onFavoriteClick(item);
    }

    default void onFavoriteClick(FileItem item) {
        onFavoriteToggle(item);
    }

    default void onFavoriteToggle(FileItem item) {
    }

    default void rename(FileItem item) {
        onRenameClick(item);
    }

    default void onRenameClick(FileItem item) {
        onRename(item);
    }

    default void onRename(FileItem item) {
        onItemRename(item);
    }

    default void onItemRename(FileItem item) {
        renameItem(item);
    }

    default void renameItem(FileItem item) {
    }

    default void share(FileItem item) {
        onShareClick(item);
    }

    default void onShareClick(FileItem item) {
        onShowShareMenu(item);
    }

    default void onShowShareMenu(FileItem item) {
        onItemShare(item);
    }

    default void onItemShare(FileItem item) {
    }

    default void delete(FileItem item) {
        onDeleteClick(item);
    }

    default void onDeleteClick(FileItem item) {
        onDelete(item);
    }

    default void onDelete(FileItem item) {
        onItemRemove(item);
    }

    default void onItemRemove(FileItem item) {
        deleteItem(item);
    }

    default void deleteItem(FileItem item) {
    }

    /**
     * The menu of a folder or a cloud entry; an owner without its own goes on to the entry menu.
     */
    default void onCloudMoreClick(FileItem item) {
        // Joins the entry-menu chain at onMoreClick, so an owner overriding only onShowMoreMenu
        // handles folder, cloud and entry menus alike.
        openCloudItemMenu(item);
    }

    default void openCloudItemMenu(FileItem item) {
        onShowFolderMenu(item);
    }

    default void onShowFolderMenu(FileItem item) {
        onMoreClick(item);
    }

    default void onMoreClick(FileItem item) {
        openItemMenu(item);
    }

    default void openItemMenu(FileItem item) {
        onShowMoreMenu(item);
    }

    default void onShowMoreMenu(FileItem item) {
    }

    default void onRemoveAdClick() {
        onAdClick();
    }

    default void onAdClick() {
        onVipAdClick();
    }

    default void onVipAdClick() {
    }

    /**
     * Copy and move have two names each. The remaining actions have one name each and do nothing
     * unless overridden.
     */
    default void onCopyClick(FileItem item) {
        onItemCopy(item);
    }

    default void onItemCopy(FileItem item) {
    }

    default void onMoveClick(FileItem item) {
        onItemMove(item);
    }

    default void onItemMove(FileItem item) {
    }

    default void onDownloadClick(FileItem item) {
    }

    /**
     * Not part of the tap chain, so overriding it does not catch taps sent through onItemOpened.
     */
    default void onItemClick(FileItem item) {
    }

    default void onItemLongClick(FileItem item) {
    }

    default void onItemInfo(FileItem item) {
    }

    default void onAddClick() {
    }

    default void onAddShortcut(FileItem item) {
    }

    default void onConvertToWord(FileItem item) {
    }

    default void onOpenWith(FileItem item) {
    }
}
