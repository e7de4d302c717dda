/*
 * No-op IntListener; an instance ignores every status value.
 */
package com.ralderia.app.event;

public class IntListenerAdapter implements IntListener {

    public IntListenerAdapter() {
    }

    @Override
    public void onIntValue(int status) {

    }
}
