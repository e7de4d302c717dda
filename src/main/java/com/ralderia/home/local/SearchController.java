/*
 * Searches all storage roots for supported documents whose lower-cased base name contains a
 * keyword, using one long-running SearchTask that polls for keyword changes. startSearch launches
 * the task, and setKeyword raises its version. Each hit is sent to the handler as message 11001
 * carrying the File, with the query version in arg1; getVersion exposes the same version. A newer
 * keyword makes the running walk return at its next check; stopSearch flags the task cancelled and
 * drops it.
 */
package com.ralderia.home.local;

import android.os.Handler;
import android.os.Message;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.config.ModuleRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class SearchController {
    private SearchTask searchTask;

    public void startSearch(Handler handler) {
        searchTask = new SearchTask(handler);
        AppCore.getInstance().getThreadManager().execute(searchTask);
    }

    public void setKeyword(String keyword) {
        if (searchTask != null) {
            searchTask.updateKeyword(keyword);
        }
    }

    public void stopSearch() {
        if (searchTask != null) {
            searchTask.cancel();
        }
        searchTask = null;
    }

    public int getVersion() {
        // Returns 0 both before any search starts and before the first setKeyword.
        return searchTask == null ? 0 : searchTask.version;
    }

    public String getKeyword() {
        return searchTask == null ? null : searchTask.keyword;
    }

    static class SearchTask implements Runnable {
        private final Handler handler;
        private int version = 0;
        private String keyword = "";
        private boolean cancelled;

        public SearchTask(Handler handler) {
            this.handler = handler;
        }

        /**
         * Each call raises version even when the text is unchanged. The keyword is stored
         * lower-cased to match the lower-cased file names.
         */
        public void updateKeyword(String newKeyword) {
            synchronized (keyword) {
                keyword = newKeyword.toLowerCase();
                version++;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            Thread.currentThread().setPriority(3);

            // Version -1 and a null keyword never equal a real query, so the first non-empty
            // keyword always starts a search.
            SearchQuery previous = new SearchQuery(-1, null);
            for (; ; ) {
                if (cancelled) {
                    break;
                }

                SearchQuery current = currentQuery();

                // A query runs only when its keyword is non-empty and both its version and its
                // keyword object differ from the last query searched; otherwise the loop waits 100
                // ms and polls again. Example: if two setKeyword calls land within one poll,
                // version goes from 0 to 2 and only the second text is searched.
                if (current.keyword == null || current.keyword.length() <= 0 || current.keyword == previous.keyword || current.version == previous.version) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                searchFiles(current);

                previous = current;
            }
        }

        private void searchFiles(SearchQuery query) {
            // Breadth-first: directories works as a queue, taking folders from the front and
            // adding subfolders to the back.
            List<File> directories = new ArrayList<File>();
            List<String> paths = AppCore.getInstance().getStorageHelper().getStoragePaths();
            if (paths == null) {
                return;
            }
            for (int i = 0; i < paths.size(); i++) {
                // Each step compares the query with the live fields, so a setKeyword in between
                // ends this walk and the loop can start the newer one.
                if (query.keyword != keyword || query.version != version) {
                    return;
                }
                File f = new File(paths.get(i));
                if (!f.isHidden() && f.isDirectory()) {
                    directories.add(f);
                }
            }
            while (directories.size() > 0) {
                if (query.keyword != keyword || query.version != version) {
                    return;
                }
                File dir = directories.remove(0);

                File[] files = dir.listFiles();
                if (files == null) {
                    continue;
                }

                for (int i = 0; i < files.length; i++) {
                    if (query.keyword != keyword || query.version != version) {
                        return;
                    }
                    File file = files[i];

                    if (file.isHidden()) {
                        continue;
                    }

                    if (file.isDirectory()) {
                        directories.add(file);
                    } else {
                        String name = file.getName().toLowerCase();//ignore case
                        String nameWithoutExt = AppFileUtil.getFileNameWithoutExt(name);
                        // Case is ignored because both sides are lower-cased. The keyword is
                        // tested against AppFileUtil.getFileNameWithoutExt of the name, while the
                        // support test uses the full name.
                        if (file.isFile() && nameWithoutExt.contains(query.keyword)) {
                            if(ModuleRegistry.isSupportedDocument(name)){
                                // After cancel, no further hits are sent; the version checks above
                                // do not look at cancelled.
                                if (cancelled) {
                                    return;
                                }
                                Message message = handler.obtainMessage(11001, file);
                                // arg1 tags the hit with the version of the query that found it.
                                message.arg1 = query.version;
                                message.sendToTarget();
                            }
                        }
                    }
                }
            }
        }

        SearchQuery currentQuery() {
            return new SearchQuery(version, keyword);
        }
    }

    static class SearchQuery {
        public int version;
        public String keyword;

        public SearchQuery(int version, String keyword) {
            this.version = version;
            this.keyword = keyword;
        }
    }
}
