/*
 * Three named checks (signing key usage, signature and date) that carry no data of their own.
 */
package com.melvevel.security.helper.cms;

/**
 * Checks SignedData.verifyCertificate can run on a signer certificate.
 */
public enum CertificateVerifyRule {
    KEYUSAGE_SIGN, SIGNATURE, DATE
}
