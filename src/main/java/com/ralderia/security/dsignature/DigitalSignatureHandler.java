/*
 * Signs and verifies PDF signatures as a view tool that works through the reader's tool manager.
 * signWithKeyFile loads a certificate file into the public certConfig field and then calls
 * startSigning, which dispatches an add-annotation event. handleEvent with action 1 hashes the
 * given byte ranges and signs them through SignatureProcessor using that same certConfig, so
 * certConfig must be set before an action 1 request arrives. Action 2 verifies a signature in the
 * same way. showVerifyResult dispatches a verify event and, in its callback, turns the result code
 * and certificate details into a toast or a dialog and an annotation state.
 */
package com.ralderia.security.dsignature;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.app.util.ScreenUtil;
import com.ralderia.app.AppCore;
import com.ralderia.doc.ViewTool;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.nativ.DN_FileAccess;
import com.ralderia.read.ReaderCore;
import com.ralderia.security.cert.impl.CertFile;
import com.ralderia.security.cert.impl.CertLoadTask;
import com.ralderia.security.cert.impl.CertLoader;
import com.ralderia.security.cert.impl.PkiCertVerifier;
import com.ralderia.security.cert.info.CertInfo;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DigitalSignatureHandler implements ViewTool{
    private final int m_titleResIds[] = {
            AppResource.resolveResourceId(AppResource.R2.string, "rv_security_dsg_title", R.string.rv_security_dsg_title)};

    private Context context;
    private ReaderCore reader;
    private CertLoader certManager;
    private SignatureProcessor processor;
    /**
     * Certificate file and password read by signDocument. It stays null until signWithKeyFile's
     * loader callback succeeds, and each later successful load replaces it.
     */
    public CertFile certConfig;
    /**
     * The same verifier is handed to both the processor, which signs and verifies, and the loader,
     * which picks certificate files. reader is fetched once from the AppCore singleton, so the
     * read module must already exist when this object is built.
     */
    public DigitalSignatureHandler(Context c, PkiCertVerifier cert) {
        this.context = c;
        this.reader = AppCore.getInstance().getReadModule();
        this.processor = new SignatureProcessor(c,cert);
        this.certManager = new CertLoader(cert);
    }

    @Override
    public String getName() {
        // This name is passed as the tool id in every dispatchEvent call below, so events come
        // back tagged with it.
        return "MelvevelDigitalSignature";
    }

    @Override
    public boolean canHandle(int appType) {
        return true;
    }

    /**
     * Action 1 signs and action 2 verifies. Any other action leaves nResult at 1, the same value
     * signDocument returns on failure. For both actions, inParams slot 0 holds the file access and
     * slot 1 holds the byte ranges.
     */
    @Override
    public int handleEvent(int action, AppParams inParams, AppParams outParams) {
        int nResult = 1;
        switch(action) {
            case 1: {
                nResult = signDocument(inParams, outParams);
                break;
            }
            case 2: {
                nResult = verifySignature(inParams, outParams);
                break;
            }
            default:
                break;
        }
        return nResult;
    }

    /**
     * Returns 0 and stores the signature bytes in outParams slot 0 on success, otherwise 1 with
     * outParams untouched. Slot 1 is cast unchecked to a list of points, where x is a file offset
     * and y a length, so a wrong element type fails only when an element is read.
     */
    private int signDocument(AppParams inParams, AppParams outParams) {
        DN_FileAccess pFileAccess = DN_FileAccess.class.cast(inParams.getValue(0));
        ArrayList<Point> byteRanges = (ArrayList<Point>) inParams.getValue(1);
        byte[] retSig = this.processor.signPages(pFileAccess, byteRanges,this.certConfig);
        if (retSig != null) {
            outParams.setValue(0, retSig);
            return 0;
        }

        return 1;
    }

    /**
     * Slot 2 carries the signature bytes, which are passed to dumpToFile before verification. The
     * processor's return code becomes this method's result unchanged, and any certificate or error
     * details are left in outParams slot 3.
     */
    private int verifySignature(AppParams inParams ,AppParams outParams) {
        DN_FileAccess pFileAccess = DN_FileAccess.class.cast(inParams.getValue(0));
        ArrayList<Point> byteRanges = (ArrayList<Point>) inParams.getValue(1);
        byte[] sigData = (byte[]) inParams.getValue(2);
        dumpToFile(sigData);
        return this.processor.verifyPages(pFileAccess, byteRanges, sigData, outParams);
    }

    /**
     * Acts only when external storage is mounted. It builds a timestamped name under a DocReader
     * folder, creating the folder if needed, and writes the hex form of the bytes through a stream
     * on that file. I/O exceptions are printed and swallowed, so the caller's verification goes on
     * whatever happens here.
     */
    void dumpToFile(byte[] sigData){
        String fileName = "content"+ AppUtil.formatTime(System.currentTimeMillis())+".txt";
        String sdCardExist = Environment.getExternalStorageState();
        if (sdCardExist.equals(Environment.MEDIA_MOUNTED)) {
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DocReader");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            try{
                File file = new File(folder, fileName);
                FileOutputStream fos = new FileOutputStream(file, true);
                file.delete();
                String hexString = toHexString(sigData);
                fos.write(hexString.getBytes());
                fos.close();
            }catch (FileNotFoundException e){
                e.printStackTrace();
            }
            catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Emits two lowercase hex digits per byte, so {0x0A, (byte) 0xFF} gives "0aff". Formatter
     * prints a negative byte under %x as its unsigned value, so there is never a minus sign. A
     * null buffer throws.
     */
    public String toHexString(byte [] buffer){
        String hexString = "";
        for (int i=0; i < buffer.length; i++){
            String temp = String.format("%02x", buffer[i]);
            hexString += temp;
        }
        return hexString;
    }

    /**
     * Lets the user choose the key file (.pfx, .p12) and its password, then signs with it.
     */
    public void signWithKeyFile(final Bitmap signImg, final int nPageIndex, final RectF rect, final DM_Event.EventCallback callback) {
        // The callback runs once loading finishes. On failure nothing more happens and the
        // caller's callback is never invoked. On success only the first certificate in the result
        // list is kept, and it is stored before signing starts so that signDocument can read it.
        certManager.loadCerts(true, false, new CertLoadTask.Callback() {
            @Override
            public void onLoaded(boolean success, Object result, Bitmap fileBmp) {
                if (success) {
                    certConfig = ((ArrayList<CertFile>) result).get(0);
                    startSigning(signImg, nPageIndex, rect, callback);
                }
            }
        });
    }

    /**
     * Builds an add-annotation event of type 0 whose isModifySecurity override returns true, fills
     * slots 0 to 5, and dispatches it under this tool's name with the caller's callback, which
     * receives the outcome.
     */
    public void startSigning(Bitmap signImg, int nPageIndex, RectF rect, DM_Event.EventCallback callback) {
        DM_Event addAnnotEvent = new DM_Event(){
            @Override
            public boolean isModifySecurity() {
                return true;
            }
        };
        addAnnotEvent.mType = 0;
        addAnnotEvent.mDatas.setValue(0, nPageIndex);
        addAnnotEvent.mDatas.setValue(1, signImg);
        // Slots 2 and 3 are the PDF signature filter and sub-filter names. A detached PKCS#7
        // signature is kept apart from the signed bytes, which matches signDocument returning only
        // the signature computed over the byte ranges.
        addAnnotEvent.mDatas.setValue(2, "Adobe.PPKLite");
        addAnnotEvent.mDatas.setValue(3, "adbe.pkcs7.detached");
        // The rectangle is converted to the document's rect type, and slot 5 holds the signing
        // time as a PDF date string.
        addAnnotEvent.mDatas.setValue(4, PdfUtil.toDmRectF(rect));
        addAnnotEvent.mDatas.setValue(5, PdfUtil.currentPdfDate());
        addAnnotEvent.mPageIndex = nPageIndex;
        reader.getToolManager().dispatchEvent(
                3,
                getName(),
                addAnnotEvent,
                reader.getReaderView().getDocument(),
                callback
        );

    }

    /**
     * The signature is identified by page index and annotation index in slots 0 and 1, while
     * mPageIndex is -1. A non-cancelable spinner stays up until the callback dismisses it, so the
     * screen stays blocked if the callback never arrives.
     */
    public void showVerifyResult(DM_Annot annot){
        final int pageIndex = annot.getPage().getPageIndex();
        final int annotIndex = annot.getPage().getAnnotIndex(annot);

        DM_Event verifyEvent = new DM_Event();
        verifyEvent.mType = 2;
        verifyEvent.mPageIndex = -1;
        verifyEvent.mDatas.setValue(0, pageIndex);
        verifyEvent.mDatas.setValue(1, annotIndex);

        Activity act = reader.getHost().getActivity();
        final ProgressDialog progressDialog = new ProgressDialog(act);
        progressDialog.setMessage(context.getResources().getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_sign_waiting", R.string.rv_sign_waiting)));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        reader.getToolManager().dispatchEvent(3, getName(), verifyEvent, reader.getReaderView().getDocument(), new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean success, int eventPageIndex, DM_Page page) {
                progressDialog.dismiss();
                // Slot 2 holds the integer result code. A missing code is handled like -2: an
                // error toast, and the annotation state at its bounding box is set to 3.
                Object obj = event.mDatas.getValue(2);
                if (obj == null) {
                    AppCore.getInstance().getToast().showMessage(context.getResources().getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_security_dsg_verify_error", R.string.rv_security_dsg_verify_error)));
                    AppCore.getInstance().getEventManager().updateAnnotState(reader.getReaderView().getDocument(), pageIndex, annot.getBBox().toRectF(), 3);
                    return;
                }
                int nResult = Integer.class.cast(obj);
                if (nResult == -2) {
                    AppCore.getInstance().getToast().showMessage(context.getResources().getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_security_dsg_verify_error", R.string.rv_security_dsg_verify_error)));
                    AppCore.getInstance().getEventManager().updateAnnotState(reader.getReaderView().getDocument(), pageIndex, annot.getBBox().toRectF(), 3);
                    return;
                }
                // For code 12, slot 3 is read as a String rather than a CertInfo. Both branches
                // show the same toast, and the annotation again gets state 3 before returning.
                if (nResult == 12) {
                    obj = event.mDatas.getValue(3);
                    String errorInfo = String.class.cast(obj);
                    if (errorInfo != null) {
                        AppCore.getInstance().getToast().showMessage(context.getResources().getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_security_dsg_verify_error", R.string.rv_security_dsg_verify_error)));
                    } else {
                        AppCore.getInstance().getToast().showMessage(context.getResources().getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_security_dsg_verify_error", R.string.rv_security_dsg_verify_error)));
                    }
                    AppCore.getInstance().getEventManager().updateAnnotState(reader.getReaderView().getDocument(), pageIndex, annot.getBBox().toRectF(), 3);
                    return;
                }
                Activity act = reader.getHost().getActivity();
                final Dialog dlg = new Dialog(act, ScreenUtil.getDialogTheme());
                View contentView = View.inflate(act, R.layout._30500_rv_security_dsg_verify, null);
                dlg.setContentView(contentView,
                        new ViewGroup.LayoutParams(
                                AppCore.getInstance().getDisplay().getMetrics(),
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView tvResult = (TextView) contentView.findViewById(R.id.rv_security_dsg_verify_result);
                String strResult = "";
                // Codes 0 and 1 both count as valid, and 2 shows the permission text. All three
                // set state 1. Any other code, for example 3, is shown as invalid with state 2.
                switch (nResult) {
                    case 0:
                    case 1:
                        strResult += (act.getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_security_dsg_verify_valid", R.string.rv_security_dsg_verify_valid)) + "\n");
                        AppCore.getInstance().getEventManager().updateAnnotState(reader.getReaderView().getDocument(), pageIndex, annot.getBBox().toRectF(), 1);
                        break;
                    case 2:
                        strResult += (act.getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_security_dsg_verify_perm", R.string.rv_security_dsg_verify_perm)) + "\n");
                        AppCore.getInstance().getEventManager().updateAnnotState(reader.getReaderView().getDocument(), pageIndex, annot.getBBox().toRectF(), 1);
                        break;
                    default:
                        strResult += (act.getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_security_dsg_verify_invalid", R.string.rv_security_dsg_verify_invalid)) + "\n");
                        AppCore.getInstance().getEventManager().updateAnnotState(reader.getReaderView().getDocument(), pageIndex, annot.getBBox().toRectF(), 2);
                        break;
                }
                // Slot 3 is treated as a CertInfo from here on, because codes -2 and 12 have
                // already returned. Its fields are appended label by label. Slot 4, when present,
                // is a PDF date string formatted for display as the signing time.
                obj = event.mDatas.getValue(3);
                if (obj != null) {
                    CertInfo info = CertInfo.class.cast(obj);
                    strResult += act.getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_security_dsg_cert_publisher", R.string.rv_security_dsg_cert_publisher)) + info.commonName + "\n";
                    strResult += act.getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_security_dsg_cert_serialNumber", R.string.rv_security_dsg_cert_serialNumber)) + "\n";
                    strResult += info.serialNumber + "\n";
                    strResult += act.getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_security_dsg_cert_emailAddress", R.string.rv_security_dsg_cert_emailAddress)) + "\n";
                    strResult += info.email + "\n";
                    strResult += act.getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_security_dsg_cert_validityStarts", R.string.rv_security_dsg_cert_validityStarts)) + info.notBefore + "\n";
                    strResult += act.getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_security_dsg_cert_validityEnds", R.string.rv_security_dsg_cert_validityEnds)) + info.notAfter + "\n";
                    obj = event.mDatas.getValue(4);
                    if (obj != null) {
                        strResult += act.getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_security_dsg_cert_signedTime", R.string.rv_security_dsg_cert_signedTime)) + PdfUtil.formatPdfDate(String.class.cast(obj)) + "\n";
                    }
                    // info.status is a string resource id, so getString turns it into text.
                    String reason = act.getString(info.status);
                    // The status line is built but not added to the result.
                    String status = act.getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_security_dsg_cert_status", R.string.rv_security_dsg_cert_status)) + reason;
                }
                tvResult.setText(strResult);
                dlg.setCanceledOnTouchOutside(true);
                // Only showing the dialog is posted to the UI thread. The dismiss, the toasts and
                // building the dialog above run on whichever thread delivers the callback.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dlg.show();
                    }
                });
            }
        });
    }
    @Override
    public boolean isVisibleFor(int event) {
        return true;
    }

    @Override
    public boolean isEnabledFor(int event) {
        return true;
    }

    /**
     * Each of these checks tests a single bit of event. For example, event 0x808 makes
     * isSupportedFor and isPendingFor true and the other bit checks false.
     */
    @Override
    public boolean isSupportedFor(int event) {
        return (event & 0x800) != 0;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isLockedFor(int event) {
        return (event & 0x400) != 0;
    }

    @Override
    public boolean isActiveFor(int event) {
        return (event & 0x100) != 0;
    }

    @Override
    public boolean isAllowed(int event) {
        return (event & 0x20) != 0;
    }

    @Override
    public boolean isSelectedFor(int event) {
        return true;
    }

    @Override
    public boolean isPendingFor(int event) {
        return (event & 8) != 0;
    }

    /**
     * Returns true if the current document allows adding annotations, filling forms or modifying
     * contents. appType is ignored, and the document is fetched again for each check.
     */
    @Override
    public boolean isCheckedFor(int appType) {
        if (reader.getReaderView().getDocument().canAddAnnot()) {
            return true;
        }
        if(reader.getReaderView().getDocument().canFillForm()){
            return true;
        }
        if (reader.getReaderView().getDocument().canModifyContents()) {
            return true;
        }
        return false;
    }

    @Override
    public void runTask(TaggedResultListener<Void, Void, Void> listener) {

    }

    @Override
    public void draw(Canvas canvas) {
    }

}
