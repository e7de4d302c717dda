/*
 * Hands text, an image, PDF or FDF files, or an email draft to another installed app through an
 * in-app picker dialog rather than the system chooser. Each public entry builds an ACTION_SEND,
 * ACTION_SEND_MULTIPLE or mailto ACTION_SENDTO intent. shareByApp or showShareChooser then queries
 * the matching activities, filters them by mode, lists them in a dialog backed by one reused
 * ShareAppAdapter, and launches the picked activity directly by component. The isSharing flag is
 * set while a dialog is open and cleared on pick or cancel, and only the email entries check it.
 * Results go back through ShareCallback: true once an app is launched, false on cancel or when no
 * file Uri can be made. The short public methods near the end forward to these entries under other
 * names.
 */
package com.ralderia.app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralderia.annot.ft.freetext.CalloutGeometry;
import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.uri.FileUriUtil;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaScanner {

    /**
     * Created for the first dialog and reused by every later one. setItems swaps in the filtered
     * list each time, so the adapter always holds the list shown last.
     */
    private ShareAppAdapter adapter;

    /**
     * Mode values passed to shareByApp or showShareChooser. MODE_PDF_FILES and MODE_EMAIL select
     * the app filters, and MODE_PDF_FILES also turns on the event reports. MODE_IMAGE and the 0
     * used for text get no mode filter.
     */
    private final int MODE_PDF_FILES = 1;
    private final int MODE_EMAIL = 2;
    private final int MODE_IMAGE = 3;
    /**
     * True from the moment a picker dialog is shown until an item is picked or the dialog is
     * cancelled. shareByEmail and shareByEmailForResult return early while it is set, so an email
     * request made while a dialog is open is dropped.
     */
    private boolean isSharing = false;
    int shareRequestCode = 100001;

    public MediaScanner() {
    }

    public void shareText(Context context, String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        // Mode 0 matches neither filter branch, so every app that resolves text/plain is listed,
        // apart from those the first loop in shareByApp removes. No callback is passed, so the
        // outcome is not reported.
        shareByApp(context, 0, intent, null, null);
    }

    public void shareImage(Context context, String path, ShareCallback callback) {
        AppLog.debug("alice", "截图分享");
        Uri path1 = Uri.parse(path);
        File file = new File(path);
        Context appContext = context.getApplicationContext();
        Uri uri = FileUriUtil.getUriForFile(appContext, file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        if (uri != null)
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/*");
        shareByApp(context, MODE_IMAGE, intent, null, callback);
    }

    public void shareByEmail(Context context, String path, String to, String cc, String bcc, String subject, String text) {

        if (isSharing) return;
        AppLog.debug("bob", "AppShare: emial");

        Intent intent;

        // A non-empty path to an existing file gives an ACTION_SEND with the file attached. An
        // empty or missing path falls back to a mailto: ACTION_SENDTO with no attachment, so the
        // extras below still prefill a blank message.
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (!file.exists()) {
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
            } else {
                intent = new Intent(Intent.ACTION_SEND);
                // The extension test ignores case: "form.FDF" is typed application/vnd.fdf, while
                // "form.pdf" is typed application/pdf.
                if (AppFileUtil.getFileExtension(path).equalsIgnoreCase("fdf")) {
                    intent.setType("application/vnd.fdf");
                } else {
                    intent.setType("application/pdf");
                }

                Context appContext = context.getApplicationContext();
                Uri uri = FileUriUtil.getUriForFile(appContext, file);
                if (uri != null)
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        } else {
            intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
        }

        // Recipient fields are ';'-separated. String.split drops trailing empty parts, so "a;b;"
        // yields two entries, but "a;;b" keeps an empty middle entry.
        if (to != null && to.length() > 0)
            intent.putExtra(Intent.EXTRA_EMAIL, to.split(";"));
        if (cc != null && cc.length() > 0)
            intent.putExtra(Intent.EXTRA_CC, cc.split(";"));
        if (bcc != null && bcc.length() > 0)
            intent.putExtra(Intent.EXTRA_BCC, bcc.split(";"));
        if (subject != null && subject.length() > 0)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null && text.length() > 0)
            intent.putExtra(Intent.EXTRA_TEXT, text);

        // NEW_TASK lets the intent be started from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // MODE_EMAIL keeps only apps whose activity name contains "mail", or whose package name
        // contains one other fixed word. No callback is passed, so the outcome is not reported.
        shareByApp(context, MODE_EMAIL, intent, null, null);
        return;
    }

    public int shareByEmailForResult(Context context, String path, String to, String cc, String bcc, String subject, String text, boolean autoClear, ShareCallback callback) {

        // Builds the intent the same way as shareByEmail but passes the callback on. The returned
        // 0 is the same on every path, so the outcome is known only through the callback.
        if (isSharing) return 0;
        AppLog.debug("share", "email");

        Intent intent;

        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (!file.exists()) {
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
            } else {
                intent = new Intent(Intent.ACTION_SEND);
                if (AppFileUtil.getFileExtension(path).equalsIgnoreCase("fdf")) {
                    intent.setType("application/vnd.fdf");
                } else {
                    intent.setType("application/pdf");
                }

                Context appContext = context.getApplicationContext();
                Uri uri = FileUriUtil.getUriForFile(appContext, file);
                if (uri != null)
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        } else {
            intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
        }

        if (to != null && to.length() > 0)
            intent.putExtra(Intent.EXTRA_EMAIL, to.split(";"));
        if (cc != null && cc.length() > 0)
            intent.putExtra(Intent.EXTRA_CC, cc.split(";"));
        if (bcc != null && bcc.length() > 0)
            intent.putExtra(Intent.EXTRA_BCC, bcc.split(";"));
        if (subject != null && subject.length() > 0)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null && text.length() > 0)
            intent.putExtra(Intent.EXTRA_TEXT, text);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareByApp(context, MODE_EMAIL, intent, null, callback);
        return 0;
    }

    public void shareFile(Context context, String path) {
        // Forwards with no callback, so neither success nor failure is reported.
        shareFile(context, path, null);
    }

    public void shareFile(Context context, String path, ShareCallback shareCallback) {
        // Wraps the single path in a one-element list, so shareFiles sends it as ACTION_SEND
        // rather than ACTION_SEND_MULTIPLE if its Uri is made.
        List<String> paths = new ArrayList<String>(1);
        paths.add(path);
        shareFiles(context, paths, shareCallback);
    }

    public void shareFiles(Context context, List<String> filePaths) {
        shareFiles(context, filePaths, null);
    }

    /**
     * Files for which no content Uri can be made are skipped. If every path fails, nothing is
     * shared and the callback is told the share did not happen.
     */
    public void shareFiles(Context context, List<String> filePaths, ShareCallback shareCallback) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        Uri uri;
        File file;
        // Each path becomes a content Uri through FileUriUtil with the application context, and
        // the order of filePaths is kept in the stream list.
        for (int i = 0; i < filePaths.size(); i++) {
            file = new File(filePaths.get(i));

            Context appContext = context.getApplicationContext();
            uri = FileUriUtil.getUriForFile(appContext, file);
            if (uri != null) {
                uris.add(uri);
            }
        }

        if (uris.isEmpty()) {
            if (shareCallback != null)
                shareCallback.result(false);
            return;
        }

        // Example: three paths where one Uri fails leave two Uris, so ACTION_SEND_MULTIPLE carries
        // the list. With one Uri left, ACTION_SEND carries it as a single stream. Both cases are
        // typed application/pdf.
        boolean multiple = uris.size() > 1 ? true : false;
        Intent intent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        if (multiple) {
            intent.setType("application/pdf");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The grants let the receiving app read and write the content Uris. shareByApp adds the
        // same flags again when an app is picked.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("isOuterOpen", false);
        shareByApp(context, MODE_PDF_FILES, intent, null, shareCallback);
    }

    public void shareFilesWithChooser(Context context, List<String> filePaths, ShareCallback shareCallback) {
        // This intent carries no stream and only serves to find apps that accept application/pdf.
        // The stream intent is built after the user picks an app, from filePaths or, when that is
        // null or empty, from the callback.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("isOuterOpen", false);
        showShareChooser(context, MODE_PDF_FILES, intent, filePaths, shareCallback);
    }

    private void showShareChooser(final Context context, final int mode, final Intent intent, final List<String> filePaths, final ShareCallback callback) {
        // queryActivities adds CATEGORY_DEFAULT to the intent passed in, so the caller's intent
        // keeps that category.
        List<ResolveInfo> resolveList = queryActivities(context, intent);
        if (resolveList != null && resolveList.size() > 0) {
            ResolveInfo info;

            // Walks from the end so that remove(i) shifts only entries already visited. For
            // example, removing index 3 of 5 leaves indices 0 to 2 in place for the next steps.
            for (int i = resolveList.size() - 1; i >= 0; i--) {
                info = resolveList.get(i);
                // PDF mode drops entries with no package name and entries from two listed
                // packages. Email mode keeps an entry only if its activity name contains "mail" or
                // its package name contains one other fixed word, both compared in lower case.
                if (mode == MODE_PDF_FILES) {
                    String packageName = info.activityInfo.packageName;
                    if (packageName == null
                            || "com.adobe.reader".equals(packageName)
                            || "com.android.mms".equals(packageName)) {
                        resolveList.remove(i);
                    }
                } else if (mode == MODE_EMAIL) {
                    String activityName = info.activityInfo.name;
                    String packageName = info.activityInfo.packageName;
                    if (activityName == null || !activityName.toLowerCase().contains("mail")) {
                        if (!packageName.toLowerCase().contains("outlook")) {
                            resolveList.remove(i);
                        }
                    }
                }
            }

            // Filtering can empty the list. Then a toast is shown instead of the dialog, and the
            // callback is not called.
            if (resolveList.size() > 0) {
                final Dialog shareDialog = new Dialog(context, ScreenUtil.getDialogTheme());
                View contentView = View.inflate(context, AppResource.resolveResourceId(AppResource.R2.layout, "fm_share", R.layout._30500_fm_share), null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppCore.getInstance().getDisplay().getDialogWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The list height is estimated at 48 units per row. Example: 10 apps at a row size
                // of 144 give 1440. Against a maximum of 1200, the dialog height is fixed at 1200;
                // below the maximum it wraps its content.
                if (resolveList.size() * CalloutGeometry.toDeviceUnits(48) > AppCore.getInstance().getDisplay().getDialogMaxHeight()) {
                    params.height = AppCore.getInstance().getDisplay().getDialogMaxHeight();
                }

                ListView shareListView = (ListView) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "fm_share_listview", R.id.fm_share_listview));
                if (adapter == null) {
                    adapter = new ShareAppAdapter();
                }
                // Rows are inflated with the application context. The adapter keeps this same list
                // object, so positions in the dialog match positions in resolveList.
                adapter.setItems(context.getApplicationContext(), resolveList);
                shareListView.setAdapter(adapter);

                shareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                        // The flag is cleared and the dialog dismissed before any file work, so
                        // email requests are accepted again even while paths are still being
                        // gathered.
                        isSharing = false;
                        shareDialog.dismiss();

                        // Copies filePaths so that paths added later by the callback go into this
                        // local list, not the caller's.
                        final List<String> files = new ArrayList<String>();
                        if (filePaths != null && filePaths.size() > 0) {
                            files.addAll(filePaths);
                        }
                        // Runs either at once or later from the callback's getFilePaths(files,
                        // runnable). Either way it reads files when it runs, so the callback must
                        // fill the list before running it.
                        Runnable shareFileRunnable = new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<Uri> uris = new ArrayList<Uri>();
                                Uri uri;
                                File file;
                                for (int i = 0; i < files.size(); i++) {
                                    file = new File(files.get(i));

                                    // Uses the dialog's context directly, where shareFiles uses
                                    // the application context.
                                    Context appContext = context;
                                    uri = FileUriUtil.getUriForFile(appContext, file);

                                    if (uri != null) {
                                        uris.add(uri);
                                    }
                                }

                                // No Uri could be made from any gathered path. The callback gets
                                // false and nothing is launched, though the dialog is already
                                // closed.
                                if (uris.isEmpty()) {
                                    if (callback != null) {
                                        callback.result(false);
                                    }
                                    return;
                                }

                                boolean multiple = uris.size() > 1 ? true : false;
                                Intent intent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
                                if (multiple) {
                                    intent.setType("application/pdf");
                                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                } else {
                                    intent.setType("application/pdf");
                                    // At least one Uri was made here, so the first is sent as the
                                    // single stream.
                                    intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                                }

                                // The adapter's getItem returns the row's ActivityInfo, which
                                // names the package and activity to launch directly, bypassing the
                                // system chooser.
                                ActivityInfo info = (ActivityInfo) parent.getItemAtPosition(position);
                                ComponentName launchCn = new ComponentName(info.packageName, info.name);

                                intent.setComponent(launchCn);
                                intent.addFlags(info.launchMode);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                intent.putExtra("isOuterOpen", false);
                                // The activity is started before the event reports and the
                                // callback, so the callback's true follows a start call that
                                // returned normally.
                                context.startActivity(intent);
                                // In PDF mode, picking an app whose activity name contains "mail",
                                // or whose package name contains the other fixed word, reports a
                                // mail share with the app's label. A separate check on another
                                // word in the activity name reports a second event.
                                if (mode == MODE_PDF_FILES) {
                                    if ((info.name != null && info.name.toLowerCase().contains("mail")) || info.packageName.toLowerCase().contains("outlook")) {
                                        String sendName = info.loadLabel(context.getPackageManager()).toString();
                                        AppCore.getInstance().getEventManager().onShareToMail(null, sendName);
                                    }
                                }

                                if (mode == MODE_PDF_FILES) {
                                    if (info.name != null && info.name.toLowerCase().contains("evernote")) {
                                        AppCore.getInstance().getEventManager().onShareToEvernote(null);
                                    }
                                }
                                if (callback != null) {
                                    callback.result(true);
                                }
                            }
                        };
                        // Paths are gathered in this order: the filePaths argument, then the
                        // callback's synchronous getFilePaths(), then its asynchronous overload.
                        if (files.size() == 0) {
                            List<String> callbackPaths = callback.getFilePaths();
                            if (callbackPaths != null && callbackPaths.size() > 0) {
                                files.addAll(callbackPaths);
                                shareFileRunnable.run();
                                return;
                            }
                        }
                        if (files.size() == 0) {
                            // The callback gets the empty list and the runnable, and nothing is
                            // shared until it runs the runnable.
                            callback.getFilePaths(files, shareFileRunnable);
                            return;
                        }
                        shareFileRunnable.run();
                    }

                });
                // Cancelling by back press or by a touch outside fires the listener below, which
                // clears isSharing and reports false.
                shareDialog.setContentView(contentView, params);
                shareDialog.setCancelable(true);
                shareDialog.setCanceledOnTouchOutside(true);
                AppCore.getInstance().getDialogManager().showDialog(shareDialog, null);
                isSharing = true;
                shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isSharing = false;
                        if (callback != null)
                            callback.result(false);
                    }
                });
            } else {
                Toast.makeText(context, AppResource.getAppStringRes("fm_no_app_share", R.string.fm_no_app_share), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, AppResource.getAppStringRes("fm_no_app_share", R.string.fm_no_app_share), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the same dialog as showShareChooser, but the caller builds the full intent beforehand,
     * and it is launched as is once the picked component is set on it.
     */
    private void shareByApp(final Context context, final int mode, final Intent intent, final Integer requestCode, final ShareCallback callback) {
        AppLog.debug("bob", "shareByApp");

        List<ResolveInfo> resolveList = queryActivities(context, intent);
        if (resolveList != null && resolveList.size() > 0) {
            // Removes entries from two listed package names. The first condition compares two
            // equal literals and so always holds; the two later conditions compare different
            // literals and never hold.
            for (int i = resolveList.size() - 1; i >= 0; i--) {
                ResolveInfo info = resolveList.get(i);
                if ("com.zaltero.mobile.pdf.lite".equals("com.zaltero.mobile.pdf.lite")) {
                    if (info.activityInfo.packageName.equals("com.zaltero.mobile.pdf.speed") || info.activityInfo.packageName.equals("com.Zaltero.Mobile.PDF.abroad")) {
                        resolveList.remove(i);
                    }
                }

                if ("com.zaltero.mobile.pdf.lite".equals("com.zaltero.mobile.pdf.speed")) {
                    if (info.activityInfo.packageName.equals("com.zaltero.mobile.pdf.lite") || info.activityInfo.packageName.equals("com.Zaltero.Mobile.PDF.abroad")) {
                        resolveList.remove(i);
                    }
                }

                if ("com.zaltero.mobile.pdf.lite".equals("com.Zaltero.Mobile.PDF.abroad")) {
                    if (info.activityInfo.packageName.equals("com.zaltero.mobile.pdf.speed") || info.activityInfo.packageName.equals("com.zaltero.mobile.pdf.lite")) {
                        resolveList.remove(i);
                    }
                }
            }
            ResolveInfo info;
            // Applies the same mode filters as showShareChooser, again walking backwards so
            // removals skip no entry.
            for (int i = resolveList.size() - 1; i >= 0; i--) {
                info = resolveList.get(i);
                if (mode == MODE_PDF_FILES) {
                    String packageName = info.activityInfo.packageName;
                    if (packageName == null
                            || "com.adobe.reader".equals(packageName)
                            || "com.android.mms".equals(packageName)) {
                        resolveList.remove(i);
                    }
                } else if (mode == MODE_EMAIL) {
                    String activityName = info.activityInfo.name;
                    String packageName = info.activityInfo.packageName;
                    if (activityName == null || !activityName.toLowerCase().contains("mail")) {
                        if (!packageName.toLowerCase().contains("outlook")) {
                            resolveList.remove(i);
                        }
                    }
                }
            }
            if (resolveList.size() > 0) {
                final Dialog shareDialog = new Dialog(context, ScreenUtil.getDialogTheme());
                View contentView = View.inflate(context, AppResource.resolveResourceId(AppResource.R2.layout, "fm_share", R.layout._30500_fm_share), null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppCore.getInstance().getDisplay().getDialogWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (resolveList.size() * CalloutGeometry.toDeviceUnits(48) > AppCore.getInstance().getDisplay().getDialogMaxHeight()) {
                    params.height = AppCore.getInstance().getDisplay().getDialogMaxHeight();
                }
                ListView shareListView = (ListView) contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "fm_share_listview", R.id.fm_share_listview));
                if (adapter == null) {
                    adapter = new ShareAppAdapter();
                }
                adapter.setItems(context.getApplicationContext(), resolveList);
                shareListView.setAdapter(adapter);



                shareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        isSharing = false;
                        shareDialog.dismiss();

                        ActivityInfo info = (ActivityInfo) parent.getItemAtPosition(position);
                        ComponentName launchCn = new ComponentName(info.packageName, info.name);

                        // The caller's intent object is changed in place: the picked component,
                        // the read and write grants and the extra are added before it is started.
                        intent.setComponent(launchCn);
                        intent.addFlags(info.launchMode);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.putExtra("isOuterOpen", false);

                        if (requestCode == null) {
                            context.startActivity(intent);
                        } else {
                            context.startActivity(intent);
                        }

                        // Sends the same event reports as showShareChooser, only in PDF mode.
                        if (mode == MODE_PDF_FILES) {
                            if ((info.name != null && info.name.toLowerCase().contains("mail")) || info.packageName.toLowerCase().contains("outlook")) {
                                String sendName = info.loadLabel(context.getPackageManager()).toString();
                                AppCore.getInstance().getEventManager().onShareToMail(null, sendName);
                            }
                        }

                        if (mode == MODE_PDF_FILES) {
                            if (info.name != null && info.name.toLowerCase().contains("evernote")) {
                                AppCore.getInstance().getEventManager().onShareToEvernote(null);
                            }
                        }

                        // Callers in this class always pass a null requestCode, so the callback
                        // gets true after each launch from this dialog.
                        if (requestCode == null) {
                            if (callback != null)
                                callback.result(true);
                        }
                    }
                });
                shareDialog.setContentView(contentView, params);
                shareDialog.setCancelable(true);
                shareDialog.setCanceledOnTouchOutside(true);
                AppCore.getInstance().getDialogManager().showDialog(shareDialog, null);
                isSharing = true;
                shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isSharing = false;
                        if (callback != null)
                            callback.result(false);
                    }
                });
            } else {
                Toast.makeText(context, AppResource.getAppStringRes("fm_no_app_share", R.string.fm_no_app_share), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, AppResource.getAppStringRes("fm_no_app_share", R.string.fm_no_app_share), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("WrongConstant")
    private List<ResolveInfo> queryActivities(Context context, Intent intent) {
        // The category is added to the caller's intent, so it is still there when shareByApp later
        // starts that intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        PackageManager mgr = context.getPackageManager();
        return mgr.queryIntentActivities(intent, 1);
    }

    /**
     * Lists the filtered activities by icon and label. getItem returns the ActivityInfo rather
     * than the ResolveInfo, and the click handlers cast it back.
     */
    private class ShareAppAdapter extends BaseAdapter {
        private List<ResolveInfo> items;
        private Context context;

        /**
         * Must be called before the adapter is attached to a list, since getCount and getView read
         * these fields.
         */
        void setItems(Context context, List<ResolveInfo> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position).activityInfo;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // Recycled rows reuse the ViewHolder stored in their tag, which avoids repeating the
            // findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(AppResource.resolveResourceId(AppResource.R2.layout, "fm_share_item", R.layout._30500_fm_share_item), null);
                holder.icon = (ImageView) view.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "fm_share_app_icon", R.id.fm_share_app_icon));
                holder.label = (TextView) view.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "fm_share_app_name", R.id.fm_share_app_name));
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }
            ResolveInfo info = items.get(position);
            holder.icon.setImageDrawable(info.loadIcon(context.getPackageManager()));
            CharSequence labelString = info.loadLabel(context.getPackageManager());

            holder.label.setText(labelString);
            // Each row is at least 48 dp high, the same figure the dialog height estimate uses per
            // row.
            view.setMinimumHeight(AppCore.getInstance().getDisplay().dpToPx(48.0F));

            return view;
        }
    }

    private class ViewHolder {
        ImageView icon;
        TextView label;
    }

    /**
     * getFilePaths() supplies paths at once. The two-argument form lets the implementation fill
     * the given list and then run the runnable, which starts the share. result gets true after a
     * launch and false on cancel or when no Uri was made.
     */
    public interface ShareCallback {
        public void result(boolean isShare);

        public List<String> getFilePaths();

        public void getFilePaths(List<String> filePaths, Runnable shareFileRunnable);
    }

    /**
     * Returns an empty list from getFilePaths() and never runs the runnable. A chooser share with
     * no filePaths and this callback therefore launches nothing after the pick.
     */
    public static class NoOpShareCallback implements ShareCallback {

        @Override
        public void result(boolean isShare) {
        }

        @Override
        public List<String> getFilePaths() {
            return new ArrayList<String>();
        }

        @Override
        public void getFilePaths(List<String> filePaths, Runnable shareFileRunnable) {

        }

    }

    /**
     * A callback that only needs the result of the share.
     */
    public static class ResultCallback extends NoOpShareCallback {
    }

    /* The same shares under the names the modules use. */

    public void share(Context context, String text) {
        // The two-argument share is a text share; the seven-argument form below sends email.
        shareText(context, text);
    }

    public void share(Context context, String path, String to, String cc, String bcc, String subject, String text) {
        shareByEmail(context, path, to, cc, bcc, subject, text);
    }

    public void sendEmail(Context context, String path, String to, String cc, String bcc, String subject, String text) {
        shareByEmail(context, path, to, cc, bcc, subject, text);
    }

    /**
     * Both int-returning aliases forward to shareByEmailForResult and so return 0.
     */
    public int sendEmail(Context context, String path, String to, String cc, String bcc, String subject, String text, boolean autoClear, ShareCallback callback) {
        return shareByEmailForResult(context, path, to, cc, bcc, subject, text, autoClear, callback);
    }

    public int sendMail(Context context, String path, String to, String cc, String bcc, String subject, String text, boolean autoClear, ShareCallback callback) {
        return shareByEmailForResult(context, path, to, cc, bcc, subject, text, autoClear, callback);
    }

    /** Opens the file in another app that can view it. */
    public void openWith(Activity activity, String path) {
        AppFileUtil.openFiles(activity, path);
    }
}
