/*
 * Prepares one sticker, either a still image or an animated GIF from a resource id or a file path,
 * to be drawn as a centred textured quad sized relative to the video width. getStickerBitmap must
 * run first: it decodes the image or opens the GifDrawable, builds the vertex and texture buffers
 * and a blank even-width canvas bitmap, and sets the initialised flag. For GIFs,
 * getAnimStickerBitmap then picks the frame for an elapsed time and keeps it as the cached bitmap.
 * destroyBitmap recycles the bitmaps and the GIF and drops the buffers, so the next
 * getStickerBitmap rebuilds them.
 */
package com.teltario.microfilm.item;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.teltario.microfilm.app.ProcessGL;
import pl.droidsonroids.gif.GifDrawable;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class StickerItem {
	
	private final String TAG = "StickerItem";
	
	protected Activity mActivity = null;
	
	protected long mStickerID = -1;	
	
	/**
	 * Stays -1 when the sticker is built from a path; the GIF branch uses that value to open the
	 * path instead of a resource.
	 */
	private int mResources = -1;	
	
	private String mPath = null;
		
	private boolean mIsGif = false;	
	
	private GifDrawable mGifDrawable = null;
	
	/**
	 * Index of the frame currently held in mBitmapCache, or -1 when none has been shown.
	 */
	private int mGifFrame = -1;
	
	protected Bitmap mBitmapCache = null;	
	
	protected Bitmap mEmptyBitmap = null;
	
	private boolean mIsInitial = false;
		
	public float mAlpha = -1;		
	
	public FloatBuffer mVertices = null;		
	
	public FloatBuffer mTextureCoords = null; 	
	
	public StickerItem (Activity activity, long StickerID, int Resources, boolean gif) {
		
		// Initial and save Sticker resources
		mActivity = activity;
		mStickerID = StickerID;
		mResources = Resources;
		mIsGif = gif;
	}
	
	public StickerItem (Activity activity, long StickerID, String Path, boolean gif) {
		
		// Initial and save Sticker resources
		mActivity = activity;
		mStickerID = StickerID;
		mPath = Path;
		mIsGif = gif;
	}
	
	public long getStickerID () {
		return mStickerID;
	}
	
	public boolean IsGIF () {
		return mIsGif;
	}
	
	/**
	 * Returns false when the source cannot be opened or decoded, the GIF library cannot load, or
	 * memory runs out; in that last case all state is released first. A non-null cache just marks
	 * the item initialised and succeeds.
	 */
	public boolean getStickerBitmap(ProcessGL mProcessGL) {
		
		boolean ret = true;
		
		try { 
			if (mBitmapCache == null) {
				
				if (mIsGif) {
					try {
						
						if ((mGifDrawable == null) || (mGifDrawable != null && mGifDrawable.isRecycled())) {
							try {
								if (mResources > -1) 
									mGifDrawable = new GifDrawable(mActivity.getResources(), mResources);
								else 
									mGifDrawable = new GifDrawable(mPath);
							} catch (Exception e) {
								e.printStackTrace();
								mGifDrawable = null;
								return false;
							}
						}
						
						// The GIF branch never fills mBitmapCache, so calls keep reaching this
						// point until getAnimStickerBitmap does; checking the buffers keeps
						// geometry and canvas from being rebuilt each time.
						if (mVertices == null || mTextureCoords == null) {
							// Calculate texture information and it's vertex
							this.CalcTextureInfo(mProcessGL, mGifDrawable.getIntrinsicWidth(), mGifDrawable.getIntrinsicHeight());
							
							// Get empty Bitmap for Canvas
							if (Util.isOdd(mGifDrawable.getIntrinsicWidth()))
								mEmptyBitmap = Bitmap.createBitmap(mGifDrawable.getIntrinsicWidth() + 1, 
									mGifDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
							else
								mEmptyBitmap = Bitmap.createBitmap(mGifDrawable.getIntrinsicWidth(), 
									mGifDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
						}	
						
						mIsInitial = true;
					} catch (UnsatisfiedLinkError e) {
						Log.i(TAG, "Can't load GIF library");
						ret = false;
					}					
				} else {
					BitmapFactory.Options mOptions = new BitmapFactory.Options();
				    mOptions.inDither = false;
				    mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
				    mOptions.inPurgeable = true; 
				    mOptions.inInputShareable = true;
					if (mPath != null)
						mBitmapCache = BitmapFactory.decodeFile(mPath, mOptions);
					else
						mBitmapCache = BitmapFactory.decodeResource(mActivity.getResources(), mResources, mOptions);
								
					if (mBitmapCache != null) {
						
						// Scales against a 1280-pixel reference width, so a 200-pixel sticker at
						// an mVisioWidth of 640 becomes 100 pixels.
						float scale = (float) MicroMovieActivity.mVisioWidth / 1280;	
						Matrix matrix = new Matrix();
						matrix.setScale(scale, scale);
						
						Bitmap temp = Bitmap.createBitmap(mBitmapCache, 0, 0, mBitmapCache.getWidth(), 
								mBitmapCache.getHeight(), matrix, true);
						
						// An odd width is stretched by one column so the bitmap width is even, and
						// the intermediate copy is then recycled.
						if (Util.isOdd(temp.getWidth())) {
							mBitmapCache = Bitmap.createScaledBitmap(temp, temp.getWidth() + 1, 
								temp.getHeight(), true);
							if(temp != null)
								temp.recycle();
						} else {
							mBitmapCache = temp;
						}
						// Calculate texture information and it's vertex
						this.CalcTextureInfo(mProcessGL, mBitmapCache.getWidth(), mBitmapCache.getHeight());
						
						mEmptyBitmap = Bitmap.createBitmap(mBitmapCache.getWidth(),
								mBitmapCache.getHeight(), Bitmap.Config.ARGB_8888);
						
						mIsInitial = true;			
					} else {
						ret = false;
					}
				}
								
			} else {
				mIsInitial = true;
			}
						
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			destroyBitmap();
			ret = false;
		} 
		
		return ret;
	}
	
	public Bitmap getStickerBitmap () {
		return mBitmapCache;
	}
		
	/**
	 * Needs a GifDrawable opened by getStickerBitmap. The frame index is the elapsed time divided
	 * by the average frame length, modulo the frame count: 1000 ms over 10 frames gives 100 ms
	 * each, so an elapse of 2350 shows frame 3. The method seeks only when that index changes, and
	 * it recycles the previous cached frame before replacing it. If no frame comes back, the old
	 * bitmap is kept.
	 */
	public Bitmap getAnimStickerBitmap(long elapse) {		
		int mDuration =  mGifDrawable.getDuration(); 
		int mFrames = mGifDrawable.getNumberOfFrames();
		
		float mAvgDuration = (float) mDuration / mFrames;
		
		int mShowFrame = (int) (Math.floor(elapse / mAvgDuration) % mFrames);
		
		if (mShowFrame != mGifFrame && mShowFrame > -1) {
			
			mGifFrame = mShowFrame;
						
			mGifDrawable.seekToFrame(mGifFrame);
			
			Bitmap mBitmap = mGifDrawable.getCurrentFrame();
			
			if (mBitmap != null) {
								
				if (mBitmapCache != null) {
					mBitmapCache.recycle();
					mBitmapCache = null;
				}
				
				mBitmapCache = mBitmap;				
			}			
		}
		
		return mBitmapCache;
	}
	
	public Bitmap getStickerCanvas () {
		return mEmptyBitmap;
	}	
	
	/**
	 * The half-width is the sticker's share of the video width times ScreenRatio, and the
	 * half-height keeps the aspect ratio. A 320x160 image at video width 1280 and ratio 1.5 gives
	 * x = 0.375 and y = 0.1875, centred on the origin.
	 */
	private void CalcTextureInfo (ProcessGL mProcessGL, int mWidth, int mHeight) {		
		
		float x,y;
		x = (float) mWidth / MicroMovieActivity.mVisioWidth * mProcessGL.ScreenRatio;
		float ratio = (float) mWidth / mHeight;
		y = x / ratio;
		
		float[] mVerticesData = new float[] {
				// Vx, Vy, Vz
				-x, -y, 0.0f,
				x, -y, 0.0f,
				-x, y, 0.0f,
				x, y, 0.0f};
		
		float[] mTextCoordsData = new float[] { 
				// Tx, Ty 
				0.0f, 0.0f, 
				1.0f, 0.0f, 
				0.0f, 1.0f, 
				1.0f, 1.0f };
				
		if (mVertices != null)	mVertices.clear();
		if (mTextureCoords != null)	mTextureCoords.clear();
		
		mVertices = ByteBuffer.allocateDirect(mVerticesData.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		mVertices.put(mVerticesData).position(0);
		mTextureCoords = ByteBuffer.allocateDirect(mTextCoordsData.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		mTextureCoords.put(mTextCoordsData).position(0);
	}
	
	public boolean IsInitial () {
		return mIsInitial;
	}
	
	public void destroyBitmap () {
		
		mIsInitial = false;
		
		mAlpha = -1;
		
		if (mBitmapCache != null) {
			mBitmapCache.recycle();
			mBitmapCache = null;
		}
		
		if (mEmptyBitmap != null) {
			mEmptyBitmap.recycle();
			mEmptyBitmap = null;
		}
		
		// Resetting mGifFrame makes the next animation call seek again, even if it lands on the
		// same index.
		if (mIsGif && mGifDrawable != null && !mGifDrawable.isRecycled()) {
			mGifDrawable.recycle();
			mGifDrawable = null;
			mGifFrame = -1;
		}
		
		// Setting the buffers to null makes the GIF branch of getStickerBitmap rebuild the
		// geometry on its next call.
		if (mVertices != null) {
			mVertices.clear();
			mVertices = null;
		}
		
		if (mTextureCoords != null) {
			mTextureCoords.clear();
			mTextureCoords = null;
		}
	}
}
