/*
 * Unchecked exception, so callers need not declare it; it can be raised bare or wrapping the
 * underlying failure.
 */
package com.melvevel.service;

/**
 * A call to the validation service failed or its answer could not be read.
 */
public class VAServiceException extends RuntimeException {

    public VAServiceException() {
        super();
    }

    public VAServiceException(Throwable cause) {
        super(cause);
    }
}
