package com.ralderia.module.sharedreview;

/**
 * One reviewer of the open review, as stored in the ShareReviewModule table.
 */
public class ShareReviewer {
    public String folder;       // docName
    public String reviewId;
    public String email;
    public String name;
    public String jobTitle;
    public String isAdmin;      // type: "true" or "false"
    public String count;        // "<new>/<total>"
}
