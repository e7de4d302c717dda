// Stand-in for ADAL: a sign-in failed.
package com.microsoft.aad.adal;

public class AuthenticationException extends RuntimeException {
    public AuthenticationException(String message) {
        super(message);
    }
}
