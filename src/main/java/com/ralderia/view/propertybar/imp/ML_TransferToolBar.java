package com.ralderia.view.propertybar.imp;

import com.ralderia.app.AppCore;
import com.ralderia.read.ReaderHost;
import com.readdle.PDFExpert5.R;

/**
 * The reader's popup of conversion tools, one for the reader frame.
 */
public class ML_TransferToolBar extends MLBar {
    private static ML_TransferToolBar instance;

    private ML_TransferToolBar(ReaderHost host) {
        super(host.getContext(), R.string.ml_transfer_title_view);
    }

    public static ML_TransferToolBar getInstance(ReaderHost host) {
        // one for each application: a new application (a new reader frame) gets its own
        if (instance == null || instance.context != AppCore.getInstance().getAppContext()) {
            instance = new ML_TransferToolBar(host);
        }
        return instance;
    }
}
