package com.ralderia.app.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes single values in named private SharedPreferences files. The file is chosen on
 * every call by sharedPrefsName.
 */
public class PreferenceStore {
	/**
	 * These static fields are shared by all instances and overwritten on every call, so they only
	 * hold whatever file was used last.
	 */
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor editor;
	private Context context = null;

	public PreferenceStore(Context context) {
		this.context = context;
	}

	// //////////////// get value from SharedPreferences ////////////////
	/**
	 * get String value from App SharedPreferences
	 * 
	 * @param sharedPrefsName
	 *            ：name of the SharedPreferences
	 * @param key
	 *            ：the key of the SharedPreferences
	 * @param defValue
	 *            ：if it can't get the value then return the defValue
	 * @return String value from App SharedPreferences
	 */
	public String getString(String sharedPrefsName, String key, String defValue) {
		// MODE_PRIVATE keeps the file readable only by this app; asking for a name that has no
		// file yet creates it.
		prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		return prefs.getString(key, defValue);
	}

	/**
	 * get int value from App SharedPreferences
	 * 
	 * @param sharedPrefsName
	 *            ：name of the SharedPreferences
	 * @param key
	 *            ：the key of the SharedPreferences
	 * @param defValue
	 *            ：if it can't get the value then return the defValue
	 * @return int value from App SharedPreferences
	 */
	public int getInt(String sharedPrefsName, String key, int defValue) {
		prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		// getInt returns defValue only when the key is absent, and throws ClassCastException if
		// the key holds another type.
		return prefs.getInt(key, defValue);
	}

	/**
	 * get long value from App SharedPreferences
	 * 
	 * @param sharedPrefsName
	 *            ：name of the SharedPreferences
	 * @param key
	 *            ：the key of the SharedPreferences
	 * @param defValue
	 *            ：if it can't get the value then return the defValue
	 * @return long value from App SharedPreferences
	 */
	public long getLong(String sharedPrefsName, String key, long defValue) {
		prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		return prefs.getLong(key, defValue);
	}

	/**
	 * get boolean value from App SharedPreferences
	 * 
	 * @param sharedPrefsName
	 *            ：name of the SharedPreferences
	 * @param key
	 *            ：the key of the SharedPreferences
	 * @param defValue
	 *            ：if it can't get the value then return the defValue
	 * @return boolean value from App SharedPreferences
	 */
	public boolean getBoolean(String sharedPrefsName, String key, boolean defValue) {
		prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defValue);
	}

	/**
	 * get float value from App SharedPreferences
	 * 
	 * @param sharedPrefsName
	 *            ：name of the SharedPreferences
	 * @param key
	 *            ：the key of the SharedPreferences
	 * @param defValue
	 *            ：if it can't get the value then return the defValue
	 * @return float value from App SharedPreferences
	 */
	public float getFloat(String sharedPrefsName, String key, float defValue) {
		prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		return prefs.getFloat(key, defValue);
	}

	// //////////////// save data to SharedPreferences ////////////////
	/**
	 * save String data to App SharedPreferences
	 * 
	 * @param sharedPrefsName
	 *            ：name of the SharedPreferences
	 * @param key
	 *            ：the key of the SharedPreferences
	 * @param value
	 *            ：save it as the key's value
	 */
	public void putString(String sharedPrefsName, String key, String value) {
		prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putString(key, value);
		// commit writes to disk synchronously and blocks the caller until done; apply would return
		// before the write finishes.
		editor.commit();
	}

	/**
	 * save int data to App SharedPreferences
	 * 
	 * @param sharedPrefsName
	 *            ：name of the SharedPreferences
	 * @param key
	 *            ：the key of the SharedPreferences
	 * @param value
	 *            ：save it as the key's value
	 */
	public void putInt(String sharedPrefsName, String key, int value) {
		prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * save long data to App SharedPreferences
	 * 
	 * @param sharedPrefsName
	 *            ：name of the SharedPreferences
	 * @param key
	 *            ：the key of the SharedPreferences
	 * @param value
	 *            ：save it as the key's value
	 */
	public void putLong(String sharedPrefsName, String key, long value) {
		prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * save boolean data to App SharedPreferences
	 * 
	 * @param sharedPrefsName
	 *            ：name of the SharedPreferences
	 * @param key
	 *            ：the key of the SharedPreferences
	 * @param value
	 *            ：save it as the key's value
	 */
	public void putBoolean(String sharedPrefsName, String key, boolean value) {
		prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * save float data to App SharedPreferences
	 * 
	 * @param sharedPrefsName
	 *            ：name of the SharedPreferences
	 * @param key
	 *            ：the key of the SharedPreferences
	 * @param value
	 *            ：save it as the key's value
	 */
	public void putFloat(String sharedPrefsName, String key, float value) {
		prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putFloat(key, value);
		editor.commit();
	}


	/* The same reads and writes under the other names the modules use. */

	public String readString(String sharedPrefsName, String key, String defValue) { return getString(sharedPrefsName, key, defValue); }

	public String readPreference(String sharedPrefsName, String key, String defValue) { return getString(sharedPrefsName, key, defValue); }

	public String getStringSetting(String sharedPrefsName, String key, String defValue) { return getString(sharedPrefsName, key, defValue); }

	public String getSetting(String sharedPrefsName, String key, String defValue) { return getString(sharedPrefsName, key, defValue); }

	public String getValue(String sharedPrefsName, String key, String defValue) { return getString(sharedPrefsName, key, defValue); }

	public boolean getSetting(String sharedPrefsName, String key, boolean defValue) { return getBoolean(sharedPrefsName, key, defValue); }

	public boolean getBooleanState(String sharedPrefsName, String key, boolean defValue) { return getBoolean(sharedPrefsName, key, defValue); }

	public boolean readBoolean(String sharedPrefsName, String key, boolean defValue) { return getBoolean(sharedPrefsName, key, defValue); }

	public int getIntSetting(String sharedPrefsName, String key, int defValue) { return getInt(sharedPrefsName, key, defValue); }

	public long getLongPref(String sharedPrefsName, String key, long defValue) { return getLong(sharedPrefsName, key, defValue); }

	public void writeString(String sharedPrefsName, String key, String value) { putString(sharedPrefsName, key, value); }

	public void saveString(String sharedPrefsName, String key, String value) { putString(sharedPrefsName, key, value); }

	public void setString(String sharedPrefsName, String key, String value) { putString(sharedPrefsName, key, value); }

	public void setSetting(String sharedPrefsName, String key, String value) { putString(sharedPrefsName, key, value); }

	public void setValue(String sharedPrefsName, String key, String value) { putString(sharedPrefsName, key, value); }

	public void setSetting(String sharedPrefsName, String key, boolean value) { putBoolean(sharedPrefsName, key, value); }

	public void setBoolean(String sharedPrefsName, String key, boolean value) { putBoolean(sharedPrefsName, key, value); }

	public void putValue(String sharedPrefsName, String key, boolean value) { putBoolean(sharedPrefsName, key, value); }

	public void putValue(String sharedPrefsName, String key, int value) { putInt(sharedPrefsName, key, value); }

	public int getValue(String sharedPrefsName, String key, int defValue) { return getInt(sharedPrefsName, key, defValue); }

	public boolean getValue(String sharedPrefsName, String key, boolean defValue) { return getBoolean(sharedPrefsName, key, defValue); }

	public void setSetting(String sharedPrefsName, String key, int value) { putInt(sharedPrefsName, key, value); }

	public void setInt(String sharedPrefsName, String key, int value) { putInt(sharedPrefsName, key, value); }

	public void setIntSetting(String sharedPrefsName, String key, int value) { putInt(sharedPrefsName, key, value); }

	public void putLongPref(String sharedPrefsName, String key, long value) { putLong(sharedPrefsName, key, value); }

	public void setFloat(String sharedPrefsName, String key, float value) { putFloat(sharedPrefsName, key, value); }
}
