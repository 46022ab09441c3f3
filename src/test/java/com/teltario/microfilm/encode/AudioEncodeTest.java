package com.teltario.microfilm.encode;

import static org.junit.Assert.assertEquals;

import com.teltario.microfilm.engine.MixRenderer;
import com.teltario.microfilm.engine.Player;
import com.teltario.microfilm.preview.VideoShowActivity;
import com.teltario.microfilm.script.VideoScript;
import com.teltario.microfilm.script.video.OneClipShow;
import com.teltario.microfilm.script.video.VideoShow;
import com.teltario.microfilm.util.MusicManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** How loud the music of a saved movie is at each moment, as the preview's fades make it. */
@RunWith(RobolectricTestRunner.class)
public class AudioEncodeTest {

    /** A 50 s show with a 20 s clip of music, picked by the user or not. */
    private AudioEncode audio(boolean isUserMusic) {
        VideoShowActivity activity = Robolectric.buildActivity(VideoShowActivity.class).get();
        OneClipShow show = new OneClipShow(activity);
        VideoScript script = new VideoScript(activity);
        script.setVideoInfo(show);
        ArrayList<VideoShow.UserVideoInfo> videos = new ArrayList<>();
        videos.add(OneClipShow.clip("/sdcard/DCIM/clip.mp4", 0, 50000));
        show.setPlayer(new Player(new MixRenderer()), videos);
        activity.mMusicManager = new MusicManager(activity);
        activity.mMusicManager.putMusicElement(script.getThemeId(), "/sdcard/Music/song.mp3", null, 2000, 22000,
                isUserMusic, false);
        AudioEncode audio = new AudioEncode();
        audio.setAudioSource(activity, 0, script);
        return audio;
    }

    @Test
    public void pickedMusicFadesInAndOutAtEveryPassAndAShortLastPassIsSilent() {
        AudioEncode audio = audio(true);
        assertEquals(0f, audio.getGain(0, 20000), 0.001f);
        assertEquals(0.5f, audio.getGain(2500, 20000), 0.001f);
        assertEquals(1f, audio.getGain(10000, 20000), 0.001f);
        assertEquals(0.5f, audio.getGain(37500, 20000), 0.001f);   // the end of the second pass
        assertEquals(0f, audio.getGain(45000, 20000), 0.001f);     // 10 s left: too short for both fades
    }

    @Test
    public void otherMusicPlaysAtFullVolume() {
        AudioEncode audio = audio(false);
        assertEquals(1f, audio.getGain(0, 20000), 0.001f);
        assertEquals(1f, audio.getGain(45000, 20000), 0.001f);
    }
}
