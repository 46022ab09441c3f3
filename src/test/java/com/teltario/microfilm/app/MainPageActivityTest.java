/*
 * Fills the media-store fixture with two MP4 rows, one under Movies/MicroFilm and one elsewhere.
 * It checks that MainPageActivity's grid shows the add tile plus only the MicroFilm movie.
 * Clicking position 1 must start ACTION_VIEW on that movie's file URI with type video/mp4, and
 * position 0 must start MultiPickerActivity.
 */
package com.teltario.microfilm.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import com.teltario.microfilm.MediaStoreFixture;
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

    /**
     * Builds one media-store row whose title is the path's last segment, e.g.
     * "/sdcard/Movies/Other/clip.mp4" gives clip.mp4. Every row gets bucket MicroFilm and
     * datetaken 1, so only the path tells rows apart.
     */
    private static void video(String path, String mime) {
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("title", path.substring(path.lastIndexOf('/') + 1));
        v.put("mime_type", mime);
        v.put("bucket_display_name", "MicroFilm");
        v.put("datetaken", 1);
        MediaStoreFixture.add(v);
    }

    @Before
    public void setUp() {
        // The column list must cover every key video() puts, or the inserts below would not fit
        // the table.
        MediaStoreFixture.install("_data TEXT, title TEXT, mime_type TEXT, bucket_display_name TEXT, datetaken INTEGER");
        video("/sdcard/Movies/MicroFilm/Life_01.mp4", "video/mp4");
        // This row's bucket also says MicroFilm, yet the grid count of 2 expects it left out, so
        // the grid must select movies by path.
        video("/sdcard/Movies/Other/clip.mp4", "video/mp4");
    }

    @After
    public void tearDown() {
        // Closes the fixture installed in setUp so the next test starts from a fresh table.
        MediaStoreFixture.close();
    }

    @Test
    public void theAddTileOpensTheMultiPickerAndAMovieTileOpensTheMovie() {
        MainPageActivity activity = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.mainPage_gridview);
        // The add tile and the one movie of Movies/MicroFilm.
        assertEquals(2, grid.getAdapter().getCount());

        // Called with a null view; position 1 is the first movie after the add tile at position 0.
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
