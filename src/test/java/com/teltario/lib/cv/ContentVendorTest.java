/*
 * Tests ContentVendor end to end against a CdnServer that serves the files under stubs/cdn; its
 * CDN and geo URLs reach the vendor through the cv.cdn and cv.geo system properties. Each test
 * starts a request and then polls, running the main looper between checks so that callbacks posted
 * there are delivered. Callback and Content only record what they receive. The tests then check
 * the list bundle, the files on disk and the error codes.
 */
package com.teltario.lib.cv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.teltario.lib.cv.crypto.CVCryptoManager;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.microfilm.contentmanager.data.ContentInfo;
import com.teltario.stubs.cdn.CdnServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The content vendor against the stand-in CDN of stubs/cdn. */
@RunWith(RobolectricTestRunner.class)
public class ContentVendorTest {

    private CdnServer mCdn;
    private ContentVendor mVendor;
    private Application mApp;

    @Before
    public void startCdn() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Relative path, so the tests must run with the module directory as the working directory.
        mCdn = CdnServer.start(new File("stubs/cdn"));
        System.setProperty("cv.cdn", mCdn.getCdnUrl());
        System.setProperty("cv.geo", mCdn.getGeoUrl());
    }

    @After
    public void stopCdn() {
        // Deinit, then drain the main looper, so work queued during this test runs before its
        // server stops.
        if (mVendor != null) {
            mVendor.deinit();
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("cv.cdn");
        System.clearProperty("cv.geo");
        mCdn.stop();
    }

    @Test
    public void fetchesTheIndexAndASetListsItsItemsAndUnpacksOne() throws Exception {
        mVendor = ContentVendor.getInstance(mApp, "MiniMovie");
        final Callback list = new Callback();
        mVendor.getList("Theme", list, true);
        // The list arrives through one of two callbacks, so the wait ends on either one and the
        // asserts below tell which it was.
        waitFor(() -> list.mList != null || list.mError != null);

        assertNull(list.mError);
        assertTrue(list.mIndexFinished);
        // the country of the look-up is kept for the next lists
        assertEquals(CdnServer.COUNTRY, CVUtils.readCountryCode(mApp));
        // One set in the index, at version "1".
        assertEquals(Arrays.asList("1"), list.mList.getStringArrayList("KEY_SETS_VERSION"));
        ArrayList<ContentDataItem> items = list.mList.getParcelableArrayList("KEY_ITEMS_DATA");
        List<String> ids = new ArrayList<>();
        for (ContentDataItem item : items) {
            ids.add(item.getID());
        }
        // Items keep the order of the set. The first, Sunny, is used for the rest of the test.
        assertEquals(Arrays.asList("9000000000101", "9000000000102", "9000000000103"), ids);
        ContentDataItem sunny = items.get(0);
        assertEquals("Theme", sunny.getType());

        // thumbnails and the set's banner follow the list into the cache
        waitFor(() -> list.mThumbnails.contains(sunny) && !list.mBanners.isEmpty());
        // Compared against an empty list, so any image failure shows its Bundle in the assertion
        // message.
        assertEquals(new ArrayList<Bundle>(), list.mImageErrors);
        assertTrue(new File(sunny.getThumbnail().getLocalPath()).isFile());
        assertTrue(new File(list.mBanners.get(0).getLocalPath()).isFile());

        // the item passes between screens as ContentInfo, with the store's own keys
        Parcel parcel = Parcel.obtain();
        // Written to a Parcel and read back, as happens when the item is passed between screens.
        parcel.writeParcelable(new ContentInfo(sunny), 0);
        parcel.setDataPosition(0);
        ContentInfo info = parcel.readParcelable(ContentInfo.class.getClassLoader());
        parcel.recycle();
        assertEquals("Sunny", info.getDefaultName());
        assertEquals(Arrays.asList("all"), info.getCountryList());
        ContentDataItem passed = info.getContentDataItem();
        // The extract folder must survive the Parcel trip, because getContent unpacks into it.
        assertEquals(sunny.getContentZip().getExtractFolder(), passed.getContentZip().getExtractFolder());

        final Content content = new Content();
        mVendor.getContent(passed, content);
        waitFor(() -> content.mDone);
        assertNull(content.mError);
        // unpacked where DownloadUtils looks: <extract folder>/<zip name without .zip>/
        File unpacked = new File(passed.getContentZip().getExtractFolder(), "ThemeSunny");
        assertTrue(new File(unpacked, "mapping.json").isFile());
        // The unpacked folder holds four entries, the zip is deleted after unpacking, and 100 is
        // among the progress values reported.
        assertEquals(4, unpacked.list().length);
        assertFalse(new File(passed.getContentZip().getLocalZipPath()).exists());
        assertTrue(content.mProgress.contains(100));
        assertTrue(passed.isContentFileExist());
    }

    @Test
    public void aCachedSetOlderThanTheIndexIsDownloadedAgain() throws Exception {
        mVendor = ContentVendor.getInstance(mApp, "MiniMovie");
        final Callback first = new Callback();
        mVendor.getList("Theme", first, true);
        waitFor(() -> first.mList != null || first.mError != null);

        // the cached set says version 0 while the index says 1
        CVCryptoManager cm = new CVCryptoManager();
        // Set files are stored encrypted, so the test decrypts one, edits it and encrypts it again
        // with CVCryptoManager.
        File set = new File(mApp.getFilesDir(), "Theme/theme-basic/default.json");
        String json = cm.decryptNonNative(mApp, set.getPath());
        // The pattern depends on the served JSON's exact spacing, "version": "1". If nothing
        // matched, the cached set would not be stale and the test would not exercise a
        // re-download.
        cm.encrypt(mApp, json.replaceFirst("\"version\": \"1\"", "\"version\": \"0\""), set.getPath());

        final Callback second = new Callback();
        mVendor.getList("Theme", second, true);
        waitFor(() -> second.mList != null || second.mError != null);
        assertNull(second.mError);
        // After the re-download the set equals the original JSON, and no .old copy is left next to
        // it.
        assertEquals(json, cm.decryptNonNative(mApp, set.getPath()));
        assertFalse(new File(set.getPath() + ".old").exists());
        assertEquals(3, second.mList.getParcelableArrayList("KEY_ITEMS_DATA").size());
    }

    @Test
    public void aSetWithoutBannersIsListedAndTheCachedBannersGo() throws Exception {
        // the stand-in's data with no banner list in its sets
        Path from = new File("stubs/cdn").toPath();
        // Copy of the CDN tree in a temp folder under the app cache; only the JSON files are
        // edited.
        Path root = Files.createTempDirectory(mApp.getCacheDir().toPath(), "cdn");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = root.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else if (p.toString().endsWith(".json")) {
                    String json = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
                    // (?s) lets .*? cross lines, and the lazy match removes the first banners
                    // array up to the nearest "],", together with its key and trailing comma. For
                    // example, "banners": [ {...} ], "items" becomes  "items".
                    Files.write(to, json.replaceFirst("(?s)\"banners\": \\[.*?\\],", "").getBytes(StandardCharsets.UTF_8));
                } else {
                    Files.copy(p, to);
                }
            }
        }
        // Restarted on the edited tree. The properties are set again because the new server has
        // new URLs.
        mCdn.stop();
        mCdn = CdnServer.start(root.toFile());
        System.setProperty("cv.cdn", mCdn.getCdnUrl());
        System.setProperty("cv.geo", mCdn.getGeoUrl());
        // a banner of an earlier set is in the cache
        File old = new File(CVUtils.getCachePath(mApp), "Theme/banner/old-banner");
        // mkdirs returns false when the folder already exists, so this also proves the folder is
        // made fresh here.
        assertTrue(old.mkdirs());

        mVendor = ContentVendor.getInstance(mApp, "MiniMovie");
        final Callback list = new Callback();
        mVendor.getList("Theme", list, true);
        waitFor(() -> list.mList != null || list.mError != null);
        assertNull(list.mError);
        assertEquals(3, list.mList.getParcelableArrayList("KEY_ITEMS_DATA").size());
        // Listing a set that has no banners removes the banner folders already in the cache.
        assertFalse(old.exists());
    }

    @Test
    public void aPricedItemStaysUnpaidAndItsFilesAreRemoved() throws Exception {
        // content of the priced theme left on disk from before
        File gold = new File(mApp.getFilesDir(), "Theme/theme-basic/9000000000103/ThemeGold");
        // Leftover files of item 9000000000103, under its set folder.
        assertTrue(gold.mkdirs());

        mVendor = ContentVendor.getInstance(mApp, "MiniMovie");
        final Callback list = new Callback();
        mVendor.getList("Theme", list, true);
        waitFor(() -> list.mList != null || list.mError != null);
        ArrayList<ContentDataItem> items = list.mList.getParcelableArrayList("KEY_ITEMS_DATA");
        // The third item is the priced one. It is marked priced but not purchased, and listing
        // deleted its item folder, the parent of ThemeGold.
        ContentDataItem priced = items.get(2);
        assertTrue(priced.getPrice());
        assertFalse(priced.getIsPurchase());
        assertFalse(gold.getParentFile().exists());

        final Content content = new Content();
        mVendor.getContent(priced, content);
        waitFor(() -> content.mDone);
        // getContent refuses the unpaid item with error code 20 and creates no extract folder.
        assertEquals(20, content.mError.getInt("KEY_ERROR_CODE"));
        assertFalse(new File(priced.getContentZip().getExtractFolder()).exists());
    }

    @Test
    public void aFailedDownloadReachesTheCallerWithItsErrorCode() throws Exception {
        // the stand-in has no such topic: the index answers 404
        mVendor = ContentVendor.getInstance(mApp, "NoSuchTopic");
        final Callback list = new Callback();
        mVendor.getList("Theme", list, true);
        waitFor(() -> list.mList != null || list.mError != null);
        assertNotNull(list.mError);
        // The failure carries code 3 and the server's status 404, and onUpdateIndexFinish is never
        // called.
        assertEquals(3, list.mError.getInt("KEY_ERROR_CODE"));
        assertEquals(404, list.mError.getInt("KEY_SERVER_STATUS"));
        assertFalse(list.mIndexFinished);
    }

    /**
     * Polls every 10 ms for up to 20 s, idling the main looper on each round. On timeout the test
     * fails.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no answer from the content vendor");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Records each callback. Thumbnail and banner errors share one list, so a single empty check
     * covers both.
     */
    private static class Callback implements ContentVendor.OnVendorCallback {
        boolean mIndexFinished;
        Bundle mList;
        Bundle mError;
        final List<ContentDataItem> mThumbnails = new ArrayList<>();
        final List<ContentDataBanner> mBanners = new ArrayList<>();
        final List<Bundle> mImageErrors = new ArrayList<>();

        @Override
        public void onUpdateThumbnail(ContentDataItem contentDataItem) {
            mThumbnails.add(contentDataItem);
        }

        @Override
        public void onUpdateBanner(ContentDataBanner contentDataItemBanner) {
            mBanners.add(contentDataItemBanner);
        }

        @Override
        public void onUpdateIndexFinish() {
            mIndexFinished = true;
        }

        @Override
        public void onUpdateContentList(Bundle contentBundle) {
            mList = contentBundle;
        }

        @Override
        public void onErrorOfList(Bundle data) {
            mError = data;
        }

        @Override
        public void onErrorOfThumbnail(ContentDataItem contentDataItem, Bundle data) {
            mImageErrors.add(data);
        }

        @Override
        public void onErrorOfBanner(ContentDataBanner contentDataItemBanner, Bundle data) {
            mImageErrors.add(data);
        }
    }

    /**
     * Both onUpdateContent and onError end the wait; mError stays null on success.
     */
    private static class Content implements ContentVendor.OnContentCallback {
        boolean mDone;
        Bundle mError;
        final List<Integer> mProgress = new ArrayList<>();

        @Override
        public void onUpdateContent(ContentDataItem contentDataItem) {
            mDone = true;
        }

        @Override
        public void onError(ContentDataItem contentDataItem, Bundle data) {
            mError = data;
            mDone = true;
        }

        @Override
        public void onDownloadProgress(ContentDataItem contentDataItem, int progress) {
            mProgress.add(progress);
        }
    }
}
