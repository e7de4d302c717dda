/*
 * One tally: a path, an event kind and its occurrence count.
 */
package com.ralderia.module.sharedreview;

class ReviewEntry {
    String path;
    int kind;
    int count;
}
