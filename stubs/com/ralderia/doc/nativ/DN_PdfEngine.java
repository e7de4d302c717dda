// Stand-in for the native document engine: the open documents, their pages, text and annotations, done with PDFBox.
package com.ralderia.doc.nativ;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.IAppFileAccess;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps open PDF documents in a process-wide map keyed by file id, loading them with PDFBox
 * through DN_Security and reporting failures as small integer codes instead of exceptions. open
 * replaces any session already held under the same id, and that session then serves page geometry,
 * rendering, text extraction, outline lookup and file queries until close removes it. Work that
 * touches a session's document or caches (saving, rendering, text extraction, outline ids) locks
 * the Session object. Page text is built once per page by a PDFTextStripper subclass and kept
 * until dropText clears it. Rendering draws into an AWT image and copies its pixels into the
 * Android bitmap.
 */
public class DN_PdfEngine {

    /** codes the Java side knows: 0 ok, 5 password needed or wrong, 100 no such file, 101 damaged */
    public static final int OK = 0;
    public static final int ERR_PASSWORD = 5;
    public static final int ERR_FILE = 100;
    public static final int ERR_FORMAT = 101;
    public static final int ERR_PARAM = 10;

    /** One open document. */
    public static class Session {
        public String fileId;
        public String path;
        public PDDocument doc;
        public PDFRenderer renderer;
        public IDN_AppProvider provider;
        public boolean owner;
        public int currentPage = -1, currentAnnot = -1;
        final Map<Long, PDOutlineItem> outlineNodes = new HashMap<Long, PDOutlineItem>();
        long nextNode = 1;
        final Map<Integer, PageText> texts = new HashMap<Integer, PageText>();
    }

    /** The characters of a page in reading order: whitespace between words and lines is kept. */
    public static class PageText {
        public final StringBuilder text = new StringBuilder();
        /** char boxes in page space (left, top, right, bottom with top above bottom), null for whitespace */
        public final ArrayList<RectF> boxes = new ArrayList<RectF>();
        /** runs of characters drawn together: box and text */
        public final ArrayList<RectF> runBoxes = new ArrayList<RectF>();
        public final ArrayList<String> runTexts = new ArrayList<String>();
    }

    static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    public static Session get(String fileId) {
        return fileId == null ? null : sessions.get(fileId);
    }

    /* ================================================================================
     * Documents
     */
    public static int open(String fileId, String path, IAppFileAccess access, String password, IDN_AppProvider provider) {
        if (fileId == null)
            return ERR_PARAM;
        Session old = sessions.remove(fileId);
        if (old != null)
            closeQuietly(old);
        PDDocument doc;
        try {
            String pwd = password == null ? "" : password;
            if (access != null) {
                doc = DN_Security.load(readAll(access), null, pwd, provider);
            } else {
                if (path == null || !new File(path).isFile())
                    return ERR_FILE;
                doc = DN_Security.load(null, new File(path), pwd, provider);
            }
        } catch (InvalidPasswordException e) {
            return ERR_PASSWORD;
        } catch (IOException e) {
            return ERR_FORMAT;
        } catch (RuntimeException e) {
            return ERR_FORMAT;
        }
        Session s = new Session();
        s.fileId = fileId;
        s.path = path;
        s.doc = doc;
        s.renderer = new PDFRenderer(doc);
        s.provider = provider;
        s.owner = !doc.isEncrypted() || doc.getCurrentAccessPermission().isOwnerPermission();
        sessions.put(fileId, s);
        return OK;
    }

    static byte[] readAll(IAppFileAccess access) throws IOException {
        int size = access.getSize();
        if (size <= 0)
            throw new IOException("empty");
        byte[] data = new byte[size];
        int done = 0;
        while (done < size) {
            int n = access.readBlock(done, data, done, Math.min(65536, size - done));
            if (n <= 0)
                throw new IOException("short read");
            done += n;
        }
        return data;
    }

    public static int close(String fileId) {
        Session s = sessions.remove(fileId);
        if (s == null)
            return ERR_PARAM;
        closeQuietly(s);
        return OK;
    }

    static void closeQuietly(Session s) {
        try {
            s.doc.close();
        } catch (IOException e) {
        }
    }

    /**
     * Writes the document to path (its own file when path is null); the file is replaced only once
     * the new copy is complete.
     */
    public static int save(String fileId, String path) {
        Session s = get(fileId);
        if (s == null)
            return ERR_PARAM;
        String dest = path != null ? path : s.path;
        if (dest == null)
            return ERR_PARAM;
        synchronized (s) {
            File target = new File(dest);
            File parent = target.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists())
                parent.mkdirs();
            File tmp = new File(parent, "." + target.getName() + ".saving");
            try {
                DN_Security.save(s.doc, tmp);
            } catch (IOException e) {
                tmp.delete();
                return ERR_FORMAT;
            }
            if (target.exists() && !target.delete()) {
                tmp.delete();
                return ERR_FILE;
            }
            if (!tmp.renameTo(target)) {
                tmp.delete();
                return ERR_FILE;
            }
        }
        return OK;
    }

    /* ================================================================================
     * Properties
     */
    public static int pageCount(Session s) {
        return s.doc.getNumberOfPages();
    }

    static PDRectangle box(PDPage page) {
        PDRectangle crop = page.getCropBox();
        return crop != null ? crop : page.getMediaBox();
    }

    static int rotation(PDPage page) {
        int r = page.getRotation() % 360;
        return r < 0 ? r + 360 : r;
    }

    /** page size as shown: the crop box, turned by the page rotation */
    public static PointF displaySize(Session s, int pageIndex) {
        PDPage page = s.doc.getPage(pageIndex);
        PDRectangle b = box(page);
        int r = rotation(page);
        if (r == 90 || r == 270)
            return new PointF(b.getHeight(), b.getWidth());
        return new PointF(b.getWidth(), b.getHeight());
    }

    /** maps page space to the shown page box: origin bottom left, y up */
    public static void pageMatrix(Session s, int pageIndex, Matrix m) {
        PDPage page = s.doc.getPage(pageIndex);
        PDRectangle b = box(page);
        float llx = b.getLowerLeftX(), lly = b.getLowerLeftY(), w = b.getWidth(), h = b.getHeight();
        float[] v;
        switch (rotation(page)) {
            case 90:
                v = new float[] {0, 1, -lly, -1, 0, w + llx, 0, 0, 1};
                break;
            case 180:
                v = new float[] {-1, 0, w + llx, 0, -1, h + lly, 0, 0, 1};
                break;
            case 270:
                v = new float[] {0, -1, h + lly, 1, 0, -llx, 0, 0, 1};
                break;
            default:
                v = new float[] {1, 0, -llx, 0, 1, -lly, 0, 0, 1};
                break;
        }
        m.setValues(v);
    }

    public static int permissions(Session s) {
        if (!s.doc.isEncrypted())
            return -1;
        return s.doc.getCurrentAccessPermission().getPermissionBytes();
    }

    /* ================================================================================
     * Rendering
     */
    /**
     * Renders the part bounds of the page drawn at size pixels into the top left corner of bitmap.
     */
    public static int render(Session s, int pageIndex, Bitmap bitmap, Rect bounds, android.graphics.Point size, int paper) {
        if (bitmap == null || bounds == null || size == null || bounds.width() <= 0 || bounds.height() <= 0)
            return ERR_PARAM;
        if (pageIndex < 0 || pageIndex >= pageCount(s))
            return ERR_PARAM;
        int w = Math.min(bounds.width(), bitmap.getWidth());
        int h = Math.min(bounds.height(), bitmap.getHeight());
        if (w <= 0 || h <= 0)
            return ERR_PARAM;
        PointF shown = displaySize(s, pageIndex);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            Color paperColor = new Color(paper == 0 ? 0xFFFFFFFF : paper, true);
            g.setBackground(paperColor);
            g.setColor(paperColor);
            g.fillRect(0, 0, w, h);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.translate(-bounds.left, -bounds.top);
            synchronized (s) {
                java.awt.geom.AffineTransform base = g.getTransform();
                s.renderer.renderPageToGraphics(pageIndex, g, size.x / shown.x, size.y / shown.y);
                g.setTransform(base);
                DN_Forms.drawList(s, pageIndex, g, size.x / shown.x, size.y / shown.y);
            }
        } catch (IOException e) {
            return ERR_FORMAT;
        } catch (RuntimeException e) {
            return ERR_FORMAT;
        } finally {
            g.dispose();
        }
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return OK;
    }

    /** a file page as an image of the given size, for thumbnails of files not open in the reader */
    public static int renderFile(String path, String password, int pageIndex, Bitmap bitmap, android.graphics.Point size) {
        PDDocument doc = null;
        try {
            doc = PDDocument.load(new File(path), password == null ? "" : password);
            Session s = new Session();
            s.doc = doc;
            s.renderer = new PDFRenderer(doc);
            return render(s, pageIndex, bitmap, new Rect(0, 0, size.x, size.y), size, 0xFFFFFFFF);
        } catch (InvalidPasswordException e) {
            return ERR_PASSWORD;
        } catch (IOException e) {
            return ERR_FORMAT;
        } finally {
            if (doc != null) {
                try {
                    doc.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /* ================================================================================
     * Text
     */
    public static PageText pageText(Session s, int pageIndex) throws IOException {
        synchronized (s) {
            PageText t = s.texts.get(pageIndex);
            if (t != null)
                return t;
            final PageText result = new PageText();
            final PDPage page = s.doc.getPage(pageIndex);
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> positions) {
                    RectF run = null;
                    StringBuilder runText = new StringBuilder();
                    for (TextPosition p : positions) {
                        RectF b = charBox(page, p);
                        String u = p.getUnicode();
                        if (u == null || u.length() == 0)
                            continue;
                        for (int i = 0; i < u.length(); i++) {
                            result.text.append(u.charAt(i));
                            result.boxes.add(b);
                        }
                        runText.append(u);
                        if (run == null)
                            run = new RectF(b);
                        else
                            run.set(Math.min(run.left, b.left), Math.max(run.top, b.top), Math.max(run.right, b.right), Math.min(run.bottom, b.bottom));
                    }
                    if (run != null) {
                        result.runBoxes.add(run);
                        result.runTexts.add(runText.toString());
                    }
                }

                @Override
                protected void writeWordSeparator() {
                    result.text.append(' ');
                    result.boxes.add(null);
                }

                @Override
                protected void writeLineSeparator() {
                    result.text.append('\n');
                    result.boxes.add(null);
                }
            };
            stripper.setSortByPosition(true);
            stripper.setStartPage(pageIndex + 1);
            stripper.setEndPage(pageIndex + 1);
            stripper.writeText(s.doc, new StringWriter());
            s.texts.put(pageIndex, result);
            return result;
        }
    }

    /** the box of a glyph in page space, top above bottom */
    static RectF charBox(PDPage page, TextPosition p) {
        // the text matrix gives the glyph origin on the baseline in page space
        float x = p.getTextMatrix().getTranslateX();
        float y = p.getTextMatrix().getTranslateY();
        float w = p.getWidthDirAdj();
        float h = p.getHeightDir();
        return new RectF(x, y + h, x + w, y - h * 0.25f);
    }

    public static void dropText(Session s) {
        synchronized (s) {
            s.texts.clear();
        }
    }

    /** tells the app that the page changed in the engine, so the reader loads its annotations anew */
    public static void pageChanged(Session s, int pageIndex) {
        if (s.provider == null)
            return;
        AppParams in = new AppParams();
        in.setValue(0, "OnPageContentModifiedFromJni");
        in.setValue(1, s.fileId);
        in.setValue(2, pageIndex);
        s.provider.ndkGet(in, new AppParams());
    }

    /* ================================================================================
     * Outline
     */
    public static long nodeId(Session s, PDOutlineItem item) {
        synchronized (s) {
            long id = s.nextNode++;
            s.outlineNodes.put(id, item);
            return id;
        }
    }

    public static PDOutlineItem node(Session s, long id) {
        synchronized (s) {
            return s.outlineNodes.get(id);
        }
    }

    /* ================================================================================
     * Files
     */
    public static byte[] bytesOf(PDDocument doc) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        return out.toByteArray();
    }

    public static ArrayList<byte[]> ids(Session s) {
        ArrayList<byte[]> list = new ArrayList<byte[]>();
        COSBase id = s.doc.getDocument().getTrailer().getDictionaryObject(COSName.ID);
        if (id instanceof COSArray) {
            for (COSBase b : (COSArray) id) {
                if (b instanceof org.apache.pdfbox.cos.COSString)
                    list.add(((org.apache.pdfbox.cos.COSString) b).getBytes());
            }
        }
        return list;
    }

    public static boolean hasForm(Session s) {
        COSDictionary acro = (COSDictionary) s.doc.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.ACRO_FORM);
        return acro != null && acro.getDictionaryObject(COSName.FIELDS) instanceof COSArray
                && ((COSArray) acro.getDictionaryObject(COSName.FIELDS)).size() > 0;
    }

    public static boolean hasXfa(Session s) {
        COSDictionary acro = (COSDictionary) s.doc.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.ACRO_FORM);
        return acro != null && acro.getDictionaryObject(COSName.getPDFName("XFA")) != null;
    }

    public static AccessPermission access(Session s) {
        return s.doc.getCurrentAccessPermission();
    }
}
