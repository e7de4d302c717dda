/*
 * Holds one public, mutable int that the constructor sets.
 */
package com.ralderia.status;

public class Setting {
    public int value;

    public Setting(int value) {
        this.value = value;
    }
}
