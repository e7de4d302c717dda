/*
 * Builds the update and network confirmation dialogs on CommonDialog. Each one cannot be dismissed
 * with back or an outside tap, hides the extra view, and guards its buttons against repeated
 * clicks. OK closes the dialog and then forwards the click to the caller's listener, so the
 * listener decides what follows, such as starting a download. The show* methods at the end map
 * optional, forced and network names onto the three builders.
 */
package com.ralderia.apk;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ralderia.app.util.AppUtil;
import com.ralderia.view.dialog.CommonDialog;
import com.readdle.PDFExpert5.R;

import com.ralderia.view.dialog.base.BaseSelectView;

public class UpdateDialogs
{
    public static DialogHolder dialog;
    public static boolean shown = false;
    /**
     * The constructor is protected, so instances come only from this package or from subclasses.
     */
    public static class DialogHolder extends BaseSelectView
    {

        protected DialogHolder()
        {
            super(null);
        }

    }
    public static void showUpdateDialog(FragmentActivity parent, String notice, final View.OnClickListener listener)
    {

        final CommonDialog commonDialog = new CommonDialog(parent);

        commonDialog.getOkButton().setText(R.string.fx_string_apk_update_ok);

        commonDialog.getOkButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A repeated click returns before dismissing, so the listener runs at most once
                // for a burst of taps.
                if (AppUtil.isRepeatedClick())
                    return;
                // Dismissed before the listener runs, so the listener acts with the dialog already
                // closed.
                commonDialog.dismiss();
                if (listener != null)
                    listener.onClick(v);
            }
        });

        commonDialog.getCancelButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (AppUtil.isRepeatedClick())
                    return;
                commonDialog.dismiss();
            }
        });
        // With cancelable off, the buttons are the only way to close the dialog.
        commonDialog.getDialog().setCancelable(false);
        commonDialog.getContentView().setText(notice);
        commonDialog.setTitle(R.string.fx_string_apk_update_title);
        commonDialog.getExtraView().setVisibility(View.GONE);

        commonDialog.show();
    }

    /**
     * Same as showUpdateDialog but with the cancel button hidden, so OK is the only way out and
     * the user must accept.
     */
    public static void showUpdateDialogNoCancel(FragmentActivity parent, String notice,
                                                final View.OnClickListener listener)
    {

        final CommonDialog commonDialog = new CommonDialog(parent);

        commonDialog.getOkButton().setText(R.string.fx_string_apk_update_ok);

        commonDialog.getOkButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (AppUtil.isRepeatedClick())
                    return;
                commonDialog.dismiss();
                if (listener != null)
                    listener.onClick(v);
            }
        });

        // Hiding cancel while cancelable is off leaves OK as the only exit.
        commonDialog.getCancelButton().setVisibility(View.GONE);

        commonDialog.getContentView().setText(notice);
        commonDialog.setTitle(R.string.fx_string_apk_update_title);
        commonDialog.getDialog().setCancelable(false);
        commonDialog.getExtraView().setVisibility(View.GONE);

        commonDialog.show();
    }

    /**
     * Keeps the dialog's default OK text and shows the Wi-Fi title and condition text instead of a
     * caller-supplied notice.
     */
    public static void showWifiDialog(FragmentActivity parent, final View.OnClickListener listener)
    {

        final CommonDialog commonDialog = new CommonDialog(parent);

        commonDialog.getOkButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (AppUtil.isRepeatedClick())
                    return;
                commonDialog.dismiss();
                if (listener != null)
                    listener.onClick(v);
            }
        });

        commonDialog.getCancelButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (AppUtil.isRepeatedClick())
                    return;
                commonDialog.dismiss();
            }
        });
        commonDialog.getDialog().setCancelable(false);
        commonDialog.getContentView().setText(R.string.fx_string_wifi_condition);
        commonDialog.setTitle(R.string.fx_string_wifi_title);
        commonDialog.getExtraView().setVisibility(View.GONE);

        commonDialog.show();
    }

    /**
     * The optional update dialog lets the user cancel.
     */
    public static void showOptionalUpdateDialog(FragmentActivity parent, String notice, View.OnClickListener listener) { showUpdateDialog(parent, notice, listener); }

    /**
     * Forced update uses the variant with no cancel button; showForcedUpdateDialog below does the
     * same.
     */
    public static void showForceUpdateDialog(FragmentActivity parent, String notice, View.OnClickListener listener) { showUpdateDialogNoCancel(parent, notice, listener); }

    public static void showForcedUpdateDialog(FragmentActivity parent, String notice, View.OnClickListener listener) { showUpdateDialogNoCancel(parent, notice, listener); }

    /**
     * Both network aliases open the same Wi-Fi condition dialog.
     */
    public static void showNetworkDialog(FragmentActivity parent, View.OnClickListener listener) { showWifiDialog(parent, listener); }

    public static void showDownloadConfirmDialog(FragmentActivity parent, View.OnClickListener listener) { showWifiDialog(parent, listener); }
}
