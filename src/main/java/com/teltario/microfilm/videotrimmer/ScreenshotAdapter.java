/*
 * Supplies a RecyclerView strip of video thumbnails, one item per frame sampled every mTrimTime
 * seconds from the file at mFilePath. Frames are decoded with MediaMetadataRetriever, scaled to
 * the size computed in setVideoSize, and kept in a LruCache keyed by item index and bounded in
 * bytes. Decoding starts from two places: setVideoSize calls init, which can queue every uncached
 * index on a two-thread pool, and each bind of an uncached item starts an AsyncTask that paints
 * its ImageView when it finishes. A SparseBooleanArray of busy flags, locked on itself, keeps the
 * pool jobs from decoding one index twice. Callers set the view size, then the trim time, then the
 * video size, and call onDestroy to stop the work and free the bitmaps.
 */
package com.teltario.microfilm.videotrimmer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltario.microfilm.R;
import com.teltario.microfilm.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ScreenshotAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Black 280x280 placeholder, created in initVideoScreenShot and shown for any item whose frame
     * is not cached yet; recycled in onDestroy.
     */
    private Bitmap mTempBitmap = null;

    private Context mContext;
    private int mLoadingNum;
    private int maxMemory = (int) Runtime.getRuntime().maxMemory();
    /**
     * Cache budget in bytes, one eighth of the heap limit: a 256 MB heap gives 32 MB. The sizeOf
     * override below counts entries in bytes to match.
     */
    private int cacheSize = maxMemory / 8;
    private LruCache<Integer, Bitmap> mCache;
    private String mFilePath = null;
    private float mVideoRatio;
    private float mTrimTime;
    private int mViewWidth;
    private int mViewHeight;
    private int mImageWidth;
    private int mImageHeight;
    /**
     * Busy flag per item index: true while a decode runs or after its frame was cached, false
     * after a failed attempt so the index can be tried again.
     */
    private SparseBooleanArray mSparseArray;
    /**
     * Static, so this value is shared by every instance; background work checks it before
     * decoding.
     */
    private static boolean mIsShutDown = false;
    private boolean mIsNeedThread;
    private ExecutorService mExecutor;
    private boolean mIsUsedMultiAsyncTask;
    private ArrayList<AsyncTask> mTaskList;
    /**
     * Set once the thread-pool executor rejects a task; from then on binds fall back to the serial
     * executor.
     */
    private boolean isLimit = false;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mView;

        public MyViewHolder(View view) {
            super(view);
            mView = (LinearLayout) view.findViewById(R.id.video_trimmer_adapter_content);
        }
    }

    public ScreenshotAdapter(Context context, int loadingNum, String filePath, boolean isNeedThread,
            boolean isNeedSpecialImg) {
        mTaskList = new ArrayList<AsyncTask>();
        mContext = context;
        mFilePath = filePath;
        mLoadingNum = loadingNum;
        // The optional extra image adds one item, and the busy array and the prefetch loop cover
        // it too.
        if (isNeedSpecialImg) mLoadingNum++;
        mSparseArray = new SparseBooleanArray(mLoadingNum);
        // Two worker threads run the prefetch jobs queued by initVideoScreenShot.
        mExecutor = Executors.newFixedThreadPool(2);
        mCache = new LruCache<Integer, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        mIsNeedThread = isNeedThread;

        // With a null context the flag keeps its default of false, so binds use the serial
        // executor.
        if (context != null) {
            if (Util.getTotalMemorySize(context) > 1024L) {
                mIsUsedMultiAsyncTask = true;
            } else {
                mIsUsedMultiAsyncTask = false;
            }
        }
    }

    /**
     * Pixel size of each item; set this before setVideoSize, which reads it.
     */
    public void setViewSize(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
    }

    /**
     * Fits frames to the view while keeping the video's aspect ratio, then starts prefetching
     * through init. A portrait 1080x1920 video in a 100-wide view gives ratio 0.5625, width 100
     * and height (int)(100 / 0.5625) = 177; a 1920x1080 video in an 80-high view gives height 80
     * and width (int)(80 * 1.7778) = 142.
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoRatio = (float) videoWidth / (float) videoHeight;
        if (videoHeight > videoWidth) {
            // auto scale width
            mImageWidth = mViewWidth;
            mImageHeight = (int) (mViewWidth / mVideoRatio);
        } else if (videoHeight <= videoWidth) {
            // auto scale height
            mImageHeight = mViewHeight;
            mImageWidth = (int) (mViewHeight * mVideoRatio);
        }
        init();
    }

    /**
     * Seconds between sampled frames; item i shows the frame near i times this value. Each decode
     * reads it when it runs, so set it before setVideoSize starts the prefetch.
     */
    public void setTrimTime(float trimTime) {
        mTrimTime = trimTime;
    }

    private void init() {
        Log.d("ScreenshotAdapter", "init");
        // Clears the shared shutdown flag so decoding can run again after an earlier onDestroy.
        mIsShutDown = false;
        initVideoScreenShot();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.video_trimmer_adapter_content,
                parent, false);
        RecyclerView.ViewHolder viewHolder = new MyViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        MyViewHolder viewHolder = (MyViewHolder) holder;
        // A recycled holder still holds the previous item's ImageView, so that view is removed
        // before a new one is added.
        viewHolder.mView.removeAllViews();

        ImageView temp = new ImageView(mContext);
        temp.setScaleType(ImageView.ScaleType.CENTER_CROP);

        Bitmap bm = getBitmapFromCache(position);
        if (bm == null) {
            // Until the frame is decoded the item shows the black placeholder; the task started
            // below replaces it in onPostExecute.
            bm = mTempBitmap;
            try {
                // Decoding runs in parallel only above the memory threshold and until the pool has
                // rejected a task; otherwise tasks run one after another.
                if (mIsUsedMultiAsyncTask && !isLimit) {
                    if (mTaskList != null) {
                        mTaskList.add(new imgAsyncTask(temp, position)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                    }
                } else {
                    if (mTaskList != null) {
                        mTaskList.add(new imgAsyncTask(temp, position)
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR));
                    }
                }
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
                // The rejected task is not retried; this item keeps the placeholder until it is
                // bound again.
                isLimit = true;
            }
        }

        temp.setImageBitmap(bm);
        // Every item view gets the fixed size from setViewSize, and CENTER_CROP fills it from the
        // scaled frame or the placeholder.
        LinearLayout.LayoutParams params = new
                LinearLayout.LayoutParams(mViewWidth, mViewHeight);
        viewHolder.mView.addView(temp, params);
    }

    @Override
    public int getItemCount() {
        return mLoadingNum;
    }

    private void addBitmapToCache(int index, Bitmap bitmap) {
        LruCache<Integer, Bitmap> cache = mCache;
        if (cache != null && bitmap != null) {
            // The first bitmap stored for an index is kept; a later result for the same index is
            // dropped, not swapped in.
            if (cache.get(index) == null) {
                cache.put(index, bitmap);
            }
        }
    }

    private Bitmap getBitmapFromCache(int index) {
        Bitmap bitmap = null;
        // After onDestroy sets mCache to null the lookup throws, and the catch turns that into an
        // ordinary miss.
        try {
            bitmap = mCache.get(index);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private void initVideoScreenShot() {
        Log.d("ScreenshotAdapter", "initScreenCut");
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        mTempBitmap = Bitmap.createBitmap(280, 280, conf);
        mTempBitmap.eraseColor(0xff000000);

        // Prefetch only when asked for; otherwise frames are decoded only as items are bound.
        if (mIsNeedThread) {
            for (int i = 0; i < (mLoadingNum); i++) {
                Bitmap bm = getBitmapFromCache(i);
                if (bm == null) {
                    mExecutor.submit(new MyTimeStep(i));
                }
            }
        }
    }

    /**
     * Pool job that decodes the frame for one index into the cache without touching any view; a
     * bind picks the frame up from the cache.
     */
    private class MyTimeStep implements Runnable {
        private int mIndex;

        public MyTimeStep(int index) {
            mIndex = index;
        }

        @Override
        public void run() {
            final SparseBooleanArray sparseArray = mSparseArray;
            // markBusy runs last, so the flag is claimed only when the other checks pass; if
            // another job already holds the index, this run does nothing.
            if (!mIsShutDown && sparseArray != null &&
                    checkFile(mFilePath) && markBusy(sparseArray, mIndex)) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // With a trim time of 2.5 s, index 3 asks for 7,500,000 µs, and
                // OPTION_CLOSEST_SYNC returns the sync frame nearest 7.5 s.
                try {
                    retriever.setDataSource(mFilePath);
                    // trim time is in seconds, frame time in microseconds
                    Bitmap temp_bm = retriever.getFrameAtTime(
                            (long) (mTrimTime * 1E06F * mIndex),
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    // The return still runs the finally block, so the retriever is released;
                    // clearing the flag lets a later attempt retry this index.
                    if (temp_bm == null) {
                        setMark(sparseArray, mIndex, false);
                        return;
                    }
                    // Scales without filtering to the size from setVideoSize, then recycles the
                    // full-size frame at once to free its memory.
                    Bitmap bitmap = Bitmap.createScaledBitmap(temp_bm, mImageWidth,
                            mImageHeight, false);
                    temp_bm.recycle();
                    addBitmapToCache(mIndex, bitmap);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    // A failed decode clears the flag so the index stays open for a retry.
                    setMark(sparseArray, mIndex, false);
                } finally {
                    releaseRetriever(retriever);
                }
            }
        }
    }

    /**
     * Looks up or decodes the frame for one bound item off the UI thread and sets it on the
     * ImageView created for that bind.
     */
    private class imgAsyncTask extends AsyncTask<Void, Void, Bitmap> {
        private ImageView mView;
        private int mIndex;

        public imgAsyncTask(ImageView img, int index) {
            mView = img;
            mIndex = index;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            if (!mIsShutDown) {
                try {
                    final SparseBooleanArray sparseArray = mSparseArray;
                    if (getBitmapFromCache(mIndex) == null && sparseArray != null &&
                            checkFile(mFilePath)) {
                        // This sets the flag without testing it first, so it can decode an index a
                        // pool job is also working on; addBitmapToCache then keeps whichever
                        // result arrives first.
                        setMark(sparseArray, mIndex, true);
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        Bitmap temp_bm;
                        try {
                            retriever.setDataSource(mFilePath);
                            temp_bm = retriever.getFrameAtTime(
                                    (long) (mTrimTime * 1E06F * mIndex),
                                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        } finally {
                            // Released before scaling, since only the returned frame is needed
                            // from here on.
                            releaseRetriever(retriever);
                        }

                        // A null frame leaves bitmap null, so onPostExecute keeps the placeholder.
                        if (temp_bm != null) {
                            bitmap = Bitmap.createScaledBitmap(temp_bm, mImageWidth,
                                    mImageHeight, false);
                            temp_bm.recycle();
                            addBitmapToCache(mIndex, bitmap);
                        }
                    } else {
                        // Reached on a cache hit, and also when the file is missing or onDestroy
                        // has run, where the lookup yields null.
                        bitmap = getBitmapFromCache(mIndex);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result, from shutdown, a missing file or a failed decode, leaves the
            // placeholder in place.
            if (result != null && mView != null) {
                mView.setImageBitmap(result);
            }
        }
    }

    private boolean checkFile(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Test-and-set under the array's lock: returns true only for the caller that turned the flag
     * from false to true.
     */
    private static boolean markBusy(SparseBooleanArray array, int index) {
        synchronized (array) {
            if (array.get(index, false)) return false;
            array.put(index, true);
            return true;
        }
    }

    private static void setMark(SparseBooleanArray array, int index, boolean busy) {
        synchronized (array) {
            array.put(index, busy);
        }
    }

    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the shutdown flag first so queued jobs and tasks that start later skip decoding, then
     * interrupts the pool, cancels the bind tasks and drops the cache and the placeholder.
     */
    public void onDestroy() {
        Log.e("ScreenshotAdapter", "onDestroy");
        mIsShutDown = true;
        if (mSparseArray != null) {
            // Cleared under the same lock that markBusy and setMark take, so no job sees the array
            // half cleared.
            synchronized (mSparseArray) {
                mSparseArray.clear();
            }
            mSparseArray = null;
        }
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
        if (mCache != null) {
            mCache.evictAll();
            mCache = null;
        }
        if (mTaskList != null) {
            for (int i = 0; i < mTaskList.size(); i++) {
                mTaskList.get(i).cancel(true);
            }
            mTaskList.clear();
            mTaskList = null;
        }
        if (mTempBitmap != null) {
            mTempBitmap.recycle();
            mTempBitmap = null;
        }
    }
}
