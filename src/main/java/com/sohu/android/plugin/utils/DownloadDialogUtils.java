/*
 * Shows a confirmation dialog on the main thread and blocks the calling thread until the user
 * picks continue or cancel, returning true only for continue. The dialog callbacks and the waiting
 * thread share one ResultHolder and coordinate through its monitor.
 */
package com.sohu.android.plugin.utils;

import android.content.Context;

import com.sohu.android.plugin.internal.PluginHandlerThread;
import com.sohu.android.plugin.widget.DialogFactory;
import com.sohu.android.plugin.widget.DialogResult;

public class DownloadDialogUtils {

    /**
     * Both fields are written and read only while holding the holder's lock; answered separates a
     * cancel from no answer yet.
     */
    private static class ResultHolder {

        boolean result;

        boolean answered;

    }

    /**
     * Must not be called on the main thread: the dialog is posted to the main handler, so waiting
     * there would keep the posted task from ever running.
     */
    public static boolean showDialogAlert(final Context context, final long extensionSize, final DialogFactory dialogFactory) {

        final ResultHolder holder = new ResultHolder();

        PluginHandlerThread.mainHandler().post(new Runnable() {

            @Override
            public void run() {

                StringBuilder strBuilder = new StringBuilder("加载内容扩展包享受更多咨询服务");
                if (extensionSize > 0) {

                    String sizeText = "0kb";
                    // Sizes of one mebibyte and up are shown in M and smaller ones in K, both with
                    // two decimals: 1572864 bytes gives "1.50M" and 2048 gives "2.00K".
                    if (extensionSize >= 1024 * 1024) {

                        sizeText = String.format("%.2fM", extensionSize / (1024.0f * 1024.0f));
                    }
                    else if (extensionSize > 0) {

                        sizeText = String.format("%.2fK", extensionSize / 1024.0f);
                    }

                    strBuilder.append(",扩展包大小").append(sizeText);
                }

                strBuilder.append(".移动网络下加载会产生额外流量,是否继续?");

                dialogFactory.showDialog(context, null, strBuilder.toString(), "继续下载", "取消", new DialogResult() {

                    @Override
                    public void ok() {

                        synchronized (holder) {
                            holder.result = true;
                            holder.answered = true;
                            holder.notifyAll();
                        }
                    }

                    @Override
                    public void cancel() {

                        synchronized (holder) {
                            holder.result = false;
                            holder.answered = true;
                            holder.notifyAll();
                        }

                    }

                });

            }
        });

        try {

            // Waits until ok or cancel has run, even if that happens before wait starts.
            // An interrupt returns false.
            synchronized (holder) {
                while (!holder.answered) {
                    holder.wait();
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return holder.result;

    }
}
