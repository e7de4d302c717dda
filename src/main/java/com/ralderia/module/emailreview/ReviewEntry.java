package com.ralderia.module.emailreview;

/**
 * Plain holder for one reviewer's entry on a reviewed file.
 */
public class ReviewEntry {
    public String filePath;
    public String reviewerName;
    public int state;
    public String reviewerEmail;
}
