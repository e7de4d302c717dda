/*
 * Extends the plain file item with the provider-side identity of an entry, and gives a way to copy
 * one.
 */
package com.ralderia.home.cloud;

import com.ralderia.view.filebrowser.list.FileItem;

/**
 * A file or folder of a cloud drive, as the providers list it. Besides the plain file item it
 * carries the provider's id, tag and hash of the entry, the encoded paths the provider addresses
 * it by, and its size in bytes.
 */
public class HM_CloudFileItem extends FileItem {
    public String ID;
    public String eTag;
    public String hash;
    public String encodePath;
    public String parentEncodePath;
    /**
     * Held as an int. ZalteroCloudAccess fills it by casting the long content length, and
     * uploadFile compares it against the free space.
     */
    public int sizel;

    public HM_CloudFileItem() {
    }

    /**
     * Copies field by field, so object fields such as strings are shared with the source item, not
     * cloned.
     */
    public HM_CloudFileItem(HM_CloudFileItem item) {
        path = item.path;
        name = item.name;
        parentPath = item.parentPath;
        date = item.date;
        size = item.size;
        lastModifyTime = item.lastModifyTime;
        length = item.length;
        type = item.type;
        fileCount = item.fileCount;
        checked = item.checked;
        isFavorite = item.isFavorite;
        pattern = item.pattern;
        passwd = item.passwd;
        upload = item.upload;
        ID = item.ID;
        eTag = item.eTag;
        hash = item.hash;
        encodePath = item.encodePath;
        parentEncodePath = item.parentEncodePath;
        sizel = item.sizel;
    }
}
