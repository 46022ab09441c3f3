/*
 * Holds one banner: its action number, an ImageView created up front, and a bitmap decoded by a
 * job submitted to the application's bitmap thread pool, from either a drawable resource or a file
 * path. The constructor starts that job at once. The finished bitmap is posted to a main-looper
 * Handler, which puts it into the ImageView with match-parent size and center-crop scaling.
 * freeMemory and onDestroy release the bitmap and drop the view, after which a late result is only
 * logged.
 */
package com.teltario.microfilm.config;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;
import com.teltario.microfilm.util.ThreadPool;

public class BannerConfig {
    private ImageView mImageView;
    private Activity mActivity;
    private Future<Bitmap> mBitmapLookupJob;
    private int mAction = 0;
    /**
     * -1 means no resource; any value above -1 selects resource decoding, otherwise mPath is
     * decoded.
     */
    private int mResID = -1;
    private String mPath;
    private Bitmap mBitmap;
    /**
     * Cap in pixels on the target width used to pick a sample size for resources.
     */
    private int ImagemaxEdge = 960;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread completes
     * the job.
     */
    private final Handler mHandler;

    public BannerConfig(Activity activity, int resId, String path, int action) {
        mActivity = activity;
        mAction = action;
        mResID = resId;
        mPath = path;
        mHandler = new Handler(Looper.getMainLooper());
        // Created empty now, so callers can place it in a layout before the bitmap arrives.
        mImageView = new ImageView(mActivity);
        LoadBitmap();
    }

    public int getAction() {
        return mAction;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    private void LoadBitmap() {
        mBitmapLookupJob = ((MicroFilmImpl) mActivity.getApplicationContext()).getBitmapThreadPool().submit(
            new LoadBitmapJob(),
            new FutureListener<Bitmap>() {
                @Override
                public void onFutureDone(final Future<Bitmap> future) {
                    // Clearing the reference marks that no job is pending; a cancelled job leaves
                    // the ImageView empty.
                    mBitmapLookupJob = null;
                    if (future.isCancelled()) {
                        return;
                    }
                    // Apply the decoded bitmap on the main thread.
                    mHandler.post(new Runnable() {
                            public void run() {
                                // BitmapFactory returns null when decoding fails, and that case is
                                // only logged below.
                                mBitmap = future.get();
                                if (mBitmap != null && mImageView != null) {
                                    Log.e("BannerConfig", "loadTexture, width:" + mBitmap.getWidth() + ", height:" + mBitmap.getHeight());
                                    mImageView.setImageBitmap(mBitmap);
                                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                    mImageView.setLayoutParams(lp);
                                    mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                } else {
                                    if (mBitmap == null)
                                        Log.e("BannerConfig", "onFutureDone: Bitmap = null");
                                    if (mImageView == null)
                                        Log.e("BannerConfig", "onFutureDone: ImageView = null");
                                }
                            }
                    });
                }
            });
    }

    private class LoadBitmapJob implements ThreadPool.Job<Bitmap> {
        @Override
        public Bitmap run(ThreadPool.JobContext jobContext) {

            WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Target width is the screen width capped at ImagemaxEdge, and height is 7/12 of it: a
            // 1080-pixel screen gives 960 by 560, a 720-pixel one 720 by 420.
            if (outMetrics.widthPixels >= ImagemaxEdge) {
                options.outWidth = ImagemaxEdge;
                options.outHeight = (ImagemaxEdge * 7) / 12;
            } else {
                options.outWidth = outMetrics.widthPixels;
                options.outHeight = (outMetrics.widthPixels * 7) / 12;
            }
            Bitmap jobSrc = null;
            if (mResID > -1){
                // The targets are copied out because the bounds-only decode below overwrites
                // outWidth and outHeight with the resource's real size.
                int targetWidth = options.outWidth;
                int targetHeight = options.outHeight;
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(mActivity.getResources(), mResID, options);
                options.inSampleSize = 1;
                // Doubles the sample size while the halved image still meets both targets; the
                // loop is skipped if either target is zero. For a 2048 by 1200 resource and a 960
                // by 560 target, 1024 by 600 still fits, so the size becomes 2; 512 wide is too
                // narrow, so it stops there.
                while (targetWidth > 0 && targetHeight > 0
                        && options.outWidth / (options.inSampleSize * 2) >= targetWidth
                        && options.outHeight / (options.inSampleSize * 2) >= targetHeight) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                jobSrc = BitmapFactory.decodeResource(mActivity.getResources(), mResID, options);
            } else {
                // Path banners are decoded at full size; the computed target applies only to
                // resources.
                jobSrc = BitmapFactory.decodeFile(mPath);
            }
            return jobSrc;
        }
    }

    /**
     * The ImageView is cleared before recycling so it never draws a recycled bitmap; a second call
     * does nothing because mBitmap is then null.
     */
    public void freeMemory() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mImageView.setImageBitmap(null);
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * Afterwards getImageView returns null, so a decode finishing later is only logged, and the
     * config must not be handed to a fragment again.
     */
    public void onDestroy() {
         freeMemory();
        Log.e("BannerConfig", "Banner onDestroy: "+ mAction);
        mImageView = null;
    }
}
