// Stand-in for the Office 365 SDK: one drive entry.
package com.microsoft.fileservices.odata;

import com.google.common.util.concurrent.ListenableFuture;
import com.microsoft.fileservices.Item;

public class ItemFetcher {
    private final String url;

    ItemFetcher(String url) {
        this.url = url;
    }

    /**
     * Drops the header; the SDK sends it with the request.
     */
    public ItemFetcher addHeader(String name, String value) {
        return this;
    }

    public ListenableFuture<Item> read() {
        return SharePointClient.unreachable(url);
    }

    public ListenableFuture<Void> delete() {
        return SharePointClient.unreachable(url);
    }

    public FolderFetcher asFolder() {
        return new FolderFetcher(url);
    }

    public FileFetcher asFile() {
        return new FileFetcher(url);
    }
}
