/*
 * Checks VideoAd's stored flag against the two conditions the ad needs: saveFlag keeps the value
 * only when a package named com.android.vending is installed and the CTA system property is not 1;
 * otherwise loadFlag reads 0.
 */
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

/** The video ad runs only on a device with a store that is no CTA build. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

    /**
     * An activity whose shadow package manager has the store package installed.
     */
    private static Activity withStore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(store);
        return activity;
    }

    @Test
    public void withoutAStoreOrOnACtaBuildTheAdDoesNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoAd.saveFlag(activity, 2);
        assertEquals(0, VideoAd.loadFlag(activity));
        // With no store, isAdCanPlay is false as well.
        assertFalse(VideoAd.isAdCanPlay(activity));

        activity = withStore();
        VideoAd.saveFlag(activity, 2);
        assertEquals(2, VideoAd.loadFlag(activity));
        // Setting the property on a device that has the store makes the same save read back 0.
        ShadowSystemProperties.override("ro.asus.cta", "1");
        VideoAd.saveFlag(activity, 2);
        assertEquals(0, VideoAd.loadFlag(activity));
    }
}
