// Stand-in for ADAL: its process-wide settings; keeps the values set.
package com.microsoft.aad.adal;

public enum AuthenticationSettings {
    INSTANCE;

    private boolean skipBroker;
    private byte[] secretKeyData;

    /**
     * Stored but never read here, unlike ADAL, where it keeps token requests from going through
     * the broker app.
     */
    public void setSkipBroker(boolean skipBroker) {
        this.skipBroker = skipBroker;
    }

    public byte[] getSecretKeyData() {
        return secretKeyData;
    }

    public void setSecretKey(byte[] rawKey) {
        secretKeyData = rawKey;
    }
}
