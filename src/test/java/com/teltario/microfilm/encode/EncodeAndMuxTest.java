/*
 * Drives EncodeAndMux through a whole save of the Kids theme over three generated photos, and
 * checks how getOutputPath picks a free name. The save test fills the application's media list,
 * then generateMovie writes to a dot-prefixed path, reports frame times to the listener and ends
 * in one of the callbacks. The test expects the finished file under the same name without the dot.
 * Codecs are Robolectric pass-through ones, with EncoderTest's shadow ending the surface-input
 * stream.
 */
package com.teltario.microfilm.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.engine.EncoderTest;
import com.teltario.microfilm.media.MediaInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.preview.MicroMovieSurfaceView;
import com.teltario.microfilm.script.Theme.Kids;
import com.teltario.microfilm.util.FramesManage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Saving a theme, and the names of saved movies. The codecs are Robolectric's pass-through ones;
 * an encoder whose input is its surface ends its stream when asked to, as a device's does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EncoderTest.ShadowSurfaceInputCodec.class)
public class EncodeAndMuxTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void aThemeOverThreePhotosIsEncodedFrameByFrame() throws Exception {
        // Input and output buffers of 1024 bytes; the lambda copies each input buffer to the
        // output unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        MicroMovieActivity activity = Robolectric.buildActivity(MicroMovieActivity.class).get();
        // The activity is never created, so the frames manager it needs is set by hand.
        activity.mFramesManage = new FramesManage(activity);
        MicroFilmImpl app = (MicroFilmImpl) activity.getApplication();
        for (int i = 0; i < 3; i++) {
            File file = mFolder.newFile("photo" + i + ".png");
            ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", file);
            // Each photo is an 800 x 600 black PNG read with the application's edge limit; CountId
            // numbers the photos 0 to 2 in the order they are added.
            MediaInfo photo = new MediaInfo(app, file.getPath(), app.ImagemaxEdge, null);
            photo.CountId = i;
            app.getMediaInfo().add(photo);
        }
        Kids kids = new Kids(activity);
        kids.setIsEncode(true);
        // Output is 160 x 90.
        EncodeAndMux encoder = new EncodeAndMux(160, 90, activity, new MicroMovieSurfaceView(activity), kids, null);
        List<Long> progress = new ArrayList<>();
        encoder.setListener(progress::add);
        final String[] result = new String[1];
        File hidden = new File(mFolder.getRoot(), ".MiniMovie_Kids_161216.mp4");

        // Start 0 and length 3000 * 1000L, that is 3 s in microseconds.
        encoder.generateMovie(hidden.getPath(), 0, 3000 * 1000L, new EncodeAndMux.ISaveCallback() {
            @Override
            public void onSaveDone(String saveUri) {
                result[0] = "done " + saveUri;
            }

            @Override
            public void onException() {
                result[0] = "exception";
            }

            // Left empty, so a call here leaves result[0] unset and the first assertion fails.
            @Override
            public void onDDSSave() {
            }

            @Override
            public void onInterrupted() {
                result[0] = "interrupted";
            }
        });

        File saved = new File(mFolder.getRoot(), "MiniMovie_Kids_161216.mp4");
        assertEquals("done " + saved.getPath(), result[0]);
        assertTrue(saved.exists());
        assertFalse(hidden.exists());
        // Frames every 33333 us below 3 s give 91 reports: the last is 90 * 33333 = 2999970 us,
        // reported as 2999 ms.
        assertEquals(91, progress.size());
        assertEquals(Long.valueOf(2999), progress.get(90));
        // the first photo's slot was cropped for its frames
        assertTrue(app.mImageCache.get(1) != null);
    }

    @Test
    public void aTakenNameGetsTheFirstFreeNumber() throws Exception {
        String name = new File(mFolder.getRoot(), "MiniMovie_Kids_161216").getPath();
        // With no file of that name, the name comes back unchanged and without an extension.
        assertEquals(name, EncodeAndMux.getOutputPath(name));

        mFolder.newFile("MiniMovie_Kids_161216.mp4");
        assertEquals(name + "_1", EncodeAndMux.getOutputPath(name));

        // A hidden file with the _1 suffix also counts as taken, so the next free number is 2.
        mFolder.newFile(".MiniMovie_Kids_161216_1.mp4");
        assertEquals(name + "_2", EncodeAndMux.getOutputPath(name));
    }
}
