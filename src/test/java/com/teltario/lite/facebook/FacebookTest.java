/*
 * Drives Facebook.postVideo and Facebook.login under Robolectric and checks which screen the
 * facade starts next. Each test builds a fresh facade on a plain activity with the current access
 * token cleared. Most tests also register a package with the Facebook app's name and signature.
 * Each test then reads the next started intent, or the latest dialog, from the activity's shadow.
 * The shared mFails list collects "source/errorCode" from every onLoginFail call, so a test can
 * assert how many failures were reported and with which codes.
 */
package com.teltario.lite.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.teltario.lite.facebook.Listener.VideoPostListener;
import com.teltario.lite.facebook.ui.FBLoginActivity;
import com.teltario.lite.facebook.ui.PostVideoActivity;
import com.teltario.lite.facebook.util.FacebookUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Posting a video to Facebook: straight to the post screen, through the login screen, or not at all. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /**
     * The plain activity each facade is built on; its shadow records the intents the facade starts
     * and the dialogs it shows.
     */
    private Activity mActivity;
    /**
     * Each onLoginFail call appends "source/errorCode" here; JUnit builds a new test instance per
     * test, so the list starts empty in every test.
     */
    private final List<String> mFails = new ArrayList<>();

    /**
     * Runs before each test, so the executor is swapped before any Facebook object is built and
     * before the activity starts.
     */
    @Before
    public void setUp() {
        // The SDK's background work (settings, events, profile) would reach Facebook's servers: drop it.
        FacebookSdk.setExecutor(new Executor() {
            // Accepts every runnable and never runs it, so queued work stays undone for the whole
            // test.
            @Override
            public void execute(Runnable command) {
            }
        });
        // setup() takes the activity through create, start and resume, so it can start other
        // activities and show dialogs like a visible screen.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds the facade with app id "1234", then clears the current token. Each test therefore
     * starts logged out, whatever an earlier test or the constructor left behind. Tests that need
     * a login set a token after this call.
     */
    private Facebook newFacebook() {
        Facebook facebook = new Facebook(mActivity, "1234");
        AccessToken.setCurrentAccessToken(null);
        return facebook;
    }

    /**
     * Posts the same video path, thumbnail, tag, app name and description every time, so
     * assertPostExtras can check them on whichever screen opens. Only failures are recorded; the
     * post and success callbacks do nothing.
     */
    private void post(Facebook facebook) {
        facebook.postVideo("MicroFilm", "file:///sdcard/MicroFilm/trip.mp4", "/sdcard/trip.jpg", "#tag", "My trip",
                new VideoPostListener() {
                    @Override
                    public void onPostVideo(String account, String message, String videoUrl) {
                    }

                    @Override
                    public void onLoginSuccess(int source) {
                    }

                    @Override
                    public void onLoginFail(int source, int errorCode, String msg) {
                        mFails.add(source + "/" + errorCode);
                    }
                });
    }

    /**
     * Checks that the five post values arrive unchanged under their
     * "com.light.facebook.action.data.*" keys.
     */
    private static void assertPostExtras(Intent i) {
        assertEquals("MicroFilm", i.getStringExtra("com.light.facebook.action.data.app_name"));
        assertEquals("file:///sdcard/MicroFilm/trip.mp4", i.getStringExtra("com.light.facebook.action.data.data_path"));
        assertEquals("/sdcard/trip.jpg", i.getStringExtra("com.light.facebook.action.data.thumbnail_path"));
        assertEquals("#tag", i.getStringExtra("com.light.facebook.action.data.message_tag"));
        assertEquals("My trip", i.getStringExtra("com.light.facebook.action.data.description"));
    }

    /**
     * Registers an enabled package with the Facebook app's package name and the signature kept in
     * FacebookUtils, so a check for the installed official app finds it.
     */
    private void installFacebookApp() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.facebook.katana";
        pi.signatures = new Signature[]{new Signature(FacebookUtils.FB_OFFICIAL_SIGNATURE)};
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.enabled = true;
        shadowOf(mActivity.getPackageManager()).installPackage(pi);
    }

    /**
     * With the app present and no token, the post goes to FBLoginActivity with action 1 and all
     * five extras. No failure is reported, because a login has only been asked for.
     */
    @Test
    public void withoutALoginTheLoginScreenGetsThePostAndItsExtras() {
        installFacebookApp();
        Facebook facebook = newFacebook();
        post(facebook);

        Intent i = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(FBLoginActivity.class.getName(), i.getComponent().getClassName());
        // The default of -1 makes a missing action extra fail the check instead of reading as 0.
        assertEquals(1, i.getIntExtra("com.light.facebook.action", -1));
        assertPostExtras(i);
        assertEquals(0, mFails.size());
    }

    @Test
    public void withPublishRightsThePostScreenOpensAtOnce() {
        installFacebookApp();
        Facebook facebook = newFacebook();
        // This token's permissions include "publish_actions", so the facade skips the login screen
        // and opens PostVideoActivity directly.
        AccessToken.setCurrentAccessToken(new AccessToken("token", "1234", "42",
                Arrays.asList("public_profile", "publish_actions"), null, null, null, null));
        post(facebook);

        Intent i = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(PostVideoActivity.class.getName(), i.getComponent().getClassName());
        assertPostExtras(i);
    }

    /**
     * Without the app installed, every post fails with source 0 and code 57603. What the user sees
     * depends on whether the device holds a "com.google" account.
     */
    @Test
    public void withoutTheFacebookAppTheUserIsSentToGetItAndTheLoginFails() {
        Facebook facebook = newFacebook();
        post(facebook);
        // no Google account: a dialog says to install the app
        assertEquals(mActivity.getString(R.string.install_fb_app),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The dialog takes the place of any started screen.
        assertEquals(null, shadowOf(mActivity).getNextStartedActivity());

        // with a Google account: the app's Play Store page
        shadowOf(AccountManager.get(mActivity)).addAccount(new Account("me@example.com", "com.google"));
        // The same facade posts again; the failure list now holds both calls.
        post(facebook);
        assertEquals("market://details?id=com.facebook.katana",
                shadowOf(mActivity).getNextStartedActivity().getData().toString());
        // One failure per post, in order, each with source 0 and code 57603.
        assertEquals(Arrays.asList("0/57603", "0/57603"), mFails);
    }

    /**
     * login(null, "MicroFilm") opens the login screen with action 4, but only while no token is
     * held.
     */
    @Test
    public void aPlainLoginOpensTheLoginScreenOnlyWhileLoggedOutAndLogoutEndsIt() {
        installFacebookApp();
        Facebook facebook = newFacebook();
        facebook.login(null, "MicroFilm");
        Intent i = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(FBLoginActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(4, i.getIntExtra("com.light.facebook.action", -1));

        // A token with only "public_profile" is enough for isLogin to be true, even without
        // publish rights.
        AccessToken.setCurrentAccessToken(new AccessToken("token", "1234", "42",
                Arrays.asList("public_profile"), null, null, null, null));
        assertTrue(facebook.isLogin());
        facebook.login(null, "MicroFilm");
        // Once logged in, a second login starts nothing.
        assertEquals(null, shadowOf(mActivity).getNextStartedActivity());

        // localLogout also clears the SDK's current access token, as the last assertion checks.
        facebook.localLogout();
        assertFalse(facebook.isLogin());
        assertEquals(null, AccessToken.getCurrentAccessToken());
    }
}
