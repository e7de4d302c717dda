/*
 * Manages one SQLite database file through Android's SQLiteOpenHelper at schema version 8, with a
 * single cached writable connection that every instance method reaches through getDatabase.
 * onCreate makes no tables; createTable builds them on demand, and onUpgrade adds columns to known
 * tables when an older file is opened. The existence checks query the schema directly, and the row
 * helpers wrap SQLiteDatabase calls with column=? where clauses. Many public methods are other
 * names that call the same code.
 */
package com.ralderia.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralderia.app.common.HistoryManager;
import com.ralderia.app.util.LogUtil;
import com.ralderia.module.connectpdf.ConnectPdfConfig;
import com.ralderia.module.signature.SignatureKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Cached connection shared by all instance methods; null until openDatabase runs and again
	 * after closeDatabase.
	 */
	private SQLiteDatabase database;
	
	public DatabaseHelper(Context context)
	{
		// Version 8 is the schema version: opening a file stored with a lower version makes the
		// library call onUpgrade first.
		super(context, "Zaltero_Reader.db", null, 8);
	}

	/**
	 * Runs once for a brand-new file and creates nothing, so a fresh database starts without
	 * tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{

	}

	
	/**
	 * 表结构第一次创建后，如果要修改表，必须在这里进行修改；否则将无法成功
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

		// The version numbers are never read: every upgrade runs all checks, and each ALTER runs
		// only when its table exists and its column is missing, so any older file ends with the
		// same columns. For example, a cloudtask table with refreshtoken but no eTag gets only
		// eTag added. All changes commit together in one transaction.
		db.beginTransaction();
		
		// Tables that were never created are skipped, since columnExists queries the table and
		// would fail on a missing one.
		if (tableExists(db, "cloudserver"))
		{
			if (!columnExists(db, "cloudserver", "refreshtoken"))
			{
				// Rows already in the table get NULL in each added column.
				db.execSQL("ALTER TABLE cloudserver ADD COLUMN refreshtoken TEXT");
			}
			
			if(!columnExists(db, "cloudserver", "unique_id"))
			{
				db.execSQL("ALTER TABLE cloudserver ADD COLUMN unique_id TEXT");
			}
		}
		if (tableExists(db, "cloud_zaltero_net_server"))
		{
			if(!columnExists(db, "cloud_zaltero_net_server", "refreshtoken"))
			{
				db.execSQL("ALTER TABLE cloud_zaltero_net_server ADD COLUMN refreshtoken TEXT");
			}
			
			if(!columnExists(db, "cloud_zaltero_net_server", "unique_id"))
			{
				db.execSQL("ALTER TABLE cloud_zaltero_net_server ADD COLUMN unique_id TEXT");
			}
		}

		if (tableExists(db, "cloudtask"))
		{
			if (!columnExists(db, "cloudtask", "refreshtoken"))
			{
				db.execSQL("ALTER TABLE cloudtask ADD COLUMN refreshtoken TEXT");
			}
			
			if(!columnExists(db, "cloudtask", "unique_id"))
			{
				db.execSQL("ALTER TABLE cloudtask ADD COLUMN unique_id TEXT");
			}
			
			if(!columnExists(db, "cloudtask", "eTag"))
			{
				db.execSQL("ALTER TABLE cloudtask ADD COLUMN eTag TEXT");
			}
			
			if(!columnExists(db, "cloudtask", "isFinish"))
			{
				db.execSQL("ALTER TABLE cloudtask ADD COLUMN isFinish INTEGER");
			}
		}


		if (tableExists(db, "foxitnet_cloudtask"))
		{
			if (!columnExists(db, "foxitnet_cloudtask", "refreshtoken"))
			{
				db.execSQL("ALTER TABLE foxitnet_cloudtask ADD COLUMN refreshtoken TEXT");
			}

			if (!columnExists(db, "foxitnet_cloudtask", "unique_id"))
			{
				db.execSQL("ALTER TABLE foxitnet_cloudtask ADD COLUMN unique_id TEXT");
			}

			if (!columnExists(db, "foxitnet_cloudtask", "eTag"))
			{
				db.execSQL("ALTER TABLE foxitnet_cloudtask ADD COLUMN eTag TEXT");
			}

			if (!columnExists(db, "foxitnet_cloudtask", "isFinish"))
			{
				db.execSQL("ALTER TABLE foxitnet_cloudtask ADD COLUMN isFinish INTEGER");
			}
		}
		
		// From here the table and column names come from constants of other classes, so those
		// constants must match the names the tables were created with.
		if(tableExists(db, HistoryManager.TABLE_NAME))
		{
			if(!columnExists(db, HistoryManager.TABLE_NAME, "_screen_orientation"))
			{
				db.execSQL("ALTER TABLE " + HistoryManager.TABLE_NAME + " ADD COLUMN _screen_orientation INTEGER");
			}
		}
		
		// update Connect PDF table
		if(tableExists(db, ConnectPdfConfig.tableName))
		{
			if(!columnExists(db, ConnectPdfConfig.tableName, ConnectPdfConfig.everyTimeColumnName))
			{
				db.execSQL("ALTER TABLE " + ConnectPdfConfig.tableName + " ADD COLUMN " + ConnectPdfConfig.everyTimeColumnName + " INTEGER");
			}
		}


		if(tableExists(db, SignatureKeys.getModeKey())) {
			if(!columnExists(db, SignatureKeys.getModeKey(), "_sg_dsgPath")) {
				db.execSQL("ALTER TABLE " + SignatureKeys.getModeKey() + " ADD COLUMN _sg_dsgPath VARCHAR");
			}
		}

		// Marks success so endTransaction commits; without it endTransaction would roll back every
		// ALTER above.
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Counts sqlite_master rows of type table with the trimmed name, bound as a parameter, so "
	 * cloudtask " finds cloudtask. Returns false for a null database or name and, after logging,
	 * for any exception; the cursor is closed in every case.
	 */
	public synchronized boolean tableExists(SQLiteDatabase db, String tableName)
	{
		if (db == null)
		{
			return false;
		}
		
		if(tableName == null)
		{
			return false;
		}
		
		boolean isExists = false;
		
		Cursor cursor = null;
		try
		{
			String tableName1 = tableName.trim();
			String sql = "select count(*) as CNT from sqlite_master where type ='table' and name =?";
			cursor = db.rawQuery(sql, new String[] { tableName1 });
			
			if (cursor.moveToNext())
			{
				isExists = cursor.getInt(0) > 0;
			}
		}
		catch (Exception e)
		{
			LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		return isExists;
	}
	
	/**
	 * Reads the column names of a select * result; the cursor is never moved, so an empty table
	 * answers the same as a full one. The table must exist, since the query throws otherwise; a
	 * null database gives false.
	 */
	public synchronized boolean columnExists(SQLiteDatabase db, String tableName, String columnName)
	{
		if (db == null)
		{
			return false;
		}
		boolean isExists = false;
		
		Cursor cursor = db.rawQuery("select * from " + tableName, null);
		if (cursor.getColumnIndex(columnName) != -1)
		{
			isExists = true;
		}
		
		cursor.close();
		return isExists;
	}
	
	/* ------------------------------ the app's database ------------------------------ */

	/**
	 * A column of a table: its name and either its SQL type (createTable) or a value to match
	 * (the delete and remove calls).
	 */
	public static class DbColumn
	{
		private String name;
		private String value;

		public DbColumn()
		{
		}

		public DbColumn(String name, String value)
		{
			this.name = name;
			this.value = value;
		}

		public String getName()
		{
			return name;
		}

		public String getKey()
		{
			return getName();
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public String getValue()
		{
			return value;
		}

		public void setValue(String value)
		{
			this.value = value;
		}
	}

	/**
	 * Opens only when there is no handle or it was closed elsewhere, so repeated calls reuse one
	 * connection; the first open of an older file runs onUpgrade inside getWritableDatabase.
	 */
	public synchronized void openDatabase()
	{
		if (database == null || !database.isOpen())
			database = getWritableDatabase();
	}

	public void open()
	{
		openDatabase();
	}

	public void init()
	{
		openDatabase();
	}

	public synchronized boolean isDatabaseOpen()
	{
		return database != null && database.isOpen();
	}

	public boolean isOpen()
	{
		return isDatabaseOpen();
	}

	public boolean isInitialized()
	{
		return isDatabaseOpen();
	}

	/**
	 * Clears the field after closing so isDatabaseOpen turns false and the next getDatabase opens
	 * a new connection.
	 */
	public synchronized void closeDatabase()
	{
		if (database != null)
			database.close();
		database = null;
	}

	/**
	 * Every data method goes through here, so each call opens the database if needed; a handle a
	 * caller has closed is replaced on the next call.
	 */
	public synchronized SQLiteDatabase getDatabase()
	{
		openDatabase();
		return database;
	}

	public SQLiteDatabase getWritableDb()
	{
		return getDatabase();
	}

	/**
	 * Creates the table when it does not exist yet, with an _id key and one column per DbColumn
	 * (name and SQL type).
	 */
	public void createTable(String tableName, List<DbColumn> columns)
	{
		// For table notes with columns (title, TEXT) and (size, INTEGER) this builds CREATE TABLE
		// IF NOT EXISTS notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, size INTEGER).
		// An empty list gives a table with only _id, and an existing table is left as it is even
		// if its columns differ.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (DbColumn column : columns)
			sql.append(", ").append(column.getName()).append(' ').append(column.getValue());
		sql.append(')');
		getDatabase().execSQL(sql.toString());
	}

	public boolean tableExists(String tableName)
	{
		return tableExists(getDatabase(), tableName);
	}

	public boolean hasTable(String tableName)
	{
		return tableExists(tableName);
	}

	public boolean isTableExist(String tableName)
	{
		return tableExists(tableName);
	}

	public boolean hasColumn(String tableName, String columnName)
	{
		return columnExists(getDatabase(), tableName, columnName);
	}

	public boolean isColumnExist(String tableName, String columnName)
	{
		return hasColumn(tableName, columnName);
	}

	public void dropTable(String tableName)
	{
		getDatabase().execSQL("DROP TABLE IF EXISTS " + tableName);
	}

	public void clearTable(String tableName)
	{
		// A null where clause deletes every row but keeps the table, unlike dropTable.
		getDatabase().delete(tableName, null, null);
	}

	public void deleteAll(String tableName)
	{
		clearTable(tableName);
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy)
	{
		return getDatabase().query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	/** Whether a row has the given value(s) in the column. */
	public boolean hasRecord(String tableName, String columnName, String[] values)
	{
		// The where has one placeholder, so values should hold exactly one element; the cursor is
		// closed even if counting throws.
		Cursor cursor = getDatabase().query(tableName, null, columnName + "=?", values, null, null, null);
		try
		{
			return cursor.getCount() > 0;
		}
		finally
		{
			cursor.close();
		}
	}

	public long insert(String tableName, ContentValues values)
	{
		// Returns the new row id, or -1 when the insert fails.
		return getDatabase().insert(tableName, null, values);
	}

	/** Updates the rows whose column has the given value. */
	public int update(String tableName, ContentValues values, String columnName, String[] columnValues)
	{
		return getDatabase().update(tableName, values, columnName + "=?", columnValues);
	}

	/** Updates every row of the table. */
	public int update(String tableName, ContentValues values)
	{
		return getDatabase().update(tableName, values, null, null);
	}

	/** Deletes the rows whose column has the given value. */
	public int delete(String tableName, String columnName, String[] columnValues)
	{
		return getDatabase().delete(tableName, columnName + "=?", columnValues);
	}

	/** Deletes the rows that have every value given, column by column. */
	public int delete(String tableName, ContentValues values)
	{
		// Each entry becomes column=? joined by AND, in valueSet order: {name=a, size=3} gives
		// name=? AND size=? with args a and 3, each turned to text by String.valueOf. With no
		// entries the where is null and every row is deleted.
		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<String>();
		for (Map.Entry<String, Object> entry : values.valueSet())
		{
			if (where.length() > 0)
				where.append(" AND ");
			where.append(entry.getKey()).append("=?");
			args.add(String.valueOf(entry.getValue()));
		}
		return getDatabase().delete(tableName, where.length() > 0 ? where.toString() : null,
				args.toArray(new String[args.size()]));
	}

	public int deleteByValues(String tableName, ContentValues values)
	{
		return delete(tableName, values);
	}

	public int deleteRow(String tableName, ContentValues values)
	{
		return delete(tableName, values);
	}
}
