/*
 * Implements ActivityEventListener with no behavior: each void callback has an empty body and the
 * two boolean ones, onKeyDown and onPrepareOptionsMenu, return false.
 */
package com.ralderia.app.event;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

public class DefaultActivityListener implements ActivityEventListener {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
    }

    @Override
    public void onUserInteraction(Activity activity) {
    }

    @Override
    public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration config) {
    }

    /**
     * Unlike the other callbacks, gets no Activity, only whether the keyboard shows and its
     * height.
     */
    @Override
    public void onKeyboardChange(boolean isShowing, int keyboardHeight) {
    }

    @Override
    public void onLanguageChanged(Activity activity) {

    }

    @Override
    public boolean onPrepareOptionsMenu(Activity activity) {
        return false;
    }

}
