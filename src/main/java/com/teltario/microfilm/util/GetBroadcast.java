/*
 * A broadcast receiver that acts only when the app's own package is replaced by an update.
 * Depending on its flag, it first posts a notification that opens MainActivity. It then broadcasts
 * a badge-count update of 1 for the app and deletes the font files named in
 * ContentLoader.Content_Delete_Font from one content folder under the external files directory.
 * Failures during file deletion are caught and logged, so the receiver returns normally.
 */
package com.teltario.microfilm.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MainActivity;
import com.teltario.microfilm.config.ContentLoader;

import java.io.File;

public class GetBroadcast extends BroadcastReceiver{

    /**
     * This is per-instance state with a default of false. The notification block below runs only
     * when it is true.
     */
    private boolean mIsShowNotification = false;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Every other action received is ignored.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {

            Log.i("GetBroadcast", "ACTION_MY_PACKAGE_REPLACED");

            Log.i("getPackage", context.getPackageName());

            if (mIsShowNotification) {
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent launchIntent = new Intent(context, MainActivity.class);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER).setAction(Intent.ACTION_MAIN);
                // Request code 1 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent for
                // this launch intent and updates its extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context, 1, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_icon_release))
                        .setSmallIcon(getSmallIcon())
                        .setColor(context.getResources().getColor(R.color.notification_icon_background_color))
                        .setContentTitle(context.getResources().getString(R.string.notification_title))
                        .setContentText(context.getResources().getString(R.string.notification_text))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(context.getResources().getString(R.string.notification_text)))
                        .setContentIntent(pendingIntent)
                        .setOngoing(false).setAutoCancel(true);
                Notification aNotification = builder.build();
                // The tag (package name) and ID (1) are fixed, so a later update replaces this
                // notification instead of stacking a second one.
                mNotificationManager.notify(context.getPackageName(), 1, aNotification);
            }

            // This broadcast carries the package, the class name and a count of 1. The badge
            // changes only if some receiver on the device handles this action.
            Intent intentBadger = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intentBadger.putExtra("badge_count_package_name", "com.teltario.microfilm");
            intentBadger.putExtra("badge_count_class_name", "com.teltario.microfilm.tab.TabMainActivity");
            intentBadger.putExtra("badge_count", 1);
            context.sendBroadcast(intentBadger);

            try {
                File path = context.getExternalFilesDir(null);
                if (path != null) {
                    String folderPath = path.getPath();
                    File file = new File(folderPath + "/Content/ffe688a5014306635cd935f7169187b7db387cd5");
                    // Only files that exist inside an existing directory are deleted, and the
                    // result of delete() is not checked.
                    if (file.isDirectory()) {
                        for (String dlformat : ContentLoader.Content_Delete_Font) {
                            File themeFile = new File(file, dlformat);
                            if (themeFile.exists()) {
                                Log.e("GetBroadcast", "delete: " + themeFile.toString());
                                themeFile.delete();
                            }
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    public static int getSmallIcon() {
        // Before Lollipop the full-colour app icon is used. From Lollipop on, a white icon is
        // used, because the system draws small notification icons from their alpha only.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP
                ? R.mipmap.app_icon_release
                : R.drawable.white_launcher_icon;
    }
}
