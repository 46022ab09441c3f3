package com.teltario.microfilm.engine.texture;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.teltario.microfilm.engine.BufferUtils;
import com.teltario.microfilm.engine.RenderBuffer;
import com.teltario.microfilm.engine.controller.TimeController;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * A video as a texture. MediaExtractor and MediaCodec decode it into a SurfaceTexture; each new
 * frame is drawn, upright and with the file's rotation applied, into a 2D texture the filters
 * can read.
 *
 * Times: callers ask for script times in ms. The time controller (pause nodes) maps a script time
 * to a content time, and the trim range, repeat and keep-the-end rules map that to a time in the
 * file. Past the end of a clip that neither repeats nor keeps its end there is no frame, and the
 * texture is not valid.
 *
 * Threads: seekTo() returns a thread that decodes the frame of one time; startDecode() starts a
 * thread that follows requestUpdate() (and, in the preview, one that plays the sound at the given
 * volume). Each decoded time is reported to the FrameReadyListener. While encoding,
 * requestUpdate() waits for its frame, so every encoded frame shows the right picture.
 */
public class VideoTexture extends Texture implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "VideoTexture";
    /**
     * Paths containing this are assets of the built-in video shows.
     */
    private static final String ASSET_PATH_MARK = "VIde0-ShOW/";
    private static final long CODEC_TIMEOUT_US = 10000;
    /**
     * Forward jumps shorter than this decode on from the current frame; longer ones and backward
     * jumps seek to the previous sync frame.
     */
    private static final long SEEK_FORWARD_LIMIT_US = 2000000;
    private static final long DECODE_TIMEOUT_MS = 2000;
    private static final long FRAME_WAIT_MS = 500;
    private static final long ENCODE_WAIT_MS = 5000;
    /**
     * Sound may run this far ahead of the picture before the sound thread waits.
     */
    private static final long AUDIO_LEAD_US = 100000;

    private static final String OES_VERTEX_SHADER = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nuniform mat4 uTexMatrix;\nvarying vec2 textureCoordinate;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = (uTexMatrix * inputTextureCoordinate).xy;\n}";
    private static final String OES_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 textureCoordinate;\nuniform samplerExternalOES sTexture;\n\nvoid main()\n{\n    gl_FragColor = texture2D(sTexture, textureCoordinate);\n}";

    public interface InitDoneListener {
        /**
         * Called once, when the decoder is ready. The texture plays only when this returns true.
         */
        boolean initDone(VideoTexture videoTexture);
    }

    public interface FrameReadyListener {
        void onFrameReady(long timeMsec, VideoTexture texture);
    }

    /**
     * Decodes the frame of one script time and reports it.
     */
    public class SeekToThread extends Thread {
        public String TAG;
        private final long mTimeMs;

        SeekToThread(long timeMs) {
            mTimeMs = timeMs;
            this.TAG = "SeekToThread " + mPath + " @" + timeMs + "ms";
            setName(this.TAG);
        }

        @Override
        public void run() {
            handleTime(mTimeMs);
        }
    }

    private final String mPath;
    private final float mVolume;
    private final InitDoneListener mInitDoneListener;
    private FrameReadyListener mFrameReadyListener;
    private volatile TimeController mTimeController;

    private MediaFormat mVideoFormat;
    private MediaFormat mAudioFormat;
    private int mVideoTrackIndex = -1;
    private int mAudioTrackIndex = -1;
    private long mDurationUs;
    private int mRotation;
    private int mSourceWidth;
    private int mSourceHeight;
    private int mWidth;
    private int mHeight;

    private volatile long mTrimStartUs;
    private volatile long mTrimEndUs;
    private volatile boolean mIsRepeat;
    private volatile boolean mIsKeepEnd;

    // GL objects, used on the GL thread only
    private int mOesTexture = -1;
    private int mProgram;
    private int mPositionHandle;
    private int mTextureCoordinateHandle;
    private int mTexMatrixHandle;
    private int mSamplerHandle;
    private RenderBuffer mRenderBuffer;
    private int mBufferWidth;
    private int mBufferHeight;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private HandlerThread mFrameThread;
    private final float[] mSTMatrix = new float[16];
    private final float[] mRotateMatrix = new float[16];
    private final float[] mTexMatrix = new float[16];
    private boolean mHasConsumedFrame;

    // decoder state, guarded by mDecodeLock
    private final Object mDecodeLock = new Object();
    private MediaExtractor mExtractor;
    private MediaCodec mDecoder;
    private boolean mInputDone;
    private boolean mOutputDone;
    private long mRenderedUs = -1;
    private int mHeldIndex = -1;
    private long mHeldUs;

    // frames queued on the SurfaceTexture, guarded by mFrameLock
    private final Object mFrameLock = new Object();
    private int mQueuedFrames;
    private int mUnconsumedFrames;

    private volatile boolean mIsInitialized;
    private volatile boolean mShowFrame = true;
    private volatile boolean mFrameDrawn;

    // requests, guarded by mRequestLock
    private final Object mRequestLock = new Object();
    private long mRequestMs = -1;
    private long mHandledMs = -1;
    private volatile boolean mIsDecoding;
    private volatile boolean mIsEncode;
    private volatile int mDecodeGeneration;
    private volatile long mClockUs = -1;

    public VideoTexture(Context context, String path, InitDoneListener listener) {
        this(context, path, null, 0f, listener);
    }

    /**
     * pauseTimes are the nodes of the time controller; volume (0 to 1) is the sound of the video
     * in the preview.
     *
     * @throws IllegalArgumentException "Illegal path ..." when the file or asset does not exist,
     *                                  or when it holds no video track
     */
    public VideoTexture(Context context, String path, List<TimeController.Node> pauseTimes, float volume,
                        InitDoneListener listener) {
        super(context);
        mPath = path;
        mVolume = volume;
        mInitDoneListener = listener;
        mTimeController = new TimeController.Builder(pauseTimes != null ? pauseTimes
                : new ArrayList<TimeController.Node>()).build();
        readFormat();
        mTrimStartUs = 0;
        mTrimEndUs = mDurationUs;
    }

    private boolean isAsset() {
        return mPath.contains(ASSET_PATH_MARK);
    }

    private void setDataSource(MediaExtractor extractor) throws IOException {
        if (isAsset()) {
            AssetFileDescriptor fd = getContext().getAssets().openFd(mPath);
            try {
                extractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        } else {
            extractor.setDataSource(mPath);
        }
    }

    private void readFormat() {
        if (mPath == null || (!isAsset() && !new File(mPath).isFile())) {
            throw new IllegalArgumentException("Illegal path: " + mPath);
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            setDataSource(extractor);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                if (mVideoTrackIndex < 0 && mime.startsWith("video/")) {
                    mVideoTrackIndex = i;
                    mVideoFormat = format;
                } else if (mAudioTrackIndex < 0 && mime.startsWith("audio/")) {
                    mAudioTrackIndex = i;
                    mAudioFormat = format;
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Illegal path: " + mPath, e);
        } finally {
            extractor.release();
        }
        if (mVideoFormat == null) {
            throw new IllegalArgumentException("Illegal path, no video track: " + mPath);
        }
        mDurationUs = mVideoFormat.containsKey(MediaFormat.KEY_DURATION)
                ? mVideoFormat.getLong(MediaFormat.KEY_DURATION) : 0;
        int width = mVideoFormat.containsKey(MediaFormat.KEY_WIDTH) ? mVideoFormat.getInteger(MediaFormat.KEY_WIDTH) : 0;
        int height = mVideoFormat.containsKey(MediaFormat.KEY_HEIGHT) ? mVideoFormat.getInteger(MediaFormat.KEY_HEIGHT) : 0;
        mRotation = readRotation();
        if (mRotation == 90 || mRotation == 270) {
            mSourceWidth = height;
            mSourceHeight = width;
        } else {
            mSourceWidth = width;
            mSourceHeight = height;
        }
        Log.d(TAG, "readFormat: " + mPath + " " + width + "x" + height + " rotate " + mRotation
                + " duration " + mDurationUs + "us, audio " + (mAudioFormat != null));
    }

    private int readRotation() {
        String key = "rotation-degrees";
        if (mVideoFormat.containsKey(key)) {
            return ((mVideoFormat.getInteger(key) % 360) + 360) % 360;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (isAsset()) {
                AssetFileDescriptor fd = getContext().getAssets().openFd(mPath);
                try {
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                retriever.setDataSource(mPath);
            }
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            return rotation == null ? 0 : ((Integer.parseInt(rotation) % 360) + 360) % 360;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "readRotation: " + e);
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.w(TAG, "readRotation release: " + e);
            }
        }
    }

    // ---------------------------------------------------------------- settings

    public void setFrameReadyListener(FrameReadyListener listener) {
        mFrameReadyListener = listener;
    }

    public void setRepeat(boolean repeat) {
        mIsRepeat = repeat;
    }

    /**
     * Keeps the last frame of the clip once it has played out.
     */
    public void setKeepEnd(boolean keepEnd) {
        mIsKeepEnd = keepEnd;
    }

    /**
     * The part of the file that plays, in ms; an end of 0 or past the file's end is its end.
     */
    public void trim(long startMs, long endMs) {
        long endUs = endMs * 1000;
        if (endUs <= 0 || (mDurationUs > 0 && endUs > mDurationUs)) {
            endUs = mDurationUs;
        }
        mTrimStartUs = Math.max(0, startMs * 1000);
        mTrimEndUs = endUs;
    }

    public void setTimeController(TimeController timeController) {
        mTimeController = timeController;
    }

    /**
     * Duration of the file in microseconds.
     */
    public long getDuration() {
        return mDurationUs;
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Time in the file (us) shown at a script time (ms), or -1 when no frame is shown then.
     */
    long getVideoTimeUs(long timeMs) {
        long length = mTrimEndUs - mTrimStartUs;
        if (length <= 0) {
            return -1;
        }
        long contentUs = mTimeController.getTime(timeMs * 1000);
        if (mIsRepeat) {
            contentUs %= length;
        } else if (contentUs >= length) {
            if (!mIsKeepEnd) {
                return -1;
            }
            contentUs = length - 1;
        }
        return mTrimStartUs + Math.max(contentUs, 0);
    }

    // ---------------------------------------------------------------- Texture

    @Override
    public int getSourceWidth() {
        return mSourceWidth;
    }

    @Override
    public int getSourceHeight() {
        return mSourceHeight;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    /**
     * The frame is kept at most at the screen size, with the video's aspect ratio and an even
     * width; it is never enlarged.
     */
    @Override
    public void sizeChanged(int width, int height) {
        if (width <= 0 || height <= 0 || mSourceWidth <= 0 || mSourceHeight <= 0) {
            mWidth = 0;
            mHeight = 0;
            return;
        }
        int dstWidth;
        int dstHeight;
        if ((long) mSourceWidth * height > (long) mSourceHeight * width) {
            dstWidth = width;
            dstHeight = mSourceHeight * dstWidth / mSourceWidth;
        } else {
            dstHeight = height;
            dstWidth = mSourceWidth * dstHeight / mSourceHeight;
        }
        if (dstWidth > mSourceWidth) {
            dstWidth = mSourceWidth;
            dstHeight = mSourceHeight;
        }
        if (dstWidth % 2 != 0) {
            dstWidth++;
        }
        mWidth = dstWidth;
        mHeight = Math.max(dstHeight, 1);
    }

    @Override
    public boolean isTextureValid() {
        return super.isTextureValid() && mFrameDrawn && mShowFrame;
    }

    /**
     * On the GL thread. Creates the GL objects and the decoder once, and the output texture at
     * the current size; it runs again after every size change.
     */
    @Override
    public void initGL() {
        if (mWidth == 0 || mHeight == 0) {
            return;
        }
        if (mOesTexture == -1) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mOesTexture = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mOesTexture);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

            mProgram = OpenGlUtils.loadProgram(OES_VERTEX_SHADER, OES_FRAGMENT_SHADER);
            mPositionHandle = GLES20.glGetAttribLocation(mProgram, "position");
            mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate");
            mTexMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
            mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "sTexture");

            mFrameThread = new HandlerThread("VideoTexture-frames");
            mFrameThread.start();
            mSurfaceTexture = new SurfaceTexture(mOesTexture);
            mSurfaceTexture.setOnFrameAvailableListener(this, new Handler(mFrameThread.getLooper()));
            mSurface = new Surface(mSurfaceTexture);
        }

        if (mRenderBuffer == null || !mRenderBuffer.isInitialized()
                || mBufferWidth != mWidth || mBufferHeight != mHeight) {
            if (mRenderBuffer != null) {
                mRenderBuffer.destroy();
            }
            mRenderBuffer = new RenderBuffer();
            mRenderBuffer.init(mWidth, mHeight);
            mBufferWidth = mWidth;
            mBufferHeight = mHeight;
            setTexture(mRenderBuffer.getTexture());
            mFrameDrawn = false;
            if (mHasConsumedFrame) {
                drawFrame();
            }
        }

        if (!mIsInitialized && mDecoder == null) {
            if (!startDecoder()) {
                return;
            }
            boolean ready = mInitDoneListener == null || mInitDoneListener.initDone(this);
            mIsInitialized = ready;
            Log.d(TAG, "initGL: " + mPath + " ready " + ready);
            if (ready && mIsDecoding) {
                startThreads();
            }
        }
    }

    private boolean startDecoder() {
        synchronized (mDecodeLock) {
            MediaExtractor extractor = new MediaExtractor();
            MediaCodec decoder = null;
            try {
                setDataSource(extractor);
                extractor.selectTrack(mVideoTrackIndex);
                MediaFormat format = extractor.getTrackFormat(mVideoTrackIndex);
                // The rotation is applied when the frame is drawn, so the decoder must not rotate.
                if (format.containsKey("rotation-degrees")) {
                    format.setInteger("rotation-degrees", 0);
                }
                decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                decoder.configure(format, mSurface, null, 0);
                decoder.start();
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "startDecoder: " + mPath, e);
                if (decoder != null) {
                    decoder.release();
                }
                extractor.release();
                return false;
            }
            mExtractor = extractor;
            mDecoder = decoder;
            mInputDone = false;
            mOutputDone = false;
            mRenderedUs = -1;
            mHeldIndex = -1;
            return true;
        }
    }

    /**
     * On the GL thread. Takes the newest decoded frame into the texture.
     */
    public void updateTextureGL() {
        int frames;
        synchronized (mFrameLock) {
            frames = mUnconsumedFrames;
            mUnconsumedFrames = 0;
        }
        if (frames == 0 || mSurfaceTexture == null) {
            return;
        }
        try {
            // Frames wait in a queue: the last one taken is the newest.
            for (int i = 0; i < frames; i++) {
                mSurfaceTexture.updateTexImage();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "updateTexImage: " + e);
            return;
        }
        mSurfaceTexture.getTransformMatrix(mSTMatrix);
        mHasConsumedFrame = true;
        drawFrame();
    }

    /**
     * Draws the external texture upright into the output texture, top row first as a bitmap's.
     */
    private void drawFrame() {
        if (mRenderBuffer == null || !mRenderBuffer.isInitialized()) {
            return;
        }
        Matrix.setIdentityM(mRotateMatrix, 0);
        if (mRotation != 0) {
            Matrix.translateM(mRotateMatrix, 0, 0.5f, 0.5f, 0f);
            Matrix.rotateM(mRotateMatrix, 0, mRotation, 0f, 0f, 1f);
            Matrix.translateM(mRotateMatrix, 0, -0.5f, -0.5f, 0f);
        }
        Matrix.multiplyMM(mTexMatrix, 0, mSTMatrix, 0, mRotateMatrix, 0);

        mRenderBuffer.bind();
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(mProgram);
        BufferUtils.SQUARE_V_BUFFER.position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, BufferUtils.SQUARE_V_BUFFER);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        BufferUtils.SQUARE_T_BUFFER_FLIP.position(0);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, BufferUtils.SQUARE_T_BUFFER_FLIP);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glUniformMatrix4fv(mTexMatrixHandle, 1, false, mTexMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mOesTexture);
        GLES20.glUniform1i(mSamplerHandle, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        mRenderBuffer.unbind();
        mFrameDrawn = true;
    }

    /**
     * On the GL thread. Stops decoding and frees the decoder and the GL objects; initGL() can
     * build them again.
     */
    @Override
    public void destroyGL() {
        stopDecode();
        mIsInitialized = false;
        synchronized (mDecodeLock) {
            releaseDecoder();
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.setOnFrameAvailableListener(null);
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mFrameThread != null) {
            mFrameThread.quit();
            mFrameThread = null;
        }
        if (mOesTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{mOesTexture}, 0);
            mOesTexture = -1;
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
        if (mRenderBuffer != null) {
            mRenderBuffer.destroy();
            mRenderBuffer = null;
        }
        setTexture(-1);
        mFrameDrawn = false;
        mHasConsumedFrame = false;
        synchronized (mFrameLock) {
            mQueuedFrames = 0;
            mUnconsumedFrames = 0;
        }
    }

    private void releaseDecoder() {
        if (mDecoder != null) {
            try {
                mDecoder.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "releaseDecoder: " + e);
            }
            mDecoder.release();
            mDecoder = null;
        }
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
        mHeldIndex = -1;
        mRenderedUs = -1;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (mFrameLock) {
            mQueuedFrames++;
            mUnconsumedFrames++;
            mFrameLock.notifyAll();
        }
    }

    // ---------------------------------------------------------------- decoding

    /**
     * Decodes and reports the frame of timeMs on the returned thread, which is already started.
     * Returns null before the texture is initialized.
     */
    public Thread seekTo(long timeMsec) {
        if (!mIsInitialized) {
            return null;
        }
        SeekToThread thread = new SeekToThread(timeMsec);
        thread.start();
        return thread;
    }

    /**
     * Asks for the frame of timeMs. While decoding, the decode thread takes it (and the caller
     * waits for it when encoding); otherwise the current frame stands and is reported at once.
     */
    public void requestUpdate(long timeMsec) {
        if (!mIsDecoding || !mIsInitialized) {
            notifyFrameReady(timeMsec);
            return;
        }
        boolean isHandled;
        synchronized (mRequestLock) {
            isHandled = timeMsec == mHandledMs;
        }
        if (isHandled) {
            notifyFrameReady(timeMsec);
            return;
        }
        synchronized (mRequestLock) {
            mRequestMs = timeMsec;
            mRequestLock.notifyAll();
            if (mIsEncode) {
                long deadline = System.currentTimeMillis() + ENCODE_WAIT_MS;
                while (mIsDecoding && mHandledMs != timeMsec) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        Log.w(TAG, "requestUpdate: no frame for " + timeMsec + "ms of " + mPath);
                        break;
                    }
                    try {
                        mRequestLock.wait(left);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Before playing starts: the next request is decoded even if its time was the last one, and
     * the sound starts again from the picture's time.
     */
    public void setStartState() {
        synchronized (mRequestLock) {
            mHandledMs = -1;
            mRequestMs = -1;
        }
        mClockUs = -1;
    }

    /**
     * Starts following requestUpdate(); a texture that is not initialized yet starts when it is.
     */
    public void startDecode(boolean isEncode) {
        synchronized (mRequestLock) {
            if (mIsDecoding && mIsEncode == isEncode) {
                return;
            }
            mIsEncode = isEncode;
            mIsDecoding = true;
        }
        if (mIsInitialized) {
            startThreads();
        }
    }

    private void startThreads() {
        final int generation;
        synchronized (mRequestLock) {
            generation = ++mDecodeGeneration;
        }
        final boolean isEncode = mIsEncode;
        new Thread("VideoTexture-decode") {
            @Override
            public void run() {
                decodeLoop(generation);
            }
        }.start();
        if (!isEncode && mVolume > 0 && mAudioFormat != null) {
            new Thread("VideoTexture-audio") {
                @Override
                public void run() {
                    playAudio(generation);
                }
            }.start();
        }
    }

    public void stopDecode() {
        synchronized (mRequestLock) {
            mIsDecoding = false;
            mDecodeGeneration++;
            mRequestLock.notifyAll();
        }
    }

    private boolean isCurrent(int generation) {
        return mIsDecoding && mDecodeGeneration == generation;
    }

    private void decodeLoop(int generation) {
        while (true) {
            long timeMs;
            synchronized (mRequestLock) {
                while (isCurrent(generation) && (mRequestMs < 0 || mRequestMs == mHandledMs)) {
                    try {
                        mRequestLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!isCurrent(generation)) {
                    mRequestLock.notifyAll();
                    return;
                }
                timeMs = mRequestMs;
            }
            handleTime(timeMs);
        }
    }

    /**
     * Shows the frame of timeMs (or none) and reports it.
     */
    private void handleTime(long timeMs) {
        long videoUs = getVideoTimeUs(timeMs);
        mShowFrame = videoUs >= 0;
        if (videoUs >= 0) {
            mClockUs = videoUs;
            decodeTo(videoUs);
        }
        synchronized (mRequestLock) {
            mHandledMs = timeMs;
            mRequestLock.notifyAll();
        }
        notifyFrameReady(timeMs);
    }

    private void notifyFrameReady(long timeMs) {
        FrameReadyListener listener = mFrameReadyListener;
        if (listener != null) {
            listener.onFrameReady(timeMs, this);
        }
    }

    /**
     * Renders the last frame at or before videoUs (the first frame when videoUs lies before it).
     * The first frame after videoUs is held back, so playing on needs no new seek. Returns whether
     * a frame was rendered.
     */
    private boolean decodeTo(long videoUs) {
        synchronized (mDecodeLock) {
            if (mDecoder == null) {
                return false;
            }
            try {
                if (mRenderedUs >= 0 && videoUs >= mRenderedUs
                        && ((mHeldIndex >= 0 && videoUs < mHeldUs) || (mHeldIndex < 0 && mOutputDone))) {
                    // The frame on the surface is still the right one.
                    return false;
                }
                if (mRenderedUs < 0 || videoUs < mRenderedUs || videoUs - mRenderedUs >= SEEK_FORWARD_LIMIT_US) {
                    if (mHeldIndex >= 0) {
                        mDecoder.releaseOutputBuffer(mHeldIndex, false);
                        mHeldIndex = -1;
                    }
                    mDecoder.flush();
                    mExtractor.seekTo(videoUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    mInputDone = false;
                    mOutputDone = false;
                    mRenderedUs = -1;
                }

                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int candidate = -1;
                long candidateUs = -1;
                long deadline = System.currentTimeMillis() + DECODE_TIMEOUT_MS;
                while (System.currentTimeMillis() < deadline) {
                    int index;
                    long presentationUs;
                    if (mHeldIndex >= 0) {
                        index = mHeldIndex;
                        presentationUs = mHeldUs;
                        mHeldIndex = -1;
                    } else {
                        if (mOutputDone) {
                            break;
                        }
                        feedInput();
                        index = mDecoder.dequeueOutputBuffer(info, CODEC_TIMEOUT_US);
                        if (index < 0) {
                            continue;
                        }
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            mOutputDone = true;
                        }
                        if (info.size == 0 && mOutputDone) {
                            mDecoder.releaseOutputBuffer(index, false);
                            break;
                        }
                        presentationUs = info.presentationTimeUs;
                    }
                    if (presentationUs <= videoUs || (candidate < 0 && mRenderedUs < 0)) {
                        if (candidate >= 0) {
                            mDecoder.releaseOutputBuffer(candidate, false);
                        }
                        candidate = index;
                        candidateUs = presentationUs;
                        if (presentationUs > videoUs) {
                            break;
                        }
                    } else {
                        mHeldIndex = index;
                        mHeldUs = presentationUs;
                        break;
                    }
                }
                if (candidate < 0) {
                    return false;
                }
                int queued;
                synchronized (mFrameLock) {
                    queued = mQueuedFrames;
                }
                mDecoder.releaseOutputBuffer(candidate, true);
                mRenderedUs = candidateUs;
                waitForFrame(queued);
                return true;
            } catch (IllegalStateException e) {
                Log.w(TAG, "decodeTo " + videoUs + ": " + e);
                return false;
            }
        }
    }

    private void feedInput() {
        if (mInputDone) {
            return;
        }
        int index = mDecoder.dequeueInputBuffer(CODEC_TIMEOUT_US);
        if (index < 0) {
            return;
        }
        ByteBuffer buffer = mDecoder.getInputBuffer(index);
        int size = buffer == null ? -1 : mExtractor.readSampleData(buffer, 0);
        if (size < 0) {
            mDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            mInputDone = true;
        } else {
            mDecoder.queueInputBuffer(index, 0, size, mExtractor.getSampleTime(), 0);
            mExtractor.advance();
        }
    }

    private void waitForFrame(int queuedBefore) {
        long deadline = System.currentTimeMillis() + FRAME_WAIT_MS;
        synchronized (mFrameLock) {
            while (mQueuedFrames == queuedBefore) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    Log.w(TAG, "waitForFrame: timed out, " + mPath);
                    return;
                }
                try {
                    mFrameLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * The AudioTrack output mask for PCM of that many channels.
     */
    public static int channelMask(int channels) {
        switch (channels) {
            case 1:
                return AudioFormat.CHANNEL_OUT_MONO;
            case 2:
                return AudioFormat.CHANNEL_OUT_STEREO;
            case 3:
                return AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 4:
                return AudioFormat.CHANNEL_OUT_QUAD;
            case 5:
                return AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 6:
                return AudioFormat.CHANNEL_OUT_5POINT1;
            case 7:
                return AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER;
            default:
                return AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
        }
    }

    /**
     * The preview's sound of the video, at mVolume, kept within AUDIO_LEAD_US of the picture.
     */
    private void playAudio(int generation) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        AudioTrack track = null;
        try {
            setDataSource(extractor);
            extractor.selectTrack(mAudioTrackIndex);
            MediaFormat format = extractor.getTrackFormat(mAudioTrackIndex);
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int channelConfig = channelMask(channels);
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT) * 4;
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            track.setStereoVolume(mVolume, mVolume);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            track.play();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long positionUs = -1;
            boolean inputDone = false;
            while (isCurrent(generation)) {
                long clockUs = mClockUs;
                if (clockUs < 0 || !mShowFrame) {
                    Thread.sleep(10);
                    continue;
                }
                if (positionUs < 0 || clockUs < positionUs - 2 * AUDIO_LEAD_US
                        || clockUs > positionUs + SEEK_FORWARD_LIMIT_US) {
                    decoder.flush();
                    track.pause();
                    track.flush();
                    track.play();
                    extractor.seekTo(clockUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    inputDone = false;
                    positionUs = clockUs;
                }
                if (!inputDone) {
                    int inIndex = decoder.dequeueInputBuffer(CODEC_TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(inIndex);
                        int size = buffer == null ? -1 : extractor.readSampleData(buffer, 0);
                        if (size < 0 || extractor.getSampleTime() >= mTrimEndUs) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outIndex = decoder.dequeueOutputBuffer(info, CODEC_TIMEOUT_US);
                if (outIndex < 0) {
                    continue;
                }
                while (isCurrent(generation) && info.presentationTimeUs > mClockUs + AUDIO_LEAD_US
                        && mClockUs >= 0 && info.presentationTimeUs - mClockUs < SEEK_FORWARD_LIMIT_US) {
                    Thread.sleep(5);
                }
                if (info.size > 0 && info.presentationTimeUs >= mTrimStartUs) {
                    ByteBuffer out = decoder.getOutputBuffer(outIndex);
                    byte[] chunk = new byte[info.size];
                    out.position(info.offset);
                    out.get(chunk, 0, info.size);
                    track.write(chunk, 0, chunk.length);
                }
                positionUs = info.presentationTimeUs;
                decoder.releaseOutputBuffer(outIndex, false);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "playAudio: " + mPath, e);
        } catch (InterruptedException e) {
            Log.d(TAG, "playAudio interrupted");
        } finally {
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (IllegalStateException e) {
                    Log.w(TAG, "playAudio stop: " + e);
                }
                decoder.release();
            }
            if (track != null) {
                track.release();
            }
            extractor.release();
        }
    }
}
