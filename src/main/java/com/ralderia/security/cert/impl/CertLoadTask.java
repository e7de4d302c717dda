package com.ralderia.security.cert.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.ralderia.security.cert.info.CertInfo;

import java.util.ArrayList;

/**
 * Reads the certificate of one chosen file off the main thread: a .cer file as it is, a .pfx or
 * .p12 file with its password. The callback runs on the main thread.
 */
public class CertLoadTask implements Runnable {

    public interface Callback {
        /**
         * @param result on success the chosen files (ArrayList of CertFile)
         */
        void onLoaded(boolean success, Object result, Bitmap fileBmp);
    }

    private final PkiCertVerifier verifier;
    private final CertFile certFile;
    private final String password;
    private final Callback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CertLoadTask(PkiCertVerifier verifier, CertFile certFile, String password, Callback callback) {
        this.verifier = verifier;
        this.certFile = certFile;
        this.password = password;
        this.callback = callback;
    }

    public void start() {
        new Thread(this).start();
    }

    @Override
    public void run() {
        final CertInfo info = certFile.signed ? verifier.loadCertFromFile(certFile.filePath)
                : verifier.loadCertInfo(certFile.filePath, password);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (info == null) {
                    callback.onLoaded(false, null, null);
                    return;
                }
                certFile.password = password;
                certFile.signature = info;
                certFile.serialNumber = info.serialNumber;
                certFile.publisher = info.commonName;
                certFile.issuer = info.subject;
                ArrayList<CertFile> result = new ArrayList<CertFile>();
                result.add(certFile);
                callback.onLoaded(true, result, null);
            }
        });
    }
}
