/*
 * Share helpers for the invite link. showShareDialog opens a bottom sheet with three choices, and
 * each one first closes the sheet, then shares and logs a statistics event. The choices are a
 * WeChat web card with a title, description and bundled thumbnail, a face-to-face QR code, or a
 * plain-text share of the URL through the app's share manager. The QR path encodes the URL with
 * ZXing into a 400 by 400 bitmap of black modules on a transparent background and shows it in a
 * QrCodeDialog, doing nothing if encoding fails.
 */
package com.ralderia.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralderia.statistic.Statistics;
import com.ralderia.app.AppCore;
import com.ralderia.misc.dialog.QrCodeDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.readdle.PDFExpert5.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.Hashtable;

public class ShareHelper {
    public static void showShareDialog(final Activity activity, final String title,
                                       final String description, final String url) {
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with a null parent because the dialog supplies the container when
        // setContentView is called.
        View view = inflater.inflate(R.layout.dialog_share_item, null);
        ((TextView) view.findViewById(R.id.tv_share_wx)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                UMImage thumb = new UMImage(activity, R.drawable.icon_wx_share_invite);
                UMWeb web = new UMWeb(url);
                web.setTitle(title);//标题
                web.setThumb(thumb);  //缩略图
                web.setDescription(description);//描述
                new ShareAction(activity)
                        .setPlatform(SHARE_MEDIA.WEIXIN)
                        .withMedia(web)
                        .share();

                Statistics.getInstance().onEvent(v.getContext(), "OTN_SHARE_WECHAT");
            }
        });
        ((TextView) view.findViewById(R.id.tv_share_ftf)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showQrDialog(activity, url);

                Statistics.getInstance().onEvent(v.getContext(), "OTN_SHARE_FACE");
            }
        });
        ((TextView) view.findViewById(R.id.tv_share_more)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AppCore.getInstance().getShareManager().shareText(activity, url);
                Statistics.getInstance().onEvent(v.getContext(), "OTN_SHARE_MORE");
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    public static void showQrDialog(Context context, String text) {
        Bitmap bitmap = null;
        try {
            // A WriterException leaves bitmap null, and the check below then returns without
            // showing anything.
            bitmap = createQrCode(text, 400);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        if (bitmap == null) {
            return;
        }

        QrCodeDialog dialog = new QrCodeDialog(context);
        dialog.setQrBitmap(bitmap);
        dialog.show();
    }

    public static Bitmap createQrCode(String str, int widthAndHeight)
            throws WriterException {

        Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
        hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE,
                widthAndHeight, widthAndHeight);

        // The size is read back from the matrix rather than reused from the request.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        // Each dark module becomes opaque black and every other pixel stays 0, which in ARGB is
        // fully transparent.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    // Row-major index: pixel (3, 2) in a matrix 400 wide lands at 2 * 400 + 3 =
                    // 803.
                    pixels[y * width + x] = 0xff000000;
                }
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        // The stride equals the width because the array holds the rows back to back with no
        // padding.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
