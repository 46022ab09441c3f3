/*
 * Feeds a RecyclerView with rows of draft cards, mViewCount cards per row, and puts native ad rows
 * at the item positions held in mADPositions. getItemCount and getIndexByPosition convert between
 * item positions and draft-list indexes by skipping the ad rows. onBindViewHolder either fills an
 * ad row or binds up to mViewCount drafts starting at the mapped index. Thumbnails come from an
 * LruCache keyed by resource id or file path; on a miss, the card's ImageLoader runs a
 * LoadBitmapThread on a two-thread pool, and an ImageLoaderHandler sets the decoded bitmap on the
 * card. The constructor calls setADPositions, which sizes the per-slot ad arrays that addNativeAd
 * later fills.
 */
package com.teltario.microfilm.mydraft;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.contentmanager.ad.FacebookAdListener;
import com.teltario.microfilm.contentmanager.util.BitmapUtils;
import com.teltario.microfilm.script.ThemeIcon;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DraftAdapter extends RecyclerView.Adapter<DraftAdapter.ViewHolder> {
    /**
     * Drafts in display order; draft index = row index * mViewCount + card index within the row,
     * with ad rows excluded from the row count.
     */
    private ArrayList<DraftInfo> mDraftInfoArray = new ArrayList<DraftInfo>();
    /**
     * Only a nonzero value makes a cache miss clear the card's old thumbnail before reloading.
     */
    private int mStatus = 0;
    private Context mContext;
    /**
     * Cards per row; it is also returned as the view type, so every ViewHolder is built with this
     * many cards.
     */
    private int mViewCount;
    private LayoutInflater inflater;
    private NativeAd mFBNativeAds[];
    private View mAdViews[];
    /**
     * Item positions of ad rows. getItemCount and getIndexByPosition stop at the first entry
     * beyond their target, so entries must be ascending.
     */
    private int[] mADPositions;
    /**
     * Budget is in bytes because sizeOf returns getByteCount, e.g. a 256 MB heap limit gives a 32
     * MB cache.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    private int maxMemory = (int) Runtime.getRuntime().maxMemory();
	private int cacheSize = maxMemory / 8;
    private int screenWidth, screenHeight;
    /**
     * Shared by every ImageLoader, so at most two thumbnails decode at once and further loads
     * queue.
     */
    public Executor mExecutor = Executors.newFixedThreadPool(2);

    public DraftAdapter(Context context, ArrayList<DraftInfo> contentInfoArray, int cardViewCount, int[] adPositions) {
        mContext = context;
        mDraftInfoArray = contentInfoArray;
        mViewCount = cardViewCount;
        // Each entry costs its bitmap's byte count, so eviction follows memory use rather than the
        // number of entries.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
        			protected int sizeOf(String key, Bitmap value) {
        				return value.getByteCount();
        			}

        };
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        // Read once here, so the ad cover sizes in inflateAd use the metrics from construction
        // time even after a rotation.
        screenHeight = metrics.heightPixels;
        setADPositions(adPositions);
    }
    
    /**
     * Called from pool threads; the first bitmap cached for a key is kept, and a null key or
     * bitmap is ignored.
     */
    private void addBitmapToCache(String key, Bitmap bitmap) {
				if (getBitmapFromCache(key) == null) {
					if (key != null && bitmap != null) {
						mMemoryCache.put(key, bitmap);
					}
				}
	}

    private Bitmap getBitmapFromCache(String key) {
				return mMemoryCache.get(key);
	}

	/**
	 * Receives a decoded thumbnail, or null on decode failure, together with the draft id of the
	 * load that produced it; it is called on the pool thread.
	 */
	public interface LoadBitmapListener {

        public void onLoadComplete(int key, Bitmap bitmap);
    }

    /**
     * Handed to mExecutor as a Runnable, so run() executes on a pool thread and the Thread itself
     * is never started.
     */
    public class LoadBitmapThread extends Thread {

        int mKey;
        LoadBitmapListener mListener;
        int mResId;
        ThemeIcon mIcon;
        Bitmap bm;
        boolean mIsCancel = false;

        public LoadBitmapThread(ThemeIcon icon, LoadBitmapListener listener, int key) {
            mIcon = icon;
            mKey = key;
            mListener = listener;
            mResId = -1;
        }

        /**
         * The cancel flag is checked before decoding and again before reporting, so a load
         * cancelled mid-decode still caches its bitmap but does not deliver it.
         */
        public void run() {
            if (!mIsCancel) {
                if (mIcon.IsResources) {
                    // Both paths decode a sample sized for 280x280; the result goes into the cache
                    // under the same key onBindViewHolder looks up.
                    bm = BitmapUtils.decodeSampledBitmapFromResource(mContext, mIcon.ThumbNailResources, 280, 280);
                } else {
                    bm = BitmapUtils.decodeSampledBitmapFromFile(mIcon.ThumbNailPath, 280, 280);
                }

                if (bm != null) {
                    if (mIcon.IsResources)
                				addBitmapToCache(String.valueOf(mIcon.ThumbNailResources), bm);
								else
										addBitmapToCache(mIcon.ThumbNailPath, bm);
                } else {
                    Log.e("DraftAdapter", "Bitmap decode fail: " + mIcon.ThumbNailPath);
                }

                // A null bitmap is still reported, so the card gets setThumbnailImageView(null).
                if (!mIsCancel)
                    mListener.onLoadComplete(mKey, bm);
            }
        }

        public void setCancel() {
            mIsCancel = true;
        }
    }

    /**
     * One per card. It keeps at most one pending load and, through mLock, makes sure only the
     * latest load's result reaches the card.
     */
    public class ImageLoader {

        private final Object mLock = new Object();
        private final ImageLoaderHandler mHandler;
        private DraftCardViewObject mCV;
        private LoadBitmapThread mLoadBitmapThread;
        private LoadBitmapListener mLoadBitmapListener;

        public ImageLoader(DraftCardViewObject cv) {
            mCV = cv;
            // The Handler binds to the Looper of the thread building the ViewHolder, the
            // RecyclerView's main thread, so the bitmap is set on the UI thread.
            mHandler = new ImageLoaderHandler(mCV);
            mLoadBitmapListener = new LoadBitmapListener() {
                @Override
                public void onLoadComplete(int key, Bitmap bitmap) {

                    // A result is passed on only if its thread is still the current one for this
                    // draft id; results from replaced or cancelled loads are dropped.
                    synchronized(mLock) {
                        if (mLoadBitmapThread != null && mLoadBitmapThread.mKey == key) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = 0;
                            msg.obj = bitmap;
                            mHandler.sendMessage(msg);

                            // Clearing the reference marks the load finished, so a later start or
                            // cache hit does not cancel it.
                            mLoadBitmapThread = null;
                        }
                    }
                }
            };
        }

        /**
         * Any earlier load is cancelled first, so a recycled card never shows the thumbnail of the
         * draft it showed before.
         */
        public void start() {
            synchronized (mLock) {
                ThemeIcon icon = mCV.getDraftInfo().getThumbnail();
                int key = mCV.getDraftInfo().getDraftId();
                if (mLoadBitmapThread != null)
                    cancel();

                mLoadBitmapThread = new LoadBitmapThread(icon, mLoadBitmapListener, key);
                mExecutor.execute(mLoadBitmapThread);
            }
        }

        /**
         * Expects a pending load to exist; callers check mLoadBitmapThread for null while holding
         * mLock.
         */
        public void cancel() {
            mLoadBitmapThread.setCancel();
            mLoadBitmapThread = null;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public int mCardViewCount;
        public LinearLayout mCardViewLayout, mADLayout;
        DraftCardViewObject mCardviewArray[];
        ImageLoader mImageLoaderArray[];

        /**
         * viewCount comes from getItemViewType, which returns mViewCount, so the number of cards
         * matches the adapter's row width.
         */
        public ViewHolder(View v, int viewCount) {
            super(v);
            DraftCardViewObject cardview;
            mCardViewCount = viewCount;
            mCardViewLayout = (LinearLayout) v.findViewById(R.id.cardview_layout);
			      mADLayout = (LinearLayout) v.findViewById(R.id.ad_layout);
            mCardviewArray = new DraftCardViewObject[mCardViewCount];
            mImageLoaderArray = new ImageLoader[mCardViewCount];
            for (int i = 0; i < mCardViewCount; i++) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Equal weights split the row's space evenly among the cards.
				params.weight = 1;
				int margin = (int) mContext.getResources().getDimension(
						R.dimen.mydraft_cardview_left_margin);
				// Landscape stacks the cards vertically, gives each a right margin and gives every
				// card after the first a top margin; portrait lines them up horizontally with
				// bottom margins and a left margin after the first.
				if (isLandscape()) {	
					mCardViewLayout.setOrientation(LinearLayout.VERTICAL);
					if (mCardViewCount == 1)
						params.setMargins(0, 0, margin, 0);
					else {
						if (i == 0)
							params.setMargins(0, 0, margin, 0);
						else
							params.setMargins(0, margin, margin, 0);
					}
				} else {
					mCardViewLayout.setOrientation(LinearLayout.HORIZONTAL);
					if (mCardViewCount == 1)
						params.setMargins(0, 0, 0, margin);
					else {
						if (i == 0)
							params.setMargins(0, 0, 0, margin);
						else
							params.setMargins(margin, 0, 0, margin);
					}
				}

                cardview = new DraftCardViewObject(mContext);
                mCardviewArray[i] = cardview;
                cardview.setRadius(mContext.getResources().getDimension(R.dimen.mydraft_cardview_radius));
                ImageLoader imageLoader = new ImageLoader(cardview);
                mImageLoaderArray[i] = imageLoader;
                mCardViewLayout.addView(cardview, params);
            }
        }

        /**
         * A holder may last have shown an ad row or a short final row, so the card layout and
         * every card are shown again before rebinding.
         */
        public void resetViewVisiblity() {
            mCardViewLayout.setVisibility(View.VISIBLE);
            mADLayout.setVisibility(View.GONE);
            for (int i = 0; i < mCardViewCount; i++)
                mCardviewArray[i].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handler 取得 bitmap. 換掉原本 cardview 的 image
     */
    private static class ImageLoaderHandler extends Handler {

        private final WeakReference<DraftCardViewObject> mCV;

        public ImageLoaderHandler(DraftCardViewObject cv) {
            mCV = new WeakReference<DraftCardViewObject>(cv);
        }

        @Override
        public void handleMessage(Message message) {
            // Only what 0 is handled; messages of any other kind are ignored.
            switch(message.what) {
                case 0:
                    DraftCardViewObject cv = mCV.get();

                    Bitmap bmp = (Bitmap) message.obj;
                    // The WeakReference means a card the view tree no longer holds is skipped
                    // instead of being kept alive by a pending message.
                    if (cv != null)
                        cv.setThumbnailImageView(bmp);
                    break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mViewCount;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.asus_mydraft_group_cardview, parent, false);
        ViewHolder vh = new ViewHolder(v, viewType);
        return vh;
    }

    /**
     * Returns -1 for an ad position; otherwise subtracts the ads that come before the position.
     * With ads at {2,5} and mViewCount 3: position 0 gives 0, position 3 gives (3-1)*3=6, and
     * position 7 passes both ads and gives (7-2)*3=15.
     */
    public int getIndexByPosition(int position) {
        int index = -1;
        for (int i = 0; i < mADPositions.length; i++) {
            if (position == mADPositions[i]) {
                Log.w("DraftAdapter", "Get content index from AD position");
                return index;
            } else if (position < mADPositions[i]) {
                index = (position - i) * mViewCount;
                break;
            }
        }
        // Reached only when no ad position is greater than or equal to the position, so every ad
        // comes before it.
        if (index == -1) {
            index = (position - mADPositions.length) * mViewCount;
        }
        return index;
    }
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.resetViewVisiblity();
        // An ad row shows only the ad layout and returns before any draft binding.
        for (int i = 0; i < mADPositions.length; i++) {
            if (position == mADPositions[i]) {
                viewHolder.mCardViewLayout.setVisibility(View.GONE);
                viewHolder.mADLayout.setVisibility(View.VISIBLE);
                viewHolder.mADLayout.removeAllViews();

                // The old view is removed from its parent so that the ad layout can hold the new
                // ad view.
                ViewGroup ad_parent = (ViewGroup) mAdViews[i].getParent();
		            if (ad_parent != null && ad_parent.getChildCount() > 0) {
		                ad_parent.removeAllViews();
                }
            
                // A slot without a loaded ad leaves the ad layout visible but empty.
                if (mFBNativeAds[i] != null && mFBNativeAds[i].isAdLoaded()) {
					// A fresh view is inflated on every bind, and inflateAd registers it with the
					// ad for interaction.
					mAdViews[i] = inflater.inflate(R.layout.asus_mydraft_fb_ad_unit, null, false);
					inflateAd(mFBNativeAds[i], mAdViews[i], mContext);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    // In landscape the ad layout fills the height; in portrait it fills the width,
                    // matching the card orientation set in the ViewHolder.
                    if (isLandscape()) {
                        LinearLayout.LayoutParams ADParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        ADParams.gravity = Gravity.CENTER;
                        int margin = (int) mContext.getResources().getDimension(R.dimen.mydraft_cardview_left_margin);
                        ADParams.setMargins(0, 0, margin, 0);
                        viewHolder.mADLayout.setLayoutParams(ADParams);
                    } else {
						LinearLayout.LayoutParams ADParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						ADParams.gravity = Gravity.CENTER;
						int margin = (int) mContext.getResources().getDimension(R.dimen.mydraft_cardview_top_margin);
						ADParams.setMargins(0, 0, 0, margin);
                        viewHolder.mADLayout.setLayoutParams(ADParams);
                    }
					params.gravity = Gravity.CENTER;
                    viewHolder.mADLayout.addView(mAdViews[i], params);
                }
                
                return;
            }
        }

        int startIndex = getIndexByPosition(position);
        int totalPosition = getItemCount();
        int size = mDraftInfoArray.size();

        Log.d("DraftAdapter", "onBindViewHolder position=" + position + ", startIndex="
                + startIndex + ", viewCount=" + viewHolder.mCardViewCount + ", contentArraySize="
                + size + ", totalPosition=" + totalPosition + ", viewHolder=" + viewHolder.toString());

		for (int i = 0; i < viewHolder.mCardViewCount; i++) {

            int contnetIndex = startIndex + i;

            // The last row may be short, e.g. 7 drafts in rows of 3 leave the third row with one
            // card; the other two cards go INVISIBLE so they still take up space.
            if (contnetIndex >= size) {
				viewHolder.mCardviewArray[i].setVisibility(View.INVISIBLE);

            } else {
                DraftInfo draftInfo = mDraftInfoArray.get(contnetIndex);

                viewHolder.mCardviewArray[i].setDraftInfo(draftInfo);

                String key;

                // The key must match the one LoadBitmapThread caches under: the resource id as
                // text, or the file path.
                if (draftInfo.getThumbnail().IsResources)
                    key = String.valueOf(draftInfo.getThumbnail().ThumbNailResources);
                else
                    key = String.valueOf(draftInfo.getThumbnail().ThumbNailPath);

                Bitmap bm = getBitmapFromCache(key);

                if (bm != null) {
                    ImageLoader loader = viewHolder.mImageLoaderArray[i];
                    // On a cache hit, any pending load is cancelled so that its late result cannot
                    // overwrite the bitmap set just below.
                    synchronized (loader.mLock) {
                        if (loader.mLoadBitmapThread != null)
                            loader.cancel();
                    }
                    viewHolder.mCardviewArray[i].setThumbnailImageView(bm);
                } else {

                    if (mStatus != 0)
                        viewHolder.mCardviewArray[i].setThumbnailImageView(null);

                    // On a miss the card keeps its previous image until the loader's handler
                    // replaces it.
                    viewHolder.mImageLoaderArray[i].start();
                }
            }
		}
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;
        if(mDraftInfoArray !=null){

        	// Rows are the ceiling of drafts / mViewCount, e.g. 7 drafts in rows of 3 give 3 rows.
        	int  contentRowNum = (mDraftInfoArray.size()/mViewCount) + (mDraftInfoArray.size()%mViewCount!=0?1:0);
        	itemCount = contentRowNum;

        	//Calculate ad offset
                int i=0;
                // Each ad whose position falls within the list built so far adds a row. With 3
                // rows and ads at {2,5}, position 2 brings the count to 4, and 5 is then past the
                // end, so the loop stops at 4.
                while(i<mADPositions.length){
                    if(mADPositions[i] <= itemCount){
                        itemCount++;
                        i++;
                    }else{
                        //Reach last ad position in item position
                    	break;
            	}
             }
        }
        return itemCount;
    }

    /**
     * Each ad position gets a placeholder View, so onBindViewHolder can call getParent on
     * mAdViews[i] before any real ad view exists.
     */
    public void setADPositions(int[] ADPositons) {
        mADPositions = ADPositons;
        mFBNativeAds = new NativeAd[mADPositions.length];
        mAdViews = new View[mADPositions.length];
        for (int i = 0; i < mAdViews.length; i++) {
        	View adView = new View(mContext);
            mAdViews[i] = adView;
        }
    }

    /**
     * Replaces every slot's ad with the next ad from the manager. Each old ad is unregistered from
     * its view first, and the final notifyDataSetChanged rebinds the ad rows with the new ads.
     */
    public synchronized void addNativeAd(NativeAdsManager ADMgr) {
        if (ADMgr != null) {
            for (int i = 0; i < mAdViews.length; i++) {
				if (mFBNativeAds[i] != null) {
					mFBNativeAds[i].unregisterView();
					mFBNativeAds[i] = null;
					notifyDataSetChanged();
				}
                    mFBNativeAds[i] = ADMgr.nextNativeAd();
                    // The listener is tagged with the slot index so its callbacks can tell the
                    // slots apart.
                    mFBNativeAds[i].setAdListener(new FacebookAdListener("MyDrafts", i));
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Unregistering first detaches the ad from any view an earlier bind registered, and
     * registerViewForInteraction at the end binds it to this adView.
     */
    private void inflateAd(NativeAd nativeAd, View adView, Context context) {

        nativeAd.unregisterView();

        ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.nativeAdIcon);

        TextView nativeAdTitle = (TextView) adView.findViewById(R.id.nativeAdTitle);

        TextView nativeAdBody = (TextView) adView.findViewById(R.id.nativeAdBody);

        TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.nativeAdSocialContext);

        Button nativeAdCallToAction = (Button) adView.findViewById(R.id.nativeAdCallToAction);

        RatingBar nativeAdStarRating = (RatingBar) adView.findViewById(R.id.nativeAdStarRating);

        MediaView nativeCoverImage = (MediaView) adView.findViewById(R.id.nativeCoverImage);

        NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();

        if (adCoverImage != null) {
            int bannerWidth = adCoverImage.getWidth();
            int bannerHeight = adCoverImage.getHeight();
            int ADMargin = mContext.getResources().getDimensionPixelSize(R.dimen.mydraft_cardview_left_margin);
            int coverMargin = mContext.getResources().getDimensionPixelSize(R.dimen.mydraft_fb_ad_cover_image_margin_left);
            // Cover width fits the screen less both ad margins and both cover margins, e.g. 1080 -
            // 2*24 - 2*16 = 1000 px.
            int imageWidth = screenWidth - 2 * ADMargin - 2 * coverMargin;
            int imageHeight = (int) (0.4f * screenHeight);

            int width, height;

            // Portrait phones stretch the cover to that width; landscape phones cap the height at
            // the banner height or 40% of screen height; tablets cap the width at the banner width
            // or imageWidth. Each case keeps the aspect ratio, e.g. a 1200x628 banner at width
            // 1000 gets height 523.
            if (!isTablet()) {
                if (!isLandscape()) {
                    width = imageWidth;
                    height = (int) ((double) width / bannerWidth * bannerHeight);
                } else {
                    height = Math.min(bannerHeight, imageHeight);
                    width = (int) ((double) height / bannerHeight * bannerWidth);
                }

            } else {
                width = Math.min(bannerWidth, imageWidth);
                height = (int) ((double) width / bannerWidth * bannerHeight);

            }

            LinearLayout.LayoutParams CoverImgParams = new LinearLayout.LayoutParams(width, height);
            CoverImgParams.setMargins(coverMargin, 0, coverMargin, coverMargin);
            CoverImgParams.gravity = Gravity.CENTER;
            nativeCoverImage.setLayoutParams(CoverImgParams);
        }

        nativeCoverImage.setGravity(Gravity.CENTER_HORIZONTAL);
        nativeCoverImage.setNativeAd(nativeAd);

        NativeAd.Image adIcon = nativeAd.getAdIcon();
        NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());

        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        nativeAdCallToAction.setVisibility(View.VISIBLE);

        nativeAdTitle.setText(nativeAd.getAdTitle());
        nativeAdBody.setText(nativeAd.getAdBody());

        // The listener removes itself, so the line settings are applied once, after the first
        // layout in which the body's text is measured.
        if (!isLandscape()) {

            ViewTreeObserver vto = nativeAdBody.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					ViewTreeObserver obs = nativeAdBody.getViewTreeObserver();

					obs.removeOnGlobalLayoutListener(this);
					// Fixes the body height at however many lines the text wrapped to in that
					// layout.
					nativeAdBody.setLines(nativeAdBody.getLineCount());
				}
			});
        } else {
            ViewTreeObserver vto = nativeAdBody.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					ViewTreeObserver obs = nativeAdBody.getViewTreeObserver();

					obs.removeOnGlobalLayoutListener(this);
					// In landscape the body is held to one line on phones and at most two on
					// tablets.
					nativeAdBody.setMinLines(1);
					if (isTablet()) {
						nativeAdBody.setMaxLines(2);
						} else {
							nativeAdBody.setMaxLines(1);
						}
				}
			});
        }
        NativeAd.Rating rating = nativeAd.getAdStarRating();
        // Ads without a rating hide the star bar, so a reused view does not keep showing an
        // earlier ad's stars.
        if (rating != null) {
            nativeAdStarRating.setVisibility(View.VISIBLE);
            nativeAdStarRating.setNumStars((int) rating.getScale());
            nativeAdStarRating.setRating((float) rating.getValue());
        } else {
            nativeAdStarRating.setVisibility(View.GONE);
        }
        nativeAd.registerViewForInteraction(adView);
    }

    public boolean isTablet() {
        return DraftUtils.isTablet(mContext);
    }

    public boolean isLandscape() {
        return DraftUtils.isLandscape(mContext);
    }

    /**
     * Unregisters and drops every slot's ad; until addNativeAd supplies new ones, ad rows bind
     * with empty ad layouts.
     */
    public void recycleFBAD() {
        for (int i = 0; i < mAdViews.length; i++) {
			if (mFBNativeAds[i] != null) {
				mFBNativeAds[i].unregisterView();
            	mFBNativeAds[i] = null;
			}
        }
    }
}
