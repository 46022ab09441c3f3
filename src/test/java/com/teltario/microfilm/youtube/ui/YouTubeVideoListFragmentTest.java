/*
 * Runs the Inspiration tab of TabMainActivity end to end against two local servers. YouTubeServer
 * serves stubs/youtube through the youtube.api property, and CdnServer serves stubs/cdn through
 * cv.cdn and cv.geo. Loading happens off the main thread, so the tests poll with waitFor, idling
 * the main looper between checks. They then measure and lay out the RecyclerView by hand so its
 * rows exist as children. The second test serves a copy of the directory so it can edit
 * videos.json between two loads.
 */
package com.teltario.microfilm.youtube.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.contentmanager.app.ThemeDetailActivity;
import com.teltario.microfilm.contentmanager.data.ContentInfo;
import com.teltario.microfilm.tab.TabMainActivity;
import com.teltario.microfilm.youtube.data.YouTubeVideoData;
import com.teltario.stubs.cdn.CdnServer;
import com.teltario.stubs.youtube.YouTubeServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Inspiration tab against the stand-in YouTube Data API of stubs/youtube ("youtube.api"). */
@RunWith(RobolectricTestRunner.class)
public class YouTubeVideoListFragmentTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private YouTubeServer mYouTube;
    private CdnServer mCdn;

    @Before
    public void setUp() throws IOException {
        mCdn = CdnServer.start(new File("stubs/cdn"));
        System.setProperty("cv.cdn", mCdn.getCdnUrl());
        System.setProperty("cv.geo", mCdn.getGeoUrl());
        mYouTube = YouTubeServer.start(new File("stubs/youtube"));
        System.setProperty("youtube.api", mYouTube.getRootUrl());
        // a device with the Play store, past the first-run tutorial
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // With com.android.vending installed, GeoInfo.hasMarket finds a market, as GeoInfoTest
        // checks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        RuntimeEnvironment.getApplication().getSharedPreferences("edit-shareprefs", Context.MODE_PRIVATE)
                .edit().putBoolean("first-enter-minimovie", false).commit();
    }

    @After
    public void tearDown() {
        // Idles the main looper before shutting down, so callbacks queued by the test still find
        // the servers and properties.
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("youtube.api");
        System.clearProperty("cv.cdn");
        System.clearProperty("cv.geo");
        mYouTube.stop();
        mCdn.stop();
    }

    /**
     * Polls up to 800 times at 25 ms, about 20 s, idling the main looper after each sleep so
     * results posted from loading threads are applied. It returns without failing on timeout,
     * leaving the next assertion to report it.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Reads the card as the first child of group_cardview_layout in the row at position; position
     * counts laid-out children, so this works only after measure and layout.
     */
    private static YouTubeVideoCardViewObject card(RecyclerView list, int position) {
        return (YouTubeVideoCardViewObject)
                ((ViewGroup) list.getChildAt(position).findViewById(R.id.group_cardview_layout)).getChildAt(0);
    }

    @Test
    public void theTabListsThePlaylistsPublicVideosAndACardsThemeIsDownloadedFromItsPage() throws Exception {
        TabMainActivity activity = Robolectric.buildActivity(TabMainActivity.class).setup().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // Four tabs; selecting index 1 brings up the list this test reads.
        assertEquals(4, tabs.getTabCount());
        tabs.getTabAt(1).select();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Waits for at least two items before laying out, since the adapter fills after the load
        // finishes.
        waitFor(() -> list.getAdapter().getItemCount() >= 2);
        // A fixed 1080x1920 layout lets the RecyclerView create its rows as child views, which
        // card reads.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        // One card per row; the private video isn't shown.
        assertEquals(2, list.getAdapter().getItemCount());
        YouTubeVideoCardViewObject first = card(list, 0);
        assertEquals("Kate's birthday", ((TextView) first.findViewById(R.id.video_title)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.video_time_and_view_count)).getText().toString()
                .endsWith("1,234,567 views"));

        // The beach video was made with Sunny, which the store holds: its page downloads it there.
        card(list, 1).findViewById(R.id.cardview_layout).performClick();
        // The card's click starts the detail page with the video's note inside the parcelable
        // extra.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(YouTubeVideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("#type:Theme;#name:Sunny;#version:1;",
                ((YouTubeVideoData) detail.getParcelableExtra("intent_extra_video_data")).getNote());
        // The recorded Intent is used to build the detail activity, since Robolectric only records
        // started activities and does not launch them.
        YouTubeVideoDetailActivity page = Robolectric.buildActivity(YouTubeVideoDetailActivity.class, detail)
                .setup().get();
        TextView theme = (TextView) page.findViewById(R.id.video_theme_description);
        // The theme description is filled later; waiting until it ends with Sunny lets the button
        // label settle before it is read.
        waitFor(() -> theme.getText().toString().endsWith("Sunny"));
        assertEquals(page.getString(R.string.youtube_video_detail_download_theme),
                ((TextView) page.findViewById(R.id.apply_theme_button_text)).getText().toString());

        page.findViewById(R.id.apply_theme_button).performClick();
        Intent download = shadowOf(page).getNextStartedActivity();
        assertEquals(ThemeDetailActivity.class.getName(), download.getComponent().getClassName());
        // The content item id for Sunny as the store lists it.
        assertEquals("9000000000101",
                ((ContentInfo) download.getParcelableExtra("content_info")).getContentDataItem().getID());
    }

    @Test
    public void aRefreshHandsItsVideosToTheListOnTheMainThread() throws Exception {
        // a copy of the stand-in, so its videos can go private between two loads
        File dir = mTemp.newFolder("youtube");
        // Copies each top-level entry of stubs/youtube; Files.copy fails on an existing target, so
        // the new temp folder must start empty.
        for (File file : new File("stubs/youtube").listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
        // The server is restarted on the copy and the property repointed before the activity is
        // built, so the first load reads the copy.
        mYouTube.stop();
        mYouTube = YouTubeServer.start(dir);
        System.setProperty("youtube.api", mYouTube.getRootUrl());
        TabMainActivity activity = Robolectric.buildActivity(TabMainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        File videos = new File(dir, "videos.json");
        // Every "public" status in videos.json becomes "private", so the next load finds no public
        // videos.
        Files.write(videos.toPath(), new String(Files.readAllBytes(videos.toPath()), StandardCharsets.UTF_8)
                .replace("\"public\"", "\"private\"").getBytes(StandardCharsets.UTF_8));
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof YouTubeVideoListFragment) {
                ((YouTubeVideoListFragment) fragment).loadVideos(true);
            }
        }
        // This idle runs before the reload's result exists, so the list still holds two videos.
        shadowOf(Looper.getMainLooper()).idle();

        // While the main thread is busy, the list the screen shows keeps its two videos.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() == 2; i++) {
            Thread.sleep(25);
        }
        assertEquals(2, list.getAdapter().getItemCount());
        // Once the looper is idled, the reloaded, empty result reaches the list.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
