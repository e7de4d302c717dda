/*
 * Produces a QR payment string: the data text, as platform-default-charset bytes, goes to
 * ShortSignedData.shortSigSign with an MCrypto and the digest name. The returned bytes are
 * Base64-encoded and joined to the merchant URL by a comma. The digest name is SHA1 unless a
 * constructor argument sets it.
 */
package com.melvevel.qrpay;

import org.apache.commons.codec.binary.Base64;
import com.melvevel.mpki.MCrypto;
import com.melvevel.security.helper.cms.ShortSignedData;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class QRPay {
	protected String digestAlgorithm = "SHA1";

	public QRPay() {
		digestAlgorithm = "SHA1";
	}

	public QRPay(String algorithm) {
		digestAlgorithm = algorithm;
	}

	public String buildPayQRCode(MCrypto mcrypto, String data, String mccMerchantUrl) {
		ShortSignedData sign = new ShortSignedData();

		byte[] prefix = data.getBytes();
		byte[] signData = data.getBytes();

		// The same bytes are passed as both the prefix and the data to sign.
		byte[] payload = sign.shortSigSign(mcrypto, prefix, signData, digestAlgorithm);

		String s = new String(Base64.encodeBase64(payload)) + "," + mccMerchantUrl; 
		return s;
	}
	
	public int getAvailablePayloadSize(int keySizeInBits, String algorithm) throws IOException, NoSuchAlgorithmException {
		return ShortSignedData.getAvailablePayloadSize(keySizeInBits, algorithm);
	}
}
