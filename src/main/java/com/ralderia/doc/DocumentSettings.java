package com.ralderia.doc;

import com.ralderia.app.common.IAppFileAccess;

/**
 * Plain holder of the options passed to DocumentManager.openDocument; every field is public and
 * none is checked here.
 */
public class DocumentSettings {
    public String filePath;
    public String displayName;
    public boolean encrypted;
    public String password;
    public boolean fromCache;
    public IAppFileAccess fileAccess;
    public int page;
    public String tag;
    public int zoom;
    public String cacheKey;
    public int viewMode;
    public int flags;
    public String owner;
    /** 2 when the security permissions and name below are set from outside (RMS) */
    public int encryptType;
    public String securityName;
    public int securityPermissions;
    /** 2 for 256 bit keys, else 1 */
    public int securityMode;
    /** remote path of a document read from a cloud drive */
    public String cloudPath;
    public String shareRestriction;
    public Object sharedInfo;

    public DocumentSettings() {
    }

    /**
     * Shallow copy: fileAccess and the strings are shared with src. A null src leaves all
     * defaults, so defaultMode stays MODE_ONE.
     */
    public DocumentSettings(DocumentSettings src) {
        if (src == null) {
            return;
        }
        this.filePath = src.filePath;
        this.displayName = src.displayName;
        this.encrypted = src.encrypted;
        this.password = src.password;
        this.fromCache = src.fromCache;
        this.fileAccess = src.fileAccess;
        this.page = src.page;
        this.tag = src.tag;
        this.zoom = src.zoom;
        this.cacheKey = src.cacheKey;
        this.viewMode = src.viewMode;
        this.defaultMode = src.defaultMode;
        this.owner = src.owner;
        this.flags = src.flags;
        this.encryptType = src.encryptType;
        this.securityName = src.securityName;
        this.securityPermissions = src.securityPermissions;
        this.securityMode = src.securityMode;
        this.cloudPath = src.cloudPath;
        this.shareRestriction = src.shareRestriction;
    }

    public static int MODE_ONE = 1;
    public static int MODE_TWO = 2;
    public static int MODE_THREE = 3;

    public int defaultMode = MODE_ONE;

    /**
     * Returns viewMode only when it is 1, 2 or 3; any other value, including 0, falls back to the
     * page field.
     */
    public int getViewMode() {
        if (viewMode == 1 || viewMode == 2 || viewMode == 3) {
            return viewMode;
        }
        return page;
    }
}
