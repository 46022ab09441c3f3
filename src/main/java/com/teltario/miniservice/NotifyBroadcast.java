/*
 * Handles the reminder alarms set by MiniBroadcastReceiver and the finish signal for an instant
 * movie, all gated by the battery flag in the shared MiniPreference file. A daily alarm, handled
 * once per day, records the time, starts a background scan of today's camera photos and asks
 * MiniBroadcastReceiver for the next daily alarm. A weekly alarm, limited by its own daily
 * counter, broadcasts the instant action and asks for the next weekly alarm. When the scan finds
 * enough photos, a Handler broadcasts their paths. An intent flagged Recommend_Finish sends a
 * local finish broadcast, sets the red-dot flag and posts a notification.
 */
package com.teltario.miniservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.teltario.microfilm.R;

import java.util.ArrayList;
import java.util.Calendar;

public class NotifyBroadcast extends BroadcastReceiver {
    private final String TAG = "NotifyBroadcast";
    private final String MINI_PREFERENCE = "MiniPreference";
    private final String SHOW_RED_DOT = "show_red_dot";
    private final String LAST_NOTIFY_TIME = "last_notify_time";
    private final String DAILY_COUNT = "daily_count";
    private final String DAILY_COUNT_FOR_WEEKLY = "daily_count_for_weekly";
    private final String IS_BATTERY_OKAY = "is_battery_okay";

    /**
     * Set on each receive. The Handler uses it to send the scan result, because handleMessage has
     * no context of its own.
     */
    private Context mContext;

    /**
     * Serves as the pageId extra, the PendingIntent request code and the notification id.
     */
    private int RecommendPageId = 2;
    /**
     * With a limit of 1, each path fires once until MiniBroadcastReceiver zeroes its counter on a
     * new day.
     */
    private final int LIMIT_FOR_NOTIFY = 1;
    private SharedPreferences miniPreference;
    /**
     * Vibration pattern: wait 0 ms, vibrate 80 ms, pause 80 ms, vibrate 150 ms.
     */
    long[] tVibrate = { 0, 80, 80, 150 };
    /**
     * The fewest camera photos from today that the scan must find before it reports anything.
     */
    private final int LIMIT_PHOTO_SIZE = 5;
    private final int SCANFINISH = 1;

    @Override
    public void onReceive(final Context context, Intent intent) {
        mContext = context;
        if (intent == null) {
            Log.d(TAG, "NotifyBroadcast: intent = Null");
        }
        else {
            miniPreference = context.getSharedPreferences(
                    MINI_PREFERENCE, Context.MODE_PRIVATE);
            // Defaults to true, so alarms are handled until a low-battery broadcast has stored
            // false.
            boolean batteryOkay = miniPreference.getBoolean(IS_BATTERY_OKAY, true);
            if (intent != null && batteryOkay) {

                // Alarm intents carry only Intent_Type. The Recommend_ extras default to -1 or
                // false when absent, so a plain alarm never reaches the finish branch.
                int mType = intent.getIntExtra("Intent_Type", -1);
                int mRecommendType = intent.getIntExtra("Recommend_Intent_Type", -1);
                boolean mRecommendFinish = intent.getBooleanExtra("Recommend_Finish", false);
                int mID = intent.getIntExtra("Recommend_ID", -1);
                int mMiniMovieMode = intent.getIntExtra("Recommend_MiniMovieMode", -1);
                int mDayType = intent.getIntExtra("Recommend_DayType", -1);
                Log.e(TAG, "Recommend_ID: " + mID + ", mMiniMovieMode:" + mMiniMovieMode);
                Log.d(TAG, "NotifyBroadcast: mType: " + mType + " mRecommendType: "
                        + mRecommendType + " mRecommendFinish: " + mRecommendFinish);

                Calendar currentDate = Calendar.getInstance();

                switch (mType) {
                    case 0: //weekday
                    case 1: //weekEnd
                        int count = miniPreference.getInt(DAILY_COUNT, 0);
                        if (count < LIMIT_FOR_NOTIFY) {
                            // MiniBroadcastReceiver compares this saved time with today to decide
                            // whether to zero the counters.
                            miniPreference.edit().putLong(LAST_NOTIFY_TIME, currentDate.getTimeInMillis()).apply();
                            miniPreference.edit().putInt(DAILY_COUNT, miniPreference.getInt(DAILY_COUNT, 0) + 1).apply();

                            //start to scan
                            ArrayList<String> photoList = new ArrayList<>();
                            Log.d(TAG, "start to scan");
                            // The scan runs off the main thread and reports through mHandler only
                            // if it finds enough photos. The schedule update below is sent right
                            // away regardless.
                            new mScanThread(context, photoList, mType).start();

                            // Limited to this package. MiniBroadcastReceiver reads current_time
                            // and, because it falls after the target that just fired, schedules
                            // the next 21:00.
                            Intent mDailyUpdateIntent = new Intent();
                            mDailyUpdateIntent.putExtra("current_time", currentDate.getTimeInMillis());
                            mDailyUpdateIntent.setAction("com.teltario.miniservice.dailyupdate");
                            mDailyUpdateIntent.setPackage(context.getPackageName());
                            context.sendBroadcast(mDailyUpdateIntent);
                        }
                        break;
                    case 2: //weekly
                        int count2 = miniPreference.getInt(DAILY_COUNT_FOR_WEEKLY, 0);
                        if (count2 < LIMIT_FOR_NOTIFY) {
                            miniPreference.edit().putInt(DAILY_COUNT_FOR_WEEKLY, miniPreference.getInt(DAILY_COUNT_FOR_WEEKLY, 0) + 1).apply();
                            Log.d(TAG, "Notify for weekly instant movie");
                            // The weekly alarm sends the instant action with no photo list, unlike
                            // the scan result sent by mHandler.
                            Intent mWeeklyIntent = new Intent("com.teltario.microfilm.instant");
                            mWeeklyIntent.putExtra("Intent_Type", mType);
                            mWeeklyIntent.setPackage(context.getPackageName());
                            context.sendBroadcast(mWeeklyIntent);

                            Intent mWeeklyUpdateIntent = new Intent();
                            mWeeklyUpdateIntent.putExtra("current_time", currentDate.getTimeInMillis());
                            mWeeklyUpdateIntent.setAction("com.teltario.miniservice.weeklyupdate");
                            mWeeklyUpdateIntent.setPackage(context.getPackageName());
                            context.sendBroadcast(mWeeklyUpdateIntent);

                        }
                        break;
                }

                // Checked regardless of Intent_Type, so a single intent can both count as an alarm
                // and signal a finished movie.
                if (mRecommendFinish) {
                    Intent broadcastIntent = new Intent("Instant_Finish");
                    broadcastIntent.putExtra("InstantFinish", "Instant MiniMovie finish");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                    miniPreference.edit().putBoolean(SHOW_RED_DOT, true).apply();
                    notifyInstantMovie(context, mID, mMiniMovieMode, mDayType);
                }
            }
        }
    }

    /**
     * Tells the user the instant movie is ready. A tap opens TabMainActivity on the moments page,
     * and it opens the movie from these extras.
     */
    private void notifyInstantMovie(Context context, int id, int miniMovieMode, int dayType) {
        Intent mTabIntent = new Intent();
        mTabIntent.setClassName(context.getPackageName(), "com.teltario.microfilm.tab.TabMainActivity");
        // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TASK makes the
        // activity start in a fresh task with these extras.
        mTabIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mTabIntent.putExtra("isInstant", true);
        mTabIntent.putExtra("pageId", RecommendPageId);
        mTabIntent.putExtra("instant_id", id);
        mTabIntent.putExtra("instant_minimoivemode", miniMovieMode);
        mTabIntent.putExtra("mMiniMovieDayType", dayType);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code
        // 2. Notifying with the same tag and id replaces an earlier notification instead of adding
        // one.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, RecommendPageId, mTabIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification mNotification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.white_launcher_icon)
                .setColor(context.getResources().getColor(R.color.notification_icon_background_color))
                .setContentTitle(context.getString(R.string.instant_notification_title))
                .setContentText(context.getString(R.string.instant_notification_text))
                .setVibrate(tVibrate)
                .setContentIntent(mPendingIntent)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(TAG, RecommendPageId, mNotification);
    }

    /**
     * Collects the paths of today's JPEGs in a bucket named Camera, in any case, newest first,
     * into the list it was given.
     */
    private class mScanThread extends Thread {
        private Context mContext;
        private ArrayList<String> mFileList;
        private int mType;
        public mScanThread(Context context, ArrayList<String> fileList, int type) {
            mContext = context;
            mFileList = fileList;
            mType = type;
        }

        @Override
        public void run() {
            try {
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = mContext.getContentResolver();
                Calendar current = Calendar.getInstance();
                // Both bounds keep the current milliseconds. DATE_ADDED is in seconds, so the
                // bounds are divided by 1000, and the lower bound is exclusive: a photo added at
                // exactly 00:00:00 is not counted.
                Calendar beginTime = Calendar.getInstance();
                beginTime.set(Calendar.YEAR, current.get(Calendar.YEAR));
                beginTime.set(Calendar.MONTH, current.get(Calendar.MONTH));
                beginTime.set(Calendar.DAY_OF_MONTH, current.get(Calendar.DAY_OF_MONTH));
                beginTime.set(Calendar.HOUR_OF_DAY, 0);
                beginTime.set(Calendar.MINUTE, 0);
                beginTime.set(Calendar.SECOND, 0);
                Calendar endTime = Calendar.getInstance();
                endTime.set(Calendar.YEAR, current.get(Calendar.YEAR));
                endTime.set(Calendar.MONTH, current.get(Calendar.MONTH));
                endTime.set(Calendar.DAY_OF_MONTH, current.get(Calendar.DAY_OF_MONTH));
                endTime.set(Calendar.HOUR_OF_DAY, 23);
                endTime.set(Calendar.MINUTE, 59);
                endTime.set(Calendar.SECOND, 59);

                Cursor mCursor = mContentResolver.query(mImageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? and "
                                + MediaStore.Images.Media.DATE_ADDED +">? and "
                                + MediaStore.Images.Media.DATE_ADDED +"<=?",
                        new String[]{"image/jpeg",
                                String.valueOf(beginTime.getTimeInMillis()/1000),
                                String.valueOf(endTime.getTimeInMillis()/1000)},
                        "date_added DESC");
                if (mCursor != null) {
                    try {
                        while (mCursor.moveToNext()) {
                            String bucket = mCursor.getString(
                                    mCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                            if (bucket.equalsIgnoreCase("Camera")) {
                                String path = mCursor.getString(mCursor
                                        .getColumnIndex(MediaStore.Images.Media.DATA));
                                mFileList.add(path);
                            }
                        }
                    } finally {
                        mCursor.close();
                    }
                }
                Log.d(TAG, "scan finish!! photo: " + mFileList.size());

                // With 4 or fewer paths, nothing is sent.
                if (mFileList.size() >= LIMIT_PHOTO_SIZE) {
                    Message msg = new Message();
                    msg.what = SCANFINISH;
                    msg.obj = mFileList;
                    msg.arg1 = mType;
                    mHandler.sendMessage(msg);
                }
            } catch (SecurityException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created along with the receiver, so it handles messages on the thread that created the
     * receiver. The scan thread only posts results to it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SCANFINISH:
                    Intent mPreviewIntent = new Intent("com.teltario.microfilm.instant");
                    // Sends the photo paths and the day type with the instant action, limited to
                    // this package.
                    mPreviewIntent.putStringArrayListExtra("Photo_ArrayList", (ArrayList<String>)msg.obj);
                    mPreviewIntent.putExtra("Intent_Type", msg.arg1);
                    mPreviewIntent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(mPreviewIntent);
                    break;
            }
        }
    };
}
