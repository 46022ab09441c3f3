package com.teltario.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.preview.MicroMovieActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The legacy picker: albums of the media store, picked whole or photo by photo, up to the limit. */
@RunWith(RobolectricTestRunner.class)
public class MultiPickerActivityTest {

    /** The device's media store: one table of images, as the picker queries it. */
    public static class Media extends ContentProvider {
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT,"
                    + " bucket_id TEXT, orientation INTEGER, width INTEGER, height INTEGER, mime_type TEXT,"
                    + " datetaken INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("images", projection, selection, args, null, null, order);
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

    private static void photo(String path, String album, String bucket, long taken) {
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("bucket_display_name", album);
        v.put("bucket_id", bucket);
        v.put("orientation", 0);
        v.put("width", 40);
        v.put("height", 30);
        v.put("mime_type", "image/jpeg");
        v.put("datetaken", taken);
        Media.db.insert("images", null, v);
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        photo("/sdcard/Pictures/Trip/a.jpg", "Trip", "200", 2);
        photo("/sdcard/Pictures/Trip/b.jpg", "Trip", "200", 1);
        photo("/sdcard/Pictures/Pets/c.jpg", "Pets", "100", 3);
    }

    @After
    public void tearDown() {
        Media.db.close();
    }

    @Test
    public void aWholeAlbumIsPickedWithinTheLimitAndGoesToTheEditor() throws Exception {
        MultiPickerActivity activity = Robolectric.buildActivity(MultiPickerActivity.class,
                new Intent().putExtra("MaxLimit", 2)).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.main_gridview);
        for (int i = 0; i < 200 && grid.getAdapter() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Albums by name, each headed by a row of its own: Pets, c; Trip, a, b (newest first).
        assertEquals(Arrays.asList(null, "/sdcard/Pictures/Pets/c.jpg", null,
                "/sdcard/Pictures/Trip/a.jpg", "/sdcard/Pictures/Trip/b.jpg"), activity.mImagePath);

        grid.performItemClick(null, 2, 2);
        assertEquals(Arrays.asList("/sdcard/Pictures/Trip/a.jpg", "/sdcard/Pictures/Trip/b.jpg"), activity.mSelectPath);
        assertTrue(activity.getActionBar().getTitle().toString().endsWith("(2/2)"));

        // A third photo is over the limit.
        grid.performItemClick(null, 1, 1);
        assertEquals(2, activity.mSelectPath.size());
        assertEquals(activity.getString(R.string.over_limitation), ShadowToast.getTextOfLatestToast());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_ok));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MicroMovieActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Arrays.asList("/sdcard/Pictures/Trip/a.jpg", "/sdcard/Pictures/Trip/b.jpg"),
                editor.getStringArrayListExtra("FilePath"));
        assertTrue(editor.getBooleanExtra("InActivity", false));
        assertTrue(activity.isFinishing());
    }
}
