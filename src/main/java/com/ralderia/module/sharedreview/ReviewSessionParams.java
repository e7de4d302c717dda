package com.ralderia.module.sharedreview;

/**
 * The review info that is posted to the cloud review server.
 */
public class ReviewSessionParams {
    public String reviewKey;        // reviewId
    public String ccList;
    public String inviteeList;
    public String deadline;
    public String reviewerId;       // display name
    public String reviewerEmail;
    public String currentEmail;
    public boolean isInitiator;
    public String clientVersion;
}
