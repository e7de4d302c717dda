/*
 * SQLite helper for entitlements.db at schema version 1, holding one row per receipt with its user
 * and SKU.
 */
package com.ralderia.iab.amazon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EntitlementDbHelper extends SQLiteOpenHelper {
    public EntitlementDbHelper(Context context) {
        super(context, "entitlements.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // receipt_id is the primary key, so inserting the same receipt twice violates the
        // constraint.
        sqLiteDatabase.execSQL("create table entitlements(" +
                "receipt_id text primary key not null, " +
                "user_id text not null, " +
                "sku text not null " +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
