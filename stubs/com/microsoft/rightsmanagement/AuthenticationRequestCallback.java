// Stand-in for the Microsoft RMS SDK: asks the app for an access token of the sign-in service.
package com.microsoft.rightsmanagement;

import java.util.Map;

public interface AuthenticationRequestCallback {
    void getToken(Map<String, String> parameters, AuthenticationCompletionCallback callback);
}
