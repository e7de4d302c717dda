// Stand-in for ADAL: the result of a token request.
package com.microsoft.aad.adal;

import java.util.Date;

public class AuthenticationResult {
    public enum AuthenticationStatus {
        Cancelled, Failed, Succeeded
    }

    private final AuthenticationStatus status;
    private final String accessToken;
    private final String refreshToken;
    private final Date expiresOn;
    private final UserInfo userInfo;
    private final String errorDescription;

    public AuthenticationResult(AuthenticationStatus status, String accessToken, String refreshToken,
                                Date expiresOn, UserInfo userInfo, String errorDescription) {
        this.status = status;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresOn = expiresOn;
        this.userInfo = userInfo;
        this.errorDescription = errorDescription;
    }

    public AuthenticationStatus getStatus() {
        return status;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Date getExpiresOn() {
        return expiresOn;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
