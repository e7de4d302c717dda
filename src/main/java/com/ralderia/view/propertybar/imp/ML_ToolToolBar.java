/*
 * Provides a tools panel whose rows are the same conversion entries as the transfer panel, built
 * through ML_TransferToolBar.addConversions each time the panel is shown. One cached instance is
 * kept, and it is replaced when its context differs from AppCore's app context.
 */
package com.ralderia.view.propertybar.imp;

import android.widget.LinearLayout;

import com.ralderia.app.AppCore;
import com.ralderia.read.ReaderHost;
import com.readdle.PDFExpert5.R;

/**
 * The reader's popup of tools, one for the reader frame. Its button sends the conversion
 * button's statistics event (TRANSFER_BUTTON) and the tracker's tool name is the conversion text,
 * so it lists the same conversions as ML_TransferToolBar.
 */
public class ML_ToolToolBar extends MLBar {
    private static ML_ToolToolBar instance;

    private ML_ToolToolBar(ReaderHost host) {
        super(host.getContext(), R.string.ml_tool_title_view);
    }

    /**
     * The host only supplies the context of a new instance; a cached one is returned whatever host
     * is passed.
     */
    public static ML_ToolToolBar getInstance(ReaderHost host) {
        // one for each application: a new application (a new reader frame) gets its own
        if (instance == null || instance.context != AppCore.getInstance().getAppContext()) {
            instance = new ML_ToolToolBar(host);
        }
        return instance;
    }

    @Override
    protected void buildItems(LinearLayout layout) {
        // Shares the entry builder, so a conversion added there appears here too.
        ML_TransferToolBar.addConversions(context, layout);
    }
}
