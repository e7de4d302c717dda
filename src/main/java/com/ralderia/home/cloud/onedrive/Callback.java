/*
 * Generic success-or-error result callback for asynchronous calls, typed by the result item.
 */
package com.ralderia.home.cloud.onedrive;

/**
 * Result callback for an asynchronous cloud call. Callers expect exactly one of the two methods
 * per request, since a blocked caller waits on it.
 */
interface Callback<T> {
    void onSuccess(T item);
    void onError(Throwable t);
}
