/*
 * Shows the list backed by a LocalMusicAdapter as another page of MusicSelectViewPagerActivity and
 * applies the default page's single-choice rules with the roles reversed. A pick here clears any
 * pick on the default list and its no-music entry. Both pages read and write the same activity
 * fields, so their itemSelection methods must keep those fields consistent. The spinner is
 * switched on after construction, this page sets no refresh listener, and switching the spinner
 * off also disables the pull gesture.
 */
package com.teltario.microfilm.music;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.teltario.microfilm.R;

public class MusicSelectLocalView extends RelativeLayout {

    private Context mContext;
    private LayoutInflater mInflater;
    public ListView mListView;
    private MusicSelectViewPagerActivity mActivity;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public MusicSelectLocalView(MusicSelectViewPagerActivity parentActivity) {
        super(parentActivity.getApplicationContext());

        mActivity = parentActivity;
        mContext = parentActivity;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View accountView = mInflater.inflate(R.layout.music_select, null, false);

        // get references
        mListView = (ListView) accountView.findViewById(R.id.listview);

        mSwipeRefreshLayout = (SwipeRefreshLayout) accountView.findViewById(R.id.asus_local_music_swipe);

        // Posted so the spinner starts after construction; with no refresh listener or handler on
        // this page, only an outside setSwipeRefresh(false) call stops it.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                setSwipeRefresh(true);
            }
        });

        addView(accountView);

        // init views
        try {
            mListView.setItemsCanFocus(true);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @SuppressWarnings("rawtypes")
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    itemSelection(parent, view, position);
                }
            });

            // Returning false keeps scrolling and item clicks working while the keyboard is hidden
            // on each touch event.
            mListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    mActivity.hideKeyboard();
                    return false;
                }
            });
        } catch (Exception ex) {
            Log.e("MusicSelect", ex.toString());
        }
    }

    // adapter
    public void setLocalAdapterToView(LocalMusicAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    /**
     * The cast assumes the adapter was set through setLocalAdapterToView.
     */
    public LocalMusicAdapter getLocalAdapterFromView() {
        return (LocalMusicAdapter) mListView.getAdapter();
    }

    /**
     * Mirrors the default page's selection logic with the two stored positions swapped. A new pick
     * here always plays its row, since this list has no no-music entry. Afterwards the clicked
     * position becomes mCurrentLocalPosition and the activity redraws.
     */
    @SuppressWarnings("rawtypes")
    private void itemSelection(AdapterView parent, View view, int position) {
        RadioButton selectedButton = (RadioButton) view.getTag(R.id.row_radiobutton);

        // Deselect path: the pick is dropped, the done action disabled and playback paused.
        if (selectedButton.isChecked()) {
            // clicked on selected item - deselect
            mActivity.isPickMusic = false;
            ((Model) mListView.getAdapter().getItem(position)).setSelected(false);

            // disable done button
            mActivity.menu.findItem(R.id.action_ok).setEnabled(false);

            // stop current playing music
            mActivity.pauseMusic();

        } else {

            // First pick after nothing was chosen: only the default position is reset, since no
            // default row needs clearing.
            if (mActivity.isPickMusic == false) {
                mActivity.isPickMusic = true;
                mActivity.mCurrentDefaultPosition = -1;

            } else {
                // A default pick exists: clear that row through the activity's default adapter.
                // The position is reset to -1 only when the stored index is below that adapter's
                // count.
                if (mActivity.mCurrentDefaultPosition != -1) {
                    if (mActivity.getDefaultAdapterFromView().getCount() > mActivity.mCurrentDefaultPosition) {
                        if ((Model) mActivity.getDefaultAdapterFromView().getItem(mActivity.mCurrentDefaultPosition) != null) {
                            ((Model) mActivity.getDefaultAdapterFromView().getItem(mActivity.mCurrentDefaultPosition)).setSelected(false);
                        }
                        mActivity.mCurrentDefaultPosition = -1;
                    }
                }
            }

            ((Model) mListView.getAdapter().getItem(position)).setSelected(true);
            // enable done button
            mActivity.menu.findItem(R.id.action_ok).setEnabled(true);

            // save as default page
            mActivity.mSharePrefs
                    .edit()
                    .putInt("musicselect-shareprefs-startpage",
                            mActivity.mPager.getCurrentItem()).commit();

            // deselect previous selected item
            if ((mActivity.mCurrentLocalPosition < mListView.getAdapter().getCount())
                    && (mActivity.mCurrentLocalPosition >= 0)
                    && (mActivity.mCurrentLocalPosition != position)) {
                // Reached only for a previous local index in 0..count-1 other than the click, e.g.
                // previous 1 and click 3 clears row 1.
                if (((Model) mListView.getAdapter().getItem(
                        mActivity.mCurrentLocalPosition)).isSelected())
                    ((Model) mListView.getAdapter().getItem(
                            mActivity.mCurrentLocalPosition)).setSelected(false);
            }

            // Every newly selected local row is played with its path and isFile flag.
            String filename = ((Model) mListView.getAdapter().getItem(position)).getPath();
            // mark the user choice
            mActivity.playMusic(filename, ((Model) mListView.getAdapter().getItem(position)).isFile());
        }

        // Runs on both branches, so even dropping a local pick leaves the no-music entry
        // unselected and isPositionZero false. The size check keeps an empty default list from
        // throwing.
        if (mActivity.mDefaultList != null && mActivity.mDefaultList.size() > 0) {
            mActivity.mDefaultList.get(0).setSelected(false);
        }
        mActivity.isPositionZero = false;

        // hide keyboard
        mActivity.hideKeyboard();
        // change state
        mActivity.mCurrentLocalPosition = position;
        mActivity.refreshView();
    }

    /**
     * Switching the spinner off also disables the SwipeRefreshLayout, so once the first load
     * finishes the list can no longer be pulled.
     */
    public void setSwipeRefresh(boolean isRefresh) {
        if (isRefresh) {
            mSwipeRefreshLayout.setRefreshing(isRefresh);
        } else {
            mSwipeRefreshLayout.setRefreshing(isRefresh);
            mSwipeRefreshLayout.setEnabled(false);
        }
    }

}
