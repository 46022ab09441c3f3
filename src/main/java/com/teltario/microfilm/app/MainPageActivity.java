/*
 * Shows a grid whose first cell is an add tile that opens MultiPickerActivity. The other cells are
 * MP4 videos found under a Movies/MicroFilm folder, and tapping one opens it in an external
 * viewer. onCreate works out the column count from the screen width and builds the grid over a
 * VideoAdapter. Each onResume rebuilds videoList from the media store, placeholder first, and
 * loads a small thumbnail per video. It then hands the list to the adapter, which keeps its own
 * shallow copies, so positions line up between the two lists.
 */
package com.teltario.microfilm.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.teltario.microfilm.R;
import com.teltario.picker.MultiPickerActivity;

import java.io.File;
import java.util.ArrayList;

public class MainPageActivity extends Activity {
    private GridView mGridView;
    private Cursor cursor;
    /**
     * After each onResume, index 0 holds an empty VideoInfo that stands for the add tile, and the
     * videos follow it.
     */
    ArrayList<VideoInfo> videoList = new ArrayList<VideoInfo>();
    VideoAdapter vAdapter;
    /**
     * Static, so the last computed column count is shared by every instance; it is 0 until
     * onCreate runs.
     */
    public static int mNumColumns = 0;

    /**
     * One grid entry; all fields stay null for the placeholder at index 0. Cloneable lets
     * VideoAdapter.setList copy entries, and the copy is shallow, so the Bitmap is shared.
     */
    class VideoInfo implements Cloneable {
        String videoPath;
        String title;
        String mimeType;
        Bitmap thumb;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("MainPageActivity", "onCreate");
        setContentView(R.layout.activity_mainpage);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int edgeSize = getResources().getDimensionPixelSize(R.dimen.asus_mainpage_edge_size);
        // Integer division drops any partial column; for example, a 1080-pixel-wide screen with a
        // 300-pixel edge size gives 3 columns.
        mNumColumns = metrics.widthPixels / edgeSize;
        init();

    }

    private void init() {
        mGridView = (GridView) findViewById(R.id.mainPage_gridview);
        mGridView.setNumColumns(mNumColumns);
        vAdapter = new VideoAdapter(videoList, this);
        mGridView.setAdapter(vAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Path and type come from the adapter's copies, whose order matches the grid. At
                // position 0 both are null and go unused.
                String path = vAdapter.videoList.get(position).videoPath;
                String type = vAdapter.videoList.get(position).mimeType;
                // Position 0 is the add tile, which opens the picker instead of a video.
                if (position == 0) {
                    Intent mIntent = new Intent();
                    mIntent.setClass(getApplicationContext(), MultiPickerActivity.class);
                    startActivity(mIntent);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    File file = new File((path));
                    // A file URI combined with the stored MIME type lets any installed viewer for
                    // that type handle the intent.
                    Uri uri = Uri.fromFile(file);
                    Log.d("MainPageActivity", "uri=" + uri);
                    intent.setDataAndType(uri, type);
                    startActivity(intent);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("MainPageActivity", "onResume");
        // The list is rebuilt on every resume so videos added while away appear. The placeholder
        // goes in first to keep the add tile at position 0.
        videoList.clear();
        VideoInfo item = new VideoInfo();
        videoList.add(item);

        final String[] mediaColumns = {
                MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE, MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME
        };

        try {
            // The selection keeps only rows whose MIME type matches video/mp4 and whose path
            // contains /Movies/MicroFilm/. Rows are sorted by folder name ascending, then newest
            // capture first.
            cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    mediaColumns,
                    MediaStore.Video.Media.MIME_TYPE + " like \"video/mp4\" AND "
                            + MediaStore.Video.Media.DATA + " like '%/Movies/MicroFilm/%' ",
                    null, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + " asc," +
                            MediaStore.Video.VideoColumns.DATE_TAKEN + " desc");

            if (cursor != null) {
                // getColumnIndexOrThrow throws IllegalArgumentException for an absent column. This
                // outer try has only a finally, so that exception propagates after the cursor is
                // closed.
                final int pathColumn = cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                final int mimeColumn = cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
                final int titleColumn = cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
                final int videoColumn = cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media._ID);

                // The getCount() > 0 test stops at once on an empty result. moveToNext starts from
                // before the first row, so each row is visited once.
                while (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                    // An IllegalArgumentException while reading one row skips only that row; the
                    // loop goes on with the next.
                    try {
                        item = new VideoInfo();
                        item.videoPath = cursor.getString(pathColumn);
                        item.mimeType = cursor.getString(mimeColumn);
                        item.title = cursor.getString(titleColumn);
                        Log.d("db", "title = " + item.title);
                        int id = cursor.getInt(videoColumn);
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inDither = false;
                        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        // MICRO_KIND asks for the smallest stored thumbnail, and ARGB_8888 with
                        // dithering off keeps full colour depth.
                        item.thumb = MediaStore.Video.Thumbnails.getThumbnail(
                                getContentResolver(), id,
                                MediaStore.Video.Thumbnails.MICRO_KIND, opts);
                        videoList.add(item);

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                // setList copies the entries into the adapter's own list, so notifyDataSetChanged
                // must follow for the grid to redraw.
                vAdapter.setList(videoList);
                vAdapter.notifyDataSetChanged();

            }
        } finally {
            // The cursor is closed even when reading throws.
            if (cursor != null)
                cursor.close();
        }
    }

}
