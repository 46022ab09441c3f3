/*
 * Runs the app's tabbed home screen: a ViewPager of fragments with one tab per page, where
 * Inspiration is added only when GeoInfo says the device is neither CN-SKU nor CTA and has a
 * market, so later pages shift by one index. onCreate builds the pager and reads launch extras,
 * and it may start MicroMovieActivity or bring a running task forward and finish. onResume shows
 * at most one of several dialogs, in priority order: tutorial, Inspiration continue prompt,
 * permission requests, what's-new. The mStartTime, mIsSendView and mThread arrays time how long
 * each tab is viewed and send analytics events on unselect, pause and destroy. An overflow popup
 * offers update, feedback, about and playlist switching, and a search dialog drives the YouTube
 * list fragment.
 */
package com.teltario.microfilm.tab;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MainActivity;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.PermissionCheck;
import com.teltario.microfilm.app.TutorialActivity;
import com.teltario.microfilm.contentmanager.ad.GTMConfig;
import com.teltario.microfilm.contentmanager.app.ContentCenterActivity;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.preview.VideoAd;
import com.teltario.microfilm.tab.mywork.MyWorkFragment;
import com.teltario.microfilm.util.FacebookInviteFriends;
import com.teltario.microfilm.util.GeoInfo;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.util.WhatsNewUtils;
import com.teltario.microfilm.youtube.data.PowerConnectionReceiver;
import com.teltario.microfilm.youtube.data.YouTubeConstants;
import com.teltario.microfilm.youtube.data.YouTubeVideoData;
import com.teltario.microfilm.youtube.ui.YouTubeVideoDetailActivity;
import com.teltario.microfilm.youtube.ui.YouTubeVideoListFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TabMainActivity extends AppCompatActivity {
	private final String TAG = "TabMainActivity";
	private Toolbar mToolbar;
	private Activity mActivity;
	private TabLayout mTabLayout;
	private AppBarLayout mAppBarLayout;
	private ViewPager mViewPager;
	private ViewPagerAdapter mViewPagerAdapter;
	private FacebookInviteFriends mFbInviteFriends;
	/**
	 * Taken from the launch intent's isInstant extra; true means a notification asked for a
	 * particular page and mini movie.
	 */
	private boolean mIsInstant;
	/**
	 * Set in onCreate after it has already run JumpToPreviewCheck, so the first onResume skips a
	 * second call and clears the flag.
	 */
	private boolean mJumpCheck = false;
	/**
	 * Cleared only when JumpToPreviewCheck finishes this activity; onDestroy resets the
	 * application's mStartPage to false only while this is still true.
	 */
	private boolean mIsFirstStart = true;

	private UpdateInspirationBroadcastReceiver updateInspirationBroadcastReceiver;

	/**
	 * Gates NewsDialog; while false, NewsDialog only logs and shows no dialog.
	 */
	private static final Boolean HAS_NEW_FEATURE = false;

	/**
	 * Static, so every instance shares it; when true JumpToPreviewCheck does nothing and onResume
	 * may finish the activity.
	 */
	public static boolean mFBPicking = false;
	private final String MINI_PREFERENCE = "MiniPreference";
	/**
	 * Request code passed to startActivityForResult for TutorialActivity and matched in
	 * onActivityResult.
	 */
	private static int REQUEST_TUTORIAL = 101;

	/**
	 * The overflow popup that is showing, if any; showPopup replaces it, and onPause and onDestroy
	 * dismiss it and set it to null.
	 */
	private PopupWindow mEditMenuPopupWindow = null;
	/**
	 * Cached what's-new dialog; NewsDialog builds it once and reshows it, and
	 * onConfigurationChanged drops it so it is rebuilt.
	 */
	private AlertDialog mAlertDialog = null;
	private Context mContext;
	private SharedPreferences mSharePrefs;
	private boolean UpdateFlag = false;
	private View mPopupWindowlayout;
	private View dialogView = null;
	/**
	 * False while the tutorial is pending, which holds back the permission and what's-new steps; a
	 * tutorial result of RESULT_OK sets it back to true.
	 */
	private boolean mShowPermissionDialog = true;
	public static boolean FeedBackHasInit = false ;
	private GTMConfig mGtmConfig;
	/**
	 * Time the what's-new dialog was shown; the OK handler sends the elapsed milliseconds.
	 */
	private long mShowDialogTime;
	// Screen view counter
	private long mScreenCounterMinStaySecDefault = 5000;
	/**
	 * Delay in milliseconds between leaving a tab and sending its view event; returning to the tab
	 * within this time cancels the send.
	 */
	private long mScreenCounterMinLeaveSecDefault = 2000;
	/**
	 * Start time of the open timing session for each tab index; four slots cover the most pages
	 * the adapter can hold.
	 */
	private long[] mStartTime = new long[4];
	/**
	 * Per-tab thread that is waiting to send a delayed view event; tabSelected interrupts it to
	 * cancel the send.
	 */
	private Thread[] mThread = new Thread[4];
	/**
	 * True when a tab has no open timing session, so the next tabSelected starts one; false while
	 * a session is open or a delayed send is still pending.
	 */
	private boolean[] mIsSendView = {true, true, true, true};
	/**
	 * Milliseconds already spent on the Inspiration tab before earlier pauses; tabPause adds to it
	 * and is reset to 0 once an event is sent.
	 */
	private int mTabInspirationTime = 0;

	/**
	 * Stays null unless findViews ran its market-region branch without an exception, so every use
	 * checks for null first.
	 */
	private ImageButton ImageButtonSearchingForInspiration = null;
	/**
	 * Saved playlist id; the value "searching_videos" is the one that shows the search button on
	 * tab 1.
	 */
	private String youTubeDefaultPlaylistId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Holds the current orientation until the window first gets focus; onWindowFocusChanged
		// then releases it.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		this.setTheme(R.style.MicroFilmTheme_TabMain);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Runs before super.onCreate; it prefers the saved state and falls back to the launch
		// intent.
		updateFbMessengerPick(savedInstanceState);
		// Passing null instead of the saved state stops the support fragment manager from
		// restoring old fragments, so the new instances added in setupViewPager are the ones
		// shown.
		super.onCreate(null);

		Log.d(TAG, "onCreate");
		MultiWindowUtils.updateStatusBar(this);

		try {
			// Builds on the current policy and only adds permission for disk reads and writes on
			// this thread, so any other StrictMode penalties stay in force.
			StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();
			StrictMode.ThreadPolicy newPolicy = new StrictMode.ThreadPolicy.Builder(old).permitDiskWrites().permitDiskReads().build();
			StrictMode.setThreadPolicy(newPolicy);
		} catch (Exception e) {
			e.printStackTrace();
		}

		setContentView(R.layout.activity_tab_main);
		mContext = this;
		mActivity = this;

		// load gtm config
		mGtmConfig = new GTMConfig(mActivity);
		// The listener is created in a field initializer, so it exists before this call; on
		// success it replaces the two screen-counter thresholds.
		mGtmConfig.loadGTMConfig(mUpdateGTMConfigListener);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		// clear badge count
		final Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
				i.putExtra("badge_count_package_name", "com.teltario.microfilm");
				i.putExtra("badge_count_class_name", "com.teltario.microfilm.tab.TabMainActivity");
				i.putExtra("badge_count", 0);
				TabMainActivity.this.sendBroadcast(i);
			}
		});
		mThread.start();

		// If country is CN and operator is CTA, read the CTA permission flag.
		if (GeoInfo.isCNSku() && GeoInfo.isCTA()) {
			try {
				SharedPreferences ctaSharedPreferences = this.getSharedPreferences(
						"CTA-shareprefs",
						Activity.MODE_PRIVATE);

				ctaSharedPreferences.getBoolean("CTA-Permission", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Create GoogleAnalytics
		AsusTracker.Create();

		// Must come before setupViewPager, because it looks up the pager, and before
		// setupOnClickListener, which checks the search button it may create.
		findViews();

		// With a limit of 3, every page within three positions of the current one is kept alive,
		// which covers all of the adapter's three or four pages.
		mViewPager.setOffscreenPageLimit(3);
		// Adapter first, then setupWithViewPager, which creates one tab per page; setupTabIcons
		// indexes those tabs, so it must run after.
		setupViewPager(mViewPager);

		mTabLayout.setupWithViewPager(mViewPager);
		setupTabIcons();

		setupTabSelectListener();
		setupOnClickListener();

		setMenuNotification();

		VideoAd.init(this);
		mFbInviteFriends = new FacebookInviteFriends(mActivity);

		// Handle the Start page when receiving a mini movie notification
		mIsInstant = getIntent().getBooleanExtra("isInstant", false);
		// Page index for the pager, 0 if missing; -1 for the instant extras marks them as absent.
		int pageId = getIntent().getIntExtra("pageId", 0);
		final int instant_id = getIntent().getIntExtra("instant_id", -1);
		final int instant_mode = getIntent().getIntExtra("instant_minimoivemode", -1);
		final int instant_dayType = getIntent().getIntExtra("mMiniMovieDayType", -1);

		// Notification launch path: it clears mStartPage, jumps to the requested page and then
		// either asks the user or goes straight to the mini movie.
		if (mIsInstant) {
			((MicroFilmImpl) getApplication()).mStartPage = false;
			Log.d(TAG, "mIsInstant: " + mIsInstant + ", pageId:"+ pageId);
			Log.d(TAG, "instant_id: " + instant_id + ", instant_mode:" + instant_mode);
			mViewPager.setCurrentItem(pageId);

			// Clears the extras on the intent; once isInstant is removed, onResume's later check
			// of the same intent reads false.
			getIntent().removeExtra("isInstant");
			getIntent().removeExtra("pageId");
			getIntent().removeExtra("instant_id");
			getIntent().removeExtra("instant_mode");
			getIntent().removeExtra("mDailyType");

			Log.e(TAG, "((MicroFilmImpl) getActivity().getApplication()).MicroFilmID: " + ((MicroFilmImpl) getApplication()).MicroFilmID);
			Log.e(TAG, "((MicroFilmImpl) getApplication()).mStartPage = " + ((MicroFilmImpl) getApplication()).mStartPage);
			Log.e(TAG, "mDailyType: " + instant_dayType);
			// Day types 0, 1 and 2 send weekday, weekend and weekly click events; any other value
			// sends nothing.
			switch(instant_dayType){
				case 0:
					AsusTracker.sendEvents(
							MicroFilmImpl.getAppContext(), "Instant MiniMovie (NEW)", "Notification", "Notification Click Weekday", null);
					break;
				case 1:
					AsusTracker.sendEvents(
							MicroFilmImpl.getAppContext(), "Instant MiniMovie (NEW)", "Notification", "Notification Click Weekend", null);
					break;
				case 2:
					AsusTracker.sendEvents(
							MicroFilmImpl.getAppContext(), "Instant MiniMovie (NEW)", "Notification", "Notification Click Weekly", null);
					break;
			}

			// ask the user to stop
			mIsInstant = false;
			// Asks first only when another task is recorded (MicroFilmID > 0) and both instant
			// extras are present; both answers finish this activity.
			if (((MicroFilmImpl) getApplication()).MicroFilmID > 0 && instant_id != -1 && instant_mode != -1) {
				Log.e(TAG, "Should show the dialog");
				final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// Yes opens the requested mini movie in a new task; No brings the
							// recorded task forward through JumpToPreviewCheck, which may itself
							// call finish before the finish below.
							case DialogInterface.BUTTON_POSITIVE:
								AsusTracker.sendEvents(
										MicroFilmImpl.getAppContext(), "Instant MiniMovie (NEW)", "Go into Preview Page", "Manually", null);
								((MicroFilmImpl) getApplication()).mStartPage = true;
								startMicroMovieActivity(instant_id, instant_mode);
								finish();
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								((MicroFilmImpl) getApplication()).mStartPage = true;
								JumpToPreviewCheck();
								finish();
								break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MicroFilmDialog);
				TextView tv = new TextView(this);
				tv.setText(getResources().getString(R.string.relunch_microfilm_msg, getResources().getString(R.string.micromovie_title)));
				tv.setPadding(30, 30, 30, 30);
				builder.setMessage(tv.getText()).setTitle(getResources().getString(R.string.notice));
				// Not cancelable, so back or an outside touch cannot dismiss the dialog without
				// one of the two buttons running.
				builder.setCancelable(false);
				builder.setNegativeButton(R.string.no, dialogClickListener);
				builder.setPositiveButton(R.string.yes, dialogClickListener);
				builder.create().show();
			} else {
				// When no task is recorded or an extra is missing, the movie opens at once; if
				// instant_mode is neither 1001 nor 1002, nothing starts but this activity still
				// finishes.
				AsusTracker.sendEvents(
						MicroFilmImpl.getAppContext(), "Instant MiniMovie (NEW)", "Go into Preview Page", "Automatically", null);
				((MicroFilmImpl) getApplication()).mStartPage = true;
				startMicroMovieActivity(instant_id, instant_mode);
				finish();
			}
		} else {
			// Normal launch: checks for a running preview task now and tells onResume to skip its
			// own check once.
			mJumpCheck = true;
			JumpToPreviewCheck();
			((MicroFilmImpl) getApplication()).mStartPage = true;
		}

		// Static flag shared with other code; it is reset on each create and on destroy.
		FeedBackHasInit = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = false;

		// The hardware menu key does the same as a tap on img_menu: it clears the
		// first-enter-menu-edit flag, refreshes the badge, opens the popup and consumes the key.
		if (keyCode == android.view.KeyEvent.KEYCODE_MENU) {
			mSharePrefs = getSharedPreferences("edit-shareprefs", Activity.MODE_PRIVATE);
			mSharePrefs.edit().putBoolean("first-enter-menu-edit", false).commit();
			setMenuNotification();
			showPopup(mActivity);
			rtn = true;
		} else {
			rtn = super.onKeyDown(keyCode, event);
		}

		return rtn;
	}

	private void findViews() {
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mTabLayout = (TabLayout) findViewById(R.id.tabs);
		mAppBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);

		// debug YouTube playlist
		if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() && GeoInfo.hasMarket(getApplicationContext())) {
			try {
				// Reads the saved playlist id, falling back to the official playlist id, which
				// decides whether the search button appears on tab 1.
				SharedPreferences sp = getSharedPreferences("youtube_playlists_sharedpref", 0);
				youTubeDefaultPlaylistId = sp.getString("youtube_playlists_sharedpref_id_key", YouTubeConstants.getOfficialAccountFormalPlaylistId());

				ImageButtonSearchingForInspiration = (ImageButton) findViewById(R.id.search_inspiration_imagebutton);

				// set light drawable for inspiration searching
				Drawable searchingDrawable = getApplicationContext().getResources().getDrawable(R.drawable.asus_ic_search_light_youtube);
				// SRC_IN keeps the icon's shape and replaces its colour with white.
				int color = getApplicationContext().getResources().getColor(R.color.white);
				searchingDrawable.setBounds(0, 0, searchingDrawable.getIntrinsicWidth(), searchingDrawable.getIntrinsicHeight());
				searchingDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
				ImageButtonSearchingForInspiration.setImageDrawable(searchingDrawable);

				// The ripple background needs Lollipop or later; older versions keep the layout's
				// own background.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					ImageButtonSearchingForInspiration.setBackground(getResources().getDrawable(R.drawable.startpage_port_ripple));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void setupTabIcons() {
		// Icon order must match the page order from setupViewPager: four icons when Inspiration
		// exists, three otherwise.
		if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() && GeoInfo.hasMarket(getApplicationContext())) {
			try {
				int[] tabIcons = {
						R.drawable.asus_microfilm_tab_creation_icon,
						R.drawable.asus_microfilm_tab_inspiration_icon,
						R.drawable.asus_microfilm_tab_recommend_icon,
						R.drawable.asus_microfilm_tab_my_work_icon
				};
				mTabLayout.getTabAt(0).setIcon(tabIcons[0]);
				mTabLayout.getTabAt(1).setIcon(tabIcons[1]);
				mTabLayout.getTabAt(2).setIcon(tabIcons[2]);
				mTabLayout.getTabAt(3).setIcon(tabIcons[3]);
			} catch(Resources.NotFoundException exception) {
				this.finish();
			}
		} else {
			int[] tabIcons = {
					R.drawable.asus_microfilm_tab_creation_icon,
					R.drawable.asus_microfilm_tab_recommend_icon,
					R.drawable.asus_microfilm_tab_my_work_icon
			};
			mTabLayout.getTabAt(0).setIcon(tabIcons[0]);
			mTabLayout.getTabAt(1).setIcon(tabIcons[1]);
			mTabLayout.getTabAt(2).setIcon(tabIcons[2]);
		}

		// Every tab gets the view_home_tab custom view; the null check covers index gaps.
		for(int i=0; i < mTabLayout.getTabCount(); i++) {
			TabLayout.Tab tab = mTabLayout.getTabAt(i);
			if (tab != null) {
				tab.setCustomView(R.layout.view_home_tab);
			}
		}

		// Marks the first tab's custom view as selected to match page 0 at start.
		mTabLayout.getTabAt(0).getCustomView().setSelected(true);
	}

	/**
	 * Insertion order fixes tab positions: 0 creation, 1 Inspiration (market regions only), then
	 * moments and my work. Without Inspiration, moments is at 1 and my work at 2.
	 */
	private void setupViewPager(ViewPager viewPager) {
		mViewPagerAdapter = new TabMainActivity.ViewPagerAdapter(getSupportFragmentManager());
		mViewPagerAdapter.addFrag(new MainActivity(), getResources().getString(R.string.home_title_creation));
		if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() && GeoInfo.hasMarket(getApplicationContext())) {
			mViewPagerAdapter.addFrag(new YouTubeVideoListFragment(), getResources().getString(R.string.home_title_inspiration));
		}
		mViewPagerAdapter.addFrag(new ThreeFragment(), getResources().getString(R.string.home_title_moments));
		mViewPagerAdapter.addFrag(new MyWorkFragment(), getResources().getString(R.string.mydraft_title));
		viewPager.setAdapter(mViewPagerAdapter);
	}

	private void setupTabSelectListener() {
		// Swiping pages updates the tab selection, which in turn runs the listener below.
		mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
		mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Starts or resumes this tab's timing before the page and title change.
				tabSelected(tab.getPosition());

				// What a position means depends on the region. For example, outside the market
				// regions position 1 is moments, so it sets that title and clears the moments red
				// dot.
				switch (tab.getPosition()) {
					case 0:
						mViewPager.setCurrentItem(0);
						mToolbar.setTitle(R.string.home_title_creation);
						break;
					case 1:
						mViewPager.setCurrentItem(1);
						if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() && GeoInfo.hasMarket(getApplicationContext())) {
							mToolbar.setTitle(R.string.home_title_inspiration);

							try {
								// getItem returns the instance held by the adapter, so this calls
								// loadVideos(false) on the live list fragment.
								if (mViewPagerAdapter != null && mViewPagerAdapter.getCount() > 1) {
									Fragment fragment = mViewPagerAdapter.getItem(1);
									if (fragment instanceof YouTubeVideoListFragment) {
										((YouTubeVideoListFragment) fragment).loadVideos(false);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							mToolbar.setTitle(R.string.home_title_moments);
							UpdateMomentsIcon(false);
						}
						break;
					case 2:
						mViewPager.setCurrentItem(2);
						if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() && GeoInfo.hasMarket(getApplicationContext())) {
							mToolbar.setTitle(R.string.home_title_moments);
							UpdateMomentsIcon(false);
						} else {
							mToolbar.setTitle(R.string.mydraft_title);
						}
						break;
					case 3:
						mViewPager.setCurrentItem(3);
						mToolbar.setTitle(R.string.mydraft_title);
						break;
					// Reached only by positions above 3, which this adapter does not produce; it
					// falls back to the stored title.
					default:
						mViewPager.setCurrentItem(tab.getPosition());
						mToolbar.setTitle(mViewPagerAdapter.getTabTitle(tab.getPosition()));
				}

				// The search button shows only on tab 1 and only while the saved playlist is
				// "searching_videos".
				if (ImageButtonSearchingForInspiration != null) {
					if (tab.getPosition() == 1 && youTubeDefaultPlaylistId != null && youTubeDefaultPlaylistId.equals("searching_videos")) {
						ImageButtonSearchingForInspiration.setVisibility(View.VISIBLE);
					} else {
						ImageButtonSearchingForInspiration.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				tabUnselected(tab.getPosition());
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				// Reselecting the Inspiration tab scrolls its list to the top; other tabs ignore
				// reselection.
				switch (tab.getPosition()) {
					case 1:
						if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() && GeoInfo.hasMarket(getApplicationContext())) {
							try {
								Fragment fragment = mViewPagerAdapter.getItem(1);
								if (fragment instanceof YouTubeVideoListFragment) {
									((YouTubeVideoListFragment) fragment).scrollVideoListToTop();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * Used from onResume: opens a new session for the visible tab whatever the previous state was.
	 */
	private void tabCounterInit(int tabPosition) {
		mStartTime[tabPosition] = System.currentTimeMillis();
		mIsSendView[tabPosition] = false;
	}

	/**
	 * With no session open, it starts one. Otherwise a delayed send is taken to be pending and is
	 * interrupted, which keeps the old start time so the visit continues.
	 */
	private void tabSelected(int tabPosition) {
		if (mIsSendView[tabPosition]) {
			mStartTime[tabPosition] = System.currentTimeMillis();
			mIsSendView[tabPosition] = false;
		} else {
			mThread[tabPosition].interrupt();
		}
	}

	/**
	 * endTime is taken before the delay so the wait is not counted. For example, selected at 0 and
	 * left at 7000 ms gives a stay of 7000 > 5000, so after 2000 ms an event with the label "0"
	 * (whole minutes) is sent unless the tab is reselected first.
	 */
	private void tabUnselected(final int tabPosition) {
		final long endTime = System.currentTimeMillis();
		String tabTitle = getENString(tabPosition);
		long timeStay = 0;

		// The Inspiration stay also includes time accumulated before earlier pauses.
		if (tabPosition == 1 && !GeoInfo.isCTA() && !GeoInfo.isCNSku() && GeoInfo.hasMarket(getApplicationContext())) {
			timeStay = (mTabInspirationTime + (endTime - mStartTime[tabPosition]));
		} else {
			timeStay = (endTime - mStartTime[tabPosition]);
		}

		// Short visits at or under the threshold send nothing and close the session at once.
		if (timeStay > mScreenCounterMinStaySecDefault) {
			mThread[tabPosition] = new Thread() {
				@Override
				public void run() {
					try {
						sleep(mScreenCounterMinLeaveSecDefault);
						if (tabPosition == 1 && !GeoInfo.isCTA() && !GeoInfo.isCNSku() && GeoInfo.hasMarket(getApplicationContext())) {
							String sendTime = getTime(mTabInspirationTime + (endTime - mStartTime[tabPosition]));
							AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "View Screen", "View " + tabTitle, tabTitle + " - " + sendTime, null);
							// The accumulated Inspiration time is spent once it has been reported.
							mTabInspirationTime = 0;
						} else {
							String sendTime = getTime((endTime - mStartTime[tabPosition]));
							AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "View Screen", "View " + tabTitle, tabTitle + " - " + sendTime, null);
						}
						// Reached only after a send; an interrupted thread leaves the flag false,
						// so the next tabSelected is taken as a return to the same session.
						mIsSendView[tabPosition] = true;
					} catch (InterruptedException e) {
						// do nothing
					}
				}
			};
			mThread[tabPosition].start();
		} else {
			mIsSendView[tabPosition] = true;
		}
	}

	/**
	 * On pause the Inspiration tab banks its time instead of reporting. For example, 3000 ms
	 * before pause plus 4000 ms after resume gives 7000 at unselect, which is reported.
	 */
	private void tabPause(int tabPosition) {
		long endTime = System.currentTimeMillis();

		if (tabPosition == 1 && !GeoInfo.isCTA() && !GeoInfo.isCNSku() && GeoInfo.hasMarket(getApplicationContext())) {
			// The difference is cast to int before being added to the int total.
			mTabInspirationTime += (int) (endTime - mStartTime[tabPosition]);
		} else {
			long timeStay = 0;

			if (tabPosition == 1 && !GeoInfo.isCTA() && !GeoInfo.isCNSku() && GeoInfo.hasMarket(getApplicationContext())) {
				timeStay = (endTime - mStartTime[tabPosition] + mTabInspirationTime);
			} else {
				timeStay = (endTime - mStartTime[tabPosition]);
			}

			// Other tabs report right away when over the threshold; otherwise they only close the
			// session.
			if (timeStay > mScreenCounterMinStaySecDefault) {
				String tabTitle = getENString(tabPosition);
				String sendTime = getTime(timeStay);
				AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "View Screen", "View " + tabTitle, tabTitle + " - " + sendTime, null);
				mTabInspirationTime = 0;
			} else {
				mIsSendView[tabPosition] = true;
			}
		}
	}

	/**
	 * timeStay stays 0 except for the Inspiration tab, so only that tab can send an event on
	 * destroy.
	 */
	private void tabDestroy(int tabPosition) {
		long endTime = System.currentTimeMillis();
		long timeStay = 0;

		if (tabPosition == 1 && !GeoInfo.isCTA() && !GeoInfo.isCNSku() && GeoInfo.hasMarket(getApplicationContext())) {
			timeStay = (mTabInspirationTime + (endTime - mStartTime[tabPosition]));
		}

		if (timeStay > mScreenCounterMinStaySecDefault) {
			String sendTime = getTime(timeStay);
			String tabTitle = getENString(tabPosition);
			AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "View Screen", "View " + tabTitle, tabTitle + " - " + sendTime, null);
			mTabInspirationTime = 0;
		} else {
			mIsSendView[tabPosition] = true;
		}
	}

	/**
	 * Maps a position to a title resource using the same region-dependent layout as the tabs, then
	 * loads it with an English locale so analytics labels do not vary with the device language.
	 */
	protected String getENString(int position) {
		int ResourceId;

		switch (position) {
			case 0:
				ResourceId = R.string.home_title_creation;
				break;
			case 1:
				if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() && GeoInfo.hasMarket(getApplicationContext())) {
					ResourceId = R.string.home_title_inspiration;
					break;
				}
				ResourceId = R.string.home_title_moments;
				break;
			case 2:
				if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() && GeoInfo.hasMarket(getApplicationContext())) {
					ResourceId = R.string.home_title_moments;
					break;
				}
				ResourceId = R.string.mydraft_title;
				break;
			case 3:
				ResourceId = R.string.mydraft_title;
				break;
			default:
				ResourceId = R.string.home_title_creation;
		}

		// Copies the current configuration, changes only the locale, and resolves the string
		// through a configuration context, leaving the activity's own resources unchanged.
		Configuration conf = new Configuration(mActivity.getResources().getConfiguration());
		conf.setLocale(new Locale("en"));
		Resources res = mActivity.createConfigurationContext(conf).getResources();

		return res.getString(ResourceId);
	}

	/**
	 * Whole minutes by integer division, capped: 125000 ms gives "2", and 600000 ms or more gives
	 * "10 above".
	 */
	private String getTime(long time) {
		return (time / 60000) >= 10 ? "10 above" : Long.toString(time / 60000);
	}

	/**
	 * On recreation the saved value wins over the launch intent, so the picking mode survives a
	 * restart.
	 */
	private void updateFbMessengerPick(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			mFBPicking = getIntent().getBooleanExtra("fb-messenger-picking-flag", false);
		} else {
			mFBPicking = savedInstanceState.getBoolean("fb-messenger-picking-flag", false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the picking flag under the same key updateFbMessengerPick reads.
		outState.putBoolean("fb-messenger-picking-flag", mFBPicking);
	}

	// Brings the running MicroFilm task to front, unless picking for fb-messenger.
	private void JumpToPreviewCheck() {
		// Needs a recorded task id, the application's InApp flag and no picking. The activity
		// finishes only when mStartPage is true; otherwise the task is moved forward and this
		// activity stays.
		if (((MicroFilmImpl) getApplication()).MicroFilmID > 0 && ((MicroFilmImpl) getApplication()).InApp  && !mFBPicking) {
			try {
				ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				// MOVE_TASK_WITH_HOME places the home screen behind the moved task; any exception
				// from the system call is only printed.
				activityManager.moveTaskToFront(((MicroFilmImpl) getApplication()).MicroFilmID, ActivityManager.MOVE_TASK_WITH_HOME);
				if(((MicroFilmImpl) getApplication()).mStartPage) {
					mIsFirstStart = false;
					// Clearing mIsFirstStart stops onDestroy from resetting mStartPage after this
					// deliberate finish.
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "[onDestroy]");

		// Release GoogleAnalytics
		AsusTracker.Destroy();

		if(mFbInviteFriends!=null)
			mFbInviteFriends.release();

		// Clears only the adapter's fragment list; the title list is left as it is.
		mViewPagerAdapter.release();

		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}

		if (mEditMenuPopupWindow != null) {
			mEditMenuPopupWindow.dismiss();
			mEditMenuPopupWindow = null;
		}
		// Resets the start-page flag unless JumpToPreviewCheck finished the activity on purpose.
		if(mIsFirstStart){
			((MicroFilmImpl) getApplication()).mStartPage = false;
		}

		// Reads the pager, which still exists at this point, to report the visible tab's last
		// session.
		tabDestroy(mViewPager.getCurrentItem());
		FeedBackHasInit = false ;

		// Static content-center objects are released only if they were created.
		if (ContentCenterActivity.getContentCallback() != null) {
			ContentCenterActivity.getContentCallback().releaseInstance();
		}
		if (ContentCenterActivity.getContentVendor() != null) {
			ContentCenterActivity.getContentVendor().deinit();
		}

		if (mGtmConfig != null) {
			// Unhooks the listener so a late config load does not call back into this destroyed
			// activity.
			mGtmConfig.removeGTMListener(mUpdateGTMConfigListener);
		}

		MicroFilmImpl.fixInputMethodManagerLeak(this);

		((MicroFilmImpl) getApplication()).onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "[onResume]");
		// The title comes from the adapter's list using the selected tab's index.
		mToolbar.setTitle(mViewPagerAdapter.getTabTitle(mTabLayout.getSelectedTabPosition()));

		// The tutorial shows when the key is true in both files, which is the default on a fresh
		// install; finishing it writes false to edit-shareprefs, which stops it coming back.
		mSharePrefs = getSharedPreferences("edit-shareprefs", Activity.MODE_PRIVATE);
		Boolean isShowTutorial = mSharePrefs.getBoolean("first-enter-minimovie", true);

		mSharePrefs = getSharedPreferences("first-enter-minimovie", Activity.MODE_PRIVATE);
		boolean isOrigMarkSet = mSharePrefs.getBoolean("first-enter-minimovie", true);

		if(isShowTutorial && isOrigMarkSet) {
			// Holds back the permission and what's-new steps below while the tutorial is pending.
			mShowPermissionDialog = false;

			Intent tutorialIntent = new Intent();
			tutorialIntent.setClass(this, TutorialActivity.class);
			tutorialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(tutorialIntent, REQUEST_TUTORIAL);
		}

		// In picking mode the activity closes when there is no messenger activity or when it
		// reports that it is complete.
		if (mFBPicking) {
			if (((MicroFilmImpl) getApplication()).mFbMessengerActivity == null || (((MicroFilmImpl) getApplication()).mFbMessengerActivity != null && ((MicroFilmImpl) getApplication()).mFbMessengerActivity.isComplete())) {
				finish();
			}
		}
		// Skip the jump check once when onCreate already did it.
		if(mJumpCheck == false) {
			// Skipped once after onCreate, which already ran the check.
			JumpToPreviewCheck();
		} else {
			mJumpCheck = false;
		}

		// Track Start Page
		AsusTracker.sendView(
			MicroFilmImpl.getAppContext(),"/StartPage"
		);

		boolean isInstant = getIntent().getBooleanExtra("isInstant", false);
		if(isInstant) {
			AsusTracker.sendEvents(
					MicroFilmImpl.getAppContext(), "Instant MiniMovie (NEW)", "Notification", "Notification Click Monthly", null);
		}

		// The Inspiration continue prompt comes first; when it shows, the permission and
		// what's-new steps are deferred to its cancel handler.
		if (!checkInspirationUpdateLatestVersion(getApplicationContext())) {
			// From M on, after the tutorial: if ShowAllRequestPermissions returns false and
			// storage is still denied, only storage is requested, and what's-new is considered
			// only once storage is granted.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mShowPermissionDialog) {
				// Show all request permission
				if (!PermissionCheck.ShowAllRequestPermissions(this)) {
					// If show all request permission return false, check storage permission
					if (!PermissionCheck.HasStoragePermission(this)) {
						// If has no storage permission, ask for storage permission
						PermissionCheck.ShowStorageRequestPermissions(this);
					} else {
						CheckVersionForNewsDialog();
					}
				}
			} else {
				CheckVersionForNewsDialog();
			}
		}

		VideoAd.saveFlag(this, 2);

		// Select a tab from the intent uri
		analyzeIntentUri();

		// Screen view counter
		tabCounterInit(mViewPager.getCurrentItem());

		// Update Inspiration tab icon
		updateInspirationTabIcon(false);

		// Created once and reused; onResume registers it and onPause unregisters it, so it is
		// registered at most once at a time.
		if (updateInspirationBroadcastReceiver == null) {
			updateInspirationBroadcastReceiver = new UpdateInspirationBroadcastReceiver();
		}
		// debug YouTube
		IntentFilter updateInspirationIntentFilter = new IntentFilter("update_youtube_playlist_intent");
		// The broadcast is local to this app through LocalBroadcastManager and is handled by
		// updateInspirationTabIcon.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(updateInspirationBroadcastReceiver, updateInspirationIntentFilter);

		// Sets the title again from the pager position, which analyzeIntentUri may have changed.
		setToolbarTitle(mViewPager.getCurrentItem());
	}

	@Override
	public void onBackPressed() {
		// While picking for Messenger, it calls setSendedData(true, null) on the messenger
		// activity before normal back handling.
		if (mFBPicking && ((MicroFilmImpl) getApplication()).mFbMessengerActivity != null) {
			((MicroFilmImpl) getApplication()).mFbMessengerActivity.setSendedData(true, null);
		}

		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");

		// Dismissed here so the popup does not outlive the visible activity.
		if (mEditMenuPopupWindow != null) {
			mEditMenuPopupWindow.dismiss();
			mEditMenuPopupWindow = null;
		}

		// Screen view counter
		tabPause(mViewPager.getCurrentItem());

		// debug YouTube playlist
		if (updateInspirationBroadcastReceiver != null) {
			// Pairs with the registration in onResume.
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(updateInspirationBroadcastReceiver);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.i(TAG, "onWindowFocusChanged");
		// Releases the orientation lock set in onCreate on every focus change.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The Facebook invite request code is checked first and its result passed to the invite
		// manager.
		if (requestCode == mFbInviteFriends.getFacebookInviteInitialized()) {
			mFbInviteFriends.getManager().onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == REQUEST_TUTORIAL) {
			// Cancelling the tutorial closes the activity. OK saves the flag and allows dialogs
			// again, and the onResume that follows runs the permission steps.
			if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			} else if (resultCode == Activity.RESULT_OK) {
				mSharePrefs = getSharedPreferences("edit-shareprefs", Activity.MODE_PRIVATE);
				mSharePrefs.edit().putBoolean("first-enter-minimovie", false).commit();
				mShowPermissionDialog = true;
			}
		}
	}

	/**
	 * Same position-to-title mapping as getENString but with localized titles; any other position
	 * leaves the title unchanged.
	 */
	private void setToolbarTitle(int position) {
		switch (position) {
			case 0:
				mToolbar.setTitle(R.string.home_title_creation);
				break;
			case 1:
				if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() && GeoInfo.hasMarket(getApplicationContext())) {
					mToolbar.setTitle(R.string.home_title_inspiration);
					break;
				}
				mToolbar.setTitle(R.string.home_title_moments);
				break;
			case 2:
				if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() && GeoInfo.hasMarket(getApplicationContext())) {
					mToolbar.setTitle(R.string.home_title_moments);
					break;
				}
				mToolbar.setTitle(R.string.mydraft_title);
				break;
			case 3:
				mToolbar.setTitle(R.string.mydraft_title);
				break;
			default:
				break;
		}
	}

	private void setupOnClickListener() {
		// Tapping the menu icon behaves like the hardware menu key in onKeyDown.
		findViewById(R.id.img_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mSharePrefs = getSharedPreferences("edit-shareprefs", Activity.MODE_PRIVATE);
				mSharePrefs.edit().putBoolean("first-enter-menu-edit", false).commit();
				setMenuNotification();
				showPopup(mActivity);
			}
		});

		// debug YouTube playlist
		if (ImageButtonSearchingForInspiration != null) {
			// Opens a dialog to search YouTube videos; any open popup is dismissed first.
			ImageButtonSearchingForInspiration.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mEditMenuPopupWindow != null) {
						mEditMenuPopupWindow.dismiss();
					}

					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT
					);

					final EditText editText = new EditText(mActivity);
					editText.setLayoutParams(lp);
					editText.setBackground(getResources().getDrawable(R.drawable.asus_microfilm_share_text));
					editText.setHint(R.string.search_youtube_playlist_hint);

					// Fills the field with the list fragment's current query, if that fragment is
					// at position 1.
					if (mViewPagerAdapter != null && mViewPagerAdapter.getCount() > 1) {
						Fragment fragment = mViewPagerAdapter.getItem(1);
						if (fragment instanceof YouTubeVideoListFragment) {
							String text = ((YouTubeVideoListFragment) fragment).getSearchParameterQ();
							editText.setText(text);
						}
					}

					final CheckBox checkbox = new CheckBox(mActivity);
					checkbox.setLayoutParams(lp);
					checkbox.setGravity(Gravity.LEFT);
					checkbox.setTextSize(20);
					checkbox.setText(mActivity.getResources().getString(R.string.search_youtube_playlist_for_developer));
					// The developer checkbox starts checked, so the developer flag stays on unless
					// the user unticks it.
					checkbox.setChecked(true);

					TextView orderedByText = new TextView(mActivity);
					orderedByText.setLayoutParams(lp);
					orderedByText.setGravity(Gravity.LEFT);
					orderedByText.setTextSize(20);
					orderedByText.setText(mActivity.getResources().getString(R.string.search_youtube_playlist_ordered_by));

					final Spinner orderedBySpinner = new Spinner(mActivity);
					ArrayAdapter<String> orderedByAdapter = new ArrayAdapter<String>(
							mActivity,
							android.R.layout.simple_spinner_item,
							YouTubeVideoListFragment.getOrderedByList());
					orderedByAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					orderedBySpinner.setAdapter(orderedByAdapter);
					orderedBySpinner.setLayoutParams(lp);
					orderedBySpinner.setSelection(0);

					// The dialog's layout holds the query field and the checkbox.
					LinearLayout linearLayout = new LinearLayout(mActivity);
					linearLayout.setOrientation(LinearLayout.VERTICAL);
					linearLayout.setLayoutParams(lp);
					linearLayout.addView(editText);
					linearLayout.addView(checkbox);

					AlertDialog alertDialog = new AlertDialog.Builder(mActivity, R.style.MicroFilmDialog).create();
					alertDialog.setTitle(R.string.search_youtube_playlist_title);
					alertDialog.setView(linearLayout, 20, 30,20, 30);

					// An empty query becomes null. Ordering is fixed to the first entry of
					// getOrderedByList, and the checkbox state overrides the earlier
					// setIsForDeveloper(true) before loadVideos(true) runs.
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
							getResources().getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										if (mViewPagerAdapter != null && mViewPagerAdapter.getCount() > 1) {
											Fragment fragment = mViewPagerAdapter.getItem(1);

											if (fragment instanceof YouTubeVideoListFragment) {
												if (editText != null && editText.getText() != null && !editText.getText().toString().isEmpty()) {
													((YouTubeVideoListFragment) fragment).setSearchParameterQ(editText.getText().toString());
												} else {
													((YouTubeVideoListFragment) fragment).setSearchParameterQ(null);
												}

												((YouTubeVideoListFragment) fragment).setIsForDeveloper(true);

												((YouTubeVideoListFragment) fragment).setOrderedBy(YouTubeVideoListFragment.getOrderedByList().get(0));

												if (checkbox != null) {
													((YouTubeVideoListFragment) fragment).setIsForDeveloper(checkbox.isChecked());
												}

												((YouTubeVideoListFragment) fragment).loadVideos(true);
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});

					// Cancel runs the cancel listener, which only logs.
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
							getResources().getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});

					alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Log.d(TAG, "cancel searching YouTube playlist");
						}
					});

					alertDialog.show();
				}
			});
		}
	}

	/**
	 * The badge shows only when first-enter-menu-edit is true (default false) and the device is in
	 * a market region. Each branch sets the portrait or landscape ripple for the current
	 * orientation.
	 */
	private void setMenuNotification() {
		mSharePrefs = getSharedPreferences("edit-shareprefs", Activity.MODE_PRIVATE);
		Boolean menuFirstEnter = mSharePrefs.getBoolean("first-enter-menu-edit", false);
		Boolean landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		ImageButton button = (ImageButton) findViewById(R.id.img_menu);
		final ImageView menuBadge = (ImageView) findViewById(R.id.new_menu_badge);
		if (!menuFirstEnter) {
			if (!landscape) {
				menuBadge.setVisibility(View.GONE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					findViewById(R.id.img_menu).setBackground(getResources().getDrawable(R.drawable.startpage_port_ripple));
				}
			} else {
				menuBadge.setVisibility(View.GONE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					findViewById(R.id.img_menu).setBackground(getResources().getDrawable(R.drawable.startpage_land_ripple));
				}
			}
		} else {
			if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() && GeoInfo.hasMarket(this)) {
				if (!landscape) {
					menuBadge.setVisibility(View.VISIBLE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						findViewById(R.id.img_menu).setBackground(getResources().getDrawable(R.drawable.startpage_port_ripple));
					}
				} else {
					menuBadge.setVisibility(View.VISIBLE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						findViewById(R.id.img_menu).setBackground(getResources().getDrawable(R.drawable.startpage_land_ripple));
					}
				}
			} else {
				if (!landscape) {
					menuBadge.setVisibility(View.GONE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						findViewById(R.id.img_menu).setBackground(getResources().getDrawable(R.drawable.startpage_port_ripple));
					}
				} else {
					menuBadge.setVisibility(View.GONE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						findViewById(R.id.img_menu).setBackground(getResources().getDrawable(R.drawable.startpage_land_ripple));
					}
				}
			}
		}
	}

	/**
	 * Inflates the menu layout, replaces any popup already showing, places it at the right edge,
	 * and then wires each row.
	 */
	public void showPopup(final Activity context) {
		LayoutInflater layoutInflater;
		LinearLayout viewGroup = (LinearLayout) context.findViewById(R.id.popup_entrance);
		layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.asus_microfilm_entrence_menulist_view, viewGroup);

		// Closes the previous popup before the field is overwritten, so it is not left on screen
		// with no reference.
		if (mEditMenuPopupWindow != null && mEditMenuPopupWindow.isShowing()) {
			mEditMenuPopupWindow.dismiss();
		}

		mEditMenuPopupWindow = new PopupWindow(context);
		mEditMenuPopupWindow.setContentView(layout);
		mEditMenuPopupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		mEditMenuPopupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		mEditMenuPopupWindow.setFocusable(true);
		// A non-null background drawable lets the focusable popup be closed by an outside touch or
		// back on older platform versions.
		mEditMenuPopupWindow.setBackgroundDrawable(new BitmapDrawable());

		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The x offset is the larger of width and height, at least the screen width in either
		// orientation, which pushes the popup to the right edge.
		int screenRightMargin = Math.max(metrics.widthPixels, metrics.heightPixels);
		mEditMenuPopupWindow.showAtLocation(layout, Gravity.NO_GRAVITY, screenRightMargin, Gravity.RIGHT);
		mEditMenuPopupWindow.update();

		mSharePrefs = getSharedPreferences("edit-shareprefs", Activity.MODE_PRIVATE);
		final RelativeLayout menu_update_button = (RelativeLayout) layout.findViewById(R.id.menu_entrance_update_button);

		// Keeps the inflated menu view in a field.
		mPopupWindowlayout = layout;

		// Only with UpdateFlag set does the update row appear and the badge flag get set to true;
		// outside market regions the row is hidden again.
		if (UpdateFlag) {
			menu_update_button.setVisibility(View.VISIBLE);
			mSharePrefs = getSharedPreferences("edit-shareprefs", Activity.MODE_PRIVATE);
			mSharePrefs.edit().putBoolean("first-enter-menu-edit", true).commit();
			setMenuNotification();

			// set ripple effect
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				setRippleEffect(menu_update_button);
			}

			if (GeoInfo.isCNSku() || GeoInfo.isCTA() || !GeoInfo.hasMarket(mActivity)) {
				menu_update_button.setVisibility(View.GONE);
			}
		}

		// Opens this app's store page with a referrer parameter; a failure to start the activity
		// is only printed.
		menu_update_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.teltario.microfilm&referrer=utm_source%3DMiniMovie"));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		LinearLayout menu_uservoice_button = (LinearLayout) layout.findViewById(R.id.menu_entrance_uservoice_button);

		// set ripple effect
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setRippleEffect(menu_uservoice_button);
		}

		menu_uservoice_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AsusTracker.sendEvents(
						MicroFilmImpl.getAppContext(), "DropDown Menu", "Select Action", "UserFeedback", null);
				try {
					// Tries the feedback app's deep link first, then the store page for the
					// feedback app, else logs; the popup is dismissed in every case.
					if (MicroFilmImpl.isUserFeedbackAvailable(getApplicationContext())) {
						Intent intent = new Intent();
						String url = "asussupport://article/ekm/catalog/ZenUI-MiniMovie";
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					} else if (MicroFilmImpl.isPlayStoreAvailable(getApplicationContext())) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.teltario.userfeedback"));
						startActivity(intent);
					} else {
						Log.e(TAG, "UserVoice error");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				mEditMenuPopupWindow.dismiss();
			}
		});

		LinearLayout menu_about_button = (LinearLayout) layout.findViewById(R.id.menu_entrance_about_button);

		// set ripple effect
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setRippleEffect(menu_about_button);
		}

		menu_about_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AsusTracker.sendEvents(
						MicroFilmImpl.getAppContext(), "DropDown Menu", "Select Action", "About", null);
				Intent intent = new Intent();
				// Starts the about screen by explicit class name.
				intent.setClassName("com.teltario.microfilm", "com.teltario.microfilm.about.AboutActivity");
				startActivity(intent);
				mEditMenuPopupWindow.dismiss();
			}
		});

		// debug YouTube playlist
		LinearLayout switch_youtube_playlist_button = (LinearLayout) layout.findViewById(R.id.menu_youtube_playlist_button);
		View line = (View) layout.findViewById(R.id.menu_youtube_playlist_button_line);
		try {
			// The playlist switch row shows only in market regions and only when the fragment's
			// static playlist map has entries; any exception hides it.
			if (switch_youtube_playlist_button != null && line != null && mViewPagerAdapter != null && !GeoInfo.isCNSku() && !GeoInfo.isCTA() && GeoInfo.hasMarket(this)) {
				mViewPagerAdapter.getItem(1);

				if ((YouTubeVideoListFragment.getYouTubePlaylistsId() != null) && (YouTubeVideoListFragment.getYouTubePlaylistsId().size() > 0)) {
					switch_youtube_playlist_button.setVisibility(View.VISIBLE);
					line.setVisibility(View.VISIBLE);

					// set ripple effect
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						setRippleEffect(switch_youtube_playlist_button);
					}

					SharedPreferences sp = mContext.getSharedPreferences("youtube_playlists_sharedpref", 0);
					String defaultPlaylistId = sp.getString("youtube_playlists_sharedpref_id_key", YouTubeConstants.getOfficialAccountFormalPlaylistId());
					// Finds the index of the entry whose id matches the saved id. For example,
					// with keys A, B and C and B's id saved, position is 1; with no match it stays
					// -1 and nothing is pre-checked.
					int position = -1;
					List<String> playlistsName = new ArrayList<String>();
					for (String name : YouTubeVideoListFragment.getYouTubePlaylistsId().keySet()) {
						playlistsName.add(name);
						if (YouTubeVideoListFragment.getYouTubePlaylistsId().get(name).equals(defaultPlaylistId)) {
							position = playlistsName.indexOf(name);
						}
					}

					final int defaultPosisiton = position;
					switch_youtube_playlist_button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (mEditMenuPopupWindow != null) {
								mEditMenuPopupWindow.dismiss();
							}

							AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.MicroFilmDialog);

							builder.setTitle(R.string.switch_youtube_playlist);
							// No item listener; the checked row is read from the list view when
							// Yes is pressed.
							builder.setSingleChoiceItems(playlistsName.toArray(new String[playlistsName.size()]), defaultPosisiton, null);

							builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									try {
										// If nothing is checked, the position is -1 and the lookup
										// throws; the catch only prints it, so no switch happens.
										final int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
										final String playlistName = (String) ((AlertDialog) dialog).getListView().getAdapter().getItem(selectedPosition);
										final String playlistId = YouTubeVideoListFragment.getYouTubePlaylistsId().get(playlistName);
										Log.d(TAG, "selectedPosition = " + selectedPosition);
										Log.d(TAG, "switch YouTube Playlist to: " + playlistName + ", id = " + playlistId);

										// Updating the field lets the search button's visibility
										// change at once; the id is saved with apply on a
										// background thread.
										youTubeDefaultPlaylistId = playlistId;

										if (ImageButtonSearchingForInspiration != null) {
											if (youTubeDefaultPlaylistId != null && youTubeDefaultPlaylistId.equals("searching_videos") && mTabLayout != null && mTabLayout.getSelectedTabPosition() == 1) {
												ImageButtonSearchingForInspiration.setVisibility(View.VISIBLE);
											} else {
												ImageButtonSearchingForInspiration.setVisibility(View.GONE);
											}
										}

										Thread thread = new Thread() {
											public void run() {
												try {
													SharedPreferences sp = mContext.getSharedPreferences("youtube_playlists_sharedpref", 0);
													SharedPreferences.Editor editor = sp.edit();
													editor.putString("youtube_playlists_sharedpref_id_key", playlistId);
													editor.apply();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										};
										thread.start();

										// The list is not reloaded here; the toast asks the user
										// to refresh it.
										Toast.makeText(mActivity, "Please refresh Inspiration list.", Toast.LENGTH_SHORT).show();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});

							builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									Log.d(TAG, "cancel switching YouTube playlist");
								}
							});

							builder.show();
						}
					});
				} else {
					// An empty playlist map hides both the row and its divider line.
					switch_youtube_playlist_button.setVisibility(View.GONE);
					line.setVisibility(View.GONE);
				}
			} else {
				if (switch_youtube_playlist_button != null) {
					switch_youtube_playlist_button.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			// On any failure the switch row and its line are hidden.
			e.printStackTrace();

			if (switch_youtube_playlist_button != null) {
				switch_youtube_playlist_button.setVisibility(View.GONE);
			}

			if (line != null) {
				line.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Overloads for LinearLayout and RelativeLayout rows; the popup calls them only on Lollipop or
	 * later.
	 */
	public void setRippleEffect(LinearLayout ly) {
		ly.setBackground(getResources().getDrawable(R.drawable.popupmenu_item_ripple_selector));
	}

	public void setRippleEffect(RelativeLayout ly) {
		ly.setBackground(getResources().getDrawable(R.drawable.popupmenu_item_ripple_selector));
	}

	private void NewsDialog() {
		Log.i(TAG, "NewsDialog: ");
		// The dialog is built once and reused; later calls only show the cached instance again.
		if (HAS_NEW_FEATURE) {
			mShowDialogTime = System.currentTimeMillis();
			if (mAlertDialog == null) {
				Log.i(TAG, "NewsDialog: mAlertDialog == null");
				LayoutInflater inflater = getLayoutInflater();
				// A multi-window ratio of 3 picks the wide layout; every other ratio uses the
				// narrow one.
				if (MultiWindowUtils.calculateMultiWindowRatio(this) == 3) {
					dialogView = inflater.inflate(R.layout.asus_microfilm_whatnews_dialog, null); // wide view
				} else {
					dialogView = inflater.inflate(R.layout.asus_microfilm_whatnews_dialog_multi_window, null); // no wide view
				}

				WhatsNewUtils.setHtmlText((TextView) dialogView.findViewById(R.id.tv_news_1_main));
				WhatsNewUtils.setPickerOnClickListener(dialogView.findViewById(R.id.tv_news_1_main), this);

				WhatsNewUtils.setHtmlText((TextView) dialogView.findViewById(R.id.tv_news_2_main));
				WhatsNewUtils.setTreasureBoxOnClickListener(dialogView.findViewById(R.id.tv_news_2_main), "VideoShow", this);

				WhatsNewUtils.setHtmlText((TextView) dialogView.findViewById(R.id.tv_news_3_main));

				AlertDialog.Builder newsDialog = new AlertDialog.Builder(mActivity, R.style.WhatsNewDialogStyle);
				newsDialog.setView(dialogView);
				newsDialog.setCancelable(true);
				mAlertDialog = newsDialog.create();

				// What's New Dialog transparent border.
				mAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				mAlertDialog.show();
				// The size is set after show, once the window exists: content width and full
				// height.
				mAlertDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);

				// btn_ok
				Button buttonPositive = (Button) mAlertDialog.findViewById(R.id.ok_button_news);
				buttonPositive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Track WhatsNew Dialog OK button click
						AsusTracker.sendTimes(
								MicroFilmImpl.getAppContext(), "Button Press", "Whats News", "OK",System.currentTimeMillis()-mShowDialogTime
						);
						mAlertDialog.dismiss();
					}
				});

				// Looks up the platform title divider by name; when it is missing the lookup
				// returns null and nothing is coloured.
				int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
				View titleDivider = mAlertDialog.findViewById(titleDividerId);
				if (titleDivider != null) {
					titleDivider.setBackgroundColor(getResources().getColor(R.color.default_title_indicator_footer_line_color));
				}
			} else {
				mAlertDialog.show();
			}
		}
	}

	/**
	 * Skipped when launched from a feedback push notification. Otherwise what's-new is shown once
	 * per installed version code.
	 */
	private void CheckVersionForNewsDialog() {
		if (!getIntent().getBooleanExtra("uf_sdk_from_push_notification", false)) {
			mSharePrefs = getSharedPreferences("edit-shareprefs", Activity.MODE_PRIVATE);
			PackageInfo info;
			int mVersionCode = 0;
			try {
				info = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
				// If the package lookup fails, the version stays 0.
				mVersionCode = info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The default of -1 makes the first run differ from any real version. For example,
			// stored 40 and installed 41 shows the dialog and stores 41.
			int pre_VersionCode = mSharePrefs.getInt("First-news-msg-versioncode", -1);
			Log.d(TAG, "New VersionCode: " + mVersionCode + ", Old VersionCode: " + pre_VersionCode);

			// Also needs mShowPermissionDialog, so nothing is shown or stored while the tutorial
			// is pending.
			if ((pre_VersionCode != mVersionCode) && mShowPermissionDialog) {
				NewsDialog();
				((MicroFilmImpl) getApplication()).setMonthlyNotifyDate();
				mSharePrefs.edit().putInt("First-news-msg-versioncode", mVersionCode).commit();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "onConfigurationChanged()");

		MultiWindowUtils.updateStatusBar(this);
		// Badge and ripple backgrounds depend on orientation, so they are set again here.
		setMenuNotification();

		// A showing what's-new dialog is dropped and rebuilt so NewsDialog can pick the layout for
		// the new window ratio.
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
			NewsDialog();
		}
	}

	// debug YouTube playlist
	private boolean checkInspirationUpdateLatestVersion(final Context context) {
		boolean isFoundRecord = false;
		Log.d(TAG, "checkInspirationUpdateLatestVersion");
		try {
			// check version
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int versionCode = packageInfo.versionCode;
			SharedPreferences sp = context.getSharedPreferences("youtube_video_sharedpref", 0);
			if (sp != null) {
				int oldVersionCode = sp.getInt("versionCode_key", versionCode);
				// For example, stored 40 and installed 41 shows the continue prompt.
				if (oldVersionCode < versionCode) {
					isFoundRecord = true;

					AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MicroFilmDialog);
					builder.setMessage(R.string.youtube_video_continue);

					// Yes opens the detail screen only when the restored video data has a
					// non-empty id. The button closes the dialog without cancelling it, so the
					// cleanup in the cancel listener does not run.
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Log.d(TAG, "checkInspirationUpdateLatestVersion onclick positive button");

							try {
								Intent intent = new Intent();
								intent.setClass(getApplicationContext(), YouTubeVideoDetailActivity.class);
								YouTubeVideoData data = new YouTubeVideoData(context);

								if (data != null && (data.getId() != null && !data.getId().isEmpty())) {
									intent.putExtra("intent_extra_video_data", data);
									mActivity.startActivity(intent);

									AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Inspiration", "Continue after updated", "Yes", null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

					// Cancelling (No or back) clears the record, sends the "No" event, and then
					// runs the permission and what's-new steps that onResume skipped.
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Log.d(TAG, "checkInspirationUpdateLatestVersion onCancel");

							try {
								clearInspirationUpdateLatestVersion(getApplicationContext());
								AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Inspiration", "Continue after updated", "No", null);
							} catch (Exception e) {
								e.printStackTrace();
							}

                            // Same chain as in onResume, run here because onResume returned early
                            // while this prompt was shown.
                            if (Build.VERSION.SDK_INT >= 23 && mShowPermissionDialog) {
                            	// Show all request permission
								if (PermissionCheck.ShowAllRequestPermissions(mActivity)) {
								} else {
									// If show all request permission return false, check storage permission
									if (!PermissionCheck.HasStoragePermission(mActivity)) {
										// If has no storage permission, ask for storage permission
										PermissionCheck.ShowStorageRequestPermissions(mActivity);
									} else {
										CheckVersionForNewsDialog();
									}
								}
                            } else {
								CheckVersionForNewsDialog();
							}
						}
					});

					builder.show();
				} else {
					clearInspirationUpdateLatestVersion(getApplicationContext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isFoundRecord;
	}

	/**
	 * Clears the whole youtube_video_sharedpref file off the main thread; apply writes
	 * asynchronously.
	 */
	private void clearInspirationUpdateLatestVersion(final Context context) {
		Log.d(TAG, "clearInspirationUpdateLatestVersion");
		Thread thread = new Thread() {
			public void run() {
				try {
					SharedPreferences sp = context.getSharedPreferences("youtube_video_sharedpref", 0);
					SharedPreferences.Editor editor = sp.edit();
					editor.clear();
					editor.apply();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Static with a weak reference, so a pending config load does not keep the activity alive.
	 */
	private static class MyUpdateGTMConfigListener implements GTMConfig.UpdateGTMConfigListener {
		private final WeakReference<TabMainActivity> mActivity;

		public MyUpdateGTMConfigListener(TabMainActivity activity) {
			mActivity = new WeakReference<TabMainActivity>(activity);
		}

		@Override
		public void onUpdateDone() {
			// The config gives seconds; times 1000 gives the millisecond thresholds, so 5 becomes
			// 5000.
			mActivity.get().mScreenCounterMinStaySecDefault = mActivity.get().mGtmConfig.getScreenCounterMinStaySec() * 1000;
			mActivity.get().mScreenCounterMinLeaveSecDefault = mActivity.get().mGtmConfig.getScreenCounterMinLeaveSec() * 1000;

			// Passes the loaded config on for the playlist version check.
			PowerConnectionReceiver.checkYouTubePlaylistsVersionFromGTM(mActivity.get().getApplicationContext(), mActivity.get().mGtmConfig);
		}

		@Override
		public void onUpdateFail() {

		}
	}

	/**
	 * Field initializers run during construction, before onCreate calls loadGTMConfig with this
	 * listener.
	 */
	private GTMConfig.UpdateGTMConfigListener mUpdateGTMConfigListener = new MyUpdateGTMConfigListener(this);

	/**
	 * Modes 1001 and 1002 build the same intent except for MiniMovieMode; any other mode starts
	 * nothing. NEW_TASK with CLEAR_TOP opens it in a new task or clears activities above an
	 * existing one.
	 */
	private void startMicroMovieActivity(int instant_id, int instant_mode){
		Intent mIntent = new Intent();
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		switch(instant_mode) {
			case 1001:
				mIntent.putExtra("FromWhere", 1);
				mIntent.putExtra("IsInstant", true);
				mIntent.setClass(mActivity.getApplicationContext(), MicroMovieActivity.class);
				mIntent.putExtra("FromProject", true);
				mIntent.putExtra("MiniMovieMode", 1001);
				mIntent.putExtra("RecommendID", instant_id);
				mActivity.startActivity(mIntent);
				break;

			case 1002:
				mIntent.putExtra("FromWhere", 1);
				mIntent.putExtra("IsInstant", true);
				mIntent.setClass(mActivity.getApplicationContext(), MicroMovieActivity.class);
				mIntent.putExtra("FromProject", true);
				mIntent.putExtra("MiniMovieMode", 1002);
				mIntent.putExtra("RecommendID", instant_id);
				mActivity.startActivity(mIntent);
				break;
		}

	}

	/**
	 * Handles launches whose URI scheme matches push_notification_uri_tabmain and picks a tab from
	 * the host; any other host selects tab 0.
	 */
	private void analyzeIntentUri() {
		try {
			Intent intent = getIntent();

			if ((intent != null) && (intent.getData() != null)) {
				Uri uri = intent.getData();

				Log.d(TAG, "analyzeIntentUri()");

				String scheme = uri.getScheme();

				if ((scheme != null) && scheme.equals(getResources().getString(R.string.push_notification_uri_tabmain))) {
					String host = uri.getHost();
					int position = 0;

					if (host != null) {
						// The host must contain the lowercased English tab title. For example, a
						// host containing the moments title selects 2 in market regions and 1
						// elsewhere; Inspiration is matched only in market regions.
						if (host.contains(getENString(this, R.string.home_title_inspiration).trim().toLowerCase()) && !GeoInfo.isCNSku() && !GeoInfo.isCTA() && GeoInfo.hasMarket(getApplicationContext())) {
							position = 1;
						} else if (host.contains(getENString(this, R.string.home_title_moments).trim().toLowerCase())) {
							if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() && GeoInfo.hasMarket(getApplicationContext())) {
								position = 2;
							} else {
								position = 1;
							}
						}
					}

					if (mTabLayout != null && mViewPager != null) {
						// Selecting the tab runs the tab listener, which also moves the pager and
						// sets the title.
						mTabLayout.getTabAt(position).select();
						mViewPager.setCurrentItem(position);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same English-locale lookup as getENString(int), but for a given resource id and context.
	 */
	private String getENString(Context context, int ResourceId) {
		Configuration conf = new Configuration(context.getResources().getConfiguration());
		conf.setLocale(new Locale("en"));
		Resources res = context.createConfigurationContext(conf).getResources();

		return res.getString(ResourceId);
	}

	/**
	 * Holds fragments and titles in two lists kept at the same index; getItem returns the stored
	 * instance, so the activity can call methods on live fragments.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> mFragmentList = new ArrayList<>();
		private final List<String> mFragmentTitleList = new ArrayList<>();

		public ViewPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}

		public void addFrag(Fragment fragment, String title) {
			mFragmentList.add(fragment);
			mFragmentTitleList.add(title);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Returning null gives tabs created by setupWithViewPager no text; icons and custom
			// views supply their content.
			return null;
		}

		public String getTabTitle(int position) {
			return mFragmentTitleList.get(position);
		}

		/**
		 * After this getCount is 0, but getTabTitle still works because the title list is kept.
		 */
		public void release() {
			mFragmentList.clear();
		}
	}

	/**
	 * The Inspiration icon is at tab 1 only in market regions, hence the guard. When clearing, it
	 * sets the plain icon and after 3000 ms broadcasts a launcher badge count of 0; otherwise the
	 * red dot follows the stored flag.
	 */
	public void updateInspirationTabIcon(boolean clearCompulsively) {
		try {
			if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() && GeoInfo.hasMarket(getApplicationContext()) && mTabLayout != null) {
				Log.d(TAG, "updateInspirationTabIcon");
				if (clearCompulsively) {
					mTabLayout.getTabAt(1).setIcon(R.drawable.asus_microfilm_tab_inspiration_icon);

					// Created on the calling thread, so the delayed broadcast runs on that
					// thread's looper.
					Handler handler = new Handler();
					handler.postDelayed(
							new Runnable() {
								public void run() {
									try {
										Intent i = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
										i.putExtra("badge_count_package_name", "com.teltario.microfilm");
										i.putExtra("badge_count_class_name", "com.teltario.microfilm.tab.TabMainActivity");
										i.putExtra("badge_count", 0);
										getApplicationContext().sendBroadcast(i);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, 3000);
				} else {
					// The red-dot flag defaults to false, which gives the plain icon.
					boolean isShowRedDot = getApplicationContext().getSharedPreferences("youtube_playlists_sharedpref", 0).getBoolean("youtube_playlists_sharedpref_red_dot_key", false);
					if (isShowRedDot) {
						mTabLayout.getTabAt(1).setIcon(R.drawable.asus_microfilm_tab_inspiration_icon_with_red_dot);
					} else {
						mTabLayout.getTabAt(1).setIcon(R.drawable.asus_microfilm_tab_inspiration_icon);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the Inspiration icon on the local playlist-update broadcast, but only while the
	 * activity is neither finishing nor destroyed.
	 */
	private class UpdateInspirationBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("update_youtube_playlist_intent") &&
					//For checking Activity is running
					mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
				updateInspirationTabIcon(false);
			}
		}
	}

	/**
	 * The moments tab is at index 2 with Inspiration and at 1 without it. Clearing the dot also
	 * stores show_red_dot as false in MiniPreference.
	 */
	public void UpdateMomentsIcon(boolean isShowRedDot){
		if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() && GeoInfo.hasMarket(getApplicationContext())) {
			if(isShowRedDot) {
				mTabLayout.getTabAt(2).setIcon(R.drawable.asus_microfilm_tab_recommend_icon_with_red_dot);
			} else {
				mTabLayout.getTabAt(2).setIcon(R.drawable.asus_microfilm_tab_recommend_icon);
				getSharedPreferences(MINI_PREFERENCE, Activity.MODE_PRIVATE).edit().putBoolean("show_red_dot", false).apply();
			}
		} else {
			if (isShowRedDot) {
				mTabLayout.getTabAt(1).setIcon(R.drawable.asus_microfilm_tab_recommend_icon_with_red_dot);
			} else {
				mTabLayout.getTabAt(1).setIcon(R.drawable.asus_microfilm_tab_recommend_icon);
				getSharedPreferences(MINI_PREFERENCE, Activity.MODE_PRIVATE).edit().putBoolean("show_red_dot", false).apply();
			}
		}
	}
}
