package com.teltario.microfilm.engine.texture;

import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import com.teltario.microfilm.engine.controller.TimeController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Which moment of the file a video texture shows at a script time. */
@RunWith(RobolectricTestRunner.class)
public class VideoTextureTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** A file the extractor knows as a 640 x 360 video of durationUs. */
    private String video(long durationUs) throws Exception {
        File file = mFolder.newFile("clip.mp4");
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, new byte[16]);
        return file.getPath();
    }

    @Test
    public void pauseNodesFreezeTheVideoAndTheEndHidesItUnlessKept() throws Exception {
        // plays from 1 s to 3 s of the script: the trimmed clip (0.5 s - 2.5 s of the file)
        List<TimeController.Node> nodes = new ArrayList<>(Arrays.asList(
                new TimeController.Node(0, false),
                new TimeController.Node(1000000, true),
                new TimeController.Node(3000000, false)));
        VideoTexture texture = new VideoTexture(RuntimeEnvironment.getApplication(), video(4000000), nodes, 1f, null);
        assertEquals(4000000, texture.getDuration());
        assertEquals(640, texture.getSourceWidth());
        texture.trim(500, 2500);

        assertEquals(500000, texture.getVideoTimeUs(0));      // before the start: the first frame
        assertEquals(1500000, texture.getVideoTimeUs(2000));  // a second into the clip
        assertEquals(-1, texture.getVideoTimeUs(3500));       // played out: no frame
        texture.setKeepEnd(true);
        assertEquals(2499999, texture.getVideoTimeUs(3500));  // the last moment stays
    }

    @Test
    public void aRepeatedClipStartsOverAtEveryPlayNode() throws Exception {
        VideoTexture texture = new VideoTexture(RuntimeEnvironment.getApplication(), video(3000000), null);
        texture.setRepeat(true);
        texture.trim(0, 0);
        texture.setTimeController(new TimeController.Builder(new ArrayList<>(Arrays.asList(
                new TimeController.Node(0, true),
                new TimeController.Node(3000000, false),
                new TimeController.Node(4000000, true)))).build());

        assertEquals(2000000, texture.getVideoTimeUs(2000));
        assertEquals(0, texture.getVideoTimeUs(3500));        // paused at the clip's end, which is its start
        assertEquals(1000000, texture.getVideoTimeUs(5000));  // the second pass
    }
}
