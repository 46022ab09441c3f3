/*
 * Robolectric tests for the music picker the editor opens. open() fills a MediaStore fixture with
 * two tracks, launches the picker asking for 20000 ms of music, and pumps the main looper until
 * both the device list and the built-in list are loaded. pick() clicks a row on a page found by
 * its view tag, presses OK and returns the result extras, which the tests check for file, title
 * and the ispositionzero and isfile flags.
 */
package com.teltario.microfilm.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import com.teltario.microfilm.MediaStoreFixture;
import com.teltario.microfilm.R;
import com.teltario.microfilm.util.MusicManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Choosing the background music as the music editor asks for it. */
@RunWith(RobolectricTestRunner.class)
public class MusicSelectViewPagerActivityTest {

    /**
     * Adds one music row whose file path is built from the title, so "Jingle" becomes
     * /sdcard/Music/Jingle.mp3; the schema installed in open() has exactly these four columns.
     */
    private static void track(String title, int duration) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.TITLE, title);
        v.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/" + title + ".mp3");
        v.put(MediaStore.Audio.Media.DURATION, duration);
        v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        MediaStoreFixture.add(v);
    }

    private MusicSelectViewPagerActivity open() throws InterruptedException {
        // the device's music: two tracks
        MediaStoreFixture.install("title TEXT, _data TEXT, duration INTEGER, is_music INTEGER");
        track("Long Song", 180000);
        track("Jingle", 5000);
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setClassName("com.teltario.microfilm", MusicSelectViewPagerActivity.class.getName());
        // The length the editor needs; the 5000 ms Jingle is shorter, and the first test expects
        // only the longer track listed.
        intent.putExtra("totalduration", 20000);
        // The current track and that the user chose it; the None entry returns this path.
        intent.putExtra("key_music_path", "/sdcard/Music/Before.mp3");
        intent.putExtra("key_is_user_select", true);
        MusicSelectViewPagerActivity activity =
                Robolectric.buildActivity(MusicSelectViewPagerActivity.class, intent).setup().get();
        // both lists load on their own threads
        for (int i = 0; i < 200 && (activity.getLocalAdapterFromView() == null
                || activity.getLocalAdapterFromView().getCount() == 0
                || activity.mDefaultList.isEmpty()); i++) {
            // Up to 200 rounds of a 10 ms sleep and a looper idle, about 2 s, ending early once
            // the device adapter has rows and the default list is filled; after the limit the
            // assertions report what is missing.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static Bundle pick(MusicSelectViewPagerActivity activity, String pageTag, int position) {
        // The page is found inside the pager by its tag, then its list by id.
        ListView list = (ListView) activity.mPager.findViewWithTag(pageTag).findViewById(R.id.listview);
        // performItemClick needs a row view, built here by the adapter's getView; the position is
        // also passed as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // OK is pressed after the selection, and the assertion below confirms it returned
        // RESULT_OK.
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getExtras();
    }

    @Test
    public void listsTheDeviceMusicAndReturnsThePickedTrack() throws Exception {
        MusicSelectViewPagerActivity activity = open();

        // the jingle is shorter than the 20 s the editor needs
        assertEquals(1, activity.getLocalAdapterFromView().getCount());

        Bundle result = pick(activity, "MusicSelectView", 0);
        assertFalse(result.getBoolean("ispositionzero"));
        assertTrue(result.getBoolean("isfile"));
        assertEquals("/sdcard/Music/Long Song.mp3", result.getString("filename"));
        assertEquals("Long Song", result.getString("title"));
    }

    @Test
    public void theDefaultPageReturnsNoneOrABuiltInTrackById() throws Exception {
        // Row 0 of the default page is the None entry.
        Bundle none = pick(open(), "MusicSelectDefaultView", 0);
        assertTrue(none.getBoolean("ispositionzero"));
        // "None" keeps the current track, switched off
        assertEquals("/sdcard/Music/Before.mp3", none.getString("filename"));

        MusicSelectViewPagerActivity activity = open();
        // A new picker is opened for the second pick, on row 1, a built-in track.
        Bundle builtIn = pick(activity, "MusicSelectDefaultView", 1);
        assertFalse(builtIn.getBoolean("ispositionzero"));
        assertFalse(builtIn.getBoolean("isfile"));
        assertEquals(activity.mDefaultList.get(1).getName(), builtIn.getString("title"));
        // A built-in track comes back by id: filename holds a number that MusicManager maps to the
        // same title the list shows.
        assertEquals(MusicManager.getDefaultMusicTitle(Integer.valueOf(builtIn.getString("filename"))),
                builtIn.getString("title"));
    }
}
