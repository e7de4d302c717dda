// Stand-in for ADAL: the user cancelled the sign-in.
package com.microsoft.aad.adal;

public class AuthenticationCancelError extends AuthenticationException {
    public AuthenticationCancelError(String message) {
        super(message);
    }
}
