// Stand-in for the native document engine's connected-PDF part: a document becomes connected when the engine makes a document id and a version id for it and keeps them in the file (a /CPDF dictionary of the catalog: /DocID, /VersionID); the app's "ConnectPdfTool" is told of them.
package com.ralderia.doc.nativ;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.model.DM_Event;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

import java.util.UUID;

public class DN_Connected {
    static final String TOOL = "ConnectPdfTool";
    static final COSName CPDF = COSName.getPDFName("CPDF");
    static final COSName DOC_ID = COSName.getPDFName("DocID");
    static final COSName VERSION_ID = COSName.getPDFName("VersionID");

    /** the document id and version id kept in the file, or nulls when it is not connected */
    static String[] ids(DN_PdfEngine.Session s) {
        synchronized (s) {
            COSDictionary cpdf = (COSDictionary) s.doc.getDocumentCatalog().getCOSObject().getDictionaryObject(CPDF);
            if (cpdf == null)
                return new String[]{null, null};
            return new String[]{cpdf.getString(DOC_ID), cpdf.getString(VERSION_ID)};
        }
    }

    /**
     * The tool's events: 1 converts the document, 2 gives its ids (slots 1 and 2; a document that is
     * not connected yet is converted first when the tool allows converting on its own, event 9), 3
     * makes a new version of a connected document.
     */
    public static int event(DN_PdfEngine.Session s, DM_Event event) {
        String[] ids = ids(s);
        if (event.mType == 1 || (event.mType == 2 && ids[0] == null && autoConvert(s))) {
            ids = keep(s, UUID.randomUUID().toString().replace("-", ""));
            if (ids == null)
                return DN_PdfEngine.ERR_FILE;
            tell(s, 7, ids);
            tell(s, 8, ids);
        } else if (event.mType == 3) {
            if (ids[0] == null)
                return DN_PdfEngine.ERR_PARAM;
            ids = keep(s, ids[0]);
            if (ids == null)
                return DN_PdfEngine.ERR_FILE;
            tell(s, 8, ids);
        }
        event.mDatas.setValue(1, ids[0]);
        event.mDatas.setValue(2, ids[1]);
        return 0;
    }

    /** asks the tool whether the engine may convert a document on its own (the answer in slot 1) */
    static boolean autoConvert(DN_PdfEngine.Session s) {
        AppParams out = new AppParams();
        s.provider.ndkHandleEventFromJni(1, TOOL, 9, new AppParams(), out);
        return Boolean.TRUE.equals(out.getValue(1));
    }

    /** writes the document id with a new version id into the file; null when the file can't be written */
    static String[] keep(DN_PdfEngine.Session s, String docId) {
        String versionId = UUID.randomUUID().toString().replace("-", "");
        synchronized (s) {
            COSDictionary cpdf = new COSDictionary();
            cpdf.setString(DOC_ID, docId);
            cpdf.setString(VERSION_ID, versionId);
            s.doc.getDocumentCatalog().getCOSObject().setItem(CPDF, cpdf);
        }
        if (DN_PdfEngine.save(s.fileId, null) != 0)
            return null;
        return new String[]{docId, versionId};
    }

    /** 7: the document's ids; 8: a new version to register (slot 3, its title, empty) */
    static void tell(DN_PdfEngine.Session s, int type, String[] ids) {
        AppParams in = new AppParams();
        in.setValue(1, ids[0]);
        in.setValue(2, ids[1]);
        in.setValue(3, "");
        s.provider.ndkHandleEventFromJni(1, TOOL, type, in, new AppParams());
    }
}
