/*
 * A dialog fragment that asks the user to confirm either encrypting or decrypting, with the mode
 * fixed when it is created. newInstance stores the mode in the arguments, doCreate reads it back,
 * and doCreateDialog reads it again from saved state when restoring, then builds a CommonDialog
 * with the matching title and prompt. The confirm and cancel buttons both dismiss the dialog first
 * and then notify the EncryptCallback, if one was set through setListener. The listener is never
 * written to saved state, so a restored fragment has none until setListener is called again.
 */
package com.ralderia.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.ralderia.app.plat.FxDialogFragment;
import com.ralderia.app.util.AppUtil;
import com.readdle.PDFExpert5.R;

public class CryptDialogFragment extends FxDialogFragment {
    private static final String BUNDLE_KEY_ENCRYPT = "BUNDLE_KEY_ENCRYPT";
    private EncryptCallback listener;
    /**
     * True selects the encrypt title and prompt, false the decrypt ones, and it is passed back
     * unchanged to onConfirm.
     */
    private boolean encrypt;

    public void setListener(EncryptCallback listener) {
        this.listener = listener;
    }

    public static CryptDialogFragment newInstance(boolean encrypt) {
        CryptDialogFragment instance = new CryptDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_ENCRYPT, encrypt);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Handles platform cancels such as a back press; the cancel button dismisses instead of
     * cancelling, so it calls listener.onCancel itself.
     */
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        readArguments(getArguments());
    }

    @Override
    public Dialog doCreateDialog(Bundle savedInstanceState) {
        super.doCreateDialog(savedInstanceState);
        // Saved state was written by doSaveInstanceState and overrides the value doCreate took
        // from the arguments.
        if (savedInstanceState != null) {
            readArguments(savedInstanceState);
        }
        CommonDialog dialog = new CommonDialog(getActivity());
        // hidden edit view
        dialog.getEditText().setVisibility(View.GONE);
        // set tip message according the mode.
        if (encrypt) {
            dialog.getPromptView().setText(R.string.rv_encrypt_dialog_description);
            dialog.setTitle(R.string.rv_encrypt_dialog_title);
        } else {
            dialog.getPromptView().setText(R.string.rv_decrypt_dialog_description);
            dialog.setTitle(R.string.rv_decrypt_dialog_title);
        }
        // confirm button clicked.
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Drops rapid repeat taps so onConfirm fires once per real click.
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                // Dismissing with state loss allowed avoids an exception when the click lands
                // after the activity has saved its state.
                dismissAllowingStateLoss();

                if (listener != null) {
                    listener.onConfirm(encrypt);
                }
            }
        });
        // cancel button clicked.
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        return dialog.getDialog();
    }

    @Override
    public void doSaveInstanceState(Bundle outState) {
        super.doSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_KEY_ENCRYPT, encrypt);
    }

    /**
     * A missing key reads as false, so absent arguments select decrypt mode.
     */
    private void readArguments(Bundle bundle) {
        encrypt = bundle.getBoolean(BUNDLE_KEY_ENCRYPT);
    }

    public interface EncryptCallback {
        void onConfirm(boolean encrypt);

        void onCancel();
    }
}
