/*
 * ActionCallback whose invoke does nothing and keeps no state.
 */
package com.ralderia.app.event;

public class NoopActionCallback implements ActionCallback {

    @Override
    public void invoke() {

    }
}
