package com.teltario.microfilm.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The video ad without the ad SDK: the ad runs only on a device with a store that is no CTA build,
 * and even there the stand-in has no ad to play, so every caller takes its no-ad path.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

    private static Activity withStore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(store);
        return activity;
    }

    @Test
    public void withAStoreTheAdFlagIsKeptButNoAdCanPlay() {
        Activity activity = withStore();
        VideoAd.init(activity);
        VideoAd.saveFlag(activity, 2);

        assertEquals(2, VideoAd.loadFlag(activity));
        assertFalse(VideoAd.isAdCanPlay(activity));
        VideoAd.AdPlay(activity);
    }

    @Test
    public void withoutAStoreOrOnACtaBuildTheAdDoesNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoAd.saveFlag(activity, 2);
        assertEquals(0, VideoAd.loadFlag(activity));
        assertFalse(VideoAd.isAdCanPlay(activity));

        activity = withStore();
        ShadowSystemProperties.override("ro.asus.cta", "1");
        VideoAd.saveFlag(activity, 2);
        assertEquals(0, VideoAd.loadFlag(activity));
    }
}
