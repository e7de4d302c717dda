package com.ralderia.module.signature;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.ralderia.app.AppCore;
import com.ralderia.app.data.DatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the hand-drawn signatures in the app database: the table named by
 * SignatureKeys.getModeKey() holds one row per signature (its whole drawing as PNG, the bounds of
 * the strokes, pen colour and width, and the path of a digital signature file), the table named by
 * SignatureKeys.getRecordKey() holds the title of the signature used last.
 */
class SignatureDataUtil {
    private static final String COL_TITLE = "_sg_title";
    private static final String COL_BITMAP = "_sg_bitmap";
    private static final String COL_LEFT = "_sg_left";
    private static final String COL_TOP = "_sg_top";
    private static final String COL_RIGHT = "_sg_right";
    private static final String COL_BOTTOM = "_sg_bottom";
    private static final String COL_COLOR = "_sg_color";
    private static final String COL_DIAMETER = "_sg_diameter";
    private static final String COL_DSG_PATH = "_sg_dsgPath";

    private static DatabaseHelper getDatabase() {
        DatabaseHelper db = AppCore.getInstance().getDatabase();
        if (!db.tableExists(SignatureKeys.getModeKey())) {
            List<DatabaseHelper.DbColumn> columns = new ArrayList<DatabaseHelper.DbColumn>();
            columns.add(new DatabaseHelper.DbColumn(COL_TITLE, "VARCHAR"));
            columns.add(new DatabaseHelper.DbColumn(COL_BITMAP, "BLOB"));
            columns.add(new DatabaseHelper.DbColumn(COL_LEFT, "INTEGER"));
            columns.add(new DatabaseHelper.DbColumn(COL_TOP, "INTEGER"));
            columns.add(new DatabaseHelper.DbColumn(COL_RIGHT, "INTEGER"));
            columns.add(new DatabaseHelper.DbColumn(COL_BOTTOM, "INTEGER"));
            columns.add(new DatabaseHelper.DbColumn(COL_COLOR, "INTEGER"));
            columns.add(new DatabaseHelper.DbColumn(COL_DIAMETER, "FLOAT"));
            columns.add(new DatabaseHelper.DbColumn(COL_DSG_PATH, "VARCHAR"));
            db.createTable(SignatureKeys.getModeKey(), columns);
        }
        if (!db.tableExists(SignatureKeys.getRecordKey())) {
            List<DatabaseHelper.DbColumn> columns = new ArrayList<DatabaseHelper.DbColumn>();
            columns.add(new DatabaseHelper.DbColumn(COL_TITLE, "VARCHAR"));
            db.createTable(SignatureKeys.getRecordKey(), columns);
        }
        return db;
    }

    /**
     * Stores a signature under title, or under a new title made from the time when title is
     * empty or unknown, and returns the title used.
     */
    static String saveSignature(String title, Bitmap bitmap, Rect rect, int color, float diameter, String dsgPath) {
        DatabaseHelper db = getDatabase();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

        ContentValues values = new ContentValues();
        values.put(COL_BITMAP, out.toByteArray());
        values.put(COL_LEFT, rect.left);
        values.put(COL_TOP, rect.top);
        values.put(COL_RIGHT, rect.right);
        values.put(COL_BOTTOM, rect.bottom);
        values.put(COL_COLOR, color);
        values.put(COL_DIAMETER, diameter);
        values.put(COL_DSG_PATH, dsgPath);
        if (title != null && title.length() > 0 && db.hasRecord(SignatureKeys.getModeKey(), COL_TITLE, new String[]{title})) {
            db.update(SignatureKeys.getModeKey(), values, COL_TITLE, new String[]{title});
        } else {
            title = String.valueOf(System.currentTimeMillis());
            values.put(COL_TITLE, title);
            db.insert(SignatureKeys.getModeKey(), values);
        }
        return title;
    }

    /**
     * The titles of all signatures, newest first.
     */
    static List<String> getSignatureKeys() {
        List<String> titles = new ArrayList<String>();
        Cursor cursor = getDatabase().query(SignatureKeys.getModeKey(), new String[]{COL_TITLE}, null, null, null, null, "_id DESC");
        try {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return titles;
    }

    /**
     * The title of the signature used last, as a one-element list, or null when there is none.
     */
    static List<String> getRecentSignatures() {
        List<String> titles = null;
        Cursor cursor = getDatabase().query(SignatureKeys.getRecordKey(), new String[]{COL_TITLE}, null, null, null, null, "_id DESC");
        try {
            if (cursor.moveToNext()) {
                titles = new ArrayList<String>();
                titles.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return titles;
    }

    static void setRecentSignature(String title) {
        DatabaseHelper db = getDatabase();
        db.clearTable(SignatureKeys.getRecordKey());
        ContentValues values = new ContentValues();
        values.put(COL_TITLE, title);
        db.insert(SignatureKeys.getRecordKey(), values);
    }

    /**
     * Removes the signature stored under title in the given table; a signature that was the one
     * used last is no longer remembered as such.
     */
    static void deleteSignature(String tableName, String title) {
        DatabaseHelper db = getDatabase();
        db.delete(tableName, COL_TITLE, new String[]{title});
        db.delete(SignatureKeys.getRecordKey(), COL_TITLE, new String[]{title});
    }

    /**
     * The stored values of a signature under the keys "bitmap", "rect", "color", "diameter" and
     * "dsgPath"; empty when there is no such signature.
     */
    static HashMap<String, Object> getSignatureData(String title) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Cursor cursor = getDatabase().query(SignatureKeys.getModeKey(),
                new String[]{COL_BITMAP, COL_LEFT, COL_TOP, COL_RIGHT, COL_BOTTOM, COL_COLOR, COL_DIAMETER, COL_DSG_PATH},
                COL_TITLE + "=?", new String[]{title}, null, null, null);
        try {
            if (cursor.moveToNext()) {
                byte[] data = cursor.getBlob(0);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                map.put("bitmap", BitmapFactory.decodeByteArray(data, 0, data.length, options));
                map.put("rect", new Rect(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4)));
                map.put("color", cursor.getInt(5));
                map.put("diameter", cursor.getFloat(6));
                map.put("dsgPath", cursor.getString(7));
            }
        } finally {
            cursor.close();
        }
        return map;
    }

    /**
     * The strokes of a signature scaled to fit width by height, keeping their proportions; null
     * when there is no such signature.
     */
    static Bitmap getSignatureBitmap(String title, int width, int height) {
        HashMap<String, Object> map = getSignatureData(title);
        Bitmap bitmap = (Bitmap) map.get("bitmap");
        if (bitmap == null) {
            return null;
        }
        Bitmap strokes = cropSignature(bitmap, (Rect) map.get("rect"));
        float scale = Math.min((float) width / strokes.getWidth(), (float) height / strokes.getHeight());
        Bitmap thumbnail = Bitmap.createScaledBitmap(strokes, Math.max(1, (int) (strokes.getWidth() * scale)),
                Math.max(1, (int) (strokes.getHeight() * scale)), true);
        if (strokes != bitmap && strokes != thumbnail) {
            strokes.recycle();
        }
        if (bitmap != thumbnail) {
            bitmap.recycle();
        }
        return thumbnail;
    }

    /**
     * The part of a drawing inside rect (clipped to the drawing), or the whole drawing when rect
     * is empty.
     */
    static Bitmap cropSignature(Bitmap bitmap, Rect rect) {
        Rect bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (rect == null || rect.isEmpty() || !bounds.intersect(rect)) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, bounds.left, bounds.top, bounds.width(), bounds.height());
    }
}
