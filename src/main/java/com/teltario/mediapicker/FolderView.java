/*
 * Draws one folder tile in the picker: cover image, name and item count, for a local folder, a
 * Facebook album or a Drive album as tagged by CloudType. Tapping an unselected tile selects it,
 * which sets border, colours and image size and notifies the listener. Tapping the selected tile
 * toggles its checkbox through the listener's canSelectAll and unSelectAll. Long presses go to the
 * listener. The border's visibility is the selection state. The checked flag tracks the checkbox
 * separately. A remote cover is reloaded once after five seconds if it has not finished.
 */
package com.teltario.mediapicker;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltario.mediapicker.drive.DriveAlbum;
import com.teltario.mediapicker.facebook.FBAlbum;
import com.teltario.mediapicker.imageutil.SmartImageTask;

import java.io.File;

public class FolderView extends FrameLayout {

	private TextView nameTextView;
	private TextView countTextView;
	private ImageButton checkoutBox;
	private SquareImageView2 imageView;
	private View border;
	
	/**
	 * May be null; clicks then change no checkbox state and callbacks are skipped.
	 */
	private FolderViewListener listener;
	private int size = -1; 	
	  
	private String name;
	private boolean checked = false;	
	private String photoUrl;
	
	// FB or GoogleDrive
	private CloudType cloudType = CloudType.None;	
	private FBAlbum fbAlbum;
	private DriveAlbum driveAlbum;
	private String albumID = "";
	private String localPath = "";
	
	private Context context;
	
	/**
	 * Set by each load's completion listener; refresh reloads only while it is false.
	 */
	private boolean isImageReady = false;
	
	/**
	 * Init (-1) has no mapping in valusOf and no official name.
	 */
	public enum CloudType {
		Init(-1),
		None(0),
		Facebook(1),
		Drive(2);

		private int value = 0;

		private CloudType(int value) {
			this.value = value;
		}

		/**
		 * Any value other than 1 or 2, including Init's -1, maps to None.
		 */
		public static CloudType valusOf(int value) {
			switch (value) {
			case 1:
				return Facebook;
			case 2:
				return Drive;
			default:
				return None;			
			}
		}		

		public int value() {
			return value;
		}

		/**
		 * Returns null for Init, so setCloudType(Init) leaves the name null.
		 */
		public String officalName() {
			switch (value) {
			case 1:
				return "Facebook";
			case 2:
				return "Google Drive";
			case 0:
				return "My Photo";
			default:
				return null;			
			}
		}		
	}

	/**
	 * Shared by the tile and its children. Unselected tile: select and notify. Selected tile with
	 * a checkbox: unchecking calls unSelectAll, and checking happens only when canSelectAll
	 * returns true.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			if (border.getVisibility() == View.INVISIBLE) {		
				setSelected(true, true);	
			} else if (checkoutBox != null) {
				if (checked) {
					if (listener != null) {
						listener.unSelectAll();
						checkoutBox.setBackgroundResource(R.drawable.asus_microfilm_checkbox_off);
						checked = false;
					}
				} else {
					if (listener != null) {						
						if (listener.canSelectAll()) {
							checkoutBox.setBackgroundResource(R.drawable.asus_microfilm_checkbox_on);
							checked = true;
						}						
					}					
				}
				
			}
		}
	};		

	/**
	 * Returning true consumes the long press, so the click listener does not also fire.
	 */
	private OnLongClickListener longClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if (listener != null) {
				listener.folderViewDidLongClicked(FolderView.this);
			}
			return true;
		}
	};	
	
	public FolderView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public void setFolderViewListener( FolderViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Videoshow mode takes precedence; the collage layout is used only in FX mode without it. Some
	 * layouts have no checkbox, hence the null checks throughout.
	 */
	private void init() {
		if (Tool.getIsFX() && !Tool.getIsVideoshow()) {
		inflate(getContext(), R.layout.view_folder_collage, this);
		} else if (!Tool.getIsVideoshow()) {
			inflate(getContext(), R.layout.view_folder_microfilm, this);
		} else {
			inflate(getContext(), R.layout.view_folder_videoshow, this);
		}
		nameTextView = (TextView)findViewById(R.id.folder_name);
		countTextView = (TextView)findViewById(R.id.image_count);
		imageView = (SquareImageView2)findViewById(R.id.folder_image);	
		border = findViewById(R.id.folder_border);
		// Tiles start unselected; border visibility is read later as the selection flag.
		border.setVisibility(View.INVISIBLE);
		
		checkoutBox = (ImageButton)findViewById(R.id.checkbox);
		if(checkoutBox != null){
			checkoutBox.setOnClickListener(clickListener);
		}
		
		// Each child gets the listeners too, because a clickable child consumes its own touches.
		nameTextView.setOnClickListener(clickListener);
		imageView.setOnClickListener(clickListener);		
		countTextView.setOnClickListener(clickListener);		
		setOnClickListener(clickListener);		
		
		nameTextView.setOnLongClickListener(longClickListener);
		imageView.setOnLongClickListener(longClickListener);		
		countTextView.setOnLongClickListener(longClickListener);		
		setOnLongClickListener(longClickListener);			
	}

	public void setName(String name) {
		if (nameTextView != null) {
			nameTextView.setText(name);			
			this.name = name;
		}
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Rewrites the name and shows the count as e.g. " (12)"; a count of 0 hides the count view.
	 */
	public void setCount(int count) {
		if (nameTextView != null) {
			nameTextView.setText(name);	
			this.countTextView.setText(" (" + String.valueOf(count) + ")");
		}
		if(count==0){
			this.countTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * A null URL is ignored; videoshow mode loads through its own folder loader.
	 */
	public void setImage(String photoUrl) {
		if (photoUrl != null) {
			if (imageView != null) {
                this.photoUrl = photoUrl;
                if(Tool.getIsVideoshow()){
                	imageView.setImageUrlVideoshowFolder(this.photoUrl, R.drawable.asus_gallery_photoicon_broken_cameraroll,
    						R.drawable.abc_ab_solid_light_holo, new SmartImageTask.OnCompleteListener() {
    						    @Override
    							public void onComplete() {
    								isImageReady = true;
    							}
    						});
                }else{
				imageView.setImageUrl(this.photoUrl, R.drawable.asus_gallery_photoicon_broken_cameraroll,
						R.drawable.abc_ab_solid_light_holo, new SmartImageTask.OnCompleteListener() {
						    @Override
							public void onComplete() {
								isImageReady = true;
							}
						});
                }

			}
			try {
				// For a local file the parent directory becomes localPath, e.g.
				// "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM".
				if (!photoUrl.startsWith("http")) {
					File f = new File(photoUrl);
					if (f != null) {
						if ( f.exists() ) {
							localPath = f.getParentFile().getAbsolutePath();
						}
					}					
				} else {
					// Remote covers get one retry after 5000 ms; refresh does nothing if the image
					// already finished.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							refresh();
						} 
					} , 5000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	

	public boolean getChecked() {
		return checked;
	}
	
	/**
	 * Reloads the cover only when a URL is set and no load has completed yet.
	 */
	public void refresh() {
		if (!isImageReady && photoUrl != null && imageView != null) {
			if(Tool.getIsVideoshow()){
				imageView.setImageUrlVideoshowFolder(photoUrl, R.drawable.asus_gallery_photoicon_broken_cameraroll,
						R.drawable.abc_ab_solid_light_holo, new SmartImageTask.OnCompleteListener() {
						    @Override
							public void onComplete() {
								isImageReady = true;
							}
						});
			}else{
			imageView.setImageUrl(photoUrl, R.drawable.asus_gallery_photoicon_broken_cameraroll,
					R.drawable.abc_ab_solid_light_holo, new SmartImageTask.OnCompleteListener() {
					    @Override
						public void onComplete() {	
							isImageReady = true;
						}
					});
			}
		}	    
	}
	
	/**
	 * Selecting shows the border, main text colour and the folder_min_size image; deselecting
	 * restores folder_size and folder colours.
	 */
	public void setSelected( boolean selected, boolean doCallback) {
		if (selected) {
			border.setVisibility(View.VISIBLE);	
			int imageResId = context.getResources().getDimensionPixelSize(R.dimen.folder_min_size);		
			nameTextView.setTextColor(getResources().getColor(R.color.main_text));
			countTextView.setTextColor(getResources().getColor(R.color.main_text));
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageResId, imageResId );
			params.gravity = Gravity.CENTER;
			imageView.setLayoutParams(params);
			// doCallback false lets a caller change selection without triggering
			// folderViewDidClicked.
			if (doCallback && listener != null) {
				listener.folderViewDidClicked(FolderView.this);
			}
			if ( checkoutBox != null ) {
				checkoutBox.setVisibility(View.VISIBLE);
			}
		} else {
			border.setVisibility(View.INVISIBLE);
			nameTextView.setTextColor(getResources().getColor(R.color.folder_text));
			countTextView.setTextColor(getResources().getColor(R.color.folder_text));
			int imageResId = context.getResources().getDimensionPixelSize(R.dimen.folder_size);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageResId, imageResId );
			params.gravity = Gravity.CENTER;
			imageView.setLayoutParams(params);
			// A checked tile keeps its checkbox visible after losing selection.
			if ( checkoutBox != null && !checked ) {
				checkoutBox.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * The checkbox stays visible if the tile is still selected.
	 */
	public void uncheck() {
		if (checkoutBox != null ) {
			checkoutBox.setBackgroundResource(R.drawable.asus_microfilm_checkbox_off);	
			if(border.getVisibility() == View.VISIBLE) {
				checkoutBox.setVisibility(View.VISIBLE);
			}else{
				checkoutBox.setVisibility(View.INVISIBLE);
			}			
			checked = false;
		}		
	}
	
	/**
	 * Shows the checkbox whether or not the tile is selected.
	 */
	public void check() {
		if (checkoutBox != null) {
			checkoutBox.setBackgroundResource(R.drawable.asus_microfilm_checkbox_on);
			checkoutBox.setVisibility(View.VISIBLE);	
			checked = true;
		}
	}
	
	/**
	 * Overwrites any name set earlier with the type's official name.
	 */
	public void setCloudType(CloudType type) {
		this.cloudType = type;
		nameTextView.setText(type.officalName());	
		this.name = type.officalName();
	}	
	
	public CloudType getCloudType() {
		return this.cloudType;
	}
	
	/**
	 * The album must be non-null; its id replaces albumID.
	 */
	public void setFBAlbum(FBAlbum fbAlbum) {
		this.fbAlbum = fbAlbum;
		this.albumID = fbAlbum.getId();
	}
	
	public FBAlbum getFBAlbum() {
		return this.fbAlbum;
	}
	
	public void setDriveAlbum(DriveAlbum driveAlbum) {
		this.driveAlbum = driveAlbum;
		this.albumID = driveAlbum.getId();
	}
	
	public DriveAlbum getDriveAlbum() {
		return this.driveAlbum;
	}
	
	public void setAlbumId(String albumId) {
		this.albumID = albumId;
	}
	
	public String getAlbumId() {
		return albumID;
	}	
	
	public void setLocalPath(String path) {
		this.localPath = path;
	}
		
	public String getLocalPath() {
		return localPath;
	}
	
	/**
	 * canSelectAll gates checking the box, and unSelectAll is called when it is unchecked.
	 */
	public interface FolderViewListener {
		boolean canSelectAll();
		void folderViewDidClicked(FolderView view);
		void unSelectAll();
		void folderViewDidLongClicked(FolderView view);
	}	
}
