// Stand-in for ADAL: the signed-in user.
package com.microsoft.aad.adal;

public class UserInfo {
    private final String userId;
    private final String displayableId;

    public UserInfo(String userId, String displayableId) {
        this.userId = userId;
        this.displayableId = displayableId;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayableId() {
        return displayableId;
    }
}
