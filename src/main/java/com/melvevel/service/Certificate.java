/*
 * Holds one certificate record taken from the registration service's XML reply: serial, issuer,
 * status and the Base64 text of the encoded certificate, all kept as plain strings. The tag
 * constants name the child elements that RAService.readFetchCertResult looks up to fill each
 * field. toX509Certificate turns the stored Base64 text into a parsed X.509 object only when it is
 * called.
 */
package com.melvevel.service;

import org.bouncycastle.util.encoders.Base64;
import com.melvevel.security.helper.cms.CertUtil;

import java.io.Serializable;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class Certificate implements Serializable {

    /**
     * These four tag names are searched within each certificate element of the reply, so changing
     * one changes which XML element fills that field.
     */
    public static final String SERIAL_TAG = "serial"; //憑證序號
    public static final String ISSUER_TAG = "issuer"; //憑證簽發者
    public static final String CERT_ENCODED_TAG = "encode"; //憑證編碼(base64)
    public static final String STATUS_TAG = "status"; //憑證狀態
    /**
     * A fixed serial version keeps serialized records compatible as long as the field set stays
     * the same.
     */
    private static final long serialVersionUID = 3904066983194750280L;
    private String serial;
    private String issuer;
    private String base64Encoded;
    private String status;

    /**
     * 取得憑證編碼(base64)
     * @return Base64編碼字串
     */
    public String getBase64Encoded() {
        return base64Encoded;
    }

    /**
     * 取得憑證簽發者
     * @return 憑證簽發者
     */
    public String getIssuer() {
        return issuer;
    }

    /**
     * 取得憑證序號
     * @return 憑證序號
     */
    public String getSerial() {
        return serial;
    }

    /**
     * 取得憑證狀態
     * @return String,憑證狀態
     */
    public String getStatus() {
        return status;
    }

    /**
     * 設定憑證編碼(base64)
     * @param base64Encoded String,Base64編碼字串
     */
    public void setBase64Encoded(String base64Encoded) {
        this.base64Encoded = base64Encoded;
    }

    /**
     * 設定憑證簽發者
     * @param issuer String,憑證簽發者
     */
    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    /**
     * 設定憑證序號
     * @param serial String, 憑證序號
     */
    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * 設定憑證狀態
     * @param status String, 憑證狀態
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * 將憑證編碼(base64)轉換為X.509憑證
     * @return X509Certificate,憑證, 無憑證編碼時回傳 null
     * @throws CertificateException
     */
    public X509Certificate toX509Certificate() throws CertificateException {

        // Only the encoded text is used here; serial, issuer and status are not consulted. A
        // record whose encode element was missing or had no text child yields null rather than an
        // exception.
        if (getBase64Encoded() != null) {
            // The Base64 characters are turned into bytes and decoded to raw certificate bytes
            // before CertUtil.decodeCertificate parses them.
            return CertUtil.decodeCertificate(Base64.decode(getBase64Encoded().getBytes()));
        }

        return null;
    }
}
