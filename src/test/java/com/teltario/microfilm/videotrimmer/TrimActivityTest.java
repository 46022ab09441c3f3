/*
 * Drives TrimActivity through Robolectric with video files whose duration and size are registered
 * in ShadowMediaExtractor and ShadowMediaMetadataRetriever. Each test opens the trimmer with an
 * Intent carrying Trim_Video_Path and optional earlier choices, and waits for the clip to load. It
 * then presses the OK or cancel menu item and reads the result code and extras. The extras are
 * checked for type as well as value: the times come back as Float even when they went in as Long.
 */
package com.teltario.microfilm.videotrimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.teltario.microfilm.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/**
 * Trimming the video of a video show: the trimmer opens as the editor opens it and hands back the
 * range, the fit or fill choice and the sound, with the times as floats.
 */
@RunWith(RobolectricTestRunner.class)
public class TrimActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Path of the 640x480, 90-second clip registered in setUp, used by every test.
     */
    private String mVideo;

    @Before
    public void setUp() throws Exception {
        // a 4:3 clip of 90 s, longer than the minute a video show keeps
        mVideo = video("VID_0002.mp4", 640, 480);
    }

    /**
     * Creates an empty temp file and registers it under its path with both shadows. The extractor
     * gets one AVC track of the given size lasting 90000000 microseconds; the retriever gets a
     * METADATA_KEY_DURATION of 90000 milliseconds. Both describe the same 90 s. Unlike deleted.mp4
     * in the cancel test, this file exists on disk.
     */
    private String video(String name, int width, int height) throws Exception {
        File video = tmp.newFile(name);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setLong(MediaFormat.KEY_DURATION, 90000000L);
        // Registering under DataSource.toDataSource(path) lets a MediaExtractor opened on that
        // same path find the track; the 16 sample bytes are all zero.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), format, new byte[16]);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "90000");
        return video.getPath();
    }

    /**
     * Returns once the trimmer has removed Trim_Video_Path from its intent or an alert dialog has
     * appeared. It polls every 50 ms for at most 20000 ms, which is 400 rounds. On timeout it
     * returns silently and the later assertions fail instead.
     */
    private static TrimActivity open(Intent intent) {
        TrimActivity activity = Robolectric.buildActivity(TrimActivity.class, intent).setup().get();
        // the clip loads on the decoder's thread; then the trimmer takes the extras (and drops
        // them), or reports the file
        for (int t = 0; t < 20000 && activity.getIntent().hasExtra("Trim_Video_Path")
                && ShadowAlertDialog.getLatestAlertDialog() == null; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Wrapped as unchecked so that open needs no throws clause.
                throw new RuntimeException(e);
            }
            // Each round sleeps so the loading thread can progress, then idles the paused main
            // looper 50 ms so that whatever the thread posted back runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return activity;
    }

    /**
     * Only the path is set: with no other extras the trimmer uses its defaults, which the second
     * test checks.
     */
    private Intent trimmerOn(String path) {
        return new Intent(RuntimeEnvironment.getApplication(), TrimActivity.class)
                .putExtra("Trim_Video_Path", path);
    }

    /**
     * Presses OK through the options menu the activity created, asserts RESULT_OK and finishing,
     * and returns the result extras for the caller's checks.
     */
    private static Bundle ok(TrimActivity activity) {
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.trimmer_ok));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent().getExtras();
    }

    @Test
    public void theEditorsTrimComesBackWithTheTimesAsFloats() {
        // the editor opens the trimmer on its earlier choice: filled, muted, 1.5 s to 9.5 s
        Intent intent = trimmerOn(mVideo)
                .putExtra("Trim_Scale_Type", 1)
                .putExtra("Trim_Volume", 0f)
                .putExtra("Trim_Start_Time", 1500L)
                .putExtra("Trim_End_Time", 9500L);
        TrimActivity activity = open(intent);

        Bundle result = ok(activity);
        assertEquals(mVideo, result.getString("Trim_Video_Path"));
        // The literal 1 boxes to Integer, so the scale type must come back as an int extra.
        assertEquals(1, result.get("Trim_Scale_Type"));
        assertEquals(0f, result.get("Trim_Volume"));
        // assertEquals(Object, Object) compares boxed values, so 1500f passes only if the extra is
        // a Float rather than the Long that was put in.
        assertEquals(1500f, result.get("Trim_Start_Time"));
        assertEquals(9500f, result.get("Trim_End_Time"));
    }

    @Test
    public void aFreshClipKeepsItsFirstMinuteFittedWithSoundUntilTheButtonsChangeIt() throws Exception {
        TrimActivity activity = open(trimmerOn(mVideo));
        ImageView scale = activity.findViewById(R.id.Trim_Video_Switch_Scale_Btn);
        ImageView volume = activity.findViewById(R.id.Trim_Video_Volume_Btn);
        // each button shows what a tap does: fill, and sound off
        assertEquals(R.drawable.minimovie_videoshow_btn_fill, shadowOf(scale.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.minimovie_videoshow_btn_voice_p, shadowOf(volume.getDrawable()).getCreatedFromResId());

        scale.performClick();
        volume.performClick();
        assertEquals(R.drawable.minimovie_videoshow_btn_fit, shadowOf(scale.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.minimovie_videoshow_btn_voice_n, shadowOf(volume.getDrawable()).getCreatedFromResId());

        Bundle result = ok(activity);
        // With no times in the intent, the range defaults to the first 60000 ms of the 90 s clip.
        assertEquals(0f, result.get("Trim_Start_Time"));
        assertEquals(60000f, result.get("Trim_End_Time"));
        // Both taps changed the defaults: scale 1 after the fill tap and volume 0 after the
        // sound-off tap.
        assertEquals(1, result.get("Trim_Scale_Type"));
        assertEquals(0f, result.get("Trim_Volume"));

        // a 16:9 clip already fits the movie: no choice, it fills
        TrimActivity wide = open(trimmerOn(video("VID_0003.mp4", 1280, 720)));
        // For a 1280x720 clip the scale button is hidden, yet the result still reports scale 1.
        assertEquals(View.GONE, wide.findViewById(R.id.Trim_Video_Switch_Scale_Btn).getVisibility());
        assertEquals(1, ok(wide).get("Trim_Scale_Type"));
    }

    @Test
    public void cancelOrAMissingVideoReturnsNoTrim() {
        TrimActivity activity = open(trimmerOn(mVideo));
        // Cancel through the menu sets RESULT_CANCELED and finishes the activity.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.trimmer_cancel));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // a video that is gone is reported, and the only answer closes the trimmer
        TrimActivity gone = open(trimmerOn(new File(tmp.getRoot(), "deleted.mp4").getPath()));
        // For this path, open stopped polling because this dialog appeared, not because the extras
        // were consumed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gone.getString(R.string.error), shadowOf(dialog).getTitle().toString());
        assertEquals(gone.getString(R.string.preview_no_image), shadowOf(dialog).getMessage().toString());
        // The activity stays open until the dialog's positive button is pressed.
        assertFalse(gone.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets any main-looper work from the click run before the test checks that the activity
        // finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gone.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gone).getResultCode());
    }
}
