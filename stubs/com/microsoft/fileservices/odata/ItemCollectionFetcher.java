// Stand-in for the Office 365 SDK: a collection of drive entries (the drive's top level or a
// folder's children).
package com.microsoft.fileservices.odata;

import com.google.common.util.concurrent.ListenableFuture;
import com.microsoft.fileservices.Item;

import java.util.List;

public class ItemCollectionFetcher {
    private final String url;

    ItemCollectionFetcher(String url) {
        this.url = url;
    }

    public ListenableFuture<List<Item>> read() {
        return SharePointClient.unreachable(url);
    }

    public ListenableFuture<Item> add(Item item) {
        return SharePointClient.unreachable(url);
    }

    public ItemFetcher getById(String id) {
        return new ItemFetcher(url + "/" + id);
    }
}
