/*
 * Wraps a byte payload in a reversible layout: Base64 of the data, preceded by the fixed header
 * and a two-byte big-endian length whose bits are inverted, with the whole array then reversed.
 * decode undoes these steps in the opposite order.
 */
package com.melvevel.security.helper.cms;

import org.bouncycastle.util.encoders.Base64;

public class MelvevelSignature {

	/**
	 * ShortSignedData reads this length when it sizes the payload.
	 */
	static byte[] header = new byte[] {0x30,0x01,0x02,0x03,0x04,0x05};
	
	private short length = 0;
	private byte[] data;
	
	MelvevelSignature() {}
	
	public MelvevelSignature(byte[] data) {
		this.data = data;
		this.length = (short) data.length;
	}
	
	/**
	 * Reverses in place and returns the same array, so decode reorders the caller's encoded array.
	 */
	private static byte[] reverseBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        for (int i = 0, j = bytes.length - 1; j > i; i++, j--) {
            byte c = bytes[j];
            bytes[j] = bytes[i];
            bytes[i] = c;
        }
        return bytes;
    }

	public static short byteArrayToShort(byte[] data) {
		// Big-endian; masking the low byte stops sign extension. {0x01,0x2C} gives 300.
		return (short) (data[0] << 8 | data[1] & 0xFF);
	}	
	
	public static MelvevelSignature decode(byte[] encoded) {
		encoded = reverseBytes(encoded);
		// After the reversal the header comes first, the length sits at offsets 6 and 7, and the
		// Base64 text starts at 8.
		byte[] lengthArr = new byte[] {encoded[header.length], encoded[header.length+1]};
		// The length bytes are stored inverted
		lengthArr[0] = (byte) ~encoded[header.length];
		lengthArr[1] = (byte) ~encoded[header.length+1];
		
		short len = byteArrayToShort(lengthArr);
		byte[] dataArr = new byte[len];
		System.arraycopy(encoded, header.length+2, dataArr, 0, len);
		
		byte[] raw = Base64.decode(dataArr);
		MelvevelSignature newObj = new MelvevelSignature();
		newObj.length = (short) raw.length;
		newObj.data = raw;
		
		return newObj;	
	}
	
	public static byte[] shortToByteArray(short data) {
		return new byte[] {(byte) ((data & 0xff00) >> 8),(byte) (data & 0xff)};
	}
	
	public byte[] getData() {
		return this.data;
	}
	
	public byte[] getEncoded() {
		byte[] dataArr = Base64.encode(data);
		byte[] lengthArr = shortToByteArray((short) dataArr.length);
		
		// XOR with all ones inverts each byte, matching the ~ in decode. A length of 300 is stored
		// as 0xFE,0xD3.
		lengthArr[0] = (byte) (lengthArr[0] ^ 0xFFFFFFFF);
		lengthArr[1] = (byte) (lengthArr[1] ^ 0xFFFFFFFF);
		
		byte[] allData = new byte[dataArr.length+header.length+2];
		System.arraycopy(header, 0, allData, 0, header.length);
		System.arraycopy(lengthArr, 0, allData, 0+header.length, lengthArr.length);
		System.arraycopy(dataArr, 0, allData, 0+header.length+lengthArr.length, dataArr.length);
		
		return reverseBytes(allData);
	}	
	
}
