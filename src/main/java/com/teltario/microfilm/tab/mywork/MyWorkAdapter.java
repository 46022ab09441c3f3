/*
 * Lays out the "my work" list in a RecyclerView, where each row holds either a group of cards or a
 * single native ad. getItemCount, getIndexByPosition and onBindViewHolder all read the same shared
 * state: the ad positions, the per-position ad arrays and the cumulative loadedAdsNum counts. They
 * use that state to turn a row position into either an ad or an index in mMyWorkInfoList.
 * setADPositions must run before any ads are added, because it sizes those arrays. Thumbnails are
 * decoded off the main thread by imgAsyncTask and kept in an in-memory LRU cache keyed by resource
 * id or file path.
 */
package com.teltario.microfilm.tab.mywork;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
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
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.formats.NativeAppInstallAd;

import java.util.ArrayList;

public class MyWorkAdapter extends RecyclerView.Adapter<MyWorkAdapter.ViewHolder> {

    /**
     * Builds its cards once at creation, one per slot, and reuses them across binds. It relies on
     * the outer params field, which the adapter constructor fills before any holder can be
     * created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public MyWorkCardViewObject[] cardViewArray;
        public LinearLayout cardViewLayout;
        public LinearLayout adLayout;
        public int mCardViewCount;

        public ViewHolder(View v, int cardViewCount) {
            super(v);
            mCardViewCount = cardViewCount;
            cardViewLayout = (LinearLayout) v.findViewById(R.id.cardview_layout);
            adLayout = (LinearLayout) v.findViewById(R.id.ad_layout);
            // The card count comes from the view type, which getItemViewType sets to viewCount, so
            // every holder has the same number of cards.
            cardViewArray = new MyWorkCardViewObject[mCardViewCount];
            for (int i = 0; i < mCardViewCount; i++) {
                MyWorkCardViewObject cardView = new MyWorkCardViewObject(mFragment);
                cardView.setRadius(mFragment.getContext().getResources().getDimensionPixelSize(
                        R.dimen.mywork_cardview_radius));
                cardViewArray[i] = cardView;
                cardViewLayout.addView(cardView, params);
            }
        }

        /**
         * Holders are recycled, so a holder that last showed an ad or hid some trailing cards must
         * be returned to the plain card layout before it is bound again.
         */
        public void resetVisibility(){
            cardViewLayout.setVisibility(View.VISIBLE);
            adLayout.setVisibility(View.GONE);
            for (int i = 0; i < mCardViewCount; i++) {
                cardViewArray[i].setVisibility(View.VISIBLE);
            }
        }
    }

    private Fragment mFragment;
    /**
     * Number of cards per row; it is also used as the view type and as the divisor when turning
     * item counts into rows.
     */
    private int viewCount = 1;
    private ArrayList<MyWorkInfo> mMyWorkInfoList = new ArrayList<>();

    private LayoutInflater inflater;// Ad

    /**
     * Capacity is measured in bytes rather than entries, because sizeOf returns each bitmap's byte
     * count.
     */
    private LruCache<String, Bitmap> memoryCache;

    /**
     * The value 102 selects the Google ad arrays and 101 selects the Facebook ad arrays; any other
     * value disables ad rows in binding and counting.
     */
    private int mAdSupplier = 102;
    /**
     * Row positions, in ascending order, where an ad may replace a card row; index i here matches
     * index i in the ad arrays, adViews and loadedAdsNum.
     */
    private int mAdPositions[];
    private NativeAd fbNativeAds[];
    private com.google.android.gms.ads.formats.NativeAd googleNativeAds[];
    private LinearLayout.LayoutParams params;

    private View adViews[];
    /**
     * loadedAdsNum[j] counts the loaded ads at ad indices 0..j. For example, with ads present at
     * both indices it holds {1, 2}, and getIndexByPosition subtracts it to skip ad rows.
     */
    private int loadedAdsNum[];

    public MyWorkAdapter(Fragment fragment, ArrayList<MyWorkInfo> myWorkInfoList) {

        // get max available memory
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory());
        // use 1/8th of the available memory for this memory cache
        final int cacheSize = maxMemory / 8;

        this.mFragment = fragment;
        this.mMyWorkInfoList = myWorkInfoList;

        inflater = (LayoutInflater) mFragment.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // An empty position array gives every array-backed field a non-null, zero-length value, so
        // counting and binding work before any ads arrive.
        setADPositions(new int[0], mAdSupplier);
        setCardViewParams();

        // With a maxMemory of 256 MB, for example, the cache holds up to 32 MB of decoded bitmaps
        // before it evicts the least recently used entry.
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyWorkAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mywork_group_cardview, parent, false);

        ViewHolder vh = new ViewHolder(v, viewType);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Reset first, because the ad branch below and the trailing-card branch further down each
        // hide different parts of the holder.
        holder.resetVisibility();

        // Only an ad that is actually present, and for Facebook also loaded, turns the row into an
        // ad; otherwise the row falls through and shows content cards.
        for (int i = 0; i < mAdPositions.length; i++) {
            if (mAdSupplier == 102) {
                if (position == mAdPositions[i]
                        && googleNativeAds != null && googleNativeAds[i] != null) {
                    holder.cardViewLayout.setVisibility(View.GONE);
                    holder.adLayout.setVisibility(View.VISIBLE);
                    holder.adLayout.removeAllViews();
                    // adView can only be added to one parent, so remove it.
                    ViewGroup containerView = (ViewGroup) adViews[i].getParent();
                    // The previous ad view may still be attached to another holder's container,
                    // and adding it to a second parent would throw.
                    if (containerView != null && containerView.getChildCount() > 0) {
                        containerView.removeAllViews();
                    }

                    // A fresh view is inflated on every bind, so the old view in adViews[i] is
                    // used only to detach it from its former parent.
                    adViews[i] = inflater.inflate(R.layout.asus_googlead_cardview,
                            null, false);

                    new GoogleAd(mFragment.getContext(),
                            adViews[i].findViewById(R.id.google_ad_layout))
                            .setInstallAd((NativeAppInstallAd) googleNativeAds[i]);

                    holder.adLayout.addView(adViews[i], params);
                    // Returning here skips the content lookup, since getIndexByPosition returns -1
                    // for ad rows.
                    return;
                }

            } else if (mAdSupplier == 101) {
                if (position == mAdPositions[i]
                        && fbNativeAds != null && fbNativeAds[i] != null
                        && fbNativeAds[i].isAdLoaded()) {
                    Log.d("MyWorkAdapter", "set FB ad @" + position);
                    holder.cardViewLayout.setVisibility(View.GONE);
                    holder.adLayout.setVisibility(View.VISIBLE);
                    holder.adLayout.removeAllViews();
                    // adView can only be added to one parent, so remove it.
                    ViewGroup containerView = (ViewGroup) adViews[i].getParent();
                    if (containerView != null && containerView.getChildCount() > 0) {
                        containerView.removeAllViews();
                    }

                    adViews[i] = inflater.inflate(R.layout.asus_facebook_ad_cardview,
                            null, false);

                    new FacebookAd(mFragment.getContext(),
                            adViews[i].findViewById(R.id.facebook_ad_layout))
                            .setFacebookAd(fbNativeAds[i]);

                    holder.adLayout.addView(adViews[i], params);
                    return;
                }
            }
        }

        // Gives the first list index for this row, with ad rows before it already subtracted.
        int index = getIndexByPosition(position);
        int totalPosition = getItemCount();
        int contentArraySize = mMyWorkInfoList.size();

        Log.d("MyWorkAdapter", "onBindViewHolder position=" + position
                + ", startIndex=" + index
                + ", viewCount=" + holder.mCardViewCount
                + ", contentArraySize=" + contentArraySize
                + ", totalPosition=" + totalPosition
                + ", viewHolder=" + holder.toString());

        for (int i = 0; i < holder.mCardViewCount; i++) {
            int contentPosition = index + i;
            // Cards beyond the end of the list, for example in a last row that is only partly
            // filled, become INVISIBLE rather than GONE so the row keeps its spacing.
            if (contentPosition >= contentArraySize) {
                holder.cardViewArray[i].setVisibility(View.INVISIBLE);
                continue;
            }

            MyWorkInfo myWorkInfo = mMyWorkInfoList.get(contentPosition);
            holder.cardViewArray[i].setMyWorkInfo(myWorkInfo);

            String bitmapKey;
            // The key must match the one imgAsyncTask caches under: the resource id as a string,
            // or the file path.
            if (myWorkInfo.getThumbnail().IsResources)
                bitmapKey = String.valueOf(myWorkInfo.getThumbnail().ThumbNailResources);
            else
                bitmapKey = String.valueOf(myWorkInfo.getThumbnail().ThumbNailPath);

            Bitmap bitmap = getBitmapFromCache(bitmapKey);
            if (bitmap != null) {
                holder.cardViewArray[i].setThumbnailImageView(bitmap);
            } else {
                // Clearing the image first stops a recycled card from briefly showing the previous
                // item's thumbnail while the decode runs.
                holder.cardViewArray[i].setThumbnailImageView(null);
                imgAsyncTask mTask = new imgAsyncTask(holder.cardViewArray[i]);
                // The thread-pool executor lets several thumbnails decode in parallel instead of
                // one after another.
                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public int getItemCount() {
        int totalPosition = 0;
        if (mMyWorkInfoList == null || mMyWorkInfoList.size() == 0)
            return totalPosition;

        // This is ceiling division. For example, 5 items with 2 cards per row gives 2 + 1 = 3
        // rows.
        totalPosition = (mMyWorkInfoList.size() / viewCount)
                + ((mMyWorkInfoList.size() % viewCount == 0) ? 0 : 1);

        for (int i = 0; i < mAdPositions.length; i++) {
            // An ad can only be placed where a row already exists. The bound grows as ads are
            // counted: with 5 rows and ads at {2, 7}, the first ad makes 6, and 7 > 6 stops the
            // loop.
            if (mAdPositions[i] > totalPosition)
                break;
            if (mAdSupplier == 102) {
                if (googleNativeAds[i] != null)
                    totalPosition++;
            } else if (mAdSupplier == 101) {
                if (fbNativeAds[i] != null)
                    totalPosition++;
            }
        }
        return (totalPosition);
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the card count as the view type means onCreateViewHolder receives it as the
        // number of cards to build.
        return viewCount;
    }

    /**
     * Replaces the whole ad layout and clears every loaded ad and count, so addGoogleNativeAd or
     * addFBNativeAd must be called afterwards to fill the new slots.
     */
    public void setADPositions(int[] positions, int adSupplier) {
        mAdSupplier = adSupplier;
        mAdPositions = positions;

        fbNativeAds = new NativeAd[mAdPositions.length];
        googleNativeAds = new com.google.android.gms.ads.formats.NativeAd[mAdPositions.length];
        loadedAdsNum = new int[mAdPositions.length];

        for (int i = 0; i < mAdPositions.length; i++) {
            if (mAdSupplier == 102) {
                googleNativeAds[i] = null;
            } else if (mAdSupplier == 101 && fbNativeAds[i] != null) {
                fbNativeAds[i].unregisterView();
                fbNativeAds[i] = null;
            }
            loadedAdsNum[i] = 0;
        }

        // Placeholder views give bind-time getParent calls a non-null object before a real ad view
        // has been inflated.
        adViews = new View[mAdPositions.length];
        for (int i = 0; i < adViews.length; i++) {
            try {
                adViews[i] = new View(mFragment.getContext());
            } catch (NullPointerException  e) {
                Log.e("MyWorkAdapter", "NullPointerException: ",e);
            }
        }
    }

    /**
     * Synchronized so that two ad refreshes cannot interleave while they rebuild the ad slots and
     * counts.
     */
    public synchronized void addGoogleNativeAd() {
        for (int i = 0; i < mAdPositions.length; i++) {
            loadedAdsNum[i] = 0;
        }

        for (int i = 0; i < adViews.length; i++) {
            if (googleNativeAds[i] != null) {
                googleNativeAds[i] = null;
            }
            // The modulo wraps slot indices onto the manager's ads, so with more positions than
            // ads the same ads are reused in order.
            googleNativeAds[i] = GoogleAdManager.getInstance_MyWork(mFragment.getContext())
                    .getAds(i % GoogleAdManager.getInstance_MyWork(mFragment.getContext()).getMaxAdCount());
            if (googleNativeAds[i] != null) {
                // Each ad loaded at slot i adds one to the counts of every slot from i onward,
                // which keeps loadedAdsNum cumulative.
                for (int j = i; j < mAdPositions.length; j++) {
                    loadedAdsNum[j]++;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A null manager leaves the current ads and counts untouched and does not trigger a refresh.
     */
    public synchronized void addFBNativeAd(NativeAdsManager manager) {
        if (manager != null) {
            for (int i = 0; i < mAdPositions.length; i++) {
                loadedAdsNum[i] = 0;
            }

            for (int i = 0; i < adViews.length; i++) {
                if (fbNativeAds[i] != null) {
                    // Releases the view registration of the previous ad before the slot is given a
                    // new ad from the manager.
                    fbNativeAds[i].unregisterView();
                    fbNativeAds[i] = null;
                }
                fbNativeAds[i] = manager.nextNativeAd();
                if (fbNativeAds[i] != null) {
                    fbNativeAds[i].setAdListener(new FacebookAdListener("MyWorks", i));
                    for (int j = i; j < mAdPositions.length; j++) {
                        loadedAdsNum[j]++;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    private void setCardViewParams() {
        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;
        // The top and bottom margins reuse the card elevation size, which leaves room for each
        // card's shadow between rows.
        params.setMargins(
                0,
                mFragment.getContext().getResources().getDimensionPixelSize(
                        R.dimen.mywork_cardview_elevation),
                0,
                mFragment.getContext().getResources().getDimensionPixelSize(
                        R.dimen.mywork_cardview_elevation));
    }

    /**
     * Returns -1 for a row that shows an ad. Example: with ads at {2, 5}, both loaded (counts {1,
     * 2}), and one card per row, position 3 gives (3 - 1) = 2 and position 6 gives (6 - 2) = 4.
     */
    private int getIndexByPosition(int pos) {
        int startIndex = -1;
        for (int i = 0; i < mAdPositions.length; i++) {
            Log.d("MyWorkAdapter", "we have ad to show");
            if (mAdSupplier == 102) {
                if (pos == mAdPositions[i]
                        && googleNativeAds != null && googleNativeAds[i] != null) {
                    Log.w("MyWorkAdapter", "Get content index from google AD position");
                    return startIndex;
                }
            } else if (mAdSupplier == 101) {
                if (pos == mAdPositions[i]
                        && fbNativeAds != null && fbNativeAds[i] != null
                        && fbNativeAds[i].isAdLoaded()) {
                    Log.w("MyWorkAdapter", "Get content index from facebook AD position");
                    return startIndex;
                }
            }

            // The first ad position past pos decides how many ads come before it; those are
            // counted by loadedAdsNum[i - 1], or by nothing when i is 0.
            if (pos < mAdPositions[i]) {
                if (i == 0)
                    startIndex = pos * viewCount;
                else
                    startIndex = (pos - loadedAdsNum[i - 1]) * viewCount;
                break;
            }
        }

        // Reached when pos is at or beyond every ad position, so all loaded ads are subtracted, or
        // none when there are no ad positions.
        if (startIndex == -1) {
            if (mAdPositions.length <= 0)
                startIndex = pos * viewCount;
            else
                startIndex = (pos - loadedAdsNum[mAdPositions.length - 1]) * viewCount;
        }

        return startIndex;
    }

    /**
     * Captures the card's thumbnail when the task is created, so the result can later be checked
     * against whatever the card shows by then.
     */
    private class imgAsyncTask extends AsyncTask<Void, Void, Bitmap> {
        private MyWorkCardViewObject mMyWorkCardViewObject;
        private ThemeIcon themeIcon;

        public imgAsyncTask(MyWorkCardViewObject myWorkCardViewObject) {
            super();
            mMyWorkCardViewObject = myWorkCardViewObject;
            themeIcon = mMyWorkCardViewObject.getMyWorkInfo().getThumbnail();
        }

        @Override
        protected void onPreExecute() {
            // The card stays hidden until its thumbnail is ready; onPostExecute shows it again
            // only if it still belongs to the same item.
            mMyWorkCardViewObject.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap;

            // Resource and file thumbnails are decoded with sampling toward 280 by 280 pixels; a
            // file is also passed to rotateBitmap with its path.
            if (themeIcon.IsResources) {
                bitmap = BitmapUtils.decodeSampledBitmapFromResource(
                        mFragment.getContext(),
                        themeIcon.ThumbNailResources,
                        280,
                        280);
            } else if (themeIcon.ThumbNailPath != null) {
                bitmap = BitmapUtils.decodeSampledBitmapFromFile(
                        themeIcon.ThumbNailPath,
                        280,
                        280);
                bitmap = BitmapUtils.rotateBitmap(bitmap, themeIcon.ThumbNailPath);
            } else {
                // With neither a resource nor a path, a solid black 280 by 280 bitmap stands in
                // for the thumbnail and is still cached.
                Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                bitmap = Bitmap.createBitmap(280, 280, conf);
                bitmap.eraseColor(Color.BLACK);
            }

            // A failed decode is only logged and is not cached, so the next bind of that item
            // tries again.
            if (bitmap != null) {
                if (themeIcon.IsResources) {
                    addBitmapToCache(String.valueOf(themeIcon.ThumbNailResources), bitmap);
                } else {
                    addBitmapToCache(themeIcon.ThumbNailPath, bitmap);
                }
            } else {
                Log.e("MyWorkAdapter", "Bitmap decode fail: " + themeIcon.ThumbNailPath);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(
                Bitmap bitmap) {
            // The card may have been bound to another item while this decode was running.
            if (mMyWorkCardViewObject.getMyWorkInfo() == null
                    || mMyWorkCardViewObject.getMyWorkInfo().getThumbnail() != themeIcon) {
                return;
            }
            mMyWorkCardViewObject.setThumbnailImageView(bitmap);
            mMyWorkCardViewObject.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns null on a miss, which onBindViewHolder uses as the signal to start a decode.
     */
    private Bitmap getBitmapFromCache(String key) {
        return memoryCache.get(key);
    }

    private void addBitmapToCache(String key, Bitmap bitmap) {
        // An existing entry is never replaced, so when two tasks decode the same key concurrently,
        // the first bitmap stored is the one that stays cached.
        if (key != null && bitmap != null && getBitmapFromCache(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }

    /**
     * Releases every Facebook ad's view registration and clears its slot; the Google ads and the
     * counts are left as they are.
     */
    public void recycleFBAD() {
        if (fbNativeAds != null) {
            for (int i = 0; i < adViews.length; i++) {
                if (fbNativeAds[i] != null) {
                    fbNativeAds[i].unregisterView();
                    fbNativeAds[i] = null;
                }
            }
        }
    }
}
