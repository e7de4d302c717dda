package com.ralderia.view.propertybar.imp;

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
        if (instance == null) {
            instance = new ML_TransferToolBar(host);
        }
        return instance;
    }
}
