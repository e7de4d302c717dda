/*
 * Keeps the reader window's brightness and night mode in step with the property bar and saved
 * preferences. Activity creation reads the saved link-to-system flag, night mode and brightness;
 * each resume pushes them into property bar properties 2, 3 and 1, applies them to the window, and
 * registers three property listeners plus a read-state listener, while pause removes the property
 * listeners. Manual brightness is a level from 1 to 255 turned into the window's 0 to 1
 * screenBrightness, and linking to the system sets -1 instead. The level is saved under
 * "readerbrightness"/"value" after a manual apply, when a slider change finishes and when the read
 * state leaves 4.
 */
package com.ralderia.read.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.ActivityLifecycleListener;
import com.ralderia.read.ReadStateListener;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.propertybar.PropertyBar;

public class BrightnessModule implements AppModule {

    private AppCore                     app;
    /**
     * True when nothing has been saved, so the window follows the system until the user unlinks
     * it.
     */
    private boolean                     linkToSystem;
    /**
     * 0 means day mode; nightListener stores 1 for night.
     */
    private int                         nightMode           = 0;
    private PropertyBar                 propertyBar;
    /**
     * Manual level, kept between 1 and 255 whenever it is saved.
     */
    private int                         brightness;

    @Override
    public boolean loadModule() {
        app = AppCore.getInstance();

        app.getReadModule().registerActivityListener(activityLifecycle);
        return true;
    }

    @Override
    public boolean unloadModule() {
        app.getReadModule().unregisterActivityListener(activityLifecycle);
        return true;
    }

    /* ------------------ load data/md/settings ---------------------------------------------- */

    private void restoreSettings() {
        // Runs once on activity creation; only night mode is re-read on later resumes.
        linkToSystem = app.getPreferences().getBoolean("brightness", "linktosystem", true);
        nightMode = app.getSettings().getNightMode();
        brightness = readSavedBrightness();
    }

    private void loadNightMode() {
        nightMode = app.getSettings().getNightMode();
    }

    private void syncPropertyBar() {
        // The bar is fetched here, so registerListeners does nothing until the first resume has
        // run this.
        propertyBar = app.getReadModule().getHost().getPropertyBar();
        // property 2: day mode checked, 3: link to system, 1: brightness value
        if (nightMode == 0) {
            propertyBar.setProperty(2, true);
        } else {
            propertyBar.setProperty(2, false);
        }
        propertyBar.setProperty(3, linkToSystem);
        propertyBar.setProperty(1, brightness);
    }

    /* ------------------ apply ---------------------------------------------- */

    private void applyPreferences() {
        // apply night mode
        app.getSettings().setNightMode(nightMode);
        // apply brightness
        if (linkToSystem) {
            applySystemBrightness();
        } else {
            applyManualBrightness();
        }
    }

    /* ------------------ listeners ---------------------------------------------- */

    private void registerListeners() {
        // Null before the first syncPropertyBar, in which case nothing is registered or removed.
        if (propertyBar != null) {
            propertyBar.addPropertyChangeListener(nightListener);
            propertyBar.addPropertyChangeListener(systemLinkListener);
            propertyBar.addPropertyChangeListener(brightnessListener);
        }
    }

    private void unregisterListeners() {
        if (propertyBar != null) {
            propertyBar.removePropertyChangeListener(nightListener);
            propertyBar.removePropertyChangeListener(systemLinkListener);
            propertyBar.removePropertyChangeListener(brightnessListener);
        }
    }

    private int readSavedBrightness() {
        int saveBightness = 0;
        // A missing or non-positive saved value falls back to the system level, and anything still
        // outside 1 to 255 becomes 102. Example: saved 0 with the system at 200 in manual mode
        // gives 200; saved 300 gives 102.
        if (app.getPreferences().getInt("readerbrightness", "value", 0) <= 0)
            saveBightness = getSystemBrightness();
        else
            saveBightness = app.getPreferences().getInt("readerbrightness", "value", 0);
        if (saveBightness <= 0 || saveBightness > 255)
            saveBightness = 102;
        return saveBightness;
    }

    private int getSystemBrightness() {
        int systemBrightness = 0;
        // Automatic system mode gives no fixed level, so 102 is used; if the system level cannot
        // be read, 3 is used.
        if (isAutoBrightnessMode()) {
            systemBrightness = 102;
        } else {
            try {
                systemBrightness = Settings.System.getInt(app.getAppContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                systemBrightness = 3;
            }
        }
        return systemBrightness;
    }

    /**
     * Changing the attributes object alone has no effect; setAttributes must be called to apply
     * it.
     */
    private void applySystemBrightness() {
        WindowManager.LayoutParams lp1 = app.getReadModule().getHost().getActivity().getWindow().getAttributes();
        // a negative value lets the window follow the system brightness
        lp1.screenBrightness = -1.0f;
        app.getReadModule().getHost().getActivity().getWindow().setAttributes(lp1);
    }

    private void applyManualBrightness() {
        int tmpvalue = 102;
        // An out-of-range level is replaced by the system level, and that value is kept as the new
        // brightness.
        if (brightness <= 0 || brightness > 255) {
            tmpvalue = getSystemBrightness();
            brightness = tmpvalue;
        } else
            tmpvalue = brightness;

        WindowManager.LayoutParams lp = app.getReadModule().getHost().getActivity().getWindow().getAttributes();
        // Levels below 3 are floored at 0.01. Example: 2 gives 0.01, while 128 gives 128/255 ≈
        // 0.502.
        if (tmpvalue < 3)
            lp.screenBrightness = 0.01f;
        else
            lp.screenBrightness = tmpvalue / 255f;
        app.getReadModule().getHost().getActivity().getWindow().setAttributes(lp);
        // Clamped after applying so the saved value is always between 1 and 255, even if the
        // system level was 0 or above 255.
        if (brightness < 1)
            brightness = 1;
        if (brightness > 255)
            brightness = 255;
        app.getPreferences().setInt("readerbrightness", "value", brightness);
    }

    private boolean isAutoBrightnessMode() {
        boolean isAutoBrightnessMode = false;
        int brightnessMode = 0;
        ContentResolver cResolver = app.getAppContext().getContentResolver();
        try {
            // A missing setting leaves the result false, so it is treated as manual brightness.
            brightnessMode = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                isAutoBrightnessMode = true;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return isAutoBrightnessMode;
    }

    PropertyBar.PropertyChangeListener           nightListener       = new PropertyBar.PropertyChangeListener() {

        @Override
        public int getSupportedProperty() {
            return 2;
        }

        @Override
        public void onValueChanged(int propertyID, Object arg) {
            if (propertyID == 2) {
                // Checked means day mode (0), unchecked means night (1, with a statistics event);
                // the setting is written at once rather than on resume.
                boolean checked = (Boolean) arg;
                if (checked) {
                    nightMode = 0;
                } else {
                    nightMode = 1;
                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "VIEWMODE_NIGHTMODE");
                }
                app.getSettings().setNightMode(nightMode);
            }
        }

        @Override
        public void onValueChangeFinished() {
        }
    };

    PropertyBar.PropertyChangeListener           systemLinkListener  = new PropertyBar.PropertyChangeListener() {

        @Override
        public int getSupportedProperty() {
            return 3;
        }

        @Override
        public void onValueChanged(int propertyID, Object arg) {
            if (propertyID == 3) {
                boolean isLink = (Boolean) arg;
                // The flag is saved immediately, then the matching brightness path is applied, so
                // unlinking restores the saved manual level.
                linkToSystem = isLink;
                app.getPreferences().setBoolean("brightness", "linktosystem", isLink);
                if (isLink) {
                    applySystemBrightness();
                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "VIEWMODE_AUTOBRIGHTNESS");
                } else
                    applyManualBrightness();
            }
        }

        @Override
        public void onValueChangeFinished() {
        }
    };

    PropertyBar.PropertyChangeListener           brightnessListener  = new PropertyBar.PropertyChangeListener() {
        @Override
        public int getSupportedProperty() {
            return 1;
        }

        @Override
        public void onValueChanged(int propertyID, Object arg) {
            if (propertyID == 1) {
                int value = (Integer) arg;
                // The value is stored even while linked but not applied; in manual mode values of
                // 1 or less become 1, e.g. 0 becomes 1 and is then floored to 0.01 on the window.
                brightness = value;
                if (linkToSystem)
                    return;
                if (brightness <= 1)
                    brightness = 1;
                applyManualBrightness();
            }
        }

        @Override
        public void onValueChangeFinished() {
            // Saving waits until the drag ends, with the value clamped to 1 to 255.
            if (brightness < 1)
                brightness = 1;
            if (brightness > 255)
                brightness = 255;
            app.getPreferences().setInt("readerbrightness", "value", brightness);
        }
    };

    ReadStateListener                            readListener        = new ReadStateListener() {
        @Override
        public void onStateChanged(int oldState, int newState) {
            // save the brightness when leaving state 4
            if (newState != oldState && oldState == 4) {
                if (brightness < 1)
                    brightness = 1;
                if (brightness > 255)
                    brightness = 255;
                app.getPreferences().setInt("readerbrightness", "value", brightness);
            }
        }
    };

    private ActivityLifecycleListener            activityLifecycle   = new ActivityLifecycleAdapter() {

        @Override
        public void onActivityCreate(Activity arg0, Bundle arg1) {
            restoreSettings();
        }

        @Override
        public void onActivityResume(Activity arg0) {
            loadNightMode();
            syncPropertyBar();
            applyPreferences();
            registerListeners();
            // Added on every resume and removed in onActivityStart.
            app.getReadModule().registerPageListener(readListener);
        }

        @Override
        public void onActivityStart(Activity arg0) {
            // Start comes before resume, so the listener is removed here and added again moments
            // later.
            app.getReadModule().unregisterPageListener(readListener);
        }

        @Override
        public void onActivityPause(Activity arg0) {
            // Pairs with registerListeners in resume, so the property bar holds these listeners
            // only while the activity is resumed.
            unregisterListeners();
        }
    };

    @Override
    public String getName() {
        return "Brightness";
    }
}
