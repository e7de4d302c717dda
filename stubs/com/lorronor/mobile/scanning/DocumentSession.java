// Stand-in for the scanning SDK's session API: a read-only view of a document's pages.
package com.lorronor.mobile.scanning;

import android.graphics.Bitmap;

import com.pellenia.android.appframework.BitmapWithMetadata;
import com.pellenia.android.appframework.Document;

public interface DocumentSession {
    BitmapWithMetadata getImageForPage(int index);

    int getPageCount();

    Document getSourceDocument();

    Bitmap getThumbnailForPage(int index);

    boolean hasChanges();

    boolean isNewDocument();
}
