/*
 * Hashes the parts of a document named by byte ranges and signs or checks that hash through a
 * shared CertVerifier. Signing always uses SHA-256 and wraps the verifier in initialize,
 * loadCertificate and release. Verification first hashes with SHA-1; when that check succeeds
 * without a true flag in callback slot 0, it rehashes with SHA-256 and verifies again. Both paths
 * read the file in 4096-byte blocks through DN_FileAccess and pass results back through
 * CertCallback slots.
 */
package com.ralderia.security.dsignature;

import android.content.Context;
import android.graphics.Point;
import android.os.Environment;

import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.AppUtil;
import com.ralderia.doc.nativ.DN_FileAccess;
import com.ralderia.security.cert.CERT_Error;
import com.ralderia.security.cert.CertCallback;
import com.ralderia.security.cert.CertVerifier;
import com.ralderia.security.cert.impl.CertFile;
import com.ralderia.security.cert.impl.PkiCertVerifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

class SignatureProcessor {
    /**
     * Used for the processor's whole life. signPages initializes and releases it around each
     * signing, while verifyPages calls verify on it directly.
     */
    private CertVerifier certificate;

    public SignatureProcessor(Context context,PkiCertVerifier cert) {
        this.certificate = cert;
    }

    /**
     * Returns the signature from callback slot 1. It returns null when either input is null, when
     * sign does not return Success, or when SHA-256 is unavailable. certConfig must be non-null
     * because its path and password are read before the try.
     */
    public byte[] signPages(DN_FileAccess fileAccess,ArrayList<Point> byteRanges, CertFile certConfig) {
        if(fileAccess == null || byteRanges == null){
            return null;
        }
        certificate.initialize(4);
        certificate.loadCertificate(certConfig.filePath,certConfig.password);
        byte[] bRet = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] blockData = new byte[4096];
            for (int i = 0; i < byteRanges.size(); i++) {
                int offset = byteRanges.get(i).x;
                int size = byteRanges.get(i).y;

                // A range is skipped when x equals y, as in (100, 100). A zero-length range such
                // as (5, 0) is not skipped but reads nothing, because the while loop doesn't run.
                if (offset == size){
                    continue;
                }
                int blockOffset = 0;
                // Reads at most 4096 bytes per pass. For example, range (1000, 10000) reads 4096
                // bytes at 1000, 4096 at 5096 and 1808 at 9192, feeding each block to the digest
                // in file order.
                while(blockOffset < size) {
                    int blockSize = (size - blockOffset);
                    blockSize = (blockSize > blockData.length) ? blockData.length : blockSize;
                    fileAccess.readBlock(blockOffset + offset, blockData, 0, blockSize);
                    digest.update(blockData, 0, blockSize);
                    blockOffset += blockSize;
                }
            }
            // The digest covers all ranges joined in list order, so reordering byteRanges changes
            // the hash and the signature.
            byte[] hash = digest.digest();
            CertCallback callback = new CertCallback();
            CERT_Error retCode = this.certificate.sign(hash,callback);
            if(retCode == CERT_Error.Success){
                bRet = (byte[]) callback.getValue(1);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // release runs on both the success and the NoSuchAlgorithmException paths, so the next
        // signPages call starts from initialize again.
        this.certificate.release();


        return bRet;
    }
    /**
     * Returns 0 when a verify pass reports slot 0 as true, and 3 when it doesn't. For MCryptoError
     * it returns that error's own value, with callback slot 2 in outParams slot 3. Any other
     * verifier error, or a missing digest algorithm, returns 1. byteRanges must be non-null,
     * because nothing here checks it.
     */
    public int verifyPages(DN_FileAccess fileAccess, ArrayList<Point> byteRanges,
                           byte[] sigData, AppParams outParams) {


        int nRet = 1;
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] blockData = new byte[4096];

            for(int i = 0; i < byteRanges.size(); ++i) {
                int offset = byteRanges.get(i).x;
                int size = byteRanges.get(i).y;

                if (offset == size) continue;

                int blockOffset = 0;
                while(blockOffset < size) {
                    int blockSize = (size - blockOffset);
                    blockSize = (blockSize > blockData.length) ? blockData.length : blockSize;
                    fileAccess.readBlock(blockOffset + offset, blockData, 0, blockSize);
                    digest.update(blockData, 0, blockSize);
                    blockOffset += blockSize;
                }
            }
            byte[] hash = digest.digest();
            this.dumpToFile(hash);
            CertCallback callback = new CertCallback();
            CERT_Error certError = this.certificate.verify(hash,sigData, callback);
            if(!certError.equals(CERT_Error.Success)){
                if (certError.equals(CERT_Error.MCryptoError)) {
                    if(certError.equals(CERT_Error.MCryptoError)){
                        outParams.setValue(3,callback.getValue(2));
                        return certError.getValue();
                    }
                }
                return nRet;
            }
            doNothing("Success");
            // A null slot 0 counts as false, so a SHA-1 success without the flag falls through to
            // the SHA-256 pass over the same ranges.
            boolean bBlacklist = (callback.getValue(0) != null ?(boolean) callback.getValue(0) : false);
            if (!bBlacklist) {
                MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
                blockData = new byte[4096];

                for (int i = 0; i < byteRanges.size(); ++i) {
                    int offset = byteRanges.get(i).x;
                    int size = byteRanges.get(i).y;

                    if (offset == size) continue;

                    int blockOffset = 0;
                    while (blockOffset < size) {
                        int blockSize = (size - blockOffset);
                        blockSize = (blockSize > blockData.length) ? blockData.length : blockSize;
                        fileAccess.readBlock(blockOffset + offset, blockData, 0, blockSize);
                        sha256Digest.update(blockData, 0, blockSize);
                        blockOffset += blockSize;
                    }
                }

                hash = sha256Digest.digest();
                this.dumpToFile(hash);
                CertCallback sha256Callback = new CertCallback();
                CERT_Error sha256Error = this.certificate.verify(hash,sigData, sha256Callback);
                // The flag counts only when the SHA-256 verify itself returns Success. In that
                // case its callback replaces the SHA-1 one, so slot 1 comes from the pass that set
                // the flag. Otherwise the SHA-1 callback is kept and the result is 3.
                bBlacklist = sha256Error.equals(CERT_Error.Success) && (sha256Callback.getValue(0) != null ?(boolean) sha256Callback.getValue(0) : false);
                if (sha256Error.equals(CERT_Error.Success) && bBlacklist) {
                    callback = sha256Callback;
                }
            }
            nRet = (bBlacklist ? 0 : 3);
            // Slot 3 receives callback slot 1 for both 0 and 3, so the caller gets certificate
            // details even when the flag stayed false.
            outParams.setValue(3, callback.getValue(1));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return nRet;
    }



    void doNothing(Object hash){

    }

    /**
     * Writes hex through a timestamped "p7_" file under the DocReader folder, in the same way as
     * the handler's writer. verifyPages calls it for each computed hash, it acts only when
     * external storage is mounted, and I/O errors are printed and ignored.
     */
    void dumpToFile(byte[] sigData){
        String fileName = "p7_"+ AppUtil.formatTime(System.currentTimeMillis())+".txt";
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
     * Two lowercase hex digits per byte, so a 20-byte SHA-1 hash gives 40 characters and a 32-byte
     * SHA-256 hash gives 64.
     */
    public String toHexString(byte [] buffer){
        String hexString = "";
        for (int i=0; i < buffer.length; i++){
            String temp = String.format("%02x", buffer[i]);
            hexString += temp;
        }
        return hexString;
    }
}
