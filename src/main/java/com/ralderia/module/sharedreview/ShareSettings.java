/*
 * Plain settings holder for a shared review, with public mutable fields. clone and toSettings both
 * delegate to copy, which builds a new instance field by field.
 */
package com.ralderia.module.sharedreview;

public class ShareSettings {

    public String title;
    public String url;
    public String author;

    public String summary;
    public AnnotRecord owner;
    public String path;

    public String folder;
    public String reference;
    public String tag;
    public boolean pinned;
    public boolean readOnly;
    public String serverTime;

    public ShareSettings() {
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public ShareSettings toSettings() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * The copy is shallow: owner refers to the same AnnotRecord object, so changes to it show
     * through both instances. This body never throws the declared exception.
     */
    protected ShareSettings copy() throws CloneNotSupportedException {
	ShareSettings target = new ShareSettings();
	target.title = title;
        target.url = url;
        target.author = author;
        target.summary = summary;
        target.owner = owner;
        target.path = path;
        target.folder = folder;
        target.reference = reference;
        target.tag = tag;
        target.pinned = pinned;
        target.readOnly = readOnly;
        target.serverTime = serverTime;
        return target;
    }
}
