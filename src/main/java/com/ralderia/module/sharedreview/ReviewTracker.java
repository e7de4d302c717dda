/*
 * Keeps a process-wide tally of annotation events reported by ShareReviewModule and publishes the
 * totals. The singleton registers its listener as soon as the class is initialised. Added,
 * modified and deleted events become ReviewEntry records of kind 1, 2 and 3. List updates and
 * removeItem walk the records, report each added or modified path to the callback, and push the
 * three summed counts to the callback and then the count listener. A document close clears
 * everything.
 */
package com.ralderia.module.sharedreview;

import java.util.ArrayList;

public class ReviewTracker {

    /**
     * Created eagerly, so the listener is registered as soon as the class loads, before any caller
     * sets a callback.
     */
    private static ReviewTracker instance = new ReviewTracker();

    /**
     * Shared record list. It is mutated by the listener methods and removeItem, and read by both
     * count passes.
     */
    private ArrayList<ReviewEntry> items;
    private CountListener countListener;
    private ReviewCallback callback;

    public interface ReviewCallback {
        boolean onItemFound(String path);

        void onToggled(boolean toggled);

        void onCounts(int started, int joined, int stopped);
    }

    protected interface CountListener {
        void onCountsChanged(int started, int joined, int stopped);
    }

    private ShareReviewModule.ShareReviewListener listener = new ShareReviewModule.ShareReviewListener() {
        @Override
        public void onAnnotAdded(String name) {
            ReviewEntry entry = new ReviewEntry();
            entry.path = name;
            entry.kind = 1;
            entry.count = 1;
            items.add(entry);
        }

        @Override
        public void onAnnotModified(String name) {
            for (ReviewEntry entry : items) {
                if (entry.path.equals(name) && entry.kind == 2) {
                    entry.count++;
                    return;
                }
            }
            ReviewEntry entry = new ReviewEntry();
            entry.path = name;
            entry.kind = 2;
            entry.count = 1;
            items.add(entry);
        }

        @Override
        public void onAnnotDeleted(String name) {
            // Walking backwards keeps the indices valid while entries are removed.
            for (int i = items.size() - 1; i >= 0; --i) {
                ReviewEntry entry = items.get(i);
                if (entry.path.equals(name))
                    items.remove(entry);
            }
            ReviewEntry entry = new ReviewEntry();
            entry.path = name;
            entry.kind = 3;
            entry.count = 1;
            items.add(entry);
        }

        @Override
        public void onDocumentClosed() {
            clearItems();
        }

        @Override
        public void setToolbarVisible(boolean toggled) {
            if (callback != null)
                callback.onToggled(toggled);
        }

        @Override
        public void onListUpdated() {
            if (callback != null) {
                int started = 0;
                int joined = 0;
                int stopped = 0;
                // Example: add "a", modify "b" twice and delete "c". This gives started 1, joined
                // 2, stopped 1, and onItemFound is called for "a" and "b". The boolean results of
                // onItemFound are ignored.
                for (int i = items.size() - 1; i >= 0; --i) {
                    ReviewEntry entry = items.get(i);
                    if (entry != null) {
                        if (entry.kind == 1) {
                            callback.onItemFound(entry.path);
                            started += entry.count;
                        } else if (entry.kind == 2) {
                            callback.onItemFound(entry.path);
                            joined += entry.count;
                        } else if (entry.kind == 3)
                            stopped += entry.count;
                    }
                }
                callback.onCounts(started, joined, stopped);
                if (countListener != null)
                    countListener.onCountsChanged(started, joined, stopped);
            }
        }

        @Override
        public void onListReset() {
            for (int i = items.size() - 1; i >= 0; --i) {
                ReviewEntry entry = items.get(i);
                if (entry.kind == 3)
                    items.remove(entry);
            }
        }
    };

    private ReviewTracker() {
        items = new ArrayList<>();
        // Only one listener is wired here, so creating this tracker is what connects it to the
        // module.
        ShareReviewModule.setListener(listener);
    }

    private void clearItems() {
        items.clear();
    }

    public static ReviewTracker getInstance() {
        return instance;
    }

    protected void setCountListener(CountListener listener) {
        countListener = listener;
    }

    /**
     * Removes every entry for the path, whatever its kind. It recounts only when both a count
     * listener and a callback are set; otherwise the removal is silent.
     */
    public void removeItem(String path) {
        for (int i = items.size() - 1; i >= 0; --i) {
            ReviewEntry entry = items.get(i);
            if (entry.path.equals(path))
                items.remove(entry);
        }
        if (countListener != null && callback != null) {
            int started = 0;
            int joined = 0;
            int stopped = 0;
            // Walks forwards, so onItemFound sees paths in insertion order, unlike the reverse
            // walk in onListUpdated.
            for (ReviewEntry entry : items) {
                if (entry.kind == 1) {
                    callback.onItemFound(entry.path);
                    started += entry.count;
                } else if (entry.kind == 2) {
                    callback.onItemFound(entry.path);
                    joined += entry.count;
                } else if (entry.kind == 3)
                    stopped += entry.count;
            }
            callback.onCounts(started, joined, stopped);
            countListener.onCountsChanged(started, joined, stopped);
        }
    }

    public void setCallback(ReviewCallback callback) {
        this.callback = callback;
    }
}
