/*
 * Uploads one video to YouTube through the API client's resumable media upload and reports each
 * stage in a single status-bar notification, id 5566, which upload, notifyFailedUpload and
 * cancelUploading all overwrite. upload fills in public privacy, title, description and tags, and
 * stores the stream in the static mInputStream. It then blocks in execute() while a progress
 * listener updates the notification; that notification's Cancel action broadcasts to
 * CancellingButtonListener, which calls cancelUploading to close the shared stream. On failure it
 * posts a failed notification and, depending on the error, broadcasts an authorization request or
 * opens CreateChannelActivity to create a channel and upload again.
 */
package com.teltario.microfilm.youtube.upload;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.teltario.microfilm.R;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Uploads a video file to YouTube using a resumable upload and displays the progress.
 */
public class ResumableUpload {
    private static final String TAG = "ResumableUpload";

    /**
     * Acts on the Cancel action's broadcast, but only for the action string set on the pending
     * intent in upload, and passes the application context on.
     */
    public static class CancellingButtonListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null && intent != null &&
                    intent.getAction() != null &&
                    intent.getAction().equals("android.intent.action.ACTION_CANCELLING_UPLOAD_VIDEO_TO_YOUTUBE")) {
                ResumableUpload.cancelUploading(context.getApplicationContext());
            }
        }
    }

    /**
     * Holds the stream of the current upload so that cancelUploading can close it; a later call to
     * upload replaces it.
     */
    private static InputStream mInputStream = null;
    /**
     * Uploads user selected video in the resumable manner.
     */
    public static String upload(YouTube youtube, InputStream input, long size, Uri videoUri, String accountName, Context context, String title, int mode, String themeEn) {
        String videoId = null;
        final Context localContext = context;
        final NotificationManager notificationManager = (NotificationManager) localContext.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(localContext);

        try {
            Video videoObjectDefiningMetadata = new Video();
            VideoStatus status = new VideoStatus();
            VideoSnippet snippet = new VideoSnippet();

            mInputStream = input;
            InputStreamContent mediaContent = new InputStreamContent("video/*", new BufferedInputStream(mInputStream));

            int iconRes = 0;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                iconRes = R.mipmap.app_icon_release;
            }
            else {
                iconRes = R.drawable.white_launcher_icon;

                builder.setColor(ContextCompat.getColor(localContext, R.color.notification_icon_background_color));
            }

            builder.setContentTitle(localContext.getString(R.string.processing_video))
                    .setSmallIcon(iconRes)
                    .setContentText("");
            builder.setAutoCancel(true);
            // The first notification shows "processing" before any network work starts. It cancels
            // itself when tapped, and each later notify with the same id replaces it in place.
            notificationManager.notify(5566, builder.build());

            // Setting the video to public mode
            status.setPrivacyStatus("public");
            videoObjectDefiningMetadata.setStatus(status);

            // The description and the tags use the current calendar year. Mode 1001 maps to the
            // Theme tag, and any other value maps to SlideShow.
            String year = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
            String modeTag = null;
            if (mode == 1001) {
                modeTag = "Theme";
            }
            else {
                modeTag = "SlideShow";
            }

            snippet.setTitle(title);
            snippet.setDescription("My MiniMovie - " + themeEn + " for " + year + " (ZenUI)");

            // Whitespace is stripped from the theme name; for example, mode 1001 with themeEn
            // "Summer Fun" gives "#ThemeSummerFun". A null themeEn throws here, and the outer
            // catch posts the failed notification.
            String themeTag = "#" + modeTag + themeEn.replaceAll("\\s+","");
            snippet.setTags(Arrays.asList(new String[]{"#ZenUI", "#MiniMovie", themeTag}));

            videoObjectDefiningMetadata.setSnippet(snippet);
            // The declared length gives the uploader the total that getProgress() divides the
            // uploaded bytes by.
            mediaContent.setLength(size);
            try {
                YouTube.Videos.Insert videoInsert = youtube.videos().insert("snippet,statistics,status", videoObjectDefiningMetadata, mediaContent);
                MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();
                // With direct upload off, the client uses the resumable protocol: an initiation
                // request first, then the media in chunks.
                uploader.setDirectUploadEnabled(false);

                MediaHttpUploaderProgressListener progressListener = new MediaHttpUploaderProgressListener() {

                    @Override
                    public void progressChanged(MediaHttpUploader uploader) throws IOException {

                        // Every branch reuses the same builder, so whatever one state adds, such
                        // as the Cancel action, stays in later notifications until it is cleared.
                        switch (uploader.getUploadState()) {
                            case INITIATION_STARTED:
                                Log.d(TAG, "INITIATION_STARTED");

                                builder.setContentTitle(localContext.getString(R.string.processing_video))
                                        .setProgress((int) size, (int) uploader.getNumBytesUploaded(), true);

                                Intent cancellingIntent = new Intent(localContext, CancellingButtonListener.class);
                                cancellingIntent.setAction("android.intent.action.ACTION_CANCELLING_UPLOAD_VIDEO_TO_YOUTUBE");
                                // FLAG_CANCEL_CURRENT drops any earlier pending intent with the
                                // same request code, so the Cancel button carries this freshly
                                // built intent.
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(localContext, 7788, cancellingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                                builder.addAction(R.drawable.asus_ic_cancel, localContext.getString(R.string.cancel), pendingIntent);

                                notificationManager.notify(5566, builder.build());
                                break;

                            case INITIATION_COMPLETE:
                                Log.d(TAG, "INITIATION_COMPLETE");

                                builder.setContentTitle(localContext.getString(R.string.uploading_video))
                                        .setProgress((int) size, (int) uploader.getNumBytesUploaded(), false);
                                notificationManager.notify(5566, builder.build());
                                break;

                            // percent is only logged; for example, a fraction of 0.425 logs 42%.
                            // The bar itself uses raw byte counts.
                            case MEDIA_IN_PROGRESS:
                                double percent = uploader.getProgress() * 100;
                                Log.d(TAG, "MEDIA_IN_PROGRESS, " + (int) percent + "%");
                                builder.setContentTitle(localContext.getString(R.string.uploading_video))
                                        .setProgress((int) size, (int) uploader.getNumBytesUploaded(), false);
                                notificationManager.notify(5566, builder.build());
                                break;

                            case MEDIA_COMPLETE:
                                Log.d(TAG, "MEDIA_COMPLETE");

                                // Turns the notification into the completion message with the done
                                // icon and no tap target, and setProgress(0, 0, false) removes the
                                // bar.
                                builder.setContentTitle(String.format(localContext.getString(R.string.app_upload_complete), localContext.getString(R.string.micromovie_title)))
                                        .setContentText(localContext.getString(R.string.upload_complete))
                                        .setSmallIcon(R.drawable.asus_upload_ic_done)
                                        .setContentInfo("")
                                        .setContentIntent(null)
                                        .setProgress(0, 0, false);
                                {
                                    // Clearing the builder's action list removes the Cancel button
                                    // that initiation added.
                                    if (builder.mActions != null) {
                                        builder.mActions.clear();
                                    } // if
                                }
                                notificationManager.notify(5566, builder.build());
                                break;

                            // NOT_STARTED counts as a failure and posts the failed notification
                            // with its default text.
                            case NOT_STARTED:
                                Log.e(TAG, "NOT_STARTED");
                                notifyFailedUpload(localContext, null, notificationManager, builder);

                                Log.e(getClass().getSimpleName(), "NOT_STARTED");
                                break;

                            default:
                                break;
                        } // switch
                    } // progressChanged
                }; // MediaHttpUploaderProgressListener

                uploader.setProgressListener(progressListener);

                // Blocks until the upload ends, calling the listener above on each state change;
                // the response carries the new video's id.
                Video returnedVideo = videoInsert.execute();
                Log.e(TAG, "Video upload completed");
                videoId = returnedVideo.getId();
                Log.e(TAG, String.format("videoId = [%s]", videoId));
            } // try
            catch (GooglePlayServicesAvailabilityIOException availabilityException) {
                Log.e(TAG, String.format("UserRecoverableAuthIOException: %s", availabilityException.
                        getMessage()));
                Log.e(TAG, "GooglePlayServicesAvailabilityIOException", availabilityException);
                notifyFailedUpload(localContext, availabilityException.getMessage(), notificationManager, builder);
            } // catch
            catch (UserRecoverableAuthIOException userRecoverableException) {
                String msg = String.format("UserRecoverableAuthIOException: %s", userRecoverableException.getMessage());

                Log.e(TAG, msg);
                Log.e(TAG, "UserRecoverableAuthIOException", userRecoverableException);
                notifyFailedUpload(localContext, userRecoverableException.getMessage(), notificationManager, builder);

                // Hands the exception's recovery intent to the app so that the user can grant
                // access; the upload is not retried here.
                requestAuth(localContext, userRecoverableException);
            } //userRecoverableException
            catch (IOException e) {
                Log.e(TAG, "IOException", e);
                notifyFailedUpload(localContext, null, notificationManager, builder);

                // the account has no YouTube channel yet: open channel creation, then upload again
                if (e.toString().contains("youtubeSignupRequired")) {
                    Intent intent = new Intent(context, CreateChannelActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    // NEW_TASK is needed because context may be a service or application context
                    // rather than an activity. The extras use the keys that CreateChannelActivity
                    // reads back.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(videoUri);
                    intent.putExtra("accountName", accountName);
                    intent.putExtra("upload_title_key", title);
                    intent.putExtra("upload_mode_key", mode);
                    intent.putExtra("upload_theme_en_key", themeEn);
                    context.startActivity(intent);
                }
                else {
                    e.printStackTrace();
                }
            } // IOException
            catch (Exception e) {
                notifyFailedUpload(localContext, null, notificationManager, builder);

                e.printStackTrace();
            }
        } // try
        catch (Exception e) {
            notifyFailedUpload(localContext, null, notificationManager, builder);

            e.printStackTrace();
        } // catch

        if (videoId == null) {
            notifyFailedUpload(localContext, null, notificationManager, builder);
        }

        return videoId;
    } // upload

    /**
     * Reuses the caller's builder, so the title, text and icon are overwritten while the earlier
     * color stays. A null or empty text falls back to the cancelled-upload message, so errors
     * without a message and user cancels read the same. Any exception while posting is printed and
     * ignored.
     */
    private static void notifyFailedUpload(Context context, String text, NotificationManager notificationManager, NotificationCompat.Builder builder) {
        try {
            builder.setContentTitle(context.getString(R.string.upload_failed));

            if (text != null && !text.isEmpty()) {
                builder.setContentText(text);
            }
            else {
                builder.setContentText(context.getString(R.string.youtube_video_upload_cancelled));
            }

            builder.setSmallIcon(R.drawable.asus_upload_ic_fail)
                    .setContentInfo("")
                    .setContentIntent(null)
                    .setProgress(0, 0, false);
            {
                // Removes the Cancel button, if initiation added one, so a failed notification
                // offers no cancel.
                if (builder.mActions != null) {
                    builder.mActions.clear();
                }
            }
            notificationManager.notify(5566, builder.build());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the upload notification with an indeterminate "cancelling" notification under the
     * same id, built on a fresh builder with no Cancel action, and then closes and clears the
     * shared stream. It does not stop execute() itself; the running upload can end when its next
     * read from the closed stream fails, and its own failure handling then replaces this
     * notification.
     */
    public static void cancelUploading(Context context) {
        Log.e(TAG, "cancelUploading");

        {
            try {
                final Context localContext = context;
                final NotificationManager notificationManager = (NotificationManager) localContext.getSystemService(Context.NOTIFICATION_SERVICE);
                final NotificationCompat.Builder builder = new NotificationCompat.Builder(localContext);

                int iconRes = 0;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    iconRes = R.mipmap.app_icon_release;
                }
                else {
                    iconRes = R.drawable.white_launcher_icon;

                    builder.setColor(ContextCompat.getColor(localContext, R.color.notification_icon_background_color));
                }

                builder.setContentTitle(localContext.getString(R.string.youtube_video_cancelling_upload))
                        .setSmallIcon(iconRes)
                        .setContentText("");
                builder.setAutoCancel(true);
                builder.setProgress(0, 0, true);
                {
                    if (builder.mActions != null) {
                        builder.mActions.clear();
                    }
                }
                notificationManager.notify(5566, builder.build());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // clean inputstream
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }

            // The field is cleared after closing, so a second cancel finds nothing to close; if
            // close throws, the field keeps the old stream.
            mInputStream = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The exception's recovery intent travels as an extra on a LocalBroadcastManager action, so
     * only receivers registered in this process for that action can start it, and nothing happens
     * if none is registered.
     */
    private static void requestAuth(Context mContext, UserRecoverableAuthIOException e) {
        // 1. Broadcast the details of the exception to tell the
        // interactive activity it is time to request user authorization.
        LocalBroadcastManager bm =
                LocalBroadcastManager.getInstance(mContext);
        // Get the intent to start for user authorization.
        Intent intent = e.getIntent();
        // Broadcast the intent for the interactive activity to start.
        Intent broadcast =
                new Intent("com.google.example.yt.RequestAuth");
        broadcast.putExtra("com.google.example.yt.RequestAuth.param", intent);
        bm.sendBroadcast(broadcast);
        Log.d(TAG,
                String.format("Sent broadcast %s",
                        "com.google.example.yt.RequestAuth"));
    }
}
