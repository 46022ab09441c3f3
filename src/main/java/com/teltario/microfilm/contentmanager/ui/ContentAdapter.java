/*
 * Feeds a RecyclerView in which each row shows either a fixed number of content cards side by side
 * or a single native ad, with ad rows placed at ascending positions given to setADPositions.
 * getItemCount and getIndexByPosition translate between row positions and indexes in the content
 * list, skipping ad rows. Each card slot has an ImageLoader that decodes its thumbnail on a
 * two-thread pool, stores it in a shared LruCache and hands it back through a Handler; binding
 * cancels stale loads so a recycled card ends up showing its current item. Tapping a card records
 * a tracking event and opens a detail activity, or, on API 19 and above for music, slideshow and
 * video show items, a dialog whose WebView plays an embedded Vimeo video. The host forwards
 * onResume, onPause and onDestroy to keep that WebView and the loader pool in step with its
 * lifecycle.
 */
package com.teltario.microfilm.contentmanager.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.contentmanager.ad.FacebookAdListener;
import com.teltario.microfilm.contentmanager.app.MusicDetailActivity;
import com.teltario.microfilm.contentmanager.app.SlideshowDetailActivity;
import com.teltario.microfilm.contentmanager.app.ThemeDetailActivity;
import com.teltario.microfilm.contentmanager.data.ContentInfo;
import com.teltario.microfilm.contentmanager.util.BitmapUtils;
import com.teltario.microfilm.contentmanager.util.ContentUtils;
import com.teltario.microfilm.mydraft.DraftUtils;
import com.teltario.microfilm.util.GeoInfo;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All rows share one view type equal to mViewCount, so every holder has the same number of card
 * slots, and an ad row is that same holder with its card strip hidden.
 */
public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ViewHolder>{

    private static final String TAG = "ContentAdapter";
    /**
     * The constructor replaces this empty list with the caller's own list reference, so
     * onDestroy's clear() empties the caller's list as well.
     */
    private ArrayList<ContentInfo> mContentInfoArray = new ArrayList<ContentInfo>();
    private Context mContext;
    private ContentView mContentView;
    /**
     * Cards per row. getItemCount divides by it, so it must be above zero.
     */
    private int mViewCount;
    /**
     * Parallel to mADPositions: slot p holds the native ad and its view for row mADPositions[p].
     */
    private NativeAd[] mFBNativeAds;
    private View[] mAdViews;
    private LayoutInflater inflater;
    private FrameLayout mMusicContentWebViewLayout;
    private WebView mMusicWebView;
    private ProgressBar mProgressbar;
    /**
     * Must be in ascending order: getIndexByPosition and getItemCount both stop scanning at the
     * first entry larger than what they compare.
     */
    private int mADPositions[];
    private int mStatus = 0;
    private int maxMemory = (int) Runtime.getRuntime().maxMemory();
    /**
     * Measured in bytes, because sizeOf below returns byte counts; for example, a 256 MB heap
     * limit gives a 32 MB thumbnail budget.
     */
    private int cacheSize = maxMemory / 8;
    /**
     * Passed to each native ad's listener; addNativeAd overwrites it with the first content item's
     * type whenever the list is not empty.
     */
    private String mContentType = "TreasureBox";
    private TextView mTitleTxv;
    /**
     * Read only when sizing ad cover images. It is captured once in the constructor and never
     * refreshed.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * With two threads, at most two thumbnails decode at once and the rest wait in the pool's
     * queue. ImageLoader.start replaces the pool if onDestroy has shut it down.
     */
    public ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    /**
     * Keyed by content ID, plus the "Music" placeholder added in the constructor. It is set to
     * null by onDestroy.
     */
    private LruCache<String, Bitmap> mMemoryCache;

    public ContentAdapter(Context context, ArrayList<ContentInfo> array, int viewCount, int[] ADPositions, ContentView contentView) {
        super();
        mContext = context;
        mContentInfoArray = array;
        mContentView = contentView;
        mViewCount = viewCount;
        // Without this sizeOf override each entry would count as 1, and cacheSize would cap the
        // number of bitmaps instead of their bytes.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Pixel size of the default display when the adapter is built.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Must run before the first getItemCount or bind call, because both read the arrays that
        // setADPositions builds.
        setADPositions(ADPositions);
        // Preloads the fallback image that ImageLoader shows when a thumbnail whose key starts
        // with "music" fails to decode. Like other entries, it can be evicted under memory
        // pressure.
        addBitmapToCache("Music", BitmapUtils.decodeSampledBitmapFromResource(mContext, R.drawable.asus_cmcloud_music_thumbnail_new, 280, 280));
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * mCardViewLayout holds the card slots, mADLayout holds an ad row's view, and mCategory is
         * a header that every bind hides.
         */
        public LinearLayout mCardViewLayout, mADLayout, mCategory;
        public int mCardViewCount;
        public TextView mTextCategory;
        /**
         * The card and the loader at the same index belong together for the life of the holder.
         */
        CardViewObject[] mCardviewArray;
        ImageLoader[] mImageLoaderArray;

        /**
         * viewCount arrives as the view type from getItemViewType, that is, mViewCount.
         */
        public ViewHolder(View v, int viewCount) {
            super(v);
            mCardViewCount = viewCount;
            mCardViewLayout = (LinearLayout) v.findViewById(R.id.cardview_layout);
            mADLayout = (LinearLayout) v.findViewById(R.id.ad_layout);
            mCategory = (LinearLayout) v.findViewById(R.id.cardview_category);
            mTextCategory = (TextView) v.findViewById(R.id.cardview_category_text);
            mCardviewArray = new CardViewObject[mCardViewCount];
            mImageLoaderArray = new ImageLoader[mCardViewCount];
            mCategory.setVisibility(View.GONE);
            mTextCategory.setVisibility(View.GONE);
            for(int i = 0; i < mCardViewCount; i++){
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Weight 1 makes all slots share the row's leftover width equally.
                params.weight = 1;
                int margin = (int)mContext.getResources().getDimension(R.dimen.cardview_margin);
                // The first slot gets only a right margin, the last only a left one, and middle
                // slots both. Adjacent cards therefore sit 2*margin apart while the outer edges
                // get none. With a single slot the i == 0 branch applies. Every slot gets a
                // 2*margin bottom gap between rows.
                if(i == 0){
                    params.setMargins(0, 0, margin, margin*2);
                } else if(i == mCardViewCount - 1){
                    params.setMargins(margin, 0, 0, margin*2);
                } else {
                    params.setMargins(margin, 0, margin, margin*2);
                }

                CardViewObject cardview = new CardViewObject(mContext);
                mCardviewArray[i] = cardview;
                cardview.setRadius(mContext.getResources().getDimension(R.dimen.cardview_radius));
                // Each loader stays bound to its card, and start() reads whatever content info the
                // card holds at that moment.
                ImageLoader imageLoader = new ImageLoader(cardview);
                mImageLoaderArray[i] = imageLoader;
                mCardViewLayout.addView(cardview,params);
            }
        }

        /**
         * A recycled holder may have served an ad row or shown hidden placeholder slots, so bind
         * calls this first to return it to a plain content row before deciding what to show.
         */
        public void resetViewVisiblity(){
            mCardViewLayout.setVisibility(View.VISIBLE);
            mADLayout.setVisibility(View.GONE);
            mCategory.setVisibility(View.GONE);
            mTextCategory.setVisibility(View.GONE);
            // reset cardview visibility
            for(int i = 0 ; i < mCardViewCount ; i++){
                mCardviewArray[i].setVisibility(View.VISIBLE);;
            }
        }
    }

    public void setContentType(String type) {
        mContentType = type;
    }

    /**
     * The first bitmap stored for a key wins, and later puts for that key are skipped. Null keys
     * or bitmaps are ignored because LruCache rejects nulls. After onDestroy, the lookup returns
     * null and the null-cache check skips the put.
     */
    private void addBitmapToCache(String key, Bitmap bitmap) {
        try {
            if (getBitmapFromCache(key) == null) {
                if (key != null && bitmap != null && mMemoryCache != null) {
                    mMemoryCache.put(key, bitmap);
                }
            }
        }catch(NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null on a cache miss and also after onDestroy, where the NullPointerException from
     * the nulled cache is caught.
     */
    private Bitmap getBitmapFromCache(String key){
        Bitmap bitmap = null;
        try{
            bitmap = mMemoryCache.get(key);
        }catch(NullPointerException e){
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Only ever submitted to mExecutor as a Runnable here, never started as a thread of its own.
     * One instance serves one request, identified by mKey, the content ID.
     */
    public class LoadBitmapThread extends Thread {
        String mPath, mKey;
        int mResId;
        Bitmap bm;
        LoadBitmapListener mListener;
        /**
         * Cancelling only suppresses the callback. A decode already under way still finishes and
         * fills the cache.
         */
        boolean mIsCancel = false;

        public LoadBitmapThread(String path, LoadBitmapListener listener, String id) {
            mPath = path;
            mKey = id;
            mListener = listener;
            // -1 makes run() decode from mPath rather than from a resource.
            mResId = -1;
        }

        @Override
        public void run() {
            // A request cancelled while still queued skips decoding altogether.
            if (mIsCancel)
                return;
            if (mResId != -1) {
                bm = BitmapUtils.decodeSampledBitmapFromResource(mContext, mResId, 280, 280);
            } else {
                bm = BitmapUtils.decodeSampledBitmapFromFile(mPath, 280, 280);
            }
            if (bm != null) {
                // Cached even when the request has since been cancelled, so a later bind of the
                // same item finds it without decoding again.
                addBitmapToCache(mKey, bm);
            } else {
                Log.e(TAG, "Bitmap decode fail: " + mPath);
            }
            // Checked again after the decode, since cancel() may have been called while it ran.
            if (!mIsCancel)
                mListener.onLoadComplete(mKey, bm);
        }

        public void setCancel() {
            mIsCancel = true;
        }
    }

    /**
     * Called on the pool thread, not the main thread.
     */
    public interface LoadBitmapListener {
        void onLoadComplete(String id, Bitmap bitmap);
    }

    /**
     * One per card slot. At most one request is outstanding at a time, tracked in
     * mLoadBitmapThread and guarded by mLock, which onBindViewHolder also takes when it cancels a
     * load.
     */
    public class ImageLoader {

        private LoadBitmapThread mLoadBitmapThread;
        private CardViewObject mCV;
        /**
         * Created with the no-argument Handler constructor, so it posts to the looper of the
         * thread that built the holder. That is the main thread when the RecyclerView creates
         * holders.
         */
        private final ImageLoaderHandler mHandler;
        private final Object mLock = new Object();
        private LoadBitmapListener mLoadBitmapListener;

        public ImageLoader(CardViewObject cv) {
            mCV = cv;
            mHandler = new ImageLoaderHandler(mCV);
            mLoadBitmapListener = new LoadBitmapListener() {
                //Bitmap loaded completed
                @Override
                public void onLoadComplete(String id, Bitmap bitmap) {
                    synchronized (mLock) {
                        // The key check drops results from requests that were replaced or
                        // cancelled, because cancel() nulls the field and start() swaps in a new
                        // thread.
                        if (mLoadBitmapThread != null && mLoadBitmapThread.mKey.equals(id)) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = 0;
                            // A failed decode for a key starting with "music" shows the preloaded
                            // placeholder. Any other failure sends null.
                            if (bitmap == null && mLoadBitmapThread.mKey.startsWith("music")) {
                                bitmap = getBitmapFromCache("Music");
                            }
                            msg.obj = bitmap;
                            mHandler.sendMessage(msg);
                            // The request is cleared once its result is delivered.
                            mLoadBitmapThread = null;
                        }
                    }
                }
            };
        }

        /**
         * Requires the card's content info to be set already; onBindViewHolder calls
         * setContentInfo before start().
         */
        public void start() {
            synchronized (mLock) {
                String path = mCV.getContentInfo().getContentDataItem().getThumbnail().getLocalPath();
                String id = mCV.getContentInfo().getContentDataItem().getID();
                // Cancel current thread
                if (mLoadBitmapThread != null) {
                    cancel();
                }
                mLoadBitmapThread = new LoadBitmapThread(path, mLoadBitmapListener, id);
                // onDestroy stops the pool; a view built again afterwards gets a new one.
                if (mExecutor.isShutdown()) {
                    mExecutor = Executors.newFixedThreadPool(2);
                }
                // Start new thread
                mExecutor.execute(mLoadBitmapThread);
            }
        }

        /**
         * Callers must hold mLock and check that mLoadBitmapThread is non-null. Both start() and
         * onBindViewHolder do so.
         */
        public void cancel() {
            mLoadBitmapThread.setCancel();
            mLoadBitmapThread = null;
        }
    }

    /**
     * Static, with a weak reference, so messages still queued do not keep a discarded card view
     * alive.
     */
    private static class ImageLoaderHandler extends Handler {
        private final WeakReference<CardViewObject> mCV;
        public ImageLoaderHandler(CardViewObject cv) {
            mCV = new WeakReference<CardViewObject>(cv);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    CardViewObject cv = mCV.get();
                    if (cv == null) {
                        Log.e(TAG, "Card View object is empty, do not set thumbnail");
                        return;
                    }
                    // May be null when decoding failed and no placeholder applied; the card then
                    // receives null.
                    Bitmap bmp = (Bitmap)message.obj;
                    cv.setThumbnailImageView(bmp);
                    break;
                default:
                    break;
            }
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.asus_cmcloud_group_cardview, parent, false);
        ViewHolder vh = new ViewHolder(v, viewType);
        return vh;

    }

    /**
     * For ad positions {2,5} and 3 cards per row, position 3 stops at entry 5 with one ad above,
     * giving (3-1)*3 = 6. Position 6 passes both entries and falls through to (6-2)*3 = 12.
     */
    public int getIndexByPosition(int position){
        int index = -1;
        for(int i=0; i<mADPositions.length; i++){
            if(position == mADPositions[i]){
                Log.w(TAG, "Get content index from AD position");
                // Ad rows have no content index, so -1 is returned for them.
                return index;
            }
            if(position < mADPositions[i]){
                // Here i is the number of ad rows above this position.
                index = (position - i)*mViewCount;
                break;
            }
        }
        if(index == -1){
            // Reached when the position lies past every ad row, so all of them are subtracted.
            index = (position - mADPositions.length)*mViewCount;
        }

        return index;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        mContentView.getMaxVisibleItemPosition();
        // Runs before the ad check so that both branches start from a content-row layout.
        viewHolder.resetViewVisiblity();
        boolean adExist = false;
        for(int p = 0; p < mADPositions.length; p++){
            if(position == mADPositions[p]){
                adExist = true;
                LinearLayout.LayoutParams params = null;
                viewHolder.mCardViewLayout.setVisibility(ViewGroup.GONE);
                viewHolder.mADLayout.setVisibility(ViewGroup.VISIBLE);
                viewHolder.mADLayout.removeAllViews();

                // A View can have only one parent, and addView throws if it already has one, so
                // the slot's previous view is detached first. This clears every child of that old
                // parent.
                final ViewGroup parent = (ViewGroup) mAdViews[p].getParent();
                if (parent != null && parent.getChildCount() > 0) {
                    parent.removeAllViews();
                }
                // Inflate the loaded native ad into the AD layout
                if (mFBNativeAds[p] != null && mFBNativeAds[p].isAdLoaded()) {
                    // A fresh view is inflated on each bind and replaces the slot entry, so
                    // inflateAd always fills new children. If the ad is not loaded, the row is
                    // left with an empty ad layout.
                    mAdViews[p] = inflater.inflate(R.layout.asus_cmcloud_fb_ad_unit, null,
                            false);
                    inflateAd(mFBNativeAds[p], mAdViews[p], mContext);
                    params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Uses the same 2*margin bottom gap as the card rows.
                    params.setMargins(0,0,0,(int)(mContext.getResources().getDimension(R.dimen.cardview_margin))*2);
                    params.gravity = Gravity.CENTER;
                    viewHolder.mADLayout.addView(mAdViews[p], params);
                }
                break;
            }
        }

        if(!adExist){
            int startIndex = getIndexByPosition(position);
            int totalPosition = getItemCount();
            int size = mContentInfoArray.size();
            Log.d(TAG, "onBindViewHolder position=" + position+ ", startIndex=" + startIndex + ", viewCount=" + viewHolder.mCardViewCount + ", contentArraySize=" + size
                    + ", totalPosition=" + totalPosition + ", viewHolder=" + viewHolder.toString());
            for(int i=0; i<viewHolder.mCardViewCount; i++){
                int contnetIndex = startIndex+i;
                // INVISIBLE keeps the slot's space so a short last row stays aligned. For example,
                // with 10 items at 3 per row, the last row shows index 9 and hides two slots.
                if(contnetIndex >= size){
                    viewHolder.mCardviewArray[i].setVisibility(View.INVISIBLE);
                    continue;
                }
                final ContentInfo contentInfo = mContentInfoArray.get(contnetIndex);
                // Items tagged "empty" are kept in the list only as spacers and are hidden the
                // same way.
                if(contentInfo.getTag().equals("empty")){
                    viewHolder.mCardviewArray[i].setVisibility(View.INVISIBLE);
                    continue;
                }
                viewHolder.mCardviewArray[i].setContentInfo(contentInfo);
                // The listener is attached only when detail content can be opened in this region
                // or Vimeo is reachable.
                if((!GeoInfo.isCNSku() && !GeoInfo.isCTA()) || ContentUtils.canConnectToVimeo){
                    View v = viewHolder.mCardviewArray[i].getThumbnailArea();
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startDetailActivity(contentInfo);
                        }
                    });
                }

                //For China SKU or CTA without Vimeo access, disable thumbnail click
                if((GeoInfo.isCNSku() || GeoInfo.isCTA()) && !ContentUtils.canConnectToVimeo){
                    // A recycled card may still carry a listener from an earlier bind, and a
                    // non-clickable view does not fire it.
                    viewHolder.mCardviewArray[i].getThumbnailArea().setClickable(false);
                }
                // On a cache hit, any pending load for this slot is cancelled and its queued
                // message removed, so an older result cannot overwrite the thumbnail set just
                // below.
                Bitmap bm = getBitmapFromCache(contentInfo.getContentDataItem().getID());
                if (bm != null) {
                    ImageLoader loader = viewHolder.mImageLoaderArray[i];
                    synchronized (loader.mLock) {
                        if (loader.mLoadBitmapThread != null) {
                            loader.cancel();
                        }
                        loader.mHandler.removeMessages(0);
                    }
                    viewHolder.mCardviewArray[i].setThumbnailImageView(bm);
                } else {
                    // mStatus stays 0 in this class, so the card keeps its previous image until
                    // the loader's message arrives.
                    if (mStatus != 0) {
                        viewHolder.mCardviewArray[i].setThumbnailImageView(null);
                    }
                    viewHolder.mImageLoaderArray[i].start();
                }

            }
        }


    }

    /**
     * Sends the tracking event and then routes by content type. Any other type only records the
     * event.
     */
    private void startDetailActivity(ContentInfo contentInfo){
        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),"Button Press", "CDN Watch Demo", contentInfo.getType()+"-"+contentInfo.getDefaultName(), null);
        if(contentInfo.getType().equals("Theme")) {
            boolean isFromThemePreview = false;
            boolean isFromSlideshowPreview = false;
            boolean isFromMusicSelector = false;
            boolean isFromVideoshowPreview = false;
            // The cast requires mContext to be an Activity.
            Activity activity = (Activity)mContext;
            if (activity != null && activity.getIntent() != null) {
                isFromThemePreview = activity.getIntent()
                        .getBooleanExtra("extra_from_theme_preview", false);
                isFromSlideshowPreview = activity.getIntent()
                        .getBooleanExtra("extra_from_slideshow_preview", false);
                isFromMusicSelector = activity.getIntent()
                        .getBooleanExtra("extra_from_music_selecot", false);
                isFromVideoshowPreview = activity.getIntent()
                        .getBooleanExtra("extra_from_videoshow_preview", false);
            }
            // When launched from a theme preview, the detail screen is started for a result with
            // request code 25, so the result returns to this host activity. If that throws,
            // control falls through to the ordinary start below.
            if(isFromThemePreview) {
                try {
                    Intent intent = new Intent().setClass(mContext, ThemeDetailActivity.class);
                    intent.putExtra("extra_from_theme_preview", isFromThemePreview);
                    intent.putExtra("extra_from_slideshow_preview", isFromSlideshowPreview);
                    intent.putExtra("extra_from_music_selecot", isFromMusicSelector);
                    intent.putExtra("extra_from_videoshow_preview", isFromVideoshowPreview);
                    intent.putExtra("content_info", contentInfo);
                    activity.startActivityForResult(intent, 25);
                    // The item is marked viewed only on its first open. notifyDataSetChanged then
                    // rebinds every row.
                    if (!ContentUtils.isContentViewed(mContext, contentInfo.getContentDataItem().getID(), contentInfo.getPublishDate())) {
                        ContentUtils.setContentViewed(mContext, contentInfo.getContentDataItem().getID(), contentInfo.getPublishDate());
                        notifyDataSetChanged();
                    }
                    return;
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            // The ordinary start leaves out extra_from_theme_preview. CLEAR_TOP with SINGLE_TOP
            // reuses an existing ThemeDetailActivity in the task instead of stacking a new one.
            Intent intent = new Intent().setClass(mContext, ThemeDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("extra_from_slideshow_preview", isFromSlideshowPreview);
            intent.putExtra("extra_from_music_selecot", isFromMusicSelector);
            intent.putExtra("extra_from_videoshow_preview", isFromVideoshowPreview);
            intent.putExtra("content_info", contentInfo);
            mContext.startActivity(intent);
            if (!ContentUtils.isContentViewed(mContext, contentInfo.getContentDataItem().getID(), contentInfo.getPublishDate())) {
                ContentUtils.setContentViewed(mContext, contentInfo.getContentDataItem().getID(), contentInfo.getPublishDate());
                notifyDataSetChanged();
            }
        } else if(contentInfo.getType().equals("Music")){
            // Below API 19 a native detail screen opens; from API 19 the video plays in the
            // WebView dialog.
            if(!isSDKSupport()) {
                Intent intent = new Intent().setClass(mContext, MusicDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("content_info", contentInfo);
                mContext.startActivity(intent);
            } else {
                showMusicWebViewDialog(contentInfo);
            }
            if (!ContentUtils.isContentViewed(mContext, contentInfo.getContentDataItem().getID(), contentInfo.getPublishDate())) {
                ContentUtils.setContentViewed(mContext, contentInfo.getContentDataItem().getID(), contentInfo.getPublishDate());
                notifyDataSetChanged();
            }
        } else if(contentInfo.getType().equals("Slideshow")){
            if(!isSDKSupport()){
                Intent intent = new Intent().setClass(mContext, SlideshowDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("content_info", contentInfo);
                mContext.startActivity(intent);
            } else {
                showMusicWebViewDialog(contentInfo);
            }
            if (!ContentUtils.isContentViewed(mContext, contentInfo.getContentDataItem().getID(), contentInfo.getPublishDate())) {
                ContentUtils.setContentViewed(mContext, contentInfo.getContentDataItem().getID(), contentInfo.getPublishDate());
                notifyDataSetChanged();
            }
        } else if(contentInfo.getType().equals("VideoShow")){
            if(!isSDKSupport()){
                // Video shows reuse SlideshowDetailActivity for their detail screen.
                Intent intent = new Intent().setClass(mContext, SlideshowDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("content_info", contentInfo);
                mContext.startActivity(intent);
            } else {
                showMusicWebViewDialog(contentInfo);
            }
            if (!ContentUtils.isContentViewed(mContext, contentInfo.getContentDataItem().getID(), contentInfo.getPublishDate())) {
                ContentUtils.setContentViewed(mContext, contentInfo.getContentDataItem().getID(), contentInfo.getPublishDate());
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Each call overwrites the WebView, title and progress bar fields that MyWebViewClient, the
     * reload button and onResume/onPause use, so only the most recent dialog is tracked.
     */
    private void showMusicWebViewDialog(ContentInfo contentInfo){
        final AlertDialog alert = new AlertDialog.Builder(mContext).create();
        View dialogView = inflater.inflate(R.layout.asus_cmcloud_music_dialog_layout, null);
        mMusicWebView = (WebView)dialogView.findViewById(R.id.music_dialog_webview);
        mMusicContentWebViewLayout = (FrameLayout)dialogView.findViewById(R.id.music_dialog_content_webview_layout);
        ImageView mWebViewReload = (ImageView)dialogView.findViewById(R.id.music_dialog_ic_reload);
        mTitleTxv = (TextView)dialogView.findViewById(R.id.titleTxv);
        mTitleTxv.setText(contentInfo.getContentDataItem().getName());
        mTitleTxv.setSelected(true); // for marquee work
        mMusicWebView.setVisibility(View.VISIBLE);
        mMusicContentWebViewLayout.setVisibility(View.INVISIBLE);
        initMusicWebView(contentInfo);
        mWebViewReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mMusicWebView != null){
                    mMusicWebView.reload();
                    // The title stays gray until onPageFinished turns it white again.
                    mTitleTxv.setTextColor(0xFF808080); //Back to gray while reload
                }
            }
        });
        mProgressbar = (ProgressBar)dialogView.findViewById(R.id.music_dialog_progressbar);
        // Destroying and nulling the WebView on dismiss makes onResume, onPause and the reload
        // button skip it afterwards.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(mMusicWebView != null){
                    mMusicWebView.destroy();
                    mMusicWebView = null;
                }
            }
        });
        alert.setView(dialogView);
        alert.show();
        int px = mContext.getResources().getDimensionPixelSize(R.dimen.music_dialog_size);
        Log.e(TAG, "px=" + px);
        // Makes the dialog window a px-by-px square after it is shown.
        alert.getWindow().setLayout(px, px);
    }

    /**
     * JavaScript is enabled for the embedded player. The page is built inline as a single
     * full-size iframe and loaded with no base URL.
     */
    private void initMusicWebView(ContentInfo contentInfo){
        mMusicWebView.setWebViewClient(new MyWebViewClient());
        mMusicWebView.getSettings().setJavaScriptEnabled(true);
        WebSettings webSettings = mMusicWebView.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        String URL = contentInfo.getVideoURL();
        String embeddedURL = getEmbeddedVimeoURL(URL);
        String html = "";
        html += "<html><body style='margin:0;background-color:#FFFFFF'><center>";
        html += "<iframe src=\"" + embeddedURL + "\" width=\"100%\" height=\"100%\" frameborder=\"0\" allowfullscreen></iframe>";
        html += "</center></body></html>";
        mMusicWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    private String getEmbeddedVimeoURL(String url){
        String URLSplits[] = url.split("/");
        String videoId = URLSplits[URLSplits.length-1];
        String embeddedURL = "https://player.vimeo.com/video/"+videoId;
        embeddedURL += "?title=0&byline=0&autoplay=1";
        return embeddedURL;
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Shows the WebView's error description as a toast.
            Toast.makeText(mContext, description, Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every navigation in the dialog's own WebView, and returning true reports that
            // this client handled it.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Refers to the progress bar of the most recently built dialog.
            mProgressbar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Pairs with the reload button, which turns the title gray.
            mProgressbar.setVisibility(View.INVISIBLE);
            mTitleTxv.setTextColor(0xFFFFFFFF); //Title change to white

        }

    }

    /**
     * The host calls these from its own lifecycle. They do nothing when no dialog WebView exists.
     */
    public void onResume(){
        if(mMusicWebView != null){
            mMusicWebView.onResume();
        }
    }

    public void onPause(){
        if(mMusicWebView != null){
            mMusicWebView.onPause();
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Content rows are the ceiling of items / mViewCount, and each ad position within the
        // running count adds a row. For example, 10 items at 3 per row give 4 rows; ads {2,5} add
        // one at 2 (count 5) and one at 5 (count 6).
        int size = 0;
        if(mContentInfoArray != null){
            int add = 0;
            if(mContentInfoArray.size() % mViewCount != 0){
                add = 1;
            }
            size = mContentInfoArray.size() / mViewCount + add;
            for(int i=0; i<mADPositions.length; i++){
                // An ad at a position equal to the running count becomes the new last row. Larger
                // positions, and every entry after them, are dropped.
                if(mADPositions[i] <= size){
                    size += 1;
                } else {
                    break;
                }
            }
        }
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        // The row width in cards serves as the view type, so onCreateViewHolder receives it and
        // every holder is built with that many slots.
        return mViewCount;
    }

    /**
     * Resets every ad slot. The arrays are sized to the position count, and any ads loaded before
     * are dropped.
     */
    public void setADPositions(int[] adPositions){
        mADPositions = adPositions;
        // Initialize the Native Ad
        mFBNativeAds = new NativeAd[mADPositions.length];
        mAdViews = new View[mADPositions.length];
        for (int i=0;i<mAdViews.length;i++){
            // Placeholder views give onBindViewHolder a non-null entry to check for a parent
            // before any real ad view has been inflated.
            View adView = new View(mContext);
            mAdViews[i] = adView;
        }
    }

    /**
     * Replaces the ad in every slot with the manager's next one, unregistering each old ad first.
     * A null ad leaves that row's ad layout empty when it is bound.
     */
    public synchronized void addNativeAd(NativeAdsManager ADMgr){
        if(ADMgr != null) {
            for (int i=0;i<mAdViews.length;i++) {
                if(mFBNativeAds[i] != null){
                    mFBNativeAds[i].unregisterView();
                    mFBNativeAds[i] = null;
                    notifyDataSetChanged();;
                }
                mFBNativeAds[i] = ADMgr.nextNativeAd();
                if(mContentInfoArray != null && mContentInfoArray.size() > 0) {
                    ContentInfo ci = mContentInfoArray.get(0);
                    // Every slot's listener is tagged with the first content item's type and its
                    // own slot index.
                    mContentType = ci.getType();
                }
                try{
                    if(mFBNativeAds[i] != null){
                        mFBNativeAds[i].setAdListener(new FacebookAdListener((mContentType), i));
                    }
                } catch (NullPointerException e){
                    e.printStackTrace();
                }
            }
            notifyDataSetChanged();
        }
    }

    private void inflateAd(NativeAd nativeAd, View adView, Context context) {
        // Unregister last ad
        nativeAd.unregisterView();
        // Create native UI using the ad metadata.
        ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.nativeAdIcon);
        TextView nativeAdTitle = (TextView) adView.findViewById(R.id.nativeAdTitle);
        TextView nativeAdBody = (TextView) adView.findViewById(R.id.nativeAdBody);
        TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.nativeAdSocialContext);
        Button nativeAdCallToAction = (Button) adView.findViewById(R.id.nativeAdCallToAction);
        RatingBar nativeAdStarRating = (RatingBar) adView.findViewById(R.id.nativeAdStarRating);
        MediaView nativeCoverImage = (MediaView) adView.findViewById(R.id.nativeCoverImage);
        // The cover width is the screen width minus the outer and inner margins on both sides. On
        // a tablet or in landscape it is capped at the banner's own width, and the height keeps
        // the banner's aspect ratio. For example, a 1080 px screen with 32 px and 16 px margins
        // gives 984 px; a 1200x628 banner then becomes 984x514.
        NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
        if(adCoverImage != null){
            int bannerWidth = adCoverImage.getWidth();
            int bannerHeight = adCoverImage.getHeight();
            int ADMargin = mContext.getResources().getDimensionPixelSize(R.dimen.cmcloud_horizontal_margin);
            int coverMargin = mContext.getResources().getDimensionPixelSize(R.dimen.fb_layout_margin);
            int imageWidth = screenWidth - ADMargin*2 - coverMargin*2;
            int width = imageWidth;
            int height = 0;
            if(DraftUtils.isTablet(mContext) || DraftUtils.isLandscape(mContext)){
                width = Math.min(bannerWidth, imageWidth);
            }
            // The ratio is taken in double so the integer width does not truncate to 0 before
            // scaling.
            height = (int)(((double)width/bannerWidth)*bannerHeight);
            LinearLayout.LayoutParams CoverImgParams = new LinearLayout.LayoutParams(width, height);
            CoverImgParams.setMargins(coverMargin, 0, coverMargin, coverMargin);
            CoverImgParams.gravity = Gravity.CENTER;
            nativeCoverImage.setLayoutParams(CoverImgParams);
        }
        nativeCoverImage.setGravity(Gravity.CENTER_HORIZONTAL);
        nativeCoverImage.setNativeAd(nativeAd);

        // Set the Text.
        NativeAd.Image adIcon = nativeAd.getAdIcon();
        NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        nativeAdCallToAction.setVisibility(View.VISIBLE);
        nativeAdTitle.setText(nativeAd.getAdTitle());
        nativeAdBody.setText(nativeAd.getAdBody());
        // This one-shot layout listener removes itself and fixes the body to the line count it
        // measured on the first pass.
        final ViewTreeObserver vto = nativeAdBody.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                final ViewTreeObserver obs= nativeAdBody.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);
                nativeAdBody.setLines(nativeAdBody.getLineCount());
            }

        });

        // Set the Rating.
        NativeAd.Rating rating = nativeAd.getAdStarRating();
        // The rating bar shows as many stars as the rating's scale and hides when the ad has no
        // rating.
        if (rating != null) {
            nativeAdStarRating.setVisibility(View.VISIBLE);
            nativeAdStarRating.setNumStars((int) rating.getScale());
            nativeAdStarRating.setRating((float) rating.getValue());
        } else {
            nativeAdStarRating.setVisibility(View.GONE);
        }

        // Register the ad view for interaction.
        nativeAd.registerViewForInteraction(adView);
    }

    /**
     * Decides whether music, slideshow and video show items play in the WebView dialog (API 19 and
     * up) or open a native detail screen.
     */
    public boolean isSDKSupport(){
        if(Build.VERSION.SDK_INT >= 19){
            return true;
        }
        return false;
    }

    /**
     * Does not call notifyDataSetChanged, so on screen ad rows keep their views until they are
     * next bound, and that bind then finds no ad and leaves the ad layout empty.
     */
    public void recycleFBAD(){
        for (int i=0;i<mAdViews.length;i++) {
            if(mFBNativeAds[i] != null){
                mFBNativeAds[i].unregisterView();
                mFBNativeAds[i] = null;
            }
        }
    }

    // on Activity onDestory
    public void onDestroy(){
        try {
            // shutdownNow interrupts running decodes and discards queued ones. A later
            // ImageLoader.start builds a new pool.
            mExecutor.shutdownNow();
            if(mMemoryCache != null){
                mMemoryCache.evictAll();
                // Once the cache is null, getBitmapFromCache returns null and addBitmapToCache
                // stores nothing.
                mMemoryCache = null;
            }
            if(mContentInfoArray != null){
                mContentInfoArray.clear();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }
}
