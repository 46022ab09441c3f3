package com.teltario.microfilm.preview;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.engine.Encoder;
import com.teltario.microfilm.engine.MixRenderer;
import com.teltario.microfilm.engine.Player;
import com.teltario.microfilm.engine.texture.TextureHolder;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.VideoScript;
import com.teltario.microfilm.script.video.VideoShow;
import com.teltario.microfilm.util.ScriptManager;
import com.teltario.microfilm.util.Util;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoShowActivity extends PreviewContext implements Player.PlayerCallBack, VideoShow.OnVideoScriptListener {

	private Script mScript;
	private Player mPlayer;
	private VideoShowSurfaceView mMicroView;
	private VideoShowControlPanel mControlPanel;
	
	private VideoAdapter mVideoAdapter;
	
	private MenuItem mResetItem;
	private MenuItem mShareItem;
	private View mMyworkView;
	private boolean mIsMenuEnabled;

	public boolean isPlaying;
	public boolean mIsPauseAfterSeek;
	public boolean mIsSeek;
	public boolean mIsSetupPauseStateDone;
	private boolean isPause;
	private boolean mIsPauseState;
	private boolean mBtnDisable;
	private long mScriptSelectID;
	
	//Dialog
	private ProgressDialog mSaveProgressDialog;
	AlertDialog mStopSaveDialog;
	
	private int mPreviewRatio;

	private boolean mIsThisActivitySaving;
	private static boolean mIsSaving;
	private boolean mIsSaveShareMovie;
	
	private AsyncTask mEncodeTask;
	private Encoder mEncoder;

	public ScriptManager mScriptManager;
	
	private static int sActivityId;
	
	private HashMap<String, String> mScriptVideoMap = new HashMap<String, String>();
	
	private String mShareInfoName;
	private String mSharePkgName;
	
	private Uri mShareSourceUri;
	private String mShareThemeEn;
	
	private boolean mFBPicking;
	
	private static final int MESSENGER_REQUEST_CODE = 1;
	
	private ImageButton mSubtitleBtn;
	
	private boolean mIsOutsideActivty;
	private boolean mFileLost;
	private ProgressBar mSetupThemeProgressBar;
	
	private ArrayList<VideoShow.UserVideoInfo> mUserVideoInfo;
	
	private VideoShow lastScript;
	
	private static final Object SWITCH_THEME_LOCK = new Object();
	
	/**
	 * Starts or restarts playback of mScript, and only when the script, player and surface player
	 * all exist and no file is lost. A seek while stopped jumps to the end (total progress). A
	 * seek while playing resumes at the pause time. Otherwise playback starts from 0.
	 */
	private void DoPlay() {
		if (mScript != null && mPlayer != null && mMicroView.getPlayer() != null) {
			if(!mFileLost) {
				int seekTo = 0;
				boolean seekEndRender = false;
				
				if (mIsSeek) {
					if(!isPlaying) {
						seekEndRender = true;
					} 
				}
				
				if (seekEndRender) {
					seekTo = mControlPanel.getTotalProgress();
				} else if (mIsSeek) {
					seekTo = mControlPanel.getPauseTime();
				}
				
				// Playback that is already running is cancelled before restarting. The panel's
				// finishPlay is skipped during a seek so the seek position survives.
				if (isPlaying) {
					mMicroView.cancelPlay();

					if (!mIsSeek) {
						mControlPanel.finishPlay();
					}
				}

				isPause = false;
				isPlaying = true;
	
				// A user-chosen music file must still exist and be in the media DB before
				// playback. If it is missing, the error is shown and playback does not start.
				if(mMusicManager.IsUserSelectMusic(mScript.getThemeId())) {
					if(!mMusicManager.getMusicPath(mScript.getThemeId()).endsWith(".mfim") && !getNoneMusic(getModeThemeName())){
						File file = new File(mMusicManager.getMusicPath(mScript.getThemeId()));
						if(!file.exists() || !isFileInDb(file.getPath(), this)){
							musicFileNotFoundError();
							return;
						}
					} else if(mMusicManager.getMusicPath(mScript.getThemeId()).endsWith(".mfim")){
						try {
							AssetFileDescriptor mSrcFd = getAssets().openFd(mMusicManager.getMusicPath(mScript.getThemeId()));
							try {
								mSrcFd.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
							if(!getNoneMusic(getModeThemeName())){
								musicFileNotFoundError();
							}
							return;
						}
					}
				}
				
				mControlPanel.startPlay(mScript, seekTo, mIsSeek);

				// Because && binds tighter than ||, any one of three cases re-pauses right after
				// start: the stop-save dialog is showing, a seek asked to pause afterwards (unless
				// it rendered the end), or the pause state is set.
				if (mStopSaveDialog != null && mStopSaveDialog.isShowing() || 
						mIsSeek && mIsPauseAfterSeek && !seekEndRender || mIsPauseState) {
					mControlPanel.ControlPause(true);
				}
		
				mIsSetupPauseStateDone = true;
				mIsSeek = false;
				mControlPanel.setSeekBarEnable(true);
			}
		}
	}
	
	/**
	 * Resets mScriptSelectID to -1 so switchTheme does not return early on an unchanged selection.
	 * A themeID of 0 or less keeps the adapter's current selection.
	 */
	public void reSwitchTheme(long themeID) {
		if (themeID > 0) {
			mVideoAdapter.setSelectedID(themeID);
		}
		
		mVideoAdapter.notifyDataSetChanged();
		
		mScriptSelectID = -1;
		switchTheme();
	}
	
	@Override
	public void switchTheme() {
		MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "switchTheme (L:2336): " + 
				"switchTheme(mVideoAdapter.getSelectedID(): " + mVideoAdapter.getSelectedID() +
				"), mScriptSelectID = " + mScriptSelectID, null);
		
		// Nothing to do when nothing is selected or the selected theme is already loaded.
		if (mVideoAdapter.getSelectedID() == -1 || mVideoAdapter.getSelectedID() == mScriptSelectID)
			return;
		
		// The old playback is paused only if a theme was loaded before. After reSwitchTheme the id
		// is -1, so this is skipped.
		if (mScriptSelectID != -1) {
			mControlPanel.ControlPause(false);
		}

		mScriptSelectID = mVideoAdapter.getSelectedID();
		mScript = mScriptManager.getScript(mScriptSelectID);
		
		final VideoShow script = ((VideoScript) mScript).getVideoTemplate();
		
		// The script may resolve to a different video theme id. The adapter and mScriptSelectID
		// follow the script, so the next call's equality check holds.
		if(mScriptSelectID != script.getVideoThemeId()) {
			mVideoAdapter.setSelectedID(script.getVideoThemeId());
			mVideoAdapter.notifyDataSetChanged();
			mScriptSelectID = script.getVideoThemeId();
		}
		
		// Buttons, seek bar and menu stay disabled until the background thread below calls
		// enableButton.
		mBtnDisable = true;
		mControlPanel.setSeekBarEnable(false);

		// Show processbar
		mSetupThemeProgressBar.setVisibility(View.VISIBLE);

		if(((VideoScript) mScript).getVideoTemplate().hasSubtitle()){
			mSubtitleBtn.setEnabled(true);
		} else { 
			mSubtitleBtn.setEnabled(false);
		}

		disableMenuItem();
		if (mPlayer != null ) {
			// The old player stops reporting to this activity before its renderer is torn down.
			mPlayer.unregisterListener(this);
			MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debugAdvEdit) ", "switchTheme (L:2419): " + 
				"removeAllUserAdvSubtitle", null);
			removeAllUserAdvSubtitle(mPlayer);
			final MixRenderer finalOldRenderer = mPlayer.getRenderer();
			final int destroyId = mMicroView.readyDestroyGl();
			// destroyGL must run on the GL thread, so it is queued on the surface view. The id
			// from readyDestroyGl pairs this teardown with its finishDestroyGl call.
			mMicroView.queueEvent(new Runnable() {

				@Override
				public void run() {
					if(finalOldRenderer != null) {
						MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debugVideoTexture) ", "run (L:2377): " + 
								"switchTheme destroyGL", null);
						finalOldRenderer.destroyGL();
					}
					mMicroView.finishDestroyGl(destroyId);
				}
			});
		}
		// A fresh player is made on every switch. Threads started by earlier switches hold their
		// own player, so isInvalid makes them stop once this one replaces it.
		final Player newPlayer =  new Player(new MixRenderer());
		mPlayer = newPlayer;
		mPlayer.registerListener(VideoShowActivity.this);
		
		mMicroView.setPlayer(null);
		mMicroView.setPlayer(mPlayer);
		// Only the current script keeps this activity as its listener. The previous one is
		// detached first.
		if (lastScript != null) {
			lastScript.setOnVideoScriptListener(null);
		}
		lastScript = script;
		script.setOnVideoScriptListener(this);

		script.setPlayer(mPlayer, mUserVideoInfo);
		
		// The activity id is captured here, so a thread started by an older instance stops once
		// sActivityId changes.
		final int ACTIVITY_ID = sActivityId;
		// Waits in the background until the surface is ready, then resets the script and starts playback on the UI thread
		new Thread() {
			@Override
			public void run() {
				// wait() must be called while holding the lock. It also makes concurrent switch
				// threads take turns; wait(100) gives up the lock while it pauses.
				synchronized(SWITCH_THEME_LOCK) {
				if(isInvalid()) {
					return;
				}
				try {
					SWITCH_THEME_LOCK.wait(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
					if(isInvalid()) {
						return;
					}
					// Polls every 10 ms until the surface can take a script reset. Validity is
					// checked on each pass so a superseded switch leaves the loop.
					while(true) {
						if(mMicroView.isReadyResetScript()) {
							MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debugVideoTexture) ", "run (L:2425): " + 
								"switchTheme: isReadyResetScript", null);
							script.resetScript(newPlayer);
							MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debugAdvEdit) ", "run (L:2464): " + 
									"addAllUserAdvSubtitle", null);
							addAllUserAdvSubtitle(newPlayer);
							
							MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debugSurfaceView) ", "run (L:2430): " + 
									"mMicroView.requestRender()", null);
							mMicroView.requestRender();
						
							List<TextureHolder> textureList = newPlayer.getTextureList();
							
							for (TextureHolder holder : textureList) {
								if (holder.isVideo() && holder.getVideoTexture().isInitialized()) {
									while (!holder.getVideoTexture().isInitialized()) {
										try {
											if(!isInvalid()) {
												SWITCH_THEME_LOCK.wait(25);
											} else {
												return;
											}
										} catch (InterruptedException ignore) {
											Log.i("VideoShowActivity", "run: ignore InterruptedException", ignore);
										}
									}
								}
							}
							if(isInvalid()) {
								return;
							}
							break;
						}
						
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						if(isInvalid()) {
							return;
						}
					}
					// Playback must start on the UI thread. It is skipped while the user is
					// outside the activity, but buttons are re-enabled either way.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(isInvalid()) {
								return;
							}
							if(!mIsOutsideActivty) {
								MicroFilmImpl.debugLog('d', "VideoShowActivity", "(debugPlay) ", "run (L:2471): " + 
									"DoPlay", null);
								
								DoPlay();
							}
							
							// An open subtitle or advanced-edit action mode is restarted 10 ms
							// later for the new theme.
							if(mSubTitleCallback.getIsInActionMode() || mAdvanceEditCallback.getIsInActionMode()) {
								mMicroView.postDelayed(new Runnable() {

									@Override
									public void run() {
										if(mSubTitleCallback.getIsInActionMode()) {
											startEditText();
										} else {
											startAdvanceEdit();
										}

									}
								}, 10);
							}

							enableButton();
						}
					});
					
				}
			
			}
			
			// True once another switch replaced newPlayer or another activity instance took over
			// sActivityId.
			private boolean isInvalid() {
				return  ((VideoScript)mScript).getVideoTemplate().isInvalidPlayer(newPlayer) || ACTIVITY_ID != sActivityId;
			};
		}.start();
		
	}

	private void enableButton() {
		mBtnDisable = false;
		mControlPanel.setSeekBarEnable(true);
		enableMenuItem();
	}

	/**
	 * The menu items are null until the menu is created. mIsMenuEnabled keeps the wanted state for
	 * that moment. Alpha 255 is fully opaque; 128 is about half.
	 */
	private void enableMenuItem() {
		mIsMenuEnabled = true;
		if(mResetItem != null ) {
			mResetItem.setEnabled(true);
			mShareItem.setEnabled(true);
			mResetItem.getIcon().setAlpha(255);
			mShareItem.getIcon().setAlpha(255);	
		}
	}

	private void disableMenuItem() {
		mIsMenuEnabled = false;
		if(mResetItem != null) {
			mResetItem.setEnabled(false);
			mShareItem.setEnabled(false);
			mResetItem.getIcon().setAlpha(128);
			mShareItem.getIcon().setAlpha(128);		
		}
	}
	
	/**
	 * mIsSaving is static, so it shows a save running in any instance of this activity.
	 */
	public boolean isSaving() {
		return mIsSaving;
	}
	
	@Override
	public void setPause(boolean isPause) {
		this.isPause = isPause;
	}

	private void showCancelSaveDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(VideoShowActivity.this, R.style.MicroFilmDialog);
		builder.setTitle(R.string.discard);
		builder.setMessage(getString(R.string.cancel_creatte_video) + "\n" + getString(R.string.leave_dialog_content));
		builder.setCancelable(false);
		
		// Yes cancels the encode and turns the progress dialog's message into the cancel title in
		// black.
		DialogInterface.OnClickListener pListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				cancleEncodeTask();
		        SpannableStringBuilder SpanBuilder = new SpannableStringBuilder();
		        SpannableString Span = new SpannableString(getString(R.string.micromovie_cancel_save_title));
		        Span.setSpan(new ForegroundColorSpan(Color.BLACK), 0, Span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		        SpanBuilder.append(Span);
				mSaveProgressDialog.setMessage(SpanBuilder);
			}
		};
		builder.setPositiveButton(android.R.string.yes, pListener);
		
		DialogInterface.OnClickListener nListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		};
		builder.setNegativeButton(android.R.string.no, nListener);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showEncodeExceptionDialog() {
		try {
			// A dialog is shown only while the activity is alive. Any failure while building it is
			// caught and logged.
			if (!isFinishing() && !isDestroyed()) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				AlertDialog.Builder builder = new AlertDialog.Builder(VideoShowActivity.this,R.style.MicroFilmDialog);
				builder.setMessage(getString(R.string.transcoding_fail));
				builder.setCancelable(false);
	
				DialogInterface.OnClickListener pListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { resumeFromSave(); }
				};
				builder.setPositiveButton(android.R.string.yes, pListener);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showStorageNotEnoughDialog() {
		if(isPlaying){
			mControlPanel.ControlPause(true);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(VideoShowActivity.this, R.style.MicroFilmDialog);
		builder.setTitle(R.string.not_compelete);
		builder.setMessage(getString(R.string.no_storage_save_microfilm)
				+ "\n" + getString(R.string.delete_redundant_content));

		builder.setCancelable(false);
		DialogInterface.OnClickListener pListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		};
		builder.setPositiveButton(android.R.string.yes, pListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Both references are nulled, so calling this again does nothing.
	 */
	private void cancleEncodeTask() {
		if (mEncoder != null) {
			mEncoder.cancelDecode();
			mEncoder = null;
		}

		if (mEncodeTask != null) {
			mEncodeTask.cancel(true);
			mEncodeTask = null;
		}

	}

	/**
	 * Ends a save, whether it failed or finished. It clears keep-screen-on, cancels encoding,
	 * resets all save flags, then rebuilds the player with reSwitchTheme(-1) while keeping the
	 * adapter selection.
	 */
	private void resumeFromSave() {
		MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "resumeFromSave (L:2718): ", null);
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		cancleEncodeTask();
		mIsSaveShareMovie = false;
		mIsSaving = false;
		mIsThisActivitySaving = false;
		MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "(L:2844) resumeFromSave reSwitchTheme(-1)", null);

		reSwitchTheme(-1);

		if (mSaveProgressDialog != null && mSaveProgressDialog.isShowing()) {
			mSaveProgressDialog.dismiss();
			mSaveProgressDialog = null;
		}

		if (mScript.getIsEncode()) {
			mScript.setIsEncode(false);
		}
	}
	
	private void showNoImageDialog() {
		
		try {
			if (!isDestroyed()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(VideoShowActivity.this, R.style.MicroFilmDialog);
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.preview_no_image);
				builder.setCancelable(false);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startNewPreviewActivity();
					}
				};
			
				builder.setPositiveButton(android.R.string.ok, listener);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private void showRestartSaveDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(VideoShowActivity.this, R.style.MicroFilmDialog);
		builder.setTitle(R.string.not_compelete);
		builder.setMessage(R.string.cancel_and_restart);

		builder.setCancelable(false);
		// Yes restarts the save only when at least 209715200 bytes (200 × 1024 × 1024) are free.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// at least 200 MB of free storage is needed to save
				if (Util.getAvailableSpace() < 209715200L) {
					showStorageNotEnoughDialog();
				} else {
					SaveMicroMovie();
				}
			}
		};
		builder.setPositiveButton(android.R.string.yes, listener);

		DialogInterface.OnClickListener listener_no = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		};
		builder.setNegativeButton(android.R.string.no, listener_no);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showStopAnotherTranscodingDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(VideoShowActivity.this, R.style.MicroFilmDialog);
		builder.setTitle(R.string.micromovie_cancel_save_title);
		builder.setMessage(R.string.stop_another_transcoding);
		builder.setCancelable(false);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancleEncodeTask();
				mStopSaveDialog = null;
			}
		};
		builder.setPositiveButton(android.R.string.yes, listener);
		
		// Declining to stop the other transcoding closes this activity.
		DialogInterface.OnClickListener listener_no = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		builder.setNegativeButton(android.R.string.no, listener_no);
		// Kept in a field so DoPlay can hold playback paused while it is showing. Yes clears it
		// again.
		mStopSaveDialog = builder.create();
		mStopSaveDialog.show();
	}
	
	private void TurntoSharePage(String in_uri) {
		// The saved video uri is remembered under mOutDraftSha1.
		mScriptVideoMap.put(mOutDraftSha1, in_uri);
		onSaved(Uri.parse(in_uri), mScript.getThemeName(true));
	}
	
	
	public void onSaved(Uri sourceUri, String themeEn) {
		MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "onSaved (L:2900): " + 
				"themeEn = " + themeEn + ", sourceUri = " + sourceUri, null);
		
		mShareSourceUri = sourceUri;
		mShareThemeEn = themeEn;
		
		if(mShareSourceUri != null){
			String successslogan = getString(R.string.save_to) + " \"" + SharePageFragment.mDirectory + "\"";
			Toast.makeText(this, successslogan, Toast.LENGTH_SHORT).show();
			
			// A disabled "my work" view means the work was saved already. Saving again updates its
			// stored video uri.
			if (!mMyworkView.isEnabled()) {
				Log.i("VideoShowActivity", "already save mywork, we need to update the video uri in DB");
				saveMywork(false);
			}
		}
		
		// "share-via" and "local_gallery" are set in both fields as markers. Any other pair names
		// a target app.
		if (mShareInfoName != null && mSharePkgName != null) {
			if (mShareInfoName.equals("share-via") && mSharePkgName.equals("share-via")) {
				startShareViaIntent();
			} else if (mShareInfoName.equals("local_gallery") && mSharePkgName.equals("local_gallery")) {
				// saved to the local gallery only, nothing to share
			} else {
				shareIntent(mShareInfoName, mSharePkgName);
			}
		}
		
	}
	
	private void continuePreview(String in_uri) {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
		// A share-triggered save goes to sharing. A Messenger pick hands the uri back, or shares
		// it directly when no Messenger activity is held. The activity then finishes, even when
		// the uri is null.
		if (mIsSaveShareMovie) {
			TurntoSharePage(in_uri);
			
		} else {
			if(mFBPicking) {
				if(in_uri != null) {
					if(((MicroFilmImpl) getApplication()).mFbMessengerActivity != null) {
						((MicroFilmImpl) getApplication()).mFbMessengerActivity.setSendedData(false, in_uri);
					} else {
						Uri intentUri = Uri.parse(in_uri);
						String mimeType = "video/mp4";
						String metaData = "{ \"video\" : \"MiniMovie\" }";
						
						ShareToMessengerParams shareToMessengerParams =
							      ShareToMessengerParams.newBuilder(intentUri, mimeType)
							        .setMetaData(metaData)
							        .build();
						
						MessengerUtils.shareToMessenger(this, MESSENGER_REQUEST_CODE, shareToMessengerParams);
					}
				}
				
				finish();
			}
		}
		
	}
	
	public int getPreviewRatio() {
		return mPreviewRatio;
	}
	
	/**
	 * Start time, end time and file name go out only for user-chosen music. The result comes back
	 * with request code 0.
	 */
	private void startEditMusicActivity() {
		if (mScript != null) {
			Intent intent = new Intent(Intent.ACTION_EDIT);
			Bundle bundle = new Bundle();
			if(mMusicManager.IsUserSelectMusic(mScript.getThemeId())) {
				bundle.putString("filename", mMusicManager.getMusicPath(mScript.getThemeId()));
				bundle.putInt("starttime", mMusicManager.getMusicStartTime(
						mScript.getThemeId()));
				bundle.putInt("endtime", mMusicManager.getMusicEndTime(mScript.getThemeId()));
				bundle.putBoolean("isuserselectmusic", true);
			}
			bundle.putInt("musicid", mScript.getMusicId());
			bundle.putLong("themeid", mScript.getThemeId());
			bundle.putInt("totaltime", mScript.getScriptTime());
			bundle.putInt("mode", getMode());
			intent.putExtras(bundle);

			intent.setClassName("com.teltario.microfilm", "com.teltario.microfilm.music.MusicEditActivity");
			startActivityForResult(intent, 0);
		}
	}
}
