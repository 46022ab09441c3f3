/*
 * Robolectric tests of PlayBackMusic against a shadow MediaPlayer. prepare registers a 10 000 ms
 * track, captures the player the music creates through a create listener, and sets the theme's
 * clip to 2000–6000 ms before prepareMusic, so every position and volume read comes from that one
 * player. The fade checks advance the main looper clock by hand and compare the 0–100 volume with
 * the player's 0–1 volume.
 */
package com.teltario.microfilm.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.teltario.microfilm.script.VideoScript;
import com.teltario.microfilm.util.MusicManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** The preview's music: which part of the track a movie time plays, and the fades. */
@RunWith(RobolectricTestRunner.class)
public class PlayBackMusicTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Holds the last MediaPlayer the shadow reports as created; filled by the create listener in
     * prepare and read for its position and left volume.
     */
    private final MediaPlayer[] mPlayer = new MediaPlayer[1];

    /** A 10 s track of the user's, of which 2 s - 6 s is the clip. */
    private PlayBackMusic prepare(VideoShowActivity activity) throws Exception {
        File song = mFolder.newFile("song.mp3");
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xFB, 0x10, 0x00});
        }
        // The shadow player takes the track's 10 000 ms length from this media info, keyed by the
        // file's path, not from the file's content.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer[0] = player);
        activity.mMusicManager = new MusicManager(activity);
        VideoScript script = new VideoScript(activity);
        // The clip's start and end, 2000 and 6000 ms, fix the looping length checked below: 6000 −
        // 2000 = 4000.
        activity.mMusicManager.putMusicElement(script.getThemeId(), song.getPath(), null, 2000, 6000, true, false);

        PlayBackMusic music = new PlayBackMusic();
        music.prepareMusic(activity, 0, null, script, activity);
        return music;
    }

    @Test
    public void theClipRepeatsOverTheMovieAndFades() throws Exception {
        VideoShowActivity activity = Robolectric.buildActivity(VideoShowActivity.class).get();
        PlayBackMusic music = prepare(activity);
        assertTrue(music.CheckPlayer());
        assertEquals(4000, music.getduration());

        music.seekTo(5000);            // the second pass, 1 s in
        ShadowLooper.idleMainLooper();
        // 5000 lies past one 4000 ms pass, so it is 5000 − 4000 = 1000 into the clip, and the clip
        // starts 2000 ms into the track: 2000 + 1000 = 3000.
        assertEquals(3000, mPlayer[0].getCurrentPosition());

        music.fadeOut(500, 100);       // 20 points every 100 ms
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // After 200 ms two steps have run from 100: 100 − 2 × 20 = 60, and the player gets that
        // scaled to 0.6.
        assertEquals(60, music.getCurrentVolume());
        assertEquals(0.6f, shadowOf(mPlayer[0]).getLeftVolume(), 0.001f);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(0, music.getCurrentVolume());

        music.fadeOut(500, 0);         // no start given, as in a movie's last pass: from full volume
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // One 100 ms step from 100 leaves 80.
        assertEquals(80, music.getCurrentVolume());

        music.fadeIn(1000, 50);        // from half way: 500 ms to full
        music.resetTimer();            // a pause stops the fade where it is
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // Left running, 600 ms would have passed the 500 ms to full; the volume stays at its
        // start, 50.
        assertEquals(50, music.getCurrentVolume());
    }

    @Test
    public void aThemeWithoutMusicPlaysNothing() {
        VideoShowActivity activity = Robolectric.buildActivity(VideoShowActivity.class).get();
        activity.mMusicManager = new MusicManager(activity);
        PlayBackMusic music = new PlayBackMusic();

        // No music element is put for the theme, so prepareMusic leaves no player.
        music.prepareMusic(activity, 0, null, new VideoScript(activity), activity);

        assertFalse(music.CheckPlayer());
        assertEquals(0, music.getduration());
        assertFalse(music.isPlaying());
    }
}
