/*
 * Lets the user frame a picture inside a fixed-aspect crop window and choose what fills the
 * uncovered area: a tiled transparency pattern, a solid colour, or a RenderScript blur of the
 * picture. onCreate reads the starting state into an AdvRoiViewInfo held by a
 * RetainedDataFragment. It takes that state from the Intent on first start and from the saved
 * Bundle after recreation. onWindowFocusChanged waits for layout, sizes the crop window and
 * background view, then calls mRoiImgView.init, whose ROIListener.initFinish builds the background
 * thumbnail and first blur on a worker thread. Buttons, the colour list and the blur seek bar then
 * change the background, gated by mIsReady. Done produces the cropped bitmap off the UI thread,
 * caches it in the application and returns the full editing state under the same extra names
 * onCreate reads.
 */
package com.teltario.microfilm.roi;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSInvalidStateException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.PermissionCheck;
import com.teltario.microfilm.media.MediaInfo;
import com.teltario.microfilm.util.MultiWindowUtils;

import java.io.File;
import java.util.ArrayList;

public class CropImageActivity extends Activity
{
    private static final String TAG = "CropImageActivity";

    /**
     * Bundle keys for state kept across recreation; their string values equal the Intent extra
     * names that onCreate reads on first start and directCropImageFromView writes into the result,
     * so one result can seed the next launch of this screen.
     */
    private static final String KEY_AIM_X = "aim_x";
    private static final String KEY_AIM_Y = "aim_y";
    private static final String KEY_IS_FIT_SELECTED = "is_fit_selected";
    private static final String KEY_COLOR_BUTTON_INDEX = "background_color_index";
    private static final String KEY_BLUR_PROGRESS = "blur_bar_progress";
    private static final String KEY_IS_BLUR_MODE = "is_blur_mode";
    private static final String KEY_IS_STATE_CHANGED = "is_state_changed";
    private static final String KEY_LAST_EFFECT_RATIO = "last_effect_ratio";

    private static final String KEY_IS_SETTING_FOR_DEFAULT_ROI = "is_setting_for_default_roi";

    private static final String KEY_IMAGE_CENTER_POS = "image_center_pos";
    private static final String KEY_IMAGE_SCALE = "image_scale";
    private static final String KEY_IMAGE_ROTATE_ANGLE = "image_rotate_angle";

    /**
     * Colours for the generated background buttons; entry i becomes a button whose view id and
     * index are both i + 2, because indexes 0 and 1 belong to the transparency and white buttons
     * defined in the layout.
     */
    private static final int[] BACKGROUND_COLOR_LIST =
            { -16777216, -7829368, -9550318, -6651541,
              -1561019, -36352, -16736731, -15953771,
              -14720800, -8251184, -4633218, -301677,
              -4095, -9512866, -12982332, -16339497,
              -4765771, -2058299, -141609, -131937,
              -3933609, -5113391, -9962764, -1716737,
              -3764046, -593191 };

    /**
     * Currently selected background button, or null when no colour is chosen; mColorButtonIndex
     * keeps its index (-1 for none) so the choice survives recreation, and mBlurProgress holds the
     * raw seek bar value rather than the blur radius.
     */
    private ColorButton mColorButton;
    private int mColorButtonIndex, mBlurProgress;
    /**
     * Drawable of the last chosen colour or transparency pattern; clickBtn puts it back when the
     * background panel is reopened after blur mode.
     */
    private Drawable mBGDrawable;
    private RetainedDataFragment mRetainedDataFragment;
    /**
     * mBGThumbnail is the picture drawn at the background view's pixel size; mBlurBitmap is its
     * current blur, or the very same object when the blur is zero, which is why the recycle checks
     * compare the two first; mMediaImage is a rotated copy of the application's cached picture.
     */
    private Bitmap mBGThumbnail, mBlurBitmap, mMediaImage;
    /**
     * mIsBlurMode means the background view shows mBlurBitmap instead of a colour; mIsStateChanged
     * is handed back to the caller and cleared by reset.
     */
    private boolean mIsBlurMode, mIsStateChanged;

    /**
     * nanoTime stamp of the newest blur result applied; any result stamped earlier that finishes
     * later is recycled instead of shown.
     */
    private long mCurrentBlurID;
    /**
     * mIsRoiViewTouch mirrors ROIListener.touchView and blocks reset while a finger is on the
     * picture.
     */
    private boolean mIsTransparentImg, mIsLandscapeScreen, mIsRoiViewTouch;

    private ProgressBar mProgressBarCrop;

    private ImageButton mBtnFit, mBtnSetBG, mBtnBlur;

    /**
     * Attached to every RenderScript context created here; they exist only when an image path was
     * given.
     */
    private RenderScript.RSMessageHandler mRSMessageHandler;
    private RenderScript.RSErrorHandler mRSErrorHandler;

    private Uri mImageUri;

    private String mImageFilePath;
    /**
     * Longest edge allowed for the output bitmap, read from the application object.
     */
    private int mImageMaxEdge;
    private AdvRoiImageView mRoiImgView;
    private ImageView mBgImgView;
    private ImageView mAim;
    /**
     * Width and height terms of the target aspect ratio; only their proportion matters, e.g. 16
     * and 9.
     */
    private float mRatioW, mRatioH;
    /**
     * Ratio used the previous time this picture was framed; non-zero values trigger the one-time
     * conversion of stored centre and scale in onWindowFocusChanged, which then zeroes them.
     */
    private float mLastRatioW, mLastRatioH;
    /**
     * Aim centre as a fraction of the crop window, 0.5 on each axis meaning its middle.
     */
    private float mAimRatioX, mAimRatioY;
    private boolean mIsFitBtnSelected;
    private boolean mIsNeedShowAim; // show mAim?
    /**
     * Crop window in mRoiImgView coordinates, computed once after layout and passed to
     * mRoiImgView.init.
     */
    private RectF mClearRectF;

    private SeekBar         mBlurSeekBar;
    private VerticalSeekBar mVerticalBlurSeekBar;

    private View mBackgroundControlPanel;
    private View mBlurControlPanel;

    /**
     * Positions along X in landscape or Y in portrait: the out position is where the panel rests
     * when shown, the in position one panel size further on, where it hides.
     */
    private float mBackgroundPanelOutPos;
    private float mBackgroundPanelInPos;
    private ValueAnimator mBackgroundPanelAnimator;

    private float mBlurPanelOutPos;
    private float mBlurPanelInPos;
    private ValueAnimator mBlurPanelAnimator;

    /**
     * One-shot guards: the first for the size-dependent setup, the second for mRoiImgView.init, so
     * repeated focus changes redo neither.
     */
    private boolean mIsNeedInit = true;
    private boolean mIsNeedInitRoiImageView = true;
    /**
     * Set once the default framing from the aim has been computed; saved so recreation does not
     * compute it again.
     */
    private boolean mIsSettingForDefaultRoiDone;

    /**
     * Gate checked by clickBtn, the colour listener and Done; false during seek bar drags and
     * until initFinish finishes its UI work.
     */
    private boolean mIsReady;

    private int mRotationInfo;

    /**
     * Callbacks from mRoiImgView; initFinish runs once it has the decoded thumbnail and drives the
     * rest of the start-up.
     */
    private AdvRoiImageView.ROIListener mRoiListener = new AdvRoiImageView.ROIListener()
    {
        // Stores the thumbnail, notes whether it has transparency and shows it rotated in the
        // background view. A worker thread then renders the background thumbnail at the view's
        // pixel size and the first blur, reusing bitmaps the fragment already holds, and posts the
        // UI restore. The RenderScript context is released by getRSBlurBitmap after a blur, or
        // explicitly where no blur is made.
        @Override
        public void initFinish( final Bitmap thumbnail )
        {
            mRetainedDataFragment.setThumbnail( thumbnail );

            BitmapDrawable bd = new BitmapDrawable( getResources(), thumbnail );
            // Any opacity other than OPAQUE marks the picture as transparent, which later makes
            // the transparency pattern its default background instead of the blur.
            mIsTransparentImg = bd.getOpacity() != PixelFormat.OPAQUE;

            Bitmap rotatedThumbnail = null;

            // The rotated copy is only for display in the background view; the fragment keeps the
            // unrotated thumbnail.
            if ( mRetainedDataFragment.getRoiViewInfo().getImgRotationInfo() != 0 ) {
                Matrix mat = new Matrix();
                mat.postRotate( mRetainedDataFragment.getRoiViewInfo().getImgRotationInfo() );

                rotatedThumbnail = Bitmap.createBitmap( thumbnail, 0, 0, thumbnail.getWidth(),
                                                        thumbnail.getHeight(), mat, true );
            } else {
                rotatedThumbnail = thumbnail;
            }

            mBgImgView.setImageBitmap( rotatedThumbnail );

            final Bitmap bm = rotatedThumbnail;
            // Created on the UI thread and handed to the worker, which has to release it on each
            // of its branches.
            final RenderScript rs = RenderScript.create( getApplicationContext() );
            rs.setMessageHandler( mRSMessageHandler );
            rs.setErrorHandler( mRSErrorHandler );

            new Thread()
            {
                @Override
                public void run()
                {
                    // A background thumbnail left in the fragment by an earlier instance is reused
                    // as is.
                    Bitmap bgsrc = mRetainedDataFragment.getBGThumbnail();

                    if ( bgsrc == null )
                    {
                        // The bitmap takes the background view's current bounds; with zero width
                        // or height no bitmap can be made, so the context is released and the
                        // error path shows the dialog.
                        Rect rect = new Rect( mBgImgView.getLeft(), mBgImgView.getTop(), mBgImgView.getRight(), mBgImgView.getBottom() );

                        if ( rect.width() == 0 || rect.height() == 0 )
                        {
                            rs.destroy();
                            error( "mBgImgView edge is zero", null );
                            return;
                        } // if

                        bgsrc = Bitmap.createBitmap( rect.width(), rect.height(), Bitmap.Config.ARGB_8888 );
                        Canvas c = new Canvas( bgsrc );
                        c.setDrawFilter( new PaintFlagsDrawFilter( 0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG ) );
                        // Drawing through the view's image matrix bakes the view's own scaling
                        // into bgsrc, so later blurs line up with what the view displayed.
                        c.drawBitmap( bm, mBgImgView.getImageMatrix(), null );

                        mRetainedDataFragment.setBGThumbnail( bgsrc );
                    } // if
                    mBGThumbnail = bgsrc;

                    // Same mapping as the seek bar listeners: raw progress times 0.4, truncated;
                    // the default progress 25 gives 10.
                    int blurprog = (int)(mBlurProgress * 0.4f);
                    // An existing blur in the fragment is reused and the unused context destroyed
                    // in the else branch.
                    Bitmap blurbm = mRetainedDataFragment.getBlurBitmap();

                    if ( blurbm == null )
                    {
                        if ( blurprog != 0 )
                        {
                            float scale;
                            // Strength is split into bands by shrinking first: below 25 the bitmap
                            // is fitted to 400 px with radius equal to the value; 25 to 37 fits
                            // 200 px with radius value - 12; 38 and up fits 100 px with radius
                            // value - 25. For example 30 becomes a 200 px bitmap blurred at radius
                            // 18; for values 1 to 50 the radius stays within 1 to 25, the range
                            // ScriptIntrinsicBlur accepts.
                            if ( blurprog > 0 && blurprog < 25 ) {
                                scale = Math.min( 400f / mBGThumbnail.getWidth(), 400f / mBGThumbnail.getHeight() );
                            } else if ( blurprog >= 25 && blurprog < 38 )
                            {
                                scale = Math.min( 200f / mBGThumbnail.getWidth(), 200f / mBGThumbnail.getHeight() );
                                blurprog -= 12;
                            }
                            else
                            {
                                scale = Math.min( 100f / mBGThumbnail.getWidth(), 100f / mBGThumbnail.getHeight() );
                                blurprog -= 25;
                            } // else
                            blurbm = getRSBlurBitmap( mBGThumbnail, scale, (float)blurprog, rs );
                        }
                        else
                        {
                            // Zero blur shows the sharp background itself, so mBlurBitmap and
                            // mBGThumbnail become the same object.
                            blurbm = mBGThumbnail;
                            rs.destroy();
                        } // else

                        mRetainedDataFragment.setBlurBitmap( blurbm );
                    } // if
                    else
                    {
                        rs.destroy();
                    } // else
                    mBlurBitmap = blurbm;

                    // Restores the background on the UI thread in one of three cases: nothing
                    // chosen yet, blur mode, or a saved colour without blur.
                    runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Nothing chosen: transparent pictures default to the transparency
                            // button, opaque ones to the blur.
                            if ( !mIsBlurMode && mColorButtonIndex == -1 )
                            {
                                if ( mIsTransparentImg )
                                {
                                    if ( mBtnBlur.isSelected() )
                                    {
                                        mBtnBlur.setSelected( false );
                                        startBlurPanelAnimator( false );
                                    } // if

                                    ColorButton cb = (ColorButton)findViewById( R.id.transparentImgBtn );
                                    if ( cb.isSelected() ) cb.setSelected( false );
                                    // The click listener ignores clicks while not ready, so
                                    // readiness is raised just for this programmatic click and
                                    // dropped again until set-up ends below.
                                    ready( true );
                                    cb.performClick();
                                    ready( false );
                                }
                                else
                                {
                                    // Blur becomes the default for opaque pictures; any selected
                                    // colour is dropped so colour and blur are not both marked.
                                    mBgImgView.setImageBitmap( mBlurBitmap );
                                    mIsBlurMode = true;

                                    if ( mColorButton != null )
                                    {
                                        mColorButton.setSelected( false );
                                        mColorButton = null;
                                        mBGDrawable = null;
                                    } // if
                                    mBgImgView.setBackground( null );
                                } // else
                            }
                            else if ( mIsBlurMode )
                            {
                                // In blur mode transparent pictures get the tiled pattern behind
                                // the blur, opaque ones no background.
                                mBgImgView.setImageBitmap( mBlurBitmap );
                                if ( mIsTransparentImg )
                                {
                                    // Load transparent bg.
                                    Bitmap bbgm = BitmapFactory.decodeResource( getResources(), R.drawable.photo_editor_transparent_bg );
                                    BitmapDrawable drawableBG = new BitmapDrawable( getResources(), bbgm );
                                    drawableBG.setTileModeXY( Shader.TileMode.REPEAT, Shader.TileMode.REPEAT );
                                    mBgImgView.setBackground( drawableBG );
                                }
                                else
                                {
                                    mBgImgView.setBackground( null );
                                } // else

                                // A colour index alongside blur mode only reselects that button
                                // and scrolls to it without showing the colour; mBGDrawable is
                                // prepared so opening the background panel shows it at once.
                                if ( mColorButtonIndex != -1 )
                                {
                                    if ( mColorButtonIndex == 0 )
                                    {
                                        mColorButton = (ColorButton)findViewById( R.id.transparentImgBtn );

                                        // Load transparent bg.
                                        Bitmap bm = BitmapFactory.decodeResource( getResources(), R.drawable.photo_editor_transparent_bg );
                                        BitmapDrawable drawableBG = new BitmapDrawable( getResources(), bm );
                                        drawableBG.setTileModeXY( Shader.TileMode.REPEAT, Shader.TileMode.REPEAT );
                                        mBGDrawable = drawableBG;
                                    } // if
                                    else
                                    {
                                        if ( mColorButtonIndex == 1 ) {
                                            mColorButton = (ColorButton)findViewById( R.id.whiteImgBtn );
                                        } else {
                                            // Indexes 2 and up were also used as view ids in
                                            // initColorButton, so the index finds the generated
                                            // button directly.
                                            mColorButton = (ColorButton)findViewById( mColorButtonIndex );
                                        } // else

                                        mBGDrawable = new ColorDrawable( mColorButton.getColor() );
                                    } // else

                                    mColorButton.setSelected( true );
                                    navigateColorBtn();
                                } // if
                            }
                            else
                            {
                                // A saved colour without blur mode replays the click, which
                                // applies the colour and clears the image drawable.
                                if      ( mColorButtonIndex == 0 ) mColorButton = (ColorButton)findViewById( R.id.transparentImgBtn );
                                else if ( mColorButtonIndex == 1 ) mColorButton = (ColorButton)findViewById( R.id.whiteImgBtn );
                                else                               mColorButton = (ColorButton)findViewById( mColorButtonIndex );

                                ready( true );
                                mColorButton.performClick();
                                ready( false );
                                navigateColorBtn();
                            } // else

                            // Moves the seek bar to the saved raw progress; no new blur starts
                            // because the listener's user flag is only set during a drag.
                            if ( mIsLandscapeScreen )
                                mVerticalBlurSeekBar.setupProgress( mBlurProgress );
                            else
                                mBlurSeekBar.setProgress( mBlurProgress );

                            // Start-up ends here: background and aim appear, the spinner hides and
                            // input is accepted.
                            mBgImgView.setVisibility( View.VISIBLE );
                            setAimVisibility( true );
                            setPrgrBarVisibility( false );
                            ready( true );
                        } // run()
                    } ); // runOnUiThread

                } // run()

            }.start(); // new Thread()
        } // initFinish


        // A double tap toggles between fit and fill like the fit button, changing button state
        // only when the view reports success.
        @Override
        public void doubleClick()
        {
            if ( mBtnFit.isSelected() )
            {
                if ( mRoiImgView.imgFill( true ) )
                {
                    mBtnFit.setSelected( false );
                    mIsFitBtnSelected = false;
                } // if
            }
            else
            {
                if ( mRoiImgView.imgFit() )
                {
                    mBtnFit.setSelected( true );
                    mIsFitBtnSelected = true;
                } // if
            } // else
        } // doubleClick()


        // Hides the aim while the picture is dragged and records the touch for the reset guard in
        // clickBtn.
        @Override
        public void touchView( boolean isTouch )
        {
            mIsRoiViewTouch = isTouch;

            if ( isTouch ) setAimVisibility( false );
            else           setAimVisibility( true );
        } // touchView()


        @Override
        public void error( String msg, Exception e )
        {
            // May be called from the worker thread in initFinish, so the UI work is posted to the
            // UI thread.
            Log.e( TAG, "AdvRoiImageView ERROR: " + msg + ". " + (e == null ? "" : e) );

            runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    setPrgrBarVisibility( false );

                    showErrorDialog();
                } // run()
            } ); // runOnUiThread()
        } // error()

    };


    /**
     * Applies a colour or the transparency pattern as background. Clicks before ready and on the
     * already selected button are ignored. The pattern counts as a change only for opaque
     * pictures, since transparent ones start with it; a solid colour always counts. Clearing the
     * image drawable and blur mode leaves only the background visible.
     */
    private View.OnClickListener colorBtnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            if ( !mIsReady ) return;

            ColorButton cb = (ColorButton)v;
            if ( cb.isSelected() ) return;

            if ( mColorButton != null ) mColorButton.setSelected( false );
            cb.setSelected( true );
            mColorButton = cb;
            mColorButtonIndex = cb.getIndex();

            if ( cb.getId() == R.id.transparentImgBtn )
            {
                if ( !mIsStateChanged && !mIsTransparentImg ) mIsStateChanged = true;

                // Load transparent bg.
                Bitmap bm = BitmapFactory.decodeResource( getResources(), R.drawable.photo_editor_transparent_bg );
                BitmapDrawable drawableBG = new BitmapDrawable( getResources(), bm );
                drawableBG.setTileModeXY( Shader.TileMode.REPEAT, Shader.TileMode.REPEAT );
                mBgImgView.setBackground( drawableBG );

                mBGDrawable = drawableBG;
            } // if
            else
            {
                mIsStateChanged = true;

                mBGDrawable = new ColorDrawable( cb.getColor() );
                mBgImgView.setBackground( mBGDrawable );
            } // else

            mBgImgView.setImageDrawable( null );
            mIsBlurMode = false;
        } // onClick()
    };


    /**
     * Reads orientation, the required Intent extras and the starting state, then stores that state
     * in the RetainedDataFragment before any view needs it. The float array extra
     * current_effect_ratio, and on first start last_effect_ratio, image_center_pos and
     * image_scale, must be present because their elements are read directly.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_crop_image );

        // Check whether the screen is in landscape orientation.
        mIsLandscapeScreen = ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) ? true : false;

        MultiWindowUtils.updateStatusBar( this );

        // Set up "Up" navigation button and title
        ActionBar ab = getActionBar();
        ab.setDisplayShowHomeEnabled( false );
        ab.setDisplayHomeAsUpEnabled( true );
        ab.setTitle( R.string.adjust_display_area );

        // Caps the output size; passed to the picture view and used when cropping.
        mImageMaxEdge = ((MicroFilmImpl)getApplication()).ImagemaxEdge;

        mImageFilePath = getIntent().getStringExtra( "image_path" );
        mRatioW = getIntent().getFloatArrayExtra( "current_effect_ratio" )[0];
        mRatioH = getIntent().getFloatArrayExtra( "current_effect_ratio" )[1];
        // Without is_show_aim the aim stays hidden and the result reports a centred aim.
        mIsNeedShowAim = getIntent().getBooleanExtra( "is_show_aim", false );
        mRotationInfo = getIntent().getIntExtra( "image_rotation_info", 0 );

        float relative_img_center_X, relative_img_center_Y, relative_img_scale_X, relative_img_scale_Y, relative_img_rotate_angle;

        if ( savedInstanceState == null ) // first time
        {
            Intent intent = getIntent();
            mAimRatioX        = intent.getFloatExtra( "aim_x",        0.5f );
            mAimRatioY        = intent.getFloatExtra( "aim_y",        0.5f );
            mIsFitBtnSelected = intent.getBooleanExtra( "is_fit_selected",  false );
            mColorButtonIndex = intent.getIntExtra( "background_color_index", -1 );
            // Default blur progress 25 equals the value reset restores in clickBtn.
            mBlurProgress     = intent.getIntExtra( "blur_bar_progress", 25 );
            mIsBlurMode       = intent.getBooleanExtra( "is_blur_mode", false );
            mIsStateChanged   = intent.getBooleanExtra( "is_state_changed", false );
            mLastRatioW = getIntent().getFloatArrayExtra( "last_effect_ratio" )[0];
            mLastRatioH = getIntent().getFloatArrayExtra( "last_effect_ratio" )[1];
            relative_img_center_X = getIntent().getFloatArrayExtra( "image_center_pos" )[0];
            relative_img_center_Y = getIntent().getFloatArrayExtra( "image_center_pos" )[1];
            relative_img_scale_X = getIntent().getFloatArrayExtra( "image_scale" )[0];
            relative_img_scale_Y = getIntent().getFloatArrayExtra( "image_scale" )[1];
            relative_img_rotate_angle = getIntent().getFloatExtra( "image_rotate_angle", 0f );
        } 
        else 
        {
            mAimRatioX        = savedInstanceState.getFloat(      KEY_AIM_X,        0.5f );
            mAimRatioY        = savedInstanceState.getFloat(      KEY_AIM_Y,        0.5f );
            mIsFitBtnSelected = savedInstanceState.getBoolean(    KEY_IS_FIT_SELECTED,  false );
            mColorButtonIndex = savedInstanceState.getInt(        KEY_COLOR_BUTTON_INDEX, -1 );
            mBlurProgress     = savedInstanceState.getInt(        KEY_BLUR_PROGRESS, 25 );
            mIsBlurMode       = savedInstanceState.getBoolean(    KEY_IS_BLUR_MODE, false );
            mIsStateChanged   = savedInstanceState.getBoolean(    KEY_IS_STATE_CHANGED, false );
            mLastRatioW = savedInstanceState.getFloatArray(KEY_LAST_EFFECT_RATIO)[0];
            mLastRatioH = savedInstanceState.getFloatArray(KEY_LAST_EFFECT_RATIO)[1];
            // Only the Bundle carries this flag; on first start it stays false so the default
            // framing runs.
            mIsSettingForDefaultRoiDone = savedInstanceState.getBoolean( KEY_IS_SETTING_FOR_DEFAULT_ROI );
            relative_img_center_X = savedInstanceState.getFloatArray(KEY_IMAGE_CENTER_POS)[0];
            relative_img_center_Y = savedInstanceState.getFloatArray(KEY_IMAGE_CENTER_POS)[1];
            relative_img_scale_X = savedInstanceState.getFloatArray(KEY_IMAGE_SCALE)[0];
            relative_img_scale_Y = savedInstanceState.getFloatArray(KEY_IMAGE_SCALE)[1];
            relative_img_rotate_angle = savedInstanceState.getFloat(KEY_IMAGE_ROTATE_ANGLE, 0f);
        } // else

        AdvRoiImageView.AdvRoiViewInfo iv_info = new AdvRoiImageView.AdvRoiViewInfo();
        iv_info.setEffectRatioW( mRatioW );
        iv_info.setEffectRatioH( mRatioH );
        iv_info.setImgRotationInfo( mRotationInfo );
        iv_info.setRelativeImgCenterPosX( relative_img_center_X );
        iv_info.setRelativeImgCenterPosY( relative_img_center_Y );
        iv_info.setRelativeImgScaleX( relative_img_scale_X );
        iv_info.setRelativeImgScaleY( relative_img_scale_Y );
        iv_info.setRelativeImgRotateAngle( relative_img_rotate_angle );

        FragmentManager fm = getFragmentManager();
        // A fragment already attached under this tag is reused, so bitmaps it holds from an
        // earlier instance skip recomputation in initFinish; the view info is replaced either way.
        mRetainedDataFragment = (RetainedDataFragment)fm.findFragmentByTag( "tag_retained_data" );

        // create the fragment and data the first time
        if (mRetainedDataFragment == null)
        {
            // add the fragment
            mRetainedDataFragment = new RetainedDataFragment();
            fm.beginTransaction().add( mRetainedDataFragment, "tag_retained_data" ).commit();
        } // if
        mRetainedDataFragment.setRoiViewInfo( iv_info );

        ArrayList<MediaInfo> photos = ((MicroFilmImpl)getApplication()).getMediaInfo();

        if ( photos != null )
        {
            // The id must index into the application's media list; otherwise no thumbnail is
            // preset.
            int mMediaInfoID = getIntent().getIntExtra( "media_info_id", -1 );

            MediaInfo mi = null;
            if ( mMediaInfoID >=0 && mMediaInfoID<photos.size() ) mi = photos.get( mMediaInfoID );
            if ( mi != null && mi.getImage() != null )
            {
                // A mutable ARGB_8888 copy, so rotating and storing it leaves the application's
                // bitmap untouched; it is turned by the negative of the stored rotation.
                mMediaImage = mi.getImage().copy( Bitmap.Config.ARGB_8888, true );
                if ( mRotationInfo != 0 )
                {
                    //  Rotate thumbnail for blur
                    Matrix mat = new Matrix();
                    mat.postRotate( -mRotationInfo );
                    mMediaImage = Bitmap.createBitmap( mMediaImage, 0, 0, mMediaImage.getWidth(),
                                                       mMediaImage.getHeight(), mat, true );
                }

                mRetainedDataFragment.setThumbnail( mMediaImage );
            } // if
        } // if

        if ( mImageFilePath != null )
        {
            // A file Uri is what mRoiImgView.init and getCropImage receive.
            mImageUri = Uri.fromFile( new File( mImageFilePath ) );

            // Init view and get all information.
            initView();

            mRSMessageHandler = new RenderScript.RSMessageHandler();
            mRSErrorHandler = new RenderScript.RSErrorHandler();
        } // if
        else
        {
            // With no image path only the progress bar is looked up, just so it can be hidden
            // before the dialog.
            mProgressBarCrop = (ProgressBar)findViewById( R.id.progressBarCrop );
            setPrgrBarVisibility( false );

            showErrorDialog();
        } // else
    } // onCreate()

    @Override
    protected void onResume() {
        super.onResume();

        // Storage permission is checked again on every resume.
        storagePermissionCheck(this);
    }

    /**
     * Polls every 50 ms on a worker thread until the picture view, transparency button and aim
     * have widths, then on the UI thread does the one-time layout: crop window, fixed colour
     * buttons, colour list, hidden panels, aim position and, if needed, conversion of stored
     * centre and scale. Only afterwards is mRoiImgView.init called, so it receives the adjusted
     * view info. Both steps run only when focus is gained, each once.
     */
    @Override
    public void onWindowFocusChanged( final boolean hasFocus )
    {
        super.onWindowFocusChanged( hasFocus );
        // Without an image path initView never ran, and only the error dialog is shown.
        if ( mRoiImgView == null ) return;

        // Calculate the size of Bitmap and set the position of aim.
        final ColorButton transImgBtn = (ColorButton)findViewById( R.id.transparentImgBtn );

        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                // The mRoiImgView is height=0 when first start.
                // Sleep for checking it's height.
                while ( mRoiImgView.getWidth() == 0 || transImgBtn.getWidth() == 0 || mAim.getWidth() == 0 )
                {
                    try {
                        Thread.sleep( 50 );
                    } catch ( InterruptedException e ) {
                        e.printStackTrace();
                    } // catch
                } // while

                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Losing focus after the widths appear does nothing; the guard keeps later
                        // focus gains from repeating this.
                        if ( hasFocus && mIsNeedInit )
                        {
                            mIsNeedInit = false;

                            int view_w = mRoiImgView.getWidth();
                            int view_h = mRoiImgView.getHeight();
                            float margin = getResources().getDimension( R.dimen.roi_imageview_margin_double );

                            // The crop window is the largest box of the target ratio inside the
                            // view less the double margin. For a 1080 x 1500 view, 40 px margin
                            // and 16:9, baseScale is min(1040/16, 1460/9) = 65, giving 1040 x 585
                            // placed at (20, 457.5).
                            float baseScale = Math.min( (view_w-margin) / mRatioW, (view_h-margin) / mRatioH );
                            int w = (int)(mRatioW * baseScale);
                            int h = (int)(mRatioH * baseScale);

                            mClearRectF = new RectF( 0, 0, w, h );
                            float left = (view_w - w) / 2f;
                            float top  = (view_h - h) / 2f;
                            mClearRectF.offsetTo( left, top );

                            // Set the mask.
                            // Set the color button.
                            Bitmap btmap = BitmapFactory.decodeResource( getResources(), R.drawable.minimovie_deit_photo_bgcolor_p );
                            // Mask sized to the transparency button; initColorButton hands the
                            // same bitmap to every colour button.
                            btmap = Bitmap.createScaledBitmap( btmap, transImgBtn.getWidth(), transImgBtn.getHeight(), true );

                            Drawable imgView_press = new BitmapDrawable( getResources(),
                                    BitmapFactory.decodeResource( getResources(), R.drawable.minimovie_deit_photo_bgcolor_n ) );
                            imgView_press.setAlpha( 127 );
                            StateListDrawable drawable = new StateListDrawable();
                            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
                                drawable.addState( new int[] { -android.R.attr.state_pressed }, getDrawable( R.drawable.minimovie_deit_photo_bgcolor_n ) );
                            else
                                drawable.addState( new int[] { -android.R.attr.state_pressed }, ContextCompat.getDrawable( CropImageActivity.this, R.drawable.minimovie_deit_photo_bgcolor_n ) );
                            drawable.addState( new int[] { android.R.attr.state_pressed }, imgView_press );
                            transImgBtn.setImageDrawable( drawable );
                            // Index 0 marks the transparency button in the colour listener and the
                            // saved state.
                            transImgBtn.setIndex( 0 );
                            transImgBtn.setMaskImage( btmap );
                            transImgBtn.setOnClickListener( colorBtnClickListener );

                            // Set the bgImgView as the same size as the clear area.
                            mBgImgView.getLayoutParams().width  = w;
                            mBgImgView.getLayoutParams().height = h;
                            mBgImgView.requestLayout();

                            // Set the aim's position.
                            mAim.setX( mAimRatioX * mClearRectF.width()  + mClearRectF.left - mAim.getWidth()  / 2f );
                            mAim.setY( mAimRatioY * mClearRectF.height() + mClearRectF.top  - mAim.getHeight() / 2f );

                            initColorButton( btmap );

                            // Panels are measured only now, after layout, so their shown and
                            // hidden positions are real.
                            initControlPanel( mBackgroundControlPanel );
                            initControlPanel( mBlurControlPanel );

                            // Conversion runs only when a previous ratio was passed and its
                            // proportion differs; with no previous ratio the default framing from
                            // the aim runs once instead; an equal previous ratio leaves the stored
                            // values alone.
                            if ( mLastRatioW != 0 && mLastRatioH != 0 ) {
    //                          set image center position and scale when AspectRatio change
                                if ( mLastRatioW/mLastRatioH != mRatioW/mRatioH ) {
                                    // Frame size the previous ratio would have in this view, used
                                    // to relate the old scale to the new frame.
                                    float lastbaseScale = Math.min( (view_w-margin) / mLastRatioW, (view_h-margin) / mLastRatioH );
                                    int lastimageview_w = (int)(mLastRatioW * lastbaseScale);
                                    int lastimageview_h = (int)(mLastRatioH * lastbaseScale);

    //                              Get original file image size
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true;
                                    // A bounds-only decode reads the file's pixel size without
                                    // loading pixels.
                                    BitmapFactory.decodeFile( mImageFilePath, options );
                                    int imagesrcWidth = options.outWidth;
                                    int imagesrcHeight = options.outHeight;
    //                              Transform image size to imageview size
                                    int image_w;
                                    // Width the picture takes when fitted to the frame: a picture
                                    // relatively wider than the frame is limited by height, so its
                                    // width is frame height times the picture's aspect; otherwise
                                    // it spans the frame width.
                                    if ( ((float)imagesrcWidth)/mRatioW > ((float)imagesrcHeight)/mRatioH ) { // not fit image at imageview
                                        image_w = h*imagesrcWidth/imagesrcHeight;
                                    } else {
                                        image_w = w;
                                    }
                                    int lastimage_w;
                                    if ( ((float)imagesrcWidth)/mLastRatioW > ((float)imagesrcHeight)/mLastRatioH ) { // not fit image at imageview
                                        lastimage_w = lastimageview_h*imagesrcWidth/imagesrcHeight;
                                    } else {
                                        lastimage_w = lastimageview_w;
                                    }
    //                              Transform original imageview size(fit) to current imageview size(fit)
                                    float scalefactor = (float)image_w/lastimage_w;
                                    float lastscale = Math.min( (float)lastimageview_w/w, (float)lastimageview_h/h );
    //                              Keep original image scale
                                    float temp_scale_x = mRetainedDataFragment.getRoiViewInfo().getRelativeImgScaleX();
                                    float temp_scale_y = mRetainedDataFragment.getRoiViewInfo().getRelativeImgScaleY();
    //                              fit original image scale
                                    temp_scale_x = temp_scale_x/lastscale;
                                    temp_scale_y = temp_scale_y/lastscale;
    //                              Transform original image scale to current imageview size
                                    temp_scale_x = temp_scale_x/scalefactor;
                                    temp_scale_y = temp_scale_y/scalefactor;

    //                              Size of the last imageview relative to the current one
                                    int relative_lastimageview_w;
                                    int relative_lastimageview_h;
                                    if ( mRatioW/mRatioH < mLastRatioW/mLastRatioH ) {
                                        relative_lastimageview_h = h;
                                        relative_lastimageview_w = (int)(relative_lastimageview_h * mLastRatioW / mLastRatioH);
                                    } else {
                                        relative_lastimageview_w = w;
                                        relative_lastimageview_h = (int)(relative_lastimageview_w * mLastRatioH / mLastRatioW);
                                    }
    //                              Keep original image center position
                                    float relative_img_center_X = mRetainedDataFragment.getRoiViewInfo().getRelativeImgCenterPosX();
                                    float relative_img_center_Y = mRetainedDataFragment.getRoiViewInfo().getRelativeImgCenterPosY();

    //                              calculate ClearRect's size in the original image
                                    int relative_mClearRectF_right;
                                    int relative_mClearRectF_bottom;

                                    if ((float) imagesrcWidth / mRatioW > (float) imagesrcHeight / mRatioH) {
                                        relative_mClearRectF_bottom = imagesrcHeight;
                                        relative_mClearRectF_right = (int)(relative_mClearRectF_bottom * mRatioW / mRatioH);
                                    } else {
                                        relative_mClearRectF_right = imagesrcWidth;
                                        relative_mClearRectF_bottom = (int)(relative_mClearRectF_right * mRatioH / mRatioW);
                                    }

                                    RectF relative_mClearRectF = new RectF(0, 0, relative_mClearRectF_right, relative_mClearRectF_bottom);

                                    float mAim_x = mAimRatioX*imagesrcWidth;
                                    float mAim_y = mAimRatioY*imagesrcHeight;

                                    relative_mClearRectF.offset(mAim_x - relative_mClearRectF.centerX(), mAim_y - relative_mClearRectF.centerY());    //mClearRectF to center

                                    float offset_x = 0;
                                    float offset_y = 0;

                                    if (relative_mClearRectF.left < 0) {
                                        offset_x = -relative_mClearRectF.left;
                                    } else if (relative_mClearRectF.right > imagesrcWidth) {
                                        offset_x = imagesrcWidth - relative_mClearRectF.right;
                                    }
                                    if (relative_mClearRectF.top < 0) {
                                        offset_y = -relative_mClearRectF.top;
                                    } else if (relative_mClearRectF.bottom > imagesrcHeight) {
                                        offset_y = imagesrcHeight - relative_mClearRectF.bottom;
                                    }
                                    relative_mClearRectF.offset(offset_x, offset_y);

    //                              get aim x,y in roi ratio
                                    float relative_mAimRatio_X, relative_mAimRatio_Y;
                                    // The shifted frame centre is the effective aim; its distance
                                    // from 0.5 is taken off the stored centre, which is then
                                    // rescaled by old frame size over new.
                                    relative_mAimRatio_X = relative_mClearRectF.centerX() / imagesrcWidth;
                                    relative_mAimRatio_Y = relative_mClearRectF.centerY() / imagesrcHeight;
                                    float temp_x = relative_mAimRatio_X-0.5f;
                                    float temp_y = relative_mAimRatio_Y-0.5f;

                                    relative_img_center_X = relative_img_center_X-temp_x;       // Minus offset in new ratio
                                    relative_img_center_Y = relative_img_center_Y-temp_y;

                                    relative_img_center_X *= (float)relative_lastimageview_w / w;
                                    relative_img_center_Y *= (float)relative_lastimageview_h / h;

                                    mRetainedDataFragment.getRoiViewInfo().setRelativeImgCenterPosX(relative_img_center_X);
                                    mRetainedDataFragment.getRoiViewInfo().setRelativeImgCenterPosY(relative_img_center_Y);
                                    mRetainedDataFragment.getRoiViewInfo().setRelativeImgScaleX( temp_scale_x );
                                    mRetainedDataFragment.getRoiViewInfo().setRelativeImgScaleY( temp_scale_y );

                                    // Zeroing the old ratio makes this conversion run once; the
                                    // zeros also go into the saved state.
                                    mLastRatioW = 0;
                                    mLastRatioH = 0;
                                }
                            }else if ( !mIsSettingForDefaultRoiDone ) {
                                // The largest frame of the target ratio in source pixels is
                                // centred on the aim and pushed inside the picture; the aim
                                // becomes 0.5 minus the push in frame units, and the centre is the
                                // picture centre's offset from the frame centre. For 4000 x 3000,
                                // 16:9 and aim (0.5, 0.2): the frame is 4000 x 2250, its top at
                                // -525 moves down 525, aim Y becomes 0.5 - 525/2250 ≈ 0.267 and
                                // centre Y (1500 - 1125) / 2250 ≈ 0.167.
                                mIsSettingForDefaultRoiDone = true;

                                // Set image center position (mAim_x, mAim_y)
                                //      map to aimcenter
                                //      reference to imagewidth, imageheight
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile( mImageFilePath, options);
                                int imagesrcWidth = options.outWidth;
                                int imagesrcHeight = options.outHeight;

                                int relative_mClearRectF_right;
                                int relative_mClearRectF_bottom;

                                if ((float) imagesrcWidth / mRatioW > (float) imagesrcHeight / mRatioH) {
                                    relative_mClearRectF_bottom = imagesrcHeight;
                                    relative_mClearRectF_right = (int)(relative_mClearRectF_bottom * mRatioW / mRatioH);
                                } else {
                                    relative_mClearRectF_right = imagesrcWidth;
                                    relative_mClearRectF_bottom = (int)(relative_mClearRectF_right * mRatioH / mRatioW);
                                }

                                RectF relative_mClearRectF = new RectF(0, 0, relative_mClearRectF_right, relative_mClearRectF_bottom);

                                float mAim_x = mAimRatioX*imagesrcWidth;
                                float mAim_y = mAimRatioY*imagesrcHeight;

                                relative_mClearRectF.offset(mAim_x - relative_mClearRectF.centerX(), mAim_y - relative_mClearRectF.centerY());    //mClearRectF to center

                                float offset_x = 0;
                                float offset_y = 0;

                                mAimRatioX = 0.5f;
                                mAimRatioY = 0.5f;
                                if (relative_mClearRectF.left < 0) {
                                    offset_x = -relative_mClearRectF.left;
                                } else if (relative_mClearRectF.right > imagesrcWidth) {
                                    offset_x = imagesrcWidth - relative_mClearRectF.right;
                                }
                                if (relative_mClearRectF.top < 0) {
                                    offset_y = -relative_mClearRectF.top;
                                } else if (relative_mClearRectF.bottom > imagesrcHeight) {
                                    offset_y = imagesrcHeight - relative_mClearRectF.bottom;
                                }

                                mAimRatioX = mAimRatioX - offset_x/relative_mClearRectF.width();
                                mAimRatioY = mAimRatioY - offset_y/relative_mClearRectF.height();
                                // Set the aim's position.
                                mAim.setX( mAimRatioX * mClearRectF.width()  + mClearRectF.left - mAim.getWidth()  / 2f );
                                mAim.setY( mAimRatioY * mClearRectF.height() + mClearRectF.top  - mAim.getHeight() / 2f );

                                relative_mClearRectF.offset(offset_x, offset_y);
                                float relative_img_center_X = (imagesrcWidth/2f-relative_mClearRectF.centerX())/relative_mClearRectF.width();
                                float relative_img_center_Y = (imagesrcHeight/2f-relative_mClearRectF.centerY())/relative_mClearRectF.height();

                                mRetainedDataFragment.getRoiViewInfo().setRelativeImgCenterPosX( relative_img_center_X );
                                mRetainedDataFragment.getRoiViewInfo().setRelativeImgCenterPosY( relative_img_center_Y );
                            }
                        }// if(hasFocus==true)

                        // Runs after the adjustments above so init receives the updated view info;
                        // initFinish then continues the start-up.
                        if ( hasFocus && mIsNeedInitRoiImageView )
                        {
                            mIsNeedInitRoiImageView = false;

                            mRoiImgView.init( mRetainedDataFragment, mClearRectF, mImageMaxEdge, mImageUri,
                                              CropImageActivity.this, mRoiListener );
                        } // if
                    } // run()
                } ); // runOnUiThread
            } // run()
        } ).start(); // new Thread()
    } // onWindowFocusChanged()

    /**
     * Refreshes the status bar on entering or leaving multi-window mode.
     */
    @TargetApi( Build.VERSION_CODES.N )
    @Override
    public void onMultiWindowModeChanged( boolean isInMultiWindowMode )
    {
        super.onMultiWindowModeChanged( isInMultiWindowMode );
        MultiWindowUtils.updateStatusBar( this, isInMultiWindowMode );
    } // onMultiWindowModeChanged()


    /**
     * Copies the live view info into the fragment before reading it back, so the Bundle holds the
     * picture's current centre, scale and rotation; when the view has none yet, the values set in
     * onCreate are saved.
     */
    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        outState.putFloat( KEY_AIM_X, mAimRatioX );
        outState.putFloat( KEY_AIM_Y, mAimRatioY );

        outState.putBoolean( KEY_IS_FIT_SELECTED, mIsFitBtnSelected );

        outState.putInt( KEY_COLOR_BUTTON_INDEX, mColorButtonIndex );

        outState.putInt( KEY_BLUR_PROGRESS, mBlurProgress );
        outState.putBoolean( KEY_IS_BLUR_MODE, mIsBlurMode );
        outState.putBoolean( KEY_IS_STATE_CHANGED, mIsStateChanged );
        // Saved even after zeroing, so recreation does not repeat the ratio conversion.
        outState.putFloatArray(KEY_LAST_EFFECT_RATIO, new float[] { mLastRatioW, mLastRatioH });
        outState.putBoolean(KEY_IS_SETTING_FOR_DEFAULT_ROI, mIsSettingForDefaultRoiDone);

        AdvRoiImageView.AdvRoiViewInfo iv_info = mRoiImgView.getViewInfo();
        if ( iv_info != null ) mRetainedDataFragment.setRoiViewInfo( iv_info );

        iv_info = mRetainedDataFragment.getRoiViewInfo();
        outState.putFloatArray( KEY_IMAGE_CENTER_POS, new float[] { iv_info.getRelativeImgCenterPosX(), iv_info.getRelativeImgCenterPosY() });
        outState.putFloatArray( KEY_IMAGE_SCALE, new float[] { iv_info.getRelativeImgScaleX(),     iv_info.getRelativeImgScaleY()});
        outState.putFloat( KEY_IMAGE_ROTATE_ANGLE, iv_info.getRelativeImgRotateAngle() );

        super.onSaveInstanceState( outState );
    } // onSaveInstanceState()


    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.roi_menu, menu );
        return true;
    } // onCreateOptionsMenu()


    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                break;

            // Input, picture gestures and the seek bar listener are all switched off before
            // cropping, so nothing changes the state while the worker thread reads it.
            case R.id.done:
                if ( mIsReady )
                {
                    ready( false );
                    mRoiImgView.setViewEnabled( false );

                    if ( mIsLandscapeScreen )
                        mVerticalBlurSeekBar.setOnVerticalSeekBarChangeListener( null );
                    else
                        mBlurSeekBar.setOnSeekBarChangeListener( null );

                    setPrgrBarVisibility( true );
                    directCropImageFromView();
                } // if

                break;
        } // switch

        // Both handled cases still fall through to the default handling.
        return super.onOptionsItemSelected( item );
    } // onOptionsItemSelected()


    /**
     * On Android 6.0 and up asks for storage permission when it is absent, unless
     * PermissionCheck.ShowAllRequestPermissions returns true.
     */
    private void storagePermissionCheck(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               if (!PermissionCheck.ShowAllRequestPermissions(this)) {
                   if (!PermissionCheck.HasStoragePermission(activity)) {
                       PermissionCheck.ShowStorageRequestPermissions(activity);
                       Log.i(TAG, "start request permission activity");
                   }
            }
        }
    }

    /**
     * Shared click handler for the toolbar buttons, ignored until ready. Background and blur
     * buttons are exclusive: opening one closes the other's panel. Reset restores defaults unless
     * the picture is being touched.
     */
    public void clickBtn( View view )
    {
        if ( !mIsReady ) return;

        if ( view.getId() == R.id.btnFit )
        {
            if ( mBtnFit.isSelected() )
            {
                if ( mRoiImgView.imgFill( true ) )
                {
                    mBtnFit.setSelected( false );
                    mIsFitBtnSelected = false;
                } // if
            }
            else
            {
                if ( mRoiImgView.imgFit() )
                {
                    mBtnFit.setSelected( true );
                    mIsFitBtnSelected = true;
                } // if
            } // else

        } // if
        else if ( view.getId() == R.id.btnFlip )
        {
            mRoiImgView.imgFlip();
        }
        else if ( view.getId() == R.id.btnRotate )
        {
            mRoiImgView.imgRotate( -90f,  true );
        } // else if
        else if ( view.getId() == R.id.btnSetBackground )
        {
            // Opening the background panel also switches the display back to the remembered colour
            // or pattern, if any, leaving blur mode.
            if ( mBtnSetBG.isSelected() )
            {
                mBtnSetBG.setSelected( false );
                startBackgroundPanelAnimator( false );
            }
            else
            {
                mBtnBlur.setSelected( false );
                startBlurPanelAnimator( false );

                mBtnSetBG.setSelected( true );
                startBackgroundPanelAnimator( true );

                if ( mBGDrawable != null )
                {
                    mBgImgView.setBackground( mBGDrawable );
                    mBgImgView.setImageDrawable( null );
                    mIsBlurMode = false;
                } // if
            } // else
        } // else if
        else if ( view.getId() == R.id.btnBlur )
        {
            if ( mBtnBlur.isSelected() )
            {
                mBtnBlur.setSelected( false );
                startBlurPanelAnimator( false );
            }
            else
            {
                mBtnSetBG.setSelected( false );
                startBackgroundPanelAnimator( false );

                mBtnBlur.setSelected( true );
                startBlurPanelAnimator(true);
                // Opening the blur panel shows the current blur at once; transparent pictures get
                // the tiled pattern behind it.
                mBgImgView.setImageBitmap( mBlurBitmap );
                mIsBlurMode = true;

                if ( mIsTransparentImg )
                {
                    // Load transparent bg.
                    Bitmap bm = BitmapFactory.decodeResource( getResources(), R.drawable.photo_editor_transparent_bg );
                    BitmapDrawable drawableBG = new BitmapDrawable( getResources(), bm );
                    drawableBG.setTileModeXY( Shader.TileMode.REPEAT, Shader.TileMode.REPEAT );
                    mBgImgView.setBackground( drawableBG );
                }
                else
                {
                    mBgImgView.setBackground( null );
                } // else

                // For transparent pictures the default is the pattern, so switching to blur counts
                // as a change.
                if ( !mIsStateChanged && mIsTransparentImg ) mIsStateChanged = true;
            } // else
        } // else if
        else if ( view.getId() == R.id.btnReset )
        {
            // btnReset
            if ( mIsRoiViewTouch ) return;

            // Reset puts the seek bar at 25 and the panel scroll at its start, clears fit, and
            // restores the default background: the pattern for transparent pictures, none for
            // opaque ones.
            mIsStateChanged = false;

            if ( mIsLandscapeScreen )
            {
                ((ScrollView)mBackgroundControlPanel).smoothScrollTo( 0, 0 );
                mVerticalBlurSeekBar.setupProgress( 25 );
            }
            else
            {
                ((HorizontalScrollView)mBackgroundControlPanel).smoothScrollTo( 0, 0 );
                mBlurSeekBar.setProgress( 25 );
            } // else

            mBtnFit.setSelected( false );
            mIsFitBtnSelected = false;

            if ( mIsTransparentImg )
            {
                if ( mBtnBlur.isSelected() )
                {
                    mBtnBlur.setSelected( false );
                    startBlurPanelAnimator( false );
                } // if

                ColorButton cb = (ColorButton)findViewById( R.id.transparentImgBtn );
                if ( cb.isSelected() ) cb.setSelected( false );
                // This programmatic click reaches the listener because clickBtn already returned
                // early when not ready.
                cb.performClick();
            } // if
            else
            {
                if ( mColorButton != null )
                {
                    mColorButton.setSelected( false );
                    mColorButton = null;
                    mColorButtonIndex = -1;
                    mBGDrawable = null;
                } // if

                mBgImgView.setBackground( null );
            } // else

            // Blur value 10 is (int)(25 * 0.4), matching the reset seek bar; isFromUser false
            // keeps a transparent picture showing its pattern rather than the new blur.
            blur( 10, false );
            mRoiImgView.imgReset();
        } // else if
    } // clickBtn()


    /**
     * The aim is shown only when the caller asked for it.
     */
    public void setAimVisibility( boolean isVisible )
    {
        if ( isVisible && mIsNeedShowAim ) mAim.setVisibility( View.VISIBLE );
        else                               mAim.setVisibility( View.INVISIBLE );
    } // setAimVisibility()


    public void setPrgrBarVisibility( boolean isVisible )
    {
        if ( isVisible ) mProgressBarCrop.setVisibility( View.VISIBLE );
        else             mProgressBarCrop.setVisibility( View.INVISIBLE );
    } // setPrgrBarVisibility()


    public void ready( boolean isReady )
    {
        mIsReady = isReady;
    } // ready()


    /**
     * Sets up the white button as index 1 and appends one round button per list colour, all
     * sharing the transparency button's mask. Layout params copy the white button's size and add
     * spacing at the top in landscape or at the start in portrait. Pressed states show the same
     * shape at half alpha.
     */
    private void initColorButton( Bitmap btmap )
    {
        // Set color button layout

        ViewGroup backgroundLayout = (ViewGroup) findViewById( R.id.backgroundLayout );
        ColorButton whiteImgBtn    = (ColorButton) findViewById( R.id.whiteImgBtn );

        Drawable imgView_press = new BitmapDrawable( getResources(),
                BitmapFactory.decodeResource( getResources(), R.drawable.minimovie_deit_photo_bgcolor_w ) );

        imgView_press.setAlpha( 127 );
        StateListDrawable drawable = new StateListDrawable();
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            drawable.addState( new int[] { -android.R.attr.state_pressed }, getDrawable( R.drawable.minimovie_deit_photo_bgcolor_w ) );
        else
            drawable.addState( new int[] { -android.R.attr.state_pressed }, ContextCompat.getDrawable( CropImageActivity.this, R.drawable.minimovie_deit_photo_bgcolor_w ) );
        drawable.addState( new int[] { android.R.attr.state_pressed }, imgView_press );
        whiteImgBtn.setImageDrawable( drawable );
        whiteImgBtn.setColor( 0xFFFFFFFF );
        whiteImgBtn.setIndex( 1 );
        whiteImgBtn.setMaskImage( btmap );
        whiteImgBtn.setOnClickListener( colorBtnClickListener );

        // Ovals are 91.5% of the white button's width, rounded: a 120 px button gives round(109.8)
        // = 110 px.
        int size = Math.round( whiteImgBtn.getWidth() * 0.915f );
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( whiteImgBtn.getWidth(), whiteImgBtn.getHeight() );
        if ( mIsLandscapeScreen ) params.setMargins( 0, (int)getResources().getDimension( R.dimen.roi_background_color_btn_spacing ), 0, 0 );
        else                      params.setMarginStart( (int)getResources().getDimension( R.dimen.roi_background_color_btn_spacing ) );

        for ( int i=0; i< BACKGROUND_COLOR_LIST.length; i++ )
        {
            GradientDrawable dn = new GradientDrawable();
            dn.setShape( GradientDrawable.OVAL );
            dn.setSize( size, size );
            dn.setColor( BACKGROUND_COLOR_LIST[i] );

            GradientDrawable dp = new GradientDrawable();
            dp.setShape( GradientDrawable.OVAL );
            dp.setSize( size, size );
            dp.setColor( BACKGROUND_COLOR_LIST[i] );
            // mutate keeps the alpha change on this drawable only, so the normal-state oval stays
            // opaque.
            dp.mutate().setAlpha( 127 );

            StateListDrawable sd = new StateListDrawable();
            sd.addState(new int[] {-android.R.attr.state_pressed}, dn);
            sd.addState( new int[] {android.R.attr.state_pressed}, dp);

            Drawable colorBGDrawable;
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                colorBGDrawable = getDrawable( R.drawable.photo_editor_color_btn_reply );
            } else {
                colorBGDrawable = ContextCompat.getDrawable(
                        CropImageActivity.this, R.drawable.photo_editor_color_btn_reply );
            }

            ColorButton btn = new ColorButton( CropImageActivity.this );
            // Id and index both i + 2, the number the colour listener saves and findViewById uses
            // when restoring.
            btn.setId( i+2 );
            btn.setLayoutParams( params );
            btn.setBackground( colorBGDrawable );
            btn.setImageDrawable( sd );
            btn.setColor( BACKGROUND_COLOR_LIST[i] );
            btn.setIndex( i+2 );
            btn.setMaskImage( btmap );
            btn.setOnClickListener( colorBtnClickListener );
            backgroundLayout.addView( btn );
        } // for
    } // initColorButton()


    /**
     * Takes the panel's laid-out position as its shown position and one panel width (landscape) or
     * height (portrait) further as its hidden one, then moves it there, transparent but visible,
     * so animations only change position and alpha. A portrait panel at y 1200 and 300 px tall
     * hides at 1500.
     */
    private void initControlPanel( View controlPanel )
    {
        float out_pos = mIsLandscapeScreen ? controlPanel.getX() : controlPanel.getY();
        float in_pos  = out_pos + ( mIsLandscapeScreen ? controlPanel.getWidth() : controlPanel.getHeight() );
        controlPanel.setAlpha( 0f );
        if ( mIsLandscapeScreen )
            controlPanel.setX( in_pos );
        else
            controlPanel.setY( in_pos );
        controlPanel.setVisibility( View.VISIBLE );

        if ( controlPanel == mBackgroundControlPanel )
        {
            mBackgroundPanelOutPos = out_pos;
            mBackgroundPanelInPos = in_pos;
        }
        else if ( controlPanel == mBlurControlPanel )
        {
            mBlurPanelOutPos = out_pos;
            mBlurPanelInPos  = in_pos;
        } // else if
    } // initControlPanel()


    /**
     * Looks up views and wires listeners; landscape uses a ScrollView panel with a
     * VerticalSeekBar, portrait a HorizontalScrollView with a SeekBar, both under the blur seek
     * bar id. No sizes are used here; that waits for onWindowFocusChanged.
     */
    private void initView()
    {
        Log.i( TAG, "initView()" );
        mProgressBarCrop = (ProgressBar)findViewById( R.id.progressBarCrop );
        mRoiImgView = (AdvRoiImageView)findViewById( R.id.custom_imageview );
        mRoiImgView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {

            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout()
            {
                // The listener removes itself so this runs after the first layout only; in
                // multi-window mode on API 24 and up it starts the focus-driven set-up directly.
                mRoiImgView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                Log.i( TAG, "onGlobalLayout" );
                if(Build.VERSION.SDK_INT>=24 && isInMultiWindowMode())
                    onWindowFocusChanged(true);
            } // onGlobalLayout()
        } );
        mBgImgView  = (ImageView)findViewById( R.id.bgImgView );

        mAim = (ImageView)findViewById( R.id.aim );
        mAim.setOnTouchListener( new View.OnTouchListener()
        {
            private PointF startTouchPos = new PointF();
            private PointF aimStartPos   = new PointF();

            // Drags the aim by raw screen deltas, keeping its centre inside the background view,
            // and on release stores that centre as fractions of the view. A 60 px aim at x 510
            // over a view starting at 20 and 1040 wide gives (510 + 30 - 20) / 1040 = 0.5.
            @Override
            public boolean onTouch( View v, MotionEvent event )
            {
                float half_w = mAim.getWidth() / 2f;
                float half_h = mAim.getHeight() / 2f;

                switch ( event.getAction() )
                {
                    case MotionEvent.ACTION_DOWN:
                        startTouchPos.set( event.getRawX(), event.getRawY() );
                        aimStartPos.set( mAim.getX(), mAim.getY() );
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Bounds apply to the aim's top-left corner, offset by half its size so
                        // the centre can reach each edge of the background view.
                        float boundX_Max  = mBgImgView.getRight()  - half_w;
                        float boundY_Max  = mBgImgView.getBottom() - half_h;
                        float boundX_Min  = mBgImgView.getLeft()   - half_w;
                        float boundY_Min  = mBgImgView.getTop()    - half_h;

                        float posX = aimStartPos.x + Math.round( event.getRawX() - startTouchPos.x );
                        float posY = aimStartPos.y + Math.round( event.getRawY() - startTouchPos.y );

                        if ( posX < boundX_Min ) posX = boundX_Min;
                        if ( posX > boundX_Max ) posX = boundX_Max;
                        if ( posY < boundY_Min ) posY = boundY_Min;
                        if ( posY > boundY_Max ) posY = boundY_Max;

                        mAim.setX( posX );
                        mAim.setY( posY );
                        break;

                    case MotionEvent.ACTION_UP:
                        mAimRatioX = ( mAim.getX() + half_w - mBgImgView.getLeft() ) / mBgImgView.getWidth();
                        mAimRatioY = ( mAim.getY() + half_h - mBgImgView.getTop()  ) / mBgImgView.getHeight();
                        break;
                } // switch

                return true;
            } // onTouch()
        } ); // setOnTouchListener()

        if ( mIsLandscapeScreen )
        {
            mBackgroundControlPanel = findViewById( R.id.backgroundControlLayoutLand );
            mVerticalBlurSeekBar = (VerticalSeekBar)findViewById( R.id.blurSeekBar );

            mVerticalBlurSeekBar.setOnVerticalSeekBarChangeListener(new VerticalSeekBar.OnVerticalSeekBarChangeListener()
            {
                private boolean isFromUser;

                @Override
                public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                {
                    // Raw progress times 0.4, truncated, is the blur value, e.g. 63 gives 25; a
                    // blur starts only during a drag, when it differs from the previous progress
                    // times 0.4, while mBlurProgress always keeps the raw progress.
                    int blur_value  = (int)(progress * 0.4f);
                    if ( blur_value != mBlurProgress * 0.4f && isFromUser ) blur( blur_value, true );
                    mBlurProgress = progress;
                } // onProgressChanged()


                @Override
                public void onStartTrackingTouch( SeekBar seekBar )
                {
                    // A drag counts as a change and blocks other input until released.
                    mIsStateChanged = true;
                    isFromUser = true;
                    ready( false );
                } // onStartTrackingTouch()


                @Override
                public void onStopTrackingTouch( SeekBar seekBar )
                {
                    isFromUser = false;
                    ready( true );
                } // onStopTrackingTouch()

            } ); // setOnSeekBarChangeListener()
        }
        else
        {
            mBackgroundControlPanel = findViewById( R.id.backgroundControlLayout );
            mBlurSeekBar = (SeekBar)findViewById( R.id.blurSeekBar );

            mBlurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                private boolean isFromUser;

                @Override
                public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                {
                    // Same mapping and drag gating as the landscape listener.
                    int blur_value  = (int)(progress * 0.4f);
                    if ( blur_value != mBlurProgress * 0.4f && isFromUser ) blur( blur_value, true );
                    mBlurProgress = progress;
                } // onProgressChanged()


                @Override
                public void onStartTrackingTouch( SeekBar seekBar )
                {
                    mIsStateChanged = true;
                    isFromUser = true;
                    ready( false );
                } // onStartTrackingTouch()


                @Override
                public void onStopTrackingTouch( SeekBar seekBar )
                {
                    isFromUser = false;
                    ready( true );
                } // onStopTrackingTouch()

            }); // setOnSeekBarChangeListener()
        } // else

        mBlurControlPanel = findViewById( R.id.blurControlLayout );
        // Consumes every touch on the blur panel so it does not reach views underneath.
        mBlurControlPanel.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch( View view, MotionEvent motionEvent )
            {
                return true;
            } // onTouch()
        } ); // setOnTouchListener()

        mBtnFit          = (ImageButton)findViewById( R.id.btnFit );
        mBtnSetBG        = (ImageButton)findViewById( R.id.btnSetBackground );
        mBtnBlur         = (ImageButton)findViewById( R.id.btnBlur );

        if ( mIsFitBtnSelected )  mBtnFit.setSelected( true );
        else                    mBtnFit.setSelected( false );
        mBtnSetBG.setSelected( false );
        mBtnBlur.setSelected( false );

    } // initView()


    /**
     * Blurs mBGThumbnail on a worker thread with the same size bands as initFinish, then applies
     * the result on the UI thread only if it is newer than the last one applied, recycling the
     * replaced blur unless it is the sharp thumbnail. Value 0 uses mBGThumbnail itself. New blurs
     * are shown only for user drags or opaque pictures; otherwise they are just stored.
     */
    private void blur( final int progress, final boolean isFromUser )
    {
        final RenderScript rs = RenderScript.create( CropImageActivity.this.getApplicationContext() );
        rs.setMessageHandler( mRSMessageHandler );
        rs.setErrorHandler( mRSErrorHandler );

        new Thread()
        {
            // Stamped when the thread object is built on the calling thread, so call order, not
            // finishing order, decides which result wins.
            private long order = System.nanoTime();

            @Override
            public void run()
            {
                try
                {
                if ( progress != 0 )
                {
                    int value = progress;
                    float scale;
                    if ( value > 0 && value < 25 )
                    {
                        scale = Math.min( 400f / mBGThumbnail.getWidth(), 400f / mBGThumbnail.getHeight() );
                    } else if ( value >= 25 && value < 38 ) 
                    {
                        scale = Math.min( 200f / mBGThumbnail.getWidth(), 200f / mBGThumbnail.getHeight() );
                        value -= 12;
                    } else
                    {
                        scale = Math.min( 100f / mBGThumbnail.getWidth(), 100f / mBGThumbnail.getHeight() );
                        value -= 25;
                    } // else

                    final Bitmap bm = getRSBlurBitmap( mBGThumbnail, scale, (float)value, rs );
                    // A null result means RenderScript failed; the display is left unchanged.
                    if ( bm != null ) {
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                if ( order > mCurrentBlurID ) {
                                    mCurrentBlurID = order;

                                    if ( isFromUser || !mIsTransparentImg ) {
                                                            mBgImgView.setImageBitmap(bm);
                                                            mIsBlurMode = true;
                                                        }

                                    // The old blur is recycled unless it is the sharp thumbnail,
                                    // which stays in use.
                                    if ( mBlurBitmap != null && !mBlurBitmap.equals( mBGThumbnail ) && !mBlurBitmap.isRecycled() )
                                            mBlurBitmap.recycle();
                                    mBlurBitmap = bm;
                                    mRetainedDataFragment.setBlurBitmap( mBlurBitmap );
                                } else {
                                    // A newer blur was already applied, so this one is dropped.
                                    if ( bm != null && !bm.isRecycled() ) bm.recycle();
                                } // else
                            } // run()
                        } ); // runOnUiThread()
                    }  // if
                } // if
                else
                {
                    rs.destroy();
                    runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if ( order > mCurrentBlurID )
                            {
                                mCurrentBlurID = order;

                                // Zero blur displays the sharp background and still counts as blur
                                // mode.
                                mBgImgView.setImageBitmap( mBGThumbnail );
                                mIsBlurMode = true;

                                if ( mBlurBitmap != null && !mBlurBitmap.equals( mBGThumbnail ) && !mBlurBitmap.isRecycled() )
                                    mBlurBitmap.recycle();
                                mBlurBitmap = mBGThumbnail;

                                mRetainedDataFragment.setBlurBitmap( mBlurBitmap );
                            } // if
                        } // run()
                    } ); // runOnUiThread()
                } // else
                } catch ( NullPointerException e )
                {
                }

            }   // run()

        }.start(); // new Thread()
    } // blur()


    /**
     * Scales the image, blurs it with ScriptIntrinsicBlur at the given radius and returns a new
     * bitmap at the scaled size, which the background view stretches back. On success it destroys
     * rs and recycles the scaled input; on RSInvalidStateException it recycles both bitmaps and
     * returns null. A 1080 x 608 image at scale 400/1080 becomes 400 x 225.
     */
    private Bitmap getRSBlurBitmap( Bitmap image, float scale, float radius, RenderScript rs )
    {
        Bitmap bi1 = null, bi2 = null;
        try
        {
            int w = Math.round( image.getWidth() * scale );
            int h = Math.round( image.getHeight() * scale );

            // Keep the width even.
            if ( (w % 2) != 0 )
            {
                // Height grows with width, so 401 x 225 becomes 402 x 226.
                w++;
                h++;
            } // if

            if ( scale == 1f ) bi1 = image.copy( Bitmap.Config.ARGB_8888, true );
            else               bi1 = image;
            bi1 = Bitmap.createScaledBitmap( bi1, w, h, true );
            bi2 = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );

            // U8_4 matches the ARGB_8888 bitmaps used for input and output.
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create( rs, Element.U8_4( rs ) );
            Allocation tmpIn = Allocation.createFromBitmap( rs, bi1 );
            Allocation tmpOut = Allocation.createFromBitmap( rs, bi2 );

            theIntrinsic.setRadius( radius );
            theIntrinsic.setInput( tmpIn );
            theIntrinsic.forEach( tmpOut );
            tmpOut.copyTo( bi2 );

            tmpOut.destroy();
            tmpIn.destroy();

            theIntrinsic.destroy();
            // The context is destroyed here after success, so callers must not use it again.
            rs.destroy();
            bi1.recycle();
        }
        catch ( RSInvalidStateException e )
        {
            if ( bi1 != null && !bi1.isRecycled() ) bi1.recycle();
            if ( bi2 != null && !bi2.isRecycled() ) bi2.recycle();
            bi2 = null;
        } // catch

        return bi2;
    } // getRSBlurBitmap()


    /**
     * Scrolls the background panel so the selected button sits mid-panel, using button height and
     * vertical scroll in landscape, width and horizontal scroll in portrait. Padding 16, buttons
     * 100 wide, index 3 and panel 600 give 16 + 350 - 300 = 66. mColorButton must be set.
     */
    private void navigateColorBtn()
    {
        // Scroll the panel so that the selected color button is centered.
        if ( mIsLandscapeScreen )
        {
            int panel_padding   = mBackgroundControlPanel.getPaddingLeft();
            int color_btn_width = mColorButton.getHeight();
            int panel_width     = mBackgroundControlPanel.getHeight();
            float position      = panel_padding + color_btn_width * ( mColorButtonIndex + 0.5f );
            int  offset         = (int)(position - panel_width / 2f);

            ((ScrollView)mBackgroundControlPanel).smoothScrollTo( 0, offset );
        } // if
        else
        {
            int panel_padding   = mBackgroundControlPanel.getPaddingStart();
            int color_btn_width = mColorButton.getWidth();
            int panel_width     = mBackgroundControlPanel.getWidth();
            float position      = panel_padding + color_btn_width * ( mColorButtonIndex + 0.5f );
            int offset          = (int)(position - panel_width / 2f);

            ((HorizontalScrollView)mBackgroundControlPanel).smoothScrollTo( offset, 0 );
        } // else
    } // navigateColorBtn()


    /**
     * Showing needs no listener; hiding re-centres the selected colour once the panel is gone, so
     * it is in view when the panel reopens.
     */
    private void startBackgroundPanelAnimator( boolean isStart )
    {
        if ( isStart )
        {
            mBackgroundPanelAnimator = startPanelAnimator( mBackgroundPanelAnimator, mBackgroundPanelInPos,
                                                      mBackgroundPanelOutPos, mBackgroundControlPanel, isStart, null );
        }
        else
        {
            mBackgroundPanelAnimator = startPanelAnimator( mBackgroundPanelAnimator, mBackgroundPanelInPos,
                                                      mBackgroundPanelOutPos, mBackgroundControlPanel, isStart,
                                                      new ValueAnimator.AnimatorListener()
            {
                @Override
                public void onAnimationStart( Animator animation ) { }


                @Override
                public void onAnimationEnd( Animator animation )
                {
                    if ( mColorButton != null ) navigateColorBtn();
                } // onAnimationEnd()


                @Override
                public void onAnimationCancel( Animator animation ) { }


                @Override
                public void onAnimationRepeat( Animator animation ) { }

            } ); // startPanelAnimator()
        } // else
    } // startBackgroundPanelAnimator()


    private void startBlurPanelAnimator( boolean isStart )
    {
        mBlurPanelAnimator = startPanelAnimator( mBlurPanelAnimator, mBlurPanelInPos, mBlurPanelOutPos,
                                                 mBlurControlPanel, isStart, null );
    } // startBlurPanelAnimator()


    /**
     * Cancels the panel's running animation and animates from its current alpha and position to
     * the shown or hidden state, returning the animator for the caller to store. Duration scales
     * with the alpha left to change: showing takes up to 300 ms, hiding up to 450, so a half-faded
     * panel shows in 150 ms. With nothing left to change it returns the cancelled animator and
     * starts none.
     */
    private ValueAnimator startPanelAnimator( ValueAnimator animator, final float myInPos, final float myOutPos,
                                              final View myView, boolean isStart, Animator.AnimatorListener listener )
    {
        if ( animator != null ) animator.cancel();

        if ( isStart )
        {
            long duration = (long) ( ( 1f - myView.getAlpha() ) * 300f );
            if ( duration == 0 ) return animator;

            PropertyValuesHolder valuesHolderAlpha = PropertyValuesHolder.ofFloat( "alpha", myView.getAlpha(), 1f);
            // Moves along X in landscape and Y in portrait, matching initControlPanel.
            PropertyValuesHolder valuesHolderPosY  = PropertyValuesHolder.ofFloat( "pos",   mIsLandscapeScreen ? myView.getX() : myView.getY(), myOutPos );

            animator = ValueAnimator.ofPropertyValuesHolder( valuesHolderPosY, valuesHolderAlpha );
            animator.setDuration( duration );
            animator.setInterpolator( new LinearOutSlowInInterpolator() );
            animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate( ValueAnimator animation )
                {
                    float alpha = (float) animation.getAnimatedValue( "alpha" );
                    float pos   = (float) animation.getAnimatedValue( "pos" );

                    myView.setAlpha( alpha );
                    if ( mIsLandscapeScreen ) myView.setX( pos );
                    else                      myView.setY( pos );
                } // onAnimationUpdate()
            } ); // addUpdateListener()

            if ( listener != null ) animator.addListener( listener );
            animator.start();

        } // if
        else
        {
            // Hiding uses the current alpha, so a fully shown panel takes 450 ms and a half-shown
            // one 225 ms.
            long duration = (long) ( myView.getAlpha() * 450f );
            if ( duration == 0 ) return animator;

            PropertyValuesHolder valuesHolderAlpha = PropertyValuesHolder.ofFloat( "alpha", myView.getAlpha(), 0f);
            PropertyValuesHolder valuesHolderPosY  = PropertyValuesHolder.ofFloat( "pos",   mIsLandscapeScreen ? myView.getX() : myView.getY(), myInPos );

            animator = ValueAnimator.ofPropertyValuesHolder( valuesHolderPosY, valuesHolderAlpha );
            animator.setDuration( duration );
            animator.setInterpolator( new AccelerateDecelerateInterpolator() );
            animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate( ValueAnimator animation )
                {
                    float pos   = (float) animation.getAnimatedValue( "pos" );
                    float alpha = (float) animation.getAnimatedValue( "alpha" );

                    myView.setAlpha( alpha );
                    if ( mIsLandscapeScreen ) myView.setX( pos );
                    else                      myView.setY( pos );
                } // onAnimationUpdate()
            } ); // addUpdateListener()

            if ( listener != null ) animator.addListener( listener );
            animator.start();
        } // else

        return animator;
    } // startPanelAnimator()


    /**
     * Not cancellable; OK leaves through onBackPressed, so no RESULT_OK is set.
     */
    private void showErrorDialog()
    {
        AlertDialog.Builder ret = new AlertDialog.Builder( this, R.style.MicroFilmDialog );
        ret.setTitle( R.string.error )
                .setMessage( R.string.cannot_load_image )
                .setCancelable( false )
                .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick( DialogInterface arg0, int arg1 )
                    {
                        onBackPressed();
                    } // onClick()
                } ) // setPositiveButton()
                .show();
    } // showErrorDialog()


    /**
     * Produces the cropped picture on a worker thread. When the background view reaches the size
     * limit on either side, the on-screen layers are redrawn into a bitmap of that size and scaled
     * down; otherwise AdvRoiImageView.getCropImage renders from the source with the current state.
     * The bitmap is cached in the application, and the full state goes back in the result Intent
     * before finishing.
     */
    private void directCropImageFromView(){
        new Thread(){
            @Override
            public void run() {
                Bitmap croppedBitmap = null;
                final AdvRoiImageView.AdvRoiViewInfo roiViewInfo = mRoiImgView.getViewInfo();

                int width  = mBgImgView.getWidth();
                int height = mBgImgView.getHeight();

                // An odd width drops one pixel from both width and height.
                if ( width%2 != 0 )
                {
                    width--;
                    height--;
                } // if

                if( width >= mImageMaxEdge || height >= mImageMaxEdge ){
                    Rect rect = new Rect( mBgImgView.getLeft(), mBgImgView.getTop(), mBgImgView.getRight(), mBgImgView.getBottom() );

                    croppedBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
                    Canvas c = new Canvas( croppedBitmap );
                    c.setDrawFilter( new PaintFlagsDrawFilter( 0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG ) );
                    // A solid colour fills the bitmap; otherwise the blur is drawn with the view's
                    // matrix when an image is shown; the transparency pattern is not drawn,
                    // leaving those pixels transparent.
                    if ( mBgImgView.getBackground() instanceof ColorDrawable )
                    {
                        int backgroundColor = ((ColorDrawable) mBgImgView.getBackground()).getColor();
                        croppedBitmap.eraseColor( backgroundColor );
                    } // if
                    else if ( mBgImgView.getDrawable() != null )
                    {
                        c.drawBitmap( mBlurBitmap, mBgImgView.getImageMatrix(), new Paint( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG ) );
                    } // else if

                    // Waits in 10 ms steps for the high-quality decode before drawing it.
                    while ( !mRoiImgView.isDecodeDone() ) {
                        try {
                            Thread.sleep( 10 );
                        } catch ( InterruptedException e ) {
                            continue;
                        }
                    }

                    Matrix tempMatrix = new Matrix();
                    tempMatrix.set( mRoiImgView.getHQMatrix() );
                    // The HQ matrix is in picture-view coordinates; shifting by the background
                    // view's offset from it maps the picture onto the cropped bitmap's origin.
                    float offsetx = rect.left - mRoiImgView.getLeft();
                    float offsety = rect.top - mRoiImgView.getTop();
                    tempMatrix.postTranslate( - offsetx, - offsety );
                    c.drawBitmap( mRoiImgView.getHQBitmap(), tempMatrix, null );

                    // Resize if output image is bigger than the image size limitation.
                    float resizeRatio = (float)( Math.max( width, height ) / (float)mImageMaxEdge );
                    width  = (int)(width / resizeRatio);
                    height = (int)(height / resizeRatio);

                    if ( (width % 2) != 0 )
                    {
                        width--;
                        height--;
                    } // if
                    croppedBitmap = Bitmap.createScaledBitmap( croppedBitmap, width, height, true );

                } // if
                else
                {
                    int color;
                    // Indexes below 2 (none, transparency, white) all pass -1; others take their
                    // list colour at index - 2.
                    if (mColorButtonIndex < 1 ) {
                        color = -1;
                    }else if (mColorButtonIndex == 1) {
                        color = -1;
                    }else{
                        color  = BACKGROUND_COLOR_LIST[ mColorButtonIndex - 2 ];
                    }

                    croppedBitmap = AdvRoiImageView.getCropImage( CropImageActivity.this, mImageUri, mRetainedDataFragment.getThumbnail(), mImageMaxEdge, mRatioW, mRatioH,
                            color, mIsBlurMode, mBlurProgress, mRoiImgView.getRegionMatrixValues(), roiViewInfo.getImgRotationInfo(),
                            roiViewInfo.getRelativeImgCenterPosX(), roiViewInfo.getRelativeImgCenterPosY(),
                            roiViewInfo.getRelativeImgScaleX(), roiViewInfo.getRelativeImgScaleY(),
                            roiViewInfo.getRelativeImgRotateAngle(), mRoiImgView.getInitDoneScaleX(), mRoiImgView.getInitDoneScaleY(),
                            new AdvRoiImageView.TaskInterrupter() );
                }

                if ( croppedBitmap !=null ) {
                    // Cached only when the caller passed an element index; the application's
                    // current mTempTask is stored under the same index.
                    int index = getIntent().getIntExtra("element_index", -1);
                    if (index != -1) {
                        ((MicroFilmImpl) getApplication()).mImageCache.put(index, croppedBitmap);
                        ((MicroFilmImpl) getApplication()).mImageTaskCache.put(index, ((MicroFilmImpl) getApplication()).mTempTask);
                    }
                }

                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Returns the same extras onCreate reads, so reopening this screen with
                        // them restores the framing; the effect ratio goes back as
                        // last_effect_ratio for the next ratio conversion.
                        Intent data = new Intent();

                        data.putExtra( "theme_id", getIntent().getLongExtra( "theme_id", -1 ) );
                        data.putExtra( "adapter_index",  getIntent().getIntExtra( "adapter_index", -1) );

                        // With the aim hidden the centre is reported.
                        if ( mIsNeedShowAim )
                        {
                            data.putExtra( "aim_x", mAimRatioX );
                            data.putExtra( "aim_y", mAimRatioY );
                        }
                        else
                        {
                            data.putExtra( "aim_x", 0.5f );
                            data.putExtra( "aim_y", 0.5f );
                        } // else
                        data.putExtra( "is_fit_selected", mIsFitBtnSelected );
                        data.putExtra( "background_color_index", mColorButtonIndex );

                        data.putExtra( "blur_bar_progress", mBlurProgress );
                        data.putExtra( "is_blur_mode", mIsBlurMode );
                        data.putExtra( "is_state_changed", mIsStateChanged );
                        data.putExtra( "last_effect_ratio", new float[] {roiViewInfo.getEffectRatioW(), roiViewInfo.getEffectRatioH()});
                        data.putExtra( "image_center_pos",new float[] { roiViewInfo.getRelativeImgCenterPosX(), roiViewInfo.getRelativeImgCenterPosY()});
                        data.putExtra( "image_scale",new float[] { roiViewInfo.getRelativeImgScaleX(), roiViewInfo.getRelativeImgScaleY() });
                        data.putExtra( "image_rotate_angle",  roiViewInfo.getRelativeImgRotateAngle() );

                        // Region matrix and init scales are the values also given to getCropImage,
                        // letting the caller repeat the crop.
                        data.putExtra( "region_matrix_values",  mRoiImgView.getRegionMatrixValues() );

                        data.putExtra( "init_done_scale_x",  mRoiImgView.getInitDoneScaleX() );
                        data.putExtra( "init_done_scale_y",  mRoiImgView.getInitDoneScaleY() );
                        int color;
                        if (mColorButtonIndex < 1 ) {
                            color = -1;
                        }else if (mColorButtonIndex == 1) {
                            color = -1;
                        }else{
                            color  = BACKGROUND_COLOR_LIST[ mColorButtonIndex - 2 ];
                        }
                        data.putExtra( "background_color",  color );

                        setResult( RESULT_OK, data );

                        setPrgrBarVisibility(false);

                        // Finishing on the UI thread after setResult delivers the result with the
                        // bitmap already cached.
                        finish();
                    } // run()
                } ); // runOnUiThread()

            } // run()

        }.start(); // new Thread
    } // directCropImageFromView()
}
