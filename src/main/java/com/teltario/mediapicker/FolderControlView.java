/*
 * Builds and manages the vertical list of album folders in a media picker. It handles local
 * MediaStore images or videos, and Facebook or Drive albums that are handed in. For local media,
 * queryImages opens a MediaStore cursor, and a background task groups its rows by bucket id into
 * shared maps guarded by dataLock and puts the folders in order; onPostExecute then rebuilds the
 * FolderView rows. A content observer waits for change notifications to stop, then runs the query
 * again. After each rebuild, a one-shot layout listener selects the last-used folder stored in the
 * "FolderControl" preferences, scrolls to it, restores checkboxes and sets isUIReady. Row clicks
 * arrive through FolderViewListener and are passed to the FolderControlViewListener host.
 */
package com.teltario.mediapicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.teltario.mediapicker.drive.DriveAlbum;
import com.teltario.mediapicker.facebook.FBAlbum;
import com.teltario.mediapicker.facebook.FBDataCenter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("NewApi")
public class FolderControlView extends LinearLayout implements FolderView.FolderViewListener{
	/**
	 * Bucket id to the file paths in that bucket, in cursor order, which is newest first because
	 * of the DATE_ADDED DESC sort.
	 */
	private HashMap<String,ArrayList<String>> localImageMap = new HashMap<String,ArrayList<String>>();
	/**
	 * Bucket id to folder display name, taken as the last segment of the file's parent folder
	 * path.
	 */
	private HashMap<String, String> folderMap = new HashMap<String, String>();
	/**
	 * Bucket ids in display order, each id at most once. doInBackground replaces this field with a
	 * reordered list, so references taken before a load no longer match the field after it.
	 */
	private ArrayList<String> folderArray = new ArrayList<String>();
	/**
	 * Album ids saved by storeCheckstate; restoreCheckState applies them to the rows and then
	 * empties the list.
	 */
	private ArrayList<String> checkList = new ArrayList<String>();
	/**
	 * Guards the three data fields above between the background scan and clearAllFolder or
	 * clearLocalImageData on the UI thread.
	 */
	private final Object dataLock = new Object();
	/**
	 * Number of media-change notifications still waiting out their one-second delay; the reload
	 * runs only when this drops back to zero.
	 */
	private int query_count = 0;
	
	private String[] category = {"My Photo","Facebook"};
	private LinearLayout folderPool;
	private LoadingLocalImageTask loadingLocalImageTask;
	private FolderControlViewListener listener;
	private ScrollView folderScrollView;
	private FolderView selectedFoler;
	private View indexView;
	private Cursor cursor;
	/**
	 * Init until a type is chosen; None means local media. queryImages does a full reload only
	 * when this is None.
	 */
	private FolderView.CloudType currentType = FolderView.CloudType.Init;
	private Context context;
	/**
	 * saveLocalImageData stores references to the current data collections here under fixed keys.
	 */
	private ConcurrentHashMap<String, Object> imageDataCache;
	private MediaContentObserver mediaContentObserver;
	private String cameraPath;
	/**
	 * True while local data is stale. It is set at init and by the change observer, and cleared
	 * only after onPostExecute draws the list. notifyWakeUp and switchToCloudType read it to
	 * decide whether to query again.
	 */
	private boolean photoChanges = false;
	/**
	 * False while rows are being rebuilt, true again once the post-layout callback has run.
	 */
	private boolean isUIReady = true;
	/**
	 * While true, finished loads are not drawn, so photoChanges stays true and notifyWakeUp
	 * reloads.
	 */
	private boolean sleep = false;
	private int videoLengthLimitation = 3000;
	
	/**
	 * Stops any running load and closes the cursor. Data and rows are kept, and the view holds no
	 * cursor until queryImages runs again.
	 */
	public void onDestroy() {
		if(loadingLocalImageTask != null) {
			loadingLocalImageTask.cancel(true);
			loadingLocalImageTask = null;
		}
		if(cursor != null) {
			cursor.close();
			cursor = null;
		}
	}
	
	/**
	 * Clears pending change notifications and forces local mode, so queryImages does a full reload
	 * instead of only notifying the host.
	 */
	public void refresh() {
		query_count = 0;
		currentType = FolderView.CloudType.None;
		queryImages();
	}

	/**
	 * Does nothing when a host is set and canRefresh returns false. In a cloud mode it only tells
	 * the host that local data changed. Otherwise it cancels the previous load, empties data and
	 * rows, reopens the cursor and starts a new scan on the shared thread pool rather than the
	 * default serial executor.
	 */
	private void queryImages() {
		if(listener == null || listener.canRefresh()) {
			if(currentType != FolderView.CloudType.None && listener != null) {
				listener.imageDataChangedNotNeedRefresh();
			} else {
				try {
					if(loadingLocalImageTask != null) {
						loadingLocalImageTask.cancel(true);
					}
					// Must come before the new task starts, because the scan appends to whatever
					// the maps already hold.
					clearAllFolder();
					if(cursor != null) {
						cursor.close();
						cursor.unregisterContentObserver(mediaContentObserver);
					}
					cursor = null;
					
					// Video mode queries the video table and adds a duration column. The
					// image-named constants are MediaStore column names that the video table
					// shares.
					if(Tool.getIsVideoshow()) {
						String[] projection = {MediaStore.Images.Media.DATA,MediaStore.Images.Media.SIZE,MediaStore.Images.Media.BUCKET_ID,MediaStore.Video.Media.DURATION};
						
						cursor = context.getContentResolver().query(
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null,
								null, MediaStore.Video.Media.DATE_ADDED + " DESC");
					}
					else {
						String[] projection = {MediaStore.Images.Media.DATA,MediaStore.Images.Media.SIZE,MediaStore.Images.Media.BUCKET_ID};
						
						cursor = context.getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
								null, MediaStore.Images.Media.DATE_ADDED + " DESC");
					}
					// The observer fires when the queried media table changes, which drives the
					// delayed reload in MediaContentObserver.
					if(cursor != null)
						cursor.registerContentObserver(new MediaContentObserver());
					loadingLocalImageTask = null;
					// executeOnExecutor returns the task typed as AsyncTask, so the result is cast
					// back to keep the handle used for cancel.
					loadingLocalImageTask = (LoadingLocalImageTask) new LoadingLocalImageTask().executeOnExecutor(LoadingLocalImageTask.THREAD_POOL_EXECUTOR);
				} catch (Exception e) {
	                e.printStackTrace();
	            }
			}
		}
	}
	
	/**
	 * Waits for bursts of change notifications to end. Each notification raises query_count and
	 * schedules a decrement one second later, and only the decrement that reaches zero reloads.
	 * Example: changes at 0, 0.3 and 0.6 s raise the count to 3; the runnables at 1.0 and 1.3 s
	 * drop it to 2 and 1, and the one at 1.6 s reaches 0 and queries.
	 */
	private class MediaContentObserver extends ContentObserver { 
		public MediaContentObserver() {
			// The Handler binds to the creating thread's looper, so onChange is delivered on that
			// thread.
			super(new Handler()); 
		} 
		
		@Override
		public void onChange(boolean selfChange) {
			if(query_count == 0)
				query_count = 1;
			else
				query_count++;
			
			Handler h = new Handler();
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					// The query_count > 0 test stops a runnable that was pending before refresh()
					// reset the count from pushing it below zero.
					if(query_count > 0 && --query_count == 0) {
						// Marked stale before querying so that, if the result is dropped because
						// of sleep or a cloud type, a later wake-up or switch still reloads.
						photoChanges = true;
						queryImages();
					}
				}
			
			}, 1 * 1000);
		}
	}
	
	public FolderControlView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public FolderControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public FolderControlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	/**
	 * Shared by all constructors. It inflates the layout, starts with empty data and looks up the
	 * pool, scroll view and index marker. Local loading starts here only when Tool.isCNSku returns
	 * true; otherwise it waits for switchToCloudType(None).
	 */
	private void init() {
		inflate(getContext(), R.layout.view_folder_control, this);
		clearLocalImageData();
		imageDataCache = new ConcurrentHashMap<String, Object>();
		folderPool = (LinearLayout) findViewById(R.id.folder_pool);
		folderScrollView = (ScrollView) findViewById(R.id.folder_scrollview);
		indexView = (View) findViewById(R.id.folder_index);
		folderScrollView.setVerticalScrollBarEnabled(false);
		folderScrollView.setHorizontalScrollBarEnabled(false);
		// Compared case-insensitively against each file's parent folder to find the camera bucket,
		// e.g. ".../DCIM/Camera".
		cameraPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Camera";
		photoChanges = true;
		// Keeps the index marker drawn above the folder rows.
		if(indexView != null)
			indexView.getParent().bringChildToFront(indexView);
		if(Tool.isCNSku(getContext())) {
			currentType = FolderView.CloudType.None;
			queryImages();
		}
	}
	
	/**
	 * Leaving Facebook stops its task first. The rest runs when the type changes, and also when
	 * Drive is chosen again. Local mode reloads if data is stale or empty, and otherwise redraws
	 * from the data already held. Cloud modes only empty the rows and wait for setFBAlbums or
	 * setDriveAlbums.
	 */
	public void switchToCloudType(FolderView.CloudType type) {
		if(currentType != type && currentType == FolderView.CloudType.Facebook) {
			FBDataCenter.defaultChenter().stopFBTask();
		}
		if(currentType != type || currentType == FolderView.CloudType.Drive) {
			FolderView.CloudType oldType = currentType;
			currentType = type;
			if(folderScrollView != null)
				folderScrollView.scrollTo(0, 0);
			
			if (type == FolderView.CloudType.None) {
				
				if (photoChanges || folderArray == null || folderArray.size() == 0) {
					queryImages();
				}
				else {
					// Redraws from the maps kept from the last load, without touching the cursor.
					updateFolderControlUI(folderArray);
				}
			} else if(folderPool != null && folderPool.getChildCount() > 0) {
				if(folderScrollView != null)
					folderScrollView.scrollTo(0, 0);
				
				// Cloud rows are filled in later by setFBAlbums or setDriveAlbums.
				folderPool.removeViews(0, folderPool.getChildCount());
			}
				
			if(listener != null) {
				// oldType holds the type shown before this switch.
				listener.changeFolderType(oldType, type);
			}
		}
	}
	
	public void setFolderControlViewListener(FolderControlViewListener l) {
		this.listener = l;
	}
	
	/**
	 * Host callbacks. canRefresh gates reloads, getCheckedAlbumList supplies check state after
	 * each rebuild, and localFolderUIReady follows the local post-layout pass.
	 */
	public interface FolderControlViewListener {
		public void localFolderDidClicked(ArrayList<String> images, String title);
		public void cloudFolderDidClicked(FolderView folder);
		public void imageDataChanged();
		public void imageDataChangedNotNeedRefresh();
		public void changeFolderType(FolderView.CloudType oldType, FolderView.CloudType newType);
		public boolean canSelectAll();
		public void unSelectAll();
		public void localFolderDidLongClicked(String name);
		public void notifyClearUI();
		public ArrayList<String> getCheckedAlbumList();
		public boolean canRefresh();
		public void localFolderUIReady();
	}
	
	private class LoadingLocalImageTask extends AsyncTask<Void, Void, List<String>> {

		@Override
		protected List<String> doInBackground(Void... params) {
			// Holds dataLock for the whole scan and reorder, so clearAllFolder cannot empty the
			// maps in the middle of it.
			synchronized (dataLock) {
			String cameraId = null;
			String cellageId = null;
			
			// moveToFirst is false on an empty cursor, which skips straight to the empty-result
			// return below.
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
				if(isCancelled()) {
					return null;
				}
				// Column indexes are looked up once, before the row loop.
				int columnIndexData = 0, durationCoulmn = 0;
				int bucketIdIndex = 0, sizeColumn;
				if(Tool.getIsVideoshow()) {
					columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
					sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
					durationCoulmn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
				} else {
					columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
					sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
				}
				try {
					do {
						if(isCancelled()) {
							return null;
						}
						
						// onDestroy or destoryHint can close the cursor on the UI thread during a
						// scan; the scan then stops and returns null.
						if(cursor == null || cursor.isClosed())
							return null;
						
						// A missing data or bucket column makes every row skip.
						if(columnIndexData == -1 || bucketIdIndex == -1)
							continue;
						
						String data = cursor.getString(columnIndexData);
						String folderID = cursor.getString(bucketIdIndex);
						long size = cursor.getLong(sizeColumn);
						cursor.getInt(durationCoulmn);
						
						// Only images are filtered by size; videos are kept whatever their size.
						if(!Tool.getIsVideoshow() && isSizeTooBig(size)) {
							continue;
						}
						
						if(data == null || folderID == null)
							continue;
						
						// For example, "/storage/emulated/0/DCIM/Camera/IMG_1.jpg" gives
						// foldderPath "/storage/emulated/0/DCIM/Camera" and folderName "Camera".
						String foldderPath = removeFileName(data);
						String folderName = fildeName(foldderPath);
						
						// The first bucket whose folder matches cameraPath becomes cameraId and is
						// moved near the top later.
						if(cameraId == null && cameraPath != null && cameraPath.equalsIgnoreCase(foldderPath)) {
							cameraId = folderID;
						}

						ArrayList<String> files = localImageMap.get(folderID);
						if(files == null)
							files = new ArrayList<String>();
						// contains is a linear scan of the bucket's list for each row.
						if(!files.contains(data)) {	//避免下一次重複我到同一張照片
							files.add(data);
							localImageMap.put(folderID, files);
							folderMap.put(folderID, folderName);
						
							// Buckets join folderArray in the order their first, and so newest,
							// file appears. A folder path containing "Pictures/PhotoCollage" marks
							// the collage bucket.
							if(!folderArray.contains(folderID)) {
								if(foldderPath.contains("Pictures/PhotoCollage")) {
									cellageId = folderID;
								}
								folderArray.add(folderID);
							}
							
						}
					} while (cursor.moveToNext());
				} catch (Exception e) {
		                e.printStackTrace();
				}
			}
			
			// An empty result returns the field itself.
			if(folderArray.size() == 0)
				return folderArray;
			
			// Collage and camera folders go first, then folders named camera or dcim, the rest sorted by name
			try {
				// swapIndex counts the slots already pinned at the front. Example: [cam, a, b, c,
				// col] with both ids found. Swapping col to 0 gives [col, a, b, c, cam], then cam
				// to 1 gives [col, cam, b, c, a], and swapIndex is 2.
				int swapIndex = 0;
				if(cellageId != null) {
					Collections.swap(folderArray,folderArray.indexOf(cellageId),swapIndex);
					swapIndex++;
				}
				if(cameraId != null) {
					Collections.swap(folderArray,folderArray.indexOf(cameraId),swapIndex);
					swapIndex++;
				}
				// Every later bucket named "camera", ignoring case, is pinned next. The element
				// swapped out to position i has already been checked, so the scan can carry on
				// from i.
				for(int i=swapIndex; i<folderArray.size(); i++) {
					String folder = folderArray.get(i);
					String folderString = folderMap.get(folder);
					if(folder != null && folderString != null && folderString.equalsIgnoreCase("camera")){	
						Collections.swap(folderArray,folderArray.indexOf(folder),swapIndex);
						swapIndex++;
					}
				}
				// Folders named "dcim", ignoring case, are then pinned after those.
				for(int i=swapIndex; i<folderArray.size(); i++) {
					String folder = folderArray.get(i);
					String folderString = folderMap.get(folder);
					if(folderString.equalsIgnoreCase("dcim")){	
						Collections.swap(folderArray,folderArray.indexOf(folder),swapIndex);
						swapIndex++;
					}
				}
				
				// The first swapIndex entries keep their pinned order. The rest are sorted by
				// folder name, ignoring case, with names missing from folderMap first.
				ArrayList<String> top = new ArrayList<String>();
				ArrayList<String> bottom = new ArrayList<String>();
				for(int i=0; i<folderArray.size(); i++) {
					if(i < swapIndex)
						top.add(folderArray.get(i));
					else
						bottom.add(folderArray.get(i));
				}
				Collections.sort(bottom, new Comparator<String>() {

					@Override
					public int compare(String lhs, String rhs) {
						
						String leftPath = folderMap.get(lhs);
						String rightPath = folderMap.get(rhs);
						if(leftPath == null && rightPath == null) {
							return 0;
						}
						if(leftPath == null && rightPath != null) {
							return -1;
						}
						if(leftPath != null && rightPath == null) {
							return 1;
						}
						
						return leftPath.compareToIgnoreCase(rightPath);
					}
				
				});
				top.addAll(bottom);
				// Replaces the field with the new list, which the layout callback in
				// updateFolderControlUI later reads.
				folderArray = top;
			} catch (Exception e) {
                e.printStackTrace();
			}
			
			return folderArray;
			}
		}
		
		@Override
		protected void onPostExecute(List<String> result) {
			// Drawn only if still in local mode and not asleep; otherwise photoChanges stays true
			// so a later switch or wake-up reloads.
			if(currentType == FolderView.CloudType.None && !sleep) {
				updateFolderControlUI(result);
				photoChanges = false;
			}
		}
	}
	
	/**
	 * Runs on the UI thread inside queryImages. Taking dataLock waits for a scan that still holds
	 * it, which ends soon after cancel because the loop checks isCancelled on every row.
	 */
	private void clearAllFolder() {
		synchronized (dataLock) {
		localImageMap.clear();
		folderMap.clear();
		if (folderPool != null && folderPool.getChildCount() > 0)
			folderPool.removeViews(0, folderPool.getChildCount());
		// removeAll with the list itself empties it in place.
		folderArray.removeAll(folderArray);
		}
	}
	
	/**
	 * Counts sizes in decimal megabytes, bytes / 1,000,000 truncated. For example, 50,999,999
	 * bytes gives 50 and is kept, while 51,000,000 gives 51 and is skipped. Anything under 1000
	 * bytes returns false straight away.
	 */
	private boolean isSizeTooBig(long bytes) {
		int memoryLimitSize = 1000;
		if(bytes < memoryLimitSize)
			return false;
		
		int mega = (int) (bytes / Math.pow(memoryLimitSize, 2));
		
		if(mega > 50)
			return true;
		
		return false;
	}
	
	/**
	 * Rebuilds the rows in the given order: one FolderView per bucket that has files, with the
	 * first (newest) file as cover and the file count. An empty list gives the host an empty
	 * selection. Selection, scrolling and check state wait for the layout callback.
	 */
	private void updateFolderControlUI(List<String> folderArray) {
		Long.valueOf(System.currentTimeMillis());
		if(folderArray == null) {
			listener.localFolderDidClicked(new ArrayList<String>(), "");
		} else {
			// Stays false until the layout callback below has finished.
			isUIReady = false;
			if(listener != null && folderArray.size() == 0) {
				listener.localFolderDidClicked(new ArrayList<String>(), "");
			}
	
			if (folderPool != null && folderPool.getChildCount() > 0)
				folderPool.removeViews(0, folderPool.getChildCount());
	
			for (String key : folderArray) {
				if (key == null)
					continue;
				ArrayList<String> files = localImageMap.get(key);
				// Buckets with no files get no row.
				if (files == null || files.size() == 0)
					continue;
				String path = files.get(0);
				FolderView folder = new FolderView(getContext());
				folder.setFolderViewListener(this);
				folder.setName(folderMap.get(key));
				folder.setAlbumId(key);
				folder.setImage(path);
				folder.setCount(files.size());
				
				folderPool.addView(folder);
			}
			// Runs once, after the new rows are laid out and their heights are known.
			folderPool.getViewTreeObserver()
					.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							int index = 0;
							// The remembered local bucket id, or "" after notifyAddPhoto. An id
							// that is not found falls back to index 0.
							String lastID = context.getSharedPreferences("FolderControl", Activity.MODE_PRIVATE).getString("lastLocalID", "");
							View firstFolder;
							if (!lastID.equalsIgnoreCase("")) {
								index = FolderControlView.this.folderArray.indexOf(lastID);
								if (index == -1) {
									index = 0;
								}
								firstFolder = folderPool.getChildAt(index);
							} else {
								firstFolder = folderPool.getChildAt(0);
							}
							if (firstFolder instanceof FolderView)
								((FolderView) firstFolder).setSelected(true, true);
							
							indexView.getParent().bringChildToFront(indexView);					
							if (FolderControlView.this.listener != null) {
								FolderControlView.this.listener.imageDataChanged();
							}
							
							// Removed after the first run, because global layout also fires on
							// every later layout pass.
							folderPool.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							
							if(listener != null) {
								ArrayList<String> albumIDs = listener.getCheckedAlbumList();
								if(albumIDs != null && albumIDs.size() > 0) {
									// Re-checks the rows whose albums the host reports as checked.
									refreshFolderCheckboxWithAlbumIDs(albumIDs);
								}
							}
							
							if(folderScrollView != null && firstFolder != null)
								folderScrollView.scrollTo(0, firstFolder.getHeight() * index - firstFolder.getHeight() / 2);
							isUIReady = true;
							if(listener != null)
								FolderControlView.this.listener.localFolderUIReady();
						}
					});
			Long.valueOf(System.currentTimeMillis());
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void folderViewDidClicked(FolderView folder) {
		if (indexView != null) {
			int from = 0;
			// For example, a row with top 240 and height 90 gives a target of 270.
			int to = folder.getTop() + folder.getHeight() / 3;
			if (selectedFoler != null)
				from = selectedFoler.getTop() + selectedFoler.getHeight() / 3;
			else {
				selectedFoler = folder;
				selectedFoler.getViewTreeObserver().addOnGlobalLayoutListener(
						new OnGlobalLayoutListener() {

							@Override
							public void onGlobalLayout() {
								TranslateAnimation ani = new TranslateAnimation(0, 0,
										0, selectedFoler.getTop()
												+ selectedFoler.getHeight() / 3);
								ani.setDuration(500);
								// fillAfter keeps the marker drawn at the end position, since the
								// animation itself does not move the view.
								ani.setFillAfter(true);
								indexView.startAnimation(ani);
								
								selectedFoler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
						});
			}
			TranslateAnimation ani = new TranslateAnimation(0, 0, from, to);
			ani.setDuration(500);
			ani.setFillAfter(true);
			indexView.startAnimation(ani);
		}
		selectedFoler = folder;
		if(listener != null) {
			if (folder.getCloudType() == FolderView.CloudType.None) {
				String folderBucketID = folder.getAlbumId();
				String title = folderMap.get(folderBucketID);
				ArrayList<String> images = localImageMap.get(folderBucketID);
				if (images == null) {
					images = new ArrayList<String>();
				}
				listener.localFolderDidClicked(images,title);
			} else {
				listener.cloudFolderDidClicked(folder);
			}
		}
		for (int i = 0; i < folderPool.getChildCount(); i++) {
			View view = folderPool.getChildAt(i);
			if (view instanceof FolderView) {
				FolderView folderView = (FolderView) view;
				// The other rows are matched by album id, ignoring case, and deselected without
				// notifying.
				if (!folderView.getAlbumId().equalsIgnoreCase(folder.getAlbumId())) {
					folderView.setSelected(false, false);
				}
			}
		}
		
		SharedPreferences shared = context.getSharedPreferences("FolderControl", Activity.MODE_PRIVATE);
		
		if(folder.getCloudType() == FolderView.CloudType.None) {
			// commit() writes synchronously on the calling thread.
			shared.edit().putString("lastLocalID", folder.getAlbumId()).commit();
		} else if(folder.getCloudType() == FolderView.CloudType.Facebook) {
			shared.edit().putString("lastFacebookID", folder.getAlbumId()).commit();
		} else if(folder.getCloudType() == FolderView.CloudType.Drive) {
			// Drive keys carry the account, so each account remembers its own last album.
			String key = "lastDriveID_" + Tool.restoreUserAccount(getContext());
			shared.edit().putString(key, folder.getAlbumId()).commit();
		}
	}

	@Override
	public void folderViewDidLongClicked(FolderView folderView) {
		if(listener != null) {
			// Passes the row's name, not its album id.
			listener.localFolderDidLongClicked(folderView.getName());
		}
	}

	@Override
	public boolean canSelectAll() {
		if(listener != null) {
			return listener.canSelectAll();
		}
		return false;
	}
	
	@Override
	public void unSelectAll() {
		if(listener != null) {
			listener.unSelectAll();
		}
	}
	
	/**
	 * Unchecks every row in the pool, whatever its type.
	 */
	public void clearCheckbox() {
		for (int i = 0; i < folderPool.getChildCount(); i++) {
			View view = folderPool.getChildAt(i);
			if (view instanceof FolderView) {
				FolderView folderView = (FolderView) view;
				folderView.uncheck();
			}
		}
	}
	
	/**
	 * selectedFoler is assigned only in folderViewDidClicked, so this needs a click on a row
	 * first.
	 */
	public void forceCheck() {
		selectedFoler.check();
	}
	
	public FolderView getSelectedFolder() {
		return selectedFoler;
	}
	
	/**
	 * Rows whose id is in the list are checked and all others unchecked, so the list defines the
	 * full check state.
	 */
	public void refreshFolderCheckboxWithAlbumIDs(ArrayList<String> albumIds) {
		for(int i=0; i<folderPool.getChildCount(); i++) {
			View childView = folderPool.getChildAt(i);
			if(childView instanceof FolderView) {
				FolderView folderView = (FolderView) childView;
				String albumId = folderView.getAlbumId();
				if(albumIds.contains(albumId)) {
					folderView.check();
				} else {
					folderView.uncheck();
				}
			}
		}
	}
	
	/**
	 * Same flow as the local rebuild for Facebook albums. The last-used album is matched by id,
	 * ignoring case. A null or empty list leaves the current rows and isUIReady as they are.
	 */
	public void setFBAlbums(ArrayList<FBAlbum> albums) {
		if(albums == null || albums.size() == 0)
			return;
		isUIReady = false;
		if (folderPool != null && folderPool.getChildCount() > 0) {
			if(folderScrollView != null)
				folderScrollView.scrollTo(0, 0);
			folderPool.removeViews(0, folderPool.getChildCount());
		}
		int targetIndex = 0;
		try {
			for(FBAlbum album: albums) {
				FolderView folder = new FolderView(getContext());
				folder.setCloudType(FolderView.CloudType.Facebook);
				folder.setFolderViewListener(this);
				folder.setName(album.getName());
				folder.setImage(album.getCoverPhotoUrl());
				folder.setFBAlbum(album);
				folder.setCount(album.getCount());
				folderPool.addView(folder);
			}
			SharedPreferences shared = context.getSharedPreferences("FolderControl", Activity.MODE_PRIVATE);
			String lastID = shared.getString("lastFacebookID", "");
			for(int i=0; i<albums.size(); i++) {
				FBAlbum album = albums.get(i);
				if(album.getId().equalsIgnoreCase(lastID)) {
					targetIndex = i;
					break;
				}
			}
		} catch (Exception e) {
			// Any failure while building rows falls back to selecting the first one.
			targetIndex = 0;
            e.printStackTrace();
		}
		// Copied into a final local so the anonymous listener can use it.
		final int index = targetIndex;
		folderPool.getViewTreeObserver()
		.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				View firstFolder = folderPool.getChildAt(index);
				if(firstFolder instanceof FolderView) {
					FolderView folderView = (FolderView) firstFolder;
					folderView.setSelected(true, true);
					
					if(folderScrollView != null && folderView != null)
						folderScrollView.scrollTo(0, folderView.getHeight() * index - folderView.getHeight() / 2);
				}
				indexView.getParent().bringChildToFront(indexView);
				
				folderPool.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				
				if(listener != null) {
					ArrayList<String> albumIDs = listener.getCheckedAlbumList();
					if(albumIDs != null && albumIDs.size() > 0) {
						refreshFolderCheckboxWithAlbumIDs(albumIDs);
					}
				}
				// Runs after the host's checks. It only adds the checks saved by storeCheckstate
				// and then empties that list.
				restoreCheckState();
				isUIReady = true;
			}
		});
	}
	
	/**
	 * Same as setFBAlbums, but for Drive albums, with the remembered id stored under a key for
	 * each account.
	 */
	public void setDriveAlbums(ArrayList<DriveAlbum> albums) {
		if(albums == null || albums.size() == 0)
			return;
		isUIReady = false;
		if (folderPool != null && folderPool.getChildCount() > 0) {
			if(folderScrollView != null)
				folderScrollView.scrollTo(0, 0);
			folderPool.removeViews(0, folderPool.getChildCount());
		}
		int targetIndex = 0;
		try {
			for(DriveAlbum album: albums) {
				FolderView folder = new FolderView(getContext());
				folder.setCloudType(FolderView.CloudType.Drive);
				folder.setFolderViewListener(this);
				folder.setName(album.getName());
				folder.setImage(album.getCoverPhotoUrl());
				folder.setDriveAlbum(album);
				folder.setCount(album.getCount());
				folderPool.addView(folder);
			}
			SharedPreferences shared = context.getSharedPreferences("FolderControl", Activity.MODE_PRIVATE);
			// The key must match the one written in folderViewDidClicked.
			String userID = "lastDriveID_" + Tool.restoreUserAccount(getContext());
			String lastID = shared.getString(userID, "");
			for(int i=0; i<albums.size(); i++) {
				DriveAlbum album = albums.get(i);
				if(album.getId().equalsIgnoreCase(lastID)) {
					targetIndex = i;
					break;
				}
			}
		} catch (Exception e) {
			targetIndex = 0;
            e.printStackTrace();
		}
		final int index = targetIndex;
		folderPool.getViewTreeObserver()
		.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				View firstFolder = folderPool.getChildAt(index);
				if(firstFolder instanceof FolderView) {
					FolderView folderView = (FolderView) firstFolder;
					folderView.setSelected(true, true);
					
					if(folderScrollView != null && folderView != null)
						folderScrollView.scrollTo(0, folderView.getHeight() * index - folderView.getHeight() / 2);
				}
				indexView.getParent().bringChildToFront(indexView);
				
				folderPool.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				
				if(listener != null) {
					ArrayList<String> albumIDs = listener.getCheckedAlbumList();
					if(albumIDs != null && albumIDs.size() > 0) {
						refreshFolderCheckboxWithAlbumIDs(albumIDs);
					}
				}
				restoreCheckState();
				isUIReady = true;
			}
		});
	}
	
	/**
	 * Empties the rows and tells the host. isUIReady becomes true on the next layout pass; this
	 * method never sets it to false.
	 */
	public void clearUI() {
		if (folderPool != null && folderPool.getChildCount() > 0)
			folderPool.removeViews(0, folderPool.getChildCount());
		if(listener != null)
			listener.notifyClearUI();
		folderPool.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				folderPool.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				
				isUIReady = true;
			}
		});
	}
	
	public boolean isUIReady() {
		return isUIReady;
	}
	
	public void notifyAddPhoto() {
		SharedPreferences shared = context.getSharedPreferences("FolderControl", Activity.MODE_PRIVATE);
		// An empty last id makes the next local rebuild select row 0.
		shared.edit().putString("lastLocalID", "").commit();
	}
	
	public FolderView.CloudType getCurrentCloudType() {
		return currentType;
	}
	
	/**
	 * Stops loading and drops the cursor like onDestroy, but also swaps in empty data.
	 */
	public void destoryHint() {
		if(loadingLocalImageTask != null)
			loadingLocalImageTask.cancel(true);
		if(cursor != null)
			cursor.close();
		cursor = null;
		clearLocalImageData();
	}
	
	/**
	 * Stores references, not copies, so the cache follows later changes to these same collections.
	 */
	private void saveLocalImageData() {
		
		if(imageDataCache != null) {
			imageDataCache.put("localImageMap", localImageMap);
			imageDataCache.put("folderMap", folderMap);
			imageDataCache.put("folderArray", folderArray);
		}
	}
	
	private int getPreviousImageCount() {
		SharedPreferences shared = context.getSharedPreferences("FolderControl", Activity.MODE_PRIVATE);
		// -1 when no count has ever been stored.
		return shared.getInt("imageCount", -1);
	}
	
	/**
	 * Swaps in new empty collections under dataLock and points the cache at them.
	 */
	private void clearLocalImageData() {
		synchronized (dataLock) {
		localImageMap = new HashMap<String, ArrayList<String>>();
		folderMap = new HashMap<String, String>();
		folderArray = new ArrayList<String>();
		saveLocalImageData();
		}
	}
	
	/**
	 * Returns the last path segment: "/a/b/Camera" gives "Camera". With no slash, or a trailing
	 * slash, it returns "".
	 */
	private String fildeName(String path) {
		if (path == null)
			return "";

		String regex = "/";
		int lastIndex = path.lastIndexOf(regex);
		if (lastIndex == -1)
			return "";
		return path.substring(lastIndex + 1);
	}

	/**
	 * Returns everything before the last slash: "/a/b/c.jpg" gives "/a/b", while "c.jpg" and
	 * "/c.jpg" both give "".
	 */
	private String removeFileName(String path) {
		if (path == null)
			return "";

		if (path != null && path.length() > 0) {
			String regex = "/";
			int lastIndex = path.lastIndexOf(regex);
			if (lastIndex != -1)
				return path.substring(0, lastIndex);
		}
		return "";
	}
	
	/**
	 * Appends without clearing first; only restoreCheckState empties checkList.
	 */
	public void storeCheckstate() {
		for(int i=0; i<folderPool.getChildCount(); i++) {
			View childView = folderPool.getChildAt(i);
			if(childView instanceof FolderView) {
				FolderView folderView = (FolderView) childView;
				if(folderView.getChecked())
					checkList.add(folderView.getAlbumId());
			}
		}
	}
	
	/**
	 * Only checks rows, never unchecks them, then empties the saved list.
	 */
	public void restoreCheckState() {
		for(int i=0; i<folderPool.getChildCount(); i++) {
			View childView = folderPool.getChildAt(i);
			if(childView instanceof FolderView) {
				FolderView folderView = (FolderView) childView;
				if(checkList.contains(folderView.getAlbumId()))
					folderView.check();
			}
		}
		checkList.clear();
	}
	
	/**
	 * Returns the first bucket, in key-set iteration order, whose list holds the exact path.
	 * Returns "" when none matches or on any exception.
	 */
	public String getBucketIDWithPath(String path) {
		try {
			Set<String> bucketIDArray = localImageMap.keySet();
			for(String bucketID: bucketIDArray) {
				ArrayList<String> imageArray = localImageMap.get(bucketID);
				if(imageArray.contains(path)) {
					return bucketID;
				}
			}
		} catch (Exception e) {
			
		}
		return "";
	}
	
	public void notifySleep() {
		// Pauses drawing of finished local loads until notifyWakeUp.
		sleep = true;
	}
	
	/**
	 * Reloads only in local mode with stale data, for example after a load finished and was
	 * dropped while asleep.
	 */
	public void notifyWakeUp() {
		sleep = false;
		if(currentType == FolderView.CloudType.None && photoChanges)
			queryImages();
	}
	
}
