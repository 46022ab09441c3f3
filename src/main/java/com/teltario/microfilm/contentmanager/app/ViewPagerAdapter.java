/*
 * Builds one fragment per entry in the title list given to the constructor, choosing the fragment
 * class by comparing each title with strings from ContentUtils.getString. The page count is set
 * once at construction from the list size, and getPageTitle hands the same titles back to the
 * pager as labels. getItemPosition reports every fragment as gone, so a data change rebuilds each
 * page, and destroyItem also removes the discarded fragment from the FragmentManager.
 */
package com.teltario.microfilm.contentmanager.app;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.teltario.microfilm.contentmanager.ui.MusicContentView;
import com.teltario.microfilm.contentmanager.ui.SlideshowContentView;
import com.teltario.microfilm.contentmanager.ui.ThemeContentView;
import com.teltario.microfilm.contentmanager.ui.VideoshowContentView;
import com.teltario.microfilm.contentmanager.util.ContentUtils;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentPagerAdapter {

    private FragmentManager mFragmentManager;
    private Activity mActivity;
    /**
     * Page order follows list order, and the same entry decides both the fragment built and the
     * label shown.
     */
    private ArrayList<String> mTitles = null;
    /**
     * Stays 0 unless setCount accepts the size, so a list of 12 titles gives a pager with no
     * pages.
     */
    private int mCount = 0;

    /**
     * Constructor.
     *
     * @param fm
     *            The instance for FragmentManager.
     * @param act
     *            The instance for Activity.
     * @param titles
     *            The list for titles.
     */
    public ViewPagerAdapter(FragmentManager fm, Activity act, ArrayList<String> titles) {
        super(fm);
        mFragmentManager = fm;
        mActivity = act;
        mTitles = titles;
        // The title list must be non-null here because its size is read at once.
        setCount(mTitles.size());
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // The first branch whose string equals the title wins; a title that matches no branch
        // yields null.
        if (mTitles.get(position).equals(ContentUtils.getString(mActivity, 0))) {
            Log.d("ViewPagerAdapter", "getItem ThemeContentView position=" + position);
            fragment = ThemeContentView.newInstance();
        } else if (mTitles.get(position).equals(ContentUtils.getString(mActivity, 1))) {
            fragment = null;
        } else if (mTitles.get(position).equals(ContentUtils.getString(mActivity, 2))) {
            fragment = null;
        } else if (mTitles.get(position).equals(ContentUtils.getString(mActivity, 3))) {
            Log.d("ViewPagerAdapter", "getItem MusicContentView position=" + position);
            fragment = MusicContentView.newInstance();
        } else if (mTitles.get(position).equals(ContentUtils.getString(mActivity, 4))) {
            Log.d("ViewPagerAdapter", "getItem SlideshowContentView position=" + position);
            fragment = SlideshowContentView.newInstance();
        } else if (mTitles.get(position).equals(ContentUtils.getString(mActivity, 6))) {
            Log.d("ViewPagerAdapter", "getItem VideoshowContentView position=" + position);
            fragment = VideoshowContentView.newInstance();
        }

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The base class detaches the fragment first; the explicit remove then drops it from the
        // manager, and commitAllowingStateLoss lets this run even after state is saved, with any
        // exception printed and swallowed.
        super.destroyItem(container, position, object);
        try {
            FragmentTransaction trans = mFragmentManager.beginTransaction();
            trans.remove((Fragment) object);
            trans.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged
        // instead of keeping existing fragments.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The modulo wraps large positions, e.g. with 3 titles position 4 reads index 1.
        return mTitles.get(position % mTitles.size());
    }

    @Override
    public int getCount() {
        return mCount;
    }

    private void setCount(int count) {
        // Sizes outside 1 to 10 are ignored and leave the previous count in place.
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }
}
