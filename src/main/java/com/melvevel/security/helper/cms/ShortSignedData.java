/*
 * Builds an RSA-sized block shaped like PKCS#1 v1.5, in which the filler area before the
 * DigestInfo also carries an encoded MelvevelSignature, and has MCrypto sign it with recovery.
 * getAvailablePayloadSize tells how many raw payload bytes fit for a given key size and hash.
 */
package com.melvevel.security.helper.cms;

import org.bouncycastle.asn1.x509.DigestInfo;
import com.melvevel.mpki.MCrypto;
import com.melvevel.mpki.MCryptoException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;

import lombok.SneakyThrows;

public class ShortSignedData {
	
	private DigestInfo buildDigestInfo(byte[] digest, String hashType) throws NoSuchAlgorithmException {
		return new DigestInfo(SignedData.getAlgorithmIdentifier(hashType), digest); 
	}
	
	/**
	 * Subtracts the DigestInfo, the three fixed bytes (00 01 and the 00 separator), the 8-byte
	 * wrapper and 4 spare bytes, then converts Base64 length back to raw bytes. For 2048 bits with
	 * a 51-byte DigestInfo: (256-51-3-8-4)*3/4 = 142.
	 */
	public static int getAvailablePayloadSize(int keySize,String hashType) throws IOException, NoSuchAlgorithmException {
		int appendix = 3;
		int keyByte = keySize/8;
		int digestInfoLen = getDigestInfoLength(hashType);
		int header = MelvevelSignature.header.length + 2;
		return ((keyByte-digestInfoLen-appendix-(header)-4)*3)/4;
	}
	
	/**
	 * Measures the encoded length using an all-zero digest of the size for each name.
	 */
	public static int getDigestInfoLength(String hashType) throws IOException, NoSuchAlgorithmException {
		byte[] data = null;
		if(hashType.equals("SHA1")) {
			data = new byte[20];
		}else if(hashType.equals("SHA224")) {
			data = new byte[28];
		}else if(hashType.equals("SHA256")) {
			data = new byte[32];
		}else if(hashType.equals("SHA384")) {
			data = new byte[48];
		}else if(hashType.equals("SHA512")) {
			data = new byte[64];
		}else if(hashType.equals("MD5") || hashType.equals("RIPEMD128")) {
			data = new byte[16];
		}else if(hashType.equals("RIPEMD160")) {
			data = new byte[20];
		}else if(hashType.equals("RIPEMD256")) {
			data = new byte[32];
		}
		
		return new DigestInfo(SignedData.getAlgorithmIdentifier(hashType), data).getEncoded().length;
	}	
	
	/**
	 * Hashes message, takes the block size from the certificate's modulus, places the DigestInfo
	 * at the end and the encoded signed payload just before its 00 separator, and leaves 0xFF
	 * between that payload and the leading 00 01.
	 */
	@SneakyThrows
	public byte[] shortSigSign(MCrypto crypto, byte[] signed, byte[] message, String hashType) {
		try {
			MessageDigest md = MessageDigest.getInstance(hashType);
			byte[] digest = md.digest(message);
			int keySize = ((RSAPublicKey)crypto.getX509Certificate().getPublicKey()).getModulus().bitLength();
			
			byte[] digestInfo = buildDigestInfo(digest, hashType).getEncoded();
			
			// PKCS#1 v1.5 style block: 00 01 FF.. [signature] 00 DigestInfo
			byte[] toSign = new byte[keySize/8];
			for(int i=0; i<toSign.length; ++i) {
				toSign[i] = (byte) 0xFF;
			}
			toSign[0] = 0x0;
			toSign[1] = 0x1;
			toSign[toSign.length-digestInfo.length-1] = 0x0;
			System.arraycopy(digestInfo, 0, toSign, 0+(toSign.length-digestInfo.length), digestInfo.length);		
			
			byte[] signature = new MelvevelSignature(signed).getEncoded();
			// The payload must fit between 00 01 and the separator. A negative offset throws, and
			// the catch below wraps that exception.
			System.arraycopy(signature, 0, toSign, 0+(toSign.length-digestInfo.length-1-signature.length), signature.length);
			return crypto.signRecovery(toSign);
		}catch(Exception e) {
			throw new MCryptoException("Short Signature sign error, cause: " + e.getMessage(), e);
		}
	}
		
}
