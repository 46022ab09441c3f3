package com.teltario.microfilm.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.teltario.microfilm.R;
import com.teltario.picker.MultiPickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The old main page: an "add" tile, then the movies saved under Movies/MicroFilm. */
@RunWith(RobolectricTestRunner.class)
public class MainPageActivityTest {

    /** The device's media store: one table of videos. */
    public static class Media extends ContentProvider {
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT,"
                    + " bucket_display_name TEXT, datetaken INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("video", projection, selection, args, null, null, order);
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

    private static void video(String path, String mime) {
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("title", path.substring(path.lastIndexOf('/') + 1));
        v.put("mime_type", mime);
        v.put("bucket_display_name", "MicroFilm");
        v.put("datetaken", 1);
        Media.db.insert("video", null, v);
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        video("/sdcard/Movies/MicroFilm/Life_01.mp4", "video/mp4");
        video("/sdcard/Movies/Other/clip.mp4", "video/mp4");
    }

    @After
    public void tearDown() {
        Media.db.close();
    }

    @Test
    public void theAddTileOpensTheMultiPickerAndAMovieTileOpensTheMovie() {
        MainPageActivity activity = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.mainPage_gridview);
        // The add tile and the one movie of Movies/MicroFilm.
        assertEquals(2, grid.getAdapter().getCount());

        grid.performItemClick(null, 1, 1);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse("file:///sdcard/Movies/MicroFilm/Life_01.mp4"), viewer.getData());
        assertEquals("video/mp4", viewer.getType());

        grid.performItemClick(null, 0, 0);
        assertEquals(MultiPickerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
