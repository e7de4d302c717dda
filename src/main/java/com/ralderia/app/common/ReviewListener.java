package com.ralderia.app.common;

/**
 * Callbacks for changes to review state and review titles.
 */
public interface ReviewListener {

	void onReviewChanged(boolean open, String cpdfReviewTitle,
			String emailReviewTitle);

	void onTitleChanged(String shareReviewTitle);

}
