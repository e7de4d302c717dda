/*
 * Hosts the watermark editor as a fragment whose view comes from a WatermarkController built on
 * attach from the template and settings. Both must be set through setTemplate and setSettings
 * before attach; if either is missing, the fragment pops the back stack and builds no controller.
 * On attach it locks the activity to portrait and registers a key listener with the read module,
 * so Back opens the controller's save dialog. On detach it restores the earlier orientation,
 * removes the controller's view from its parent, drops all references, unregisters the listener
 * and resets the shared property bar.
 */
package com.ralderia.security.rms.watermark;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralderia.app.AppCore;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.plat.FxFragment;
import com.ralderia.security.rms.template.PolicyChangeListener;
import com.ralderia.security.rms.template.TemplatePickerDialog;
import com.ralderia.view.propertybar.PropertyBar;

public class WatermarkFragment extends FxFragment {
    /**
     * Built in doAttach only when template and settings are both set, and cleared in doDetach.
     */
    private WatermarkController watermarkPresenter;
    private WatermarkTemplate template;
    private PolicyChangeListener settings;
    /**
     * The orientation the activity requested before the portrait lock, put back in doDetach.
     */
    private int savedOrientation;

    private ActivityListener eventHandler = new DefaultActivityListener() {
        @Override
        public void onLanguageChanged(Activity activity) {

        }

        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            // Only the first Back event of a press is handled; key repeats while Back is held
            // return false.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                // Once the fragment is no longer added, Back is left to the activity.
                if (!WatermarkFragment.this.isAdded()) {
                    return false;
                }

                if (watermarkPresenter != null) {
                    watermarkPresenter.showSaveDialog();
                }
                // Back is consumed even with no controller, so while the fragment is added Back
                // alone never leaves it.
                return true;
            }
            return false;
        }

        @Override
        public boolean onPrepareOptionsMenu(Activity activity) {
            return true;
        }
    };

    @Override
    public void doAttach(Activity activity) {
        super.doAttach(activity);
        log("onAttach");
        // Without both setters called first, the fragment removes itself and none of the setup
        // below runs.
        if (template == null || settings == null) {
            getActivity().getSupportFragmentManager().popBackStack();
            return;
        }

        savedOrientation = activity.getRequestedOrientation();
        // Keep the screen in portrait while the watermark editor is shown
        if (Build.VERSION.SDK_INT <= 8) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Paired with the unregister in doDetach; the Back handling above only fires while
        // registered.
        AppCore.getInstance().getReadModule().registerActivityListener(eventHandler);
        watermarkPresenter = new WatermarkController(activity, template, settings);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return watermarkPresenter != null ? watermarkPresenter.getView() : null;
    }

    @Override
    public void doDetach() {
        super.doDetach();
        if (watermarkPresenter != null) {
            // Restored only when a controller exists, which is the case where doAttach changed the
            // orientation.
            getActivity().setRequestedOrientation(savedOrientation);
            if (watermarkPresenter.getView().getParent() != null && (watermarkPresenter.getView().getParent() instanceof ViewGroup)) {
                ((ViewGroup) watermarkPresenter.getView().getParent()).removeView(watermarkPresenter.getView());
            }
        }
        // Because template and settings are cleared, a reused instance must be given them again
        // before its next attach.
        watermarkPresenter = null;
        template = null;
        settings = null;

        AppCore.getInstance().getReadModule().unregisterActivityListener(eventHandler);
        AppCore.getInstance().getReadModule().getMainFrame().getPropertyBar().setProperties(0L);

        AppCore.getInstance().getReadModule().getMainFrame().getPropertyBar().setListener((PropertyBar.Listener) null);
        log("onDetach");
    }

    public void setTemplate(WatermarkTemplate t) {
        template = t;
    }

    public void setSettings(TemplatePickerDialog settings) {
        this.settings = settings;
    }

    private void log(Object o) {
        AppLog.info("---RMS_WatermarkFragment", o.toString());
    }
}
