/*
 * Feeds a RecyclerView from a list of RecommendModel, where each item's getType() is its view
 * type: 1 for a recommendation card and 2 for an ad slot. Type-1 rows place a freshly built
 * RecommendCardViewObject in the holder's layout. Its thumbnail comes from an in-memory LruCache,
 * and on a miss imgAsyncTask decodes it on the thread pool. Type-2 rows choose their layout and ad
 * from mAdSupplier (102 uses GoogleAdManager, 101 uses Facebook NativeAd), so setAdSupplier must
 * run before ad views are created, and addFBad must fill mFBNativeAds before any Facebook slot is
 * built. Ad content is bound once, when the holder is created.
 */
package com.teltario.microfilm.tab.recommend;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teltario.microfilm.R;
import com.teltario.microfilm.contentmanager.ad.FacebookAd;
import com.teltario.microfilm.contentmanager.ad.FacebookAdListener;
import com.teltario.microfilm.contentmanager.ad.GoogleAd;
import com.teltario.microfilm.contentmanager.ad.GoogleAdManager;
import com.teltario.microfilm.contentmanager.util.BitmapUtils;
import com.teltario.microfilm.script.ThemeIcon;
import com.teltario.microfilm.tab.ThreeFragment;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.formats.NativeAppInstallAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Adapter class to activate card view.
 */
public class RecommendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private ArrayList<RecommendModel> mRecommendModelList;
    /**
     * Incremented per ad holder created, not per bound position, so a recycled ad holder keeps the
     * index it was built with.
     */
    private int adCount = 0;                        //The number of ad
    private ThreeFragment mFragment;
    /**
     * The cache budget is one eighth of the VM heap limit in bytes; a 256 MB heap gives 32 MB of
     * thumbnails.
     */
    private int maxMemory = (int) Runtime.getRuntime().maxMemory();
    private int cacheSize = maxMemory / 8;
    private LruCache<String, Bitmap> mMemoryCache;
    private int mStatus = 0;
    /**
     * Stays -1 until setAdSupplier is called.
     */
    private int mAdSupplier = -1;
    private int mFbAdCount = -1;                    //FB ad number.
    /**
     * One Facebook native ad per slot; addFBad sizes the array to mFbAdCount.
     */
    private NativeAd[] mFBNativeAds;
    /**
     * The index chosen by the latest onCreateViewHolder call for an ad row, passed to
     * ViewHolderAdMob.
     */
    private int adIndex = -1;                       //Index of ad type array.

    /**
     * Constructor.
     */
    public RecommendAdapter(Context context, ArrayList<RecommendModel> model, ThreeFragment fragment) {
        mContext = context;
        mRecommendModelList = model;
        mFragment = fragment;
        // sizeOf makes the limit count bitmap bytes rather than entries.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * set and check ad supplier to inflate view.
     *
     * @param adSupplier ad supplier to be set
     * @param FBAdCount the count of FB ad.
     */
    public void setAdSupplier(int adSupplier, int FBAdCount) {
        // The count stored here sizes the array that addFBad builds and is the modulus for
        // Facebook ad indices.
        this.mAdSupplier = adSupplier;
        this.mFbAdCount = FBAdCount;
        Log.d("MomentsAdapter", "setAdSupplier: " + mAdSupplier);
        Log.d("MomentsAdapter", "mFbAdCount: " + mFbAdCount);
    }

    public void addFBad(NativeAdsManager ADMgr) {
        if (ADMgr == null) {
            return;
        }
        // Without a count from setAdSupplier there is nothing to size the array by, so nothing is
        // loaded.
        if (mFbAdCount == -1) {
            return;
        }

        // Earlier ads are unregistered from their views before the array is replaced.
        if (mFBNativeAds != null) {
            for (NativeAd oldAd : mFBNativeAds) {
                if (oldAd != null) {
                    oldAd.unregisterView();
                }
            }
        }
        mFBNativeAds = new NativeAd[mFbAdCount];
        for (int i = 0; i < mFbAdCount; i++) {
            if (mFBNativeAds[i] != null) {
                mFBNativeAds[i].unregisterView();
                mFBNativeAds[i] = null;
                notifyDataSetChanged();
            }
            // Takes mFbAdCount ads in turn from the manager, each with a listener tagged with its
            // slot index.
            mFBNativeAds[i] = ADMgr.nextNativeAd();
            mFBNativeAds[i].setAdListener(new FacebookAdListener("Moments", i));

        }
        notifyDataSetChanged();
        return;
    }

    /**
     * Unregisters and releases the Facebook native ads.
     */
    public void recycleFBAD() {
        Log.d("MomentsAdapter", "recycleFBAD");
        if (mFBNativeAds == null) {
            return;
        }
        for (int i = 0; i < mFbAdCount; i++) {
            if (mFBNativeAds[i] != null) {
                mFBNativeAds[i].unregisterView();
                mFBNativeAds[i] = null;
            }
        }
        return;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = null;
        switch (viewType) {
            case 1:
                view = layoutInflater.inflate(R.layout.asus_myrecommend_group_cardview, parent, false);
                holder = new MyViewHolder(view);
                break;

            case 2:
                switch (mAdSupplier) {
                    case 102: {
                        view = layoutInflater.inflate(R.layout.asus_googlead_cardview, parent, false);
                        GoogleAdManager manager = GoogleAdManager.getInstance_Recommend(mContext);
                        // adCount modulo the manager's maximum cycles through the ads: with 3 ads,
                        // the fourth ad holder gets index 0.
                        adIndex = adCount % manager.getMaxAdCount();
                        break;
                    }

                    case 101: {
                        view = layoutInflater.inflate(R.layout.asus_facebook_ad_cardview, parent, false);
                        // The modulo on the next line overwrites adIndex, keeping it in
                        // 0..mFbAdCount-1; with 2 ads, the third ad holder gets index 0.
                        if (adIndex > mFbAdCount) {
                            adIndex = 0;
                        }
                        adIndex = adCount % mFbAdCount;
                        Log.d("MomentsAdapter", "FB index: " + adIndex);
                        break;
                    }
                    default:
                        break;
                }
                // Same weight and top and bottom margins as the recommendation cards added in
                // onBindViewHolder.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.weight = 1;
                params.setMargins(0,
                        mContext.getResources().getDimensionPixelSize(R.dimen.myrecommend_cardview_top_elevation),
                        0,
                        mContext.getResources().getDimensionPixelSize(R.dimen.myrecommend_cardview_bottom_elevation));
                view.setLayoutParams(params);
                holder = new ViewHolderAdMob(view, mContext, mFragment, adIndex);
                // Incremented after this holder takes its index, so the next ad holder moves on to
                // the next ad.
                adCount++;
                break;

            default:
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final RecommendModel model = mRecommendModelList.get(holder.getAdapterPosition());
        switch (holder.getItemViewType()) {
            case 1: {
                MyViewHolder myViewHolder = (MyViewHolder) holder;
                ((MyViewHolder) holder).mCardViewLayout.removeAllViews();
                RecommendCardViewObject mRecommendCardView = new RecommendCardViewObject(mContext, mFragment);
                mRecommendCardView.setRecommendInfo(model.getInfo());
                // The key is the resource id as text for bundled thumbnails, otherwise the file
                // path; imgAsyncTask caches under the same keys.
                String key;
                if (model.getInfo().getThumbnail().IsResources) {
                    key = String.valueOf(model.getInfo().getThumbnail().ThumbNailResources);
                } else {
                    key = String.valueOf(model.getInfo().getThumbnail().ThumbNailPath);
                }
                Bitmap bm = this.getBitmapFromCache(key);
                if (bm != null) {
                    mRecommendCardView.setThumbnailImageView(bm);
                } else {
                    // Starts empty while a background task decodes the thumbnail; the task hides
                    // the card until the bitmap arrives.
                    mRecommendCardView.setThumbnailImageView(null);
                    imgAsyncTask mImgAsyncTask = new imgAsyncTask(mRecommendCardView);
                    mImgAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.weight = 1;
                params.setMargins(0,
                        mContext.getResources().getDimensionPixelSize(R.dimen.myrecommend_cardview_top_elevation),
                        0,
                        mContext.getResources().getDimensionPixelSize(R.dimen.myrecommend_cardview_bottom_elevation));
                mRecommendCardView.setRadius(mContext.getResources().getDimension(R.dimen.myrecommend_cardview_radius));
                myViewHolder.mCardViewLayout.addView(mRecommendCardView, params);
            }
            break;

            // Ad holders are fully set up when created, so binding does nothing for them.
            case 2:
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The model's type is the view type, so it must be 1 or 2 for onCreateViewHolder to build
        // a holder.
        return mRecommendModelList.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return mRecommendModelList.size();
    }

    /**
     * Decodes one card's thumbnail off the UI thread, caches it, and hands it back to that card;
     * each cache miss during binding starts a new task.
     */
    private class imgAsyncTask extends AsyncTask<Void, Void, Bitmap> {
        private RecommendCardViewObject mCV;
        ThemeIcon mIcon;

        public imgAsyncTask(RecommendCardViewObject rCV) {
            mCV = rCV;
            mIcon = mCV.getRecommendInfo().getThumbnail();
        }

        @Override
        protected void onPreExecute() {
            mCV.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Void... Void) {
            Bitmap bm;
            // Target width and height passed to BitmapUtils for sampled decoding.
            int thumbSize = 280;
            if (mIcon.IsResources) {
                bm = BitmapUtils.decodeSampledBitmapFromResource(mContext, mIcon.ThumbNailResources, thumbSize, thumbSize);
            } else {
                bm = BitmapUtils.decodeSampledBitmapFromFile(mIcon.ThumbNailPath, thumbSize, thumbSize);
                // File thumbnails also go through rotateBitmap with their path; resource
                // thumbnails do not.
                bm = BitmapUtils.rotateBitmap(bm, mIcon.ThumbNailPath);
            }
            if (bm != null) {
                if (mIcon.IsResources) {
                    addBitmapToCache(String.valueOf(mIcon.ThumbNailResources), bm);
                } else {
                    addBitmapToCache(mIcon.ThumbNailPath, bm);
                }
            } else {
                Log.e("MomentsAdapter", "Bitmap decode fail" + ": " + mIcon.ThumbNailPath);
            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            // Runs on the UI thread; a null bitmap still makes the card visible again.
            mCV.setThumbnailImageView(bm);
            mCV.setVisibility(View.VISIBLE);
        }
    }

    private void addBitmapToCache(String key, Bitmap bitmap) {
        // Keeps the first bitmap stored under a key and ignores null bitmaps.
        if (getBitmapFromCache(key) == null && key != null) {
            if (bitmap != null) {
                mMemoryCache.put(key, bitmap);
            }
        }
    }

    private Bitmap getBitmapFromCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Viewholer for CardView.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mCardViewLayout;

        public MyViewHolder(View view) {
            super(view);
            mCardViewLayout = (LinearLayout) view.findViewById(R.id.recommend_cardview_layout);
        }
    }

    /**
     * Viewholder for Ad.
     */
    public class ViewHolderAdMob extends RecyclerView.ViewHolder {
        /**
         * Held weakly; the GoogleAd is used only inside this constructor.
         */
        private WeakReference<GoogleAd> mGoogleAdView;

        public ViewHolderAdMob(View view, Context context, ThreeFragment mFragment, int adIndex) {
            super(view);

            // As an inner class, it reads the adapter's current mAdSupplier and mFBNativeAds;
            // adIndex picks which loaded ad goes into this holder.
            switch (mAdSupplier) {
                case 102: {
                    com.google.android.gms.ads.formats.NativeAd mNativeAd = (GoogleAdManager.getInstance_Recommend(context)).getAds(adIndex);
                    GoogleAd mGoogleAd = new GoogleAd(context, view.findViewById(R.id.google_ad_layout));
                    mGoogleAdView = new WeakReference<GoogleAd>(mGoogleAd);
                    // The Google ad is cast to NativeAppInstallAd, so an ad of another format
                    // would throw ClassCastException here.
                    mGoogleAdView.get().setInstallAd((NativeAppInstallAd) mNativeAd);
                    break;
                }

                case 101: {
                    Log.d("MomentsAdapter", "create FB ad layout");
                    FacebookAd FB_ADView = new FacebookAd(context, view.findViewById(R.id.facebook_ad_layout));
                    // Binds the Facebook ad that addFBad stored at adIndex.
                    FB_ADView.setFacebookAd(mFBNativeAds[adIndex]);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
