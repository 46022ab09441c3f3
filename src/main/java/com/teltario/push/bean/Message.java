/*
 * A notification record persisted through SugarRecord in the message_v1 table, with messageId
 * marked unique. Besides plain fields it turns its stored strings into behaviour: notificationType
 * becomes a MessageType, intentString plus intentActionType decide how an Intent is launched, and
 * the icon fields are resolved to a bitmap or loaded into ImageViews.
 */
package com.teltario.push.bean;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.util.Date;

@Table(name = "message_v1")
public class Message extends SugarRecord {
    private static final String TAG = Message.class.getName();

    public enum MessageType {
        NONE,
        ANNOUNCEMENT,
        TIP,
        PROMOTION,
        EVENT;

        /**
         * Matching is exact and case-sensitive, so "Tip", an unknown word or null all give NONE.
         */
        public static MessageType typeOf(String type) {
            if (type != null) {
                switch (type) {
                    case "announcement":
                        return ANNOUNCEMENT;
                    case "tip":
                        return TIP;
                    case "promotion":
                        return PROMOTION;
                    case "event":
                        return EVENT;
                }
            }
            return NONE;
        }
    }

    /**
     * The column gets a uniqueness constraint, so each message id can be stored at most once.
     */
    @Unique
    private String messageId;
    private String title;
    private String message;
    private Date time;
    private String smallIconResourceName;
    private String largeIconUrl;
    private String bigImageUrl;
    /**
     * Raw type string; getMessageType maps it through MessageType.typeOf.
     */
    private String notificationType;
    private String notificationActionType;
    /**
     * Selects how startIntent launches: service, broadcast, or anything else for an activity.
     */
    private String intentActionType;
    private String intentString;
    private String packageName;
    /**
     * Builds the Intent from the stored intentString through zIntent; startIntent does nothing
     * when this returns null.
     */
    public Intent getIntent(Context context) {
        return zIntent.toIntent(context,getIntentString());
    }
    public void startIntent(Context context) {
        Intent intent = getIntent(context);
        if (intent != null) {
            String action_type = getIntentActionType();
            // TextUtils.equals accepts null, so a missing action type, like any value other than
            // service or broadcast, falls through to startActivity.
            if (TextUtils.equals(action_type, "service")) {
                Log.d(TAG, "startService");
                context.startService(intent);
            } else if (TextUtils.equals(action_type, "broadcast")) {
                Log.d(TAG, "sendBroadcast");
                context.sendBroadcast(intent);
            } else {
                Log.d(TAG, "startActivity");
                context.startActivity(intent);
            }
        }
    }

    public Bitmap getSmallIconBitmap(Context context) {
        // Looks the name up first among drawables and then among mipmaps of the calling app's own
        // package; getIdentifier returns 0 when no resource matches, which is what triggers the
        // second lookup.
        int resID = context.getResources().getIdentifier(getSmallIconResourceName(), "drawable", context.getPackageName());
        if (resID == 0) {
            resID = context.getResources().getIdentifier(getSmallIconResourceName(), "mipmap", context.getPackageName());
        }
        return BitmapFactory.decodeResource(context.getResources(), resID);
    }

    public void loadLargeIcon(ImageView imageView) {
        // Hands the URL to the shared ImageLoader, which fetches and sets the image
        // asynchronously, so the view may still be empty when this returns.
        ImageLoader.getInstance().displayImage(getLargeIconUrl(), imageView);
    }

    public void loadBigPicture(ImageView imageView) {
        ImageLoader.getInstance().displayImage(getBigImageUrl(), imageView);
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Same field as getTime; both names read the one stored time.
     */
    public Date getReceivedTime() {
        return time;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getSmallIconResourceName() {
        return smallIconResourceName;
    }

    public void setSmallIconResourceName(String smallIconResourceName) {
        this.smallIconResourceName = smallIconResourceName;
    }

    public String getLargeIconUrl() {
        return largeIconUrl;
    }

    public void setLargeIconUrl(String largeIconUrl) {
        this.largeIconUrl = largeIconUrl;
    }

    public String getNotificationType() {
        return notificationType;
    }

    /**
     * Derived on each call from the stored notificationType string rather than persisted, so it
     * changes whenever setNotificationType does.
     */
    public MessageType getMessageType() {
        return MessageType.typeOf(getNotificationType());
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public void setBigImageUrl(String bigImageUrl) {
        this.bigImageUrl = bigImageUrl;
    }

    public String getNotificationActionType() {
        return notificationActionType;
    }

    public void setNotificationActionType(String notificationActionType) {
        this.notificationActionType = notificationActionType;
    }

    public String getIntentActionType() {
        return intentActionType;
    }

    public void setIntentActionType(String intentActionType) {
        this.intentActionType = intentActionType;
    }

    public String getIntentString() {
        return intentString;
    }

    public void setIntentString(String intentString) {
        this.intentString = intentString;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
