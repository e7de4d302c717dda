/*
 * Keeps a persistent list of download tasks in one SQLite table, one row per task, with the URL
 * column unique. getInstance creates a single process-wide instance. Its constructor removes rows
 * whose expiry time has passed and, on newer platforms, closes the cached connection when the
 * system reports memory pressure. Public methods synchronize on the instance, fetch the connection
 * lazily through getDatabase, and quietly do nothing or return nothing when it cannot be opened.
 * DownloadTask is the row object: queryTasks builds it from a cursor and toContentValues turns it
 * back into column values.
 */
package com.sohu.android.plugin.download;

import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class DownloadTaskDatabase extends SQLiteOpenHelper {

	public static class DownloadTask {

		public DownloadTask() {
			// The default expiry is 30 days from now: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
			// The 30L keeps this product in long arithmetic.
			expireTime = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000;
		}

		/**
		 * Reads the Bundle under the same keys that name the table columns. md5, localPath, tag
		 * and createTime are not read and keep their defaults.
		 */
		public DownloadTask(Bundle args) {
			fileId = args.getLong(KEY_FILE_ID);
			url = args.getString(KEY_URL_HOST);
			realUrl = args.getString(KEY_URL_CLOUD);
			allowedNetwork = args.getInt(KEY_ALLOWED_NET);
			// The column stores showProgress as 1 or 0, not as a boolean.
			showProgress = args.getBoolean(KEY_SHOW_PROCESS) ? 1 : 0;
			expireTime = args.getLong(KEY_EXP_TIME);
			// A missing or zero expiry falls back to the same 30-day default as the no-argument
			// constructor.
			if (expireTime == 0) {
				expireTime = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000;// 默认30天后过期
			}
		}

		/**
		 * -1 means the task has no row yet. insertTask and replaceTask overwrite it with the row
		 * id SQLite returns, and insert returns -1 on failure, so a failed insert leaves it at -1.
		 */
		long taskId = -1L;

		public long fileId;

		public String url;
		public String realUrl;
		public String md5;
		public String localPath;

		public int allowedNetwork;
		public int showProgress;
		public long createTime;
		public long expireTime;

		public String tag;

		public boolean notified;

		/**
		 * Set when the user asked for this download (may use mobile data); not stored.
		 */
		public boolean selected;
	}

	private static DownloadTaskDatabase instance;

	/**
	 * Binds the singleton to the application context, so it keeps no reference to the caller's
	 * context.
	 */
	public static synchronized DownloadTaskDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadTaskDatabase(context.getApplicationContext());
		}
		return instance;
	}

	private static final String DB_NAME = "com.sohu.plugin.download.db";
	private static final String TB_DOWNLOAD_TASK = "TB_DOWNLOAD_TASK";

	private static final String KEY_ID = "ID";
	private static final String KEY_FILE_ID = "FILEID";
	private static final String KEY_URL_HOST = "URL";
	private static final String KEY_URL_CLOUD = "REAL_URL";
	private static final String KEY_MD5 = "MD5";
	private static final String KEY_LOCAL_URL = "LOCAL_PATH";
	private static final String KEY_ALLOWED_NET = "ALLOWED_NET";
	private static final String KEY_SHOW_PROCESS = "SHOW_PROCESS";
	private static final String KEY_CREATE_TIME = "CREATE_TIME";
	private static final String KEY_EXP_TIME = "EXP_TIME";
	private static final String KEY_TAG = "TAG";

	public DownloadTaskDatabase(Context context) {
		// Schema version 6. deleteExpiredTasks runs through getDatabase, so the database is opened
		// and onCreate or onUpgrade runs as soon as the helper is built.
		super(context, DB_NAME, null, 6);
		deleteExpiredTasks();

		// The callbacks close the connection at any trim level and on low memory. The next
		// operation reopens it lazily through getDatabase.
		if (Build.VERSION.SDK_INT > 14) {
			context = context.getApplicationContext();

			context.registerComponentCallbacks(new ComponentCallbacks2() {
				@Override
				public void onTrimMemory(int level) {
					closeDatabase();
				}

				@Override
				public void onLowMemory() {
					closeDatabase();
				}

				@Override
				public void onConfigurationChanged(Configuration newConfig) {
				}
			});
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Because URL is UNIQUE NOT NULL, insertTask fails for a null URL or an already stored
		// one. replaceTask instead removes the conflicting row and writes the new one.
		db.execSQL("CREATE TABLE IF NOT EXISTS TB_DOWNLOAD_TASK("
				+ KEY_ID + " INTEGER PRIMARY KEY,"
				+ KEY_FILE_ID + " LONG,"
				+ KEY_URL_HOST + " TEXT UNIQUE NOT NULL,"
				+ KEY_URL_CLOUD + " TEXT,"
				+ KEY_MD5 + " TEXT,"
				+ KEY_LOCAL_URL + " TEXT,"
				+ KEY_ALLOWED_NET + " INT,"
				+ KEY_SHOW_PROCESS + " INT,"
				+ KEY_EXP_TIME + " LONG,"
				+ KEY_CREATE_TIME + " LONG,"
				+ KEY_TAG + " TEXT"
				+ ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any database older than version 6 is dropped and recreated, so every stored task is lost
		// rather than migrated.
		if (oldVersion < 6) {
			db.execSQL("DROP TABLE IF EXISTS " + TB_DOWNLOAD_TASK);
			onCreate(db);
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TB_DOWNLOAD_TASK);
		onCreate(db);
	}

	/**
	 * A cached writable connection shared by all operations; closeDatabase resets it to null.
	 */
	private SQLiteDatabase db;

	/**
	 * Checks again inside the lock so that only one thread opens the connection. If opening fails,
	 * the error is printed and null is returned, which callers treat as "skip".
	 */
	private SQLiteDatabase getDatabase() {
		if (db == null) {
			synchronized (this) {
				if (db == null) {
					try {
						db = getWritableDatabase();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return db;
	}

	public void closeDatabase() {
		if (db != null) {
			synchronized (this) {
				if (db != null) {
					try {
						db.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Clearing the field after close makes the next getDatabase reopen instead of
					// returning a closed handle.
					db = null;
				}
			}
		}
	}

	/**
	 * Returns an empty list when no connection can be opened.
	 */
	private List<DownloadTask> queryTasks(String selection, String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return new ArrayList<DownloadTask>(0);
		}

		// The order of this projection fixes the cursor indexes 0 to 10 read below. A column added
		// here must be read at a matching index.
		Cursor cursor = db.query(TB_DOWNLOAD_TASK, new String[] {
				KEY_FILE_ID,
				KEY_URL_HOST,
				KEY_URL_CLOUD,
				KEY_MD5,
				KEY_LOCAL_URL,
				KEY_ALLOWED_NET,
				KEY_SHOW_PROCESS,
				KEY_EXP_TIME,
				KEY_CREATE_TIME,
				KEY_ID,
				KEY_TAG
		}, selection, selectionArgs, groupBy, having, orderBy);

		List<DownloadTask> tasks = new ArrayList<DownloadTask>(cursor.getCount());
		while (cursor.moveToNext()) {
			// A freshly built task gets a default expiry, but every field is then overwritten from
			// the row, so stored values win.
			DownloadTask task = new DownloadTask();
			task.fileId = cursor.getLong(0);
			task.url = cursor.getString(1);
			task.realUrl = cursor.getString(2);
			task.md5 = cursor.getString(3);
			task.localPath = cursor.getString(4);
			task.allowedNetwork = cursor.getInt(5);
			task.showProgress = cursor.getInt(6);
			task.expireTime = cursor.getLong(7);
			task.createTime = cursor.getLong(8);
			task.taskId = cursor.getLong(9);
			task.tag = cursor.getString(10);
			tasks.add(task);
		}
		cursor.close();

		return tasks;
	}

	public synchronized DownloadTask getTask(long id) {
		// Looks up by row ID and returns null when no row matches or the database is unavailable.
		List<DownloadTask> tasks = queryTasks(KEY_ID + "=?", new String[] { String.valueOf(id) }, null, null, null);
		if (tasks.size() > 0) {
			return tasks.get(0);
		}

		return null;
	}

	public synchronized List<DownloadTask> getAllTasks() {
		// Sorted by row ID ascending.
		return queryTasks(null, null, null, null, KEY_ID);
	}

	public synchronized void insertTask(DownloadTask task) {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return;
		}

		insertTask(db, task);
	}

	private ContentValues toContentValues(DownloadTask task) {
		ContentValues values = new ContentValues();
		{
			values.put(KEY_FILE_ID, task.fileId);
			values.put(KEY_URL_HOST, task.url);
			values.put(KEY_URL_CLOUD, task.realUrl);
			values.put(KEY_MD5, task.md5);
			values.put(KEY_LOCAL_URL, task.localPath);
			values.put(KEY_ALLOWED_NET, task.allowedNetwork);
			values.put(KEY_SHOW_PROCESS, task.showProgress);
			// A createTime of 0 is stored as the current time. The task object itself keeps 0
			// until it is read back.
			values.put(KEY_CREATE_TIME, task.createTime == 0 ? System.currentTimeMillis() : task.createTime);
			values.put(KEY_EXP_TIME, task.expireTime);
			values.put(KEY_TAG, task.tag);
			// An unstored task (-1) leaves ID out so SQLite assigns one. Any other id targets that
			// row, which replaceTask then overwrites.
			if (task.taskId != -1) {
				values.put(KEY_ID, task.taskId);
			}
		}
		return values;
	}

	private void insertTask(SQLiteDatabase db, DownloadTask task) {
		task.taskId = db.insert(TB_DOWNLOAD_TASK, null, toContentValues(task));
	}

	public synchronized void replaceTask(DownloadTask task) {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return;
		}

		// On a conflicting URL or ID, SQLite deletes the old row before inserting. When ID was
		// left out, the task therefore gets a new row id.
		task.taskId = db.replace(TB_DOWNLOAD_TASK, null, toContentValues(task));
	}

	public synchronized void deleteTask(DownloadTask task) {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return;
		}

		deleteTask(db, task);
	}

	private void deleteTask(SQLiteDatabase db, DownloadTask task) {
		// Deletes by row id only, so a task still at -1 matches nothing.
		db.delete(TB_DOWNLOAD_TASK, KEY_ID + "=?", new String[] { String.valueOf(task.taskId) });
	}

	public synchronized void deleteExpiredTasks() {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return;
		}

		try {
			// Removes rows whose expiry in ms is below the current time. For example, a task
			// stored with the 30-day default is purged by the first instance creation or call made
			// after those 30 days. Errors are ignored.
			db.delete(TB_DOWNLOAD_TASK, KEY_EXP_TIME + "<?", new String[] { String.valueOf(System.currentTimeMillis()) });
		} catch (Throwable e) {
			// ignore
		}
	}
}
