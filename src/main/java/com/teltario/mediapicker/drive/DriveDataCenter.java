/*
 * Loads a Google Drive account's images, or its videos when Tool.getIsVideoshow() is true, groups
 * them into albums by parent folder and hands those albums to a listener. A static map keeps one
 * instance per account. updateData reuses the last snapshot if it is under ten minutes old and
 * otherwise starts a DataUpdateThread. That thread fills shared concurrent maps and posts numbered
 * messages, each tagged with itself, to mHandler. The handler snapshots the maps, builds
 * DriveAlbum lists in manageDriveData and relays progress, errors and completion to the listener.
 * forceUpdateData replaces a running thread with one that waits for it before clearing the maps.
 */
package com.teltario.mediapicker.drive;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.teltario.mediapicker.Tool;
import com.teltario.mediapicker.imageutil.SmartImageView;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableNotifiedException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DriveDataCenter {
	
	/**
	 * Keyed by account name. getDriveManager recreates the map if onDestroy has set it to null.
	 */
	static ConcurrentHashMap<String, DriveDataCenter> centerMap = new ConcurrentHashMap<String, DriveDataCenter>();
	
	private Context context = null;
	private Drive drive = null;
	private DriveDataCenterListenetr listener = null;
	private int gridViewVisiableIndex = 0;
	private int gridViewVisiableOffset = 0;
	private boolean isLoading = false;
    
	private String driveAccount = null;
	/**
	 * Filled by the worker thread with image lists keyed by album id. An album id is either a
	 * folder id or the account name followed by "my_drive".
	 */
	private ConcurrentHashMap<String, ArrayList<DriveImage>> driveImageMap;
	/**
	 * Maps album id to display name. The next map holds album id to folder modified date, which
	 * the sort in manageDriveData reads live.
	 */
	private ConcurrentHashMap<String, String> albumNameMap;
	private ConcurrentHashMap<String, DateTime> albumDateMap;
	/**
	 * Copies made on the handler thread. manageDriveData reads only these, so building albums
	 * never iterates a map the worker is still writing.
	 */
	private HashMap<String, String> currentAlbumNameMap;
	private HashMap<String, ArrayList<DriveImage>> currentDriveImageMap;
	private DataUpdateThread updateThread;
	
	private DriveDataCenter()
	{
		driveImageMap = new ConcurrentHashMap<String, ArrayList<DriveImage>>();
		albumNameMap = new ConcurrentHashMap<String, String>();
		albumDateMap = new ConcurrentHashMap<String, DateTime>();
	}
	
	/**
	 * Returns null for a null account. Otherwise it returns the single instance for that account,
	 * doing the lookup and the creation under the map's lock so two callers cannot create two
	 * instances.
	 */
	public static DriveDataCenter getDriveManager(String account)
	{
		if(account == null)
		{
			return null;
		}

		if(centerMap == null)
		{
			centerMap = new ConcurrentHashMap<String, DriveDataCenter>();
		}
		synchronized(centerMap)
		{			
			DriveDataCenter center = centerMap.get(account);
			if(center == null)
			{			
				center = new DriveDataCenter();
				centerMap.put(account, center);
			}
			center.setAccount(account);
			return center;
		}
	}
	
	public void setContext(Context _context)
	{
		context = _context;
	}
	
	private void setAccount(String accountName)
	{
		driveAccount = accountName;
	}
	
	/**
	 * Always calls startUpdatingImageData first. A missing timestamp is stored as now, so a first
	 * call counts as fresh and reuses a snapshot if one exists. For example, a refresh 4 minutes
	 * ago with a non-empty snapshot rebuilds the albums from it and reports finished 200 ms later.
	 * A refresh 11 minutes ago, or no snapshot at all, stores a new timestamp and starts a thread.
	 * If a load is already running, this call sends no further callback.
	 */
	public void updateData(Context _context, DriveDataCenterListenetr _listener)
	{
		context = _context;
		listener = _listener;
		if(listener != null)
		{
			listener.startUpdatingImageData(driveAccount);
		}
		
		long nowTimeStamp = System.currentTimeMillis();
		long lastUpdateTimeStamp;
		SharedPreferences prefs = context.getSharedPreferences("DriveData", 0);	
		lastUpdateTimeStamp = prefs.getLong("UpdateTimeStamp" + driveAccount, 0);
		
		if(lastUpdateTimeStamp == 0)
		{
			lastUpdateTimeStamp = nowTimeStamp;
			prefs.edit().putLong("UpdateTimeStamp" + driveAccount, nowTimeStamp).commit();
		}	
		// Reuse cached data if it was refreshed within the last ten minutes
		if( ((nowTimeStamp - lastUpdateTimeStamp) < 10*60*1000) && (currentAlbumNameMap != null) && (currentAlbumNameMap.size() > 0) )
		{		

			manageDriveData();

			// A Handler made with no arguments is bound to the calling thread's looper, so the
			// finished callback arrives on that thread after getAlbumData.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				public void run() {
					if(listener != null)
					{
						listener.albumDataUpdateFinished(driveAccount);
					}
				}
			}, 200);
		}
		else if(!isLoading)
		{
			prefs.edit().putLong("UpdateTimeStamp" + driveAccount, nowTimeStamp).commit();
			updateThread = new DataUpdateThread();
			updateThread.start();
		}
	}
	
	/**
	 * Flags the current thread to stop, interrupts it, drops the reference to it and cancels
	 * pending SmartImageView loads.
	 */
	public void forceStopTask() {
		if(updateThread != null)
		{
			updateThread.stopThread();
			updateThread.interrupt();
			updateThread = null;
		}
		SmartImageView.cancelAllTasks();
	}
	
	public boolean getIsLoading()
	{
		return isLoading;
	}
	
	/**
	 * Saves the old thread before forceStopTask clears the field. The new thread joins the old
	 * one, so the old one has exited before the new one clears the shared maps. Unlike updateData,
	 * this starts a thread whatever the value of isLoading.
	 */
	public void forceUpdateData(Context _context, DriveDataCenterListenetr _listener)
	{
		context = _context;
		listener = _listener;
		DataUpdateThread previousThread = updateThread;
		forceStopTask();
		updateThread = new DataUpdateThread();
		updateThread.previousThread = previousThread;
		updateThread.start();	
		
		if(listener != null)
		{
			listener.startUpdatingImageData(driveAccount);
		}
	}
	
	/**
	 * Built by the instance initializer, so it runs on the looper of the thread that first called
	 * getDriveManager for this account.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages from a thread that has since been replaced are dropped.
			if(msg.obj != null && updateThread != null && msg.obj != updateThread)
			{
				return;
			}
			switch (msg.what)
			{
				// Sent when no access token could be obtained.
				case -1:
				{
					if(listener != null)
					{
						listener.googleAuthError(driveAccount);
					}
					break;
				}
				case 0:
				{
					// The maps are copied so the UI works on a snapshot while the thread keeps
					// adding entries. The image lists inside are copied as well.
					currentAlbumNameMap = new HashMap<String, String>(albumNameMap);
					currentDriveImageMap = new HashMap<String, ArrayList<DriveImage>>();
					for(Map.Entry<String, ArrayList<DriveImage>> entry : driveImageMap.entrySet())
					{
						ArrayList<DriveImage> images = entry.getValue();
						// This is the same lock the worker takes when it adds to a list, so each
						// list is copied whole.
						synchronized(images)
						{
							currentDriveImageMap.put(entry.getKey(), new ArrayList<DriveImage>(images));
						}
					}
					manageDriveData();
					break;
				}
				// Sent when loading has finished. isLoading is cleared before the listener is
				// told.
				case 1:
				{
					isLoading = false;
					if(listener != null)
					{
						listener.albumDataUpdateFinished(driveAccount);
					}
					break;
				}
				// Sent when a request failed. The listener hears both the failure and a finish.
				case 100:
				{
					if(listener != null)
					{
						listener.getNewImageFail(driveAccount);
						listener.albumDataUpdateFinished(driveAccount);
					}
					break;
					
				}
			}
		}
	};
	
	/**
	 * Runs one load: it waits for any previous thread, clears the shared maps, gets a token, lists
	 * folders and then pages through files. Every path through the loop body leaves isRunning
	 * false, so the body runs once.
	 */
	private class DataUpdateThread extends Thread
	{
		private boolean isRunning = true;
		private Thread previousThread = null;
		@Override
		public void run() {
			super.run();
			if(previousThread != null)
			{
				try {
					// If interrupted while waiting, the thread exits without touching the maps or
					// sending any message.
					previousThread.join();
				} catch (InterruptedException e) {
					return;
				}
			}
			
			
			while(isRunning)
			{
				try{
					isLoading = true;
					// Clearing only after the join keeps the previous thread's writes out of this
					// load.
					driveImageMap.clear();
					albumNameMap.clear();
					albumDateMap.clear();
					
					String token = null;
					if(token == null)
					{						
						try {
							// Requests a token for the Drive scope. Any auth or network failure is
							// printed and leaves token null.
							token = GoogleAuthUtil.getTokenWithNotification(context, driveAccount, "oauth2:https://www.googleapis.com/auth/drive", null);
							Tool.saveAccessToken(context, token);
						} catch (UserRecoverableNotifiedException e) 
						{
							e.printStackTrace();
						} catch (GoogleAuthException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						if(token == null)
						{
							// A thread that has been stopped exits quietly; only a running thread
							// reports the auth error.
							if(isRunning)
							{
								Message msg = new Message();
								msg.what = -1;
								msg.obj = this;
								mHandler.sendMessage(msg);
							}
							isRunning = false;
							isLoading = false;
							return;
						}
					}
					
					String mime_prefix = "video";
					Tool.saveAccessToken(context, token);
			        GoogleCredential credential = new GoogleCredential();
			        credential.setAccessToken(token);
					HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
					GsonFactory jsonFactory = new GsonFactory();

					Drive.Builder builder = new Drive.Builder(httpTransport, jsonFactory, credential);
					builder.setApplicationName("DrivePicker");
					drive = builder.build();
					
					// Every folder is fetched page by page. Titles name the albums and modified
					// dates order them.
					Drive.Files.List folderRequest = drive.files()
							.list()
							.setMaxResults(Integer.MAX_VALUE)
							.setFields("items(id,modifiedDate,title),nextPageToken")
							.setQ("mimeType='application/vnd.google-apps.folder'");
					// Folder pages are merged into folderList by appending their items and
					// carrying the next page token until it is empty, so folderList ends up
					// holding every folder.
					FileList folderList = folderRequest.execute();
					while(folderList.getNextPageToken() != null && folderList.getNextPageToken().length() > 0)
					{
						FileList folderPage = folderRequest.setPageToken(folderList.getNextPageToken()).execute();
						if(folderPage.getItems() != null)
						{
							if(folderList.getItems() == null)
							{
								folderList.setItems(new ArrayList<File>());
							}
							folderList.getItems().addAll(folderPage.getItems());
						}
						folderList.setNextPageToken(folderPage.getNextPageToken());
					}

					  // Files come 100 per page and carry only the fields used below. The page
					  // token is advanced before the items are handled, so the do-while stops
					  // after the last page.
					  Drive.Files.List request = drive.files().list()
				                  .setFields("items(thumbnailLink,id,downloadUrl,mimeType,parents/id,videoMediaMetadata/durationMillis),nextPageToken")
				               .setMaxResults(100);	
					  int file_update_count = 0;
					  // The counter includes every file on a page, whether it matches or not. With
					  // full pages, the first partial publish happens after page 3 (300 files) and
					  // the next after 10 more pages. One is always sent after the last page.
					  int update_threshold = 300;
				      do {
				        try {
				          FileList file_list = request.execute(); 
						  
						  request.setPageToken(file_list.getNextPageToken());

				          for(File myFile : file_list.getItems()){
						  	file_update_count++;

						  	// Photo mode keeps files whose MIME type starts with "image". Video
						  	// mode keeps files whose type starts with "video" and stores them as
						  	// DriveVideo in the same lists.
						  	if(!Tool.getIsVideoshow())
						  	{
						  		if (myFile.getMimeType().startsWith("image")) {
									String thumbnailUrl = myFile.getThumbnailLink();
									String sourceUrl = myFile.getDownloadUrl();
									String imageId = myFile.getId();
									List<ParentReference> parents = myFile.getParents() != null ? myFile.getParents() : new ArrayList<ParentReference>();
									// The album defaults to the file's first parent, or to the
									// account's "my_drive" id when the file has no parent.
									String albumId = driveAccount + "my_drive";
									
									if(parents.size() > 0)
									{
										albumId = parents.get(0).getId();
									}
									// Files that lack a thumbnail or a download URL are skipped.
									if(thumbnailUrl != null && sourceUrl != null)
									{
										DriveImage myImage = new DriveImage(imageId, thumbnailUrl, sourceUrl);
										
										boolean hasFounded = false;
										// An album id that already has a name was resolved by an
										// earlier file. Otherwise every listed folder is compared
										// case-insensitively with every parent, and a match names
										// the album after the folder title and records the
										// folder's modified date. For example, if parent P is a
										// folder titled Trips, albumNameMap gets P mapped to Trips
										// and the image is filed under P.
										if(!albumNameMap.containsKey(albumId)) 
										{	
											if(folderList != null)
											{
												for(File folderFile : folderList.getItems()) 
												{
													for(ParentReference parent : parents)
													{
														String parentId = parent.getId();
														if(folderFile.getId().equalsIgnoreCase(parentId)) 
														{
															hasFounded = true;
															albumId = parentId;
															String title = folderFile.getTitle();
															albumNameMap.put(parentId, title);
													    	albumDateMap.put(parentId, folderFile.getModifiedDate());
															break;
														}
													}
												}
											}
											
										}
										else
										{
											hasFounded = true;
										}
										// When no parent matches a listed folder, the image goes
										// to the per-account album named "My Drive".
										if(!hasFounded)
										{
											albumId = driveAccount + "my_drive";
											if(!albumNameMap.contains(albumId))
											{
												albumNameMap.put(albumId, "My Drive");
											}
										}
										
										// Takes the existing list for the album or makes a new
										// one. The add happens under the list's lock, which the
										// handler also takes while copying.
										ArrayList<DriveImage> imageArray;
										if((imageArray = driveImageMap.get(albumId)) == null)
										{
											imageArray = new ArrayList<DriveImage>();
										}
										synchronized(imageArray)
										{
											imageArray.add(myImage);
										}
										driveImageMap.put(albumId, imageArray);
									}

								}	
						  	}
						  	else
						  	{
						  		if( myFile.getMimeType().startsWith(mime_prefix) )
								{
						  			String mimeType = myFile.getMimeType();
									String thumbnailUrl = myFile.getThumbnailLink();
									String sourceUrl = myFile.getDownloadUrl();
									String imageId = myFile.getId();
									long duration = 0;
									// Duration stays 0 when Drive returns no video metadata.
									if(myFile.getVideoMediaMetadata() != null && myFile.getVideoMediaMetadata().getDurationMillis() != null)
									{
										duration = myFile.getVideoMediaMetadata().getDurationMillis();
									}

									List<ParentReference> parents = myFile.getParents() != null ? myFile.getParents() : new ArrayList<ParentReference>();
									String albumId = driveAccount + "my_drive";
									
									if(parents.size() > 0)
									{
										albumId = parents.get(0).getId();
									}
									if(thumbnailUrl != null && sourceUrl != null)
									{
										DriveVideo myImage = new DriveVideo(imageId, thumbnailUrl, sourceUrl, duration, mimeType);
										
										// Album resolution and list handling below match the photo
										// branch.
										boolean hasFounded = false;
										if(!albumNameMap.containsKey(albumId)) 
										{	
											if(folderList != null)
											{
												for(File folderFile : folderList.getItems()) 
												{
													for(ParentReference parent : parents)
													{
														String parentId = parent.getId();
														if(folderFile.getId().equalsIgnoreCase(parentId)) 
														{
															hasFounded = true;
															albumId = parentId;
															String title = folderFile.getTitle();
															albumNameMap.put(parentId, title);
													    	albumDateMap.put(parentId, folderFile.getModifiedDate());
															break;
														}
													}
												}
											}
											
										}
										else
										{
											hasFounded = true;
										}
										if(!hasFounded)
										{
											albumId = driveAccount + "my_drive";
											if(!albumNameMap.contains(albumId))
											{
												albumNameMap.put(albumId, "My Drive");
											}
										}
										
										ArrayList<DriveImage> imageArray;
										if((imageArray = driveImageMap.get(albumId)) == null)
										{
											imageArray = new ArrayList<DriveImage>();
										}
										synchronized(imageArray)
										{
											imageArray.add(myImage);
										}
										driveImageMap.put(albumId, imageArray);
									}

								}	
						  	}
				          }
				          // A stop request is noticed only between pages. The thread then sends a
				          // finish message and exits.
				          if(!isRunning)
				          {
				        	  Message msg = new Message();
							  msg.what = 1;
							  msg.obj = this;
							  mHandler.sendMessage(msg);
							  isRunning = false;
				          	  return;
				          }
				          else if( file_update_count >= update_threshold || (request.getPageToken() == null || request.getPageToken().length() <= 0))
				          {
				          	// Publish partial results, then less often after the first batch
				          	update_threshold = 1000;
				          	// Resetting the count makes the next publish wait for the larger
				          	// threshold.
				          	file_update_count = 0;
				          	Message msg = new Message();
							msg.what = 0;
							msg.obj = this;
							mHandler.sendMessage(msg);
				          }
				          
				        } catch (Exception e){
				          // Any request or parsing failure ends the load with message 100. The
				          // maps keep whatever was gathered, but that message takes no snapshot of
				          // them.
				          request.setPageToken(null);
				          e.printStackTrace();
				          Tool.log("Get InterruptedException");
				          Tool.log("Stop update Drive");
				          isRunning = false;
				          isLoading = false;
				          Message msg = new Message();
						  msg.what = 100;
						  msg.obj = this;
						  mHandler.sendMessage(msg);
						  return;
				        }
				      } while (request.getPageToken() != null &&
				          request.getPageToken().length() > 0);
				      // A normal finish sends message 1 only if no stop was requested in the
				      // meantime.
				      if(isRunning)
				      {
				    	  Message msg = new Message();
						  msg.what = 1;
						  msg.obj = this;
						  mHandler.sendMessage(msg);
						  isRunning = false;
				      }
					
					isLoading = false;
				}
				catch(Exception e)
				{
					// Failures outside the file paging, such as in the folder listing, also report
					// message 100.
					isRunning = false;
					isLoading = false;
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 100;
					msg.obj = this;
					mHandler.sendMessage(msg);
				}
			}
		}
		
		/**
		 * Only sets flags, and the loop checks isRunning between pages, so a page already in
		 * flight still completes.
		 */
		public void stopThread() {
			isLoading = false;
			isRunning = false;
		}
	}
	
	/**
	 * Builds one DriveAlbum for each named album that has at least one image, using its first
	 * image's thumbnail as the cover, and passes the list to the listener. With no names, it only
	 * clears isLoading. It needs currentAlbumNameMap and currentDriveImageMap, which message 0
	 * sets together.
	 */
	private void manageDriveData()
	{
		ArrayList<DriveAlbum> albumArrayList = new ArrayList<DriveAlbum>();
		if(currentAlbumNameMap.size() > 0)
		{
			for(String key : currentAlbumNameMap.keySet())
			{
				ArrayList<DriveImage> imagesArrayList = currentDriveImageMap.get(key);
				
				if(imagesArrayList != null && imagesArrayList.size() > 0)
				{
					DriveAlbum myAlbum = new DriveAlbum(key, imagesArrayList.get(0).getThumbnailUrl(), currentAlbumNameMap.get(key), imagesArrayList);
					albumArrayList.add(myAlbum);
				}
			}
			
			if(listener != null)
			{
				if(driveAccount == null)
				{
					driveAccount = "";
				}
				listener.getAlbumData(albumArrayList, driveAccount);
			}
		}
		else
		{
			isLoading = false;
		}
		try
		{
			// Newest folders first, albums without a date last
			Collections.sort(albumArrayList, new Comparator<DriveAlbum>() {

			    public int compare(DriveAlbum object1, DriveAlbum object2) {
			    	// Dates are read from the live albumDateMap. For example, albums dated 9 and 5
			    	// put the 9 album first, and equal values compare as 0.
			    	DateTime timestamp1 = albumDateMap.get(object1.getId());
			    	DateTime timestamp2 = albumDateMap.get(object2.getId());
			    	if(timestamp1 == null && timestamp2 == null)
			    	{
			    		return 0;
			    	}
			    	else if(timestamp1 == null && timestamp2 != null)
			    	{
			    		return 1;
			    	}
			    	else if(timestamp1 != null && timestamp2 == null)
			    	{
			    		return -1;
			    	}
			        
			    	if (timestamp1.getValue() > timestamp2.getValue()) {
			            return -1;
			        } else {
			            if (timestamp1.getValue() != timestamp2.getValue()) {
			                return 1;
			            } else {
			                return 0;
			            }
			        }
			    }
			});
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Every callback except startUpdatingImageData arrives through mHandler or a posted Runnable.
	 * startUpdatingImageData is called directly by updateData and forceUpdateData.
	 */
	public interface DriveDataCenterListenetr
	{
		void googleAuthError(String account);
		void getAlbumData(ArrayList<DriveAlbum> albumData, String account);
		void startUpdatingImageData(String account);
		void albumDataUpdateFinished(String account);
		void getNewImageFail(String account);
	}
	
	/**
	 * Drops every instance. A later getDriveManager builds a fresh map and instance, so cached
	 * snapshots are lost.
	 */
	public static void onDestroy()
	{
		if(centerMap != null)
		{
			centerMap.clear();
			centerMap = null;
		}		
	}
}
