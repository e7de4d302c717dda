/*
 * Wraps one boolean fixed at construction and readable through getEnabled.
 */
package com.ralderia.status;

public class Toggle {
    private boolean enabled;

    public Toggle(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
