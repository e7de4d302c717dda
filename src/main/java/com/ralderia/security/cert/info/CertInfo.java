package com.ralderia.security.cert.info;

/**
 * What a certificate says about its holder, for the certificate and signature dialogs.
 */
public class CertInfo {
    public String commonName;
    public String serialNumber;
    public String subject;
    public String email;
    public String notBefore;
    public String notAfter;
    public String issuerUniqueId;
    public boolean expired;
    public String maskedPassword;
    public boolean[] keyUsage;
    /** String resource id of the certificate status. */
    public int status;
}
