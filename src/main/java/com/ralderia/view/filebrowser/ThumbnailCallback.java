/*
 * onThumbnailLoaded forwards to onThumbnailReady and then to onThumbnail, which does nothing, so
 * overriding any one name catches calls to earlier names.
 */
package com.ralderia.view.filebrowser;

/**
 * Told when the page thumbnail of a file is ready (or could not be made). A listener gives one of
 * the three names.
 */
public interface ThumbnailCallback {
    default void onThumbnailLoaded(boolean success, String path) {
        onThumbnailReady(success, path);
    }

    default void onThumbnailReady(boolean success, String path) {
        onThumbnail(success, path);
    }

    default void onThumbnail(boolean success, String path) {
    }
}
