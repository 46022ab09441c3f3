/*
 * Handles each incoming Parse push in a fixed order. Parse is initialized before the base receiver
 * runs. The push JSON then becomes a Message, which is saved even when its type is switched off,
 * and only after that is a notification built. The notification id comes from the message id, so
 * the tap, the dismiss and the later image updates all address the same notification. Web images
 * are fetched after the first post, and the notification is posted again as each one arrives.
 * Subclasses only choose the icon resources.
 */
package com.teltario.push.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.teltario.push.bean.Message;
import com.teltario.push.service.ProxyService;
import com.teltario.push.util.SharedPreferencesUtil;
import com.teltario.push.zPush;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Turns a Parse push into a zPush message and its notification. The push data (the
 * "com.parse.Data" JSON) names the message's fields: messageId, title, message (or Parse's
 * "alert"), smallIconResourceName, largeIconUrl, bigImageUrl, notificationType,
 * notificationActionType, intentActionType, intentString (an intent URI) and packageName.
 * The message is stored, and shown unless its type is switched off. A tap goes through
 * ProxyService, which reports the click and starts the message's intent; a dismiss is reported
 * to RegisterBroadcastReceiver. The app supplies the icons.
 */
public abstract class zParsePushBroadcastReceiver extends ParsePushBroadcastReceiver {
    private static final String TAG = zParsePushBroadcastReceiver.class.getName();
    private static final String CHANNEL_ID = "zpush";

    /**
     * Drawable resource id used as the status-bar icon for every notification, whatever
     * smallIconResourceName the message carries.
     */
    public abstract int getSmallIcon();

    /**
     * Drawable resource id decoded as the large icon, kept unless an image from largeIconUrl later
     * replaces it.
     */
    public abstract int getLargeIcon();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs before super.onReceive, which dispatches to onPushReceive. initializeParse is
        // guarded, so repeat broadcasts do no further setup.
        zPush.initializeParse(context);
        super.onReceive(context, intent);
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // KEY_PUSH_DATA is the base receiver's key for the push JSON. When that data is missing or
        // malformed, the push is dropped without a notification.
        Message message = toMessage(intent.getStringExtra(KEY_PUSH_DATA));
        if (message == null) {
            return;
        }

        // Saved before the enable check, so a message of a switched-off type is still stored, just
        // not shown.
        message.save();

        if (!SharedPreferencesUtil.isPushEnable(context, message.getMessageType())) {
            Log.d(TAG, "push disabled: " + message.getMessageType());
            return;
        }

        showNotification(context, intent, message);
    }

    /**
     * Each field is read with optString and a null fallback, so an absent key becomes null instead
     * of throwing; only data that is not a JSON object yields a null Message. The text falls back
     * to Parse's alert key: {"alert":"Hi"} gives the message "Hi". The time is when the push was
     * received.
     */
    private Message toMessage(String data) {
        if (data == null) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(data);
            Message message = new Message();
            message.setMessageId(json.optString("messageId", null));
            message.setTitle(json.optString("title", null));
            message.setMessage(json.optString("message", json.optString("alert", null)));
            message.setTime(new Date());
            message.setSmallIconResourceName(json.optString("smallIconResourceName", null));
            message.setLargeIconUrl(json.optString("largeIconUrl", null));
            message.setBigImageUrl(json.optString("bigImageUrl", null));
            message.setNotificationType(json.optString("notificationType", null));
            message.setNotificationActionType(json.optString("notificationActionType", null));
            message.setIntentActionType(json.optString("intentActionType", null));
            message.setIntentString(json.optString("intentString", null));
            message.setPackageName(json.optString("packageName", null));
            return message;
        } catch (JSONException e) {
            Log.e(TAG, "Unexpected JSONException when receiving push data: " + e);
        }

        return null;
    }

    private void showNotification(Context context, Intent parseIntent, Message message) {
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same message id gives the same notification id, so a repeated message replaces its
        // earlier notification. The PendingIntents below use this id as their request code.
        // Without a message id, the current time cast to int is used, so each such push gets a
        // notification of its own.
        final int id = (message.getMessageId() != null)
                ? message.getMessageId().hashCode() : (int) System.currentTimeMillis();

        // A message without an intent opens the app.
        Intent actionIntent = message.getIntent(context);
        if (actionIntent == null) {
            actionIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }

        // A tap starts ProxyService with the message id, the intent to start, the original Parse
        // intent, and how to start it. The last defaults to "activity" when the message names
        // none.
        Intent contentIntent = new Intent(context, ProxyService.class);
        contentIntent.putExtra("message_id", message.getMessageId());
        contentIntent.putExtra("action_intent", actionIntent);
        contentIntent.putExtra("parse_intent", parseIntent);
        contentIntent.putExtra("action_type", TextUtils.isEmpty(message.getIntentActionType())
                ? "activity" : message.getIntentActionType());

        // A dismissal broadcasts the DELETE action with the message id.
        Intent deleteIntent = new Intent(context, RegisterBroadcastReceiver.class);
        deleteIntent.setAction("com.teltario.push.intent.DELETE");
        deleteIntent.putExtra("message_id", message.getMessageId());

        // An empty or missing title falls back to the app's label.
        String title = TextUtils.isEmpty(message.getTitle())
                ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()
                : message.getTitle();

        final Notification.Builder builder;
        // From Android O a notification must go to a channel. The channel is created here on every
        // notification, with this message's title as its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // FLAG_UPDATE_CURRENT, together with request code id, makes a later message with the same
        // id refresh the extras of the earlier PendingIntents. Auto-cancel removes the
        // notification once it is tapped.
        builder.setSmallIcon(getSmallIcon())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getLargeIcon()))
                .setContentTitle(title)
                .setContentText(message.getMessage())
                .setTicker(message.getMessage())
                .setStyle(new Notification.BigTextStyle().bigText(message.getMessage()))
                .setWhen(message.getTime().getTime())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(PendingIntent.getService(context, id, contentIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(PendingIntent.getBroadcast(context, id, deleteIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));

        // Posted under TAG and id; both are needed to cancel or update it.
        notificationManager.notify(TAG, id, builder.build());

        // Pictures from the web replace the large icon and add a big picture when they arrive.
        if (!TextUtils.isEmpty(message.getLargeIconUrl()) || !TextUtils.isEmpty(message.getBigImageUrl())) {
            // The image loader is a process-wide singleton. It is initialized here with default
            // settings only when nothing has initialized it yet.
            ImageLoader imageLoader = ImageLoader.getInstance();
            if (!imageLoader.isInited()) {
                imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
            }

            // Final copy of the text, used below as the summary under the big picture.
            final String text = message.getMessage();
            if (!TextUtils.isEmpty(message.getLargeIconUrl())) {
                // Loaded asynchronously. On success the shared builder gets the new icon and the
                // notification is posted again under the same tag and id; a failed load leaves the
                // first post as it was.
                imageLoader.loadImage(message.getLargeIconUrl(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        builder.setLargeIcon(loadedImage);
                        notificationManager.notify(TAG, id, builder.build());
                    }
                });
            }
            if (!TextUtils.isEmpty(message.getBigImageUrl())) {
                // Also updates the shared builder. Since both listeners change that one builder,
                // whichever image arrives second is posted together with the first one's change.
                imageLoader.loadImage(message.getBigImageUrl(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        builder.setStyle(new Notification.BigPictureStyle()
                                .bigPicture(loadedImage).setSummaryText(text));
                        notificationManager.notify(TAG, id, builder.build());
                    }
                });
            }
        }
    }
}
