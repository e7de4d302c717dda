package com.ralderia.security.cert;

/**
 * Result of a certificate operation; the value is what the signature handler hands on.
 */
public enum CERT_Error {
    Success(0),
    Error(1),
    MCryptoError(12);

    private final int value;

    CERT_Error(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
