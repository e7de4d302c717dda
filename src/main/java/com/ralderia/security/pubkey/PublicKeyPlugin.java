/*
 * Adapts a PublicKeyManager to the ViewTool interface for certificate signing. Each is*For query
 * tests one bit of the mask, and the locked, active, supported and checked queries answer false
 * for a share-review document. handleEvent dispatches on a code: 0 checks credentials, 1 decrypts
 * a key from param into result, 2 queues markEncrypted, and any other code clears the chosen
 * certificate. canSign gates signing on permissions and document state, and startSigning and
 * cancelSigning drive the manager.
 */
package com.ralderia.security.pubkey;

import android.graphics.Canvas;
import android.os.Build;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppResource;
import com.ralderia.doc.ViewTool;
import com.ralderia.read.ReaderCore;
import com.readdle.PDFExpert5.R;

public class PublicKeyPlugin implements ViewTool {
    /**
     * Held for the plugin's lifetime, but every method looks the document up again through
     * getReaderView().getDocument(), so answers track whichever document is open at call time.
     */
    ReaderCore docReader = AppCore.getInstance().getReadModule();
    private int[] certMenuIds = {AppResource.getResourceId(AppResource.R2.string, "menu_more_item_cert", R.string.menu_more_item_cert)};
    private int[] menuIds = {AppResource.getResourceId(AppResource.R2.string, "menu_more_item_cert", R.string.menu_more_item_cert),
            AppResource.getResourceId(AppResource.R2.string, "menu_more_item_remove_encrytion", R.string.menu_more_item_remove_encrytion)};
    private PublicKeyManager pkiHandler;

    public void setPkiCallback(PublicKeyManager.EncryptionListener listener) {
        pkiHandler.setListener(listener);
    }

    public PublicKeyPlugin() {
        // Created here so pkiHandler is set before setPkiCallback or any event can reach it.
        pkiHandler = new PublicKeyManager(1);
    }

    @Override
    public boolean isLockedFor(int i) {
        return docReader.getReaderView().getDocument().isShareReviewFile() ? false : (i & 256) != 0;
    }

    @Override
    public boolean isActiveFor(int i) {
        return docReader.getReaderView().getDocument().isShareReviewFile() ? false : (i & 1024) != 0;
    }

    @Override
    public boolean isSupportedFor(int i) {
        return docReader.getReaderView().getDocument().isShareReviewFile() ? false : (i & 8) != 0;
    }

    @Override
    public boolean isCheckedFor(int i) {
        // Pending (32), locked (256) or supported (8) each make it checked: for i = 40 the pending
        // bit alone gives true, while for i = 4 all three fail and it gives false.
        return docReader.getReaderView().getDocument().isShareReviewFile() ? false : (isPendingFor(i) ? true : isLockedFor(i) ? true : isSupportedFor(i));
    }

    @Override
    public boolean isAllowed(int i) {
        return (i & 2048) != 0;
    }

    @Override
    public boolean isEnabledFor(int i) {
        return (i & 4) != 0;
    }

    @Override
    public boolean isVisibleFor(int i) {
        return (i & 16) != 0;
    }

    @Override
    public boolean isSelectedFor(int i) {
        return (i & 512) != 0;
    }

    @Override
    public boolean isPendingFor(int i) {
        return (i & 32) != 0;
    }

    @Override
    public String getName() {

        return "PublicKey";
    }

    @Override
    public boolean canHandle(int i) {

        return (i & 2) != 0;
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public int handleEvent(int where, AppParams param, AppParams result) {


        if (where == 0)
        {
            AppLog.debug("pkitrace", "-- open & choosepfx --");
            // On API level 8 or lower the event is refused with 1 and no credential check runs;
            // every other path returns 0.
            if (Build.VERSION.SDK_INT <= 8) {
                return 1;
            }
            pkiHandler.checkCredentials();
        } else if (where == 1)//decrypt
        {
            AppLog.debug("pkitrace", "-- pki back --");
            // Param slot 1 carries the encrypted key bytes; result slot 1 gets the decrypted data
            // and slot 2 the key id, after the manager is flagged encrypted so isPkiReady reports
            // true.
            pkiHandler.setEncrypted(true);
            byte[] encKey = (byte[]) param.getValue(1);
            result.setValue(1, pkiHandler.decryptData(encKey));
            AppLog.debug("pkitrace", "@@@decrypt prm: set to jni: " + pkiHandler.getKeyId());
            result.setValue(2, pkiHandler.getKeyId());
        } else if (where == 2) {
            // Posted rather than called, so markEncrypted runs later on the handler's thread,
            // after handleEvent has already returned 0.
            AppCore.getInstance().getThreadManager().getHandler().post(new Runnable() {
                public void run() {
                    PublicKeyPlugin.this.pkiHandler.markEncrypted();
                }

            });
        } else {
            AppLog.debug("pkitrace", "@@@decrypt error from JNI");
            // Any code other than 0, 1 or 2 is treated as a decrypt failure.
            pkiHandler.clearSelectedCert();
        }
        return 0;
    }

    @Override
    public void runTask(final TaggedResultListener<Void, Void, Void> result) {
    }

    public boolean canSign() {
        if (!AppCore.getInstance().getRDPermissions().isFeatureEnabled()) {
            return false;
        }
        if (docReader.getReaderView().getDocument() == null) {
            return false;
        }
        if (docReader.getReaderView().getDocument().haveXfaForm()) {
            return false;
        }
        if (docReader.getReaderView().getDocument().isShareReviewFile())
            return false;
        if (docReader.getReaderView().getDocument().getSecurityType() == 512)
            return false;
        // With a security handler and type 1, a non-owner may still sign if the document can
        // upgrade to owner; otherwise ownership is required.
        if (docReader.getReaderView().getDocument().getSecurityHandler() != null && docReader.getReaderView().getDocument().getSecurityType() == 1) {
            if (!docReader.getReaderView().getDocument().isOwner()
                    && !docReader.getReaderView().getDocument().canUpgradeToOwner())
                return false;
        } else if (
                !docReader.getReaderView().getDocument().isOwner())
            return false;
        // A read-only file that allows save-as returns true here, before the signed check below is
        // reached.
        if (!docReader.getReaderView().getDocument().canModifyFile()) {
            if (docReader.getReaderView().getDocument().canSaveAsFile())
                return true;
            return false;
        }
        //已经被签名
        return !docReader.getReaderView().getDocument().isSigned();
    }

    public void startSigning() {
        if (docReader.getReaderView().getDocument() != null) {
            docReader.getReaderView().getDocument().setCurrentAnnot(null, true);
        }
        // The reloading flag is set before encrypt runs; cancelSigning mirrors this with false
        // before removing encryption.
        pkiHandler.setReloading(true);
        pkiHandler.encrypt();
    }

    public void cancelSigning() {
        if (docReader.getReaderView().getDocument() != null) {
            docReader.getReaderView().getDocument().setCurrentAnnot(null, true);
        }
        pkiHandler.setReloading(false);
        pkiHandler.removeEncryption();
    }

    public void resetPki() {
        pkiHandler.reset();
    }

    public boolean isPkiReady() {
        return pkiHandler.isEncrypted();
    }
}
