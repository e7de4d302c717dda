// Stand-in for the native utility library of the document engine: PDF merge, creation, password check and page thumbnails with PDFBox, sentence splitting, RSA checks and data encryption in Java; the licence check always refuses.
package com.ralderia.app.util;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.ralderia.doc.nativ.DN_PdfEngine;
import com.ralderia.view.filebrowser.list.FileItem;

import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AppNativeUtil {

    /**
     * Merges the PDFs files[1..] into files[0]. Returns 0, -100 when an input needs a password
     * that is not given or wrong, or -1 on any other failure.
     */
    public static int mergePDF(ArrayList<FileItem> files) {
        if (files == null || files.size() < 2)
            return -1;
        PDDocument target = new PDDocument();
        ArrayList<PDDocument> sources = new ArrayList<PDDocument>();
        try {
            PDFMergerUtility merger = new PDFMergerUtility();
            for (int i = 1; i < files.size(); i++) {
                FileItem item = files.get(i);
                PDDocument src = PDDocument.load(new File(item.path), item.passwd == null ? "" : item.passwd);
                src.setAllSecurityToBeRemoved(true);
                sources.add(src);
                merger.appendDocument(target, src);
            }
            target.save(new File(files.get(0).path));
            return 0;
        } catch (InvalidPasswordException e) {
            return -100;
        } catch (IOException e) {
            return -1;
        } finally {
            close(target);
            for (PDDocument d : sources)
                close(d);
        }
    }

    static void close(PDDocument d) {
        try {
            d.close();
        } catch (IOException e) {
        }
    }

    /** page sizes of the create dialog: letter, A3, A4, legal, ledger */
    static final PDRectangle[] SIZES = {PDRectangle.LETTER, PDRectangle.A3, PDRectangle.A4, PDRectangle.LEGAL,
            new PDRectangle(792, 1224)};

    /**
     * Creates a blank PDF at paths[0]: params are page count, page colour (ARGB), size index,
     * page style (0 blank, 1 lined, 2 grid, 3 graph, 4 music staves) and orientation (0
     * portrait, 1 landscape).
     */
    public static boolean createPDF(int type, ArrayList<String> paths, ArrayList<Integer> params) {
        if (paths == null || paths.isEmpty() || params == null || params.size() < 5)
            return false;
        int count = Math.max(1, params.get(0));
        int color = params.get(1);
        PDRectangle size = SIZES[Math.max(0, Math.min(SIZES.length - 1, params.get(2)))];
        int style = params.get(3);
        if (params.get(4) == 1)
            size = new PDRectangle(size.getHeight(), size.getWidth());
        PDDocument doc = new PDDocument();
        try {
            for (int i = 0; i < count; i++) {
                PDPage page = new PDPage(size);
                doc.addPage(page);
                PDPageContentStream cs = new PDPageContentStream(doc, page);
                float w = size.getWidth(), h = size.getHeight();
                cs.setNonStrokingColor(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f);
                cs.addRect(0, 0, w, h);
                cs.fill();
                cs.setStrokingColor(0.75f, 0.75f, 0.75f);
                cs.setLineWidth(0.5f);
                float m = 36;
                switch (style) {
                    case 1:
                        for (float y = h - m; y > m; y -= 24) {
                            cs.moveTo(m, y);
                            cs.lineTo(w - m, y);
                        }
                        break;
                    case 2:
                    case 3:
                        float step = style == 2 ? 24 : 12;
                        for (float y = h - m; y >= m; y -= step) {
                            cs.moveTo(m, y);
                            cs.lineTo(w - m, y);
                        }
                        for (float x = m; x <= w - m; x += step) {
                            cs.moveTo(x, m);
                            cs.lineTo(x, h - m);
                        }
                        break;
                    case 4:
                        for (float top = h - m; top - 32 > m; top -= 64) {
                            for (int l = 0; l < 5; l++) {
                                cs.moveTo(m, top - l * 8);
                                cs.lineTo(w - m, top - l * 8);
                            }
                        }
                        break;
                    default:
                        break;
                }
                cs.stroke();
                cs.close();
            }
            File out = new File(paths.get(0));
            if (out.getParentFile() != null)
                out.getParentFile().mkdirs();
            doc.save(out);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            close(doc);
        }
    }

    /** 0 when the file opens with passwd (or needs none), 1 when the password is wrong, -1 otherwise */
    public static int CheckPasswdImp(String passwd, String path) {
        PDDocument doc = null;
        try {
            doc = PDDocument.load(new File(path), passwd == null ? "" : passwd);
            return 0;
        } catch (InvalidPasswordException e) {
            return 1;
        } catch (IOException e) {
            return -1;
        } finally {
            if (doc != null)
                close(doc);
        }
    }

    /**
     * Checks sign (Base64) over data with the RSA key given as Base64 of length-prefixed modulus
     * and exponent.
     */
    public static boolean verifyRsaSign(String data, String sign, String key) {
        try {
            ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(key));
            byte[] modulus = new byte[b.getInt()];
            b.get(modulus);
            byte[] exponent = new byte[b.getInt()];
            b.get(exponent);
            PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
            byte[] signature = Base64.getDecoder().decode(sign);
            for (String algorithm : new String[] {"SHA1withRSA", "SHA256withRSA", "MD5withRSA"}) {
                Signature s = Signature.getInstance(algorithm);
                s.initVerify(pub);
                s.update(data.getBytes(StandardCharsets.UTF_8));
                if (s.verify(signature))
                    return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /** the file length (/L) the linearization dictionary at the start of a PDF gives, or 0 */
    public int getFileSizeFromSchema(byte[] data) {
        if (data == null)
            return 0;
        String head = new String(data, 0, Math.min(data.length, 2048), StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile("/Linearized.*?/L\\s+(\\d+)", Pattern.DOTALL).matcher(head);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /**
     * Splits text into sentences, with the Windows code page of the script each is written in
     * (0 for Latin text).
     */
    public static void splitSentenceByLanguage(String text, ArrayList<String> sentences, ArrayList<Integer> encodings) {
        if (text == null)
            return;
        StringBuilder current = new StringBuilder();
        int page = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int cp = codePage(c);
            if (cp != -1 && page != -1 && cp != page && current.toString().trim().length() > 0) {
                add(sentences, encodings, current, page);
            }
            if (cp != -1)
                page = cp;
            current.append(c);
            if (".!?;\n\u3002\uff01\uff1f\uff1b".indexOf(c) >= 0) {
                add(sentences, encodings, current, page);
                page = -1;
            }
        }
        add(sentences, encodings, current, page);
    }

    static void add(ArrayList<String> sentences, ArrayList<Integer> encodings, StringBuilder s, int page) {
        String t = s.toString().trim();
        s.setLength(0);
        if (t.length() == 0)
            return;
        sentences.add(t);
        encodings.add(page == -1 ? 0 : page);
    }

    /** code page of a letter's script, -1 for characters of any script */
    static int codePage(char c) {
        Character.UnicodeScript s = Character.UnicodeScript.of(c);
        switch (s) {
            case HAN: return 936;
            case HIRAGANA: case KATAKANA: return 932;
            case HANGUL: return 949;
            case CYRILLIC: return 1251;
            case GREEK: return 1253;
            case HEBREW: return 1255;
            case ARABIC: return 1256;
            case THAI: return 874;
            case LATIN: return 0;
            default: return -1;
        }
    }

    /** the licence server of the maker cannot be reached: no licence is ever accepted */
    public static String checkLicense(String keyFile, String serialNumber) {
        return "Failed";
    }

    /** AES with a key made from secretKey (MD5); Base64 text */
    public static String encryptData(String data, String secretKey) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, key(secretKey));
        return Base64.getEncoder().encodeToString(c.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decryptData(String data, String secretKey) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, key(secretKey));
        return new String(c.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }

    static SecretKeySpec key(String secretKey) throws Exception {
        return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(secretKey.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    /**
     * Draws page pageIndex of the PDF at path into bitmap at size pixels (a thumbnail). Type 3
     * files (not PDF) are not drawn. Returns 0 when drawn.
     */
    public static int drawPageEx(int type, String path, int pageIndex, Bitmap bitmap, Point offset, Point size, int flags) {
        if (type == 3 || path == null || bitmap == null || size == null)
            return -1;
        return DN_PdfEngine.renderFile(path, null, pageIndex, bitmap, size);
    }
}
