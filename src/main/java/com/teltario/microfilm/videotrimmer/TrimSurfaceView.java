/*
 * Draws decoded video frames with OpenGL ES 2.0 for the trimmer, fitting them into the view
 * through one transform matrix and a pair of vertex and texture buffers. The view size, video
 * size, decoder size and rotation setters each store their values and then call initBuffer, which
 * rebuilds both buffers and the matrix once a shader has been set. Drawing happens only on
 * requestRender: onDrawFrame asks the controller for a new frame, advances the shared Timer and
 * hands the texture, matrix and buffers to the current shader. The shader swap in setFilter,
 * initBuffer and the draw step all lock on this view, so a frame never mixes an old matrix with
 * new buffers.
 */
package com.teltario.microfilm.videotrimmer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;

import com.teltario.microfilm.videotrimmer.shader.DefaultShader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TrimSurfaceView extends GLSurfaceView
        implements GLSurfaceView.Renderer {

    private TrimVideoController mController;

    private DefaultShader mShader;
    /**
     * Shader replaced by setFilter, kept so that onDrawFrame can destroy it on the GL thread
     * before the next draw.
     */
    private DefaultShader mOldShader;

    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;

    private float mTargetX = 1f;
    private float mTargetY = 1f;

    private int mRotateInfo;
    
    private float mViewRatio = 1f;
    private float mViewWidth = 0;
    private float mViewHeight = 0;

    private float mVideoRatio = 1f;
    private float mVideoWidth = 0;
    private float mVideoHeight = 0;

    private float mOriVideoWidth = 0;
    private float mOriVideoHeight = 0;

    //video size reported by the decoder, used to limit the texture coordinates
    private float mVideoWidthFromDecoder = 0;
    private float mVideoHeightFromDecoder = 0;

    /**
     * When true, each drawn frame requests the next one, which turns the on-demand render mode
     * into a continuous loop.
     */
    private boolean mIsRequestRender = false;

    private float[] mGlobalMatrix = new float[16];
    private TrimSurfaceCallback mCallback;

    private Timer mTimer;

    public TrimSurfaceView(Context context) {
        this(context, null);
    }

    public TrimSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Matrix.setIdentityM(mGlobalMatrix, 0);
        mTimer = Timer.getInstance();

        setEGLContextClientVersion(2);
        setRenderer(this);
        // Frames are drawn only when requestRender is called, never by a free-running loop.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public interface TrimSurfaceCallback {
        void needToLetToolShow(boolean isShow);
    }

    public void setCallback(TrimSurfaceCallback callback) {
        mCallback = callback;
    }

    public void needToRequestRender(boolean needToDraw) {
        mIsRequestRender = needToDraw;
        requestRender();
    }

    /**
     * Only the first shader that is replaced is remembered for destruction; if a caller switches
     * back to that same shader before a frame is drawn, it is forgotten again so the live shader
     * is not destroyed.
     */
    public synchronized void setFilter(DefaultShader shader) {
        if (mShader != null && mOldShader == null) {
            mOldShader = mShader;
        } else if (shader == mOldShader) {
            mOldShader = null;
        }
        mShader = shader;
        initBuffer(mShader);
    }


    public void setVideoViewSize(float width, float height) {
        mViewWidth = width;
        mViewHeight = height;
        mViewRatio = mViewWidth / mViewHeight;
        countVideoRatioToShow();
    }

    public void setVideoSize(int width, int height) {
        mOriVideoHeight = height;
        mOriVideoWidth = width;
        mVideoHeight = mOriVideoHeight;
        mVideoWidth = mOriVideoWidth;
        mVideoRatio = mVideoWidth / mVideoHeight;
        countVideoRatioToShow();
    }

    public void setVideoSizeFromDecoder(int width, int height) {
        mVideoWidthFromDecoder = width;
        mVideoHeightFromDecoder = height;
        countVideoRatioToShow();
    }

    private void countVideoRatioToShow() {
        if (mShader != null) {
            initBuffer(mShader);
        }
    }

    /**
     * The texture's right and bottom edges are cut to the share of the decoder's frame that the
     * real video fills, e.g. a height of 1080 with a decoder height of 1087 gives 1080 / 1088 ≈
     * 0.993; a decoder size of zero leaves the full range of 1.
     */
    private synchronized void initBuffer(DefaultShader shader) {
        //vertex info
        vertexBuffer = ByteBuffer.allocateDirect(TrimUtils.VERTEX_1_1.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(TrimUtils.VERTEX_1_1).position(0);

        //texture info
       float totalOriHeight = 1f;
       float totalOriWidth = 1f;
       if (mVideoHeightFromDecoder != 0f) {
           totalOriHeight = mOriVideoHeight/(mVideoHeightFromDecoder + 1);
       }
       if (mVideoWidthFromDecoder != 0f) {
           totalOriWidth = mOriVideoWidth/(mVideoWidthFromDecoder + 1);
       }
       float textures[] = {
               0f, totalOriHeight, //左下
               0f, 0f,             //左上
               totalOriWidth, totalOriHeight, //右下
               totalOriWidth, 0f   //右上

       };
       textureBuffer = ByteBuffer.allocateDirect(textures.length * 4)
               .order(ByteOrder.nativeOrder())
               .asFloatBuffer();
       textureBuffer.put(textures).position(0);

       // True for portrait video, whose width to height ratio is below 1.
       boolean isVideoWhCompareToView = false;

       if (mVideoRatio < 1.0f) {
           isVideoWhCompareToView = true;
       }
       // rotateM and scaleM multiply on the right, so each vertex is scaled first and rotated
       // last.
       Matrix.setIdentityM(mGlobalMatrix, 0);
        switch (shader.getName()) {
            // The x axis is scaled by videoRatio / viewRatio, e.g. a 1:1 video in a 2:1 view gives
            // 0.5, so the quad covers half the width; rotated portrait video applies the same
            // factor on y, before the rotation.
            case "CenterInsideShader":
                if (isVideoWhCompareToView) {
                    if (mRotateInfo != 0) {
                        Matrix.rotateM(mGlobalMatrix, 0, -mRotateInfo, 0f, 0f, 1f);
                        Matrix.scaleM(mGlobalMatrix, 0, 1f, 1f/mViewRatio, 1f);
                        Matrix.scaleM(mGlobalMatrix, 0, 1f, mVideoRatio, 1f);
                    } else {
                        Matrix.rotateM(mGlobalMatrix, 0, -mRotateInfo, 0f, 0f, 1f);
                        Matrix.scaleM(mGlobalMatrix, 0, 1f/mViewRatio, 1f, 1f);
                        Matrix.scaleM(mGlobalMatrix, 0, mVideoRatio, 1f, 1f);
                    }
                } else {
                    Matrix.rotateM(mGlobalMatrix, 0, -mRotateInfo, 0f, 0f, 1f);
                    Matrix.scaleM(mGlobalMatrix, 0, 1f/mViewRatio, 1f, 1f);
                    Matrix.scaleM(mGlobalMatrix, 0, mVideoRatio, 1f, 1f);
                }
                break;

            // Uses the inverse factor, viewRatio / videoRatio, on y; rotated portrait video takes
            // it on x instead. Other shader names keep the identity matrix.
            case "CropShader":
                if (isVideoWhCompareToView) {
                    if (mRotateInfo != 0) {
                        Matrix.rotateM(mGlobalMatrix, 0, -mRotateInfo, 0f, 0f, 1f);
                        Matrix.scaleM(mGlobalMatrix, 0, mViewRatio, 1f, 1f);
                        Matrix.scaleM(mGlobalMatrix, 0, 1f/mVideoRatio, 1f, 1f);
                    } else {
                        Matrix.rotateM(mGlobalMatrix, 0, -mRotateInfo, 0f, 0f, 1f);
                        Matrix.scaleM(mGlobalMatrix, 0, 1f, mViewRatio, 1f);
                        Matrix.scaleM(mGlobalMatrix, 0, 1f, 1f/mVideoRatio, 1f);
                    }
                } else {
                    Matrix.rotateM(mGlobalMatrix, 0, -mRotateInfo, 0f, 0f, 1f);
                    Matrix.scaleM(mGlobalMatrix, 0, 1f, mViewRatio, 1f);
                    Matrix.scaleM(mGlobalMatrix, 0, 1f, 1f/mVideoRatio, 1f);
                }
                break;
            default:
                break;
        }
        requestRender();
    }

    public void setController(TrimVideoController controller) {
        mController = controller;
    }

    /**
     * Each call with 90 or 270 swaps the width and height stored at that moment, so it expects
     * setVideoSize to have set them just before.
     */
    public void setVideoRotateInfo(int rotateInfo) {
        mRotateInfo = rotateInfo;
        //如果視訊是部旋轉的，width跟height要對調
        switch (mRotateInfo) {
            case 90:
            case 270:
                float tempWidth = mVideoWidth;
                mVideoWidth = mVideoHeight;
                mVideoHeight = tempWidth;
                break;
        }

        Log.d("TrimSurfaceView", String.format("after get rotate info, w:%f, h:%f", mVideoWidth, mVideoHeight));
        mVideoRatio = mVideoWidth / mVideoHeight;

        // With no rotation the buffers are not rebuilt here, so an earlier setter must already
        // have done it.
        if ((mRotateInfo > 0)) {
            countVideoRatioToShow();
        }

        final float mDefaultSizeRatio = 16f/9f;
        final float mDefaultRatioErrorRange = 0.01f;

        final float mNewVideoRatio = mVideoWidth / mVideoHeight;
        // The tool is shown when the ratio misses 16:9 by more than 0.01: 1920x1080 gives 1.7778
        // and stays hidden, while 1080x1920 gives 0.5625 and is shown.
        boolean doesNeedToLetToolShow = Math.abs(mNewVideoRatio - mDefaultSizeRatio) > mDefaultRatioErrorRange;

        if (mCallback != null) {
            mCallback.needToLetToolShow(doesNeedToLetToolShow);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        //does nothing
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // getColor(0) is 0, so the surface is cleared to opaque black.
        GLES20.glClearColor(getColor(0), getColor(0), getColor(0), 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        //only draw when a new video frame is available
        if (mController == null || !mController.isFrameAvailable()) {
            return ;
        }

        mTimer.update();
        mController.setNextFrameTime(mTimer.getPlayingTime());

        // Shares the lock with setFilter and initBuffer, so the shader, matrix and buffers used
        // here all come from one completed update.
        synchronized (this) {
            if (mOldShader != null) {
                mOldShader.destroy();
                mOldShader = null;
            }
            if (mShader != null) {
                mShader.init();
            }

            mController.updateTexImage();

            mShader.draw(mController.getTextureId(), mGlobalMatrix, vertexBuffer, textureBuffer);
        }
        if (mIsRequestRender) {
            requestRender();
        }
    }

    private float getColor(float color) {
        return color / 255.0f;
    }
}
