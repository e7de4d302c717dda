package com.ralderia.security.cert;

import android.util.SparseArray;

/**
 * Collects the results a certificate operation reports, by slot: 0 the verify result, 1 the
 * signature or the certificate info, 2 an error message.
 */
public class CertCallback {
    private final SparseArray<Object> values = new SparseArray<Object>();

    public void onResult(int slot, Object value) {
        values.put(slot, value);
    }

    public Object getValue(int slot) {
        return values.get(slot);
    }
}
