/*
 * Locks the reading activity to landscape or portrait, or leaves it to the user's orientation, and
 * keeps the choice in two places: the reader view state's gridSize and the "screen_lock"
 * preference. Opening a document reapplies the mode held in gridSize and writes it to the
 * preference. A settings change reapplies the mode read back from the preference. A pick in the
 * property bar popup applies a mode and stores it. gridSize is written only by
 * setScreenOrientation, so it tracks the last orientation that method actually requested.
 */
package com.ralderia.read.common;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.DocView.DocumentListener;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReaderCore;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.propertybar.PropertyBar;

public class ScreenLockModule implements AppModule {

    private ReaderCore reader;
    private AppCore app;
    private PropertyBar propertyBar;
    /**
     * Set true by restoreOrientation and applyOrientationMode for a landscape or portrait lock and
     * false for the user orientation; popup picks leave it unchanged.
     */
    private boolean locked;

    @Override
    public boolean loadModule() {
        app = AppCore.getInstance();
        reader = app.getReadModule();
        // Both listeners must be in place before a document opens, because the open event is what
        // first applies the orientation and hooks the property bar.
        app.getEventManager().registerDocListener(settingsListener);
        app.getReadModule().getReaderView().addDocumentListener(documentListener);
        return true;
    }

    @Override
    public boolean unloadModule() {
        // Undoes both registrations from loadModule; the property bar listener is removed
        // separately, on document close.
        app.getReadModule().getReaderView().removeDocumentListener(documentListener);
        AppCore.getInstance().getEventManager().unregisterDocListener(settingsListener);
        return true;
    }

    /**
     * Only with screen rotation enabled is the gridSize mode saved, so a later settings change
     * restores the same mode. For example, gridSize 2 is saved as 2 and requests landscape through
     * setScreenOrientation(0), which writes 2 back. A value outside 0..2 is saved but changes
     * nothing.
     */
    private void restoreOrientation() {
        if (app.getSettings().isScreenRotation()) {
            int defaultMode = reader.getReaderView().getViewState().gridSize;
            AppCore.getInstance().getPreferences().putInt(PreferenceSettings.prefName, "screen_lock", defaultMode);
            if (defaultMode == 0) {
                setScreenOrientation(2);
                locked = false;
            } else if (defaultMode == 2) {
                setScreenOrientation(0);
                locked = true;
            } else if (defaultMode == 1) {
                setScreenOrientation(1);
                locked = true;
            }
        } else {
            // With screen rotation disabled, the stored mode is ignored and the user orientation
            // is requested, which also resets gridSize to 0.
            setScreenOrientation(2);
            locked = false;
        }
    }

    /**
     * Same mapping as restoreOrientation, but the mode comes from the caller and nothing is
     * written to preferences.
     */
    private void applyOrientationMode(int defaultMode) {
        if (app.getSettings().isScreenRotation()) {
            if (defaultMode == 0) {
                setScreenOrientation(2);
                locked = false;
            } else if (defaultMode == 2) {
                setScreenOrientation(0);
                locked = true;
            } else if (defaultMode == 1) {
                setScreenOrientation(1);
                locked = true;
            }
        } else {
            setScreenOrientation(2);
            locked = false;
        }
    }

    /**
     * Must run before registerPropertyBarListener and unregisterPropertyBarListener, which use the
     * field directly.
     */
    private void initPropertyBar() {
        propertyBar = reader.getHost().getPropertyBar();
    }

    private DocumentListener documentListener = new DocumentListener() {
        @Override
        public void onDocumentOpened(DM_Document document) {
            // The orientation is restored first, then propertyBar is fetched before the listener
            // is added to it.
            restoreOrientation();
            initPropertyBar();
            registerPropertyBarListener();
        }

        @Override
        public void onDocumentClosed(DM_Document document) {
            unregisterPropertyBarListener();
        }
    };

    private DocListener settingsListener = new DocListenerAdapter() {
        @Override
        public void onDocModified(DM_Document doc) {}
        @Override
        public void onSettingsChanged(DocumentSettings settings) {
            // A missing preference reads as 0, which falls back to the user orientation.
            applyOrientationMode(AppCore.getInstance().getPreferences().getInt(PreferenceSettings.prefName, "screen_lock", 0));
        }
        @Override
        public void onPageRangeInserted(DM_Document doc, int pageFrom, int pageTo) {}
        @Override
        public void onPageRangeRemoved(DM_Document doc, int pageFrom, int pageTo) {}
    };

    private void registerPropertyBarListener() {
        propertyBar.addListener(screenLockListener);
    }

    private void unregisterPropertyBarListener() {
        propertyBar.removeListener(screenLockListener);
    }

    // orientation: 0 = landscape, 1 = portrait, 2 = user; defaultMode stores 2, 1 and 0 for them
    private void setScreenOrientation(int orientation) {
        // With no activity, nothing is requested and gridSize keeps its value.
        if (reader.getHost().getActivity() == null) return;
        switch (orientation) {
            case 0:
                // API levels up to Froyo (8) lack the SENSOR_ landscape and portrait constants,
                // which arrived in level 9, so the fixed-direction constants are used there.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                    reader.getHost().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    reader.getHost().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                reader.getReaderView().getViewState().gridSize = 2;
                break;
            case 1:
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                    reader.getHost().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    reader.getHost().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                reader.getReaderView().getViewState().gridSize = 1;
                break;
            case 2:
                reader.getHost().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                reader.getReaderView().getViewState().gridSize = 0;
                break;
            // Any other value leaves both orientation and gridSize as they were.
            default:
                break;
        }
    }

    /**
     * Returns the popup index. With rotation enabled, gridSize 2 gives 0, 1 gives 1, and anything
     * else gives 2. Otherwise it compares the activity's requested orientation with the constants
     * setScreenOrientation picks for this API level, so any orientation it did not request reports
     * 2.
     */
    private int getOrientationMode() {
        if (app.getSettings().isScreenRotation()) {
            int mode = app.getReadModule().getReaderView().getViewState().gridSize;
            if (mode == 2) {
                return 0;
            } else if (mode == 1) {
                return 1;
            }
            return 2;
        } else {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                if (reader.getHost().getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    return 0;
                } else if (reader.getHost().getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    return 1;
                }
                return 2;
            } else {
                if (reader.getHost().getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                    return 0;
                } else if (reader.getHost().getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                    return 1;
                }
                return 2;
            }
        }
    }

    PropertyBar.ItemListener screenLockListener = new PropertyBar.ItemListener() {

        @Override
        public int getPropertyType() {
            return 7;
        }

        @Override
        public void onClosed() {
        }

        @Override
        public void onPropertyClicked(int which, Object obj) {
            if (7 == which) {
                final OrientationPopup popup = new OrientationPopup(reader.getHost().getActivity());
                popup.setCheckedIndex(getOrientationMode());
                popup.setItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Picking the mode already in force returns early and leaves the popup
                        // open.
                        if (position == getOrientationMode()) {
                            return;
                        }
                        setScreenOrientation(position);
                        // The popup index is saved in gridSize numbering: position 0 saves 2,
                        // position 1 saves 1, and any other saves 0. This matches what
                        // setScreenOrientation just wrote to gridSize.
                        if (position == 0) {
                            AppCore.getInstance().getPreferences().putInt(PreferenceSettings.prefName, "screen_lock", 2);
                            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "VIEWMODE_SCREENLOCK_LANDSCAPE");
                        } else if (position == 1) {
                            AppCore.getInstance().getPreferences().putInt(PreferenceSettings.prefName, "screen_lock", 1);
                            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "VIEWMODE_SCREENLOCK_PROTRAIT");
                        } else {
                            AppCore.getInstance().getPreferences().putInt(PreferenceSettings.prefName, "screen_lock", 0);
                            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "VIEWMODE_SCREENLOCK_AUTOWITHSCREEN");
                        }
                        popup.dismiss();
                    }
                });
                popup.show();
                // Counted each time the popup opens, apart from the per-choice events.
                Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "VIEWMODE_SCREENLOCK");
            }
        }
    };

    @Override
    public String getName() {
        return "ScreenLock";
    }

}
