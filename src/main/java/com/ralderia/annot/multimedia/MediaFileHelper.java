/*
 * Chooses how to open a media file from the text after its last dot. Supported image, audio and
 * video types go to PlayActivity with the path in the "Path" extra; anything else goes to
 * FileOpenUtil. isPlayable narrows the same test to a short audio list. The match is
 * case-sensitive, so "MP3" is not matched.
 */
package com.ralderia.annot.multimedia;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.FileOpenUtil;
import com.ralderia.app.util.LogUtil;

public class MediaFileHelper {

    public void open(Activity activity, String path) {
        // For "clip.mp4" the dot is at index 4 and ext is "mp4"; a path with no dot returns
        // without opening anything, while "file." yields an empty extension and goes to
        // FileOpenUtil.
        int indexOf = path.lastIndexOf('.');
        int i = indexOf + 1;
        if (indexOf < 0) {
            return;
        }

        String ext = path.substring(i);
        if (isSupportedExt(ext)) {
            LogUtil.log("fx_video", "调用了语音了");
            Intent intent = new Intent();
            intent.setClass(AppCore.getInstance().getReadModule().getHost().getActivity(), PlayActivity.class);
            intent.putExtra("Path", path);
            activity.startActivity(intent);
        } else {
            FileOpenUtil.openFile(activity, path);
        }
    }

    public boolean isPlayable(String path) {
        int indexOf = path.lastIndexOf('.');
        if (indexOf < 0) {
            return false;
        }
        String ext = path.substring(indexOf + 1);
        // True only when both lists hold the extension, so aac and flac are not playable below the
        // API level that isSupportedExt requires.
        return isSupportedExt(ext) && isAudioExt(ext);
    }

    private boolean isAudioExt(String ext) {
        if (AppUtil.isEmpty(ext)) {
            return false;
        }

        if (ext.equals("m4a") || ext.equals("mp3") || ext.equals("mid") ||
                ext.equals("aac") || ext.equals("flac")) {
            return true;
        }

        return false;
    }

    /**
     * 是否为支持的媒体文件
     */
    private boolean isSupportedExt(String ext) {
        if (AppUtil.isEmpty(ext)) {
            return false;
        }

        // 图片
        if ("jpg".equals(ext) || "gif".equals(ext) || "png".equals(ext) || "bmp".equals(ext)) {
            return true;
        }

        // 音频
        if ("3gp".equals(ext) || "mp4".equals(ext) || "m4a".equals(ext) || "mp3".equals(ext) || "mid".equals(ext) || "xmf".equals(ext)
                || "mxmf".equals(ext) || "rtttl".equals(ext) || "rtx".equals(ext) || "ota".equals(ext) || "imy".equals(ext)
                || "ogg".equals(ext) || "wav".equals(ext)) {
            return true;
        }

        // 音频
        if (("aac".equals(ext) || "flac".equals(ext))) {
            // aac and flac need API 12 or later, ts needs API 11 and mkv and webp need API 14; on
            // older versions they fall through to false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                return true;
            }
        }

        if ("ts".equals(ext)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                return true;
            }
        }

        if ("mkv".equals(ext) || "webp".equals(ext)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                return true;
            }
        }

        return false;
    }

}
