/*
 * Builds a card that shows one recommend item and turns taps on it into actions. The constructor
 * inflates the layout and wires the more icon to a popup menu. setRecommendInfo must be called
 * next: it fills the date and title and attaches the card and edit-icon click handlers, and those
 * handlers read the stored item. Both handlers ask for confirmation when the application's
 * MicroFilmID is above zero, then start MicroMovieActivity with extras chosen by the item's
 * category. The menu's remove entry confirms through a dialog and asks the owning ThreeFragment to
 * remove the item by id.
 */
package com.teltario.microfilm.tab.recommend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.tab.ThreeFragment;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Card view that shows and controls the data of one recommend item.
 */
public class RecommendCardViewObject extends CardView {
    private static final String TAG = "RecommendCardViewObject";
    private ImageView mThumbnail;
    private TextView mContextTitle;
    private TextView mContextDate;
    private ImageView mEditIcon;
    private ImageView mMoreIcon;
    private RelativeLayout mCardViewLayout;
    private RecommendInfo mRecommendInfo;
    private ThreeFragment mFragment;
    private Activity mActivity;
    private Context mContext;
    /**
     * Shared by every card and holds the most recently opened menu. It is set in doPop, cleared by
     * that menu's dismiss listener, and cleared again when the activity finishes or is recreated.
     */
    private static PopupMenu popupMenu = null;

    public RecommendCardViewObject(Context context, ThreeFragment fragement) {
        super(context);
        mFragment = fragement;
        // The context must be an Activity, because the click handlers need its Application and use
        // it to start activities; any other Context throws ClassCastException here.
        mActivity = (Activity) context;
        mContext = context;
        inflate(mContext, R.layout.asus_recommend_cardview, this);
        mCardViewLayout = (RelativeLayout) findViewById(R.id.myrecommend_cardview_layout);
        mThumbnail = (ImageView) findViewById(R.id.cardview_thumb);
        mContextTitle = (TextView) findViewById(R.id.context_title);
        mContextTitle.setSelected(true);
        mContextDate = (TextView) findViewById(R.id.context_date);
        mContextDate.setSelected(true);
        mEditIcon = (ImageView) findViewById(R.id.recommend_edit_icon);
        mMoreIcon = (ImageView) findViewById(R.id.recommend_more_icon);
        mMoreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPop();
            }
        });
        // Ripple backgrounds are applied only on API 21 and up; older devices keep whatever
        // background the layout gives the icons.
        if (Build.VERSION.SDK_INT >= 21) {
            mEditIcon.setBackground(getResources().getDrawable(R.drawable.cardview_icon_circle_ripple));
            mMoreIcon.setBackground(getResources().getDrawable(R.drawable.cardview_icon_circle_ripple));
        }
        mContextTitle.setSelected(true);
        mContextDate.setSelected(true);
        setCardElevation(getResources().getDimensionPixelSize(R.dimen.myrecommend_cardview_bottom_elevation));
        // Constructing any new card dismisses a menu still open from another card, so a stale menu
        // does not stay on screen when cards are rebuilt.
        if (null != popupMenu)
            popupMenu.dismiss();
    }

    /**
     * Each call creates a fresh menu anchored on the more icon and stores it in the shared static
     * field, replacing the reference to any earlier menu without dismissing it.
     */
    public void doPop() {
        popupMenu = new PopupMenu(mContext, mMoreIcon);
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // The identity check is needed because a newer menu may already sit in the static
                // field; without it, dismissing an older menu would null out the reference to the
                // one currently shown.
                if (popupMenu == menu)
                    popupMenu = null;
            }
        });
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.recommend_remove_item:
                        Log.d(TAG, "remove");
                        startRemoveCardView();
                        return true;
                }
                // Any item other than remove is reported as unhandled.
                return false;
            }
        });
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.recommend_menu, popupMenu.getMenu());

        popupMenu.show();
    }

    /**
     * Uses the fragment's context rather than the card's. The positive button removes the item by
     * its id, and the negative button just closes the dialog. This needs setRecommendInfo to have
     * run first, because both the confirm path and the fallback path read mRecommendInfo.
     */
    private void startRemoveCardView() {
        try {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mFragment.getContext(), R.style.MicroFilmDialog);
            // The TextView is only a holder for the text; the dialog gets its text as a plain
            // message, so the padding set below never reaches the screen.
            android.widget.TextView tv = new android.widget.TextView(mFragment.getContext());
            tv.setText(mFragment.getContext().getResources().getString(R.string.delete_this_item));
            tv.setPadding(30, 30, 30, 30);
            builder.setMessage(tv.getText())
                    .setTitle(mFragment.getContext().getResources().getString(R.string.delete_mywork));
            builder.setCancelable(true);

            builder.setPositiveButton(mFragment.getContext().getResources().getString(R.string.delete_mywork)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mFragment.removeData(mRecommendInfo.getRecommendId());
                        }
                    });
            builder.setNegativeButton(mFragment.getContext().getResources().getString(R.string.cancel)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            builder.create().show();
        }catch(RuntimeException x){
            // The dialog could not be shown, so remove the item directly
            Log.e(TAG, "RuntimeException!!");
            x.printStackTrace();
            mFragment.removeData(mRecommendInfo.getRecommendId());
        }
    }

    /**
     * Stores the item, renders the date and title, and attaches both click handlers. The handlers
     * capture info itself, so a later call with another item replaces the handlers as well as the
     * text.
     */
    public void setRecommendInfo(final RecommendInfo info) {
        mRecommendInfo = info;
        // Formats the epoch-millisecond date in the device's default locale at medium length.
        DateFormat mSourceDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

        mContextDate.setText(mSourceDateFormat.format(mRecommendInfo.getDate()));
        // The default title stays for categories 1 and 13, for any category not listed, and for
        // 1001 or 1002 when the day type is null or neither "Daily" nor "Weekly".
        mContextTitle.setText(getResources().getString(R.string.themes));

        switch (mRecommendInfo.getCategory()) {
            case 1:
            case 13:
                break;
            case 1001:
            case 1002:
                if (mRecommendInfo.getDayType() != null) {
                    switch (mRecommendInfo.getDayType()) {
                        case "Daily":
                            try {
                                Calendar c = Calendar.getInstance();
                                c.setTimeInMillis(mRecommendInfo.getDate());
                                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday,
                                // so subtracting 1 gives 0 to 6. For example, a Wednesday date
                                // yields 4 - 1 = 3, which selects wednesday_title.
                                int dayofweek = c.get(Calendar.DAY_OF_WEEK) - 1;
                                switch (dayofweek) {
                                    case 0:
                                        mContextTitle.setText(mContext.getResources().getString(R.string.sunday_title));
                                        break;
                                    case 1:
                                        mContextTitle.setText(mContext.getResources().getString(R.string.monday_title));
                                        break;
                                    case 2:
                                        mContextTitle.setText(mContext.getResources().getString(R.string.tuesday_title));
                                        break;
                                    case 3:
                                        mContextTitle.setText(mContext.getResources().getString(R.string.wednesday_title));
                                        break;
                                    case 4:
                                        mContextTitle.setText(mContext.getResources().getString(R.string.thursday_title));
                                        break;
                                    case 5:
                                        mContextTitle.setText(mContext.getResources().getString(R.string.friday_title));
                                        break;
                                    case 6:
                                        mContextTitle.setText(mContext.getResources().getString(R.string.saturday_title));
                                        break;
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // If the date cannot be resolved, the fallback title is
                                // instant_title formatted with the micromovie title.
                                mContextTitle.setText(getResources().getString(R.string.instant_title, getResources().getString(R.string.micromovie_title)));
                            }
                            break;
                        case "Weekly":
                            try {
                                // Looks up the string by name at runtime rather than through R.
                                // getIdentifier returns 0 when no such string exists in that
                                // package, which leads to the instant-title fallback below.
                                int resId = mContext
                                        .getApplicationContext()
                                        .getResources()
                                        .getIdentifier(
                                                "notification_weekly_title_test",
                                                "string",
                                                "com.teltario.microfilm");
                                if (resId != 0) {
                                    mContextTitle.setText(mContext.getResources().getString(resId));
                                } else {
                                    mContextTitle.setText(getResources().getString(R.string.instant_title, getResources().getString(R.string.micromovie_title)));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                mContextTitle.setText(getResources().getString(R.string.instant_title, getResources().getString(R.string.micromovie_title)));
                            }
                            break;
                    }
                }
                break;
        }

        // A tap on the card opens the item in MicroMovieActivity, with a confirmation step while
        // the application's MicroFilmID is above zero.
        mCardViewLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                android.util.Log.e(TAG, "onClick: " + mContextDate.getText());
                // When MicroFilmID is above zero, the user must confirm the relaunch first. The
                // dialog cannot be cancelled, so it closes only through Yes, which starts the
                // activity, or No, which does nothing.
                if (((MicroFilmImpl) (mActivity.getApplication())).MicroFilmID > 0) {
                    android.util.Log.e(TAG, "Should show the dialog");
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(mActivity,R.style.MicroFilmDialog);
                    TextView tv = new TextView(mActivity);
                    tv.setText(mActivity.getResources().getString(R.string.relunch_microfilm_msg, mActivity.getResources().getString(R.string.micromovie_title)));
                    tv.setPadding(30, 30, 30, 30);
                    builder.setMessage(tv.getText())
                            .setTitle(mActivity.getResources().getString(R.string.notice));
                    builder.setCancelable(false);
                    builder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {

                                }
                            });
                    builder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    startMicroMovieActivity(info);
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    startMicroMovieActivity(info);
                }
            }
        });

        // The edit icon runs exactly the same confirm-then-launch flow as a tap on the card.
        mEditIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((MicroFilmImpl) (mActivity.getApplication())).MicroFilmID > 0) {
                    android.util.Log.e(TAG, "Should show the dialog");
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(mActivity,R.style.MicroFilmDialog);
                    TextView tv = new TextView(mActivity);
                    tv.setText(mActivity.getResources().getString(R.string.relunch_microfilm_msg, mActivity.getResources().getString(R.string.micromovie_title)));
                    tv.setPadding(30, 30, 30, 30);
                    builder.setMessage(tv.getText())
                            .setTitle(mActivity.getResources().getString(R.string.notice));
                    builder.setCancelable(false);
                    builder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {

                                }
                            });
                    builder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    startMicroMovieActivity(info);
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    startMicroMovieActivity(info);
                }
            }
        });
    }

    /**
     * The extras depend on the category and rely on fall-through. Category 1002 adds IsInstant and
     * then takes the 13 branch, with MiniMovieMode 1002. Category 1001 adds IsInstant and then
     * takes the 1 branch, with MiniMovieMode 1001. Any other category starts nothing.
     */
    private void startMicroMovieActivity(RecommendInfo mRecommendInfo) {
        Intent mIntent = new Intent();
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        switch (mRecommendInfo.getCategory()) {
            case 1002:
                // No break here: execution continues into the case 13 block, so instant items get
                // the same remaining extras as category 13.
                mIntent.putExtra("IsInstant", true);
            case 13:
                mIntent.putExtra("FromWhere", 1);
                mIntent.setClass(mActivity.getApplicationContext(),
                        MicroMovieActivity.class);
                mIntent.putExtra("FromProject", true);
                mIntent.putExtra("MiniMovieMode", 1002);
                mIntent.putExtra("RecommendID", mRecommendInfo.getRecommendId());
                mActivity.startActivity(mIntent);
                break;
            case 1001:
                // No break here either: execution continues into the case 1 block, which adds the
                // mode 1001 extras and starts the activity.
                mIntent.putExtra("IsInstant", true);

            case 1:
                mIntent.putExtra("FromWhere", 1);
                mIntent.setClass(mActivity.getApplicationContext(),
                        MicroMovieActivity.class);
                mIntent.putExtra("FromProject", true);
                mIntent.putExtra("MiniMovieMode", 1001);
                mIntent.putExtra("RecommendID", mRecommendInfo.getRecommendId());
                mActivity.startActivity(mIntent);
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The shared menu is dismissed only when the activity is finishing or being recreated for
        // a configuration change. Clearing the static field also drops its reference to that
        // activity's menu. Any other detach leaves the menu and the field as they are.
        if (null != popupMenu && (mActivity.isFinishing() || mActivity.isChangingConfigurations())) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }

    public RecommendInfo getRecommendInfo() {
        return mRecommendInfo;
    }

    /**
     * A null bitmap clears the thumbnail, and any other bitmap replaces it.
     */
    public void setThumbnailImageView(Bitmap bm) {
        if (bm == null) {
            mThumbnail.setImageBitmap(null);
        } else {
            mThumbnail.setImageBitmap(bm);
        }
    }

    /**
     * Returns the live view, so callers can set images on it directly instead of going through
     * setThumbnailImageView.
     */
    public ImageView getThumbnailImageView() {
        return mThumbnail;
    }
}
