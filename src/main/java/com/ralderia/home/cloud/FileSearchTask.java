/*
 * Background polling loop that matches a lowercased query against file names and posts each hit to
 * a Handler. setQuery, called from another thread, replaces the query and increments version. run
 * checks every 100 ms and searches once for each new version. searchFiles abandons a pass as soon
 * as the query or version changes. Every hit carries its revision in arg1, so the receiver can
 * drop results from an older query.
 */
package com.ralderia.home.cloud;

import android.os.Handler;
import android.os.Message;

import com.ralderia.app.util.AppFileUtil;

import java.util.ArrayList;

class FileSearchTask implements Runnable {
	private boolean stopped = false;
	private ArrayList<HM_CloudFileItem> files;
	private Handler handler;
	/**
	 * Starts empty with version 0, which never triggers a search because empty queries are
	 * skipped.
	 */
	private String query = new String();
	private int version = 0;

	public FileSearchTask(ArrayList<HM_CloudFileItem> files, Handler handler) {
		this.files = files;
		this.handler = handler;
	}

	public void stop() {
		stopped = true;
	}

	public void run() {
		CloudNameRevision cur;
		CloudNameRevision last = new CloudNameRevision(null, -1);

		while (!stopped) {
			cur = currentQuery();
			// A pass starts only for a non-empty query whose string reference and revision both
			// differ from the last one searched.
			if (!((cur.name != null) && (cur.name.length() > 0) && (cur.name != last.name) && (cur.revision != last.revision))) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			searchFiles(cur, files);
			last = cur;
		}
	}

	private boolean searchFiles(CloudNameRevision cur, ArrayList<HM_CloudFileItem> files) {

		if (files != null) {
			for (int i = 0; i < files.size(); i++) {
				if ((cur.name != query) || (cur.revision != version)) {
					return false;
				}

				// Only names ending in .pdf match, and the query is searched in the name without
				// its extension.
				if (AppFileUtil.getFileNameWithoutExt(files.get(i).name).toLowerCase().contains(cur.name)
						&& files.get(i).name.toLowerCase().endsWith(".pdf")) {
					Message msg = new Message();
					msg.what = SearchView.SearchHandler.SearchResult;
					msg.arg1 = cur.revision;
					files.get(i).pattern = cur.name;
					msg.obj = files.get(i);
					handler.sendMessage(msg);
				}
			}
		}
		return true;
	}

	public CloudNameRevision currentQuery() {
		synchronized (query) {
			CloudNameRevision cur = new CloudNameRevision(query, version);
			return cur;
		}
	}

	public void setQuery(String query) {

		synchronized (this.query) {
			this.query = query.toLowerCase();
			version++;
		}
	}
}
