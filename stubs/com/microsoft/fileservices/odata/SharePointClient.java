// Stand-in for the Office 365 SDK: the files client of a SharePoint endpoint. The service can't
// be reached from here, so every request of its fetchers fails.
package com.microsoft.fileservices.odata;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.microsoft.services.odata.impl.DefaultDependencyResolver;

import java.io.IOException;

public class SharePointClient {
    private final String url;

    /**
     * The resolver is ignored; the SDK takes its transport and credentials from it.
     */
    public SharePointClient(String url, DefaultDependencyResolver resolver) {
        this.url = url;
    }

    public ItemCollectionFetcher getfiles() {
        return new ItemCollectionFetcher(url + "/files");
    }

    static <T> ListenableFuture<T> unreachable(String url) {
        return Futures.immediateFailedFuture(new IOException("Office 365 files service can't be reached: " + url));
    }
}
