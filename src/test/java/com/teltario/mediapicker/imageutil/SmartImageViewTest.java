/*
 * Loads an existing PNG and a missing path into two SmartImageViews and counts completion
 * callbacks in a shared AtomicInteger. It waits until both have reported. It then checks that the
 * found bitmap sits in WebImage's memory cache and is the one drawn, and that the missing path
 * shows the first drawable passed. A third view of the cached path must complete before
 * setImageUrl returns and draw the same bitmap.
 */
package com.teltario.mediapicker.imageutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;

import com.teltario.mediapicker.DetailActivityTest;
import com.teltario.mediapicker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thumbnails load off the UI thread into the shared memory cache; a failed load shows the
 * fallback image, and in both cases the caller hears that the load is over.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartImageViewTest {

    @Test
    public void loadsIntoTheMemoryCacheOrShowsTheFallbackAndReportsCompletion() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        String photo = DetailActivityTest.photo("cached.png", 30, 20).getAbsolutePath();
        // An AtomicInteger, because completions are counted from the loading thread as well as the
        // test thread.
        final AtomicInteger done = new AtomicInteger();
        SmartImageTask.OnCompleteListener count = done::incrementAndGet;

        SmartImageView found = new SmartImageView(activity);
        found.setImageUrl(photo, R.drawable.asus_gallery_photoicon_broken_cameraroll,
                R.drawable.abc_ab_solid_light_holo, count);
        SmartImageView missing = new SmartImageView(activity);
        missing.setImageUrl(photo + ".gone", R.drawable.asus_gallery_photoicon_broken_cameraroll,
                R.drawable.abc_ab_solid_light_holo, count);
        // Loading runs off the UI thread, so the test polls until both completions are counted.
        DetailActivityTest.waitUntil(() -> done.get() == 2);

        assertEquals(2, done.get());
        assertNotNull(WebImage.getBitmapInLRUCache(photo));
        assertSame(WebImage.getBitmapInLRUCache(photo), ((BitmapDrawable) found.getDrawable()).getBitmap());
        // The failed load shows the first of the two drawables given to setImageUrl.
        assertEquals(R.drawable.asus_gallery_photoicon_broken_cameraroll,
                shadowOf(missing.getDrawable()).getCreatedFromResId());

        // a second view of the same photo is served from memory at once
        SmartImageView again = new SmartImageView(activity);
        again.setImageUrl(photo, count);
        // The count reaches 3 without any wait, so a memory-cache hit completes inside setImageUrl
        // itself.
        assertEquals(3, done.get());
        assertSame(WebImage.getBitmapInLRUCache(photo), ((BitmapDrawable) again.getDrawable()).getBitmap());
        // The first load also stored the image in the external cache.
        assertTrue(WebImage.getBitmapInExternalCache(photo) != null);
    }
}
