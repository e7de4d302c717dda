// Stand-in for the Microsoft RMS SDK: AES-128 in CBC mode, a fresh IV in front of each cipher text.
package com.microsoft.rightsmanagement.streams.crypto;

import com.microsoft.rightsmanagement.exceptions.internal.CryptoException;
import com.microsoft.rightsmanagement.streams.crypto.interfaces.ICryptoProvider;
import com.microsoft.rightsmanagement.streams.crypto.interfaces.ICryptoProviderFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoProviderFactory implements ICryptoProviderFactory {

    @Override
    public ICryptoProvider create(String cryptoProtocol) throws CryptoException {
        if (!"AES128_CBC".equals(cryptoProtocol)) {
            throw new CryptoException("Unsupported crypto protocol " + cryptoProtocol, null);
        }
        return new ICryptoProvider() {
            @Override
            public int getBlockSize() {
                return 16;
            }

            @Override
            public byte[] encrypt(byte[] key, byte[] plain) throws CryptoException {
                try {
                    byte[] iv = new byte[16];
                    new SecureRandom().nextBytes(iv);
                    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                    byte[] body = c.doFinal(plain);
                    byte[] out = new byte[iv.length + body.length];
                    System.arraycopy(iv, 0, out, 0, iv.length);
                    System.arraycopy(body, 0, out, iv.length, body.length);
                    return out;
                } catch (Exception e) {
                    throw new CryptoException("encrypt failed", e);
                }
            }

            @Override
            public byte[] decrypt(byte[] key, byte[] cipher) throws CryptoException {
                try {
                    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(cipher, 0, 16));
                    return c.doFinal(cipher, 16, cipher.length - 16);
                } catch (Exception e) {
                    throw new CryptoException("decrypt failed", e);
                }
            }
        };
    }
}
