/*
 * Drives the playback controls of a movie preview: a seek bar, a play/pause button and
 * elapsed/total time labels that both mirror and steer a VideoShowSurfaceView. startPlay binds a
 * Script, sizes the bar to the script length and posts mUpdate, which polls the player time and
 * pushes it into the bar. The bar's listener then updates the elapsed label, runs per-loop music
 * fade-in and fade-out, and ends playback when progress reaches the max. Seeks by touch or by
 * drawScreenByTime move the player, request a render and reapply music position and volume. Pause
 * state is shared under the OBJECT lock, and mScript must be set before the listener, resume or
 * volume paths run, since they dereference it unchecked.
 */
package com.teltario.microfilm.preview;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.encode.EncodeAndMux;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.util.TimeFormat;

import java.io.File;
import java.util.ArrayList;

public class VideoShowControlPanel extends ControlPanel{

	/**
	 * Delay in milliseconds between successive runs of mUpdate.
	 */
	private final int SEEKBAR_UPDATE_INTERVAL  = 100;
	private RelativeLayout mPlayer;
	private SeekBar mSeekbar;
	private TextView mElpaseTime, mElpaseTime_total;
	private VideoShowSurfaceView mMovieSurfaceView;
	private PreviewContext mActivity;
	private Script mScript; 
	/**
	 * Playback position in milliseconds kept across pause, seek and redraw; finishPlay resets it
	 * to 0, and ControlPause wraps it to 0 when it lies past the script end.
	 */
	private int mTimerPause;
	private int mCurrentMusic;
	/**
	 * IsPause is set by ControlPause and cleared by resume, start and finish; mPButton is true
	 * only after a pause that swapped the icon (the visible pause button), so seeks resume
	 * playback only after a pause that came from dragging.
	 */
	private boolean IsPause = false, mPButton = false;
	private ImageButton mButton;
	/**
	 * Fade lengths in milliseconds, static and therefore shared by every panel instance.
	 */
	private static int mFadeInDuration = 5000, mFadeOutDuration = 5000;
	ArrayList<Integer> mThemeTotalTime = new ArrayList<Integer>();   
	/**
	 * True between the start and the end of a touch drag on the seek bar; read through
	 * checkStartTrack.
	 */
	private boolean mIsStartTrack = false;
	private boolean mIsCreateMixThemeMask = false;
	
	/**
	 * Bound to the looper of the constructing thread; mUpdate and deferred redraw requests run
	 * there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * One-shot save request: set by setDDSSave and consumed by the next mUpdate tick that updates
	 * the bar.
	 */
	private boolean mIsDDSSave = false;
	private EncodeAndMux.ISaveCallback mSaveCallback = null;
	private final Object OBJECT = new Object();

	/**
	 * Controls start disabled, with bar max 0 and the button dimmed to half alpha, until startPlay
	 * enables them.
	 */
	public VideoShowControlPanel(PreviewContext activity,VideoShowSurfaceView videoView,RelativeLayout control_panel)
	{	
		super(activity.getApplicationContext());
		mActivity 			= activity;
		mMovieSurfaceView	= videoView;
		mPlayer = (RelativeLayout)mActivity.findViewById(R.id.micromovie_player);
		mSeekbar = (SeekBar) control_panel.findViewById(R.id.micromovie_seekbar);
		mSeekbar.setEnabled(false);
		mSeekbar.setMax(0);
		
		// In right-to-left layouts the bar is turned 180 degrees so it is drawn mirrored.
		if( mActivity.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
			mSeekbar.setRotation(180);
		}
		
		setOnSeekbarChangeListener();

		mButton = (ImageButton) control_panel.findViewById(R.id.micromovie_control_btn);
		mButton.setEnabled(false);
		mButton.setImageAlpha(128);
		
		mElpaseTime = (TextView) control_panel.findViewById(R.id.micromovie_eclipsetime);
		mElpaseTime.setText("00:00");
		
		mElpaseTime_total = (TextView) control_panel.findViewById(R.id.micromovie_eclipsetime_total);
		mElpaseTime_total.setText("00:00");
	}

	/**
	 * Rebinds the panel to the views of a new control layout, copying enabled state, max,
	 * progress, icon, alpha and label text from the old views so the visible state carries over.
	 */
	@Override
	public void resetControlView(RelativeLayout control_panel) {
	    
        MicroFilmImpl.debugLog('i', "VideoShowControlPanel", "(debug) ",
                    "resetControlView (L:115): ", null);
        
	    mPlayer = (RelativeLayout)mActivity.findViewById(R.id.micromovie_player);
	    
	    SeekBar mNewSeekBar = (SeekBar)control_panel.findViewById(R.id.micromovie_seekbar);
	    mNewSeekBar.setEnabled(mSeekbar.isEnabled());
	    mNewSeekBar.setMax(mSeekbar.getMax());
	    mNewSeekBar.setProgress(mSeekbar.getProgress());
	    
	    if( mActivity.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
	            mNewSeekBar.setRotation(180);
	        }
	    
	    // The old bar's listener is detached before the swap so it can no longer drive playback;
	    // only the new bar gets a listener.
	    mSeekbar.setOnSeekBarChangeListener(null);
	    mSeekbar = mNewSeekBar;
	    setOnSeekbarChangeListener();
	    
	    ImageButton mNewButton = (ImageButton) control_panel.findViewById(R.id.micromovie_control_btn);
	    mNewButton.setEnabled(mButton.isEnabled());
	    mNewButton.setImageAlpha(mButton.getImageAlpha());
	    mNewButton.setImageDrawable(mButton.getDrawable());
	    mButton = mNewButton;
	    
	    TextView mNewElpaseTime = (TextView) control_panel.findViewById(R.id.micromovie_eclipsetime);
	    mNewElpaseTime.setText(mElpaseTime.getText());
	    mElpaseTime = mNewElpaseTime;
	    
	    TextView mNewElpaseTime_total = (TextView) control_panel.findViewById(R.id.micromovie_eclipsetime_total);
	    mNewElpaseTime_total.setText(mElpaseTime_total.getText());
	    mElpaseTime_total = mNewElpaseTime_total;
	}
	
	@Override
	public void setSeekBarEnable(boolean enable)
	{

	    MicroFilmImpl.debugLog('i', "VideoShowControlPanel", "(debug) ",
                "setSeekBarEnable (L:145): " + enable, null);
	    
        mSeekbar.setEnabled(enable);
	}

	/**
	 * Installs the listener that links bar progress to labels, music fades and end-of-play
	 * handling.
	 */
	private void setOnSeekbarChangeListener()
	{
		mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
			
			@Override
		        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		        {
			    // Uses mSeekbar's own progress as the position in milliseconds, since the bar's
			    // max is the script time.
			    int	mProcessTime = mSeekbar.getProgress();
			    mElpaseTime.setText(TimeFormat.msecToTimeFormat(mProcessTime));
				// Fades apply only while playing, with user-selected or slideshow music and an
				// initialized script.
				if(mMovieSurfaceView.checkPlay() && mMovieSurfaceView.isPlaying() && (mActivity.mMusicManager.IsUserSelectMusic(mScript.getThemeId()) || mActivity.mMusicManager.IsSlideshowMusic(mScript.getThemeId())) && mScript.IsInitial())			
				{
					// scope is the music clip length, end minus start; if that is not positive the
					// script time is used, and 0 becomes 1 so the later divisions and modulo never
					// divide by zero.
					int scope=mActivity.mMusicManager.getMusicEndTime(mScript.getThemeId())-mActivity.mMusicManager.getMusicStartTime(mScript.getThemeId());
					scope = (scope>0)?scope:mScript.getScriptTime();     
					scope = (scope==0)?scope+1:scope;
					// scopeScale is where the last partial music loop begins: end 30000 and start
					// 10000 give scope 20000, and a 50000 ms script gives 20000 * (50000 / 20000)
					// = 40000.
					int scopeScale = scope*((int)mScript.getScriptTime()/scope); 

					// A script no longer than both fades together (10000 ms with the defaults)
					// plays at full volume with no fades.
					if(mScript.getScriptTime() <= (mFadeInDuration + mFadeOutDuration))					
						mMovieSurfaceView.setMusicVolume(1f);
					
					else if(mProcessTime >= scopeScale)
					{
						
					    // Within the final partial loop fades run only if the remainder is longer
					    // than both fades; with the numbers above 50000 - 40000 = 10000 is not
					    // longer, so the else branch mutes.
					    if(mScript.getScriptTime()-scopeScale > (mFadeInDuration + mFadeOutDuration))					
						{
							// Fades out over the last fade-out span of the script, starting at
							// remaining time / fade-out * 100 percent, capped at 100; progress
							// 47000 leaves 3000, giving 60. The CheckFadeOut/CheckFadeIn flags
							// keep each fade from restarting on every tick.
							if((mProcessTime - scopeScale) > mScript.getScriptTime() - scopeScale - mFadeOutDuration && !mMovieSurfaceView.CheckFadeOut())						
							{
							    int initialVolume = (int) (((float)(mScript.getScriptTime()-scopeScale)-(mSeekbar.getProgress()-scopeScale))/mFadeOutDuration*100);  
								initialVolume = (initialVolume > 100)?100:initialVolume;
								mMovieSurfaceView.fadeOutMusic(mFadeOutDuration,initialVolume);
								mMovieSurfaceView.setFadeOut(true);
							}
							else if((mProcessTime - scopeScale) <= mFadeInDuration && !mMovieSurfaceView.CheckFadeIn())							
							{
							    int initialVolume =(int)((float)(mSeekbar.getProgress()-scopeScale)/mFadeInDuration);  								
								mMovieSurfaceView.resetMusic(mProcessTime % scope);
								mMovieSurfaceView.fadeInMusic(mFadeInDuration,initialVolume);					
								mMovieSurfaceView.setFadeIn(true);
								mMovieSurfaceView.setFadeOut(false);
							}
						}
						else
						{
							// The remainder is too short for both fades, so the music is muted and
							// both fades are marked done, which stops either branch from firing.
							mMovieSurfaceView.resetTimer();
							mMovieSurfaceView.setMusicVolume(0f);    
							mMovieSurfaceView.setFadeOut(true);
							mMovieSurfaceView.setFadeIn(true);
						}
					   
					}
					else
					{
						// Inside a full loop the offset is progress % scope; with scope 20000,
						// progress 37000 gives 17000, which lies in the last 5000 ms, so the
						// fade-out starts at (20000 - 17000) / 5000 * 100 = 60.
						if(mProcessTime % scope >= scope-mFadeOutDuration && !mMovieSurfaceView.CheckFadeOut())
                        {
                            int initialVolume =(int)( ((float)scope-(mProcessTime % scope))/mFadeOutDuration*100);    
                            mMovieSurfaceView.fadeOutMusic(mFadeOutDuration,initialVolume);
                            mMovieSurfaceView.setFadeOut(true);
                        }
                        else if(mProcessTime % scope <= mFadeInDuration && !mMovieSurfaceView.CheckFadeIn())		
                        {
                            int initialVolume =(int)( ((float)(mProcessTime % scope))/mFadeInDuration*100);	
                            mMovieSurfaceView.resetMusic(mProcessTime % scope);
                            mMovieSurfaceView.fadeInMusic(mFadeInDuration,initialVolume);
                            mMovieSurfaceView.setFadeIn(true);
                            mMovieSurfaceView.setFadeOut(false);
                        }
					}
			    }	

		        //Autoplay finish	
	            if(!fromUser)			
				{
					// Only progress set by code (mUpdate) ends playback here; a drag to the end is
					// handled when the touch is released.
					if(progress == seekBar.getMax())
					{
						ControlPause(true);
						mMovieSurfaceView.playFinish();
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			    // Pauses without changing the icon, so mPButton stays false and the release
			    // handler knows to resume.
			    mIsStartTrack = true;
				if(!IsPause)
				{
					ControlPause(false);
				}
			}

			@Override
		        public void onStopTrackingTouch(SeekBar seekBar) {
	
				// During a configuration change the seek and music work is skipped, but the
				// end-of-bar check below still runs.
				if(!mActivity.mIsConfigChange){

					mTimerPause = seekBar.getProgress();

					MicroFilmImpl.debugLog('d', "VideoShowControlPanel", "(debugSeek) ",
	                        "onStopTrackingTouch:(L:228) seekTo " + mTimerPause, null);
	                    
					// Moves the player to the released position when one exists.
					if(mMovieSurfaceView.getPlayer() != null)
						mMovieSurfaceView.getPlayer().seekTo(mTimerPause);     
					
					MicroFilmImpl.debugLog('w', "VideoShowControlPanel", "(debugSurfaceView) ",
	                        "onStopTrackingTouch (L:230): mMicroView.requestRender()", null);
	                    
					// Rendering is requested 10 ms later so that the frame at the new position is
					// drawn.
					mMovieSurfaceView.postDelayed(new Runnable() {

			                @Override
			                public void run() {
			                    mMovieSurfaceView.requestRender();
			                }
			            }, 10);

					// Resumes only when the pause came from this drag, not from the pause button.
					if(IsPause && !mPButton)
					{
					    MicroFilmImpl.debugLog('e', "VideoShowControlPanel", "(debug) ",
		                        "onStopTrackingTouch (L:239): ControlResume(false)", null);
		                    
	                    ControlResume(false);
				}

					else if(mActivity.mMusicManager.IsUserSelectMusic(mScript.getThemeId()) || mActivity.mMusicManager.IsSlideshowMusic(mScript.getThemeId()))
					{
						if(!mActivity.getNoneMusic(PreviewContext.getModeThemeName()))
							mMovieSurfaceView.setMusic(mTimerPause, mScript.getScriptTime());    	
					}
					else 
					{
						if(!mActivity.getNoneMusic(PreviewContext.getModeThemeName()))
							mMovieSurfaceView.setMusic(mTimerPause);     
					}

					// Recomputes the music volume for the new position, since a seek can land
					// mid-fade.
					if(!mActivity.getNoneMusic(PreviewContext.getModeThemeName())) 
						resetMediaPlayerVolume();          

				}

				// Releasing the drag at the max ends playback the same way as automatic progress
				// does.
				if(mTimerPause == seekBar.getMax())
				{
					ControlPause(true);
					mMovieSurfaceView.playFinish();
				}

				mIsStartTrack = false;
			}
		});
	}

	@Override	
	public void ControlPause(boolean changeIcon)
	{

		MicroFilmImpl.debugLog('e', "VideoShowControlPanel", "(debugPlay) ",
                    "0. ControlPause:(L:271) ready to get OBJECT lock", null);

	        synchronized(OBJECT) {
		    
			MicroFilmImpl.debugLog('w', "VideoShowControlPanel", "(debugPlay) ",
	                    "0.1 ControlPause:(L:273) get OBJECT lock", null);
	                    
			IsPause = true;
			
			mMovieSurfaceView.resetTimer();
			mActivity.setPause(true);
			
			mMovieSurfaceView.pausePreview();
			mHandler.removeCallbacks(mUpdate);
			if(changeIcon)
			{
				mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   
				mButton.setImageResource(R.drawable.asus_micromovie_play_icon);
				mPButton = true;
			}	

			// A missing player keeps the previous value; a position past the script end wraps to
			// 0, so the next resume starts from the beginning.
			mTimerPause = (mMovieSurfaceView.getPlayer() == null)?mTimerPause:(int)mMovieSurfaceView.getPlayer().getTime();	
			if(mScript != null && mTimerPause > mScript.getScriptTime())
				mTimerPause = 0;
			MicroFilmImpl.debugLog('i', "VideoShowControlPanel", "(debugPlay) ",
	                    "ControlPause:(L:278) mTimerPause = " + mTimerPause, null);
	                    
	        }
	}
	
	@Override
	public void ControlResume(boolean changeIcon)
	{
	    synchronized(OBJECT) {
			if(mActivity.mAdvanceEditCallback.getIsInActionMode()&&!mActivity.mAdvanceEditCallback.canStartPlay()){
				return;
			}
			IsPause = false;   

			if(changeIcon)
			{
				mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    
				if(mMovieSurfaceView.getPlayer() != null && mMovieSurfaceView.getPlayer().getTime() != mTimerPause)
				{
					MicroFilmImpl.debugLog('d', "VideoShowControlPanel", "(debugPlay) ",
	                        "ControlResume:(L:305) seekTo, (getTime() != mTimerPause): " + mMovieSurfaceView.getPlayer().getTime() + " != " + mTimerPause, null);
	                    
					mMovieSurfaceView.getPlayer().seekTo(mTimerPause);
				}	

				mSeekbar.setProgress(mTimerPause);   
				mButton.setImageResource(R.drawable.asus_micromovie_press_icon);
				mPButton = false;

			}

			mActivity.setPause(false);

			// User-chosen music whose path does not end in ".mfim" must exist as a file; otherwise
			// the activity reports the error and resumePreview is not called.
			if(mActivity.mMusicManager.IsUserSelectMusic(mScript.getThemeId()) && !mActivity.mMusicManager.getMusicPath(mScript.getThemeId()).endsWith(".mfim"))
			{
	            File file = new File(mActivity.mMusicManager.getMusicPath(mScript.getThemeId()));
	            if(!file.exists()&&!mActivity.getNoneMusic(PreviewContext.getModeThemeName()))
	            {
	                 mActivity.musicFileNotFoundError();
	                 return;
	            }
			}

			mMovieSurfaceView.resumePreview();
			
	    }
	}	

	/**
	 * Repositions the music at mTimerPause, adjusting volume for user-selected or slideshow music,
	 * then restarts the mUpdate loop.
	 */
	public void playBackgroundMusic()
	{
		if (mActivity.mMusicManager.IsUserSelectMusic(mScript.getThemeId()) || mActivity.mMusicManager.IsSlideshowMusic(mScript.getThemeId()))
		{
			mMovieSurfaceView.setMusic(mTimerPause, mScript.getScriptTime());

			if (!mActivity.getNoneMusic(PreviewContext.getModeThemeName()))
				resetMediaPlayerVolume();
		}
		else 
		{
			if (mScript == null || IsPause)
			{
				mMovieSurfaceView.setMusic(mTimerPause);
			}
		}

		mHandler.post(mUpdate);
	}

	/**
	 * Binds the script, enables the controls, sizes the bar to the script time and starts the
	 * preview and the mUpdate loop.
	 */
	public void startPlay(final Script script, long startTime, boolean isSeek)	
	{	

		mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		synchronized(OBJECT) {
			mScript = script;				
			mButton.setImageResource(R.drawable.asus_micromovie_press_icon);
			mButton.setImageAlpha(255);
			mButton.setEnabled(true);				
			setSeekbarMax(mScript.getScriptTime());
			mCurrentMusic = 0;
			mElpaseTime_total.setText(TimeFormat.msecToTimeFormat(mScript.getScriptTime()));
			
			// The player is moved to startTime only after a finished run or on an explicit seek;
			// isPlayFinish starts true, so the first call always seeks.
			if (isPlayFinish || isSeek)
			{
				isPlayFinish = false;

				MicroFilmImpl.debugLog('d', "VideoShowControlPanel", "(debugPlay) ",
	                        "startPlay:(L:367) seekTo(startTimeMs): " + startTime, null);
	                        
				mMovieSurfaceView.getPlayer().seekTo(startTime);

			}

			IsPause = false;
			mPButton = false;

			mMovieSurfaceView.StartPreview(script);

			mHandler.post(mUpdate);
		} 
	}

	@Override
    public void setScript(final Script script)
    {
        mScript = script;
    }

	/**
	 * Seeks the player to mTimerPause and requests a render 10 ms later, then either resumes after
	 * a drag pause or puts the music at the same position.
	 */
	private void drawScreen()
	{	
		if(mMovieSurfaceView.getPlayer() != null)
		{
			MicroFilmImpl.debugLog('d', "VideoShowControlPanel", "(debugPlay) ",
                    "drawScreen:(L:386) seekTo: " + mTimerPause, null);
                    
			mMovieSurfaceView.getPlayer().seekTo(mTimerPause);     

			mMovieSurfaceView.postDelayed(new Runnable() {

	                @Override
	                public void run() {
	                    MicroFilmImpl.debugLog('w', "VideoShowControlPanel", "(debugSurfaceView) ",
	                            "run (L:383): mMicroView.requestRender()", null);
	                        
	                    mMovieSurfaceView.requestRender();
	                }
	            }, 10);

			if(IsPause && !mPButton)
			{
                MicroFilmImpl.debugLog('e', "VideoShowControlPanel", "(debug) ",
                        "drawScreen (L:388): ControlResume(false)", null);
                    
                ControlResume(false);  
			}					
        		else
        		{
        			if(!mActivity.getNoneMusic(PreviewContext.getModeThemeName()))
					{
					    // A NullPointerException inside the music lookup is logged rather than
					    // thrown, so a redraw cannot crash on it.
					    try {
    	        			if(mActivity.mMusicManager.IsUserSelectMusic(mScript.getThemeId()))   
    	        			{
    	        				mMovieSurfaceView.setMusic(mTimerPause, mScript.getScriptTime());     
    	        			}
    	        			else
    					mMovieSurfaceView.setMusic(mTimerPause);        
					    }catch(NullPointerException ex){
					        Log.w("VideoShowControlPanel", "drawScreen: "+ex);
					    }
					}
        		}
		}
	}
	/**
	 * Redraw throttle state; lastRequestDrawScreenTimeValue is -1 when no deferred request is
	 * pending.
	 */
	private long lastSuccessDrawScreenTimeMs;
	private long lastFailDrawScreenTimeMs;
	private Thread seekLastRequestDrawScreenThread;
	private int lastRequestDrawScreenTimeValue=-1;
	@Override
    public void drawScreenByTime(final int time)   
	{	
	    MicroFilmImpl.debugLog('e', "VideoShowControlPanel", "(debugPlay) ",
                "drawScreenByTime:(L:403) time = " + time, null);
                
		long currentTime = System.currentTimeMillis();
        
		// Throttle redraws: requests within 150 ms are deferred and the latest one is replayed later
		if (currentTime - lastSuccessDrawScreenTimeMs < 150) {
		    lastRequestDrawScreenTimeValue=time;
		    // A waiter is already running, so refreshing the timestamp just extends its wait.
		    if (seekLastRequestDrawScreenThread!=null&&seekLastRequestDrawScreenThread.isAlive()){
		        lastFailDrawScreenTimeMs=currentTime;
		    } else {
		        lastFailDrawScreenTimeMs=currentTime;
		        seekLastRequestDrawScreenThread = new Thread(){
                    public void run(){
                        while (true) {
                            if (System.currentTimeMillis()-lastFailDrawScreenTimeMs>=150){
                                break;
                            }
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if(lastRequestDrawScreenTimeValue!=-1)
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the handler thread, because a direct draw
                                    // may have cleared the pending value in the meantime.
                                    if(lastRequestDrawScreenTimeValue!=-1)
                                        drawScreenByTime(lastRequestDrawScreenTimeValue);
                                }
                            });
                    }
                };
                seekLastRequestDrawScreenThread.start();
		    }
		    return;
		} else {
		    lastRequestDrawScreenTimeValue=-1;
		    lastSuccessDrawScreenTimeMs = currentTime;
		    if (time>-1){
		        mMovieSurfaceView.resetTimer();
		        mSeekbar.setProgress(time);
		        mTimerPause = time;
		        ((VideoShowActivity)mActivity).isPlaying = true;
		        setSeekBarEnable(true);
		    }
		    drawScreen();
		}
	 
	}

	@Override
	public void RePlayTheme()
	{
	    
	    MicroFilmImpl.debugLog('i', "VideoShowControlPanel", "(debug) ",
                "RePlayTheme (L:454): switchTheme()", null);
                
		mActivity.switchTheme();
	}

	@Override
	public void destroy()
	{
		mHandler.removeCallbacks(mUpdate);
	}

	@Override
	public void setSeekbarMax(final int mSec)
	{
		mSeekbar.setMax(mSec);
	}

	@Override
	public void finishPlay()	 
	{   
        synchronized(OBJECT) {
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			IsPause = false;

			mPButton = false;
			mTimerPause = 0;
			
			MicroFilmImpl.debugLog('w', "VideoShowControlPanel", "(debugSurfaceView) ",
                    "finishPlay (L:473): mMicroView.requestRender()", null);
                    
			mMovieSurfaceView.requestRender();

			isPlayFinish = true; 
			mMovieSurfaceView.resetTimer();
			
			setSeekBarEnable(false);   
			mHandler.removeCallbacks(mUpdate);
			mSeekbar.setProgress(0);
			mElpaseTime.setText("00:00");
			mButton.setImageResource(R.drawable.asus_micromovie_replay_icon);
			mMovieSurfaceView.resetControl();
	   	}
	}
	
	/**
	 * Reports the surface view's finished flag rather than any state held here.
	 */
	@Override
	public boolean isPlayFin()
	{
		return mMovieSurfaceView.mIsPlayFin;
	}

	@Override
	public boolean isPause()
	{
		return IsPause;
	}
	
	@Override
	public void setDDSSave(EncodeAndMux.ISaveCallback callback)
	{
		mIsDDSSave = true;
		if (mSaveCallback == null)
			mSaveCallback = callback;
	}
	
	private boolean isPlayFinish = true;
	
	/**
	 * Runs every SEEKBAR_UPDATE_INTERVAL ms until the activity reports a pause, which ends the
	 * loop by not reposting. Setting the bar's progress fires the listener with fromUser false,
	 * which drives the fades and detects the end.
	 */
	Runnable mUpdate = new Runnable() {

		@Override
		public void run() {
			if (mActivity.checkPause()) 
			    return;
			int process_time = (mMovieSurfaceView.getPlayer() == null) ? 0 : (int) mMovieSurfaceView.getPlayer().getTime();
			// In action mode the edit scroll view is advanced too; if it rejects the position,
			// playback pauses with the icon and the loop stops.
			if (mActivity.mAdvanceEditCallback.getIsInActionMode()) {
				if (!mActivity.mAdvanceEditCallback.setScrollViewProgress(process_time))
					ControlPause(true);
				else {
					mSeekbar.setProgress(process_time);
					mHandler.postDelayed(mUpdate, SEEKBAR_UPDATE_INTERVAL);
					// The save callback fires once, after the bar has been brought up to the
					// current position.
					if(mIsDDSSave){
						mIsDDSSave = false;
						mSaveCallback.onDDSSave();
					}
				}
			}
			else {
				mSeekbar.setProgress(process_time);	
				mHandler.postDelayed(mUpdate, SEEKBAR_UPDATE_INTERVAL);
				if(mIsDDSSave){
					mIsDDSSave = false;
					mSaveCallback.onDDSSave();
				}
			}
		}
	};

	@Override
	public boolean checkStartTrack() {
		return mIsStartTrack;
	}

	@Override
	public int getTotalProgress() {
		return mSeekbar.getMax();
	}
	
	@Override
	public int getProgressTime() {
		return mSeekbar.getProgress();
	}
	
	@Override
	public int getPauseTime() {   // mTimerPause
		return mTimerPause;		
	}
	
	@Override
	public void resetMediaPlayerVolume() {
		
		if(mActivity.mMusicManager.IsUserSelectMusic(mScript.getThemeId()) || mActivity.mMusicManager.IsSlideshowMusic(mScript.getThemeId())){
			int scope=mActivity.mMusicManager.getMusicEndTime(mScript.getThemeId())-mActivity.mMusicManager.getMusicStartTime(mScript.getThemeId());
			scope = (scope>0)?scope:mScript.getScriptTime();
			scope = (scope==0)?scope+1:scope;
			int scopeScale = scope*((int)mScript.getScriptTime()/scope);
			if(mScript.getScriptTime() <= (mFadeInDuration + mFadeOutDuration))							
				mMovieSurfaceView.setMusicVolume(1f);
			else{
				if(mTimerPause >= scopeScale){
					// In the final partial loop, a long enough remainder picks a fade-in or
					// fade-out level from where mTimerPause falls in it.
					if(mScript.getScriptTime()-scopeScale > mFadeInDuration + mFadeOutDuration){
						if((mTimerPause - scopeScale) > mFadeInDuration){
							float initialVolume = ((float)(mScript.getScriptTime()-scopeScale)-(mSeekbar.getProgress()-scopeScale))/mFadeOutDuration;  
							initialVolume = (initialVolume > 1)?1f:initialVolume;
							mMovieSurfaceView.resetTimer();
							mMovieSurfaceView.setMusicVolume(initialVolume);
						}else{							
							float initialVolume =(float)(mSeekbar.getProgress()-scopeScale)/mFadeInDuration;   
							mMovieSurfaceView.resetTimer();
							mMovieSurfaceView.setMusicVolume(initialVolume);
						}
					}else{
						// A final remainder too short for both fades mutes the music, moves it to
						// the loop offset and marks both fades done so that none start.
						mMovieSurfaceView.resetTimer();
						mMovieSurfaceView.setMusicVolume(0f);
						mMovieSurfaceView.setMusic(mTimerPause % scope);
						mMovieSurfaceView.setFadeOut(true);
						mMovieSurfaceView.setFadeIn(true);
					}					
				}
				else{					
					if(mTimerPause % scope > mFadeInDuration){
						float initialVolume = (float)(scope - (mSeekbar.getProgress() % scope))/mFadeOutDuration;
						initialVolume = (initialVolume > 1)?1f:initialVolume;
						mMovieSurfaceView.resetTimer();
						mMovieSurfaceView.setMusicVolume(initialVolume);
					}else{
						float initialVolume =(float)( (mSeekbar.getProgress() % scope))/mFadeInDuration;  
						mMovieSurfaceView.resetTimer();
						mMovieSurfaceView.setMusicVolume(initialVolume);
					}
				}
			}
		}
	}
}
