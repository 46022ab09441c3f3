package com.teltario.microfilm.mixtheme;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.script.BasicScript;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.effects.Effect;
import com.teltario.microfilm.util.MultiWindowUtils;

import java.util.ArrayList;

/**
 * The mix theme editor: the themes are listed with their pictures and photo counts, and each tap
 * adds one to the end of the mix (a theme may come more than once). The mix shows above the list
 * in the order it plays; tapping a theme there takes it out. Done hands the theme ids back in that
 * order as "MIXThemeIdList", the form a draft keeps the mix in; cancel and back leave the mix as
 * it was.
 */
public class MixThemeActivity extends Activity {
    private static final String TAG = "MixThemeActivity";
    private static final String KEY_MIX_THEME_ID_LIST = "key-mix-theme-id-list";

    /**
     * True when the activity was made again with the theme data of the one before it (see
     * onRetainNonConfigurationInstance), so the adapter keeps mResourceThemeData as it is.
     */
    public boolean mIsSaveInstanceYet = false;
    /**
     * One entry per listed theme, by theme id.
     */
    public LongSparseArray<ResourceData> mResourceThemeData = new LongSparseArray<ResourceData>();

    private MixThemeAdapter mAdapter;
    private GridView mGridView;
    private HorizontalScrollView mSelectedScroll;
    private LinearLayout mSelectedList;
    private TextView mInfoText;
    private ProgressBar mProgressBar;
    /**
     * Set once every theme's counts are known (prepareResData); taps wait for it.
     */
    private boolean mIsResDataReady = false;
    /**
     * The chosen themes, in the order they play.
     */
    private ArrayList<Long> mMixThemeIdList = new ArrayList<Long>();
    private int mMixThemeLimit;

    /**
     * What the editor knows of one theme: its picture (loaded by the adapter), its name, and the
     * photos and time it takes within a mix.
     */
    public class ResourceData {
        public Drawable theme_thumbnail;
        public boolean IsThumbNailResources;
        public String ThumbNailPath;
        public int ThumbNailResources;
        public String theme_name;
        public long theme_id;
        /**
         * Photos the theme takes when another theme follows it (it ends with a boundary).
         */
        public int theme_photo_boundary_count;
        /**
         * Photos the theme takes when it ends the mix (it ends with its slogan), as it does alone.
         */
        public int theme_photo_slogan_count;
        /**
         * The theme's length in ms, with its slogan.
         */
        public int theme_time;

        public ResourceData(Drawable theme_thumbnail, boolean IsThumbNailResources, String ThumbNailPath,
                            int ThumbNailResources, String theme_name, long theme_id, int theme_photo_boundary_count,
                            int theme_photo_slogan_count, int theme_time) {
            this.theme_thumbnail = theme_thumbnail;
            this.IsThumbNailResources = IsThumbNailResources;
            this.ThumbNailPath = ThumbNailPath;
            this.ThumbNailResources = ThumbNailResources;
            this.theme_name = theme_name;
            this.theme_id = theme_id;
            this.theme_photo_boundary_count = theme_photo_boundary_count;
            this.theme_photo_slogan_count = theme_photo_slogan_count;
            this.theme_time = theme_time;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.asus_micromovie_mixtheme);
        MultiWindowUtils.updateStatusBar(this);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.mix_theme);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mMixThemeLimit = ((MicroFilmImpl) getApplication()).mMixThemeTimeLimit;

        Object retained = getLastNonConfigurationInstance();
        if (retained instanceof LongSparseArray) {
            mResourceThemeData = (LongSparseArray<ResourceData>) retained;
            mIsSaveInstanceYet = mResourceThemeData.size() > 0;
        }
        if (savedInstanceState != null) {
            long[] ids = savedInstanceState.getLongArray(KEY_MIX_THEME_ID_LIST);
            if (ids != null) {
                for (long id : ids) {
                    mMixThemeIdList.add(id);
                }
            }
        }

        mInfoText = (TextView) findViewById(R.id.mix_theme_info);
        mSelectedScroll = (HorizontalScrollView) findViewById(R.id.mix_theme_selected_scroll);
        mSelectedList = (LinearLayout) findViewById(R.id.mix_theme_selected_list);
        mProgressBar = (ProgressBar) findViewById(R.id.mix_theme_progress);
        mGridView = (GridView) findViewById(R.id.mix_theme_gridview);
        setGridColumns();

        // The adapter reads the themes and loads their pictures; prepareResData follows once all
        // are in.
        mAdapter = new MixThemeAdapter(this);
        mGridView.setAdapter(mAdapter);
        if (mResourceThemeData.size() == 0) {
            // No theme to load a picture for: the adapter sends nothing.
            prepareResData();
        }
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter lists the themes from the last key down.
                int index = mResourceThemeData.size() - position - 1;
                if (index >= 0 && index < mResourceThemeData.size()) {
                    addMixTheme(mResourceThemeData.valueAt(index).theme_id);
                }
            }
        });
        updateMixTheme();
    }

    /**
     * The columns the adapter sizes its tiles for: portrait, landscape, or landscape in a split
     * window.
     */
    private void setGridColumns() {
        int columns;
        int spacing;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            columns = getResources().getInteger(R.integer.micromovie_mixtheme_resourceColumn_portrait);
            spacing = getResources().getDimensionPixelSize(R.dimen.micromovie_mixtheme_resourceSpace_portrait);
        } else {
            columns = MultiWindowUtils.calculateMultiWindowRatio(this) == 3
                    ? getResources().getInteger(R.integer.micromovie_mixtheme_resourceColumn_landscape)
                    : getResources().getInteger(R.integer.micromovie_mixtheme_resourceColumn_landscape_multi_window);
            spacing = getResources().getDimensionPixelSize(R.dimen.micromovie_mixtheme_resourceSpace_landscape);
        }
        mGridView.setNumColumns(columns);
        mGridView.setPadding(spacing, spacing, spacing, spacing);
        mGridView.setVerticalSpacing(spacing);
    }

    /**
     * Called by the adapter once every theme picture is loaded: each theme's photo counts and
     * length are read from its script, then the list and the mix can be used.
     */
    public void prepareResData() {
        Log.d(TAG, "prepareResData: " + mResourceThemeData.size() + " themes");
        for (int i = 0; i < mResourceThemeData.size(); i++) {
            ResourceData data = mResourceThemeData.valueAt(i);
            // Made again with the former data, the adapter holds no scripts: the counts are known.
            Script script = mAdapter.mScriptPool.get(data.theme_id);
            if (!(script instanceof BasicScript)) {
                continue;
            }
            BasicScript theme = (BasicScript) script;
            ArrayList<Effect> effects = theme.getNonSloganTheme();
            ArrayList<Effect> slogan = theme.InitialSlogan();
            ArrayList<Effect> boundary = theme.InitialBoundary();
            int count = theme.getScriptItemCount(effects);
            data.theme_photo_slogan_count = count + theme.getScriptItemCount(slogan);
            // Without a boundary of its own, a theme that another follows ends with one photo in
            // place of its slogan (MuxTheme.GenCommonEffect).
            data.theme_photo_boundary_count = count
                    + (boundary.size() > 0 ? theme.getScriptItemCount(boundary) : 1);
            data.theme_time = theme.getScriptSleepTime(effects) + theme.getScriptSleepTime(slogan);
        }
        mIsResDataReady = true;
        mProgressBar.setVisibility(View.GONE);
        updateMixTheme();
    }

    /**
     * Puts the theme at the end of the mix, while the mix has room.
     */
    private void addMixTheme(long themeId) {
        if (!mIsResDataReady) {
            return;
        }
        if (mMixThemeIdList.size() >= mMixThemeLimit) {
            Toast.makeText(this, getString(R.string.mix_theme_limit, mMixThemeLimit), Toast.LENGTH_SHORT).show();
            return;
        }
        mMixThemeIdList.add(themeId);
        updateMixTheme();
        mSelectedScroll.post(new Runnable() {
            @Override
            public void run() {
                mSelectedScroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    private void removeMixTheme(int position) {
        if (position >= 0 && position < mMixThemeIdList.size()) {
            mMixThemeIdList.remove(position);
            updateMixTheme();
        }
    }

    /**
     * Shows the mix: how often each theme is in it (on the list), the themes in their order, and
     * the photos the mix takes against those the user picked.
     */
    private void updateMixTheme() {
        // The counts keep the adapter's keys, which are those of mResourceThemeData.
        for (int i = 0; i < mAdapter.mSaveSelectedCount.size(); i++) {
            mAdapter.mSaveSelectedCount.setValueAt(i, 0);
        }
        for (Long id : mMixThemeIdList) {
            int index = mAdapter.mSaveSelectedCount.indexOfKey(id);
            if (index >= 0) {
                mAdapter.mSaveSelectedCount.setValueAt(index, mAdapter.mSaveSelectedCount.valueAt(index) + 1);
            }
        }
        mAdapter.notifyDataSetChanged();

        mSelectedList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        int photoCount = 0;
        for (int i = 0; i < mMixThemeIdList.size(); i++) {
            ResourceData data = mResourceThemeData.get(mMixThemeIdList.get(i));
            View item = inflater.inflate(R.layout.mix_theme_selected_item, mSelectedList, false);
            ((TextView) item.findViewById(R.id.mix_theme_selected_order)).setText(String.valueOf(i + 1));
            if (data != null) {
                // A drawable of its own: the list's picture keeps its bounds.
                Drawable thumbnail = data.theme_thumbnail;
                if (thumbnail != null && thumbnail.getConstantState() != null) {
                    thumbnail = thumbnail.getConstantState().newDrawable(getResources());
                }
                ((ImageView) item.findViewById(R.id.mix_theme_selected_image)).setImageDrawable(thumbnail);
                ((TextView) item.findViewById(R.id.mix_theme_selected_name)).setText(data.theme_name);
                photoCount += (i == mMixThemeIdList.size() - 1)
                        ? data.theme_photo_slogan_count : data.theme_photo_boundary_count;
            }
            final int position = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeMixTheme(position);
                }
            });
            mSelectedList.addView(item);
        }

        if (mMixThemeIdList.isEmpty()) {
            mInfoText.setText(R.string.mix_theme_hint);
        } else {
            mInfoText.setText(getString(R.string.mix_theme_photo_info, photoCount,
                    ((MicroFilmImpl) getApplication()).getMediaInfo().size()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.asus_addremove_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.menu_cancel:
                onBackPressed();
                return true;
            case R.id.menu_done:
                saveMixTheme();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hands the mix back in its order and closes; a mix needs one theme at least.
     */
    private void saveMixTheme() {
        if (!mIsResDataReady) {
            return;
        }
        if (mMixThemeIdList.isEmpty()) {
            Toast.makeText(this, getString(R.string.mix_theme_select_one), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra("MIXThemeIdList", new ArrayList<Long>(mMixThemeIdList));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        long[] ids = new long[mMixThemeIdList.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = mMixThemeIdList.get(i);
        }
        outState.putLongArray(KEY_MIX_THEME_ID_LIST, ids);
    }

    /**
     * The themes' data outlives a rotation, so the new activity shows them without reading the
     * scripts again.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return mIsResDataReady ? mResourceThemeData : null;
    }
}
