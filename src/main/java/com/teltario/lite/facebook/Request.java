/*
 * Declares the callback interfaces that the wrapper implements for posting and fetching, and
 * performs photo lookups off the calling thread. It extends Handler but overrides no handler
 * method; its work runs on plain threads.
 */
package com.teltario.lite.facebook;

import android.app.Activity;
import android.os.Handler;

import com.teltario.lite.facebook.Listener.GetAlbumsListener;
import com.teltario.lite.facebook.Listener.GetPhotosListener;
import com.teltario.lite.facebook.Listener.LoginListener;
import com.teltario.lite.facebook.api.FacebookGraphApi;
import com.teltario.lite.facebook.data.Photo;
import com.teltario.lite.facebook.exception.CloudException;
import com.teltario.lite.facebook.util.LogUtils;

import java.util.List;

public class Request extends Handler{
	private static final String TAG = "Facebook";

	Activity activity;
	FacebookGraphApi fbapi;
	
	/**
	 * Adds the upload data and an action code to LoginListener, so one object can serve login and
	 * post results.
	 */
	public interface OnPostCallback extends LoginListener{
		public void onPost(String title, String msg, String dataPath,
                String appName, String description, int action, LoginListener loginListener);
	}
	
	public interface OnGetCallback extends LoginListener{
		public void onGet(String aid,int action, LoginListener listener);
	}
	
	public Request(Activity activity) {
		this.activity = activity;
		fbapi = FacebookGraphApi.getInstance(activity);
	}
	
	/**
	 * The album thread is started with an empty body and never calls the listener.
	 */
	protected void getAlbums(final String uid, final GetAlbumsListener listener) {
		LogUtils.i(TAG, "<API> getAlbums()");
		Thread albumThread = new Thread(new Runnable(){
			@Override
			public void run() {
			}
		});
		albumThread.start();
		
	}

	/**
	 * The result arrives on the worker thread, not the main thread, so UI work in onResult must be
	 * posted back. The listener gets either the list with a null error or a null list with the
	 * exception message, and a null listener is skipped.
	 */
	protected void getPhotos(final String aid, final GetPhotosListener listener) {
		LogUtils.i(TAG, "<API> getPhotos()");
		Thread photoThread = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					List<Photo> listPhoto = fbapi.getPhotosFromAid(aid);
					if(listener != null){
						listener.onResult(listPhoto, null);
					}
				} catch (CloudException e) {
					e.printStackTrace();
					if(listener != null){
						listener.onResult(null, e.getMessage());
					}
				}
			}
		});
		photoThread.start();
		
	}


}
