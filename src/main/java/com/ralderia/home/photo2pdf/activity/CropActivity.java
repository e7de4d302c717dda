/*
 * Hosts a CropViewFragment as the activity's single fragment and keeps it in a field for later
 * access. The activity also sets up its window before the superclass creation step and fills the
 * options menu from the crop-view menu resource.
 */
package com.ralderia.home.photo2pdf.activity;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import com.ralderia.home.photo2pdf.fragment.CropViewFragment;
import com.readdle.PDFExpert5.R;

public class CropActivity extends SingleFragmentActivity {

    /**
     * Set each time createFragment runs, so it refers to the most recently created fragment.
     */
    CropViewFragment cropViewFragment;

    protected Fragment createFragment() {
        cropViewFragment = new CropViewFragment();
        return cropViewFragment;
    }

    public View onCreateView(View parent, String name, Context context, AttributeSet attrs){
        return super.onCreateView(parent, name , context, attrs);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature and flag are applied before super.onCreate because Android requires
        // window features to be requested before any content is added.
        this.requestWindowFeature(1);
        this.getWindow().addFlags(1024);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu._future_hm_zaltero_photo2pdf_menu_cropview, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

            // Drop the saved fragment state so fragments are not restored
            if (outState != null)
                outState.putParcelable("android:support:fragments", null);

            super.onSaveInstanceState(outState);
    }
}
