/*
 * Renders one saved work as a card showing its date, category, title and thumbnail, and routes
 * taps on the card and its overflow icon to edit, share, open or delete actions. setMyWorkInfo
 * must run first: it stores the MyWorkInfo that every click handler and activity launcher reads,
 * and it decides whether the work's resources are missing, in which case both tap targets only
 * offer deletion. Launches go to VideoShowActivity for category 14 and to MicroMovieActivity for
 * categories 1 and 13, each with a go-direct extra of 0 (edit), 1 (share) or 2 (card tap). All
 * cards share one static PopupMenu reference, which is dismissed whenever a card is built or
 * detached. Deletion asks for confirmation and then calls back into the owning MyWorkFragment,
 * while a content vendor callback matches a received content list against mThemeName to open a
 * theme page or offer a slideshow download.
 */
package com.teltario.microfilm.tab.mywork;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.lib.cv.CVResult;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.contentmanager.app.ContentCenterActivity;
import com.teltario.microfilm.contentmanager.app.ThemeDetailActivity;
import com.teltario.microfilm.contentmanager.data.ContentInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.preview.VideoShowActivity;

import java.text.DateFormat;
import java.util.ArrayList;

public class MyWorkCardViewObject extends CardView {

    private static final String TAG = "MyWorkCardViewObject";

    /**
     * Owning fragment; it supplies the context for inflation, dialogs and activity starts, and
     * removal casts it to MyWorkFragment, so it must be one for deletion to work.
     */
    private Fragment mFragment;
    private ImageView mThumbnail;
    private TextView textTitle;
    private TextView mDataAndCategoryText;
    private RelativeLayout cardViewLayout;
    private TextView noticeTextView;
    private TextView noticeToRemoveTextView;
    private ImageView moreIcon;

    /**
     * Name compared against each received item's default name when matching the vendor content
     * list.
     */
    private String mThemeName = "";

    /**
     * Static, so one reference is shared by every card; only the most recently opened menu is
     * held, and the constructor and onDetachedFromWindow dismiss it.
     */
    private static PopupMenu popupMenu;
    /**
     * Go-direct value of the last launch through either start method; the slideshow dialog's
     * cancel button reads it back to rebuild the same launch.
     */
    private int mGoDirect;

    public MyWorkCardViewObject(Fragment fragment) {
        super(fragment.getContext());
        mFragment = fragment;

        // Inflating with this card as root attaches the layout as its children, which is why the
        // findViewById calls below can find the views.
        inflate(mFragment.getContext(), R.layout.mywork_cardview, this);
        cardViewLayout = (RelativeLayout) findViewById(R.id.mywork_cardview_layout);

        mThumbnail = (ImageView) findViewById(R.id.mywork_cardview_thumbnail);
        textTitle = (TextView) findViewById(R.id.mywork_text_title);
        textTitle.setSelected(true); // add for marquee
        mDataAndCategoryText = (TextView) findViewById(R.id.mywork_date_category_text);
        mDataAndCategoryText.setSelected(true); // add for marquee
        moreIcon = (ImageView) findViewById(R.id.mywork_more_icon);

        noticeTextView = (TextView) findViewById(R.id.mywork_cardview_text);
        noticeToRemoveTextView = (TextView) findViewById(R.id.mywork_cardview_click_to_remove);

        // Ripple drawables exist only from API 21, so older versions keep whatever background the
        // layout gives the icon.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            moreIcon.setBackground(getResources()
                    .getDrawable(R.drawable.cardview_icon_circle_ripple));
        }

        // The dimension resource is read in pixels, matching what setCardElevation takes.
        this.setCardElevation(getResources().getDimensionPixelSize(R.dimen.mywork_cardview_elevation));

        // Closes any menu still open from another card, since the static reference may point at a
        // popup anchored elsewhere.
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    /**
     * Binds a work to the card and installs both click listeners; calling it again replaces the
     * listeners, so the missing-resource state is fixed at each bind.
     */
    public void setMyWorkInfo(MyWorkInfo info) {
        // The date is a long of epoch milliseconds, which DateFormat.format accepts as a Number;
        // it prints in the default locale's medium style.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        myWorkInfo = info;
        String date = dateFormat.format(myWorkInfo.getDate());

        String category = null;

        // Category codes map to display labels: 1 to themes, 13 to slideshow, 14 to videoshow; any
        // other code leaves category unset.
        switch (myWorkInfo.getCategory()) {
            case 1:
                category = getResources().getString(R.string.themes);
                break;
            case 13:
                category = getResources().getString(R.string.slideshow);
                break;
            case 14:
                category = getResources().getString(R.string.videoshow);
                break;
            default:
                break;
        }

        mDataAndCategoryText.setText(date + " " + category);
        textTitle.setText(myWorkInfo.getSelectName());

        boolean isLackResource;

        // resources missing: show the notice, clicks only offer removal
        if (info.getThumbnail().ThumbNailPath == null && !info.getThumbnail().IsResources) {
            noticeTextView.setVisibility(View.VISIBLE);
            noticeToRemoveTextView.setVisibility(View.VISIBLE);
            isLackResource = true;

        } else {
            noticeTextView.setVisibility(View.GONE);
            noticeToRemoveTextView.setVisibility(View.GONE);
            isLackResource = false;
        }

        // Anonymous listeners can only capture final locals, so this copy lets both listeners
        // below share the value computed above.
        final boolean finalLackResource = isLackResource;
        cardViewLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!finalLackResource) {
                    // A tap on the card opens the work with go-direct 2, in VideoShowActivity for
                    // category 14 and in MicroMovieActivity for everything else.
                    if (myWorkInfo.getCategory() == 14) {
                        startVideoShowActivity(2);
                    } else {
                        startMicroMovieActivity(2);
                    }
                } else {
                    startRemoveCardView();
                }
            }

        });

        // The menu icon's drawable signals state: tinted when the popup menu is available,
        // disabled when a tap only offers removal.
        if (!isLackResource) {
            moreIcon.setImageDrawable(getResources().getDrawable(R.drawable.asus_ic_menu_d_tint));
        } else {
            moreIcon.setImageDrawable(getResources().getDrawable(
                    R.drawable.asus_ic_menu_d_disable));
        }
        moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!finalLackResource) {
                    doPop();
                } else {
                    startRemoveCardView();
                }
            }
        });

    }

    /**
     * A null bitmap clears whatever thumbnail the card showed before.
     */
    public void setThumbnailImageView(Bitmap thumbnail) {
        if (thumbnail == null) {
            mThumbnail.setImageBitmap(null);
        } else {
            mThumbnail.setImageBitmap(thumbnail);
        }
    }

    /**
     * Set only by setMyWorkInfo; the listeners that read it exist only after that call, so
     * handlers never see it unset.
     */
    private MyWorkInfo myWorkInfo;

    public MyWorkInfo getMyWorkInfo() {
        return myWorkInfo;
    }

    /**
     * Dismissing and nulling the shared reference keeps a popup anchored to a detached card from
     * staying on screen or being dismissed again later.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }

    /**
     * Builds a fresh popup anchored to the menu icon and stores it in the shared static field,
     * replacing whatever another card had there. Each menu item first logs an analytics event
     * named after the category and action, then performs the same action whatever the category.
     * Unknown item ids return false so the click is reported as not handled.
     */
    private void doPop() {
        popupMenu = new PopupMenu(mFragment.getContext(), moreIcon);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.mywork_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean isSuccess = true;
                switch (item.getItemId()) {
                    case R.id.mywork_edit_item:
                        // Events are sent only for categories 1, 13 and 14; any other category
                        // still falls through to the launch below without an event.
                        if (myWorkInfo.getCategory() == 1) {
                            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                                    "Button Press",
                                    "My Draft Tab", "Load Theme Draft",
                                    null);
                        } else if (myWorkInfo.getCategory() == 13) {
                            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                                    "Button Press",
                                    "My Draft Tab",
                                    "Load Slideshow Draft", null);
                        } else if (myWorkInfo.getCategory() == 14) {
                            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                                    "Button Press",
                                    "My Draft Tab",
                                    "Load Videoshow Draft", null);
                        }

                        // Edit launches with go-direct 0, choosing the activity by the same
                        // category test as the card tap.
                        if (myWorkInfo.getCategory() == 14) {
                            startVideoShowActivity(0);
                        } else {
                            startMicroMovieActivity(0);
                        }
                        break;
                    case R.id.mywork_share_item:
                        if (myWorkInfo.getCategory() == 1) {
                            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                                    "Button Press",
                                    "My Draft Tab", "Share Theme Draft",
                                    null);
                        } else if (myWorkInfo.getCategory() == 13) {
                            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                                    "Button Press",
                                    "My Draft Tab",
                                    "Share Slideshow Draft", null);
                        } else if (myWorkInfo.getCategory() == 14) {
                            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                                    "Button Press",
                                    "My Draft Tab",
                                    "Share Videoshow Draft", null);
                        }

                        // Share launches with go-direct 1, otherwise identical to the edit path.
                        if (myWorkInfo.getCategory() == 14) {
                            startVideoShowActivity(1);
                        } else {
                            startMicroMovieActivity(1);
                        }
                        break;
                    case R.id.mywork_delete_item:
                        Log.d(TAG, "remove");

                        if (myWorkInfo.getCategory() == 1) {
                            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                                    "Button Press",
                                    "My Draft Tab", "Delete Theme Draft",
                                    null);
                        } else if (myWorkInfo.getCategory() == 13) {
                            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                                    "Button Press",
                                    "My Draft Tab",
                                    "Delete Slideshow Draft", null);
                        } else if (myWorkInfo.getCategory() == 14) {
                            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                                    "Button Press",
                                    "My Draft Tab",
                                    "Delete Videoshow Draft", null);
                        }

                        // Delete does not remove anything directly; it opens the confirmation
                        // dialog.
                        startRemoveCardView();
                        break;
                    default:
                        isSuccess = false;
                }
                return isSuccess;
            }

        });
        popupMenu.show();
    }

    /**
     * Starts VideoShowActivity for the bound work, first recording goDirect in mGoDirect. Only
     * category 14 launches anything; for other categories the intent is built and discarded.
     */
    private void startVideoShowActivity(int goDirect) {
        mGoDirect = goDirect;
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("fb-messenger-picking-flag", false);
        // Only 0, 1 and 2 are copied into the go-direct extra; any other value leaves the extra
        // absent.
        switch (goDirect) {
            case 0:
                intent.putExtra("go-direct", 0);
                break;
            case 1:
                intent.putExtra("go-direct", 1);
                break;
            case 2:
                intent.putExtra("go-direct", 2);
                break;
            default:
                break;
        }

        int category = myWorkInfo.getCategory();
        switch (category) {
            case 14:
                intent.putExtra("FromWhere", 0);
                // The class is resolved against the application context, while the start below
                // uses the fragment's context.
                intent.setClass(mFragment.getContext().getApplicationContext(),
                        VideoShowActivity.class);

                intent.putExtra("FromProject", true);
                // Besides the fixed mode 1003, the intent carries the work's id, video URI and
                // name so the activity can reopen that work.
                intent.putExtra("MiniMovieMode", 1003);
                intent.putExtra("MyWorkID", myWorkInfo.getMyWorkId());
                intent.putExtra("video_uri", myWorkInfo.getVideoUri());
                intent.putExtra("MyWork_Name", myWorkInfo.getSelectName());
                mFragment.getContext().startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Starts MicroMovieActivity for the bound work, recording goDirect first. Category 1 is sent
     * with mode 1001 and category 13 with mode 1002; the other extras are the same in both cases.
     * Any other category, including 14, launches nothing.
     */
    private void startMicroMovieActivity(int goDirect) {
        mGoDirect = goDirect;
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("fb-messenger-picking-flag", false);
        switch (goDirect) {
            case 0:
                intent.putExtra("go-direct", 0);
                break;
            case 1:
                intent.putExtra("go-direct", 1);
                break;
            case 2:
                intent.putExtra("go-direct", 2);
                break;
            default:
                break;
        }

        int category = myWorkInfo.getCategory();

        switch (category) {
            case 1:
                intent.putExtra("FromWhere", 0);
                intent.setClass(mFragment.getContext().getApplicationContext(),
                        MicroMovieActivity.class);

                intent.putExtra("FromProject", true);
                intent.putExtra("MiniMovieMode", 1001);
                intent.putExtra("MyWorkID", myWorkInfo.getMyWorkId());
                intent.putExtra("MyWork_Name", myWorkInfo.getSelectName());
                intent.putExtra("video_uri", myWorkInfo.getVideoUri());
                mFragment.getContext().startActivity(intent);
                break;
            case 13:
                intent.putExtra("FromWhere", 0);
                intent.setClass(mFragment.getContext().getApplicationContext(),
                        MicroMovieActivity.class);

                intent.putExtra("FromProject", true);
                intent.putExtra("MiniMovieMode", 1002);
                intent.putExtra("MyWorkID", myWorkInfo.getMyWorkId());
                intent.putExtra("MyWork_Name", myWorkInfo.getSelectName());
                intent.putExtra("video_uri", myWorkInfo.getVideoUri());
                mFragment.getContext().startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Vendor callback whose only effect beyond logging is passing a non-empty content list on to
     * the theme matcher; banner updates and banner errors are ignored.
     */
    private ContentVendor.OnVendorCallback mGetCacheListCallback = new ContentVendor.OnVendorCallback() {

        @Override
        public void onUpdateThumbnail(ContentDataItem item) {
            Log.d(TAG, "GetCacheList onUpdateThumbnail itme=(" + item.getID() + ", "
                    + item.getName() + ")");
        }

        @Override
        public void onUpdateBanner(ContentDataBanner banner) {

        }

        @Override
        public void onUpdateIndexFinish() {
            Log.d(TAG, "GetCacheList onUpdateIndexFinish");
        }

        @Override
        public void onUpdateContentList(Bundle bundle) {
            Log.d(TAG, "GetCacheList onUpdateContentList");
            // The list is read from the bundle under the key KEY_ITEMS_DATA; a missing or empty
            // list triggers no matching.
            ArrayList<ContentDataItem> items = bundle
                    .getParcelableArrayList("KEY_ITEMS_DATA");
            if (items != null && items.size() > 0) {
                Log.d(TAG, "items != null && items.size() > 0");
                compareCorrespondedThemeAndAutoDownloadTheme(items);
            }
        }

        @Override
        public void onErrorOfList(Bundle bundle) {
            int errorCode = bundle.getInt("KEY_ERROR_CODE");
            Log.e(TAG, "GetCacheList onErrorOfList errorCode=" + errorCode);
        }

        @Override
        public void onErrorOfThumbnail(ContentDataItem item, Bundle bundle) {
            int errorCode = bundle.getInt("KEY_ERROR_CODE");
            // The error code is used directly as an index into the vendor's message array.
            String errorMsg = CVResult.ERROR.MSG[errorCode];
            Log.e(TAG, "GetCacheList onErrorOfThumbnail itme=(" + item.getID() + ", "
                    + item.getName() + ") errorCode=" + errorCode + ", errorMsg=" + errorMsg);
        }

        @Override
        public void onErrorOfBanner(ContentDataBanner banner, Bundle bundle) {

        }

    };

    /**
     * Finds the first received item whose default name equals mThemeName and acts on its type. A
     * Theme opens ThemeDetailActivity with the ContentInfo attached. A Slideshow shows a dialog
     * offering a download. Any other type, or no match, only logs.
     */
    private void compareCorrespondedThemeAndAutoDownloadTheme(ArrayList<ContentDataItem> items) {
        ContentInfo correspondedCInfo = null;
        try {
            // A ContentInfo is built for each item in turn until one matches, and the break keeps
            // the first match when names repeat.
            for (ContentDataItem item : items) {
                ContentInfo cInfo = new ContentInfo(item);
                if (cInfo.getDefaultName().equals(mThemeName)) {
                    correspondedCInfo = cInfo;
                    break;
                }
            }
            if (correspondedCInfo != null) {
                Log.i(TAG, "Can find the corresponded contentInfo");
                if (correspondedCInfo.getType().equals("Theme")) {
                    Intent intent = new Intent();
                    intent.setClass(mFragment.getContext().getApplicationContext(),
                            ThemeDetailActivity.class);
                    intent.putExtra("extra_from_my_draft", true);
                    intent.putExtra("content_info", correspondedCInfo);
                    mFragment.getContext().startActivity(intent);
                } else if (correspondedCInfo.getType().equals("Slideshow")) {
                    new AlertDialog.Builder(mFragment.getActivity())
                            .setTitle("TEST")
                            .setMessage(
                                    "There's no "
                                            + correspondedCInfo.getContentDataItem().getName()
                                            + " slideshow in your device. Do you want to download it?")
                            .setCancelable(true)
                            .setPositiveButton(mFragment.getActivity().getString(
                                    android.R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Confirming sends the user to the content center's
                                            // Slideshow page with mode 1002.
                                            Intent intent = new Intent();
                                            intent.setClass(mFragment.getActivity(),
                                                    ContentCenterActivity.class);
                                            intent.putExtra(
                                                    ContentCenterActivity.CONTENT_PAGE,
                                                    "Slideshow");
                                            intent.putExtra(ContentCenterActivity.CONTENT_MODE,
                                                    1002);
                                            mFragment.getContext().startActivity(intent);
                                        }
                                    })
                            .setNegativeButton(
                                    mFragment.getActivity().getString(android.R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Declining rebuilds the same intent
                                            // startMicroMovieActivity makes for category 13, using
                                            // the stored mGoDirect, so the work opens as it would
                                            // without the download.
                                            Intent intent = new Intent();
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            intent.putExtra(
                                                    "fb-messenger-picking-flag", false);
                                            switch (mGoDirect) {
                                                case 0:
                                                    intent.putExtra("go-direct", 0);
                                                    break;
                                                case 1:
                                                    intent.putExtra("go-direct", 1);
                                                    break;
                                                case 2:
                                                    intent.putExtra("go-direct", 2);
                                                    break;
                                                default:
                                                    break;
                                            }

                                            intent.putExtra("FromWhere", 0);
                                            intent.setClass(mFragment.getContext()
                                                    .getApplicationContext(),
                                                    MicroMovieActivity.class);

                                            intent.putExtra("FromProject",
                                                    true);
                                            intent.putExtra(
                                                    "MiniMovieMode",
                                                    1002);
                                            intent.putExtra("MyWorkID",
                                                    myWorkInfo.getMyWorkId());
                                            intent.putExtra(
                                                    "MyWork_Name",
                                                    myWorkInfo.getSelectName());
                                            intent.putExtra(
                                                    "video_uri",
                                                    myWorkInfo.getVideoUri());
                                            mFragment.getContext().startActivity(intent);

                                        }
                                    }).show();
                }
            } else {
                Log.i(TAG, "Cannot find the corresponded contentInfo");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a cancelable confirmation dialog; only its positive button removes the work, by
     * passing the work's id to the owning fragment. Cancel does nothing beyond closing the dialog.
     */
    private void startRemoveCardView() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getContext(), R.style.MicroFilmDialog);
            TextView tv = new TextView(mFragment.getContext());
            tv.setText(mFragment.getContext().getResources()
                    .getString(R.string.delete_this_item));
            tv.setPadding(30, 30, 30, 30);
            builder.setMessage(tv.getText())
                    .setTitle(mFragment.getContext().getResources()
                            .getString(R.string.delete_mywork));
            builder.setCancelable(true);
            builder.setPositiveButton(mFragment.getContext().getResources()
                    .getString(R.string.delete_mywork), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The cast requires the owning fragment to be a MyWorkFragment; it happens
                    // only when the user confirms.
                    MyWorkFragment mMyWorkFragment = (MyWorkFragment) mFragment;
                    mMyWorkFragment.removeData(myWorkInfo.getMyWorkId());
                }
            });
            builder.setNegativeButton(mFragment.getContext().getResources()
                    .getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create().show();
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException: ", ex);
        }
    }
}
