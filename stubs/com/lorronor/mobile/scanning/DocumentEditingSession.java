// Stand-in for the scanning SDK's session API: a session whose pages can be added, moved, replaced and removed.
package com.lorronor.mobile.scanning;

import com.pellenia.android.appframework.BitmapWithMetadata;
import com.pellenia.android.appframework.CompressionParameter;

public interface DocumentEditingSession extends DocumentSession {
    void addPage(BitmapWithMetadata image);

    void addPage(BitmapWithMetadata image, CompressionParameter parameter);

    void movePage(int originalPosition, int destinationPosition);

    void removePage(int index);

    void replacePage(int index, BitmapWithMetadata newImage);

    void setEditListener(EditListener listener);

    interface EditListener {
        void onPageAdded(DocumentEditingSession session, int index);

        void onDidMovePage(DocumentEditingSession session, int from, int to);

        void onDidRemovePage(DocumentEditingSession session, int index);

        void onDidReplacePage(DocumentEditingSession session, int index);
    }
}
