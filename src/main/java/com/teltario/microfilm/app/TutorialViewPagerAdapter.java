/*
 * Hands a pager a fixed list of prebuilt views. Each view is added to the container when its page
 * is built, removed when the page is dropped, and serves as its own page key.
 */
package com.teltario.microfilm.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages the tutorial's ready-made views, one view a page.
 */
public class TutorialViewPagerAdapter extends PagerAdapter {
    private List<View> mViews;

    public TutorialViewPagerAdapter(List<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        // Only one parent may hold a view at a time, so destroyItem must detach this view before
        // its page is built again.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
