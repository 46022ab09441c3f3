/*
 * Supplies the pages of the music selection pager: the default music view at position 0 and the
 * local music view at position 1. Each page is tagged with a string, so getView can later find it
 * among the ViewPager's children. getView searches the container remembered by the latest
 * instantiateItem call.
 */
package com.teltario.microfilm.music;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class MusicPagerAdapter extends PagerAdapter {

    /**
     * Stays 0 unless setCount receives a value from 1 to 10.
     */
    private int mCount = 0;

    public View mContainer;

    private String[] mTitles = null;
    private MusicSelectViewPagerActivity mActivity;

    public MusicPagerAdapter(MusicSelectViewPagerActivity activity, String[] title) {
        mActivity = activity;
        mTitles = title;
        setCount(mTitles.length);
    }

    @Override
    public Object instantiateItem(View container, int position) {

        // Remembers the pager for getView; until some page has been instantiated, getView returns
        // null.
        mContainer = container;
        RelativeLayout page = null;

        switch (position) {
            case 0:
                page = new MusicSelectDefaultView(mActivity);
                ((MusicSelectDefaultView) page)
                        .setTag("MusicSelectDefaultView");
                ((ViewPager) mContainer).addView(page, 0);
                break;
            case 1:
                page = new MusicSelectLocalView(mActivity);

                ((MusicSelectLocalView) page).setTag("MusicSelectView");
                ((ViewPager) mContainer).addView(page, 0);
                break;
            // Positions other than 0 and 1 add no page and return null.
            default:
                break;
        }

        return page;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as changed, so notifyDataSetChanged
        // rebuilds the pages.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The modulo keeps the index inside the title array.
        return mTitles[position % mTitles.length];
    }

    @Override
    public int getCount() {

        return mCount;
    }

    public void setCount(int Count) {

        // Values outside 1 to 10 are ignored and leave the count unchanged.
        if (Count > 0 && Count <= 10) {
            mCount = Count;
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        // instantiateItem returns the page view itself as the key object, so identity comparison
        // is enough.
        return view == object;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewGroup) container).removeView((View) object);
    }

    public View getView(String tag) {
        View view = null;

        if (mContainer != null) {
            int size = ((ViewPager) mContainer).getChildCount();

            for (int i = 0; i < size; i++) {
                view = ((ViewPager) mContainer).getChildAt(i);
                // Matches on the string tags set in instantiateItem; a child without a tag yields
                // null and never matches.
                String viewTag = (String) view.getTag();

                if (tag.equals(viewTag)) {
                    return view;
                }
            }
            return null;
        }

        return null;
    }
}
