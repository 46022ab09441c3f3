/*
 * Shows one downloaded content item as a card. For item types that can be applied, it also starts
 * the next step when the apply icon is tapped. The constructor inflates one of two layouts, finds
 * the child views and sets up marquee text. setDownloadedInfo must then bind an item: it fills in
 * name, size and date, and uses the hosting Activity's launch intent to decide whether the apply
 * icon shows and carries mApplyThemeClickListener. That listener reads the same launch intent:
 * after a preview it hands the selected id back to the caller and finishes, otherwise it starts
 * PickerActivity with per-type extras.
 */
package com.teltario.microfilm.contentmanager.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.mediapicker.PickerActivity;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.contentmanager.data.DownloadedInfo;
import com.teltario.microfilm.contentmanager.util.ContentUtils;
import com.teltario.microfilm.util.GeoInfo;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.youtube.ui.YouTubeVideoDetailActivity;

public class DownloadedCardViewObject extends CardView {

    /**
     * Kept as a Context but cast to Activity in the constructor, in setDownloadedInfo and in the
     * click listener, so the card must be built with an Activity; outside the listener's catch a
     * wrong type throws ClassCastException.
     */
    private Context mContext;

    /**
     * mApplyIcon is only looked up in setDownloadedInfo, so it stays null until an item of type
     * Theme, Music, Slideshow or VideoShow has been bound.
     */
    private ImageView mThumbnail, mInstagram, mDeleteIcon, mApplyIcon;
    private TextView mName, mAPPSize, mPublishDate;
    /**
     * Set only by setDownloadedInfo; the click listener reads this field at tap time, so rebinding
     * a reused card changes what a later tap applies.
     */
    private DownloadedInfo mDownloadedInfo;
    private View mThumbRippleArea;

    private View.OnClickListener mApplyThemeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View paramView) {
            Log.d("DownloadedObject", "click to apply theme");
            DownloadedInfo info = mDownloadedInfo;
            try {
                // A tap before any item is bound does nothing because of this check.
                if (info != null) {

                    // when opened from a preview, return the selected id to the caller;
                    // otherwise go on to the picker.

                    Activity mActivity = (Activity) mContext;
                    // Looked up before branching because either branch may pass the id on; -1 is
                    // treated below as no selection.
                    long selectThemeID = YouTubeVideoDetailActivity.getSelectedThemeID(mActivity, mDownloadedInfo.getType(), mDownloadedInfo.getId());

                    Intent intent = mActivity.getIntent();
                    // Any one of the three preview flags on the Activity's own launch intent
                    // returns the id instead of opening the picker; setDownloadedInfo hides the
                    // icon when the flags of the other types are set, so this branch runs for
                    // example for a Theme card opened from theme preview.
                    if (intent != null
                            && (intent.getBooleanExtra("extra_from_theme_preview", false)
                                    || intent.getBooleanExtra("extra_from_slideshow_preview", false)
                                    || intent.getBooleanExtra("extra_from_videoshow_preview", false))) {

                        // If the Activity is already finishing or destroyed the result is skipped,
                        // and only the analytics event below is sent.
                        if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                            Intent mIntent = new Intent();
                            mIntent.putExtra("selected_id_from_inspiration", selectThemeID);
                            // Unlike the picker path, the id is put here even when it is -1, so
                            // the caller then receives -1.
                            mActivity.setResult(Activity.RESULT_OK, mIntent);
                            mActivity.finish();
                        }

                    } else {
                        // Only the three applicable types get a limit, mode and target Activity
                        // name; any other type goes on with just the shared extras below.
                        Intent mIntent = new Intent();
                        if (mDownloadedInfo.getType().equals("Theme")) {
                            // Theme and Slideshow both read their photo limit from
                            // mPickPhotosNumber on the application object, which must be a
                            // MicroFilmImpl; they differ only in AllowMultiSelect and the mode
                            // value.
                            mIntent.putExtra("MaxLimit", ((MicroFilmImpl) mActivity.getApplication()).mPickPhotosNumber);
                            mIntent.putExtra("AllowMultiSelect", false);
                            mIntent.putExtra("MiniMovieMode", 1001);
                            mIntent.putExtra("ActivityName", "com.teltario.microfilm.preview.MicroMovieActivity");
                        } else if (mDownloadedInfo.getType().equals("Slideshow")) {
                            mIntent.putExtra("MaxLimit", ((MicroFilmImpl) mActivity.getApplication()).mPickPhotosNumber);
                            mIntent.putExtra("AllowMultiSelect", true);
                            mIntent.putExtra("MiniMovieMode", 1002);
                            mIntent.putExtra("ActivityName", "com.teltario.microfilm.preview.MicroMovieActivity");
                        } else if (mDownloadedInfo.getType().equals("VideoShow")) {
                            // VideoShow uses its own limit field, its own mode value, the extra
                            // Videoshow flag and a different target Activity name.
                            mIntent.putExtra("MaxLimit", ((MicroFilmImpl) mActivity.getApplication()).mPickerPhotosNumberVideoshow);
                            mIntent.putExtra("AllowMultiSelect", false);
                            mIntent.putExtra("MiniMovieMode", 1003);
                            mIntent.putExtra("Videoshow", true);
                            mIntent.putExtra("ActivityName", "com.teltario.microfilm.preview.VideoShowActivity");
                        }
                        mIntent.putExtra("AppName", getResources().getString(R.string.micromovie_title));
                        mIntent.putExtra("NextIntent", true);
                        mIntent.putExtra("InActivity", true);
                        mIntent.putExtra("ClassName", "com.teltario.microfilm");
                        mIntent.putExtra("fb-messenger-picking-flag", false);

                        // -1 means no preselected id, so the picker intent carries no such extra.
                        if (selectThemeID != -1) {
                            Log.d("DownloadedObject", "selectThemeID = " + selectThemeID);
                            mIntent.putExtra("selected_id_from_inspiration", selectThemeID);
                        }
                        mIntent.setClass(mActivity.getApplicationContext(), PickerActivity.class);
                        mActivity.startActivity(mIntent);
                    }
                    // Sent after either branch, even when the preview branch skipped finishing the
                    // Activity.
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "TreasureStore apply theme",
                            mDownloadedInfo.getType() + "-" + mDownloadedInfo.getDefaultName(), null);
                }
            } catch (Exception ex) {
                // Any exception in the handler, such as a failed cast of the context or
                // application, is printed and swallowed, so the tap then has no visible effect.
                ex.printStackTrace();
            }
        }
    };

    public DownloadedCardViewObject(Context context) {
        super(context);

        mContext = context;

        // A result of exactly 3 picks the regular layout and any other result the multi-window
        // one; both layouts need the same view ids, because the lookups below use the views
        // without null checks.
        if (MultiWindowUtils.calculateMultiWindowRatio((Activity) context) == 3) {
            inflate(mContext, R.layout.asus_cmcloud_downloaded_cardview, this);
        } else
            inflate(mContext, R.layout.asus_cmcloud_downloaded_cardview_multi_window, this);

        mThumbnail = (ImageView) findViewById(R.id.downloaded_cardview_thumb);
        mName = (TextView) findViewById(R.id.downloaded_cardview_name);

        // publish date & app size
        mAPPSize = (TextView) findViewById(R.id.downloaded_cardview_app_size);
        mPublishDate = (TextView) findViewById(R.id.downloaded_cardview_publish_date);
        mDeleteIcon = (ImageView) findViewById(R.id.downloaded_cardview_delete_icon);

        // marquee for long text
        mName.setSelected(true);
        // The setSelected(true) call above is what lets the marquee run without focus; a repeat
        // limit of 1 scrolls a long text once.
        mName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mName.setMarqueeRepeatLimit(1);
        mAPPSize.setSelected(true);
        mAPPSize.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mAPPSize.setMarqueeRepeatLimit(1);
        mPublishDate.setSelected(true);
        mPublishDate.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mPublishDate.setMarqueeRepeatLimit(1);

        mInstagram = (ImageView) findViewById(R.id.downloaded_cardview_icon_instagram);
        // Hidden until setDownloadedInfo reads the item's flag.
        showInstagram(false);

        mThumbRippleArea = (View) findViewById(R.id.downloaded_cardview_ripple_area);
        // Ripple drawables exist from Lollipop; older releases keep the layout's own background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mThumbRippleArea.setBackground(getResources().getDrawable(R.drawable.default_mask_ripple_white));
        }
    }

    /**
     * info, its type and its size must be non-null, because they are used without checks. Each
     * call on a reused card resets the badge, the apply icon and the delete icon from the item and
     * the launch intent.
     */
    public void setDownloadedInfo(DownloadedInfo info) {
        mDownloadedInfo = info;

        if (mDownloadedInfo.getInstagram()) {
            showInstagram(true);
        } else {
            showInstagram(false);
        }

        // apply icon to Picker in preview mode from slide show、video show、theme
        Intent mIntent = ((Activity) mContext).getIntent();
        boolean mFromThemePreview = false;
        boolean mFromSlideshowPreview = false;
        boolean mFromMusicSelecotr = false;
        boolean mFromVideoshowPreview = false;

        // Each flag stays false when the launch intent lacks that extra.
        if (mIntent != null) {
            mFromThemePreview = mIntent.getBooleanExtra("extra_from_theme_preview", false);
            mFromSlideshowPreview = mIntent.getBooleanExtra("extra_from_slideshow_preview", false);
            mFromMusicSelecotr = mIntent.getBooleanExtra("extra_from_music_selecot", false);
            mFromVideoshowPreview = mIntent.getBooleanExtra("extra_from_videoshow_preview", false);
        }

        // Each applicable type hides its icon when the Activity came from a preview or selector of
        // another kind, and shows it otherwise; e.g. a Slideshow card with
        // extra_from_theme_preview set gets no apply icon. A type that matches none of the four
        // leaves the icon as the layout or an earlier binding left it.
        if (mDownloadedInfo.getType().equals("Theme")) {

            if (mFromSlideshowPreview || mFromMusicSelecotr || mFromVideoshowPreview) {
                mApplyIcon = (ImageView) findViewById(R.id.downloaded_cardview_apply_icon);

                mApplyIcon.setClickable(false);
                mApplyIcon.setVisibility(View.GONE);
            } else {
                mApplyIcon = (ImageView) findViewById(R.id.downloaded_cardview_apply_icon);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mApplyIcon.setBackground(getResources().getDrawable(R.drawable.asus_ic_cmloud_download_ripple_selector));
                }

                mApplyIcon.setClickable(true);
                // One shared listener serves all three types; it branches on the item's type only
                // when tapped.
                mApplyIcon.setOnClickListener(mApplyThemeClickListener);
                mApplyIcon.setVisibility(View.VISIBLE);
            }

        } else if (mDownloadedInfo.getType().equals("Music")) {
            // Music items never get an apply action.
            mApplyIcon = (ImageView) findViewById(R.id.downloaded_cardview_apply_icon);

            mApplyIcon.setClickable(false);
            mApplyIcon.setVisibility(View.GONE);
        } else if (mDownloadedInfo.getType().equals("Slideshow")) {

            if (mFromThemePreview || mFromMusicSelecotr || mFromVideoshowPreview) {
                mApplyIcon = (ImageView) findViewById(R.id.downloaded_cardview_apply_icon);

                mApplyIcon.setClickable(false);
                mApplyIcon.setVisibility(View.GONE);
            } else {
                mApplyIcon = (ImageView) findViewById(R.id.downloaded_cardview_apply_icon);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mApplyIcon.setBackground(getResources().getDrawable(R.drawable.asus_ic_cmloud_download_ripple_selector));
                }

                mApplyIcon.setClickable(true);
                mApplyIcon.setOnClickListener(mApplyThemeClickListener);
                mApplyIcon.setVisibility(View.VISIBLE);
            }

        } else if (mDownloadedInfo.getType().equals("VideoShow")) {

            if (mFromThemePreview || mFromSlideshowPreview || mFromMusicSelecotr) {
                mApplyIcon = (ImageView) findViewById(R.id.downloaded_cardview_apply_icon);

                mApplyIcon.setClickable(false);
                mApplyIcon.setVisibility(View.GONE);
            } else {
                mApplyIcon = (ImageView) findViewById(R.id.downloaded_cardview_apply_icon);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mApplyIcon.setBackground(getResources().getDrawable(R.drawable.asus_ic_cmloud_download_ripple_selector));
                }

                mApplyIcon.setClickable(true);
                mApplyIcon.setOnClickListener(mApplyThemeClickListener);
                mApplyIcon.setVisibility(View.VISIBLE);
            }

        }

        mName.setText(mDownloadedInfo.getName());

        // add for publish date and App size
        setAPPSize();

        Log.d("DownloadedObject", "ContentInfo: " + info.toString());
        // The label and the date are joined by one space, and the date string is shown as the item
        // returns it.
        mPublishDate.setText(getResources().getString(R.string.publish_date) + " " + info.getPublishDate());

        // always show the delete icon
        mDeleteIcon.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDeleteIcon.setBackground(getResources().getDrawable(R.drawable.asus_ic_cmloud_download_ripple_selector));
        }

        // When GeoInfo.isCNSku() or isCTA() holds and the ContentUtils connection flag is false,
        // the thumbnail area stops taking taps; this method never makes it clickable again.
        if (((GeoInfo.isCNSku() || GeoInfo.isCTA()) && !ContentUtils.canConnectToVimeo)) {
            mThumbRippleArea.setClickable(false);
        }
    }

    /**
     * The size is read as kilobytes and converted only when it is above 1024: "2560" becomes 2.5
     * with the MB unit, while "1024" stays 1024.0 with the KB unit.
     */
    private void setAPPSize() {
        double mSize = Double.parseDouble(mDownloadedInfo.getSize());
        String unit;

        if (mSize > 1024) {
            mSize = mSize / 1024;
            unit = getResources().getString(R.string.app_size_unit_mb);
        } else {
            unit = getResources().getString(R.string.app_size_unit_kb);
        }

        // truncate to two decimals
        int tempSize = (int) (mSize * 100);
        // The divisor 100.0 keeps the fraction, and the int cast above truncates instead of
        // rounding, so 1.999 becomes 199 and then 1.99; String.valueOf prints a whole value as
        // 3.0.
        mSize = tempSize / 100.0;
        mAPPSize.setText(getResources().getString(R.string.app_size) + " " + String.valueOf(mSize) + " " + unit);
    }

    public DownloadedInfo getDownloadedInfo() {
        return mDownloadedInfo;
    }

    public void setThumbnailImageView(Bitmap bitmap) {
        mThumbnail.setImageBitmap(bitmap);
    }

    public ImageView getThumbnailImageView() {
        return mThumbnail;
    }

    /**
     * No listener is set on the delete icon or the thumbnail area in this class; the owner
     * attaches its own through these getters.
     */
    public ImageView getDeleteImageView() {
        return mDeleteIcon;
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space, so the other views on the card do not
     * shift from item to item.
     */
    private void showInstagram(boolean show) {
        if (show) {
            mInstagram.setVisibility(ImageView.VISIBLE);
        } else {
            mInstagram.setVisibility(ImageView.INVISIBLE);
        }
    }

    public View getThumbnailArea() {
        return mThumbRippleArea;
    }
}
