/*
 * A progress dialog with an animated loading image and a message line, built from a fixed layout
 * and centered in its window. create builds a new dialog and stores it in a static field.
 * setMessage, setLoadingDrawable and onWindowFocusChanged all act on that static instance rather
 * than on this, so they reach only the most recently created dialog. The loading animation starts
 * whenever the window focus changes, whatever the value of hasFocus.
 */
package com.ralderia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.readdle.PDFExpert5.R;

public class CustomProgressDialog extends Dialog {

    private Context context = null;

    /**
     * Last dialog built by create, shared by every instance of the class.
     */
    private static CustomProgressDialog instance = null;

    public CustomProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;

    }

    public static CustomProgressDialog create(Context context) {
        instance = new CustomProgressDialog(context, R.style.CustomProgressDialog);
        instance.setContentView(R.layout._70000_pc_controll_customprogressdialog);
        WindowManager.LayoutParams p = instance.getWindow().getAttributes();  //获取对话框当前的参数值
        p.gravity = Gravity.CENTER;
        return instance;
    }

    public void onWindowFocusChanged(boolean hasFocus) {

        if (instance == null) {
            return;
        }

        ImageView imageView = (ImageView) instance.findViewById(R.id._70000_pc_controll_customprogressdialog_loadingImageView);

        // The image's background must be an AnimationDrawable, otherwise this cast throws
        // ClassCastException.
        AnimationDrawable drawable = (AnimationDrawable) imageView.getBackground();

        drawable.start();
    }

    public CustomProgressDialog setMessage(String strMessage) {
        TextView tvMsg = (TextView) instance.findViewById(R.id._70000_pc_controll_customprogressdialog_tv_loadingmsg);

        if (tvMsg != null) {
            tvMsg.setText(strMessage);
        }

        // Returns the static instance so calls can be chained after create.
        return instance;
    }


    public void setLoadingDrawable(Drawable drawable) {
        ImageView imageView = (ImageView) instance.findViewById(R.id._70000_pc_controll_customprogressdialog_loadingImageView);
        imageView.setBackground(drawable);
    }
}
