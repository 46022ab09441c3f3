/*
 * Robolectric tests for MusicEditActivity, the screen that cuts a stretch out of a track. setUp
 * writes a one-minute WAV whose loudness rises second by second, registers its 60000 ms length
 * with the shadow metadata retriever and shadow media player, and seeds this theme's music history
 * in shared preferences. open() launches the editor with a 10000 to 40000 ms cut and idles the
 * main looper so the delayed load runs. Each test then drives the open screen through menu clicks,
 * marker drags, dialog buttons or a picker result, and reads the result code and extras the
 * activity set.
 */
package com.teltario.microfilm.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.soundfile.WavFiles;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * Cutting the background music: the editor is opened as the video-show editor opens it, on a
 * track the user had picked before, and returns the cut.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicEditActivityTest {
    /**
     * Theme id sent in the launch bundle and used as the prefix of every seeded preference key;
     * the result's themeid must equal it.
     */
    private static final long THEME_ID = 7;
    /**
     * Tolerance for returned cut times: 60000 / 300 = 200 ms, about one waveform pixel, since
     * start and end that come back from marker positions can be off by a pixel's rounding.
     */
    private static final int MSEC_PER_PIXEL = 60000 / 300; // the track fills about 300 px

    /**
     * Holds the generated WAV files; JUnit gives each test a fresh folder and deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Path of the minute-long WAV written in setUp, the file most tests open the editor on and
     * expect back as filename.
     */
    private String mMusic;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a minute of music, getting louder
        double[] levels = new double[60];
        // Sixty per-second levels rising from 0.1 by 0.8 / 60 per step: levels[0] = 0.1,
        // levels[30] = 0.5, levels[59] is about 0.887.
        for (int i = 0; i < levels.length; i++) {
            levels[i] = 0.1 + 0.8 * i / levels.length;
        }
        mMusic = WavFiles.write(tmp.newFile("Song.wav"), 8000, levels).getPath();
        // The shadow retriever reads no real file, so the 60000 ms duration is registered for this
        // path by hand; the untagged-track test depends on a second file getting no such entry.
        ShadowMediaMetadataRetriever.addMetadata(mMusic, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        // The shadow player needs media info for each data source it prepares: 60000 ms long with
        // a 0 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mMusic), new ShadowMediaPlayer.MediaInfo(60000, 0));

        // the screen's history for this theme already holds another track
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("music-shareprefs", Context.MODE_PRIVATE);
        // Keys are the theme id followed by the preference name, so this one is
        // 7music-shareprefs-initial.
        SharedPreferences.Editor editor = prefs.edit().putBoolean(THEME_ID + "music-shareprefs-initial", true);
        // Each history list is stored as two keys: suffix _0 holds "1" and suffix _1 the single
        // entry, e.g. 7music-shareprefs-spinnerlist_1 = Other; together they describe one earlier
        // track cut from 0 to 30000 ms.
        String[][] lists = {{"spinnerlist", "Other"}, {"filenamelist", "/sdcard/Music/Other.wav"},
                {"starttime", "0"}, {"endtime", "30000"}, {"totaltime", "00:30"}};
        for (String[] list : lists) {
            editor.putString(THEME_ID + "music-shareprefs-" + list[0] + "_0", "1")
                    .putString(THEME_ID + "music-shareprefs-" + list[0] + "_1", list[1]);
        }
        // commit writes synchronously, so the history is on disk before any test starts the
        // editor.
        editor.commit();
    }

    /**
     * Launches the editor with the extras the video-show editor sends: the given file, a pattern
     * path, a 10000 to 40000 ms cut, a user-chosen track with music id -1, the theme id and a
     * 70000 ms total. setup() runs the activity through create, start and resume.
     */
    private ActivityController<MusicEditActivity> open(String filename) {
        Bundle bundle = new Bundle();
        bundle.putString("filename", filename);
        bundle.putString("pattern", "/sdcard/pattern.txt");
        bundle.putInt("starttime", 10000);
        bundle.putInt("endtime", 40000);
        bundle.putBoolean("isuserselectmusic", true);
        bundle.putInt("musicid", -1);
        bundle.putLong("themeid", THEME_ID);
        bundle.putInt("totaltime", 70000);
        bundle.putInt("mode", 1001);
        Intent intent = new Intent(Intent.ACTION_EDIT);
        // The target is named by package and class, as an outside caller would address it.
        intent.setClassName("com.teltario.microfilm", MusicEditActivity.class.getName());
        intent.putExtras(bundle);
        ActivityController<MusicEditActivity> controller =
                Robolectric.buildActivity(MusicEditActivity.class, intent).setup();
        // the spinner picks the track, which loads after a short delay
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return controller;
    }

    @Test
    public void loadsTheWaveformAndReturnsTheCut() {
        MusicEditActivity activity = open(mMusic).get();

        // Marker labels print the cut in mm:ss: 10000 ms shows as 00:10 and 40000 ms as 00:40.
        WaveformView waveform = (WaveformView) activity.findViewById(R.id.waveform);
        assertTrue(waveform.isInitialized());
        assertEquals(View.VISIBLE, waveform.getVisibility());
        assertEquals("00:10", ((TextView) activity.findViewById(R.id.mark_start)).getText().toString());
        assertEquals("00:40", ((TextView) activity.findViewById(R.id.mark_end)).getText().toString());

        // OK is expected to set RESULT_OK with the cut in the extras and finish the activity, as
        // the assertions below check.
        shadowOf(activity).clickMenuItem(R.id.musicedit_ok);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bundle result = shadowOf(activity).getResultIntent().getExtras();
        assertEquals(mMusic, result.getString("filename"));
        // Compared within MSEC_PER_PIXEL (200 ms) because start and end pass through marker pixel
        // positions.
        assertEquals(10000, result.getInt("starttime"), MSEC_PER_PIXEL);
        assertEquals(40000, result.getInt("endtime"), MSEC_PER_PIXEL);
        assertEquals("/sdcard/pattern.txt", result.getString("pattern"));
        assertEquals(THEME_ID, result.getLong("themeid"));
        assertTrue(result.getBoolean("isuserselectmusic"));
        assertFalse(result.getBoolean("ispositionzero"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void draggingTheStartMarkerChangesTheCut() {
        MusicEditActivity activity = open(mMusic).get();
        WaveformView waveform = (WaveformView) activity.findViewById(R.id.waveform);
        // the marker is drawn half its width left of its pixel
        int startX = waveform.millisecsToPixels(10000) + activity.getResources()
                .getDrawable(R.drawable.asus_microfilm_music_edit01).getIntrinsicWidth() / 2;

        // A touch at startX grabs the start marker; moving by the pixel width of 5000 ms and
        // lifting moves the cut start from 10000 to about 15000 ms, while the end stays at 40000
        // ms.
        activity.waveformMultiTouchStart(startX);
        activity.waveformMultiTouchMove(startX + waveform.millisecsToPixels(5000));
        activity.waveformMultiTouchEnd();
        shadowOf(activity).clickMenuItem(R.id.musicedit_ok);

        Bundle result = shadowOf(activity).getResultIntent().getExtras();
        assertEquals(15000, result.getInt("starttime"), MSEC_PER_PIXEL);
        assertEquals(40000, result.getInt("endtime"), MSEC_PER_PIXEL);
    }

    @Test
    public void cancelReturnsTheValuesItWasOpenedWith() {
        MusicEditActivity activity = open(mMusic).get();

        // Cancel opens a confirmation dialog; its negative button is the one that ends with
        // RESULT_CANCELED here.
        shadowOf(activity).clickMenuItem(R.id.musicedit_cancel);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted, so the result is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        Bundle result = shadowOf(activity).getResultIntent().getExtras();
        assertEquals(mMusic, result.getString("filename"));
        // Compared exactly, with no pixel tolerance: it is the 10000 ms the editor was opened
        // with.
        assertEquals(10000, result.getInt("starttime"));
        assertEquals("/sdcard/pattern.txt", result.getString("pattern"));
        assertTrue(result.getBoolean("isuserselectmusic"));
    }

    @Test
    public void aPickedTrackWithoutALengthInItsTagsIsCutWhole() throws Exception {
        // The editor is opened on the tagged track first; the untagged one arrives as a later
        // pick.
        MusicEditActivity activity = open(mMusic).get();
        // 20 s of music whose tags give no length
        double[] levels = new double[20];
        Arrays.fill(levels, 0.5);
        String picked = WavFiles.write(tmp.newFile("Untagged.wav"), 8000, levels).getPath();
        // Only the media player learns this file's 20000 ms length; no duration metadata is
        // registered for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(picked), new ShadowMediaPlayer.MediaInfo(20000, 0));
        // Extras shaped like the music picker's result for a file track, with the keys
        // MusicSelectViewPagerActivityTest reads back.
        Bundle bundle = new Bundle();
        bundle.putBoolean("ispositionzero", false);
        bundle.putBoolean("isfile", true);
        bundle.putString("filename", picked);
        bundle.putString("title", "Untagged");

        // Delivers the pick with request code 3 and RESULT_OK; the 200 ms idle then covers the
        // delayed load of the new track.
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtras(bundle));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // With no length in its tags the whole 20 s becomes the cut: start 00:00, end 00:20.
        assertEquals("00:00", ((TextView) activity.findViewById(R.id.mark_start)).getText().toString());
        assertEquals("00:20", ((TextView) activity.findViewById(R.id.mark_end)).getText().toString());
    }

    @Test
    public void aMissingFileEndsWithResultFour() {
        // A path inside the temporary folder that is never created.
        String missing = new File(tmp.getRoot(), "Gone.wav").getPath();
        MusicEditActivity activity = open(missing).get();

        // The editor shows a dialog about the missing file; its positive button ends the activity
        // with result code 4 while keeping the pattern and selection flag in the extras.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, shadowOf(activity).getResultCode());
        Bundle result = shadowOf(activity).getResultIntent().getExtras();
        assertEquals("/sdcard/pattern.txt", result.getString("pattern"));
        assertTrue(result.getBoolean("isuserselectmusic"));
        assertTrue(activity.isFinishing());
    }
}
