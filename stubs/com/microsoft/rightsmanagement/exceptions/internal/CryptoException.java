// Stand-in for the Microsoft RMS SDK: a content cipher failed.
package com.microsoft.rightsmanagement.exceptions.internal;

import com.microsoft.rightsmanagement.exceptions.ProtectionException;

public class CryptoException extends ProtectionException {
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
