// Stand-in for the native document engine's page editing tools: the hand-drawn signature put into a page, and the text and image objects of a page edited (focus, move, replace, delete, type, add), done with PDFBox on the page content; comment import, export and summary hand on to DN_Comments.
package com.ralderia.doc.nativ;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_PointF;
import com.ralderia.doc.model.DM_RectF;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDType3CharProc;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class DN_PageEdit {

    static final String SIGNATURE = "SignatureTool", EDIT = "EditTxtImg";

    public static boolean handles(String toolName) {
        return SIGNATURE.equals(toolName) || EDIT.equals(toolName) || DN_Comments.handles(toolName);
    }

    /** the events of the tools with type 1 */
    public static int event(DN_PdfEngine.Session s, String toolName, DM_Event event) {
        if (DN_Comments.handles(toolName))
            return DN_Comments.event(s, toolName, event);
        int result;
        synchronized (s) {
            try {
                if (SIGNATURE.equals(toolName))
                    result = sign(s, event);
                else
                    result = edit(s, event);
            } catch (IOException e) {
                result = DN_PdfEngine.ERR_FORMAT;
            } catch (RuntimeException e) {
                result = DN_PdfEngine.ERR_FORMAT;
            }
        }
        return result;
    }

    /* ================================================================================
     * Signature: slot 1 the strokes (red and blue swapped), slot 2 the page rectangle
     */
    static int sign(DN_PdfEngine.Session s, DM_Event event) throws IOException {
        Bitmap bitmap = (Bitmap) event.mDatas.getValue(1);
        RectF rect = (RectF) event.mDatas.getValue(2);
        if (event.mType != 1 || bitmap == null || rect == null || event.mPageIndex < 0 || event.mPageIndex >= DN_PdfEngine.pageCount(s))
            return DN_PdfEngine.ERR_PARAM;
        PDPage page = s.doc.getPage(event.mPageIndex);
        PDImageXObject image = LosslessFactory.createFromImage(s.doc, image(bitmap, true));
        float left = Math.min(rect.left, rect.right), bottom = Math.min(rect.top, rect.bottom);
        PDPageContentStream cs = new PDPageContentStream(s.doc, page, PDPageContentStream.AppendMode.APPEND, true, true);
        try {
            cs.drawImage(image, left, bottom, Math.abs(rect.width()), Math.abs(rect.height()));
        } finally {
            cs.close();
        }
        changed(s, event.mPageIndex);
        return DN_PdfEngine.OK;
    }

    /** an Android bitmap as an image; swapped: the red and blue of the pixels change places */
    static BufferedImage image(Bitmap bitmap, boolean swapped) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        if (swapped) {
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                pixels[i] = (p & 0xFF00FF00) | ((p >> 16) & 0xFF) | ((p & 0xFF) << 16);
            }
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        return image;
    }

    /** a PDF image as an Android bitmap, at most max pixels on its longer side */
    static Bitmap bitmap(PDImageXObject xobject, int max) throws IOException {
        BufferedImage image = xobject.getImage();
        int w = image.getWidth(), h = image.getHeight();
        float scale = Math.min(1f, (float) max / Math.max(w, h));
        int bw = Math.max(1, Math.round(w * scale)), bh = Math.max(1, Math.round(h * scale));
        int[] pixels = new int[bw * bh];
        for (int y = 0; y < bh; y++)
            for (int x = 0; x < bw; x++)
                pixels[y * bw + x] = image.getRGB(Math.min(w - 1, (int) (x / scale)), Math.min(h - 1, (int) (y / scale)));
        return Bitmap.createBitmap(pixels, bw, bh, Bitmap.Config.ARGB_8888);
    }

    /**
     * After the page content changed: its text is read again, and the document is told it is
     * modified, as the engine tells it through the form handler's document event (6, slot 38: 1).
     */
    static void changed(DN_PdfEngine.Session s, int pageIndex) {
        s.texts.remove(pageIndex);
        if (s.provider != null) {
            AppParams in = new AppParams();
            in.setValue(38, 1);
            s.provider.ndkHandleEventFromJni(2, "Widget", 6, in, new AppParams());
        }
    }

    /* ================================================================================
     * The objects of a page: text objects (BT to ET) and images (Do) of its own content
     */
    static final List<String> SHOW = Arrays.asList("Tj", "TJ", "'", "\"");

    static class PageObject {
        int type; // 1 image, 2 text
        int start, end; // operator numbers (BT and ET, or Do twice)
        int firstShow = -1;
        RectF box; // page space, top above bottom
        StringBuilder text = new StringBuilder();
        float lastY = Float.NaN;
        COSName name; // the image
        Matrix ctm;
        PDImageXObject image;
        PDFont font;
        float fontSize;

        void add(RectF b) {
            if (box == null)
                box = new RectF(b);
            else
                box.set(Math.min(box.left, b.left), Math.max(box.top, b.top), Math.max(box.right, b.right), Math.min(box.bottom, b.bottom));
        }
    }

    /** the page content as tokens and its objects, numbered by operator */
    static class Content {
        List<Object> tokens;
        int[] ops; // token index of each operator
        List<PageObject> objects = new ArrayList<PageObject>();

        /** first token of operator k with its operands */
        int from(int k) {
            return k == 0 ? 0 : ops[k - 1] + 1;
        }
    }

    static Content scan(DN_PdfEngine.Session s, final PDPage page, int pageIndex) throws IOException {
        final Content c = new Content();
        PDFStreamParser parser = new PDFStreamParser(page);
        parser.parse();
        c.tokens = parser.getTokens();
        ArrayList<Integer> ops = new ArrayList<Integer>();
        for (int i = 0; i < c.tokens.size(); i++)
            if (c.tokens.get(i) instanceof Operator)
                ops.add(i);
        c.ops = new int[ops.size()];
        for (int i = 0; i < c.ops.length; i++)
            c.ops[i] = ops.get(i);
        PDFTextStripper stripper = new PDFTextStripper() {
            int depth, op = -1;
            PageObject text;

            @Override
            protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
                if (depth == 0) {
                    op++;
                    String n = operator.getName();
                    if ("BT".equals(n)) {
                        text = new PageObject();
                        text.type = 2;
                        text.start = op;
                    } else if ("ET".equals(n) && text != null) {
                        text.end = op;
                        if (text.box != null)
                            c.objects.add(text);
                        text = null;
                    } else if (SHOW.contains(n) && text != null && text.firstShow < 0) {
                        text.firstShow = op;
                        text.font = getGraphicsState().getTextState().getFont();
                        text.fontSize = getGraphicsState().getTextState().getFontSize();
                    } else if ("Do".equals(n) && !operands.isEmpty() && operands.get(0) instanceof COSName) {
                        PDXObject x = getResources() == null ? null : getResources().getXObject((COSName) operands.get(0));
                        if (x instanceof PDImageXObject) {
                            PageObject o = new PageObject();
                            o.type = 1;
                            o.start = o.end = op;
                            o.name = (COSName) operands.get(0);
                            o.image = (PDImageXObject) x;
                            o.ctm = getGraphicsState().getCurrentTransformationMatrix().clone();
                            for (float[] p : new float[][] {{0, 0}, {1, 0}, {0, 1}, {1, 1}}) {
                                java.awt.geom.Point2D.Float q = o.ctm.transformPoint(p[0], p[1]);
                                o.add(new RectF(q.x, q.y, q.x, q.y));
                            }
                            c.objects.add(o);
                        }
                    }
                }
                super.processOperator(operator, operands);
            }

            @Override
            public void showForm(PDFormXObject form) throws IOException {
                depth++;
                try {
                    super.showForm(form);
                } finally {
                    depth--;
                }
            }

            @Override
            public void showTransparencyGroup(PDTransparencyGroup form) throws IOException {
                depth++;
                try {
                    super.showTransparencyGroup(form);
                } finally {
                    depth--;
                }
            }

            @Override
            protected void processType3Stream(PDType3CharProc charProc, Matrix textRenderingMatrix) throws IOException {
                depth++;
                try {
                    super.processType3Stream(charProc, textRenderingMatrix);
                } finally {
                    depth--;
                }
            }

            @Override
            protected void processTextPosition(TextPosition p) {
                if (depth != 0 || text == null || p.getUnicode() == null)
                    return;
                RectF b = DN_PdfEngine.charBox(page, p);
                float y = p.getTextMatrix().getTranslateY();
                if (!Float.isNaN(text.lastY) && Math.abs(y - text.lastY) > p.getHeightDir() / 2)
                    text.text.append('\n');
                text.lastY = y;
                text.text.append(p.getUnicode());
                text.add(b);
            }
        };
        stripper.setStartPage(pageIndex + 1);
        stripper.setEndPage(pageIndex + 1);
        stripper.writeText(s.doc, new StringWriter());
        return c;
    }

    static void write(DN_PdfEngine.Session s, PDPage page, int pageIndex, List<Object> tokens) throws IOException {
        PDStream stream = new PDStream(s.doc);
        OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE);
        try {
            new ContentStreamWriter(out).writeTokens(tokens);
        } finally {
            out.close();
        }
        page.setContents(stream);
        changed(s, pageIndex);
    }

    /* ================================================================================
     * Editing: what has the focus, and the text being typed
     */
    static class EditState {
        int page = -1;
        int object = -1; // index among the page's objects, or -1 for a new text not yet written
        int type;
        boolean editing;
        String text = "";
        // a new text object: where and how it is written
        float x, y, fontSize = 12;
        String fontName = "Helvetica";
        int color = 0xFF000000;
    }

    static final Map<DN_PdfEngine.Session, EditState> edits = new WeakHashMap<DN_PdfEngine.Session, EditState>();

    static EditState state(DN_PdfEngine.Session s) {
        synchronized (edits) {
            EditState st = edits.get(s);
            if (st == null) {
                st = new EditState();
                edits.put(s, st);
            }
            return st;
        }
    }

    /** the operations of the edit tool, named in mNM; a result for the tool goes to slot 110 */
    static int edit(DN_PdfEngine.Session s, DM_Event event) throws IOException {
        EditState st = state(s);
        String op = event.mNM == null ? "" : event.mNM;
        AppParams d = event.mDatas;
        int result = 0;
        switch (op) {
            case "onSingleTap": {
                DM_PointF pt = (DM_PointF) d.getValue(1);
                int pageIndex = event.mPageIndex;
                if (pt == null || pageIndex < 0 || pageIndex >= DN_PdfEngine.pageCount(s))
                    return DN_PdfEngine.ERR_PARAM;
                if (st.editing)
                    stopEditing(s, st);
                Content c = scan(s, s.doc.getPage(pageIndex), pageIndex);
                int hit = -1;
                for (int i = c.objects.size() - 1; i >= 0 && hit < 0; i--) {
                    RectF b = c.objects.get(i).box;
                    if (pt.x >= b.left && pt.x <= b.right && pt.y >= b.bottom && pt.y <= b.top)
                        hit = i;
                }
                if (hit >= 0) {
                    focus(s, st, pageIndex, hit, c.objects.get(hit));
                    result = 1;
                } else if (st.page >= 0) {
                    unfocus(s, st);
                }
                break;
            }
            case "onLongPress":
            case "onTouchDown":
            case "onTouchMove":
            case "onTouchUp":
                // selections of page content are not kept by this engine
                break;
            case "setFocusObjModified": {
                PageObject o = focused(s, st);
                if (o == null || o.type != 1)
                    return DN_PdfEngine.ERR_PARAM;
                float[] m = new float[6];
                for (int i = 0; i < 6; i++)
                    m[i] = ((Number) d.getValue(i)).floatValue();
                transformImage(s, st, o, new AffineTransform(m[0], m[1], m[2], m[3], m[4], m[5]));
                result = 1;
                break;
            }
            case "deleteFocusObj": {
                PageObject o = focused(s, st);
                if (o == null)
                    return DN_PdfEngine.ERR_PARAM;
                PDPage page = s.doc.getPage(st.page);
                Content c = scan(s, page, st.page);
                List<Object> tokens = new ArrayList<Object>(c.tokens);
                tokens.subList(c.from(o.start), c.ops[o.end] + 1).clear();
                write(s, page, st.page, tokens);
                st.editing = false;
                unfocus(s, st);
                result = 1;
                break;
            }
            case "replaceFocusObj": {
                PageObject o = focused(s, st);
                String path = (String) d.getValue(1);
                if (o == null || o.type != 1 || path == null)
                    return DN_PdfEngine.ERR_PARAM;
                PDPage page = s.doc.getPage(st.page);
                PDImageXObject image = PDImageXObject.createFromFileByContent(new java.io.File(path), s.doc);
                COSName name = page.getResources().add(image);
                Content c = scan(s, page, st.page);
                List<Object> tokens = new ArrayList<Object>(c.tokens);
                tokens.set(c.ops[o.start] - 1, name);
                write(s, page, st.page, tokens);
                focus(s, st, st.page, st.object, scan(s, page, st.page).objects.get(st.object));
                result = 1;
                break;
            }
            case "addImageObj": {
                String path = (String) d.getValue(1);
                DM_PointF pt = (DM_PointF) d.getValue(2);
                int pageIndex = event.mPageIndex;
                if (path == null || pt == null || pageIndex < 0 || pageIndex >= DN_PdfEngine.pageCount(s))
                    return DN_PdfEngine.ERR_PARAM;
                if (st.editing)
                    stopEditing(s, st);
                PDPage page = s.doc.getPage(pageIndex);
                PDImageXObject image = PDImageXObject.createFromFileByContent(new java.io.File(path), s.doc);
                // the image at 72 dpi, at most half the page, centred on the point
                float w = image.getWidth(), h = image.getHeight();
                float scale = Math.min(1f, Math.min(page.getCropBox().getWidth() / 2 / w, page.getCropBox().getHeight() / 2 / h));
                w *= scale;
                h *= scale;
                PDPageContentStream cs = new PDPageContentStream(s.doc, page, PDPageContentStream.AppendMode.APPEND, true, true);
                try {
                    cs.drawImage(image, pt.x - w / 2, pt.y - h / 2, w, h);
                } finally {
                    cs.close();
                }
                changed(s, pageIndex);
                Content c = scan(s, page, pageIndex);
                focus(s, st, pageIndex, c.objects.size() - 1, c.objects.get(c.objects.size() - 1));
                result = 1;
                break;
            }
            case "addTextObj": {
                DM_PointF pt = (DM_PointF) d.getValue(2);
                int pageIndex = event.mPageIndex;
                if (pt == null || pageIndex < 0 || pageIndex >= DN_PdfEngine.pageCount(s))
                    return DN_PdfEngine.ERR_PARAM;
                if (st.editing)
                    stopEditing(s, st);
                st.page = pageIndex;
                st.object = -1;
                st.type = 2;
                st.text = "";
                st.x = pt.x;
                st.y = pt.y;
                if (d.getValue(3) instanceof String)
                    st.fontName = (String) d.getValue(3);
                if (d.getValue(4) instanceof Number && ((Number) d.getValue(4)).floatValue() > 0)
                    st.fontSize = ((Number) d.getValue(4)).floatValue();
                if (d.getValue(6) instanceof Integer)
                    st.color = (Integer) d.getValue(6);
                st.editing = true;
                DM_RectF box = new DM_RectF(st.x, st.y + st.fontSize, st.x + 1, st.y);
                AppParams param = new AppParams();
                param.setValue(10, "");
                callTool(s, "onFocusObject", st.page, 2, box, param);
                caret(s, st, box, false);
                result = 1;
                break;
            }
            case "editFocusObj":
            case "selectAllFocusObjText":
            case "onEditingSelect":
            case "onEditingSelectAll": {
                PageObject o = focused(s, st);
                if (o == null || o.type != 2)
                    return DN_PdfEngine.ERR_PARAM;
                st.editing = true;
                st.text = o.text.toString();
                caret(s, st, caretBox(o.box), false);
                result = 1;
                break;
            }
            case "copyFocusObjText":
            case "onEditingCopy": {
                String text = st.editing ? st.text : (focused(s, st) != null ? focused(s, st).text.toString() : null);
                if (text == null)
                    return DN_PdfEngine.ERR_PARAM;
                d.setValue("copyFocusObjText".equals(op) ? 120 : 1, text);
                result = 1;
                break;
            }
            case "onEditingPaste":
            case "onChar": {
                if (!st.editing)
                    return DN_PdfEngine.ERR_PARAM;
                String typed = (String) d.getValue(1);
                StringBuilder text = new StringBuilder(st.text);
                if (typed == null) {
                    if (text.length() > 0)
                        text.setLength(text.length() - 1);
                } else {
                    for (char ch : typed.toCharArray()) {
                        if (ch == '\b') {
                            if (text.length() > 0)
                                text.setLength(text.length() - 1);
                        } else {
                            text.append(ch);
                        }
                    }
                }
                setText(s, st, text.toString());
                result = 1;
                break;
            }
            case "changeTextEditFormat": {
                Object value = d.getValue(2);
                int prop = d.getValue(1) instanceof Integer ? (Integer) d.getValue(1) : 0;
                if (prop == 1 && value instanceof String)
                    st.fontName = (String) value;
                else if (prop == 2 && value instanceof Number)
                    st.fontSize = ((Number) value).floatValue();
                else if (prop == 4 && value instanceof Integer)
                    st.color = (Integer) value;
                else
                    break;
                if (st.editing && st.object < 0 && st.text.length() > 0)
                    setText(s, st, st.text);
                result = 1;
                break;
            }
            case "deactiveFocusObj":
                if (st.editing)
                    stopEditing(s, st);
                if (st.page >= 0)
                    unfocus(s, st);
                result = 1;
                break;
            default:
                return DN_PdfEngine.ERR_PARAM;
        }
        d.setValue(110, result);
        return DN_PdfEngine.OK;
    }

    static PageObject focused(DN_PdfEngine.Session s, EditState st) throws IOException {
        if (st.page < 0 || st.object < 0 || st.page >= DN_PdfEngine.pageCount(s))
            return null;
        List<PageObject> objects = scan(s, s.doc.getPage(st.page), st.page).objects;
        return st.object < objects.size() ? objects.get(st.object) : null;
    }

    static DM_RectF caretBox(RectF box) {
        return new DM_RectF(box.right, box.top, box.right + 1, box.bottom);
    }

    static void focus(DN_PdfEngine.Session s, EditState st, int pageIndex, int index, PageObject o) throws IOException {
        st.page = pageIndex;
        st.object = index;
        st.type = o.type;
        st.editing = false;
        AppParams param = new AppParams();
        if (o.type == 1) {
            param.setValue(0, bitmap(o.image, 1024));
            float[] v = {o.ctm.getScaleX(), o.ctm.getShearY(), o.ctm.getShearX(), o.ctm.getScaleY(), o.ctm.getTranslateX(), o.ctm.getTranslateY()};
            for (int i = 0; i < 6; i++)
                param.setValue(i + 1, Math.round(v[i]));
        } else {
            param.setValue(10, o.text.toString());
        }
        callTool(s, "onFocusObject", pageIndex, o.type, new DM_RectF(o.box.left, o.box.top, o.box.right, o.box.bottom), param);
    }

    static void unfocus(DN_PdfEngine.Session s, EditState st) {
        int page = st.page;
        st.page = -1;
        st.object = -1;
        st.editing = false;
        callTool(s, "onFocusObject", page, -1, null, new AppParams());
    }

    static void stopEditing(DN_PdfEngine.Session s, EditState st) {
        st.editing = false;
        callTool(s, "showCaret", 0, st.page, new DM_RectF(st.x, st.y, st.x, st.y), false);
    }

    static void caret(DN_PdfEngine.Session s, EditState st, DM_RectF box, boolean refresh) {
        callTool(s, "showCaret", 1, st.page, box, refresh);
    }

    /** hands an engine event to the edit tool: slot 0 its name, then the values */
    static void callTool(DN_PdfEngine.Session s, String name, Object... values) {
        if (s.provider == null)
            return;
        AppParams in = new AppParams();
        in.setValue(0, name);
        for (int i = 0; i < values.length; i++)
            in.setValue(i + 1, values[i]);
        s.provider.ndkHandleEventFromJni(1, EDIT, 0, in, new AppParams());
    }

    /** moves or turns an image: t maps the page space as the user dragged it */
    static void transformImage(DN_PdfEngine.Session s, EditState st, PageObject o, AffineTransform t) throws IOException {
        PDPage page = s.doc.getPage(st.page);
        Content c = scan(s, page, st.page);
        AffineTransform ctm = o.ctm.createAffineTransform();
        AffineTransform m;
        try {
            // the matrix put before Do: ctm * m = t * ctm
            m = ctm.createInverse();
        } catch (NoninvertibleTransformException e) {
            return;
        }
        m.concatenate(t);
        m.concatenate(ctm);
        double[] v = new double[6];
        m.getMatrix(v);
        List<Object> tokens = new ArrayList<Object>(c.tokens);
        List<Object> replaced = new ArrayList<Object>();
        replaced.add(Operator.getOperator("q"));
        for (double x : v)
            replaced.add(new COSFloat((float) x));
        replaced.add(Operator.getOperator("cm"));
        replaced.add(o.name);
        replaced.add(Operator.getOperator("Do"));
        replaced.add(Operator.getOperator("Q"));
        List<Object> range = tokens.subList(c.from(o.start), c.ops[o.start] + 1);
        range.clear();
        range.addAll(replaced);
        write(s, page, st.page, tokens);
        focus(s, st, st.page, st.object, scan(s, page, st.page).objects.get(st.object));
    }

    /** writes the typed text: a new text object is added to the page, an existing one gets its text replaced */
    static void setText(DN_PdfEngine.Session s, EditState st, String text) throws IOException {
        st.text = text;
        PDPage page = s.doc.getPage(st.page);
        Content c = scan(s, page, st.page);
        List<Object> tokens = new ArrayList<Object>(c.tokens);
        PageObject o = st.object >= 0 && st.object < c.objects.size() ? c.objects.get(st.object) : null;
        String[] lines = text.split("\n", -1);
        if (o == null) {
            if (text.length() == 0)
                return;
            PDResources resources = page.getResources();
            PDFont font = standardFont(st.fontName);
            COSName fontName = resources.add(font);
            // the page's own drawing is closed in q ... Q first, so the new text starts from the default state
            tokens.add(0, Operator.getOperator("q"));
            tokens.add(Operator.getOperator("Q"));
            tokens.add(Operator.getOperator("BT"));
            tokens.add(fontName);
            tokens.add(new COSFloat(st.fontSize));
            tokens.add(Operator.getOperator("Tf"));
            tokens.add(new COSFloat(((st.color >> 16) & 0xFF) / 255f));
            tokens.add(new COSFloat(((st.color >> 8) & 0xFF) / 255f));
            tokens.add(new COSFloat((st.color & 0xFF) / 255f));
            tokens.add(Operator.getOperator("rg"));
            for (Object t : new Object[] {1f, 0f, 0f, 1f, st.x, st.y})
                tokens.add(new COSFloat((Float) t));
            tokens.add(Operator.getOperator("Tm"));
            addLines(tokens, tokens.size(), font, lines, st.fontSize);
            tokens.add(Operator.getOperator("ET"));
            write(s, page, st.page, tokens);
            List<PageObject> objects = scan(s, page, st.page).objects;
            st.object = objects.size() - 1;
            o = objects.get(st.object);
        } else {
            // every text shown is dropped but the first, whose place gets the new lines
            for (int k = o.end - 1; k > o.firstShow; k--) {
                if (tokens.get(c.ops[k]) instanceof Operator && SHOW.contains(((Operator) tokens.get(c.ops[k])).getName()))
                    tokens.subList(c.from(k), c.ops[k] + 1).clear();
            }
            int at = c.from(o.firstShow);
            tokens.subList(at, c.ops[o.firstShow] + 1).clear();
            PDFont font = o.font;
            if (!encodes(font, text)) {
                font = PDType1Font.HELVETICA;
                COSName name = page.getResources().add(font);
                tokens.addAll(at, Arrays.asList(name, new COSFloat(o.fontSize), Operator.getOperator("Tf")));
                at += 3;
            }
            addLines(tokens, at, font, lines, o.fontSize);
            write(s, page, st.page, tokens);
            List<PageObject> objects = scan(s, page, st.page).objects;
            o = st.object < objects.size() ? objects.get(st.object) : null;
        }
        if (o != null) {
            // the tool is told the object as it is now: its box and text
            DM_RectF box = new DM_RectF(o.box.left, o.box.top, o.box.right, o.box.bottom);
            AppParams param = new AppParams();
            param.setValue(10, text);
            callTool(s, "onFocusObject", st.page, 2, box, param);
            caret(s, st, caretBox(o.box), true);
        }
    }

    static void addLines(List<Object> tokens, int at, PDFont font, String[] lines, float size) throws IOException {
        List<Object> add = new ArrayList<Object>();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                add.add(new COSFloat(0));
                add.add(new COSFloat(-size * 1.2f));
                add.add(Operator.getOperator("Td"));
            }
            add.add(new COSString(encode(font, lines[i])));
            add.add(Operator.getOperator("Tj"));
        }
        tokens.addAll(at, add);
    }

    static boolean encodes(PDFont font, String text) {
        if (font == null)
            return false;
        try {
            font.encode(text.replace("\n", ""));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** the text in the font's encoding; characters it cannot show become '?' */
    static byte[] encode(PDFont font, String text) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            try {
                out.write(font.encode(ch));
            } catch (Exception e) {
                out.write(font.encode("?"));
            }
            i += Character.charCount(cp);
        }
        return out.toByteArray();
    }

    static PDFont standardFont(String name) {
        if (name != null && name.startsWith("Courier"))
            return PDType1Font.COURIER;
        if (name != null && name.startsWith("Times"))
            return PDType1Font.TIMES_ROMAN;
        return PDType1Font.HELVETICA;
    }
}
