/*
 * Encrypts bytes into CMS EnvelopedData for one or more recipient certificates and reverses it
 * with a private key from an MCrypto or from a keystore file, all through BouncyCastle's "BC"
 * provider, which the static block registers. Decryption tries each recipient entry with the
 * available key and returns the first plaintext that opens. Recipient identifiers can also be
 * listed without any key. encrypt and encrypt2 build the same message and differ only in how it is
 * serialized.
 */
package com.melvevel.security.helper.cms;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.apache.commons.codec.binary.Hex;
import com.melvevel.mpki.MCrypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class EnvelopedData {
	static {
		Security.addProvider(new BouncyCastleProvider());
	}



	/**
	 * @param args
	 *            not used
	 */
	public static void main(String[] args) {
		// Demo: encrypts a short text for two certificates, writes it to a file and lists each
		// recipient's issuer and hex serial read back from it.
		try {
			EnvelopedData encrypt = new EnvelopedData();

			X509Certificate firstCert = CertUtil.decodeCertificate(new FileInputStream(new File("/home/devuser/certs/devuser5.cer")));
			X509Certificate secondCert = CertUtil.decodeCertificate(new FileInputStream(new File("/home/devuser/certs/devuser7.cer")));
			byte[] raw = "helloworld".getBytes();

			byte[] encData = encrypt.encrypt2(raw, new X509Certificate[] { firstCert, secondCert });
			System.out.println("encData.length:" + encData.length);
			String encDataHex = Hex.encodeHexString(encData);
			System.out.println("encData:" + encDataHex);
			FileOutputStream fo = new FileOutputStream("/tmp/test.p7e");
			fo.write(encData);
			fo.flush();
			fo.close();

			InputStream in = new FileInputStream("/tmp/test.p7e");
			List rs = encrypt.getRecipientInfo(in);
			System.out.println("recipientCerts.size=" + rs.size());
			for (int i = 0; i < rs.size(); i++) {
				RecipientInfo rf = (RecipientInfo) rs.get(i);
				System.out.println(rf.getIssuerAsString() + "\t" + rf.getSerialNumber().toString(16));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tries the MCrypto private key against every recipient entry and returns the plaintext of the
	 * first that decrypts; a failing entry is skipped, and null is returned when none fits or the
	 * input is not valid EnvelopedData.
	 */
	public byte[] decrypt(InputStream in, MCrypto mcrypto) {
		try {
			CMSEnvelopedDataParser p = new CMSEnvelopedDataParser(in);
			RecipientInformationStore store = p.getRecipientInfos();
			Collection c = store.getRecipients();
			for (Iterator i = c.iterator(); i.hasNext();) {
				RecipientInformation recInfo = (RecipientInformation) i.next();
				try {
					CMSTypedStream recData = recInfo.getContentStream(mcrypto.getPrivateKey(), "BC");
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					InputStream stream = recData.getContentStream();
					byte[] buf = new byte[128];
					// Copies the decrypted stream into memory in 128-byte chunks until read
					// returns -1.
					while (true) {
						int count = stream.read(buf);
						if (count == -1) {
							break;
						}
						bo.write(buf, 0, count);
					}
					return bo.toByteArray();
				} catch (Exception e1) {
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Loads the keystore from file with password, which also unlocks each key entry, then tries
	 * every alias against every recipient and returns the first plaintext. Aliases whose getKey
	 * returns null or whose key does not fit are skipped by the inner catch. Unlike the MCrypto
	 * variant, a failure to load the keystore or parse the input is rethrown unchanged through
	 * sneakyThrow; null means no key fit.
	 */
	public byte[] decrypt(InputStream in, File file, String keyStoreAlg, char[] password) {
		try {
			KeyStore k = KeyStore.getInstance(keyStoreAlg);
			k.load(new FileInputStream(file), password);

			Enumeration e = k.aliases();

			CMSEnvelopedDataParser p = new CMSEnvelopedDataParser(in);
			RecipientInformationStore store = p.getRecipientInfos();
			while (e.hasMoreElements()) {
				String alias = (String) e.nextElement();
				PrivateKey pKey = (PrivateKey) k.getKey(alias, password);
				Collection c = store.getRecipients();
				for (Iterator i = c.iterator(); i.hasNext();) {
					RecipientInformation recInfo = (RecipientInformation) i.next();
					try {
						CMSTypedStream recData = recInfo.getContentStream(pKey, "BC");
						ByteArrayOutputStream bo = new ByteArrayOutputStream();
						InputStream stream = recData.getContentStream();
						byte[] buf = new byte[1024];
						while (true) {
							int count = stream.read(buf);
							if (count == -1) {
								break;
							}
							bo.write(buf, 0, count);
						}
						return bo.toByteArray();
					} catch (Exception e1) {
					}
				}
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
		return null;
	}

	/**
	 * Generates a fresh Triple-DES CBC content key, wraps it for each certificate's public key as
	 * a key-transport recipient, and returns the result of msg.getEncoded().
	 */
	public byte[] encrypt(byte[] raw, X509Certificate[] certs) throws CMSException, IOException, NoSuchAlgorithmException,
			NoSuchProviderException {
		String cipherAlgOID = CMSEnvelopedDataGenerator.DES_EDE3_CBC;
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		for (int i = 0; i < certs.length; i++) {
			X509Certificate cert = certs[i];
			generator.addKeyTransRecipient(cert);
		}
		CMSProcessableByteArray data = new CMSProcessableByteArray(raw);

		CMSEnvelopedData msg = generator.generate(data, cipherAlgOID, "BC");
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bo.write(msg.getEncoded());
		bo.flush();
		byte[] r = bo.toByteArray();
		bo.close();
		return r;
	}

	/**
	 * Like encrypt, but writes the DER encoding of the ContentInfo.
	 */
	public byte[] encrypt2(byte[] raw, X509Certificate[] certs) throws CMSException, IOException, NoSuchAlgorithmException,
			NoSuchProviderException {
		String cipherAlgOID = CMSEnvelopedDataGenerator.DES_EDE3_CBC;
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		for (int i = 0; i < certs.length; i++) {
			X509Certificate cert = certs[i];
			generator.addKeyTransRecipient(cert);
		}
		CMSProcessableByteArray data = new CMSProcessableByteArray(raw);

		CMSEnvelopedData msg = generator.generate(data, cipherAlgOID, "BC");
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// Serializes the ContentInfo wrapper in DER form instead of calling getEncoded on the
		// message.
		bo.write(msg.getContentInfo().getDEREncoded());
		bo.flush();
		byte[] r = bo.toByteArray();
		bo.close();
		return r;
	}

	/**
	 * Lists each recipient's serial number and issuer bytes as RecipientInfo objects without
	 * decrypting anything; returns null, not an empty list, if the input cannot be parsed.
	 */
	public List getRecipientInfo(InputStream in) {
		try {
			CMSEnvelopedDataParser p = new CMSEnvelopedDataParser(in);
			RecipientInformationStore store = p.getRecipientInfos();
			Collection c = store.getRecipients();
			List l = new ArrayList();
			for (Iterator i = c.iterator(); i.hasNext();) {
				RecipientInformation recInfo = (RecipientInformation) i.next();
				RecipientInfo recipientInfo = new RecipientInfo(recInfo.getRID().getSerialNumber(), recInfo.getRID().getIssuerAsBytes());
				l.add(recipientInfo);
			}
			return l;
		} catch (Exception e) {
		}
		return null;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at the call site and the cast is erased, so the
		// checked exception is thrown as is; the RuntimeException return type only lets callers
		// write throw sneakyThrow(e), since the method never returns.
		throw (T) thrown;
	}
}
