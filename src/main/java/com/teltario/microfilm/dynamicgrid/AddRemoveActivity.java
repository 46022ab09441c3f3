/*
 * Shows a set of photos in a grid so the user can tap one to replace the currently selected photo,
 * and can also hand back an edited path list with per-photo region and face coordinates. Per-photo
 * state lives in parallel structures indexed alike (paths, orientations, thumbnail IDs,
 * ROI_X/ROI_Y, FACE_X/FACE_Y), filled from the application object on first start, from the saved
 * Bundle after recreation, or from a picker result. LoadingTask turns that state into MediaItem
 * objects on a pool thread and installs a new AddRemoveAdapter on the UI thread. A Handler keyed
 * by message number shows and dismisses the progress dialog and hides or reveals the grid around
 * each load, and mObject guards the shared lists between loader and UI thread.
 */
package com.teltario.microfilm.dynamicgrid;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.PermissionCheck;
import com.teltario.microfilm.media.MediaInfo;
import com.teltario.microfilm.util.Tutorial;

import java.util.ArrayList;

public class AddRemoveActivity extends Activity {

	private static final String TAG = AddRemoveActivity.class.getName();

	/**
	 * UI-thread handler driven by message numbers: 3 shows the progress dialog, 4 ends a load and
	 * schedules 8 and 5, 5 dismisses the dialog when no load is pending, 8 reveals the grid and 9
	 * hides it.
	 */
	private Handler mHandler;
	private Activity mActivity;
	private DynamicGridView mGridView;
	/**
	 * Replaced with a new instance after each load or layout change rather than updated in place.
	 */
	private AddRemoveAdapter mAdapter;
	
	private ProgressDialog mProgressDialog;
	
	/**
	 * While visible it blocks the menu actions, and it is dismissed on configuration change, state
	 * save and destroy.
	 */
	public Tutorial mTutorial;

	private ActionBar mActionBar;
	
	/**
	 * Path of the currently chosen photo; tapping the same path finishes without setting a result.
	 * It survives recreation through the Bundle.
	 */
	private String mSelectedImagePath; 
	
	// For General
	private Object mObject = new Object();
	/**
	 * At most one task is kept; createRunnable cancels the previous one before starting another.
	 */
	private LoadingTask mLoadingTask;
	private Runnable mRunnable;
	/**
	 * True from the start of a load until message 4; message 5 dismisses the dialog only when it
	 * is false.
	 */
	private boolean mLoading = false;
	/**
	 * Set when the picker returns a new list, so the next onResume reloads and onSaveInstanceState
	 * saves from the lists instead of the stale adapter.
	 */
	private boolean mNeedUpdate = false;
	/**
	 * Back press asks whether to save only when this is true; a picker result sets it.
	 */
	public boolean mIsChange = false;
	/**
	 * Read in onConfigurationChanged to choose between rebuilding the adapter from current items
	 * and taking a snapshot and reloading.
	 */
	private boolean mIsEditMode = false;
	private int MaxLimitSelect;
	/**
	 * Grid position handed in by the caller, -1 when the extra is absent, and echoed back in the
	 * result.
	 */
	private int mAdapterIndex;
	/**
	 * Filled by doInBackground under mObject and passed to each new adapter.
	 */
	private ArrayList<MediaItem> mMediaItemList = new ArrayList<MediaItem>();
	/**
	 * Index i of this list and of the orientation, thumbnail and ROI/FACE structures below all
	 * describe the same photo, so they must be kept the same length and order.
	 */
	private ArrayList<String> mStatePathList = new ArrayList<String>();
	private ArrayList<Integer> mOrientationList = new ArrayList<Integer>();
	private long[] mThumbNailIDList;
	private float[] ROI_X, ROI_Y, FACE_X, FACE_Y;

	// For GridView
	private int mMaxColumns = 6, mNumColumns = 0;
	/**
	 * Side length of a grid cell in pixels, recomputed with the column count.
	 */
	public int mEdge = -1;

	// Constant
	private final int ROI_REQUEST_CODE = 1;
	
	// permissionCheck
	private boolean mNeedRecreate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate...");
		setContentView(R.layout.asus_addremove);
	    
		Intent mIntent = getIntent();
		// Falls back to the application's mPickPhotosNumber when the caller passes no limit.
		MaxLimitSelect = mIntent.getIntExtra("MaxLimit", ((MicroFilmImpl) getApplication()).mPickPhotosNumber);
		mAdapterIndex=mIntent.getIntExtra("adapter-position-from-editorder",-1);
		mSelectedImagePath = mIntent.getStringExtra("selected-imagepath");

		mActivity = this;

		// set ActionBar
		mActionBar = getActionBar();	
		mActionBar.setDisplayShowHomeEnabled(false);
	    mActionBar.setDisplayHomeAsUpEnabled(true);

		// set resume, get savedInstanceState
		if (savedInstanceState != null) {
			// After recreation the arrays are sized here, then replaced by the Bundle's arrays, so
			// their final lengths follow what onSaveInstanceState wrote.
			int number = savedInstanceState.getStringArrayList("FilePath").size();
			Log.e(TAG, "onCreate... mSavedInstanceState... mPath.size(): " + number);
			
			// for empty list
			mStatePathList.clear();
			mOrientationList.clear();
			mThumbNailIDList = new long[number];
			ROI_X = new float[number];
			ROI_Y = new float[number];
			FACE_X = new float[number];
			FACE_Y = new float[number];
			
			mIsChange = savedInstanceState.getBoolean("mIsChange");
			mSelectedImagePath = savedInstanceState.getString("mSelectedImagePath");
			mStatePathList.addAll(savedInstanceState.getStringArrayList("FilePath"));
			mOrientationList.addAll(savedInstanceState.getIntegerArrayList("mOrientationList"));
			mThumbNailIDList = savedInstanceState.getLongArray("mThumbNailIDList");
			ROI_X = savedInstanceState.getFloatArray("ROI_X");
			ROI_Y = savedInstanceState.getFloatArray("ROI_Y");
			FACE_X = savedInstanceState.getFloatArray("FACE_X");
			FACE_Y = savedInstanceState.getFloatArray("FACE_Y");
		} else {
			// set imagePath, get from first time initialization
			mStatePathList.addAll(((MicroFilmImpl) getApplication()).getPath());
			Log.e(TAG, "onCreate... for the first time loading imagePath...");
			// With no paths or no media info there is nothing to show; return skips the handler
			// and grid setup, and Android then goes straight to onDestroy, which copes with the
			// null fields.
			if(mStatePathList == null || mStatePathList.size() == 0 ||
					((MicroFilmImpl) getApplication()).getMediaInfo() == null ||
					((MicroFilmImpl) getApplication()).getMediaInfo().size() == 0){
				Log.e(TAG, "onCreate... No path can be read");
				finish();
				return;
			}
			
			ROI_X = new float[mStatePathList.size()];
			ROI_Y = new float[mStatePathList.size()];
			FACE_X = new float[mStatePathList.size()];
			FACE_Y = new float[mStatePathList.size()];			
			mThumbNailIDList = new long[mStatePathList.size()];
			
			// add detail info
			for (int i = 0; i < mStatePathList.size(); i++) {
				// Copies values by index from the application's lists, which must be at least as
				// long as the path list.
				mOrientationList.add(((MicroFilmImpl) getApplication()).getRotate().get(i));
				mThumbNailIDList[i] = ((MediaInfo) ((MicroFilmImpl) getApplication()).getMediaInfo().get(i)).getThumbNailID();
				ROI_X[i] = ((MediaInfo) ((MicroFilmImpl) getApplication()).getMediaInfo().get(i)).x;
				ROI_Y[i] = ((MediaInfo) ((MicroFilmImpl) getApplication()).getMediaInfo().get(i)).y;
				float[] CenterPos = ((MediaInfo) ((MicroFilmImpl) getApplication()).getMediaInfo().get(i)).getCenterPos();
				FACE_X[i] = CenterPos[0];
				FACE_Y[i] = CenterPos[1];
			}
		}

		// set Handler
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only one progress dialog is shown at a time, and none once the activity is
				// destroyed.
				switch (msg.what) {
				case 3:
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						// do nothing
					} else {
						if (!isDestroyed()) {
							mProgressDialog = ProgressDialog.show(AddRemoveActivity.this, "", getString(R.string.loading), true);
						}
					}
					break;
				case 4:
					if (mLoading) {
						mLoading = false;
					}
					if (mNeedUpdate) {
						mNeedUpdate = false;
					}
					// The grid is revealed at 400 ms, before the dialog is dismissed at 500 ms, so
					// the user never sees an empty screen between them.
					mHandler.sendEmptyMessageDelayed(8, 400);
					mHandler.sendEmptyMessageDelayed(5, 500);
					break;
				case 5:
					if (mProgressDialog != null && mProgressDialog.isShowing() && !mLoading) {
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					}
					break;
				case 8:
					if (mGridView != null && mGridView.getAdapter() != null) {
						for (int i = 0; i < mGridView.getAdapter().getCount(); i++) {
							// getChildAt returns null for positions without a laid-out child, so
							// only existing views are made visible.
							View mView = mGridView.getChildAt(i);
							if (mView != null) {
								mView.setVisibility(View.VISIBLE);
							}
						}
						mGridView.setVisibility(View.VISIBLE);
						mGridView.invalidate();
					}
					break;
				case 9:
					if (mGridView != null && mGridView.getAdapter() != null) {
						mGridView.setVisibility(View.INVISIBLE);
					}
					break;
				}
			}
		};

		// set GridView NumColumn
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Cells are sized from the long screen side split six ways, then stretched to fill the
		// width. Example 1080x1920 portrait: edge 1920/6 = 320, columns 1080/320 = 3, edge 1080/3
		// = 360; landscape gives 1920/320 = 6 columns of 320.
		mEdge = Math.max(metrics.widthPixels, metrics.heightPixels)/mMaxColumns;
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mNumColumns = Math.min(metrics.widthPixels, metrics.heightPixels) / mEdge;
			mEdge = Math.min(metrics.widthPixels, metrics.heightPixels) / mNumColumns;
		} else {
			mNumColumns = Math.max(metrics.widthPixels, metrics.heightPixels) / mEdge;
			mEdge = Math.max(metrics.widthPixels, metrics.heightPixels) / mNumColumns;
		}
		Log.e(TAG, "onCreate... mNumColumns: " + mNumColumns + ", mEdge: " + mEdge);			

		// show Title
		setActionBarTitle(0);

		// set GridView
		mGridView = (DynamicGridView) findViewById(R.id.main_gridview);
		// mAdapter is still null here; the null adapter is what makes onResume start the first
		// load.
		mGridView.setAdapter(mAdapter);
		mGridView.setNumColumns(mNumColumns);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view, int position,long id){
				// A result is set only when the tapped path differs from the selected one; tapping
				// the selected photo just finishes, leaving the default canceled result.
				MediaItem item=(MediaItem) mGridView.getAdapter().getItem(position);
				if(item.mImagePath!=null||mAdapterIndex!=-1){
					Intent data=new Intent();
					if(!item.mImagePath.equals(mSelectedImagePath)){
						data.putExtra("adapter-position-from-editorder", mAdapterIndex);
						data.putExtra("selected-imagepath", item.mImagePath);
						setResult(RESULT_OK, data);
					}
					finish();
				}
			}
		});
	}

	/**
	 * Hides the grid, shows the dialog and recomputes the column layout for the new orientation,
	 * then either rebuilds the adapter from the current items or snapshots the grid into the
	 * parallel state and reloads it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// dismiss mTutorial 
		if(mTutorial != null && mTutorial.isVisible()){
			mTutorial.dismiss();
			mTutorial = null;
		}

		// Keeps the edit-mode flag across stopEditMode so the branch choice below still sees the
		// value from before the rotation.
		boolean temp = mIsEditMode;
		// dismiss mGridView animation drag
		if (mGridView != null) {
			if(mIsEditMode){
				mGridView.stopEditMode();
			}
			
			mIsEditMode = temp;
			mHandler.sendEmptyMessageDelayed(3, 0);
			mHandler.sendEmptyMessageDelayed(9, 0);
		}
	    super.onConfigurationChanged(newConfig);
		
		// set loadingTask progress
		mHandler.sendEmptyMessageDelayed(6, 0);

		// set GridView Maxlimit
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mEdge = Math.max(metrics.widthPixels, metrics.heightPixels)/mMaxColumns;
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mNumColumns = Math.min(metrics.widthPixels, metrics.heightPixels) / mEdge;
			mEdge = Math.min(metrics.widthPixels, metrics.heightPixels) / mNumColumns;			
		} else {
			mNumColumns = Math.max(metrics.widthPixels, metrics.heightPixels) / mEdge;	
			mEdge = Math.max(metrics.widthPixels, metrics.heightPixels) / mNumColumns;	
		}
	    Log.e(TAG, "onConfigurationChanged... mNumColumns: " + mNumColumns + ", mEdge: " + mEdge);		    

	    // Rebuilding keeps the items and their order; only the column count given to the new
	    // adapter changes.
	    if(!mIsEditMode && !mNeedUpdate && (mGridView == null || mGridView.getAdapter()!= null)){
			mMediaItemList.clear();
			for(int i=0; i<mGridView.getAdapter().getCount(); i++){
				mMediaItemList.add((MediaItem) mGridView.getAdapter().getItem(i));
			}	    	
			mAdapter = new AddRemoveAdapter(this, mMediaItemList, mNumColumns);
	        mAdapter.setSelectedImagePath(mSelectedImagePath); 
	    	mGridView.setNumColumns(mNumColumns);
			mGridView.setAdapter(mAdapter);
			mHandler.sendEmptyMessageDelayed(8, 400);
		    mHandler.sendEmptyMessageDelayed(5, 500);
	    }else{
	    
		    // save ROI and Thumbnail
			if(mGridView != null && mGridView.getAdapter()!= null && !mNeedUpdate){
				synchronized(mObject){
					int number = mGridView.getAdapter().getCount();
					if(isAddNew() && number > 0){
						number--;
					}
					ROI_X = new float[number];
					ROI_Y = new float[number];
					FACE_X = new float[number];
					FACE_Y = new float[number];					
					mThumbNailIDList = new long[number];
					mStatePathList.clear();
					mOrientationList.clear();
	
					int j = 0;
					for(int i=0; i<mGridView.getAdapter().getCount(); i++){
						String path = ((MediaItem) mGridView.getAdapter().getItem(i)).mImagePath;
						if(path != null){
							mStatePathList.add(path);
							mOrientationList.add(((MediaItem) mGridView.getAdapter().getItem(i)).mOrientation);
							mThumbNailIDList[j] = ((MediaItem) mGridView.getAdapter().getItem(i)).mThumbnailID;
							ROI_X[j] = ((MediaItem) mGridView.getAdapter().getItem(i)).x;
							ROI_Y[j] = ((MediaItem) mGridView.getAdapter().getItem(i)).y;
							FACE_X[j] = ((MediaItem) mGridView.getAdapter().getItem(i)).fakeX;
							FACE_Y[j] = ((MediaItem) mGridView.getAdapter().getItem(i)).fakeY;
							j++;
						}
					}
				}
			}
			
			mIsEditMode = false;
			
			// run thread
			mLoading = true;
			// Runs on the UI thread; it only cancels any prior task and starts a new one.
			mRunnable = createRunnable();
			mRunnable.run();
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume...");
		
		// if mGridView is null or needUpdate, recreated get new imagePath or 
		// it's first time
		if(mGridView.getAdapter() == null){
			Log.e(TAG, "onResume... mGridView.getAdapter() == null");
		}
		// Loads when the grid has no adapter yet (first start or after recreation) or when a
		// picker result is pending; otherwise just refreshes the existing adapter.
		if(((mGridView != null && mGridView.getAdapter() == null) || mNeedUpdate)){
			mLoading = true;
			mRunnable = createRunnable();
			mRunnable.run();
		}else{
			mHandler.sendEmptyMessageDelayed(6, 0);
			if (mGridView != null && mGridView.getAdapter() != null) {
				((BaseAdapter) mGridView.getAdapter()).notifyDataSetChanged();
			}
		}
		// PermissionCheck
		storagePermissionCheck(this);
	}
	
	// for Storage PermissionCheck 
	public void storagePermissionCheck(Activity activity) {
		// for M Permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if (!PermissionCheck.ShowAllRequestPermissions(this)) { // When it required requesting multiple permissions, and the result is not completion, 
				if (!PermissionCheck.HasStoragePermission(activity))
					PermissionCheck.ShowStorageRequestPermissions(activity);
			}
		}
	}
	
	// for Storage PermissionCheck
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // for M Permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	        switch (requestCode) {
	        case 0:
	        	// Request code 0 stores whether to recreate; the recreate itself waits for
	        	// onWindowFocusChanged.
	        	mNeedRecreate = PermissionCheck.CheckPermissionResult(this, permissions, grantResults);
	            break;
	        }
        }
    }  
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Recreate is deferred until the window has focus again after the permission dialog
        // closes.
        if (hasFocus && mNeedRecreate) {
        	Log.e(TAG, "onWindowFocusChanged...mNeedRecreate: " + mNeedRecreate);
      	  	recreate();
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.e(TAG, "onSaveInstanceState...");
		
		// dismiss mTutorial
		if(mTutorial != null && mTutorial.isVisible()){
			mTutorial.dismiss();
			mTutorial = null;
		}
		
		// With no adapter or a pending update the lists are the current state, so they are copied
		// as they are; the copy loop needs the orientation list and arrays to be at least as long
		// as the path list.
		if(mGridView.getAdapter()== null || mNeedUpdate){
			Log.e(TAG, "onSaveInstanceState... mGridView == null... or needupdate...");
			float[] mROI_X = new float[mStatePathList.size()];
			float[] mROI_Y = new float[mStatePathList.size()];
			float[] mFACE_X = new float[mStatePathList.size()];
			float[] mFACE_Y = new float[mStatePathList.size()];
			long[] ThumbNailIDList = new long[mStatePathList.size()];
			ArrayList<String> StatePathList = new ArrayList<String>();
			ArrayList<Integer> OrientationList = new ArrayList<Integer>();

			for (int i = 0; i < mStatePathList.size(); i++) {
				StatePathList.add(mStatePathList.get(i));
				OrientationList.add(mOrientationList.get(i));
				ThumbNailIDList[i] = mThumbNailIDList[i];
				mROI_X[i] = ROI_X[i];
				mROI_Y[i] = ROI_Y[i];
				mFACE_X[i] = FACE_X[i];
				mFACE_Y[i] = FACE_Y[i];
			}
			outState.putBoolean("mIsChange", mIsChange);
			outState.putString("mSelectedImagePath", mSelectedImagePath);
			outState.putStringArrayList("FilePath", StatePathList);
			outState.putIntegerArrayList("mOrientationList", OrientationList);
			outState.putLongArray("mThumbNailIDList", ThumbNailIDList);
			outState.putFloatArray("ROI_X", mROI_X);
			outState.putFloatArray("ROI_Y", mROI_Y);
			outState.putFloatArray("FACE_X", mFACE_X);
			outState.putFloatArray("FACE_Y", mFACE_Y);
		}else{
			Log.e(TAG, "onSaveInstanceState... mGridView != null...");
			synchronized(mObject) {
				// Otherwise the adapter is the current state; the fields are refreshed from it and
				// fresh copies go into the Bundle, skipping the placeholder as
				// onConfigurationChanged does.
				int number = mGridView.getAdapter().getCount();
				if(isAddNew() && number > 0){
					number--;
				}
				ROI_X = new float[number];
				ROI_Y = new float[number];
				FACE_X = new float[number];
				FACE_Y = new float[number];
				mThumbNailIDList = new long[number];
				mStatePathList.clear();
				mOrientationList.clear();
	
				float[] mROI_X = new float[number];
				float[] mROI_Y = new float[number];
				float[] mFACE_X = new float[number];
				float[] mFACE_Y = new float[number];
				long[] ThumbNailIDList = new long[number];
				ArrayList<String> StatePathList = new ArrayList<String>();
				ArrayList<Integer> OrientationList = new ArrayList<Integer>();
	
				int j = 0;
				for(int i=0; i<mGridView.getAdapter().getCount(); i++){
					String path = ((MediaItem) mGridView.getAdapter().getItem(i)).mImagePath;
					if(path != null){
						mStatePathList.add(path);
						StatePathList.add(path);
						mOrientationList.add(((MediaItem) mGridView.getAdapter().getItem(i)).mOrientation);
						OrientationList.add(((MediaItem) mGridView.getAdapter().getItem(i)).mOrientation);
						long mThumbNailID = ((MediaItem) mGridView.getAdapter().getItem(i)).mThumbnailID;
						mThumbNailIDList[j] = mThumbNailID;
						ThumbNailIDList[j] = mThumbNailID;
						ROI_X[j] = ((MediaItem) mGridView.getAdapter().getItem(i)).x;
						mROI_X[j] = ((MediaItem) mGridView.getAdapter().getItem(i)).x;
						ROI_Y[j] = ((MediaItem) mGridView.getAdapter().getItem(i)).y;
						mROI_Y[j] = ((MediaItem) mGridView.getAdapter().getItem(i)).y;
						FACE_X[j] = ((MediaItem) mGridView.getAdapter().getItem(i)).fakeX;
						mFACE_X[j] = ((MediaItem) mGridView.getAdapter().getItem(i)).fakeX;
						FACE_Y[j] = ((MediaItem) mGridView.getAdapter().getItem(i)).fakeY;
						mFACE_Y[j] = ((MediaItem) mGridView.getAdapter().getItem(i)).fakeY;
						j++;
					}
				}
				Log.e(TAG, "onSaveInstanceState... mPath.size(): " + StatePathList.size());
	
				outState.putBoolean("mIsChange", mIsChange);
				outState.putString("mSelectedImagePath", mSelectedImagePath);
				outState.putStringArrayList("FilePath", StatePathList);
				outState.putIntegerArrayList("mOrientationList", OrientationList);
				outState.putLongArray("mThumbNailIDList", ThumbNailIDList);
				outState.putFloatArray("ROI_X", mROI_X);
				outState.putFloatArray("ROI_Y", mROI_Y);
				outState.putFloatArray("FACE_X", mFACE_X);
				outState.putFloatArray("FACE_Y", mFACE_Y);
			}
		}	
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy...");

		// remove mLoadingTask
		if (mLoadingTask != null) {
			// cancel(true) marks the AsyncTask cancelled and interrupts it, and Cancel sets the
			// task's own flag; each stage of the task checks both.
			mLoadingTask.cancel(true);
			mLoadingTask.Cancel();
			mLoadingTask = null;
		}

		// remove mProgressDialog
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
		// dismiss mTutorial
		if(mTutorial != null && mTutorial.isVisible()){
			mTutorial.dismiss();
			mTutorial = null;
		}

		// remove or dismiss
		synchronized (mObject) {
			if (mGridView != null) {
				mGridView.removeAllViewsInLayout();
				mGridView = null;
			}
			if (mAdapter != null) {
				mAdapter.onDestroy();
				mAdapter = null;
			}
			mMediaItemList.clear();
			mStatePathList.clear();
			mOrientationList.clear();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.asus_addremove_menu, menu);
    	// Done and cancel start hidden; they can still be handled in onOptionsItemSelected.
    	menu.findItem(R.id.menu_done).setVisible(false);
    	menu.findItem(R.id.menu_cancel).setVisible(false);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false for the items handled here; other items go to the superclass.
		boolean result = false;
		
		switch (item.getItemId()) {
		// back to the main activity
		case android.R.id.home:
			// While the tutorial is visible, home, cancel and done are ignored.
			if(mTutorial != null && mTutorial.isVisible()){
				// Do nothing...
			}else{
				onBackPressed();
			}
			break;
		case R.id.menu_cancel:
			if(mTutorial != null && mTutorial.isVisible()){
				// Do nothing...
			}else{
				finish(); 
			}
			break;
		case R.id.menu_done:
			// The tracking event is sent before the tutorial check, so it is recorded even when
			// the press is ignored.
			AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Edit Clip", "OK", null);
			if(mTutorial != null && mTutorial.isVisible()){
				// Do nothing...
			}else if(checkAdapter()){
				if (saveChange()){
					finish();
				}
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	// check one image at least
	public boolean checkAdapter() {
		boolean result = false;
		int number = mGridView.getAdapter().getCount();
		if(isAddNew()){
			number--;
		}
		if(number <= 0){
			Toast.makeText(getApplicationContext(), getString(R.string.one_photo_at_least), Toast.LENGTH_SHORT).show(); 
		}else{
			result = true;
		}
		return result;
	}
	
	// check if first data is addNew item
	public boolean isAddNew() {
		return (mGridView == null || mGridView.getAdapter()== null || mGridView.getAdapter().getCount() == 0) ? true
				: (((MediaItem) mGridView.getAdapter().getItem(0)).mImagePath == null);
	}
	
	// save change
	public boolean saveChange() {

		boolean result = false;
		ArrayList<String> mImagePath = new ArrayList<String>();
		int number = mGridView.getAdapter().getCount();
		if(isAddNew()){
			number--;
		}
		if(number <= 0){
			result = false;
		}else{
			float[] mROI_X = new float[number];
			float[] mROI_Y = new float[number];
	
			int index = 0;
			for(int i=0; i<mGridView.getAdapter().getCount(); i++){
				String path = ((MediaItem) mGridView.getAdapter().getItem(i)).mImagePath;
				if(path != null){
					mImagePath.add(path);
					mROI_X[index] = ((MediaItem) mGridView.getAdapter().getItem(i)).x;
					mROI_Y[index] = ((MediaItem) mGridView.getAdapter().getItem(i)).y;
					index++;
				}
				
			}
			Intent data = new Intent();
			data.putStringArrayListExtra("ADD_REMOVE_IMAGEPATH", mImagePath);
			data.putExtra("ADD_REMOVE_ROI_X", mROI_X);
			data.putExtra("ADD_REMOVE_ROI_Y", mROI_Y);
			setResult(RESULT_OK, data);
			result = true;
		}
		return result;
	}
	
	// setTitle from resource or string
	public void setActionBarTitle(int number) {
		mActionBar.setTitle(getResources().getString(R.string.select_a_photo));	
	}
	
	@Override
    public void onBackPressed(){
		if (!mIsChange){
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MicroFilmDialog); 
	
			TextView tv = new TextView(this);
			tv.setText(getResources().getString(R.string.save_changes));
			tv.setPadding(30, 30, 30, 30);

			builder.setMessage(tv.getText())
					.setTitle(getResources().getString(R.string.photoeditor_dialog_title_save));
	
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if (checkAdapter()) { // save changes and return imagePath to main activity
						if (saveChange()) {
							finish();
						}
					}
				}
			});
			
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// don't save any changes
					finish();
				}
			});
	
			builder.show();
		}
    }
	
	// builds a runnable that restarts the loading task
	private Runnable createRunnable() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The previous task is cancelled first so only the latest task fills
				// mMediaItemList and installs an adapter.
				if (mLoadingTask != null) {
					mLoadingTask.cancel(true);
					mLoadingTask.Cancel();
					mLoadingTask = null;
				}

				mLoadingTask = new LoadingTask();
				// The pool executor lets this task run alongside other AsyncTasks instead of
				// waiting in the serial queue.
				mLoadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		};
		return runnable;
	}

	/**
	 * Request 2 carries the picker's full ordered list. Paths already present keep their
	 * orientation, thumbnail ID and ROI/FACE values; new ones get their EXIF orientation and -1
	 * markers that doInBackground resolves. Example: state [a, b] and result [b, c] gives b the
	 * values from index 1 and c the -1 markers, and the new state is [b, c].
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// onActivityResult result from getPhotos
		case 2:
			if (resultCode == RESULT_OK) {
				String[] mAddSelectPath = data.getStringArrayExtra("FilePath");
				mIsChange = true;
				Log.e(TAG, "onActivityResult...");
				Log.e(TAG, "onActivityResult... Picker return imagePath with size: " + mAddSelectPath.length);
				ArrayList<String> fileList = new ArrayList<String>();
				ArrayList<Integer> OrientationList = new ArrayList<Integer>();
				long[] ThumbNailIDList = new long[mAddSelectPath.length];
				float[] RX = new float[mAddSelectPath.length];
				float[] RY = new float[mAddSelectPath.length];
				float[] FX = new float[mAddSelectPath.length];
				float[] FY = new float[mAddSelectPath.length];
	
				// Every picked path is appended, so j moves in step with i and all rebuilt
				// structures match the picker's length.
				int j = 0;
				for (int i = 0; i < mAddSelectPath.length; i++) {
					if (!mStatePathList.contains(mAddSelectPath[i])) {
						OrientationList.add(getOrientation(mAddSelectPath[i]));
						ThumbNailIDList[j] = -1;
						RX[j] = (float) -1.0;
						RY[j] = (float) -1.0;
						FX[j] = (float) -1.0;
						FY[j] = (float) -1.0;
					} else {
						int index = mStatePathList.indexOf(mAddSelectPath[i]);
						OrientationList.add(mOrientationList.get(index));
						ThumbNailIDList[j] = mThumbNailIDList[index];
						RX[j] = ROI_X[index];
						RY[j] = ROI_Y[index];
						FX[j] = FACE_X[index];
						FY[j] = FACE_Y[index];
					}
					fileList.add(mAddSelectPath[i]);
					j++;
				}
	
				// converge the records
				mStatePathList.clear();
				mStatePathList.addAll(fileList);
				
				mOrientationList.clear();
				mOrientationList.addAll(OrientationList);
	
				// push the record into ROI_X/Y and FACE_X/Y
				ROI_X = new float[mAddSelectPath.length];
				ROI_Y = new float[mAddSelectPath.length];
				FACE_X = new float[mAddSelectPath.length];
				FACE_Y = new float[mAddSelectPath.length];

				mThumbNailIDList = new long[mAddSelectPath.length];
				for (int i = 0; i < mAddSelectPath.length; i++) {
					ROI_X[i] = RX[i];
					ROI_Y[i] = RY[i];
					FACE_X[i] = FX[i];
					FACE_Y[i] = FY[i];
					mThumbNailIDList[i] = ThumbNailIDList[i];
				}
				Log.e(TAG, "onActivityResult... mNeedUpdate");
				// The reload happens in the onResume that follows this result.
				mNeedUpdate = true;
			}
			break;
		}
		
        // Request 52314 is checked on its own, outside the switch, and only sets the recreate flag
        // when it is not already set.
        if (requestCode ==  52314 ) {
            if (!mNeedRecreate) {
            	mNeedRecreate = PermissionCheck.PermissionCheckOnResult(this);
            }
        }
	}

	/**
	 * Looks up the MediaStore row whose DATA column equals the path and builds a content Uri from
	 * its _ID. It returns null when no row matches or on any exception, and the cursor is always
	 * closed.
	 */
	public Uri getImageContentUri(String filePath) {
		Cursor cursor = null;
		try {
			cursor = mActivity
					.getApplicationContext()
					.getContentResolver()
					.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media._ID },
							MediaStore.Images.Media.DATA + "=? ",
							new String[] { filePath }, null);
			if (cursor != null && cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				Uri baseUri = Uri.parse("content://media/external/images/media");
				return Uri.withAppendedPath(baseUri, "" + id);
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}

	/**
	 * Returns the _ID of the first row for the Uri, or -1 when there is no row or the query
	 * throws; the cursor is closed in every case.
	 */
	private long getThumbNailID(Uri uri) {
		Cursor cursor = null;
		try {
			cursor = mActivity
					.getApplicationContext()
					.getContentResolver()
					.query(uri, new String[] { BaseColumns._ID }, null, null,
							null);
			// The loop returns on its first row, so it acts as a single if.
			while (cursor != null && cursor.moveToNext()) {
				long THUMBNAIL_ID = cursor.getLong(0);
				return THUMBNAIL_ID;
			}
		} catch (Exception e) {
			return -1;
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return -1;
	}

	// get image rotate
	private int getOrientation(String mPath) {

		int mRotate = 0;
		try {
			ExifInterface exif = new ExifInterface(mPath);
			int exifOrientation = exif
					.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_UNDEFINED);
			switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				mRotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				mRotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				mRotate = 270;
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mRotate;
	}

	/**
	 * Rebuilds mMediaItemList from the parallel state and installs a new adapter; each stage
	 * checks both cancel flags and whether the activity is destroyed, and stops if any is set.
	 */
	private class LoadingTask extends AsyncTask<Void, Void, Boolean> {

		private boolean isCancel = false;

		public void Cancel() {
			isCancel = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.e(TAG, "onPreExecute...");
			// Shows the dialog, hides the grid and clears the item list under the lock before the
			// background work starts.
			if (isCancelled() || isCancel || mActivity.isDestroyed()) {
				return;
			} else {
				mHandler.sendEmptyMessageDelayed(3, 0);
				mHandler.sendEmptyMessageDelayed(6, 0);
				mHandler.sendEmptyMessageDelayed(9, 0);
				synchronized (mObject) {
					mMediaItemList.clear();
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (isCancelled() || isCancel || mActivity.isDestroyed()) {
				return false;
			} else {
				synchronized (mObject) {
					Log.e(TAG, "doInBackground...");
					for (int i = 0; i < mStatePathList.size(); i++) {

						MediaItem item = new MediaItem();
						item.mImagePath = mStatePathList.get(i);

						// Records the photo's index in the state lists.
						item.mEffectInfoId = i;
						
						item.mOrientation = mOrientationList.get(i);
						
						item.mThumbnailID = mThumbNailIDList[i];
						try {
							// -1 marks a photo added by the picker, whose thumbnail ID comes from
							// a MediaStore lookup by path; a failed lookup leaves it -1.
							if (item.mThumbnailID == -1) { // new photos
								Uri uri = getImageContentUri(mStatePathList.get(i));
								item.mThumbnailID = getThumbNailID(uri);
								Log.e(TAG, "doInBackground... ThumbNailID: " + item.mThumbnailID);
							}
							// The bitmap comes from the application's media info at the same index
							// i.
							item.mThumbnail = ((MediaInfo) ((MicroFilmImpl) getApplication()).getMediaInfo().get(i)).getImage();
						} catch (Exception e1) {
							e1.printStackTrace();
						} catch (OutOfMemoryError e1) {
							e1.printStackTrace();
						}
						// Items whose thumbnail ID is still -1 are dropped, so the grid can hold
						// fewer items than the state lists, and later snapshots shrink the arrays
						// to match.
						if (item.mThumbnailID == -1) {
							Log.e(TAG, "doInBackground... ThumbnailID is -1");
						} else {
							item.x = ROI_X[i];
							item.y = ROI_Y[i];
							item.fakeX = FACE_X[i];
							item.fakeY = FACE_Y[i];
							mMediaItemList.add(item);
						}
					}
					Log.e(TAG, "doInBackground... ItemList.size(): " + mMediaItemList.size());
				}
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (isCancelled() || isCancel || mActivity.isDestroyed()) {
				return;
			} else {
				synchronized (mObject) {
					Log.e(TAG, "onPostExecute...");
					// The adapter is built on the UI thread from the list filled in the
					// background.
					mAdapter = new AddRemoveAdapter(AddRemoveActivity.this, mMediaItemList, mNumColumns);
					mAdapter.setSelectedImagePath(mSelectedImagePath);
					mGridView.setNumColumns(mNumColumns);
					mGridView.setAdapter(mAdapter);
					// Leaves a leading placeholder out of the count passed for the title.
					if (mMediaItemList.size() != 0 && mMediaItemList.get(0).mImagePath == null) {
						setActionBarTitle(mMediaItemList.size() - 1);	
					} else {
						setActionBarTitle(mMediaItemList.size());
					}

					((BaseAdapter) mGridView.getAdapter()).notifyDataSetChanged();
				}
				// Message 4 clears the loading flags and schedules the grid reveal and dialog
				// dismissal.
				mHandler.sendEmptyMessageDelayed(4, 0);
			}
		}
	}
}
