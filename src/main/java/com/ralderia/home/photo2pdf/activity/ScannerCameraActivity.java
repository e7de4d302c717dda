/*
 * Hosts ScannerCameraFragment through SingleFragmentActivity, with the window flags set before the
 * fragment is added.
 */
package com.ralderia.home.photo2pdf.activity;

import android.app.Fragment;
import android.os.Bundle;

import com.ralderia.home.photo2pdf.fragment.ScannerCameraFragment;

/**
 * The scanner camera; the document session to add pages to comes as an intent extra.
 */
public class ScannerCameraActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new ScannerCameraFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window.FEATURE_NO_TITLE and WindowManager.LayoutParams.FLAG_FULLSCREEN, as for the crop view.
        this.requestWindowFeature(1);
        this.getWindow().addFlags(1024);
        // Both window requests must come before setContentView, which the base onCreate calls, so
        // super comes last.
        super.onCreate(savedInstanceState);
    }
}
