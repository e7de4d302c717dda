/*
 * Maps stamp types to standard stamp names and back by position in STAMP_NAMES, so the order of
 * that array fixes every type value.
 */
package com.ralderia.annot.stamp;

/**
 * Stamp types are the indexes of the standard stamp names, which are also the stamps' subjects.
 */
class StampUtil {
    /**
     * Twenty-two names, types 0 to 21; reordering or inserting names changes what stored type
     * numbers mean.
     */
    static final String[] STAMP_NAMES = {"Approved", "Completed", "Confidential", "Draft", "Emergency", "Expired",
            "Final", "Received", "Reviewed", "Revised", "Verified", "Void", "Accepted", "Initial", "Rejected",
            "Sign Here", "Witness", "DynaApproved", "DynaConfidential", "DynaReceived", "DynaReviewed", "DynaRevised"};

    /**
     * The stamp type of a subject, or -1 for a subject that is no standard stamp name.
     */
    static int getStampType(String subject) {
        for (int i = 0; i < STAMP_NAMES.length; i++) {
            // Matching is exact and case-sensitive: "draft" or a null subject gives -1.
            if (STAMP_NAMES[i].equals(subject))
                return i;
        }
        return -1;
    }

    static String getSubject(int stampType) {
        // Types out of range, such as -1 or 22, give null.
        return stampType >= 0 && stampType < STAMP_NAMES.length ? STAMP_NAMES[stampType] : null;
    }
}
