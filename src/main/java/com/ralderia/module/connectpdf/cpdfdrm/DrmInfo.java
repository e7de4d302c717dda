package com.ralderia.module.connectpdf.cpdfdrm;

/**
 * The access-control state of the open connected-PDF document, filled from the document and the
 * server's permission reply.
 */
class DrmInfo {
    String docId;
    String contentKey;
    int mode;
    int permission;
    int offline;
    int offlineDuration;
    int multipleDevice;
    String onlineDuration;
    String ownerEmail;
    String ownerName;
    boolean enforceTracking;
}
