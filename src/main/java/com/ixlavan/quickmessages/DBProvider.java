/*
 * Keeps the quick messages in a one-table SQLite database and serves them through the content
 * provider calls. The helper is built in onCreate, but the database file is opened, and on first
 * use created and seeded with one default reply, only when a query, insert, delete or update first
 * needs it. Every data call works on the same table whatever uri it gets, so rows are picked only
 * by the selection and its arguments.
 */
package com.ixlavan.quickmessages;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the quick messages in an SQLite table with the columns _id and quick_message.
 */
public class DBProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.ixlavan.quickmessages.provider/quick_messages");
    private static final String TABLE = "quick_messages";
    SQLiteOpenHelper dbHelper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper runs the onCreate below only when the database file does not exist yet,
        // so the seed row is added once per install.
        dbHelper = new SQLiteOpenHelper(getContext(), "quick_messages.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, quick_message TEXT)");
                // A new install starts with the default reply, so the list is never empty.
                ContentValues values = new ContentValues();
                values.put("quick_message", "Busy right now, I will call you back");
                db.insert(TABLE, null, values);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // With no group, having or given sort order, the order of the rows is left to SQLite.
        return dbHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 when it fails, and that number is
        // appended to CONTENT_URI as is.
        return ContentUris.withAppendedId(CONTENT_URI, dbHelper.getWritableDatabase().insert(TABLE, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }
}
