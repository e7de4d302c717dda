/*
 * Hosts FormatFragment full-window through SingleFragmentActivity.
 */
package com.ralderia.home.photo2pdf.activity;

import android.app.Fragment;
import android.os.Bundle;

import com.ralderia.home.photo2pdf.fragment.FormatFragment;

/**
 * The page format picker; the chosen format is returned as RESULT_FORMAT.
 */
public class FormatActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new FormatFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, and super.onCreate sets it, so
        // this call comes first.
        this.requestWindowFeature(1);
        super.onCreate(savedInstanceState);
    }
}
