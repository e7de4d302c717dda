// Stand-in for the native document engine's form filler: form fields as page models and the "Widget" handler's events (typing, ticking, choosing, a combo box's list drawn open below it, reset, FDF import and export), done with PDFBox.
package com.ralderia.doc.nativ;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ralderia.annot.formfiller.FF_Annot;
import com.ralderia.annot.formfiller.FF_UndoItem;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.pdmodel.interactive.form.PDVariableText;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Graphics2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class DN_Forms {

    /** event types of the "Widget" handler */
    static final int TOUCH_DOWN = 1, TOUCH_UP = 2, TOUCH_MOVE = 3, SELECT = 7, DESELECT = 8, CHAR = 9,
            RESET = 44, ENABLE = 46, IMPORT_FDF = 47, EXPORT_FDF = 48, CLEAR = 49;

    /** field types of the form filler: 1 button, 2 check box, 3 radio, 4 combo, 5 list, 6 text, 7 signature */
    static int fieldType(PDField f) {
        if (f instanceof PDPushButton) return 1;
        if (f instanceof PDCheckBox) return 2;
        if (f instanceof PDRadioButton) return 3;
        if (f instanceof PDComboBox) return 4;
        if (f instanceof PDListBox) return 5;
        if (f instanceof PDTextField) return 6;
        if (f instanceof PDSignatureField) return 7;
        return 0;
    }

    /** what a document's form filling keeps between events: whether filling is on, the field in focus and the combo box whose list is open */
    static class State {
        boolean enabled = true;
        String focus;
        boolean changed;
        String open;
        int openPage;
    }

    static final Map<DN_PdfEngine.Session, State> states = new WeakHashMap<DN_PdfEngine.Session, State>();

    static State state(DN_PdfEngine.Session s) {
        synchronized (states) {
            State st = states.get(s);
            if (st == null) {
                st = new State();
                states.put(s, st);
            }
            return st;
        }
    }

    /** the field a widget annotation belongs to, or null */
    static PDTerminalField fieldOf(DN_PdfEngine.Session s, COSDictionary widget) {
        PDAcroForm form = s.doc.getDocumentCatalog().getAcroForm();
        if (form == null)
            return null;
        for (PDField f : form.getFieldTree()) {
            if (!(f instanceof PDTerminalField))
                continue;
            for (PDAnnotationWidget w : ((PDTerminalField) f).getWidgets()) {
                if (w.getCOSObject() == widget)
                    return (PDTerminalField) f;
            }
        }
        return null;
    }

    /** the font size the field's default appearance names (0 for auto size) */
    static int fontSize(PDField f) {
        if (!(f instanceof PDVariableText))
            return 0;
        String da = ((PDVariableText) f).getDefaultAppearance();
        if (da == null)
            return 0;
        String[] parts = da.trim().split("\\s+");
        for (int i = 1; i < parts.length; i++) {
            if ("Tf".equals(parts[i])) {
                try {
                    return Math.round(Float.parseFloat(parts[i - 1]));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * The page model of a widget: a form field of the form filler, or null when the annotation is
     * not a widget of a field.
     */
    public static DM_Annot model(DN_PdfEngine.Session s, DM_Page page, PDAnnotation a, DM_RectF bbox) {
        if (s == null || !(a instanceof PDAnnotationWidget))
            return null;
        PDTerminalField f = fieldOf(s, a.getCOSObject());
        if (f == null)
            return null;
        int items = f instanceof PDChoice ? ((PDChoice) f).getOptions().size() : 0;
        boolean custom = f instanceof PDComboBox && ((PDComboBox) f).isEdit();
        int rotate = 0;
        COSBase mk = a.getCOSObject().getDictionaryObject(COSName.MK);
        if (mk instanceof COSDictionary && ((COSDictionary) mk).getDictionaryObject(COSName.R) instanceof COSNumber)
            rotate = ((COSNumber) ((COSDictionary) mk).getDictionaryObject(COSName.R)).intValue();
        return new FF_Annot(page, "Widget", bbox, fieldType(f), items, custom, fontSize(f), rotate, f.isReadOnly(),
                !a.isHidden() && !a.isNoView());
    }

    /**
     * Events of the "Widget" handler. The undo item of the event gets the answer: slot 0 whether a
     * value changed, slot 8 the page rectangles to draw again and slot 10 their pages.
     */
    public static int event(DN_PdfEngine.Session s, DM_Event event) {
        State st = state(s);
        synchronized (s) {
            try {
                PDAcroForm form = s.doc.getDocumentCatalog().getAcroForm();
                switch (event.mType) {
                    case ENABLE:
                        st.enabled = Boolean.TRUE.equals(event.mDatas.getValue(1));
                        return DN_PdfEngine.OK;
                    case IMPORT_FDF: {
                        if (form == null)
                            return DN_PdfEngine.ERR_PARAM;
                        FDFDocument fdf = FDFDocument.load(new File((String) event.mDatas.getValue(1)));
                        try {
                            form.importFDF(fdf);
                        } finally {
                            fdf.close();
                        }
                        return DN_PdfEngine.OK;
                    }
                    case EXPORT_FDF: {
                        if (form == null)
                            return DN_PdfEngine.ERR_PARAM;
                        FDFDocument fdf = form.exportFDF();
                        try {
                            fdf.save(new File((String) event.mDatas.getValue(1)));
                        } finally {
                            fdf.close();
                        }
                        return DN_PdfEngine.OK;
                    }
                    case RESET:
                        if (form == null)
                            return DN_PdfEngine.ERR_PARAM;
                        return reset(s, form, event.mUndoItem);
                    default:
                        break;
                }
                FF_UndoItem u = (FF_UndoItem) event.mUndoItem;
                if (u == null || form == null)
                    return DN_PdfEngine.ERR_PARAM;
                int pageIndex = u.mPageIndex;
                PDAnnotationWidget widget = widget(s, pageIndex, u.mNM);
                PDTerminalField f = widget == null ? null : fieldOf(s, widget.getCOSObject());
                if (f == null)
                    return DN_PdfEngine.ERR_PARAM;
                boolean changed = false;
                switch (event.mType) {
                    case SELECT:
                        st.focus = u.mNM;
                        st.changed = false;
                        break;
                    case DESELECT:
                        changed = st.changed && u.mNM.equals(st.focus);
                        st.open = null;
                        if (u.mNM.equals(st.focus))
                            st.focus = null;
                        st.changed = false;
                        break;
                    case TOUCH_DOWN:
                    case TOUCH_MOVE:
                        break;
                    case TOUCH_UP:
                        if (st.enabled && !f.isReadOnly())
                            changed = f instanceof PDComboBox ? comboTouch(s, st, pageIndex, u.mNM, (PDComboBox) f, widget, u.getPoint())
                                    : touchUp(f, widget, u.getPoint());
                        break;
                    case CHAR:
                        if (st.enabled && !f.isReadOnly())
                            changed = typeChar(f, (int) u.getPoint().x);
                        break;
                    case CLEAR:
                        if (st.enabled && !f.isReadOnly())
                            changed = clear(f);
                        break;
                    default:
                        return DN_PdfEngine.ERR_PARAM;
                }
                if (changed && u.mNM.equals(st.focus))
                    st.changed = true;
                ArrayList<RectF> rects = new ArrayList<RectF>();
                ArrayList<Integer> pages = new ArrayList<Integer>();
                if (changed) {
                    // every widget of the field shows the new value
                    for (PDAnnotationWidget w : f.getWidgets())
                        addRect(s, w, rects, pages);
                } else {
                    addRect(s, widget, rects, pages);
                }
                answer(u, changed, rects, pages);
            } catch (IOException e) {
                return DN_PdfEngine.ERR_FORMAT;
            } catch (RuntimeException e) {
                return DN_PdfEngine.ERR_FORMAT;
            }
        }
        return DN_PdfEngine.OK;
    }

    static void answer(com.ralderia.doc.model.DM_UndoItem u, boolean changed, ArrayList<RectF> rects, ArrayList<Integer> pages) {
        if (u == null)
            return;
        u.mDatas.setValue(0, changed);
        u.mDatas.setValue(8, rects);
        u.mDatas.setValue(10, pages);
    }

    static PDAnnotationWidget widget(DN_PdfEngine.Session s, int pageIndex, String nm) throws IOException {
        if (nm == null || pageIndex < 0 || pageIndex >= DN_PdfEngine.pageCount(s))
            return null;
        for (PDAnnotation a : s.doc.getPage(pageIndex).getAnnotations()) {
            if (a instanceof PDAnnotationWidget && nm.equals(a.getAnnotationName()))
                return (PDAnnotationWidget) a;
        }
        return null;
    }

    /** the page of a widget: its /P entry, else the page whose annotations hold it */
    static int pageOf(DN_PdfEngine.Session s, PDAnnotationWidget w) throws IOException {
        PDPage p = w.getPage();
        if (p != null) {
            int i = s.doc.getPages().indexOf(p);
            if (i >= 0)
                return i;
        }
        for (int i = 0; i < DN_PdfEngine.pageCount(s); i++) {
            for (PDAnnotation a : s.doc.getPage(i).getAnnotations()) {
                if (a.getCOSObject() == w.getCOSObject())
                    return i;
            }
        }
        return -1;
    }

    static void addRect(DN_PdfEngine.Session s, PDAnnotationWidget w, ArrayList<RectF> rects, ArrayList<Integer> pages) throws IOException {
        PDRectangle r = w.getRectangle();
        int page = pageOf(s, w);
        if (r == null || page < 0)
            return;
        rects.add(new RectF(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY()));
        pages.add(page);
    }

    /** a tap: a check box turns over, a radio button is chosen, a list box takes the item tapped (a combo box: comboTouch) */
    static boolean touchUp(PDTerminalField f, PDAnnotationWidget widget, PointF point) throws IOException {
        if (f instanceof PDCheckBox) {
            PDCheckBox box = (PDCheckBox) f;
            if (box.isChecked())
                box.unCheck();
            else
                box.check();
            return true;
        }
        if (f instanceof PDRadioButton) {
            String on = onState(widget);
            if (on == null || on.equals(((PDRadioButton) f).getValue()))
                return false;
            ((PDRadioButton) f).setValue(on);
            return true;
        }
        if (f instanceof PDListBox) {
            PDListBox list = (PDListBox) f;
            List<String> options = list.getOptionsDisplayValues();
            PDRectangle r = widget.getRectangle();
            if (options.isEmpty() || r == null || point == null)
                return false;
            float size = fontSize(f) > 0 ? fontSize(f) : 12;
            // the rows as the list box appearance lays them out: from the top, one line each
            int row = (int) ((r.getUpperRightY() - 1 - point.y) / (size * LINE)) + list.getTopIndex();
            if (row < 0 || row >= options.size())
                return false;
            String value = list.getOptionsExportValues().isEmpty() ? options.get(row) : list.getOptionsExportValues().get(row);
            if (Collections.singletonList(value).equals(list.getValue()))
                return false;
            list.setValue(value);
            return true;
        }
        return false;
    }

    /**
     * A tap on a combo box opens its list below it, or closes it; a tap on a row of the open list
     * chooses that item and closes the list.
     */
    static boolean comboTouch(DN_PdfEngine.Session s, State st, int pageIndex, String nm, PDComboBox combo, PDAnnotationWidget widget, PointF point) throws IOException {
        boolean open = nm.equals(st.open);
        st.open = null;
        List<String> options = combo.getOptionsDisplayValues();
        RectF r = shown(s, pageIndex, widget.getRectangle());
        PointF p = shown(s, pageIndex, point.x, point.y);
        if (options.isEmpty())
            return false;
        if (p.y >= r.bottom) {
            if (!open) {
                st.open = nm;
                st.openPage = pageIndex;
            }
            return false;
        }
        // below the field: the rows of the list, from the top
        int row = (int) ((r.bottom - p.y) / (listHeight(combo, options.size()) / options.size()));
        if (!open || row >= options.size())
            return false;
        String value = combo.getOptionsExportValues().isEmpty() ? options.get(row) : combo.getOptionsExportValues().get(row);
        if (Collections.singletonList(value).equals(combo.getValue()))
            return false;
        combo.setValue(value);
        return true;
    }

    /**
     * The height of a combo box's open list, as the form filler makes room for it below the field:
     * 1.35 font sizes an item (15 at auto size), 150 at most.
     */
    static float listHeight(PDField f, int items) {
        int size = fontSize(f);
        return size == 0 ? items * 15 : items * size > 110 ? 150 : items * size * 1.35f;
    }

    /** a page point as the page is shown (turned by its rotation, origin bottom left) */
    static PointF shown(DN_PdfEngine.Session s, int pageIndex, float x, float y) {
        Matrix m = new Matrix();
        DN_PdfEngine.pageMatrix(s, pageIndex, m);
        float[] p = {x, y};
        m.mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    /** a page rectangle as the page is shown, top above bottom */
    static RectF shown(DN_PdfEngine.Session s, int pageIndex, PDRectangle r) {
        PointF a = shown(s, pageIndex, r.getLowerLeftX(), r.getLowerLeftY()), b = shown(s, pageIndex, r.getUpperRightX(), r.getUpperRightY());
        return new RectF(Math.min(a.x, b.x), Math.max(a.y, b.y), Math.max(a.x, b.x), Math.min(a.y, b.y));
    }

    /** draws the open list of a combo box below its field, into a page drawn at sx, sy pixels a point */
    static void drawList(DN_PdfEngine.Session s, int pageIndex, Graphics2D g, float sx, float sy) {
        State st;
        synchronized (states) {
            st = states.get(s);
        }
        if (st == null || st.open == null || st.openPage != pageIndex)
            return;
        try {
            PDAnnotationWidget w = widget(s, pageIndex, st.open);
            PDTerminalField f = w == null ? null : fieldOf(s, w.getCOSObject());
            if (!(f instanceof PDComboBox))
                return;
            List<String> options = ((PDComboBox) f).getOptionsDisplayValues();
            RectF r = shown(s, pageIndex, w.getRectangle());
            float height = listHeight(f, options.size()), row = height / options.size(), size = row / 1.35f;
            PDDocument list = new PDDocument();
            try {
                PDPage page = new PDPage(new PDRectangle(r.right - r.left, height));
                list.addPage(page);
                PDPageContentStream cs = new PDPageContentStream(list, page);
                cs.setStrokingColor(0.5f, 0.5f, 0.5f);
                cs.addRect(0.5f, 0.5f, r.right - r.left - 1, height - 1);
                cs.stroke();
                cs.setFont(PDType1Font.HELVETICA, size);
                for (int i = 0; i < options.size(); i++) {
                    cs.beginText();
                    cs.newLineAtOffset(2, height - (i + 1) * row + (row - size * 0.7f) / 2);
                    cs.showText(options.get(i));
                    cs.endText();
                }
                cs.close();
                g.drawImage(new PDFRenderer(list).renderImage(0, sx), Math.round(r.left * sx),
                        Math.round((DN_PdfEngine.displaySize(s, pageIndex).y - r.bottom) * sy), null);
            } finally {
                list.close();
            }
        } catch (IOException e) {
        } catch (RuntimeException e) {
        }
    }

    /** height of a list box row in font sizes (the Helvetica line of the appearance) */
    static final float LINE = 1.156f;

    /** the "on" appearance state of a check box or radio widget */
    static String onState(PDAnnotationWidget widget) {
        if (widget.getAppearance() == null)
            return null;
        PDAppearanceEntry normal = widget.getAppearance().getNormalAppearance();
        if (normal == null || !normal.isSubDictionary())
            return null;
        for (COSName name : normal.getSubDictionary().keySet()) {
            if (!COSName.Off.equals(name))
                return name.getName();
        }
        return null;
    }

    /** a character typed into a text field (or an editable combo box): 8 deletes the last one, 13 starts a new line */
    static boolean typeChar(PDTerminalField f, int code) throws IOException {
        String value;
        if (f instanceof PDTextField)
            value = ((PDTextField) f).getValue();
        else if (f instanceof PDComboBox && ((PDComboBox) f).isEdit())
            value = ((PDComboBox) f).getValue().isEmpty() ? "" : ((PDComboBox) f).getValue().get(0);
        else
            return false;
        if (value == null)
            value = "";
        if (code == 8) {
            if (value.length() == 0)
                return false;
            value = value.substring(0, value.length() - 1);
        } else if (code == 13 || code == 10) {
            if (!(f instanceof PDTextField) || !((PDTextField) f).isMultiline())
                return false;
            value = value + "\n";
        } else if (code >= 32) {
            if (f instanceof PDTextField && ((PDTextField) f).getMaxLen() > 0 && value.length() >= ((PDTextField) f).getMaxLen())
                return false;
            value = value + (char) code;
        } else {
            return false;
        }
        f.setValue(value);
        return true;
    }

    static boolean clear(PDTerminalField f) throws IOException {
        if (f instanceof PDTextField) {
            if (((PDTextField) f).getValue() == null || ((PDTextField) f).getValue().isEmpty())
                return false;
            f.setValue("");
            return true;
        }
        if (f instanceof PDCheckBox) {
            if (!((PDCheckBox) f).isChecked())
                return false;
            ((PDCheckBox) f).unCheck();
            return true;
        }
        if (f instanceof PDChoice) {
            if (((PDChoice) f).getValue().isEmpty())
                return false;
            ((PDChoice) f).setValue(new ArrayList<String>());
            return true;
        }
        return false;
    }

    /** every field back to its default value (/DV), or empty */
    static int reset(DN_PdfEngine.Session s, PDAcroForm form, com.ralderia.doc.model.DM_UndoItem u) throws IOException {
        ArrayList<RectF> rects = new ArrayList<RectF>();
        ArrayList<Integer> pages = new ArrayList<Integer>();
        boolean changed = false;
        for (PDField f : form.getFieldTree()) {
            if (!(f instanceof PDTerminalField) || f instanceof PDPushButton || f instanceof PDSignatureField)
                continue;
            String before = f.getValueAsString();
            COSBase dv = f.getCOSObject().getDictionaryObject(COSName.DV);
            if (f instanceof PDCheckBox) {
                if (dv instanceof COSName && !COSName.Off.equals(dv))
                    ((PDCheckBox) f).check();
                else
                    ((PDCheckBox) f).unCheck();
            } else if (f instanceof PDRadioButton) {
                if (dv instanceof COSName && !COSName.Off.equals(dv)) {
                    ((PDRadioButton) f).setValue(((COSName) dv).getName());
                } else {
                    f.getCOSObject().setItem(COSName.V, COSName.Off);
                    for (PDAnnotationWidget w : ((PDTerminalField) f).getWidgets())
                        w.setAppearanceState("Off");
                }
            } else if (f instanceof PDChoice) {
                ArrayList<String> values = new ArrayList<String>();
                if (dv instanceof COSArray) {
                    for (COSBase b : (COSArray) dv)
                        if (b instanceof org.apache.pdfbox.cos.COSString)
                            values.add(((org.apache.pdfbox.cos.COSString) b).getString());
                } else if (dv instanceof org.apache.pdfbox.cos.COSString) {
                    values.add(((org.apache.pdfbox.cos.COSString) dv).getString());
                }
                ((PDChoice) f).setValue(values);
            } else if (f instanceof PDTextField) {
                String d = ((PDTextField) f).getDefaultValue();
                f.setValue(d == null ? "" : d);
            }
            if (!before.equals(f.getValueAsString()))
                changed = true;
            for (PDAnnotationWidget w : ((PDTerminalField) f).getWidgets())
                addRect(s, w, rects, pages);
        }
        answer(u, changed, rects, pages);
        return DN_PdfEngine.OK;
    }
}
