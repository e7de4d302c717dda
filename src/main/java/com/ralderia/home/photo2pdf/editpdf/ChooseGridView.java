/*
 * A plain GridView subclass with the two standard view constructors, so it can be created in code
 * or inflated from layout XML.
 */
package com.ralderia.home.photo2pdf.editpdf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The page grid of the edit mode, where pages are chosen (selected) by tapping them.
 */
public class ChooseGridView extends GridView {

    public ChooseGridView(Context context) {
        super(context);
    }

    public ChooseGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
