/*
 * Tracks the open document's password state in three flags and sends the two "Standard" handler
 * requests the password flows rely on. ownerPermission and documentClosed both start true, so a
 * fresh session reports full permission and not owner-password mode. setDocumentEncrypted(false)
 * restores owner permission. showPasswordDialog forwards the caller's callback to the check event,
 * and removeSecurity clears the encrypted flag before telling its listener.
 */
package com.ralderia.security.standard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.read.ReaderCore;
import com.readdle.PDFExpert5.R;

/**
 * Owner state of the open password-protected document, and its talks with the document engine
 * through the "Standard" security handler: event 2 removes the password security, event 3 checks a
 * password (data 0) and answers in data 1 whether it is the owner password.
 */
public class PasswordSession {
    /**
     * These have package access, so PasswordController.dismissDialog can close the password
     * dialog. passwordEdit is read each time OK is tapped.
     */
    Dialog passwordDialog;
    EditText passwordEdit;

    /**
     * Only setPasswordResult can lower this. Clearing the encryption raises it again.
     */
    private boolean ownerPermission = true;
    private boolean documentEncrypted;
    private boolean documentClosed = true;

    protected ReaderCore reader() {
        return AppCore.getInstance().getReadModule();
    }

    public boolean hasOwnerPermission() {
        return ownerPermission;
    }

    /**
     * The open document is password protected, so changing its security needs the owner password.
     */
    public boolean isOwnerPasswordMode() {
        // For example, encrypted true and closed false give true, while a fresh session (encrypted
        // false, closed true) gives false.
        return documentEncrypted && !documentClosed;
    }

    /**
     * The engine's answer whether the password given is the owner password.
     */
    public void setPasswordResult(boolean isOwnerPassword) {
        ownerPermission = isOwnerPassword;
    }

    /**
     * Identical to setPasswordResult.
     */
    public void applyPasswordResult(boolean isOwnerPassword) {
        setPasswordResult(isOwnerPassword);
    }

    public void setDocumentEncrypted(boolean encrypted) {
        documentEncrypted = encrypted;
        if (!encrypted) {
            // Once a document has no password, owner permission comes back regardless of the last
            // password checked.
            ownerPermission = true;
        }
    }

    public void setDocumentClosed(boolean closed) {
        documentClosed = closed;
    }

    /**
     * Asks for the document password and has the engine check it; the callback gets the answer and
     * dismisses the dialog when the password will do. Cancelling tells the listener false.
     */
    public void showPasswordDialog(final DM_Event.EventCallback callback, final TaggedResultListener<Void, Void, Void> listener) {
        Activity activity = reader().getHost().getActivity();
        passwordEdit = new EditText(activity);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.rv_doc_encrpty_standard_owner_title)
                .setView(passwordEdit)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Cancel tells the listener false. The builder's default behaviour then
                        // closes the dialog.
                        listener.onResult(false, null, null, null);
                    }
                })
                .create();
        passwordDialog = dialog;
        dialog.show();
        // The dialog stays open until the callback finds the password right.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DM_Event event = new DM_Event(3);
                // The text is read when the button is tapped, so each retry sends what is typed at
                // that moment.
                event.mDatas.setValue(0, passwordEdit.getText().toString());
                reader().getToolManager().dispatchEvent(3, "Standard", event, reader().getReaderView().getDocument(), callback);
            }
        });
    }

    /**
     * Removes the password security of the open document.
     */
    public void removeSecurity(final TaggedResultListener<Void, Void, Void> listener) {
        DM_Event event = new DM_Event(2) {
            @Override
            public boolean isModifySecurity() {
                return true;
            }
        };
        reader().getToolManager().dispatchEvent(3, "Standard", event, reader().getReaderView().getDocument(), new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean success, int errCode, DM_Page page) {
                if (success) {
                    // The flag changes only on success, but the listener hears the result either
                    // way.
                    setDocumentEncrypted(false);
                }
                listener.onResult(success, null, null, null);
            }
        });
    }
}
