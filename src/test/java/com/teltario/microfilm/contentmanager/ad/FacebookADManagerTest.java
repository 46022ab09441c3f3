/*
 * Checks that the ad manager returned for 4 ends its load in the listener's fail path when no ad
 * can be had, and never in the success path. The answer arrives asynchronously, so the test polls.
 * It runs up to 600 rounds of a 50 ms sleep plus a main-looper idle, about 30 seconds, and stops
 * as soon as the fail flag is set.
 */
package com.teltario.microfilm.contentmanager.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.ads.NativeAdsManager;
import com.teltario.microfilm.app.MicroFilmImpl;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A page's Facebook ads: the SDK's answer that no ad can be had reaches the page's listener. */
@RunWith(RobolectricTestRunner.class)
public class FacebookADManagerTest {

    @Test
    public void aLoadWithNoAdToBeHadEndsInTheListenersFailPath() throws Exception {
        // no Google Play services here: the SDK's advertising-id look-up can't bind
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Atomic flags carry the results from the callbacks to the polling loop and are final so
        // the anonymous listener can capture them.
        final AtomicBoolean failed = new AtomicBoolean();
        final AtomicBoolean loaded = new AtomicBoolean();
        MicroFilmImpl.getFacebookADManager(4).loadFacebookAD(new FacebookADManager.FacebookADListener() {
            @Override
            public void onADLoadedSuccess(NativeAdsManager ads) {
                loaded.set(true);
            }

            @Override
            public void onADLoadedFail() {
                failed.set(true);
            }
        });

        for (int i = 0; i < 600 && !failed.get(); i++) {
            Thread.sleep(50);
            // Idling runs tasks posted to the main looper, so callbacks posted there are delivered
            // between sleeps.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if all 600 rounds pass without the fail callback.
        assertTrue(failed.get());
        assertFalse(loaded.get());
    }
}
