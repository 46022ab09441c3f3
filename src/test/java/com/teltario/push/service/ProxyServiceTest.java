/*
 * Sends one Parse push through PushReceiver and checks the stored Message, the notification's
 * title and text, and its tap and dismiss intents. It then runs ProxyService on the tap intent and
 * checks that the activity the push described is started.
 */
package com.teltario.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.parse.ParsePushBroadcastReceiver;
import com.teltario.microfilm.util.PushReceiver;
import com.teltario.push.bean.Message;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A Parse push becomes a notification; tapping it goes through ProxyService to the message's intent.
 * Nothing here starts Parse: the push SDK does, as in a process that a push has just started.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyServiceTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aPushOpensItsIntentThroughProxyService() throws Exception {
        // The target travels inside the JSON as an intent: URI from toUri(URI_INTENT_SCHEME), so
        // its action and data can be rebuilt when the tap is handled.
        Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("microfilm://inspiration"));
        JSONObject data = new JSONObject()
                .put("messageId", "m-1")
                .put("title", "New themes")
                .put("message", "Three new themes are in the store")
                .put("notificationType", "announcement")
                .put("intentString", target.toUri(Intent.URI_INTENT_SCHEME));
        Intent push = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE)
                .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data.toString());

        new PushReceiver().onReceive(mApp, push);
        assertEquals(1, Message.find(Message.class, "message_id = ?", "m-1").size());

        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New themes", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Three new themes are in the store", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Tapping goes to ProxyService, not to the target itself; the service gets the message id
        // and action_type "activity".
        Intent content = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ProxyService.class.getName(), content.getComponent().getClassName());
        assertEquals("m-1", content.getStringExtra("message_id"));
        assertEquals("activity", content.getStringExtra("action_type"));

        // Dismissing sends the DELETE action with the same message id.
        Intent delete = shadowOf(n.deleteIntent).getSavedIntent();
        assertEquals("com.teltario.push.intent.DELETE", delete.getAction());
        assertEquals("m-1", delete.getStringExtra("message_id"));

        // create() runs the service's setup; onHandleIntent is then called on the test thread, so
        // the started activity can be read right after it.
        ProxyService service = Robolectric.buildService(ProxyService.class, content).create().get();
        service.onHandleIntent(content);

        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Action and data match the target, so the intent rebuilt from intentString is the one
        // that was started.
        assertEquals(Uri.parse("microfilm://inspiration"), started.getData());
    }
}
