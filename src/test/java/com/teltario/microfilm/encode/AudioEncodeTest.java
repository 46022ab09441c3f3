/*
 * Builds a real AudioEncode over a one-clip video script, with a music element registered in the
 * activity's MusicManager. It checks the gain curve that getGain returns and that the muxing call
 * returns on a thread whose interrupt flag is already set. Both helpers share one setup: the
 * script is tied to the show, the show to a player over a 50 s clip, and the music entry is put in
 * before setAudioSource is handed the activity and script.
 */
package com.teltario.microfilm.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.teltario.microfilm.engine.MixRenderer;
import com.teltario.microfilm.engine.Player;
import com.teltario.microfilm.preview.VideoShowActivity;
import com.teltario.microfilm.script.VideoScript;
import com.teltario.microfilm.script.video.OneClipShow;
import com.teltario.microfilm.script.video.VideoShow;
import com.teltario.microfilm.util.MusicManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;

/** How loud the music of a saved movie is at each moment, as the preview's fades make it. */
@RunWith(RobolectricTestRunner.class)
public class AudioEncodeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 50 s show with a 20 s clip of music, picked by the user or not. */
    private AudioEncode audio(boolean isUserMusic) {
        // The third test instead passes a temporary file that has a track registered with the
        // shadow extractor.
        return audio(isUserMusic, "/sdcard/Music/song.mp3");
    }

    private AudioEncode audio(boolean isUserMusic, String music) {
        // get() without create() hands back the activity with no lifecycle callbacks run, so the
        // fields it would fill are set by hand below.
        VideoShowActivity activity = Robolectric.buildActivity(VideoShowActivity.class).get();
        OneClipShow show = new OneClipShow(activity);
        VideoScript script = new VideoScript(activity);
        script.setVideoInfo(show);
        ArrayList<VideoShow.UserVideoInfo> videos = new ArrayList<>();
        // A clip from 0 to 50000 ms makes the 50 s show whose passes the gain tests walk through.
        videos.add(OneClipShow.clip("/sdcard/DCIM/clip.mp4", 0, 50000));
        show.setPlayer(new Player(new MixRenderer()), videos);
        activity.mMusicManager = new MusicManager(activity);
        // The music runs from 2000 to 22000 ms, a 20000 ms clip, which is the length each test
        // passes as getGain's second argument; isUserMusic chooses between the fading case and the
        // full-volume case.
        activity.mMusicManager.putMusicElement(script.getThemeId(), music, null, 2000, 22000,
                isUserMusic, false);
        AudioEncode audio = new AudioEncode();
        audio.setAudioSource(activity, 0, script);
        return audio;
    }

    @Test
    public void pickedMusicFadesInAndOutAtEveryPassAndAShortLastPassIsSilent() {
        AudioEncode audio = audio(true);
        // The passes run 0-20000, 20000-40000 and 40000-50000 ms: 2500 ms into the first pass
        // gives half gain, and 37500 is 2500 ms before the second pass ends.
        assertEquals(0f, audio.getGain(0, 20000), 0.001f);
        assertEquals(0.5f, audio.getGain(2500, 20000), 0.001f);
        assertEquals(1f, audio.getGain(10000, 20000), 0.001f);
        assertEquals(0.5f, audio.getGain(37500, 20000), 0.001f);   // the end of the second pass
        assertEquals(0f, audio.getGain(45000, 20000), 0.001f);     // 10 s left: too short for both fades
    }

    @Test
    public void otherMusicPlaysAtFullVolume() {
        // Without the user flag, neither the start nor the 10 s last pass is faded.
        AudioEncode audio = audio(false);
        assertEquals(1f, audio.getGain(0, 20000), 0.001f);
        assertEquals(1f, audio.getGain(45000, 20000), 0.001f);
    }

    @Test
    public void aCancelledSaveStopsEncodingTheSound() throws Exception {
        File song = tmp.newFile("song.mp3");
        // An MPEG audio track at 44100 Hz with two channels and 4096 bytes of samples, keyed by
        // the empty file's path, lets the extractor open the song.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getPath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2), new byte[4096]);
        AudioEncode audio = audio(true, song.getPath());
        MediaMuxer muxer = new MediaMuxer(tmp.newFile("movie.mp4").getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        // cancelling the save task interrupts its thread
        Thread save = new Thread(() -> {
            // Setting the flag before the call means setupAudioMuxer starts already interrupted;
            // the test passes only if it then returns or throws instead of running on.
            Thread.currentThread().interrupt();
            audio.setupAudioMuxer(null, muxer, -1, null);
        });
        // A daemon thread does not keep the test JVM alive if the call never returns.
        save.setDaemon(true);
        save.start();
        // Waits at most 20 s; a thread still running after that fails the assertion below.
        save.join(20000);
        assertFalse(save.isAlive());
    }
}
