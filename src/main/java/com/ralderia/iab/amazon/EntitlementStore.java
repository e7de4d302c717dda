/*
 * Reads and writes rows of receipt id, user id and sku through a database helper. open must be
 * called before query, insert or remove, because they use the database it sets; close clears that
 * database again, so it must be reopened before further use.
 */
package com.ralderia.iab.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Keeps the entitlement receipts of each store user in the local entitlements table.
 */
class EntitlementStore {
    private final EntitlementDbHelper helper;
    private SQLiteDatabase database;

    EntitlementStore(Context context) {
        helper = new EntitlementDbHelper(context);
    }

    public void open() {
        database = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
        database = null;
    }

    /**
     * The receipt of the user for the sku, or null when the user has none.
     */
    public PurchaseManager.ReceiptRecord query(String userId, String sku) {
        // Matches on both user and sku; if several rows match, only the first is read.
        Cursor cursor = database.query("entitlements", new String[]{"receipt_id", "user_id", "sku"},
                "user_id = ? and sku = ?", new String[]{userId, sku}, null, null, null);
        try {
            if (!cursor.moveToFirst())
                return null;
            PurchaseManager.ReceiptRecord record = new PurchaseManager.ReceiptRecord();
            record.setReceiptId(cursor.getString(0));
            record.setUserId(cursor.getString(1));
            record.setSku(cursor.getString(2));
            return record;
        } finally {
            cursor.close();
        }
    }

    public void insert(String receiptId, String userId, String sku) {
        ContentValues values = new ContentValues();
        values.put("receipt_id", receiptId);
        values.put("user_id", userId);
        values.put("sku", sku);
        // insertOrThrow throws an SQLException instead of returning -1 when the row cannot be
        // inserted.
        database.insertOrThrow("entitlements", null, values);
    }

    public void remove(String userId, String sku) {
        database.delete("entitlements", "user_id = ? and sku = ?", new String[]{userId, sku});
    }
}
