/*
 * Lists set and read the entry's public mutable fields directly. Equality and hash use only the
 * path, so sets and lookups merge entries by path whatever their name, checked state or other
 * fields.
 */
package com.ralderia.view.filebrowser.list;

/**
 * One entry of a file list. The type is a bit set: bit 0x1 marks a file and bit 0x10 a folder;
 * the higher bits tell which list or source the entry belongs to. Two entries are the same when
 * their paths are.
 */
public class FileItem {
    public String path;
    public String name;
    public String parentPath;
    /** Modification time formatted for display. */
    public String date;
    /** File size formatted for display. */
    public String size;
    public long lastModifyTime;
    /** File size in bytes. */
    public long length;
    public int type;
    /** Number of entries in a folder. */
    public int fileCount;
    public boolean checked;
    public boolean isFavorite;
    /** Search keyword that found the entry. */
    public String pattern;
    public String passwd;
    /** Upload state of a cloud entry. */
    public int upload;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileItem)) {
            return false;
        }
        FileItem other = (FileItem) o;
        // Two entries with null paths are equal.
        return path == null ? other.path == null : path.equals(other.path);
    }

    @Override
    public int hashCode() {
        // The hash is 0 for a null path, so entries that are equal always share one hash.
        return path == null ? 0 : path.hashCode();
    }
}
