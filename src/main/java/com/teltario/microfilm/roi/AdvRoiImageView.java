/*
 * Shows a downsampled copy of an image from a content Uri under a dimmed mask with a clear window,
 * and lets the user pan, pinch-zoom, rotate and double-tap it. init builds that copy on a worker
 * thread and then posts setup to the UI thread, so init must run after layout and before any other
 * call that touches the image. Every touch step or button operation (fit, fill, rotate, flip)
 * rebuilds mMatrixCurrent from the committed mMatrixLast plus a pending offset, scale and angle,
 * and recordChange then folds that pending change into mMatrixLast, the absolute scale and angle,
 * and mMatrixSightRectF. mMatrixSightRectF maps the starting visible region, in source pixels,
 * onto the region now visible. getViewInfo and getRegionMatrixValues export that state, and the
 * static getCropImage rebuilds the same crop at a chosen output size, optionally over a solid
 * color or a RenderScript-blurred copy of the image.
 */
package com.teltario.microfilm.roi;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSInvalidStateException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.teltario.microfilm.R;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class AdvRoiImageView extends ImageView {
    /**
     * Largest movement, in pixels, between down and up for a touch to still count as a click: 20
     * dp scaled by the size of the one_dp resource.
     */
    private final float DRAG_EFFICIENTLY_DISTANCE;
    /**
     * Largest distance between the first click's up point and the second click's down point for
     * the pair to count as a double click (70 dp).
     */
    private final float DOUBLE_CLICK_EFFICIENTLY_DISTANCE;
    //Collections
    private ArrayList<Integer> touchOrderList; // 0~1 pointer.
    //Members
    private float mAbsoluteImgRotateAngle;
    /**
     * Source image size in pixels, read from a bounds-only decode in init; when width is greater
     * than height the X scale drives zoom limits and sight-rect scaling, otherwise the Y scale
     * does.
     */
    private int mSrcImgWidth;
    private int mSrcImgHeight;
    /**
     * Sample size of the displayed thumbnail; -1 means it is not known yet, which makes
     * getHighResolutionImage treat its next decode as the thumbnail decode and record the size
     * here.
     */
    private int mThumbnailSampleSize;
    /**
     * Product of every committed post scale since mMatrixOriginal; X goes negative after an odd
     * number of flips, and that sign is checked throughout to mirror angles and offsets.
     */
    private float mAbsoluteImgScaleX;
    private float mAbsoluteImgScaleY;
    /**
     * Absolute scales captured at the end of init, after any stored rotation and fill; getViewInfo
     * divides by them to give scales relative to that baseline.
     */
    private float mInitDoneScaleX;
    private float mInitDoneScaleY;
    /**
     * Scale of the change in progress, not yet committed; recordChange multiplies it into the
     * absolute scale and resets it to 1.
     */
    private float mPostScaleX;
    private float mPostScaleY;
    /**
     * Pivot, in view coordinates, for the pending scale and rotation; recordChange also maps it
     * into source pixels as the pivot for the sight-rect update.
     */
    private float mPostCenterX;
    private float mPostCenterY;
    /**
     * Source pixels covered by one view pixel at the current zoom; recordChange divides it by each
     * committed post scale, so zooming in by 2 turns 4 into 2.
     */
    private float mSightRect2ViewScale;
    /**
     * Value of mSightRect2ViewScale right after init, restored by imgReset.
     */
    private float mOriginalSightRect2ViewScale;
    /**
     * Rotation in degrees of the change in progress; recordChange adds it to the absolute angle,
     * mirrored when flipped, and zeroes it.
     */
    private float mSightRectRotateAngle;
    /**
     * Pending pan expressed in source pixels, already rotated by the absolute angle and negated,
     * since moving the image right moves the visible region left.
     */
    private float mSightRectOffsetX;
    private float mSightRectOffsetY;
    /**
     * Distance between the first two pointers when the gesture was last re-based; -1 with fewer
     * than two pointers, so a one-finger move gives a scale ratio of 1.
     */
    private float mStartTouchDst;
    /**
     * Angle of the line between the first two pointers when the gesture was last re-based, in
     * degrees in [0, 360).
     */
    private float mStartTouchRotateAngle;
    /**
     * Limits on the absolute scale, set in init from the clear window and the initial cover scale.
     */
    private float mMaxScale;
    private float mMinScale;
    /**
     * The same limits turned into a post scale relative to the current absolute scale by
     * updateTouchState, so clamping a pinch lands exactly on a limit.
     */
    private float mCurrentMaxScale;
    private float mCurrentMinScale;
    /**
     * Source size divided by the thumbnail's sample size; mMatrixOriginal scales the actual
     * thumbnail to this size, and a value below 1 marks the image as special.
     */
    private float mThumbnailRealWidth;
    private float mThumbnailRealHeight;
    /**
     * Time of the last ACTION_DOWN; set to 0 when a second pointer lands so the following up can't
     * count as a click.
     */
    private long mCurrentDownTime;
    /**
     * Time of the up that ended the first click of a possible double click; 0 resets the sequence.
     */
    private long mFstUpTime;
    /**
     * True while two or more pointers are down; the rotated cross guide is drawn only then.
     */
    private boolean mIsDoubleFingerTouch;
    /**
     * Gates touch handling together with mIsDrawShader; false from the start of init until init's
     * UI-thread step runs.
     */
    private boolean mIsViewEnabled;
    /**
     * True between down and up; fit, fill, rotate, flip and reset do nothing while it is set, and
     * the grid is drawn.
     */
    private boolean mIsTouchImg;
    /**
     * recordChange commits only when this is true, so each operation sets it before calling
     * recordChange.
     */
    private boolean mIsMatrixChange; //Only decide if change matrix.
    /**
     * Set by recordChange whenever it commits, and read through getIsChangeState.
     */
    private boolean mIsStateChanged; //Whether the image state differs from the initial one.
    /**
     * Set when a real thumbnail edge is below one pixel; correctScale then scales the axes
     * separately, and getHighResolutionImage returns null.
     */
    private boolean mIsSpecialImg;
    /**
     * Set when a touch begins during an animation so the first move re-bases the gesture start
     * before computing offsets.
     */
    private boolean mIsFailTouchDown;
    /**
     * Turns on the mask, border and grid in onDraw and, together with mIsViewEnabled, touch
     * handling.
     */
    private boolean mIsDrawShader;
    /**
     * Set by the fit, fill, rotate and flip animators while they run; touch moves and new
     * operations are ignored meanwhile.
     */
    private boolean mIsAnimationRunning;
    /**
     * Keeps the grid drawn while its fade-out runs after the finger lifts.
     */
    private boolean mIsGridLinesAnimationRunning;
    /**
     * MIME type from the bounds decode; substring tests for jpeg, png and webp choose region
     * decoding, and jpeg picks power-of-two sample sizes.
     */
    private String mImageType;
    private Uri mUri;
    /**
     * One animator shared by fit, fill, rotate and flip, replaced on each call; init and imgReset
     * cancel it.
     */
    private ValueAnimator mAnimator;
    /**
     * Grid fade-out animator, built on the first up and reused for every later one.
     */
    private ValueAnimator mGridLinesAnimator;
    /**
     * Decode options shared by the thumbnail and later decodes; after init its inSampleSize
     * matches the thumbnail.
     */
    private BitmapFactory.Options mBitmapOptions;
    /**
     * Region decoder opened on first use by getHighResolutionImage and recycled by init so a new
     * Uri gets a new decoder.
     */
    private BitmapRegionDecoder mBitmapRegionDecoder;
    /**
     * Decode worker whose result getHQBitmap, getHQMatrix and isDecodeDone report; setThumbnail
     * and init call its disableSetImage.
     */
    private DecodeImageThread mCurrentDecodeThread;
    //Objects
    private Activity mContext;
    /**
     * Matrix shown by the view, rebuilt from mMatrixLast on every move and animation frame.
     */
    private Matrix mMatrixCurrent;
    /**
     * Committed matrix that gestures and operations start from; only recordChange and imgReset
     * write it.
     */
    private Matrix mMatrixLast;
    /**
     * Matrix right after init's base cover-fit, before any stored rotation or state; imgReset
     * returns to it.
     */
    private Matrix mMatrixOriginal;
    /**
     * Maps mOriginalSightRectF, in source pixels, onto the source region now shown; built by
     * recordChange from offsets, inverse scales and inverse rotations.
     */
    private Matrix mMatrixSightRectF;
    /**
     * Bitmap the view shows; may be smaller than mThumbnailRealWidth by mThumbnailRealHeight,
     * which the base matrix makes up for.
     */
    private Bitmap mThumbnail;
    /**
     * Unmasked window in view coordinates, taken by reference from the caller of init.
     */
    private RectF mClearRectF;
    /**
     * Clear window inset by 1 dp on every side; the border, grid and cross guide are laid out in
     * it.
     */
    private RectF mBoundRectF;
    /**
     * Source-pixel region that the whole view shows at the start, centered on the source; it can
     * extend past the image edges, giving negative coordinates.
     */
    private RectF mOriginalSightRectF;
    /**
     * Horizontal and vertical guide lines through the middle of the bound rect, rebuilt rotated on
     * each move.
     */
    private Path mOrthogonalPathH;
    private Path mOrthogonalPathV;
    /**
     * Dash pattern used for the cross when its angle is not a multiple of 90 degrees.
     */
    private PathEffect mPathEffect;
    /**
     * Pointer center when the gesture was last re-based; pan offsets are measured from it.
     */
    private PointF mStartTouchCenterPos;
    /**
     * Where the current touch went down, used to test whether the up is a click.
     */
    private PointF mCurrentTouchDownPoint;
    /**
     * Where the first click of a possible double click ended.
     */
    private PointF mFstClickPoint;
    /**
     * Unrotated ends of the cross guide; T.x and L.y together give the center it rotates about.
     */
    private PointF mOrthogonalPathPointL;
    private PointF mOrthogonalPathPointR;
    private PointF mOrthogonalPathPointT;
    private PointF mOrthogonalPathPointB;
    /**
     * Its CLEAR transfer mode erases the dim fill inside the clear window of the offscreen layer.
     */
    private Paint mClearPaint;
    private Paint mBoundRectPaint;
    private Paint mGridLinesPaint;
    private Paint mOrthogonalPaint;
    /**
     * State object shared with RetainedDataFragment; init and imgReset read its base rotation, and
     * getViewInfo writes the current state into it.
     */
    private AdvRoiViewInfo mViewInfo;
    /**
     * Receiver of init results and touch events; init posts its results and errors to the UI
     * thread.
     */
    private ROIListener mROIListener;

    /**
     * initFinish and error come from init, error also directly when init is called before layout;
     * touchView and doubleClick come from onTouchEvent on the UI thread.
     */
    public interface ROIListener{
        void initFinish(Bitmap thumbnail);
        void touchView(boolean touch);
        void error(String err, Exception e);
        void doubleClick();
    }

    /**
     * State of the image relative to the clear window: center offset as a fraction of its size,
     * scale over the init-time scale, and rotation beyond the base rotation; getCropImage takes
     * the same values as separate arguments.
     */
    public static class AdvRoiViewInfo {
        private int mImgRotationInfo = 0;
        private float mRelativeImgCenterPosX = 0;
        private float mRelativeImgCenterPosY = 0;
        private float mRelativeImgScaleX = 1;
        private float mRelativeImgScaleY = 1;
        private float mRelativeRotateAngle = 0;
        private float mEffectRatioW;
        private float mEffectRatioH;

        public AdvRoiViewInfo() {

        }

        public float getEffectRatioW() {
            return mEffectRatioW;
        }

        public void setEffectRatioW(float effectRatioW) {
            mEffectRatioW = effectRatioW;
        }

        public float getEffectRatioH() {
            return mEffectRatioH;
        }

        public void setEffectRatioH(float effectRatioH) {
            mEffectRatioH = effectRatioH;
        }

        /**
         * Base rotation in degrees that init and imgReset apply before any user change; the
         * relative angle leaves it out.
         */
        public int getImgRotationInfo() {
            return mImgRotationInfo;
        }

        public void setImgRotationInfo(int imgRotationInfo) {
            this.mImgRotationInfo = imgRotationInfo;
        }

        public float getRelativeImgCenterPosX() {
            return mRelativeImgCenterPosX;
        }

        public void setRelativeImgCenterPosX(float relativeImgCenterPosX) {
            this.mRelativeImgCenterPosX = relativeImgCenterPosX;
        }

        public float getRelativeImgCenterPosY() {
            return mRelativeImgCenterPosY;
        }

        public void setRelativeImgCenterPosY(float relativeImgCenterPosY) {
            this.mRelativeImgCenterPosY = relativeImgCenterPosY;
        }

        public float getRelativeImgScaleX() {
            return mRelativeImgScaleX;
        }

        public void setRelativeImgScaleX(float relativeImgScaleX) {
            this.mRelativeImgScaleX = relativeImgScaleX;
        }

        public float getRelativeImgScaleY() {
            return mRelativeImgScaleY;
        }

        public void setRelativeImgScaleY(float relativeImgScaleY) {
            this.mRelativeImgScaleY = relativeImgScaleY;
        }

        public float getRelativeImgRotateAngle() {
            return mRelativeRotateAngle;
        }

        public void setRelativeImgRotateAngle(float relativeRotateAngle) {
            this.mRelativeRotateAngle = relativeRotateAngle;
        }
    }

    /**
     * Flag polled by getCropImage between its steps; once interrupt() is called the next check
     * makes it return null.
     */
    public static class TaskInterrupter{
        private boolean mIsInterrupt;

        public boolean isInterrupt() {
            return mIsInterrupt;
        }

        public void interrupt() {
            this.mIsInterrupt = true;
        }
    }

    /**
     * Sets scales to 1 and the thumbnail sample size to -1 and builds the paints and matrices; no
     * image is shown until init runs.
     */
    public AdvRoiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pixel size of one dp, taken from a dimension resource; every stroke width and touch
        // distance is a multiple of it.
        float density = getResources().getDimension(R.dimen.one_dp);
        DRAG_EFFICIENTLY_DISTANCE = 20.f * density;
        DOUBLE_CLICK_EFFICIENTLY_DISTANCE = 70.f * density;
        // -1 means no thumbnail sample size is known yet.
        mThumbnailSampleSize = -1;
        mAbsoluteImgScaleX = 1;
        mAbsoluteImgScaleY = 1;
        mInitDoneScaleX = 1;
        mInitDoneScaleY = 1;
        mPostScaleX = 1;
        mPostScaleY = 1;
        touchOrderList = new ArrayList<>();
        mClearPaint = new Paint();
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        //Bound rect
        mBoundRectPaint = new Paint();
        mBoundRectPaint.setStyle(Paint.Style.STROKE);
        // The border stroke is 2 dp wide and centered on mBoundRectF, which sits 1 dp inside the
        // clear window, so the border stays inside the window.
        mBoundRectPaint.setStrokeWidth(2 * density);
        mBoundRectPaint.setColor(0xDDF5F5F5);
        //Grid lines.
        mGridLinesPaint = new Paint();
        mGridLinesPaint.setStyle(Paint.Style.STROKE);
        mGridLinesPaint.setStrokeWidth(density);
        mGridLinesPaint.setColor(0xDDF5F5F5);
        //Orthogonal path.
        mOrthogonalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOrthogonalPaint.setStyle(Paint.Style.STROKE);
        mOrthogonalPaint.setStrokeWidth(2 * density);
        mOrthogonalPaint.setColor(0xCC9830B8);
        mStartTouchCenterPos = new PointF();
        mCurrentTouchDownPoint = new PointF();
        mFstClickPoint = new PointF();
        mMatrixCurrent = new Matrix();
        mMatrixLast = new Matrix();
        mMatrixOriginal = new Matrix();
        mMatrixSightRectF = new Matrix();
    }

    /**
     * Code-only constructor, same setup with no attributes.
     */
    public AdvRoiImageView(Context context) {
        this(context, null);
    }

    /**
     * Precondition: the view and clearRect have non-zero width and height, so call it after
     * layout; otherwise it reports an error at once and returns. It cancels earlier work, resets
     * state, then on a worker thread builds guides, reads the source size, gets or decodes the
     * thumbnail, sets the base matrix, zoom limits and stored rotation and state, and finally
     * posts display and enabling to the UI thread.
     */
    public void init(RetainedDataFragment shView, RectF clearRect, int thumbnailMaxEdge, Uri uri, Activity activity, ROIListener roiListener){
        if (clearRect.width() == 0 || clearRect.height() == 0 || this.getWidth() == 0 || this.getHeight() == 0) {
            roiListener.error("clearRect or roiView edge is zero", null);
            return;
        }
        // A result from an earlier decode must not replace the new image.
        if (mCurrentDecodeThread != null) mCurrentDecodeThread.disableSetImage();
        if (mAnimator != null) mAnimator.cancel();
        mMatrixSightRectF.reset();
        // A new list instead of clearing the old one.
        touchOrderList = new ArrayList<>();
        // Touch stays off until the posted UI step re-enables it.
        mIsViewEnabled = false;
        mIsDrawShader = false;
        mThumbnailSampleSize = -1;
        mAbsoluteImgScaleX = 1;
        mAbsoluteImgScaleY = 1;
        mAbsoluteImgRotateAngle = 0;
        mIsSpecialImg = false;
        // The Uri may differ from the last call, so the old region decoder is released and a new
        // one is opened on demand.
        if (mBitmapRegionDecoder != null) mBitmapRegionDecoder.recycle();
        mBitmapRegionDecoder = null;

        mViewInfo = shView.getRoiViewInfo();
        mClearRectF = clearRect;
        mUri = uri;
        mContext = activity;
        mROIListener = roiListener;
        final Bitmap thumbnail = shView.getThumbnail();
        // Decoding blocks, so it runs off the UI thread; the listener and view updates are posted
        // back with runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                try {
                    //Rect & Path
                    mBoundRectF = new RectF(mClearRectF);
                    float lineW = getResources().getDimension(R.dimen.one_dp);
                    mBoundRectF.left += lineW;
                    mBoundRectF.right -= lineW;
                    mBoundRectF.top += lineW;
                    mBoundRectF.bottom -= lineW;
                    // The cross spans two thirds of the bound rect's shorter side and its dash
                    // unit is a seventh of that: a 600 px side gives 400 px lines and dashes of
                    // about 57 px with 28.5 px gaps.
                    float boundRectFSide = mBoundRectF.width() < mBoundRectF.height() ? mBoundRectF.width() : mBoundRectF.height();
                    float lineSide = 2 * boundRectFSide / 3;
                    float totalRoundUnitSide = lineSide / 7;
                    mOrthogonalPathPointL = new PointF(mBoundRectF.centerX() - lineSide / 2, mBoundRectF.centerY());
                    mOrthogonalPathPointR = new PointF(mBoundRectF.centerX() + lineSide / 2, mBoundRectF.centerY());
                    mOrthogonalPathPointT = new PointF(mBoundRectF.centerX(), mBoundRectF.centerY() - lineSide / 2);
                    mOrthogonalPathPointB = new PointF(mBoundRectF.centerX(), mBoundRectF.centerY() + lineSide / 2);
                    mOrthogonalPathH = new Path();
                    mOrthogonalPathH.moveTo(mOrthogonalPathPointL.x, mOrthogonalPathPointL.y);
                    mOrthogonalPathH.lineTo(mOrthogonalPathPointR.x, mOrthogonalPathPointR.y);
                    mOrthogonalPathV = new Path();
                    mOrthogonalPathV.moveTo(mOrthogonalPathPointT.x, mOrthogonalPathPointT.y);
                    mOrthogonalPathV.lineTo(mOrthogonalPathPointB.x, mOrthogonalPathPointB.y);
                    mPathEffect = new DashPathEffect(new float[]{totalRoundUnitSide, totalRoundUnitSide / 2, totalRoundUnitSide, totalRoundUnitSide / 2}, 0);
                    mOrthogonalPaint.setPathEffect(mPathEffect);
                    //Init image.
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(activity.getContentResolver().openInputStream(uri));
                    mBitmapOptions = new BitmapFactory.Options();
                    mBitmapOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(bufferedInputStream, null, mBitmapOptions);
                    mBitmapOptions.inJustDecodeBounds = false;
                    mImageType = mBitmapOptions.outMimeType;
                    bufferedInputStream.close();
                    mSrcImgWidth = mBitmapOptions.outWidth;
                    mSrcImgHeight = mBitmapOptions.outHeight;
                    // Source pixels per clear-window pixel along the tighter axis, so the window
                    // fits inside the source: 4000x3000 with an 800x800 window gives min(5, 3.75)
                    // = 3.75.
                    float sightRect2SrcRectScale = Math.min(mSrcImgWidth / clearRect.width(), mSrcImgHeight / clearRect.height());
                    // Scaling the whole view by the same factor gives the starting sight rect; a
                    // 1080x1920 view gives 4050x7200 source pixels, larger than the source, so the
                    // centered rect gets negative edges.
                    float sightRectFH = sightRect2SrcRectScale * getHeight();
                    float sightRectFW = sightRect2SrcRectScale * getWidth();
                    // Equals sightRect2SrcRectScale, 3.75 in the example above.
                    mSightRect2ViewScale = sightRectFH / getHeight();
                    mOriginalSightRectF = new RectF((mSrcImgWidth - sightRectFW) / 2,
                            (mSrcImgHeight - sightRectFH) / 2,
                            (mSrcImgWidth + sightRectFW) / 2,
                            (mSrcImgHeight + sightRectFH) / 2);
                    mOriginalSightRect2ViewScale = mSightRect2ViewScale;
                    // A usable thumbnail from the fragment is reused, and its sample size is the
                    // integer ratio of source to thumbnail size: 4000x3000 over 1000x750 gives 4.
                    if (thumbnail != null && !thumbnail.isRecycled()) {
                        mThumbnail = thumbnail;
                        mBitmapOptions.inSampleSize = Math.max(mSrcImgWidth / mThumbnail.getWidth(), mSrcImgHeight / mThumbnail.getHeight());
                        mThumbnailSampleSize = mBitmapOptions.inSampleSize;
                    } else {
                        // Without a thumbnail, decode for the view size, or for a square of
                        // thumbnailMaxEdge when that is positive.
                        int dstWidth = getWidth();
                        int dstHeight = getHeight();
                        if (thumbnailMaxEdge > 0) {
                            dstWidth = thumbnailMaxEdge;
                            dstHeight = thumbnailMaxEdge;
                        }
                        // Level 3 falls to the floor rounding in autoReSize, the smallest JPEG
                        // sample size and so the larger bitmap.
                        mThumbnail = getHighResolutionImage(
                                new Rect(0, 0,
                                        mSrcImgWidth, mSrcImgHeight),
                                dstWidth,
                                dstHeight,
                                mBitmapOptions,
                                3);
                        // The longer edge is scaled to thumbnailMaxEdge: 2000x1500 with 1000 gives
                        // a ratio of 2 and 1000x750; an odd width takes one pixel off both sides,
                        // so 999x749 becomes 998x748.
                        if (thumbnailMaxEdge > 0) {
                            float ratio = (float)Math.max(mThumbnail.getWidth(), mThumbnail.getHeight()) / thumbnailMaxEdge;
                            int resultBitmapWidth = (int)(mThumbnail.getWidth() / ratio);
                            int resultBitmapHeight = (int)(mThumbnail.getHeight() / ratio);
                            if (resultBitmapWidth % 2 != 0){
                                resultBitmapWidth -= 1;
                                resultBitmapHeight -= 1;
                            }
                            mThumbnail = Bitmap.createScaledBitmap(mThumbnail, resultBitmapWidth, resultBitmapHeight, true);
                        }
                    }
                    if (mThumbnail != null) {
                        if (mThumbnail.getWidth() != 0 && mThumbnail.getHeight() != 0) {
                            // The real size is the source size over the sample size, as a float,
                            // so it stays exact even when the bitmap was rescaled or the division
                            // is uneven.
                            mThumbnailRealWidth = (float)mSrcImgWidth / mBitmapOptions.inSampleSize;
                            mThumbnailRealHeight = (float)mSrcImgHeight / mBitmapOptions.inSampleSize;
                        } else {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mROIListener.error("mThumbnail edge is zero", null);
                                }
                            });
                            return;
                        }
                        // Real size below one pixel on an edge is the special-image case that
                        // correctScale handles.
                        if (mThumbnailRealWidth < 1 || mThumbnailRealHeight < 1) {
                            mIsSpecialImg = true;
                        }
                        //Set init thumbnail matrix.
                        float scale = Math.max(mClearRectF.width() / mThumbnailRealWidth, mClearRectF.height() / mThumbnailRealHeight);
                        mMatrixCurrent.set(getImageMatrix());
                        // setScale replaces the matrix: it first stretches the actual thumbnail to
                        // its real size, then applies the cover scale, then centers the result in
                        // the view.
                        mMatrixCurrent.setScale(mThumbnailRealWidth / mThumbnail.getWidth(), mThumbnailRealHeight / mThumbnail.getHeight());
                        mMatrixCurrent.postScale(scale, scale);
                        float offsetX = (getWidth() - mThumbnailRealWidth * scale) / 2;
                        float offsetY = (getHeight() - mThumbnailRealHeight * scale) / 2;
                        mMatrixCurrent.postTranslate(offsetX, offsetY);
                        mMatrixLast.set(mMatrixCurrent);
                        mMatrixOriginal.set(mMatrixCurrent);
                        float fillSide = mThumbnailRealWidth < mThumbnailRealHeight ? mThumbnailRealWidth : mThumbnailRealHeight;
                        float longSide = mBoundRectF.width() < mBoundRectF.height() ? mBoundRectF.height() : mBoundRectF.width();
                        // Zoom-in limit: the image's shorter displayed edge may grow to 15 times
                        // the bound rect's long side; 750 x 1.067 = 800 against a 798 side gives
                        // about 14.96.
                        mMaxScale = 15 * longSide / (fillSide * scale);
                        fillSide = mThumbnailRealWidth > mThumbnailRealHeight ? mThumbnailRealWidth : mThumbnailRealHeight;
                        float shortSide = mBoundRectF.width() > mBoundRectF.height() ? mBoundRectF.height() : mBoundRectF.width();
                        // Zoom-out limit: the image's longer edge may shrink to half the bound
                        // rect's short side; 1067 against 798 gives 399 / 1067, about 0.374.
                        mMinScale = (shortSide / 2) / (fillSide * scale);
                        // The stored base rotation is applied without animation, and fill then
                        // grows the image so the rotated picture still covers the window; both
                        // commit through recordChange.
                        int imgRotateAngle = shView.getRoiViewInfo().getImgRotationInfo();
                        if (imgRotateAngle != 0) {
                            imgRotate(imgRotateAngle, false);
                            imgFill(false);
                        }
                        // Taken after the base rotation and fill so relative scales read 1 for the
                        // untouched state.
                        mInitDoneScaleX = mAbsoluteImgScaleX;
                        mInitDoneScaleY = mAbsoluteImgScaleY;
                        // Reapplies the saved relative pan, scale and rotation on top of the base
                        // state.
                        setImageState(shView.getRoiViewInfo());
                        // View updates must happen on the UI thread; touch and the mask turn on
                        // only here.
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mROIListener.initFinish(mThumbnail);
                                setThumbnail(mThumbnail);
                                setImageMatrix(mMatrixCurrent);
                                mIsViewEnabled = true;
                                mIsDrawShader = true;
                                showHighResolution();
                            }
                        });
                    } else {
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mROIListener.error("null thumbnail bitmap", null);
                            }
                        });
                    }
                } catch (Exception e) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mROIListener.error("init thumbnail error", e);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Active only when the mask is shown and the view is enabled, and then it consumes every
     * event. Each pointer down or up commits the change so far with recordChange and re-bases the
     * start center, distance and angle, so each move is measured from the last committed matrix.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mIsDrawShader && mIsViewEnabled){
            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mROIListener.touchView(true);
                    // Cancelling also fires onAnimationEnd, which puts the paint's alpha back so
                    // the grid shows fully during the touch.
                    if (mGridLinesAnimator != null) mGridLinesAnimator.cancel();
                    // A touch during an animation is rebased on its first move, after the
                    // animation state has settled.
                    if (mIsAnimationRunning) mIsFailTouchDown = true;
                    mIsTouchImg = true;
                    mIsMatrixChange = false;
                    if (touchOrderList.size() != 0) touchOrderList.clear();
                    // The first pointer id heads the list; center, distance and angle always use
                    // the first two entries.
                    touchOrderList.add(event.getPointerId(event.getActionIndex()));
                    updateTouchState(event);
                    invalidate();
                    mCurrentTouchDownPoint.set(event.getX(), event.getY());
                    mCurrentDownTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    mROIListener.touchView(false);
                    // Commits the last move so the next gesture or operation starts from it.
                    recordChange();
                    if (mIsMatrixChange) showHighResolution();
                    mIsTouchImg = false;
                    touchOrderList.clear();
                    // Built once; alphaOriginal is the alpha at that moment, and each fade ends by
                    // restoring it.
                    if (mGridLinesAnimator == null){
                        final int alphaOriginal = mGridLinesPaint.getAlpha();
                        PropertyValuesHolder valuesHolderAlpha =
                                PropertyValuesHolder.ofFloat("alpha", alphaOriginal, (float)0);
                        mGridLinesAnimator = ValueAnimator.ofPropertyValuesHolder(valuesHolderAlpha);
                        mGridLinesAnimator.setDuration(700);
                        mGridLinesAnimator.setInterpolator(new LinearOutSlowInInterpolator());
                        mGridLinesAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float alpha = (Float)animation.getAnimatedValue("alpha");
                                mGridLinesPaint.setAlpha((int)alpha);
                                invalidate();
                            }
                        });
                        mGridLinesAnimator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                mIsGridLinesAnimationRunning = true;
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mIsGridLinesAnimationRunning = false;
                                mGridLinesPaint.setAlpha(alphaOriginal);
                                invalidate();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                    }
                    mGridLinesAnimator.start();
                    //Double click
                    long intervalTime = 250;
                    long doubleClickIntervalTime = 300;
                    // A click is an up within 250 ms of its down and within 20 dp of it. If that
                    // down came within 300 ms of the previous click's up and within 70 dp of its
                    // point, it is a double click; otherwise this click becomes the first of a new
                    // pair.
                    if ((System.currentTimeMillis() - mCurrentDownTime) <= intervalTime &&
                            getPointDistance(new PointF(event.getX(), event.getY()), mCurrentTouchDownPoint) <= DRAG_EFFICIENTLY_DISTANCE){
                        if ((mCurrentDownTime - mFstUpTime) <= doubleClickIntervalTime &&
                                getPointDistance(mFstClickPoint, mCurrentTouchDownPoint) <= DOUBLE_CLICK_EFFICIENTLY_DISTANCE) {
                            mROIListener.doubleClick();
                            // Zeroed so a third quick tap starts a new pair instead of firing
                            // again.
                            mFstUpTime = 0;
                        } else {
                            mFstUpTime = System.currentTimeMillis();
                            mFstClickPoint.set(event.getX(), event.getY());
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN: // 多機觸控
                    // Commits what one finger did before the second finger changes the center,
                    // distance and angle measures.
                    recordChange();
                    touchOrderList.add(event.getPointerId(event.getActionIndex()));
                    updateTouchState(event);
                    mIsDoubleFingerTouch = true;
                    // A zero down time puts the following up far outside the 250 ms window.
                    mCurrentDownTime = 0; // Cutoff the click gesture.
                    mFstUpTime = 0;
                    invalidate();
                    break;
                case MotionEvent.ACTION_POINTER_UP: // 多機放開
                    // Commits before the pointer leaves, so the remaining finger continues from
                    // the current matrix.
                    recordChange();
                    // Integer.valueOf makes this remove(Object), deleting the pointer id rather
                    // than the element at that index.
                    touchOrderList.remove(Integer.valueOf(event.getPointerId(event.getActionIndex())));
                    updateTouchState(event);
                    if (touchOrderList.size() < 2) {
                        mIsDoubleFingerTouch = false;
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mIsAnimationRunning) break;
                    if (mIsFailTouchDown) {
                        updateTouchState(event);
                        mIsFailTouchDown = false;
                    }
                    // Pan is the move of the pointer center since the gesture was last re-based.
                    mPostCenterX = getTouchCenterPosX(event);
                    mPostCenterY = getTouchCenterPosY(event);
                    float offsetX = mPostCenterX - mStartTouchCenterPos.x;
                    float offsetY = mPostCenterY - mStartTouchCenterPos.y;
                    if (offsetX != 0 || offsetY != 0) mIsMatrixChange = true;
                    // Pan turned into source pixels: negated, rotated by the absolute angle, X
                    // mirrored when flipped, then scaled. At angle 0 and scale 3.75, a drag of 10
                    // px to the right gives -37.5.
                    mSightRectOffsetX = (float)(
                            Math.sin(mAbsoluteImgRotateAngle / 180f * Math.PI) * -offsetY +
                                    Math.cos(mAbsoluteImgRotateAngle / 180f * Math.PI) * ((mAbsoluteImgScaleX < 0 ? -1 : 1) * -offsetX)
                    ) * mSightRect2ViewScale;
                    mSightRectOffsetY = (float)(
                            Math.cos(mAbsoluteImgRotateAngle / 180f * Math.PI) * -offsetY -
                                    Math.sin(mAbsoluteImgRotateAngle / 180f * Math.PI) * ((mAbsoluteImgScaleX < 0 ? -1 : 1) * -offsetX)
                    ) * mSightRect2ViewScale;
                    float currentDst = getTouchDistance(event);
                    // With one pointer both distances are -1, so the ratio is 1 and no zoom
                    // happens.
                    float scale = currentDst / mStartTouchDst;
                    if (scale != 1) {
                        mIsMatrixChange = true;
                        // Predicts the absolute scale along the source's longer axis; past a limit
                        // the ratio is replaced by the precomputed limit factor. Absolute 10 with
                        // a limit of 14.96 gives a factor of 1.496, so a pinch ratio of 2 becomes
                        // 1.496.
                        float endAbsoluteScale = mSrcImgWidth > mSrcImgHeight ? Math.abs(mAbsoluteImgScaleX) * scale : mAbsoluteImgScaleY * scale;
                        if (endAbsoluteScale <= mMinScale) scale = mCurrentMinScale;
                        else if(endAbsoluteScale >= mMaxScale) scale = mCurrentMaxScale;
                    }
                    mPostScaleX = scale;
                    mPostScaleY = scale;
                    // Rotation since the gesture was last re-based, in degrees.
                    float rotateAngle = getTouchRotateAngle(event) - mStartTouchRotateAngle;
                    if (rotateAngle != 0) {
                        mIsMatrixChange = true;
                        // Final angle of the image on screen, mirrored when flipped, brought into
                        // [0, 360).
                        float rotateAngleEnd = (rotateAngle + mAbsoluteImgRotateAngle * (mAbsoluteImgScaleX < 0 ? -1 : 1)) % 360;
                        if (rotateAngleEnd < 0) rotateAngleEnd += 360;
                        // Snaps the final angle: above 358.4 or below 1.6 it snaps to 0, within
                        // 1.6 of 90, 180 or 270 to that angle. At absolute 0 a turn of 89 degrees
                        // becomes 90.
                        if (rotateAngleEnd > 365 - 6.6f || rotateAngleEnd < 0 + 1.6f) {
                            rotateAngle = -mAbsoluteImgRotateAngle * (mAbsoluteImgScaleX < 0 ? -1 : 1);
                        } else if (rotateAngleEnd > 90 - 1.6f && rotateAngleEnd < 90 + 1.6f) {
                            rotateAngle = 90 - mAbsoluteImgRotateAngle * (mAbsoluteImgScaleX < 0 ? -1 : 1);
                        }
                        else if (rotateAngleEnd > 180 - 1.6f && rotateAngleEnd < 180 + 1.6f) {
                            rotateAngle = 180 - mAbsoluteImgRotateAngle * (mAbsoluteImgScaleX < 0 ? -1 : 1);
                        }
                        else if (rotateAngleEnd > 270 - 1.6f && rotateAngleEnd < 270 + 1.6f) {
                            rotateAngle = 270 - mAbsoluteImgRotateAngle * (mAbsoluteImgScaleX < 0 ? -1 : 1);
                        }
                    }
                    mSightRectRotateAngle = rotateAngle;
                    //Orthogonal path.
                    mOrthogonalPathH.rewind();
                    mOrthogonalPathV.rewind();
                    // The cross is rotated to the image's final on-screen angle about the center
                    // of the bound rect.
                    Matrix lineMatrix = new Matrix();
                    lineMatrix.setRotate(rotateAngle + mAbsoluteImgRotateAngle * (mAbsoluteImgScaleX < 0 ? -1 : 1), mOrthogonalPathPointT.x, mOrthogonalPathPointL.y);
                    float[] tmpPoints = {mOrthogonalPathPointL.x, mOrthogonalPathPointL.y};
                    lineMatrix.mapPoints(tmpPoints);
                    mOrthogonalPathH.moveTo(tmpPoints[0], tmpPoints[1]);
                    tmpPoints = new float[]{mOrthogonalPathPointR.x, mOrthogonalPathPointR.y};
                    lineMatrix.mapPoints(tmpPoints);
                    mOrthogonalPathH.lineTo(tmpPoints[0], tmpPoints[1]);
                    tmpPoints = new float[]{mOrthogonalPathPointT.x, mOrthogonalPathPointT.y};
                    lineMatrix.mapPoints(tmpPoints);
                    mOrthogonalPathV.moveTo(tmpPoints[0], tmpPoints[1]);
                    tmpPoints = new float[]{mOrthogonalPathPointB.x, mOrthogonalPathPointB.y};
                    lineMatrix.mapPoints(tmpPoints);
                    mOrthogonalPathV.lineTo(tmpPoints[0], tmpPoints[1]);
                    //Apply change.
                    if (mIsMatrixChange) {
                        mIsStateChanged = true;
                        // Each move starts again from the committed matrix: translate by the pan,
                        // scale about the new center, rotate about it.
                        mMatrixCurrent.set(mMatrixLast);
                        mMatrixCurrent.postTranslate(offsetX, offsetY);
                        correctScale(scale, scale);
                        mMatrixCurrent.postRotate(rotateAngle, mPostCenterX, mPostCenterY);
                        // Swaps back to the thumbnail in case a higher-resolution bitmap was
                        // shown.
                        setThumbnail(mThumbnail);
                        setImageMatrix(mMatrixCurrent);
                    }
                    break;
                default:
                    break;
            }
        }else{
            return super.onTouchEvent(event);
        }
        return true;
    }

    /**
     * super.onDraw draws the image first; the mask goes into an offscreen layer so the CLEAR paint
     * erases only the dim fill and leaves the image below intact when the layer is restored.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIsDrawShader) {
            int sc = canvas.saveLayer(0, 0, this.getWidth(), this.getHeight(), null, Canvas.ALL_SAVE_FLAG);
            canvas.drawColor(0x7f000000);
            canvas.drawRect(mClearRectF, mClearPaint);
            canvas.drawRect(mBoundRectF, mBoundRectPaint);
            // Grid shows while a finger is down or while its fade runs after lifting.
            if (mIsTouchImg | mIsGridLinesAnimationRunning) {
                // Lines at one and two thirds of the bound rect's height and width.
                float cellHorizontalOneSideEdge = mBoundRectF.top + mBoundRectF.height() / 3;
                float cellHorizontalTwoSideEdge = cellHorizontalOneSideEdge + mBoundRectF.height() / 3;
                float cellVerticalOneSideEdge = mBoundRectF.left + mBoundRectF.width() / 3;
                float cellVerticalTwoSideEdge = cellVerticalOneSideEdge + mBoundRectF.width() / 3;
                // 水平線
                canvas.drawLine(mBoundRectF.left, cellHorizontalOneSideEdge, mBoundRectF.right, cellHorizontalOneSideEdge, mGridLinesPaint);
                canvas.drawLine(mBoundRectF.left, cellHorizontalTwoSideEdge, mBoundRectF.right, cellHorizontalTwoSideEdge, mGridLinesPaint);
                // 垂直線
                canvas.drawLine(cellVerticalOneSideEdge, mBoundRectF.top, cellVerticalOneSideEdge, mBoundRectF.bottom, mGridLinesPaint);
                canvas.drawLine(cellVerticalTwoSideEdge, mBoundRectF.top, cellVerticalTwoSideEdge, mBoundRectF.bottom, mGridLinesPaint);
                // Orthogonal cross, solid when the angle is a multiple of 90.
                if (mIsDoubleFingerTouch){
                    // The on-screen angle is rounded to whole degrees; a multiple of 90 draws the
                    // cross solid in the first color, any other angle dashed in the second.
                    boolean isOrthogonal = Math.round(mSightRectRotateAngle + mAbsoluteImgRotateAngle * (mAbsoluteImgScaleX < 0 ? -1 : 1)) % 90 == 0;
                    if (isOrthogonal) {
                        mOrthogonalPaint.setColor(0xCC9830B8);
                        mOrthogonalPaint.setPathEffect(null);
                        canvas.drawPath(mOrthogonalPathH, mOrthogonalPaint);
                        canvas.drawPath(mOrthogonalPathV, mOrthogonalPaint);
                    }
                    else {
                        mOrthogonalPaint.setColor(0xCCB639DF);
                        mOrthogonalPaint.setPathEffect(mPathEffect);
                        canvas.drawPath(mOrthogonalPathH, mOrthogonalPaint);
                        canvas.drawPath(mOrthogonalPathV, mOrthogonalPaint);
                    }
                }else{
                    // Without two fingers the cross paths are emptied, so a stale cross doesn't
                    // reappear later.
                    mOrthogonalPathH.rewind();
                    mOrthogonalPathV.rewind();
                }
            }
            canvas.restoreToCount(sc);
        }
    }

    /**
     * Turns touch handling on or off; init's UI step also sets it to true.
     */
    public void setViewEnabled(boolean isEnabled){
        mIsViewEnabled = isEnabled;
    }

    /**
     * Applies a saved relative state to the committed matrix: the center offset times the
     * clear-window size gives the pan, the scale and angle pivot on the image's new center, and
     * recordChange commits the result when anything differs.
     */
    private void setImageState(AdvRoiViewInfo shViewInfo) {
        float relativeCenterPositionX = shViewInfo.getRelativeImgCenterPosX();
        float relativeCenterPositionY = shViewInfo.getRelativeImgCenterPosY();
        float relativeScaleRateX = shViewInfo.getRelativeImgScaleX();
        float relativeScaleRateY = shViewInfo.getRelativeImgScaleY();
        float rotateAngle = shViewInfo.getRelativeImgRotateAngle();
        mMatrixCurrent.set(mMatrixLast);
        // The thumbnail's bounds in view coordinates give its current center, the pivot after the
        // pan.
        RectF mThumbnailRectF = new RectF(0, 0, mThumbnail.getWidth(), mThumbnail.getHeight());
        mMatrixCurrent.mapRect(mThumbnailRectF);
        float totaloffsetX = relativeCenterPositionX * mClearRectF.width();
        float totaloffsetY = relativeCenterPositionY * mClearRectF.height();
        mMatrixCurrent.postTranslate(totaloffsetX, totaloffsetY);
        mSightRectOffsetX =
                (float)(
                        -totaloffsetY * Math.sin(mAbsoluteImgRotateAngle / 180f * Math.PI) +
                                Math.cos(mAbsoluteImgRotateAngle / 180f * Math.PI) * (mAbsoluteImgScaleX < 0 ? -1 : 1) * -totaloffsetX
                ) * mSightRect2ViewScale;
        mSightRectOffsetY =
                (float)(
                        -totaloffsetY * Math.cos(mAbsoluteImgRotateAngle / 180f * Math.PI) -
                                Math.sin(mAbsoluteImgRotateAngle / 180f * Math.PI) * (mAbsoluteImgScaleX < 0 ? -1 : 1) * -totaloffsetX
                ) * mSightRect2ViewScale;
        mPostCenterX = mThumbnailRectF.centerX() + totaloffsetX;
        mPostCenterY = mThumbnailRectF.centerY() + totaloffsetY;
        // Uses one uniform scale, the smaller of the two magnitudes, and keeps the X sign as the
        // flip: X -1.2 with Y 1.2 gives a scale of 1.2 and a post X of -1.2.
        float scale = Math.min(Math.abs(relativeScaleRateX), relativeScaleRateY);
        mPostScaleX = scale * (relativeScaleRateX < 0 ? -1 : 1);
        mPostScaleY = scale;
        correctScale(mPostScaleX, mPostScaleY);
        // The angle is mirrored when the saved state is flipped, matching how recordChange stores
        // it.
        rotateAngle = rotateAngle * (relativeScaleRateX < 0 ? -1 : 1);
        mMatrixCurrent.postRotate(rotateAngle, mPostCenterX, mPostCenterY);
        mSightRectRotateAngle = rotateAngle;
        mIsStateChanged = false;
        // Only a real difference counts as a change, so an all-default state leaves the matrices
        // alone.
        mIsMatrixChange = totaloffsetX != 0 || totaloffsetY != 0 || mPostScaleX != 1 || mPostScaleY != 1 || rotateAngle != 0;
        recordChange();
    }

    /**
     * Shrinks or grows the image so all of it fits inside the clear window, centered in the view.
     * The change is committed at once and then animated over 300 ms from the old matrix. Returns
     * false, doing nothing, during an animation or touch.
     */
    public boolean imgFit() {
        if (mIsAnimationRunning || mIsTouchImg) return false;
        mIsMatrixChange = true;
        mMatrixCurrent.set(mMatrixLast);
        RectF mThumbnailRectF = new RectF(0, 0, mThumbnail.getWidth(), mThumbnail.getHeight());
        if (mIsSpecialImg) {
            // For special images the size is measured unrotated: rotate back, map, rotate forward;
            // the short side is then recomputed from the real aspect ratio and the box is rotated
            // again.
            float angle = mAbsoluteImgRotateAngle * (mAbsoluteImgScaleX < 0 ? -1 : 1);
            //Set init roate.
            mMatrixCurrent.postRotate(-angle);
            mMatrixCurrent.mapRect(mThumbnailRectF);
            mMatrixCurrent.postRotate(angle);
            //Set thumbnail real rect.
            float w = mThumbnailRectF.width();
            float h = mThumbnailRectF.height();
            if (mSrcImgWidth > mSrcImgHeight)  h = ((mThumbnailRealHeight * w ) / mThumbnailRealWidth);
            else w = ((mThumbnailRealWidth * h ) / mThumbnailRealHeight);
            mThumbnailRectF = new RectF(0, 0, w, h);
            //Set thumbnail real real rect.
            Matrix tmpMatrix = new Matrix();
            tmpMatrix.postRotate(angle);
            tmpMatrix.mapRect(mThumbnailRectF);
        } else {
            mMatrixCurrent.mapRect(mThumbnailRectF);
        }
        // Contain scale: a 1200x900 image in an 800x800 window gives min(0.667, 0.889) = 0.667,
        // showing 800x600.
        final float scale = Math.min(mClearRectF.width() / mThumbnailRectF.width(), mClearRectF.height() / mThumbnailRectF.height());
        mPostScaleX = scale;
        mPostScaleY = scale;
        mPostCenterX = this.getWidth() / 2f;
        mPostCenterY = this.getHeight() / 2f;
        // Current image center in view coordinates; dx and dy move it to the view center, and it
        // is the pivot for the animation's scale.
        final float[] centers = {mThumbnail.getWidth() / 2f, mThumbnail.getHeight() / 2f};
        mMatrixCurrent.mapPoints(centers);
        final float dx = mPostCenterX - centers[0];
        final float dy = mPostCenterY - centers[1];
        mMatrixCurrent.postTranslate(dx, dy);
        correctScale(scale, scale);
        mSightRectOffsetX =
                (float)(
                        -dy * Math.sin(mAbsoluteImgRotateAngle / 180f * Math.PI) +
                        Math.cos(mAbsoluteImgRotateAngle / 180f * Math.PI) * (mAbsoluteImgScaleX < 0 ? -1 : 1) * -dx
                ) * mSightRect2ViewScale;
        mSightRectOffsetY =
                (float)(
                        -dy * Math.cos(mAbsoluteImgRotateAngle / 180f * Math.PI) -
                        Math.sin(mAbsoluteImgRotateAngle / 180f * Math.PI) * (mAbsoluteImgScaleX < 0 ? -1 : 1) * -dx
                ) * mSightRect2ViewScale;
        // Captured before recordChange overwrites these fields, so each animation frame starts
        // from the state before the fit.
        final Matrix tempMatrix = new Matrix(mMatrixLast);
        final float absoluteImgScaleX = mAbsoluteImgScaleX;
        final float absoluteImgScaleY = mAbsoluteImgScaleY;
        final float absoluteImgRotateAngle = mAbsoluteImgRotateAngle;
        // The target state is committed before the animation runs, so queries made during it
        // already see the result.
        recordChange();
        PropertyValuesHolder valuesHolderScale = PropertyValuesHolder.ofFloat("scale", 1, scale);
        PropertyValuesHolder valuesHolderOffsetX = PropertyValuesHolder.ofFloat("dx", 0, dx);
        PropertyValuesHolder valuesHolderOffsetY = PropertyValuesHolder.ofFloat("dy", 0, dy);
        mAnimator = ValueAnimator.ofPropertyValuesHolder(valuesHolderScale, valuesHolderOffsetX, valuesHolderOffsetY);
        mAnimator.setDuration(300);
        mAnimator.setInterpolator(new LinearOutSlowInInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (Float) animation.getAnimatedValue("scale");
                float dx = (Float) animation.getAnimatedValue("dx");
                float dy = (Float) animation.getAnimatedValue("dy");
                mMatrixCurrent.set(tempMatrix);
                mMatrixCurrent.postTranslate(dx, dy);
                // Frames use the captured absolute values, since the fields already hold the
                // committed ones, and the pivot follows the animated translation.
                correctScale(scale, centers[0] + dx, centers[1] + dy, absoluteImgScaleX, absoluteImgScaleY, absoluteImgRotateAngle);
                setImageMatrix(mMatrixCurrent);
            }
        });
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mIsAnimationRunning = true;
                setThumbnail(mThumbnail);
                showHighResolution();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mIsAnimationRunning = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mAnimator.start();
        return true;
    }

    /**
     * Scales so the image covers the clear window even when rotated, centered in the view,
     * committing at once; with isRunAnimation it then animates from the old matrix over 300 ms.
     * Returns false during an animation or touch. init and imgReset call it without animation
     * after a base rotation.
     */
    public boolean  imgFill(boolean isRunAnimation) {
        if (mIsAnimationRunning || mIsTouchImg) return false;
        mIsMatrixChange = true;
        mMatrixCurrent.set(mMatrixLast);
        RectF mThumbnailRectF = new RectF(0, 0, mThumbnail.getWidth(), mThumbnail.getHeight());
        // Measures the image unrotated, as imgFit does for special images, and rebuilds the short
        // side from the real aspect ratio.
        float angle = mAbsoluteImgRotateAngle * (mAbsoluteImgScaleX < 0 ? -1 : 1);
        //Set init roate.
        mMatrixCurrent.postRotate(-angle);
        mMatrixCurrent.mapRect(mThumbnailRectF);
        mMatrixCurrent.postRotate(angle);
        //Set thumbnail real rect.
        float w = mThumbnailRectF.width();
        float h = mThumbnailRectF.height();
        if (mSrcImgWidth > mSrcImgHeight)  h = ((mThumbnailRealHeight * w ) / mThumbnailRealWidth);
        else w = ((mThumbnailRealWidth * h ) / mThumbnailRealHeight);
        // The clear window rotated by the opposite angle gives the box the unrotated image must
        // cover; at 45 degrees an 800x800 window needs about 1131x1131.
        RectF clearRectF = new RectF(0, 0, mClearRectF.width(), mClearRectF.height());
        //Set thumbnail real real rect.
        Matrix tmpMatrix = new Matrix();
        tmpMatrix.postRotate(-angle);
        tmpMatrix.mapRect(clearRectF);
        float clearW = clearRectF.width();
        float clearH = clearRectF.height();
        // Cover scale: an unrotated 1000x750 against an 800x800 box gives max(0.8, 1.067) = 1.067.
        final float scale =  Math.max(clearW / w, clearH / h);
        mPostScaleX = scale;
        mPostScaleY = scale;
        mPostCenterX = this.getWidth() / 2f;
        mPostCenterY = this.getHeight() / 2f;
        final float[] centers = {mThumbnail.getWidth() / 2f, mThumbnail.getHeight() / 2f};
        mMatrixCurrent.mapPoints(centers);
        final float dx = mPostCenterX - centers[0];
        final float dy = mPostCenterY - centers[1];
        mMatrixCurrent.postTranslate(dx, dy);
        correctScale(scale, scale);
        mSightRectOffsetX =
                (float)(
                        -dy * Math.sin(mAbsoluteImgRotateAngle / 180f * Math.PI) +
                                Math.cos(mAbsoluteImgRotateAngle / 180f * Math.PI) * (mAbsoluteImgScaleX < 0 ? -1 : 1) * -dx
                ) * mSightRect2ViewScale;
        mSightRectOffsetY =
                (float)(
                        -dy * Math.cos(mAbsoluteImgRotateAngle / 180f * Math.PI) -
                                Math.sin(mAbsoluteImgRotateAngle / 180f * Math.PI) * (mAbsoluteImgScaleX < 0 ? -1 : 1) * -dx
                ) * mSightRect2ViewScale;
        // Taken before recordChange changes them, so the animation runs from the previous state.
        final Matrix tempMatrix = new Matrix(mMatrixLast);
        final float absoluteImgScaleX = mAbsoluteImgScaleX;
        final float absoluteImgScaleY = mAbsoluteImgScaleY;
        final float absoluteImgRotateAngle = mAbsoluteImgRotateAngle;
        recordChange();
        // Without animation the caller shows the already-committed mMatrixCurrent itself.
        if (isRunAnimation) {
            PropertyValuesHolder valuesHolderScale = PropertyValuesHolder.ofFloat("scale", 1, scale);
            PropertyValuesHolder valuesHolderOffsetX = PropertyValuesHolder.ofFloat("dx", 0, dx);
            PropertyValuesHolder valuesHolderOffsetY = PropertyValuesHolder.ofFloat("dy", 0, dy);
            mAnimator = ValueAnimator.ofPropertyValuesHolder(valuesHolderScale, valuesHolderOffsetX, valuesHolderOffsetY);
            mAnimator.setDuration(300);
            mAnimator.setInterpolator(new LinearOutSlowInInterpolator());
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float scale = (Float) animation.getAnimatedValue("scale");
                    float dx = (Float) animation.getAnimatedValue("dx");
                    float dy = (Float) animation.getAnimatedValue("dy");
                    mMatrixCurrent.set(tempMatrix);
                    mMatrixCurrent.postTranslate(dx, dy);
                    correctScale(scale, centers[0] + dx, centers[1] + dy, absoluteImgScaleX, absoluteImgScaleY, absoluteImgRotateAngle);
                    setImageMatrix(mMatrixCurrent);
                }
            });
            mAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mIsAnimationRunning = true;
                    setThumbnail(mThumbnail);
                    showHighResolution();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mIsAnimationRunning = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            mAnimator.start();
        }
        return true;
    }

    /**
     * Turns the image by rotateAngle degrees about its center and commits at once; with
     * isRunAnimation the turn is animated over 250 ms. Does nothing for 0 or during an animation
     * or touch.
     */
    public void imgRotate(float rotateAngle, boolean isRunAnimation) {
        if (mIsAnimationRunning || mIsTouchImg || rotateAngle == 0) return;
        mIsMatrixChange = true;
        mMatrixCurrent.set(mMatrixLast);
        // Center of the thumbnail mapped through the committed matrix, used as the pivot.
        float[] centers = {mThumbnail.getWidth() / 2f, mThumbnail.getHeight() / 2f};
        mMatrixCurrent.mapPoints(centers);
        mMatrixCurrent.postRotate(rotateAngle, centers[0], centers[1]);
        mPostCenterX = centers[0];
        mPostCenterY = centers[1];
        mSightRectRotateAngle = rotateAngle;
        // Snapshot before recordChange, so each frame rotates from the previous state.
        final Matrix tempMatrix = new Matrix(mMatrixLast);
        recordChange();
        if (isRunAnimation){
            PropertyValuesHolder valuesHolderAngle = PropertyValuesHolder.ofFloat("angle", 0, rotateAngle);
            mAnimator = ValueAnimator.ofPropertyValuesHolder(valuesHolderAngle);
            mAnimator.setDuration(250);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float angle = (Float) animation.getAnimatedValue("angle");
                    mMatrixCurrent.set(tempMatrix);
                    mMatrixCurrent.postRotate(angle, centers[0], centers[1]);
                    setImageMatrix(mMatrixCurrent);
                }
            });
            mAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mIsAnimationRunning = true;
                    setThumbnail(mThumbnail);
                    showHighResolution();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mIsAnimationRunning = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            mAnimator.start();
        }
    }

    /**
     * Mirrors the image horizontally about its own center and commits; recordChange then flips the
     * sign of the absolute X scale. Always animated over 300 ms, and skipped during an animation
     * or touch.
     */
    public void imgFlip() {
        if (mIsAnimationRunning || mIsTouchImg) return;
        mIsMatrixChange = true;
        mMatrixCurrent.set(mMatrixLast);
        float scaleX = -1;
        final float scaleY = 1;
        final float[] centers = {mThumbnail.getWidth() / 2f, mThumbnail.getHeight() / 2f};
        mMatrixCurrent.mapPoints(centers);
        mMatrixCurrent.postScale(scaleX, scaleY, centers[0], centers[1]);
        mPostCenterX = centers[0];
        mPostCenterY = centers[1];
        mPostScaleX = scaleX;
        mPostScaleY = scaleY;
        final Matrix tempMatrix = new Matrix(mMatrixLast);
        recordChange();
        // scaleX runs from 1 to -1 and passes 0 halfway, so the image narrows to a line and widens
        // mirrored.
        PropertyValuesHolder valuesHolderScaleX = PropertyValuesHolder.ofFloat("scaleX", 1, scaleX);
        mAnimator = ValueAnimator.ofPropertyValuesHolder(valuesHolderScaleX);
        mAnimator.setDuration(300);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scaleX = (Float) animation.getAnimatedValue("scaleX");
                mMatrixCurrent.set(tempMatrix);
                mMatrixCurrent.postScale(scaleX, scaleY, centers[0], centers[1]);
                setImageMatrix(mMatrixCurrent);
            }
        });
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mIsAnimationRunning = true;
                setThumbnail(mThumbnail);
                showHighResolution();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mIsAnimationRunning = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mAnimator.start();
    }

    /**
     * Goes back to the post-init base: original matrix, unit scales, zero angle, reset sight
     * matrix, then the stored base rotation and fill again. Skipped only during a touch; the saved
     * relative state is not reapplied.
     */
    public void imgReset(){
        if (mIsTouchImg) return;
        // A running animation is ended so its flag clears through onAnimationEnd and the rotate
        // and fill below aren't blocked.
        if (mAnimator != null) mAnimator.cancel();
        mMatrixLast.set(mMatrixOriginal);
        mAbsoluteImgScaleX = 1;
        mAbsoluteImgScaleY = 1;
        mAbsoluteImgRotateAngle = 0;
        mMatrixSightRectF.reset();
        // Matches the reset sight matrix, so offsets scale correctly again.
        mSightRect2ViewScale = mOriginalSightRect2ViewScale;
        // Same base rotation and fill sequence that init uses.
        if (mViewInfo.getImgRotationInfo() != 0){
            imgRotate(mViewInfo.getImgRotationInfo(), false);
            imgFill(false);
        }else{
            mMatrixCurrent.set(mMatrixLast);
        }
        mIsStateChanged = false;
        setThumbnail(mThumbnail);
        setImageMatrix(mMatrixCurrent);
        showHighResolution();
    }

    /**
     * True when no decode worker exists.
     */
    public boolean isDecodeDone(){
        return mCurrentDecodeThread != null ? mCurrentDecodeThread.isDecodeDone : true;
    }

    /**
     * Falls back to the thumbnail while no higher-resolution bitmap is ready.
     */
    public Bitmap getHQBitmap(){
        return mCurrentDecodeThread != null ? (mCurrentDecodeThread.bitmap == null ? mThumbnail : mCurrentDecodeThread.bitmap ): mThumbnail;
    }

    /**
     * Pairs with getHQBitmap: the worker's matrix when it has one, otherwise the committed matrix
     * for the thumbnail.
     */
    public Matrix getHQMatrix(){
        return mCurrentDecodeThread != null ? (mCurrentDecodeThread.matrix == null ? mMatrixLast : mCurrentDecodeThread.matrix) : mMatrixLast;
    }

    /**
     * The nine values of the sight matrix, in Matrix.getValues order, that getCropImage loads with
     * setValues.
     */
    public float[] getRegionMatrixValues(){
        float[] values = new float[9];
        mMatrixSightRectF.getValues(values);
        return values;
    }

    /**
     * Passed to getCropImage to turn relative scales back into absolute ones.
     */
    public float getInitDoneScaleX(){
        return mInitDoneScaleX;
    }

    public float getInitDoneScaleY(){
        return mInitDoneScaleY;
    }

    /**
     * Writes the current state into the shared info object and returns it, or null before init.
     * Center offsets are fractions of the clear window: an image center 80 px right of the window
     * center in an 800 px window gives 0.1.
     */
    public AdvRoiViewInfo getViewInfo() {
        if(mThumbnail == null || mViewInfo == null || mClearRectF == null) return null;
        float[] centers = {mThumbnail.getWidth() / 2f, mThumbnail.getHeight() / 2f};
        mMatrixCurrent.mapPoints(centers);
        float relativeCenterPositionX = (centers[0] - mClearRectF.centerX()) / mClearRectF.width();
        float relativeCenterPositionY = (centers[1] - mClearRectF.centerY()) / mClearRectF.height();
        // Offsets below 0.00001 become 0, so float drift doesn't count as a pan.
        if (Math.abs(relativeCenterPositionX) < 0.00001) relativeCenterPositionX = 0;
        if (Math.abs(relativeCenterPositionY) < 0.00001) relativeCenterPositionY = 0;
        mViewInfo.setRelativeImgCenterPosX(relativeCenterPositionX);
        mViewInfo.setRelativeImgCenterPosY(relativeCenterPositionY);
        mViewInfo.setRelativeImgScaleX(mAbsoluteImgScaleX / mInitDoneScaleX);
        mViewInfo.setRelativeImgScaleY(mAbsoluteImgScaleY / mInitDoneScaleY);
        // The base rotation is left out, since init and imgReset apply it on their own.
        mViewInfo.setRelativeImgRotateAngle(mAbsoluteImgRotateAngle - mViewInfo.getImgRotationInfo());
        return mViewInfo;
    }

    public boolean getIsChangeState() {
        return mIsStateChanged;
    }

    private void showHighResolution() {
    }

    /**
     * Decodes srcRegion of the source at a computed sample size. With no thumbnail sample size it
     * sizes for dstWidth by dstHeight and records the result; otherwise it sizes for the visible
     * area and returns a bitmap only when that sample is smaller than the thumbnail's. On
     * OutOfMemoryError it requests a gc and tries again, up to 11 attempts; special images give
     * null.
     */
    private Bitmap getHighResolutionImage(Rect srcRegion, int dstWidth, int dstHeight, BitmapFactory.Options options, int reSizeLevel) {
        if (!mIsSpecialImg) {
            Bitmap bitmap = null;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // A copy clamped to the source bounds, so only existing pixels are requested.
            Rect rect = new Rect(srcRegion);
            rect.top = rect.top < 0 ? 0 : rect.top;
            rect.bottom = rect.bottom > mSrcImgHeight ? mSrcImgHeight : rect.bottom;
            rect.left = rect.left < 0 ? 0 : rect.left;
            rect.right = rect.right > mSrcImgWidth ? mSrcImgWidth : rect.right;
            int reTry = 0;
            boolean isGetThumbnail = false;
            while (true) {
                try {
                    if (reTry <= 10) {
                        //Compute sampleSize.
                        if (mThumbnailSampleSize == -1) {
                            // Thumbnail mode: sized from the whole requested region.
                            options.inSampleSize = autoReSize(mContext, srcRegion.width(), srcRegion.height(), dstWidth, dstHeight, 1, reSizeLevel, mImageType.contains("jpeg"));
                            isGetThumbnail = true;
                            mThumbnailSampleSize = options.inSampleSize;
                        } else {
                            // Sized from the visible source area, the original sight rect divided
                            // by the absolute scale; a sample no smaller than the thumbnail's
                            // gives nothing better, so the loop exits and null is returned.
                            options.inSampleSize = autoReSize(mContext, Math.round(mOriginalSightRectF.width() / mAbsoluteImgScaleY), Math.round(mOriginalSightRectF.height() / mAbsoluteImgScaleY), dstWidth, dstHeight, 1, reSizeLevel, mImageType.contains("jpeg"));
                        }
                        //Start decode bitmap.
                        if (options.inSampleSize < mThumbnailSampleSize || isGetThumbnail) {
                            // A region smaller than one sampled pixel grows by half the sample on
                            // each side: 3 px wide with sample 8 becomes 11 px.
                            if (rect.width() / options.inSampleSize <= 0) {
                                rect.left -= options.inSampleSize / 2;
                                rect.right += options.inSampleSize / 2;
                            }
                            if (rect.height() / options.inSampleSize <= 0) {
                                rect.top -= options.inSampleSize / 2;
                                rect.bottom += options.inSampleSize / 2;
                            }
                            // Region decoding only for MIME types containing jpeg, png or webp;
                            // the decoder opens once and is kept.
                            if (mImageType.contains("jpeg") || mImageType.contains("png") || mImageType.contains("webp")) {
                                if (mBitmapRegionDecoder == null) {
                                    BufferedInputStream bufferedInputStream = new BufferedInputStream(mContext.getContentResolver().openInputStream(mUri));
                                    try {
                                        // With isShareable false the decoder keeps its own copy of
                                        // the data, so the stream can be closed right away.
                                        mBitmapRegionDecoder = BitmapRegionDecoder.newInstance(bufferedInputStream, false);
                                    } finally {
                                        bufferedInputStream.close();
                                    }
                                }
                                bitmap = mBitmapRegionDecoder.decodeRegion(rect, options);
                            } else {
                                Log.w("AdvRoiImageView", "Can't support the type(" + mImageType + "), using default-decode method.");
                                //return default-decode method.
                                if (isGetThumbnail) {
                                    // Other types can only be decoded whole, so this happens only
                                    // in thumbnail mode; otherwise null is returned.
                                    BufferedInputStream bufferedInputStream = new BufferedInputStream(mContext.getContentResolver().openInputStream(mUri));
                                    try {
                                        bitmap = BitmapFactory.decodeStream(bufferedInputStream, null, options);
                                    } finally {
                                        bufferedInputStream.close();
                                    }
                                    return bitmap;
                                }
                            }
                            return bitmap;
                        }
                    }
                    // Reached after too many retries or when no better decode is needed.
                    break;
                } catch (OutOfMemoryError e) {
                    // Clears the recorded size so the retry is again treated as the thumbnail
                    // decode.
                    if (isGetThumbnail) mThumbnailSampleSize = -1;
                    System.gc();
                    reTry++;
                    Log.w("AdvRoiImageView", "OutOfMemoryError(" + reTry + "): " + e);
                } catch (NullPointerException | IllegalArgumentException | IOException e) {
                    // Bad input or a failed open gives null without retrying.
                    return null;
                }
            }
            return null;
        } else {
            Log.i("AdvRoiImageView", "special image");
            return null;
        }
    }

    /**
     * Sample size that brings the bitmap near standardWidth by standardHeight, short side to short
     * side and long to long, using the screen when either target is not positive. Other types take
     * the truncated larger ratio, at least 1; JPEG takes a power of two whose exponent is rounded
     * as reSizeLevel says.
     */
    private static int autoReSize(Context context, int bitmapWidth, int bitmapHeight, int standardWidth, int standardHeight, float heapProportion, int reSizeLevel, boolean isJpeg) {
        if (standardWidth <= 0 || standardHeight <= 0) {
            standardWidth = context.getResources().getDisplayMetrics().widthPixels;
            standardHeight = context.getResources().getDisplayMetrics().heightPixels;
        }
        // Matching short to short and long to long makes the result independent of orientation.
        int bitmapShortSide = bitmapWidth < bitmapHeight ?  bitmapWidth : bitmapHeight;
        int bitmapLongSide = bitmapWidth > bitmapHeight ? bitmapWidth : bitmapHeight;
        int standardShortSide = standardWidth < standardHeight ? standardWidth : standardHeight;
        int standardLongSide = standardWidth > standardHeight ? standardWidth : standardHeight;
        int sampleSize;
        if (!isJpeg) {
            // 4000x3000 against 1080x1920 gives max(3000/1080, 4000/1920) = 2.78, truncated to 2.
            sampleSize = (int)Math.max((float) bitmapShortSide / standardShortSide, (float) bitmapLongSide / standardLongSide);
            if (sampleSize == 0) sampleSize = 1;
        } else {
            // Base-2 log of the same ratio: 2.78 gives about 1.47.
            double log2 = Math.log10(Math.max((float)bitmapShortSide / standardShortSide, (float)bitmapLongSide / standardLongSide)) / Math.log10(2);
            //(ceil) using high sample size.
            //(floor) using low sample size.
            switch (reSizeLevel) {
                case 1:
                    log2 = Math.ceil(log2);
                    break;
                case 2:
                    log2 = Math.round(log2);
                    break;
                default:
                    log2 = Math.floor(log2);
                    break;
            }
            // Exponents below 0 become 0, so the result is at least 1; for 1.47, level 1 (ceil)
            // gives 4, levels 2 and 3 give 2.
            sampleSize = 1 << (int)Math.ceil(Math.max(log2, 0));
        }
        return sampleSize;
    }

    /**
     * Rebuilds the user's crop at an output size whose longer side is bitmapMaxEdge and whose
     * shape follows the edge ratios. It decodes from uri, or uses srcBitmap, fills a background
     * color or a blurred copy of the whole image, then draws the image through a matrix rebuilt
     * from the exported view state. Returns null when interrupted or on any error; the region
     * decoder it opens is recycled in every case.
     */
    public static Bitmap getCropImage(Context context, Uri uri, Bitmap srcBitmap, int bitmapMaxEdge, float edgeRatioW, float edgeRatioH, int backgroundColor, boolean enableBlur, int blurProgressValue,
                                      float[] regionMatrixValues, int imgRotationInfo,
                                      float relativeImgCenterPosX, float relativeImgCenterPosY, float relativeImgScaleX, float relativeImgScaleY, float relativeRotateAngle, float initDoneScaleX, float initDoneScaleY,
                                      TaskInterrupter taskInterrupter) {
        Bitmap result = null;
        BitmapRegionDecoder bitmapRegionDecoder = null;
//Start crop.
        long startTime = System.currentTimeMillis();
        try {
            // The interrupter is checked before each costly step so a cancelled crop stops early.
            if (taskInterrupter.isInterrupt()) return null;
            Context appContext = context.getApplicationContext();
            // Relative values times the init-time scales give the absolute scale; the base
            // rotation is added back to the angle.
            float absoluteScaleRateX = relativeImgScaleX * initDoneScaleX;
            float absoluteScaleRateY = relativeImgScaleY * initDoneScaleY;
            float rotateAngle = relativeRotateAngle + imgRotationInfo;
            //Init result params.
            int resultBitmapWidth;
            int resultBitmapHeight;
            // The larger ratio edge gets bitmapMaxEdge: 2000 with 4:3 gives 2000x1500, with 3:4
            // 1500x2000.
            if (edgeRatioW > edgeRatioH) {
                resultBitmapWidth = bitmapMaxEdge;
                resultBitmapHeight = (int)(resultBitmapWidth * edgeRatioH / edgeRatioW);
            } else {
                resultBitmapHeight = bitmapMaxEdge;
                resultBitmapWidth = (int)(resultBitmapHeight * edgeRatioW / edgeRatioH);
            }
            // An odd width takes one pixel off both sides: 1001x563 becomes 1000x562.
            if (resultBitmapWidth % 2 != 0) {
                resultBitmapWidth -= 1;
                resultBitmapHeight -= 1;
            }
            //Init canvas
            Rect boundRect = new Rect(0, 0, resultBitmapWidth, resultBitmapHeight);
            result = Bitmap.createBitmap(boundRect.width(), boundRect.height(), Bitmap.Config.ARGB_8888);
            Canvas resultCanvas = new Canvas(result);
            // Turns on anti-aliasing and bitmap filtering for every draw on this canvas.
            resultCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            //Obtain the info of src image.
            if (taskInterrupter.isInterrupt()) return null;
            // Bounds-only decode for the size and MIME type.
            BufferedInputStream bufferedInputStream = new BufferedInputStream(appContext.getContentResolver().openInputStream(uri));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bufferedInputStream, null, options);
            bufferedInputStream.close();
            String imageType = options.outMimeType;
            options.inJustDecodeBounds = false;
            int srcImgWidth = options.outWidth;
            int srcImgHeight = options.outHeight;
            //Obtain the original sight rect.
            float sightRect2SrcRectScale = Math.min((float)srcImgWidth / boundRect.width(), (float)srcImgHeight / boundRect.height());
            float sightRectFH = sightRect2SrcRectScale * boundRect.height();
            float sightRectFW = sightRect2SrcRectScale * boundRect.width();
            RectF originalSightRectF = new RectF((srcImgWidth - sightRectFW) / 2,
                    (srcImgHeight - sightRectFH) / 2,
                    (srcImgWidth + sightRectFW) / 2,
                    (srcImgHeight + sightRectFH) / 2);
            //Obtain the current sight rect.
            RectF tempRectF = new RectF(originalSightRectF);
            Matrix matrixSightRectF = new Matrix();
            matrixSightRectF.setValues(regionMatrixValues);
            matrixSightRectF.mapRect(tempRectF);
            //Obtain the rect to decode.
            Rect srcRect = new Rect(0, 0, srcImgWidth, srcImgHeight);
            Rect srcRegionNoscale;
            Rect srcRegion;
            // Types without region decoding are decoded whole, and the pan is applied later
            // through the relative offsets.
            if (!imageType.contains("jpeg") && !imageType.contains("png") && !imageType.contains("webp")) {
                srcRegionNoscale = srcRect;
                srcRegion = new Rect(srcRegionNoscale);
            } else {
                //Init BitmapRegionDecoder.
                if (srcBitmap == null) {
                    // Without a given bitmap the chosen region is decoded, rounded outward to
                    // whole pixels; a given bitmap stands for the whole source.
                    bufferedInputStream = new BufferedInputStream(appContext.getContentResolver().openInputStream(uri));
                    try {
                        bitmapRegionDecoder = BitmapRegionDecoder.newInstance(bufferedInputStream, false);
                    } finally {
                        bufferedInputStream.close();
                    }
                    srcRegionNoscale = new Rect((int) Math.floor(tempRectF.left), (int) Math.floor(tempRectF.top),
                            (int) Math.ceil(tempRectF.right), (int) Math.ceil(tempRectF.bottom));
                } else {
                    srcRegionNoscale = srcRect;
                }
                // The clamped copy is what gets decoded; srcRegionNoscale keeps the unclamped
                // edges for the pivot.
                srcRegion = new Rect(srcRegionNoscale);
                srcRegion.top = srcRegion.top < 0 ? 0 : srcRegion.top;
                srcRegion.bottom = srcRegion.bottom > srcImgHeight ? srcImgHeight : srcRegion.bottom;
                srcRegion.left = srcRegion.left < 0 ? 0 : srcRegion.left;
                srcRegion.right = srcRegion.right > srcImgWidth ? srcImgWidth : srcRegion.right;
            }

            //Draw background color.
            if (taskInterrupter.isInterrupt()) return null;
            // -1 means no fill color, and blur takes precedence over any color.
            if (backgroundColor != -1 && !enableBlur) {
                result.eraseColor(backgroundColor);
            } else if (enableBlur) {
                Bitmap rsBlurSrcBitmap;
                if (srcBitmap == null) {
                    // The blur source is the whole image at absolute scale 1 and level 2 rounding.
                    rsBlurSrcBitmap = decodeHQImage(appContext, uri, imageType, bitmapRegionDecoder,
                            srcRect,
                            new RectF(srcRect),
                            boundRect.width(),
                            boundRect.height(), options,
                            2, 1);
                } else {
                    rsBlurSrcBitmap = srcBitmap;
                }
                if (taskInterrupter.isInterrupt()) return null;
                //Rotate image.
                if (imgRotationInfo != 0) {
                    // Only the base rotation is applied to the blurred background.
                    Matrix borderMatrix = new Matrix();
                    borderMatrix.postRotate(imgRotationInfo);
                    rsBlurSrcBitmap = Bitmap.createBitmap(rsBlurSrcBitmap, 0, 0, rsBlurSrcBitmap.getWidth(), rsBlurSrcBitmap.getHeight(), borderMatrix, true);
                }
                if (taskInterrupter.isInterrupt()) return null;
                //Create background.
                Bitmap rsBluredBitmap = Bitmap.createBitmap(boundRect.width(), boundRect.height(), Bitmap.Config.ARGB_8888);
                Canvas newNewCanvas = new Canvas(rsBluredBitmap);
                newNewCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                // Center-crops the blur source to the output shape: 1000x750 for a 1500x2000
                // output gives a rate of 0.375 and a 562x750 crop starting at x = 219.
                float rsBlurSrcBitmapEdgeScaleRate = Math.min((float)rsBlurSrcBitmap.getWidth() / boundRect.width(), (float)rsBlurSrcBitmap.getHeight() / boundRect.height());
                float cropBitmapRectW = rsBlurSrcBitmapEdgeScaleRate * boundRect.width();
                float cropBitmapRectH = rsBlurSrcBitmapEdgeScaleRate * boundRect.height();
                float x = (rsBlurSrcBitmap.getWidth() - cropBitmapRectW) / 2;
                float y = (rsBlurSrcBitmap.getHeight() - cropBitmapRectH) / 2;
                Rect cropRect = new Rect(0, 0, (int) cropBitmapRectW, (int) cropBitmapRectH);
                cropRect.offsetTo((int) x, (int) y);
                newNewCanvas.drawBitmap(rsBlurSrcBitmap, cropRect, boundRect, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                //Blur background.
                if (taskInterrupter.isInterrupt()) return null;
                Bitmap needDrawBitmap = rsBluredBitmap;
                // 40 percent of the slider value: 100 gives 40.
                int blurProgress = (int) (blurProgressValue * 0.4f);
                if(blurProgress != 0) {
                    float rsBlurBluePicScale;
                    float radius;
                    // 1 to 24 downsizes into a 400 px box with that radius; 25 to 37 into a 200 px
                    // box with radius minus 12; anything else into a 100 px box with radius minus
                    // 25, so 40 gives 100 px and radius 15.
                    if (blurProgress > 0 && blurProgress < 25) {
                        rsBlurBluePicScale = Math.min(400f / rsBluredBitmap.getWidth(), 400f / rsBluredBitmap.getHeight());
                        radius = blurProgress;
                    } else if (blurProgress >= 25 && blurProgress < 38) {
                        rsBlurBluePicScale = Math.min(200f / rsBluredBitmap.getWidth(), 200f / rsBluredBitmap.getHeight());
                        radius = blurProgress - 12;
                    } else {
                        rsBlurBluePicScale = Math.min(100f / rsBluredBitmap.getWidth(), 100f / rsBluredBitmap.getHeight());
                        radius = blurProgress - 25;
                    }
                    // A fresh RenderScript context for this blur; getRSBlurBitmap destroys it.
                    RenderScript rs = RenderScript.create(appContext);
                    rs.setMessageHandler(new RenderScript.RSMessageHandler());
                    rs.setErrorHandler(new RenderScript.RSErrorHandler());
                    needDrawBitmap = getRSBlurBitmap(rsBluredBitmap, rsBlurBluePicScale, radius, rs);
                }
                // The small blurred bitmap is stretched back over the whole output.
                resultCanvas.drawBitmap(needDrawBitmap, new Rect(0, 0, needDrawBitmap.getWidth(), needDrawBitmap.getHeight()), boundRect, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            }
            //Draw image to result canvas.
            if (taskInterrupter.isInterrupt()) return null;

            float sampleSize;
            Bitmap decodedBitmap;
            // Decoded at the sample size for the visible area; decodeHQImage leaves that size in
            // options.
            if (srcBitmap == null) {
                decodedBitmap = decodeHQImage(appContext, uri, imageType, bitmapRegionDecoder,
                        srcRegion,
                        originalSightRectF,
                        boundRect.width(),
                        boundRect.height(), options,
                        2, absoluteScaleRateY);
                sampleSize = options.inSampleSize;
            } else {
                decodedBitmap = srcBitmap;
                // With a given bitmap the sample size is the float ratio of source width to bitmap
                // width.
                sampleSize = (float) srcImgWidth / srcBitmap.getWidth();
            }
            //Compute the draw matrix.
            if (taskInterrupter.isInterrupt()) return null;
            // Cover scale from the visible area, in decoded pixels, to the output: 4000x3000
            // source pixels at absolute 1 and sample 2 are 2000x1500, so a 1000x750 output gives
            // 0.5.
            float scale = Math.max(boundRect.width() / (originalSightRectF.width() / absoluteScaleRateY / sampleSize),
                    boundRect.height() / (originalSightRectF.height() / absoluteScaleRateY / sampleSize));
            // Pivot at the center of the chosen region in decoded pixels; when the region began
            // left of or above 0 the clamp cut those pixels off, so the center shifts back by that
            // amount.
            float pivotX = srcRegionNoscale.left < 0 ? (srcRegionNoscale.width() / 2f + srcRegionNoscale.left) / sampleSize : srcRegionNoscale.width() / 2f / sampleSize;
            float pivotY = srcRegionNoscale.top < 0 ? (srcRegionNoscale.height() / 2f + srcRegionNoscale.top) / sampleSize : srcRegionNoscale.height() / 2f / sampleSize;
            // Adds half the sub-pixel rounding of the outward-rounded edges: left 10.3 and right
            // 90.6 add (0.3 - 0.4) / 2 = -0.05 before sampling.
            pivotX += (float) ((tempRectF.left - Math.floor(tempRectF.left) + tempRectF.right - Math.ceil(tempRectF.right)) / 2) / sampleSize;
            pivotY += (float) ((tempRectF.top - Math.floor(tempRectF.top) + tempRectF.bottom - Math.ceil(tempRectF.bottom)) / 2) / sampleSize;
            // Moves the pivot to the output center.
            float dx = boundRect.width() / 2f - pivotX;
            float dy = boundRect.height() / 2f - pivotY;
            Matrix matrixResult = new Matrix();
            // Rotate, then scale, mirrored on X when flipped, both about the pivot, then
            // translate.
            matrixResult.setRotate(rotateAngle, pivotX, pivotY);
            matrixResult.postScale(scale * (absoluteScaleRateX < 0 ? -1 : 1), scale, pivotX, pivotY);
            matrixResult.postTranslate(dx, dy);
            // A region decode already reflects the pan; a whole-image decode or a given bitmap
            // needs the pan added from the relative center offsets.
            if ((imageType.contains("jpeg") || imageType.contains("png") || imageType.contains("webp")) && (srcBitmap == null)) {
                //nothing to do...
            } else {
                matrixResult.postTranslate(relativeImgCenterPosX * boundRect.width(), relativeImgCenterPosY * boundRect.height());
            }
            if (taskInterrupter.isInterrupt()) return null;
            resultCanvas.drawBitmap(decodedBitmap, matrixResult, null);
            if (taskInterrupter.isInterrupt()) return null;
        } catch (OutOfMemoryError e) {
            // Out of memory and any other exception both give null; finally still recycles the
            // decoder.
            System.gc();
            Log.w("AdvRoiImageView", "OutOfMemoryError: " + e);
            return null;
        } catch (Exception error) {
            Log.e("AdvRoiImageView", "getCropImage: " + error);
            return null;
        } finally {
            if (bitmapRegionDecoder != null) bitmapRegionDecoder.recycle();
        }
        return result;
    }

    /**
     * Decodes srcRegion through the given region decoder, or the whole stream when it is null, at
     * a sample size for the visible area and reSizeLevel. On OutOfMemoryError it requests a gc and
     * retries, up to 11 attempts; a bad argument or missing file gives null.
     */
    private static Bitmap decodeHQImage(Context context, Uri uri, String imageType, BitmapRegionDecoder bitmapRegionDecoder,
                                        Rect srcRegion, RectF originalSightRectF,
                                        int dstWidth, int dstHeight, BitmapFactory.Options options,
                                        int reSizeLevel, float absoluteImgScale) {
        Bitmap bitmap = null;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        int reTry = 0;
        while (true) {
            try {
                if (reTry <= 10) {
                    //Compute sampleSize.
                    options.inSampleSize = autoReSize(context,
                            Math.round(originalSightRectF.width() / absoluteImgScale),
                            Math.round(originalSightRectF.height() / absoluteImgScale),
                            dstWidth, dstHeight, 1, reSizeLevel, imageType.contains("jpeg"));
                    //Start decode bitmap.
                    if (srcRegion.width() / options.inSampleSize <= 0) {
                        // A region smaller than one sampled pixel grows by half the sample on each
                        // side; this changes the caller's Rect.
                        srcRegion.left -= options.inSampleSize / 2;
                        srcRegion.right += options.inSampleSize / 2;
                    }
                    if (srcRegion.height() / options.inSampleSize <= 0) {
                        srcRegion.top -= options.inSampleSize / 2;
                        srcRegion.bottom += options.inSampleSize / 2;
                    }
                    // A null decoder means the image is decoded whole from the stream.
                    if (bitmapRegionDecoder != null) {
                        bitmap = bitmapRegionDecoder.decodeRegion(srcRegion, options);
                    } else {
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(context.getContentResolver().openInputStream(uri));
                        try {
                            bitmap = BitmapFactory.decodeStream(bufferedInputStream, null, options);
                        } finally {
                            try {
                                bufferedInputStream.close();
                            } catch (IOException e) {
                                Log.w("AdvRoiImageView", "close: " + e);
                            }
                        }
                    }
                }
                break;
            } catch (OutOfMemoryError e) {
                // Retries after a gc; after the eleventh failure the loop leaves with a null
                // bitmap.
                System.gc();
                reTry++;
                Log.w("AdvRoiImageView", "OutOfMemoryError(" + reTry + "): " + e);
            } catch (NullPointerException | IllegalArgumentException | FileNotFoundException e) {
                return null;
            }
        }
        return bitmap;
    }

    /**
     * Shrinks bitmap by scale, blurs it with ScriptIntrinsicBlur at radius, and returns the small
     * result; it destroys the given RenderScript context and returns null on
     * RSInvalidStateException.
     */
    private static Bitmap getRSBlurBitmap(Bitmap bitmap, float scale, float radius, RenderScript rs) {
        Bitmap input = null;
        Bitmap output = null;
        try {
            // 2000x1500 with scale 0.05 gives 100x75.
            int w = Math.round(bitmap.getWidth() * scale);
            int h = Math.round(bitmap.getHeight() * scale);
            int div = 2;
            // An odd width gets one pixel added to both sides, so 101x76 becomes 102x77.
            if (w % div != 0) {
                w += 1;
                h += 1;
            }
            input = Bitmap.createScaledBitmap(bitmap, w, h, true);
            output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // U8_4 matches the four 8-bit channels of ARGB_8888 bitmaps.
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation tmpIn = Allocation.createFromBitmap(rs, input);
            Allocation tmpOut = Allocation.createFromBitmap(rs, output);
            theIntrinsic.setRadius(radius);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(output);
            tmpOut.destroy();
            tmpIn.destroy();
            theIntrinsic.destroy();
            // The context created by the caller for this blur is released here.
            rs.destroy();
            input.recycle();
        } catch (RSInvalidStateException e) {
            // On failure both bitmaps are recycled and null is returned.
            if (input != null && !input.isRecycled()) input.recycle();
            if (output != null && !output.isRecycled()) output.recycle();
            output = null;
        }
        return output;
    }

    /**
     * Stops any pending higher-resolution result from being shown, then shows the thumbnail.
     */
    private void setThumbnail(Bitmap bitmap) {
        if (mCurrentDecodeThread != null) mCurrentDecodeThread.disableSetImage();
        setImageBitmap(bitmap);
    }

    private float getPointDistance(PointF pointF0, PointF pointF1) {
        float dx = pointF0.x - pointF1.x;
        float dy = pointF0.y - pointF1.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Distance between the first two tracked pointers; -1 with fewer than two or when they
     * coincide, so a later ratio never divides by zero and one finger gives a ratio of 1.
     */
    private float getTouchDistance(MotionEvent event) {
        if (touchOrderList.size() > 1) {
            float dx = event.getX(event.findPointerIndex(touchOrderList.get(0))) - event.getX(event.findPointerIndex(touchOrderList.get(1)));
            float dy = event.getY(event.findPointerIndex(touchOrderList.get(0))) - event.getY(event.findPointerIndex(touchOrderList.get(1)));
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            return distance == 0 ? -1 : distance;
        } else {
            return -1f;
        }
    }

    /**
     * Midpoint of the first two pointers, the first pointer alone, or -1 with none.
     */
    private float getTouchCenterPosX(MotionEvent event) {
        if (touchOrderList.size() > 1) {
            return ((event.getX(event.findPointerIndex(touchOrderList.get(0))) + event.getX(event.findPointerIndex(touchOrderList.get(1))))) / 2;
        } else if (touchOrderList.size() > 0){
            return (event.getX(event.findPointerIndex(touchOrderList.get(0))));
        } else {
            return -1;
        }
    }

    private float getTouchCenterPosY(MotionEvent event) {
        if (touchOrderList.size() > 1) {
            return ((event.getY(event.findPointerIndex(touchOrderList.get(0))) + event.getY(event.findPointerIndex(touchOrderList.get(1))))) / 2;
        } else if (touchOrderList.size() > 0){
            return (event.getY(event.findPointerIndex(touchOrderList.get(0))));
        } else {
            return -1;
        }
    }

    /**
     * Signed X difference, first pointer minus second; 0 with fewer than two.
     */
    private float getTouchDistenX(MotionEvent event) {
        return (touchOrderList.size() > 1) ? event.getX(event.findPointerIndex(touchOrderList.get(0))) - event.getX(event.findPointerIndex(touchOrderList.get(1))) : 0;
    }

    /**
     * Signed Y difference, first pointer minus second; 0 with fewer than two.
     */
    private float getTouchDistenY(MotionEvent event) {
        return (touchOrderList.size() > 1) ? event.getY(event.findPointerIndex(touchOrderList.get(0))) - event.getY(event.findPointerIndex(touchOrderList.get(1))) : 0;
    }

    /**
     * Angle of the vector from the second pointer to the first, in degrees in [0, 360); screen Y
     * points down, so it grows clockwise. dx 10 with dy -10 gives 45 from atan, then 315.
     */
    private float getTouchRotateAngle(MotionEvent event) {
        float rotateAngle = 0;
        float touchDiantenX = getTouchDistenX(event);
        float touchDiantenY = getTouchDistenY(event);
        // Both differences non-zero: the quadrant from their signs turns the 0 to 90 atan value
        // into the full range.
        if (touchDiantenX * touchDiantenY != 0) {
            rotateAngle = (float)(180 / Math.PI * Math.atan(Math.abs(touchDiantenY / touchDiantenX)));
            if (touchDiantenX > 0 && touchDiantenY > 0) {
            } else if (touchDiantenX > 0 && touchDiantenY < 0) {
                rotateAngle = 360 - rotateAngle;
            } else if (touchDiantenX < 0 && touchDiantenY > 0) {
                rotateAngle = 180 - rotateAngle;
            } else {
                rotateAngle += 180;
            }
        } else if (touchDiantenX == 0 && touchDiantenY > 0) {
            // Vertical and horizontal cases without atan; dx > 0 with dy 0 and coincident pointers
            // keep 0.
            rotateAngle = 90;
        } else if (touchDiantenX == 0 && touchDiantenY < 0) {
            rotateAngle = 270;
        } else if (touchDiantenX < 0 && touchDiantenY == 0) {
            rotateAngle = 180;
        }
        return rotateAngle;
    }

    //Math correct float cause by matrix.
    private void correctScale(float sX, float sY) {
        // Scales mMatrixCurrent about the post center. Normal images scale uniformly. For special
        // images the axes differ so the drawn aspect matches the source: on landscape the new Y
        // absolute scale over the new X one equals (realW x srcH) / (realH x srcW), and portrait
        // does the same for X. The scale happens unrotated and the scales used are stored as post
        // scales.
        if (mIsSpecialImg) {
            float srcScale = Math.abs(sY);
            float scaleX = srcScale;
            float scaleY = srcScale;
            if (mSrcImgWidth > mSrcImgHeight) {
                // When X absolute times scale times the window height is below 1, the Y scale is
                // instead chosen so the new Y absolute scale is 1 over the window height.
                if (Math.abs(mAbsoluteImgScaleX) * srcScale * mClearRectF.height() < 1) {
                    scaleY = (1 / mAbsoluteImgScaleY) / mClearRectF.height();
                } else {
                    scaleY = (Math.abs(mAbsoluteImgScaleX) * srcScale * mThumbnailRealWidth * mSrcImgHeight) / (mAbsoluteImgScaleY * mThumbnailRealHeight * mSrcImgWidth);
                }
            } else {
                if (mAbsoluteImgScaleY * srcScale * mClearRectF.width() < 1) {
                    scaleX = (1 / Math.abs(mAbsoluteImgScaleX)) / mClearRectF.width();
                } else {
                    scaleX = (mAbsoluteImgScaleY * srcScale * mThumbnailRealHeight * mSrcImgWidth) / (Math.abs(mAbsoluteImgScaleX) * mThumbnailRealWidth * mSrcImgHeight);
                }
            }
            // Rotate back by the absolute angle, scale, rotate forward, so the scale follows the
            // image's own axes.
            mMatrixCurrent.postRotate((mAbsoluteImgScaleX < 0 ? -1 : 1) * -mAbsoluteImgRotateAngle, mPostCenterX, mPostCenterY);
            mMatrixCurrent.postScale((sX < 0 ? -1 : 1) * scaleX, scaleY, mPostCenterX, mPostCenterY);
            mMatrixCurrent.postRotate((mAbsoluteImgScaleX < 0 ? -1 : 1) * mAbsoluteImgRotateAngle, mPostCenterX, mPostCenterY);
            mPostScaleX = (sX < 0 ? -1 : 1) * scaleX;
            mPostScaleY = scaleY;
        } else {
            mMatrixCurrent.postScale(sX, sY, mPostCenterX, mPostCenterY);
        }
    }

    /**
     * Same as the two-argument form but with a given pivot and absolute values, for animation
     * frames after those fields were already committed; it doesn't store post scales.
     */
    private void correctScale(float scale, float centerX, float centerY,
                              float absoluteImgScaleX, float absoluteImgScaleY, float absoluteImgRotateAngle){
        if (mIsSpecialImg) {
            float scaleX = scale;
            float scaleY = scale;
            if (mSrcImgWidth > mSrcImgHeight) {
                if (Math.abs(absoluteImgScaleX) * scale * mClearRectF.height() < 1) {
                    scaleY = (1 / absoluteImgScaleY) / mClearRectF.height();
                } else {
                    scaleY = (Math.abs(absoluteImgScaleX) * scale * mThumbnailRealWidth * mSrcImgHeight) / (mThumbnailRealHeight * absoluteImgScaleY * mSrcImgWidth);
                }
            } else {
                if (absoluteImgScaleY * scale * mClearRectF.width() < 1) {
                    scaleX = (1 / Math.abs(absoluteImgScaleX)) / mClearRectF.width();
                } else {
                    scaleX = (absoluteImgScaleY * scale * mThumbnailRealHeight * mSrcImgWidth) / (Math.abs(absoluteImgScaleX) * mThumbnailRealWidth * mSrcImgHeight);
                }
            }
            // Scaling is done in the image's own unrotated frame, as in the two-argument form.
            mMatrixCurrent.postRotate((absoluteImgScaleX < 0 ? -1 : 1) * -absoluteImgRotateAngle, centerX, centerY);
            mMatrixCurrent.postScale(scaleX, scaleY, centerX, centerY);
            mMatrixCurrent.postRotate((absoluteImgScaleX < 0 ? -1 : 1) * absoluteImgRotateAngle, centerX, centerY);
        } else {
            mMatrixCurrent.postScale(scale, scale, centerX, centerY);
        }
    }

    /**
     * Commits the pending change when mIsMatrixChange is set: mMatrixLast takes mMatrixCurrent,
     * the view scale shrinks by the zoom, the sight matrix gets the pan, the inverse zoom and the
     * inverse turn, and the absolute scale and angle are updated. Post values are reset so the
     * next change starts clean.
     */
    private void recordChange() {
        if(mIsMatrixChange) {
            mIsStateChanged = true;
            mMatrixLast.set(mMatrixCurrent);
            if (mSrcImgWidth > mSrcImgHeight) {
                // Zooming in by 2 halves the source pixels per view pixel, 3.75 to 1.875, measured
                // on the source's longer axis.
                mSightRect2ViewScale = mSightRect2ViewScale / Math.abs(mPostScaleX);
            } else {
                mSightRect2ViewScale = mSightRect2ViewScale / mPostScaleY;
            }
            // The pan goes first, so the pivot found next lies in the panned region.
            mMatrixSightRectF.postTranslate(mSightRectOffsetX, mSightRectOffsetY);
            mSightRectOffsetX = 0;
            mSightRectOffsetY = 0;
            // Post center as a fraction of the view, placed in the starting sight rect and mapped
            // through the sight matrix: x 540 in a 1080 view with a 4050-wide rect at -25 gives
            // 2000.
            float[] center = {
                    mPostCenterX / getWidth() * mOriginalSightRectF.width() + mOriginalSightRectF.left,
                    mPostCenterY / getHeight() * mOriginalSightRectF.height() + mOriginalSightRectF.top
            };
            mMatrixSightRectF.mapPoints(center);
            final float recoverScaleX = 1 / mPostScaleX;
            final float recoverScaleY = 1 / mPostScaleY;
            // When this change mirrors, the inverse scale is applied in the image's rotated frame.
            if (mPostScaleX < 0) {
                mMatrixSightRectF.postRotate(mAbsoluteImgRotateAngle, center[0], center[1]);
                mMatrixSightRectF.postScale(recoverScaleX, recoverScaleY, center[0], center[1]);
                mMatrixSightRectF.postRotate(-mAbsoluteImgRotateAngle, center[0], center[1]);
            } else {
                mMatrixSightRectF.postScale(recoverScaleX, recoverScaleY, center[0], center[1]);
            }
            // Absolute scales accumulate; a flip makes X negative.
            mAbsoluteImgScaleX *= mPostScaleX;
            mAbsoluteImgScaleY *= mPostScaleY;
            mPostScaleX = 1;
            mPostScaleY = 1;
            // Uses the X sign after this change, so a flipped image turns the other way in source
            // space.
            float tempSightRectRotateAngle = -mSightRectRotateAngle * (mAbsoluteImgScaleX < 0 ? -1 : 1);
            mAbsoluteImgRotateAngle += mSightRectRotateAngle * (mAbsoluteImgScaleX < 0 ? -1 : 1);
            // Keeps the angle in [0, 360): -30 becomes 330 and 370 becomes 10.
            mAbsoluteImgRotateAngle %= 360;
            if (mAbsoluteImgRotateAngle < 0) mAbsoluteImgRotateAngle += 360;
            mSightRectRotateAngle = 0;
            mMatrixSightRectF.postRotate(tempSightRectRotateAngle, center[0], center[1]);
        }
    }

    /**
     * Records the current pointer center, distance and angle as the new gesture start and turns
     * the absolute zoom limits into post-scale limits on the source's longer axis: a limit of
     * 14.96 at absolute scale 2 gives 7.48.
     */
    private void updateTouchState(MotionEvent event) {
        mStartTouchCenterPos.set(getTouchCenterPosX(event), getTouchCenterPosY(event));
        mStartTouchDst = getTouchDistance(event);
        mStartTouchRotateAngle = getTouchRotateAngle(event);
        // Absolute X is used as a magnitude because flips make it negative.
        if (mSrcImgWidth > mSrcImgHeight) {
            mCurrentMaxScale = mMaxScale / Math.abs(mAbsoluteImgScaleX);
            mCurrentMinScale = mMinScale / Math.abs(mAbsoluteImgScaleX);
        } else {
            mCurrentMaxScale = mMaxScale / mAbsoluteImgScaleY;
            mCurrentMinScale = mMinScale / mAbsoluteImgScaleY;
        }
    }

    /**
     * Decodes the visible source region at higher resolution, level 2, on its own thread and
     * builds the matrix that places it in the view. It exposes both to getHQBitmap and getHQMatrix
     * once isDecodeDone is set, waits for any animation to end, and then on the UI thread shows
     * them, or recycles the bitmap when showing was disabled.
     */
    class DecodeImageThread extends Thread {
        private Bitmap bitmap;
        private Matrix matrix;
        private BitmapFactory.Options options;
        private boolean isDecodeDone;
        private boolean isSetImgEnabled = false;

        @Override
        public void run() {
            // Visible region in source pixels, rounded outward to whole pixels.
            RectF tempRectF = new RectF(mOriginalSightRectF);
            mMatrixSightRectF.mapRect(tempRectF);
            Rect des = new Rect((int) Math.floor(tempRectF.left),
                    (int) Math.floor(tempRectF.top),
                    (int) Math.ceil(tempRectF.right),
                    (int) Math.ceil(tempRectF.bottom));
            final Bitmap tempBitmap = getHighResolutionImage(des, getWidth(), getHeight(), options, 2);
            //Set scale for draw image.
            if (tempBitmap != null) {
                // Same cover-scale, pivot and sub-pixel formulas as getCropImage, aimed at the
                // view size and the current absolute scale and angle.
                float scale = Math.max(getWidth() / (mOriginalSightRectF.width() / mAbsoluteImgScaleY / options.inSampleSize),
                        getHeight() / (mOriginalSightRectF.height() / mAbsoluteImgScaleY / options.inSampleSize));
                float pivotX = des.left < 0 ? (des.width() / 2f + des.left) / options.inSampleSize : des.width() / 2f / options.inSampleSize;
                float pivotY = des.top < 0 ? (des.height() / 2f + des.top) / options.inSampleSize : des.height() / 2f / options.inSampleSize;
                pivotX += (float) ((tempRectF.left - Math.floor(tempRectF.left) + tempRectF.right - Math.ceil(tempRectF.right)) / 2) / options.inSampleSize;
                pivotY += (float) ((tempRectF.top - Math.floor(tempRectF.top) + tempRectF.bottom - Math.ceil(tempRectF.bottom)) / 2) / options.inSampleSize;
                float dx = getWidth() / 2f - pivotX;
                float dy = getHeight() / 2f - pivotY;
                final Matrix tempMatrix = new Matrix();
                tempMatrix.setRotate(mAbsoluteImgRotateAngle, pivotX, pivotY);
                tempMatrix.postScale(scale * (mAbsoluteImgScaleX < 0 ? -1 : 1), scale, pivotX, pivotY);
                tempMatrix.postTranslate(dx, dy);
                bitmap = tempBitmap;
                matrix = tempMatrix;
                isDecodeDone = true;
                // Polls every 10 ms so an animation's matrix changes aren't overwritten mid-run.
                while(mIsAnimationRunning){
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {

                    }
                }
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shown only while the view is enabled and showing is still allowed; a
                        // disallowed result is recycled instead.
                        if (mIsViewEnabled) {
                            if (isSetImgEnabled) {
                                setImageBitmap(tempBitmap);
                                setImageMatrix(tempMatrix);
                            } else {
                                tempBitmap.recycle();
                            }
                        }
                    }
                });
            } else {
                isDecodeDone = true;
            }
        }

        /**
         * After this call a delivered result is recycled instead of shown.
         */
        public void disableSetImage() {
            isSetImgEnabled = false;
        }
    }
}
