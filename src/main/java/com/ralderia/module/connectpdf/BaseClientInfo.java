/*
 * Abstract base for client descriptions that serialize themselves to a JSON string.
 */
package com.ralderia.module.connectpdf;

public abstract class BaseClientInfo {
    public BaseClientInfo() {
    }

    public abstract String toJson();
}
