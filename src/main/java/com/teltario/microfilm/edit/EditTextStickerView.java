/*
 * Shows a subtitle's text as a movable, resizable overlay box and writes the user's edits back
 * into the UserSubtitle. The constructor copies text, color, font and size from the subtitle.
 * initText then builds the text image, the border and three handles (delete, resize, edit), and
 * drawText renders the lines into a bitmap and places the box at the subtitle's normalised centre.
 * Dragging the box updates mPosX/mPosY through posbound and Transfer2GLpos, the corner handle
 * rescales content and font size, and the delete and edit handles hand off to the callback. Both
 * touch listeners share the recorded start point and margins; updateView supplies the real size
 * and free releases everything.
 */
package com.teltario.microfilm.edit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltario.microfilm.R;
import com.teltario.microfilm.item.FontItem;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.preview.VideoShowActivity;
import com.teltario.microfilm.script.UserSubtitle;
import com.teltario.microfilm.script.video.VideoShow;
import com.teltario.microfilm.util.Typefaces;

import java.util.ArrayList;

public class EditTextStickerView extends RelativeLayout implements View.OnTouchListener {

    private ImageView TextImageView,RotationScale, Cancel;
    private ImageView StickerImageView;
    private ImageButton TextEditor;
    private View Border;
    /**
     * Starting handle sizes; initText replaces them with the edit icon's intrinsic size before the
     * first drawText, so the box and border margins match the real icons.
     */
    private int iconW = 70, iconH = 60;
    /**
     * Zero means the host has not reported a size yet; drawText does nothing until both are set.
     */
    private int mViewWidth = 0,mViewHeight = 0;
    /**
     * Output video width and height, used as the ratio between view pixels and GL font size.
     */
    private int mOutputWidth;
    private int mOutputHeight;
    private final int RightButtombound = 10000;


    private Activity mActivity;
    private Paint mTextPaint;

    /**
     * Rendered text owned by this view: drawText recycles the previous one before making a new
     * one, and free recycles the last.
     */
    private Bitmap mTextBitmap;
    private UserSubtitle mUserSubtitle;
    private AdvanceEditCallback mAdvanceEditCallback;

    //for text
    private float TextSize2Pixel = 0;
	/**
	 * mFontSize is in view-space units while the subtitle keeps the GL-space size; mMinFontSize
	 * stays -1 until updateMinFontSize runs.
	 */
	private float mFontSize, mMinFontSize = -1, minTextWidthSize = 0;
	private int mTextWidth = -1,mTextHeight = -1;
	
	//edit mode
	private int EditTextMode = 1,EditStickerMode = 2;
	private int mEditMode = -1;

    public EditTextStickerView(Activity context,AdvanceEditCallback mAdvanceEditCallback,UserSubtitle mUserSubtitle,int ViewWidth,int ViewHeight) {
        // The layout itself is built on the application context, while every child view, resource
        // and display lookup goes through the activity.
        super(context.getApplicationContext());
		mActivity = context;

        // Host touch handling is switched off while this overlay exists and switched back on in
        // free().
        if(mActivity instanceof PreviewContext){
            ((PreviewContext)mActivity).EnableTouchEvent(false);
        }
		
		if(mActivity instanceof MicroMovieActivity){
			mOutputWidth = MicroMovieActivity.mVisioWidth;
			mOutputHeight = MicroMovieActivity.mVisioHeight;
		}else if(mActivity instanceof VideoShowActivity){
			mOutputWidth = VideoShow.outputVideoWidth;
			mOutputHeight = VideoShow.outputVideoHeight;
		}
		
        this.mViewWidth = ViewWidth;
        this.mViewHeight = ViewHeight;

        this.mAdvanceEditCallback = mAdvanceEditCallback;
        this.mUserSubtitle = mUserSubtitle;

        // The paint must exist before the setters below: setFontColor and setFontType write into
        // it and updateMinTextWidthSize measures with it.
        if (mTextPaint == null) {
            mTextPaint = new Paint();
            mTextPaint.setSubpixelText(true);
            mTextPaint.setAntiAlias(true);
            mTextPaint.setShader(null);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
        }
        setText(mUserSubtitle.mUserString);
        setFontColor(mUserSubtitle.mFontColor);
        setFontType(mUserSubtitle.mTypeface);
        // With no view width yet the size is converted in updateView.
        if (mViewWidth != 0) {
            setFontSize(ConvertToNormalFontSize(mUserSubtitle.mFontSize));
        }
        // Both depend on the view width, so updateView recomputes them too.
        updateMinFontSize();
        updateMinTextWidthSize();
        // Builds the child views and draws the first bitmap, so it needs the paint fully
        // configured above.
        initText();
    }

    /**
     * Called once the preview area is measured or resized. The font size is converted only if the
     * constructor could not do it, so a size the user already chose is kept; then the bitmap and
     * box are rebuilt for the new width.
     */
    public void updateView(int ViewWidth,int ViewHeight){
        this.mViewWidth = ViewWidth;
        this.mViewHeight = ViewHeight;
        Log.e("EditTextStickerView","mViewWidth:"+mViewWidth+", mViewHeight:"+mViewHeight);
        if (mFontSize == 0 && mViewWidth != 0) {
            setFontSize(ConvertToNormalFontSize(mUserSubtitle.mFontSize));
        }
        updateMinFontSize();
        updateMinTextWidthSize();
        drawText();
    }
	
	/**
	 * Children are added in drawing order, with the handles on top. Border and the text view must
	 * exist before drawText, which sets their layout params, and the icon size is read first
	 * because drawText sizes the outer box from it.
	 */
	private void initText(){
		mEditMode = EditTextMode;
        Drawable mDrawable = mActivity.getResources().getDrawable(R.drawable.asus_minimovie_text_edit_n);
        iconW = mDrawable.getIntrinsicWidth();
        iconH = mDrawable.getIntrinsicHeight();

        setOnTouchListener(this);

        LayoutParams TextLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        TextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        TextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        TextImageView = new ImageView(mActivity);
        TextImageView.setLayoutParams(TextLayoutParams);
        addView(TextImageView);

        Border = new View(mActivity);
        addView(Border);

        drawText();

        Cancel = new ImageButton(mActivity);
        // Delete handle sits at the top-right corner of the box.
        LayoutParams CancelLayoutParams = new LayoutParams(iconW, iconH);
        CancelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        CancelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        Cancel.setLayoutParams(CancelLayoutParams);
        Cancel.setOnClickListener(CancelListener);
        Cancel.setImageResource(R.drawable.asus_minimovie_adv_delete);
			
			
        Cancel.setBackground(null);

        addView(Cancel);

        RotationScale = new ImageView(mActivity);
        LayoutParams RotationScaleLayoutParams = new LayoutParams(iconW, iconH);
        // Resize handle sits at the bottom-left corner.
        RotationScaleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RotationScaleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        RotationScale.setLayoutParams(RotationScaleLayoutParams);
        RotationScale.setOnTouchListener(RotationScaleListener);
        RotationScale.setImageResource(R.drawable.asus_minimovie_adv_size);

        RotationScale.setBackground(null);

        
        addView(RotationScale);

        TextEditor = new ImageButton(mActivity);
        // No placement rules, so RelativeLayout puts the edit handle at the top-left corner.
        LayoutParams TextEditorLayoutParams = new LayoutParams(iconW, iconH);
        TextEditor.setLayoutParams(TextEditorLayoutParams);
        TextEditor.setOnClickListener(TextEditorListener);
        TextEditor.setImageResource(R.drawable.asus_minimovie_adv_edit);

        TextEditor.setBackground(null);

        
        addView(TextEditor);
	}


    // Rotation is not supported; always report none.
    @Override
    public float getRotation() {
        return 0F;
    }

    


    private OnClickListener TextEditorListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            mAdvanceEditCallback.modifyTextString();
        }
    };

    /**
     * Drag state shared by the resize listener and onTouch: the raw touch point and starting
     * margins are recorded on ACTION_DOWN and read on ACTION_MOVE.
     */
    private float rawx = 0, rawy = 0;
    private float centerX = 0, centerY = 0;
    private float oridistance = 0, curdistance = 0;
    private float orignalDegree, tempDegree;
    private float m1;
    /**
     * Content size, outer box size and margins at the start of a resize; every move scales from
     * these rather than from the previous move, so rounding does not accumulate.
     */
    private float oriTextStickerW,oriTextStickerH;
    private float oriwidth, oriheight;
    private float orileft, oritop;
    private OnTouchListener RotationScaleListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            RelativeLayout.LayoutParams orignalLP = null,oriToLP = null;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    orignalLP = (RelativeLayout.LayoutParams) getLayoutParams();
                    oriwidth = orignalLP.width;
                    oriheight = orignalLP.height;
                    orileft = orignalLP.leftMargin;
                    oritop = orignalLP.topMargin;
                    rawx = event.getRawX();
                    rawy = event.getRawY();
                    setRotation(0);

                    if(mEditMode == EditTextMode){
                        oriTextStickerW = mTextWidth;
                        oriTextStickerH = mTextHeight;
                    }else if(mEditMode == EditStickerMode){
                        oriToLP = (RelativeLayout.LayoutParams) StickerImageView.getLayoutParams();
                        oriTextStickerW = oriToLP.width;
                        oriTextStickerH = oriToLP.height;
                    }

                    // Centre of the whole box on screen, from its screen location plus half its
                    // layout size; the scale is measured as distance from this point.
                    int[] XYonScreen = new int[2];
                    getLocationOnScreen(XYonScreen);
                    centerX = XYonScreen[0] + oriwidth / 2F;
                    centerY = XYonScreen[1] + oriheight / 2F;
                    oridistance = diatance(rawx, rawy, centerX, centerY);
                    setRotation(tempDegree);
                    orignalDegree = getRotation();
                    m1 = (rawy - centerY) / (rawx - centerX);
                    HideButton(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    curdistance = diatance(event.getRawX(), event.getRawY(), centerX, centerY);
                    // Ratio of the finger's current to starting distance from the centre, e.g. 150
                    // px after 100 px gives 1.5.
                    float scale = curdistance / oridistance;
                    Log.e("EditTextStickerView","scale"+scale);

                    LayoutParams LP = null;

                    if(mEditMode == EditTextMode){
                        LP = (RelativeLayout.LayoutParams)TextImageView.getLayoutParams();
                    }else if(mEditMode == EditStickerMode){
                        LP = (RelativeLayout.LayoutParams) StickerImageView.getLayoutParams();
                    }
                    
                    if (LP != null){
						// Height is clamped to 5%–100% of the view height and the scale recomputed
						// from it, so width keeps the aspect ratio. Example: height 100, view
						// height 360, scale 4 gives 400, clamped to 360, scale 3.6.
						float h = oriTextStickerH*scale;
                        if (h>mViewHeight){
                            h = mViewHeight;
							scale = h/oriTextStickerH;
						}else if (h<mViewHeight*0.05f){
							h = mViewHeight*0.05f;
							scale = h/oriTextStickerH;
						}
						
						float w = oriTextStickerW*scale;
						
						LP.width = (int) w;
						LP.height = (int) h;
					
						if(mEditMode == EditTextMode){
							// TextSize2Pixel is height per font unit from the last draw, so the
							// font follows the new height proportionally; until ACTION_UP the old
							// bitmap is just scaled to the new size.
							float mFont = (LP.height/TextSize2Pixel);
                            setFontSize(mFont);
							TextImageView.setLayoutParams(LP);
                        }else if(mEditMode == EditStickerMode){
                            StickerImageView.setLayoutParams(LP);
                        }
						
						// Outer box is content plus one icon on each side and the border content
						// plus half an icon, so the handles straddle the border corners.
						LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
	                    mLayoutParams.width = LP.width + (iconW*2);
	                    mLayoutParams.height = LP.height + (iconH*2);

						Border.getLayoutParams().width = LP.width + iconW;
                        Border.getLayoutParams().height = LP.height + iconH;
						// Margins move by half the size change so the box grows around its
						// starting centre. Example: width 400 to 500 with orileft 100 gives
						// leftMargin 50.
						mLayoutParams.leftMargin = (int) (orileft+((oriwidth - mLayoutParams.width)/2F));
						mLayoutParams.topMargin = (int) (oritop+((oriheight - mLayoutParams.height)/2F));
					}
                    
                    break;
                case MotionEvent.ACTION_UP:
                    if(mEditMode == EditTextMode){
                        // Re-rasterises at the final font size so the text is sharp, and rebuilds
                        // the box around the stored centre, which the resize left unchanged.
                        drawText();
                    }
                    HideButton(false);
                    break;
            }

            return true;
        }

    };

    private OnClickListener CancelListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            mAdvanceEditCallback.delete();
        }
    };

    private float diatance(float x, float y, float cx, float cy) {
        float x_distance = x - cx;
        float y_distance = y - cy;
        return (float) Math.sqrt(x_distance * x_distance + y_distance * y_distance);
    }

    /**
     * Drags the whole box. Screen coordinates are used because the view moves under the finger, so
     * view-local coordinates would shift with every move.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        LayoutParams mLayoutParams = (LayoutParams) v.getLayoutParams();
        int mx, my;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                rawx = event.getRawX();
                rawy = event.getRawY();
                orileft = mLayoutParams.leftMargin;
                oritop = mLayoutParams.topMargin;
                v.getRotation();

                break;
            case MotionEvent.ACTION_MOVE:
                // Handles hide only once a move starts, so a plain tap leaves them visible.
                HideButton(true);
                mx = (int) (event.getRawX() - rawx);
                my = (int) (event.getRawY() - rawy);
                mLayoutParams.leftMargin = (int) (orileft + mx);
                mLayoutParams.topMargin = (int) (oritop + my);

                // Clamp before storing so the subtitle position matches what is shown.
                posbound(mLayoutParams);
                v.setLayoutParams(mLayoutParams);

                Transfer2GLpos(mLayoutParams.leftMargin, mLayoutParams.topMargin, mLayoutParams.width, mLayoutParams.height);
                break;
            case MotionEvent.ACTION_UP:
                HideButton(false);
                break;
        }

        return true;
    }

    /**
     * Keeps the box centre inside the view area by changing the given params in place and
     * returning the same object. Example: width 300 and view width 640 allow left margins from
     * -150 to 490.
     */
    private LayoutParams posbound(LayoutParams mLayoutParams) {
        if (mLayoutParams.leftMargin < -(mLayoutParams.width / 2.0))
            mLayoutParams.leftMargin = (int) -(mLayoutParams.width / 2.0);
        else if (mLayoutParams.leftMargin > mViewWidth - (mLayoutParams.width / 2.0))
            mLayoutParams.leftMargin = (int) (mViewWidth - (mLayoutParams.width / 2.0));

        if (mLayoutParams.topMargin < -(mLayoutParams.height / 2.0))
            mLayoutParams.topMargin = (int) -(mLayoutParams.height / 2.0);
        else if (mLayoutParams.topMargin > mViewHeight - (mLayoutParams.height / 2.0))
            mLayoutParams.topMargin = (int) (mViewHeight - (mLayoutParams.height / 2.0));
        return mLayoutParams;
    }
	
	/**
	 * Converts the box's top-left corner and size to a centre in [-1, 1] with y pointing up, the
	 * inverse of the placement in drawText. Example: view 640x360, box 300x160 at 170,100 gives
	 * centre 320,180, i.e. 0,0.
	 */
	private void Transfer2GLpos(int x, int y , int width , int height ){
		mUserSubtitle.mPosX = ((( x + (width * 0.5F))/mViewWidth)* 2)-1;
		mUserSubtitle.mPosY = (((mViewHeight- y - (height * 0.5F))/mViewHeight)* 2)-1;
	}

    /**
     * true hides the three handles and the border frame during a gesture; false shows them again.
     */
    public void HideButton(boolean b) {
        if (!b){
            RotationScale.setVisibility(VISIBLE);
            Cancel.setVisibility(VISIBLE);
            TextEditor.setVisibility(VISIBLE);

            Border.setBackgroundResource(R.drawable.adv_edit_background);
        }else{
            RotationScale.setVisibility(INVISIBLE);
            Cancel.setVisibility(INVISIBLE);
            TextEditor.setVisibility(INVISIBLE);
            Border.setBackground(null);
        }
    }

    /**
     * Undoes the constructor's side effects: host touch back on, listeners detached, children
     * removed and the text bitmap recycled.
     */
    public void free() {
        if(mActivity instanceof PreviewContext){
            ((PreviewContext)mActivity).EnableTouchEvent(true);
        }

        setOnTouchListener(null);
        RotationScale.setOnTouchListener(null);
        Cancel.setOnClickListener(null);
        TextEditor.setOnClickListener(null);
        this.removeAllViews();
		
		if(mTextBitmap != null){
			mTextBitmap.recycle();
			mTextBitmap = null;
		}
    }

    /**
     * 0 means no change, so fully transparent black cannot be chosen here; otherwise the color
     * goes into both the subtitle and the paint.
     */
    public void setFontColor(int color) {
        if (color != 0) {
            mUserSubtitle.mFontColor = color;
            mTextPaint.setColor(mUserSubtitle.mFontColor);
        }
    }
	
	/**
	 * null leaves the lines unchanged; each list entry is drawn as its own line.
	 */
	public void setText(ArrayList<String> mText){
		if(mText != null){
			mUserSubtitle.mUserString = mText;
			updateMinTextWidthSize();
		}
	}
	
	/**
	 * Divides the view-space size by view/output width, multiplies by scaled density and divides
	 * by output/1280. Example: view 640, output 1280, density 2, size 20 gives 20 / 0.5 * 2 / 1 =
	 * 80.
	 */
	private int ConvertToGLFontSize(){
		DisplayMetrics mDisplay = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(mDisplay);

		float mRateOfSize = (float)mViewWidth / mOutputWidth;
		float mRatio = mOutputWidth / 1280.0F;

		return (int) ((mFontSize / mRateOfSize)* mDisplay.scaledDensity/ mRatio);
	}

    /**
     * Inverse of ConvertToGLFontSize: with the same numbers, GL size 80 gives 0.5 * 80 * 1 / 2 =
     * 20.
     */
    private float ConvertToNormalFontSize(int GLFontSize){
        DisplayMetrics mDisplay = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(mDisplay);

        float mRateOfSize = (float)mViewWidth / mOutputWidth;
        float mRatio = mOutputWidth / 1280.0F;
        return (float) (mRateOfSize * ((GLFontSize * mRatio)/ mDisplay.scaledDensity));
    }

    /**
     * Same conversion applied to a GL size of 20 and truncated to whole units; with the numbers
     * above the minimum is 5.
     */
    private void updateMinFontSize(){
        float glMinFontSize = 20;
        DisplayMetrics mDisplay = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(mDisplay);

        float mRateOfSize = (float)mViewWidth / mOutputWidth;
        float mRatio = mOutputWidth / 1280.0F;
        mMinFontSize = (int) (mRateOfSize * ((glMinFontSize * mRatio)/ mDisplay.scaledDensity));
    }

    /**
     * Widest line measured with the text paint, plus the padding string measured at the minimum
     * font size.
     */
    private void updateMinTextWidthSize(){
        Paint mPaint = new Paint();

        mPaint.setTextSize(mMinFontSize);
        mPaint.setColor(0xFF000000);
        mPaint.setTypeface(mPaint.getTypeface());
        mPaint.setTextAlign(Paint.Align.CENTER);

        float TextWidth = 0;
        for(int i=0;i<mUserSubtitle.mUserString.size();i++){
            float textWidthMeasurement = mTextPaint.measureText(mUserSubtitle.mUserString.get(i));
            if(TextWidth < textWidthMeasurement){
                TextWidth = textWidthMeasurement;
            }
        }

        minTextWidthSize = TextWidth + mPaint.measureText("　　");
    }

    /**
     * -1 is ignored. The paint gets the GL size, and drawText later scales by viewWidth/1280, so
     * the on-screen size is mFontSize times scaled density: size 20 at density 2 shows at 40 px
     * whatever the width.
     */
    public void setFontSize(float size) {
        if (size != -1) {
            mFontSize = size;
			Log.e("EditTextStickerView","mFontSize:"+mFontSize);
            mUserSubtitle.mFontSize = ConvertToGLFontSize();

            mTextPaint.setTextSize(mUserSubtitle.mFontSize);

        }
    }


    /**
     * -1 keeps the current font. The font is looked up in the host's font manager, which requires
     * the activity to be a PreviewContext; its id is stored in the subtitle and the typeface
     * loaded from assets or a file path.
     */
    public void setFontType(long fonttype) {
        if (fonttype != -1) {
            FontItem mFont = null;

            if (fonttype != -1) {
                mFont = ((PreviewContext)mActivity).mFontManager.getFont(fonttype);
            }

            mUserSubtitle.mTypeface= mFont.getFontID();
            Typeface mTypeface;
            if (mFont.isAssets()) {
                mTypeface = Typefaces.getFromAsset(mActivity.getApplicationContext(), mFont.getPath());
            } else {
                mTypeface = Typefaces.getFromPath(mFont.getPath());
            }
            mTextPaint.setTypeface(mTypeface);
        }
    }
	
	/**
	 * Rasterises all lines into one bitmap, scales it to the view, then sizes the box and places
	 * it at the subtitle's centre.
	 */
	public void drawText(){
	    if(mViewWidth != 0 && mViewHeight != 0){
            Paint.FontMetrics mFontMetrics = mTextPaint.getFontMetrics();
            float TextHeight = Math.abs(mFontMetrics.top) + Math.abs(mFontMetrics.bottom);
            // One line height per line, with at least one line's height.
            float TextWidth = 0 , BitmapHeight = TextHeight * Math.max(1, mUserSubtitle.mUserString.size()), BitmapWidth = 0;
            float xPos = 0, yPos ;

            for (int i = 0; i < mUserSubtitle.mUserString.size(); i++) {
                float textWidthMeasurement = mTextPaint.measureText(mUserSubtitle.mUserString.get(i));
                if(TextWidth < textWidthMeasurement){
                    TextWidth = textWidthMeasurement;
                    BitmapWidth = TextWidth;
                }
            }

            // Padding width splits evenly to both sides because the text is centred at BitmapWidth
            // / 2.
            float BottomTextWidth = mTextPaint.measureText("　　");
            BitmapWidth = TextWidth + BottomTextWidth;
            xPos = BitmapWidth / 2;

            // Works out to the first baseline at |top|, each later line one line height lower.
            // Example: top -30, bottom 10, two lines: height 40, bitmap 80, yPos = 40 + 10 - 20 =
            // 30.
            yPos = (BitmapHeight / 2) + ((TextHeight / 2) - Math.abs(mFontMetrics.bottom))- (TextHeight / 2) * ((float)mUserSubtitle.mUserString.size() - 1);

            // Detach before recycling so the ImageView never draws a recycled bitmap.
            if(mTextBitmap != null && !mTextBitmap.isRecycled()){
                TextImageView.setImageBitmap(null);
                mTextBitmap.recycle();
                mTextBitmap = null;
            }
			
			// Bitmaps wider than 1280 are capped at 1280 and the text centred at 640, so
			// longer lines are cut at both sides.
			if(BitmapWidth>1280){
				mTextBitmap = Bitmap.createBitmap(1280, (int) BitmapHeight, Bitmap.Config.ARGB_8888);
				xPos = 1280 / 2;
			}else{
				mTextBitmap = Bitmap.createBitmap((int) BitmapWidth , (int) BitmapHeight, Bitmap.Config.ARGB_8888);
			}
			
			Canvas canvasTemp = new Canvas(mTextBitmap);
			// Adds anti-aliasing, bitmap filtering and linear text to every draw on this canvas.
			PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.LINEAR_TEXT_FLAG);
			canvasTemp.setDrawFilter(paintFlagsDrawFilter);
			canvasTemp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
			for (int i = 0; i < mUserSubtitle.mUserString.size(); i++) {
				canvasTemp.drawText(mUserSubtitle.mUserString.get(i), xPos, (TextHeight * i) + yPos, mTextPaint);
			}
			
			// Example: view width 640 gives 0.5, so a 400x80 bitmap is shown as 200x40.
			float scale = (float)mViewWidth / 1280;

			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			mTextBitmap = Bitmap.createBitmap(mTextBitmap,0,0,mTextBitmap.getWidth(),mTextBitmap.getHeight(),matrix,true);

			mTextWidth = mTextBitmap.getWidth();
			mTextHeight = mTextBitmap.getHeight();
			TextImageView.setImageBitmap(mTextBitmap);

			LayoutParams mTextImageViewLP = (LayoutParams)TextImageView.getLayoutParams();
			mTextImageViewLP.width = mTextWidth;
			mTextImageViewLP.height = mTextHeight;
            TextSize2Pixel = mTextHeight / mFontSize;

            //-----Set Text StickerView view border-----
            LayoutParams mLayoutParams = new LayoutParams(mTextWidth + (iconW*2), mTextHeight + (iconH*2));
            mLayoutParams.rightMargin = Integer.MAX_VALUE;
            mLayoutParams.bottomMargin = Integer.MAX_VALUE;

            // Centre from the normalised position with y flipped, since mPosY grows upward.
            // Example: position 0,0, view 640x360, box 300x160 gives left 320 - 150 = 170 and top
            // 360 - 180 - 80 = 100.
            mLayoutParams.leftMargin = (int) (((((mUserSubtitle.mPosX) + (float)1) * 0.5F)  * (float)mViewWidth) - (mLayoutParams.width * 0.5F));
            mLayoutParams.topMargin = (int)-(((((mUserSubtitle.mPosY) + (float)1) * 0.5F) * (float)mViewHeight) - mViewHeight + (mLayoutParams.height * 0.5F));
            setLayoutParams(mLayoutParams);

            // Clamps the same params object just passed to setLayoutParams.
            posbound(mLayoutParams);
            // Border is centred and half an icon larger than the text on each side.
            LayoutParams BorderLayoutParams = new LayoutParams(mTextWidth + iconW, mTextHeight + iconH);
            BorderLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            BorderLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            Border.setLayoutParams(BorderLayoutParams);
            Border.setBackgroundResource(R.drawable.adv_edit_background);
        }
	}
}
