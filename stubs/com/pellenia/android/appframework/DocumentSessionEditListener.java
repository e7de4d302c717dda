// Stand-in for the scanning SDK's listener API: page edits of a document session.
package com.pellenia.android.appframework;

public interface DocumentSessionEditListener {
    void onPageAdded(DocumentSession session, int index);

    void onDidRemovePage(DocumentSession session, int index);

    void onDidReplacePage(DocumentSession session, int index);

    void onDidMovePage(DocumentSession session, int from, int to);
}
