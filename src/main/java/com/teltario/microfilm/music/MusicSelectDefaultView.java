/*
 * Shows the built-in music list as one page of the parent MusicSelectViewPagerActivity and keeps a
 * single choice across pages through fields held on that activity. A row click runs itemSelection,
 * which flips Model selection flags and clears any pick on the local list through the activity. It
 * also stores the current pager page in shared preferences and then plays the row's path or pauses
 * playback. Pull-to-refresh reloads the list on a worker thread, then hands back to
 * mManagerHandler, which stops the spinner and shows a toast. The get-more button opens
 * ContentCenterActivity for a result.
 */
package com.teltario.microfilm.music;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.contentmanager.app.ContentCenterActivity;

public class MusicSelectDefaultView extends RelativeLayout {

    private Context mContext;
    private LayoutInflater mInflater;
    public ListView mListView;
    public Handler mManagerHandler;
    private MusicSelectViewPagerActivity mActivity;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public MusicSelectDefaultView(MusicSelectViewPagerActivity parentActivity) {
        // The RelativeLayout itself is built on the application context, while the inflater below
        // is taken from the activity, so the inflated layout picks up the activity's theme.
        super(parentActivity.getApplicationContext());

        mActivity = parentActivity;
        mContext = parentActivity;
        // layout inflater
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with a null root drops the layout_* attributes of the XML root element; the
        // tree is attached later by addView with this RelativeLayout's default layout parameters.
        View accountView = mInflater.inflate(R.layout.music_select_default,
                null, false);

        // get references
        mListView = (ListView) accountView.findViewById(R.id.listview);

        TextView messageTextView = (TextView) accountView
                .findViewById(R.id.get_more_muisc);
        messageTextView.setText(mActivity.getString(R.string.music_getmore));

        TextView mGetmoreButton = (TextView) accountView
                .findViewById(R.id.button_getmore);

        // Ripple drawables exist only from API 21, so older releases fall back to a plain selector
        // drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mGetmoreButton.setBackground(getResources().getDrawable(
                    R.drawable.music_getmore_ripple_selector));
        } else {
            mGetmoreButton.setBackground(getResources().getDrawable(
                    R.drawable.button_music_getmore));
        }

        mGetmoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("MusicSelectDefaultView", "Library is clicked");
                // The click does nothing unless this check passes; the content center's result
                // comes back to the activity under request code 5.
                if (MicroFilmImpl.checkCTANetworkPermission(mActivity, 6)) {
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                            "Button Press", "Get more", "Music", null);
                    Intent intent = new Intent();
                    intent.setClass(mActivity.getApplicationContext(),
                            ContentCenterActivity.class);
                    intent.putExtra(ContentCenterActivity.CONTENT_PAGE, "Music");
                    intent.putExtra("extra_from_music_selecot", true);
                    mActivity.startActivityForResult(intent, 5);
                }
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) accountView
                .findViewById(R.id.asus_default_music_swipe);

        // A pull gesture goes through startRefresh, which turns the spinner on before it starts
        // loading.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                startRefresh();
            }
        });
        // Posted to the view's message queue, so the spinner is switched on after the constructor
        // has returned rather than during construction; it stays on until message 1 or another
        // setSwipeRefresh(false) call turns it off.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                setSwipeRefresh(true);
            }
        });

        addView(accountView);

        // init views
        try {
            // Any exception while wiring the list is only logged, which leaves the list without
            // click or touch handling.
            mListView.setItemsCanFocus(true);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @SuppressWarnings("rawtypes")
                @Override
                public void onItemClick(AdapterView parent, View view,
                                        int position, long id) {

                    itemSelection(parent, view, position);

                }
            });

            // Returning false leaves the event to the list, so scrolling and item clicks still
            // work; the listener only hides the keyboard on each touch event.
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

        // The no-argument Handler binds to the Looper of the thread that runs this constructor, so
        // the view must be built on the UI thread for the spinner and toast to be touched there.
        // Only message 1, sent by startRefresh, does anything; other codes are ignored.
        mManagerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        mSwipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(
                                mActivity,
                                mActivity.getResources().getString(
                                        R.string.refreshed), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    // adapter
    public void setDefaultAdapterToView(DefaultMusicAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    public DefaultMusicAdapter getDefaultAdapterFromView() {
        // The cast assumes the adapter was set through setDefaultAdapterToView; with no adapter
        // set it returns null.
        return (DefaultMusicAdapter) mListView.getAdapter();
    }

    /**
     * Toggles the clicked row: an already checked radio button drops the pick, otherwise the row
     * becomes the only selection across both lists. The row view must carry its RadioButton as a
     * tag under R.id.row_radiobutton. The no-music entry at index 0 of mDefaultList is cleared
     * first on every click. On either branch the clicked position ends up in
     * mCurrentDefaultPosition before the activity redraws.
     */
    @SuppressWarnings("rawtypes")
    private void itemSelection(AdapterView parent, View view, int position) {
        RadioButton selectedButton = (RadioButton) view.getTag(R.id.row_radiobutton);

        // to ensure that "No music" is unselected
        mActivity.mDefaultList.get(0).setSelected(false);

        // Deselect path: isPickMusic goes false, the done action is disabled and playback pauses,
        // yet the position is still recorded at the end.
        if (selectedButton.isChecked()) {
            // clicked on selected item - deselect
            mActivity.isPickMusic = false;
            ((Model) mListView.getAdapter().getItem(position)).setSelected(false);

            // disable done button
            mActivity.menu.findItem(R.id.action_ok).setEnabled(false);

            // stop current playing music
            mActivity.pauseMusic();

        } else {

            // clicked on unselected item - select a new one and change the music
            if (mActivity.isPickMusic == false) {
                // First pick after nothing was chosen, so there is no local row to undo and the
                // local position is only reset.
                mActivity.isPickMusic = true;
                mActivity.mCurrentLocalPosition = -1;

            } else {
                // A pick already exists; if it sits on the local list, clear that row there. The
                // reset to -1 happens only when the stored index is below the local adapter's
                // count, e.g. a stored 7 with 5 local rows stays 7.
                if (mActivity.mCurrentLocalPosition != -1) {

                    if (mActivity.getLocalAdapterFromView() != null) {
                        if (mActivity.getLocalAdapterFromView().getCount() > mActivity.mCurrentLocalPosition) {
                            if ((Model) mActivity.getLocalAdapterFromView().getItem(mActivity.mCurrentLocalPosition) != null) {
                                ((Model) mActivity.getLocalAdapterFromView().getItem(mActivity.mCurrentLocalPosition)).setSelected(false);
                            }
                            mActivity.mCurrentLocalPosition = -1;
                        }
                    }
                }
            }

            ((Model) mListView.getAdapter().getItem(position)).setSelected(true);

            // enable done button
            mActivity.menu.findItem(R.id.action_ok).setEnabled(true);

            // save as default page
            mActivity.mSharePrefs.edit().putInt("musicselect-shareprefs-startpage", mActivity.mPager.getCurrentItem()).commit();

            // deselect previous selected item
            if ((mActivity.mCurrentDefaultPosition < mListView.getAdapter().getCount())
                    && (mActivity.mCurrentDefaultPosition >= 0)
                    && (mActivity.mCurrentDefaultPosition != position)) {
                // Reached only when the previous index lies in 0..count-1 and differs from the
                // click, e.g. previous 2 and click 4 on a 10-row list clears row 2 while row 4
                // stays selected.
                if (((Model) mListView.getAdapter().getItem(
                        mActivity.mCurrentDefaultPosition)).isSelected())
                    ((Model) mListView.getAdapter().getItem(
                            mActivity.mCurrentDefaultPosition)).setSelected(false);
            }

            // mark the user choice
            String filename = ((Model) mListView.getAdapter().getItem(position)).getPath();

            // position 0 is "No music", so nothing is played for it
            if (position != 0) {
                // Any row other than the no-music entry is played from its Model path together
                // with its isFile flag.
                mActivity.isPositionZero = false;
                mActivity.playMusic(filename, ((Model) mListView.getAdapter()
                        .getItem(position)).isFile());
            } else {
                // Row 0 is the no-music entry: isPositionZero records that choice, and playback is
                // paused instead of started.
                mActivity.isPositionZero = true;
                mActivity.pauseMusic();
            }
        }

        // hide keyboard
        mActivity.hideKeyboard();
        // change state
        mActivity.mCurrentDefaultPosition = position;
        // Runs after both state fields have been updated, so the activity redraws from the new
        // positions.
        mActivity.refreshView();
    }

    /**
     * Reloads the default list off the UI thread: the spinner is shown first, and 500 ms after
     * startLoadingDefaultList returns, message 1 reaches mManagerHandler, which stops it and shows
     * the toast.
     */
    public void startRefresh() {
        setSwipeRefresh(true);
        new Thread(new Runnable() {
            public void run() {
                mActivity.startLoadingDefaultList(false);
                mManagerHandler.sendEmptyMessageDelayed(1, 500);
            }
        }).start();
    }

    /**
     * Both branches pass the flag straight through; unlike the local page, turning it off leaves
     * pull-to-refresh enabled for the next pull.
     */
    public void setSwipeRefresh(boolean isRefresh) {
        if (isRefresh) {
            mSwipeRefreshLayout.setRefreshing(isRefresh);
        } else {
            mSwipeRefreshLayout.setRefreshing(isRefresh);
        }
    }

}
