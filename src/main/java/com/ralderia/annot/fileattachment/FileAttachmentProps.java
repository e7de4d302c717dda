/*
 * Exposes a file attachment's icon and attached-file details read-only. The short getters getPath,
 * getCreation and getModification only forward to their getFile counterparts, so an implementer
 * supplies just the file-named methods, and getDesc always returns an empty string.
 */
package com.ralderia.annot.fileattachment;

import com.ralderia.doc.model.AnnotProperties;

/**
 * Read-only view of a file attachment's properties: the icon (0 Graph, 1 Paperclip, 2 PushPin,
 * 3 Tag) and the attached file's path, name, size and dates.
 */
public interface FileAttachmentProps extends AnnotProperties {
    int getIconType();

    String getFilePath();

    String getFileName();

    int getFileSize();

    String getFileCreation();

    String getFileModification();

    String getFileFilter();

    default String getPath() {
        return getFilePath();
    }

    default String getCreation() {
        return getFileCreation();
    }

    default String getModification() {
        return getFileModification();
    }

    /**
     * The description of the attached file; these properties carry none.
     */
    default String getDesc() {
        return "";
    }
}
