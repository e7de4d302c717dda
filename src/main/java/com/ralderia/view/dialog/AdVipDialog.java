/*
 * Dialog built through its nested Builder. Callers set the button listeners, then create inflates
 * the dialog_advip layout, sizes the window as a share of the display width and wires the layout's
 * two buttons to those listeners. create reads the listeners at the moment it is called, so the
 * setters must be called before it.
 */
package com.ralderia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.readdle.PDFExpert5.R;

public class AdVipDialog extends Dialog {

    public AdVipDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Each setter returns the builder so calls can be chained; the texts are stored next to the
     * listeners.
     */
    public static class Builder {
        private Context context;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private String positiveText;
        private String negativeText;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setPositiveButton(String text, final DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeText, final DialogInterface.OnClickListener listener) {
            this.negativeText = negativeText;
            this.negativeListener = listener;
            return this;
        }

        public AdVipDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final AdVipDialog dialog = new AdVipDialog(context, R.style.adVipDialog);
            View layout = inflater.inflate(R.layout.dialog_advip, null);
            dialog.addContentView(layout, new
                    LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point point = new Point();
            // point.x receives the display width in pixels.
            display.getSize(point);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Dialog takes 80% of the screen width
            lp.width = (int) (0.8 * point.x);
            // On a display 1080 px wide, lp.width becomes 864.
            window.setAttributes(lp);
            Button okButton = (Button) layout.findViewById(R.id.bt_ok);
            Button cancelButton = (Button) layout.findViewById(R.id.bt_cancel);
            // A button whose listener is null gets no click handler at all. A click only calls the
            // listener, which must dismiss the dialog itself if the dialog should close.
            if (positiveListener != null)
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // dialog is final so the anonymous handler can pass this same instance to
                        // the listener.
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });

            if (negativeListener != null)
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });

            dialog.setContentView(layout);
            return dialog;
        }
    }
}
