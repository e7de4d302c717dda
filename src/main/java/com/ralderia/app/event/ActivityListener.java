/*
 * Callbacks for activity events that AppEventHub hands to every registered listener; one false
 * from onPrepareOptionsMenu blocks the menu, and the first true from onKeyDown consumes the key.
 */
package com.ralderia.app.event;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

public interface ActivityListener {
    void onUserInteraction(Activity activity);

    void onKeyboardChange(boolean b, int i);

    boolean onPrepareOptionsMenu(Activity activity);

    void onLanguageChanged(Activity activity);

    boolean onKeyDown(Activity activity, int keyCode, KeyEvent event);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
