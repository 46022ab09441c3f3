/*
 * Checks that when a VideoShow's user clip does not exist on disk, resetScript reports it through
 * the listener's scriptFail with that clip's path and does not call scriptReady. OneClipShow
 * provides a show with that single user video and no template sources.
 */
package com.teltario.microfilm.script.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.teltario.microfilm.engine.MixRenderer;
import com.teltario.microfilm.engine.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Building a video show's textures for a player. */
@RunWith(RobolectricTestRunner.class)
public class VideoShowTest {

    @Test
    public void aUserVideoThatIsGoneFailsTheScriptWithItsPath() {
        OneClipShow show = new OneClipShow(RuntimeEnvironment.getApplication());
        // Slot 0 records a scriptReady call and slot 1 the path passed to scriptFail. The
        // anonymous listener writes into an array because it can only capture effectively final
        // locals.
        final String[] result = new String[2];
        show.setOnVideoScriptListener(new VideoShow.OnVideoScriptListener() {
            @Override
            public void scriptReady(VideoShow script, Player player) {
                result[0] = "ready";
            }

            @Override
            public void scriptFail(String path) {
                result[1] = path;
            }
        });
        ArrayList<VideoShow.UserVideoInfo> videos = new ArrayList<>();
        // No file is ever created at this path, so the clip is missing.
        videos.add(OneClipShow.clip("/sdcard/DCIM/gone.mp4", 0, 3000));
        Player player = new Player(new MixRenderer());
        show.setPlayer(player, videos);

        // The assertions follow right after this call, so the failure must be reported
        // synchronously within it.
        show.resetScript(player);

        assertEquals("/sdcard/DCIM/gone.mp4", result[1]);
        assertNull(result[0]);
    }
}
