// Stand-in for the vendor PKI SDK: its checked exception.
package com.melvevel.mpki;

public class MCryptoException extends Exception {

    public MCryptoException(String message) {
        super(message);
    }

    public MCryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
