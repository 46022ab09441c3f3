/*
 * Drives FbMessengerActivity through a whole pick round trip under Robolectric. A pick intent
 * shaped as MessengerUtils reads it must resolve to that activity, and launching it must start
 * TabMainActivity with the picking flag set. A saved movie path is then handed to the
 * application's mFbMessengerActivity between pause and resume. After that the activity must be
 * finishing with RESULT_OK and a result intent carrying the file URI, the video/mp4 type and the
 * original thread token.
 */
package com.teltario.microfilm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.messenger.MessengerUtils;
import com.teltario.microfilm.tab.TabMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Messenger's pick opens the app, and the movie made for it goes back to Messenger's thread. */
@RunWith(RobolectricTestRunner.class)
public class FbMessengerActivityTest {

    @Test
    public void messengersPickOpensTheAppAndThePickedMovieGoesBackToTheThread() {
        Application app = RuntimeEnvironment.getApplication();
        // no Google Play services here: the SDK's advertising-id look-up can't bind
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Messenger's pick, as the SDK reads it: the thread category and the app link's extras
        Bundle extras = new Bundle();
        // "thread-7" is the value checked in the result's extra at the end, so it must survive the
        // whole round trip.
        extras.putString(MessengerUtils.EXTRA_THREAD_TOKEN_KEY, "thread-7");
        extras.putBoolean(MessengerUtils.EXTRA_IS_REPLY, true);
        Bundle appLink = new Bundle();
        // The thread data goes in the nested "extras" bundle of the al_applink_data extra, not in
        // the intent's top-level extras.
        appLink.putBundle("extras", extras);
        Intent pick = new Intent(Intent.ACTION_PICK)
                .addCategory(MessengerUtils.ORCA_THREAD_CATEGORY_20150314)
                .putExtra("al_applink_data", appLink);

        // MATCH_DEFAULT_ONLY only matches activities whose manifest filter also declares the
        // DEFAULT category, so this checks the declaration the way a launcher would resolve it.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(pick, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(FbMessengerActivity.class.getName(), resolved.activityInfo.name);

        // buildActivity needs an explicit component; setting it on the same intent keeps the
        // action, category and extras the activity reads.
        pick.setClassName(app, resolved.activityInfo.name);
        ActivityController<FbMessengerActivity> controller =
                Robolectric.buildActivity(FbMessengerActivity.class, pick).setup();
        FbMessengerActivity activity = controller.get();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabMainActivity.class.getName(), main.getComponent().getClassName());
        // The default of false makes a missing extra fail the check.
        assertTrue(main.getBooleanExtra("fb-messenger-picking-flag", false));

        // the editor hands over the movie it saved, as MicroMovieActivity does, and Messenger's screen is back
        controller.pause();
        ((MicroFilmImpl) app).mFbMessengerActivity.setSendedData(false, "file:///sdcard/Movies/MicroFilm/picked.mp4");
        controller.resume();

        // Finishing state, result code and result intent are all read from the same activity
        // instance after the resume.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Uri.parse("file:///sdcard/Movies/MicroFilm/picked.mp4"), result.getData());
        assertEquals("video/mp4", result.getType());
        assertEquals("thread-7", result.getStringExtra(MessengerUtils.EXTRA_THREAD_TOKEN_KEY));
    }
}
