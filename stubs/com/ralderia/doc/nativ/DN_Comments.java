// Stand-in for the native document engine's comment tools: comments imported from and exported to FDF ("IOPortTool") and summed up in a new PDF ("MoreCommentsTool"), done with PDFBox.
package com.ralderia.doc.nativ;

import com.ralderia.doc.model.DM_Event;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDSimpleFileSpecification;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotation;
import org.apache.pdfbox.pdmodel.fdf.FDFDictionary;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DN_Comments {

    static final String IOPORT = "IOPortTool", SUMMARY = "MoreCommentsTool";

    /** annotations that are no comments */
    static final List<String> NOT_COMMENTS = Arrays.asList("Popup", "Link", "Widget", "Screen", "Movie", "Sound", "RichMedia");

    public static boolean handles(String toolName) {
        return IOPORT.equals(toolName) || SUMMARY.equals(toolName);
    }

    /**
     * IOPortTool: type 1 reads the comments of the FDF at slot 1 into the document (their count to
     * slot 101), type 2 writes the document's comments to an FDF at slot 1. MoreCommentsTool type
     * 1 writes a PDF summing the comments up to slot 1: slot 2 true for the comments alone, false
     * for each page with comments followed by its list.
     */
    public static int event(DN_PdfEngine.Session s, String toolName, DM_Event event) {
        String path = (String) event.mDatas.getValue(1);
        if (path == null)
            return DN_PdfEngine.ERR_PARAM;
        synchronized (s) {
            try {
                if (IOPORT.equals(toolName) && event.mType == 1)
                    event.mDatas.setValue(101, importFdf(s, path));
                else if (IOPORT.equals(toolName) && event.mType == 2)
                    exportFdf(s, path);
                else if (SUMMARY.equals(toolName) && event.mType == 1)
                    summary(s, path, Boolean.TRUE.equals(event.mDatas.getValue(2)));
                else
                    return DN_PdfEngine.ERR_PARAM;
            } catch (IOException e) {
                return DN_PdfEngine.ERR_FORMAT;
            } catch (RuntimeException e) {
                return DN_PdfEngine.ERR_FORMAT;
            }
        }
        return DN_PdfEngine.OK;
    }

    static boolean isComment(PDAnnotation a) {
        return a instanceof PDAnnotationMarkup && a.getSubtype() != null && !NOT_COMMENTS.contains(a.getSubtype());
    }

    /** a copy of a value that stands alone: references followed, streams and pages left out */
    static COSBase plain(COSBase b, int depth) {
        if (b instanceof COSObject)
            b = ((COSObject) b).getObject();
        if (b == null || b instanceof COSStream || depth > 8)
            return null;
        if (b instanceof COSDictionary) {
            COSDictionary d = (COSDictionary) b;
            if (COSName.PAGE.equals(d.getCOSName(COSName.TYPE)) || COSName.ANNOT.equals(d.getCOSName(COSName.TYPE)))
                return null;
            COSDictionary copy = new COSDictionary();
            for (COSName key : d.keySet()) {
                COSBase v = plain(d.getItem(key), depth + 1);
                if (v != null)
                    copy.setItem(key, v);
            }
            return copy;
        }
        if (b instanceof COSArray) {
            COSArray copy = new COSArray();
            for (COSBase v : (COSArray) b) {
                COSBase p = plain(v, depth + 1);
                if (p != null)
                    copy.add(p);
            }
            return copy;
        }
        return b;
    }

    static final COSName IRT = COSName.getPDFName("IRT");

    /** an annotation's own entries, without its links to pages, popups, appearances and parents */
    static COSDictionary copy(COSDictionary annot) {
        COSDictionary copy = new COSDictionary();
        for (COSName key : annot.keySet()) {
            if (Arrays.asList(LINKS).contains(key))
                continue;
            COSBase v = plain(annot.getItem(key), 1);
            if (v != null)
                copy.setItem(key, v);
        }
        return copy;
    }

    static final COSName[] LINKS = {COSName.P, COSName.POPUP, COSName.AP, COSName.PARENT, IRT};

    static void exportFdf(DN_PdfEngine.Session s, String path) throws IOException {
        FDFDocument fdf = new FDFDocument();
        try {
            FDFDictionary dict = fdf.getCatalog().getFDF();
            List<FDFAnnotation> list = new ArrayList<FDFAnnotation>();
            for (int i = 0; i < DN_PdfEngine.pageCount(s); i++) {
                for (PDAnnotation a : s.doc.getPage(i).getAnnotations()) {
                    if (!isComment(a))
                        continue;
                    COSDictionary copy = copy(a.getCOSObject());
                    // a reply names the comment it answers by that one's name
                    PDAnnotation irt = ((PDAnnotationMarkup) a).getInReplyTo();
                    if (irt != null && irt.getAnnotationName() != null)
                        copy.setString(IRT, irt.getAnnotationName());
                    copy.setItem(COSName.PAGE, COSInteger.get(i));
                    list.add(FDFAnnotation.create(copy));
                }
            }
            dict.setAnnotations(list);
            if (s.path != null)
                dict.setFile(new PDSimpleFileSpecification(new org.apache.pdfbox.cos.COSString(new File(s.path).getName())));
            File out = new File(path);
            if (out.getParentFile() != null)
                out.getParentFile().mkdirs();
            fdf.save(out);
        } finally {
            fdf.close();
        }
    }

    static int importFdf(DN_PdfEngine.Session s, String path) throws IOException {
        FDFDocument fdf = FDFDocument.load(new File(path));
        int count = 0;
        try {
            List<FDFAnnotation> list = fdf.getCatalog().getFDF().getAnnotations();
            if (list == null)
                return 0;
            List<PDAnnotation> added = new ArrayList<PDAnnotation>();
            List<String> replies = new ArrayList<String>();
            Set<Integer> pages = new TreeSet<Integer>();
            for (FDFAnnotation f : list) {
                COSDictionary d = copy(f.getCOSObject());
                int pageIndex = d.getInt(COSName.PAGE, 0);
                if (pageIndex < 0 || pageIndex >= DN_PdfEngine.pageCount(s))
                    continue;
                d.removeItem(COSName.PAGE);
                String irt = f.getCOSObject().getDictionaryObject(IRT) instanceof org.apache.pdfbox.cos.COSString ? f.getCOSObject().getString(IRT) : null;
                d.setItem(COSName.TYPE, COSName.ANNOT);
                PDPage page = s.doc.getPage(pageIndex);
                PDAnnotation a = PDAnnotation.createAnnotation(d);
                List<PDAnnotation> annots = page.getAnnotations();
                String nm = a.getAnnotationName();
                if (nm != null) {
                    // the same comment comes in once: an earlier copy gives way
                    for (int i = annots.size() - 1; i >= 0; i--)
                        if (nm.equals(annots.get(i).getAnnotationName()))
                            annots.remove(i);
                }
                a.setPage(page);
                annots.add(a);
                page.setAnnotations(annots);
                DN_PageBridge.appearance(s, a);
                added.add(a);
                replies.add(irt);
                pages.add(pageIndex);
                count++;
            }
            // replies find the comments they answer once all are in
            for (int i = 0; i < added.size(); i++) {
                if (replies.get(i) == null || !(added.get(i) instanceof PDAnnotationMarkup))
                    continue;
                PDAnnotation target = find(s, replies.get(i));
                if (target != null)
                    ((PDAnnotationMarkup) added.get(i)).setInReplyTo(target);
            }
            DN_PdfEngine.dropText(s);
            // the reader loads the pages that took comments anew, so they show at once
            for (int p : pages)
                DN_PdfEngine.pageChanged(s, p);
        } finally {
            fdf.close();
        }
        return count;
    }

    static PDAnnotation find(DN_PdfEngine.Session s, String nm) throws IOException {
        for (int i = 0; i < DN_PdfEngine.pageCount(s); i++)
            for (PDAnnotation a : s.doc.getPage(i).getAnnotations())
                if (nm.equals(a.getAnnotationName()))
                    return a;
        return null;
    }

    /* ================================================================================
     * Summary
     */
    static final float MARGIN = 40, SIZE = 10, LEAD = 14;

    /** writes lines of text down pages of the summary; a full page goes on to a new one */
    static class Writer {
        final PDDocument out;
        final PDFont font = PDType1Font.HELVETICA, bold = PDType1Font.HELVETICA_BOLD;
        PDPageContentStream cs;
        float left, right, y;

        Writer(PDDocument out) {
            this.out = out;
        }

        void newPage(float left, float right) throws IOException {
            close();
            PDPage page = new PDPage(PDRectangle.A4);
            out.addPage(page);
            cs = new PDPageContentStream(out, page);
            this.left = left;
            this.right = right;
            y = PDRectangle.A4.getHeight() - MARGIN;
        }

        void line(String text, boolean strong) throws IOException {
            PDFont f = strong ? bold : font;
            for (String part : wrap(f, text == null ? "" : text, right - left)) {
                if (y < MARGIN + LEAD)
                    newPage(MARGIN, PDRectangle.A4.getWidth() - MARGIN);
                cs.beginText();
                cs.setFont(f, SIZE);
                cs.newLineAtOffset(left, y - SIZE);
                cs.showText(part);
                cs.endText();
                y -= LEAD;
            }
        }

        void close() throws IOException {
            if (cs != null)
                cs.close();
            cs = null;
        }

        /** the text in lines that fit width, in characters the font shows */
        static List<String> wrap(PDFont f, String text, float width) throws IOException {
            List<String> lines = new ArrayList<String>();
            for (String para : text.split("\r\n|\r|\n", -1)) {
                StringBuilder clean = new StringBuilder();
                for (char c : para.toCharArray()) {
                    try {
                        f.encode(String.valueOf(c));
                        clean.append(c);
                    } catch (Exception e) {
                        clean.append('?');
                    }
                }
                String rest = clean.toString();
                while (f.getStringWidth(rest) / 1000 * SIZE > width && rest.length() > 1) {
                    int cut = rest.length() - 1;
                    while (cut > 1 && f.getStringWidth(rest.substring(0, cut)) / 1000 * SIZE > width)
                        cut--;
                    int space = rest.lastIndexOf(' ', cut);
                    if (space > 0)
                        cut = space;
                    lines.add(rest.substring(0, cut));
                    rest = rest.substring(cut).trim();
                }
                lines.add(rest);
            }
            return lines;
        }
    }

    static String describe(PDAnnotation a) {
        PDAnnotationMarkup m = (PDAnnotationMarkup) a;
        StringBuilder b = new StringBuilder(a.getSubtype());
        if (m.getTitlePopup() != null && m.getTitlePopup().length() > 0)
            b.append("  ").append(m.getTitlePopup());
        String date = a.getModifiedDate() != null ? a.getModifiedDate() : a.getCOSObject().getString(COSName.CREATION_DATE);
        if (date != null)
            b.append("  ").append(date);
        return b.toString();
    }

    static void summary(DN_PdfEngine.Session s, String path, boolean commentsOnly) throws IOException {
        PDDocument out = new PDDocument();
        try {
            Writer w = new Writer(out);
            float width = PDRectangle.A4.getWidth();
            if (commentsOnly) {
                w.newPage(MARGIN, width - MARGIN);
                w.line(s.path != null ? new File(s.path).getName() : "", true);
            }
            LayerUtility layers = new LayerUtility(out);
            for (int i = 0; i < DN_PdfEngine.pageCount(s); i++) {
                List<PDAnnotation> comments = new ArrayList<PDAnnotation>();
                for (PDAnnotation a : s.doc.getPage(i).getAnnotations())
                    if (isComment(a))
                        comments.add(a);
                if (comments.isEmpty())
                    continue;
                if (commentsOnly) {
                    w.line("", false);
                    w.line("Page " + (i + 1), true);
                } else {
                    // the page drawn small on the left, its comments listed on the right
                    w.newPage(width / 2 + 10, width - MARGIN);
                    PDFormXObject form = layers.importPageAsForm(s.doc, i);
                    PDRectangle box = form.getBBox();
                    float scale = Math.min((width / 2 - MARGIN) / box.getWidth(), (PDRectangle.A4.getHeight() - 2 * MARGIN) / box.getHeight());
                    w.cs.saveGraphicsState();
                    w.cs.transform(new org.apache.pdfbox.util.Matrix(scale, 0, 0, scale,
                            MARGIN - box.getLowerLeftX() * scale, PDRectangle.A4.getHeight() - MARGIN - box.getUpperRightY() * scale));
                    w.cs.drawForm(form);
                    w.cs.restoreGraphicsState();
                    w.line("Page " + (i + 1), true);
                }
                int n = 1;
                for (PDAnnotation a : comments) {
                    w.line(n++ + ". " + describe(a), false);
                    if (a.getContents() != null && a.getContents().length() > 0)
                        w.line(a.getContents(), false);
                }
            }
            if (out.getNumberOfPages() == 0) {
                w.newPage(MARGIN, width - MARGIN);
                w.line(s.path != null ? new File(s.path).getName() : "", true);
            }
            w.close();
            File file = new File(path);
            if (file.getParentFile() != null)
                file.getParentFile().mkdirs();
            out.save(file);
        } finally {
            out.close();
        }
    }
}
