/*
 * Decides what a user may do with a document protected by standard password security, and runs the
 * owner-password check. The tag checks ask the shared PasswordSession first: with owner permission
 * most of them pass, and otherwise they look at particular bits of the tag. Several checks also
 * return false for a share-review file before anything else. handleEvent and the dialog callback
 * in checkOwnerPassword pass password results back into the session, and runTask starts that
 * check. canChangeSecurity reads the document's state to decide whether its security can be
 * changed.
 */
package com.ralderia.security.standard;

import android.graphics.Canvas;
import android.widget.Toast;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.doc.DocView;
import com.ralderia.doc.ViewTool;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.readdle.PDFExpert5.R;

public class StandardSecurityPolicy implements ViewTool {
    /**
     * Public arrays of string resource ids: noIds is empty, and removeIds holds one id found by
     * name, with the compiled R id as fallback.
     */
    public    int[] noIds   = null;
    public    int[] removeIds = null;

    private DocView document;
    private PasswordSession passwordSession;
    private AppCore app;

    public StandardSecurityPolicy(PasswordSession passwordSession)
    {
        this.passwordSession = passwordSession;
        this.app = AppCore.getInstance();
        // The view is taken from the read module only once, so AppCore's read module must already
        // exist when this policy is built.
        this.document = this.app.getReadModule().getDocView();

        noIds = new int[]{};
        //remove
        removeIds = new int[]
        {
            AppResource.getResourceId(AppResource.R2.string, "rv_doc_encrpty_standard_remove", R.string.rv_doc_encrpty_standard_remove),
        };
    }

    @Override
    public boolean canHandle(int eventType) {
        // A null session counts as permission granted here, but the other methods use
        // passwordSession without a null check, so they need a session.
        if(passwordSession != null)
            return passwordSession.hasOwnerPermission();
        else
            return true;
    }

    @Override
    public boolean isEnabledFor(int tag) {
        // Without owner permission, bit 0x800 decides: tag 0x900 gives true and tag 0x100 gives
        // false.
        if (passwordSession.hasOwnerPermission()) {
            return true;
        } else {
            if ((tag & 0x800) == 0)
                return false;
        }
        return true;
    }

    @Override
    public boolean isActiveFor(int tag) {
        // The share-review test comes before the permission test, so even an owner gets false for
        // a share-review file.
        if (this.document.getDocument().isShareReviewFile())
            return false;


        if (passwordSession.hasOwnerPermission())
            return true;
        else
            return ((tag & 0x400) != 0 || (tag & 8) != 0);
    }

    @Override
    public boolean isAllowed(int tag) {
        if (passwordSession.hasOwnerPermission()) {
            return true;
        } else {
            // Both bits are required: 0x1800 passes, while 0x1000 alone or 0x800 alone fails.
            if ((tag & 0x1000) == 0)
                return false;
            if((tag & 0x800) == 0)
                return false;
            return true;
        }
    }

    @Override
    public boolean isVisibleFor(int tag) {
        if (passwordSession.hasOwnerPermission()) {
            return true;
        } else {
            if ((tag & 0x10) == 0)
                return false;
            return true;
        }
    }

    @Override
    public boolean isSelectedFor(int tag) {
        if (passwordSession.hasOwnerPermission()) {
            return true;
        } else {
            if ((tag & 0x20) == 0)
                return false;
            return true;
        }
    }

    @Override
    public boolean isLockedFor(int tag) {
        if (this.document.getDocument().isShareReviewFile())
            return false;
       if (passwordSession.hasOwnerPermission())
       {
           return true;
       }
        // Bit 0x100 alone decides for a user without owner permission.
        if ((tag & 0x100) != 0)
            return true;
        return false;
    }

    @Override
    public boolean isPendingFor(int tag) {
        if (passwordSession.hasOwnerPermission()) {
            return true;
        } else {
            if ((tag & 0x200) == 0)
                return false;
            return true;
        }
    }

    @Override
    public boolean isSupportedFor(int tag) {
        if (this.document.getDocument().isShareReviewFile())
            return false;
        if (passwordSession.hasOwnerPermission())
            return true;
        else
            if ((tag & 8) != 0) {
                return true;
            }
        return false;
    }

    @Override
    public boolean isCheckedFor(int tag)
    {
        // isSelectedFor does no share-review test, so without this early return a tag with bit
        // 0x20 could still make this true for a share-review file.
        if (this.document.getDocument().isShareReviewFile())
            return false;
        // A true result from any one of the three checks is enough, so without owner permission
        // tag 0x20, 0x100 or 0x8 each gives true.
        if(isSelectedFor(tag))
            return true;
        if(isLockedFor(tag))
            return true;
        if (isSupportedFor(tag)) {
            return true;
        }
        return false;
    }

    @Override
    public int handleEvent(int eventType, AppParams input, AppParams output)
    {
        // parameter 1 carries the password check result
        Object isDocPassword = input.getValue(1);
        // Returns 0 when value 1 is present and recorded, and 1 otherwise; the value is cast
        // straight to Boolean.
        if (isDocPassword != null) {
            passwordSession.setPasswordResult((Boolean) isDocPassword);
            return 0;
        }
        return 1;
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public String getName() {
        return "Standard";
    }

    @Override
    public boolean isReady() {
        return true;
    }

    //check security state
    public boolean canChangeSecurity() {
        // Each guard returns false as soon as it fails, so a missing document is caught before any
        // other call on it.
        if (document.getDocument() == null)
            return false;
        if (document.getDocument().haveXfaForm())
            return false;
        // A non-owner can continue only if this policy is the document's current security handler.
        if (!document.getDocument().isOwner() && !this.equals(document.getDocument().getSecurityHandler()))
            return false;
        if (document.getDocument().isShareReviewFile())
            return false;

        // A document whose security type is 512 is rejected at this point.
        if (document.getDocument().getSecurityType() == 512) {
            // this security type cannot be changed here
            return false;
        }

        //if we cannot modify this file, it is changeable only when it can be saved as another file.
        if(!document.getDocument().canModifyFile())
            return document.getDocument().canSaveAsFile();
        //if we can modify, check signing status.
        return !document.getDocument().isSigned();
    }

    public boolean checkOwnerPassword(final TaggedResultListener<Void, Void, Void> listener) {
        // When owner permission is already held in owner-password mode, the listener is called at
        // once and true is returned. Otherwise false is returned right away, and the listener is
        // called later from the dialog callback, and only on success.
        if (passwordSession.hasOwnerPermission() && passwordSession.isOwnerPasswordMode()) {
            listener.onResult(true, null, null, null);
            return true;
        }

        passwordSession.showPasswordDialog(new DM_Event.EventCallback()
        {
            @Override
            public void onEvent(DM_Event event, boolean result, int errorCode, DM_Page page)
            {
                // A false result from the dialog leaves the dialog and the listener untouched.
                if (result)
                {
                    Object isDocPassword = event.mDatas.getValue(1);
                    if (isDocPassword != null) {
                        // In owner-password mode the result goes into the session and permission
                        // is checked again. In the other mode the Boolean value itself decides.
                        if ( passwordSession.isOwnerPasswordMode()) {
                            passwordSession.applyPasswordResult((Boolean) isDocPassword);
                            if (passwordSession.hasOwnerPermission())
                            {
                                passwordSession.passwordDialog.dismiss();
                                listener.onResult(true, null, null, null);
                            }
                            else
                            {
                                // On failure the field is cleared and a toast is shown, but the
                                // dialog stays open so the user can try again.
                                passwordSession.passwordEdit.setText("");
                                Toast.makeText(AppCore.getInstance().getReadModule().getFrame().getContext(),
                                        R.string.rv_doc_encrpty_standard_ownerpassword_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {
                            if ((Boolean) isDocPassword) {
                                passwordSession.passwordDialog.dismiss();
                                listener.onResult(true, null, null, null);
                            } else {
                                passwordSession.passwordEdit.setText("");
                                Toast.makeText(AppCore.getInstance().getReadModule().getFrame().getContext(),
                                        R.string.rv_doc_encrpty_standard_ownerpassword_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }, listener);
        return false;
    }

    @Override
    public void runTask(TaggedResultListener<Void, Void, Void> listener) {
        // The boolean that checkOwnerPassword returns is dropped, so callers learn of success only
        // through the listener.
        checkOwnerPassword(listener);
    }

    public void removeSecurity(TaggedResultListener<Void, Void, Void> listener) {
        // The work is handed to the session together with the caller's listener.
        passwordSession.removeSecurity(listener);
    }
}
