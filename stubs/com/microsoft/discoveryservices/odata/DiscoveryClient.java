// Stand-in for the Office 365 SDK: the discovery service client. The service can't be reached
// from here, so reading the services fails.
package com.microsoft.discoveryservices.odata;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.microsoft.discoveryservices.ServiceInfo;
import com.microsoft.services.odata.impl.DefaultDependencyResolver;

import java.io.IOException;
import java.util.List;

public class DiscoveryClient {
    private final String url;

    /**
     * The resolver is ignored; the SDK takes its HTTP transport and credentials from it.
     */
    public DiscoveryClient(String url, DefaultDependencyResolver resolver) {
        this.url = url;
    }

    public ServiceInfoCollectionFetcher getservices() {
        return new ServiceInfoCollectionFetcher();
    }

    public class ServiceInfoCollectionFetcher {
        public ListenableFuture<List<ServiceInfo>> read() {
            return Futures.immediateFailedFuture(new IOException("Office 365 discovery can't be reached: " + url));
        }
    }
}
