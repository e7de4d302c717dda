/*
 * Alert dialog that shows a QR code bitmap in the common alert layout and frees that bitmap when
 * dismissed.
 */
package com.ralderia.misc.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.readdle.PDFExpert5.R;

public class QrCodeDialog extends AlertDialog {
    Bitmap qrBitmap;
    private ImageView qrImageView;

    public QrCodeDialog(Context context) {
        super(context);
        View dialogView = View.inflate(context, R.layout.dialog_common_alert, null);
        setView(dialogView);
        // Looked up from the inflated layout; setQrBitmap needs this view, so the layout must
        // contain iv_qrcode.
        qrImageView = (ImageView) dialogView.findViewById(R.id.iv_qrcode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void dismiss() {
        // The bitmap is recycled on dismiss, so a caller must not draw it again afterwards; a
        // second dismiss skips it through the isRecycled check.
        if (qrBitmap != null && !qrBitmap.isRecycled()) qrBitmap.recycle();
        super.dismiss();
    }

    public void setQrBitmap(Bitmap qrBitmap) {
        this.qrBitmap = qrBitmap;
        qrImageView.setImageBitmap(qrBitmap);
    }
}
