package com.teltario.microfilm.mydraft;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.microfilm.R;

import java.text.DateFormat;

/**
 * Card in the My Draft list showing one saved draft: thumbnail, name, date and category. A tap
 * opens the draft in the theme/slideshow editor.
 */
public class DraftCardViewObject extends CardView {

    private static final String TAG = "DraftCardViewObject";
    private static final String MICRO_MOVIE_ACTIVITY = "com.teltario.microfilm.preview.MicroMovieActivity";

    private ImageView mThumbnail;
    private TextView mTitleText;
    private TextView mDateAndCategoryText;
    private DraftInfo mDraftInfo;

    public DraftCardViewObject(Context context) {
        super(context);
        inflate(context, R.layout.asus_mydraft_cardview, this);
        mThumbnail = (ImageView) findViewById(R.id.mydraft_cardview_thumbnail);
        mTitleText = (TextView) findViewById(R.id.mydraft_text_title);
        mDateAndCategoryText = (TextView) findViewById(R.id.mydraft_date_category_text);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDraftInfo != null) {
                    startMicroMovieActivity();
                }
            }
        });
    }

    /**
     * Binds a draft to this card; the thumbnail is set apart, once it is decoded.
     */
    public void setDraftInfo(DraftInfo info) {
        mDraftInfo = info;
        String category = null;
        switch (info.getCategory()) {
            case 1:
            case 1001:
                category = getResources().getString(R.string.themes);
                break;
            case 13:
            case 1002:
                category = getResources().getString(R.string.slideshow);
                break;
            default:
                break;
        }
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(info.getDate());
        mDateAndCategoryText.setText(category == null ? date : date + " " + category);
        mTitleText.setText(info.getName());
    }

    public DraftInfo getDraftInfo() {
        return mDraftInfo;
    }

    public void setThumbnailImageView(Bitmap thumbnail) {
        mThumbnail.setImageBitmap(thumbnail);
    }

    /**
     * Themes (1, instant 1001) open in mode 1001 and slideshows (13, instant 1002) in mode 1002,
     * with the draft's id; instant drafts are marked as such.
     */
    private void startMicroMovieActivity() {
        int mode;
        switch (mDraftInfo.getCategory()) {
            case 1:
            case 1001:
                mode = 1001;
                break;
            case 13:
            case 1002:
                mode = 1002;
                break;
            default:
                return;
        }
        Intent intent = new Intent();
        intent.setClassName(getContext().getPackageName(), MICRO_MOVIE_ACTIVITY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("FromProject", true);
        intent.putExtra("MiniMovieMode", mode);
        intent.putExtra("DraftID", mDraftInfo.getDraftId());
        intent.putExtra("IsInstant", mDraftInfo.getCategory() == 1001 || mDraftInfo.getCategory() == 1002);
        getContext().startActivity(intent);
    }
}
