// Stand-in for the Microsoft RMS SDK: the app's answer to a token request.
package com.microsoft.rightsmanagement;

public interface AuthenticationCompletionCallback {
    void onSuccess(String accessToken);

    void onFailure();

    void onCancel();
}
