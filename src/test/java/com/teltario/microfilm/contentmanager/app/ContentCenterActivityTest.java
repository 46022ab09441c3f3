/*
 * Drives ContentCenterActivity under Robolectric against the CDN that StoreFixture serves from
 * stubs/cdn. The fixture is started before each test and stopped after it, so system properties,
 * the shared content vendor and the country code start fresh each time. Tests open the store with
 * intent extras, then poll through waitFor, which idles the main looper, until cards appear on a
 * pager page found by its fragment tag. Download tests tap a card's icon and then check three
 * places: the downloaded-content provider, the app's external files folder and the resource id of
 * the card's icon drawable. The last two tests call ContentUtils directly on ContentInfo objects
 * built from JSON.
 */
package com.teltario.microfilm.contentmanager.app;

import static com.teltario.microfilm.contentmanager.app.StoreFixture.card;
import static com.teltario.microfilm.contentmanager.app.StoreFixture.names;
import static com.teltario.microfilm.contentmanager.app.StoreFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.microfilm.R;
import com.teltario.microfilm.contentmanager.data.ContentInfo;
import com.teltario.microfilm.contentmanager.provider.DownloadedContentTable;
import com.teltario.microfilm.contentmanager.ui.CardViewObject;
import com.teltario.microfilm.contentmanager.util.ContentUtils;
import com.teltario.microfilm.contentmanager.util.DownloadUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The content store against the stand-in CDN of stubs/cdn. */
@RunWith(RobolectricTestRunner.class)
public class ContentCenterActivityTest {

    /**
     * Id of the Sunny theme in the CDN's data. It is matched against the provider row's id,
     * appears in the expected unpacked path, and is parsed as a long for the result extra.
     */
    private static final String SUNNY = "9000000000101";

    /**
     * JUnit makes a new test instance per test, so each test gets its own fixture and server.
     */
    private final StoreFixture mStore = new StoreFixture();

    @Before
    public void startCdn() throws Exception {
        mStore.start();
    }

    @After
    public void stopCdn() throws Exception {
        mStore.stop();
    }

    /**
     * Copies the given extras onto an explicit intent for the store. It then runs the activity
     * through create, start, resume and visible, so the pager and its first fragments exist before
     * the test looks for them.
     */
    private static ContentCenterActivity open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentCenterActivity.class)
                .putExtras(extras);
        return Robolectric.buildActivity(ContentCenterActivity.class, intent).setup().visible().get();
    }

    /**
     * The type's display string is looked up in the store's tab list to get its pager position.
     * The fragment is then fetched by the tag FragmentPagerAdapter gives it,
     * "android:switcher:<pager id>:<position>". If that fragment has not been created,
     * findFragmentByTag returns null and getView throws.
     */
    private static View page(ContentCenterActivity store, String type) {
        int position = ContentUtils.getItems(store).indexOf(ContentUtils.getStringByType(store, type));
        return store.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.content_view_pager + ":" + position)
                .getView();
    }

    /**
     * Reads the title the adapter gives the current item, so tests can compare it with a string
     * resource rather than with a position.
     */
    private static String currentPage(ContentCenterActivity store) {
        ViewPager pager = (ViewPager) store.findViewById(R.id.content_view_pager);
        return pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString();
    }

    /**
     * Returns the resource id the download icon's drawable was created from, read through its
     * Robolectric shadow, or 0 when the icon has no drawable. Tests compare it with R.drawable ids
     * to tell which state the card shows.
     */
    private static int icon(CardViewObject card) {
        ImageView icon = (ImageView) card.findViewById(R.id.cardview_download_icon);
        return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Downloads Sunny from its card on the theme page, until the card offers to apply it. */
    private static void downloadSunny(ContentCenterActivity store) throws InterruptedException {
        // The page and card are looked up afresh on every poll, so a card added after the page
        // first drew is still found.
        waitFor("the themes", () -> card(page(store, "Theme"), "Sunny") != null);
        card(page(store, "Theme"), "Sunny").findViewById(R.id.cardview_download_icon).performClick();
        // Waits for the same card's icon to become the apply drawable, which is the state the
        // download leaves it in.
        waitFor("Sunny's download", () -> icon(card(page(store, "Theme"), "Sunny")) == R.drawable.asus_ic_cmcloud_apply);
    }

    @Test
    public void opensOnTheRequestedPageAndListsItsItems() throws Exception {
        ContentCenterActivity store = open(new Intent().putExtra(ContentCenterActivity.CONTENT_PAGE, "Slideshow"));

        // The pager already stands on the page named by CONTENT_PAGE, before any list has arrived.
        assertEquals(store.getString(R.string.slideshow), currentPage(store));
        // the tabs list one type after another, queued as each tab's region look-up answers (in no set order)
        waitFor("the slideshows and the themes",
                () -> !names(page(store, "Slideshow")).isEmpty() && !names(page(store, "Theme")).isEmpty());
        // Only visible cards are named, in the order they appear in the view tree.
        assertEquals(Arrays.asList("Breeze", "Dusk"), names(page(store, "Slideshow")));
        assertEquals(Arrays.asList("Sunny", "Ocean", "Gold"), names(page(store, "Theme")));
    }

    @Test
    public void aModeAloneChoosesThePageAndAnUnknownPageTheFirst() {
        // With no CONTENT_PAGE extra, mode 1003 alone is expected to select the videoshow page.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.videoshow),
                currentPage(open(new Intent().putExtra(ContentCenterActivity.CONTENT_MODE, 1003))));
        // "Font" is not one of the tabs, so the store falls back to its first page, which the test
        // expects to be themes.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.themes),
                currentPage(open(new Intent().putExtra(ContentCenterActivity.CONTENT_PAGE, "Font"))));
    }

    @Test
    public void downloadingFromACardRecordsItAndHandsItToTheLoader() throws Exception {
        ContentCenterActivity store = open(new Intent().putExtra(ContentCenterActivity.CONTENT_PAGE, "Theme"));
        downloadSunny(store);

        // Reads back the row that the download wrote, selected by both id and type.
        Cursor row = store.getContentResolver().query(DownloadedContentTable.CONTENT_URI,
                new String[]{"content_path"}, "id = ? AND type = ?", new String[]{SUNNY, "Theme"}, null);
        // Exactly one row, so a single download is recorded once.
        assertEquals(1, row.getCount());
        row.moveToFirst();
        String contentPath = row.getString(0);
        row.close();
        // unpacked as <extract folder>/<zip name>, which the loader took into the app's content
        assertTrue(contentPath.endsWith("/Theme/theme-basic/" + SUNNY + "/ThemeSunny"));
        // The unpacked folder no longer exists once the loader has taken it. The loader's copy is
        // expected at a fixed path under the external files folder, as set by the CDN's data.
        assertFalse(new File(contentPath).exists());
        assertTrue(new File(store.getExternalFilesDir(null),
                "Content/a797e30923ac1be590300ce6b08e63b4e6dc6688/bc796152b94f6291ee65cbae4811591c5e9fd9f0").isFile());
    }

    @Test
    public void anUpdateTappedOfflineKeepsTheDownloadedItem() throws Exception {
        ContentCenterActivity store = open(new Intent().putExtra(ContentCenterActivity.CONTENT_PAGE, "Theme"));
        downloadSunny(store);
        // Gives the recorded row an earlier publish date than the CDN's item, so the card treats
        // the download as outdated.
        ContentValues older = new ContentValues();
        older.put("publish_date", "2015/01/01");
        store.getContentResolver().update(DownloadedContentTable.CONTENT_URI, older, "id = ?", new String[]{SUNNY});
        CardViewObject sunny = card(page(store, "Theme"), "Sunny");
        // Setting the card's own info again makes it recompute its icon against the changed row,
        // which now shows the update icon.
        sunny.setContentInfo(sunny.getContentInfo());
        assertEquals(R.drawable.asus_ic_cmcloud_update, icon(sunny));

        // With no active network, the shadow connectivity manager reports the device as offline.
        shadowOf(store.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        sunny.findViewById(R.id.cardview_download_icon).performClick();
        // The tap made while offline leaves both the download record and the update icon as they
        // were.
        assertTrue(DownloadUtils.isDwonloaded(store, SUNNY));
        assertEquals(R.drawable.asus_ic_cmcloud_update, icon(sunny));
    }

    @Test
    public void aRegionLookUpAnsweringAfterTheStoreClosedIsDropped() throws Exception {
        // Port 0 picks a free port, and the backlog is 50. Connections wait in the backlog because
        // accept is never called, so the look-ups hang until the socket closes at the end of the
        // try block.
        try (ServerSocket geo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // the look-ups wait on this socket, which never answers, until it closes
            System.setProperty("cv.geo", "http://127.0.0.1:" + geo.getLocalPort() + "/");
            ActivityController<ContentCenterActivity> store = Robolectric.buildActivity(ContentCenterActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), ContentCenterActivity.class)).setup().visible();
            // Runs the work posted during setup so the region look-ups get started.
            shadowOf(Looper.getMainLooper()).idle();
            // The activity is destroyed while its look-ups are still blocked.
            store.pause().stop().destroy();
        }
        // they then end with no country, and answer on the main thread
        waitFor("the region look-ups", () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getMethodName().equals("getIpGeoLocation")));
        // Gives the finished look-ups time to post their answers. The following idle then runs
        // those answers after the activity is gone, and the test passes if nothing throws.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startedFromAThemePreviewItHandsTheAppliedThemeBack() throws Exception {
        // Mode 1001 together with the preview flag makes the store return a result instead of
        // applying the theme itself.
        ContentCenterActivity store = open(new Intent()
                .putExtra(ContentCenterActivity.CONTENT_PAGE, "Theme")
                .putExtra(ContentCenterActivity.CONTENT_MODE, 1001)
                .putExtra("extra_from_theme_preview", true));
        downloadSunny(store);

        // A second tap, this time on the downloaded card's apply icon, finishes the store with
        // RESULT_OK.
        card(page(store, "Theme"), "Sunny").findViewById(R.id.cardview_download_icon).performClick();
        assertTrue(store.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
        // The result carries the item's id as a long, parsed from the same id string.
        assertEquals(Long.parseLong(SUNNY),
                shadowOf(store).getResultIntent().getLongExtra("selected_id_from_inspiration", -1));
    }

    @Test
    public void aThemeAppliedOnItsDetailPageGoesBackToThePreview() throws Exception {
        ContentCenterActivity store = open(new Intent()
                .putExtra(ContentCenterActivity.CONTENT_PAGE, "Theme")
                .putExtra("extra_from_theme_preview", true));
        waitFor("the themes", () -> card(page(store, "Theme"), "Ocean") != null);
        // Tapping the thumbnail opens the detail page for a result, not the download.
        card(page(store, "Theme"), "Ocean").getThumbnailArea().performClick();

        ShadowActivity.IntentForResult detail = shadowOf(store).getNextStartedActivityForResult();
        assertEquals(ThemeDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        // The detail page is expected to be started with request code 25.
        assertEquals(25, detail.requestCode);
        // Stands in for the detail page answering with RESULT_OK and the id of Ocean's neighbour,
        // 9000000000102.
        shadowOf(store).receiveResult(detail.intent, Activity.RESULT_OK,
                new Intent().putExtra("selected_id_from_inspiration", 9000000000102L));
        assertTrue(store.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
        // The store passes the id it received straight through as its own result and finishes.
        assertEquals(9000000000102L,
                shadowOf(store).getResultIntent().getLongExtra("selected_id_from_inspiration", -1));
    }

    /**
     * Parses the same JSON twice: once with Gson into the item's fields, and once into a
     * JsonObject that is set on the item. The ContentInfo is then built from that item.
     */
    private static ContentInfo item(String json) {
        ContentDataItem item = new Gson().fromJson(json, ContentDataItem.class);
        item.setJSON(new JsonParser().parse(json).getAsJsonObject());
        return new ContentInfo(item);
    }

    @Test
    public void anItemIsOfferedUpToItsAppVersionAndInItsCountriesWhateverTheCase() {
        // The country field lists two codes separated by a semicolon.
        ContentInfo twUs = item("{\"id\":\"1\",\"version\":\"1\",\"enable\":true,\"country\":\"TW;US\"}");
        // the locale's country, used when the look-up fails, comes in upper case
        ContentCenterActivity.setCountryCode("US");
        assertTrue(ContentUtils.isContentAvailable(twUs));
        ContentCenterActivity.setCountryCode("jp");
        // "jp" is not among TW and US, so the item is withheld.
        assertFalse(ContentUtils.isContentAvailable(twUs));
        // A country of "all" makes the item available in any country.
        assertTrue(ContentUtils.isContentAvailable(
                item("{\"id\":\"2\",\"version\":\"1\",\"enable\":true,\"country\":\"all\"}")));
        // an item for a later app version than this one (versionCode 1) waits for it
        assertFalse(ContentUtils.isContentAvailable(
                item("{\"id\":\"3\",\"version\":\"2\",\"enable\":true,\"country\":\"all\"}")));
    }

    @Test
    public void anItemWhoseKeysTheServerSendsAsNullReadsThemAsEmpty() {
        // Every one of these keys is present in the JSON, but with a null value.
        ContentInfo info = item("{\"id\":\"4\",\"version\":\"1\",\"enable\":true,\"country\":\"all\","
                + "\"default_name\":null,\"type\":null,\"video_url\":null,\"publish_date\":null}");
        // Each null string is read as an empty string rather than null.
        assertEquals("", info.getDefaultName());
        assertEquals("", info.getType());
        assertEquals("", info.getVideoURL());
        ContentCenterActivity.setCountryCode("US");
        // Null values in these keys do not keep the item from being offered.
        assertTrue(ContentUtils.isContentAvailable(info));
    }
}
