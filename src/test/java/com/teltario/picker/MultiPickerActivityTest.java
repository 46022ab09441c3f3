package com.teltario.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.teltario.microfilm.MediaStoreFixture;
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
        MediaStoreFixture.add(v);
    }

    @Before
    public void setUp() {
        MediaStoreFixture.install("_data TEXT, bucket_display_name TEXT, bucket_id TEXT, orientation INTEGER,"
                + " width INTEGER, height INTEGER, mime_type TEXT, datetaken INTEGER");
        photo("/sdcard/Pictures/Trip/a.jpg", "Trip", "200", 2);
        photo("/sdcard/Pictures/Trip/b.jpg", "Trip", "200", 1);
        photo("/sdcard/Pictures/Pets/c.jpg", "Pets", "100", 3);
    }

    @After
    public void tearDown() {
        MediaStoreFixture.close();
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
