// Stand-in for the native document engine's annotation side: writes the kind-specific values of the annotation events into the PDF, reads them back into the models, and does the document events of the annotation handlers (attachments, media, links, live ink, save, flatten, compress), with PDFBox.
package com.ralderia.doc.nativ;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_PointF;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_UndoItem;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionLaunch;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionRemoteGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationPopup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderEffectDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.util.Matrix;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Works as the native engine's annotation side on top of PDFBox. write and its helpers copy the
 * kind-specific values of an undo item into a PDAnnotation, taking the old or the new values by
 * the old flag; load reads those values back into a DM_Annot through setter calls made by name;
 * appearance draws a framed label for stamps and for screens that have no appearance. Model fields
 * and app helpers are reached by reflection: callStatic gives null and set does nothing when the
 * lookup fails. event sends handler events to the attachment, media, link and live-ink code and
 * returns NOT_MINE for the rest, and the attachment, media and link lookups hold the session lock.
 * flattenTool saves the document, or flattens or JPEG-recompresses a byte copy of it into a hidden
 * part file that is then renamed over the target. Live ink keeps one Canvas and one Paint per file
 * id in static maps; the bitmap event sets them, the point events draw with them, and event 16
 * drops them.
 */
public class DN_AnnotWriter {

    /** not an event of this side: DN_PageBridge goes on with it */
    static final int NOT_MINE = -1;

    /* ================================================================================
     * Colours: the models keep 0xAABBGGRR (red in the low byte), the file keeps RGB
     */
    public static PDColor pdColor(int bgr) {
        return new PDColor(new float[] {(bgr & 0xFF) / 255f, ((bgr >> 8) & 0xFF) / 255f, ((bgr >> 16) & 0xFF) / 255f}, PDDeviceRGB.INSTANCE);
    }

    /** an RGB colour of the file as the models keep it */
    public static int bgr(int rgb) {
        return ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF);
    }

    /** the models keep opacity as alpha, 0 to 255 */
    public static float opacity(int alpha) {
        return (alpha & 0xFF) / 255f;
    }

    /* ================================================================================
     * Reflection (the engine reaches the models as JNI does)
     */
    static Object get(Object target, String name) {
        return target == null ? null : DN_PageBridge.field(target, name);
    }

    static boolean has(Object target, String name) {
        for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
            try {
                k.getDeclaredField(name);
                return true;
            } catch (NoSuchFieldException e) {
            }
        }
        return false;
    }

    static void set(Object target, String name, Object value) {
        for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (Exception e) {
            }
        }
    }

    static String str(Object o) {
        return o instanceof String && ((String) o).length() > 0 ? (String) o : null;
    }

    static Object callStatic(String cls, String name, Class<?> type, Object arg) {
        try {
            Method m = Class.forName(cls).getDeclaredMethod(name, type);
            m.setAccessible(true);
            return m.invoke(null, arg);
        } catch (Exception e) {
            return null;
        }
    }

    /** the value of the undo item's field name, or of its old counterpart oldName when old */
    static Object pick(DM_UndoItem u, boolean old, String name, String oldName) {
        if (old && oldName != null && has(u, oldName))
            return get(u, oldName);
        return get(u, name);
    }

    /* ================================================================================
     * Creating: the handler names that are no PDF subtype
     */
    public static PDAnnotation create(String type, String handlerName) {
        if ("FreeTextTypewriter".equals(type) || "FreeTextCallout".equals(type)) {
            PDAnnotationMarkup m = new PDAnnotationMarkup();
            m.getCOSObject().setName(COSName.SUBTYPE, PDAnnotationMarkup.SUB_TYPE_FREETEXT);
            m.getCOSObject().setName(COSName.IT, "FreeTextTypewriter".equals(type)
                    ? PDAnnotationMarkup.IT_FREE_TEXT_TYPE_WRITER : PDAnnotationMarkup.IT_FREE_TEXT_CALLOUT);
            return m;
        }
        if ("FileAttachment".equals(type))
            return new PDAnnotationFileAttachment();
        return DN_PageBridge.create(type);
    }

    /* ================================================================================
     * Writing the kind-specific values of the undo item
     */
    public static void apply(DN_PdfEngine.Session s, PDPage page, PDAnnotation a, DM_UndoItem u, boolean old) {
        try {
            write(s, page, a, u, old);
        } catch (IOException e) {
        }
    }

    @SuppressWarnings("unchecked")
    static void write(DN_PdfEngine.Session s, PDPage page, PDAnnotation a, DM_UndoItem u, boolean old) throws IOException {
        String sub = a.getSubtype();
        PDAnnotationMarkup m = a instanceof PDAnnotationMarkup ? (PDAnnotationMarkup) a : null;
        AppParams datas = old ? u.mOldDatas : u.mDatas;
        // text markup: quads as annot.tm.Quad or as rectangles DM_RectF
        if (m != null && ("Highlight".equals(sub) || "Underline".equals(sub) || "StrikeOut".equals(sub) || "Squiggly".equals(sub)))
            quads(a, u);
        // ink: the strokes in the data map, key 9
        if ("Ink".equals(sub) && datas.getValue(9) instanceof ArrayList) {
            ArrayList<ArrayList<PointF>> ink = (ArrayList<ArrayList<PointF>>) datas.getValue(9);
            if (!ink.isEmpty()) {
                float[][] paths = new float[ink.size()][];
                for (int i = 0; i < ink.size(); i++)
                    paths[i] = DN_PageBridge.floats(ink.get(i));
                m.setInkList(paths);
            }
        }
        // line: the end points (keys 1, 2), the ending styles (3, 4) and the caption flag (5)
        if (a instanceof PDAnnotationLine) {
            PDAnnotationLine l = (PDAnnotationLine) a;
            PointF p1 = (PointF) datas.getValue(1), p2 = (PointF) datas.getValue(2);
            if (p1 != null && p2 != null)
                l.setLine(new float[] {p1.x, p1.y, p2.x, p2.y});
            if (datas.getValue(3) instanceof String)
                l.setStartPointEndingStyle((String) datas.getValue(3));
            if (datas.getValue(4) instanceof String)
                l.setEndPointEndingStyle((String) datas.getValue(4));
            if (datas.getValue(5) instanceof Boolean)
                l.setCaption((Boolean) datas.getValue(5));
        }
        // polygon, polyline and cloud: the vertices, the fill colour and the border effect
        if ("Polygon".equals(sub) || "PolyLine".equals(sub)) {
            ArrayList<PointF> v = (ArrayList<PointF>) pick(u, old, "mVertices", "mOldVertices");
            if (v != null && v.size() > 0)
                m.setVertices(DN_PageBridge.floats(v));
            Object hasFill = pick(u, old, "mHasFillColor", "mOldHasFillColor");
            Object fill = pick(u, old, "mFillColor", "mOldFillColor");
            if (hasFill instanceof Integer && ((Integer) hasFill) != 0 && fill instanceof Integer)
                m.setInteriorColor(pdColor((Integer) fill));
            else if (hasFill instanceof Integer)
                m.getCOSObject().removeItem(COSName.IC);
            String be = str(pick(u, old, "mBEStyle", "mOldBEStyle"));
            if (be != null) {
                PDBorderEffectDictionary bed = new PDBorderEffectDictionary();
                bed.setStyle(be);
                Object intensity = pick(u, old, "mBEType", "mOldBEType");
                if (intensity instanceof Integer)
                    bed.setIntensity((Integer) intensity);
                m.setBorderEffect(bed);
            }
        }
        // note: the icon name
        if (a instanceof PDAnnotationText) {
            Object icon = pick(u, old, "mIconType", "mOldIconType");
            if (icon instanceof Integer)
                ((PDAnnotationText) a).setName((String) callStatic("com.ralderia.annot.text.TextIconHelper", "getIconName", int.class, icon));
        }
        // stamp: the standard stamp name of the type
        if (a instanceof PDAnnotationRubberStamp && has(u, "mStampType")) {
            String name = (String) callStatic("com.ralderia.annot.stamp.StampUtil", "getSubject", int.class, get(u, "mStampType"));
            if (name != null)
                ((PDAnnotationRubberStamp) a).setName(name);
        }
        // free text: font and size into /DA; a callout's leader line, text box and border
        if ("FreeText".equals(sub))
            freeText(m, u, old);
        // caret: the box of the caret inside the annotation
        if ("Caret".equals(sub) && m != null) {
            DM_RectF box = old ? u.mOldBBox : u.mBBox;
            if (box != null && m.getRectDifferences().length == 0)
                m.setRectDifferences(0.5f);
        }
        // file attachment: the file, embedded, and the icon
        if (a instanceof PDAnnotationFileAttachment)
            attachment(s, (PDAnnotationFileAttachment) a, u, old);
        // audio and video: the media file embedded in a rendition action of the screen
        if ("Screen".equals(sub) && str(get(u, "mPath")) != null && a.getCOSObject().getDictionaryObject(COSName.A) == null)
            screen(s, a, u);
    }

    @SuppressWarnings("unchecked")
    static void quads(PDAnnotation a, DM_UndoItem u) {
        ArrayList<Object> quads = null;
        ArrayList<Object> rects = null;
        for (Object v : DN_PageBridge.fieldsOfType(u, "java.util.ArrayList<com.ralderia.annot.tm.Quad>"))
            if (!((ArrayList<Object>) v).isEmpty() && quads == null)
                quads = (ArrayList<Object>) v;
        for (Object v : DN_PageBridge.fieldsOfType(u, "java.util.ArrayList<com.ralderia.doc.model.DM_RectF>"))
            if (!((ArrayList<Object>) v).isEmpty() && rects == null)
                rects = (ArrayList<Object>) v;
        float[] q = null;
        if (quads != null) {
            q = new float[quads.size() * 8];
            for (int i = 0; i < quads.size(); i++) {
                PointF[] p = {(PointF) get(quads.get(i), "topLeft"), (PointF) get(quads.get(i), "topRight"),
                        (PointF) get(quads.get(i), "bottomLeft"), (PointF) get(quads.get(i), "bottomRight")};
                for (int j = 0; j < 4; j++) {
                    q[i * 8 + 2 * j] = p[j] == null ? 0 : p[j].x;
                    q[i * 8 + 2 * j + 1] = p[j] == null ? 0 : p[j].y;
                }
            }
        } else if (rects != null) {
            q = new float[rects.size() * 8];
            for (int i = 0; i < rects.size(); i++) {
                DM_RectF r = (DM_RectF) rects.get(i);
                float l = Math.min(r.left, r.right), rt = Math.max(r.left, r.right);
                float t = Math.max(r.top, r.bottom), b = Math.min(r.top, r.bottom);
                System.arraycopy(new float[] {l, t, rt, t, l, b, rt, b}, 0, q, i * 8, 8);
            }
        }
        if (q != null)
            ((org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup) a).setQuadPoints(q);
    }

    /** the file's short font name for a font the tools name */
    static String fontKey(String font) {
        if (font == null)
            return "Helv";
        String f = font.toLowerCase();
        if (f.startsWith("cour"))
            return "Cour";
        if (f.startsWith("times") || f.startsWith("tiro"))
            return "TiRo";
        return "Helv";
    }

    /** the font name the tools use for a short font name of the file */
    static String fontName(String key) {
        if ("Cour".equals(key))
            return "Courier";
        if ("TiRo".equals(key))
            return "Times-Roman";
        return "Helvetica";
    }

    @SuppressWarnings("unchecked")
    static void freeText(PDAnnotationMarkup m, DM_UndoItem u, boolean old) {
        String font = str(pick(u, old, "mFont", "mOldFont"));
        Object size = pick(u, old, "mFontSize", "mOldFontSize");
        Integer color = old ? u.mOldColor : u.mColor;
        if (font != null || size instanceof Float) {
            int c = color == null ? 0 : color;
            float fs = size instanceof Float && (Float) size > 0 ? (Float) size : 12;
            m.setDefaultAppearance(String.format(java.util.Locale.ROOT, "/%s %s Tf %.3f %.3f %.3f rg", fontKey(font), trim(fs),
                    (c & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, ((c >> 16) & 0xFF) / 255f));
        }
        String contents = old ? u.mOldContents : u.mContents;
        if (contents == null) {
            ArrayList<String> lines = (ArrayList<String>) pick(u, old, "mComposedText", "mOldComposedText");
            if (lines != null && !lines.isEmpty())
                m.setContents(String.join("\n", lines));
        }
        if (has(u, "mStartingPt")) {
            // a callout: the border is drawn in the text colour, the leader line from the start
            // through the knee to the end, and the text box is the bbox less the differences
            DM_PointF p1 = (DM_PointF) get(u, "mStartingPt"), p2 = (DM_PointF) get(u, "mKneePt"), p3 = (DM_PointF) get(u, "mEndingPt");
            if (p1 != null && p3 != null) {
                if (p2 == null)
                    m.setCallout(new float[] {p1.x, p1.y, p3.x, p3.y});
                else
                    m.setCallout(new float[] {p1.x, p1.y, p2.x, p2.y, p3.x, p3.y});
                m.setLineEndingStyle(PDAnnotationLine.LE_OPEN_ARROW);
            }
            DM_RectF box = old ? u.mOldBBox : u.mBBox;
            DM_RectF text = (DM_RectF) get(u, "mTextBBox");
            if (box != null && text != null) {
                float l = Math.min(box.left, box.right), r = Math.max(box.left, box.right);
                float t = Math.max(box.top, box.bottom), b = Math.min(box.top, box.bottom);
                float tl = Math.min(text.left, text.right), tr = Math.max(text.left, text.right);
                float tt = Math.max(text.top, text.bottom), tb = Math.min(text.top, text.bottom);
                m.setRectDifferences(Math.max(0, tl - l), Math.max(0, t - tt), Math.max(0, r - tr), Math.max(0, tb - b));
            }
            if (color != null)
                m.setColor(pdColor(color));
        }
    }

    static String trim(float f) {
        return f == Math.round(f) ? String.valueOf(Math.round(f)) : String.valueOf(f);
    }

    static void attachment(DN_PdfEngine.Session s, PDAnnotationFileAttachment a, DM_UndoItem u, boolean old) throws IOException {
        Object icon = get(u, "mIconType");
        if (icon instanceof Integer)
            a.setAttachmentName(iconName((Integer) icon));
        String path = str(get(u, "mPath"));
        String name = str(get(u, "mFileName"));
        if (path != null && new File(path).isFile() && a.getCOSObject().getDictionaryObject(COSName.getPDFName("FS")) == null)
            a.setFile(fileSpec(s.doc, new File(path), name != null ? name : new File(path).getName(), str(get(u, "mFileDesc"))));
        String desc = str(get(u, "mFileDesc"));
        PDFileSpecification fs = a.getFile();
        if (desc != null && fs instanceof PDComplexFileSpecification)
            ((PDComplexFileSpecification) fs).setFileDescription(desc);
    }

    static String iconName(int iconType) {
        switch (iconType) {
            case 0: return "Graph";
            case 1: return "Paperclip";
            case 3: return "Tag";
            default: return "PushPin";
        }
    }

    static int iconType(String name) {
        if ("Graph".equals(name)) return 0;
        if ("Paperclip".equals(name)) return 1;
        if ("Tag".equals(name)) return 3;
        return 2;
    }

    static PDComplexFileSpecification fileSpec(PDDocument doc, File file, String name, String desc) throws IOException {
        PDEmbeddedFile ef;
        try (InputStream in = new FileInputStream(file)) {
            ef = new PDEmbeddedFile(doc, in);
        }
        ef.setSize((int) file.length());
        Calendar mod = Calendar.getInstance();
        mod.setTimeInMillis(file.lastModified());
        ef.setModDate(mod);
        ef.setCreationDate(mod);
        PDComplexFileSpecification fs = new PDComplexFileSpecification();
        fs.setFile(name);
        fs.setFileUnicode(name);
        fs.setEmbeddedFile(ef);
        fs.setEmbeddedFileUnicode(ef);
        if (desc != null)
            fs.setFileDescription(desc);
        return fs;
    }

    static String mime(String ext) {
        String e = ext == null ? "" : ext.toLowerCase();
        if (e.startsWith("."))
            e = e.substring(1);
        switch (e) {
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "amr": return "audio/amr";
            case "aac": return "audio/aac";
            case "m4a": return "audio/mp4";
            case "3gp": return "video/3gpp";
            case "mov": return "video/quicktime";
            case "avi": return "video/x-msvideo";
            default: return e.length() > 0 && "mp4".equals(e) ? "video/mp4" : "application/octet-stream";
        }
    }

    /** a screen annotation playing the media file: /A is a rendition action of a media clip, /MK /I the cover */
    static void screen(DN_PdfEngine.Session s, PDAnnotation a, DM_UndoItem u) throws IOException {
        File media = new File((String) get(u, "mPath"));
        if (!media.isFile())
            return;
        String name = str(get(u, "mFileName"));
        PDComplexFileSpecification fs = fileSpec(s.doc, media, name != null ? name : media.getName(), null);
        COSDictionary clip = new COSDictionary();
        clip.setName(COSName.TYPE, "MediaClip");
        clip.setName(COSName.S, "MCD");
        clip.setString(COSName.N, media.getName());
        clip.setString(COSName.getPDFName("CT"), mime(str(get(u, "mExtension")) != null ? (String) get(u, "mExtension") : media.getName().replaceAll(".*\\.", "")));
        clip.setItem(COSName.D, fs);
        COSDictionary rendition = new COSDictionary();
        rendition.setName(COSName.TYPE, "Rendition");
        rendition.setName(COSName.S, "MR");
        rendition.setItem(COSName.C, clip);
        COSDictionary action = new COSDictionary();
        action.setName(COSName.TYPE, "Action");
        action.setName(COSName.S, "Rendition");
        action.setInt(COSName.getPDFName("OP"), 0);
        action.setItem(COSName.R, rendition);
        action.setItem(COSName.getPDFName("AN"), a.getCOSObject());
        a.getCOSObject().setItem(COSName.A, action);
        String cover = str(get(u, "mCoverPath"));
        if (cover != null && new File(cover).isFile()) {
            try {
                PDImageXObject image = PDImageXObject.createFromFileByContent(new File(cover), s.doc);
                COSDictionary mk = new COSDictionary();
                mk.setItem(COSName.I, image);
                a.getCOSObject().setItem(COSName.MK, mk);
                PDRectangle r = a.getRectangle();
                PDAppearanceStream ap = new PDAppearanceStream(s.doc);
                ap.setBBox(new PDRectangle(r.getWidth(), r.getHeight()));
                ap.setResources(new PDResources());
                try (PDPageContentStream cs = new PDPageContentStream(s.doc, ap)) {
                    cs.drawImage(image, 0, 0, r.getWidth(), r.getHeight());
                }
                PDAppearanceDictionary apd = new PDAppearanceDictionary();
                apd.setNormalAppearance(ap);
                a.setAppearance(apd);
            } catch (IOException | IllegalArgumentException e) {
            }
        }
    }

    /* ================================================================================
     * Appearances that PDFBox does not build: stamps and screens get a framed label
     */
    public static void appearance(DN_PdfEngine.Session s, PDAnnotation a) {
        String sub = a.getSubtype();
        try {
            if ("FileAttachment".equals(sub)) {
                a.getCOSObject().removeItem(COSName.AP);
                ((PDAnnotationMarkup) a).constructAppearances(s.doc);
            } else if (a instanceof PDAnnotationRubberStamp || ("Screen".equals(sub) && a.getAppearance() == null)) {
                String label = a instanceof PDAnnotationRubberStamp ? ((PDAnnotationRubberStamp) a).getName() : "\u25B6";
                label(s.doc, a, label == null ? "" : label);
            }
        } catch (IOException | RuntimeException e) {
        }
    }

    static void label(PDDocument doc, PDAnnotation a, String text) throws IOException {
        PDRectangle r = a.getRectangle();
        if (r == null || r.getWidth() <= 0 || r.getHeight() <= 0)
            return;
        float[] rgb = {0.8f, 0.1f, 0.1f};
        if (a.getColor() != null)
            rgb = a.getColor().getComponents();
        PDAppearanceStream ap = new PDAppearanceStream(doc);
        ap.setBBox(new PDRectangle(r.getWidth(), r.getHeight()));
        ap.setResources(new PDResources());
        try (PDPageContentStream cs = new PDPageContentStream(doc, ap)) {
            cs.setStrokingColor(rgb[0], rgb[1], rgb[2]);
            cs.setNonStrokingColor(rgb[0], rgb[1], rgb[2]);
            cs.setLineWidth(2);
            cs.addRect(1, 1, r.getWidth() - 2, r.getHeight() - 2);
            cs.stroke();
            float size = Math.min(r.getHeight() * 0.5f, 24);
            float width = PDType1Font.HELVETICA_BOLD.getStringWidth(text) / 1000 * size;
            if (width > r.getWidth() - 4 && width > 0) {
                size = size * (r.getWidth() - 4) / width;
                width = r.getWidth() - 4;
            }
            cs.beginText();
            cs.setFont(PDType1Font.HELVETICA_BOLD, size);
            cs.newLineAtOffset((r.getWidth() - width) / 2, (r.getHeight() - size * 0.7f) / 2);
            cs.showText(text);
            cs.endText();
        }
        PDAppearanceDictionary apd = new PDAppearanceDictionary();
        apd.setNormalAppearance(ap);
        a.setAppearance(apd);
    }

    /* ================================================================================
     * Reading the kind-specific values into the model of a loaded annotation
     */
    public static void load(DM_Annot annot, PDAnnotation a) {
        String sub = a.getSubtype();
        Class<?>[] none = {};
        if ("FreeText".equals(sub)) {
            PDAnnotationMarkup m = (PDAnnotationMarkup) a;
            boolean callout = PDAnnotationMarkup.IT_FREE_TEXT_CALLOUT.equals(m.getIntent());
            set(annot, "mType", callout ? "FreeTextCallout" : "FreeTextTypewriter");
            String font = "Helv";
            float size = 12;
            int textColor = 0;
            String da = m.getDefaultAppearance();
            if (da != null) {
                String[] parts = da.trim().split("\\s+");
                for (int i = 0; i + 2 < parts.length; i++) {
                    if ("Tf".equals(parts[i + 2]) && parts[i].startsWith("/")) {
                        font = parts[i].substring(1);
                        try {
                            size = Float.parseFloat(parts[i + 1]);
                        } catch (NumberFormatException e) {
                        }
                    }
                    if (i >= 1 && "rg".equals(parts[i + 2])) {
                        try {
                            int r = Math.round(Float.parseFloat(parts[i - 1]) * 255), g = Math.round(Float.parseFloat(parts[i]) * 255),
                                    b = Math.round(Float.parseFloat(parts[i + 1]) * 255);
                            textColor = 0xFF000000 | (b << 16) | (g << 8) | r;
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
            if (callout) {
                float[] cl = m.getCallout();
                DM_PointF p1 = null, p2 = null, p3 = null;
                if (cl != null && cl.length >= 4) {
                    p1 = new DM_PointF(cl[0], cl[1]);
                    if (cl.length >= 6) {
                        p2 = new DM_PointF(cl[2], cl[3]);
                        p3 = new DM_PointF(cl[4], cl[5]);
                    } else {
                        p3 = new DM_PointF(cl[2], cl[3]);
                        p2 = new DM_PointF(cl[2], cl[3]);
                    }
                }
                PDRectangle r = a.getRectangle();
                float[] rd = m.getRectDifferences();
                DM_RectF text = null;
                if (r != null) {
                    float dl = rd.length == 4 ? rd[0] : 0, dt = rd.length == 4 ? rd[1] : 0, dr = rd.length == 4 ? rd[2] : 0, db = rd.length == 4 ? rd[3] : 0;
                    text = new DM_RectF(r.getLowerLeftX() + dl, r.getUpperRightY() - dt, r.getUpperRightX() - dr, r.getLowerLeftY() + db);
                }
                DN_PageBridge.call(annot, "ndkSetSpecialInfo", new Class<?>[] {String.class, float.class, int.class, DM_PointF.class,
                        DM_PointF.class, DM_PointF.class, DM_RectF.class, int.class}, fontName(font), size, textColor, p1, p2, p3, text, 0);
            } else {
                DN_PageBridge.call(annot, "ndkSetSpecialInfo", new Class<?>[] {String.class, float.class}, fontName(font), size);
            }
        }
        if (a instanceof PDAnnotationLine) {
            PDAnnotationLine l = (PDAnnotationLine) a;
            float[] p = l.getLine();
            if (p != null && p.length >= 4)
                DN_PageBridge.call(annot, "ndkSetSpecialInfo", new Class<?>[] {PointF.class, PointF.class, String.class, String.class, boolean.class},
                        new PointF(p[0], p[1]), new PointF(p[2], p[3]), l.getStartPointEndingStyle(), l.getEndPointEndingStyle(), l.getCaption());
        }
        if ("Polygon".equals(sub) || "PolyLine".equals(sub)) {
            PDAnnotationMarkup m = (PDAnnotationMarkup) a;
            PDColor ic = m.getInteriorColor();
            if (ic != null) {
                try {
                    DN_PageBridge.call(annot, "setFillColor", new Class<?>[] {int.class}, bgr(ic.toRGB()));
                    DN_PageBridge.call(annot, "setHasFillColor", new Class<?>[] {int.class}, 1);
                } catch (IOException e) {
                }
            }
            PDBorderEffectDictionary be = m.getBorderEffect();
            if (be != null && be.getStyle() != null) {
                DN_PageBridge.call(annot, "setBEStyle", new Class<?>[] {String.class}, be.getStyle());
                DN_PageBridge.call(annot, "setBEType", new Class<?>[] {int.class}, Math.round(be.getIntensity()));
            }
        }
        if (a instanceof PDAnnotationFileAttachment) {
            PDAnnotationFileAttachment f = (PDAnnotationFileAttachment) a;
            DN_PageBridge.call(annot, "setIconType", new Class<?>[] {int.class}, iconType(f.getAttachmentName()));
            try {
                PDFileSpecification fs = f.getFile();
                if (fs != null) {
                    String name = fs instanceof PDComplexFileSpecification && ((PDComplexFileSpecification) fs).getFileUnicode() != null
                            ? ((PDComplexFileSpecification) fs).getFileUnicode() : fs.getFile();
                    DN_PageBridge.call(annot, "setFileName", new Class<?>[] {String.class}, name);
                    if (fs instanceof PDComplexFileSpecification) {
                        PDComplexFileSpecification cfs = (PDComplexFileSpecification) fs;
                        DN_PageBridge.call(annot, "setDesc", new Class<?>[] {String.class}, cfs.getFileDescription());
                        PDEmbeddedFile ef = embedded(cfs);
                        if (ef != null) {
                            DN_PageBridge.call(annot, "setFileSize", new Class<?>[] {int.class}, ef.getSize() > 0 ? ef.getSize() : ef.getLength());
                            if (ef.getCOSObject().getDictionaryObject(COSName.PARAMS) instanceof COSDictionary) {
                                COSDictionary params = (COSDictionary) ef.getCOSObject().getDictionaryObject(COSName.PARAMS);
                                DN_PageBridge.call(annot, "setCreation", new Class<?>[] {String.class}, params.getString(COSName.CREATION_DATE));
                                DN_PageBridge.call(annot, "setModification", new Class<?>[] {String.class}, params.getString(COSName.MOD_DATE));
                            }
                        }
                    }
                }
            } catch (IOException e) {
            }
        }
        if ("Screen".equals(sub)) {
            // the media of a screen: the file of its rendition's media clip
            COSBase fs = path(a.getCOSObject(), COSName.A, COSName.R, COSName.C, COSName.D);
            if (fs instanceof COSDictionary) {
                PDComplexFileSpecification cfs = new PDComplexFileSpecification((COSDictionary) fs);
                String name = cfs.getFileUnicode() != null ? cfs.getFileUnicode() : cfs.getFile();
                PDEmbeddedFile ef = embedded(cfs);
                DN_PageBridge.call(annot, "setFileName", new Class<?>[] {String.class}, name);
                if (name != null && name.lastIndexOf('.') >= 0)
                    DN_PageBridge.call(annot, "setExtensionName", new Class<?>[] {String.class}, name.substring(name.lastIndexOf('.') + 1));
                if (ef != null) {
                    DN_PageBridge.call(annot, "setFileSize", new Class<?>[] {int.class}, ef.getSize() > 0 ? ef.getSize() : ef.getLength());
                    if (ef.getCOSObject().getDictionaryObject(COSName.PARAMS) instanceof COSDictionary)
                        DN_PageBridge.call(annot, "setModification", new Class<?>[] {String.class},
                                ((COSDictionary) ef.getCOSObject().getDictionaryObject(COSName.PARAMS)).getString(COSName.MOD_DATE));
                }
            }
        }
        if (a instanceof PDAnnotationRubberStamp) {
            // a stamp's subject is its standard name: it picks the type when the file gives none
            int type = -1;
            Object t = callStatic("com.ralderia.annot.stamp.StampUtil", "getStampType", String.class, ((PDAnnotationRubberStamp) a).getName());
            if (t instanceof Integer)
                type = (Integer) t;
            DN_PageBridge.call(annot, "ndkSetSpecialInfo", new Class<?>[] {int.class, String.class}, type, ((PDAnnotationRubberStamp) a).getName());
        }
    }

    static PDEmbeddedFile embedded(PDComplexFileSpecification fs) {
        PDEmbeddedFile ef = fs.getEmbeddedFileUnicode();
        if (ef == null)
            ef = fs.getEmbeddedFile();
        if (ef == null)
            ef = fs.getEmbeddedFileUnix();
        if (ef == null)
            ef = fs.getEmbeddedFileDos();
        if (ef == null)
            ef = fs.getEmbeddedFileMac();
        return ef;
    }

    /* ================================================================================
     * Document events of the annotation handlers that are no create, modify or delete
     */
    static final Map<String, Canvas> inkCanvas = new HashMap<String, Canvas>();
    static final Map<String, Paint> inkPaint = new HashMap<String, Paint>();

    public static int event(DN_PdfEngine.Session s, String handlerName, DM_Event event) {
        try {
            if ("FileAttachment".equals(handlerName) && event.mType >= 1 && event.mType <= 4)
                return attachmentEvent(s, event);
            if ("Screen".equals(handlerName) && (event.mType == 4 || event.mType == 5))
                return mediaEvent(s, event);
            if (event.mType == 201 || event.mType == 202)
                return linkEvent(s, event);
            // the eraser opening and ending its edit of an ink (flag 0, 1): the engine leaves the
            // drawing to the eraser's overlay meanwhile; nothing is written
            if ("Ink".equals(handlerName) && has(event, "mFlag"))
                return DN_PdfEngine.OK;
            if ("Ink".equals(handlerName) || "InkToolHandler".equals(handlerName))
                return inkEvent(s, event);
        } catch (IOException e) {
            return DN_PdfEngine.ERR_FORMAT;
        }
        return NOT_MINE;
    }

    static PDAnnotation find(DN_PdfEngine.Session s, int pageIndex, String nm) throws IOException {
        if (pageIndex < 0 || pageIndex >= DN_PdfEngine.pageCount(s) || nm == null)
            return null;
        for (PDAnnotation a : s.doc.getPage(pageIndex).getAnnotations())
            if (nm.equals(a.getAnnotationName()))
                return a;
        return null;
    }

    static PDEmbeddedFilesNameTreeNode embeddedFiles(PDDocument doc, boolean make) {
        PDDocumentNameDictionary names = doc.getDocumentCatalog().getNames();
        if (names == null) {
            if (!make)
                return null;
            names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
            doc.getDocumentCatalog().setNames(names);
        }
        PDEmbeddedFilesNameTreeNode files = names.getEmbeddedFiles();
        if (files == null && make) {
            files = new PDEmbeddedFilesNameTreeNode();
            names.setEmbeddedFiles(files);
        }
        return files;
    }

    /** the document's own attached files by name (the kids of the tree flattened) */
    static Map<String, PDComplexFileSpecification> documentFiles(PDDocument doc) throws IOException {
        Map<String, PDComplexFileSpecification> all = new java.util.LinkedHashMap<String, PDComplexFileSpecification>();
        PDEmbeddedFilesNameTreeNode files = embeddedFiles(doc, false);
        if (files != null)
            collect(files, all);
        return all;
    }

    static void collect(PDEmbeddedFilesNameTreeNode node, Map<String, PDComplexFileSpecification> all) throws IOException {
        if (node.getNames() != null)
            all.putAll(node.getNames());
        if (node.getKids() != null)
            for (org.apache.pdfbox.pdmodel.common.PDNameTreeNode<PDComplexFileSpecification> kid : node.getKids())
                collect((PDEmbeddedFilesNameTreeNode) kid, all);
    }

    static void putDocumentFiles(PDDocument doc, Map<String, PDComplexFileSpecification> all) {
        PDEmbeddedFilesNameTreeNode files = embeddedFiles(doc, true);
        files.setKids(null);
        files.setNames(new java.util.TreeMap<String, PDComplexFileSpecification>(all));
    }

    /** 1 list, 2 save, 3 describe, 4 remove: see the attachment handler */
    static int attachmentEvent(DN_PdfEngine.Session s, DM_Event event) throws IOException {
        synchronized (s) {
            String name = (String) event.mDatas.getValue(1);
            switch (event.mType) {
                case 1: {
                    ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();
                    for (Map.Entry<String, PDComplexFileSpecification> e : documentFiles(s.doc).entrySet()) {
                        PDEmbeddedFile ef = embedded(e.getValue());
                        ArrayList<String> row = new ArrayList<String>();
                        row.add(e.getKey());
                        row.add(e.getValue().getFileDescription() != null ? e.getValue().getFileDescription() : "");
                        row.add(ef != null && ef.getModDate() != null ? String.valueOf(ef.getModDate().getTimeInMillis()) : "");
                        row.add(String.valueOf(ef == null ? 0 : ef.getSize() > 0 ? ef.getSize() : ef.getLength()));
                        list.add(row);
                    }
                    event.mDatas.setValue(1, list);
                    return DN_PdfEngine.OK;
                }
                case 2: {
                    String path = (String) event.mDatas.getValue(2);
                    PDComplexFileSpecification fs = null;
                    if (event.mPageIndex >= 0) {
                        PDAnnotation a = find(s, event.mPageIndex, event.mNM);
                        if (a instanceof PDAnnotationFileAttachment && ((PDAnnotationFileAttachment) a).getFile() instanceof PDComplexFileSpecification)
                            fs = (PDComplexFileSpecification) ((PDAnnotationFileAttachment) a).getFile();
                    } else if (name != null) {
                        fs = documentFiles(s.doc).get(name);
                    }
                    PDEmbeddedFile ef = fs == null ? null : embedded(fs);
                    if (ef == null || path == null)
                        return DN_PdfEngine.ERR_PARAM;
                    File out = new File(path);
                    if (out.getParentFile() != null)
                        out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        os.write(ef.toByteArray());
                    }
                    return DN_PdfEngine.OK;
                }
                case 3: {
                    Map<String, PDComplexFileSpecification> all = documentFiles(s.doc);
                    PDComplexFileSpecification fs = all.get(name);
                    if (fs == null)
                        return DN_PdfEngine.ERR_PARAM;
                    fs.setFileDescription((String) event.mDatas.getValue(2));
                    return DN_PdfEngine.OK;
                }
                default: {
                    Map<String, PDComplexFileSpecification> all = documentFiles(s.doc);
                    if (all.remove(name) == null)
                        return DN_PdfEngine.ERR_PARAM;
                    putDocumentFiles(s.doc, all);
                    return DN_PdfEngine.OK;
                }
            }
        }
    }

    /** 4 writes the media of the screen mNM, 5 its cover image, to the path in key 1 */
    static int mediaEvent(DN_PdfEngine.Session s, DM_Event event) throws IOException {
        synchronized (s) {
            PDAnnotation a = find(s, event.mPageIndex, event.mNM);
            String path = (String) event.mDatas.getValue(1);
            if (a == null || path == null)
                return DN_PdfEngine.ERR_PARAM;
            byte[] data = null;
            if (event.mType == 4) {
                COSBase fs = path(a.getCOSObject(), COSName.A, COSName.R, COSName.C, COSName.D);
                if (fs instanceof COSDictionary) {
                    PDEmbeddedFile ef = embedded(new PDComplexFileSpecification((COSDictionary) fs));
                    if (ef != null)
                        data = ef.toByteArray();
                }
            } else {
                COSBase image = path(a.getCOSObject(), COSName.MK, COSName.I);
                if (image instanceof COSStream) {
                    PDImageXObject x = new PDImageXObject(new org.apache.pdfbox.pdmodel.common.PDStream((COSStream) image), null);
                    BufferedImage bi = x.getImage();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    javax.imageio.ImageIO.write(bi, "png", out);
                    data = out.toByteArray();
                }
            }
            if (data == null)
                return DN_PdfEngine.ERR_PARAM;
            File out = new File(path);
            if (out.getParentFile() != null)
                out.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                os.write(data);
            }
            return DN_PdfEngine.OK;
        }
    }

    static COSBase path(COSDictionary d, COSName... keys) {
        COSBase v = d;
        for (COSName k : keys) {
            if (!(v instanceof COSDictionary))
                return null;
            v = ((COSDictionary) v).getDictionaryObject(k);
        }
        return v;
    }

    /** 201 fills the destination of the link mNM; 202 turns link highlighting on or off */
    static int linkEvent(DN_PdfEngine.Session s, DM_Event event) throws IOException {
        if (event.mType == 202)
            return DN_PdfEngine.OK;
        synchronized (s) {
            PDAnnotation a = find(s, event.mPageIndex, event.mNM);
            if (!(a instanceof PDAnnotationLink))
                return DN_PdfEngine.ERR_PARAM;
            PDAnnotationLink link = (PDAnnotationLink) a;
            PDAction action = link.getAction();
            PDDestination dest = link.getDestination();
            if (dest == null && action instanceof PDActionGoTo)
                dest = ((PDActionGoTo) action).getDestination();
            if (dest instanceof PDNamedDestination)
                dest = s.doc.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
            if (dest instanceof PDPageDestination) {
                PDPageDestination pd = (PDPageDestination) dest;
                int page = pd.retrievePageNumber();
                if (page < 0 && pd.getPageNumber() >= 0)
                    page = pd.getPageNumber();
                event.mTag = 1;
                set(event, "mDestPage", Math.max(0, page));
                if (dest instanceof PDPageXYZDestination) {
                    set(event, "mDestX", (float) Math.max(0, ((PDPageXYZDestination) dest).getLeft()));
                    set(event, "mDestY", (float) Math.max(0, ((PDPageXYZDestination) dest).getTop()));
                }
                return DN_PdfEngine.OK;
            }
            if (action instanceof PDActionURI) {
                event.mTag = 2;
                set(event, "mDestUri", ((PDActionURI) action).getURI());
                return DN_PdfEngine.OK;
            }
            if (action instanceof PDActionRemoteGoTo || action instanceof PDActionLaunch) {
                PDFileSpecification fs = action instanceof PDActionRemoteGoTo ? ((PDActionRemoteGoTo) action).getFile()
                        : ((PDActionLaunch) action).getFile();
                event.mTag = action instanceof PDActionRemoteGoTo ? 3 : 4;
                set(event, "mDestUri", fs == null ? null : fs.getFile());
                return DN_PdfEngine.OK;
            }
            return DN_PdfEngine.ERR_PARAM;
        }
    }

    /**
     * Live ink: the canvas event hands over the bitmap with colour and opacity (percent), the
     * touch events draw their points (display coordinates) into it, event 16 ends the drawing.
     */
    @SuppressWarnings("unchecked")
    static int inkEvent(DN_PdfEngine.Session s, DM_Event event) {
        Object bitmap = get(event, "mBitmap");
        if (bitmap instanceof Bitmap) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor((Integer) get(event, "mColor"));
            paint.setAlpha(Math.min(255, Math.max(0, (Integer) get(event, "mOpacity") * 255 / 100)));
            synchronized (inkCanvas) {
                inkCanvas.put(s.fileId, new Canvas((Bitmap) bitmap));
                inkPaint.put(s.fileId, paint);
            }
            return DN_PdfEngine.OK;
        }
        if (event.mType == 16) {
            synchronized (inkCanvas) {
                inkCanvas.remove(s.fileId);
                inkPaint.remove(s.fileId);
            }
            return DN_PdfEngine.OK;
        }
        Object points = get(event, "mPoints");
        if (points instanceof ArrayList) {
            Canvas canvas;
            Paint paint;
            synchronized (inkCanvas) {
                canvas = inkCanvas.get(s.fileId);
                paint = inkPaint.get(s.fileId);
            }
            if (canvas == null)
                return DN_PdfEngine.ERR_PARAM;
            ArrayList<PointF> pts = (ArrayList<PointF>) points;
            Float thickness = (Float) get(event, "mThickness");
            paint.setStrokeWidth(thickness == null || thickness <= 0 ? 2 : thickness);
            if (pts.size() == 1) {
                canvas.drawPoint(pts.get(0).x, pts.get(0).y, paint);
            } else if (pts.size() > 1) {
                Path path = new Path();
                path.moveTo(pts.get(0).x, pts.get(0).y);
                for (int i = 1; i < pts.size(); i++)
                    path.lineTo(pts.get(i).x, pts.get(i).y);
                canvas.drawPath(path, paint);
            }
            return DN_PdfEngine.OK;
        }
        return NOT_MINE;
    }

    /* ================================================================================
     * "FlattenTool": 1 flatten into a copy at the path in key 101, 2 save, 3 save a copy as it is (1 and
     * 3 go on with the copy when the tag is 1), 4 save a compressed copy (progress and stop in the AppParams of key 110)
     */
    public static int flattenTool(DN_PdfEngine.Session s, DM_Event event) {
        String path = (String) event.mDatas.getValue(101);
        switch (event.mType) {
            case 2:
                return DN_PdfEngine.save(s.fileId, null);
            case 3: {
                int result = path == null ? DN_PdfEngine.ERR_PARAM : DN_PdfEngine.save(s.fileId, path);
                // tag 1: the reader goes on with the copy (RenderDocument takes its path), so the session does
                if (result == DN_PdfEngine.OK && event.mTag == 1)
                    s.path = path;
                return result;
            }
            case 1:
            case 4: {
                if (path == null)
                    return DN_PdfEngine.ERR_PARAM;
                AppParams progress = (AppParams) event.mDatas.getValue(110);
                PDDocument copy = null;
                try {
                    byte[] bytes;
                    synchronized (s) {
                        bytes = DN_PdfEngine.bytesOf(s.doc);
                    }
                    copy = PDDocument.load(bytes);
                    copy.setAllSecurityToBeRemoved(false);
                    if (event.mType == 1)
                        flatten(copy);
                    else if (!compress(copy, progress))
                        return DN_PdfEngine.ERR_PARAM;
                    // written beside the target and moved over it once complete: the target may be
                    // the open file itself, which the open document still reads from
                    File target = new File(path).getAbsoluteFile();
                    target.getParentFile().mkdirs();
                    File part = new File(target.getParentFile(), "." + target.getName() + ".saving");
                    copy.save(part);
                    if (!part.renameTo(target)) {
                        part.delete();
                        return DN_PdfEngine.ERR_FILE;
                    }
                    if (progress != null)
                        progress.setValue(2, 100);
                    // tag 1: the reader goes on with the flattened copy (RenderDocument takes its path), so the session does
                    if (event.mType == 1 && event.mTag == 1) {
                        int result = DN_Security.reopen(s, target.getPath(), null);
                        for (int i = 0; result == DN_PdfEngine.OK && i < copy.getNumberOfPages(); i++)
                            DN_PdfEngine.pageChanged(s, i);
                        return result;
                    }
                    return DN_PdfEngine.OK;
                } catch (IOException e) {
                    return DN_PdfEngine.ERR_FORMAT;
                } finally {
                    if (copy != null) {
                        try {
                            copy.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            default:
                return DN_PdfEngine.ERR_PARAM;
        }
    }

    /** draws each shown annotation's appearance into its page and drops the annotations */
    static void flatten(PDDocument doc) throws IOException {
        if (doc.getDocumentCatalog().getAcroForm() != null)
            doc.getDocumentCatalog().getAcroForm().flatten();
        for (PDPage page : doc.getPages()) {
            List<PDAnnotation> annots = page.getAnnotations();
            List<PDAnnotation> kept = new ArrayList<PDAnnotation>();
            boolean drawn = false;
            PDPageContentStream cs = null;
            for (PDAnnotation a : annots) {
                if (a instanceof PDAnnotationLink || a instanceof PDAnnotationPopup) {
                    if (a instanceof PDAnnotationLink)
                        kept.add(a);
                    continue;
                }
                if (a.isHidden() || a.isInvisible() || a.isNoView())
                    continue;
                PDAppearanceStream ap = a.getNormalAppearanceStream();
                PDRectangle r = a.getRectangle();
                if (ap == null || r == null)
                    continue;
                PDRectangle bbox = ap.getBBox();
                if (bbox == null || bbox.getWidth() == 0 || bbox.getHeight() == 0)
                    continue;
                if (cs == null) {
                    cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true);
                }
                // the appearance's box, after its matrix, is fitted to the annotation's rectangle
                Matrix m = ap.getMatrix();
                java.awt.geom.Rectangle2D t = bbox.transform(m).getBounds2D();
                float sx = (float) (r.getWidth() / t.getWidth()), sy = (float) (r.getHeight() / t.getHeight());
                PDFormXObject form = new PDFormXObject(ap.getCOSObject());
                cs.saveGraphicsState();
                if (a instanceof PDAnnotationMarkup && ((PDAnnotationMarkup) a).getCOSObject().containsKey(COSName.CA)) {
                    org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState gs = new org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState();
                    gs.setNonStrokingAlphaConstant(((PDAnnotationMarkup) a).getConstantOpacity());
                    gs.setStrokingAlphaConstant(((PDAnnotationMarkup) a).getConstantOpacity());
                    cs.setGraphicsStateParameters(gs);
                }
                cs.transform(new Matrix(sx, 0, 0, sy, (float) (r.getLowerLeftX() - t.getX() * sx), (float) (r.getLowerLeftY() - t.getY() * sy)));
                cs.drawForm(form);
                cs.restoreGraphicsState();
                drawn = true;
            }
            if (cs != null)
                cs.close();
            if (drawn || kept.size() != annots.size())
                page.setAnnotations(kept);
        }
    }

    /** images stored without loss are stored again as JPEG; false when the user stopped it */
    static boolean compress(PDDocument doc, AppParams progress) throws IOException {
        int pages = doc.getNumberOfPages(), done = 0;
        for (PDPage page : doc.getPages()) {
            if (progress != null && Integer.valueOf(1).equals(progress.getValue(1)))
                return false;
            PDResources res = page.getResources();
            if (res != null) {
                for (COSName name : res.getXObjectNames()) {
                    org.apache.pdfbox.pdmodel.graphics.PDXObject x = res.getXObject(name);
                    if (!(x instanceof PDImageXObject))
                        continue;
                    PDImageXObject image = (PDImageXObject) x;
                    String suffix = image.getSuffix();
                    if ("jpg".equals(suffix) || image.isStencil() || image.getCOSObject().containsKey(COSName.SMASK)
                            || image.getBitsPerComponent() == 1)
                        continue;
                    BufferedImage bi = image.getImage();
                    BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
                    java.awt.Graphics2D g = rgb.createGraphics();
                    g.drawImage(bi, 0, 0, null);
                    g.dispose();
                    PDImageXObject jpeg = JPEGFactory.createFromImage(doc, rgb, 0.6f);
                    if (jpeg.getCOSObject().getLength() < image.getCOSObject().getLength())
                        res.put(name, jpeg);
                }
            }
            done++;
            if (progress != null)
                progress.setValue(2, done * 100 / Math.max(1, pages));
        }
        return true;
    }
}
