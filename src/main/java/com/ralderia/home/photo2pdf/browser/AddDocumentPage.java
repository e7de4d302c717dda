package com.ralderia.home.photo2pdf.browser;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.ralderia.home.photo2pdf.editpdf.PDFPage;
import com.readdle.PDFExpert5.R;

/**
 * A page showing a grey background bitmap that can never be reordered.
 */
public class AddDocumentPage extends PDFPage {
    /**
     * The placeholder bitmap is decoded once, when the page is constructed.
     */
    public AddDocumentPage(Resources res) {
        super();
        setBitmap(BitmapFactory.decodeResource(res, R.drawable._60000_photo2pdf_general_shape_grey_bg));
    }

    /**
     * Pages of this type stay where they are, whatever the target index.
     */
    @Override
    public boolean canReorder(int otherIndex) {
        return false;
    }
}
