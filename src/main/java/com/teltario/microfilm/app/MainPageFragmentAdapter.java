/*
 * Feeds an endless pager of banner pages: it reports Integer.MAX_VALUE pages and maps each
 * position onto the banner list by modulo, building a fresh MainPageFragment each time.
 * POSITION_NONE and a null saved state mean pages are always rebuilt, never restored.
 */
package com.teltario.microfilm.app;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.teltario.microfilm.config.BannerConfig;

import java.util.ArrayList;

public class MainPageFragmentAdapter extends FragmentStatePagerAdapter {
    final String TAG = "MainPageFragmentAdapter";
    private ArrayList<BannerConfig> mConfigList;
    /**
     * Host fragment; getItem casts it to MainActivity to fetch the invite helper, so it must be
     * that type.
     */
    private Fragment mActivity;

    public MainPageFragmentAdapter(Fragment activity, FragmentManager fm,ArrayList<BannerConfig> configlist) {
        super(fm);
        mActivity = activity;
        mConfigList = configlist;
    }

    @Override
    public int getItemPosition(Object object) {
        // Causes adapter to reload all Fragments when
        // notifyDataSetChanged is called
          return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        // Wrap the endless page position onto the banner list.
        int index = position;
        // With 3 banners, position 7 gives 7 % 3 = 1, and -1 gives -1, which plus 3 is 2. The list
        // must not be empty, because the modulo divides by its size.
        index %= mConfigList.size();
        if (index < 0) {
            index = index + mConfigList.size();
        }
        MainPageFragment fragment = new MainPageFragment();
        // The host must be the MainActivity fragment.
        fragment.setConfig(((MainActivity) mActivity).getInviteFriend(), index, position, mConfigList.get(index));
        return fragment;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Parcelable saveState() {
        // Null keeps no fragment states across recreation, matching the empty restoreState.
        return null;
    }

    /**
     * Saved state is not restored.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

}
