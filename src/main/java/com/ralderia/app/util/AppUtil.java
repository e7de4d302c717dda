/*
 * Static helpers used across the app: date formatting and comparison over shared SimpleDateFormat
 * instances, text and email checks, a click debounce, soft-keyboard control, launching URLs and
 * email through intents, a network check, and a configurable alert dialog that reports one button
 * code to a listener. The UTC formatters are switched to UTC on every use, so the instance
 * returned by getUtcDateFormat is always in UTC. isRepeatedClick keeps one static timestamp, which
 * isFastDoubleClick and sendEmail also use. The methods at the end are thin aliases that forward
 * their arguments unchanged.
 */
package com.ralderia.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.JsAlertDialog;
import com.readdle.PDFExpert5.R;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtil {

    /**
     * Uses the default time zone. compareDateStrings also parses with this instance and
     * getDateFormat hands it out, so any change to it reaches every caller.
     */
    private static DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static DateFormat dateTimeMsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    private static DateFormat slashDateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Same pattern as dateTimeFormat. It becomes UTC only because each UTC method sets the zone
     * right before formatting or parsing.
     */
    private static DateFormat utcDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
    /**
     * Minute precision with a literal 'T' separator. formatIsoUtc sets it to UTC before use.
     */
    private static DateFormat isoDateFormatUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

    public static String formatTime(long time) {
        return dateTimeFormat.format(time);
    }

    public static String formatTimeUtc(long time) {
        utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcDateTimeFormat.format(time);
    }

    public static String formatDateTime(Date date) {
        return dateTimeFormat.format(date);
    }

    public static String formatDateTimeMs(Date date) {
        return dateTimeMsFormat.format(date);
    }

    public static String formatDateUtc(Date date) {
        utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcDateTimeFormat.format(date);
    }

    public static String formatIsoUtc(Date date) {
        isoDateFormatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return isoDateFormatUtc.format(date);
    }

    public static DateFormat getDateFormat() {
        return dateTimeFormat;
    }

    public static DateFormat getUtcDateFormat() {
        utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcDateTimeFormat;
    }

    /**
     * @return 1为时间一在后面（大），2为时间一在前面（小），0为异常
     */
    public static int compareDateStrings(String date1, String date2) {
        // Both strings must match the yyyy-MM-dd HH:mm:ss pattern. A parse failure logs the
        // message and returns 0, so 0 means "unparseable" and never "equal". For example, two
        // times on the same day 5 seconds apart, first one later, give a difference of 5000 ms and
        // return 1.
        long msec = 0;
        long msec2 = 0;
        try {
            Date dt1 = dateTimeFormat.parse(date1);
            Date dt2 = dateTimeFormat.parse(date2);
            msec = dt1.getTime();
            msec2 = dt2.getTime();
        } catch (Exception exception) {
            LogUtil.log("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01" + exception.getMessage());
            return 0;
        }
        // Equal instants give a difference of 0 and also return 1, so callers cannot tell "later"
        // from "same".
        if ((msec - msec2) >= 0) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * @return 1为时间一在后面（大），2为时间一在前面（小），0为异常
     */
    public static int compareUtcDateStrings(String date1, String date2) {
        // Same rules as compareDateStrings, but both strings are read as UTC wall-clock times.
        utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        long msec = 0;
        long msec2 = 0;
        try {
            Date dt1 = utcDateTimeFormat.parse(date1);
            Date dt2 = utcDateTimeFormat.parse(date2);
            msec = dt1.getTime();
            msec2 = dt2.getTime();
        } catch (Exception exception) {
            LogUtil.log("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01" + exception.getMessage());
            return 0;
        }
        if ((msec - msec2) >= 0) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * @param date1
     * @param date2
     * @return （1）如果date1大于date2，返回1  （2）如果date1等于date2，返回0 （3）如果date1小于date2，返回-1
     */
    public static int compareDates(Date date1, Date date2) {
        // A null on either side returns 0, the same result as two equal dates.
        if (date1 == null || date2 == null) {
            return 0;
        }
        if (date1.after(date2)) {
            return 1;
        }
        if (date1.before(date2)) {
            return -1;
        }
        return 0;
    }

    public static boolean isValidEmail(String email) {
        String expression = "[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?";
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(email);
        return matcher.find();
    }

    /**
     * One timestamp shared by every caller of isRepeatedClick, isFastDoubleClick and sendEmail.
     */
    private static long lastClickTime = 0;

    public static boolean isRepeatedClick() {
        long now = System.currentTimeMillis();
        // Only an accepted click moves the timestamp. With calls at 1000, 1400 and 1600 ms, the
        // second returns true and leaves lastClickTime at 1000, so the third (600 ms later)
        // returns false. abs() also treats a clock that jumped back less than 500 ms as a repeat.
        if (Math.abs(now - lastClickTime) < 500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static void showSoftInput2(final View view) {
        if (view == null) {
            return;
        }
        // Focus is requested first, and the IME call is posted so that it runs on a later turn of
        // the view's message queue, after the focus request has been handled.
        view.requestFocus();
        view.post(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, 0);
            }
        });
    }

    public static void hideSoftInput(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token identifies which window's keyboard to close. A view with no token has
        // nothing to hide.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showDocumentDamagedToast(Context context) {
        // Resolves the string by resource name, with the compiled resource as the fallback, and
        // shows it for a long duration through the app-wide toast helper.
        String alertTextId = AppResource.getAppStringRes("fm_annot_docu_damaged", R.string.fm_annot_docu_damaged);
        AppCore.getInstance().getToastHelper().show(alertTextId, Toast.LENGTH_LONG);
    }


    /**
     * 设置背景平铺
     *
     * @param view
     */
    public static void setTiledBackground(View view) {
        Drawable drawable = view.getBackground();
        if (drawable != null) {
            // Only bitmap backgrounds can tile. Any other drawable is left unchanged.
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) drawable;
                bd.mutate(); // make sure that we aren't sharing state anymore
                bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
    }

    /**
     * 确认后打开外部链接
     *
     * @param activity
     * @param url
     */
    public static void showUrlDialog(final Activity activity, final String url) {
        final CommonDialog dialog = new CommonDialog(activity);
        // Hiding the close button leaves only the confirm and cancel choices.
        dialog.getCloseButton().setVisibility(View.GONE);
        dialog.setTitleText(AppResource.resolveResourceId(AppResource.R2.string, "rv_url_dialog_title", R.string.rv_url_dialog_title));
        // The message is built as prefix string + url + suffix string + "?".
        dialog.getMessageView()
                .setText(
                        activity.getResources().getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_urldialog_title", R.string.rv_urldialog_title))
                                + url
                                + activity.getResources().getString(AppResource.resolveResourceId(AppResource.R2.string, "rv_urldialog_title_ko", R.string.rv_urldialog_title_ko))
                                + "?");
        dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = null;
                if (url != null && (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
                    uri = Uri.parse(url);
                } else {
                    uri = Uri.parse("http://" + url);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
                dialog.dismissDialog();
            }
        });
        dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismissDialog();
            }
        });
        dialog.showDialog();
    }

    public static void openUrl(Activity activity, String url) {
        Uri uri = null;
        // Same scheme normalisation as in showUrlDialog, but the URL opens without asking for
        // confirmation.
        if (url != null && (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
            uri = Uri.parse(url);
        } else {
            uri = Uri.parse("http://" + url);
        }
        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
    }

    public static void sendEmail(Activity activity, String address) {
        // isEmpty is checked first, so an empty address returns without touching the debounce
        // timestamp. A non-empty address within 500 ms of the last accepted click is dropped.
        if (AppUtil.isEmpty(address) || AppUtil.isRepeatedClick()) {
            return;
        }

        Intent i = new Intent(Intent.ACTION_SENDTO);
        if (address != null && address.startsWith("mailto:")) {
            i.setData(Uri.parse(address));
        } else {
            i.setData(Uri.parse("mailto:" + address));
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The chooser has an empty title and lets the user pick the mail app.
        activity.startActivity(Intent.createChooser(i, ""));
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean netDataState = false;
        boolean wifiState = false;
        boolean wimaxState = false;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null on devices without that network type, hence the null check
        // before isConnected. The method returns true if mobile, Wi-Fi or WiMAX is connected.
        netDataState = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
                && connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
        wifiState = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
                && connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        wimaxState = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null
                && connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected();
        return netDataState || wifiState || wimaxState;
    }



    public static boolean isEmpty(CharSequence str) {
        return (str == null || str.length() == 0);
    }

    /**
     * Two nulls count as equal. Otherwise the check relies on CharSequence.equals, which for a
     * String compared with a StringBuilder of the same content returns false.
     */
    public static boolean isEqualText(CharSequence text1, CharSequence text2) {
        if (text1 == null && text2 == null) {
            return true;
        }
        if (text1 == null || text2 == null) {
            return false;
        }
        return text1.equals(text2);
    }


    // flags: 1 positive, 2 negative, 4 neutral, 8 cancel
    public static void showAlertDialog(Activity activity, String title, String msg, final int flags,
                        final TaggedResultAdapter<Integer, Void, Void> listener){
        // flags is a bitmask of the buttons to show. For example, 3 shows OK (1) and No (2). Each
        // button dismisses the dialog and passes its own bit as the tag to listener.onResult.
        final JsAlertDialog dialog = new JsAlertDialog(activity);
        dialog.setTitle(title);
        dialog.getTextView().setText(msg);
        if (AppUtil.isEmpty(title)) {
            dialog.getTitleView().setVisibility(View.GONE);
        }
        dialog.getOkButton().setVisibility((flags & 1) != 0 ? View.VISIBLE : View.GONE);
        dialog.getNoButton().setVisibility((flags & 2) != 0 ? View.VISIBLE : View.GONE);
        dialog.getYesButton().setVisibility((flags & 4) != 0 ? View.VISIBLE: View.GONE);

        dialog.getCancelButton().setVisibility((flags & 8) != 0 ? View.VISIBLE : View.GONE);
        dialog.showDialog();
        // A one-element array lets the anonymous listeners share a mutable flag. It records that a
        // button already reported, so the dismiss listener stays silent.
        final boolean[] reported = new boolean[1];
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reported[0] = true;
                // reported is set before dismiss() because dismissing fires onDismiss. Without
                // this order, the listener would get a second code.
                dialog.getDialog().dismiss();
                if(listener != null)
                    listener.onResult(true, 1,null,null);
            }
        });
        dialog.getNoButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reported[0] = true;
                dialog.getDialog().dismiss();
                if(listener != null)
                    listener.onResult(true,2,null,null);
            }
        });
        dialog.getYesButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reported[0] = true;
                dialog.getDialog().dismiss();
                if(listener != null)
                    listener.onResult(true,4,null,null);
            }
        });

        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reported[0] = true;
                dialog.getDialog().dismiss();
                if(listener != null)
                    listener.onResult(true,8,null,null);
            }
        });
        // Reached only when the dialog closes without a button, for example by back or an outside
        // tap. It then reports 8 if a cancel button was offered, otherwise 2.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if(listener != null && !reported[0])
                    if((flags & 8 )!=0)
                        listener.onResult(true,8,null,null);
                    else
                        listener.onResult(true,2,null,null);

            }
        });
    }

    public static void disableZoomControls(WebView webView) {
        // From Honeycomb on, the settings API hides the on-screen zoom buttons. Earlier versions
        // instead replace WebView's private controller field with a controller whose controls are
        // hidden. Any reflection error is printed, and the WebView keeps its default controls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        } else {
            try {
                Field field = WebView.class.getDeclaredField("mZoomButtonsController");
                field.setAccessible(true);
                ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(webView);
                mZoomButtonsController.getZoomControls().setVisibility(View.GONE);

                try {
                    field.set(webView, mZoomButtonsController);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getEmailName(String email)
    {
        // Null or empty input returns "". With no '@', or '@' at position 0, the whole string is
        // returned. For example, "name@host" returns "name".
        if(AppUtil.isEmpty(email))
            return "";
        int index = email.indexOf('@');
        if(index<=0)
            return email;
        return email.substring(0, index);
    }

    public static int daysBetween(Date date1, Date date2) {
        // Integer division truncates toward zero, so 36 hours apart gives 1 and minus 36 hours
        // gives -1. The result is negative when date2 is before date1.
        long day = (date2.getTime() - date1.getTime()) / (24 * 60 * 60 * 1000 );
        return (int) day;
    }

    public static Activity getTopActivity(){
        // Prefers the activity hosting the reading module and falls back to the main activity
        // holder when that is null.
        Activity act = AppCore.getInstance().getReadModule().getHost().getActivity();
        if(act != null)
            return act;
        return AppCore.getInstance().getMainActivityHolder().getActivity();
    }

    /**
     * Alias of isRepeatedClick that shares its timestamp.
     */
    public static boolean isFastDoubleClick() {
        return isRepeatedClick();
    }

    public static void alertDocDamaged(Context context) {
        showDocumentDamagedToast(context);
    }

    public static void showSoftInput(View view) {
        showSoftInput2(view);
    }

    public static void showAlert(Activity activity, String title, String msg, int flags,
                                 TaggedResultAdapter<Integer, Void, Void> listener) {
        showAlertDialog(activity, title, msg, flags, listener);
    }
}
