// Stand-in for the scanning SDK's id service: hands out the ids that link Java objects to their native state.
package com.pellenia.android.appframework;

import java.util.concurrent.atomic.AtomicInteger;

class JniService {
    /** Starts at 1: DocumentSession takes 0 as "no native object". */
    private static final AtomicInteger counter = new AtomicInteger(1);

    private JniService() {
    }

    static int nextId() {
        return counter.getAndIncrement();
    }
}
