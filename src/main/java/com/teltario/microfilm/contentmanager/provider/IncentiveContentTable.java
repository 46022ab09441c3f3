/*
 * Applies the same pass-through wrapper as DownloadedContentTable to the incentive table of id,
 * invite and auto_download, with every operation running on the shared database given to its
 * constructor.
 */
package com.teltario.microfilm.contentmanager.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class IncentiveContentTable implements BaseColumns {

    public static final String TABLE_NAME = "incentive_content_table";
    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.microfilm.contentmanager.provider/"
            + TABLE_NAME);

    /**
     * invite and auto_download are declared BOOL, which SQLite gives numeric affinity, so a
     * Boolean put into ContentValues is stored as 1 or 0 and reads back as an integer.
     */
    public static final String[] PROJECTION = {
            _ID,
            "id",
            "invite",
            "auto_download"
    };

    private final SQLiteDatabase mDb;

    public IncentiveContentTable(SQLiteDatabase db) {
        mDb = db;
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = mDb.query(TABLE_NAME, projection, selection, selectionArgs, null, null,
                sortOrder);
        return cursor;
    }

    /**
     * Returns the new _id, or -1 when SQLiteDatabase reports an error.
     */
    public long insert(ContentValues values) {
        return mDb.insert(TABLE_NAME, null, values);
    }

    public int delete(String selection, String[] selectionArgs) {
        return mDb.delete(TABLE_NAME, selection, selectionArgs);
    }

    public int update(ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(TABLE_NAME, values, selection, selectionArgs);
    }
}
