package com.ralderia.module.sharedreview;

/**
 * One SyncData entry of CollabSyncData.xml: a review this device takes part in.
 */
public class CollabSyncEntry {
    public String commentServer;
    public String type;
    public String commentSource;
    public String reviewId;
    public String pathName;
    public String sentDate;
    public String deadDate;
    public String from;
    public String to;
    public String cc;
    public String isInitiator;
    public int workState;
    public int numReviewers;
}
