/*
 * Read-only reply object with no setters and no constructor arguments, so every field keeps its
 * default (0 or null) unless something outside the class writes it; callers should expect null
 * strings.
 */
package com.ralderia.apk;

/**
 * Reply of the update check: the newest version on the server, whether the update is forced
 * (compared with ForceUpdateType), where to download it, its change log and the MD5 of the APK.
 */
public class UpdateApkRes {
    private int versionCode;
    private int isForceUpdate;
    private String downurl;
    private String updateLog;
    private String md5Str;

    public int getVersionCode() {
        return versionCode;
    }

    public int getIsForceUpdate() {
        return isForceUpdate;
    }

    public String getDownurl() {
        return downurl;
    }

    public String getUpdateLog() {
        return updateLog;
    }

    public String getMd5Str() {
        return md5Str;
    }
}
