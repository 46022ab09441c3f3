package com.teltario.cloudengine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.teltario.cloudengine.exception.CloudException;
import com.teltario.cloudengine.facebook.FacebookGraphApi;
import com.teltario.cloudengine.facebook.ui.CompleteDialogActivity;
import com.teltario.cloudengine.facebook.ui.DialogActivity;
import com.teltario.cloudengine.facebook.ui.FBSSOActivity;
import com.teltario.cloudengine.facebook.ui.PostVideoActivity;
import com.teltario.cloudengine.facebook.ui.UploadDialogActivity;
import com.teltario.cloudengine.util.AccountUtils;
import com.teltario.cloudengine.util.FacebookUtils;
import com.teltario.cloudengine.util.LogUtils;
import com.facebook.Session;

import java.util.Date;

/**
 * Wrap of Facebook
 */
public class Facebook extends Handler {
	private static final String TAG = "Facebook";
	private static volatile Facebook instance = null;
	private LoginListener mAppLoginListener;
	Context c;
	FacebookGraphApi fbapi;
	
	private Facebook(Context activity){
		c = activity;
		fbapi = FacebookGraphApi.getInstance(c);
		mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new Notification.Builder(c);
	}

	/**
	 * Get instance of Facebook
	 * @param activity The base context of your activity.
	 */
	public synchronized static Facebook getInstance(Context activity){
		// Only the first caller's context is kept, and later contexts are ignored. The shared
		// FacebookGraphApi is built from that same context.
		if(instance == null)
			instance = new Facebook(activity);
		return instance;
	}
	
	/**
	 * Starts the single sign-on activity.
	 * @param listener set LoginListener, will receive result of login.
	 */
	public void singleSignOn(LoginListener listener, String appName, String videoPath, String thumbnail) {
		LogUtils.i(TAG, "<API> singleSignOn(LoginListener listener)");
		// The listener is handed over through a static setter because an Intent extra cannot carry
		// it, so it must be set before the activity starts.
		FBSSOActivity.setLoginListener (listener);
		Intent i = new Intent(c, FBSSOActivity.class);
		i.putExtra("app_name", appName);
		i.putExtra("video_path", videoPath);
		i.putExtra("video_thumbnail_path", thumbnail);
		// NEW_TASK is needed because c may be a non-activity context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(i);
	}
	
	/**
	 * Start App's UI logic to post a video, logging in first if needed; result returns with callback.
	 * @param loginListener, set LoginListener, will receive result of login.
	 */
	public void postVideo(String appName, String videoPath, String thumbnail, LoginListener loginListener){
		LogUtils.i(TAG, "<API> login(String accountName, LoginListener loginListener)");
		// isLogin can log out locally and broadcast FB_LOGOUT when no Facebook account exists on
		// the device.
		if (isLogin("")) {
			LogUtils.d(TAG, "FB is already login!");

			// The caller's listener is stored and the engine listener is passed on instead. A post
			// therefore goes through mEngineLoginListener, which starts the upload before
			// forwarding.
			mAppLoginListener = loginListener;
			PostVideoActivity.setLoginListener (mEngineLoginListener);
			Intent i = new Intent(c, PostVideoActivity.class);
            i.putExtra("app_name", appName);
            i.putExtra("video_path", videoPath);
            i.putExtra("video_thumbnail_path", thumbnail);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(i);
		} else if (FacebookUtils.isFBOfficialInstalled(c)) {
			if (FacebookUtils.isFBOfficialEnable(c)) {
				mAppLoginListener = loginListener;
			    singleSignOn(mEngineLoginListener, appName, videoPath, thumbnail);
			} else {
				// The caller gets the failure right away, while the settings page is still
				// opening.
				showInstalledFBAppDetails(); 
				callbakcFail(loginListener);
			}
		} else {
			if(FacebookUtils.isExistGoogleAccount(c)){
				FacebookUtils.triggerGooglePlay(c);
			}else{
				Intent i = new Intent(c, DialogActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				c.startActivity(i);
			}
			// Without the official app, both branches report failure right away. The Play Store or
			// the dialog is only shown as a hint.
			callbakcFail(loginListener);
		}
	}
	
	/**
	 * This is called synchronously with source 0 and code 57603, so loginListener must not be
	 * null.
	 */
	private void callbakcFail(LoginListener loginListener){
		loginListener.onLoginFail(
				0, 57603, 
				"Officail facebook error"
				);
	}
	
	/**
	 * Open the system settings page with the details of the installed Facebook app.
	 */
	public void showInstalledFBAppDetails(){
		LogUtils.i(TAG, "<API> showInstalledFBAppDetails()");
		Intent intent = new Intent();

        // From API 9 the details page is opened by action with a package: URI. On API 8 the extra
        // key is "pkg", and below that it is "com.android.settings.ApplicationPkgName".
        final int apiLevel = Build.VERSION.SDK_INT;
        String packageNameSetting = null;
        if (apiLevel >= 9) {  // above 2.3
        	packageNameSetting = "android.settings.APPLICATION_DETAILS_SETTINGS";
            intent.setAction(packageNameSetting);
            Uri uri = Uri.fromParts("package", "com.facebook.katana", null);
            intent.setData(uri);
        } else { // below 2.3
        	packageNameSetting = apiLevel == 8 ? "pkg" : "com.android.settings.ApplicationPkgName";
        	intent.setAction(Intent.ACTION_VIEW);
        	intent.setClassName("com.android.settings",
        			"com.android.settings.InstalledAppDetails");
        	intent.putExtra(packageNameSetting, "com.facebook.katana");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
	}

	/**
	 * Logout from FB.
	 */
	public void localLogout(){
		LogUtils.i(TAG, "<API> localLogout()");
		fbapi.Logout();
		
		Intent i = new Intent();
		i.setAction("com.teltario.socialnetwork.action.FB_LOGOUT");
		// The broadcast only reaches receivers holding the FB_LOGOUT permission.
		c.sendBroadcast(i, "com.teltario.socialnetwork.permission.FB_LOGOUT");
	}

	/**
	 * Check user status.
	 * @return true:login, false:logout.
	 */
	public boolean isLogin(String accountName) {
		LogUtils.i(TAG, "<API> isLogin(String accountName)");
		isSessionExpired();
		boolean isLogin = fbapi.isLogin();
		// a session without a Facebook account on the device is treated as logged out
		if (isLogin && AccountUtils.getAccount(c, "com.facebook.auth.login") == null) {
			isLogin = false;
			localLogout();
		}
		return isLogin;
	}
	
	/**
	 * Returns true when there is no active session or when its expiration time is not after now.
	 */
	private boolean isSessionExpired(){
		boolean result = true;
		Session session = Session.getActiveSession();
		if (session == null){
			LogUtils.d(TAG, "Session is null...");
		}
		else {
			Date expired = session.getExpirationDate();
			LogUtils.d(TAG, "expired time : " + expired);
			if (expired.getTime() > System.currentTimeMillis())
				result = false;
		}
		return result;
	}

	/**
	 * Upload video.
	 * The upload runs on a background thread while a progress notification is shown.
	 * @param title The title of the video.
	 * @param msg The Description of the video.
	 * @param dataPath The path of the video file.
	 * @param index The notification id.
	 * @return an empty string.
	 * @throws CloudException
	 */
	
	Thread mPostThread;
	Thread mNotificationThread;
	/**
	 * Returns "" at once. Progress is shown in notification `index` while mPostThread uploads and
	 * mNotificationThread polls that upload thread.
	 */
	private String postVideo(final String title, final String msg, final String dataPath, final int index)
			throws CloudException {
		LogUtils.i(TAG, "<API> uploadVideo()");
		
		/**--------------------------------------------------------
		 * |                                                        |
		 * |       show notification				   |
		 * |                                                        |
		 * |--------------------------------------------------------*/
		final String[] uploadId = {""};
		final Thread postThread = new Thread( new Runnable() {
			
			@Override
			public void run() {
				try {
					uploadId[0] =  fbapi.uploadVideo(dataPath, title, msg);
				} catch (CloudException e) {
					e.printStackTrace();
				}
			}
		});
		mPostThread = postThread;
		
		mNotificationThread = new Thread( new Runnable() {
			@Override
			public void run() {
				// The upload is started here, so the progress bar starts together with it.
				postThread.start();//start POST video thread
				// This is a timed bar, not real progress: 21 steps of 5% every 500 ms, which is
				// about 10.5 s, before it switches to indeterminate.
				for(int incr = 0; incr <= 100; incr += 5) {
					// If the upload finishes early, the bar jumps to 100 and the timed loop ends.
					if(!postThread.isAlive()){
						mBuilder.setProgress(100, 100, false);
						mNotificationManager.notify(index, mBuilder.build());
						break;
					}
			        // Sets the progress indicator to a max value, the
			        // current completion percentage, and "determinate"
			        // state
			        mBuilder.setProgress(100, incr, false);
			        // Displays the progress bar for the first time.
			        mNotificationManager.notify(index, mBuilder.build());
			        // Sleeps the thread, simulating an operation
			        // that takes time
			        try {
			            // Sleep for half a second
			            Thread.sleep(500);
			        } catch (InterruptedException e) {
			        	LogUtils.d(TAG, "sleep failure");
			        }
			    }
				// warn user that we are uploading to facebook now
	            mBuilder.setContentTitle(c.getString(R.string.uploading_video));
	            mBuilder.setProgress(0, 0, true);
	            mNotificationManager.notify(index, mBuilder.build());
				
				// wait for upload thread to complete uploading
				while(postThread.isAlive()) {
				     try {
			             Thread.sleep(1500);
			         } catch (InterruptedException e) {
			             LogUtils.d(TAG, "sleep failure");
			         }
				}
	            //When the loop is finished, updates the notification
				if(!isCancel && !TextUtils.isEmpty(uploadId[0])) {
					mBuilder.setContentTitle(c.getString(R.string.microfilm_upload_complete));
					mBuilder.setContentText(c.getString(R.string.upload_complete));
		            mBuilder.setSmallIcon(R.drawable.asus_upload_ic_done);
		            mBuilder.setContentInfo("");
		            mBuilder.setContentIntent(null);
		            //Removes the progress bar
		            mBuilder.setProgress(0, 0, false);
		            mNotificationManager.notify(index, mBuilder.build());
					
	            } else {
	            	mNotificationManager.cancel(index);
	            }
				// The dialog opens only if the last message carried isShow=true.
				if(dialogIsShow) {
					Intent intent = new Intent(c, CompleteDialogActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					c.startActivity(intent);
				}
			}
		});
		mNotificationThread.start();
		return "";
	}
	    
	/**
	 * Incremented before each upload, so notification ids start at 1 and every upload gets its own
	 * notification.
	 */
	int index = 0;
	NotificationManager mNotificationManager;
	Notification.Builder mBuilder; 
	boolean dialogIsShow;
	boolean isCancel;

	@Override
	public void handleMessage(Message msg) {
		Bundle b = msg.getData();
		// Keys missing from the bundle read as false.
		dialogIsShow = b.getBoolean("isShow");
		isCancel = b.getBoolean("isCancel");
		// The isInterrupted check avoids interrupting again.
		if(isCancel && mPostThread != null && !mPostThread.isInterrupted()){
			mPostThread.interrupt();
		}
	}
	
	/**
	 * Forwards login results to mAppLoginListener, which is null-checked because the SSO path also
	 * sets this listener.
	 */
	LoginListener mEngineLoginListener = new LoginListener(){
		@Override
		public void onLoginSuccess(int source) {
			LogUtils.d(TAG, "onLoginSuccess source:%d", source);
        	if(mAppLoginListener != null)
        		mAppLoginListener.onLoginSuccess(source);
        }

		@Override
        public void onLoginFail(int source, int errorCode, String msg) {
			LogUtils.d(TAG, "onLoginFail source:%d, errorCode:%d, msg:%s", source, errorCode, msg);
        	if(mAppLoginListener != null)
        		mAppLoginListener.onLoginFail(source, errorCode, msg);
        	// Any failed login also clears the stored session and token.
        	fbapi.Logout();
        }

        @Override
        public void onPostVideo(String appName, String videoPath, String thumbnail) {
        	LogUtils.d(TAG, "Post Video!");
        	if(mAppLoginListener != null)
        		mAppLoginListener.onPostVideo("","","");

            try {
            	Toast.makeText(c, R.string.upload_toast, Toast.LENGTH_SHORT).show();
            	
            	// The builder is shared across uploads, so every field used by the completion
            	// update is reset here. The icon is looked up by name in mipmap.
            	mBuilder.setContentTitle(c.getString(R.string.processing_video))
                .setSmallIcon(c.getResources().getIdentifier(
            	        "asus_app_icon", "mipmap", c.getPackageName()))
                .setContentInfo(c.getString(R.string.tap_to_cancel))
                .setAutoCancel(true)
                .setContentText("");
	    	
            	Intent resultIntent = new Intent(c, UploadDialogActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 0 with FLAG_UPDATE_CURRENT means all uploads share one
                // PendingIntent that is updated in place.
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                        c,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
                mBuilder.setContentIntent(resultPendingIntent);
            	index++;
                Facebook.this.postVideo(appName, "", videoPath, index);
			} catch (CloudException e) {
				e.printStackTrace();
			}
        }

    };
}
