// Stand-in for the Microsoft RMS SDK: gives the cipher of a crypto protocol.
package com.microsoft.rightsmanagement.streams.crypto.interfaces;

import com.microsoft.rightsmanagement.exceptions.internal.CryptoException;

public interface ICryptoProviderFactory {
    ICryptoProvider create(String cryptoProtocol) throws CryptoException;
}
