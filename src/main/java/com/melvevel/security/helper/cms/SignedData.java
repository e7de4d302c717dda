/*
 * Builds and checks CMS (PKCS#7) SignedData with the Bouncy Castle provider. Signing exports the
 * signer's certificate from an MCrypto object, puts it in a single-entry collection CertStore, and
 * has CMSSignedDataGenerator emit a DER-encoded ContentInfo. A second signing path wraps a
 * signature that MCrypto computed over a ready digest. Checking methods read the whole input into
 * bytes and parse it, then drain embedded content or reparse with detached content, and match each
 * signer to its certificate by signer identifier. Static maps, filled once at class load and
 * shared by every instance, translate digest names to OIDs and back, while separate certificate
 * checks for date, key usage and issuer signature are combined through rule arrays.
 */
package com.melvevel.security.helper.cms;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.encoders.Hex;
import com.melvevel.mpki.DigestSignature;
import com.melvevel.mpki.MCrypto;
import com.melvevel.mpki.MCryptoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * SignedData is base on BouncyCastle provider.
 *
 */
public class SignedData {

    /**
     * Every Bouncy Castle call that takes a provider name gets this value, and it resolves only
     * because the static block below registers BouncyCastleProvider first.
     */
    private static final String PROVIDER_NAME = "BC";
    /**
     * Maps a digest name such as "SHA256" to its ASN1ObjectIdentifier. It is filled once in the
     * static initializer and only read afterwards. Keys are exact, case-sensitive strings, so
     * "sha256" or "SHA-256" miss. The raw type means callers cast what they get back.
     */
    private static final Map digestOids = new HashMap();
    /**
     * Maps the dotted OID string back to the digest name. It is derived entirely from digestOids
     * and read by getDigestAlgorithm.
     */
    private static final Map digestNamesByOid = new HashMap();

    static {
        // Registration must come before any lookup by PROVIDER_NAME. If a provider with the same
        // name is already installed, addProvider leaves the existing one in place.
        Security.addProvider(new BouncyCastleProvider());

        // The forward map has to be complete before the reverse map below, because each reverse
        // key is computed by looking up this map.
        digestOids.put("SHA1", DigestSignature.DIGEST_SHA1);
        digestOids.put("SHA224", DigestSignature.DIGEST_SHA224);
        digestOids.put("SHA256", DigestSignature.DIGEST_SHA256);
        digestOids.put("SHA384", DigestSignature.DIGEST_SHA384);
        digestOids.put("SHA512", DigestSignature.DIGEST_SHA512);
        digestOids.put("MD5", DigestSignature.DIGEST_MD5);
        digestOids.put("RIPEMD128", DigestSignature.DIGEST_RIPEMD128);
        digestOids.put("RIPEMD160", DigestSignature.DIGEST_RIPEMD160);
        digestOids.put("RIPEMD256", DigestSignature.DIGEST_RIPEMD256);

        // Each key comes from getDigestAlgorithmOID, which throws for a name missing from
        // digestOids. The whole block shares one try, so a throw at any entry leaves that entry
        // and all later ones out of the reverse map.
        try {
            digestNamesByOid.put(getDigestAlgorithmOID("SHA1"), "SHA1");
            digestNamesByOid.put(getDigestAlgorithmOID("SHA224"), "SHA224");
            digestNamesByOid.put(getDigestAlgorithmOID("SHA256"), "SHA256");
            digestNamesByOid.put(getDigestAlgorithmOID("SHA384"), "SHA384");
            digestNamesByOid.put(getDigestAlgorithmOID("SHA512"), "SHA512");
            digestNamesByOid.put(getDigestAlgorithmOID("MD5"), "MD5");
            digestNamesByOid.put(getDigestAlgorithmOID("RIPEMD128"), "RIPEMD128");
            digestNamesByOid.put(getDigestAlgorithmOID("RIPEMD160"), "RIPEMD160");
            digestNamesByOid.put(getDigestAlgorithmOID("RIPEMD256"), "RIPEMD256");
        } catch (NoSuchAlgorithmException ex) {
            // The failure is only logged, so class initialization still completes and
            // getDigestAlgorithm returns null for the missing OIDs.
            Logger.getLogger(SignedData.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads the first certificate in the file through the JCA "X509" CertificateFactory. Only the
     * demo entry points use it.
     */
    private X509Certificate loadCertificate(File certificateFile) throws FileNotFoundException, CertificateException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
        X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(new FileInputStream(certificateFile));
        return certificate;
    }

    /**
     * Copies the stream one byte at a time until read returns -1, so it blocks until end of stream
     * and holds the whole input in memory. The parsing methods need the bytes kept so they can
     * parse the same encoding a second time together with detached content.
     */
    private byte[] readAllBytes(InputStream input) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        for (int result = input.read(); result != -1; result = input.read()) {
            bos.write((byte) result);
        }

        return bos.toByteArray();
    }

    /**
     * Get ASN1ObjectIdentifier by digest algorithm name.
     *
     * @param algorithm digest name desired
     * @throws NoSuchAlgorithmException if the name is unknown
     */
    public static ASN1ObjectIdentifier getASN1ObjectIdentifier(String algorithm) throws NoSuchAlgorithmException {
        // A name absent from the map, including null, yields null here and is turned into
        // NoSuchAlgorithmException. The exception message is the requested name.
        ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) digestOids.get(algorithm);
        if (oid == null) {
            throw new NoSuchAlgorithmException(algorithm);
        }
        return oid;
    }

    public static AlgorithmIdentifier getAlgorithmIdentifier(String digestName) throws NoSuchAlgorithmException {
        // Pairs the digest OID with an explicit ASN.1 NULL in the parameters field.
        return new AlgorithmIdentifier(getASN1ObjectIdentifier(digestName), DERNull.INSTANCE);
    }

    /**
     * Signers of a detached SignedData whose content is known only by its digest.
     */
    private static SignerInformationStore withDigest(SignerInformationStore parsed, byte[] signature, byte[] digest) throws CMSException {
        // Maps each signer's digest algorithm OID to the same caller-supplied digest. Two signers
        // with the same algorithm write the same key with an identical value, so nothing is lost.
        // Signers using different algorithms all receive this one digest.
        Map hashes = new HashMap();
        for (Iterator it = parsed.getSigners().iterator(); it.hasNext();) {
            hashes.put(((SignerInformation) it.next()).getDigestAlgOID(), digest);
        }
        // Reparses the full encoding in precomputed-hash mode, so later verification of these
        // signers uses the supplied digests instead of hashing content. The `parsed` store served
        // only to learn which digest algorithms occur.
        return new CMSSignedData(hashes, signature).getSignerInfos();
    }

    /**
     * A signer without signed attributes whose signature value was computed elsewhere.
     */
    private static SignerInfoGenerator precomputedSigner(final byte[] signature, String digestAlgorithm, X509Certificate cert) throws CMSException {
        try {
            // The signature algorithm is looked up by name, for example "SHA256" becomes
            // "SHA256withRSA". An unknown name throws here, and the catch below wraps it.
            final AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder().find(digestAlgorithm + "withRSA");
            // This signer ignores whatever the generator writes to its output stream, which is a
            // throwaway buffer. getSignature hands back the externally computed value unchanged,
            // so that value is what ends up in the SignerInfo.
            ContentSigner signer = new ContentSigner() {
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return sigAlg;
                }

                public OutputStream getOutputStream() {
                    return new ByteArrayOutputStream();
                }

                public byte[] getSignature() {
                    return signature;
                }
            };
            // setDirectSignature(true) makes the builder emit no signed attributes, so the
            // embedded signature stands directly over the content digest, which is the form
            // MCrypto produced it in. The digest calculator still comes from the Bouncy Castle
            // provider.
            return new SignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER_NAME).build())
                    .setDirectSignature(true).build(signer, new X509CertificateHolder(cert.getEncoded()));
        } catch (Exception e) {
            // Failures from the algorithm lookup, the builder or certificate encoding all surface
            // as one CMSException, with the original exception kept as its cause.
            throw new CMSException("signer", e);
        }
    }

    public static String getDigestAlgorithm(String oid) {
        // An OID missing from the reverse map gives null instead of an exception, unlike the
        // name-to-OID direction.
        return (String) digestNamesByOid.get(oid);
    }

    /**
     * Get digest algorithm's OID by its name.
     *
     * @param algorithm name for desired algorithm
     * @throws NoSuchAlgorithmException if the name is unknown
     */
    public static String getDigestAlgorithmOID(String algorithm) throws NoSuchAlgorithmException {
        // Returns the dotted string form of the OID. The static initializer and the sign overloads
        // that take a digest name both use it.
        return getASN1ObjectIdentifier(algorithm).getId();
    }

    /**
     * Demo round trip. It digests a file with SHA-1 and builds a detached SignedData from that
     * digest, then writes it out. It reads the result back to compare the signature value and
     * content digest, and finally signs the full content.
     */
    public static void main(String[] args) {
        try {
            File p7s = new File("/home/user/NetBeansProjects/SampleProject/test/test/p7/temp.xml");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(p7s);
            // Reads the file byte by byte into memory, so the whole file becomes the detached
            // content.
            for (int r = fis.read(); r != -1; r = fis.read()) {
                bos.write(r);
            }
            fis.close();

            byte[] detachedContent = bos.toByteArray();

            Digester digester = new Digester();
            byte[] digest = digester.sha1(detachedContent);

            System.out.println("digest:" + new String(Hex.encode(digest)));

            MCrypto mcrypto = null;
            mcrypto.init(null);
            mcrypto.login("<password>");

            System.out.println("SignedData digest:" + new String(Hex.encode(digest)));

            SignedData ksd = new SignedData();

            File outputp7     = new File("/tmp/p7.sig");

            X509Certificate certificate = ksd.loadCertificate(new File("/home/user/certs/signer1.cer"));
            // This hex string decodes to `signer`, the expected signature value that
            // signatureEquals below must reproduce.
            String sigHex = "0eeef7ab71bdd02f7b09780aba34093dc17e2ebdc1001be5365e37825630626346d73c65dfaaed4f4b0d4dd146ae9d70a59457128b6c8c7d38aeadb14bb9e4a752605c2c437c787f253714c5725c8151b80ab1a1e3181eb45dfceaa067cd6ea41f24c628451defe1d62b6bbe02d4d9f04dc8a7a7f4f61a65b67e7603bd6fc7ab3c60bc9f506625883b6d6222e733d6bbf19b71947942d08e8ff2434579d7723b87eb75e8a6e6bb064c6feb613e3f44a7969296fb1c3be10cce1a0be6dd95e8f1cb37f937e1315459db19a1b937569d19ffa00b44a4e1a02b4ca43440082c11cb52c679dc5320188154b05e8f35476476d00cac6b2c1e2b2754bf7bf49353b1e3";
            byte[] signer = Hex.decode(sigHex);
            // The three-argument overload fixes the digest algorithm to SHA1, which matches the
            // digest computed above.
            byte[] p7signeddata = ksd.generateSignedDataFromDigest(null, digest, certificate);

            FileOutputStream fos = new FileOutputStream("/tmp/p7.sig");
            fos.write(p7signeddata);
            fos.flush();
            fos.close();

            // Reading the file back goes through getSignerInformation, so a value appears only if
            // the signer verifies and its embedded certificate equals `certificate`.
            byte[] sig = ksd.getSignatureValue(new FileInputStream(outputp7), certificate);
            System.out.println("sig hex:" + new String(Hex.encode(sig)));

            // A mismatch throws, which ends the run before the content-digest check and the
            // full-content signing.
            boolean isSigEquals = ksd.signatureEquals(new FileInputStream(outputp7), certificate, signer);
            System.out.println("isSigEqual:" + isSigEquals);
            if (!isSigEquals) {
                throw new Exception("sig is not equal");
            }

            // Checks the stored signer against the digest alone, with no content, using
            // precomputed-hash mode.
            boolean isDigestEquals = ksd.contentDigestEquals(new FileInputStream(outputp7), certificate, digest);
            System.out.println("isDigestEqual:" + isDigestEquals);
            if (!isDigestEquals) {
                throw new Exception("digest is not equal");
            }

            //generate signdata with detachedContent
            byte[] p7signeddata2 = ksd.sign(null, detachedContent, false);

            FileOutputStream fos2 = new FileOutputStream("/tmp/p72.sig");
            fos2.write(p7signeddata2);
            fos2.flush();
            fos2.close();

            mcrypto.logout();
            mcrypto.disconnect();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Verifies a stored SignedData without detached content. If that file's content is detached,
     * verify throws CMSNoContentException, and the catch below logs it.
     */
    public static void main2(String[] args) {
        try {
            File detachedSign = new File("/home/user/下載/signedData_201304170000010.p7");

            SignedData ksd = new SignedData();

            FileInputStream fis = new FileInputStream(detachedSign);
            boolean verified2 = ksd.verify(fis, null);
            System.out.println("verified2=" + verified2);

        } catch (CMSException | IOException | NoSuchAlgorithmException | CertStoreException | NoSuchProviderException | SignatureDecodeException | CMSNoContentException ex) {
            Logger.getLogger(SignedData.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Exercises verify with and without detached content, then verifySignatureAndCertificate with
     * three rules, and finally the single certificate checks on a signer certificate.
     */
    public static void main3(String[] args) {
        try {
            SignedData ksd = new SignedData();

            File signature = new File("/home/user/連結至Netbeans Project SampleProject/test/test/p7/signature.p7");
            File signature2 = new File("/home/user/連結至Netbeans Project SampleProject/test/test/p7/temp_signature.p7");
            File orignial = new File("/home/user/連結至Netbeans Project SampleProject/test/test/p7/temp.xml");

            boolean verified = ksd.verify(new FileInputStream(signature), new FileInputStream(orignial));
            FileInputStream fis = new FileInputStream(signature2);
            boolean verified2 = ksd.verify(fis, null);
            System.out.println("verified:" + verified);
            System.out.println("verified2:" + verified2);

            // The rule order sets the check order in verifyCertificate: key usage, then issuer
            // signature, then date.
            CertificateVerifyRule[] rules = {CertificateVerifyRule.KEYUSAGE_SIGN, CertificateVerifyRule.SIGNATURE, CertificateVerifyRule.DATE};

            X509Certificate caCert = ksd.loadCertificate(new File("/home/user/certs/GCA.cer"));
            boolean verified3 = ksd.verifySignatureAndCertificate(new FileInputStream(signature), new FileInputStream(orignial), caCert, rules);
            boolean verified4 = ksd.verifySignatureAndCertificate(new FileInputStream(signature2), null, caCert, rules);

            System.out.println("verified3:" + verified3);
            System.out.println("verified4:" + verified4);

            X509Certificate signerCert = null;
            // The loop prints every signer, and signerCert ends up holding the last signer's
            // certificate.
            List certificates = ksd.getSignerCertificates(new FileInputStream(signature), new FileInputStream(orignial));
            for (int i=0; i < certificates.size(); i++) {
                signerCert = (X509Certificate) certificates.get(i);
                System.out.println("signer cert:"+signerCert.getSubjectDN());
            }

            // Each check throws on failure, so the first failing check skips the later ones and
            // only its code is printed.
            try {
                ksd.verifyCertificateSignUsage(signerCert);
                ksd.verifyCertificateSignature(signerCert, caCert);
                ksd.verifyCertificateDate(signerCert);
            } catch (CertificateVerifyException ex) {
                System.out.println(""+ex.getCode());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Indicates whether the content digest of cert's signer in the SignedData
     * equals the given digest.
     *
     * @param signature encoded SignedData
     * @param cert certificate of the signer to look for
     * @param content the expected content digest
     */
    public boolean contentDigestEquals(InputStream signature, X509Certificate cert, byte[] content) throws CMSException, SignatureDecodeException, IOException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CertificateExpiredException, CertificateNotYetValidException {
        // The whole SignedData is read first because the same bytes are needed twice: once for the
        // plain parser and once for the precomputed-hash reparse in withDigest.
        try {
            CMSSignedDataParser sp;
            byte[] sigatureBytes;
            
            try {
                sigatureBytes = readAllBytes(signature);
                sp = new CMSSignedDataParser(sigatureBytes);
            } catch (CMSException e) {
                // Any parse failure becomes SignatureDecodeException, and the CMSException cause
                // is not kept.
                throw new SignatureDecodeException();
            }

            // Certificates are taken from the SignedData itself. The caller's cert is used only
            // for the equality test below.
            CertStore certs = sp.getCertificatesAndCRLs("Collection", PROVIDER_NAME);
            // The parsed signers are replaced with precomputed-hash versions, so the verify below
            // checks the signature against `content` without the original data.
            SignerInformationStore signers = withDigest(sp.getSignerInfos(), sigatureBytes, content);

            SignerInformation verifySigner  = null;
            Collection c = signers.getSigners();
            for (Iterator it = c.iterator(); it.hasNext();) {

                SignerInformation signer = (SignerInformation) it.next();
                // Takes the first embedded certificate matching the signer identifier. If none
                // matches, next() throws NoSuchElementException.
                X509Certificate certFromSignedData = (X509Certificate) certs.getCertificates(signer.getSID()).iterator().next();

                boolean verified = signer.verify(certFromSignedData, PROVIDER_NAME);

                // Both conditions must hold: the signature verifies and the embedded certificate
                // equals cert. The first signer meeting both is used and the loop stops.
                if (verified && cert.equals(certFromSignedData)) {
                    verifySigner = signer;
                    break;
                }
            }

            if (verifySigner != null) {
                byte[] signatureValue = verifySigner.getSignature();
                byte[] digest = verifySigner.getContentDigest();

                // Compares the signer's content digest, as recorded during verification, with the
                // expected digest. An empty signer set, or no verified signer matching cert, gives
                // false.
                return Arrays.equals(digest, content);
            } else {
                return false;
            }

        } catch (CMSSignerDigestMismatchException ex) {
            // When the signed message-digest attribute disagrees with the supplied digest, the
            // result is false instead of an exception.
            return false;
        }
    }

    /**
     * Indicates whether the content digest of cert's signer in the SignedData
     * equals the given digest.
     *
     * @param signature encoded SignedData
     * @param cert certificate of the signer to look for
     * @param content the expected content digest
     */
    public boolean contentDigestEquals(byte[] signature, X509Certificate cert, byte[] content) throws CMSException, SignatureDecodeException, IOException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CertificateExpiredException, CertificateNotYetValidException {
        // Wraps the bytes in a stream so that the single parsing path in the stream overload
        // applies.
        return contentDigestEquals(new ByteArrayInputStream(signature), cert, content);
    }

    /**
     * 產生數位簽章封裝PKCS#7 SignedData: 以mcrypto對digest簽章,並附上cert.
     * 此method不做任何驗證工作.
     *
     * @param digest 已計算好的摘要值
     * @param digestAlgorithm 摘要演算法名稱,如 SHA1
     * @param cert 簽章者的憑證
     */
    public byte[] generateSignedDataFromDigest(MCrypto mcrypto, byte[] digest, String digestAlgorithm, X509Certificate cert) throws CMSException, MCryptoException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException {
        // mcrypto signs the given digest under the named algorithm. Nothing here checks that the
        // digest length suits that algorithm.
        byte[] signature = mcrypto.sign(digest, digestAlgorithm);

        // The certificate store holds only the signer's own certificate, so no chain is included
        // in the output.
        ArrayList arList = new ArrayList();
        arList.add(cert);
        CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(arList));
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // The signer info carries the value from mcrypto with no signed attributes, so no
        // message-digest attribute links it to content.
        generator.addSignerInfoGenerator(precomputedSigner(signature, digestAlgorithm, cert));
        generator.addCertificatesAndCRLs(certStore);

        // Null content with encapsulation off yields a detached SignedData. A checker must
        // therefore supply the content, or, as contentDigestEquals does, the digest.
        CMSSignedData data = generator.generate(null, false, PROVIDER_NAME);
        // Returns the DER encoding of the outer ContentInfo, the same format that every parsing
        // method in this class reads.
        return data.getContentInfo().getDEREncoded();
    }

    /**
     * 以SHA1作為摘要演算法產生數位簽章封裝.
     */
    public byte[] generateSignedDataFromDigest(MCrypto mcrypto, byte[] digest, X509Certificate cert) throws CMSException, MCryptoException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException {
        // assume SHA1
        return generateSignedDataFromDigest(mcrypto, digest, "SHA1", cert);
    }

    /**
     * Get signature value of cert's signer from SignedData.
     *
     * @param detachedContent Pass null if no content passes.
     * @param cert certificate from caller.
     */
    public byte[] getSignatureValue(InputStream signedData, InputStream detachedContent, X509Certificate cert) throws CMSException, CMSNoContentException, SignatureDecodeException, IOException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException {
        // The bytes are kept so that the parser can be rebuilt with detached content if the first
        // parse has none embedded.
        CMSSignedDataParser sp;
        byte[] signatureBytes;

        try {
            signatureBytes = readAllBytes(signedData);
            sp = new CMSSignedDataParser(signatureBytes);
        } catch (CMSException ex) {
            throw new SignatureDecodeException();
        }

        // Draining works only when content is encapsulated. For detached SignedData,
        // getSignedContent returns null, so the call fails and the catch takes the detached path.
        try {
            //try if it can get signed content inside signedata, a.k.a not detached.
            sp.getSignedContent().drain();
        } catch (Exception ex) {
            // throw content is absent exception if content is necessary, but null is provided.
            if (detachedContent == null) {
                // Detached SignedData with no content supplied is reported as
                // CMSNoContentException.
                throw new CMSNoContentException();
            }

            // prepare to reparse
            CMSTypedStream cmsStream = new CMSTypedStream(detachedContent);
            // Reparses from the kept bytes with the detached stream as the signed content.
            sp = new CMSSignedDataParser(cmsStream, signatureBytes);
            // for detach content, drain content is necessary for getting signature value.
            sp.getSignedContent().drain();
        }

        // get signature
        byte[] signedValue = null;
        // The streaming parser gives certificates and signer infos only after the signed content
        // has been drained, which is why both branches above drain first.
        CertStore certs = sp.getCertificatesAndCRLs("Collection", PROVIDER_NAME);
        SignerInformationStore signers = sp.getSignerInfos();
        Collection c = signers.getSigners();
        // No signature is verified here. The loop does not stop at a match, so a later signer with
        // the same certificate overwrites the value, and no match leaves null.
        for (Iterator it = c.iterator(); it.hasNext();) {
            SignerInformation signer = (SignerInformation) it.next();
            X509Certificate certFromSignedData = (X509Certificate) certs.getCertificates(signer.getSID()).iterator().next();
            if (cert.equals(certFromSignedData)) {
                signedValue = signer.getSignature();
            }
        }

        return signedValue;
    }

    /**
     * Get signature value of cert's verified signer from SignedData.
     */
    public byte[] getSignatureValue(InputStream signature, X509Certificate cert) throws CMSException, SignatureDecodeException, IOException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CertificateExpiredException, CertificateNotYetValidException {
        // Delegates the parsing, verification and certificate match to getSignerInformation.
        SignerInformation signer = getSignerInformation(signature, cert);

        if (signer != null) {
            return signer.getSignature();
        }

        return null;
    }

    /**
     * Returns one embedded certificate per signer, in signer order, without verifying any
     * signature. A certificate used by two signers appears twice.
     */
    public List getSignerCertificates(InputStream signedData, InputStream detachedContent) throws CMSException, CMSNoContentException, SignatureDecodeException, IOException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException {
        CMSSignedDataParser sp;
        byte[] signatureBytes;
        List signerCertificates = new ArrayList();

        try {
            signatureBytes = readAllBytes(signedData);
            sp = new CMSSignedDataParser(signatureBytes);
        } catch (CMSException ex) {
            throw new SignatureDecodeException();
        }

        try {
            //try if it can get signed content inside signedata, a.k.a not detached.
            sp.getSignedContent().drain();
        } catch (Exception ex) {
            // throw content is absent exception if content is necessary, but null is provided.
            if (detachedContent == null) {
                throw new CMSNoContentException();
            }

            // prepare to reparse
            CMSTypedStream cmsStream = new CMSTypedStream(detachedContent);
            sp = new CMSSignedDataParser(cmsStream, signatureBytes);
            // for detach content, drain content is necessary for getting signature value.
            sp.getSignedContent().drain();
        }

        CertStore certs = sp.getCertificatesAndCRLs("Collection", PROVIDER_NAME);
        SignerInformationStore signers = sp.getSignerInfos();
        Collection c = signers.getSigners();
        for (Iterator it = c.iterator(); it.hasNext();) {
            SignerInformation signer = (SignerInformation) it.next();
            // Takes the first embedded certificate matching the signer identifier. A signer with
            // no matching certificate makes next() throw.
            X509Certificate certFromSignedData = (X509Certificate) certs.getCertificates(signer.getSID()).iterator().next();
            signerCertificates.add(certFromSignedData);
        }

        return signerCertificates;
    }

    /**
     * Get the verified signerinformation of cert from SignedData.
     */
    public SignerInformation getSignerInformation(InputStream signature, X509Certificate cert) throws CMSException, SignatureDecodeException, IOException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CertificateExpiredException, CertificateNotYetValidException {
        // Unlike the methods above, this one has no drain step and no detached-content parameter.
        CMSSignedDataParser sp;

        try {
            byte[] sigatureBytes = readAllBytes(signature);
            sp = new CMSSignedDataParser(sigatureBytes);
        } catch (CMSException e) {
            throw new SignatureDecodeException();
        }

        CertStore certs = sp.getCertificatesAndCRLs("Collection", PROVIDER_NAME);
        SignerInformationStore signers = sp.getSignerInfos();

        Collection c = signers.getSigners();
        for (Iterator it = c.iterator(); it.hasNext();) {

            SignerInformation signer = (SignerInformation) it.next();
            X509Certificate certFromSignedData = (X509Certificate) certs.getCertificates(signer.getSID()).iterator().next();

            // Signature verification runs against the embedded certificate before the identity
            // match, so an unverified signer is never returned.
            boolean verified = signer.verify(certFromSignedData, PROVIDER_NAME);

            if (verified && cert.equals(certFromSignedData)) {
                // The first verified signer whose certificate equals cert wins, even if later
                // signers also match.
                return signer;
            }
        }

        // no verified signer matches cert
        return null;
    }

    /**
     * 以mcrypto匯出的憑證對content簽章,產生數位簽章封裝CMS.
     *
     * @param algorithm passed to the generator as given
     * @param content signed with digest function
     * @param detach content flag passed to CMSSignedDataGenerator.generate
     * @return signed data by pkcs7
     */
    public byte[] sign(MCrypto mcrypto, String algorithm, byte[] content, boolean detach) throws CMSException, MCryptoException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CertificateException {
        // The content is held fully in memory and digested by the generator when generate runs.
        CMSProcessableByteArray msg = new CMSProcessableByteArray(content);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        byte[] bytesOfX509Certificate = null;

        // The signer certificate comes from mcrypto, not from the caller, and only that one
        // certificate is attached.
        bytesOfX509Certificate = mcrypto.exportCert();

        CertificateFactory certificationFactory = CertificateFactory.getInstance("X509");
        X509Certificate cert = (X509Certificate) certificationFactory.generateCertificate(new ByteArrayInputStream(bytesOfX509Certificate));

        ArrayList mchain = new ArrayList();
        mchain.add(cert);

        generator.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(mchain)));

        // Unlike the overloads that take a digest name, this one passes algorithm through
        // untranslated, so a name such as "SHA1" is not mapped to its OID here.
        generator.addSigner(mcrypto.getPrivateKey(), cert, algorithm);

        // detach true leaves the content out of the encoding, and false embeds it.
        CMSSignedData data = generator.generate(msg, detach, PROVIDER_NAME);

        return data.getContentInfo().getDEREncoded();
    }

    /**
     * 以mcrypto匯出的憑證與摘要演算法algorithm對content簽章,產生數位簽章封裝CMS.
     *
     * @param content signed with digest function
     * @param algorithm SHA1, SHA224, SHA256, SHA384, SHA512, MD5, RIPEMD128,
     * RIPEMD160, RIPEMD256
     * @param detach content flag passed to CMSSignedDataGenerator.generate
     * @return signed data by pkcs7
     */
    public byte[] sign(MCrypto mcrypto, byte[] content, String algorithm, boolean detach) throws CMSException, MCryptoException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CertificateException {
        // Same steps as sign2 with the same arguments.
        CMSProcessableByteArray msg = new CMSProcessableByteArray(content);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        byte[] bytesOfX509Certificate = null;

        // The certificate bytes from mcrypto are parsed as X.509, and a malformed export throws
        // CertificateException.
        bytesOfX509Certificate = mcrypto.exportCert();

        CertificateFactory certificationFactory = CertificateFactory.getInstance("X509");
        X509Certificate cert = (X509Certificate) certificationFactory.generateCertificate(new ByteArrayInputStream(bytesOfX509Certificate));

        ArrayList mchain = new ArrayList();
        mchain.add(cert);

        generator.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(mchain)));

        // The digest name is translated to its OID string first, and a name missing from the map
        // throws NoSuchAlgorithmException before anything is signed.
        generator.addSigner(mcrypto.getPrivateKey(), cert, getDigestAlgorithmOID(algorithm));

        CMSSignedData data = generator.generate(msg, detach, PROVIDER_NAME);

        return data.getContentInfo().getDEREncoded();
    }

    /**
     * 以SHA1對content簽章,產生數位簽章封裝CMS.
     *
     * @param content signed with digest function
     * @param detach content flag passed to CMSSignedDataGenerator.generate
     * @return signed data by pkcs7
     */
    public byte[] sign(MCrypto mcrypto, byte[] content, boolean detach) throws CMSException, MCryptoException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CertificateException {
        // assume SHA-1
        return sign2(mcrypto, content, "SHA1", detach);
    }

    /**
     * 以mcrypto匯出的憑證與摘要演算法algorithm對content簽章,產生數位簽章封裝CMS.
     *
     * @param content signed with digest function
     * @param algorithm SHA1, SHA224, SHA256, SHA384, SHA512, MD5, RIPEMD128,
     * RIPEMD160, RIPEMD256
     * @param detach content flag passed to CMSSignedDataGenerator.generate
     * @return signed data by pkcs7
     */
    public byte[] sign2(MCrypto mcrypto, byte[] content, String algorithm, boolean detach) throws CMSException, MCryptoException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CertificateException {
        // Builds the SignedData with the private key and certificate that mcrypto provides, using
        // the named digest.
        CMSProcessableByteArray msg = new CMSProcessableByteArray(content);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        byte[] bytesOfX509Certificate = null;

        // The certificate and the private key both come from mcrypto, so they are assumed to
        // belong together.
        bytesOfX509Certificate = mcrypto.exportCert();

        CertificateFactory certificationFactory = CertificateFactory.getInstance("X509");
        X509Certificate cert = (X509Certificate) certificationFactory.generateCertificate(new ByteArrayInputStream(bytesOfX509Certificate));

        ArrayList mchain = new ArrayList();
        mchain.add(cert);

        generator.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(mchain)));

        // Translates the name through getDigestAlgorithmOID. For example "SHA256" becomes its OID
        // string, while "SHA-256" throws NoSuchAlgorithmException.
        generator.addSigner(mcrypto.getPrivateKey(), cert, getDigestAlgorithmOID(algorithm));

        // The detach flag decides whether the content is embedded, and the output is the
        // DER-encoded ContentInfo.
        CMSSignedData data = generator.generate(msg, detach, PROVIDER_NAME);

        return data.getContentInfo().getDEREncoded();
    }

    /**
     * 以SHA1對content簽章,產生數位簽章封裝CMS.
     *
     * @param content signed with digest function
     * @param detach content flag passed to CMSSignedDataGenerator.generate
     * @return signed data by pkcs7
     */
    public byte[] sign2(MCrypto crypto, byte[] content, boolean detach) throws CMSException, MCryptoException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CertificateException {
        // assume SHA-1
        return sign2(crypto, content, "SHA1", detach);
    }

    /**
     * 比對SignedData中cert簽章者的簽章值是否與signedData相同.此method不做任何憑證驗證工作.
     *
     * @param cert 簽章者的憑證
     * @param signedData 預期的簽章值
     */
    public boolean signatureEquals(InputStream signature, X509Certificate cert, byte[] signedData) throws CMSException, SignatureDecodeException, IOException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CertificateExpiredException, CertificateNotYetValidException {
        // getSignatureValue returns null when no verified signer matches cert. Arrays.equals
        // treats two nulls as equal, so the result is true in that case only when signedData is
        // also null.
        byte[] xx = getSignatureValue(signature, cert);
        return (Arrays.equals(xx, signedData));
    }

    public boolean signatureEquals(byte[] signature, X509Certificate cert, byte[] content) throws CMSException, SignatureDecodeException, IOException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CertificateExpiredException, CertificateNotYetValidException {
        // Wraps the bytes in a stream and delegates to the stream overload.
        return signatureEquals(new ByteArrayInputStream(signature), cert, content);
    }

    /**
     * 驗證SignedData的數位簽章是否有效,此method不做任何憑證驗證工作.
     */
    public boolean verify(InputStream signature, InputStream detachedContent) throws CMSException, CMSNoContentException, SignatureDecodeException, IOException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException {
        CMSSignedDataParser sp;
        byte[] sigatureBytes;

        try {
            // The bytes are kept so that a detached SignedData can be reparsed with its content
            // below.
            sigatureBytes = readAllBytes(signature);
            sp = new CMSSignedDataParser(sigatureBytes);
        } catch (CMSException e) {
            throw new SignatureDecodeException();
        }

        try {
            //try if it can get signed content inside signedata, a.k.a not detached.
            sp.getSignedContent().drain();
        } catch (Exception ex) {
            // throw content is absent exception if content is necessary, but null is provided.
            if (detachedContent == null) {
                throw new CMSNoContentException();
            }

            // prepare to reparse
            CMSTypedStream cmsStream = new CMSTypedStream(detachedContent);
            sp = new CMSSignedDataParser(cmsStream, sigatureBytes);
            // for detach content, drain content is necessary for getting signature value.
            sp.getSignedContent().drain();
        }

        CertStore certs = sp.getCertificatesAndCRLs("Collection", PROVIDER_NAME);
        SignerInformationStore signers = sp.getSignerInfos();

        Collection c = signers.getSigners();
        // Starts at false for an empty signer set, so a SignedData with no signers never counts as
        // valid.
        boolean verified = !c.isEmpty();
        for (Iterator it = c.iterator(); it.hasNext();) {
            SignerInformation signer = (SignerInformation) it.next();
            // The signer's certificate is looked up among the embedded certificates by signer
            // identifier, and the first match is used.
            X509Certificate certFromSignedData = (X509Certificate) certs.getCertificates(signer.getSID()).iterator().next();
            // The non-short-circuit & verifies every signer even after one fails. Only the public
            // key is used, so certificate dates and usage play no part here.
            verified = verified & signer.verify(certFromSignedData.getPublicKey(), PROVIDER_NAME);
        }

        // True only if there is at least one signer and every signer verified.
        return verified;
    }

    public void verifyCertificate(X509Certificate certTobeVerify, X509Certificate certOfVerifier, CertificateVerifyRule[] rules) throws CertificateVerifyException {
        // A null or empty rule array is rejected with the NoSpecific code, so the caller must name
        // at least one check.
        if (rules == null || rules.length <= 0) {
            // a specific rule is required. you can put rule is
            // CertificateVerifyRule.KEYUSAGE_SIGN or
            // CertificateVerifyRule.DATE or CertificateVerifyRule.SIGNATURE
            throw new CertificateVerifyException(CertificateVerifyException.NoSpecific);
        }

        // Rules run in array order, and the first failing check throws, which skips the rest. A
        // rule listed twice runs twice.
        for (int i = 0; i < rules.length; i++) {
            if (rules[i].equals(CertificateVerifyRule.DATE)) {
                verifyCertificateDate(certTobeVerify);
            }

            if (rules[i].equals(CertificateVerifyRule.KEYUSAGE_SIGN)) {
                verifyCertificateSignUsage(certTobeVerify);
            }

            if (rules[i].equals(CertificateVerifyRule.SIGNATURE)) {
                verifyCertificateSignature(certTobeVerify, certOfVerifier);
            }
        }
    }

    public void verifyCertificateDate(X509Certificate certTobeVerify) throws CertificateVerifyException {
        try {
            // Validity is checked against the current system clock, not against any signing time.
            certTobeVerify.checkValidity(new Date());
        } catch (CertificateExpiredException e) {
            // Expiry and not-yet-valid map to separate codes, and the original exception is kept
            // as the cause.
            throw new CertificateVerifyException(CertificateVerifyException.CertificateExpiredException, e.getMessage(), e);
        } catch (CertificateNotYetValidException e) {
            throw new CertificateVerifyException(CertificateVerifyException.CertificateNotYetValidException, e.getMessage(), e);
        }
    }

    public void verifyCertificateSignUsage(X509Certificate certTobeVerify) throws CertificateVerifyException {
        // keyUsage[0] is the digitalSignature bit
        boolean[] keyUsages = certTobeVerify.getKeyUsage();
        // getKeyUsage returns null when the extension is absent. That case and an empty array both
        // pass, and only an explicit false digitalSignature bit fails.
        if ((keyUsages != null && keyUsages.length > 0) && keyUsages[0] == false) {
            throw new CertificateVerifyException(CertificateVerifyException.CertificateWithoutSignUsageException);
        }
    }

    public void verifyCertificateSignature(X509Certificate certTobeVerify, X509Certificate certOfVerifier) throws CertificateVerifyException {
        try {
            // Checks that certOfVerifier's public key signed certTobeVerify.
            certTobeVerify.verify(certOfVerifier.getPublicKey());
        } catch (Exception ex) {
            // Every failure, whether a wrong key, an unsupported algorithm or a provider error, is
            // reported with the same invalid-signature code, and the cause is dropped.
            throw new CertificateVerifyException(CertificateVerifyException.CertificateSignatureInvalidException);
        }
    }

    /**
     * 驗證SignedData的數位簽章是否有效,以及進行certOfTheVerifier驗證通過與否.
     *
     * @param certOfTheVerifier the certificate of the verifier going to check
     * the signer certificates.
     * @param rules CertificateVerifyRule
     */
    public boolean verifySignatureAndCertificate(InputStream signature, InputStream detachedContent, X509Certificate certOfTheVerifier, CertificateVerifyRule rules[]) throws CMSException, CMSNoContentException, SignatureDecodeException, IOException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException {
        CMSSignedDataParser sp;
        byte[] sigatureBytes;

        try {
            // The bytes are kept for the detached-content reparse, as in verify.
            sigatureBytes = readAllBytes(signature);
            sp = new CMSSignedDataParser(sigatureBytes);
        } catch (CMSException e) {
            throw new SignatureDecodeException();
        }

        try {
            //try if it can get signed content inside signedata, a.k.a not detached.
            sp.getSignedContent().drain();
        } catch (Exception ex) {
            // throw content is absent exception if content is necessary, but null is provided.
            if (detachedContent == null) {
                throw new CMSNoContentException();
            }

            // prepare to reparse
            CMSTypedStream cmsStream = new CMSTypedStream(detachedContent);
            sp = new CMSSignedDataParser(cmsStream, sigatureBytes);
            // for detach content, drain content is necessary for getting signature value.
            sp.getSignedContent().drain();
        }

        CertStore certs = sp.getCertificatesAndCRLs("Collection", PROVIDER_NAME);
        SignerInformationStore signers = sp.getSignerInfos();

        Collection c = signers.getSigners();
        // An empty signer set gives false, matching verify.
        boolean verified = !c.isEmpty();
        for (Iterator it = c.iterator(); it.hasNext();) {

            SignerInformation signer = (SignerInformation) it.next();
            X509Certificate certFromSignedData = (X509Certificate) certs.getCertificates(signer.getSID()).iterator().next();

            // Each signer's signature is checked with the public key of its embedded certificate.
            verified = verified & signer.verify(certFromSignedData.getPublicKey(), PROVIDER_NAME);

            // The first signer whose signature fails ends the loop with false.
            if (!verified) {
                break;
            }

            // a signer whose certificate fails the rules fails the whole check
            verified = false;
            try {
                // A null or empty rules array throws NoSpecific, which is caught here, so every
                // signer fails and the result is false.
                verifyCertificate(certFromSignedData, certOfTheVerifier, rules);
                verified = true;
            } catch (CertificateVerifyException ex) {
            }
        }

        // True only if every signer passed both its signature check and all the rules against
        // certOfTheVerifier.
        return verified;
    }
}
