/*
 * Builds and runs the form for creating a new PDF, covering template border, page size, page
 * color, orientation, page count and file name. Size, color and orientation are kept in
 * preferences and come back each time showDialog opens the form, while template, page count and
 * name are reset. Each setting opens a picker or input dialog whose result updates the fields and
 * the values shown. Confirming with result 4 either reopens the name dialog, if the file already
 * exists, or collects the fields into a path list and an int list for AppNativeUtil.createPDF. A
 * created file is opened; a failure is posted to the constructor's Handler as a message with what
 * set to 2.
 */
package com.ralderia.module.createpdf;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppNativeUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.KeyboardUtil;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.dialog.base.RateDialog;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class CreatePdfDialogHelper
{
    /**
     * Receives the failure message from createPdf.
     */
    private Handler handler;

    public CreatePdfDialogHelper(Handler handler)
    {
        super();
        this.handler = handler;
        initView();
        bindListeners();
    }

    /**
     * Inflated once by the constructor and reused by every showDialog call; every view lookup goes
     * through it.
     */
    private View rootView;
    /**
     * Created anew by each showDialog; the name dialog enables and disables its button 4 through
     * this field.
     */
    BaseSelectView dialog;
    /**
     * Five template views; the position of the selected one is borderIndex, which is handed to
     * createPDF.
     */
    private int borderIds[] = new int[]{R.id.createpdf_page_blank_border, R.id.createpdf_page_lined_border,
            R.id.createpdf_page_grid_border, R.id.createpdf_page_graph_border, R.id.createpdf_page_music_border};
    private int pageIndex;
    /**
     * Index into borderIds of the highlighted template; it starts at 0 on every refresh.
     */
    private int borderIndex;
    private int pageSizeIndex;
    /**
     * Holds a color value, not an index; the color picker's result is stored here as is.
     */
    private int pageColor;
    private int orientationIndex;
    /**
     * String resource ids indexed by orientationIndex, in the same order as the names built for
     * the orientation picker.
     */
    private int orientationNames[] = new int[]{R.string.createpdf_new_ori_partrait, R.string.createpdf_new_ori_landspace};
    /**
     * Preference file and keys; only size, color and orientation are stored, template and page
     * count are not.
     */
    private String prefsName = "CRE_SP_DB";
    private String pageSizeKey = "CRE_PAGE_SIZE";
    private String pageColorKey = "CRE_PAGE_COLOR";
    private String orientationKey = "CRE_PAGE_ORIENTATION";
    /**
     * Five labels indexed by pageSizeIndex; that index is also what createPDF receives.
     */
    private String pageSizeNames[];
    /**
     * Folder set by showDialog; used both for existence checks and for the output path.
     */
    private String pdfFolder;
    /**
     * Cached template views that only the phone branch of highlightBorder uses.
     */
    private ArrayList<View> borderViews;
    private CreatePdfSubSettingDialog.ResultListener pickerListener;
    private OnClickListener borderClickListener;

    private void initView()
    {
        // Pads and phones inflate different layouts, but both must contain every id looked up
        // below.
        if (AppCore.getInstance().getDisplay().isPad())
            rootView = View.inflate(AppCore.getInstance().getAppContext(), R.layout._60000_createpdf_new_pad, null);
        else
            rootView = View.inflate(AppCore.getInstance().getAppContext(), R.layout._60000_createpdf_new_phone, null);
        initSizeNames();
        bindListeners();
    }

    private void initSizeNames()
    {
        // The position of each label is the stored and native size index, so reordering this array
        // changes which size each saved index means.
        pageSizeNames = new String[]{AppResource.getAppStringRes("createpdf_new_pagesize_letter", R.string.createpdf_new_pagesize_letter),
                "A3", "A4", AppResource.getAppStringRes("createpdf_new_pagesize_legal", R.string.createpdf_new_pagesize_legal),
                AppResource.getAppStringRes("createpdf_new_pagesize_ledger", R.string.createpdf_new_pagesize_ledger)};
    }

    private void highlightBorder(int id)
    {
        // Pads look each view up anew, while phones use the cached list. Clicking the third
        // template sets borderIndex to 2 and turns the other four white. An id that matches no
        // entry leaves borderIndex unchanged while every view turns white.
        if (AppCore.getInstance().getDisplay().isPad())
        {
            for (int i = 0; i < borderIds.length; i++)
            {
                if (borderIds[i] == id)
                {
                    borderIndex = i;
                    rootView.findViewById(borderIds[i]).setBackgroundResource(R.drawable._60000_createpdf_blue_border);
                }
                else
                {
                    rootView.findViewById(borderIds[i])
                            .setBackgroundColor(AppResource.getColor2("ui_color_white", R.color.ui_color_white));
                }
            }
        }
        else
        {
            for (int i = 0; i < borderIds.length; i++)
            {
                // borderViews holds one view per borderIds entry, in the same order.
                if (borderViews.get(i).getId() == id)
                {
                    borderIndex = i;
                    borderViews.get(i).setBackgroundResource(R.drawable._60000_createpdf_blue_border);
                }
                else
                {
                    borderViews.get(i).setBackgroundColor(AppResource.getColor2("ui_color_white", R.color.ui_color_white));
                }
            }
        }

    }

    private void showSavePath()
    {
        if (rootView == null)
        {
            return;
        }
        TextView tv = (TextView) rootView.findViewById(R.id.create_connect_take_path);
        try
        {
            // A folder below the SD root is shown relative to it: with root /sdcard and folder
            // /sdcard/Docs the label reads /Docs. A null or empty folder shows an empty label.
            String showpath = "" + (com.sohu.snsbridge.StringUtil2.isNotEmpty(pdfFolder) ? !pdfFolder.equals(AppFileUtil.getSDPath()) ? pdfFolder.substring(
                    AppFileUtil.getSDPath().length(), pdfFolder.length()) : AppFileUtil.getSDPath() + AppFileUtil.getSDPath() + File.separator
                    + "Zaltero" : "");
            tv.setText(showpath);
        }
        catch (Exception e)
        {
            tv.setText("");
        }
    }

    private void showPageSize(int index)
    {
        if (rootView == null)
        {
            return;
        }
        TextView sizeView = (TextView) rootView.findViewById(R.id.createpdf_new_size_value);
        // index must lie between 0 and 4, matching the five entries of pageSizeNames.
        sizeView.setText(pageSizeNames[index]);
    }

    private void showPageColor(int color)
    {
        if (rootView == null)
        {
            return;
        }
        View colorView = rootView.findViewById(R.id.createpdf_new_color_value);
        colorView.setBackgroundColor(color);
    }

    private void showOrientation(int index)
    {
        if (rootView == null)
        {
            return;
        }
        TextView oriView = (TextView) rootView.findViewById(R.id.createpdf_new_ori_value);
        // setText is given a string resource id here, so index must be 0 or 1.
        oriView.setText(orientationNames[index]);
    }

    private void refreshView()
    {
        // Reloads the stored settings first, so any unsaved choices from the previous opening are
        // thrown away.
        loadSettings();
        // Highlights the first template, in line with the borderIndex of 0 just set by
        // loadSettings.
        highlightBorder(borderIds[0]);
        showPageSize(pageSizeIndex);
        showPageColor(pageColor);
        showOrientation(orientationIndex);
        showSavePath();
        TextView fileNameView = (TextView) rootView.findViewById(R.id.createpdf_new_filename);
        TextView pageNumView = (TextView) rootView.findViewById(R.id.createpdf_new_pages);
        fileNameView.setText(AppResource.getStringRes(AppCore.getInstance().getAppContext(), "createpdf_new_filename",
                R.string.createpdf_new_filename));
        // Page count starts at 1 on each opening.
        pageNumView.setText("1");
    }

    private void loadSettings()
    {
        pageIndex = 0;
        borderIndex = 0;
        // With nothing stored, the defaults are size index 0, a white page and orientation index
        // 0.
        pageSizeIndex = AppCore.getInstance().getPreferences().getInt(prefsName, pageSizeKey, 0);
        pageColor = AppCore.getInstance().getPreferences().getInt(prefsName, pageColorKey, AppResource.getColor2("ui_color_white", R.color.ui_color_white));
        orientationIndex = AppCore.getInstance().getPreferences().getInt(prefsName, orientationKey, 0);
    }

    private void saveSettings()
    {
        AppCore.getInstance().getPreferences().putInt(prefsName, pageSizeKey, pageSizeIndex);
        AppCore.getInstance().getPreferences().putInt(prefsName, pageColorKey, pageColor);
        AppCore.getInstance().getPreferences().putInt(prefsName, orientationKey, orientationIndex);
    }

    private void bindListeners()
    {
        // These views are looked up once here and captured by the listeners below.
        final TextView fileNameView = (TextView) rootView.findViewById(R.id.createpdf_new_filename);
        final TextView pageNumView = (TextView) rootView.findViewById(R.id.createpdf_new_pages);
        View sizeView = rootView.findViewById(R.id.createpdf_new_size_layout);
        View oriView = rootView.findViewById(R.id.createpdf_new_ori_layout);
        View colorView = rootView.findViewById(R.id.createpdf_new_color_layout);
        sizeView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The type codes 1, 2 and 3 must match the branches in pickerListener.onResult3.
                // The color picker receives the current color value where the others receive an
                // index.
                CreatePdfSubSettingDialog dialog = new CreatePdfSubSettingDialog(1, pageSizeIndex, pageSizeNames, pickerListener);
                dialog.show();
            }
        });
        colorView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CreatePdfSubSettingDialog dialog = new CreatePdfSubSettingDialog(2, pageColor, null, pickerListener);
                dialog.show();
            }
        });
        oriView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The labels are built at click time in the same order as orientationNames.
                String names[] = new String[]{AppResource.getAppStringRes("createpdf_new_ori_partrait", R.string.createpdf_new_ori_partrait),
                        AppResource.getAppStringRes("createpdf_new_ori_landspace", R.string.createpdf_new_ori_landspace)};
                CreatePdfSubSettingDialog dialog = new CreatePdfSubSettingDialog(3, orientationIndex, names, pickerListener);
                dialog.show();
            }
        });
        fileNameView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showFileNameDialog();
            }
        });
        pageNumView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final CommonDialog tempDialog = new CommonDialog(AppCore.getInstance().getHomeModule().getActivity());
                tempDialog.getPromptView().setVisibility(View.GONE);
                tempDialog.getDialog().setCanceledOnTouchOutside(false);
                tempDialog.setTitleRes(R.string.createpdf_new_pagenum);
                // A numeric keyboard keeps letters out, although a leading zero can still be
                // typed.
                tempDialog.getInputEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                tempDialog.getInputEditText().setText(pageNumView.getText().toString());
                tempDialog.getInputEditText().setSelection(pageNumView.getText().toString().length());
                tempDialog.getInputEditText().addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3)
                    {
                        String str = tempDialog.getInputEditText().getText().toString();
                        // An empty entry or one with a leading zero, such as 0 or 05, disables OK.
                        // Values from 1 to 100 enable it.
                        if (!AppUtil.isEmpty(str) && !str.startsWith("0"))
                        {
                            if (Integer.valueOf(str) > 100)
                            {
                                // Typing 250 rewrites the text to 100, which fires this listener
                                // again; that second pass sees 100 and enables OK.
                                tempDialog.getInputEditText().setText("100");
                                tempDialog.getInputEditText().setSelection(3);
                            }
                            else
                            {
                                tempDialog.getOkButton().setEnabled(true);
                            }
                        }
                        else
                        {
                            tempDialog.getOkButton().setEnabled(false);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                    }
                });
                tempDialog.getOkButton().setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        tempDialog.dismiss();
                        // The text is copied unchecked; collectCreateParams later parses it with
                        // Integer.valueOf.
                        pageNumView.setText(tempDialog.getInputEditText().getText().toString());
                    }
                });
                tempDialog.getCancelButton().setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        tempDialog.dismiss();
                    }
                });
                tempDialog.show();
                KeyboardUtil.showKeyboard(tempDialog.getInputEditText());
            }
        });

        // Assigned after the click listeners above, which still works because they read this field
        // only when clicked.
        pickerListener = new CreatePdfSubSettingDialog.ResultListener()
        {

            @Override
            public void onResult3(Boolean isSucces, int type, int index)
            {
                // A cancelled or failed pick changes nothing.
                if (isSucces)
                {
                    if (type == 1)
                    {
                        pageSizeIndex = index;
                    }
                    else if (type == 3)
                    {
                        orientationIndex = index;
                    }
                    else if (type == 2)
                    {
                        pageColor = index;
                    }
                    // All three settings are saved and redrawn, even when only one of them
                    // changed.
                    saveSettings();
                    showPageSize(pageSizeIndex);
                    showPageColor(pageColor);
                    showOrientation(orientationIndex);
                }
            }
        };
        borderClickListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap on the template that is already selected does nothing.
                if (v.getId() != borderIds[borderIndex])
                {
                    highlightBorder(v.getId());
                }
            }
        };
        // Filled in borderIds order as each view gets the shared click listener.
        borderViews = new ArrayList<View>();
        for (int id : borderIds)
        {
            borderViews.add(rootView.findViewById(id));
            rootView.findViewById(id).setOnClickListener(borderClickListener);
        }
    }

    private boolean fileExists(String name)
    {
        // The name is resolved inside pdfFolder.
        File file = new File(pdfFolder, name);
        return file.exists();
    }

    private void showFileNameDialog()
    {
        final TextView fileNameView = (TextView) rootView.findViewById(R.id.createpdf_new_filename);
        final CommonDialog tempDialog = new CommonDialog(AppCore.getInstance().getHomeModule().getActivity());
        tempDialog.getPromptView().setVisibility(View.GONE);
        tempDialog.getDialog().setCanceledOnTouchOutside(false);
        tempDialog.setTitleRes(R.string.fx_string_saveas_filename);
        tempDialog.getInputEditText().setText(fileNameView.getText().toString());
        tempDialog.getInputEditText().setSelection(fileNameView.getText().toString().length());
        tempDialog.getInputEditText().addTextChangedListener(new TextWatcher()
        {
            // Removes characters that are not allowed in file names
            private String StripInvalidChars(CharSequence sequence)
            {
                // Removes / : * ? < > | " newline and tab, so a:b?.pdf becomes ab.pdf.
                return Pattern.compile("[/\\:*?<>|\"\n\t]").matcher(sequence).replaceAll("");
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3)
            {
                String editFileName = tempDialog.getInputEditText().getText().toString();
                String validFileName = StripInvalidChars(editFileName);
                if (!editFileName.equals(validFileName))
                {
                    // Setting the cleaned text fires this listener again; the second pass finds
                    // nothing to strip and stops.
                    tempDialog.getInputEditText().setText(validFileName);
                    tempDialog.getInputEditText().setSelection(validFileName.length());
                }
                if (validFileName.toString().trim().length() == 0)
                {
                    tempDialog.getOkButton().setEnabled(false);
                }
                else
                {
                    tempDialog.getOkButton().setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // OK is switched off for each edit and switched back on by the later callbacks, so
                // it ends up enabled only when the trimmed text is non-empty.
                tempDialog.getOkButton().setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Trims first, so a name made only of spaces keeps OK disabled.
                if (AppUtil.isEmpty(tempDialog.getInputEditText().getText().toString().trim()))
                {
                    tempDialog.getOkButton().setEnabled(false);
                }
                else
                {
                    tempDialog.getOkButton().setEnabled(true);
                }

            }
        });
        tempDialog.getOkButton().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String newName = tempDialog.getInputEditText().getText().toString();
                fileNameView.setText(newName);
                // Button 4 of the main dialog, the create button, follows whether a name is
                // present.
                if (AppUtil.isEmpty(newName))
                {
                    dialog.setButtonEnabled(false, 4L);
                }
                else
                {
                    dialog.setButtonEnabled(true, 4L);
                }
                // If name.pdf already exists, the name dialog stays open under a rename title, and
                // create stays disabled until a free name is confirmed.
                if (fileExists(newName + ".pdf"))
                {
                    AppCore.getInstance().getToast().showToastRes(R.string.fm_file_exist, Toast.LENGTH_SHORT);
                    dialog.setButtonEnabled(false, 4L);
                    tempDialog.setTitleRes(R.string.fm_rename);
                    fileNameView.setSelected(true);
                }
                else
                {
                    tempDialog.dismiss();
                }
            }
        });
        tempDialog.getCancelButton().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tempDialog.dismiss();
            }
        });
        tempDialog.show();
        KeyboardUtil.showKeyboard(tempDialog.getInputEditText());
    }

    public void showDialog(String pdfFolder)
    {
        this.pdfFolder = pdfFolder;
        // A new dialog is built on each call around the same rootView.
        dialog = new BaseSelectView(AppCore.getInstance().getHomeModule().getActivity());
        dialog.setTitleText(AppResource.getAppStringRes("createpdf_new_title", R.string.createpdf_new_title));
        dialog.setBackButtonVisibility(View.GONE);
        dialog.setButton(5L);
        dialog.setContentView(rootView);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog_, int keyCode, KeyEvent event)
            {
                // dialog here is the helper's field, because the parameter is named dialog_.
                // Returning true consumes the back key after dismissing.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        dialog.setResultListener(new RateDialog.DialogCallback()
        {
            @Override
            public void onResult(long lResult)
            {
                // Result 4 means create. The name is checked again so that an existing file sends
                // the user back to the name dialog rather than into createPdf.
                if (lResult == 4L)
                {
                    TextView fileNameView = (TextView) rootView.findViewById(R.id.createpdf_new_filename);
                    if (fileExists(fileNameView.getText().toString() + ".pdf"))
                    {
                        showFileNameDialog();
                    }
                    else
                    {
                        dialog.dismiss();
                        createPdf();
                    }
                }
                else
                {

                    // Any other result closes the form without creating anything.
                    dialog.dismiss();
                }
            }

            @Override
            public void onBackClick()
            {
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        // Resets the form from preferences before it becomes visible.
        refreshView();
        dialog.show();
    }

    private void collectCreateParams(int id, ArrayList<String> pdfpaths, ArrayList<Integer> params)
    {
        // Only id 1 adds anything; any other id leaves both lists empty.
        if (id == 1)
        {
            TextView pageNumView = (TextView) rootView.findViewById(R.id.createpdf_new_pages);
            // The order is page count, color, size index, template index, orientation index.
            // createPdf passes this list in that order to AppNativeUtil.createPDF, so reordering
            // changes what each position carries.
            params.add(Integer.valueOf(pageNumView.getText().toString()));

            params.add(Integer.valueOf(pageColor));

            params.add(Integer.valueOf(pageSizeIndex));

            params.add(Integer.valueOf(borderIndex));

            params.add(Integer.valueOf(orientationIndex));

            TextView nameView = (TextView) rootView.findViewById(R.id.createpdf_new_filename);
            // With folder /sdcard/Docs and name Notes this gives /sdcard/Docs/Notes.pdf.
            String path = pdfFolder + "/" + nameView.getText() + ".pdf";
            pdfpaths.add(path);
        }
    }

    private void createPdf()
    {
        ArrayList<String> pdfpaths = new ArrayList<String>();
        ArrayList<Integer> params = new ArrayList<Integer>();

        collectCreateParams(1, pdfpaths, params);

        // Uses the same 1 that chose the parameter layout in collectCreateParams.
        boolean ret = AppNativeUtil.createPDF(1, pdfpaths, params);
        if (ret)
        {
            // Opens the single path collected above.
            AppCore.getInstance().getHomeModule().openDocument(pdfpaths.get(0));
        }
        else
        {
            // Failure is reported only through the Handler, as a message whose what is 2.
            Message msg = new Message();
            msg.what = 2;
            handler.sendMessage(msg);
        }
    }

}
