// Stand-in for the Microsoft RMS SDK: result of one of its UI screens.
package com.microsoft.rightsmanagement.ui;

public interface CompletionCallback<T> {
    void onSuccess(T result);

    void onCancel();
}
