/*
 * Persists plugin update state in one private SharedPreferences file, under keys built from a
 * fixed prefix plus a package name. getInstance creates one shared instance and keeps it for the
 * life of the process. Reads go straight to the preferences. Writes go through an Editor that
 * batches put calls on one SharedPreferences.Editor and stores nothing until its apply() runs.
 * Dependency lists are kept as JSON array strings and parsed back into a list on read.
 */
package com.sohu.android.plugin.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.sohu.android.plugin.utils.DeviceUUIDUtils;
import com.sohu.android.plugin.utils.MD5Utils;

import java.util.Collection;
import java.util.LinkedList;

import org.json.JSONArray;

public final class PluginPreferences  {
    // plugin info.
    public static final String UPDATE_TIME = "UpdateTime";
    public static final String PLUGIN_UPGRADING_DEPENDS_PREFIX = "UpgradingDepends_";
    public static final String DOWNLOAD_ID_PREFIX = "DownloadId_";
    public static final String PLUGIN_UPDATE_TIME_PREFIX = "UpdateTime_";
    /**
     * The key puts the package name and the version side by side with no separator, so package
     * "pkg" at version 12 is stored under the prefix followed by "pkg12".
     */
    public static final String PLUGIN_FAILED_COUNT_PREFIX = "Plugin_upgrade_failed_count_";

    // plugin steamer info
    public static final String PLUGIN_VERSION_PREFIX = "pluginVersion_";
    public static final String STEAMER_NEW_PLUGIN_MD5_PREFIX = "Steamer_newPluginMd5_";
    public static final String STEAMER_NEW_PLUGIN_FILE_PREFIX = "Steamer_newPluginFile_";

    public static final String STEAMER_ID = "Steamer_Id";
    public static final String STEAMER_IMEI = "Steamer_imei";
    public static final String STEAMER_IMSI = "Steamer_imsi";

    private SharedPreferences prefs;
    private Context context;

    /**
     * getInstance passes in the context returned by PluginHostHelper.getApplicationContext; that
     * context is kept for building the default steamer id.
     */
    private PluginPreferences(Context context) {
        prefs = context.getSharedPreferences("SHPluginPref", Context.MODE_PRIVATE);
        this.context = context;
    }

    private static PluginPreferences instance;
    /**
     * The instance is created on the first call only; later calls ignore their context argument.
     */
    public static PluginPreferences getInstance(Context context) {
        if (null == instance) {
            instance = new PluginPreferences(PluginHostHelper.getApplicationContext(context));
        }
        return instance;
    }

    public Editor edit() {
        return new Editor();
    }
    public long getUpdateTime() {
        return prefs.getLong(UPDATE_TIME, 0L);
    }
    public long getUpdateTimeOf(String key) {
        // A package that has never been stamped falls back to the global update time, which itself
        // defaults to 0.
        return prefs.getLong(PLUGIN_UPDATE_TIME_PREFIX + key, getUpdateTime());
    }
    /**
     * Returns a new list on each call. A missing key parses the default "[]" and gives an empty
     * list.
     */
    public Collection<String> getUpgradingDepends(String packageName) {
        String depends = prefs.getString(PLUGIN_UPGRADING_DEPENDS_PREFIX + packageName, "[]");
        Collection<String> list = new LinkedList<String>();
        try {
            JSONArray jsonArray = new JSONArray(depends);
            int count = jsonArray.length();
            for (int i = 0; i < count; ++i) {
                list.add(jsonArray.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A stored value that is not a valid JSON array is replaced with "[]" at once through
            // commit. Entries parsed before the failure are still returned.
            prefs.edit().putString(PLUGIN_UPGRADING_DEPENDS_PREFIX + packageName, "[]").commit();
        }
        return list;
    }

    public long getDownloadId(String packageName) {
        return prefs.getLong(DOWNLOAD_ID_PREFIX + packageName, 0L);
    }

    public int getPluginVersion(String packageName) {
        return prefs.getInt(PLUGIN_VERSION_PREFIX + packageName, 0);
    }

    public String getNewPluginMd5(String packageName) {
        return prefs.getString(STEAMER_NEW_PLUGIN_MD5_PREFIX+ packageName, null);
    }

    public String getNewPluginFile(String packageName) {
        return prefs.getString(STEAMER_NEW_PLUGIN_FILE_PREFIX + packageName, null);
    }

    public int getUpgradeFailedCount(String packageName, int version) {
        // Because the version is part of the key, each version keeps its own count, starting at 0.
        return prefs.getInt(PLUGIN_FAILED_COUNT_PREFIX + packageName + version, 0);
    }

    public String getSteamerId() {
        // With no stored id, the default is the MD5 hex digest of the two device ids joined
        // together. It is computed on every such call and is not saved here.
        return prefs.getString(STEAMER_ID, MD5Utils.hexdigest32(DeviceUUIDUtils.getGUDID(context) + DeviceUUIDUtils.getGUSID(context)));
    }

    public String getImei() {
        return prefs.getString(STEAMER_IMEI, "000000000000000");
    }

    public String getImsi() {
        return prefs.getString(STEAMER_IMSI, "00000000000000");
    }

    /**
     * Wraps one SharedPreferences.Editor so setters can be chained. Nothing is persisted until
     * apply() is called, and each edit() call returns a separate Editor.
     */
    public final class Editor {

        private SharedPreferences.Editor editor;
        private Editor() {
            editor = prefs.edit();
        }

        public Editor setUpdateTime(long time) {
            editor.putLong(UPDATE_TIME, time);
            return this;
        }
        public Editor setUpdateTimeOf(String packageName, long time) {
            editor.putLong(PLUGIN_UPDATE_TIME_PREFIX + packageName, time);
            return this;
        }
        public Editor setUpgradingDepends(String packageName, Collection<String> depends) {
            String dependStr;
            // A null collection is stored as an empty array. Otherwise the JSONArray built from
            // the collection is serialized.
            if (depends == null) {
                dependStr = "[]";
            } else {
                JSONArray array = new JSONArray(depends);
                dependStr = array.toString();
            }

            editor.putString(PLUGIN_UPGRADING_DEPENDS_PREFIX + packageName, dependStr);
            return this;
        }

        public Editor setPluginVersion(String packageName, int version) {
            editor.putInt(PLUGIN_VERSION_PREFIX + packageName, version);
            return this;
        }

        public Editor setDownloadId(String packageName, long downloadId) {
            editor.putLong(DOWNLOAD_ID_PREFIX + packageName, downloadId);
            return this;
        }

        public Editor setImei(String imei) {
            editor.putString(STEAMER_IMEI, imei);
            return this;
        }

        public Editor setImsi(String imsi) {
            editor.putString(STEAMER_IMSI, imsi);
            return this;
        }

        public Editor setNewPluginMd5(String packageName, String md5) {
            editor.putString(STEAMER_NEW_PLUGIN_MD5_PREFIX + packageName, md5);
            return this;
        }

        public Editor setNewPluginFile(String packageName, String newPluginFile) {
            editor.putString(STEAMER_NEW_PLUGIN_FILE_PREFIX + packageName, newPluginFile);
            return this;
        }

        public Editor incrementUpgradeFailedCount(String packageName, int version) {
            // Reads the count already saved, not any change pending in this Editor. Two calls
            // before apply() with a stored 2 both write 3.
            int failedCount = getUpgradeFailedCount(packageName, version);

            editor.putInt(PLUGIN_FAILED_COUNT_PREFIX + packageName + version, failedCount + 1);
            return this;
        }

        public void apply() {
            // apply() writes asynchronously on API 9 and later. Older releases lack it, so
            // commit() writes synchronously there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                editor.apply();
            } else {
                editor.commit();
            }
        }
    }

}
