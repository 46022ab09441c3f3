/*
 * Exercises the downloaded-content provider through the application's ContentResolver. The tests
 * insert rows, query them back by id, check that a duplicate insert reports id -1, delete the rows
 * by id, and check that an unknown table path is refused. Each row is built by one helper that
 * varies only its id and version.
 */
package com.teltario.microfilm.contentmanager.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's record of downloaded items, through the provider that the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class DownloadedContentProviderTest {

    /**
     * Builds one row. Only id, version and the content path derived from the id differ between
     * calls; the names, type and sub type stay the same.
     */
    private static ContentValues item(String id, String version) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("version", version);
        v.put("name", "Romance");
        v.put("default_name", "Romance");
        v.put("type", "Theme");
        v.put("sub_type", "basic");
        v.put("content_path", "/sdcard/MicroFilm/Theme/" + id);
        return v;
    }

    @Test
    public void storesADownloadedItemAndReturnsItThroughItsUri() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        Uri row = resolver.insert(DownloadedContentTable.CONTENT_URI, item("1001", "3"));
        // A stored row comes back as a URI whose last segment is a positive row id.
        assertTrue(ContentUris.parseId(row) > 0);

        try (Cursor c = resolver.query(DownloadedContentTable.CONTENT_URI, DownloadedContentTable.PROJECTION,
                "id = ?", new String[]{"1001"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("/sdcard/MicroFilm/Theme/1001", c.getString(c.getColumnIndex("content_path")));
        }

        // the same id, version, names and types again: reported with id -1 and not stored twice
        Uri again = resolver.insert(DownloadedContentTable.CONTENT_URI, item("1001", "3"));
        // An exact duplicate is still answered with a URI, but its id is -1.
        assertEquals(-1, ContentUris.parseId(again));
        // a newer version of the item is a new row
        resolver.insert(DownloadedContentTable.CONTENT_URI, item("1001", "4"));
        try (Cursor c = resolver.query(DownloadedContentTable.CONTENT_URI, null, "id = ?", new String[]{"1001"}, null)) {
            assertEquals(2, c.getCount());
        }

        // delete returns the number of rows removed: the two versions of item 1001.
        assertEquals(2, resolver.delete(DownloadedContentTable.CONTENT_URI, "id = ?", new String[]{"1001"}));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAnUnknownTable() {
        // The authority is correct but the path "nothing" names no table, so the query is expected
        // to throw IllegalArgumentException.
        RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.teltario.microfilm.contentmanager.provider/nothing"), null, null, null, null);
    }
}
