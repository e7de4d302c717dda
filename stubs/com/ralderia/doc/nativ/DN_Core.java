// Stand-in for the native document engine's core (JNI side of the document tasks): hands on to PDFBox through DN_PdfEngine.
package com.ralderia.doc.nativ;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AppResult;
import com.ralderia.app.common.IAppFileAccess;
import com.ralderia.doc.model.DM_Document;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class DN_Core {

    public DN_Core() {
    }

    /**
     * Opens the file at path (or read through access) under the id fileId. Returns 0, 5 when a
     * password is needed or the given one is wrong, 100 when there is no file, 101 when it cannot
     * be read as a PDF.
     */
    public int openDocument(int fileType, Object reserved1, Object reserved2, String path, IAppFileAccess access,
                            String tag, String fileId, String password, Object reserved3, Object reserved4,
                            Object reserved5, AppParams modulesData, IDN_AppProvider provider) {
        return DN_PdfEngine.open(fileId, path, access, password, provider);
    }

    /**
     * Fills the property slots: 1 page count, 2 permission bits, 3 security permissions, 4 owner
     * access, 5 XFA form, 6 page sizes, 7 security handler name, 8 security type, 9 signature
     * permissions, 10 form, 11 file ids, 12 to 14 connected-document ids, 15 signature type, 16
     * page labels, 18 title.
     */
    public int getDocumentProperties(String fileId, AppParams params) {
        DN_PdfEngine.Session s = DN_PdfEngine.get(fileId);
        if (s == null || params == null)
            return DN_PdfEngine.ERR_PARAM;
        synchronized (s) {
            int count = DN_PdfEngine.pageCount(s);
            boolean encrypted = s.doc.isEncrypted();
            int permissions = DN_PdfEngine.permissions(s);
            ArrayList<PointF> sizes = new ArrayList<PointF>();
            for (int i = 0; i < count; i++)
                sizes.add(DN_PdfEngine.displaySize(s, i));
            ArrayList<String> labels = new ArrayList<String>();
            String[] named = null;
            try {
                PDPageLabels pl = s.doc.getDocumentCatalog().getPageLabels();
                if (pl != null)
                    named = pl.getLabelsByPageIndices();
            } catch (IOException e) {
            }
            for (int i = 0; i < count; i++)
                labels.add(named != null && i < named.length && named[i] != null ? named[i] : String.valueOf(i + 1));
            PDDocumentInformation info = s.doc.getDocumentInformation();
            params.setValue(1, count);
            params.setValue(2, permissions);
            params.setValue(3, permissions);
            params.setValue(4, s.owner);
            params.setValue(5, DN_PdfEngine.hasXfa(s) ? 1 : 0);
            params.setValue(6, sizes);
            params.setValue(7, DN_Security.handlerName(s.doc));
            params.setValue(8, DN_Security.securityType(s.doc));
            params.setValue(9, -1);
            params.setValue(10, DN_PdfEngine.hasForm(s) ? 1 : 0);
            params.setValue(11, DN_PdfEngine.ids(s));
            params.setValue(12, null);
            String[] cpdf = DN_Connected.ids(s);
            params.setValue(13, cpdf[0]);
            params.setValue(14, cpdf[1]);
            boolean signed = false;
            try {
                signed = !s.doc.getSignatureDictionaries().isEmpty();
            } catch (IOException e) {
            }
            params.setValue(15, signed ? 1 : 0);
            params.setValue(16, labels);
            params.setValue(18, info != null ? info.getTitle() : null);
        }
        return DN_PdfEngine.OK;
    }

    /**
     * Document information, 13 entries: author, subject, creation date, modification date, flags,
     * producer, creation date, modification date, trapped, language, encryption, filter, dirty.
     */
    public int getDocumentInfo(String fileId, ArrayList<String> data) {
        DN_PdfEngine.Session s = DN_PdfEngine.get(fileId);
        if (s == null || data == null)
            return DN_PdfEngine.ERR_PARAM;
        synchronized (s) {
            PDDocumentInformation info = s.doc.getDocumentInformation();
            String created = info.getCOSObject().getString(COSName.CREATION_DATE);
            String modified = info.getCOSObject().getString(COSName.MOD_DATE);
            String lang = s.doc.getDocumentCatalog().getLanguage();
            data.clear();
            data.add(nz(info.getAuthor()));
            data.add(nz(info.getSubject()));
            data.add(nz(created));
            data.add(nz(modified));
            data.add("0");
            data.add(nz(info.getProducer()));
            data.add(nz(created));
            data.add(nz(modified));
            data.add(nz(info.getTrapped()));
            data.add(nz(lang));
            data.add(s.doc.isEncrypted() ? "Standard" : "");
            data.add(s.doc.isEncrypted() && s.doc.getEncryption() != null ? nz(s.doc.getEncryption().getFilter()) : "");
            data.add("0");
        }
        return DN_PdfEngine.OK;
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    public void testTest(int operation, AppParams args, AppParams result) {
    }

    public int saveDocument(String fileId, String savePath, boolean incremental, boolean keepCopy) {
        return DN_PdfEngine.save(fileId, savePath);
    }

    public int closeDocument(String fileId, AppParams params) {
        return DN_PdfEngine.close(fileId);
    }

    /**
     * pageSize and pageBox get the size of the page as shown, in points; matrix maps the page
     * space to that box (origin bottom left).
     */
    public int getPageSize(String fileId, int pageIndex, PointF pageSize, PointF pageBox, Matrix matrix) {
        DN_PdfEngine.Session s = DN_PdfEngine.get(fileId);
        if (s == null || pageIndex < 0 || pageIndex >= DN_PdfEngine.pageCount(s))
            return DN_PdfEngine.ERR_PARAM;
        synchronized (s) {
            PointF size = DN_PdfEngine.displaySize(s, pageIndex);
            pageSize.set(size.x, size.y);
            pageBox.set(size.x, size.y);
            DN_PdfEngine.pageMatrix(s, pageIndex, matrix);
        }
        return DN_PdfEngine.OK;
    }

    /**
     * The engine keeps the fixed layout when reflowing: the page scaled to width.
     */
    public int getReflowPageSize(String fileId, int pageIndex, int width, int height, PointF pageSize, PointF pageBox, Matrix matrix) {
        int result = getPageSize(fileId, pageIndex, pageSize, pageBox, matrix);
        if (result == DN_PdfEngine.OK && width > 0 && pageSize.x > 0) {
            float f = width / pageSize.x;
            pageSize.set(width, pageSize.y * f);
        }
        return result;
    }

    /** the page rotation in quarter turns */
    public int getPageRotate(String fileId, int pageIndex, AppResult result) {
        DN_PdfEngine.Session s = DN_PdfEngine.get(fileId);
        if (s == null || pageIndex < 0 || pageIndex >= DN_PdfEngine.pageCount(s)) {
            result.mResult = 0;
            return DN_PdfEngine.ERR_PARAM;
        }
        synchronized (s) {
            result.mResult = DN_PdfEngine.rotation(s.doc.getPage(pageIndex)) / 90;
        }
        return DN_PdfEngine.OK;
    }

    public int getContentText(String fileId, int pageIndex, StringBuffer text) {
        DN_PdfEngine.Session s = DN_PdfEngine.get(fileId);
        if (s == null || pageIndex < 0 || pageIndex >= DN_PdfEngine.pageCount(s))
            return DN_PdfEngine.ERR_PARAM;
        try {
            text.append(DN_PdfEngine.pageText(s, pageIndex).text);
        } catch (IOException e) {
            return DN_PdfEngine.ERR_FORMAT;
        }
        return DN_PdfEngine.OK;
    }

    /**
     * Finds keyword on a page, ignoring case: one result per hit with the sentence around it and
     * the boxes of the hit, one per line.
     */
    public int searchPage(String fileId, int pageIndex, String keyword, ArrayList<DM_Document.SearchResult> results) {
        DN_PdfEngine.Session s = DN_PdfEngine.get(fileId);
        if (s == null || keyword == null || keyword.length() == 0 || pageIndex < 0 || pageIndex >= DN_PdfEngine.pageCount(s))
            return DN_PdfEngine.ERR_PARAM;
        DN_PdfEngine.PageText t;
        try {
            t = DN_PdfEngine.pageText(s, pageIndex);
        } catch (IOException e) {
            return DN_PdfEngine.ERR_FORMAT;
        }
        String text = t.text.toString();
        String hay = text.toLowerCase(Locale.ROOT);
        String needle = keyword.toLowerCase(Locale.ROOT);
        int from = 0;
        while (true) {
            int at = hay.indexOf(needle, from);
            if (at < 0)
                break;
            int start = Math.max(0, at - 20);
            int end = Math.min(text.length(), at + needle.length() + 40);
            String sentence = text.substring(start, end).replace('\n', ' ');
            DM_Document.SearchResult r = new DM_Document.SearchResult(pageIndex, sentence, at - start);
            RectF line = null;
            for (int i = at; i < at + needle.length(); i++) {
                RectF b = t.boxes.get(i);
                if (b == null)
                    continue;
                if (line != null && Math.abs(line.bottom - b.bottom) < Math.abs(b.top - b.bottom) / 2) {
                    line.set(Math.min(line.left, b.left), Math.max(line.top, b.top), Math.max(line.right, b.right), Math.min(line.bottom, b.bottom));
                } else {
                    if (line != null)
                        r.mRects.add(line);
                    line = new RectF(b);
                }
            }
            if (line != null)
                r.mRects.add(line);
            results.add(r);
            from = at + needle.length();
        }
        return DN_PdfEngine.OK;
    }

    public int getOutlineInfo(String fileId, DM_Document.OutlineItem item) {
        return DN_PageBridge.outline(DN_PdfEngine.get(fileId), item);
    }

    public int setCurrentAnnot(String fileId, int pageIndex, int annotIndex) {
        DN_PdfEngine.Session s = DN_PdfEngine.get(fileId);
        if (s == null)
            return DN_PdfEngine.ERR_PARAM;
        s.currentPage = pageIndex;
        s.currentAnnot = annotIndex;
        return DN_PdfEngine.OK;
    }

    // The engine renders every request afresh, so its caches are only the page texts.
    public int removeNotNeededCaches(String fileId, int pageIndex) {
        return DN_PdfEngine.get(fileId) == null ? DN_PdfEngine.ERR_PARAM : DN_PdfEngine.OK;
    }

    public int removeDirtyCaches(String fileId, int pageIndex, RectF dirtyRect) {
        DN_PdfEngine.Session s = DN_PdfEngine.get(fileId);
        if (s == null)
            return DN_PdfEngine.ERR_PARAM;
        synchronized (s) {
            s.texts.remove(pageIndex);
        }
        return DN_PdfEngine.OK;
    }

    public int removeAllCaches(String fileId) {
        DN_PdfEngine.Session s = DN_PdfEngine.get(fileId);
        if (s == null)
            return DN_PdfEngine.ERR_PARAM;
        DN_PdfEngine.dropText(s);
        return DN_PdfEngine.OK;
    }

    // Files the engine lends to the app (the bytes a signature handler digests).
    public int utilFileGetSize(long addr) {
        return DN_Security.fileSize(addr);
    }

    public int utilFileReadBlock(long addr, int offset, byte[] buffer, int bufOffset, int size) {
        return DN_Security.readBlock(addr, offset, buffer, bufOffset, size);
    }
}
