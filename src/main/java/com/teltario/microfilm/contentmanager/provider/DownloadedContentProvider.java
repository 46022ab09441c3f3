/*
 * Exposes two SQLite tables, downloaded content and incentive content, through one content
 * provider: a UriMatcher maps each table's URI path to a code, and query, insert, update and
 * delete switch on that code to hand the call to the matching table wrapper. Both wrappers share
 * the one writable database that onCreate opens through the nested DatabaseHelper, which also
 * builds and upgrades the schema. insert and update run under a single lock. An insert into the
 * downloaded table first queries for a row with the same five identifying values and skips the
 * write if one exists. insert is the only operation that sends change notifications.
 */
package com.teltario.microfilm.contentmanager.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class DownloadedContentProvider extends ContentProvider {

    /**
     * Guards insert and update, so insert's duplicate check and its write happen as one step with
     * respect to other inserts and updates; query and delete do not take it.
     */
    private final Object Lock = new Object();
    /**
     * -1 is the code match returns for an unregistered URI, which each switch below sends to its
     * default branch and turns into an IllegalArgumentException.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(-1);

    static {
        // The path equal to the table name gives code 10 for the downloaded table and code 20 for
        // the incentive table; these literals must agree with the case labels below and with the
        // authority in each table's CONTENT_URI.
        sURIMatcher.addURI("com.teltario.microfilm.contentmanager.provider",
                DownloadedContentTable.TABLE_NAME, 10);
        sURIMatcher.addURI("com.teltario.microfilm.contentmanager.provider",
                IncentiveContentTable.TABLE_NAME, 20);
    }

    private DownloadedContentTable mDownloadedContentTable;
    private IncentiveContentTable mIncentiveContentTable;
    private SQLiteDatabase mDatabase;
    private DatabaseHelper mDbHelper;

    /**
     * Opens the database once for the provider's lifetime; if opening throws, the error is only
     * logged, mDatabase stays null and both table fields stay null.
     */
    @Override public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());
        mDatabase = null;
        try {
            mDatabase = mDbHelper.getWritableDatabase();
        } catch (Exception e) {
            Log.d("DownloadedContentProvider", e.toString());
        }
        if (mDatabase != null) {
            mDownloadedContentTable = new DownloadedContentTable(mDatabase);
            mIncentiveContentTable = new IncentiveContentTable(mDatabase);
        }
        return false;
    }

    /**
     * Selection, arguments and sort order pass through unchanged to the matched table; the caller
     * owns the returned cursor and must close it.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        final int uriType = sURIMatcher.match(uri);
        Cursor cursor;
        switch (uriType) {
            case 10:
                cursor = mDownloadedContentTable.query(
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder);
                break;
            case 20:
                cursor = mIncentiveContentTable.query(
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return cursor;
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {

        Uri uriReturn;
        synchronized (Lock) {
            final int uriType = sURIMatcher.match(uri);
            long id;
            switch (uriType) {
                case 10:
                    // A duplicate is not treated as an error: the caller gets CONTENT_URI with -1
                    // appended, ending in downloaded_content_table/-1, and no change is notified.
                    if (isDuplicatedDownloadedData(values)) {
                        uriReturn = ContentUris.withAppendedId(DownloadedContentTable.CONTENT_URI, -1);
                    } else {
                        id = mDownloadedContentTable.insert(values);
                        uriReturn = ContentUris.withAppendedId(DownloadedContentTable.CONTENT_URI, id);
                        // SQLiteDatabase.insert reports failure by returning -1 rather than
                        // throwing, so -1 is turned into an SQLException here.
                        if (id != -1) {
                            getContext().getContentResolver().notifyChange(uri, null);
                        } else {
                            throw new SQLException("Failed to insert row into " + uri);
                        }
                    }
                    break;
                case 20:
                    // The incentive table has no duplicate check, so several rows with the same id
                    // can be stored.
                    id = mIncentiveContentTable.insert(values);
                    uriReturn = ContentUris.withAppendedId(IncentiveContentTable.CONTENT_URI, id);
                    if (uriReturn != null) {
                        getContext().getContentResolver().notifyChange(uri, null);
                    } else {
                        throw new SQLException("Failed to insert row into " + uri);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }
        return uriReturn;
    }

    /**
     * Builds an equality filter on id, version, default_name, type and sub_type from the values
     * about to be inserted, and returns true when the downloaded table already holds at least one
     * matching row. Other columns are ignored, so two rows that differ only in name count as
     * duplicates. It goes through this provider's query and runs inside insert's lock. Any
     * exception from the query is printed and counted as "no duplicate", which lets the insert go
     * ahead.
     */
    private boolean isDuplicatedDownloadedData(ContentValues values) {
        final String[] PROJECTION = {"id",
                "version",
                "default_name",
                "type",
                "sub_type"};
        String selection = "id = ? AND " +
                "version = ? AND " +
                "default_name = ? AND " +
                "type = ? AND " +
                "sub_type = ?";
        // Values are read as strings because the query binds string arguments against TEXT
        // columns; for example, a Long version of 2 becomes "2".
        String argContentId = values.getAsString("id");
        String argVersion = values.getAsString("version");
        String argDefaultName = values.getAsString("default_name");
        String argType = values.getAsString("type");
        String argSubType = values.getAsString("sub_type");

        String [] args = {argContentId, argVersion, argDefaultName, argType, argSubType};

        Cursor cursor = null;
        boolean isDuplicatedData = false;
        try {
            cursor = query(DownloadedContentTable.CONTENT_URI, PROJECTION, selection, args, null);
            if (cursor != null && cursor.getCount() != 0) {
                isDuplicatedData = true;
            }
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed whether or not counting threw, because this method is the
            // cursor's only owner.
            if(cursor != null) {
                cursor.close();
            }
        }
        return isDuplicatedData;
    }

    /**
     * Returns the number of rows removed; it takes no lock and sends no change notification.
     */
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int uriType = sURIMatcher.match(uri);
        int ret;
        switch (uriType) {
            case 10:
                ret = mDownloadedContentTable.delete(selection, selectionArgs);
                break;
            case 20:
                ret = mIncentiveContentTable.delete(selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return ret;
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // Returns the number of rows changed; it runs under the same lock as insert but sends no
        // change notification.
        synchronized (Lock) {
            final int uriType = sURIMatcher.match(uri);
            int ret;
            switch (uriType) {
                case 10:
                    ret = mDownloadedContentTable.update(values, selection, selectionArgs);
                    break;
                case 20:
                    ret = mIncentiveContentTable.update(values, selection, selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            return ret;
        }
    }

    /**
     * Creates the version-3 schema on a fresh install and migrates older database files in
     * onUpgrade. The column list in onCreate must stay in step with
     * DownloadedContentTable.PROJECTION and with the columns that upgradeDBV1 adds.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "downloaded_content.db";
        private static final int DATABASE_VERSION = 3;
        private static Context mContext;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override public void onCreate(SQLiteDatabase db) {
            // Every downloaded-content column except _id is TEXT, so values such as size and
            // list_order are stored and compared as strings.
            db.execSQL("CREATE TABLE " +
                    DownloadedContentTable.TABLE_NAME + "(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "id TEXT," +
                    "version TEXT," +
                    "name TEXT," +
                    "default_name TEXT," +
                    "content_extract__path TEXT," +
                    "content_path TEXT," +
                    "thumbnail_path TEXT," +
                    "preview_path TEXT," +
                    "category TEXT," +
                    "type TEXT," +
                    "sub_type TEXT," +
                    "publish_date TEXT," +
                    "expired_duration TEXT," +
                    "available_date TEXT," +
                    "download_date TEXT," +
                    "country TEXT," +
                    "ispurchase TEXT," +
                    "enable TEXT," +
                    "list_order TEXT," +
                    "size TEXT," +
                    "instagram TEXT," +
                    "incentive TEXT," +
                    "common1 TEXT," +
                    "common2 TEXT," +
                    "common3 TEXT," +
                    "common4 TEXT," +
                    "common5 TEXT);");

            db.execSQL("CREATE TABLE " +
                    IncentiveContentTable.TABLE_NAME + "(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "id TEXT," +
                    "invite BOOL," +
                    "auto_download BOOL);");
        }

        /**
         * Only a version-1 file gets structural changes: upgradeDBV1 adds the incentive table and
         * columns that onCreate already builds on a fresh install. A version-2 file gets none. Any
         * file older than 3 also gets the row fix below, so an upgrade from 1 to 3 runs
         * upgradeDBV1 first and then the row fix.
         */
        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            /*Upgrade database version*/
            if (newVersion > oldVersion) {
                Log.i("DownloadedContentProvider", "Upgrade content database, oldVersion:"
                        + oldVersion + ", newVersion:" + newVersion);
                switch (oldVersion) {
                    case 1:
                        upgradeDBV1(db);
                        break;
                    default:
                        break;
                }
            }
            //update version 3 for theme00024 publish_date
           if(oldVersion < 3) {
              // Sets publish_date and size for one fixed row. Because the selection also requires
              // the old publish_date, the update changes nothing when that row is absent or
              // already corrected.
              final ContentValues values = new ContentValues();
              values.put("publish_date", "2017/09/13");
              values.put("size", "2290.0");
              final String selection = "id = 'theme00024' AND publish_date = '2016/05/01'";
              db.update(DownloadedContentTable.TABLE_NAME, values, selection, null);
            }
        }

        /**
         * Brings a version-1 file up to the layout onCreate builds. Existing rows get incentive
         * "0", and the common columns get the four-letter string 'null' rather than SQL NULL,
         * whereas rows created after a fresh onCreate hold SQL NULL in those columns.
         */
        private void upgradeDBV1(SQLiteDatabase db) {
            /*Create incentive content table*/
            db.execSQL("CREATE TABLE " +
                    IncentiveContentTable.TABLE_NAME + "(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "id TEXT," +
                    "invite BOOL," +
                    "auto_download BOOL);");

            /*Add incentive field*/
            db.execSQL("ALTER TABLE " + DownloadedContentTable.TABLE_NAME +
                    " ADD incentive TEXT DEFAULT 0");

            /*Add common 1~5 fields*/
            db.execSQL("ALTER TABLE " + DownloadedContentTable.TABLE_NAME +
                    " ADD common1 TEXT DEFAULT 'null'");
            db.execSQL("ALTER TABLE " + DownloadedContentTable.TABLE_NAME +
                    " ADD common2 TEXT DEFAULT 'null'");
            db.execSQL("ALTER TABLE " + DownloadedContentTable.TABLE_NAME +
                    " ADD common3 TEXT DEFAULT 'null'");
            db.execSQL("ALTER TABLE " + DownloadedContentTable.TABLE_NAME +
                    " ADD common4 TEXT DEFAULT 'null'");
            db.execSQL("ALTER TABLE " + DownloadedContentTable.TABLE_NAME +
                    " ADD common5 TEXT DEFAULT 'null'");
        }
    }
}
