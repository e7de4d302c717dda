/*
 * Checked exception that only wraps the underlying cause, so the original failure travels with it.
 */
package com.melvevel.security.helper.cms;

public class MCryptoCMSException extends Exception {

    public MCryptoCMSException(Throwable cause) {
        super(cause);
    }
}
