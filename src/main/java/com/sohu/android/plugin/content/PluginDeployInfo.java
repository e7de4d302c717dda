/*
 * Adds a total download size to plugin update info: its own fileSize plus each dependency's
 * fileSize, with null depends counted as none.
 */
package com.sohu.android.plugin.content;

import com.sohu.android.plugin.network.PluginHttpClient;

public class PluginDeployInfo extends PluginHttpClient.PluginUpdateInfo {

    public long getTotalSize() {
        long size = fileSize;

        if (null != depends) {
            for (PluginHttpClient.PluginUpdateInfo info : depends) {
                size += info.fileSize;
            }
        }

        return size;

    }
}
