/*
 * Pairs a file name with an integer revision number.
 */
package com.ralderia.home.cloud;

class CloudNameRevision {
    public String name;
    public int revision;

    public CloudNameRevision(String fn, int rev) {
        this.name = fn;
        this.revision = rev;
    }
}
