package com.teltario.microfilm.preview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.engine.Player;
import com.teltario.microfilm.script.video.VideoShow;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.util.Tutorial;
import com.teltario.microfilm.videotrimmer.TrimActivity;
import java.util.ArrayList;

public class VideoShowActivity extends PreviewContext 
					implements Player.PlayerCallBack, VideoShow.OnVideoScriptListener {
	
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private GridView mThemeGridView;
	private VideoAdapter mVideoAdapter;
	private VideoShowControlPanel mControlPanel;
	private Player mPlayer;
	private VideoShowSurfaceView mMicroView;
	public boolean isPlaying;
	private boolean isPause;
	private ImageButton mPreviewPlayBtn;
	private ImageButton mEditMusicBtn;
	private ImageButton mProEditBtn;
	private ImageButton mTrimBtn;
	private ImageButton mSubtitleBtn;
	private boolean mBtnDisable = false;
	public boolean mIsPauseAfterSeek;
	public boolean mIsSeek;
	public boolean mIsSetupPauseStateDone;
	AlertDialog mStopSaveDialog;
	private int mPreviewRatio;
	private boolean mFileLost;
	private Tutorial mTutorial;
	private ProgressDialog mRotateProgressDialog;
	private boolean mIsShowToast;
	private boolean mIsInSharePage;
	private boolean mIsInMyWorkPage;
	private int goDirect;

	private static int sActivityId;
	
	private static boolean mIsSaving;
	private boolean mIsThisActivitySaving;

	private ProgressBar mSetupThemeProgressBar;
	private boolean mIsMicroViewSetLayoutListener;
	private EditText mMyWorkEditText;

	private int mMicroViewRootContainerWidth;
	private int mMicroViewRootContainerHeight;
	
	private static String mMyWorkEditTextString;
	private AlertDialog mMyWorkRenameDialog;

	private ArrayList<String> mUserInputVideoPath;
	private ArrayList<VideoShow.UserVideoInfo> mUserVideoInfo;

	View.OnLayoutChangeListener mPreviewOnLayoutChangeListener;
	private AbsListView.OnScrollListener mScrollListener;
	
	private void initView() {
		mSetupThemeProgressBar = (ProgressBar) findViewById(R.id.setupThemeProgressBar);
		
		// The shuffle button stays in the layout but is shrunk to 1 x 1 and hidden.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(1,1);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		View view = findViewById(R.id.microMovie_shuffle_button);
		view.setLayoutParams(layoutParams);
		view.setVisibility(View.INVISIBLE);
		
		view = findViewById(R.id.new_shuffle_badge);
		view.setVisibility(View.GONE);
		//For set micromovie play button
		mPreviewPlayBtn = (ImageButton) findViewById(R.id.micromovie_control_btn);
		mPreviewPlayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same play, pause and resume rules as tapping the preview in EnableTouchEvent.
				// When nothing is playing, DoPlay starts playback.
				if (!mBtnDisable) {
					if (isPlaying) {
						if (isPause) {
							MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ",
									"onClick (L:868): ControlResume(true)", null);
	                        mControlPanel.ControlResume(true);
						} else {
	                        mControlPanel.ControlPause(true);
						}
					} else {
						MicroFilmImpl.debugLog('d', "VideoShowActivity", "(debugPlay) ",
								"onClick (L:877): DoPlay", null);
	                    DoPlay();
	                }
	            }
			}
		});
		View view2 = findViewById(R.id.asus_micromovie_editslector_video_show);
		mEditMusicBtn = (ImageButton) view2
				.findViewById(R.id.asus_micromovie_editselector_music);
		mEditMusicBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mBtnDisable) {
					if (isPlaying)
						mControlPanel.ControlPause(true);
					AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "DropDown Menu", "Select Action-Videoshow", "Edit Music", null);
					startEditMusicActivity();
				}
			}
		});
		mProEditBtn = (ImageButton) view2
				.findViewById(R.id.asus_micromovie_editselector_advance);
		mProEditBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mBtnDisable) {
					startAdvanceEdit();
				}
			}
		});
		mTrimBtn = (ImageButton) view2
				.findViewById(R.id.asus_micromovie_editselector_trim);
		mTrimBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mBtnDisable) {
					// Assumes mUserVideoInfo has an entry whenever mUserInputVideoPath is
					// non-empty.
					if (mUserInputVideoPath.size() > 0) {
						//In videoShow,we just want to trim first video
						VideoShow.UserVideoInfo info = mUserVideoInfo.get(0);
						Intent i = new Intent(VideoShowActivity.this,
								TrimActivity.class);
						i.putExtra("Trim_Video_Path",
								info.path);
						i.putExtra("Trim_Scale_Type",
								info.scaleType);
						i.putExtra("Trim_Start_Time",
								info.trimStartTimeMs);
						i.putExtra("Trim_End_Time",
								info.trimEndTimeMs);
						i.putExtra("Trim_Volume",
								info.volume);
						// Request code 1 identifies the trim result.
						startActivityForResult(i, 1);
					}
				}
				AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
						"DropDown Menu", "Select Action-Videoshow",
						"Trim Video", null);
			}
		});
		mSubtitleBtn = (ImageButton) view2
				.findViewById(R.id.asus_micromovie_editselector_subtitle);
		mSubtitleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mBtnDisable) {
					startEditText();
				}
			}
		});

		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.asus_micromovie_themeselector);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				startRefresh();
			}
		});

		mThemeGridView = (GridView) findViewById(R.id.asus_micromovie_theme_gridview);
		mThemeGridView.setAdapter(mVideoAdapter);
		mThemeGridView.setOnScrollListener(mScrollListener);

		// Set up GridView layout.
		int themeList_ImageWidth = 0;
		switch (MultiWindowUtils.calculateMultiWindowRatio(this)) {
		case 1:
			themeList_ImageWidth = getResources().getDimensionPixelSize(R.dimen.multi_window_micromovie_theme_select_width);
			break;
		default:
			themeList_ImageWidth = getResources().getDimensionPixelSize(R.dimen.asus_micromovie_theme_select_width);
			break;
		}
		
		int numcols = getResources().getInteger(R.integer.micromovie_theme_columns);
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			// A negative column count in resources means the count is derived from the screen.
			// Example: 1080 px / 300 px per item gives 3 columns.
			if (numcols < 0)
				numcols = dm.widthPixels / themeList_ImageWidth;
			Log.e("VideoShowActivity", "columnNums: " + numcols);
			mThemeGridView.setNumColumns(numcols);

		} else {
			LinearLayout.LayoutParams mLayoutParams;
			
			// Landscape always uses a single column. Its width is either the item width plus a
			// side margin on each side, or 2.2 items plus one margin, centered.
			if (numcols < 0) {
				themeList_ImageWidth += getResources().getDimensionPixelSize(R.dimen.micromovie_marginside_landscape) * 2;
				mLayoutParams = new LinearLayout.LayoutParams(
						themeList_ImageWidth, ViewGroup.LayoutParams.MATCH_PARENT);
				mThemeGridView.setLayoutParams(mLayoutParams);
				mSwipeRefreshLayout.setLayoutParams(mLayoutParams);
			} else {
				themeList_ImageWidth = (int) (themeList_ImageWidth * 2.2f);
				themeList_ImageWidth += getResources().getDimensionPixelSize(R.dimen.micromovie_marginside_landscape);
				mLayoutParams = new LinearLayout.LayoutParams(
						themeList_ImageWidth, ViewGroup.LayoutParams.MATCH_PARENT);
				mLayoutParams.gravity = Gravity.CENTER;
				mThemeGridView.setLayoutParams(mLayoutParams);
				mSwipeRefreshLayout.setLayoutParams(mLayoutParams);
			}
			
			mThemeGridView.setNumColumns(1);
		}
	}
	private Uri exportToGallery(String output) {
        ContentValues values = new ContentValues(2);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, output);
        // insert returns null if the provider rejects the row; callers get that null back.
        Uri uri = getContentResolver().insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // Ask the media scanner to read the file so its metadata is filled in.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + output)));
        return uri;
	}

	@Override
	public void EnableTouchEvent(boolean enable) {
		if (enable) {
			mMicroView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mBtnDisable) {
						if (isPlaying) {
							if (isPause) {
								MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ",
										"onClick (L:1030): ControlResume(true)", null);
								mControlPanel.ControlResume(true);
							} else {
								mControlPanel.ControlPause(true);
							}
						} else {
							MicroFilmImpl.debugLog('d', "VideoShowActivity", "(debugPlay) ",
									"onClick (L:1046): DoPlay", null);
							DoPlay();
						}
					}
				}
			});
		} else {
			mMicroView.setOnClickListener(null);
		}
	}
	
	private void checkSaveWhenLaunch() {
		// mIsSaving is static and shared across instances; warn only when another instance owns
		// the running save, and show the dialog at most once per instance.
		if (mIsSaving && !mIsThisActivitySaving) {
			if (mStopSaveDialog == null) {
				showStopAnotherTranscodingDialog();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.w("VideoShowActivity",
				"(debugLifeCycle) onConfigurationChanged: orientation = "
						+ ((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? "Landscape" : "Portrait"));
		mConfiguration = newConfig;
		// Static counter shared by all instances, bumped on every configuration change.
		sActivityId++;
		// Keep the typed rename text in a static field before dismissing the dialog, so the text
		// survives the rebuild.
		if (mMyWorkRenameDialog != null && goDirect == 2) {
			if (mMyWorkEditText != null) {
				mMyWorkEditTextString = mMyWorkEditText.getText().toString();
			}
			mMyWorkRenameDialog.dismiss();
		}
		MultiWindowUtils.updateStatusBar(this);
		this.resetActivityView(newConfig, false);
	}

	@Override
	public void resetActivityView(Configuration newConfig, boolean isFromAsusMultiWindowChangeListener) {
		
		if (mPlayer != null) {
			mPlayer.cancel();
		}
		mIsConfigChange = true;
		mIsSeek = true;
		// Take the pause state only after the previous setup has finished, so a second reset in a
		// row keeps the first reset's value instead of the forced pause below.
		if (mIsSetupPauseStateDone) {
			mIsPauseAfterSeek = isPause;
		}
		mIsSetupPauseStateDone = false;
		if (mTutorial != null)
			mTutorial.dismiss();
		// Pause running playback for the rebuild, unless it has already finished or its file is
		// lost; mIsConfigChangePause records whether this pause came from the reset.
		if ((!isPause) && !mMicroView.mIsPlayFin && !mFileLost) {
			mIsConfigChangePause = true;
			mControlPanel.ControlPause(true);
		} else {
			mIsConfigChangePause = false;
		}
		mMicroView.setPlayer(null);
		
		handleTutorial();
		if (isFromAsusMultiWindowChangeListener && (mRotateProgressDialog == null || !mRotateProgressDialog.isShowing())) {
			mRotateProgressDialog = new ProgressDialog(VideoShowActivity.this);
			mRotateProgressDialog.setMessage(getString(R.string.preparing));
			mRotateProgressDialog.show();
		}
		
		// Detach the surface view from the old layout before replacing the content view, so it can
		// be added to the new container; a view that still has a parent cannot be added elsewhere.
		RelativeLayout mPlayer = (RelativeLayout) findViewById(R.id.micromovie_player);
		if (mPlayer != null) {
			mPlayer.removeView(mMicroView);
		}
		
		//Re-set content View
		switch (MultiWindowUtils.calculateMultiWindowRatio(this)) {
		case 1:
		case 6:
			setContentView(R.layout.asus_micromovie_videoshow_main_multiwindow_1_2);
			break;
		case 2:
			setContentView(R.layout.asus_micromovie_videoshow_main_multiwindow_1_4);
			findViewById(R.id.asus_micromovie_frame_panel).setVisibility(View.GONE);
			break;
		default:
			setContentView(R.layout.asus_micromovie_videoshow_main);
			break;
		}
	
		// The control panel must take the new layout's panel before initView wires buttons that
		// drive it.
		mControlPanel.resetControlView((RelativeLayout) findViewById(R.id.micromovie_control_panel)); 
		
		initView();
		((BaseAdapter) mThemeGridView.getAdapter()).notifyDataSetChanged();

		// Rebinding the new root means the layout listener has to be registered again in
		// setupMicroView.
		final RelativeLayout mRootContainer = (RelativeLayout) findViewById(R.id.asus_micromovie_preview);
		mIsMicroViewSetLayoutListener = false;
		// Posted so that subtitle or advanced-edit mode is restored after the new views have been
		// laid out.
		mRootContainer.post(new Runnable() {
			@Override
			public void run() {
				onPrepareFinish();
			}
		});
		
		if (mIsInSharePage) {
			mIsInSharePage = false;
			showSharePage(false);
		}

		if (mIsInMyWorkPage) {
			showMyWorkDetailPage(false);
		}
		MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debugMicroViewSizeChanged) ", "resetActivityView (L:1165): setupMicroView", null);
		setupMicroView(mPreviewRatio);
		
	}
	
	public void onPrepareFinish() {
		// Subtitle mode takes precedence; only one action mode is restored.
		if (mSubTitleCallback.getIsInActionMode()) {
			MicroFilmImpl.debugLog('i' ,"VideoShowActivity","(debugSubtitle) ","onPrepareFinish (L:1161): Restore subtitle", null );
			mSubTitleCallback.setControl(mControlPanel);
			mSubTitleCallback.setView();
		} else if (mAdvanceEditCallback.getIsInActionMode()) {
			MicroFilmImpl.debugLog('i' ,"VideoShowActivity","(debugAdvEdit) ","onPrepareFinish (L:1170): Restore AdvanceEdit", null );
			mAdvanceEditCallback.setControl(mControlPanel);
			mAdvanceEditCallback.setView();
		}
	}

	public void showDialog() {
		if (isPlaying) {
			// Goes through the preview's click listener; while playing and not paused this pauses.
			// If touch events are disabled there is no listener and nothing happens.
			mMicroView.callOnClick();
		}
		if (mRotateProgressDialog == null || !mRotateProgressDialog.isShowing()) {
			mRotateProgressDialog = new ProgressDialog(VideoShowActivity.this);
			mRotateProgressDialog.setMessage(getString(R.string.photoeditor_dialog_title_save) + "...");
			mRotateProgressDialog.setCancelable(false);
			mRotateProgressDialog.show();
		}
	}

	public void closeDialog(boolean isSuccessful) {
		if (mRotateProgressDialog != null && mRotateProgressDialog.isShowing()) {
			mRotateProgressDialog.dismiss();
			// Cleared so the next showDialog creates a fresh dialog.
			mRotateProgressDialog = null;
		}
		if (isSuccessful && mIsShowToast) {
			Toast.makeText(this, getString(R.string.save_complete), Toast.LENGTH_SHORT).show();
		} 
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		Log.w("VideoShowActivity", "(debugLifeCycle) setContentView: ");
		
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			View mView = findViewById(R.id.micromovie_player);
			switch (MultiWindowUtils.calculateMultiWindowRatio(this)) {
			case 0:
				int mHeight = (int) getResources().getDimension(R.dimen.multi_widow_preview_height_3_4);
				mView.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, mHeight));
				break;
			case 6:
				mHeight = (int) getResources().getDimension(R.dimen.multi_widow_preview_height_1_2_portrait);
				mView.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, mHeight));
				break;
			default:
				// Height is 16:9 of the width left after padding on both sides, in float math.
				// Example: size.x 1080 and padding 24 give (1080 - 48) / 16 * 9 = 580.5, which
				// rounds to 581.
				mView.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, Math.round((size.x - getResources().getDimension(R.dimen.preview_portrait_padding) * 2) / 16 * 9)));
				break;
			}
		}
	}

	@Override
	public Point getPreviewPoint() {
		// Both values are 0 before the preview has been laid out.
		Point point = new Point();
		point.x = mMicroView.getWidth();
		point.y = mMicroView.getHeight();
		return point;
	}

	private final Object ATTACH_VIEW = new Object();

	private void setupMicroView(int ratio) {
		RelativeLayout root = (RelativeLayout) findViewById(R.id.asus_micromovie_preview);
		if (root == null) {
			return;
		}
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Register the listener once per root view. resetActivityView clears this flag because
		// setContentView creates a new root.
		if (!mIsMicroViewSetLayoutListener){
			mIsMicroViewSetLayoutListener = true;
			root.addOnLayoutChangeListener(mPreviewOnLayoutChangeListener);
		}
		int width = root.getWidth();
		int height = root.getHeight();
		MicroFilmImpl.debugLog('i',"VideoShowActivity","(debugMicroViewSizeChanged) ","setupMicroView-1 (L:1249): size = " + width + " x " + height + 
				", mPreviewRatio : ratio = " + mPreviewRatio + " : " + ratio, null );
		
		// Before the first layout pass the root reports 0 x 0; return and let the layout-change
		// listener or window focus call this again once sizes exist.
		if (width == 0 || height == 0)
			return;
		
		// Skip the rebuild when neither the container size nor the ratio changed, since this runs
		// from both focus and layout callbacks and would otherwise reset the layout params every
		// time.
		if (width == mMicroViewRootContainerWidth && height == mMicroViewRootContainerHeight && mPreviewRatio == ratio)
			return;
		
		if (mPreviewRatio != ratio) {
			mPreviewRatio = ratio;
		}
		mMicroViewRootContainerWidth = width;
		mMicroViewRootContainerHeight = height;

		RelativeLayout videoContainer = (RelativeLayout) findViewById(R.id.micromovie_player);

		// In landscape the player container can be narrower than the root, because the theme list
		// sits beside it; use the narrower width when it is known.
		if (isLandscape) {
			int screenWidth = videoContainer.getWidth();
			if (0 < screenWidth && screenWidth < width)
				width = screenWidth;
		}

		// Leave room for the preview controls.
		height -= findViewById(R.id.micromovie_preview_control_layout).getHeight();

		MicroFilmImpl.debugLog('i',"VideoShowActivity","(debugMicroViewSizeChanged) ","setupMicroView-2 (L:1270): size = " + width + " x " + height, null );
		// Fit the preview into the container keeping the aspect ratio (16:9, 4:3, 1:1).
		switch (ratio) {
		case 0:
			// The comparison uses integer quotients. Example: width 1080, height 600 gives 67 >
			// 66, so width becomes round(600 * 16 / 9.0) = 1067, then 1066 after the even step
			// below.
			if (width / 16 > height / 9) {
				width = Math.round(height * 16 / 9.0f);
			} else {
				height = Math.round(width * 9 / 16.0f);
			}
			break;
		case 1:
			if (width / 4 > height / 3) {
				width = Math.round(height * 4 / 3.0f);
			} else {
				height = Math.round(width * 3 / 4.0f);
			}
			break;
		case 2:
			if (width > height) {
				width = height;
			} else {
				height = width;
			}
			break;
		default:
			break;
		}
		
		// Keep both dimensions even.
		if (width % 2 != 0) {
			width = width - 1;
		}
		if (height % 2 != 0) {
			height = height - 1;
		}

		MicroFilmImpl.debugLog('i',"VideoShowActivity","(debugMicroViewSizeChanged) ","setupMicroView-3 (L:1298):  size = " + width + " x " + height, null );
		if (videoContainer.getChildCount() > 0) {
			RelativeLayout.LayoutParams layout_param = new RelativeLayout.LayoutParams(
					width, height);
			layout_param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			layout_param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			videoContainer.getChildAt(0).setLayoutParams(layout_param);
		} else {
			RelativeLayout.LayoutParams layout_param = new RelativeLayout.LayoutParams(
					width, height);
			layout_param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			layout_param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			if (videoContainer.getChildCount() == 0) {
				videoContainer.removeAllViews();
				// Add the surface view only if it is not attached yet.
				if (mMicroView.getParent() == null) {
					videoContainer.addView(mMicroView, layout_param);
				}
			} else {
				videoContainer.getChildAt(0).setLayoutParams(layout_param);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.w("VideoShowActivity", "(debugLifeCycle) onWindowFocusChanged: " + hasFocus);

		// By the time the window gains focus the views have sizes, so the preview can be fitted.
		synchronized(ATTACH_VIEW) {
			MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debugMicroViewSizeChanged) ",
					"onWindowFocusChanged (L:1331): setupMicroView", null);
			setupMicroView(mPreviewRatio);
		}
	}
}
