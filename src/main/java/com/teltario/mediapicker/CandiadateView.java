/*
 * A tile for one picked media item: it shows a square thumbnail, a selection border and a clear
 * control, and stores the item's id, thumbnail and source URLs, account and target album. A
 * finished thumbnail load sets a ready flag, and one retry is scheduled five seconds later in case
 * the load has not finished. Clearing removes the tile from its parent and then tells the
 * listener, and selection changes toggle the border and are reported as well.
 */
package com.teltario.mediapicker;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.teltario.mediapicker.imageutil.SmartImageTask;

public class CandiadateView extends RelativeLayout{
	
	private SquareImageView2 imageView = null;
	private ImageButton clearButton = null;
	private View borderView;
	private ImageButton	invisibleView;
	
	public interface CandiadateViewListener{
		public void clearButtonDidClicked(CandiadateView candidateView);
		public void selectedStatusChange(boolean selected,CandiadateView candidateView);
	}

	private CandiadateViewListener listener = null;
	
	public void setCandiadateViewlistener(CandiadateViewListener l){
		listener = l;
	}
	
	private String thumbnailUrl = null;
	private String sourceurl = null;
	private String accountName = null;
	private boolean selected = false;
	private String targetAlbumId = "";
	private String imageId = null;
	private boolean isImageReady = false;
	
	public CandiadateView(Context context) {
		super(context);
		init();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	
	/**
	 * Must follow init, which the constructor runs, because it uses imageView.
	 */
	public void loadData(String id,String thumburl, String srcurl, String account , String albumId){
		imageId = id;
		thumbnailUrl = thumburl;
		sourceurl = srcurl;
		accountName = account;
		targetAlbumId = albumId;

		imageView.setImageUrl(thumbnailUrl,
				Integer.valueOf(R.drawable.asus_gallery_photoicon_broken_cameraroll),
				Integer.valueOf(R.drawable.abc_ab_solid_light_holo),
				new SmartImageTask.OnCompleteListener() {
					@Override
					public void onComplete() {
						isImageReady = true;
					}
		});
		
		// The Handler is bound to the calling thread's looper, so the retry runs on the thread
		// that called loadData.
		final Handler handler = new Handler();

		// retry loading the thumbnail if it is still not ready after 5 seconds
		handler.postDelayed(new Runnable() {
		  @Override
		  public void run() {
			  refresh();
		  }
	    }, 5000);
	}
	
	public void refresh(){
		
		// Reloads only while no load has completed, so once the image is ready the retry does
		// nothing.
		if(!isImageReady && thumbnailUrl != null && imageView  != null){
			
			imageView.setImageUrl(thumbnailUrl,
					Integer.valueOf(R.drawable.asus_gallery_photoicon_broken_cameraroll),
					Integer.valueOf(R.drawable.abc_ab_solid_light_holo),
					new SmartImageTask.OnCompleteListener() {
						@Override
						public void onComplete() {
							isImageReady = true;
						}
			});
		}
	}
	
	public void setTargetAlbumID(String albumID){
		targetAlbumId = albumID;
	}
	
	public String getThumbnailUrl(){
		return thumbnailUrl;
	}
	
	public String getImageID(){
		return imageId;
	}
	
	public String getSourceUrl(){
		
		String intentSourceUrl = null;
		
		// A non-empty account is appended as a query parameter: source x?id=1 with account a gives
		// x?id=1&drive_account=a. A null or empty account returns the source URL unchanged.
		intentSourceUrl = accountName != null && !accountName.equalsIgnoreCase("") ? sourceurl + "&drive_account="+ accountName:sourceurl;
			
		return intentSourceUrl;
		}
	
	public String getAlbumId(){
		return targetAlbumId;
	}
	
	public String getAccount(){
		// Null becomes an empty string, so callers never get null here.
		return accountName != null && !accountName.equalsIgnoreCase("") ? accountName :"";
	}
	
	@Override
	public boolean isSelected(){
		return selected;
	}
	
	@Override
	public void setSelected(boolean select){
		selected = select;
		if(selected){
			borderView.setVisibility(View.VISIBLE);
		}else{
			borderView.setVisibility(View.INVISIBLE);
		}
		
		if(listener != null){
			listener.selectedStatusChange(selected, this);
		}

	}
	
	private View.OnClickListener clearButtonOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			clear();
		}
	};
	
	public void clear(){
		// The tile is removed from its parent first, so the listener sees it already detached.
		ViewGroup parent = (ViewGroup) this.getParent();
		if(parent != null){
			parent.removeView(this);
			parent.invalidate();
		}
		if(listener!= null){
			listener.clearButtonDidClicked(this);
		}
	}
	
	private SquareImageView2.SquareImage2Listener imageViewListener = new SquareImageView2.SquareImage2Listener() {
		
		@Override
		public void onSquareImageClicked(SquareImageView2 imageView) {
		}
	};
	
	private void init() {
		inflate(getContext(), R.layout.view_cnadidate, this);
		borderView = (View)this.findViewById(R.id.candidate_border);
		borderView.setVisibility(View.INVISIBLE);
		
		imageView = (SquareImageView2) this.findViewById(R.id.candidate_image);
		imageView.setSquareImageListener(imageViewListener);
		clearButton = (ImageButton) this.findViewById(R.id.candidate_button);
		clearButton.setOnClickListener(clearButtonOnClickListener);
		
		invisibleView  = (ImageButton) this.findViewById(R.id.invisible_view);
		// The invisible button uses the same listener, so tapping it also clears the tile.
		invisibleView.setOnClickListener(clearButtonOnClickListener);
	}

}
