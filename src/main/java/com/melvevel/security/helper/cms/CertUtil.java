/*
 * Reads and builds X.509 certificate data with the JCA and BouncyCastle. Certificates are decoded
 * singly from bytes or streams, or pulled as a list from CMS SignedData (PKCS#7), which can be
 * sliced by position, and an array can be written back out as PKCS#7. Name attributes come from
 * subject or issuer by OID, or from a DN string by text search; email addresses come from the
 * subjectAltName or the subject. Most readers swallow errors and return null or an empty array,
 * while the CMS readers wrap them in MCryptoCMSException.
 */
package com.melvevel.security.helper.cms;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CertUtil {
    static {
        // Registers the BouncyCastle provider when the class loads so the "BC" name used in
        // getAllCertsFromCMSSignedData resolves; adding it when it is already installed has no
        // effect.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Returns the first E (email) attribute of the subject, or null when there is none or reading
     * it throws.
     */
    private static String getSubjectEmail(X509Certificate cert) {
        String r = null;
        try {
            String[] emails = getAttributeFromSubject(cert, X509Name.E);
            if (emails != null) {
                if (emails.length > 0) {
                    r = emails[0];
                }
            }
        } catch (Exception e) {
        }
        return r;
    }

    /**
     * Uses the default X.509 CertificateFactory and reads a single certificate; the stream is left
     * open.
     */
    public static X509Certificate decodeCertificate(InputStream in) throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate) cf.generateCertificate(in);
    }

    public static X509Certificate decodeCertificate(byte[] b) throws CertificateException {
        return decodeCertificate(new ByteArrayInputStream(b));
    }

    /**
     * Parses the whole stream as CMS SignedData and returns every certificate in it through a
     * Collection CertStore queried with a null selector, which matches all entries; any parse or
     * provider failure is wrapped in MCryptoCMSException.
     */
    public static Collection getAllCertsFromCMSSignedData(InputStream in) throws MCryptoCMSException {
        try {
            CMSSignedData msg = new CMSSignedData(in);
            CertStore certStore = msg.getCertificatesAndCRLs("Collection", "BC");
            return certStore.getCertificates(null);
        } catch (Exception e) {
            throw new MCryptoCMSException(e);
        }
    }

    public static String[] getAttributeFromIssuer(X509Certificate cert, DERObjectIdentifier oid) {
        X500Principal sub = cert.getIssuerX500Principal();
        return getAttributeFromX500Principal(sub, oid);
    }

    public static String[] getAttributeFromSubject(X509Certificate cert, DERObjectIdentifier oid) {
        X500Principal sub = cert.getSubjectX500Principal();
        return getAttributeFromX500Principal(sub, oid);
    }

    /**
     * Finds the first occurrence of attribute followed by '=' anywhere in the string and takes
     * everything up to the next comma not preceded by a backslash. Example: for "CN=Bob\, Jr,O=X"
     * and "CN", r is "Bob\, Jr,O=X"; its comma at index 4 follows a backslash and is skipped, the
     * one at 8 ends the value, giving "Bob\, Jr" with the backslash kept. Returns null when the
     * attribute is absent.
     */
    public static String getAttributeFromSubjectDN(String subjectDN, String attribute) {
        String r = null;
        String str = attribute + "=";
        int start = subjectDN.indexOf(str);
        if (start != -1) {
            r = subjectDN.substring(start + str.length());
            char[] c = r.toCharArray();
            // without an unescaped comma the value runs to the end
            int end = c.length;
            for (int i = 0; i < c.length; i++) {
                if (c[i] == ',') {
                    if (i > 0) {
                        if (c[i - 1] != '\\') {
                            end = i;
                            break;
                        }
                    }
                }
            }
            if (r.length() >= end) {
                r = r.substring(0, end);
            } else {
                r = null;
            }
        }
        return r;
    }

    /**
     * Re-parses the principal's DER encoding into a BouncyCastle X509Name and returns every value
     * for oid as strings. It never returns null: no match gives an empty array, and so does any
     * exception, including a failed parse or a value that is not a String.
     */
    public static String[] getAttributeFromX500Principal(X500Principal x500Principal, DERObjectIdentifier oid) {
        String[] r = null;
        try {
            byte[] d = x500Principal.getEncoded();
            ASN1InputStream is = new ASN1InputStream(d);
            ASN1Sequence seq = (ASN1Sequence) is.readObject();
            X509Name x = new X509Name(seq);
            Vector values = x.getValues(oid);
            if (values != null) {
                if (values.size() > 0) {
                    r = new String[values.size()];
                    for (int i = 0; i < r.length; i++) {
                        r[i] = (String) values.get(i);
                    }
                } else {
                    r = new String[0];
                }
            } else {
                r = new String[0];
            }
        } catch (Exception e) {
            r = new String[0];
        }
        return r;
    }

    /**
     * Counts every certificate that getAllCertsFromCMSSignedData finds in the stream.
     */
    public static int getCMSSignedDataCertificateCount(InputStream in) throws MCryptoCMSException {
        Collection c = getAllCertsFromCMSSignedData(in);
        return c.size();
    }

    /**
     * 创建P7b
     */
    public static byte[] getCMSSignedDataEncoded(X509Certificate[] cetrs) throws CertificateException {
        // Builds a CertPath from the certificates in array order and returns its PKCS7 encoding, a
        // SignedData that holds only certificates and which getAllCertsFromCMSSignedData can read
        // back.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        List<X509Certificate> list = new ArrayList<X509Certificate>();
        list.addAll(Arrays.asList(cetrs));
        CertPath cp = cf.generateCertPath(list);
        return cp.getEncoded("PKCS7");
    }

    /**
     * @param from 0 based
     */
    public static Collection getCertsFromCMSSignedData(InputStream in, int from, int count) throws MCryptoCMSException {
        // Returns count certificates starting at the 0-based position from, or an empty list
        // unless all of them exist. Example: with 3 certificates, from=1 and count=2 pass both
        // checks (3 >= 2, 3 >= 3), and the loop skips position 0 and adds positions 1 and 2;
        // from=2 and count=2 fail the second check since 3 < 4.
        Collection c = getAllCertsFromCMSSignedData(in);
        Collection r = new ArrayList();
        if (c.size() < (from + 1)) {
            return r;
        }
        if (c.size() < (from + count)) {
            return r;
        }
        // counter is the position of the current certificate and starts at -1 so the first
        // increment makes it 0; counted is how many have been added.
        int counter = -1;
        int counted = 0;
        for (Iterator i = c.iterator(); i.hasNext();) {
            counter++;
            X509Certificate cert = (X509Certificate) i.next();
            if (counter < from) {
                continue;
            }
            if (counted >= count) {
                break;
            }
            r.add(cert);
            counted++;
        }
        return r;
    }

    /**
     * Reads the subject through BouncyCastle's X509Principal and returns the first CN value, or
     * null if the subject has none.
     */
    public static String getCommonName(X509Certificate cert) throws CertificateEncodingException {
        X509Principal subject = PrincipalUtil.getSubjectX509Principal(cert);
        String commonName = null;
        Vector values = subject.getValues(X509Name.CN);
        if (values.size() > 0) {
            commonName = (String) values.get(0);
        }
        return commonName;
    }

    /**
     * Prefers an rfc822Name in the subjectAltName extension and falls back to the subject's E
     * attribute; null when neither is found.
     */
    public static String getEmailFromCert(X509Certificate cert) {
        String r = getRFC822Name(cert);
        if (r == null) {
            r = getSubjectEmail(cert);
        }
        return r;
    }

    public static String getRFC822Name(X509Certificate cert) {
        String r = null;
        try {
            byte[] extData = cert.getExtensionValue("2.5.29.17");
            // getExtensionValue returns the DER OCTET STRING wrapping the extension, so it is
            // unwrapped before the GeneralNames inside are parsed.
            ASN1OctetString extOctet = DEROctetString.getInstance(ASN1Object.fromByteArray(extData));
            ASN1StreamParser sp = new ASN1StreamParser(extOctet.getOctets());
            DERObject obj = sp.readObject().getDERObject();
            GeneralNames gns = GeneralNames.getInstance(obj);
            GeneralName[] temp = gns.getNames();
            GeneralName emailName = temp[0];
            if (emailName.getTagNo() == GeneralName.rfc822Name) {
                r = emailName.getName().toString();
            }
        } catch (Exception e) {
        }
        return r;
    }
    
    /**
     * @param args can be empty
     */
    public static void main(String[] args) {
        // Demo: writes three certificate files into one PKCS#7 file, then reads it back with the
        // three readers, printing counts of 3, 3 and 2 and the subjects found.
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate userCert = (X509Certificate) cf.generateCertificate(new FileInputStream("/home/devuser/certs/devuser7.cer"));
            X509Certificate win2003 = (X509Certificate) cf.generateCertificate(new FileInputStream("/home/devuser/certs/win2003.cer"));
            X509Certificate peerCert = (X509Certificate) cf.generateCertificate(new FileInputStream("/home/devuser/certs/peer1.cer"));
            X509Certificate[] certs = new X509Certificate[3];
            certs[0] = userCert;
            certs[1] = win2003;
            certs[2] = peerCert;
            byte[] pb = getCMSSignedDataEncoded(certs);
            FileOutputStream fo = new FileOutputStream("/tmp/certs.p7b");
            fo.write(pb);
            fo.flush();
            fo.close();
            
            Collection c = getAllCertsFromCMSSignedData(new FileInputStream("/tmp/certs.p7b"));
            System.out.println("certCount1:" + c.size());
            int certCount2 = getCMSSignedDataCertificateCount(new FileInputStream("/tmp/certs.p7b"));
            System.out.println("certCount2:" + certCount2);
            X509Certificate[] crts = new X509Certificate[0];
            crts = (X509Certificate[]) c.toArray(crts);
            for (int i = 0; i < crts.length; i++) {
                X509Certificate crt = crts[i];
                System.out.println("cert.subject=" + crt.getSubjectX500Principal().getName());
            }
            
            Collection c3 = getCertsFromCMSSignedData(new FileInputStream("/tmp/certs.p7b"), 1, 2);
            System.out.println("certCount3:" + c3.size());
            X509Certificate[] crts3 = new X509Certificate[0];
            crts3 = (X509Certificate[]) c3.toArray(crts3);
            for (int i = 0; i < crts3.length; i++) {
                X509Certificate crt = crts3[i];
                System.out.println("part cert.subject=" + crt.getSubjectX500Principal().getName());
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
