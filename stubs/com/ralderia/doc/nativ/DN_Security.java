// Stand-in for the native document engine's security handlers ("Standard" password, "PublicKey" certificate, "MelvevelDigitalSignature", the watermark settings of "MicrosoftRms"), done with PDFBox.
package com.ralderia.doc.nativ;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_RectF;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.DecryptionMaterial;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.PDEncryption;
import org.apache.pdfbox.pdmodel.encryption.SecurityHandler;
import org.apache.pdfbox.pdmodel.encryption.SecurityHandlerFactory;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationPopup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DN_Security {

    static final String STANDARD = "Standard", PUBLIC_KEY = "PublicKey", SIGNATURE = "MelvevelDigitalSignature", RMS = "MicrosoftRms";
    static final String PUBSEC = "Adobe.PubSec";

    static {
        // PDFBox's own public-key handler needs a newer Bouncy Castle; the filter is read by this
        // engine's handler, which takes its key from the app's "PublicKey" handler.
        try {
            Field f = SecurityHandlerFactory.class.getDeclaredField("nameToHandler");
            f.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Class<? extends SecurityHandler>> names = (Map<String, Class<? extends SecurityHandler>>) f.get(SecurityHandlerFactory.INSTANCE);
            names.put(PUBSEC, PubSecHandler.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** the app's handlers while a document is being read on this thread */
    static final ThreadLocal<IDN_AppProvider> opening = new ThreadLocal<IDN_AppProvider>();
    /** the file key of a certificate-protected document this engine has just written */
    static final ThreadLocal<byte[]> knownKey = new ThreadLocal<byte[]>();

    /* ================================================================================
     * Opening
     */

    /**
     * Reads the document from data or file with the password; a certificate-protected one asks
     * the app's "PublicKey" handler for its key. Tells the "Standard" handler whether the password
     * was the owner's.
     */
    public static PDDocument load(byte[] data, File file, String password, IDN_AppProvider provider) throws IOException {
        opening.set(provider);
        PDDocument doc;
        try {
            doc = file != null ? PDDocument.load(file, password) : PDDocument.load(data, password);
        } finally {
            opening.remove();
        }
        if (provider != null && STANDARD.equals(handlerName(doc))) {
            AppParams in = new AppParams();
            in.setValue(1, isOwnerPassword(doc));
            provider.ndkHandleEventFromJni(3, STANDARD, 0, in, new AppParams());
        }
        return doc;
    }

    /** PDFBox gives the permissions read with the user password read-only */
    static boolean isOwnerPassword(PDDocument doc) {
        return !doc.getCurrentAccessPermission().isReadOnly();
    }

    /** the app's security handler for the document: "Standard", "PublicKey" or none */
    public static String handlerName(PDDocument doc) {
        if (!doc.isEncrypted())
            return null;
        return PUBSEC.equals(doc.getEncryption().getFilter()) ? PUBLIC_KEY : STANDARD;
    }

    /** security type: 0 none, 1 password, 2 certificate */
    public static int securityType(PDDocument doc) {
        String name = handlerName(doc);
        return name == null ? 0 : PUBLIC_KEY.equals(name) ? 2 : 1;
    }

    /* ================================================================================
     * Saving
     */

    /**
     * Writes the document to out keeping its security; the document itself is left as it is
     * (PDFBox encrypts the objects it writes in place, so an encrypted copy is written).
     */
    public static void save(PDDocument doc, File out) throws IOException {
        if (!doc.isEncrypted() || doc.isAllSecurityToBeRemoved()) {
            doc.save(out);
            return;
        }
        SecurityHandler h = doc.getEncryption().getSecurityHandler();
        COSDictionary dict = new COSDictionary();
        for (Map.Entry<COSName, COSBase> e : doc.getEncryption().getCOSObject().entrySet()) {
            COSBase v = e.getValue();
            dict.setItem(e.getKey(), v instanceof COSObject ? ((COSObject) v).getObject() : v);
        }
        writeProtected(plainBytes(doc), new KeepHandler(dict, h.getEncryptionKey(), h.getKeyLength(), h.isAES()), out);
    }

    /** the document written without its security, for a copy to be protected anew */
    static byte[] plainBytes(PDDocument doc) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!doc.isEncrypted()) {
            doc.save(out);
            return out.toByteArray();
        }
        COSDictionary trailer = doc.getDocument().getTrailer();
        COSBase encrypt = trailer.getItem(COSName.ENCRYPT);
        doc.setAllSecurityToBeRemoved(true);
        try {
            doc.save(out);
        } finally {
            doc.setAllSecurityToBeRemoved(false);
            trailer.setItem(COSName.ENCRYPT, encrypt);
        }
        return out.toByteArray();
    }

    /** writes plain (a PDF without security) protected by the handler to out */
    static void writeProtected(byte[] plain, SecurityHandler handler, File out) throws IOException {
        PDDocument copy = PDDocument.load(plain);
        try {
            PDEncryption enc = new PDEncryption();
            enc.setSecurityHandler(handler);
            copy.setEncryptionDictionary(enc);
            copy.save(out);
        } finally {
            copy.close();
        }
    }

    /** replaces target by the file written by writer, once that is complete */
    interface Writer {
        void write(File tmp) throws IOException;
    }

    static boolean replace(String target, Writer writer) {
        File dest = new File(target);
        File parent = dest.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        File tmp = new File(parent, "." + dest.getName() + ".securing");
        try {
            writer.write(tmp);
        } catch (IOException e) {
            tmp.delete();
            return false;
        } catch (RuntimeException e) {
            tmp.delete();
            return false;
        }
        if (dest.exists() && !dest.delete()) {
            tmp.delete();
            return false;
        }
        return tmp.renameTo(dest);
    }

    /** Keeps the security a document was read with: the same dictionary and file key. */
    static class KeepHandler extends SecurityHandler {
        final COSDictionary dict;

        KeepHandler(COSDictionary dict, byte[] key, int keyLength, boolean aes) {
            this.dict = dict;
            setEncryptionKey(key);
            setKeyLength(keyLength);
            setAES(aes);
        }

        @Override
        public boolean hasProtectionPolicy() {
            return true;
        }

        @Override
        public void prepareDocumentForEncryption(PDDocument doc) throws IOException {
            doc.getDocument().setEncryptionDictionary(dict);
        }

        @Override
        public void prepareForDecryption(PDEncryption encryption, COSArray documentIDArray, DecryptionMaterial decryptionMaterial) throws IOException {
            throw new IOException("not for reading");
        }
    }

    /* ================================================================================
     * Events of the security handlers (event type 3)
     */
    public static int event(DN_PdfEngine.Session s, String name, DM_Event e) {
        try {
            if (STANDARD.equals(name)) {
                switch (e.mType) {
                    case 1: return protectWithPassword(s, (String) e.mDatas.getValue(3), (String) e.mDatas.getValue(4), (Integer) e.mDatas.getValue(5));
                    case 2: return removeSecurity(s);
                    case 3: return checkPassword(s, e);
                    default: return DN_PdfEngine.ERR_PARAM;
                }
            }
            if (PUBLIC_KEY.equals(name)) {
                switch (e.mType) {
                    case 1: return protectWithCertificates(s, e);
                    case 2: return removeSecurity(s);
                    default: return DN_PdfEngine.ERR_PARAM;
                }
            }
            if (RMS.equals(name) && e.mType == 91) {
                // watermark settings (UTF-16LE XML in data 21): the engine takes them as they are
                byte[] settings = (byte[]) e.mDatas.getValue(21);
                if (settings == null)
                    return DN_PdfEngine.ERR_PARAM;
                e.mDatas.setValue(1, new String(settings, "UTF-16LE"));
                return DN_PdfEngine.OK;
            }
            if (SIGNATURE.equals(name)) {
                switch (e.mType) {
                    case 0: return sign(s, e);
                    case 2: return verify(s, e);
                    case 3: return signatureState(s, e);
                    default: return DN_PdfEngine.ERR_PARAM;
                }
            }
        } catch (IOException ex) {
            return DN_PdfEngine.ERR_FORMAT;
        } catch (RuntimeException ex) {
            return DN_PdfEngine.ERR_FORMAT;
        }
        return DN_PdfEngine.ERR_PARAM;
    }

    /** the document reopened from its file, as the engine holds it after its security changed */
    static int reopen(DN_PdfEngine.Session s, String path, String password) {
        return DN_PdfEngine.open(s.fileId, path, null, password, s.provider);
    }

    static int protectWithPassword(DN_PdfEngine.Session s, String user, String owner, Integer permissions) throws IOException {
        if (s.path == null || user == null)
            return DN_PdfEngine.ERR_PARAM;
        final String ownerPassword = owner == null || owner.length() == 0 ? user : owner;
        StandardProtectionPolicy policy = new StandardProtectionPolicy(ownerPassword, user,
                new AccessPermission(permissions == null ? -4 : permissions));
        policy.setEncryptionKeyLength(128);
        final byte[] plain;
        synchronized (s) {
            plain = plainBytes(s.doc);
        }
        final PDDocument copy = PDDocument.load(plain);
        try {
            copy.protect(policy);
            if (!replace(s.path, new Writer() {
                @Override
                public void write(File tmp) throws IOException {
                    copy.save(tmp);
                }
            }))
                return DN_PdfEngine.ERR_FILE;
        } finally {
            copy.close();
        }
        return reopen(s, s.path, ownerPassword);
    }

    static int removeSecurity(DN_PdfEngine.Session s) throws IOException {
        if (s.path == null)
            return DN_PdfEngine.ERR_PARAM;
        final byte[] plain;
        synchronized (s) {
            plain = plainBytes(s.doc);
        }
        if (!replace(s.path, new Writer() {
            @Override
            public void write(File tmp) throws IOException {
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    out.write(plain);
                } finally {
                    out.close();
                }
            }
        }))
            return DN_PdfEngine.ERR_FILE;
        return reopen(s, s.path, null);
    }

    /** data 0 a password; answers in data 1 whether it is the owner password */
    static int checkPassword(DN_PdfEngine.Session s, DM_Event e) throws IOException {
        String password = (String) e.mDatas.getValue(0);
        boolean owner = false;
        if (password != null && s.path != null) {
            PDDocument doc = null;
            try {
                doc = PDDocument.load(new File(s.path), password);
                owner = doc.isEncrypted() && isOwnerPassword(doc);
            } catch (InvalidPasswordException ex) {
                owner = false;
            } finally {
                if (doc != null)
                    doc.close();
            }
        }
        e.mDatas.setValue(1, owner);
        return DN_PdfEngine.OK;
    }

    /**
     * data 1 save as, 2 the new path, 3 the 16-byte file key, 4 the number of recipients, 6.. the
     * PKCS#7 envelope of each recipient.
     */
    static int protectWithCertificates(DN_PdfEngine.Session s, DM_Event e) throws IOException {
        Boolean saveAs = (Boolean) e.mDatas.getValue(1);
        String path = saveAs != null && saveAs ? (String) e.mDatas.getValue(2) : s.path;
        byte[] key = (byte[]) e.mDatas.getValue(3);
        Integer count = (Integer) e.mDatas.getValue(4);
        if (path == null || key == null || count == null || count <= 0)
            return DN_PdfEngine.ERR_PARAM;
        byte[][] recipients = new byte[count][];
        for (int i = 0; i < count; i++) {
            recipients[i] = (byte[]) e.mDatas.getValue(6 + i);
            if (recipients[i] == null)
                return DN_PdfEngine.ERR_PARAM;
        }
        final byte[] plain;
        synchronized (s) {
            plain = plainBytes(s.doc);
        }
        final PubSecHandler handler = new PubSecHandler(key, recipients);
        if (!replace(path, new Writer() {
            @Override
            public void write(File tmp) throws IOException {
                writeProtected(plain, handler, tmp);
            }
        }))
            return DN_PdfEngine.ERR_FILE;
        knownKey.set(key);
        try {
            return reopen(s, path, null);
        } finally {
            knownKey.remove();
        }
    }

    /**
     * Public-key security (Adobe.PubSec, adbe.pkcs7.s4, RC4 128): the file key is the first 16
     * bytes of SHA-1 over the 20-byte seed and the recipients in order.
     */
    public static class PubSecHandler extends SecurityHandler {
        private byte[][] recipients;

        public PubSecHandler() {
        }

        PubSecHandler(byte[] key, byte[][] recipients) {
            this.recipients = recipients;
            setEncryptionKey(key);
            setKeyLength(128);
        }

        @Override
        public boolean hasProtectionPolicy() {
            return recipients != null;
        }

        @Override
        public void prepareDocumentForEncryption(PDDocument doc) throws IOException {
            PDEncryption enc = new PDEncryption();
            enc.setFilter(PUBSEC);
            enc.setSubFilter("adbe.pkcs7.s4");
            enc.setVersion(PDEncryption.VERSION2_VARIABLE_LENGTH_ALGORITHM);
            enc.setLength(128);
            enc.setRecipients(recipients);
            enc.setSecurityHandler(this);
            doc.setEncryptionDictionary(enc);
            doc.getDocument().setEncryptionDictionary(enc.getCOSObject());
        }

        @Override
        public void prepareForDecryption(PDEncryption encryption, COSArray documentIDArray, DecryptionMaterial decryptionMaterial) throws IOException {
            int length = encryption.getLength() > 0 ? encryption.getLength() : 40;
            setKeyLength(length);
            int n = encryption.getRecipientsLength();
            byte[][] all = new byte[n][];
            for (int i = 0; i < n; i++)
                all[i] = encryption.getRecipientStringAt(i).getBytes();
            IDN_AppProvider app = opening.get();
            byte[] key = knownKey.get();
            int permissions = -4;
            if (key == null) {
                if (app == null || n == 0)
                    throw new IOException("the document needs a certificate key");
                app.ndkHandleEventFromJni(3, PUBLIC_KEY, 0, new AppParams(), new AppParams());
                byte[] seed = null;
                for (int i = 0; i < n && seed == null; i++) {
                    AppParams in = new AppParams();
                    AppParams out = new AppParams();
                    in.setValue(1, all[i]);
                    app.ndkHandleEventFromJni(3, PUBLIC_KEY, 1, in, out);
                    byte[] plain = (byte[]) out.getValue(1);
                    if (plain != null && plain.length >= 24) {
                        seed = new byte[20];
                        System.arraycopy(plain, 0, seed, 0, 20);
                        permissions = out.getValue(2) instanceof Integer ? (Integer) out.getValue(2)
                                : ((plain[20] & 0xff) << 24) | ((plain[21] & 0xff) << 16) | ((plain[22] & 0xff) << 8) | (plain[23] & 0xff);
                    }
                }
                if (seed == null) {
                    app.ndkHandleEventFromJni(3, PUBLIC_KEY, 3, new AppParams(), new AppParams());
                    throw new IOException("no key opens the document");
                }
                key = fileKey(seed, all, length / 8);
            }
            setEncryptionKey(key);
            setCurrentAccessPermission(new AccessPermission(permissions));
            if (app != null)
                app.ndkHandleEventFromJni(3, PUBLIC_KEY, 2, new AppParams(), new AppParams());
        }
    }

    static byte[] fileKey(byte[] seed, byte[][] recipients, int length) throws IOException {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(seed);
            for (byte[] r : recipients)
                sha1.update(r);
            byte[] key = new byte[length];
            System.arraycopy(sha1.digest(), 0, key, 0, length);
            return key;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /* ================================================================================
     * Digital signatures
     */

    /** bytes the engine lends to the app through DN_FileAccess, by address */
    static final Map<Long, byte[]> files = new ConcurrentHashMap<Long, byte[]>();
    static final AtomicLong nextFile = new AtomicLong(1);

    public static int fileSize(long addr) {
        byte[] data = files.get(addr);
        return data == null ? -1 : data.length;
    }

    public static int readBlock(long addr, int offset, byte[] buffer, int bufOffset, int size) {
        byte[] data = files.get(addr);
        if (data == null || offset < 0 || offset > data.length)
            return -1;
        int n = Math.min(size, data.length - offset);
        System.arraycopy(data, offset, buffer, bufOffset, n);
        return n;
    }

    /** calls the app's signature handler with the file bytes and their signed ranges */
    static int callSignatureHandler(DN_PdfEngine.Session s, int event, byte[] file, int[] byteRange, byte[] contents, AppParams out) {
        long addr = nextFile.getAndIncrement();
        files.put(addr, file);
        try {
            ArrayList<Point> ranges = new ArrayList<Point>();
            for (int i = 0; i + 1 < byteRange.length; i += 2)
                ranges.add(new Point(byteRange[i], byteRange[i + 1]));
            AppParams in = new AppParams();
            in.setValue(0, new DN_FileAccess(new DN_Core(), addr));
            in.setValue(1, ranges);
            if (contents != null)
                in.setValue(2, contents);
            return s.provider.ndkHandleEventFromJni(3, SIGNATURE, event, in, out);
        } finally {
            files.remove(addr);
        }
    }

    /**
     * Adds a signature field to a page and signs the file: data 0 page, 1 the signature image, 2
     * filter, 3 sub filter, 4 the field box, 5 the signing time. The app's handler gives the
     * PKCS#7 of the signed byte ranges.
     */
    static int sign(final DN_PdfEngine.Session s, DM_Event e) throws IOException {
        if (s.path == null || s.provider == null || s.doc.isEncrypted())
            return DN_PdfEngine.ERR_PARAM;
        int pageIndex = (Integer) e.mDatas.getValue(0);
        Bitmap image = (Bitmap) e.mDatas.getValue(1);
        DM_RectF box = (DM_RectF) e.mDatas.getValue(4);
        if (pageIndex < 0 || pageIndex >= DN_PdfEngine.pageCount(s) || box == null)
            return DN_PdfEngine.ERR_PARAM;
        byte[] plain;
        synchronized (s) {
            plain = plainBytes(s.doc);
        }
        PDDocument doc = PDDocument.load(plain);
        final ByteArrayOutputStream signed = new ByteArrayOutputStream();
        SignatureOptions options = new SignatureOptions();
        try {
            final PDSignature signature = new PDSignature();
            signature.setFilter(COSName.getPDFName((String) e.mDatas.getValue(2)));
            signature.setSubFilter(COSName.getPDFName((String) e.mDatas.getValue(3)));
            if (e.mDatas.getValue(5) != null)
                signature.getCOSObject().setString(COSName.M, (String) e.mDatas.getValue(5));
            PDRectangle rect = new PDRectangle(Math.min(box.left, box.right), Math.min(box.top, box.bottom),
                    Math.abs(box.right - box.left), Math.abs(box.top - box.bottom));
            options.setVisualSignature(visualSignature(doc.getPage(pageIndex), rect, image));
            options.setPage(pageIndex);
            final boolean[] answered = new boolean[1];
            doc.addSignature(signature, new SignatureInterface() {
                @Override
                public byte[] sign(InputStream content) throws IOException {
                    int[] range = signature.getByteRange();
                    byte[] ranges = readAll(content);
                    // the file as written: the signed ranges around the /Contents placeholder
                    byte[] file = new byte[range[2] + range[3]];
                    System.arraycopy(ranges, 0, file, 0, range[1]);
                    for (int i = range[1]; i < range[2]; i++)
                        file[i] = '0';
                    file[range[1]] = '<';
                    file[range[2] - 1] = '>';
                    System.arraycopy(ranges, range[1], file, range[2], range[3]);
                    AppParams out = new AppParams();
                    int result = callSignatureHandler(s, 1, file, range, null, out);
                    byte[] pkcs7 = (byte[]) out.getValue(0);
                    if (result != 0 || pkcs7 == null)
                        throw new IOException("not signed");
                    answered[0] = true;
                    return pkcs7;
                }
            }, options);
            doc.saveIncremental(signed);
            if (!answered[0])
                return DN_PdfEngine.ERR_FORMAT;
        } finally {
            doc.close();
            options.close();
        }
        if (!replace(s.path, new Writer() {
            @Override
            public void write(File tmp) throws IOException {
                OutputStream out = new FileOutputStream(tmp);
                try {
                    signed.writeTo(out);
                } finally {
                    out.close();
                }
            }
        }))
            return DN_PdfEngine.ERR_FILE;
        return reopen(s, s.path, null);
    }

    /** a one-page document with a signature field in rect showing image, as PDFBox takes it */
    static InputStream visualSignature(PDPage page, PDRectangle rect, Bitmap image) throws IOException {
        PDDocument t = new PDDocument();
        try {
            PDPage p = new PDPage(page.getMediaBox());
            t.addPage(p);
            PDAcroForm form = new PDAcroForm(t);
            t.getDocumentCatalog().setAcroForm(form);
            PDSignatureField field = new PDSignatureField(form);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            form.setSignaturesExist(true);
            form.setAppendOnly(true);
            form.getCOSObject().setDirect(true);
            form.getFields().add(field);
            widget.setRectangle(rect);
            PDFormXObject xobject = new PDFormXObject(new PDStream(t));
            xobject.setResources(new PDResources());
            xobject.setFormType(1);
            xobject.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.getCOSObject().setDirect(true);
            PDAppearanceStream stream = new PDAppearanceStream(xobject.getCOSObject());
            appearance.setNormalAppearance(stream);
            widget.setAppearance(appearance);
            PDPageContentStream cs = new PDPageContentStream(t, stream);
            try {
                if (image != null) {
                    int w = image.getWidth(), h = image.getHeight();
                    int[] pixels = new int[w * h];
                    image.getPixels(pixels, 0, w, 0, 0, w, h);
                    BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                    bi.setRGB(0, 0, w, h, pixels, 0, w);
                    cs.drawImage(LosslessFactory.createFromImage(t, bi), 0, 0, rect.getWidth(), rect.getHeight());
                }
            } finally {
                cs.close();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            t.save(out);
            return new ByteArrayInputStream(out.toByteArray());
        } finally {
            t.close();
        }
    }

    /** the signature dictionary of the widget with that index among the page's annotations */
    static COSDictionary signatureOf(DN_PdfEngine.Session s, DM_Event e) throws IOException {
        Integer pageIndex = (Integer) e.mDatas.getValue(0);
        Integer annotIndex = (Integer) e.mDatas.getValue(1);
        if (pageIndex == null || annotIndex == null || pageIndex < 0 || pageIndex >= DN_PdfEngine.pageCount(s))
            return null;
        int i = 0;
        for (PDAnnotation a : s.doc.getPage(pageIndex).getAnnotations()) {
            if (a instanceof PDAnnotationPopup)
                continue;
            if (i++ != annotIndex)
                continue;
            COSDictionary field = a.getCOSObject();
            while (field != null && field.getDictionaryObject(COSName.V) == null)
                field = field.getCOSDictionary(COSName.PARENT);
            COSBase v = field == null ? null : field.getDictionaryObject(COSName.V);
            return v instanceof COSDictionary ? (COSDictionary) v : null;
        }
        return null;
    }

    /** data 2 gets 0 when the field holds a signature, -2 when not */
    static int signatureState(DN_PdfEngine.Session s, DM_Event e) throws IOException {
        synchronized (s) {
            e.mDatas.setValue(2, signatureOf(s, e) != null ? 0 : -2);
        }
        return DN_PdfEngine.OK;
    }

    /**
     * Verifies the signature of the field: the app's handler digests the signed byte ranges of the
     * file and checks them against /Contents; data 2 gets its answer, 3 the certificate
     * information and 4 the signing time.
     */
    static int verify(DN_PdfEngine.Session s, DM_Event e) throws IOException {
        COSDictionary sig;
        synchronized (s) {
            sig = signatureOf(s, e);
        }
        if (sig == null || s.path == null || s.provider == null) {
            e.mDatas.setValue(2, -2);
            return DN_PdfEngine.OK;
        }
        PDSignature signature = new PDSignature(sig);
        byte[] file = java.nio.file.Files.readAllBytes(new File(s.path).toPath());
        AppParams out = new AppParams();
        int result = callSignatureHandler(s, 2, file, signature.getByteRange(), signature.getContents(file), out);
        e.mDatas.setValue(2, result);
        e.mDatas.setValue(3, out.getValue(3));
        e.mDatas.setValue(4, sig.getString(COSName.M));
        return DN_PdfEngine.OK;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
