// Stand-in for the vendor PKI SDK: a PKCS#12 (.pfx/.p12) file as the key token, over java.security; it works only with the SDK licence file among the app's assets.
package com.melvevel.mpki;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Enumeration;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

public class MCryptoPFXImpl implements MCrypto {
    private final Context context;
    private final String pfxPath;
    private PrivateKey privateKey;
    private X509Certificate certificate;

    public MCryptoPFXImpl(Context context, String pfxPath) {
        this.context = context;
        this.pfxPath = pfxPath;
    }

    /**
     * The SDK's licence: the named licence file that the app ships among its assets. The app here
     * ships none, so the SDK refuses to work.
     */
    @Override
    public void init(String licenseFile) throws MCryptoException {
        if (pfxPath == null) {
            throw new MCryptoException("no key file");
        }
        InputStream licence = null;
        try {
            licence = context.getAssets().open(licenseFile);
        } catch (Exception e) {
            throw new MCryptoException("no SDK licence: " + licenseFile, e);
        } finally {
            try {
                if (licence != null) licence.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void login(String password) throws MCryptoException {
        char[] pw = password == null ? new char[0] : password.toCharArray();
        InputStream in = null;
        try {
            in = new FileInputStream(pfxPath);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pw);
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
                String alias = e.nextElement();
                if (ks.isKeyEntry(alias)) {
                    privateKey = (PrivateKey) ks.getKey(alias, pw);
                    certificate = (X509Certificate) ks.getCertificate(alias);
                    return;
                }
            }
            throw new MCryptoException("no private key in " + pfxPath);
        } catch (MCryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new MCryptoException("login failed: " + e.getMessage(), e);
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void logout() {
        privateKey = null;
        certificate = null;
    }

    @Override
    public void disconnect() {
        logout();
    }

    @Override
    public byte[] exportCert() throws MCryptoException {
        try {
            return getX509Certificate().getEncoded();
        } catch (MCryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new MCryptoException(e.getMessage(), e);
        }
    }

    @Override
    public X509Certificate getX509Certificate() throws MCryptoException {
        if (certificate == null) {
            throw new MCryptoException("not logged in");
        }
        return certificate;
    }

    @Override
    public PrivateKey getPrivateKey() throws MCryptoException {
        if (privateKey == null) {
            throw new MCryptoException("not logged in");
        }
        return privateKey;
    }

    @Override
    public byte[] sign(byte[] digest, String digestAlgorithm) throws MCryptoException {
        try {
            ASN1ObjectIdentifier oid = digestOid(digestAlgorithm);
            byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(oid, DERNull.INSTANCE), digest).getEncoded();
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initSign(getPrivateKey());
            s.update(digestInfo);
            return s.sign();
        } catch (MCryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new MCryptoException("sign failed: " + e.getMessage(), e);
        }
    }

    @Override
    public byte[] signRecovery(byte[] block) throws MCryptoException {
        RSAPrivateKey key = (RSAPrivateKey) getPrivateKey();
        BigInteger n = key.getModulus();
        byte[] raw = new BigInteger(1, block).modPow(key.getPrivateExponent(), n).toByteArray();
        int len = (n.bitLength() + 7) / 8;
        byte[] out = new byte[len];
        if (raw.length > len) {
            System.arraycopy(raw, raw.length - len, out, 0, len);
        } else {
            System.arraycopy(raw, 0, out, len - raw.length, raw.length);
        }
        return out;
    }

    private static ASN1ObjectIdentifier digestOid(String name) throws MCryptoException {
        String n = name == null ? "SHA1" : name.toUpperCase().replace("-", "");
        if (n.equals("SHA1")) return DigestSignature.DIGEST_SHA1;
        if (n.equals("SHA224")) return DigestSignature.DIGEST_SHA224;
        if (n.equals("SHA256")) return DigestSignature.DIGEST_SHA256;
        if (n.equals("SHA384")) return DigestSignature.DIGEST_SHA384;
        if (n.equals("SHA512")) return DigestSignature.DIGEST_SHA512;
        if (n.equals("MD5")) return DigestSignature.DIGEST_MD5;
        if (n.equals("RIPEMD128")) return DigestSignature.DIGEST_RIPEMD128;
        if (n.equals("RIPEMD160")) return DigestSignature.DIGEST_RIPEMD160;
        if (n.equals("RIPEMD256")) return DigestSignature.DIGEST_RIPEMD256;
        throw new MCryptoException("unknown digest " + name);
    }
}
