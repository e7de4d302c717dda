/*
 * Immutable holder of one set of RMS rights: permission flags, a level, owner name and email,
 * content id and an offline-allowed flag.
 */
package com.ralderia.security.rms;

/**
 * Holds information on RMS permissions.
 */
class RightsInfo
{
    private final int flags;
    private final int level;
    private final String ownerName;
    private final String ownerEmail;
    private final String contentId;
    private final boolean allowOffline;

    /**
     * Stores each argument as given; RmsPlugin passes -1 for missing flags or level and false for
     * a missing offline flag.
     */
    public RightsInfo(int flags, int level, String ownerName, String ownerEmail, String contentId, boolean allowOffline)
    {
        this.flags = flags;
        this.level = level;
        this.ownerName = ownerName;
        this.ownerEmail = ownerEmail;
        this.contentId = contentId;
        this.allowOffline = allowOffline;
    }
}
