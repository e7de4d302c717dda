/*
 * Wraps a framework Dialog around an inflated layout and gives subclasses the dialog, content view
 * and title view through protected fields. Both constructors inflate the layout, look up the
 * title, set the content with wrap-content height, allow cancel on an outside touch and apply a
 * tiled background; they differ only in where the width comes from. Showing the dialog goes
 * through AppCore's dialog manager.
 */
package com.ralderia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppUtil;
import com.ralderia.view.common.UIMarqueeTextView;
import com.readdle.PDFExpert5.R;

public class BaseDialog {

    protected Dialog dialog;
    protected View contentView;
    protected UIMarqueeTextView titleView;

    public BaseDialog(Context context, int layoutId, int theme, int width) {
        dialog = new Dialog(context, theme);
        contentView = View.inflate(context, layoutId, null);
        // The layout must contain a UIMarqueeTextView with id fx_dialog_title. A view of another
        // type fails the cast, and a missing one leaves titleView null for the title methods.
        titleView = (UIMarqueeTextView) contentView.findViewById(R.id.fx_dialog_title);

        // width is either a pixel value or a ViewGroup.LayoutParams constant such as MATCH_PARENT.
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(true);
        AppUtil.setTiledBackground(contentView);
    }

    public BaseDialog(Context context, int layoutId, int theme) {
        dialog = new Dialog(context, theme);
        contentView = View.inflate(context, layoutId, null);
        titleView = (UIMarqueeTextView) contentView.findViewById(R.id.fx_dialog_title);

        // Here the width is the value returned by AppCore's display getMetrics() instead of a
        // parameter.
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(AppCore.getInstance().getDisplay().getMetrics(),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(true);
        AppUtil.setTiledBackground(contentView);
    }

    public Dialog getDialog() {
        return dialog;
    }

    public View getTitleView() {
        return titleView;
    }

    public View getContentView() {
        return contentView;
    }

    public void setTitle(String title) {
        // A null title keeps the current text; the resource-id overload has no such check.
        if (title != null)
            titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void showDialog() {
        // Passes null as the second argument to the dialog manager; showDialogDefault uses the
        // manager's other entry point.
        AppCore.getInstance().getDialogManager().showDialog(dialog, null);
    }

    public void showDialogDefault() {
        AppCore.getInstance().getDialogManager().showDialogDefault(dialog);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        dialog.setOnDismissListener(onDismissListener);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        dialog.setOnCancelListener(onCancelListener);
    }

    public void hideTitle() {
        titleView.setVisibility(View.GONE);
    }
}
