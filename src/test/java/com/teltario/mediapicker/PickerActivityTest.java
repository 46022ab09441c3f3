/*
 * Runs PickerActivity over three PNGs registered in a media store fixture and checks picking, the
 * limit, where picks go next, and the tray. setUp writes IMG_0 to IMG_2 (40, 41 and 42 px wide)
 * and registers each in bucket "1" with date_added 100, 99 and 98. start waits until the grid
 * shows all three with thumbnails in WebImage's LRU cache. Tests click the cells' selected_button
 * and the showup_button, then read the started intent or the result. Tests that change wider state
 * undo it in finally: the system property, shared preferences, accounts, the Facebook data center,
 * and a local HTTP server.
 */
package com.teltario.mediapicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;
import com.teltario.lite.facebook.ui.FBLoginActivity;
import com.teltario.lite.facebook.util.FacebookUtils;
import com.teltario.mediapicker.facebook.FBDataCenter;
import com.teltario.mediapicker.imageutil.BitmapDownloadService;
import com.teltario.mediapicker.imageutil.WebImage;
import com.teltario.microfilm.MediaStoreFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The picker over the device's photos: pick within the limit, then go on with them. */
@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest {

    /**
     * Absolute paths of the three photos; the tests expect photos[i] in grid cell i.
     */
    private String[] photos = new String[3];

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Column definitions for the fixture table that the picker's queries read.
        MediaStoreFixture.install("_data TEXT, _size INTEGER, bucket_id TEXT, date_added INTEGER, duration INTEGER");
        for (int i = 0; i < photos.length; i++) {
            // Distinct widths make three different files.
            File f = DetailActivityTest.photo("IMG_" + i + ".png", 40 + i, 30);
            photos[i] = f.getAbsolutePath();
            ContentValues v = new ContentValues();
            v.put("_data", photos[i]);
            v.put("_size", f.length());
            v.put("bucket_id", "1");
            // photos[0] gets the largest value, and the tests expect it in grid cell 0.
            v.put("date_added", 100 - i);
            MediaStoreFixture.add(v);
        }
    }

    @After
    public void tearDown() {
        // Closes the fixture so the next test installs a fresh one.
        MediaStoreFixture.close();
    }

    /**
     * Each grid child is taken to be a FrameLayout holding the view with the given id; with three
     * photos all are laid out, so child i is position i.
     */
    private static View cell(GridView grid, int i, int id) {
        return ((FrameLayout) grid.getChildAt(i)).findViewById(id);
    }

    /** Starts the picker on the photos and waits until their thumbnails are in the grid. */
    private PickerActivity start(Intent intent) throws Exception {
        PickerActivity activity = Robolectric.buildActivity(PickerActivity.class, intent).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.gridView);
        // Waits for the thumbnails as well as the children, so clicks do not race image loading.
        DetailActivityTest.waitUntil(() -> grid.getChildCount() == photos.length
                && Arrays.stream(photos).allMatch(p -> WebImage.getBitmapInLRUCache(p) != null));
        // Fails here if waitUntil timed out.
        assertEquals(photos.length, grid.getChildCount());
        return activity;
    }

    @Test
    public void picksPhotosUpToTheLimitAndStartsTheNamedActivityWithThem() throws Exception {
        // MaxLimit 2 caps the picks; NextIntent with ClassName and ActivityName names the activity
        // to start; MiniMovieMode 1002 is passed on to it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickerActivity.class)
                .putExtra("AllowMultiSelect", true)
                .putExtra("MaxLimit", 2)
                .putExtra("AppName", "MicroFilm")
                .putExtra("NextIntent", true)
                .putExtra("ClassName", "com.teltario.microfilm")
                .putExtra("ActivityName", "com.teltario.microfilm.preview.MicroMovieActivity")
                .putExtra("MiniMovieMode", 1002);
        PickerActivity activity = start(intent);
        GridView grid = (GridView) activity.findViewById(R.id.gridView);

        cell(grid, 0, R.id.selected_button).performClick();
        cell(grid, 1, R.id.selected_button).performClick();
        cell(grid, 2, R.id.selected_button).performClick();
        // The third pick goes past the limit of 2, so a toast is shown and the next assertion
        // finds only two paths.
        assertEquals("Select at most 2 photos", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.showup_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.teltario.microfilm.preview.MicroMovieActivity", next.getComponent().getClassName());
        // The two accepted picks, in the order they were picked.
        assertArrayEquals(new String[]{photos[0], photos[1]}, next.getStringArrayExtra("FilePath"));
        assertEquals(1002, next.getIntExtra("MiniMovieMode", 0));
        // The picker finishes itself after starting the named activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSinglePickReplacesTheOneBeforeAndGoesBackToTheCaller() throws Exception {
        // Single pick with photos[2] already chosen through the FilePath extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickerActivity.class)
                .putExtra("AllowMultiSelect", false)
                .putExtra("MaxLimit", 1)
                .putStringArrayListExtra("FilePath", new ArrayList<String>(Arrays.asList(photos[2])));
        PickerActivity activity = start(intent);
        GridView grid = (GridView) activity.findViewById(R.id.gridView);

        // Picking photos[0] replaces the earlier pick instead of adding to it.
        cell(grid, 0, R.id.selected_button).performClick();
        activity.findViewById(R.id.showup_button).performClick();

        ShadowActivity shadow = shadowOf(activity);
        // Without NextIntent the picks go back to the caller as the result.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertArrayEquals(new String[]{photos[0]}, shadow.getResultIntent().getStringArrayExtra("FilePath"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPickFromTheViewerWhoseFileIsGoneLeavesTheTray() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickerActivity.class)
                .putExtra("AllowMultiSelect", true)
                .putExtra("MaxLimit", 5);
        PickerActivity activity = start(intent);
        // A viewer result delivered directly with request code 400 and IS_IN_CANDIDATE true puts
        // photos[2] in the tray.
        activity.onActivityResult(400, Activity.RESULT_OK, new Intent()
                .putExtra("THUMBNAIL_DATA", photos[2]).putExtra("SOURCE_DATA", photos[2]).putExtra("IS_IN_CANDIDATE", true));
        TradeBarView tray = (TradeBarView) activity.findViewById(R.id.showup);
        assertEquals(Arrays.asList(photos[2]), tray.getSourceList());

        // Once the file is deleted, refresh drops the tray entry that points to it.
        assertTrue(new File(photos[2]).delete());
        tray.refresh();
        assertEquals(0, tray.getSourceList().size());
    }

    @Test
    public void aChinaBuildListsThePhotosWithoutCloudSources() throws Exception {
        // With the build property set to "CN", the picker uses standard navigation and the "select
        // photos" title instead of a source list.
        ShadowSystemProperties.override("ro.build.asus.sku", "CN");
        PickerActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), PickerActivity.class)
                .putExtra("AllowMultiSelect", true)
                .putExtra("MaxLimit", 5));

        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getActionBar().getNavigationMode());
        assertEquals(activity.getString(R.string.select_photos), activity.getTitle().toString());
    }

    @Test
    public void theFacebookSourceAsksForAFacebookLoginFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Adds account and contacts access to the storage and camera permissions granted in setUp.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        // the picker holds a Facebook account, the device has the Facebook app, nobody is logged in
        shadowOf(AccountManager.get(app)).addAccount(new Account("me", "com.facebook.auth.login"));
        // The account list the picker reads at start, stored as JSON in the "PickerAccountCenter"
        // preferences.
        app.getSharedPreferences("PickerAccountCenter", 0).edit()
                .putString("Accounts", "[{\"cloudType\":1,\"accountName\":\"facebook_name\"}]").commit();
        // Registers the Facebook app with the same signature check data as FacebookTest.
        PackageInfo fb = new PackageInfo();
        fb.packageName = "com.facebook.katana";
        fb.signatures = new Signature[]{new Signature(FacebookUtils.FB_OFFICIAL_SIGNATURE)};
        fb.applicationInfo = new ApplicationInfo();
        fb.applicationInfo.packageName = fb.packageName;
        fb.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(fb);
        try {
            final PickerActivity activity = start(new Intent(app, PickerActivity.class)
                    .putExtra("AllowMultiSelect", true)
                    .putExtra("MaxLimit", 5));
            // local photos, the Facebook account, "add a cloud account"
            assertEquals(3, activity.getActionBar().getNavigationItemCount());

            // Item 1 is the Facebook account, so selecting it starts a Facebook login.
            activity.getActionBar().setSelectedNavigationItem(1);
            final Intent[] login = new Intent[1];
            // The single-element array lets the lambda pass the started intent out; waiting is
            // needed because the login starts asynchronously.
            DetailActivityTest.waitUntil(() -> (login[0] = shadowOf(activity).getNextStartedActivity()) != null);

            assertEquals(FBLoginActivity.class.getName(), login[0].getComponent().getClassName());
            // The grid is hidden while the Facebook source waits for a login.
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.gridView).getVisibility());
        } finally {
            // Clears the stored accounts, then syncAccounts makes the account center reload the
            // now-empty store, and FBDataCenter is torn down. This shared state, reached through
            // static calls, would otherwise reach later tests.
            app.getSharedPreferences("PickerAccountCenter", 0).edit().clear().commit();
            CloudAccountCenter.defaultChenter().syncAccounts();
            FBDataCenter.onDestroy();
        }
    }

    @Test
    public void picksStayWhenTheScreenTurns() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickerActivity.class)
                .putExtra("AllowMultiSelect", true)
                .putExtra("MaxLimit", 5);
        // The controller is kept so a configuration change can be driven on this activity.
        ActivityController<PickerActivity> controller = Robolectric.buildActivity(PickerActivity.class, intent).setup();
        PickerActivity activity = controller.get();
        final GridView grid = (GridView) activity.findViewById(R.id.gridView);
        // Also waits until photos[1] is at position 1 with its bitmap cached, so the click below
        // picks that photo.
        DetailActivityTest.waitUntil(() -> grid.getChildCount() == photos.length
                && photos[1].equals(grid.getItemAtPosition(1))
                && WebImage.getBitmapInLRUCache(photos[1]) != null);
        cell(grid, 1, R.id.selected_button).performClick();

        // "+land" adds landscape to the current qualifiers, and the new configuration is sent to
        // the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(activity.getResources().getConfiguration());

        // the same activity, its views built again with the pick in the tray
        assertSame(activity, controller.get());
        TradeBarView tray = (TradeBarView) activity.findViewById(R.id.showup);
        assertEquals(Arrays.asList(photos[1]), tray.getSourceList());
    }

    @Test
    public void aCloudPickIsDownloadedBeforeThePathsGoOn() throws Exception {
        // Serves photos[0]'s bytes, so the downloaded file can be compared byte for byte.
        byte[] png = Files.readAllBytes(new File(photos[0]).toPath());
        // Listens on loopback; port 0 picks a free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The length is sent up front, so the response is fixed-length.
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        // With no executor set, the server handles requests on its own thread, apart from the test
        // thread.
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The service is created by Robolectric and its binder registered, so the picker's
            // bindService connects to this instance.
            BitmapDownloadService service = Robolectric.setupService(BitmapDownloadService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, BitmapDownloadService.class), service.onBind(new Intent()));
            // The handler at "/" answers any path, including "/p.png".
            String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/p.png";

            Intent intent = new Intent(app, PickerActivity.class)
                    .putExtra("AllowMultiSelect", true)
                    .putExtra("MaxLimit", 5)
                    .putExtra("NextIntent", true)
                    .putExtra("ClassName", "com.teltario.microfilm")
                    .putExtra("ActivityName", "com.teltario.microfilm.preview.MicroMovieActivity");
            final PickerActivity activity = start(intent);
            GridView grid = (GridView) activity.findViewById(R.id.gridView);

            // the viewer gives back a cloud photo to add, then a local one is picked
            activity.onActivityResult(400, Activity.RESULT_OK, new Intent()
                    .putExtra("THUMBNAIL_DATA", url).putExtra("SOURCE_DATA", url).putExtra("IS_IN_CANDIDATE", true));
            cell(grid, 0, R.id.selected_button).performClick();
            activity.findViewById(R.id.showup_button).performClick();

            final Intent[] next = new Intent[1];
            // The next activity starts only after the download, so the test waits for it.
            DetailActivityTest.waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
            // getCloudImagePath gives the local file the download is written to.
            String local = BitmapDownloadService.getCloudImagePath(url);
            // The URL has been replaced by its local file, with the pick order kept.
            assertArrayEquals(new String[]{local, photos[0]}, next[0].getStringArrayExtra("FilePath"));
            assertArrayEquals(png, Files.readAllBytes(new File(local).toPath()));
        } finally {
            // Stops the server at once, whether or not the test passed.
            server.stop(0);
        }
    }
}
