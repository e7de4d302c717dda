/*
 * Builds an alert dialog whose localized OK button reports back to the builder itself as its click
 * listener. onClick forwards only BUTTON_POSITIVE to positive(), which each concrete subclass
 * implements to act on the confirmation.
 */
package com.ralderia.home.photo2pdf.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.readdle.PDFExpert5.R;

public abstract class AlreadyExistsDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {

    public AlreadyExistsDialog(Context context, String name) {
        super(context);
        setPositiveButton(context.getResources().getString(R.string.fx_string_ok), this);
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            positive();
        }
        
    }
    
    protected abstract void positive();

}
