// Stand-in for the Microsoft RMS SDK: a request to the rights server failed.
package com.microsoft.rightsmanagement.exceptions;

public class ProtectionException extends Exception {
    public ProtectionException(String message) {
        super(message);
    }

    public ProtectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
