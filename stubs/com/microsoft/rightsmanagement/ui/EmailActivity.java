// Stand-in for the Microsoft RMS SDK: asks for the user's email address (a plain dialog).
package com.microsoft.rightsmanagement.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

public class EmailActivity {

    public static void show(int requestCode, Activity activity, final CompletionCallback<String> callback, String defaultEmail) {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if (defaultEmail != null) {
            input.setText(defaultEmail);
        }
        new AlertDialog.Builder(activity)
                .setTitle("Email address")
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String email = input.getText().toString().trim();
                        if (email.length() == 0) {
                            callback.onCancel();
                        } else {
                            callback.onSuccess(email);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onCancel();
                    }
                })
                .show();
    }

    /** The dialog answers directly; there is no activity result to take. */
    public static void onActivityResult(int resultCode, Intent data) {
    }
}
