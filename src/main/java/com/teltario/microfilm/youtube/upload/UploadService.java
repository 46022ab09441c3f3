/*
 * Uploads one video per queued intent to YouTube on the IntentService worker thread.
 * onHandleIntent copies the account, video Uri and title, mode and theme extras into fields and
 * builds an authorized YouTube client. It then runs the attempt loop, which calls tryUpload and
 * checks the videoId field that tryUpload sets. tryUpload measures the file, opens it through the
 * content resolver and passes everything to ResumableUpload.upload; a non-null result marks
 * success. Exceptions that escape are printed, and the intent ends either way.
 */
package com.teltario.microfilm.youtube.upload;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

import com.teltario.microfilm.youtube.data.YouTubeConstants;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Upload service to handle uploading videos to YouTube. This service operates in the
 * background, so even if the Activity which created it is no longer running, this
 * service will continue to operate until the upload has either finished
 * successfully, or failed.
 */
public class UploadService extends IntentService {

  /**
   * Rebuilt for each intent and read by tryUpload. tryUpload takes no arguments, so the fields
   * below carry each intent's input the same way.
   */
  private YouTube youTube;

  private Uri videoUri;

  private int uploadAttemptCount = 0;
  /**
   * Null means the last attempt failed. It is cleared for each intent so that an earlier upload's
   * ID cannot count as success.
   */
  private String videoId = null;
  String accountName = null;
  String title = null;
  int mode = 1001;
  String themeEn = null;

  public UploadService() {
    super("UploadService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    accountName = intent.getStringExtra("accountName");

    // The credential asks for the YouTube scopes for the chosen account. It gets exponential
    // back-off and the account name before the client is built around it.
    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
            getApplicationContext(), Arrays.asList(YouTubeConstants.SCOPES));

    HttpTransport transport = AndroidHttp.newCompatibleTransport();
    JsonFactory jsonFactory = new GsonFactory();

    // The Uri to the video to upload comes from the Intent
    videoUri = intent.getData();
    videoId = null;

    credential.setBackOff(new ExponentialBackOff());
    credential.setSelectedAccountName(accountName);

    youTube = new YouTube.Builder(transport, jsonFactory, credential)
        .setRootUrl(YouTubeConstants.getRootUrl())
        .setApplicationName(getApplicationContext().getPackageName())
        .build();

    title = intent.getStringExtra("upload_title_key");
    mode = intent.getIntExtra("upload_mode_key", 1001);
    themeEn = intent.getStringExtra("upload_theme_en_key");
    try {
      // Exceptions other than FileNotFoundException, such as those from the cursor or the upload,
      // end up here and are only printed.
      tryUploadAndShowSelectableNotification();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  private void tryUploadAndShowSelectableNotification() throws InterruptedException {
    // No reattempts: a failed upload is given up right away
    int MAX_TRY_COUNT = 0;
    // With MAX_TRY_COUNT at 0, the first failure reads uploadAttemptCount as 0, so 0 >= 0 holds
    // and the loop gives up after one attempt. A limit of n allows n retries, each after a
    // one-minute wait.
    while (true) {
      Log.e("UploadService", String.format("Uploading [%s] to YouTube", videoUri.toString()));
      tryUpload();

      if (videoId != null) {
        Log.e("UploadService", String.format("Uploaded video with ID: %s", videoId));
        break;
      } else {
        Log.e("UploadService", String.format("Failed to upload %s",
                videoUri.toString()));
        if (uploadAttemptCount++ >= MAX_TRY_COUNT) {
          Log.e("UploadService", String.format("Giving up on trying to upload %s after "
                  + "%d attempts", videoUri.toString(), uploadAttemptCount));
          break;
        } else {
          Log.e("UploadService", String.format("Will retry to upload the video ([%d] out of "
                  + "[%d] reattempts)", uploadAttemptCount, MAX_TRY_COUNT));
          sleepFor(60000);
        }
      }
    }
  }

  
  /**
   * Reads the byte length through a file descriptor that is closed at once, then opens a separate
   * stream for the upload body. If the provider has no DATA column, getColumnIndexOrThrow throws
   * IllegalArgumentException. The cursor and stream are closed in finally either way.
   */
  private void tryUpload() {
    InputStream is = null;
    Cursor cursor = null;
    String[] proj = { MediaColumns.DATA };
    try {
      // Retrieve the length of the file to upload (necessary when uploading
      // to YouTube).
      ParcelFileDescriptor fileDescriptor = this.getContentResolver()
          .openFileDescriptor(videoUri, "r");
      long fileSize = fileDescriptor.getStatSize();
      try {
        fileDescriptor.close();
      } catch (IOException e) {
        Log.e("UploadService", e.getMessage());
      }
      is = this.getContentResolver().openInputStream(videoUri);

      cursor = this.getContentResolver().query(videoUri, proj, null, null, null);
      cursor.getColumnIndexOrThrow(MediaColumns.DATA);
      cursor.moveToFirst();
      videoId = ResumableUpload.upload(youTube, is, fileSize, videoUri, accountName,
              this.getApplicationContext(), title, mode, themeEn);
    } catch (FileNotFoundException e) {
      Log.e("UploadService", e.getMessage());
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          Log.e("UploadService", e.getMessage());
        }
      }
    }
  }

  /**
   * An interrupt while sleeping throws InterruptedException, which leaves the retry loop and is
   * caught in onHandleIntent.
   */
  private static void sleepFor(int durationInMillis) throws InterruptedException {
    Log.e("UploadService", String.format("Sleeping for [%d] ms ...", durationInMillis));
    Thread.sleep(durationInMillis);
    Log.e("UploadService", String.format("Sleeping for [%d] ms ... done", durationInMillis));
  }
}
