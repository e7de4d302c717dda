// Stand-in for the native document engine's glue to the Java models: fills pages, annotations and outlines, and applies the annotation events, as the engine's JNI side would (by reflection).
package com.ralderia.doc.nativ;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_TextPage;
import com.ralderia.doc.model.DM_UndoItem;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationPopup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class DN_PageBridge {

    /* ================================================================================
     * Reflection helpers (the engine reaches the models' protected members as JNI does)
     */
    static Method method(Class<?> c, String name, Class<?>... types) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Method m = k.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
            }
        }
        return null;
    }

    static Object call(Object target, String name, Class<?>[] types, Object... args) {
        Method m = method(target.getClass(), name, types);
        if (m == null)
            return null;
        try {
            return m.invoke(target, args);
        } catch (Exception e) {
            return null;
        }
    }

    static Object field(Object target, String name) {
        for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /** the fields of an object (not those of DM_UndoItem and above) whose generic type is typeName */
    static List<Object> fieldsOfType(Object target, String typeName) {
        List<Object> values = new ArrayList<Object>();
        for (Class<?> k = target.getClass(); k != null && k != DM_UndoItem.class && k != DM_Event.class && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()))
                    continue;
                if (!f.getGenericType().getTypeName().equals(typeName))
                    continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(target);
                    if (v != null)
                        values.add(v);
                } catch (Exception e) {
                }
            }
        }
        return values;
    }

    /* ================================================================================
     * Pages
     */
    public static int loadPage(DN_PdfEngine.Session s, int pageIndex, DM_Page page) {
        if (s == null || page == null || pageIndex < 0 || pageIndex >= DN_PdfEngine.pageCount(s))
            return DN_PdfEngine.ERR_PARAM;
        try {
            DM_TextPage textPage = page.getTextPage();
            DN_PdfEngine.PageText text = DN_PdfEngine.pageText(s, pageIndex);
            Method addChar = method(DM_TextPage.class, "ndkAddChar", DM_TextPage.CharInfo.class);
            Method addRect = method(DM_TextPage.class, "ndkAddRect", DM_RectF.class, String.class, int.class);
            for (int i = 0; i < text.text.length(); i++) {
                RectF b = text.boxes.get(i);
                DM_RectF box = b == null ? new DM_RectF() : new DM_RectF(b.left, b.top, b.right, b.bottom);
                DM_TextPage.CharInfo info = new DM_TextPage.CharInfo(text.text.charAt(i),
                        b == null ? 0 : b.left, b == null ? 0 : b.bottom, box, new Matrix(), i, new Matrix(), false);
                addChar.invoke(textPage, info);
            }
            for (int i = 0; i < text.runBoxes.size(); i++) {
                RectF b = text.runBoxes.get(i);
                addRect.invoke(textPage, new DM_RectF(b.left, b.top, b.right, b.bottom), text.runTexts.get(i), 0);
            }
            PDPage p = s.doc.getPage(pageIndex);
            page.setRotate(DN_PdfEngine.rotation(p) / 90);
            Method addAnnot = method(DM_Page.class, "ndkAddAnnot", DM_Annot.class);
            for (PDAnnotation a : p.getAnnotations()) {
                if (a instanceof PDAnnotationPopup)
                    continue;
                DM_Annot annot = toModel(page, a);
                if (annot != null)
                    addAnnot.invoke(page, annot);
            }
            // a page the engine has loaded is whole (the model starts each page marked damaged)
            DN_AnnotWriter.set(page, "mIsDamaged", false);
        } catch (Exception e) {
            return DN_PdfEngine.ERR_FORMAT;
        }
        return DN_PdfEngine.OK;
    }

    static String classFor(PDAnnotation a) {
        String t = a.getSubtype();
        if (t == null)
            return null;
        switch (t) {
            case "Text": return "com.ralderia.annot.text.TA_Annot";
            case "FreeText":
                String it = a.getCOSObject().getNameAsString(COSName.IT);
                return "FreeTextCallout".equals(it) ? "com.ralderia.annot.ft.callout.CO_Annot" : "com.ralderia.annot.ft.typewriter.TW_Annot";
            case "Stamp": return "com.ralderia.annot.stamp.STP_Annot";
            case "Ink": return "com.ralderia.annot.ink.IA_Annot";
            case "Link": return "com.ralderia.annot.link.LA_Annot";
            case "Squiggly": return "com.ralderia.annot.textmarkup.squiggly.SQG_Annot";
            case "StrikeOut": return "com.ralderia.annot.tm.strikeout.STO_Annot";
            case "Highlight": return "com.ralderia.annot.tm.highlight.HLT_Annot";
            case "Underline": return "com.ralderia.annot.tm.underline.UNL_Annot";
            case "Screen": case "Sound": case "Movie": case "RichMedia": return "com.ralderia.annot.multimedia.MM_Annot";
            case "FileAttachment": return "com.ralderia.annot.fileattachment.FAT_Annot";
            case "Line": return "com.ralderia.annot.line.LINE_Annot";
            case "Widget": return "com.ralderia.annot.widget.WG_Annot";
            case "Circle": return "com.ralderia.annot.circle.CIR_CIRAnnot";
            case "Square": return "com.ralderia.annot.circle.CIR_SQAnnot";
            case "Polygon": case "PolyLine": return "com.ralderia.annot.polygon.PLG_Annot";
            case "Caret": return "com.ralderia.annot.inserttext.IST_Annot";
            default: return null;
        }
    }

    /** builds the annotation model of the page from a PDF annotation */
    static DM_Annot toModel(DM_Page page, PDAnnotation a) throws Exception {
        String type = a.getSubtype();
        PDRectangle r = a.getRectangle();
        DM_RectF bbox = r == null ? new DM_RectF() : new DM_RectF(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY());
        int color = colorOf(a);
        DM_Annot annot = DN_Forms.model(DN_PdfEngine.get(page.getDocument().getFileId()), page, a, bbox);
        String cls = classFor(a);
        if (annot == null && cls != null) {
            try {
                annot = construct(Class.forName(cls), page, type, bbox, color);
            } catch (ClassNotFoundException e) {
            }
        }
        if (annot == null)
            annot = new DM_Annot(page, type);
        String nm = a.getAnnotationName();
        if (nm == null || nm.length() == 0) {
            nm = UUID.randomUUID().toString();
            a.setAnnotationName(nm);
        }
        PDAnnotationMarkup m = a instanceof PDAnnotationMarkup ? (PDAnnotationMarkup) a : null;
        float lineWidth = 1;
        String style = "S";
        ArrayList<Float> dashes = new ArrayList<Float>();
        PDBorderStyleDictionary bs = m != null ? m.getBorderStyle() : null;
        if (bs != null) {
            lineWidth = bs.getWidth();
            style = bs.getStyle();
            if (bs.getDashStyle() != null)
                for (float f : bs.getDashStyle().getDashArray())
                    dashes.add(f);
        }
        String replyTo = "";
        if (m != null) {
            try {
                PDAnnotation irt = m.getInReplyTo();
                if (irt != null && irt.getAnnotationName() != null)
                    replyTo = irt.getAnnotationName();
            } catch (IOException e) {
            }
        }
        Method general = method(DM_Annot.class, "ndkSetGeneralInfo", String.class, DM_RectF.class, int.class, float.class, int.class,
                String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class,
                ArrayList.class, String.class, String.class);
        general.invoke(annot, type, bbox, color, lineWidth, a.getAnnotationFlags(),
                m != null && m.getSubject() != null ? m.getSubject() : "", nm,
                m != null && m.getTitlePopup() != null ? m.getTitlePopup() : "",
                a.getCOSObject().getString(COSName.CREATION_DATE) != null ? a.getCOSObject().getString(COSName.CREATION_DATE) : "",
                a.getModifiedDate() != null ? a.getModifiedDate() : "",
                a.getContents() != null ? a.getContents() : "",
                m != null && m.getIntent() != null ? m.getIntent() : "",
                style, dashes, replyTo, m != null && m.getReplyType() != null && replyTo.length() > 0 ? m.getReplyType() : "");
        setSpecial(annot, a);
        return annot;
    }

    static DM_Annot construct(Class<?> cls, DM_Page page, String type, DM_RectF bbox, int color) {
        Constructor<?>[] all = cls.getDeclaredConstructors();
        Arrays.sort(all, (x, y) -> x.getParameterTypes().length - y.getParameterTypes().length);
        for (Constructor<?> c : all) {
            Class<?>[] p = c.getParameterTypes();
            if (p.length == 0 || p[0] != DM_Page.class)
                continue;
            Object[] args = new Object[p.length];
            boolean ok = true;
            boolean usedColor = false;
            for (int i = 0; i < p.length && ok; i++) {
                if (p[i] == DM_Page.class) args[i] = page;
                else if (p[i] == String.class) args[i] = type;
                else if (p[i] == DM_RectF.class) args[i] = bbox;
                else if (p[i] == int.class) { args[i] = usedColor ? 0 : color; usedColor = true; }
                else if (p[i] == float.class) args[i] = 0f;
                else ok = false;
            }
            if (!ok)
                continue;
            try {
                c.setAccessible(true);
                return (DM_Annot) c.newInstance(args);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /** colour with the opacity in the alpha byte */
    static int colorOf(PDAnnotation a) {
        int rgb = 0xFF0000;
        PDColor c = a.getColor();
        if (c != null) {
            try {
                rgb = c.toRGB();
            } catch (Exception e) {
            }
        }
        float opacity = a instanceof PDAnnotationMarkup ? ((PDAnnotationMarkup) a).getConstantOpacity() : 1f;
        return ((Math.round(opacity * 255) & 0xFF) << 24) | DN_AnnotWriter.bgr(rgb);
    }

    static void setSpecial(DM_Annot annot, PDAnnotation a) {
        float[] q = a instanceof PDAnnotationTextMarkup ? ((PDAnnotationTextMarkup) a).getQuadPoints() : null;
        if (q != null && method(annot.getClass(), "setRectFs", ArrayList.class) != null) {
            ArrayList<RectF> rects = new ArrayList<RectF>();
            for (int i = 0; i + 7 < q.length; i += 8) {
                float l = Math.min(Math.min(q[i], q[i + 2]), Math.min(q[i + 4], q[i + 6]));
                float rt = Math.max(Math.max(q[i], q[i + 2]), Math.max(q[i + 4], q[i + 6]));
                float t = Math.max(Math.max(q[i + 1], q[i + 3]), Math.max(q[i + 5], q[i + 7]));
                float b = Math.min(Math.min(q[i + 1], q[i + 3]), Math.min(q[i + 5], q[i + 7]));
                rects.add(new RectF(l, t, rt, b));
            }
            call(annot, "setRectFs", new Class<?>[] {ArrayList.class}, rects);
        }
        if (a instanceof PDAnnotationMarkup) {
            PDAnnotationMarkup m = (PDAnnotationMarkup) a;
            float[][] ink = m.getInkList();
            if (ink != null && ink.length > 0 && method(annot.getClass(), "setInkList", ArrayList.class) != null) {
                ArrayList<ArrayList<PointF>> list = new ArrayList<ArrayList<PointF>>();
                for (float[] path : ink) {
                    ArrayList<PointF> pts = new ArrayList<PointF>();
                    for (int i = 0; i + 1 < path.length; i += 2)
                        pts.add(new PointF(path[i], path[i + 1]));
                    list.add(pts);
                }
                call(annot, "setInkList", new Class<?>[] {ArrayList.class}, list);
            }
            float[] v = m.getVertices();
            if (v != null && method(annot.getClass(), "setVertices", ArrayList.class) != null)
                call(annot, "setVertices", new Class<?>[] {ArrayList.class}, points(v));
        }
        if (a instanceof PDAnnotationLine && method(annot.getClass(), "setEndingPoints", ArrayList.class) != null) {
            float[] l = ((PDAnnotationLine) a).getLine();
            if (l != null)
                call(annot, "setEndingPoints", new Class<?>[] {ArrayList.class}, points(l));
        }
        if (a instanceof PDAnnotationText)
            call(annot, "ndkSetSpecialInfo", new Class<?>[] {String.class}, ((PDAnnotationText) a).getName());
        if (a instanceof PDAnnotationRubberStamp)
            call(annot, "ndkSetSpecialInfo", new Class<?>[] {int.class, String.class}, 0, ((PDAnnotationRubberStamp) a).getName());
        if ("FreeText".equals(a.getSubtype())) {
            String da = ((PDAnnotationMarkup) a).getDefaultAppearance();
            float size = 12;
            String font = "Helv";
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
                }
            }
            call(annot, "ndkSetSpecialInfo", new Class<?>[] {String.class, float.class}, font, size);
        }
        DN_AnnotWriter.load(annot, a);
    }

    static ArrayList<PointF> points(float[] v) {
        ArrayList<PointF> pts = new ArrayList<PointF>();
        for (int i = 0; i + 1 < v.length; i += 2)
            pts.add(new PointF(v[i], v[i + 1]));
        return pts;
    }

    static float[] floats(List<PointF> pts) {
        float[] v = new float[pts.size() * 2];
        for (int i = 0; i < pts.size(); i++) {
            v[2 * i] = pts.get(i).x;
            v[2 * i + 1] = pts.get(i).y;
        }
        return v;
    }

    /* ================================================================================
     * Annotation events: create (101), delete (102) and modify (103) with the values of the undo
     * item, written into the PDF
     */
    static final Set<String> DRAWN = new HashSet<String>(Arrays.asList("Highlight", "Underline", "StrikeOut", "Squiggly",
            "Ink", "Line", "Square", "Circle", "Polygon", "PolyLine", "Text", "FreeText", "Caret"));

    public static int annotEvent(DN_PdfEngine.Session s, String handlerName, DM_Event event) {
        int mine = DN_AnnotWriter.event(s, handlerName, event);
        if (mine != DN_AnnotWriter.NOT_MINE)
            return mine;
        DM_UndoItem u = event.mUndoItem;
        int pageIndex = event.mPageIndex >= 0 ? event.mPageIndex : (u != null ? u.mPageIndex : -1);
        if (pageIndex < 0 || pageIndex >= DN_PdfEngine.pageCount(s))
            return DN_PdfEngine.ERR_PARAM;
        String nm = event.mNM != null && event.mNM.length() > 0 ? event.mNM : (u != null ? u.mNM : null);
        synchronized (s) {
            try {
                PDPage page = s.doc.getPage(pageIndex);
                List<PDAnnotation> annots = page.getAnnotations();
                PDAnnotation found = null;
                for (PDAnnotation a : annots) {
                    if (nm != null && nm.equals(a.getAnnotationName())) {
                        found = a;
                        break;
                    }
                }
                switch (event.mType) {
                    case DM_Event.OP_CREATE: {
                        if (u == null)
                            return DN_PdfEngine.ERR_PARAM;
                        if (found != null)
                            annots.remove(found);
                        String type = u.mType != null && u.mType.length() > 0 ? u.mType : handlerName;
                        PDAnnotation a = DN_AnnotWriter.create(type, handlerName);
                        a.setAnnotationName(nm != null ? nm : UUID.randomUUID().toString());
                        a.setPage(page);
                        apply(s, page, a, u, event.mUseOldValue);
                        annots.add(a);
                        page.setAnnotations(annots);
                        appearance(s, a);
                        break;
                    }
                    case DM_Event.OP_DELETE:
                        if (found == null)
                            return DN_PdfEngine.ERR_PARAM;
                        annots.remove(found);
                        if (found instanceof PDAnnotationMarkup && ((PDAnnotationMarkup) found).getPopup() != null)
                            annots.remove(((PDAnnotationMarkup) found).getPopup());
                        page.setAnnotations(annots);
                        break;
                    case DM_Event.OP_MODIFY:
                        if (found == null || u == null)
                            return DN_PdfEngine.ERR_PARAM;
                        apply(s, page, found, u, event.mUseOldValue);
                        appearance(s, found);
                        break;
                    default:
                        return DN_PdfEngine.ERR_PARAM;
                }
            } catch (IOException e) {
                return DN_PdfEngine.ERR_FORMAT;
            }
        }
        return DN_PdfEngine.OK;
    }

    static PDAnnotation create(String type) {
        switch (type) {
            case "Highlight": case "Underline": case "StrikeOut": case "Squiggly":
                return new PDAnnotationTextMarkup(type);
            case "Square": case "Circle":
                return new PDAnnotationSquareCircle(type);
            case "Line":
                return new PDAnnotationLine();
            case "Text":
                return new PDAnnotationText();
            case "Stamp":
                return new PDAnnotationRubberStamp();
            default:
                PDAnnotationMarkup m = new PDAnnotationMarkup();
                m.getCOSObject().setName(COSName.SUBTYPE, type);
                return m;
        }
    }

    /** writes the current (or old) values of the undo item into the annotation */
    static void apply(DN_PdfEngine.Session s, PDPage page, PDAnnotation a, DM_UndoItem u, boolean old) {
        DM_RectF box = old ? u.mOldBBox : u.mBBox;
        Integer color = old ? u.mOldColor : u.mColor;
        Integer opacity = old ? u.mOldOpacity : u.mOpacity;
        Float width = old ? u.mOldLineWidth : u.mLineWidth;
        Integer flags = old ? u.mOldFlags : u.mFlags;
        String subject = old ? u.mOldSubject : u.mSubject;
        String author = old ? u.mOldAuthor : u.mAuthor;
        String created = old ? u.mOldCreationDate : u.mCreationDate;
        String modified = old ? u.mOldModifiedDate : u.mModifiedDate;
        String contents = old ? u.mOldContents : u.mContents;
        String intent = old ? u.mOldIntent : u.mIntent;
        String style = old ? u.mOldBorderStyle : u.mBorderStyle;
        ArrayList<Float> dashes = old ? u.mOldDashes : u.mDashes;
        String replyTo = old ? u.mOldReplyTo : u.mReplyTo;
        String replyType = old ? u.mOldReplyType : u.mReplyType;

        if (box != null)
            a.setRectangle(new PDRectangle(Math.min(box.left, box.right), Math.min(box.top, box.bottom),
                    Math.abs(box.right - box.left), Math.abs(box.top - box.bottom)));
        if (color != null)
            a.setColor(DN_AnnotWriter.pdColor(color));
        if (flags != null)
            a.setAnnotationFlags(flags);
        if (contents != null)
            a.setContents(contents);
        if (modified != null && modified.length() > 0)
            a.setModifiedDate(modified);
        if (a instanceof PDAnnotationMarkup) {
            PDAnnotationMarkup m = (PDAnnotationMarkup) a;
            if (opacity != null)
                m.setConstantOpacity(DN_AnnotWriter.opacity(opacity));
            if (subject != null)
                m.setSubject(subject);
            if (author != null)
                m.setTitlePopup(author);
            if (created != null && created.length() > 0)
                m.getCOSObject().setString(COSName.CREATION_DATE, created);
            if (intent != null && intent.length() > 0)
                m.setIntent(intent);
            if (width != null || style != null) {
                PDBorderStyleDictionary bs = m.getBorderStyle() != null ? m.getBorderStyle() : new PDBorderStyleDictionary();
                if (width != null)
                    bs.setWidth(width);
                if (style != null && style.length() > 0)
                    bs.setStyle(style);
                if (dashes != null && dashes.size() > 0) {
                    COSArray d = new COSArray();
                    for (Float f : dashes)
                        d.add(new COSFloat(f));
                    bs.setDashStyle(d);
                }
                m.setBorderStyle(bs);
            }
            if (replyTo != null && replyTo.length() > 0) {
                try {
                    for (PDAnnotation other : page.getAnnotations()) {
                        if (replyTo.equals(other.getAnnotationName())) {
                            m.setInReplyTo(other);
                            break;
                        }
                    }
                } catch (IOException e) {
                }
                if (replyType != null && replyType.length() > 0)
                    m.setReplyType(replyType);
            }
            applyShape(m, u);
        }
        DN_AnnotWriter.apply(s, page, a, u, old);
    }

    /** the shape data a subclass of the undo item carries: quads, ink paths, vertices or line ends */
    @SuppressWarnings("unchecked")
    static void applyShape(PDAnnotationMarkup m, DM_UndoItem u) {
        String sub = m.getSubtype();
        for (Object v : fieldsOfType(u, "java.util.ArrayList<android.graphics.RectF>")) {
            ArrayList<RectF> rects = (ArrayList<RectF>) v;
            if (rects.isEmpty() || !(m instanceof PDAnnotationTextMarkup))
                continue;
            float[] q = new float[rects.size() * 8];
            for (int i = 0; i < rects.size(); i++) {
                RectF r = rects.get(i);
                float l = Math.min(r.left, r.right), rt = Math.max(r.left, r.right);
                float t = Math.max(r.top, r.bottom), b = Math.min(r.top, r.bottom);
                float[] quad = {l, t, rt, t, l, b, rt, b};
                System.arraycopy(quad, 0, q, i * 8, 8);
            }
            ((PDAnnotationTextMarkup) m).setQuadPoints(q);
            break;
        }
        for (Object v : fieldsOfType(u, "java.util.ArrayList<java.util.ArrayList<android.graphics.PointF>>")) {
            ArrayList<ArrayList<PointF>> ink = (ArrayList<ArrayList<PointF>>) v;
            if (ink.isEmpty())
                continue;
            float[][] paths = new float[ink.size()][];
            for (int i = 0; i < ink.size(); i++)
                paths[i] = floats(ink.get(i));
            m.setInkList(paths);
            break;
        }
        for (Object v : fieldsOfType(u, "java.util.ArrayList<android.graphics.PointF>")) {
            ArrayList<PointF> pts = (ArrayList<PointF>) v;
            if (pts.isEmpty())
                continue;
            if (m instanceof PDAnnotationLine && pts.size() >= 2) {
                ((PDAnnotationLine) m).setLine(floats(pts.subList(0, 2)));
                break;
            }
            if ("Polygon".equals(sub) || "PolyLine".equals(sub)) {
                m.setVertices(floats(pts));
                break;
            }
            if (m instanceof PDAnnotationTextMarkup && pts.size() >= 4 && ((PDAnnotationTextMarkup) m).getQuadPoints() == null) {
                ((PDAnnotationTextMarkup) m).setQuadPoints(floats(pts));
                break;
            }
        }
    }

    static void appearance(DN_PdfEngine.Session s, PDAnnotation a) {
        DN_AnnotWriter.appearance(s, a);
        if (!DRAWN.contains(a.getSubtype()))
            return;
        a.getCOSObject().removeItem(COSName.AP);
        try {
            a.constructAppearances(s.doc);
        } catch (RuntimeException e) {
        }
    }

    /* ================================================================================
     * Outline: fills the children of an outline item (OutlineItem or any class of that shape)
     */
    @SuppressWarnings("unchecked")
    public static int outline(DN_PdfEngine.Session s, Object item) {
        if (s == null || item == null)
            return DN_PdfEngine.ERR_PARAM;
        try {
            long addr = ((Number) field(item, "mNdkAddr")).longValue();
            int level = ((Number) field(item, "mLevel")).intValue();
            ArrayList<Object> children = (ArrayList<Object>) field(item, "mChildren");
            PDOutlineNode node;
            if (addr == 0) {
                PDDocumentOutline root = s.doc.getDocumentCatalog().getDocumentOutline();
                if (root == null)
                    return DN_PdfEngine.OK;
                node = root;
            } else {
                node = DN_PdfEngine.node(s, addr);
                if (node == null)
                    return DN_PdfEngine.ERR_PARAM;
            }
            Constructor<?> make = item.getClass().getDeclaredConstructor(String.class, int.class, float.class, float.class,
                    int.class, boolean.class, long.class);
            make.setAccessible(true);
            children.clear();
            for (PDOutlineItem child : node.children()) {
                int page = -1;
                float x = 0, y = 0;
                PDDestination dest = child.getDestination();
                if (dest == null && child.getAction() instanceof PDActionGoTo)
                    dest = ((PDActionGoTo) child.getAction()).getDestination();
                if (dest instanceof org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination)
                    dest = s.doc.getDocumentCatalog().findNamedDestinationPage(
                            (org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination) dest);
                if (dest instanceof PDPageDestination) {
                    PDPageDestination pd = (PDPageDestination) dest;
                    page = pd.retrievePageNumber();
                    // a destination without a top (a whole page, or XYZ with no top) is the top of the page
                    if (page >= 0 && page < DN_PdfEngine.pageCount(s))
                        y = DN_PdfEngine.displaySize(s, page).y;
                    if (dest instanceof PDPageXYZDestination) {
                        x = Math.max(0, ((PDPageXYZDestination) dest).getLeft());
                        if (((PDPageXYZDestination) dest).getTop() >= 0)
                            y = ((PDPageXYZDestination) dest).getTop();
                    }
                }
                children.add(make.newInstance(child.getTitle(), Math.max(0, page), x, y, level + 1, child.hasChildren(),
                        DN_PdfEngine.nodeId(s, child)));
            }
        } catch (Exception e) {
            return DN_PdfEngine.ERR_FORMAT;
        }
        return DN_PdfEngine.OK;
    }
}
