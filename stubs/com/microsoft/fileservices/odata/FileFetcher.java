// Stand-in for the Office 365 SDK: a file entry and its content.
package com.microsoft.fileservices.odata;

import com.google.common.util.concurrent.ListenableFuture;
import com.microsoft.fileservices.File;

import java.io.InputStream;

public class FileFetcher {
    private final String url;

    FileFetcher(String url) {
        this.url = url;
    }

    /**
     * Both header methods drop the header; the SDK sends it with requests.
     */
    public void addCustomHeader(String name, String value) {
    }

    public FileFetcher addHeader(String name, String value) {
        return this;
    }

    public ListenableFuture<Void> putContent(InputStream content, long length) {
        return SharePointClient.unreachable(url);
    }

    public ListenableFuture<InputStream> getStreamedContent() {
        return SharePointClient.unreachable(url + "/content");
    }

    public ListenableFuture<File> update(File file) {
        return SharePointClient.unreachable(url);
    }
}
