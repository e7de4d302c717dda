package com.ralderia.app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralderia.app.common.HistoryManager;
import com.ralderia.app.util.LogUtil;
import com.ralderia.module.connectpdf.ConnectPdfConfig;
import com.ralderia.module.signature.SignatureKeys;

/**
 * Opens the app's SQLite file and patches older table layouts in place when the schema version
 * rises; onCreate creates nothing, so tables come from elsewhere.
 */
class DatabaseHelper extends SQLiteOpenHelper
{
	
	public DatabaseHelper(Context context)
	{
		// Raising the version number is what makes onUpgrade run on existing installs.
		super(context, "Zaltero_Reader.db", null, 8);
	}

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

		// All column additions run in one transaction, so they are committed together by the calls
		// at the end of this method.
		db.beginTransaction();
		
		// Each table is checked first because onCreate builds none, so any of them may be missing
		// on a given install.
		if (tableExists(db, "cloudserver"))
		{
			// Every column is guarded by an existence check, which keeps the upgrade repeatable
			// when it runs again from any old version.
			if (!columnExists(db, "cloudserver", "refreshtoken"))
			{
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


		// The signature table name comes from SignatureKeys.getModeKey(), so it is looked up at
		// run time rather than fixed here.
		if(tableExists(db, SignatureKeys.getModeKey())) {
			if(!columnExists(db, SignatureKeys.getModeKey(), "_sg_dsgPath")) {
				db.execSQL("ALTER TABLE " + SignatureKeys.getModeKey() + " ADD COLUMN _sg_dsgPath VARCHAR");
			}
		}

		// Without this call, endTransaction rolls back every ALTER above.
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Returns false for a null database or name, and also when the query throws, after logging the
	 * error.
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
			// Surrounding spaces are trimmed before the name is matched against sqlite_master.
			String tableName1 = tableName.trim();
			String sql = "select count(*) as CNT from sqlite_master where type ='table' and name =?";
			cursor = db.rawQuery(sql, new String[] { tableName1 });
			
			if (cursor.moveToNext())
			{
				// count(*) always yields one row; a value above zero means a table with this name
				// exists.
				isExists = cursor.getInt(0) > 0;
			}
		}
		catch (Exception e)
		{
			LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
		}
		
		return isExists;
	}
	
	/**
	 * Reads the column names from a query on the table rather than parsing the schema. The table
	 * is expected to exist, since the query throws otherwise.
	 */
	public synchronized boolean columnExists(SQLiteDatabase db, String tableName, String columnName)
	{
		if (db == null)
		{
			return false;
		}
		boolean isExists = false;
		
		// The name is joined into the SQL text rather than bound, because SQLite cannot bind table
		// names.
		Cursor cursor = db.rawQuery("select * from " + tableName, null);
		if (cursor.getColumnIndex(columnName) != -1)
		{
			isExists = true;
		}
		
		cursor.close();
		return isExists;
	}
	
}
