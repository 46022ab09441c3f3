/*
 * Shows one promotional banner page: it puts the image view owned by a BannerConfig into its
 * banner layout and, on a tap, runs the action number that config carries. setConfig supplies the
 * config, invite helper and positions, and it must be called before onCreateView, because without
 * a config no banner view is built. The click handler chooses by action: a rating dialog, a
 * Facebook page, a share or Facebook invite flow, another app or its store listing, or
 * ContentCenterActivity. Most of these choices are logged through AsusTracker. The adapter hands
 * the same config, and so the same image view, to many fragment instances, so the view is detached
 * from its old parent before each add and released again in onDestroyView.
 */
package com.teltario.microfilm.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.config.BannerConfig;
import com.teltario.microfilm.contentmanager.app.ContentCenterActivity;
import com.teltario.microfilm.util.FacebookInviteFriends;
import com.teltario.microfilm.util.GeoInfo;
import com.teltario.microfilm.util.HudToastAnimation;

public class MainPageFragment extends Fragment {
    private int mPageNumber = 0;
    private int mPagePosition = 0;
    private String FBid = "YOUR_FACEBOOK_PAGE_ID";
    /**
     * Set only through setConfig; while it is null, onCreateView returns the base implementation's
     * view and registers no click listener.
     */
    private BannerConfig mConfig = null;
    private RelativeLayout mBannerView;
    /**
     * Saved state from the latest onCreateView, kept so the click handler can pass it to
     * inspireUsDialog for getLayoutInflater.
     */
    private Bundle mBundle = null;
    /**
     * Invite helper from setConfig; action 3 uses it only when a market exists and the device is
     * neither a CN SKU nor CTA, so it must be non-null then.
     */
    private FacebookInviteFriends mFBInvite;
    private Activity mActivity = getActivity();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.promo_fragment_content, container, false);
        mBannerView = (RelativeLayout) rootView.findViewById(R.id.banner_layout);
        if (mConfig == null){
          return super.onCreateView(inflater, container, savedInstanceState);
        }
        // A view can have only one parent, and this image view may still sit in another fragment's
        // banner layout, so that layout is emptied first or addView would throw
        // IllegalStateException; this also removes any other children of that parent.
        if (mConfig.getImageView().getParent() != null) {
            ((ViewGroup) mConfig.getImageView().getParent()).removeAllViews();
        }
        mBundle = savedInstanceState;
        mBannerView.addView(mConfig.getImageView());
        // mConfig is read at tap time, so a later setConfig call changes which action runs.
        mBannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Action numbers are 1 for the rate dialog, 2 for the Facebook page, 3 for share or
            // invite, 4 to launch or install another app, and 6 or 7 for ContentCenterActivity; 5
            // and any other value do nothing.
            switch (mConfig.getAction()){
            	case 1:
            		// rate us
            		inspireUsDialog(mBundle);
            		break;
            	case 2:
            		// Facebook fan page
            		 Intent intentFacebook = getOpenFacebookIntent(getActivity());
            	        // The event is sent only after startActivity returns, so when no handler
            	        // exists analytics is skipped and only the stack trace is printed.
            	        try {
            	            startActivity(intentFacebook);
            	            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Banner", "FB_FANS_Page", null);
            	        } catch (ActivityNotFoundException e) {
            	            e.printStackTrace();
            	        }
            		break;
            	case 3:
            		/**
			         * Geo Info: this will define the CTA of Invite Friends.
			         */
			        if (GeoInfo.isCNSku() || GeoInfo.isCTA() || !GeoInfo.hasMarket(getActivity())) {
			            // run default Intent and msg
			            Intent inviteIntent = new Intent(Intent.ACTION_SEND);
			            inviteIntent.setType("text/plain");

			            // The share text is the formatted tell-friends string, with the app title
			            // as its argument, followed directly by the invite URL with no separator.
			            String inviteFriends = getString(R.string.tell_friends_content, getResources().getString(R.string.micromovie_title));
			            inviteFriends += getResources().getString(R.string.invite_friends_url);

			            inviteIntent.putExtra(Intent.EXTRA_TEXT, inviteFriends);

			            try {
			                // The chooser lets the user pick any text/plain ACTION_SEND target; if
			                // none exists, ActivityNotFoundException is caught and no event is
			                // sent.
			                startActivity(Intent.createChooser(inviteIntent, getString(R.string.invite_friends)));
			                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Banner", "startPageBanner Tell a friend", null);
			            } catch (ActivityNotFoundException e) {
			                e.printStackTrace();
			            }
			        } else {
			            // run Facebook invite list
			            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Banner", "startPageBanner Invite FB Friends", null);
			            mFBInvite.onClickFacebookInvite("startPageBanner");
			        }
            		break;
            	case 4:
            		String appId = "com.teltario.collage";
                    Boolean isInstall = true;
                    Intent intent;
                    PackageManager packageManager = getActivity().getPackageManager();
                    try {
                        packageManager.getPackageInfo(appId, PackageManager.GET_META_DATA);
                        intent = getActivity().getPackageManager().getLaunchIntentForPackage(appId);
                    } catch (PackageManager.NameNotFoundException ex) {
                        Log.d("MainPageFragment", "No " + appId + "package detected");
                        isInstall = false;
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
                    }

                    /**
                     * Without a market only an installed app is launched.
                     */
                    if (GeoInfo.isCNSku() || GeoInfo.isCTA() || !GeoInfo.hasMarket(getActivity())) {
                        if (isInstall) {
                            startActivity(intent);
                        }
                    } else {
                        startActivity(intent);
                    }
            		break;
            	// Actions 6 and 7 open the same ContentCenterActivity intent and differ only in
            	// the event label they send.
            	case 6:
            		Intent intentStore = getOpenTreasureStoreIntent(getActivity());
            	        try {
            	            startActivity(intentStore);
            	            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Banner", "NewYear_1", null);
            	        } catch (ActivityNotFoundException e) {
            	            e.printStackTrace();
            	        }
            		break;
            	case 7:
            		Intent intentStoreRomance = getOpenTreasureStoreIntent(getActivity());
            	        try {
            	            startActivity(intentStoreRomance);
            	            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Banner", "Romance_1", null);
            	        } catch (ActivityNotFoundException e) {
            	            e.printStackTrace();
            	        }
            		break;
            	default:
            		break;
            	
            }
            
            }
        });
        return rootView;
    }

    public Intent getOpenFacebookIntent(Context context) {
        Intent mIntent = null;
        try {
        context.getPackageManager()
                .getPackageInfo("com.facebook.katana", 0);
        mIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("fb://page/" + FBid));
        mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } catch (Exception e) {
            mIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/SamplePage"));
        }

        return mIntent;
    }

    
    /**
     * Explicit intent for ContentCenterActivity built from the application context; it carries no
     * extras, so banner actions 6 and 7 open the same screen.
     */
    public Intent getOpenTreasureStoreIntent(Context context) {
        Intent mIntent = null;
        mIntent = new Intent(context.getApplicationContext(), ContentCenterActivity.class);

        return mIntent;
    }
    
    
    /**
     * Builds and shows the rating dialog; its message joins two formatted strings with a blank
     * line. Rate now opens the store listing with a referrer and, only if startActivity did not
     * throw, posts a HudToastAnimation after 1700 ms on a Handler for the current thread's looper.
     * Rate later only dismisses the dialog.
     */
    public void inspireUsDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =  new AlertDialog.Builder( getContext());
        LayoutInflater inflater = getLayoutInflater(savedInstanceState);
        // The null root leaves ownership of the view to the dialog, so layout params from the XML
        // root are not applied.
        View popupView = inflater.inflate(R.layout.rate_us_dialog_layout, null);

        TextView rateUsMsg = (TextView) popupView.findViewById(R.id.text_rate_us);
        rateUsMsg.setText(getString(R.string.rating_dialog_message_v3_1, getString(R.string.micromovie_title))
                + "\n\n" +
                getString(R.string.rating_dialog_message_v3_2, getString(R.string.uf_sdk_feedback_and_help)));
        builder.setView(popupView);

        builder.setTitle(getResources().getString(R.string.settings_encourage_us_title));
        builder.setPositiveButton(getResources().getString(R.string.rate_now), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Stays true only when startActivity did not throw, which gates the delayed toast
                // animation.
                boolean isLaunched = true;
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Banner", "InspireUS", null);
                try {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                                                 Uri.parse("market://details?id=com.teltario.microfilm&referrer=utm_source%3DMiniMovie"));
                    startActivity(goToMarket);
                } catch (Exception e) {
                    e.printStackTrace();
                    isLaunched = false;
                }
                if (isLaunched) {
                    Handler aniHandler = new Handler();
                    aniHandler.postDelayed(new HudToastAnimation(getActivity()), 1700);
                }
            }
        });
        builder.setNegativeButton(R.string.rate_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

    /**
     * Stores the invite helper, config and positions; the adapter passes the wrapped list index as
     * pagenumber and the raw pager position as pagePosition. The image is attached here only when
     * an earlier onCreateView set mBannerView but the fragment has no view now. When called right
     * after construction, mBannerView is still null and onCreateView attaches the image instead.
     */
    public void setConfig(FacebookInviteFriends FBInvite, int pagenumber, int pagePosition, BannerConfig config) {
    	mFBInvite = FBInvite;
        mConfig = config;
        mPageNumber = pagenumber;
        mPagePosition = pagePosition;
        if (getView() == null && mBannerView != null) {
            if (mConfig.getImageView().getParent() != null) {
                ((ViewGroup) mConfig.getImageView().getParent()).removeAllViews();
            }
            mBannerView.addView(mConfig.getImageView());
        }
    }

    @Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the shared image view from this layout, so another fragment can take it;
		// mBannerView is null only if onCreateView never ran.
		if(mBannerView != null)
			mBannerView.removeAllViews();
	}
}
