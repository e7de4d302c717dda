// Stand-in for the Office 365 SDK: one service the discovery lists for an account.
package com.microsoft.discoveryservices;

public class ServiceInfo {
    private String capability;
    private String serviceResourceId;
    private String serviceEndpointUri;

    public String getcapability() {
        return capability;
    }

    public String getserviceResourceId() {
        return serviceResourceId;
    }

    public String getserviceEndpointUri() {
        return serviceEndpointUri;
    }
}
