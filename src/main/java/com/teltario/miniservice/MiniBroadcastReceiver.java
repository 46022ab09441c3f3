/*
 * Schedules the daily and weekly reminder alarms that NotifyBroadcast handles, and keeps the
 * counters in the shared MiniPreference file that limit them. Battery broadcasts set a flag that
 * NotifyBroadcast checks, and date changes zero the counters. A battery-okay or power-connected
 * broadcast resets the counters after a day change and, once per process, arms both alarms. Each
 * target time is saved before its alarm is set. NotifyBroadcast sends the weeklyupdate or
 * dailyupdate action back with the current time, and the stored target is then either re-armed or
 * replaced.
 */
package com.teltario.miniservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class MiniBroadcastReceiver extends BroadcastReceiver {

    public static final boolean DEBUG = Build.TYPE.equals("userdebug");
    /**
     * Static, so it lasts only as long as the process. After a restart, the next battery-okay or
     * power-connected broadcast arms both alarms again.
     */
    private static boolean isAlarmSet = false;
    private final String TAG = MiniBroadcastReceiver.class.getSimpleName();
    /**
     * These key names must match NotifyBroadcast's, which reads and increments the same entries in
     * the same file.
     */
    private final String MINI_PREFERENCE = "MiniPreference";
    private final String LAST_NOTIFY_TIME = "last_notify_time";
    private final String NEXT_NOTIFY_WEEKLYTIME ="next_notify_weeklyTime";
    private final String NEXT_NOTIFY_DAILYTIME = "next_notify_dailyTime";
    private final String IS_FIRST_TIME_SET_DAILY_ALARM = "is_first_time_set_daily_alarm";
    private final String CURRENT_TIME = "current_time";
    private final String DAILY_COUNT = "daily_count";
    private final String DAILY_COUNT_FOR_WEEKLY = "daily_count_for_weekly";
    private final String IS_BATTERY_OKAY = "is_battery_okay";

    private Calendar lastNotifiedDate;
    private Calendar currentDate;
    private SharedPreferences miniPreference;

    @Override
    public void onReceive(final Context context, Intent intent) {

        miniPreference = context.getSharedPreferences(
                 MINI_PREFERENCE, Context.MODE_PRIVATE);
        if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
            if (DEBUG) { }
            // While this is false, NotifyBroadcast ignores every alarm until a battery-okay or
            // power-connected broadcast sets it back to true.
            miniPreference.edit().putBoolean(IS_BATTERY_OKAY, false).apply();
        }

        if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
            if (DEBUG) { }
            miniPreference.edit().putInt(DAILY_COUNT, 0).apply();
            miniPreference.edit().putInt(DAILY_COUNT_FOR_WEEKLY, 0).apply();
        }

        if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)
                || intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            if (DEBUG) { }
            miniPreference.edit().putBoolean(IS_BATTERY_OKAY, true).apply();

            currentDate = Calendar.getInstance();
            lastNotifiedDate = Calendar.getInstance();

            // With no stored notify time, the default 0 gives the epoch, so a reset happens unless
            // today's day of year matches the epoch's.
            lastNotifiedDate.setTimeInMillis(miniPreference.getLong(LAST_NOTIFY_TIME, 0));
            //Reset daily count if need, because already past next day
            if (checkIfNeedToReset(currentDate, lastNotifiedDate)) {
                if (DEBUG) { }
                miniPreference.edit().putInt(DAILY_COUNT, 0).apply();
                miniPreference.edit().putInt(DAILY_COUNT_FOR_WEEKLY, 0).apply();
            }

            if (!isAlarmSet) {
                isAlarmSet = true;
                if (DEBUG) { }
                updateWeeklyNotification(currentDate.getTimeInMillis(), context);
                updateDailyNotification(currentDate.getTimeInMillis(), context);
            }
        }

        //Next Weekly Notification
        if (intent.getAction().equals("com.teltario.miniservice.weeklyupdate")) {
            if (DEBUG) { }
            miniPreference = context.getSharedPreferences(
                    MINI_PREFERENCE, Context.MODE_PRIVATE);
            long next = miniPreference.getLong(NEXT_NOTIFY_WEEKLYTIME, 0);
            long current = intent.getLongExtra(CURRENT_TIME,0);
            // A target at or after the sender's time is armed again unchanged. Otherwise a new
            // target is computed from that time.
            if (next >= current) {
                //need to set next timer and not need to calculate this time.
                setNextNotifyTimer_Week(next, context);
            }
            else {
                //current time exceed than notification time
                updateWeeklyNotification(current, context);
            }

        }

        //Next Daily Notification
        if (intent.getAction().equals("com.teltario.miniservice.dailyupdate")) {
            if (DEBUG) { }
            miniPreference = context.getSharedPreferences(
                    MINI_PREFERENCE, Context.MODE_PRIVATE);
            long next = miniPreference.getLong(NEXT_NOTIFY_DAILYTIME, 0);
            long current = intent.getLongExtra(CURRENT_TIME,0);
            // Usually the target that just fired is before current. In that case
            // updateDailyNotification moves on to the next 21:00.
            if (next >= current) {
                //need to set next timer and not need to calculate this time.
                setNextNotifyTimer_Daily(next, context);
            }
            else {
                //current time exceed than notification time
                updateDailyNotification(current, context);
            }

        }

    }

    /**
     * Uses now only to skip zero and computes from the device clock. It moves one week ahead
     * unless today is Sunday, then picks Monday 12:00:00 in that Sunday-first week. On a Wednesday
     * it lands five days ahead. On a Monday at 10:00 it lands on next Monday, not today. On a
     * Sunday it lands on the next day. Milliseconds carry over from the clock.
     */
    public void updateWeeklyNotification(final long now, Context context) {
        if (now != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            Calendar mCalTest = Calendar.getInstance();

            int dayOfWeek = mCalTest.get(Calendar.DAY_OF_WEEK);
            if (dayOfWeek != Calendar.SUNDAY) {
                cal.add(Calendar.WEEK_OF_MONTH, 1);
            }

            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            miniPreference = context.getSharedPreferences(
                    MINI_PREFERENCE, Context.MODE_PRIVATE);

            // Stored before arming so that the weeklyupdate branch can compare the fired alarm's
            // time against it.
            miniPreference.edit().putLong(NEXT_NOTIFY_WEEKLYTIME, cal.getTimeInMillis()).apply();

            setNextNotifyTimer_Week(cal.getTimeInMillis(), context);
        }
    }

    /**
     * Request code 2, the WEEKLY_CHECK action and FLAG_CANCEL_CURRENT replace any pending weekly
     * alarm without touching the daily one. RTC alarms do not wake a sleeping device; they are
     * delivered when it next wakes.
     */
    public void setNextNotifyTimer_Week(long nextTimeInMillis, Context context) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(nextTimeInMillis);
        if (DEBUG) { }
        Intent alarmIntent  = new Intent(context, NotifyBroadcast.class);
        alarmIntent.setAction("WEEKLY_CHECK");
        alarmIntent.putExtra("Intent_Type", 2);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 2, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // From API 19, plain set may be deferred, so setExact is used to keep the target time.
        // Where exact alarms need a permission it throws SecurityException, and then no alarm is
        // set.
        if(Build.VERSION.SDK_INT >= 19) {
            try {
                alarmMgr.setExact(AlarmManager.RTC, nextTimeInMillis, pi);
            } catch (SecurityException e) {
                Log.e(TAG, "SecurityException");
                e.printStackTrace();
            }
        }
        else {
            alarmMgr.set(AlarmManager.RTC, nextTimeInMillis, pi);
        }
    }

    /**
     * A stored time still in the future is simply re-armed. Otherwise the first call targets today
     * at 21:00, and later calls target the next 21:00 still ahead. For example, called at 22:30 on
     * a Tuesday, a later call schedules Wednesday at 21:00. A first call made after 21:00 targets a
     * time already past.
     */
    public void updateDailyNotification(final long now, Context context) {
        if (now != 0) {
            miniPreference = context.getSharedPreferences(
                    MINI_PREFERENCE, Context.MODE_PRIVATE);
            // Cleared as soon as it is read as true, so only one computation ever skips moving to
            // the next day.
            Boolean isFirstTime = miniPreference.getBoolean(IS_FIRST_TIME_SET_DAILY_ALARM, true);

            long mNextNotifyDailyTimeInMS = miniPreference.getLong(NEXT_NOTIFY_DAILYTIME, 0);

            if (mNextNotifyDailyTimeInMS > now) {
                setNextNotifyTimer_Daily(mNextNotifyDailyTimeInMS, context);
            }
            else {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(now);
                if (isFirstTime) {
                    miniPreference.edit().putBoolean(IS_FIRST_TIME_SET_DAILY_ALARM, false).apply();
                }

                // Seconds are zeroed, but milliseconds keep the value from now.
                cal.set(Calendar.HOUR_OF_DAY, 21);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                if (!isFirstTime && cal.getTimeInMillis() <= now) {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                }

                miniPreference.edit().putLong(NEXT_NOTIFY_DAILYTIME, cal.getTimeInMillis()).apply();
                setNextNotifyTimer_Daily(cal.getTimeInMillis(), context);
            }
        }
    }

    /**
     * Weekday targets carry Intent_Type 0 and weekend targets 1. Both use request code 0 and no
     * action, so they match the same PendingIntent. FLAG_UPDATE_CURRENT swaps in the new
     * Intent_Type, and setting the alarm replaces any pending daily alarm.
     */
    public void setNextNotifyTimer_Daily(long nextTimeInMillis, Context context) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(nextTimeInMillis);
        if (DEBUG) { }
        int dayType;
        if (isWeekday(cal)) {
            if (DEBUG) { }
            dayType = 0;
        } else if (isWeekend(cal)) {
            if (DEBUG) { }
            dayType = 1;
        } else {
            return;
        }

        Intent alarmIntent  = new Intent(context, NotifyBroadcast.class);
        alarmIntent.putExtra("Intent_Type", dayType);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        if(Build.VERSION.SDK_INT >= 19) {
            try{
                alarmMgr.setExact(AlarmManager.RTC, nextTimeInMillis, pi);
            }
            catch(SecurityException e)
            {
                Log.e(TAG, "SecurityException");
                e.printStackTrace();
            }
        }
        else {
            alarmMgr.set(AlarmManager.RTC, nextTimeInMillis, pi);
        }
    }

    public boolean isWeekday (Calendar cal) {
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        switch(dayOfWeek) {
            case Calendar.MONDAY:
            case Calendar.TUESDAY:
            case Calendar.WEDNESDAY:
            case Calendar.THURSDAY:
            case Calendar.FRIDAY:
                return true;
            default:
                return false;
        }
    }

    public boolean isWeekend (Calendar cal){
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        switch(dayOfWeek) {
            case Calendar.SATURDAY:
            case Calendar.SUNDAY:
                return true;
            default:
                return false;
        }
    }

    /**
     * Compares only the day of year and ignores the year. 10 March against 12 March gives 2 and
     * resets. The same date a year apart gives 0 and does not reset. 31 December against 1 January
     * gives 364 and resets.
     */
    public boolean checkIfNeedToReset(Calendar currDate, Calendar preDate) {
        int diff = Math.abs(currDate.get(Calendar.DAY_OF_YEAR) - preDate.get(Calendar.DAY_OF_YEAR));
        return (diff > 0) ? true : false;
    }
}
