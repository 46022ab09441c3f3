package com.teltario.microfilm.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.teltario.microfilm.draw.BorderLoader;
import com.teltario.microfilm.draw.DrawShader;
import com.teltario.microfilm.draw.FramesLoader;
import com.teltario.microfilm.draw.SloganLoader;
import com.teltario.microfilm.draw.StickerLoader;
import com.teltario.microfilm.draw.SubtitleLoader;
import com.teltario.microfilm.item.FontItem;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.media.MediaInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.roi.AdvRoiImageView;
import com.teltario.microfilm.roi.ImageEditorInfo;
import com.teltario.microfilm.script.Literal;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.WordCard;
import com.teltario.microfilm.script.effects.TransControl;
import com.teltario.microfilm.shader.BurstShader;
import com.teltario.microfilm.shader.CircleBubbleShader;
import com.teltario.microfilm.shader.CircleTopOnDefaultShader;
import com.teltario.microfilm.shader.DefaultShader;
import com.teltario.microfilm.shader.DiamondShader;
import com.teltario.microfilm.shader.GridShader;
import com.teltario.microfilm.shader.GroundingShader;
import com.teltario.microfilm.shader.HalfMirrorShader;
import com.teltario.microfilm.shader.PageShader;
import com.teltario.microfilm.shader.PhotoShadowShader;
import com.teltario.microfilm.shader.QuadBarShader;
import com.teltario.microfilm.shader.RotatePhotoShader;
import com.teltario.microfilm.shader.Shader;
import com.teltario.microfilm.shader.SlideShader;
import com.teltario.microfilm.shader.TiltCoverShader;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;
import com.teltario.microfilm.util.LoadTexture;
import com.teltario.microfilm.util.LoaderCache;
import com.teltario.microfilm.util.ThreadPool;
import com.teltario.microfilm.util.Typefaces;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Renderer of themes (mode 1001) and slideshows (1002). It owns the programs of shader/, the
 * DrawShader and the loaders of draw/, and draws a script's timeline: for each frame it asks the
 * script for the elements playing at the elapsed time and hands each one, with its texture, to
 * the shader its effect and current transition name.
 *
 * The constructor makes no GL call, and neither do the timeline and crop methods. initialGL,
 * setSurfaceSize and drawFrame need the GL context current on the calling thread.
 */
public class ProcessGL {
    private static final String TAG = "ProcessGL";

    // Texture units
    private static final int UNIT_PHOTO = 0;
    private static final int UNIT_BLEND = 1;
    private static final int UNIT_SPECIAL = 2;
    private static final int UNIT_ITEM = 3;

    // Draw types of the DrawShader
    public static final int DRAW_STRING = 301;
    public static final int DRAW_SUBTITLE = 311;
    public static final int DRAW_STICKER = 321;
    public static final int DRAW_BORDER = 341;
    public static final int DRAW_SLOGAN = 361;

    // Photo shaders
    private static final int DEFAULT = 0;
    private static final int BURST = 1;
    private static final int CIRCLE_BUBBLE = 2;
    private static final int CIRCLE_TOP_ON_DEFAULT = 3;
    private static final int DIAMOND = 4;
    private static final int GRID = 5;
    private static final int HALF_MIRROR = 6;
    private static final int PAGE = 7;
    private static final int PHOTO_SHADOW = 8;
    private static final int QUAD_BAR = 9;
    private static final int ROTATE_PHOTO = 10;
    private static final int SLIDE = 11;
    private static final int TILT_COVER = 12;

    /**
     * The shader id a photo transition names (the "Shader" of a script), the program that draws
     * it and the draw type that program is given. An id not listed draws plainly with the default
     * program.
     */
    private static final int[][] PHOTO_SHADERS = {
            { 2001, DEFAULT, 0 },
            { 2070, DEFAULT, 2070 },
            // Zoom towards the aim the crop editor shows
            { 2089, DEFAULT, 0 },
            { 2090, DEFAULT, 2070 },
            { 2002, BURST, 489 }, { 2003, BURST, 490 },
            { 2004, CIRCLE_BUBBLE, 446 }, { 2005, CIRCLE_BUBBLE, 447 },
            { 2006, DIAMOND, 801 }, { 2007, DIAMOND, 802 },
            { 2008, SLIDE, 0 }, { 2009, SLIDE, 701 },
            { 2010, TILT_COVER, 118 }, { 2011, TILT_COVER, 119 }, { 2012, TILT_COVER, 120 },
            { 2013, TILT_COVER, 121 }, { 2014, TILT_COVER, 122 }, { 2015, TILT_COVER, 123 },
            { 2016, TILT_COVER, 124 }, { 2017, TILT_COVER, 125 },
            { 2020, HALF_MIRROR, 401 }, { 2021, HALF_MIRROR, 402 },
            { 2030, QUAD_BAR, 430 }, { 2031, QUAD_BAR, 431 }, { 2032, QUAD_BAR, 432 },
            { 2033, QUAD_BAR, 433 }, { 2035, QUAD_BAR, 435 }, { 2036, QUAD_BAR, 436 },
            { 2037, QUAD_BAR, 437 }, { 2038, QUAD_BAR, 438 }, { 2039, QUAD_BAR, 439 },
            { 2040, QUAD_BAR, 440 }, { 2041, QUAD_BAR, 441 }, { 2042, QUAD_BAR, 442 },
            { 2043, QUAD_BAR, 443 },
            { 2050, PAGE, 450 }, { 2051, PAGE, 451 }, { 2052, PAGE, 452 },
            { 2053, PAGE, 453 }, { 2054, PAGE, 454 }, { 2055, PAGE, 455 },
            // Round photos, which the order editor crops square
            { 2057, ROTATE_PHOTO, 0 }, { 2076, ROTATE_PHOTO, 0 },
            { 2058, CIRCLE_TOP_ON_DEFAULT, 465 }, { 2073, CIRCLE_TOP_ON_DEFAULT, 466 },
            { 2074, PHOTO_SHADOW, 0 },
            { 2110, GRID, 0 }, { 2111, GRID, 2111 }, { 2112, GRID, 2112 }, { 2113, GRID, 2113 },
            { 2114, GRID, 2114 }, { 2115, GRID, 2115 }, { 2116, GRID, 2116 }, { 2117, GRID, 2117 },
            { 2118, GRID, 2118 },
    };
    private static final SparseIntArray sPhotoShader = new SparseIntArray();
    private static final SparseIntArray sPhotoDrawType = new SparseIntArray();

    static {
        for (int[] entry : PHOTO_SHADERS) {
            sPhotoShader.put(entry[0], entry[1]);
            sPhotoDrawType.put(entry[0], entry[2]);
        }
    }

    /** Photos starting within this time ahead of the frame are cropped in advance. */
    private static final int PREFETCH_MS = 3000;

    public int ScreenWidth = 1280;
    public int ScreenHeight = 720;
    public float ScreenRatio = 16f / 9f;
    public LoadTexture mLoadTexture = new LoadTexture();
    public LoadTexture.TextureData mBlendingTextureID;
    public LoadTexture.TextureData mSpecialTextureID;
    public StringLoader mStringLoader = new StringLoader();

    private PreviewContext mActivity;
    private Script mScript;
    private ArrayList<ElementInfo> mElementInfo = new ArrayList<ElementInfo>();
    private ElementInfo mDrawingElement;
    private Runnable mRenderRequest;

    private boolean mIsGLInitial = false;
    private boolean mNeedBlendUpdate = true;
    private boolean mBlendTextureReady = false;
    private LoadTexture.TextureData mItemTextureID;
    private final Object mPhotoLock = new Object();
    private SparseArray<LoadTexture.TextureData> mPhotoTexture = new SparseArray<LoadTexture.TextureData>();
    private SparseArray<Bitmap> mPhotoUploaded = new SparseArray<Bitmap>();

    private final float[] mProjectionMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];

    private Shader[] mShaders;
    private GroundingShader mGroundingShader;
    private DrawShader mDrawShader;
    private BorderLoader mBorderLoader;
    private SloganLoader mSloganLoader;
    private StickerLoader mStickerLoader;
    private SubtitleLoader mSubtitleLoader;
    private FramesLoader mFramesLoader;

    public ProcessGL(PreviewContext activity) {
        mActivity = activity;
        mBorderLoader = new BorderLoader(activity, this);
        mSloganLoader = new SloganLoader(activity, this);
        mStickerLoader = new StickerLoader(activity, this);
        mSubtitleLoader = new SubtitleLoader(activity, this);
        if (activity instanceof MicroMovieActivity) {
            mFramesLoader = new FramesLoader((MicroMovieActivity) activity, this);
        }
        setMatrices();
    }

    /**
     * Called when a crop finished off the GL thread, so the view draws the photo. The surface
     * view passes its requestRender.
     */
    public void setRenderRequest(Runnable renderRequest) {
        mRenderRequest = renderRequest;
    }

    /**
     * Builds the programs and textures. Call it for every new GL context, as the old one's
     * textures are gone with it.
     */
    public void initialGL() {
        mLoadTexture = new LoadTexture();
        synchronized (mPhotoLock) {
            mPhotoTexture.clear();
            mPhotoUploaded.clear();
        }
        mBlendingTextureID = mLoadTexture.createTexture(UNIT_BLEND);
        mSpecialTextureID = mLoadTexture.createTexture(UNIT_SPECIAL);
        mItemTextureID = mLoadTexture.createTexture(UNIT_ITEM);

        mShaders = new Shader[13];
        mShaders[DEFAULT] = new DefaultShader(mActivity, this);
        mShaders[BURST] = new BurstShader(mActivity, this);
        mShaders[CIRCLE_BUBBLE] = new CircleBubbleShader(mActivity, this);
        mShaders[CIRCLE_TOP_ON_DEFAULT] = new CircleTopOnDefaultShader(mActivity, this);
        mShaders[DIAMOND] = new DiamondShader(mActivity, this);
        mShaders[GRID] = new GridShader(mActivity, this);
        mShaders[HALF_MIRROR] = new HalfMirrorShader(mActivity, this);
        mShaders[PAGE] = new PageShader(mActivity, this);
        mShaders[PHOTO_SHADOW] = new PhotoShadowShader(mActivity, this);
        mShaders[QUAD_BAR] = new QuadBarShader(mActivity, this);
        mShaders[ROTATE_PHOTO] = new RotatePhotoShader(mActivity, this);
        mShaders[SLIDE] = new SlideShader(mActivity, this);
        mShaders[TILT_COVER] = new TiltCoverShader(mActivity, this);
        mGroundingShader = new GroundingShader(mActivity, this);
        mDrawShader = new DrawShader(mActivity, this);

        mNeedBlendUpdate = true;
        mIsGLInitial = true;
    }

    /**
     * Takes the surface size. The meshes and the item bitmaps depend on its ratio, so they are
     * built again.
     */
    public void setSurfaceSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        boolean ratioChanged = (float) width / height != ScreenRatio;
        ScreenWidth = width;
        ScreenHeight = height;
        ScreenRatio = (float) width / height;
        GLES20.glViewport(0, 0, width, height);
        setMatrices();
        if (mFramesLoader != null) {
            mFramesLoader.FramesVertex();
        }
        if (ratioChanged) {
            for (ElementInfo info : getElementInfo()) {
                if (info.effect != null) {
                    info.effect.setProcessGL(this);
                }
                info.CalcTriangleVertices(this);
            }
            recycleItemBitmaps();
        }
    }

    /**
     * The plane z = 0 fills the view with x in -ScreenRatio..ScreenRatio and y in -1..1. The
     * camera looks along +z with -y up, so y = -1 is the top of the picture, where the engine's
     * meshes put the top of their bitmaps.
     */
    private void setMatrices() {
        android.opengl.Matrix.frustumM(mProjectionMatrix, 0, -ScreenRatio / 5, ScreenRatio / 5, -0.2f, 0.2f,
                1f, 10f);
        android.opengl.Matrix.setLookAtM(mViewMatrix, 0, 0f, 0f, -5f, 0f, 0f, 0f, 0f, -1f, 0f);
    }

    /**
     * Plays script over elementInfo, one element per effect. A null list takes the editor's
     * elements of the theme, or builds the default ones (createElementInfo) without an editor.
     */
    public void setScript(Script script, ArrayList<ElementInfo> elementInfo) {
        if (!script.IsInitial()) {
            script.InitialTheme();
        }
        if (script != mScript) {
            mNeedBlendUpdate = true;
            recycleItemBitmaps();
        }
        mScript = script;
        if (elementInfo == null) {
            elementInfo = getEditorElementInfo();
        }
        if (elementInfo == null) {
            elementInfo = createElementInfo(script);
        } else if (elementInfo.size() == script.geteffectsize()) {
            elementInfo = script.setInfoTimer(elementInfo, this);
        }
        mElementInfo = elementInfo;
    }

    public Script getScript() {
        return mScript;
    }

    /**
     * The elements played: the editor's for the theme, which its order and item edits replace,
     * else the ones setScript took.
     */
    public ArrayList<ElementInfo> getElementInfo() {
        ArrayList<ElementInfo> info = getEditorElementInfo();
        return info != null ? info : mElementInfo;
    }

    private ArrayList<ElementInfo> getEditorElementInfo() {
        if (mScript != null && mActivity instanceof MicroMovieActivity
                && ((MicroMovieActivity) mActivity).mMicroMovieOrder != null) {
            ArrayList<ElementInfo> info = ((MicroMovieActivity) mActivity).mMicroMovieOrder
                    .getOrderInfo(mScript.getThemeId());
            if (info != null && info.size() == mScript.geteffectsize()) {
                return info;
            }
        }
        return null;
    }

    /**
     * The default elements of a script: one per effect, with order equal to the effect index.
     * Photo effects take the picked media in turn, starting over when the script has more photos
     * than were picked; a photo effect left out of the count repeats the photo before it. Other
     * effects draw items of the draw size.
     */
    public ArrayList<ElementInfo> createElementInfo(Script script) {
        if (!script.IsInitial()) {
            script.InitialTheme();
        }
        ArrayList<MediaInfo> media = ((MicroFilmImpl) mActivity.getApplication()).getMediaInfo();
        ArrayList<ElementInfo> info = new ArrayList<ElementInfo>();
        int photo = -1;
        for (int i = 0; i < script.geteffectsize(); i++) {
            ElementInfo element = new ElementInfo();
            element.order = i;
            if (script.CheckNoItem(i)) {
                element.Type = 1;
                element.width = MicroMovieActivity.mDrawImageWidthSize;
                element.height = MicroMovieActivity.mDrawImageHeightSize;
            } else {
                element.Type = 0;
                if (script.CheckInCount(i) || photo < 0) {
                    photo++;
                }
                if (media.size() > 0) {
                    setMediaInfo(element, media.get(photo % media.size()), photo % media.size());
                }
            }
            info.add(element);
        }
        return script.setElementInfoTime(info, this);
    }

    /**
     * The element shows the photo media (index in the picked list): its size, faces, date, place
     * and centre.
     */
    public void setMediaInfo(ElementInfo element, MediaInfo media, int index) {
        element.InfoId = index;
        Bitmap image = media.getImage();
        if (image != null) {
            element.width = image.getWidth();
            element.height = image.getHeight();
        }
        element.mFaceCount = media.mFaceCount;
        element.mFaceRect = media.mFaceRect;
        element.mFBorder = media.mFBorder;
        element.mDate = media.getDate();
        float[] center = media.getCenterPos();
        if (center[0] != -1 && center[1] != -1) {
            element.mIsROI = media.mUseROI;
            element.mCenterX = center[0];
            element.mCenterY = center[1];
        } else {
            element.mIsROI = false;
            element.mCenterX = 0.5f;
            element.mCenterY = 0.5f;
        }
        element.mLocation = media.mGeoInfo != null ? media.mGeoInfo.getLocation() : null;
    }

    /**
     * The elements playing at elapse, with their timers set to it, in drawing order.
     */
    public ArrayList<ElementInfo> getElementInfoByElapse(long elapse) {
        ArrayList<ElementInfo> info = getElementInfo();
        if (mScript == null || info.isEmpty()) {
            return new ArrayList<ElementInfo>();
        }
        return mScript.getElementInfoByElapseTime(elapse, info);
    }

    /**
     * Draws the frame at elapse ms of the script.
     */
    public void drawFrame(long elapse) {
        if (!mIsGLInitial) {
            return;
        }
        if (mScript == null) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            return;
        }
        GLES20.glClearColor(mScript.BGColorRed(), mScript.BGColorGreen(), mScript.BGColorBlue(), 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        updateBlendTexture();
        if (!mScript.getIsEncode()) {
            prefetchPhotos(elapse);
        }
        for (ElementInfo info : getElementInfoByElapse(elapse)) {
            drawElement(info);
        }
    }

    private void drawElement(ElementInfo info) {
        long elapse = info.timer.getElapse();
        TransControl trans = info.effect.getTrans(elapse);
        if (trans == null) {
            return;
        }
        mDrawingElement = info;
        float[] model = trans.getEffectMatrix(elapse - trans.getPrevTime());
        switch (info.effect.getEffectType()) {
            case 1: // string
                if (mStringLoader.BindTexture(mItemTextureID, info)) {
                    mDrawShader.drawRender(model, mViewMatrix, mProjectionMatrix, mItemTextureID, info, DRAW_STRING);
                }
                break;
            case 2: // photo
                LoadTexture.TextureData photo = bindPhoto(info);
                if (photo != null) {
                    getPhotoShader(trans.getShader()).drawRender(model, mViewMatrix, mProjectionMatrix, photo, info,
                            getPhotoDrawType(trans.getShader()));
                }
                break;
            case 3: // filter
            case 7: // grounding
                mGroundingShader.drawRender(info, model, mViewMatrix, mProjectionMatrix);
                break;
            case 4:
                if (mSloganLoader.BindTexture(mItemTextureID, info, mScript)) {
                    mDrawShader.drawRender(model, mViewMatrix, mProjectionMatrix, mItemTextureID, info, DRAW_SLOGAN);
                }
                break;
            case 5:
                if (mStickerLoader.BindTexture(mItemTextureID, info)) {
                    mDrawShader.drawRender(model, mViewMatrix, mProjectionMatrix, mItemTextureID, info, DRAW_STICKER);
                }
                break;
            case 6:
                if (mBorderLoader.BindTexture(mItemTextureID, info)) {
                    mDrawShader.drawRender(model, mViewMatrix, mProjectionMatrix, mItemTextureID, info, DRAW_BORDER);
                }
                break;
            case 8:
                if (mSubtitleLoader.BindTexture(mItemTextureID, info)) {
                    mDrawShader.drawRender(model, mViewMatrix, mProjectionMatrix, mItemTextureID, info, DRAW_SUBTITLE);
                }
                break;
        }
        mDrawingElement = null;
    }

    /**
     * The program that draws a photo transition naming shaderId; the default one for an id not
     * known. Built by initialGL.
     */
    public Shader getPhotoShader(int shaderId) {
        return mShaders[sPhotoShader.get(shaderId, DEFAULT)];
    }

    public int getPhotoDrawType(int shaderId) {
        return sPhotoDrawType.get(shaderId, 0);
    }

    /**
     * Uploads the element's photo, cropped for its order slot, into the texture of that slot when
     * it changed. Without a cropped photo yet, the crop is started and null returned; an encoding
     * script waits for it.
     */
    private LoadTexture.TextureData bindPhoto(ElementInfo info) {
        Bitmap bitmap = getCachedImage(info.order);
        if (bitmap == null) {
            CreateCropImageTask task = requestCropImage(info);
            if (task == null || !mScript.getIsEncode()) {
                return null;
            }
            bitmap = task.run(null);
            if (bitmap == null) {
                return null;
            }
        }
        synchronized (mPhotoLock) {
            LoadTexture.TextureData texture = mPhotoTexture.get(info.order);
            if (texture == null) {
                texture = mLoadTexture.createTexture(UNIT_PHOTO);
                mPhotoTexture.put(info.order, texture);
            }
            if (mPhotoUploaded.get(info.order) != bitmap) {
                if (!mLoadTexture.loadBitmap(texture, bitmap)) {
                    return null;
                }
                mPhotoUploaded.put(info.order, bitmap);
            }
            return texture;
        }
    }

    private Bitmap getCachedImage(int order) {
        MicroFilmImpl app = (MicroFilmImpl) mActivity.getApplication();
        synchronized (app.mImageCache) {
            Bitmap bitmap = app.mImageCache.get(order);
            return bitmap != null && !bitmap.isRecycled() ? bitmap : null;
        }
    }

    /**
     * Starts the crop of the element's photo for its order slot unless one runs or is done.
     * Returns the slot's task, or null for an element without a photo.
     */
    public CreateCropImageTask requestCropImage(ElementInfo info) {
        MicroFilmImpl app = (MicroFilmImpl) mActivity.getApplication();
        if (info.InfoId < 0 || info.InfoId >= app.getMediaInfo().size()) {
            return null;
        }
        CreateCropImageTask task;
        synchronized (app.mImageCache) {
            task = app.mImageTaskCache.get(info.order);
            if (task == null || task.isCancelled()) {
                task = new CreateCropImageTask(info.order, info, getImageEditorInfo());
                app.mImageTaskCache.put(info.order, task);
            }
        }
        // An encoding script runs the crop itself, before drawing the frame.
        if (!mScript.getIsEncode() && !task.isStarted()) {
            task.start();
        }
        return task;
    }

    private ImageEditorInfo getImageEditorInfo() {
        if (mActivity instanceof MicroMovieActivity && mScript != null
                && ((MicroMovieActivity) mActivity).mMicroMovieOrder != null) {
            return ((MicroMovieActivity) mActivity).mMicroMovieOrder.getImageEditorInfo(mScript.getThemeId());
        }
        return null;
    }

    /**
     * Crops the photos of the elements playing now or starting within PREFETCH_MS.
     */
    private void prefetchPhotos(long elapse) {
        long start = 0;
        for (ElementInfo info : getElementInfo()) {
            if (start > elapse + PREFETCH_MS) {
                break;
            }
            if (info.effect.getEffectType() == 2 && start + info.effect.getDuration() >= elapse
                    && getCachedImage(info.order) == null) {
                requestCropImage(info);
            }
            start += info.effect.getSleep();
        }
    }

    /**
     * Uploads the script's blend bitmap once after the script changed.
     */
    private void updateBlendTexture() {
        if (!mNeedBlendUpdate) {
            return;
        }
        mNeedBlendUpdate = false;
        mBlendTextureReady = false;
        if (mScript.getBlendModeType() != 1) {
            mScript.setBlendBitmap();
            mBlendTextureReady = mLoadTexture.loadBitmap(mBlendingTextureID, LoaderCache.get(5));
        }
    }

    /**
     * Whether the draw being made mixes in the script's blend texture. Photos (isImage) blend
     * whenever the script's blend mode is on; other items only when their effect asks for it.
     */
    public boolean UseBlendMode(boolean isImage) {
        if (!mBlendTextureReady || mScript == null || mScript.getBlendModeType() == 1) {
            return false;
        }
        return isImage || (mDrawingElement != null && mDrawingElement.effect.getIsUseBlendMode());
    }

    /**
     * The blend formula the fragment programs apply, as a float uniform; 0 without a script.
     */
    public float getBlendDrawType() {
        return mScript == null ? 0f : mScript.getBlendDrawType();
    }

    public int getBlendModeType() {
        return mScript == null ? 1 : mScript.getBlendModeType();
    }

    /**
     * Forgets the cropped photos of every order slot, as after the photos were moved between
     * slots: running crops are cancelled, the cache is emptied and the slot textures are uploaded
     * again when their new crops are done.
     */
    public void clearProcessData() {
        MicroFilmImpl app = (MicroFilmImpl) mActivity.getApplication();
        synchronized (app.mImageCache) {
            for (int i = 0; i < app.mImageTaskCache.size(); i++) {
                CreateCropImageTask task = app.mImageTaskCache.valueAt(i);
                if (task != null) {
                    task.cancel();
                }
            }
            app.mImageTaskCache.clear();
            app.mImageCache.clear();
        }
        synchronized (mPhotoLock) {
            mPhotoUploaded.clear();
        }
    }

    private void recycleItemBitmaps() {
        for (ElementInfo info : getElementInfo()) {
            if (info.effect == null) {
                continue;
            }
            switch (info.effect.getEffectType()) {
                case 4:
                    mSloganLoader.RecycleBitmap(info);
                    break;
                case 5:
                    mStickerLoader.RecycleBitmap(info);
                    break;
                case 6:
                    mBorderLoader.RecycleBitmap(info);
                    break;
                case 8:
                    mSubtitleLoader.RecycleBitmap(info);
                    break;
            }
            if (mFramesLoader != null) {
                mFramesLoader.RecycleBitmap(info);
            }
        }
        mStringLoader.recycle();
    }

    /**
     * Frees the item bitmaps and, on the GL thread, the textures.
     */
    public void destroy() {
        recycleItemBitmaps();
        mSloganLoader.destroy();
        if (mIsGLInitial) {
            mLoadTexture.destroy();
            mIsGLInitial = false;
        }
        synchronized (mPhotoLock) {
            mPhotoTexture.clear();
            mPhotoUploaded.clear();
        }
    }

    /**
     * Draws a string effect's word card, or a photo's date and place for an info string, into a
     * bitmap, with the quad the DrawShader spreads it over. The text is drawn once per card and
     * text; only the transition's alpha is applied again per frame.
     */
    public class StringLoader {
        public FloatBuffer mStringVertices;
        public FloatBuffer mStringTextureCoords;
        private Literal mLiteral;
        private String mText;
        private Bitmap mTextBitmap;
        private Bitmap mAlphaBitmap;
        private float mAlpha = -1f;

        /**
         * Returns false, uploading nothing, without a transition at the element's time or without
         * text.
         */
        public boolean BindTexture(LoadTexture.TextureData textureData, ElementInfo info) {
            long elapse = info.timer.getElapse();
            TransControl trans = info.effect.getTrans(elapse);
            Literal literal = info.effect.getLiteral();
            if (trans == null || (literal == null && !info.effect.getIsInfoString())) {
                return false;
            }
            ArrayList<String> lines = getLines(literal, info);
            String text = lines.toString();
            if (lines.isEmpty()) {
                return false;
            }
            if (mTextBitmap == null || literal != mLiteral || !text.equals(mText)) {
                recycle();
                mTextBitmap = drawLines(literal, lines);
                if (mTextBitmap == null) {
                    return false;
                }
                mLiteral = literal;
                mText = text;
                calcVertices(mTextBitmap.getWidth(), mTextBitmap.getHeight());
            }
            float alpha = trans.getAlpha(elapse - trans.getPrevTime());
            if (alpha != mAlpha || mAlphaBitmap == null) {
                if (mAlphaBitmap == null) {
                    mAlphaBitmap = Bitmap.createBitmap(mTextBitmap.getWidth(), mTextBitmap.getHeight(),
                            Bitmap.Config.ARGB_8888);
                }
                Canvas canvas = new Canvas(mAlphaBitmap);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                Paint paint = new Paint();
                paint.setAlpha((int) (255 * alpha));
                canvas.drawBitmap(mTextBitmap, 0, 0, paint);
                mAlpha = alpha;
            }
            GLES20.glActiveTexture(textureData.mTextureUnit);
            mLoadTexture.BindTexture(GLES20.GL_TEXTURE_2D, textureData.mTextureName);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mAlphaBitmap, 0);
            return true;
        }

        /**
         * An info string shows the date and the place of the photo before it, each on its own
         * line after the card's own lines.
         */
        private ArrayList<String> getLines(Literal literal, ElementInfo info) {
            ArrayList<String> lines = new ArrayList<String>();
            if (literal != null) {
                lines.addAll(literal.getString());
            }
            if (info.effect.getIsInfoString()) {
                if (info.mDate > 0) {
                    lines.add(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(info.mDate)));
                }
                if (info.mLocation != null && info.mLocation.length() > 0) {
                    lines.add(info.mLocation);
                }
            }
            return lines;
        }

        /**
         * Lines at the card's font size for a 1280-wide view, in its typeface, aligned centre (1,
         * 4), left (2) or right (3), coloured from colour A at the top to colour B at the bottom,
         * on the card's background band when it has one, and turned by its rotation.
         */
        private Bitmap drawLines(Literal literal, ArrayList<String> lines) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            float scale = MicroMovieActivity.mVisioWidth > 0 ? MicroMovieActivity.mVisioWidth / 1280f : 1f;
            int fontSize = literal != null ? literal.mFontSize : 50;
            paint.setTextSize(fontSize * scale);
            if (literal != null) {
                paint.setTextScaleX(literal.mScaleX);
                paint.setTypeface(getTypeface(literal.mTypeface));
            }
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float lineHeight = Math.abs(metrics.top) + Math.abs(metrics.bottom);
            float space = paint.measureText(" ");
            float textWidth = 0;
            for (String line : lines) {
                textWidth = Math.max(textWidth, paint.measureText(line));
            }
            int width = (int) Math.ceil(textWidth + 2 * space);
            int height = (int) Math.ceil(lineHeight * lines.size());
            if (textWidth <= 0 || height <= 0) {
                return null;
            }
            // GL textures of the engine have even widths
            if (width % 2 != 0) {
                width++;
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.LINEAR_TEXT_FLAG));

            if (literal instanceof WordCard && ((WordCard) literal).mBGColorSet) {
                WordCard card = (WordCard) literal;
                canvas.drawColor(Color.rgb(card.mBGColor[0], card.mBGColor[1], card.mBGColor[2]));
                Paint belt = new Paint();
                belt.setColor(Color.rgb(card.mBeltColor[0], card.mBeltColor[1], card.mBeltColor[2]));
                belt.setAlpha(card.mBeltAlpha);
                float beltHeight = card.mBeltHeight * scale;
                canvas.drawRect(0, 0, width, beltHeight, belt);
                canvas.drawRect(0, height - beltHeight, width, height, belt);
            }

            int[] colorA = literal != null ? literal.mStringColorA : new int[] { 255, 255, 255 };
            int[] colorB = literal != null ? literal.mStringColorB : colorA;
            paint.setShader(new LinearGradient(0, 0, 0, height, Color.rgb(colorA[0], colorA[1], colorA[2]),
                    Color.rgb(colorB[0], colorB[1], colorB[2]), android.graphics.Shader.TileMode.CLAMP));
            int align = literal != null ? literal.mAlign : 1;
            float x;
            if (align == 2) {
                paint.setTextAlign(Paint.Align.LEFT);
                x = space;
            } else if (align == 3) {
                paint.setTextAlign(Paint.Align.RIGHT);
                x = width - space;
            } else {
                paint.setTextAlign(Paint.Align.CENTER);
                x = width / 2f;
            }
            for (int i = 0; i < lines.size(); i++) {
                canvas.drawText(lines.get(i), x, lineHeight * i + Math.abs(metrics.top), paint);
            }

            if (literal != null && literal.mRotate != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(literal.mRotate);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                if (rotated != bitmap) {
                    bitmap.recycle();
                }
                bitmap = rotated;
            }
            return bitmap;
        }

        private Typeface getTypeface(long fontId) {
            if (fontId == -1 || mActivity.mFontManager == null) {
                return null;
            }
            FontItem font = mActivity.mFontManager.getFont(fontId);
            if (font == null) {
                return null;
            }
            return font.isAssets() ? Typefaces.getFromAsset(mActivity.getApplicationContext(), font.getPath())
                    : Typefaces.getFromPath(font.getPath());
        }

        /**
         * A quad of the bitmap's size, for a view of mVisioWidth x mVisioHeight pixels, fitted
         * into it keeping the bitmap's aspect; vertex y = -y takes the bitmap's top.
         */
        private void calcVertices(int width, int height) {
            float viewWidth = MicroMovieActivity.mVisioWidth > 0 ? MicroMovieActivity.mVisioWidth : ScreenWidth;
            float viewHeight = MicroMovieActivity.mVisioHeight > 0 ? MicroMovieActivity.mVisioHeight : ScreenHeight;
            float w = Math.min(width / viewWidth, 1f) * ScreenRatio;
            float h = w * height / width;
            if (h > 1f) {
                h = 1f;
                w = h * width / height;
            }
            mStringVertices = floatBuffer(new float[] { -w, -h, 0, w, -h, 0, -w, h, 0, w, h, 0 });
            mStringTextureCoords = floatBuffer(new float[] { 0, 0, 1, 0, 0, 1, 1, 1 });
        }

        public void recycle() {
            if (mTextBitmap != null) {
                mTextBitmap.recycle();
                mTextBitmap = null;
            }
            if (mAlphaBitmap != null) {
                mAlphaBitmap.recycle();
                mAlphaBitmap = null;
            }
            mLiteral = null;
            mText = null;
            mAlpha = -1f;
        }
    }

    private static FloatBuffer floatBuffer(float[] data) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }

    /**
     * Makes the bitmap an order slot shows and puts it in MicroFilmImpl.mImageCache. A slot the
     * image editor changed is cropped to its effect ratio, with its long edge ImagemaxEdge, as the
     * editor set it; any other slot shows the picked photo itself, and its mesh takes the window
     * around the photo's centre.
     */
    public class CreateCropImageTask implements ThreadPool.Job<Bitmap> {
        private final int mOrder;
        private final ElementInfo mInfo;
        private final ImageEditorInfo mEditorInfo;
        private final AdvRoiImageView.TaskInterrupter mInterrupter = new AdvRoiImageView.TaskInterrupter();
        private Future<Bitmap> mFuture;
        private volatile boolean mIsCancelled = false;

        public CreateCropImageTask(int order, ElementInfo info, ImageEditorInfo editorInfo) {
            mOrder = order;
            mInfo = info;
            mEditorInfo = editorInfo;
        }

        /**
         * Runs the crop on the application's bitmap pool, then asks for a frame.
         */
        public synchronized void start() {
            if (mFuture != null) {
                return;
            }
            MicroFilmImpl app = (MicroFilmImpl) mActivity.getApplication();
            mFuture = app.getBitmapThreadPool().submit(this, new FutureListener<Bitmap>() {
                @Override
                public void onFutureDone(Future<Bitmap> future) {
                    if (!future.isCancelled() && future.get() != null && mRenderRequest != null) {
                        mRenderRequest.run();
                    }
                }
            });
        }

        public synchronized void cancel() {
            mIsCancelled = true;
            mInterrupter.interrupt();
            if (mFuture != null) {
                mFuture.cancel();
            }
        }

        public boolean isCancelled() {
            return mIsCancelled;
        }

        public synchronized boolean isStarted() {
            return mFuture != null;
        }

        @Override
        public Bitmap run(ThreadPool.JobContext jobContext) {
            MicroFilmImpl app = (MicroFilmImpl) mActivity.getApplication();
            if (mIsCancelled || mInfo.InfoId < 0 || mInfo.InfoId >= app.getMediaInfo().size()) {
                return null;
            }
            MediaInfo media = app.getMediaInfo().get(mInfo.InfoId);
            Bitmap image = media.getImage();
            Bitmap result = image;
            int index = mEditorInfo != null ? mEditorInfo.mOrderMappingElementList.indexOfValue(mOrder) : -1;
            if (image != null && index >= 0 && index < mEditorInfo.mIsStateChanged.size()
                    && mEditorInfo.mIsStateChanged.get(index)
                    && mEditorInfo.mEffectRatioW.get(index) != 0 && mEditorInfo.mEffectRatioH.get(index) != 0) {
                result = AdvRoiImageView.getCropImage(mActivity, Uri.fromFile(new File(media.getPath())), image,
                        app.ImagemaxEdge, mEditorInfo.mEffectRatioW.get(index), mEditorInfo.mEffectRatioH.get(index),
                        mEditorInfo.mColor.get(index), mEditorInfo.mIsBlurMode.get(index),
                        mEditorInfo.mBlurProgress.get(index), mEditorInfo.mRegionMatrixValues.get(index),
                        media.getRotate(), mEditorInfo.mRelativeImgCenterPosX.get(index),
                        mEditorInfo.mRelativeImgCenterPosY.get(index), mEditorInfo.mRelativeImgScaleX.get(index),
                        mEditorInfo.mRelativeImgScaleY.get(index), mEditorInfo.mRelativeImgRotateAngle.get(index),
                        mEditorInfo.mInitDoneScaleX.get(index), mEditorInfo.mInitDoneScaleY.get(index), mInterrupter);
            }
            if (result == null) {
                Log.w(TAG, "CreateCropImageTask: no image for order " + mOrder);
                return null;
            }
            synchronized (app.mImageCache) {
                // clearProcessData cancels under this lock, so a cancelled crop never lands
                if (mIsCancelled) {
                    return null;
                }
                app.mImageCache.put(mOrder, result);
                if (app.mImageTaskCache.get(mOrder) == this) {
                    app.mImageTaskCache.remove(mOrder);
                }
            }
            return result;
        }
    }
}
