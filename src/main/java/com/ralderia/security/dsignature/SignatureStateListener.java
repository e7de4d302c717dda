/*
 * Callback contract through which a listener is told whether signing should be enabled.
 */
package com.ralderia.security.dsignature;

/**
 * 监听签名状态
 */
public interface SignatureStateListener {
    void setSigningEnabled(boolean enabled);
}
