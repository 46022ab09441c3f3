/*
 * Shows three creation entries and a looping banner carousel, and can raise a dialog that sends
 * the user to an app store. onCreate picks the dialog texts from the static region checks at the
 * bottom of the file, builds five banner configs and registers a local receiver. onCreateView
 * wires the entries, the pager and its tab strip, and onDestroy releases the dialog, receiver,
 * banners and invite helper. The region checks read system properties through a reflective helper
 * that turns any failure into an empty string.
 */
package com.teltario.microfilm.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.banner.BannerTabContainerLayout;
import com.teltario.microfilm.config.BannerConfig;
import com.teltario.microfilm.util.FacebookInviteFriends;
import com.teltario.microfilm.util.WhatsNewUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The creation tab of TabMainActivity: the theme, slideshow and video show entries that open the
 * picker for their mode, and the banners above them. It also keeps the region checks of the build
 * (CN SKU, CTA, store present) that util.GeoInfo and app.AsusSystemProperties read.
 */
public class MainActivity extends Fragment {
    final String TAG = "MainActivity";
    /**
     * Index in the banner list of the banner on screen; BannerTabContainerLayout marks its tab.
     */
    public static int mCurrentBannerIndex = 0;
    /**
     * Dialog built by goStoreDialog, kept so its button handler and onDestroy can dismiss it; null
     * while none is up or after dismissal.
     */
    private AlertDialog alert;
    /**
     * True when the build is a CN SKU, a CTA build, or lacks the Play Store package; it picks both
     * the dialog texts and which store path the button takes.
     */
    private boolean mIsCN = false;
    /**
     * Filled only in onCreate, so goStoreDialog must run after onCreate or it shows null texts.
     */
    private String dialogTitle,dialogLine1,dialogLine2,dialogButton;
    private FacebookInviteFriends mFbInviteFriends;
    /**
     * Filled with five entries in onCreate, before onCreateView reads its size, so the modulo and
     * tab count below never see zero.
     */
    private ArrayList<BannerConfig> mBannerConfigList = new ArrayList<BannerConfig>();
    private ViewPager mBannerPager;
    private BannerTabContainerLayout mBannerTabs;

    /**
     * CTAChecker sends this once the user allowed network use for an entry (types 8, 9 and 10);
     * the extra is the mode whose picker opens.
     */
    private BroadcastReceiver mCTAEnterPickerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra yields -1, which is passed on unchanged.
            int mode = intent.getIntExtra("cta_enter_pickeractivity_extra", -1);
            Log.d(TAG, "cta_enter_pickeractivity_intent, mode: " + mode);
            // The broadcast may arrive while the fragment is detached, when there is no Activity
            // to start the picker from.
            if (getActivity() != null) {
                WhatsNewUtils.enterPickerActivity(mode, getActivity());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three conditions must hold for the Play Store texts; failing any one, such as a
        // device with no Play Store package, selects the other set.
        if(!isCNSku() && !isCTA() && hasMarket(getActivity())){
        	mIsCN = false;    	
            dialogTitle = getString(R.string.update_now);
            dialogLine1 = getString(R.string.startpage_introduction);
            dialogLine2 = getString(R.string.startpage_go_playstore);
            dialogButton = getString(R.string.startpage_go_store);          
        }else {
        	mIsCN = true;
        	dialogTitle = getString(R.string.download_now);
        	dialogLine1 = getString(R.string.startpage_introduction);
            dialogLine2 = getString(R.string.startpage_go_wandoujia);
            dialogButton = getString(R.string.startpage_go_doujia);
        }

        // Created once per fragment; getInviteFriend hands out this instance and onDestroy
        // releases it.
        mFbInviteFriends = new FacebookInviteFriends(getActivity());
        // One banner per action MainPageFragment handles: 6 the content store, 3 invite friends,
        // 1 rate us, 2 the Facebook page, 4 the collage app.
        mBannerConfigList.add(new BannerConfig(getActivity(), R.drawable.banner_store, null, 6));
        mBannerConfigList.add(new BannerConfig(getActivity(), R.drawable.banner_invite_friends, null, 3));
        mBannerConfigList.add(new BannerConfig(getActivity(), R.drawable.banner_rate_us, null, 1));
        mBannerConfigList.add(new BannerConfig(getActivity(), R.drawable.banner_facebook_page, null, 2));
        mBannerConfigList.add(new BannerConfig(getActivity(), R.drawable.banner_collage, null, 4));
        // Registered for the fragment's whole life, so the consent given in a dialog over another
        // screen (the What's-new dialog of About) still opens the picker.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mCTAEnterPickerReceiver,
                new IntentFilter("cta_enter_pickeractivity_intent"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.asus_entrance, container, false);
        setEntranceOnClickListener(rootView.findViewById(R.id.entrance_theme), 8, 1001);
        setEntranceOnClickListener(rootView.findViewById(R.id.entrance_slideshow), 9, 1002);
        setEntranceOnClickListener(rootView.findViewById(R.id.entrance_videoshow), 10, 1003);

        mBannerPager = (ViewPager) rootView.findViewById(R.id.banner_viewpager);
        // The banners are nested fragments, so the child fragment manager holds them.
        mBannerPager.setAdapter(new MainPageFragmentAdapter(this, getChildFragmentManager(), mBannerConfigList));
        // One tab per banner, so the strip has five marks.
        mBannerTabs = new BannerTabContainerLayout(getActivity(), mBannerConfigList.size(), null);
        ((ViewGroup) rootView.findViewById(R.id.banner_tab_container)).addView(mBannerTabs);
        mBannerPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The pager position grows without bound, so it is folded back into the list; with
                // five banners, position 5002 gives index 2.
                mCurrentBannerIndex = position % mBannerConfigList.size();
                mBannerTabs.updateImages();
            }
        });
        // The adapter pages endlessly; starting far from 0 lets the user swipe both ways, and a
        // multiple of the list size starts on the current banner.
        mBannerPager.setCurrentItem(1000 * mBannerConfigList.size() + mCurrentBannerIndex, false);
        return rootView;
    }

    /**
     * Opens the picker of the mode, or first the network-use dialog of a CTA build (type 8, 9 or
     * 10), whose consent comes back through cta_enter_pickeractivity_intent.
     */
    private void setEntranceOnClickListener(View view, final int ctaCheckerType, final int mode) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the check returns false no picker opens here.
                if (MicroFilmImpl.checkCTANetworkPermission(getActivity(), ctaCheckerType)) {
                    WhatsNewUtils.enterPickerActivity(mode, getActivity());
                }
            }
        });
    }

    /**
     * Null before onCreate; after onDestroy it returns the released instance.
     */
    public FacebookInviteFriends getInviteFriend() {
        return mFbInviteFriends;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    public void goStoreDialog(final Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        final View dialogView = activity.getLayoutInflater().inflate(R.layout.go_store_dialog_layout, null);
        final TextView dialogMessage = (TextView) dialogView.findViewById(R.id.text);
        dialogMessage.setText(dialogLine1+"\n\n"+dialogLine2);
        builder.setView(dialogView);
        builder.setTitle(dialogTitle);
        builder.setIcon(R.mipmap.app_icon_release);
        // Not cancelable, so Back and outside taps do not close the dialog; the key listener below
        // handles Back instead.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK){
                    activity.finish();//Go back will finish Main Activity
                }
                // Returning false leaves the key unconsumed, but since the dialog is not
                // cancelable it stays up while the Activity finishes.
                return false;
            }
        });
        // Placeholder listener; the real handler is set on the button after show()
        builder.setPositiveButton(dialogButton,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });

        // The positive button exists only once the dialog has been created and shown, so the
        // listener below must be set after show().
        alert = builder.create();
        alert.show();
        // A listener set on the button view skips the automatic dismissal that dialog click
        // listeners get, which lets the dialog stay open when opening the store fails.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
        new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Override the button");
                Boolean closeDialog = false;
                if(mIsCN){
                    try{
                        closeDialog = true;
                        // The CN path launches the market URI without checking for a store app
                        // first; if nothing can handle it, startActivity throws and the catch
                        // keeps the dialog open.
                        String inWhere = "market://details?id=com.teltario.microfilm&referrer=utm_source%3DMiniMovie";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(inWhere));
                        startActivity(intent);
                    }catch(Exception e){
                        closeDialog = false;
                        e.printStackTrace();
                    }
                }else{
                    try{
                        String playStorePackageName = "com.android.vending";
                        // getApplicationInfo throws NameNotFoundException when the package is
                        // absent, which lands in the catch and leaves the dialog up.
                        boolean enabled = activity.getPackageManager().getApplicationInfo(playStorePackageName, 0).enabled;
                        if(enabled){                                
                            closeDialog = true;
                            String inWhere = "market://details?id=com.teltario.microfilm&referrer=utm_source%3DMiniMovie";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(inWhere));
                            startActivity(intent);
                        }else{
                            Log.d(TAG,"Play Store is disabled");
                            closeDialog = true;
                            String inWhere = "https://play.google.com/store/apps/details?id=com.teltario.microfilm";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(inWhere));
                            startActivity(intent);
                        }
                    }catch(Exception e){
                        closeDialog = false;
                        e.printStackTrace();
                    }
                }
                // closeDialog stays false only when an exception was caught, so the dialog remains
                // up for another try.
                if(closeDialog){
                    alert.dismiss();
                    alert = null;
                }
             }
         });

        // button1 is the platform ID of the positive button, the same view given the click handler
        // above.
        Button nButton = (Button)alert.findViewById(android.R.id.button1);
        if(nButton.getLayoutParams() != null){
            // set margin and text background
            LinearLayout.LayoutParams neuLayoutParams = (LinearLayout.LayoutParams)nButton.getLayoutParams();
            // Margins and padding are raw pixels, so their on-screen size varies with screen
            // density.
            neuLayoutParams.setMargins(25, 15, 25, 15);
            neuLayoutParams.gravity = Gravity.CENTER;
            nButton.setLayoutParams(neuLayoutParams);
            nButton.setPadding(25, 15, 25, 15);
            nButton.setBackgroundResource(R.drawable.round_button);
            nButton.setTextColor(Color.WHITE);
        }

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Dismissing here keeps a dialog from outliving the fragment that shows it.
        if(alert != null){
            alert.dismiss();
            alert = null;
        }
        // Pairs with the registration in onCreate; the fragment is still attached during
        // onDestroy, so getActivity() gives the same context.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCTAEnterPickerReceiver);
        for (BannerConfig config : mBannerConfigList) {
            config.onDestroy();
        }
        if (mFbInviteFriends != null) {
            mFbInviteFriends.release();
        }
    }

    /**
     * Reports whether a package lookup for the Play Store succeeds; only NameNotFoundException
     * turns the result false.
     */
    public static boolean hasMarket(Context mContext) {
        boolean hasMarket = true;
        final PackageManager packageManager = mContext.getPackageManager();
        try {
            String GPackageName = "com.android.vending";
            packageManager.getPackageInfo(GPackageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            hasMarket = false;
        }
        return hasMarket;
    }

    /**
     * True when either property is exactly "1"; an unset or unreadable property reads as "" and
     * counts as false.
     */
    public static boolean isCTA() {
        String sCtaOrCTS = AsusSystemProperties.get("ro.asus.cta");
		String sCtaOrCTS_kk = AsusSystemProperties
				.get("persist.sys.cta.security");
        if (TextUtils.equals(sCtaOrCTS, "1") || TextUtils.equals(sCtaOrCTS_kk, "1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matching is case-insensitive because every value is lowercased; the helper never returns
     * null, so toLowerCase always has a string.
     */
    public static boolean isCNSku() {
        boolean isCN = false;
        String sku = AsusSystemProperties.get("ro.build.asus.sku").toLowerCase();
        String productName = AsusSystemProperties.get("ro.product.name").toLowerCase();
		String amaxSku = AsusSystemProperties.get("ro.build.asus.oem.region").toLowerCase();
		// The OEM region property decides alone when it starts with "cn"; only otherwise are the
		// SKU and product name checked.
		if (amaxSku != null && amaxSku.startsWith("cn")) {
			isCN = true;
		} else if (sku != null && productName != null) {
            // For example a SKU of "CUCC_A" lowercases to "cucc_a" and counts as CN, while "ww_a"
            // does not.
            if (sku.startsWith("cn") || sku.startsWith("cucc") || productName.startsWith("cn") || productName.startsWith("cucc")) {
                isCN = true;
            }
		}
        return isCN;
    }

    /**
     * Reads Android system properties through the hidden SystemProperties class, which apps cannot
     * call directly.
     */
    public static class AsusSystemProperties {
		public static String get(String key) {
			String prop = null;
			try {
				// Any failure here, from a missing class or method to a failed invoke, is
				// swallowed and leaves prop null.
				Class<?> clazz = Class.forName("android.os.SystemProperties");
				Method method = clazz.getDeclaredMethod("get", String.class);
				prop = (String) method.invoke(null, key);
			} catch (Exception localException) {

			}
			// Null and failure both become "", so callers can compare or lowercase the result
			// without a null check.
			if (prop == null)
				prop = "";
			return prop;
		}
    }

}
