/*
 * Serves the MediaStore authority from an in-memory SQLite database, so screens that query the
 * media store see only rows the test added. install() registers the provider, whose onCreate opens
 * the database into sDb, then creates the media table. add() inserts rows and close() releases the
 * database. query ignores its Uri and always reads the one table; the write methods change
 * nothing.
 */
package com.teltario.microfilm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * The device's media store: one table with the columns a screen queries, answering every
 * query of the store.
 */
public class MediaStoreFixture extends ContentProvider {
    /**
     * Static so the static helpers can reach the database of the instance Robolectric creates;
     * each install replaces it.
     */
    private static SQLiteDatabase sDb;

    /** Registers the store with an empty table of the given column definitions. */
    public static void install(String columns) {
        // Registering the provider runs onCreate, so sDb exists before the table is created on the
        // next line.
        Robolectric.setupContentProvider(MediaStoreFixture.class, MediaStore.AUTHORITY);
        sDb.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, " + columns + ")");
    }

    public static void add(ContentValues values) {
        sDb.insert("media", null, values);
    }

    public static void close() {
        sDb.close();
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that is gone once closed.
        sDb = SQLiteDatabase.create(null);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return sDb.query("media", projection, selection, args, null, null, order);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
