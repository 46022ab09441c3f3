/*
 * Runs an editing action mode over a video preview. It swaps the normal function panel for an
 * editing panel and builds a horizontally scrolling timeline whose offset maps to playback time.
 * At the current time the user can add or modify a text caption, picking its font and color from a
 * grid, or add a sticker. Touch, scroll and fling callbacks from the timeline pause the control
 * panel and ask it to redraw the frame at the scrolled time, while an AdvEditData instance holds
 * the caption being edited and answers bound checks. Two fields choose which controls are visible:
 * mEditMode (1 stickers, 2 text) and mSelectMode (-1 none, 11 sticker category, 12 font, 13
 * color). onCreateActionMode sets everything up, setView rebuilds views for a restored session,
 * and onDestroyActionMode tears the timeline down and resets the fields.
 */
package com.teltario.microfilm.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.edit.ObservableHorizontalScrollView.ObservableHorizontalScrollViewListener;
import com.teltario.microfilm.preview.ControlPanel;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.preview.VideoShowActivity;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.UserSubtitle;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.util.TimeFormat;

import java.util.ArrayList;

/**
 * One instance fills three roles: it handles the action mode's lifecycle and menu, touches on the
 * timeline, and scroll and fling notices from the observable scroll view. setTimeLine and
 * setScrollViewProgress register this same instance as the timeline's touch and scroll listener.
 */
public class AdvanceEditCallback implements ActionMode.Callback, OnTouchListener, ObservableHorizontalScrollViewListener {
	private final String TAG = "AdvanceEditCallback";

	/**
	 * Lock held while the layout listener rebuilds the timeline; nothing else synchronizes on it.
	 */
	private Object mAttachView = new Object();

	private PreviewContext mActivity;
	private ImageButton mStickerButton;
	private ImageButton mTextButton;
	private RelativeLayout mConfirmButton;
	private RelativeLayout mCancelButton;
	private	LinearLayout mConfirmLayout;
	private ActionMode mActionmode;
	private TextView mAdvElpaseTime;
	private TextView mAdvElpaseTime_total;
	private TextView mElpaseTime;
	private TextView mElpaseTime_total;

	private ControlPanel mControlPanel;
	private ObservableHorizontalScrollView mTimeLine;
	private RelativeLayout RLInObservableHorizontalScrollView;
	/**
	 * Playback time in ms derived from the timeline's scroll offset in onScrollChanged; -1 until
	 * the first scroll.
	 */
	private int scroll_to_time = -1;
	/**
	 * Pixel length of the second tiles, set in setTimeLine; once the scroll offset reaches it, the
	 * elapsed label shows the total time text.
	 */
	private float timelinelength = 0;
	private RelativeLayout mTimeline_control;
	private RelativeLayout mSeekBarLayoout;

	/**
	 * 1 while stickers are edited, 2 for text, 0 after resetAdvEditVarible; set by the sticker and
	 * text buttons and by intialMode.
	 */
	private int mEditMode;
	private boolean mIsEditing;
	private int mSelectMode = -1;

	private ImageView mStickerAddButton;	
	private ImageView mTextAddButton;
	private ImageView mTextModifyButton;
	/**
	 * True when a caption already exists at the current time, so the modify button is shown
	 * instead of the add button.
	 */
	private boolean mTextIsModifyMode;

	/**
	 * Grid positions of the chosen font and color, -1 when none; they are handed to new adapters
	 * so the chosen cell stays marked.
	 */
	private int mTextSelectFont = -1;
	private int mTextSelectColor = -1;

	/**
	 * Index into mStickerCategoryView of the open sticker category, -1 when none.
	 */
	private int mStickerSelectCategory = -1;

	private LinearLayout mFontColorLayout;
	private LinearLayout mCategoryLayout;
	private FontAdapter mFontAdapter;
	private ColorAdapter mColorAdapter;
	private GridView mGridView;
	private ImageButton mFontButton;
	private ImageButton mColorButton;
	private ImageView mStickerCategoryView[] ;
	private FrameLayout mCategoryScrollView;

	private MenuItem mActionOkay;
	private MenuItem mActionCancel;

	/**
	 * isFling and isOnTouch tell onScrollChanged and onTouch whether the user is driving the
	 * scroll, which decides when frames are redrawn.
	 */
	private boolean isInActionMode = false;
	private boolean isChange = false;
	private boolean isFling = false;
	private boolean isOnTouch = false;

	/**
	 * Last size of the timeline container; -1 forces the next non-zero layout change to rebuild
	 * the timeline.
	 */
	private int mTimeLineWidth = -1;
	private int mTimeLineHeigth = -1;

	/**
	 * Current time in ms, updated on every scroll and kept across a restored session so it can be
	 * redrawn there.
	 */
	private int mCurrentProgress;

	/**
	 * Only the tracker category differs when the host is a VideoShowActivity.
	 */
	public AdvanceEditCallback(PreviewContext activity) {
		mActivity = activity;

		if (mActivity instanceof VideoShowActivity) {
			mGaCategory = "Button Press-Videoshow";
		}
	}

	public void setControl(ControlPanel control){
		mControlPanel = control;
	}

	public void setIsInActionMode(boolean value) {
		isInActionMode = value;
	}

	public boolean getIsInActionMode() {
		return isInActionMode;
	}

	public boolean getIsEditing() {
		return mIsEditing;
	}

	public void setIsEditing(boolean IsEditing) {
		mIsEditing = IsEditing;
	}

	public void setEditMode(int EditMode) {
		mEditMode = EditMode;
	}

	public void setTextEditSelectMode(int TextEditSelectMode) {
		mSelectMode = TextEditSelectMode;
	}

	public int getEditMode() {
		return mEditMode;
	}

	public int getTextEditSelectMode() {
		return mSelectMode;
	}

	/**
	 * Drops the pending edit with writeback(false) and brings back the add or modify button.
	 * Calling setIsEditingStatus first makes the OK and Cancel menu items visible again.
	 */
	public void exitEditing() {
		setIsEditingStatus(false);
		Log.i(TAG, "Call hide view by BackKey");
		mAdvEditData.writeback(false);
		hideAllAdvEditView();
		mSelectMode = -1;

		if (mEditMode == 2) {
			mTextSelectFont = -1;
			mTextSelectColor = -1;
			
			if (mTextIsModifyMode) mTextModifyButton.setVisibility(View.VISIBLE);
			else mTextAddButton.setVisibility(View.VISIBLE);
		} else if (mEditMode == 1) {
			mStickerAddButton.setVisibility(View.VISIBLE);
		}

		mActionmode.setTitle(R.string.adv_pro_editor);
	}

	// Rebuilds the timeline whenever the timeline container changes size.
	private OnLayoutChangeListener mOnLayoutChangeListener = new OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right,
								   int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			// Zero-size passes and relayouts at an unchanged size are skipped, so the timeline is
			// not rebuilt on every layout.
			if (v.getWidth() != 0 && v.getHeight() != 0){
				if ((mTimeLineWidth != v.getWidth()) || (mTimeLineHeigth != v.getHeight())) {
					synchronized (mAttachView) {
						setTimeLine(v);
					}
				}
			}
		}
	};

	/**
	 * Builds the timeline: one tile per whole second of the total progress, padded on each side by
	 * half the container width so that both the start and the end can scroll under the centre
	 * marker. The stored container size at the end lets the layout listener skip later passes at
	 * the same size. A NullPointerException anywhere in the build resets the activity's views
	 * instead of crashing.
	 */
	private void setTimeLine(View v) {
		Log.e(TAG, "setTimeLine, mTimeLineWidth:"+mTimeLineWidth+", width:"+v.getWidth()+", mTimeLineHeigth:"+mTimeLineHeigth+",  Height:"+v.getHeight());
		if (v.getWidth() != 0 && v.getHeight() != 0 && ((mTimeLineWidth != v.getWidth()) || (mTimeLineHeigth != v.getHeight()))) {
			try {
				float mDrawableHeight = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_no).getIntrinsicHeight();
				// Top offset is the total-time label height plus a sixteenth of the scrubber
				// height minus a quarter of it; with a 40 px label and a 64 px drawable that is 40
				// + 4 - 16 = 28.
				int mTimeLineTop = (int) (mActivity.findViewById(R.id.micromovie_adv_eclipsetime_total).getHeight() + mDrawableHeight/4.0f/4.0f - mDrawableHeight/4.0f);
				ImageButton imageButton = (ImageButton)mActivity.findViewById(R.id.micromovie_control_btn);
				imageButton.setPadding(0, mTimeLineTop, 0 ,0);
				LayoutParams layoutparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutparams.addRule(RelativeLayout.CENTER_VERTICAL);
				imageButton.setLayoutParams(layoutparams);

				// When a previous build exists, only the scroll view's contents and the old centre
				// markers are cleared and the seek bar layout and scroll view are reused. Otherwise
				// both are created and inserted at index 0 of the timeline control.
				if (mSeekBarLayoout != null && mSeekBarLayoout.getChildCount() > 0 && mTimeLine != null){
					mTimeLine.removeAllViews();
					// Child 0 is the scroll view; the children after it are the grey centre
					// markers from earlier builds, so a new one is not stacked on top.
					mSeekBarLayoout.removeViews(1, mSeekBarLayoout.getChildCount() - 1);
				}else{
					mSeekBarLayoout = new RelativeLayout(mActivity);
					mTimeLine = new ObservableHorizontalScrollView(mActivity);
					mTimeLine.setOnTouchListener(this);
					mTimeLine.setObservableHorizontalScrollViewListener(this);
					mTimeLine.setHorizontalScrollBarEnabled(false);
					mSeekBarLayoout.addView(mTimeLine);
					mTimeline_control.addView(mSeekBarLayoout,0);
				}

				RelativeLayout.LayoutParams layoutparams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutparams1.setMargins(0, mTimeLineTop, 0, 0);
				mSeekBarLayoout.setLayoutParams(layoutparams1);

				LinearLayout mTimeLineLayout = new LinearLayout(mActivity);
				mTimeLineLayout.setOrientation(LinearLayout.HORIZONTAL);
				mTimeLineLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				mTimeLineLayout.setBackground(mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_no));

				LinearLayout mPreSpaceLayout = new LinearLayout(mActivity);
				// A half-width spacer puts the strip's start under the centre marker at scroll
				// offset 0; the post spacer below does the same for the end.
				mPreSpaceLayout.setLayoutParams(new LinearLayout.LayoutParams(v.getWidth() / 2, LinearLayout.LayoutParams.WRAP_CONTENT));
				mTimeLineLayout.addView(mPreSpaceLayout);

				LinearLayout mProgressRoad = new LinearLayout(mActivity);
				mProgressRoad.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				// Integer division drops the partial second: a total of 10500 ms gives 10 tiles.
				int size = mControlPanel.getTotalProgress() / 1000;   //circle as 1s
				// Total seconds times the tile width, minus 1; 10.5 s with 20 px tiles gives 209
				// px.
				timelinelength = ((((float) mControlPanel.getTotalProgress()) / 1000f) * mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie03).getIntrinsicWidth())-1;
				for (int i = 0; i < size; i++) {
					ImageView mFrame = new ImageView(mActivity);
					// The first and last tiles use their own drawables and every middle tile a
					// shared one; a single tile gets the first-tile drawable.
					if (i == 0)mFrame.setBackground(mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie01));
					else if (i == size - 1)mFrame.setBackground(mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie03));
					else mFrame.setBackground(mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie02));
					mProgressRoad.addView(mFrame);
				}

				// Spreads the leftover fraction of a second over the first and last tiles, half to
				// each, or all of it to a single tile. For a total of 10500 ms there are 10 tiles
				// and offset = 500 / 2 / 1000 + 1 = 1.25, so both end tiles become 1.25 tiles wide.
				// If the total is under 1000 ms there are no tiles, getChildAt(0) is null, and the
				// handler below resets the view.
				float offset = (((float)mControlPanel.getTotalProgress() % 1000) / (size == 1 ? 1f : 2f) / 1000f) + 1f;
				mProgressRoad.getChildAt(0).getLayoutParams().width =(int) (mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie03).getIntrinsicWidth() * offset);
				// The last tile copies the first tile's stretched width; with one tile this is the
				// same tile.
				mProgressRoad.getChildAt(mProgressRoad.getChildCount()-1).getLayoutParams().width = mProgressRoad.getChildAt(0).getLayoutParams().width;

				mTimeLineLayout.addView(mProgressRoad);

				LinearLayout mPostSpaceLayout = new LinearLayout(mActivity);
				mPostSpaceLayout.setLayoutParams(new LinearLayout.LayoutParams(v.getWidth() / 2, LinearLayout.LayoutParams.WRAP_CONTENT));
				mTimeLineLayout.addView(mPostSpaceLayout);

				// Replacing only child 0 of the reused wrapper leaves any later children of the
				// wrapper in place.
				if(RLInObservableHorizontalScrollView != null && RLInObservableHorizontalScrollView.getChildCount() != 0){
					RLInObservableHorizontalScrollView.removeViewAt(0);
					RLInObservableHorizontalScrollView.addView(mTimeLineLayout,0);
				}else{
					RLInObservableHorizontalScrollView = new RelativeLayout(mActivity);
					RLInObservableHorizontalScrollView.addView(mTimeLineLayout);
				}
				mTimeLine.addView(RLInObservableHorizontalScrollView);

				RelativeLayout TimePoint = new RelativeLayout(mActivity);
				// The centre marker is 4 px wide and grey, spans 80% of the scrubber height with a
				// 10% top margin, and is centred horizontally over the scroll view.
				RelativeLayout.LayoutParams layoutparams2 = new RelativeLayout.LayoutParams(4, (int) (0.8f * mDrawableHeight));
				TimePoint.setBackgroundColor(Color.GRAY);
				layoutparams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutparams2.setMargins(0, (int) (0.1f * mDrawableHeight), 0, 0);
				mSeekBarLayoout.addView(TimePoint,layoutparams2);

				// The edit data gets the freshly built views on every rebuild and is then
				// initialised against them.
				mAdvEditData.setOtherData(mActivity, mControlPanel, this, RLInObservableHorizontalScrollView, mTimeLine, mScript);
				mAdvEditData.init();

				// If a text edit was open, its overlay is laid out again on the new timeline.
				if (mIsEditing && mEditMode == 2 && mSelectMode > -1) {
					mAdvEditData.setEditHSVLayout();
					mAdvEditData.updateTSVLayout();
				}

				// Posted so the scroll runs after the new content is laid out; a scroll view
				// cannot scroll past content that has not been measured yet.
				mTimeLine.post(new Runnable() {

					@Override
					public void run() {
						mCurrentProgress = mControlPanel.getProgressTime();
						setScrollViewProgress(mCurrentProgress);
					}
				});

				mTimeLineWidth = v.getWidth();
				mTimeLineHeigth = v.getHeight();
			} catch (NullPointerException e) {
				Log.w(TAG, "setTimeLine: " + e);
				resetActionMode();
			}
		}
	}

	/**
	 * Swaps the function panel for the editing panel and attaches the layout listener that later
	 * calls setTimeLine. It also copies the elapsed and total time texts. When a DDS session is
	 * being restored, the saved progress is redrawn instead of being read from the panel.
	 */
	public void initialView() {
		try {
			mActivity.findViewById(R.id.asus_micromovie_function_layout).setVisibility(View.INVISIBLE);
			mActivity.findViewById(R.id.asus_micromovie_advance_layout).setVisibility(View.VISIBLE);
			mActivity.findViewById(R.id.micromovie_control_panel_timer).setVisibility(View.INVISIBLE);

			mTimeline_control = (RelativeLayout)mActivity.findViewById(R.id.micromovie_timeline_control);
			mTimeline_control.addOnLayoutChangeListener(mOnLayoutChangeListener);
			mTimeline_control.setVisibility(View.VISIBLE);

			mElpaseTime = (TextView)mActivity.findViewById(R.id.micromovie_eclipsetime);
			mElpaseTime_total = (TextView)mActivity.findViewById(R.id.micromovie_eclipsetime_total);
			mAdvElpaseTime = (TextView)mActivity.findViewById(R.id.micromovie_adv_eclipsetime);
			mAdvElpaseTime_total = (TextView)mActivity.findViewById(R.id.micromovie_adv_eclipsetime_total);
			mAdvElpaseTime.setText(mElpaseTime.getText());
			mAdvElpaseTime_total.setText(mElpaseTime_total.getText());
			if(!isDDS)mCurrentProgress = mControlPanel.getProgressTime();
			else mControlPanel.drawScreenByTime(mCurrentProgress);
		} catch (NullPointerException e) {
			Log.w(TAG, "initialView: " + e);
			resetActionMode();
		}
	}

	/**
	 * Converts ms to scroll pixels: unit is a tenth of a tile width and position = (progress +
	 * 100) / 100 * unit. With a 20 px tile and progress 2500 this is 2600 / 100 * 2 = 52 px.
	 */
	public boolean setScrollViewProgress(final int progress) {
		// While an edit is open, the position at the centre marker (scroll offset plus half the
		// container width) is checked with Bound; if Bound rejects it the view is not moved and
		// false is returned.
		if (mSelectMode > -1) {
			float unit = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie02).getIntrinsicWidth() / 10.0f;
			int position = (int)(((float) (progress + 100) / 100.0f) * unit);
			if (mTimeline_control != null) {
				if (mAdvEditData.Bound(position + mTimeline_control.getWidth() / 2)) {
					return false;
				} else {
					mTimeLine.scrollTo(position, 0);
					return true;
				}
			} else return false;
		} else {
			float unit = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie02).getIntrinsicWidth() / 10.0f;
			int position = (int)(((float) (progress+100 ) / 100.0f) * unit);

			// A detached scroll view is created if none exists so scrollTo has a target; it is not
			// added to any layout here.
			if (mTimeLine == null) {
				mTimeLine = new ObservableHorizontalScrollView(mActivity);
				mTimeLine.setOnTouchListener(this);
				mTimeLine.setObservableHorizontalScrollViewListener(this);
				mTimeLine.setHorizontalScrollBarEnabled(false);
			}

			mTimeLine.scrollTo(position, 0);
			return true;
		}
	}

	/**
	 * Outside editing, playback may always start. While editing, the point one tenth of a tile
	 * past the centre marker is checked with Bound.
	 */
	public boolean canStartPlay() {
		if (mSelectMode > -1) {
			int unit = (int) (mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie02).getIntrinsicWidth() / 10.0f);
			if (mAdvEditData.Bound(mTimeLine.getScrollX() + unit +
					mTimeline_control.getWidth() / 2)) {
				return false;
			} else
				return true;
		} else return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		Log.e(TAG, "onPrepareActionMode");
		return false;
	}

	/**
	 * Rebuilds a restored session in order: setLayout reattaches the kept seek bar layout,
	 * initialAdvEdit rebinds the controls, and setEditingView reopens the panel that was in use.
	 */
	public void setView() {
		Log.i(TAG,"Restore advanced editing view");
		setLayout();
		initialAdvEdit();
		setEditingView();

		if (mIsEditing && mEditMode == 2 && mSelectMode > -1)
			mAdvEditData.updateTSVLayout();
	}

	/**
	 * In sticker mode with an open category, this reopens the sticker grid and scrolls the
	 * category strip to that category; text mode reopens the font or color grid. In any other
	 * state only the matching add or modify button is shown.
	 */
	private void setEditingView() {
		switch (mEditMode) {
			case 1:
				if (mSelectMode == 11) {
					if (mStickerSelectCategory > -1) {
				        setGridViewLayout();    
				        mStickerCategoryView[mStickerSelectCategory].setBackgroundColor(Color.LTGRAY);

						StickerAdapter mStickerAdapter = new StickerAdapter(mActivity,mStickerSelectCategory);
				        mGridView.setAdapter(mStickerAdapter);

			            showStickerCategory(true);

				        final int categoryNumber = mStickerCategoryView.length;
				        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							// Posted so the strip's size is known. The shift is the strip length
							// divided by the category count, times the index; 600 px, 6 categories
							// and index 3 give 300 px. Landscape scrolls vertically by height,
							// portrait horizontally by width.
							mCategoryScrollView.post(new Runnable() {
								public void run() {
									final int shiftUnitLen = mCategoryScrollView.getHeight()/categoryNumber;
									Log.i(TAG, "Shift " + mStickerSelectCategory*shiftUnitLen + " to category:" + mStickerSelectCategory);
									mCategoryScrollView.scrollTo(0, mStickerSelectCategory*shiftUnitLen);
								}
							});
						} else {
							mCategoryScrollView.post(new Runnable() {
								public void run() {
									final int shiftUnitLen = mCategoryScrollView.getWidth()/categoryNumber;
									Log.i(TAG, "Shift " + mStickerSelectCategory*shiftUnitLen + " to category:" + mStickerSelectCategory);
									mCategoryScrollView.scrollTo(mStickerSelectCategory*shiftUnitLen, 0);
								}
							});
						}
					}
				} else {
					mStickerAddButton.setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				if (mSelectMode == 12) {
					setTextCategoryColor();
					setGridViewLayout();
					mFontAdapter = new FontAdapter(mActivity, mTextSelectFont);
					mGridView.setAdapter(mFontAdapter);
					showFontColorCategory(true);
				} else if (mSelectMode == 13) {
					setTextCategoryColor();
					setGridViewLayout();
					// An existing color adapter is reused so its state survives, while the font
					// branch always builds a new adapter.
					if (mColorAdapter == null){
						mColorAdapter = new ColorAdapter(mActivity, mTextSelectColor);
						mGridView.setAdapter(mColorAdapter);
					}
					else
						mGridView.setAdapter(mColorAdapter);

					showFontColorCategory(true);
				}else {
					if (mTextIsModifyMode) mTextModifyButton.setVisibility(View.VISIBLE);
					else mTextAddButton.setVisibility(View.VISIBLE);
				}
				break;
		}
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		Log.e(TAG, "onDestroyActionMode");
		if (mEditMode == 2 && mSelectMode == 13) {
			if (mGridView.getAdapter() != null) {
				((ColorAdapter) mGridView.getAdapter()).releaseDialog();
			}
		}
		mTimeLine.fullScroll(View.FOCUS_LEFT);
		mActivity.findViewById(R.id.asus_micromovie_function_layout).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.asus_micromovie_advance_layout).setVisibility(View.INVISIBLE);		
		
		mActivity.findViewById(R.id.micromovie_control_panel_timer).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.micromovie_timeline_control).setVisibility(View.INVISIBLE);
		mActivity.clearEditState();
		isInActionMode = false;
		isChange = false;
		// Setting the sizes to -1 makes the next session's first layout pass rebuild the timeline.
		mTimeLineWidth = -1;
		mTimeLineHeigth = -1;

		mTimeLine.setOnTouchListener(null);
		mTimeLine.setObservableHorizontalScrollViewListener(null);
		mTimeLine.removeAllViews();
		mTimeLine = null;
		mSeekBarLayoout.removeAllViews();

		hideAllAdvEditView();
		resetAdvEditVarible();

		mTimeline_control.removeView(mSeekBarLayoout);
		mTimeline_control.removeOnLayoutChangeListener(mOnLayoutChangeListener);

		ImageButton imageButton = (ImageButton)mActivity.findViewById(R.id.micromovie_control_btn);
		imageButton.setPadding(0, 0, 0 ,0);
		LayoutParams layoutparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutparams.addRule(RelativeLayout.CENTER_VERTICAL);
		imageButton.setLayoutParams(layoutparams);
		String modeName = "Select Action";
		// Host mode 1003 reports under the Videoshow label.
		if (mActivity.getMode() == 1003) {
			modeName = "Select Action-Videoshow";
		}

		// Time spent in the editor, measured from the stamp taken in onCreateActionMode.
		AsusTracker.sendTimes(MicroFilmImpl.getAppContext(), "DropDown Menu" , modeName,  "Pro Editor", System.currentTimeMillis() - ShowEditorTime);
		RLInObservableHorizontalScrollView.removeAllViews();
		mAdvEditData.free();
		hasModify = false;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.advance_edit_options, menu);
		mActionOkay = menu.findItem(R.id.advance_edit_action_ok);
		mActionCancel = menu.findItem(R.id.advance_edit_action_cancel);
		mActionmode = mode;
		ShowEditorTime = System.currentTimeMillis();
		initialView();
		initialAdvEdit();
		intialMode();
		return true;
	}	

	// In DDS mode the previous editing state is restored; otherwise text editing is the default.
	private void intialMode() {
		// The add button starts visible; a restored DDS session that was mid-edit hides it again
		// below.
		mTextAddButton.setVisibility(View.VISIBLE);

		if (isDDS) {
			if (mIsEditing) {
				mTextAddButton.setVisibility(View.GONE);
				mTextModifyButton.setVisibility(View.GONE);
				setIsEditingStatus(true);
				setEditingView();
			}
			// The flag is used once, so later sessions start in the default text mode.
			isDDS = false;
		} else {
			mEditMode = 2;
		}
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.advance_edit_action_cancel:
			if (hasModify) {
				mActivity.showSaveExitDialog(mode);
			}else{
				AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
						mGaCategory ,"Pro Editor", "Cancel" ,null);
				mode.finish();
			}
			return true;

		case R.id.advance_edit_action_ok:
			AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
					mGaCategory ,"Pro Editor", "OK" ,null);
			mode.finish();
			return true;

		}
		return false;
	}

	/**
	 * Number of seconds shown in the toast when lessBound refuses a new caption.
	 */
	private final int ADD_ITEM_TIME_BOUND = 3;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == mTimeLine) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isOnTouch = true;
				if(mControlPanel != null){
					if ((mControlPanel != null && mControlPanel.isPlayFin() == false)){
						if (!mControlPanel.isPause())mControlPanel.ControlPause(true);	// pause
						if(old_scroll_to_time != scroll_to_time) mControlPanel.drawScreenByTime(-1);
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				isOnTouch = false;
				if (mControlPanel != null&& mControlPanel.isPlayFin() == false && isFling == false) {
					if (mControlPanel != null && mControlPanel.isPlayFin() == false){
						if (!mControlPanel.isPause())mControlPanel.ControlPause(true);	// pause
						if(old_scroll_to_time != scroll_to_time) mControlPanel.drawScreenByTime(scroll_to_time);
					}
				}
				break;
			}
		}
		return false;
	}
	/**
	 * Scroll time of the last in-bound scroll; compared with scroll_to_time to skip redrawing an
	 * unchanged frame.
	 */
	private int old_scroll_to_time = -1;

	// Redraws the frame at scroll_to_time if the panel has not reached it yet.
	private Handler Handler_check_Draw_by_time = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (scroll_to_time != mControlPanel.getProgressTime()) {
				mControlPanel.drawScreenByTime(scroll_to_time);
			}
		}
	};

	/**
	 * Start stamp of the editor session, set in onCreateActionMode.
	 */
	private long ShowEditorTime = 0;
	@Override
	public void onScrollChanged(ObservableHorizontalScrollView horizontalScrollView, int x, int y, int oldx, int oldy) {
		try {
			if (horizontalScrollView == mTimeLine && mControlPanel != null) {
				if (mControlPanel.isPlayFin() == true) {
					MicroFilmImpl.debugLog('i', TAG, "(debug) ", "onScrollChanged (L:630): switchTheme()", null);
					mActivity.switchTheme();
					mControlPanel.ControlPause(true);
					if (isOnTouch == true || isFling == true) {
					} else {
						mControlPanel.drawScreenByTime(1);
					}
				}

				int unit = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie02).getIntrinsicWidth();
				if (x>=0) {
					scroll_to_time = mCurrentProgress = (int) (((float) x / (float) unit) * 1000.0f);

				} else {
					scroll_to_time = mCurrentProgress = 0;
				}
				mAdvElpaseTime.setText(TimeFormat.msecToTimeFormat(scroll_to_time));
				if(timelinelength<=x)mAdvElpaseTime.setText(mElpaseTime_total.getText());
				mAdvEditData.setCurrentTime(scroll_to_time);

				// When no edit is open, the text add or modify button is switched to match whether
				// a caption exists at the new time.
				if (!mIsEditing)
					if (mEditMode == 2) {
						mTextIsModifyMode = mAdvEditData.hasSubtitle(scroll_to_time);
						changeTextButton(mTextIsModifyMode == true ? false : true);
					} else if (mEditMode == 1) {
						mStickerAddButton.setVisibility(View.VISIBLE);
					}

				// Only positions Bound accepts at the centre marker redraw the frame; rejected
				// positions also leave old_scroll_to_time unchanged.
				boolean bound = mAdvEditData.Bound(x + (mTimeline_control.getWidth() / 2));
				if (bound == false) {
					if (mControlPanel != null && mControlPanel.isPlayFin() == false) {
						if (isOnTouch == true || isFling == true) {
							if (!mControlPanel.isPause())mControlPanel.ControlPause(true);	// pause
							if(old_scroll_to_time != scroll_to_time) mControlPanel.drawScreenByTime(scroll_to_time);
							// Any pending check is removed before a new one is queued 99 ms later,
							// so a burst of scrolls ends in a single follow-up redraw.
							Handler_check_Draw_by_time.removeMessages(1);
							Handler_check_Draw_by_time.sendEmptyMessageDelayed(1,99);
						}
					}
					old_scroll_to_time = scroll_to_time;
				}
			}
		} catch(NullPointerException e) {
			Log.w(TAG, "onScrollChanged: ", e);
			resetActionMode();
		}
	}

	@Override
	public void onFlingStarted() {
		if (mControlPanel != null) {
			Log.e(TAG, "onFlingStarted...");
			isFling = true;
			if (mControlPanel != null && mControlPanel.isPlayFin() == false){
				if (!mControlPanel.isPause())mControlPanel.ControlPause(true);	// pause
				mControlPanel.drawScreenByTime(-1);
			}
		}
	}

	@Override
	public void onFlingStopped() {
		isFling = false;
		if (mControlPanel != null && mControlPanel.isPlayFin() == false) {
			Log.e(TAG, "onFlingStopped...");

			if (!mControlPanel.isPause())mControlPanel.ControlPause(true);	// pause
			if(old_scroll_to_time != scroll_to_time) mControlPanel.drawScreenByTime(scroll_to_time);
		}
	}

	/**
	 * Binds the editing controls, gives them ripple backgrounds on API 21 and later, and picks the
	 * vertical or horizontal category container by orientation. It then wires the mode, confirm
	 * and cancel buttons before the grid and text buttons.
	 */
	private void initialAdvEdit() {
		mGridView = (GridView) mActivity.findViewById(R.id.asus_micromovie_adv_gridview);
		
		// To adjust layout for Multi-Window, when entering PRO-Editor-Mode.
		if((MultiWindowUtils.calculateMultiWindowRatio(mActivity) == 1) && (mActivity instanceof VideoShowActivity)) {	
			// The grid takes the frame panel's full width with weight 1 and zero height, so it
			// fills the space left in its parent.
			int parentWidth = mActivity.findViewById(R.id.asus_micromovie_frame_panel).getWidth();
			android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					parentWidth, 0, 1.0f);
			mGridView.setLayoutParams(params);
		}
		
		mStickerAddButton = (ImageView) mActivity.findViewById(R.id.asus_micromovie_adv_sticker_add_btn);
		mTextAddButton = (ImageView) mActivity.findViewById(R.id.asus_micromovie_adv_text_add_btn);
		mTextModifyButton = (ImageView) mActivity.findViewById(R.id.asus_micromovie_adv_text_modify_btn);
		mStickerButton = (ImageButton) mActivity.findViewById(R.id.asus_micromovie_adv_btn_sticker);
		mTextButton = (ImageButton) mActivity.findViewById(R.id.asus_micromovie_adv_btn_text);
		mConfirmButton = (RelativeLayout) mActivity.findViewById(R.id.asus_micromovie_adv_btn_confirm);
		mCancelButton = (RelativeLayout) mActivity.findViewById(R.id.asus_micromovie_adv_btn_cancel);
		mConfirmLayout = (LinearLayout) mActivity.findViewById(R.id.asus_micromovie_adv_confirm_layout);
		mCategoryLayout = (LinearLayout) mActivity.findViewById(R.id.asus_micromovie_adv_category_layout);

		mFontColorLayout = (LinearLayout) mActivity.findViewById(R.id.asus_micromovie_adv_font_color);
		mFontButton = (ImageButton) mActivity.findViewById(R.id.asus_micromovie_adv_btn_font);
		mColorButton = (ImageButton) mActivity.findViewById(R.id.asus_micromovie_adv_btn_color);

		if (Build.VERSION.SDK_INT >= 21) {
			mTextAddButton.setBackground(mActivity.getResources().getDrawable(R.drawable.asus_micromovie_edit_bg_ripple));
			mTextModifyButton.setBackground(mActivity.getResources().getDrawable(R.drawable.asus_micromovie_edit_bg_ripple));
			mCancelButton.setBackground(mActivity.getResources().getDrawable(R.drawable.proeditor_button_ripple_selector));
			mConfirmButton.setBackground(mActivity.getResources().getDrawable(R.drawable.proeditor_button_ripple_selector));
		}

		if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mCategoryScrollView = (FrameLayout) mActivity.findViewById(R.id.asus_micromovie_adv_category_scrollview);
		} else {
			mCategoryScrollView = (FrameLayout) mActivity.findViewById(R.id.asus_micromovie_adv_category_hzscrollview);
		}

		// Each mode button hides every editing control and then shows only that mode's add button.
		mStickerButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				hideAllAdvEditView();
				mEditMode = 1;
				mStickerAddButton.setVisibility(View.VISIBLE);
			}
		});

		mTextButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
                hideAllAdvEditView();
				mEditMode = 2;
				mTextAddButton.setVisibility(View.VISIBLE);
			}
		});

		// Acts only while a selection is open. For text, writeback(true) commits the caption and
		// marks the session modified, and the modify button appears because a caption now exists.
		// Stickers only close the grid.
		mConfirmButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (mSelectMode != -1){
					hideAllAdvEditView();
					setIsEditingStatus(false);
					if (mEditMode == 2) {
						mSelectMode = -1;
						mTextSelectFont = -1;
						mTextSelectColor = -1;
						mTextModifyButton.setVisibility(View.VISIBLE);
						mAdvEditData.writeback(true);
						hasModify = true;
					} else if (mEditMode == 1) {
						mSelectMode = -1;
						mStickerAddButton.setVisibility(View.VISIBLE);
					}
					// Set in both modes, so the text buttons treat the current time as holding a
					// caption until the next scroll re-checks it.
					mTextIsModifyMode = true;
					mActionmode.setTitle(R.string.adv_pro_editor);
				}				
			}
		});

		// Like confirm, but text edits are discarded with writeback(false), and the add or modify
		// button comes back as before.
		mCancelButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (mSelectMode != -1) {
					hideAllAdvEditView();
					setIsEditingStatus(false);
					if (mEditMode == 2) {
						mSelectMode = -1;
						mTextSelectFont = -1;
						mTextSelectColor = -1;
						if (mTextIsModifyMode) mTextModifyButton.setVisibility(View.VISIBLE);
						else mTextAddButton.setVisibility(View.VISIBLE);
						mAdvEditData.writeback(false);
					} else if (mEditMode == 1) {
						mSelectMode = -1;
						mStickerAddButton.setVisibility(View.VISIBLE);
					}
					mActionmode.setTitle(R.string.adv_pro_editor);
				}				
			}
		});

		initFontColorCategory();
		initTextAddButton();
	}

	/**
	 * The add button acts only when no caption exists at the scroll time; if lessBound reports too
	 * little room, it shows a toast instead. The modify button acts only when a caption exists and
	 * opens the font grid with Edit(null) on that caption.
	 */
	private void initTextAddButton(){
		mTextAddButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mTextIsModifyMode = mAdvEditData.hasSubtitle(scroll_to_time);
				if (!mTextIsModifyMode) {
					if(!mAdvEditData.lessBound()) {
						onFlingStopped(); // pause.
						setIsEditingStatus(true);
						addTextToFilm();
					} else {
						Toast.makeText(mActivity, String.format(mActivity.getResources().getString(R.string.adv_time_bound), ADD_ITEM_TIME_BOUND), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		mTextModifyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mTextIsModifyMode = mAdvEditData.hasSubtitle(scroll_to_time);
				if (mTextIsModifyMode) {
					mTextModifyButton.setVisibility(View.GONE);
					setIsEditingStatus(true);
					mSelectMode = 12;
					setTextCategoryColor();
					setGridViewLayout();
					mAdvEditData.Edit(null);
					mFontAdapter = new FontAdapter(mActivity, mTextSelectFont);
					mGridView.setAdapter(mFontAdapter);
					showFontColorCategory(true);
					mActionmode.setTitle(R.string.adv_edit_title);
				}
			}
		});
	}

	/**
	 * Grid taps go to one shared listener. The font and color buttons rebuild the grid only when
	 * switching from the other selection, each time with a new adapter.
	 */
	private void initFontColorCategory(){
		mGridView.setOnItemClickListener(gridViewOnClickListener());

		mFontButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mSelectMode != 12) {
					mSelectMode = 12;
					setTextCategoryColor();
					setGridViewLayout();
					mFontAdapter = new FontAdapter(mActivity, mTextSelectFont);
					mGridView.setAdapter(mFontAdapter);
				}
			}
		});

		mColorButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mSelectMode != 13) {
					mSelectMode = 13;
					setTextCategoryColor();
					setGridViewLayout();
					mColorAdapter = new ColorAdapter(mActivity, mTextSelectColor);
					mGridView.setAdapter(mColorAdapter);
				}
			}
		});
	}

	/**
	 * Marks the active tab with the pressed image and normal background and the other with the
	 * white background; any other selection resets both tabs.
	 */
	private void setTextCategoryColor() {
		if (mSelectMode == 12) {
			mFontButton.setImageResource(R.drawable.asus_minimovie_text_font_p);
			mColorButton.setImageResource(R.drawable.asus_minimovie_text_color_n);
			if (Build.VERSION.SDK_INT >= 21) {
				mFontButton.setBackground(mActivity.getResources().getDrawable(R.drawable.asus_micromovie_edit_bg_ripple));
				mColorButton.setBackgroundResource(R.drawable.asus_micromovie_edit_btn_white_bg_ripple);
			} else {
				mFontButton.setBackgroundResource(R.drawable.asus_micromovie_edit_btn_normal_bg);
				mColorButton.setBackgroundResource(R.drawable.asus_micromovie_edit_btn_white_bg);
			}
		} else if (mSelectMode == 13){
			mFontButton.setImageResource(R.drawable.asus_minimovie_text_font_n);
			mColorButton.setImageResource(R.drawable.asus_minimovie_text_color_p);
			if (Build.VERSION.SDK_INT >= 21) {
				mFontButton.setBackgroundResource(R.drawable.asus_micromovie_edit_btn_white_bg_ripple);
				mColorButton.setBackground(mActivity.getResources().getDrawable(R.drawable.asus_micromovie_edit_bg_ripple));
			} else {
				mFontButton.setBackgroundResource(R.drawable.asus_micromovie_edit_btn_white_bg);
				mColorButton.setBackgroundResource(R.drawable.asus_micromovie_edit_btn_normal_bg);
			}
		} else {
			mFontButton.setImageResource(R.drawable.asus_minimovie_text_font_n);
			mFontButton.setBackgroundResource(R.drawable.asus_micromovie_edit_btn_white_bg);
			mColorButton.setImageResource(R.drawable.asus_minimovie_text_color_n);
			mColorButton.setBackgroundResource(R.drawable.asus_micromovie_edit_btn_white_bg);
		}
	}

	/**
	 * Hides OK and Cancel while editing so the mode cannot be finished mid-edit. It needs the menu
	 * items set in onCreateActionMode.
	 */
	private void setIsEditingStatus(boolean editing) {
		mIsEditing = editing;
		mActionCancel.setVisible(!editing);
		mActionOkay.setVisible(!editing);
	}

	private void showFontColorCategory(boolean show) {
		if (show) {
			mFontColorLayout.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.VISIBLE);
			mConfirmLayout.setVisibility(View.VISIBLE);
		} else {
			mFontColorLayout.setVisibility(View.GONE);
			mGridView.setVisibility(View.GONE);
			mConfirmLayout.setVisibility(View.GONE);
		}
	}

	private void showStickerCategory(boolean show) {
		if (show) {
			mCategoryScrollView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.VISIBLE);
			mConfirmLayout.setVisibility(View.VISIBLE);
		} else {
			mCategoryScrollView.setVisibility(View.GONE);
			mGridView.setVisibility(View.GONE);
			mConfirmLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * true shows the add button and hides modify; false does the opposite.
	 */
	private void changeTextButton(boolean isAdd) {
		if (isAdd) {
			mTextAddButton.setVisibility(View.VISIBLE);
			mTextModifyButton.setVisibility(View.GONE);
		} else {
			mTextAddButton.setVisibility(View.GONE);
			mTextModifyButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides every editing control; callers then show the one they need.
	 */
	private void hideAllAdvEditView() {
		Log.i(TAG,"Clean all adv edit views");
 		mStickerAddButton.setVisibility(View.GONE);
		mTextAddButton.setVisibility(View.GONE);
		mTextModifyButton.setVisibility(View.GONE);
		mCategoryScrollView.setVisibility(View.GONE);
		mGridView.setVisibility(View.GONE);
		mFontColorLayout.setVisibility(View.GONE);
		mConfirmLayout.setVisibility(View.GONE);
	}

	/**
	 * Clears the category views, modes, selections and adapters so the next session starts blank.
	 */
	private void resetAdvEditVarible() {
		Log.i(TAG,"Reset all adv edit varibles");
		mCategoryLayout.removeAllViews();
		mEditMode = 0;
		mSelectMode = -1;
		mTextSelectFont = -1;
		mTextSelectColor = -1;
		mTextIsModifyMode = false;
		mStickerCategoryView = null;
		mStickerSelectCategory = -1;
		mGridView.setAdapter(null);
		mFontAdapter = null;
		mColorAdapter = null;
	}

	/**
	 * Asks for caption text in a dialog whose OK stays disabled until the watcher sees non-blank
	 * text. OK enters font selection (12) and, 200 ms later, passes the text as lines to Edit and
	 * opens the font grid. Cancel ends editing.
	 */
	private void addTextToFilm() {
		AlertDialog.Builder alert = new AlertDialog.Builder(mActivity, R.style.MicroFilmDialog);
		alert.setTitle(R.string.adv_add_text);
		final EditText mInput = new EditText(mActivity);
		mInput.setTextColor(Color.BLACK);
		mInput.setSingleLine();
		alert.setView(mInput);

		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				mActionmode.setTitle(R.string.adv_edit_title);
				mTextAddButton.setVisibility(View.GONE);
				mSelectMode = 12;

				Handler handler = new Handler();
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						setGridViewLayout();

						ArrayList<String> mString = new ArrayList<String>();
						// Splitting on "\n" gives one list entry per line: "a\nb" becomes [a, b].
						String[] mFirstPass = mInput.getText().toString().split("\n");
						for (int i = 0; i < mFirstPass.length; i++) {
							mString.add(mFirstPass[i]);
						}
						mAdvEditData.Edit(mString);

						mFontAdapter = new FontAdapter(mActivity, mTextSelectFont);
						mGridView.setAdapter(mFontAdapter);
						showFontColorCategory(true);
						setTextCategoryColor();
					}
				}, 200);
				AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
						mGaCategory ,"Pro Editor", "Add Text" ,null);
			}
		});

		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				setIsEditingStatus(false);
				mSelectMode = -1;
			}
		});

		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Dismiss also runs after either button; after OK the selection is already 12, so
				// editing stays on.
				if (mSelectMode != 12) {
					setIsEditingStatus(false);
					Log.i(TAG, "Text dialog is dimiss unexpectedly");
				}
				InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
			}
		});

        final AlertDialog dialog = alert.create();
		mInput.addTextChangedListener(textWatcher(dialog));
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mInput, 0);
			}
		});
		dialog.show();
		// Disabled after show(), because the dialog's buttons exist only once it has been shown;
		// the watcher enables it once text is entered.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * Joins the current caption lines with "\n" to prefill the dialog, so [a, b] becomes "a\nb".
	 * OK splits the text back into lines and passes them to setTextString. OK starts enabled
	 * because the field is prefilled.
	 */
	private void setTextToFilm(ArrayList<String> oldString) {
		String mOrigString = "";
		for (int i = 0; i < oldString.size(); i++) {
			if (i != 0) mOrigString += "\n";
			mOrigString += oldString.get(i);
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
		alert.setTitle(R.string.adv_edit_text);
		final EditText mInput = new EditText(mActivity);
		mInput.setText(mOrigString);
		mInput.setTextColor(Color.BLACK);
		mInput.setSingleLine();
		alert.setView(mInput);

		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				ArrayList<String> mString = new ArrayList<String>();
				String[] mFirstPass = mInput.getText().toString().split("\n");
				for (int i = 0; i < mFirstPass.length; i++) {
					mString.add(mFirstPass[i]);
				}
				// Requires mFontAdapter to exist, as it does after the modify flow opened the font
				// grid.
				mFontAdapter.notifyDataSetChanged();
				mAdvEditData.setTextString(mString);
			}
		});

		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
			}
		});

        final AlertDialog dialog = alert.create();
		mInput.addTextChangedListener(textWatcher(dialog));
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mInput, 0);
			}
		});		
		dialog.show();
		
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	}

	/**
	 * Font items are read as Long and color items as Integer, so the adapters' items must be of
	 * those types.
	 */
	private OnItemClickListener gridViewOnClickListener() {
		OnItemClickListener listener = new OnItemClickListener() {
			@SuppressWarnings("unchecked")	
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Log.d(TAG, "You got item : " + parent.getItemAtPosition(position));
				if (mEditMode == 2) {
					if (mSelectMode == 12) {
						mTextSelectFont = position;
						mFontAdapter.setCurrentSelect(mTextSelectFont);
						mFontAdapter.notifyDataSetChanged();
						mAdvEditData.setTextFont((Long) parent.getItemAtPosition(position));
					} else if (mSelectMode == 13) {
						mTextSelectColor = position;
						mColorAdapter.setCurrentSelect(mTextSelectColor, mAdvEditData);
						mColorAdapter.notifyDataSetChanged();
						mAdvEditData.setColor((Integer)parent.getItemAtPosition(position));
					}
				}
			}
		};

		return listener;
	}

	/**
	 * OK stays disabled for empty or whitespace-only input: "   " trims to "" and disables it.
	 */
	private TextWatcher textWatcher(final AlertDialog dialog) {
		TextWatcher listener = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do nothing
			}


			@Override
			public void afterTextChanged(Editable editable) {
				if (editable.toString().length() == 0 || "".equals(editable.toString().trim())) {
					// disable positive button
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				} else {
					// enable positive button
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		};
		
		return listener;
	}

	/**
	 * For stickers in portrait, columns = screen width / theme image width (1080 / 200 = 5), and
	 * the grid height is 40% of the width (432 px). In landscape there is one column, as wide as
	 * the image plus both side margins. Fonts use 2 columns; colors use 5 in portrait and 2 in
	 * landscape. A multi-window ratio of 1 forces a single column.
	 */
	private void setGridViewLayout()  {   
		int imageWidth = mActivity.getResources().getDrawable(R.drawable.asus_micromovie_theme_select).getIntrinsicWidth();
		int columnNums = mActivity.getResources().getInteger(R.integer.micromovie_theme_columns);
        DisplayMetrics dm = new DisplayMetrics();

		if (mEditMode == 1) {
			Log.d(TAG, "Sticker grid view is set");
			if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				columnNums = dm.widthPixels / imageWidth;
				mGridView.setNumColumns(columnNums);
				LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, (int) (dm.widthPixels * 0.4f));
				mGridView.setLayoutParams(mLayoutParams);
			} else {
				columnNums = 1;
				int columnWidth = imageWidth + mActivity.getResources().getDimensionPixelSize(R.dimen.micromovie_marginside_landscape)*2;
				LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
						columnWidth, LinearLayout.LayoutParams.MATCH_PARENT);
				mGridView.setLayoutParams(mLayoutParams);
				mGridView.setNumColumns(columnNums);
			}
		} else if (mEditMode == 2) {
			if (mSelectMode == 12) {
				Log.d(TAG, "Font grid view is set");
				if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					mGridView.setNumColumns(2);
				} else 
					mGridView.setNumColumns(2);
				
				if (MultiWindowUtils.calculateMultiWindowRatio(mActivity) == 1) {
					mGridView.setNumColumns(1);
				}
			} else if (mSelectMode == 13) { 
				Log.d(TAG, "Color grid view is set");
				if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					mGridView.setNumColumns(5);
				} else 
					mGridView.setNumColumns(2);

				if (MultiWindowUtils.calculateMultiWindowRatio(mActivity) == 1) {
					mGridView.setNumColumns(1);
				}
			}
		}
	}

	/**
	 * Set through setScript, handed to the edit data on each timeline build, and its theme id is
	 * used after a delete.
	 */
	private Script mScript;
	/**
	 * Set by setisDDS and read once by intialMode.
	 */
	private boolean isDDS = false;
	private String mGaCategory ="Button Press";

	/**
	 * Set by confirm and delete; when set, Cancel asks before leaving.
	 */
	private boolean hasModify = false;

	private AdvEditData mAdvEditData = new AdvEditData();
	public void setScript(Script script){
		mScript = script;
	}

	/**
	 * Removes the caption being edited, marks the session modified, leaves editing, shows the add
	 * button and refreshes the activity's element info.
	 */
	public void delete() {
		AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
				mGaCategory ,"Pro Editor", "Delete Text" ,null);
		mAdvEditData.deleteEdit();
		hasModify = true;

		mTextIsModifyMode = false;
		setIsEditingStatus(false);
		showFontColorCategory(false);
		mSelectMode = -1;

		mTextAddButton.setVisibility(View.VISIBLE);
		mActivity.updateElementInfo(mScript.getThemeId());
	}

	public void cancelView(){
		if (mAdvEditData != null) mAdvEditData.cancelETSV();
	}

	public void modifyTextString(){
		setTextToFilm(mAdvEditData.getTextString());
	}

	public void restoreAdv(){
		mAdvEditData.restoreAdv();
	}

	/**
	 * Reattaches the seek bar layout kept from the earlier session to the current timeline
	 * container at index 0. The old container is emptied first, because a view that still has a
	 * parent cannot be added to another.
	 */
	private void setLayout() {
		try {
			mActivity.findViewById(R.id.asus_micromovie_function_layout).setVisibility(View.INVISIBLE);
			mActivity.findViewById(R.id.asus_micromovie_advance_layout).setVisibility(View.VISIBLE);
			mActivity.findViewById(R.id.micromovie_control_panel_timer).setVisibility(View.INVISIBLE);
			mTimeline_control.removeAllViews();
			mTimeline_control = (RelativeLayout) mActivity.findViewById(R.id.micromovie_timeline_control);
			mTimeline_control.setVisibility(View.VISIBLE);
			mTimeline_control.addView(mSeekBarLayoout, 0);
			mTimeline_control.addOnLayoutChangeListener(mOnLayoutChangeListener);

			mElpaseTime = (TextView) mActivity.findViewById(R.id.micromovie_eclipsetime);
			mElpaseTime_total = (TextView) mActivity.findViewById(R.id.micromovie_eclipsetime_total);

			mAdvElpaseTime = (TextView) mActivity.findViewById(R.id.micromovie_adv_eclipsetime);
			mAdvElpaseTime_total = (TextView) mActivity.findViewById(R.id.micromovie_adv_eclipsetime_total);
			mAdvElpaseTime.setText(mElpaseTime.getText());
			mAdvElpaseTime_total.setText(mElpaseTime_total.getText());
		} catch (NullPointerException e) {
			Log.w(TAG, "setLayout: " + e);
			resetActionMode();
		}
	}

	public UserSubtitle getUserSubtitle() {
		return mAdvEditData.getUserSubtitle();
	}

	public UserSubtitle getBackupSubtitle() {
		return mAdvEditData.getBackupSubtitle();
	}

	public SparseArray<SubTitle> getBackupSparseArraySubTitle() {
		return mAdvEditData.getBackupData();
	}

	public int getCurrentProgress(){
		return mCurrentProgress;
	}
	public void setCurrentProgress(int Progress){
		mCurrentProgress = Progress;
	}

	public void setisDDS() {
		isDDS = true;
	}

	public void setDDSData(UserSubtitle userSubtitle, SubTitle BackupUserSubtitle) {
		mAdvEditData.setDDSData(userSubtitle, BackupUserSubtitle);
	}
	public void setBackupSubtitle (SparseArray<SubTitle> mBackup) {
		mAdvEditData.setmBackupOriginSubtitleArray(mBackup);
	}

	public boolean getHasModify() {
		return hasModify;
	}

	public void setHasModify(boolean Modify) {
		hasModify = Modify;
	}

	/**
	 * Builds a three-phase SubTitle: a 100 ms fade-in, a hold, and a 100 ms fade-out at a fixed
	 * position with no rotation or scaling. A duration of 3000 gives {100, 2800, 100}, with alpha
	 * going 0 to 1, staying at 1, then 1 to 0. A null input or null string returns a default
	 * SubTitle.
	 */
	public SubTitle UserSubtitle2SubTitle(UserSubtitle userSubtitle) {
		SubTitle mSubTitle = new SubTitle(mActivity);
		if (userSubtitle == null || userSubtitle.mUserString == null) {
			return mSubTitle;
		} else {
			mSubTitle.mString = userSubtitle.mUserString;
			mSubTitle.mTypeface = userSubtitle.mTypeface;
			mSubTitle.mFontSize = userSubtitle.mFontSize;
			mSubTitle.mAlign = 0x04;
			mSubTitle.mCanEdit = true;
			mSubTitle.mStringColorA = new int[] {
					Color.red(userSubtitle.mFontColor),
					Color.green(userSubtitle.mFontColor),
					Color.blue(userSubtitle.mFontColor)
			};

			mSubTitle.mTimeShow = userSubtitle.mStartTime;
			mSubTitle.mDuration = new int[] { 100, userSubtitle.mDuration - 200, 100 };
			mSubTitle.mStartPosX = new float[] { userSubtitle.mPosX, userSubtitle.mPosX, userSubtitle.mPosX };
			// End positions share the start arrays, so the caption never moves.
			mSubTitle.mEndPosX = mSubTitle.mStartPosX;
			mSubTitle.mStartPosY = new float[] { userSubtitle.mPosY, userSubtitle.mPosY, userSubtitle.mPosY };
			mSubTitle.mEndPosY = mSubTitle.mStartPosY;
			mSubTitle.mStartAngle = new float[] { 0, 0, 0 };
			mSubTitle.mEndAngle = new float[] { 0, 0, 0 };
			mSubTitle.mStartScale = new float[] { 1, 1, 1 };
			mSubTitle.mEndScale = new float[] { 1, 1, 1 };
			mSubTitle.mStartAlpha = new float[] { 0, 1, 1 };
			mSubTitle.mEndAlpha = new float[] { 1, 1, 0 };
			mSubTitle.mSType = new int[] { 101, 101, 101 };
			mSubTitle.mUtil = new int[] { 0, 0, 0 };
			mSubTitle.mRType = new int[] { 0, 0, 0 };
			mSubTitle.mIsUserDefine = true;
			mSubTitle.mUserSubtitle = userSubtitle;

			return mSubTitle;
		}
	}

	/**
	 * Asks the activity to rebuild its views with its stored configuration; any null reference met
	 * along the way is logged and ignored.
	 */
	private void resetActionMode() {
		try {
			if (mActivity.mConfiguration != null ) {
				mActivity.resetActivityView(mActivity.mConfiguration, true);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
}
