/*
 * Encodes a show of one user clip through Encoder with Robolectric's pass-through AVC encoder and
 * decoder, and checks the progress and callbacks both for a save that succeeds and for an output
 * path that can't be written. ShadowSurfaceInputCodec is declared here and is applied by @Config
 * both in this class and in EncodeAndMuxTest. The encoder helper registers the clip with the
 * shadow extractor, builds the script, show and player, and attaches a listener that collects
 * frame times into mProgress. callback records into mResult which SaveCallback method ran, so each
 * test reads mResult[0] once generateMovie returns.
 */
package com.teltario.microfilm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.teltario.microfilm.preview.VideoShowActivity;
import com.teltario.microfilm.preview.VideoShowSurfaceView;
import com.teltario.microfilm.script.VideoScript;
import com.teltario.microfilm.script.video.OneClipShow;
import com.teltario.microfilm.script.video.VideoShow;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Saving a video show. The codecs are Robolectric's pass-through ones; an encoder whose input is
 * its surface ends its stream when asked to, as a device's does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EncoderTest.ShadowSurfaceInputCodec.class)
public class EncoderTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Implements(MediaCodec.class)
    public static class ShadowSurfaceInputCodec extends ShadowMediaCodec {
        @RealObject
        private MediaCodec mCodec;

        @Implementation
        protected void signalEndOfInputStream() {
            int index = mCodec.dequeueInputBuffer(0);
            mCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    private VideoShowActivity mActivity;
    /**
     * Frame times reported by the listener, in ms, in the order they come.
     */
    private final List<Long> mProgress = new ArrayList<>();
    private final String[] mResult = new String[1];

    @Before
    public void setUp() {
        // The same config is registered as both AVC encoder and decoder, so decoding the clip and
        // encoding the movie each just copy bytes.
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(1024, 1024,
                (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        mActivity = Robolectric.buildActivity(VideoShowActivity.class).get();
    }

    /** An encoder over a show of one 2 s user clip, with the progress and result recorded. */
    private Encoder encoder(long clipMs) throws Exception {
        File clip = mFolder.newFile("clip.mp4");
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 160, 90);
        // KEY_DURATION is in microseconds, hence clipMs * 1000.
        format.setLong(MediaFormat.KEY_DURATION, clipMs * 1000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), format, new byte[64]);

        OneClipShow show = new OneClipShow(mActivity);
        VideoScript script = new VideoScript(mActivity);
        script.setVideoInfo(show);
        Player player = new Player(new MixRenderer());
        ArrayList<VideoShow.UserVideoInfo> videos = new ArrayList<>();
        // The clip is trimmed from 0 to clipMs, the whole file.
        videos.add(OneClipShow.clip(clip.getPath(), 0, clipMs));
        show.setPlayer(player, videos);

        // 160 x 90 matches the size of the registered track.
        Encoder encoder = new Encoder(160, 90, mActivity, new VideoShowSurfaceView(mActivity), script, player, null);
        encoder.setListener(mProgress::add);
        return encoder;
    }

    private VideoShowActivity.SaveCallback callback() {
        // SaveCallback is an inner class of VideoShowActivity, so it is created on the activity
        // instance.
        return mActivity.new SaveCallback() {
            @Override
            public void onSaveDone(String saveUri) {
                mResult[0] = "done " + saveUri;
            }

            @Override
            public void onException() {
                mResult[0] = "exception";
            }

            @Override
            public void onInterrupted() {
                mResult[0] = "interrupted";
            }
        };
    }

    @Test
    public void aShowIsEncodedFrameByFrameAndLeavesItsHiddenName() throws Exception {
        Encoder encoder = encoder(2000);
        File hidden = new File(mFolder.getRoot(), ".MiniMovie_OneClip_161216.mp4");

        // 2000 * 1000L is the 2 s length in microseconds.
        encoder.generateMovie(hidden.getPath(), 0, 2000 * 1000L, callback());

        File saved = new File(mFolder.getRoot(), "MiniMovie_OneClip_161216.mp4");
        assertEquals("done " + saved.getPath(), mResult[0]);
        assertTrue(saved.exists());
        assertFalse(hidden.exists());
        // every 33333 us below 2 s, reported in ms: 0, 33, 66, ... 1999
        assertEquals(61, mProgress.size());
        assertEquals(Long.valueOf(33), mProgress.get(1));
        assertEquals(Long.valueOf(1999), mProgress.get(60));
    }

    @Test
    public void aFileThatCannotBeWrittenEndsInTheExceptionPath() throws Exception {
        Encoder encoder = encoder(2000);
        // A plain file named Movies is made the parent of the output path, so nothing can be
        // created under it; the save ends in onException before the listener reports a single
        // frame.
        File notAFolder = mFolder.newFile("Movies");
        File hidden = new File(notAFolder, ".MiniMovie_OneClip_161216.mp4");

        encoder.generateMovie(hidden.getPath(), 0, 2000 * 1000L, callback());

        assertEquals("exception", mResult[0]);
        assertTrue(mProgress.isEmpty());
    }
}
