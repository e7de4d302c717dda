/*
 * Lists four conversion entries, each tied by position to its conversion screen, and on a tap
 * starts that screen for the document open in the reader. addConversions builds the entries and is
 * shared with ML_ToolToolBar. The click looks up the reader host and document at tap time, not
 * when the entry was built. A single panel is cached and replaced when AppCore's app context
 * changes.
 */
package com.ralderia.view.propertybar.imp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralderia.app.AppCore;
import com.ralderia.home.pdftransfer.Pdf365ExcelActivity;
import com.ralderia.home.pdftransfer.Pdf365ImgActivity;
import com.ralderia.home.pdftransfer.Pdf365WordActivity;
import com.ralderia.home.pdftransfer.Pdf365pptActivity;
import com.ralderia.read.ReaderHost;
import com.readdle.PDFExpert5.R;

/**
 * The reader's popup of conversion tools, one for the reader frame: PDF to Word, Excel,
 * PowerPoint and image. Each opens its conversion screen for the open document as opened from
 * inside the app (FILE_PATH, not an outer open), which the screen then uploads and converts.
 */
public class ML_TransferToolBar extends MLBar {
    /**
     * LABELS and SCREENS are matched by index: 0 is Word, 1 Excel, 2 PowerPoint and 3 image. A new
     * conversion must go at the same position in both arrays, and SCREENS must be at least as long
     * as LABELS.
     */
    private static final int[] LABELS = {R.string.fx_string_pdf365_transfer_pdf_to_word, R.string.fx_string_pdf365_transfer_pdf_to_excel,
            R.string.fx_string_pdf365_transfer_pdf_to_ppt, R.string.fx_string_pdf365_transfer_pdf_to_img};
    private static final Class<?>[] SCREENS = {Pdf365WordActivity.class, Pdf365ExcelActivity.class, Pdf365pptActivity.class, Pdf365ImgActivity.class};

    private static ML_TransferToolBar instance;

    private ML_TransferToolBar(ReaderHost host) {
        super(host.getContext(), R.string.ml_transfer_title_view);
    }

    /**
     * The host only supplies the context for a new panel; a cached panel ignores it.
     */
    public static ML_TransferToolBar getInstance(ReaderHost host) {
        // one for each application: a new application (a new reader frame) gets its own
        if (instance == null || instance.context != AppCore.getInstance().getAppContext()) {
            instance = new ML_TransferToolBar(host);
        }
        return instance;
    }

    @Override
    protected void buildItems(LinearLayout layout) {
        addConversions(context, layout);
    }

    /** one entry for each conversion; a tap closes the popups and opens the conversion of the open document */
    static void addConversions(Context context, LinearLayout layout) {
        for (int i = 0; i < LABELS.length; i++) {
            // Captured per entry, so each click opens its own screen rather than the last one from
            // the loop.
            final Class<?> screen = SCREENS[i];
            Button entry = new Button(context);
            entry.setText(LABELS[i]);
            entry.setAllCaps(false);
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Host and document are fetched on click, so the intent carries the path of
                    // the document open at that moment.
                    ReaderHost host = AppCore.getInstance().getReadModule().getHost();
                    Activity activity = host.getActivity();
                    Intent intent = new Intent(activity, screen);
                    // The same key constants from Pdf365WordActivity are used for all four
                    // screens.
                    intent.putExtra(Pdf365WordActivity.APPLICATION_FILE_PATH, AppCore.getInstance().getReadModule().getReaderView().getDocument().getDocumentInfo().filePath);
                    // false marks the open as coming from inside the app.
                    intent.putExtra(Pdf365WordActivity.APPLICATION_OUTEROPEN, false);
                    // Bottom popups are closed before the new screen starts, so none stays over
                    // the reader.
                    host.dismissBottomPopups();
                    activity.startActivity(intent);
                }
            });
            layout.addView(entry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
