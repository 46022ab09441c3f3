/*
 * Routes every content-library download through one shared instance, which owns separate executors
 * for JSON, thumbnails, content zips and banners. Each request is wrapped in a DownloadRunnable
 * configured by one of its set*Option methods and queued on the matching executor, with results
 * reported through the caller's DownloadCallback. Thumbnail and banner requests first check for a
 * local file and can answer from it without queueing anything. The release method releases all
 * executors and clears the shared instance.
 */
package com.teltario.lib.cv.download;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.teltario.lib.cv.Constants;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.parse.model.ContentSet;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

public class Downloader {

    private static final String TAG = Downloader.class.getSimpleName();
    /**
     * Created by get and cleared by release; volatile so the cleared or newly set reference is
     * seen across threads.
     */
    private static volatile Downloader mDownloader;
    private final Context mContext;
    private DownloadExecutor.JSONDownloader mJSONDownloader;
    private DownloadExecutor.ImageDownloader mImageDownloader;
    private DownloadExecutor.ContentDownloader mContentDownloader;
    private DownloadExecutor.BannerDownloader mBannerDownloader;
    private DownloadExecutor.ImageDownloader mSampleDownloader;
    private final ContentVendor.ServerDispatcher mServer;

    private Downloader(Context context, ContentVendor.ServerDispatcher server) {
        mContext = context;
        mJSONDownloader = DownloadExecutor.JSONDownloader.getNew();
        mImageDownloader = DownloadExecutor.ImageDownloader.getNew();
        mContentDownloader = DownloadExecutor.ContentDownloader.getNew();
        mBannerDownloader = DownloadExecutor.BannerDownloader.getNew();
        mSampleDownloader = DownloadExecutor.ImageDownloader.getNew();
        mServer = server;
    }

    /**
     * Only the first call's context and server are kept; later calls return the same instance and
     * ignore their arguments until release sets the field back to null, after which the next call
     * builds a new instance with new executors.
     */
    public static synchronized Downloader get(Context context, ContentVendor.ServerDispatcher server){
        if(mDownloader == null){
            mDownloader = new Downloader(context, server);
        }
        return mDownloader;
    }

    /**
     * Delegates to the content executor, the same one used by downloadContent and
     * isContentDownloading, so cancellation applies to requests made through downloadContent.
     */
    public void cancelContentDownload(ContentDataItem item){
        mContentDownloader.cancel(item);
    }

    public void downloadIndexJSON(DownloadCallback callback) {
        String url = mServer.getIndexUrl();
        // The file name comes from URLUtil.guessFileName on the index URL, e.g. a URL ending in
        // /index.json is saved as index.json inside the index folder.
        String savePath = CVUtils.getIndexFolder(mContext) + "/" + URLUtil.guessFileName(url, null, null);
        mJSONDownloader.execute(
                new DownloadRunnable(mContext, callback).setIndexOption(url, savePath));
    }

    public void downloadSetsJSON(ArrayList<ContentSet> sets, DownloadCallback callback) {
        // Logging only; all sets go as one batch to a single runnable on the JSON executor, with
        // false passed as setSetsOption's last argument.
        for (ContentSet set : sets) {
            LogUtils.d(TAG, "Download set ID=" + set.getID() + " | version=" + set.getVersion());
        }
        mJSONDownloader.execute(
                new DownloadRunnable(mContext, callback)
                        .setSetsOption(mContext, mServer, sets, false));
    }

    /**
     * Does nothing and invokes no callback when the thumbnail's local path is empty. A cached file
     * is reported only when isAddExecutor is true, with the true flag and FROM_CACHE type; with
     * false the caller gets no callback for a cached file.
     */
    public void downloadThumbnail(ContentDataItem item, DownloadCallback callback, boolean isAddExecutor) {
        // 1. check thumbnail exist
        if (!TextUtils.isEmpty(item.getThumbnail().getLocalPath())) {

            File f = new File(item.getThumbnail().getLocalPath());
            if (f.exists()) {
                // 1-1. file exist so we callback


                if(isAddExecutor){
                    callback.callbackSUCCESS(
                            new DownloadResult()
                                    .setSuccess(item.getThumbnail().getLocalPath())
                                    .getResult(), true, Constants.DOWNLOAD_TYPE.FROM_CACHE);
                }


            } else {
                // 1-2 file not exist so we download from server
                mImageDownloader.execute(
                        new DownloadRunnable(mContext, callback)
                                .setImageOption(item.getThumbnail(), true));
            }
        }
    }

    public void downloadBanner(ContentDataBanner bannerItem, DownloadCallback callback) {
        // 1.check sample exist
        String path = bannerItem.getLocalPath();
        // Unlike downloadThumbnail, the path is not checked for emptiness, and a cache hit always
        // calls back, using the shorter callbackSUCCESS form without cache flag or type.
        if (new File(path).exists()) {
            // 1-1. file exist, callback
            callback.callbackSUCCESS(
                    new DownloadResult()
                            .setSuccess(path)
                            .getResult());
        } else {
            // 1-2 file not exist so we download from server
            mBannerDownloader.execute(
                    new DownloadRunnable(mContext, callback).setBannerOption(bannerItem));
        }
    }

    public void downloadContent(ContentDataItem item, DownloadCallback callback) {
        // No cache check here: the zip is always fetched, and ContentZipOption extracts it before
        // calling back.
        mContentDownloader.execute(
                new DownloadRunnable(mContext, callback).setContentZipOption(item));
    }

    public boolean isContentDownloading(ContentDataItem item){
        return mContentDownloader.isDownloading(item);
    }

    /**
     * The executor fields still hold the released executors afterwards, so a caller holding this
     * object should get a fresh instance from get.
     */
    public void release() {
        mJSONDownloader.release();
        mImageDownloader.release();
        mContentDownloader.release();
        mBannerDownloader.release();
        mSampleDownloader.release();
        mDownloader = null;
    }

}
