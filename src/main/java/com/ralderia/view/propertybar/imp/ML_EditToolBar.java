/*
 * Gives the edit tools panel its title; its row area stays empty because buildItems is not
 * overridden.
 */
package com.ralderia.view.propertybar.imp;

import android.content.Context;

import com.readdle.PDFExpert5.R;

/**
 * The reader's popup of editing tools.
 */
public class ML_EditToolBar extends MLBar {
    public ML_EditToolBar(Context context) {
        super(context, R.string.ml_edit_title_view);
    }
}
