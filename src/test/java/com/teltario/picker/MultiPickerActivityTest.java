/*
 * Checks the picker activity against a media table of three photos in two albums. The grid lists
 * each album after a header row, and clicking a header picks that album's photos up to the limit.
 * The OK item passes the picked photos to the editor, and a change notice on the images URI
 * reloads the grid. The tests poll because loading finishes off the test thread.
 */
package com.teltario.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.teltario.microfilm.MediaStoreFixture;
import com.teltario.microfilm.R;
import com.teltario.microfilm.preview.MicroMovieActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The legacy picker: albums of the media store, picked whole or photo by photo, up to the limit. */
@RunWith(RobolectricTestRunner.class)
public class MultiPickerActivityTest {

    /**
     * Column names match the table that setUp installs; bucket_id groups photos into an album and
     * datetaken orders them inside it, newest first.
     */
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
        // Installed again for every test, before any row is added, so each test starts from these
        // three rows: Pets comes before Trip, and a (taken 2) comes before b (taken 1).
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
        // Up to 200 rounds of 25 ms, about 5 s; idling the main looper delivers the load's result,
        // which sets the adapter.
        for (int i = 0; i < 200 && grid.getAdapter() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Albums by name, each headed by a row of its own: Pets, c; Trip, a, b (newest first).
        assertEquals(Arrays.asList(null, "/sdcard/Pictures/Pets/c.jpg", null,
                "/sdcard/Pictures/Trip/a.jpg", "/sdcard/Pictures/Trip/b.jpg"), activity.mImagePath);

        // Position 2 is Trip's header row (the second null in mImagePath), so both Trip photos are
        // picked at once: 2 of the limit of 2.
        grid.performItemClick(null, 2, 2);
        assertEquals(Arrays.asList("/sdcard/Pictures/Trip/a.jpg", "/sdcard/Pictures/Trip/b.jpg"), activity.mSelectPath);
        assertTrue(activity.getActionBar().getTitle().toString().endsWith("(2/2)"));

        // A third photo is over the limit.
        grid.performItemClick(null, 1, 1);
        // The click on position 1 (c) came with 2 of 2 already picked, so the selection stays as
        // it was and the over-limit toast is shown.
        assertEquals(2, activity.mSelectPath.size());
        assertEquals(activity.getString(R.string.over_limitation), ShadowToast.getTextOfLatestToast());

        // The OK item starts the editor with the paths in the order they were picked and finishes
        // the picker.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_ok));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MicroMovieActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Arrays.asList("/sdcard/Pictures/Trip/a.jpg", "/sdcard/Pictures/Trip/b.jpg"),
                editor.getStringArrayListExtra("FilePath"));
        assertTrue(editor.getBooleanExtra("InActivity", false));
        assertTrue(activity.isFinishing());
    }

    /** Waits for a load to hand the grid a new adapter. */
    private static void loaded(GridView grid, ListAdapter before) throws Exception {
        // Compares by identity, so a reload counts only once it sets a new adapter object; up to
        // 800 rounds of 25 ms, about 20 s.
        for (int i = 0; i < 800 && grid.getAdapter() == before; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(grid.getAdapter() != before);
    }

    @Test
    public void aPhotoTakenJustAfterAReloadIsListedAndTheLoadingEnds() throws Exception {
        MultiPickerActivity activity = Robolectric.buildActivity(MultiPickerActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.main_gridview);
        loaded(grid, null);
        // Moves the paused main looper's clock on by one second, running whatever the first load
        // posted with a delay before the change below is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A new photo reloads the grid after half a second.
        photo("/sdcard/Pictures/Trip/d.jpg", "Trip", "200", 4);
        activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // The reload is due half a second after the change, so the clock is moved that far before
        // waiting for the new adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        loaded(grid, grid.getAdapter());
        assertTrue(activity.mImagePath.contains("/sdcard/Pictures/Trip/d.jpg"));

        // Another one comes while that reload is finishing: it is listed too, and the loading ends.
        photo("/sdcard/Pictures/Trip/e.jpg", "Trip", "200", 5);
        activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // Both conditions matter: e may be listed while the progress dialog still shows, or the
        // dialog may close before the second change is loaded; each round moves the clock 100 ms,
        // up to 400 rounds.
        for (int i = 0; i < 400 && (loading() || !activity.mImagePath.contains("/sdcard/Pictures/Trip/e.jpg")); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(activity.mImagePath.contains("/sdcard/Pictures/Trip/e.jpg"));
        assertFalse(loading());
    }

    /**
     * True while any ProgressDialog that Robolectric recorded as shown is still showing; no
     * recorded dialog means nothing is loading.
     */
    private static boolean loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }
}
