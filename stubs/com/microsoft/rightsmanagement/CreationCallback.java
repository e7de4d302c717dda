// Stand-in for the Microsoft RMS SDK: result of an asynchronous request to the rights server.
package com.microsoft.rightsmanagement;

import android.content.Context;

import com.microsoft.rightsmanagement.exceptions.ProtectionException;

public interface CreationCallback<T> {
    Context getContext();

    void onCancel();

    void onFailure(ProtectionException exception);

    void onSuccess(T result);
}
