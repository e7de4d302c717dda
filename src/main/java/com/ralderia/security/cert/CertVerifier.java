package com.ralderia.security.cert;

/**
 * Signs and verifies PDF signature digests with certificate files.
 */
public interface CertVerifier {

    CERT_Error init(int mode);

    default CERT_Error initialize(int mode) {
        return init(mode);
    }

    CERT_Error release();

    /**
     * Adds a key file (its path) with its password.
     */
    CERT_Error addCredential(String author, String password);

    default CERT_Error loadCertificate(String path, String password) {
        return addCredential(path, password);
    }

    CERT_Error sign(byte[] digest, CertCallback certCallback);

    CERT_Error verify(byte[] digestData, byte[] detachedSig, CertCallback certCallback);
}
