/*
 * Shows a preview screen for posting a video. It reads the app name, thumbnail path, video URI and
 * description from the launching intent or from saved state, then lays out a description box, a
 * note line and a thumbnail, and lets the user play the video in another app. The publish menu
 * action hands the edited text and the video's file path to a statically held callback and closes
 * the screen. The two static listeners are set through setLoginListener and are shared by every
 * instance, so they must be set before publish is pressed; otherwise publishing sends nothing.
 */
package com.teltario.lite.facebook.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.lite.facebook.Listener.LoginListener;
import com.teltario.lite.facebook.R;
import com.teltario.lite.facebook.Request;
import com.teltario.lite.facebook.api.FacebookGraphApi;
import com.teltario.lite.facebook.util.FacebookUtils;

import java.io.File;

public class PostVideoActivity extends Activity {

	/**
	 * Receives the post request when publish is pressed, and is used only if it is a
	 * Request.OnPostCallback.
	 */
	private static LoginListener mCallbackListener = null;
	/**
	 * Passed through unchanged as the last argument of onPost.
	 */
	private static LoginListener mClientListener = null;
	private String mAppName;
	private String mTag;
	private String mDescription;
	private String mThumbnailUrl;
	private Uri mSourceUri;
	EditText descriptionEdit;
	FacebookGraphApi fbapi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("PostVideoActivity", "onCreate()");
		setContentView(R.layout.activity_post_video);
		fbapi = FacebookGraphApi.getInstance(this);
		// A fresh launch reads the extras; a recreated activity reads the same keys back from the
		// bundle written in onSaveInstanceState.
		if (savedInstanceState == null) {
			final Intent intent = getIntent();
			mAppName = intent.getStringExtra("com.light.facebook.action.data.app_name");
			mThumbnailUrl = intent.getStringExtra("com.light.facebook.action.data.thumbnail_path");
			mSourceUri = Uri.parse(intent.getStringExtra("com.light.facebook.action.data.data_path"));
			mTag = "";
			mDescription = intent.getStringExtra("com.light.facebook.action.data.description");
		} else {
			mAppName = savedInstanceState.getString("com.light.facebook.action.data.app_name");
			mThumbnailUrl = savedInstanceState.getString("com.light.facebook.action.data.thumbnail_path");
			mSourceUri = Uri.parse(savedInstanceState.getString("com.light.facebook.action.data.data_path"));
			mTag = "";
			mDescription = savedInstanceState.getString("com.light.facebook.action.data.description");
		}
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(mAppName);
		// Runs after the fields are set, because it fills the views from mDescription, mTag,
		// mThumbnailUrl and mSourceUri.
		resizeLayout();
	}

	/**
	 * Sizes the views from the display size: the description box gets 15% and the note 9% of the
	 * real screen height, and the video area gets a 4% top and bottom margin.
	 */
	private void resizeLayout() {
		DisplayMetrics dm = new DisplayMetrics();
		// getRealMetrics includes the system bar areas, so these values can be larger than the
		// getWidth and getHeight values read below.
		getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		int layout_width = dm.widthPixels;
		int layout_height = dm.heightPixels;

		RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.post_video_layout);

		RelativeLayout info_content = (RelativeLayout) findViewById(R.id.info_content);

		descriptionEdit = (EditText) info_content.findViewById(R.id.video_description);
		// Rules 14 and 10 are CENTER_HORIZONTAL and ALIGN_PARENT_TOP.
		RelativeLayout.LayoutParams edit_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		edit_params.addRule(14);
		edit_params.addRule(10);
		edit_params.height = Math.round(layout_height * 0.15f);
		descriptionEdit.setTypeface(FacebookUtils.Typefaces.get(this, "fonts/Roboto-Regular.ttf"));
		descriptionEdit.setLayoutParams(edit_params);
		descriptionEdit.setText(mDescription);

		TextView tag = (TextView) info_content.findViewById(R.id.video_post_tag);
		RelativeLayout.LayoutParams tag_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tag_params.addRule(14);
		// Rule 3 is BELOW, which places the note under the description box.
		tag_params.addRule(3, descriptionEdit.getId());
		tag_params.height = (int) (layout_height * 0.09f);
		tag.setLayoutParams(tag_params);
		tag.setText(mTag + getString(R.string.share_via_minimovie_facebook_note));
		tag.setTypeface(FacebookUtils.Typefaces.get(this, "fonts/Roboto-Light.ttf"));

		RelativeLayout video_content = (RelativeLayout) findViewById(R.id.video_content);
		RelativeLayout.LayoutParams video_content_params = (RelativeLayout.LayoutParams) video_content.getLayoutParams();
		float screen_height = getWindowManager().getDefaultDisplay().getHeight();
		float screen_width = getWindowManager().getDefaultDisplay().getWidth();

		// In landscape the video area becomes a square as wide as the screen height, centred by
		// equal side margins; a 1920x1080 display gives width 1080 and side margins of 420.
		if(getWindowManager().getDefaultDisplay().getWidth() > getWindowManager().getDefaultDisplay().getHeight()) // landscape
		{
			video_content_params.width = getWindowManager().getDefaultDisplay().getHeight();
			video_content_params.setMargins(Math.round((screen_width - screen_height)/2), Math.round(layout_height * 0.04f), Math.round((screen_width - screen_height)/2), Math.round(layout_height * 0.04f));
		}
		else
		{
			video_content_params.setMargins(0, Math.round(layout_height * 0.04f), 0, Math.round(layout_height * 0.04f));
		}
		video_content.setLayoutParams(video_content_params);

		ImageView thumbnail = (ImageView) video_content.findViewById(R.id.video_thumbnail);
		Bitmap bmp = null;
		// A supplied thumbnail file is decoded directly; otherwise a frame is taken from the video
		// file at the URI's path. If neither yields a bitmap, the image view keeps its layout
		// default.
		if(mThumbnailUrl != null)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bmp = BitmapFactory.decodeFile(mThumbnailUrl, options);
		}
		else
		{
			bmp = ThumbnailUtils.createVideoThumbnail(new File(mSourceUri.getPath()).getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
		}
		if (bmp != null) {
			thumbnail.setImageBitmap(bmp);
		}

		ImageButton playButton = (ImageButton) video_content.findViewById(R.id.play_button);
		playButton.setVisibility(View.VISIBLE);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("PostVideoActivity", "press play button");
				Intent i = new Intent(Intent.ACTION_VIEW);
				if (mSourceUri != null) {
					Uri tempUri = mSourceUri;
					// file: URIs are turned into content URIs through the FileProvider, so the
					// viewer app can read the file with the read grant added below.
					if (tempUri.toString().contains("file:")) {
						String fileUriBegin = "file://";
						String temp = tempUri.toString().replace(fileUriBegin,
								"");
						File file = new File(temp);
						tempUri = FileProvider.getUriForFile(
								getApplicationContext(),
								"com.teltario.lite.facebook.ui.fileprovider", file);
					}
					String sUrl = tempUri.toString();
					// The title is the text between the last slash and the last dot, so
					// .../clip.mp4 gives clip; with no dot after the last slash, no title is set.
					int startIndex = sUrl.lastIndexOf("/");
					int endIndex = sUrl.lastIndexOf(".");
					if (endIndex > startIndex + 1) {
						String fileTitle = sUrl.substring(startIndex + 1, endIndex);
						i.putExtra(Intent.EXTRA_TITLE, fileTitle);
					}
					i.setDataAndType(tempUri, "video/*");
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				// Started even when mSourceUri is null, in which case the intent carries no data.
				startActivity(i);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the same keys that onCreate reads back on recreation.
		outState.putString("com.light.facebook.action.data.app_name", mAppName);
		outState.putString("com.light.facebook.action.data.thumbnail_path", mThumbnailUrl);
		outState.putString("com.light.facebook.action.data.data_path", mSourceUri.toString());
		outState.putString("com.light.facebook.action.data.message_tag", mTag);
		outState.putString("com.light.facebook.action.data.description", mDescription);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.post_video_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_publish) {
			String message = descriptionEdit.getText().toString(); 
			// Without a callback of the right type the screen stays open and nothing is sent.
			if (mCallbackListener != null && mCallbackListener instanceof Request.OnPostCallback) {
				if (!TextUtils.isEmpty(mTag)) {
					message = message + "\n\n\n" + mTag;
				}
				((Request.OnPostCallback) mCallbackListener).onPost("", message, mSourceUri.toString().substring(7), mAppName, mDescription, 1, mClientListener);
				this.finish();
			}
		} else if (itemId == android.R.id.home) {
			finish();
		}
		// Returns the superclass result for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Static, so the caller can register listeners before starting the activity; the values stay
	 * for later instances until they are replaced.
	 */
	public static void setLoginListener(LoginListener callbackListener, LoginListener clientListener) {
		mCallbackListener = callbackListener;
		mClientListener = clientListener;
	}
}
