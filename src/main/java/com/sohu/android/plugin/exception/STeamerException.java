/*
 * A plain RuntimeException subtype. PluginHostInitializer checks for this type to skip the crash
 * restart.
 */
package com.sohu.android.plugin.exception;

/**
 * Unchecked error of the plugin framework. The crash handler does not restart the app for it.
 */
public class STeamerException extends RuntimeException {

    public STeamerException(String message) {
        super(message);
    }

    public STeamerException(String message, Throwable cause) {
        super(message, cause);
    }
}
