/*
 * Runs the add-password and remove-password flows for the open document and reports each result.
 * An encrypt request goes from showPasswordDialog to the input dialog, then to encrypt, which
 * sends the engine event behind a spinner. Its callback updates the inherited session flags, and
 * finished then clears the modified flag and undo history, shows a toast and refreshes the
 * module's menu. A removal first needs upgradeToOwner to succeed, then runs removeSecurity from
 * PasswordSession and ends in the same finished step.
 */
package com.ralderia.security.standard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.util.ScreenUtil;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.readdle.PDFExpert5.R;

/**
 * The password protection dialogs of the password module: 11 sets an open password (and an
 * optional permissions password), 13 removes the password security. Encrypting is event 1 of the
 * "Standard" security handler with data 3 the open password, 4 the permissions password (the open
 * password when left empty) and 5 the permission bits.
 */
public class PasswordController extends PasswordSession {
    /**
     * Sent unchanged as data 5 of the encrypt event.
     */
    private static final int ALL_PERMISSIONS = -4;

    private final PasswordModule module;
    /**
     * Whichever of the encrypt or remove dialogs was shown last.
     */
    private Dialog dialog;
    /**
     * The spinner shown between dispatching an engine event and its callback.
     */
    private StandardProgressDialog progressDialog;

    public PasswordController(PasswordModule module) {
        this.module = module;
    }

    /**
     * Any mode other than 11 or 13 is ignored without feedback.
     */
    public void showPasswordDialog(int mode) {
        if (mode == 11) {
            showEncryptDialog();
        } else if (mode == 13) {
            showRemoveDialog();
        }
    }

    /**
     * Also closes the password dialog kept by PasswordSession, so one call closes every dialog
     * this controller can have open.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.dismiss();
        }
        dialog = null;
    }

    /**
     * After this call, isOwnerPasswordMode returns true, because the document is now encrypted and
     * not closed.
     */
    public void handleEncryptedDocOpened() {
        setDocumentClosed(false);
        setDocumentEncrypted(true);
    }

    private void showEncryptDialog() {
        final Activity activity = reader().getHost().getActivity();
        final EditText userEdit = passwordField(activity, R.string.rv_doc_encrpty_standard_user_hint);
        final EditText ownerEdit = passwordField(activity, R.string.rv_doc_encrpty_standard_owner_hint);
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(userEdit);
        fields.addView(ownerEdit);
        final AlertDialog d = new AlertDialog.Builder(activity)
                .setTitle(R.string.rv_doc_encrpty_standard)
                .setView(fields)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog = d;
        // The positive button exists only once the dialog is shown. Its listener is replaced
        // afterwards so that a rejected input keeps the dialog open, which the builder's default
        // listener would not do.
        d.show();
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userPassword = userEdit.getText().toString();
                // An empty open password is refused with a toast, and the user can keep typing.
                if (userPassword.length() == 0) {
                    Toast.makeText(activity, R.string.rv_doc_encrpty_standard_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                String ownerPassword = ownerEdit.getText().toString();
                d.dismiss();
                // For example, an open password "abc" with an empty permissions field sends "abc"
                // as both passwords.
                encrypt(userPassword, ownerPassword.length() == 0 ? userPassword : ownerPassword);
            }
        });
    }

    private EditText passwordField(Activity activity, int hintResId) {
        EditText edit = new EditText(activity);
        edit.setHint(hintResId);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return edit;
    }

    private void encrypt(String userPassword, String ownerPassword) {
        DM_Event event = new DM_Event(1) {
            @Override
            public boolean isModifySecurity() {
                return true;
            }
        };
        event.mDatas.setValue(1, false);
        event.mDatas.setValue(3, userPassword);
        event.mDatas.setValue(4, ownerPassword);
        event.mDatas.setValue(5, ALL_PERMISSIONS);
        // The spinner goes up before dispatch, and the callback takes it down before anything
        // else.
        showProgress();
        reader().getToolManager().dispatchEvent(3, "Standard", event, reader().getReaderView().getDocument(), new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean success, int errCode, DM_Page page) {
                dismissProgress();
                if (success) {
                    // This user has just chosen the owner password, so owner permission is granted
                    // without a further check.
                    handleEncryptedDocOpened();
                    setPasswordResult(true);
                }
                // Reached on failure too, where it shows the failure text instead.
                finished(success, R.string.rv_doc_encrpty_standard_success);
            }
        });
    }

    private void showRemoveDialog() {
        Activity activity = reader().getHost().getActivity();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.rv_doc_encrpty_standard_remove)
                .setMessage(R.string.rv_doc_encrpty_standard_removepassword_confirm)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // the owner password is asked for first unless it is known
                        reader().getReaderView().getDocument().upgradeToOwner(new TaggedResultListener<Void, Void, Void>() {
                            @Override
                            public void onResult(boolean success, Void p1, Void p2, Void p3) {
                                // If the owner password cannot be obtained, nothing further
                                // happens and no message is shown.
                                if (success) {
                                    remove();
                                }
                            }

                            @Override
                            public void setTag(long tag) {
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Shows the spinner, then has PasswordSession remove the security. That call clears the
     * encrypted flag on success before this listener runs.
     */
    private void remove() {
        showProgress();
        removeSecurity(new TaggedResultListener<Void, Void, Void>() {
            @Override
            public void onResult(boolean success, Void p1, Void p2, Void p3) {
                dismissProgress();
                finished(success, R.string.rv_doc_encrpty_standard_removed);
            }

            @Override
            public void setTag(long tag) {
            }
        });
    }

    /**
     * Completes both flows. On success the security change leaves the document unmodified and
     * without undo history. A null document skips that step, but the toast and the menu refresh
     * happen in every case.
     */
    private void finished(boolean success, int doneResId) {
        Activity activity = reader().getHost().getActivity();
        DM_Document doc = reader().getReaderView().getDocument();
        if (success && doc != null) {
            doc.setModified(false);
            doc.clearUndoRedo();
        }
        Toast.makeText(activity, success ? doneResId : R.string.rv_doc_encrpty_standard_failed, Toast.LENGTH_SHORT).show();
        module.refreshMenuItems();
    }

    private void showProgress() {
        // Each call builds a new spinner using the dialog theme from ScreenUtil.
        progressDialog = new StandardProgressDialog(reader().getHost().getActivity(), ScreenUtil.getDialogTheme());
        progressDialog.show();
    }

    /**
     * Does nothing when no spinner is showing, so a second call is harmless.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}
