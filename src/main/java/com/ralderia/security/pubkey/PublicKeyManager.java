/*
 * Manages certificate-based encryption of the open document. encrypt loads recipient certificates,
 * builds one shared random content key, wraps it per recipient in an enveloped-data blob and posts
 * a security event to the reader's tool manager. removeEncryption posts the matching removal event
 * after a confirmation dialog. On the reading side, checkCredentials fills certs, blocking until
 * the loader answers, and decryptData then unwraps an envelope with a matching PFX certificate and
 * records the key id found in the unwrapped block. The fields encrypted, selectedCert, certs and
 * keyId carry state between these calls, and reset returns them to their starting values.
 */
package com.ralderia.security.pubkey;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.ScreenUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.BillingFacade;
import com.ralderia.iab.PurchaseCallback;
import com.ralderia.read.ReaderCore;
import com.ralderia.security.cert.impl.CertFile;
import com.ralderia.security.cert.impl.CertLoadTask;
import com.ralderia.security.cert.impl.CertLoader;
import com.ralderia.security.cert.impl.PkiCertVerifier;
import com.ralderia.security.cert.info.CertInfo;
import com.ralderia.security.standard.StandardProgressDialog;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.CryptDialogFragment;
import com.ralderia.view.selectfile.FileNameDialog;
import com.melvevel.mpki.MCrypto;
import com.melvevel.mpki.MCryptoException;
import com.melvevel.mpki.MCryptoPFXImpl;
import com.melvevel.security.helper.cms.Digester;
import com.melvevel.security.helper.cms.EnvelopedData;
import com.melvevel.security.helper.cms.RecipientInfo;
import com.readdle.PDFExpert5.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class PublicKeyManager {
    /**
     * Notified only from the success branches of a posted encryption or removal event; failures
     * never reach the listener.
     */
    public interface EncryptionListener {
        public void onEncrypted();
        public void onDecrypted();
    }

    private EncryptionListener listener;
    /**
     * Stays -1 until decryptData unwraps a key block, and reset puts it back to -1.
     */
    private int keyId = -1;
    /**
     * Resolved once, when the manager is built; all document, host and tool-manager access goes
     * through it.
     */
    ReaderCore readerCtrl = AppCore.getInstance().getReadModule();
    private PkiCertVerifier certProvider;
    private StandardProgressDialog progressDialog;
    /**
     * Set by markEncrypted, and cleared after a successful removal event and by reset.
     */
    private boolean encrypted;
    private int mode;
    /**
     * When true, a successful removal skips the toast, clearing selectedCert, dismissing the
     * progress dialog and setting the refresh flag; fetchCerts resets it to false.
     */
    private boolean reloading;

    /**
     * Candidate certificates for decryption, filled by fetchCerts and narrowed by decryptData;
     * null means none are available and makes decryptData return null.
     */
    private List<CertFile> certs;
    private CertLoader certLoader;
    /**
     * Set by encrypt through pickCert and by decryptData to the certificate that matched; an
     * unsigned selected certificate lets checkCredentials skip reloading.
     */
    private CertFile selectedCert;

    public PublicKeyManager(int mode) {
        this.mode = mode;
        encrypted = false;
        // Only mode 1 creates the verifier and the loader, so encrypt, fillEventData and
        // fetchCerts rely on the manager having been built with mode 1.
        if (this.mode == 1) {
            certProvider = new PkiCertVerifier();
            certProvider.init(4);
            certLoader = new CertLoader(certProvider);
        }

    }

    public void setListener(EncryptionListener listener) {
        this.listener = listener;
    }

    public int getKeyId() {
        return keyId;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setReloading(boolean reloading) {
        this.reloading = reloading;
    }

    //=================================================================================================
    //  加密
    //=================================================================================================
    public void encrypt() {
        // Loads certificates asynchronously; all further work runs in this callback, which casts
        // result to an ArrayList of CertFile.
        certLoader.loadCerts(false, false, new CertLoadTask.Callback() {
            @Override
            public void onLoaded(boolean success, Object result, Bitmap fileBmp) {
                if (success) {
                    // The event is posted straight away only when the document has no unsaved
                    // changes and either can't be saved as a file or can modify its own file;
                    // otherwise the user goes through the save dialog first.
                    if (!readerCtrl.getReaderView().getDocument().isModified()
                            && (!readerCtrl.getReaderView().getDocument().canSaveAsFile() || readerCtrl.getReaderView().getDocument().canModifyFile())) {

                        ArrayList<CertFile> certList = (ArrayList<CertFile>) result;
                        DM_Event event = new DM_Event() {
                            @Override
                            public boolean isModifySecurity() {
                                return true;
                            }
                        };
                        event.mType = 1;
                        // Slot 1 false means no new file path goes with this event; fillEventData
                        // then adds the digest, the counts and the recipient blobs.
                        event.mDatas.setValue(1, false);
                        fillEventData(certList, event, 1);

                        // Remembered so that decryption later in this session can reuse an
                        // unsigned certificate without reloading.
                        selectedCert = pickCert(certList);
                        readerCtrl.getToolManager().postEvent(3, "PublicKey", event, readerCtrl.getReaderView().getDocument(), new DM_Event.EventCallback() {
                                    @Override
                                    public void onEvent(DM_Event event, boolean success, int err, DM_Page page) {
                                        if (success) {
                                            if (listener != null) {
                                                listener.onEncrypted();
                                            }
                                        } else {
                                            // On failure a toast is shown only while a document is
                                            // still open, and the reader is then asked to close
                                            // the document.
                                            if (readerCtrl.getReaderView().getDocument() != null) {
                                                AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "rv_document_open_failed", R.string.rv_document_open_failed));
                                            }
                                            readerCtrl.requestCloseDocument();
                                        }
                                    }
                                }
                        );
                    } else {
                        FragmentManager mgr = ((FragmentActivity) readerCtrl.getHost().getActivity()).getSupportFragmentManager();
                        FragmentTransaction ft = mgr.beginTransaction();
                        // Any earlier dialog under the same tag is removed in the same
                        // transaction, so only one encrypt dialog is shown.
                        Fragment prev = mgr.findFragmentByTag("ZALTERO_SAVEDOC_ENCRYPT");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        final CryptDialogFragment dialog = CryptDialogFragment.newInstance(true);
                        dialog.setListener(new CryptDialogFragment.EncryptCallback() {
                            @Override
                            public void onConfirm(boolean rememberFilePath) {
                                if (result == null) {
                                    return;
                                }
                                // A document that can be saved as a file but not modified in place
                                // needs a new file name before the event is posted.
                                if (readerCtrl.getReaderView().getDocument().canSaveAsFile() && !readerCtrl.getReaderView().getDocument().canModifyFile())
                                    new FileNameDialog(readerCtrl.getHost().getActivity(), readerCtrl.getReaderView().getDocument().getDocumentInfo().filePath, "pdf", new FileNameDialog.SaveAsDialogListener() {
                                                @Override
                                                public void onOkClick(final String newFilePath) {

                                                    ArrayList<CertFile> certList = (ArrayList<CertFile>) result;
                                                    DM_Event event = new DM_Event() {
                                                        @Override
                                                        public boolean isModifySecurity() {
                                                            return true;
                                                        }

                                                        @Override
                                                        public DocumentSettings reloadFileDescriptor() {
                                                            if (newFilePath != null) {
                                                                DocumentSettings descriptor = readerCtrl.getReaderView().getDocument().getFileDescriptor();
                                                                descriptor.displayName = newFilePath;
                                                                return descriptor;
                                                            }
                                                            return null;
                                                        }
                                                    };
                                                    event.mType = 1;
                                                    // Slot 1 tells whether a new path is given, and slot
                                                    // 2 carries that path.
                                                    event.mDatas.setValue(1, newFilePath != null);
                                                    event.mDatas.setValue(2, newFilePath);
                                                    fillEventData(certList, event, 1);
                                                    selectedCert = pickCert(certList);
                                                    readerCtrl.getToolManager().postEvent(3, "PublicKey", event, readerCtrl.getReaderView().getDocument(), new DM_Event.EventCallback() {
                                                        @Override
                                                        public void onEvent(DM_Event event, boolean success, int err, DM_Page page) {
                                                            if (success) {
                                                                if (listener != null) {
                                                                    listener.onEncrypted();
                                                                }
                                                            } else {
                                                                if (readerCtrl.getReaderView().getDocument() != null) {
                                                                    AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "rv_document_open_failed", R.string.rv_document_open_failed));
                                                                }
                                                                readerCtrl.requestCloseDocument();
                                                            }
                                                        }
                                                    });
                                                }

                                                // Cancelling the name dialog posts nothing and
                                                // leaves the document as it was.
                                                @Override
                                                public void onCancelClick() {
                                                }
                                            }
                                    ).show();
                                else {

                                    ArrayList<CertFile> certList = (ArrayList<CertFile>) result;
                                    DM_Event event = new DM_Event() {
                                        @Override
                                        public boolean isModifySecurity() {
                                            return true;
                                        }
                                    };
                                    event.mType = 1;
                                    event.mDatas.setValue(1, false);
                                    fillEventData(certList, event, 1);
                                    selectedCert = pickCert(certList);
                                    readerCtrl.getToolManager().postEvent(3, "PublicKey", event, readerCtrl.getReaderView().getDocument(), new DM_Event.EventCallback() {
                                        @Override
                                        public void onEvent(DM_Event event, boolean success, int err, DM_Page page) {
                                            if (success) {
                                                if (listener != null) {
                                                    listener.onEncrypted();
                                                }
                                            } else {
                                                if (readerCtrl.getReaderView().getDocument() != null) {
                                                    AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "rv_document_open_failed", R.string.rv_document_open_failed));
                                                }
                                                readerCtrl.requestCloseDocument();
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                        ft.add(dialog, "ZALTERO_SAVEDOC_ENCRYPT");
                        // commitAllowingStateLoss lets the dialog be added even after the activity
                        // has saved its state, accepting that the transaction may be lost on
                        // restore.
                        ft.commitAllowingStateLoss();
                    }
                } else {
                    // When loading fails, the loader is cancelled and nothing is posted.
                    certLoader.cancel();
                }
            }
        });
    }


    /**
     * Called once encryption has succeeded. The encrypted document becomes the new baseline, so
     * the modified flag and the undo/redo history are cleared before the document and the settings
     * are refreshed.
     */
    public void markEncrypted() {
        AppCore.getInstance().getToast().showToastWithIcon(AppResource.resolveResourceId(AppResource.R2.drawable, "rv_password_check_right", R.drawable._30500_rv_password_check_right),
                AppResource.resolveResourceId(AppResource.R2.string, "rv_security_cert_encryptsuccesss", R.string.rv_security_cert_encryptsuccess));
        encrypted = true;
        readerCtrl.getReaderView().getDocument().setModified(false);
        readerCtrl.getReaderView().getDocument().clearUndoRedo();
        AppCore.getInstance().getEventManager().refreshDocument(readerCtrl.getReaderView().getDocument());
        AppCore.getInstance().getSettings().setNeedRefresh(true);
    }

    /**
     * Prefers the first unsigned certificate, the kind fillEventData opens as a PFX with its
     * password, and falls back to the first entry; an empty list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    private CertFile pickCert(ArrayList<CertFile> certFiles) {
        for (CertFile certFile : certFiles) {
            if (!certFile.signed) {
                return certFile;
            }
        }

        return certFiles.get(0);
    }

    //=================================================================================================
    //  移除加密
    //=================================================================================================
    public void removeEncryption() {
        AppLog.debug("jdoe","remove===============");

        // mType 2 marks removal; unlike encryption, no certificate data is attached to this event.
        final DM_Event event = new DM_Event() {
            @Override
            public boolean isModifySecurity() {
                return true;
            }
        };
        event.mType = 2;

        final CommonDialog dialog = new CommonDialog(readerCtrl.getHost().getActivity());
        dialog.setTitle(AppCore.getInstance().getAppContext().getString(R.string.rv_doc_encrpty_standard_remove));
        dialog.getPromptView().setText(AppCore.getInstance().getAppContext().getString(R.string.rv_doc_encrpty_cert_removepassword_confirm));
        dialog.getInputView().setVisibility(View.GONE);
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress dialog is created on the UI thread, and the event is posted right
                // after without waiting for the dialog to appear.
                readerCtrl.getHost().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = new StandardProgressDialog(readerCtrl.getHost().getActivity(), ScreenUtil.getDialogTheme());
                        progressDialog.getWindow().setBackgroundDrawableResource(com.ralderia.app.util.AppResource.resolveResourceId(com.ralderia.app.util.AppResource.R2.color, "ui_color_translucent", R.color.ui_color_translucent));
                        progressDialog.show();
                    }
                });

                dialog.dismiss();
                readerCtrl.getToolManager().postEvent(3, "PublicKey", event, readerCtrl.getReaderView().getDocument(), new DM_Event.EventCallback() {
                    @Override
                    public void onEvent(DM_Event event, boolean success, int err, DM_Page page) {
                        if (success) {
                            // encrypted is cleared and the listener notified before the reloading
                            // check, so both happen even while reloading.
                            encrypted = false;
                            if (listener != null) {
                                listener.onDecrypted();
                            }
                            if (reloading) {
                                return;
                            }
                            AppCore.getInstance().getToast().showToastWithIcon(AppResource.resolveResourceId(AppResource.R2.drawable, "rv_password_check_right", R.drawable._30500_rv_password_check_right),
                                    AppResource.resolveResourceId(AppResource.R2.string, "rv_security_cert_removedencryption", R.string.rv_security_cert_removedencryption));
                            selectedCert = null;
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            AppCore.getInstance().getSettings().setNeedRefresh(true);
                        } 
                    }
                });
            }
        });
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }


    //=================================================================================================
    //  获取接收者证书  生成内容密钥   密钥放入数字信封
    //  注意：数字信封由接收者证书解密  这里准备了接收者的证书列表
    //=================================================================================================
    private void fillEventData(List<CertFile> certList, DM_Event event, int significance) {
        // Builds the recipients in certList order. Unsigned entries are PFX files opened with
        // their password to read the certificate, and signed entries are parsed as X.509 straight
        // from the file. Any exception aborts the rest, so slots 3 onward stay unset.
        int certNum = 0;
        try {

            //读取证书
            certNum = certList.size();
            X509Certificate x509;
            List<X509Certificate> derList = new ArrayList<X509Certificate>();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (CertFile cert : certList) {
                if (!cert.signed) {
                    // The PFX is opened with the activity as context and logged into with the
                    // stored password just long enough to read its certificate.
                    MCrypto su = new MCryptoPFXImpl(readerCtrl.getHost().getActivity(), cert.filePath);
                    su.init("license-foxitreader.properties");
                    su.login(cert.password);
                    x509 = su.getX509Certificate();
                    derList.add(x509);
                    su.logout();
                    su.disconnect();
                } else {
                    x509 = (X509Certificate) cf.generateCertificate(new FileInputStream(new File(cert.filePath)));
                    derList.add(x509);
                }
                // Only the first list entry gets signature info, and only once: on the first pass
                // its own certificate fills it, and later passes find it non-null.
                if(certList.get(0).signature == null) {
                    certList.get(0).signature = new CertInfo();
                    certProvider.fillCertInfo(x509, certList.get(0).signature);
                }
            }


            //数字信封
            EnvelopedData envelope = new EnvelopedData();
            //内容密钥
            byte[] contentKey = generateSessionKey();
            // Holds one ciphertext per recipient in the same order as derList and certList, so
            // certIndex pairs each certificate with its own status.
            List<byte[]> cipherRecipientInfos = new ArrayList<byte[]>();
            byte[] recipientPlainKey;
            int certIndex = 0;
            for (X509Certificate certObject : derList) {
                //每个接收者的密钥块用其证书加密
                recipientPlainKey = buildKeyBlock(true, contentKey, certList.get(certIndex).status);
                // Each recipient's 24-byte block holds the same 20-byte content key followed by
                // that recipient's status with its flag bits; envelope.encrypt wraps the block for
                // that single certificate.
                cipherRecipientInfos.add(envelope.encrypt(recipientPlainKey, new X509Certificate[] { certObject }));
                certIndex++;
            }

            // Fill in EventData
            event.mDatas.setValue(3, hashEnvelope(contentKey, cipherRecipientInfos, false));
            // Slot 3 holds the 16-byte digest of the key plus the blobs, slot 5 the significance
            // and slot 4 the recipient count. The blobs follow from slot 6, so N recipients fill
            // slots 6 to 5+N; for example, two recipients fill slots 6 and 7.
            event.mDatas.setValue(5, significance);
            event.mDatas.setValue(4, certNum);
            int dataIndex = 6;
            for (byte[] blob : cipherRecipientInfos) {
                event.mDatas.setValue(dataIndex++, blob);
            }
        } catch (MCryptoException e) {
            e.printStackTrace();
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * An empty recipient list gives false, so decryptData finds no certificate for an envelope
     * that has no recipients.
     */
    private boolean matchesRecipient(CertFile certFile, List<RecipientInfo> recipients) {
        // only the first recipient is looked at; the serial comparison result is not used
        for (RecipientInfo recipient : recipients) {
            String serial = recipient.getSerialNumber().toString(16); //序列号
            certFile.signature.serialNumber.equals(serial);
            return true;
        }

        return false;
    }

    /**
     * These 20 random bytes from SecureRandom form the content key that buildKeyBlock copies into
     * every recipient's block.
     */
    private byte[] generateSessionKey() {
        byte[] target = new byte[20];
        new SecureRandom().nextBytes(target);
        return target;
    }

    //=================================================================================================
    //  构造密钥块(24字节)：20字节内容密钥 + 4字节状态
    //=================================================================================================
    private byte[] buildKeyBlock(boolean addFlags, byte[] contentKey, long status) {
        // status is split big-endian into four bytes; 0x12345678 becomes 12 34 56 78.
        byte[] keyId = new byte[4];
        byte[] blob = new byte[24];

        keyId[0] = (byte) ((status >> 24) & 0x000000FF);
        keyId[1] = (byte) ((status >> 16) & 0x000000FF);
        keyId[2] = (byte) ((status >>  8) & 0x000000FF);
        keyId[3] = (byte) ( status        & 0x000000FF);

        // With addFlags the layout is the key and then the status, with the low bit of the last
        // byte always set and the two low bits set for status -4. So 0x12345678 ends in 0x79,
        // while -4 gives FF FF FF FC and a last byte of 0xFF.
        if (addFlags) {
            System.arraycopy(contentKey, 0, blob, 0, 20);

            blob[20] = keyId[0];
            blob[21] = keyId[1];
            blob[22] = keyId[2];

            if (status == -4L) {
                blob[23] = (byte) (keyId[3] | 0x03);
            } else {
                blob[23] = (byte) (keyId[3] | 0x01);
            }
        } else {
            // Without addFlags the four status bytes come first, with no flag bits, followed by
            // the 20-byte key.
            System.arraycopy(keyId, 0, blob, 0, 4);
            System.arraycopy(contentKey, 0, blob, 4, 20);
        }
        return blob;
    }

    /**
     * Concatenates the session key and every recipient blob in order, appends four 0xFF bytes only
     * when excludeLength is true, and keeps the first 16 of the 20 SHA-1 bytes. A 20-byte key with
     * blobs of 300 and 310 bytes gives a 630-byte input, or 634 bytes with the terminator.
     */
    private byte[] hashEnvelope(byte[] sessionKey, List<byte[]> recipientInfos, boolean excludeLength) {
        byte[] source, target;
        byte[] terminator = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
        Digester digester = new Digester();
        int length = 0;
        for (byte[] it : recipientInfos) {
            length += it.length;
        }

        if (excludeLength) {
            source = new byte[sessionKey.length + length + terminator.length];
        } else {
            source = new byte[sessionKey.length + length];
        }

        target = new byte[16];
        System.arraycopy(sessionKey, 0, source, 0, sessionKey.length);

        int offset = sessionKey.length;
        for (byte[] it : recipientInfos) {
            System.arraycopy(it, 0, source, offset, it.length);
            offset += it.length;
        }

        if (excludeLength) {
            System.arraycopy(terminator, 0, source, offset, terminator.length);
        }
        // If hashing throws, the error is logged and target is returned without the digest copied
        // in.
        try {
            System.arraycopy(digester.sha1(source), 0, target, 0, 16);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
        return target;
    }

    public void clearSelectedCert() {
        selectedCert = null;
    }

    /**
     * An unsigned certificate already selected in this session is enough for decryptData, so
     * loading is skipped; otherwise certs is reloaded and the caller blocks until that finishes.
     */
    public void checkCredentials() {
        if (selectedCert != null && !selectedCert.signed) {
            return;
        }
        fetchCerts();
    }

    private void fetchCerts() {
        // The latch lets the calling thread wait for the loader callback started on the UI thread;
        // every path, including a failed purchase, counts it down once.
        final CountDownLatch latch = new CountDownLatch(1);
        reloading = false;
        readerCtrl.getHost().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When an access token is stored, a purchase check for the public-key SKU comes
                // before loading, and a failed purchase leaves certs null.
                if (com.sohu.snsbridge.StringUtil2.isNotEmpty(AppCore.getInstance().getPreferences().readPreference("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null))) {
                    BillingFacade.purchase(readerCtrl.getHost().getActivity(), AppSku.PUBKEY, new PurchaseCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // Any load still in progress is cancelled before a new one starts.
                            certLoader.cancel();
                            if (success) {
                                certLoader.loadCerts(true, false, new CertLoadTask.Callback() {
                                    @Override
                                    public void onLoaded(boolean success, Object result, Bitmap fileBmp) {
                                        if (success) {
                                            certs = (List<CertFile>) result;
                                        } else {
                                            certs = null;
                                        }
                                        latch.countDown();
                                    }
                                });
                            } else {
                                certs = null;
                                latch.countDown();
                            }
                        }
                    });

                } else {
                    certLoader.loadCerts(true, false, new CertLoadTask.Callback() {
                        @Override
                        public void onLoaded(boolean success, Object result, Bitmap fileBmp) {
                            if (success) {
                                certs = (List<CertFile>) result;
                            } else {
                                certs = null;
                            }
                            latch.countDown();
                        }
                    });
                }
            }
        });

        try {
            // If the wait is interrupted, the stack trace is printed and the method returns with
            // certs holding whatever it held before.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the unwrapped key block for an enveloped part, or null when no certificates are
     * available, none matches, or any step throws.
     */
    public byte[] decryptData(byte[] part) {
        try {
            //数字信封
            final EnvelopedData envelopedData = new EnvelopedData();

            //读取信封中的接收者信息
            List<RecipientInfo> recipients = envelopedData.getRecipientInfo(new ByteArrayInputStream(part));

            // An unsigned certificate that is already selected becomes the only candidate and
            // replaces whatever fetchCerts loaded.
            if (selectedCert != null && !selectedCert.signed) {
                if (certs == null) {
                    certs = new ArrayList<CertFile>();
                }
                certs.clear();
                certs.add(selectedCert);
            }
            if (certs == null) {
                return null;
            }

            String inputPath = "";
            String password = "";
            // The loop has no break, so the last matching certificate wins and becomes
            // selectedCert.
            for (CertFile certFile : certs) {
                if (matchesRecipient(certFile, recipients)) {
                    inputPath = certFile.filePath;
                    password = certFile.password;
                    selectedCert = certFile;
                }
            }

            // An empty path means that no certificate matched.
            if (inputPath.equals("")) {
                return null;
            }

            //根据证书解密
            MCrypto su = new MCryptoPFXImpl(readerCtrl.getHost().getActivity(), inputPath);
            su.init("license-foxitreader.properties");
            su.login(password);
            byte[] plainData = new EnvelopedData().decrypt(new ByteArrayInputStream(part), su);
            if (plainData != null) {
                // The key id is read from bytes 20 to 23, so plainData is expected to be at least
                // 24 bytes long, like the blocks buildKeyBlock builds.
                keyId = readKeyId(plainData);
            }
            su.logout();
            su.disconnect();

            return plainData;

        } catch (MCryptoException e) {
            e.printStackTrace();
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reassembles four bytes big-endian into an int, and the XOR with 0xFFFFFF00 turns a negative
     * byte into its unsigned value, so -1 becomes 255. A block built from status 0x12345678 reads
     * back as 0x12345679 because of the flag bit, and bytes FF FF FF FF give -1.
     */
    private int readKeyId(byte[] key) {
        byte[] keyId = new byte[4];
        System.arraycopy(key, 20, keyId, 0, 4);
        int state = 0;
        int i;
        int b;
        for (i =  0; i < 4; i++) {
            b = keyId[i];
            if (b < 0) {
                b = b ^ 0xFFFFFF00;
            }
            state |= b << 24 - 8 * i;
        }
        return state;
    }

    /**
     * Returns the per-document fields to their starting values, so no key id, certificate list or
     * selection carries over; mode, listener and reloading are kept.
     */
    public void reset() {
        encrypted = false;
        selectedCert = null;
        certs = null;
        keyId = -1;
    }

}
