/*
 * Shows one picked image full screen in a zoomable view and hands the launching extras back
 * unchanged as the activity result. onCreate reads the thumbnail path, the source path and the
 * candidate flag from the intent. onResume loads the picture: a GIF thumbnail is read into bytes
 * and animated, and anything else shows the thumbnail first, then replaces it with the source. A
 * remote source loads by URL. A local source is decoded off the UI thread at screen size and
 * rotated per its EXIF orientation. onDestroy recycles the decoded bitmap and stops any animation.
 */
package com.teltario.mediapicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.teltario.mediapicker.imageutil.SmartImageTask;
import com.teltario.mediapicker.imageutil.TouchImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DetailActivity extends Activity {
	/**
	 * Path or URL shown first; a "gif" suffix selects the animated path and an "http" prefix makes
	 * the source load remotely.
	 */
	private String thumbnailString;
	private String sourceString;
	private boolean isInCandidate;

	private TouchImageView imageView;
	private ProgressBar spinner;

	/**
	 * Bitmap decoded from a local source; it is null until that decode succeeds, and onDestroy
	 * recycles it.
	 */
	private Bitmap source = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		getWindow( ).requestFeature( Window.FEATURE_ACTION_BAR );
		getActionBar().hide();  	
		setContentView(R.layout.activity_detail);		
		// For ActionBar way
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		imageView = (TouchImageView)findViewById(R.id.image_view);
		// Touch handling stays off while only the thumbnail is shown; it is turned on once the
		// source image is displayed.
		imageView.setEnabled(false);

		spinner = (ProgressBar)findViewById(R.id.progress_hint);
		spinner.setVisibility(View.GONE);		
		// The launching intent must carry extras; getExtras() returns null otherwise and the reads
		// below throw.
		Bundle bundle = getIntent().getExtras();
		thumbnailString = bundle.getString("THUMBNAIL_DATA");
		sourceString = bundle.getString("SOURCE_DATA");
		isInCandidate = bundle.getBoolean("IS_IN_CANDIDATE");
		// The picker reads the item and whether it is picked back from the result (request 400).
		setResult(RESULT_OK, new Intent().putExtras(bundle));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
		} 
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override  
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (source != null) {
			source.recycle();
			source = null;
			System.gc();
		}
		// Ends GIF playback started in onResume.
		imageView.stopAnimation();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// From Android M on, storage access is a runtime permission, so it may have to be
		// requested here.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			StoragePermissionCheck(this);			
		}	
		// The suffix test is case-sensitive: "a.GIF" takes the ordinary image path.
		if (thumbnailString.endsWith("gif")) {
			if (checkStorePermission()) {
				File f = new File(thumbnailString);
				byte[] b = new byte[(int) f.length()];
				try {
					BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
					buf.read(b, 0, b.length);
					buf.close();
				} catch (Exception e) {
					e.printStackTrace();
					// A null array marks a failed read, so the broken-photo icon is shown instead
					// of bytes.
					b = null;
				}				
				if (b == null) {
					imageView.setImageResource(R.drawable.asus_gallery_photoicon_broken_cameraroll);
				} else {
				imageView.setBytes(b);
				// Animation starts 500 ms after the bytes are set, on the UI thread's looper.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						imageView.startAnimation();			
					} 
				} , 500);
				}

			}
		} else {
		// Two-stage load: the thumbnail comes first, and its completion listener starts loading
		// the source so the user sees something meanwhile.
		imageView.setImageUrl(thumbnailString, R.drawable.asus_gallery_photoicon_broken_cameraroll,
				R.drawable.abc_ab_solid_light_holo, new SmartImageTask.OnCompleteListener() {
					@Override
					public void onComplete() {
						// The spinner stays up while the source loads; each completion path below
						// hides it.
						spinner.setVisibility(View.VISIBLE);
						if (thumbnailString.startsWith("http")) {
							if (sourceString.startsWith("https://doc")) {
								imageView.setSecure(true, Tool.restoreAccessToken(DetailActivity.this));
							}
							imageView.setImageUrl(sourceString, new SmartImageTask.OnCompleteListener() {		
								@Override
								public void onComplete() {
									imageView.setEnabled(true);
									spinner.setVisibility(View.GONE);
								}
							});
						} else {
							// If the local file does not exist, no decode runs and the thumbnail
							// stays on screen.
							File testFile = new File(sourceString);
							if (testFile.exists()) {
								AsyncTask<Void, Void, Bitmap> resourceLoadingTask = new AsyncTask<Void, Void, Bitmap>() {

									protected Bitmap doInBackground(Void... arg0) {

										// Falls back to reading the display itself only with
										// storage permission; without it the task returns null and
										// the broken icon appears.
										DisplayMetrics dm = Tool.getDisplayMetrics();

										if (dm == null) {					
											if (checkStorePermission() == false) {
												return null;
											}
											dm = new DisplayMetrics();
											getWindowManager().getDefaultDisplay().getMetrics(dm);	
										}				
										// First pass reads only the image size, without allocating
										// pixels.
										BitmapFactory.Options option = new BitmapFactory.Options();
										option.inJustDecodeBounds = true;
										Tool.decodeFile(sourceString, option);

										// Fits the image in a square of the screen's longer side;
										// e.g. 1080x1920 screen gives 1920, so a 4000x3000 photo
										// targets 1920x1440 and a 3000x4000 one 1440x1920.
										int max = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;
										int w = max;
										int h = max;

										if (option.outWidth > option.outHeight) {
											h = w * option.outHeight / option.outWidth;
										} else {
											w = h * option.outWidth / option.outHeight;
										}

										// Second pass decodes subsampled to about the target box;
										// RGB_565 stores 2 bytes per pixel instead of 4.
										option.inSampleSize = Tool.calculateInSampleSize(option, w, h);
										option.inPreferredConfig = Bitmap.Config.RGB_565;
										option.inDither = true;
										option.inJustDecodeBounds = false;
										option.inPurgeable = true;

										Bitmap bitmap = Tool.decodeFile(sourceString, option);
										if (bitmap == null) {
											return null;
										}
										try {									
											// Only the three pure rotations are handled; mirrored
											// orientations fall to the default and stay at angle
											// 0.
											ExifInterface exif = new ExifInterface(sourceString);
											int orientation = exif.getAttributeInt(
													ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

											int angle = 0;

											switch (orientation) {
											case ExifInterface.ORIENTATION_ROTATE_90:
												angle = 90;
												break;
											case ExifInterface.ORIENTATION_ROTATE_180:
												angle = 180;
												break;
											case ExifInterface.ORIENTATION_ROTATE_270:
												angle = 270;
												break;
											default:
												break;
											}

											if (angle != 0) {
												int width = bitmap.getWidth();
												int height = bitmap.getHeight();

												// Setting pre rotate
												Matrix mtx = new Matrix();
												mtx.preRotate(angle);

												// The matrix yields a rotated copy, swapping width
												// and height for 90 and 270; the unrotated original
												// is recycled right after.
												Bitmap resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, mtx, false);

												bitmap.recycle();
												bitmap = resultBitmap;
												if (bitmap.getHeight() > bitmap.getWidth()) {

												}

											} else {
												int height = bitmap.getHeight();
												int width = bitmap.getWidth();							
											}
										} catch (IOException e) {							
											// Failing to read EXIF drops the decoded bitmap, so
											// the broken icon is shown.
											e.printStackTrace();
											bitmap = null;
										}
										return bitmap;
									}

									// Runs on the UI thread, so views may be touched here.
									protected void onPostExecute(Bitmap result) {
										if (result == null) {
											imageView.setImageResource(R.drawable.asus_gallery_photoicon_broken_cameraroll);
											spinner.setVisibility(View.GONE);
										} else {
											// Kept in the field so onDestroy can recycle it.
											source = result;
											imageView.setImageBitmap(source);
											imageView.setEnabled(true);
											imageView.setOnTouchListener(new View.OnTouchListener() {				
												public boolean onTouch(View v, MotionEvent event) {
													// ACTION_MASK strips the pointer index bits; only
													// the first finger's down is tested.
													switch (event.getAction() & MotionEvent.ACTION_MASK) {

													case MotionEvent.ACTION_DOWN:
													{
														int windowsWidth = getWindowManager().getDefaultDisplay().getWidth();
														int windowsHeight = getWindowManager().getDefaultDisplay().getHeight();

														// Margins are half the space left around the centred
														// image; window 1080x1920 with a 1080x810 image
														// gives 555 top and bottom and 0 at the sides, so a
														// tap at y=300 closes.
														int upDownMargin = (windowsHeight - (int)imageView.getImageHeight())/2; 
														int leftRightMargin = (windowsWidth - (int)imageView.getImageWidth())/2; 

														// Touching outside the displayed image closes the viewer
														if (event.getY() <= upDownMargin 
																|| event.getY() >= (windowsHeight - upDownMargin) 
																|| event.getX() <= leftRightMargin 
																|| event.getX() >= (windowsWidth - leftRightMargin)) {
															finish();
														}
													}				
													}
													// Returning false leaves the event to the view's own
													// touch handling, so zoom still works.
													return false;
												}			
											});
											spinner.setVisibility(View.GONE);
										}							
									}       
								};
								resourceLoadingTask.execute();
							}
						}
					}});
		}
		// Loads are only started above; they finish asynchronously after this returns.
		super.onResume();
	}

	/**
	 * Below Android M permissions are granted at install, so this returns true.
	 */
	private boolean checkStorePermission() {
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M
				|| PermissionCheck.HasStoragePermission(this)) {
			return true;
		} else {
			return false;
		}
	}	

	/**
	 * Storage permission is checked, and requested if missing, only when ShowAllRequestPermissions
	 * returns false.
	 */
	private void StoragePermissionCheck(Activity activity) {
		if (!PermissionCheck.ShowAllRequestPermissions(activity)) {
			if (!PermissionCheck.HasStoragePermission(activity)) {
				Log.e("DetailActivity","Storage permission is deny");
				PermissionCheck.ShowStorageRequestPermissions(activity);
			} else {
				Log.d("DetailActivity","Storage permission is allow");
			}
		}
	}
}
