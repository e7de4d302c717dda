/*
 * Alert dialog built on BaseDialog. The layout is chosen through AppResource.resolveResourceId and
 * the theme through ScreenUtil, then an image view, a text view and four buttons are looked up.
 * Only the cancel button gets a handler here, which dismisses the dialog; callers get the other
 * views through the getters to fill in and wire them.
 */
package com.ralderia.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.ScreenUtil;
import com.readdle.PDFExpert5.R;

public class JsAlertDialog extends BaseDialog {

    ImageView imageView;
    TextView textView;
    Button okButton;
    Button cancelButton;
    Button yesButton;
    Button noButton;

    public JsAlertDialog(Context context) {
        // The layout id comes from resolveResourceId, given a resource type, a layout name and
        // R.layout._30500_fx_dialog_form_js_alert.
        super(context,
                AppResource.resolveResourceId(
                        AppResource.R2.layout,
                        "fx_dialog_form_js_alert",
                        R.layout._30500_fx_dialog_form_js_alert),
                ScreenUtil.getDialogTheme());

        // All six ids are looked up in that layout. If the cancel button is missing, the
        // setOnClickListener call below fails.
        imageView = (ImageView) contentView.findViewById(R.id.fx_dialog_imageview);
        textView = (TextView) contentView.findViewById(R.id.fx_dialog_textview);
        okButton = (Button) contentView.findViewById(R.id.fx_dialog_ok);
        cancelButton = (Button) contentView.findViewById(R.id.fx_dialog_cancel);
        yesButton = (Button) contentView.findViewById(R.id.fx_dialog_yes);
        noButton = (Button) contentView.findViewById(R.id.fx_dialog_no);


        // Cancel only dismisses the dialog; a dismiss listener set through BaseDialog still runs.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public TextView getTextView() {
        return textView;
    }

    public Button getYesButton() {
        return yesButton;
    }

    public Button getNoButton() {
        return noButton;
    }

    public Button getOkButton() {
        return okButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }
}
