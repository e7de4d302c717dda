/*
 * Computes SHA-1 digests with the platform MessageDigest, getting a new instance on each call so
 * calls share no state.
 */
package com.melvevel.security.helper.cms;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digester {

    public byte[] sha1(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }
}
