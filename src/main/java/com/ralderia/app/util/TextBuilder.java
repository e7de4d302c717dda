/*
 * Builds a string through chained calls on one StringBuilder, skipping text that AppUtil.isEmpty
 * rejects; toString returns everything appended so far.
 */
package com.ralderia.app.util;

public class TextBuilder {
    StringBuilder buffer = new StringBuilder();

    public TextBuilder() {
    }

    public TextBuilder appendText(String text) {
        if (AppUtil.isEmpty(text)) {
            return this;
        }
        buffer.append(text);
        return this;
    }

    /**
     * Alias of appendText.
     */
    public TextBuilder append(String text) {
        return appendText(text);
    }

    public TextBuilder appendInt(int i) {
        buffer.append(i);
        return this;
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
