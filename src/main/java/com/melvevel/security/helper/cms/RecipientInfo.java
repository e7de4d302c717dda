/*
 * Holds a recipient's serial number and encoded issuer name in final fields, and gives the issuer
 * back as a readable X.500 name.
 */
package com.melvevel.security.helper.cms;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

/**
 * Issuer and serial number of one recipient of an EnvelopedData.
 */
public class RecipientInfo {
    private final BigInteger serialNumber;
    private final byte[] issuer;

    public RecipientInfo(BigInteger serialNumber, byte[] issuer) {
        this.serialNumber = serialNumber;
        this.issuer = issuer;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public String getIssuerAsString() {
        // A null issuer yields null; other bytes are parsed by X500Principal, which throws
        // IllegalArgumentException when they are not a valid encoded name.
        return issuer == null ? null : new X500Principal(issuer).getName();
    }
}
