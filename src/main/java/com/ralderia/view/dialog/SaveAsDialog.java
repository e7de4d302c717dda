/*
 * A save-as panel, built on BaseSelectView, that collects a file name, a save format and a
 * destination. The constructor enables every format (flags 7) and both places (flags 3), then
 * initView inflates the layout, sizes rows for pad or phone, splits the open document's display
 * name into an editable base and a kept extension, and wires each row to set formatMode or
 * locationMode and move its check icon. dialogType decides which format rows updateFormatRows
 * shows, and that method runs after every flag-based pass, so its visibility wins. Callers read
 * the result through getFormatMode, getLocationMode and getFullFileName.
 */
package com.ralderia.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.readdle.PDFExpert5.R;
import com.sohu.snsbridge.StringUtil2;

import java.util.regex.Pattern;

public class SaveAsDialog extends BaseSelectView {
    TextView fileFormatKey;
    private RelativeLayout originalFormatRow;
    private RelativeLayout flattenFormatRow;
    private RelativeLayout optimizeFormatRow;
    private RelativeLayout localPlacesRow;
    private RelativeLayout cloudPlacesRow;
    private ImageView originalFormatLine;
    private ImageView flattenFormatLine;
    private ImageView optimizeFormatLine;
    private ImageView localPlacesLine;
    private ImageView cloudPlacesLine;
    private TextView fileNameView;
    /**
     * 1 hides the whole format section, 2 offers only the original format and hides the cloud
     * place, and any other value shows every format row.
     */
    private int dialogType = 0;
    /**
     * Holds 1, 2 or 4, matching the formatFlags bits; it stays 0 when flags carry none of those
     * bits, for example flags 8.
     */
    private int formatMode;
    /**
     * 1 means local and 2 means cloud, matching the placesFlags bits.
     */
    private int locationMode;
    /**
     * Includes the leading dot; for the display name "report.v2.pdf" it holds ".pdf" while the
     * name field shows "report.v2".
     */
    private String fileExtension = "";
    // bit 1: original, bit 2: flatten, bit 4: optimize
    private int formatFlags;
    // bit 1: local, bit 2: cloud
    private int placesFlags;
    private Activity activity;

    public SaveAsDialog(final Context context, int type) {
        super(context);
        dialogType = type;
        // Starts with every format and both places enabled, which matches the selections initView
        // sets up (original and local).
        formatFlags = 7;
        placesFlags = 3;
        // The context must be an Activity, otherwise this cast throws; the rename dialog is built
        // on it.
        this.activity = (Activity) context;
        // Assigns every row and view field, so it must run before setFormatFlags or any other
        // method that touches them.
        initView(context, type);

    }

    /**
     * Replaces only the base name; the stored extension is still appended by getFullFileName.
     */
    public void setFileName(String name) {
        this.fileNameView.setText(name);
    }

    /**
     * Shows the rows whose flag bit is set and picks the first visible one in the order original,
     * flatten, optimize and local, cloud. For example, flags 6 give formatMode 2. The selector
     * icons are then moved so the checked row matches the chosen mode.
     */
    private void updateRowVisibility(int type) {
        // Both modes restart at 0 so that the first enabled bit in the checked order claims the
        // selection.
        formatMode = 0;
        locationMode = 0;
        if ((formatFlags & 1) == 0) {
            originalFormatRow.setVisibility(View.GONE);
            originalFormatLine.setVisibility(View.GONE);
        } else {
            originalFormatRow.setVisibility(View.VISIBLE);
            originalFormatLine.setVisibility(View.VISIBLE);
            if (formatMode == 0) {
                formatMode = 1;
            }
        }
        if ((formatFlags & 2) == 0) {
            flattenFormatRow.setVisibility(View.GONE);
            flattenFormatLine.setVisibility(View.GONE);
        } else {
            flattenFormatRow.setVisibility(View.VISIBLE);
            flattenFormatLine.setVisibility(View.VISIBLE);
            if (formatMode == 0) {
                formatMode = 2;
            }
        }
        if ((formatFlags & 4) == 0) {
            optimizeFormatRow.setVisibility(View.GONE);
            optimizeFormatLine.setVisibility(View.GONE);
        } else {
            optimizeFormatRow.setVisibility(View.VISIBLE);
            optimizeFormatLine.setVisibility(View.VISIBLE);
            if (formatMode == 0) {
                formatMode = 4;
            }
        }
        if ((placesFlags & 1) == 0) {
            localPlacesRow.setVisibility(View.GONE);
            localPlacesLine.setVisibility(View.GONE);
        } else {
            localPlacesRow.setVisibility(View.VISIBLE);
            localPlacesLine.setVisibility(View.VISIBLE);
            if (locationMode == 0) {
                locationMode = 1;
            }
        }
        if ((placesFlags & 2) == 0) {
            cloudPlacesRow.setVisibility(View.GONE);
            cloudPlacesLine.setVisibility(View.GONE);
        } else {
            cloudPlacesRow.setVisibility(View.VISIBLE);
            cloudPlacesLine.setVisibility(View.VISIBLE);
            if (locationMode == 0) {
                locationMode = 2;
            }
        }

        updateFormatRows();
        // Replays the chosen row's click handler to move the format check icon; no place row is
        // clicked here, so the place check icons stay as they were.
        if (formatMode == 1) {
            originalFormatRow.callOnClick();
        } else if (formatMode == 2) {
            flattenFormatRow.callOnClick();
        } else if (formatMode == 4) {
            optimizeFormatRow.callOnClick();
        }
    }

    /**
     * Read after the user confirms: 1 original, 2 flatten, 4 optimize.
     */
    public int getFormatMode() {
        return formatMode;
    }

    public int getLocationMode() {
        return locationMode;
    }

    /**
     * Joins the edited base name with the kept extension, so "report" and ".pdf" give
     * "report.pdf".
     */
    public String getFullFileName() {
        return (fileNameView.getText().toString() + fileExtension);
    }

    /**
     * Any nonzero value is kept as given and decides which format row is preselected.
     */
    public void setFormatFlags(int flags) {
        formatFlags = flags;
        // Zero is treated as all formats, so flags 0 behave like 7.
        if (formatFlags == 0) {
            formatFlags = 7;
        }
        // Re-runs visibility and selection for the new flags, which resets locationMode to the
        // first enabled place.
        updateRowVisibility(dialogType);
    }

    private void initView(final Context context, int type) {
        LinearLayout layout = (LinearLayout) LinearLayout.inflate(context, R.layout._50300_save_as_dialog, null);
        TextView fileNameKey = (TextView) layout.findViewById(R.id.filename_key);
        fileNameView = (TextView) layout.findViewById(R.id.filename_value);
        TextView placesKey = (TextView) layout.findViewById(R.id.places_key);
        fileFormatKey = (TextView) layout.findViewById(R.id.fileformat_key);

        originalFormatRow = (RelativeLayout) layout.findViewById(R.id.fileformat_original);
        flattenFormatRow = (RelativeLayout) layout.findViewById(R.id.fileformat_flatten);
        optimizeFormatRow = (RelativeLayout) layout.findViewById(R.id.fileformat_optimize);

        originalFormatLine = (ImageView) layout.findViewById(R.id.fileformat_original_line);
        flattenFormatLine = (ImageView) layout.findViewById(R.id.fileformat_flatten_line);
        optimizeFormatLine = (ImageView) layout.findViewById(R.id.fileformat_optimize_line);

        localPlacesRow = (RelativeLayout) layout.findViewById(R.id.places_local);
        cloudPlacesRow = (RelativeLayout) layout.findViewById(R.id.places_cloud);

        localPlacesLine = (ImageView) layout.findViewById(R.id.places_local_line);
        cloudPlacesLine = (ImageView) layout.findViewById(R.id.places_cloud_line);

        final ImageView originalSelector = (ImageView) layout.findViewById(R.id.original_selector);
        final ImageView flattenSelector = (ImageView) layout.findViewById(R.id.flatten_selector);
        final ImageView optimizeSelector = (ImageView) layout.findViewById(R.id.optimize_selector);
        final ImageView localSelector = (ImageView) layout.findViewById(R.id.local_selector);
        final ImageView cloudSelector = (ImageView) layout.findViewById(R.id.cloud_selector);

        int rowHeightValue;
        int rightMarginValue;
        int leftMarginValue;
        // Pad and phone use different row heights and side margins; all rows below share the
        // chosen values.
        if (AppCore.getInstance().getDisplay().isPad()) {
            // getDimension returns pixels as a float, and the cast truncates any fraction.
            rowHeightValue = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_list_item_height_1l_pad);
            leftMarginValue = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_pad);
            rightMarginValue = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_right_margin_pad);
        } else {
            rowHeightValue = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_list_item_height_1l_phone);
            leftMarginValue = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_phone);
            rightMarginValue = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_right_margin_phone);
        }
        // Heights are written into the existing layout params before setContentView attaches the
        // layout.
        fileNameKey.getLayoutParams().height = rowHeightValue;
        fileNameView.getLayoutParams().height = rowHeightValue;
        fileFormatKey.getLayoutParams().height = rowHeightValue;
        placesKey.getLayoutParams().height = rowHeightValue;
        originalFormatRow.getLayoutParams().height = rowHeightValue;
        flattenFormatRow.getLayoutParams().height = rowHeightValue;
        optimizeFormatRow.getLayoutParams().height = rowHeightValue;
        localPlacesRow.getLayoutParams().height = rowHeightValue;
        cloudPlacesRow.getLayoutParams().height = rowHeightValue;

        fileNameKey.setPadding(leftMarginValue, 0, rightMarginValue, 0);
        fileNameView.setPadding(leftMarginValue, 0, rightMarginValue, 0);
        fileFormatKey.setPadding(leftMarginValue, 0, rightMarginValue, 0);
        placesKey.setPadding(leftMarginValue, 0, rightMarginValue, 0);
        originalFormatRow.setPadding(leftMarginValue, 0, rightMarginValue, 0);
        flattenFormatRow.setPadding(leftMarginValue, 0, rightMarginValue, 0);
        optimizeFormatRow.setPadding(leftMarginValue, 0, rightMarginValue, 0);
        localPlacesRow.setPadding(leftMarginValue, 0, rightMarginValue, 0);
        cloudPlacesRow.setPadding(leftMarginValue, 0, rightMarginValue, 0);

        // With no open document the name keeps its layout default and the extension stays empty.
        if (AppCore.getInstance().getReadModule().getDocView().getCurrentDocument() != null) {
            String curFilePath = AppCore.getInstance().getReadModule().getDocView().getCurrentDocument().getDisplayFileName();
            if (StringUtil2.isNotEmpty(curFilePath)) {
                if (curFilePath.contains(".")) {
                    // Splits at the last dot, so "a.b.pdf" gives the base "a.b" and the extension
                    // ".pdf".
                    int index = curFilePath.lastIndexOf('.');
                    fileNameView.setText(curFilePath.substring(0, index));
                    fileExtension = curFilePath.substring(curFilePath.lastIndexOf('.'));
                } else {
                    // With no dot the whole name is editable and nothing is appended later.
                    fileNameView.setText(curFilePath);
                    fileExtension = "";
                }
            } else {
                // An empty display name leaves both the field and the extension empty.
                fileNameView.setText("");
                fileExtension = "";
            }
        }

        fileNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edits the base name only; the rename dialog's OK handler writes the result back
                // into this field.
                showRenameDialog(fileNameView.getText().toString());
            }
        });

        // Initial selection is original format and local place, so only those two check icons stay
        // visible.
        formatMode = 1;
        locationMode = 1;
        flattenSelector.setVisibility(View.INVISIBLE);
        optimizeSelector.setVisibility(View.INVISIBLE);
        cloudSelector.setVisibility(View.INVISIBLE);
        setTitle(AppResource.getStringRes(AppCore.getInstance().getAppContext()
                , "fx_string_saveas"
                , R.string.fx_string_saveas));
        setBackButtonVisibility(View.GONE);
        setContentView(layout);
        setButtons(5L);
        // Each format row sets its mode and shows only its own check icon among the three.
        originalFormatRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                formatMode = 1;
                originalSelector.setVisibility(View.VISIBLE);
                flattenSelector.setVisibility(View.INVISIBLE);
                optimizeSelector.setVisibility(View.INVISIBLE);
            }
        });

        flattenFormatRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                formatMode = 2;
                originalSelector.setVisibility(View.INVISIBLE);
                flattenSelector.setVisibility(View.VISIBLE);
                optimizeSelector.setVisibility(View.INVISIBLE);
            }
        });

        optimizeFormatRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                formatMode = 4;
                originalSelector.setVisibility(View.INVISIBLE);
                flattenSelector.setVisibility(View.INVISIBLE);
                optimizeSelector.setVisibility(View.VISIBLE);
            }
        });
        // The place rows do the same for locationMode, with two check icons.
        localPlacesRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationMode = 1;
                localSelector.setVisibility(View.VISIBLE);
                cloudSelector.setVisibility(View.INVISIBLE);
            }
        });
        cloudPlacesRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationMode = 2;
                localSelector.setVisibility(View.INVISIBLE);
                cloudSelector.setVisibility(View.VISIBLE);
            }
        });

        // Applies the dialogType rules at once; formatMode is still 1 even when type 1 hides the
        // format section.
        updateFormatRows();
    }

    /**
     * Opens a CommonDialog whose edit field is prefilled with the current base name and whose OK
     * button stays disabled until the text is edited to something non-blank.
     */
    private void showRenameDialog(final String originalName) {
        final CommonDialog renameDlg = new CommonDialog(activity);
        renameDlg.getPromptView().setVisibility(View.GONE);
        final EditText editText = renameDlg.getEditText();

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter only hides the keyboard and is consumed, so it never reaches the text
                // field.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    AppUtil.hideSoftInput(v);
                    return true;
                }
                return false;
            }
        });
        final Button okBtn = renameDlg.getOkButton();
        // The text is set before the watcher is attached, so prefilling does not enable OK; only
        // an edit does.
        okBtn.setEnabled(false);
        final Button cancelBtn = renameDlg.getCancelButton();
        editText.setText(originalName);
        editText.setSelectAllOnFocus(true);
        renameDlg.setTitle(R.string.fx_string_rename);
        editText.addTextChangedListener(new TextWatcher() {
            private String stripInvalidChars(CharSequence s) {
                // Removes / : * ? < > | and the double quote, plus newline and tab; the \: in the
                // class is an escaped colon, not a backslash.
                return Pattern.compile("[/\\:*?<>|\"\n\t]").matcher(s).replaceAll("");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String curText = editText.getText().toString();
                String realText = stripInvalidChars(curText);
                // setText re-enters this watcher, and on that second pass the text is already
                // stripped, so the equality check ends the recursion.
                if (!curText.equals(realText)) {
                    editText.setText(realText);
                    // Moves the cursor to the end, because setText would otherwise reset it.
                    editText.setSelection(realText.length());
                }
                // Whitespace-only names such as "   " keep OK disabled.
                if (realText.toString().trim().length() == 0) {
                    okBtn.setEnabled(false);
                } else {
                    okBtn.setEnabled(true);
                }


            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameDlg.dismiss();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the new base name is copied into the main field.
                renameDlg.dismiss();
                fileNameView.setText(editText.getText());
            }
        });
        renameDlg.show();
    }

    /**
     * Applies dialogType to the format section and decides the optimize row and flatten divider
     * from a stored access token. It runs at the end of initView and of updateRowVisibility, so
     * its settings override the flag-based visibility set earlier.
     */
    private void updateFormatRows() {
        if (dialogType == 1) {
            fileFormatKey.setVisibility(View.GONE);
            originalFormatRow.setVisibility(View.GONE);
            flattenFormatRow.setVisibility(View.GONE);
            optimizeFormatRow.setVisibility(View.GONE);

            originalFormatLine.setVisibility(View.GONE);
            flattenFormatLine.setVisibility(View.GONE);
            optimizeFormatLine.setVisibility(View.GONE);
        } else if (dialogType == 2) {
            // Type 2 keeps only the original format and also hides the cloud place.
            fileFormatKey.setVisibility(View.VISIBLE);
            originalFormatRow.setVisibility(View.VISIBLE);
            flattenFormatRow.setVisibility(View.GONE);
            optimizeFormatRow.setVisibility(View.GONE);

            originalFormatLine.setVisibility(View.VISIBLE);
            flattenFormatLine.setVisibility(View.GONE);
            optimizeFormatLine.setVisibility(View.GONE);

            cloudPlacesRow.setVisibility(View.GONE);
            cloudPlacesLine.setVisibility(View.GONE);
        } else {
            // Any other type shows all three format rows regardless of formatFlags.
            fileFormatKey.setVisibility(View.VISIBLE);
            originalFormatRow.setVisibility(View.VISIBLE);
            flattenFormatRow.setVisibility(View.VISIBLE);
            optimizeFormatRow.setVisibility(View.VISIBLE);

            originalFormatLine.setVisibility(View.VISIBLE);
            flattenFormatLine.setVisibility(View.VISIBLE);
            optimizeFormatLine.setVisibility(View.VISIBLE);
        }

        // Both branches below hide the optimize row; the token only decides whether the flatten
        // divider shows.
        String accesToken = AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null);
        if (StringUtil2.isNotEmpty(accesToken)) {
            optimizeFormatRow.setVisibility(View.GONE);
            flattenFormatLine.setVisibility(View.VISIBLE);
        } else {
            optimizeFormatRow.setVisibility(View.GONE);
            flattenFormatLine.setVisibility(View.GONE);
        }


    }
}
