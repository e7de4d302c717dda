// Stand-in for ADAL: a cached token.
package com.microsoft.aad.adal;

public class TokenCacheItem {
    private final String accessToken;
    private final UserInfo userInfo;

    public TokenCacheItem(String accessToken, UserInfo userInfo) {
        this.accessToken = accessToken;
        this.userInfo = userInfo;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
