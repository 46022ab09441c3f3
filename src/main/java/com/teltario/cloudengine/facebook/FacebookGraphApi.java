package com.teltario.cloudengine.facebook;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.teltario.cloudengine.Constants;
import com.teltario.cloudengine.ERROR_CODE;
import com.teltario.cloudengine.exception.CloudException;
import com.teltario.cloudengine.facebook.data.User;
import com.teltario.cloudengine.facebook.paser.JacksonParserWithGraphApi;
import com.teltario.cloudengine.util.FacebookUtils;
import com.teltario.cloudengine.util.LogUtils;
import com.teltario.cloudengine.util.SharedPrefUtils;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookGraphApi {
	private static final String TAG = "Facebook";
	private static volatile FacebookGraphApi instance = null;
	Context mContext;
	JacksonParserWithGraphApi mainJsonParser = new JacksonParserWithGraphApi();
	/**
	 * "LOGOUT" marks no user. Logout restores it, and getUser("me()") replaces it.
	 */
	String UserId = "LOGOUT";

	/**
	 * Get a new instance of FacebookGraphApi that is used to run all the graphical
	 * Request to Facebook Server.
	 * 	
	 * @param activity The context of this request
	 * @return instance Singleton object of this class
	 */
	public static FacebookGraphApi getInstance(Context activity) {
		// activity should be application context or the variable should not be static.
		if (instance == null) {
			synchronized (FacebookGraphApi.class) {
				if (instance == null) {
					instance = new FacebookGraphApi(activity);
				}
			}
		}
		return instance;
	}

	private FacebookGraphApi (Context context) {
		mContext = context;
		// Restores any cached Facebook session as soon as the singleton is built.
		createSession();
	}

	public void createSessionTokenFromDialog (Bundle result) {
		LogUtils.d(TAG, "createSessionTokenFromDialog");
		
		// Web-dialog results are given PERMISSIONS_ALL as their granted permissions. The expiry is
		// stored before the session is opened.
		AccessToken accessToken = AccessToken
				.createFromWebBundle(
				Arrays.asList(Constants.PERMISSIONS_ALL),
				result,
				AccessTokenSource.FACEBOOK_APPLICATION_WEB
				);

		LogUtils.d(TAG, "Service get token, expired = " + accessToken.getExpires());
		storeExpire(accessToken.getExpires());
		bulidSession(accessToken);
	}

	public void createSessionTokenFromService (Bundle result) {
		LogUtils.d(TAG, "createSessionTokenFromDialog");
		
		AccessToken accessToken = AccessToken
				.createFromNativeLogin(
				result,
				AccessTokenSource.FACEBOOK_APPLICATION_SERVICE
				);
		storeExpire(accessToken.getExpires());
		bulidSession(accessToken);
	}

	private void storeExpire(Date expired){
		// Expiry is stored as epoch milliseconds in text, for example "1700000000000".
		SharedPrefUtils.AUTH_DATA.storeExpire(mContext, "com.facebook.auth.login", 
				String.valueOf(expired.getTime()));
	}
	
	public void bulidSession(AccessToken accessToken) {
		LogUtils.d(TAG, "bulidSession");
		
		Session.openActiveSessionWithAccessToken(
				mContext, accessToken,
				new Session.StatusCallback() {
					@Override
					public void call (Session session,
										SessionState state,
										Exception exception)
					{
							LogUtils.d(TAG, "state.toString(): " + state.toString());
					} 
				}, FacebookUtils.getAppID());

		// Reads the active session right after opening it and logs only whether a token exists.
		LogUtils.d(TAG, "session.getAccessToken() is " +
				(TextUtils.isEmpty(Session.getActiveSession().getAccessToken()) ? "empty." : "exist."));
	}
	
	private void createSession(){
		Session session = Session.getActiveSession(); 

		/* checkIsSessionExists because Building a new session would be 
		 * set as a Active Session in the Facebook SDK.
		 * If we build a session without calling the openForRead, 
		 * it would be treated as logged out when calling Session.getCurrentSession 
		 */
		if (session == null || session.getState().isClosed()) {
			session = new Session.Builder(mContext).setApplicationId(FacebookUtils.getAppID())
				.build();
			// A cached token is opened without UI, and the user id stored at the last
			// getUser("me()") is restored.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(null);
				UserId = SharedPrefUtils.AUTH_DATA.getUserID(mContext, "com.facebook.auth.login");
			}
			// Set as active even without a cached token, so later calls find a session object.
			Session.setActiveSession(session);
		}
	}

	/**
	 * Check is the user logged-in to Facebook with SNM.
	 * 
	 * @return true, The user has logged in.
	 * @return false, The user has not logged in.
	 */
	public boolean isLogin() {
		boolean result = false;
		Session session = Session.getActiveSession();
		// Logged in needs a non-empty token, an opened session and all permissions agreed. A token
		// on a session that is not open gives false.
		if (session != null && session.getAccessToken() != null && !session.getAccessToken().isEmpty()){
			if (Session.getActiveSession().isOpened())
				result = FacebookUtils.AreAllPermissionsAgreed();
			LogUtils.d(TAG, "isLogin() result:" + result);
		}
		else {
			LogUtils.d(TAG, "Facebook is not login with SNM...");
		}
		return result;
	}

	/**
	 * Logout from Facebook
	 */
	public void Logout() {
		SharedPrefUtils.SYNC_SET.clearSyncSettings(mContext, 
				"com.facebook.auth.login");
		Session session = Session.getActiveSession();
		if (session != null) {
			// Clearing the token information stops createSession from reloading it later.
			session.closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}
		UserId = "LOGOUT";
		SharedPrefUtils.AUTH_DATA.storeUserID(mContext, "com.facebook.auth.login", "");
	}
	
	/**
	 * Upload video.
	 * This API is Synchronous API.
	 * @param dataPath The path of the video file.
	 * @param message The Description of the video.
 	 * @return the identifier of this uploaded video.
	 * @throws CloudException
	 */
	public String uploadVideo(String dataPath, String title, String message) throws CloudException {
		try{
			File file = new File(dataPath);
			ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
					file, ParcelFileDescriptor.MODE_READ_ONLY);
			Bundle param = new Bundle();
			param.putString("description", message);
			// The file goes in as a ParcelFileDescriptor parameter keyed by its file name.
			param.putParcelable(file.getName(), descriptor);
			 
			String retJson = this.graphRequest(
					"/me/videos", 
					param, 
					HttpMethod.POST
					);
			
			// The upload reply is returned whole by ResponseToString, for example {"id":"123"},
			// and "id" is read from it. A missing id, a missing file or bad JSON gives "", while
			// CloudException propagates.
			String keyValue = mainJsonParser.getKeyValue(retJson,"id");
			
			if(!TextUtils.isEmpty(keyValue))
				return keyValue;
			
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Get the information of target user.
	 * 
	 * @param uid The Identifier of the user you want to search.
	 * 
	 * @return my_user User object that has the necessary information.
	 * @throws CloudException 
	 * @throws JSONException 
	 * @throws IOException 
	 * @throws MalformedURLException 
	 */
	public User getUser(String uid) throws MalformedURLException, IOException, JSONException, CloudException{
		User ret;
		// An empty uid or "null" gives an empty User with no request.
		if (TextUtils.isEmpty(uid) || uid.equals("null")) {
			// Empty user.
			ret = new User();
		} else {
			boolean isGetMe = uid.equals("me()");
			uid = isGetMe ? "me" : uid;
			String retJSON = graphRequest(GRAPH_METHOD.USER
											.getPath(uid),
											GRAPH_METHOD.USER.getParams(),
											HttpMethod.GET);
			
			ret = mainJsonParser.getUser(new JSONObject(retJSON));
			
			// The user id is cached only for the current user.
			if(isGetMe){
				UserId = ret.getUserId();
				SharedPrefUtils.AUTH_DATA.storeUserID(mContext, "com.facebook.auth.login", UserId);
			}
		}
		return ret;
	}
	
	/**
	* Run Facebook graph API with given parameters.
	* 
	* @param graphPath The graph query string what you want to use to get your values.
	* 
	* @param params The other conditions for graph queries.
	* 
	* @param m The method for this graph request.
	* 
	* @return Values what the application got from Facebook.
	* @throws CloudException 
	* @throws JSONException 
	*/
	private String graphRequest(String graphPath, 
								   Bundle params, 
								   HttpMethod m) throws CloudException, JSONException {
		// executeAndWait blocks the calling thread until Facebook replies.
		Response response = Request.executeAndWait(
			new Request(Session.getActiveSession(),
						graphPath,
						params,
						m));
		return ResponseToString(response);
	}

	/**
	* Transform the Response from Facebook to a String.
	* 
	* @param response The response value from FB.
	* 
	* @return the values what you need in String format.
	* @throws CloudException 
	* @throws JSONException 
	*/
	private String ResponseToString (Response response) throws CloudException, JSONException {
		GraphObject graphObject = response.getGraphObject();
	    FacebookRequestError error = response.getError();
	    // With an error present, a body holding error.message always throws CloudException,
	    // classified by English substrings of that message. An error without "message" falls
	    // through to "".
	    if (error != null) {
			JSONObject j = error.getRequestResultBody();
	        if (j == null) {
	        	CloudException e = new CloudException();
	        	e.setCode(ERROR_CODE.UNKNOW_ERROR);
		         e.setMessage("unknow error");
		         throw e;
	        }
	        JSONObject o = j.getJSONObject("error");
	        if (o == null) {
	        	CloudException e = new CloudException();
	        	e.setCode(ERROR_CODE.UNKNOW_ERROR);
		         e.setMessage("unknow error");
		         throw e;
	        }
	        if(o.has("message")) {
	            String errorMessage = o.isNull("message") ? "" : o.getString("message");
	            CloudException e = new CloudException();
	            if ( errorMessage.contains("has not authorized application") )
	            {
	            	e.setCode(ERROR_CODE.UNAUTHORIZATION);
			         e.setMessage(errorMessage);
			         throw e;
	            } 
	            else if ( errorMessage.contains("The session has been invalidated because the user has changed the password") )
	            {
	            	e.setCode(ERROR_CODE.PASSWORD_CHANGED);
			        e.setMessage(errorMessage);
			        throw e;
	            }
	            else if ( errorMessage.contains("Session has expired at unix time") )
	            {
	            	e.setCode(ERROR_CODE.TOKEN_EXPIRED);
			        e.setMessage(errorMessage);
			        throw e;
	            }
	            else{
			         e.setCode(ERROR_CODE.UNKNOW_ERROR);
			         e.setMessage(errorMessage);
			         throw e;
		         }
	        }
	    }else if (graphObject != null) {
	        JSONObject o = graphObject.getInnerJSONObject();
	        // An object or array under "data" is returned alone, and any other data value gives
	        // "". Without "data" the whole object is returned.
	        if (o.has("data")) {
	        	Object obj = o.get("data");
	            if (obj instanceof JSONObject) {
	                JSONObject ar = o.getJSONObject("data");
	                return ar.toString();
	            }
	            else if (obj instanceof JSONArray) {
	            	JSONArray ar = o.getJSONArray("data");
	            	return ar.toString();
	            }
	        }
	        else{
	        	return o.toString();
	        }
	    }
		// This is reached when there is neither an error nor a graph object.
		return "";
	}
}
