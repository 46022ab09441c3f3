/*
 * Wraps the downloaded-content SQLite table for DownloadedContentProvider. It holds the table
 * name, its content URI and the full column list, and passes each query, insert, delete and update
 * straight to the shared database handed to its constructor.
 */
package com.teltario.microfilm.contentmanager.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class DownloadedContentTable implements BaseColumns {

    public static final String TABLE_NAME = "downloaded_content_table";

    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.microfilm.contentmanager.provider/"
            + TABLE_NAME);

    /**
     * Lists every column created by DatabaseHelper.onCreate, in the same order, where _ID is the
     * "_id" key. A new column must be added here, in onCreate and in an upgrade step.
     */
    public static final String[] PROJECTION = {
            _ID,
            "id",
            "version",
            "name",
            "default_name",
            "content_extract__path",
            "content_path",
            "thumbnail_path",
            "preview_path",
            "category",
            "type",
            "sub_type",
            "publish_date",
            "expired_duration",
            "available_date",
            "download_date",
            "country",
            "ispurchase",
            "enable",
            "list_order",
            "size",
            "instagram",
            "incentive",
            "common1",
            "common2",
            "common3",
            "common4",
            "common5"
    };

    private final SQLiteDatabase mDb;

    public DownloadedContentTable(SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * groupBy and having are always null; a null projection returns all columns.
     */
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
