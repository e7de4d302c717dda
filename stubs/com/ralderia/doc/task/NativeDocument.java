// Stand-in for the native document engine's page functions (JNI side of the drawing, page and event tasks): hands on to PDFBox through DN_PdfEngine.
package com.ralderia.doc.task;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.nativ.DN_AnnotWriter;
import com.ralderia.doc.nativ.DN_Connected;
import com.ralderia.doc.nativ.DN_Core;
import com.ralderia.doc.nativ.DN_Forms;
import com.ralderia.doc.nativ.DN_PageBridge;
import com.ralderia.doc.nativ.DN_PageEdit;
import com.ralderia.doc.nativ.DN_PdfEngine;
import com.ralderia.doc.nativ.DN_Security;

import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;

import java.io.IOException;

public class NativeDocument {

    /**
     * Renders the part bounds of the page drawn at size pixels into the top left of bitmap, on a
     * paper of colour paper (0 for white).
     */
    public static int drawPage(String fileId, int pageIndex, Bitmap bitmap, Rect bounds, Point size, int reserved,
                               int drawMode, int drawFlags, int background, int paper, AppParams params) {
        DN_PdfEngine.Session s = DN_PdfEngine.get(fileId);
        if (s == null)
            return DN_PdfEngine.ERR_PARAM;
        return DN_PdfEngine.render(s, pageIndex, bitmap, bounds, size, paper);
    }

    /** the engine draws reflowed pages in their fixed layout, scaled to the reflow size */
    public static int drawReflowPage(String fileId, int pageIndex, int reflowWidth, int reflowHeight, Bitmap bitmap,
                                     Rect bounds, Point size, int reserved, int drawFlags, int background, int paper) {
        return drawPage(fileId, pageIndex, bitmap, bounds, size, reserved, 0, drawFlags, background, paper, null);
    }

    /**
     * Events of the handlers: type 2 (annotation handlers) create, modify or delete annotations;
     * type 1 "OfficeDocTool" loads outline children into the item in slot 1. Other events are not
     * done by the engine (10).
     */
    public static int handleJniEvent(int type, String name, DM_Event event, String fileId) {
        DN_PdfEngine.Session s = DN_PdfEngine.get(fileId);
        if (s == null || event == null)
            return DN_PdfEngine.ERR_PARAM;
        if (type == 2 && "Widget".equals(name))
            return DN_Forms.event(s, event);
        if (type == 2)
            return DN_PageBridge.annotEvent(s, name, event);
        if (type == 1 && DN_PageEdit.handles(name))
            return DN_PageEdit.event(s, name, event);
        if (type == 1 && "FlattenTool".equals(name))
            return DN_AnnotWriter.flattenTool(s, event);
        if (type == 1 && "OfficeDocTool".equals(name))
            return DN_PageBridge.outline(s, event.mDatas.getValue(1));
        if (type == 1 && "EmailReviewTool".equals(name))
            return DN_PdfEngine.save(fileId, (String) event.mDatas.getValue(1)); // the copy sent for review
        if (type == 1 && "ConnectPdfTool".equals(name))
            return DN_Connected.event(s, event);
        if (type == 3)
            return DN_Security.event(s, name, event);
        return DN_PdfEngine.ERR_PARAM;
    }

    /** fills the page's text and annotations */
    public static int loadPage(String fileId, int pageIndex, DM_Page page) {
        return DN_PageBridge.loadPage(DN_PdfEngine.get(fileId), pageIndex, page);
    }

    public static int getDocumentProperties(String fileId, AppParams params) {
        return new DN_Core().getDocumentProperties(fileId, params);
    }

    /** the document level script of that name, in slot 1 */
    public static int getJsScript(String fileId, String name, AppParams params) {
        DN_PdfEngine.Session s = DN_PdfEngine.get(fileId);
        if (s == null || name == null)
            return DN_PdfEngine.ERR_PARAM;
        synchronized (s) {
            try {
                PDDocumentNameDictionary names = s.doc.getDocumentCatalog().getNames();
                PDJavascriptNameTreeNode scripts = names == null ? null : names.getJavaScript();
                PDActionJavaScript script = scripts == null ? null : scripts.getValue(name);
                if (script == null)
                    return DN_PdfEngine.ERR_PARAM;
                params.setValue(1, script.getAction());
            } catch (IOException e) {
                return DN_PdfEngine.ERR_FORMAT;
            }
        }
        return DN_PdfEngine.OK;
    }

    /** memory check of the engine: PDFBox runs in the Java heap, so nothing is short here */
    public static int oomTest() {
        return DN_PdfEngine.OK;
    }
}
