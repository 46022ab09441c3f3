package com.teltario.microfilm.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.SparseIntArray;

import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.media.MediaInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.roi.ImageEditorInfo;
import com.teltario.microfilm.script.Theme.Kids;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The theme engine over three photos: the built-in Kids theme's timeline and the crop of a
 * photo for its order slot. GL draws nothing here; the engine's own logic runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessGLTest {
    private MicroMovieActivity mActivity;
    private MicroFilmImpl mApp;
    private ProcessGL mProcessGL;
    private Kids mKids;

    @Before
    public void setUp() throws Exception {
        mActivity = Robolectric.buildActivity(MicroMovieActivity.class).get();
        mApp = (MicroFilmImpl) mActivity.getApplication();
        int[][] sizes = { { 800, 600 }, { 600, 800 }, { 1600, 900 } };
        for (int i = 0; i < sizes.length; i++) {
            File file = new File(mApp.getCacheDir(), "photo" + i + ".png");
            ImageIO.write(new BufferedImage(sizes[i][0], sizes[i][1], BufferedImage.TYPE_INT_RGB), "png", file);
            MediaInfo photo = new MediaInfo(mApp, file.getPath(), mApp.ImagemaxEdge, null);
            photo.CountId = i;
            mApp.getMediaInfo().add(photo);
        }
        mKids = new Kids(mActivity);
        mProcessGL = new ProcessGL(mActivity);
        mProcessGL.setScript(mKids, null);
    }

    private int[] effectTypes(ArrayList<ElementInfo> elements) {
        int[] types = new int[elements.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = elements.get(i).effect.getEffectType();
        }
        return types;
    }

    private int[] orders(ArrayList<ElementInfo> elements) {
        int[] orders = new int[elements.size()];
        for (int i = 0; i < orders.length; i++) {
            orders[i] = elements.get(i).order;
        }
        return orders;
    }

    @Test
    public void kidsPlaysItsScriptOverTheThreePhotos() {
        // Title, two photos, the subtitle its show time puts after them, five photos, the
        // info string after the third, and the slogan.
        assertEquals(115030001L, mKids.getThemeId());
        assertEquals(11, mKids.geteffectsize());
        assertEquals(31900, mKids.getScriptTime());

        ArrayList<ElementInfo> elements = mProcessGL.getElementInfoByElapse(1000);
        assertArrayEquals(new int[] { 1 }, effectTypes(elements));

        // The first photo comes in while the title fades.
        elements = mProcessGL.getElementInfoByElapse(2700);
        assertArrayEquals(new int[] { 1, 2 }, effectTypes(elements));
        assertArrayEquals(new int[] { 0, 1 }, orders(elements));
        assertEquals(100, elements.get(1).timer.getElapse());

        elements = mProcessGL.getElementInfoByElapse(6500);
        assertArrayEquals(new int[] { 2, 2, 8 }, effectTypes(elements));
        assertArrayEquals(new int[] { 1, 2, 3 }, orders(elements));
        assertEquals(0, elements.get(0).InfoId);
        assertEquals(1, elements.get(1).InfoId);

        // The info string shows the date of the photo before it.
        elements = mProcessGL.getElementInfoByElapse(13000);
        assertArrayEquals(new int[] { 2, 1 }, effectTypes(elements));
        assertEquals(2, elements.get(0).InfoId);
        assertTrue(elements.get(1).effect.getIsInfoString());
        assertEquals(mApp.getMediaInfo().get(2).getDate(), elements.get(1).mDate);

        elements = mProcessGL.getElementInfoByElapse(30000);
        assertArrayEquals(new int[] { 4 }, effectTypes(elements));
        assertArrayEquals(new int[] { 10 }, orders(elements));

        // The seven photo slots take the three photos in turn.
        ArrayList<Integer> photos = new ArrayList<Integer>();
        for (ElementInfo element : mProcessGL.getElementInfo()) {
            if (element.effect.getEffectType() == 2) {
                photos.add(element.InfoId);
            }
        }
        assertEquals(Arrays.asList(0, 1, 2, 0, 1, 2, 0), photos);
    }

    @Test
    public void cropTaskPutsTheSlotsPhotoInTheCache() {
        ElementInfo slot = mProcessGL.getElementInfo().get(1);
        SparseIntArray mapping = new SparseIntArray();
        mapping.put(0, 1);
        ImageEditorInfo editor = new ImageEditorInfo(1, true, mapping,
                new ArrayList<String>(Arrays.asList(mApp.getMediaInfo().get(0).getPath())));

        // Untouched by the editor, the slot shows the photo as picked.
        mProcessGL.new CreateCropImageTask(1, slot, editor).run(null);
        assertSame(mApp.getMediaInfo().get(0).getImage(), mApp.mImageCache.get(1));

        // Cropped square in the editor, it gets a square of the longest edge.
        editor.mIsStateChanged.set(0, true);
        editor.mEffectRatioW.set(0, 1f);
        editor.mEffectRatioH.set(0, 1f);
        mProcessGL.new CreateCropImageTask(1, slot, editor).run(null);
        assertEquals(mApp.ImagemaxEdge, mApp.mImageCache.get(1).getWidth());
        assertEquals(mApp.ImagemaxEdge, mApp.mImageCache.get(1).getHeight());

        // A cancelled crop leaves the cache alone.
        mApp.mImageCache.clear();
        ProcessGL.CreateCropImageTask task = mProcessGL.new CreateCropImageTask(2, mProcessGL.getElementInfo().get(2), null);
        task.cancel();
        task.run(null);
        assertNull(mApp.mImageCache.get(2));
    }
}
