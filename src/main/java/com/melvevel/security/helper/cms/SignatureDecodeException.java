/*
 * Checked exception with neither message nor cause; the type alone tells the failure.
 */
package com.melvevel.security.helper.cms;

/**
 * The given bytes are not a decodable CMS SignedData.
 */
public class SignatureDecodeException extends Exception {

    public SignatureDecodeException() {
        super();
    }
}
