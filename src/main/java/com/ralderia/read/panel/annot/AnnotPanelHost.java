/*
 * Declares the calls through which the annotation panel drives its surrounding view: empty hint,
 * load progress, load stop and review toggle.
 */
package com.ralderia.read.panel.annot;

/**
 * What the annotation panel needs from the view around it: the empty-list hint, the loading
 * progress and the review switch.
 */
interface AnnotPanelHost {
	void showEmptyView();

	void hideEmptyView();

	/** pages of the document searched for annotations so far */
	void updateLoadProgress(int loaded, int total);

	void onLoadStopped(int pageIndex);

	void onReviewToggled(boolean on);
}
