package com.teltario.lib.cv.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

/**
 * Hands the results of a download, made on a pool thread, to its listener on the main looper.
 */
public class DownloadCallback {

    public interface DownloadListener {
        void onSuccess(Bundle extraData);
        void onFail(Bundle error);
    }

    public interface DownloadProgressListener extends DownloadListener {
        void onProgress(int percentage);
    }

    private final DownloadListener mListener;
    private final Handler mHandler;

    public DownloadCallback(Context context, DownloadListener listener) {
        mListener = listener;
        mHandler = new Handler(context.getMainLooper());
    }

    public void callbackSUCCESS(Bundle result) {
        callbackSUCCESS(result, false, 0);
    }

    /**
     * With isCDNCheck the bundle also tells where the file came from: "download_log_type" holds
     * downloadFrom, one of Constants.DOWNLOAD_TYPE.
     */
    public void callbackSUCCESS(final Bundle result, boolean isCDNCheck, int downloadFrom) {
        if (isCDNCheck) {
            result.putInt("download_log_type", downloadFrom);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onSuccess(result);
            }
        });
    }

    public void callbackFail(final Bundle error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onFail(error);
            }
        });
    }

    /**
     * Only a DownloadProgressListener hears of progress ("KEY_PROGRESS", a percentage).
     */
    public void callbackProgress(Bundle progress) {
        if (mListener instanceof DownloadProgressListener) {
            final int percentage = progress.getInt("KEY_PROGRESS");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((DownloadProgressListener) mListener).onProgress(percentage);
                }
            });
        }
    }
}
