/*
 * A square grid cell for picking a media item, which is either a local file path string or a drive
 * video object. Tapping it asks a listener whether the change is allowed, then toggles a single
 * selection or raises a selection count in multi-select mode. In video mode the click first
 * rejects clips that are too short or not mp4, and each cell shows its clip length, darkening
 * ineligible clips. Local lengths come from an in-memory cache or from a task on a shared
 * single-thread pool. That task reads and writes a JSON file keyed by Tool.encrypt of the path and
 * posts its result to the UI thread. mPendingVideoPath lets a reused cell drop results meant for
 * an earlier path.
 */
package com.teltario.mediapicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.mediapicker.drive.DriveVideo;
import com.teltario.mediapicker.imageutil.VideoLengthCache;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SelectedButton extends RelativeLayout {
    /**
     * Selection state; the multi-select path sets it through setSelectedWithNotCallBack.
     */
    private boolean selected = false;
    private SelectedButtonListener listener = null;
    private ImageView checkImageView;
    private ImageButton showButton;
    private SelectCountTextView countTextView;
    private Object data = null;
    /**
     * Only stored and returned for the caller; nothing in this class reads it.
     */
    private Integer index = -1;
    // for multi select purpose
    private int selectTimes = 0;
    private TextView videoLengthTextView;

    /**
     * One Toast is reused so repeated taps replace its text instead of queuing new toasts.
     */
    private Toast toast;
    /**
     * Compared with mVideoLength. The FaceBook setter fills that value with seconds times 1000, so
     * clips at or under 3000 (3 s in that case) are rejected.
     */
    private int videoLengthThreshold = 3000;
    /**
     * String form of the clip length; while it is null a tap on a local video is rejected.
     */
    private String mVideoLength = null;
    /**
     * Path whose length lookup this cell currently waits for, or null.
     */
    private String mPendingVideoPath = null;
    private File mJsonFile;
    private VideoLengthCache mVideoLengthCache;

    /**
     * Static, so every cell shares one worker and length lookups run one at a time in submit
     * order.
     */
    private static ExecutorService sFixThreadPool = Executors.newFixedThreadPool(1);
    private ImageButton gifHint;
    /**
     * Cast to Activity in init and in the loader, so cells must be built with an Activity context.
     */
    private Context context;

    public SelectedButton(Context c) {
        super(c);
        context   = c;
        // The toast is created before init, which the click handler relies on.
        toast = Toast.makeText(getContext().getApplicationContext(), "", Toast.LENGTH_SHORT);
        init();
    }

    public SelectedButton(Context c, AttributeSet attrs) {
        super(c, attrs);
        context   = c;
        toast = Toast.makeText(getContext().getApplicationContext(), "", Toast.LENGTH_SHORT);
        init();
    }

    public SelectedButton(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        context = c;
        toast = Toast.makeText(getContext().getApplicationContext(), "", Toast.LENGTH_SHORT);
        init();
    }

    private void init() {
            // A ratio of 6 selects the alternate layout and any other value selects the default
            // one.
            int ratio = Tool.calculateMultiWindowRatio((Activity)getContext());
            switch (ratio) {
                case 6:
                    inflate(getContext(), R.layout.view_selected_button_multi_window_1_2, this);
                    break;
                default:
                    inflate(getContext(), R.layout.view_selected_button, this);
                    break;
            }
        mJsonFile = new File(context.getFilesDir(), "videoInfo.json");

        setOnClickListener(onClickListener);

        checkImageView = (ImageView) findViewById(R.id.selected_button_checkimage);
        showButton = (ImageButton) findViewById(R.id.selected_button_show);
        showButton.setOnClickListener(showButtonClickListener);

        gifHint = (ImageButton) findViewById(R.id.gif_hint);

        // Outside video mode videoLengthTextView stays null, which makes
        // setVideoLengthAndShadowIfNeed do nothing.
        if (Tool.getIsVideoshow()) {
            videoLengthTextView = (TextView) findViewById(R.id.video_length);
            showButton.setVisibility(View.GONE);
        }

        countTextView = (SelectCountTextView) findViewById(R.id.image_count);
        // Only one indicator is used: the check image in single-select mode, the count in
        // multi-select mode.
        if (!Tool.getAllowMultiSelect()) {
            countTextView.setVisibility(View.INVISIBLE);
        } else {
            checkImageView.setVisibility(View.INVISIBLE);
        }
        mVideoLengthCache = new VideoLengthCache();
    }

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (Tool.getIsVideoshow()) {
                // A local path is rejected when its length is unknown, at or below the threshold,
                // or not ending in "mp4" in any case. Example: "2500" parses to 2500, which is at
                // most 3000, so the too-short toast shows.
                if (data instanceof String) {
                    if (mVideoLength == null) {
                        toast.setText(getResources().getString(R.string.video_length_too_short));
                        toast.show();
                        return;
                    }
                    if (Integer.parseInt(mVideoLength) <= videoLengthThreshold) {
                        toast.setText(getResources().getString(R.string.video_length_too_short));
                        toast.show();
                        return;
                    }

                    if (!((String) data).toLowerCase().endsWith("mp4")) {
                        toast.setText(getResources().getString(R.string.video_only_support_mp4));
                        toast.show();
                        return;
                    }
                } else if (data.toString().startsWith("DriveImage")) {
                    if (Tool.getIsVideoshow()
                            && ((DriveVideo)data).getDuration() <= videoLengthThreshold) {
                        toast.setText(getResources().getString(R.string.video_length_too_short));
                        toast.show();
                        return;
                    }
                    if (!((DriveVideo)data).getMimeType().equals("video/mp4")) {
                        toast.setText(getResources().getString(R.string.video_only_support_mp4));
                        toast.show();
                        return;
                    }
                }
            }
            boolean canChange = true;
            // for multi select purpose
            if (!Tool.getAllowMultiSelect()) {
                // With no data or no listener canChange stays true, so the toggle happens
                // unchecked.
                if (data != null && listener != null) {
                    canChange = listener.onSelectedButtonStateChange(!selected, data);
                }
                if (canChange) {
                    if (selected) {
                        // from selected to not select
                        selected = false;
                        setBackgroundColor(Color.parseColor("#00000000"));
                        checkImageView.setVisibility(View.INVISIBLE);
                    } else {
                        // select to selected
                        selected = true;
                        setBackgroundColor(Color.parseColor("#77000000"));
                        checkImageView.setVisibility(View.VISIBLE);
                    }
                }
            // for multi select purpose
            } else {
                // In multi-select the listener is always asked with true, and each accepted tap
                // raises the count by one, e.g. from 2 to 3.
                if (data != null && listener != null) {
                    canChange = listener.onSelectedButtonStateChange(true, data);
                }
                if (canChange) {
                    setSelectedWithNotCallBack(selectTimes + 1);
                }
            }
        }
    };

    private OnClickListener showButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(listener != null)
                listener.showDetailButtonDidClicked(data);
        }
    };

    /**
     * A later change of selection state overwrites this background.
     */
    private void setImageShadow() {
        setBackgroundColor(Color.parseColor("#bb000000"));
    }

    public void setVideoLengthAndShadowIfNeed(String filePath) {
        // Recorded before any check, so a load still pending for an earlier path is dropped when
        // it lands, even if this call does nothing more.
        mPendingVideoPath = filePath;
        File file = new File(filePath);
        if (videoLengthTextView != null && file.exists()) {
            mVideoLength = mVideoLengthCache.get(filePath);
            // On a cache miss the text stays as it was until the loader posts back.
            if (mVideoLength == null) {
                sFixThreadPool.execute(new LoadVideoLengthRunnable(filePath, mJsonFile));
            } else {
                videoLengthTextView.setVisibility(View.VISIBLE);
                videoLengthTextView.setText(Tool.getDateTime(Long.parseLong(mVideoLength), "mm:ss"));

                if (Integer.parseInt(mVideoLength) <= videoLengthThreshold
                        || !filePath.toLowerCase().endsWith("mp4")) {
                    setImageShadow();
                }
            }
        }
    }

    /**
     * The input is seconds as text, converted to a whole number of milliseconds: "12.5" becomes
     * 12500. Clearing the pending path makes any local load in flight be ignored, and this path
     * applies no shadow.
     */
    public void setVideoLengthAndShadowIfNeedFromFaceBook(String videoLength) {
        mPendingVideoPath = null;
        videoLengthTextView = (TextView) findViewById(R.id.video_length);
        if (videoLengthTextView != null) {
            mVideoLength = String.valueOf(Double.valueOf(Double.parseDouble(videoLength) * 1000).longValue());
            videoLengthTextView.setText(Tool.getDateTime(Long.parseLong(mVideoLength), "mm:ss"));
        }
    }

    /**
     * The length is used as given. The shadow check casts data to DriveVideo, so setImageData must
     * have received one first.
     */
    public void setVideoLengthAndShadowIfNeedFromGoogleDrive(long videoLength) {
        mPendingVideoPath = null;
        videoLengthTextView = (TextView) findViewById(R.id.video_length);
        if (videoLengthTextView != null) {
            mVideoLength = String.valueOf(videoLength);
            videoLengthTextView.setText(Tool.getDateTime(videoLength, "mm:ss"));
        }
        if (Integer.parseInt(mVideoLength) <= videoLengthThreshold
                || !((DriveVideo)data).getMimeType().equals("video/mp4")) {
            setImageShadow();
        }
    }

    /**
     * Runs on the pool thread and touches views only through runOnUiThread.
     */
    private class LoadVideoLengthRunnable implements Runnable {

        private String mFilePath;
        private File mJsonFile;

        public LoadVideoLengthRunnable(String filePath, File jsonFile) {
            mFilePath = filePath;
            mJsonFile = jsonFile;
        }

        @Override
        public void run() {
            String md5String = Tool.encrypt(mFilePath);
            // The JSON file is the persistent cache; only on a miss is the length read from the
            // video and written back.
            String videoLength = Tool.parseDataFormJson(mJsonFile, md5String);
            if (videoLength == null) {
                videoLength = Tool.getVideoLength(mFilePath);
                Tool.writeToJson(mJsonFile, md5String, videoLength);
            }
            // A length that cannot be found becomes "0", so the cell shows 00:00 and is shadowed
            // because 0 is at or below the threshold.
            if (videoLength == null) {
                videoLength = String.valueOf(0);
            }
            mVideoLengthCache.put(mFilePath, videoLength);
            final String loadedLength = videoLength;

            // A non-numeric length is displayed as 0, and the parse on the UI thread then falls
            // into its catch and shadows the cell.
            long duration = 0;
            try {
                duration = Long.parseLong(loadedLength);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            final long videoDuration = duration;

            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the cell now shows another path, or another setter cleared the pending
                    // path, the result is dropped; the cache still keeps it.
                    if (!mFilePath.equals(mPendingVideoPath)) {
                        return;
                    }
                    mVideoLength = loadedLength;
                    videoLengthTextView.setVisibility(View.VISIBLE);
                    videoLengthTextView.setText(Tool.getDateTime(videoDuration, "mm:ss"));

                    try {
                        if (Long.parseLong(mVideoLength) <= videoLengthThreshold
                                || !mFilePath.toLowerCase().endsWith("mp4")) {
                            setImageShadow();
                        }
                    } catch (NumberFormatException e) {
                        Log.w("SelectedButton", "Long.parseLong(mVideoLength) NumberFormatException, " +
                                "mVideoLength = " + mVideoLength, e);
                        setImageShadow();
                    }
                }
            });
        }
    }

    public void setSelectedButtonListener(SelectedButtonListener _listener) {
        listener = _listener;
    }

    public void setImageData(Object _data) {

        data = _data;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) checkImageView.getLayoutParams();
        // The check image is offset by half the grid item size from the top-left.
        int margins = Tool.getGridItemSize() / 2;
        params.setMargins(margins, margins, 0, 0);
        checkImageView.setLayoutParams(params);

        // Only path strings change the gif hint; other data leaves its visibility as it was.
        if (data instanceof String) {
            if (((String) data).endsWith("gif")) {
                gifHint.setVisibility(View.VISIBLE);
            } else {
                gifHint.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setIndex(Integer _index) {
        index = _index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Sets the state without asking the listener. A count above 0 selects and shows the count, and
     * 0 or less clears it. The final block then hides whichever indicator the current mode does
     * not use, so in multi-select the check image is always hidden.
     */
    public void setSelectedWithNotCallBack(int select_count) {
        // for multi select purpose
        selectTimes = select_count;
            if (select_count > 0) {
                // select to selected
                selected = true;
                setBackgroundColor(Color.parseColor("#77000000"));
                checkImageView.setVisibility(View.VISIBLE);
                // for multi select purpose
                countTextView.setText(String.valueOf(select_count));
                countTextView.setVisibility(View.VISIBLE);
            } else {
                // from selected to not select
                selected = false;
                setBackgroundColor(Color.parseColor("#00000000"));
                checkImageView.setVisibility(View.INVISIBLE);
                // for multi select purpose
                countTextView.setText(String.valueOf(0));
                countTextView.setVisibility(View.INVISIBLE);
            }
        if (!Tool.getAllowMultiSelect()) {
            countTextView.setVisibility(View.INVISIBLE);
        } else {
            checkImageView.setVisibility(View.INVISIBLE);
        }
    }


    public interface SelectedButtonListener {
        /**
         * return true if this move is valid.
         */
        boolean onSelectedButtonStateChange(boolean b, Object data);
        void showDetailButtonDidClicked(Object data);
    }

    /**
     * Ignores the parent's specs and makes the cell a square of Tool.getColumnWidth on each side.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = Tool.getColumnWidth();
        setMeasuredDimension(width, width);
    }
}
