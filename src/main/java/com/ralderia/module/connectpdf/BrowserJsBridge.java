/*
 * Gives JavaScript in a web page a way to call into the reader. DispatchFun picks an action by its
 * second argument and answers with a string, usually "True", "False" or empty. Opening a file does
 * one of three things, depending on which document the document manager reports as current: it
 * dismisses the held dialog, hands the path to the home module, or starts the read activity. The
 * dialog can be supplied at construction or later through setDialog, and every dismissal is
 * skipped while it is null.
 */
package com.ralderia.module.connectpdf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.impl.RD_ReadActivity;

import java.io.File;

public class BrowserJsBridge {
    /**
     * Dialog that hosts the page; the OpenFile and CloseBrowserDialog actions dismiss it, and it
     * may be null.
     */
    private Dialog dialog;

    public BrowserJsBridge() {
    }

    public BrowserJsBridge(Dialog dialog) {
        this.dialog = dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * The action name is the second argument; an empty or unrecognised name returns "" at once.
     * For example, ("x", "IsFileExist", "/sdcard/a.pdf") answers "True" only if that path exists
     * on disk, and an empty path answers "False".
     */
    @JavascriptInterface
    public String DispatchFun(String sFunName, String strFunPara, String ParaData) {
        if (AppUtil.isEmpty(strFunPara)) {
            return "";
        }

        switch (strFunPara) {
            case "Embedded_Ph_Rd":
                return "True";
            case "IsFileExist":
                if (!AppUtil.isEmpty(ParaData)) {
                    AppLog.info("file", ParaData);
                    if (fileExists(ParaData)) {
                        return "True";
                    } else {
                        return "False";
                    }
                }
                return "False";
            case "OpenFile":
                // When a document is already open, asking for the same path only closes the
                // dialog, while a different path goes through the home module; with nothing open,
                // the reader activity is started directly.
                if (AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument() != null) {
                    if (isCurrentDocument(ParaData)) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } else {
                        AppCore.getInstance().getHomeModule().openDocument(ParaData);
                    }
                } else {
                    openReader(ParaData);
                }
                return "True";
            case "CloseBrowserDialog":
                if (dialog != null) {
                    dialog.dismiss();
                }
                return "True";
            // Answers with the open document's version id, or "" when no document is open.
            case "GetVersionID":
                DM_Document doc = AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument();
                if (doc != null) {
                    return doc.getCpdfVersionId();
                }
                return "";
            default:
                return "";
        }
    }


    @JavascriptInterface
    public String openUrlInBrowser(String url) {
        AppUtil.openUrl(ConnectPdfHelper.getCurrentActivity(), url);
        return "";
    }

    private boolean isCurrentDocument(String ParaData) {
        DM_Document doc = AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument();
        // The match is an exact string comparison against the open document's file path, so two
        // differently written paths to the same file do not match.
        if (doc != null && ParaData.equals(doc.getFileDescriptor().filePath)) {
            return true;
        }
        return false;
    }

    private boolean fileExists(String filePath) {
        if (AppUtil.isEmpty(filePath)) {
            return false;
        }

        try {
            // Any exception raised while checking is logged, and the file is treated as not
            // existing.
            File f = new File(filePath);
            if (!f.exists()) {
                return false;
            }

        } catch (Exception e) {
            LogUtil.log("Exception","报错啦1！！！" + getClass() + e.getMessage());
            return false;
        }
        return true;
    }

    private boolean openReader(String filePath) {
        Intent intent = new Intent();
        intent.putExtra("filePath", filePath);

        // The reader is started from ConnectPdfHelper's current activity, with the path carried as
        // the filePath extra; the method always returns true.
        Activity context = ConnectPdfHelper.getCurrentActivity();
        intent.setClass(context, RD_ReadActivity.class);
        context.startActivity(intent);
        return true;
    }
}
