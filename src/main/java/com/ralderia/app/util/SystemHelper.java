/*
 * Static helpers that reach system services through the application context held by AppCore: the
 * locale tag, available memory, clipboard read and write, launching the image picker and camera
 * capture, and free storage. takePhoto casts the reading module's host activity to RD_ReadActivity
 * and first asks it for camera permission. Only on a grant does it prepare an empty output file
 * and start capture. Picker and camera results arrive in the calling activity's onActivityResult
 * under the given request code.
 */
package com.ralderia.app.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.logger.AppLog;
import com.ralderia.uri.FileUriUtil;
import com.ralderia.read.impl.RD_ReadActivity;

import java.io.File;

public class SystemHelper {

    /**
     * just like the string: "en-US"
     */
    public static String getLocaleTag(){
        // Joins language and country with "-". A locale without a country gives a trailing dash,
        // such as "en-".
        return AppCore.getInstance().getAppContext().getResources().getConfiguration().locale.getLanguage()
                +"-"+AppCore.getInstance().getAppContext().getResources().getConfiguration().locale.getCountry();
    }

    public static long getAvailableMemory() {
        ActivityManager am = (ActivityManager)AppCore.getInstance().getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Free system memory in bytes, as reported in ActivityManager.MemoryInfo.
        return mi.availMem;
    }

    // copy the text to clipboard
    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager)AppCore.getInstance().getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has an empty label. It is read back right away and logged, as a check that the
        // clipboard took it.
        ClipData clip = ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(clip);
        clip = clipboard.getPrimaryClip();
        if (clip != null) {
            AppLog.info("", clip.toString());
        }
    }
    
    public static String getClipboardText(Context context){
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);

        // Only the first item is used, and coerceToText turns non-text items such as URIs into
        // text. With no primary clip, the result is "".
        if (clipboard.hasPrimaryClip()) {
            ClipData contents = clipboard.getPrimaryClip();
            ClipDescription description = clipboard.getPrimaryClipDescription();
            String label = description.getLabel() != null ? description.getLabel().toString() : "";
            return contents.getItemAt(0).coerceToText(context).toString();
        }
        return "";
    }
    
    
    public static void pickImage(Activity activity, int requestCode) {
        // Opens the gallery picker over external images. The chosen item returns to the activity
        // under requestCode.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, requestCode);
    }
    
    public static void takePhoto(final Activity activity, final int requestCode, final String fileSelected, String rationale) {
        String[] permissons = {Manifest.permission.CAMERA};
        //正式这段逻辑由RD_ReadActivity响应
        ((RD_ReadActivity)AppCore.getInstance().getReadModule().getHost().getActivity()).checkPermissons(permissons, true, rationale, new TaggedResultAdapter() {
            @Override
            public void onResult(boolean granted, Object tag, Object userData, Object param) {
                // A denied permission leaves the callback without doing anything, so no capture
                // starts.
                if (granted) {
                    File tempFile = new File(fileSelected);
                    // Parent folders are created and any old file is deleted and recreated empty,
                    // so the camera writes into a fresh file. Creation errors are printed and the
                    // flow goes on.
                    if(! tempFile.getParentFile().exists()){
                        tempFile.getParentFile().mkdirs();
                    }
                    try {
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                        tempFile.createNewFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Uri uri = Uri.fromFile(tempFile);
                    Intent intent = new Intent();
                    // On API 22 and above, a content URI from FileUriUtil replaces the file URI,
                    // and read permission is granted with it.
                    if(Build.VERSION.SDK_INT>=22) {
                        uri = FileUriUtil.getUriForFile(AppCore.getInstance().getAppContext(), tempFile);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    activity.startActivityForResult(intent, requestCode);
                }
            }
        });
    }


    /** Free bytes on the storage. */
    public static long getAvailableStorage() {
        return AppFileUtil.getSDFreeSize();
    }
}
