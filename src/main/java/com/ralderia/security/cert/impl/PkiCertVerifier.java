/*
 * Adapts a PKI library to the app's CertVerifier interface. init allocates the credential store
 * and records the mode. sign opens a PFX token with the first stored credential and wraps a digest
 * into a detached signature. verify reads the signer certificate from a detached signature checked
 * against the open document's file, then reports the digest match and the certificate details
 * through the callback. The loaders build the same CertInfo display fields from a PFX file, an
 * in-memory certificate or a certificate file, all through populateCertInfo. init must come before
 * addCredential and sign; release drops all state, so those calls fail again until the next init.
 */
package com.ralderia.security.cert.impl;

import android.content.Context;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.security.cert.CERT_Error;
import com.ralderia.security.cert.CertCallback;
import com.ralderia.security.cert.CertVerifier;
import com.ralderia.security.cert.info.CertInfo;
import org.bouncycastle.util.encoders.Base64;
import com.melvevel.mpki.MCrypto;
import com.melvevel.mpki.MCryptoException;
import com.melvevel.mpki.MCryptoPFXImpl;
import com.melvevel.security.helper.cms.CertUtil;
import com.melvevel.security.helper.cms.SignedData;
import com.melvevel.service.VAService;
import com.readdle.PDFExpert5.R;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PkiCertVerifier implements CertVerifier
{

    /**
     * Only the value 4 makes sign produce a signature; any other value makes sign return Success
     * without calling the callback.
     */
    private int mode;
    private boolean initialized;
    /**
     * The author is the key and the password the value, so a repeated author replaces the earlier
     * password. HashMap keeps no order, so when there are several entries the one sign picks is
     * not fixed.
     */
    private Map<String, String> credentials;
    private List<String> aliases;
    private List<String> filePaths;
    private Context context;

    public PkiCertVerifier()
    {
        super();
        // The application context is captured once here and handed to every PFX token this object
        // opens.
        this.context = AppCore.getInstance().getAppContext();
    }

    @Override
    public CERT_Error init(int mode)
    {
        // Calling init again discards credentials added earlier, because fresh collections replace
        // the old ones.
        this.initialized = true;

        credentials = new HashMap<String, String>();
        aliases = new ArrayList<String>();
        filePaths = new ArrayList<String>();
        this.mode = mode;

        return CERT_Error.Success;
    }

    @Override
    public CERT_Error release()
    {
        this.initialized = false;
        credentials = null;
        aliases = null;
        filePaths = null;
        this.mode = 0;
        return CERT_Error.Success;
    }

    @Override
    public CERT_Error addCredential(String author, String password)
    {
        // Before init, or after release, credentials is null; this flag check keeps put from being
        // reached then.
        if (!this.initialized)
            return CERT_Error.Error;
        credentials.put(author, password);
        return CERT_Error.Success;
    }

    private void populateCertInfo(X509Certificate x509Cert, CertInfo c) throws CertificateEncodingException, CertificateParsingException {
        c.commonName = CertUtil.getCommonName(x509Cert);
        // The serial is written as hex with no padding, so 255 becomes "ff".
        c.serialNumber = x509Cert.getSerialNumber().toString(16);
        c.subject = x509Cert.getSubjectX500Principal().getName();
        c.email = CertUtil.getEmailFromCert(x509Cert);
        c.notBefore = AppUtil.formatDateTime(x509Cert.getNotBefore());
        c.notAfter = AppUtil.formatDateTime(x509Cert.getNotAfter());
        c.issuerUniqueId = "";
        boolean[] issuerUniqueIdBits = x509Cert.getIssuerUniqueID();
        if (issuerUniqueIdBits != null) {
            // Each bit is appended as boolean text, so the bits {true,false} give "truefalse".
            // Without an issuer unique ID the field stays empty.
            for(int i = 0; i < issuerUniqueIdBits.length; ++i) {
                c.issuerUniqueId += issuerUniqueIdBits[i];
            }
        }

        // Only an expired certificate sets expired to true. A not-yet-valid one sets it false, and
        // a currently valid one leaves the field as it was.
        try {
            x509Cert.checkValidity();
        } catch (CertificateExpiredException e) {
            c.expired = true;
        } catch (CertificateNotYetValidException e) {
            c.expired = false;
        }

        // The real password is never copied into CertInfo; a fixed mask is shown instead.
        c.maskedPassword = "XXXX";

        c.keyUsage = x509Cert.getKeyUsage();
        if (c.keyUsage != null) {
            String temp = "";
            for (int i = 0; i < c.keyUsage.length; i++) {

                // This builds space-separated bits, so {true,false,true} gives "1 0 1 "; the
                // string only feeds log.
                temp += (c.keyUsage[i] ? 1 : 0) + " ";

            }
            log("keyUsage:" + temp);
        }
    }

    @Override
    public CERT_Error sign(byte[] digest, CertCallback certCallback) {
        if (!this.initialized)
            return CERT_Error.Error;
        SignedData signedData;
        int certIndex = mode;
        if (mode == 4)
        {
            // With no credential added, signing fails before any token is opened.
            if (credentials.size() <= 0)
            {
                return CERT_Error.Error;
            }
            Iterator iter = credentials.entrySet().iterator();
            try {
                String alias = "";
                String password = "";
                // Only the first stored credential is used
                while(iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    alias = (String) entry.getKey();
                    password = (String) entry.getValue();
                    break;
                }

                // The key stored by addCredential goes in the position where loadCertInfo passes a
                // PFX file path.
                MCrypto mCrypto = new MCryptoPFXImpl(this.context, alias);
                mCrypto.init("license-foxitreader.properties");
                // The call order is init, login, sign, then logout and disconnect, the same
                // sequence loadCertInfo follows.
                mCrypto.login(password);

                signedData = new SignedData();
                // The digest is wrapped into signed data tagged SHA256 with the token's own
                // certificate. Result code 1 hands the encoded bytes to the caller before the
                // token is closed.
                byte[] rete = signedData.generateSignedDataFromDigest(mCrypto, digest, "SHA256", mCrypto.getX509Certificate());
                certCallback.onResult(1, rete);

                // This is reached only when signing succeeds; any exception jumps to the catches,
                // and both return MCryptoError.
                mCrypto.logout();
                mCrypto.disconnect();
            } catch (MCryptoException ex){
                ex.printStackTrace();
                return CERT_Error.MCryptoError;
            } catch (Exception ee) {
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + ee.getMessage());
                ee.printStackTrace();
                return CERT_Error.MCryptoError;
            }

        }
        return CERT_Error.Success;
    }

    @Override
    public CERT_Error verify(byte[] digestData, byte[] detachedSig, CertCallback certCallback) {
        try {
            SignedData signedData = new SignedData();
            // The signature is detached, so the signed content is the current document's file,
            // read from its path; a missing file ends in Error.
            List signerList = signedData.getSignerCertificates(new ByteArrayInputStream(detachedSig), new FileInputStream(AppCore.getInstance().getReadModule().getDocView().getCurrentDocument().getDocumentInfo().filePath));
            if (signerList == null || signerList.size() <= 0) {
                return CERT_Error.Error;
            }

            // Only the first signer certificate is examined.
            X509Certificate cert = (X509Certificate) signerList.get(0);
            // Code 0 reports whether the digests match. Code 1 follows only if the certificate
            // details are built without throwing.
            certCallback.onResult(0, signedData.contentDigestEquals(detachedSig, cert, digestData));
            CertInfo c = new CertInfo();
            populateCertInfo(cert, c);
            c.status = getStatusText(cert);
            certCallback.onResult(1, c);
            return CERT_Error.Success;
        } catch (CertificateException ex) {
            ex.printStackTrace();
            return CERT_Error.MCryptoError;
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return CERT_Error.Error;
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            // Only this path reports the failure to the caller, as code 2 with the exception text.
            certCallback.onResult(2, e.getLocalizedMessage());
            return CERT_Error.MCryptoError;
        }
    }

    // Queries the validation service and maps its status code to a string resource id
    private int getStatusText(X509Certificate cert) {
        // The service address comes from the va.service.url system property, with a built-in
        // default when it is unset.
        VAService vs = new VAService(System.getProperty("va.service.url", "http://127.0.0.1:18080/va3/VAService"));
        try
        {
            // The DER-encoded certificate is sent as Base64 text.
            String certStr = new String(Base64.encode(cert.getEncoded()));
            String faliure = vs.getCertificateVerifyStatus("VA_SERVICE_APP_ID", certStr, false);
            // The reply must be a decimal integer; null or non-numeric text throws and falls
            // through to the unknown status at the end.
            int code = Integer.valueOf(faliure).intValue();
            log("code:" + code);
            // Codes 0, 1, 2 and 5 to 9 map to specific strings; 3, 4 and any other number fall
            // through to unknown.
            switch (code)
            {
                case 0:
                    return AppResource.resolveResourceId(AppResource.R2.string, "R.string.rv_security_dsg_cert_status_norm", R.string.rv_security_dsg_cert_status_norm);
                case 1:
                    return AppResource.resolveResourceId(AppResource.R2.string, "R.string.rv_security_dsg_cert_status_formatError", R.string.rv_security_dsg_cert_status_formatError);
                case 2:
                    return AppResource.resolveResourceId(AppResource.R2.string, "R.string.rv_security_dsg_cert_status_withoutCA", R.string.rv_security_dsg_cert_status_withoutCA);
                case 5:
                    return AppResource.resolveResourceId(AppResource.R2.string, "R.string.rv_security_dsg_cert_status_signValuesNotLegal", R.string.rv_security_dsg_cert_status_signValuesNotLegal);
                case 6:
                    return AppResource.resolveResourceId(AppResource.R2.string, "R.string.rv_security_dsg_cert_status_expired", R.string.rv_security_dsg_cert_status_expired);
                case 7:
                    return AppResource.resolveResourceId(AppResource.R2.string, "R.string.rv_security_dsg_cert_status_stoped", R.string.rv_security_dsg_cert_status_stoped);
                case 8:
                    return AppResource.resolveResourceId(AppResource.R2.string, "R.string.rv_security_dsg_cert_status_connotSign", R.string.rv_security_dsg_cert_status_connotSign);
                case 9:
                    return AppResource.resolveResourceId(AppResource.R2.string, "R.string.rv_security_dsg_cert_status_discontinuedCA", R.string.rv_security_dsg_cert_status_discontinuedCA);
            }
            return AppResource.resolveResourceId(AppResource.R2.string, "R.string.rv_security_dsg_cert_status_unknown", R.string.rv_security_dsg_cert_status_unknown);
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        } catch (Exception ee) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + ee.getMessage());
            ee.printStackTrace();
        }
        return AppResource.resolveResourceId(AppResource.R2.string, "R.string.rv_security_dsg_cert_status_unknown", R.string.rv_security_dsg_cert_status_unknown);
    }

    public CertInfo loadCertInfo(String path, String password)
    {
        CertInfo c = null;
        try {
            // A wrong password or an unreadable file throws before c is created, so null is
            // returned. If populateCertInfo throws, the partly filled CertInfo is still returned,
            // and logout and disconnect are skipped.
            MCryptoPFXImpl mCrypto = new MCryptoPFXImpl(this.context, path);
            mCrypto.init("license-foxitreader.properties");
            mCrypto.login(password);
            X509Certificate x509Cert = mCrypto.getX509Certificate();
            c = new CertInfo();
            populateCertInfo(x509Cert, c);
            mCrypto.logout();
            mCrypto.disconnect();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        } catch (CertificateParsingException e) {
            e.printStackTrace();
        } catch (Exception ee) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + ee.getMessage());
            ee.printStackTrace();
        }
        return c;
    }

    /**
     * Errors are only printed, so c may be left partly filled with no signal to the caller.
     */
    public void fillCertInfo(X509Certificate x509Cert, CertInfo c) {
        try {
            populateCertInfo(x509Cert, c);
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        } catch (CertificateParsingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file cannot be opened or parsed as X.509; if populateCertInfo throws,
     * the partly filled CertInfo is returned.
     */
    public CertInfo loadCertFromFile(String certPath) {
        CertInfo c = null;
        try {
            InputStream fin = new FileInputStream(certPath);
            // The inner finally closes the stream whether parsing succeeds or fails, before the
            // outer catch runs.
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(fin);
                c = new CertInfo();
                populateCertInfo(x509Cert, c);
            } finally {
                fin.close();
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }

        return c;
    }

    // Debug logging hook; intentionally does nothing
    private void log(Object o){
    }

}
