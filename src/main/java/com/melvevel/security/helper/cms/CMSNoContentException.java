/*
 * Checked exception with neither message nor cause, so the type alone names the failure.
 */
package com.melvevel.security.helper.cms;

/**
 * The SignedData is detached and no content was given.
 */
public class CMSNoContentException extends Exception {

    public CMSNoContentException() {
        super();
    }
}
