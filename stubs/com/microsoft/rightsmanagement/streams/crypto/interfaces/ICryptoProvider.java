// Stand-in for the Microsoft RMS SDK: the content cipher of a crypto protocol.
package com.microsoft.rightsmanagement.streams.crypto.interfaces;

import com.microsoft.rightsmanagement.exceptions.internal.CryptoException;

public interface ICryptoProvider {
    int getBlockSize();

    byte[] encrypt(byte[] key, byte[] plain) throws CryptoException;

    byte[] decrypt(byte[] key, byte[] cipher) throws CryptoException;
}
