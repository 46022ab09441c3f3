/*
 * Wraps the Facebook Graph API helper for an activity: it signs users in, uploads a video or
 * picture while showing progress notifications, and opens app invites. The public postVideo starts
 * PostVideoActivity directly when the user is logged in with publish permission. Otherwise it goes
 * through loginFacebook, which launches FBLoginActivity, sends the user to the official app's
 * settings or the Play Store, or shows a dialog. Both activities receive mPostListener, whose
 * onPost dispatches on a request code to the private postVideo or postPicture. Each of those runs
 * an upload thread plus a notification thread that share failure flags and one
 * Notification.Builder.
 */
package com.teltario.lite.facebook;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.teltario.lite.facebook.Listener.GetAlbumsListener;
import com.teltario.lite.facebook.Listener.GetPhotosListener;
import com.teltario.lite.facebook.Listener.LoginCallback;
import com.teltario.lite.facebook.Listener.LoginListener;
import com.teltario.lite.facebook.Listener.PicturePostListener;
import com.teltario.lite.facebook.Listener.VideoPostListener;
import com.teltario.lite.facebook.api.FacebookGraphApi;
import com.teltario.lite.facebook.exception.CloudException;
import com.teltario.lite.facebook.ui.FBLoginActivity;
import com.teltario.lite.facebook.ui.PostVideoActivity;
import com.teltario.lite.facebook.util.DialogUtils;
import com.teltario.lite.facebook.util.FacebookUtils;
import com.teltario.lite.facebook.util.LogUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.share.widget.AppInviteDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Facebook {

	private static final String TAG = "Facebook";
	/**
	 * Resource names, not IDs: they are resolved at runtime with getIdentifier against the host
	 * app's package, so the host must define resources with these names.
	 */
	private static final String RES_APP_ICON = "asus_app_icon";
	private static final String WHITE_APP_ICON = "white_launcher_icon";
	private static final String IMG_FOLDER_MIPMAP = "mipmap";
	private static final String IMG_FOLDER_DRAWABLE = "drawable";
	private static final String ICON_BACKGROUND_COLOR = "notification_icon_background_color";

	/**
	 * Set to null by release(); upload threads keep their own captured copy.
	 */
	NotificationManager mNotificationManager;
	/**
	 * One builder is reused for every upload notification; each notify call posts a snapshot made
	 * by build(), so later setters do not change notifications already shown.
	 */
	Notification.Builder mBuilder;
	Activity activity;
	FacebookGraphApi fbapi;
	/**
	 * Kept in fields so the upload thread can interrupt the matching progress thread when the
	 * upload fails.
	 */
	Thread mNotificationThread;
	Thread mPicNotificationThread;
	/**
	 * Written by the upload thread and polled by the notification thread; reset to false at the
	 * start of each upload.
	 */
	private boolean isUploadVideoFail;
	private boolean isUploadPhotoFail;
	/**
	 * Created lazily by getRequest on the first album or photo request.
	 */
	Request request = null;

	public Facebook(Activity context, String appID) {
		this.activity = context;
		// Must run before the Graph API helper is obtained so a non-empty ID is already stored.
		setAppID(activity, appID);
		fbapi = FacebookGraphApi.getInstance(activity);
		mNotificationManager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new Notification.Builder(activity.getApplicationContext());
	}

	/**
	 * Callback handed to PostVideoActivity and FBLoginActivity. It first reports the current
	 * profile ID to the app's listener, then starts the upload chosen by requestID (1 video, 2
	 * picture); any other code only does the report.
	 */
	Request.OnPostCallback mPostListener = new Request.OnPostCallback() {
		@Override
		public void onPost(final String title, final String msg,
				final String dataPath, final String appName, final String description,
				final int requestID, LoginListener clientLoginListener) {
			LogUtils.d(TAG, "Post Picture/Video!");
			// Stays null when there is no current Profile, and the listener then receives a null
			// account.
			String currentAccount = null;
			if(clientLoginListener != null){
			    LoginListener clentListener = clientLoginListener;
			    Profile profile = Profile.getCurrentProfile();
			    if(profile != null){
			        currentAccount = profile.getId();
			    }
			    // Only VideoPostListener and PicturePostListener are told about the post; other
			    // LoginListener types get no call here.
			    if (clentListener instanceof VideoPostListener) {
                    ((VideoPostListener) clentListener).onPostVideo(currentAccount, "", "");
                } else if (clentListener instanceof PicturePostListener) {
                    ((PicturePostListener) clentListener).onPostPicture(currentAccount, "", "");
                }
			}
			// 1: post video
			if (requestID == 1) {
				try {
				    String iconName = RES_APP_ICON;
				    String iconFolderName = IMG_FOLDER_MIPMAP;
				    // On Lollipop and later, a white drawable icon is used, plus an accent color
				    // if the host defines it; getIdentifier returns 0 for a missing resource, so
				    // setColor is skipped.
				    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				        int backgroundColor = activity.getResources().getIdentifier(ICON_BACKGROUND_COLOR, "color", activity.getPackageName());
				        if(backgroundColor > 0){
				            mBuilder.setColor(ContextCompat.getColor(activity, backgroundColor));
				        }
                        iconName = WHITE_APP_ICON;
                        iconFolderName = IMG_FOLDER_DRAWABLE;
                        
                    }
					Toast.makeText(activity.getApplicationContext(),
							R.string.upload_toast, Toast.LENGTH_SHORT).show();
					mBuilder.setContentTitle(
							activity.getString(R.string.processing_video))
							.setSmallIcon(
									activity.getResources().getIdentifier(
											iconName,
											iconFolderName,
											activity.getPackageName())).setContentText("");
					// Only the video notification is auto-cancelled on tap; the picture path
					// leaves this builder setting as it was.
					mBuilder.setAutoCancel(true);
					// Calls the private five-argument overload, whose order is title, msg,
					// dataPath, description, appName, not the public signature.
					postVideo(title, msg, dataPath, description, appName);
				} catch (CloudException e) {
					e.printStackTrace();
				}
			// 2: post picture
			} else if (requestID == 2) {
				try {
					Toast.makeText(activity.getApplicationContext(),
							R.string.upload_picture_toast, Toast.LENGTH_SHORT).show();
					// The picture path always uses the mipmap icon, whatever the API level.
					mBuilder.setContentTitle(
							activity.getString(R.string.processing_picture))
							.setSmallIcon(
									activity.getResources().getIdentifier(
											RES_APP_ICON,
											IMG_FOLDER_MIPMAP,
											activity.getPackageName())).setContentText("");
					postPicture(title, msg, dataPath, appName);
				} catch (CloudException e) {
					e.printStackTrace();
				}
			}
		}

        @Override
        public void onLoginSuccess(int request) {

        }

		@Override
		public void onLoginFail(int error, int request, String desc) {
		}
	};

	/**
	 * Request codes 3 and 4 pick albums or photos. The listener is cast to the matching type, so
	 * passing the wrong listener type throws ClassCastException.
	 */
	Request.OnGetCallback mGetListener = new Request.OnGetCallback() {
		@Override
		public void onGet(String aid, int requestID,
				LoginListener clientLoginListener) {
			LogUtils.d(TAG, "Get Albums/Photos!");
			// Ensures request exists before either branch uses it.
			getRequest();
			// 3: get albums, 4: get photos
			if (requestID == 3) {
				request.getAlbums(aid, (GetAlbumsListener) clientLoginListener);
			} else if (requestID == 4) {
				request.getPhotos(aid, (GetPhotosListener) clientLoginListener);
			}
		}

        @Override
        public void onLoginSuccess(int request) {

        }

        @Override
        public void onLoginFail(int error, int request, String desc) {

        }

	};

	/**
	 * Lets FBLoginActivity start its follow-up intent from this wrapper's activity.
	 */
	LoginCallback mloginCallback = new LoginCallback() {
        @Override
        public void onLoginSuccessCallback(Intent intent) {
            activity.startActivity(intent);
        }
	};

	/**
	 * set App's ID
	 * 
	 * @param context
	 *            : context
	 * @param appID
	 *            : app id
	 */
	private void setAppID(Context context, String appID) {

		// A null or empty ID leaves any previously stored ID in place.
		if (!TextUtils.isEmpty(appID)) {
			FacebookUtils.storeAppID(context, appID);
		}
	}

	/**
	 * <pre>
	 * Login activity
	 * 
	 * These two listener are for Upload.
	 * 
	 * </pre>
	 * 
	 * @param clientListener
	 *            : the callback should be handle by API, such as upload
	 *            something
	 * @param listener
	 *            : the callback should be handle by Application.
	 * @param appName
	 *            : the App name
	 * @param dataPath
	 *            : the Video path or Image path
	 * @param thumbnail
	 *            : the thumbnail path
	 * @param msg
	 *            : the message tag
	 * @param description
	 *            : the description
	 * @param action
	 *            : post Video or picture
	 */
	public void startLoginActivity(LoginListener clientListener,
			LoginListener listener, String appName, String dataPath,
			String thumbnail, String msg, String description, int action) {
		LogUtils.i(TAG, "<API> singleSignOn(LoginListener listener)");
		
		// The listeners are handed to FBLoginActivity through static setters before it starts, so
		// a later call replaces the listeners of any earlier pending login.
		FBLoginActivity.setLoginListener(listener,clientListener);
		FBLoginActivity.setLoginCallback(mloginCallback);
		Intent i = new Intent(activity, FBLoginActivity.class);
		// Action code read by the login screen: postVideo passes 1 here, and the plain login path
		// uses 4.
		i.putExtra("com.light.facebook.action", action);
		i.putExtra("com.light.facebook.action.data.app_name", appName);
		i.putExtra("com.light.facebook.action.data.data_path", dataPath);
		i.putExtra("com.light.facebook.action.data.thumbnail_path", thumbnail);
		i.putExtra("com.light.facebook.action.data.message_tag", msg);
		i.putExtra("com.light.facebook.action.data.description", description);
		activity.startActivity(i);
	}

	/**
	 * <pre>
	 * Post "Video"
	 * 
	 * This method could post the appName's video to Facebook.
	 * 
	 * </pre>
	 * 
	 * @param appName
	 *            : the App name
	 * @param dataPath
	 *            : the Video path
	 * @param thumbnail
	 *            : the thumbnail path
	 * @param msg
	 *            : the message tag
	 * @param description
	 *            : the video description
	 * @param loginListener
	 *            : the callback should be handle by Application.
	 */
	public void postVideo(String appName, String dataPath, String thumbnail, String msg, String description, 
																LoginListener loginListener) {
		// Both a session and publish permission are required. Otherwise the login flow runs with
		// action 1 and mPostListener as the client listener, so the upload can resume after
		// sign-in.
		if (isLogin() && fbapi.hasPublishPermission()) {
			PostVideoActivity.setLoginListener(mPostListener, loginListener);
			Intent i = new Intent(activity, PostVideoActivity.class);
			i.putExtra("com.light.facebook.action.data.app_name", appName);
			i.putExtra("com.light.facebook.action.data.data_path", dataPath);
			i.putExtra("com.light.facebook.action.data.thumbnail_path", thumbnail);
			i.putExtra("com.light.facebook.action.data.message_tag", msg);
			i.putExtra("com.light.facebook.action.data.description", description);
			activity.startActivity(i);
		} else {
			// 1: post video
			loginFacebook(appName, dataPath, thumbnail,  msg, description,mPostListener, loginListener, 1);
		}
	}

	/**
	 * Facebook App Invite action
	 * 
	 * @param appLinkUrl
	 * @param callbackManager
	 * @param callback
	 */
	public void appInvites(String appLinkUrl,String previewImageUrl,  CallbackManager callbackManager, FacebookCallback<AppInviteDialog.Result> callback, Activity appInviteActivity) {

		// When offline, only a toast is shown and the supplied callback is never invoked.
		if (FacebookUtils.checkNetworkConnected(activity)) {
			fbapi.appInvites(appLinkUrl, previewImageUrl, callbackManager, callback, appInviteActivity);
		} else {
			Toast.makeText(activity.getApplicationContext(), R.string.network_not_available,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Installed and enabled official app: start the login screen. Installed but disabled: open its
	 * settings page and report failure. Not installed: open the Play Store if a Google account
	 * exists, else show a dialog, then report failure.
	 */
	private void loginFacebook(String appName, String dataPath, String thumbnail, String msgTag,String description,
			LoginListener clientListener, LoginListener listener, int action) {
		if (FacebookUtils.isFBOfficialInstalled(activity)) {
			if (FacebookUtils.isFBOfficialEnable(activity)) {
				startLoginActivity(clientListener, listener, appName, dataPath, thumbnail, msgTag, description, action);
			} else {
				showInstalledFBAppDetails();
				callbakcFail(listener);
			}
		} else {
			if (FacebookUtils.isExistGoogleAccount(activity)) {
				FacebookUtils.triggerGooglePlay(activity);
			} else {
				DialogUtils diaUtils = new DialogUtils();
				diaUtils.sendActivity(activity, 0);

			}
			callbakcFail(listener);
		}
	}

	/**
	 * Reports failure with error 0 and request code 57603, but only if still not logged in and a
	 * listener was given.
	 */
	private void callbakcFail(LoginListener clientListener) {
		if (!isLogin()) {
			if (clientListener != null) {
				LoginListener clentListener = clientListener;
				clentListener.onLoginFail(0,
						57603,
						"Officail facebook error");
			}
		}

	}

	/**
	 * make action to Facebook App Detail Page.
	 */
	public void showInstalledFBAppDetails() {
		LogUtils.i(TAG, "<API> showInstalledFBAppDetails()");
		Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;
		// API 9 and later use the standard app-details settings action. Older levels open the
		// settings app's InstalledAppDetails screen directly, with extra key "pkg" on API 8 and
		// the longer key below that.
		if (apiLevel >= 9) {
			intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package",
					"com.facebook.katana", null);
			intent.setData(uri);
		} else {
			final String appPkgName = (apiLevel == 8 ? "pkg"
					: "com.android.settings.ApplicationPkgName");
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			intent.putExtra(appPkgName, "com.facebook.katana");
		}
		activity.startActivity(intent);
	}

	/**
	 * Local Facebook logout method.
	 */
	public void localLogout() {
		fbapi.Logout();
	}

	/**
	 * Check sign in state
	 * 
	 * @return sign in with (true)/ or without (false) Facebook account
	 */
	public boolean isLogin() {
		return fbapi.isLogin();
	}

	/**
	 * Returns "" at once; the upload happens asynchronously. The notification thread starts the
	 * upload thread, then steps the bar from 0 to 100 in steps of 5 every 500 ms (21 updates,
	 * about 10 s). It then shows an indeterminate bar and polls every 1.5 s until a video ID
	 * arrives or the failure flag is set.
	 */
	private String postVideo(final String title, final String msg,
			final String dataPath, final String description, final String appName)
			throws CloudException {
		LogUtils.i(TAG, "<API> uploadVideo()");
		isUploadVideoFail = false;
		// Captured as locals so the threads keep working even if release() nulls the fields
		// mid-upload.
		final Activity activity = this.activity;
		final NotificationManager mNotificationManager = this.mNotificationManager;
		// One ID per upload, so every update below replaces the same notification entry.
		final int vIndex = getIndex();
		// A one-element array lets the inner thread publish the returned ID to the notification
		// thread.
		final String[] videoId = {""};
		final Thread postThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					videoId[0] = fbapi.uploadVideo(dataPath, title, msg);
				} catch (CloudException e) {
					e.printStackTrace();
					// The flag is set before the interrupt, so a loop woken from sleep sees the
					// failure on its next check.
					isUploadVideoFail = true;
					if (mNotificationThread != null) {
						// Only cuts a sleep short: the InterruptedException is logged, and the
						// loop then exits through the failure flag.
						mNotificationThread.interrupt();
					}
					mBuilder.setContentTitle(activity.getString(R.string.upload_failed));
					mBuilder.setContentText(e.getMessage())
							.setSmallIcon(R.drawable.asus_upload_ic_fail)
							.setContentInfo("");
					mBuilder.setContentIntent(null);
					mBuilder.setProgress(0, 0, false);
					mNotificationManager.notify(vIndex, mBuilder.build());
				}
			}
		});
		// The notification thread starts the upload thread itself, so progress display and upload
		// begin together.
		mNotificationThread = new Thread(new Runnable() {
			@Override
			public void run() {
				postThread.start();
				for (int incr = 0; incr <= 100; incr += 5) {
					// An early result jumps the bar to 100 and skips the remaining simulated
					// steps.
					if (!TextUtils.isEmpty(videoId[0])) {
						mBuilder.setProgress(100, 100, false);
						mNotificationManager.notify(vIndex, mBuilder.build());
						break;
					} else if (isUploadVideoFail) {
						// Returning here keeps the failure notification posted by the upload
						// thread from being overwritten with progress.
						return;
					}
					// The bar shows time elapsed, not bytes sent: after 7 passes incr is 35, so
					// 35% shows whatever the real upload state.
					mBuilder.setProgress(100, incr, false);
					mNotificationManager.notify(vIndex, mBuilder.build());

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						LogUtils.d(TAG, "sleep failure");
					}
				}
				if (!isUploadVideoFail){
					mBuilder.setContentTitle(activity
							.getString(R.string.uploading_video));
					mBuilder.setProgress(0, 0, true);
					mNotificationManager.notify(vIndex, mBuilder.build());
				}
				
				// Waits with no upper bound until the upload thread sets either the ID or the
				// failure flag.
				while (TextUtils.isEmpty(videoId[0]) && !isUploadVideoFail) {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						LogUtils.d(TAG, "sleep failure");
					}
				}
				// The completion title is formatted with appName and replaces the indeterminate
				// bar with a done icon.
				if (!isUploadVideoFail){
					mBuilder.setContentTitle(String.format(
							activity.getString(R.string.app_upload_complete),
							appName));
					mBuilder.setContentText(
							activity.getString(R.string.upload_complete))
							.setSmallIcon(R.drawable.asus_upload_ic_done)
							.setContentInfo("");
					mBuilder.setContentIntent(null);
					mBuilder.setProgress(0, 0, false);
					mNotificationManager.notify(vIndex, mBuilder.build());
				}
			}
		});
		mNotificationThread.start();
		return "";
	}

	/**
	 * Same two-thread pacing as the video upload. The upload call receives upName, dataPath and
	 * the target "me", and the returned picture ID ends the waiting loops.
	 */
	private String postPicture(final String upData, final String upName,
			final String dataPath, final String appName)
			throws CloudException {
		LogUtils.i(TAG, "<API> uploadPicture()");
		// Picture uploads use their own flag and thread field, so they do not read the video
		// upload's failure state.
		isUploadPhotoFail = false;
		final Activity activity = this.activity;
		final NotificationManager mNotificationManager = this.mNotificationManager;
		final int picIndex = getIndex();
		final String[] picId = {""};
		final Thread picPostThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					picId[0] = fbapi.postPicture(upName, dataPath, "me");
				} catch (CloudException e) {
					e.printStackTrace();
					isUploadPhotoFail = true;
					if (mPicNotificationThread != null) {
						mPicNotificationThread.interrupt();
					}
					mBuilder.setContentTitle(activity.getString(R.string.upload_failed));
					mBuilder.setContentText(e.getMessage())
							.setSmallIcon(R.drawable.asus_upload_ic_fail)
							.setContentInfo("");
					
					mBuilder.setContentIntent(null);
					mBuilder.setProgress(0, 0, false);
					mNotificationManager.notify(picIndex, mBuilder.build());
				}
			}
		});
		// Stored in a field before start() so the upload thread can interrupt it on failure.
		mPicNotificationThread = new Thread(new Runnable() {
			@Override
			public void run() {
				picPostThread.start();
				for (int incr = 0; incr <= 100; incr += 5) {
					if (!TextUtils.isEmpty(picId[0])) {
						mBuilder.setProgress(100, 100, false);
						mNotificationManager.notify(picIndex, mBuilder.build());
						break;
					} else if (isUploadPhotoFail) {
						return;
					}
					mBuilder.setProgress(100, incr, false);
					mNotificationManager.notify(picIndex, mBuilder.build());

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						LogUtils.d(TAG, "sleep failure");
					}
				}
				if (!isUploadPhotoFail){
					mBuilder.setContentTitle(activity
							.getString(R.string.uploading_picture));
					mBuilder.setProgress(0, 0, true);
					mNotificationManager.notify(picIndex, mBuilder.build());
				}
				while (TextUtils.isEmpty(picId[0]) && !isUploadPhotoFail) {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						LogUtils.d(TAG, "sleep failure");
					}
				}
				// Skipped after a failure, which leaves the failure notification from the upload
				// thread in place.
				if (!isUploadPhotoFail){
					mBuilder.setContentTitle(String.format(
							activity.getString(R.string.app_upload_complete),
							appName));
					mBuilder.setContentText(
							activity.getString(R.string.upload_complete))
							.setSmallIcon(R.drawable.asus_upload_ic_done)
							.setContentInfo("");
					mBuilder.setContentIntent(null);
					mBuilder.setProgress(0, 0, false);
					mNotificationManager.notify(picIndex, mBuilder.build());
				}
			}
		});
		mPicNotificationThread.start();
		return "";
	}

	// Notification id built from the current time (HHmmss)
	private int getIndex() {
		SimpleDateFormat formatter = new SimpleDateFormat("HHmmss",
				Locale.getDefault());
		String curTime = formatter.format(new Date());
		return Integer.valueOf(curTime);
	}

	/**
	 * Synchronized so concurrent onGet calls create only one Request.
	 */
	private synchronized void getRequest() {
		if (request == null) {
			request = new Request(activity);
		}
	}

	public boolean isLogin(String accountName) {
		LogUtils.i(TAG, "<API> isLogin(String accountName)");
		boolean isSingleSignOn = true;
		// Always asks the API with the single-sign-on flag set to true.
		return fbapi.isLogin(isSingleSignOn);
	}

	/**
	 * Does nothing when already logged in; otherwise it follows the same branches as
	 * loginFacebook, but with no client listener and action 4.
	 */
	public void login(LoginListener listener, String appName) {

		if (!isLogin("")) {
			if (FacebookUtils.isFBOfficialInstalled(activity)) {
				if (FacebookUtils.isFBOfficialEnable(activity)) {
					startLoginActivity(listener, appName);
				} else {
					showInstalledFBAppDetails();
					callbakcFail(listener);
				}
			} else {
				if (FacebookUtils.isExistGoogleAccount(activity)) {
					FacebookUtils.triggerGooglePlay(activity);
				} else {
					DialogUtils diaUtils = new DialogUtils();
					diaUtils.sendActivity(activity, 0);

				}
				callbakcFail(listener);
			}
		}
	}

	private void startLoginActivity(LoginListener listener, String appName) {

		// Passing null clears any client listener left by an earlier upload login.
		FBLoginActivity.setLoginListener(listener, null);
		Intent i = new Intent(activity, FBLoginActivity.class);
		i.putExtra("com.light.facebook.action.data.app_name", appName);
		i.putExtra("com.light.facebook.action", 4);
		activity.startActivity(i);
	}

	public FacebookGraphApi getApi() {
		return fbapi;
	}

	/**
	 * After this, any method that touches activity or mNotificationManager throws
	 * NullPointerException; create a new instance instead.
	 */
	public void release() {
		mNotificationManager = null;
		activity = null;
	}
}
