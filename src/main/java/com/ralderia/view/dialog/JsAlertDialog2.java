/*
 * A BaseDialog whose content is the JS alert form layout, resolved through AppResource with a
 * bundled fallback and themed by ScreenUtil. The constructor looks up an image, a text view and
 * four buttons in contentView. It exposes the text view and buttons through getters so callers can
 * set their own texts and handlers. Only the cancel button comes prewired, dismissing the
 * underlying dialog; ok, yes and no do nothing until a caller attaches a listener.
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

public class JsAlertDialog2 extends BaseDialog
{
  TextView textView;
  Button okButton;
  Button cancelButton;
  /**
   * Looked up but exposed by no getter.
   */
  ImageView imageView;
  Button yesButton;
  Button noButton;
  
  public TextView getTextView()
  {
    return this.textView;
  }
  
  public Button getYesButton()
  {
    return this.yesButton;
  }
  
  public Button getNoButton()
  {
    return this.noButton;
  }
  
  public Button getOkButton()
  {
    return this.okButton;
  }
  
  public Button getCancelButton()
  {
    return this.cancelButton;
  }
  
  public JsAlertDialog2(Context context)
  {
    super(context, 
      AppResource.resolveResourceId(AppResource.R2.layout, "fx_dialog_form_js_alert", R.layout._30500_fx_dialog_form_js_alert), 
      ScreenUtil.getDialogTheme());
    // contentView is read right after the super call, so these lookups depend on the base
    // constructor having set it.
    this.imageView = ((ImageView)this.contentView.findViewById(R.id.fx_dialog_imageview));
    this.textView = ((TextView)this.contentView.findViewById(R.id.fx_dialog_textview));
    this.okButton = ((Button)this.contentView.findViewById(R.id.fx_dialog_ok));
    this.cancelButton = ((Button)this.contentView.findViewById(R.id.fx_dialog_cancel));
    this.yesButton = ((Button)this.contentView.findViewById(R.id.fx_dialog_yes));
    this.noButton = ((Button)this.contentView.findViewById(R.id.fx_dialog_no));
    this.cancelButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        JsAlertDialog2.this.dialog.dismiss();
      }
    });
  }
}
