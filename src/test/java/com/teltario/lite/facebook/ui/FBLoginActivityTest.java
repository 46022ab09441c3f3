/*
 * Runs FBLoginActivity on a post request (action 1 with the post extras) and checks what it
 * reports through the listener and callback set statically on the class. setUp initialises the SDK
 * with app id "1234" and clears the token. It then registers a listener that records "success
 * source" or "fail errorCode" in mEvents, and a callback that keeps every handed-on intent in
 * mHandedOn. With a token and a Facebook account on the device, the activity finishes at once and
 * hands on a PostVideoActivity intent. Without a token it starts the SDK's FacebookActivity for a
 * result, and a cancel is reported as one failure.
 */
package com.teltario.lite.facebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.teltario.lite.facebook.Listener.LoginCallback;
import com.teltario.lite.facebook.Listener.LoginListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The login screen: a held token goes on to the post screen; otherwise the SDK's login dialog runs. */
@RunWith(RobolectricTestRunner.class)
public class FBLoginActivityTest {

    /**
     * Filled in call order by the listener, so a whole sequence of reports can be compared as one
     * list.
     */
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Intents given to the login callback; the login screen hands the next screen on through it.
     */
    private final List<Intent> mHandedOn = new ArrayList<>();

    /**
     * The executor is set before sdkInitialize, so any task that initialisation queues is dropped
     * as well.
     */
    @Before
    public void setUp() {
        // The SDK's background work (settings, events, profile) would reach Facebook's servers: drop it.
        FacebookSdk.setExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
            }
        });
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        // Matches the application id used in the tokens the tests build.
        FacebookSdk.setApplicationId("1234");
        AccessToken.setCurrentAccessToken(null);
        // Listener and callback are static on the activity class, so they must be set before
        // start() builds the activity; the second argument is passed as null.
        FBLoginActivity.setLoginListener(new LoginListener() {
            @Override
            public void onLoginSuccess(int source) {
                mEvents.add("success " + source);
            }

            @Override
            public void onLoginFail(int source, int errorCode, String msg) {
                mEvents.add("fail " + errorCode);
            }
        }, null);
        FBLoginActivity.setLoginCallback(new LoginCallback() {
            @Override
            public void onLoginSuccessCallback(Intent intent) {
                mHandedOn.add(intent);
            }
        });
    }

    /**
     * Builds a post request for the login screen with no thumbnail path. setup() runs create,
     * start and resume, so the activity has made its choice by the time this returns.
     */
    private static ActivityController<FBLoginActivity> start() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FBLoginActivity.class);
        i.putExtra("com.light.facebook.action", 1);
        i.putExtra("com.light.facebook.action.data.app_name", "MicroFilm");
        i.putExtra("com.light.facebook.action.data.data_path", "file:///sdcard/MicroFilm/trip.mp4");
        i.putExtra("com.light.facebook.action.data.message_tag", "#tag");
        i.putExtra("com.light.facebook.action.data.description", "My trip");
        return Robolectric.buildActivity(FBLoginActivity.class, i).setup();
    }

    @Test
    public void aHeldTokenHandsThePostScreenOnThroughTheLoginCallback() {
        // An account of type "com.facebook.auth.login" on the device, together with the held
        // token, lets the activity skip the SDK dialog.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("me@example.com", "com.facebook.auth.login"));
        AccessToken.setCurrentAccessToken(new AccessToken("token", "1234", "42",
                Arrays.asList("public_profile"), null, null, null, null));

        ActivityController<FBLoginActivity> controller = start();
        // The activity finished during setup without starting any login.
        assertTrue(controller.get().isFinishing());
        // Reports are checked only after destroy, so one made at any point of the lifecycle is
        // caught.
        controller.destroy();

        // Exactly one success, with source 0.
        assertEquals(Arrays.asList("success 0"), mEvents);
        Intent post = mHandedOn.get(0);
        assertEquals(PostVideoActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("MicroFilm", post.getStringExtra("com.light.facebook.action.data.app_name"));
        assertEquals("file:///sdcard/MicroFilm/trip.mp4", post.getStringExtra("com.light.facebook.action.data.data_path"));
        assertEquals("#tag", post.getStringExtra("com.light.facebook.action.data.message_tag"));
        assertEquals("My trip", post.getStringExtra("com.light.facebook.action.data.description"));
    }

    @Test
    public void withoutATokenTheSdkLoginDialogRunsAndACancelIsReported() {
        ActivityController<FBLoginActivity> controller = start();
        ShadowActivity shadow = shadowOf(controller.get());
        // The SDK's login screen was started for a result from this activity.
        ShadowActivity.IntentForResult dialog = shadow.getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), dialog.intent.getComponent().getClassName());

        // Returns a cancel with no data, as if the user had closed the dialog.
        shadow.receiveResult(dialog.intent, Activity.RESULT_CANCELED, null);
        assertTrue(controller.get().isFinishing());
        controller.destroy();

        // The cancel becomes one failure with code 57602, and nothing is handed on.
        assertEquals(Arrays.asList("fail 57602"), mEvents);
        assertEquals(0, mHandedOn.size());
    }
}
