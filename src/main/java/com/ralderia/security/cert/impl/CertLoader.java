package com.ralderia.security.cert.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.ralderia.app.AppCore;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose a certificate file found in storage (.pfx, .p12, and .cer unless only key
 * files are wanted), asks for the password of a key file and reads the certificate.
 */
public class CertLoader {
    private final PkiCertVerifier verifier;
    private CertFileScanner scanner;
    private AlertDialog dialog;

    public CertLoader(PkiCertVerifier verifier) {
        this.verifier = verifier;
    }

    /**
     * @param pfxOnly     only key files (.pfx, .p12) are offered
     * @param multiSelect unused: one file is chosen
     */
    public void loadCerts(boolean pfxOnly, boolean multiSelect, final CertLoadTask.Callback callback) {
        cancel();
        final Activity activity = AppCore.getInstance().getReadModule().getHost().getActivity();
        final List<CertFile> found = new ArrayList<CertFile>();
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);

        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 17) {
                    File file = (File) msg.obj;
                    CertFile certFile = new CertFile();
                    certFile.index = found.size();
                    certFile.filePath = file.getPath();
                    certFile.fileName = file.getName();
                    certFile.signed = file.getName().toLowerCase().endsWith(".cer");
                    // all permissions for a recipient
                    certFile.status = -4;
                    found.add(certFile);
                    adapter.add(certFile.fileName);
                } else if (msg.what == 18 && found.isEmpty() && dialog != null && dialog.isShowing()) {
                    dialog.setMessage(activity.getString(R.string.rv_security_cert_none_found));
                }
            }
        };
        scanner = new CertFileScanner();
        scanner.setup(handler, pfxOnly);
        new Thread(scanner).start();

        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.rv_security_cert_select_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        stopScan();
                        choose(activity, found.get(which), callback);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        stopScan();
                        callback.onLoaded(false, null, null);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        stopScan();
                        callback.onLoaded(false, null, null);
                    }
                })
                .show();
    }

    private void choose(final Activity activity, final CertFile certFile, final CertLoadTask.Callback callback) {
        if (certFile.signed) {
            new CertLoadTask(verifier, certFile, null, loadedOrToast(activity, R.string.rv_security_cert_load_failed, callback)).start();
            return;
        }
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(certFile.fileName)
                .setMessage(R.string.rv_security_cert_password_prompt)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        new CertLoadTask(verifier, certFile, input.getText().toString(),
                                loadedOrToast(activity, R.string.rv_security_cert_password_error, callback)).start();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.onLoaded(false, null, null);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        callback.onLoaded(false, null, null);
                    }
                })
                .show();
    }

    private CertLoadTask.Callback loadedOrToast(final Activity activity, final int failedResId, final CertLoadTask.Callback callback) {
        return new CertLoadTask.Callback() {
            @Override
            public void onLoaded(boolean success, Object result, Bitmap fileBmp) {
                if (!success) {
                    Toast.makeText(activity, failedResId, Toast.LENGTH_SHORT).show();
                }
                callback.onLoaded(success, result, fileBmp);
            }
        };
    }

    private void stopScan() {
        if (scanner != null) {
            scanner.cancel();
            scanner = null;
        }
    }

    public void cancel() {
        stopScan();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
