/*
 * Runs a single-fragment screen for EditPDFFragment, which createFragment supplies. Once
 * setFragment has been called, back calls the fragment's stopEditMode in place of the default back
 * handling.
 */
package com.ralderia.home.photo2pdf.activity;

import android.app.Fragment;
import android.os.Bundle;

import com.ralderia.home.photo2pdf.fragment.EditPDFFragment;

/**
 * The page grid of a scanned document; back is handled by the fragment.
 */
public class EditPDFActivity extends SingleFragmentActivity {

    private EditPDFFragment mFragment;

    @Override
    protected Fragment createFragment() {
        return new EditPDFFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The platform accepts window feature requests only before content is added, which is why
        // this call comes ahead of super.onCreate.
        this.requestWindowFeature(1);
        super.onCreate(savedInstanceState);
    }

    public void setFragment(EditPDFFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onBackPressed() {
        // Until setFragment has been called, back falls through to the default and leaves the
        // screen.
        if (mFragment != null) {
            mFragment.stopEditMode();
        } else {
            super.onBackPressed();
        }
    }
}
