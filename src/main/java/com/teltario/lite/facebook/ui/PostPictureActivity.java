package com.teltario.lite.facebook.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.lite.facebook.Listener.LoginListener;
import com.teltario.lite.facebook.R;
import com.teltario.lite.facebook.Request;
import com.teltario.lite.facebook.util.FacebookUtils;

/**
 * Screen that previews a picture with an editable caption and publishes it through the static
 * callback set by setLoginListener. Publishing does nothing unless that callback is a
 * Request.OnPostCallback.
 */
public class PostPictureActivity extends Activity {

	/**
	 * Static, so every instance shares the listeners most recently passed to setLoginListener. Set
	 * them before starting this activity.
	 */
	private static LoginListener mCallbackListener = null;
	private static LoginListener mClientListener = null;
	private String mAppName;
	private String mDescription;
	private String mThumbnailUrl;
	private Uri mSourceUri;
	EditText descriptionEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("PostPictureActivity", "onCreate()");
		setContentView(R.layout.activity_post_picture);
		// The saved state uses the same keys as the launch extras.
		Bundle data = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		mAppName = data.getString("com.light.facebook.action.data.app_name");
		mThumbnailUrl = data.getString("com.light.facebook.action.data.thumbnail_path");
		// The data_path extra must be present: a file path or a file:// URI of the picture.
		mSourceUri = Uri.parse(data.getString("com.light.facebook.action.data.data_path"));
		mDescription = data.getString("com.light.facebook.action.data.description");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(mAppName);

		descriptionEdit = (EditText) findViewById(R.id.picture_description);
		descriptionEdit.setTypeface(FacebookUtils.Typefaces.get(this, "fonts/Roboto-Regular.ttf"));
		descriptionEdit.setText(mDescription);
		TextView tag = (TextView) findViewById(R.id.picture_post_tag);
		tag.setText(getString(R.string.share_via_minimovie_facebook_note));
		tag.setTypeface(FacebookUtils.Typefaces.get(this, "fonts/Roboto-Light.ttf"));

		// A supplied thumbnail file wins, otherwise the picture itself is shown.
		Bitmap bmp = BitmapFactory.decodeFile(mThumbnailUrl != null ? mThumbnailUrl : mSourceUri.getPath());
		if (bmp != null) {
			((ImageView) findViewById(R.id.picture_thumbnail)).setImageBitmap(bmp);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("com.light.facebook.action.data.app_name", mAppName);
		outState.putString("com.light.facebook.action.data.thumbnail_path", mThumbnailUrl);
		outState.putString("com.light.facebook.action.data.data_path", mSourceUri.toString());
		outState.putString("com.light.facebook.action.data.description", mDescription);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The same publish action as the video post screen.
		getMenuInflater().inflate(R.menu.post_video_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_publish) {
			if (mCallbackListener instanceof Request.OnPostCallback) {
				// Action 2 posts a picture; the edited text is its caption.
				((Request.OnPostCallback) mCallbackListener).onPost("", descriptionEdit.getText().toString(),
						mSourceUri.getPath(), mAppName, mDescription, 2, mClientListener);
				this.finish();
			}
		} else if (itemId == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Must be called before the activity is launched, because publishing reads these static
	 * fields.
	 */
	public static void setLoginListener(LoginListener callbackListener, LoginListener clientListener) {
		mCallbackListener = callbackListener;
		mClientListener = clientListener;
	}
}
