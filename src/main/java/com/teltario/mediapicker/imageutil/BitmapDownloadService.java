/*
 * Downloads the http sources among a list of chosen items into files in a hidden folder on
 * external storage, then reports a local path for every item over Binder. A client binds, calls
 * registerCallback with its callback and the notification title and text, then calls
 * startDownload; that call copies the list and returns at once while a worker thread runs
 * download. download first collects the sources whose files are still missing and fetches them one
 * by one, with report updating both the notification and the callback. It then maps each source to
 * a path, clears the busy flag and calls finishDownload.
 */
package com.teltario.mediapicker.imageutil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.mediapicker.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the chosen cloud items (http and https sources) to local files before the picker
 * hands its paths on. Local paths pass through unchanged; a source already downloaded is not
 * fetched again. Progress shows in a notification and goes to the registered callback, which at
 * the end receives the local path of every item that could be had, in the given order.
 */
public class BitmapDownloadService extends Service {
    private static final String TAG = "BitmapDownloadService";
    private static final String CLOUD_FOLDER = ".picker_cloud";
    private static final String CHANNEL_ID = "picker_download";
    private static final int NOTIFICATION_ID = 5301;
    /**
     * Everything from this marker to the end of a source is cut off before the request, but the
     * whole source still names the cached file.
     */
    private static final String DRIVE_ACCOUNT_PARAM = "&drive_account=";

    /**
     * Set from an accepted startDownload until download has built its result; requests made
     * meanwhile are dropped, not queued. volatile makes the clearing on the worker visible to
     * isDownloading on Binder threads.
     */
    private volatile boolean mDownloading = false;
    /**
     * Only one callback is kept and registerCallback replaces it; registering null clears it.
     * Progress and the final paths go to whichever callback is present when each is sent, so
     * register before calling startDownload.
     */
    private IServiceDownloaderCallback mCallback;
    private String mTitle = "";
    private String mMessage = "";
    private NotificationManager mNotificationManager;

    private final IServiceDownloader.Stub mBinder = new IServiceDownloader.Stub() {
        @Override
        public boolean isDownloading() {
            return mDownloading;
        }

        @Override
        public void startDownload(List<String> urls) {
            synchronized (BitmapDownloadService.this) {
                if (mDownloading || urls == null) {
                    return;
                }
                mDownloading = true;
            }
            final ArrayList<String> sources = new ArrayList<String>(urls);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(sources);
                }
            }, TAG).start();
        }

        @Override
        public void registerCallback(IServiceDownloaderCallback cb, String title, String message) {
            mCallback = cb;
            mTitle = title;
            mMessage = message;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** The local file that a cloud source is downloaded to. */
    public static String getCloudImagePath(String url) {
        // The file name is Tool.encrypt of the whole source, account marker included, plus ".jpg".
        // download checks this path before and after fetching, so the same source must give the
        // same path on each call.
        File dir = new File(Environment.getExternalStorageDirectory(), CLOUD_FOLDER);
        return new File(dir, Tool.encrypt(url) + ".jpg").getAbsolutePath();
    }

    private void download(ArrayList<String> sources) {
        // A source not starting with "http" is a local path and is never fetched; a repeated
        // source, or one whose file exists, is fetched at most once. Example: a (http, already
        // cached), b (http), b again and a local c give pending [b] and max 1, so the reports are
        // 0/1 and 1/1.
        ArrayList<String> pending = new ArrayList<String>();
        for (String source : sources) {
            if (source.startsWith("http") && !pending.contains(source)
                    && !new File(getCloudImagePath(source)).exists()) {
                pending.add(source);
            }
        }
        int max = pending.size();

        report(0, max);
        int count = 0;
        for (String source : pending) {
            fetch(source, new File(getCloudImagePath(source)));
            count++;
            report(count, max);
        }

        // Built from the full list, so order and repeats are kept: in the example, with b fetched,
        // the result is path(a), path(b), path(b), c; if b failed, its file is absent and the
        // result is path(a), c.
        ArrayList<String> paths = new ArrayList<String>();
        for (String source : sources) {
            if (source.startsWith("http")) {
                String path = getCloudImagePath(source);
                if (new File(path).exists()) {
                    paths.add(path);
                }
            } else {
                paths.add(source);
            }
        }

        // Cleared before the callback, so a client that starts again from finishDownload is not
        // turned away.
        mDownloading = false;
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
        if (mCallback != null) {
            try {
                mCallback.finishDownload(paths.toArray(new String[paths.size()]));
            } catch (RemoteException e) {
                Log.d(TAG, "finishDownload: " + e);
            }
        }
    }

    private void report(int count, int max) {
        showProgress(count, max);
        if (mCallback != null) {
            try {
                mCallback.progress(count, max);
            } catch (RemoteException e) {
                Log.d(TAG, "progress: " + e);
            }
        }
    }

    private void showProgress(int count, int max) {
        if (mNotificationManager == null) {
            return;
        }
        Notification.Builder builder;
        // From API 26 a notification needs a channel; repeating the call with the same id is
        // allowed, and the channel takes the registered title as its name.
        if (Build.VERSION.SDK_INT >= 26) {
            mNotificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, mTitle, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(mTitle)
                .setContentText(mMessage)
                .setProgress(max, count, false)
                .setOngoing(true);
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Fetches the source into the file through a temporary file, so a broken download leaves
     * nothing behind. Drive links carry the account after the source and are fetched with the
     * Drive token.
     */
    private void fetch(String source, File target) {
        String url = source;
        int account = url.indexOf(DRIVE_ACCOUNT_PARAM);
        if (account != -1) {
            url = url.substring(0, account);
        }
        File dir = target.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Bytes go to the target name plus ".part", and the target appears only by rename after
        // the whole body was read, so the exists checks in download never see a partial file.
        File temp = new File(dir, target.getName() + ".part");
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (url.startsWith("https://doc")) {
                conn.setRequestProperty("Authorization", "Bearer " + Tool.restoreAccessToken(this));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "HTTP " + conn.getResponseCode() + " for " + url);
                return;
            }
            in = conn.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Closed before the rename so that every byte is written; out is set to null so the
            // finally block does not close it again.
            out.close();
            out = null;
            if (!temp.renameTo(target)) {
                Log.d(TAG, "cannot move " + temp + " to " + target);
            }
        } catch (IOException e) {
            Log.d(TAG, "download failed: " + url + " " + e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // After a successful rename no file has the temporary name, so this removes only what
            // a failed download left.
            temp.delete();
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
