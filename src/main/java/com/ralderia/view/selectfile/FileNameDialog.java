/*
 * Builds a save-as prompt on CommonDialog. The folder is fixed from the default name when the
 * dialog is built, and the field starts with that name minus its extension. OK joins the folder,
 * the typed name and the extension into one path for the listener. show and showWithName only
 * redisplay the same dialog, so showWithName changes the field but never the folder.
 */
package com.ralderia.view.selectfile;

import android.content.Context;
import android.view.View;

import com.ralderia.app.util.AppFileUtil;
import com.ralderia.view.dialog.CommonDialog;
import com.readdle.PDFExpert5.R;

import java.io.File;

/**
 * Asks for the name to save a file under. The default name may be a bare name or a path; the
 * file goes into that path's folder, or to the top of the storage for a bare name. OK hands the
 * full path, with the extension, to the listener.
 */
public class FileNameDialog {
    public interface SaveAsDialogListener {
        void onOkClick(String fullPath);

        void onCancelClick();
    }

    /**
     * Adds nothing to SaveAsDialogListener, so either type can be passed to the constructor.
     */
    public interface OnResultListener extends SaveAsDialogListener {
    }

    private final CommonDialog dialog;

    public FileNameDialog(Context context, String defaultName, final String extension, final SaveAsDialogListener listener) {
        String folder = AppFileUtil.getFileFolder(defaultName);
        // A default name whose folder comes back null or empty falls back to getSDPath.
        final String targetFolder = folder == null || folder.length() == 0 ? AppFileUtil.getSDPath() : folder;
        dialog = new CommonDialog(context);
        dialog.setTitle(R.string.fx_string_saveas);
        dialog.getPromptView().setVisibility(View.GONE);
        // The character class passed here covers slash, backslash, colon, asterisk, question mark,
        // angle brackets, pipe, double quote, newline and tab.
        dialog.setInvalidChars("[/\\\\:*?<>|\"\n\t]");
        dialog.getInputView().setText(AppFileUtil.getFileNameWithoutExt(defaultName));
        dialog.getInputView().selectAll();
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = dialog.getInputView().getText().toString().trim();
                // A blank or all-space name keeps the dialog open and calls no listener.
                if (name.length() == 0) {
                    return;
                }
                dialog.dismiss();
                // For folder /a/b, typed text " notes " and extension pdf, the path is
                // /a/b/notes.pdf. A null or empty extension adds no dot.
                String suffix = extension == null || extension.length() == 0 ? "" : "." + extension;
                listener.onOkClick(targetFolder + File.separator + name + suffix);
            }
        });
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onCancelClick();
            }
        });
    }

    public void show() {
        dialog.show();
    }

    /**
     * Shows the dialog with the given name in the field; cancelOnTouchOutside tells whether a tap
     * outside closes it.
     */
    public void showWithName(boolean cancelOnTouchOutside, String name) {
        dialog.getInputView().setText(name);
        dialog.getInputView().selectAll();
        dialog.getDialog().setCanceledOnTouchOutside(cancelOnTouchOutside);
        show();
    }

    public void showDialog(boolean cancelOnTouchOutside, String name) {
        showWithName(cancelOnTouchOutside, name);
    }
}
