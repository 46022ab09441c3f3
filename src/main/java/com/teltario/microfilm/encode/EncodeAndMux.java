package com.teltario.microfilm.encode;

import android.app.ProgressDialog;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.engine.InputSurface;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.preview.MicroMovieSurfaceView;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.script.Script;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Exporter of themes and slideshows. A ProcessGL of its own draws the script frame by frame into
 * the input surface of an AVC encoder, in the encoder's EGL context; the frames and the
 * AudioEncode sound track are muxed into one MP4 file. The script must be set to encode
 * (Script.setIsEncode), so that every photo is cropped before its frame is drawn.
 */
public class EncodeAndMux {
    private static final String TAG = "EncodeAndMux";
    private static final int TIMEOUT_USEC = 10000;

    /**
     * Results of a save. The encoder may call them on its own thread.
     */
    public interface ISaveCallback {
        void onSaveDone(String saveUri);

        void onException();

        void onDDSSave();

        void onInterrupted();
    }

    public interface CallBack {
        /**
         * timeMs is the script time of the frame just encoded.
         */
        void updateProgress(long timeMs);
    }

    private final int mWidth;
    private final int mHeight;
    private final int mFps;
    private final int mBitRate;

    private final PreviewContext mActivity;
    private final MicroMovieSurfaceView mSurfaceView;
    private final Script mScript;
    private final ProgressDialog mProgressDialog;
    private final AudioEncode mAudioEncode;
    private CallBack mCallBack;

    private ProcessGL mProcessGL;
    private MediaCodec mEncoder;
    private MediaCodec.BufferInfo mBufferInfo;
    private InputSurface mInputSurface;
    private MediaMuxer mMuxer;
    private int mTrackIndex;
    private boolean mMuxerStarted;
    private volatile boolean mIsContinue = true;

    /**
     * Frames are width x height, 30 per second, at 5,500,000 bits per second. The timeline is the
     * one the view's ProcessGL shows, with the editor's order and items.
     */
    public EncodeAndMux(int width, int height, PreviewContext activity, MicroMovieSurfaceView view, Script script,
                        ProgressDialog progressDialog) {
        mWidth = width;
        mHeight = height;
        mFps = 30;
        mBitRate = 5500000;
        mActivity = activity;
        mSurfaceView = view;
        mScript = script;
        mProgressDialog = progressDialog;
        mAudioEncode = new AudioEncode();
        mAudioEncode.setAudioSource(activity, script.getMusicId(), script);
    }

    public void setListener(CallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Stops the frame loop; the save then ends in onInterrupted.
     */
    public void cancelDecode() {
        mIsContinue = false;
    }

    /**
     * Encodes the script from startUs to endUs (microseconds) into out and reports the result to
     * saveCallback. A finished file leaves the hidden name the savers give it ("/.MiniMovie..."
     * becomes "/MiniMovie..."); a failed or cancelled one is deleted.
     */
    public void generateMovie(String out, long startUs, long endUs, ISaveCallback saveCallback) {
        boolean ex = false;
        try {
            File file = new File(out);
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            prepareEncoder(file);
            mProcessGL = new ProcessGL(mActivity);
            mProcessGL.initialGL();
            mProcessGL.setSurfaceSize(mWidth, mHeight);
            ArrayList<ElementInfo> elementInfo = mSurfaceView.getProcessGL().getElementInfo();
            mProcessGL.setScript(mScript, elementInfo.isEmpty() ? null : elementInfo);

            for (long timeUs = startUs; timeUs < endUs && mIsContinue; timeUs += 1000000 / mFps) {
                drainEncoder(false);
                mProcessGL.drawFrame(timeUs / 1000);
                mInputSurface.setPresentationTime(timeUs * 1000);
                mInputSurface.swapBuffers();
                if (mCallBack != null) {
                    mCallBack.updateProgress(timeUs / 1000);
                }
            }
            if (mIsContinue) {
                drainEncoder(true);
                mAudioEncode.doEncode(mActivity, out, mMuxer);
            }
        } catch (Exception e) {
            ex = true;
            Log.w(TAG, "generateMovie: " + out, e);
        } finally {
            if (mProcessGL != null) {
                mProcessGL.destroy();
                mProcessGL = null;
            }
            releaseEncoder();
            if (!ex && mIsContinue) {
                String name = renameOutputFile(out);
                saveCallback.onSaveDone(name);
                clearUselessOutputFiles();
            } else {
                File file = new File(out);
                if (file.exists()) {
                    file.delete();
                }
                if (ex) {
                    saveCallback.onException();
                } else {
                    saveCallback.onInterrupted();
                }
            }
        }
    }

    private void prepareEncoder(File file) throws IOException {
        mBufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

        mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface exists only between configure and start; makeCurrent sends the GL
        // drawing of this thread into it.
        mInputSurface = new InputSurface(mEncoder.createInputSurface());
        mInputSurface.makeCurrent();
        mEncoder.start();

        mMuxer = new MediaMuxer(file.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mTrackIndex = -1;
        mMuxerStarted = false;
    }

    private void releaseEncoder() {
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "releaseEncoder: " + e);
            }
            mEncoder.release();
            mEncoder = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mMuxer != null) {
            try {
                mMuxer.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "releaseEncoder: " + e);
            }
            try {
                mMuxer.release();
            } catch (RuntimeException e) {
                Log.w(TAG, "releaseEncoder: " + e);
            }
            mMuxer = null;
        }
    }

    /**
     * Moves the encoded frames into the muxer. With eos false it returns once no output is
     * ready; with eos true it waits for the end of the stream (or a cancel). The first output
     * format adds the video track and the sound track, then starts the muxer.
     */
    private void drainEncoder(boolean eos) {
        if (eos) {
            mEncoder.signalEndOfInputStream();
        }
        while (mIsContinue) {
            int status = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!eos) {
                    break;
                }
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                mAudioEncode.setupAudioMuxer(mActivity, mMuxer, -1, mProgressDialog);
                mMuxer.start();
                mMuxerStarted = true;
            } else if (status >= 0) {
                ByteBuffer encodedData = mEncoder.getOutputBuffer(status);
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + status + " was null");
                }
                // The codec config is in the format given to addTrack.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                }
                mEncoder.releaseOutputBuffer(status, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!eos) {
                        Log.w(TAG, "drainEncoder: reached end of stream unexpectedly");
                    }
                    break;
                }
            }
        }
    }

    private String renameOutputFile(String oldName) {
        String newName = oldName.replace("/.MiniMovie", "/MiniMovie");
        File oldFile = new File(oldName);
        if (oldFile.exists() && oldFile.renameTo(new File(newName))) {
            return newName;
        }
        return oldName;
    }

    /**
     * Deletes what is not a movie from the save directory.
     */
    private void clearUselessOutputFiles() {
        File dir = new File(MicroFilmImpl.mSavePath);
        if (!dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return !name.contains(".mp4");
            }
        });
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * name is a path without extension, such as ".../MiniMovie_Kids_170102". The savers add ".mp4"
     * and write the file hidden (a dot before the file name) until it is finished. Returns name
     * itself when neither form exists, else name with the first free "_1", "_2", ... appended.
     */
    public static String getOutputPath(String name) {
        String path = name;
        int index = 1;
        while (isTaken(path)) {
            path = name + "_" + index;
            index++;
        }
        return path;
    }

    private static boolean isTaken(String path) {
        File file = new File(path + ".mp4");
        File hidden = new File(file.getParentFile(), "." + file.getName());
        return file.exists() || hidden.exists();
    }
}
