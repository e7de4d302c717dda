/*
 * A checked exception that can carry an int reason code alongside the usual message and cause.
 */
package com.melvevel.security.helper.cms;

public class CertificateVerifyException extends Exception {
    /**
     * Stays 0 for the constructors that take no code, a value distinct from all the codes below.
     */
    private int code;

    public CertificateVerifyException() {
        super();
    }

    public CertificateVerifyException(int code) {
        super();
        this.code = code;
    }

    public CertificateVerifyException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public CertificateVerifyException(String s) {
        super(s);
    }

    public CertificateVerifyException(String m, Throwable t) {
        super(m, t);
    }

    public CertificateVerifyException(Throwable t) {
        super(t);
    }

    public int getCode() {
        return code;
    }

    /**
     * Reason codes 1 to 5 for the code-taking constructors and getCode.
     */
    public static int CertificateExpiredException = 1;
    public static int CertificateNotYetValidException = 2;
    public static int CertificateSignatureInvalidException = 3;
    public static int CertificateWithoutSignUsageException = 4;
    public static int NoSpecific = 5;
}
