// Stand-in for the Office 365 SDK: a folder entry.
package com.microsoft.fileservices.odata;

import com.google.common.util.concurrent.ListenableFuture;
import com.microsoft.fileservices.Folder;

public class FolderFetcher {
    private final String url;

    FolderFetcher(String url) {
        this.url = url;
    }

    public ItemCollectionFetcher getchildren() {
        return new ItemCollectionFetcher(url + "/children");
    }

    /**
     * Drops the header; the SDK sends it with the request.
     */
    public FolderFetcher addHeader(String name, String value) {
        return this;
    }

    public ListenableFuture<Folder> update(Folder folder) {
        return SharePointClient.unreachable(url);
    }
}
