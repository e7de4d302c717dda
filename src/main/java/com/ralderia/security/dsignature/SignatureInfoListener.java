/*
 * Callback contract for receiving a signature's date and time as two separate strings.
 */
package com.ralderia.security.dsignature;

public interface SignatureInfoListener {
    void setSignatureInfo(String date, String time);
}
