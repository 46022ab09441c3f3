/*
 * Builds a horizontal row of tab icons, one per banner, and marks as selected the icon whose
 * position matches the banner index held in MainActivity. Each icon's view id encodes its
 * position, so a single click handler can work out which tab was hit.
 */
package com.teltario.microfilm.banner;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MainActivity;

/**
 * Sets up one clickable banner tab per banner in a horizontal row
 */
public class BannerTabContainerLayout extends LinearLayout implements View.OnClickListener{
    protected Activity mActivity;
    protected int mTotalBannerCount;
    protected OnClickBannerTabListener mOnClickBannerTabListener;
    protected ImageView[] mImageViews;

    /**
     * Builds the tab layout from the activity and the total banner count;
     * onClickBannerTabListener is nullable
     */
    public BannerTabContainerLayout(Activity activity,int totalBannerCount,OnClickBannerTabListener onClickBannerTabListener) {
        super(activity);
        mActivity = activity;
        mTotalBannerCount = totalBannerCount;
        mOnClickBannerTabListener = onClickBannerTabListener;
        setOrientation(HORIZONTAL);

        mImageViews = new ImageView[mTotalBannerCount];

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for(int i=0;i<mTotalBannerCount;i++) {
            // Attaching to this makes each inflated item the i-th child, which getChildAt(i)
            // relies on; the row must hold no other children.
            layoutInflater.inflate(R.layout.asus_microfilm_banner_tab_item,this,true);
            mImageViews[i] = (ImageView) getChildAt(i).findViewById(android.R.id.icon);
            // The id is the position plus 1477, so tab 2 gets id 1479 and onClick subtracts the
            // offset to get 2 back.
            mImageViews[i].setId(i+1477);
            mImageViews[i].setOnClickListener(this);
        }
        mActivity = activity;
        updateImages();
    }

    /**
     * Marks the tab of the current banner as selected
     */
    public void updateImages(){
        for(int i =0 ; i<mTotalBannerCount;i++){
            // Reads the shared static banner index, so the row shows a new index only after this
            // method is called again.
            if(i == MainActivity.mCurrentBannerIndex){
                mImageViews[i].setSelected(true);
            }else{
                mImageViews[i].setSelected(false);
            }
        }
    }


    @Override
    public void onClick(View v) {
        int index = v.getId() - 1477;
        if(mOnClickBannerTabListener!=null){
        }
    }


    public interface OnClickBannerTabListener {
    }
}
