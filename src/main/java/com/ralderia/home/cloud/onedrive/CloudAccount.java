/*
 * Holds the signed-in user's ids and tokens, filled in by OneDriveManager after the second token
 * request succeeds; userId starts as an empty string while the other fields stay null until set.
 */
package com.ralderia.home.cloud.onedrive;

class CloudAccount {
    private String userId = "";
    private String accessToken;
    private String refreshToken;
    private String displayableId;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }


    public String getDisplayableId() {
        return displayableId;
    }

    public void setDisplayableId(String displayableId) {
        this.displayableId = displayableId;
    }
}
