/*
 * Drives TabMainActivity under Robolectric through its tab set and titles, the first-run tutorial,
 * the overflow menu, a launch from an instant-movie notification, a deep link, and the picking
 * launch. Each test starts a CdnServer from the stubs/cdn folder, points the cv.cdn and cv.geo
 * system properties at it before launching, and stops it afterwards. Most tests first clear the
 * first-enter flag so no tutorial opens. The helpers walk the shadow's queue of started activities
 * to find the one a test needs, skipping the others.
 */
package com.teltario.microfilm.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.PopupWindow;

import com.teltario.microfilm.R;
import com.teltario.microfilm.about.AboutActivity;
import com.teltario.microfilm.app.MainActivity;
import com.teltario.microfilm.app.TutorialActivity;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.tab.mywork.MyWorkFragment;
import com.teltario.miniservice.NotifyBroadcast;
import com.teltario.stubs.cdn.CdnServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

/** The launcher: its tabs, the first-run tutorial, the overflow menu and the ways it is started. */
@RunWith(RobolectricTestRunner.class)
public class TabMainActivityTest {

    private CdnServer mCdn;

    /** The tabs ask the content vendor for the region; it asks the stand-in CDN. */
    @Before
    public void startTheStandInCdn() throws Exception {
        // System properties are process-wide. They are set before any launch so that the tabs'
        // region lookup reaches this server.
        mCdn = CdnServer.start(new File("stubs/cdn"));
        System.setProperty("cv.cdn", mCdn.getCdnUrl());
        System.setProperty("cv.geo", mCdn.getGeoUrl());
    }

    @After
    public void stopTheStandInCdn() {
        mCdn.stop();
    }

    /**
     * Writing false to first-enter-minimovie makes the launcher treat the tutorial as already
     * seen. commit() writes synchronously, so the value holds before the next launch.
     */
    static void skipTutorial() {
        RuntimeEnvironment.getApplication().getSharedPreferences("edit-shareprefs", Context.MODE_PRIVATE)
                .edit().putBoolean("first-enter-minimovie", false).commit();
    }

    /** The first activity started for a result with that class, skipping others (the permission requests). */
    static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> cls) {
        // Each call to getNextStartedActivityForResult consumes one queued entry, so skipped
        // intents are gone for later lookups. The method returns null once the queue is empty.
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            // Intents without a component are skipped instead of dereferenced.
            if (started.intent.getComponent() != null && started.intent.getComponent().getClassName().equals(cls.getName())) {
                return started;
            }
        }
        return null;
    }

    /**
     * Runs the same scan as startedForResult over plain starts, and also consumes every intent it
     * passes.
     */
    static Intent started(Activity activity, Class<?> cls) {
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(cls.getName())) {
                return started;
            }
        }
        return null;
    }

    static TabMainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume before returning it, so any
        // activities started in those steps are already queued.
        return Robolectric.buildActivity(TabMainActivity.class, intent).setup().get();
    }

    @Test
    public void showsItsTabsWithTheCreationTabFirstAndItsTitle() {
        skipTutorial();
        TabMainActivity activity = launch(null);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        // No store on the device, so no inspiration tab: creation, moments, my work.
        assertEquals(3, tabs.getTabCount());
        // The fragment class at each position fixes the tab order: 0 is creation, 1 is moments and
        // 2 is my work.
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        assertTrue(pages.getItem(0) instanceof MainActivity);
        assertTrue(pages.getItem(1) instanceof ThreeFragment);
        assertTrue(pages.getItem(2) instanceof MyWorkFragment);
        assertEquals(activity.getString(R.string.home_title_creation), toolbar.getTitle());
        // The creation tab no longer opens the store dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Selecting tab 1 must move the pager and retitle the toolbar.
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.home_title_moments), toolbar.getTitle());
    }

    @Test
    public void theFirstRunStartsTheTutorialWhoseCancelFinishesAndOkIsRemembered() {
        // Without skipTutorial, the first launch starts TutorialActivity for a result with request
        // code 101.
        TabMainActivity first = launch(null);
        ShadowActivity.IntentForResult tutorial = startedForResult(first, TutorialActivity.class);
        assertEquals(101, tutorial.requestCode);
        // Cancelling the tutorial finishes the launcher.
        shadowOf(first).receiveResult(tutorial.intent, Activity.RESULT_CANCELED, null);
        assertTrue(first.isFinishing());

        // Cancelling did not record the tutorial as seen, so the second launch shows it again. An
        // OK result is remembered, so the third launch starts no tutorial.
        TabMainActivity second = launch(null);
        tutorial = startedForResult(second, TutorialActivity.class);
        shadowOf(second).receiveResult(tutorial.intent, Activity.RESULT_OK, null);
        assertFalse(second.isFinishing());
        assertNull(startedForResult(launch(null), TutorialActivity.class));
    }

    @Test
    public void theMenuOpensAbout() {
        skipTutorial();
        TabMainActivity activity = launch(null);
        activity.findViewById(R.id.img_menu).performClick();
        // The menu is a PopupWindow, so it is fetched from the application's shadow rather than
        // found among the activity's views.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.menu_entrance_about_button).performClick();

        assertNotNull(started(activity, AboutActivity.class));
        // Picking an entry dismisses the popup as well as starting AboutActivity.
        assertFalse(menu.isShowing());
    }

    @Test
    public void theInstantMovieNotificationOpensTheMovie() {
        skipTutorial();
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast reads these extras: the finished flag, recommendation id 7, mode 1002 and
        // day type 1.
        Intent finished = new Intent().putExtra("Recommend_Finish", true).putExtra("Recommend_ID", 7)
                .putExtra("Recommend_MiniMovieMode", 1002).putExtra("Recommend_DayType", 1);
        // onReceive is called directly, so no receiver registration or broadcast dispatch is
        // involved.
        new NotifyBroadcast().onReceive(app, finished);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The saved intent of the notification's PendingIntent is what a tap would launch, and it
        // targets the launcher rather than the movie screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TabMainActivity.class.getName(), tap.getComponent().getClassName());

        // The launcher forwards the launch: mode and id reach MicroMovieActivity under other key
        // names, FromWhere is 1, IsInstant is set, and the launcher finishes.
        TabMainActivity activity = launch(tap);
        Intent movie = started(activity, MicroMovieActivity.class);
        assertEquals(1002, movie.getIntExtra("MiniMovieMode", -1));
        assertEquals(7, movie.getIntExtra("RecommendID", -1));
        assertEquals(1, movie.getIntExtra("FromWhere", -1));
        assertTrue(movie.getBooleanExtra("IsInstant", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDeepLinkSelectsItsTabOnlyTheStoreOutsideCtaAddsInspirationAndPickingEndsWithoutAMessenger() {
        skipTutorial();
        // Even with a store, a CTA build has no inspiration tab, so moments is the second tab.
        PackageInfo store = new PackageInfo();
        // Installing this package gives the device a store, which would otherwise add the
        // inspiration tab.
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        // With the CTA system property set to 1, the tab count stays at 3 despite the store.
        ShadowSystemProperties.override("ro.asus.cta", "1");
        String scheme = RuntimeEnvironment.getApplication().getString(R.string.push_notification_uri_tabmain);
        // The URI's scheme comes from a string resource and its host names the tab, so moments
        // lands on index 1.
        TabMainActivity linked = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://moments")));
        assertEquals(3, ((TabLayout) linked.findViewById(R.id.tabs)).getTabCount());
        assertEquals(1, ((ViewPager) linked.findViewById(R.id.viewpager)).getCurrentItem());
        assertFalse(linked.isFinishing());

        // The picking extra sets the static mFBPicking and finishes the launcher at once. A later
        // plain launch clears the flag again, so it does not carry over into the next launch.
        TabMainActivity picking = launch(new Intent(Intent.ACTION_MAIN).putExtra("fb-messenger-picking-flag", true));
        assertTrue(TabMainActivity.mFBPicking);
        assertTrue(picking.isFinishing());
        launch(null);
        assertFalse(TabMainActivity.mFBPicking);
    }
}
