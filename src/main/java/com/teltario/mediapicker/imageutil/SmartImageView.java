package com.teltario.mediapicker.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An ImageView that shows a photo or video thumbnail from a path or URL, loaded through WebImage
 * on a small shared thread pool. An image already in the memory cache is shown at once.
 */
public class SmartImageView extends ImageView {
    private static final int LOADING_THREADS = 4;
    private static ExecutorService sThreadPool = Executors.newFixedThreadPool(LOADING_THREADS);
    private static final HashSet<SmartImageTask> sTasks = new HashSet<SmartImageTask>();

    private SmartImageTask mCurrentTask;
    private boolean mSecure = false;
    private String mAccessToken = null;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Later URLs are fetched with the token as Bearer authorization (Drive links). */
    public void setSecure(boolean secure, String accessToken) {
        mSecure = secure;
        mAccessToken = accessToken;
    }

    public void setImageUrl(String url, SmartImageTask.OnCompleteListener completeListener) {
        setImageUrl(url, null, null, completeListener);
    }

    /**
     * Shows the loading image while the URL loads, then the bitmap, or the fallback image when
     * the load failed.
     */
    public void setImageUrl(String url, Integer fallbackResource, Integer loadingResource,
            SmartImageTask.OnCompleteListener completeListener) {
        setImage(new WebImage(url, mSecure, mAccessToken), url, fallbackResource, loadingResource,
                completeListener, false);
    }

    /** As setImageUrl, for a video: the thumbnail of its first frame. */
    public void setImageUrlVideo(String url, Integer fallbackResource, Integer loadingResource,
            SmartImageTask.OnCompleteListener completeListener) {
        setImage(new WebImage(url, mSecure, mAccessToken), url, fallbackResource, loadingResource,
                completeListener, true);
    }

    private void setImage(SmartImage image, String url, final Integer fallbackResource, Integer loadingResource,
            final SmartImageTask.OnCompleteListener completeListener, boolean video) {
        cancelLoading();

        Bitmap cached = WebImage.getBitmapInLRUCache(url);
        if (cached != null) {
            setImageBitmap(cached);
            if (completeListener != null) {
                completeListener.onComplete();
            }
            return;
        }

        if (loadingResource != null) {
            setImageResource(loadingResource);
        }

        mCurrentTask = new SmartImageTask(getContext(), image, video, new SmartImageTask.BitmapCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                mCurrentTask = null;
                if (bitmap != null) {
                    setImageBitmap(bitmap);
                } else if (fallbackResource != null) {
                    setImageResource(fallbackResource);
                }
                if (completeListener != null) {
                    completeListener.onComplete();
                }
            }
        });
        synchronized (sTasks) {
            sTasks.add(mCurrentTask);
            sThreadPool.execute(mCurrentTask);
        }
    }

    /** Stops this view's load, if one is running; nothing is shown for it. */
    public void cancelLoading() {
        if (mCurrentTask != null) {
            mCurrentTask.cancel();
            taskDone(mCurrentTask);
            mCurrentTask = null;
        }
    }

    public boolean isLoading() {
        return mCurrentTask != null && !mCurrentTask.isCancelled();
    }

    static void taskDone(SmartImageTask task) {
        synchronized (sTasks) {
            sTasks.remove(task);
        }
    }

    /** Cancels every load of every view and frees the memory they held. */
    public static void cancelAllTasks() {
        cancelAllTasksButNotGC();
        System.gc();
    }

    /** Cancels every load of every view, queued or running. */
    public static void cancelAllTasksButNotGC() {
        synchronized (sTasks) {
            for (SmartImageTask task : new ArrayList<SmartImageTask>(sTasks)) {
                task.cancel();
            }
            sTasks.clear();
            sThreadPool.shutdownNow();
            sThreadPool = Executors.newFixedThreadPool(LOADING_THREADS);
        }
    }
}
