/*
 * Reads string settings from a Tag Manager container through one lazily created instance. Building
 * that instance starts an asynchronous container load. The load callback stores the holder in
 * ContainerHolderSingleton and then notifies the pending DataCallback, if any. getData answers at
 * once when a holder is already stored, and otherwise parks the caller's callback in that field.
 * The public getters each map a fixed container key onto getData.
 */
package com.teltario.push.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.util.concurrent.TimeUnit;

public class GoogleTagMgr {
	private static GoogleTagMgr instance;
	private Context context;
	
	/**
	 * Holds one pending request only: a second getData call made before loading ends replaces the
	 * first, and only the later caller is answered.
	 */
	private DataCallback callback;
	
	public interface Callback{
		void OnResult(String value);
		void OnFail();
	}
		
	public static GoogleTagMgr getInstance(Context context) {
		if (instance == null) {
			synchronized (GoogleTagMgr.class) {
				if (instance == null) {
					// The first caller's Context is kept and reused for every later call, whatever
					// Context those calls pass.
					instance = new GoogleTagMgr(context);
				}
			}
		}
		
		return instance;
	}

	private GoogleTagMgr(Context context) {
		this.context = context;
		setupTagManager();
	}
	
	private void setupTagManager() {
		TagManager tagManager = TagManager.getInstance(context);
		tagManager.setVerboseLoggingEnabled(false);     
        
        PendingResult<ContainerHolder> pendingResult = tagManager.loadContainerPreferNonDefault("GTM-XXXXXX", 0);			        
        // If no result arrives within 10 seconds, the callback runs with a non-success status.
        pendingResult.setResultCallback(new ResultCallback<ContainerHolder>() {
			@Override
			public void onResult(ContainerHolder cHolder) {
				// Storing the holder even on failure lets later getData calls take the
				// no-container branch instead of waiting forever.
				ContainerHolderSingleton.setContainerHolder(cHolder);

				if (!cHolder.getStatus().isSuccess()) {
					if (callback != null) {
						callback.OnDataLoadFail();
					}
				} else {
					ContainerHolderSingleton.setContainerHolder(cHolder);
					if (callback != null) {
						callback.OnDataLoadFinish();
					}
				}
			}
		}, 10, TimeUnit.SECONDS);
	}
	
	private void getData(final String dataKey, final Callback callback) {
		if (callback == null) {
			return;
		}
		
		ContainerHolder containerHolder = ContainerHolderSingleton.getContainerHolder();
		if (containerHolder == null) {
			// Container not loaded yet: answer once loading finishes
			this.callback = new DataCallback() {
				@Override
				public void OnDataLoadFinish() {
					// Runs only after loading succeeded, so the holder stored just before this
					// call is non-null.
					ContainerHolder containerHolder = ContainerHolderSingleton.getContainerHolder();
					Container container = containerHolder.getContainer();
					String data = container.getString(dataKey);
					
					callback.OnResult(data);
				}

				@Override
				public void OnDataLoadFail() {
					callback.OnFail();
				}
			};
		} else if (containerHolder.getContainer() == null) {
			// Loading already finished without a container
			callback.OnFail();
		} else {
			Container c = containerHolder.getContainer();
			String data = c.getString(dataKey);

			callback.OnResult(data);
		}
	}
	
	/**
	 * Hands back the raw string value, so the caller must parse it into a number.
	 */
	public void getUpdateIntervalDay(Callback callback) {
		getData("update_interval_day", callback);
	}
	
	public void getRebootIntervalDay(Callback callback) {
		getData("reboot_interval_day", callback);
	}
	
	public void getAllowRegisterPackageName(final Callback callback) {
		getData("enable_master_register", new Callback() {
			@Override
			public void OnResult(String value) {
				// Boolean.valueOf gives true only for "true" in any letter case; null, "1" or
				// "yes" give false, and the result is this app's own package name.
				boolean bMasterRegister = (Boolean.valueOf(value)).booleanValue();			
				if (bMasterRegister) {
					getData("allow_register_package_name", new Callback() {
						@Override
						public void OnResult(String value) {
							// A missing or empty allowed name also falls back to this app's
							// package name.
							if (TextUtils.isEmpty(value)) {
								callback.OnResult(context.getPackageName());
							} else {
								callback.OnResult(value);
							}
						}
						
						@Override
						public void OnFail() {
							callback.OnFail();
						}
					});
				} else {
					callback.OnResult(context.getPackageName());
				}
			}
			
			@Override
			public void OnFail() {
				callback.OnFail();
			}
		});	
	}
	
	/**
	 * Lets the load result callback resume a getData call that arrived before the container was
	 * ready.
	 */
	private interface DataCallback {
		void OnDataLoadFinish();
		void OnDataLoadFail();
	}
}
