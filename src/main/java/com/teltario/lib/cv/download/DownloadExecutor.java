/*
 * Each nested subclass is built only through its getNew factory, so every call makes a fresh
 * fixed-size pool that the caller owns and must release. Runnables go in through execute, which
 * drops them once release has shut the pool down. The content subclass also keeps each
 * DownloadRunnable in a list from the moment it is queued until its run returns. That list is
 * guarded by a lock on itself, so cancel and isDownloading can find a download by its item ID
 * while it waits or runs.
 */
package com.teltario.lib.cv.download;

import com.teltario.lib.cv.Constants;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.utils.LogUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The four download pools, sized and named by Constants.Download: index and set JSON, thumbnails,
 * banners and content zips.
 */
public class DownloadExecutor {
    private static final String TAG = DownloadExecutor.class.getSimpleName();

    private final ExecutorService mPool;

    private DownloadExecutor(int size, final String name) {
        // Threads are named after the pool with a counter that starts at 1, giving name-1, name-2
        // and so on up to the pool size.
        mPool = Executors.newFixedThreadPool(size, new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, name + "-" + mCount.incrementAndGet());
            }
        });
    }

    public void execute(Runnable runnable) {
        // Checking first keeps a shut-down pool from throwing RejectedExecutionException; the
        // download is only logged and dropped.
        if (mPool.isShutdown()) {
            LogUtils.w(TAG, "Pool is released, drop the download.");
            return;
        }
        mPool.execute(runnable);
    }

    /**
     * Drops the queued downloads; running ones finish on their own.
     */
    public void release() {
        mPool.shutdownNow();
    }

    public static class JSONDownloader extends DownloadExecutor {
        private JSONDownloader() {
            super(Constants.Download.JSON_POOL_SIZE, Constants.Download.JSON_POOL_NAME);
        }

        public static JSONDownloader getNew() {
            return new JSONDownloader();
        }
    }

    public static class ImageDownloader extends DownloadExecutor {
        private ImageDownloader() {
            super(Constants.Download.IMAGE_POOL_SIZE, Constants.Download.IMAGE_POOL_NAME);
        }

        public static ImageDownloader getNew() {
            return new ImageDownloader();
        }
    }

    public static class BannerDownloader extends DownloadExecutor {
        private BannerDownloader() {
            super(Constants.Download.BANNER_POOL_SIZE, Constants.Download.BANNER_POOL_NAME);
        }

        public static BannerDownloader getNew() {
            return new BannerDownloader();
        }
    }

    /**
     * Keeps the content downloads that are queued or running, so one can be cancelled or asked
     * about by its item.
     */
    public static class ContentDownloader extends DownloadExecutor {
        private final ArrayList<DownloadRunnable> mDownloads = new ArrayList<>();

        private ContentDownloader() {
            super(Constants.Download.CONTENT_POOL_SIZE, Constants.Download.CONTENT_POOL_NAME);
        }

        public static ContentDownloader getNew() {
            return new ContentDownloader();
        }

        @Override
        public void execute(Runnable runnable) {
            // Only DownloadRunnable instances may be passed here; any other Runnable fails this
            // cast with ClassCastException.
            final DownloadRunnable download = (DownloadRunnable) runnable;
            synchronized (mDownloads) {
                // The shutdown check and the add share the lock that release takes to clear the
                // list, so no download is added after that clear has run.
                if (super.mPool.isShutdown()) {
                    LogUtils.w(TAG, "Pool is released, drop the download.");
                    return;
                }
                mDownloads.add(download);
            }
            // The wrapper removes the entry in finally, so a download that throws or is cancelled
            // still leaves the list. One that shutdownNow drops from the queue never runs, and
            // only release's clear removes it.
            super.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        download.run();
                    } finally {
                        synchronized (mDownloads) {
                            mDownloads.remove(download);
                        }
                    }
                }
            });
        }

        /**
         * The cancelled download ends with error 7.
         */
        public void cancel(ContentDataItem item) {
            synchronized (mDownloads) {
                for (DownloadRunnable download : mDownloads) {
                    // Every download with the item's ID is cancelled, not only the first match.
                    if (download.getID().equals(item.getID())) {
                        download.cancel();
                    }
                }
            }
        }

        public boolean isDownloading(ContentDataItem item) {
            synchronized (mDownloads) {
                // Queued and running downloads both count, since entries are added before
                // submission and removed only after run returns.
                for (DownloadRunnable download : mDownloads) {
                    if (download.getID().equals(item.getID())) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void release() {
            // The pool is shut down before the list is cleared, so execute's check under the same
            // lock turns away any download that arrives between the two steps.
            super.release();
            synchronized (mDownloads) {
                mDownloads.clear();
            }
        }
    }
}
