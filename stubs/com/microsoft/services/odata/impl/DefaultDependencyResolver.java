// Stand-in for the Office 365 SDK: the request settings of a client, here only its access token.
package com.microsoft.services.odata.impl;

public class DefaultDependencyResolver {
    private final String accessToken;

    public DefaultDependencyResolver(String accessToken) {
        this.accessToken = accessToken;
    }
}
