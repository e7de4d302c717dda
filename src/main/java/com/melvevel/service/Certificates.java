/*
 * Serializable wrapper that collects Certificate records in the order RAService parses them. The
 * list is a raw List, so callers cast its elements back to Certificate.
 */
package com.melvevel.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Certificates implements Serializable {

    public static final String CERTIFICATES_ROOT_TAG = "certificates";
    private static final long serialVersionUID = 331226634555769138L;
    private List certificates = new ArrayList();

    public void addCertificate(Certificate cert) {
        certificates.add(cert);
    }

    public List getCertificates() {
        return certificates;
    }

    public void setCertificates(List certificates) {
        this.certificates = certificates;
    }

    /**
     * Returns 0 instead of failing when setCertificates was given null.
     */
    public int size() {
        if (getCertificates() != null) {
            return getCertificates().size();
        } else {
            return 0;
        }
    }
}
