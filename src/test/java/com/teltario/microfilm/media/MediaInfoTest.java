/*
 * Writes a 2000 x 1000 JPEG tagged with a 90° EXIF orientation and a date, then builds a MediaInfo
 * for it with an edge limit of 960. It checks the type, the rotation and the unset center read at
 * construction. It then checks the asynchronous bitmap load on a one-thread ThreadPool, including
 * the object the load reports and the decoded size, and finally setROI.
 */
package com.teltario.microfilm.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;

import com.teltario.microfilm.util.LoadControl;
import com.teltario.microfilm.util.ThreadPool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/** A picked photo is read from its file, decoded upright within the edge limit on a pool, and reported done. */
@RunWith(RobolectricTestRunner.class)
public class MediaInfoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aTurnedPhotoIsDecodedUprightWithinTheEdgeAndReported() throws Exception {
        File photo = folder.newFile("beach.jpg");
        ImageIO.write(new BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // saveAttributes writes the tags into the file, so the MediaInfo built below reads a 90°
        // rotation from it.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2016:07:01 10:20:30");
        exif.saveAttributes();

        MediaInfo info = new MediaInfo(RuntimeEnvironment.getApplication(), photo.getPath(), 960, null);
        assertEquals(MediaInfo.TYPE_IMAGE, info.getType());
        assertEquals(90, info.getRotate());
        // The center stays at -1, -1 until setROI gives one.
        assertArrayEquals(new float[]{-1, -1}, info.getCenterPos(), 0f);

        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<MediaInfo> reported = new AtomicReference<>();
        // The callback runs off the test thread; the latch and the AtomicReference carry the
        // reported object back, and await fails the test after 10 s.
        info.LoadBitmap(new ThreadPool(1, 1, "Event-Bitmap-pool"), new LoadControl() {
            @Override
            public void DoneLoadBitmap(MediaInfo mediaInfo) {
                reported.set(mediaInfo);
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertSame(info, reported.get());
        // Turned upright, the photo is 1000 x 2000; fitting its long edge to 960 scales it by 960
        // / 2000 = 0.48, so 1000 becomes 480.
        assertEquals(480, info.getImage().getWidth());
        assertEquals(960, info.getImage().getHeight());

        info.setROI(0.3f, 0.7f);
        assertArrayEquals(new float[]{0.3f, 0.7f}, info.getCenterPos(), 0f);
    }
}
