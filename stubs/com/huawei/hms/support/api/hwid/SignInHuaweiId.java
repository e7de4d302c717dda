// Stand-in for the Huawei HMS SDK: a signed-in Huawei ID (never made, since sign-in always fails).
package com.huawei.hms.support.api.hwid;

public class SignInHuaweiId {
    private String accessToken;
    private String displayName;
    private String photoUrl;
    private int gender;

    public String getAccessToken() {
        return accessToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public int getGender() {
        return gender;
    }
}
