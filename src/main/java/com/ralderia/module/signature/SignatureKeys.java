/*
 * Supplies two fixed string keys, one for a signature record and one for a mode.
 */
package com.ralderia.module.signature;

public class SignatureKeys {
    public static final String getRecordKey() {
        return "_sg_rec";
    }

    public static final String getModeKey() {
        return "_sg_mod";
    }
}
