/*
 * Calls the push registration receiver directly, in a context where Play services are installed,
 * and checks through Robolectric's alarm shadow which retry alarm it arms. One test covers a
 * scheduled registration that is refused. The other covers an app update that comes after the
 * remote settings failed to load. Both poll with 50 ms sleeps and main-looper idles because the
 * work runs on another thread.
 */
package com.teltario.push.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.teltario.push.util.ContainerHolderSingleton;
import com.teltario.push.util.GoogleTagMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The push registration retries itself on an alarm while the backend can't be reached. */
@RunWith(RobolectricTestRunner.class)
public class RegisterBroadcastReceiverTest {

    @Test
    public void aFailedScheduledRegistrationSchedulesTheNextTry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Play services are on the device (the receiver does nothing without them).
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = 8487000;
        shadowOf(app.getPackageManager()).installPackage(gms);

        // Taken before the broadcast so it bounds the trigger time from below; the assertions
        // accept any trigger from here up to one hour (the max_random_time) after the alarm is
        // found.
        long before = System.currentTimeMillis();
        Intent update = new Intent("com.teltario.push.action.SCHEDULE_UPDATE")
                .putExtra("max_random_time", 60 * 60 * 1000);
        new RegisterBroadcastReceiver().onReceive(app, update);

        // Registration runs on its own thread; Parse refuses the save (no network-state permission is
        // granted here), and the retry is armed.
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Up to 100 rounds of 50 ms, about 5 s; the next scheduled alarm stays null until the
        // background registration has failed and armed the retry.
        for (int i = 0; i < 100 && alarm == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            alarm = shadowOf(am).getNextScheduledAlarm();
        }
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before);
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60 * 60 * 1000);
        // The alarm's PendingIntent carries the same action, an explicit component and the same
        // window, so the next try can fail and reschedule in the same way.
        Intent next = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.teltario.push.action.SCHEDULE_UPDATE", next.getAction());
        assertEquals(RegisterBroadcastReceiver.class.getName(), next.getComponent().getClassName());
        assertEquals(60 * 60 * 1000, next.getIntExtra("max_random_time", 0));
    }

    @Test
    public void anUpdateAfterTheRemoteSettingsFailedToLoadIsStillScheduled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = 8487000;
        shadowOf(app.getPackageManager()).installPackage(gms);

        // The remote settings were asked for before and could not be loaded.
        GoogleTagMgr.getInstance(app);
        for (int i = 0; i < 300 && ContainerHolderSingleton.getContainerHolder() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(ContainerHolderSingleton.getContainerHolder().getContainer());

        // The app is updated: the next registration is armed within the default week.
        new RegisterBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (int i = 0; i < 40 && alarm == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            alarm = shadowOf(am).getNextScheduledAlarm();
        }
        assertNotNull(alarm);
        Intent next = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.teltario.push.action.SCHEDULE_UPDATE", next.getAction());
        // 1000·60·60·24·7 is 604,800,000 ms, one week, which still fits in an int extra.
        assertEquals(1000 * 60 * 60 * 24 * 7, next.getIntExtra("max_random_time", 0));
    }
}
