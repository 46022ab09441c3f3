package com.teltario.microfilm.music;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.util.TimeFormat;

import java.util.ArrayList;

/**
 * The older music picker: one list of the device's music (MusicAdapter). A tap picks and plays a
 * track; OK returns it with the keys of MusicSelectViewPagerActivity.
 */
public class MusicSelectActivity extends Activity {
    private static final String TAG = "MusicSelectActivity";

    public ArrayList<Model> mList = new ArrayList<Model>();
    private MusicAdapter mAdapter;
    private MediaPlayer mPlayer;
    private Menu mMenu;
    private int mPicked = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_select_list);
        loadList();
        mAdapter = new MusicAdapter(this);
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(position);
            }
        });
    }

    private void loadList() {
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE + " ASC");
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            mList.add(new Model(cursor.getString(0), cursor.getString(1), cursor.getInt(2), true));
        }
        cursor.close();
    }

    private void pick(int position) {
        for (int i = 0; i < mList.size(); i++) {
            mList.get(i).setSelected(i == position);
        }
        mPicked = position;
        mAdapter.notifyDataSetChanged();
        if (mMenu != null) {
            mMenu.findItem(R.id.action_ok).setEnabled(true);
        }
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mList.get(position).getPath());
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + mList.get(position).getPath() + ": " + e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.music_select_options, menu);
        mMenu = menu;
        menu.findItem(R.id.action_ok).setEnabled(mPicked >= 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_ok && mPicked >= 0) {
            Model model = mList.get(mPicked);
            Intent result = new Intent();
            result.putExtra("ispositionzero", false);
            result.putExtra("isfile", true);
            result.putExtra("filename", model.getPath());
            result.putExtra("title", model.getName());
            setResult(RESULT_OK, result);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }

    public static String timeFormat(int msec) {
        return TimeFormat.msecToTimeFormat(msec);
    }

    public static String getFilenameFromPath(String path) {
        return MusicSelectViewPagerActivity.getFilenameFromPath(path);
    }
}
