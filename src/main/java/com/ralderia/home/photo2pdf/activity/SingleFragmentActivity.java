/*
 * Builds a bare FrameLayout as the content view and adds the subclass's fragment to it once;
 * subclasses supply only createFragment.
 */
package com.ralderia.home.photo2pdf.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.readdle.PDFExpert5.R;

/**
 * An activity that shows one fragment, made by createFragment, filling the window.
 */
public abstract class SingleFragmentActivity extends Activity {

    protected abstract Fragment createFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // A fixed id lets the FragmentManager find the container again when the activity is
        // recreated.
        container.setId(R.id.photo2pdf_fragment_container);
        setContentView(container);

        FragmentManager fm = getFragmentManager();
        // After recreation the FragmentManager has already restored the fragment into this
        // container, so adding another would stack a duplicate.
        if (fm.findFragmentById(R.id.photo2pdf_fragment_container) == null) {
            fm.beginTransaction().add(R.id.photo2pdf_fragment_container, createFragment()).commit();
        }
    }
}
