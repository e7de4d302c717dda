package com.ralderia.app.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.ralderia.app.AppCore;
import com.ralderia.view.filebrowser.list.FileItem;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Pins a home-screen shortcut that opens a PDF through a fixed reader component. Below API 26 this
 * uses the launcher broadcast; from API 26 on it uses ShortcutManager. All exceptions are
 * swallowed.
 */
public class ShortcutHelper {
    private static String pendingShortcutPath;

    public static void addShortcut(Activity activity, FileItem item) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {    //API level 26
                // Create default shortcut
                Intent shortcutIntent = new Intent();
                shortcutIntent.setComponent(new ComponentName("com.zaltero.mobile.pdf.lite", "com.ralderia.read.impl.RD_ReadActivity"));
                shortcutIntent.setAction(Intent.ACTION_MAIN);
                // Each setAction call replaces the previous one, so the intent ends with
                // ACTION_VIEW.
                shortcutIntent.setAction(Intent.ACTION_VIEW);
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // setType clears any data set earlier, so setData must come after it. setData in
                // turn clears the type, so only the Uri is kept.
                shortcutIntent.setType("application/pdf");

                shortcutIntent.setData(FileProvider.getUriForFile(activity, AppCore.getInstance().getAppContext().getPackageName() + ".fileprovider", new File(item.path)));

                Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(activity, R.drawable._83000_fx_shortcut_pdf_icon);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, item.name);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                // Asks the launcher not to add a second shortcut with the same name.
                shortcut.putExtra("duplicate", false);  // Do NOT duplicate the shortcut
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                // Launcher Handle
                activity.sendBroadcast(shortcut); // Send the shortcut
            } else {
                Intent shortcutIntent = new Intent();
                shortcutIntent.setAction(Intent.ACTION_CREATE_SHORTCUT);
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shortcutIntent.setComponent(new ComponentName("com.zaltero.mobile.pdf.lite", "com.ralderia.read.impl.RD_ReadActivity"));

                shortcutIntent.setAction(Intent.ACTION_MAIN);
                shortcutIntent.setAction(Intent.ACTION_VIEW);
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shortcutIntent.setType("application/pdf");

                shortcutIntent.setData(FileProvider.getUriForFile(activity, AppCore.getInstance().getAppContext().getPackageName() + ".fileprovider", new File(item.path)));
                // Handle API level 26 and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {   //API level 25
                    // The shortcut id is the file path, so each file gets its own id.
                    ShortcutInfo.Builder builder = new ShortcutInfo.Builder(activity, item.path);

                    builder.setShortLabel(item.name)
                            .setLongLabel(item.name)
                            .setIcon(Icon.createWithResource(activity, R.drawable._83000_fx_shortcut_pdf_icon))
                            .setIntent(shortcutIntent)
                            .build();
                    ShortcutInfo shortcut = builder.build();
                    ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {   //API level 26

                        // A null callback means no confirmation is delivered. The success tip
                        // below is shown as soon as the launcher takes the request, whether or not
                        // the user confirms; a launcher that turns it down gets no tip.
                        if (!shortcutManager.requestPinShortcut(shortcut, null))
                            return;
                    }
                }
            }
            AppCore.getInstance().getToast().showTip(AppResource.getAppStringRes("string_zaltero_shortcut_success_tip", R.string.string_zaltero_shortcut_success_tip));
        } catch (Exception e) {
        }
    }

    /**
     * Below API 26, the uninstall broadcast identifies the shortcut by name and intent. Here the
     * intent uses the same FileProvider Uri as addShortcut.
     */
    public static void removeShortcut(Activity activity, FileItem item) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {    //API level 26
                Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
                Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(activity, R.drawable._83000_fx_shortcut_pdf_icon);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, item.name);
                shortcut.putExtra("duplicate", false);  // Do NOT duplicate the shortcut
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

                Intent shortcutIntent = new Intent();
                shortcutIntent.setComponent(new ComponentName("com.zaltero.mobile.pdf.lite", "com.ralderia.read.impl.RD_ReadActivity"));
                shortcutIntent.setAction(Intent.ACTION_MAIN);
                shortcutIntent.setAction(Intent.ACTION_VIEW);
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shortcutIntent.setType("application/pdf");
                shortcutIntent.setData(FileProvider.getUriForFile(activity, AppCore.getInstance().getAppContext().getPackageName() + ".fileprovider", new File(item.path)));

                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                // Handle Launcher
                activity.sendBroadcast(shortcut);    // Send the shortcut UNINSTALL broadcast
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {   //API level 25
                    ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
                    // Only dynamic shortcuts are searched. They are matched against the item's
                    // full path, which addShortcut uses as the id of the shortcuts it pins.
                    List<ShortcutInfo> dynamicShortCutList = shortcutManager.getDynamicShortcuts();
                    for (int i = 0; i < dynamicShortCutList.size(); i++) {
                        ShortcutInfo shortcut = dynamicShortCutList.get(i);
                        if (item.path.equals(shortcut.getId())) {
                            shortcutManager.removeDynamicShortcuts(Arrays.asList(shortcut.getId()));
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
