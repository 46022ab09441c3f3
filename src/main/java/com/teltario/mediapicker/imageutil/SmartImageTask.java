package com.teltario.mediapicker.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads one SmartImage on a pool thread and hands the bitmap (null when it failed) to the UI
 * thread. A cancelled task hands over nothing.
 */
public class SmartImageTask implements Runnable {

    /** Called on the UI thread once the image has been shown or the fallback put in its place. */
    public interface OnCompleteListener {
        void onComplete();
    }

    interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final Context mContext;
    private final SmartImage mImage;
    private final boolean mVideo;
    private final BitmapCallback mCallback;
    private volatile boolean mCancelled = false;

    SmartImageTask(Context context, SmartImage image, boolean video, BitmapCallback callback) {
        mContext = context;
        mImage = image;
        mVideo = video;
        mCallback = callback;
    }

    @Override
    public void run() {
        if (mCancelled) {
            return;
        }
        final Bitmap bitmap = mVideo ? mImage.getBitmapVideo(mContext) : mImage.getBitmap(mContext);
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCancelled) {
                    mCallback.onBitmap(bitmap);
                }
                SmartImageView.taskDone(SmartImageTask.this);
            }
        });
    }

    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }
}
