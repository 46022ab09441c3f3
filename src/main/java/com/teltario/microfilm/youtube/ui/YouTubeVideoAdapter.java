/*
 * Adapts a list of YouTube video data for a RecyclerView, packing a fixed number of video cards
 * into each row and putting native ad rows from Facebook or Google at given adapter positions. Row
 * count and the mapping from row to first video index both depend on which ad slots are filled and
 * on the running totals in loadedAdsNumber. Those slots are reset by setADPositions and filled by
 * addGoogleNativeAd or addFacebookNativeAd, which then call notifyDataSetChanged. Thumbnails are
 * decoded on a two-thread pool into one LRU cache shared by all instances, then handed back to the
 * card on the Handler's thread. release shuts the pool down.
 */
package com.teltario.microfilm.youtube.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.teltario.microfilm.R;
import com.teltario.microfilm.contentmanager.ad.FacebookAd;
import com.teltario.microfilm.contentmanager.ad.FacebookAdListener;
import com.teltario.microfilm.contentmanager.ad.GoogleAd;
import com.teltario.microfilm.contentmanager.ad.GoogleAdManager;
import com.teltario.microfilm.contentmanager.util.BitmapUtils;
import com.teltario.microfilm.contentmanager.util.ContentManagerUtils;
import com.teltario.microfilm.youtube.data.YouTubeVideoData;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.formats.NativeAppInstallAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each adapter row is either one ad or up to mViewCount video cards; the ad supplier code decides
 * whether the Facebook or the Google arrays are consulted.
 */
public class YouTubeVideoAdapter extends RecyclerView.Adapter<YouTubeVideoAdapter.ViewHolder> {

    private Fragment mFragment;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Replaced in the constructor by the caller's list itself, so changes the caller makes show up
     * after a notify call.
     */
    private List<YouTubeVideoData> mVideoDataArray = new ArrayList<YouTubeVideoData>();
    /**
     * Number of cards per row; getItemCount divides by it, so it must be positive.
     */
    private int mViewCount;
    private int mStatus = 0;

    // for thumbnail cache
    private static LruCache<String, Bitmap> mMemoryCache = null;
    private int maxMemory = (int) Runtime.getRuntime().maxMemory();
    /**
     * Cache budget in bytes: with a 256 MB heap limit this gives 8 MB of bitmaps.
     */
    private int cacheSize = maxMemory / 32;

    // for AD (101: Facebook, 102: Google)
    private int mAdSupplier = 102;
    private NativeAd[] mFBNativeAds;
    private com.google.android.gms.ads.formats.NativeAd[] mGoogleNativeAds;
    /**
     * Adapter positions of ad rows, indexed in step with the ad and ad view arrays; the break
     * logic in getItemCount and getIndexByPosition relies on them being ascending.
     */
    private int[] mADPositions ;
    private View[] mAdViews ;

    private int thumbnailDefaultWidth = 0;
    private int thumbnailDefaultHeight = 0;

    private int screenWidth, screenHeight;
    /**
     * Cumulative counts: entry j holds how many ad slots 0..j currently hold an ad, so rows before
     * an ad can be subtracted from a position.
     */
    private int loadedAdsNumber[];

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a datum item in a data set.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public int mCardViewCount;
        public LinearLayout mCardViewLayout;
        public LinearLayout mADLayout;
        YouTubeVideoCardViewObject[] mCardviewArray;
        ImageLoader[] mImageLoaderArray;

        /**
         * viewCount comes from getItemViewType, so every holder gets the same number of cards,
         * each weighted 1 to share the row width equally, with top and bottom margins equal to the
         * elevation dimension, and its own ImageLoader bound to that card.
         */
        public ViewHolder(View v, int viewCount) {
            super(v);
            mCardViewCount = viewCount;
            mCardViewLayout = (LinearLayout) v.findViewById(R.id.group_cardview_layout);
            mADLayout = (LinearLayout) v.findViewById(R.id.ad_layout);
            mCardviewArray = new YouTubeVideoCardViewObject[mCardViewCount];
            mImageLoaderArray = new ImageLoader[mCardViewCount];
            for (int i = 0; i < mCardViewCount; i++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 1;
                params.setMargins(0, mContext.getResources().
                        getDimensionPixelSize(R.dimen.youtube_video_list_cardview_elevation), 0,
                        mContext.getResources().getDimensionPixelSize(
                                R.dimen.youtube_video_list_cardview_elevation));
                YouTubeVideoCardViewObject cardview = new YouTubeVideoCardViewObject(mFragment);
                mCardviewArray[i] = cardview;
                cardview.setRadius(mContext.getResources().getDimensionPixelSize(R.dimen
                        .youtube_video_list_cardview_radius));
                ImageLoader imageLoader = new ImageLoader(cardview);
                mImageLoaderArray[i] = imageLoader;
                mCardViewLayout.addView(cardview, params);
            }
        }

        /**
         * Holders are recycled, so one last used for an ad row or a short last row must have its
         * cards and layouts shown again before binding.
         */
        public void resetViewVisiblity() {
            mCardViewLayout.setVisibility(View.VISIBLE);
            mADLayout.setVisibility(View.GONE);
            for (int i = 0; i < mCardViewCount; i++) {
                mCardviewArray[i].setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Initialize the dataset of the Adapter.
     * @param contentInfoArray  list of YouTube video data
     */
    public YouTubeVideoAdapter(Fragment fragment, List<YouTubeVideoData> contentInfoArray,
                               int viewCount, int[] ADPositions) {
        mFragment = fragment;
        mContext = mFragment.getContext();
        mVideoDataArray = contentInfoArray;
        mViewCount = viewCount;
        thumbnailDefaultWidth = mContext.getResources().getDimensionPixelSize(R.dimen
                .youtube_video_list_cardview_thumbnail_default_width);
        thumbnailDefaultHeight = mContext.getResources().getDimensionPixelSize(R.dimen.youtube_video_list_cardview_thumbnail_default_height);
        // The cache is static and built only by the first adapter constructed; later adapters
        // reuse it, and the placeholder bitmaps below are kept because addBitmapToCache skips keys
        // already present.
        if (mMemoryCache == null) {
            Log.d("YouTubeVideoAdapter", "create YouTubeVideo thumbnail cache, size = " + cacheSize);
            mMemoryCache = new MemoryCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // The cache size will be measured in bytes rather than number of items.
                    return value.getByteCount();
                }
            };
        }
        // The loading and failure placeholders are cached under their resource ids as strings, the
        // same keys onBindViewHolder and LoadBitmapThread look up.
        Bitmap bm = BitmapUtils.decodeSampledBitmapFromResource(
                mContext, R.drawable.asus_micromovie_video_loading, thumbnailDefaultWidth,
                thumbnailDefaultHeight);
        addBitmapToCache(String.valueOf(R.drawable.asus_micromovie_video_loading), bm);
        bm = BitmapUtils.decodeSampledBitmapFromResource(
                mContext, R.drawable.asus_micromovie_video_fail, thumbnailDefaultWidth,
                thumbnailDefaultHeight);
        addBitmapToCache(String.valueOf(R.drawable.asus_micromovie_video_fail), bm);

        // Used to inflate ad cards; the screen size read next is stored in screenWidth and
        // screenHeight.
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Get screen size
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Uses the default supplier code 102, so the Google arrays are consulted until
        // setADPositions is called with another code.
        setADPositions(ADPositions, mAdSupplier);
    }

    /**
     * Only the first bitmap stored under a key is kept; later puts for the same key are ignored.
     */
    private void addBitmapToCache(String key, Bitmap bitmap) {
        if (getBitmapFromCache(key) == null && key != null && bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Exists so the constructor can override sizeOf, making the budget count bytes instead of
     * entries.
     */
    private static class MemoryCache<K, V> extends LruCache<K, V> {
        MemoryCache(int maxSize) {
            super(maxSize);
        }
    }

    /**
     * Every position reports mViewCount as its type, so onCreateViewHolder receives the
     * cards-per-row count as viewType.
     */
    @Override
    public int getItemViewType(int position) {
        return mViewCount;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public YouTubeVideoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                              int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.youtube_video_group_cardview, parent, false);
        ViewHolder vh = new ViewHolder(v, viewType);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        // Visibility is restored first because the ad branch and the short-row branch below each
        // hide parts of the holder.
        viewHolder.resetViewVisiblity();

        // Check the specail position for AD
        for (int i = 0; i < mADPositions.length; ++i) {
            // An ad row is drawn only if the slot at this position is filled, and for Facebook
            // only once the ad reports it is loaded; otherwise the position falls through to video
            // binding.
            if (mAdSupplier == 101) {
                if (position == mADPositions[i] && mFBNativeAds != null &&
                        mFBNativeAds[i] != null && mFBNativeAds[i].isAdLoaded()) {
                    viewHolder.mCardViewLayout.setVisibility(View.GONE);
                    viewHolder.mADLayout.setVisibility(View.VISIBLE);
                    viewHolder.mADLayout.removeAllViews();
                    // The view held for this slot may still sit in another container, so that
                    // container is emptied before a fresh ad card replaces the slot entry.
                    ViewGroup parent = (ViewGroup) mAdViews[i].getParent();    // View's parent maybe use in other fragment/activity
                    if(parent != null && parent.getChildCount() > 0) {
                        parent.removeAllViews();
                    }

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.weight = 1;
                    params.setMargins(0, mContext.getResources().
                            getDimensionPixelSize(R.dimen.youtube_video_list_cardview_elevation), 0,
                            mContext.getResources().getDimensionPixelSize(
                                    R.dimen.youtube_video_list_cardview_elevation));

                    // A new ad card is inflated on every bind and stored back into the slot, so
                    // the slot always points at the view currently shown.
                    mAdViews[i] = inflater.inflate(R.layout.asus_facebook_ad_cardview, null,
                            false);

                    FacebookAd facebookAd = new FacebookAd(mContext, mAdViews[i].findViewById(R.id
                            .facebook_ad_layout));
                    facebookAd.setFacebookAd(mFBNativeAds[i]);

                    viewHolder.mADLayout.addView(mAdViews[i], params);
                    return;
                }
            } else if (mAdSupplier == 102){
                // Google slots need only be non-null; the ad is cast to an app-install ad, so any
                // other ad format in this slot would throw here.
                if (position == mADPositions[i] && mGoogleNativeAds != null &&
                        mGoogleNativeAds[i] != null) {
                    viewHolder.mCardViewLayout.setVisibility(View.GONE);
                    viewHolder.mADLayout.setVisibility(View.VISIBLE);
                    viewHolder.mADLayout.removeAllViews();
                    ViewGroup parent = (ViewGroup) mAdViews[i].getParent();    // View's parent maybe use in other fragment/activity
                    if(parent != null && parent.getChildCount() > 0) {
                        parent.removeAllViews();
                    }

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.weight = 1;
                    params.setMargins(0, mContext.getResources().
                            getDimensionPixelSize(R.dimen.youtube_video_list_cardview_elevation), 0,
                            mContext.getResources().getDimensionPixelSize(
                                    R.dimen.youtube_video_list_cardview_elevation));

                    mAdViews[i] = inflater.inflate(R.layout.asus_googlead_cardview, null, false);

                    GoogleAd mGoogleAdView = new GoogleAd(mContext, mAdViews[i].findViewById(R.id
                            .google_ad_layout));
                    mGoogleAdView.setInstallAd((NativeAppInstallAd)mGoogleNativeAds[i]);

                    viewHolder.mADLayout.addView(mAdViews[i], params);
                    return;
                }
            }
        }

        // Converts the row position into the index of its first video, skipping rows taken by
        // earlier ads.
        int startIndex = getIndexByPosition(position);
        int totalPosition = getItemCount();
        int size = mVideoDataArray.size();
        Log.d("YouTubeVideoAdapter", "onBindViewHolder position=" + position + ", startIndex="
                + startIndex + ", viewCount=" + viewHolder.mCardViewCount + ", contentArraySize="
                + size + ", totalPosition=" + totalPosition + ", viewHolder=" + viewHolder.toString());

        // Card i of the row shows video startIndex + i; with 3 cards per row and startIndex 9 in a
        // list of 10, cards 1 and 2 are past the end.
        for (int i = 0; i < viewHolder.mCardViewCount; i++) {
            int contnetIndex = startIndex + i;
            // INVISIBLE rather than GONE keeps the empty cards' space, so the last row's cards
            // keep the same width as full rows.
            if (contnetIndex >= size) {  // last piece
                viewHolder.mCardviewArray[i].setVisibility(View.INVISIBLE);
            } else {
                try {
                    YouTubeVideoData youTubeVideoData = mVideoDataArray.get(contnetIndex);
                    viewHolder.mCardviewArray[i].setYouTubeVideoData(youTubeVideoData);

                    String key;
                    String url = youTubeVideoData.getThumbnailsUrl();
                    // Videos with no thumbnail URL are keyed to the failure placeholder, so they
                    // show it without starting a download.
                    if (url != null && !url.equals("")) {
                        key = String.valueOf(youTubeVideoData.getThumbnailsUrl());
                    } else {
                        key = String.valueOf(R.drawable.asus_micromovie_video_fail);
                    }

                    Bitmap bm = getBitmapFromCache(key);
                    if (bm != null) {
                        viewHolder.mCardviewArray[i].setThumbnailImageView(bm);
                    } else {
                        // When mStatus is non-zero the old thumbnail is cleared before a
                        // placeholder is chosen.
                        if (mStatus != 0) {
                            viewHolder.mCardviewArray[i].setThumbnailImageView(null);
                        }

                        // While offline the failure placeholder is shown and no load starts; while
                        // online the loading placeholder is shown until the loader delivers the
                        // bitmap.
                        if (!ContentManagerUtils.isConnected(mContext)) {
                            bm = getBitmapFromCache(
                                    String.valueOf(R.drawable.asus_micromovie_video_fail));
                        } else {
                            bm = getBitmapFromCache(
                                    String.valueOf(R.drawable.asus_micromovie_video_loading));
                        }
                        if (bm != null) {
                            viewHolder.mCardviewArray[i].setThumbnailImageView(bm);
                        }
                        if (ContentManagerUtils.isConnected(mContext)) {
                            viewHolder.mImageLoaderArray[i].start();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Return the size of the dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Example: 10 videos at 3 per row give 3 full rows plus 1 partial, so 4; with ad positions
        // {2, 6} and both filled, 2 <= 4 adds one row to 5, then 6 > 5 stops the loop.
        int count = 0;
        if (mVideoDataArray != null && mVideoDataArray.size() != 0) {
            count = (mVideoDataArray.size() / mViewCount) +
                    ((mVideoDataArray.size() % mViewCount != 0) ? 1 : 0);

            for (int i = 0; i < mADPositions.length; i++) {
                // Because count grows as ads are added, an ad placed just past the last video row
                // can still be counted; the first position beyond the current count ends the loop.
                if (mADPositions[i] <= count) {
                    if (mAdSupplier == 101) {
                        if (mFBNativeAds[i] != null) {
                            count++;
                        }
                    } else if (mAdSupplier == 102) {
                        if (mGoogleNativeAds[i] != null) {
                            count++;
                        }
                    }
                } else {
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Must run before any bind or ad fill, since every other method indexes the arrays sized here;
     * it releases old Facebook ads and starts with all slots empty.
     */
    public void setADPositions(int[] adPositions, int adSupplier) {
        mAdSupplier = adSupplier;
        mADPositions = adPositions;
        if (mFBNativeAds != null) {
            for (NativeAd oldAd : mFBNativeAds) {
                if (oldAd != null) {
                    oldAd.unregisterView();
                }
            }
        }
        // Fresh arrays sized to the position list, so old ads are dropped and the slots line up
        // with the new positions.
        mFBNativeAds = new NativeAd[mADPositions.length];
        mGoogleNativeAds = new com.google.android.gms.ads.formats.NativeAd[mADPositions.length];
        loadedAdsNumber = new int[mADPositions.length];

        for (int i = 0; i < mADPositions.length; i++) {
            if (mAdSupplier == 101) {
                if (mFBNativeAds[i] != null) {
                    mFBNativeAds[i].unregisterView();
                    mFBNativeAds[i] = null;
                }
            } else if (mAdSupplier == 102) {
                mGoogleNativeAds[i] = null;
            }
            loadedAdsNumber[i] = 0;
        }

        // Each slot gets a bare placeholder view so onBindViewHolder can ask for its parent before
        // the first ad card is inflated.
        mAdViews = new View[mADPositions.length];
        for (int i = 0; i < mAdViews.length; i++) {
            View adView = new View(mContext);
            mAdViews[i] = adView;
        }
    }

    /**
     * Refills every slot from the shared Google ad manager and rebuilds the cumulative counts,
     * then notifies so row count and index mapping are recomputed.
     */
    public synchronized void addGoogleNativeAd() {
        for (int i = 0; i < mADPositions.length; i++) {
            loadedAdsNumber[i] = 0;
        }
        for (int i = 0; i < mAdViews.length; i++) {
            if(mGoogleNativeAds[i]!= null){
                mGoogleNativeAds[i] = null;
            }
            // Slot i takes ad i modulo the manager's maximum, so with a maximum of 2 slots 0, 1, 2
            // take ads 0, 1, 0.
            mGoogleNativeAds[i] = GoogleAdManager.getInstance_Inspiration(mContext).getAds(
                    i % GoogleAdManager.getInstance_Inspiration(mContext).getMaxAdCount());
            // A filled slot i raises the count for i and every later slot, which keeps
            // loadedAdsNumber cumulative.
            if(mGoogleNativeAds[i] != null) {
                for (int j = i; j < mADPositions.length; j++) {
                    loadedAdsNumber[j]++;
                }
            }
        }
        notifyDataSetChanged();        // Item adding or deleting should call notifyxxx to update
    }

    /**
     * Same refill as the Google path but pulls the next ad from the given Facebook manager; a null
     * manager leaves slots, counts and the adapter unchanged.
     */
    public synchronized void addFacebookNativeAd(NativeAdsManager adManager) {
        if (adManager != null) {
            for (int i = 0; i < mADPositions.length; i++) {
                loadedAdsNumber[i] = 0;
            }
            for (int i = 0; i < mAdViews.length; i++) {
                if(mFBNativeAds[i]!= null){
                    mFBNativeAds[i].unregisterView();
                    mFBNativeAds[i] = null;
                }
                mFBNativeAds[i] = adManager.nextNativeAd();
                // Each loaded ad gets a listener tagged with its slot index before it adds to the
                // cumulative counts.
                if(mFBNativeAds[i] != null) {
                    ((NativeAd)mFBNativeAds[i]).setAdListener(new FacebookAdListener("Inspiration", i));
                    for (int j = i; j < mADPositions.length; j++) {
                        loadedAdsNumber[j]++;
                    }
                }
            }
            notifyDataSetChanged();        // Item adding or deleting should call notifyxxx to update
        }
    }

    /**
     * Unregisters every Facebook ad and clears the slot views but keeps the arrays, so their
     * lengths still match the positions.
     */
    public void recycleFBAD() {
        if (mFBNativeAds != null) {
            Log.d("YouTubeVideoAdapter", "recycleFBAD");
            for (int i = 0; i < mAdViews.length; i++) {
                if (mFBNativeAds[i] != null) {
                    mFBNativeAds[i].unregisterView();
                    mFBNativeAds[i] = null;
                }
                mAdViews[i] = null;
            }
        }
    }

    /**
     * Get the start index in the content list for an adapter position,
     * skipping the rows taken by loaded ADs. Returns -1 for an AD position.
     */
    public int getIndexByPosition(int position) {
        // Example with 3 cards per row, ads at {2, 6} both filled so counts are {1, 2}: position 1
        // gives 3, position 2 is an ad, position 3 gives (3 - 1) * 3 = 6, position 7 gives (7 - 2)
        // * 3 = 15.
        int index = -1;
        for (int i = 0; i < mADPositions.length; i++) {
            if (mAdSupplier == 102) {
                if (position == mADPositions[i] && mGoogleNativeAds != null &&
                        mGoogleNativeAds[i] != null) {
                    Log.w("YouTubeVideoAdapter", "Get content index from AD position");
                    return index;
                }
            } else if (mAdSupplier == 101) {
                if (position == mADPositions[i] && mFBNativeAds != null &&
                        mFBNativeAds[i] != null && mFBNativeAds[i].isAdLoaded()) {
                    Log.w("YouTubeVideoAdapter", "Get content index from AD position");
                    return index;
                }
            }
            // The first ad position greater than this one decides how many ads lie before it: none
            // for slot 0, otherwise the running count of the slot before.
            if (position < mADPositions[i]) {
                if (i == 0) {
                    index = position * mViewCount;
                } else {
                    index = (position - loadedAdsNumber[i-1]) * mViewCount;
                }
                break;
            }
        }
        // Positions at or past the last ad position subtract all loaded ads; with no ad positions
        // the row maps straight to position * mViewCount.
        if (index == -1) {
            if (mADPositions.length <= 0) {
                index = position * mViewCount;
            } else {
                index = (position - loadedAdsNumber[mADPositions.length-1]) * mViewCount;
            }
        }
        return index;
    }

    /**
     * Drops the fragment and context and shuts down the thread pool, so it must be the last call:
     * loaders started afterwards would be rejected by the pool.
     */
    public void release() {
        mFragment = null;
        inflater = null;
        mContext = null;
        if (mExecutor instanceof ExecutorService) {
            ((ExecutorService) mExecutor).shutdown();
        }
    }

    /**
     * Two worker threads shared by all ImageLoaders of this adapter, so at most two thumbnails
     * decode at once.
     */
    public Executor mExecutor = Executors.newFixedThreadPool(2);
    public interface LoadBitmapListener {
        void onLoadComplete(String id, Bitmap bm);
    }

    /**
     * One loader per card; it keeps at most one pending task and only passes on the result of the
     * task still current for that card.
     */
    public class ImageLoader {
        private YouTubeVideoCardViewObject mCV;
        private LoadBitmapThread mLoadBitmapThread;
        private LoadBitmapListener mLoadBitmapListener;
        private final Object mLock = new Object();
        private final ImageLoaderHandler mHandler;

        public ImageLoader(YouTubeVideoCardViewObject cv) {
            mCV = cv;
            mHandler = new ImageLoaderHandler(mCV);
            // Runs on the pool thread; the result is accepted only if it comes from the current
            // task's video id, so a late result for a card since rebound to another video is
            // dropped.
            mLoadBitmapListener = new LoadBitmapListener() {
                @Override
                public void onLoadComplete(String id, Bitmap bm) {
                    synchronized (mLock) {
                        // Clearing the task under the same lock as start means a later start will
                        // not cancel a task that already finished.
                        if (mLoadBitmapThread != null && mLoadBitmapThread.mKey != null &&
                                mLoadBitmapThread.mKey.equals(id)) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = 0;
                            msg.obj = bm;
                            mHandler.sendMessage(msg);
                            mLoadBitmapThread = null;
                        }
                    }
                }
            };
        }

        /**
         * Reads the url and id from the card's current video, so setYouTubeVideoData must have run
         * first, as onBindViewHolder does.
         */
        public void start() {
            synchronized (mLock) {
                String url = null;
                String id = null;
                url = mCV.getYouTubeVideoData().getThumbnailsUrl();
                id = mCV.getYouTubeVideoData().getId();
                // Any earlier task for this card is flagged as cancelled before the new one is
                // queued.
                if (mLoadBitmapThread != null) {
                    cancel();
                }
                mLoadBitmapThread =  new LoadBitmapThread(url, mLoadBitmapListener, id);
                mExecutor.execute(mLoadBitmapThread);
            }
        }

        /**
         * Expects a pending task, as start checks; the task stops only at its next cancel check,
         * not in the middle of a decode.
         */
        public void cancel() {
            mLoadBitmapThread.setCancel();
            mLoadBitmapThread = null;
        }
    }

    /**
     * Used as a Runnable on the pool rather than started as its own thread; the bitmap is cached
     * under the URL while the listener is given the video id.
     */
    public class LoadBitmapThread extends Thread {

        Bitmap bm;
        String mUrl;
        String mKey;
        int mResId;
        boolean mIsCancel = false;
        LoadBitmapListener mListener;

        public LoadBitmapThread(String url, LoadBitmapListener listener, String id) {
            mUrl = url;
            mKey = id;
            mListener = listener;
            mResId = -1;
        }

        @Override
        public void run() {
            // Cancellation is checked before decoding and again before the callback, so a task
            // cancelled mid-decode still caches its bitmap but does not deliver it.
            if (!mIsCancel) {
                {
                    bm = BitmapUtils.decodeSampledBitmapFromUrl(
                            mUrl, thumbnailDefaultWidth, thumbnailDefaultHeight);
                    if (bm != null) {
                        // A successful decode goes into the shared cache, so the next bind of any
                        // card with this URL shows it without loading.
                        addBitmapToCache(mUrl, bm);
                    } else {
                        Log.e("YouTubeVideoAdapter", "Bitmap decode fail: " + mUrl);
                        // A failed decode delivers the cached failure placeholder instead, which
                        // itself may be null if it was evicted.
                        bm = getBitmapFromCache(
                                String.valueOf(R.drawable.asus_micromovie_video_fail));
                    }
                }
                if (!mIsCancel) {
                    mListener.onLoadComplete(mKey, bm);
                }
            }
        }

        public void setCancel() {
            mIsCancel = true;
        }
    }

    /**
     * Created by each ImageLoader inside onCreateViewHolder, so it uses that thread's Looper and
     * updates the card there.
     */
    private static class ImageLoaderHandler extends Handler {
        /**
         * A weak reference lets a card be collected while a message for it is still queued; the
         * message is then ignored.
         */
        private final WeakReference<YouTubeVideoCardViewObject> mCV;

        public ImageLoaderHandler(YouTubeVideoCardViewObject cv) {
            mCV = new WeakReference<YouTubeVideoCardViewObject>(cv);
        }

        @Override
        public void handleMessage(Message message) {
            // What 0 carries the decoded bitmap as the message object; any other code does
            // nothing.
            switch (message.what) {
                case 0:
                    try {
                        YouTubeVideoCardViewObject cv = mCV.get();
                        Bitmap bmp = (Bitmap) message.obj;
                        if (cv != null) {
                            cv.setThumbnailImageView(bmp);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
