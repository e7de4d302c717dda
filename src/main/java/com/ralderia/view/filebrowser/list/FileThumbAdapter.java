/*
 * Adds nothing to FileItemAdapter: it passes the callback on and inherits all behaviour.
 */
package com.ralderia.view.filebrowser.list;

/**
 * Adapter of the thumbnail display style: the rows of FileItemAdapter, which lead with the
 * page thumbnail of each PDF.
 */
class FileThumbAdapter extends FileItemAdapter {
    FileThumbAdapter(AdapterCallback callback) {
        super(callback);
    }
}
