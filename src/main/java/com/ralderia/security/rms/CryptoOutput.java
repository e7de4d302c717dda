package com.ralderia.security.rms;

/**
 * Output values of an RMS decryption session request.
 *
 */
class CryptoOutput
{
    /** Extra data, returned when a cache file is requested. */
    public byte[] data;

    /**
     * Start of the decrypted content within the source data.
     */
    public int offset;

    /**
     * Byte count of the decrypted content starting at offset.
     */
    public int length;

    /** Cipher block size of the policy's crypto protocol. */
    public int blockSize;

    /** PDF permission flags the policy grants. */
    public int permissions;

    /** The policy's publishing license. */
    public byte[] serializedPolicy;
}
