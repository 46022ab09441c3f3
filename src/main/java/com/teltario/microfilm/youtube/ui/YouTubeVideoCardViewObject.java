/*
 * Fills a card with one video's channel title, publish date and view count, and opens a detail
 * activity for that video when the card is tapped while the device is online. setYouTubeVideoData
 * must run before a tap does anything, because it installs the click listener on the inner layout.
 * The thumbnail is set separately through setThumbnailImageView or through the ImageView that
 * getThumbnailImageView returns.
 */
package com.teltario.microfilm.youtube.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.contentmanager.util.ContentManagerUtils;
import com.teltario.microfilm.youtube.data.YouTubeVideoData;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class YouTubeVideoCardViewObject extends CardView {
    private Context mContext;
    private Fragment mFragment;

    private LinearLayout mCardViewLayout;
    private ImageView mThumbnail;
    private TextView mTitle;
    private TextView mTimeAndViewCount;

    private YouTubeVideoData mVideoData;

    /**
     * Inflates the card layout into this view itself, so the findViewById lookups below search the
     * card's own children. The fragment is kept so that the detail activity's result is delivered
     * back to it.
     */
    public YouTubeVideoCardViewObject(Fragment fragment) {
        super(fragment.getContext());

        mFragment = fragment;
        mContext = fragment.getContext();

        inflate(mContext, R.layout.youtube_video_cardview, this);

        mCardViewLayout = (LinearLayout) findViewById(R.id.cardview_layout);

        mThumbnail = (ImageView) findViewById(R.id.cardview_thumbnail);

        mTitle = (TextView) findViewById(R.id.video_title);
        mTitle.setSelected(true);

        mTimeAndViewCount = (TextView) findViewById(R.id.video_time_and_view_count);
        mTimeAndViewCount.setSelected(true);

        setCardElevation(mContext.getResources().getDimensionPixelSize(R.dimen.youtube_video_list_cardview_elevation));
    }

    /**
     * Builds the second line as "<medium date> - <plural view text>". Every parse or format
     * failure is caught, and the line keeps whatever was built before the failure: an unreadable
     * publish time leaves it empty, while a bad view count after a good date leaves only the date
     * and the dash.
     */
    public void setYouTubeVideoData(YouTubeVideoData info) {
        mVideoData = info;

        mTitle.setText(mVideoData.getChannelTitle());

        String timeAndViewCount = "";
        // The pattern's trailing Z is quoted text, not a zone, so the timestamp is read as UTC
        // only because the time zone is set explicitly on the next call.
        SimpleDateFormat month_date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        month_date.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = month_date.parse(mVideoData.getPublishedAt());
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            timeAndViewCount = dateFormat.format(date) + " - ";

            int integerViewCount = (new BigInteger(mVideoData.getViewCount())).intValue();
            if (integerViewCount == 0) {
                integerViewCount = 1;   // treat zero views as one when picking the plural form
            }

            // A US-locale formatter with a comma grouping separator groups the count the same way
            // whatever the device locale is; for example "1234567" becomes "1,234,567".
            DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
            DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
            symbols.setGroupingSeparator(',');
            formatter.setDecimalFormatSymbols(symbols);

            long viewNumber = Long.parseLong(mVideoData.getViewCount());
            String viewCount = formatter.format(viewNumber);
            // integerViewCount only chooses the plural form, while viewCount supplies the digits
            // shown. So zero views selects the form for one but still prints 0.
            timeAndViewCount += mContext.getResources().getQuantityString(R.plurals.youtube_video_list_cardview_time_and_view_count, integerViewCount, viewCount);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        mTimeAndViewCount.setText(timeAndViewCount);

        // The listener captures the info argument, so each call replaces the tap target with the
        // latest data.
        mCardViewLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                starYouTubeVideoDetailActivity(info);
            }
        });
    }

    /**
     * Offline, only a short toast appears. Online, the detail activity starts from the fragment
     * with the video data as an extra and request code 5, and a choose-video event with the video
     * id goes to the tracker. Any exception is printed and dropped.
     */
    private void starYouTubeVideoDetailActivity(YouTubeVideoData info) {
        try {
            if (!ContentManagerUtils.isConnected(mContext)) {
                Log.d("YouTubeVideoCardView", "no network connection");

                Toast.makeText(mContext, R.string.youtube_video_unavailable_offline, Toast.LENGTH_SHORT).show();
            }
            else {
                Intent intent = new Intent();
                intent.setClass(getContext(), YouTubeVideoDetailActivity.class);
                intent.putExtra("intent_extra_video_data", info);
                mFragment.startActivityForResult(intent, 5);

                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                        "Inspiration",
                        "Choose video",
                        "VideoId: " + info.getId(),
                        null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public YouTubeVideoData getYouTubeVideoData() {
        return mVideoData;
    }

    /**
     * Both branches pass bm through, so a null bitmap clears the thumbnail.
     */
    public void setThumbnailImageView(Bitmap bm) {
        if (bm == null) {
            mThumbnail.setImageBitmap(null);
        }
        else {
            mThumbnail.setImageBitmap(bm);
        }
    }

    public ImageView getThumbnailImageView() {
        return mThumbnail;
    }
}
