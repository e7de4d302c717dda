// Stand-in for the vendor PKI SDK: a key holder (token) over java.security.
package com.melvevel.mpki;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface MCrypto {

    void init(String licenseFile) throws MCryptoException;

    void login(String password) throws MCryptoException;

    void logout() throws MCryptoException;

    void disconnect() throws MCryptoException;

    /** DER encoding of the signer's certificate. */
    byte[] exportCert() throws MCryptoException;

    X509Certificate getX509Certificate() throws MCryptoException;

    PrivateKey getPrivateKey() throws MCryptoException;

    /** PKCS#1 v1.5 signature over a digest already computed with digestAlgorithm (SHA1, SHA256, ...). */
    byte[] sign(byte[] digest, String digestAlgorithm) throws MCryptoException;

    /** Raw private-key operation on a block as long as the modulus (signature with message recovery). */
    byte[] signRecovery(byte[] block) throws MCryptoException;
}
