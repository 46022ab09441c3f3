package com.teltario.microfilm.banner;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A PagerAdapter whose pages are plain views made by getView, as a list adapter makes its rows: a
 * page that leaves the pager is kept, and handed back to getView as the view to reuse for a later
 * page.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {
    private final ArrayList<View> mScrapViews = new ArrayList<View>();

    /**
     * Returns the view of the page at position. convertView is a page view that left the pager,
     * to fill again, or null when there is none.
     */
    public abstract View getView(int position, View convertView, ViewGroup container);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View convertView = mScrapViews.isEmpty() ? null : mScrapViews.remove(mScrapViews.size() - 1);
        View view = getView(position, convertView, container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        mScrapViews.add(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
