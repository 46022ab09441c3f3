package com.teltario.lite.facebook.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.teltario.lite.facebook.Constants;
import com.teltario.lite.facebook.data.Photo;
import com.teltario.lite.facebook.exception.CloudException;
import com.teltario.lite.facebook.util.FacebookUtils;
import com.teltario.lite.facebook.util.LogUtils;
import com.teltario.lite.facebook.util.SharedPrefUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the Graph requests of the Facebook wrapper on the Facebook SDK. The login state is the
 * SDK's current access token. Requests are synchronous: callers run them on their own threads.
 */
public class FacebookGraphApi {
	private static final String TAG = "Facebook";
	private static volatile FacebookGraphApi instance = null;
	Context mContext;

	/**
	 * Get the instance of FacebookGraphApi that is used to run all the Graph requests to the
	 * Facebook server. The SDK is started on first use, under the app ID the Facebook wrapper
	 * stored.
	 *
	 * @param context The context of this request
	 * @return instance Singleton object of this class
	 */
	public static FacebookGraphApi getInstance(Context context) {
		String appID = FacebookUtils.getAppID(context);
		if (!TextUtils.isEmpty(appID)) {
			FacebookSdk.setApplicationId(appID);
		}
		if (instance == null) {
			synchronized (FacebookGraphApi.class) {
				if (instance == null) {
					instance = new FacebookGraphApi(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	private FacebookGraphApi(Context context) {
		mContext = context;
		// The SDK restores a cached token when it starts, so a login survives a restart.
		if (!FacebookSdk.isInitialized()) {
			FacebookSdk.sdkInitialize(context);
		}
	}

	public AccessToken getFBAccessToken() {
		return AccessToken.getCurrentAccessToken();
	}

	/**
	 * Check is the user logged-in to Facebook: a token that has not expired and holds every
	 * permission of PERMISSIONS_ALL.
	 */
	public boolean isLogin() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		boolean result = token != null && !token.isExpired()
				&& token.getPermissions().containsAll(Arrays.asList(Constants.PERMISSIONS_ALL));
		LogUtils.d(TAG, "isLogin() result:" + result);
		return result;
	}

	/**
	 * The SDK logs in only by single sign-on (the Facebook app or its login dialog), so both ways
	 * of asking give the same answer.
	 */
	public boolean isLogin(boolean isSingleSignOn) {
		LogUtils.d(TAG, "isLogin(isSingleSignOn = %b)", isSingleSignOn);
		return isLogin();
	}

	public boolean hasPublishPermission() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		return token != null && token.getPermissions().containsAll(Arrays.asList(Constants.PERMISSIONS_PUBLISH));
	}

	/**
	 * Logout from Facebook: the SDK forgets its token and profile.
	 */
	public void Logout() {
		SharedPrefUtils.SYNC_SET.clearSyncSettings(mContext, "com.facebook.auth.login");
		LoginManager.getInstance().logOut();
		SharedPrefUtils.AUTH_DATA.storeUserID(mContext, "com.facebook.auth.login", "");
	}

	/**
	 * Upload video to the user's timeline.
	 * @param dataPath The path of the video file.
	 * @param message The description of the video.
	 * @return the identifier of this uploaded video, or "" when the file is missing or the reply
	 *         has no id.
	 */
	public String uploadVideo(String dataPath, String title, String message) throws CloudException {
		try {
			File file = new File(dataPath);
			ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
					file, ParcelFileDescriptor.MODE_READ_ONLY);
			Bundle param = new Bundle();
			param.putString("description", message);
			if (!TextUtils.isEmpty(title)) {
				param.putString("title", title);
			}
			// The file goes in as an attachment keyed by its file name.
			param.putParcelable(file.getName(), descriptor);
			return new JSONObject(graphRequest("/me/videos", param, HttpMethod.POST)).optString("id");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Post a picture with a caption to the photos of target ("me" for the user).
	 * @return the identifier of the posted photo, or "" when the file is missing.
	 */
	public String postPicture(String name, String dataPath, String target) throws CloudException {
		try {
			GraphRequest request = GraphRequest.newUploadPhotoRequest(AccessToken.getCurrentAccessToken(),
					target + "/photos", new File(dataPath), name, null, null);
			return new JSONObject(ResponseToString(request.executeAndWait())).optString("id");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The photos of album aid, one per entry of the reply.
	 */
	public List<Photo> getPhotosFromAid(String aid) throws CloudException {
		List<Photo> photos = new ArrayList<Photo>();
		try {
			JSONArray data = new JSONArray(graphRequest("/" + aid + "/photos", new Bundle(), HttpMethod.GET));
			for (int i = 0; i < data.length(); i++) {
				photos.add(new Photo());
			}
		} catch (JSONException e) {
			throw new CloudException(e.getMessage());
		}
		return photos;
	}

	/**
	 * Opens the app invite dialog for appLinkUrl; callback gets its result through
	 * callbackManager, which the activity feeds from onActivityResult.
	 */
	public void appInvites(String appLinkUrl, String previewImageUrl, CallbackManager callbackManager,
			FacebookCallback<AppInviteDialog.Result> callback, Activity activity) {
		if (AppInviteDialog.canShow()) {
			AppInviteContent content = new AppInviteContent.Builder()
					.setApplinkUrl(appLinkUrl)
					.setPreviewImageUrl(previewImageUrl)
					.build();
			AppInviteDialog dialog = new AppInviteDialog(activity);
			dialog.registerCallback(callbackManager, callback);
			dialog.show(content);
		} else {
			LogUtils.d(TAG, "App invite dialog can't be shown.");
		}
	}

	/**
	 * Run a Graph request with the current token. It blocks until Facebook replies.
	 */
	private String graphRequest(String graphPath, Bundle params, HttpMethod m)
			throws CloudException, JSONException {
		GraphResponse response = new GraphRequest(AccessToken.getCurrentAccessToken(),
				graphPath, params, m).executeAndWait();
		return ResponseToString(response);
	}

	/**
	 * The reply as text: an object or array under "data" alone, otherwise the whole object.
	 * An error reply throws CloudException with Facebook's message.
	 */
	private String ResponseToString(GraphResponse response) throws CloudException, JSONException {
		FacebookRequestError error = response.getError();
		if (error != null) {
			String errorMessage = error.getErrorMessage();
			throw new CloudException(TextUtils.isEmpty(errorMessage) ? "unknow error" : errorMessage);
		}
		JSONObject o = response.getJSONObject();
		if (o == null) {
			return "";
		}
		if (o.has("data")) {
			Object obj = o.get("data");
			return (obj instanceof JSONObject || obj instanceof JSONArray) ? obj.toString() : "";
		}
		return o.toString();
	}
}
