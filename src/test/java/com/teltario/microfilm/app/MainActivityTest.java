/*
 * Exercises the creation tab of TabMainActivity against a local CdnServer serving files from
 * stubs/cdn. Each test builds the launcher visible and drains the main looper so posted work
 * settles. It then clicks entrances or banners and inspects the activities the launcher started.
 * startedPicker pulls from the launcher's started-activity queue and drops everything that is not
 * PickerActivity, so each call only sees intents started after the previous call emptied or passed
 * them. Setup also stores first-enter-minimovie as false in edit-shareprefs before any activity is
 * built.
 */
package com.teltario.microfilm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.mediapicker.PickerActivity;
import com.teltario.microfilm.R;
import com.teltario.microfilm.contentmanager.app.ContentCenterActivity;
import com.teltario.microfilm.tab.TabMainActivity;
import com.teltario.stubs.cdn.CdnServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

/** The creation tab of the launcher: its three kinds of movie open the picker, and its banners. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private CdnServer mCdn;
    private TabMainActivity mLauncher;

    @Before
    public void startTheStandInCdn() throws Exception {
        // The server must be running before its URLs are read into cv.cdn and cv.geo below.
        mCdn = CdnServer.start(new File("stubs/cdn"));
        System.setProperty("cv.cdn", mCdn.getCdnUrl());
        System.setProperty("cv.geo", mCdn.getGeoUrl());
        // commit() writes synchronously, so the flag is stored before creationTab builds the
        // launcher.
        RuntimeEnvironment.getApplication().getSharedPreferences("edit-shareprefs", Context.MODE_PRIVATE)
                .edit().putBoolean("first-enter-minimovie", false).commit();
    }

    @After
    public void stopTheStandInCdn() {
        // Stops the server started in setup, once per test.
        mCdn.stop();
    }

    private View creationTab() {
        // Kept in a field so startedPicker and the banner test can read the launcher's started
        // intents.
        mLauncher = Robolectric.buildActivity(TabMainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Child 0 of the pager is taken as the creation tab, which relies on the looper idle above
        // having let the pager add its first page.
        return ((ViewPager) mLauncher.findViewById(R.id.viewpager)).getChildAt(0);
    }

    private Intent startedPicker() {
        Intent started;
        // getNextStartedActivity removes each intent it returns, so skipped intents are gone for
        // good; null ends the loop once the queue is empty.
        while ((started = shadowOf(mLauncher).getNextStartedActivity()) != null) {
            // Intents with no component are skipped instead of being dereferenced.
            if (started.getComponent() != null && started.getComponent().getClassName().equals(PickerActivity.class.getName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void eachKindOfMovieOpensThePickerWithTheExtrasOfItsMode() {
        View tab = creationTab();
        MicroFilmImpl app = (MicroFilmImpl) mLauncher.getApplication();

        tab.findViewById(R.id.entrance_theme).performClick();
        Intent theme = startedPicker();
        // The default of -1 makes a missing extra fail instead of matching some real mode.
        assertEquals(1001, theme.getIntExtra("MiniMovieMode", -1));
        assertEquals("com.teltario.microfilm.preview.MicroMovieActivity", theme.getStringExtra("ActivityName"));
        assertEquals("com.teltario.microfilm", theme.getStringExtra("ClassName"));
        assertTrue(theme.getBooleanExtra("NextIntent", false));
        // The default of true makes the check fail if the extra is absent; the theme entrance must
        // send false.
        assertFalse(theme.getBooleanExtra("AllowMultiSelect", true));
        // The limit is compared with the application's own field, so the test follows whatever
        // value MicroFilmImpl holds.
        assertEquals(app.mPickPhotosNumber, theme.getIntExtra("MaxLimit", -1));

        tab.findViewById(R.id.entrance_slideshow).performClick();
        Intent slideshow = startedPicker();
        assertEquals(1002, slideshow.getIntExtra("MiniMovieMode", -1));
        assertTrue(slideshow.getBooleanExtra("AllowMultiSelect", false));

        tab.findViewById(R.id.entrance_videoshow).performClick();
        Intent videoShow = startedPicker();
        assertEquals(1003, videoShow.getIntExtra("MiniMovieMode", -1));
        assertEquals("com.teltario.microfilm.preview.VideoShowActivity", videoShow.getStringExtra("ActivityName"));
        assertTrue(videoShow.getBooleanExtra("Videoshow", false));
        assertEquals(app.mPickerPhotosNumberVideoshow, videoShow.getIntExtra("MaxLimit", -1));
    }

    @Test
    public void onACtaBuildAnEntryAsksFirstAndTheConsentOpensThePicker() {
        // Both overrides must be in place before creationTab builds the launcher, so the tab takes
        // its consent path from the start.
        ShadowSystemProperties.override("ro.build.asus.oem.region", "CN");
        ShadowSystemProperties.override("ro.asus.cta", "1");
        View tab = creationTab();

        tab.findViewById(R.id.entrance_slideshow).performClick();
        // Null here also drains every intent started so far, so the later call can only find
        // intents started after the consent.
        assertNull(startedPicker());
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // CTAChecker hands the consent to the tab as the local cta_enter_pickeractivity_intent.
        shadowOf(Looper.getMainLooper()).idle();

        // Found only after the looper idle above, since the consent reaches the tab through posted
        // work.
        Intent slideshow = startedPicker();
        assertNotNull(slideshow);
        assertEquals(1002, slideshow.getIntExtra("MiniMovieMode", -1));
    }

    @Test
    public void theFirstBannerOpensTheStoreAndTheDotsFollowTheBanners() {
        View tab = creationTab();
        ViewPager banners = (ViewPager) tab.findViewById(R.id.banner_viewpager);
        ViewGroup dots = (ViewGroup) ((ViewGroup) tab.findViewById(R.id.banner_tab_container)).getChildAt(0);
        // Five dots are expected, with the first selected before any scrolling.
        assertEquals(5, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isSelected());

        // The page on screen is found by geometry, as the child whose left edge equals the pager's
        // scroll offset, rather than by child index.
        for (int i = 0; i < banners.getChildCount(); i++) {
            View page = banners.getChildAt(i);
            if (page.getLeft() == banners.getScrollX()) {
                page.performClick();
            }
        }
        Intent store = shadowOf(mLauncher).getNextStartedActivity();
        // Skips started intents until one targets ContentCenterActivity; an empty queue leaves
        // store null and the assertion below fails.
        while (store != null && (store.getComponent() == null
                || !store.getComponent().getClassName().equals(ContentCenterActivity.class.getName()))) {
            store = shadowOf(mLauncher).getNextStartedActivity();
        }
        assertNotNull(store);

        banners.setCurrentItem(banners.getCurrentItem() + 1);
        // mCurrentBannerIndex is static on MainActivity, so it is read from the class rather than
        // from the launcher instance.
        assertEquals(1, MainActivity.mCurrentBannerIndex);
        assertTrue(dots.getChildAt(1).isSelected());
        assertFalse(dots.getChildAt(0).isSelected());
    }
}
