/*
 * Stores string values in a private SharedPreferences file through one process-wide instance.
 * Reads go straight through getValue; writes go through an Editor that chains putValue calls and
 * ends with commit.
 */
package com.sohu.android.plugin.keyvalue;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's private key-value copy of KVManager's values.
 */
public class PreferenceStore {

    private static PreferenceStore instance;

    private final SharedPreferences prefs;

    private PreferenceStore(Context context) {
        prefs = context.getSharedPreferences("STeamerKeyValue", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton does not hold on to the
            // Activity or Service that first asked for it.
            instance = new PreferenceStore(context.getApplicationContext());
        }
        return instance;
    }

    public String getValue(String key) {
        // Null when the key has never been written.
        return prefs.getString(key, null);
    }

    public Editor edit() {
        return new Editor(prefs.edit());
    }

    public static final class Editor {

        private final SharedPreferences.Editor editor;

        private Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor putValue(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        public boolean commit() {
            // Writes synchronously and returns false when the write to disk failed.
            return editor.commit();
        }
    }
}
