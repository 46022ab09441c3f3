/*
 * Feeds Parse push intents straight into PushReceiver and reads the results from the Message table
 * and Robolectric's notification manager shadow. A type switched off in preferences is stored but
 * not shown. A push without a title or intent opens the main tab under the app's name. Data that
 * is not JSON shows nothing.
 */
package com.teltario.push.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.parse.ParsePushBroadcastReceiver;
import com.teltario.microfilm.util.PushReceiver;
import com.teltario.push.bean.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which pushes are shown, and where a push without an intent leads. */
@RunWith(RobolectricTestRunner.class)
public class ZParsePushBroadcastReceiverTest {

    private Application mApp;
    private NotificationManager mNotificationManager;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mNotificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }


    /**
     * Wraps the JSON under KEY_PUSH_DATA of an ACTION_PUSH_RECEIVE intent; onReceive runs on the
     * test thread, so its results can be asserted right after.
     */
    private void receive(String data) {
        new PushReceiver().onReceive(mApp, new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE)
                .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data));
    }

    @Test
    public void aSwitchedOffTypeIsKeptButNotShownAndOtherTypesStillAre() {
        // The key ends with the type name in upper case, so "promotion" is matched by
        // push_enable_key_PROMOTION; commit() writes it before the push arrives.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean("push_enable_key_PROMOTION", false).commit();

        receive("{\"messageId\":\"p-1\",\"message\":\"Half price\",\"notificationType\":\"promotion\"}");
        assertEquals(1, Message.find(Message.class, "message_id = ?", "p-1").size());
        assertTrue(shadowOf(mNotificationManager).getAllNotifications().isEmpty());

        receive("{\"messageId\":\"t-1\",\"message\":\"Hold to reorder\",\"notificationType\":\"tip\"}");
        // Exactly one notification, the tip's, since the promotion added none.
        assertEquals(1, shadowOf(mNotificationManager).getAllNotifications().size());
    }

    @Test
    public void aPushWithoutAnIntentOpensTheAppUnderItsName() {
        receive("{\"messageId\":\"a-1\",\"alert\":\"Welcome\"}");

        Notification n = shadowOf(mNotificationManager).getAllNotifications().get(0);
        assertEquals(mApp.getString(com.teltario.microfilm.R.string.app_name),
                n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Welcome", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent wraps the app's intent in its action_intent extra; with no
        // intentString in the data, that intent is the main tab.
        Intent action = shadowOf(n.contentIntent).getSavedIntent().getParcelableExtra("action_intent");
        assertEquals("com.teltario.microfilm.tab.TabMainActivity", action.getComponent().getClassName());
    }

    @Test
    public void pushDataThatIsNoJsonShowsNothing() {
        receive("not json");
        assertTrue(shadowOf(mNotificationManager).getAllNotifications().isEmpty());
    }
}
