package com.ralderia.module.emailreview;

/**
 * One tracked review: the reviewed file's path and name, its kind (state 1 shared folder or
 * other, 2 e-mail, 3 cloud) and its review id (docId).
 */
public class ReviewEntry {
    public String filePath;
    public String fileName;
    public int state;
    public String docId;
}
