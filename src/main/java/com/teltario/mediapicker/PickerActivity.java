/*
 * Runs a media picker screen where the user gathers photos or videos into a tray from local
 * folders, Facebook albums or Drive folders, then hands the chosen files back to the caller or to
 * a named next activity. The action bar list picks the source through checkAccountPermission and
 * selectSpinnerIndex. selectSpinnerIndex tells FolderControlView which cloud type to show, and its
 * listener callbacks load the matching grid adapter into gridView. Taps on grid cells go through
 * imageAdapterListener into the TradeBarView tray (candidateControlView). When Next is pressed,
 * setResultAndFinish maps each source to a local path; if some remote files are not cached yet, it
 * binds BitmapDownloadService and finishes from the service callbacks through progressHandler and
 * goToNextActivity. The sleep, spinnerWork and isInBackground flags, plus static fields kept
 * across instances, decide when those callbacks are allowed to act.
 */
package com.teltario.mediapicker;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.OnNavigationListener;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.mediapicker.CloudAccountCenter.PickerAccount;
import com.teltario.mediapicker.FolderControlView.FolderControlViewListener;
import com.teltario.mediapicker.FolderView.CloudType;
import com.teltario.mediapicker.TradeBarView.TradeBarViewListener;
import com.teltario.mediapicker.drive.DriveAlbum;
import com.teltario.mediapicker.drive.DriveDataCenter;
import com.teltario.mediapicker.drive.DriveDataCenter.DriveDataCenterListenetr;
import com.teltario.mediapicker.drive.DriveGridAdapter;
import com.teltario.mediapicker.drive.DriveImage;
import com.teltario.mediapicker.facebook.FBAlbum;
import com.teltario.mediapicker.facebook.FBAlbum.FBAlbumListenetr;
import com.teltario.mediapicker.facebook.FBDataCenter;
import com.teltario.mediapicker.facebook.FBDataCenter.FBDataCenterListenetr;
import com.teltario.mediapicker.facebook.FBImage;
import com.teltario.mediapicker.facebook.FBImageGridAdapter;
import com.teltario.mediapicker.imageutil.BitmapDownloadService;
import com.teltario.mediapicker.imageutil.IServiceDownloader;
import com.teltario.mediapicker.imageutil.IServiceDownloaderCallback;
import com.teltario.mediapicker.imageutil.SmartImageView;
import com.teltario.mediapicker.imageutil.VideoLengthCache;
import com.teltario.mediapicker.imageutil.WebImage;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

/**
 * The lint suppression covers the framework calls made behind SDK_INT checks, such as
 * isInMultiWindowMode and removeOnGlobalLayoutListener; the class keeps every view reference in
 * fields, and setupAllViews re-finds them after each re-inflation.
 */
@SuppressLint("NewApi")
public class PickerActivity extends Activity {

	/**
	 * Static, and also saved to preferences by doCapture, because the camera result (request 300)
	 * may reach a new instance; onActivityResult reloads it from Tool.restoreCapturePhotoPath
	 * before using it.
	 */
	private static String captureFilePath;

	private MenuItem cameraItem;
	private MenuItem refreshItem;
	private MenuItem addCloudItem;
	private ProgressDialog ringProgressDialog;
	private GoogleAccountCredential mCredential;
	/**
	 * gridViewScrollComplete(boolean) stores its argument here, and the no-argument form stops
	 * walking the visible cells as soon as this is true.
	 */
	private boolean gridViewLoading = false;
	/**
	 * Counts calls to selectSpinnerIndex; from the second call on, the new-item icon is hidden and
	 * the spinner is recorded as used in shared preferences.
	 */
	private int spinnerSelectCount = 0;
	/**
	 * Set when the spinning refresh view is installed and cleared when it is removed, so repeated
	 * start or stop calls change the menu item only once.
	 */
	private boolean refreshAnimating = false;
	/**
	 * True hides the refresh menu item; onCreateOptionsMenu sets it from the folder view's cloud
	 * type, and selectSpinnerIndex sets it again before the menu is invalidated.
	 */
	private boolean hideMenuState = true;
	/**
	 * The caller's intent extras; goToNextActivity reuses this bundle to carry the "FilePath"
	 * array out, so every caller extra travels back with the result.
	 */
	private Bundle extraBundle = null;
	/**
	 * Starts true, is set true by onStop and false by onResume, onRestoreInstanceState and
	 * onConfigurationChanged; while it is true, setupAllViews and the image-data callbacks do
	 * nothing.
	 */
	private boolean sleep = true;
	/**
	 * True while CloudListActivity is open (request 500), so setupAllViews does not reselect a
	 * stored spinner index underneath it.
	 */
	private boolean isFromCloudlist = false;
	/**
	 * Orientation recorded at onCreate, onStop and selectSpinnerIndex; onResume rebuilds every
	 * view when the current orientation differs from it.
	 */
	private int currentOrientation = 0;
	/**
	 * Spinner index to reapply after a rebuild; -1 (CN SKU) makes setupAllViews refresh the folder
	 * view instead.
	 */
	private int restoreSpinnerIndex = -1;
	/**
	 * Shown progress is downloadPosition plus downloadCountDelta, where the delta counts remote
	 * sources already present in the download cache; e.g. 2 files reported done plus 1 cached
	 * shows 3.
	 */
	private int downloadPosition = 0;
	private int downloadCountDelta = 0;
	private ProgressDialog processDialog;
	private boolean hideUIFlag = false;
	/**
	 * Static; cleared by cloudServicePick so onResume does not resync accounts while the cloud
	 * list is open, and set again one second after its result is handled.
	 */
	private static boolean needRefreshSpinner = true;
	/**
	 * Static last selected source position; positions equal to the "add cloud" slot are not
	 * stored, so it always refers to local or an account.
	 */
	private static int actionBarSpinnerIndex = 0;
	/**
	 * One toast reused by showToast and showErrorToast, so a new message replaces the one on
	 * screen instead of queueing behind it.
	 */
	private static Toast sToast = null;
	private String isSpinnerSelected = "";
	private String isFacebookSelected = "";
	private String isDriveSelected = "";
	/**
	 * True from onPause until onResume; goToNextActivity does not start the next activity while it
	 * is true, and onResume retries with path_array.
	 */
	private boolean isInBackground = false;
	private boolean isClickNextButton = false;
	/**
	 * Final list of local paths produced by setResultAndFinish or by the download service; kept so
	 * onResume can finish the hand-off after the user returns.
	 */
	private String[] path_array;
	/**
	 * Together with selectedFolderID, lets a Drive folder click skip reloading when the same
	 * folder is clicked with the same image count; selectSpinnerIndex resets both so the first
	 * click after a source switch always loads.
	 */
	private int cotent_size = 0;	
	private String selectedFolderID = "";
	/**
	 * When false, selectSpinnerIndex only refreshes the menu and does not switch the folder view;
	 * code that calls spinnerAdapter.setAccounts clears it so the selection fired by the adapter
	 * change does not reload content.
	 */
	private boolean spinnerWork = true;
	/**
	 * Account count saved in onStop; the cloud-list result compares against it to tell whether an
	 * account was really added.
	 */
	private int current_total_acc_num;
	/**
	 * Static so isMultiWindowMode can be read without an instance; refreshed by
	 * setIsInMultiWindowMode and read by the column-count logic in setupAllViews.
	 */
	private static boolean mIsInMultiWindowMode = false;

	/**
	 * Set from the request 1003 result; onWindowFocusChanged recreates the activity once focus
	 * returns.
	 */
	private boolean mNeedRecreate = false;

	/**
	 * Time of the contacts permission request, compared in onRequestPermissionsResult to detect an
	 * immediate denial.
	 */
	private long mRequestTimeMillis;
	private AlertDialog mContactsPermissionDialog;

	/**
	 * Message shown by checkStorgePremission when storage access is missing and no rationale is
	 * due; callers set it to their own camera or account text first.
	 */
	private String storgePremissionString = "";

	/**
	 * One listener shared by the local, Facebook and Drive grid adapters; it links their selection
	 * buttons to the tray and to the folder checkboxes.
	 */
	private ImageAdapterListener imageAdapterListener = new ImageAdapterListener() {
		@Override
		public boolean selectedButtonSelected(boolean buttonState,
				String imageID, String thumbnailUrl, String sourceUrl) {
			boolean ret = false;

			// The tray is expanded on every toggle, including removals; a removal that leaves it
			// empty collapses it again below.
			expandTradeBarPanel();

			if (buttonState) {

				// Size before the add, compared afterwards to see whether the tray actually grew.
				int currentCount = candidateControlView.getThumbnailList()
						.size();

				String account = null;
				// Only sources with this URL prefix carry the saved user account into the tray;
				// all others get a null account.
				if (sourceUrl.startsWith("https://doc")) {
					account = Tool.restoreUserAccount(PickerActivity.this);
				}
				ret = candidateControlView.addCandidate(imageID, thumbnailUrl,
						sourceUrl, account, folderControlView
								.getSelectedFolder().getAlbumId(), false);
				if (ret == false) {
					showErrorToast(null);
				} else {
					int newCount = candidateControlView.getThumbnailList()
							.size();
					// addCandidate reported success but the list did not grow, so every existing
					// adapter is redrawn to make the cells match the tray again.
					if (currentCount == newCount) {
						if (localImageAdapter != null) {
							localImageAdapter.notifyDataSetChanged();
						}

						if (fbImageGridAdapter != null) {
							fbImageGridAdapter.notifyDataSetChanged();
						}
						if (driveGridAdapter != null) {
							driveGridAdapter.notifyDataSetChanged();
						}
					}

					folderControlView.forceCheck();
				}
			} else {
				// Folder checkboxes are rebuilt from the album IDs still in the tray, so a folder
				// with no remaining picks loses its check.
				candidateControlView.removeCandidate(imageID, thumbnailUrl);
				folderControlView
						.refreshFolderCheckboxWithAlbumIDs(candidateControlView
								.getAlbumIdList());
				if (candidateControlView.getThumbnailList().size() == 0) {
					closeTradeBarPanel(false);

					// clear all checked
					folderControlView.clearCheckbox();
				}
				// A removal is always reported as accepted.
				ret = true;
			}

			return ret;
		}

		@Override
		public void showDetailButtonDidClicked(String thumbnailUrl,
				String sourceUrl) {

			// In video mode a tap plays the clip directly; otherwise DetailActivity opens with
			// request 400, and the result handler reads the same three keys back to add or drop
			// the item.
			if (Tool.getIsVideoshow()) {// click the thumbnail can play video
				previewVideo(sourceUrl);
			} else {
				Intent intent = new Intent();
				intent.setClass(PickerActivity.this, DetailActivity.class);

				Bundle bundle = new Bundle();
				bundle.putString("THUMBNAIL_DATA", thumbnailUrl);

				boolean inCandidate = false;

				if (candidateControlView.getThumbnailList().contains(
						thumbnailUrl)) {
					inCandidate = true;
				}

				bundle.putString("SOURCE_DATA", sourceUrl);
				bundle.putBoolean("IS_IN_CANDIDATE", inCandidate);

				intent.putExtras(bundle);

				startActivityForResult(intent, 400);
			}
		}

		// NEW_TASK lets the external player start independently, and the read grant covers content
		// URIs passed as the source.
		private void previewVideo(String filePath) {
			Intent videointent = new Intent(Intent.ACTION_VIEW)
					.setDataAndType(Uri.parse(filePath), "video/*")
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			videointent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(videointent);
		}

		@Override
		public ArrayList<String> candidateList() {
			return candidateControlView.getThumbnailList();
		}

		@Override
		public ArrayList<String> candidateIDList() {
			return candidateControlView.getIDList();
		}
	};

	private GridView gridView;
	private LocalImageAdapter localImageAdapter;
	private TradeBarView candidateControlView;
	private FolderControlView folderControlView;
	private TextView noItemText;
	private ActionBarSpinnerAdapter spinnerAdapter;
	private FBImageGridAdapter fbImageGridAdapter;
	private DriveGridAdapter driveGridAdapter;
	private ImageView newIcon;
	private SlidingUpPanelLayout slidingUpPanelLayout;
	private boolean needScrollBack = true;
	private boolean needScrollUp = true;

	/**
	 * Receives the tray's own events: Next, Cancel, the empty-tray notice, removal of a single
	 * item and bucket lookups.
	 */
	private TradeBarViewListener candidateControlViewListener = new TradeBarViewListener() {
		@Override
		public void nextButtonDidClicked() {
			// Next needs at least one source; otherwise isClickNextButton is raised so onResume
			// can retry the hand-off if it was held back.
			if (candidateControlView.getSourceList().size() == 0) {
				showErrorToast("Must select at least 1 pic!");
			} else {
				isClickNextButton = true;
				setResultAndFinish();
			}
		}

		@Override
		public void cancelButtonDidClicked() {

			// Cancel only collapses the panel and clears folder checks here, then redraws every
			// adapter so the grid buttons match the tray state.
			closeTradeBarPanel(false);

			// clear all checked
			folderControlView.clearCheckbox();

			if (localImageAdapter != null) {
				localImageAdapter.notifyDataSetChanged();
			}

			if (fbImageGridAdapter != null) {
				fbImageGridAdapter.notifyDataSetChanged();
			}
			if (driveGridAdapter != null) {
				driveGridAdapter.notifyDataSetChanged();
			}

		}

		@Override
		public void noCandidateInPool() {
			closeTradeBarPanel(false);

			// clear all checked
			folderControlView.clearCheckbox();
		}

		@Override
		public void candidateViewClearButtonDidClicked(CandiadateView view) {

			// Only the visible grid cell whose image ID matches the removed item is updated, then
			// folder checks are recomputed from the remaining album IDs.
			refreshVisibleGridItem(view);
			folderControlView
					.refreshFolderCheckboxWithAlbumIDs(candidateControlView
							.getAlbumIdList());

		}

		@Override
		public String getCandidateBucketID(String path) {
			// Returns an empty string when the folder view is not yet available.
			String albumID = "";
			if (folderControlView != null) {
				albumID = folderControlView.getBucketIDWithPath(path);
			}

			return albumID;
		}
	};

	/**
	 * Drives the grid from FolderControlView: folder clicks, source switches, select-all and
	 * unselect-all, refresh permission and UI-ready notices.
	 */
	private FolderControlViewListener folderControlViewListener = new FolderControlViewListener() {

		@Override
		public void localFolderDidClicked(ArrayList<String> pathes,
				String folderName) {
			// Pending thumbnail loads for the previous folder are cancelled before the grid
			// content changes.
			SmartImageView.cancelAllTasks();
			showNoDataHint(false, false);

			// An empty folder shows the no-items text, disables panel sliding and raises the text
			// above the grid so it stays visible.
			if (pathes.size() == 0) {
				showNoDataHint(true, false);

				localImageAdapter.setImageData(pathes);
				gridView.setAdapter(localImageAdapter);

				if (slidingUpPanelLayout != null) {
					slidingUpPanelLayout.setSlidingEnabled(false);
					noItemText.getParent().bringChildToFront(noItemText);
				}
			} else {
				showNoDataHint(false, false);

				if (slidingUpPanelLayout != null) {
					slidingUpPanelLayout.setSlidingEnabled(true);
				}

				// Closes any loading dialog left open by forceRefreshFolders or the SD card
				// listener once a non-empty folder arrives.
				hideLoadingDialog();

				if (slidingUpPanelLayout != null) {
					slidingUpPanelLayout.setSlidingEnabled(true);
				}

				// A fresh adapter is built for each non-empty folder click, so no cell state
				// carries over from the previous folder.
				localImageAdapter = new LocalImageAdapter(PickerActivity.this);
				localImageAdapter
						.setLocalImageAdapterListener(imageAdapterListener);
				localImageAdapter.setImageData(pathes);
				gridView.setAdapter(localImageAdapter);

				// One-shot layout listener: visible positions are only valid after the grid lays
				// out the new adapter, so thumbnail loading waits for that pass and then
				// unregisters itself.
				gridView.getViewTreeObserver()
						.addOnGlobalLayoutListener(
								new ViewTreeObserver.OnGlobalLayoutListener() {
									@Override
									public void onGlobalLayout() {
										gridView.getViewTreeObserver()
												.removeOnGlobalLayoutListener(
														this);
										gridViewScrollComplete();
									}
								});
			}
		}

		@Override
		public void localFolderDidLongClicked(String folderName) {
			showErrorToast(folderName);
		}

		@Override
		public void imageDataChanged() {

			// Skipped while stopped; otherwise the tray refreshes now and once more after one
			// second.
			if (sleep == false) {
				candidateControlView.refresh();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						candidateControlView.refresh();
					}
				}, 1000);
			}

		}

		@Override
		public void imageDataChangedNotNeedRefresh() {
			if (sleep == false) {
				candidateControlView.refresh();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						candidateControlView.refresh();
					}
				}, 1000);
			}
		}

		// Adds up to MaxPhotoCount+1 items from the start of the current grid; e.g. with a max of
		// 10, a 25-item folder scans 11 items and a 5-item folder scans 5. It returns whether
		// anything was attempted, and only runs while the tray is below its maximum and the folder
		// is not already fully selected.
		@Override
		public boolean canSelectAll() {

			boolean ret = false;

			if (candidateControlView.getThumbnailList().size() < candidateControlView
					.getMaxPhotoCount() && !isAllSelected()) {

				if (folderControlView.getCurrentCloudType() == CloudType.None) {
					// The grid is scrolled to the top first so the newly checked cells are the
					// visible ones that get reloaded.
					gridView.setAdapter(localImageAdapter);
					gridView.setSelection(0);
					gridViewScrollComplete(false);

					int next_count = 0;

					if (candidateControlView.getMaxPhotoCount() + 1 < localImageAdapter
							.getCount()) {
						next_count = candidateControlView.getMaxPhotoCount() + 1;
					} else {
						next_count = localImageAdapter.getCount();
					}

					boolean status = false;
					boolean normal_status = false;
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;

					for (int i = 0; i < next_count; i++) {
						String path = (String) localImageAdapter.getItem(i);

						if (candidateControlView.getThumbnailList().contains(
								path) == false) {
							status = true;
							// A bounds-only decode tells whether the file is a readable image;
							// width and height of -1 mean it is not, and in photo mode that file
							// is skipped with a not-found toast.
							Tool.decodeFile(path, options);
							if (options.outWidth == -1 && options.outHeight == -1) {
								if (Tool.isVideoshow == false) {
									showToast(getResources().getString(
											R.string.file_not_found));
									status = false;
								}
							} else {
								status = true;
								normal_status = true;
								ret = candidateControlView.addCandidate(path,
										path, path, null, folderControlView
												.getSelectedFolder()
												.getAlbumId(), false);
								// The first refused add stops the loop, because the tray is full.
								if (ret == false) {
									showErrorToast(null);
									break;
								}
							}
						}
					}

					localImageAdapter.notifyDataSetChanged();
					gridView.getViewTreeObserver()
							.addOnGlobalLayoutListener(
									new ViewTreeObserver.OnGlobalLayoutListener() {
										@Override
										public void onGlobalLayout() {
											gridView.getViewTreeObserver()
													.removeOnGlobalLayoutListener(
															this);
											gridViewScrollComplete(false);
										}
									});

					expandTradeBarPanel();
					// True when at least one unselected item was found, even if the decode check
					// then skipped it in video mode.
					ret = status || normal_status;
				} else if (folderControlView.getCurrentCloudType() == CloudType.Facebook) {
					gridView.setAdapter(fbImageGridAdapter);
					gridView.setSelection(0);
					gridViewScrollComplete(false);

					int next_count = 0;

					if (candidateControlView.getMaxPhotoCount() + 1 < fbImageGridAdapter
							.getCount()) {
						next_count = candidateControlView.getMaxPhotoCount() + 1;
					} else {
						next_count = fbImageGridAdapter.getCount();
					}

					for (int i = 0; i < next_count; i++) {
						FBImage image = (FBImage) fbImageGridAdapter.getItem(i);

						// Cloud items are matched by image ID, not by path, when deciding whether
						// they are already in the tray.
						if (!candidateControlView.getIDList().contains(
								image.getId())) {
							boolean status = candidateControlView
									.addCandidate(image.getId(),
											image.getThumbnailUrl(),
											image.getSourceUrl(), null,
											folderControlView.getSelectedFolder()
													.getAlbumId(), false);

							if (status == false) {
								showErrorToast(null);
								break;
							}
						}
					}

					fbImageGridAdapter.notifyDataSetChanged();
					gridView.getViewTreeObserver()
							.addOnGlobalLayoutListener(
									new ViewTreeObserver.OnGlobalLayoutListener() {
										@Override
										public void onGlobalLayout() {
											gridView.getViewTreeObserver()
													.removeOnGlobalLayoutListener(
															this);
											gridViewScrollComplete(false);
										}
									});

					expandTradeBarPanel();
					ret = true;
				} else if (folderControlView.getCurrentCloudType() == CloudType.Drive) {
					gridView.setAdapter(driveGridAdapter);
					gridView.setSelection(0);
					gridViewScrollComplete(false);

					int next_count = 0;

					if (candidateControlView.getMaxPhotoCount() + 1 < driveGridAdapter
							.getCount()) {
						next_count = candidateControlView.getMaxPhotoCount() + 1;
					} else {
						next_count = driveGridAdapter.getCount();
					}

					Tool.log("Count " + next_count);

					for (int i = 0; i < next_count; i++) {
						DriveImage image = (DriveImage) driveGridAdapter
								.getItem(i);

						if (!candidateControlView.getIDList().contains(
								image.getId())) {
							// Drive picks also store the saved account, matching what single-tap
							// selection does for these sources.
							boolean status = candidateControlView
									.addCandidate(image.getId(),
											image.getThumbnailUrl(),
											image.getSourceUrl(),
											Tool.restoreUserAccount(PickerActivity.this),
											folderControlView.getSelectedFolder().getAlbumId(), false);

							if (status == false) {
								showErrorToast(null);
								break;
							}
						}
					}

					driveGridAdapter.notifyDataSetChanged();
					gridView.getViewTreeObserver()
							.addOnGlobalLayoutListener(
									new ViewTreeObserver.OnGlobalLayoutListener() {
										@Override
										public void onGlobalLayout() {
											gridView.getViewTreeObserver()
													.removeOnGlobalLayoutListener(
															this);
											gridViewScrollComplete(false);
										}
									});

					expandTradeBarPanel();
					ret = true;
				}
			} else {
				// Reached when the tray is full or everything is already selected; the toast is
				// shown only in the full case.
				if (isAllSelected() == false) {
					showErrorToast(null);
				}
			}

			return ret;
		}

		@Override
		public void unSelectAll() {

			// Removes only the current folder's items from the tray, chosen by parent directory
			// for local files and by adapter membership for cloud IDs.
			if (folderControlView.getCurrentCloudType() == CloudType.None) {
				gridView.setAdapter(localImageAdapter);
				gridView.setSelection(0);
				gridViewScrollComplete(false);

				if (folderControlView.getSelectedFolder() != null) {

					// Iterates over a copy because forceRemoveCandidate changes the tray list
					// during the loop.
					ArrayList<String> candidateList = new ArrayList<String>(
							candidateControlView.getThumbnailList());

					for (String thumbPath : candidateList) {
						File file = new File(thumbPath);

						String folderPath = file.getParentFile()
								.getAbsolutePath();

						// Case-insensitive compare between each candidate's parent directory and
						// the selected folder's local path.
						if (folderPath.equalsIgnoreCase(folderControlView
								.getSelectedFolder().getLocalPath())) {
							candidateControlView.forceRemoveCandidate(
									thumbPath, thumbPath);
						}
					}
				}
				localImageAdapter.notifyDataSetChanged();
				gridView.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								gridView.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
								gridViewScrollComplete(false);
							}
						});

				if (candidateControlView.getThumbnailList().size() == 0) {
					closeTradeBarPanel(false);
				}
			} else if (folderControlView.getCurrentCloudType() == CloudType.Facebook) {
				gridView.setAdapter(fbImageGridAdapter);
				gridView.setSelection(0);
				gridViewScrollComplete(false);

				if (folderControlView.getSelectedFolder() != null) {

					ArrayList<String> ids = new ArrayList<String>()
					;
					ids.addAll(candidateControlView.getIDList());
					for (String imageID : ids) {
						if(fbImageGridAdapter.containsImageID(imageID)){
							candidateControlView.forceRemoveCandidate(imageID,
									"");
						}
					}

				}

				gridView.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								gridView.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
								gridViewScrollComplete(false);
							}
						});

				if (candidateControlView.getThumbnailList().size() == 0) {
					closeTradeBarPanel(false);
				}

			} else if (folderControlView.getCurrentCloudType() == CloudType.Drive) {
				gridView.setAdapter(driveGridAdapter);
				gridView.setSelection(0);
				gridViewScrollComplete(false);

				if (folderControlView.getSelectedFolder() != null) {
					ArrayList<String> ids = new ArrayList<String>(); 
					ids.addAll(candidateControlView.getIDList());
					for (String imageID : ids) {
						if(driveGridAdapter.containsImageID(imageID)){
							candidateControlView.forceRemoveCandidate(imageID,
									"");
						}
					}
				}

				gridView.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								gridView.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
								gridViewScrollComplete(false);
							}
						});

				if (candidateControlView.getThumbnailList().size() == 0) {
					closeTradeBarPanel(false);
				}
			}
		}

		@Override
		public boolean canRefresh() {
			// A refresh is refused while the download service reports an active download; a
			// RemoteException counts as not downloading.
			if(downloadService != null){
				try {
					if(downloadService.isDownloading() == true){
						return false;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		
		@Override
		public ArrayList<String> getCheckedAlbumList() {
			return candidateControlView.getAlbumIdList();
		}

		@Override
		public void localFolderUIReady() {

			// Once the folder list is built, tray items are updated and the folder checkboxes are
			// re-derived from their album IDs.
			candidateControlView.updateAllCandidate();

			folderControlView
					.refreshFolderCheckboxWithAlbumIDs(candidateControlView
							.getAlbumIdList());
		}

		@Override
		public void notifyClearUI() {

			// Creates the local adapter lazily and blanks the grid with an empty list.
			if (localImageAdapter == null) {
				localImageAdapter = new LocalImageAdapter(PickerActivity.this);
				localImageAdapter
						.setLocalImageAdapterListener(imageAdapterListener);
			}

			if (gridView != null) {
				localImageAdapter.setImageData(new ArrayList<String>());
				gridView.setAdapter(localImageAdapter);
			}
		}

		// Handles a click on a Facebook album or Drive folder and points the grid at the matching
		// adapter.
		@Override
		public void cloudFolderDidClicked(FolderView selectView) {
			SmartImageView.cancelAllTasks();
			showNoDataHint(false, false);

			if (slidingUpPanelLayout != null) {
				slidingUpPanelLayout.setSlidingEnabled(true);
			}

			Tool.checknetworkStatus(PickerActivity.this, true);

			if (selectView.getCloudType() == CloudType.Facebook) {
				FBAlbum fbAlbum = selectView.getFBAlbum();

				if (fbAlbum != null) {
					if (fbImageGridAdapter == null) {
						fbImageGridAdapter = new FBImageGridAdapter(
								PickerActivity.this);
					}

					fbImageGridAdapter
							.setFBImageGridAdapterListener(imageAdapterListener);

					// A cached album is used as is; otherwise images are fetched, and
					// fbAlbumListenetr fills the grid when they arrive.
					if (FBAlbum.restoreCacheFBalbum(fbAlbum) == false) {
						fbAlbum.getImages(fbAlbumListenetr);
					}
					
					// Images already held by the album object are shown at once, without waiting
					// for the fetch.
					if (fbAlbum.getImages().size() > 0) {
						fbImageGridAdapter.setFBAlbum(fbAlbum);
					}

					gridView.setAdapter(fbImageGridAdapter);
					getActionBar().setDisplayHomeAsUpEnabled(true);

					gridView.getViewTreeObserver()
							.addOnGlobalLayoutListener(
									new ViewTreeObserver.OnGlobalLayoutListener() {
										@Override
										public void onGlobalLayout() {
											gridView.getViewTreeObserver()
													.removeOnGlobalLayoutListener(
															this);
											gridViewScrollComplete(false);
										}
									});

					selectedFolderID = selectView.getAlbumId();
				}

			} else if (selectView.getCloudType() == CloudType.Drive) {
				SmartImageView.cancelAllTasks();

				// Reloads only when the folder ID or its image count changed, so repeated clicks
				// on an unchanged Drive folder keep the current grid.
				if (cotent_size != selectView.getDriveAlbum().getImages()
						.size()
						|| !selectedFolderID
								.equalsIgnoreCase(selectView.getAlbumId())) {

					cotent_size = selectView.getDriveAlbum().getImages().size();
					selectedFolderID = selectView.getAlbumId();

					if (driveGridAdapter == null) {
						driveGridAdapter = new DriveGridAdapter(
								PickerActivity.this);
					}

					driveGridAdapter
							.setGridAdapterListener(imageAdapterListener);

					gridView.setAdapter(driveGridAdapter);
					driveGridAdapter.setImageData(selectView.getDriveAlbum());

					gridView.getViewTreeObserver()
							.addOnGlobalLayoutListener(
									new ViewTreeObserver.OnGlobalLayoutListener() {
										@Override
										public void onGlobalLayout() {
											gridView.getViewTreeObserver()
													.removeOnGlobalLayoutListener(
															this);
											gridViewScrollComplete(false);
										}
									});
				}
			}
		}

		// Clears the grid, then starts loading for the new source; choosing local only hides the
		// grid and its text until the folder view supplies content.
		@Override
		public void changeFolderType(CloudType preType, CloudType newType) {
			SmartImageView.cancelAllTasks();

			if (localImageAdapter != null) {
				localImageAdapter.setImageData(new ArrayList<String>());
				gridView.setAdapter(localImageAdapter);
			}

			if (newType == CloudType.None) {
				showNoDataHint(true, true);
			} else if (newType == CloudType.Facebook) {

				if (Tool.checknetworkStatus(PickerActivity.this, true)) {
					updateFacebookData();
				}

			} else if (newType == CloudType.Drive) {

				if (Tool.checknetworkStatus(PickerActivity.this, true)) {
					String account = Tool.restoreUserAccount(PickerActivity.this);
					DriveDataCenter driveCenter = DriveDataCenter
							.getDriveManager(account);
					// A center already loading just shows the loading state, so a second fetch is
					// not started for the same account.
					if (driveCenter != null && driveCenter.getIsLoading()) {
						showNoDataHint(true, true);
						showLoadingDialog();
						rotateRefreshButton();
					} else {
						if (driveCenter != null) {
							driveCenter.setContext(PickerActivity.this);
						}

						ArrayList<String> spacebases = new ArrayList<String>();
						spacebases
								.add("https://www.googleapis.com/auth/drive");
						spacebases
								.add("https://www.googleapis.com/auth/drive.appdata");

						// The credential holds both Drive scopes; without a saved account nothing
						// is loaded.
						mCredential = GoogleAccountCredential.usingOAuth2(
								PickerActivity.this, spacebases);

						if (account != null) {
							showNoDataHint(true, true);

							mCredential.setSelectedAccountName(account);
							// The token is fetched on a background task while the data center
							// starts its own update with driveDataListener.
							getAndUseAuthTokenInAsyncTask();

							if (driveCenter != null) {
								driveCenter
										.updateData(
												PickerActivity.this,
												driveDataListener);
							}
						}
					}
				}

			}
		}

	};

	/**
	 * Null until the service connection binds; setResultAndFinish binds it on the first call that
	 * needs downloads.
	 */
	private IServiceDownloader downloadService;

	/**
	 * Service callback: progress messages go through progressHandler (what 1 for the first report
	 * with count 0, 2 for later ones); finishDownload hands the paths on and keeps them in
	 * path_array so onResume can retry if the activity was in the background.
	 */
	private IServiceDownloaderCallback.Stub downloaderCallback = new IServiceDownloaderCallback.Stub() {
		@Override
		public void progress(int count, int max) throws RemoteException {
			Message msg = new Message();
			downloadPosition = count;

			if (count == 0) {
				msg.what = 1;
			} else {
				msg.what = 2;
			}

			progressHandler.sendMessage(msg);
		}

		@Override
		public void finishDownload(String[] path) throws RemoteException {
			Message msg = new Message();
			msg.what = 3;
			progressHandler.sendMessage(msg);
			goToNextActivity(path);

			path_array = path;
		}
	};

	/**
	 * Dispatches the results of every activity this screen starts; the request codes are paired
	 * with their senders below.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// Result of the permission page opened by checkStorgePremission; once set, mNeedRecreate
		// stays true until onWindowFocusChanged recreates the activity.
		case 1003:

			if (!mNeedRecreate)
				mNeedRecreate = PermissionCheck.PermissionCheckOnResult(this);

			break;
		// Result of CloudListActivity (request 500). A selected Drive or Facebook account is added
		// to the account list; spinnerWork is cleared so the adapter update does not switch the
		// source, and a delayed step selects the right entry.
		case 500: {
			int spinner_index = 0;

			if (resultCode == RESULT_OK) {
				int result = data.getIntExtra(
						"selected_cloud_service", -1);

				if (result != -1) {
					CloudAccountCenter.defaultChenter().setContext(this);
					FolderView.CloudType type = FolderView.CloudType
							.valusOf(result);

					// The credential is built lazily here because this result can arrive before
					// any Drive folder type was shown.
					if (type == FolderView.CloudType.Drive) {

						if (mCredential == null) {
							ArrayList<String> spacebases = new ArrayList<String>();
							spacebases
									.add("https://www.googleapis.com/auth/drive");
							spacebases
									.add("https://www.googleapis.com/auth/drive.appdata");

							mCredential = GoogleAccountCredential.usingOAuth2(
									this, spacebases);
						}

						String selectedAccount = Tool.restoreUserAccount(this);

						mCredential.setSelectedAccountName(selectedAccount);

						ArrayList<PickerAccount> cloudAccountList = CloudAccountCenter
								.defaultChenter().addAccount(selectedAccount,
										CloudType.Drive);

						if (spinnerAdapter != null) {
							spinner_index = CloudAccountCenter
									.defaultChenter().getIndexOfDriveAccount(
											selectedAccount);

							// With an unchanged selected index, the source is only re-selected if
							// the account count changed since onStop.
							if (spinner_index == actionBarSpinnerIndex) {
								if (current_total_acc_num != cloudAccountList
										.size()) {
									spinnerWork = false;
								}
								spinnerAdapter.setAccounts(cloudAccountList);
							} else {
								spinnerWork = false;
								spinnerAdapter.setAccounts(cloudAccountList);
							}
						}
					} else if (type == FolderView.CloudType.Facebook) {
						ArrayList<PickerAccount> cloudAccountList = CloudAccountCenter
								.defaultChenter().addAccount("facebook_name",
										CloudType.Facebook);

						if (spinnerAdapter != null) {
							spinner_index = CloudAccountCenter
									.defaultChenter().getFBIndex();
							if (spinner_index == actionBarSpinnerIndex) {
								spinnerAdapter.setAccounts(cloudAccountList);
							} else {
								spinnerWork = false;
								spinnerAdapter.setAccounts(cloudAccountList);
							}
						}
					}
				}
			} else {
				if (spinnerAdapter != null) {
					CloudAccountCenter.defaultChenter().setContext(this);
					spinnerWork = false;
					spinnerAdapter.setAccounts(CloudAccountCenter
							.defaultChenter().getAccountList());
					spinner_index = actionBarSpinnerIndex;
				}
			}

			isFromCloudlist = false;
			final int switch_index = spinner_index;
			Handler handler = new Handler();
			// After one second, a cleared spinnerWork is restored and the chosen index is
			// selected, falling back to actionBarSpinnerIndex when the index is -1 or contacts
			// permission is missing; spinner syncing in onResume is then re-enabled.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!spinnerWork) {
						spinnerWork = true;

						if(switch_index != -1 && ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED){
							getActionBar().setSelectedNavigationItem(switch_index);
						}else{
							getActionBar().setSelectedNavigationItem(actionBarSpinnerIndex);
						}
					}
					needRefreshSpinner = true;
				}
			}, 1000);

			break;
		}
		// Account chooser result. Null data stops the loading state and shows the no-items text;
		// otherwise the account is saved and a token fetch starts, relying on mCredential having
		// been built earlier.
		case 100:
			if (data == null) {
				hideLoadingDialog();
				stopRotateRefreshButton();
				showNoDataHint(true, false);
			} else {
				String accountName = data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

				if (accountName != null) {
					Tool.saveUserAccount(this, accountName);
					mCredential.setSelectedAccountName(accountName);
					getAndUseAuthTokenInAsyncTask();
				}
			}

			break;
		// Request 200 comes from the auth recovery paths in getAndUseAuthTokenBlocking; on success
		// the account is saved and a forced Drive update runs after a one-second delay.
		case 200:
			if (resultCode == RESULT_OK) {

				String driveAccount = data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

				showLoadingDialog();
				rotateRefreshButton();

				final String ACCOUNT = driveAccount;

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						try {
							Tool.saveUserAccount(PickerActivity.this, ACCOUNT);

							DriveDataCenter driveCenter = DriveDataCenter
									.getDriveManager(ACCOUNT);

							if (driveCenter != null) {
								driveCenter.forceUpdateData(PickerActivity.this,
										driveDataListener);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 1000);
			}
			break;
		// Camera result for doCapture: the folder view is told a photo was added, the file is
		// scanned, and it goes straight into the tray with an empty album ID.
		case 300:
			if (resultCode == PickerActivity.RESULT_OK) {

				captureFilePath = Tool.restoreCapturePhotoPath(PickerActivity.this);

				if (folderControlView != null) {
					folderControlView.notifyAddPhoto();
				}

				final File f = new File(captureFilePath);
				if (f.exists()) {
					MediaScannerConnection.scanFile(this,
							new String[] { f.getAbsolutePath() }, null,
							new OnScanCompletedListener() {
								// Runs after the media scan; the EXIF tag is mapped to degrees
								// (ROTATE_90 to 90, ROTATE_180 to 180, ROTATE_270 to 270) and only
								// a non-zero value is written into the MediaStore row.
								public void onScanCompleted(String path, Uri uri) {

									try {
										int exifOrientation;
										int rotate = 0;
										ExifInterface exif = new ExifInterface(
												path);
										exifOrientation = exif
												.getAttributeInt(
														ExifInterface.TAG_ORIENTATION,
														ExifInterface.ORIENTATION_NORMAL);

										switch (exifOrientation) {
										case ExifInterface.ORIENTATION_ROTATE_90:
											rotate = 90;
											break;
										case ExifInterface.ORIENTATION_ROTATE_180:
											rotate = 180;
											break;
										case ExifInterface.ORIENTATION_ROTATE_270:
											rotate = 270;
											break;
										default:
											break;
										}

										if (rotate != 0) {
											ContentValues cv = new ContentValues();
											cv.put(MediaStore.Images.ImageColumns.ORIENTATION, rotate);
											getContentResolver().update(uri, cv, null, null);
										}

									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
					// The tray add does not wait for the scan callback, which runs later.
					candidateControlView.addCandidate(captureFilePath,
							captureFilePath, captureFilePath, null, "", false);
					expandTradeBarPanel();
				}
			}
			break;

		// DetailActivity result (request 400): IS_IN_CANDIDATE now means the user wants the item
		// kept, so it is added when missing or removed when present, and all adapters are redrawn.
		case 400:
			if (resultCode == RESULT_OK) {
				String thumbnailUrl = data.getStringExtra("THUMBNAIL_DATA");
				String sourceUrl = data.getStringExtra("SOURCE_DATA");
				boolean add = data.getBooleanExtra("IS_IN_CANDIDATE", false);

				if (add) {
					if (!candidateControlView.getThumbnailList().contains(
							thumbnailUrl)) {
						String account = null;
						if (sourceUrl.startsWith("https://doc")) {
							account = Tool.restoreUserAccount(this);
						}

						String albumID = "";

						if (folderControlView != null) {
							albumID = folderControlView
									.getBucketIDWithPath(sourceUrl);
						}

						// Added with an empty image ID; its album ID comes from the folder view's
						// bucket lookup of the source path.
						candidateControlView.addCandidate("", thumbnailUrl,
								sourceUrl, account, albumID, false);
					}
				} else {
					if (candidateControlView.getThumbnailList().contains(
							thumbnailUrl)) {
						candidateControlView.removeCandidate(thumbnailUrl,
								thumbnailUrl);
					}
				}

				if (localImageAdapter != null) {
					localImageAdapter.notifyDataSetChanged();
				}

				if (fbImageGridAdapter != null) {
					fbImageGridAdapter.notifyDataSetChanged();
				}

				if (driveGridAdapter != null) {
					driveGridAdapter.notifyDataSetChanged();
				}
			}
			break;
		}
	}

	/**
	 * Builds the first UI, reads the caller's options and sets up the action bar spinner; the
	 * layout choice here mirrors setupAllViews.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

			if (isInMultiWindowMode()) {
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setContentView(R.layout.activity_picker_multiwindow_land);
				} else {
					setContentView(R.layout.activity_picker);
				}
			} else {
				setContentView(R.layout.activity_picker);
			}

		} else {
			setContentView(R.layout.activity_picker);
		}

		storgePremissionString = getResources().getString(R.string.storage_permission_text);

		// The result is ignored here; when storage is missing this call only shows the rationale
		// page or a toast.
		checkStorgePremission();

		registerSDCardListener();
		currentOrientation = getResources().getConfiguration().orientation;

		updateStatusBar();
		CloudAccountCenter.defaultChenter().setContext(this);
		CloudAccountCenter.defaultChenter().getAccountList();

		ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();

		actManager.getMemoryInfo(memInfo);

		long totalMemory = memInfo.totalMem;
		Tool.setTotalMemory(totalMemory);

		gridView = (GridView) findViewById(R.id.gridView);
		// After the first layout, the real column width becomes the global grid item size and
		// visible thumbnails start loading.
		gridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int size = gridView.getColumnWidth();
						gridView.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
						gridView.setClipToPadding(false);
						Tool.setGridItemSize(size);

						gridViewScrollComplete(false);
					}
				});
		gridView.setOnScrollListener(gridViewScrollListener);

		candidateControlView = (TradeBarView) findViewById(R.id.showup);
		candidateControlView
				.setShowupViewListener(candidateControlViewListener);

		folderControlView = (FolderControlView) findViewById(R.id.folder_control);

		folderControlView
				.setFolderControlViewListener(folderControlViewListener);

		noItemText = (TextView) findViewById(R.id.no_Item_Text);

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			extraBundle = bundle;

			boolean multiSelect = bundle.getBoolean("AllowMultiSelect",
					Tool.getAllowMultiSelect());

			Tool.setAllowMultiSelect(multiSelect);

			// MaxLimit of -1 (absent) keeps the default maximum; exactly 1 with multi-select off
			// turns on FX mode, which onCreateOptionsMenu uses to offer the camera item.
			int maxlimit = bundle.getInt("MaxLimit", -1);

			if (maxlimit != -1) {
				if (maxlimit == 1 && multiSelect == false) {
					Tool.setIsFX(true);
				} else {
					Tool.setIsFX(false);
				}

				Tool.setMAXPhotoCount(maxlimit);
				candidateControlView.setMaxCount(maxlimit);
			}

			if (bundle.containsKey("AppName")) {
				String appName = bundle.getString("AppName",
						Tool.getAppName());
				Tool.setAppName(appName);
			}

			// Files preselected by the caller go into the tray only when they still exist, each
			// with an empty album ID.
			if (bundle.containsKey("FilePath")) {
				ArrayList<String> file_path = bundle
						.getStringArrayList("FilePath");
				for (String path : file_path) {
					if (path != null) {
						File imageFile = new File(path);

						if (imageFile.exists()) {
							String albumID = "";

							candidateControlView.addCandidate(path, path, path,
									null, albumID, true);
							candidateControlView.scrollToRight();
						}
					}
				}

			}

			if (bundle.containsKey("Videoshow")) {

				Tool.setIsVideoshow(bundle.getBoolean("Videoshow", false));
			} else {
				Tool.setIsVideoshow(false);
			}

		}
		slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		if (slidingUpPanelLayout != null) {
			slidingUpPanelLayout.setPanelSlideListener(panelSlideListener);
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Tool.setDisplayMetrics(dm);

		isSpinnerSelected = SharedPrefUtils.getSpinnerSelected(this);
		isFacebookSelected = SharedPrefUtils.getFacebookSelected(this);
		isDriveSelected = SharedPrefUtils.getDriveSelected(this);

		setupActionBarSpinner();

		// Created here so folder callbacks that reach a non-null adapter before any folder click
		// still work.
		if (localImageAdapter == null) {
			localImageAdapter = new LocalImageAdapter(PickerActivity.this);
			localImageAdapter.setLocalImageAdapterListener(imageAdapterListener);
		}

		setIsInMultiWindowMode();

		candidateControlView.setMultiWindowLayout();
	}

	/**
	 * Saves the tray as five parallel lists, where index i of each describes the same candidate,
	 * plus the spinner index and, during a download, the download position.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		ArrayList<String> thumbList = new ArrayList<String>();
		ArrayList<String> srcList = new ArrayList<String>();
		ArrayList<String> albumIdList = new ArrayList<String>();
		ArrayList<String> accountList = new ArrayList<String>();
		ArrayList<String> idList = new ArrayList<String>();

		if (candidateControlView != null
				&& candidateControlView.getThumbnailList().size() > 0) {
			for (CandiadateView candidate : candidateControlView
					.getCandidateList()) {
				thumbList.add(candidate.getThumbnailUrl());
				srcList.add(candidate.getSourceUrl());
				albumIdList.add(candidate.getAlbumId());
				accountList.add(candidate.getAccount());
				idList.add(candidate.getImageID());
			}
		}

		outState.putStringArrayList("thumbList", thumbList);
		outState.putStringArrayList("srcList", srcList);
		outState.putStringArrayList("albumIdList", albumIdList);
		outState.putStringArrayList("accountList", accountList);
		outState.putStringArrayList("idList", idList);
		outState.putInt("restoreSpinnerIndex", getActionBar()
				.getSelectedNavigationIndex());

		if (downloadService != null) {
			try {
				if (downloadService.isDownloading() == true) {
					outState.putBoolean("RestoreDownload", true);
					outState.putInt("DownloadPosition", downloadPosition);
				}

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds the views first, then refills the tray from the saved parallel lists; a download
	 * that was running is resumed through setResultAndFinish.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		ArrayList<String> thumbList = savedInstanceState
				.getStringArrayList("thumbList");
		ArrayList<String> srcList = savedInstanceState
				.getStringArrayList("srcList");
		ArrayList<String> albumIdList = savedInstanceState
				.getStringArrayList("albumIdList");
		ArrayList<String> accountList = savedInstanceState
				.getStringArrayList("accountList");
		ArrayList<String> idList = savedInstanceState
				.getStringArrayList("idList");

		// Cleared before setupAllViews, which does nothing while sleep is true.
		sleep = false;

		try {
			if (Tool.isCNSku(this) == false) {
				restoreSpinnerIndex = savedInstanceState
						.getInt("restoreSpinnerIndex");

				try {
					getActionBar().setSelectedNavigationItem(restoreSpinnerIndex);
				}catch (Exception ex){
					Log.d("PickerActivity", "Exception:"+ex);
				}
			} else {
				restoreSpinnerIndex = -1;
			}
		}catch(IllegalStateException e){
			e.printStackTrace();
		}

		setupAllViews();

		if (candidateControlView != null) {
			candidateControlView.removeAllCandidate();
			// Candidates are restored only when the thumbnail, source, album and account lists are
			// all non-empty; a failure mid-loop keeps the items added so far.
			if (thumbList.size() > 0 && srcList.size() > 0
					&& albumIdList.size() > 0 && accountList.size() > 0) {
				try {
					for (int i = 0; i < thumbList.size(); i++) {
						String thumburl = thumbList.get(i);
						String sourceUrl = srcList.get(i);
						String albumId = albumIdList.get(i);
						String accountName = accountList.get(i);
						String id = idList.get(i);

						candidateControlView.addCandidate(id, thumburl,
								sourceUrl, accountName, albumId, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		boolean restoreDownload = savedInstanceState.getBoolean(
				"RestoreDownload", false);
		downloadPosition = savedInstanceState.getInt("DownloadPosition", 0);

		if (restoreDownload == true) {
			if (candidateControlView != null) {
				// Tray buttons are disabled so the restored download cannot be started twice.
				candidateControlView.disableButtons();
			}
			setResultAndFinish();
		}
	}

	/**
	 * Re-checks contacts permission and account changes, wakes the folder view, and rebuilds the
	 * views if the orientation changed while stopped.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (Tool.isCNSku(this) == false) {

			if(ContextCompat.checkSelfPermission(PickerActivity.this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
				// Without contacts permission the picker is forced back to local photos.
				selectSpinnerIndex(0);
				spinnerWork = true;
			}
			
			// If the synced account count differs from the cached one, the adapter is reloaded and
			// the spinner resets to position 0.
			if (needRefreshSpinner) {
				int oldSize = CloudAccountCenter.defaultChenter()
						.getAccountList().size();
				ArrayList<PickerAccount> accounts = CloudAccountCenter
						.defaultChenter().syncAccounts();
				int size = accounts.size();

				if (oldSize != size) {
					spinnerWork = false;
					if (spinnerAdapter != null) {
						spinnerAdapter.setAccounts(accounts);
						spinnerWork = true;
						getActionBar().setSelectedNavigationItem(0);
					}
				}
			}
		}
		sleep = false;

		if (folderControlView != null) {
			folderControlView.notifyWakeUp();
		}

		if (currentOrientation != getResources().getConfiguration().orientation) {
			setupAllViews();
		} else {

			if (candidateControlView != null) {

				candidateControlView.refresh();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (candidateControlView != null) {
							candidateControlView.refresh();
						}
					}
				}, 1000);
			}
		}

		candidateControlView.setMultiWindowLayout();

		isInBackground = false;

		// Finishes a hand-off that was held back while the activity was in the background.
		if (isInBackground == false && isClickNextButton && path_array != null) {
			goToNextActivity(path_array);
		}
	}

	/**
	 * Order matters: dialogs and network work stop, then the download service is unbound and
	 * stopped and the SD receiver is unregistered before super; static caches and the account
	 * center's context are released afterwards.
	 */
	@Override
	protected void onDestroy() {

		if (folderControlView != null) {
			folderControlView.destoryHint();
		}

		if (processDialog != null) {
			if (processDialog.isShowing()) {
				processDialog.dismiss();
			}
			processDialog = null;
		}
		
		hideLoadingDialog();

		stopAllNetworkUpdate();

		Tool.clearCacheIfNecessary(this);

		if (downloadService != null) {
			unbindService(conn);
			Intent intent = new Intent(this, BitmapDownloadService.class);
			stopService(intent);
		}

		Tool.notifyFinishPicker();

		showNoDataHint(false, false);
		unregisterReceiver(sdcardListener);
		super.onDestroy();

		if (folderControlView != null) {
			folderControlView.onDestroy();
		}

		try {
			if (gridView != null) {
				gridView.setAdapter(null);
			}

			if (candidateControlView != null) {
				candidateControlView.removeAllCandidate();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		WebImage.clearMemoryCache();

		VideoLengthCache.release();
		FBDataCenter.onDestroy();
		DriveDataCenter.onDestroy();
		Tool.releaseResource();
		CloudAccountCenter.defaultChenter().setContext(null);

		if (sToast != null) {
			sToast = null;
		}

		isInBackground = false;
		isClickNextButton = false;

	}

	@Override
	protected void onPause() {
		super.onPause();

		isInBackground = true;
	}

	@Override
	public void onLowMemory() {
		Tool.log("Picker onLowMemory()");
		SmartImageView.cancelAllTasks();
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Pending thumbnail loads are cancelled when the UI is hidden, freeing the memory they
			// would use.
			if (level == Application.TRIM_MEMORY_UI_HIDDEN) {
				SmartImageView.cancelAllTasks();
			}
		}

		super.onTrimMemory(level);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles home, camera, refresh and add-cloud items; everything else goes to the framework.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			ret = true;
		} else if (item.getItemId() == R.id.menu_camera) {
			// The camera is refused once the tray is full, except in FX mode.
			if (candidateControlView.getThumbnailList().size() >= candidateControlView
					.getMaxPhotoCount() && Tool.getIsFX() == false) {

				showErrorToast(null);
			} else {

				// On M and later, the camera permission is requested (1001) only when storage is
				// already granted, and the capture starts from onRequestPermissionsResult.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					storgePremissionString = getResources().getString(R.string.camera_permission_text);
					if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						if(checkStorgePremission()){
							ActivityCompat.requestPermissions(PickerActivity.this,
									new String[]{android.Manifest.permission.CAMERA},
									1001);
						}
					} else {
						if(checkStorgePremission()){
							doCapture();
						}

					}
				}else{
					doCapture();
				}
			}
			ret = true;
		} else if (item.getItemId() == R.id.menu_refresh) {
			if (folderControlView != null && folderControlView.isUIReady()) {
				forceRefreshFolders();
			}
			ret = super.onOptionsItemSelected(item);
		} else if (item.getItemId() == R.id.menu_add_cloud) {
			// The add-cloud slot sits after local (0) and every account; e.g. with 2 accounts it
			// is position 3, which selectSpinnerIndex treats as opening the cloud list.
			int index = CloudAccountCenter.defaultChenter().getAccountList()
					.size() + 1;
			
			try {
				getActionBar().setSelectedNavigationItem(index);
			}catch(Exception e){
				e.printStackTrace();
			}
			ret = super.onOptionsItemSelected(item);
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	/**
	 * A touch scroll collapses the tray so it does not cover the grid; when scrolling stops, the
	 * visible cells are reloaded.
	 */
	private OnScrollListener gridViewScrollListener = new OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
				closeTradeBarPanel(false);
			} else if (scrollState == SCROLL_STATE_IDLE) {
				gridViewLoading = true;

				gridViewScrollComplete(false);
			}
		}
	};

	/**
	 * show=true hides the grid and folder column and disables the panel; only_hide_text keeps the
	 * message invisible, which is how loading states hide content without saying "no items".
	 * hideUIFlag records the hidden state for the loading dialog's cancel handler.
	 */
	private void showNoDataHint(boolean show,boolean only_hide_text) {
		if (show) {
			if (slidingUpPanelLayout != null) {
				slidingUpPanelLayout.setEnabled(false);
			}

			if(only_hide_text == false) {
				noItemText.setVisibility(View.VISIBLE);
			}else{
				noItemText.setVisibility(View.INVISIBLE); 
			}

			noItemText.setText(R.string.no_items);
			gridView.setVisibility(View.INVISIBLE);
			folderControlView.setVisibility(View.INVISIBLE);
			hideUIFlag = true;
		} else {
			if (slidingUpPanelLayout != null) {
				slidingUpPanelLayout.setEnabled(true);
			}

			noItemText.setVisibility(View.INVISIBLE);
			gridView.setVisibility(View.VISIBLE);
			folderControlView.setVisibility(View.VISIBLE);
			hideUIFlag = false;
		}
	}

	/**
	 * Local items are compared by path and cloud items by thumbnail URL; a null cloud item counts
	 * as unselected. An empty adapter, or a cloud type other than the three handled, reports true.
	 */
	private boolean isAllSelected() {
		boolean ret = false;

		if (folderControlView.getCurrentCloudType() == CloudType.None) {

			for (int index = 0; index < localImageAdapter.getCount(); index++) {
				String path = (String) localImageAdapter.getItem(index);

				if (candidateControlView.getThumbnailList().contains(path) == false) {
					return ret;
				}
			}
			return true;
		} else if (folderControlView.getCurrentCloudType() == CloudType.Facebook) {
			for (int index = 0; index < fbImageGridAdapter.getCount(); index++) {
				FBImage image = (FBImage) fbImageGridAdapter.getItem(index);

				if (image != null) {
					if (!candidateControlView.getThumbnailList().contains(
							image.getThumbnailUrl())) {
						return ret;
					}

				} else {
					return ret;
				}
			}

			return true;
		} else if (folderControlView.getCurrentCloudType() == CloudType.Drive) {

			for (int index = 0; index < driveGridAdapter.getCount(); index++) {
				DriveImage image = (DriveImage) driveGridAdapter.getItem(index);

				if (image != null) {
					if (!candidateControlView.getThumbnailList().contains(
							image.getThumbnailUrl())) {
						return ret;
					}

				} else {
					return ret;
				}
			}
			return true;
		}

		return true;
	}

	/**
	 * Video mode and non-FX photo mode show no camera; the CN SKU menu has no cloud or refresh
	 * items, so refreshItem is only set by the other menus.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (folderControlView != null) {

			if (folderControlView.getCurrentCloudType() == CloudType.None
					|| folderControlView.getCurrentCloudType() == CloudType.Init) {
				hideMenuState = true;
			} else {
				hideMenuState = false;
			}

		}

		if (Tool.getIsVideoshow()) {
			MenuInflater inflater = getMenuInflater();

			if (Tool.isCNSku(this)) {
				inflater.inflate(R.menu.main_picker_nocamera_nocloud, menu);
			} else {
				inflater.inflate(R.menu.main_picker_nocamera, menu);
				refreshItem = menu.findItem(R.id.menu_refresh);

				if (hideMenuState) {
					refreshItem.setVisible(false);
				} else {
					refreshItem.setVisible(true);
				}

				addCloudItem = menu.findItem(R.id.menu_add_cloud);
			}
		} else {

			if (Tool.getIsFX()) {
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.main_picker, menu);
				cameraItem = menu.findItem(R.id.menu_camera);
				cameraItem.setVisible(true);

				refreshItem = menu.findItem(R.id.menu_refresh);

				if (hideMenuState) {
					refreshItem.setVisible(false);
				} else {
					refreshItem.setVisible(true);
				}
			} else {
				MenuInflater inflater = getMenuInflater();

				if (Tool.isCNSku(this)) {
					inflater.inflate(R.menu.main_picker_nocamera_nocloud, menu);
				} else {
					inflater.inflate(R.menu.main_picker_nocamera, menu);
					refreshItem = menu.findItem(R.id.menu_refresh);

					if (hideMenuState) {
						refreshItem.setVisible(false);
					} else {
						refreshItem.setVisible(true);
					}

					addCloudItem = menu.findItem(R.id.menu_add_cloud);

				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Records the current navigation index before each menu display so a later setupAllViews can
	 * restore it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (Tool.isCNSku(this) == false) {
			restoreSpinnerIndex = getActionBar().getSelectedNavigationIndex();
		} else {
			restoreSpinnerIndex = -1;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * sleep is forced false so setupAllViews runs; the folder view is put to sleep during the
	 * rebuild and woken afterwards.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		sleep = false;
		if (folderControlView != null) {
			folderControlView.notifySleep();
		}

		setIsInMultiWindowMode();

		setupAllViews();

		if (folderControlView != null) {
			folderControlView.notifyWakeUp();
		}

		super.onConfigurationChanged(newConfig);
		candidateControlView.setMultiWindowLayout();
	}

	/**
	 * Re-inflates the layout and re-binds every view, carrying the tray contents and source
	 * selection over; it does nothing while sleep is true.
	 */
	private void setupAllViews() {

		if (sleep == false) {
			SmartImageView.cancelAllTasks();

			if (folderControlView != null) {
				folderControlView.destoryHint();
			}

			ArrayList<CandiadateView> candidateList = new ArrayList<CandiadateView>();

			if (candidateControlView != null
					&& candidateControlView.getThumbnailList().size() > 0) {
				candidateList = candidateControlView.getCandidateList();
			}

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			Tool.setDisplayMetrics(dm);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

				if (isInMultiWindowMode()) {

					if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						setContentView(R.layout.activity_picker_multiwindow_land);
					} else {
						setContentView(R.layout.activity_picker);
					}
				} else {
					setContentView(R.layout.activity_picker);
				}

			} else {
				setContentView(R.layout.activity_picker);
			}

			gridView = (GridView) findViewById(R.id.gridView);

			gridView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {

							// Column width is the screen width minus the folder column, divided by
							// the column count; e.g. 1080 px wide, a 360 px folder column and 3
							// columns give 240 px cells.
							int size = 0;
							int folderDecWidth = 0;
							int columnCount = 3;

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

								if ((mIsInMultiWindowMode && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
									columnCount = getResources().getInteger(
											R.integer.gridColumns_multiwindow_land);
								} else {
									columnCount = getResources().getInteger(
											R.integer.gridColumns);
								}
							} else {
								columnCount = getResources().getInteger(
										R.integer.gridColumns);
							}

							DisplayMetrics displayMetrics = Tool
									.getDisplayMetrics();
							int screenWidth = displayMetrics.widthPixels;

							folderDecWidth = getResources()
									.getDimensionPixelSize(
											R.dimen.folder_control_width);

							size = (screenWidth - folderDecWidth)
									/ columnCount;

							gridView.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
							gridView.setClipToPadding(false);
							Tool.setGridItemSize(size);
							gridView.invalidateViews();

							gridViewScrollComplete(false);
						}
					});
			gridView.setOnScrollListener(gridViewScrollListener);

			candidateControlView = (TradeBarView) findViewById(R.id.showup);
			candidateControlView
					.setShowupViewListener(candidateControlViewListener);

			if (candidateList.size() > 0) {
				try {
					for (CandiadateView candidate : candidateList) {

						String path = candidate.getSourceUrl();

						// Remote sources are kept as is, while local ones are kept only if the
						// file still exists on disk.
						if (path.startsWith("http") || (!path.startsWith("http") && new File(path).exists())) {
							candidateControlView.addCandidate(
									candidate.getImageID(),
									candidate.getThumbnailUrl(), path,
									candidate.getAccount(),
									candidate.getAlbumId(), true);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			candidateControlView.scrollToRight();

			folderControlView = (FolderControlView) findViewById(R.id.folder_control);
			folderControlView
					.setFolderControlViewListener(folderControlViewListener);

			// Reselecting the stored index reloads the source; it is skipped while the cloud list
			// is open, and with no stored index (-1) the folder view just refreshes.
			if (restoreSpinnerIndex >= 0) {
				if (isFromCloudlist == false) {
					selectSpinnerIndex(restoreSpinnerIndex);
				}
			} else {
				folderControlView.refresh();
			}

			noItemText = (TextView) findViewById(R.id.no_Item_Text);

			slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
			if (slidingUpPanelLayout != null) {
				slidingUpPanelLayout.setPanelSlideListener(panelSlideListener);
			}
		}
	}

	/**
	 * Writes to DCIM/Camera/<random UUID>.jpeg; the path is stored in preferences before launch so
	 * the request 300 result can find it in a new instance.
	 */
	private void doCapture() {
		SmartImageView.cancelAllTasks();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		captureFilePath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM)
				+ File.separator
				+ "Camera"
				+ File.separator
				+ UUID.randomUUID().toString() + ".jpeg";

		Tool.storeCapturePhotoPath(this, captureFilePath);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(captureFilePath)));
		startActivityForResult(intent, 300);
	}

	/**
	 * Marks the add-cloud choice in preferences and pauses spinner syncing until the request 500
	 * result is handled.
	 */
	private void cloudServicePick() {
		SharedPrefUtils.storeAddCloudSelected(this, "true");
		needRefreshSpinner = false;
		isFromCloudlist = true;
		Intent intent = new Intent(this, CloudListActivity.class);

		startActivityForResult(intent, 500);
	}

	public void showToast(String string) {

		if (sToast == null) {
			sToast = Toast.makeText(getApplicationContext(), "",
					Toast.LENGTH_SHORT);
		}

		sToast.setText(string);
		sToast.show();
	}

	/**
	 * A null message shows the max-count text; if formatting that resource fails, a plain English
	 * fallback is used.
	 */
	private void showErrorToast(String error) {
		String str = "";

		if (error == null) {
			int max_selection = candidateControlView.getMaxPhotoCount();
			try {
				str = getString(R.string.select_at_most_photos, max_selection);
			} catch (Exception e) {

				Tool.log(e.toString());

				str = "Select at most " + max_selection + " photos";
			}
		} else {
			str = error;
		}

		if (sToast == null) {
			sToast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
		}

		sToast.setText(str);
		sToast.show();

	}

	/**
	 * Does nothing while a download is running. Each remote source is mapped to its cache path:
	 * already-cached files raise downloadCountDelta, the rest are queued. With nothing queued, the
	 * mapped paths are handed on at once.
	 */
	private void setResultAndFinish() {

		if(downloadService != null){
			try {
				boolean isDowonload = downloadService.isDownloading();
				if(isDowonload){
					return;
				}	
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		ArrayList<String> downloadList = new ArrayList<String>();
		ArrayList<String> pathes = candidateControlView.getSourceList();
		ArrayList<String> pathes_edit = new ArrayList<String>();
		downloadCountDelta = 0;

		for (int i = 0; i < pathes.size(); i++) {
			String path = pathes.get(i);
			// Only the first occurrence of a remote URL is checked against the cache.
			if (path.startsWith("http") && !downloadList.contains(path)) {
				String imagePath = BitmapDownloadService
						.getCloudImagePath(path);

				if (new File(imagePath).exists()) {
					downloadCountDelta++;
				} else {
					downloadList.add(path);
				}
				pathes_edit.add(imagePath);
			} else {
				pathes_edit.add(path);
			}
		}
		
		ArrayList<PickerAccount> accounts = CloudAccountCenter.defaultChenter().getAccountList();

		if (accounts != null) {
			for (PickerAccount acc : accounts) {
				if (acc.getCloudType() == CloudType.Drive.value()) {
					DriveDataCenter driveCenter = DriveDataCenter
							.getDriveManager(acc.getAccountName());
					driveCenter.forceStopTask();
				}
			}
		}

		// Downloads need a network; the first call binds the service, and onServiceConnected calls
		// this method again, which then starts the download with the full source list.
		if (downloadList.size() > 0) {
			if (Tool.checknetworkStatus(this, true)) {
				processDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);

				processDialog
						.setMessage(getResources().getString(R.string.download_in_progress));
				processDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				processDialog.setMax(downloadList.size());

				processDialog.setProgress(downloadPosition + downloadCountDelta);
				processDialog.setCancelable(false);

				stopAllNetworkUpdate();

				if (downloadService != null) {
					try {
						downloadService
								.startDownload(candidateControlView.getSourceList());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					Intent serviceIntent = new Intent(PickerActivity.this,
							BitmapDownloadService.class);
					bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
				}
			}
		} else {

			path_array = new String[pathes_edit.size()];
			for (int i = 0; i < pathes_edit.size(); i++) {
				path_array[i] = pathes_edit.get(i);
			}

			goToNextActivity(path_array);
		}
	}

	/**
	 * Caches the account count and puts the folder view to sleep; the orientation saved here is
	 * compared in onResume.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		current_total_acc_num =  CloudAccountCenter.defaultChenter().getAccountList().size();

		sleep = true;

		if (folderControlView != null) {
			folderControlView.notifySleep();
		}

		currentOrientation = getResources().getConfiguration().orientation;
		candidateControlView.setMultiWindowLayout();

	}

	/**
	 * Cancels thumbnail loads and stops each Drive account's running task.
	 */
	private void stopAllNetworkUpdate() {
		SmartImageView.cancelAllTasks();
		ArrayList<PickerAccount> accounts = CloudAccountCenter
				.defaultChenter().getAccountList();

		if (accounts != null) {
			for (PickerAccount acc : accounts) {
				if (acc.getCloudType() == CloudType.Drive.value()) {
					DriveDataCenter driveCenter = DriveDataCenter
							.getDriveManager(acc.getAccountName());
					driveCenter.forceStopTask();
				}
			}
		}
	}

	private void gridViewScrollComplete(boolean needStopLoading) {
		gridViewLoading = needStopLoading;
		gridViewScrollComplete();
	}

	/**
	 * Child index is the adapter position minus the first visible position; e.g. first 12, last 20
	 * visit children 0 to 8. Each cell's SquareImageView restarts its load, then the tray reloads
	 * its own images.
	 */
	private void gridViewScrollComplete() {
		int firstPos = gridView.getFirstVisiblePosition();
		int lastPos = gridView.getLastVisiblePosition();
		SmartImageView.cancelAllTasksButNotGC();
		for (int i = firstPos; i <= lastPos; i++) {

			if (gridViewLoading) {
				return;
			}

			int itemPos = i - firstPos;
			FrameLayout fl = (FrameLayout) gridView.getChildAt(itemPos);
			SquareImageView mIV = null;
			if (fl != null) {
				for (int j = 0; j < fl.getChildCount(); j++) {
					View v = fl.getChildAt(j);
					if (v instanceof SquareImageView) {
						mIV = (SquareImageView) v;
					}
				}
			}
			if (mIV != null) {
				mIV.stopLoading();
				mIV.loadImageMetaData();
			}
		}

		if (candidateControlView != null) {
			candidateControlView.reloadCandidateImages();
		}
	}

	/**
	 * The flag is stored for onPanelCollapsed, which decides whether to scroll the grid back; it
	 * is only set when the panel exists.
	 */
	private void closeTradeBarPanel(boolean needScrollUp) {
		if (slidingUpPanelLayout != null) {
			slidingUpPanelLayout.collapsePanel();
			needScrollBack = needScrollUp;
		}
	}

	private void expandTradeBarPanel() {
		if (slidingUpPanelLayout != null) {
			slidingUpPanelLayout.expandPanel();
		}
	}

	/**
	 * Finds the visible cell whose cloud image ID matches the removed candidate and sets its
	 * button to the remaining count minus one; e.g. an ID still listed twice gives 1.
	 */
	private void refreshVisibleGridItem(CandiadateView candidate) {

		int firstPos = gridView.getFirstVisiblePosition();
		int lastPos = gridView.getLastVisiblePosition();

		for (int i = firstPos; i <= lastPos; i++) {
			int itemPos = i - firstPos;
			FrameLayout fl = (FrameLayout) gridView.getChildAt(itemPos);
			SquareImageView mIV = null;
			SelectedButton sb = null;
			if (fl != null) {
				for (int j = 0; j < fl.getChildCount(); j++) {
					View v = fl.getChildAt(j);
					if (v instanceof SquareImageView) {
						mIV = (SquareImageView) v;
					} else if (v instanceof SelectedButton) {
						sb = (SelectedButton) v;
					}
				}
			}

			if( mIV != null && sb != null && mIV.getCloudImageID().equalsIgnoreCase(candidate.getImageID())) {

				int selectCount = Collections.frequency(candidateControlView.getIDList(), mIV.getCloudImageID());
				sb.setSelectedWithNotCallBack(selectCount - 1);
				break;
			}

		}
	}

	/**
	 * Grid padding follows the tray panel: the offset is tradebar_height minus
	 * tradebar_message_height. Expanding adds it as bottom padding and scrolls up when the last
	 * item is visible; collapsing removes it and scrolls back when not at the end.
	 */
	private SlidingUpPanelLayout.PanelSlideListener panelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {
		@Override
		public void onPanelSlide(View panel, float slideOffset) {
		}

		@Override
		public void onPanelCollapsed(View panel) {
			int moveOffset = getResources().getDimensionPixelSize(R.dimen.tradebar_height)
							 - getResources().getDimensionPixelSize(R.dimen.tradebar_message_height);
			gridView.setPadding(gridView.getPaddingLeft(), 0,
					gridView.getPaddingRight(), 0);

			gridView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							gridView.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);

							try {
								if (gridView.getAdapter() != null) {
									int last_visible_index = gridView
											.getLastVisiblePosition();
									int last_adaptor_index = gridView
											.getAdapter().getCount() - 1;

									if (last_visible_index != last_adaptor_index) {
										if (needScrollBack) {
											gridView.smoothScrollBy(-moveOffset, 500);
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Reset so only one collapse uses the value passed to
							// closeTradeBarPanel.
							needScrollBack = true;
						}
					});

		}

		@Override
		public void onPanelExpanded(View panel) {
			int moveOffset = getResources().getDimensionPixelSize(R.dimen.tradebar_height)
				- getResources().getDimensionPixelSize(R.dimen.tradebar_message_height);
			gridView.setPadding(gridView.getPaddingLeft(), 0,
					gridView.getPaddingRight(), moveOffset);

			gridView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							gridView.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);

							try {
								if (gridView.getAdapter() != null) {

									int last_visible_index = gridView
											.getLastVisiblePosition();
									int last_adaptor_index = gridView
											.getAdapter().getCount() - 1;
									if (last_visible_index == last_adaptor_index) {
										gridView.smoothScrollBy(moveOffset, 500);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});

		}

		@Override
		public void onPanelAnchored(View panel) {
		}

		@Override
		public void onPanelHidden(View panel) {
		}
	};

	/**
	 * Facebook album-list callbacks; failures show the no-items text only if Facebook is still the
	 * current source.
	 */
	private FBDataCenterListenetr fbDataCenterListener = new FBDataCenterListenetr() {
		@Override
		public void facebookLoginFail() {
			if (folderControlView != null
					&& folderControlView.getCurrentCloudType() == CloudType.Facebook) {
				showNoDataHint(true, false);
			}
		}

		@Override
		public void startUpdatingAlbumsData() {

			showNoDataHint(true, true);
			showLoadingDialog();
			rotateRefreshButton();
		}

		@Override
		public void getAlbumsData(ArrayList<FBAlbum> fbAlbumList) {

			// Results are applied only when the folder view is missing or still on Facebook, so a
			// late response does not overwrite another source.
			if (folderControlView == null
					|| folderControlView.getCurrentCloudType() == CloudType.Facebook) {
				hideLoadingDialog();
				stopRotateRefreshButton();

				if (fbAlbumList == null || fbAlbumList.size() == 0) {
					Tool.checknetworkStatus(PickerActivity.this, true);
					showNoDataHint(true, false);

				} else {
					showNoDataHint(false, false);
					folderControlView.setFBAlbums(fbAlbumList);

					gridView.getViewTreeObserver()
							.addOnGlobalLayoutListener(
									new ViewTreeObserver.OnGlobalLayoutListener() {
										@Override
										public void onGlobalLayout() {
											gridView.getViewTreeObserver()
													.removeOnGlobalLayoutListener(
															this);
											gridViewScrollComplete(false);
										}
									});
				}
			}
		}

		@Override
		public void updatingAlbumsDataFail() {
			hideLoadingDialog();
			stopRotateRefreshButton();

			if (folderControlView != null
					&& folderControlView.getCurrentCloudType() == CloudType.Facebook) {
				showNoDataHint(true, false);
			}
		}
	};

	/**
	 * Facebook album-image callbacks: the grid is blanked when a query starts, and results are
	 * applied and cached only when they belong to the album still selected.
	 */
	private FBAlbumListenetr fbAlbumListenetr = new FBAlbumListenetr() {
		@Override
		public void startQueryImageData(String status_title, String account) {
			showLoadingDialog();
			rotateRefreshButton();

			if (gridView != null) {
				fbImageGridAdapter.setFBAlbum(new FBAlbum());
			}
		}

		@Override
		public void getImages(FBAlbum album) {
			hideLoadingDialog();
			stopRotateRefreshButton();

			if (folderControlView != null
					&& folderControlView.getCurrentCloudType() == CloudType.Facebook) {

				String selectFolderId = folderControlView.getSelectedFolder()
						.getAlbumId();

				if (selectFolderId.equalsIgnoreCase(album.getId())) {
					fbImageGridAdapter.setFBAlbum(album);

					FBAlbum.cacheFBalbum(album);

					gridView.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									gridView.getViewTreeObserver()
											.removeOnGlobalLayoutListener(this);
									gridViewScrollComplete(false);
								}
							});
				}
			}

		}

		@Override
		public void getImagesFail() {
			hideLoadingDialog();
			stopRotateRefreshButton();
			fbImageGridAdapter.clear();
		}
	};

	/**
	 * Creates the Drive adapter lazily, then passes the albums to the folder view, which builds
	 * the folder list.
	 */
	private void getDriveImageData(ArrayList<DriveAlbum> albumList) {

		if (driveGridAdapter == null) {
			driveGridAdapter = new DriveGridAdapter(PickerActivity.this);
			driveGridAdapter.setGridAdapterListener(imageAdapterListener);
		}

		if (folderControlView != null) {
			folderControlView.setDriveAlbums(albumList);
		}
	}

	/**
	 * Drive callbacks check that the reporting account is the saved one before touching the UI, so
	 * responses for other accounts are ignored.
	 */
	private DriveDataCenterListenetr driveDataListener = new DriveDataCenterListenetr() {

		@Override
		public void getAlbumData(ArrayList<DriveAlbum> albumList,
				String account) {
			String selectAccount = Tool.restoreUserAccount(PickerActivity.this);

			if (selectAccount != null && selectAccount.equalsIgnoreCase(account)) {

				if (folderControlView != null
						&& folderControlView.getCurrentCloudType() == CloudType.Drive) {

					if (albumList.size() == 0) {
						showNoDataHint(true, false);
						folderControlView.clearUI();
					} else {

						showNoDataHint(false, false);
						getDriveImageData(albumList);
					}

					hideLoadingDialog();
					DriveDataCenter driveCenter = DriveDataCenter
							.getDriveManager(account);

					// The refresh spinner keeps running while the center reports it is still
					// loading.
					if (driveCenter.getIsLoading() == false) {
						stopRotateRefreshButton();
					}
				}
			}

		}

		@Override
		public void getNewImageFail(String account) {

			if (folderControlView != null
					&& folderControlView.getCurrentCloudType() == CloudType.Drive) {
				hideLoadingDialog();
				stopRotateRefreshButton();

				if(Tool.checknetworkStatus(PickerActivity.this, true)){
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							showNoDataHint(true, false);
						}
					}, 1000);
				}
			}

		}

		@Override
		public void startUpdatingImageData(String account) {
			String selectAccount = Tool.restoreUserAccount(PickerActivity.this);

			if (selectAccount != null && selectAccount.equalsIgnoreCase(account)) {
				showNoDataHint(true, true);

				showLoadingDialog();
				rotateRefreshButton();
			}

		}

		@Override
		public void googleAuthError(String account) {

			String selectAccount = Tool.restoreUserAccount(PickerActivity.this);

			if (selectAccount != null && selectAccount.equalsIgnoreCase(account)) {

				// Posted to the UI thread because this error can be reported from a background
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (folderControlView != null
								&& folderControlView.getCurrentCloudType() == CloudType.Drive) {
							hideLoadingDialog();
							stopRotateRefreshButton();
							showNoDataHint(true, false);
							folderControlView.clearUI();
						}
					}
				});
			}
		}

		@Override
		public void albumDataUpdateFinished(String account) {

			if (folderControlView != null
					&& folderControlView.getCurrentCloudType() == CloudType.Drive) {
				hideLoadingDialog();
				stopRotateRefreshButton();
				
				if(driveGridAdapter == null){
					showNoDataHint(true, false);
					folderControlView.clearUI();
				}
			}
		}
	};

	/**
	 * A new dialog is built only when none is showing; cancelling it while content is hidden shows
	 * the loading text instead, and it is not shown while the activity is finishing or destroyed.
	 */
	private void showLoadingDialog() {

		if (ringProgressDialog == null || !ringProgressDialog.isShowing()) {
			try {
				ringProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);

				ringProgressDialog.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				ringProgressDialog.setCancelable(true);

				ringProgressDialog.setMessage(getResources().getText(
						R.string.cloud_loading));

				ringProgressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (hideUIFlag == true && noItemText != null) {
									noItemText.setVisibility(View.VISIBLE);
									noItemText
											.setText(R.string.cloud_loading);
								}
							}
						});

				if(isFinishing() == false && isDestroyed() == false){
					ringProgressDialog.show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns whether a dialog was actually dismissed.
	 */
	private boolean hideLoadingDialog() {
		if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
			ringProgressDialog.dismiss();
			ringProgressDialog = null;
			return true;
		}
		return false;
	}

	/**
	 * After a 100 ms delay, the refresh item's action view is replaced with an endlessly rotating
	 * image; refreshAnimating stays set even when the menu item is not available yet.
	 */
	private void rotateRefreshButton() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (refreshAnimating == false) {
					if (refreshItem != null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						ImageView iv = (ImageView) inflater.inflate(
								R.layout.iv_refresh, null);
						Animation rotation = AnimationUtils.loadAnimation(
								PickerActivity.this, R.anim.rotate_refresh);
						rotation.setRepeatCount(Animation.INFINITE);
						iv.startAnimation(rotation);

						refreshItem.setActionView(iv);
					}

					refreshAnimating = true;
				}
			}
		}, 100);
	}

	private void stopRotateRefreshButton() {

		if (refreshAnimating) {
			if (refreshItem != null) {
				View v = refreshItem.getActionView();

				if (v != null) {
					v.clearAnimation();
					refreshItem.setActionView(null);
				}
			}

			refreshAnimating = false;
		}
	}

	/**
	 * Runs download progress on the main thread: what 1 shows the dialog when the activity is
	 * alive, and what 2 updates its progress.
	 */
	@SuppressLint("HandlerLeak")
	private Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {

			try {
				if (msg.what == 1) {
					if (processDialog != null && !isFinishing() && !isDestroyed()) {
						processDialog.show();
					}
				} else if (msg.what == 2) {
					if (processDialog != null) {
						processDialog.setProgress(downloadPosition
								+ downloadCountDelta);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * On connect, the callback is registered with the notification strings, then
	 * setResultAndFinish runs again to start the download.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Tool.log("BitmapDownloadService onServiceConnected");
			downloadService = IServiceDownloader.Stub.asInterface(service);
			try {
				downloadService.registerCallback(downloaderCallback,
						getResources().getString(R.string.picture_download),
						getResources().getString(R.string.download_in_progress));
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			setResultAndFinish();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Tool.log("BitmapDownloadService onServiceDisconnected");
		}
	};

	/**
	 * Every spinner selection goes through the permission check first.
	 */
	private OnNavigationListener navigationListener = new OnNavigationListener() {
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			checkAccountPermission(itemPosition);
			return true;
		}
	};

	/**
	 * The file scheme is required because media mount broadcasts carry a file URI, and a filter
	 * without a scheme would not match them.
	 */
	private void registerSDCardListener() {

		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		intentFilter.addDataScheme("file");
		registerReceiver(sdcardListener, intentFilter);
	}

	private final BroadcastReceiver sdcardListener = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Only removal or unmount events reload folders; mount and scanner events are received
			// but ignored.
			if (Intent.ACTION_MEDIA_REMOVED.equals(action)
					|| Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
					|| Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)) {

				showLoadingDialog();
				folderControlView.refresh();
			}
		}
	};

	/**
	 * With "NextIntent" in the extras, the named component is started with the paths and a cleared
	 * task, but only in the foreground; otherwise the paths are returned to the caller with
	 * RESULT_OK.
	 */
	private void goToNextActivity(String[] path) {
		if (extraBundle != null && extraBundle.containsKey("NextIntent")) {
			Tool.log("Finish download and have next intent, size " + path.length);

			String next = extraBundle.getString("ActivityName", null);
			String className = extraBundle.getString("ClassName", null);

			Intent data = new Intent();

			if (className != null && next != null) {
				data.setClassName(className, next);
			}

			extraBundle.putStringArray("FilePath", path);
			data.putExtras(extraBundle);
			data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);


			if (isInBackground == false) {
				startActivity(data);
				finish();
			}
		} else {
			Tool.log("Finish download with no next intent, size " + path.length);

			Intent data = new Intent();
			if (extraBundle == null) {
				extraBundle = new Bundle();
			}
			extraBundle.putStringArray("FilePath", path);
			data.putExtras(extraBundle);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Blocking token fetch, so it must run off the main thread; the token is saved. Play Services
	 * errors and user-recoverable errors lead the user through request 200, and others are only
	 * logged.
	 */
	void getAndUseAuthTokenBlocking() {

		try {
			final String token = GoogleAuthUtil
					.getToken(this, Tool.restoreUserAccount(this),
							"oauth2:https://www.googleapis.com/auth/drive");
			Tool.saveAccessToken(this, token);

		} catch (final GooglePlayServicesAvailabilityException playEx) {
			playEx.getLocalizedMessage();
			// Posted to the UI thread because the error dialog cannot be shown from the background
			// task.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Dialog alert = GooglePlayServicesUtil
							.getErrorDialog(playEx.getConnectionStatusCode(),
									PickerActivity.this,
									200);
					alert.show();
				}
			});

		} catch (UserRecoverableAuthException userAuthEx) {

			if (userAuthEx.getLocalizedMessage() != null) {
				Tool.log(userAuthEx.getLocalizedMessage());
			}

			startActivityForResult(userAuthEx.getIntent(),
					200);

		} catch (IOException transientEx) {

			if (transientEx.getLocalizedMessage() != null) {
				Tool.log(transientEx.getLocalizedMessage());
			}

		} catch (GoogleAuthException authEx) {

			if (authEx.getLocalizedMessage() != null) {
				Tool.log(authEx.getLocalizedMessage());
			}
		}
	}

	/**
	 * Runs the blocking token fetch on an AsyncTask; nothing happens afterwards on the main
	 * thread.
	 */
	void getAndUseAuthTokenInAsyncTask() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				getAndUseAuthTokenBlocking();
				return null;
			}

			@Override
			protected void onPostExecute(Void data) {
			}
		};
		task.execute((Void) null);
	}

	private void updateFacebookData() {
		showNoDataHint(true, true);

		// The listener is attached before the availability check so any album results it triggers
		// come back to this screen.
		FBDataCenter.defaultChenter().setFBDataCenterListenetr(
				fbDataCenterListener);

		// Logged in: the albums are fetched unless they are already held, and then shown here.
		// Otherwise login starts and the fetch follows it.
		if (FBDataCenter.defaultChenter().isFBAvailable(PickerActivity.this)) {
			ArrayList<FBAlbum> albums = FBDataCenter.defaultChenter().getAlbumList();
			if (albums.size() > 0) {
				fbDataCenterListener.getAlbumsData(albums);
			}
		}
	}

	/**
	 * Refreshes the current source: local reloads folders behind a loading dialog, Facebook clears
	 * caches and forces an album update, Drive forces an update unless one is already loading.
	 */
	private void forceRefreshFolders() {
		SmartImageView.cancelAllTasks();
		if (folderControlView != null) {
			if (folderControlView.getCurrentCloudType() == CloudType.None) {
				if (localImageAdapter != null) {
					localImageAdapter.setImageData(new ArrayList<String>());
				} 
				showLoadingDialog();
				folderControlView.refresh();
			} else if (folderControlView.getCurrentCloudType() == CloudType.Facebook) {

				if (Tool.checknetworkStatus(PickerActivity.this, true)) {

					folderControlView.storeCheckstate();
					Tool.clearCacheIfNecessary(this);
					FBAlbum.clearCache(this);
					SmartImageView.cancelAllTasks();

					if (fbImageGridAdapter != null) {
						fbImageGridAdapter.setFBAlbum(new FBAlbum());
						fbImageGridAdapter.notifyDataSetChanged();
					}

					FBDataCenter.defaultChenter().setFBDataCenterListenetr(
							fbDataCenterListener);
					FBDataCenter.defaultChenter().isFBAvailable(
							PickerActivity.this);
					FBDataCenter.defaultChenter().forceUpdateData();
				}

			} else if (folderControlView.getCurrentCloudType() == CloudType.Drive) {

				String account = Tool.restoreUserAccount(this);

				DriveDataCenter driveCenter = DriveDataCenter
						.getDriveManager(account);

				if (driveCenter != null) {
					driveCenter.setContext(this);
				}

				if (driveCenter != null && driveCenter.getIsLoading()) {
					showErrorToast("Loading...");
				} else {

					if(Tool.checknetworkStatus(PickerActivity.this, true)){

						getAndUseAuthTokenInAsyncTask();

						if (driveCenter != null) {
							driveCenter.forceUpdateData(PickerActivity.this,
									driveDataListener);
						}
					}
				}
			}
		}
	}

	/**
	 * Position 0 (local) needs no check. Other positions on M and later need account and storage
	 * permission; when account access is missing, contacts permission is requested (1004) and the
	 * spinner returns to 0 until the result arrives.
	 */
	private void checkAccountPermission(int position) {
		if(position == 0){
			selectSpinnerIndex(position);
		}else{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				storgePremissionString = getResources().getString(R.string.account_permission_text);
				if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
					if(checkStorgePremission()){
						mRequestTimeMillis = SystemClock.elapsedRealtime();
						requestPermissions(new String[]{
								android.Manifest.permission.READ_CONTACTS
								},
								1004);
						getActionBar().setSelectedNavigationItem(0);
					}else{
						getActionBar().setSelectedNavigationItem(0);
					}
				} else {
					if(checkStorgePremission()){
						selectSpinnerIndex(position);
					} else {
						getActionBar().setSelectedNavigationItem(0);
					}
				}
			}else{
				selectSpinnerIndex(position);
			}
		}
	}

	/**
	 * Strings are looked up by resource name at runtime; the positive button opens this app's
	 * settings page, and the negative one shows a denial toast.
	 */
	private void ShowPermissionDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = getString(getApplicationContext().getResources().getIdentifier("permission_contacts_dialog_title", "string", getApplicationContext().getPackageName()));
		String micromovie_title = "<b><font color=#505050>" + getString(getApplicationContext().getResources().getIdentifier("micromovie_title", "string", getApplicationContext().getPackageName())) + "</b>";
		String contacts = "<b><font color=#505050>" + getString(getApplicationContext().getResources().getIdentifier("contacts", "string", getApplicationContext().getPackageName())) + "</b>";
		String message1 = getString(getApplicationContext().getResources().getIdentifier("permission_contacts_cloud_dialog_msg_2", "string", getApplicationContext().getPackageName()), micromovie_title, contacts);
		String message2 = getString(getApplicationContext().getResources().getIdentifier("file_lost_dialog_note_msg", "string", getApplicationContext().getPackageName())) + " " +
				getString(getApplicationContext().getResources().getIdentifier("permission_setting_description", "string", getApplicationContext().getPackageName()));

		builder.setTitle(title);
		builder.setMessage(Html.fromHtml(message1+"<p/>"+message2));
		builder.setCancelable(true);
		builder.setPositiveButton(getApplicationContext().getResources().getIdentifier("permission_setting_turn_on", "string", getApplicationContext().getPackageName()),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.e("PickerActivity", "Contacts permission setting");

				String packageName = getPackageName();
				Uri packageURI = Uri.parse("package:" + packageName);  
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
				intent.putExtra(":settings:fragment_args_key", "permission_settings");
				intent.putExtra(":settings:fragment_args_key_highlight_times", 3);
				startActivity(intent);

				dialog.cancel();
			}
		});
		builder.setNegativeButton(getApplicationContext().getResources().getIdentifier("deny", "string", getApplicationContext().getPackageName()),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.e("PickerActivity", "Contacts permission is deny");
				String msg = getString(getApplicationContext().getResources().getIdentifier("permission_contacts_deny_toast", "string", getApplicationContext().getPackageName()),  
						getString(getApplicationContext().getResources().getIdentifier("contacts", "string", getApplicationContext().getPackageName())));
				showToast(msg);
				dialog.cancel();
			}
		});

		mContactsPermissionDialog = builder.create();
		mContactsPermissionDialog.show();
	}

	/**
	 * Position 0 is local photos, 1 to n are accounts in list order, and n+1 opens the cloud list;
	 * e.g. with 2 accounts, 3 opens the list. Without contacts permission, account positions fall
	 * back to local.
	 */
	private void selectSpinnerIndex(int position) {
		spinnerSelectCount++;

		if (spinnerSelectCount > 1) {
			if (newIcon != null && newIcon.getVisibility() == View.VISIBLE) {
				newIcon.setVisibility(View.GONE);
			}

			if(currentOrientation == getResources().getConfiguration().orientation){
				SharedPrefUtils.storeSpinnerSelected(this, "true");
			}
		}

		currentOrientation = getResources().getConfiguration().orientation;

		stopRotateRefreshButton();
		hideMenuState = true;

		CloudAccountCenter.defaultChenter().setContext(this);
		ArrayList<PickerAccount> picker_account = CloudAccountCenter
				.defaultChenter().getAccountList();
		if (position != picker_account.size() + 1) {
			actionBarSpinnerIndex = position;
		}

		if (spinnerWork == false) {
			invalidateOptionsMenu();
		} else {
			cotent_size = 0;
			selectedFolderID = "";
			CloudType type = CloudType.Init;

			if (position == 0) {
				type = CloudType.None;
			} else if (position == picker_account.size() + 1) {
				type = CloudType.Init;
				cloudServicePick();
			} else {
				hideMenuState = false;

				if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
					type = CloudType.None;
				}else{
					PickerAccount account = picker_account.get(position - 1);

					if (account.getCloudType() == CloudType.Drive.value()) {
						Tool.saveUserAccount(this, account.getAccountName());
						type = CloudType.Drive;

						// The Drive adapter is dropped so the next account's folders get a fresh
						// one.
						if (driveGridAdapter != null) {
							driveGridAdapter = null;
						}

					} else if (account.getCloudType() == CloudType.Facebook
							.value()) {
						type = CloudType.Facebook;
					}
				}
			}

			if (folderControlView != null && type != CloudType.Init) {
				folderControlView.switchToCloudType(type);
			}
			invalidateOptionsMenu();
		}
	}

	/**
	 * The CN SKU gets a plain title; all others get list navigation backed by the account spinner
	 * adapter.
	 */
	private void setupActionBarSpinner() {

		if (Tool.isCNSku(this) == true) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowHomeEnabled(false);

			if (Tool.getIsVideoshow()) {
				this.setTitle(R.string.select_videos);
			} else {
				this.setTitle(R.string.select_photos);
			}
		} else {
			String[] ss = new String[] {
					getResources().getString(R.string.my_photo),
					getResources().getString(R.string.facebook),
					"Google Drive" };

			spinnerAdapter = new ActionBarSpinnerAdapter(this, "MySpinner");

			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			getActionBar().setListNavigationCallbacks(spinnerAdapter,
					navigationListener);
			spinnerAdapter.notifyDataSetChanged();
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowHomeEnabled(true);
			getActionBar().setIcon( new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		}
	}

	/**
	 * Returns false when storage read access is missing on API 23 and later; it then opens the
	 * external permission page (request 1003) if a rationale is due, or shows
	 * storgePremissionString.
	 */
	private boolean checkStorgePremission(){
		boolean allowFlag = true;
		if (Build.VERSION.SDK_INT >= 23){
			if(ContextCompat.checkSelfPermission(PickerActivity.this,Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
				allowFlag = false;
				if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					Log.e("PickerActivity", "STORAGE permission go to ForcePage");
					Intent mIntent = new Intent();
					mIntent.setClassName("com.teltario.microfilm", "com.teltario.microfilm.app.PermissionActivity");
					try {
						startActivityForResult(mIntent, 1003);
					}catch (ActivityNotFoundException e1){
						e1.printStackTrace();
					}
				}else{
					showErrorToast(storgePremissionString);
				}
			}
		}
		return allowFlag;
	}

	/**
	 * 1001 starts the capture once the camera is granted, 1002 resets the spinner, 1003 clears the
	 * tray, and 1004 re-opens the add-cloud slot when contacts permission is granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode){
			case 1001:{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
					doCapture();
				}
				break;
			}
			case 1002:{
				getActionBar().setSelectedNavigationItem(0);
				break;
			}
			case 1003:{
				remove_all_select_images();
				break;
			}
			case 1004:{
				if(ContextCompat.checkSelfPermission(PickerActivity.this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
					long AgreePermissionTimeMillis = SystemClock.elapsedRealtime();
					// an almost instant denial means the system did not show its own dialog
					if(AgreePermissionTimeMillis - mRequestTimeMillis < 250) {
						ShowPermissionDialog();
					}
				}else{
					int index = CloudAccountCenter.defaultChenter().getAccountList()
							.size() + 1;
					try{
						getActionBar().setSelectedNavigationItem(index);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Empties the tray, collapses the panel and redraws each adapter so no grid cell stays
	 * checked.
	 */
	private void remove_all_select_images(){
		if (candidateControlView != null) {
			candidateControlView.removeAllCandidate();
			closeTradeBarPanel(false);

			// clear all checked
			folderControlView.clearCheckbox();

			if (localImageAdapter != null) {
				localImageAdapter.notifyDataSetChanged();
			}

			if (fbImageGridAdapter != null) {
				fbImageGridAdapter.notifyDataSetChanged();
			}

			if (driveGridAdapter != null) {
				driveGridAdapter.notifyDataSetChanged();
			}

		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// Recreation waits until the window regains focus after the permission page closes.
		if (hasFocus && mNeedRecreate)
			recreate();
	}

	public static boolean isMultiWindowMode(){
		return mIsInMultiWindowMode;
	}

	private void setIsInMultiWindowMode(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			mIsInMultiWindowMode = isInMultiWindowMode();
		}
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode){
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		// The fullscreen flag is updated, and views are rebuilt only when leaving multi-window
		// mode.
		setIsInMultiWindowMode();
		updateStatusBar();
		if(!isInMultiWindowMode){
			setupAllViews();
		}
	}

	/**
	 * Fullscreen applies only outside multi-window mode, and only on N and later.
	 */
	public void updateStatusBar(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (!isInMultiWindowMode()) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

}
