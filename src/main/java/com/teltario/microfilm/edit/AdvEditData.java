/*
 * Runs the advanced subtitle editor. It keeps a backup of the script's user subtitles and builds a
 * timeline strip of them inside a supplied layout. When an edit starts, it lays an adjustable
 * range bar over the timeline and a text sticker over the player preview. setOtherData must run
 * before init, which snapshots the subtitles and builds the strip; Edit then creates the bar and
 * sticker, the setters restyle the sticker, and writeback or cancelEdit hand the result to the
 * preview context and remove the overlays. Times in milliseconds become timeline pixels as one
 * scrubber drawable's intrinsic width per second plus half the timeline control's width.
 */
package com.teltario.microfilm.edit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.preview.ControlPanel;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.preview.VideoShowActivity;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.UserSubtitle;
import com.teltario.microfilm.util.MultiWindowUtils;

import java.util.ArrayList;

public class AdvEditData {
    /**
     * Analytics category for editor events; setOtherData replaces it when the activity is a
     * VideoShowActivity.
     */
    private String mGaCategory = "Button Press";

    private PreviewContext mActivity;
    private AdvanceEditCallback mAdvanceEditCallback;
    private SparseArray<SubTitle> mUserSubtitleArray;
    private Script mScript;
    /**
     * Snapshot of the user subtitles, either cloned by init or supplied through
     * setmBackupOriginSubtitleArray; restoreAdv replays it and getBackupData exposes it.
     */
    private SparseArray<SubTitle> mBackupOriginSubtitleArray;

    /**
     * True from Edit until cancelEdit; Bound clamps the playhead only while it is set, and
     * setEditingForDHSV mirrors it into the strip.
     */
    private boolean Editing = false;

    private DrawHorizontalScrollView mDrawHorizontalScrollView;
    private ObservableHorizontalScrollView mTimeLine;
    private EditHorizontalScrollView mEditHorizontalScrollView;
    private EditTextStickerView mTextSticker;
    private RelativeLayout mStickerRelativeLayout;
    private RelativeLayout mPlayerShowLayout;
    private RelativeLayout RLInObservableHorizontalScrollView = null;
    private ControlPanel mControlPanel;

    /**
     * The subtitle as it was before editing, or null when a new one is being added; writeback uses
     * it to decide which analytics comparison to run and to restore the old item on discard.
     */
    private SubTitle currentSubTitle;
    /**
     * Set by setDDSData and consumed once by setEditHSVLayout, which then builds the bar from
     * mUserSubtitle's times instead of the current bar.
     */
    private boolean isDDSforScroll = false;
    /**
     * Set when a backup is supplied from outside so the next init keeps it rather than taking a
     * new snapshot; init resets it.
     */
    private boolean mIsDDS = false;
    
    private UserSubtitle mUserSubtitle;
    /**
     * Last known player size; the layout listener compares against it and rebuilds only when the
     * size changes.
     */
    private int mViewWidth;
    private int mViewHeight;
    /**
     * Tracks registration so cancelETSV removes the layout listener only when it was added.
     */
    private boolean mIsPlayerListenLayoutChange = false;

    private float Lbound = 0.0f;
	private float Rbound = 0.0f;
    
	/**
	 * Restores an edit session from outside: the next setEditHSVLayout rebuilds the bar from
	 * userSubtitle, and the backup becomes currentSubTitle for writeback and getBackupSubtitle.
	 */
	public void setDDSData(UserSubtitle userSubtitle, SubTitle BackupUserSubtitle) { 
		isDDSforScroll = true;
		mUserSubtitle = userSubtitle;
		currentSubTitle = BackupUserSubtitle;
	}
	
    public void setmBackupOriginSubtitleArray(SparseArray<SubTitle> mBackup) {
		mBackupOriginSubtitleArray = mBackup;
		mIsDDS = true;
	}
    /**
     * Undoes all editing: clears the preview context's user items, then re-adds each backup entry
     * in key order with the same flag and index that writeback uses when adding.
     */
    public void restoreAdv (){
    	mActivity.clearUserItem(new SubTitle(mActivity));
		for ( int i = 0 ; i < mBackupOriginSubtitleArray.size(); i ++)
			mActivity.setUserItemUpdate(mBackupOriginSubtitleArray.valueAt(i),false, -1);
	}
	/**
	 * Requires the backup array to exist, since it is cleared before being dropped; the edit bar
	 * and sticker are not released here.
	 */
	public void free(){
		mBackupOriginSubtitleArray.clear();
		mBackupOriginSubtitleArray = null;
		mUserSubtitleArray = null;
		mDrawHorizontalScrollView = null;
	}
    /**
     * Reloads the live subtitle array from the script. A backup is taken only when none was
     * supplied and none exists yet. Both each SubTitle and its nested mUserSubtitle are cloned, so
     * later edits to the live array leave the backup unchanged. On a later init the else branch
     * only clears mIsDDS.
     */
    public void init(){
    	mUserSubtitleArray = mScript.getUserSubTitle();
    	if (!mIsDDS && mBackupOriginSubtitleArray == null) {
    		mBackupOriginSubtitleArray = new SparseArray<SubTitle>();
        	for (int i = 0 ; i <  mUserSubtitleArray.size() ; i ++) {
        		mBackupOriginSubtitleArray.put(mUserSubtitleArray.keyAt(i), mUserSubtitleArray.valueAt(i).clone());
        		mBackupOriginSubtitleArray.valueAt(i).mUserSubtitle = mUserSubtitleArray.valueAt(i).mUserSubtitle.clone();
        	}
    	} else {
			mIsDDS = false;
		}
		
    	// Builds or refreshes the strip against the freshly loaded array.
    	initDrawHSV();
    }
    
    /**
     * A null s edits the existing subtitle under the playhead; a non-null s starts a new subtitle
     * with those lines. The strip's edit state is set and redrawn first, then the bar and sticker
     * are built, and the preview is redrawn at the strip's current time.
     */
    public void Edit(ArrayList<String> s) {
    	Editing= true;
    	setEditingForDHSV(Editing);
    	DrawHSVinvalidate();
    	if (s == null){
			// Must run before currentOrder, which reads the index this computes; the chosen
			// subtitle is then sent with update flag true and its own key.
			mDrawHorizontalScrollView.computOrder();
    		currentSubTitle = mUserSubtitleArray.valueAt(currentOrder());
    		mActivity.setUserItemUpdate(currentSubTitle, true, mUserSubtitleArray.keyAt(currentOrder()));
		}
    	EditHSV(s,currentSubTitle);
    	EditTSV(s,currentSubTitle);
    	drawScreenByTime();
    }
    
    /**
     * Reloads the array from the script so the strip reflects the deletion, then tears the edit
     * down.
     */
    public void deleteEdit() {
    	mUserSubtitleArray = mScript.getUserSubTitle();
    	cancelEdit();
    }

    /**
     * Resets the theme, pauses playback, renders the frame at the strip's current time, then
     * scrolls the timeline to that time. For example, 2500 ms with a 40 px drawable gives
     * scrollTo(100).
     */
    private void drawScreenByTime(){
    	Drawable mDrawable = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie02);    	
    	mControlPanel.RePlayTheme() ;
    	mControlPanel.ControlPause(true);
    	mControlPanel.drawScreenByTime( mDrawHorizontalScrollView.getCurrentTime());
    	mTimeLine.scrollTo((int)(mDrawHorizontalScrollView.getCurrentTime() * mDrawable.getIntrinsicWidth() / 1000f),0);
    }
    
    
    /**
     * The flag is cleared before the redraw so the strip draws without edit state; the bar and
     * sticker are removed afterwards.
     */
    public void cancelEdit() {
    	Editing = false;
    	setEditingForDHSV(Editing);
    	DrawHSVinvalidate();
    	cancelEHSV();
    	cancelETSV();
    }
    
    /**
     * The setters do nothing when no sticker exists, that is, outside an edit, and redraw the
     * sticker after each change.
     */
    public void setColor(int color) {
    	if ( mTextSticker != null){
    		mTextSticker.setFontColor(color);
    		mTextSticker.drawText();
    	}
    }
    public void setTextString(ArrayList<String> Text){
    	if ( mTextSticker != null && Text != null){
    		mTextSticker.setText(Text);
    		mTextSticker.drawText();
    	}	
    }
    
    public void setTextFont(long font) {
    	if ( mTextSticker != null){
    		mTextSticker.setFontType(font);
    		mTextSticker.drawText();
    	}    	
    }
    /**
     * Returns the edited subtitle's own line list, not a copy.
     */
    public ArrayList<String> getTextString() {
    	return mUserSubtitle.mUserString;
    	
    }
    
    /**
     * Scales by density relative to 160 dpi; for example, 10 dp at densityDpi 480 gives 30 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
    
    
    /**
     * True commits: the bar's start and duration are copied into mUserSubtitle, analytics events
     * are sent, and the converted subtitle is added to the preview context. False puts the
     * pre-edit subtitle back. Both paths then clear the edit, reload the array, tear down the
     * overlays, refresh element info for the theme and redraw.
     */
    public void writeback( boolean b){
    	if ( b ){
			mUserSubtitle.mStartTime = getStartTime();
			mUserSubtitle.mDuration = getDurationTime();
			// A new subtitle reports a font other than the fixed typeface constant or a colour
			// other than black; an existing one reports only a changed font or colour.
			if (currentSubTitle == null) {
				if (mUserSubtitle.mTypeface != 5114090135389L) {
					AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), mGaCategory,
							"Pro Editor - Font Select", String
									.valueOf(mUserSubtitle.mTypeface), null);
				}
				if (mUserSubtitle.mFontColor != Color.BLACK) {
					AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), mGaCategory,
							"Pro Editor - Color Select", String
									.valueOf(mUserSubtitle.mFontColor), null);
				}
			} else {
				if (currentSubTitle.mUserSubtitle.mTypeface != mUserSubtitle.mTypeface) {
					AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), mGaCategory,
							"Pro Editor - Font Select", String
									.valueOf(mUserSubtitle.mTypeface), null);
				}
				if (currentSubTitle.mUserSubtitle.mFontColor != mUserSubtitle.mFontColor) {
					AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), mGaCategory,
							"Pro Editor - Color Select", String
									.valueOf(mUserSubtitle.mFontColor), null);
				}
			}
			// The callback converts the edited UserSubtitle into a SubTitle before it is added.
			mActivity.setUserItemUpdate(mAdvanceEditCallback.UserSubtitle2SubTitle(mUserSubtitle),false, -1);		
    	} else{
    		mActivity.setUserItemUpdate( currentSubTitle,false, -1);
		}
    	
    	// Cleared before cancelEdit so later getBackupSubtitle calls return null.
    	currentSubTitle = null;
    	mUserSubtitleArray = mScript.getUserSubTitle();
    	cancelEdit();
    	
    	mActivity.updateElementInfo(mScript.getThemeId());
    	drawScreenByTime();
    }
    
    /**
     * While editing, keeps the playhead pixel curPos inside the bar. Left of the start, the
     * timeline scrolls so the start sits one pixel inside the centre line. Right of the end, it
     * scrolls to the end and stops a fling if playback runs. Returns whether it clamped. For
     * example, start 500, control width 400 and curPos 450 give scrollTo(301).
     */
    public boolean Bound(int curPos) {
    		
    	boolean touchbound = false;
		if (Editing) {
			if (getLeftBarbound() > curPos) {
				mTimeLine.scrollTo((int) (getLeftBarbound() - mActivity.findViewById(R.id.micromovie_timeline_control).getWidth()/2 + 1), 0);
				touchbound = true;
			}else if (getRightBarbound() < curPos) {
				mTimeLine.scrollTo((int) (getRightBarbound() - mActivity.findViewById(R.id.micromovie_timeline_control).getWidth()/2), 0);
				if (!mControlPanel.isPause())
					mAdvanceEditCallback.onFlingStopped();
				touchbound = true;
			}
		}
		return (touchbound);
	}
    
    /**
     * With a multi-window ratio of 3, an existing strip is kept and only redrawn. Otherwise any
     * existing strip is removed and rebuilt against the current array. The first call always
     * creates the strip.
     */
    private void initDrawHSV(){
    	int ratio = MultiWindowUtils.calculateMultiWindowRatio(mActivity);
    	if (ratio == 3) {
    		if (mDrawHorizontalScrollView == null) {
        		mDrawHorizontalScrollView = new DrawHorizontalScrollView(mActivity,mUserSubtitleArray,mControlPanel,RLInObservableHorizontalScrollView);
        		RLInObservableHorizontalScrollView.addView(mDrawHorizontalScrollView);
        	} else {
        		DrawHSVinvalidate();
        	}
    	} else {
    		if (mDrawHorizontalScrollView == null) {
        		mDrawHorizontalScrollView = new DrawHorizontalScrollView(mActivity,mUserSubtitleArray,mControlPanel,RLInObservableHorizontalScrollView);
        		RLInObservableHorizontalScrollView.addView(mDrawHorizontalScrollView);
        	} else {
        		RLInObservableHorizontalScrollView.removeView(mDrawHorizontalScrollView);
        		mDrawHorizontalScrollView = null;
        		mDrawHorizontalScrollView = new DrawHorizontalScrollView(mActivity,mUserSubtitleArray,mControlPanel,RLInObservableHorizontalScrollView);
        		RLInObservableHorizontalScrollView.addView(mDrawHorizontalScrollView);
        	}
    	}
    	
    }
    /**
     * Width is recomputed before invalidating so the redraw uses the current subtitle extent.
     */
    private void DrawHSVinvalidate() {
    	mDrawHorizontalScrollView.UpdataWidth();
    	mDrawHorizontalScrollView.invalidate();
    }
    
    private void setEditingForDHSV(boolean isEdting) {
    	mDrawHorizontalScrollView.setEditing(isEdting);
    }
    
    public boolean hasSubtitle(int time) {
    	return mDrawHorizontalScrollView.hasSubtitle(time);
    }
    
    public void setCurrentTime(int time) {
    	mDrawHorizontalScrollView.setCurrentTime(time);
    }
    /**
     * Valid only after computOrder has run on the strip.
     */
    private int currentOrder(){
    	return mDrawHorizontalScrollView.currentOrder();
    }
    
    /**
     * True when fewer than 3 seconds of pixels lie between the playhead and the right bound of the
     * current gap. For example, with a 40 px drawable, time 2000 ms and control width 400, the
     * playhead is at 280; a bound of 380 leaves 100 < 120, so it returns true.
     */
    public boolean lessBound() {
    	mDrawHorizontalScrollView.computbound();
    	float barRightbound = mDrawHorizontalScrollView.getcurrentRightbound();
    	Drawable mDrawable = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie02);    	
    	int sec = 3;
    	return (barRightbound - (( mDrawHorizontalScrollView.getCurrentTime() * mDrawable.getIntrinsicWidth() / 1000f) + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth()/2) < sec * mDrawable.getIntrinsicWidth())  ;

    }
    
    
    /**
     * Must be called before init or any edit, since every other method reads these collaborators.
     */
    public void setOtherData(
    		PreviewContext activity, 
    		ControlPanel controlPanel,
    		AdvanceEditCallback EditCallback, 
    		RelativeLayout RL, 
			ObservableHorizontalScrollView timeLine, 
    		Script script){
    	mActivity = activity;
		mAdvanceEditCallback = EditCallback;
		RLInObservableHorizontalScrollView =RL; 
		mControlPanel = controlPanel;
		mTimeLine = timeLine;
		mScript = script;
		
		if(mActivity instanceof VideoShowActivity) {
			mGaCategory = "Button Press-Videoshow";
		}
    }
    
    /**
     * Computes the gap around the playhead in pixels and milliseconds and creates the bar inside
     * it. An existing subtitle starts at its own start time with its own duration. For example,
     * with a 40 px drawable, control width 400 and start 1500 ms, startPos is 60 + 200 = 260, and
     * a 2000 ms duration is 80 px.
     */
    private void EditHSV(ArrayList<String> s,SubTitle CurrentSubTitle){
    	mDrawHorizontalScrollView.computbound();
    	float barLeftbound = mDrawHorizontalScrollView.getcurrentLeftbound();
    	Lbound = barLeftbound;
    	float barRightbound = mDrawHorizontalScrollView.getcurrentRightbound();
    	Rbound = barRightbound;
    	
    	float barLeftboundTime = mDrawHorizontalScrollView.getCurrentLeftboundTime();
		Lbound = barLeftboundTime ;
		float barRightboundTime = mDrawHorizontalScrollView.getcurrentRightboundTime();
		Rbound = barRightboundTime ;
		
		Drawable mDrawable = mActivity.getResources()
				.getDrawable(R.drawable.asus_microfilm_scrubber_movie02);	
    	if ( s == null){
        	float startPos = (CurrentSubTitle.mUserSubtitle.mStartTime)* mDrawable.getIntrinsicWidth() / 1000f + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth()/2;
        	
        	float DurationLength =  ((CurrentSubTitle.mUserSubtitle.mDuration) / 1000f * mDrawable.getIntrinsicWidth());
        	mEditHorizontalScrollView = new EditHorizontalScrollView(mActivity, mTimeLine, mControlPanel,startPos,DurationLength, barLeftbound, barRightbound, barLeftboundTime, barRightboundTime);
        	RLInObservableHorizontalScrollView.addView(mEditHorizontalScrollView);		
    	}else{

        	float startPos = mDrawHorizontalScrollView.getCurrentTime() * mDrawable.getIntrinsicWidth() / 1000f + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth()/2;
            int sec = 3;
        	// A new subtitle defaults to 3 seconds, such as 3 × 40 = 120 px.
        	int DurationLength =  sec * mDrawable.getIntrinsicWidth();
        	mEditHorizontalScrollView = new EditHorizontalScrollView(mActivity, mTimeLine, mControlPanel,startPos,DurationLength, barLeftbound, barRightbound, barLeftboundTime, barRightboundTime);
        	RLInObservableHorizontalScrollView.addView(mEditHorizontalScrollView);
    	}
    }
    
    /**
     * Rebuilds the bar after a layout change. Pending restored state builds it from
     * mUserSubtitle's times and consumes the flag. Otherwise the current bar's times are kept, and
     * the old bar is freed and replaced at recomputed pixels, so a bar must already exist.
     */
    public void setEditHSVLayout(){
	mDrawHorizontalScrollView.computbound();
		if ( isDDSforScroll && mUserSubtitle != null ){
			Editing= true;
			// The result is discarded, and bounds are computed again right after.
			mDrawHorizontalScrollView.hasSubtitle(mUserSubtitle.mStartTime);
			mDrawHorizontalScrollView.computbound();
			float barLeftbound = mDrawHorizontalScrollView.getcurrentLeftbound();
			Lbound = barLeftbound;
			float barRightbound = mDrawHorizontalScrollView.getcurrentRightbound();
			Rbound = barRightbound;
			
			float barLeftboundTime = mDrawHorizontalScrollView.getCurrentLeftboundTime();
			Lbound = barLeftboundTime;
			float barRightboundTime = mDrawHorizontalScrollView.getcurrentRightboundTime();
			Rbound = barRightboundTime;
			
			Drawable mDrawable = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie02);
			
			float startPos = (mUserSubtitle.mStartTime)* mDrawable.getIntrinsicWidth() / 1000f + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth()/2;
			float DurationLength =  ((mUserSubtitle.mDuration) / 1000f * mDrawable.getIntrinsicWidth());
			mEditHorizontalScrollView = new EditHorizontalScrollView(mActivity, mTimeLine, mControlPanel,startPos,DurationLength, barLeftbound, barRightbound, barLeftboundTime, barRightboundTime);
			RLInObservableHorizontalScrollView.addView(mEditHorizontalScrollView);
			
			isDDSforScroll = false;			
		} else{
			float barLeftbound = mDrawHorizontalScrollView.getcurrentLeftbound();
			Lbound = barLeftbound;
			float barRightbound = mDrawHorizontalScrollView.getcurrentRightbound();
			Rbound = barRightbound;
			
			float barLeftboundTime = mDrawHorizontalScrollView.getCurrentLeftboundTime();
			Lbound = barLeftboundTime;
			float barRightboundTime = mDrawHorizontalScrollView.getcurrentRightboundTime();
			Rbound = barRightboundTime;
			Drawable mDrawable = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie02);
			
			
			// Positions are derived from times, not old pixels, so they follow the new control
			// width.
			float startPos = (mEditHorizontalScrollView.getStartTime())* mDrawable.getIntrinsicWidth() / 1000f + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth()/2;
			float DurationLength =  ((mEditHorizontalScrollView.getDurationTime()) / 1000f * mDrawable.getIntrinsicWidth());
			
			RLInObservableHorizontalScrollView.removeView(mEditHorizontalScrollView);
	    	mEditHorizontalScrollView.free();
			mEditHorizontalScrollView = new EditHorizontalScrollView(mActivity, mTimeLine, mControlPanel,startPos,DurationLength, barLeftbound, barRightbound, barLeftboundTime, barRightboundTime);
			RLInObservableHorizontalScrollView.addView(mEditHorizontalScrollView);	
		
		}
    }
    
    /**
     * Does nothing when no bar exists; it also drops currentSubTitle.
     */
    private void cancelEHSV(){
    	if (mEditHorizontalScrollView != null){
    		mEditHorizontalScrollView.free();
    		RLInObservableHorizontalScrollView.removeView(mEditHorizontalScrollView);
    		mEditHorizontalScrollView = null;
    		currentSubTitle = null;
    	}
    }
    
    /**
     * Pixel ends used by Bound; valid only while a bar exists.
     */
    private float getLeftBarbound(){
    	return mEditHorizontalScrollView.getStartPos();
    
    }
    private float getRightBarbound(){
    	return mEditHorizontalScrollView.getEndPos();
    	
    }
    
    /**
     * Valid only while a bar exists.
     */
    public int getStartTime(){
    	return mEditHorizontalScrollView.getStartTime();
    }
    public int getDurationTime(){
    	return mEditHorizontalScrollView.getDurationTime();
    }
    
    /**
     * For an existing subtitle, its UserSubtitle is cloned, and if the SubTitle has lines, the
     * clone keeps only the first. A new subtitle gets a fresh UserSubtitle holding the given list.
     */
    private void EditTSV(ArrayList<String> Text, SubTitle currentSubtitle) {
        if (Text == null) {
            SubTitle s = currentSubtitle;
            mUserSubtitle = s.mUserSubtitle.clone();
            if (s.mUserString != null && s.mUserString.size() != 0) {
                mUserSubtitle.mUserString.clear();
                mUserSubtitle.mUserString.add(s.mUserString.get(0));
            }
        } else {
            mUserSubtitle = new UserSubtitle();
            mUserSubtitle.mUserString = Text;
        }
        setUpView();
    }
    
    /**
     * Detaches the container and the sticker from it, then setUpView builds a new container around
     * the same sticker at the new preview size.
     */
    public void updateTSVLayout() {
    	if (mStickerRelativeLayout != null) {
    		mStickerRelativeLayout.removeView(mPlayerShowLayout);
            if (mPlayerShowLayout != null){
            	mPlayerShowLayout.removeView(mTextSticker);
                mPlayerShowLayout = null;
            }  
        } 
    	setUpView();
    }
    
    /**
     * Registers the size listener, records the player size, sizes a centred container to the
     * preview point, and creates the sticker only once per edit.
     */
    private void setUpView() {
        mStickerRelativeLayout = (RelativeLayout) mActivity.findViewById(R.id.micromovie_preview_player_layout);
        RelativeLayout mPlayerLayout = (RelativeLayout) mActivity.findViewById(R.id.micromovie_player);
        mPlayerLayout.addOnLayoutChangeListener(mOnLayoutChangeListener);
        mIsPlayerListenLayoutChange = true;
        mViewWidth = mPlayerLayout.getWidth();
        mViewHeight = mPlayerLayout.getHeight();
        
        Point point = mActivity.getPreviewPoint();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(point.x, point.y);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        if (mTextSticker == null) {
            mTextSticker = new EditTextStickerView(mActivity, mAdvanceEditCallback, mUserSubtitle, point.x, point.y);
        }
        if (mPlayerShowLayout == null) {
            mPlayerShowLayout = new RelativeLayout(mActivity);
            mPlayerShowLayout.setLayoutParams(layoutParams);
            mPlayerShowLayout.addView(mTextSticker);
            mStickerRelativeLayout.addView(mPlayerShowLayout);
            mTextSticker.updateView(point.x, point.y);
        } else {
            mPlayerShowLayout.setLayoutParams(layoutParams);
            mTextSticker.updateView(point.x, point.y);
        }
    }
    
    
    /**
     * When a bar exists, its current times are copied in first, so callers see the dragged range.
     */
    public UserSubtitle getUserSubtitle() {
    	if (mEditHorizontalScrollView != null){
    		mUserSubtitle.mStartTime = getStartTime();
    		mUserSubtitle.mDuration = getDurationTime();
    	}	
    	return mUserSubtitle;
    }
    /**
     * Null when a new subtitle is being added.
     */
    public UserSubtitle getBackupSubtitle() {
    	if (currentSubTitle == null) 
    		return null;
    	else 
    		return currentSubTitle.mUserSubtitle;
    }
    public SparseArray<SubTitle> getBackupData(){
    	return mBackupOriginSubtitleArray ;
    }
    
    /**
     * Frees the sticker and, when the sticker parent has children, removes the container; the
     * listener is removed only if setUpView registered it.
     */
    public void cancelETSV(){
    	if ( mTextSticker != null)
    		mTextSticker.free();
		if (mStickerRelativeLayout != null && mStickerRelativeLayout.getChildCount() > 0){
    		mStickerRelativeLayout.removeView(mPlayerShowLayout);
            if (mPlayerShowLayout != null){
            	mPlayerShowLayout.removeAllViews();
                mPlayerShowLayout = null;
            }     
            mStickerRelativeLayout = null;
    	}
		mTextSticker = null;
		if (mActivity != null) {
	        RelativeLayout mPlayerLayout = (RelativeLayout) mActivity.findViewById(R.id.micromovie_player);
	        if (mPlayerLayout != null && mIsPlayerListenLayoutChange) {
	            mPlayerLayout.removeOnLayoutChangeListener(mOnLayoutChangeListener);
	            mIsPlayerListenLayoutChange = false;
	        }
		}
    	
    }
    
    private View.OnLayoutChangeListener mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top,
                int right, int bottom, int oldLeft, int oldTop,
                int oldRight, int oldBottom) {
            // Zero-size passes and passes with an unchanged size are ignored, so the sticker is
            // rebuilt only on a real resize.
            if ((v.getWidth() != 0 && v.getHeight() != 0)
                    && (mViewWidth != v.getWidth() || mViewHeight != v.getHeight())) {
                setUpView();
            }
        }
    };
}
