/*
 * A generic two-way callback. The watermark save dialog gets its outcome through it.
 */
package com.ralderia.security.rms.template;

/**
 * Asynchronous result callback: either onResult with a value or onCancel.
 */
public interface ResultCallback<T>
{
    public void onResult(T t);
    public void onCancel();
}
