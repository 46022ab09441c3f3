/*
 * Reacts to system and app broadcasts by asking zPush to register and by arming a
 * self-rescheduling alarm for later attempts. Boot, setup-wizard, locale and timezone events
 * register directly, the last two first flagging that device info needs updating; a failed boot
 * registration, and any package replacement, read an interval in days from GoogleTagMgr and arm an
 * alarm that fires back here as SCHEDULE_UPDATE. Each SCHEDULE_UPDATE registers again and re-arms
 * only on failure, so the retry chain ends after a success. Notification deletions go to
 * zAnalytics.
 */
package com.teltario.push.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.teltario.push.analytics.zAnalytics;
import com.teltario.push.util.GoogleTagMgr;
import com.teltario.push.util.SharedPreferencesUtil;
import com.teltario.push.zPush;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Receive BOOT_COMPLETED, or SETUP_WIZARD_FINISHED to register zPush
 */
public class RegisterBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = RegisterBroadcastReceiver.class.getName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        // All handling is skipped when Google Play services is missing outright; other non-success
        // states, such as needing an update, still proceed.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SERVICE_MISSING) {
            switch (intent.getAction()) {
                case Intent.ACTION_BOOT_COMPLETED:
                    Log.d(TAG, "ACTION_BOOT_COMPLETED");
                    // Registers after boot only on a provisioned device; before setup finishes,
                    // the setup wizard's Finished broadcast below does the registering instead.
                    if (getDeviceProvisioned(context) == 1) {
                        doRebootUpdate(context);
                    }
                    break;
                case "com.teltario.setupwizard.Finished":
                    zPush.getInstance(context).Register();
                    break;

                case Intent.ACTION_LOCALE_CHANGED:
                    Log.d(TAG, "ACTION_LOCALE_CHANGED");
                    SharedPreferencesUtil.setNeedUpdateInfo(context, true);
                    zPush.getInstance(context).Register();
                    break;

                case Intent.ACTION_TIMEZONE_CHANGED:
                    Log.d(TAG, "ACTION_TIMEZONE_CHANGED");
                    SharedPreferencesUtil.setNeedUpdateInfo(context, true);
                    zPush.getInstance(context).Register();
                    break;

                case "com.teltario.push.action.SCHEDULE_UPDATE":
                    Log.d(TAG, "ACTION_SCHEDULE_UPDATE");
                    // Window for the random delay, carried in the alarm's extra by scheduleUpdate;
                    // defaults to 604,800,000 ms (seven days) when absent.
                    int random_time = intent.getIntExtra("max_random_time", 1000 * 60 * 60 * 24 * 7);
                    doScheduleUpdate(context, random_time);
                    break;

                case Intent.ACTION_MY_PACKAGE_REPLACED:
                    Log.d(TAG, "ACTION_MY_PACKAGE_REPLACED");
                    // After an app update no registration is attempted here; only the next attempt
                    // is scheduled, using the tag manager's update interval, or seven days if that
                    // lookup fails.
                    GoogleTagMgr.getInstance(context)
                            .getUpdateIntervalDay(new GoogleTagMgr.Callback() {
                                @Override
                                public void OnFail() {
                                    scheduleUpdate(context, 1000 * 60 * 60 * 24 * 7);
                                }

                                @Override
                                public void OnResult(String data) {
                                    // Non-numeric or null data and non-positive values fall back
                                    // to seven days.
                                    int day = parseInteger(data, 7);
                                    if (day <= 0) {
                                        day = 7;
                                    }
                                    // Multiplies in long so large day counts cannot overflow, then
                                    // clamps to int: 7 days gives 604,800,000 ms, while 30 days
                                    // (2,592,000,000 ms) is cut to 2,147,483,647 ms, about 24.8
                                    // days.
                                    int time = (int) Math.min(1000L * 60 * 60 * 24 * day, Integer.MAX_VALUE);
                                    scheduleUpdate(context, time);
                                }
                            });
                    break;

                case "com.teltario.push.intent.DELETE":
                    zAnalytics.Dismiss(context, intent.getStringExtra("message_id"));
                    break;
            }
        }
    }

    private void doRebootUpdate(final Context context) {
        // Success needs no follow-up; only a failure schedules a retry, with the interval taken
        // from the tag manager's reboot setting.
        zPush.getInstance(context).Register(null, new zPush.OnZPushEvent() {

            @Override
            public void OnRegisterSuccess() {

            }

            @Override
            public void OnRegisterFail(Exception e) {
                if (context != null) {
                    GoogleTagMgr.getInstance(context)
                            .getRebootIntervalDay(new GoogleTagMgr.Callback() {
                                @Override
                                public void OnFail() {
                                    scheduleUpdate(context, 1000 * 60 * 60 * 24 * 7);
                                }

                                @Override
                                public void OnResult(String data) {
                                    int day = parseInteger(data, 7);
                                    if (day <= 0) {
                                        day = 7;
                                    }
                                    int time = (int) Math.min(1000L * 60 * 60 * 24 * day, Integer.MAX_VALUE);
                                    scheduleUpdate(context, time);
                                }
                            });
                }
            }
        });
    }

    private void doScheduleUpdate(final Context context, final int random_time) {
        zPush.getInstance(context).Register(null, new zPush.OnZPushEvent() {

            @Override
            public void OnRegisterSuccess() {

            }

            @Override
            public void OnRegisterFail(Exception e) {
                // Reuses the window this alarm carried, so each retry draws a fresh random delay
                // from the same range.
                scheduleUpdate(context, random_time);
            }
        });
    }

    /**
     * randomTime must be positive because Random.nextInt rejects zero or negatives; the alarm
     * fires at now plus a uniform delay in [0, randomTime) ms.
     */
    private void scheduleUpdate(Context context, int randomTime) {
        if (context != null) {
            Random random = new Random();
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MILLISECOND, random.nextInt(randomTime));
            Log.d(TAG, "UpdateAt:" + new Date(cal.getTimeInMillis()).toString());

            Intent intent = new Intent(context, RegisterBroadcastReceiver.class);
            intent.putExtra("max_random_time", randomTime);
            intent.setAction("com.teltario.push.action.SCHEDULE_UPDATE");

            // Fixed request code 1 with FLAG_UPDATE_CURRENT yields the same PendingIntent each
            // time with refreshed extras, and AlarmManager.set replaces any alarm already set for
            // it, so at most one scheduled update is pending.
            PendingIntent pi = PendingIntent.getBroadcast(context, 1, intent, PendingIntent
                    .FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        }
    }

    private int getDeviceProvisioned(Context context) {
        int result = 0;
        try {
            // Below API 17 the value is read from Settings.System using the Global key name; a
            // missing setting leaves the result at 0, which counts as not provisioned.
            if (android.os.Build.VERSION.SDK_INT < 17) {
                result = Settings.System.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED);
            } else {
                result = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED);
            }
        } catch (Settings.SettingNotFoundException e) {

        }
        return result;
    }

    private int parseInteger(String data, int defaultValue) {
        try {
            // parseInt throws NumberFormatException for null as well as for malformed text, so
            // both return defaultValue.
            return Integer.parseInt(data);
        } catch (NumberFormatException e) {

        }

        return defaultValue;
    }
}
