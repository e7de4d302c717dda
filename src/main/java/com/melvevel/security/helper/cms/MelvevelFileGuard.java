/*
 * Encrypts a whole stream for one certificate holder and reverses that with an MCrypto. A fresh
 * 192-bit AES key and a random 16-byte IV encrypt the input in 4096-byte chunks, and then the key
 * bytes followed by the IV are enveloped with EnvelopedData for the recipient certificate. The
 * output is the envelope, then the fixed delimiter, then the ciphertext. decrypt finds the first
 * delimiter with a KMP search, opens the envelope through MCrypto, splits off the IV as the last
 * 16 bytes and decrypts chunk by chunk. Every public method buffers the whole stream in memory,
 * and both directions read the same static settings, so these must match between writer and
 * reader.
 */
package com.melvevel.security.helper.cms;

import org.bouncycastle.cms.CMSException;
import org.apache.commons.codec.binary.Hex;
import org.apache.pdfbox.io.IOUtils;
import com.melvevel.mpki.MCrypto;
import com.melvevel.mpki.MCryptoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MelvevelFileGuard {
	
	private static String algorithm = "AES";
	/**
	 * Only key generation reads this; decrypt takes the key length as the envelope length minus
	 * ivLength, so a different size still decrypts.
	 */
	private static int keySize = 192;
	private static int ivLength = 16;
	private static int blockSize = 16;
	/**
	 * CTS output is as long as its input once that input is at least 16 bytes, so ciphertext
	 * chunks fall on the same 4096-byte boundaries and decryptChunks can re-split them with this
	 * same value.
	 */
	private static int chunkSize = 4096;
	/**
	 * The provider named on every Cipher and KeyGenerator call is "BC", so the Bouncy Castle
	 * provider must be registered for these lookups to succeed.
	 */
	private static String transformation = "AES/CTS/NoPadding";
	// Separates the enveloped key/IV from the encrypted payload
	private static final byte[] delimiter = "2512168325121683".getBytes();
	
	private SecretKey createKey(String algo) throws NoSuchAlgorithmException, NoSuchProviderException {
		// With keySize 192 the generated key encodes to 24 bytes.
		KeyGenerator skg = KeyGenerator.getInstance(algo, "BC");
		skg.init(keySize);
		return skg.generateKey();
	}
	
	private SecretKey toSecretKey(byte[] key, String algo) {
		return new SecretKeySpec(key, algo);
	}
	
	private byte[] generateIv() throws IOException, NoSuchAlgorithmException {
		// The IV length equals the AES block size that IvParameterSpec needs here.
		byte[] iv =  new byte[ivLength];
		new SecureRandom().nextBytes(iv);
		return iv;
	}
	
	/**
	 * Re-splits the ciphertext every chunkSize bytes and decrypts each piece with the same key and
	 * IV. For a 10000-byte plaintext the chunks are 4096, 4096 and 1808 bytes. If the last
	 * plaintext chunk was 5 bytes, its ciphertext is 16 bytes, and processCipher strips it back to
	 * 5.
	 */
	private byte[] decryptChunks(SecretKey Key, byte[] iv, byte[] data) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ByteArrayInputStream input = new ByteArrayInputStream(data);
		byte[] b = new byte[chunkSize];
        int length;
        while ((length = input.read(b)) != -1) {
        	// Copies exactly length bytes, so a short final read does not carry stale bytes left
        	// in b from the previous chunk.
        	ByteArrayOutputStream out = new ByteArrayOutputStream();
        	out.write(b, 0, length);
        	output.write(processCipher(Key, iv, out.toByteArray(), false));
        }
		return output.toByteArray();
	}
	
	/**
	 * A new Cipher is built on each call, so every chunk starts again from the same IV. Bytes are
	 * pushed one at a time through a CipherOutputStream, and the result is complete only once the
	 * stream is closed.
	 */
	private byte[] processCipher(SecretKey Key, byte[] iv, byte[] data, boolean encrypt) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance(transformation, "BC");
		if(encrypt) {
			// CTS needs at least one full block
			if(data.length < blockSize) {
				data = pad(data);
			}
			cipher.init(Cipher.ENCRYPT_MODE, Key, new IvParameterSpec(iv));
		}else {
			cipher.init(Cipher.DECRYPT_MODE, Key, new IvParameterSpec(iv));
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream in = new ByteArrayInputStream(data);
		CipherOutputStream out = new CipherOutputStream(baos, cipher);
		byte[] b = new byte[1];
        int length;
        while ((length = in.read(b)) != -1) {
            out.write(b, 0, length);
        }
        in.close();
        out.flush();
        // Closing the CipherOutputStream runs the cipher's final step; reading baos before this
        // would lose the last bytes of the chunk.
        out.close();
        byte[] result = baos.toByteArray();
        // Only a 16-byte result can come from a padded short chunk, so only those are checked for
        // padding.
        if(!encrypt && result.length == blockSize) {
        	result = unpad(result);
        }

		return result;
	}
	
	/**
	 * This is the KMP failure table: prefixTable[i] is the length of the longest proper prefix of
	 * needle that is also a suffix of needle[0..i]. For the needle ABAB it is [0,0,1,2].
	 */
	private int[] computePrefixTable(byte[] needle) {
	    int[] prefixTable = new int[needle.length];
	    int k = 0;
	    for (int i = 1; i < needle.length; i++) {
	        while(k > 0 && needle[k] != needle[i]){
	            k = prefixTable[k - 1];
	        }
	        if(needle[k] == needle[i]){
	            k++;
	        }
	        prefixTable[i] = k;
	    }
	    return prefixTable;
	}
	
	/**
	 * Mirrors decryptChunks: each chunkSize slice is encrypted on its own with the shared key and
	 * IV, and the results are concatenated in order.
	 */
	private byte[] encryptChunks(SecretKey Key, byte[] iv, byte[] data) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ByteArrayInputStream input = new ByteArrayInputStream(data);
		byte[] b = new byte[chunkSize];
        int length;
        while ((length = input.read(b)) != -1) {
        	ByteArrayOutputStream out = new ByteArrayOutputStream();
        	out.write(b, 0, length);
        	output.write(processCipher(Key, iv, out.toByteArray(), true));
        }
		return output.toByteArray();
	}
	
	private static byte[] pad(byte[] data) {
        // The fill value is the count of added bytes: 5 data bytes get 11 bytes of 0x0B. For the 1
        // to 15 byte inputs that reach here, it always lies between 1 and 15.
        byte value = (byte) (blockSize-data.length);
        byte[] pad = new byte[blockSize];
        for(int i=0; i<pad.length; i++) {
        	pad[i] = value;
        }
        System.arraycopy(data, 0, pad, 0, data.length);
        return pad;
	}

	private static byte[] unpad(byte[] data) {
        // Strips padding only when the last byte is between 1 and 15 and that many trailing bytes
        // all equal it. With 11 trailing 0x0B bytes, the first 5 bytes are returned; otherwise the
        // array comes back unchanged.
        if(data.length == blockSize && data[blockSize-1] >= 1 && data[blockSize-1] < blockSize) {
        	byte last = data[blockSize-1];
        	boolean check = true;
        	for(int i=blockSize-1; i>=data.length-last; i--) {
        		if(data[i] != last) {
        			check = false;
        			break;
        		}
        	}
        	if(check) {
        		byte[] unpadded = new byte[data.length-last];
                System.arraycopy(data, 0, unpadded, 0, unpadded.length);
                return unpadded;
        	}
        }
        return data;
	}
	
	public InputStream decrypt(InputStream data, MCrypto crypto) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		IOUtils.copy(data, output);
		byte[] dataArr = output.toByteArray();
		
		// The split happens at the first occurrence of the delimiter. If none is found, indexOf
		// returns -1 and the allocation below throws NegativeArraySizeException.
		int index = indexOf(dataArr, delimiter);
		byte[] anotherArr = new byte[index];
		System.arraycopy(dataArr, 0, anotherArr, 0, index);
		byte[] encryptedData = new byte[dataArr.length-index-delimiter.length];
		System.arraycopy(dataArr, index+delimiter.length, encryptedData, 0, encryptedData.length);
		
		// The opened envelope holds the raw key bytes followed by the IV, the layout written by
		// encrypt.
		byte[] env = new EnvelopedData().decrypt(new ByteArrayInputStream(anotherArr), crypto);
		
		// A 40-byte envelope gives a 24-byte key and a 16-byte IV.
		byte[] key = new byte[env.length-ivLength];
		byte[] iv = new byte[ivLength];
		System.arraycopy(env, 0, key, 0, env.length-ivLength);
		System.arraycopy(env, env.length-ivLength, iv, 0, ivLength);
		
		byte[] decryptedData = decryptChunks(toSecretKey(key, algorithm), iv, encryptedData);
		return new ByteArrayInputStream(decryptedData);
	}
	
	public InputStream encrypt(InputStream data, MCrypto crypto) throws CMSException, MCryptoException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, NoSuchPaddingException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		IOUtils.copy(data, output);
		
		// Parses the recipient certificate from the bytes that crypto exports, so the holder of
		// that same MCrypto can open the result.
		X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("X509").generateCertificate(new ByteArrayInputStream(crypto.exportCert()));
		SecretKey key = createKey(algorithm);
		
		byte[] iv = generateIv();
		byte[] encryptedData = encryptChunks(key, iv, output.toByteArray());
		
		EnvelopedData env = new EnvelopedData();
		// The envelope holds the key followed by the IV (24 + 16 = 40 bytes), which is the order
		// decrypt splits it in.
		byte[] keyAndIv = new byte[key.getEncoded().length+iv.length];
		System.arraycopy(key.getEncoded(), 0, keyAndIv, 0, key.getEncoded().length);
		System.arraycopy(iv, 0, keyAndIv, key.getEncoded().length, iv.length);
		
		byte[] envelopedKey = env.encrypt(keyAndIv, new X509Certificate[]{cert});
		
		// Layout: enveloped key/IV, delimiter, encrypted payload
		byte[] finalOut = new byte[encryptedData.length+envelopedKey.length+delimiter.length];
		System.arraycopy(envelopedKey, 0, finalOut, 0, envelopedKey.length);
		System.arraycopy(delimiter, 0, finalOut, envelopedKey.length, delimiter.length);
		System.arraycopy(encryptedData, 0, finalOut, envelopedKey.length+delimiter.length, encryptedData.length);
		return new ByteArrayInputStream(finalOut);
	}
	
	/**
	 * Produces the same layout as the MCrypto overload, so decrypt accepts the output of either.
	 */
	public InputStream encrypt(InputStream data, X509Certificate cert) throws CMSException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		IOUtils.copy(data, output);
		
		SecretKey key = createKey(algorithm);
		
		byte[] iv = generateIv();
		byte[] encryptedData = encryptChunks(key, iv, output.toByteArray());
		
		EnvelopedData env = new EnvelopedData();
		byte[] keyAndIv = new byte[key.getEncoded().length+iv.length];
		System.arraycopy(key.getEncoded(), 0, keyAndIv, 0, key.getEncoded().length);
		System.arraycopy(iv, 0, keyAndIv, key.getEncoded().length, iv.length);
		
		byte[] envelopedKey = env.encrypt(keyAndIv, new X509Certificate[]{cert});
		
		byte[] finalOut = new byte[encryptedData.length+envelopedKey.length+delimiter.length];
		System.arraycopy(envelopedKey, 0, finalOut, 0, envelopedKey.length);
		System.arraycopy(delimiter, 0, finalOut, envelopedKey.length, delimiter.length);
		System.arraycopy(encryptedData, 0, finalOut, envelopedKey.length+delimiter.length, encryptedData.length);	
		return new ByteArrayInputStream(finalOut);
	}
	
	/**
	 * Runs a KMP search and returns the start offset of the first match, or -1 when there is no
	 * match or haystack is empty. For haystack xxABAB and needle ABAB, k reaches 4 at i = 5, which
	 * returns 5 - 4 + 1 = 2.
	 */
	public int indexOf(byte[] haystack, byte[] needle) {
	    int[] prefixTable = computePrefixTable(needle);
	    int n = haystack.length;
	    if (n == 0)
	        return -1;
	    int k = 0;
	    for (int i = 0; i < n; i++) {
	        while(k > 0 && needle[k] != haystack[i]){
	            k = prefixTable[k - 1];
	        }
	        if(needle[k] == haystack[i]){
	            k++;
	        }
	        if(k == needle.length){
	            return i - needle.length + 1;
	        }
	    }
	    return -1;
	}


	/**
	 * Consumes the whole stream, so the caller cannot read data again afterwards.
	 */
	public boolean isEncrypt(InputStream data) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		IOUtils.copy(data, output);
		
		// Works on hex text. It is true only when splitting on the hex delimiter gives exactly two
		// pieces; String.split drops a trailing empty piece, so a delimiter with nothing after it
		// gives false.
		return (Hex.encodeHexString(output.toByteArray()).split(Hex.encodeHexString(delimiter)).length == 2);
	}	
	
}
