/*
 * Moves comments between the open document and a file by starting the tool named "IOPortTool" with
 * an IOPortEvent. Both transfer methods run the same steps. When no document is open they report
 * false at once. Otherwise they drop the active tool and the selected annotation, show a shared
 * spinner that cannot be cancelled, put the direction in mType and the file path in data slot 1,
 * and start the tool. The tool's callback dismisses the spinner, brings the document up to date
 * and passes the result to the caller. loadModule and unloadModule do no work and report success.
 */
package com.ralderia.module.ioport;

import android.app.ProgressDialog;
import android.content.Context;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.read.ReaderCore;

public class IOP_Module implements AppModule {

    /**
     * Direction codes written to the event's mType: importFile sends TYPE_EXPORT and exportFile
     * sends TYPE_IMPORT.
     */
    public static int TYPE_IMPORT = 1;
    public static int TYPE_EXPORT = 2;
    protected AppCore app;
    protected ReaderCore reader;
    protected Context context;

    public IOP_Module() {
        app = AppCore.getInstance();
        reader = app.getReadModule();
        context = app.getAppContext();
    }

    @Override
    public boolean loadModule() {
        return true;
    }

    @Override
    public boolean unloadModule() {
        return true;
    }

    @Override
    public String getName() {
        return "IOPortModule";
    }

    /**
     * Spinner shared by both transfer methods; it is built on demand and set back to null once
     * dismissed, so each later transfer builds a new one.
     */
    private ProgressDialog progressDialog;

    /**
     * Writes the open document's comments to filePath (its callers, the comment and e-mail review
     * modules, call it to export); with no open document the callback gets false at once and no
     * tool starts.
     */
    public void importFile(String filePath, final TaggedResultAdapter<Void, Void, Void> callback) {
        if (reader.getReaderView().getDocument() == null) {
            if (callback != null) {
                callback.onResult(false, null, null, null);
            }
            return;
        }
        // Clear the active tool and the selected annotation so the transfer starts with nothing
        // selected.
        if (reader.getToolManager().getCurrentTool() != null) {
            reader.getToolManager().setCurrentTool((Tool) null);
        }
        if (reader.getReaderView().getDocument().getCurrentAnnot() != null) {
            reader.getReaderView().getDocument().setCurrentAnnot(null, false);
        }

        // The spinner cannot be cancelled, so it stays up until the tool's callback dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(reader.getHost().getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
        }
        if (!progressDialog.isShowing()) {
            app.getDialogManager().showProgress(progressDialog, null);
        }

        DM_Event event = new IOPortEvent();
        event.mType = TYPE_EXPORT;
        // -1 lies outside the 0-based range of page indexes.
        event.mPageIndex = -1;
        event.mDatas.setValue(1, filePath);//set dst
        reader.getToolManager().startTool(1, "IOPortTool", event, reader.getReaderView().getDocument(), new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean result, int errCode, DM_Page page) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // The document is refreshed only on success, while the caller hears the result
                // either way.
                if (result) {
                    AppCore.getInstance().getEventManager().refreshDocument(reader.getReaderView().getDocument());
                }

                if(callback != null)
                    callback.onResult(result, null, null, null);
            }
        });
    }

    /**
     * Reads the comments of filePath into the open document (its callers call it to import); the
     * callback receives the count of comments the tool leaves in data slot 101, which may be null.
     */
    public void exportFile(String filePath, final TaggedResultAdapter<Integer, Void, Void> callback) {
        if (reader.getReaderView().getDocument() == null) {
            if (callback != null) {
                callback.onResult(false, null, null, null);
            }
            return;
        }
        if (reader.getToolManager().getCurrentTool() != null) {
            reader.getToolManager().setCurrentTool((Tool) null);
        }
        if (reader.getReaderView().getDocument().getCurrentAnnot() != null) {
            reader.getReaderView().getDocument().setCurrentAnnot(null, false);
        }

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(reader.getHost().getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
        }
        if (!progressDialog.isShowing()) {
            app.getDialogManager().showProgress(progressDialog, null);
        }

        DM_Event event = new IOPortEvent();
        event.mType = TYPE_IMPORT;
        event.mPageIndex = -1;
        event.mDatas.setValue(1, filePath);//set src
        // prepareExport runs before the tool starts and finishExport only after a successful
        // result, so a failed transfer never reaches finishExport.
        AppCore.getInstance().getEventManager().prepareExport(reader.getReaderView().getDocument());
        reader.getToolManager().startTool(1, "IOPortTool", event, reader.getReaderView().getDocument(), new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean result, int errCode, DM_Page page) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Slot 101 carries a count from the tool and may be null; the document is marked
                // modified only for a positive count, so 3 marks it while 0 or null leave it as
                // is.
                Integer num = (Integer) event.mDatas.getValue(101);
                if (num != null && num > 0) {
                    reader.getReaderView().getDocument().setModified(true);
                }
                // updateDocument runs whatever the result, unlike finishExport below.
                AppCore.getInstance().getEventManager().updateDocument(reader.getReaderView().getDocument(), 0);
                if (result) {
                    AppCore.getInstance().getEventManager().finishExport(reader.getReaderView().getDocument());
                }

                if(callback != null)
                    callback.onResult(result, num, null, null);
            }
        });
    }

    /**
     * Event type used for both directions; isModifyDocument reports true even when the document is
     * only written out to the file.
     */
    class IOPortEvent extends DM_Event {
        @Override
        public boolean isModifyDocument() {
            return true;
        }
    }
}
